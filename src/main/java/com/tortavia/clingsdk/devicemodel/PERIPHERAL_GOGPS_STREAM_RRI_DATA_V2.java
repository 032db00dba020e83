/*
 * Holds a streamed block of ten RRI values between starttime and endtime, with no timeavailable
 * flag. Objects are made only by copying another instance through setByModel.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 {
    public long starttime;
    public long endtime;
    public short rri_0;
    public short rri_1;
    public short rri_2;
    public short rri_3;
    public short rri_4;
    public short rri_5;
    public short rri_6;
    public short rri_7;
    public short rri_8;
    public short rri_9;

    public PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 model){
        setByModel(model);
    }

    public void setByModel(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 model){
        // Masks both times to their low 40 bits, e.g. (1L << 40) + 3 becomes 3. Each RRI short is
        // copied unchanged, because the 16-bit mask and cast give back the same value. A null
        // model throws NullPointerException.
        starttime = model.starttime  & 0xffffffffffL;
        endtime   = model.endtime    & 0xffffffffffL;
        rri_0     = (short)(model.rri_0 & 0xFFFF);
        rri_1     = (short)(model.rri_1 & 0xFFFF);
        rri_2     = (short)(model.rri_2 & 0xFFFF);
        rri_3     = (short)(model.rri_3 & 0xFFFF);
        rri_4     = (short)(model.rri_4 & 0xFFFF);
        rri_5     = (short)(model.rri_5 & 0xFFFF);
        rri_6     = (short)(model.rri_6 & 0xFFFF);
        rri_7     = (short)(model.rri_7 & 0xFFFF);
        rri_8     = (short)(model.rri_8 & 0xFFFF);
        rri_9     = (short)(model.rri_9 & 0xFFFF);
    }


    @Override
    public String toString() {
        String s = "";
        s += "starttime=" + starttime;
        s += ", endtime=" + endtime;
        s += ", rri_0=" + rri_0;
        s += ", rri_1=" + rri_1;
        s += ", rri_2=" + rri_2;
        s += ", rri_3=" + rri_3;
        s += ", rri_4=" + rri_4;
        s += ", rri_5=" + rri_5;
        s += ", rri_6=" + rri_6;
        s += ", rri_7=" + rri_7;
        s += ", rri_8=" + rri_8;
        s += ", rri_9=" + rri_9;
        return s;
    }
}
