/*
 * Reads one mission record from a decoded JSON map; missing keys give 0 or null.
 */
package app.model;

import app.util.DisplayUtils;

import java.util.Map;

/**
 * One check-in mission in a user's mission list.
 */
public class MissionInfo {
    public int checkId;
    public String name;
    public String avatarUrl;
    public int officialToken;
    public int todayDoneToken;
    public int checkDays;

    public MissionInfo(Map map) {
        if (map != null) {
            checkId = DisplayUtils.getInt(map, "id");
            name = DisplayUtils.getString(map, "title");
            avatarUrl = DisplayUtils.getString(map, "cover");
            // official and ischeck are kept as raw ints, not booleans; a missing key gives 0.
            officialToken = DisplayUtils.getInt(map, "official");
            todayDoneToken = DisplayUtils.getInt(map, "ischeck");
            checkDays = DisplayUtils.getInt(map, "checkdays");
        }
    }
}
