/*
 * Holds one GPS sample as offsets from a previous position, plus heart rate, distance, steps and
 * altitude. setByModel masks the source's fields and then calls check. check masks again and turns
 * the 16-bit lat/lon offsets into signed values.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 {
    public int secIndex;
    public int heartrate;
    public int latDelta;
    public int lonDelta;
    public int distance;
    public int steps;
    public long altitude;

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 x) {
        setByModel(x);
    }

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2() {
    }

    /**
     * Repeating check gives the same result: a stored -1 masks back to 65535 and converts to -1
     * again.
     */
    public void check() {
        this.secIndex &= 0xffff;
        this.heartrate = this.heartrate & 0xff;
        this.latDelta = this.latDelta & 0xffff;
        this.lonDelta = this.lonDelta & 0xffff;
        this.distance &= 0xffff;
        this.steps = this.steps & 0xffff;
        // Altitude is a long kept at its full width; no mask applies to it.
        this.altitude = this.altitude;

        // deltas above 32768 are negative 16-bit values
        if (this.latDelta > 32768) {
            // For example, 65535 becomes -1 and 40000 becomes -25536. A value of exactly 32768 is
            // not above the threshold and stays 32768.
            this.latDelta = this.latDelta - 65536;
        }
        if (this.lonDelta > 32768) {
            this.lonDelta = this.lonDelta - 65536;
        }
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 x) {
        this.heartrate = x.heartrate & 0xff;
        this.secIndex = x.secIndex & 0xffff;
        this.latDelta = x.latDelta & 0xffff;
        this.lonDelta = x.lonDelta & 0xffff;
        this.distance = x.distance & 0xffff;
        this.steps = x.steps & 0xffff;
        this.altitude = x.altitude;
        check();
    }

    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(String.format("[secIndex:%d, ", this.secIndex));
        strBuilder.append(String.format("heartrate:%d, ", this.heartrate));
        strBuilder.append(String.format("latDelta:%d, ", this.latDelta));
        strBuilder.append(String.format("lonDelta:%d,", this.lonDelta));
        strBuilder.append(String.format("distance:%d,", this.distance));
        strBuilder.append(String.format("steps:%d,", this.steps));
        strBuilder.append(String.format("altitude:%d]", this.altitude));
        return strBuilder.toString();
    }
}
