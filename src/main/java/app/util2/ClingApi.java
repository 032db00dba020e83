/*
 * Builds the request maps for the app's server calls and passes each one, with a request name, to
 * the inherited sendRequest, sendRequestWithTag, requestSimple, requestPagedData,
 * requestWithTarget or sendUpload helpers of app.net.ClingApi, and the caller's ResponseListener
 * receives the outcome. Many methods read the current user id, either from DeviceState.getUserId()
 * or from the status field of the MemberProfile returned by getSharedHelper(). Some of them send
 * nothing when that id is not positive, and in that case the listener is never called. A few
 * methods choose the request name or the fields from a flag, such as the login state in the
 * password calls or ServerConfig.isChinaServer() in trail uploads. Comment posting runs through a
 * chain of wrappers that ends in sendCommentRequest. No state is kept between calls apart from the
 * logging tag.
 */
package app.util2;

import android.graphics.Bitmap;

import cling.db.DatabaseHelper;
import app.model.FriendListData;
import app.model.MentionedUser;
import app.model.Mission;
import app.model2.AccountInfo;
import app.model2.ContactInfo;
import app.model2.HealthCareModel;
import app.model2.MemberProfile;
import app.model2.PharmacistInfo;
import app.model2.PillInfo;
import app.model2.PillReminder;
import app.model2.SportRecord;
import app.model2.SportSummary;
import app.model2.TrackRecord;
import app.model2.WeightData;
import app.net.ResponseListener;
import app.net.UploadRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.UserInfoDao;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclass that adds only request builders. All sending goes through inherited methods or the
 * inherited networkService. A new endpoint is therefore added by filling a HashMap and calling
 * sendRequest with the server's request name.
 */
public class ClingApi extends app.net.ClingApi {
    /**
     * Tag for every LogUtil call in this class. The constructor enables it, so the map dumps and
     * parameter logs below are actually printed.
     */
    private static final String TAG = "ClingApi";

    public ClingApi(ClingNetWorkService service) {
        // The service goes to the base class. requestDayTotalData later calls the inherited
        // networkService directly instead of going through sendRequest.
        super(service);
        LogUtil.enableTag(TAG);
    }

    /**
     * Turns a statistics type into the period word that requestGoal sends: 1 gives "week", 2
     * "month" and 3 "year". Zero or any other value keeps the "day" default, so 7 also gives
     * "day".
     */
    private String getPeriodName(int type){
        String statisticTime = "day";
        switch (type) {
            case 1:
                statisticTime = "week";
                break;
            case 2:
                statisticTime = "month";
                break;
            case 3:
                statisticTime = "year";
                break;
            default:
        }
        return statisticTime;
    }
    /**
     * Same mapping as getPeriodName, except that type 1 becomes "weekcn" when
     * ServerConfig.isChinaServer() is true and "week" otherwise. Only requestDayTotalData uses
     * this variant.
     */
    private String getPeriodNameCn(int type){
        String statisticTime = "day";
        switch (type) {
            case 1:
                statisticTime = ServerConfig.isChinaServer() ? "weekcn" : "week";
                break;
            case 2:
                statisticTime = "month";
                break;
            case 3:
                statisticTime = "year";
                break;
            default:
        }
        return statisticTime;
    }

