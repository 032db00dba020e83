/*
 * Draws a stroked polyline through a list of points, shrunk and shifted to fit the canvas.
 * setPoints only stores the list. On each onDraw, computePlotDots moves the points so their
 * smallest x and y become 0, divides them by a whole-number rate, adds offsets and collects them
 * into plotDots; drawTrail then joins them in list order. The caller's Point objects are rewritten
 * in place on every draw, so each draw starts from the coordinates the previous one produced.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;

public class ClingTransparentTrailView extends View {
    private  static final String TAG = ClingTransparentTrailView.class.getSimpleName();

    public interface PaintFinishListener {

    }

    private ArrayList<Point> originalDots;
    private ArrayList<Point> plotDots = new ArrayList<Point>();

    private Context context;
    private AttributeSet attrs;

    private Paint linePaint;

    private int lineColorRes = 2131100235;

    private static final int horizontalMargin = DisplayUtils.dpToPx(4); //水平方向留出一定的余量，以防有些点被顶得过边

    //画布宽高
    private int canvasWidth;
    private int canvasHeight;

    //画布内容宽高
    private int plotWidth;
    private int plotHeight;


    public void setPaintFininshListener(PaintFinishListener paintFinishListener) {
    }

    /**
     * plotWidth is the canvas width left over after the scaled x span, not the trail's width; this
     * subtracts the margin from that spare room.
     */
    public int getXRightMargin() {
        return plotWidth - horizontalMargin;
    }

    /**
     * Moves to the first point and joins each later one with a straight segment; with no points
     * the path is empty.
     */
    private void drawTrail(Canvas canvas) {
        Path path = new Path();
        boolean isFirst = true;
        for (Point p : plotDots) {
            if (isFirst) {
                path.moveTo(p.x, p.y);
                isFirst = false;
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(4));//线宽
        linePaint.setColor(getResources().getColor(lineColorRes));
        canvas.drawPath(path, linePaint);
    }

    private void computePlotDots() {
        if (originalDots != null) {
            if (originalDots.size() > 0) {
                LogUtil.logInfo(TAG, "marrOrigDots.size is "+originalDots.size());
                for (Point p : originalDots) {
                    LogUtil.logInfo(TAG, "Point in marrOrigDots is x: %d y: %d ", p.x, p.y);
                }

                // 找到boundary.
                int maxX, maxY;
                int minX, minY;

                maxX = originalDots.get(0).x;
                maxY = originalDots.get(0).y;
                minX = originalDots.get(0).x;
                minY = originalDots.get(0).y;
                for (Point p : originalDots) {
                    minX = p.x < minX ? p.x : minX;
                    minY = p.y < minY ? p.y : minY;
                    maxX = p.x > maxX ? p.x : maxX;
                    maxY = p.y > maxY ? p.y : maxY;
                }

                LogUtil.logInfo(TAG, "Point max x:%d, max y:%d, min x:%d, min y:%d", maxX, maxY, minX, minY);

                for (Point p : originalDots) {
                    p.x = p.x - minX;
                    p.y = p.y - minY;
                }

                //计算缩小的比率
                double xRate = ((double) (maxX - minX)) / canvasWidth;
                double yRate = ((double) (maxY - minY)) / canvasHeight;
                LogUtil.logInfo(TAG, "xRate:%f, yRate:%f", xRate, yRate);
                // The larger ratio is rounded up, so the trail is shrunk by a whole number and
                // never enlarged. A 300x200 canvas with spans of 900 and 100 gives ratios 3.0 and
                // 0.5, so the rate is 3. Spans smaller than the canvas give a rate of 1. If all
                // points are equal, the rate is 0, the divisions give NaN, and the int casts turn
                // that into 0.
                double rate = Math.max(xRate, yRate);
                rate = Math.ceil(rate);//向上取整

                //记录plot的真正宽度
                plotWidth = (int) (canvasWidth - (maxX - minX) / rate);
                // Room left after scaling: with the numbers above, 300 - 900/3 = 0 and (int)(200 -
                // 100/3.0) = 166.
                plotHeight = (int) (canvasHeight - (maxY - minY) / rate);

                // plotDots is rebuilt only here, so a null or empty list leaves the previous
                // draw's points in place.
                plotDots.clear();
                //填充plotDots
                for (Point p: originalDots) {
                    // Each point is divided by the rate and then offset: x moves right by the
                    // margin and y down by half the spare height. In the example, y 60 becomes 20
                    // + 83 = 103.
                    p.x = (int) ((p.x) / rate) + horizontalMargin;
                    p.y = (int) (p.y / rate) + (plotHeight)/2; //垂直方向居中
                    LogUtil.logInfo(TAG, "Point in marrPlotDots is x:%d, y:%d ", p.x, p.y);
                    plotDots.add(p);
                }
            }
        }
        LogUtil.logInfo(TAG, "marrPlotDots.size is "+plotDots.size());
    }

    public ClingTransparentTrailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(TAG);
        linePaint = new Paint();
    }

    protected void onDraw(Canvas canvas) {
        // The paint is reset on every draw; drawTrail then sets the stroke style, a 4 dp width and
        // the color.
        linePaint.reset();
        linePaint.setColor(getResources().getColor(lineColorRes));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        // Sizes come from the canvas each time, so the fit follows the current drawing surface.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        LogUtil.logInfo(TAG, "CanvasWidth:%d, CanvasHeight:%d",canvasWidth, canvasHeight);
        computePlotDots();
        drawTrail(canvas);
    }

    /**
     * Keeps only the reference and requests no redraw, so new points show up at the next draw.
     */
    public void setPoints(ArrayList<Point> dots) {
        this.originalDots = dots;
    }
}
