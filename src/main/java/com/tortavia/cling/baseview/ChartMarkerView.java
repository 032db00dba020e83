/*
 * Marker for a highlighted chart entry: each highlight writes the entry's rounded x and y into the
 * layout's text view, and the offset below places the marker over the point.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.tortavia.cling.R;

import java.text.DecimalFormat;

public class ChartMarkerView extends MarkerView {

    private TextView contentView;
    private DecimalFormat decimalFormat = new DecimalFormat("##0");

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        contentView = (TextView)findViewById(R.id.tvContent);
        contentView.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker on the point and lifts it by its own height plus 10 pixels.
        return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
    }

    @Override
    public void refreshContent(final Entry e, final Highlight highlight) {
        // The "##0" pattern drops decimals, so x 12.6 and y 80.2 show as "13,80".
        contentView.setText(decimalFormat.format(e.getX()) + ","  + decimalFormat.format(e.getY()));
        super.refreshContent(e, highlight);
    }
}