    /**
     * The profile's status field is sent as the user id, as a string, while the mission id and
     * paging values stay numeric. When status is zero or negative nothing is sent and the listener
     * gets no callback.
     */
    public void requestCheckDetail(int checkID, int page, int pagesize, ResponseListener listener) {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("missionid", checkID);
            map.put("pagesize", pagesize);
            map.put("pageindex", page);
            sendRequest("requestCheckDetail", map, listener);
        }
    }

    /**
     * Without a positive id from getUserId() the request is skipped and the listener is never
     * called.
     */
    public void requestNewPlusyouList(ResponseListener listener){
        Map map = new HashMap();
        int userid = DeviceState.getInstance().getUserId();
        if (userid > 0) {
            map.put("userid", userid);
            sendRequest("getNewPlusyouList", map, listener);
        }
    }

    /***foundmydevice begin***/
    public  void reportLostDevice(double lng, double lat, String address, String phone, ResponseListener listener){
        // There are two silent exits: a non-positive user id, and a null phone. The null phone
        // returns after userid is already in the map but before anything is sent. A null address
        // only leaves the "address" key out.
        Map map = new HashMap();
        int userid = DeviceState.getInstance().getUserId();
        if (userid > 0) {
            map.put("userid", userid);
            if(null != phone) {
                map.put("phone", phone);
            }else{
                return;
            }
            // Coordinates are only included when non-zero. Zero values leave
            // the key out of the request.
            if(0 != lng) {
                map.put("lng", lng);
            }
            if(0 != lat) {
                map.put("lat", lat);
            }
            if(null != address) {
                map.put("address", address);
            }
            sendRequest("reportMyLostedDevice", map, listener);
        }
    }

    public void requestFoundDeviceDetails( ResponseListener listener) {
        Map map = new HashMap();
        int userId = DeviceState.getInstance().getUserId();
        if (userId > 0){
            map.put("userid",userId);
            sendRequest("reqFoundMyDeviceDetails", map , listener);
        }
    }
    /***foundmydevice end***/

    public void requestPlusyouNearby(float lat, float lng, ResponseListener listener) {
        // Unlike requestNewPlusyouList, this method has no user-id check, so the request is sent
        // even when getUserId() returns zero or less. The coordinates go out as floats.
        Map map = new HashMap();
        map.put("userid", DeviceState.getInstance().getUserId());
        map.put("lat", lat);
        map.put("lng", lng);
        sendRequest("getPlusyouNearby", map, listener);
    }

    /**
     * The date string is sent under the "type" key. Page and page size go under "pageindex" and
     * "pagesize", the same keys the other paged calls use.
     */
    public void requestPlusyouList(String date, int page, int pagesize,ResponseListener listener){
        Map map = new HashMap();
        map.put("userid",DeviceState.getInstance().getUserId());
        map.put("type", date);
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        sendRequest("getPlusyouList", map,listener);
    }

    /**
     * Uses the userid argument rather than the logged-in user, so callers can ask for another
     * user's monthly data for the given year.
     */
    public void requestMonthlyDataInYear(int userid, int year, ResponseListener listener)
    {
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("year", year);
        sendRequest("getMonthlyDataInOneYear", map, listener);
    }

    public void requestTrailFiveAvg(int userId, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", userId);
        sendRequest("getTrailFiveAvgData", map, listener);
    }

    public void requestAllRemind(int userId ,ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        sendRequest("getAllRemind", map, listener);
    }
    public void requestTodayRemind(int userId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        sendRequest("getTodayRemind", map, listener);
    }

    public void requestAllPills(int userId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        sendRequest("getAllPills", map, listener);
    }

    /**
     * The time, user id and reminder id are sent as numbers and logged first. The request name is
     * used exactly as spelled.
     */
    public void deletePillRemind(long time, int userId, int id, ResponseListener listener){
        Map map = new HashMap();
        map.put("time", time);
        map.put("userid", userId);
        map.put("id", id);
        LogUtil.logInfo(TAG, "reqmap time: %d,  userid: %d, id: %d ", time, userId, id);
        sendRequest("deletePiillRemind", map, listener);
    }

    /**
     * Copies the reminder's server id and local id, plus its hour, minute, weekday and pill ids,
     * into one flat map. The reminder must not be null, because its getters are called directly.
     */
    public void editPillRemind(long time, int userId, PillReminder reminder, ResponseListener listener){
        Map map = new HashMap();
        map.put("time", time);
        map.put("userid", userId);
        map.put("id", reminder.getReminderId());
        map.put("localid", reminder.getLocalId());
        map.put("hour", reminder.getHour());
        map.put("minute", reminder.getMinute());
        map.put("weekday", reminder.getWeekday());
        map.put("pillids", reminder.getPillIds());
        LogUtil.logInfo(TAG,
                "reqmap time: %d,  userid: %d, id: %d, loaclid: %d, hour: %d, minute: %d, weekday: %d , pillids: %s", time,
                userId, reminder.getReminderId(), reminder.getLocalId(), reminder.getHour(), reminder.getMinute(), reminder.getWeekday(), reminder.getPillIds());
        sendRequest("editPillRemind", map, listener);
    }

    /**
     * Sends every editable pill field flat in one map. The prescription goes under "rx_no" and the
     * doctor id under "doctorid"; the pill must not be null.
     */
    public void editPills(long time, int userId, PillInfo pill, ResponseListener listener){
        Map map = new HashMap();
        map.put("time", time);
        map.put("userid", userId);
        map.put("id", pill.getPillId());
        map.put("times", pill.getTimes());
        map.put("totalnumber", pill.getTotalNumber());
        // A pill without a photo is sent, and kept by the caller, with the URL text "null", which
        // the dose detail (MedecineRecordDetailView) tests for.
        pill.setUrl(String.valueOf(pill.getUrl()));
        map.put("url", pill.getUrl());
        map.put("name", pill.getName());
        map.put("rx_no", pill.getPrescription());
        map.put("med_no", pill.getMedNo());
        map.put("med_brand", pill.getMedBrand());
        map.put("take_days", pill.getTakeDays());
        map.put("refill_count", pill.getRefillCount());
        map.put("approve_count", pill.getApproveCount());
        map.put("refill_date", pill.getRefillDate());
        map.put("advice", pill.getAdvice());
        map.put("phid", pill.getPhid());
        map.put("phsid", pill.getPhsid());
        map.put("doctorid", pill.getDoctorId());
        map.put("threshold", pill.getThreshold());
        LogUtil.logInfo(TAG, "reqmap time: %d,  userid: %d, id: %d, times: %f, totalnumber: %f, url: %s, name: %s", time, userId,
                pill.getPillId(), pill.getTimes(), pill.getTotalNumber(), pill.getUrl(), pill.getName());
        sendRequest("editPills", map, listener);
    }

    /**
     * Sends the pharmacy's contact and address fields flat. The state goes under "province" and
     * the post code under "zipcode", the same keys that addEditDoctor and addEditContact use.
     */
    public void addEditPharmacy(int userid, HealthCareModel pharmacy, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", pharmacy.getId());
        map.put("name", pharmacy.getName());
        map.put("img", pharmacy.getImgUrl());
        map.put("phone", pharmacy.getPhone());
        map.put("email", pharmacy.getEmail());
        map.put("secondemail", pharmacy.getSecondEmail());
        map.put("zipcode", pharmacy.getPostCode());
        map.put("fax", pharmacy.getFax());
        map.put("country", pharmacy.getCountry());
        map.put("province", pharmacy.getState());
        map.put("city", pharmacy.getCity());
        map.put("address", pharmacy.getAddress());
        map.put("email_switch", pharmacy.getEmailSwitch());
        ArrayList<PharmacistInfo> phams = pharmacy.getPharmacists();
        // The pharmacist list is added only when it is non-null and non-empty. Each pharmacist
        // becomes a map of id, name, and certificate under "no". For example, two pharmacists give
        // a list of two maps; an empty list leaves the key out entirely.
        if(null != phams && 0 < phams.size()){
            ArrayList<Map> pharminais = new ArrayList<>();
            for(PharmacistInfo pharmacist : phams){
                Map pharmacist_map = new HashMap();
                pharmacist_map.put("id", pharmacist.getPharmacistId());
                pharmacist_map.put("name", pharmacist.getName());
                pharmacist_map.put("no", pharmacist.getCertificate());
                pharminais.add(pharmacist_map);
            }
            map.put("pharinacis", pharminais);
        }

        sendRequest("addeditPharmacy", map, listener);
    }

    public void requestPharmacy(int userid, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        sendRequest("getPharmacy", map, listener);
    }

    public void deletePharmacy(int userid, int pharmacyId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", pharmacyId);
        sendRequest("delPharmacy", map, listener);
    }

    public void deletePharmacist(int userid, int pharmacistId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", pharmacistId);
        sendRequest("delPharmacist", map, listener);
    }

    /**
     * Uses the same address keys as addEditPharmacy but has no second email, email switch or
     * pharmacist list.
     */
    public void addEditDoctor(int userid, HealthCareModel doctor, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", doctor.getId());
        map.put("name", doctor.getName());
        map.put("img", doctor.getImgUrl());
        map.put("phone", doctor.getPhone());
        map.put("email", doctor.getEmail());
        map.put("zipcode", doctor.getPostCode());
        map.put("fax", doctor.getFax());
        map.put("country", doctor.getCountry());
        map.put("province", doctor.getState());
        map.put("city", doctor.getCity());
        map.put("address", doctor.getAddress());
        sendRequest("addeditDoctor", map, listener);
    }
    public void requestDoctor(int userid, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        sendRequest("getDoctor", map, listener);
    }

    public void deleteDoctor(int userid, int id, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", id);
        sendRequest("delDoctor", map, listener);
    }
    public void addEditContact(int userid, HealthCareModel contact, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", contact.getId());
        map.put("name", contact.getName());
        map.put("img", contact.getImgUrl());
        map.put("phone", contact.getPhone());
        // Owners send isowner 1 and a birth date, and no email fields. Everyone else sends email,
        // second email and email switch, and has no isowner key at all. The address fields below
        // go out in both cases.
        if(contact.isOwner()) {
            map.put("isowner", 1);
            map.put("birthdate", contact.getBirthDate());
        }else {
            map.put("email", contact.getEmail());
            map.put("secondemail", contact.getSecondEmail());
            map.put("email_switch", contact.getEmailSwitch());
        }
        map.put("zipcode", contact.getPostCode());
        map.put("country", contact.getCountry());
        map.put("province", contact.getState());
        map.put("city", contact.getCity());
        map.put("address", contact.getAddress());

        sendRequest("addeditContact", map, listener);
    }
    public void requestMyContact(int userid, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        sendRequest("getMyContact", map, listener);
    }
    public void deleteContact(int userid, int id, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", id);
        sendRequest("delContact", map, listener);
    }

    public void requestPillDetail(int userid, int pillId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("id", pillId);
        sendRequest("getDetailPill", map, listener);
    }
    public void requestContactInfo(ResponseListener listener){
        // Delegates to the inherited requestWithTarget with the target -1 and no map built here.
        requestWithTarget("getContactInfo", -1, listener);
    }

    /**
     * Uploads a batch of track points between starttime and endtime. gpsInfo must not be null,
     * because size() is called on it. An empty list still sends the request with an empty "gps"
     * array.
     */
    public void uploadGpsInfo(int userId, long starttime, long endtime, ArrayList<TrackRecord> gpsInfo, ResponseListener listener) {
        Map map = new HashMap();
        // The three header values are converted to strings, while most per-point values below keep
        // their field types.
        map.put("userid", String.valueOf(userId));
        map.put("starttime", String.valueOf(starttime));
        map.put("endtime", String.valueOf(endtime));
        ArrayList<Map> gps = new ArrayList();
        // Each TrackRecord becomes a map with short keys. The timestamp and coordinates are
        // stringified, and the sensor and wear fields are copied as they are.
        for(int i = 0; i < gpsInfo.size(); i++){
            TrackRecord record = gpsInfo.get(i);
            Map recordMap = new HashMap();
            recordMap.put("t", String.valueOf(record.timeStamp));
            recordMap.put("lng", String.valueOf(record.lng));
            recordMap.put("lat", String.valueOf(record.lat));
            // The boolean tracking flag is sent as 1 or 0, so a record with tracking true sends
            // "tr" = 1.
            recordMap.put("tr", record.tracking ? 1 : 0);
            recordMap.put("tp", record.gpsType);
            recordMap.put("hr", record.heartRate);
            recordMap.put("ds", record.distance);
            recordMap.put("alt", record.altitude);
            recordMap.put("st", record.steps);
            recordMap.put("wlt", record.wearLocationTime);
            recordMap.put("wstr", record.wearStrength);
            recordMap.put("wst", record.wearStatus);
            recordMap.put("wasf", record.wearAsf);
            recordMap.put("wmsf", record.wearMsf);
            recordMap.put("wswo", record.wearSwo);
            recordMap.put("wap", record.wearAp);
            recordMap.put("wli", record.wearLi);
            gps.add(recordMap);
        }
        map.put("gps", gps);

        // starttime is passed as the tag argument of sendRequestWithTag, separately from the map.
        sendRequestWithTag("uploadgpsinfo", map, starttime, listener);
    }

    /**
     * The privacy id argument is sent as "target_userid", and open is passed through unchanged.
     */
    public void setPrivacy(int userId, int priacyId, int open, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("target_userid", priacyId);
        map.put("open", open);
        sendRequest("openprivacy", map, listener);
    }

    public void requestDayTotalData(long starttime, long endtime, int statisticsType, ResponseListener listener) {
        // This is the only request here that bypasses sendRequest. The type is mapped through
        // getPeriodNameCn and handed to networkService.doDayTotalDataDownload. For example, type 1
        // on the China server sends "weekcn", while type 2 sends "month" anywhere.
        String statisticTime = getPeriodNameCn(statisticsType);
        networkService.doDayTotalDataDownload(starttime, endtime, statisticTime, listener);
    }

    public void requestContact(int userid, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        sendRequest("getContact", map, listener);
    }

    /**
     * A null WeightData sends nothing. Otherwise the user id comes from profile.status without a
     * positivity check, and all measurements are nested as one map under "data".
     */
    public void uploadWeightData(WeightData data, ResponseListener listener) {
        if(null != data) {
            Map map = new HashMap();
            map.put("userid", DeviceState.getInstance().getSharedHelper().status);

            Map data_detail = new HashMap();
            data_detail.put("time", data.getTimestamp());
            data_detail.put("ismanual", data.getIsManual());
            data_detail.put("impedance", data.getImpedance());
            // The version field is always sent as 0.
            data_detail.put("version", 0);
            data_detail.put("weight", data.getWeightKg());
            data_detail.put("height", data.getHeightCm());
            data_detail.put("age", data.getAge());
            data_detail.put("bmi", data.getBmi());
            data_detail.put("bmi_type", data.getBmiType());
            data_detail.put("bodyfat", data.getBodyfat());
            data_detail.put("bodyfat_type", data.getBodyfatType());
            data_detail.put("visceralfat", data.getVisceralfat());
            data_detail.put("visceralfat_type", data.getVisceralfatType());
            data_detail.put("skinfat", data.getSkinfat());
            data_detail.put("skinfat_type", data.getSkinfatType());
            // The calorie value is cast to int, which truncates it, so 312.8 is sent as 312. The
            // other measurements keep whatever type their getters return.
            data_detail.put("calorie", (int) data.getCalorie());
            data_detail.put("calorie_type", data.getCalorieType());
            data_detail.put("water", data.getWater());
            data_detail.put("water_type", data.getWaterType());
            data_detail.put("skeletal_muscle", data.getSkeletalMuscle());
            data_detail.put("skeletal_muscle_type", data.getSkeletalMuscleType());
            data_detail.put("bone", data.getBone());
            data_detail.put("bone_type", data.getBoneType());
            data_detail.put("protein", data.getProtein());
            data_detail.put("protein_type", data.getProteinType());
            data_detail.put("body_age", data.getBodyAge());
            data_detail.put("muscle", data.getMuscle());
            data_detail.put("muscle_type", data.getMuscleType());
            data_detail.put("nofat_weight", data.getNofatWeight());
            data_detail.put("body_type", data.getBodyType());
            data_detail.put("heart", data.getHeart());
            data_detail.put("heart_type", data.getHeartType());
            data_detail.put("health", data.getHealth());

            map.put("data", data_detail);

            sendRequest("uploadweightdata", map, listener);
        }
    }
    public void requestFriendContentList(int page, int pagesize,ResponseListener listener){
        // Uses the inherited requestPagedData with target -1 and a final argument of 0.
        // requestWorldContent and requestUserHomepageContent call the same helper with their own
        // values.
        requestPagedData("getFriendContentList",-1, page, pagesize,0, listener);
    }

    public void requestWeightData(long begin, long end, ResponseListener listener){
        Map map = new HashMap();
        // The user id is read from profile.status, and there is no check that it is positive, so
        // the request is sent anyway.
        map.put("userid", DeviceState.getInstance().getSharedHelper().status);
        map.put("starttime",begin);
        map.put("endtime", end);
        sendRequest("getweightdata", map, listener);
    }

    public void requestDailyWeight(int page, int pageSize,String order, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", DeviceState.getInstance().getSharedHelper().status);
        map.put("pageindex",page);
        map.put("pagesize", pageSize);
        map.put("order", order);
        sendRequest("getdailyweight", map, listener);
    }

    public void requestFilterMinuteData(String type, int top, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", DeviceState.getInstance().getSharedHelper().status);
        map.put("type", type);
        // A non-positive top is replaced by 5, so 0 or -3 sends 5, while 10 sends 10.
        map.put("top", top <= 0 ? 5 : top);
        sendRequest("getfilterminudata", map, listener);
    }

    public void requestFriendNewMsg(ResponseListener listener){
        requestSimple("getFriendNewMsg", listener);
    }

    public void requestAddFriendRequest(ResponseListener listener){
        requestSimple("getAddFriendRequest", listener);
    }

    public void requestSocialUserHome( int targetId,  ResponseListener listener){
        int userId = DeviceState.getInstance().getUserId();
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("target_userid", targetId);
        sendRequest("SocialNewUserHomeReq",map, listener);
    }

    public void requestMsgDialog(int friendId, int pageIndex, int pageSize, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", DeviceState.getInstance().getUserId());
        map.put("friendid", friendId);
        map.put("pageindex", pageIndex);
        map.put("pagesize", pageSize);
        sendRequest("getMsgDlg", map ,listener);
    }

    /**
     * The type selects the request name: 0 for likes, 1 for comments, 2 for favorites. Any other
     * type returns before a map is built, and the listener is never called.
     */
    public void requestMyLikeOrComments(int type, int pageIndex, int pageSize, ResponseListener listener){
        String requestType;
        switch (type){
            case 0: requestType ="getMyLikeListNew"; break;
            case 1: requestType ="getMyCommentListNew"; break;
            case 2: requestType = "getMyFavoriteList"; break;
            default: return;
        }
        Map map = new HashMap();
        map.put("userid", DeviceState.getInstance().getUserId());
        map.put("pageindex", pageIndex);
        map.put("pagesize", pageSize);
        // Only the like and comment lists carry the current time in seconds. Type 2 sends just the
        // user id and paging.
        if(type == 0 || type == 1){
            map.put("time", (DateUtils.getNowSeconds()));
        }
        sendRequest(requestType, map, listener);
    }

    /**
     * A non-positive aid sends nothing.
     */
    public void requestContentDetails(long aid, int page, int pageSize,  ResponseListener listener){
        if(aid > 0) {
            Map map = new HashMap();
            map.put("aid", aid);
            map.put("pageindex", page);
            map.put("pagesize", pageSize);
            sendRequest("getContentDetails", map, listener);
        }
    }

    /**
     * Sends a single aid, and passes the same aid as the tag argument of sendRequestWithTag.
     */
    public void deleteTip(int myId, int aid, ResponseListener listener){
        LogUtil.logInfo(TAG, "deleteTip is in");
        Map map  = new HashMap();
        map.put("userid", String.valueOf(myId));
        map.put("aid", aid);
        sendRequestWithTag("deleteTip", map, aid, listener);
    }
    /**
     * Uses the same "deleteTip" request name as deleteTip, but puts the whole list under "aids"
     * and passes that list as the tag. A null or empty list sends nothing.
     */
    public void deleteTips(int myId, List<Integer> aids, ResponseListener listener){
        LogUtil.logInfo(TAG, "deleteTips is in");
        if(null != aids && 0 < aids.size()) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(myId));
            map.put("aids", aids);
            sendRequestWithTag("deleteTip", map, aids, listener);
        }
    }

    /**
     * The map is filled with userid before the type switch, but an unknown type still returns
     * without sending.
     */
    public void deleteMyLikeOrComments(int type, int msgid, int userid, ResponseListener listener){
        String requestType;
        Map map = new HashMap();
        map.put("userid", userid);
        switch (type){
            case 0:
                requestType = "delMyLikeList";
                break;
            case 1:
                requestType = "delMyCommentList";
                break;
            default:return;
        }
        // The msgid picks the command: 0 sends "all" with no msgid, and 7 sends "single" with
        // msgid 7. A negative value such as -1 leaves both keys out, and the request is still
        // sent.
        if(msgid >= 0){
            if(msgid == 0) {
                map.put("command", "all");
            }else{
                map.put("command", "single");
                map.put("msgid", msgid);
            }
        }
        sendRequest(requestType, map, listener);
    }

    /**
     * The nickname goes under "remark" and the phone under "verify".
     */
    public void addClingFriend(int userId,String friendphone,String friendnickname, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("remark", friendnickname);
        map.put("verify", friendphone);
        sendRequest("addClingFriend",map, listener);
    }

    public void delClingFriend(int userId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        sendRequest("delClingFriend", map, listener);
    }

    /**
     * The operate value is passed through unchanged as the server's decision code for the friend
     * request.
     */
    public void passClingFriend(int userId, int operate, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("operate", operate);
        sendRequest("passClingFriend", map, listener);
    }

    /**
     * Only the request id is sent here, and rejectFriendRequest below does the same; neither call
     * adds a user id.
     */
    public void agreeFriendRequest(int requestId, ResponseListener listener){
        Map map = new HashMap();
        map.put("id", requestId);
        sendRequest("agreeFriendRequest", map, listener);
    }

    public void rejectFriendRequest(int requestId, ResponseListener listener){
        Map map = new HashMap();
        map.put("id", requestId);
        sendRequest("rejectFriendRequest", map, listener);
    }

    /**
     * This list call sends only paging values, with no user id in the map, and the same holds for
     * requestMyClingFriendList.
     */
    public void requestClingFriendReqList(int page, int pagesize,ResponseListener listener){
        Map map = new HashMap();
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        sendRequest("getClingFriendReqList", map, listener);
    }

    public void requestMyClingFriendList(int page, int pagesize,ResponseListener listener){
        Map map = new HashMap();
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        sendRequest("getMyClingFriendList", map, listener);
    }

    /**
     * Requires a positive profile.status. The mission id is added only when groupId is positive,
     * while the invite list is sent unchanged in every case.
     */
    public void addBatchInvite(int groupId, ArrayList<Map> addArray, ResponseListener listener) {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("invite", addArray);
            if (groupId > 0) {
                map.put("missionid", groupId);
            }

            sendRequest("addBatch", map, listener);
        }
    }

    /**
     * The request name depends on login state: userid 0 sends "resetPWDNoLogin" with no userid
     * key, while userid 42 sends "resetPWDLogined" with userid 42.
     */
    public void resetPassword(int userid, int passwordType, String param, String validationCode, String newPwd, ResponseListener listener){
        Map map = new HashMap();
        map.put("type",passwordType);
        map.put("param", param);
        map.put("captcha",validationCode);
        // Only the output of DisplayUtils.encryptPassword goes into the map; the plain new
        // password is never placed in it.
        map.put("newpassword",DisplayUtils.encryptPassword(newPwd));
        String postfix = (userid > 0) ? "Logined" : "NoLogin";

        if (userid > 0) {
            map.put("userid",userid);
        }
        sendRequest("resetPWD"+postfix, map, listener);
    }

    /**
     * userid is put into the map unconditionally, so the NoLogin variant still carries a userid
     * key, for example 0. The second put in the Logined branch writes the same value again.
     */
    public void authPasswordCaptcha(int userid, int passwordType, String param, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("type",passwordType);
        map.put("param",param);
        String req = "authPWDCaptcha";
        if(userid <= 0){
            req += "NoLogin";
        }else{
            req += "Logined";
            map.put("userid",userid);
        }

        sendRequest(req, map, listener);
    }

    /**
     * The type is fixed at 0, and both the old and the new password pass through
     * DisplayUtils.encryptPassword.
     */
    public void modifyPassword(int userid, String oldPwd, String newPwd, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid",userid);
        map.put("type",0);
        map.put("oldpassword",DisplayUtils.encryptPassword(oldPwd));
        map.put("newpassword",DisplayUtils.encryptPassword(newPwd));

        sendRequest("modifyPassword", map, listener);
    }

    public void uploadTrailSimple(int userId, int trailId, int page, String blogid, ResponseListener listener){
        // Reuses the comment path with its arguments shifted: userId becomes the superid target,
        // trailId the blog id (sent only when positive), page the replytoid, type 3, and blogid
        // the content text.
        sendCommentSimple(userId, trailId, page, 3, blogid, 0, 0, null, null, listener);
    }

    public void uploadTrailWithImages(int userId, int trailId, int page, String blogid, ArrayList images, ResponseListener listener){
        // Same argument mapping as uploadTrailSimple, except that images travel as the comment's
        // image URL list and are joined with commas in sendCommentRequest.
        sendCommentSimple(userId, trailId, page, 3, blogid, 0, 0, null, images, listener);
    }

    /**
     * Packs the arguments into a new SportRecord and hands it to uploadTrailDetail. runtime is
     * narrowed to int. Fields not set here, such as workoutId, steps, heart rate and the swim
     * values, keep whatever the SportRecord constructor leaves.
     */
    public void uploadTrail(long starttime, long endtime, int gpsId, int trailType, float totalDis,float totalRunDis,long runtime, float totalcallories,
                            int weatherType, int lowtemp, int hightemp, ResponseListener listener){
        SportRecord record = new SportRecord();

        record.startTime = starttime;
        record.endTime = endtime;
        record.totalDistance = totalDis;
        record.runDistance = totalRunDis;
        record.runTime = (int)runtime;
        record.totalCalories = totalcallories;
        record.gpsId = gpsId;
        record.trailType = trailType;
        record.weatherType = weatherType;
        record.lowTemp = lowtemp;
        record.highTemp = hightemp;

        uploadTrailDetail(record, listener);
    }

    public void uploadTrailNow(long starttime, long endtime, int gpsId, int trailType, int weatherType, int lowtemp, int hightemp, ResponseListener listener){
        // Reads the ImageCache singleton at call time: lastX is the total distance, lastY the run
        // distance, lastTime divided by 1000 the runtime, and radius the calories. For example, a
        // lastTime of 95000 is sent as runtime 95.
        uploadTrail(starttime, endtime, gpsId, trailType, ImageCache.getInstance().lastX, ImageCache.getInstance().lastY, ImageCache.getInstance().lastTime / 1000, ImageCache.getInstance().radius,weatherType, lowtemp, hightemp, listener);
    }

    /**
     * The older trail screen posts a finished run as a sport (data/makesport): the values
     * uploadTrailNow sends as a trail, with the run time and run distance in the summary's
     * wakeUpTimes and totalSleepTime.
     */
    public void uploadSportRecord(long starttime, long endtime, int gpsId, int trailType, int weatherType, int lowtemp, int hightemp, ResponseListener listener){
        SportSummary summary = new SportSummary();
        summary.startTime = starttime;
        summary.endTime = endtime;
        summary.totalDistance = ImageCache.getInstance().lastX;
        summary.totalSleepTime = ImageCache.getInstance().lastY;
        // The division happens in long arithmetic before the int cast, so 95999 becomes 95 rather
        // than being rounded.
        summary.wakeUpTimes = (int) (ImageCache.getInstance().lastTime / 1000);
        summary.totalCalories = ImageCache.getInstance().radius;
        summary.gpsId = gpsId;
        summary.trailType = trailType;
        summary.weatherType = weatherType;
        summary.lowTemp = lowtemp;
        summary.highTemp = hightemp;
        uploadSportsData(summary, listener);
    }

    /**
     * Sends exactly one sport as a one-element "sports" list, with every value as a string.
     * Distance, sleep time and calories are cast to int, so 1500.9 is sent as "1500", and acttype
     * is always "4".
     */
    public void uploadSportsData(SportSummary summary, ResponseListener listener){
        Map map = new HashMap();
        ArrayList<Map> sports = new ArrayList();
        Map sport = new HashMap();
        sport.put("starttime", String.valueOf(summary.startTime));
        sport.put("endtime", String.valueOf(summary.endTime));
        sport.put("totaldistance", String.valueOf((int) summary.totalDistance));
        sport.put("acttype", String.valueOf(4));
        sport.put("totalsleeptime", String.valueOf((int) summary.totalSleepTime));
        sport.put("totalcalories", String.valueOf((int) summary.totalCalories));
        sport.put("wakeuptimes", String.valueOf(summary.wakeUpTimes));
        sport.put("gpsid", String.valueOf(summary.gpsId));
        sport.put("trailtype", String.valueOf(summary.trailType));
        // Formatting with Locale.US keeps the digits ASCII whatever the device locale is, so a
        // weather type of 3 always reads "3".
        sport.put("weather", String.format(Locale.US, "%d", summary.weatherType));
        sport.put("hightemp", String.format(Locale.US, "%d", summary.highTemp));
        sport.put("lowtemp", String.format(Locale.US, "%d", summary.lowTemp));

        sports.add(sport);
        map.put("sports", sports);

        LogUtil.logInfo(TAG, "map is " + map.toString());
        sendRequest("uploadSportsData", map, listener);
    }

    /**
     * Builds one trail map inside a one-element "trails" list and sends it as
     * "newUploadSportsTrailData". All values are strings, and floats are truncated through int
     * casts.
     */
    public void uploadTrailDetail(SportRecord record, ResponseListener listener) {
        Map map = new HashMap();
        ArrayList<Map> sports = new ArrayList();
        Map trail = new HashMap();

        trail.put("starttime", String.valueOf(record.startTime));
        trail.put("endtime", String.valueOf(record.endTime));
        // Trail types for which ServerConfig.hasNoDistance is true send "0" for both total
        // distance and run distance, whatever the record holds.
        if (ServerConfig.hasNoDistance(record.trailType)) {
            trail.put("totaldistance", String.valueOf(0));
        } else {
            trail.put("totaldistance", String.valueOf((int)record.totalDistance));
        }
        if (ServerConfig.hasNoDistance(record.trailType)) {
            trail.put("rundistance", String.valueOf(0));
        } else {
            trail.put("rundistance", String.valueOf((int)record.runDistance));
        }
        trail.put("totalcalories", String.valueOf((int)record.totalCalories));
        trail.put("runtime", String.valueOf(record.runTime));
        trail.put("gpsid", String.valueOf(record.gpsId));
        trail.put("trailtype", String.valueOf(record.trailType));
        trail.put("weather", String.format(Locale.US, "%d", record.weatherType));
        trail.put("hightemp", String.format(Locale.US, "%d", record.highTemp));
        trail.put("lowtemp", String.format(Locale.US, "%d", record.lowTemp));
        // workoutid is sent only outside the China server. On the China server a userid is added
        // instead, further down.
        if(!ServerConfig.isChinaServer()) {
            trail.put("workoutid", String.format(Locale.US, "%d", record.workoutId));
        }
        trail.put("acttype", String.valueOf(4));

        // The single totalSteps value fills all three step fields, and avgHeartRate likewise fills
        // average, high and low heart rate.
        trail.put("totalsteps", String.valueOf(record.totalSteps));
        trail.put("totalrsteps", String.valueOf(record.totalSteps));
        trail.put("totalwsteps", String.valueOf(record.totalSteps));
        trail.put("alcohol", String.valueOf(0));
        trail.put("voc", String.valueOf(0));
        trail.put("avghr", String.valueOf(record.avgHeartRate));
        trail.put("highhr", String.valueOf(record.avgHeartRate));
        trail.put("lowhr", String.valueOf(record.avgHeartRate));
        trail.put("avgskintemperature", String.valueOf(0.0));

        // The sleep fields, the image and the wake-up count are fixed placeholders: "0", an empty
        // string, and "0".
        trail.put("totalsleeptime",String.valueOf(0));
        trail.put("img", "");
        trail.put("wakeuptimes", String.valueOf(0));

        // The swim fields are sent for every trail type, not only for swims, and carry whatever
        // the record holds.
        trail.put("totallaps", String.valueOf(record.swimTotalLaps));
        trail.put("totalstrokes", String.valueOf(record.swimTotalStrokes));
        trail.put("swimtype", String.valueOf(record.swimType));
        trail.put("avg_stoke_freq", String.valueOf(record.swimAvgStrokeFreq));
        trail.put("max_stoke_freq", String.valueOf(record.swimMaxStrokeFreq));
        trail.put("avg_swolf", String.valueOf(record.swimAvgSwolf));
        trail.put("avg_pace", String.valueOf(record.swimAvgPace));
        trail.put("poollength", String.valueOf(record.swimPoolLength));

        sports.add(trail);
        map.put("trails", sports);

        // The userid is read from profile.status and added only for the China server, as a string.
        if(ServerConfig.isChinaServer()){
            map.put("userid",String.valueOf(DeviceState.getInstance().getSharedHelper().status));
        }
        LogUtil.logInfo(TAG, "map is " + map.toString());
        sendRequest("newUploadSportsTrailData", map , listener);
    }

    public void authCloudPhoneNumber(String phone, String macAddr, ResponseListener listener){
        Map map = new HashMap();
        map.put("phone", phone);
        // The device identifier goes under "mac_address". authCloudVerifyCode sends the same two
        // values plus the captcha the user entered.
        map.put("mac_address", macAddr);
        sendRequest("authCloudPhoneNumber", map, listener);
    }

    public void authCloudVerifyCode(String phone, String macAddr, String code,ResponseListener listener){
        Map map = new HashMap();
        map.put("phone", phone);
        map.put("mac_address", macAddr);
        map.put("captcha", code);
        sendRequest("authCloudVericode", map, listener);
    }

    public void checkCurrentPhone(int userid, String cloudSN, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        // The cloudSN argument is sent under the same "mac_address" key that the cloud auth calls
        // use.
        map.put("mac_address", cloudSN);
        sendRequest("checkCurrentPhone", map, listener);
    }

    public void checkCurrentPhoneCaptcha(int userid, String captcha, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("captcha", captcha);
        sendRequest("checkCurrentPhoneVeriCode", map, listener);
    }

    public void checkNewPhoneSafe(int userid, String phone, String safeCode, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("phone", phone);
        map.put("safe_code", safeCode);
        sendRequest("checkNewPhoneSafe", map, listener);
    }

    /**
     * Repeats the new phone and safe code together with the captcha, so the caller must keep the
     * safe code used in checkNewPhoneSafe.
     */
    public void checkNewPhoneCaptcha(int userid, String newPhone, String safeCode, String captcha, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("phone", newPhone);
        map.put("safe_code", safeCode);
        map.put("captcha", captcha);
        sendRequest("checkNewPhoneVeriCode", map, listener);
    }

    /**
     * The sender is always the logged-in user, and the myId argument becomes the receiver. The
     * time is in seconds, the content is omitted when null, and an image URL adds a fixed image
     * height of 120.
     */
    public void sendMessage(int myId, String message, String imgUrl, ResponseListener listener){
        Map map = new HashMap();
        map.put("senderid", DeviceState.getInstance().getUserId());
        map.put("recevierid",myId);
        map.put("sentstatus",1);
        map.put("time",DateUtils.getNowMillis() / 1000L);
        if(null != message ){
            map.put("content", message);
        }
        if(null != imgUrl){
            map.put("imgurl", imgUrl);
            map.put("imgheight",120);
        }
        sendRequest("sendMessage", map ,listener);
    }

    /**
     * The three goals are nested under "goal", with hours sent as "sleep". Only userid sits at the
     * top level.
     */
    public void setDailyGoal(int userId, int step,int calories,int hours, ResponseListener listener) {
        Map goal = new HashMap(),map = new HashMap();
        map.put("userid",userId);
        goal.put("step",step);
        goal.put("calories",calories);
        goal.put("sleep",hours);
        map.put("goal",goal);

        sendRequest("setUserDailyGoal",map, listener);
    }

    public void requestCheckListByTag(int userId, int page, int pagesize, int tag, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid",userId);
        map.put("pagesize", pagesize);
        map.put("pageindex", page);
        map.put("tag", tag);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequest("getCheckListByTag", map,listener);
    }

    public void requestCheckTagList(int userId, int page, int pagesize, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("pagesize", pagesize);
        map.put("pageindex", page);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequest("getCheckTagList", map,listener);
    }

    public void requestMyCheckList(int userId, int page, int pagesize, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("pagesize", pagesize);
        map.put("pageindex", page);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequest("getMyCheckList", map,listener);
    }

    /**
     * The type is fixed at 1. The search text is added only when it is non-null, so an empty
     * string is still sent.
     */
    public void requestFollowList(int userId, int page, int pagesize, String search, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("pagesize", pagesize);
        map.put("pageindex", page);
        map.put("type", 1);
        if (null != search) {
            map.put("search", search);
        }

        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequest("getFollowList", map,listener);
    }

    public void requestFeatureMe(int userId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        sendRequest("featureme", map,listener);
    }

    public void requestFeatureMeFriendsList(int userId, String type, ResponseListener listener){
        Map map = new HashMap();
        map.put("type", type);
        sendRequest("getfeaturemefriendslist", map, listener);
    }

    /**
     * The map is built first, but a null username sends nothing and leaves the listener uncalled.
     */
    public void requestUserServerAddr(String uname, ResponseListener listener){
        Map map = new HashMap();
        map.put("username", uname);
        if (null != uname) {
            sendRequest("getUserServerAddr", map,listener);
        }
    }

    /**
     * Returns false without sending when info is null, when status is not positive, or when no
     * name can be found. It returns true once the request is queued.
     */
    public boolean updateSosContact(ContactInfo info, ResponseListener listener){

        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (info == null || profile.status <= 0) return false;
        Map map = new HashMap();
        map.put("userid", String.valueOf(profile.status));
        // A missing name is filled from the first contact name in DatabaseHelper and written back
        // into the caller's ContactInfo. If that lookup is also null or empty, the method returns
        // false.
        if (info.name == null) {
            info.name = DatabaseHelper.getInstance().getFirstContactName();
        }
        if (info.name == null || info.name.length() <= 0) return false;
        map.put("name",info.name);
        map.put("sos",1);

        // info.toMap() is wrapped in a one-element list under "contact", and sos is always sent as
        // 1.
        Map contactInfo = info.toMap();
        ArrayList array = new ArrayList();
        array.add(contactInfo);
        map.put("contact", array);
        sendRequest("updateContactInfo", map, listener);
        return true;
    }

    /**
     * Returns false without sending when profile.status is not positive, and true once the request
     * is handed on.
     */
    public boolean removeContactInfo(int contactId,ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status <= 0) return false;
        Map map = new HashMap();
        map.put("userid", String.valueOf(profile.status));
        map.put("contactid", contactId);
        sendRequest("removeContactInfo", map, listener);
        return true;
    }

    public void findNewFriendByNickname(String nickname, ResponseListener listener){
        Map map = new HashMap();
        map.put("keyword", nickname);
        map.put("type", "nickname");
        sendRequest("findNewFriend", map, listener);
    }

    /**
     * Requires a positive profile.status. The group id is left out when it is not positive, and
     * search and type are put even when null.
     */
    public void requestGroupMemberList(int groupId, int page, int pagesize, String search, String type, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            if(groupId > 0) {
                map.put("groupid", groupId);
            }
            map.put("pagesize",pagesize);
            map.put("pageindex",page);
            map.put("search", search);
            map.put("type", type);
            LogUtil.logInfo(TAG, "reqmap is " + map.toString());
            // groupId is still passed as the tag when it was left out of the map, so a tag of 0 or
            // -1 is possible.
            sendRequestWithTag("requestGroupMemberList", map, groupId, listener);
        }
    }

    public void requestGroupBriefInfo(int userid, int groupId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("groupid",groupId);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequestWithTag("getGroupBriefInfo", map, groupId, listener);
    }

    public void requestGroupMembers(int groupId, int page, int pagesize, String search, ResponseListener listener){
        // Fixes the member-list type to "member" for the shared group member request.
        requestGroupMemberList(groupId, page, pagesize, search, "member", listener);
    }

    public void requestGroupMemberRank(int userId, int groupId,int type,int rankId, int page, int pagesize, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("groupid",groupId);
        map.put("pagesize", pagesize);
        map.put("pageindex",page);
        // The names cross here: the type argument is sent as "category", and rankId is sent as
        // "type".
        map.put("category", type);
        map.put("type", rankId);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequestWithTag("getGroupMemberRank", map, groupId, listener);
    }

    public void requestFollowRank(int page, int pagesize, String followType, String orderType, ResponseListener listener){
        Map map = new HashMap();
        // The follow and order types go under "datatype" and "ordertype". The user id is taken
        // from profile.status without a check.
        map.put("userid", DeviceState.getInstance().getSharedHelper().status);
        map.put("pagesize", pagesize);
        map.put("pageindex",page);
        map.put("datatype",followType);
        map.put("ordertype",orderType);

        sendRequest("getFollowRank", map, listener);
    }

    /**
     * Every value is stringified, and startPage is passed as the tag. requestTrailListByRange
     * sends the same request name and adds a time range.
     */
    public void requestTrailListPage(int userId,int startPage, int pagesize, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", String.valueOf(userId));
        map.put("pagesize", String.valueOf(pagesize));
        map.put("pageindex", String.valueOf(startPage));

        sendRequestWithTag("getTrailList", map, startPage, listener);
    }

    public void requestTrailListByRange(int userId,int startPage,long startTime, long endTime, int pagesize, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", String.valueOf(userId));
        map.put("pagesize", String.valueOf(pagesize));
        map.put("pageindex", String.valueOf(startPage));
        map.put("starttime", String.valueOf(startTime));
        map.put("endtime", String.valueOf(endTime));

        sendRequestWithTag("getTrailList", map, startPage, listener);
    }

    public void requestQuickCheck(int groupId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", DeviceState.getInstance().getUserId());
        map.put("missionid", groupId);
        sendRequest("requestQuickCheck", map, listener);
    }

    public void requestGroupTotalInfo(int userId, int groupId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("groupid",groupId);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequestWithTag("getGroupTotalInfo", map, groupId, listener);
    }

    public void findClingFriend(String queryString, ResponseListener listener){
        Map map = new HashMap();
        map.put("param",queryString);
        sendRequest("findClingFriend", map, listener);
    }

    public void requestTrailReport(int userid, long time, int type, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);
        map.put("time", time);
        map.put("type", type);
        sendRequest("getTrailReportData", map, listener);
    }

    /**
     * A non-positive aid sends nothing. The type is passed through to the favorite request.
     */
    public void submitFavorite(long aid, int type, ResponseListener listener){
        if (aid > 0) {
            Map map = new HashMap();
            map.put("userid",DeviceState.getInstance().getUserId());
            map.put("aid",aid);
            map.put("type",type);
            sendRequest("favoriteSubmit", map, listener);
        }
    }

    public void requestClockFace(String clingId, String version, int faceId, int faceType, ResponseListener listener){
        Map map = new HashMap();
        map.put("faceid", faceId);
        map.put("facetype", faceType);
        map.put("clingid", clingId);
        map.put("version", version);

        LogUtil.logInfo(TAG, "Clockfacemap is " + map.toString());

        sendRequest("getClockFace", map, listener);
    }

    public void requestClockFaceList(String clingId,int face1, int face2, int page, int pagesize,String version,ResponseListener listener){
        Map map = new HashMap();
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        map.put("clingid", clingId);
        map.put("face1id", face1);
        map.put("face2id", face2);
        map.put("version", version);

        LogUtil.logInfo(TAG, "Clockfacemap is " + map.toString());

        sendRequest("getClockFaceList", map, listener);
    }

    /**
     * Uses the same "getClockFaceList" request name as requestClockFaceList, with two more face
     * ids.
     */
    public void requestClockFaceFaces(String clingId,int face1, int face2, int face3, int face4, int page, int pagesize,String version,ResponseListener listener){
        Map map = new HashMap();
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        map.put("clingid", clingId);
        map.put("face1id", face1);
        map.put("face2id", face2);
        map.put("face3id", face3);
        map.put("face4id", face4);
        map.put("version", version);

        LogUtil.logInfo(TAG, "Clockfacemap is " + map.toString());

        sendRequest("getClockFaceList", map, listener);
    }

    public void requestCloudClockfaceList(int userId, int page, int pagesize, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        sendRequest("getCloudClockfaceList", map, listener);
    }

    public void requestWeather(double latitude, double longitude, ResponseListener listener){
        Map map = new HashMap();
        // The coordinates are sent as raw doubles, not strings.
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        sendRequest("getYahooWeatherTemporarily", map, listener);
    }

    public void requestGroupTipList(int groupId, int page, int pagesize, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        // Like the other group and check list calls below, this one requires a positive
        // profile.status and sends that id as a string.
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("groupid", groupId);
            map.put("pagesize",pagesize);
            map.put("pageindex",page);
            sendRequest("requestGroupTipList", map, listener);
        }
    }

    public void requestGroupListInfo(int page, int pagesize, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("pagesize", pagesize);
            map.put("pageindex", page);
            sendRequest("requestGroupListInfo", map, listener);
        }
    }

    public void requestHomePageInfo(int userid, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userid);

        sendRequest("getHomePageInfo",map,listener);
    }

    /**
     * Sends only when the mission, the profile and the map returned by mission.toMap() are all
     * non-null. The user id is then added into that returned map.
     */
    public void createMission(Mission mission, ResponseListener listener){
        if (mission != null) {
            MemberProfile profile = DeviceState.getInstance().getSharedHelper();
            if (profile != null) {
                Map map = mission.toMap();
                if(map!=null) {
                    map.put("userid", profile.status);
                    sendRequest("requestCreateCheck", map, listener);
                }
            }
        }
    }

    public void requestCheckJoinList(int id, int page, int pageSize,  ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("missionid", id);
            map.put("pagesize",pageSize);
            map.put("pageindex",page);
            sendRequest("requestCheckJoinList", map, listener);
        }
    }

    public void requestCheckTipList(int id, int page, int pageSize, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("missionid", id);
            map.put("pagesize",pageSize);
            map.put("pageindex",page);
            sendRequest("requestCheckTipList", map, listener);
        }
    }

    public void requestMyCheckTagList(int page, int pageSize, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("pagesize",pageSize);
            map.put("pageindex",page);
            sendRequest("requestCheckTagList", map, listener);
        }
    }

    public void quitCheck(int id, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            // The mission id is added only when positive. Otherwise quitCheck is sent with just
            // the user id.
            if(id > 0) {
                map.put("missionid", id);
            }
            sendRequest("quitCheck", map, listener);
        }
    }

    public void joinCheck(int missionid, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("missionid", missionid);
            sendRequest("joinCheck", map, listener);
        }
    }

    /**
     * The group id is added only when positive, and the delete list is sent unchanged. missionId
     * is passed as the tag.
     */
    public void deleteGroupMembers(int missionId, ArrayList<Integer> delArray, ResponseListener listener) {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            if(missionId > 0){
                map.put("groupid",missionId);
            }
            map.put("delete", delArray);
            sendRequestWithTag("requestDelGroupMembers", map,missionId, listener);
        }
    }

    /**
     * Same shape as deleteGroupMembers, with the invite list under "invite" and groupId as the
     * tag.
     */
    public void inviteGroupFriends(int groupId, ArrayList inviteArray, ResponseListener listener) {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            if(groupId > 0){
                map.put("groupid",groupId);
            }
            map.put("invite", inviteArray);
            sendRequestWithTag("requestGroupInviteFriends", map, groupId, listener);
        }
    }

    public void requestGroupSyncMember(int userId, int missionId, int page, int pagesize, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("groupid",missionId);
        map.put("pagesize", pagesize);
        map.put("pageindex",page);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequestWithTag("getGroupSyncMember", map, missionId, listener);
    }

    public void followUser(int target, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        // A null profile returns before status is read. cancelFollowUser below has the same guard.
        if(profile == null){
            return;
        }

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("follow_userid", target);
            sendRequest("followUser", map, listener);
        }
    }

    public void cancelFollowUser(int target, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if(profile == null){
            return;
        }

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("follow_userid", target);
            sendRequest("cancelFollowUser", map, listener);
        }
    }


    public void requestSearchCheckList(int userId, int page, int pagesize, String search, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("pagesize", pagesize);
        map.put("pageindex", page);
        map.put("search", search);

        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequest("getSearchCheckList", map, listener);
    }

    public void requestFollowerList(int userId, int page, int pagesize, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("pagesize", pagesize);
        map.put("pageindex", page);
        map.put("type", 1);
        LogUtil.logInfo(TAG, "reqmap is " + map.toString());
        sendRequest("getFollowerList", map,listener);
    }

    public void requestGoal(long time, int statisticsType, ResponseListener listener){
        // Uses getPeriodName, not the China-aware variant, so type 1 sends "week" on every server.
        String statisticTime = getPeriodName(statisticsType);

        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        Map map = new HashMap();
        map.put("userid",String.valueOf(profile.status));
        map.put("type", statisticTime);
        map.put("time", String.valueOf(time));

        sendRequest("getGoal", map, listener);
    }

    public void requestGoalByType(String type, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        Map map = new HashMap();
        map.put("userid", String.valueOf(profile.status));
        map.put("type", type);
        // The time sent is the current moment in whole seconds, formatted with Locale.US.
        map.put("time", String.format(Locale.US, "%d", DateUtils.getNowMillis() / 1000));

        sendRequest("getGoal", map, listener);
    }

    /**
     * Every comment call ends here. It builds the content fields, optional images and mentions,
     * and at most one attachment, either a trail or an activity bubble. The result is sent as
     * "sendComment".
     */
    public void sendCommentRequest(boolean isGroup, boolean isMission, boolean attachTrail, boolean attachBubble, int gpsId, int targetId, int blogId, int replyToId, int type, String content, int replyCommentId, int replyUserId,
                                   List imageUrls, ArrayList atUsers, SportSummary model, List imgurl, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", DeviceState.getInstance().getUserId());
        // The target id's key depends on the flags: isMission picks "missionid", otherwise isGroup
        // picks "groupid", and with neither set it goes under "superid".
        map.put(isMission ? "missionid" : isGroup ? "groupid" : "superid", targetId);
        if (blogId > 0) {
            map.put("blogid", blogId);
        }
        map.put("replytoid", replyToId);
        map.put("type", type);
        if (content != null) {
            map.put("content", content);
        }
        map.put("replycommentid", replyCommentId);
        map.put("replyuserid", replyUserId);
        map.put("time", String.format(Locale.US, "%d", DateUtils.getNowMillis() / 1000L));
        // The image URLs are joined with commas, so ["a","b","c"] becomes "a,b,c". The
        // StringBuilder itself is what gets put into the map.
        if (imageUrls != null && imageUrls.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < imageUrls.size(); i++) {
                builder.append((String) imageUrls.get(i));
                if (i < imageUrls.size() - 1) {
                    builder.append(",");
                }
            }
            map.put("moreimgurl", builder);
        }
        if (atUsers != null && atUsers.size() > 0) {
            ArrayList<Map> users = new ArrayList<>();
            // Each element of atUsers is cast to MentionedUser, so the list must hold only that
            // type.
            for (MentionedUser user : (ArrayList<MentionedUser>) atUsers) {
                Map userMap = new HashMap();
                userMap.put("userid", user.userId);
                userMap.put("nickname", user.nickname);
                users.add(userMap);
            }
            map.put("atreplyusers", users);
        }
        if (model != null) {
            // When both flags are set, the trail takes priority over the bubble. A trail also
            // needs a positive gpsId, and a null model skips both attachments.
            if (attachTrail && gpsId > 0) {
                Map trail = new HashMap();
                trail.put("gpsid", gpsId);
                trail.put("trailtype", model.trailType);
                if (imgurl != null && imgurl.size() > 0) {
                    // Only the first image URL in imgurl is used as the trail image.
                    trail.put("img", imgurl.get(0));
                }
                trail.put("totalcalories", (int) model.totalCalories);
                trail.put("totaldistance", (int) model.totalDistance);
                trail.put("starttime", model.startTime);
                trail.put("endtime", model.endTime);
                // The runtime is read from wakeUpTimes and the run distance from totalSleepTime,
                // matching how uploadSportRecord stores them in a SportSummary.
                trail.put("runtime", (long) model.wakeUpTimes);
                trail.put("rundistance", (long) model.totalSleepTime);
                map.put("trail", trail);
                // These entries are added after the trail was put into the outer map. Because the
                // map holds a reference, they still go out with the request.
                trail.put("weather", model.weatherType);
                trail.put("lowtemp", (long) model.lowTemp);
                trail.put("hightemp", (long) model.highTemp);
            } else if (attachBubble && model.startTime > 1388505600L && model.sportType >= 0) {
                // only bubbles with a plausible start time are attached
                Map bubble = new HashMap();
                bubble.put("starttime", model.startTime);
                bubble.put("endtime", model.endTime);
                bubble.put("acttype", model.sportType);
                // Sport type 0 sends the sleep time, truncated to int, as its parameter; any other
                // non-negative type sends totalSteps.
                bubble.put("bubble_param", model.sportType == 0 ? (int) model.totalSleepTime : model.totalSteps);
                map.put("bubble", bubble);
            }
        }
        LogUtil.logInfo(TAG, "postContent testmap is " + map.toString());
        sendRequest("sendComment", map, listener);
    }

    public void sendCommentWithTrail(boolean isMission,boolean deleteTrail,boolean deleteBubble, int gpsId, int missionid, int blogId, int replyToId, int type, String content, int replyCommentId, int replyUserId,
                                     List imageUrls, ArrayList atUsers, SportSummary model, List imgurl, ResponseListener listener){
        // The deleteTrail and deleteBubble arguments land in sendCommentRequest's attachTrail and
        // attachBubble parameters, so passing true attaches. isGroup is always false here.
        sendCommentRequest(false, isMission, deleteTrail,deleteBubble, gpsId, missionid, blogId, replyToId, type, content, replyCommentId, replyUserId,
                imageUrls, atUsers, model, imgurl, listener);
    }

    public void sendCommentWithFlag(boolean isRequest, int missionid, int blogId, int replyToId, int type, String content, int replyCommentId, int replyUserId,
                                    List imageUrls, ArrayList atUsers, ResponseListener listener){
        // isRequest becomes isMission. No trail, bubble, model or image list is attached.
        sendCommentWithTrail(isRequest, false, false, 0, missionid, blogId, replyToId, type, content, replyCommentId, replyUserId,
                imageUrls, atUsers, null, null, listener);
    }

    public void sendCommentSimple(int missionid, int blogId, int replyToId, int type, String content, int replyCommentId, int replyUserId,
                                  List imageUrls, ArrayList atUsers, ResponseListener listener){
        // Always posts with isMission false, so the target id goes under "superid".
        sendCommentWithFlag(false, missionid, blogId, replyToId, type, content, replyCommentId, replyUserId,
                imageUrls, atUsers, listener);
    }

    public void uploadImage(Bitmap bitmap, int imageIndex, ResponseListener listener){
        // The request is built with the constant 1 that the UploadRequest constructor takes, and
        // imageIndex is set on it before sendUpload. uploadNamedImage does the same with a name
        // added.
        UploadRequest request = new UploadRequest(bitmap, 1, listener);
        request.imageIndex = imageIndex;
        sendUpload(request);
    }

    public void uploadNamedImage(String name, Bitmap bitmap, int imageIndex, ResponseListener listener){
        UploadRequest request = new UploadRequest(name, bitmap, 1, listener);
        request.imageIndex = imageIndex;
        sendUpload(request);
    }

    public void requestUserPointsList(ResponseListener listener){
        requestSimple("getUserPointsList", listener);
    }

    public void requestWorldContent(int startPage, int pagesize, int type, ResponseListener listener){
        // Passes the type argument as the final value of requestPagedData, with target -1.
        requestPagedData("getWorldContent",-1, startPage, pagesize, type, listener);
    }

    public  void requestUserHomepageContent(int targetId,int startPage, int pagesize, ResponseListener listener) {
        // Passes targetId instead of -1, with a final value of 0.
        requestPagedData("getUserHomepageContent", targetId,startPage, pagesize, 0, listener);
    }

    public void requestBlogList(int startPage, int pagesize, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid",DeviceState.getInstance().getUserId());
        map.put("pageindex",startPage);
        map.put("pagesize",pagesize);
        sendRequest("getBlogList", map,listener);
    }

    public void requestBlogDetails(int blogId,int startPage, int pagesize, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid",DeviceState.getInstance().getUserId());
        map.put("blogid",blogId);
        map.put("pageindex",startPage);
        map.put("pagesize",pagesize);
        sendRequest("getBlogDetails", map,listener);
    }

    /**
     * A non-positive blog id sends nothing. The blog id doubles as replytoid, the type is fixed at
     * 3, and the reply and security fields are zero.
     */
    public void submitBlogComment(long bid, String content,ResponseListener listener){
        if (bid > 0) {
            Map map = new HashMap();
            map.put("userid",DeviceState.getInstance().getUserId());
            map.put("blogid",bid);
            map.put("replytoid",bid);
            map.put("type",3);
            map.put("content",content);
            map.put("time",String.format(Locale.US, "%d", (DateUtils.getNowMillis() / 1000)));
            map.put("replycommentid",0);
            map.put("replyuserid",0);
            map.put("security",0);
            sendRequest("submitBlogComment", map, listener);
        }
    }

    /**
     * A non-positive aid sends nothing.
     */
    public void submitLike(long aid, ResponseListener listener){
        if (aid > 0) {
            Map map = new HashMap();
            map.put("userid",DeviceState.getInstance().getUserId());
            map.put("aid",aid);
            sendRequest("likeSubmit", map, listener);
        }
    }

    /**
     * The date string is sent under "type", as in requestPlusyouList.
     */
    public void requestSportDetails(int specId, String date, int page, int pagesize, ResponseListener listener){
        Map map = new HashMap();
        map.put("id",specId);
        map.put("type", date);
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        sendRequest("getactSportDetails", map,listener);
    }

    public void requestRemindHistory(int userId, int page, int pagesize,  ResponseListener listener){
        Map map = new HashMap();
        map.put("userid",userId);
        map.put("pageindex", page);
        map.put("pagesize", pagesize);
        LogUtil.logInfo(TAG, "reqmap userid: %d,  pageindex: %d, pagesize: %d ", userId, page, pagesize);
        sendRequest("getRemindHistory", map,listener);
    }

    public void requestPhoneBind(String phoneNumer, ResponseListener listener)
    {
        // The type is fixed at 0 and the user id comes from profile.status. requestPhoneBindCode
        // below sends no user id.
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        LogUtil.logInfo(TAG, "msPhoneNum is " + phoneNumer);
        Map map = new HashMap();
        map.put("phone", phoneNumer);
        map.put("type", 0);
        map.put("userid",profile.status);
        sendRequest("PhoneBindReq", map,listener);
    }

    public void requestPhoneBindCode(String phoneNumer, ResponseListener listener)
    {
        LogUtil.logInfo(TAG, "msPhoneNum is " + phoneNumer);
        Map map = new HashMap();
        map.put("phone", phoneNumer);
        map.put("type", 0);
        sendRequest("PhoneBindVeriCodeReq", map,listener);
    }

    public void requestPhoneChange(String phoneNumer, ResponseListener listener)
    {
        // The password comes from UserInfoDao's default account, is encrypted, and is sent with
        // the new phone.
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        AccountInfo accountInfo = UserInfoDao.getDefaultUser();
        LogUtil.logInfo(TAG, "msPhoneNum is " + phoneNumer);
        Map map = new HashMap();
        map.put("phone", phoneNumer);
        map.put("userid",profile.status);
        map.put("password",DisplayUtils.encryptPassword(accountInfo.password));
        sendRequest("PhoneChangeReq", map,listener);
    }

    public void requestGroupDetails(int groupId, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            if(groupId > 0) {
                map.put("groupid", groupId);
            }
            sendRequestWithTag("requestGroupDetails", map, groupId, listener);
        }
    }

    public void requestSuperSportsByType(String type, int count, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        Map map = new HashMap();
        map.put("userid",String.valueOf(profile.status));
        map.put("type", type);
        map.put("size", count);
        sendRequest("getactsupersports", map, listener);
    }

    /**
     * The page argument is sent as "super_type", not as a page index.
     */
    public void requestSuperSports(int page, String type, int count , ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        Map map = new HashMap();
        map.put("userid",String.valueOf(profile.status));
        map.put("type", type);
        map.put("super_type", page);
        map.put("size", count);
        sendRequest("getactsupersports", map, listener);
    }

    public void openClingFriend(int userId, int openHealth, int openPill, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("open_health", openHealth);
        map.put("open_pill", openPill);
        sendRequest("open2ClingFriend", map,listener);
    }

    public void requestFriendHealth(int userId, long begin, long end,ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        // These keys are camel-cased ("beginTime", "endTime"), unlike the "starttime"/"endtime"
        // keys the other calls use.
        map.put("beginTime", begin);
        map.put("endTime", end);
        sendRequest("ClingFriendHealth",map,listener);
    }

    public void pushRemind(int userId, int targetUserId, String text, int type,ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("target_userid", targetUserId);
        // Null or empty text leaves "push_msg" out, while push_type is always sent.
        if(null != text && 0 < text.length()) {
            map.put("push_msg", text);
        }
        map.put("push_type", type);
        sendRequest("pushremind", map,listener);
    }

    public void uploadUserLocation(double lat, double lng, ResponseListener listener){
        // Sends only when DeviceState has a session and locationSharing is on. Otherwise nothing
        // is sent and the listener gets no callback.
        if (DeviceState.getInstance().session != null && DeviceState.getInstance().locationSharing) {
            Map map = new HashMap();
            map.put("userid", DeviceState.getInstance().getUserId());
            map.put("lat", lat);
            map.put("lng", lng);
            sendRequest("uploadUserLocation", map, listener);
        }
    }

    /**
     * Requires a positive profile.status. Each field is added only when it is set, so the server
     * receives just the changes.
     */
    public void editGroupInfo(int groupId,int ownerId,String title, String url, String description, int privacy, String backgroundUrl, int isOpenStep, int stepCount, String stepTime, ResponseListener listener) {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            if(groupId > 0) {
                map.put("groupid", groupId);
            }
            // Title, cover, notice and level are sent only when the current user is the owner. The
            // step settings below are sent for any member.
            if(profile.status == ownerId) {
                if (title != null && title.length() > 0) {
                    map.put("title", title);
                }
                if (url != null && url.length() > 0) {
                    map.put("cover", url);
                }
                if (description != null && description.length() > 0) {
                    map.put("notice", description);
                }
                // The privacy level is sent only when it lies between 0 and 3 inclusive, so 4 or
                // -1 is dropped. Negative step count and step-open values are dropped the same
                // way.
                if (privacy >= 0 && privacy <=3) {
                    map.put("level", privacy);
                }
            }
            if(stepCount >= 0) {
                map.put("step_goal", stepCount);
            }
            if(stepTime != null && stepTime.length() >0) {
                map.put("step_time", stepTime);
            }
            if(isOpenStep >=0) {
                map.put("step_open", isOpenStep);
            }
            if(backgroundUrl != null && backgroundUrl.length() > 0) {
                // The backgroundUrl argument is sent under the "nickname" key.
                map.put("nickname", backgroundUrl);
            }
            LogUtil.logInfo(TAG, "requestEditGroupInfo testmap is " + map.toString());
            sendRequestWithTag("requestEditGroupInfo", map,groupId, listener);
        }
    }

    public void bindDevice(String strMac, ResponseListener listener) {
        LogUtil.logInfo(TAG, "strMac is " + strMac);
        Map map = new HashMap();
        int userId = DeviceState.getInstance().getUserId();

        // A null MAC sends nothing, while an empty MAC sends the request without a "mac" key. The
        // user id must be positive.
        if (userId > 0 && strMac != null) {
            map.put("userid", String.valueOf(userId));
            map.put("cling_id", "CHRM");
            if (strMac.length() > 0) {
                map.put("mac", strMac);
            }
            LogUtil.logInfo(TAG, "reqmap is " + map.toString());
            sendRequest("bindDevice", map, listener);
        }
    }

    public void quitOrDeleteGroup(int id, int ownerId, ResponseListener listener){
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            if(id > 0) {
                map.put("groupid", id);
            }
            // The request name depends on ownership: when status equals ownerId the group is
            // deleted ("requestDelGroup"), otherwise the user quits it. id is passed as the tag.
            sendRequestWithTag((profile.status != ownerId) ? "requestQuitGroup" : "requestDelGroup",map,id, listener);
        }
    }

    public void requestAppVersion(ResponseListener listener){
        Map map = new HashMap();
        map.put("type", "android");
        sendRequest("getAppVersion", map,listener);
    }

    public void requestUserExtInfo(int userid,ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", String.valueOf(userid));
        sendRequest("getUserExtInfo", map,listener);
    }

    public void requestAD(int type,ResponseListener listener){
        Map map = new HashMap();
        map.put("type",type);
        sendRequest("getAD", map,listener);
    }

    public void requestStartupAD(ResponseListener listener){
        Map map = new HashMap();
        map.put("size","");
        sendRequest("getStartupAdvertiseImage",map,listener);
    }

    /**
     * The user id is sent as a string, while the start and end times stay numeric.
     */
    public void requestBubbleByTime(int userId, long start, long end, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", String.valueOf(userId));
        map.put("starttime",start);
        map.put("endtime",end);
        sendRequest("getBubbleByTime",map,listener);
    }

    public void pullDataByTime(long time, ResponseListener listener){
        // The bubbles of the day up to the given time.
        requestBubbleByTime(DeviceState.getInstance().getUserId(), DateUtils.getDayBeginSeconds(time), time, listener);
    }

    public void requestBubbleByYear(long start, ResponseListener listener){
        // Only the start time is sent; no user id goes into the map.
        Map map = new HashMap();
        map.put("starttime",start);
        sendRequest("getBubbleByYear",map,listener);
    }

    /**
     * Every value is stringified, and the GPS id is sent as "id".
     */
    public void requestGpsDataSet(long startTime, long endTime, int gpsId, int userId, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", String.valueOf(userId));
        map.put("id", String.valueOf(gpsId));
        map.put("starttime", String.valueOf(startTime));
        map.put("endtime", String.valueOf(endTime));

        sendRequest("getGPSDataSet", map, listener);
    }

    public void requestFriendListNoGroup(int page, int pagesize, ResponseListener listener) {
        // Passing 0 for both ids leaves "missionid" and "groupid" out of the map, and 0 becomes
        // the tag.
        requestFriendList(0, 0, page, pagesize, listener);
    }

    public void requestFriendList(int groupId, int missionId, int page, int pagesize, ResponseListener listener) {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            map.put("pagesize",pagesize);
            map.put("pageindex",page);
            // Each id is added only when positive, so the same request can list friends for a
            // mission, for a group, or for neither.
            if (missionId > 0) {
                map.put("missionid", missionId);
            }

            if(groupId > 0) {
                map.put("groupid", groupId);
            }
            sendRequestWithTag("requestFriendList", map,groupId, listener);
        }
    }

    /**
     * Sets the user id on data before calling toMap, so the map is built with the current
     * profile.status. The request is skipped when data, the profile or the map is null.
     */
    public void createGroup(FriendListData data, ResponseListener listener){
        if(data!=null) {
            MemberProfile profile = DeviceState.getInstance().getSharedHelper();
            if(profile!=null) {
                data.userId = profile.status;
                Map map = data.toMap();
                if(map!=null) {
                    sendRequest("requestCreateGroup", map, listener);
                }
            }
        }
    }

    public void comfirmFirstMission(ResponseListener listener){
        int uid = DeviceState.getInstance().getUserId();

        // The confirmation is sent only for a positive getUserId().
        if (uid > 0) {
            Map map = new HashMap();
            map.put("userid",uid);
            sendRequest("confirmFirstMission", map, listener);
        }
    }

    /**
     * Both score reads send the id as a string and differ only in request name.
     */
    public void requestHealthEvaluationScore(int userId, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", String.valueOf(userId));
        sendRequest("gethealthevaluationscore", map, listener);
    }

    public void requestHealthEvaluationScoreAcme(int userId, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", String.valueOf(userId));
        sendRequest("getacmewayhealthevaluationscore", map, listener);
    }

    public void requestMySliderCheckList(ResponseListener listener){
        int userid = DeviceState.getInstance().getUserId();
        Map map = new HashMap();
        map.put("userid",userid);
        sendRequest("getMySliderCheckList", map, listener);
    }

    public void closeAccount(int userid, ResponseListener listener){
        Map map = new HashMap();
        map.put("userid",userid);
        sendRequest("closeAccount", map, listener);
    }

    /**
     * The score is stringified, like the user id.
     */
    public void setHealthEvaluationScore(int userId, int Score, ResponseListener listener) {
        Map map = new HashMap();
        map.put("userid", String.valueOf(userId));
        map.put("score", String.valueOf(Score));
        sendRequest("sethealthevaluationscore", map, listener);
    }

    public void requestHealthIndexAvg(int day, ResponseListener listener) {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();

        if (profile.status > 0) {
            Map map = new HashMap();
            map.put("userid", String.valueOf(profile.status));
            // The day argument is sent under "level".
            map.put("level", day);
            sendRequest("HealthIndexAvgValueReq", map, listener);
        }
    }

    public void confirmRemind2(int userId, ArrayList<Integer> remindIds,ResponseListener listener){
        Map map = new HashMap();
        map.put("userid", userId);
        // The id list goes as it is under "confirms", and the request name is used exactly as
        // spelled.
        map.put("confirms", remindIds);
        sendRequest("comfirmRemind", map, listener);
    }


}
