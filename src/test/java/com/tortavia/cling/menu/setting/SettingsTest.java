/*
 * Robolectric tests that drive each settings screen through clicks and typed text, then check one
 * of four results: the next screen started, values in ClingSharedPreferenceUtil, the server's
 * users or goals records, or the paired band's settings map. Server and band writes finish
 * asynchronously, so those checks wait with waitFor before asserting. Tests whose screen saves
 * only locally skip signing in.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;

import app.util.ClingSharedPreferenceUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.homepage.ReminderMainV2Activity;
import com.tortavia.cling.menu.sandbox.SandboxActivity;
import com.tortavia.cling.social.SocialCenterActivity;
import com.tortavia.cling.util.WheelView;
import com.tortavia.stub.band.VirtualBand;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens: the hub, general, privacy, app language, bubble times, goals, about, manual, help, the code screen, the band test screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theHubOpensEachSettingsScreen() {
        app.signIn("hub@example.com", "secret1");
        SettingMainActivity hub = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
        hub.findViewById(R.id.bttnSetReminder).performClick();
        // Each click is checked before the next one, so each assertion sees the screen that click
        // opened.
        assertEquals(ReminderMainV2Activity.class.getName(), AppHarness.nextScreen(hub));
        hub.findViewById(R.id.bttnSetPrivacy).performClick();
        assertEquals(SettingPrivacyActivity.class.getName(), AppHarness.nextScreen(hub));
    }

    @Test
    public void aPrivacySwitchIsSavedOnTheServer() {
        app.signIn("privacy@example.com", "secret1");
        SettingPrivacyActivity privacy = Robolectric.buildActivity(SettingPrivacyActivity.class).setup().get();
        ClingSwitchButton location = privacy.findViewById(R.id.id_switch_privacy_location);

        // A single click flips the location switch; the save to the server follows from it.
        location.performClick();

        // The privacy field may be missing or empty until the save arrives, so both are polled for
        // before its value is read.
        waitFor(() -> app.server.records("users").get(0).get("privacy") instanceof Map
                && !((Map) app.server.records("users").get(0).get("privacy")).isEmpty());
        // The location flag is stored under prloc as 1.
        assertEquals(1, ((Number) ((Map) app.server.records("users").get(0).get("privacy")).get("prloc")).intValue());
        // The switch state is polled rather than asserted at once, as it may settle only after the
        // save.
        waitFor(location::getSwitchState);
    }

    @Test
    public void theChosenLanguageIsKept() {
        // No sign-in is needed here; the language is kept in local preferences only.
        SettingAppLanguageActivity language = Robolectric.buildActivity(SettingAppLanguageActivity.class).setup().get();
        language.findViewById(R.id.act_sett_ln_en_iv).performClick();
        // Picking the language does not save it; the nav bar's right text does.
        language.findViewById(R.id.navRightText).performClick();
        // English is stored as 1, and the changed flag is set as well.
        assertEquals(1, ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        assertTrue(ClingSharedPreferenceUtil.getInstance().isAppLanguageChanged());
    }

    @Test
    public void aBubbleTimeIsPickedOnTheWheelAndSaved() {
        SettingBubbleActivity bubble = Robolectric.buildActivity(SettingBubbleActivity.class).setup().get();
        bubble.findViewById(R.id.id_walk_layout).performClick();
        // The walk time picker is an AlertDialog, so it is taken from ShadowDialog rather than the
        // activity.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.id_related_wheel)).setCurrentItem(4);
        picker.findViewById(R.id.id_done_label).performClick();
        bubble.findViewById(R.id.navRightText).performClick();
        // Wheel item 4 is expected to save a walk time of 25; the time is saved by the nav button,
        // not the wheel's done label.
        assertEquals(25, ClingSharedPreferenceUtil.getInstance().getBubbleSetWalkTime());
    }

    @Test
    public void eightTapsOnTheVersionOpenTheDeveloperScreens() {
        app.signIn("about@example.com", "secret1");
        SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.setting_about_act_version_number).performClick();
        }
        // After seven taps nothing has been started yet; the eighth tap opens the sandbox.
        assertNull(shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.setting_about_act_version_number).performClick();
        assertEquals(SandboxActivity.class.getName(), AppHarness.nextScreen(about));
    }

    @Test
    public void theRriStopButtonStopsTheBandStream() {
        app.signIn("rri@example.com", "secret1");
        VirtualBand band = app.pairBand();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
        about.findViewById(R.id.setting_about_act_start_rri_data).performClick();
        // getOrDefault with an empty map lets the poll run before any streamrri0 entry exists;
        // TransMode "1" means the stream was started, "0" below means it was stopped.
        waitFor(() -> "1".equals(band.settings.getOrDefault("streamrri0", Map.of()).get("TransMode")));
        about.findViewById(R.id.setting_about_act_stop_rri_data).performClick();
        waitFor(() -> "0".equals(band.settings.get("streamrri0").get("TransMode")));
    }

    @Test
    public void theManualPageIsShown() {
        SettingUserManualActivity manual = Robolectric.buildActivity(SettingUserManualActivity.class).setup().get();
        manual.findViewById(R.id.layoutClingBand).performClick();
        // Only the URL the WebView last loaded is checked, through its shadow.
        assertTrue(shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl().contains("manual/clingband"));
    }

    @Test
    public void onlyTheRightCodeOpensTheHiddenScreen() {
        app.signIn("code@example.com", "secret1");
        AdvancedMenuActivity menu = Robolectric.buildActivity(AdvancedMenuActivity.class).setup().get();
        EditText code = menu.findViewById(R.id.activity_advanced_menu_code);
        code.setText("ZQ");
        menu.findViewById(R.id.activity_advanced_menu_confirm_text).performClick();
        // The uppercase code opens nothing while the lowercase one does, so the comparison is
        // case-sensitive.
        assertNull(shadowOf(menu).getNextStartedActivity());
        code.setText("zq");
        menu.findViewById(R.id.activity_advanced_menu_confirm_text).performClick();
        assertEquals(SocialCenterActivity.class.getName(), AppHarness.nextScreen(menu));
    }

    @Test
    public void aNewStepGoalIsSavedOnTheServer() {
        app.signIn("goal@example.com", "secret1");
        // The current goal is read first, so the expected value can be computed from it.
        int steps = ClingSharedPreferenceUtil.getInstance().getDailyGoals().stepsGoal;
        SettingTargetActivity goal = Robolectric.buildActivity(SettingTargetActivity.class, new Intent()
                .putExtra(SettingTargetActivity.STRING_SETTING_TARGET_TYPE_KEY, SettingTargetActivity.INT_SETTING_TARGET_TYPE_STEP)).setup().get();
        NumberPicker thousands = goal.findViewById(R.id.navibar_wheel_thousand);
        // The listener is called directly with the old thousands digit and the new digit 7, as a
        // wheel turn would.
        shadowOf(thousands).getOnValueChangeListener().onValueChange(thousands, steps / 1000 % 10, 7);

        goal.findViewById(R.id.goal_setting_save_button).performClick();

        // The screen finishes once the save is done, so the goals record is read only after that.
        waitFor(goal::isFinishing);
        // Only the thousands digit is replaced: for a goal of 8000 the digit is 8, giving 8000 -
        // 8000 + 7000 = 7000.
        assertEquals(steps - steps / 1000 % 10 * 1000 + 7000, ((Number) app.server.records("goals").get(0).get("stepsgoal")).intValue());
    }

    @Test
    public void theMovingBackgroundIsKeptAndSavedInTheAppSettings() {
        app.signIn("general@example.com", "secret1");
        SettingGeneralActivity general = Robolectric.buildActivity(SettingGeneralActivity.class).setup().get();
        // One click on the static background switcher turns the moving background on.
        general.findViewById(R.id.as_static_bg_switcher).performClick();
        // The nav button is looked up inside this screen's top bar view, not across the whole
        // activity.
        general.findViewById(R.id.avt_view_top_setting_general).findViewById(R.id.navRightText).performClick();

        waitFor(() -> app.server.records("users").get(0).get("appcfg") instanceof Map
                && ((Map) app.server.records("users").get(0).get("appcfg")).containsKey("dynamicbg"));
        // The moving background is stored as dynamicbg 1, and the local black background flag is
        // expected off.
        assertEquals(1, ((Number) ((Map) app.server.records("users").get(0).get("appcfg")).get("dynamicbg")).intValue());
        assertFalse(ClingSharedPreferenceUtil.getInstance().isMainpageBlackBg());
    }

    @Test
    public void theHelpPageOpensWithTheAccountAndApp() {
        int uid = app.signIn("help@example.com", "secret1");
        SettingHelpActivity help = Robolectric.buildActivity(SettingHelpActivity.class).setup().get();
        help.findViewById(R.id.id_help_btn).performClick();
        Uri url = shadowOf(help).getNextStartedActivity().getData();
        // The help URL carries the signed-in account's id as uid and android as os.
        assertEquals(String.valueOf(uid), url.getQueryParameter("uid"));
        assertEquals("android", url.getQueryParameter("os"));
    }

    @Test
    public void theBandTestScreenSendsAnArrowToTheBand() {
        app.signIn("arrow@example.com", "secret1");
        VirtualBand band = app.pairBand();
        TestViewActivity test = Robolectric.buildActivity(TestViewActivity.class).setup().get();
        ((EditText) test.findViewById(R.id.arrow_dir_setting)).setText("90");
        ((EditText) test.findViewById(R.id.shine_freq_setting)).setText("3");
        ((EditText) test.findViewById(R.id.shine_interval_setting)).setText("60");
        ((EditText) test.findViewById(R.id.shine_during_setting)).setText("10");
        // All four fields are filled before sending; the band is expected to get them under
        // arrow0.
        test.findViewById(R.id.txtv_gog_arrow_data_send).performClick();
        waitFor(() -> band.settings.containsKey("arrow0"));
        // The band stores the direction as the string "90" that was typed.
        assertEquals("90", band.settings.get("arrow0").get("arrow_dir"));
        assertTrue(test.findViewById(R.id.shine_switch).getHeight() > 0); // a switch with no room scales its bitmaps to 0 and throws
    }
}
