package com.tortavia.cling.menu.device;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util.DeviceState;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A firmware upgrade: the server's newer image is downloaded, checked and written to the band. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeFMWareActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A firmware file: the image (version 1320 in its first four bytes) and its CRC-16, low byte first. */
    private static byte[] firmwareFile() {
        byte[] file = new byte[3000];
        for (int i = 4; i < file.length - 2; i++) {
            file[i] = (byte) (i * 7);
        }
        file[0] = (byte) 1320;
        file[1] = (byte) (1320 >> 8);
        int crc = DisplayUtils.computeCrc16(file, file.length - 2, 0xFFFF);
        file[file.length - 2] = (byte) crc;
        file[file.length - 1] = (byte) (crc >> 8);
        return file;
    }

    @Test
    public void theNewFirmwareReachesTheBand() {
        app.signIn("upgrade@example.com", "secret1");
        VirtualBand band = app.pairBand();
        waitFor(() -> band.bindingState == 3);
        Map<String, Object> firmware = new HashMap<>();
        firmware.put("version", "1.320");
        firmware.put("url", app.server.putFile("fw1320.bin", firmwareFile()));
        firmware.put("desc", "faster sync");
        app.server.seed("firmwares", firmware);
        app.api.requestLatestVersion(1, null);
        waitFor(() -> DeviceState.getInstance().updateInfo != null);
        UpgradeFMWareActivity upgrade = Robolectric.buildActivity(UpgradeFMWareActivity.class).setup().get();

        upgrade.findViewById(R.id.upgrade_confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));

        waitFor(() -> "1.320".equals(band.softwareVersion) && upgrade.isFinishing());
    }
}
