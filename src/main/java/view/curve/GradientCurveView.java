/*
 * Turns a list of integer points into a smooth path and paints it with a vertical linear gradient.
 * onDraw builds fillPath with one quadratic segment for two points, or with chained cubic segments
 * for more; the inner control points come from computeBezierSegment run on each consecutive
 * triple. The path is then filled (fillMode 0), or closed down to the view bottom and filled
 * (fillMode 1), and it is always stroked. Public fields have no setters, so changing them does not
 * itself schedule a redraw.
 */
package view.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.view.View;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;

/**
 * 绘制曲线,外部在将点结合得到一个曲线
 */

public class GradientCurveView extends View {
    final String tag = getClass().getSimpleName();
    public int startColor, endColor; //渐变的颜色
    public ArrayList<Point> points; //曲线点集合
    /**
     * curvePoints wins; when it is null, onDraw assigns points to it, and that list is then drawn
     * until curvePoints is cleared.
     */
    public ArrayList<Point> curvePoints; //曲线点集合
    private Path controlPath = null;
    private Paint controlPaint = null;
    /**
     * Gradient colors, placed at evenly spaced positions; when null or empty, startColor and
     * endColor are used.
     */
    public int[] gradientStops;//变化点
    /**
     * 0 fills the path itself, 1 fills the area under the curve down to the view bottom, and other
     * values only stroke.
     */
    public int fillMode = 0;
    /**
     * Horizontal segments lying at this y are drawn straight instead of curved.
     */
    public int horizontalY; //水平下边线位置
    private Paint fillPaint = new Paint(); //填充画笔
    private Path fillPath = new Path();
    private Paint strokePaint = new Paint();//边框画笔
    private Paint fillBelowPaint = new Paint(); //填充画笔
    /**
     * Pulls each control point toward its pivot; smaller values tighten the bend near each point.
     */
    public float controlRatio = 0.6f;
    public float sampleDistance = 1.0f;//采样间隔

    public float strokeWidth = DisplayUtils.dpToPx(1.0f);
    public int strokeColor = 0x80ECE0FE; //边框的颜色
    public boolean showControlPoints = false;
    public GradientCurveView(Context context) {
        super(context);
    }

    /**
     * Returns the first point DisplayUtils yields between p1 and p2 at sampleDistance, or null if
     * it yields none, in which case the caller draws a straight line.
     */
    Point getFirstIntermediatePoint(Point p1, Point p2) {
        ArrayList<Point> midPoints = DisplayUtils.getIntermediatePoints(p1, p2, sampleDistance);
        if (midPoints != null && midPoints.size() > 0)
            return midPoints.get(0);
       return null;
    }

