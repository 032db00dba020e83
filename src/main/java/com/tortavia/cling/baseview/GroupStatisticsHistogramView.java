/*
 * Draws a four-bar histogram for one of three metrics and fills in the matching legend and detail
 * rows. The constructor inflates a layout, and getView collects its bar swatches and text views
 * into lists ordered so that index 0 to 3 matches the four bars. showStatistics is the entry
 * point. It picks one ChartPoints entry from a metric's chart list by table index and stores four
 * counts and a base value. It then turns each count into a percent of joinCount minus that base,
 * builds four HealthChallengeDrawView bars in chartLayout, and writes the counts, percents and
 * total. The metric number 1, 2 or 3 selects parallel arrays of color, title and range resource
 * ids.
 */
package com.tortavia.cling.baseview;

import app.model.GroupInfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;

public class GroupStatisticsHistogramView extends ClingBaseView {

    private static final String TAG = GroupStatisticsHistogramView.class
            .getSimpleName();
    /**
     * Bar and legend color resource ids for metric 1, where entry i colors bar i; statColorIds2
     * and statColorIds3 serve metrics 2 and 3 the same way.
     */
    public static final int[] statColorIds1 = {2131100152, 2131100151,
            2131100150, 2131100149};
    public static final int[] statColorIds2 = {2131100147, 2131100146,
            2131100145, 2131100148};

    public static final int[] statColorIds3 = {2131100144, 2131100143,
            2131100142, 2131100141};
    /**
     * Title and range string resource ids per metric, one per bar position, chosen by
     * setMetricDetailTitle and setDetailRange.
     */
    private static final int[] titleIds1 = {2131823995, 2131823990, 2131823989, 2131823996};
    private static final int[] rangeIds1 = {2131823993, 2131823992, 2131823991, 2131823994};

    private static final int[] titleIds2 = {2131823908, 2131823909, 2131823915, 2131823910};
    private static final int[] rangeIds2 = {2131823911, 2131823912, 2131823914, 2131823913};

    private static final int[] titleIds3 = {2131822871, 2131822866, 2131822865, 2131822872};
    private static final int[] rangeIds3 = {2131822869, 2131822868, 2131822867, 2131822870};


    /**
     * Filled once by getView in bar order, so position i belongs to bar i; the loops over these
     * lists index four-slot arrays with the same i.
     */
    private ArrayList titleViews = new ArrayList();
    private ArrayList secondTitleViews = new ArrayList();
    private ArrayList rangeViews = new ArrayList();
    private ArrayList valueViews = new ArrayList();
    private ArrayList percentViews = new ArrayList();
    private TextView totalView = null;


    /**
     * Background drawables of the four legend bar views, recolored per metric by
     * setImgvStatistics.
     */
    ArrayList barBackgrounds = new ArrayList();

    private View rootView = null;
    private RelativeLayout chartLayout = null;

    private TextView titleView1 = null;
    private TextView titleView2 = null;
    private TextView titleView3 = null;
    private TextView titleView4 = null;

    private ImageView barView1 = null;
    private ImageView barView2 = null;
    private ImageView barView3 = null;
    private ImageView barView4 = null;

    private TextView secondTitleView1 = null;
    private TextView secondTitleView2 = null;
    private TextView secondTitleView3 = null;
    private TextView secondTitleView4 = null;

    private TextView rangeView1 = null;
    private TextView rangeView2 = null;
    private TextView rangeView3 = null;
    private TextView rangeView4 = null;

    private TextView valueView1 = null;
    private TextView valueView2 = null;
    private TextView valueView3 = null;
    private TextView valueView4 = null;


    private TextView percentView1 = null;
    private TextView percentView2 = null;
    private TextView percentView3 = null;
    private TextView percentView4 = null;

    /**
     * Counts and percents for the four bars, overwritten by each showStatistics call; baseValue is
     * point0 of the last ChartPoints read, shown as the total and subtracted from joinCount in the
     * percent denominator.
     */
    private int values[] = new int[4];
    private int percents[] = new int[4];
    private int baseValue = 0;
    private int metricType = 1;
    private int selectedIndex = 0;

    /**
     * Copies points 1 to 4 into slots 0 to 3 and keeps point0 in baseValue, so a call changes both
     * the passed array and shared state.
     */
    private void fillStats(int arrayIn[], GroupInfo.ChartPoints points) {
        arrayIn[0] = points.point1;
        arrayIn[1] = points.point2;
        arrayIn[2] = points.point3;
        arrayIn[3] = points.point4;
        baseValue = points.point0;
    }

