/*
 * Opens the main screen with a session whose token the server does not know. It then checks that
 * the app leaves for StartupActivity and that the stored login flag is cleared.
 */
package com.tortavia.cling.util.baseactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.login.StartupActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A token the server no longer knows (4004) logs the user out: data cleared, back to the start screen. */
    @Test
    public void unknownTokenLogsOutToTheStartScreen() {
        app.signIn("ann@example.com", "secret12");
        // DeviceState.userName holds the access token, so overwriting it gives the server a token
        // it does not know.
        DeviceState.getInstance().userName = "expired";
        MainCloudHealthActivity main = Robolectric.buildActivity(MainCloudHealthActivity.class).setup().get();
        // nextScreen reports the screen that main started, and it must be the start screen.
        assertEquals(StartupActivity.class.getName(), AppHarness.nextScreen(main));
        assertFalse(ClingSharedPreferenceUtil.getInstance().loadLoginFlag());
    }
}
