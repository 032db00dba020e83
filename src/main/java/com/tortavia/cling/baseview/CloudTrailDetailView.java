/*
 * Shows the summary numbers of one sport record (distance, total and sport time, average speed and
 * calories) in views bound from an inflated layout. Each private setter formats one value into its
 * text view. Calories are either the record's own total or, for other dataType codes, a value
 * getMapCalories adjusts using the database's minimum calories over the record's time span.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cling.db.DatabaseHelper;

import app.model2.SportRecord;

import app.util.DeviceState;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CloudTrailDetailView extends ClingBaseView {
    private static final String logTag = "CloudTrailDetailView";
    private View rootView = null;
    ArrayList dataList = null;
    /**
     * Code that setCalories checks to choose the recorded or the adjusted calories.
     */
    private int dataType;
    public int totalCount = 0;
    public int currentIndex = 0;
    public long startTime = 0;
    public long endTime = 0;


    //上部分
    private RelativeLayout layoutTop;
    private TextView textLabel1;
    private TextView textLabel2;
    private TextView distanceText;
    private ImageView iconImage;
    private TextView textLabel3;
    private TextView textLabel4;
    private TextView caloriesText;
    private TextView durationText;
    //下部分
    private RelativeLayout layoutBottom;
    private TextView textLabel5;
    private TextView textLabel6;
    private TextView sportsTimeText;
    private TextView textLabel7;
    private TextView avgVelocityText;
    private TextView textLabel8;

    public CloudTrailDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LogUtil.enableTag(logTag);
        rootView = LayoutInflater.from(context).inflate(R.layout.sport_track_bottom_statisic_layout, null, true);

        bindViews();
        addView(rootView);
    }

    private void bindViews() {

        distanceText = (TextView) rootView.findViewById(R.id.distance);
        durationText = (TextView) rootView.findViewById(R.id.total_time);
        textLabel1 = (TextView) rootView.findViewById(R.id.distance_label);
        textLabel2 = (TextView) rootView.findViewById(R.id.scale_label1);
        iconImage = (ImageView) rootView.findViewById(R.id.iv_route);
        textLabel3 = (TextView) rootView.findViewById(R.id.caloroe_label);
        avgVelocityText = (TextView) rootView.findViewById(R.id.speed);
        caloriesText = (TextView) rootView.findViewById(R.id.cal);
        textLabel4 = (TextView) rootView.findViewById(R.id.speed_label1);
        layoutTop = (RelativeLayout) rootView.findViewById(R.id.layout2);


        layoutBottom = (RelativeLayout) rootView.findViewById(R.id.layout3);
        textLabel5 = (TextView) rootView.findViewById(R.id.scale_label2);
        textLabel6 = (TextView) rootView.findViewById(R.id.scale_label4);
        sportsTimeText = (TextView) rootView.findViewById(R.id.speed_time);
        textLabel7 = (TextView) rootView.findViewById(R.id.speed_label5);
        textLabel8 = (TextView) rootView.findViewById(R.id.speed_label6);

    }

    /**
     * Shows distance divided by 1000 with two decimals. The three-decimal result is cut by one
     * digit, so 1239 gives 1.239 and then 1.23, not a rounded 1.24. The pattern prints no integer
     * zero, hence the added 0: 500 gives .500, then 0.500, then 0.50.
     */
    private void setTotalDistance(int distance) {
        DecimalFormat df = new DecimalFormat("###.000");

        String d = df.format((double) distance / (double) 1000);
        if (d.substring(0, 1).equals(".")) {
            d = "0" + d;
        }
        d = d.substring(0, d.length() - 1);
        distanceText.setText(d);
    }

    private void setAvgVelocity(float value) {
        // Locale.US keeps the decimal point a dot on any device.
        String avgVelocity = String.format(Locale.US, "%.2f", value);
        avgVelocityText.setText(avgVelocity);
    }


    private void setDuration(long duration) {
        durationText.setText(TimeFormat.formatDuration(duration));
    }

    private void setSportsTime(long sportsTime) {
        sportsTimeText.setText(TimeFormat.formatDuration(sportsTime));
    }

    private void setCalories(SportRecord sportRecord) {
        NumberFormat nFromat = new DecimalFormat("###,###");
        double nCal = sportRecord.totalCalories;
        // For these code groups the stored total is shown; all others go through getMapCalories.
        if (ClingCommonUtil.isCode4003to4007(dataType)   //these types use the recorded calories
                || ClingCommonUtil.isCode5003to5007(dataType)
                || ClingCommonUtil.isCode7003to7007(dataType)
                || ClingCommonUtil.isCode8003to8007(dataType)
                || ClingCommonUtil.isCode9000Group2(dataType)
                ) {
            nCal = sportRecord.totalCalories;
        } else {
            float mapCalory = getMapCalories(sportRecord);
            nCal = mapCalory;
        }
        // Casting to long drops the fraction before grouping, so 1234.7 shows as 1234 with the
        // locale's thousands separator.
        String faceV = String.format(Locale.US, "%s", nFromat.format((long) nCal));
        caloriesText.setText(faceV);
    }

    /**
     * Starts from the recorded total. Only for the current device's user does it compare that with
     * the smallest calorie value the database holds between the record's start and end times; the
     * maximum is fetched but only logged.
     */
    float getMapCalories(SportRecord sportRecord) {
        LogUtil.logInfo(logTag, "getMapCalories tsim.mfCalories = " + sportRecord.totalCalories);
        float fCalories = sportRecord.totalCalories;
        if (ClingCommonUtil.isCurrentDevice(DeviceState.getInstance().getUserId())) {
            float fMaxCalories = DatabaseHelper.getInstance().getMaxCalories(sportRecord.startTime, sportRecord.endTime);
            float fMinCalories = DatabaseHelper.getInstance().getMinCalories(sportRecord.startTime, sportRecord.endTime);
            LogUtil.logInfo(logTag, "getMapCalories fMaxCalories = " + fMaxCalories);
            LogUtil.logInfo(logTag, "getMapCalories fMinCalories = " + fMinCalories);

            if (fMinCalories > 0) {
                //防不合理
                boolean needChange = fCalories < 0.5 || fMinCalories / fCalories > 0.5;
                if (needChange) {
                    fCalories = fMinCalories;
                }
            }

        }
        return fCalories;
    }
}
