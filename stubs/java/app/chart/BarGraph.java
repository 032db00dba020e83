/*
 * A small stand-in for AChartEngine's bar chart kinds (not served), written from the app's calls.
 */
package app.chart;

public class BarGraph {

    /**
     * AChartEngine's BarChart.Type also has DEFAULT, with series side by side; this stub has only
     * STACKED.
     */
    public enum Type {
        /** The bars of all series stand at the same place, later series drawn over earlier ones. */
        STACKED
    }
}
