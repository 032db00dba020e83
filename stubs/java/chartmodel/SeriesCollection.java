/*
 * A small stand-in for AChartEngine's data set (not served), written from the app's calls: the
 * series of one chart, in order; series i is drawn with style i of the renderer.
 */
package chartmodel;

import java.util.ArrayList;
import java.util.List;

public class SeriesCollection {
    private final List<Series> series = new ArrayList<Series>();

    /** Inserts at index, moving the series from there on one place up. */
    public synchronized void addSeries(int index, Series s) {
        series.add(index, s);
    }

    public synchronized Series getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized void removeSeries(Series s) {
        series.remove(s);
    }
}