    /**
     * Builds the control pair around points[startIndex + 1]. It joins the midpoints of both legs,
     * moves the point that splits that join in proportion to the leg lengths onto the pivot,
     * shifts both midpoints with it, and scales them toward the pivot by controlRatio. Returns
     * null if fewer than three points remain from startIndex or if either leg has zero length.
     */
    ArrayList<Point> computeBezierSegment(ArrayList<Point> points, int startIndex) {
        if (points == null || points.size() <= startIndex + 2)
            return  null;
        Point pt0 = points.get(startIndex);
        Point pt1 = points.get(startIndex + 1);
        Point pt2 = points.get(startIndex + 2);
        LogUtil.logInfo(tag, "Bezier: anchor pt%d(%d, %d)", 0, pt0.x, pt0.y);
        LogUtil.logInfo(tag, "Bezier: anchor pt%d(%d, %d)", 1, pt1.x, pt1.y);
        LogUtil.logInfo(tag, "Bezier: anchor pt%d(%d, %d)", 2, pt2.x, pt2.y);
        //anchor点
        Point mid0 = new Point();
        Point[] anchorPts = new Point[2];
        anchorPts[0] = mid0;
        mid0.x = (pt0.x + pt1.x) / 2;
        mid0.y = (pt0.y + pt1.y) / 2;
        Point mid1 = new Point();
        anchorPts[1] = mid1;
        mid1.x = (pt1.x + pt2.x) / 2;
        mid1.y = (pt1.y + pt2.y) / 2;

        LogUtil.logInfo(tag, "Bezier: mid0(%d, %d)", anchorPts[0].x, anchorPts[0].y);
        LogUtil.logInfo(tag, "Bezier: mid1(%d, %d)", anchorPts[1].x, anchorPts[1].y);
        //中间最高点或最低点
        float len0 = DisplayUtils.distance(pt0, pt1);
        float len1 = DisplayUtils.distance(pt1, pt2);
        // Example: pt0 (0,0), pt1 (10,10), pt2 (30,10) give midpoints (5,5) and (20,10), lengths
        // 14.1 and 20, rate 0.414 and midCtrl (11,7). The delta is (1,-3), so with controlRatio
        // 0.6, c0 (4,8) becomes (6,8) and c1 (19,13) becomes (15,11); the int casts truncate.
        if (len0 > 0 && len1 > 0) {
            float rate = len0 / (len0 + len1);
            Point midCtrl = new Point();
            midCtrl.x = (int) (anchorPts[0].x + rate * (anchorPts[1].x - anchorPts[0].x));
            midCtrl.y = (int) (anchorPts[0].y + rate * (anchorPts[1].y - anchorPts[0].y));
            // Shifting both midpoints by the same delta keeps c0, pt1 and c1 on one line, so
            // adjacent cubics meet at the pivot without a corner, apart from integer rounding.
            float deltax = midCtrl.x - pt1.x;
            float deltay = midCtrl.y - pt1.y;
            //算出的两个control点
            Point c0 = new Point();
            c0.x = (int) (anchorPts[0].x - deltax);
            c0.y = (int) (anchorPts[0].y - deltay);
            c0.x =  (int) (pt1.x + (c0.x - pt1.x) * controlRatio);
            c0.y =  (int) (pt1.y + (c0.y - pt1.y) * controlRatio);
            Point c1 = new Point();
            c1.x = (int) (anchorPts[1].x - deltax);
            c1.y = (int) (anchorPts[1].y - deltay);
            c1.x =  (int) (pt1.x + (c1.x - pt1.x) * controlRatio);
            c1.y =  (int) (pt1.y + (c1.y - pt1.y) * controlRatio);
            ArrayList<Point> pointList = new ArrayList<>();
            pointList.add(c0);
            pointList.add(c1);

            LogUtil.logInfo(tag, "Bezier: mid ctrl(%d, %d), deltax=%.1f, deltay=%.1f, len0=%.1f, len1=%.1f, rate=%.2f", midCtrl.x, midCtrl.y, deltax, deltay, len0, len1, rate);
            LogUtil.logInfo(tag, "Bezier: ctrl pt0(%d, %d)", c0.x, c0.y);
            LogUtil.logInfo(tag, "Bezier: ctrl pt1(%d, %d)", c1.x, c1.y);
            return pointList;
        }
        return null;
    }
     @Override
     protected void onDraw(Canvas canvas) {
         int h = canvas.getHeight();
         // Paints and the path are reset on every draw, so fillPath is rebuilt from the current
         // points each time.
         fillPaint.reset();
         fillPath.reset();
         strokePaint.reset();
         fillBelowPaint.reset();
         if (curvePoints == null)
             curvePoints = points;
         // With fewer than two points fillPath stays empty, but the gradient and stroke steps
         // below still run.
         if (curvePoints != null && curvePoints.size() > 1) { //画线
             //curvePoints 每2个点之间采样1个点
             if (curvePoints.size() == 2) {
                 Point p1 = curvePoints.get(0);
                 Point p2 = curvePoints.get(1);
                 fillPath.moveTo(p1.x, p1.y);
                 Point p3 = getFirstIntermediatePoint(p1, p2);
                 if (p3 != null)   //这里应该拆分成曲线
                     fillPath.quadTo(p3.x, p3.y, p2.x, p2.y);
                 else
                    fillPath.lineTo(p2.x, p2.y);
             } else if (curvePoints.size() > 2) {
                 //大于2个点，采用bezier曲线模式
                 Point p1 = curvePoints.get(0);
                 fillPath.moveTo(p1.x, p1.y);
                 ArrayList<Point> centerCtrlPoints = new ArrayList<>();
                 // Segment i runs from point i to point i + 1; each pass also stores the control
                 // pair of pivot i + 1 at indices 2i and 2i + 1 of centerCtrlPoints.
                 for (int i = 0; i < curvePoints.size() - 2; i++) {
                     ArrayList<Point> ctrlPoints = computeBezierSegment(curvePoints, i);
                     // A zero-length leg ends the loop, so the remaining points are left out of
                     // the path.
                     if (ctrlPoints == null)
                         break;
                     centerCtrlPoints.addAll(ctrlPoints);
                    {
                         p1 = curvePoints.get(i);
                         Point p2 = curvePoints.get(i + 1);
                         // Example: p1 (0,0), p2 (10,20) has slope 2, so startStopRat is 100 / 2 =
                         // 50. Flat or vertical segments keep the value 20.
                         float startStopRat = 20;
                         if (p2.y != p1.y && p2.x != p1.x) {
                             //抛物线起点和最低点之间的比例
                             startStopRat = 100 / ((float)Math.abs((p2.y - p1.y) * 1.0 / (p2.x - p1.x)));
                         }
                         LogUtil.logInfo(tag, "Bezier: start rate (%.1f, %.1f)", 2.0f, startStopRat);
                         //两点重合时不画
                         if (p2.y != p1.y || p2.x != p1.x) {
                             // Coincident points add nothing. Flat segments on horizontalY and
                             // vertical segments are drawn as straight lines.
                             if ((p2.y == p1.y && p1.y == horizontalY) || p2.x == p1.x) {
                                 fillPath.lineTo(p2.x, p2.y);
                             }
                             else {
                                Point ctrlPt0, ctrlPt1;
                                //第一个点,计算控制点
                                if (i == 0) {
                                    ctrlPt0 = new Point();
                                    ctrlPt0.x =(int) (p1.x + (p2.x - p1.x) / 2.0f);
                                    ctrlPt0.y =(int) (p1.y + (p2.y - p1.y) / startStopRat);
                                    ctrlPt1 = centerCtrlPoints.get(0);
                                }
                                else {
                                    // Later segments leave along the previous pivot's c1 (index 2i
                                    // − 1) and arrive along the next pivot's c0 (index 2i).
                                    ctrlPt0 = centerCtrlPoints.get(2 * i - 1);
                                    ctrlPt1 = centerCtrlPoints.get(2 * i);
                                }
                                fillPath.cubicTo(ctrlPt0.x, ctrlPt0.y, ctrlPt1.x, ctrlPt1.y, p2.x, p2.y);
                             }
                         }
                                //最后一个点
                                 if (i == curvePoints.size() - 3) {
                                     Point p3 = curvePoints.get(i + 2);
                                     if ((p3.y == p2.y && p2.y == horizontalY) || p2.x == p3.x) //横向，直接画线
                                         fillPath.lineTo(p3.x, p3.y);
                                     else {
                                         // Leaves p2 along pivot i + 1's c1 and approaches p3
                                         // through sampleCtrl, which sits halfway back in x and
                                         // |p3.y − p2.y| / startRat below p3 in screen y.
                                         Point ctrlPt2 = centerCtrlPoints.get(2 * i + 1);
                                         Point sampleCtrl = new Point();
                                         float startRat = 20;
                                         // startRat comes from the slope of p1→p2, the preceding
                                         // segment, with 20 when that segment is flat or vertical.
                                         if (p2.y != p1.y && p2.x != p1.x) {
                                             //抛物线起点和最低点之间的比例
                                             startRat = 100 / ((float)Math.abs((p2.y - p1.y) * 1.0 / (p2.x - p1.x)));
                                         }
                                         sampleCtrl.x = (int)(p3.x - (p3.x - p2.x) / 2.0f);
                                         sampleCtrl.y = (int)(p3.y + Math.abs((p3.y - p2.y) * 1.0 / startRat));
                                         fillPath.cubicTo(ctrlPt2.x, ctrlPt2.y, sampleCtrl.x, sampleCtrl.y, p3.x, p3.y);
                                     }
                                 }
                     }
                     // Each pass appends one line between its pivot's two control points; clearing
                     // the flag resets the path and drops it.
                     if (showControlPoints) {
                         if (ctrlPoints.size() > 1) {
                             if (controlPath == null)
                                 controlPath = new Path();
                             Point pt0 = ctrlPoints.get(0);
                             Point pt1 = ctrlPoints.get(1);
                             controlPath.moveTo(pt0.x, pt0.y);
                             controlPath.lineTo(pt1.x, pt1.y);
                         }
                     } else {
                         if (controlPath != null)
                            controlPath.reset();
                         controlPath = null;
                     }
                 }
             }

         }
         int[] startEndColor = new int[]{startColor, endColor};
         int[] gradientStops = null;
         float[] gradientPositions = null;
         if (this.gradientStops != null && this.gradientStops.length > 0) {
             gradientStops = this.gradientStops;
             // Evenly spaced positions: three colors give 0, 0.5 and 1. The default two-color
             // array is passed with null positions, which LinearGradient spreads evenly.
             float interval = 1.0f / (gradientStops.length - 1);
             gradientPositions = new float[gradientStops.length];
             for (int i = 0; i < this.gradientStops.length; i++)
                 gradientPositions[i] = i * interval;
         } else
             gradientStops = startEndColor;
         // The gradient spans the top 80% of the canvas height and repeats below that.
         if (fillMode == 0) {
             //只填充线，没有背景绘制
             LinearGradient linearGradient
                     = new LinearGradient(0, 0, 0, h * 0.8f, gradientStops, gradientPositions, Shader.TileMode.REPEAT);
             fillPaint.setShader(linearGradient);
             fillPaint.setStyle(Paint.Style.FILL);
             canvas.drawPath(fillPath, fillPaint);
         }
         // The stroke is drawn before fillMode 1 extends the path, so only the curve is outlined,
         // not the sides or bottom of the filled area.
         strokePaint.setAntiAlias(true);
         strokePaint.setStrokeWidth(strokeWidth);
         strokePaint.setColor(strokeColor);
         strokePaint.setStyle(Paint.Style.STROKE);
         canvas.drawPath(fillPath, strokePaint);
         if (controlPath != null) {
             if (controlPaint == null)
                 controlPaint = new Paint();
             controlPaint.setStyle(Paint.Style.STROKE);
             controlPaint.setStrokeWidth(3.0f);
             controlPaint.setColor(Color.BLACK);
             canvas.drawPath(controlPath, controlPaint);
         }
         // Extends the open curve down to the measured bottom at the last point's x, across to the
         // first point's x, and closes it, then fills it with a gradient over the full measured
         // height.
         if (fillMode == 1) {
             //有填充的数据
             Point p1 = curvePoints.get(0);
             Point p2= curvePoints.get(curvePoints.size() - 1);
             fillPath.lineTo(p2.x, getMeasuredHeight());
             fillPath.lineTo(p1.x, getMeasuredHeight());
             fillPath.close();
             LinearGradient linearGradient
                     = new LinearGradient(0, 0, 0, getMeasuredHeight(), gradientStops, null, Shader.TileMode.REPEAT);
             fillBelowPaint.setShader(linearGradient);
             canvas.drawPath(fillPath, fillBelowPaint);
         }
     }

}
