package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Advanced settings: the distance unit goes to the profile on the server and to the band. */
@RunWith(RobolectricTestRunner.class)
public class SettingAdvanceActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void imperialUnitsAreSavedSetOnTheBandAndShown() {
        app.signIn("units@example.com", "secret1");
        DisplayUtils.setClingDeviceType(21); // the build's band (T10), as the pairing screen picks it
        VirtualBand band = app.pairBand();
        waitFor(() -> band.bindingState == 3);
        SettingAdvanceActivity advance = Robolectric.buildActivity(SettingAdvanceActivity.class).setup().get();

        advance.findViewById(R.id.setting_advlsetting_item5).performClick();
        advance.findViewById(R.id.imageicon_distanceunitsystem2).performClick();
        advance.findViewById(R.id.navRightText).performClick();

        waitFor(() -> band.settings.containsKey("profile0") && "1".equals(band.settings.get("profile0").get("units_type")));
        assertEquals(1, ((Number) app.server.records("users").get(0).get("units")).intValue());
        assertEquals(advance.getString(R.string.setting_disunit_imperial_selecttext),
                ((TextView) advance.findViewById(R.id.text_uniform_length)).getText().toString());
    }
}
