/*
 * Runs the account-and-password signup screen: it validates the input, then signs the user up
 * through a chain of three server requests. The Done key or the sign-up button first runs
 * applyRegionServer. That method picks the API and upload servers from the region flag passed in
 * the launching intent and records which server this account uses. requestSignup then checks the
 * input and sends the signup request. The single signupCallback handles every reply and tells them
 * apart by URL prefix against mServerBaseUrl. It goes from the signup reply (request token), to
 * the access-token reply, to the profile reply, which saves the user row and opens the profile
 * pager.
 */
package com.tortavia.cling.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class LogUpActivity extends ClingBaseActivity
{
    private static final String LOG_TAG = LogUpActivity.class.getSimpleName();

    EditText confirmPasswordInput;
    TextView accountInput;
    TextView passwordInput;

    private String signupAccount;
    private String signupPassword;
    private String signupConfirmPassword;
    /**
     * Set from the signup reply and reused later when the profile reply saves the user row, so it
     * must survive across the chained callbacks.
     */
    private String requestToken;
    /**
     * Defaults to true and is overwritten in onCreate only when the intent carries extras; if
     * extras exist without "signup_ischina", Bundle.getBoolean returns false.
     */
    private boolean isChinaRegion=true;

    /**
     * Points ClingNetWorkService and ImageUploader at the region's servers and adds an entry
     * mapping the typed account to the chosen base URL in a JSON map kept in preferences. It runs
     * before requestSignup's checks, so the mapping is written even when validation then rejects
     * the input.
     */
    private void applyRegionServer()
    {
        //save the server domain of this account to the preferences.
        ClingSharedPreferenceUtil pref = ClingSharedPreferenceUtil.getInstance();
        String msPhoneNum = accountInput.getText().toString();
        if(isChinaRegion) {

            pref.setLastUsedServerDomain(ClingNetWorkService.getApiServerAddr());
            DeviceState.getInstance().keepAlive = true;
            // The base URL is read back from preferences so the network layer and the stored
            // domain agree; the callback's URL-prefix matching depends on this value.
            ClingNetWorkService.mServerBaseUrl = pref.getLastUsedServerDomain();
            ImageUploader.setServerUrl("http://203.0.113.10:8091/api/direct");

            // The alternate edition keeps the China API domain but replaces the upload URL set
            // just above.
            if ( ClingCommonUtil.isAlternateEdition()) {
                ImageUploader.setServerUrl("http://203.0.113.11:8091/api/direct");
            }
        }else{
            pref.setLastUsedServerDomain("http://203.0.113.12:8068/");
            DeviceState.getInstance().keepAlive = true;
            ClingNetWorkService.mServerBaseUrl = pref.getLastUsedServerDomain();
            ImageUploader.setServerUrl("http://203.0.113.12:8091/api/direct");
        }

        Map<String, String> map  = null;
        String userDomain = pref.getStructureMapUsersDomains();

        // An empty or absent stored map starts a fresh HashMap, so the first account recorded
        // creates the JSON.
        if( userDomain != null && !TextUtils.isEmpty(userDomain) ) {
            map = ClingCommonUtil.jsonToMap(userDomain);
        }else {
            map  =new HashMap<String, String>();
        }
        // put replaces any earlier entry for the same account, so re-registering an account keeps
        // only the latest server.
        map.put(msPhoneNum, ClingNetWorkService.mServerBaseUrl);
        pref.setStructureMapUsersDomains(ClingCommonUtil.mapToJson(map));

    }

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
        LogUtil.enableTag(LOG_TAG);

        setContentView(R.layout.activity_logup);

        // The alternate edition moves the top image down by 70 dp; this assumes the view sits in a
        // RelativeLayout, as the cast requires.
        if ( ClingCommonUtil.isAlternateEdition()) {
            ImageView start_image = findViewById(R.id.imageView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) start_image.getLayoutParams();
            params.topMargin = DisplayUtils.dpToPx(70.0F);
            start_image.setLayoutParams(params);
        }

        needsNetwork = true;
        Intent intent = getIntent();
        if(null != intent){
            Bundle extras = intent.getExtras();
            if(null != extras){
                this.isChinaRegion = extras.getBoolean("signup_ischina");
            }
        }

        accountInput = findViewById(R.id.editaccout);
        passwordInput = findViewById(R.id.editpasswd);


        confirmPasswordInput = findViewById(R.id.editpasswdconfirm);
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                LogUtil.logInfo(LOG_TAG, "actionid=%d, event=%s", actionId, event);
                // Only the Done action starts signup; returning false for other actions leaves
                // them to the default editor handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideSoftInput(confirmPasswordInput);
                    applyRegionServer();
                    requestSignup();
                    return true;
                }else{
                    return false;
                }
            }
        });

        ImageView backButton = findViewById(R.id.backbtn);
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                cancelAndExit();

            }
        });

        Button emailButton = findViewById(R.id.emailbtn);
        // Shown only for the China region outside the alternate edition; it switches to the phone
        // signup screen and finishes this one.
        emailButton.setVisibility((this.isChinaRegion == true&& !ClingCommonUtil.isAlternateEdition())?View.VISIBLE:View.GONE);
        emailButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                openActivity(LogUpPhoneActivity.class);
                closeActivity();
            }
        });

        Button signUpButton = findViewById(R.id.btn_verify);
        signUpButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                applyRegionServer();
                requestSignup();
            }
        });

    }


    private void requestSignup()
    {
        LogUtil.logInfo(LOG_TAG, "requestSignup()");
        signupAccount = accountInput.getText().toString();
        signupPassword = passwordInput.getText().toString();
        signupConfirmPassword = confirmPasswordInput.getText().toString();
        // Account needs at least 6 characters, password at least 8, and the confirmation must
        // match exactly; every rejection shows the same warning toast.
        if (signupAccount.length() < 6 || signupPassword.length() < 8 || !signupPassword.equals(signupConfirmPassword))
        {
            showToast(R.string.logup_warning);
            return;
        }

        if(signupPassword.contains(" "))
        {
            showToast(R.string.logup_warning);
            return;
        }

        char [] preSignupPassword = signupPassword.toCharArray();

        int num = 0;
        int character = 0;

        boolean hasLetter = false;
        boolean hasDigit = false;
        // the password must consist of letters and digits only, with at least one of each
        for(int i = 0 ; i < preSignupPassword.length ; i ++ )
        {
            // Only ASCII letters and digits are counted, so any other character, such as '_' or an
            // accented letter, leaves character + num short of the length. Example: "abc_1234"
            // counts 3 + 4 = 7 against length 8 and is rejected.
            if ((preSignupPassword[i] >='A' && preSignupPassword[i]<='Z') || (preSignupPassword[i] >= 'a' && preSignupPassword[i] <= 'z'))
            {
                character ++;
                hasLetter = true;
            }
            if ( preSignupPassword[i] >= '0' && preSignupPassword[i] <= '9')
            {
                num ++;
                hasDigit = true;
            }
        }

        // Example: "abc12345" passes, "abcdefgh" fails for lack of a digit, and "12345678" fails
        // for lack of a letter.
        if(((character + num) != signupPassword.length())|| !hasLetter || !hasDigit)
        {
            showToast(R.string.logup_warning);
            return;
        }

        // With no networkRequester nothing is sent and no message is shown.
        if (networkRequester != null)
        {
            showDefaultProgress();
            // A false return means the request was not queued, so the progress dialog is dismissed
            // here instead of by a callback.
            if (!networkRequester.signUp(signupAccount, signupPassword, signupCallback))
            {
                dismissProgressAsync();
                showToast(R.string.invalid_network);
            }
        }

    }

    /**
     * One listener serves all three chained requests; it is passed again to requestAccessToken and
     * refetchUserProfile, so each reply lands here.
     */
    private final ResponseListener signupCallback = new ResponseListener()
    {

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse rep)
        {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest req, HashMap response)
        {
            // A null response, or a 200 reply without a "data" map, falls through to the generic
            // server_error toast at the end.
            if (response != null)
            {
                LogUtil.logInfo(LOG_TAG, "signup response: status_code=%s", response.get("status_code"));
                String statusCode = (String) response.get("status_code");
                // Any status other than "200" ends the chain and shows the server's error_msg when
                // one is present.
                if (!statusCode.equalsIgnoreCase("200"))
                {
                    //failure
                    dismissProgressAsync();
                    String errMsg = (String) response.get("error_msg");
                    if (errMsg != null)
                    {
                        showToast(errMsg);
                    }
                    return true;
                }

                Map<String, String> dataMap = (Map<String, String>) response.get("data");
                if(null != dataMap)
                {
                    if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/SignUp"))
                    {
                        requestToken = (String) dataMap.get("request_token");
                        int iUserID = DisplayUtils.getInt(dataMap, "userid");
                        // The numeric userid is stored in the shared helper's status field before
                        // saveUserInfo persists the user info.
                        DeviceState.getInstance().getSharedHelper().status = iUserID;
                        ClingCommonUtil.saveUserInfo(LogUpActivity.this);
                        DeviceState.getInstance().requestToken = requestToken;

                        UserInfoDao.initTable();

                        // The whole response map is serialized and kept as the profile JSON of the
                        // user row.
                        JSONObject userProfileJson = new JSONObject((Map<String, Object>)response);

                        UserInfoDao.saveUserFields(
                                signupAccount,
                                signupPassword,
                                DateUtils.getCurrentTime(),
                                requestToken,
                                DeviceState.getInstance().getProfile().userid,
                                DeviceState.getInstance().userName,
                                DeviceState.getInstance().hardwareVersion,
                                userProfileJson.toString(),
                                Boolean.TRUE
                        );

                        // The chain continues only with a positive userid and a non-empty request
                        // token; otherwise no further request is made.
                        if(iUserID > 0 && requestToken != null && requestToken.length() > 0) {
                            requestAccessToken(requestToken, signupCallback);
                        }
                    }
                    else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token"))
                    {
                        // The access token is stored both in DeviceState.userName and in
                        // preferences, and the wrist flag is set in both places before the profile
                        // is fetched.
                        String accessToken = (String) dataMap.get("access_token");
                        DeviceState.getInstance().userName = accessToken;
                        ClingSharedPreferenceUtil.getInstance().setUserAccessToken(accessToken);
                        DeviceState.getInstance().wristOn = true;
                        ClingSharedPreferenceUtil.getInstance().setWristOn(true);
                        refetchUserProfile(signupCallback);

                    }
                    else if ( req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {

                        // Final step: the row is saved again, now with hardwareVersion null and
                        // the profile reply's JSON, then the screen hands over to the profile
                        // pager.
                        dismissProgressAsync();
                        UserInfoDao.initTable();
                        JSONObject userProfileJson = new JSONObject((Map<String, Object>)response);

                        UserInfoDao.saveUserFields(
                                signupAccount,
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
                    // Any 200 reply with data returns here, even if its URL matches none of the
                    // three branches.
                    return true;
                }
            }
            dismissProgressAsync();
            showToast(R.string.server_error);
            return true;
        }

        @Override
        public void onResponse(ServerRequest req, String response)
        {
        }

        @Override
        public void onNetworkFailed(ServerRequest req, Object errInfo)
        {
            // Transport failures end the flow: progress is hidden and the base activity shows the
            // error.
            dismissProgressAsync();
            showErrorMessage(errInfo);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object errInfo){

        }
    };
}
