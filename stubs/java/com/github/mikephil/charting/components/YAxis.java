/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: a vertical axis,
 * on the left or the right of the chart.
 */
package com.github.mikephil.charting.components;

/**
 * Inherits the plain range fitting from AxisBase, without the library's default space of 10
 * percent above and below the data.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private final AxisDependency side;
    private boolean drawTopYLabelEntry = true;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        drawTopYLabelEntry = enabled;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return drawTopYLabelEntry;
    }
}
