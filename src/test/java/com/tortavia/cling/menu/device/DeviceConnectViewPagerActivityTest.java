package com.tortavia.cling.menu.device;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older band page, opened from the menu for a bound band: unbinding it on the band and the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectViewPagerActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void unbindsTheBandFromItsPage() {
        app.signIn("older@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        waitFor(() -> band.bindingState == 3);
        DeviceConnectViewPagerActivity page = Robolectric.buildActivity(DeviceConnectViewPagerActivity.class,
                new Intent().putExtra("IsFromeMainMenu", true)).setup().get();

        page.findViewById(R.id.unbind_text_id).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> app.server.records("devices").isEmpty());
        assertEquals(5, band.bindingState);
    }
}
