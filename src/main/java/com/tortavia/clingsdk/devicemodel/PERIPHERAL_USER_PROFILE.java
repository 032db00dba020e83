/*
 * Holds a user profile for the peripheral: body size, stride lengths, unit, clock and sleep
 * settings, display-page bitmasks and alarm thresholds, with public constants for the flag bits
 * those fields use. The UserProfile constructor copies values from the app model, filling the
 * pace-config fields only when paceConfig is present. The field initializers act as defaults for
 * both constructors, since the no-arg constructor and a null argument leave them untouched.
 * toString decodes several bit fields into readable text for logging.
 */
package com.tortavia.clingsdk.devicemodel;

import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.LogUtil;

public class PERIPHERAL_USER_PROFILE {

    // app setting
    public static final int CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION = 0x01;

    // units type
    public static final int PERIPHERAL_PROFILE_METRICS_INTERNATIONAL = 0x00;
    public static final int PERIPHERAL_PROFILE_METRICS_ENGLISH = 0x01;

    // clock orientation
    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_VERTICAL = 0;
    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_HORIZONTAL = 1;

    // HR alarm enable mask
    public static final int PERIPHERAL_PROFILE_HR_ALARM_ENABLE = 0x80;

    // Pace Alarm enabled
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_ENABLE = 0x80;

    /**
     * 0x86 includes the PACE_ALARM_ENABLE bit 0x80, so toString reports a pace_alarm_zone of 0x86
     * as Enabled.
     */
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_DEFAULT_VALUE = 0x86;

    // Touch virbration options
    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_OFF = 0;
    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_ON = 1;

    // Screen Display Option
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP = 1;
    /**
     * Each screen option is a distinct power-of-two bit, so pages combine with bitwise OR; for
     * example STEP | HEART_RATE = 1 | 16 = 17, the Lemon2 default below.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE = 2;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES = 4;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME = 8;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE = 16;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_WEATHER = 32;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_PM2P5 = 64;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_START_RUNNING = 256;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ANALYSIS = 512;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP = 1024;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV = 2048;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_BP = 4096;

    // run page option flag
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DISTANCE = 0x01;
    /**
     * Training page flags combine the same way, as bits from 0x01 to 0x40.
     */
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_TIME = 0x02;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_PACE = 0x04;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_STRIDE = 0x08;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CADENCE = 0x10;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_HEART_RATE = 0x20;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CALORIES = 0x40;

    // Screen Display Option default value / Lemon 2nd version
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_LEMON2 =
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE;

    // Screen Display Option default value / NFC
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_NFC =
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP;

    // Screen Display Option default value / Pace
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_PACE =
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_START_RUNNING;

    /**
     * Sets the NFC default's pages (1 + 2 + 4 + 8 + 16 + 1024 = 1055) plus the UV bit 2048, giving
     * 3103; the Pace default above is 1 | 16 | 256 = 273.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_UV =
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP |
                    PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV;

    // Training Screen Display Option
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE =
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DISTANCE |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_TIME |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_PACE |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CADENCE |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_HEART_RATE |
            PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CALORIES;

    /**
     * Values for caloryDisplayType; the UserProfile constructor never assigns that field, so it
     * stays ALL unless set directly.
     */
    public static final int CALORIES_DISPLAY_TYPE_ALL = 0x00;
    public static final int CALORIES_DISPLAY_TYPE_ACTIVE = 0x01;
    /**
     * Used by the UserProfile constructor to enable its log tag and write the pace-config line.
     */
    private static final String logTag = "PERIPHERAL_USER_PROFILE";

    public int wakeup_hr;
    public int wakeup_min;

    public int sleep_alarm_day_of_week;
    public int bed_hr;
    public int bed_min;

    /**
     * Bit field decoded by toString: 0x01 selects English over international units, 0x02
     * Fahrenheit over Celsius, 0x04 a 12-hour over a 24-hour clock; for example 5 reads as
     * English, Celsius, 12-hour.
     */
    public int units_type;
    public int clock_orientation;

