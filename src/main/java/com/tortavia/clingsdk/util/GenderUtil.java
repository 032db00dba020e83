/*
 * A single static mapping with no state.
 */
package com.tortavia.clingsdk.util;

/**
 * The profile's gender (0 male, 1 female) as the scale's body composition takes it (1 male,
 * 0 female).
 */
public abstract class GenderUtil {
    public static int toSexCode(int gender) {
        // Any input other than 0, such as 2 or -1, gives 0.
        return gender == 0 ? 1 : 0;
    }
}
