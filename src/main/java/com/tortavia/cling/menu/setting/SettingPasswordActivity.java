/*
 * Runs the change-password screen for the default account. onCreate shows the account name and
 * wires two buttons: one opens the reset-password screen, the other reads the three password
 * fields. That input is checked by ClingCommonUtil.validateRegistration, and a passing check sends
 * modifyPassword with responseListener. The string form of the response is parsed for a
 * status_code that picks a success toast and a delayed close, or an error toast.
 */
package com.tortavia.cling.menu.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import resources.ResourceIds;

import app.util.DeviceState;
import app.util.LogUtil;
import app.util.UserInfoDao;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.AccountInfo;
import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class SettingPasswordActivity extends ClingNavigationActivity
{

    private TextView titleView;
    private TextView accountView;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button resetPasswordButton;
    private Button submitButton;

    /**
     * These hold the values read on the last submit tap; each tap overwrites all three.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;

    @Override
    protected void initNavBar(){
        // The base setup runs first, and then navBar is rebound to this screen's own bar; onCreate
        // sets its title.
        super.initNavBar();
        navBar = (NavigationBarView)this.findViewById(R.id.settingPasswordNavigationBar);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        navBar.setNavTitle(R.string.change_password);

        titleView = (TextView) findViewById(R.id.titleTV);
        titleView.setText(this.getResources().getString(R.string.current_account));
        accountView = (TextView) findViewById(R.id.accountTV);
        oldPasswordInput = (EditText) findViewById(R.id.oldPasswordTB);
        newPasswordInput = (EditText) findViewById(R.id.newPasswordTB);
        confirmPasswordInput = (EditText) findViewById(R.id.confirmPasswordTB);
        resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
        submitButton = (Button) findViewById(R.id.submutButton);

        // The account and the shared profile are read once when the screen is created; later
        // submits use these same objects.
        final AccountInfo    ai = UserInfoDao.getDefaultUser();
        final UserProfile upm = DeviceState.getInstance().getSharedHelper();
        accountView.setText(ai.username);

        resetPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openActivity(ResetPasswordActivity.class);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                oldPassword = oldPasswordInput.getText().toString();
                newPassword = newPasswordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();
                LogUtil.logInfo(logTag, "upm.mIsSignUpByEmail is " + upm.isSignUpByEmail);
                // On partner builds the shared profile's email-signup flag is set to true before
                // validation, so the flag passed below is always 1 there.
                if( ClingCommonUtil.isPartnerPackage() ){
                    upm.isSignUpByEmail = true;
                }
                // Validation gets the old, new and confirm passwords, the username, the signup
                // flag as 1 or 0, and true. Only a passing result shows progress and sends
                // modifyPassword with the stored user id.
                if( ClingCommonUtil.validateRegistration(SettingPasswordActivity.this, oldPassword, newPassword, confirmPassword, ai.username, (upm.isSignUpByEmail?1:0), true) ){
                    showDefaultProgress();
                    networkRequester.modifyPassword(ai.userid,
                            oldPassword, newPassword, responseListener);
                }
            }
        });
    }

    ResponseListener responseListener = new ResponseListener()
    {
        @Override
        public boolean onResponse(ServerRequest request, HashMap result)
        {
            // Map-form replies are not acted on; only the string form below reads the result.
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response)
        {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String result)
        {
            // Only replies whose URL starts with the base URL plus "user/resetPassword" are
            // handled. Each one dismisses progress before status_code is read.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/resetPassword")) {
                dismissProgressAsync();

                try {
                    JSONObject json = new JSONObject(result);
                    String statusCode = json.getString("status_code");
                    // Status "200" shows the success toast and then closes the screen 2000 ms
                    // later. Each other listed code maps to one toast. Codes not listed, and a
                    // body that is not valid JSON, show nothing.
                    if (statusCode.equals("200")) {
                        showToast(R.string.reset_password_success);
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                closeActivity();
                            }
                        };
                        new Timer().schedule(timerTask, 2000);
                    } else if (statusCode.equals("3003")) {
                        showToast(R.string.oldpassword_error);
                    } else if (statusCode.equals("6015")) {
                        showToast(R.string.error_new_is_old_pw);
                    } else if (statusCode.equals("4025")) {
                        showToast(R.string.error_new_password_empty);
                    } else if (statusCode.equals("4029")) {
                        showToast(R.string.password_contain_space);
                    } else if (statusCode.equals("4028")) {
                        showToast(R.string.password_lenth_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object respons)
        {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object errInfo)
        {
            // Network failures are shown through showErrorMessage with the error info as received.
            showErrorMessage(errInfo);
        }
    };

    @Override
    protected void setActivityContentLayout() {
        // The base layout step runs before this screen's own layout is set.
        super.setActivityContentLayout();
        setContentView(R.layout.activity_menu_setting_password);
    }
}
