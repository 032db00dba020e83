/*
 * Holds one chat message parsed from a map: ids, display sizes, image link, title, text, send time
 * and status, and the sender. interval is not read from the map; Conversation.computeIntervals
 * fills it, and ChatSession uses sentTime and content from the last message.
 */
package app.model;

import java.util.Map;

import app.util.DisplayUtils;

public class Message2 {
    private String TAG = Message2.class.getSimpleName();
    public int id;
    public int viewHeight;
    public String imgUrl;
    public int imgHeight;
    public String title;
    public String content;
    public long sentTime;
    public int sentStatus;
    public boolean readStatus;
    public int userId;
    public String nickname;
    public String avatar;
    public int requestUserId;
    /**
     * Gap to the previous message's sentTime; it is 0 until computeIntervals runs.
     */
    public long interval;

    public Message2(Map map){
        parse(map);
    }

    public void parse(Map map){
        // A null map leaves every field at its default.
        if(map != null){
            id = DisplayUtils.getInt(map, "id");
            viewHeight = DisplayUtils.getInt(map, "viewheight");
            imgUrl = DisplayUtils.getString(map, "imgurl");
            imgHeight = DisplayUtils.getInt(map, "imgheight");
            title = DisplayUtils.getString(map, "title");
            content = DisplayUtils.getString(map, "content");
            sentTime = DisplayUtils.getLong(map, "senttime");
            sentStatus = DisplayUtils.getInt(map, "sentstatus");
            readStatus = DisplayUtils.getBoolean(map, "readstatus");
            userId = DisplayUtils.getInt(map, "userid");
            nickname = DisplayUtils.getString(map, "nickname");
            avatar = DisplayUtils.getString(map, "avatar");
            requestUserId = DisplayUtils.getInt(map, "request_userid");
        }
    }
}
