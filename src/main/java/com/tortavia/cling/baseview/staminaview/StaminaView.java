/*
 * Draws a chart of workout samples on a black background: three 0–100 series as lines over a
 * filled altitude area, plotted against elapsed time or distance. setData stores a possibly
 * downsampled list. refresh derives the altitude range, duration and total distance from that list
 * and then requests a redraw. onDraw lays out the titles, the y axis, the legend, the x axis and
 * the series, in that order. drawYAxis sets the chart origin (chartX, chartY), and the x axis and
 * series drawing read it afterwards. width and height stay zero until the first layout pass, and
 * onDraw draws nothing before then.
 */
package com.tortavia.cling.baseview.staminaview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import app.util.LogUtil;
import app.util.DisplayUtils;

import app.workout.WorkoutSample;

import java.util.ArrayList;

/**
 * Stamina view.
 */
public class StaminaView extends View {
    /**
     * Logging tag, enabled for LogUtil in the constructor.
     */
    private static final String TAG = "StaminaView";

    // Private members
    private Paint textPaint;
    /**
     * Used only for the altitude area. textPaint covers text, grid lines, the legend and the three
     * line series. Both paints are reset at the start of every onDraw.
     */
    private Paint fillPaint;
    /**
     * Zero until the global layout listener copies the measured size; zero means onDraw returns
     * early.
     */
    private int width, height;                                  // View dimension.
    /**
     * The list from setData after downsampling; may be null, in which case no series are drawn.
     */
    private ArrayList<WorkoutSample> points;                    // Data points.

    /**
     * These indices select the sample field in valueOf and the colour in colorForType; 0–2 also
     * give the legend order.
     */
    private final int indexPrimary = 0;
    private final int indexSecondary = 1;
    private final int indexTertiary = 2;
    private final int indexAltitude = 3;
    /**
     * The y axis gets 5 bands (6 grid lines), and niceStep/timeStep divide the x range by this
     * count for an ideal step.
     */
    private final int majorTickCount = 5;                       // Major tick count.
    private final int typeCount = 3;                            // Number of series type.
    private final int maxPoints = 200;                          // Maximum data points to show.

    /**
     * Set by drawYAxis to the top grid line, so chartY is the chart's top edge and chartY +
     * chartHeight its bottom.
     */
    private float chartX, chartY;                               // Chart axis origin.
    private float chartWidth, chartHeight;                      // Chart axis dimension.
    /**
     * After refresh, maxAltitude no longer holds the highest altitude but niceCeil of four times
     * the altitude span; it serves as both the right-axis maximum and the altitude scale in
     * toChartY.
     */
    private double maxAltitude, minAltitude;                    // Altitude data range.
    /**
     * The distance of the newest sample that has a position; the distance axis switches from m to
     * km at 1000.
     */
    private double totalDistance = 0.0;                         // Total distance covered.
    /**
     * Computed as last minus first timestamp plus one; the time axis treats it as seconds.
     */
    private long duration = 0;                                  // in seconds.
    /**
     * First sample's timestamp, subtracted in toPoint so the time axis starts at zero.
     */
    private long startTime = 0;

    /**
     * setXAxisType accepts only 1 or 2; for any other value toChartX adds no offset beyond chartX.
     */
    private int xAxisType = 2;                                  // X axis type: 1 = distance, 2 = time.


