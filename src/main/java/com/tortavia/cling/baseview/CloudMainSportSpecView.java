/*
 * Draws a Monday-to-Sunday chart of sport totals inside an inflated layout. setData stores the
 * record list, sets the title for type 0, and waits until chartLayout has been laid out before
 * drawing. On that first layout pass the listener sizes the plot. generatePoints then sums the
 * records into one DayStat per day and turns the selected field into pixel points. The add and
 * draw methods stack grey axis strips, a curve, vertical bars with ring dots, value labels on top
 * and weekday/date labels at the bottom, all as children of chartLayout. dayStats, barPoints,
 * maxValue, chartHeight and columnWidth are shared state that generatePoints must fill before the
 * drawing methods read them.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import view.curve.GradientCurveView;
import app.util2.TimeFormat;
import app.health.model.DayStat;
import app.model2.SportRecord;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lays the week out as seven equal columns of columnWidth pixels, with TOP_MARGIN reserved above
 * the plot for value labels and BOTTOM_MARGIN below it for date labels.
 */
public class CloudMainSportSpecView extends ClingBaseView
{
    private static final String TAG = "CloudMainSportSpecView";
    /**
     * Height in pixels of the strip under the plot where addDateLabels puts its two-line labels;
     * bars and axis strips stand on its top edge through bottomMargin.
     */
    public static final int BOTTOM_MARGIN = DisplayUtils.dpToPx(50.0F);
    /**
     * Height of the strip above the plot that holds the addValueLabels text; every point's y is
     * offset by it.
     */
    public static final int TOP_MARGIN = DisplayUtils.dpToPx(30.0F);
    
    private View rootView = null;
    private RelativeLayout chartLayout = null;
    private TextView titleView;
    
    /**
     * The caller's list, kept by reference; accumulateRange scans all of it for each past or
     * current day.
     */
    private ArrayList sportRecords = new ArrayList();
    /**
     * Seven DayStat entries, Monday first, rebuilt on each generatePoints call.
     */
    private ArrayList dayStats = new ArrayList();
    /**
     * Holds points only for days whose selected value is above 1, so an index here is not a day
     * index; the same list object is handed to the curve view.
     */
    private ArrayList barPoints = new ArrayList();
    
    /**
     * These four are filled on chartLayout's first layout pass after setData and stay zero before
     * then.
     */
    public int drawZoneWidth;
    public int drawZoneHeight;
    public int chartHeight;
    /**
     * Integer division by 7 leaves up to 6 pixels unused at the right; e.g. width 1000 gives 142,
     * and 994 pixels are used.
     */
    public int columnWidth;
    
    // largest daily value of the week plus headroom, used to scale the chart
    private int maxValue = 500;
    
    public CloudMainSportSpecView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LogUtil.enableTag(TAG);
        this.context = context;
        attributes = attrs;
        
