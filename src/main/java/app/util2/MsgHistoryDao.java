/*
 * Keeps a SQLite table of chat sessions, one row per other user, with time, nickname, avatar and
 * last message. Table name and columns come from the overrides consumed by BaseDao, which calls
 * buildInsertSql to fill INSERT_SQL. Inserts skip the device's own user id and invalid ids, and
 * loadAll returns rows newest first. getFilteredUsers first gathers the ids of known contacts and
 * friends with collectUserIds. It then passes them to filterUsers, which keeps only stored
 * sessions whose user is in neither list.
 */
package app.util2;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import app.model.ChatSession;
import app.model.Contact;
import app.model2.ColumnDef;
import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.LogUtil;
import cling.db.BaseDao;
import cling.db.DatabaseHelper;

/**
 * Message history DAO based on Sqlite db
 */
public class MsgHistoryDao extends BaseDao {
    private final String TAG = MsgHistoryDao.class.getSimpleName();
    /**
     * Static but filled per instance through buildInsertSql. insertUser relies on it having been
     * built before its first call.
     */
    private static String INSERT_SQL;

    private MsgHistoryDao() {
        LogUtil.enableTag(TAG);
        init();
    }

    private static abstract class InstanceHolder {
        static MsgHistoryDao INSTANCE = new MsgHistoryDao();
    }

    public static MsgHistoryDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected String getTableName() {
        return "MsgHistoryTable";
    }

    @Override
    protected void defineColumns(ArrayList columns) {
        // insertUser binds its values positionally as userid, timestamp, username, avatar,
        // lastmsg, so this order and that call must change together.
        columns.add(new ColumnDef("userid", 0, true, false, "0"));
        columns.add(new ColumnDef("timestamp", 1, "0"));
        columns.add(new ColumnDef("username", 4));
        columns.add(new ColumnDef("avatar", 4));
        columns.add(new ColumnDef("lastmsg", 4));
    }

    @Override
    protected void buildInsertSql(String fieldNames, String fieldValues) {
        // REPLACE INTO lets a repeated insert overwrite a conflicting row instead of failing.
        INSERT_SQL = "REPLACE INTO " + tableName + " (" +
                fieldNames + ") VALUES(" + fieldValues + ");";
    }

    public void onCreateTables() {

    }

    public void onUpgradeTables() {

    }


    /**
     * Nothing is written if insertUser's guards reject the session, such as a non-positive id or
     * the device's own id.
     */
    public void addUser(ChatSession session) {
        LogUtil.logInfo(TAG, "add msg user:%d", session.userId);
        insertUser(session);
    }

    public void addFromFriendInfo(Contact contact) {
        addUser(new ChatSession(contact));
    }

    public void addFromContact(UserProfile contact) {
        addUser(new ChatSession(contact));
    }

