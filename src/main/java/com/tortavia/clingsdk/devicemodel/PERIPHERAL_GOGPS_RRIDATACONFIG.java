/*
 * Selects a data type code and a transfer mode, and defines byte codes for the data types with
 * BYTE_DATA_MODE_MAX as their bound.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_RRIDATACONFIG {
    public byte DataType = 0;
    public byte TransMode = 1;

    public final static byte BYTE_DATA_MODE_RRI         = 0;
    public final static byte BYTE_DATA_MODE_HEART       = 1;
    public final static byte BYTE_DATA_MODE_BP          = 2;
    public final static byte BYTE_DATA_MODE_SPO2        = 3;
    public final static byte BYTE_DATA_MODE_MAX         = 4;


    /**
     * Fails when DataType is BYTE_DATA_MODE_MAX (4) or higher, or when TransMode is not 0 or 1.
     * The defaults 0 and 1 pass.
     */
    public boolean checkData(){
        boolean bRet = true;
        if(DataType >= BYTE_DATA_MODE_MAX || TransMode < 0 || TransMode > 1){
           bRet = false;
        }
        return bRet;
    }

    @Override
    public String toString() {
        String s = "";
        s += "PERIPHERAL_GOGPS_RRIDATACONFIG{";
        s += "DataType=" + DataType;
        s += ", TransMode=" + TransMode;
        s += "}";
        return s;
    }
}
