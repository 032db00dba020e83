/*
 * Follows a forgotten-password reset from the sign-in screen through to signing in again. The
 * steps are the reset choice, the phone route, the SMS code the harness server sent, the new
 * password and the return to sign-in. The test then signs in with the new password through the
 * API. Each screen is built from the intent the previous one started, so extras carry over as in
 * the app.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.login.LogInActivity;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** Forgotten password on the sign-in screen: the phone way, the SMS code, a new password, back to sign-in. */
    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        // Signs up with the phone number, so the reset has an account to find.
        app.signUp("13800138000", "secret12");
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        login.findViewById(R.id.foget_password).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // The title layout picks the phone route, passed on as VIA_WAY 0.
        reset.findViewById(R.id.eyetoeye_title_layout).performClick();
        Intent viaPhone = shadowOf(reset).getNextStartedActivity();
        assertEquals(0, viaPhone.getIntExtra("VIA_WAY", -1));
        SetPasViaPhoneActivity set = Robolectric.buildActivity(SetPasViaPhoneActivity.class, viaPhone).setup().get();
        ((TextView) set.findViewById(R.id.phone_input)).setText("13800138000");
        set.findViewById(R.id.set_pas_via_phone_send_code_button).performClick();
        // The code is sent asynchronously; it is read only once the server has recorded it.
        waitFor(() -> app.server.sentCode("13800138000") != null);
        ((TextView) set.findViewById(R.id.verify_code_input)).setText(app.server.sentCode("13800138000"));
        ((TextView) set.findViewById(R.id.new_password_input)).setText("better123");
        ((TextView) set.findViewById(R.id.confirm_password_input)).setText("better123");
        set.findViewById(R.id.submit_button).performClick();
        // A successful submit goes back to the sign-in screen.
        assertEquals(LogInActivity.class.getName(), AppHarness.nextScreen(set));
        Map reply = app.call(l -> app.api.signIn("13800138000", "better123", l));
        // A "200" status code, given as a string, shows the new password was accepted.
        assertEquals("200", reply.get("status_code"));
    }
}
