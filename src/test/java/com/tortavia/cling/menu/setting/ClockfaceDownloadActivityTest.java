/*
 * Puts one face with a 1500-byte file on the server and pairs the band made by pairBand(21). The
 * test then picks the first face in the download grid, sends it to slot 1 and waits until the
 * device info records the face's id for that slot. Last, it checks the size of the file the band
 * received.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Watch faces: one of the server's faces is downloaded and written into a slot of the band. */
@RunWith(RobolectricTestRunner.class)
public class ClockfaceDownloadActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aFaceFromTheServerGoesIntoTheChosenSlot() {
        app.signIn("faces@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        Map<String, Object> face = new HashMap<>();
        face.put("code", app.server.putFile("sport.face", new byte[1500]));
        // The seeded record's generated id is what the chosen slot must end up holding.
        int faceId = ((Number) app.server.seed("faces", face).get("id")).intValue();
        ClockfaceDownloadActivity faces = Robolectric.buildActivity(ClockfaceDownloadActivity.class).setup().get();
        GridView grid = faces.findViewById(R.id.clockface_grid);
        // The grid fills from the server after setup, so the wait covers both the adapter and its
        // first entry.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        grid.performItemClick(grid, 0, 0);
        faces.findViewById(R.id.slot_image1).performClick();
        faces.findViewById(R.id.confirm_button).performClick();

        // The slot index updates only once the transfer ends, hence the wait before the band's
        // file is checked.
        waitFor(() -> DeviceState.getInstance().getDeviceInfo().clkfaceIndex1 == faceId);
        // The band's "ota" file entry is the byte count of the face file, 1500.
        assertEquals("1500", band.settings.get("file").get("ota"));
    }
}
