/*
 * A plain holder for one sample; isDataAvailable tells a filled slot from an empty one.
 */
package com.tortavia.clingsdk.devicemodel;

/** One accelerometer sample taken out of a PERIPHERAL_GOGPS_ACC_DATA packet. */
public class PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY {
    public int acc_x;
    public int acc_y;
    public int acc_z;
    public long timestamp_ms;
    public int heartrate;

    /** An empty slot of a packet has no time and no motion. */
    public boolean isDataAvailable() {
        // heartrate is not considered: (0,0,0)@0 with a heart rate of 70 counts as empty, while
        // any non-zero axis or time counts as data.
        return timestamp_ms != 0 || acc_x != 0 || acc_y != 0 || acc_z != 0;
    }

    @Override
    public String toString() {
        return String.format("PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY{acc=(%d,%d,%d)@%d, heartrate=%d}",
                acc_x, acc_y, acc_z, timestamp_ms, heartrate);
    }
}
