/*
 * Drives the menu screen for a signed-in account and checks which rows start another screen. One
 * test runs in two phases on the same activity instance. Before a band is paired, the reminder row
 * starts nothing, while the device row and the general-settings row still open their screens.
 * After the harness pairs a band, the same reminder row opens the reminder settings. The
 * AppHarness rule supplies sign-in and pairing, and its nextScreen helper reads which screen a
 * click started.
 */
package com.tortavia.cling.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.menu.device.DeviceConnectViewPagerV2Activity;
import com.tortavia.cling.menu.setting.SettingMainActivity;
import com.tortavia.cling.menu.setting.SettingSmartAndReminderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu hub: the band's rows wait for a bound band, the others open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theBandRowsWaitForABoundBand() {
        app.signIn("menu@example.com", "secret1");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Runs the pending main-looper tasks so that posted work and layout have finished before
        // the size check below reads the pair row's width and height.
        shadowOf(Looper.getMainLooper()).idle();
        View pairRow = menu.findViewById(R.id.ly_no_bind);
        assertTrue(pairRow.getWidth() > 0 && pairRow.getHeight() > 0);
        menu.findViewById(R.id.viewMenuReminder).performClick();
        // Null means the click recorded no activity start, so with no band bound the reminder row
        // does nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());
        menu.findViewById(R.id.ly_has_bind).performClick();
        assertEquals(DeviceConnectViewPagerV2Activity.class.getName(), AppHarness.nextScreen(menu));
        menu.findViewById(R.id.viewMenuGeneralSet).performClick();
        assertEquals(SettingMainActivity.class.getName(), AppHarness.nextScreen(menu));

        // The menu is not rebuilt after pairing, so the next click must pick up the new binding
        // state at click time rather than from when the screen was created.
        app.pairBand(21);
        menu.findViewById(R.id.viewMenuReminder).performClick();
        assertEquals(SettingSmartAndReminderActivity.class.getName(), AppHarness.nextScreen(menu));
    }
}
