/*
 * Stores login accounts in the SQLite table ClingUserLoginInfoTable, keyed by username, through
 * the DatabaseHelper singleton. initTable should run first so the table exists and this class's
 * log tag passes LogUtil's filter. saveUserInfo merges a record with any stored row and then
 * REPLACEs it; saveUserFields and syncUserInfo both write through it. Readers build AccountInfo
 * via cursorToUserInfo, and the predicates judge from a record whether login, token or profile
 * must be refreshed. restoreUserInfo pushes a record into the DeviceState singleton. SQL errors
 * are caught and ignored throughout, so a failed write leaves no trace.
 */
package app.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import cling.db.DatabaseHelper;
import app.json.JsonUtil;
import app.model2.AccountInfo;

public abstract class UserInfoDao {
    private static final String LOG_TAG = "UserInfoDao";

    /**
     * isDefault is unboxed, so it must not be null. saveUserInfo never merges the default flag, so
     * passing false clears an existing default for this username.
     */
    public static void saveUserFields(String username, String password, long lastTimestamp, String requestToken, int userid, String accessToken, String clingId, String userProfile, Boolean isDefault) {
        AccountInfo info = new AccountInfo();
        info.username = username;
        info.password = password;
        info.lastTimestamp = lastTimestamp;
        info.userProfile = userProfile;
        info.requestToken = requestToken;
        info.accessToken = accessToken;
        info.deviceId = clingId;
        info.userid = userid;
        info.isDefault = isDefault ? 1 : 0;
        saveUserInfo(info);
    }

