/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: the text of a
 * chart's corner, which the app leaves empty, so nothing is drawn.
 */
package com.github.mikephil.charting.components;

/**
 * Holds no text, unlike the library's Description, which has setText and a default label.
 */
public class Description extends ComponentBase {
}
