package au.com.evrevio.lehrastudioultimate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, as Android would run it, under Robolectric (its host here): the manifest's
 * application and its launcher LoadingActivity on fresh app data, then the UIMain that it opens.
 * Not a test: surefire's name patterns skip it; run it with -Dtest=RunApp. It prints what a person
 * would read and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Host.registerAacAssets(RuntimeEnvironment.getApplication());
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = Host.load(loading, text -> System.out.println("Loading: " + text));
        if (next == null) {
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            return;
        }
        UIMain main = Robolectric.buildActivity(UIMain.class, next).setup().get();
        String[] names = {"Instrument", "Taal", "Raag", "Tempo", "Beat", "Pitch", "Semitone"};
        int[] ids = {R.id.instrumenttext, R.id.taaltext, R.id.raagtext, R.id.bpm, R.id.matra, R.id.pitchlabel, R.id.semitone};
        for (int i = 0; i < ids.length; i++) {
            System.out.println(names[i] + ": " + ((TextView) main.findViewById(ids[i])).getText());
        }
        Host.stopTimers(main);
    }
}
