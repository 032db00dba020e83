/*
 * Exercises the older band pager opened from the menu, with the IsFromeMainMenu extra set to true.
 * One test binds a band through the harness and unbinds it through the confirmation dialog. It
 * then polls until the stub server's devices table is empty and the virtual band's binding state
 * has changed. The other test walks a model's pages by clicking view ids in a fixed order and lets
 * a virtual band advertise until the scan list holds exactly that band. It checks that band and
 * server agree on the bound id and user before the last pages lead to the main screen. The click
 * helper waits for each page's view to be shown first.
 */
package com.tortavia.cling.menu.device;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.util.DisplayUtils;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older band page from the menu: pairing a band through a model's pages; unbinding a bound band. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectViewPagerActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void unbindsTheBandFromItsPage() {
        app.signIn("older@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        DeviceConnectViewPagerActivity page = Robolectric.buildActivity(DeviceConnectViewPagerActivity.class,
                new Intent().putExtra("IsFromeMainMenu", true)).setup().get();

        page.findViewById(R.id.unbind_text_id).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Both sides have to change, the server record gone and the band at binding state 5, and
        // waitFor keeps polling because neither happens within the click itself.
        waitFor(() -> app.server.records("devices").isEmpty() && band.bindingState == 5);
    }

    /** Clicks a view of the page the pager shows once it is laid out. */
    private static void click(DeviceConnectViewPagerActivity page, int id) {
        // Right after the previous click the next page's view may be null or not yet shown, so
        // polling until it is shown avoids a NullPointerException or a click on a hidden view.
        waitFor(() -> page.findViewById(id) != null && page.findViewById(id).isShown());
        page.findViewById(id).performClick();
    }

    @Test
    public void pairsABandThroughItsModelsPages() {
        int uid = app.signIn("model@example.com", "secret1");
        // Without this the BLE layer has no network service to report the binding to, and no
        // server record would appear.
        app.ble.setNetworkService(app.network); // as the main screen does before the menu opens this page
        DeviceConnectViewPagerActivity page = Robolectric.buildActivity(DeviceConnectViewPagerActivity.class,
                new Intent().putExtra("IsFromeMainMenu", true)).setup().get();

        click(page, R.id.setting_device_uma);
        // Each id belongs to the page that the previous click led to, so the order cannot change.
        for (int next : new int[] {R.id.device_res_id_40, R.id.next_button_id_8, R.id.device_res_id_41}) {
            click(page, next);
        }
        // The name is built from the app's own device-name prefix plus a suffix, and the fixed
        // address identifies this band to the app.
        VirtualBand band = new VirtualBand(DisplayUtils.getDeviceNamePrefix() + " 7A", "D4:36:39:00:00:07");
        ListView list = page.findViewById(R.id.device_res_id_53);
        // Advertising on every poll keeps the band visible to each scan pass, and the loop ends
        // only when the list holds exactly one row.
        waitFor(() -> {
            band.advertise();
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        // Selecting the single row starts the connection and binding to this band.
        list.performItemClick(list, 0, 0);

        // The band's state and the server record are awaited together because they arrive
        // independently, and both are then compared with the band's own id and user.
        waitFor(() -> band.bindingState == 3 && !app.server.records("devices").isEmpty());
        assertEquals(band.clingId, app.server.records("devices").get(0).get("cling_id"));
        assertEquals(uid, band.bondUserId);
        // The remaining pages are clicked through with the same wait-then-click helper, the last
        // one starting the main screen.
        click(page, R.id.device_res_id_43);
        click(page, R.id.device_res_id_44);
        assertEquals(MainCloudHealthActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
