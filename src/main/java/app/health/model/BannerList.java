/*
 * Reads a banner reply map. totalCount comes from "totalcount", then parseItems turns each map in
 * the "images" list into a BannerItem, in list order.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.ArrayList;
import java.util.Map;

public class BannerList {

    private ArrayList<BannerItem> items;
    private int totalCount;

    public BannerList(Map data) {
        parse(data);
    }

    public ArrayList<BannerItem> getItems() {
        return items;
    }

    /**
     * Taken from the reply as sent and not derived from the size of items.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void parseItems(Map data) {
        ArrayList<Map> datas = DisplayUtils.getList(data, "images");
        // items is created only for a non-empty list, so getItems returns null rather than an
        // empty list when there are no images.
        if (datas != null && datas.size() > 0) {
            items = new ArrayList<>();
            for (Map item : datas) {
                BannerItem bannerItem = new BannerItem(item);
                items.add(bannerItem);
            }
        }
    }

    public void parse(Map data) {
        if (data == null) {
            return;
        }
        totalCount = DisplayUtils.getInt(data, "totalcount");
        parseItems(data);
    }
}
