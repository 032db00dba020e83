/*
 * Each test goes through confirm, which signs in, opens the settings hub, taps one row and accepts
 * the dialog that the row raises. The test then checks the effects on the session, the server or
 * the disk. ShadowDialog.getLatestDialog picks the dialog, so the row must open it synchronously
 * and it must be the last one shown.
 */
package com.tortavia.cling.menu.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.login.StartupActivity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account rows of the settings hub: log out, close the account, clear the image cache. */
@RunWith(RobolectricTestRunner.class)
public class SettingMainAccountTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Returns the hub so callers can read the screen it started next. Every row used here must
     * open a dialog whose confirm button has the id dialog_sure.
     */
    private SettingMainActivity confirm(int row) {
        app.signIn("ann@example.com", "secret12");
        SettingMainActivity hub = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
        hub.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_sure).performClick();
        return hub;
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToTheStart() {
        SettingMainActivity hub = confirm(R.id.clearData);
        assertEquals(StartupActivity.class.getName(), AppHarness.nextScreen(hub));
        assertFalse(ClingSharedPreferenceUtil.getInstance().loadLoginFlag());
        // After logging out, the stored user id is reset to 0.
        assertEquals(0, DeviceState.getInstance().getUserId());
    }

    @Test
    public void closingTheAccountRemovesItOnTheServer() {
        SettingMainActivity hub = confirm(R.id.bttnSetcloseAccount);
        assertEquals(StartupActivity.class.getName(), AppHarness.nextScreen(hub));
        // Signing in again with the same credentials now returns status 6010 instead of 200, which
        // shows the account is gone on the server.
        assertEquals("6010", app.call(l -> app.api.signIn("ann@example.com", "secret12", l)).get("status_code"));
    }

    @Test
    public void imageCacheIsCleared() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "imgcache_cloud");
        cache.mkdirs();
        // Exactly one file is placed in the cache, so the toast is expected with a count of 1.
        new File(cache, "sample_avatar_temp1.png").createNewFile();
        SettingMainActivity hub = confirm(R.id.bttnSetCache);
        // The directory itself is removed, not only its contents.
        assertFalse(cache.exists());
        assertTrue(ShadowToast.showedToast(hub.getString(R.string.image_cache_clear_fmt, 1)));
    }
}
