/*
 * Holds the header of a GPS workout upload: workout type, block index, timestamp, starting
 * coordinates, calories and lap distance. setByModel copies another header and then runs check.
 * check narrows the integer fields and turns unsigned-encoded coordinates into signed values,
 * logging under TAG whenever it converts one.
 */
package com.tortavia.clingsdk.devicemodel;

import app.util.DateUtils;
import app.util.LogUtil;

public class PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 {
    private static final String TAG = "PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2";

    public int workoutType;
    public int blkIndex;
    public long timestamp;

    public double latitude;
    public double longitude;
    public double calories;
    public int lapdistance;

    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 x) {
        setByModel(x);
    }

    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2() {}

    /**
     * Masks workoutType to 0..255, and blkIndex and lapdistance to 0..65535. Running it again
     * changes nothing, because converted coordinates are negative and stay below the threshold.
     */
    public void check() {
        LogUtil.enableTag(TAG);
        this.workoutType = this.workoutType & 0xff;
        this.blkIndex &= 0xffff;
        this.lapdistance &= 0xffff;
        this.timestamp = this.timestamp;

        // values above 2^31 are unsigned encodings of negative coordinates
        if(this.longitude > 2147483648.0) {
            LogUtil.logInfo(TAG, "PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 check longitude match");
            // For example, 4294967196.0 becomes -(4294967296.0 - 4294967196.0) = -100.0. A value
            // of exactly 2147483648.0 is not above the threshold and stays positive.
            this.longitude = -(4294967296.0 - this.longitude);
        }
        if(this.latitude > 2147483648.0) {
            LogUtil.logInfo(TAG, "PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 check latitude match");
            this.latitude = -(4294967296.0 - this.latitude);
        }
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 x) {
        this.workoutType = x.workoutType & 0xff;
        this.blkIndex = x.blkIndex & 0xffff;
        this.timestamp = x.timestamp;
        this.longitude = x.longitude;
        this.latitude = x.latitude;
        this.calories = x.calories;
        // lapdistance is copied unmasked here and is narrowed by the check call below; calories is
        // copied as is.
        this.lapdistance = x.lapdistance;
        check();
    }

    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(String.format("timestamp:%d(%s), ", this.timestamp, DateUtils.formatDateTimeSeconds(this.timestamp)));
        strBuilder.append(String.format(", workoutType:%d, ", this.workoutType));
        strBuilder.append(String.format("blkIndex:%d, ", this.blkIndex));
        strBuilder.append(String.format("longitude:%f, ", this.longitude));
        strBuilder.append(String.format("latitude:%f, ", this.latitude));
        strBuilder.append(String.format("calories:%f, ", this.calories));
        strBuilder.append(String.format("lapdistance:%d ", this.lapdistance));

        return strBuilder.toString();
    }
}
