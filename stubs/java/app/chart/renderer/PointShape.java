/*
 * A small stand-in for AChartEngine's point styles (not served), written from the app's calls: the
 * mark drawn on each point of a line.
 */
package app.chart.renderer;

/**
 * AChartEngine's PointStyle also has X, TRIANGLE, SQUARE and DIAMOND, which this stub lacks.
 */
public enum PointShape {
    POINT,
    CIRCLE
}
