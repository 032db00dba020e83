/*
 * Runs the sign-in screen. It offers a username and password path, a phone-number and SMS-code
 * path, sign-up and country choices, and, in private-server builds, a page for entering the server
 * address and port. User actions send requests through the inherited networkRequester, and every
 * reply reaches the single networkCallback, which picks a branch by URL and starts the next step.
 * The phone path runs auth/phone, auth/validcaptcha, auth/token and user/profile/get in that
 * order. Server choice lives in preferences (last used domain plus a per-account JSON map) and in
 * the static mServerBaseUrl that the URL matching reads.
 */
package com.tortavia.cling.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.AccountInfo;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.UserInfoDao;
import app.util2.ClingCommonUtil;
import app.util2.ItemSourceImpl;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.menu.setting.ResetPasswordActivity;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingAppVersionCheckActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * pageIndex holds 0 for the base page, 1 and 2 for pages that slide in from the right, and 3 for
 * the PIN page. setPageVisibility animates between them, and handleBackKey reads the index to
 * choose between going back and the logout dialog.
 */
public class LogInActivity extends ClingAppVersionCheckActivity {
    /**
     * Assigned in the static initializer at the end of the class, and used both to enable logging
     * for this screen and to tag every log line.
     */
    protected static final String TAG;
    @Override
    protected boolean isLoggedOut()
    {
        // Fixed true for this screen; the answer does not depend on any login state held here.
        return true;
    }

    @Override
    protected void onSlideAnimationDone(View lastView) {
        // Receives the page that has just moved out of view. GONE removes it from layout, so only
        // the arriving page stays on screen.
        lastView.setVisibility(View.GONE);
    }

    @Override
    protected void onNetworkReady()
    {
        // Auto sign-in runs only when the stored logout flag is clear and a default account
        // exists. That account is put in DeviceState, readLoginInput runs, and then
        // signInWithStoredAccount is called with it. firstRun starts false, so it blocks this only
        // once it has been set.
        if (!firstRun) {
            if (!(ClingSharedPreferenceUtil.getInstance().isLogoutFlag())) {
                AccountInfo usrInfo = UserInfoDao.getDefaultUser();
                if (usrInfo != null) {
                    DeviceState.getInstance().autoSignInAccount = usrInfo;
                    readLoginInput();
                    signInWithStoredAccount(usrInfo);
                }
            }
        }
    }


    /**
     * These views are swapped between the phone-entry and PIN-entry states by showPhonePage and
     * showPinPage. All of them are bound in initViews, which must run before either method.
     */
    private EditText     phoneEditText;
    private TextView     sendCodeButton;
    private ImageView    backImage;
    private TextView     titleText;
    private TextView     hintText;
    private TextView     phoneText;
    private TextView     pinHint;
    private PinEntryEditText pinEntry;
    private RelativeLayout phoneLayout;
    private TextView    userAgreementText;
    private TextView    privacyPolicyText;
    private RadioButton agreeCheckBox;
    private TextView    resendButton;
    private TextView    countdownText;
    /**
     * Number sent with the last code request. The resend button and the PIN verification both
     * reuse it, so it must be set before the PIN page is used.
     */
    private String phone;
    /**
     * Created in onCreate before initViews, because initViews calls showPhonePage, which cancels
     * this timer.
     */
    private ResendCountDownTimer countDownTimer=null;
    private boolean firstRun=false;

    /**
     * Callers set this before calling setPageVisibility, whose log line reads the field rather
     * than its arguments.
     */
    private int pageIndex=0;

    /**
     * Time in seconds of the last code request, used by the 30-second guard on the send button.
     * The value 0 lets the next press through, and a successful auth/phone reply resets it to 0.
     */
    private long     lastSendTime=0;

    /**
     * Value of data.way from the auth/phone reply. It is checked again when the profile reply
     * arrives.
     */
    private int      loginWay=0;

