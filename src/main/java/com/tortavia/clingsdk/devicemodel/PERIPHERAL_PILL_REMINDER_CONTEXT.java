/*
 * A plain holder with public fields; toString is for logs.
 */
package com.tortavia.clingsdk.devicemodel;

/** A pill reminder slot on the band: time of day, days of the week (bit mask) and local id. */
public class PERIPHERAL_PILL_REMINDER_CONTEXT {
    public int hour;
    public int minute;
    public int weekday;
    public int reminderId;

    @Override
    public String toString() {
        // Minute is zero-padded and the weekday mask is printed in hex, e.g. 8:05, weekday=0x3.
        return String.format("PERIPHERAL_PILL_REMINDER_CONTEXT{%d:%02d, weekday=0x%x, id=%d}", hour, minute, weekday,
                reminderId);
    }
}
