package com.github.mikephil.charting.components;

/**
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: the text drawn in
 * a corner of a chart; empty unless set.
 */
public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
