/*
 * Wraps an air quality reply map. The constructor sets errorCode to -1, then parseInfo fills the
 * error code, the message and one AirQualityInfo entry. The entry may arrive either as a single
 * map or as a list, and for a list only the first element is kept. getTimestamp turns the entry's
 * time string into epoch seconds through parseTimeSeconds.
 */
package app.health.model;

import app.util.DateUtils;
import app.util.DisplayUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * 获取空气质量返回包
 */
public class AirQualityResponse {

    public int errorCode;
    public String message;
    public AirQualityInfo info;     // 具体信息

    public AirQualityResponse(Map packet) {
        // Stays -1 when packet is null, because parseInfo then assigns nothing.
        errorCode = -1;
        parseInfo(packet);
    }

    /**
     * Returns 0 for a null string. Otherwise the text is parsed by DateUtils.parseDate against a
     * pattern whose 'T' and 'Z' are literal characters, and the millisecond time is
     * integer-divided by 1000.
     */
    public static long parseTimeSeconds(String strTime) {
        long ltime = 0;
        if (strTime != null) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            calendar.setTime(DateUtils.parseDate(strTime, simpleDateFormat));
            ltime = calendar.getTimeInMillis() / 1000;
        }
        return ltime;
    }

    /**
     * Returns 0 when no info entry or no time string was parsed.
     */
    public long getTimestamp() {
        long ltime = 0;
        if (info != null && info.time != null) {
            ltime = AirQualityResponse.parseTimeSeconds(info.time);
        }
        return ltime;
    }

    public void parseInfo(Map packet) {
        if (packet != null) {
            errorCode = DisplayUtils.getInt(packet, "errNum");
            message = DisplayUtils.getString(packet, "");

            Object infoItem = packet.get("");
            if (infoItem != null) {
                // Map form: the value itself becomes the info entry.
                if (infoItem instanceof Map) {
                    Map dataItem = (Map) DisplayUtils.castValue(infoItem);
                    info = new AirQualityInfo(dataItem);

                } else if (infoItem instanceof ArrayList) {
                    ArrayList<Map> datas = (ArrayList<Map>) DisplayUtils.castValue(infoItem);
                    if (datas != null && datas.size() > 0) {
                        info = new AirQualityInfo(datas.get(0));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("errNum:" + errorCode).append(", ").append("" + message);
        // The info part is appended only when an entry was parsed.
        if (info != null) {
            builder.append(", ").append("" + info.toString());
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * This is an inner, non-static class, so it is created through an AirQualityResponse instance,
     * as parseInfo does.
     */
    public class AirQualityInfo {
        public String city;
        public String time;
        /**
         * Starts at -1 and keeps that value when parse gets a null map.
         */
        public int value = -1;
        public String level;
        public String core;

        public AirQualityInfo(Map data) {
            parse(data);
        }

        public void parse(Map data) {
            if (data != null) {
                city = DisplayUtils.getString(data, "city");
                time = DisplayUtils.getString(data, "time");
                value = DisplayUtils.getInt(data, "");
                level = DisplayUtils.getString(data, "level");
                core = DisplayUtils.getString(data, "core");
            }
        }

        @Override
        public String toString() {
            String content = "{city:" + city;
            content += ", time:" + time;
            content += "" + value;
            content += ", level:" + level;
            content += ", core:" + core;
            content += "}";
            return content;
        }
    }
}
