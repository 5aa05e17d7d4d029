/*
 * Drives the loading screen under Robolectric and checks what it leaves behind: .wav files
 * converted from the bundled .aac assets, the catalogue in LehraApp, the started engine and the
 * intent for UIMain. It also covers decoding that fails partway, a converted file that is gone, a
 * file that cannot be written and a screen destroyed early. Tests that load first call
 * Host.registerAacAssets, because otherwise the shadow media extractor has no tracks to decode.
 */
package au.com.evrevio.lehrastudioultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    LehraApp app = (LehraApp) RuntimeEnvironment.getApplication();

    /**
     * Position of the first item with that name; a missing name fails with the name as the
     * message, so a catalogue change shows which entry went.
     */
    int find(java.util.List<LehraItem> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).Name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void convertsReadsFillsTheEngineAndOpensMain() throws Exception {
        Host.registerAacAssets(app);
        // Created but not started, with the looper idled for up to 2000 * 5 ms, so the first
        // progress text can be caught before Host.load takes the rest of the lifecycle.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).create();
        TextView text = loading.get().findViewById(R.id.debugText);
        for (int i = 0; i < 2000 && text.getText().length() == 0; i++, Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0% completed ", text.getText().toString());

        Intent next = Host.load(loading.start().resume().visible(), shown -> { });
        assertEquals(UIMain.class.getName(), next.getComponent().getClassName());
        for (String wav : new String[] {"tanpura_06_01", "harmonium", "sarangi_ektaal", "sarangi_teentaal"}) {
            assertTrue(wav, app.getFileStreamPath(wav + ".wav").length() > 0);
        }
        assertEquals(2, app.instrumentRecord.size());
        assertTrue(app.isAudioEngineInitialized && app.isEngineStarted);
        // Playing the loaded selection must leave the engine's error flag at 0, which shows that
        // the files handed to it can be played.
        app.isPlaying = true;
        app.UpdateParameters();
        assertEquals(0, app.Engine.GetErrorFlag());
    }

    @Test
    public void aDecodeErrorPartwayLeavesNoPartialFileAndTheRetryConvertsItWhole() throws Exception {
        // A one-slot array, because the decoder lambda cannot reassign a captured local.
        int[] buffers = {0};
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            // Only the second buffer of the whole run fails and every other one is copied through
            // unchanged, so the loader's retry meets a working decoder and must rewrite the file
            // from its start.
            if (++buffers[0] == 2) {
                throw new IllegalStateException("decode error");
            }
            out.put(in);
        }));
        Host.registerAacAssets(app);
        assertEquals(UIMain.class.getName(), Host.load(Robolectric.buildActivity(LoadingActivity.class).setup(), shown -> { }).getComponent().getClassName());
        for (String aac : app.getAssets().list("")) {
            if (aac.endsWith(".aac")) {
                // The registered decoder copies bytes one for one, so each .wav must be exactly as
                // long as its asset; a file cut off at the failed buffer would be shorter.
                assertEquals(aac, app.getAssets().openFd(aac).getLength(), app.getFileStreamPath(aac.replace(".aac", ".wav")).length());
            }
        }
    }

    @Test
    public void leavingWhileLoadingStopsThePolling() {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).create();
        loading.destroy();
        // Host.cancelled tries to schedule a task and counts IllegalStateException as cancelled,
        // so destroy must have cancelled loadTimer.
        assertTrue(Host.cancelled(loading.get().loadTimer));
    }

    @Test
    public void raagSettingsOverTaalSettingsAndFirstVisibleEntries() throws Exception {
        // A full start comes first, so the .wav files exist; loading again with a RecordingEngine
        // in place then captures each AddLehraFile call, keyed instrument/taal/raag.
        Host.startMain();
        Host.RecordingEngine engine = new Host.RecordingEngine();
        app.Engine = engine;
        assertTrue(new LehraResourceLoader(Robolectric.buildActivity(LoadingActivity.class).get()).loadResourceFiles(true));

        int sarangi = app.instrumentRecord.indexOf("Sarangi"), harmonium = app.instrumentRecord.indexOf("Harmonium");
        int ektaal = find(app.taalRecord.get(sarangi), "Ektaal"), jhaptaal = find(app.taalRecord.get(sarangi), "Jhaptaal");
        java.util.List<LehraItem> raags = app.raagRecord.get(sarangi).get(ektaal);
        int bhairav = find(raags, "Bhairav"), malkauns = find(raags, "Malkauns"), yaman = find(raags, "Yaman");
        // Bhairav's limits of 40 to 100 and Malkauns's of 20 to 120 differ within one taal, so
        // each raag's own setting is kept over its taal's.
        assertEquals(40, (int) app.tempoMin[app.getIndex(sarangi, ektaal, bhairav)]);
        assertEquals(100, (int) app.tempoMax[app.getIndex(sarangi, ektaal, bhairav)]);
        assertEquals(20, (int) app.tempoMin[app.getIndex(sarangi, ektaal, malkauns)]);
        assertEquals(120, (int) app.tempoMax[app.getIndex(sarangi, ektaal, malkauns)]);
        // Recorded as the tempo list and then beats x cycles: two tempos, 12 beats and 1 cycle.
        assertEquals("[50, 80] 12x1", engine.lehras.get(sarangi + "/" + ektaal + "/" + bhairav));
        assertEquals("[30, 60, 90] 12x1", engine.lehras.get(sarangi + "/" + ektaal + "/" + malkauns));
        int rupak = find(app.taalRecord.get(harmonium), "Rupak");
        assertEquals("[80, 160] 7x2", engine.lehras.get(harmonium + "/" + rupak + "/0"));

        assertFalse(app.taalRecord.get(sarangi).get(jhaptaal).Enabled);
        assertFalse(raags.get(yaman).Enabled);
        // The first selectable entry is 1 when the disabled Jhaptaal sits at position 0, and 0
        // otherwise, which assumes the entry at position 0 is enabled.
        assertEquals(jhaptaal == 0 ? 1 : 0, (int) app.taalFirstRecord.get(sarangi));
        assertEquals(yaman == 0 ? 1 : 0, (int) app.raagFirstRecord.get(sarangi).get(ektaal));
    }

    @Test
    public void aConvertedFileThatIsGoneIsReported() throws Exception {
        Host.startMain();
        File gone = app.getFileStreamPath("harmonium.wav");
        assertTrue(gone.delete());
        LehraResourceLoader loader = new LehraResourceLoader(Robolectric.buildActivity(LoadingActivity.class).get());
        assertFalse(loader.loadResourceFiles(false));
        assertFalse(loader.areResourcesLoaded);
        // Exactly four paths are expected, and the deleted one must be among them.
        assertEquals(4, loader.missingFiles.size());
        assertTrue(loader.missingFiles.contains(gone.getPath()));
    }

    @Test
    public void aFileThatCannotBeWrittenShowsTheMissingFilesDialogAgainOnReturn() throws Exception {
        Host.registerAacAssets(app);
        File blocked = app.getFileStreamPath("sarangi_ektaal.wav");
        blocked.getParentFile().mkdirs();
        // A symbolic link to a file inside a directory that does not exist, so the loader's write
        // to sarangi_ektaal.wav fails while that path still names the file.
        Files.createSymbolicLink(blocked.toPath(), new File(blocked.getParentFile(), "none/x.wav").toPath());

        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        assertNull(Host.load(loading, shown -> { }));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Missing files:") && message.contains(blocked.getPath()));
        assertFalse(app.isAudioEngineInitialized);

        // With the shadow dialog record cleared, any dialog found after the stop-and-return cycle
        // must have been shown again, not left over from before.
        ShadowAlertDialog.reset();
        loading.pause().stop().restart().start().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(loading.get()).getNextStartedActivity());
    }
}
