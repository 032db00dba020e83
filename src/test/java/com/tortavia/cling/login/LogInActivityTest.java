/*
 * Exercises the sign-in screen against the harness's fake server with four cases: email and
 * password, a wrong password, a phone number with an SMS code, and the private server settings.
 * typeAndSignIn builds the activity, drains the main looper so the start-up work is done, fills
 * both fields and presses the account sign-in button. Each test then checks either the next
 * started screen and the stored default user, or the error toast and the logout flag.
 */
package com.tortavia.cling.login;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.UserInfoDao;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {
    /**
     * Provides the sign-up, the fake server with its recorded SMS codes, and nextScreen for
     * reading which activity was started.
     */
    @Rule
    public AppHarness app = new AppHarness();

    private LogInActivity typeAndSignIn(String account, String password) {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        // Idling first lets the screen's posted start-up work run before any text is typed into
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) login.findViewById(R.id.edit_username)).setText(account);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.action_connect_username).performClick();
        return login;
    }

    @Test
    public void emailAndPasswordReachTheMainScreen() {
        app.signUp("ann@example.com", "secret1");
        LogInActivity login = typeAndSignIn("ann@example.com", "secret1");
        // The started screen's class name must be the main screen's, and the signed-in account
        // must become the stored default user.
        assertEquals(MainCloudHealthActivity.class.getName(), AppHarness.nextScreen(login));
        assertEquals("ann@example.com", UserInfoDao.getDefaultUser().username);
    }

    @Test
    public void wrongPasswordShows6011AndStopsAutoSignIn() {
        app.signUp("ann@example.com", "secret1");
        typeAndSignIn("ann@example.com", "wrong");
        // The expected text is taken from the app's own error-code table, so the check follows its
        // wording for code 6011.
        String message = ClingCommonUtil.getErrorMessage(6011);
        waitFor(() -> ShadowToast.showedToast(message));
        // A set logout flag keeps the next start from signing in automatically with the stored
        // account.
        assertTrue(ClingSharedPreferenceUtil.getInstance().isLogoutFlag());
    }

    @Test
    public void phoneAndSmsCodeReachTheMainScreen() {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) login.findViewById(R.id.phone_number_editText)).setText("13800138000");
        ((RadioButton) login.findViewById(R.id.agree_radio_button)).setChecked(true);
        login.findViewById(R.id.send_code_button).performClick();
        // Waits for both a code recorded by the server for the number and the visible PIN field.
        waitFor(() -> app.server.sentCode("13800138000") != null
                && login.findViewById(R.id.txt_pin_entry).getVisibility() == View.VISIBLE);
        ((TextView) login.findViewById(R.id.txt_pin_entry)).setText(app.server.sentCode("13800138000"));
        assertEquals(MainCloudHealthActivity.class.getName(), AppHarness.nextScreen(login));
        assertEquals("13800138000", UserInfoDao.getDefaultUser().username);
    }

    /** The private server page stores address and port for good and points the API (and uploader, port + 1) there. */
    @Test
    public void privateServerSettingPointsTheAppAndPersists() {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        // The port field must open with the port already kept in preferences.
        String port = ClingSharedPreferenceUtil.getInstance().getEteConfigServerPort();
        assertEquals(port, ((TextView) login.findViewById(R.id.edtt_port)).getText().toString());
        ((TextView) login.findViewById(R.id.edtt_addr)).setText("http://localhost");
        ((TextView) login.findViewById(R.id.edtt_port)).setText("8123");
        login.findViewById(R.id.action_connect).performClick();
        // The address and port are joined as address:port/ for the API base.
        assertEquals("http://localhost:8123/", ClingNetWorkService.getApiServerAddr());

        ((TextView) login.findViewById(R.id.edtt_addr)).setText("localhost");
        login.findViewById(R.id.action_connect).performClick();
        LogInActivity again = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertEquals("http://localhost", ((TextView) again.findViewById(R.id.edtt_addr)).getText().toString());
        // The port outlives the activity because it is read back from shared preferences, not from
        // the old screen.
        assertEquals("8123", ClingSharedPreferenceUtil.getInstance().getEteConfigServerPort());
    }
}
