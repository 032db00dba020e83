/*
 * Holds one set of daily activity readings as public int fields that callers fill and read
 * directly, and every field starts at 0. toString joins the values into one bracketed line for
 * logging. It prints them in a fixed order that differs from the order the fields are declared in.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT {
    public int sleepLightSeconds;
    public int sleepSoundSeconds;
    public int sleepRemSeconds;
    public int wakeUpTimes;
    public int heartRate;
    public int skinTempeature;

    public int acttype;
    public int steps;
    public int distance;
    public int caloriesActive;
    public int caloriesIdle;

    public int bplp; //舒张压
    public int bphp; //收缩压

    public int spo2;
    public int lacticacid;
    public int sweatsugar;
    public int atm;
    public int uv;

    public int hrv;
    public int stress;

    @Override
    public String toString(){
        String s = "";
        s += String.format("[sleepLightSeconds: %d, ",sleepLightSeconds);
        s += String.format("sleepSoundSeconds: %d, ",sleepSoundSeconds);
        s += String.format("sleepRemSeconds: %d, ",sleepRemSeconds);
        s += String.format("wakeUpTimes: %d, ",wakeUpTimes);
        s += String.format("heartRate: %d, ",heartRate);
        s += String.format("skinTempeature: %d, ",skinTempeature);
        s += String.format("steps: %d, ",steps);
        s += String.format("distance: %d, ",distance);
        s += String.format("caloriesActive: %d, ",caloriesActive);
        s += String.format("caloriesIdle: %d",caloriesIdle);
        s += String.format("bplp: %d",bplp);
        s += String.format("bphp: %d",bphp);
        s += String.format("atm: %d",atm);
        s += String.format("sweatsugar: %d",sweatsugar);
        s += String.format("lacticacid: %d",lacticacid);
        s += String.format("spo2: %d",spo2);
        s += String.format("hrv: %d",hrv);
        s += String.format("stress: %d]",stress);
        return s;
    }
}
