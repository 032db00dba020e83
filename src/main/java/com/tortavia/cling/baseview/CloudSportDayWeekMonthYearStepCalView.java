/*
 * Draws a bar chart of HealthRecord totals, either steps or calories, with one column per hour,
 * weekday, day of the month or month. A flag follows horizontal drags and shows the value of the
 * column under the finger. setData stores the chart and value kinds and finds the largest value.
 * It then posts a rebuild that clears chartLayout, adds an axis-label column, sizes the columns
 * from the layout's measured size, adds one column per record and places the flag at screen
 * center. The touch listener and the rebuild share dataList, unitWidth and maxValue, so the flag
 * reads whatever the last rebuild set.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.HealthRecord;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CloudSportDayWeekMonthYearStepCalView extends ClingBaseView {
    private static final String logTag = "CloudSportDayWeekMonthYearStepCalView";
    /**
     * Height kept below the chart's base line for the column labels; the grid line, bars and zero
     * label are all measured up from it.
     */
    public final static int barBottomMargin = DisplayUtils.dpToPx(30);
    /**
     * Space left above the height that maxValue maps to; the top axis label sits this far below
     * the top of the layout.
     */
    public final static int chartTopMargin = DisplayUtils.dpToPx(40);
    /**
     * Width of the axis-label column at the left of chartLayout; it is subtracted from the drawing
     * width and from touch x before mapping to a column.
     */
    public final static int labelWidth = DisplayUtils.dpToPx(20);
    public final static int labelHeight = DisplayUtils.dpToPx(20);

    private float lastTouchX;
    private float lastTouchY;
    private int drawWidth;
    private int drawHeight;
    /**
     * Pixel height that maxValue maps to: the measured chart height minus the bottom and top
     * margins.
     */
    private int drawLineHeight;
    /**
     * Width of one column: drawWidth divided by unitCount, with the remainder dropped.
     */
    private int unitWidth;
    private int unitCount;
    // 0-day, 1-week, 2-month, 3-year
    private int chartType = 0;
    private int valueType = 0;//0-step, 1-calories
    /**
     * Read only for a month chart, to find how many day columns to make.
     */
    private long dateMillis = 0;
    /**
     * Records in column order, one per column; each read casts to HealthRecord.
     */
    private ArrayList dataList = new ArrayList<HealthRecord>();
    private SportChartFlagView flagView;
    private View rootView = null;


    /**
     * 统计图轴标最大值
     */
    private int maxValue = 0;

    private LinearLayout chartLayout = null;

    /**
     * Keeps the previous touch point so each move can be classed as horizontal or vertical. A
     * horizontal move shifts the flag and keeps the parent from taking the gesture; a vertical one
     * lets the parent have it.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            float curX = event.getX();
            float curY = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Falls through to store the start point, so the first move is measured from
                    // it.
                    break;

                case MotionEvent.ACTION_UP:
                    // Returns before the point is stored; the zeroed values are replaced on the
                    // next down.
                    lastTouchX = lastTouchY = 0;
                    return true;

                case MotionEvent.ACTION_MOVE:


                    LogUtil.logInfo(logTag, "chart touch: %.1f, raw:%.1f, precision=%.3f", event.getX(), event.getRawX(), event.getXPrecision());

                    float distanceX = Math.abs(curX - lastTouchX);
                    float distanceY = Math.abs(curY - lastTouchY);
                    LogUtil.logInfo(logTag, "distanceX: %.1f, distanceY:%.1f", distanceX, distanceY);


                    // Ties count as horizontal; for example, a move of 12 px across and 5 px down
                    // moves the flag.
                    if (distanceX >= distanceY) {
                        updateFlag(event.getX());
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    break;

                default:
                    // Other actions, such as cancel, are consumed without updating the stored
                    // point.
                    return true;
            }
            lastTouchX = curX;
            lastTouchY = curY;
            return true;
        }
    };


    /**
     * Half the screen width in pixels, used both as the flag's start position and as the point
     * where updateFlag switches the flag's side.
     */
    private float getFlagCenterXPos() {
        /*
         * Screen center x; the flag view is placed at the screen center.
		 */
        int centPosX = DeviceState.getInstance().displayMetrics.widthPixels / 2;
        return centPosX;
    }

    /**
     * Styles the flag and places it at screen center. Call this after the columns exist, since
     * updateFlag reads dataList and unitWidth to pick the record shown.
     */
    public void initFlag() {
        flagView.setFlagMarginBottom(barBottomMargin);
        flagView.setImgvFlagRes(R.drawable.ttlayout_bg_243);
        flagView.setTextSize(9);
        flagView.setTextLeftPadding(0, 10, 0, 10);
        flagView.setTextRightPadding(0, 10, 0, 10);
        updateFlag(getFlagCenterXPos());
    }

    /**
     * Sets maxValue to the largest step or calorie total, starting from 0, so empty or all-zero
     * data leaves it at 0; calories are truncated to int when stored. A null list keeps the
     * previous maxValue.
     */
    private void getMax() {
        if (dataList == null) return;

        maxValue = 0;
        if (valueType == 0) {
            for (Iterator iterator = dataList.iterator(); iterator.hasNext(); ) {
                HealthRecord sr = (HealthRecord) iterator.next();
                if (sr.stepTotal > maxValue) maxValue = sr.stepTotal;
            }
        } else if (valueType == 1) {
            for (Iterator iterator = dataList.iterator(); iterator.hasNext(); ) {
                HealthRecord sr = (HealthRecord) iterator.next();
                if (sr.caloriesTotal > maxValue) maxValue = (int) sr.caloriesTotal;
            }
        }

    }

    /**
     * Adds one unitWidth column per record; unlike the other kinds it passes a 1-based index, so
     * the hour labels run 1 to 24.
     */
    private void drawHourBars() {
        LogUtil.logInfo(logTag, "arrData.size() is " + dataList.size());
        LogUtil.logInfo(logTag, "DataMax is " + maxValue);

        for (int i = 0; i < dataList.size(); i++) {
            int iValue = 0;

            HealthRecord dtdm = (HealthRecord) dataList.get(i);
            RelativeLayout a = new RelativeLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(unitWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            a.setLayoutParams(lp);

            if (valueType == 0) iValue = dtdm.stepTotal;
            else if (valueType == 1) iValue = (int) dtdm.caloriesTotal;
            drawBar(a, iValue, i + 1);

            chartLayout.addView(a);
        }


    }

    /**
     * Fills one column with a grid line at the base, a bar and dot scaled to maxValue, a scale
     * image the full zone height, and a label under the base line chosen by chartType.
     */
    private void drawBar(RelativeLayout a, int iValue, int i) {
        String sLabel;
        int indexXValue = valueType;

		/*
         *  iValue / DataMax = LineHeight / DataLineZoneHeight
		 */
        int iLineHeight = (int) ((float) iValue / (float) maxValue * (float) drawLineHeight);
        LogUtil.logInfo(logTag, "value:%d,DataMax:%d,LineHeight:%d", iValue, maxValue, iLineHeight);

        //draw base line
        View vBarBase = new View(context);
        RelativeLayout.LayoutParams lpBaseLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        lpBaseLine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpBaseLine.bottomMargin = barBottomMargin;
        vBarBase.setLayoutParams(lpBaseLine);
        vBarBase.setBackgroundColor(getResources().getColor(
                R.color.color0_grid));
        a.addView(vBarBase);

        if (iLineHeight > 0) {
            //draw line bar
            View vBar = new View(context);
            RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(2), iLineHeight); //2个dip宽
            lpLine.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lpLine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lpLine.bottomMargin = barBottomMargin;
            vBar.setBackgroundColor(getResources().getColor(ClingCommonUtil.getColorByIndexW(indexXValue)));
            vBar.setLayoutParams(lpLine);
            a.addView(vBar);
        }


        if (iLineHeight > 0) {
            //draw bar dot
            ClingDotView vBarDot = new ClingDotView(context, null);
            RelativeLayout.LayoutParams lpBarDot = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8));
            lpBarDot.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lpBarDot.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The 8 dp dot is centered on the bar's top: the margin adds the bar height and
            // subtracts half the dot, 4 dp.
            lpBarDot.bottomMargin = barBottomMargin + iLineHeight - DisplayUtils.dpToPx(4);
            vBarDot.setRingColor(getResources().getColor(ClingCommonUtil.getColorByIndexW(indexXValue)));
            vBarDot.setFillColor(getResources().getColor(R.color.color15_white));
            vBarDot.setRingStrokeWidth(DisplayUtils.dpToPx(2f));
            vBarDot.setLayoutParams(lpBarDot);
            a.addView(vBarDot);
        }

        ImageView iv = new ImageView(context);
        RelativeLayout.LayoutParams lpSeparateRow = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(8), drawLineHeight);
        lpSeparateRow.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpSeparateRow.bottomMargin = barBottomMargin;
        lpSeparateRow.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iv.setLayoutParams(lpSeparateRow);
        iv.setImageResource(R.drawable.scale_65);
        a.addView(iv);

        TextView tv = new TextView(context);
        // Week passes index+1 to the weekday-name lookup, year shows index+1 as the month number,
        // and any other kind gets an empty label.
        if (chartType == 0) {
            // The day chart receives 1 to 24: odd hours get a number and even ones the filler
            // string, so 1 shows "1" and 2 shows the filler.
            if (i % 2 == 1)
                sLabel = String.valueOf(i);
            else sLabel = getResources().getString(R.string.dotdotdot);
        } else if (chartType == 1) sLabel = TimeFormat.getShortWeekdayName(i + 1);
        else if (chartType == 2) {
            // Month indexes arrive 0-based and are shifted to day numbers before the odd/even
            // test, so day 1 is numbered and day 2 gets the filler.
            i = i + 1;
            if (i % 2 == 1) sLabel = String.valueOf(i);
            else {
                sLabel = getResources().getString(R.string.dotdotdot);
            }
        } else if (chartType == 3) sLabel = "" + (i + 1);
        else
            sLabel = "";

        tv.setText(sLabel);
        // The two kinds with many columns get the smaller text.
        if (chartType == 0 || chartType == 2)
            tv.setTextSize(8);
        else tv.setTextSize(12);

        // The label box is barBottomMargin tall at the bottom, so it fills the space under the
        // base line.
        RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(30), barBottomMargin);
        lpText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(lpText);
        a.addView(tv);
    }

    /**
     * Week, month and year columns pass the 0-based index; drawBar derives each label number from
     * it.
     */
    private void drawWeekBars() {
        for (int i = 0; i < dataList.size(); i++) {
            int iValue = 0;

            HealthRecord dtdm = (HealthRecord) dataList.get(i);
            RelativeLayout a = new RelativeLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(unitWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            a.setLayoutParams(lp);
            if (valueType == 0) iValue = dtdm.stepTotal;
            else if (valueType == 1) iValue = (int) dtdm.caloriesTotal;


            drawBar(a, iValue, i);

            chartLayout.addView(a);
        }
    }

    private void drawMonthBars() {
        for (int i = 0; i < dataList.size(); i++) {
            int iValue = 0;

            HealthRecord dtdm = (HealthRecord) dataList.get(i);
            RelativeLayout a = new RelativeLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(unitWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            a.setLayoutParams(lp);

            if (valueType == 0) iValue = dtdm.stepTotal;
            else if (valueType == 1) iValue = (int) dtdm.caloriesTotal;


            drawBar(a, iValue, i);

            chartLayout.addView(a);
        }
    }

    private void drawYearBars() {
        for (int i = 0; i < dataList.size(); i++) {
            int iValue = 0;

            HealthRecord dtdm = (HealthRecord) dataList.get(i);
            RelativeLayout a = new RelativeLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(unitWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            a.setLayoutParams(lp);

            if (valueType == 0) iValue = dtdm.stepTotal;
            else if (valueType == 1) iValue = (int) dtdm.caloriesTotal;


            drawBar(a, iValue, i);

            chartLayout.addView(a);
        }
    }

    /**
     * Any chartType other than 0 to 3 adds no columns.
     */
    private void drawChart() {
        switch (chartType) {
            case 0:
                drawHourBars();
                break;
            case 2:
                drawMonthBars();
                break;
            case 1:
                drawWeekBars();
                break;
            case 3:
                drawYearBars();
                break;
        }
    }


    //draw the axis label column
    private void drawAxisLabels() {
        // Added to chartLayout before any column, so it sits at the left and the columns start at
        // x = labelWidth.
        RelativeLayout rrAxisLabels = new RelativeLayout(context);
        LinearLayout.LayoutParams paramThreeQuarterLine = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        rrAxisLabels.setLayoutParams(paramThreeQuarterLine);
        chartLayout.addView(rrAxisLabels);

        //0
        TextView tvZero = new TextView(context);
        RelativeLayout.LayoutParams lpZero = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        lpZero.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Subtracting half the label height centers each label on its line; here the zero label's
        // center sits at barBottomMargin.
        lpZero.bottomMargin = barBottomMargin - labelHeight / 2;
        tvZero.setLayoutParams(lpZero);
        tvZero.setGravity(Gravity.CENTER);
        tvZero.setText(String.valueOf(0));
        tvZero.setTextSize(8);
        rrAxisLabels.addView(tvZero);

        //axis max value
        TextView tvMax = new TextView(context);
        RelativeLayout.LayoutParams lpMax = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        lpMax.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Reads the measured height directly, so this works before computeLayoutSizes has run; the
        // top label sits chartTopMargin below the top, at the height maxValue maps to.
        lpMax.bottomMargin = (chartLayout.getMeasuredHeight() - chartTopMargin) - labelHeight / 2;
        tvMax.setLayoutParams(lpMax);
        tvMax.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvMax.setText(formatAxisValue(maxValue));
        tvMax.setTextSize(8);
        rrAxisLabels.addView(tvMax);

        //0.5 line
        TextView tvFullLine = new TextView(context);
        RelativeLayout.LayoutParams lpFull = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        lpFull.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpFull.bottomMargin = barBottomMargin + (chartLayout.getMeasuredHeight() - chartTopMargin - barBottomMargin) / 2 - labelHeight / 2;
        tvFullLine.setLayoutParams(lpFull);
        tvFullLine.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvFullLine.setText(formatAxisValue(maxValue / 2));
        tvFullLine.setTextSize(8);
        rrAxisLabels.addView(tvFullLine);

        //0.75-line
        TextView tv3QuaterLine = new TextView(context);
        RelativeLayout.LayoutParams lp3q = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        lp3q.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp3q.bottomMargin = barBottomMargin + ((chartLayout.getMeasuredHeight() - chartTopMargin - barBottomMargin) / 4) * 3 - labelHeight / 2;
        tv3QuaterLine.setLayoutParams(lp3q);
        tv3QuaterLine.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv3QuaterLine.setText(formatAxisValue(maxValue / 4 * 3));
        tv3QuaterLine.setTextSize(8);
        rrAxisLabels.addView(tv3QuaterLine);

        //0.25 line
        TextView tvQuaterLine = new TextView(context);
        RelativeLayout.LayoutParams lpQ = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        lpQ.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpQ.bottomMargin = barBottomMargin + ((chartLayout.getMeasuredHeight() - chartTopMargin - barBottomMargin) / 4) - labelHeight / 2;
        tvQuaterLine.setLayoutParams(lpQ);
        tvQuaterLine.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvQuaterLine.setText(formatAxisValue(maxValue / 4));
        tvQuaterLine.setTextSize(8);
        rrAxisLabels.addView(tvQuaterLine);


        TextView tvUnit = new TextView(context);
        RelativeLayout.LayoutParams lpUnit = new RelativeLayout.LayoutParams(labelWidth, barBottomMargin);
        lpUnit.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tvUnit.setLayoutParams(lpUnit);
        tvUnit.setGravity(Gravity.CENTER);
        tvUnit.setTextSize(9);
        // Unit text under the axis, one per chartType; other kinds leave it blank.
        if (chartType == 0) tvUnit.setText("时");
        else if (chartType == 1) tvUnit.setText("天");
        else if (chartType == 2) tvUnit.setText("日");
        else if (chartType == 3) tvUnit.setText("月");
        rrAxisLabels.addView(tvUnit);

    }

    /**
     * Shortens axis values by integer division. Under 10000 stays as is, 10000 to 999999 becomes
     * thousands with k (25600 gives 25k), and a million or more is divided by a million with w
     * (3200000 gives 3w). A negative value yields null.
     */
    private String formatAxisValue(int iValue) {
        String value;
        if (iValue < 0) value = null;
        else if (iValue >= 0 && iValue < 10000) value = String.valueOf(iValue);
        else if (iValue >= 10000 && iValue < 1000000) value = String.format("%dk", iValue / 1000);
        else value = String.format("%dw", iValue / 1000000);
        return value;
    }

    /**
     * Flag text: the step total with the step unit string, or calories rounded to a whole number
     * with the calorie string. Any other valueType gives an empty string.
     */
    private String formatValueText(HealthRecord dtdm, int valueType) {
        String tvvalue = "";
        if (valueType == 0)
            tvvalue = String.valueOf(dtdm.stepTotal) + getResources().getString(R.string.unit_stepper);
        else if (valueType == 1)
            tvvalue = String.format("%.0f", dtdm.caloriesTotal) + getResources().getString(R.string.tab_calorie);
        return tvvalue;
    }

    /**
     * Column under an x measured from the first column, truncated; for example, 130 px with 40 px
     * columns gives index 3.
     */
    private int xToIndex(float pxleft) {
        int index = (int) (pxleft / unitWidth);
        return index;
    }

    /**
     * Derives the drawing area from chartLayout's measured size and splits its width into
     * unitCount columns: 24 hours, 7 days, the days in dateMillis's month, or 12 months. For
     * example, a 1000 px layout with a 60 px label column leaves 940 px, and 940 / 24 gives 39 px
     * columns with 4 px unused. An unknown chartType keeps the previous unitCount and unitWidth.
     */
    private void computeLayoutSizes() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int SCREEN_WIDTH = dm.widthPixels;
        int SCREEN_HEIGHT = dm.heightPixels;

        drawWidth = chartLayout.getMeasuredWidth() - labelWidth;
        drawHeight = chartLayout.getMeasuredHeight();

        //ensure line height
        drawLineHeight = drawHeight - barBottomMargin - chartTopMargin;
        LogUtil.logInfo(logTag, "Screen width:%d, Screen height:%d,DrawZoneWidth:%d,DrawZoneHeight:%d,DrawLineZoneHeight:%d", SCREEN_WIDTH, SCREEN_HEIGHT, drawWidth, drawHeight, drawLineHeight);

        int days;
        switch (chartType) {
            case 0:
                unitCount = 24;
                unitWidth = drawWidth / unitCount;
                LogUtil.logInfo(logTag, "Screen width:%d, UnitWidth:%d", SCREEN_WIDTH, unitWidth);
                break;
            case 1:
                unitCount = 7;
                unitWidth = drawWidth / unitCount;
                LogUtil.logInfo(logTag, "Screen width:%d, UnitWidth:%d", SCREEN_WIDTH, unitWidth);
                break;
            case 2:
                days = DateUtils.getMonthDays(dateMillis);
                unitCount = days;
                unitWidth = drawWidth / unitCount;
                break;
            case 3:
                unitCount = 12;
                unitWidth = drawWidth / unitCount;
                break;
        }

    }

    /**
     * Replaces the chart contents. A null list changes only the stored kinds and date, and no
     * redraw is queued.
     */
    public void setData(long current, ArrayList arrData, int datatype, int valueType) {
        this.chartType = datatype;
        this.valueType = valueType;
        this.dateMillis = current;
        if (arrData != null) {
            this.dataList = arrData;
            if (arrData.size() > 0)
                for (Object object : arrData) {
                    HealthRecord dtdm = (HealthRecord) object;
                    LogUtil.logInfo(logTag, "arrData dtdm is " + dtdm.toString());
                }

            getMax();

            // The rebuild is queued on the view's message queue, so it reads chartLayout's
            // measured size when it runs rather than at this call. The order matters: drawChart
            // needs the sizes computeLayoutSizes sets, and initFlag needs the new columns' data.
            this.post(new Runnable() {
                @Override
                public void run() {
                    chartLayout.removeAllViews();
                    drawAxisLabels();
                    computeLayoutSizes();
                    drawChart();
                    initFlag();
                }
            });

        }
    }


    /**
     * Moves the flag to x, clamped to between labelWidth and the layout's width, and shows the
     * value of the record under it.
     */
    private void updateFlag(float CurX) {
        float curX = CurX;
        flagView.setVisibility(View.VISIBLE);
        if (curX > chartLayout.getWidth()) curX = chartLayout.getWidth();
        if (curX < labelWidth) curX = labelWidth;
        RelativeLayout.LayoutParams flagParams = (RelativeLayout.LayoutParams) flagView.getLayoutParams();
        // Subtracts getFlagSpaceLeft so that offset within the flag, rather than its left edge,
        // lines up with x.
        flagParams.leftMargin = (int) curX - flagView.getFlagSpaceLeft();
        flagView.setLayoutParams(flagParams);

        // The side flag switches at screen center: false from the center rightwards, true left of
        // it.
        if (curX >= getFlagCenterXPos()) flagView.setPos(false);
        else flagView.setPos(true);

        int index = xToIndex(curX - labelWidth);
        // the right edge of the chart maps past the last bar
        if (index >= dataList.size()) index = dataList.size() - 1;
        // An empty list leaves index at -1 here, so no text is set.
        if (index < 0) return;
        HealthRecord dtdm = (HealthRecord) dataList.get(index);
        LogUtil.logInfo(logTag, "index is " + index + ",dtdm is " + dtdm.toString());
        String value = formatValueText(dtdm, valueType);

        flagView.setText(value);
    }


    /**
     * Inflates the chart layout, binds chartLayout and flagView, and attaches the touch listener
     * to the inflated root, so drags anywhere on it drive the flag.
     */
    public CloudSportDayWeekMonthYearStepCalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.enableTag(logTag);
        this.context = context;
        this.attributes = attrs;
        rootView = LayoutInflater.from(context).inflate(R.layout.resource_trend_chart_layout, null, true);
        getViews();

        rootView.setOnTouchListener(touchListener);
        addView(rootView);

    }

    private void getViews() {
        chartLayout = (LinearLayout) rootView.findViewById(R.id.linechartv);
        flagView = (SportChartFlagView) rootView.findViewById(R.id.flagview);
    }
}
