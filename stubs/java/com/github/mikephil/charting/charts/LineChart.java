/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: draws each data
 * set as a line through its entries, with circles, a fill below and value texts as the set asks.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet iset : data.getDataSets()) {
            if (iset.getEntryCount() == 0) continue;
            LineDataSet set = (LineDataSet) iset;
            YAxis.AxisDependency side = set.getAxisDependency();
            Path line = new Path();
            float prevX = 0, prevY = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = getPixelX(e.getX()), y = getPixelY(e.getY(), side);
                if (i == 0) {
                    line.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    line.lineTo(x, prevY);
                    line.lineTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                    line.lineTo(x, y);
                } else {
                    // Every mode other than STEPPED and LINEAR is drawn here with control points
                    // at the horizontal midpoint. MPAndroidChart draws that only for
                    // HORIZONTAL_BEZIER and bends CUBIC_BEZIER by its cubic intensity.
                    float mid = prevX + (x - prevX) / 2f;
                    line.cubicTo(mid, prevY, mid, y, x, y);
                }
                prevX = x;
                prevY = y;
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                // The fill always runs down to the bottom of the plot, whereas MPAndroidChart's
                // default fill formatter stops at zero when the data crosses it.
                fill.lineTo(prevX, content.bottom);
                fill.lineTo(getPixelX(set.getEntryForIndex(0).getX()), content.bottom);
                fill.close();
                int saved = canvas.save();
                canvas.clipPath(fill);
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                    drawable.draw(canvas);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor());
                    paint.setAlpha(85);
                    canvas.drawRect(content, paint);
                }
                canvas.restoreToCount(saved);
            }
            setLinePaint(set.getColor(), set.getLineWidth());
            canvas.drawPath(line, paint);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = getPixelX(e.getX()), y = getPixelY(e.getY(), side);
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                    if (set.isDrawCircleHoleEnabled() && set.getCircleHoleRadius() < set.getCircleRadius()) {
                        paint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), paint);
                    }
                }
                // Value texts use the line colour here rather than the set's value text colour,
                // which is what MPAndroidChart uses.
                if (set.isDrawValuesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor());
                    paint.setTextSize(dp(set.getValueTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(new DecimalFormat("#0.#").format(e.getY()), x, y - dp(6), paint);
                }
            }
        }
    }

    /** Cross lines through the selected point, in the set's highlight colour. */
    @Override
    protected void drawHighlight(Canvas canvas, Entry e, Highlight h, float[] pos) {
        LineDataSet set = (LineDataSet) data.getDataSetByIndex(h.getDataSetIndex());
        setLinePaint(set.getHighLightColor(), 1f);
        canvas.drawLine(pos[0], content.top, pos[0], content.bottom, paint);
        canvas.drawLine(content.left, pos[1], content.right, pos[1], paint);
    }
}
