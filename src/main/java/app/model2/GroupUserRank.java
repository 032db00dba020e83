/*
 * Holds one member's entry in a group ranking, filled from a map by populate.
 */
package app.model2;

import app.util.DisplayUtils;

import java.util.Map;

public class GroupUserRank {
    public int param;
    public int userId;
    public int rank;
    public String avatar;
    public String nickname;

    public GroupUserRank() {

    }

    public GroupUserRank(Map map) {
        populate(map);
    }

    /**
     * Each call overwrites all five fields from their keys; the Map constructor is only this call.
     */
    public void populate(Map map) {
        userId = DisplayUtils.getInt(map, "userid");
        rank = DisplayUtils.getInt(map, "rank");
        avatar = DisplayUtils.getString(map, "avatar");
        nickname = DisplayUtils.getString(map, "nickname");
        param = DisplayUtils.getInt(map, "param");
    }

    @Override
    public String toString() {
        return "GroupUserRankModel{" +
                "mnParam=" + param +
                ", mnUserId=" + userId +
                ", mnRank=" + rank +
                ", mstrAvatar='" + avatar +
                "', mstrNickname='" + nickname + '\'' +
                '}';
    }
}
