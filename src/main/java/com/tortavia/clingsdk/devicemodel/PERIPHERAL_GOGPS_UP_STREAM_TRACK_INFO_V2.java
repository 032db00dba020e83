/*
 * Holds the summary of a finished track: type, timestamp, totals for time, distance and calories,
 * and swimming totals and averages. setByModel copies another summary field by field, and the copy
 * constructor delegates to it.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 {
    public int type;
    public long timestamp;

    /**
     * The three totals are longs, and toString's %d prints them at their full width.
     */
    public long totalTime;
    public long totalDistance;
    public long totalCal;
    public int swimtotallaps;
    public int swimtotalstrokes;
    public int swimtype;
    public int swimavgstrokefreq;
    public int swimmaxstrokefreq;
    public int swimavgswolf;
    public int swimavgpace;

    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 x) {
        setByModel(x);
    }

    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2() {}

    /**
     * Has no body, so calling it leaves every field as set; values keep any sign or width they
     * were given.
     */
    public void check() {
    }

    /**
     * Assigns all twelve fields with no masking and no call to check. A null source raises
     * NullPointerException on the first read.
     */
    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 x) {
        this.type = x.type;
        this.timestamp = x.timestamp;
        this.totalTime = x.totalTime;
        this.totalDistance = x.totalDistance;
        this.totalCal = x.totalCal;

        this.swimtotallaps = x.swimtotallaps;
        this.swimtotalstrokes = x.swimtotalstrokes;
        this.swimtype = x.swimtype;
        this.swimavgstrokefreq = x.swimavgstrokefreq;
        this.swimmaxstrokefreq = x.swimmaxstrokefreq;
        this.swimavgswolf = x.swimavgswolf;
        this.swimavgpace = x.swimavgpace;
    }

    /**
     * Joins labelled values with commas, and the string has no surrounding brackets. The totals
     * use the labels "total time", "total dist" and "total cal", which differ from the field
     * names.
     */
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(String.format("type:%d, ", this.type));
        strBuilder.append(String.format("timestamp:%d, ", this.timestamp));
        strBuilder.append(String.format("total time:%d, ", this.totalTime));
        strBuilder.append(String.format("total dist:%d, ", this.totalDistance));
        strBuilder.append(String.format("total cal:%d,", this.totalCal));

        strBuilder.append(String.format("swimtotallaps:%d,", this.swimtotallaps));
        strBuilder.append(String.format("swimtotalstrokes:%d,", this.swimtotalstrokes));
        strBuilder.append(String.format("swimtype:%d,", this.swimtype));
        strBuilder.append(String.format("swimavgstrokefreq:%d,", this.swimavgstrokefreq));
        strBuilder.append(String.format("swimmaxstrokefreq:%d,", this.swimmaxstrokefreq));
        strBuilder.append(String.format("swimavgswolf:%d,", this.swimavgswolf));
        strBuilder.append(String.format("swimavgpace:%d", this.swimavgpace));

        return strBuilder.toString();
    }
}
