/*
 * Holds a single request byte, Reqparam, default 1. checkData passes only when it is exactly 1, so
 * the default passes.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_STREAMRRI_REQPARAM {
    public byte Reqparam = 1;
    public boolean checkData(){
        boolean bRet = true;
        if(Reqparam != 1){
            bRet = false;
        }
        return bRet;
    }

    @Override
    public String toString() {
        String s = "";
        s += "PERIPHERAL_GOGPS_STREAMRRI_REQPARAM{";
        s += "Reqparam=" + Reqparam;
        s += "}";
        return s;
    }
}
