/*
 * Reads one event record from a decoded JSON map into fields, through DisplayUtils' lenient
 * getters.
 */
package app.model;

import app.util.DisplayUtils;

import java.util.Map;

/**
 * One sports event ("super") of act/super/get; the social centre's banner items come from the same
 * list, with type "super" or "blog".
 */
public class EventInfo {
    public int id;
    public String type;
    public int superType;
    public String name;
    public String imageUrl;
    public long eventTime;
    public int memberCount;
    // 0 or 1 while open, 2 or more once over
    public int status;

    /**
     * With a null map, the numbers stay 0 and the strings null, apart from type.
     */
    public EventInfo(Map map) {
        if (map != null) {
            id = DisplayUtils.getInt(map, "id");
            type = DisplayUtils.getString(map, "type");
            superType = DisplayUtils.getInt(map, "supertype");
            name = DisplayUtils.getString(map, "name");
            imageUrl = DisplayUtils.getString(map, "image");
            // time may arrive as text or as any number type; a missing key gives 0.
            eventTime = DisplayUtils.getLong(map, "time");
            memberCount = DisplayUtils.getInt(map, "count");
            status = DisplayUtils.getInt(map, "state");
        }
        // type is never null after construction, so callers can compare it with "super" or "blog"
        // directly.
        if (type == null) {
            type = "";
        }
    }
}
