/*
 * Shows a heart-rate trend chart for one trail, keyed by the trailbegintime extra. The chart is
 * built once, on the container's first global layout, so its size is known. At that point the
 * stored upstream samples are read from the database, the average and maximum go to the text
 * views, and a base view and a draw view are stacked in the container with matching side margins.
 * The listener then removes itself, and onResume wires the back button.
 */
package com.tortavia.cling.map;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.db.GpsDataDao;
import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.TrailRecordHRTrendBaseView;
import com.tortavia.cling.baseview.TrailRecordHRTrendDrawView;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;

import java.util.ArrayList;

import cling.db.DatabaseHelper;

public class TrailRecordHRTrendActivity extends ClingBaseActivity {

    private static final String TAG = "TrailRecordHRTrendActivity";
    private long trailBeginTime;
    private ImageView backButton = null;
    private RelativeLayout chartContainer = null;
    private TrailRecordHRTrendBaseView baseChart = null;
    private TrailRecordHRTrendDrawView drawChart = null;
    private TextView avgHeartRateText = null;
    private TextView maxHeartRateText = null;

    private int minHeartRate(ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> list){
        // Starts at 200, so a null or empty list, or one whose rates are all 200 or more, yields
        // 200; rates 150, 120 and 180 yield 120.
        int minHRate = 200;

        if(list != null && list.size() > 0){

            for(PERIPHERAL_GOGPS_UPSTREAMDATA item : list){
                if(item.heartrate < minHRate) minHRate = item.heartrate;
            }
        }

        return minHRate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        Intent intent = getIntent();
        // The activity must be started with extras; a missing trailbegintime key reads as 0.
        Bundle extras = intent.getExtras();
        trailBeginTime = extras.getLong("trailbegintime");

        setContentView(R.layout.activity_clingtrail_record_hrtrend);

        backButton = findViewById(R.id.clingtrail_record_hrtrend_back_btn);
        chartContainer = findViewById(R.id.clingtrail_record_hrtrend_chart_layout);
        avgHeartRateText = findViewById(R.id.trail_record_hrtrend_avg_hr_text);
        maxHeartRateText = findViewById(R.id.trail_record_hrtrend_max_hr_text);

        chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LogUtil.logInfo(TAG, "DrawZone width: %d, height: %d", chartContainer.getWidth(), chartContainer.getHeight());

                // maxHRate is a short taken straight from each sample; with no samples it stays 0
                // and is still passed to setHeartRateZones below.
                short maxHRate = 0;
                int minHRate = 1000;
                int avgHRate = 0;

                GpsDataDao gpsDataDao = GpsDataDao.getInstance();
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> upstream = gpsDataDao.queryUpstreamDataByLocalId(db, trailBeginTime);

                if(upstream != null && upstream.size() > 0){

                    for(int i = 0; i < upstream.size(); i++){
                        if(upstream.get(i).heartrate >= maxHRate)
                            maxHRate = upstream.get(i).heartrate;

                        if(upstream.get(i).heartrate <= minHRate)
                            minHRate = upstream.get(i).heartrate;

                        avgHRate += upstream.get(i).heartrate;
                    }

                    // Integer division truncates, so rates 150, 151 and 154 sum to 455 and average
                    // 151. Both text views change only when samples exist.
                    avgHRate = avgHRate/upstream.size();

                    avgHeartRateText.setText(String.valueOf(avgHRate));
                    maxHeartRateText.setText(String.valueOf(maxHRate));
                }

                // The base view fills the whole container and gets the 60 dp side margins as
                // parameters.
                baseChart = new TrailRecordHRTrendBaseView(TrailRecordHRTrendActivity.this, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                baseChart.setLayoutParams(params);
                chartContainer.addView(baseChart);

                UserProfile user = DeviceState.getInstance().getSharedHelper();
                // Zones come from the stored user's age2 and resting heart rate. setHeartRateZones
                // then receives the session maximum with that same array before both views get it.
                int[] zones = DisplayUtils.getHeartRateZones(user.age2, user.restingHeartRate);
                int leftMargin = DisplayUtils.dpToPx(60);
                int rightMargin = DisplayUtils.dpToPx(60);

                DisplayUtils.setHeartRateZones(maxHRate, zones);
                // The chart floor is the helper's minimum, not the minHRate tracked in the loop,
                // so empty data gives 200.
                int minRest = minHeartRate(upstream);
                baseChart.setupLayout(minRest,leftMargin,rightMargin,upstream,zones);

                drawChart = new TrailRecordHRTrendDrawView(TrailRecordHRTrendActivity.this,null);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                int offset = DisplayUtils.dpToPx(5);
                // The draw view sits 5 dp wider than the base plot area on each side, and setData
                // receives that same offset.
                params.leftMargin = leftMargin - offset;
                params.rightMargin = rightMargin - offset;
                params.bottomMargin = 0;
                drawChart.setLayoutParams(params);
                chartContainer.addView(drawChart);
                drawChart.setData(minRest,leftMargin,rightMargin,offset,upstream,zones);


                // Without this removal, every later layout pass would query again and stack
                // further chart views.
                chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on each resume, replacing the previous listener.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }
}
