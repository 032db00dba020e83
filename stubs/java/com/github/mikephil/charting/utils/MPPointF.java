package com.github.mikephil.charting.utils;

/**
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: a point in
 * pixels.
 */
public class MPPointF {
    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
