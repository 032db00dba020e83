/*
 * Holds a banner's display settings read from a map: description, begin and end times, a duration,
 * and a width and height.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.Map;

public class WeatherConfig {

    private String description;
    private long beginTime;
    private long endTime;
    private int duration;
    private int width;
    private int height;

    public WeatherConfig(Map config) {
        // Set before parse, so this default survives only when the map is null; a non-null map
        // always overwrites it with the "duration" value.
        duration = 5;
        parse(config);
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getDuration() {
        return duration;
    }

    public void parse(Map data) {
        if (data == null) {
            return;
        }
        description = DisplayUtils.getString(data, "desc");
        height = DisplayUtils.getInt(data, "height");
        width = DisplayUtils.getInt(data, "width");
        beginTime = DisplayUtils.getLong(data, "begintime");
        endTime = DisplayUtils.getLong(data, "endtime");
        duration = DisplayUtils.getInt(data, "duration");
    }
}
