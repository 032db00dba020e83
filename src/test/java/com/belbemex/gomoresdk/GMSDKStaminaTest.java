/*
 * Runs the stamina SDK's licence check against a stub licence server and checks the error code
 * returned and the request fields sent.
 */
package com.belbemex.gomoresdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.stamina.LicenceServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import callback.ResultCallback;

/** The SDK needs only a Context: it runs under a plain Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GMSDKStaminaTest {

    /** The code the SDK reports: 0 for success, else its error. */
    private static int check(String platform) {
        // A one-element array lets the anonymous callback store the result, since it cannot assign
        // a local variable.
        final Integer[] result = {null};
        new GMSDKStamina(platform, "cling-android", "42", "band-7", RuntimeEnvironment.getApplication(), new ResultCallback() {
            @Override
            public void onSuccess() {
                result[0] = 0;
            }

            @Override
            public void onError(int errorCode) {
                result[0] = errorCode;
            }
        });
        // The callback arrives asynchronously, so the test waits until one of the two methods has
        // filled the slot.
        AppHarness.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theLicenceServerRefusesTheStaminaSdk() {
        // The stub server keeps every request, so the count taken first picks out the one this
        // check sends.
        int before = LicenceServer.get().requests.size();

        // 20003 is the error code returned for the refused licence.
        assertEquals(20003, check("cling"));

        Map<String, String> asked = LicenceServer.get().requests.get(before);
        assertEquals("/remote/4", asked.get("path"));
        assertEquals("cling-android", asked.get("client_id"));
        assertEquals("42", asked.get("user_id"));
        assertEquals("band-7", asked.get("device_id"));
    }

    @Test
    public void aDeviceNeverLicensedGetsNoOfflineGrace() {
        // For an unknown platform the code is 20002 instead.
        assertEquals(20002, check("unknown-platform"));
    }
}
