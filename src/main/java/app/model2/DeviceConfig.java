/*
 * Holds a band's settings as int switches, intervals and thresholds plus a language tag, starting
 * from built-in defaults. load fills them from a flat map with "devicecfg_"-prefixed keys, and
 * toMap writes them back as a map nested under "device_cfg". load derives languageId from the
 * language tag, so the two agree only after load has run. clone gives a field-by-field copy; all
 * fields are primitives or a String, so changing the copy's fields leaves the original as it was.
 * The second group of fields is neither read by load nor written by toMap.
 */
package app.model2;

import app.util.DisplayUtils;
import java.util.HashMap;
import java.util.Map;

public class DeviceConfig implements Cloneable{
    /**
     * The initializers are the values a fresh object holds. Once load runs with a non-null map,
     * every field it reads is overwritten by whatever DisplayUtils returns for that key.
     */
    public int actFlip = 1;
    public int actHold = 1;
    public int actHoldInterval = 1;
    public int actTap = 0;
    public int actTapTimes = 3;
    public int offNormal = 5;
    public int offHr = 25;
    public int navShake = 1;
    public int navTap = 0;
    public int navTapTimes = 3;
    public int healthStreaming = 1;
    public int hrDayInterval = 5;
    public int hrNightInterval = 30;
    public int tempDayInterval = 15;
    public int tempNightInterval = 30;
    public int idleAlertEnabled = 0;
    public int idleAlertInterval = 30;
    public int idleAlertStart = 8;
    public int idleAlertEnd = 20;
    public int sleepSense = 1;
    public int stepSense = 0;
    public int weekendAlarm = 0;
    public String deviceLanguage = "zh-cn";
    /**
     * Only load keeps this in step with deviceLanguage; a value set directly is not checked
     * against the tag.
     */
    public int languageId = 1;
    public int vocSense = 0;
    public int alcoholSense = 2;
    public int hrBroadcast = 0;

    public int bpEnabled = 0;
    public int spo2Enabled = 0;


    public int touchEnabled = 0;

    // the older bands' settings that the legacy connect screen resets; they are not sent
    public int unitType;
    public int dndEnabled;
    public int dndStartMinute;
    public int dndEndMinute;
    public int idleAlertStepThreshold;
    public int vibrationEnabled;
    public int vibrationLevel;
    public int sleepStartMinute;
    public int sleepEndMinute;
    public int brightnessLevel;
    public int wakeHour;
    public int sleepHour;
    public int heartRateInterval;
    public int temperatureUnit;
    public int timeFormat;
    public int dateFormat;
    public int watchFace;

    public DeviceConfig() {
    }

    /**
     * Object.clone copies each field. The class implements Cloneable, so the declared
     * CloneNotSupportedException is not thrown by this call, but callers must still handle it
     * because the signature declares it.
     */
    @Override
    public DeviceConfig clone() throws CloneNotSupportedException {
        return (DeviceConfig)super.clone();
    }

