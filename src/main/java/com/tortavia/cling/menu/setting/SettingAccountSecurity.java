/*
 * Walks the user through changing the bound phone number in four steps: show the masked current
 * number, confirm a code for it, enter a new number, then confirm a code for the new number. The
 * step field picks which of four layouts showStep displays, and each step's setup method wires
 * listeners that send a request through networkRequester with responseCallback. responseCallback
 * sorts each reply by URL prefix, advances step on the UI thread and stores the safeCode that the
 * last two steps must send. One CodeCountDownTimer serves steps 1 and 3 and chooses its widgets by
 * reading step on each tick. After the new number is confirmed the user profile is fetched again,
 * and the screen closes when that reply arrives.
 */
package com.tortavia.cling.menu.setting;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import app.net.ResponseListener;
import app.net.ServerRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 此类为账户安全类
 * 用于绑定修改手机号
 */

public class SettingAccountSecurity extends ClingNavigationActivity {
    private static final String TAG = SettingAccountSecurity.class.getSimpleName();

    /**
     * One page per step; after showStep with a value from 0 to 3, exactly one of these four is
     * visible.
     */
    private ConstraintLayout bindPhoneLayout;
    private ConstraintLayout verifyPinLayout;
    private ConstraintLayout newPhoneLayout;
    private ConstraintLayout changePinLayout;

    private TextView bindPhoneText;
    private TextView changePhoneButton;

    private TextView verifyPhoneText;
    private TextView countdownText1;
    private TextView resendButton1;
    private PinEntryEditText verifyPinEntry;

    private EditText newPhoneEdit;
    private ImageView submitButton;

    private TextView newPhoneText;
    private PinEntryEditText changePinEntry;
    private TextView countdownText2;
    private TextView resendButton2;

    /**
     * Values run 0 to 3. Step 0 shows the bound number, 1 checks the code for it, 2 takes the new
     * number and 3 checks the code for the new number; only responseCallback's UI-thread runnables
     * change it.
     */
    private int step = 0; // 0：第一步   1：第二步
    /**
     * Built once in onCreate before the first showStep, because the setup methods for steps 1 and
     * 3 and the resend replies all call start() on this same instance.
     */
    private CodeCountDownTimer countDownTimer = null;
    /**
     * Overwritten in step 2 once the typed text passes isPhoneNumber; step 3 masks it for display
     * and sends it both with the code and on resend.
     */
    private String newPhone = "12345678901";
    private long newPhoneNumber;
    /**
     * Taken from data.safe_code in the user/safe/valid reply; the requests of steps 2 and 3 go out
     * only while it is non-empty.
     */
    private String safeCode; // 安全码

