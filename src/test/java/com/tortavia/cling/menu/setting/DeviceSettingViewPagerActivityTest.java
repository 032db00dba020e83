package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The band's settings: a change is saved in the profile on the server, then set on the band. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingViewPagerActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void autoBloodPressureIsSavedAndSetOnTheBand() {
        app.signIn("settings@example.com", "secret1");
        VirtualBand band = app.pairBand();
        waitFor(() -> band.bindingState == 3);
        DeviceSettingViewPagerActivity settings = Robolectric.buildActivity(DeviceSettingViewPagerActivity.class).setup().get();

        settings.findViewById(R.id.auto_bp).performClick();

        waitFor(() -> band.settings.containsKey("config") && "true".equals(band.settings.get("config").get("autoBPEnable")));
        Map deviceCfg = (Map) app.server.records("users").get(0).get("device_cfg");
        assertEquals(1, ((Number) deviceCfg.get("devicecfg_bpen")).intValue());
    }
}
