/*
 * Orders MinuteData records by ascending minuteTimestamp for sorting. As a raw Comparator it casts
 * both arguments, so any other type throws ClassCastException.
 */
package app.util;

import com.tortavia.clingsdk.model.MinuteData;

import java.util.Comparator;

public class MinuteDataComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return this.compareByTime((MinuteData) first, (MinuteData) second);
    }

    /**
     * Returns -1, 0 or 1 from direct comparisons, so equal timestamps compare as 0 and sorting
     * keeps them in place.
     */
    public int compareByTime(MinuteData first, MinuteData second) {
        if (first.minuteTimestamp > second.minuteTimestamp) {
            return 1;
        }
        if (first.minuteTimestamp < second.minuteTimestamp) {
            return -1;
        }
        return 0;
    }
}
