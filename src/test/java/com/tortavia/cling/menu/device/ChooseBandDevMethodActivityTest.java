/*
 * Checks the two ways the add-a-band chooser can proceed. Opened with no extras, its QR row starts
 * the capture screen and its search row starts the pairing pager. Opened with a
 * "choosed_device_type" extra, the search row starts nothing new. Instead the chooser finishes
 * with RESULT_OK, so the screen that launched it gets the answer. The camera permission is granted
 * on the application before the activity is built.
 */
package com.tortavia.cling.menu.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.zxing.client.android.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing how to add a band: by its QR code, or by a Bluetooth search. */
@RunWith(RobolectricTestRunner.class)
public class ChooseBandDevMethodActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void opensTheScannerOrTheSearchOrReturnsToThePairingScreen() {
        app.signIn("choose@example.com", "secret1");
        // Granted before the chooser exists, so the scanner start asserted below does not depend
        // on a permission request being answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ChooseBandDevMethodActivity choose = Robolectric.buildActivity(ChooseBandDevMethodActivity.class).setup().get();

        choose.findViewById(R.id.input_uniquq_code_layout).performClick();
        // getNextStartedActivity consumes the recorded intent, so the assertion after the next
        // click sees only that click's start.
        assertEquals(CaptureActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        choose.findViewById(R.id.manual_add_scan_band_layout).performClick();
        assertEquals(DeviceConnectViewPagerV2Activity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());

        // opened by the pairing screen for a device type, the search returns to it
        ChooseBandDevMethodActivity forType = Robolectric.buildActivity(ChooseBandDevMethodActivity.class,
                new Intent().putExtra("choosed_device_type", 22)).setup().get();
        // The same row as before, but on an instance created with the type extra, so its outcome
        // differs from the bare chooser's.
        forType.findViewById(R.id.manual_add_scan_band_layout).performClick();
        assertTrue(forType.isFinishing());
        // RESULT_OK, together with isFinishing, is what the launching screen receives in place of
        // a new pairing screen.
        assertEquals(Activity.RESULT_OK, shadowOf(forType).getResultCode());
    }
}
