/*
 * A View that draws ticks and labels around a value held in tenths, and turns horizontal finger
 * drags into value changes. Movement shorter than one tick is kept in dragRemainder and drawn as
 * an offset, so the scale follows the finger smoothly while whole ticks move the value. On release
 * the remainder is rounded to the nearest tick and reset to zero. Values are clamped to the range
 * 0 through 3000.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal ruler to pick a value in tenths (654 is 65.4) by dragging it under a centre mark.
 * Every tick is one tenth and every tenth tick is labelled with the whole number. The listener
 * hears the start and the end of each drag and every change of the value, as strings of tenths.
 */
public class ClingRulerView extends View {

    public interface ScrollingListener {
        void onScrollStart(ClingRulerView rulerView);

        void onScrollStop(ClingRulerView rulerView);

        void onValueChanged(ClingRulerView rulerView, Object oldValue, Object newValue);
    }

    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 8dp per tenth, which is 24 pixels at density 3.
     */
    private final float tickSpacing;
    /**
     * Always kept within MIN_VALUE and MAX_VALUE.
     */
    private int currentValue = 0;
    /**
     * Pixels dragged but not yet turned into a whole step; its sign follows the drag direction.
     */
    private float dragRemainder = 0;
    private float lastX;
    private ScrollingListener listener;

    public ClingRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        tickSpacing = 8 * density;
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setScrollingListener(ScrollingListener listener) {
        this.listener = listener;
    }

    /**
     * Does not call the listener, and leaves any drag remainder as it is.
     */
    public void setCurrentValue(int value) {
        currentValue = Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getWidth() / 2f;
        float density = getResources().getDisplayMetrics().density;
        // Draws just enough ticks to cover half the width on each side, plus one: width 1080px at
        // 24px spacing gives 22 plus 1, so values from currentValue minus 23 to currentValue plus
        // 23.
        int half = (int) (getWidth() / tickSpacing / 2) + 1;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
        for (int v = currentValue - half; v <= currentValue + half; v++) {
            if (v < MIN_VALUE || v > MAX_VALUE) continue;
            float x = center + (v - currentValue) * tickSpacing + dragRemainder;
            // Long ticks mark whole numbers, medium ticks mark halves, and short ticks mark the
            // rest; each long tick gets a label, with 650 printed as "65".
            float length = (v % 10 == 0 ? 24 : v % 5 == 0 ? 16 : 10) * density;
            canvas.drawLine(x, 0, x, length, paint);
            if (v % 10 == 0) canvas.drawText(String.valueOf(v / 10), x, length + paint.getTextSize(), paint);
        }
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(center, 0, center, 32 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Keeps a parent scroller from taking over the horizontal drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onScrollStart(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragRemainder += event.getX() - lastX;
                lastX = event.getX();
                // The cast truncates toward zero, so drags in either direction wait for a full
                // tick: with spacing 24, a remainder of 50 gives 2 steps and leaves 2, and -50
                // gives -2 and leaves -2.
                int steps = (int) (dragRemainder / tickSpacing);
                if (steps != 0) {
                    dragRemainder -= steps * tickSpacing;
                    // Dragging right lowers the value, because lower values sit to the left and
                    // slide under the centre mark.
                    moveTo(currentValue - steps);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Rounds the leftover: 13 of 24 pixels rounds to 1 step, while 11 rounds to none.
                moveTo(currentValue - Math.round(dragRemainder / tickSpacing));
                dragRemainder = 0;
                invalidate();
                if (listener != null) listener.onScrollStop(this);
                return true;
            default:
                return true;
        }
    }

    /**
     * Clamps the value, and tells the listener only when the clamped value differs, passing old
     * and new as strings of tenths; at either end of the range, further drags change nothing.
     */
    private void moveTo(int value) {
        int old = currentValue;
        currentValue = Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
        if (currentValue != old && listener != null) {
            listener.onValueChanged(this, String.valueOf(old), String.valueOf(currentValue));
        }
    }
}
