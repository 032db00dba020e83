package chartmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A small stand-in for AChartEngine's series (not served), written from the app's calls: a titled
 * list of (x, y) points.
 */
public class Series {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public Series(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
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
