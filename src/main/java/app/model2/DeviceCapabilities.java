/*
 * Holds a set of device capability flags as a public boolean array, sized to 24 entries by the
 * constructor, and prints them under descriptive labels, one label per array index.
 */
package app.model2;

public class DeviceCapabilities {
    /**
     * Public and reassignable, so a caller may swap in an array of another length, which toString
     * still reads by fixed index.
     */
    public boolean[] flags = null;

    public DeviceCapabilities() {
        ensureFeatures();
    }

    private void ensureFeatures() {
        // Allocates only when flags is null, so an array that is already set is kept.
        if (flags == null)
            flags = new boolean[24];
    }

    @Override
    public String toString() {
        // Prints only the first 16 flags. flags must hold at least 16 entries, otherwise this
        // throws.
        String str = "SportsAvailable "
                + flags[0];
        str += ", " + "SettingAvailable "
                + flags[1];
        str += ", " + "UserProfileAvailable "
                + flags[2];
        str += ", " + "PhoneInfoAvailable "
                + flags[3];
        str += ", " + "LanguageSwitchAvailable "
                + flags[4];
        str += ", " + "LowMemoryDevice "
                + flags[5];
        str += ", "
                + "GpsRequired " + flags[6];
        str += ", " + "SosAvailable "
                + flags[7];
        str += ", " + "AqiRequired "
                + flags[8];
        str += ", " + "TouchableDevice "
                + flags[9];
        str += ", " + "ConnectionAddrRequired "
                + flags[10];
        str += ", " + "TemperatureAvailable "
                + flags[11];
        str += ", " + "HeartrateAvailable "
                + flags[12];
        str += ", " + "PaceRunningAvailable "
                + flags[13];
        str += ", " + "UV available "
                + flags[14];
        str += ", " + "Voc available "
                + flags[15];

        return str;
    }
}
