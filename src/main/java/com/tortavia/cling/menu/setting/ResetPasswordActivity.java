/*
 * Runs a two-page forgotten-password flow: the first page takes a username, resolves which server
 * holds that account, and only then slides in a second page of reset options. The server is looked
 * up first in a JSON username-to-domain map kept in shared preferences, and only if that misses
 * (or the map is empty) is it requested over the network, with the answer arriving in
 * networkCallback. Either path stores the domain, sets ClingNetWorkService.mServerBaseUrl, sets
 * pageIndex to 1 and calls showPage, so pageIndex is the shared state that back handling and page
 * animation both read. The second page routes phone or email resets to SetPasViaPhoneActivity
 * depending on login state and signup type, and offers a support dialer dialog.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import resources.ResourceIds;

import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.social.SyncMobileActivity;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ImageUploader;
import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * Navigation activity whose back key steps from the reset-options page to the username page before
 * leaving the screen.
 */
public class ResetPasswordActivity extends ClingNavigationActivity
{

    private final static String TAG = ResetPasswordActivity.class.getSimpleName();
    /**
     * Which page is showing: 0 is the username page, 1 is the reset-options page; handleBackKey
     * and showPage both branch on it.
     */
    private int pageIndex = 0;
    private final int pendingState = 0;

    @Override
    protected void initNavBar()
    {
        super.initNavBar();
        // Assigned after super.initNavBar so navBar refers to the bar inside this activity's own
        // layout.
        navBar = (NavigationBarView) findViewById(R.id.nav_bar);
    }

    @Override
    protected void handleNavBack()
    {
        // Nav-bar back goes through the same path as the hardware back key, so on page 1 it
        // returns to page 0 instead of finishing.
        handleBackKey();
    }

    @Override
    protected boolean isLoggedOut()
    {
        // Logged-out state is taken from the sensorReady flag, the same flag the reset-option
        // click handlers test to decide whether to consult the stored account.
        return !DeviceState.getInstance().sensorReady;
    }

    @Override
    protected void onSlideAnimationDone(View viewToHide)
    {
        // Called at the end of each slide animation with the page that moved away, so only one
        // page stays visible after a transition.
        viewToHide.setVisibility(View.GONE);
    }