    public String nickname;
    /**
     * Byte count from getBytes() in the platform default charset, so it can exceed
     * nickname.length() for non-ASCII names; it is 0 when nickname is null.
     */
    public int nickname_len;
    public int height_in_cm;
    public int weight_in_kg;
    public int age;
    public int sex; // male: 0, female:1
    /**
     * These stride and step-rate defaults survive only the no-arg constructor or a null
     * UserProfile, because the copying constructor overwrites all four outside the paceConfig
     * check.
     */
    public int stride_length_in_cm = 75; // This represents step length size
    public int stride_length_run_in_cm = 105;
    public int stride_length_run_indoor_in_cm = 100;
    public int stepRateForRunLength = 172;

    /**
     * 75 is 0x4B, which lacks the HR_ALARM_ENABLE bit 0x80; toString prints this value followed by
     * "%".
     */
    public int hr_alarm_rate = 75;// Default disabled
    public int pace_alarm_zone;
    public int touch_virbration;

    /**
     * 0xFFFF sets every bit up to bit 15, covering every screen option constant above; it stays
     * this way when the UserProfile has no paceConfig.
     */
    public int screen_display_option = 0xFFFF;
    /**
     * 119 equals the training default: 0x01 | 0x02 | 0x04 | 0x10 | 0x20 | 0x40, which leaves
     * STRIDE (0x08) off.
     */
    public int training_display_option = 119;

    public int daily_goal;

    /**
     * The constructor sets this to 1, the same value as
     * CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION.
     */
    public int app_setting;

    public int healthinfolevel;

    /**
     * Under the constructor's times-ten scaling these defaults are tenths, so 373 corresponds to
     * 37.3 and 273 to 27.3.
     */
    public short st_alarm_value = 373;
    public short st_min_alarm_value = 273;

    public int caloryDisplayType = CALORIES_DISPLAY_TYPE_ALL;
    public int calAlarmValue = 1000;
    public int calAlarmEn = 0;
    public int stepAlarmValue = 10000;
    public int stepAlarmEn = 1;

    /**
     * Leaves every field at its initializer value.
     */
    public PERIPHERAL_USER_PROFILE()
    {
        super();
    }

    public PERIPHERAL_USER_PROFILE(UserProfile upm)
    {
        // A null profile returns at once with all defaults kept and the log tag not enabled.
        if (upm == null)
        {
            return;
        }
        LogUtil.enableTag(logTag);
        height_in_cm = (int) upm.height;
        weight_in_kg = (int) upm.weight;
        stride_length_in_cm = (int) upm.stepLength;
        stride_length_run_in_cm = upm.runLength;
        stepRateForRunLength = upm.runStepRate;
        units_type = upm.units;
        // Without paceConfig, nickname, orientation, sleep and wake times, both page masks, daily
        // goal and age keep their defaults.
        if(upm.paceConfig != null) {
                LogUtil.logInfo(logTag, "upm.mUPCfg is:" + upm.paceConfig.toString());
                nickname = upm.paceConfig.name;
                nickname_len = nickname!=null?nickname.getBytes().length:0;
                clock_orientation = upm.paceConfig.screen;
                sleep_alarm_day_of_week = upm.paceConfig.weekChoice;
                // Shift by the offset and wrap negative minutes and hours around
                bed_hr = upm.paceConfig.sleepHourB;
                // Worked case: sleepHourB 0, sleepMinB 10, userHeight 20 gives bed_min -10, then
                // bed_hr -1 and bed_min 50, then bed_hr 23, so 23:50; only one hour is borrowed,
                // so a difference below -60 stays negative.
                bed_min = upm.paceConfig.sleepMinB - upm.paceConfig.userHeight;
                if(bed_min < 0){ bed_hr--; bed_min+= 60;}
                if(bed_hr < 0) bed_hr += 24;
                wakeup_hr = upm.paceConfig.sleepHourE;
                // Same wrap for waking: sleepHourE 7, sleepMinE 0, userWeight 15 gives 6:45.
                wakeup_min = upm.paceConfig.sleepMinE - upm.paceConfig.userWeight;
                if(wakeup_min < 0){wakeup_hr--; wakeup_min += 60;}
                if(wakeup_hr < 0) wakeup_hr += 24;
                // page and runPage replace the 0xFFFF and 119 defaults.
                screen_display_option =upm.paceConfig.page;
                touch_virbration = upm.paceConfig.touchVibration;
                daily_goal = (upm.paceConfig.autoOutdoorRstride);
                training_display_option = (upm.paceConfig.runPage);

                // An age2 under 10 is recomputed from the birthday when one is present, and the
                // result is written back into upm.age2, so the caller's object changes too.
                if (upm.age2 < 10 && upm.birthday != null)
                {
                    upm.age2 = DateUtils.getAge(upm.birthday);
                }
                age = upm.age2;
        }
        sex = upm.gender;
        stride_length_run_indoor_in_cm = upm.age;
        hr_alarm_rate = upm.hrAlarmRate;
        // Scales to tenths, truncates with the int cast, then narrows to short; for example 37.5
        // becomes 375.
        st_alarm_value = (short) (int) (upm.tempAlarmValue * 10.0F);
        st_min_alarm_value = (short) (int) (upm.lowTempAlarmValue * 10.0F);
        pace_alarm_zone = upm.pcAlarm;

        calAlarmEn = upm.calmEnabled;
        calAlarmValue = upm.calmValue;
        stepAlarmEn = upm.salmEnabled;
        stepAlarmValue = upm.salmValue;

        // Set to 1 on every non-null profile, whatever the UserProfile holds.
        app_setting = 1;

        // healthinfolevel stays 0 when healthScores is null.
        if(upm.healthScores != null){
            healthinfolevel = upm.healthScores.cLevel;
        }
    }