    public static void clearClingId(String username) {
        // Only a non-empty username reaches the database. An unknown username updates no rows.
        if (username != null && username.length() > 0) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

            try {
                database.execSQL(String.format("UPDATE %s SET clingid = NULL WHERE username = ?", "ClingUserLoginInfoTable"), new Object[]{username});
            } catch (SQLException e) {
                ;
            }
        }

    }

    /**
     * Resets the flag on every row. Calling this before setDefaultUser keeps at most one default
     * row, which getDefaultUser relies on since it takes the first flagged row the query returns.
     */
    public static void clearDefaultUser() {
        LogUtil.logInfo(LOG_TAG, "UserInfo: clearDefaultUser.");
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            database.execSQL(String.format("UPDATE %s SET isdefault = 0", "ClingUserLoginInfoTable"));
        } catch (SQLException e) {
            ;
        }

    }

    public static void clearTokens(String username) {
        if (username != null) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

            try {
                database.execSQL(String.format("UPDATE %s SET requesttoken = NULL ,accesstoken = NULL WHERE username = ?", "ClingUserLoginInfoTable"), new Object[]{username});
            } catch (SQLException e) {
                ;
            }
        }

    }

    private static void createTable(SQLiteDatabase database) {
        try {
            // IF NOT EXISTS makes repeated initTable calls harmless. Making username the primary
            // key lets saveUserInfo's REPLACE overwrite a row instead of adding a second one.
            database.execSQL("CREATE TABLE IF NOT EXISTS ClingUserLoginInfoTable(username Varchar NOT NULL PRIMARY KEY,password Varchar,lastTimestamp Long DEFAULT 0,requesttoken Varchar,userid INTEGER DEFAULT -1,accesstoken Varchar,clingid Varchar,userprofile Varchar,isdefault INTEGER DEFAULT 0)");
        } catch (SQLiteException e) {
            ;
        }

    }

    /**
     * Returns null when the query fails, the cursor is null or the table is empty. Otherwise it
     * returns an array sized to the row count.
     */
    public static String[] getAllUsernames() {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        String[] usernames = null;
        List<String> names = null;
        Cursor cursor;
        try {
            cursor = database.rawQuery(String.format("Select username from %s", "ClingUserLoginInfoTable"), null);
            if (cursor == null) {
                return usernames;
            }

            if (cursor.moveToFirst()) {
                usernames = new String[cursor.getCount()];
            }
        } catch (SQLException e) {
            return usernames;
        }

        // Null names are skipped, so toArray into the pre-sized array leaves trailing null slots:
        // three rows with one null name give [a, b, null].
        if (usernames != null) {
            names = new ArrayList<>();
            try {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("username"));
                    if (name != null) {
                        names.add(name);
                    }
                } while (cursor.moveToNext());
            } catch (SQLException e) {
                // return what was read so far
                return names.toArray(usernames);
            }
        }

        try {
            cursor.close();
        } catch (SQLException e) {
            ;
        }

        return names != null ? names.toArray(usernames) : usernames;
    }

    /**
     * Returns null when no row has a nonzero isdefault or the query fails.
     */
    public static AccountInfo getDefaultUser() {
        AccountInfo info = null;

        try {
            SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
            Cursor cursor = database.rawQuery(String.format("Select * from %s where isdefault != 0", "ClingUserLoginInfoTable"), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    info = cursorToUserInfo(cursor);
                }

                cursor.close();
            }

            return info;
        } catch (SQLException e) {
            e.printStackTrace();
            return info;
        }
    }

    /**
     * Reads the cursor's current row, so callers move to a row first. The column names must match
     * those in createTable.
     */
    private static AccountInfo cursorToUserInfo(Cursor cursor) {
        AccountInfo info;
        if (cursor != null) {
            info = new AccountInfo();
            info.username = cursor.getString(cursor.getColumnIndex("username"));
            info.password = cursor.getString(cursor.getColumnIndex("password"));
            info.lastTimestamp = cursor.getLong(cursor.getColumnIndex("lastTimestamp"));
            info.requestToken = cursor.getString(cursor.getColumnIndex("requesttoken"));
            info.userid = cursor.getInt(cursor.getColumnIndex("userid"));
            info.accessToken = cursor.getString(cursor.getColumnIndex("accesstoken"));
            info.deviceId = cursor.getString(cursor.getColumnIndex("clingid"));
            info.userProfile = cursor.getString(cursor.getColumnIndex("userprofile"));
            info.isDefault = cursor.getInt(cursor.getColumnIndex("isdefault"));
        } else {
            info = null;
        }

        return info;
    }

    /**
     * Returns null for a null username, an unknown username or a failed query.
     */
    public static AccountInfo getUserInfo(String username) {
        AccountInfo info = null;
        if (username != null) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();

            try {
                Cursor cursor = database.rawQuery(String.format("Select * from %s where username = ?", "ClingUserLoginInfoTable"), new String[]{username});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        info = cursorToUserInfo(cursor);
                    }

                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    public static void initTable() {
        LogUtil.enableTag(LOG_TAG);
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        createTable(database);
    }

    /**
     * Relogin is avoided only when deviceId and accessToken are non-empty, userid is positive and
     * the stamp is recent. With lastTimestamp 1,000,000, a now of 1,345,599 gives false and
     * 1,345,600 gives true.
     */
    public static boolean needsRelogin(AccountInfo info) {
        boolean result;
        label33:
        {
            if (info != null && !TextUtils.isEmpty(info.deviceId) && info.userid > 0) {
                String accessToken = info.accessToken;
                // 345600 seconds = four days
                if (accessToken != null && accessToken.length() > 0 && DateUtils.getNowSeconds() - info.lastTimestamp < 345600L) {
                    result = false;
                    break label33;
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Same age test as needsRelogin, but it checks requestToken instead of accessToken and does
     * not require a deviceId. It also logs the stored timestamp.
     */
    public static boolean isTokenExpired(AccountInfo info) {
        boolean result;
        label35:
        {
            if (info != null && info.userid > 0) {
                String requestToken = info.requestToken;
                if (requestToken != null && requestToken.length() > 0) {
                    long now = DateUtils.getNowSeconds();
                    String tag = LOG_TAG;
                    StringBuilder builder = (new StringBuilder()).append("yulim.mlLastLoginTimestamp is ");
                    String formatted = DateUtils.formatDateTimeSeconds(info.lastTimestamp);
                    LogUtil.logInfo(tag, builder.append(formatted).toString());
                    if (now - info.lastTimestamp < 345600L) {
                        result = false;
                        break label35;
                    }
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * True unless userid is positive and userProfile is non-empty, so an empty string from
     * saveUserInfo counts as no profile.
     */
    public static boolean hasNoProfile(AccountInfo info) {
        boolean result;
        label33:
        {
            if (info != null && info.userid > 0) {
                String userProfile = info.userProfile;
                if (userProfile != null && userProfile.length() > 0) {
                    result = false;
                    break label33;
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Each field is copied only when present (userid only when positive), so missing values leave
     * DeviceState's current values in place. accessToken is written to state.userName, and
     * deviceId to state.hardwareVersion, which is also passed to DisplayUtils.setClingId.
     */
    public static void restoreUserInfo(AccountInfo info) {
        if (info != null) {
            DeviceState state = DeviceState.getInstance();
            String token = info.requestToken;
            if (token != null) {
                state.requestToken = token;
            }

            if (info.userid > 0) {
                state.getSharedHelper().status = info.userid;
            }

            token = info.accessToken;
            if (token != null) {
                state.userName = token;
            }

            if (info.deviceId != null) {
                LogUtil.logInfo(LOG_TAG, "restoreUserInfo culim.mstrClingId != null");
                state.hardwareVersion = info.deviceId;
                DisplayUtils.setClingId(state.hardwareVersion);
            }

            if (info.userProfile != null) {
                // Only the "data" entry of the profile JSON is loaded, into both helpers.
                // Malformed JSON or a missing entry is caught and printed, and the fields set
                // above stay applied.
                try {
                    JSONObject json = new JSONObject(info.userProfile);
                    Map map = new HashMap<>();
                    JsonUtil.parseJsonToMap(json, map);
                    Map data = (Map) map.get("data");
                    state.getSharedHelper().loadFromMap(data);
                    state.getHelper().loadFromMap(data);
                    DisplayUtils.refreshUserInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Null fields in info are filled from the stored row first, so a partial record such as
     * syncUserInfo's name and password keeps existing tokens and profile. The passed object is
     * modified in place.
     */
    public static void saveUserInfo(AccountInfo info) {
        if (info != null && info.username != null) {
            LogUtil.logInfo(LOG_TAG, "UserInfo: save  : " + info.username);
            AccountInfo stored = getUserInfo(info.username);
            if (stored != null) {
                if (info.password == null) {
                    info.password = stored.password;
                }

                if (info.requestToken == null) {
                    info.requestToken = stored.requestToken;
                }

                if (info.accessToken == null) {
                    info.accessToken = stored.accessToken;
                }

                if (info.deviceId == null) {
                    info.deviceId = stored.deviceId;
                }

                if (info.userProfile == null) {
                    info.userProfile = stored.userProfile;
                }

                // A timestamp of zero or less, or a negative userid, counts as unset. A stored
                // userid of 17 therefore survives a save carrying -1.
                if (info.lastTimestamp <= 0L) {
                    info.lastTimestamp = stored.lastTimestamp;
                }

                if (info.userid < 0) {
                    info.userid = stored.userid;
                }
            }

            // Remaining nulls become empty strings, so text columns are never written as NULL.
            // isDefault is written from info as given.
            if (info.password == null) {
                info.password = "";
            }

            if (info.requestToken == null) {
                info.requestToken = "";
            }

            if (info.accessToken == null) {
                info.accessToken = "";
            }

            if (info.deviceId == null) {
                info.deviceId = "";
            }

            if (info.userProfile == null) {
                info.userProfile = "";
            }

            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

            try {
                // REPLACE removes any row with this username and inserts the full new row, so
                // every column comes from info.
                database.execSQL("REPLACE INTO ClingUserLoginInfoTable (username, password, lastTimestamp, requesttoken, userid, accesstoken, clingid, userprofile, isdefault) VALUES(?,?,?,?,?,?,?,?,?);", new Object[]{info.username, info.password, info.lastTimestamp, info.requestToken, info.userid, info.accessToken, info.deviceId, info.userProfile, info.isDefault});
            } catch (SQLException e) {
                ;
            }
        }

    }

    public static void setClingId(String username, String clingId) {
        if (username != null) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

            try {
                database.execSQL(String.format("UPDATE %s SET clingid = ? WHERE username = ?", "ClingUserLoginInfoTable"), new Object[]{String.valueOf(clingId), username});
            } catch (SQLException e) {
                ;
            }
        }

    }

    /**
     * Sets the flag on the matching row only; other rows keep theirs unless clearDefaultUser ran
     * before.
     */
    public static void setDefaultUser(String username) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            database.execSQL(String.format("UPDATE %s SET isdefault = 1 WHERE username = ?", "ClingUserLoginInfoTable"), new Object[]{String.valueOf(username)});
        } catch (SQLException e) {
            ;
        }

    }

    /**
     * Moves accounts from shared preferences into the table, marking as default the one whose name
     * matches the preferences' login account map. The preference entries are removed afterwards
     * even when no accounts were found, and regardless of whether the saves succeeded.
     */
    public static void syncUserInfo() {
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        Map accountMap = prefs.getLoginAccountMap();
        String defaultName = null;
        if (accountMap != null) {
            defaultName = prefs.getLoginNameFromMap(accountMap);
        }

        Set accounts = prefs.getLoginAccounts();
        if (accounts != null && accounts.size() > 0) {
            for (Map account : (Set<Map>) accounts) {
                if (account != null) {
                    AccountInfo info = new AccountInfo();
                    info.username = prefs.getLoginNameFromMap(account);
                    info.password = prefs.getLoginPassFromMap(account);
                    info.isDefault = defaultName != null && defaultName.equals(info.username) ? 1 : 0;
                    saveUserInfo(info);
                }
            }
        }

        prefs.removeLoginNamePass();
    }
}
