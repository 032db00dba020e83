/*
 * Holds one contact's ids, name, avatar and counters, each read from the map by its lowercase key;
 * ChatSession.fromContact copies userId, nickname and avatar from it.
 */
package app.model;

import java.util.Map;

import app.util.DisplayUtils;

public class Contact {
    public int id;
    public int userId;
    public String nickname;
    public String avatar;
    public int special;
    public int msgCount;

    public Contact(Map map){
        parse(map);
    }

    public void parse(Map map){
        id = DisplayUtils.getInt(map, "id");
        userId = DisplayUtils.getInt(map, "userid");
        nickname = DisplayUtils.getString(map, "nickname");
        avatar = DisplayUtils.getString(map, "avatar");
        special = DisplayUtils.getInt(map, "special");
        msgCount = DisplayUtils.getInt(map, "msgcount");
    }
}
