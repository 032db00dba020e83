/*
 * Covers the V2 pairing pager in two flows driven through its buttons and its scan list. For a
 * band, the test picks a model row, confirms a dialog, starts the scan and chooses the single
 * advertised virtual band. It then waits until the band's binding state and the pager's page index
 * have both settled before checking the server record, the bound user and the jump to the main
 * screen. For a heart-rate strap, a broadcast receiver registered first collects the pulse values
 * the app sends out. That lets a notification from the virtual peripheral be traced through to the
 * app's broadcast.
 */
package com.tortavia.cling.menu.device;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.util.DisplayUtils;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;
import com.tortavia.stub.band.VirtualPeripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pairing from the pairing screen: a band (scan, connect, bind on the band and the server), a heart-rate strap. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectViewPagerV2ActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void pairsTheBandChosenFromTheScanList() {
        int uid = app.signIn("pair@example.com", "secret1");
        DeviceConnectViewPagerV2Activity pager = Robolectric.buildActivity(DeviceConnectViewPagerV2Activity.class).setup().get();

        pager.findViewById(R.id.setting_device_t10).performClick();
        // Created before the scan starts, so its advertisements are there to be picked up once the
        // scan page opens.
        VirtualBand band = new VirtualBand(DisplayUtils.getDeviceNamePrefix() + " 7A", "D4:36:39:00:00:07");
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button_dialog_yes).performClick();
        // The OK button on the device page starts the scan page, whose list is read next.
        pager.findViewById(R.id.button_page_device_ok).performClick();
        ListView list = pager.findViewById(R.id.list_view_page_scan);
        waitFor(() -> {
            band.advertise(); // a band advertises all the time; the list refreshes once a second
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        // Each row is a Map whose TextID entry holds the advertised name, so the one row shown is
        // this band.
        assertEquals(band.name, ((Map) list.getAdapter().getItem(0)).get("TextID"));
        list.performItemClick(list, 0, 0);

        ViewPager pages = pager.findViewById(R.id.viewpager);
        // Waiting on the page index as well as on the band ensures that the pager has moved on
        // before its success button is clicked.
        waitFor(() -> band.bindingState == 3 && pages.getCurrentItem() == 5);
        assertEquals(band.clingId, app.server.records("devices").get(0).get("cling_id"));
        assertEquals(3, band.bindingState);
        // The band stores the id of the account that signed in, and it has to match the uid that
        // signIn returned.
        assertEquals(uid, band.bondUserId);
        pager.findViewById(R.id.button_page_success_ok).performClick();
        assertEquals(MainCloudHealthActivity.class.getName(),
                shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    /** The heart-rate strap's entry (hidden in this build's list) pairs a standard HRM sensor. */
    @Test
    public void pairsAHeartRateStrapAndPassesItsPulseOn() {
        app.signIn("strap@example.com", "secret1");
        List<Integer> pulses = new ArrayList<>();
        // Registered before the strap is paired so that no pulse broadcast is missed. The action
        // and extra names are the app's constant strings written out as literals, and
        // RECEIVER_EXPORTED is the flag that newer Android versions require for dynamically
        // registered receivers.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0, which never equals the 72 being waited for.
                pulses.add(intent.getIntExtra("com.tortavia.clingrummoresdk.util.ClingConst.KEY_ACTION_STRING_HR_INFO", 0));
            }
        }, new IntentFilter("com.tortavia.clingrummoresdk.util.ClingConst.ACTION_STRING_HR_UPDATE"), Context.RECEIVER_EXPORTED);
        // A stub peripheral offering the heart-rate profile, named with the app's own
        // DisplayUtils.getDeviceName plus a suffix.
        VirtualPeripheral strap = VirtualPeripheral.heartRate(DisplayUtils.getDeviceName(12) + " 42");
        DeviceConnectViewPagerV2Activity pager = Robolectric.buildActivity(DeviceConnectViewPagerV2Activity.class).setup().get();

        pager.findViewById(R.id.setting_device_hr).performClick();
        // Unlike the band, the strap entry first needs the intro page's add button before the same
        // confirm dialog and scan start.
        pager.findViewById(R.id.button_page_intro_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button_dialog_yes).performClick();
        pager.findViewById(R.id.button_page_device_ok).performClick();
        ListView list = pager.findViewById(R.id.list_view_page_scan);
        waitFor(() -> {
            strap.advertise();
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        list.performItemClick(list, 0, 0);

        waitFor(() -> {
            // Without a fresh advertisement on every poll the strap would be seen only once, and
            // neither the connection nor the server record would follow.
            strap.advertise(); // the connector connects when it sees the strap again
            return !app.server.records("devices").isEmpty();
        });
        // The strap is stored under its MAC address, not under a cling id as the band is.
        assertEquals(strap.address, app.server.records("devices").get(0).get("mac"));
        // 0x2A37 is the standard Bluetooth Heart Rate Measurement characteristic, and
        // heartRateFrame(72) builds a value carrying 72 beats per minute.
        strap.notify(VirtualPeripheral.uuid16(0x2A37), VirtualPeripheral.heartRateFrame(72));
        // Passes only once the app has parsed the frame and sent 72 on to the receiver registered
        // above.
        waitFor(() -> pulses.contains(72));
    }
}
