/*
 * Parses a chat between a user and a friend and turns the "dialog" list into Message2 objects.
 * computeIntervals gives each message the gap to the one before it in the list's current order, so
 * calling it before or after reverseDialog gives different values.
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.util.DisplayUtils;

public class Conversation {
    private String TAG = Conversation.class.getSimpleName();
    public int userId;
    public String nickname;
    public String avatar;
    public int friendId;
    public String friendNickname;
    public String friendAvatar;
    public ArrayList dialog;

    public Conversation(Map map){
        parse(map);
    }

    public void computeIntervals(){
        long lastTime = 0;
        long interval = 0;
        if(dialog != null){
            for(Message2 m : (ArrayList<Message2>)dialog){
                // For sentTimes 100, 160 and 400 the intervals are 100, 60 and 240; the first
                // equals its own sentTime.
                interval = m.sentTime - lastTime;
                m.interval = interval;
                lastTime = m.sentTime;
            }
        }
    }

    public void reverseDialog(){
        if(dialog != null){
            ArrayList arrayList = new ArrayList();
            for(Message2 m : (ArrayList<Message2>)dialog){
                arrayList.add(0, m);
            }
            // The field now points to a new list, and holders of the old list keep the old order.
            dialog = arrayList;
        }

    }

    public void parse(Map map){
        userId = DisplayUtils.getInt(map, "userid");
        nickname = DisplayUtils.getString(map, "nickname");
        avatar = DisplayUtils.getString(map, "avatar");
        friendId = DisplayUtils.getInt(map, "friendid");
        friendNickname = DisplayUtils.getString(map, "friend_nickname");
        friendAvatar = DisplayUtils.getString(map, "friend_avatar");

        ArrayList dialogList = (ArrayList)map.get("dialog");
        if(dialogList != null){
            for(Map t : (ArrayList<Map>)dialogList){
                Message2 msg = new Message2(t);
                // dialog stays null when the list is absent or empty, and a second parse appends
                // to it.
                if(dialog == null)
                    dialog = new ArrayList();
                dialog.add(msg);
            }
        }
    }
}
