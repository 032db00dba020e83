/*
 * Draws one bar as a closed five-point path whose top height follows a percent value. The bar can
 * be filled, stroked or both, with an optional vertical gradient on the fill. The setters only
 * store state, and onDraw reads that state on each pass. Nothing is drawn until setValue has been
 * called.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.util.LogUtil;

public class HealthChallengeDrawView extends View {
    private String TAG = HealthChallengeDrawView.class.getSimpleName();
    protected Context context;
    protected AttributeSet attributes;

    // 0 = fill, 1 = stroke, 2 = fill and stroke
    private int style = 1;
    /**
     * Stroke width in pixels, applied only when the style is not fill-only.
     */
    private int strokeWidth = 2;

    private boolean gradientEnabled = false;
    private int gradientStartColor = -0x10000;
    private int gradientEndColor = -0xffff01;

    private int color = -0x1;

    /**
     * Set by setValue; until then onDraw only configures the paint and draws nothing.
     */
    private boolean hasValue = false;

    private Paint paint;
    private Shader shader;
    private Path path;
    private int percentValue;
    private float heightFactor;

    /**
     * The five x,y points of the bar outline, allocated once and overwritten on each draw.
     */
    private int mnPosition[][];

    public void setGradientEnabled(boolean enable) {
        gradientEnabled = enable;
    }


    /**
     * percentV sets the top height as a share of the canvas, and heightF scales how far the apex
     * rises above the side corners, with 0 giving a flat top. Neither value is clamped, and the
     * call does not request a redraw.
     */
    public void setValue(int percentV, float heightF) {

        hasValue = true;
        heightFactor = heightF;
        percentValue = percentV;

    }

    public void setGradientColors(int start, int end) {
        gradientStartColor = start;
        gradientEndColor = end;

    }

    public HealthChallengeDrawView(Context context, AttributeSet attributes) {
        super(context, attributes);
        LogUtil.enableTag(TAG);

        this.context = context;
        this.attributes = attributes;

        paint = new Paint();
        paint.setAntiAlias(true);
        shader = new Shader();

        path = new Path();
        mnPosition = new int[5][2];

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = canvas.getHeight();
        int width = canvas.getWidth();

        LogUtil.logInfo(TAG, "canvas width is %d, canvas height is %d", width, height);


        paint.setColor(color);

        // A style other than 0, 1 or 2 leaves the paint's previous style in place.
        switch (style) {
            case 0:
                paint.setStyle(Paint.Style.FILL);
                break;
            case 1:
                paint.setStyle(Paint.Style.STROKE);
                break;
            case 2:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                break;
        }

        if (style != 0) {
            paint.setStrokeWidth(strokeWidth);
        }

        if (hasValue) {

            // Bar outline: a slanted top edge whose height follows the percent value, closed at the canvas bottom
            mnPosition[0][0] = width / 2;
            // Worked example with height 200, width 100 and percent 40. With heightFactor 0, both
            // top y values are 0.6 * 200 = 120, giving a flat top. With heightFactor 1, the apex
            // is at 0.6 * 150 = 90 and the side corners at 140, 50 px lower. Percents over 100
            // give a negative y, above the canvas.
            mnPosition[0][1] = (int) ((100 - percentValue) / 100.0F * (height - width * 0.5F * heightFactor));

            mnPosition[1][0] = width;
            mnPosition[1][1] = (int) ((100 - percentValue) / 100.0F * (height - width * 0.5F * heightFactor) + width * 0.5F * heightFactor);

            mnPosition[2][0] = width;
            // The bottom corners sit 2 px below the canvas, so the bottom edge and any stroke
            // drawn on it fall outside the visible area.
            mnPosition[2][1] = height + 2;

            mnPosition[3][0] = 0;
            mnPosition[3][1] = height + 2;

            mnPosition[4][0] = 0;
            mnPosition[4][1] = mnPosition[1][1];


            LogUtil.logInfo(TAG, "mnPosition is {%d,%d}{%d,%d}{%d,%d}{%d,%d}{%d,%d}",
                    mnPosition[0][0], mnPosition[0][1],
                    mnPosition[1][0], mnPosition[1][1],
                    mnPosition[2][0], mnPosition[2][1],
                    mnPosition[3][0], mnPosition[3][1],
                    mnPosition[4][0], mnPosition[4][1]);


            // A gradient applies only when the shape is filled, and it runs from the apex down to
            // the bottom edge.
            if (style != 1) {
                if (gradientEnabled) {
                    shader = new LinearGradient(mnPosition[0][0], mnPosition[0][1], mnPosition[0][0], mnPosition[3][1],
                            gradientStartColor,
                            gradientEndColor,
                            Shader.TileMode.REPEAT);
                    paint.setShader(shader);

                }
            }

            // Reset clears the previous pass's outline before the five points are traced and
            // closed.
            path.reset();
            path.moveTo(mnPosition[0][0], mnPosition[0][1]);
            path.lineTo(mnPosition[1][0], mnPosition[1][1]);
            path.lineTo(mnPosition[2][0], mnPosition[2][1]);
            path.lineTo(mnPosition[3][0], mnPosition[3][1]);
            path.lineTo(mnPosition[4][0], mnPosition[4][1]);

            path.close();

            canvas.drawPath(path, paint);


        }

    }

    public void setColor(int c) {
        color = c;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    public void setStyle(int mainInt) {
        style = mainInt;
    }
}
