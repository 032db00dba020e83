/*
 * Two tests drive settings screens with a paired virtual band and check both places a setting must
 * reach: the band's settings under profile0 and the user record on the harness server. Each test
 * signs in, pairs the band, builds the activity, taps through a choice and saves. The band write
 * lands asynchronously, so it is polled with waitFor before the server record is asserted.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Advanced settings and training mode: units and alarms go to the profile on the server and to the band. */
@RunWith(RobolectricTestRunner.class)
public class SettingAdvanceActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void imperialUnitsAreSavedSetOnTheBandAndShown() {
        app.signIn("units@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        SettingAdvanceActivity advance = Robolectric.buildActivity(SettingAdvanceActivity.class).setup().get();

        advance.findViewById(R.id.setting_advlsetting_item5).performClick();
        advance.findViewById(R.id.imageicon_distanceunitsystem2).performClick();
        advance.findViewById(R.id.navRightText).performClick();

        // containsKey comes first because get on a missing key returns null, and the chained get
        // would then throw inside the wait.
        waitFor(() -> band.settings.containsKey("profile0") && "1".equals(band.settings.get("profile0").get("units_type")));
        // Reading through Number.intValue keeps the check the same whether the stored value is an
        // Integer or a Long.
        assertEquals(1, ((Number) app.server.records("users").get(0).get("units")).intValue());
        TextView length = advance.findViewById(R.id.text_uniform_length);
        // The label is polled, not asserted, because it changes only after the save round trip
        // ends.
        waitFor(() -> advance.getString(R.string.setting_disunit_imperial_selecttext).equals(length.getText().toString())); // shown once the server's answer is back
    }

    @Test
    public void turningTheHeartRateAlarmOnTurnsThePaceAlarmOffAndBothReachTheBand() {
        app.signIn("training@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        SettingTrainingModeActivity training = Robolectric.buildActivity(SettingTrainingModeActivity.class).setup().get();
        View navBar = training.findViewById(R.id.setting_training_mode_navbar);

        training.findViewById(R.id.setting_training_mode_heart_rate_switch).performClick();
        training.findViewById(R.id.setting_training_mode_heart_rate_container).performClick();
        training.findViewById(R.id.training_hr_alarm_level_3_select_button).performClick();
        // The save text is not shown until the alarm page is left by the back arrow, so the wait
        // keeps the next click from landing on a hidden view.
        navBar.findViewById(R.id.navLeftImage).performClick();
        waitFor(() -> navBar.findViewById(R.id.navRightText).isShown());
        navBar.findViewById(R.id.navRightText).performClick();

        waitFor(() -> band.settings.containsKey("profile0") && "213".equals(band.settings.get("profile0").get("hr_alarm_rate")));
        // Turning the heart-rate alarm on is expected to turn the pace alarm off, which reaches
        // the band as the value "6".
        assertEquals("6", band.settings.get("profile0").get("pace_alarm_zone"));
        // 0xD5 is 213, the same value the band received as hr_alarm_rate, so the server and the
        // band agree.
        assertEquals(0xD5, ((Number) app.server.records("users").get(0).get("hralarm")).intValue());
    }
}
