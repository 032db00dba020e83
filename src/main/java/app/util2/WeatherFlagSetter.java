/*
 * Writes its argument into the static fileLogEnabled field inherited from LogUtil.
 */
package app.util2;

import app.util.LogUtil;

public abstract class WeatherFlagSetter extends LogUtil {

    public static void setWeatherFlag(boolean value) {
        fileLogEnabled = value;
    }

}
