/*
 * Tests firmware upgrades against the stub server and a paired virtual band. A synthetic firmware
 * file is built with a version in its header and a CRC-16 trailer, stored on the stub server and
 * announced as version 1.320. requestLatestVersion then fills DeviceState's update info, which
 * both the upgrade screen and the notes screen read. The upgrade tests advance the main looper's
 * clock past the screens' delays and then poll until the virtual band reports the new software
 * version.
 */
package com.tortavia.cling.menu.device;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.menu.setting.DeviceUpgradeTeraActivity;
import com.tortavia.stub.band.VirtualBand;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A firmware upgrade: the server's newer image (or the one bundled with the app) is checked and written to the band. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeFMWareActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A firmware file: the image (version 1320 in its first four bytes) and its CRC-16, low byte first. */
    private static byte[] firmwareFile() {
        byte[] file = new byte[3000];
        // Fills the body from index 4 up to, but not including, the last two bytes, leaving the
        // header and trailer to be set. The cast wraps, so i = 40 gives 280, stored as 24.
        for (int i = 4; i < file.length - 2; i++) {
            file[i] = (byte) (i * 7);
        }
        // Little-endian version in bytes 0 and 1: 1320 is 0x0528, so byte 0 gets 0x28 (40) and
        // byte 1 gets 0x05, while bytes 2 and 3 stay zero.
        file[0] = (byte) 1320;
        file[1] = (byte) (1320 >> 8);
        // Covers every byte except the two-byte trailer, starting from 0xFFFF, and it must run
        // after the header is written, or the stored CRC would not match the header bytes.
        int crc = DisplayUtils.computeCrc16(file, file.length - 2, 0xFFFF);
        file[file.length - 2] = (byte) crc;
        file[file.length - 1] = (byte) (crc >> 8);
        return file;
    }

    /** The server offers version 1.320; the app learns of it as at start. */
    private void newFirmwareOnTheServer() {
        Map<String, Object> firmware = new HashMap<>();
        firmware.put("version", "1.320");
        // putFile stores the bytes on the stub server and returns the URL recorded in the firmware
        // entry.
        firmware.put("url", app.server.putFile("fw1320.bin", firmwareFile()));
        firmware.put("desc", "faster sync");
        app.server.seed("firmwares", firmware);
        // Asks for the latest version directly instead of waiting for app start, and the poll
        // below waits for the answer to land in DeviceState.
        app.api.requestLatestVersion(1, null);
        waitFor(() -> DeviceState.getInstance().updateInfo != null);
    }

    @Test
    public void theNewFirmwareReachesTheBand() {
        app.signIn("upgrade@example.com", "secret1");
        VirtualBand band = app.pairBand();
        newFirmwareOnTheServer();
        UpgradeFMWareActivity upgrade = Robolectric.buildActivity(UpgradeFMWareActivity.class).setup().get();

        upgrade.findViewById(R.id.upgrade_confirm_btn).performClick();
        // Advances the looper's clock by 91 seconds so that every delayed step the upgrade screen
        // posts runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));

        // The new version on the band and the finishing screen are polled together because the
        // transfer completes after the looper has been advanced.
        waitFor(() -> "1.320".equals(band.softwareVersion) && upgrade.isFinishing());
    }

    @Test
    public void theFrontPageShowsTheNotesAndOpensTheUpgrade() {
        app.signIn("front@example.com", "secret1");
        // No band is paired here, since the notes screen only needs the update info from the
        // server.
        newFirmwareOnTheServer();
        DeviceUpgradeTeraActivity front = Robolectric.buildActivity(DeviceUpgradeTeraActivity.class).setup().get();

        assertEquals("faster sync", ((TextView) front.findViewById(R.id.activity_upgrade_notes)).getText().toString());
        front.findViewById(R.id.activity_upgrade_button).performClick();
        assertEquals(UpgradeFMWareActivity.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
    }

    /** The older upgrade screen writes the image bundled with the app (a raw resource) once 3 s have passed. */
    @Test
    public void theBundledFirmwareReachesTheBand() {
        app.signIn("bundled@example.com", "secret1");
        VirtualBand band = app.pairBand();
        waitFor(() -> app.ble.getmRegDeviceInfo() != null); // it starts only with the band's info
        UpgradeFMTempActivity upgrade = Robolectric.buildActivity(UpgradeFMTempActivity.class,
                new Intent().putExtra("raw_resource", R.raw.cling_01_204).putExtra("fmware_version", 1.204f)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Polled because the write completes after the delayed start, and 1.204 is the version
        // passed in the extra.
        waitFor(() -> "1.204".equals(band.softwareVersion));
        // Read after the version has changed, so the progress label has reached its final value.
        assertEquals("100%", ((TextView) upgrade.findViewById(R.id.firmware_percent)).getText().toString());
    }
}
