/*
 * Prepares the lehra audio for the engine on a background thread. The loader first checks the
 * app's files directory for the tanpura WAV and for one WAV per raag listed in a plist asset. If
 * any file is missing, it copies the tanpura asset, decodes each AAC asset that has no WAV yet,
 * and checks again, with at most two conversion passes. loadResourceFiles rebuilds the app's
 * instrument, taal and raag records and tempo arrays, and can register each file and its
 * parameters with the engine. Progress is written to public fields that the UI polls: conversion
 * adds up to 50 points and loading fills the rest up to 100.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class LehraResourceLoader {
	/**
	 * Supplies the files directory, the LehraApp instance and the AssetManager to every step.
	 */
	private Activity activity;
	/**
	 * Set to true only by a fully successful loadResourceFiles and never reset to false here, so
	 * run's retry loop stops as soon as one pass finds every file.
	 */
	public boolean areResourcesLoaded = false;
	/**
	 * Running percentage shared by conversion and loading; reported to pollers only through
	 * loadTask.update.
	 */
	public float progressValue = 0;
	
	/**
	 * The single load job: start() runs it on a new thread, and the status getters below read its
	 * fields.
	 */
	LoadThread loadTask = new LoadThread();
	public class LoadThread implements Runnable {
		public boolean isRunning = false;
		public boolean isCompleted = false;
		public double progress = 0;
		public double timeEstimate = 0;
		public boolean isErrorShown = false;
		
		/**
		 * Called from the loader thread; the LoadingActivity timer reads these values through
		 * progress() and timeEstimate().
		 */
		public void update(double prog, double timeEst) {
			progress = prog;
			timeEstimate = timeEst;
		}
		
		@Override
		public void run() {
			isRunning = true;
			
    	    // The path of this File is the app's private files directory, which is the base for
    	    // every copied or decoded WAV.
    	    File file = activity.getApplicationContext().getFileStreamPath("");
    	    LehraApp app = (LehraApp)activity.getApplication();
    	    
    		isCompleted = false;
    		
			// The engine is created before the first loadResourceFiles(true), because that call
			// registers files and parameters on app.Engine.
			app.Engine = new LehraAudioEngineWrapper();
	
			progressValue = 0;
			
			// On a later launch the WAVs already exist, so this pass succeeds and the conversion
			// loop is skipped.
			loadResourceFiles(true);
		
			int check_attempt = 0;
			while (!areResourcesLoaded) {
				// Trace: a check_attempt of 0 or 1 runs a conversion pass, and 2 breaks, so the
				// loop converts at most twice before giving up.
				if (check_attempt++ >= 2) {
					break;
				}
				
				progressValue = 0; // reset progress
				AssetManager assetManager = activity.getResources().getAssets();
						
				// The result is not checked; if the copy fails, the next loadResourceFiles returns
				// false at its tanpura check.
				copyAsset(assetManager, "tanpura_06_01.wav", file.getPath() + "/tanpura_06_01.wav");
				
				// Existing WAVs are skipped, so a second pass decodes only the files that are
				// still absent.
				convertFilesToWav(assetManager);
				
				loadResourceFiles(true);
			}
			
		
			// The engine is initialized and started even if loading still failed; LoadingActivity
			// tells the two cases apart through missingFiles.
			app.Engine.Initialize();
			app.startEngine();

			// Set only after the engine has started, so a poller that sees completion can use the
			// engine.
			isCompleted = true;
			isRunning = false;
		}
	}
	
	public LehraResourceLoader(Activity act) {
		activity = act;
	}
	
	/**
	 * Each call starts a new thread on the same loadTask, so callers check isRunning() first.
	 */
	public void start() {
		new Thread(loadTask).start();
	}
	
	private int numOfFilesDebug = 0;
	private int fileCounterDebug = 0;
	
	/**
	 * Rebuilds the records and missingFiles on its own thread without registering anything with
	 * the engine.
	 */
	public class LoadResources implements Runnable {
		@Override
		public void run() {
			loadResourceFiles(false);
		}
	}
	
	public void reloadResources() {
		new Thread(new LoadResources()).start();
	}
	
	/**
	 * Full WAV paths that were expected but not found; cleared at the start of every
	 * loadResourceFiles call.
	 */
	public ArrayList<String> missingFiles = new ArrayList<String>();
	
	/**
	 * Decodes root-level .aac assets into WAV files in the files directory and reports progress
	 * and a remaining-time estimate for each asset entry. Returns false if listing or opening an
	 * asset throws an IOException.
	 */
	private boolean convertFilesToWav(AssetManager assetManager) {
	    // convert all aac files to wav
	    File file = activity.getApplicationContext().getFileStreamPath("");

	    String [] tasks;
	    float deltaProgression = 0;
	    
	    float timeEstimate = 0;
	    float avgConvTime = 0;

	    try {
			tasks = assetManager.list("");
			// Every asset entry, AAC or not, adds an equal share of 50 points: with 20 entries
			// each step is 2.5. With no entries the division gives infinity, but the loop body
			// then never runs.
			deltaProgression = 50/(float)tasks.length;
			float totalConvTime = 0;
			float numFileConverted = 0;
			for (int i = 0; i < tasks.length; ++i) {
				// A dot at index 0 or no dot at all skips the name; "foo.aac" maps to "<files
				// dir>/foo.wav".
				if (tasks[i].lastIndexOf('.') > 0) {
					String outputFile = file.getPath() + "/" + tasks[i].substring(0, tasks[i].lastIndexOf('.')) + ".wav";
					// Skipping existing outputs makes the conversion resumable after an
					// interrupted run.
					if (tasks[i].endsWith(".aac") && !new File(outputFile).exists()) {
						AssetFileDescriptor aacFile = assetManager.openFd(tasks[i]);
						
						long startTime= System.currentTimeMillis();
						
						convertAacToWav(aacFile, outputFile);
						aacFile.close();
						
						long stopTime = System.currentTimeMillis();
						long elapsedTime = stopTime - startTime;
						// Milliseconds are converted to seconds, so the estimate is in seconds.
						totalConvTime += elapsedTime/1000.0f;
						++numFileConverted;
					}
				}
				progressValue += deltaProgression;
				if (numFileConverted > 0) {
					avgConvTime = totalConvTime/numFileConverted;
				}
				else {
					// A guess of 10 seconds per entry is used until one file has been timed.
					avgConvTime = 10f;
				}
				// Counts the current entry as remaining: with 20 entries, an average of 2 s and i
				// = 2, the estimate is 2 × 18 = 36 s.
				timeEstimate = avgConvTime*(tasks.length - i);
				loadTask.update(progressValue, timeEstimate);
			}
		}
		catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
    /**
     * Decodes the first track of the asset's byte range and streams the decoder's output bytes
     * straight into outputFileName, with no header written here.
     */
    private void convertAacToWav(AssetFileDescriptor aac,  String outputFileName) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFileName);
    
            MediaExtractor extractor = new MediaExtractor();
            // An asset descriptor points into the packaged file, so the offset and length restrict
            // the extractor to this asset's bytes.
            extractor.setDataSource(aac.getFileDescriptor(), aac.getStartOffset(), aac.getLength());
            MediaFormat decoderFormat = extractor.getTrackFormat(0);
    
            // The decoder is chosen from the track's MIME type, so any format MediaCodec can
            // decode is accepted.
            MediaCodec codec = MediaCodec.createDecoderByType(decoderFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(decoderFormat, null, null, 0 /* Decoder */);
            codec.start();
    
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            decoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    
            extractor.selectTrack(0);
    
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            int counter = 0;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (!sawOutputEOS) {
                counter++;
    
                if (!sawInputEOS) {
                    // Waits up to 10,000 µs (10 ms). A negative index means no input buffer was
                    // free; it is logged and the next loop tries again.
                    int inputBufIndex= codec.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
    
                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0;
    
                        // A negative size marks the end of input; an empty buffer is still queued
                        // with the END_OF_STREAM flag so the decoder can drain its last frames.
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();                         
                        }
    
                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    
                        if (!sawInputEOS)
                            extractor.advance();
    
                    }//if input
                    else {
                        Log.e("AacDecoder", "inputBufIndex " +inputBufIndex);
                    }
                }//!sawInputEOS
    
                // Output is pulled on every iteration, even while input is still being fed, so the
                // codec keeps buffers free for more input.
                int res = codec.dequeueOutputBuffer(bufferInfo, 10000);
    
                if (res >= 0) {                        
                    Log.i("AacDecoder", "decoding: deqOutputBuffer >=0, counter=" + counter);
                    int outputBufIndex = res;
                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];
    
                    // Copies bufferInfo.size bytes from the output buffer; a zero-size buffer,
                    // such as a bare EOS buffer, writes nothing.
                    final byte[] chunk = new byte[bufferInfo.size];
                    buf.get(chunk);
                    buf.clear();
                    if (chunk.length > 0) {                            
                        out.write(chunk);

                    }
                    // The buffer must go back to the codec, or decoding stalls once the codec has
                    // no free output buffers left.
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    // The loop ends only on the output END_OF_STREAM flag, not on input EOS.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i("AacDecoder", "saw output EOS.");
                        sawOutputEOS = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Without refreshing the array, later indexes would refer to stale buffers.
                    codecOutputBuffers = codec.getOutputBuffers();
                    Log.i("AacDecoder", "output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    Log.i("AacDecoder", "output format has changed to " + of);
                } else {
                    Log.i("AacDecoder", "dequeueOutputBuffer returned " + res);
                }
            }
            // The file is flushed and closed before the codec and extractor are released.
            out.flush();
            out.close();
            codec.stop();
            codec.release();
            extractor.release();
        } catch (Exception e) {
            // A conversion that fails after opening its output leaves no partial file: loading
            // reports it missing, and a retry converts it again.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                }
                new File(outputFileName).delete();
            }
        }
    }
    
	/**
	 * Reads the plist asset into the app's records and, when setAudioParams is true, registers the
	 * tanpura and every raag file with the engine. Returns false if the tanpura WAV is missing
	 * (missingFiles is then empty), if any raag WAV is missing, or if parsing throws.
	 */
	public boolean loadResourceFiles(boolean setAudioParams) {
		missingFiles.clear();
		File file = activity.getApplicationContext().getFileStreamPath("");
	    LehraApp app = (LehraApp)activity.getApplication();
		String path = file.getPath() + "/";
		
		
		boolean success = true;
		
		Log.d("Files", "Tanpura: " + path + "tanpura_06_01.wav");
		// Returns before any record is rebuilt, so the previous records stay in place.
		if (!new File(path + "tanpura_06_01.wav").exists()) {
			return false;
		}
		
		if (setAudioParams)
			app.Engine.AddTanpuraFile(path + "tanpura_06_01.wav");
		
		float deltaProgression = 0;
		
		try {
			StringBuffer buf = new StringBuffer(1024);
			String line;
			
			AssetManager assetManager = activity.getResources().getAssets();
			
			// Trace: studioUnlocked true and proUnlocked false gives data.plist; studioUnlocked
			// false or proUnlocked true gives data_pro.plist.
			String assetFileName = "data.plist";
			if (app.studioUnlocked) {
				assetFileName = "data.plist";
			}
			else {
				assetFileName = "data_pro.plist";
			}
			
			if (app.proUnlocked) {
				assetFileName = "data_pro.plist";
			}

			InputStream is = assetManager.open(assetFileName);
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
	
			// Lines are joined without separators before parsing.
			while ((line = in.readLine()) != null) {
			    buf.append(line);
			}
			in.close();
	
			// Expected layout: instrument → {TuningCoeff string, Taals: taal → {Hidden?, Beats,
			// MinTempo, MaxTempo, Cycles?, Tempos, Raags: raag → {Hidden?, FileName, MinTempo?,
			// MaxTempo?, Tempos?}}}.
			HashMap<Object,Object> root = (HashMap<Object,Object>)Plist.objectFromXml(buf.toString());
			
			// first find number of files
			int numOfFiles = 0;
			// A first pass counts every raag so that each found file advances progress by an equal
			// step.
			for (Map.Entry<Object, Object> instrument1 : root.entrySet()) {
				HashMap<Object, Object> root1 = (HashMap<Object, Object>)instrument1.getValue();
				for (Map.Entry<Object, Object> taal1 : ((HashMap<Object, Object>)root1.get("Taals")).entrySet()) {
					numOfFiles += ((HashMap<Object, Object>)((HashMap<Object, Object>)taal1.getValue()).get("Raags")).size();
				}
			}
			numOfFilesDebug = numOfFiles;
			
			fileCounterDebug = 0;
			
			// After a 50-point conversion with 25 raags, each found file adds (100 − 50) / 25 = 2,
			// ending at 100.
			deltaProgression = (100 - progressValue)/numOfFilesDebug;
			// Clearing first keeps repeated calls from appending duplicate entries.
			app.instrumentRecord.clear();
			app.taalRecord.clear();
			app.raagFirstRecord.clear();
			app.taalFirstRecord.clear();
			app.raagRecord.clear();
			
			int instrumentCounter = 0;
			// Counters follow HashMap iteration order; the records and the engine indices are
			// built in that same order, so position i in a record list matches index i given to
			// the engine.
			for (Map.Entry<Object, Object> instrument : root.entrySet()) {
				String instrumentId = (String)instrument.getKey();
				HashMap<Object, Object> dict_instrument = (HashMap<Object, Object>)instrument.getValue();
				// A TuningCoeff that is missing or not numeric throws and fails the whole load
				// through the outer catch.
				float coeff = Float.parseFloat((String)dict_instrument.get("TuningCoeff"));
			    HashMap<Object, Object> taals = (HashMap<Object, Object>)dict_instrument.get("Taals");
			    
			    app.instrumentRecord.add(instrumentId);
			    
			    ArrayList<ArrayList<LehraItem>> instrumentRaagRecord = new ArrayList<ArrayList<LehraItem>>();
			    ArrayList<LehraItem> instrumentTaalRecord = new ArrayList<LehraItem>();
			    ArrayList<Integer> instrumentFirstRaagRecord = new ArrayList<Integer>();
			    
			    int taalCounter = 0;
			    
			    // Stays −1 if every taal of the instrument is hidden.
			    int firstTaalRecord = -1;
			    
			    for (Map.Entry<Object, Object> taal : taals.entrySet()) {
			    	try {
			    		Integer numBeats, minTempo, maxTempo;
			    		int cycles = 1;
			    		int[] tempos = null;
			    		
			    		String taalId = (String)taal.getKey();
			    		HashMap<Object, Object> dict_taal = (HashMap<Object, Object>)taal.getValue();
			    		// An absent Hidden key means visible.
			    		Boolean taalVisible = (Boolean)dict_taal.get("Hidden");
			    		
			    		boolean visible = true;
			    		if (taalVisible != null) {
			    			visible = !taalVisible;
			    		}
			    		if (visible && firstTaalRecord < 0) {
			    			firstTaalRecord = taalCounter;
			    		}
			    		instrumentTaalRecord.add(new LehraItem(taalId, visible));
			    		
			    		// These are unboxed when passed to the engine, so a missing Beats throws
			    		// and the load fails.
			    		numBeats = (Integer)dict_taal.get("Beats");
			    		minTempo = (Integer)dict_taal.get("MinTempo");
			    		maxTempo = (Integer)dict_taal.get("MaxTempo");
			    		Integer taalCycles = (Integer)dict_taal.get("Cycles");
			    		if (taalCycles != null) {
			    			cycles = taalCycles;
			    		}
			    		// Taal-level tempo list, used for raags that have none of their own.
			    		ArrayList<Object> tempo = (ArrayList<Object>)dict_taal.get("Tempos");
				
			    		HashMap<Object, Object> raags = (HashMap<Object, Object>)dict_taal.get("Raags");
			    	    
			    	    ArrayList<LehraItem> taalRaagRecord = new ArrayList<LehraItem>();
			    	    
			    	    int raagCounter = 0;
			    	    int firstRaagRecord = -1;
			    	    
			    	    for (Map.Entry<Object, Object> raag : raags.entrySet()) {
			    	    	String raagId = (String)raag.getKey();
			    	    	HashMap<Object, Object> dict_raag = (HashMap<Object, Object>)raag.getValue();
			    	    	
			    	    	Boolean raagVisible = (Boolean)dict_raag.get("Hidden");
			    	    	visible = true;
			    	    	if (raagVisible != null) {
			    	    		visible = !raagVisible;
			    	    	}
			    	    	if (visible && firstRaagRecord < 0) {
			    	    		firstRaagRecord = raagCounter;
			    	    	}
			    	    	taalRaagRecord.add(new LehraItem(raagId, visible));
			    	    	
			    	    	String fileName = (String)dict_raag.get("FileName");
			    	    	
			    	    	// local params, falling back to the taal's values:
			    	    	Integer minTempoRaag = (Integer)dict_raag.get("MinTempo");
			    	    	Integer maxTempoRaag = (Integer)dict_raag.get("MaxTempo");
			    	    	ArrayList<Object> tempoRaag = (ArrayList<Object>)dict_raag.get("Tempos");
			    	    	
			    	    	
			    	    	Log.d("PLIST", "Taal: " + instrumentId + "_" + taalId + "_" + raagId);
				    	    if (minTempoRaag == null) {
				    	    	minTempoRaag = minTempo;
				    	    }
				    	    if (maxTempoRaag == null) {
				    	    	maxTempoRaag = maxTempo;
				    	    }
				    	    
				    	    // Both arrays share the slot that app.getIndex picks from the three
				    	    // counters.
				    	    app.tempoMax[app.getIndex(instrumentCounter, taalCounter, raagCounter)] = maxTempoRaag;
				    	    app.tempoMin[app.getIndex(instrumentCounter, taalCounter, raagCounter)] = minTempoRaag;

				    	    if (tempoRaag == null) {
				    	    	tempoRaag = tempo;
				    	    }
				    	    
				    	    // Tempo entries are strings: ["60","90"] becomes {60, 90}.
				    	    Object tempoArray[] = tempoRaag.toArray();
				    	    tempos = new int[tempoArray.length];
				    	    for (int i = 0; i < tempoArray.length; ++i) {
				    	    	tempos[i] = Integer.parseInt((String)tempoArray[i]);
				    	    	Log.d("PLIST", "Taal: " + instrumentId + "_" + taalId + "_" + raagId + "_" + tempos[i]);
				    	    }
				    	    
				    	    
			    	    	// Drops the last seven characters of FileName and appends .wav; a
			    	    	// shorter name throws and fails the load.
			    	    	String audioFilePath = path + fileName.substring(0, fileName.length() - 7) + ".wav";
				    	    
				    	    // Iteration continues after a missing file, so every missing path is
				    	    // listed; progress advances only for files that are found.
				    	    if (!new File(audioFilePath).exists()) {
				    	    	missingFiles.add(audioFilePath);
				    	    	success = false;
				    	    }
				    	    else {
				    	    	progressValue += deltaProgression;
				    	    	
				    	    	loadTask.update(progressValue, 0);
				    	    }
				    	        	
				    	    if (setAudioParams) {
				        		app.Engine.AddLehraFile(audioFilePath, instrumentCounter, taalCounter, raagCounter, tempos, tempos.length, numBeats, cycles);
				        		app.Engine.SetLehraParams(instrumentCounter, taalCounter, raagCounter, coeff, cycles, numBeats, tempos.length, tempos);
				    	    }
				    	    
				    	    fileCounterDebug++;
			    	    	++raagCounter;
			    	    }
			    	    instrumentRaagRecord.add(taalRaagRecord);
			    	    instrumentFirstRaagRecord.add(firstRaagRecord);
			    	    ++taalCounter;
			    	} catch (Exception e) {
				    	success = false;
			    		throw e;
			    	}
				}
			    app.taalRecord .add(instrumentTaalRecord);
			    app.raagRecord.add(instrumentRaagRecord);
			    app.taalFirstRecord.add(firstTaalRecord);
			    app.raagFirstRecord.add(instrumentFirstRaagRecord);
			    ++instrumentCounter;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			
			success = false;
		}

		// On failure areResourcesLoaded keeps its earlier value.
		if (success) {
	    	areResourcesLoaded = true;
		}
		else {
	    	return false;
		}

		return true;
	}
	
	public boolean isRunning() {
		if (loadTask == null)
			return false;
		
		return loadTask.isRunning;
	}
	
	public boolean isCompleted() {
		if (loadTask == null)
			return false;

		return loadTask.isCompleted;
	}
	
	public boolean isErrorShown() {
		if (loadTask == null)
			return false;

		return loadTask.isErrorShown;
	}
	
	/**
	 * Returns the value last passed to update, which can lag behind progressValue.
	 */
	public double progress() {
		if (loadTask == null)
			return 0;

		return loadTask.progress;
	}
	
	public double timeEstimate() {
		if (loadTask == null)
			return 0;

		return loadTask.timeEstimate;
	}
	
	/**
	 * createNewFile followed by FileOutputStream truncates any existing file at toPath. Returns
	 * false on any exception, leaving no partial file at toPath.
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
	    try {
	        InputStream in = assetManager.open(fromAssetPath);
	        File tanpuraFile = new File(toPath);
	        tanpuraFile.createNewFile();
	        OutputStream out = new FileOutputStream(toPath);
	        copyFile(in, out);
	        in.close();
	        out.flush();
	        out.close();
	        return true;
	    } catch(Exception e) {
                e.printStackTrace();
	        new File(toPath).delete();
	        return false;
	    }
	}

	/**
	 * Copies in 1024-byte chunks until read returns −1; the caller closes both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	} 
	    	
}
