/*
 * Holds one record with a timestamp, five RRI values, bplp and bphp, SpO2, heart rate and step
 * count. The only constructor copies another instance through setByModel, so a new object is
 * always made from an existing one.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_RRI_DATA {
    public long  timestamp;
    public short rri_0;
    public short rri_1;
    public short rri_2;
    public short rri_3;
    public short rri_4;
    public short bplp;
    public short bphp;
    public short spo2;
    public short heartrate;
    public short step;


    public PERIPHERAL_GOGPS_RRI_DATA(PERIPHERAL_GOGPS_RRI_DATA data){
        setByModel(data);
    }

    public void setByModel(PERIPHERAL_GOGPS_RRI_DATA data){
        // Keeps only the low 40 bits of the timestamp, e.g. (1L << 40) + 5 becomes 5. Each short
        // field is masked to 16 bits and cast back, which returns the same value, e.g. -2 to
        // 0xFFFE to -2, so the shorts are copied as is. A null data throws NullPointerException.
        timestamp                       = data.timestamp & 0xFFFFFFFFFFL;
        rri_0                           = (short)(data.rri_0 & 0xFFFF);
        rri_1                           = (short)(data.rri_1 & 0xFFFF);
        rri_2                           = (short)(data.rri_2 & 0xFFFF);
        rri_3                           = (short)(data.rri_3 & 0xFFFF);
        rri_4                           = (short)(data.rri_4 & 0xFFFF);
        bplp                            = (short)(data.bplp & 0xFFFF);
        bphp                            = (short)(data.bphp & 0xFFFF);
        spo2                            = (short)(data.spo2 & 0xFFFF);
        heartrate                        = (short)(data.heartrate & 0xFFFF);
        step                            = (short)(data.step & 0xFFFF);
    }

    @Override
    public String toString() {
        String s = "";
        s += "PERIPHERAL_GOGPS_RRI_DATA{";
        s +=  "timestamp=" + timestamp;
        s += ", rri_0=" + rri_0;
        s += ", rri_1=" + rri_1;
        s += ", rri_2=" + rri_2;
        s += ", rri_3=" + rri_3;
        s += ", rri_4=" + rri_4;
        s += ", bplp=" + bplp;
        s += ", bphp=" + bphp;
        s += ", spo2=" + spo2;
        s += ", heartrate=" + heartrate;
        s += ", step=" + step;
        s += "}";
        return s;
    }
}
