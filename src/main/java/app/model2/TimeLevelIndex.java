/*
 * Holds one dated health index and its level, built from a DailyHealthRecord or from a map.
 */
package app.model2;

import app.util.DateUtils;
import app.util.DisplayUtils;

import java.util.Map;

// 健康指数
public class TimeLevelIndex {

    //指数时间戳
    public long time;

    //指数等级
    public int level;

    //指数值
    public int index;

    public TimeLevelIndex() {

    }

    /**
     * Copies level and healthIndex, and passes the record's time through
     * DateUtils.getDayBeginSeconds; a null record leaves all three at zero.
     */
    public TimeLevelIndex(DailyHealthRecord dailyHealthModel) {
        if (dailyHealthModel != null) {
            time = DateUtils.getDayBeginSeconds(dailyHealthModel.time);
            level = dailyHealthModel.level;
            index = dailyHealthModel.healthIndex;
        }
    }

    public TimeLevelIndex(Map map) {
        populate(map);
    }

    public void populate(Map map) {
        time = DisplayUtils.getLong(map, "time") - DateUtils.getOffsetFromEast8();
        level = DisplayUtils.getInt(map, "level");
        index = DisplayUtils.getInt(map, "index");
    }
}
