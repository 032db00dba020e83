/*
 * Maps a numeric sport type to a string key by its position in a fixed table, which SportSummary
 * uses to label its log lines. The class is abstract and holds a single static method.
 */
package app.model2;

public abstract class SportsTypes
{
    // Returns the resource key of the sport type, or null for unknown types
    public static String sportsTypeName(int type)
    {
        // The table is rebuilt on each call. It has 29 entries, so types 0 to 28 have keys and the
        // position in the list is the type value; for example, 5 gives sportsType_action_run.
        String[] sportsTypes = {"sportsType_sleep",
                                "sportsType_action_walk",
                                "sportsType_mood",
                                "sportsType_remind",
                                "sportsType_map",
                                "sportsType_action_run",
                                "sportsType_manual_action_walk",
                                "sportsType_manual_action_run",
                                "sportsType_manual_action_cycling",
                                "sportsType_manual_action_elliptical",
                                "sportsType_manual_action_stairs",
                                "sportsType_manual_action_aerobic",
                                "sportsType_manual_action_rowing",
                                "sportsType_manual_action_piloxing",
                                "sportsType_manual_action_misc",
                                "sportsType_action_quiet",
                                "sportsType_action_active",
                                "sportsType_manual_action_road_cycling",
                                "sportsType_action_unwear",
                                "sportsType_leap_manual_action_walk",
                                "sportsType_leap_manual_outdoor_run",
                                "sportsType_leap_manual_action_cycling",
                                "sportsType_leap_manual_action_elliptical",
                                "sportsType_leap_manual_action_stairs",
                                "sportsType_leap_manual_action_aerobic",
                                "sportsType_leap_manual_action_rowing",
                                "sportsType_leap_manual_action_piloxing",
                                "sportsType_leap_manual_action_misc",
                                "sportsType_leap_manual_outdoor_cycling"
        };
        
        // Only the upper bound is checked: 29 or more returns null, while a negative type makes
        // the array access throw ArrayIndexOutOfBoundsException.
        if(type < sportsTypes.length)
            return sportsTypes[type];
        else
            return null;
    }
}
