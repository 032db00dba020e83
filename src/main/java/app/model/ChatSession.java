/*
 * Represents one chat partner as a list row: id, name, avatar, latest message text and a time. It
 * is filled from a Conversation, a Contact or a UserProfile, and the Conversation path also takes
 * text and time from the last dialog message. Sorting puts newer times first, and equality
 * compares only userId.
 */
package app.model;

import java.util.ArrayList;
import java.util.Locale;

import app.model2.UserProfile;
import app.util.DateUtils;

public class ChatSession implements Comparable{

    private final String TAG = ChatSession.class.getSimpleName();
    public int userId;
    public String nickname;
    public String avatar;
    public String lastMessage;
    public long time;

    private final String SEPARATOR = ";;;___;;;";

	public boolean isUser(int id){
		boolean flag = false;
		if(id == userId)
			flag = true;
		return flag;
	}
	
	public void fromConversation(Conversation conv){
		if(conv != null){
			userId = conv.friendId;
			nickname = conv.friendNickname;
			avatar = conv.friendAvatar;
			// Zero makes a conversation without a usable last message sort after the others.
			time = 0;
		}
	}
	
	public void fromContact(Contact contact){
		if(contact != null){
			userId = contact.userId;
			nickname = contact.nickname;
			avatar = contact.avatar;
			time = DateUtils.getNowMillis()/1000;
		}
	}


    public ChatSession() {
    }

    public ChatSession(Conversation session) {
        fromConversation(session);
        if(session != null){
            ArrayList dialog = session.dialog;
            if(dialog != null){
                // Conversation.parse creates dialog only when it adds a message, so a parsed
                // dialog that is not null is never empty.
                Message2 m = (Message2)dialog.get(dialog.size() - 1);

                // Content such as "NULL" is ignored, which leaves time at 0.
                if(m.content != null && m.content.compareToIgnoreCase("null") != 0) {
                    this.lastMessage = m.content;
                    this.time = m.sentTime;
                }
            }

        }
    }

    @Override
	public int compareTo(Object another) {
		ChatSession session = null;
		if(another != null){
			session = (ChatSession)another;
			
			// Times of 100 here and 200 there give 100, so the newer session sorts first.
			return (int)(session.time - this.time);
		}else
			return 1;
	}

    public ChatSession(Contact contact) {
        fromContact(contact);
    }
    public ChatSession(UserProfile profile) {
        fromUser(profile);
    }
    
    
    public void fromUser(UserProfile profile){
        // The id comes from the profile's status field.
        userId = profile.status;
        nickname = profile.nickname;
        avatar = profile.avatar;
        time = DateUtils.getNowMillis()/1000;
    }


    @Override
    public boolean equals(Object obj) {
        return isUser(((ChatSession)obj).userId);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[time:%d]; [userid:%d]; [name:%s]; [avatar:%s]; [msg:%s]", (int)time, userId, nickname, avatar, lastMessage);
    }
}
