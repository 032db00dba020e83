/*
 * Parses a detail payload into an author UserProfile, an Article for the body, praise and comment
 * lists, and a total count read from "totalcount".
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.model2.UserProfile;
import app.util.DisplayUtils;

public class ArticleDetail {
    public UserProfile author;
    public Article content;
    public ArrayList praises;
    public int totalCount;
    public ArrayList comments;

    public ArticleDetail(Map map) {
        parse(map);
    }

    /**
     * A null map is ignored. Author and content stay null when their keys are missing, and both
     * values, if present, must be Maps.
     */
    public void parse(Map map) {
        if (map != null) {
            Map map2 = (Map)map.get("author");
            if (map2 != null) {
                author = new UserProfile(map2);
            }
            Map map3 = (Map)map.get("content");
            if (map3 != null) {
                content = new Article(map3);
            }
            ArrayList list = (ArrayList)map.get("praises");
            if (list != null) {
                // The generic cast is unchecked, so each element is cast to Map only as the loop
                // reaches it, and a non-Map element throws ClassCastException there.
                for (Map map4 : (ArrayList<Map>) list) {
                    UserProfile profile = new UserProfile(map4);
                    // Each list is created on its first element, so an empty source list leaves
                    // praises or comments null, and a repeated parse appends rather than replaces.
                    if (praises == null) {
                        praises = new ArrayList<>();
                    }
                    praises.add(profile);
                }
            }
            totalCount = DisplayUtils.getInteger(map, "totalcount").intValue();
            list = (ArrayList)map.get("comments");
            if (list != null) {
                for (Map map5 : (ArrayList<Map>) list) {
                    Comment comment = new Comment(map5);
                    if (comments == null) {
                        comments = new ArrayList<>();
                    }
                    comments.add(comment);
                }
            }
        }
    }
}
