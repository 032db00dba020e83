/*
 * A small stand-in for the AigeStudio WheelPicker (not served), written from the app's calls: a
 * vertical wheel of items, the middle one selected. Dragging turns it; on release it settles on
 * the nearest item and tells the listeners.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }

    private static final int VISIBLE_ITEMS = 7;

    private List data = new ArrayList();
    private int selected = 0;
    private float scrollOffset = 0;
    private float lastY;
    private boolean curved = false;
    private int itemTextColor = Color.GRAY;
    private int selectedItemTextColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemSelectedListener itemSelectedListener;
    private OnWheelChangeListener wheelChangeListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List data) {
        // A null list becomes an empty one in this stub, unlike the AigeStudio picker, which
        // throws NullPointerException.
        this.data = data == null ? new ArrayList() : data;
        selected = Math.max(0, Math.min(selected, this.data.size() - 1));
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        selected = Math.max(0, Math.min(position, data.size() - 1));
        scrollOffset = 0;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    /** Text size in pixels. */
    public void setItemTextSize(int size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    /** Items away from the middle are drawn smaller, as on a drum. */
    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        wheelChangeListener = listener;
    }

    private float itemHeight() {
        return paint.getTextSize() * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = paint.getTextSize() * 2;
        for (Object item : data) widest = Math.max(widest, paint.measureText(String.valueOf(item)));
        setMeasuredDimension(resolveSize((int) (widest + getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
                resolveSize((int) (itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) return;
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float baseSize = paint.getTextSize();
        for (int i = 0; i < data.size(); i++) {
            float y = centerY + (i - selected) * h + scrollOffset;
            if (y < -h || y > getHeight() + h) continue;
            float distance = Math.min(1f, Math.abs(y - centerY) / (getHeight() / 2f));
            // This stub only shrinks the text, while the AigeStudio picker tilts the items with a
            // 3D camera rotation.
            if (curved) paint.setTextSize(baseSize * (1f - 0.3f * distance));
            paint.setColor(Math.abs(y - centerY) < h / 2 ? selectedItemTextColor : itemTextColor);
            canvas.drawText(String.valueOf(data.get(i)), getWidth() / 2f, y + paint.getTextSize() / 3f, paint);
            paint.setTextSize(baseSize);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (wheelChangeListener != null) wheelChangeListener.onWheelScrollStateChanged(SCROLL_STATE_DRAGGING);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                float h = itemHeight();
                scrollOffset = Math.max(-(data.size() - 1 - selected) * h, Math.min(selected * h, scrollOffset));
                if (wheelChangeListener != null) wheelChangeListener.onWheelScrolled((int) scrollOffset);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release this stub settles at once on the nearest item, while the AigeStudio
                // picker flings by the release speed and animates into place.
                int moved = Math.round(scrollOffset / itemHeight());
                selected = Math.max(0, Math.min(data.size() - 1, selected - moved));
                scrollOffset = 0;
                invalidate();
                if (wheelChangeListener != null) {
                    wheelChangeListener.onWheelScrollStateChanged(SCROLL_STATE_IDLE);
                    wheelChangeListener.onWheelSelected(selected);
                }
                if (itemSelectedListener != null) itemSelectedListener.onItemSelected(this, data.get(selected), selected);
                return true;
            default:
                return true;
        }
    }
}
