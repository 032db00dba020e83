/*
 * Holds one reading from a data stream as public fields that a caller fills: activity counts,
 * calories, distance, sleep, heart rate, temperatures and various sensor values. It has a toString
 * for logging. The class is final and does nothing beyond formatting.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_STREAMING_DATA {
    /**
     * Public bounds 20 and 43; toString prints skinTemperature as is, without comparing it to
     * them.
     */
    public static final int SKINTEMP_MIN =20;
    public static final int SKINTEMP_MAX =43;

    public long epoch;
    public double skinTemperature;
    public int walking;
    public int running;
    public double calories;
    public double distance;
    public int sleepSeconds;
    public int sleepState;
    public int heartRate;
    public int skinTouch;

    public int acttype;
    public int activity_data;

    public double wristtemp;
    public double bodytemp;
    public int spo2;
    public int hrv;
    public int stress;
    public int atm;
    public int sweatsugar;
    public int lacticacid;
    public int glucose;

    public int bplp;
    public int bphp;
    public int uv;
    public int voc;
    public int alcohol;

    public int newstate;
    public int entries;

    /**
     * Prints temperatures with one decimal place, and calories and distance with three, in the
     * default locale; for example, calories of 12.34567 show as "12.346". The closing bracket
     * comes right after newstate, so wristtemp through glucose appear after it. bplp, bphp and
     * entries are not printed at all.
     */
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(String.format("[epoch:%d, ",epoch));
        strBuilder.append(String.format("skinTemperature:%.1f, ",skinTemperature));
        strBuilder.append(String.format("walking:%d, ",walking));
        strBuilder.append(String.format("running:%d, ",running));
        strBuilder.append(String.format("calories:%.3f, ",calories));
        strBuilder.append(String.format("distance:%.3f, ",distance));
        strBuilder.append(String.format("sleepSeconds:%d, ",sleepSeconds));
        strBuilder.append(String.format("sleepState:%d, ",sleepState));
        strBuilder.append(String.format("heartRate:%d, ",heartRate));
        strBuilder.append(String.format("skinTouch:%d, ",skinTouch));
        strBuilder.append(String.format("act_data:%d, ",activity_data));
        strBuilder.append(String.format("acttype:%d, ",acttype));
        strBuilder.append(String.format("uv:%d, ",uv));
        strBuilder.append(String.format("voc:%d, ",voc));
        strBuilder.append(String.format("alcohol:%d, ",alcohol));
        strBuilder.append(String.format("newstate:%d]",newstate));

        strBuilder.append(String.format("wristtemp:%.1f, ",wristtemp));

        strBuilder.append(String.format("bodytemp:%.1f, ",bodytemp));

        strBuilder.append(String.format("spo2:%d, ",spo2));

        strBuilder.append(String.format("hrv:%d, ",hrv));
        strBuilder.append(String.format("stress:%d, ",stress));
        strBuilder.append(String.format("atm:%d, ",atm));

        strBuilder.append(String.format("sweatsugar:%d, ",sweatsugar));
        strBuilder.append(String.format("lacticacid:%d, ",lacticacid));
        strBuilder.append(String.format("glucose:%d, ",glucose));
        return strBuilder.toString();
    }
}
