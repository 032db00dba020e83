/*
 * An index (currentItem) and a pixel offset (scrollOffset) together give the wheel's position.
 * onTouchEvent changes them, moveBy wraps or clamps the index, and onDraw places each row from
 * both. Row height is the larger text size plus padding on both sides, and onMeasure sizes the
 * view for visibleItems rows and the widest item. Setters that change sizes request a new layout;
 * those that change only colours redraw.
 */
package com.tortavia.cling.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import app.util2.ItemProvider;
import app.util2.WheelListener;

/**
 * A vertical wheel of text items from an ItemProvider. The current item sits in the middle in the
 * value text size and the selected colour, the others above and below it. Dragging turns the
 * wheel (around the ends when cyclic); when the finger lifts it settles on the nearest item. The
 * listeners hear each change made by dragging and the end of each drag.
 */
public class WheelView extends View {
    private ItemProvider adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;
    private float textSize;
    private float valueTextSize;
    private int labelColor = Color.GRAY;
    private int labelSelectColor = Color.BLACK;
    private float itemPadding;
    private final List<WheelListener> listeners = new ArrayList<WheelListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * How far a drag has shifted the rows from rest, in pixels, positive downwards. After each
     * move it is less than one row height, and it returns to 0 on release or when the index is
     * set.
     */
    private float scrollOffset = 0;
    /**
     * Finger y of the previous touch event; each move adds only the change since then.
     */
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes follow the user's font scale: with scaledDensity 2 they are 36 px, 44 px and 16 px
        // padding.
        float sp = getResources().getDisplayMetrics().scaledDensity;
        textSize = 18 * sp;
        valueTextSize = 22 * sp;
        itemPadding = 8 * sp;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(ItemProvider adapter) {
        this.adapter = adapter;
        // A new provider starts at its first item with no drag offset; layout is requested because
        // the width depends on the items.
        currentItem = 0;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public ItemProvider getAdapter() {
        return adapter;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Out-of-range indexes are ignored, except on a cyclic wheel, where they wrap. */
    public void setCurrentItem(int index) {
        int n = count();
        if (n == 0) return;
        if (index < 0 || index >= n) {
            if (!cyclic) return;
            index = ((index % n) + n) % n;
        }
        currentItem = index;
        // Drops any partly finished drag; listeners are not told of this change.
        scrollOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** The text of the current item, or null without items. */
    public String getCurrentItemValue() {
        return count() == 0 ? null : adapter.getItem(currentItem);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        // At least one row, so counts of 0 or below give 1.
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    /** The size of the items away from the middle, in pixels. */
    public void setTextsize(float size) {
        textSize = size;
        requestLayout();
        invalidate();
    }

    /** The size of the current item, in pixels. */
    public void setvalueTextsize(float size) {
        valueTextSize = size;
        requestLayout();
        invalidate();
    }

    public void setLabelColor(int color) {
        labelColor = color;
        invalidate();
    }

    public void setLabelSelectColor(int color) {
        labelSelectColor = color;
        invalidate();
    }

    /** The space above and below each item, in pixels. */
    public void setItemPading(float padding) {
        itemPadding = padding;
        requestLayout();
    }

    public void setBackgroud(int resId) {
        setBackgroundResource(resId);
    }

    /** Not used: the wheel settles at once after a drag. */
    public void setInterpolator(Interpolator interpolator) {
    }

    /** Makes listener the only one. */
    public void setWheelListener(WheelListener listener) {
        listeners.clear();
        if (listener != null) listeners.add(listener);
    }

    public void addWheelListener(WheelListener listener) {
        if (listener != null) listeners.add(listener);
    }

    private float itemHeight() {
        // With 36 px and 44 px text and 16 px padding a row is 44 + 32 = 76 px, the same for rows
        // drawn in either size.
        return Math.max(textSize, valueTextSize) + 2 * itemPadding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is at least twice the value text size, so a short or empty list still gets room.
        // Items are measured at the middle row's size, since any of them can be in the middle.
        float widest = valueTextSize * 2;
        paint.setTextSize(valueTextSize);
        for (int i = 0; i < count(); i++) {
            String item = adapter.getItem(i);
            if (item != null) widest = Math.max(widest, paint.measureText(item));
        }
        // Height fits visibleItems rows, e.g. 5 × 76 = 380 px plus padding; resolveSize lets the
        // parent's limits override both sizes.
        setMeasuredDimension(resolveSize((int) widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (itemHeight() * visibleItems) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = count();
        if (n == 0) return;
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        // One extra row beyond each edge is drawn so a row sliding in during a drag is visible: 5
        // visible items draw k from -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int index = currentItem + k;
            // Cyclic wheels wrap, e.g. item -1 of 10 is drawn as 9; other wheels skip rows before
            // the first or after the last item.
            if (cyclic) index = ((index % n) + n) % n;
            else if (index < 0 || index >= n) continue;
            String text = adapter.getItem(index);
            if (text == null) continue;
            float y = centerY + k * h + scrollOffset;
            // The highlight goes to whichever row lies within half a row of the centre. Past a
            // half-row drag it already shows on the neighbour before the index changes.
            boolean middle = Math.abs(y - centerY) < h / 2;
            paint.setTextSize(middle ? valueTextSize : textSize);
            paint.setColor(middle ? labelSelectColor : labelColor);
            // Adding a third of the text size to the baseline puts the glyphs roughly centred on
            // y.
            canvas.drawText(text, getWidth() / 2f, y + paint.getTextSize() / 3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for an empty or disabled wheel lets the touch pass on.
        if (count() == 0 || !isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Whole rows dragged so far, truncated toward zero. With 76 px rows an offset of
                // 160 gives 2, so the index moves back by 2 and 8 px remain; dragging down shows
                // earlier items.
                int steps = (int) (scrollOffset / itemHeight());
                if (steps != 0) {
                    int before = currentItem;
                    moveBy(-steps);
                    scrollOffset -= steps * itemHeight();
                    if (currentItem != before) {
                        // Listeners are called over a copy so a callback may add or remove
                        // listeners.
                        for (WheelListener l : new ArrayList<WheelListener>(listeners)) l.onWheelChanged(this);
                    } else {
                        // At a non-cyclic end the index cannot move, so the offset is cleared and
                        // the rows do not drift past the last item.
                        scrollOffset = 0;
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int before = currentItem;
                // Rounds the leftover drag to the nearest row: 40 of 76 px moves one more row,
                // while 30 px springs back.
                moveBy(-Math.round(scrollOffset / itemHeight()));
                scrollOffset = 0;
                invalidate();
                if (currentItem != before) {
                    for (WheelListener l : new ArrayList<WheelListener>(listeners)) l.onWheelChanged(this);
                }
                // Scroll end is reported on every release or cancel, even after a tap that moved
                // nothing.
                for (WheelListener l : new ArrayList<WheelListener>(listeners)) l.onWheelScrollEnd(this);
                return true;
            default:
                return true;
        }
    }

    /**
     * Callers only reach this with count() above 0, since an n of 0 would divide by zero on a
     * cyclic wheel. Non-cyclic targets are clamped to the first or last item.
     */
    private void moveBy(int steps) {
        int n = count();
        int target = currentItem + steps;
        currentItem = cyclic ? ((target % n) + n) % n : Math.max(0, Math.min(n - 1, target));
    }
}