    /**
     * Shared by every request this screen sends. Replies are told apart by URL prefixes built on
     * ClingNetWorkService.mServerBaseUrl, and a reply matching no prefix is ignored.
     */
    private ResponseListener responseCallback = new ResponseListener() {


        @Override
        public void onNetworkFailed(final ServerRequest serverRequest, Object stateObject) {
            // Only the check and change/phone failures show an error. Because change/phone/valid
            // also starts with the change/phone prefix, its failure is caught by the second
            // branch; failures of other requests log and show nothing.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/safe/check")) {
                LogUtil.debug(TAG, "onNetworkFailed user/safe/check is in");
                showErrorMessage(stateObject);
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/safe/change/phone")) {
                LogUtil.debug(TAG, "onNetworkFailed user/safe/change/phone is in");
                showErrorMessage(stateObject);
            }
        }

        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest serverRequest, String responseString) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object stateObject) {

        }

        // Each branch first needs a non-null map; a null map returns false without touching step,
        // so the screen stays on its current page.
        @Override
        public boolean onResponse(final ServerRequest serverRequest, HashMap responseHashMap) {

            // A user/safe/check reply moves step 0 to step 1, or at step 1 (the resend case) only
            // restarts the countdown instead of rebuilding the page.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/safe/check")) {
                if (responseHashMap != null) {
                    LogUtil.debug(TAG, "onResponse user/safe/check map is" + responseHashMap.toString());
                    showToast(R.string.SettingAccountSecurity_toast_check_success);
                    // step and the views are changed inside runOnUiThread so the work runs on the
                    // main thread whatever thread delivers the reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (step == 0) {
                                step = 1;
                                showStep(step);
                            } else if (step == 1) {
                                countDownTimer.start();
                            }
                        }
                    });
                } else {
                    return false;
                }
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/safe/valid")) { // 已处理，验证成功
                if (responseHashMap != null) {
                    LogUtil.debug(TAG, "onResponse user/safe/valid map received");
                    // safe_code is read from the nested data map and kept before step 2 is shown,
                    // so the submit button on that page finds it set.
                    final Map map = DisplayUtils.getMap(responseHashMap, "data");
                    safeCode = DisplayUtils.getString(map, "safe_code");
                    LogUtil.debug(TAG, "strSafeCode is" + (TextUtils.isEmpty(safeCode) ? " empty" : " set"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            step = 2;
                            showStep(step);
                        }
                    });
                } else {
                    return false;
                }
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/safe/change/phone")
                    && (!serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/safe/change/phone/valid"))) {
                // 已处理
                if (responseHashMap != null) {
                    // The exclusion of change/phone/valid above is needed because that URL also
                    // starts with change/phone; without it a confirmation reply would be handled
                    // here as a send reply and the next branch would never run. Step 2 moves to 3;
                    // at step 3 (resend) only the timer restarts.
                    LogUtil.debug(TAG, "onResponse user/safe/change/phone map is" + responseHashMap.toString());
                    showToast(R.string.SettingAccountSecurity_toast_sent_new_phone);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (step == 2) {
                                step = 3;
                                showStep(step);
                            } else if (step == 3) {
                                countDownTimer.start();
                            }
                        }
                    });
                } else {
                    return false;
                }
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/safe/change/phone/valid")) {
                if (responseHashMap != null) {
                    // The profile request reuses this same callback, so its reply is handled by
                    // the user/profile/get branch below.
                    LogUtil.debug(TAG, "onResponse user/safe/change/phone/valid map is" + responseHashMap.toString());
                    showToast(R.string.SettingAccountSecurity_toast_change_success);
                    // Once the new number is confirmed, the profile is fetched again. The screen
                    // closes only on a user/profile/get response.
                    refetchUserProfile(responseCallback);
                } else {
                    return false;
                }
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                if (responseHashMap != null) {
                    LogUtil.debug(TAG, "onResponse user/profile/get map is" + responseHashMap.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeActivity();
                        }
                    });
                } else {
                    return false;
                }
            }

            // Handled replies also end here with false, so every path of this method returns
            // false.
            return false;
        }
    };

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_setting_account_security);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.NavigationBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.trace(TAG);

        // 绑定布局和组件
        bindViews();

        // 60000 ms in total with 1000 ms ticks gives a 60-second lock on the resend button, shown
        // as whole seconds left.
        countDownTimer = new CodeCountDownTimer(60000, 1000);

        // 按照不同的步骤展示相应的布局
        showStep(step);
    }

    /**
     * Looks up every view once; the four ConstraintLayouts are the pages that showStep switches,
     * and the other views are used by the setup methods and the timer.
     */
    private void bindViews() {
        bindPhoneLayout = findViewById(R.id.act_sett_account_secu_sl_layout);
        verifyPinLayout = findViewById(R.id.act_sett_account_secu_vl_layout);
        newPhoneLayout = findViewById(R.id.act_sett_account_secu_nl_layout);
        changePinLayout = findViewById(R.id.act_sett_account_secu_cl_layout);

        bindPhoneText = findViewById(R.id.act_sett_account_secu_sl_bind_phone_text);
        changePhoneButton = findViewById(R.id.act_sett_account_secu_sl_change_phone_button);

        verifyPhoneText = findViewById(R.id.act_sett_account_secu_vl_tip_phone_text);
        countdownText1 = findViewById(R.id.act_sett_account_secu_vl_countdown_text);
        resendButton1 = findViewById(R.id.act_sett_account_secu_vl_resend_button);

        verifyPinEntry = findViewById(R.id.act_sett_account_secu_vl_pin_entry);

        newPhoneEdit = findViewById(R.id.act_sett_account_secu_nl_phone_edittext);
        submitButton = findViewById(R.id.act_sett_account_secu_nl_submit_button);

        newPhoneText = findViewById(R.id.act_sett_account_secu_cl_tip_phone_text);
        changePinEntry = findViewById(R.id.act_sett_account_secu_cl_pin_entry);
        countdownText2 = findViewById(R.id.act_sett_account_secu_cl_countdown_text);
        resendButton2 = findViewById(R.id.act_sett_account_secu_cl_resend_button);
    }

    private void setupBindPhoneStep() {
        navBar.setNavTitle(R.string.SettingAccountSecurity_sl_nav_text);
        final String strBindPhone = DeviceState.getInstance().getSharedHelper().phone;
        LogUtil.debug(TAG, "strBindPhone is " + strBindPhone);
        // Masks characters 4 to 7 when the number has at least 11 characters: 13812345678 gives
        // the substring 1234 and shows 138****5678. replace swaps every occurrence of those four
        // characters, and a shorter number leaves the text as laid out.
        if (strBindPhone.length() >= 11) {
            String subNumber = strBindPhone.substring(3, 7);
            String strPhonenumber = strBindPhone.replace(subNumber, "****");

            bindPhoneText.setText(strPhonenumber);
        }

        // A tap sends the user id and device udid; the page changes only when responseCallback
        // handles a user/safe/check reply.
        changePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当网络服务存在时
                if (networkRequester != null) {
                    int userId = DeviceState.getInstance().getUserId();
                    String udid = DisplayUtils.getUdid(SettingAccountSecurity.this);
                    LogUtil.debug(TAG, "udid is " + udid);
                    networkRequester.checkCurrentPhone(userId, udid, responseCallback);
                }
            }
        });
    }

    private void setupVerifyPinStep() {
        navBar.setNavTitle(R.string.SettingAccountSecurity_cl_nav_text);

        String strBindPhone = DeviceState.getInstance().getSharedHelper().phone;
        LogUtil.debug(TAG, "strBindPhone is " + strBindPhone);
        if (strBindPhone.length() >= 11) {
            String subNumber = strBindPhone.substring(3, 7);
            String strPhonenumber = strBindPhone.replace(subNumber, "****");

            verifyPhoneText.setText(strPhonenumber);
        }

        // The entered code is sent with the user id; only a user/safe/valid reply in
        // responseCallback moves the flow on to step 2, storing safeCode on the way.
        verifyPinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence str) {
                LogUtil.debug(TAG, "pin String length is " + str.length());
                if (networkRequester != null) {
                    String strPin = str.toString();
                    int userId = DeviceState.getInstance().getUserId();
                    networkRequester.checkCurrentPhoneCaptcha(userId, strPin, responseCallback);
                }

                // 10秒后清空输入的验证码
                verifyPinEntry.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyPinEntry.setText(null);
                    }
                }, 10000);
                hideSoftInput(verifyPinEntry);
            }
        });

        // The countdown starts as soon as step 1 is shown, so resendButton1 stays unclickable for
        // the first 60 seconds.
        countDownTimer.start();

        // 重新发送按钮
        resendButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend repeats the step 0 request; its user/safe/check reply arrives while step
                // is 1, so it restarts the timer rather than rebuilding the page.
                if (networkRequester != null) {
                    int userId = DeviceState.getInstance().getUserId();
                    String udid = DisplayUtils.getUdid(SettingAccountSecurity.this);
                    LogUtil.debug(TAG, "udid is " + udid);
                    networkRequester.checkCurrentPhone(userId, udid, responseCallback);
                }
            }
        });
    }

    private void setupNewPhoneStep() {
        navBar.setNavTitle(R.string.SettingAccountSecurity_vl_nav_text);

        submitButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String strNewPhone = newPhoneEdit.getText().toString();
                                                // Only text accepted by isPhoneNumber is kept. The
                                                // request also needs networkRequester and a
                                                // non-empty safeCode; without them the click stores
                                                // the number but sends nothing.
                                                if (ClingCommonUtil.isPhoneNumber(strNewPhone)) {
                                                    newPhone = strNewPhone;
                                                    newPhoneNumber = Long.valueOf(newPhoneEdit.getText().toString());

                                                    // 发送请求
                                                    if ((networkRequester != null) && (!TextUtils.isEmpty(safeCode))) {
                                                        int userId = DeviceState.getInstance().getUserId();
                                                        networkRequester.checkNewPhoneSafe(userId, strNewPhone, safeCode, responseCallback);
                                                    }

                                                } else {
                                                    showToast(R.string.Utility_toast_invalid_phone_number);
                                                }
                                            }
                                        }

        );
    }

    private void setupChangePinStep() {
        navBar.setNavTitle(R.string.SettingAccountSecurity_cl_nav_text);

        // Same masking as the bound number, applied to the number stored in step 2.
        if (newPhone.length() >= 11) {
            String subNumber = newPhone.substring(3, 7);
            String strPhonenumber = newPhone.replace(subNumber, "****");
            newPhoneText.setText(strPhonenumber);
        }

        // The code goes out with newPhone and safeCode; a user/safe/change/phone/valid reply then
        // starts the profile refetch that closes the screen.
        changePinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence str) {
                LogUtil.debug(TAG, "pin String length is " + str.length());
                if (networkRequester != null) {
                    String strPin = str.toString();
                    int userId = DeviceState.getInstance().getUserId();
                    networkRequester.checkNewPhoneCaptcha(userId, newPhone, safeCode, strPin, responseCallback);
                }

                // 10秒后清空输入的验证码
                changePinEntry.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changePinEntry.setText(null);
                    }
                }, 10000);
                hideSoftInput(verifyPinEntry);
            }
        });

        // Restarts the shared timer; since step is already 3, its ticks now drive countdownText2
        // and resendButton2.
        countDownTimer.start();

        resendButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新发送
                if ((networkRequester != null) && (!TextUtils.isEmpty(safeCode))) {
                    // Repeats the step 2 request with the stored newPhone; its reply at step 3
                    // only restarts the countdown.
                    int userId = DeviceState.getInstance().getUserId();
                    networkRequester.checkNewPhoneSafe(userId, newPhone, safeCode, responseCallback);
                }
            }
        });

    }

    /**
     * Hides all four pages, then shows the one for the given step and runs its setup, which
     * registers that page's listeners again and, for steps 1 and 3, starts the timer. The
     * parameter shadows the field, and callers pass the field; any value outside 0 to 3 leaves
     * every page hidden.
     */
    private void showStep(int step) {
        bindPhoneLayout.setVisibility(View.GONE);
        verifyPinLayout.setVisibility(View.GONE);
        newPhoneLayout.setVisibility(View.GONE);
        changePinLayout.setVisibility(View.GONE);
        switch (step) {
            case 0:
                bindPhoneLayout.setVisibility(View.VISIBLE);
                setupBindPhoneStep();
                break;
            case 1:
                verifyPinLayout.setVisibility(View.VISIBLE);
                setupVerifyPinStep();
                break;
            case 2:
                newPhoneLayout.setVisibility(View.VISIBLE);
                setupNewPhoneStep();
                break;
            case 3:
                changePinLayout.setVisibility(View.VISIBLE);
                setupChangePinStep();
                break;
            default:
                break;
        }
    }


    /**
     * 自定义倒计时类
     */
    class CodeCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Reads step on every tick, so the one timer updates whichever code page is shown; 59400
         * ms left shows 59 because integer division drops the fraction. At steps 0 and 2 a tick
         * changes nothing.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (step == 1) {
                countdownText1.setVisibility(View.VISIBLE);
                countdownText1.setText(String.format(getString(R.string.SettingAccountSecurity_vl_countdown_format_text), millisUntilFinished / 1000));
                resendButton1.setClickable(false);
            } else if (step == 3) {
                countdownText2.setVisibility(View.VISIBLE);
                countdownText2.setText(String.format(getString(R.string.SettingAccountSecurity_vl_countdown_format_text), millisUntilFinished / 1000));
                resendButton2.setClickable(false);
            }
        }

        /**
         * Hides the countdown text and makes the resend button clickable again, only for the page
         * of the current step.
         */
        @Override
        public void onFinish() {
            if (step == 1) {
                countdownText1.setVisibility(View.GONE);
                resendButton1.setClickable(true);
            } else if (step == 3) {
                countdownText2.setVisibility(View.GONE);
                resendButton2.setClickable(true);
            }
            cancel();
        }
    }
}
