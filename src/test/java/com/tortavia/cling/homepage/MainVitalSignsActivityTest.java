/*
 * Signs in a new account, saves minutes through the harness, opens the vital-signs screen and
 * reads all the text in its window. It waits until the step count appears, then checks that the
 * goal is shown beside it.
 */
package com.tortavia.cling.homepage;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vital-signs tiles (job 20): the step tile shows the steps synced today against the day's goal (a new account's default). */
@RunWith(RobolectricTestRunner.class)
public class MainVitalSignsActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theStepTileShowsTheStepsSyncedTodayAndTheGoal() {
        app.signIn("ann@example.com", "secret1"); // a new account: the day's goal is the default one
        AppHarness.saveMinutes();

        MainVitalSignsActivity screen = Robolectric.buildActivity(MainVitalSignsActivity.class).setup().get();
        View tiles = screen.getWindow().getDecorView();
        AppHarness.waitFor(() -> AppHarness.shownText(tiles).contains("3,000")); // the tiles are filled from a thread of their own

        // The whole shown text is also the failure message, so a failed check prints what the
        // tiles held.
        assertTrue(AppHarness.shownText(tiles), AppHarness.shownText(tiles).contains("5000"));
    }
}
