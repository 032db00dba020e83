/*
 * Draws a dashed polyline through a list of points supplied by the caller, using a color and
 * stroke width set by the caller. The setters only store values and do not request a redraw, so
 * changes appear the next time the view draws. Every onDraw clears the shared paint and path, then
 * rebuilds them from the current fields.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class DashLineView extends View {
    private Paint paint = null;
    private Path path = null;
    private PathEffect pathEffect = null;
    private int strokeWidth;
    private int lineColor = Color.WHITE;
    private int offset = 0;
    /**
     * A raw list whose items are cast to Point in onDraw. It stays null until setPoints is called.
     */
    private ArrayList points = null;

    public DashLineView(Context context) {
        this(context, null);
    }

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        path = new Path();
        // Dashes of 4 px on and 4 px off, with the pattern shifted by 1 px.
        pathEffect = new DashPathEffect(new float[]{4, 4}, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint != null) {
            // Paint.reset also clears the path effect, color and width, which is why every one of
            // them is set again below.
            paint.reset();
        }
        if (path != null) {
            // Without this reset, the path would keep the segments from earlier draws and add new
            // ones to them.
            path.reset();
        }
        // A null list, or one with fewer than two points, draws nothing.
        if (points != null && points.size() > 1) {
            paint.setColor(lineColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            Point point = (Point) (points.get(0));
            path.moveTo(point.x, point.y);
            for (int i = 1; i < points.size(); i++) {
                point = (Point) (points.get(i));
                path.lineTo(point.x, point.y);
            }
            paint.setPathEffect(pathEffect);
            canvas.drawPath(path, paint);
        }
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    /**
     * Only the reference is kept, so later edits to the caller's list show up on the next draw.
     */
    public void setPoints(ArrayList<Point> pointsArrayList) {
        points = pointsArrayList;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }
}
