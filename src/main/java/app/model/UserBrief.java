/*
 * Reads a user's id, nickname, avatar and param from a map by key; param is kept as a String,
 * while RankUser reads its param as an int.
 */
package app.model;

import java.util.Map;

import app.util.DisplayUtils;

public class UserBrief {
    public int userId;
    public String nickname;
    public String avatar;
    public String param;

    public UserBrief(Map map){
        parse(map);
    }

    public void parse(Map map){
        userId = DisplayUtils.getInt(map, "userid");
        nickname = DisplayUtils.getString(map, "nickname");
        avatar = DisplayUtils.getString(map, "avatar");
        param = DisplayUtils.getString(map, "param");
    }
}
