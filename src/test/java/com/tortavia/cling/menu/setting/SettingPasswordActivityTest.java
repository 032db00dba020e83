/*
 * Both tests use change, which fills the old, new and confirm fields and submits. Each test then
 * signs in through the API to see which password the server holds. A status of 200 proves that a
 * password is accepted.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingPasswordActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The user signs in with secret12 first, so that is the password on the server. The confirm
     * field always repeats the new one, which keeps each test on the old-password check.
     */
    private SettingPasswordActivity change(String old, String now) {
        app.signIn("ann@example.com", "secret12");
        SettingPasswordActivity a = Robolectric.buildActivity(SettingPasswordActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.oldPasswordTB)).setText(old);
        ((TextView) a.findViewById(R.id.newPasswordTB)).setText(now);
        ((TextView) a.findViewById(R.id.confirmPasswordTB)).setText(now);
        a.findViewById(R.id.submutButton).performClick();
        return a;
    }

    @Test
    public void passwordIsChangedWithTheOldOne() {
        SettingPasswordActivity a = change("secret12", "better123");
        // The toast is awaited first because the change request finishes asynchronously; signing
        // in before it ends could still see the old password.
        waitFor(() -> ShadowToast.showedToast(a.getString(R.string.reset_password_success)));
        assertEquals("200", app.call(l -> app.api.signIn("ann@example.com", "better123", l)).get("status_code"));
    }

    /** The server refuses a wrong old password (3003): its message is shown and the password stays. */
    @Test
    public void wrongOldPasswordIsRefused() {
        change("wrong1234", "better123");
        // The toast text here is the server's own message, not a string resource.
        waitFor(() -> ShadowToast.showedToast("wrong old password"));
        assertEquals("200", app.call(l -> app.api.signIn("ann@example.com", "secret12", l)).get("status_code"));
    }
}
