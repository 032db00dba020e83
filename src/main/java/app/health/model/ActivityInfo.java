/*
 * Holds one activity record read from a key/value map: start and end times, calories, distance and
 * a track image reference, each copied through a DisplayUtils typed getter.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.Map;

/**
 * @brief 分发排名服务器返回的运动信息节点
 */
public class ActivityInfo {

    public long startTime;          // 运动开始时间
    public long endTime;            // 运动结速时间
    public int calories;            // 运动消耗大卡
    public int distance;            // 运动消耗距离
    public String activityImage;    // 运动轨迹截图

    private final String TAG = ActivityInfo.class.getSimpleName();

    public ActivityInfo(Map data) {
        parse(data);
    }

    /**
     * A null map leaves every field at its Java default (0 or null). A non-null map overwrites all
     * five fields, so calling parse again refills an existing instance.
     */
    public void parse(Map data) {
        if (data != null) {
            startTime = DisplayUtils.getLong(data, "starttime");
            endTime = DisplayUtils.getLong(data, "endtime");
            calories = DisplayUtils.getInt(data, "totalcalories");
            distance = DisplayUtils.getInt(data, "totaldistance");
            activityImage = DisplayUtils.getString(data, "activityimage");
        }
    }
}
