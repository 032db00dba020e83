/*
 * Shows a titled four-tab panel above a GroupStatisticsHistogramView and forwards the chosen
 * metric and tab to it. showData stores the GroupInfo and metric, resets the selection to the
 * first tab and draws. Each tab click then sets selectedIndex from the clicked view's id, recolors
 * the tabs and redraws from the stored data. The metric number 1, 2 or 3 picks the title string
 * and is passed through unchanged as the histogram's metric.
 */
package com.tortavia.cling.baseview;

import app.model.GroupInfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupStepSleepCalStatView extends ClingBaseView {
    private static final String TAG = GroupStepSleepCalStatView.class.getSimpleName();


    /**
     * Tab index 0 to 3, passed to the histogram as its tableIndex.
     */
    private int selectedIndex = 0;

    private View rootView = null;
    private TextView titleView = null;
    private TextView tabView1 = null;
    private TextView tabView2 = null;
    private TextView tabView3 = null;
    private TextView tabView4 = null;
    private ArrayList tabViews = new ArrayList();

    private GroupStatisticsHistogramView histogramView = null;

    private int reserved1 = 0;
    private int reserved2 = 0;
    private int metricType = 1;

    /**
     * Data from the last showData call. Until then it is null and the histogram's null check
     * leaves the chart untouched, though clicks still change the title and highlight.
     */
    private GroupInfo statData = null;

    /**
     * Maps the four tab ids to indexes 0 to 3, and a view with any other id keeps the previous
     * index; a metricType outside 1 to 3 updates only the highlight.
     */
    private OnClickListener tabClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.group_step_sleep_cal_stat_0) {
                selectedIndex = 0;
            } else if (v.getId() == R.id.group_step_sleep_cal_stat_1) {
                selectedIndex = 1;

            } else if (v.getId() == R.id.group_step_sleep_cal_stat_2) {
                selectedIndex = 2;

            } else if (v.getId() == R.id.group_step_sleep_cal_stat_3) {
                selectedIndex = 3;

            }

            highlightSelectedTab();

            switch (metricType) {
                case 1:
                    showMetricOne();
                    break;
                case 2:
                    showMetricTwo();
                    break;
                case 3:
                    showMetricThree();
                    break;
            }

        }

    };

    /**
     * Each showMetric method sets that metric's title, then redraws the histogram with the stored
     * data and the current tab.
     */
    private void showMetricThree() {
        titleView.setText(2131822994);
        histogramView.showStatistics(statData, 3, selectedIndex);

    }

    private void showMetricTwo() {
        titleView.setText(2131822995);
        histogramView.showStatistics(statData, 2, selectedIndex);
    }

    private void showMetricOne() {
        titleView.setText(2131822996);
        histogramView.showStatistics(statData, 1, selectedIndex);
    }


    /**
     * Resets every tab to the unselected color, then recolors only the tab at selectedIndex; an
     * index outside 0 to 3 leaves all tabs unselected.
     */
    private void highlightSelectedTab() {

        Iterator iterator = tabViews.iterator();
        while (iterator.hasNext()) {
            ((TextView) iterator.next()).setTextColor(getResources().getColor(2131099833));
        }


        switch (selectedIndex) {
            case 0:
                tabView1.setTextColor(getResources().getColor(2131099844));
                break;
            case 1:
                tabView2.setTextColor(getResources().getColor(2131099844));
                break;
            case 2:
                tabView3.setTextColor(getResources().getColor(2131099844));
                break;
            case 3:
                tabView4.setTextColor(getResources().getColor(2131099844));
                break;
        }


    }


    /**
     * Entry point for new data: the selection is reset to the first tab before drawing, so every
     * new data set or metric starts on tab 0.
     */
    public void showData(GroupInfo gmim, int metric) {

        selectedIndex = 0;
        highlightSelectedTab();


        statData = gmim;
        metricType = metric;

        switch (metric) {
            case 1:
                showMetricOne();
                break;
            case 2:
                showMetricTwo();
                break;
            case 3:
                showMetricThree();
                break;
        }


    }


    /**
     * Inflates the panel and attaches it before looking up its children, including the nested
     * histogram created from the layout.
     */
    public GroupStepSleepCalStatView(Context context, AttributeSet attributes) {
        super(context, attributes);

        LogUtil.enableTag(TAG);
        rootView = LayoutInflater.from(context).inflate(2131493356, null, true);
        addView(rootView);
        getView();

    }


    /**
     * The histogram comes from the inflated layout, and all four tabs share one click listener
     * that tells them apart by id.
     */
    private void getView() {
        histogramView = (GroupStatisticsHistogramView) rootView.findViewById(R.id.group_step_sleep_cal_histogram);
        titleView = (TextView) rootView.findViewById(R.id.group_step_sleep_cal_stat_title);

        tabView1 = (TextView) rootView.findViewById(R.id.group_step_sleep_cal_stat_0);
        tabView2 = (TextView) rootView.findViewById(R.id.group_step_sleep_cal_stat_1);
        tabView3 = (TextView) rootView.findViewById(R.id.group_step_sleep_cal_stat_2);
        tabView4 = (TextView) rootView.findViewById(R.id.group_step_sleep_cal_stat_3);

        tabViews.add(tabView1);
        tabViews.add(tabView2);
        tabViews.add(tabView3);
        tabViews.add(tabView4);

        Iterator iterator = tabViews.iterator();
        while (iterator.hasNext()) {
            ((TextView) iterator.next()).setOnClickListener(tabClickListener);
        }


    }


}
