/*
 * Holds one banner entry read from a map: image and link URLs, a type, an id and a WeatherConfig
 * built from the nested "config" map.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.Map;

public class BannerItem {

   private int id;
   private int type;
   private String imageUrl;
   private String linkUrl;
   private WeatherConfig config;

    public BannerItem(Map data) {
        parse(data);
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * A null map returns at once and leaves config null, so getConfig can return null.
     */
    public void parse(Map data) {
        if (data == null) {
            return;
        }
        id = DisplayUtils.getInt(data, "");
        imageUrl = DisplayUtils.getString(data,"image_url");
        linkUrl = DisplayUtils.getString(data, "link_url");
        type = DisplayUtils.getInt(data, "type");
        Map config_data = DisplayUtils.getMap(data, "config");
        // Built even when config_data is null; WeatherConfig then keeps duration 5 and zero times.
        config = new WeatherConfig(config_data);
    }
}
