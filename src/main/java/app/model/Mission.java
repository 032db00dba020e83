/*
 * Describes a mission with title, cover, intro, tags, participating users and counters, parsed
 * from a map. toMap goes the other way with its own keys: "missionid", "tags" as tag ids, and
 * "invite" as user ids taken from each profile's status field. Fields left unset are left out of
 * the map.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.model2.UserProfile;
import app.util.DisplayUtils;

public class Mission {
    /**
     * Starts at -1 so that toMap omits "missionid" until a positive id is set.
     */
    public int id = -1;
    public String title = null;
    public String cover = null;
    public ArrayList tags = null;
    public String tagText = null;
    public String intro = null;
    public ArrayList users = null;
    public int joinCount = 0;
    public int todayCount = 0;
    public int official = 0;
    public int isCheck = 0;
    public int isJoin = 0;

    public Mission()
    {

    }

    public void parse(Map map){
        id = DisplayUtils.getInt(map, "id");
        title = DisplayUtils.getString(map, "title");
        cover = DisplayUtils.getString(map, "cover");
        intro = DisplayUtils.getString(map, "intro");
        official = DisplayUtils.getInt(map, "official");
        isCheck = DisplayUtils.getInt(map, "ischeck");
        joinCount = DisplayUtils.getInt(map, "join_count");
        todayCount = DisplayUtils.getInt(map, "today_count");
        isJoin = DisplayUtils.getInt(map, "isjoin");
        Object obj = map.get("tags");
        // "tags" is either a list of tag maps, which become MissionTag objects, or a plain string
        // kept in tagText; an empty list leaves tags unchanged.
        if(obj != null){
            if(obj instanceof ArrayList){
                ArrayList arrayList = (ArrayList)obj;
                if(arrayList.size() > 0){
                    tags = new ArrayList();
                    for(Map v : (ArrayList<Map>)arrayList) {
                        MissionTag mt = new MissionTag(v);
                        tags.add(mt);
                    }
                }
            }else if(obj instanceof String){
                tagText = (String)obj;
            }
        }

        ArrayList userList = DisplayUtils.getList(map, "users");
        // users is replaced only by a non-empty list; otherwise it keeps its old value, which is
        // null on a new object.
        if(userList != null && userList.size() > 0){
            users = new ArrayList();
            for(Map n : (ArrayList<Map>)userList){
                UserProfile user = new UserProfile(n);
                users.add(user);
            }
        }
    }

    public Map toMap(){
        Map map = new HashMap();
        // An id of 0 is left out too, because only values above 0 are written.
        if(id > 0)
            map.put("missionid", (Integer)id);
        if(title != null)
            map.put("title", title);
        if(intro != null)
            map.put("intro", intro);
        if(cover != null)
                map.put("cover", cover);

        // Only tag ids are sent; neither tag text nor tagText is included.
        if(tags != null && tags.size() > 0){
            ArrayList arrayList = new ArrayList();
            for(MissionTag t: (ArrayList<MissionTag>)tags){
                arrayList.add(t.id);
            }
            map.put("tags", arrayList);
        }

        if(users != null && users.size() > 0){
            ArrayList<Integer> arrayListUsers = new ArrayList<Integer>();
            for(UserProfile profile: (ArrayList<UserProfile>)users){
                // The invite id is the profile's status value, as in ChatSession.fromUser.
                int value = (Integer)profile.status;
                arrayListUsers.add(value);
            }
            map.put("invite", arrayListUsers);
        }

        return map;
    }

    public Mission(Map map){
        parse(map);
    }

    public static class MissionTag
    {
        public int id;
        public String tag;

        public void parse(Map map)
        {
            id = DisplayUtils.getInt(map, "id");
            tag = DisplayUtils.getString(map, "tag");
        }
        public MissionTag(Map map)
        {
            parse(map);
        }
        /**
         * Lets a tag be built by hand before toMap reads its id.
         */
        public MissionTag()
        {

        }
    }
}
