/*
 * Holds a static debug flag that setEnabled sets from a boxed Boolean.
 */
package app.util;

public abstract class DebugSwitch {
    private static boolean enabled;

    public static void setEnabled(Boolean value) {
        // Unboxing means a null argument throws NullPointerException.
        enabled = value.booleanValue();
    }
}
