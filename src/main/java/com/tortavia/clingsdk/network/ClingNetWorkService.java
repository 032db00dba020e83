/*
 * Sends the app's backend requests and applies their replies to local state. startNetworkAccess
 * turns the head of a 64-slot main queue into a signed JSON POST to mServerBaseUrl plus a path,
 * then runs requestRunnable on a new thread. requestRunnable updates DeviceState, preferences and
 * DatabaseHelper according to the URL prefix, then removes the head, starts the next request and
 * calls the listener. Only one main request is in flight at a time, and failed uploads are retried
 * through a delayed Handler. Header-only POSTs and file downloads use two more queues, and
 * onCreate must run first to create the queues and pick the server.
 */
package com.tortavia.clingsdk.network;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.ClingBaseService;

import cling.db.DatabaseHelper;
import app.json.JsonUtil;

import app.model2.AddressModel;
import app.model2.AddressRecord;
import app.model2.ContactInfo;
import app.model2.DayGoals;
import app.model2.EntryList;
import app.model2.TimeLevelIndex;
import app.model2.DailyHealthRecord;
import app.model2.HealthRecord;
import app.model2.MemberProfile;
import app.model2.ServerInfo;
import app.model2.SportSummary;
import app.model2.UpdateInfo;
import app.model2.IntHolder;
import app.model2.UserProfile;

import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;

import app.util.ClingBindCache;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.DailyGoalCache;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.MinuteDataComparator;
import app.util.RsaUtil;
import app.util.UserInfoDao;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers String.format, toLowerCase and toUpperCase calls made without a
 * locale; httpGetAuto's scheme test, for example, lower-cases with the default locale.
 */
