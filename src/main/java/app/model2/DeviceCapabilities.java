package app.model2;

/**
 * Feature flags indexed by position: 24 slots, all false at first.
 */
public class DeviceCapabilities {
    public boolean[] features = null;

    public DeviceCapabilities() {
        ensureFeatures();
    }

    private void ensureFeatures() {
        // Allocates only when features is null, so an array that is already set is kept.
        if (features == null)
            features = new boolean[24];
    }

    @Override
    public String toString() {
        // Prints only the first 16 flags. features must hold at least 16 entries, otherwise this
        // throws.
        String str = "SportsAvailable "
                + features[0];
        str += ", " + "SettingAvailable "
                + features[1];
        str += ", " + "UserProfileAvailable "
                + features[2];
        str += ", " + "PhoneInfoAvailable "
                + features[3];
        str += ", " + "LanguageSwitchAvailable "
                + features[4];
        str += ", " + "LowMemoryDevice "
                + features[5];
        str += ", "
                + "GpsRequired " + features[6];
        str += ", " + "SosAvailable "
                + features[7];
        str += ", " + "AqiRequired "
                + features[8];
        str += ", " + "TouchableDevice "
                + features[9];
        str += ", " + "ConnectionAddrRequired "
                + features[10];
        str += ", " + "TemperatureAvailable "
                + features[11];
        str += ", " + "HeartrateAvailable "
                + features[12];
        str += ", " + "PaceRunningAvailable "
                + features[13];
        str += ", " + "UV available "
                + features[14];
        str += ", " + "Voc available "
                + features[15];

        return str;
    }
}
