/*
 * Fills a StaminaView with random workout samples for visual testing. onCreate adds the chart to
 * the dataGraphContainer layout and generates a first data set. Each onDataGenClicked picks a new
 * sample count from 1 to 10000 and builds samples whose aerobic, anaerobic and stamina values fall
 * roughly linearly, with random noise. It then redraws with a random x-axis type.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.util.DateUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.staminaview.StaminaView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import app.workout.TrackPoint;
import app.workout.WorkoutSample;

import java.util.ArrayList;
import java.util.Random;

public class StaminaTestActivity extends ClingFinalBaseActivity {

    private long dataCount;

    Random random;
    private StaminaView chartView;

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.stamina_navigation_bar);
    }

    @Override
    protected void setActivityContentLayout() {

        setContentView(R.layout.stamina_test_activity_layout);

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        navBar.setNavTitle("Stamina Test");

        final RelativeLayout dataGraphContainer = (RelativeLayout)findViewById(R.id.dataGraphContainer);

        random = new Random();
        chartView = new StaminaView(this, null);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                                                          ViewGroup.LayoutParams.FILL_PARENT,
                                                                          ViewGroup.LayoutParams.FILL_PARENT);
        chartView.setLayoutParams(rlp);

        dataGraphContainer.addView(chartView);
        onDataGenClicked(null);
    }

    ArrayList generateSamples() {
        ArrayList samples = new ArrayList();

        // 3600 * 24 * 127 is 10972800, subtracted from the current millisecond time. Samples then
        // step 5 units apart, plus 0 to 4 units of jitter.
        long baseTimestap = DateUtils.getNowMillis() - 3600 * 24 * 127;

        for (int index = 0; index < dataCount; ++index) {
            WorkoutSample ws = new WorkoutSample();

            ws.point = new TrackPoint();
            // Altitude is 0 to 1999; distance grows by 50 per sample, plus 0 to 49.
            ws.point.altitude = Math.abs(random.nextInt()) % 2000;
            ws.point.distance = index * 50 + Math.abs(random.nextInt()) % 50;
            ws.timestamp = index * 5 + baseTimestap
                           + ((long)Math.abs(random.nextInt()) % 5);
            // Values fall from about 100 by up to 31, 73 and 92 over the run. With dataCount 100
            // at index 50, aerobic is 100 - 15 minus 0 to 4, so 81 to 85.
            ws.aerobic = 100 - ((long)index * 31 / (long)dataCount) - Math.abs(random.nextInt()) % 5;
            ws.anaerobic = 100 - ((long)index * 73 / (long)dataCount) - Math.abs(random.nextInt()) % 5;
            ws.stamina = 100 - ((long)index * 92 / (long)dataCount) - Math.abs(random.nextInt()) % 5;
            samples.add(ws);
        }

        return samples;
    }

    /**
     * Takes a View so it can serve as a click handler; onCreate calls it with null. dataCount is
     * set before generateSamples divides by it, and it is at least 1.
     */
    public void onDataGenClicked(View v) {
        dataCount = Math.abs(random.nextInt()) % 10000 + 1;
        showToast(String.format("测试数据个数: " + dataCount));
        ArrayList data = generateSamples();
        chartView.setData(data);
        // The x-axis type is picked as 1 or 2.
        chartView.setXAxisType(Math.abs(random.nextInt()) % 2 + 1);
        chartView.refresh();
    }

}
