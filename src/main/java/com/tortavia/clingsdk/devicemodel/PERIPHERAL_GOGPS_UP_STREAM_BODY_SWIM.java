/*
 * Holds one swimming sample: heart rate, lap time, strokes, stroke type and rates, swolf, pace and
 * lap index. It has a copy constructor and a field-by-field copy. Unlike the GPS point classes it
 * has no check step, so no value is masked or narrowed, and signs and widths stay exactly as they
 * were on the source.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM {
    public int type;
    public long timestamp;
    public int heartrate;
    public long swimtime;
    public int swimstrokes;
    public int swimtype;
    public int swimavgstrokefreq;
    public int swimmaxstrokefreq;
    public int swimswolf;
    public int swimavgpace;
    public int swimlapindex;

    public PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM(PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM x) {
        setByModel(x);
    }

    public PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM() {}

    /**
     * Copies all eleven fields by plain assignment. A null source raises NullPointerException
     * before any field changes, because the first statement reads x.type.
     */
    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM x) {
        this.type = x.type;
        this.timestamp = x.timestamp;
        this.heartrate = x.heartrate;
        this.swimtime = x.swimtime;
        this.swimstrokes = x.swimstrokes;
        this.swimtype = x.swimtype;
        this.swimavgstrokefreq = x.swimavgstrokefreq;
        this.swimmaxstrokefreq = x.swimmaxstrokefreq;
        this.swimswolf = x.swimswolf;
        this.swimavgpace = x.swimavgpace;
        this.swimlapindex = x.swimlapindex;
    }

    /**
     * Lists the fields in declaration order inside "PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM{...}",
     * with swimtime printed as a long.
     */
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM{");
        strBuilder.append("type=").append(type);
        strBuilder.append(", timestamp=").append(timestamp);

        strBuilder.append(", heartrate=").append(heartrate);
        strBuilder.append(", swimtime=").append(swimtime);
        strBuilder.append(", swimstrokes=").append(swimstrokes);
        strBuilder.append(", swimtype=").append(swimtype);
        strBuilder.append(", swimavgstrokefreq=").append(swimavgstrokefreq);
        strBuilder.append(", swimmaxstrokefreq=").append(swimmaxstrokefreq);
        strBuilder.append(", swimswolf=").append(swimswolf);
        strBuilder.append(", swimavgpace=").append(swimavgpace);
        strBuilder.append(", swimlapindex=").append(swimlapindex);
        strBuilder.append("}");
        return strBuilder.toString();
    }
}
