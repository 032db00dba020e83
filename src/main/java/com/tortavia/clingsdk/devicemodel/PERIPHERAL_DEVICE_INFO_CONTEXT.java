/*
 * Holds device identity and status as public fields: version strings, an id, a model number,
 * battery and storage counts, bond data, clock face indices, block and file counts, and MAC bytes.
 * setDevInfo overwrites this object from another instance, and toString formats the values into
 * one bracketed line for logs. Counts default to 0, except gpsBlockCnt, which starts at 1.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DEVICE_INFO_CONTEXT {
    public String touchVersion;
    public String softwareVersion;
    public String radioVersion;
    public String clingId;
    public String modelNumber;

    public int batteryLevel = 0;
    public int memoryAvailable = 0;
    public int fileAvailable = 0;

    public int bondUserID = 0;
    public int bondEpoch = 0;

    public int resetCount = 0;
    public int clkfaceIndex0 = 0;
    public int clkfaceIndex1 = 0;
    public int clkfaceIndex2 = 0;
    public int clkfaceIndex3 = 0;

    public int gpsBlockCnt = 1;
    public int minuteFileNum = 0;
    public int flashType = 0;
    /**
     * mac starts as null and valid_mac as 0. setDevInfo touches neither, so both keep whatever
     * this object already held.
     */
    public byte[] mac;
    public int valid_mac;


    /**
     * Copies each field from info into this object, strings first. Each string is rebuilt with new
     * String, which throws NullPointerException if that string is null in info. When that happens,
     * only the strings before it have already been copied and every number is left unchanged. A
     * null info also throws before anything is copied.
     */
    public void setDevInfo(PERIPHERAL_DEVICE_INFO_CONTEXT info){
        touchVersion = new String(info.touchVersion);
        softwareVersion = new String(info.softwareVersion);
        radioVersion = new String(info.radioVersion);
        clingId = new String(info.clingId);
        modelNumber = new String(info.modelNumber);

        batteryLevel = info.batteryLevel;
        memoryAvailable = info.memoryAvailable;
        fileAvailable = info.fileAvailable;

        bondUserID = info.bondUserID;
        bondEpoch = info.bondEpoch;

        resetCount = info.resetCount;
        clkfaceIndex0 = info.clkfaceIndex0;
        clkfaceIndex1 = info.clkfaceIndex1;
        clkfaceIndex2 = info.clkfaceIndex2;
        clkfaceIndex3 = info.clkfaceIndex3;

        gpsBlockCnt = info.gpsBlockCnt;
        minuteFileNum = info.minuteFileNum;
        flashType = info.flashType;
    }

    @Override
    public String toString(){
        String s = "";
        s += String.format("[touchVersion: " + touchVersion);
        s += String.format(", softwareVersion: " + softwareVersion);
        s += String.format(", radioVersion: " + radioVersion);
        s += String.format(", clingId: " + clingId);
        s += String.format(", modelNumber: " + modelNumber);

        s += String.format(", batteryLevel: " + batteryLevel);
        s += String.format(", memoryAvailable: " + memoryAvailable);
        s += String.format(", fileAvailable: " + fileAvailable);
        s += String.format(", minuteFileNum: " + minuteFileNum);

        s += String.format(", bondUserID: " + bondUserID);
        s += String.format(", bondEpoch: " + bondEpoch);

        s += String.format(", resetCount: " + resetCount);
        s += String.format(", clkfaceIndex0: " + clkfaceIndex0);
        s += String.format(", clkfaceIndex1: " + clkfaceIndex1);
        s += String.format(", clkfaceIndex2: " + clkfaceIndex2);
        s += String.format(", clkfaceIndex3: " + clkfaceIndex3);

        s += String.format(", gpsBlockCnt: " + gpsBlockCnt);
        s += String.format(", minuteFileNum: " + minuteFileNum);
        s += String.format(", flashType: " + flashType);
        s += "]";
        return s;
    }
}
