/*
 * Holds a single TransMode byte, default 1, which checkData accepts and toString prints.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_STREAMRRIDATACONFIG {
    public byte TransMode = 1;
    /**
     * TransMode must be 0 (stop) or 1 (start). Any other value fails.
     */
    public boolean checkData(){
        boolean bRet = true;
        if(TransMode < 0 || TransMode > 1){
            bRet = false;
        }
        return bRet;
    }


    @Override
    public String toString() {
        String s = "";
        s += "PERIPHERAL_GOGPS_STREAMRRIDATACONFIG{";
        s += "TransMode=" + TransMode;
        s += "}";
        return s;
    }
}
