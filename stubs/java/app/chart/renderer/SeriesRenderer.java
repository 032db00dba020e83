/*
 * A small stand-in for AChartEngine's multiple series renderer (not served), written from the
 * app's calls: the styles of the series of one chart, its ranges, margins, colours, labels and
 * grid. Titles and the legend are not drawn, and panning and zooming are not done: those
 * settings are taken and dropped.
 */
package app.chart.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SeriesRenderer {
    private final List<SeriesStyle> styles = new ArrayList<SeriesStyle>();
    private int[] margins = {20, 30, 10, 20};
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor = false;
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private float labelsTextSize = 10f;
    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = Double.NaN, yAxisMax = Double.NaN;
    private int xLabels = 5;
    private int yLabels = 5;
    private boolean showAxes = true;
    private boolean showGrid = false;
    private boolean showCustomTextGrid = false;
    private boolean showLabels = true;
    private boolean antialiasing = true;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private float xLabelsPadding = 0f;
    private double barSpacing = 0;
    private float pointSize = 3f;
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();

    /** Style index of series index; the series after the last style are not drawn. */
    public void addSeriesRenderer(int index, SeriesStyle style) {
        styles.add(index, style);
    }

    public SeriesStyle getSeriesRendererAt(int index) {
        return styles.get(index);
    }

    public int getSeriesRendererCount() {
        return styles.size();
    }

    /** Top, left, bottom and right margins around the plot, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /** The colour of the y labels of scale 0, the only scale drawn. */
    public void setYLabelsColor(int scale, int color) {
        // Colours given for any other scale are dropped in this stub, while AChartEngine keeps one
        // y-labels colour per scale.
        if (scale == 0) yLabelsColor = color;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    /** The number of evenly spaced x labels; 0 leaves only the text labels. */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    /** The number of evenly spaced y labels and grid lines. */
    public void setYLabels(int count) {
        yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    /** Vertical grid lines at the x text labels. */
    public void setShowCustomTextGrid(boolean show) {
        showCustomTextGrid = show;
    }

    public boolean isShowCustomTextGrid() {
        return showCustomTextGrid;
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsPadding(float padding) {
        xLabelsPadding = padding;
    }

    public float getXLabelsPadding() {
        return xLabelsPadding;
    }

    /** The gap between bars in bar widths: 0.5 makes each bar two thirds of an x step wide. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    // ---- what is not drawn or done here: taken and dropped

    public void setLabelsColor(int color) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setPanLimits(double[] limits) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }
}
