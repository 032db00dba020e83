/*
 * Location record that converts to and from a string-keyed Map. parse fills the inherited fields
 * from keys such as time, isconn, lat and lng, and toMap writes them back together with the user
 * id and time zone captured when the object was built.
 */
package app.model2;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import java.util.HashMap;
import java.util.Map;

public class AddressRecord extends AddressModel {
    /**
     * Read once when the object is created, from the shared DeviceState instance.
     */
    public int userId = DeviceState.getInstance().getUserId();
    public long timezone = DateUtils.getOffsetFromEast8();

    public String placeholder = "Unknown";
    public boolean parsed = false;
    public String clingId;
    public boolean keepLongerPeriod = false;

    private final int ZERO = 0;
    private final int ONE = 1;
    private final int TWO = 2;
    private final int THREE = 3;

    /**
     * Sets parsed before reading anything; each value comes through a DisplayUtils getter, so a
     * missing key yields whatever that getter returns.
     */
    public void parse(Map map) {
        parsed = true;
        timeStamp = DisplayUtils.getLong(map, "time");
        int iConn = DisplayUtils.getInt(map, "isconn");
        // Only 0 and 2 count as disconnected, so an isconn of 1 or 3 sets connected to true.
        connected = (iConn != 0) && (iConn != 2);
        address = DisplayUtils.getString(map, "address");
        lat = DisplayUtils.getDouble(map, "lat");
        lng = DisplayUtils.getDouble(map, "lng");
        duration = DisplayUtils.getLong(map, "period");
        durationServer = DisplayUtils.getLong(map, "duration");
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("tz", timezone);
        map.put("time", timeStamp);
        map.put("lng", lng);
        map.put("lat", lat);
        // Written back as 1 or 0, so a parsed isconn of 2 returns as 0.
        map.put("isconn", connected ? ONE : ZERO);
        map.put("period", duration);
        // A null address is sent as N/A; durationServer is never written to the map.
        map.put("address", address == null ? "N/A" : address);
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }

    public AddressRecord() {

    }

    public AddressRecord(Map map) {
        parse(map);
    }
}
