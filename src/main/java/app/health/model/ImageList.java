/*
 * Turns a list of maps into ImageItem objects. Each item has a URL and an optional list of
 * CropInfo entries giving width, height and URL. Items and crops keep their source order.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageList {

   /**
    * Null, not empty, when the source list is null or empty.
    */
   public ArrayList<ImageItem> items;

    public ImageList(List data) {
        parse(data);
    }

    public class ImageItem {

        public String url;                      // 图片链接
        /**
         * Stays null when the map has no crops list or the list is empty; it is created on the
         * first crop.
         */
        public ArrayList<CropInfo> crops = null;

        public ImageItem(Map data) {
            parse(data);
        }

        public class CropInfo {
            public int width;
            public int height;
            public String url;

            public CropInfo(Map map) {
                parse(map);
            }

            public void parse(Map data) {
                width = DisplayUtils.getInt(data, "width");
                height = DisplayUtils.getInt(data, "height");
                url = DisplayUtils.getString(data, "url");
            }
        }

        public void parse(Map data) {
            url = DisplayUtils.getString(data, "url");

            ArrayList<Map> dataList = DisplayUtils.getList(data, "crops");
            if (dataList != null && dataList.size() > 0) {
                for (Map item : dataList) {
                    CropInfo crop = new CropInfo(item);
                    if (crops == null) {
                        crops = new ArrayList<>();
                    }
                    crops.add(crop);
                }
            }
        }

    }

    /**
     * items is never reset, so calling parse again on the same instance appends to the existing
     * entries instead of replacing them.
     */
    public void parse(List data) {
        if (data == null || data.size() <= 0) {
            return;
        }

        ImageItem item;
        for (Object obj : data) {
            // Every element must be a Map; any other type throws ClassCastException at this cast.
            item = new ImageItem((Map) obj);
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(item);
        }
    }
}
