/*
 * Tests UIMain after a full load. @Before runs Host.startMain, so every test begins with the
 * catalogue and engine filled and the default selection of Sarangi, Ektaal and Bhairav at 90 bpm,
 * and @After cancels the screen's timers. The helpers press, drag and popup act as a user would.
 * Time moves only through idleFor, or through reflection for the screen-saver tick. Where a value
 * sent to the engine must be read back, a Host.RecordingEngine replaces app.Engine.
 */
package au.com.evrevio.lehrastudioultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UIMainTest {
    LehraApp app = (LehraApp) RuntimeEnvironment.getApplication();
    ActivityController<UIMain> main;
    UIMain ui;

    @Before
    public void start() throws Exception {
        main = Host.startMain();
        ui = main.get();
    }

    @After
    public void stop() {
        Host.stopTimers(ui);
    }

    String text(UIMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a touch down and then a touch up at the view's origin, so a touch listener sees both
     * ends of a tap, which performClick does not deliver.
     */
    void press(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** As if the user dragged the slider to progress. */
    void drag(int id, int progress) {
        SeekBar slider = ui.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        // Calling the start and stop tracking hooks around setProgress makes the listener see a
        // drag; setProgress alone reports the change with fromUser false.
        listener.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        listener.onStopTrackingTouch(slider);
    }

    /**
     * Clicks every item of the latest popup whose title equals choice, and none if no title
     * matches; it returns the popup so its menu can be checked.
     */
    PopupMenu popup(String choice) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(choice)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        return popup;
    }

    @Test
    public void showsTheDefaultOrSavedSelectionAndSavesItOnStop() {
        String[] shown = {text(ui, R.id.instrumenttext), text(ui, R.id.taaltext), text(ui, R.id.raagtext), text(ui, R.id.bpm), text(ui, R.id.semitone), text(ui, R.id.pitchlabel)};
        assertEquals("Sarangi Ektaal Bhairav 90 B 123.47 Hz", String.join(" ", shown));

        SharedPreferences prefs = app.getSharedPreferences("settings.xml", 0);
        int harmonium = app.instrumentRecord.indexOf("Harmonium");
        // Saved state for a second screen: Harmonium, its taal 0 and raag 1, tempo 150, semitone 7
        // and fine tuner 150, which reads back as D with 50 cents.
        prefs.edit().putInt("SelectedInstrument", harmonium).putInt("SelectedTaal", 0).putInt("SelectedRaag", 1)
                .putInt("Tempo", 150).putInt("TunerSemitone", 7).putInt("FineTunerValue", 150).commit();
        ActivityController<UIMain> again = Robolectric.buildActivity(UIMain.class).setup();
        UIMain saved = again.get();
        assertEquals("Harmonium", text(saved, R.id.instrumenttext));
        assertEquals(app.taalRecord.get(harmonium).get(0).Name, text(saved, R.id.taaltext));
        assertEquals(app.raagRecord.get(harmonium).get(0).get(1).Name, text(saved, R.id.raagtext));
        assertEquals("150", text(saved, R.id.bpm));
        // A fine tuner value of 150 gives 150 - 100 = 50 cents, and D's 146.83 Hz raised by 50
        // cents is 146.83 * 2^(50/1200), about 151.13 Hz.
        assertEquals("D 50 151.13 Hz", text(saved, R.id.semitone) + " " + text(saved, R.id.centlabel) + " " + text(saved, R.id.pitchlabel));

        // One semitone up (7 to 8) and one bpm up (150 to 151) must reach settings.xml by the time
        // the screen stops, and destroying it must cancel all four timers.
        saved.nextPitch(null);
        saved.increaseBPM(null);
        again.pause().stop().destroy();
        assertEquals(8, prefs.getInt("TunerSemitone", 0));
        assertEquals(151, prefs.getInt("Tempo", 0));
        for (java.util.Timer timer : new java.util.Timer[] {saved.playTimer, saved.screenSaverTimer, saved.minusTimer, saved.plusTimer}) {
            assertTrue(Host.cancelled(timer));
        }
    }

    @Test
    public void playAndPauseFollowTheButton() {
        ImageButton play = ui.findViewById(R.id.play);
        play.performClick();
        assertTrue(app.isPlaying);
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // At 90 bpm the beat rate is 1.5 per second, so 2000 ms of playback should leave the
        // engine's beat counter at about 3.
        idleFor(2000);
        assertEquals(3f, app.Engine.GetBeatCounter(), 0.05f);

        play.performClick();
        assertFalse(app.isPlaying);
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(0f, app.Engine.GetAudioLevel(), 0f);
    }

    @Test
    public void tempoStepsByOneWithinTheRaagsLimitsAndFollowsTheSlider() {
        press(ui.findViewById(R.id.plus));
        assertEquals("91", text(ui, R.id.bpm));
        // Twenty more steps would reach 111, but Bhairav's maximum of 100 holds; a hundred steps
        // down stop at its minimum of 40, with the slider back at its start.
        for (int i = 0; i < 20; i++) {
            press(ui.findViewById(R.id.plus));
        }
        assertEquals(100, app.bpmValue);
        for (int i = 0; i < 100; i++) {
            press(ui.findViewById(R.id.minus));
        }
        assertEquals(40, app.bpmValue);
        assertEquals(0, ((SeekBar) ui.findViewById(R.id.temposlider)).getProgress());

        drag(R.id.temposlider, 105);
        assertEquals("70", text(ui, R.id.bpm));
    }

    @Test
    @Config(instrumentedPackages = "au.com.evrevio.lehrastudioultimate") // its clock is then the looper's
    public void tapTempoAveragesSteadyTapsAndRestartsAfterAGapOutOfRange() {
        // A frame moves the clock by 15 ms: only a tap that sets a tempo may draw one here.
        Host.stopTimers(ui);
        View tap = ui.findViewById(R.id.tapTempoText);
        for (int i = 0; i < 3; i++) {
            tap.performClick();
            idleFor(750);
        }
        assertEquals("80", text(ui, R.id.bpm));

        // A 3000 ms gap would mean 20 bpm, under Bhairav's minimum of 40, so the series starts
        // over: after it, one 1000 ms interval leaves 80, and a second one sets 60000 / 1000 = 60.
        idleFor(3000);
        tap.performClick();
        idleFor(1000);
        tap.performClick();
        assertEquals(80, app.bpmValue);
        idleFor(1000);
        tap.performClick();
        assertEquals(60, app.bpmValue);
    }

    @Test
    public void semitonesAndCentsSetTheLabelsAndThePitchCoefficient() {
        Host.RecordingEngine engine = new Host.RecordingEngine();
        app.Engine = engine;
        // From the default B at 123.47 Hz the next semitone is C at 130.81 Hz, with cents at 0.
        ui.nextPitch(null);
        assertEquals("C 130.81 Hz 0", text(ui, R.id.semitone) + " " + text(ui, R.id.pitchlabel) + " " + text(ui, R.id.centlabel));
        // The coefficient is D's 146.83 Hz divided by the chosen frequency, here 146.83 / 130.81
        // at C.
        assertEquals(146.83f / 130.81f, engine.pitchCoeff, 1e-6f);

        ui.plusPitch(null);
        assertEquals("1", text(ui, R.id.centlabel));
        ((SeekBar) ui.findViewById(R.id.finetuner)).setProgress(200);
        // Progress 200 gives 200 - 100 = 100 cents, a full semitone above C, so the label shows
        // 138.59 Hz and the coefficient becomes 146.83 / 138.59.
        assertEquals("100 138.59 Hz", text(ui, R.id.centlabel) + " " + text(ui, R.id.pitchlabel));
        assertEquals(146.83f / 138.59f, engine.pitchCoeff, 1e-4f);

        ui.previousPitch(null);
        ui.previousPitch(null);
        assertEquals("A# 0", text(ui, R.id.semitone) + " " + text(ui, R.id.centlabel));
    }

    @Test
    public void volumeSlidersReachTheEngine() {
        Host.RecordingEngine engine = new Host.RecordingEngine();
        app.Engine = engine;
        ((SeekBar) ui.findViewById(R.id.lehravolume)).setProgress(30);
        ((SeekBar) ui.findViewById(R.id.tanpuravolume)).setProgress(70);
        // Progress maps to volume as progress / 100, so 30 gives 0.3 and 70 gives 0.7.
        assertEquals(0.3f, engine.lehraVolume, 1e-6f);
        assertEquals(0.7f, engine.tanpuraVolume, 1e-6f);
    }

    @Test
    public void menusDisableHiddenEntriesAndAChoiceResetsWhatDependsOnIt() {
        ui.raagPressed(ui.findViewById(R.id.raagtext));
        Menu raags = popup("Malkauns").getMenu();
        for (int i = 0; i < raags.size(); i++) {
            assertEquals(!raags.getItem(i).getTitle().equals("Yaman"), raags.getItem(i).isEnabled());
        }
        assertEquals("Malkauns", text(ui, R.id.raagtext));

        ui.taalPressed(ui.findViewById(R.id.taaltext));
        Menu taals = popup("Teentaal").getMenu();
        for (int i = 0; i < taals.size(); i++) {
            assertEquals(!taals.getItem(i).getTitle().equals("Jhaptaal"), taals.getItem(i).isEnabled());
        }
        assertEquals("Teentaal", text(ui, R.id.taaltext));
        // Choosing another taal resets the raag to the first entry of that taal's list; the
        // literal 1 assumes Sarangi is the second instrument.
        assertEquals(app.raagRecord.get(1).get(app.taalIndex).get(0).Name, text(ui, R.id.raagtext));

        ui.instrumentPressed(ui.findViewById(R.id.instrumenttext));
        popup("Harmonium");
        // Harmonium takes 200 bpm, and switching back to Sarangi resets the taal and raag to
        // Ektaal and Bhairav and brings the tempo down to Bhairav's maximum of 100.
        drag(R.id.temposlider, 170);
        assertEquals(200, app.bpmValue);
        ui.instrumentPressed(ui.findViewById(R.id.instrumenttext));
        popup("Sarangi");
        assertEquals("Ektaal Bhairav 100", text(ui, R.id.taaltext) + " " + text(ui, R.id.raagtext) + " " + text(ui, R.id.bpm));
    }

    @Test
    public void theMenuOpensTheUpgradeArtistAndAboutScreens() {
        ui.menuPressed(ui.findViewById(R.id.instrumenttext));
        Class<?>[] screens = {UpgradeActivity.class, ArtistActivity.class, AboutActivity.class};
        int[] texts = {0, R.string.artist_text, R.string.about_text};
        for (int i = 0; i < screens.length; i++) {
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            Intent intent = shadowOf(ui).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (texts[i] != 0) {
                View screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get().findViewById(android.R.id.content);
                ArrayList<View> found = new ArrayList<>();
                screen.findViewsWithText(found, ui.getString(texts[i]), View.FIND_VIEWS_WITH_TEXT);
                assertEquals(1, found.size());
            }
        }
    }

    @Test
    public void theTrialDialogPausesComesBackAfterCancelAndNeverOnceProIsUnlocked() {
        ui.playPressed(null);
        // 61000 ms of play brings up the trial dialog, and showing it must pause playback.
        idleFor(61000);
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(trial.isShowing());
        assertNotNull(trial.findViewById(R.id.txt_trial));
        assertFalse(app.isPlaying);

        trial.findViewById(R.id.btn_cancel).performClick();
        assertFalse(trial.isShowing());
        idleFor(61000);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(trial, again);
        assertTrue(again.isShowing());

        // A completed purchase of the pro product unlocks it, after which a further 61000 ms must
        // show no new dialog and a fresh screen must have no trial timer.
        app.iapHandler.handlerPurchaseSuccess(new Purchase(app.iapHandler.getProId(), Purchase.PurchaseState.PURCHASED, true, "t"), ui);
        again.cancel();
        idleFor(61000);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        UIMain upgraded = Robolectric.buildActivity(UIMain.class).setup().get();
        Host.stopTimers(upgraded);
        assertNull(upgraded.timer);
    }

    @Test
    public void theScreenSaverShowsAfterIdleTimeWhilePlayingAndATapHidesIt() throws Exception {
        // screenSaverTimerEvent is private, so reflection calls it directly as one tick instead of
        // waiting for the real timer.
        Method minute = UIMain.class.getDeclaredMethod("screenSaverTimerEvent");
        minute.setAccessible(true);
        View saver = ui.findViewById(R.id.screenSaver);
        // Ticks while stopped must not show the saver; once play starts the saver appears on the
        // third tick, so the ticks before play did not count.
        for (int i = 0; i < 3; i++) {
            minute.invoke(ui);
        }
        assertEquals(View.INVISIBLE, saver.getVisibility());

        ui.playPressed(null);
        minute.invoke(ui);
        minute.invoke(ui);
        assertEquals(View.INVISIBLE, saver.getVisibility());
        minute.invoke(ui);
        assertEquals(View.VISIBLE, saver.getVisibility());
        saver.performClick();
        assertEquals(View.INVISIBLE, saver.getVisibility());
    }

    @Test
    public void anEngineErrorShowsItsDialogOnce() throws Exception {
        // Deleting the .wav of the default Sarangi Ektaal selection makes the engine report an
        // error on play; fifty idles 10 ms apart give that error time to reach the main looper.
        assertTrue(app.getFileStreamPath("sarangi_ektaal.wav").delete());
        ui.playPressed(null);
        for (int i = 0; i < 50; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Internal audio error (1)".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                shown++;
            }
        }
        assertEquals(1, shown);
    }
}
