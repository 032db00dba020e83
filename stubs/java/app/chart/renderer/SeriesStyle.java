/*
 * A small stand-in for AChartEngine's series renderer (not served), written from the app's calls:
 * how one series is drawn.
 */
package app.chart.renderer;

public class SeriesStyle {
    private int color = 0xFF0000FF;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
