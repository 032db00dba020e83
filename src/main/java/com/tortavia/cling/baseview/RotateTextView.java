/*
 * Draws TextView text rotated by a set angle about a point 10 dp from the left and 10 dp above the
 * bottom, then shifted by an offset.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.DisplayUtils;

/**
 * A View that displays a string rotated.
 *
 */
public class RotateTextView extends TextView {
    private int degrees = 0;
    private int offsetX = 0;
    private int offsetY = 0;

    public void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
        this.invalidate();
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(this.getCompoundPaddingLeft(), this.getExtendedPaddingTop());

        // The offset is applied after rotating, so it moves the text along the rotated axes; both
        // setters redraw through invalidate.
        canvas.rotate(this.degrees, DisplayUtils.dpToPx(10.0F), getHeight() - DisplayUtils.dpToPx(10.0F));

        canvas.translate(this.offsetX, this.offsetY);
        super.onDraw(canvas);
        canvas.restore();
    }

    public void setDegrees(int degrees) {
        this.degrees = degrees;
        this.invalidate();
    }
}
