/*
 * Parses one friend entry into a Serializable record of profile fields, request status and time,
 * and visibility flags. The constructor sets the booleans, gender and the two status codes to
 * known defaults, then calls parse. When the map is non-null, parse overwrites those defaults.
 * Location is taken from the first non-empty of three keys, and four integer keys become booleans.
 * reqStatusEnabled is never read from the map; only setReqStatusEnabled changes it.
 */
package app.model;

import java.io.Serializable;
import java.util.Map;

import app.util.DisplayUtils;
import app.util.LogUtil;

public class FriendModel
    implements Serializable {

    private String tag;
    public String avatar;
    public String signature;
    public String verify;
    public int userId;
    public String remark;
    public int gender;
    public String nickname;
    public String location;
    public int level;
    public int level2;
    public int status;
    public int requestStatus;
    /**
     * Both times are unboxed from DisplayUtils.getLong.
     */
    public long signupTime;
    public long requestTime;
    public int points;
    /**
     * Kept as the raw string from "birthdate", with no date parsing.
     */
    public String birthDate;
    public boolean openHealth;
    public boolean openPill;
    public boolean health;
    public boolean pill;
    public boolean reqStatusEnabled;

    /**
     * These defaults are what a null map leaves behind, since parse then returns at once.
     */
    public FriendModel(Map map) {
        openHealth = false;
        openPill = false;
        health = false;
        pill = false;
        reqStatusEnabled = false;
        tag = app.model.FriendModel.class.getSimpleName();
        gender = 0;
        status = 0;
        requestStatus = 0;
        parse(map);
    }

    public void parse(Map map) {
        if (map != null) {
            // LogUtil.enableTag is called with this class's simple name on every parse of a
            // non-null map.
            LogUtil.enableTag(tag);
            userId = DisplayUtils.getInteger(map, "userid").intValue();
            avatar = DisplayUtils.getString(map, "avatar");
            signature = DisplayUtils.getString(map, "signature");
            verify = DisplayUtils.getString(map, "verify");
            remark = DisplayUtils.getString(map, "remark");
            gender = DisplayUtils.getInteger(map, "gender").intValue();
            nickname = DisplayUtils.getString(map, "nickname");
            String city =  DisplayUtils.getString(map, "city");
            String province =  DisplayUtils.getString(map, "province");
            String location2 =  DisplayUtils.getString(map, "location");
            // The priority is city, then province, then location; for example, an empty city with
            // a province set gives the province. When all three are null or empty, location keeps
            // its earlier value, which is null for a new object.
            if (city!=null && city.length()>0)
                location = city;
            else if (province!=null && province.length()>0)
                location = province;
            else if (location2!=null && location2.length()>0)
                location = location2;
            level = DisplayUtils.getInteger(map, "level").intValue();
            level2 = DisplayUtils.getInteger(map, "level2").intValue();
            signupTime = DisplayUtils.getLong(map, "signuptime").longValue();
            requestTime = DisplayUtils.getLong(map, "request_time").longValue();
            points = DisplayUtils.getInteger(map, "points").intValue();
            status = DisplayUtils.getInteger(map, "status").intValue();
            requestStatus = DisplayUtils.getInteger(map, "request_status").intValue();
            birthDate = DisplayUtils.getString(map, "birthdate");
            // Each flag is true only for a value above zero, so 1 gives true while 0 or a negative
            // number gives false.
            openHealth = DisplayUtils.getInteger(map, "open_health").intValue() > 0;
            openPill = DisplayUtils.getInteger(map, "open_pill").intValue() > 0;
            health = DisplayUtils.getInteger(map, "health").intValue() > 0;
            pill = DisplayUtils.getInteger(map, "pill").intValue() > 0;
        }
    }

    public void setReqStatusEnabled(boolean flag) {
        reqStatusEnabled = flag;
    }

    /**
     * The printed labels differ from the Java field names, so userId appears as nUserid; level and
     * level2 are not included.
     */
    public String toString() {
        return (new StringBuilder("ClingSimpleFriendModel{TAG='")).append(tag).append('\'').append(", nUserid=").append(userId).append(", strUserAvatar='").append(avatar).append('\'').append(", strUserSignature='").append(signature).append('\'').append(", strUserVerify='").append(verify).append('\'').append(", strUserRemark='").append(remark).append('\'').append(", nUserGender=").append(gender).append(", strUserNickName='").append(nickname).append('\'').append(", strUserLocation='").append(location).append('\'').append(", nStatus=").append(status).append(", nReqStatus=").append(requestStatus).append(", lSignupTime=").append(signupTime).append(", lReqTime=").append(requestTime).append(", npoints=").append(points).append(", strBirthDate='").append(birthDate).append('\'').append(", bOpenHealth=").append(openHealth).append(", bOpenPill=").append(openPill).append(", bHealth=").append(health).append(", bPill=").append(pill).append(", isReqStatusEnable=").append(reqStatusEnabled).append('}').toString();
    }
}
