/*
 * Adds wear readings and source flags to the location fields inherited from AddressModel, and
 * fills them from a map of short keys in populate.
 */
package app.model2;

import app.util.DisplayUtils;

import java.util.Map;

/**
 * 运动轨迹记录模型
 */
public class TrackRecord extends AddressModel implements Comparable {

    public long wearLocationTime = 0;

    public int wearStrength = 0;

    public int wearStatus = 0;

    public int wearAsf = 0;

    public int wearMsf = 0;

    public int wearSwo = 0;

    public int wearAp = 0;

    public int wearLi = 0;

    // where the point came from (the phone's location source or the band) and whether the map shows it
    public int source = 0;
    public int sourceType = 0;
    public boolean visible = true;

    public TrackRecord() {

    }

    /**
     * lng and lat arrive as Double and are narrowed to float, which keeps about seven significant
     * digits, e.g. 116.397128 becomes about 116.39713. tracking is true only for a positive 'tr'.
     */
    public void populate(Map map) {
        timeStamp = DisplayUtils.getLong(map, "t");
        lng = DisplayUtils.getDouble(map, "lng").floatValue();
        lat = DisplayUtils.getDouble(map, "lat").floatValue();
        distance = DisplayUtils.getFloat(map, "dis");
        tracking = DisplayUtils.getInt(map, "tr") > 0;
        gpsType = DisplayUtils.getInt(map, "tp");
        heartRate = DisplayUtils.getInt(map, "hr");
        totalDistance = DisplayUtils.getInt(map, "ds");
        altitude = DisplayUtils.getInt(map, "alt");
        steps = DisplayUtils.getInt(map, "st");
        wearLocationTime = DisplayUtils.getLong(map, "wlt");
        wearStrength = DisplayUtils.getInt(map, "wstr");
        wearStatus = DisplayUtils.getInt(map, "wst");
        wearAsf = DisplayUtils.getInt(map, "wasf");
        wearMsf = DisplayUtils.getInt(map, "wmsf");
        wearSwo = DisplayUtils.getInt(map, "wswo");
        wearAp = DisplayUtils.getInt(map, "wap");
        wearLi = DisplayUtils.getInt(map, "wli");
    }

    /**
     * Every record compares equal to any other, so a stable sort such as Collections.sort leaves a
     * list of them in its existing order.
     */
    @Override
    public int compareTo(Object object) {
        return 0;
    }

    /**
     * Prints only the inherited location and movement fields; heart rate, wear values and source
     * flags are left out. %f gives six decimals and %.2f rounds distance to two, e.g. 3.456 prints
     * as 3.46.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("timestamp: " + timeStamp);
        builder.append(String.format(", lng:%f, ", lng));
        builder.append(String.format("lat:%f, ", lat));
        builder.append(String.format("dis:%.2f, ", distance));
        builder.append("isTracking: " + tracking);
        builder.append(", gpstype: " + gpsType);
        builder.append(", mnTotalDis: " + totalDistance);
        builder.append(", mnAltitude: " + altitude);
        builder.append(", mnSteps: " + steps);
        return builder.toString();
    }

    public TrackRecord(Map map) {
        populate(map);
    }
}
