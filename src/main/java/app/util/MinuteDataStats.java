/*
 * Totals and averages over lists of per-minute records. Each method returns 0 for a null or empty
 * list and sums or averages only the records that pass its filter. A record is "active" when
 * walkSteps + runSteps > 0, and each counted record adds 60 seconds, which assumes one record per
 * minute.
 */
package app.util;

import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

public abstract class MinuteDataStats {
    /**
     * Sums distance over minutes with any steps. With steps 0, 10 and 50 only the last two
     * distances count.
     */
    public static int sumActiveValue(ArrayList<MinuteData> list) {
        int total = 0;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.walkSteps + data.runSteps > 0) {
                    total += data.distance;
                }
            }
        }

        return total;
    }

    /**
     * For steps 0, 10 and 50 this gives 120 seconds.
     */
    public static long activeDurationSeconds(ArrayList<MinuteData> list) {
        long seconds = 0L;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.walkSteps + data.runSteps > 0) {
                    seconds += 60L;
                }
            }
        }

        return seconds;
    }

    /**
     * Readings of 40 or below are dropped, and integer division truncates: 60, 75 and 30 give
     * (60+75)/2 = 67. With no readings above 40 the sum is 0, so the result is 0.
     */
    public static int averageHighL(ArrayList<MinuteData> list) {
        int count = 0;
        if (list != null && list.size() > 0) {
            int sum = 0;
            for (MinuteData data : list) {
                int value = data.heartRate;
                if (value > 40) {
                    sum += value;
                    ++count;
                }
            }

            if (count > 0) {
                count = sum / count;
            } else {
                count = sum;
            }
        }

        return count;
    }

    /**
     * Skin temperatures of 20 or below are ignored and the mean is taken in float; with none above
     * 20 the result stays 0.
     */
    public static float averageAboveTwenty(ArrayList<MinuteData> list) {
        float result = 0.0F;
        if (list != null && list.size() > 0) {
            int count = 0;
            for (MinuteData data : list) {
                double value = data.skinTemperature;
                if (value > 20.0D) {
                    result = (float) (result + value);
                    ++count;
                }
            }

            if (count > 0) {
                result /= (float) count;
            }
        }

        return result;
    }

    /**
     * Counts 60 seconds per record whose sleepState is exactly 3.
     */
    public static long durationStateThree(ArrayList<MinuteData> list) {
        long seconds = 0L;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.sleepState == 3) {
                    seconds += 60L;
                }
            }
        }

        return seconds;
    }

    /**
     * Adds count + calories for minutes without steps. The total is kept as a double and truncated
     * by the int cast, so 2.6 + 3.7 gives 6.
     */
    public static int sumInactiveValues(ArrayList<MinuteData> list) {
        double total = 0.0D;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.walkSteps + data.runSteps <= 0) {
                    total += data.count + data.calories;
                }
            }
        }

        return (int) total;
    }

    public static long durationStateTwo(ArrayList<MinuteData> list) {
        long seconds = 0L;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.sleepState == 2) {
                    seconds += 60L;
                }
            }
        }

        return seconds;
    }

    /**
     * The threshold is strict: a minute with exactly 42 steps is excluded, while 43 counts.
     */
    public static int sumValueAbove42(ArrayList<MinuteData> list) {
        int total = 0;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.walkSteps + data.runSteps > 42) {
                    total += data.distance;
                }
            }
        }

        return total;
    }

    public static long durationAbove42(ArrayList<MinuteData> list) {
        long seconds = 0L;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.walkSteps + data.runSteps > 42) {
                    seconds += 60L;
                }
            }
        }

        return seconds;
    }

    /**
     * Counts every sleepState above 1, so it includes states 2 and 3 and any higher value.
     */
    public static long durationStateAboveOne(ArrayList<MinuteData> list) {
        long seconds = 0L;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.sleepState > 1) {
                    seconds += 60L;
                }
            }
        }

        return seconds;
    }

    /**
     * Despite the name, the filter is the same step threshold above 42 used by sumValueAbove42.
     */
    public static int sumInactiveAbove42(ArrayList<MinuteData> list) {
        double total = 0.0D;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.walkSteps + data.runSteps > 42) {
                    total += data.count + data.calories;
                }
            }
        }

        return (int) total;
    }

    public static int sumInactiveActive(ArrayList<MinuteData> list) {
        double total = 0.0D;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                if (data.walkSteps + data.runSteps > 0) {
                    total += data.count + data.calories;
                }
            }
        }

        return (int) total;
    }

    /**
     * Sums count + calories over every record, so it equals sumInactiveValues plus
     * sumInactiveActive, up to truncation.
     */
    public static int sumAllValues(ArrayList<MinuteData> list) {
        double total = 0.0D;
        if (list != null && list.size() > 0) {
            for (MinuteData data : list) {
                total += data.count + data.calories;
            }
        }

        return (int) total;
    }
}
