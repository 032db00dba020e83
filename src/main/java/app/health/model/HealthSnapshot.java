/*
 * Holds four HealthLevelInfo entries read from the "entry", "basic", "active" and "expert"
 * sub-maps of a reply. Unlike HealthReport, it keeps the index exactly as parsed, without
 * rounding. The constructor enables logging for the class's simple-name tag before parsing.
 */
package app.health.model;

import app.util.DisplayUtils;
import app.util.LogUtil;
import java.util.Map;

public class HealthSnapshot {
    private String TAG = HealthSnapshot.class.getSimpleName();

    public HealthLevelInfo entry = null;
    public HealthLevelInfo basic = null;
    public HealthLevelInfo active = null;
    public HealthLevelInfo expert = null;


    /**
     * 健康等级信息
     */
    public class HealthLevelInfo {

        public int level = 0;
        public int days = 0;
        public float index = 0;
        public long lastTime = 0;

        public HealthLevelInfo(Map data) {
            parse(data);
        }

        public void parse(Map data) {
            if (data != null) {
                level = DisplayUtils.getInt(data, "level");
                days = DisplayUtils.getInt(data, "days");
                index = DisplayUtils.getFloat(data, "index");
                lastTime = DisplayUtils.getLong(data, "lasttime");
            }
        }
    }

    public HealthSnapshot(Map data) {
        // TAG is set by its field initializer before this body runs, so the tag passed here is
        // already the class name.
        LogUtil.enableTag(TAG);
        parse(data);
    }

    /**
     * A null map leaves all four entries null. Otherwise each entry is created, and it stays
     * zeroed when its sub-map is null.
     */
    public void parse(Map data) {
        if (data == null) {
            return;
        }

        Map levelInfo;

        levelInfo = DisplayUtils.getMap(data, "entry");
        entry = new HealthLevelInfo(levelInfo);

        levelInfo = DisplayUtils.getMap(data, "basic");
        basic = new HealthLevelInfo(levelInfo);

        levelInfo = DisplayUtils.getMap(data, "active");
        active = new HealthLevelInfo(levelInfo);

        levelInfo = DisplayUtils.getMap(data, "expert");
        expert = new HealthLevelInfo(levelInfo);
    }
}
