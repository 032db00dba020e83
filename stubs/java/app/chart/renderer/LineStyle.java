/*
 * A small stand-in for AChartEngine's line series renderer (not served), written from the app's
 * calls: how a series drawn as a line looks, its point marks and its fills.
 */
package app.chart.renderer;

import java.util.ArrayList;
import java.util.List;

public class LineStyle extends SeriesStyle {

    /** A fill that goes with the line. */
    public static class Fill {

        public enum Type {
            /** Between the line and the x axis, where the line is above the axis. */
            BOUNDS_ABOVE
        }

        private int color = 0x7F0000FF;

        /**
         * The type is ignored in this stub, while AChartEngine's FillOutsideLine keeps it and
         * returns it from getType.
         */
        public Fill(Type type) {
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    private float lineWidth = 1f;
    private PointShape pointStyle;
    private boolean fillPoints = false;
    private final List<Fill> fills = new ArrayList<Fill>();

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStyle(PointShape style) {
        pointStyle = style;
    }

    public PointShape getPointStyle() {
        return pointStyle;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void addFillOutsideLine(Fill fill) {
        fills.add(fill);
    }

    public List<Fill> getFillOutsideLine() {
        return fills;
    }
}
