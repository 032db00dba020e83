/*
 * Draws points as connected straight segments with a stroke-only paint, rebuilding the path from
 * the current list on every onDraw.
 */
package view.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;

public class PolylineView extends View {
    final String tag = PolylineView.class.getSimpleName();
    public ArrayList<Point> points ; //折现的点
    private Paint fillPaint; //填充画笔
    private Path path ;

    public int strokeWidth = DisplayUtils.dpToPx(1.0f); //画笔宽度
    /**
     * Resolved by numeric resource id through getResources() during field initialisation, before
     * the constructor body runs.
     */
    public int strokeColor = getResources().getColor(2131100235);
    private Paint strokePaint; //边框画笔

    private Paint auxPaint;//中间辅助画笔
    public PolylineView(Context context) {
        super(context);
        // Enables LogUtil output for this view's tag.
        LogUtil.enableTag(tag);
        fillPaint = new Paint();
        strokePaint = new Paint();
        auxPaint = new Paint();
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Resetting each draw keeps paint settings and segments from carrying over between frames.
        fillPaint.reset();
        path.reset();
        strokePaint.reset();
        auxPaint.reset();
        //绘制折线
        if (points != null && points.size() > 1) {
            Point p1 = points.get(0);
            path.moveTo(p1.x, p1.y);
            for (int i = 1; i < points.size(); i++) {
                Point  p2 = points.get(i);
                path.lineTo(p2.x, p2.y);
            }
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, strokePaint);
        }
    }

}
