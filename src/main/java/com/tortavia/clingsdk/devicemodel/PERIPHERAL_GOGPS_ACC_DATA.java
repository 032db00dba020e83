/*
 * A plain holder with public fields; toString lists both samples as (x,y,z)@time, e.g.
 * acc0=(1,2,3)@1000, followed by the shared heart rate.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One accelerometer packet from a GPS watch: two samples (acc0, acc1) with their times in
 * milliseconds, sharing one heart rate.
 */
public class PERIPHERAL_GOGPS_ACC_DATA {
    public int acc0_x;
    public int acc0_y;
    public int acc0_z;
    public long timestamp0_ms;
    public int acc1_x;
    public int acc1_y;
    public int acc1_z;
    public long timestamp1_ms;
    public int heartrate;

    @Override
    public String toString() {
        return String.format("PERIPHERAL_GOGPS_ACC_DATA{acc0=(%d,%d,%d)@%d, acc1=(%d,%d,%d)@%d, heartrate=%d}",
                acc0_x, acc0_y, acc0_z, timestamp0_ms, acc1_x, acc1_y, acc1_z, timestamp1_ms, heartrate);
    }
}
