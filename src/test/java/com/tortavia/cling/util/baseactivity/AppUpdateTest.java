/*
 * Seeds a newer app version on the harness's server and starts the app from StartupActivity. It
 * then checks that the APK is downloaded to storage, that a flag marks the new version, and that
 * the posted notification opens the file. The seeded size and the file's length are the same 4096,
 * which lets a complete download be told apart from a partial one.
 */
package com.tortavia.cling.util.baseactivity;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.PermissionUtil;

import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.login.StartupActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A newer version on the server (file/app) is downloaded at start and offered through a notification. */
    @Test
    public void newerVersionIsDownloadedAndOffered() {
        // Only the length of this array matters: it is both the seeded size and the expected size
        // of the downloaded file.
        byte[] apk = new byte[4096];
        Map<String, Object> version = new HashMap<>();
        version.put("type", "android");
        version.put("version", "cling_android_2");
        // putFile stores the bytes under the given name and returns the URL that the version
        // record points to.
        version.put("url", app.server.putFile("cling-2.apk", apk));
        version.put("size", apk.length);
        version.put("desc", "2.0");
        app.server.seed("apps", version);
        // The privacy flag and the notification permission are set before the activity is built,
        // because the download and the notification follow its setup.
        ClingSharedPreferenceUtil.getInstance().setPrivacyPolicy(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.getNotificationPermissions());
        Robolectric.buildActivity(StartupActivity.class).setup();

        // The expected path is the storage path plus "/apk/" plus the name passed to putFile.
        File downloaded = new File(DisplayUtils.getStoragePath() + "/apk/cling-2.apk");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the download, so waiting for it also waits for the
        // file.
        waitFor(() -> shadowOf(notifications).size() > 0);
        assertEquals(apk.length, downloaded.length());
        assertEquals(true, ClingSharedPreferenceUtil.getInstance().isNewVersionAvailable());

        // Tapping the notification hands the downloaded APK to the installer.
        Notification offered = shadowOf(notifications).getAllNotifications().get(0);
        // The saved intent inside the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(offered.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("cling-2.apk", tap.getData().getLastPathSegment());
    }
}
