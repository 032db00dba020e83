/*
 * Parses a listing into a total count and a list of ArticleSummary entries built from the
 * "contents" array.
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.util.DisplayUtils;

public class ArticleList {
    public int totalCount;
    public ArrayList summaries;

    public ArticleList(Map map) {
        parse(map);
    }

    /**
     * There is no null check here: the map and its "contents" list must both be present, or a
     * NullPointerException is thrown.
     */
    public void parse(Map map) {
        totalCount = DisplayUtils.getInteger(map, "totalcount").intValue();
        ArrayList list = (ArrayList)map.get("contents");
        for (Map map2 : (ArrayList<Map>) list) {
            ArticleSummary articleSummary = new ArticleSummary(map2);
            // summaries is created on the first entry, so an empty "contents" list leaves it null.
            if (summaries == null) {
                summaries = new ArrayList<>();
            }
            summaries.add(articleSummary);
        }
    }
    /**
     * A non-static inner class that holds one entry's id, cover, title, content and time, with
     * time unboxed from getLong.
     */
    public class ArticleSummary {
        public int id;
        public String cover;
        public long time;
        public String title;
        public String content;

        public ArticleSummary(Map map) {
            parse(map);
        }

        public void parse(Map map) {
            id = DisplayUtils.getInteger(map, "id");
            cover = DisplayUtils.getString(map, "cover");
            title = DisplayUtils.getString(map, "title");
            content = DisplayUtils.getString(map, "content");
            time = DisplayUtils.getLong(map, "time");
        }
    }
}