@SuppressLint({"DefaultLocale"})
public class ClingNetWorkService extends ClingBaseService {
    // Broadcast action strings sent through sendBroadcast. For the minute-data finish and logout
    // actions the string values differ from the constant names, so receivers should use the
    // constants rather than build strings from the names.
    public static final String ACTION_GET_NETWORK_DOMAIN_FAILED = "com.tortavia.cling.network.CLingNetWorkService.ACTION_GET_NETWORK_DOMAIN_FAILED";
    public static final String ACTION_NETWORK_APK_DOWNLOADED = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_APK_DOWNLOADED";
    public static final String ACTION_NETWORK_DAYTOTALDATA_UPLOADING = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DAYTOTALDATA_UPLOADING";
    public static final String ACTION_NETWORK_DOMAIN_IP_NAME = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DOMAIN_IP_NAME";
    public static final String ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL";
    public static final String ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETHELPER_FINISH_UPLOAD_MINUTEDATA";
    public static final String ACTION_NETWORK_LOGOUT = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_POST_LOGOUT";
    public static final String ACTION_NETWORK_MINUTEDATA_UPLOADING = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_MINUTEDATA_UPLOADING";
    public static final String CLING_STRING_STATIC_EPHEMERIS_URL = "http://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=UBLOX_TOKEN_PLACEHOLDER;gnss=gps,glo;alm=gps,glo;period=4;resolution=1";
    public static final String CLING_STRING_STATIC_EPHEMERIS_URL_PEAK = "http://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=UBLOX_TOKEN_PLACEHOLDER;gnss=gps,glo;alm=gps,glo;period=3;resolution=1";
    // Base address used when DisplayUtils.USE_API_SERVER is false and no server domain is stored.
    // onCreate replaces it with DisplayUtils.getTpiServerAddr, or in local server mode with the
    // same fixed address apiServerAddr starts with.
    public static String CLING_TPI_SERVER_ADDR = "http://tpi-api.example:16000/";
    private static final String TAG = "ClingNetWorkService";
    // Default API base address. onCreate may replace it, setApiServerAddr overwrites it, and
    // applyCustomServer sets it to the stored private server. It becomes the request prefix only
    // by being copied into mServerBaseUrl.
    private static String apiServerAddr = "http://203.0.113.10/";
    // Fallback device id, used whenever DisplayUtils.getUdid returns null, an empty string or the
    // text "null" in any letter case.
    private static String defaultUdid = "unknown";
    // Static device id, refreshed from DisplayUtils.getUdid before each signed request.
    // createSignatureWithParamString reads it directly, so it must be set before a signature is
    // computed; buildRequestParams sets it first.
    private static String udid;
    // Built once in onCreate as "A" + OS release + "_" + versionName + "_" + versionCode, or
    // "Android" when that fails. It is sent as the envelope's version field and is part of every
    // signature.
    private static String clientVersion;
    // Extra keys: domain and ipaddr travel with ACTION_NETWORK_DOMAIN_IP_NAME, and timestamp (in
    // seconds) travels with the two uploading-progress actions.
    public static final String KEY_BROADCAST_DOMAIN_NAME = "domain";
    public static final String KEY_BROADCAST_IP_ADDRESS = "ipaddr";
    public static final String KEY_BROADCAST_TIMESTAMP = "timestamp";
    // Timestamp in seconds of the newest minute entry in the batch being uploaded. The
    // data/activity2 success branch stores it as the last upload time, which becomes the start of
    // the next batch.
    private static long fetchMaxTime;
    // Cursor in seconds for day-total uploads. doDayTotalDatasUpload moves it forward, and the
    // data/chart/set success branch persists it multiplied by 1000 because the preference holds
    // milliseconds.
    private static long lastUploadDaytotal;
    // Timeouts in milliseconds: 180 s for email login, 60 s for picture upload and 30 s for
    // everything else. requestRunnable picks one by URL prefix and applies it to both connect and
    // read.
    public static final int NETWORK_TIMEOUT_LOGIN = 180000;
    public static final int NETWORK_TIMEOUT_LONG = 60000;
    public static final int NETWORK_TIMEOUT_SHORT = 30000;
    // Set by registerApp. In SDK mode appId goes into the Cling-AppId header, the envelope and the
    // signature string, and appSecret becomes the HMAC key.
    private static String appId;
    private static String appSecret;
    // True while a server-address lookup runs. checkServerDomain starts no second lookup while it
    // is set, and the lookup thread clears it when done, whatever the outcome.
    private static boolean serverDomainUpdating;
    // Period names passed as the type of a day-total download, as in doDayTotalDataDownload(begin,
    // end, mDayTotalType_WEEK, listener).
    public static String mDayTotalType_DAY = "day";
    public static String mDayTotalType_MONTH = "month";
    public static String mDayTotalType_WEEK = "week";
    public static String mDayTotalType_YEAR = "year";
    // Prefix of every request URL. requestRunnable routes a reply by comparing requestUrl with
    // this prefix plus a path. If the prefix changes while a request is in flight, which
    // updateServerAddress can do from its own thread, that reply misses its own branch and gets
    // only the generic handling.
    public static String mServerBaseUrl;
    // Holds the last address-lookup URL built by updateServerAddress, including its client IP
    // parameter.
    public static String strHongKongUrl;
    // Only the address server may be reached over https with this verifier
    private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            LogUtil.logInfo(ClingNetWorkService.TAG, "NetWork hostname is " + hostname);
            String[] allowedHosts = {"203.0.113.20"};
            // A null or empty host name is rejected. Any other name must equal one list entry
            // exactly; there is no wildcard or suffix match.
            if (TextUtils.isEmpty(hostname)) {
                return false;
            }
            return Arrays.asList(allowedHosts).contains(hostname);
        }
    };
    // Public flags for callers. The getbubble branch clears DailyDetaildatalengthflag when the
    // reply has no days or a day has no bubbles. The chart/get branch sets
    // DailyTotaldatelengthflag to whether any day total came back.
    public boolean DailyDetaildatalengthflag;
    public boolean DailyTotaldatelengthflag;
    // URL and JSON body of the main request being sent. startNetworkAccess and the deprecated
    // start(String, Map) write them, and requestRunnable reads them on its own thread. The body is
    // cleared after a reply is read, so a second run without a new body takes the empty-body
    // failure path.
    private String requestUrl;
    private String requestBody;
    // Created in onCreate. shouldRetry posts retryRunnable through it with a delay of one second
    // per retry already made.
    private Handler handler;
    private Runnable retryRunnable;
    // Shared by all request paths. requestRunnable overwrites both before each main request, so
    // simple requests and downloads use whatever the last main request or setTimeout left, which
    // is 30000 ms by default.
    private int connectTimeout = NETWORK_TIMEOUT_SHORT;
    private int readTimeout = NETWORK_TIMEOUT_SHORT;
    private final int queueCapacity = 64;
    // Main, header-only and download queues, each created in onCreate with room for 64 entries.
    // Before then nothing can be queued; once a queue is full, offer returns false and the new
    // request is dropped without a callback.
    private ArrayBlockingQueue<ServerRequest> requestQueue = null;
    private ArrayBlockingQueue<ServerRequest> simpleRequestQueue = null;
    private ArrayBlockingQueue<ServerRequest> fileDownloadQueue = null;
    private final int maxRetry = 5;
    // Retry counts for minute-data and day-total uploads. shouldRetry retries while a count is at
    // most 5, so each upload gets up to six retries. doMinuteDatasUpload and doDayTotalDatasUpload
    // reset their count when they prepare the next request.
    private int activityRetryCount = 0;
    private int chartRetryCount = 0;
    // Sorts each minute-data batch so that its first and last entries give the time span and the
    // upload cursor.
    private MinuteDataComparator minuteDataComparator = new MinuteDataComparator();
    // setUserAgent appends its argument to this prefix. Outside SDK mode onCreate calls Init,
    // which gives "Cling_android/java 1.4/ClingAndroidApp". In SDK mode userAgent stays null
    // unless setUserAgent is called.
    private final String userAgentPrefix = "Cling_android/java 1.4/";
    private String userAgent = null;
    // Returned by onBind, so bound clients reach this service through ClingBinder.getService.
    private final IBinder binder = new ClingBinder();
    // Counts consecutive NonRepeatableRequestException failures of the image upload at the head of
    // the queue; the tenth failure drops that upload.
    private int uploadRetryCount = 0;
    private int maxUploadRetry = 10;
    // Becomes true as soon as a main request is launched. addRequest starts the queue only when
    // the new request is the sole entry or this flag is false. After a success the flag can stay
    // true with an empty queue, but the next addRequest still starts the queue because that
    // request makes the size 1.
    private boolean requestInProgress = false;

    // Worker body for the main queue, run on a new thread for each request. It sends requestUrl
    // and requestBody, reads the JSON status and handles the session codes. It applies known
    // replies to local state by URL prefix, then removes the head, starts the next request and
    // calls the listener. The head stays queued until its reply is handled, so a scheduled retry
    // resends the same request.
    Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            requestInProgress = true;
            // The head is only peeked here. It stays queued while it is sent, so that a retry or a
            // token refresh can resend it.
            ServerRequest current = requestQueue.peek();
            if (current != null) {
                String url = current.url;
                if (url != null && url.equals(requestUrl)) {
                    LogUtil.logInfo(TAG, "try to request url: " + requestUrl);
                }
            }
            // With no network or an empty body, control falls through to retryFailedRequest at the
            // end. Upload URLs are then retried after a delay; any other head is dropped with
            // onNetworkFailed(request, null).
            if (!DisplayUtils.isNetworkAvailable()) {
                LogUtil.logInfo(TAG, "Network is down!!!");
            } else if (requestBody != null && requestBody.getBytes() != null && requestBody.getBytes().length > 0) {
                // Only spaces are escaped here; any other character in the URL must already be
                // encoded by whoever built it.
                requestUrl = requestUrl.replace(" ", "%20");
                int timeout;
                // Timeout example: a URL starting with the base plus auth/email/login gets 180000
                // ms, one starting with file/picture/upload gets 60000 ms, and any other gets
                // 30000 ms.
                if (requestUrl.startsWith(mServerBaseUrl + "auth/email/login")) {
                    timeout = NETWORK_TIMEOUT_LOGIN;
                } else if (requestUrl.startsWith(mServerBaseUrl + "file/picture/upload")) {
                    timeout = NETWORK_TIMEOUT_LONG;
                } else {
                    timeout = NETWORK_TIMEOUT_SHORT;
                }
                connectTimeout = timeout;
                readTimeout = timeout;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Every request property must be set before getOutputStream, which opens the
                    // connection. Setting one afterwards throws IllegalStateException.
                    setRequestHeaders(connection);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(requestBody.getBytes());
                    outputStream.flush();
                    outputStream.close();
                    // A non-200 HTTP code is not retried: the head is removed, its listener gets
                    // onNetworkFailed with the code, and the next request starts.
                    if (connection.getResponseCode() != 200) {
                        LogUtil.logWarning(TAG, "request(%s) response code is %d", requestUrl, connection.getResponseCode());
                        connection.disconnect();
                        requestInProgress = false;
                        if (requestQueue != null) {
                            ServerRequest failed = requestQueue.poll();
                            if (failed != null) {
                                ResponseListener listener = failed.listener;
                                if (listener != null) {
                                    listener.onNetworkFailed(failed, connection.getResponseCode());
                                }
                            }
                            start();
                        }
                        return;
                    }
                    byte[] bytes = DisplayUtils.readStream(connection.getInputStream());
                    connection.disconnect();
                    if (bytes.length <= 0 && requestQueue != null) {
                        requestQueue.poll();
                        start();
                    }
                    requestBody = null;
                    String result = new String(bytes);
                    LogUtil.logInfo(TAG, "result = %s", result);
                    // A reply that is not JSON throws here and goes to handleRequestFailure, which
                    // may retry an upload or drop the head. resultMap holds the same reply
                    // converted by JsonUtil.parseToMap, for the listeners and for the branches
                    // below.
                    JSONObject json = new JSONObject(result);
                    HashMap resultMap = new HashMap<>();
                    JsonUtil.parseToMap(json, resultMap, null);
                    String[] urlAndResult = new String[]{requestUrl, result};
                    // The application status is read from StatusCode for the file/oss/token reply
                    // and from status_code for every other reply. A missing field throws and takes
                    // the failure path.
                    String status = json.getString(requestUrl.contains("file/oss/token") ? "StatusCode" : "status_code");
                    LogUtil.logInfo(TAG, "Status: " + status + ", mRequestUrl is: " + requestUrl);
                    // Statuses 4000 and 4004 end the session: the whole queue is dropped without
                    // calling any listener, and a logout broadcast is sent.
                    if (status.equals("4000") || status.equals("4004")) {
                        if (requestQueue != null) {
                            requestQueue.clear();
                        }
                        postLogoutBroadcast();
                        return;
                    }
                    // Statuses 4001, 4002, 4003 and 4005 refresh the access token when a request
                    // token is held, and log out otherwise. The refresh is sent through
                    // start(String, Map), outside the queue, while the failed request stays at the
                    // head. When auth/token then succeeds, its branch calls start(), and the head
                    // is rebuilt with the new token and sent again.
                    if (status.equals("4001") || status.equals("4002") || status.equals("4003") || status.equals("4005")) {
                        if (DeviceState.getInstance().requestToken != null && DeviceState.getInstance().requestToken.length() > 0) {
                            float latitude = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
                            float longitude = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
                            // Stored coordinates greater than 180 are sent as 0 in the refresh
                            // request.
                            float lat = latitude > 180.0F ? 0.0F : latitude;
                            float lng = longitude > 180.0F ? 0.0F : longitude;
                            Map<String, Object> tokenParams = new HashMap<>();
                            tokenParams.put("request_token", DeviceState.getInstance().requestToken);
                            tokenParams.put("lat", String.valueOf(lat));
                            tokenParams.put("lng", String.valueOf(lng));
                            LogUtil.logInfo(TAG, "request token available, refreshing access token");
                            start("getAccessToken", tokenParams);
                            return;
                        }
                        postLogoutBroadcast();
                        return;
                    }
                    LogUtil.logInfo(TAG, "request url: " + requestUrl + ", base URL: " + mServerBaseUrl);
                    // Token reply. A status of 200 stores the access token in DeviceState.userName
                    // and in the profile, and sets sensorReady. startNetworkAccess needs
                    // sensorReady, userName and requestToken before it sends any call that
                    // requires login.
                    if (requestUrl.startsWith(mServerBaseUrl + "auth/token")) {
                        if (status.equals("200")) {
                            Map data = (Map) resultMap.get("data");
                            String accessToken = DisplayUtils.getString(data, "access_token");
                            DeviceState.getInstance().userName = accessToken;
                            LogUtil.logInfo(TAG, "access token received");
                            DeviceState.getInstance().sensorReady = true;
                            ClingSharedPreferenceUtil.getInstance().setLoginFlag(true);
                            DeviceState.getInstance().getProfile().accessToken = accessToken;
                            DeviceState.getInstance().getProfile().lastTimestamp = DateUtils.getNowSeconds();
                            // cling_id is used only when it arrived as a String. It is then
                            // written to DeviceState.hardwareVersion and the profile's deviceId,
                            // and passed to DisplayUtils.setClingId.
                            Object clingId = data.get("cling_id");
                            if (clingId instanceof String) {
                                DeviceState.getInstance().hardwareVersion = (String) clingId;
                                DeviceState.getInstance().hardwareVersion = (String) clingId;
                                DisplayUtils.setClingId((String) clingId);
                                DeviceState.getInstance().getProfile().deviceId = (String) clingId;
                                LogUtil.logInfo(TAG, DeviceState.getInstance().hardwareVersion);
                            }
                            Object clingIds = data.get("cling_ids");
                            if (clingIds != null && clingIds instanceof String[]) {
                                DeviceState.getInstance().names = (String[]) clingIds;
                            }
                            // An absent or empty heart_mac leaves the stored heartMac unchanged.
                            String heartMac = DisplayUtils.getString(data, "heart_mac");
                            if (heartMac != null && heartMac.length() > 0) {
                                DeviceState.getInstance().heartMac = heartMac;
                            }
                        } else if (current != null) {
                            ResponseListener listener = current.listener;
                            if (listener != null) {
                                listener.onNetworkFailed(current, urlAndResult[1]);
                            }
                        }
                        if (requestQueue == null || current == null) {
                            return;
                        }
                        LogUtil.logInfo(TAG, "mRequestName: " + current.requestName);
                        // A getAccessToken request queued through addRequest finishes here. It is
                        // removed, the next request is started, and its listener gets the map,
                        // plus the raw text when onResponse(map) returns false.
                        if (current.requestName.equals("getAccessToken")) {
                            requestQueue.poll();
                            start();
                            ResponseListener listener = current.listener;
                            if (listener != null && !listener.onResponse(current, resultMap)) {
                                listener.onResponse(current, urlAndResult[1]);
                            }
                            return;
                        }
                        // Any other head is the request that triggered the refresh. start()
                        // rebuilds its URL and body with the new access token and sends it again.
                        start();
                        return;
                    }
                    // Login and sign-up replies. A status of 200 stores request_token and userid;
                    // a missing field throws and takes the failure path. A device id that
                    // ClingBindCache holds for that user fills hardwareVersion and the profile's
                    // deviceId only where they are still null.
                    if (requestUrl.startsWith(mServerBaseUrl + "auth/email/login") || requestUrl.startsWith(mServerBaseUrl + "auth/SignUp")) {
                        if (status.equals("200")) {
                            String dataString = json.getString("data");
                            JSONObject data = new JSONObject(dataString);
                            String requestToken = data.getString("request_token");
                            int userId = data.getInt("userid");
                            DeviceState.getInstance().requestToken = requestToken;
                            DeviceState.getInstance().getProfile().requestToken = requestToken;
                            DeviceState.getInstance().getProfile().userid = userId;
                            ClingSharedPreferenceUtil.getInstance().setCurrentUserId(userId);
                            String boundClingId = ClingBindCache.getInstance().getClingId(userId);
                            if (boundClingId != null && boundClingId.length() > 0) {
                                if (DeviceState.getInstance().hardwareVersion == null) {
                                    DeviceState.getInstance().hardwareVersion = boundClingId;
                                }
                                if (DeviceState.getInstance().hardwareVersion == null) {
                                    DeviceState.getInstance().hardwareVersion = boundClingId;
                                }
                                if (DeviceState.getInstance().getProfile().deviceId == null) {
                                    DeviceState.getInstance().getProfile().deviceId = boundClingId;
                                }
                                DisplayUtils.setClingId(boundClingId);
                            }
                        } else {
                            LogUtil.logInfo(TAG, "request: %s, result: %s", urlAndResult[0], urlAndResult[1]);
                            ResponseListener listener = current.listener;
                            if (listener != null) {
                                listener.onNetworkFailed(current, urlAndResult[1]);
                            }
                        }
                        if (requestQueue == null || current == null) {
                            return;
                        }
                        // Only signInRequest and signUpRequest heads are removed and answered
                        // here; any other head is sent again by start().
                        if (current.requestName.equals("signInRequest") || current.requestName.equals("signUpRequest")) {
                            requestQueue.poll();
                            start();
                            ResponseListener listener = current.listener;
                            if (listener != null && !listener.onResponse(current, resultMap)) {
                                listener.onResponse(current, urlAndResult[1]);
                            }
                            return;
                        }
                        start();
                        return;
                    }
                    // Logout reply, for any status other than the session codes above. Tokens,
                    // session, stored login and profile are cleared and the queue is emptied, so
                    // no queued listener, including the logout request's own, is called.
                    if (requestUrl.startsWith(mServerBaseUrl + "auth/logout")) {
                        DeviceState deviceState = DeviceState.getInstance();
                        deviceState.userName = null;
                        deviceState.requestToken = null;
                        deviceState.resetSession();
                        ClingSharedPreferenceUtil.getInstance().removeLoginNamePass();
                        UserInfoDao.clearTokens(DeviceState.getInstance().getProfile().username);
                        deviceState.getProfile().clear();
                        deviceState.resetSession();
                        requestQueue.clear();
                        requestInProgress = false;
                        return;
                    }
                    // Any other non-200 status: an activity or chart upload is retried after a
                    // delay and stays at the head. Other requests are removed, the next is
                    // started, and onNetworkFailed receives the parsed map.
                    if (!status.equals("200")) {
                        LogUtil.logDebug(TAG, "cling network failed with status : " + status + ", response: " + resultMap.toString());
                        if (!shouldRetry()) {
                            ServerRequest failed = requestQueue.poll();
                            start();
                            if (failed != null) {
                                ResponseListener listener = failed.listener;
                                if (listener != null) {
                                    listener.onNetworkFailed(failed, resultMap);
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // Only the first goal in the list is used. It becomes DeviceState.currentGoal
                    // when its day starts today or later, and it is saved to DailyGoalCache in
                    // either case.
                    if (requestUrl.startsWith(mServerBaseUrl + "data/getgoal?")) {
                        Object data = resultMap.get("data");
                        if (data instanceof ArrayList) {
                            ArrayList goals = (ArrayList) data;
                            if (goals != null && goals.size() > 0) {
                                List goalList = new ArrayList<>();
                                DayGoals goal = new DayGoals((Map) goals.get(0));
                                goalList.add(goal);
                                if (goal.dayBeginTime >= DateUtils.getTodayBeginSeconds()) {
                                    DeviceState.getInstance().currentGoal = new DayGoals(goal.dayBeginTime, goal.sleepGoal, goal.stepsGoal, goal.caloriesGoal);
                                }
                                DailyGoalCache.getInstance().saveAll(goalList);
                            }
                        }
                    } else if (requestUrl.startsWith(mServerBaseUrl + "user/profile/get?")) {
                        Object data = resultMap.get("data");
                        if (data instanceof Map) {
                            Map profileMap = (Map) data;
                            LogUtil.logInfo(TAG, "mapProfile is " + profileMap.toString());
                            UserProfile profile = new UserProfile(profileMap);
                            DeviceState deviceState = DeviceState.getInstance();
                            LogUtil.logInfo(TAG, "ld.getUserId() " + deviceState.getUserId());
                            LogUtil.logInfo(TAG, "userprofile.mMemberId " + profile.status);
                            if (deviceState.getSharedHelper() == null || deviceState.getSharedHelper().status == 0
                                    || deviceState.getSharedHelper().status == profile.status) {
                                LogUtil.logInfo(TAG, "begin setmUserProfile  ");
                                deviceState.setSharedHelper(profile);
                                deviceState.setHelper(new UserProfile(profileMap));
                                DisplayUtils.onUserProfileUpdated();
                            }
                            if (profile.status == DeviceState.getInstance().getSharedHelper().status) {
                                DeviceState.getInstance().getProfile().userProfile = result;
                                DeviceState.getInstance().getProfile().isDefault = 1;
                                UserInfoDao.saveUserInfo(DeviceState.getInstance().getProfile());
                            }
                        } else if (current != null) {
                            ResponseListener listener = current.listener;
                            if (listener != null) {
                                listener.onNetworkFailed(current, "data invalid");
                            }
                        }
                    } else if (!requestUrl.startsWith(mServerBaseUrl + "data/activityStats2?access_token")
                            && !requestUrl.startsWith(mServerBaseUrl + "data/activitystats2?access_token")) {
                        // Minute upload accepted: fetchMaxTime becomes the stored last upload
                        // time, and doMinuteDatasUpload may queue the next batch. That batch is
                        // offered while the finished head is still queued, so it waits; the
                        // start() at the common completion sends it after the poll.
                        if (requestUrl.startsWith(mServerBaseUrl + "data/activity2?access_token")) {
                            ClingSharedPreferenceUtil.getInstance().setLastUploadTime(fetchMaxTime);
                            LogUtil.logInfo(TAG, "minute data: uploading done. set lastUploadTime %d(%s)", fetchMaxTime,
                                    DateUtils.formatDateTimeMinutes(fetchMaxTime));
                            doMinuteDatasUpload();
                        } else if (requestUrl.startsWith(mServerBaseUrl + "data/chart/set?")) {
                            LogUtil.logInfo(TAG, "Uploading daytotal!~~");
                            ClingSharedPreferenceUtil.getInstance().setLastUploadDayTotalTime(lastUploadDaytotal * 1000L);
                            doDayTotalDatasUpload();
                        } else if (requestUrl.startsWith(mServerBaseUrl + "data/addbubble?")) {
                            LogUtil.logInfo(TAG, "uploadSports Successfully");
                            ClingSharedPreferenceUtil.getInstance().setLastUploadSportTime(DateUtils.getNowMillis() / 1000L - 120L);
                        } else if (requestUrl.startsWith(mServerBaseUrl + "data/getbubble?")) {
                            Object data = resultMap.get("data");
                            if (data instanceof Map) {
                                ArrayList days = DisplayUtils.getArrayList((Map) data, "datas");
                                if (days != null && days.size() > 0) {
                                    for (Map dayBubble : (ArrayList<Map>) days) {
                                        LogUtil.logInfo(TAG, "getbubble arrMapDaysBubble.size: " + days.size() + " mapDayBubble:"
                                                + dayBubble.toString());
                                        ArrayList bubbles = DisplayUtils.getArrayList(dayBubble, "bubbles");
                                        if (bubbles != null && bubbles.size() > 0) {
                                            for (Map bubble : (ArrayList<Map>) bubbles) {
                                                if (bubble != null) {
                                                    DisplayUtils.saveBubble(new SportSummary(bubble));
                                                }
                                            }
                                            continue;
                                        }
                                        DailyDetaildatalengthflag = false;
                                    }
                                } else {
                                    DailyDetaildatalengthflag = false;
                                }
                            } else {
                                DailyDetaildatalengthflag = false;
                            }
                        } else if (requestUrl.startsWith(mServerBaseUrl + "data/chart/get?access_token")) {
                            Object data = resultMap.get("data");
                            if (DisplayUtils.isNewServer()) {
                                Object outer = resultMap.get("data");
                                if (outer instanceof Map) {
                                    data = ((Map) outer).get("data");
                                }
                            }
                            if (data instanceof ArrayList) {
                                ArrayList dayTotals = (ArrayList) data;
                                if (dayTotals.size() > 0) {
                                    DailyTotaldatelengthflag = true;
                                    Iterator iterator = dayTotals.iterator();
                                    ArrayList records = null;
                                    while (iterator.hasNext()) {
                                        Map dayTotal = (Map) iterator.next();
                                        HealthRecord record = new HealthRecord(dayTotal);
                                        if (records == null) {
                                            records = new ArrayList<>();
                                        }
                                        records.add(record);
                                    }
                                    if (records != null) {
                                        DatabaseHelper.getInstance().saveDaySummaries(records);
                                        records.clear();
                                    }
                                    LogUtil.logInfo(TAG, "savedailytotaltodb is ok");
                                } else {
                                    DailyTotaldatelengthflag = false;
                                }
                            } else {
                                DailyTotaldatelengthflag = false;
                            }
                        } else if (requestUrl.startsWith(mServerBaseUrl + "social/HealthFive/get?")) {
                            LogUtil.logInfo(TAG, "get HealthFive is in");
                            JSONArray jsonArray = json.getJSONArray("data");
                            LogUtil.logInfo(TAG, "Health5 data in networkservice is " + jsonArray.toString());
                        } else if (requestUrl.startsWith(mServerBaseUrl + "sos/emergency/get?")) {
                            ArrayList contacts = (ArrayList) ((Map) resultMap.get("data")).get("contact");
                            DatabaseHelper db = DatabaseHelper.getInstance();
                            db.clearContacts();
                            if (contacts != null && contacts.size() > 0) {
                                for (Map contact : (ArrayList<Map>) contacts) {
                                    db.addContactModel(new ContactInfo(contact));
                                }
                            }
                        } else if (requestUrl.startsWith(mServerBaseUrl + "health/index/detail?")) {
                            Map data = (Map) resultMap.get("data");
                            DailyHealthRecord detail = new DailyHealthRecord(data);
                            DatabaseHelper db = DatabaseHelper.getInstance();
                            db.saveHealthIndexDetail(detail);
                            if (detail.time < DateUtils.getTodayBeginSeconds()) {
                                TimeLevelIndex index = new TimeLevelIndex(detail);
                                db.saveHealthIndexSummary(db.getWritableDatabase(), index);
                            }
                        } else if (!requestUrl.startsWith(mServerBaseUrl + "health/index/calendar?")) {
                            if (requestUrl.startsWith(mServerBaseUrl + "health/index/pager?")) {
                                Map data = (Map) resultMap.get("data");
                                if (data != null) {
                                    // Each index entry becomes a TimeLevelIndex, and the list is
                                    // saved in one call; a missing or empty list saves nothing.
                                    ArrayList indexs = (ArrayList) data.get("indexs");
                                    if (indexs != null && indexs.size() > 0) {
                                        ArrayList indexList = new ArrayList<>();
                                        for (Map index : (ArrayList<Map>) indexs) {
                                            indexList.add(new TimeLevelIndex(index));
                                        }
                                        DatabaseHelper.getInstance().saveHealthIndexSummaries(indexList);
                                    }
                                }
                            } else if (requestUrl.startsWith(mServerBaseUrl + "user/device/remove")) {
                                LogUtil.logInfo(TAG, "Clear bind Clingid");
                                DeviceState.getInstance().getProfile().deviceId = null;
                                UserInfoDao.clearClingId(DeviceState.getInstance().getProfile().username);
                            } else if (requestUrl.startsWith(mServerBaseUrl + "file/updatecling?access_token")) {
                                Map data = (Map) resultMap.get("data");
                                if (data != null) {
                                    UpdateInfo firmware = new UpdateInfo(data);
                                    if (DisplayUtils.isNewServer()) {
                                        LogUtil.logInfo(TAG, "Cloud firmware is " + firmware.toString());
                                        DeviceState.getInstance().updateInfo = firmware;
                                    } else if (DisplayUtils.isNewerFirmware(firmware.version)) {
                                        DeviceState.getInstance().updateInfo = firmware;
                                    }
                                }
                            } else if (requestUrl.startsWith(mServerBaseUrl + "trink/status?access_token")) {
                                Map data = (Map) resultMap.get("data");
                                DisplayUtils.getInteger(data, "userid").intValue();
                                DisplayUtils.getInteger(data, "totalcount").intValue();
                                Iterator iterator = ((ArrayList) DisplayUtils.cast(data.get("status"))).iterator();
                                ArrayList records = null;
                                while (iterator.hasNext()) {
                                    Map statusMap = (Map) iterator.next();
                                    if (statusMap != null) {
                                        DisplayUtils.getInteger(statusMap, "userid").intValue();
                                        DisplayUtils.getLong(statusMap, "begintime").longValue();
                                        DisplayUtils.getLong(statusMap, "connect").longValue();
                                        ArrayList trails = (ArrayList) DisplayUtils.cast(statusMap.get("trails"));
                                        if (trails != null) {
                                            for (Map trail : (ArrayList<Map>) trails) {
                                                AddressModel record = new AddressRecord(trail);
                                                if (record.timeStamp < DeviceState.getInstance().recordCreationTime) {
                                                    if (records == null) {
                                                        records = new ArrayList<>();
                                                    }
                                                    records.add(record);
                                                }
                                            }
                                        }
                                    }
                                }
                                DisplayUtils.saveAlarmConnectionStatus(records, true);
                            } else if (requestUrl.startsWith(mServerBaseUrl + "trink/report?access_token") && current != null) {
                                Object tag = current.tag;
                                if (tag != null) {
                                    ArrayList ids = (ArrayList) DisplayUtils.cast(tag);
                                    if (ids != null) {
                                        DatabaseHelper.getInstance().markConnectionsUploaded(ids, true);
                                    }
                                }
                            }
                        }
                    } else {
                        // Minute data is written only when the request has no tag, or its
                        // IntHolder tag equals the current user id, so a fetch made for another
                        // user does not reach the local minute table. If any minute falls on
                        // today, today's day total is rebuilt and observers are notified.
                        Object tag;
                        if (current == null || (tag = current.tag) == null
                                || ((IntHolder) DisplayUtils.cast(tag)).value == DeviceState.getInstance().getUserId()) {
                            Object data = resultMap.get("data");
                            if (data instanceof Map) {
                                Object minuteList = ((Map) data).get("activityminutedata");
                                if (minuteList instanceof List) {
                                    List list = (List) minuteList;
                                    long todayBegin = DateUtils.getTodayBeginSeconds();
                                    Iterator iterator = list.iterator();
                                    ArrayList minuteDatas = null;
                                    boolean todayUpdated = false;
                                    while (iterator.hasNext()) {
                                        Map minuteMap = (Map) iterator.next();
                                        MinuteData minuteData = new MinuteData(minuteMap);
                                        if (minuteDatas == null) {
                                            minuteDatas = new ArrayList<>();
                                        }
                                        minuteDatas.add(minuteData);
                                        if (minuteData.minuteTimestamp >= todayBegin) {
                                            todayUpdated = true;
                                        }
                                    }
                                    if (minuteDatas != null) {
                                        DatabaseHelper.getInstance().saveMinuteDataSafe(minuteDatas);
                                        LogUtil.logInfo(TAG, "isTodayDataUpdated is " + todayUpdated);
                                        if (todayUpdated) {
                                            DisplayUtils.getDayTotalRecord(todayBegin);
                                            DisplayUtils.notifyTodayDataUpdated();
                                        }
                                        minuteDatas.clear();
                                    } else {
                                        LogUtil.logInfo(TAG, "arrMin == null");
                                    }
                                }
                            }
                        }
                    }
                    // Common completion: the head is removed and the next request is started
                    // before the listener runs, so the listener may run while the next request is
                    // in flight.
                    if (requestQueue == null) {
                        return;
                    }
                    ServerRequest finished = requestQueue.poll();
                    start();
                    if (finished == null) {
                        return;
                    }
                    LogUtil.logInfo(TAG, "Network succeed for url: %s, result: %s", urlAndResult[0],
                            result.substring(0, result.length() > 1000 ? 1000 : result.length() - 1));
                    if (finished.params != null) {
                        LogUtil.logInfo(TAG, "Network succeed for request: %s", finished.params.toString());
                    }
                    // Listener protocol: onResponse(request, map) is called first, and
                    // onResponse(request, text) follows only when it returns false. An exception
                    // thrown by either call is reported to the same listener through
                    // onNetworkFailed.
                    ResponseListener listener = finished.listener;
                    String finishedUrl;
                    if (listener == null || (finishedUrl = urlAndResult[0]) == null) {
                        return;
                    }
                    int length = finishedUrl.length();
                    try {
                        if (length <= 0 || listener.onResponse(finished, resultMap)) {
                            return;
                        }
                        listener.onResponse(finished, urlAndResult[1]);
                        return;
                    } catch (Exception e) {
                        if (finished.listener != null) {
                            LogUtil.logError(TAG, "onresponse exception for request: " + finished.requestName
                                    + "\nexception: " + e.toString());
                            finished.listener.onNetworkFailed(finished, e);
                        }
                        return;
                    }
                } catch (Exception | OutOfMemoryError e) {
                    handleRequestFailure(e);
                }
                return;
            } else {
                LogUtil.logInfo(TAG, "request body is empty!!!");
            }
            retryFailedRequest();
        }
    };

    // Worker for the header-only queue. Each run removes one request before sending it, so there
    // is no retry. The request is an empty POST whose extras become headers, sent through Apache
    // HttpClient with the shared timeouts. startSimple runs before the listener, so the next
    // request starts at once.
    Runnable simpleRequestRunnable = new Runnable() {
        @Override
        public void run() {
            if (simpleRequestQueue != null && simpleRequestQueue.size() >= 1) {
                ServerRequest request = simpleRequestQueue.poll();
                String url = request.url;
                // A request without a URL is dropped without a callback.
                if (url == null) {
                    startSimple();
                    return;
                }
                request.url = url.replace(" ", "%20");
                LogUtil.logInfo(TAG, "simple try to request url: " + request.url);
                if (request.url != null && request.url.length() > 0) {
                    try {
                        HttpPost method = new HttpPost(request.url);
                        HttpClient httpclient = new DefaultHttpClient();
                        Map extras = request.extras;
                        if (extras != null) {
                            // Every extras value must be a String. Any other type throws
                            // ClassCastException, which lands in the catch below and reaches the
                            // listener through onNetworkFailed.
                            for (String key : (Set<String>) extras.keySet()) {
                                method.addHeader(key, (String) request.extras.get(key));
                            }
                        }
                        httpclient.getParams().setParameter("http.connection.timeout", Integer.valueOf(connectTimeout));
                        httpclient.getParams().setParameter("http.socket.timeout", Integer.valueOf(readTimeout));
                        // Every request builds a new DefaultHttpClient with its own cookie store,
                        // so no cookies carry over between simple requests.
                        HttpClientParams.setCookiePolicy(httpclient.getParams(), "compatibility");
                        HttpResponse response = httpclient.execute(method);
                        LogUtil.logInfo(TAG, "simple network status: %d ", Integer.valueOf(response.getStatusLine().getStatusCode()));
                        // Only status 200 counts as success. The listener then gets the raw
                        // HttpResponse and must read its entity itself.
                        if (response.getStatusLine().getStatusCode() == 200) {
                            LogUtil.logInfo(TAG, "simple Network succeed for url: " + request.url);
                            startSimple();
                            if (request.listener != null) {
                                request.listener.onSimpleResponse(request, response);
                            }
                        } else {
                            LogUtil.logInfo(TAG, "simple Network failed for url: " + request.url + ", response: " + response.getStatusLine().getReasonPhrase());
                            startSimple();
                            if (request.listener != null) {
                                request.listener.onNetworkFailed(request, String.valueOf(response.getStatusLine().getStatusCode()));
                            }
                        }
                    } catch (Exception e) {
                        // The failure callback runs only when simpleRequestQueue is non-null,
                        // which holds after onCreate.
                        if (simpleRequestQueue != null) {
                            startSimple();
                            if (request.listener != null) {
                                LogUtil.logDebug(TAG, "simple network failed with exception for request: " + request.requestName);
                                request.listener.onNetworkFailed(request, e);
                            }
                        }
                        LogUtil.logDebug(TAG, "simple network failed with exception: " + e);
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // Download worker. It removes one request and rejects a null URL, the text "null", or a URL of
    // four characters or fewer. It sends http and https URLs to their download methods; other
    // schemes are dropped silently. It always starts the next download afterwards, so queued
    // downloads run one after another.
    private Runnable fileDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            if (fileDownloadQueue != null) {
                if (fileDownloadQueue.size() >= 1) {
                    ServerRequest request = fileDownloadQueue.poll();
                    String url = request.url;
                    if (url == null || url.compareToIgnoreCase("null") == 0 || request.url.length() <= 4) {
                        startFileDownload();
                        return;
                    }
                    if ((request.url = request.url.replace(" ", "%20")).startsWith("http://")) {
                        doHttpFileDownload(request);
                    } else if (request.url.startsWith("https://")) {
                        doHttpsFileDownload(request);
                    }
                }
                startFileDownload();
            }
        }
    };

    // Binder handed to clients in onBind; getService returns this running service instance.
    public class ClingBinder extends Binder {
        public ClingNetWorkService getService() {
            return ClingNetWorkService.this;
        }
    }

    // Adds the app headers to a connection before it connects. Cling-Time and Cling-Pass use the
    // same timestamp value, which makePassToken folds into the token. If the package lookup fails,
    // no header at all is set, because every setRequestProperty call sits inside the try.
    private void setRequestHeaders(URLConnection conn) {
        udid = DisplayUtils.getUdid(this);
        if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0) {
            udid = defaultUdid;
        }
        PackageManager pm = getPackageManager();
        try {
            String currentVersion = pm.getPackageInfo(getPackageName(), 0).versionName;
            long timestamp = DateUtils.getNowSeconds();
            String passToken = makePassToken(udid, timestamp, currentVersion);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Cling-MId", udid);
            conn.setRequestProperty("Cling-Time", String.valueOf(timestamp));
            conn.setRequestProperty("Cling-M", Build.MODEL);
            conn.setRequestProperty("Cling-AV", currentVersion);
            conn.setRequestProperty("Cling-Pass", passToken);
            conn.setRequestProperty("User-Agent", this.userAgent);
            conn.setRequestProperty("Cling-Agent", this.userAgent);
            // x-user-ip is sent only to the new server, and only when DisplayUtils.getUserIp has a
            // value.
            if (DisplayUtils.isNewServer() && DisplayUtils.getUserIp(this) != null) {
                LogUtil.logInfo(TAG, "x-user-ip:" + DisplayUtils.getUserIp(this));
                conn.setRequestProperty("x-user-ip", DisplayUtils.getUserIp(this));
            }
            // SDK builds mark themselves with the Cling-Third header and add the app id when
            // registerApp supplied one.
            if (DisplayUtils.SDK_ENABLE) {
                conn.setRequestProperty("Cling-Third", "SDK");
                if (appId != null && appId.length() > 0) {
                    conn.setRequestProperty("Cling-AppId", appId);
                }
            }
            LogUtil.logInfo(TAG, conn.getRequestProperties().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Failure callback that tolerates nulls: it does nothing when the request or its listener is
    // null.
    private void notifyNetworkFailed(ServerRequest request, Object ex) {
        if (request != null) {
            ResponseListener listener = request.listener;
            if (listener != null) {
                listener.onNetworkFailed(request, ex);
            }
        }
    }

    // A worker thread starts only when the queue holds exactly one entry; with more queued, the
    // running worker already chains the next through startSimple.
    private void startSimpleIfSingle() {
        if (this.simpleRequestQueue.size() == 1) {
            startSimple();
        }
    }

    // Builds the Cling-Pass header value. In SDK mode it hashes, with DisplayUtils.hashString, the
    // Base64 (NO_WRAP) form of one string joining udid, a fixed salt, time and app version.
    // Otherwise it joins Base64(udid), a fixed salt and Base64(time), hashes that, Base64-encodes
    // the hash without padding or wrapping, and upper-cases it with Locale.US; the app version
    // plays no part there. A null udid yields null.
    private String makePassToken(String deviceUdid, long currentUTCTime, String nativeFullVersion) {
        if (deviceUdid == null) {
            return null;
        }
        if (DisplayUtils.SDK_ENABLE) {
            return DisplayUtils.hashString(Base64.encodeToString(("udid:" + deviceUdid + "#salt:" + "SDK_SALT_PLACEHOLDER" + "#time:" + currentUTCTime + "#av:" + nativeFullVersion).getBytes(), 2));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Base64.encodeToString(deviceUdid.getBytes(), 2));
        sb.append("-SALT_PLACEHOLDER-");
        sb.append(Base64.encodeToString(String.valueOf(currentUTCTime).getBytes(), 2));
        String rawString = sb.toString();
        return Base64.encodeToString(DisplayUtils.hashString(rawString).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP).toUpperCase(Locale.US);
    }

    // Builds the outer JSON envelope for a main request: udid, timestamp in seconds, time-zone
    // offset from DateUtils.getOffsetFromEast8, the inner body, language, app version as
    // "name(code)", signature and clientVersion. The signature covers the plain body and the same
    // timestamp string, so encrypting the body does not change it. Returns null when the package
    // lookup fails.
    private Map buildRequestParams(String body, String sUrl) {
        udid = DisplayUtils.getUdid(this);
        if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0) {
            udid = defaultUdid;
        }
        PackageManager pm = getPackageManager();
        Map map = null;
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            String currentVersion = pi.versionName + "(" + pi.versionCode + ")";
            String lang = DisplayUtils.getLanguage();
            // Only zh-CN and zh-TW are passed through; every other language is sent as en-us.
            if (!lang.equals("zh-CN") && !lang.equals("zh-TW")) {
                lang = "en-us";
            }
            String timestamp = String.valueOf(DateUtils.getNowSeconds());
            map = new HashMap<>();
            map.put("udid", udid);
            map.put("timestamp", timestamp);
            map.put("tz", String.valueOf(DateUtils.getOffsetFromEast8()));
            map.put("request_body", encryptRequestBody(body, sUrl));
            // Both branches send the same fields, except that the new server also gets empty appid
            // and third fields.
            if (DisplayUtils.isNewServer()) {
                map.put("lang", lang);
                map.put("av", currentVersion);
                map.put("signature", createSignatureWithParamString(body, timestamp));
                map.put("version", clientVersion);
                map.put("appid", "");
                map.put("third", "");
            } else {
                map.put("lang", lang);
                map.put("av", currentVersion);
                map.put("signature", createSignatureWithParamString(body, timestamp));
                map.put("version", clientVersion);
            }
            LogUtil.logInfo(TAG, "dev tz timestamp is " + timestamp);
            if (DisplayUtils.SDK_ENABLE) {
                String id = appId;
                if (id != null) {
                    map.put("AppId", id);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return map;
    }

    private String encryptRequestBody(String body, String serverUrl) {
        // SDK check and firmware requests carry an RSA-encrypted body
        if (DisplayUtils.SDK_ENABLE && serverUrl != null && (serverUrl.contains("sdk/checked") || serverUrl.contains("sdk/firmware")) && !TextUtils.isEmpty(body)) {
            // The public key is rebuilt before each encryption, so RsaUtil holds it even when
            // nothing else has set one.
            initRsaKey();
            body = RsaUtil.encrypt(body);
        }
        return body;
    }

    // Turns the timeline bubbles between the two times into one upload entry for the day of
    // timeIntervalStart. Null entries are skipped. It returns null when the set is null or has no
    // usable bubble, so the caller can leave that day out.
    private Map buildDayBubbleMap(long timeIntervalStart, long timeIntervalEnd) {
        Set setBubble = DisplayUtils.getTimelineBubbles(timeIntervalStart, timeIntervalEnd, false);
        if (setBubble == null) {
            LogUtil.logInfo(TAG, "doSportsDatasDayBubble() no timeline bubble");
            return null;
        }
        ArrayList arrUpload = new ArrayList<>();
        for (SportSummary ss : (Set<SportSummary>) setBubble) {
            if (ss == null) {
                continue;
            }
            arrUpload.add(ss.toMap());
        }
        if (arrUpload.size() <= 0) {
            LogUtil.logInfo(TAG, String.format("doSportsDatasDayBubble() arrMap is 0, startDayTime=%d, endDayTime=%d",
                    Long.valueOf(timeIntervalStart), Long.valueOf(timeIntervalEnd)));
            return null;
        }
        Map map = new HashMap<>();
        map.put("bubbles", arrUpload);
        map.put("range", 120);
        map.put("sleeprange", 600);
        map.put("activityrange", 300);
        map.put("time", DateUtils.getDayBeginSeconds(timeIntervalStart));
        return map;
    }

    // Builds the RSA public key from two fixed Base64 strings and installs it in RsaUtil. A
    // failure is only printed, and RsaUtil keeps whatever key it had.
    private void initRsaKey() {
        try {
            RsaUtil.setPublicKey(RsaUtil.buildPublicKey("rITn9xq6q+9GXvQUSN7hv9xhRBqGHAbn+VFqmEGGri0kniMKbZHjAxA7MM1ITlDvE61hZqxNBy4jIJpk8dODporjbTjmvyeWdjgEy6esehyToh6lsZMwFWPKddfY5pl+7uuNWgj2hVhOEIVIqUpg1wq61paNd8KU/MlwMt7CTX0=",
                    "AQAB"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Computes the HMAC-SHA1 of value keyed by key, both as UTF-8, and returns it as Base64
    // without line wrapping. Any exception yields an empty string, so a signature can come back
    // empty instead of the call failing.
    private static String hmacSha1(String key, String value) {
        String result = "";
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            result = Base64.encodeToString(mac.doFinal(value.getBytes("UTF-8")), 2);
        } catch (Exception e) {
        }
        return result;
    }

    // Plain-http download through Apache HttpClient, with only the User-Agent set. On 200, an
    // image URL's bytes are cached as both thumbnail and full image and passed to
    // onFileDownloadResponse; any other file passes the unread HttpResponse to onSimpleResponse. A
    // non-200 status calls nothing, and errors reach onNetworkFailed.
    private void doHttpFileDownload(ServerRequest request) {
        HttpClient httpclient = new DefaultHttpClient();
        String url = request.url;
        if (url != null) {
            LogUtil.logInfo(TAG, "new request url: %s", url);
        }
        HttpGet get = new HttpGet(request.url);
        HttpProtocolParams.setUserAgent(httpclient.getParams(), this.userAgent);
        try {
            HttpResponse response = httpclient.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                if (ImageCache.isImageFile(request.url)) {
                    byte[] data = EntityUtils.toByteArray(response.getEntity());
                    ImageCache.saveThumbnails(request.url, data);
                    ImageCache.saveImageCache2(request.url, data);
                    ResponseListener listener = request.listener;
                    if (listener != null) {
                        listener.onFileDownloadResponse(request, data);
                    }
                    return;
                }
                ResponseListener listener = request.listener;
                if (listener != null) {
                    listener.onSimpleResponse(request, response);
                }
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            notifyNetworkFailed(request, ex);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            notifyNetworkFailed(request, ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            notifyNetworkFailed(request, ex);
        }
    }

    // https download with the app headers and the shared timeouts. Only an image URL answered with
    // 200 produces a callback, onFileDownloadResponse, and its bytes also go into the image cache.
    // A non-200 code is only logged, and errors reach onNetworkFailed.
    private void doHttpsFileDownload(ServerRequest request) {
        LogUtil.logInfo(TAG, "httpsFileDownload url: %s", request.url);
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(request.url).openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // Only the known file servers are accepted
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    LogUtil.logInfo(ClingNetWorkService.TAG, "NetWork hostname is " + hostname);
                    String[] allowedHosts = {"203.0.113.30", "files1.example", "203.0.113.31", "files2.example",
                            "files3.example"};
                    if (TextUtils.isEmpty(hostname)) {
                        return false;
                    }
                    boolean bRet = Arrays.asList(allowedHosts).contains(hostname);
                    LogUtil.logInfo(ClingNetWorkService.TAG, "HostnameVerifier bRet " + bRet);
                    return Arrays.asList(allowedHosts).contains(hostname);
                }
            });
            setRequestHeaders(conn);
            conn.setConnectTimeout(this.connectTimeout);
            conn.setReadTimeout(this.readTimeout);
            if (conn.getResponseCode() == 200) {
                if (ImageCache.isImageFile(request.url)) {
                    byte[] data = DisplayUtils.readStream(conn.getInputStream());
                    ImageCache.saveThumbnails(request.url, data);
                    ImageCache.saveImageCache2(request.url, data);
                    ResponseListener listener = request.listener;
                    if (listener != null) {
                        listener.onFileDownloadResponse(request, data);
                    }
                }
                return;
            }
            LogUtil.logWarning(TAG, "HttpsGet: request(%s) response code is %d", request.url, conn.getResponseCode());
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            notifyNetworkFailed(request, ex);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            notifyNetworkFailed(request, ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            notifyNetworkFailed(request, ex);
        }
    }

    // Decides whether the current main request is retried; only minute uploads and chart uploads
    // qualify, while their count is at most 5. The retry is a delayed start() of the same head
    // after count seconds: the first after 1000 ms and the sixth after 6000 ms. A seventh failure
    // returns false, and the caller drops the request.
    private boolean shouldRetry() {
        boolean ret = false;
        int seq = 0;
        if (this.activityRetryCount <= 5 && this.requestUrl.startsWith(mServerBaseUrl + "data/activity2?access_token")) {
            ret = true;
            this.activityRetryCount++;
            seq = this.activityRetryCount;
        } else if (this.chartRetryCount <= 5 && this.requestUrl.startsWith(mServerBaseUrl + "data/chart/set")) {
            ret = true;
            this.chartRetryCount++;
            seq = this.chartRetryCount;
        }
        if (ret) {
            LogUtil.logInfo(TAG, "retry: %s, times:%d", this.requestUrl, Integer.valueOf(seq));
            this.handler.postDelayed(this.retryRunnable, (long) (seq * 1000));
        }
        return ret;
    }

    // Queues a social post of a finished day's totals. It needs a record whose beginTime lies
    // after a fixed lower-bound timestamp and before today, a shared profile whose
    // privacy.autoPostHealthTotal is non-zero, and a server that is not in local mode. The post
    // carries the profile's status as userid and the record's map as todayTotal.
    private void sendDayTotalComment(HealthRecord hr) {
        UserProfile up;
        if (hr != null && hr.beginTime > 1388505600L && hr.beginTime < DateUtils.getTodayBeginSeconds() && (up = DeviceState.getInstance().getSharedHelper()) != null && up.privacy.autoPostHealthTotal != 0) {
            try {
                Map<String, Object> feedMap = new HashMap<>();
                feedMap.put("replytoid", -1);
                feedMap.put("type", 1);
                feedMap.put("content", String.format(Locale.US, "%s Statistics", DateUtils.formatMonthDay(hr.beginTime, "-")));
                feedMap.put("time", Long.valueOf(DateUtils.getNowSeconds()));
                feedMap.put("userid", Integer.valueOf(up.status));
                feedMap.put("replycommentid", 0);
                feedMap.put("replyuserid", 0);
                feedMap.put("security", 0);
                feedMap.put("todayTotal", hr.toMap());
                if (!DisplayUtils.isLocalServerMode()) {
                    addRequest(new ServerRequest("sendComment", feedMap, null));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Fetches the device's public IP as text on a new thread, using WebHttpGet, which sends no app
    // headers. The listener gets the text through onResponse(null, text); the text is null when
    // the HTTP code is not 200, and the literal "failed" after an IOException.
    private void requestExternalIpAddress(final ResponseListener listener) {
        LogUtil.logInfo(TAG, "HttpGet: requestExternalIpAddress entered");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ClingNetWorkService.this.WebHttpGet("http://ipv4.icanhazip.com");
                    if (listener != null) {
                        listener.onResponse((ServerRequest) null, result);
                    }
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onResponse((ServerRequest) null, "failed");
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Failure path shared by requestRunnable and retryFailedRequest. When shouldRetry schedules a
    // retry, nothing else happens and the head stays queued. Otherwise the in-progress flag is
    // cleared, the head is removed, the next request is started, and onNetworkFailed gets the
    // exception, which is null for a lost network or an empty body.
    private void handleRequestFailure(Throwable ex) {
        if (ex != null) {
            ex.printStackTrace();
        }
        if (!shouldRetry()) {
            this.requestInProgress = false;
            if (this.requestQueue != null) {
                ServerRequest request = this.requestQueue.poll();
                start();
                if (request != null && request.listener != null) {
                    LogUtil.logDebug(TAG, "cling network failed with exception for request: " + request.requestName);
                    request.listener.onNetworkFailed(request, ex);
                }
            }
            if (ex != null) {
                LogUtil.logWarning(TAG, "cling network failed with exception: %s, ex: %s, cause: %s, msg: %s", this.requestUrl, ex, ex.getCause(), ex.getMessage());
            }
        }
    }

    // Stage-1 requests carry a Bitmap. requestType 0 compresses it as PNG and any other value as
    // JPEG. A request that is not stage 1, has no bitmap or fails to compress is removed without a
    // callback, and the next one is started.
    private void uploadImageRequest(ServerRequest request) {
        if (request != null && request.stage == 1) {
            Bitmap mBitmap = request.bitmap;
            int mImageType = request.requestType;
            if (mBitmap != null) {
                Bitmap.CompressFormat pictureFormat = mImageType == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                byte[] bitmapBuffer = DisplayUtils.compressBitmap(mBitmap, pictureFormat);
                if (bitmapBuffer != null) {
                    doUploadImage(mImageType, bitmapBuffer, request);
                    return;
                }
            }
        }
        this.requestQueue.poll();
        start();
    }

    // Uploads the compressed image with ImageUploader, on the thread that called
    // startNetworkAccess. Success removes the head and resets the retry count. A
    // NonRepeatableRequestException keeps the head, and start() uploads it again at once, up to
    // ten tries in all. The tenth failure, or any other exception, removes it.
    private void doUploadImage(int mImageType, byte[] bitmapBuffer, ServerRequest request) {
        try {
            udid = DisplayUtils.getUdid(this);
            if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0) {
                udid = defaultUdid;
            }
            ImageUploader.upload(mImageType, bitmapBuffer, udid, clientVersion, request);
            if (this.requestQueue != null) {
                this.requestQueue.poll();
                start();
            }
            this.uploadRetryCount = 0;
            return;
        } catch (NonRepeatableRequestException e) {
            e.printStackTrace();
            if (++this.uploadRetryCount >= this.maxUploadRetry) {
                this.uploadRetryCount = 0;
                if (this.requestQueue != null) {
                    this.requestQueue.poll();
                }
                start();
                return;
            }
            LogUtil.logInfo(TAG, "upload image retry again");
            if (this.requestQueue == null) {
                return;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            if (this.requestQueue == null) {
                return;
            }
            this.requestQueue.poll();
        }
        start();
    }

    // Progress broadcast that carries the upload cursor, in seconds, under the timestamp key.
    private void sendUploadingBroadcast(long lastUploadTime, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(KEY_BROADCAST_TIMESTAMP, lastUploadTime);
        sendBroadcast(intent);
    }

    // Announces a new server. The domain and IP extras come from the lookup reply; onCreate sends
    // the stored base URL as both.
    private void sendDomainIpBroadcast(String domain, String ipaddr) {
        Intent intent = new Intent(ACTION_NETWORK_DOMAIN_IP_NAME);
        intent.putExtra(KEY_BROADCAST_DOMAIN_NAME, domain);
        intent.putExtra(KEY_BROADCAST_IP_ADDRESS, ipaddr);
        sendBroadcast(intent);
    }

    // Failure without an exception object, used when the network is down or the body is empty.
    private void retryFailedRequest() {
        handleRequestFailure((Throwable) null);
    }

    // Asks the address server which API server to use. The lookup URL carries the client IP, or
    // "::1" when none is known, plus ver=1 when test is true. The reply is fetched on a new
    // high-priority thread. A status of 200 with a suggested server stores its ip, or its domain
    // when the ip is empty, as the last used domain and makes it mServerBaseUrl. Every other
    // outcome broadcasts ACTION_GET_NETWORK_DOMAIN_FAILED and calls listener.onNetworkFailed(null,
    // null).
    private void updateServerAddress(String ip, boolean test, final ResponseListener listener) {
        LogUtil.logInfo(TAG, "HttpGet: updateServerAddress entered");
        final String url = "https://203.0.113.20/plus/iplocation?ip=" + (TextUtils.isEmpty(ip) ? "::1" : ip) + "&ver=" + (test ? 1 : 0);
        LogUtil.logInfo(TAG, "HttpGet: request(%s)", url);
        strHongKongUrl = url;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ClingNetWorkService.this.httpGetAuto(url);
                    boolean bServerUpdated = false;
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        HashMap mapResult = new HashMap<>();
                        JsonUtil.parseToMap(json, mapResult, null);
                        LogUtil.logInfo(TAG, "HttpGet: request got result map: %s", mapResult);
                        if (DisplayUtils.getInteger(mapResult, "status").intValue() == 200) {
                            Map mapServer = DisplayUtils.getMap(mapResult, "data");
                            ServerInfo server = new ServerInfo(mapServer);
                            if (server.suggestServer != null) {
                                ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
                                if (!TextUtils.isEmpty(server.suggestServer.ip)) {
                                    LogUtil.logInfo(TAG, "setLastUpdatedServerDomain 01");
                                    cspu.setLastUsedServerDomain(server.suggestServer.ip);
                                    bServerUpdated = true;
                                } else if (!TextUtils.isEmpty(server.suggestServer.domain)) {
                                    LogUtil.logInfo(TAG, "setLastUpdatedServerDomain 02");
                                    cspu.setLastUsedServerDomain(server.suggestServer.domain);
                                    bServerUpdated = true;
                                }
                                if (bServerUpdated) {
                                    ClingNetWorkService.this.sendDomainIpBroadcast(server.suggestServer.domain, server.suggestServer.ip);
                                    LogUtil.logInfo(TAG, "getLastUpdatedServerDomain 02");
                                    // The base URL is read back from preferences, so it is exactly
                                    // the stored ip or domain text; requests are built by
                                    // appending paths to it.
                                    ClingNetWorkService.mServerBaseUrl = cspu.getLastUsedServerDomain();
                                    LogUtil.logInfo(TAG, "HttpGet: request(%s) got server domain: %s", url, ClingNetWorkService.mServerBaseUrl);
                                }
                            }
                        }
                    }
                    if (!bServerUpdated) {
                        ClingNetWorkService.this.sendBroadcast(new Intent(ACTION_GET_NETWORK_DOMAIN_FAILED));
                        if (listener != null) {
                            listener.onNetworkFailed((ServerRequest) null, (Object) null);
                        }
                    }
                    // Setting keepAlive marks the address as checked, so checkServerDomain starts
                    // no new lookup while mServerBaseUrl is non-empty.
                    DeviceState.getInstance().keepAlive = true;
                } catch (JSONException e) {
                    ClingNetWorkService.this.sendBroadcast(new Intent(ACTION_GET_NETWORK_DOMAIN_FAILED));
                    if (listener != null) {
                        listener.onNetworkFailed((ServerRequest) null, (Object) null);
                    }
                    e.printStackTrace();
                } catch (IOException e2) {
                    ClingNetWorkService.this.sendBroadcast(new Intent(ACTION_GET_NETWORK_DOMAIN_FAILED));
                    if (listener != null) {
                        listener.onNetworkFailed((ServerRequest) null, (Object) null);
                    }
                    e2.printStackTrace();
                }
                // In every case the updating flag is cleared, and start() sends any requests
                // queued while the lookup ran.
                LogUtil.logInfo(TAG, "HttpGet: finished for request(%s)", url);
                ClingNetWorkService.serverDomainUpdating = false;
                ClingNetWorkService.this.start();
            }
        });
        // 10 is Thread.MAX_PRIORITY, the highest priority a Java thread can request.
        thread.setPriority(10);
        thread.start();
    }

    // https GET with the app headers, the shared timeouts and the static host-name allow-list.
    // Returns the body text, or null for a non-200 code or no data.
    private String httpsGetRequest(String url) throws IOException {
        LogUtil.logInfo(TAG, "cling Https Get: ClingHttpsGet entered(%s)", url);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        conn.setHostnameVerifier(hostnameVerifier);
        setRequestHeaders(conn);
        conn.setConnectTimeout(this.connectTimeout);
        conn.setReadTimeout(this.readTimeout);
        if (conn.getResponseCode() != 200) {
            LogUtil.logWarning(TAG, "HttpsGet: request(%s) response code is %d", url, Integer.valueOf(conn.getResponseCode()));
            conn.disconnect();
            return null;
        }
        byte[] data = DisplayUtils.readStream(conn.getInputStream());
        conn.disconnect();
        if (data != null) {
            String result = new String(data);
            LogUtil.logInfo(TAG, "cling Https Get: request(%s) got result: %s", url, result);
            return result;
        }
        return null;
    }

    // Picks https or plain http by a case-insensitive scheme test; an empty URL returns null
    // without making a request.
    private String httpGetAuto(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.toLowerCase().startsWith("https://")) {
            return httpsGetRequest(url);
        }
        return ClingHttpGet(url);
    }

    // Queues a download, exactly as the two-argument form does with start set to true.
    public synchronized void addFileDownloadRequest(ServerRequest request) {
        addFileDownloadRequest(request, true);
    }

    // Queues a main request; this works only after onCreate has created the queue. When 64
    // requests are already queued, the new one is dropped without a callback. The queue is started
    // when the request is the only entry or nothing is in flight.
    public synchronized void addRequest(ServerRequest request) {
        LogUtil.logInfo(TAG, "addRequest() entered, request:%s, queue size=%d", request.requestName, Integer.valueOf(this.requestQueue == null ? 0 : this.requestQueue.size()));
        if (this.requestQueue.offer(request)) {
            LogUtil.logInfo(TAG, "requestQueue offer request entered, size=" + this.requestQueue.size());
            if (this.requestQueue.size() == 1 || !this.requestInProgress) {
                start();
            }
        }
    }

    // Queues a header-only request unless one with the same URL, ignoring case, is already
    // waiting. A null request or a duplicate only restarts the worker, and only when exactly one
    // entry is waiting.
    public synchronized void addSimpleRequest(ServerRequest request) {
        if (request == null) {
            startSimpleIfSingle();
            return;
        }
        LogUtil.logInfo(TAG, "addSimpleRequest() entered, request: " + request.requestName);
        if (this.simpleRequestQueue.size() > 0) {
            for (ServerRequest queued : this.simpleRequestQueue) {
                if (queued.url.equalsIgnoreCase(request.url)) {
                    startSimpleIfSingle();
                    return;
                }
            }
        }
        if (this.simpleRequestQueue.offer(request)) {
            LogUtil.logInfo(TAG, "requestSimpleQueue offer request entered, size=" + this.simpleRequestQueue.size());
            startSimpleIfSingle();
        }
    }

    // Starts a server-address lookup when needed and reports whether requests may go ahead. It
    // returns true when there is no network, in SDK mode, while a lookup runs, or when keepAlive
    // is set and mServerBaseUrl is non-empty. Otherwise it sets serverDomainUpdating, chains
    // requestExternalIpAddress into updateServerAddress, and returns false.
    public boolean checkServerDomain(final ResponseListener listener) {
        LogUtil.logInfo(TAG, "HttpGet: checkServerDomain entered");
        if (!DisplayUtils.isNetworkAvailable()) {
            return true;
        }
        if (!DisplayUtils.SDK_ENABLE && !serverDomainUpdating) {
            if (TextUtils.isEmpty(mServerBaseUrl)) {
                LogUtil.logInfo(TAG, "TextUtils.isEmpty(mServerBaseUrl) is " + TextUtils.isEmpty(mServerBaseUrl));
            } else {
                LogUtil.logInfo(TAG, "TextUtils.isEmpty(mServerBaseUrl) is false and mServerBaseUrl is " + mServerBaseUrl);
            }
            LogUtil.logInfo(TAG, "mbIsServerDomainUpdated is " + DeviceState.getInstance().keepAlive);
            if (!DeviceState.getInstance().keepAlive || TextUtils.isEmpty(mServerBaseUrl)) {
                LogUtil.logInfo(TAG, "HttpGet: sever domain is empty");
                // Set before the lookup starts, so a second call while it runs returns true at
                // once.
                serverDomainUpdating = true;
                requestExternalIpAddress(new ResponseListener() {
                    @Override
                    public void onFileDownloadResponse(ServerRequest request, Object object) {
                    }

                    @Override
                    public void onNetworkFailed(ServerRequest request, Object exception) {
                        // Without an external IP the lookup still runs, using the empty-IP
                        // default.
                        ClingNetWorkService.this.updateServerAddress((String) null, !DisplayUtils.USE_API_SERVER, listener);
                    }

                    @Override
                    public void onResponse(ServerRequest request, String result) {
                        if (result != null) {
                            LogUtil.logInfo(ClingNetWorkService.TAG, "httpGet: external ip: " + result);
                            // The echoed IP ends with a newline, which would otherwise end up
                            // inside the lookup URL.
                            result = result.replace("\n", "");
                        }
                        ClingNetWorkService.this.updateServerAddress(result, !DisplayUtils.USE_API_SERVER, listener);
                    }

                    @Override
                    public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
                        return false;
                    }

                    @Override
                    public boolean onResponse(ServerRequest request, HashMap map) {
                        return false;
                    }
                });
                return false;
            }
        }
        return true;
    }

    // Queues downloadDayTotal (data/chart/get); userid is the shared profile's status field.
    // requestRunnable stores the day totals from the reply before the listener is called.
    public void doDayTotalDataDownload(long begintime, long endtime, String type, ResponseListener listener) {
        Map<String, String> mapDownload = new HashMap<>();
        mapDownload.put("userid", String.valueOf(DeviceState.getInstance().getSharedHelper().status));
        mapDownload.put("begintime", String.valueOf(begintime));
        mapDownload.put("endtime", String.valueOf(endtime));
        mapDownload.put("type", type);
        ServerRequest request = new ServerRequest("downloadDayTotal", mapDownload, listener);
        try {
            LogUtil.logInfo(TAG, "doDayTotalDataDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Queues getHealthFive (social/HealthFive/get) for one page; the list reaches only the
    // listener.
    public void doHealthFiveDataDownload(int pagesize, int pageindex, ResponseListener listener) {
        Map<String, String> mapDownload = new HashMap<>();
        mapDownload.put("pagesize", String.valueOf(pagesize));
        mapDownload.put("pageindex", String.valueOf(pageindex));
        ServerRequest request = new ServerRequest("getHealthFive", mapDownload, listener);
        try {
            LogUtil.logInfo(TAG, "doHealthFiveDataDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Queues getSportsBubbleData (data/getbubble). Times are formatted with Locale.US so the
    // digits stay ASCII whatever the device locale, and the bubbles in the reply are saved before
    // the listener runs.
    public void doSportsDatasBubbleDownload(long begintime, long endtime, ResponseListener listener) {
        Map<String, String> mapDownload = new HashMap<>();
        mapDownload.put("userid", String.valueOf(DeviceState.getInstance().getSharedHelper().status));
        mapDownload.put("starttime", String.format(Locale.US, "%d", Long.valueOf(begintime)));
        mapDownload.put("endtime", String.format(Locale.US, "%d", Long.valueOf(endtime)));
        LogUtil.logInfo(TAG, "doSportsDatasBubbleDownload mapDownload is " + mapDownload.toString());
        ServerRequest request = new ServerRequest("getSportsBubbleData", mapDownload, listener);
        try {
            LogUtil.logInfo(TAG, "doSportsDatasBubbleDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Queues getSportsData with the range split into one-day nodes. The do-while always yields at
    // least one node. Begin 0 and end 172800 give [0,86400] and [86400,172800]; an end equal to
    // begin still gives [0,86400]; a span of 90000 gives two nodes, the last ending at 172800,
    // past the requested end.
    public void doSportsDatasDownload(long begintime, long endtime, ResponseListener listener) {
        List<Map> listTimeNode = new ArrayList<>();
        Map<String, Object> mapDownload = new HashMap<>();
        MemberProfile mUserProfile = DeviceState.getInstance().getSharedHelper();
        long diff = endtime - begintime;
        do {
            LogUtil.logInfo(TAG, "long begintime is " + begintime);
            Map<String, String> mapTimeNode = new HashMap<>();
            mapTimeNode.put("starttime", String.format(Locale.US, "%d", Long.valueOf(begintime)));
            begintime += 86400L;
            mapTimeNode.put("endtime", String.format(Locale.US, "%d", Long.valueOf(begintime)));
            listTimeNode.add(mapTimeNode);
            diff -= 86400L;
        } while (diff > 0L);
        mapDownload.put("userid", String.valueOf(mUserProfile.status));
        mapDownload.put("type", String.valueOf(0));
        mapDownload.put("timenodes", listTimeNode);
        LogUtil.logInfo(TAG, "doSportsDatasDownload mapDownload is " + mapDownload.toString());
        ServerRequest request = new ServerRequest("getSportsData", mapDownload, listener);
        try {
            LogUtil.logInfo(TAG, "doSportsDatasDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Works like requestExternalIpAddress, but asks a service that returns IP details as JSON
    // text; the listener parses the text.
    public void requestExternalIpInfo(final ResponseListener listener) {
        LogUtil.logInfo(TAG, "HttpGet: requestExternalIpInfo entered");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ClingNetWorkService.this.WebHttpGet("http://ip-api.com/json");
                    if (listener != null) {
                        listener.onResponse((ServerRequest) null, result);
                    }
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onResponse((ServerRequest) null, "failed");
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Queues submitCrashReport (notice/crashreport). That name is not among the calls
    // startNetworkAccess allows without login, so when there is no access token the whole queue is
    // cleared and a logout broadcast is sent.
    public void sendCrashReport(int mUserId, String mAccount, String nickName, long currentUTCTime, String mVersion, String deviceInfo, String systemInfo, String crashReport, ResponseListener listener) {
        Map<String, Object> mapCrashReport = new HashMap<>();
        mapCrashReport.put("userid", Integer.valueOf(mUserId));
        mapCrashReport.put("name", mAccount);
        mapCrashReport.put("nickname", nickName);
        mapCrashReport.put("timestamp", Long.valueOf(currentUTCTime));
        mapCrashReport.put("appver", mVersion);
        mapCrashReport.put("devver", deviceInfo);
        mapCrashReport.put("iosver", systemInfo);
        mapCrashReport.put("content", crashReport);
        ServerRequest request = new ServerRequest("submitCrashReport", mapCrashReport, null);
        try {
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Queues sendEmergencySosMsg only when local contacts exist and at least one of them is
    // switched on. Otherwise nothing is sent, and the listener is never called.
    public void sendSosMsg(String strMessage, String strContact, ResponseListener listener) {
        ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
        ArrayList arrContact = DatabaseHelper.getInstance().getContacts();
        if (arrContact != null && arrContact.size() > 0) {
            Map<String, Object> mapParams = new HashMap<>();
            mapParams.put("userid", Integer.valueOf(DeviceState.getInstance().getSharedHelper().status));
            mapParams.put("name", strMessage);
            float longitude = cspu.getLastUserLongitude();
            float latitude = cspu.getLastUserLatitude();
            String addr = cspu.getLastAddress();
            // A stored address of three characters or fewer is replaced by DisplayUtils.getAddress
            // for the last coordinates, and cached for later messages.
            if (addr == null || addr.length() <= 3) {
                addr = DisplayUtils.getAddress(latitude, longitude);
                if (addr != null) {
                    cspu.setLastAddress(addr);
                }
            }
            if (addr != null) {
                mapParams.put("address", addr);
            }
            // Out-of-range coordinates, a longitude above 180 or a latitude above 90, are left out
            // of the message.
            if (longitude <= 180.0f) {
                mapParams.put("lng", Float.valueOf(longitude));
            }
            if (latitude <= 90.0f) {
                mapParams.put("lat", Float.valueOf(latitude));
            }
            ArrayList<Map> arrContacts = null;
            for (ContactInfo contact : (ArrayList<ContactInfo>) arrContact) {
                if (contact.onOff) {
                    Map map = contact.toMap();
                    if (map != null) {
                        if (arrContacts == null) {
                            arrContacts = new ArrayList<>();
                        }
                        arrContacts.add(map);
                    }
                }
            }
            if (arrContacts != null) {
                mapParams.put("contact", arrContacts);
                ServerRequest request = new ServerRequest("sendEmergencySosMsg", mapParams, listener);
                try {
                    addRequest(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Entry point used after every finished, failed or retried request. It marks
    // DeviceState.keepAlive and runs startNetworkAccess, which sends the head of the main queue if
    // there is one.
    public synchronized void start() {
        LogUtil.logInfo(TAG, "DisplayUtils.SDK_ENABLE is " + DisplayUtils.SDK_ENABLE);
        LogUtil.logInfo(TAG, "ClingData.getInstance().mbIsServerDomainUpdated is " + DeviceState.getInstance().keepAlive);
        DeviceState.getInstance().keepAlive = true;
        if (!DisplayUtils.SDK_ENABLE && !DeviceState.getInstance().keepAlive) {
            return;
        }
        startNetworkAccess();
    }

    // Starts a background download of a fixed data URL through startDownloadFile, which hands the
    // listener to FileDownloader.
    public void startDownloadAlmanac(final FileDownloader.DownloadListener listener) {
        double latitude = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
        double longitude = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
        if (!(latitude < -90.0)) {
            int latitudeCompare = latitude > 90.0 ? 1 : latitude == 90.0 ? 0 : -1;
        }
        if (!(longitude < -180.0)) {
            int longitudeCompare = longitude > 180.0 ? 1 : longitude == 180.0 ? 0 : -1;
        }
        LogUtil.logInfo(TAG, "try to get almanac from url: "
                + "http://online-live1.services.u-blox.com/GetOnlineData.ashx?token=UBLOX_TOKEN_PLACEHOLDER;gnss=gps,glo,qzss;datatype=eph");
        startDownloadFile("http://online-live1.services.u-blox.com/GetOnlineData.ashx?token=UBLOX_TOKEN_PLACEHOLDER;gnss=gps,glo,qzss;datatype=eph",
                listener);
    }

    // Wraps one record in a list for uploadAlarmConnectionStatusList; a null record is ignored.
    public void uploadAlarmConnectionStatus(AddressRecord record, ResponseListener listener) {
        if (record != null) {
            ArrayList<AddressRecord> arrConn = new ArrayList<>();
            arrConn.add(record);
            uploadAlarmConnectionStatusList(arrConn, listener);
        }
    }

    // Queues uploadAlarmConnectionStatus (trink/report) for a logged-in user id above 0. Each
    // record's map goes into data and its timestamp into the request tag, which the trink/report
    // success branch uses to mark those records uploaded. tz is taken from the last record and
    // applies to the whole batch.
    public void uploadAlarmConnectionStatusList(ArrayList<AddressRecord> arrConnection, ResponseListener listener) {
        if (arrConnection != null && arrConnection.size() > 0) {
            int mMemberId = DeviceState.getInstance().getUserId();
            if (mMemberId > 0) {
                ArrayList<Map> arrData = new ArrayList<>();
                ArrayList<Long> arrIds = new ArrayList<>();
                long tz = 0;
                for (AddressRecord conn : arrConnection) {
                    arrData.add(conn.toMap());
                    arrIds.add(Long.valueOf(conn.timeStamp));
                    tz = conn.timezone;
                }
                Map<String, Object> mapAllData = new HashMap<>();
                mapAllData.put("userid", Integer.valueOf(mMemberId));
                mapAllData.put("tz", Long.valueOf(tz));
                mapAllData.put("data", arrData);
                ServerRequest request = new ServerRequest("uploadAlarmConnectionStatus", mapAllData, listener);
                request.tag = DisplayUtils.cast(arrIds);
                try {
                    addRequest(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Locks the service, then the download queue. A new request starts a worker only when it is
    // the sole entry, since a running worker chains the next. A null request just restarts the
    // worker when anything is waiting. A full queue drops the request silently.
    public synchronized void addFileDownloadRequest(ServerRequest request, boolean start) {
        synchronized (this.fileDownloadQueue) {
            if (request != null) {
                if (this.fileDownloadQueue.offer(request)) {
                    LogUtil.logInfo(TAG, "requestFileDownloadQueue offer request entered, size=" + this.fileDownloadQueue.size());
                    if (this.fileDownloadQueue.size() == 1) {
                        startFileDownload();
                    }
                }
                return;
            }
            if (this.fileDownloadQueue.size() >= 1) {
                startFileDownload();
            }
        }
    }

    // Downloads one day's total: begin and end are both the start of the day that contains
    // begintime.
    public void doDayTotalDataDownload(long begintime, String type, ResponseListener listener) {
        long dayBegin = DateUtils.getDayBeginSeconds(begintime);
        doDayTotalDataDownload(dayBegin, dayBegin, type, listener);
    }

    // Works like the range form, but the EntryList items are sent unchanged as timenodes, so they
    // must already be start/end maps.
    public void doSportsDatasDownload(EntryList list, ResponseListener listener) {
        List<Map> listTimeNode = new ArrayList<>();
        Map<String, Object> mapDownload = new HashMap<>();
        MemberProfile mUserProfile = DeviceState.getInstance().getSharedHelper();
        List items = list.getItems();
        mapDownload.put("userid", String.valueOf(mUserProfile.status));
        mapDownload.put("type", String.valueOf(0));
        mapDownload.put("timenodes", items);
        LogUtil.logInfo(TAG, "doSportsDatasDownload mapDownload is " + mapDownload.toString());
        ServerRequest request = new ServerRequest("getSportsData", mapDownload, listener);
        try {
            LogUtil.logInfo(TAG, "doSportsDatasDownload is added");
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fills the crash report with the shared profile's id, account and nickname, the app version
    // as "name(code)" (or "null" when unknown), the device info, and an OS line with model, SDK
    // level and release.
    public void sendCrashReport(String crashReport) {
        String currentVersion;
        MemberProfile mUserProfile = DeviceState.getInstance().getSharedHelper();
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            currentVersion = pi.versionName + "(" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            currentVersion = "null";
        }
        String deviceInfo = DeviceState.getInstance().getDeviceInfo().toString();
        String systemInfo = "Android: \nProduct Model: " + Build.MODEL + ", SDK: " + Build.VERSION.SDK_INT + ", Ver: "
                + Build.VERSION.RELEASE;
        sendCrashReport(mUserProfile.status, mUserProfile.memberAccount, mUserProfile.nickname, DateUtils.getNowMillis() / 1000L, currentVersion, deviceInfo, systemInfo, crashReport, (ResponseListener) null);
    }

    // Sends a request immediately on a new thread, outside the queue. Only getAccessToken
    // (auth/token, with no access token), uploadImage and submitCrashReport get a path; any other
    // name posts to the bare base URL. It overwrites the requestUrl and requestBody that a queued
    // request may be using, and requestRunnable handles the reply by URL, treating the queue head
    // as the current request.
    @Deprecated
    public void start(String mRequestName, Map<String, Object> mapParams) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson mGson = builder.create();
        String mType;
        if (mRequestName.equals("getAccessToken")) {
            mType = "auth/token";
        } else if (mRequestName.equals("uploadImage")) {
            mType = "file/picture/upload?access_token=" + DeviceState.getInstance().userName;
        } else if (!mRequestName.equals("submitCrashReport")) {
            mType = "";
        } else {
            mType = "notice/crashreport?access_token=" + DeviceState.getInstance().userName;
        }
        this.requestUrl = mServerBaseUrl + mType;
        String gsonServerMessage = mGson.toJson(mapParams);
        udid = DisplayUtils.getUdid(this);
        if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0) {
            udid = defaultUdid;
        }
        try {
            Map reqMap = buildRequestParams(gsonServerMessage, this.requestUrl);
            this.requestBody = new JSONObject(reqMap).toString();
            new Thread(this.requestRunnable).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startDownloadAlmanac(String url, FileDownloader.DownloadListener listener) {
        LogUtil.logInfo(TAG, "try to get almanac from url: " + url);
        startDownloadFile(url, listener);
    }

    // Signs a request body with HMAC-SHA1. Outside SDK mode the signed text is
    // clientVersion|Base64(udid)|timestamp|iv|body, with a fixed secret. In SDK mode it is
    // appId|udid|clientVersion|timestamp|iv|body, keyed by appSecret. Example: clientVersion
    // "Android", udid "abc", timestamp "100" and body "{}" give "Android|YWJj|100|", then the
    // fixed iv, "|" and "{}".
    public static String createSignatureWithParamString(String body, String timestamp) {
        StringBuilder sb;
        String key;
        String secret;
        String iv;
        if (DisplayUtils.SDK_ENABLE) {
            secret = appSecret;
            iv = "SDK_SIGN_IV_PLACEHOLDER";
            if (secret == null) {
                secret = "";
            }
        } else {
            secret = "SIGN_SECRET_PLACEHOLDER";
            iv = "SIGN_IV_PLACEHOLDER";
        }
        if (DisplayUtils.SDK_ENABLE) {
            String appid = appId;
            if (appid == null) {
                appid = "";
            }
            sb = new StringBuilder();
            sb.append(appid);
            sb.append("|");
            sb.append(udid);
            sb.append("|");
            key = clientVersion;
        } else {
            sb = new StringBuilder();
            sb.append(clientVersion);
            sb.append("|");
            key = Base64.encodeToString(udid.getBytes(), 2);
        }
        sb.append(key);
        sb.append("|");
        sb.append(timestamp);
        sb.append("|");
        sb.append(iv);
        sb.append("|");
        sb.append(body);
        return hmacSha1(secret, sb.toString());
    }

    // Older signature form: udid, clientVersion, body and timestamp are concatenated with no
    // separators and signed with a fixed key of their own.
    public static String createSignatureWithParamStringOld(String body, String timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(udid);
        sb.append(clientVersion);
        sb.append(body);
        sb.append(timestamp);
        return hmacSha1("OLD_SIGN_KEY_PLACEHOLDER", sb.toString());
    }

    // Returns the API base address, which is not necessarily the server requests go to; that is
    // mServerBaseUrl.
    public static String getApiServerAddr() {
        return apiServerAddr;
    }

    // Stores the SDK credentials used in headers, envelope and signature. Each request reads them
    // when it is built, so call this before SDK requests are queued.
    public static void registerApp(String id, String secret) {
        appId = id;
        appSecret = secret;
    }

    // Changes apiServerAddr only; mServerBaseUrl keeps its value. onCreate uses apiServerAddr only
    // when no server domain is stored and USE_API_SERVER is set.
    public static void setApiServerAddr(String addr) {
        apiServerAddr = addr;
    }

    /**
     * Once the private-server setting (address and port; the image uploader listens on port + 1) is
     * stored, every request goes there, whatever address was picked at start-up or sign-in.
     */
    public static boolean applyCustomServer() {
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        // An incomplete or absent setting returns false and leaves every address as it is.
        if (prefs == null || !prefs.isEteConfigServerDone()) {
            return false;
        }
        String addr = prefs.getEteConfigServerAddr();
        String port = prefs.getEteConfigServerPort();
        // The port must be all digits so it can be parsed for the uploader. Address "h" with port
        // "8080" gives the base "h:8080/" and the uploader "h:8081/api/direct".
        if (TextUtils.isEmpty(addr) || TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
            return false;
        }
        apiServerAddr = addr + ":" + port + "/";
        mServerBaseUrl = apiServerAddr;
        ImageUploader.setServerUrl(addr + ":" + (Integer.parseInt(port) + 1) + "/api/direct");
        return true;
    }

    // Plain-http GET with the app headers and the shared timeouts. Returns the body text, or null
    // for a non-200 code or no data.
    public String ClingHttpGet(String url) throws IOException {
        LogUtil.logInfo(TAG, "cling HttpGet: ClingHttpGet entered(%s)", url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        setRequestHeaders(conn);
        conn.setConnectTimeout(this.connectTimeout);
        conn.setReadTimeout(this.readTimeout);
        if (conn.getResponseCode() != 200) {
            LogUtil.logWarning(TAG, "HttpGet: request(%s) response code is %d", url, Integer.valueOf(conn.getResponseCode()));
            conn.disconnect();
            return null;
        }
        byte[] data = DisplayUtils.readStream(conn.getInputStream());
        conn.disconnect();
        if (data != null) {
            String result = new String(data);
            LogUtil.logInfo(TAG, "cling HttpGet: request(%s) got result: %s", url, result);
            return result;
        }
        return null;
    }

    // Sets the default user agent; onCreate calls it outside SDK mode.
    public boolean Init() {
        setUserAgent("ClingAndroidApp");
        return true;
    }

    // GET without the app headers, used for the public IP services, so no device id or pass token
    // is sent to them. Returns null for a non-200 code or no data.
    public String WebHttpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(this.connectTimeout);
        conn.setReadTimeout(this.readTimeout);
        if (conn.getResponseCode() != 200) {
            LogUtil.logWarning(TAG, "HttpGet: request(%s) response code is %d", url, Integer.valueOf(conn.getResponseCode()));
            conn.disconnect();
            return null;
        }
        byte[] data = DisplayUtils.readStream(conn.getInputStream());
        conn.disconnect();
        if (data != null) {
            String result = new String(data);
            LogUtil.logInfo(TAG, "web HttpGet: request(%s) got result: %s", url, result);
            return result;
        }
        return null;
    }

    // Drops the queued main requests. A request already being sent still completes and updates
    // local state, but its completion finds the queue empty, so its listener is not called.
    public void clearRequest() {
        if (this.requestQueue != null) {
            this.requestQueue.clear();
        }
    }

    // Walks a day-total cursor from the earliest to the latest stored minute, queuing at most one
    // upload per call; the data/chart/set success branch persists the cursor and calls again.
    // Example with no earlier cursor, earliest minute D0 10:00, latest D2 09:00, today D2: the
    // cursor goes D0 10:00, D1 10:00, then D2 09:00, capped at the latest minute. The record whose
    // beginTime is today's start is queued with the cursor at 09:01; the next call finds the
    // cursor past the latest minute and broadcasts completion.
    public void doDayTotalDatasUpload() {
        while (true) {
            lastUploadDaytotal = ClingSharedPreferenceUtil.getInstance().getLastUploadDayTotalTime() / 1000L;
            lastUploadDaytotal = DisplayUtils.toValidTimestamp(lastUploadDaytotal);
            DatabaseHelper dbh = DatabaseHelper.getInstance();
            long minTime = dbh.getEarliestMinuteTimestamp();
            long maxTime = dbh.getLatestMinuteTimestamp();
            long currentSeconds = DateUtils.getNowSeconds();
            String str = TAG;
            Object[] objArr = new Object[8];
            objArr[0] = DateUtils.formatDateTimeMinutes(lastUploadDaytotal);
            objArr[1] = Long.valueOf(lastUploadDaytotal);
            objArr[2] = DateUtils.formatDateTimeMinutes(minTime);
            objArr[3] = Long.valueOf(minTime);
            objArr[4] = DateUtils.formatDateTimeMinutes(maxTime);
            objArr[5] = Long.valueOf(maxTime);
            objArr[6] = DateUtils.formatDateTimeMinutes(currentSeconds);
            objArr[7] = Long.valueOf(currentSeconds);
            LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d), currentMillis=%s(%d)", objArr));
            // A first minute at or below the fixed lower-bound timestamp counts as no usable
            // minute data, so nothing is uploaded.
            if (minTime <= 1388505600L) {
                return;
            }
            if (lastUploadDaytotal > minTime) {
                // A cursor six or more days ahead of now is not used. The stored cursor is reset
                // to the start of today, and the call ends without an upload.
                if (lastUploadDaytotal >= 518400L + currentSeconds) {
                    LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal overflow.lastUploadDaytotal=%s(%d), currentMillis=%s(%d)", DateUtils.formatDateTimeMinutes(lastUploadDaytotal), Long.valueOf(lastUploadDaytotal), DateUtils.formatDateTimeMinutes(currentSeconds), Long.valueOf(currentSeconds)));
                    lastUploadDaytotal = maxTime - 518400L;
                    ClingSharedPreferenceUtil.getInstance().setLastUploadDayTotalTime(DateUtils.getDayBeginSeconds(currentSeconds) * 1000L);
                    return;
                } else if (DateUtils.getDayBeginSeconds(lastUploadDaytotal) > DateUtils.getDayBeginSeconds(maxTime)) {
                    LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: >: maxTime in database is less than last update time.lastUploadDaytotal=%s(%d), maxTime=%s(%d)", DateUtils.formatDateTimeMinutes(lastUploadDaytotal), Long.valueOf(lastUploadDaytotal), DateUtils.formatDateTimeMinutes(maxTime), Long.valueOf(maxTime)));
                    return;
                } else if (lastUploadDaytotal > maxTime) {
                    sendBroadcast(new Intent(ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL));
                    LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: >: all data updated. lastUploadDaytotal=%s(%d), maxTime=%s(%d)", DateUtils.formatDateTimeMinutes(lastUploadDaytotal), Long.valueOf(lastUploadDaytotal), DateUtils.formatDateTimeMinutes(maxTime), Long.valueOf(maxTime)));
                    return;
                }
            } else {
                // When no cursor lies past the first minute, the walk starts from the earliest
                // stored minute.
                LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal is missing. lastUploadDaytotal=%s(%d), minTime=%s(%d)", DateUtils.formatDateTimeMinutes(lastUploadDaytotal), Long.valueOf(lastUploadDaytotal), DateUtils.formatDateTimeMinutes(minTime), Long.valueOf(minTime)));
                lastUploadDaytotal = minTime;
            }
            HealthRecord hr = DisplayUtils.getDayTotalRecord(lastUploadDaytotal);
            sendUploadingBroadcast(lastUploadDaytotal, ACTION_NETWORK_DAYTOTALDATA_UPLOADING);
            // Advancing: on the latest minute's day the cursor moves one minute past that minute,
            // so the next call finishes. Within a day of it, the cursor is capped at the latest
            // minute. Otherwise it moves forward one day.
            if (DateUtils.getDayBeginSeconds(lastUploadDaytotal) == DateUtils.getDayBeginSeconds(maxTime)) {
                LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: =: lastUploadDaytotal equals maxTime day begin time."));
                lastUploadDaytotal = 60L + maxTime;
            } else if (lastUploadDaytotal + 86400L > maxTime) {
                LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)", DateUtils.formatDateTimeMinutes(lastUploadDaytotal), Long.valueOf(lastUploadDaytotal), DateUtils.formatDateTimeMinutes(minTime), Long.valueOf(minTime), DateUtils.formatDateTimeMinutes(maxTime), Long.valueOf(maxTime)));
                lastUploadDaytotal = maxTime;
            } else {
                LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: <=: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)", DateUtils.formatDateTimeMinutes(lastUploadDaytotal), Long.valueOf(lastUploadDaytotal), DateUtils.formatDateTimeMinutes(minTime), Long.valueOf(minTime), DateUtils.formatDateTimeMinutes(maxTime), Long.valueOf(maxTime)));
                lastUploadDaytotal += 86400L;
            }
            LogUtil.logInfo(str, String.format("doDayTotalDatasUpload: updated: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)", DateUtils.formatDateTimeMinutes(lastUploadDaytotal), Long.valueOf(lastUploadDaytotal), DateUtils.formatDateTimeMinutes(minTime), Long.valueOf(minTime), DateUtils.formatDateTimeMinutes(maxTime), Long.valueOf(maxTime)));
            // A new day-total request starts with a clean retry count.
            this.chartRetryCount = 0;
            // Without an upload map, or on the new server, the call ends. The advanced cursor was
            // not persisted, so the next call reaches this day again.
            if (hr.toUploadMap() == null || DisplayUtils.isNewServer()) {
                return;
            }
            LogUtil.logInfo(str, "doDayTotalDatasUpload: daytotal upload: %s", hr.toUploadMap().toString());
            ServerRequest request = new ServerRequest("uploadDayTotal", hr.toUploadMap(), null);
            try {
                // The comment post is tried for every day the loop reaches, before the
                // today-or-week check; sendDayTotalComment itself posts only days before today.
                sendDayTotalComment(hr);
                boolean isTodayData = hr.beginTime == DateUtils.getTodayBeginSeconds();
                boolean isWeekData = hr.beginTime == DateUtils.getTodayBeginSeconds() - 604800L;
                // Only today and the day one week back are sent; other days are skipped
                if (!isTodayData && !isWeekData) {
                    // A skipped day's advanced cursor is saved in milliseconds, so a later call
                    // does not revisit that day.
                    ClingSharedPreferenceUtil.getInstance().setLastUploadDayTotalTime(lastUploadDaytotal * 1000L);
                    continue;
                }
                addRequest(request);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Uploads minute data in batches of up to 800 entries, starting from the stored cursor. The
    // batch span sets fetchMaxTime, which the data/activity2 success branch saves and which starts
    // the next batch. Once the cursor reaches the current minute or the latest stored minute, day
    // totals are uploaded and ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA is broadcast.
    public void doMinuteDatasUpload() {
        long lastUploadTime = ClingSharedPreferenceUtil.getInstance().getLastUploadTime();
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        // Now is rounded down to a whole minute: at 125 seconds, 125/60 = 2, which gives 120.
        long lastBeginTime = (DateUtils.getNowMillis() / 1000L) / 60L;
        long nowDiffTime = lastBeginTime * 60L;
        long lastUploadTimeAdjusted = DisplayUtils.toValidTimestamp(lastUploadTime);
        long maxTime = dbh.getLatestMinuteTimestamp();
        Intent intent;
        // There is more to send only while the cursor is before both the current minute and the
        // latest stored minute.
        if (lastUploadTimeAdjusted < nowDiffTime && lastUploadTimeAdjusted < maxTime) {
            String str = TAG;
            LogUtil.logInfo(str, String.format("minute data: lastUploadTime=%d(%s)", Long.valueOf(lastUploadTimeAdjusted), DateUtils.formatDateTimeMinutes(lastUploadTimeAdjusted)));
            ArrayList arrUpload = dbh.getMinuteDataFrom(lastUploadTimeAdjusted, 800);
            sendUploadingBroadcast(lastUploadTimeAdjusted, ACTION_NETWORK_MINUTEDATA_UPLOADING);
            if (arrUpload.size() > 0) {
                Collections.sort(arrUpload, this.minuteDataComparator);
                MinuteData mdTail = (MinuteData) arrUpload.get(arrUpload.size() - 1);
                MinuteData mdHead = (MinuteData) arrUpload.get(0);
                LogUtil.logInfo(str, "minute data: upload %d entries, minute data from %d(%s) to %d(%s)", Integer.valueOf(arrUpload.size()), Long.valueOf(mdHead.minuteTimestamp), DateUtils.formatDateTimeMinutes(mdHead.minuteTimestamp), Long.valueOf(mdTail.minuteTimestamp), DateUtils.formatDateTimeMinutes(mdTail.minuteTimestamp));
                long tailTime;
                // The batch's last timestamp becomes fetchMaxTime when it lies in the past and
                // after the fixed lower bound. Otherwise one minute per entry is added to the
                // cursor; 800 entries, for example, move it 48000 seconds.
                if (mdTail.minuteTimestamp < DateUtils.getNowMillis() / 1000L && (tailTime = mdTail.minuteTimestamp) > 1388505600L) {
                    fetchMaxTime = tailTime;
                } else {
                    fetchMaxTime = lastUploadTimeAdjusted + ((long) (arrUpload.size() * 60));
                }
                LogUtil.logInfo(str, "minute data: fetchMaxTime %d(%s)", Long.valueOf(fetchMaxTime), DateUtils.formatDateTimeMinutes(fetchMaxTime));
                ArrayList<Map> arrMinute = new ArrayList<>();
                for (int i = 0; i < arrUpload.size(); i++) {
                    if (((MinuteData) arrUpload.get(i)).stress > 0.0) {
                        LogUtil.logInfo(TAG, "minute data uploading(%s): stress: %f", DateUtils.formatDateTimeSeconds(((MinuteData) arrUpload.get(i)).minuteTimestamp), Double.valueOf(((MinuteData) arrUpload.get(i)).stress));
                    }
                    arrMinute.add(((MinuteData) arrUpload.get(i)).toMap());
                }
                // Body layout: {timedata: {currenttime, dataversion "v2.0", activityminutedata:
                // [...]}}, where currenttime is a decimal string of seconds.
                Map<String, Object> map1 = new HashMap<>();
                map1.put("currenttime", new BigDecimal(DateUtils.getNowMillis() / 1000L).toString());
                map1.put("dataversion", "v2.0");
                map1.put("activityminutedata", arrMinute);
                Map<String, Object> mapUpload = new HashMap<>();
                mapUpload.put("timedata", map1);
                this.activityRetryCount = 0;
                ServerRequest request = new ServerRequest("uploadMinuterData", mapUpload, null);
                try {
                    long syncTime = DateUtils.getNowSeconds() - DeviceState.getInstance().timestamp;
                    // While a watch or band is connected, the batch is sent only when at least 300
                    // seconds have passed since DeviceState.timestamp, which marks the last
                    // finished upload. Otherwise nothing is queued, and the chain waits for the
                    // next call.
                    if (!DisplayUtils.isWatchConnected() && !DisplayUtils.isBandConnected() || syncTime >= 300L) {
                        addRequest(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // An empty batch counts as finished, so day totals follow and the finish broadcast
            // goes out.
            LogUtil.logInfo(str, "dev doDayTotalDatasUpload 01");
            doDayTotalDatasUpload();
            DeviceState.getInstance().timestamp = DateUtils.getNowSeconds();
            intent = new Intent(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA);
        } else {
            LogUtil.logInfo(TAG, "minute data: finish uploading. update lastUploadTime To %d", Long.valueOf(nowDiffTime));
            LogUtil.logInfo(TAG, "dev doDayTotalDatasUpload 02");
            DeviceState.getInstance().timestamp = DateUtils.getNowSeconds();
            if (DisplayUtils.isWatchConnected() || DisplayUtils.isBandConnected()) {
                pause(1000L);
            }
            doDayTotalDatasUpload();
            intent = new Intent(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA);
        }
        intent.putExtra(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA, 1);
        sendBroadcast(intent);
    }

    // Old server only. Builds one bubble entry per day, starting from the day of the last sport
    // upload but at most seven days back, and ending with today, whose window ends now. i runs
    // from 0 to DateUtils.getDaysSince(startTime) inclusive. Days without bubbles are left out,
    // and nothing is queued when every day is empty.
    public void doSportsDatasBubbleUpload() {
        if (!DisplayUtils.isNewServer()) {
            long timestamp = DisplayUtils.toValidTimestamp(ClingSharedPreferenceUtil.getInstance().getLastUploadSportTime());
            long startWeekSection = DateUtils.getTodayBeginSeconds() - 604800L;
            if (timestamp < startWeekSection) {
                timestamp = startWeekSection;
            }
            long startTime = DateUtils.getDayBeginSeconds(timestamp);
            long endTime = DateUtils.getNowMillis() / 1000L;
            int intervalDay = DateUtils.getDaysSince(startTime);
            ArrayList<Map> arrUpload = null;
            for (int i = 0; i <= intervalDay; i++) {
                long timeIntervalStart = startTime + ((long) (86400 * i));
                long timeIntervalEnd = timeIntervalStart == DateUtils.getDayBeginSeconds(endTime) ? endTime : 86400L + timeIntervalStart;
                String str = TAG;
                LogUtil.logInfo(str, String.format("doSportsDatasDayBubble(), i=%d, startDayTime=%d, endDayTime=%d", Integer.valueOf(i), Long.valueOf(timeIntervalStart), Long.valueOf(timeIntervalEnd)));
                Map mapDataBase = buildDayBubbleMap(timeIntervalStart, timeIntervalEnd);
                if (mapDataBase != null) {
                    LogUtil.logInfo(str, "doSportsDatasBubbleUpload() mapUpload=%s", mapDataBase.toString());
                    if (arrUpload == null) {
                        arrUpload = new ArrayList<>();
                    }
                    arrUpload.add(mapDataBase);
                }
            }
            if (arrUpload != null) {
                Map<String, Object> mapUpload = new HashMap<>();
                mapUpload.put("datas", arrUpload);
                ServerRequest request = new ServerRequest("uploadSportsBubbleData", mapUpload, null);
                try {
                    addRequest(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Collects every timeline bubble from the same start day up to now into one sports list for
    // data/makesport; nothing is queued when there are none. The stored sport time is not advanced
    // by this upload.
    public void doSportsDatasUpload() {
        long timestamp = DisplayUtils.toValidTimestamp(ClingSharedPreferenceUtil.getInstance().getLastUploadSportTime());
        long startWeekSection = DateUtils.getTodayBeginSeconds() - 604800L;
        if (timestamp < startWeekSection) {
            timestamp = startWeekSection;
        }
        long startTime = DateUtils.getDayBeginSeconds(timestamp);
        long endTime = DateUtils.getNowMillis() / 1000L;
        String str = TAG;
        LogUtil.logInfo(str, "doSportsDatasUpload() entered, lastUploadTime=%s", DateUtils.formatDateTimeMinutes(timestamp));
        Set setBubble = DisplayUtils.getTimelineBubbles(startTime, endTime, false);
        if (setBubble == null) {
            LogUtil.logInfo(str, "doSportsDatasUpload() no timeline bubble");
            return;
        }
        ArrayList<Map> arrUpload = new ArrayList<>();
        for (SportSummary ss : (Set<SportSummary>) setBubble) {
            if (ss != null) {
                arrUpload.add(ss.toMap());
            }
        }
        if (arrUpload.size() <= 0) {
            LogUtil.logInfo(TAG, String.format("doSportsDatasUpload() arrMap is 0, startTime=%d, endTime=%d", Long.valueOf(startTime), Long.valueOf(endTime)));
            return;
        }
        Map<String, Object> mapUpload = new HashMap<>();
        mapUpload.put("sports", arrUpload);
        ServerRequest request = new ServerRequest("uploadSportsData", mapUpload, null);
        try {
            addRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the batch end that the next data/activity2 success will store.
    public long getFetchMaxTime() {
        return fetchMaxTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logInfo(TAG, TAG + " onBind entered.");
        return this.binder;
    }

    // Sets up addresses, queues, client version and retry handler; the queues must exist before
    // any add method is used. Address order: DisplayUtils supplies the TPI and API addresses, and
    // local server mode forces the fixed local one. SDK mode uses its own fixed base URL.
    // Otherwise a stored server domain beats the API or TPI default chosen by USE_API_SERVER, and
    // applyCustomServer then overrides all of them.
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, TAG + " entered");
        try {
            String server = DisplayUtils.getTpiServerAddr(this);
            if (DisplayUtils.isLocalServerMode()) {
                CLING_TPI_SERVER_ADDR = "http://203.0.113.10/";
            } else if (!TextUtils.isEmpty(server)) {
                CLING_TPI_SERVER_ADDR = server;
            }
            String server2 = DisplayUtils.getApiServerAddr(this);
            if (DisplayUtils.isLocalServerMode()) {
                apiServerAddr = "http://203.0.113.10/";
            } else if (!TextUtils.isEmpty(server2)) {
                apiServerAddr = server2;
            }
            LogUtil.logInfo(TAG, "use server addr tpi: " + CLING_TPI_SERVER_ADDR + ", api: " + apiServerAddr);
            if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0) {
                udid = defaultUdid;
            }
            LogUtil.logInfo(TAG, "ClingNetworkservice mUdid is " + udid);
        } catch (Exception e) {
        }
        if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0) {
            udid = defaultUdid;
        }
        if (DisplayUtils.SDK_ENABLE) {
            LogUtil.disableTag(TAG);
            mServerBaseUrl = "http://sdk.example:8062/";
        } else {
            Init();
            ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
            LogUtil.logInfo(TAG, "getLastUpdatedServerDomain 01");
            String lastUpdatedServerDomain = cspu.getLastUsedServerDomain();
            if (!TextUtils.isEmpty(lastUpdatedServerDomain)) {
                LogUtil.logInfo(TAG, "cspu.getLastUpdatedServerDomain() is " + lastUpdatedServerDomain);
                mServerBaseUrl = lastUpdatedServerDomain;
                // A stored domain counts as already checked, so checkServerDomain starts no
                // lookup.
                DeviceState.getInstance().keepAlive = true;
                sendDomainIpBroadcast(mServerBaseUrl, mServerBaseUrl);
            } else {
                mServerBaseUrl = DisplayUtils.USE_API_SERVER ? apiServerAddr : CLING_TPI_SERVER_ADDR;
                LogUtil.logInfo(TAG, "httpget: check server domain");
            }
        }
        applyCustomServer();
        if (this.requestQueue == null) {
            this.requestQueue = new ArrayBlockingQueue<>(64);
        }
        if (this.simpleRequestQueue == null) {
            this.simpleRequestQueue = new ArrayBlockingQueue<>(64);
        }
        if (this.fileDownloadQueue == null) {
            this.fileDownloadQueue = new ArrayBlockingQueue<>(64);
        }
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 1);
            if (pi != null) {
                // clientVersion example: release "13", versionName "2.1" and versionCode 45 give
                // "A13_2.1_45"; a null versionName becomes "0".
                StringBuilder append = new StringBuilder().append("A").append(Build.VERSION.RELEASE).append("_");
                String versionName = pi.versionName;
                clientVersion = append.append(versionName == null ? "0" : versionName).append("_").append(pi.versionCode).toString();
            }
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        if (clientVersion == null || clientVersion.length() <= 0) {
            clientVersion = "Android";
        }
        // Created here, so it is bound to the thread running onCreate, which for a service is the
        // main thread; delayed retries therefore call start() on that thread.
        this.handler = new Handler();
        // retryRunnable only calls start(), so a retry rebuilds the head's URL, timestamp and
        // signature instead of resending the old body.
        this.retryRunnable = new Runnable() {
            @Override
            public void run() {
                ClingNetWorkService.this.start();
            }
        };
        LogUtil.logInfo(TAG, "Service onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.logInfo(TAG, "Service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logInfo(TAG, "Service onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // Ends the session locally: clears the login flag and stored credentials, then broadcasts
    // ACTION_NETWORK_LOGOUT. The tokens held in DeviceState stay set.
    public void postLogoutBroadcast() {
        ClingSharedPreferenceUtil.getInstance().setLoginFlag(false);
        ClingSharedPreferenceUtil.getInstance().removeLoginNamePass();
        sendBroadcast(new Intent(ACTION_NETWORK_LOGOUT));
    }

    // Overrides the batch end that the next data/activity2 success stores as the last upload time.
    public void setFetchMaxTime(long currentTime) {
        fetchMaxTime = currentTime;
    }

    // Sets both timeouts in milliseconds; the next main request replaces them with its own.
    public void setTimeout(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    // A null agent gives the suffix "unknown".
    public void setUserAgent(String agent) {
        if (agent == null) {
            this.userAgent = "Cling_android/java 1.4/unknown";
        } else {
            this.userAgent = "Cling_android/java 1.4/" + agent;
        }
    }

    // Downloads a file on a new thread and holds it in memory before writing it to savePath.
    // ACTION_NETWORK_APK_DOWNLOADED is broadcast only after the write; a bad URL or an IOException
    // is only printed.
    public void startDownloadApk(final String url, final long totalSize, final String savePath, final FileDownloader.DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileDownloader downloader = new FileDownloader();
                downloader.setListener(listener);
                try {
                    byte[] data = downloader.readBuffered(downloader.open(url));
                    DisplayUtils.writeFile(savePath, data);
                    ClingNetWorkService.this.sendBroadcast(new Intent(ClingNetWorkService.ACTION_NETWORK_APK_DOWNLOADED));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }).start();
    }

    // Starts a FileDownloader for a non-empty URL on a new thread; the bytes it reads are not kept
    // by this method.
    public void startDownloadFile(final String url, final FileDownloader.DownloadListener listener) {
        if (!TextUtils.isEmpty(url)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileDownloader downloader = new FileDownloader();
                    downloader.setListener(listener);
                    try {
                        downloader.readBuffered(downloader.open(url));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e2) {
                        LogUtil.logInfo(ClingNetWorkService.TAG, "startDownloadFile IOException: " + url);
                        listener.onStart();
                        e2.printStackTrace();
                    }
                }
            }).start();
        }
    }

    // Starts one download worker thread when any download is queued.
    public void startFileDownload() {
        if (this.fileDownloadQueue != null && this.fileDownloadQueue.size() >= 1 && this.fileDownloadQueue != null && this.fileDownloadQueue.size() >= 1) {
            new Thread(this.fileDownloadRunnable).start();
        }
    }

    public void startImageUpload() {
    }

    // Prepares and launches the head of the main queue. Stage 0 maps the request name to a path,
    // builds the URL and the signed envelope, and runs requestRunnable on a new thread; stage 1
    // uploads an image. A head with no name, no params or an unknown name is removed, and the next
    // request is started.
    public synchronized void startNetworkAccess() {
        String str = TAG;
        LogUtil.logInfo(str, "start entered");
        if (this.requestQueue != null) {
            LogUtil.logInfo(str, "start entered, size=" + this.requestQueue.size());
            if (this.requestQueue.size() >= 1) {
                // Checked before every request, so a private server stored at runtime takes effect
                // from the next request on.
                applyCustomServer();
                ServerRequest request = this.requestQueue.peek();
                int stage = request.stage;
                if (stage == 0) {
                    Map mapParams = request.params;
                    String name = request.requestName;
                    if (name == null || mapParams == null) {
                        this.requestQueue.poll();
                        start();
                        return;
                    }
                    String mType;
                    // These names are sent without login and carry no access_token parameter.
                    if (name.equals("signInRequest")) {
                        mType = "auth/email/login";
                    } else if (name.equals("getAccessToken")) {
                        mType = "auth/token";
                    } else if (name.equals("PhoneVeriCodeReq")) {
                        mType = "auth/captcha";
                    } else if (name.equals("signUpRequest")) {
                        mType = "auth/SignUp";
                    } else if (name.equals("getAppVersion")) {
                        mType = "file/app";
                    } else if (name.equals("getStartupAdvertiseImage")) {
                        mType = "file/show/photos";
                    } else if (name.equals("checkAppid")) {
                        mType = "sdk/checked";
                    } else if (name.equals("getCustomSdkFirmwareVersion")) {
                        mType = "sdk/firmware";
                    } else if (name.equals("getClockFaceList")) {
                        mType = "file/watchface";
                    } else if (name.equals("getClockFace")) {
                        mType = "file/setface";
                    } else if (name.equals("getAD")) {
                        mType = "sys/exhibition";
                    } else if (name.equals("authPWDCaptchaNoLogin")) {
                        mType = "auth/PasswordCaptcha";
                    } else if (name.equals("resetPWDNoLogin")) {
                        mType = "user/resetPassword";
                    } else if (name.equals("getUserServerAddr")) {
                        mType = "auth/serveraddress";
                    } else if (name.equals("authCloudPhoneNumber")) {
                        mType = "auth/phone";
                    } else if (name.equals("authCloudVericode")) {
                        mType = "auth/validcaptcha";
                    } else if (name.equals("ossToken")) {
                        mType = "file/oss/token";
                    } else {
                        // Every other call needs the access token, the request token and
                        // sensorReady. If any is missing, the whole queue is dropped without
                        // callbacks and a logout broadcast is sent.
                        if (DeviceState.getInstance().userName == null || DeviceState.getInstance().userName.length() <= 0 || DeviceState.getInstance().requestToken == null || DeviceState.getInstance().requestToken.length() <= 0 || !DeviceState.getInstance().sensorReady) {
                            LogUtil.logInfo(str, "Access/Request token is null, no network api permitted.");
                            this.requestQueue.clear();
                            postLogoutBroadcast();
                            return;
                        }
                        String api;
                        if (name.equals("signOutRequest")) {
                            // The login flag is cleared as soon as the logout request is built,
                            // before the server answers.
                            ClingSharedPreferenceUtil.getInstance().setLoginFlag(false);
                            api = "auth/logout";
                        } else if (name.equals("getUserProfile")) {
                            api = "user/profile/get";
                        } else if (name.equals("getFriendProfile")) {
                            api = "user/friend/detail";
                        } else if (name.equals("setUserProfile") || name.equals("changeChallengeLevel")) {
                            api = "user/profile/edit";
                        } else if (name.equals("bindDevice")) {
                            api = "user/quick/bind";
                        } else if (name.equals("unbindDevice")) {
                            api = "user/device/remove";
                        } else if (name.equals("uploadMinuterData")) {
                            api = "data/activity2";
                        } else if (name.equals("fetchMinuterData")) {
                            api = "data/activityStats2";
                            // The new server uses the lower-case activitystats2; requestRunnable
                            // accepts both spellings.
                            if (DisplayUtils.isNewServer()) {
                                api = "data/activitystats2";
                            }
                        } else if (name.equals("uploadImage")) {
                            api = "file/picture/upload";
                        } else if (name.equals("getGoal")) {
                            api = "data/getgoal";
                        } else if (name.equals("getLatestVersion")) {
                            api = "file/updatecling";
                        } else if (name.equals("uploadSportsData")) {
                            api = "data/makesport";
                        } else if (name.equals("uploadSportsBubbleData")) {
                            api = "data/addbubble";
                        } else if (name.equals("newUploadSportsTrailData")) {
                            api = "data/addtrail";
                        } else if (name.equals("getSportsData")) {
                            api = "data/getsport";
                        } else if (name.equals("getSportsBubbleData")) {
                            api = "data/getbubble";
                        } else if (name.equals("uploadDayTotal")) {
                            api = "data/chart/set";
                        } else if (name.equals("downloadDayTotal")) {
                            api = "data/chart/get";
                        } else if (name.equals("getMonthlyDataInOneYear")) {
                            api = "data/chart/month/get";
                        } else if (name.equals("getNoticeCount")) {
                            api = "notice/GetCount";
                        } else if (name.equals("getFriendsLastInfo")) {
                            api = "user/friend/lastinfo";
                        } else if (name.equals("getHealthFive")) {
                            api = "social/HealthFive/get";
                        } else if (name.equals("getFriendContentList")) {
                            api = "social/friend/content/list";
                        } else if (name.equals("getWorldContent")) {
                            api = "social/content/all";
                        } else if (name.equals("getUserHomepageContent")) {
                            api = "social/content/list";
                        } else if (name.equals("getUserExtInfo")) {
                            api = "user/extinfo/get";
                        } else if (name.equals("sendComment")) {
                            api = "social/content/submit";
                        } else if (name.equals("getactsupersports")) {
                            api = "act/super/get";
                        } else if (name.equals("featureme")) {
                            api = "user/featureme";
                        } else if (name.equals("getactSportDetails")) {
                            api = "act/super/detail";
                        } else if (name.equals("getfeaturemefriendslist")) {
                            api = "user/featureme/get";
                        } else if (name.equals("getFriendsList")) {
                            api = "user/friend/my";
                        } else if (name.equals("findNewFriend")) {
                            api = "user/search";
                        } else if (name.equals("findClingFriend")) {
                            api = "friend/search";
                        } else if (name.equals("passClingFriend")) {
                            api = "friend/pass";
                        } else if (name.equals("ClingFriendHealth")) {
                            api = "data/health/get";
                        } else if (name.equals("agreeFriendRequest")) {
                            api = "user/friend/pass";
                        } else if (name.equals("rejectFriendRequest")) {
                            api = "user/friend/deny";
                        } else if (name.equals("getAddFriendRequest")) {
                            api = "user/friend/needpass";
                        } else if (name.equals("getFriendNewMsg")) {
                            api = "user/friend/message/newcount";
                        } else if (name.equals("deleteFriend")) {
                            api = "user/friend/delete";
                        } else if (name.equals("delClingFriend")) {
                            api = "friend/del";
                        } else if (name.equals("open2ClingFriend")) {
                            api = "friend/open";
                        } else if (name.equals("addFriend")) {
                            api = "user/friend/add";
                        } else if (name.equals("addClingFriend")) {
                            api = "friend/add";
                        } else if (name.equals("getClingFriendReqList")) {
                            api = "friend/request";
                        } else if (name.equals("getMyClingFriendList")) {
                            api = "friend/page";
                        } else if (name.equals("getFriendsSports")) {
                            api = "user/friend/activity/total";
                        } else if (name.equals("getFollowRank")) {
                            api = "follow/rank";
                        } else if (name.equals("getBlogDetails")) {
                            api = "blog/article/detail";
                        } else if (name.equals("getPlusyouList")) {
                            api = "user/plusyou";
                        } else if (name.equals("getPlusyouNearby")) {
                            api = "user/location";
                        } else if (name.equals("likeSubmit")) {
                            api = "social/content/praise";
                        } else if (name.equals("favoriteSubmit")) {
                            api = "social/content/collection";
                        } else if (name.equals("getContentDetails")) {
                            api = "social/content/get";
                        } else if (name.equals("getGroupTotalInfo")) {
                            api = "group/activity";
                        } else if (name.equals("getGroupBriefInfo")) {
                            api = "group/first";
                        } else if (name.equals("getGroupSyncMember")) {
                            api = "group/sync";
                        } else if (name.equals("getGroupMemberRank")) {
                            api = "group/rank";
                        } else if (name.equals("likeBlogSubmit")) {
                            api = "blog/article/praise";
                        } else if (name.equals("submitBlogComment")) {
                            api = "social/submit";
                        } else if (name.equals("getMsgDlg")) {
                            api = "msg/dialog";
                        } else if (name.equals("getFollowList")) {
                            api = "follow/list";
                        } else if (name.equals("getFollowerList")) {
                            api = "follow/fans";
                        } else if (name.equals("getMyCheckList")) {
                            api = "check/mission/my";
                        } else if (name.equals("confirmFirstMission")) {
                            api = "check/mission/first";
                        } else if (name.equals("getCheckTagList")) {
                            api = "check/tags";
                        } else if (name.equals("getCheckListByTag")) {
                            api = "check/mission/list";
                        } else if (name.equals("requestCheckJoinList")) {
                            api = "check/mission/member";
                        } else if (name.equals("getSearchCheckList")) {
                            api = "check/mission/search";
                        } else if (name.equals("quitCheck")) {
                            api = "check/mission/quit";
                        } else if (name.equals("getMySliderCheckList")) {
                            api = "check/mission/slider";
                        } else if (name.equals("joinCheck")) {
                            api = "check/mission/join";
                        } else if (name.equals("sendMessage")) {
                            api = "msg/send";
                        } else if (name.equals("getBlogList")) {
                            api = "blog/article/list";
                        } else if (name.equals("getMyLikeList")) {
                            api = "social/content/praise/list";
                        } else if (name.equals("getMyCommentList")) {
                            api = "social/content/comment/list";
                        } else if (name.equals("getMyLikeListNew")) {
                            api = "social/praise/message";
                        } else if (name.equals("getMyCommentListNew")) {
                            api = "social/comment/message";
                        } else if (name.equals("delMyLikeList")) {
                            api = "social/delete/praise/message";
                        } else if (name.equals("delMyCommentList")) {
                            api = "social/delete/comment/message";
                        } else if (name.equals("getMyFavoriteList")) {
                            api = "social/content/collection/list";
                        } else if (name.equals("getUserPointsList")) {
                            api = "user/point/list";
                        } else if (name.equals("uploadUserLocation")) {
                            api = "user/position";
                        } else if (name.equals("getStatistics")) {
                            api = "social/statistic/list";
                        } else if (name.equals("getTrailList")) {
                            api = "data/trail";
                        } else if (name.equals("mainGetRank")) {
                            api = "data/extend";
                        } else if (name.equals("getMinuteDataCount")) {
                            api = "data/activity/minute/itemcount";
                        } else if (name.equals("sendEmergencySosMsg")) {
                            api = "sos/emergency/send";
                        } else if (name.equals("gethealthevaluationscore")) {
                            api = "health/research/get";
                        } else if (name.equals("getacmewayhealthevaluationscore")) {
                            api = "health/acmeway";
                        } else if (name.equals("sethealthevaluationscore")) {
                            api = "health/research/set";
                        } else if (name.equals("uploadgpsinfo")) {
                            api = "data/gps/set";
                        } else if (name.equals("gettrackrecord")) {
                            api = "data/trail";
                        } else if (name.equals("getGPSDataSet")) {
                            api = "data/gps/get";
                        } else if (name.equals("getContactInfo")) {
                            api = "sos/emergency/get";
                        } else if (name.equals("updateContactInfo")) {
                            api = "sos/emergency/set";
                        } else if (name.equals("removeContactInfo")) {
                            api = "sos/emergency/remove";
                        } else if (name.equals("getHealthIndex")) {
                            api = "health/index/detail";
                        } else if (name.equals("getMonthlyHealthIndex")) {
                            api = "health/index/calendar";
                        } else if (name.equals("getHealthIndexList")) {
                            api = "health/index/pager";
                        } else if (name.equals("getHealthIndexListNew")) {
                            api = "health/challenge/chart";
                        } else if (name.equals("deleteTip")) {
                            api = "social/content/delete";
                        } else if (name.equals("sendMacAddress")) {
                            api = "user/wechat/device";
                        } else if (name.equals("PhoneBindVeriCodeReq")) {
                            api = "auth/captcha";
                        } else if (name.equals("PhoneBindReq")) {
                            api = "user/phone/bind";
                        } else if (name.equals("PhoneChangeReq")) {
                            api = "user/phone/change";
                        } else if (name.equals("SocialNewUserHomeReq")) {
                            api = "member/info";
                        } else if (name.equals("followUser")) {
                            api = "follow/add";
                        } else if (name.equals("cancelFollowUser")) {
                            api = "follow/cancel";
                        } else if (name.equals("requestFriendList")) {
                            api = "follow/both";
                        } else if (name.equals("addBatch")) {
                            api = "check/mission/batchjoin";
                        } else if (name.equals("requestCheckTagList")) {
                            api = "check/tags";
                        } else if (name.equals("requestCreateCheck")) {
                            api = "check/mission/add";
                        } else if (name.equals("requestCheckDetail")) {
                            api = "check/mission/detail";
                        } else if (name.equals("requestQuickCheck")) {
                            api = "check/mission/in";
                        } else if (name.equals("requestCheckTipList")) {
                            api = "check/mission/article";
                        } else if (name.equals("requestGroupTipList")) {
                            api = "group/article";
                        } else if (name.equals("requestEditCheck")) {
                            api = "check/mission/edit";
                        } else if (name.equals("submitCrashReport")) {
                            api = "notice/crashreport";
                        } else if (name.equals("HealthIndexAvgValueReq")) {
                            api = "health/challenge/get";
                        } else if (name.equals("requestCreateGroup")) {
                            api = "group/add";
                        } else if (name.equals("requestGroupInviteFriends")) {
                            api = "group/invite";
                        } else if (name.equals("requestGroupMemberList")) {
                            api = "group/members";
                        } else if (name.equals("requestGroupListInfo")) {
                            api = "group/my";
                        } else if (name.equals("requestGroupDetails")) {
                            api = "group/info";
                        } else if (name.equals("requestEditGroupInfo")) {
                            api = "group/edit";
                        } else if (name.equals("requestDelGroupMembers")) {
                            api = "group/memberdelete";
                        } else if (name.equals("requestDelGroup")) {
                            api = "group/delete";
                        } else if (name.equals("requestQuitGroup")) {
                            api = "group/quit";
                        } else if (name.equals("uploadAlarmConnectionStatus")) {
                            api = "trink/report";
                        } else if (name.equals("requestAlarmConnectionStatus")) {
                            api = "trink/status";
                        } else if (name.equals("getNewPlusyouList")) {
                            api = "user/plus";
                        } else if (name.equals("getCityAqi")) {
                            api = "weather/aqi";
                        } else if (name.equals("getCloudWeatherLive")) {
                            api = "weather/live";
                        } else if (name.equals("getHomePageInfo")) {
                            api = "user/page/home";
                        } else if (name.equals("setUserDailyGoal")) {
                            api = "user/goal/set";
                        } else if (name.equals("getBubbleByTime")) {
                            api = "bubble/pullbubblebytime";
                        } else if (name.equals("getCoinRemain")) {
                            api = "calcoin/balance";
                        } else if (name.equals("getBubbleByType")) {
                            api = "bubble/pullbubblebytype";
                        } else if (name.equals("getBubbleByYear")) {
                            api = "bubble/pullbubblebyyear";
                        } else if (name.equals("pushCloudBubble")) {
                            api = "bubble/pushbubbledata";
                        } else if (name.equals("reportMyLostedDevice")) {
                            api = "lost/report";
                        } else if (name.equals("reqFoundMyDeviceDetails")) {
                            api = "lost/my";
                        } else if (name.equals("reqAllLostedDevicesList")) {
                            api = "lost/data";
                        } else if (name.equals("reportFoundDevice")) {
                            api = "lost/found";
                        } else if (name.equals("getClockFaceListV2")) {
                            api = "file/getface";
                        } else if (name.equals("getCloudMyClockface")) {
                            api = "file/myface";
                        } else if (name.equals("getCloudClockfaceList")) {
                            api = "file/getface";
                        } else if (name.equals("setCloudCurrentClockface") || name.equals("setCloudDownloadClockfaceIndex")) {
                            api = "file/setface";
                        } else if (name.equals("updateUserClockFace")) {
                            api = "file/saveface";
                        } else if (name.equals("editPills")) {
                            api = "pill/editpill";
                        } else if (name.equals("editPillRemind")) {
                            api = "pill/editreminder";
                        } else if (name.equals("getAllPills")) {
                            api = "pill/allpill";
                        } else if (name.equals("deletePiill")) {
                            api = "pill/deletepill";
                        } else if (name.equals("deletePiillRemind")) {
                            api = "pill/deletereminder";
                        } else if (name.equals("getTodayRemind")) {
                            api = "pill/today";
                        } else if (name.equals("getRemindHistory")) {
                            api = "pill/history";
                        } else if (name.equals("getAllRemind")) {
                            api = "pill/allreminder";
                        } else if (name.equals("comfirmRemind")) {
                            api = "pill/confirm";
                        } else if (name.equals("getDetailPill")) {
                            api = "pill/detailpill";
                        } else if (name.equals("addeditPharmacy")) {
                            api = "pill/editpharmacy";
                        } else if (name.equals("getPharmacy")) {
                            api = "pill/allpharmacy";
                        } else if (name.equals("delPharmacy")) {
                            api = "pill/deletepharmacy";
                        } else if (name.equals("addeditContact")) {
                            api = "pill/editcontact";
                        } else if (name.equals("getContact")) {
                            api = "pill/allcontact";
                        } else if (name.equals("getMyContact")) {
                            api = "pill/mycontact";
                        } else if (name.equals("delContact")) {
                            api = "pill/deletecontact";
                        } else if (name.equals("addeditDoctor")) {
                            api = "pill/editdoctor";
                        } else if (name.equals("getDoctor")) {
                            api = "pill/alldoctor";
                        } else if (name.equals("delDoctor")) {
                            api = "pill/deletedoctor";
                        } else if (name.equals("delPharmacist")) {
                            api = "pill/deletepharinacis";
                        } else if (name.equals("openprivacy")) {
                            api = "follow/privacy";
                        } else if (name.equals("uploadweightdata")) {
                            api = "data/addweight";
                        } else if (name.equals("getweightdata")) {
                            api = "data/getweight";
                        } else if (name.equals("getdailyweight")) {
                            api = "data/pagerweight";
                        } else if (name.equals("getfilterminudata")) {
                            api = "data/activity/filter";
                        } else if (name.equals("pushremind")) {
                            api = "member/remind";
                        } else if (name.equals("authPWDCaptchaLogined")) {
                            api = "auth/PasswordCaptcha";
                        } else if (name.equals("resetPWDLogined") || name.equals("modifyPassword")) {
                            api = "user/resetPassword";
                        } else if (name.equals("getYahooWeatherTemporarily")) {
                            api = "weather/Forecast";
                            if (DisplayUtils.isNewServer()) {
                                api = "weather/forecast";
                            }
                        } else if (name.equals("checkCurrentPhone")) {
                            api = "user/safe/check";
                        } else if (name.equals("checkCurrentPhoneVeriCode")) {
                            api = "user/safe/valid";
                        } else if (name.equals("checkNewPhoneSafe")) {
                            api = "user/safe/change/phone";
                        } else if (name.equals("checkNewPhoneVeriCode")) {
                            api = "user/safe/change/phone/valid";
                        } else if (name.equals("getTrailReportData")) {
                            api = "data/stats/trail";
                        } else if (name.equals("getTrailFiveAvgData")) {
                            api = "data/health/five";
                        } else if (name.equals("closeAccount")) {
                            api = "close/youraccount";
                        } else {
                            // An unknown name is removed without a callback, and the next request
                            // is started.
                            this.requestQueue.poll();
                            start();
                            return;
                        }
                        // Every logged-in call ends with ?access_token=. That is why
                        // requestRunnable's prefixes, such as user/profile/get?, include the
                        // question mark.
                        mType = api + "?access_token=" + DeviceState.getInstance().userName;
                    }
                    request.url = this.requestUrl = mServerBaseUrl + mType;
                    try {
                        GsonBuilder builder = new GsonBuilder();
                        builder.excludeFieldsWithoutExposeAnnotation();
                        // Gson writes only the @Expose fields of custom objects inside the params;
                        // maps, lists and strings are written in full.
                        String gsonServerMessage = builder.create().toJson(mapParams);
                        LogUtil.logInfo(str, "Url: " + this.requestUrl + ", request: " + gsonServerMessage);
                        Map reqMap = buildRequestParams(gsonServerMessage, this.requestUrl);
                        this.requestBody = new JSONObject(reqMap).toString();
                        LogUtil.logInfo(str, "mRequestBody is " + this.requestBody);
                        // Set before the thread runs, so that a request queued meanwhile waits its turn.
                        this.requestInProgress = true;
                        new Thread(this.requestRunnable).start();
                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                    }
                } else if (stage == 1) {
                    LogUtil.logInfo(str, "request.url is " + request.url);
                    uploadImageRequest(request);
                }
            }
        }
    }

    // Starts one header-only worker thread when anything is queued.
    public synchronized void startSimple() {
        LogUtil.logInfo(TAG, "startSimple entered, size=" + this.simpleRequestQueue.size());
        if (this.simpleRequestQueue != null && this.simpleRequestQueue.size() >= 1 && this.simpleRequestQueue != null && this.simpleRequestQueue.size() >= 1) {
            new Thread(this.simpleRequestRunnable).start();
        }
    }

    // Uploads up to 500 connection records not yet marked uploaded as one trink/report request; a
    // successful reply marks them uploaded through the request tag.
    public void uploadDirtyBleConnectionList() {
        if (DatabaseHelper.getInstance() != null) {
            ArrayList list = DatabaseHelper.getInstance().getUnuploadedConnectionRecords(500);
            if (list != null && list.size() > 0) {
                uploadAlarmConnectionStatusList(list, null);
            }
        }
    }
}
