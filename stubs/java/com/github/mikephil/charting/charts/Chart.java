/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: a view that draws
 * its data, and on a tap selects the value nearest to the finger, tells the listener and shows the
 * marker there. Animations are not played: animate calls only redraw.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T data;
    protected final XAxis xAxis = new XAxis();
    /**
     * The description is stored but never drawn in this stub, unlike MPAndroidChart, which draws
     * its text on the chart.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private IMarker marker;
    private OnChartValueSelectedListener selectionListener;
    protected Highlight highlighted;
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Child views are not laid out; the chart draws everything itself. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return data;
    }

    /** Drops the data, so the chart shows the no-data text. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public IMarker getMarker() {
        return marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setNoDataText(String text) {
        noDataText = text == null ? "" : text;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * This only redraws at once, and animateXY below does the same, unlike MPAndroidChart, which
     * animates the data in over the given milliseconds.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The entry that a highlight points at, or null. */
    public Entry getEntryForHighlight(Highlight h) {
        if (data == null || h == null) return null;
        IDataSet<? extends Entry> set = data.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) return null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == h.getX() && e.getY() == h.getY()) return e;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            if (!noDataText.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(247, 189, 51));
                paint.setTextSize(dp(12));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        drawChart(canvas);
        Entry e = getEntryForHighlight(highlighted);
        if (e != null) {
            float[] pos = getMarkerPosition(e, highlighted);
            drawHighlight(canvas, e, highlighted, pos);
            if (marker != null) {
                marker.refreshContent(e, highlighted);
                marker.draw(canvas, pos[0], pos[1]);
            }
        }
    }

    /** Draws axes and data. */
    protected abstract void drawChart(Canvas canvas);

    /** The pixel position {x, y} of an entry of the highlighted data set. */
    protected abstract float[] getMarkerPosition(Entry e, Highlight h);

    protected abstract void drawHighlight(Canvas canvas, Entry e, Highlight h, float[] pos);

    /** The value nearest to a touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            if (h == null || h.equalTo(highlighted)) {
                highlighted = null;
                if (selectionListener != null) selectionListener.onNothingSelected();
            } else {
                highlighted = h;
                if (selectionListener != null) selectionListener.onValueSelected(getEntryForHighlight(h), h);
            }
            invalidate();
        }
        return true;
    }
}