    /**
     * The layout listener captures the measured size once, then calls refresh so the derived
     * ranges exist before the first real draw.
     */
    public StaminaView(Context context, AttributeSet attributes) {
        super(context, attributes);
        LogUtil.enableTag(TAG);

        textPaint = new Paint();
        fillPaint = new Paint();

        setBackgroundColor(Color.BLACK);

        // Add an OnGlobalLayoutListener.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before reading the size, so this body runs at most
                // once and later size changes are not picked up here.
                if (height == 0 || width == 0) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    width = getMeasuredWidth();
                    height = getMeasuredHeight();
                    LogUtil.logInfo(TAG, "StaminaView: view(%d, %d)", width, height);
                    refresh();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset is needed because the helpers leave colour, stroke, alignment and style on the
        // paints from the previous frame.
        textPaint.reset();
        fillPaint.reset();

        if (width == 0 || height == 0) {
            return;
        }

        // Horizontal layout from left to right: margin, left label column, padding, chart,
        // padding, right label column, margin. With density 1 and width 360: originX = 40,
        // chartWidth = 280, axisPoint = 325.
        float lBoundary = DisplayUtils.dp(15.0f);
        float rBoundary = DisplayUtils.dp(15.0f);
        float labelWidth = DisplayUtils.dp(20.0f);
        float padding = DisplayUtils.dp(5.0f);

        // Origin an dimension.
        float originX = lBoundary + labelWidth + padding;
        chartWidth = width - lBoundary - rBoundary - 2 * labelWidth - 2 * padding;
        float axisPoint = width - rBoundary - labelWidth;

        // Axis titles.
        drawTitles(canvas, lBoundary, axisPoint);

        // Origin and dimension.
        float originY = DisplayUtils.dp(40.0f);
        chartHeight = height - originY - DisplayUtils.dp(50.0f);

        // Y-axis labels and lines.
        drawYAxis(100, (float)maxAltitude, chartHeight, originY, originX - padding, axisPoint, originX, chartWidth, textPaint, canvas);

        // Legends/
        drawLegend(originY + (chartHeight + DisplayUtils.dp(30.0f)), originX, chartWidth, textPaint, canvas);

        // X-axis.
        if (xAxisType == 1) {   // Distance axis.
            drawDistanceAxis(textPaint, canvas);
        } else {    // Draw time axis as default.
            drawTimeAxis(textPaint, canvas);
        }

        // Draw data.
        drawSeries(indexAltitude, true, fillPaint, canvas);
        drawSeries(indexPrimary, false, textPaint, canvas);
        drawSeries(indexSecondary, false, textPaint, canvas);
        drawSeries(indexTertiary, false, textPaint, canvas);
    }

    /**
     * Only stores the data. The altitude range, duration and distance are not recomputed and
     * nothing is redrawn until refresh is called. A null list leaves points null.
     */
    public void setData(ArrayList<WorkoutSample> data) {
        points = downsample(data);
        if (points != null) {
            LogUtil.logInfo(TAG, "show data size: " + points.size());
        }

    }
    /**
     * Values other than 1 and 2 are ignored but still logged. No redraw is requested here.
     */
    public void setXAxisType(int value) {
        if (value > 0 && value < 3) {
            xAxisType = value;
        }
        LogUtil.logInfo(TAG, "StaminaView: set x-axis type " + xAxisType + ", set value " + value);
    }

    /**
     * The computations read points, so setData must come first; invalidate then schedules onDraw
     * with the new ranges.
     */
    public void refresh() {
        computeAltitudeRange();
        computeDuration();
        computeTotalDistance();
        invalidate();
    }

    // Helper functions.
    private double valueOf(int index, WorkoutSample sample) {
        // A null sample, an unknown index or a missing position gives 0, and negative values are
        // clamped to 0, so nothing plots below the chart bottom.
        double value = 0.0;
        if (sample != null) {
            switch (index) {
                case indexPrimary:
                    value = sample.stamina;
                    break;
                case indexSecondary:
                    value = sample.aerobic;
                    break;
                case indexTertiary:
                    value = sample.anaerobic;
                    break;
                case indexAltitude:
                    if (sample.point != null) {
                        value = sample.point.altitude;
                    }
                    break;
                default:
                    break;
            }
        }
        return (value < 0.0) ? 0.0 : value;
    }

    /**
     * Scales linearly onto chartWidth. For example, with duration 3600 and chartWidth 280, a value
     * of 1800 lands at chartX + 140. A zero or negative total puts every point at the left edge.
     */
    private float toChartX(double value) {
        float x = 0.0f;
        if (xAxisType == 1) {           // Distance axis.
            if (totalDistance <= 0) {
                x = 0.0f;
            } else {
                x = (float) (value * chartWidth / totalDistance);
            }
        } else if (xAxisType == 2) {    // Time axis.
            if (duration <= 0) {
                x = 0.0f;
            } else {
                x = (float) (value * chartWidth / duration);
            }
        }
        return (chartX + x);
    }

