/*
 * Draws a line through a list of points given in view pixels and fills the region between that
 * line and the bottom edge with a vertical gradient. onDraw resets both paints and hands the list
 * to drawChart, which strokes the line and then reuses the same path for the fill. setPoints and
 * setLineColor only store values, so a redraw must be requested separately.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;

import java.util.ArrayList;

public class TrailHRPlotView extends View {
    private final static String logTag = "TrailHRPlotView";

    private Context context;
    private AttributeSet attrs;

    private int flag = 0;
    /**
     * Holds a colour resource id, not a colour value; onDraw and drawChart resolve it with
     * getColor, so setLineColor expects an id too.
     */
    private int lineColor = R.color.iconBlue;
    private Paint linePaint;
    private Paint fillPaint;
    private ArrayList points;

    private void drawChart(Canvas canvas, ArrayList points){

        Path path = new Path();
        boolean isFirst = true;
        // The first point starts the path and each later one extends it with a straight segment,
        // in list order.
        for(Point point:(ArrayList<Point>)points){
            if(isFirst){
                path.moveTo(point.x, point.y);
                isFirst = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }

        int[] gradientColors = new int[] { getResources().getColor(R.color.graphite1_debug), getResources().getColor(2131100224)};
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        linePaint.setColor(getResources().getColor(lineColor));
        canvas.drawPath(path, linePaint);

        // The gradient runs from the top to the measured height, so the fill shades over the full
        // view height regardless of where the line sits.
        Shader linearGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(), gradientColors, null, Shader.TileMode.REPEAT);
        fillPaint.setShader(linearGradient);
        Path fillPath = new Path();
        // close the line path down to the bottom edge to fill the area below it
        if(points.size() > 0) {
            // The stroked path is extended down to the bottom under the last point, across to
            // below the first point, and closed, turning it into the area under the line.
            path.lineTo(((Point) points.get(points.size() - 1)).x, getMeasuredHeight());
            path.lineTo(((Point) points.get(0)).x, getMeasuredHeight());
            path.close();
            canvas.drawPath(path, fillPaint);
        }
    }

    public TrailHRPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(logTag);
        linePaint = new Paint();
        fillPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas){
        linePaint.reset();
        fillPaint.reset();
        linePaint.setColor(getResources().getColor(lineColor));
        linePaint.setAntiAlias(true);
        // Nothing is drawn until a non-empty list has been set.
        if(this.points != null && this.points.size() > 0) {
            drawChart(canvas, this.points);
        }
    }

    public void setLineColor(int _lineColor) {
        this.lineColor = _lineColor;
    }

    public void setPoints(ArrayList<Point> _points) {
        this.points = _points;
    }
}
