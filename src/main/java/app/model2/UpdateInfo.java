/*
 * Description of an available update, filled from a string-keyed Map: version, url, description
 * and size, plus the moment the map was parsed.
 */
package app.model2;

import app.util.DateUtils;
import app.util.DisplayUtils;
import java.util.Locale;
import java.util.Map;

public class UpdateInfo {
    public String version;
    public String url;
    public String desc;
    public int size;
    public long time;

    private final String TAG =
            UpdateInfo.class.getSimpleName();

    public UpdateInfo(Map map) {
        parse(map);
    }

    /**
     * A null map leaves every field at its default, time included; time records when parse ran,
     * not a value taken from the map.
     */
    public void parse(Map map) {
        if(null != map) {
            version = DisplayUtils.getString(map, "version");
            url     = DisplayUtils.getString(map, "url");
            desc    = DisplayUtils.getString(map, "desc");
            size    = DisplayUtils.getInt(map, "size");
            time    = DateUtils.getNowSeconds();
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps the number format the same in every locale; desc and time are not
        // printed.
        return String.
                format(Locale.US, "Version: %s, Url: %s, size: %d", version, url, size);
    }
}