    @Override
    protected void handleBackKey()
    {
        // Only the username page hands back to the base class; from page 1 the flow resets to 0
        // and animates the username page back in.
        if (pageIndex == 0)
        {
            super.handleBackKey();
        }
        else
        {
            pageIndex = 0;
            showPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        navBar.setNavTitle(R.string.FORGET_PASSWORD_TITLE);
        LogUtil.enableTag(TAG);
        // The username check is wired up first, because the reset-option rows are reachable only
        // after it succeeds and flips the page.
        setupUsernameCheck();

        RelativeLayout eyetoeye_layout = findViewById(R.id.eyetoeye_title_layout);

        LinearLayout eyetoeye_layout_register = findViewById(R.id.layout_eyetoeye_current_user_registered);
        // INVISIBLE rather than GONE keeps the register row's space in the layout while hiding it.
        if (ClingCommonUtil.isEyetoeyePackage())
        {
            eyetoeye_layout_register.setVisibility(View.INVISIBLE);
        }

        // Phone route: when logged in, both signup types behave the same, opening the phone reset
        // with VIA_WAY 0 only if a phone number is stored and otherwise asking the user to bind
        // one first.
        eyetoeye_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //判断当前登录状态
                if (DeviceState.getInstance().sensorReady)
                {
                    //判断当前用户邮箱还是手机号注册
                    boolean isSignUpEmail = DeviceState.getInstance().getSharedHelper().isSignUpByEmail;
                    // A null phone and an empty phone are both treated as no bound number.
                    String lastusernumber = DeviceState.getInstance().getSharedHelper().phone;
                    if (!isSignUpEmail)//phone signup
                    {
                        if (lastusernumber != null && lastusernumber.length() > 0)//phone signup forget password via mobile
                        {
                            Bundle bMobile = new Bundle();
                            bMobile.putInt("VIA_WAY", 0);
                            openActivityWithBundle(SetPasViaPhoneActivity.class, bMobile);
                        }
                        else
                        {
                            showSyncMobileDialog();
                        }
                    }
                    else //emailsignup
                    {
                        if (lastusernumber != null && lastusernumber.length() > 0)//email signup forget password via mobile
                        {
                            Bundle bMobile = new Bundle();
                            bMobile.putInt("VIA_WAY", 0);
                            openActivityWithBundle(SetPasViaPhoneActivity.class, bMobile);
                        }
                        else
                        {
                            showSyncMobileDialog();
                        }
                    }
                }
                else
                {
                    // When logged out there is no stored account to check, so the phone reset
                    // opens directly.
                    Bundle bMobile = new Bundle();
                    bMobile.putInt("VIA_WAY", 0);
                    openActivityWithBundle(SetPasViaPhoneActivity.class, bMobile);
                }
            }
        });

        RelativeLayout email_layout = (RelativeLayout) findViewById(R.id.email_title_layout);
        // Email route passes VIA_WAY 1; a logged-in user who signed up by phone gets a toast
        // instead, while a logged-out user is always let through.
        email_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //判断当前登录状态
                if (DeviceState.getInstance().sensorReady)
                {
                    //判断当前用户邮箱还是手机号注册
                    boolean isSignUpEmail = DeviceState.getInstance().getSharedHelper().isSignUpByEmail;
                    LogUtil.logInfo(TAG, "IsSignUpEmail is " + isSignUpEmail);
                    if (isSignUpEmail)
                    {
                        Bundle bMobile = new Bundle();
                        bMobile.putInt("VIA_WAY", 1);
                        openActivityWithBundle(SetPasViaPhoneActivity.class, bMobile);
                    }
                    else
                    {
                        //show tips not supported
                        showToast(getString(R.string.SIGNUP_CHANGE_EMAIL_NOTSUPPORT));
                    }
                }
                else
                {
                    Bundle bMobile = new Bundle();
                    bMobile.putInt("VIA_WAY", 1);
                    openActivityWithBundle(SetPasViaPhoneActivity.class, bMobile);
                }
            }
        });

        SpannableStringBuilder ss = new SpannableStringBuilder(getString(R.string.LVM_SUPPORT_LINK));
        // Underlines the first four characters of the support text; EXCLUSIVE_INCLUSIVE lets text
        // inserted at the span's end join the underline.
        ss.setSpan(new UnderlineSpan(), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView textView1 = findViewById(R.id.contact_support_link);
        textView1.setText(ss);
        textView1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCallSupportDialog();
            }
        });
    }

    /**
     * Dialog cannot be dismissed by back or an outside touch, so the user must pick a button; the
     * positive one opens SyncMobileActivity with syncmobiletype 1, and the negative one just
     * closes.
     */
    private void showSyncMobileDialog()
    {
        String message = getString(R.string.BIND_YOUR_ACCOUNT_TIPS_CONTENT);
        AlertDialog backkey_dialog = createAlertDialog(this, 2, getString(R.string.BIND_YOUR_ACCOUNT_TIPS_TITLE), message);
        backkey_dialog.setIcon(R.drawable.ic_launcher);
        backkey_dialog.setCancelable(false);
        backkey_dialog.setCanceledOnTouchOutside(false);
        backkey_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BIND_YOUR_ACCOUNT_TIPS_RIGHTNEWBTN_TEXT), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Bundle loginby = new Bundle();
                loginby.putInt("syncmobiletype", 1);
                openActivityWithBundle(SyncMobileActivity.class, loginby);
            }
        });
        backkey_dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BIND_YOUR_ACCOUNT_TIPS_LEFTNEWBTN_TEXT), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        backkey_dialog.show();
    }

    /**
     * Back can dismiss this dialog but an outside touch cannot; only the positive button leads to
     * the dialer.
     */
    private void showCallSupportDialog()
    {
        String message = getString(R.string.SUPPORT_POPUP_MESSAGE);
        AlertDialog backkey_dialog = createAlertDialog(this, 2, getString(R.string.contact_support), message);
        backkey_dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NO), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        backkey_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.YES), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // This listener is attached only to the positive button, so which arrives as
                // BUTTON_POSITIVE and the dial branch is the one taken.
                switch (which)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                        dialSupportPhone();
                        break;
                    default:
                        break;
                }
            }
        });
        backkey_dialog.setCancelable(true);
        backkey_dialog.setCanceledOnTouchOutside(false);
        backkey_dialog.show();
    }


    private void dialSupportPhone()
    {
        // ACTION_DIAL only opens the dialer with the number filled in and places no call; NEW_TASK
        // starts it as its own task.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "+15555550100"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 0 is handled, and it dials only when the first result is a grant; an
        // empty result array or a denial does nothing.
        if (requestCode == 0)
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                dialSupportPhone();
            }
        }
    }

    /**
     * Next-button handler that resolves the typed username to a server domain, locally if possible
     * and otherwise through networkRequester.
     */
    private void setupUsernameCheck()
    {
        final EditText eText = (EditText) findViewById(R.id.et_user_name);
        TextView checkButton = (TextView) findViewById(R.id.user_login_username_next_button);
        final TextView tvWarn = (TextView) findViewById(R.id.user_login_username_warn_text);
        checkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The warning is cleared on every attempt so a previous failure does not linger
                // while a new lookup runs.
                tvWarn.setVisibility(View.INVISIBLE);
                LogUtil.logInfo(TAG, "onClick is in");
                String strInput = eText.getText().toString();
                ClingSharedPreferenceUtil sp = ClingSharedPreferenceUtil.getInstance();
                String strUserMap = sp.getStructureMapUsersDomains();
                // Empty input is ignored with no message.
                if (!TextUtils.isEmpty(strInput))
                {
                    if (!TextUtils.isEmpty(strUserMap))
                    {
                        LogUtil.logInfo(TAG, "!TextUtils.isEmpty(strInput),strInput is " + strInput);
                        LogUtil.logInfo(TAG, "strUserMap is " + strUserMap);
                        // The stored map is keyed by the exact text typed, so a username with
                        // different case or extra spaces misses and falls through to the web
                        // lookup.
                        Map<String, String> mapUser = ClingCommonUtil.parseJsonToMap(strUserMap);
                        LogUtil.logInfo(TAG, "mapUser is " + mapUser.toString());
                        String strDomain = DisplayUtils.getStringValue(mapUser, strInput);
                        if (strDomain != null)
                        {
                            LogUtil.logInfo(TAG, "!TextUtils.isEmpty(strDomain),strDomain is " + strDomain);
                            // The domain is saved first and then read back into mServerBaseUrl, so
                            // the live base URL always matches the stored one; keepAlive is set
                            // alongside.
                            sp.setLastUsedServerDomain(strDomain);
                            DeviceState.getInstance().keepAlive = true;
                            ClingNetWorkService.mServerBaseUrl = sp.getLastUsedServerDomain();
                            pageIndex = 1;
                            showPage();
                            RelativeLayout eyetoeye = findViewById(R.id.eyetoeye_title_layout);
                            // The eyetoeye row is hidden if either the hidden setting or the
                            // eyetoeye package check says so.
                            eyetoeye.setVisibility((DisplayUtils.isEyetoeyeHidden() || ClingCommonUtil.isEyetoeyePackage()) ? View.GONE : View.VISIBLE);
                        }
                        else
                        {
                            //如果本地字典中没有， 就从web上验证
                            if (networkRequester != null)
                            {
                                LogUtil.logInfo(TAG, "check username from web:" + strInput);
                                // The answer comes back in networkCallback.onResponse, which flips
                                // the page or shows the warning.
                                networkRequester.requestUserServerAddr(strInput, networkCallback);
                            }
                            else
                            {
                                // A null networkRequester means the web lookup cannot run, so a
                                // demo-mode toast is shown instead.
                                showToast(R.string.not_available_in_demo_mode);
                            }
                        }
                    }
                    else
                    {
                        //字典数据为空则直接从web验证
                        if (networkRequester != null)
                        {
                            LogUtil.logInfo(TAG, "check username from web:" + strInput);
                            networkRequester.requestUserServerAddr(strInput, networkCallback);
                        }
                        else
                        {
                            showToast(R.string.not_available_in_demo_mode);
                        }
                    }
                }
            }
        });
    }

    /**
     * Animates between the two pages according to pageIndex; the incoming page is made visible
     * before its animation and the outgoing one is hidden in onSlideAnimationDone when it ends.
     */
    private void showPage()
    {
        LogUtil.logInfo(TAG, "setPageVisibility new pageindex is " + pageIndex);
        final RelativeLayout firstPage = (RelativeLayout) findViewById(R.id.set_password_layout_1);
        final RelativeLayout secondPage = (RelativeLayout) findViewById(R.id.set_password_layout_2);
        final EditText etUserName = (EditText) findViewById(R.id.et_user_name);

        navBar.setNavLeftClickable(true);
        if (pageIndex == 1)
        {
            //隐藏输入法键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                // The keyboard is closed before page 1 slides in so it does not cover the new
                // page.
                imm.hideSoftInputFromWindow(etUserName.getWindowToken(), 0);
            }
            // Page 1 must be visible before the slide starts, or the animation would run on a
            // hidden view.
            secondPage.setVisibility(View.VISIBLE);
            navBar.setNavLeftClickable(true);
            slideInFromRightListener(secondPage, new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    secondPage.clearAnimation();
                    ResetPasswordActivity.this.onSlideAnimationDone(firstPage);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }
        else
        {
            // The username page is shown underneath first, so it is revealed as page 1 slides out
            // to the right.
            firstPage.setVisibility(View.VISIBLE);
            slideOutToRightListener(secondPage, new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    secondPage.clearAnimation();
                    ResetPasswordActivity.this.onSlideAnimationDone(secondPage);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }
    }

    /**
     * Saves the domain as the live base URL and records it under the current username in the JSON
     * map. For example, a map holding a with x, username b and domain d becomes a with x and b
     * with d; an existing key is overwritten.
     */
    private void saveUserDomain(final String strDomain)
    {
        ClingSharedPreferenceUtil sp = ClingSharedPreferenceUtil.getInstance();
        sp.setLastUsedServerDomain(strDomain);
        DeviceState.getInstance().keepAlive = true;
        ClingNetWorkService.mServerBaseUrl = sp.getLastUsedServerDomain();
        String strUserDomainMap = sp.getStructureMapUsersDomains();
        Map<String, String> mapUserServerAddrs = null;
        EditText etUserName = (EditText) findViewById(R.id.et_user_name);
        String strUserName = etUserName.getText().toString();
        //将map转化成string
        if (TextUtils.isEmpty(strUserDomainMap) || TextUtils.isEmpty(strUserName))
        {
            // When either the stored map or the username is empty a new map is started, so the
            // saved JSON then holds only this one entry.
            mapUserServerAddrs = new HashMap<String, String>();
        }
        else
        {
            LogUtil.logInfo(TAG, "strUserDomainMap is " + strUserDomainMap);
            mapUserServerAddrs = ClingCommonUtil.parseJsonToMap(strUserDomainMap);
        }
        // The stored value is mServerBaseUrl as just read back from preferences, and the key is
        // the field's text at the time the response arrives.
        mapUserServerAddrs.put(strUserName, ClingNetWorkService.mServerBaseUrl);
        strUserDomainMap = ClingCommonUtil.toJsonString(mapUserServerAddrs);
        sp.setStructureMapUsersDomains(strUserDomainMap);
    }

    /**
     * Handles the server-address lookup sent from setupUsernameCheck; only the map-based
     * onResponse and onNetworkFailed act, and every path that touches views goes through
     * runOnUiThread.
     */
    private ResponseListener networkCallback = new ResponseListener(){

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse httpResponse) {
            // Plain HTTP responses are not handled here; false is returned.
            return false;
        }



        @Override
        public boolean onResponse(ServerRequest req, HashMap map) {
            //如果返回的链接是获取用户邮箱或电话所对应的server的网址
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/serveraddress")) {
                //取得域名
                LogUtil.logInfo(TAG, "onResponse auth/serveraddress map is" + map.toString());
                // server_id is read from the response's data map; it chooses which server the
                // account is bound to.
                HashMap<String, Object> DataMap = DisplayUtils.getMapValue(map, "data");
                final int serverId = DisplayUtils.getIntValue(DataMap, "server_id");
                // runOnUiThread is used so view changes happen on the main thread whichever thread
                // delivers the response.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout eyetoeye = findViewById(R.id.eyetoeye_title_layout);
                        // 0 keeps the default API server, 2 switches both the API URL and
                        // ImageUploader to fixed alternate URLs, and any other id leaves the page
                        // unchanged and shows the warning.
                        switch(serverId){
                            case 0://当前账户属于默认服务器
                                saveUserDomain(ClingNetWorkService.getApiServerAddr());
                                pageIndex = 1;
                                showPage();
                                // Same eyetoeye visibility rule as the local-map path.
                                eyetoeye.setVisibility((DisplayUtils.isEyetoeyeHidden() ||ClingCommonUtil.isEyetoeyePackage())?View.GONE:View.VISIBLE);
                                break;
                            case 2://当前账户属于另一服务器
                                // The base URL and ImageUploader's URL are set together so
                                // requests and uploads go to the same alternate server.
                                saveUserDomain("http://203.0.113.29:8068/");
                                ImageUploader.setServerUrl("http://203.0.113.29:8091/api/direct");
                                pageIndex = 1;
                                showPage();
                                // Here only isEyetoeyeHidden decides visibility; the package check
                                // used in case 0 is not applied.
                                eyetoeye.setVisibility(DisplayUtils.isEyetoeyeHidden()?View.GONE:View.VISIBLE);
                                break;
                            default://其他账户类型，显示提示
                                TextView tvWarn = (TextView) findViewById(R.id.user_login_username_warn_text);
                                tvWarn.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
            }
            // false is returned on every path, including responses for other URLs, which are
            // ignored.
            return false;
        }

        @Override
        public void onResponse(ServerRequest req, String result) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object result) {

        }


        // Any network failure shows the same warning as an unknown server_id; no retry is made and
        // the user stays on the username page.
        @Override
        public void onNetworkFailed(ServerRequest req, Object Obj) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tvWarn = (TextView) findViewById(R.id.user_login_username_warn_text);
                    tvWarn.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    @Override
    protected void setActivityContentLayout()
    {
        super.setActivityContentLayout();
        // The layout is set after the base class sets up its content, so this activity's layout is
        // the one that findViewById searches.
        setContentView(R.layout.activity_reset_password);
    }

}
