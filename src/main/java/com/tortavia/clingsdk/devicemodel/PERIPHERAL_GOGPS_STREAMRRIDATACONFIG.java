package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_STREAMRRIDATACONFIG {
    public byte TransMode = 1;
    /**
     * Only TransMode 1 passes. Any other value, including 0, fails.
     */
    public boolean checkData(){
        boolean bRet = true;
        if(TransMode != 1){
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
