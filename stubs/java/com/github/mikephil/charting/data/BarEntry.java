package com.github.mikephil.charting.data;

/**
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: one bar.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
