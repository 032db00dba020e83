/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: a chart on an x
 * axis and a left and a right y axis, with grid lines, labels and a legend. It is not zoomed or
 * dragged; the scale and drag settings are taken and dropped.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground = false;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    /** The plot area in pixels. */
    protected final RectF content = new RectF();
    private float viewXMin, viewXMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency side) {
        return side == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    /**
     * The drag, scale and pinch-zoom setters ignore their argument in this stub, so the chart
     * never pans or zooms. In MPAndroidChart they turn those gestures on and off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Shows at most this x range, from the start of the data. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        invalidate();
    }

    /** Shows the whole x range again. */
    public void fitScreen() {
        // Only redraws here, and visibleXRangeMaximum stays as set, unlike MPAndroidChart, where
        // this resets zoom and drag.
        invalidate();
    }

    /** Extra x room on each side of the data, such as half a bar. */
    protected float getXPadding() {
        return 0f;
    }

    /** Whether the y range of a data set always includes 0, as for bars. */
    protected boolean startsAtZero() {
        return false;
    }

    private void calcRanges() {
        float pad = getXPadding();
        xAxis.calculate(data.getXMin() - pad, data.getXMax() + pad);
        viewXMin = xAxis.getAxisMinimum();
        // With no dragging in this stub, data beyond viewXMin plus visibleXRangeMaximum is clipped
        // away and can't be reached. MPAndroidChart lets the user drag over to it.
        viewXMax = Math.min(xAxis.getAxisMaximum(), viewXMin + visibleXRangeMaximum);
        calcYRange(axisLeft);
        calcYRange(axisRight);
    }

    private void calcYRange(YAxis axis) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int pass = 0; pass < 2 && min > max; pass++) {
            for (IDataSet<? extends Entry> set : data.getDataSets()) {
                if (set.getEntryCount() == 0 || (pass == 0 && set.getAxisDependency() != axis.getAxisDependency())) {
                    continue;
                }
                min = Math.min(min, set.getYMin());
                max = Math.max(max, set.getYMax());
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (startsAtZero()) {
            min = Math.min(min, 0);
            max = Math.max(max, 0);
        }
        float range = max - min;
        float space = range == 0 ? 1 : range * 0.1f;
        axis.calculate(startsAtZero() && min == 0 ? 0 : min - space, max + space);
    }

    public float getPixelX(float x) {
        return content.left + (x - viewXMin) / (viewXMax - viewXMin) * content.width();
    }

    public float getPixelY(float y, YAxis.AxisDependency side) {
        YAxis axis = getAxis(side);
        float min = axis.getAxisMinimum(), max = axis.getAxisMaximum();
        return content.bottom - (y - min) / (max - min) * content.height();
    }

    private void setTextPaint(AxisBase axis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setColor(axis.getTextColor());
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0;
        setTextPaint(axis);
        float w = 0;
        for (float v : axis.computeAxisValues()) w = Math.max(w, paint.measureText(axis.getFormattedLabel(v)));
        return w + dp(4);
    }

    private void calcContent() {
        float edge = dp(6);
        setTextPaint(xAxis);
        float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? paint.getTextSize() + dp(4) : 0;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                || xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        boolean top = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                || xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        float legendTop = 0, legendBottom = 0;
        Legend legend = getLegend();
        if (legend.isEnabled() && !legend.isDrawInsideEnabled() && hasLabels()) {
            float h = dp(legend.getTextSize()) + dp(6);
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) legendTop = h;
            else legendBottom = h;
        }
        content.set(edge + labelWidth(axisLeft), edge + (top ? xLabelHeight : 0) + legendTop,
                getWidth() - edge - labelWidth(axisRight), getHeight() - edge - (bottom ? xLabelHeight : 0) - legendBottom);
    }

    private boolean hasLabels() {
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) return true;
        }
        return false;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calcRanges();
        calcContent();
        if (content.width() <= 0 || content.height() <= 0) return;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft);
        drawYAxis(canvas, axisRight);
        drawXAxis(canvas);
        int saved = canvas.save();
        canvas.clipRect(content.left, content.top - dp(6), content.right, content.bottom + dp(6));
        drawData(canvas);
        canvas.restoreToCount(saved);
        drawLegend(canvas);
    }

    /** Draws the data sets into the plot area. */
    protected abstract void drawData(Canvas canvas);

    private void drawYAxis(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled()) return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float[] values = axis.computeAxisValues();
        int count = values.length - (axis.isDrawTopYLabelEntryEnabled() ? 0 : 1);
        for (int i = 0; i < count; i++) {
            float y = getPixelY(values[i], axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled()) {
                setLinePaint(axis.getGridColor(), 1f);
                paint.setPathEffect(axis.getGridDashPathEffect());
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                setTextPaint(axis);
                paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = left ? content.left - dp(4) : content.right + dp(4);
                canvas.drawText(axis.getFormattedLabel(values[i]), x, y + paint.getTextSize() / 3f, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            setLinePaint(axis.getAxisLineColor(), axis.getAxisLineWidth());
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        XAxis.XAxisPosition position = xAxis.getPosition();
        // BOTH_SIDED counts as top here, so labels and the axis line are drawn only above the
        // plot, though calcContent leaves label room on both sides. MPAndroidChart draws them on
        // both sides.
        boolean bottom = position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTTOM_INSIDE;
        for (float value : xAxis.computeAxisValues()) {
            if (value < viewXMin || value > viewXMax) continue;
            float x = getPixelX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                setLinePaint(xAxis.getGridColor(), 1f);
                paint.setPathEffect(xAxis.getGridDashPathEffect());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                setTextPaint(xAxis);
                paint.setTextAlign(Paint.Align.CENTER);
                String label = xAxis.getFormattedLabel(value);
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = paint.measureText(label) / 2f;
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                float y = bottom ? content.bottom + dp(2) + paint.getTextSize() : content.top - dp(4);
                if (position == XAxis.XAxisPosition.BOTTOM_INSIDE) y = content.bottom - dp(4);
                if (position == XAxis.XAxisPosition.TOP_INSIDE) y = content.top + paint.getTextSize();
                canvas.drawText(label, x, y, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            setLinePaint(xAxis.getAxisLineColor(), xAxis.getAxisLineWidth());
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        Legend legend = getLegend();
        if (!legend.isEnabled() || legend.getForm() == Legend.LegendForm.NONE || !hasLabels()) return;
        float size = dp(legend.getTextSize());
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float baseline = top ? dp(6) + size : getHeight() - dp(6);
        // In this stub, RIGHT alignment starts the legend at mid-width and CENTER starts it at the
        // plot's left edge. MPAndroidChart puts the entries against the right edge or centres
        // them.
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT
                ? getWidth() / 2f : content.left;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.LINE) {
                setLinePaint(set.getColor(), 2f);
                canvas.drawLine(x, baseline - size / 3f, x + size, baseline - size / 3f, paint);
            } else if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + size / 2f, baseline - size / 3f, size / 2f, paint);
            } else if (legend.getForm() != Legend.LegendForm.EMPTY) {
                canvas.drawRect(x, baseline - size, x + size, baseline, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x + size * 1.5f, baseline, paint);
            x += size * 3f + paint.measureText(set.getLabel());
        }
    }

    protected void setLinePaint(int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setStrokeWidth(dp(widthDp));
    }

    @Override
    protected float[] getMarkerPosition(Entry e, Highlight h) {
        IDataSet<? extends Entry> set = data.getDataSetByIndex(h.getDataSetIndex());
        return new float[]{getPixelX(e.getX()), getPixelY(e.getY(), set.getAxisDependency())};
    }

    /**
     * Picks the entry whose x is nearest to the touch, and among equally near ones the one whose
     * y is nearest.
     */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        // Any tap selects some entry, however far away it is. MPAndroidChart ignores touches
        // farther than its max highlight distance.
        Highlight best = null;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            if (!set.isHighlightEnabled()) continue;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float dx = Math.abs(getPixelX(e.getX()) - x);
                float dy = Math.abs(getPixelY(e.getY(), set.getAxisDependency()) - y);
                if (dx < bestDx - 0.5f || (Math.abs(dx - bestDx) <= 0.5f && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return best;
    }
}
