/*
 * Groups a type and timestamp with a fixed pair of GPS entries. setByModel deep-copies the pair,
 * and check normalizes each entry through PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2.check.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 {
    /**
     * Number of entries copied and checked; the source's gpsdata must hold at least this many
     * non-null entries.
     */
    public static final int GOGPS_UP_DATA_ENTRY_SIZE = 2;

    public int type;
    public long timestamp;
    /**
     * Stays null until setByModel runs, so the copy constructor always allocates a fresh array
     * rather than sharing the source's.
     */
    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[] gpsdata = null;

    public PERIPHERAL_GOGPS_UP_STREAM_BODY_V2(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 x) {
        setByModel(x);
    }

    public PERIPHERAL_GOGPS_UP_STREAM_BODY_V2() {}

    public void check() {
        // Returns without doing anything when the array is missing or shorter than two; only the
        // first two entries are checked.
        if(gpsdata!=null && gpsdata.length>=GOGPS_UP_DATA_ENTRY_SIZE) {
            for (int i = 0; i < GOGPS_UP_DATA_ENTRY_SIZE; i++) {
                gpsdata[i].check();
            }
        }
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 x) {
        this.type = x.type;
        this.timestamp = x.timestamp;

        if(this.gpsdata==null) {
            this.gpsdata = new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[GOGPS_UP_DATA_ENTRY_SIZE];
        }
        for(int i=0; i<GOGPS_UP_DATA_ENTRY_SIZE; i++) {
            if(this.gpsdata[i]==null) {
                // Building a new entry runs its setByModel, which masks and checks, so copied
                // entries are already normalized.
                this.gpsdata[i] = new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(x.gpsdata[i]);
            } else {
                this.gpsdata[i].setByModel(x.gpsdata[i]);
            }

        }
    }

    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(String.format("type:%d, ", this.type));
        strBuilder.append(String.format("timestamp:%d", this.timestamp));
        if(this.gpsdata!=null) {
            for(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 el:this.gpsdata) {
                strBuilder.append(", " + el.toString());
            }
        }
        return strBuilder.toString();
    }
}
