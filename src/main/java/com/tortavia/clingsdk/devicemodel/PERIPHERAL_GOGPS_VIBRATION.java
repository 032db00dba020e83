/*
 * Holds vibration settings whose defaults pass checkData: frequency 80, interval 1, duration 1,
 * enabled.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_VIBRATION {
    public byte vibra_freq = 80;
    public short vibra_interval = 1;
    public short vibra_during = 1;
    public boolean vibra_enable = true;

    /**
     * Accepts a frequency of 1..100, an interval of 1..3600, and a duration from 1 up to the
     * interval; vibra_enable is not checked. For example, an interval of 10 with a duration of 11
     * fails.
     */
    public boolean checkData() {
        return (vibra_freq >= 1 && vibra_freq <= 100) &&
                (vibra_interval >= 1 && vibra_interval <= 3600) &&
                (vibra_during >= 1 && vibra_during <= vibra_interval);
    }

    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("PERIPHERAL_GOGPS_VIBRATION{");
        strBuilder.append("vibra_freq=").append(vibra_freq);
        strBuilder.append(", vibra_interval=").append(vibra_interval);
        strBuilder.append(", vibra_during=").append(vibra_during);
        strBuilder.append(", vibra_enable=").append(vibra_enable);
        strBuilder.append("}");
        return strBuilder.toString();
    }
}
