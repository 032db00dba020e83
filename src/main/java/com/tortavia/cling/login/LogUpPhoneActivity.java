/*
 * Runs phone-number signup with a server-sent verification code. Tapping Send captures the phone
 * number, starts a 60-second VeriCodeTimer that disables the button, and requests a code. The
 * captcha value in the reply is kept in serverVerifyCode. Submit runs configureServer, then
 * compares the typed code with that value, checks the password, and starts the same signup,
 * access-token and profile chain as the email screen. The single flowCallback handles every reply
 * and tells them apart by URL prefix against mServerBaseUrl.
 */
package com.tortavia.cling.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.ClingCommonUtil;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.UserInfoDao;

import com.tortavia.cling.R;
import com.tortavia.cling.menu.userprofile.UserProfileViewPagerActivity;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class LogUpPhoneActivity extends ClingBaseActivity
{
    private static final String LOG_TAG = LogUpPhoneActivity.class.getSimpleName();

    /**
     * These views are null until bindViews runs in onCreate after setContentView; setupListeners
     * must follow bindViews or it dereferences null.
     */
    EditText phoneInput = null;
    EditText verifyCodeInput = null;
    EditText passwordInput = null;
    Button submitButton = null;
    Button switchToEmailButton = null;
    Button sendCodeButton = null;
    ImageView backButton = null;

    /**
     * Captured when Send is tapped, not at submit, so signup uses the number the code was
     * requested for even if the field is edited afterwards.
     */
    private String phoneNumber = null;

    /**
     * Null until the captcha reply arrives; equalsIgnoreCase(null) returns false, so submitting
     * earlier shows the invalid-code toast.
     */
    private String serverVerifyCode = null;
    private String enteredVerifyCode = null;
    private String signupPassword = null;
    private String requestToken = null;
    private VeriCodeTimer sendCodeTimer = null;

    /**
     * Consumes the Next action on the code field by returning true, so the default handling for
     * Next does not run.
     */
    private TextView.OnEditorActionListener imeActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return actionId == EditorInfo.IME_ACTION_NEXT;
        }
    };


    protected void bindViews() {
        phoneInput = findViewById(R.id.editphone);
        verifyCodeInput = findViewById(R.id.editveri);
        passwordInput = findViewById(R.id.editpasswd_phone);
        submitButton = findViewById(R.id.btn_verify_phone);
        switchToEmailButton = findViewById(R.id.emailbtn_phone);
        sendCodeButton = findViewById(R.id.btn_send);
        backButton = findViewById(R.id.backbtn_phone);
    }

    protected void setupListeners()
    {
        verifyCodeInput.setOnEditorActionListener(imeActionListener);
        submitButton.setOnClickListener(clickListener);
        switchToEmailButton.setOnClickListener(clickListener);
        sendCodeButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }


    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // The countdown starts and the button is disabled before the request, so repeated
                // taps cannot send another request until the timer ends or the network fails.
                case R.id.btn_send:
                    phoneNumber = phoneInput.getText().toString();
                    sendCodeTimer.start();
                    setSendCodeButtonState(false);
                    requestVerifyCode();
                    break;
                case R.id.btn_verify_phone:
                    configureServer();
                    submitSignup();
                    break;
                case R.id.emailbtn_phone:
                    // Switches to the email screen with the China flag set, which makes that
                    // screen use the China servers.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("signup_ischina",true);
                    openActivityWithBundle(LogUpActivity.class,bundle);
                    closeActivity();
                    break;
                case R.id.backbtn_phone:
                    cancelAndExit();
                    break;
            }

        }
    };


    /**
     * Unlike the email screen there is no region choice: it always sets one fixed API domain and
     * upload URL, then records the current phone field text against that domain in the stored JSON
     * map.
     */
    private void configureServer()
    {
        //save the server domain of this account to the preferences.
        ClingSharedPreferenceUtil pref = ClingSharedPreferenceUtil.getInstance();
        String msPhoneNum = phoneInput.getText().toString();
        pref.setLastUsedServerDomain("http://203.0.113.13:8068/");

        DeviceState.getInstance().keepAlive = true;
        ClingNetWorkService.mServerBaseUrl = pref.getLastUsedServerDomain();
        ImageUploader.setServerUrl("http://203.0.113.10:8091/api/direct");

        Map<String, String> map ;
        String userDomain = pref.getStructureMapUsersDomains();

        if( userDomain != null && !TextUtils.isEmpty(userDomain)) {
            map = ClingCommonUtil.jsonToMap(userDomain);
        }else {
            map  = new HashMap<String, String>();
        }
        map.put(msPhoneNum, ClingNetWorkService.mServerBaseUrl);
        pref.setStructureMapUsersDomains(ClingCommonUtil.mapToJson(map));
    }

    /**
     * Drives the Send button label while a code is pending; created in onCreate with 60000 ms and
     * 1000 ms ticks.
     */
    class VeriCodeTimer extends CountDownTimer
    {

        public VeriCodeTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Re-enables Send with its normal label and background once the minute is up.
            LogUpPhoneActivity.this.setSendCodeButtonState(true);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Shows whole seconds left by integer division, e.g. 59500 ms becomes 59.
            sendCodeButton.setText(String.format(getString(R.string.send_code_next),millisUntilFinished / 1000));
        }

    }

    /**
     * The disabled state clears the label; the timer's first tick fills it with the countdown.
     */
    private void setSendCodeButtonState(boolean bEnabled)
    {
        if (bEnabled)
        {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setBackgroundResource(R.drawable.button_selector);
            sendCodeButton.setText(getString(R.string.send_code));
        }
        else
        {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setBackgroundResource(R.drawable.button_gray_selector);
            sendCodeButton.setText("");
        }
    }

    private void requestVerifyCode()
    {
        // Returns silently without a service or a captured number; the button then stays disabled
        // until the timer finishes.
        if(networkService == null || phoneNumber == null)
            return;

        LogUtil.logInfo(LOG_TAG, "msPhoneNum is " + phoneNumber);

        Map<String, Object> phoneVeriCodeReqBody = new HashMap<String, Object>();

        phoneVeriCodeReqBody.put("phone", phoneNumber);
        phoneVeriCodeReqBody.put("type", 0);
        // The reply comes back to flowCallback, which recognises it by the "auth/captcha" URL
        // prefix.
        sendNetworkRequest("PhoneVeriCodeReq", phoneVeriCodeReqBody, flowCallback);

    }

    private void submitSignup()
    {

        signupPassword = passwordInput.getText().toString();

        enteredVerifyCode = verifyCodeInput.getText().toString();

        // getText().toString() does not return null, so in practice only phoneNumber can trip
        // this, when Send was never tapped.
        if (phoneNumber == null || enteredVerifyCode == null || signupPassword == null)
        {
            showToast(getString(R.string.logup_lack), Toast.LENGTH_SHORT);
            return;
        }

        LogUtil.logInfo(LOG_TAG, "msVeriCodeInput length is " + enteredVerifyCode.length());

        // The comparison ignores case, so "ab12" matches "AB12".
        if (!enteredVerifyCode.equalsIgnoreCase(serverVerifyCode))
        {
            showToast(getString(R.string.phone_veri_invalid), Toast.LENGTH_SHORT);
            return;
        }

        if (isPasswordValid())
        {
            // Progress is shown only when networkService exists; the signup request additionally
            // needs networkRequester.
            if (networkService != null)
            {
                showDefaultProgress();
                if (networkRequester != null)
                {
                    networkRequester.signUp(phoneNumber, signupPassword, flowCallback);
                }
            }
        }
        else
        {
            showToast(getString(R.string.log_passwd_alart), Toast.LENGTH_SHORT);
        }

    }

    // the password needs at least 8 characters, only letters and digits, with at least one of each
    private boolean isPasswordValid()
    {
        // Example: "a1b2c3d4" is valid, while "abcdefgh" fails for lack of a digit and "abc 1234"
        // fails on the space.
        if (signupPassword.length() < 8 || signupPassword.contains(" "))
        {
            return false;
        }

        char[] preSignupPassword = signupPassword.toCharArray();

        int num = 0;
        int character = 0;

        boolean hasLetter = false;
        boolean hasDigit = false;
        for (char c : preSignupPassword)
        {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
            {
                character++;
                hasLetter = true;
            }
            if (c >= '0' && c <= '9')
            {
                num++;
                hasDigit = true;
            }
        }

        return (character + num == signupPassword.length() && hasLetter && hasDigit);
    }

    /**
     * Serves the code request and all three signup steps; it is handed to requestAccessToken and
     * refetchUserProfile so the chain stays in this listener.
     */
    private ResponseListener flowCallback = new ResponseListener()
    {

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse rep) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest req, HashMap response)
        {

            // The response map is read without a null check, and status_code must be a String for
            // the cast.
            LogUtil.logInfo(LOG_TAG, "response status_code is " + response.get("status_code"));
            String statusCode = (String) response.get("status_code");
            if (statusCode.equalsIgnoreCase("200"))
            {
                Map<String, String> dataMap = (Map<String, String>) response.get("data");
                if(null != dataMap)
                {
                    // The captcha branch matches against whatever mServerBaseUrl holds when the
                    // reply arrives.
                    if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/captcha"))
                    {
                        serverVerifyCode = (String) dataMap.get("captcha");
                        LogUtil.logInfo(LOG_TAG, "msVeriCodefromWeb received");

                    }
                    else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/SignUp"))
                    {
                        // Same as the email screen's signup step, except no user row is saved
                        // until the profile reply.
                        requestToken = (String) dataMap.get("request_token");
                        int iUserID = DisplayUtils.getInt(dataMap, "userid");
                        DeviceState.getInstance().getSharedHelper().status = iUserID;
                        ClingCommonUtil.saveUserInfo(LogUpPhoneActivity.this);
                        DeviceState.getInstance().requestToken = requestToken;

                        // The chain stops unless the userid is positive and the request token
                        // non-empty.
                        if(iUserID > 0 && requestToken != null && requestToken.length() > 0)
                        {
                            requestAccessToken(requestToken, flowCallback);
                        }
                    }
                    else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token"))
                    {
                        // The access token goes into DeviceState.userName and preferences, the
                        // wrist flag is set, then the profile is fetched.
                        String accessToken = (String) dataMap.get("access_token");
                        DeviceState.getInstance().userName = accessToken;
                        ClingSharedPreferenceUtil.getInstance().setUserAccessToken(accessToken);
                        DeviceState.getInstance().wristOn = true;
                        ClingSharedPreferenceUtil.getInstance().setWristOn(true);
                        refetchUserProfile(flowCallback);

                    }
                    else if ( req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                        // Last step: saves the user row with the phone number as account and the
                        // full reply as profile JSON, then opens the profile pager.
                        dismissProgressAsync();
                        UserInfoDao.initTable();
                        JSONObject userProfileJson = new JSONObject((Map<String, Object>)response);

                        UserInfoDao.saveUserFields(
                                phoneNumber,
                                signupPassword,
                                DateUtils.getCurrentTime(),
                                requestToken,
                                DeviceState.getInstance().getProfile().userid,
                                DeviceState.getInstance().userName,
                                null,
                                userProfileJson.toString(),
                                Boolean.TRUE
                        );
                        openActivity(UserProfileViewPagerActivity.class);
                        closeActivity();

                    }
                }
            }
            else
            {

                // Any non-"200" status hides progress and shows the server's error_msg when
                // present.
                dismissProgressAsync();
                String errMsg = (String) response.get("error_msg");
                if (errMsg != null)
                {
                    showToast(errMsg);
                }
            }

            // Every reply is reported as handled, including 200 replies without data.
            return true;
        }

        @Override
        public void onResponse(ServerRequest req, String response)
        {

        }

        @Override
        public void onNetworkFailed(ServerRequest req, Object errInfo)
        {
            // The button change is posted with runOnUiThread so it runs on the main thread; the
            // timer keeps running, so later ticks overwrite the restored label until it finishes.
            showErrorMessage(errInfo);
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    setSendCodeButtonState(true);
                }
            });

        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object errInfo){

        }
    };

    @Override
    protected void handleBackKey()
    {
        cancelAndExit();
    }

    @Override
    protected boolean isLoggedOut()
    {
        return true;
    }

    @Override
    protected void onNetworkReady()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        needsNetwork = true;

        LogUtil.enableTag(LOG_TAG);
        setContentView(R.layout.activity_logup_phone);
        // Creates a fresh one-minute timer per activity; its callbacks touch sendCodeButton only
        // after start, which happens after bindViews.
        sendCodeTimer = new VeriCodeTimer((long) (1000 * 60), 1000);

        bindViews();
        setupListeners();
    }

}
