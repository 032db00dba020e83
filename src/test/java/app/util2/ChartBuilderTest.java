/*
 * Draws a real bar chart into a bitmap and reads pixels to check where the bars stand, then stores
 * daily health indexes and checks how ChartBuilder sorts them into three series. Native graphics
 * mode makes the canvas actually paint, so an untouched pixel reads 0.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.chart.BarGraph;
import app.chart.renderer.SeriesRenderer;
import app.model2.TimeLevelIndex;
import app.util.DateUtils;
import chartmodel.SeriesCollection;
import cling.db.DatabaseHelper;

import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The week bar chart as ClingChartView builds it, and the challenge's daily health index bars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartBuilderTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void weekBarsStandAsHighAsTheirValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChartBuilder builder = new ChartBuilder(3);
        // graphWidth is the x maximum, so three days span x = 0 to 2.
        builder.displayMode = 1;
        builder.graphWidth = 2;
        SeriesRenderer renderer = builder.buildSimpleRenderer(new String[]{"1", "2", "3"}, 0, 100);
        SeriesCollection series = builder.createSeriesFromValues(new double[]{10, 0, 80});
        GraphicalView view = ChartFactory.getBarChartView(activity, series, renderer, BarGraph.Type.STACKED);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 100);
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // x runs from 0 at the left padding (10 px) to graphWidth at the right padding, so the
        // three days sit at 10, 150 and 290 px; the y axis runs from 0 at the bottom to 100.
        assertNotEquals(0, bitmap.getPixel(285, 30));
        assertEquals(0, bitmap.getPixel(285, 15));
        assertEquals(0, bitmap.getPixel(150, 95));
        assertNotEquals(0, bitmap.getPixel(15, 95));
        assertEquals(0, bitmap.getPixel(15, 85));
    }

    /** Each day's index stands in one of three bars: below 60, 60 to 79, 80 and more. */
    @Test
    public void dailyIndexesFallIntoTheirBands() {
        // The indexes are stored per user, so an account must be signed in before saving.
        app.signIn("ann@example.com", "secret1");
        long first = DateUtils.getTodayBeginSeconds() - 3 * 86400;
        ArrayList<TimeLevelIndex> days = new ArrayList<>();
        // 59, 60 and 80 sit on the band edges, so day i lands in band i: 59 below 60, 60 in the
        // middle band, 80 in the top.
        int[] indexes = {59, 60, 80};
        for (int i = 0; i < 3; i++) {
            TimeLevelIndex day = new TimeLevelIndex();
            day.time = first + i * 86400;
            day.index = indexes[i];
            days.add(day);
        }
        DatabaseHelper.getInstance().saveHealthIndexSummaries(days);

        // The range ends at the third day's start, and that day is still included, giving three x
        // positions.
        SeriesCollection bars = new ChartBuilder().createRecordSeries(first, first + 2 * 86400);

        for (int band = 0; band < 3; band++) {
            for (int day = 0; day < 3; day++) {
                // In each series, a day outside that band reads 0, so every day appears in exactly
                // one series.
                assertEquals(band == day ? indexes[day] : 0, bars.getSeriesAt(band).getY(day), 0);
            }
        }
    }
}
