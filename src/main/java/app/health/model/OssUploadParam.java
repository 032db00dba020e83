/*
 * Holds temporary upload credentials read from a map: key id, key secret, security token and an
 * expiration string. parse also converts that string into expirationTime, in epoch seconds, by
 * reading it as a UTC date and time.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

/**
 * @brief OSS上传服务器参数配置
 *    1.AccessKeyId
 *    2.AccessKeySecret
 *    3.SecurityToken
 *    4.过期时间点串
 *    5.过期时间戳
 */
public class OssUploadParam {

    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String expiration;
    public long expirationTime;

    public OssUploadParam(Map data) {
        parse(data);
    }

    /**
     * A null map leaves every field unset, with expirationTime 0.
     */
    public void parse(Map data) {
        if (data != null) {
            accessKeyId = DisplayUtils.getString(data, "AccessKeyId");
            accessKeySecret = DisplayUtils.getString(data, "AccessKeySecret");
            securityToken = DisplayUtils.getString(data, "SecurityToken");
            expiration = DisplayUtils.getString(data, "Expiration");

            // 按 T 拆分 UTC 日期与时间(如 2015-11-03T08:51:05Z)后按 yyyy-MM-dd HH:mm:ss 解析
            String[] temp = expiration.split("T");
            String date = temp[0];
            String time = temp[1];

            // DateFormat.parse reads only the leading text, so a trailing Z left on the time part
            // after the split is ignored. The UTC zone keeps the result independent of the device
            // zone.
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String standardTime = date + " " + time;
            try {
                // Milliseconds are divided by 1000 to give seconds. On a parse failure the stack
                // trace is printed and expirationTime keeps its previous value.
                expirationTime = simpleDateFormat.parse(standardTime).getTime() / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return "OssUploadServerParam{" +
                "strAccessKeyId='" + accessKeyId + '\'' +
                ", strAccessKeySecret='" + accessKeySecret + '\'' +
                ", strSecurityToken='" + securityToken + '\'' +
                ", strExpiration='" + expiration + '\'' +
                ", lExpirationTime=" + expirationTime +
                '}';
    }
}
