/*
 * Carries one workout sample as plain public fields: position, speed, distance, heart rate,
 * stamina, calories, cadence, steps and per-lap swimming figures. It renders them all into one log
 * string. Nothing here validates or converts the values, so the units are whatever the code that
 * fills the fields uses.
 */
package com.tortavia.clingsdk.devicemodel;

import app.util.DateUtils;

public class PERIPHERAL_GOGPS_UPSTREAMDATA {
    public int mSport_type;
    public long timestamp;
    public int secondindex;
    public double altitude;
    public double longitude;
    public double latitude;
    public float speed;
    public int distance_km;
    public int distance_km_max;
    public int	accuracy;

    public short heartrate;
    public short stamina;
    public short stamina_aerobic;
    public short stamina_anerobic;
    public int kcal;
    public int kcal_max;
    public short cadance;
    public float deltadis;
    public int steps;

    public long swimtimeonelap;
    public int swimstrokeonelap;
    public int swimtype;
    public int swimavgstrokefreqonelap;
    public int swimmaxstrokefreqonelap;
    public int swimswolfonelap;
    public int swimavgpaceonelap;
    public int swimlapindex;

    /**
     * Builds the text by repeated String.format calls, so decimals follow the default locale and
     * speed is rounded to one place; for example, 3.26 prints as "3.3". The timestamp is shown
     * twice, first raw and then as text from DateUtils.formatDateTimeSeconds. Accuracy is declared
     * among the position fields but printed last. Anyone reading the output should match on the
     * field labels, since the pieces mix trailing spaces with leading commas.
     */
    @Override
    public String toString() {
        String strout = "";
        strout += String.format("sporttype:%d, ", mSport_type);
        strout += String.format("timestamp:%d(%s) ", timestamp, DateUtils.formatDateTimeSeconds(timestamp));
        strout += String.format(", secondindex:%d, ", secondindex);
        strout += String.format("speed:%.1f, ", speed);
        strout += String.format("longitude:%f, ", longitude);
        strout += String.format("latitude:%f, ", latitude);
        strout += String.format("altitude:%f, ", altitude);
        strout += String.format("distance_km:%d", distance_km);
        strout += String.format(", distance_km_max:%d ", distance_km_max);

        strout += String.format(", heartrate:%d", heartrate);
        strout += String.format(", stamina:%d", stamina);
        strout += String.format(", stamina_aerobic:%d", stamina_aerobic);
        strout += String.format(", stamina_anerobic:%d", stamina_anerobic);

        strout += String.format(", kcal:%d", kcal);
        strout += String.format(", kcal_max:%d", kcal_max);

        strout += String.format(", cadance:%d ", cadance);
        strout += String.format(", deltadis:%f ", deltadis);
        strout += String.format(", steps:%d ", steps);

        strout += String.format(", swimtimeonelap:%d ", swimtimeonelap);
        strout += String.format(", swimstrokeonelap:%d ", swimstrokeonelap);
        strout += String.format(", swimtype:%d ", swimtype);
        strout += String.format(", swimavgstrokefreqonelap:%d ", swimavgstrokefreqonelap);
        strout += String.format(", swimmaxstrokefreqonelap:%d ", swimmaxstrokefreqonelap);
        strout += String.format(", swimswolfonelap:%d ", swimswolfonelap);
        strout += String.format(", swimavgpaceonelap:%d ", swimavgpaceonelap);
        strout += String.format(", swimlapindex:%d ", swimlapindex);

        strout += String.format(", accuracy:%d ", accuracy);

        return strout;
    }
}
