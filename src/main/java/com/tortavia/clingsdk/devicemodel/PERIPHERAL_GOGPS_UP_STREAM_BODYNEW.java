/*
 * Holds one GPS track point with heart rate, distance and steps. setByModel copies another point
 * verbatim, and check narrows fields to fixed widths. setByModel does not call check, so callers
 * that need the narrowed ranges must call check themselves after copying.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_BODYNEW {
    public int type;
    public long timestamp;
    public int heartrate;
    public int secIndex;
    public int lat;
    public int lon;
    public int altitude;
    public int distance;
    public int steps;
    public int accuracy;

    public PERIPHERAL_GOGPS_UP_STREAM_BODYNEW(PERIPHERAL_GOGPS_UP_STREAM_BODYNEW x) {
        setByModel(x);
    }

    /**
     * Leaves every field at zero until the caller fills it.
     */
    public PERIPHERAL_GOGPS_UP_STREAM_BODYNEW() {}

    /**
     * Masks type and heartrate to 0..255, and secIndex, altitude and accuracy to 0..65535. For
     * example, a heartrate of -1 becomes 255 and an altitude of -5 becomes 65531. timestamp, lat,
     * lon, distance and steps keep their values.
     */
    public void check() {
        this.type = this.type & 0xff;
        this.timestamp = this.timestamp;
        this.heartrate = this.heartrate & 0xff;
        this.secIndex &= 0xffff;

        this.lat = this.lat;
        this.lon = this.lon;
        this.altitude &= 0xffff;
        this.accuracy &= 0xffff;
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_BODYNEW x) {
        this.type = x.type;
        this.timestamp = x.timestamp;
        this.heartrate = x.heartrate;
        this.secIndex = x.secIndex;

        this.lat = x.lat;
        this.lon = x.lon;
        this.altitude = x.altitude;
        this.distance = x.distance;
        this.steps = x.steps;
        this.accuracy = x.accuracy;
    }

    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("PERIPHERAL_GOGPS_UP_STREAM_BODYNEW{");
        strBuilder.append("type=").append(type);
        strBuilder.append(", timestamp=").append(timestamp);
        strBuilder.append(", heartrate=").append(heartrate);
        strBuilder.append(", secIndex=").append(secIndex);

        strBuilder.append(", lat=").append(lat);
        strBuilder.append(", lon=").append(lon);
        strBuilder.append(", altitude=").append(altitude);
        strBuilder.append(", distance=").append(distance);
        strBuilder.append(", steps=").append(steps);
        strBuilder.append(", accuracy=").append(accuracy);
        strBuilder.append("}");
        return strBuilder.toString();
    }
}