    @Override
    public String toString()
    {

        // The alarm reads as enabled when the 0x80 bit is set; the default value 0x86 prints as
        // "Enabled" with 0x86.
        String strAlarmDesc = ((pace_alarm_zone & PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_PACE_ALARM_ENABLE) > 0) ?
                "Enabled" : "Disabled";
        strAlarmDesc = String.format("; pace alarm(%s): 0x%x", strAlarmDesc, pace_alarm_zone);

        String str = "";
        str += "height: " + height_in_cm + "cm;";
        str += " weight: " + weight_in_kg + "kg;";
        str += " walk stride: " + stride_length_in_cm + "cm;";
        str += " run stride: " + stride_length_run_in_cm + "cm;";
        str += " run step rate: " + stepRateForRunLength + "steps;";
        str += " metric: " + (((units_type & 0x01) == 0x00) ? "International" : "English");
        str += " tempunit: " + (((units_type & 0x02) == 0x00) ? "cel" : "fah");
        str += " timeunit: " + (((units_type & 0x04) == 0x00) ? "24" : "12");

        str += "; nickname: " + nickname + ", length: " + nickname_len;
        // Only value 1 reads as Landscape; any other value prints as Portait.
        str += "; Orientation: " + ((clock_orientation == PERIPHERAL_PROFILE_CLOCK_ORIENTATION_HORIZONTAL) ? "Landscape" : "Portait");
        str += String.format("; sleep_alarm_day_of_week: 0x%x", sleep_alarm_day_of_week);
        str += "; bed time: " + bed_hr + ":" + bed_min;
        str += "; wakeup time: " + wakeup_hr + ":" + wakeup_min;
        str += String.format("; screen page: 0x%x", screen_display_option);
        str += "; touch virbration: " + (touch_virbration == PERIPHERAL_PROFILE_TOUCH_VIRBRATION_ON);
        str += "; daily goal: " + daily_goal;
        str += String.format("; training page: 0x%x", training_display_option);

        str += "; age: " + age;
        // 0 prints as Male; any other value prints as Female.
        str += "; sex: " + ((sex == 0) ? "Male" : "Female");
        str += "; indoor stride: " + stride_length_run_indoor_in_cm;
        str += "; hr alarm: " + hr_alarm_rate + "%";
        str += "; st alarm: " + st_alarm_value;
        str += "; st min alarm: " + st_min_alarm_value;
        str += strAlarmDesc;

        str += "; app_setting: " + app_setting;

        str += "; caloryDisplayType: " + caloryDisplayType;
        str += "; calAlarmEn: " + calAlarmEn;
        str += "; calAlarmValue: " + calAlarmValue;
        str += "; stepAlarmEn: " + stepAlarmEn;
        str += "; stepAlarmValue: " + stepAlarmValue;

        return str;
    }

}
