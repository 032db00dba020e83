/*
 * Draws a running-total step chart for one day and the day before it, on a shared grid. initChart
 * reads both days' step totals to choose a vertical scale in 5000-step gridlines, and it loads the
 * two badge bitmaps. onDraw draws the grid and axis labels, then each day's curve from per-slot
 * step data, ending in a badge that shows that day's total. setDaytime switches the day and
 * recomputes the scale.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.tortavia.cling.R;

import app.util.DateUtils;
import app.util.DisplayUtils;

import app.util2.ClingCommonUtil;

import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Locale;

public class DailyStatsStepsView extends View {

    /**
     * Chart geometry in pixels, plus maxValue, the step count at the top gridline; baselineY is
     * set in onDraw before the curves use it.
     */
    float leftMargin, topPadding, chartHeight, viewWidth, maxValue, baselineY;
    int gridLineCount;
    /**
     * Start of the charted day in seconds; this runs before the constructor body, so initChart
     * sees today.
     */
    private long daytime = DateUtils.getTodayBeginSeconds();
    private final int stepsPerGridLine = 5000;
    /**
     * Used as the minimum gridline count.
     */
    private final int visibleDayCount = 3;

    Bitmap todayBitmap;
    Bitmap yesterdayBitmap;

    public DailyStatsStepsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    /**
     * Draws a badge bitmap with the step total written on it as a whole number.
     */
    private void drawDayBadge(Canvas canvas, float left, float top, double stepValue, Bitmap bitmap,
                              Paint paint) {
        int textSize = DisplayUtils.dpToPx(12);
        canvas.drawBitmap(bitmap, left, top, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        String valueString = String.format(Locale.US, "%.0f", stepValue);
        canvas.drawText(valueString, left + DisplayUtils.dpToPx(5), top + textSize - DisplayUtils.dpToPx(1), paint);
    }

    /**
     * Draws one day as a running total: each slot adds its steps, and the line moves one x step
     * right and rises by the scaled total, capped at chartHeight. The x step is the usable width
     * divided by 240, and at most 241 entries are read. With no data the badge sits at the left
     * baseline showing 0.
     */
    private void drawStepsCurve(Canvas canvas, ArrayList stepsData, Bitmap bitmap, int color,
                                Paint paint) {
        float stepValue = 0.0f;
        float x1 = leftMargin;
        float y1 = baselineY;
        float x2;
        float y2;
        float stepSize = ((DailyStatsStepsView.this.viewWidth - (2 * x1)) / 240);
        float stepValueAbsolute;
        paint.setColor(color);
        paint.setStrokeWidth(6.0f);

        if (stepsData != null && stepsData.size() > 0) {
            for (int i = 0; i < stepsData.size() && i <= 240; i++) {
                stepValue += Float.parseFloat(stepsData.get(i).toString());
                // For example, a chartHeight of 600 px, a maxValue of 15000 and a running total of
                // 5000 give a rise of 200 px.
                stepValueAbsolute = (this.chartHeight * stepValue / maxValue);
                stepValueAbsolute = (stepValueAbsolute <= this.chartHeight) ? stepValueAbsolute : this.chartHeight;

                x2 = x1 + stepSize;
                y2 = baselineY - stepValueAbsolute;
                canvas.drawLine(x1, y1, x2, y2, paint);
                x1 = x2;
                y1 = y2;
            }
        }

        // The offsets place the bitmap's bottom-right corner on the curve's end point.
        drawDayBadge(canvas, x1 - bitmap.getWidth(), y1 - bitmap.getHeight(), stepValue, bitmap, paint);
    }


    /**
     * Sets the scale: gridlines = larger daily total / 5000 + 2, with at least 3, and maxValue =
     * (gridlines - 1) * 5000. For example, 12300 steps gives 4 lines and a top of 15000, and no
     * steps gives 3 lines and a top of 10000.
     */
    private void initChart() {
        int stepsOfTodayAndYesterday;

        leftMargin = DisplayUtils.dpToPx(5);
        topPadding = DisplayUtils.dpToPx(18);
        viewWidth = DisplayUtils.getDisplayMetrics().widthPixels;
        chartHeight = DisplayUtils.dpToPx(240);
        maxValue = 25000;
        gridLineCount = 6;

        DatabaseHelper statsDatabase = DatabaseHelper.getInstance();
        long todayStart = daytime;
        // Inclusive end of the day, one second before the next day starts.
        long todayEnd = todayStart + 24 * 3600 - 1;
        long yesterdayStart = daytime - 24 * 3600;
        long yesterdayEnd = todayStart - 1;
        int yesterdayStepTotal = statsDatabase.getTotalSteps(yesterdayStart, yesterdayEnd);
        int todayStepTotal = statsDatabase.getTotalSteps(todayStart, todayEnd);

        stepsOfTodayAndYesterday = yesterdayStepTotal > todayStepTotal ? yesterdayStepTotal : todayStepTotal;

        gridLineCount = (stepsOfTodayAndYesterday / stepsPerGridLine) + 2;

        if (gridLineCount < visibleDayCount) {
            gridLineCount = visibleDayCount;
        }

        maxValue = (gridLineCount - 1) * stepsPerGridLine;

        Context currentAppContext = ClingCommonUtil.getAppContext();

        todayBitmap = ((BitmapDrawable) (currentAppContext.getResources().getDrawable(R.drawable.icon_daysteps_red))).getBitmap();
        yesterdayBitmap = ((BitmapDrawable) (currentAppContext.getResources().getDrawable(R.drawable.icon_daysteps_yellow))).getBitmap();
    }

    /**
     * Grid rows run from maxValue at the top to 0 on the baseline; only the inner rows get labels,
     * each showing maxValue - i * 5000.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // initChart keeps gridLineCount at 3 or more, so this never divides by zero.
        float yDelta = chartHeight / (gridLineCount - 1);

        Paint paint = new Paint();
        paint.setColor(Color.argb(180, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0F);
        paint.setAntiAlias(true);
        paint.setTextSize(DisplayUtils.dpToPx(10));

        // Set before drawStepsCurve, which starts each curve here.
        baselineY = topPadding + chartHeight + 1;
        for (int i = 0; i < gridLineCount; i++) {
            float yPos = topPadding + i * yDelta + 1;
            paint.setColor(Color.GRAY);
            canvas.drawLine(leftMargin, yPos, viewWidth - (2 * leftMargin), yPos, paint);

            if (i > 0 && i < gridLineCount - 1) {
                String stepCountString = String.format(Locale.US, "%.0f", (maxValue - i * stepsPerGridLine));
                paint.setColor(Color.LTGRAY);
                canvas.drawText(stepCountString, leftMargin, yPos - 4, paint);
            }

        }

        paint.setColor(Color.LTGRAY);
        canvas.drawText(ClingCommonUtil.getAppContext().getResources().getString(R.string.daychart_xaxis_00), leftMargin, baselineY + DisplayUtils.dpToPx(10), paint);
        canvas.drawText(ClingCommonUtil.getAppContext().getResources().getString(R.string.daychart_xaxis_12), (viewWidth / 2) - DisplayUtils.dpToPx(8), baselineY + DisplayUtils.dpToPx(10), paint);
        canvas.drawText(ClingCommonUtil.getAppContext().getResources().getString(R.string.daychart_xaxis_23), viewWidth - leftMargin * 4, baselineY + DisplayUtils.dpToPx(10), paint);

        // chart type 3: steps
        ArrayList yesterdayStepsData = ClingCommonUtil.buildChartByType(3, daytime - 24 * 3600, 0, 6, false);
        // The previous day is drawn first, so today's curve is painted over it.
        drawStepsCurve(canvas, yesterdayStepsData, yesterdayBitmap, ClingCommonUtil.getAppContext().getResources().getColor(R.color.chart_yellow), paint);

        ArrayList todayStepsData = ClingCommonUtil.buildChartByType(3, daytime, 0, 6, false);
        drawStepsCurve(canvas, todayStepsData, todayBitmap, ClingCommonUtil.getAppContext().getResources().getColor(R.color.chart_red), paint);

        super.onDraw(canvas);
    }


    /**
     * Does not invalidate the view; call invalidate afterwards to redraw it.
     */
    public void setDaytime(long daytime) {
        this.daytime = DateUtils.getDayBeginSeconds(daytime);
        initChart();
    }
}
