/*
 * Draws a simple chart from three caller-supplied lists: straight lines from ChartLayoutConfig
 * items, then text labels from ChartStyleConfig items, then dots from PointConfig items, so dots
 * sit on top. The setters only store references and flags and do not invalidate the view, so new
 * data appears at the next draw pass. One Paint is shared by every draw helper, and each helper
 * sets the style, width, color or path effect it needs before drawing. When dotsType is 0 and
 * connection is enabled, dashed polylines are drawn beneath the dots, one per group.
 */
package com.tortavia.cling.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;

import app.health.model.ChartLayoutConfig;
import app.health.model.ChartStyleConfig;
import app.health.model.PointConfig;

public class DotChartView extends View {

    private static final String logTag = "DotChartView";

    private Paint paint;
    private Paint auxPaint;

    private AttributeSet attrs;
    private Context context;

    /**
     * Raw lists are cast element by element while drawing, so each must hold only the type its
     * setter names, or onDraw throws ClassCastException.
     */
    private ArrayList dots;
    private ArrayList lines;
    private ArrayList labels;

    private boolean dotsConnectLineEnable = false;
    // color resource id of the dashed connect line
    private int connectLineColor = 2131100235;

    /**
     * Only value 0 allows the dashed connect lines; any other value draws the dots alone.
     */
    private int dotsType = 0;
    private int dotColor = 0xffff0000;

    /**
     * Links, in list order, only the dots whose paddingY equals lineType: the first match starts
     * the path with moveTo and each later one extends it with lineTo. If nothing matches, the path
     * stays empty and nothing is painted.
     */
    private void drawConnectLines(Canvas canvas, ArrayList dots, int lineType) {
        boolean isFirst = true;
        Path path = new Path();

        for (Object object : dots) {
            PointConfig item;
            Point newPoint;
            item = (PointConfig) object;
            if (item.paddingY == lineType) {
                newPoint = item.point;
                if (isFirst) {
                    path.moveTo(newPoint.x, newPoint.y);
                    isFirst = false;
                } else {
                    path.lineTo(newPoint.x, newPoint.y);
                }
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.toPx(1.0f));
        // Dashes of 5 px on and 5 px off, with a phase of 1.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{5, 5, 5, 5},
                1);
        paint.setPathEffect(pathEffect );
        paint.setColor(getResources().getColor(connectLineColor));
        canvas.drawPath(path, paint);
        // Clearing the effect matters because drawDot reuses this paint next; without it the white
        // dot rings would come out dashed.
        paint.setPathEffect(null);
    }

    private void drawLabels(Canvas canvas, ArrayList labels) {
        for (Object object : labels) {
            ChartStyleConfig item;
            item = (ChartStyleConfig) object;

            // The item's radius field serves as the text size in pixels, and its color field is a
            // color resource id resolved through the view's resources.
            paint.setTextSize(item.radius);
            paint.setColor(getResources().getColor(item.color));
            canvas.drawText(item.text, item.point.x, item.point.y, paint);
        }
    }

    /**
     * 绘制线类
     *
     * @param canvas
     * @param lines
     */
    private void drawLines(Canvas canvas, ArrayList lines) {
        for (Object object : lines) {
            ChartLayoutConfig item;
            item = (ChartLayoutConfig) object;

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(item.color));
            // origin and size are used as the two endpoints, not as a position plus dimensions:
            // the line runs from the point origin to the point size.
            canvas.drawLine(item.origin.x, item.origin.y, item.size.x, item.size.y, paint);
        }
    }

    /**
     * 绘制一个点
     *
     * @param canvas
     * @param centerPoint
     */
    private void drawDot(Canvas canvas, PointConfig centerPoint) {
        // The 2 dp white stroke straddles the 5 dp radius and covers 4 to 6 dp from the center, so
        // the 4 dp fill drawn next meets its inner edge exactly. The fill color is the resource id
        // held in paddingX.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(DisplayUtils.toPx(2.0f));
        canvas.drawArc(
                new RectF(centerPoint.point.x - DisplayUtils.toPx(5f),
                        centerPoint.point.y - DisplayUtils.toPx(5f),
                        centerPoint.point.x + DisplayUtils.toPx(5f),
                        centerPoint.point.y + DisplayUtils.toPx(5f)), 0, 360,
                false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(centerPoint.paddingX));
        canvas.drawCircle(centerPoint.point.x, centerPoint.point.y,
                DisplayUtils.toPx(4f), paint);
    }

    public DotChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(logTag);

        paint = new Paint();
        auxPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset clears the style, width and effects left by the previous frame before
        // anti-aliasing is set again.
        paint.reset();
        auxPaint.reset();

        paint.setColor(dotColor);
        paint.setAntiAlias(true);

        if (lines != null && lines.size() > 0) {
            drawLines(canvas, lines);
        }

        if (labels != null && labels.size() > 0) {
            drawLabels(canvas, labels);
        }

        if (dots != null && dots.size() > 0) {
            // Groups 0 and 1 each get their own dashed path, drawn before the dots so the dots
            // cover the line ends; dots with any other paddingY are never linked.
            if ((dotsType == 0) && dotsConnectLineEnable) {
                drawConnectLines(canvas, dots, 0);
                drawConnectLines(canvas, dots, 1);
            }

            // Dots are painted in list order, so a later dot covers an earlier one where they
            // overlap.
            for (Object object : dots) {
                PointConfig centerPoint;
                centerPoint = (PointConfig) object;
                drawDot(canvas, centerPoint);
            }

        }

    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
    }

    public void setDotsConnectLineEnable(boolean connectLineEnable) {
        this.dotsConnectLineEnable = connectLineEnable;
    }

    /**
     * Keeps the caller's list reference, so changes the caller makes to that list show up at the
     * next draw.
     */
    public void setDotsSet(ArrayList<PointConfig> dots) {
        this.dots = dots;
    }

    public void setDotsType(int dotsType) {
        this.dotsType = dotsType;
    }

    public void setLabelSet(ArrayList<ChartStyleConfig> labels) {
        this.labels = labels;
    }

    public void setLineSet(ArrayList<ChartLayoutConfig> lines) {
        this.lines = lines;
    }
}
