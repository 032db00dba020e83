/*
 * Builds the detail screen's data from the data map of the reply: the event, its optional award,
 * the counts, and the posts as Article objects.
 */
package app.model;

import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * The data of act/super/detail: the event, its award, the number of posts and one page of them.
 */
public class SportsAwardsData {
    public AwardItem superInfo;
    public AwardItem sport;
    public AwardItem award;
    public int superCount;
    public int count;
    public String value;
    /**
     * Starts empty, so a reply without contents, or a null data map, still leaves a list to
     * iterate.
     */
    public ArrayList articles = new ArrayList();

    public SportsAwardsData(Map data) {
        if (data == null) {
            return;
        }
        // superInfo is always built, even when "super" is missing, because AwardItem accepts null.
        // So superInfo is non-null whenever data is.
        superInfo = new AwardItem(DisplayUtils.getMap(data, "super"));
        // sport is the same object as superInfo, not a copy, so a change made through one shows
        // through the other.
        sport = superInfo;
        Map awardMap = DisplayUtils.getMap(data, "award");
        if (awardMap != null) {
            // award stays null when the reply has no award map, so readers must check it.
            award = new AwardItem(awardMap);
        }
        // superCount holds totalcount, while count holds the reply's own count field.
        superCount = DisplayUtils.getInt(data, "totalcount");
        count = DisplayUtils.getInt(data, "count");
        value = DisplayUtils.getString(data, "value");
        ArrayList list = DisplayUtils.getList(data, "contents");
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Map) {
                    // Entries that are not maps are skipped.
                    articles.add(new Article((Map) item));
                }
            }
        }
    }

    /**
     * One record of the event or its award; with a null map, the ints stay 0 and the strings null.
     */
    public static class AwardItem {
        public int type;
        public int state;
        public int level;
        public String title;
        public String subtitle;
        public String imageUrl;

        public AwardItem(Map map) {
            if (map != null) {
                type = DisplayUtils.getInt(map, "supertype");
                state = DisplayUtils.getInt(map, "state");
                level = DisplayUtils.getInt(map, "level");
                title = DisplayUtils.getString(map, "name");
                subtitle = DisplayUtils.getString(map, "subtitle");
                imageUrl = DisplayUtils.getString(map, "image");
            }
        }
    }
}
