/*
 * Checks the startup screen in two situations. On a first start it must start the network service,
 * show the privacy dialog, request permissions and lead to sign-in. On a start with a stored
 * account, the age of the stored sign-in decides between the main screen and sign-in.
 * nextScreenAfterStartWithStoredAccount grants in advance everything a first start would ask for,
 * so only the age differs between the two age tests.
 */
package com.tortavia.cling.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.RadioButton;

import app.model2.AccountInfo;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.PermissionUtil;
import app.util.UserInfoDao;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** First start: the privacy consent, the permission request, the network service, then sign-in. */
    @Test
    public void firstStartAsksConsentAndPermissionsThenOpensSignIn() {
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The network service must already be among the started services right after setup, before
        // any consent is given.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(ClingNetWorkService.class.getName())));

        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) privacy.findViewById(R.id.rb_agree_check_box)).setChecked(true);
        privacy.findViewById(R.id.tv_agree_text).performClick();
        // Two clicks on the same text: the first confirms the checked agreement and the second
        // confirms the step that follows.
        privacy.findViewById(R.id.tv_agree_text).performClick();
        assertTrue(ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted());
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        // A non-empty request shows that accepting the consent led on to a permission prompt.
        assertTrue(asked.length > 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The zero-filled result array means PERMISSION_GRANTED for every permission asked.
        start.onRequestPermissionsResult(0, asked, new int[asked.length]);
        start.findViewById(R.id.txtv_cloud_experience).performClick();
        assertEquals(LogInActivity.class.getName(), AppHarness.nextScreen(start));
    }

    private String nextScreenAfterStartWithStoredAccount(long ageSeconds) {
        app.signIn("ann@example.com", "secret1");
        AccountInfo stored = UserInfoDao.getDefaultUser();
        // Backdates the stored sign-in by ageSeconds from the current clock and saves it back.
        stored.lastTimestamp = DateUtils.getNowSeconds() - ageSeconds;
        UserInfoDao.saveUserInfo(stored);
        // Consent and notification permissions are set before the screen is built, so no dialog or
        // prompt stands between start and the sign-in decision.
        ClingSharedPreferenceUtil.getInstance().setPrivacyPolicy(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.getNotificationPermissions());
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        return AppHarness.nextScreen(start);
    }

    /** Auto sign-in: a stored sign-in younger than 4 days (345600 s) goes on to the main screen. */
    @Test
    public void storedAccountYoungerThanFourDaysSignsInAutomatically() {
        // 345600 - 60 = 345540 s old, one minute inside the limit; together with the next test
        // this brackets the boundary from both sides.
        assertEquals(MainCloudHealthActivity.class.getName(), nextScreenAfterStartWithStoredAccount(345600 - 60));
    }

    @Test
    public void storedAccountOlderThanFourDaysNeedsTheSignInScreen() {
        // 345600 + 60 = 345660 s old, one minute past the limit, so the stored account is not used
        // and sign-in is shown.
        assertEquals(LogInActivity.class.getName(), nextScreenAfterStartWithStoredAccount(345600 + 60));
    }
}
