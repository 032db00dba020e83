/*
 * Draws a day chart from minute records. setChartData builds a value list with buildChartList and
 * derives the y range, then onDraw paints three grid rules, axis labels and the data. chartType
 * picks the rendering: 2 draws bars in three height steps, 3 and 4 draw narrow bars scaled to the
 * range, and any other type draws a stepped curve, filled with a gradient for 0 and 1. Unless
 * setRetainingData(true) is called, drawChart empties the shared list after one draw. setDayTime
 * and setUsingLastNightData must come before setChartData to affect the list it builds.
 */
package com.tortavia.cling.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.model.MinuteData;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;

import view.curve.FloatPoint;

@SuppressLint("DrawAllocation")
public class MainPageChartView extends View {

    private String tag = MainPageChartView.class.getSimpleName();
    private Paint paint;
    /**
     * Elements are parsed through toString, so any element whose string form is a number works; a
     * non-numeric element makes Double.valueOf throw.
     */
    private ArrayList dataList;
    private ArrayList dataListBackup;
    /**
     * Plot bounds in pixels, recomputed on every draw as 5 dp in from each side; drawChart spreads
     * x positions between them.
     */
    private float chartLeft;
    private float chartRight;

    /**
     * Public and read at each draw; yAxisMax is overwritten by updateYAxisRange whenever
     * setChartData receives data.
     */
    public int chartType = 0;
    public int chartColor = 0;
    public int yAxisMax = 20;
    public int yAxisMin = 0;

    private long dayStart;
    /**
     * Divides the 1440 minutes of a day, so the axis has 144 slots, one per 10 minutes.
     */
    final int defaultSpacing = 10;
    /**
     * Epoch seconds used for the type 2 axis labels; at their 0 defaults onDraw draws fixed labels
     * instead.
     */
    private long startTime = 0;
    private long endTime = 0;
    private int textColor = 0xFFFFFFFF;
    private boolean useLastNightData = true;
    private boolean useTempBody = false;
    private boolean retainingData = false;

