/*
 * Shows one bubble's title, time span, duration and totals. All of them come from the intent's
 * extras and, for the user's own bubbles, from sums over the local database between start and end.
 * Extras that are missing read as 0.
 */
package com.tortavia.cling.menu.timeline;

import android.os.Bundle;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One timeline bubble, opened with "starttime" and "endtime" (seconds) and "sporttype": its type,
 * its span and what the stored minute data count in it. A bubble from the social feed carries its
 * user ("userid") and its count ("params"), since that user's minutes are not stored here.
 */
public class TimeLineBubbleDetailActivity extends ClingFinalBaseActivity {

    private static final String logTag = TimeLineBubbleDetailActivity.class.getSimpleName();

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_timeline_bubble_detail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        long startTime = getIntent().getLongExtra("starttime", 0);
        long endTime = getIntent().getLongExtra("endtime", 0);
        int sportType = getIntent().getIntExtra("sporttype", 0);
        LogUtil.logInfo(logTag, "Starttime: %d, Endtime: %d, Sporttype: %d", startTime, endTime, sportType);

        int nameRes = ClingCommonUtil.getTypeNameRes(sportType);
        // A type with no name resource keeps the layout's title.
        if (nameRes > 0) {
            navBar.setNavTitle(nameRes);
        }
        // Locale.US keeps the digits in ASCII whatever the device's language. A bubble from 10:00
        // to 10:29 shows that span and, with the extra minute, a duration of 1740 + 60 = 1800
        // seconds.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        ((TextView) findViewById(R.id.bubble_detail_time)).setText(
                DateUtils.formatTime(startTime, format) + " - " + DateUtils.formatTime(endTime, format));
        // The minute that starts at endtime counts too, as in the timeline rows.
        ((TextView) findViewById(R.id.bubble_detail_duration)).setText(
                ClingCommonUtil.formatDuration(endTime - startTime + 60));

        TextView stepsText = (TextView) findViewById(R.id.bubble_detail_steps);
        // A positive userid marks a feed bubble: only the steps are filled, from params, and the
        // calorie and distance views keep their layout text.
        if (getIntent().getIntExtra("userid", 0) > 0) {
            stepsText.setText(ClingCommonUtil.buildStepSpan(getIntent().getIntExtra("params", 0)));
        } else {
            // All three sums use the same start and end, so the totals cover the same span as the
            // times shown.
            DatabaseHelper db = DatabaseHelper.getInstance();
            stepsText.setText(ClingCommonUtil.buildStepSpan(db.getTotalSteps(startTime, endTime)));
            ((TextView) findViewById(R.id.bubble_detail_calories)).setText(
                    ClingCommonUtil.buildCalorieSpan(db.sumCalories(startTime, endTime)));
            ((TextView) findViewById(R.id.bubble_detail_distance)).setText(
                    ClingCommonUtil.buildDistanceSpan(db.getDistanceSum(startTime, endTime)));
        }
    }

    /**
     * Nothing to reload; everything is read once in onCreate.
     */
    @Override
    protected void onRefresh() {

    }
}
