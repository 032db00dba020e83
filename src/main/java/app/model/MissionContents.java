/*
 * Parses a mission payload into a total count, an optional Mission built from the "mission" map,
 * and a list of Article objects built from "contents".
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.util.DisplayUtils;

public class MissionContents {
    public int totalCount;
    public Mission mission;
    public ArrayList contents;

    /**
     * The nulling happens before parse, so absent or empty keys leave mission and contents null.
     */
    public MissionContents(Map map) {
        mission = null;
        contents = null;
        parse(map);
    }

    public void parse(Map map) {
        if (map != null) {
            totalCount = DisplayUtils.getInteger(map, "totalcount").intValue();
            Map map2 = (Map)DisplayUtils.getValue(map, "mission");
            if (map2 != null) {
                mission = new Mission(map2);
            }
            ArrayList list = (ArrayList)DisplayUtils.getValue(map, "contents");
            // contents is created only for a non-empty list, so an empty list leaves it null, and
            // every element must be a Map.
            if (list != null && list.size() > 0) {
                contents = new ArrayList();
                for (Map map3 : (ArrayList<Map>) list) {
                    Article article = new Article(map3);
                    contents.add(article);
                }
            }
        }
    }
}
