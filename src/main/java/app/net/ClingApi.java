/*
 * Turns app-level calls into named server requests. Each public method builds a parameter map,
 * usually stamped with the current user id read from the status field of DeviceState's shared
 * profile. The map goes through sendRequestWithTag and addRequest to the injected
 * ClingNetWorkService, which reports results to the caller's ResponseListener. Most methods send
 * nothing, and no callback fires, when a required input or the user id is missing. The internal
 * sign-in listener chains the login, access-token and profile requests and stores tokens in shared
 * state. Minute-data methods compare local database row counts over a 36-hour window with server
 * counts before deciding whether to fetch.
 */
package app.net;

import android.text.TextUtils;

import app.model2.IntHolder;
import app.model2.LostItem;
import app.model2.MemberProfile;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class ClingApi{
    private static final String TAG = "ClingApi";
    /**
     * Null until a service is set; while it is null, addRequest drops every request without any
     * callback.
     */
    protected ClingNetWorkService networkService = null;

    // Chains sign-in: request token, then access token, then the user profile.
    private ResponseListener signInListener = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object s) {}

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {}

        @Override
        public void onResponse(ServerRequest request, String response) {}

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap response) {
            // The same listener instance is handed to each step of the chain, so the request URL
            // prefix decides which step this reply belongs to. The login reply carries the request
            // token and the numeric user id. The id goes into the shared profile's status field,
            // which every other request here reads as its userid.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")) {
                Map data = (Map) response.get("data");
                String requestToken = (String) data.get("request_token");
                // The cast requires the parsed map to hold the id as an Integer; a missing or
                // differently typed value throws here.
                int userId = (Integer) data.get("userid");
                DeviceState.getInstance().getSharedHelper().status = userId;
                DeviceState.getInstance().requestToken = requestToken;
                // Passing this routes the token reply back into this listener, where it lands in
                // the auth/token branch.
                ClingApi.this.requestAccessToken3(requestToken, this);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
                String accessToken = (String) ((Map) response.get("data")).get("access_token");
                // The access token is persisted and also copied into DeviceState.userName, and
                // then the profile request is queued with this listener.
                ClingSharedPreferenceUtil.getInstance().setUserAccessToken(accessToken);
                DeviceState.getInstance().userName = accessToken;
                ClingApi.this.requestUserProfile(this);
                // The login flag is set right after the profile request is queued, without waiting
                // for its reply.
                ClingSharedPreferenceUtil.getInstance().setLoginFlag(true);
            } else {
                request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get");
            }
            // Every URL, including unmatched ones, is reported as handled.
            return true;
        }
    };

    /**
     * Logging for this tag is enabled before the service is stored; a null service is accepted and
     * turns every request into a no-op.
     */
    public ClingApi(ClingNetWorkService service)
    {
        LogUtil.enableTag(TAG);
        setNetworkService(service);
    }

    /**
     * Sends signOutRequest with only the userid; as with every requestSelfData call, nothing is
     * sent when no user id is set.
     */
    private void signOut(ResponseListener listener)
    {

        requestSelfData("signOutRequest", listener);
    }

    /**
     * There is no user check here, so the userid is sent as whatever status holds, even zero. Both
     * times go out as decimal strings.
     */
    public void requestHealthIndexListNew(long startTime, long endTime, ResponseListener listener) {
        HashMap params = new HashMap();
        params.put("userid", String.valueOf(DeviceState.getInstance().getSharedHelper().status));
        params.put("starttime", String.valueOf(startTime));
        params.put("endtime", String.valueOf(endTime));
        sendRequest("getHealthIndexListNew", params, listener);
    }

    /**
     * Returns without a callback when no user is stored. Out-of-range paging is clamped: pageIndex
     * -3 and pageSize 0 become pageindex 0 and pagesize 15. The paging, friend and type values go
     * out as Integers while userid is a string. frienduserid and type are added only when
     * positive.
     */
    public void requestPagedData(String apiName, int frienduserid, int pageIndex, int pageSize, int type, ResponseListener listener)
    {
        MemberProfile subinfo = DeviceState.getInstance().getSharedHelper();
        if (subinfo.status <= 0)
        {
            return;
        }

        if (pageIndex < 0){
            pageIndex = 0;
        }

        if (pageSize <= 0){
            pageSize = 15;
        }

        HashMap params = new HashMap();
        params.put("userid", String.valueOf(subinfo.status));
        params.put("pageindex", pageIndex);
        params.put("pagesize", pageSize);

        if (frienduserid > 0)
        {
            params.put("frienduserid", frienduserid);
        }

        if (type > 0){
            params.put("type", type);
        }

        // Anything thrown while building or queuing the request is printed and swallowed, so the
        // listener hears nothing.
        try{
            sendRequest(apiName, params, listener);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared core of the user-scoped requests: it logs the id and sends only when status is
     * positive. A frienduserid of zero or below, such as the -1 passed by requestSelfData, leaves
     * the key out so the call targets the user's own data.
     */
    public void requestUserData2(String apiName, int frienduserid, ResponseListener listener)
    {
        MemberProfile subinfo = DeviceState.getInstance().getSharedHelper();

        LogUtil.logInfo(TAG, "requestUserData() user id = %d", subinfo.status);
        if (subinfo.status > 0)
        {
            HashMap params = new HashMap();
            params.put("userid", String.valueOf(subinfo.status));

            if (frienduserid > 0)
            {
                params.put("frienduserid", frienduserid);
            }
            sendRequest(apiName, params, listener);
        }
    }

    protected void requestSelfData(String apiName, ResponseListener listener)
    {
        this.requestUserData2(apiName, -1, listener);
    }

    /**
     * Identical to requestSelfData; both reduce to requestUserData2 without a friend id.
     */
    protected void requestSimple(String apiName, ResponseListener listener)
    {
        this.requestSelfData(apiName, listener);
    }

    /**
     * A targetUserId of zero or below behaves exactly like requestSelfData.
     */
    protected void requestWithTarget(String apiName, int targetUserId, ResponseListener listener)
    {
        this.requestUserData2(apiName, targetUserId, listener);
    }

    /**
     * Goes straight to addRequest, skipping the apiName and params null checks in
     * sendRequestWithTag.
     */
    protected void sendUpload(UploadRequest request)
    {
        addRequest(request);
    }

    /**
     * Nothing is sent if either argument is null. The MAC is stripped of colons and upper-cased
     * under Locale.US, so case mapping does not vary with the device locale: aa:bb:cc:dd:ee:0f
     * becomes AABBCCDDEE0F.
     */
    public void sendMacAddress(String mac, String clingId, ResponseListener listener)
    {
        if (mac != null && clingId != null) {
            Map params = new HashMap();
            params.put("userid", String.valueOf(DeviceState.getInstance().getSharedHelper().status));
            params.put("mac", mac.replace(":", "").toUpperCase(Locale.US));
            params.put("cling_id", clingId);

            LogUtil.logInfo(TAG, "send mac address: " + params);

            sendRequest("sendMacAddress", params, listener);
        }
    }

    /**
     * Only requests added after this call go to the new service.
     */
    public void setNetworkService(ClingNetWorkService m_nwService)
    {
        this.networkService = m_nwService;
    }

    /**
     * A null map sends nothing and gives no callback; otherwise the map is passed through as
     * given.
     */
    public void setUserProfile(Map params, ResponseListener listener)
    {
        if (params != null)
        {
            sendRequest("setUserProfile", params, listener);
        }
    }

    /**
     * The password is hashed by DisplayUtils.hashPassword before it enters the map, and a fixed
     * mac_address value is always sent. The reply goes to the caller's listener, not to
     * signInListener.
     */
    public void signIn(String username, String password, ResponseListener listener)
    {
        HashMap m = new HashMap();
        m.put("type", "login");
        m.put("username", username);
        m.put("password", DisplayUtils.hashPassword(password));
        m.put("mac_address", "A8-20-66-37-76-F6");
        sendRequest("signInRequest", m, listener);
    }

    public void signOutRequest(ResponseListener listener)
    {
        signOut(listener);
    }

    /**
     * Accepts the input as either an email address or a valid user name. The return value only
     * says whether a request was queued. It is true once sendRequest is called, and false after
     * logging when the name is rejected, in which case the listener is never called.
     */
    public boolean signUpWithMethod(String email, String password, String accountCreateMethod, ResponseListener listener)
    {
        boolean validEmail = false;
        if (!DisplayUtils.isEmailAddress(email))
        {
            if (DisplayUtils.isValidUserName(email))
            {
                validEmail = true;
            }
        }
        else
        {
            validEmail = true;
        }

        if (validEmail)
        {

            HashMap m = new HashMap();
            m.put("type", "signup");
            m.put("username", email);
            m.put("password", DisplayUtils.hashPassword(password));
            m.put("mac_address", "A8-20-66-37-76-F6");

            // When accountCreateMethod is null, the AccountCreateMethod key is left out entirely
            // instead of being sent empty.
            if (accountCreateMethod != null)
            {
                m.put("AccountCreateMethod", accountCreateMethod);
            }

            sendRequest("signUpRequest", m, listener);
            return true;
        }
        else
        {
            LogUtil.logInfo(TAG, "Not valid email address");
        }
        return false;
    }

    /**
     * Fixes the account-creation method to ClingAndroid.
     */
    public boolean signUp(String email, String password, ResponseListener listener)
    {
        return signUpWithMethod(email, password, "ClingAndroid", listener);
    }

    /**
     * Unlike the other requests here, this map carries no userid, and hib is sent as a Long rather
     * than a string.
     */
    public void setUserHib(long hib, ResponseListener listener)
    {
        HashMap params = new HashMap();
        params.put("hib", hib);
        sendRequest("setUserProfile", params, listener);
    }

    /**
     * The language is nested one level down: {device_cfg: {devicecfg_device_language: lang}}.
     */
    public void setDeviceLanguage(String lang, ResponseListener listener)
    {
        HashMap device_cfg = new HashMap();
        device_cfg.put("devicecfg_device_language", lang);

        HashMap params = new HashMap();
        params.put("device_cfg", device_cfg);

        sendRequest("setUserProfile", params, listener);
    }

    /**
     * Takes the user id from the caller rather than DeviceState and sends the list as given,
     * without checks.
     */
    public void confirmRemind(int userId, ArrayList confirmRemindArray, ResponseListener listener)
    {
        Map params = new HashMap();
        params.put("userid", userId);
        params.put("confirms", confirmRemindArray);
        sendRequest("comfirmRemind", params, listener);
    }

    /**
     * A null apiName or params means nothing is queued and no callback fires. The tag is set after
     * construction so a response handler can read it back from request.tag; requestMinuteData uses
     * this to carry its IntHolder.
     */
    public void sendRequestWithTag(String apiName, Map params, Object tag, ResponseListener listener)
    {
        if ((apiName != null) && (params != null))
        {
            ServerRequest request = new ServerRequest(apiName, params, listener);
            request.tag = tag;
            addRequest(request);
        }
    }


    /**
     * Untagged form, so request.tag stays null.
     */
    public void sendRequest(String apiName, Map params, ResponseListener listener)
    {
        sendRequestWithTag(apiName, params, null, listener);
    }

    /**
     * Exceptions from the service are printed and swallowed, so a failed enqueue never reaches the
     * listener.
     */
    protected void addRequest(ServerRequest request)
    {
        if (networkService != null)
        {
            try
            {
                networkService.addRequest(request);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends {health: {clevel: clevel}}, with the level as an Integer.
     */
    public void changeChallengeLevel(int clevel, ResponseListener listener)
    {
        Map healthMap = new HashMap();
        healthMap.put("clevel", clevel);

        Map changeChallengeLevelMap = new HashMap();
        changeChallengeLevelMap.put("health", healthMap);

        sendRequest("changeChallengeLevel", changeChallengeLevelMap, listener);
    }

    /**
     * Reads the server's item count from the response and compares it with the local minute
     * records for the day. One specific package name takes the count from data directly; every
     * other app reads it from data.itemcount. Returns true when the database already has at least
     * that many rows; otherwise it queues a fetch and returns false.
     */
    public boolean checkMinuteDataByDaytime(long daytimestamp, Map response, IntHolder sportItemCount, ResponseListener listener){
        boolean fetched = false;
        int itemCount = 0;
        if (DisplayUtils.getAppContext().getPackageName().equals("com.yunjktech.geheat"))
        {
            itemCount = DisplayUtils.getIntValue(response, "data");
        }
        else
        {
            itemCount = DisplayUtils.getIntValue((Map) response.get("data"), "itemcount");
        }
        cling.db.DatabaseHelper dbHelper = cling.db.DatabaseHelper.getInstance();

        // The window runs from twelve hours before the day's start to the end of that day, 36
        // hours in all: a day start of 86400 gives 43200 to 172800.
        long startMinuteStamp = DateUtils.getDayBeginSeconds(daytimestamp) - (12*60*60);
        long endMinuteStamp = DateUtils.getDayBeginSeconds(daytimestamp) + (24*60*60);

        //count of records in DB
        int daytimeHealthItemCount = dbHelper.countMinuteRecords(startMinuteStamp, endMinuteStamp);
        LogUtil.logInfo(TAG, "checkAndDownloadMinuteDataByDaytime() got: %d, db: %d", itemCount, daytimeHealthItemCount);

        // Only a strict shortfall triggers a fetch; an equal or higher local count is treated as
        // already fetched.
        if (daytimeHealthItemCount < itemCount)
        {
            // sportItemCount travels as the request tag and may also supply the user id.
            requestMinuteData(startMinuteStamp, endMinuteStamp, sportItemCount, listener);
        }
        else
        {
            fetched = true;
        }
        return fetched;
    }

    /**
     * Passes no holder, so the stored user's id is used and the tag is null.
     */
    public boolean checkMinuteData(long daytimestamp, Map response, ResponseListener listener)
    {
        return this.checkMinuteDataByDaytime(daytimestamp, response, null, listener);
    }

    /**
     * Sends nothing when appid is null or empty. clingid and mac are included only when non-empty,
     * os is always android, and fv is put as given, even when null.
     */
    public void checkAppid(final String clingId, String appid, String mac, String fv, ResponseListener listener) {
        if (!TextUtils.isEmpty(appid)) {
            final Map params = new HashMap();
            if (!TextUtils.isEmpty(clingId)) {
                params.put("clingid", clingId);
            }
            params.put("appid", appid);
            params.put("os", "android");
            if (!TextUtils.isEmpty(mac)) {
                params.put("mac", mac);
            }
            params.put("fv", fv);
            sendRequest("checkAppid", params, listener);
        }
    }

    /**
     * Decides between fetching records and asking only for a count. The expected count is 2500 for
     * any day other than today; for today it is the minutes elapsed since the day's start times
     * 1.04, truncated. If the local count over the 36-hour window is below that, the records are
     * fetched; otherwise only the server count is requested.
     */
    public void requestMinuteDataForDay(long date, ResponseListener listener) {
        cling.db.DatabaseHelper dbHelper = cling.db.DatabaseHelper.getInstance();

        long startMinuteStamp = DateUtils.getDayBeginSeconds(date) - (12 * 60 * 60);
        long endMinuteStamp = DateUtils.getDayBeginSeconds(date) + (24 * 60 * 60);

        int dbCount = dbHelper.countMinuteRecords(startMinuteStamp, endMinuteStamp);

        int dataCount = 2500;
        if (DateUtils.getDayBeginSeconds(date) == DateUtils.getTodayBeginSeconds()) {
            //calculate minute item count
            long min = (date - DateUtils.getDayBeginSeconds(date)) / 60;

            // date must be in the same units as getDayBeginSeconds. For example, date = day start
            // + 36000 gives min 600, and 600 × 1.04 gives an expected count of 624.
            dataCount = (int) ((min % (60 * 24)) * 1.04);

        }

        if (dbCount < dataCount) {
            this.requestMinuteDataRange(startMinuteStamp, endMinuteStamp, listener);
        } else {
            this.requestMinuteDataCount(date, listener);
        }
    }

    /**
     * Takes the user id from the holder when its value is positive, and otherwise from
     * DeviceState.getUserId(); a null holder always uses DeviceState. For example, a holder value
     * of 0 falls back to the stored user. Nothing is sent when the chosen id is not positive. The
     * holder is attached as the request tag.
     */
    public void requestMinuteData(long startMinuteStamp, long endMinuteStamp, IntHolder sportItemCount, ResponseListener listener)
    {
        int currentUserId = -1;
        if (sportItemCount != null)
        {
            currentUserId = sportItemCount.value;
            if (currentUserId <= 0 || currentUserId <= 0)
            {
                currentUserId = DeviceState.getInstance().getUserId();
            }
        }
        else
        {
            currentUserId = DeviceState.getInstance().getUserId();
        }

        if (currentUserId > 0)
        {
            Map params = new HashMap();
            params.put("userid", currentUserId);
            params.put("startutcminute", startMinuteStamp);
            // Both bounds go out as Longs under the startutcminute and endutcminute keys.
            params.put("endutcminute", endMinuteStamp);

            sendRequestWithTag("fetchMinuterData", params, sportItemCount, listener);
        }
    }

    /**
     * Passes no holder, so the request carries no tag and always uses the stored user.
     */
    public void requestMinuteDataRange(long startMinuteStamp, long endMinuteStamp, ResponseListener listener)
    {
        this.requestMinuteData(startMinuteStamp, endMinuteStamp, null, listener);
    }

    /**
     * Second step of the sign-in chain: exchanges the request token saved at login for an access
     * token.
     */
    public void requestAccessToken3(String requestToken, ResponseListener listener)
    {
        LogUtil.logInfo(TAG, "requestAccessToken()");
        Map params = new HashMap();
        params.put("request_token", requestToken);
        sendRequest("getAccessToken", params, listener);
    }

    /**
     * Uses the same 36-hour window as the record fetch, so the server count covers the range the
     * database was counted over.
     */
    public void requestMinuteDataCount(long daystamp, ResponseListener listener)
    {
        long startMinuteStamp = DateUtils.getDayBeginSeconds(daystamp) - (12*60*60);
        long endMinuteStamp = DateUtils.getDayBeginSeconds(daystamp) + (24*60*60);

        this.requestMinuteDataCountRange(startMinuteStamp, endMinuteStamp, listener);
    }

    /**
     * Sends nothing when the app name is null or empty. languagePref values 1, 2 and 3 map to
     * en-us, zh-cn and zh-tw; 0 or any other value adds no lang key. The user id is formatted with
     * %d and sent even when zero.
     */
    public void requestLatestVersion(int languagePref, ResponseListener listener)
    {
        String app_name = DisplayUtils.getAppName();
        if (app_name != null && app_name.length() > 0)
        {
            Map params = new HashMap();
            params.put("userid", String.format("%d", DeviceState.getInstance().getSharedHelper().status));
            params.put("type", app_name);

            if ((languagePref >= 0) && (languagePref < 4))
            {
                switch (languagePref)
                {
                    case 1:
                        params.put("lang", "en-us");
                        break;

                    case 3:
                        params.put("lang", "zh-tw");
                        break;

                    case 2:
                        params.put("lang", "zh-cn");
                        break;
                }
            }

            sendRequest("getLatestVersion", params, listener);
        }
    }

    /**
     * Same as requestLatestVersion, except that a non-empty appType replaces the app name as type.
     * The app name must still be non-empty for anything to be sent.
     */
    public void requestLatestVersionByType(String appType, int languagePref, ResponseListener listener)
    {
        String app_name = DisplayUtils.getAppName();
        if (app_name != null && app_name.length() > 0)
        {
            Map params = new HashMap();
            params.put("userid", String.format("%d", DeviceState.getInstance().getSharedHelper().status));
            params.put("type", TextUtils.isEmpty(appType) ? app_name : appType);

            if ((languagePref >= 0) && (languagePref < 4))
            {
                switch (languagePref)
                {
                    case 1:
                        params.put("lang", "en-us");
                        break;

                    case 3:
                        params.put("lang", "zh-tw");
                        break;

                    case 2:
                        params.put("lang", "zh-cn");
                        break;
                }
            }

            sendRequest("getLatestVersion", params, listener);
        }
    }

    /**
     * There is no user check here; userid and time go out as strings.
     */
    public void requestHealthIndex(long timestamp, ResponseListener listener) {
        Map params = new HashMap();
        params.put("userid", String.valueOf(DeviceState.getInstance().getSharedHelper().status));
        params.put("time", String.valueOf(timestamp));
        sendRequest("getHealthIndex", params, listener);
    }

    /**
     * Uses the caller's id instead of the stored one and skips ids of zero or below; rank_type is
     * the Integer 1.
     */
    public void requestRankByUser(int useId, ResponseListener listener) {
        if (useId > 0) {
            Map params = new HashMap();
            params.put("userid", String.valueOf(useId));
            params.put("rank_type", 1);
            sendRequest("mainGetRank", params, listener);
        }
    }
    /**
     * Same rank request for the stored user, sent only when status is positive.
     */
    public void requestRank(ResponseListener listener) {
        MemberProfile subinfo = DeviceState.getInstance().getSharedHelper();
        if (subinfo.status > 0) {
            HashMap params = new HashMap();
            params.put("userid", String.valueOf(subinfo.status));
            params.put("rank_type", 1);
            sendRequest("mainGetRank", params, listener);
        }
    }

    /**
     * Does not check the user id, so a count request goes out even when status is zero. The bounds
     * are sent as strings here, unlike the Longs in the record fetch.
     */
    public void requestMinuteDataCountRange(long startMinuteStamp, long endMinuteStamp, ResponseListener listener)
    {
        MemberProfile subinfo = DeviceState.getInstance().getSharedHelper();
        HashMap params = new HashMap();
        params.put("userid", String.valueOf(subinfo.status));
        params.put("starttime", String.valueOf(startMinuteStamp));
        params.put("endtime", String.valueOf(endMinuteStamp));
        sendRequest("getMinuteDataCount", params, listener);
    }

    /**
     * Third step of the sign-in chain. Through requestSelfData it sends nothing while status is
     * not positive; the login step sets status first.
     */
    public void requestUserProfile(ResponseListener listener)
    {
        LogUtil.logInfo(TAG, "getUserProfile() entered");
        requestSelfData("getUserProfile", listener);
    }

    /**
     * The parameters come entirely from LostItem.toMap; a null item or a null map sends nothing.
     */
    public void reportFoundDevice(LostItem item, ResponseListener listener)
    {
        if (item != null) {
            Map params = item.toMap();
            if (params != null) {
                sendRequest("reportFoundDevice", params, listener);
            }
        }
    }

    /**
     * Takes the id from DeviceState.getUserId() rather than the shared profile, and skips the
     * request when it is not positive.
     */
    public void requestLostDevicesList(ResponseListener listener){
        Map params = new HashMap();

        int userId = DeviceState.getInstance().getUserId();
        if (userId > 0){
            params.put("userid", userId);
            sendRequest("reqAllLostedDevicesList", params, listener);
        }
    }

    /**
     * Returns without a callback when endTime precedes beginTime or beginTime is at or below the
     * fixed lower bound; equal begin and end times are accepted. The times go out as Longs and
     * userid as a string.
     */
    public void requestAlarmConnectionStatus(long beginTime, long endTime, ResponseListener listener) {
        if (endTime < beginTime || beginTime <= 1388505600) {
            return;
        }
        HashMap params = new HashMap();
        params.put("userid", String.valueOf(DeviceState.getInstance().getSharedHelper().status));
        params.put("begintime", beginTime);
        params.put("endtime", endTime);
        sendRequest("requestAlarmConnectionStatus", params, listener);
    }

    /**
     * Requires a non-empty city and strips every occurrence of the city suffix character from it.
     * A province containing the autonomous-region marker is reduced to the bare short name of the
     * matching region, recognised by its Chinese name or pinyin. The province and city suffix
     * characters are then removed. An empty or null province adds no key.
     */
    public void requestCityAqi(String city, String province, ResponseListener listener)
    {
        if (city != null && city.length() > 0)
        {
            Map params = new HashMap();
            if (city.length() > 0)
            {
                city = city.replace("市", "");
                params.put("city", city);
            }

            if (province != null && province.length() > 0)
            {
                if (province.contains("自治区"))
                {
                    if (province.contains("内蒙古") || province.toLowerCase().contains("neimenggu"))
                    {
                        province = "内蒙古";
                    }
                    else if (province.contains("新疆") || province.toLowerCase().contains("xinjiang"))
                    {
                        province = "新疆";
                    }
                    else if (province.contains("广西") || province.toLowerCase().contains("guangxi"))
                    {
                        province = "广西";
                    }
                    else if (province.contains("西藏") || province.toLowerCase().contains("xizang"))
                    {
                        province = "西藏";
                    }
                    else if (province.contains("宁夏") || province.toLowerCase().contains("ningxia"))
                    {
                        province = "宁夏";
                    }
                }

                province = province.replace("省", "");
                province = province.replace("市", "");

                params.put("province", province);
            }

            // Built directly with no tag; params is never null at this point.
            addRequest(new ServerRequest("getCityAqi", params, listener));
        }
    }

    /**
     * Adds frienduserid only for a positive id that differs from the stored user's, so passing
     * one's own id sends the same request as passing 0. A pageSize of zero or below becomes 15,
     * but pageIndex is sent as given, negative values included. All values are strings.
     */
    public void requestStatistics(int user_id, int pageIndex, int pageSize, ResponseListener listener)
    {
        Map params = new HashMap();
        MemberProfile subinfo = DeviceState.getInstance().getSharedHelper();

        params.put("userid", String.valueOf(subinfo.status));

        if (user_id > 0 && user_id != subinfo.status)
        {
            params.put("frienduserid", String.valueOf(user_id));
        }

        if (pageSize <= 0)
        {
            pageSize = 15;
        }

        params.put("pagesize", String.valueOf(pageSize));
        params.put("pageindex", String.valueOf(pageIndex));

        sendRequest("getStatistics", params, listener);
    }

    /**
     * Follows the same paging rule as requestStatistics: a pageSize of zero or below becomes 15,
     * pageIndex is not clamped, and every value is sent as a string.
     */
    public void requestHealthIndexList(long timestamp, int pageIndex, int pageSize, ResponseListener listener)
    {
        Map params = new HashMap();
        params.put("userid", String.valueOf(DeviceState.getInstance().getSharedHelper().status));

        if (pageSize <= 0)
        {
            pageSize = 15;
        }

        params.put("time", String.valueOf(timestamp));
        params.put("pagesize", String.valueOf(pageSize));
        params.put("pageindex", String.valueOf(pageIndex));

        sendRequest("getHealthIndexList", params, listener);
    }
}
