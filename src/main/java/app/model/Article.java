/*
 * Turns one loosely typed map into a flat Article record that mixes content fields with its
 * author's profile, counters, mission and group fields. The constructor resets trail, bubble and
 * relationship, then calls parse. parse copies each key through DisplayUtils lookups and builds
 * UserProfile and Comment objects from the nested lists. It creates a TrailInfo or a BubbleInfo
 * only for the matching social type. The two inner classes parse their own sub-maps the same way,
 * and each carries an extra data slot that callers fill through setData.
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.DisplayUtils;

public class Article {
    public String avatar;
    public int userId;
    public String nickname;
    public int gender;
    public String city;
    public String province;
    public int level;
    public int points;
    public int commentCount;
    public int shareCount;
    public int praiseCount;
    public int praise;
    public int despiseCount;
    public int collectionCount;
    public int collection;
    public String comment;
    /**
     * Raw list of UserProfile objects built from "praises"; it stays null unless at least one
     * non-null element was parsed.
     */
    public ArrayList praises;
    public int articleId;
    public String title;
    public String cover;
    public int totalCount;
    public int relationship;
    /**
     * Raw list of Comment objects; unlike praises, it is replaced by a new, possibly empty, list
     * whenever the map holds a "comments" ArrayList.
     */
    public ArrayList comments;
    /**
     * Set only when socialType is 1 and the "trail" sub-map is non-empty; otherwise it stays at
     * the constructor's null.
     */
    public TrailInfo trail;
    /**
     * Set only when socialType is 2 and the "bubble" sub-map is non-empty; otherwise it stays at
     * the constructor's null.
     */
    public BubbleInfo bubble;
    public String userNickname;
    public int groupId;
    public String groupTitle;
    public int missionType;
    public int socialType;
    public int missionId;
    public String missionTitle;
    public int missionCheckDays;
    public int missionParam;
    public int missionOfficial;
    public String device;
    public int id;
    public int authorId;
    public int isOwn;
    public int replyToId;
    public int type;
    /**
     * Kept as the raw map value from "imgurl" or else "imgurls", so its runtime type depends on
     * the payload.
     */
    public Object imageUrl;
    public float imageHeight;
    public float viewHeight;
    public int security;
    public String content;
    public Object articleImage;
    public int superId;
    public String superTitle;
    public int superType;
    /**
     * Holds the long read from "time", widened to double.
     */
    public double time;
    public int replyCommentId;
    public int replyUserId;
    private String tag;


    /**
     * The resets run before parsing, so a null map, or a social type without a matching sub-map,
     * leaves trail and bubble null and relationship 0.
     */
    public Article(Map map) {
        trail = null;
        bubble = null;
        tag = Article.class.getSimpleName();
        relationship = 0;
        parse(map);
    }

    /**
     * Does nothing for a null map. Each call overwrites the scalar fields, but praises is appended
     * to, comments is replaced, and trail and bubble are only ever set, never cleared. Calling
     * parse again on a live object therefore mixes old and new state.
     */
    public void parse(Map map) {
        if (map != null) {
            id = DisplayUtils.getInteger(map, "id");
            authorId = DisplayUtils.getInteger(map, "aid");
            isOwn = DisplayUtils.getInteger(map, "isown");
            replyToId = DisplayUtils.getInteger(map, "replytoid");
            type = DisplayUtils.getInteger(map, "type");
            // The Integer is unboxed and widened to float; imageHeight below is read the same way.
            viewHeight = DisplayUtils.getInteger(map, "viewheight").intValue();
            // "imgurls" is tried only when the "imgurl" value is absent or null.
            imageUrl = map.get("imgurl");
            if (imageUrl == null)
                imageUrl = map.get("imgurls");
            // articleImage is assigned only while it is still null, so on a repeated parse the
            // first non-null value is kept.
            if (articleImage == null)
                articleImage = map.get("article_image");
            imageHeight = DisplayUtils.getInteger(map, "imgheight").intValue();
            security = DisplayUtils.getInteger(map, "security");
            content = DisplayUtils.getString(map, "content");
            // When the "content" lookup yields null, the "article" key is tried instead.
            if (content == null)
                content = DisplayUtils.getString(map, "article");
            superId = DisplayUtils.getInteger(map, "superid");
            superTitle = DisplayUtils.getString(map, "super_title");
            superType = DisplayUtils.getInteger(map, "super_type");
            replyCommentId = DisplayUtils.getInteger(map, "replycommentid");
            replyUserId = DisplayUtils.getInteger(map, "replyuserid");
            time = DisplayUtils.getLong(map, "time").longValue();
            avatar = DisplayUtils.getString(map, "avatar");
            // without a userid the current user's id is used
            userId = map.get("userid") == null ? DeviceState.getInstance().getUserId() : DisplayUtils.getInteger(map, "userid");
            // nickname and userNickname are filled from the same key and hold the same string.
            nickname = DisplayUtils.getString(map, "nickname");
            userNickname = DisplayUtils.getString(map, "nickname");
            gender = DisplayUtils.getInteger(map, "gender");
            city = DisplayUtils.getString(map, "city");
            province = DisplayUtils.getString(map, "province");
            level = DisplayUtils.getInteger(map, "level");
            points = DisplayUtils.getInteger(map, "points");
            commentCount = DisplayUtils.getInteger(map, "comment_count");
            shareCount = DisplayUtils.getInteger(map, "share_count");
            praiseCount = DisplayUtils.getInteger(map, "praise_count");
            praise = DisplayUtils.getInteger(map, "praise");
            despiseCount = DisplayUtils.getInteger(map, "despise_count");
            collectionCount = DisplayUtils.getInteger(map, "collection_count");
            collection = DisplayUtils.getInteger(map, "collection");
            comment = DisplayUtils.getString(map, "comment");

            Object obj=map.get("praises");
            // A non-ArrayList value is ignored. Null elements are skipped, and every other element
            // must be a Map or the cast throws ClassCastException.
            if(obj!=null && (obj instanceof ArrayList)){
                for (Object obj1:(ArrayList) obj){
                    if(obj1==null) continue;
                    Map map1=(Map)obj1;
                    UserProfile u=new UserProfile(map1);
                    // The list is created on the first profile, so an empty or all-null source
                    // leaves praises null, and a second parse appends to the existing list.
                    if(praises==null)
                        praises=new ArrayList();
                    praises.add(u);
                }
            }

            // articleId duplicates id; both are read from the "id" key.
            articleId = DisplayUtils.getInteger(map, "id");
            title = DisplayUtils.getString(map, "title");
            cover = DisplayUtils.getString(map, "cover");
            totalCount = DisplayUtils.getInteger(map, "total_count");
            relationship = DisplayUtils.getInteger(map, "relationship");


            Object obj2=map.get("comments");
            if(obj2!=null && (obj2 instanceof ArrayList)){
                ArrayList list=(ArrayList) obj2;
                // A fresh list is made before the loop, so an empty source gives an empty,
                // non-null list and any earlier comments are dropped.
                comments=new ArrayList();
                for (Object obj1:list){
                    if(obj1==null) continue;
                    Map map1=(Map)obj1;
                    // This local shadows the comment string field; only the list receives it.
                    Comment comment=new Comment(map1);
                    comments.add(comment);
                }
            }
            missionType = DisplayUtils.getInteger(map, "mission_type");
            missionId = DisplayUtils.getInteger(map, "missionid");
            groupId = DisplayUtils.getInteger(map, "groupid");
            groupTitle = DisplayUtils.getString(map, "group_title");
            missionOfficial = DisplayUtils.getInteger(map, "mission_official");
            // mission_title and device are read raw through getValue and cast, so a non-String
            // value there throws ClassCastException.
            missionTitle = (String)DisplayUtils.getValue(map, "mission_title");
            missionCheckDays = DisplayUtils.getInteger(map, "mission_checkdays");
            missionParam = DisplayUtils.getInteger(map, "mission_param");
            device = (String)DisplayUtils.getValue(map, "device");
            // socialType must be read before the trail and bubble checks below, which key on it.
            socialType = DisplayUtils.getInteger(map, "socialtype");
            Map map2=DisplayUtils.getMap(map, "trail");
            // Example: socialtype 1 with a non-empty trail map builds a TrailInfo and skips bubble
            // even if a bubble map is present. Socialtype 2 does the reverse, and any other value
            // builds neither.
            if (socialType == 1 && map2!=null && map2.size()>0) {
                trail = new TrailInfo(map2);
            }
            Map map3=DisplayUtils.getMap(map, "bubble");
            if (socialType == 2 && map3!=null && map3.size()>0) {
                bubble = new BubbleInfo(map3);
            }
        }
    }

    public String toString() {
        // Only the nickname is rendered; no other field appears.
        return nickname;
    }
    /**
     * A non-static inner class, so each instance is tied to the Article whose parse created it.
     * The data slot is not read from the map and is set only through setData.
     */
    public class TrailInfo{
        public int gpsId;
        public int trailType;
        public String image;
        public int totalCalories;
        public int totalDistance;
        public long startTime;
        public long endTime;
        public long runTime;
        public int runDistance;
        private Object data;

        public TrailInfo(Map map) {
            parse(map);
        }

        public Object getData() {
            return data;
        }

        /**
         * A null map leaves every field at its Java default; the three time values are unboxed
         * from DisplayUtils.getLong.
         */
        public void parse(Map map) {
            if (map != null) {
                gpsId = DisplayUtils.getInteger(map, "gpsid");
                trailType = DisplayUtils.getInteger(map, "trailtype");
                image = DisplayUtils.getString(map, "img");
                totalCalories = DisplayUtils.getInteger(map, "totalcalories");
                totalDistance = DisplayUtils.getInteger(map, "totaldistance");
                startTime = DisplayUtils.getLong(map, "starttime");
                endTime = DisplayUtils.getLong(map, "endtime");
                runTime = DisplayUtils.getLong(map, "runtime");
                runDistance = DisplayUtils.getInteger(map, "rundistance");
            }
        }

        public void setData(Object obj) {
            data = obj;
        }
    }

    /**
     * Same shape as TrailInfo: non-static, parsed from the "bubble" sub-map, with a data slot
     * filled only through setData.
     */
    public class BubbleInfo{
        public long startTime;
        public long endTime;
        public int actType;
        public int bubbleParam;
        private Object data;

        public BubbleInfo(Map map) {
            parse(map);
        }

        public Object getData() {
            return data;
        }

        public void parse(Map map) {
            if (map != null) {
                startTime = DisplayUtils.getLong(map, "starttime");
                endTime = DisplayUtils.getLong(map, "endtime");
                actType = DisplayUtils.getInteger(map, "acttype");
                bubbleParam = DisplayUtils.getInteger(map, "bubble_param");
            }
        }

        public void setData(Object obj) {
            data = obj;
        }
    }
}
