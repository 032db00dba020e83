/*
 * Resets an account password with a one-time code sent either to a phone number or to an e-mail
 * address, chosen by the VIA_WAY intent extra. onCreate reads that extra and the signed-in flag,
 * then initViews binds the views, prefills the address from the stored default account and wires
 * the send-code and submit buttons. Send-code runs requestCaptcha and submit runs resetPassword,
 * and both report to the shared responseListener. That listener starts the resend cooldown for the
 * chosen channel after a captcha reply. For a reset reply it turns status_code into a toast and,
 * on success, navigates away two seconds later.
 */
package com.tortavia.cling.menu.setting;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.cling.R;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.UserInfoDao;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.login.LogInActivity;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import app.json.JsonUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.AccountInfo;
import app.model2.MemberProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class SetPasViaPhoneActivity extends ClingNavigationActivity {
    private RelativeLayout accountLayout;
    private TextView accountView;
    private String confirmPassword;
    private EditText confirmPasswordInput;
    private TextView confirmPasswordLabel;
    private TextView codeLabel;
    /**
     * Captured once in onCreate from DeviceState.sensorReady. It decides whether the account row
     * is shown, whether the profile status or 0 is sent as the user id, and which screen opens
     * after a successful reset.
     */
    private boolean isSignedIn;
    private String newPassword;
    private TextView newPasswordLabel;
    /**
     * Holds either a phone number or an e-mail address depending on viaWay. It is refreshed from
     * phoneInput before each request, and the captcha toast formats it into its message.
     */
    private String phoneNumber = "";
    private EditText newPasswordInput;
    private EditText phoneInput;
    private Button sendCodeButton;
    private Button submitButton;
    private TextView subtitleView;
    private TextView titleView;
    private String verifyCode;
    private EditText verifyCodeInput;
    // 0 = reset via phone number, 1 = reset via e-mail
    private int viaWay;

    /**
     * Used when viaWay is 1 (e-mail): it swaps the nav title, subtitle and both input hints for
     * the e-mail wording.
     */
    private void setAlternateHints() {
        this.navBar.setNavTitle(2131825952);
        this.subtitleView.setText(getString(2131825946));
        this.phoneInput.setHint(2131825654);
        this.verifyCodeInput.setHint(2131826074);
    }

    /**
     * Used when viaWay is 0 (phone), and is the counterpart of setAlternateHints with the phone
     * wording.
     */
    private void setDefaultHints() {
        this.navBar.setNavTitle(2131825953);
        this.subtitleView.setText(getString(2131825947));
        this.phoneInput.setHint(2131825655);
        this.verifyCodeInput.setHint(2131826075);
    }

    /**
     * Every view is looked up by id, so the layout set in setActivityContentLayout must already be
     * in place when this runs.
     */
    private void initViews(int viaWay) {
        this.titleView = (TextView) findViewById(2131305055);
        this.titleView.setText(getResources().getString(R.string.current_account));
        this.accountView = (TextView) findViewById(2131305017);
        this.accountLayout = (RelativeLayout) findViewById(2131299934);
        this.subtitleView = (TextView) findViewById(2131304736);
        this.phoneInput = (EditText) findViewById(2131304286);
        this.sendCodeButton = (Button) findViewById(2131303984);
        this.codeLabel = (TextView) findViewById(2131305124);
        this.verifyCodeInput = (EditText) findViewById(2131304291);
        this.newPasswordLabel = (TextView) findViewById(2131305079);
        this.newPasswordInput = (EditText) findViewById(2131304289);
        this.confirmPasswordLabel = (TextView) findViewById(2131305080);
        this.confirmPasswordInput = (EditText) findViewById(2131304290);
        this.submitButton = (Button) findViewById(2131303982);
        String regular_username = null;
        String bind_phonenumber = null;
        // When there is no default user, both prefill candidates stay null and the address field
        // is left empty.
        AccountInfo account = UserInfoDao.getDefaultUser();
        if (account != null) {
            String username = account.username;
            if (username != null && username.length() > 0) {
                regular_username = account.username;
            }
            String userProfile = account.userProfile;
            if (userProfile != null && userProfile.length() > 0) {
                try {
                    // userProfile is a JSON string. It is flattened into a map, and the bound
                    // phone is read from the nested "data" object under "bindphone". A parse error
                    // is only printed, which leaves bind_phonenumber null.
                    JSONObject jsonData = new JSONObject(account.userProfile);
                    HashMap<String, Object> mapData = new HashMap<>();
                    JsonUtil.parseObject(jsonData, mapData, null);
                    HashMap<String, Object> data = (HashMap) mapData.get("data");
                    if (data != null) {
                        LogUtil.logInfo(this.logTag, "mapdata is " + data.toString());
                        bind_phonenumber = DisplayUtils.getMapString(data, "bindphone");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (this.isSignedIn) {
            // The account row shows only when signed in.
            this.accountLayout.setVisibility(View.VISIBLE);
            this.accountView.setText(account.username);
        } else {
            this.accountLayout.setVisibility(View.GONE);
        }
        // Prefill the address from the stored account, falling back to the bound phone number
        if (regular_username != null && regular_username.length() > 0) {
            if ((viaWay == 0 && ClingCommonUtil.isMobileNumber(regular_username)) || (viaWay == 1 && ClingCommonUtil.isEmail(regular_username))) {
                this.phoneInput.setText(regular_username);
            } else if (viaWay == 0 && bind_phonenumber != null && bind_phonenumber.length() > 0 && DisplayUtils.isValidBindPhone(bind_phonenumber)) {
                this.phoneInput.setText(bind_phonenumber);
            }
        }
        // Any viaWay other than 0 or 1 keeps whatever title and hints the layout defines.
        if (viaWay == 0) {
            setDefaultHints();
        } else if (viaWay == 1) {
            setAlternateHints();
        }
        this.sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetPasViaPhoneActivity.this.requestCaptcha();
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields are copied into members before validation, so the listener and
                // later code see exactly what was submitted.
                SetPasViaPhoneActivity.this.phoneNumber = SetPasViaPhoneActivity.this.phoneInput.getText().toString();
                SetPasViaPhoneActivity.this.verifyCode = SetPasViaPhoneActivity.this.verifyCodeInput.getText().toString();
                SetPasViaPhoneActivity.this.newPassword = SetPasViaPhoneActivity.this.newPasswordInput.getText().toString();
                SetPasViaPhoneActivity.this.confirmPassword = SetPasViaPhoneActivity.this.confirmPasswordInput.getText().toString();
                // The reset is sent only when validateRegistration returns true. The activity is
                // passed as context, along with the channel and a false flag.
                if (ClingCommonUtil.validateRegistration(SetPasViaPhoneActivity.this, SetPasViaPhoneActivity.this.verifyCode, SetPasViaPhoneActivity.this.newPassword, SetPasViaPhoneActivity.this.confirmPassword, SetPasViaPhoneActivity.this.phoneNumber, viaWay, false)) {
                    // A signed-in user sends the profile status as the id and a signed-out user
                    // sends 0. The channel goes to resetPassword as viaWay + 1 but goes to
                    // authPasswordCaptcha unchanged. For phone, that means 1 for the reset and 0
                    // for the captcha.
                    if (SetPasViaPhoneActivity.this.isSignedIn) {
                        MemberProfile _shareDataHelper = DeviceState.getInstance().getSharedHelper();
                        SetPasViaPhoneActivity.this.networkRequester.resetPassword(_shareDataHelper.status, viaWay + 1, SetPasViaPhoneActivity.this.phoneNumber, SetPasViaPhoneActivity.this.verifyCode, SetPasViaPhoneActivity.this.newPassword, SetPasViaPhoneActivity.this.responseListener);
                        return;
                    }
                    SetPasViaPhoneActivity.this.networkRequester.resetPassword(0, viaWay + 1, SetPasViaPhoneActivity.this.phoneNumber, SetPasViaPhoneActivity.this.verifyCode, SetPasViaPhoneActivity.this.newPassword, SetPasViaPhoneActivity.this.responseListener);
                }
            }
        });
    }

    @Override
    protected void initNavBar() {
        super.initNavBar();
        this.navBar = (NavigationBarView) findViewById(2131304663);
    }

    @Override
    protected boolean isLoggedOut() {
        // The same sensorReady flag drives both this check and isSignedIn, so "logged out" here is
        // exactly the not-signed-in path of the screen.
        return !DeviceState.getInstance().sensorReady;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry an extras bundle. When VIA_WAY is absent, the screen
        // defaults to 0, the phone flow.
        this.viaWay = getIntent().getExtras().getInt("VIA_WAY", 0);
        this.isSignedIn = DeviceState.getInstance().sensorReady;
        initViews(this.viaWay);
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled so that no pending tick updates the button after the activity
        // is gone. Cancelling a timer that never started does nothing.
        this.codeCountdown.cancel();
        this.sessionCountdown.cancel();
        super.onDestroy();
    }

    @Override
    protected void setActivityContentLayout() {
        super.setActivityContentLayout();
        setContentView(2131492991);
    }

    /**
     * Phone cooldown: 60000 ms in 1000 ms steps. Each tick disables the button and shows the
     * remaining whole seconds; for example, 45300 ms left gives 45 to formatDuration. onFinish
     * restores the enabled background and the send-code label.
     */
    CountDownTimer codeCountdown = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            SetPasViaPhoneActivity.this.sendCodeButton.setBackground(SetPasViaPhoneActivity.this.getResources().getDrawable(2131231825));
            SetPasViaPhoneActivity.this.sendCodeButton.setEnabled(false);
            SetPasViaPhoneActivity.this.sendCodeButton.setText(TimeFormat.formatDuration(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            SetPasViaPhoneActivity.this.sendCodeButton.setBackground(SetPasViaPhoneActivity.this.getResources().getDrawable(2131231824));
            SetPasViaPhoneActivity.this.sendCodeButton.setEnabled(true);
            SetPasViaPhoneActivity.this.sendCodeButton.setText(SetPasViaPhoneActivity.this.getString(2131825670));
        }
    };
    /**
     * E-mail cooldown with the same behaviour over 1800000 ms, which is 30 minutes. The first tick
     * shows close to 1800 seconds.
     */
    CountDownTimer sessionCountdown = new CountDownTimer(1800000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            SetPasViaPhoneActivity.this.sendCodeButton.setBackground(SetPasViaPhoneActivity.this.getResources().getDrawable(2131231825));
            SetPasViaPhoneActivity.this.sendCodeButton.setEnabled(false);
            SetPasViaPhoneActivity.this.sendCodeButton.setText(TimeFormat.formatDuration(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            SetPasViaPhoneActivity.this.sendCodeButton.setBackground(SetPasViaPhoneActivity.this.getResources().getDrawable(2131231824));
            SetPasViaPhoneActivity.this.sendCodeButton.setEnabled(true);
            SetPasViaPhoneActivity.this.sendCodeButton.setText(SetPasViaPhoneActivity.this.getString(2131825670));
        }
    };

    /**
     * Picks the validator from this.viaWay: a phone check for 0 and an e-mail check for 1. Any
     * other channel value rejects every input.
     */
    private boolean isValidInput(String input) {
        if (input == null && input.length() <= 0) {
            return false;
        }
        switch (this.viaWay) {
            case 0:
                if (ClingCommonUtil.isPhoneNumber(input)) {
                    return true;
                }
                return false;
            case 1:
                if (ClingCommonUtil.isEmail(input)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Reads the address and checks it against the current channel. If valid, it shows the progress
     * indicator and asks the server to send a code. The cooldown does not start here; it starts
     * only when the map reply arrives in responseListener.
     */
    private void requestCaptcha() {
        this.phoneNumber = this.phoneInput.getText().toString();
        // Fetched before validation, but only the signed-in branch reads its status.
        MemberProfile mShareDataHelper = DeviceState.getInstance().getSharedHelper();
        if (isValidInput(this.phoneNumber)) {
            if (this.isSignedIn) {
                showDefaultProgress();
                this.networkRequester.authPasswordCaptcha(mShareDataHelper.status, this.viaWay, this.phoneNumber, this.responseListener);
                return;
            }
            LogUtil.logInfo(this.logTag, "authPasswordCaptcha !isSignIn userid:%d, viaWay:%d, address:%s", 0, Integer.valueOf(this.viaWay), this.phoneNumber);
            showDefaultProgress();
            if (this.networkRequester != null) {
                this.networkRequester.authPasswordCaptcha(0, this.viaWay, this.phoneNumber, this.responseListener);
            } else {
                LogUtil.logInfo(this.logTag, "mNetworkMgr is null");
            }
        } else {
            // Shown when the address does not match the channel; the message asks the user to
            // re-enter it.
            showToast("输入内容有误，请重新输入！");
        }
    }

    /**
     * One listener serves both the captcha and reset requests and tells them apart by the URL
     * prefix under ClingNetWorkService.mServerBaseUrl.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest request, String result) {
            // Every string reply dismisses the progress indicator, whichever request it answers.
            SetPasViaPhoneActivity.this.dismissProgressAsync();
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/resetPassword")) {
                try {
                    JSONObject json = new JSONObject(result);
                    // status_code is read as a string and compared against fixed codes. A missing
                    // key throws JSONException, which is only printed, and any unlisted code shows
                    // no toast.
                    String status_code = json.getString("status_code");
                    if (status_code.equals("200")) {
                        SetPasViaPhoneActivity.this.showToast(2131826067);
                        // The 2000 ms delay lets the success toast be seen before leaving. The
                        // task runs on the Timer's own thread and opens SettingMainActivity when
                        // signed in, otherwise LogInActivity.
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (SetPasViaPhoneActivity.this.isSignedIn) {
                                    SetPasViaPhoneActivity.this.openActivity(SettingMainActivity.class);
                                } else {
                                    SetPasViaPhoneActivity.this.openActivity(LogInActivity.class);
                                }
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 2000L);
                    } else if (status_code.equals("3003")) {
                        SetPasViaPhoneActivity.this.showToast(2131825657);
                    } else if (status_code.equals("6015")) {
                        SetPasViaPhoneActivity.this.showToast(2131825661);
                    } else if (status_code.equals("4025")) {
                        SetPasViaPhoneActivity.this.showToast(2131825658);
                    } else if (status_code.equals("4029")) {
                        SetPasViaPhoneActivity.this.showToast(2131825660);
                    } else if (status_code.equals("4028")) {
                        SetPasViaPhoneActivity.this.showToast(2131825659);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/PasswordCaptcha")) {
                LogUtil.logInfo(SetPasViaPhoneActivity.this.logTag, "onResponse auth/PasswordCaptcha result is " + result);
            }
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object result) {
            // Transport failures are passed straight to the shared error display.
            SetPasViaPhoneActivity.this.showErrorMessage(result);
        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap hashMap) {
            // On a captcha map reply, this method starts the countdown that matches the channel
            // and then shows the confirmation toast.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/PasswordCaptcha")) {
                LogUtil.logInfo(SetPasViaPhoneActivity.this.logTag, "onResponse auth/PasswordCaptcha map is " + hashMap.toString());
                // Resend cooldown: 60 s for phone, 30 min for e-mail
                switch (SetPasViaPhoneActivity.this.viaWay) {
                    case 0:
                        SetPasViaPhoneActivity.this.codeCountdown.start();
                        break;
                    case 1:
                        SetPasViaPhoneActivity.this.sessionCountdown.start();
                        break;
                }
                // The toast is built on the UI thread. It inserts the address the code was sent to
                // into the message and is centred on screen.
                SetPasViaPhoneActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(SetPasViaPhoneActivity.this.getString(2131820756), SetPasViaPhoneActivity.this.phoneNumber);
                        Resources.getSystem().getIdentifier("message", "id", "android");
                        Toast toast = Toast.makeText(SetPasViaPhoneActivity.this, msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse response) {
            return false;
        }
    };
}
