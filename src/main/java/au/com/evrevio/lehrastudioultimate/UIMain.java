/*
 * Runs the main player screen: it reads saved settings into the shared LehraApp object and wires
 * sliders, buttons and popup menus that change tempo, pitch, volumes, instrument, taal and raag,
 * calling AppMain.UpdateParameters after those changes. A 10 ms timer polls the engine for audio
 * level, beat counter and error flag, and redraws the meter and beat labels through a 30-slot
 * delay buffer. A 60 s timer fades in a screen-saver overlay after idle time while playing;
 * user-action handlers stamp lastEvent with the screen-saver counter, and idle time is measured
 * from that stamp. While "Upgraded" is missing from the app preferences, a repeating 60 s
 * countdown shows a purchase dialog that pauses playback. Settings are written to settings.xml in
 * onStop and read back in onCreate under the same keys.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UIMain extends AppCompatActivity {
    /**
     * Shared application object holding the tempo, pitch coefficient, volumes, selections and play
     * flag that this activity edits; handlers write a field here and then call UpdateParameters.
     */
    LehraApp AppMain;
    ImageButton minusButton,plusButton,playButton;
    TextView tempoLabel,pitchFreqLbl,pitchSymbolLbl,taalLbl,centLbl,instrumentLbl,raagLbl,beatLbl;
    SeekBar tempoSlider;
    SeekBar pitchSlider;
    Timer playTimer;
    final Timer minusTimer = new Timer();
    final Timer plusTimer = new Timer();
    SeekBar lehraVolumeSlider, tanpuraVolumeSlider;
    /**
     * Counts 60 s screen-saver ticks since creation; lastEvent keeps its value at the latest user
     * action, so their difference is idle time in whole ticks.
     */
    long screenSaverCounter = 0;
    long lastEvent = 0;
    int pitchFineTune;
    VolumeMeter volumeMeter;
    /**
     * Bounds on the gap between two taps, in ms: 120 to 2000 ms matches 500 down to 30 BPM, and a
     * gap outside this discards the collected intervals.
     */
    long maxTapTempoInterval,minTapTempoInterval;
    long lastTapTempoEvent;
    boolean isTapTempoOn = false;
    /**
     * Recent tap intervals in seconds, at most five, averaged into a tempo.
     */
    ArrayList<Double> tapTempoEvents = new ArrayList<>();
    int raagCount, taalCount;
    /**
     * Ring-buffer position shared by beatCounterMem and audioLevelMem; it wraps at 30, so a value
     * written now is read back 30 UI ticks later.
     */
    int beatCounterMemIndex = 0;
    int[] beatCounterMem;
    float[] audioLevelMem;

    /**
     * Note names and base frequencies indexed together by pitchIndex, kept in 0..11 by nextPitch
     * and previousPitch.
     */
    String[] pitchRecordsStr = {"G","G#","A","A#","B","C","C#","D","D#","E","F","F#"};
    float[] pitchRecords = {98.0f, 103.83f, 110.0f, 116.54f, 123.47f, 130.81f, 138.59f, 146.83f, 155.56f, 164.81f, 174.61f, 185.0f};
    int pitchIndex;
    float pitchFreq;
    /**
     * centTable[i] is the frequency ratio for i-100 cents, filled in onCreate.
     */
    float[] centTable;
    /**
     * Holds pitchRecords shifted by one slot with an extra entry at each end, so
     * pitchFreqs[pitchIndex + 1] equals pitchRecords[pitchIndex].
     */
    float[] pitchFreqs;
    TextView screenSaverTempoLbl;
    TextView screenSaverBeatLbl;
    /**
     * Static, so a purchase dialog left showing by another instance of this activity is still
     * found and cancelled before a new one is shown.
     */
    private static AlertDialog ad;
    private boolean onCreateCalled = false;

    CountDownTimer timer;
    private Long TIME_INTERVAL = (long) 60000;
    /**
     * Last engine error code that was shown; a dialog appears only when GetErrorFlag returns a
     * nonzero code different from this one, so a persisting error is reported once.
     */
    int errorFlag = 0;

    private SharedPreferences getAppSharedPrefs() {
        return ((LehraApp)getApplication()).getAppSharedPref();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateCalled = true;

        AppMain = (LehraApp)getApplication();

        String value = getAppSharedPrefs().getString("Upgraded", null);

        // The 60 s countdown runs only while "Upgraded" is absent from the application's shared
        // preferences, where UpgradeActivity and IapHandler write it.
        if(value == null){
            registerTimer();
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_uimain);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts the engine if it was not started or the reference is missing; Initialize below
        // runs only when the audio side is not initialized and the app is not marked running, a
        // flag onDestroy clears.
        if(AppMain.isEngineStarted == false || AppMain.Engine == null){
            AppMain.startEngine();
        }

        if(AppMain.isAudioEngineInitialized == false && AppMain.isRunning == false){
            AppMain.Engine.Initialize();
        }

        // Resource files are loaded only when no raag records exist yet, so recreating the
        // activity does not load them again.
        if(AppMain.raagRecord.size()==0){
            new LehraResourceLoader(this).loadResourceFiles(false);
        }

        //Tap tempo interval limits
        maxTapTempoInterval = 2000;
        minTapTempoInterval = 120;

        //Reference to all UI elements
        tempoLabel = (TextView) findViewById(R.id.bpm);
        pitchFreqLbl = (TextView) findViewById(R.id.pitchlabel);
        pitchSymbolLbl = (TextView) findViewById(R.id.semitone);
        centLbl = (TextView) findViewById(R.id.centlabel);
        instrumentLbl = (TextView) findViewById(R.id.instrumenttext);
        taalLbl = (TextView) findViewById(R.id.taaltext);
        raagLbl = (TextView) findViewById(R.id.raagtext);
        beatLbl = (TextView) findViewById(R.id.matra);

        volumeMeter = (VolumeMeter)findViewById(R.id.volumeMeter);
        screenSaverTempoLbl = (TextView) findViewById(R.id.bpmText);
        screenSaverBeatLbl  = (TextView) findViewById(R.id.beatText);

        // Font setup is wrapped so a missing asset or view only prints a trace and leaves the
        // default fonts.
        try {
            //Changing font style
            final Typeface typeFace = Typeface.createFromAsset(getAssets(), "Hero.otf");
            screenSaverTempoLbl.setTypeface(typeFace);
            screenSaverBeatLbl.setTypeface(typeFace);
            ((TextView)findViewById(R.id.textView15)).setTypeface(typeFace);
            ((TextView)findViewById(R.id.textView17)).setTypeface(typeFace);
            tempoLabel.setTypeface(typeFace);
            beatLbl.setTypeface(typeFace);
            ((TextView)findViewById(R.id.bpmtext2)).setTypeface(typeFace);
            ((TextView)findViewById(R.id.matratext2)).setTypeface(typeFace);
            ((TextView)findViewById(R.id.tapTempoText)).setTypeface(typeFace);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // Reference tempo and play buttons
        minusButton = (ImageButton) findViewById(R.id.minus);
        plusButton = (ImageButton) findViewById(R.id.plus);
        playButton = (ImageButton) findViewById(R.id.play);

        //Retrieve saved settings
        SharedPreferences prefs = AppMain.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        // First-run defaults are semitone index 4 (B, 123.47 Hz), fine tune 100 (zero cents) and
        // 90 BPM; each key must match the one written in onStop.
        pitchIndex = prefs.getInt("TunerSemitone", 4);
        pitchFineTune = prefs.getInt("FineTunerValue", 100);
        AppMain.bpmValue = prefs.getInt("Tempo", 90);
        AppMain.lehraVolume = prefs.getFloat("LehraVolume", 0.5f);
        AppMain.tanpuraVolume = prefs.getFloat("TanpuraVolume", 0.5f);
        AppMain.instrumentIndex =  prefs.getInt("SelectedInstrument", 1);
        // Taal and raag default to the first index AppMain reports; calculationForInstrumentRecord
        // below resets either to 0 if the saved index is past the current count.
        AppMain.taalIndex =  prefs.getInt("SelectedTaal", AppMain.getFirstTaalIndex(this));
        AppMain.raagIndex =  prefs.getInt("SelectedRaag", AppMain.getFirstRaagIndex(this));
        // Both ring buffers start at zero, so the beat label and meter show 0 for the first 30
        // ticks.
        beatCounterMem = new int[30];
        audioLevelMem = new float[30];
        for(int i=0; i<beatCounterMem.length; i++){
            beatCounterMem[i] = 0;
            audioLevelMem[i] = 0;
        }

        //Fine tuning function
        pitchFreqs = new float[]{92.5f, 98.0f, 103.83f, 110.0f, 116.54f, 123.47f, 130.81f, 138.59f, 146.83f, 155.56f, 164.81f, 174.61f, 185.0f, 196.0f};
        // 201 entries cover -100..+100 cents in 1-cent steps, matching the fine-tune slider's
        // 0..200: centTable[0] is about 0.9439, centTable[100] is 1 and centTable[200] is about
        // 1.0595.
        centTable = new float[201];
        for(int i=0; i<201; i++){
            centTable[i] = (float)Math.pow(2, (i-100)/1200.0f);
        }

        // Runs before tempoSlider is assigned, which is why that method null-checks the slider; it
        // clamps indices and tempo before the labels are filled in.
        calculationForInstrumentRecord();
        updateInstrumentCatRelatedUI();

        // Example: pitchIndex 4 and fine tune 100 give pitchFreqs[5] * 1 = 123.47 Hz.
        pitchFreq = calculatePitch(pitchFineTune);

        // Tempo, pitch, lehra volume and Tanpura volume sliders.
        tempoSlider = (SeekBar) findViewById(R.id.temposlider);
        // The slider has 211 positions, 0..210, mapped linearly onto the current tempo range.
        tempoSlider.setMax(210);
        int cIndex = AppMain.getCurrentIndex();
        // Maps BPM to a position: with a minimum of 40 and a span of 200 from getTempoValue, 90
        // BPM gives (int)(210*50/200) = 52.
        int mappedProgress = (int)(210f*(AppMain.bpmValue-AppMain.tempoMin[cIndex])/ AppMain.getTempoValue());
        tempoSlider.setProgress(mappedProgress);
        tempoSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        tempoLabel.setText(String.valueOf(AppMain.bpmValue));
        screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
        tempoSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only during a drag, so onProgressChanged ignores setProgress calls from the
            // buttons, tap tempo and clamping; without it those calls would round the integer BPM
            // through the slider mapping.
            boolean isTouched=false;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(isTouched==false) return;
                lastEvent = screenSaverCounter;
                try{
                    int cIndex = AppMain.getCurrentIndex();
                    // Inverse mapping: with the same minimum 40 and span 200, position 105 gives
                    // 40 + (int)(0.5*200) = 140 BPM.
                    AppMain.bpmValue = AppMain.tempoMin[cIndex] + (int)(progress/210.0f*AppMain.getTempoValue());
                    tempoLabel.setText(String.valueOf(AppMain.bpmValue));
                    screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
                    AppMain.UpdateParameters();
                }
                catch(Exception e){
                    reportError(e);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouched = true;
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTouched = false;
            }
        });


        pitchSlider = (SeekBar) findViewById(R.id.finetuner);
        // Progress 0..200 is the cent offset plus 100 and indexes centTable directly.
        pitchSlider.setMax(200);
        pitchSlider.setProgress(pitchFineTune);
        pitchSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        pitchSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This listener does not check fromUser, so setProgress calls from plusPitch,
            // minusPitch and semitone changes also pass through it.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastEvent = screenSaverCounter;
                pitchFreq = calculatePitch(progress);
                pitchFineTune = progress;
                updatePitchRelatedUI(true);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        lehraVolumeSlider = (SeekBar) findViewById(R.id.lehravolume);
        lehraVolumeSlider.setMax(100);
        lehraVolumeSlider.setProgress((int)(AppMain.lehraVolume*100));
        lehraVolumeSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        lehraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastEvent = screenSaverCounter;
                try{
                    LehraApp app = (LehraApp)getApplication();
                    if(app==null) return;
                    // Progress 0..100 becomes a volume of 0.0..1.0; for example 50 gives 0.5, the
                    // saved default.
                    app.lehraVolume = progress*0.01f;
                    app.UpdateParameters();
                }
                catch(Exception e){
                    reportError(e);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        tanpuraVolumeSlider = (SeekBar) findViewById(R.id.tanpuravolume);
        tanpuraVolumeSlider.setMax(100);
        tanpuraVolumeSlider.setProgress((int)(AppMain.tanpuraVolume*100));
        tanpuraVolumeSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        tanpuraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastEvent = screenSaverCounter;
                LehraApp app = (LehraApp)getApplication();
                if(app==null) return;
                app.tanpuraVolume = progress*0.01f;
                app.UpdateParameters();
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        //Annotation Text, keeping the saved fine tuning
        pitchSymbolLbl.setText(pitchRecordsStr[pitchIndex]);
        updatePitchRelatedUI(true);

        //Recurrent UI timer event
        playTimer = new Timer();
        // Fires every 10 ms on a background thread; the work is posted to the UI thread because it
        // touches views.
        playTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(() -> uiTimerEvent());
            }
        }, 0, 10);

        //Screen saver timer instruction
        screenSaverTimer = new Timer();
        // First fires 60 s after creation, then every 60 s; each firing advances
        // screenSaverCounter.
        screenSaverTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> screenSaverTimerEvent());
            }
        }, 60000, 60000);

        minusButton.setOnTouchListener(new View.OnTouchListener() {
            long startTime;
            boolean isActive = false;
            boolean isRunning = false;

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if(e.getAction()==MotionEvent.ACTION_DOWN) {
                    startTime = SystemClock.elapsedRealtime();
                    isActive = true;
                    decreaseBPM(null);
                    // Each press steps the tempo once right away. The per-button timer is
                    // scheduled only once and then fires every 300 ms, but it repeats the step
                    // only while the button is held and more than 1 s has passed since it went
                    // down. ACTION_UP and ACTION_CANCEL clear isActive.
                    if (!isRunning) {
                        minusTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(() -> {
                                    if(isActive && SystemClock.elapsedRealtime() - startTime > 1000){
                                        decreaseBPM(null);
                                    }
                                });
                            }
                        }, 0, 300);
                        isRunning = true;
                    }
                    return true;
                }
                else if(e.getAction()==MotionEvent.ACTION_UP || e.getAction()==MotionEvent.ACTION_CANCEL){
                    isActive = false;
                    return true;
                }
                return false;
            }
        });

        // Same hold-to-repeat scheme as the minus button, using plusTimer and increaseBPM.
        plusButton.setOnTouchListener(new View.OnTouchListener() {
            long startTime;
            boolean isActive = false;
            boolean isRunning = false;

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if(e.getAction()==MotionEvent.ACTION_DOWN) {
                    startTime = SystemClock.elapsedRealtime();
                    increaseBPM(null);
                    isActive = true;
                    if (!isRunning) {
                        plusTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(() -> {
                                    if(isActive && SystemClock.elapsedRealtime() - startTime > 1000){
                                        increaseBPM(null);
                                    }
                                });
                            }
                        }, 0, 300);
                        isRunning = true;
                    }
                    return true;
                }
                else if(e.getAction()==MotionEvent.ACTION_UP || e.getAction()==MotionEvent.ACTION_CANCEL){
                    isActive = false;
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only onFinish acts, by showing the purchase dialog; the ticks do nothing. Each call creates
     * a new CountDownTimer and overwrites the field, so only the latest one can be cancelled
     * through timer.
     */
    private void registerTimer(){
        timer = new CountDownTimer(TIME_INTERVAL, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                updateUI();
            }
        }.start();
    }

    /**
     * Shows the non-cancelable purchase dialog unless proUnlocked is set. Every button closes it
     * through ad.cancel, whose listener restarts the countdown, so the dialog returns every 60 s
     * while the activity stays in front; when UpgradeActivity opens, onPause stops the new
     * countdown.
     */
    private void updateUI(){

        if(timer != null) {
            timer.cancel();
        }

        if(AppMain.proUnlocked){
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.alert_dialog, null);
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "CenturyGothic.ttf");
        TextView trialTxt = (TextView) view.findViewById(R.id.txt_trial);
        TextView purchaseTxt = (TextView) view.findViewById(R.id.txt_purchase);
        TextView purchaseBtn = (TextView) view.findViewById(R.id.btn_purchase);
        TextView restoreBtn = (TextView) view.findViewById(R.id.btn_restore);
        TextView cancelBtn = (TextView) view.findViewById(R.id.btn_cancel);

        trialTxt.setTypeface(typeface);
        purchaseTxt.setTypeface(typeface);
        purchaseBtn.setTypeface(typeface);
        restoreBtn.setTypeface(typeface);
        cancelBtn.setTypeface(typeface);

        // Only one dialog is kept: cancelling a showing one also fires its cancel listener, which
        // starts another countdown.
        if(ad != null && ad.isShowing()) {
            ad.cancel();
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(view);
        b.setCancelable(false);

        ad = b.show();
        // Playback is paused as soon as the dialog appears, so audio stops while the user has to
        // choose.
        pauseAudioOnAlertShow();

        purchaseBtn.setOnClickListener(view1 -> {
            pauseAudioOnAlertShow();
            Intent intent = new Intent(this,UpgradeActivity.class);
            ad.cancel();
            startActivity(intent);
        });

        // Restore opens the same UpgradeActivity as purchase.
        restoreBtn.setOnClickListener(view1->{
            pauseAudioOnAlertShow();
            Intent intent = new Intent(this,UpgradeActivity.class);
            ad.cancel();
            startActivity(intent);
        });

        cancelBtn.setOnClickListener(view12 -> ad.cancel());

        ad.setOnCancelListener(dialogInterface -> {
            registerTimer();
        });
    }

    Timer screenSaverTimer;
    /**
     * Shows the overlay only when more than one tick has passed since lastEvent, the overlay is
     * hidden and audio is playing. Example: a tap right after the counter reaches 3 sets lastEvent
     * to 3, and the overlay appears on the third tick after that, when the counter reads 5 before
     * its increment, so after two to three minutes idle.
     */
    private void screenSaverTimerEvent(){
        View screenSaver = findViewById(R.id.screenSaver);
        if(screenSaverCounter - lastEvent > 1 && screenSaver.getVisibility()==View.INVISIBLE && AppMain.isPlaying){
            screenSaver.setVisibility(View.VISIBLE);
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            screenSaver.startAnimation(anim);
        }
        screenSaverCounter++;
    }

    /**
     * Polled every 10 ms. The engine's beat counter is zero-based and may be fractional: 2.7 gives
     * floor(3.7) = 3, shown as beat 3.
     */
    private void uiTimerEvent() {

        try{
            float vol = AppMain.Engine.GetAudioLevel()*0.12f;
            float beat = AppMain.Engine.GetBeatCounter();
            double beatPos = beat + 1.0;
            int mb = (int)Math.floor( beatPos );

            // Meter and beat label show the values stored one memory cycle earlier
            float delayedVol = audioLevelMem[beatCounterMemIndex];

            beatCounterMemIndex ++;
            // The slot just read is overwritten with the current level; the index was advanced
            // first, so index-1 is that same slot.
            audioLevelMem[beatCounterMemIndex-1] = vol;

            // Beat numbers use the same read-then-overwrite step, so the meter and beat label stay
            // together 30 ticks behind the engine, about 300 ms at the nominal 10 ms period.
            int b = beatCounterMem[beatCounterMemIndex-1];
            beatCounterMem[beatCounterMemIndex-1] = mb;
            if(beatCounterMemIndex >= beatCounterMem.length) beatCounterMemIndex = 0;

            beatLbl.setText(String.valueOf(b));
            screenSaverBeatLbl.setText(String.valueOf(b));

            // The level is capped at 2.8 before conversion, so the needle angle never exceeds
            // 2.8*180/3.14, about 160.5.
            delayedVol = delayedVol > 2.8f ? 2.8f : delayedVol;
            float angle = delayedVol * 180 / 3.14f;
            volumeMeter.setAngle(angle);

            int err = AppMain.Engine.GetErrorFlag();

            // errorFlag is not cleared when the engine reports 0 again, so only a code different
            // from the last shown one opens a new dialog.
            if(err != 0 && err != errorFlag) {
                errorFlag = err;
                AlertDialog errorDialog = new AlertDialog.Builder(UIMain.this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Internal audio error (" + errorFlag + ")");
                errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> dialog.dismiss());
                errorDialog.show();
            }
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Stops all four timers and clears isRunning, which is half of the condition onCreate checks
     * before calling Engine.Initialize.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppMain.isRunning = false;
        playTimer.cancel();
        screenSaverTimer.cancel();
        minusTimer.cancel();
        plusTimer.cancel();
    }

    @Override
    protected void onStop(){
        super.onStop();
        SharedPreferences prefs = AppMain.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TunerSemitone", pitchIndex);
        editor.putInt("FineTunerValue", pitchFineTune);
        editor.putInt("Tempo", AppMain.bpmValue);
        editor.putFloat("LehraVolume", AppMain.lehraVolume);
        editor.putFloat("TanpuraVolume", AppMain.tanpuraVolume);
        editor.putInt("SelectedInstrument", AppMain.instrumentIndex);
        editor.putInt("SelectedTaal", AppMain.taalIndex);
        editor.putInt("SelectedRaag", AppMain.raagIndex);
        editor.apply();
    }

    /**
     * Scales the base frequency for pitchIndex by the cent ratio for the slider value, dropping
     * any fraction of val; val must stay within 0..200 and pitchIndex within 0..11. Example:
     * pitchIndex 4 and val 200 give 123.47 * 2^(100/1200), about 130.81 Hz, the next semitone.
     */
    private float calculatePitch(float val){
        int pitchInt = (int)val;
        return pitchFreqs[pitchIndex + 1] * centTable[pitchInt];
    }

    /**
     * With true, only the frequency label is refreshed from pitchFreq; with false, a semitone
     * change resets the fine tune to 100 and sets pitchFreq to the table value. Both paths then
     * recompute pitchCoeff and push it to the engine.
     */
    private void updatePitchRelatedUI(boolean fromPitchSlider){
        if(fromPitchSlider){
            pitchFreqLbl.setText(String.format("%.2f Hz", pitchFreq));
        }
        else{
            final float pitchRecord = pitchRecords[pitchIndex];
            pitchFreqLbl.setText(String.format("%.2f Hz", pitchRecord));
            pitchSymbolLbl.setText(pitchRecordsStr[pitchIndex]);
            pitchFineTune = 100;
            pitchFreq = pitchRecord;
            // If the progress changes, the slider listener runs and recomputes pitchFreq with
            // calculatePitch(100), which gives the same table value because centTable[100] is 1.
            pitchSlider.setProgress(pitchFineTune);
        }

        try{
            // The cent label is read from the slider, not from pitchFineTune, and ranges from -100
            // to +100.
            centLbl.setText(String.valueOf(pitchSlider.getProgress()-100));
            // The coefficient is 1.0 at 146.83 Hz, the table's D; for B at 123.47 Hz it is about
            // 1.189.
            AppMain.pitchCoeff = 146.83f /pitchFreq;
            AppMain.UpdateParameters();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Adds one BPM while below the maximum for the current index, otherwise sets the tempo to
     * getMaxTempo; the slider is then repositioned, which its listener ignores because no drag is
     * active.
     */
    public void increaseBPM(View view) {
        lastEvent = screenSaverCounter;
        try{
            if(AppMain.bpmValue < AppMain.tempoMax[AppMain.getCurrentIndex()]){
                AppMain.bpmValue = AppMain.bpmValue + 1;
            }
            else{
                AppMain.bpmValue = AppMain.getMaxTempo();
            }
            int progressBar = (int)(210f*(AppMain.bpmValue-AppMain.getMinTempo())/ AppMain.getTempoValue());
            tempoSlider.setProgress(progressBar);
            tempoLabel.setText(String.valueOf(AppMain.bpmValue));
            screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
            AppMain.UpdateParameters();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Mirror of increaseBPM: steps down by one and holds at getMinTempo.
     */
    public void decreaseBPM(View view) {
        try{
            lastEvent = screenSaverCounter;
            if(AppMain.bpmValue > AppMain.getMinTempo()){
                AppMain.bpmValue = AppMain.bpmValue - 1;
            }
            else{
                AppMain.bpmValue = AppMain.getMinTempo();
            }
            int mappedProgress = (int)(210f*(AppMain.bpmValue - AppMain.getMinTempo())/ AppMain.getTempoValue());
            tempoSlider.setProgress(mappedProgress);
            tempoLabel.setText(String.valueOf(AppMain.bpmValue));
            screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
            AppMain.UpdateParameters();
        }
        catch(Exception e){
           reportError(e);
        }
    }

    /**
     * Shows the full stack trace of e in a dialog; if showing the dialog throws, that failure is
     * only printed.
     */
    public void reportError(Exception e){
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString();
        dlgAlert.setMessage(sStackTrace);
        dlgAlert.setNeutralButton("OK", null);
        try{
            dlgAlert.create().show();
        }
        catch(Exception e2){
            e2.printStackTrace();
        }
    }

    /**
     * A tap on the overlay hides it at once and counts as activity, restarting the idle count.
     */
    public void screenSaverPressed(View view) {
        lastEvent = screenSaverCounter;
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles the shared play flag and the button icon, then pushes the change to the engine.
     */
    public void playPressed(View view) {
        try{
            lastEvent = screenSaverCounter;
            if(AppMain.isPlaying == false)
            {
                AppMain.isPlaying = true;
                playButton.setImageResource(R.drawable.pause);
            }
            else
            {
                AppMain.isPlaying = false;
                playButton.setImageResource(R.drawable.play);
            }
            AppMain.UpdateParameters();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Only ever pauses: unlike playPressed it never starts playback, whatever the current state.
     */
    private void pauseAudioOnAlertShow() {
        try{
            lastEvent = screenSaverCounter;
            if(AppMain.isPlaying)
            {
                AppMain.isPlaying = false;
                playButton.setImageResource(R.drawable.play);
            }
            AppMain.UpdateParameters();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    public void nextPitch(View view) {
        lastEvent = screenSaverCounter;
        // Clamped at 11 (F#); the step resets fine tuning through updatePitchRelatedUI(false).
        pitchIndex = pitchIndex >= 11 ? 11 : pitchIndex + 1;
        updatePitchRelatedUI(false);
    }

    public void previousPitch(View view) {
        lastEvent = screenSaverCounter;
        // Clamped at 0 (G).
        pitchIndex = pitchIndex <= 0 ? 0 : pitchIndex - 1;
        updatePitchRelatedUI(false);
    }

    /**
     * Raises the fine tune by one cent, stopping at 200 (+100 cents). pitchFreq is computed here
     * because setProgress fires the listener only when the value changes, which it does not at the
     * limit.
     */
    public void plusPitch(View view) {
        lastEvent = screenSaverCounter;
        float fineTune = pitchSlider.getProgress();
        fineTune = fineTune >= 200 ? 200 : fineTune + 1;
        pitchFreq = calculatePitch(fineTune);
        pitchSlider.setProgress((int) fineTune);
        updatePitchRelatedUI(true);
    }

    /**
     * Same as plusPitch, moving down and stopping at 0 (-100 cents).
     */
    public void minusPitch(View view) {
        lastEvent = screenSaverCounter;
        float fineTune = pitchSlider.getProgress();
        fineTune = fineTune <= 0 ? 0 : fineTune - 1;
        pitchFreq = calculatePitch(fineTune);

        pitchSlider.setProgress((int) fineTune);
        updatePitchRelatedUI(true);
    }

    /**
     * Re-reads the taal and raag counts for the current selection, resets an out-of-range index to
     * 0 and clamps BPM into getMinTempo..getMaxTempo, updating the labels only when it clamps.
     * Called from onCreate and after each instrument, taal or raag selection.
     */
    private void calculationForInstrumentRecord(){
        try{
            taalCount = AppMain.updateTaalCount(this);
            AppMain.taalIndex = AppMain.taalIndex >= taalCount ? 0 : AppMain.taalIndex;

            raagCount = AppMain.updateRaagCount(this);
            AppMain.raagIndex = AppMain.raagIndex >= raagCount ? 0 : AppMain.raagIndex;

            int maxTmp = AppMain.getMaxTempo();
            // Example: with a maximum of 120, a saved 150 BPM becomes 120.
            if(AppMain.bpmValue > maxTmp){
                AppMain.bpmValue = maxTmp;
                tempoLabel.setText(String.valueOf(AppMain.bpmValue));
                screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
            }
            int minTmp = AppMain.getMinTempo();
            if(AppMain.bpmValue < minTmp){
                AppMain.bpmValue = minTmp;
                tempoLabel.setText(String.valueOf(AppMain.bpmValue));
                screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
            }

            int mappedProgress = (int)(210f*(AppMain.bpmValue-AppMain.getMinTempo())/ AppMain.getTempoValue());
            if(tempoSlider != null) tempoSlider.setProgress(mappedProgress);
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Refreshes the three selection labels from AppMain and sends the selection to the engine;
     * callers run calculationForInstrumentRecord first so the indices are in range.
     */
    private void updateInstrumentCatRelatedUI(){
        try{
            instrumentLbl.setText(AppMain.getInstrumentName(this));
            taalLbl.setText(AppMain.getTaalName(this));
            raagLbl.setText(AppMain.getRaagName(this));
            AppMain.UpdateParameters();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * The first tap only records the time. A later tap whose gap lies within 120..2000 ms adds an
     * interval, and from the second interval on the mean of the last five becomes the tempo,
     * clamped to the current range. Example: gaps of 500 and 600 ms average 0.55 s, giving
     * (int)(60/0.55) = 109 BPM.
     */
    public void tapTempoPressed(View view) {
        try{
            lastEvent = screenSaverCounter;
            long currentTime = 0;
            if(isTapTempoOn == false){
                lastTapTempoEvent = System.currentTimeMillis();
                isTapTempoOn = true;
                return;
            }
            else{
                currentTime = System.currentTimeMillis();
                long timeGap = currentTime - lastTapTempoEvent;
                // Not on the edge, calculate tap tempo.
                if( timeGap < maxTapTempoInterval && timeGap > minTapTempoInterval) {
                    double interval_seconds = timeGap / 1000.0;
                    tapTempoEvents.add(interval_seconds);
                    if(tapTempoEvents.size() > 1) {
                        // Keeps at most five intervals, dropping the oldest first.
                        if (tapTempoEvents.size() > 5) tapTempoEvents.remove(0);
                        double s = 0;
                        for (double t : tapTempoEvents) s += t;
                        s = s / tapTempoEvents.size();
                        double tempo_bpm = 60.0 / s;
                        //Fixme: you should use remainder if it is not zero.
                        AppMain.bpmValue = (int) tempo_bpm;
                        if (AppMain.bpmValue > AppMain.getMaxTempo()) AppMain.bpmValue = AppMain.getMaxTempo();
                        if (AppMain.bpmValue < AppMain.getMinTempo()) AppMain.bpmValue = AppMain.getMinTempo();
                        int mappedProgress = (int) (210f * (AppMain.bpmValue - AppMain.getMinTempo()) / AppMain.getTempoValue());
                        tempoSlider.setProgress(mappedProgress);
                        tempoLabel.setText(String.valueOf(AppMain.bpmValue));
                        screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
                        AppMain.UpdateParameters();
                    }
                }
                else{
                    // A gap too short or too long starts a new measurement; the current tap still
                    // becomes the reference for the next gap.
                    tapTempoEvents.clear();
                }
            }
            lastTapTempoEvent = currentTime;
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Menu item ids are indexes into getRaagItems, so the chosen id is stored directly as
     * raagIndex; items not marked Enabled are shown but cannot be picked.
     */
    public void raagPressed(View view) {
        try{
            lastEvent = screenSaverCounter;
            final PopupMenu popupMenu = new PopupMenu(this, view);

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                lastEvent = screenSaverCounter;
                AppMain.raagIndex = menuItem.getItemId();
                calculationForInstrumentRecord();
                updateInstrumentCatRelatedUI();
                return true;
            });
            LehraItem[] list = AppMain.getRaagItems(this);
            for(int i=0; i<list.length; i++){
                popupMenu.getMenu().add(Menu.NONE, i, i, list[i].Name).setEnabled(list[i].Enabled);
            }
            popupMenu.show();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Choosing a taal also resets the raag to the first raag index and rechecks it against the new
     * raag count.
     */
    public void taalPressed(View view) {
        try{
            lastEvent = screenSaverCounter;
            final PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                lastEvent = screenSaverCounter;
                AppMain.taalIndex = menuItem.getItemId();
                AppMain.raagIndex = AppMain.getFirstRaagIndex(this);
                calculationForInstrumentRecord();
                if(AppMain.raagIndex >= raagCount){
                    AppMain.raagIndex = 0;
                }
                updateInstrumentCatRelatedUI();
                return true;
            });

            LehraItem[] list = AppMain.getTaalItems(this);
            for(int i=0; i<list.length; i++){
                popupMenu.getMenu().add(Menu.NONE, i, i, list[i].Name).setEnabled(list[i].Enabled);
                Log.d("TAAL ************* ", list[i].Name + " " + list[i].Enabled);
            }
            popupMenu.show();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Choosing an instrument resets both taal and raag to their first indexes before recounting;
     * instrument items are added with no enabled flag.
     */
    public void instrumentPressed(View view) {
        try{
            lastEvent = screenSaverCounter;
            final PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                lastEvent = screenSaverCounter;
                AppMain.instrumentIndex = menuItem.getItemId();
                AppMain.taalIndex = AppMain.getFirstTaalIndex(this);
                AppMain.raagIndex = AppMain.getFirstRaagIndex(this);
                calculationForInstrumentRecord();
                if(AppMain.taalIndex >= taalCount){
                    AppMain.taalIndex = 0;
                }
                if(AppMain.raagIndex >= raagCount){
                    AppMain.raagIndex = 0;
                }
                updateInstrumentCatRelatedUI();
                return true;
            });

            for(int i=0; i<AppMain.instrumentRecord.size(); i++){
                popupMenu.getMenu().add(Menu.NONE, i, i, AppMain.instrumentRecord.get(i));
            }
            popupMenu.show();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    /**
     * Item ids 0, 1 and 2 follow contents, and any id other than 0 or 1 opens the About screen.
     * Only Purchase pauses playback before leaving.
     */
    public void menuPressed(View view) {
        try{
            lastEvent = screenSaverCounter;
            final String contents[] = {"Purchase", "Artist", "About"};
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if(menuItem.getItemId() == 0){
                    pauseAudioOnAlertShow();
                    Intent upgradeIntent = new Intent(UIMain.this,UpgradeActivity.class);
                    startActivity(upgradeIntent);
                }
                else if(menuItem.getItemId() == 1){
                    Intent artistIntent = new Intent(UIMain.this,ArtistActivity.class);
                    startActivity(artistIntent);
                }
                else{
                    Intent about = new Intent(UIMain.this,AboutActivity.class);
                    startActivity(about);
                }
                return true;
            });
            for(int i=0; i<contents.length; i++){
                popupMenu.getMenu().add(Menu.NONE, i, i, contents[i]);
            }
            popupMenu.show();
        }
        catch(Exception e){
            reportError(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_uimain, menu);
        return true;
    }

    /**
     * The settings action is consumed without doing anything; other items get the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate. The flag stops a second countdown from being
        // started then.
        if(!onCreateCalled && getAppSharedPrefs().getString("Upgraded", null) == null) {
            registerTimer();
        }

        onCreateCalled = false;
    }
}
