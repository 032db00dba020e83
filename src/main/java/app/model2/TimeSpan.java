/*
 * Interval between two timestamps tagged with a state code, offering a duration, a midpoint and a
 * formatted log string.
 */
package app.model2;

import app.util.DateUtils;

public class TimeSpan {
    public long start;
    public long end;
    public int state;

    public TimeSpan(){}

    public TimeSpan(long start, long end, int state) {
        this.start = start;
        this.end = end;
        this.state = state;
    }

    public long getDuration() {
        // Adds 60 to the difference, so a span whose start equals its end still reports 60, and
        // start 0 with end 120 gives 180.
        return (end - start + 60);
    }

    public long getMiddle() {
        return (end + start) / 2;
    }

    @Override
    public String toString() {
        String str = "Start: " + DateUtils.formatHourMinute(start) + "(" + start + ")"
                + ", end: " + DateUtils.formatHourMinute(end) + "(" + end + ")"
                + ", state: " + state
                + ", duration: " + getDuration()
                + ", middle: " + getMiddle();
        return str;
    }
}
