/*
 * Stores three heart-rate samples for one trail through the band data DAO. It then opens the trend
 * screen with the trail's begin time and checks the average, the maximum, and that the chart
 * layout holds at least two layers. The samples share one timestamp and differ only in
 * secondindex, so all three belong to the trail that begins at begin.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.db.GpsDataDao;

import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Heart-rate trend (job 34): the band's samples of a trail give its average and maximum and the two chart layers. */
@RunWith(RobolectricTestRunner.class)
public class TrailRecordHRTrendActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theTrendShowsTheTrailsAverageAndMaximum() {
        app.signIn("pulse@example.com", "secret1");
        // Resets the user's tables and binds the location service before the samples are written.
        MyTrailStartV2ActivityTest.locationService();
        // A fixed begin time in epoch seconds, passed below as trailbegintime.
        long begin = 1797000000L;
        short[] rates = {100, 120, 146};
        for (int i = 0; i < rates.length; i++) {
            PERIPHERAL_GOGPS_UPSTREAMDATA sample = new PERIPHERAL_GOGPS_UPSTREAMDATA();
            sample.timestamp = begin;
            // The samples fall at 0, 60 and 120 seconds into the trail.
            sample.secondindex = i * 60;
            sample.heartrate = rates[i];
            GpsDataDao.getInstance().saveUpstreamData(DatabaseHelper.getInstance().getWritableDatabase(), sample, 0);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrailRecordHRTrendActivity.class).putExtra("trailbegintime", begin);
        TrailRecordHRTrendActivity trend = Robolectric.buildActivity(TrailRecordHRTrendActivity.class, intent).setup().get();
        // Idling the main looper lets the screen finish loading before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        // (100 + 120 + 146) / 3 = 122, and the maximum is 146.
        assertEquals("122", ((TextView) trend.findViewById(R.id.trail_record_hrtrend_avg_hr_text)).getText().toString());
        assertEquals("146", ((TextView) trend.findViewById(R.id.trail_record_hrtrend_max_hr_text)).getText().toString());
        assertTrue(((RelativeLayout) trend.findViewById(R.id.clingtrail_record_hrtrend_chart_layout)).getChildCount() >= 2);
    }
}
