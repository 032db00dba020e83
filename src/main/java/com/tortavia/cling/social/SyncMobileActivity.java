/*
 * Binds a phone number to the current member with a verification code. The send button checks the
 * number, starts a 60-second countdown that keeps the button disabled, and requests a code. The
 * server's code is kept in expectedCode. Confirm compares it with the typed code and then sends a
 * bind request, or a change request if the profile already has a bound phone. On a successful
 * reply the profile's bindPhone is set and the screen closes. netCallback tells replies apart by
 * the start of their request URL.
 */
package com.tortavia.cling.social;

import app.util2.ClingCommonUtil;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.model2.MemberProfile;
import app.util.DeviceState;
import app.util.LogUtil;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SyncMobileActivity extends ClingFinalBaseActivity {
    private final String logTag = SyncMobileActivity.class.getSimpleName();

    private int syncType = 0;
    private EditText phoneInput = null;
    private EditText codeInput = null;
    private Button sendCodeButton = null;
    private Button confirmButton = null;
    private String phoneNum = null;
    private String inputCode = null;
    /**
     * Set only by the captcha reply; while it is null, every confirm ends with the wrong-code
     * toast, because equalsIgnoreCase(null) is false.
     */
    private String expectedCode = null;
    private String pendingPhone = null;
    private SendCodeTimer sendCodeTimer = null;

    /**
     * Returning true for the Next action marks it as handled, so the keyboard's default move to
     * the next field does not happen; all other actions return false.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_confirm:
                    verifyCode();
                    break;
                case R.id.btn_send:
                    // The number is captured at send time, and that captured number, not the
                    // field's later text, is the one bound on confirm.
                    phoneNum = phoneInput.getText().toString();
                    if (ClingCommonUtil.isMobileNumber(phoneNum)) {
                        // The countdown starts before the request is sent, so the button is
                        // disabled even while the request is pending.
                        sendCodeTimer.start();
                        showDefaultProgress();
                        networkRequester.requestPhoneBindCode(phoneNum, netCallback);
                    } else {
                        showToast(R.string.error_mobile_number);
                    }
                    break;
            }
        }
    };

    /**
     * Checks the typed code and sends the bind or change request. A toast appears only when resId
     * is non-zero: the null message if send was never pressed, or the wrong-code message on a
     * mismatch. When the codes match but networkService is null, nothing is sent and no toast is
     * shown.
     */
    private void verifyCode() {
        inputCode = codeInput.getText().toString();
        MemberProfile u = DeviceState.getInstance().getSharedHelper();
        int resId = R.string.phone_verifycode_null;

        if (null != phoneNum && null != inputCode) {
            LogUtil.logInfo(logTag, "veriCodeInput received");
            // The comparison ignores case, so "ab12" matches "AB12".
            if (inputCode.equalsIgnoreCase(expectedCode) == true) {
                resId = 0;

                if (networkService != null) {
                    showDefaultProgress();
                    if (null != phoneNum) {
                        // A profile that already has a bound phone gets a change request;
                        // otherwise it gets a first-time bind request.
                        if (u.bindPhone != null) {
                            networkRequester.requestPhoneChange(phoneNum, netCallback);
                        } else {
                            networkRequester.requestPhoneBind(phoneNum, netCallback);
                        }
                    }

                }

            } else {
                resId = R.string.phone_verifycode_wrong;
            }

        }
        if (resId != 0) {
            showToast(getString(resId), 0);
        }
    }

    private ResponseListener netCallback = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {

            return false;
        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap map) {
            LogUtil.logInfo(logTag, "response map is " + map.toString());
            // The captcha reply is read as data.captcha. A reply without "data" would throw here,
            // because dataMap is used without a null check.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/captcha")) {
                // get veri code from server
                dismissProgressAsync();
                Map dataMap = (Map)map.get("data");
                expectedCode = ((String)dataMap.get("captcha"));
                LogUtil.logInfo(logTag, "veriCodefromWeb received");
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/phone/bind")
                    || serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/phone/change")) {
                LogUtil.logInfo(logTag, "request for bind");

                dismissProgressAsync();

                DeviceState.getInstance().getSharedHelper().bindPhone = phoneNum;
                LogUtil.logInfo(logTag, "phoneNum is " + phoneNum);

                showToast(R.string.phone_mobilebind_success);

                // closeActivity is posted to the UI thread because this callback may run on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeActivity();
                    }
                });
            }

            return true;
        }

        @Override
        public void onResponse(ServerRequest serverRequest, String responseBody) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object file) {

        }

        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object error) {
            dismissProgressAsync();
            // Only a failed captcha request re-enables the send button right away; for other
            // failures only the progress is dismissed and the error shown.
            if (serverRequest != null && serverRequest.url != null
                    && serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/captcha")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSendButton(true, 0);
                    }
                });
            }
            showErrorMessage(error);
        }
    };

    /**
     * Counts down the send button's lock; onTick disables the button and shows the seconds left,
     * and onFinish re-enables it.
     */
    class SendCodeTimer extends CountDownTimer {
        public SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateSendButton(false, millisUntilFinished);
        }

        @Override
        public void onFinish() {
            updateSendButton(true, 0);
        }
    }

    /**
     * Sets the button's enabled state, background and text together. When disabled, the
     * milliseconds left are turned into whole seconds by integer division: 45300 ms becomes 45 in
     * the hint text.
     */
    private void updateSendButton(Boolean enableSend, long intervalMs) {
        sendCodeButton.setEnabled(enableSend);

        String timerText;
        if (enableSend == false) {
            sendCodeButton.setBackgroundResource(R.drawable.btn_sendcode_resend);
            timerText = getString(R.string.phone_sendcode_hint1);
            timerText = String.format(timerText, intervalMs / 1000);
        } else {
            sendCodeButton.setBackgroundResource(R.drawable.btn_sendcode_send);
            timerText = getString(R.string.phone_sendcode_normal);
        }

        sendCodeButton.setText(timerText);
    }

    protected void bindViews() {
        phoneInput = (EditText)this.findViewById(R.id.edt_phone);
        codeInput = (EditText)this.findViewById(R.id.edt_verifycode);
        sendCodeButton = (Button)this.findViewById(R.id.btn_send);
        confirmButton = (Button)this.findViewById(R.id.btn_confirm);
    }

    protected void bindListeners() {
        codeInput.setOnEditorActionListener(editorActionListener);
        sendCodeButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onNavText2Clicked() {
    }

    @Override
    protected void initListView() {
        // do nothing
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)this.findViewById(R.id.synctophone_navigation_bar);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        // Set after super.onCreate; this screen sends its requests through networkRequester.
        needsNetwork = true;

        navBar.setNavTitle(R.string.section_title9);
        navBar.setNavRightTextColor(getResources().getColor(R.color.cling_important_color));
        // The inherited list view may be absent from this layout, so it is only set up when it
        // exists.
        if (listView != null) {
            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(false);
        }
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                syncType = bundle.getInt("syncmobiletype");
            }
        }

        // 60 seconds in steps of 1 second. The timer is created before the listeners are bound, so
        // a send click always finds it ready.
        sendCodeTimer = new SendCodeTimer(60000, 1000);
        bindViews();
        bindListeners();
    } // end onCreate

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_cling_synctophone_main);
    }

} // end class SyncMobileActivity
