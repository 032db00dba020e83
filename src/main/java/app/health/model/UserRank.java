/*
 * Holds one user's ranking row: id, rank, totals for distance, time and count, and an ActivityInfo
 * built from the nested "map" entry.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.Map;

/**
 * @brief 用户运动排名信息
 *     1.用户ID
 *     2.排名
 *     3.总距离
 *     4.运动总时间
 *     5.运动次数
 *     6.具体运动内容 以及参数 | ActivityInfo
 */
public class UserRank {
    public int userId;
    public int rank;            // 排名
    public int totalDistance;   // 运动总距离
    public int totalTime;       // 运动总时间
    public int totalCount;      // 运动总次数
    public ActivityInfo activity;   // 服务器返回地图信息

    private final String TAG = UserRank.class.getSimpleName();

    public UserRank(Map data) {
        parse(data);
    }

    public void parse(Map data) {
        if (data != null) {
            userId = DisplayUtils.getInt(data, "userid");
            rank = DisplayUtils.getInt(data, "rank");
            totalDistance = DisplayUtils.getInt(data, "map_totaldistance");
            totalTime = DisplayUtils.getInt(data, "map_totaltime");
            totalCount = DisplayUtils.getInt(data, "map_totalcount");

            // The value must be a Map or null; any other type throws ClassCastException.
            Map info = (Map) data.get("map");
            // Always created. With a null map, ActivityInfo keeps zero and null fields.
            activity = new ActivityInfo(info);
        }
    }
}
