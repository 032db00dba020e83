/*
 * A small stand-in for AChartEngine's chart factory (not served), written from the app's calls:
 * makes the view that draws a data set as bars, as lines, or each series as its type says.
 */
package org.achartengine;

import android.content.Context;

import app.chart.BarGraph;
import app.chart.renderer.SeriesRenderer;
import chartmodel.SeriesCollection;

public class ChartFactory {

    /**
     * AChartEngine throws IllegalArgumentException when the data set and renderer differ in series
     * count; this stub checks nothing.
     */
    public static GraphicalView getBarChartView(Context context, SeriesCollection dataset, SeriesRenderer renderer,
                                                BarGraph.Type type) {
        return new GraphicalView(context, dataset, renderer, null, type);
    }

    public static GraphicalView getLineChartView(Context context, SeriesCollection dataset, SeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, null, null);
    }

    /** types holds "Bar" or "Line" for each series. */
    public static GraphicalView getCombinedXYChartView(Context context, SeriesCollection dataset,
                                                       SeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, dataset, renderer, types, BarGraph.Type.STACKED);
    }
}
