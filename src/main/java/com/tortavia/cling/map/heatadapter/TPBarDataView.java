/*
 * A chart marker whose text is set through setData before it is drawn.
 */
package com.tortavia.cling.map.heatadapter;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.tortavia.cling.R;

/**
 * Marker over a selected bar of the report charts. The chart's selection listener puts the text
 * of the bar in with setData before the marker is drawn.
 */
public class TPBarDataView extends MarkerView {
    private final TextView contentView;

    public TPBarDataView(Context context, int layoutResource) {
        super(context, layoutResource);
        // The layout passed in must hold a TextView with id tvContent; otherwise the cast fails,
        // or setData meets a null view.
        contentView = (TextView) findViewById(R.id.tvContent);
    }

    public void setData(String text) {
        contentView.setText(text);
    }
}
