/*
 * A small stand-in for AChartEngine's series (not served), written from the app's calls: a list of
 * (x, y) points; its title is not drawn.
 */
package chartmodel;

import java.util.ArrayList;
import java.util.List;

public class Series {
    private final List<double[]> points = new ArrayList<double[]>();

    /**
     * The title is dropped in this stub, while AChartEngine's XYSeries keeps it for getTitle.
     */
    public Series(String title) {
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
