/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: draws each entry
 * as a bar from 0 to its value, centred on its x and as wide as the data's bar width.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawValueAboveBar(boolean above) {
        drawValueAboveBar = above;
    }

    /** See BarData.groupBars. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (data == null) return;
        data.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    @Override
    protected float getXPadding() {
        return data.getBarWidth() / 2f;
    }

    @Override
    protected boolean startsAtZero() {
        return true;
    }

    private RectF barRect(IBarDataSet set, Entry e) {
        float half = data.getBarWidth() / 2f;
        float top = getPixelY(Math.max(e.getY(), 0), set.getAxisDependency());
        float bottom = getPixelY(Math.min(e.getY(), 0), set.getAxisDependency());
        return new RectF(getPixelX(e.getX() - half), top, getPixelX(e.getX() + half), bottom);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                RectF bar = barRect(set, e);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(bar, paint);
                // Value texts take the bar's own colour, because the paint still holds it from the
                // fill. MPAndroidChart uses the data set's value text colour instead.
                if (set.isDrawValuesEnabled()) {
                    paint.setTextSize(dp(set.getValueTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    float y = drawValueAboveBar ? bar.top - dp(4) : bar.top + paint.getTextSize() + dp(2);
                    canvas.drawText(new DecimalFormat("#0.#").format(e.getY()), bar.centerX(), y, paint);
                }
            }
        }
    }

    /** Darkens the selected bar. */
    @Override
    protected void drawHighlight(Canvas canvas, Entry e, Highlight h, float[] pos) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(120, 0, 0, 0));
        canvas.drawRect(barRect(data.getDataSetByIndex(h.getDataSetIndex()), e), paint);
    }

    /** The marker stands on the top of the bar. */
    @Override
    protected float[] getMarkerPosition(Entry e, Highlight h) {
        RectF bar = barRect(data.getDataSetByIndex(h.getDataSetIndex()), e);
        return new float[]{bar.centerX(), bar.top};
    }
}
