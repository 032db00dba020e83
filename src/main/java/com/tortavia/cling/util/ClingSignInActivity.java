/*
 * Runs the start-up sign-in: it decides from the stored default account whether to sign in again,
 * then walks the location and Bluetooth runtime permissions before opening the main screen.
 * checkServerAndDefaultUser chooses between signInWithStoredAccount and the login screen. The
 * stored account's token state then picks one of four paths: a full login, an access-token
 * request, a profile fetch or a local restore. Server replies all arrive in signInCallback, which
 * chains login, auth/token and user/profile/get by URL and ends in routeToMainPage. The permission
 * chain keeps its position in index fields that onRequestPermissionsResult reads, so each request
 * resumes where the last one left off.
 */
package com.tortavia.cling.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model2.AccountInfo;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.UserInfoDao;

import com.google.gson.Gson;
import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.login.LogInActivity;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.baseactivity.ClingGestureActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class ClingSignInActivity extends ClingGestureActivity {
    /**
     * Cleared when a failed reply's code contains 6011; while false, checkServerAndDefaultUser
     * skips the stored-account sign-in and shows the login layout instead.
     */
    protected boolean passwordCorrect = true;
    /**
     * Chooses the delayRunnable branch: false routes to the main page, true opens LogInActivity.
     */
    protected boolean showMainPage = false;

    protected String userAccount;
    protected String userPassword;
    private String[] locationPermissions;
    private String[] bluetoothPermissions;

    /**
     * The counts are fixed in onCreate. Each index points at the next permission to check and is
     * advanced past any entry just requested, so the result callback resumes at the following
     * entry.
     */
    private int locationPermissionCount = 0;
    private int locationPermissionIndex = 0;
    private int bluetoothPermissionCount = 0;
    private int bluetoothPermissionIndex = 0;

    /**
     * The request_token from the last login reply, which is passed on to requestAccessToken.
     */
    private String requestToken;

    /**
     * Created in onCreate, so runnables posted through it, such as delayRunnable, run on the main
     * thread.
     */
    protected Handler handler;

    /**
     * Counts failed network attempts since the last startFullLogin; onNetworkFailed retries only
     * while the count is below 3.
     */
    protected int netFailedCount = 0;
    private boolean flag = false;

    private String lastRequestTag;

    /**
     * Restarts the location chain from its first entry; the Bluetooth chain follows once it
     * completes.
     */
    private void restartPermissionCheck() {
        locationPermissionIndex = 0;
        requestLocationPermissions();
    }

    /**
     * End point of the sign-in flow, reached when the account is not bound, when there are no
     * Bluetooth permissions to ask for, or after the last Bluetooth entry.
     */
    private void openMainActivity() {
        openActivity(ClingCommonUtil.isGeheatPackage() ? MainCloudHealthActivity.class : MainCloudHealthActivity.class);
        closeActivity();
    }

    /**
     * Explains the coming permission requests in a dialog whose single button starts the
     * permission chain.
     */
    private void showSignInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_layout_title_message_sigle_button_white_bg, null);
        final AlertDialog dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        // Not cancelable, so pressing the button is the only way to close the dialog and start the
        // chain.
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The height is applied after show(); 600 goes through DisplayUtils.toPixels first.
        params.height = DisplayUtils.toPixels(600);
        dialog.getWindow().setAttributes(params);

        TextView titleTextView = view.findViewById(R.id.tv_title);
        TextView contentTextView = view.findViewById(R.id.tv_content);
        TextView confirmTextView = view.findViewById(R.id.tv_okay);
        titleTextView.setText(R.string.PermissionRequestSummaryTitle);
        contentTextView.setText(R.string.PermissionRequestSummaryContent);
        contentTextView.setTextSize(12);
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartPermissionCheck();
                dialog.dismiss();
            }
        });
    }

    /**
     * Posted with no delay by showLoginLayout and after 200 ms by the no-login-needed path;
     * showMainPage decides which screen it leads to.
     */
    protected Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            if(!showMainPage) {
                LogUtil.logInfo(logTag, "mDelayRunnable !bShowMainPage");
                routeToMainPage();
                dismissProgressAsync();
            }
            else {
                LogUtil.logInfo(logTag, "mDelayRunnable bShowMainPage");
                openActivity(LogInActivity.class);
                closeActivity();
            }
        }
    };

    /**
     * Bound accounts go through the permission chain before reaching the main screen, while
     * unbound ones go straight to it. Until the location flag is set, a dialog explains the
     * requests first. Completing the location chain stores that flag, so later runs skip the
     * dialog.
     */
    private void routeToMainPage() {
        LogUtil.logInfo(logTag, "showMainPage is in");
        if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            if (ClingSharedPreferenceUtil.getInstance().isLocationAlertSignIn()) {
                restartPermissionCheck();
            }
            else {
                showSignInDialog();
            }
        }
        else {
            openMainActivity();
        }
    }

    /**
     * Stores the heart MAC as the DeviceState serial number and sets mode to 16; it is only called
     * when auth/token returned a non-empty heart_mac.
     */
    private void setHeartMac(String heartMac) {
        DeviceState.getInstance().mode = 16;
        DeviceState.getInstance().serialNumber = heartMac;
    }

    /**
     * clingId goes into DeviceState.hardwareVersion and is saved through DisplayUtils only when it
     * is non-null. The access token goes both to shared preferences and to DeviceState.userName.
     */
    private void saveAuthInfo(String accessToken, String clingId) {
        DeviceState.getInstance().hardwareVersion = clingId;

        LogUtil.logInfo(logTag,DeviceState.getInstance().hardwareVersion + "");
        if(clingId != null)
            DisplayUtils.saveClingId(clingId);
        ClingSharedPreferenceUtil.getInstance().setUserAccessToken(accessToken);
        DeviceState.getInstance().userName = accessToken;
    }

    /**
     * The default user and login flags change only for a non-empty token; userid and requestToken
     * are overwritten on every call, even when the token is null or empty.
     */
    public void updateLoginStatus(String request_token, int userid) {
        ClingSharedPreferenceUtil sharedPreference = ClingSharedPreferenceUtil.getInstance();
        if (request_token != null && request_token.length() > 0) {
            // Replaces the default user with userAccount, which must already hold the signed-in
            // name, set either from the stored account or by readLoginInput.
            UserInfoDao.clearDefaultUser();
            UserInfoDao.setDefaultUser(userAccount);
            sharedPreference.removeLogoutFlag();
            sharedPreference.setLoginFlag(true);
        }

        DeviceState.getInstance().getSharedHelper().status = userid;
        DeviceState.getInstance().requestToken = request_token;
    }

    /**
     * Checks the entry at bluetoothPermissionIndex. A granted entry advances the index and
     * recurses. An ungranted one is requested with code 1006 and the index post-incremented, so
     * onRequestPermissionsResult continues from the next entry. Example with two entries, the
     * first granted: index 0 passes and becomes 1, entry 1 is requested and the index becomes 2,
     * then the 1006 result sees 2 >= 2 and opens the main activity.
     */
    private void requestBluetoothPermissions() {
        // With no Bluetooth permissions there is nothing to ask, so the flow ends at the main
        // screen.
        if (bluetoothPermissions == null || bluetoothPermissions.length == 0) {
            openMainActivity();
        } else {
            if (ContextCompat.checkSelfPermission(this, bluetoothPermissions[bluetoothPermissionIndex]) !=
                    PackageManager.PERMISSION_GRANTED) {
                LogUtil.logInfo(logTag, "BlueToothPermissionNum ungranted is " + bluetoothPermissionIndex);
                LogUtil.logInfo(logTag, "BlueToothPermission ungranted is " + bluetoothPermissions[bluetoothPermissionIndex]);
                PermissionUtil.requestPermissionIfNeeded(this, bluetoothPermissions[bluetoothPermissionIndex++],
                        1006);
            } else {

                LogUtil.logInfo(logTag, "BlueToothPermissionNum granted is " + bluetoothPermissionIndex);
                if (++bluetoothPermissionIndex < bluetoothPermissionCount) {
                    requestBluetoothPermissions();
                }else {
                    openMainActivity();
                }
            }
        }
    }

    /**
     * Works like the Bluetooth chain but uses request code 1003. When the last location entry
     * passes, the location flag is stored so routeToMainPage skips the dialog next time, and the
     * Bluetooth chain starts again from index 0.
     */
    private void requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, locationPermissions[locationPermissionIndex]) !=
                PackageManager.PERMISSION_GRANTED) {
            LogUtil.logInfo(logTag, "LocationPermissionNum ungranted is " + locationPermissionIndex);
            LogUtil.logInfo(logTag, "LocationPermission ungranted is " + locationPermissions[locationPermissionIndex]);
            PermissionUtil.requestPermissionIfNeeded(this, locationPermissions[locationPermissionIndex++],
                    1003);
        } else {
            LogUtil.logInfo(logTag, "PermissionNum granted is " + locationPermissionIndex);
            if (++locationPermissionIndex < locationPermissionCount) {
                requestLocationPermissions();
            }else {
                ClingSharedPreferenceUtil.getInstance().setLocationAlertSignIn(true);
                bluetoothPermissionIndex = 0;
                requestBluetoothPermissions();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // locationPermissionCount is always set here, but bluetoothPermissionCount stays 0 when
        // the helper returns null or an empty array.
        locationPermissions = PermissionUtil.getLocationPermissions();
        locationPermissionCount = locationPermissions.length;

        bluetoothPermissions = PermissionUtil.getBluetoothPermissions();
        if (bluetoothPermissions != null && bluetoothPermissions.length > 0) {
            bluetoothPermissionCount = bluetoothPermissions.length;
        }
    }

    private void postDelayedSignIn(long delayMillis) {
        handler.postDelayed(delayRunnable, delayMillis);
    }

    /**
     * Sleeps on a new background thread rather than the handler, then resends with whatever
     * userAccount and userPassword hold at that moment. An interrupt during the sleep skips the
     * resend.
     */
    private void  scheduleSignIn(long delayMillis) {
        LogUtil.logInfo(logTag, "postSignInRequest");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                    sendSignInRequest(userAccount, userPassword);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Without a usable stored account, delayRunnable opens the sign-in screen. */
    protected void showLoginLayout() {
        showMainPage = true;
        postDelayedSignIn(0);
    }

    protected void startAutoSignIn() {
        checkServerAndDefaultUser(true);
    }

    /**
     * autoSignIn only matters when there is no usable default user: false returns silently and
     * true shows the login layout. A default user with the logout flag unset is signed in through
     * signInWithStoredAccount, unless passwordCorrect is false.
     */
    protected void checkServerAndDefaultUser(boolean autoSignIn) {
        // Falls through to the default-user check unless the server config is unfinished.
        if (ClingCommonUtil.isEyetoeyePackage()) {
            boolean serverConfigFinished = ClingSharedPreferenceUtil.getInstance().isEteConfigServerDone();
            if (serverConfigFinished == false) {
                LogUtil.logInfo(logTag, "!isServerConfigDone");
                showLoginLayout();
                return;
            }
        } else {
            // When the last used server domain matches one of two hosts, ImageUploader is pointed
            // at that host's direct endpoint; an empty domain leaves it unchanged.
            String domainName = ClingSharedPreferenceUtil.getInstance().getLastUsedServerDomain();
            if (!TextUtils.isEmpty(domainName)) {
                if (domainName.contains("203.0.113.10")) {
                    ImageUploader.setServerUrl("http://203.0.113.11:8091/api/direct");
                }
                if (domainName.contains("203.0.113.12")) {
                    ImageUploader.setServerUrl("http://203.0.113.12:8091/api/direct");
                }
            }
        }

        AccountInfo culim = UserInfoDao.getDefaultUser();

        LogUtil.logInfo(logTag, "ClingSharedPreferenceUtil.getInstance().isLogoutEntry():" + ClingSharedPreferenceUtil.getInstance().isLogoutFlag());
        LogUtil.logInfo(logTag, "culim == null?" + (culim == null));
        if (!ClingSharedPreferenceUtil.getInstance().isLogoutFlag() && culim != null) {
            LogUtil.logInfo(logTag, "default user is exist");
            // blinkEnabled is static on ClingBaseActivity, so this sets it for every activity
            // built on that base class.
            ClingBaseActivity.blinkEnabled = true;
            LogUtil.logInfo(logTag, "isAutoSignIn : " + ClingBaseActivity.blinkEnabled);
            DeviceState.getInstance().profile = culim;
            userAccount = culim.username;
            userPassword = culim.password;
            if (passwordCorrect) {
                LogUtil.logInfo(logTag, "isPasswordCorrect");
                signInWithStoredAccount(culim);
                return;
            } else {
                LogUtil.logInfo(logTag, "! isPasswordCorrect");
            }
        } else {
            if (!autoSignIn) {
                return;
            }
            LogUtil.logInfo(logTag, "No default user is exist");
            ClingBaseActivity.blinkEnabled = false;
            showMainPage = true;
        }
        showLoginLayout();
    }

    /**
     * The fields take whatever text the views hold, even empty text, whenever the views exist. The
     * DeviceState profile is only updated when both values are non-empty.
     */
    protected void readLoginInput() {
        AutoCompleteTextView usernameInput = findViewById(R.id.edit_username);

        TextView passwordInput = findViewById(R.id.edit_password);
        if (usernameInput != null) {
            userAccount = usernameInput.getText().toString();
        }

        if (passwordInput != null) {
            userPassword = passwordInput.getText().toString();
        }

        if (userAccount == null || userAccount.length() <= 0)
            return;

        if (userPassword == null || userPassword.length() <= 0)
            return;

        DeviceState.getInstance().getProfile().username = userAccount;
        DeviceState.getInstance().getProfile().password = userPassword;
    }

    /**
     * The checks run in this order. An expired token starts a full login. A needed relogin asks
     * for a new access token with the stored request token. A missing profile reuses the stored
     * access token and fetches the profile, plus the day goal outside the Geheat package.
     * Otherwise the session is restored locally and delayRunnable runs 200 ms later. Every network
     * branch finishes in signInCallback.
     */
    protected void signInWithStoredAccount(AccountInfo accountInfo) {
        LogUtil.logInfo(logTag, "sign in: " + accountInfo.toString());

        if (UserInfoDao.isTokenExpired(accountInfo)) {
            LogUtil.logInfo(logTag, "full log in");
            startFullLogin();
        } else if (UserInfoDao.needsRelogin(accountInfo)) {
            LogUtil.logInfo(logTag, "log in start from access token");

            showDefaultProgress();
            updateLoginStatus(accountInfo.requestToken, accountInfo.userid);
            requestAccessToken(accountInfo.requestToken, signInCallback);
        } else if (UserInfoDao.hasNoProfile(accountInfo)) {
            LogUtil.logInfo(logTag, "log in start from user profile");

            showDefaultProgress();
            updateLoginStatus(accountInfo.requestToken, accountInfo.userid);
            saveAuthInfo(accountInfo.accessToken, accountInfo.deviceId);
            if(!ClingCommonUtil.isGeheatPackage())
                networkRequester.requestGoalByType("day", signInCallback);
            refetchUserProfile(signInCallback);
        } else {
            LogUtil.logInfo(logTag, "NO login needed");

            restoreSession(accountInfo);
            showToast(getString(2131822392));

            showDefaultProgress();
            // Set to false so the delayed runnable routes to the main page rather than to the
            // login screen.
            showMainPage = false;

            postDelayedSignIn(200);
        }
    }

    protected void restoreSession(AccountInfo accountInfo) {
        UserInfoDao.restoreUserInfo(accountInfo);
        updateLoginStatus(accountInfo.requestToken, accountInfo.userid);
        saveAuthInfo(accountInfo.accessToken, accountInfo.deviceId);
        if(!ClingCommonUtil.isGeheatPackage() && networkRequester!=null){
            networkRequester.requestGoalByType("day", signInCallback);
        }
    }

    /**
     * Resets the retry counter so each new full login gets its own retries. Without a
     * networkService it returns before touching the stored token; otherwise the token is cleared
     * before the new attempt.
     */
    protected void startFullLogin() {
        netFailedCount = 0;
        LogUtil.logInfo(logTag, "mNetFailedCount is " + netFailedCount);
        if (networkService == null)
            return;

        ClingSharedPreferenceUtil.getInstance().setUserAccessToken(null);

        // The Geheat package hands the full login to LogInActivity unless this activity already is
        // one; other packages read the form and sign in here.
        if (ClingCommonUtil.isGeheatPackage() && !(this instanceof LogInActivity)) {
            openActivity(LogInActivity.class);
        } else {
            readLoginInput();
            sendSignInRequest(userAccount, userPassword);
        }
    }

    /**
     * The progress indicator times out after 180000 ms, which is three minutes. Null credentials
     * send nothing, and a missing networkRequester dismisses the progress at once.
     */
    protected void sendSignInRequest(String email, String pswd) {
        showProgressWithTimeout(null, 180000);
        LogUtil.logInfo(logTag, "zouqi userSignInRequest aaa");
        if (email != null && pswd != null) {
            lastRequestTag = "signInRequest";

            if (networkRequester != null) {
                networkRequester.signIn(email, pswd, signInCallback);
            } else {
                dismissProgressAsync();
            }
        } else {
            LogUtil.logInfo(logTag, "zouqi userSignInRequest bbb");
        }
    }

    /**
     * Handles every step of the chain, telling them apart by URL prefix. Login yields
     * request_token and userid and leads to requestAccessToken. auth/token yields the access
     * token, cling_id and heart_mac and leads to the goal and profile requests. user/profile/get
     * ends the chain in routeToMainPage. Passing this as the listener keeps each step's reply
     * coming back here.
     */
    protected ResponseListener signInCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest request, HashMap rawResponse) {
            String code = (String) rawResponse.get("status_code");
            LogUtil.logInfo(logTag, "login request: %s, status: %s", request, code);

            // Any non-200 code, or a null request, falls to the else branch, which dismisses the
            // progress.
            if (code.equalsIgnoreCase("200") && request != null) {
                if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")) {
                    Map responseJsonMap = (Map) rawResponse.get("data");
                    requestToken = (String) responseJsonMap.get("request_token");

                    int userid = (Integer)responseJsonMap.get("userid");

                    updateLoginStatus(requestToken, userid);
                    ClingSharedPreferenceUtil.getInstance().setLaunchTime(System.currentTimeMillis());
                    requestAccessToken(requestToken, this);
                } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
                    LogUtil.logInfo(logTag, "auth/token map is " + rawResponse.toString());
                    Map responseJsonMap = (Map) rawResponse.get("data");
                    String accessToken = (String) responseJsonMap.get("access_token");
                    Object obj = responseJsonMap.get("cling_id");
                    // cling_id and heart_mac are used only when the JSON holds strings; any other
                    // type becomes null.
                    String cling_id = (obj instanceof String) ? ((String) obj) : null;
                    saveAuthInfo(accessToken, cling_id);

                    obj = responseJsonMap.get("heart_mac");
                    String heart_mac = (obj instanceof String) ? ((String) obj) : null;
                    if(heart_mac != null && heart_mac.length() > 0)
                        setHeartMac(heart_mac);

                    if(!ClingCommonUtil.isGeheatPackage()) {
                        networkRequester.requestGoalByType("day", this);
                    }
                    refetchUserProfile(this);
                } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                    LogUtil.logInfo(logTag, "signin response user/profile/get is " + rawResponse.toString());
                    showToast(getString(2131822397));
                    // routeToMainPage shows dialogs and requests permissions, so it is posted to
                    // the UI thread instead of running inside the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            routeToMainPage();
                        }
                    });
                    dismissProgressAsync();
                }
            } else {
                // A code containing 6011 sets passwordCorrect to false and sets the logout flag,
                // so the next checkServerAndDefaultUser will not reuse the stored account.
                if (code.contains("6011")) {
                    passwordCorrect = false;
                    ClingSharedPreferenceUtil.getInstance().setLogoutFlag();
                }
                dismissProgressAsync();
            }
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object rawResponse) {

        }

        @Override
        public void onResponse(ServerRequest request, String rawResponse) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse rawResponse){
            return false;
        }

        // The counter is compared before it is incremented: failures with the counter at 0, 1 and
        // 2 retry, and the next one, at 3, gives up. A null request gives up without counting.
        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {

            // retry the sign-in up to three times
            if(request != null && netFailedCount++ < 3) {
                LogUtil.logInfo(logTag, "onNetworkFailed if is in");
                flag = false;
                if (obj instanceof String) {
                    LogUtil.logInfo(logTag, "onNetworkFailed obj is String " + obj.toString());
                    // Parses the string as a JSON map; a parse error leaves map null and falls
                    // back to the generic error display.
                    Gson gson = new Gson();
                    HashMap<String, String> m = new HashMap();
                    Map map = null;
                    try {
                        map = gson.fromJson((String) obj, m.getClass());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (map != null) {
                        int statusCode = DisplayUtils.getIntValue(map, "status_code");
                        // The listed codes stop retrying: the mapped message is shown if one
                        // exists, the progress is dismissed and no retry is scheduled. Any other
                        // code shows the error and retries.
                        switch (statusCode) {
                            case 6003:
                            case 6001:
                            case 6002:
                            case 6010:
                            case 6011:
                            case 6018:
                            case 6015: {
                                String errorMessage = ClingCommonUtil.getErrorMessage(statusCode);
                                if (errorMessage != null) {
                                    showToast(ClingCommonUtil.getErrorMessage(statusCode));
                                }
                                dismissProgressAsync();
                                return;
                            }
                            default:
                                showErrorMessage(obj);
                        }
                    } else {
                        showErrorMessage(obj);
                    }
                } else {
                    showErrorMessage(obj);
                }


                // Retries the sign-in one second later from a background thread.
                scheduleSignIn(1000);
                return;
            }

            // Reached once the retries are used up or when there is no request; it gives up,
            // dismisses the progress and shows the error.
            LogUtil.logInfo(logTag, "onNetworkFailed else is in");
            dismissProgressAsync();

            showErrorMessage(obj);
        }
    };

    /**
     * Resumes the chain after each system dialog. The grant results are not read, so a denied
     * permission moves on the same way as a granted one. Code 1003 continues the location chain,
     * 1006 continues or ends the Bluetooth chain, and other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.logInfo(logTag, "permission is " + (permissions.length > 0 ? permissions[0] : null));
        switch (requestCode) {
            case 1003: {
                // Example with two ungranted location entries: the first request leaves the index
                // at 1, so this check asks for entry 1 and the index becomes 2. The next result
                // sees 2 < 2 as false, stores the location flag and moves on to the Bluetooth
                // chain.
                if (locationPermissionIndex < locationPermissionCount) {
                    requestLocationPermissions();
                    return;
                } else {
                    ClingSharedPreferenceUtil.getInstance().setLocationAlertSignIn(true);
                }
            }
            break;

            case 1006: {
                if (bluetoothPermissionIndex >= bluetoothPermissionCount) {
                    openMainActivity();
                    return;
                }
            }
            break;

            default:
                return;
        }
        requestBluetoothPermissions();
    }
}