    /**
     * Request token from the auth/validcaptcha reply. It is exchanged for the access token and
     * later saved with the user record.
     */
    private String   requestToken;
    /**
     * Shared by the agreement and privacy texts. The user-agreement view opens one page and any
     * other view opens the privacy page, in whatever app handles ACTION_VIEW for that URI.
     */
    private View.OnClickListener agreementClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Uri uri;
            if(v.getId()==R.id.user_agreement_text)
                uri=Uri.parse("https://www.vendor.example/agreement/user-agreement.html");
            else
                uri=Uri.parse("https://www.vendor.example/agreement/privacy-protocol.html");
            Intent it=new Intent(Intent.ACTION_VIEW ,uri);
            startActivity(it);
        }
    };

    /**
     * Device id read at every code request and sent again with the PIN, so the code request and
     * its verification carry the same id.
     */
    private String udid;
    /**
     * Single listener for every request this screen sends. Replies are told apart by comparing
     * request.url with the current mServerBaseUrl plus an endpoint path, so the base must still
     * match the one the request used when its reply arrives.
     */
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest request,Object response)
        {
            // Only a failed server-address lookup is shown to the user; failures of the other
            // calls pass silently here.
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"auth/serveraddress"))
            {
                showErrorMessage(response);
            }
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request,Object response)
        {

        }
        @Override
        public void onResponse(ServerRequest request,String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request,HttpResponse response)
        {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request,HashMap map)
        {
            // A nonzero data.server_id picks a fixed server. Zero means the default: the
            // configured API address on a private-server build, otherwise a fixed pair of API and
            // upload addresses. Example: server_id 2 stores its address for the account and calls
            // startFullLogin, while server_id 5 only shows the no-valid-server toast and stops the
            // login.
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"auth/serveraddress"))
            {
                LogUtil.logInfo(TAG, "onResponse auth/serveraddress map is"+map.toString());

                Map dataMap=DisplayUtils.getMapValue(map,"data");
                int nServerId=DisplayUtils.getIntValue(dataMap,"server_id");
                if(nServerId!=0){
                    switch(nServerId){
                        case 2:
                            saveServerAddress("http://203.0.113.10:8068/");
                            ImageUploader.setServerUrl("http://203.0.113.10:8091/api/direct");
                            startFullLogin();
                            break;
                        default:
                            showToast(R.string.no_valid_server_message);
                            break;
                    }
                }
                else{
                    // A private-server build keeps the uploader URL that setServerAddress set from
                    // the configured address, and only records the API address for the account.
                    if (ClingCommonUtil.isPrivateServerBuild()) {
                        saveServerAddress(ClingNetWorkService.getApiServerAddr());
                    } else {
                        saveServerAddress("http://203.0.113.20:8068/");
                        ImageUploader.setServerUrl("http://203.0.113.30:8091/api/direct");
                    }
                    startFullLogin();
                }
            }
            else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"auth/phone"))
            {
                // The code was sent. The send guard is cleared, the login way is kept, and the PIN
                // page is shown through runOnUiThread so the view changes happen on the UI thread.
                if(map!=null) {
                    LogUtil.logInfo(TAG, "onResponse auth/phone map is" + map.toString());
                    lastSendTime=0;
                    //接受手机验证码成功
                    Map dataMap = (Map) map.get("data");
                    if (dataMap != null) {
                        loginWay = DisplayUtils.getIntValue(dataMap, "way");
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPinPage();
                        }
                    });
                }
            }
            else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"auth/validcaptcha"))
            {
                // A correct code returns userid and request_token. The user id goes to the shared
                // helper's status field, and the token goes to this field and to DeviceState.
                // resetDatabase and updateLoginStatus run before the token exchange, and a missing
                // or empty token ends the chain here.
                if(map!=null)
                {
                    LogUtil.logInfo(TAG, "onResponse auth/validcaptcha received");
                    Map dataMap = (Map) map.get("data");
                    if (dataMap != null) {

                        int nUserId = DisplayUtils.getIntValue(dataMap, "userid");
                        DeviceState.getInstance().getSharedHelper().status = nUserId;
                        requestToken = DisplayUtils.getStringValue(dataMap, "request_token");
                        LogUtil.logInfo(TAG, "onResponse auth/validcaptcha RequestToken received");

                        DeviceState.getInstance().requestToken = requestToken;

                        ClingCommonUtil.resetDatabase(LogInActivity.this);
                        updateLoginStatus(requestToken, nUserId);
                        if(requestToken!=null&&requestToken.length()>0) {


                            requestAccessToken(requestToken,networkCallback);
                        }
                    }
                }
            }
            else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"auth/token"))
            {

                // The access token is stored in DeviceState.userName and in preferences, and the
                // session is marked authenticated and logged in. Only then is the profile
                // requested; its reply finishes the login.
                LogUtil.logInfo(TAG, "onResponse auth/token received");

                Map dataMap=(Map)map.get("data");
                String accessToken=(String) dataMap.get("access_token");
                DeviceState.getInstance().userName = accessToken;
                ClingSharedPreferenceUtil.getInstance().setUserAccessToken(accessToken);
                DeviceState.getInstance().authenticated = true;
                ClingSharedPreferenceUtil.getInstance().setLoginFlag(true);

                refetchUserProfile(networkCallback);
            }
            else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"user/profile/get"))
            {
                // The whole reply map is serialized to JSON and saved as the new default user,
                // replacing the one cleared just before. It is stored with the account, password,
                // current time in seconds, request token, user id and the access token held in
                // userName. Only the phone-login build leaves this screen here, opening the main
                // activity and closing this one.
                LogUtil.logInfo(TAG, "onResponse user/profile/get map is" + map.toString());
                UserInfoDao.clearDefaultUser();
                JSONObject json = new JSONObject(map);
                String strData = json.toString();
                UserInfoDao.saveUserFields(userAccount, userPassword, DateUtils.getNowSeconds(), requestToken, DeviceState.getInstance().getUserId(), DeviceState.getInstance().userName, null, strData, true);
                if (ClingCommonUtil.isPhoneLoginBuild()) {
                    if (loginWay == 0) {
                        LogUtil.logInfo(TAG, "confirm Log In to MainCloudHealthActivity");
                        openActivity(MainCloudHealthActivity.class);
                    } else {
                        openActivity(MainCloudHealthActivity.class);
                    }
                    closeActivity();
                }

            }
            return false;
        }

    };


    /**
     * Looks up the server domain stored for the current userAccount in the preference JSON map
     * that saveServerAddress fills. It returns null when nothing is stored, the map is empty or
     * the account has no entry. readLoginInput must have set userAccount first.
     */
    private String getSavedServerDomain()
    {
        String strGetDomainLocal=null;
        //Get stored server domains
        String strMapUsersDomains = ClingSharedPreferenceUtil.getInstance().getStructureMapUsersDomains();
        if (!TextUtils.isEmpty(strMapUsersDomains)) {

            Map mapDomains = ClingCommonUtil.parseJsonToMap(strMapUsersDomains);
            if (mapDomains != null && mapDomains.size() > 0) {
                if (DisplayUtils.getStringValue(mapDomains, userAccount) != null && DisplayUtils.getStringValue(mapDomains, userAccount) instanceof String) {
                    strGetDomainLocal = DisplayUtils.getStringValue(mapDomains, userAccount);
                }
            }
        }
        return strGetDomainLocal;
    }

    /**
     * Fills the wheel from the given labels with ten rows visible and item 4 preselected.
     * Non-cyclic scrolling stops at both ends. The country confirm button later reads the selected
     * label.
     */
    private void setupCountryWheel(WheelView wheelView,String[] countries) {
        wheelView.setBackgroud(R.drawable.wheel_bg_holo);
        wheelView.setLabelColor(getResources().getColor(R.color.cv_lightgrey));//text color unselect
        wheelView.setLabelSelectColor(Color.WHITE);
        wheelView.setVisibleItems(10);
        wheelView.setAdapter(new ItemSourceImpl(countries));
        wheelView.setCurrentItem(4);
        wheelView.setCyclic(false);
    }

    /**
     * Makes domainName the active server. It is stored as the last used domain, copied into
     * mServerBaseUrl by reading that preference back, and recorded under userAccount in the
     * per-account JSON map so getSavedServerDomain finds it on the next sign-in. A second save for
     * the same account overwrites its entry, and an empty stored map starts a new one.
     */
    private void saveServerAddress(String domainName)
    {
        ClingSharedPreferenceUtil sharedHelper = ClingSharedPreferenceUtil.getInstance();
        //save last used server domain into sharedpreference
        sharedHelper.setLastUsedServerDomain(domainName);
        DeviceState.getInstance().lastServerDomainUsed = true;

        Map mapDomains;
        ClingNetWorkService.mServerBaseUrl=sharedHelper.getLastUsedServerDomain();

        String strMapUsersDomains = sharedHelper.getStructureMapUsersDomains();
        if (!TextUtils.isEmpty(strMapUsersDomains)) {
            mapDomains = ClingCommonUtil.parseJsonToMap(strMapUsersDomains);
        } else {
            mapDomains = new HashMap();
        }
        mapDomains.put(userAccount, ClingNetWorkService.mServerBaseUrl);
        sharedHelper.setStructureMapUsersDomains(ClingCommonUtil.toJsonString(mapDomains));
    }

    /**
     * Binds the phone and PIN views and wires the agreement links, the agreement check, the
     * send-code button and the PIN listener. It then starts in the phone state through
     * showPhonePage, which needs countDownTimer to exist already.
     */
    private void initViews(){
        phoneEditText=findViewById(R.id.phone_number_editText);
        sendCodeButton=findViewById(R.id.send_code_button);
        backImage=findViewById(R.id.back_image);
        titleText=findViewById(R.id.screen_title_text);
        hintText=findViewById(R.id.hint_text);
        phoneText=findViewById(R.id.phone_text);
        pinHint=findViewById(R.id.pin_hint_textView);
        pinEntry=findViewById(R.id.txt_pin_entry);
        phoneLayout=findViewById(R.id.phone_layout);
        userAgreementText=findViewById(R.id.user_agreement_text);
        agreeCheckBox=findViewById(R.id.agree_radio_button);
        privacyPolicyText=findViewById(R.id.privacy_policy_text);
        resendButton=findViewById(R.id.resendcode_button);
        countdownText=findViewById(R.id.countdown_textView);

        userAgreementText.setOnClickListener(agreementClickListener);
        privacyPolicyText.setOnClickListener(agreementClickListener);

        // Cleared before the listener is attached, so setting the initial state cannot open the
        // privacy dialog.
        agreeCheckBox.setChecked(false);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking opens the dialog; unchecking does nothing. The dialog is not
                // cancelable, so the user must pick a button. "Do not agree" unchecks the box
                // again, and "agree" only closes the dialog, leaving the box checked.
                if(isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                    LayoutInflater inflater = (LayoutInflater) LogInActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View customView = inflater.inflate(R.layout.custom_delete_dialog, null);

                    final AlertDialog dialog = builder.create();
                    dialog.setView(customView, 0, 0, 0, 0);//去掉dialog带的黑边
                    dialog.setCancelable(false);
                    dialog.show();

                    TextView titleview = customView.findViewById(R.id.delete_title_text);
                    titleview.setText(getString(R.string.privacy_tips));
                    TextView messageview = customView.findViewById(R.id.delete_description_text);
                    messageview.setText(getString(R.string.the_implicit_protocol_tips));

                    TextView cancelText = customView.findViewById(R.id.delete_cancel_text);
                    TextView deleteText = customView.findViewById(R.id.delete_yes_text);
                    cancelText.setText(getString(R.string.do_not_agree));
                    deleteText.setText(getString(R.string.agree_and_continue));

                    cancelText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            agreeCheckBox.setChecked(false);
                            dialog.dismiss();
                        }
                    });
                    deleteText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                }
            }
        });
        showPhonePage();

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneString=phoneEditText.getText().toString();
                // Any entry of at least 11 characters passes, and shorter entries get the
                // invalid-number toast. The agreement must be checked before anything is sent.
                if(phoneString!=null&&phoneString.length()>=11) {
                    if (!agreeCheckBox.isChecked()) {
                        showToast(getString(R.string.pls_agree_user_agreement));
                        return;
                    }

                    //防止重复请求验证码
                    if((DateUtils.getNowSeconds() - lastSendTime)>30){
                        // Example: a send at second 1000 stores 1000. A press at 1020 gives 20,
                        // which is not over 30, so the toast shows; a press at 1031 sends again.
                        lastSendTime=(long)DateUtils.getNowSeconds();
                        userAccount=phoneString;
                        // The account and the profile's logged-in flag are set before the request
                        // goes out, whatever its outcome.
                        DeviceState.getInstance().getProfile().username = userAccount;
                        DeviceState.getInstance().getProfile().isLoggedIn = true;
                        //api/auth/phone
                        if(networkRequester!=null) {
                            // The request is sent only when networkRequester exists, but the
                            // keyboard is hidden either way.
                            phone=phoneString;
                            udid=DisplayUtils.getDeviceId(LogInActivity.this);
                            LogUtil.logInfo(TAG, "udid is " + udid);
                            networkRequester.authCloudPhoneNumber(phone, udid, networkCallback);
                        }
                        hideSoftInput(phoneEditText);
                    }
                    else{
                        showToast(getString(R.string.send_sms_type_error));
                    }


                }
                else {
                    showToast(getString(R.string.please_input_a_valid_phone_number));
                }
            }
        });

        pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener(){
            @Override
            public void onPinEntered(CharSequence str) {
                // Fires once the PIN widget is full. The code is checked with the phone and udid
                // kept from the last send, and the reply arrives in the validcaptcha branch.
                LogUtil.logInfo(TAG, "pin entered");
                if(networkRequester!=null) {
                    String pinCode=str.toString();
                    networkRequester.authCloudVerifyCode(phone, udid, pinCode, networkCallback);
                }

                pinEntry.postDelayed(new Runnable() {public void run() {pinEntry.setText(null);}}, 10000L);//Erase the entered pin
                // The keyboard is hidden at once, while clearing the entered digits waits for the
                // delayed task above.
                hideSoftInput(pinEntry);
            }
        });
    }

    private void initCountryPicker()
    {
        // The wheel is looked up again by id when the country confirm button reads its selection.
        WheelView wheelView = findViewById(R.id.locale_picker);        //init country picker
        String[] countries=getResources().getStringArray(R.array.countries_select);
        setupCountryWheel(wheelView,countries);
    }
    private void setPageVisibility(int currentIndex,int nextIndex)
    {
        // Transitions are chosen by the (current, next) pair. 0→1 and 0→2 slide the target in and
        // hide the base page when done. 1→0 and 2→0 show the base page, slide the other page out
        // and then hide it. 0→3 swaps base for PIN with no animation. Any other pair changes only
        // the nav title.
        LogUtil.logInfo(TAG, "setPageVisibility new pageindex is " + pageIndex);
        final RelativeLayout pageBase=findViewById(R.id.base_layout);
        final RelativeLayout pageOne=findViewById(R.id.first_layout);
        final RelativeLayout pageTwo=findViewById(R.id.second_layout);
        final RelativeLayout pagePin=findViewById(R.id.pin_page);

        NavigationBarView navBar=findViewById(R.id.nav_view);
        navBar.setNavTitle(R.string.sign_in);

        if(nextIndex==1&&currentIndex==0)
        {
            pageOne.setVisibility(View.VISIBLE);
            // The left nav control becomes clickable on page one, and its click returns to the
            // base page.
            navBar.setNavLeftClickable(true);
            slideInFromRightListener(pageOne,new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pageOne.clearAnimation();
                    onSlideAnimationDone(pageBase);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
        else if(nextIndex==2&&currentIndex==0)
        {
            pageTwo.setVisibility(View.VISIBLE);
            slideInFromRightListener(pageTwo,new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pageTwo.clearAnimation();
                    onSlideAnimationDone(pageBase);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        else if(currentIndex==1&&nextIndex==0)
        {
            pageBase.setVisibility(View.VISIBLE);
           slideOutToRightListener(pageOne, new Animation.AnimationListener() {
               @Override
                public void onAnimationStart(Animation animation) {

               }

               @Override
               public void onAnimationEnd(Animation animation) {
                   pageBase.clearAnimation();
                   onSlideAnimationDone(pageOne);
               }

               @Override
               public void onAnimationRepeat(Animation animation) {

               }
           });

        }
        else if(currentIndex==2&&nextIndex==0)
        {
            pageBase.setVisibility(View.VISIBLE);
            slideOutToRightListener(pageTwo,new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pageBase.clearAnimation();
                    onSlideAnimationDone(pageTwo);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        else if(nextIndex==3&&currentIndex==0)
        {
            // There is no slide back from page 3; handleBackKey treats it like the base page.
            pageBase.setVisibility(View.GONE);
            pagePin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Server page. The address and port fields are pre-filled from preferences, and the connect
     * button validates, applies and stores them, then slides back to the base page.
     */
    private void initServerConfig(){

        TextView strartBtn =findViewById(R.id.action_connect);
        final EditText edttAddr =findViewById(R.id.edtt_addr);
        final EditText edttPort =findViewById(R.id.edtt_port);

        // The defaults only pre-fill the page; a stored setting is kept.
        if (ClingCommonUtil.isPrivateServerBuild() && !ClingSharedPreferenceUtil.getInstance().isEteConfigServerDone()) {
            ClingSharedPreferenceUtil.getInstance().setEteConfigDone(true);
            ClingSharedPreferenceUtil.getInstance().setEteServerAddr("http://203.0.113.40");
            ClingSharedPreferenceUtil.getInstance().setEteServerPort("8090");
        }

        boolean bIsConfig            = ClingSharedPreferenceUtil.getInstance().isEteConfigServerDone();
        String sGetConfigAddr        = ClingSharedPreferenceUtil.getInstance().getEteConfigServerAddr();
        String sGetConfigPort        = ClingSharedPreferenceUtil.getInstance().getEteConfigServerPort();
        // The fields are filled only when the config flag is set and both values are non-empty;
        // otherwise they keep their layout contents.
        if(bIsConfig && !TextUtils.isEmpty(sGetConfigAddr) && !TextUtils.isEmpty(sGetConfigPort)){
            edttAddr.setText(sGetConfigAddr);
            edttPort.setText(sGetConfigPort);
        }
        strartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sGetServerAddr = edttAddr.getText().toString();
                String sGetServerPort = edttPort.getText().toString();
                if(TextUtils.isEmpty(sGetServerAddr) || TextUtils.isEmpty(sGetServerPort)){
                    showToast("Please complete the Server Infomation");
                    return;
                }
                if(sGetServerAddr.length()<5 || !sGetServerAddr.substring(0,5).contains("http")){
                    showToast("Missing prefix http://");
                    return;
                }
                // Digits only, so setServerAddress can parse the port and add one to it.
                if(!ClingCommonUtil.isDigitsOnly(sGetServerPort)){
                    showToast("Check the port");
                    return;
                }
                // Applied first, then stored together with the config-done flag, which the
                // sign-in, sign-up and china buttons require on private-server builds.
                setServerAddress(sGetServerAddr,sGetServerPort);
                ClingSharedPreferenceUtil.getInstance().setEteConfigDone(true);
                ClingSharedPreferenceUtil.getInstance().setEteServerAddr(sGetServerAddr);
                ClingSharedPreferenceUtil.getInstance().setEteServerPort(sGetServerPort);
                pageIndex=0;
                setPageVisibility(2,0);

            }
        });
    }

    /**
     * Builds both endpoints from one address and port. Example: address A with port 8090 gives the
     * API at A:8090/ and the uploader at A:8091/api/direct. The API address is also shown as a
     * toast.
     */
    private void setServerAddress(String sGetServerAddr,String sGetServerPort){

        //the upload server listens on the next port
        String strServerAddr = sGetServerAddr+":"+sGetServerPort+"/";
        showToast(strServerAddr);
        ClingNetWorkService.setApiServerAddr(strServerAddr);

        String strUrl = sGetServerAddr+":"+(Integer.valueOf(sGetServerPort)+1)+"/api/direct";
        ImageUploader.setServerUrl(strUrl);

    }

    private void showPinPage()
    {
        // Starts the 60-second resend countdown, then switches the shared views to the PIN state.
        countDownTimer.start();
        phoneEditText.setVisibility(View.GONE);
        sendCodeButton.setVisibility(View.INVISIBLE);
        backImage.setVisibility(View.VISIBLE);
        titleText.setText(R.string.sms_screen_title);
        hintText.setVisibility(View.VISIBLE);
        phoneText.setVisibility(View.VISIBLE);
        phoneText.setText(phone);
        pinHint.setVisibility(View.VISIBLE);
        pinEntry.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.VISIBLE);

        // Listeners are set again on every call, replacing the earlier ones. setOnClickListener
        // makes the resend view clickable, and the countdown ticks that follow turn that off until
        // the countdown finishes.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhonePage();
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend skips the send button's 30-second guard; the countdown's clickable switch
                // is what limits it. A fresh udid is read, and a successful reply goes through the
                // auth/phone branch again, which calls showPinPage and restarts the countdown.
                if(networkRequester!=null) {

                    udid=DisplayUtils.getDeviceId(LogInActivity.this);
                    networkRequester.authCloudPhoneNumber(phone, udid, networkCallback);
                }
            }
        });
    }
    private void showPhonePage()
    {
        // Cancelling stops further ticks and the finish callback, so the countdown and resend
        // views are hidden directly below instead.
        countDownTimer.cancel();
        phoneEditText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        titleText.setText(R.string.signin);

        hintText.setVisibility(View.GONE);
        phoneText.setVisibility(View.GONE);
        pinHint.setVisibility(View.GONE);
        pinEntry.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
    }

    @Override
    protected void handleBackKey()
    {
        // Back on the base page or the PIN page opens the logout dialog. On pages 1 or 2 it resets
        // pageIndex to 0 and slides that page out.
        int lastPageIndex=pageIndex;
        if(lastPageIndex==0||lastPageIndex==3){
            showLogoutDialog();
        }
        else
        {
            pageIndex=0;
            if(lastPageIndex==1)
                setPageVisibility(1,0);
            else
                setPageVisibility(2,0);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        // 60 seconds with one-second ticks. It must exist before initViews, which cancels it
        // through showPhonePage.
        countDownTimer=new ResendCountDownTimer(60*1000,1000);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Activity was brought to front and not created
            closeActivity();
        }

        setContentView(R.layout.activity_login);



        //init login page
        if (ClingCommonUtil.isPrivateServerBuild()) {
            // Private-server builds move the logo down by 70 dp and make the phone sign-in button
            // slide to page 2.
            ImageView imgLogo    = findViewById(R.id.img_logo);
            RelativeLayout.LayoutParams layParams=(RelativeLayout.LayoutParams)imgLogo.getLayoutParams();
            layParams.topMargin=DisplayUtils.dpToPx(70.0f);
            imgLogo.setLayoutParams(layParams);

            Button sinipButton=findViewById(R.id.sigin_with_phone);
            sinipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageIndex=2;
                    setPageVisibility(0, 2);
                }
            });
        }
        if(ClingCommonUtil.isPhoneLoginBuild()){
            // Phone-login builds go straight to the PIN page before the views are bound;
            // setPageVisibility looks up its own views, so it does not depend on initViews.
            pageIndex=3;
            setPageVisibility(0, 3);
        }
        initViews();


        needsNetwork = true;
        AutoCompleteTextView edtUserName = findViewById(R.id.edit_username);
        final EditText edtPassword =findViewById(R.id.edit_password);


        UserInfoDao.syncUserInfo(); 

        // Accounts saved by earlier logins feed the username autocomplete, and the default account
        // pre-fills both fields.
        String[] accounts=UserInfoDao.getAllUsernames();
        AccountInfo currentAccount = UserInfoDao.getDefaultUser();

        // Suggestions appear after one typed character.
        edtUserName.setThreshold(1);
        if(accounts!=null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, accounts);
            edtUserName.setAdapter(adapter);
        }

        if(currentAccount!=null){
            edtUserName.setText(currentAccount.username);
            edtPassword.setText(currentAccount.password);
        }

        edtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit looks up the typed name. A known account fills its saved password,
                // and anything else clears the password, including a partial name.
                AccountInfo information = UserInfoDao.getUserInfo(s.toString());
                if(information!=null){
                    edtPassword.setText(information.password);
                }else {
                    edtPassword.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                LogUtil.logInfo(TAG, "actionid=%d, event=%s", actionId, event);
                // Done on the keyboard calls startFullLogin directly, without the stored-domain
                // lookup that the sign-in button performs.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    hideSoftInput(edtPassword);
                    startFullLogin();
                    return true;
                }
                return false;
            }
        });

        Button signInButton=findViewById(R.id.action_connect_username);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On a private-server build the configured address is applied first; without a
                // configured server the sign-in stops with a toast.
                if (ClingCommonUtil.isPrivateServerBuild()) {
                    if (!ClingSharedPreferenceUtil.getInstance().isEteConfigServerDone()) {
                        showToast("Please Configure the server");
                        return;
                    } else {
                        String sGetConfigAddr = ClingSharedPreferenceUtil.getInstance().getEteConfigServerAddr();
                        String sGetConfigPort = ClingSharedPreferenceUtil.getInstance().getEteConfigServerPort();
                        setServerAddress(sGetConfigAddr, sGetConfigPort);
                    }
                }
                InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                LogUtil.logInfo(TAG,"signin clicked");

                // readLoginInput runs before the domain lookup, which is keyed on userAccount.
                readLoginInput();
                String strGetDomainLocal = getSavedServerDomain();

                ClingSharedPreferenceUtil sharedHelper = ClingSharedPreferenceUtil.getInstance();
                // A domain already stored for this account is reused without asking the server.
                if (!TextUtils.isEmpty(strGetDomainLocal)) {
                    LogUtil.logInfo(TAG, "strGetDomainLocal is " + strGetDomainLocal);
                    sharedHelper.setLastUsedServerDomain(strGetDomainLocal);
                    DeviceState.getInstance().lastServerDomainUsed = true;
                    ClingNetWorkService.mServerBaseUrl=sharedHelper.getLastUsedServerDomain();

                    // Public builds choose the upload URL by which fixed host the domain contains.
                    // Any other host leaves the uploader setting as it was.
                    if(!ClingCommonUtil.isPrivateServerBuild()) {
                        if (ClingNetWorkService.mServerBaseUrl.contains("203.0.113.20"))
                            ImageUploader.setServerUrl("http://203.0.113.30:8091/api/direct");
                        if (ClingNetWorkService.mServerBaseUrl.contains("203.0.113.10"))
                            ImageUploader.setServerUrl("http://203.0.113.10:8091/api/direct");
                    }

                    startFullLogin();
                } else if (!TextUtils.isEmpty(userAccount) && networkRequester!=null) {
                    // Get Server Info
                    ClingNetWorkService.mServerBaseUrl=ClingNetWorkService.getApiServerAddr();
                    // The base URL was just reset to the API address, so the lookup goes there and
                    // its reply matches the auth/serveraddress branch of networkCallback.
                    LogUtil.logInfo(TAG, "mName!=null && networkRequester!=null,mName is " + userAccount);
                    networkRequester.requestUserServerAddr(userAccount, networkCallback);
                } else if(networkRequester==null) {
                    // Without a requester, or without an account name, the click only logs and
                    // nothing is sent.
                    LogUtil.logInfo(TAG, "networkRequester==null");
                }
                else if (TextUtils.isEmpty(userAccount))
                {
                    LogUtil.logInfo(TAG, "TextUtils.isEmpty(mName)");
                }
            }
        });
        Button signUpButton=findViewById(R.id.action_signup_username);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same private-server gate as sign-in. It then opens the registration screen and
                // closes this one.
                if (ClingCommonUtil.isPrivateServerBuild()) {
                    if (!ClingSharedPreferenceUtil.getInstance().isEteConfigServerDone()) {
                        showToast("Please Configure the server");
                        return;
                    } else {
                        String sGetConfigAddr = ClingSharedPreferenceUtil.getInstance().getEteConfigServerAddr();
                        String sGetConfigPort = ClingSharedPreferenceUtil.getInstance().getEteConfigServerPort();
                        setServerAddress(sGetConfigAddr, sGetConfigPort);
                    }
                }
                openActivity(LogUpActivity.class);
                closeActivity();
            }
        });

        Button mobileSignUpButton=findViewById(R.id.action_signup_mobie);

        View dividerView=findViewById(R.id.divider_signup);
        // On large screens the phone sign-up button and the divider are hidden, and the remaining
        // sign-up button takes weight 2 to fill the row.
        if(DisplayUtils.isLargeScreen())
        {
            mobileSignUpButton.setVisibility(View.GONE);

            LinearLayout.LayoutParams layParams=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,2.0f);
            signUpButton.setLayoutParams(layParams);

            dividerView.setVisibility(View.GONE);
        }


        mobileSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Opens phone sign-up and closes this screen, with no server gate on any build.
               openActivity(LogUpPhoneActivity.class);
               closeActivity();
            }
        });

        View iForgotPasswordView=findViewById(R.id.foget_password);
        iForgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reset screen and keeps this one open, so the user returns here.
                openActivity(ResetPasswordActivity.class);
            }
        });
        //forgot password is disabled for the phone login build; set after the listener, which makes the view clickable
        if(ClingCommonUtil.isPhoneLoginBuild())
             iForgotPasswordView.setClickable(false);

        //init signup list for signup using phone
        NavigationBarView navBar=findViewById(R.id.nav_view);
        // Transparent nav bar. Its left click always plays the page-one exit back to the base
        // page.
        navBar.setNavBgAlpha(0);

        navBar.setNavLeftClickable(true);
        navBar.setNavigationBarListener(new NavigationBarView.NavigationBarListener(){
            @Override
            public void onText2Click() {

            }

            @Override
            public void onText1Click() {

            }

            @Override
            public void onNavLeftClick() {
            pageIndex=0;
            setPageVisibility(1,0);
            }

            @Override
            public void onNavRightClick() {

            }
        });

        TextView chinaButton=findViewById(R.id.button_china);
        chinaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a private-server build this applies the configured server and opens sign-up
                // with signup_ischina true, keeping this screen open. On other builds it slides to
                // page 1.
                if(ClingCommonUtil.isPrivateServerBuild()){
                    if (!ClingSharedPreferenceUtil.getInstance().isEteConfigServerDone()) {
                        showToast("Please Configure server");
                        return;
                    } else {
                        String sGetConfigAddr = ClingSharedPreferenceUtil.getInstance().getEteConfigServerAddr();
                        String sGetConfigPort = ClingSharedPreferenceUtil.getInstance().getEteConfigServerPort();
                        setServerAddress(sGetConfigAddr, sGetConfigPort);
                        Bundle bundle=new Bundle();
                        bundle.putBoolean("signup_ischina",true);
                        openActivityWithBundle(LogUpActivity.class, bundle);
                    }

                }
                else {
                    pageIndex = 1;
                    setPageVisibility(0, 1);
                }
            }
        });

        initCountryPicker();

        TextView countryConfirmButton=findViewById(R.id.button_country_signin);
        countryConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WheelView wheelView=findViewById(R.id.locale_picker);
                String currentString=wheelView.getCurrentItemValue();
                LogUtil.logInfo(TAG, "current country is " + currentString);
                // Any selected label other than the localized china string opens the general
                // sign-up with signup_ischina false. The china label, or no selection, opens phone
                // sign-up.
                if(currentString!=null&&!getString(R.string.china).equals(currentString)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("signup_ischina", false);
                    openActivityWithBundle(LogUpActivity.class, bundle);
                }
                else
                    openActivity(LogUpPhoneActivity.class);
            }
        });

        // Runs last, after the one-time private-server defaults check, and fills the server fields
        // from preferences.
        initServerConfig();
    }

    @Override
    public void onDestroy() {
        LogUtil.logInfo(TAG, "enter onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogUtil.logInfo(TAG, "onPause() entered.");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // countdown timer for resend pin
    class ResendCountDownTimer extends CountDownTimer {
        /**
         *
         * @param millisInFuture The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * At the end of the 60 seconds the countdown text is hidden and resend becomes clickable
         * again.
         */
        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            resendButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // millisUntilFinished    The amount of time until finished.
            countdownText.setVisibility(View.VISIBLE);
            // Shows whole seconds left, rounded down by integer division. For example, 59,400 ms
            // left prints 59.
            countdownText.setText(String.format("%dS 后", millisUntilFinished / 1000));
            // Set on every tick, so resend stays disabled for the whole countdown even after
            // showPinPage's listener made it clickable.
            resendButton.setClickable(false);
        }
    }

    CountDownTimer idleCountDownTimer=new CountDownTimer(60*1000,1000){

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // end of countdown timer for resend pin
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    static {
        // Set in the static initializer, so it is ready before any instance enables or writes
        // logs.
        TAG = "LogInActivity";
    }
}
