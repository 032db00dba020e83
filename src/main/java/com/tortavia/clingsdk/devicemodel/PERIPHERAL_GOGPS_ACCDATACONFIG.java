/*
 * Holds acceleration sampling settings with defaults that pass checkData, which validates them as
 * a group.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_ACCDATACONFIG {
    public short sample_interval = 30*60;
    public short sample_during = 15*60;
    public byte sample_rate = 50;
    public boolean autosync_enable = false;


    /**
     * Passes only if sample_interval is 300 to 3600, sample_during is 60 to 1200 and below the
     * interval, and sample_rate is 50 or 100. The defaults 1800, 900 and 50 pass. autosync_enable
     * is not checked.
     */
    public boolean checkData(){
        boolean bRet = true;
        boolean bInterval = sample_interval >= 5*60  && sample_interval <= 3600;
        boolean bDuring = sample_during < sample_interval && (sample_during >= 60
                                                          && sample_during <= 20*60);
        boolean bRate = (sample_rate == 50) || (sample_rate == 100);

        bRet = bRet && bInterval && bDuring && bRate;
        return bRet;
    }


    @Override
    public String toString(){
        String s = "";
        s += "PERIPHERAL_GOGPS_ACCDATACONFIG{";
        s += "sample_interval=" + sample_interval;
        s += ", sample_during=" + sample_during;
        s += ", sample_rate=" + sample_rate;
        s += ", autosync_enable=" + autosync_enable;
        s += "}";
        return s;
    }
}
