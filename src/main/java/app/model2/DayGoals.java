/*
 * Holds one day's sleep, step and calorie goals, together with the day's start time and a level.
 * It is filled either from constructor arguments or from a key/value map through load, which the
 * map constructor also uses. toString prints the start time and the three goals but not the level.
 */
package app.model2;

import app.util.DisplayUtils;
import java.util.Map;

public class DayGoals {
    public long dayBeginTime;
    public int level;
    public int sleepGoal;
    public int caloriesGoal;
    public int stepsGoal;
    public int reserved;
    public int heartRateGoal;
    public int activeMinutes;

    /**
     * Arguments come in the order start time, sleep, steps, calories, which differs from the field
     * order; level and the remaining fields stay at 0.
     */
    public DayGoals(long dayBeginTime, int sleepGoal, int stepsGoal, int caloriesGoal) {
        this.dayBeginTime = dayBeginTime;
        this.sleepGoal = sleepGoal;
        this.caloriesGoal = caloriesGoal;
        this.stepsGoal = stepsGoal;
    }

    /**
     * A null map leaves every field as it was. Only five keys are read, so reserved, heartRateGoal
     * and activeMinutes keep their current values.
     */
    public void load(Map items) {
        if (items == null) {
            return;
        }

        sleepGoal = DisplayUtils.getInt(items, "sleepgoal");
        stepsGoal = DisplayUtils.getInt(items, "stepsgoal");
        caloriesGoal = DisplayUtils.getInt(items, "caloriesgoal");
        dayBeginTime = DisplayUtils.getLong(items, "time");
        level = DisplayUtils.getInt(items, "level");
    }

    @Override
    public String toString() {
        return String.format("daybegintime:%d, ", dayBeginTime) +
                String.format("sleepgoal:%d, ",sleepGoal) + String.format("stepsgoal:%d, ",stepsGoal) +
                String.format("caloriesgoal:%d", caloriesGoal);
    }

    public DayGoals(Map items) {
        load(items);
    }

    public DayGoals() {
    }
}