    /**
     * A null map returns at once and keeps the current values. Otherwise keys are read in a fixed
     * order: languageId is derived only after the tag is read, and weekendAlarm is read last.
     */
    public void load(Map items) {
        if (items == null) {
            return;
        }

        actFlip = DisplayUtils.getInt(items, "devicecfg_act_flip_en");
        actHold = DisplayUtils.getInt(items, "devicecfg_act_hold_en");
        actHoldInterval = DisplayUtils.getInt(items, "devicecfg_act_hold_interval");
        actTap = DisplayUtils.getInt(items, "devicecfg_act_tap_en");
        actTapTimes = DisplayUtils.getInt(items, "devicecfg_act_tap_times");

        offNormal = DisplayUtils.getInt(items, "devicecfg_off_normal");
        offHr = DisplayUtils.getInt(items, "devicecfg_off_hr");

        navShake = DisplayUtils.getInt(items, "devicecfg_nav_shake_en");
        navTap = DisplayUtils.getInt(items, "devicecfg_nav_tap_en");
        navTapTimes = DisplayUtils.getInt(items, "devicecfg_nav_tap_times");

        healthStreaming = DisplayUtils.getInt(items, "devicecfg_health_streaming_en");
        hrDayInterval = DisplayUtils.getInt(items, "devicecfg_health_hr_day_int");
        hrNightInterval = DisplayUtils.getInt(items, "devicecfg_health_hr_night_int");
        tempDayInterval = DisplayUtils.getInt(items, "devicecfg_health_temp_day_int");
        tempNightInterval = DisplayUtils.getInt(items, "devicecfg_health_temp_night_int");

        idleAlertEnabled = DisplayUtils.getInt(items, "devicecfg_idle_alert_en");
        idleAlertInterval = DisplayUtils.getInt(items, "devicecfg_idle_alert_int");
        idleAlertStart = DisplayUtils.getInt(items, "devicecfg_idle_alert_start");
        idleAlertEnd = DisplayUtils.getInt(items, "devicecfg_idle_alert_end");
        sleepSense = DisplayUtils.getInt(items, "devicecfg_sleep_sense");
        stepSense = DisplayUtils.getInt(items, "devicecfg_step_sense");

        deviceLanguage = DisplayUtils.getString(items, "devicecfg_device_language");

        vocSense = DisplayUtils.getInt(items, "devicecfg_voc_sense");
        alcoholSense = DisplayUtils.getInt(items, "devicecfg_alcohol_sense");

        hrBroadcast = DisplayUtils.getInt(items, "devicecfg_hrbroadcast");

        bpEnabled = DisplayUtils.getInt(items, "devicecfg_bpen");
        spo2Enabled  = DisplayUtils.getInt(items, "devicecfg_spo2en");

        touchEnabled = DisplayUtils.getInt(items, "devicecfg_touchen");

        // device language: 0 = other, 1 = zh-cn, 2 = zh-tw
        languageId = 0;

        // startsWith is case-sensitive, so "ZH-CN" falls through to 0.
        if(deviceLanguage != null) {
            if (deviceLanguage.startsWith("zh-cn")) {
                languageId = 1;
            } else if (deviceLanguage.startsWith("zh-tw")) {
                languageId = 2;
            }
        }

        weekendAlarm = DisplayUtils.getInt(items, "devicecfg_weekend_alarm");
    }

    /**
     * Builds a fresh inner map on every call and nests it one level down. Not every field that
     * load reads is written back: actTapTimes, navTapTimes, healthStreaming, weekendAlarm and
     * languageId are left out.
     */
    public Map toMap() {
        Map deviceCfg = new HashMap();
        deviceCfg.put("devicecfg_act_flip_en", actFlip);
        deviceCfg.put("devicecfg_act_hold_en", actHold);
        deviceCfg.put("devicecfg_act_hold_interval", actHoldInterval);
        deviceCfg.put("devicecfg_act_tap_en", actTap);
        deviceCfg.put("devicecfg_nav_shake_en", navShake);
        deviceCfg.put("devicecfg_nav_tap_en", navTap);
        deviceCfg.put("devicecfg_health_hr_day_int", hrDayInterval);
        deviceCfg.put("devicecfg_health_hr_night_int", hrNightInterval);
        deviceCfg.put("devicecfg_health_temp_day_int", tempDayInterval);
        deviceCfg.put("devicecfg_health_temp_night_int", tempNightInterval);
        deviceCfg.put("devicecfg_idle_alert_int", idleAlertInterval);
        deviceCfg.put("devicecfg_idle_alert_start", idleAlertStart);
        deviceCfg.put("devicecfg_idle_alert_end", idleAlertEnd);
        deviceCfg.put("devicecfg_idle_alert_en", idleAlertEnabled);
        deviceCfg.put("devicecfg_off_normal", offNormal);
        deviceCfg.put("devicecfg_off_hr", offHr);
        deviceCfg.put("devicecfg_sleep_sense", sleepSense);

        deviceCfg.put("devicecfg_step_sense", stepSense);
        deviceCfg.put("devicecfg_device_language", deviceLanguage);
        deviceCfg.put("devicecfg_voc_sense", vocSense);
        deviceCfg.put("devicecfg_alcohol_sense", alcoholSense);
        deviceCfg.put("devicecfg_hrbroadcast", hrBroadcast);

        deviceCfg.put("devicecfg_spo2en", spo2Enabled);
        deviceCfg.put("devicecfg_bpen", bpEnabled);

        deviceCfg.put("devicecfg_touchen", touchEnabled);

        // The outer map holds only this single key.
        Map paramItems = new HashMap();
        paramItems.put("device_cfg", deviceCfg);

        return paramItems;
    }

    /**
     * Runs load on top of the field defaults, so a null map yields an object that still holds
     * every default.
     */
    public DeviceConfig(Map items) {
        load(items);
    }
}
