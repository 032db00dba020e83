package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import app.util.ClingSharedPreferenceUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.homepage.ReminderMainV2Activity;
import com.tortavia.cling.menu.sandbox.SandboxActivity;
import com.tortavia.cling.social.SocialCenterActivity;
import com.tortavia.cling.util.WheelView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The settings screens: the hub, privacy, app language, bubble times, about, manual, the code screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppHarness app = new AppHarness();

    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theHubOpensEachSettingsScreen() {
        app.signIn("hub@example.com", "secret1");
        SettingMainActivity hub = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
        hub.findViewById(R.id.bttnSetReminder).performClick();
        assertEquals(ReminderMainV2Activity.class.getName(), next(hub));
        hub.findViewById(R.id.bttnSetPrivacy).performClick();
        assertEquals(SettingPrivacyActivity.class.getName(), next(hub));
    }

    @Test
    public void aPrivacySwitchIsSavedOnTheServer() {
        app.signIn("privacy@example.com", "secret1");
        SettingPrivacyActivity privacy = Robolectric.buildActivity(SettingPrivacyActivity.class).setup().get();
        ClingSwitchButton location = privacy.findViewById(R.id.id_switch_privacy_location);

        location.performClick();

        waitFor(() -> app.server.records("users").get(0).get("privacy") instanceof Map
                && !((Map) app.server.records("users").get(0).get("privacy")).isEmpty());
        assertEquals(1, ((Number) ((Map) app.server.records("users").get(0).get("privacy")).get("prloc")).intValue());
        waitFor(location::getSwitchState);
    }

    @Test
    public void theChosenLanguageIsKept() {
        SettingAppLanguageActivity language = Robolectric.buildActivity(SettingAppLanguageActivity.class).setup().get();
        language.findViewById(R.id.act_sett_ln_en_iv).performClick();
        language.findViewById(R.id.navRightText).performClick();
        assertEquals(1, ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        assertTrue(ClingSharedPreferenceUtil.getInstance().isAppLanguageChanged());
    }

    @Test
    public void aBubbleTimeIsPickedOnTheWheelAndSaved() {
        SettingBubbleActivity bubble = Robolectric.buildActivity(SettingBubbleActivity.class).setup().get();
        bubble.findViewById(R.id.id_walk_layout).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.id_related_wheel)).setCurrentItem(4);
        picker.findViewById(R.id.id_done_label).performClick();
        bubble.findViewById(R.id.navRightText).performClick();
        assertEquals(25, ClingSharedPreferenceUtil.getInstance().getBubbleSetWalkTime());
    }

    @Test
    public void eightTapsOnTheVersionOpenTheDeveloperScreens() {
        app.signIn("about@example.com", "secret1");
        SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.setting_about_act_version_number).performClick();
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.setting_about_act_version_number).performClick();
        assertEquals(SandboxActivity.class.getName(), next(about));
    }

    @Test
    public void theManualPageIsShown() {
        SettingUserManualActivity manual = Robolectric.buildActivity(SettingUserManualActivity.class).setup().get();
        manual.findViewById(R.id.layoutClingBand).performClick();
        assertTrue(shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("http"));
    }

    @Test
    public void onlyTheRightCodeOpensTheHiddenScreen() {
        app.signIn("code@example.com", "secret1");
        AdvancedMenuActivity menu = Robolectric.buildActivity(AdvancedMenuActivity.class).setup().get();
        EditText code = menu.findViewById(R.id.activity_advanced_menu_code);
        code.setText("ZQ");
        menu.findViewById(R.id.activity_advanced_menu_confirm_text).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        code.setText("zq");
        menu.findViewById(R.id.activity_advanced_menu_confirm_text).performClick();
        assertEquals(SocialCenterActivity.class.getName(), next(menu));
    }
}
