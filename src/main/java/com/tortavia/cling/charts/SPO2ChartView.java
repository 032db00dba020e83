/*
 * Charts a list of SpO2Point readings by adding child views (dividers, labels, line views, dots)
 * to a container inflated from a layout resource, not by drawing on a canvas. Callers set options
 * such as line count, colours, units, time type and x metric type, then call setData. setData
 * registers a one-shot global layout listener that runs once the container has a size. The
 * listener sorts the list, clears the container, adds three horizontal dividers, then x labels,
 * then y labels, then each series as a line, dots and value labels. lineSpacing and the series-1
 * scale are set inside that listener and read later by the drawing helpers, so the helpers' order
 * matters.
 */
package com.tortavia.cling.charts;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.health.model.SpO2Point;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.ClingDotView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import view.curve.GradientCurveView;
import view.curve.PolylineView;

public class SPO2ChartView extends ClingBaseView{
    private static final String TAG;
    static {
        TAG = "SPO2ChartView";
    }

    private View rootView;
    private AttributeSet attributeSet;
    private RelativeLayout container;
    private int timeType;//0, 1, 2, 3
    
    /**
     * Holds the Point list from the latest computePoints call. With two series it ends up holding
     * series 1's points.
     */
    private ArrayList points;
    /**
     * 0 selects 60dp top and 40dp bottom margins plus an 8dp gap above the x labels. Any other
     * value uses 10dp top and 20dp bottom margins with no gap.
     */
    private int layoutMode;
    /**
     * 1 draws series 0 with labels on the right. 2 draws both series with labels on both sides.
     * Other values draw only dividers and x labels.
     */
    private int lineNum;
    private int line01Color;
    private int line02Color;
    private int line01FillColor;
    private int line02FillColor;
    /**
     * Fixed 0 to 100 scale for series 0. The mid value only feeds the middle label and has no
     * effect on point placement.
     */
    private int maxValue;
    private int minValue;
    private int midValue;
    /**
     * Scale for series 1. With lineNum 2 and a non-empty list, drawYAxisLabels overwrites it from
     * the data.
     */
    private int maxValue2;
    private int minValue2;
    private int midValue2;
    private int connectMode;
    
    private String leftMetricUnit;
    private String rightMetricUnit;
    /**
     * 0 labels the x axis with time of day, 2 with month/day plus time, and any other value with
     * month/day/year.
     */
    private int xMetricType;
    /**
     * Seconds at the start of today by default. It is read only for timeType 2, to get the number
     * of days in the month.
     */
    private long timeStamp;
    /**
     * Vertical pixel gap between the three dividers. It is set only in setData's layout listener.
     */
    private int lineSpacing;
    
    public SPO2ChartView(final Context context, final AttributeSet set) {
        super(context, set);
        this.rootView = null;
        this.container = null;
        this.timeType = 0;
        this.timeStamp = DateUtils.getTodayBeginSeconds();
        this.layoutMode = 0;
        this.lineNum = 1;
        // Each series starts with the same resource colour for its line and its fill until the
        // setters override them.
        this.line01Color = this.getResources().getColor(2131100127);
        this.line02Color = this.getResources().getColor(2131099677);
        this.line01FillColor = this.getResources().getColor(2131100127);
        this.line02FillColor = this.getResources().getColor(2131099677);
        this.maxValue = 100;
        this.minValue = 0;
        this.midValue = 50;
        this.maxValue2 = 200;
        this.minValue2 = 0;
        this.midValue2 = 100;
        this.leftMetricUnit = "";
        this.rightMetricUnit = "";
        this.xMetricType = 0;
        this.connectMode = 0;
        this.attributeSet = set;
        LogUtil.enableTag(TAG);
        // ViewGroups skip onDraw by default, and this clears that flag.
        this.setWillNotDraw(false);
        // With a null root LayoutInflater returns the view without attaching it, so it is added
        // here explicitly.
        this.addView(this.rootView = LayoutInflater.from(this.context).inflate(2131493494, null, true));
        this.container = (RelativeLayout)this.rootView.findViewById(2131299933);
    }
    
