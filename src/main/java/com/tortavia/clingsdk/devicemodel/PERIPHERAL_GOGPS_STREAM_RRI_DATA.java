/*
 * Holds a streamed block of eight RRI values between starttime and endtime, plus a timeavailable
 * flag. The only constructor copies another instance through setByModel, and toString prints every
 * field inside the class name and braces.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_STREAM_RRI_DATA {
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
    public boolean timeavailable = false;


    public PERIPHERAL_GOGPS_STREAM_RRI_DATA(PERIPHERAL_GOGPS_STREAM_RRI_DATA model){
        setByModel(model);
    }

    public void setByModel(PERIPHERAL_GOGPS_STREAM_RRI_DATA model){
        // Both times keep only their low 40 bits, e.g. (1L << 40) + 7 becomes 7. The RRI shorts
        // come through unchanged, since masking to 16 bits and casting back restores the same
        // value, e.g. -2 stays -2. timeavailable is copied directly, and a null model throws
        // NullPointerException.
        starttime = model.starttime & 0xffffffffffL;
        endtime   = model.endtime & 0xffffffffffL;
        rri_0     = (short)(model.rri_0 & 0xFFFF);
        rri_1     = (short)(model.rri_1 & 0xFFFF);
        rri_2     = (short)(model.rri_2 & 0xFFFF);
        rri_3     = (short)(model.rri_3 & 0xFFFF);
        rri_4     = (short)(model.rri_4 & 0xFFFF);
        rri_5     = (short)(model.rri_5 & 0xFFFF);
        rri_6     = (short)(model.rri_6 & 0xFFFF);
        rri_7     = (short)(model.rri_7 & 0xFFFF);
        timeavailable = model.timeavailable;
    }


    @Override
    public String toString() {
        String s = "";
        s += "PERIPHERAL_GOGPS_STREAM_RRI_DATA{";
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
        s += ", timeavailable=" + timeavailable;
        s += "}";
        return s;
    }
}
