package com.tortavia.cling.menu.healthanalysis;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Today's health tiles (job 44): the tiles show today's totals. */
@RunWith(RobolectricTestRunner.class)
public class NewTodayHealthInfoMainActivityTest {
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
    public void theTilesShowTodaysTotals() {
        app.signIn("ann@example.com", "secret1");
        HealthRecord today = new HealthRecord();
        today.beginTime = DateUtils.getTodayBeginSeconds();
        today.stepTotal = 12345;
        today.distanceTotal = 8400;
        ArrayList<HealthRecord> days = new ArrayList<>();
        days.add(today);
        DatabaseHelper.getInstance().saveDaySummaries(days);

        NewTodayHealthInfoMainActivity screen = Robolectric.buildActivity(NewTodayHealthInfoMainActivity.class).setup().get();
        StringBuilder shown = new StringBuilder();
        collect(screen.getWindow().getDecorView(), shown);

        assertTrue(shown.toString(), shown.toString().contains("12,345"));
    }
}
