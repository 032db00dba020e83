/*
 * A plain holder whose text form and ordering serve the stored reminder list: toString writes it,
 * and compareTo orders it by time of day.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * A reminder or alarm slot on the band: time of day, name, days of the week (bit mask), whether it
 * repeats daily, whether it is an o'clock alarm and whether it is on.
 */
public class PERIPHERAL_USER_REMINDER_CONTEXT implements Comparable<PERIPHERAL_USER_REMINDER_CONTEXT> {
    public int hour;
    public int minute;
    public String name;
    public int weekday;
    public boolean bRepeatDaily;
    public boolean isOclockAlarm;
    public boolean isEnable;

    /** The stored form that ClingSharedPreferenceUtil.parseReminder reads back (field names before each ':'). */
    @Override
    public String toString() {
        // weekday and isEnable are left out of the text. Locale.US keeps the digits ASCII, e.g.
        // hour:7,minute:30,name:Run,daily:true,oclock:false.
        return String.format(java.util.Locale.US, "hour:%d,minute:%d,name:%s,daily:%b,oclock:%b",
                hour, minute, name, bRepeatDaily, isOclockAlarm);
    }

    /** The settings keep reminders in a sorted set, by time of day. */
    @Override
    public int compareTo(PERIPHERAL_USER_REMINDER_CONTEXT other) {
        // Compares minutes since midnight, 7:30 as 450. Two reminders at the same minute compare
        // equal, so a sorted set keeps only one of them.
        return Integer.compare(hour * 60 + minute, other.hour * 60 + other.minute);
    }
}
