/*
 * Runs the main health screen against a signed-in test account and stub services. The first test
 * checks that the tiles show the server's daily goals next to today's totals stored in the local
 * database. The second makes the stored ephemeris update time 20 days old, syncs a paired band so
 * the update dialog appears, and confirms that pressing OK refreshes the update time and sends a
 * file setting to the band.
 */
package com.tortavia.cling;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs on Robolectric, with AppHarness providing the sign-in, the server API and a virtual band.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCloudHealthActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    private static String text(MainCloudHealthActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The tiles: goals and totals from the server (user/page/home), today's steps from the database. */
    @Test
    public void tilesShowTheServersGoalsAndTodaysTotalsFromTheDatabase() {
        int userId = app.signIn("ann@example.com", "secret12");
        // The goals are set through the server API before the screen starts, so the screen has to
        // fetch them.
        app.call(l -> app.api.setDailyGoal(userId, 8000, 600, 8, l));
        HealthRecord today = new HealthRecord();
        today.beginTime = DateUtils.getTodayBeginSeconds();
        today.stepTotal = 4321;
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Today's total is written straight into the day table, so the step count can only come
        // from the database.
        db.writeDaySummary(db.getWritableDatabase(), today);

        MainCloudHealthActivity main = Robolectric.buildActivity(MainCloudHealthActivity.class).setup().get();
        // The goals arrive asynchronously, so the test waits for the step goal before checking the
        // other tiles.
        waitFor(() -> text(main, R.id.step_goal_text).equals("8000"));
        assertEquals("4321", text(main, R.id.step_today_text));
        assertEquals("600", text(main, R.id.cal_goal_text));
        // A newly signed-in account shows 1 as its join days.
        assertEquals("1", text(main, R.id.join_days_text));
    }

    /** GPS data 20 days old: the band's day totals bring the update dialog, whose OK sends AssistNow's file to the band. */
    @Test
    public void outdatedGpsDataIsDownloadedToTheBand() {
        app.signIn("gps@example.com", "secret12");
        VirtualBand band = app.pairBand();
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        // An update time 20 days old marks the stored data as outdated.
        prefs.setStaticEphemerisUpdateTime(DateUtils.getNowSeconds() - 20 * 86400L);
        Robolectric.buildActivity(MainCloudHealthActivity.class).setup();
        app.ble.loadDeviceData(); // the band's sync ends with its day totals
        Dialog[] dialog = new Dialog[1];
        // The update dialog is found as the shown dialog that holds the OK button, since other
        // dialogs may also be showing.
        waitFor(() -> (dialog[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.main_cloud_health_ok_button) != null).findFirst().orElse(null)) != null);
        dialog[0].findViewById(R.id.main_cloud_health_ok_button).performClick();
        waitFor(() -> !dialog[0].isShowing());
        // After OK the update time is reset to the current time, within 60 seconds.
        assertTrue(DateUtils.getNowSeconds() - prefs.getStaticEphemerisUpdateTime() < 60);
        // The band's recorded file setting holds the URL that was sent to it.
        assertEquals("almanac_fail.txt", band.settings.get("file").get("url"));
    }
}