    /**
     * Canvas y grows downward, so the scaled height is subtracted from the bottom. A percentage of
     * 50 with chartHeight 200 gives chartY + 100. An altitude of min + 60 with maxAltitude 300
     * rises 20% of the height.
     */
    private float toChartY(int index, double value) {
        float y;
        if (index == indexAltitude) {   // For altitude, we use the min and max of data.
            float v = (float) (value - minAltitude);
            v = (v < 0.0f) ? 0.0f: v;
            y = (maxAltitude > 0.0) ? (float)(v * chartHeight / maxAltitude) : 0.0f;
        } else {    // For other values, simple ratio will work.
            y = (float)(value * chartHeight / 100.0);
        }
        return (chartY + chartHeight - y);
    }

    private void drawLabel(String text, float x, float y, Paint paint, Canvas canvas) {
        canvas.drawText(text, x, y, paint);
    }
    /**
     * The stroke width and colour go onto the passed paint. In fill mode the path starts at the
     * bottom-left corner, traces every sample and ends at the bottom-right, enclosing the area
     * under the curve. In line mode it starts at the first sample.
     */
    private void drawSeries(int type, boolean fill, Paint paint, Canvas canvas) {
        final float strokeWidth = DisplayUtils.dp(2.0f);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(colorForType(type));

        Path path = new Path();
        if (points != null && points.size() > 0) {  // Only draw if there is data.
            Point startP;
            if (fill) {
                startP = new Point((int)chartX, (int)(chartY + chartHeight));
            } else {
                WorkoutSample firstSample = points.get(0);
                startP = toPoint(type, firstSample);
                LogUtil.logInfo(TAG, "StaminaView: start " + firstSample.timestamp + ", " + startP.toString() + ", chart(" + chartX + ", " + chartY);
            }
            path.moveTo(startP.x, startP.y);
            for (int i = 0; i<points.size(); i++) {
                WorkoutSample sample = points.get(i);
                Point p = toPoint(type, sample);
                path.lineTo(p.x, p.y);
            }
            if (fill) {
                path.lineTo((int)(chartX + chartWidth), (int)(chartY + chartHeight));
                paint.setStyle(Paint.Style.FILL);
            } else {    // Draw lines only.
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Draws three entries (indices 0–2), each a coloured line one sixth of the width long with its
     * label centred 15dp below. The gap is (width − lineWidth)/2, so the last line ends at the
     * right edge. For width 280: line ≈46.7, gap ≈116.7. Styles are set on textPaint while drawing
     * uses paint; the only caller passes textPaint, so both refer to the same object.
     */
    private void drawLegend(float yPos, float xStart, float width, Paint paint, Canvas canvas) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        int legendCount = 3;
        float lineWidth = (width / (float) legendCount)/2.0f;
        float gap = (width - lineWidth)/(float) (legendCount -1);
        for (int i=0; i<legendCount; i++) {
            float xPos = xStart + i*gap;
            int color = colorForType(i);
            String label = typeLabel(i);

            // A short line with a specific color.
            textPaint.setStrokeWidth(DisplayUtils.dp(3.0f));
            textPaint.setColor(color);
            canvas.drawLine(xPos, yPos, xPos + lineWidth, yPos, paint);

            // The label.
            textPaint.setStrokeWidth(DisplayUtils.dp(0.0f));
            textPaint.setColor(Color.WHITE);
            drawLabel(label, xPos + lineWidth/2.0f, yPos + DisplayUtils.dp(15.0f), paint, canvas);
        }
    }

    /**
     * Walks 6 lines from the top (i = 0) to the bottom (i = 5). Labels descend from the maxima,
     * for example 100, 80, 60, 40, 20, and the bottom zero gets no label.
     */
    private void drawYAxis(float leftMax, float rightMax, float height, float originY, float leftX, float rightX, float originX, float width, Paint paint, Canvas canvas) {
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(DisplayUtils.sp(12.0f));
        float leftStep = leftMax/(float) majorTickCount;
        float rightStep = rightMax/(float) majorTickCount;
        float yStep = height/(float) majorTickCount;
        for (int i = 0; i <= majorTickCount; i++) {
            float y = originY + i * yStep;

            // Draw label (not for (0.0)
            if (i < majorTickCount) {
                // Y-axis labels.
                textPaint.setColor(Color.WHITE);
                textPaint.setStrokeWidth(0f);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                drawLabel(String.format("%.0f", leftMax - i * leftStep), leftX, y, paint, canvas);
                textPaint.setTextAlign(Paint.Align.LEFT);
                drawLabel(String.format("%.0f", rightMax - i * rightStep), rightX, y, paint, canvas);
            }

            // Lines.
            textPaint.setColor(Color.argb(128, 255, 255, 255));
            textPaint.setStrokeWidth(DisplayUtils.dp(1.0f));
            // Each line sits 4dp above its label baseline. chartY therefore becomes originY − 4dp,
            // and the bottom line falls exactly at chartY + chartHeight.
            y -= DisplayUtils.dp(4.0f);

            if (i == 0) {   // Mark the origin.
                chartX = originX;
                chartY = y;
            }
            canvas.drawLine(originX, y, originX + width, y, paint);
        }
    }

    /**
     * Indices 1, 2 and 0/any other value take colours from the app's resources; altitude uses a
     * fixed opaque grey.
     */
    private int colorForType(int i) {
        int color;
        Resources res = getContext().getResources();
        switch (i) {
            case indexSecondary:
                color = res.getColor(2131099960);
                break;
            case indexTertiary:
                color = res.getColor(2131099961);
                break;
            case indexAltitude:    // Altitude.
                color = Color.argb(255, 160, 160, 160);
                break;
            default:
                color = res.getColor(2131099959);
                break;
        }
        return color;
    }

    /**
     * Ticks fall at multiples of niceStep. For a total of 4200: step 1000, ticks at 0–4000, and
     * 4000 is skipped because it passes 85% of the total. The labels read 0, 1, 2 and 3, and the
     * end label reads "4.2 km". The tick at 0 gets no grid line because it is the left edge.
     */
    private void drawDistanceAxis(Paint paint, Canvas canvas) {
        float distStep = niceStep((float)totalDistance);
        String format, unit;
        if (totalDistance < 1000.0) {
            unit = "m";
        } else {
            unit = "km";
        }

        for (int i=0; i<totalDistance/distStep; i++) {
            float v = i * distStep;
            float xPos = toChartX(v);

            // Avoid text overflow.
            if (v/totalDistance >= .85) {
                continue;
            }

            if (i > 0) {
                // Line.
                paint.setStrokeWidth(DisplayUtils.dp(1.0f));
                paint.setColor(Color.argb(128, 255, 255, 255));
                canvas.drawLine(xPos, chartY, xPos, chartY + chartHeight, paint);
            }

            // Label.
            paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeWidth(0f);
            format = "%.0f";
            if (unit.compareToIgnoreCase("km") == 0) {
                v = v/1000.0f;
            }
            // One decimal is shown only for a fractional part above 0.2. For example, 500 m on a
            // km axis prints "0.5", while 2000 prints "2".
            if (v - (int)v > 0.2) {
                format = "%.1f";
            }
            canvas.drawText(String.format(format, v), xPos, chartY + chartHeight + DisplayUtils.dp(15.0f), paint);
        }

        // Last label, at the right end.
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(0f);
        format = "%.1f";
        float v = (float)totalDistance;
        if (unit.compareToIgnoreCase("km") == 0) {
            v = v/1000.0f;
        }
        canvas.drawText(String.format(format + " %s", v, unit), chartX + chartWidth, chartY + chartHeight + DisplayUtils.dp(15.0f), paint);
    }

    /**
     * Labels are in minutes up to one hour of duration and in hours beyond. For duration 2701:
     * step 720, ticks at 0, 720, 1440 and 2160 (2160 is 0.80 of the total, so it is kept),
     * labelled 0, 12, 24 and 36. The end label reads 45 followed by the minute unit.
     */
    private void drawTimeAxis(Paint paint, Canvas canvas) {
        float distStep = timeStep(duration);
        String format, unit;
        if (duration <= 60*60) {    // Minutes
            unit = "分";
        } else {
            unit = "小时";
        }

        for (int i=0; i<duration/distStep; i++) {
            float v = i * distStep;
            float xPos = toChartX(v);

            // Avoid text overflow.
            if (v/duration >= .85) {
                continue;
            }

            if (i > 0) {
                // Line.
                paint.setStrokeWidth(DisplayUtils.dp(1.0f));
                paint.setColor(Color.argb(128, 255, 255, 255));
                canvas.drawLine(xPos, chartY, xPos, chartY + chartHeight, paint);
            }

            // Label.
            if (unit.compareToIgnoreCase("小时") == 0) {    // Format hour.
                // Hours.
                v = v/3600.0f;
                format = "%.1f";
            } else {    // Format minutes.
                // Minutes.
                v = v/ 60.0f;
                format = "%.0f";
            }

            // Label.
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeWidth(0f);
            canvas.drawText(String.format(format, v), xPos, chartY + chartHeight + DisplayUtils.dp(15.0f), paint);
        }

        // Last label, at the right end.
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(0f);
        float v = duration;
        if (unit.compareToIgnoreCase("小时") == 0) {
            v = v/3600.0f;
            format = "%.1f";
        } else {
            v = v/60.0f;
            format = "%.0f";
        }
        canvas.drawText(String.format(format + " %s", v, unit), chartX + chartWidth, chartY + chartHeight + DisplayUtils.dp(15.0f), paint);
    }

    /**
     * Two-line titles: the left one sits over the 0–100 axis and the right one at axisPoint
     * (passed in as rBoundary) over the altitude axis. The second line, 10dp lower, shows the
     * units.
     */
    private void drawTitles(Canvas canvas, float lBoundary, float rBoundary) {
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(DisplayUtils.sp(10.0f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        float yPos = DisplayUtils.dp(10.0f);
        float yOffset = DisplayUtils.dp(10.0f);
        
        // Draw titles.
        drawLabel("运动生理指数", lBoundary, yPos, textPaint, canvas);
        drawLabel("高度", rBoundary, yPos, textPaint, canvas);
        yPos += yOffset;
        drawLabel("(%)", lBoundary, yPos, textPaint, canvas);
        drawLabel("(m)", rBoundary, yPos, textPaint, canvas);
    }

    /**
     * Returns null when the sample or its position is missing. Coordinates are truncated to int
     * pixels.
     */
    private Point toPoint(int index, WorkoutSample sample) {
        Point point = null;
        if (sample != null && sample.point != null) {
            double value = valueOf(index, sample);
            float x = 0.0f, y;
            if (xAxisType == 1) {           // Distance axis.
                x = toChartX(sample.point.distance);
            } else if (xAxisType == 2) {    // Time axis.
                x = toChartX(sample.timestamp - startTime);
            }
            y = toChartY(index, value);
            point = new Point((int)x, (int)y);
        }
        return point;
    }

    /**
     * Index 0 and any unmatched index share the initial label.
     */
    private String typeLabel(int index) {
        String label = "即时跑力";

        switch (index) {
            case indexPrimary:
            default:
                break;
            case indexSecondary:
                label = "耐力";
                break;
            case indexTertiary:
                label = "爆发力";
                break;
        }
        return label;
    }

    /**
     * Picks 2, 5 or 10 times the power of ten of one fifth of the total. For 4200: ideal 840, base
     * 100, 8.4 ≥ 5 gives 1000. For 150: ideal 30, base 10, 3.0 gives 50.
     */
    float niceStep(float totalDist) {
        float result;
        float idealStep = Math.abs(totalDist/(float)majorTickCount);
        int scale = (int)Math.log10(idealStep);
        float base = (float)Math.pow(10, scale);
        idealStep /= base;
        if (idealStep >= 5.0f) {
            result = 10*base;
        } else if (idealStep >= 2.0f) {
            result = 5*base;
        } else {
            result = 2*base;
        }
        return result;
    }

    /**
     * Steps are in seconds. From one hour upward the step is the ideal step truncated to whole
     * hours, so duration 25200 gives ideal 5040 and a 3600 step. The comparisons are strict: an
     * ideal of exactly 1440 falls to the 12-minute step.
     */
    float timeStep(float duration) {
        float result;
        float idealStep = Math.abs(duration/(float)majorTickCount);
        if(idealStep >= 60*60) {  // Hour or more?
            int hours = (int)(idealStep/3600);
            result = hours * 3600;
        } else if (idealStep > 24*60) {    // > 24 min?
            result = 30*60;
        } else if (idealStep > 12*60) {    // > 12 min?
            result = 18*60;
        } else if (idealStep > 6*60) {    // > 6 min?
            result = 12*60;
        } else if (idealStep > 2*60) {    // > 2 min?
            result = 5*60;
        } else if (idealStep > 60) {    // > 1 min?
            result = 2*60;
        } else {    // 1 min.
            result = 60;
        }
        return result;
    }

    /**
     * Returns the next multiple of the value's leading power of ten strictly above it. 240 gives
     * 300, and 300 gives 400.
     */
    int niceCeil(double value) {
        int digitCount = (int)Math.log10(Math.abs(value));
        int scale = (int)Math.pow(10.0, digitCount*1.0);
        return ((int)(value/scale + 1) * scale);
    }

    /**
     * Skips samples without a position; the sentinels are overwritten by the first valid altitude.
     */
    void computeAltitudeRange() {
        if (points != null && points.size() > 0) {
            minAltitude = 1000000.0;
            maxAltitude = -1.0;
            for (int i = points.size()-1; i>=0; i--) {
                WorkoutSample sample = points.get(i);
                if (sample == null || sample.point == null) {
                    continue;
                }

                if (sample.point.altitude < minAltitude) {
                    minAltitude = sample.point.altitude;
                }
                if (sample.point.altitude > maxAltitude) {
                    maxAltitude = sample.point.altitude;
                }
            }
        }
        LogUtil.logInfo(TAG, "StaminaView: alt min " + minAltitude + ", max " + maxAltitude);
        // Scaling by four keeps the altitude area in roughly the lower quarter of the chart. For
        // altitudes 120–180: span 60, times 4 is 240, niceCeil gives 300, so the span fills 20% of
        // the height.
        maxAltitude = niceCeil((maxAltitude - minAltitude) * 4.0);
    }
    /**
     * Both fields are reset so empty data yields 0. The +1 makes a single sample give a duration
     * of 1.
     */
    void computeDuration() {
        duration = 0;
        startTime = 0;
        if (points != null && points.size() > 0) {
            WorkoutSample first = points.get(0);
            WorkoutSample last = points.get(points.size() - 1);
            duration = last.timestamp - first.timestamp + 1;
            startTime = first.timestamp;
        }
        LogUtil.logInfo(TAG, "StaminaView: duration " + duration + ", starttime " + startTime);
    }
    /**
     * Scans from the end and takes the distance of the newest sample that has a position as the
     * total.
     */
    void computeTotalDistance() {
        if (points != null && points.size() > 0) {
            for (int i = points.size()-1; i>=0; i--) {
                WorkoutSample sample = points.get(i);
                if (sample == null || sample.point == null) {
                    continue;
                }
                totalDistance = sample.point.distance;
                break;
            }
        }
        LogUtil.logInfo(TAG, "StaminaView: total distance " + totalDistance);
    }

    /**
     * Lists of 300 or fewer are returned as the same object. Larger lists are sampled at a
     * fractional stride of size/200. For 1000 samples, stride 5.0 picks indices 0 to 995 (200
     * samples), and index 999 is then appended, giving 201.
     */
    ArrayList<WorkoutSample> downsample(ArrayList<WorkoutSample> points) {
        ArrayList<WorkoutSample> result = points;
        if (points != null && points.size() > 300) {
            float ostep = (float)(points.size()*1.0/200.0);
            float idx = 0.0f;
            result = new ArrayList<>();
            boolean includeEnd = false;
            while (idx < points.size()) {
                WorkoutSample sample = points.get((int)idx);
                result.add(sample);
                // Records whether the stride landed on the final index, so the last sample is not
                // added twice.
                if ((int)idx == points.size()-1) {
                    includeEnd = true;
                }
                idx += ostep;
            }
            if (!includeEnd) {
                WorkoutSample last = points.get(points.size()-1);
                result.add(last);
            }
        }
        return result;
    }

}
