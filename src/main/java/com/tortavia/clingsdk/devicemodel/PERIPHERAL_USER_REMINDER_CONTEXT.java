package com.tortavia.clingsdk.devicemodel;

/**
 * A reminder or alarm slot on the band: time of day, name, days of the week (bit mask), whether it
 * repeats daily, whether it is an o'clock alarm and whether it is on.
 */
public class PERIPHERAL_USER_REMINDER_CONTEXT {
    public int hour;
    public int minute;
    public String name;
    public int weekday;
    public boolean bRepeatDaily;
    public boolean isOclockAlarm;
    public boolean isEnable;

    @Override
    public String toString() {
        return String.format("PERIPHERAL_USER_REMINDER_CONTEXT{%d:%02d, name=%s, weekday=0x%x, daily=%b, oclock=%b, enable=%b}",
                hour, minute, name, weekday, bRepeatDaily, isOclockAlarm, isEnable);
    }
}
