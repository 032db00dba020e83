/*
 * Opens the band's info page with a paired band and walks its actions in order. The first info row
 * is read, a GPS data refresh is confirmed in a dialog, and an unbind is confirmed in a second
 * dialog. Each step waits on a visible effect before the next, since the band and the server
 * answer asynchronously.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ClingSharedPreferenceUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The band's own page: what the band reports, its GPS data refresh, and unbinding it on the band and on the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTeraActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void showsTheBandAndUnbindsIt() {
        app.signIn("info@example.com", "secret1");
        VirtualBand band = app.pairBand();
        DeviceInfoTeraActivity info = Robolectric.buildActivity(DeviceInfoTeraActivity.class).setup().get();
        RecyclerView rows = info.findViewById(R.id.info_recycler_view);
        waitFor(() -> rows.getChildCount() > 0);
        // The first row shows the software version the band reports.
        assertEquals(band.softwareVersion,
                ((TextView) rows.getChildAt(0).findViewById(R.id.activity_device_info_selection_info)).getText().toString());
        info.<NavigationBarView>findViewById(R.id.tera_navi_bar).getNavRightImageView().performClick(); // GPS data refresh
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.download_dialog_sure_text).performClick();
        // A stored ephemeris update time above 0 means the refresh completed.
        waitFor(() -> ClingSharedPreferenceUtil.getInstance().getStaticEphemerisUpdateTime() > 0);

        info.findViewById(R.id.activity_device_info_unbind_device).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.message_box_sure_text).performClick();

        // The unbind must both empty the server's devices and close the page.
        waitFor(() -> app.server.records("devices").isEmpty() && info.isFinishing());
        // The band's own binding state must also change, read back as 5.
        assertEquals(5, band.bindingState);
    }
}
