/*
 * Holds the signed-in user's profile, token, sync state and six slots in one process-wide
 * singleton whose public fields are read and written directly.
 */
package app.util4;

import util.TagLog;

public class UserSession {

    private static String TAG = "UserSession";

    public int age;
    public int gender;
    public String accessToken;
    public int userId;
    public String nickname;
    public String avatarUrl = null;
    public boolean isVip;
    public boolean initialized;
    public boolean syncing = false;
    public long lastSyncTime = 0;
    /**
     * All six slots are filled in the constructor, so no entry starts null.
     */
    public Slot[] slots = new Slot[6];

    private UserSession() {
        TagLog.enableTag(TAG);
        initialized = true;
        for (int i = 0; i < 6; i++) {
            slots[i] = new Slot();
        }
    }

    /**
     * index must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException. The new Slot
     * has -1 in its int fields and a null label.
     */
    public void resetSlot(int index) {
        slots[index] = new Slot();
    }

    public static UserSession getInstance() {
        return SessionHolder.INSTANCE;
    }

    private static abstract class SessionHolder {
        public static UserSession INSTANCE = new UserSession();
    }

    /**
     * Inner rather than static, so creating a Slot needs an enclosing UserSession instance.
     */
    public class Slot {
        public int type = -1;
        public int value = -1;
        public String label = null;
        public int status = -1;
    }
}
