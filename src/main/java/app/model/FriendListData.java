/*
 * Holds one club record. parse fills it from a decoded server or table map, and toMap builds the
 * creation request from the fields a caller set. The two directions use different field sets:
 * parse reads ids, creator and last-user details, while toMap sends category and an invite list.
 */
package app.model;

import app.model2.UserProfile;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic info of one health club (group): what group/my, group/info and the local group table
 * hold, and what group/add sends.
 */
public class FriendListData {
    public int groupId;
    public String groupName;
    public String groupAvatar;
    // background image URL, sent as "nickname"
    public String nickName;
    public String notice;
    public String tag;
    public int categoryIndex;
    public int level;
    public String membersId;
    public ArrayList<UserProfile> members;
    public ArrayList selectedFriends;
    public int admin;
    public boolean isAdmin;
    public int userId;
    public int joinCount;
    public int createrId;
    public String createrName;
    public String createrAvatar;
    public int lastUserId;
    public String lastUserAvatar;
    public String lastUserName;
    public long lastSyncTime;
    public int stepGoal;
    public String goalAlarmTime;
    public int stepGoalOn;
    public boolean isStepGoalOn;
    public boolean alwaysOnTop;

    /**
     * Starts with everything empty, ready to be filled in for a new club before toMap.
     */
    public FriendListData() {
    }

    public FriendListData(Map map) {
        parse(map);
    }

    /**
     * Overwrites every field read here. categoryIndex, membersId, selectedFriends and alwaysOnTop
     * are not touched, so they keep their earlier values on a reused object.
     */
    public void parse(Map map) {
        if (map == null) {
            return;
        }
        groupId = DisplayUtils.getInt(map, "groupid");
        groupName = DisplayUtils.getString(map, "title");
        groupAvatar = DisplayUtils.getString(map, "cover");
        nickName = DisplayUtils.getString(map, "nickname");
        notice = DisplayUtils.getString(map, "notice");
        tag = DisplayUtils.getString(map, "tag");
        level = DisplayUtils.getInt(map, "level");
        admin = DisplayUtils.getInt(map, "admin");
        // Any non-zero admin value counts as admin.
        isAdmin = admin != 0;
        userId = DisplayUtils.getInt(map, "userid");
        joinCount = DisplayUtils.getInt(map, "joincount");
        createrId = DisplayUtils.getInt(map, "createrid");
        createrName = DisplayUtils.getString(map, "creatername");
        createrAvatar = DisplayUtils.getString(map, "createravatar");
        lastUserId = DisplayUtils.getInt(map, "lastuserid");
        lastUserAvatar = DisplayUtils.getString(map, "lastuseravatar");
        lastUserName = DisplayUtils.getString(map, "lastusername");
        lastSyncTime = DisplayUtils.getLong(map, "lastsynctime");
        stepGoal = DisplayUtils.getInt(map, "step_goal");
        goalAlarmTime = DisplayUtils.getString(map, "step_time");
        stepGoalOn = DisplayUtils.getInt(map, "step_open");
        // Any non-zero step_open counts as on.
        isStepGoalOn = stepGoalOn != 0;
        // members is replaced only when the key holds a list. Otherwise the earlier list stays.
        // Entries that are not objects are skipped.
        ArrayList list = DisplayUtils.getList(map, "members");
        if (list != null) {
            members = new ArrayList<UserProfile>();
            for (Object item : list) {
                if (item instanceof Map) {
                    members.add(new UserProfile((Map) item));
                }
            }
        }
    }

    /**
     * The group/add request: the new club, its step goal and the friends invited to it.
     */
    public Map toMap() {
        // groupId is not sent, and category comes from categoryIndex, which parse never reads
        // back.
        Map map = new HashMap();
        map.put("userid", userId);
        map.put("title", groupName);
        map.put("cover", groupAvatar);
        map.put("notice", notice);
        map.put("tag", tag);
        map.put("category", categoryIndex);
        map.put("level", level);
        map.put("step_goal", stepGoal);
        map.put("step_time", goalAlarmTime);
        // step_open is sent from the int stepGoalOn, not from isStepGoalOn, so a caller must set
        // the int itself.
        map.put("step_open", stepGoalOn);
        // invite gets one entry per member, in member order, taken from each member's status
        // field. With no members it is sent as an empty list, not left out.
        ArrayList invite = new ArrayList();
        if (members != null) {
            for (UserProfile member : members) {
                invite.add(member.status);
            }
        }
        map.put("invite", invite);
        return map;
    }
}
