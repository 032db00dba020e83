/*
 * Renders a blood-pressure card: a round progress bar, a reading text styled as "high/low" plus a
 * unit, and a dot chart of the day's readings. setType records the card type, and type 15 also
 * switches the header to a grey "no average" state. updateData does its work only for type 15: it
 * sets the progress, formats the packed reading, and splits restingHrArrayList into high and low
 * series through ClingCommonUtil. It then scales both series into chart coordinates against a
 * shared maximum and gives the dots, grid lines and axis labels to a DotChartView placed in the
 * chart container. All chart geometry is read from the container's current width and height, so it
 * is only meaningful after the container has been laid out.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.health.model.BpDataModel;
import app.health.model.ChartLayoutConfig;
import app.health.model.ChartStyleConfig;
import app.health.model.PointConfig;

import com.tortavia.cling.R;
import com.tortavia.cling.charts.DotChartView;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;

public class ClingMain2BPView extends ClingBaseView {
    private String logTag = ClingMain2BPView.class.getSimpleName();
    private View rootView = null;
    private RoundProgressBar roundProgress = null;
    private ImageView iconView = null;
    private TextView titleText = null;
    private RelativeLayout tipLayout = null;
    private TextView subText = null;
    private TextView infoText = null;
    private TextView hintText = null;
    private RelativeLayout chartContainer = null;
    private DotChartView dotChart;
    private ImageView hintIcon = null;

    /**
     * Plot-area insets inside the chart container, converted from dp once when the class loads.
     */
    private static final int horizontalPadding = DisplayUtils.dpToPx(9);
    private static final int verticalPadding = DisplayUtils.dpToPx(9);

    /**
     * Only the value 15 has an effect in this class: it triggers the empty state and is required
     * by updateData.
     */
    private int currentType = 0;

    /**
     * Greys the progress ring, icon, title and info text and hides the tip and hint. Nothing here
     * restores them, so later content relies on the layout's other views.
     */
    private void showEmptyState(){
        roundProgress.setCricleProgressColor(getResources().getColor(R.color.cling_color_gray_text));
        iconView.setImageResource(R.drawable.empty_background);
        titleText.setTextColor(getResources().getColor(R.color.cling_color_gray_text));
        titleText.setText(getResources().getString(R.string.cling_hr_title_noavg));
        infoText.setTextColor(getResources().getColor(R.color.cling_color_gray_text));
        tipLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
    }

    /**
     * Maps readings into container pixels. The x position is the reading's offset in today's
     * seconds, scaled across the plot width. The y position is measured up from the plot bottom in
     * proportion to bpValue / maxValue. For example, a reading at 43200 s past midnight with width
     * 300 lands at x = 150 + padding. A value of 100 against a maximum of 200 with height 200
     * lands at y = padding + 200 − 100. Timestamps outside today fall outside the plot width.
     */
    private ArrayList<PointConfig> buildDotList(int maxValue, ArrayList<BpDataModel> dataList, int type){
        int currentPropertyX = horizontalPadding;
        int currentPropertyY = verticalPadding;
        int currentPropertyWidth = chartContainer.getWidth()-horizontalPadding*2;
        int currentPropertyHeight = chartContainer.getHeight()-verticalPadding*2;

        ArrayList<PointConfig> result = new ArrayList<>();

        long todayStartTimeSec = DateUtils.getTodayBeginSeconds();
        for (BpDataModel item : dataList){
            PointConfig pointConfig = new PointConfig();
            // x spreads the day's seconds over the width, y scales the value against the maximum
            int x = (int)(((item.timestamp-todayStartTimeSec)/86400.0f)*currentPropertyWidth)+currentPropertyX;
            int y = ((currentPropertyY+currentPropertyHeight)-(int)(((float)item.bpValue/maxValue)*currentPropertyHeight));
            pointConfig.point.x = x;
            pointConfig.point.y = y;
            // The point's paddingX field carries the colour id for the reading's level, and
            // paddingY carries the series tag given by the caller (0 for high, 1 for low).
            pointConfig.paddingX = ClingCommonUtil.getColorIdByIndex(item.level);
            pointConfig.paddingY = type;
            result.add(pointConfig);
        }
        return result;
    }

    /**
     * Builds five axis labels in a fixed order: 0, 12 and 24 along the container's bottom edge at
     * the plot's start, middle and end, then maxValue and midValue at the right edge. The end
     * labels are shifted left by 4 dp or 8 dp to keep the text inside. The colour is stored as a
     * resource id, not as a resolved colour.
     */
    private ArrayList<ChartStyleConfig> buildLabels(int maxValue, int midValue){
        int currentPropertyX = horizontalPadding;
        int containerHeight = chartContainer.getHeight();
        int currentPropertyWidth = chartContainer.getWidth()-horizontalPadding*2;
        int currentPropertyHeight = containerHeight-verticalPadding*2;
        ArrayList<ChartStyleConfig> result = new ArrayList<>();
        ChartStyleConfig zeroConfig = new ChartStyleConfig();
        zeroConfig.point.x = currentPropertyX;
        zeroConfig.point.y = containerHeight;
        zeroConfig.color = R.color.cling_color_white_text;
        zeroConfig.text = String.valueOf(0);
        zeroConfig.radius = DisplayUtils.spToPx(10);
        result.add(zeroConfig);

        ChartStyleConfig noonConfig = new ChartStyleConfig();
        noonConfig.point.x = currentPropertyWidth/2+currentPropertyX-DisplayUtils.dpToPx(4);
        noonConfig.point.y = containerHeight;
        noonConfig.color = R.color.cling_color_white_text;
        noonConfig.text = String.valueOf(12);
        noonConfig.radius = DisplayUtils.spToPx(10);
        result.add(noonConfig);

        ChartStyleConfig dayConfig = new ChartStyleConfig();
        dayConfig.point.x = currentPropertyWidth+currentPropertyX-DisplayUtils.dpToPx(4);
        dayConfig.point.y = containerHeight;
        dayConfig.color = R.color.cling_color_white_text;
        dayConfig.text = String.valueOf(24);
        dayConfig.radius = DisplayUtils.spToPx(10);
        result.add(dayConfig);

        ChartStyleConfig maxConfig = new ChartStyleConfig();
        maxConfig.point.x = currentPropertyWidth+currentPropertyX-DisplayUtils.dpToPx(8);
        maxConfig.point.y = verticalPadding+verticalPadding;
        maxConfig.color = R.color.cling_color_white_text;
        maxConfig.text = String.valueOf(maxValue);
        maxConfig.radius = DisplayUtils.spToPx(10);
        result.add(maxConfig);

        ChartStyleConfig midConfig = new ChartStyleConfig();
        midConfig.point.x = currentPropertyWidth+currentPropertyX-DisplayUtils.dpToPx(8);
        // The mid label sits half the plot height below the max label, since both include the same
        // doubled top padding.
        midConfig.point.y = currentPropertyHeight/2+verticalPadding+verticalPadding;
        midConfig.color = R.color.cling_color_white_text;
        midConfig.text = String.valueOf(midValue);
        midConfig.radius = DisplayUtils.spToPx(10);
        result.add(midConfig);

        return result;
    }

    /**
     * Builds horizontal grid lines spaced evenly from the plot top to the plot bottom: the top
     * line, numOfLines − 2 inner lines and the bottom line. origin and size hold a line's start
     * and end points. The spacing uses integer division, and numOfLines must be at least 2,
     * because 1 divides by zero. With 3 lines and a height of 200, unit is 100, so the lines fall
     * at padding, padding + 100 and padding + 200.
     */
    private ArrayList<ChartLayoutConfig> buildGridLines(int numOfLines){
        ArrayList<ChartLayoutConfig> result = new ArrayList<>();
        int currentPropertyX = horizontalPadding;
        int currentPropertyY = verticalPadding;
        int currentPropertyWidth = chartContainer.getWidth()-horizontalPadding*2;
        int currentPropertyHeight = chartContainer.getHeight()-verticalPadding*2;
        int unit = currentPropertyHeight / (numOfLines-1);
        ChartLayoutConfig top = new ChartLayoutConfig();
        top.origin.x = currentPropertyX;
        top.origin.y = currentPropertyY;
        top.size.x = currentPropertyWidth+currentPropertyX;
        top.size.y = currentPropertyY;
        top.color = R.color.cling_color_line4;
        result.add(top);
        for(int i = 0; i < numOfLines-2; i ++){
            ChartLayoutConfig line = new ChartLayoutConfig();
            line.origin.x = currentPropertyX;
            line.origin.y = unit*(i+1)+currentPropertyY;
            line.size.x = currentPropertyWidth+currentPropertyX;
            line.size.y = unit*(i+1)+currentPropertyY;
            line.color = R.color.cling_color_line4;
            result.add(line);
        }
        ChartLayoutConfig bottom = new ChartLayoutConfig();
        bottom.origin.x = currentPropertyX;
        bottom.origin.y = currentPropertyHeight+currentPropertyY;
        bottom.size.x = currentPropertyWidth+currentPropertyX;
        bottom.size.y = currentPropertyHeight+currentPropertyY;
        bottom.color = R.color.cling_color_line4;
        result.add(bottom);

        return result;
    }

    /**
     * Type 15 immediately greys the header; any other type is only stored.
     */
    public void setType(int type){
        this.currentType = type;
        if (type == 15) {
            showEmptyState();
        }
    }

    public void updateData(int percent, int resId, float dataNum, ArrayList<BpDataModel> hrArrayList, ArrayList<BpDataModel> restingHrArrayList){
        roundProgress.setProgress(percent);
        if (this.currentType == 15){
            // The value holds two numbers: the thousands and the remainder
            int kCal = (int)dataNum;
            // For example, 80120 splits into left 80 and right 120 and is shown as "120/80"
            // followed by the unit. If either part is zero, a spaced " 0 / 0 " placeholder is used
            // instead.
            int left = kCal / 1000;
            int right = kCal % 1000;
            String retText;
            if (left != 0 && right != 0){
                retText = String.valueOf(right) + "/" + String.valueOf(left) + " " + getResources().getString(R.string.cling_units_mmhg);
            }
            else{
                retText = " 0 / 0   " + getResources().getString(R.string.cling_units_mmhg);
            }
            SpannableStringBuilder tempSpan = new SpannableStringBuilder(retText);
            // Everything except digits and the slash gets the small grey style
            for (int i = 0; i <  retText.length(); i++) {
                // '/' is the character just below '0', so the range '/' to '9' covers exactly the
                // slash and the ten digits; each other character gets its own grey 12 sp span.
                if (retText.charAt(i) < '/' || retText.charAt(i) > '9') {
                    ColorStateList cs = ColorStateList.valueOf(getResources().getColor(R.color.cling_color_gray_text));
                    TextAppearanceSpan ts = new TextAppearanceSpan(null, Typeface.NORMAL, DisplayUtils.spToPx(12), cs, null);
                    tempSpan.setSpan(ts, i, i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
            infoText.setText(tempSpan);
            LogUtil.logInfo(logTag, "mRlayChartContainer size is height %d, width %d", chartContainer.getHeight(), chartContainer.getWidth());

            ArrayList<BpDataModel> highData = new ArrayList<>();
            ArrayList<BpDataModel> lowData = new ArrayList<>();
            // hrArrayList is not used in this path. Only the resting list is split into the high
            // and low series, and both are scaled against one common maximum so they share an
            // axis.
            ClingCommonUtil.collectMinutePoints(restingHrArrayList, highData, lowData);
            int maxValue = ClingCommonUtil.maxValueOf(highData, lowData);
            int middleValue = maxValue / 2;
            ArrayList<PointConfig> normalDotList = new ArrayList<>();
            ArrayList<PointConfig> dotList = normalDotList;
            // An empty series keeps an empty list rather than calling buildDotList, so the
            // combined list simply lacks that series.
            if (highData.size() > 0) {
                dotList = buildDotList(maxValue, highData, 0);
            }
            ArrayList<PointConfig> restingDotList = new ArrayList<>();
            ArrayList<PointConfig> restingDotListTmp = restingDotList;
            if (lowData.size() > 0) {
                restingDotListTmp = buildDotList(maxValue, lowData, 1);
            }
            ArrayList<PointConfig> finalDotList = new ArrayList<>();
            finalDotList.addAll(dotList);
            finalDotList.addAll(restingDotListTmp);

            ArrayList<ChartLayoutConfig> baseLayoutConfigs = new ArrayList<>();
            // Three lines give top, middle and bottom, which line up with the max, mid and zero
            // labels.
            baseLayoutConfigs = buildGridLines(3);
            ArrayList<ChartStyleConfig> labelConfigs = new ArrayList<>();
            ArrayList<ChartStyleConfig> finalLabelConfig = labelConfigs;
            finalLabelConfig = buildLabels(maxValue, middleValue);

            for (PointConfig item : finalDotList){
                LogUtil.logInfo(logTag, "point.x is %d, point.y is %d", item.point.x, item.point.y);
            }
            dotChart.setDotsType(0);
            dotChart.setDotsConnectLineEnable(true);
            dotChart.setDotsSet(finalDotList);
            dotChart.setLineSet(baseLayoutConfigs);
            dotChart.setLabelSet(finalLabelConfig);
            // The chart's data is replaced in full on each call, and invalidate requests a redraw
            // with the new sets.
            dotChart.invalidate();
        }
    }

    public ClingMain2BPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(logTag);
        this.context = context;
        this.attributes = attrs;
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main2_bpview, null, true);
        roundProgress = rootView.findViewById(R.id.activity_round_progressbar);
        iconView = rootView.findViewById(R.id.current_hr_icon);
        titleText = rootView.findViewById(R.id.goal_analysis_title);
        tipLayout = rootView.findViewById(R.id.analysis_tip_image);
        subText = rootView.findViewById(R.id.goal_analysis_num);
        infoText = rootView.findViewById(R.id.goal_analysis_info);
        hintText = rootView.findViewById(R.id.goal_analysis_hint);
        chartContainer = rootView.findViewById(R.id.chart_container);
        hintIcon = rootView.findViewById(R.id.detail_hint_icon);
        // The chart is created in code with no attributes and placed inside the chart container,
        // so it receives the container's size that buildDotList and the other builders measure.
        dotChart = new DotChartView(this.context, null);
        chartContainer.addView(dotChart);
        addView(rootView);
    }
}