    /**
     * Plots at most interval values, where interval is 1440 / spacing slots, or the list size for
     * type 2 so its bars fill the width. Each value is clamped to yMin..yMax first. chartHeight is
     * the baseline y and yTextAreaHeight the height above it; onDraw passes the same number for
     * both.
     */
    private void drawChart(int type, int spacing, Canvas canvas, Paint paint,
            float chartHeight, float yTextAreaHeight, float yMax,
            float yMin, ArrayList srcList) {
        float screenWidth = canvas.getWidth();
        int lowColor = ClingCommonUtil.getLowLevelColor(type);
        int midColor = ClingCommonUtil.getMidLevelColor(type);
        int highColor = ClingCommonUtil.getHighLevelColor(type);

        // Types 0 and 1 use the caller's color for the curve and fill; 3 and 4 use it for every
        // level, so their bars are one color.
        if (type == 1 || type == 0) {
            lowColor = this.chartColor;
        } else if (type == 4 || type == 3) {
            lowColor = this.chartColor;
            midColor = this.chartColor;
            highColor = this.chartColor;
        }
        if (srcList != null) {
            // Keeps the divisor positive: a spacing of 0 becomes 1, giving 1440 slots.
            if (spacing < 1) {
                spacing = 1;
            }

            float interval = 1440.0f / spacing;
            if (type == 2) {
                interval = srcList.size();
            }
            paint.setColor(lowColor);
            paint.setStrokeWidth(4.0f);
            Path path = new Path();
            // E.g. with 144 slots and 200 values only the first 144 are drawn; with 50 values all
            // 50 are.
            int displayLimit = (int) Math.min(srcList.size(), interval);
            float xPosition = 0;
            FloatPoint currentPoint = null;
            boolean isFirstPoint = true;
            float preYPosition = 0;

            for (int i = 0; i < displayLimit; i++) {
                double value = Double.valueOf(srcList.get(i)
                        .toString()).doubleValue();
                if (value > yMax) {
                    value = yMax;
                }

                if (value < yMin) {
                    value = yMin;
                }

                if (type == 2) {
                    // one bar per value, height by level
                    float barWidth = (chartRight - chartLeft) / interval;
                    float left = i * barWidth + chartLeft + 0.0001F;
                    float right = barWidth + left + 0.0001F;

                    if (left > chartRight)
                        break;

                    if (right > chartRight) {
                        right = chartRight;
                    }

                    // Values at or below 0.5 draw no bar; above 2.5 draw nearly full height in the
                    // high color, above 1.5 half height in the mid color, otherwise a quarter in
                    // the low color. E.g. 2.0 gives a half-height mid bar.
                    if (value > 0.5d) {
                        float deltaHeight;
                        int color;
                        if (value > 2.5d) {
                            deltaHeight = yTextAreaHeight - 2.0f;
                            color = highColor;
                        } else if (value > 1.5d) {
                            deltaHeight = yTextAreaHeight / 2.0f;
                            color = midColor;
                        } else {
                            deltaHeight = yTextAreaHeight / 4.0f;
                            color = lowColor;
                        }

                        paint.setColor(color);
                        canvas.drawRect(
                                new Rect((int) left,
                                        (int) (chartHeight - deltaHeight - 1.0f),
                                        (int) right,
                                        (int) chartHeight), paint);
                    }
                    continue;
                } else if (type != 3 && type != 4) {
                    // curve through the values
                    xPosition = chartLeft + i * (chartRight - chartLeft) / interval;
                    if (xPosition > chartRight) {
                        break;
                    }

                    // Maps yMin to the baseline and yMax to y 0; e.g. range 24..40 with
                    // chartHeight 89 maps 32 to 89 - 8 * 89 / 16 = 44.5.
                    float yPosition = (float) (chartHeight - (value - yMin)
                            * chartHeight / (yMax - yMin));
                    if (isFirstPoint) {
                        // Starting on the baseline gives the closed fill a vertical left edge
                        // under the first point.
                        path.moveTo(xPosition, chartHeight);
                        path.lineTo(xPosition, yPosition);
                        isFirstPoint = false;
                    }

                    // A vertex is added only when y changes or at the last value, so a run of
                    // equal values becomes one flat segment to the slot before the change,
                    // followed by a step to the new point.
                    if ((preYPosition != yPosition)
                            || (i >= displayLimit - 1)) {
                        FloatPoint point = new FloatPoint(xPosition, yPosition);
                        if (i > 0) {
                            float preXPosition = (i - 1) * (chartRight - chartLeft)
                                    / interval + chartLeft;
                            // Covers the initial 0 when no vertex has been recorded yet: the
                            // current y is used so the segment into this point is drawn level.
                            if (preYPosition < 0.1d) {
                                preYPosition = yPosition;
                            }
                            FloatPoint prePoint = new FloatPoint(preXPosition, preYPosition);
                            if (currentPoint != null) {
                                canvas.drawLine(currentPoint.x, currentPoint.y,
                                        prePoint.x, prePoint.y, paint);
                                path.lineTo(prePoint.x, prePoint.y);
                            }
                            canvas.drawLine(prePoint.x, prePoint.y, point.x,
                                    point.y, paint);
                            path.lineTo(point.x, point.y);
                        }
                        currentPoint = point;
                        preYPosition = yPosition;
                    }
                } else {
                    // narrow bars with a gap between them
                    float halfWidth = (chartRight - chartLeft) / interval / 2.0f;
                    float deltaHeight;
                    int color;
                    // Height is value / (yMax - yMin) of the area; the color is mid below the
                    // range midpoint and high from it up. E.g. range 0..150, value 60 gives 0.4 of
                    // the height in the mid color.
                    if (value >= yMax) {
                        deltaHeight = yTextAreaHeight - DisplayUtils.toPx(1.0f);
                        color = highColor;
                    } else {
                        float deltaValue = yMax - yMin;
                        if (value < deltaValue / 2.0F + yMin) {
                            deltaHeight = (float) (yTextAreaHeight * (value * 1.0d / deltaValue));
                            color = midColor;
                        } else {
                            deltaHeight = (float) (yTextAreaHeight * (value * 1.0d / deltaValue));
                            color = highColor;
                        }
                    }

                    float left = i * 1.0f * (halfWidth + halfWidth) + chartLeft;
                    float right = halfWidth + left;
                    // Bars stop once their right edge would pass 10 dp from the canvas edge, not
                    // at chartRight.
                    if (right > screenWidth - DisplayUtils.toPx(10.0f))
                        break;

                    paint.setColor(color);
                    canvas.drawRect(
                            new Rect((int) left,
                                    (int) (chartHeight - (int) deltaHeight - DisplayUtils
                                            .toPx(1.0f)),
                                    (int) right,
                                    (int) (chartHeight - DisplayUtils
                                            .toPx(1.0f))), paint);
                }
            }

            if (type == 1 || type == 0) {
                // fill the area under the curve with a fading gradient
                path.lineTo(xPosition, chartHeight);
                path.close();
                // The gradient runs from lowColor at alpha 26 of 255 at the baseline to full
                // lowColor at y 0.
                paint.setShader(new LinearGradient(0.0F, chartHeight, 0.0F, 0.0F,
                        new int[]{Color.argb(26, Color.red(lowColor), Color.green(lowColor),
                                Color.blue(lowColor)), lowColor}, null,
                        Shader.TileMode.REPEAT));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            }
        }

        // dataList is passed in here, so clearing empties it: later draws plot nothing until
        // setChartData runs again.
        if (!retainingData && srcList != null) {
            srcList.clear();
        }
    }

