package com.tortavia.clingsdk.devicemodel;

/**
 * Mutable holder for one day-total streaming sample. Every field is public and starts at zero
 * until it is filled.
 */
public final class PERIPHERAL_STREAMING_DAY_TOTAL {

    // Epoch time of day
    public long epoch;

    // The skin temperature of the user
    public double skinTemperature;

    // The total step taken by the user in the current epoch
    public int steps;

    // The total calories burnt by the user in this epoch
    public double calories;

    // The total walking/running distance by the user in this epoch
    public double distance;

    // The total sleep time by the user in this epoch
    public int sleepSeconds;

    // The latest heart rate value in this epoch
    public int heartRate;

    // The latest device touch status in this epoch
    public int skinTouch;

    public int uv;

    public int bplp;

    public int bphp;

    public int atm;

    // value of spo2
    public int spo2;

    public int hrv;
    public int stress;
    public int sweatsugar;
    public int lacticacid;

    // activity type
    public int acttype;



    /**
     * Numbers go through String.format with the default locale, so the decimal separator can
     * differ between devices. Skin temperature shows one decimal; calories and distance show
     * three.
     */
    @Override
    public String toString() {
        String day_totals = "[epoch: %d, ";
        day_totals = String.format(day_totals, epoch) + String.format("skinTemperature: %.1f, ", skinTemperature) +
                String.format("steps: %d, ", steps) +
                String.format("calories: %.3f, ", calories) +
                String.format("distance: %.3f, ", distance) +
                String.format("sleepSeconds: %d, ", sleepSeconds) +
                String.format("heartRate: %d, ", heartRate) +
                String.format("skinTouch: %d, ", skinTouch) +
                String.format("uv: %d, ", uv) +
                String.format("bplp: %d, ", bplp) +
                String.format("bphp: %d, ", bphp) +
                String.format("atm: %d, ", atm) +
                String.format("spo2: %d ", spo2) +
                String.format("hrv: %d, ", hrv) +
                String.format("stress: %d, ", stress) +
                String.format("sweatsugar: %d, ", sweatsugar) +
                String.format("lacticacid: %d ", lacticacid) +
                "]";
        return day_totals;
    }
}
