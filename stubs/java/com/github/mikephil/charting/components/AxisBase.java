/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: an axis with its
 * range, its labels and its grid lines. Without a set minimum or maximum the chart fits the range
 * to its data.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * A value range that is empty, with the maximum at or below the minimum, gets a maximum one above
 * the minimum here: 5..5 becomes 5..6. The library instead widens both sides by one, giving 4..6.
 */
public abstract class AxisBase extends ComponentBase {
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean centerAxisLabels = false;
    private float granularity = 1f;
    private boolean granularityEnabled = false;
    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    private DashPathEffect gridDashEffect;
    private IAxisValueFormatter valueFormatter;
    private boolean customMin, customMax;
    private float axisMinimum, axisMaximum;

    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = false;
    }

    /** With force, exactly count labels are spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
        forceLabels = force;
    }

    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Sets the range in use; a custom minimum or maximum is kept. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMin) axisMinimum = dataMin;
        if (!customMax) axisMaximum = dataMax;
        if (axisMaximum <= axisMinimum) axisMaximum = axisMinimum + 1f;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /**
     * The library converts this width from dp to pixels before storing it, and its getter returns
     * pixels; this keeps the value as given.
     */
    public void setAxisLineWidth(float widthDp) {
        axisLineWidth = widthDp;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashEffect;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The values that get a label and a grid line, in the range in use. */
    public float[] computeAxisValues() {
        float min = axisMinimum, max = axisMaximum, range = max - min;
        if (forceLabels) {
            float[] values = new float[labelCount];
            for (int i = 0; i < labelCount; i++) values[i] = min + range * i / (labelCount - 1);
            return values;
        }
        double step = niceStep(range / (labelCount - 1));
        if (granularityEnabled && step < granularity) step = granularity;
        double first = Math.ceil(min / step) * step;
        if (centerAxisLabels) first -= step / 2;
        int n = 0;
        for (double v = first; v <= max + step * 1e-4 && n < 100; v += step) n++;
        float[] values = new float[n];
        for (int i = 0; i < n; i++) values[i] = (float) (first + i * step);
        if (centerAxisLabels) {
            for (int i = 0; i < n; i++) values[i] += (float) step / 2;
        }
        return values;
    }

    /** Rounds a raw step up to 1, 2 or 5 times a power of ten. */
    private static double niceStep(double raw) {
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) return 1;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        return (norm > 5 ? 10 : norm > 2 ? 5 : norm > 1 ? 2 : 1) * magnitude;
    }

    /**
     * Takes the value itself. The library's getFormattedLabel takes an index into the computed
     * axis entries and returns an empty string for an index out of range.
     */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value, this);
        float range = Math.abs(axisMaximum - axisMinimum);
        return new DecimalFormat(range >= labelCount ? "#0" : "#0.0#").format(value);
    }
}