        // With a null parent the attachToRoot flag has no effect, so the inflated tree comes back
        // detached and is added to this view two lines below.
        rootView = LayoutInflater.from(context).inflate(
                R.layout.view_bubble_page_pie_bar, null, true);
        // Must run after inflation, because both lookups search rootView.
        getViews();
        addView(rootView);
    }
    
    private void getViews()
    {
        chartLayout = (RelativeLayout)rootView.findViewById(R.id.rlay_chart);
        titleView = (TextView)rootView.findViewById(R.id.txv_main_title);
    }
    
    /**
     * @param type
     *            0--calorie 1--distance 2--altitude 3--step
     */
    public void setData(ArrayList arrBubble, final int type)
    {
        // A null list leaves the view unchanged: no title, no listener, nothing drawn.
        if (arrBubble != null)
        {
            LogUtil.logInfo(TAG, "arrBubble!=null, size is " + arrBubble.size());
            // Stored without copying, so changes to the caller's list before the layout listener
            // fires are what generatePoints will read.
            sportRecords = arrBubble;
            if (sportRecords.size() > 0)
            {
                for (Iterator it = sportRecords.iterator(); it
                        .hasNext();)
                {
                    SportRecord tsim = (SportRecord)it.next();
                    LogUtil.logInfo(TAG, "tsim.dis: " + tsim.totalDistance);
                }
            }
            // Only type 0 sets a title; other types keep whatever the layout already shows.
            switch (type)
            {
            case 0:
                titleView.setText(R.string.STR_BENCHMARK);
                break;
            case 1:
            default:
                break;
            }
            
            // Sizes are zero until layout, so all drawing waits for chartLayout's global layout
            // pass; each setData call registers its own listener.
            chartLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener()
                            {
                                @Override
                                public void onGlobalLayout()
                                {
                                    LogUtil.logInfo(
                                            TAG,
                                            "mRlayDrawZone width: %d, height: %d",
                                            chartLayout.getWidth(),
                                            chartLayout.getHeight());
                                    drawZoneHeight = chartLayout.getHeight();
                                    drawZoneWidth = chartLayout.getWidth();
                                    
                                    // Example: a height of 600 px with margins of 100 and 60 px
                                    // gives a plot of 440 px.
                                    chartHeight = drawZoneHeight - BOTTOM_MARGIN
                                            - TOP_MARGIN;
                                    columnWidth = drawZoneWidth / 7;
                                    
                                    // generate points
                                    generatePoints(type);
                                    // Order matters here. generatePoints fills dayStats, barPoints
                                    // and maxValue, which every later call reads. Children draw in
                                    // the order they are added, so the axis strips sit under the
                                    // curve, and the curve sits under the bars, dots and labels.
                                    addAxisDots();
                                    addCurve(type);
                                    drawBars(type);
                                    addValueLabels(type);
                                    addDateLabels();
                                    
                                    // Removing itself makes this listener build the chart once;
                                    // without it, every later layout pass would add another full
                                    // set of child views.
                                    chartLayout.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(
                                                    this);
                                }
                            });
        }
    }
    
    /**
     * Builds the per-day totals of the current week and the chart points
     * for the selected type.
     */
    private void generatePoints(final int type)
    {
        LogUtil.logInfo(TAG, "generatePoints is in");
        // New lists, so a repeat call does not append to the previous entries.
        dayStats = new ArrayList();
        barPoints = new ArrayList();
        
        // Start of this week's Monday in seconds; day i then covers monMs + 86400 * i up to 86399
        // seconds later.
        long monMs = DateUtils.getMondayStartSeconds(DateUtils
                .getTodayBeginSeconds());
        long dayStamp;
        
        for (int i = 0; i < 7; i++)
        {
            DayStat f = new DayStat();
            dayStamp = monMs + 86400 * i;
            
            f.dayStart = dayStamp;
            // Days after today are zeroed without scanning records; today and earlier days are
            // summed by accumulateRange.
            if (f.dayStart > DateUtils.getTodayBeginSeconds())
            {
                f.groupOneValue = 0;
                f.groupTwoValue = 0;
                f.groupThreeValue = 0;
                f.groupOtherValue = 0;
                f.total = 0;
            }
            else
            {
                // The end is inclusive and one second before the next day starts, so a record
                // starting exactly at midnight counts only for the new day.
                long dayEnd = f.dayStart + 86400 - 1;
                f.groupOneValue = 0;
                f.groupTwoValue = 0;
                f.groupThreeValue = 0;
                f.groupOtherValue = 0;
                f.total = 0;
                accumulateRange(f.dayStart, dayEnd, f);
            }
            
            dayStats.add(f);
        }
        
        // Type mapping used here and in the point loop: 0 reads groupOtherValue, 1 groupTwoValue,
        // 2 groupThreeValue, 3 groupOneValue; any other type leaves max at 0.
        float max = 0;
        for (Iterator it = dayStats.iterator(); it.hasNext();)
        {
            float curVal = 0;
            DayStat f = (DayStat)it.next();
            switch (type)
            {
            case 0:
                curVal = f.groupOtherValue;
                break;
            case 1:
                curVal = f.groupTwoValue;
                break;
            case 2:
                curVal = f.groupThreeValue;
                break;
            case 3:
                curVal = f.groupOneValue;
                break;
            default:
                break;
            }
            
            if (curVal > max)
            {
                max = curVal;
            }
        }
        
        // The added 20 keeps the tallest day below the plot top; if every day is zero or the type
        // is unknown, maxValue becomes 20 and no points are made.
        maxValue = (int)max + 20;
        LogUtil.logInfo(TAG, "CalMax:%d", maxValue);
        
        DayStat f;
        float bubbleValue;
        for (int i = 0; i < 7; i++)
        {
            f = (DayStat)dayStats.get(i);
            switch (type)
            {
            case 0:
                bubbleValue = f.groupOtherValue;
                break;
            case 1:
                bubbleValue = f.groupTwoValue;
                break;
            case 2:
                bubbleValue = f.groupThreeValue;
                break;
            case 3:
                bubbleValue = f.groupOneValue;
                break;
            default:
                bubbleValue = 0;
                break;
            }
            
            // Values of 1 or less get no point, so they get no bar, no dot and no place on the
            // curve.
            if (bubbleValue > 1)
            {
                Point curPoint = new Point();
                // Centre of column i; e.g. columnWidth 142 and i 2 give 284 + 71 = 355.
                curPoint.x = i * columnWidth + columnWidth / 2;
                // y grows downward, so the value is measured up from the baseline at TOP_MARGIN +
                // chartHeight, using float division because bubbleValue is a float. Example:
                // chartHeight 440, maxValue 120 and value 100 give 366 px, so y = TOP_MARGIN + 74.
                curPoint.y = TOP_MARGIN + chartHeight
                        - (int)(bubbleValue / maxValue * chartHeight);
                LogUtil.logInfo(TAG, "CalMax:%d, bubblevalue:%f", maxValue,
                        bubbleValue);
                barPoints.add(curPoint);
            }
        }
    }
    
    private void accumulateRange(long start, long end, DayStat f)
    {
        LogUtil.logInfo(TAG, "getSingleBsm is in");
        // With no records the DayStat keeps the zeros set by the caller, and total is not
        // recomputed.
        if ((sportRecords != null) && (sportRecords.size() > 0))
        {
            for (Iterator it = sportRecords.iterator(); it.hasNext();)
            {
                SportRecord volume = (SportRecord)it.next();
                
                // Both ends are inclusive, and only a record's startTime decides its day, however
                // long it runs.
                if ((volume.startTime >= start) && (volume.startTime <= end))
                {
                    // Each record is added to the first group it matches only, checked in the
                    // order one, two, three, other.
                    if (isGroupOne(volume))
                    {
                        f.groupOneValue += volume.totalDistance;
                    }
                    else if (isGroupTwo(volume))
                    {
                        f.groupTwoValue += volume.totalDistance;
                    }
                    else if (isGroupThree(volume))
                    {
                        f.groupThreeValue += volume.totalDistance;
                    }
                    else if (isGroupOther(volume))
                    {
                        // The other group sums totalCalories, while groups one to three sum
                        // totalDistance.
                        f.groupOtherValue += volume.totalCalories;
                    }
                }
            }
            // Sums the four group fields, so the calorie sum is added to the distance sums.
            f.total = f.groupOneValue + f.groupTwoValue + f.groupThreeValue
                    + f.groupOtherValue;
        }
    }
    
    private boolean isGroupOne(SportRecord rec)
    {
        // Membership is decided by fixed trailType codes; no code appears in more than one of the
        // three lists.
        return ((rec.trailType == 9001) || (rec.trailType == 9013)
                || (rec.trailType == 9004) || (rec.trailType == 9005));
    }
    
    private boolean isGroupTwo(SportRecord rec)
    {
        return ((rec.trailType == 9006) || (rec.trailType == 9007));
    }
    
    private boolean isGroupThree(SportRecord rec)
    {
        return (rec.trailType == 9016);
    }
    
    private boolean isGroupOther(SportRecord rec)
    {
        // True for every code outside the three lists; accumulateRange reaches it only after those
        // three checks have failed.
        return (!isGroupOne(rec) && !isGroupTwo(rec) && !isGroupThree(rec));
    }
    
    /**
     * add curve
     * 
     * @param type
     *            0--calorie 1--distance 2--altitude 3--step
     */
    private void addCurve(final int type)
    {
        // No curve is added when no day has a value above 1.
        if (barPoints != null)
        {
            if (barPoints.size() > 0)
            {
                LogUtil.logInfo(TAG, "marrPoint.size is " + barPoints.size());
                GradientCurveView lineChartView = new GradientCurveView(context);
                RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                lineChartView.setLayoutParams(para);
                // The curve view gets the same list object, so it reads exactly the points
                // generatePoints just built.
                lineChartView.points = barPoints;
                
                // Uses the same colour as the bars and dot rings for this type.
                lineChartView.strokeColor = getColorForType(type);
                lineChartView.strokeWidth = DisplayUtils.dpToPx(1.0F);
                lineChartView.sampleDistance = 0.5f;
                chartLayout.addView(lineChartView);
                lineChartView.invalidate();
            }
        }
    }
    
    private void addValueLabels(final int type)
    {
        // Adds one label per day with a positive value, centred in its column inside the top
        // strip. Types 1 to 3 are divided by 1000 and shown with two decimals, and type 0 as a
        // whole number; e.g. groupTwoValue 2500 with type 1 shows "2.50".
        if ((dayStats != null) && (dayStats.size() > 0))
        {
            DayStat f;
            float value;
            TextView dateText;
            RelativeLayout.LayoutParams dateParams;
            for (int i = 0; i < 7; i++)
            {
                f = (DayStat)dayStats.get(i);
                value = 0;
                switch (type)
                {
                case 0:
                    value = f.groupOtherValue;
                    break;
                case 1:
                    value = f.groupTwoValue / 1000f;
                    break;
                case 2:
                    value = f.groupThreeValue / 1000f;
                    break;
                case 3:
                    value = f.groupOneValue / 1000f;
                    break;
                default:
                    value = 0;
                    break;
                }
                // Labels need only a value above 0, while points need a value above 1, so a day
                // with a value up to 1 gets a label but no point.
                if (value > 0)
                {
                    dateText = new TextView(context);
                    
                    dateParams = new RelativeLayout.LayoutParams(columnWidth,
                            TOP_MARGIN);
                    dateParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // There is no horizontal rule, so this margin alone places the label for
                    // column i at columnWidth * i from the left edge.
                    dateParams.leftMargin = columnWidth * i;
                    dateText.setLayoutParams(dateParams);
                    dateText.setTextColor(getResources().getColor(R.color.black));
                    if (type == 0)
                    {
                        dateText.setText(String.format("%d", (int)value));
                    }
                    else
                    {
                        dateText.setText(String.format("%.2f", value));
                    }
                    dateText.setTextSize(12);
                    dateText.setGravity(Gravity.CENTER);
                    chartLayout.addView(dateText);
                }
            }
        }
    }
    
    private void addDateLabels()
    {
        TextView dateText;
        
        RelativeLayout.LayoutParams dateParams;
        DayStat f;
        String dateStr;
        for (int i = 0; i < 7; i++)
        {
            // Reads dayStats by index 0 to 6, so generatePoints must have run first.
            f = (DayStat)dayStats.get(i);
            // Two lines: the weekday letter, then the day of the month.
            dateStr = TimeFormat.getWeekdayLetter(f.dayStart) + "\n"
                    + String.valueOf(DateUtils.getDayOfMonth(f.dayStart));
            dateText = new TextView(context);
            
            dateParams = new RelativeLayout.LayoutParams(columnWidth,
                    BOTTOM_MARGIN);
            dateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dateParams.leftMargin = columnWidth * i;
            dateText.setLayoutParams(dateParams);
            // Future days are drawn in black; today and earlier days use text_color_special.
            if (f.dayStart > DateUtils.getTodayBeginSeconds())
            {
                dateText.setTextColor(getResources().getColor(
                        R.color.black));
            }
            else
            {
                dateText.setTextColor(getResources().getColor(
                        R.color.text_color_special));
            }
            dateText.setText(dateStr);
            dateText.setTextSize(12);
            dateText.setGravity(Gravity.CENTER);
            chartLayout.addView(dateText);
        }
    }
    
    private void addAxisDots()
    {
        ImageView imgDot;
        RelativeLayout.LayoutParams dotParams;
        for (int i = 0; i < 7; i++)
        {
            imgDot = new ImageView(context);
            
            // Each strip is 8dp wide and chartHeight tall, raised by BOTTOM_MARGIN so it covers
            // exactly the plot area, and centred on the same column centre as the points.
            dotParams = new RelativeLayout.LayoutParams(
                    DisplayUtils.dpToPx(8.0F), chartHeight);
            dotParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dotParams.bottomMargin = BOTTOM_MARGIN;
            dotParams.leftMargin = i * columnWidth + columnWidth / 2
                    - DisplayUtils.dpToPx(8.0F) / 2;
            imgDot.setLayoutParams(dotParams);
            imgDot.setImageResource(R.drawable.shape_stroke_widget_grey);
            chartLayout.addView(imgDot);
        }
    }
    
    private void drawBars(final int type)
    {
        if (barPoints != null)
        {
            if (barPoints.size() > 0)
            {
                View imgBar;
                RelativeLayout.LayoutParams barParams;
                for (Iterator point = barPoints.iterator(); point.hasNext();)
                {
                    Point curPoint = (Point)point.next();
                    imgBar = new View(context);
                    
                    // The height equals the pixel value from generatePoints, since chartHeight - y
                    // + TOP_MARGIN undoes the y formula; in the earlier example, y = TOP_MARGIN +
                    // 74 gives a bar 366 px tall.
                    barParams = new RelativeLayout.LayoutParams(
                            DisplayUtils.dpToPx(2.0F), chartHeight - curPoint.y
                                    + TOP_MARGIN);
                    barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // Bottom-aligned and raised by BOTTOM_MARGIN, so the bar rises from the plot
                    // baseline to the point.
                    barParams.bottomMargin = BOTTOM_MARGIN;
                    barParams.leftMargin = curPoint.x - DisplayUtils.dpToPx(2.0F) / 2;
                    imgBar.setLayoutParams(barParams);
                    imgBar.setBackgroundColor(getColorForType(type));
                    chartLayout.addView(imgBar);
                    
                    ClingDotView point_mark = new ClingDotView(context, null);
                    
                    // An 8dp ring centred on the point; with no alignment rules, its margins are
                    // measured from the top-left corner of chartLayout.
                    RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(
                            DisplayUtils.dpToPx(8.0F), DisplayUtils.dpToPx(8.0F));
                    dotParams.leftMargin = curPoint.x - DisplayUtils.dpToPx(8.0F) / 2;
                    dotParams.topMargin = curPoint.y - DisplayUtils.dpToPx(8.0F) / 2;
                    point_mark.setLayoutParams(dotParams);
                    point_mark.setFillColor(Color.WHITE);
                    point_mark.setRingColor(getColorForType(type));
                    point_mark.setRingStrokeWidth(DisplayUtils.dpToPx(2.0F));
                    chartLayout.addView(point_mark);
                    point_mark.invalidate();
                }
            }
        }
    }
    
    private int getColorForType(final int type)
    {
        // Any type outside 0 to 3 keeps this calories colour.
        int retColor = getResources().getColor(R.color.sport_calories);
        switch (type)
        {
        case 0:
            retColor = getResources().getColor(R.color.sport_calories);
            break;
        case 1:
            retColor = getResources().getColor(R.color.sport_distance);
            break;
        case 2:
            retColor = getResources().getColor(R.color.sport_altitude);
            break;
        case 3:
            retColor = getResources().getColor(R.color.sport_step);
            break;
        }
        return retColor;
    }
}
