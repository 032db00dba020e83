/*
 * A plain holder with public fields and a toString for logs.
 */
package com.tortavia.clingsdk.devicemodel;

/** One day of the weather forecast shown on the band. */
public class PERIPHERAL_WEATHER_DATA {
    public int temperature_high;
    public int temperature_low;
    public int type;
    public int day;
    public int month;
    public int aqi;

    @Override
    public String toString() {
        // Prints month before day and low before high, e.g. 6/1, low=18, high=27.
        return String.format("PERIPHERAL_WEATHER_DATA{%d/%d, type=%d, low=%d, high=%d, aqi=%d}", month, day, type,
                temperature_low, temperature_high, aqi);
    }
}
