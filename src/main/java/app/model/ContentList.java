/*
 * Parses a content listing into an author profile, today's HealthRecord total, a total count and a
 * list of Content entries, and each entry may carry its own HealthRecord. A missing sub-map or one
 * of the wrong type is skipped, and the field keeps its value.
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.model2.HealthRecord;
import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.DisplayUtils;

public class ContentList {
    public UserProfile author;
    public HealthRecord todayTotal;
    public int totalCount;
    public ArrayList contents = null;

    public ContentList(Map map) {
        parse(map);
    }

    public void parse(Map map)
    {
        Object obj = map.get("author");
        if(obj != null && obj instanceof Map)
        {
            author = new UserProfile((Map) obj);
        }
        obj =  map.get("todaytotal");
        if(obj != null && obj instanceof Map){
            todayTotal = new HealthRecord((Map)obj);
            // A beginTime below 1388505600, such as 0, is replaced with the start of today in
            // seconds.
            if(todayTotal.beginTime < 1388505600){
                todayTotal.beginTime = DateUtils.getTodayBeginSeconds();
            }
        }

        totalCount = DisplayUtils.getInt(map, "totalcount");

        ArrayList contentList = DisplayUtils.getList(map, "contents");
        // A missing or empty list leaves contents unchanged, so it stays null on a new object; a
        // non-empty list replaces the old entries.
        if(contentList != null && contentList.size() > 0){
            if(contents == null)
                contents = new ArrayList();

            contents.clear();
            for(Map val : (ArrayList<Map>)contentList){
                if(val != null){
                    Content c = new Content(val);
                    contents.add(c);
                }
            }
        }
    }

    public class Content {
        public int id;
        public String content;
        public long time;
        public HealthRecord statistic;

        public Content(Map map){
            parse(map);
        }

        public void parse(Map map){
            id = DisplayUtils.getInt(map, "id");
            content = DisplayUtils.getString(map, "content");
            time = DisplayUtils.getLong(map, "time");

            Object obj = map.get("statistic");
            if(obj != null && obj instanceof Map){
                statistic = new HealthRecord((Map)obj);
                // This runs after id is read, so the statistic carries its entry's id as
                // sampleIndex.
                statistic.sampleIndex = this.id;
            }
        }
    }
}
