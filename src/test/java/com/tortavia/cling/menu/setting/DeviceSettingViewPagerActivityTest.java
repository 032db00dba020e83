/*
 * Drives the settings screens and checks that a change reaches the user's device_cfg on the server
 * and, where a band is paired, the band itself. The idle alert test goes through open, enable,
 * interval wheel, ok and save. The face test uses a four-slot band. The older screen test flips
 * one switch and polls the server only, with no band paired.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.util.WheelView;
import com.tortavia.stub.band.VirtualBand;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The band's settings (and the older settings screen): a change is saved in the profile on the server, then set on the band. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingViewPagerActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theIdleAlertIsSavedAndSetOnTheBand() {
        app.signIn("settings@example.com", "secret1");
        VirtualBand band = app.pairBand();
        DeviceSettingViewPagerActivity settings = Robolectric.buildActivity(DeviceSettingViewPagerActivity.class).setup().get();

        settings.findViewById(R.id.rel_idle_alert).performClick();
        settings.findViewById(R.id.btn_idle_alert).performClick();
        settings.findViewById(R.id.txv_interval_value).performClick();
        // The interval picker is a dialog; its wheel at index 2 ends up as 60 minutes, per the
        // asserts below.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.device_setting_view_pager_wheel)).setCurrentItem(2);
        picker.findViewById(R.id.tv_ok).performClick();
        // Nothing is sent until the navigation bar's right text saves the page.
        settings.findViewById(R.id.navRightText).performClick();

        // containsKey guards the get, since the band's "config" entry is absent until the save
        // arrives.
        waitFor(() -> band.settings.containsKey("config") && "60".equals(band.settings.get("config").get("idleAlertTimeInMinutes")));
        Map deviceCfg = (Map) app.server.records("users").get(0).get("device_cfg");
        // The alert's on state is stored as 1, next to the 60-minute interval.
        assertEquals(1, ((Number) deviceCfg.get("devicecfg_idle_alert_en")).intValue());
        assertEquals(60, ((Number) deviceCfg.get("devicecfg_idle_alert_int")).intValue());
    }

    /** On a four-slot band, a face sent into the third slot is recorded as that slot's face, which the face list requests send. */
    @Test
    public void aFaceInTheThirdSlotIsRecordedForThatSlot() {
        app.signIn("faces@example.com", "secret1");
        app.pairBand(21);
        Map<String, Object> face = new HashMap<>();
        face.put("code", app.server.putFile("sport.face", new byte[1500]));
        int faceId = ((Number) app.server.seed("faces", face).get("id")).intValue();
        DeviceSettingViewPagerActivity settings = Robolectric.buildActivity(DeviceSettingViewPagerActivity.class).setup().get();

        settings.findViewById(R.id.rel_watch_face).performClick();
        RecyclerView faces = settings.findViewById(R.id.face_recycler_view);
        waitFor(() -> faces.getChildCount() > 0);
        // Tapping the first face opens the slot choice dialog.
        faces.getChildAt(0).performClick();
        AlertDialog slots = (AlertDialog) ShadowDialog.getLatestDialog();
        // text_option3 is the third slot, yet it lands in clkfaceIndex2, so slot indexes count
        // from 0 while the options count from 1.
        slots.findViewById(R.id.text_option3).performClick();
        slots.findViewById(R.id.choice_ok).performClick();

        waitFor(() -> DeviceState.getInstance().getDeviceInfo().clkfaceIndex2 == faceId);
        // clkfaceIndex1 stays 0, so only the chosen slot changed.
        assertEquals(0, DeviceState.getInstance().getDeviceInfo().clkfaceIndex1);
    }

    @Test
    public void theOlderScreenSavesASwitchOnTheServer() {
        app.signIn("older@example.com", "secret1");
        SettingDeviceSettingActivity settings = Robolectric.buildActivity(SettingDeviceSettingActivity.class).setup().get();
        Switch flip = settings.findViewById(R.id.menu_setting_detail_item_1_switch);
        // The wanted value is the opposite of the switch's starting state, so the test holds
        // whichever way the switch starts.
        int wanted = flip.isChecked() ? 0 : 1;
        flip.performClick();
        // device_cfg and its key may not exist yet, so each step is type-checked and the wait
        // retries until the value matches.
        waitFor(() -> {
            Object cfg = app.server.records("users").get(0).get("device_cfg");
            Object flipped = cfg instanceof Map ? ((Map) cfg).get("devicecfg_act_flip_en") : null;
            return flipped instanceof Number && ((Number) flipped).intValue() == wanted;
        });
    }
}
