/*
 * Covers account creation on the email and phone sign-up screens against the harness server. Each
 * test fills fields through type, which casts the found view to TextView, then presses the verify
 * button. It then checks either the next screen and the stored user, or a refusal toast with no
 * user record on the server. The phone flow waits until the screen holds a code in its
 * serverVerifyCode field before it types what the server sent.
 */
package com.tortavia.cling.login;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import app.util.UserInfoDao;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.menu.userprofile.UserProfileViewPagerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogUpActivityTest {
    /**
     * Supplies the fake server whose users table and sent codes the tests inspect.
     */
    @Rule
    public AppHarness app = new AppHarness();

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void signUpByEmailGoesOnToTheProfile() {
        LogUpActivity up = Robolectric.buildActivity(LogUpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        type(up, R.id.editaccout, "ann@example.com");
        type(up, R.id.editpasswd, "secret12");
        // Eight characters mixing letters and digits, with a matching confirmation, pass the
        // password rule.
        type(up, R.id.editpasswdconfirm, "secret12");
        up.findViewById(R.id.btn_verify).performClick();
        // Sign-up leads to the profile pages rather than the main screen.
        assertEquals(UserProfileViewPagerActivity.class.getName(), AppHarness.nextScreen(up));
        assertEquals("ann@example.com", UserInfoDao.getDefaultUser().username);
        // Exactly one user record means the sign-up reached the server once.
        assertEquals(1, app.server.records("users").size());
    }

    /** A password needs 8 letters and digits with at least one of each; else nothing is sent. */
    @Test
    public void passwordWithoutDigitIsRefused() {
        LogUpActivity up = Robolectric.buildActivity(LogUpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        type(up, R.id.editaccout, "ann@example.com");
        // Twelve letters and no digit: long enough, but refused for the missing digit.
        type(up, R.id.editpasswd, "secretsecret");
        type(up, R.id.editpasswdconfirm, "secretsecret");
        up.findViewById(R.id.btn_verify).performClick();
        // The refusal is checked at once, with no waiting, because it happens on the click itself.
        assertTrue(ShadowToast.showedToast(up.getString(R.string.logup_warning)));
        // An empty users table shows the refusal came before any request was sent.
        assertTrue(app.server.records("users").isEmpty());
    }

    @Test
    public void signUpByPhoneWithTheSmsCodeGoesOnToTheProfile() {
        LogUpPhoneActivity up = Robolectric.buildActivity(LogUpPhoneActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        type(up, R.id.editphone, "13800138000");
        up.findViewById(R.id.btn_send).performClick();
        // Polls the private field by reflection until it is non-null, meaning the screen has
        // received a code to compare against.
        waitFor(() -> ReflectionHelpers.getField(up, "serverVerifyCode") != null);
        // The code is taken from the fake server's record for this number, just as the user would
        // read it from the SMS.
        type(up, R.id.editveri, app.server.sentCode("13800138000"));
        type(up, R.id.editpasswd_phone, "secret12");
        up.findViewById(R.id.btn_verify_phone).performClick();
        assertEquals(UserProfileViewPagerActivity.class.getName(), AppHarness.nextScreen(up));
        assertEquals("13800138000", UserInfoDao.getDefaultUser().username);
    }
}
