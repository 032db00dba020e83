/*
 * Holds one comment read from a map, with a comparator that orders comments by time, latest first.
 * The Map constructor parses at once, while the no-argument one leaves the fields at defaults
 * until parse is called.
 */
package app.model;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import app.util.DisplayUtils;

public class Comment {
    public String comment;
    public String content;
    public int id;
    public String nickname;
    public int userId;
    public String province;
    public int gender;
    public String avatar;
    public long time;
    private String tag;

    public Comment() {
        tag = "CommentModel";
    }

    /**
     * There is no null check, so map must be non-null. The string fields are cast straight from
     * the map, so each value must be a String or absent.
     */
    public void parse(Map map) {
        comment = (String)map.get("comment");
        content = (String)map.get("content");
        id = DisplayUtils.getInteger(map, "id").intValue();
        nickname = (String)map.get("nickname");
        userId = DisplayUtils.getInteger(map, "userid").intValue();
        province = (String)map.get("province");
        gender = DisplayUtils.getInteger(map, "gender").intValue();
        avatar = (String)map.get("avatar");
        // time is read as an Integer, boxed as a Long and narrowed back to int, so it only ever
        // holds an int-range value.
        time = Long.valueOf(DisplayUtils.getInteger(map, "time").intValue()).intValue();
    }

    public String toString() {
        // Formatting with Locale.US keeps the numbers rendered the same whatever the default
        // locale is.
        return String.format(
                Locale.US,
                "[tipid:%d, userid:%d, nickname:%s, Comments:%s, content:%s, timestamp:%d, province:%s, sex:%d, avatar:%s\n",
                new Object[]{
                        Integer.valueOf(id), Integer.valueOf(userId), nickname, comment, content, Long.valueOf(time),
                        province, Integer.valueOf(gender), avatar
                }
        );
    }

    public Comment(Map map) {
        tag = "CommentModel";
        parse(map);
    }

    /**
     * A static nested class, so it can be created without a Comment instance, as ArticleResponse
     * does.
     */
    public static class CommentTimeComparator
            implements Comparator {

        /**
         * Returns the second time minus the first. For times 100 and 250 it gives 150, a positive
         * result, so Collections.sort places the 250 comment before the 100 one.
         */
        public int compareTime(Comment CommentModel, Comment CommentModel1) {
            return (int) (CommentModel1.time - CommentModel.time);
        }

        /**
         * This is a raw Comparator, so both arguments must be Comment instances or the casts throw
         * ClassCastException.
         */
        public int compare(Object obj, Object obj1) {
            return compareTime((Comment) obj, (Comment) obj1);
        }
    }
}
