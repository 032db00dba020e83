/*
 * Draws a round dot: a stroked ring in ringColor with a filled circle in fillColor inside it. The
 * three setters only store their value, so a change shows on the next draw.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.DisplayUtils;

public class ClingDotView extends View {

    private Paint paint = null;
    private int ringColor = Color.RED;
    private int ringStrokeWidth = DisplayUtils.dpToPx(2);
    private int fillColor = Color.WHITE;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The single Paint is reset on each draw so that style and colour from the previous pass
        // do not carry over.
        if(paint != null){
            paint.reset();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ringColor);
        paint.setStrokeWidth(ringStrokeWidth);
        // The arc's bounds are inset by half the stroke width so the stroke, which is centred on
        // the edge, stays inside the view.
        canvas.drawArc(new RectF(ringStrokeWidth/2,
                        ringStrokeWidth/2,
                        this.getWidth()-ringStrokeWidth/2,
                        this.getHeight()-ringStrokeWidth/2),
                0, 360, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // The radius comes from the width alone, so the circle fits a square view. For width 40
        // and stroke 4, the radius is (40 − 8) / 2 = 16, which reaches exactly the ring's inner
        // edge at 4 px from the border.
        int radius = (this.getWidth()-ringStrokeWidth*2)/2;
        canvas.drawCircle(this.getWidth()/2, this.getHeight()/2, radius, paint);
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public void setRingStrokeWidth(int ringStrokeWidth) {
        this.ringStrokeWidth = ringStrokeWidth;
    }

    public ClingDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }
}
