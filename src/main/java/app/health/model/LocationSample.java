/*
 * Mutable holder for one track point: a Location plus distance, duration, pace and speed, all set
 * by callers.
 */
package app.health.model;

import android.location.Location;

/**
 * @brief  位置坐标点数据信息
 * 定义方式：
 *     1.位置坐标信息
 *     2.距离
 *     3.相对的时间戳
 *     4.配速
 *     5.速度
 */
public class LocationSample {

    public Location location;       // 定位坐标
    public float distance;          // 距离
    public long duration;           // 时间戳
    public long pace;               // 配速
    public float speed;             // 速度

    public LocationSample() {
    }

    /**
     * location must be non-null before this is called, because its coordinates are read directly.
     * The output labels duration as ms and pace as s/km.
     */
    @Override
    public String toString() {
        String output = "location: lat " + location.getLatitude();
        output += ", lng " + location.getLongitude();
        output += ", distance: " + distance;
        output += ", duration: " + duration + "ms";
        output += ", pace: " + pace + "s/km";
        output += ", speed: " + speed;
        return output;
    }
}
