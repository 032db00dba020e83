/*
 * Record of a lost item seen at a location, read from a string-keyed Map by parse and written back
 * by toMap, which includes only fields holding positive or non-empty values.
 */
package app.model2;

import app.util.DisplayUtils;
import java.util.HashMap;
import java.util.Map;

public class LostItem extends AbstractPillRecord {
    public int id = 0;
    public long  foundTime = 0;
    public int extra;

    /**
     * Sets no parsed flag; lostid and userid land in the fields inherited from AbstractPillRecord,
     * while foundtime goes into this class's own field.
     */
    public void parse(Map map) {
        id = DisplayUtils.getInt(map, "id");
        foundTime =
                DisplayUtils.getLong(map, "foundtime");
        lat = DisplayUtils.getDouble(map, "lat");
        lng = DisplayUtils.getDouble(map, "lng");
        address = DisplayUtils.getString(map, "address");
        lostId =
                DisplayUtils.getLong(map, "lostid");
        userId = DisplayUtils.getInt(map, "userid");
        extra  = DisplayUtils.getInt(map, "");
    }

    // Returns null when no lost id is set.
    public Map toMap() {
        Map map = null;
        if (lostId > 0) {
            map = new HashMap();
            map.put("lostid", lostId);
            if (userId > 0) {
                map.put("userid", userId);
            }
            // Coordinates are sent only when greater than zero, so a latitude of 0 or -33.9 is
            // left out of the map; id, foundTime and extra are never sent.
            if (lat > 0) {
                map.put("lat", lat);
            }
            if (lng > 0) {
                map.put("lng", lng);
            }
            if (null != address &&
                    address.length() > 0) {
                map.put("address", address);
            }
        }

        return map;
    }

    public LostItem() {
    }

    public LostItem(Map map) {
        parse(map);
    }
}
