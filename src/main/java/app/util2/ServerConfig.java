/*
 * Thin static wrappers that answer server and record-type questions by delegating to DisplayUtils
 * and ClingCommonUtil.
 */
package app.util2;

import app.util.DisplayUtils;

/**
 * Server-dependent choices for the requests built in ClingApi and WeatherLoader.
 */
public class ServerConfig {

    public static boolean isChinaServer() {
        return DisplayUtils.isChinaServer();
    }

    /** Trail types recorded without a distance (the indoor types of each device series). */
    public static boolean hasNoDistance(int trailType) {
        // True when any one of the four series checks accepts the type, so a type without distance
        // on one series counts as such for all of them.
        return ClingCommonUtil.isNoDistanceType4000(trailType) || ClingCommonUtil.isNoDistanceType5000(trailType)
                || ClingCommonUtil.isNoDistanceType7000(trailType) || ClingCommonUtil.isNoDistanceType8000(trailType);
    }

    public static boolean isDigitsOnly(String text) {
        return ClingCommonUtil.isDigitsOnly(text);
    }
}