    /**
     * A null list leaves the range unchanged. Type 1 gets a fixed 24..40; other types keep
     * yAxisMin and set the top from maxOfStrings, given the list and a per-type figure (60 for
     * type 4, 150 for type 0, 400 otherwise), passed through roundUpToStep with a step of 50.
     */
    private void updateYAxisRange(ArrayList list) {

        if (list == null) {
            return;
        }

        if (this.chartType == 1) {
            this.yAxisMax = 40;
            this.yAxisMin = 24;
        } else {
            int dataMax;
            if (this.chartType == 4) {
                dataMax = 60;
            } else if (this.chartType == 0) {
                dataMax = 150;
            } else {
                dataMax = 400;
            }
            int step = 50;
            int maxValue = (int) ClingCommonUtil.maxOfStrings(list, (double) dataMax);
            this.yAxisMax = (int) ClingCommonUtil.roundUpToStep(step, maxValue);
        }
    }

    private void init() {
        this.paint = new Paint();
        // Defaults the day to today, so setChartData works before setDayTime has been called.
        this.dayStart = DateUtils.getTodayBeginSeconds();
        // chartLeft is skipped in the layout editor preview; onDraw recomputes it every frame
        // anyway.
        if (!isInEditMode()) {
            this.chartLeft = (float) DisplayUtils.toPx(5.0f);
        }
    }

