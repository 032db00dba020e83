package com.tortavia.cling.homepage;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vital-signs tiles (job 20): the step tile shows the steps synced today against the day's goal (a new account's default). */
@RunWith(RobolectricTestRunner.class)
public class MainVitalSignsActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void theStepTileShowsTheStepsSyncedTodayAndTheGoal() {
        app.signIn("ann@example.com", "secret1"); // a new account: the day's goal is the default one
        ArrayList<MinuteData> minutes = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            MinuteData minute = new MinuteData();
            minute.minuteTimestamp = DateUtils.getNowSeconds() / 60 * 60 - i * 60;
            minute.walkSteps = 1000;
            minutes.add(minute);
        }
        DatabaseHelper.getInstance().saveMinuteDataRaw(minutes);

        MainVitalSignsActivity screen = Robolectric.buildActivity(MainVitalSignsActivity.class).setup().get();
        AppHarness.waitFor(() -> true);
        StringBuilder shown = new StringBuilder();
        collect(screen.getWindow().getDecorView(), shown);

        assertTrue(shown.toString(), shown.toString().contains("5000"));
        assertTrue(shown.toString(), shown.toString().contains("3,000"));
    }
}