    /**
     * Places list entries 0, 1 and 2 as 18dp-high labels centred on the top, middle and bottom
     * dividers, starting left pixels from the container edge. The list needs at least three
     * entries. Example: top 60, lineSpacing 100 and 18px per 18dp give label tops 51, 151 and 251.
     */
    private void drawLeftLabels(final int left, final int labelWidth, final int top, final ArrayList list) {
        this.drawLabel(left, top - DisplayUtils.dpToPx(18.0f) / 2, (String)list.get(0), labelWidth, DisplayUtils.dpToPx(18.0f), 9, this.getResources().getColor(2131100235));
        this.drawLabel(left, top + this.lineSpacing - DisplayUtils.dpToPx(18.0f) / 2, (String)list.get(1), labelWidth, DisplayUtils.dpToPx(18.0f), 9, this.getResources().getColor(2131100235));
        this.drawLabel(left, top + this.lineSpacing * 2 - DisplayUtils.dpToPx(18.0f) / 2, (String)list.get(2), labelWidth, DisplayUtils.dpToPx(18.0f), 9, this.getResources().getColor(2131100235));
    }
    
    /**
     * Adds a strip of the given height pinned to the parent's left, right and top edges. It is inset by leftMargin
     * on the left, rightMargin on the right and topMargin from the top. colorId is a colour resource id, not a colour.
     */
    private void drawDivider(final int leftMargin, final int rightMargin, final int topMargin, final int height, final int colorId) {
        final View view = new View(this.context);
        view.setBackgroundColor(this.getResources().getColor(colorId));
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, height);
        layoutParams.addRule(9);
        layoutParams.addRule(11);
        layoutParams.addRule(10);
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        layoutParams.topMargin = topMargin;
        this.container.addView(view, layoutParams);
    }
    
    /**
     * Any width or height that is not positive falls back to wrap content. A textSize of 0 or less
     * uses 11sp. A colour of 0 uses a fixed resource colour, so fully transparent black cannot be
     * requested.
     */
    private void drawLabel(final int leftMargin, final int topMargin, final String text, final int width, final int height, final int textSize, final int color) {
        final TextView textView = new TextView(this.context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        if (width > 0 && height > 0) {
            layoutParams = new RelativeLayout.LayoutParams(width, height);
        }
        // Rules 9 and 10 are ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP, so both margins are measured
        // from the container's top-left corner.
        layoutParams.addRule(9);
        layoutParams.leftMargin = leftMargin;
        layoutParams.addRule(10);
        layoutParams.topMargin = topMargin;
        textView.setText(text);
        float textSize2;
        if (textSize > 0) {
            textSize2 = (float)textSize;
        }
        else {
            textSize2 = 11.0f;
        }
        textView.setTextSize(textSize2);
        if (color == 0) {
            textView.setTextColor(this.getResources().getColor(2131099856));
        }
        else {
            textView.setTextColor(color);
        }
        // 17 is Gravity.CENTER, which centres the text inside a fixed-size label box.
        textView.setGravity(17);
        this.container.addView(textView, layoutParams);
    }
    
    /**
     * series 0 uses data1, series 1 uses data2. computePoints adds one point per list entry
     * in order, so points index i matches list index i below. connectMode values other than 0 and
     * 1 draw only dots and value labels. Each call replaces this.points.
     */
    private void drawDataPoints(final int left, final int right, final int top, final ArrayList list, final int series) {
        if (list != null && list.size() > 0) {
            this.points = this.computePoints(left, right, top, list, series);
            if (this.points == null || this.points.size() <= 0) {
                return;
            }
            LogUtil.logInfo(SPO2ChartView.TAG, "drawPoint marrPoint size is " + this.points.size());
            PolylineView polylineView2;
            if (this.connectMode == 0) {
                polylineView2 = new PolylineView(this.context);
                // -1 is MATCH_PARENT, so the line view spans the whole container and shares the
                // container coordinates that computePoints produced.
                polylineView2.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                polylineView2.points = this.points;
                polylineView2.strokeColor = this.getLineColor(series);
                this.container.addView(polylineView2);
                polylineView2.invalidate();
            }
            else if (this.connectMode == 1) {
                final GradientCurveView gradientCurveView = new GradientCurveView(this.context);
                gradientCurveView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                gradientCurveView.curvePoints = this.points;
                gradientCurveView.strokeColor = this.getLineColor(series);
                this.container.addView(gradientCurveView);
                gradientCurveView.invalidate();
            }
            // Each dot is a 10dp square centred on its point by shifting it half its size left and
            // up.
            final Iterator<Point> iterator = this.points.iterator();
            while (iterator.hasNext()) {
                final Point point = iterator.next();
                final ClingDotView clingDotView = new ClingDotView(this.context, null);
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(10.0f), DisplayUtils.dpToPx(10.0f));
                layoutParams.leftMargin = point.x - DisplayUtils.dpToPx(10.0f) / 2;
                layoutParams.topMargin = point.y - DisplayUtils.dpToPx(10.0f) / 2;
                clingDotView.setLayoutParams(layoutParams);
                clingDotView.setFillColor(this.getFillColor(series));
                clingDotView.setRingColor(this.getResources().getColor(2131100235));
                this.container.addView(clingDotView);
                clingDotView.invalidate();
            }
            // Each value label's left edge sits 5dp left of the point and its top sits 6dp below
            // it.
            for (int i = 0; i < this.points.size(); ++i) {
                final TextView textView = new TextView(this.context);
                final Point point2 = (Point) this.points.get(i);
                double value;
                if (series == 0) {
                    value = ((SpO2Point) list.get(i)).data1;
                }
                else if (series == 1) {
                    value = ((SpO2Point) list.get(i)).data2;
                }
                else {
                    value = ((SpO2Point) list.get(i)).data1;
                }
                // %.0f rounds half up to a whole number, so 95.6 shows as 96 and 95.4 as 95.
                final String format = String.format("%.0f", value);
                final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                layoutParams2.leftMargin = point2.x - DisplayUtils.dpToPx(10.0f) / 2;
                layoutParams2.topMargin = point2.y + DisplayUtils.dpToPx(12.0f) / 2;
                textView.setLayoutParams(layoutParams2);
                textView.setText(format);
                textView.setTextSize(9.0f);
                textView.setTextColor(this.getResources().getColor(2131100235));
                this.container.addView(textView);
            }
        }
    }
    
    /**
     * Left margin is container width minus right minus label width. The label's right edge therefore
     * sits right pixels from the container's right edge. The container must already be laid out for its width
     * to be non-zero.
     */
    private void drawRightLabels(final int right, final int labelWidth, final int top, final ArrayList list) {
        final int firstTop = top - DisplayUtils.dpToPx(18.0f) / 2;
        this.drawLabel(this.container.getWidth() - right - labelWidth, firstTop, (String)list.get(0), labelWidth, DisplayUtils.dpToPx(18.0f), 9, this.getResources().getColor(2131100235));
        final int secondTop = top + this.lineSpacing - DisplayUtils.dpToPx(18.0f) / 2;
        this.drawLabel(this.container.getWidth() - right - labelWidth, secondTop, (String)list.get(1), labelWidth, DisplayUtils.dpToPx(18.0f), 9, this.getResources().getColor(2131100235));
        final int thirdTop = top + this.lineSpacing * 2 - DisplayUtils.dpToPx(18.0f) / 2;
        this.drawLabel(this.container.getWidth() - right - labelWidth, thirdTop, (String)list.get(2), labelWidth, DisplayUtils.dpToPx(18.0f), 9, this.getResources().getColor(2131100235));
    }
    
    /**
     * A null or empty list adds no x labels.
     */
    private void drawXAxis(final int left, final int right, final int top, final ArrayList list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        this.drawXAxisLabels(left, right, top, list);
    }
    
    /**
     * Places label i at (i + 1) * step from left, where step divides the plot width into size + 1
     * gaps, so no label sits on either edge. These x positions match computePoints only when
     * timeType is 0. Example: width 600, left and right 50 and four points give step 100 and label
     * anchors at 150, 250, 350 and 450, before the 12 or 13dp left shift.
     */
    private void drawXAxisLabels(final int left, final int right, final int top, final ArrayList list) {
        if (list != null && list.size() > 0) {
            final int size = list.size();
            final int step = (this.container.getWidth() - left - right) / (size + 1);
            for (int i = 0; i < list.size(); ++i) {
                final SpO2Point spO2Point = (SpO2Point) list.get(i);
                String s;
                int x;
                int textSize;
                int color;
                if (this.xMetricType == 0) {
                    final long timestamp = spO2Point.timestamp;
                    // Subtracting the day's start leaves seconds since midnight, which formatClock
                    // receives.
                    s = TimeFormat.formatClock(timestamp - DateUtils.getDayBeginSeconds(timestamp));
                    x = (i + 1) * step + left - DisplayUtils.dpToPx(13.0f);
                    // Size -1 and colour 0 make drawLabel use wrap content, 11sp and its default
                    // colour.
                    textSize = -1;
                    color = 0;
                }
                else {
                    if (this.xMetricType == 2) {
                        s = TimeFormat.formatMonthDaySlashTime(spO2Point.timestamp);
                    }
                    else {
                        s = TimeFormat.formatMonthDayYear(spO2Point.timestamp);
                    }
                    x = (i + 1) * step + left - DisplayUtils.dpToPx(12.0f);
                    color = this.getResources().getColor(2131100235);
                    textSize = 9;
                }
                this.drawLabel(x, top, s, -1, -1, textSize, color);
            }
        }
    }
    
    /**
     * setData passes the raw paddings as left and right and the 30dp axis margin as labelWidth, so
     * the labels fill the margin beside the plot. Labels run max, mid, min from top to bottom.
     * With two lines, series 0's fixed scale goes on the right and series 1 on the left.
     */
    private void drawYAxisLabels(final int left, final int right, final int top, final int labelWidth, final ArrayList list) {
        if (this.lineNum == 1) {
            final ArrayList<String> list2 = new ArrayList<String>();
            list2.add(this.maxValue + this.rightMetricUnit);
            list2.add(this.midValue + this.rightMetricUnit);
            list2.add(this.minValue + this.rightMetricUnit);
            this.drawRightLabels(right, labelWidth, top, list2);
        }
        else if (this.lineNum == 2) {
            // A null or empty list keeps the previous series-1 scale.
            if (list != null && list.size() > 0) {
                double maxData2 = ((SpO2Point) list.get(0)).data2;
                double minData2 = ((SpO2Point) list.get(0)).data2;
                for (final SpO2Point spO2Point : (ArrayList<SpO2Point>) list) {
                    if (spO2Point.data2 > maxData2) {
                        maxData2 = spO2Point.data2;
                    }
                    if (spO2Point.data2 < minData2) {
                        minData2 = spO2Point.data2;
                    }
                }
                // Sets a scale whose middle divider is the largest data2. Example: data2 from 60
                // to 80 and dpToPx(20) returning 40 give min 20, max 80 - 20 + 80 = 140 and mid
                // 80. computePoints then puts 80 at (80 - 20) / 120 = half height.
                this.minValue2 = (int)minData2 - DisplayUtils.dpToPx(20.0f);
                this.maxValue2 = (int)maxData2 - this.minValue2 + (int)maxData2;
                this.midValue2 = (int)maxData2;
            }
            final ArrayList<String> list3 = new ArrayList<String>();
            list3.add(this.maxValue2 + this.leftMetricUnit);
            list3.add(this.midValue2 + this.leftMetricUnit);
            list3.add(this.minValue2 + this.leftMetricUnit);
            this.drawLeftLabels(left, labelWidth, top, list3);
            final ArrayList<String> list4 = new ArrayList<String>();
            list4.add(this.maxValue + this.rightMetricUnit);
            list4.add(this.midValue + this.rightMetricUnit);
            list4.add(this.minValue + this.rightMetricUnit);
            this.drawRightLabels(right, labelWidth, top, list4);
        }
    }
    
    /**
     * -1 is the colour int 0xFFFFFFFF, opaque white, returned for any series other than 0 or 1.
     */
    private int getFillColor(final int series) {
        if (series == 0) {
            return this.line01FillColor;
        }
        if (series == 1) {
            return this.line02FillColor;
        }
        return -1;
    }
    
    /**
     * -65536 is the colour int 0xFFFF0000, opaque red, returned for any series other than 0 or 1.
     */
    private int getLineColor(final int series) {
        if (series == 0) {
            return this.line01Color;
        }
        if (series == 1) {
            return this.line02Color;
        }
        return -65536;
    }
    
    /**
     * Maps values to pixels between the top divider (top) and the bottom divider (top + 2 *
     * lineSpacing). Reads lineSpacing, so setData must assign it first.
     */
    private ArrayList computePoints(final int left, final int right, final int top, final ArrayList list, final int series) {
        final ArrayList<Point> list2 = new ArrayList<Point>();
        final int plotHeight = this.lineSpacing * 2;
        int range;
        int base;
        if (series == 0) {
            range = this.maxValue - this.minValue;
            base = this.minValue;
        }
        else if (series == 1) {
            range = this.maxValue2 - this.minValue2;
            base = this.minValue2;
        }
        else {
            range = 100;
            base = 0;
        }
        final int size = list.size();
        final int plotWidth = this.container.getWidth() - left - right;
        int step;
        // timeType 0 spaces points by list index into size + 1 gaps, matching the x labels.
        // timeType 1 uses 8 slots indexed by DateUtils.getDayOfWeek, 2 uses days in month plus one
        // slots indexed by day of month, and 3 uses 13 slots indexed by month. Example: plot width
        // 800 and timeType 1 give step 100, so a day-of-week value of 3 lands at left + 300.
        if (this.timeType == 0) {
            step = plotWidth / (size + 1);
        }
        else if (this.timeType == 1) {
            step = plotWidth / 8;
        }
        else if (this.timeType == 2) {
            final int monthDays = DateUtils.getMonthDays(this.timeStamp);
            step = plotWidth / (monthDays + 1);
        }
        else if (this.timeType == 3) {
            step = plotWidth / 13;
        }
        else {
            step = 0;
        }
        for (int i = 0; i < list.size(); ++i) {
            final SpO2Point spO2Point = (SpO2Point) list.get(i);
            final Point point = new Point();
            double value;
            if (series == 0) {
                value = spO2Point.data1;
            }
            else if (series == 1) {
                value = spO2Point.data2;
            }
            else {
                value = 0.0;
            }
            // The value at base lands on the bottom divider and base + range on the top divider.
            // Values are not clamped. Example: lineSpacing 100, range 100, base 0, value 95 gives
            // 200 - 190 = 10, so y = top + 10.
            final int offsetY = plotHeight - (int)(plotHeight * ((value - base) / range));
            point.y = top + offsetY;
            if (this.timeType == 0) {
                point.x = left + (i + 1) * step;
            }
            else if (this.timeType == 1) {
                final int dayOfWeek = DateUtils.getDayOfWeek(spO2Point.timestamp);
                point.x = dayOfWeek * step + left;
            }
            else if (this.timeType == 2) {
                final int dayOfMonth = DateUtils.getDayOfMonth(spO2Point.timestamp);
                point.x = dayOfMonth * step + left;
            }
            else if (this.timeType == 3) {
                final int month = DateUtils.getMonth(spO2Point.timestamp);
                point.x = month * step + left;
            }
            list2.add(point);
        }
        return list2;
    }
    
    public void setConnectMode(final int connectMode) {
        this.connectMode = connectMode;
    }
    
    /**
     * Nothing is drawn here. The work runs on the next
     * global layout, when the container's width and height are known.
     */
    public void setData(final int leftPadding, final int rightPadding, final ArrayList list, final int layoutMode) {
        this.layoutMode = layoutMode;
        // The listener captures the list and paddings but reads the other fields when it runs, so
        // setters called after setData and before layout still take effect. Each call adds its own
        // listener.
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LogUtil.logInfo(SPO2ChartView.TAG, "baseview width: %d, height: %d", SPO2ChartView.this.container.getWidth(), SPO2ChartView.this.container.getHeight());
                if (list != null && list.size() >= 2) {
                    // Sorts the caller's list in place by SpO2Point's natural order, which the
                    // list order of labels and timeType-0 points relies on.
                    Collections.sort(list);
                }
                // Clears earlier dividers, labels and series so that a second run does not stack
                // views on top of them.
                SPO2ChartView.this.container.removeAllViews();
                final int height = SPO2ChartView.this.container.getHeight();
                // Reserves 30dp on each side, inside the caller's padding, for the y labels.
                final int axisMargin = DisplayUtils.dpToPx(30.0f);
                final int left = leftPadding + axisMargin;
                final int right = rightPadding + axisMargin;
                int topMargin;
                if (SPO2ChartView.this.layoutMode == 0) {
                    final int bottomMargin = DisplayUtils.dpToPx(40.0f);
                    topMargin = DisplayUtils.dpToPx(60.0f);
                    // Splits the plot height into two gaps with integer division. Example: height
                    // 400 and density 1 give (400 - 40 - 60) / 2 = 150, with dividers at 60, 210
                    // and 360.
                    SPO2ChartView.this.lineSpacing = (height - bottomMargin - topMargin) / 2;
                    for (int i = 0; i < 3; ++i) {
                        SPO2ChartView.this.drawDivider(left, right, topMargin + SPO2ChartView.this.lineSpacing * i, 1, 2131099771);
                    }
                }
                else {
                    final int bottomMargin = DisplayUtils.dpToPx(20.0f);
                    topMargin = DisplayUtils.dpToPx(10.0f);
                    SPO2ChartView.this.lineSpacing = (height - bottomMargin - topMargin) / 2;
                    for (int j = 0; j < 3; ++j) {
                        SPO2ChartView.this.drawDivider(left, right, topMargin + SPO2ChartView.this.lineSpacing * j, 1, 2131099771);
                    }
                }
                // y of the bottom divider, where a value equal to the scale's minimum is placed.
                final int bottom = SPO2ChartView.this.lineSpacing * 2 + topMargin;
                float offset;
                if (SPO2ChartView.this.layoutMode == 0) {
                    offset = 8.0f;
                }
                else {
                    offset = 0.0f;
                }
                final int xAxisTop = bottom + DisplayUtils.dpToPx(offset);
                SPO2ChartView.this.drawXAxis(left, right, xAxisTop, list);
                SPO2ChartView.this.drawYAxisLabels(leftPadding, rightPadding, topMargin, axisMargin, list);
                // drawYAxisLabels has already run, so series 1's scale is recomputed from this
                // list before its points are mapped.
                if (SPO2ChartView.this.lineNum == 1) {
                    SPO2ChartView.this.drawDataPoints(left, right, topMargin, list, 0);
                }
                else if (SPO2ChartView.this.lineNum == 2) {
                    SPO2ChartView.this.drawDataPoints(left, right, topMargin, list, 0);
                    SPO2ChartView.this.drawDataPoints(left, right, topMargin, list, 1);
                }
                // Removing itself makes each listener run only once, on the first layout after
                // setData.
                SPO2ChartView.this.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
    
    public void setLeftMetricUnit(final String leftMetricUnit) {
        this.leftMetricUnit = leftMetricUnit;
    }
    
    public void setLine01Color(final int line01Color) {
        this.line01Color = line01Color;
    }
    
    public void setLine01FillColor(final int line01FillColor) {
        this.line01FillColor = line01FillColor;
    }
    
    public void setLine02Color(final int line02Color) {
        this.line02Color = line02Color;
    }
    
    public void setLine02FillColor(final int line02FillColor) {
        this.line02FillColor = line02FillColor;
    }
    
    public void setLineNum(final int lineNum) {
        this.lineNum = lineNum;
    }
    
    public void setRightMetricUnit(final String rightMetricUnit) {
        this.rightMetricUnit = rightMetricUnit;
    }
    
    /**
     * Used only with timeType 2, to size the x slots by month length.
     */
    public void setTimeStamp(final long timeStamp) {
        this.timeStamp = timeStamp;
    }
    
    /**
     * Read when setData's listener runs, so it must be set before that layout pass.
     */
    public void setTimeType(final int timeType) {
        this.timeType = timeType;
    }
    
    public void setXmetricType(final int xMetricType) {
        this.xMetricType = xMetricType;
    }
}
