/*
 * A mutable holder for one day's chart values. total and totalDistance are stored on their own and
 * are not summed here from the four numbered group fields.
 */
package app.health.model;

import java.util.ArrayList;

/**
 * One day of the main screen's sport charts: calories and distance per intensity group, and the
 * day's activity bubbles.
 */
public class DayStat {
    public long timestamp;
    public float total;
    public float calories0;
    public float calories1;
    public float calories2;
    public float calories3;
    public float totalDistance;
    public float distance0;
    public float distance1;
    public float distance2;
    public float distance3;
    /**
     * Starts as an empty list, not null, so readers can iterate it without a check.
     */
    public ArrayList bubbles = new ArrayList();

    public long dayStart;
    public float groupOneValue;
    public float groupTwoValue;
    public float groupThreeValue;
    public float groupOtherValue;
}
