/*
 * A small stand-in for AChartEngine's chart view (not served), written from the app's calls: draws
 * the series of a data set as bars or lines with the renderer's styles, ranges, margins, grid and
 * labels. It reads the data on every draw, so a redraw shows changed series.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import app.chart.BarGraph;
import app.chart.renderer.LineStyle;
import app.chart.renderer.PointShape;
import app.chart.renderer.SeriesRenderer;
import app.chart.renderer.SeriesStyle;
import chartmodel.Series;
import chartmodel.SeriesCollection;

import java.util.Map;

/**
 * Unlike AChartEngine's view, this stub has no touch handling, zoom or pan, and it needs no chart
 * object.
 */
public class GraphicalView extends View {
    private final SeriesCollection dataset;
    private final SeriesRenderer renderer;
    private final String[] types;
    private final BarGraph.Type barType;
    private final Paint paint = new Paint();
    private final RectF plot = new RectF();
    private double xMin, xMax, yMin, yMax;

    GraphicalView(Context context, SeriesCollection dataset, SeriesRenderer renderer, String[] types,
                  BarGraph.Type barType) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
        this.barType = barType;
    }

    /** "Bar" or "Line" for series index. */
    private String typeOf(int index) {
        if (types == null) return barType != null ? "Bar" : "Line";
        return index < types.length ? types[index] : types[types.length - 1];
    }

    private void calcRanges() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            Series s = dataset.getSeriesAt(i);
            for (int j = 0; j < s.getItemCount(); j++) {
                minX = Math.min(minX, s.getX(j));
                maxX = Math.max(maxX, s.getX(j));
                minY = Math.min(minY, s.getY(j));
                maxY = Math.max(maxY, s.getY(j));
            }
        }
        xMin = !Double.isNaN(renderer.getXAxisMin()) ? renderer.getXAxisMin() : minX == Double.MAX_VALUE ? 0 : minX;
        xMax = !Double.isNaN(renderer.getXAxisMax()) ? renderer.getXAxisMax() : maxX == -Double.MAX_VALUE ? 1 : maxX;
        yMin = !Double.isNaN(renderer.getYAxisMin()) ? renderer.getYAxisMin() : minY == Double.MAX_VALUE ? 0 : minY;
        yMax = !Double.isNaN(renderer.getYAxisMax()) ? renderer.getYAxisMax() : maxY == -Double.MAX_VALUE ? 1 : maxY;
        if (xMax <= xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMax = yMin + 1;
    }

    private float px(double x) {
        return (float) (plot.left + (x - xMin) / (xMax - xMin) * plot.width());
    }

    private float py(double y) {
        return (float) (plot.bottom - (y - yMin) / (yMax - yMin) * plot.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(renderer.isAntialiasing());
        int[] m = renderer.getMargins();
        boolean labels = renderer.isShowLabels() && renderer.getLabelsTextSize() > 0;
        float labelRoom = labels && !renderer.getXTextLabels().isEmpty()
                ? renderer.getLabelsTextSize() + renderer.getXLabelsPadding() : 0;
        plot.set(m[1], m[0], getWidth() - m[3], getHeight() - m[2] - labelRoom);
        if (plot.width() <= 0 || plot.height() <= 0) return;
        calcRanges();
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getMarginsColor());
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }
        drawGrid(canvas);
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            Series s = dataset.getSeriesAt(i);
            SeriesStyle style = renderer.getSeriesRendererAt(i);
            if ("Bar".equals(typeOf(i))) {
                drawBars(canvas, s, style);
            } else {
                drawLine(canvas, s, style);
            }
        }
        if (renderer.isShowAxes()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        }
        if (labels) drawLabels(canvas);
    }

    private void drawGrid(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(renderer.getGridColor());
        if (renderer.isShowGrid() && renderer.getYLabels() > 0) {
            for (int i = 0; i <= renderer.getYLabels(); i++) {
                float y = py(yMin + (yMax - yMin) * i / renderer.getYLabels());
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
        }
        if (renderer.isShowGrid() || renderer.isShowCustomTextGrid()) {
            for (Double x : renderer.getXTextLabels().keySet()) {
                canvas.drawLine(px(x), plot.top, px(x), plot.bottom, paint);
            }
        }
    }

    /** Bars one x step apart, the bars of all series stacked at the same place (STACKED). */
    private void drawBars(Canvas canvas, Series s, SeriesStyle style) {
        // The bar type is never read here, so every series draws its bars at the same x, as
        // AChartEngine's STACKED does, even where AChartEngine's DEFAULT would set the series side
        // by side.
        float step = (float) (plot.width() / (xMax - xMin));
        float width = (float) (step / (1 + renderer.getBarSpacing()));
        float base = py(Math.max(yMin, Math.min(0, yMax)));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.getColor());
        for (int j = 0; j < s.getItemCount(); j++) {
            float x = px(s.getX(j));
            float y = py(s.getY(j));
            canvas.drawRect(x - width / 2, Math.min(y, base), x + width / 2, Math.max(y, base), paint);
        }
    }

    private void drawLine(Canvas canvas, Series s, SeriesStyle style) {
        if (s.getItemCount() == 0) return;
        Path line = new Path();
        for (int j = 0; j < s.getItemCount(); j++) {
            if (j == 0) line.moveTo(px(s.getX(j)), py(s.getY(j)));
            else line.lineTo(px(s.getX(j)), py(s.getY(j)));
        }
        LineStyle lineStyle = style instanceof LineStyle ? (LineStyle) style : null;
        if (lineStyle != null) {
            for (LineStyle.Fill fill : lineStyle.getFillOutsideLine()) {
                float base = py(Math.max(yMin, Math.min(0, yMax)));
                Path area = new Path(line);
                area.lineTo(px(s.getX(s.getItemCount() - 1)), base);
                area.lineTo(px(s.getX(0)), base);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineStyle != null ? lineStyle.getLineWidth() : 1);
        paint.setColor(style.getColor());
        canvas.drawPath(line, paint);
        if (lineStyle == null || lineStyle.getPointStyle() == null) return;
        paint.setStyle(lineStyle.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        float size = renderer.getPointSize();
        for (int j = 0; j < s.getItemCount(); j++) {
            float x = px(s.getX(j)), y = py(s.getY(j));
            // Every shape other than CIRCLE becomes a one-pixel point here, while AChartEngine
            // draws squares, triangles, diamonds and crosses.
            if (lineStyle.getPointStyle() == PointShape.CIRCLE) canvas.drawCircle(x, y, size, paint);
            else canvas.drawPoint(x, y, paint);
        }
    }

    private void drawLabels(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(renderer.getXLabelsAlign());
        float y = plot.bottom + renderer.getXLabelsPadding() + renderer.getLabelsTextSize();
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), px(label.getKey()), y, paint);
        }
        int n = renderer.getXLabels();
        for (int i = 0; i < n && n > 1; i++) {
            double x = xMin + (xMax - xMin) * i / (n - 1);
            // Labels are always rounded to whole numbers, so 0.5 shows as "1", where AChartEngine
            // keeps the fraction.
            canvas.drawText(String.valueOf(Math.round(x)), px(x), y, paint);
        }
        paint.setColor(renderer.getYLabelsColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= renderer.getYLabels() && renderer.getYLabels() > 0; i++) {
            double v = yMin + (yMax - yMin) * i / renderer.getYLabels();
            canvas.drawText(String.valueOf(Math.round(v)), plot.left - 4, py(v) + renderer.getLabelsTextSize() / 3, paint);
        }
    }
}