    public void deleteByUserId(int userId) {
        // The id is an int formatted with %d, so only a numeric value reaches the SQL text.
        // Failures are swallowed.
        if (userId <= 0) return;
        if (!isTableReady()) return;

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();
            db.execSQL(String.format(Locale.US,
                    "DELETE FROM %s where userid = %d;", tableName, userId));
        } catch (SQLException ignored) {

        }
    }

    public ArrayList getFilteredUsers(ArrayList contacts, ArrayList friends) {
        Set userIds = collectUserIds(contacts, friends);

        return filterUsers(userIds);
    }

    /**
     * Returns the stored sessions whose user is not in userIds, dropping the device's own session
     * too. For example, with stored users 5, 7, 9, userIds {7} and own id 3, the result is [5, 9].
     * A null or empty set returns everything loadAll gave. The result is null when no session
     * survives or nothing is stored.
     */
    public ArrayList filterUsers(Set userIds) {
        ArrayList users = loadAll();

        if (userIds != null && userIds.size() > 0) {
            ArrayList sessions = null;
            if (users != null) {
                Iterator iter = users.iterator();
                while (iter.hasNext()) {
                    ChatSession session = (ChatSession)iter.next();
                    boolean found = false;
                    Iterator idIter = userIds.iterator();
                    while (idIter.hasNext()) {
                        Integer userId = (Integer)idIter.next();
                        // The own-id check sits inside the id loop, so it only excludes the own
                        // session when userIds has at least one entry.
                        if (session.userId == DeviceState.getInstance().getUserId()) {
                            found = true;
                            break;
                        }
                        if (session.isUser(userId)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        if (sessions == null) {
                            sessions = new ArrayList();
                        }
                        LogUtil.logInfo(TAG, "msg list: %d", session.userId);
                        sessions.add(session);
                    }
                }
            }

            users = sessions;
        }

        return users;
    }

    /**
     * Contacts contribute their status field, and friends contribute userId. The device's own id
     * is left out. The set is only created once an element is seen, so two null or empty lists
     * yield null rather than an empty set.
     */
    public Set collectUserIds(ArrayList contacts, ArrayList friends) {
        Set userIds = null;
        if (contacts != null) {
            Iterator iter = contacts.iterator();
            while (iter.hasNext()) {
                UserProfile contact = (UserProfile)iter.next();
                if (userIds == null) {
                    userIds = new HashSet();
                }
                if (contact.status != DeviceState.getInstance().getUserId())
                    userIds.add(contact.status);
            }
        }
        if (friends != null) {
            Iterator iter = friends.iterator();
            while (iter.hasNext()) {
                Contact contact = (Contact)iter.next();
                if (userIds == null) {
                    userIds = new HashSet();
                }

                if (contact.userId != DeviceState.getInstance().getUserId())
                {
                    if(!userIds.contains(contact.userId))
                        userIds.add(contact.userId);
                }
            }
        }

        if (userIds != null)
            LogUtil.logInfo(TAG, "new msg user id: " + userIds.toString());

        return userIds;
    }

    /**
     * Column names must match defineColumns. A null cursor yields null.
     */
    public ChatSession readUser(Cursor cursor) {
        ChatSession session = null;

        if (cursor != null) {
            session = new ChatSession();
            session.userId = cursor.getInt(cursor.getColumnIndex("userid"));
            session.time = cursor.getLong(cursor.getColumnIndex("timestamp"));
            session.nickname = cursor.getString(cursor.getColumnIndex("username"));
            session.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            session.lastMessage = cursor.getString(cursor.getColumnIndex("lastmsg"));

            LogUtil.logInfo(TAG, "DB: got user: %d", session.userId);
        }

        return session;
    }

    /**
     * Excludes the row whose userid equals the shared profile's status and sorts by timestamp,
     * newest first. Returns null, not an empty list, when the table is not ready or holds no other
     * rows.
     */
    public ArrayList loadAll() {
        ArrayList sessions = null;

        if (isTableReady()) {
            DatabaseHelper helper = DatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getReadableDatabase();
            UserProfile self = DeviceState.getInstance().getSharedHelper();
            String sql = String.format(Locale.US, "SELECT * FROM %s where userid != %d Order By timestamp Desc;", tableName, self.status);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ChatSession user = readUser(cursor);
                        if (sessions == null)
                            sessions = new ArrayList();
                        if (sessions.add(user)) {
                            LogUtil.logInfo(TAG, "DB(tree): saved user: %d", user.userId);
                        } else {
                            LogUtil.logInfo(TAG, "DB(tree): add failed user: %d", user.userId);
                        }

                        LogUtil.logInfo(TAG, "DB(tree): got user: %d", user.userId);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        return sessions;
    }

    /**
     * Rejects null sessions, non-positive ids and the device's own id before writing. Null text
     * fields are stored as empty strings, and SQL errors are ignored.
     */
    public void insertUser(ChatSession session) {
        if (session == null)
            return;

        if (session.userId <= 0)
            return;

        if (session.userId == DeviceState.getInstance().getUserId()) {
            return;
        }

        if (!isTableReady())
            return;

        try {
            String nickName = session.nickname;
            if (nickName == null)
                nickName = "";

            String avatar = session.avatar;
            if (avatar == null)
                avatar = "";

            String lastMsg = session.lastMessage;
            if (lastMsg == null)
                lastMsg = "";

            DatabaseHelper helper = DatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();
            db.execSQL(INSERT_SQL, new Object[]{session.userId, session.time, nickName, avatar, lastMsg});
        } catch (SQLException ignored) {

        }
    }

}
