/*
 * Carries a device configuration as plain public fields: sensor sampling intervals, screen and
 * navigation switches, idle alert settings, sensitivity levels, feature toggles and a city name.
 * Nothing in the class checks or limits the values, so any range rules are up to the code that
 * fills or sends it. Numbers start at 0, flags at false and cityname at null. toString renders the
 * fields as one bracketed line for logs.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DEVICE_CONFIG_CONTEXT {
    public int PPGDayIntervalMilliSec;
    public int PPGNightIntervalMilliSec;
    public int SkinTempDayIntervalMilliSec;
    public int SkinTempNightIntervalMilliSec;

    /**
     * Each b-prefixed flag defaults to false, so a newly built object has every screen, navigation
     * and weekend reminder option off until it is set.
     */
    public boolean bUIScreenActivateWristFlip;
    public boolean bUIScreenActivatePressHold1s;
    public boolean bUIScreenActivatePressHold3s;
    public boolean bUIScreenTapping;
    public boolean bUINavigationTapping;
    public boolean bUINavigationWristShaking;
    public boolean bReminderOffWeekends;

    public int idleAlertTimeInMinutes;
    public int idleAlertTimeStart;
    public int idleAlertTimeEnd;

    public int screenOnTimeGeneral;
    public int screenOnTimeHeartRate;

    public int sleepSensitivity;
    public int stepSensitivity;
    public int vocSampleRate;
    public int alcoholSensitivity;
    public int hrbroadcast;
    public boolean touchEnable;
    public boolean autoBPEnable;
    public boolean autoBOEnable;


    /**
     * cityname_len is stored apart from cityname, and nothing here keeps the two in step, so
     * assigning cityname leaves cityname_len as it was.
     */
    public int cityname_len;
    public String cityname;


    @Override
    public String toString(){
        String s = "";
        s += String.format("[PPGDayIntervalMilliSec: %d, ",PPGDayIntervalMilliSec);
        s += String.format("PPGNightIntervalMilliSec: %d, ",PPGNightIntervalMilliSec);
        s += String.format("SkinTempDayIntervalMilliSec: %d, ",SkinTempDayIntervalMilliSec);
        s += String.format("SkinTempNightIntervalMilliSec: %d, ",SkinTempNightIntervalMilliSec);
        s += String.format("bUIScreenActivateWristFlip: %b, ",bUIScreenActivateWristFlip);
        s += String.format("bUIScreenActivatePressHold1s: %b, ",bUIScreenActivatePressHold1s);
        s += String.format("bUIScreenActivatePressHold3s: %b, ",bUIScreenActivatePressHold3s);
        s += String.format("bUIScrenTeapping: %b, ",bUIScreenTapping);
        s += String.format("bUINavigatiTonapping: %b, ",bUINavigationTapping);
        s += String.format("bUINavigationWristShaking: %b, ",bUINavigationWristShaking);
        s += String.format("bReminderOffWeekends: %b, ",bReminderOffWeekends);
        s += String.format("idleAlertTimeInMinutes: %d, ",idleAlertTimeInMinutes);
        s += String.format("idleAlertTimeStart: %d, ",idleAlertTimeStart);
        s += String.format("idleAlertTimeEnd: %d, ",idleAlertTimeEnd);
        s += String.format("screenOnTimeGeneral: %d, ",screenOnTimeGeneral);
        s += String.format("screenOnTimeHeartRate: %d, ",screenOnTimeHeartRate);
        s += String.format("sleepSensitivity: %d,", sleepSensitivity);
        s += String.format("stepSensitivity: %d,", stepSensitivity);
        s += String.format("vocSampleRate: %d,",vocSampleRate);
        s += String.format("alcoholSensitivity: %d,",alcoholSensitivity);
        s += String.format("hrbroadcast: %d,",hrbroadcast);
        s += String.format("touchEnable: %b,",touchEnable);
        s += String.format("autoBPEnable: %b,",autoBPEnable);
        s += String.format("autoBOEnable: %b]",autoBOEnable);
        return s;
    }

}
