/*
 * One segment of a sleep record: index, start and end times, light and sound readings, and heart
 * rate and body temperature with their maximums, plus a midpoint helper and a log string.
 */
package app.model2;

import app.util.DateUtils;

public class SleepCycle {
    public int index;
    public long start;
    public long end;
    public int light;
    public float heartRate;
    public float bodyTemp;
    public int sound;
    public float maxHeartRate;
    public float maxBodyTemp;

    public long getMiddle() {
        // Integer mean of the two times, rounded toward zero: start 100 and end 161 give 130.
        return (start + end) / 2;
    }

    @Override
    public String toString() {
        String str = "";
        // Labels are joined without separators, so light 3 and heartRate 60.0 print as light:
        // 3bpm/60.0.
        str = "cycle: " + index
                + ", start: " + DateUtils.formatDateTimeMinutes(start) + "(" + start + ")"
                + ", end: " + DateUtils.formatDateTimeMinutes(end) + "(" + end + ")"
                + ", light: " + light
                + "bpm/" + heartRate
                + "bodytemp/" + bodyTemp
                + "°C"
                + ", sound: " + sound
                + "bpm/" + maxHeartRate
                + "bodytemp/" + maxBodyTemp
                + "°C";
        return str;
    }
}
