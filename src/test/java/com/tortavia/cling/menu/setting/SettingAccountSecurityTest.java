/*
 * Drives the phone-change flow of the account-security screen end to end against the harness
 * server. A phone is bound and the profile fetched before the activity is built. Each stage's
 * layout is then awaited before its field is filled. The SMS codes come from the server stub's
 * record of what it sent to each number, and the result is read from the stored user record.
 */
package com.tortavia.cling.menu.setting;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingAccountSecurityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** Check the bound phone with its SMS code, then move the account to a new number with that one's code. */
    @Test
    public void boundPhoneIsCheckedAndChanged() {
        app.signIn("ann@example.com", "secret12");
        app.call(l -> app.api.requestPhoneBind("13800138000", l));
        // Fetched after the bind, so the profile the app holds already has a bound phone when the
        // screen is built next.
        app.call(l -> app.api.requestUserProfile(l));
        SettingAccountSecurity a = Robolectric.buildActivity(SettingAccountSecurity.class).setup().get();
        a.findViewById(R.id.act_sett_account_secu_sl_change_phone_button).performClick();
        waitFor(() -> a.findViewById(R.id.act_sett_account_secu_vl_layout).getVisibility() == View.VISIBLE);
        ((TextView) a.findViewById(R.id.act_sett_account_secu_vl_pin_entry)).setText(app.server.sentCode("13800138000"));
        // No submit is clicked for the code: entering it is expected to check it and open the
        // new-number layout on its own.
        waitFor(() -> a.findViewById(R.id.act_sett_account_secu_nl_layout).getVisibility() == View.VISIBLE);
        ((TextView) a.findViewById(R.id.act_sett_account_secu_nl_phone_edittext)).setText("13900139000");
        a.findViewById(R.id.act_sett_account_secu_nl_submit_button).performClick();
        waitFor(() -> a.findViewById(R.id.act_sett_account_secu_cl_layout).getVisibility() == View.VISIBLE);
        ((TextView) a.findViewById(R.id.act_sett_account_secu_cl_pin_entry)).setText(app.server.sentCode("13900139000"));
        // A finishing activity marks the end of the flow; only then is the server record read.
        waitFor(a::isFinishing);
        assertEquals("13900139000", app.server.records("users").get(0).get("phone"));
    }
}
