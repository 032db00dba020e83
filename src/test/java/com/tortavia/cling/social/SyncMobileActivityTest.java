/*
 * Binds a phone number through the bind screen. The test types the number and asks for a code,
 * then waits until the fake server has recorded a code for that number. It confirms first with a
 * typed code and then with the code read back from the server. It passes once the screen finishes
 * and the signed-in user's server record carries the number.
 */
package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Binding a phone (job 10): the code the server sends confirms the number, which is then bound. */
@RunWith(RobolectricTestRunner.class)
public class SyncMobileActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aPhoneIsBoundWithTheCodeSentToIt() {
        // signIn returns the new account's user id, which is later used to pick that user's record
        // out of "users".
        int ann = app.signIn("ann@example.com", "secret1");
        SyncMobileActivity bind = Robolectric.buildActivity(SyncMobileActivity.class, new Intent()).setup().get();
        ((EditText) bind.findViewById(R.id.edt_phone)).setText("13800138000");
        bind.findViewById(R.id.btn_send).performClick();
        // The send runs asynchronously, so the wait ends only once the server holds a code for
        // exactly this number; sentCode also supplies the real code below.
        AppHarness.waitFor(() -> app.server.sentCode("13800138000") != null);

        ((EditText) bind.findViewById(R.id.edt_verifycode)).setText("0000");
        bind.findViewById(R.id.btn_confirm).performClick();
        ((EditText) bind.findViewById(R.id.edt_verifycode)).setText(app.server.sentCode("13800138000"));
        bind.findViewById(R.id.btn_confirm).performClick();
        AppHarness.waitFor(() -> bind.isFinishing());
        // findFirst().get() throws if no record has the signed-in id, which fails the test before
        // the phone assertion.
        Map<String, Object> user = app.server.records("users").stream()
                .filter(u -> ((Number) u.get("userid")).intValue() == ann).findFirst().get();
        assertEquals("13800138000", user.get("phone"));
    }
}
