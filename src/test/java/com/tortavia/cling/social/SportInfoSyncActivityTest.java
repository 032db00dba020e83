/*
 * Drives the sports-data sync flow under Robolectric. The test signs in and pairs a band through
 * the harness, then clicks the first row of the sync list. It waits for an activity to be started
 * and checks that it is the detail screen, and that the server's "wechat" records hold the band's
 * MAC. It then builds that detail screen from the very intent that was started, so the QR image is
 * checked against whatever extras the list screen passed on.
 */
package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sports-data sync (job 11): the band's MAC is registered, its QR link kept, and the QR shown. */
@RunWith(RobolectricTestRunner.class)
public class SportInfoSyncActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theBandIsRegisteredAndItsQrCodeShown() {
        app.signIn("ann@example.com", "secret1");
        // The MAC in this comment has colons, while the assertion below expects "D43639000007",
        // the same hex digits without separators, so the MAC must reach the server with its colons
        // stripped.
        app.pairBand(); // D4:36:39:00:00:07
        SportInfoSyncActivity sync = Robolectric.buildActivity(SportInfoSyncActivity.class, new Intent()).setup().get();
        ListView list = sync.findViewById(R.id.sport_info_sync_listview);
        // performItemClick needs a row view, so row 0 is built fresh from the adapter rather than
        // taken from the laid-out list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Peeking leaves the intent in the queue, so getNextStartedActivity on the next line still
        // receives it; calling getNext inside the wait would consume it.
        AppHarness.waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null);
        Intent next = shadowOf(sync).getNextStartedActivity();
        assertEquals(SportInfoSyncDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("D43639000007", app.server.records("wechat").get(0).get("mac"));

        SportInfoSyncDetailActivity detail = Robolectric.buildActivity(SportInfoSyncDetailActivity.class, next).setup().get();
        ImageView qr = detail.findViewById(R.id.qr_code_image);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());
    }
}
