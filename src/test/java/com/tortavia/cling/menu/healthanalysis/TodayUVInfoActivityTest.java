/*
 * Saves a day summary with a UV value and twenty minutes of raw minute data to the local database.
 * It then checks the UV detail screen's value, level and advice, and the pressure screen's
 * reading. The pressure screen is fed through the minute records' voc field. The minutes are laid
 * out so that the one reading older than the screen's window is also the largest, which proves it
 * is left out. A second test reuses one record, overwriting its uv and saving again for each
 * value, and builds a fresh screen each time.
 */
package com.tortavia.cling.menu.healthanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UV and air-pressure detail (job 45): today's UV with its level, and the highest pressure of the last 15 minutes. */
@RunWith(RobolectricTestRunner.class)
public class TodayUVInfoActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void showTodaysUvAndTheLatestPressure() {
        app.signIn("ann@example.com", "secret1");
        HealthRecord today = new HealthRecord();
        today.beginTime = DateUtils.getTodayBeginSeconds();
        today.uv = 8;
        ArrayList<HealthRecord> days = new ArrayList<>();
        days.add(today);
        DatabaseHelper.getInstance().saveDaySummaries(days);
        // Truncates now to a whole minute: integer division by 60 then times 60, so 1000 s becomes
        // 960.
        long now = DateUtils.getNowSeconds() / 60 * 60;
        ArrayList<MinuteData> minutes = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // 1000 hPa 20 minutes ago rising by one a minute; the newest 15 minutes peak at 1019
            MinuteData m = new MinuteData();
            // i = 19 lands on now, and i = 0 on 19 minutes earlier.
            m.minuteTimestamp = now - (19 - i) * 60;
            // The oldest minute holds 1050, above all the others, while the newest fifteen (i = 5
            // to 19) hold 1005 to 1019. The expected 1019 therefore holds only if the oldest
            // reading is ignored.
            m.voc = i == 0 ? 1050 : 1000 + i;
            minutes.add(m);
        }
        DatabaseHelper.getInstance().saveMinuteDataRaw(minutes);

        TodayUVInfoActivity uv = Robolectric.buildActivity(TodayUVInfoActivity.class).setup().get();
        assertEquals("8", ((TextView) uv.findViewById(R.id.basic_fitness_today_uv_info_note_text)).getText().toString());
        // 8 lies between the thresholds tried in the next test and maps to the medium level.
        assertEquals(uv.getString(R.string.Medium_UV_intensity), ((TextView) uv.findViewById(R.id.basic_fitness_today_uv_info_uv_level_text)).getText().toString());

        TodayVOCInfoActivity pressure = Robolectric.buildActivity(TodayVOCInfoActivity.class).setup().get();
        // Shown as a plain integer, the newest and highest reading inside the window.
        assertEquals("1019", ((TextView) pressure.findViewById(R.id.basic_voc_state_refresh_text)).getText().toString());
    }

    /** Below 3 no level is shown; from 10 the level is high and the strong advice is added. */
    @Test
    public void theUvLevelFollowsItsBands() {
        app.signIn("ann@example.com", "secret1");
        HealthRecord today = new HealthRecord();
        today.beginTime = DateUtils.getTodayBeginSeconds();
        ArrayList<HealthRecord> days = new ArrayList<>();
        days.add(today);
        // The same record object is saved again with the same beginTime, and each screen must show
        // the uv of the latest save.
        for (int uv : new int[]{2, 10}) {
            today.uv = uv;
            DatabaseHelper.getInstance().saveDaySummaries(days);
            TodayUVInfoActivity screen = Robolectric.buildActivity(TodayUVInfoActivity.class).setup().get();
            TextView level = screen.findViewById(R.id.basic_fitness_today_uv_info_uv_level_text);
            String advice = ((TextView) screen.findViewById(R.id.basic_fitness_today_uv_info_advice_text)).getText().toString();
            if (uv == 2) {
                // INVISIBLE rather than GONE, so the level view keeps its space while hidden.
                assertEquals(View.INVISIBLE, level.getVisibility());
                assertEquals(screen.getString(R.string.UV_advice_weak), advice);
            } else {
                assertEquals(screen.getString(R.string.High_UV_intensity), level.getText().toString());
                // endsWith because the strong advice comes after other advice text.
                assertTrue(advice.endsWith(screen.getString(R.string.UV_advice_strong)));
            }
        }
    }
}
