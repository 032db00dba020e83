/*
 * Parses one user's sleep ranking entry: user id, nickname and avatar, plus total and sleep values
 * for day, week, month and year.
 */
package app.model;

import java.util.Map;

import app.util.DisplayUtils;

public class SleepRank {
    public int userId;
    public String nickname;
    public String avatar;
    public long dayTotal;
    public long weekTotal;
    public long monthTotal;
    public long yearTotal;
    public long daySleep;
    public long weekSleep;
    public long monthSleep;
    public long yearSleep;
    private String tag;

    public SleepRank(Map map) {
        tag = SleepRank.class.getSimpleName();
        parse(map);
    }

    /**
     * A null map leaves every field at its Java default. nickname and avatar are cast directly, so
     * each must be a String or absent.
     */
    public void parse(Map map) {
        if (map != null) {
            userId = DisplayUtils.getInteger(map, "userid");
            nickname = (String) map.get("nickname");
            avatar = (String) map.get("avatar");
            // The long fields are filled from Integer lookups, so each holds only int-range
            // values; for example, a value read as 3600 becomes 3600L.
            dayTotal = DisplayUtils.getInteger(map, "daytotal").intValue();
            weekTotal = DisplayUtils.getInteger(map, "weektotal").intValue();
            monthTotal = DisplayUtils.getInteger(map, "monthtotal").intValue();
            yearTotal = DisplayUtils.getInteger(map, "yeartotal").intValue();
            daySleep = DisplayUtils.getInteger(map, "daysleep").intValue();
            weekSleep = DisplayUtils.getInteger(map, "weeksleep").intValue();
            monthSleep = DisplayUtils.getInteger(map, "monthsleep").intValue();
            yearSleep = DisplayUtils.getInteger(map, "yearsleep").intValue();
        }
    }
}
