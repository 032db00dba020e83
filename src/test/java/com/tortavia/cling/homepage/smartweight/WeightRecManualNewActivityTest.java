/*
 * Checks the manual weight screen through real touch gestures on its dialogs. The height is set on
 * a wheel first. Weights are then picked on a ruler, and each confirmed pick must be stored in the
 * local weight table, sent to the harness server and shown as a change in the trend text.
 * pickWeight reads the ruler's starting value from its preview text and turns the wanted change
 * into a horizontal drag distance. Two more tests check that a recreated screen keeps exactly two
 * pages in its container and that the older weight screens still build.
 */
package com.tortavia.cling.homepage.smartweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.gps.db.WeightRecordDao;
import app.model2.WeightData;
import app.util.DateUtils;
import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Manual weight with BMI and trend (job 42): each weight picked on the ruler is saved and the trend shows the change. */
@RunWith(RobolectricTestRunner.class)
public class WeightRecManualNewActivityTest {
    /**
     * Supplies sign-in and the fake server that the saved weights are checked against.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /** Picks a weight in tenths on the ruler dialog as a finger drags it, and confirms. */
    private static void pickWeight(View screen, int tenths) {
        screen.findViewById(R.id.layout_own_smart_weight_height_edit_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ruler = dialog.findViewById(R.id.layout_ruler_view);
        // The preview shows kilograms, so multiplying by 10 and rounding gives the start in
        // tenths; for example, 65.0 becomes 650.
        int start = Math.round(Float.parseFloat(((TextView) dialog.findViewById(R.id.height_preview_text)).getText().toString()) * 10);
        // Each tenth is 8 dp apart on the ruler, converted to pixels by the screen density; with a
        // density of 2 that is 16 px per tenth.
        float spacing = 8 * ruler.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 10, 0));
        // The finger moves left of x = 1000 by one spacing per tenth to be added; going from 650
        // to 725 moves 75 spacings left, and a lower target drags to the right.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1000 - (tenths - start) * spacing, 10, 0));
        // The up event at the same point ends the gesture, so the ruler holds that value before OK
        // is pressed.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1000 - (tenths - start) * spacing, 10, 0));
        dialog.findViewById(R.id.layout_dialog_ok).performClick();
    }

    @Test
    public void eachWeightIsSavedAndTheTrendShowsTheChange() {
        app.signIn("ann@example.com", "secret1");
        WeightRecManualNewActivity screen = Robolectric.buildActivity(WeightRecManualNewActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        // the height first, on its wheel: BMI needs it
        root.findViewById(R.id.layout_own_smart_weigth_edit_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View wheel = dialog.findViewById(R.id.layout_dialog_weight);
        long t = SystemClock.uptimeMillis();
        // A long drag upward, from y = 3000 to 0, scrolls the wheel to whatever height it lands
        // on; the wait below only needs the height to be non-zero.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 3000, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 0, 0));
        dialog.findViewById(R.id.layout_dialog_unit_ok).performClick();
        // Waits until the confirmed height reaches the shared device state, because BMI needs it
        // before the first weight is saved.
        AppHarness.waitFor(() -> DeviceState.getInstance().getSharedHelper().height > 0);

        pickWeight(root, 725);
        // The save is asynchronous, so the table is polled until the first record appears.
        AppHarness.waitFor(() -> WeightRecordDao.getInstance().getRecentRecords(5).size() == 1);
        long first = ((WeightData) WeightRecordDao.getInstance().getRecentRecords(1).get(0)).getTimestamp();
        AppHarness.waitFor(() -> DateUtils.getNowSeconds() > first); // records are keyed by their second
        // The second pick goes through the same dialog again, this time dragging toward the lower
        // value.
        pickWeight(root, 710);
        AppHarness.waitFor(() -> WeightRecordDao.getInstance().getRecentRecords(5).size() == 2);

        List<WeightData> saved = WeightRecordDao.getInstance().getRecentRecords(5);
        // Newest first: index 0 holds the second pick, 710 tenths, which is 71.0 kg.
        assertEquals(71.0, saved.get(0).getWeightKg(), 0.01);
        // Both picks must have reached the server as separate weight records, not one overwriting
        // the other.
        assertEquals(2, app.server.records("weights").size());
        // 725 - 710 = 15 tenths, so the trend text must contain 1.5; the test waits because the
        // trend updates after the save.
        AppHarness.waitFor(() -> ((TextView) root.findViewById(R.id.layout_own_smart_weight_trend_dff_text_view)).getText().toString().contains("1.5"));
        assertTrue(((TextView) root.findViewById(R.id.layout_own_smart_weight_value_text_view)).getText().toString().contains("71.0"));
    }

    /** A recreated screen (a language change, or a restore) shows its two pages once, not a second pair over the first. */
    @Test
    public void aRecreatedScreenKeepsOnePairOfPages() {
        ActivityController<WeightRecManualNewActivity> controller = Robolectric.buildActivity(WeightRecManualNewActivity.class).setup();
        // recreate tears the activity down and builds it again from its saved state, as a language
        // change or restore does.
        controller.recreate();
        long pages = controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.id_relativelayout_container).count();
        assertEquals(2, pages);
    }

    /** The older weight screens: the manual ruler, and the scale record page with its title. */
    @Test
    public void theOlderWeightScreensOpen() {
        WeightRecManualActivity manual = Robolectric.buildActivity(WeightRecManualActivity.class).setup().get();
        // The check is on the view's type, so the layout must still inflate the custom ruler.
        assertTrue(manual.findViewById(R.id.id_rulerview_weight) instanceof com.tortavia.cling.baseview.ClingRulerView);
        WeightRecordActivity record = Robolectric.buildActivity(WeightRecordActivity.class).setup().get();
        View title = record.findViewById(R.id.id_top_nav_bar).findViewById(R.id.navTitleText);
        // The title is looked up inside the top bar, and its text must equal the weight string
        // resource.
        assertEquals(record.getString(R.string.earthmile_weight), ((TextView) title).getText().toString());
    }
}