    /**
     * Redraws the histogram for metric 1, 2 or 3 from the ChartPoints at tableIndex 0 to 3 in that
     * metric's chart list. A null GroupInfo returns before any view changes. If the list is null
     * or tableIndex matches no case, values and baseValue keep what an earlier call stored, and
     * the bars are redrawn from those. The view's context must be an Activity for the screen-width
     * lookup.
     */
    public void showStatistics(GroupInfo gmim, int metric, int tableIndex) {

        if (gmim == null) {
            return;
        }

        metricType = metric;
        selectedIndex = tableIndex;

        // Titles and ranges are set before any data is read, so they switch to the new metric even
        // when its chart list is null.
        setMetricAndDetailTitleRange(metric);

        // Each branch reads slot tableIndex from a different list (stepChart, sleepChart or
        // calChart) and casts the element to GroupInfo.ChartPoints.
        if (metric == 1) {
            ArrayList pts = gmim.stepChart;
            if (pts != null) {
                switch (tableIndex) {
                    case 0: {
                        if (pts == null) {
                            LogUtil.logInfo(TAG, "gmim.stepChart==null");
                        }
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) gmim.stepChart.get(0);
                        fillStats(values, my_points);
                        break;
                    }
                    case 1: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(1);
                        fillStats(values, my_points);
                        break;
                    }
                    case 2: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(2);
                        fillStats(values, my_points);
                        break;
                    }
                    case 3: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(3);
                        fillStats(values, my_points);
                        break;
                    }
                }

            }
        } else if (metric == 2) {
            ArrayList pts = gmim.sleepChart;
            if (pts != null) {
                switch (tableIndex) {
                    case 0: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(0);
                        fillStats(values, my_points);
                        break;
                    }
                    case 1: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(1);
                        fillStats(values, my_points);
                        break;
                    }
                    case 2: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(2);
                        fillStats(values, my_points);
                        break;
                    }
                    case 3: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(3);
                        fillStats(values, my_points);
                        break;
                    }
                }

            }
        } else if (metric == 3) {
            ArrayList pts = gmim.calChart;
            if (pts != null) {
                switch (tableIndex) {
                    case 0: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(0);
                        fillStats(values, my_points);
                        break;
                    }
                    case 1: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(1);
                        fillStats(values, my_points);
                        break;
                    }
                    case 2: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(2);
                        fillStats(values, my_points);
                        break;
                    }
                    case 3: {
                        GroupInfo.ChartPoints my_points = (GroupInfo.ChartPoints) pts.get(3);
                        fillStats(values, my_points);
                        break;
                    }
                }

            }
        }


        // Screen width less 15 dp on each side is the chart width that all of the bar geometry
        // below is derived from.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels - DisplayUtils.dpToPx(15) * 2;


        int stillChartmaxHeight = DisplayUtils.dpToPx(120);
        // With u = (screenW - 30 dp) / 16, each bar is 2u wide and its left edge sits at u, 5u, 9u
        // and 13u, which centers every bar in its own quarter. For example, if screenW - 30 dp is
        // 800 px, then u is 50, bars are 100 px wide, and they start at 50, 250, 450 and 650.
        int barWidth = (screenW - DisplayUtils.dpToPx(30)) / 8;

        // Same metric-to-palette choice as setImgvStatistics, so the drawn bars and the legend
        // swatches share colors.
        int[] color_ids = null;
        switch (metric) {
            case 1: {
                color_ids = statColorIds1;
                break;
            }
            case 2: {
                color_ids = statColorIds2;
                break;
            }
            case 3: {
                color_ids = statColorIds3;
                break;
            }

        }

        HealthChallengeDrawView mrgv1 = new HealthChallengeDrawView(context, attributes);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(barWidth, stillChartmaxHeight);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams1.leftMargin = (screenW - DisplayUtils.dpToPx(30)) / 16;
        mrgv1.setLayoutParams(layoutParams1);
        // Percent is the count over joinCount minus baseValue, truncated toward zero: 30 of 120
        // joined with a base of 20 gives 30 / 100 * 100 = 30. If joinCount equals baseValue, the
        // float division yields NaN or infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        percents[0] = (int) (((float) values[0] / (float) (gmim.joinCount - baseValue)) * 100);
        // A percent of zero or less still draws a 1 percent sliver. A heightFactor of 0 gives the
        // bar a flat top, and style 0 fills it with a single color.
        if (percents[0] > 0) {
            mrgv1.setValue(percents[0], 0);
        } else {
            mrgv1.setValue(1, 0);
        }
        mrgv1.setStyle(0);
        mrgv1.setGradientEnabled(false);
        mrgv1.setColor(getResources().getColor(color_ids[0]));


        HealthChallengeDrawView mrgv2 = new HealthChallengeDrawView(context, attributes);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(barWidth, stillChartmaxHeight);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The division happens before the multiply, so each margin is a whole multiple of the
        // truncated u.
        layoutParams2.leftMargin = (screenW - DisplayUtils.dpToPx(30)) / 16 * 5;
        mrgv2.setLayoutParams(layoutParams2);
        percents[1] = (int) (((float) values[1] / (float) (gmim.joinCount - baseValue)) * 100);
        if (percents[1] > 0) {
            mrgv2.setValue(percents[1], 0);
        } else {
            mrgv2.setValue(1, 0);
        }
        mrgv2.setStyle(0);
        mrgv2.setGradientEnabled(false);
        mrgv2.setColor(getResources().getColor(color_ids[1]));

        HealthChallengeDrawView mrgv3 = new HealthChallengeDrawView(context, attributes);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(barWidth, stillChartmaxHeight);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams3.leftMargin = (screenW - DisplayUtils.dpToPx(30)) / 16 * 9;
        mrgv3.setLayoutParams(layoutParams3);
        percents[2] = (int) (((float) values[2] / (float) (gmim.joinCount - baseValue)) * 100);
        if (percents[2] > 0) {
            mrgv3.setValue(percents[2], 0);
        } else {
            mrgv3.setValue(1, 0);
        }
        mrgv3.setStyle(0);
        mrgv3.setGradientEnabled(false);
        mrgv3.setColor(getResources().getColor(color_ids[2]));

        HealthChallengeDrawView mrgv4 = new HealthChallengeDrawView(context, attributes);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(barWidth, stillChartmaxHeight);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams4.leftMargin = (screenW - DisplayUtils.dpToPx(30)) / 16 * 13;
        mrgv4.setLayoutParams(layoutParams4);
        percents[3] = (int) (((float) values[3] / (float) (gmim.joinCount - baseValue)) * 100);
        if (percents[3] > 0) {
            mrgv4.setValue(percents[3], 0);
        } else {
            mrgv4.setValue(1, 0);
        }
        mrgv4.setStyle(0);
        mrgv4.setGradientEnabled(false);
        mrgv4.setColor(getResources().getColor(color_ids[3]));

        // Clearing first makes each call replace the four bars instead of stacking new ones on the
        // old ones.
        chartLayout.removeAllViews();
        chartLayout.addView(mrgv1);
        chartLayout.addView(mrgv2);
        chartLayout.addView(mrgv3);
        chartLayout.addView(mrgv4);


        // Counts show as plain integers and percents with a % sign; the loop is bounded by
        // valueViews, so percentViews must hold at least as many entries.
        for (int i = 0; i < valueViews.size(); i++) {
            ((TextView) valueViews.get(i)).setText(String.valueOf(values[i]));
            ((TextView) percentViews.get(i)).setText(String.valueOf(percents[i]) + "%");
        }

        // The total field shows baseValue, taken from point0, and not a sum of the four counts.
        totalView.setText(String.valueOf(baseValue));

        setImgvStatistics(metric);
    }

    /**
     * The layout is inflated without a parent and added as this view's child before getView runs.
     * getView has to come after addView because most of its lookups search through this view,
     * which finds nothing until the layout is attached.
     */
    public GroupStatisticsHistogramView(Context context, AttributeSet attributes) {
        super(context, attributes);
        LogUtil.enableTag(TAG);
        rootView = LayoutInflater.from(context).inflate(2131493355, null, true);
        addView(rootView);
        getView();
    }

    /**
     * Collects the child views once, adding each group in order 1 to 4 so list index i lines up
     * with index i in the resource id and value arrays.
     */
    private void getView() {
        chartLayout = (RelativeLayout) rootView.findViewById(R.id.groupstatistic_chart_layout);

        barView4 = (ImageView) findViewById(R.id.groupsattistics_barview4);
        barView3 = (ImageView) findViewById(R.id.groupsattistics_barview3);
        barView2 = (ImageView) findViewById(R.id.groupsattistics_barview2);
        barView1 = (ImageView) findViewById(R.id.groupsattistics_barview1);

        // The layout must give each bar view a GradientDrawable background or these casts throw
        // ClassCastException; keeping the drawables lets setImgvStatistics recolor them in place.
        GradientDrawable gradientDrawable1 = (GradientDrawable) barView1.getBackground();
        GradientDrawable gradientDrawable2 = (GradientDrawable) barView2.getBackground();
        GradientDrawable gradientDrawable3 = (GradientDrawable) barView3.getBackground();
        GradientDrawable gradientDrawable4 = (GradientDrawable) barView4.getBackground();
        barBackgrounds.add(gradientDrawable1);
        barBackgrounds.add(gradientDrawable2);
        barBackgrounds.add(gradientDrawable3);
        barBackgrounds.add(gradientDrawable4);


        titleView1 = (TextView) findViewById(R.id.groupstatistics_title1);
        titleView2 = (TextView) findViewById(R.id.groupstatistics_title2);
        titleView3 = (TextView) findViewById(R.id.groupstatistics_title3);
        titleView4 = (TextView) findViewById(R.id.groupstatistics_title4);
        titleViews.add(titleView1);
        titleViews.add(titleView2);
        titleViews.add(titleView3);
        titleViews.add(titleView4);

        secondTitleView1 = (TextView) findViewById(R.id.groupstatistics_second_title1);
        secondTitleView2 = (TextView) findViewById(R.id.groupstatistics_second_title2);
        secondTitleView3 = (TextView) findViewById(R.id.groupstatistics_second_title3);
        secondTitleView4 = (TextView) findViewById(R.id.groupstatistics_second_title4);
        secondTitleViews.add(secondTitleView1);
        secondTitleViews.add(secondTitleView2);
        secondTitleViews.add(secondTitleView3);
        secondTitleViews.add(secondTitleView4);


        rangeView1 = (TextView) findViewById(R.id.groupstatistics_range1);
        rangeView2 = (TextView) findViewById(R.id.groupstatistics_range2);
        rangeView3 = (TextView) findViewById(R.id.groupstatistics_range3);
        rangeView4 = (TextView) findViewById(R.id.groupstatistics_range4);
        rangeViews.add(rangeView1);
        rangeViews.add(rangeView2);
        rangeViews.add(rangeView3);
        rangeViews.add(rangeView4);


        valueView1 = (TextView) findViewById(R.id.groupstatistics_detail_value1);
        valueView2 = (TextView) findViewById(R.id.groupstatistics_detail_value2);
        valueView3 = (TextView) findViewById(R.id.groupstatistics_detail_value3);
        valueView4 = (TextView) findViewById(R.id.groupstatistics_detail_value4);
        valueViews.add(valueView1);
        valueViews.add(valueView2);
        valueViews.add(valueView3);
        valueViews.add(valueView4);

        totalView = (TextView) findViewById(R.id.groupstatistics_detail_value_total);


        percentView1 = (TextView) findViewById(R.id.groupstatistics_detail_percent1);
        percentView2 = (TextView) findViewById(R.id.groupstatistics_detail_percent2);
        percentView3 = (TextView) findViewById(R.id.groupstatistics_detail_percent3);
        percentView4 = (TextView) findViewById(R.id.groupstatistics_detail_percent4);
        percentViews.add(percentView1);
        percentViews.add(percentView2);
        percentViews.add(percentView3);
        percentViews.add(percentView4);

    }


    /**
     * Writes the metric's range strings into the range views, with position i taking rangeids[i].
     */
    private void setDetailRange(int metric) {
        int[] rangeids = null;
        switch (metric) {
            case 1: {
                rangeids = rangeIds1;
                break;
            }
            case 2: {
                rangeids = rangeIds2;
                break;
            }
            case 3: {
                rangeids = rangeIds3;
                break;
            }

        }
        for (int i = 0; i < rangeViews.size(); i++) {
            ((TextView) rangeViews.get(i)).setText(getResources().getText(rangeids[i]));
        }
        return;
    }

    /**
     * Sets each legend swatch's fill color from the metric's palette, with position i taking
     * color_ids[i].
     */
    private void setImgvStatistics(int metric) {
        int[] color_ids = null;
        switch (metric) {
            case 1: {
                color_ids = statColorIds1;
                break;
            }
            case 2: {
                color_ids = statColorIds2;
                break;
            }
            case 3: {
                color_ids = statColorIds3;
                break;
            }

        }
        for (int i = 0; i < barBackgrounds.size(); i++) {
            ((GradientDrawable) barBackgrounds.get(i)).setColor(getResources().getColor(color_ids[i]));
        }

        return;
    }


    /**
     * Titles first, then ranges, both keyed by the same metric number.
     */
    private void setMetricAndDetailTitleRange(int metric) {
        setMetricDetailTitle(metric);
        setDetailRange(metric);
    }


    /**
     * Puts the same title string into both the first and the second title view of each bar
     * position; metric 2 also writes a log line.
     */
    private void setMetricDetailTitle(int metric) {
        int[] titleids = null;
        switch (metric) {
            case 1: {
                titleids = titleIds1;
                break;
            }
            case 2: {
                LogUtil.logInfo(TAG, "getSleepMetric");
                titleids = titleIds2;
                break;
            }
            case 3: {
                titleids = titleIds3;
                break;
            }

        }
        for (int i = 0; i < titleViews.size(); i++) {
            ((TextView) titleViews.get(i)).setText(getResources().getText(titleids[i]));
            ((TextView) secondTitleViews.get(i)).setText(getResources().getText(titleids[i]));

        }

        return;
    }
}
