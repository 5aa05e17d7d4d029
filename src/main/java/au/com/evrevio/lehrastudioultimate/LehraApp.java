/*
 * Each selection getter reads the nested catalogue lists through instrumentIndex, taalIndex and
 * raagIndex, so the lists must be filled and the indexes in range before any getter runs. Tempo
 * limits sit in two flat arrays addressed by getIndex. startEngine makes the engine on its first
 * call and starts it, and UpdateParameters then passes the whole current state to it in one call.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;
import au.com.evrevio.iap.IapHandler;

import java.util.ArrayList;

/**
 * Holds the audio engine, the catalogue that LehraResourceLoader reads and the current selection.
 */
public class LehraApp extends Application {
    /**
     * Bounds of the tempo tables: getIndex gives every instrument, taal and raag its own slot.
     */
    static final int MAX_INSTRUMENTS = 8, MAX_TAALS = 16, MAX_RAAGS = 32;

    /**
     * Null until startEngine runs or a caller assigns it, so UpdateParameters must come after one
     * of those.
     */
    public LehraAudioEngineWrapper Engine;
    public boolean isAudioEngineInitialized = false;
    public boolean isEngineStarted = false;
    public boolean isRunning = false;
    public boolean isPlaying = false;
    public boolean proUnlocked = false;
    public boolean studioUnlocked = false;

    public int bpmValue;
    public float lehraVolume, tanpuraVolume;
    public float pitchCoeff = 1f;
    public int instrumentIndex, taalIndex, raagIndex;

    public IapHandler iapHandler;
    private SharedPreferences appSharedPref;

    /**
     * Instrument names by instrument index; taalRecord and raagRecord share that first index, and
     * raagRecord's second index is the taal's position in taalRecord.
     */
    public ArrayList<String> instrumentRecord = new ArrayList<>();
    public ArrayList<ArrayList<LehraItem>> taalRecord = new ArrayList<>();
    public ArrayList<ArrayList<ArrayList<LehraItem>>> raagRecord = new ArrayList<>();
    /**
     * Per instrument, and per instrument and taal, the index that getFirstTaalIndex and
     * getFirstRaagIndex return; the loading test expects it to pass over a disabled entry at
     * position 0.
     */
    public ArrayList<Integer> taalFirstRecord = new ArrayList<>();
    public ArrayList<ArrayList<Integer>> raagFirstRecord = new ArrayList<>();

    /**
     * Tempo limits by getIndex; null where neither the raag nor its taal sets one.
     */
    public Integer[] tempoMin = new Integer[MAX_INSTRUMENTS * MAX_TAALS * MAX_RAAGS];
    public Integer[] tempoMax = new Integer[MAX_INSTRUMENTS * MAX_TAALS * MAX_RAAGS];

    @Override
    public void onCreate() {
        super.onCreate();
        // IapHandler.handlerPurchaseSuccess saves the purchase here.
        proUnlocked = getSharedPreferences("settings.xml", MODE_PRIVATE).getBoolean("ProUnlocked", false);
        // The default preferences are a different store from settings.xml, and getAppSharedPref
        // hands out this one.
        appSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        iapHandler = new IapHandler(this);
    }

    public SharedPreferences getAppSharedPref() {
        return appSharedPref;
    }

    /**
     * Packs the three indexes as mixed-radix digits: instrument 1, taal 2, raag 3 gives (1 * 16 +
     * 2) * 32 + 3 = 579. Distinct triples get distinct slots only while taal < 16 and raag < 32.
     */
    public int getIndex(int instrument, int taal, int raag) {
        return (instrument * MAX_TAALS + taal) * MAX_RAAGS + raag;
    }

    public int getCurrentIndex() {
        return getIndex(instrumentIndex, taalIndex, raagIndex);
    }

    /**
     * Unboxes the stored Integer, so a slot that was never set throws NullPointerException;
     * getMaxTempo and getTempoValue share that precondition.
     */
    public int getMinTempo() {
        return tempoMin[getCurrentIndex()];
    }

    public int getMaxTempo() {
        return tempoMax[getCurrentIndex()];
    }

    /**
     * The span of the current tempo range, which the tempo slider covers.
     */
    public int getTempoValue() {
        return getMaxTempo() - getMinTempo();
    }

    public int updateTaalCount(Context context) {
        return taalRecord.get(instrumentIndex).size();
    }

    public int updateRaagCount(Context context) {
        return raagRecord.get(instrumentIndex).get(taalIndex).size();
    }

    public int getFirstTaalIndex(Context context) {
        return taalFirstRecord.get(instrumentIndex);
    }

    public int getFirstRaagIndex(Context context) {
        return raagFirstRecord.get(instrumentIndex).get(taalIndex);
    }

    public String getInstrumentName(Context context) {
        return instrumentRecord.get(instrumentIndex);
    }

    public String getTaalName(Context context) {
        return taalRecord.get(instrumentIndex).get(taalIndex).Name;
    }

    public String getRaagName(Context context) {
        return raagRecord.get(instrumentIndex).get(taalIndex).get(raagIndex).Name;
    }

    /**
     * Copies the current instrument's list into a new array, so changing which items the array
     * holds leaves taalRecord as it was, though the LehraItem objects are shared.
     */
    public LehraItem[] getTaalItems(Context context) {
        return taalRecord.get(instrumentIndex).toArray(new LehraItem[0]);
    }

    public LehraItem[] getRaagItems(Context context) {
        return raagRecord.get(instrumentIndex).get(taalIndex).toArray(new LehraItem[0]);
    }

    public void startEngine() {
        if (Engine == null) {
            Engine = new LehraAudioEngineWrapper();
        }
        Engine.Start();
        isEngineStarted = true;
        isRunning = true;
    }

    /**
     * Hands the engine the current play state, selection, tempo, pitch and volumes.
     */
    public void UpdateParameters() {
        Engine.SetParameters(isPlaying, instrumentIndex, taalIndex, raagIndex, bpmValue, pitchCoeff, lehraVolume, tanpuraVolume);
    }
}
