/*
 * Builds a line chart of three points with ChartMarkerView as its marker, sizes it to 300 by 200
 * and draws it on an off-screen bitmap. It then taps the middle of the chart, draws again and
 * reads the marker's text. The second draw is needed because the marker's text is only refreshed
 * for the highlighted entry when the chart draws its markers.
 */
package com.tortavia.cling.baseview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.tortavia.cling.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Touching a trend chart selects the nearest point, and the marker shows it as "x,y". The chart
 * and its marker need only a Context, so a plain Application runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChartMarkerViewTest {

    @Test
    public void touchedPointShowsInTheMarker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LineChart chart = new LineChart(activity);
        chart.setData(new LineData(new LineDataSet(new ArrayList<>(Arrays.asList(
                new Entry(0, 60), new Entry(10, 121.5f), new Entry(20, 90))), "")));
        ChartMarkerView marker = new ChartMarkerView(activity, R.layout.custom_marker_view);
        // The marker keeps a reference to the chart, which it uses to fit itself within the
        // chart's bounds when it is drawn.
        marker.setChartView(chart);
        chart.setMarker(marker);
        // Exact specs fix the size at 300 by 200 whatever the test device is, so the touch
        // coordinates below land at known places.
        chart.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 300, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);

        // Down and up share the down time and come 10 ms apart at the same point, which the chart
        // treats as a tap and turns into a highlight.
        long now = SystemClock.uptimeMillis();
        // x 150 is midway across the chart; with entries at x 0, 10 and 20, the nearest is the
        // middle one, (10, 121.5).
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 150, 100, 0));
        chart.draw(canvas);

        // 121.5 is rounded half-even to 122.
        assertEquals("10,122", ((TextView) marker.findViewById(R.id.tvContent)).getText().toString());
    }
}
