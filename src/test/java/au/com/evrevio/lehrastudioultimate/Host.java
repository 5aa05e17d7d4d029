package au.com.evrevio.lehrastudioultimate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

/**
 * The host's part of a run under Robolectric, for the start and the tests alike.
 */
class Host {
    /**
     * Gives Robolectric's media extractor one track for each bundled .aac asset, holding the
     * asset's bytes, so that the loader's own decode loop has samples.
     */
    static void registerAacAssets(Context context) throws Exception {
        AssetManager assets = context.getAssets();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : assets.list("")) {
            if (name.endsWith(".aac")) {
                try (AssetFileDescriptor fd = assets.openFd(name); InputStream in = assets.open(name)) {
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), in.readAllBytes());
                }
            }
        }
    }

    /**
     * Lets the loading screen work, idling the main looper that its timer posts to, until it
     * starts UIMain (returns that intent) or shows a dialog (returns null). Each new loading text
     * goes to onText.
     */
    static Intent load(ActivityController<LoadingActivity> loading, Consumer<String> onText) throws InterruptedException {
        TextView text = loading.get().findViewById(R.id.debugText);
        String shown = "";
        for (int i = 0; i < 12000; i++, Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!text.getText().toString().equals(shown)) {
                shown = text.getText().toString();
                onText.accept(shown);
            }
            Intent next = shadowOf(loading.get()).getNextStartedActivity();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (next != null || dialog != null) {
                return next;
            }
        }
        throw new AssertionError("the loading screen did not finish");
    }

    /** Registers the assets, lets LoadingActivity work and builds the UIMain that it starts. */
    static ActivityController<UIMain> startMain() throws Exception {
        registerAacAssets(RuntimeEnvironment.getApplication());
        Intent next = load(Robolectric.buildActivity(LoadingActivity.class).setup(), text -> { });
        return Robolectric.buildActivity(UIMain.class, next).setup();
    }

    /** The audio engine, noting what the app hands it. */
    static class RecordingEngine extends LehraAudioEngineWrapper {
        final Map<String, String> lehras = new HashMap<>();
        float pitchCoeff, lehraVolume, tanpuraVolume;

        @Override
        public void AddLehraFile(String path, int instrument, int taal, int raag, int[] tempos, int tempoCount, int beats, int cycles) {
            super.AddLehraFile(path, instrument, taal, raag, tempos, tempoCount, beats, cycles);
            lehras.put(instrument + "/" + taal + "/" + raag, Arrays.toString(tempos) + " " + beats + "x" + cycles);
        }

        @Override
        public void SetParameters(boolean playing, int instrument, int taal, int raag, int bpm, float pitchCoeff, float lehraVolume, float tanpuraVolume) {
            super.SetParameters(playing, instrument, taal, raag, bpm, pitchCoeff, lehraVolume, tanpuraVolume);
            this.pitchCoeff = pitchCoeff;
            this.lehraVolume = lehraVolume;
            this.tanpuraVolume = tanpuraVolume;
        }
    }

    /** Stops UIMain's timers, which would go on posting to the main looper after its test. */
    static void stopTimers(UIMain main) {
        main.playTimer.cancel();
        main.screenSaverTimer.cancel();
    }

    /** Whether the timer was cancelled: a cancelled one takes no task. */
    static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
