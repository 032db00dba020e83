package com.belbemex.gomoresdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
    private static int check(String platform) throws InterruptedException {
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
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void theLicenceServerRefusesTheStaminaSdk() throws InterruptedException {
        int before = LicenceServer.get().requests.size();

        assertEquals(20003, check("cling"));

        Map<String, String> asked = LicenceServer.get().requests.get(before);
        assertEquals("/remote/4", asked.get("path"));
        assertEquals("cling-android", asked.get("client_id"));
        assertEquals("42", asked.get("user_id"));
        assertEquals("band-7", asked.get("device_id"));
    }

    @Test
    public void aDeviceNeverLicensedGetsNoOfflineGrace() throws InterruptedException {
        assertEquals(20002, check("unknown-platform"));
    }
}
