/*
 * Both tests write minute records through saveMinuteDataRaw and open the bubble detail for a span
 * of them. Each checks one total against the formatter the app uses itself, so the expected
 * strings follow its format. The span is given as starttime and endtime in seconds, plus the sport
 * type.
 */
package com.tortavia.cling.menu.timeline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import app.util.DateUtils;
import app.util2.ClingCommonUtil;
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
import org.robolectric.RuntimeEnvironment;

/** A timeline bubble's detail (job 52): the steps the band synced in the bubble's span. */
@RunWith(RobolectricTestRunner.class)
public class TimeLineBubbleDetailActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void showsTheStepsSyncedInTheBubblesSpan() {
        app.signIn("ann@example.com", "secret1");
        // The start is an hour ago, rounded down to a whole minute. For example, a now of 7265
        // gives 3665 / 60 × 60 = 3660.
        long start = (DateUtils.getNowSeconds() - 3600) / 60 * 60;
        ArrayList<MinuteData> minutes = new ArrayList<>();
        // Twelve minutes are written, from i = −1 to 10, one each side of the ten in the span.
        for (int i = -1; i <= 10; i++) {
            // 100 walking and 20 running steps a minute; the minutes before and after the span don't count
            MinuteData m = new MinuteData();
            m.minuteTimestamp = start + i * 60;
            m.walkSteps = 100;
            m.runSteps = 20;
            minutes.add(m);
        }
        DatabaseHelper.getInstance().saveMinuteDataRaw(minutes);
        // endtime is the start of the tenth minute (i = 9), so that minute counts and the span's
        // end is inclusive.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeLineBubbleDetailActivity.class)
                .putExtra("starttime", start).putExtra("endtime", start + 9 * 60).putExtra("sporttype", 1);

        TimeLineBubbleDetailActivity screen = Robolectric.buildActivity(TimeLineBubbleDetailActivity.class, intent).setup().get();

        // Ten minutes at 100 walking plus 20 running steps make 1200 steps.
        assertEquals(ClingCommonUtil.buildStepSpan(10 * 120).toString(),
                ((TextView) screen.findViewById(R.id.bubble_detail_steps)).getText().toString());
    }

    /** The bubble's distance: the metres the band synced in the span, shown in km (or miles). */
    @Test
    public void showsTheDistanceSyncedInTheBubblesSpan() {
        app.signIn("ann@example.com", "secret1");
        long start = (DateUtils.getNowSeconds() - 3600) / 60 * 60;
        ArrayList<MinuteData> minutes = new ArrayList<>();
        // Ten minutes of 500 m each make the 5000 m expected below.
        for (int i = 0; i < 10; i++) {
            MinuteData m = new MinuteData();
            m.minuteTimestamp = start + i * 60;
            m.walkSteps = 100;
            m.distance = 500;                       // metres
            minutes.add(m);
        }
        DatabaseHelper.getInstance().saveMinuteDataRaw(minutes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeLineBubbleDetailActivity.class)
                .putExtra("starttime", start).putExtra("endtime", start + 9 * 60).putExtra("sporttype", 1);

        TimeLineBubbleDetailActivity screen = Robolectric.buildActivity(TimeLineBubbleDetailActivity.class, intent).setup().get();

        // 5000 m: "5.00" km
        assertEquals(ClingCommonUtil.formatDistance(5000),
                ((TextView) screen.findViewById(R.id.bubble_detail_distance)).getText().toString());
    }
}