    public MainPageChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(this.tag);
        init();
        updateYAxisRange(null);
    }

    public MainPageChartView(Context context) {
        super(context);
        LogUtil.enableTag(this.tag);
        init();
    }

    @Override
    public void onDetachedFromWindow() {
        // Dropping the lists means a reattached view shows no data until setChartData is called
        // again.
        if (this.dataList != null) {
            this.dataList.clear();
            this.dataList = null;
        }

        if (this.dataListBackup != null) {
            this.dataListBackup.clear();
            this.dataListBackup = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.paint.reset();
        // 11 dp at the bottom is kept for the x-axis labels; the plot height is the canvas height
        // less this margin.
        float vMarginLength = DisplayUtils.toPx(11.0f);
        float vSpace = 0.0f;
        float padding = 5.0f;
        float width = (float) canvas.getWidth();
        float height = (float) canvas.getHeight();
        this.chartLeft = (float) DisplayUtils.toPx(padding);
        this.chartRight = width - this.chartLeft;
        this.paint.setColor(Color.argb(180, 255, 255, 255));
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeWidth(5.0f);
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.argb(128, 255, 255, 255));
        this.paint.setStrokeWidth(1.0f);

        // Rules at 0, 1 and 2 times half the plot height; e.g. a height of 100 px with an 11 dp
        // margin of 22 px gives rules at y 0, 39 and 78.
        while (vSpace < 3.0f) {
            canvas.drawLine(this.chartLeft,
                    vSpace * (height - vMarginLength) / 2.0f,
                    this.chartRight, vSpace * (height - vMarginLength) / 2.0f,
                    this.paint);
            ++vSpace;
        }

        this.paint.setTextSize(DisplayUtils.toPx(8.0f));
        this.paint.setColor(this.textColor);
        int maxY;
        int minY;
        // Type 2 labels its axis with times and uses a fixed 0..3 range that matches the three bar
        // steps in drawChart.
        if (this.chartType == 2) {
            // If either bound is at or below this fixed epoch-second threshold, as with the 0
            // defaults, fixed 12-24-12 labels are drawn.
            if (this.startTime <= 1388505600
                    || this.endTime <= 1388505600) {
                canvas.drawText("12", this.chartLeft, height, this.paint);
                canvas.drawText("24", width / 2.0f - this.chartLeft, height, this.paint);
                canvas.drawText("12",
                        this.chartRight - (float) DisplayUtils
                                .toPx(12.0f), height, this.paint);
            } else {
                canvas.drawText(
                        DateUtils.formatHourMinute(this.startTime), this.chartLeft,
                        height, this.paint);
                // The midpoint of the window labels the middle; e.g. 22:00 to 06:00 the next day
                // gives 02:00.
                canvas.drawText(DateUtils.formatHourMinute(
                        (this.startTime + this.endTime) / 2),
                        width / 2.0f - this.chartLeft, height, this.paint);
                // An end exactly on a day boundary is labelled 24:00 instead of being formatted.
                if (this.endTime == DateUtils.getDayBeginSeconds(
                        this.endTime)) {
                    canvas.drawText("24:00", this.chartRight - (float) DisplayUtils
                            .toPx(25.0f), height, this.paint);
                } else {
                    canvas.drawText(
                            DateUtils.formatHourMinute(this.endTime),
                            this.chartRight - (float) DisplayUtils
                                    .toPx(25.0f), height, this.paint);
                }
            }

            maxY = 3;
            minY = 0;
        } else {
            canvas.drawText("0", this.chartLeft,
                    height - (float) DisplayUtils.toPx(2.0f), this.paint);
            canvas.drawText("12", width / 2.0f - this.chartLeft,
                    height - (float) DisplayUtils.toPx(2.0f), this.paint);
            canvas.drawText("24", this.chartRight - (float) DisplayUtils
                    .toPx(12.0f), height - (float) DisplayUtils
                    .toPx(2.0f), this.paint);
            // Right-edge labels show the top and the middle of the range, moved 12, 18 or 24 dp
            // left as the number reaches 3 or 4 digits. Integer math: 24..40 gives (40 - 24) / 2 +
            // 24 = 32.
            maxY = this.yAxisMax;
            minY = this.yAxisMin;
            int distValueText = maxY;
            float textSpace = (float) DisplayUtils.toPx(12.0f);
            if (maxY >= 1000) {
                textSpace = (float) DisplayUtils.toPx(24.0f);
            } else if (distValueText >= 100) {
                textSpace = (float) DisplayUtils.toPx(18.0f);
            }

            canvas.drawText(String.valueOf(maxY),
                    this.chartRight - textSpace,
                    (float) DisplayUtils.toPx(10.0f), this.paint);
            distValueText = (distValueText - minY) / 2 + minY;
            textSpace = (float) DisplayUtils.toPx(12.0f);
            if (distValueText >= 1000) {
                textSpace = (float) DisplayUtils.toPx(24.0f);
            } else if (distValueText >= 100) {
                textSpace = (float) DisplayUtils.toPx(18.0f);
            }

            // (height - 11 dp) / 2 is the middle rule; adding 10 dp puts the baseline just under
            // it, as the top label sits 10 dp under the top rule.
            canvas.drawText(String.valueOf(distValueText),
                    this.chartRight - textSpace,
                    (height - (float) DisplayUtils.toPx(11.0f)) / 2.0f +
                            (float) DisplayUtils.toPx(10.0f),
                    this.paint);
        }

        this.drawChart(this.chartType, this.defaultSpacing, canvas,
                this.paint, height - (float) DisplayUtils
                        .toPx(11.0f), height - (float) DisplayUtils
                        .toPx(11.0f), (float) maxY, (float) minY,
                this.dataList);
        super.onDraw(canvas);
    }

    public void setChartData(ArrayList<MinuteData> chartData) {

        // Null or empty input clears the data. Only type 2 passes useLastNightData through and
        // records the first and last record timestamps for its labels; other types always pass
        // true there.
        if ((chartData != null) && (chartData.size() > 0)) {
            if (chartType == 2) {
                this.dataList = ClingCommonUtil.buildChartList(chartType, dayStart, 10,
                        useLastNightData,
                        false, false, chartData, this.useTempBody);
                startTime = chartData.get(0).minuteTimestamp;
                endTime = chartData.get(chartData.size() - 1).minuteTimestamp;
                // On one day the end is capped only if the start is today or later; across days
                // the cap always applies. E.g. 21:00 to 07:30 the next day stays, as 07:30 is 31.5
                // hours after the start day's midnight.
                if (useLastNightData) {
                    if (DateUtils.isSameDay(startTime, endTime)) {
                        // limit to 12 hours after the day start
                        if (endTime > DateUtils.getDayBeginSeconds(startTime) +
                                43200L
                                &&
                                startTime >= DateUtils.getTodayBeginSeconds())
                            endTime = DateUtils.getDayBeginSeconds(startTime) + 43200L;
                    } else {
                        // limit to 36 hours after the day start
                        if (endTime > DateUtils.getDayBeginSeconds(startTime) +
                                129600L)
                            endTime = DateUtils.getDayBeginSeconds(startTime) + 129600L;

                    }

                }

            } else {
                this.dataList = ClingCommonUtil.buildChartList(chartType, dayStart, 10,
                        true,
                        false, true, chartData, this.useTempBody);
            }

            // The y range is rebuilt from the new list, so it follows each data set.
            updateYAxisRange(this.dataList);

        } else {
            this.dataList = null;
        }
    }

    /**
     * The window runs from midnight of the given second to 86400 seconds later, the next day's
     * boundary, which a type 2 chart labels 24:00; setChartData then replaces these bounds for
     * type 2.
     */
    public void setDayTime(long daySecond) {
        this.dayStart = DateUtils.getDayBeginSeconds(daySecond);
        this.startTime = this.dayStart;
        this.endTime = (this.dayStart + 86400L);
    }


    /**
     * With true, drawChart leaves the list intact, so redraws keep showing the same data.
     */
    public void setRetainingData(boolean retainingData) {
        this.retainingData = retainingData;
    }

    /**
     * Only read by setChartData, so changing it does not rebuild data that is already set.
     */
    public void setTempBody(boolean useTempBody) {
        this.useTempBody = useTempBody;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setUsingLastNightData(boolean lastnight) {
        this.useLastNightData = lastnight;
    }
}
