/*
 * Stores one row per device MAC address, holding a URL and two text fields, in a SQLite table. The
 * table is created the first time getInstance is called. Both queryByMac and insertOrReplace strip
 * colons and uppercase the MAC, so "aa:bb:cc" and "AABBCC" address the same row. Writes use
 * REPLACE on the mac primary key, so storing the same MAC again overwrites the previous row.
 */
package app.util2;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Locale;

import app.health.model.WechatQrInfo;
import app.util.DeviceState;
import app.util.LogUtil;
import cling.db.DatabaseHelper;

public class MacUrlDao {
    private final String TAG = MacUrlDao.class.getSimpleName();
    /**
     * These are static but only assigned in initNames during construction. isReady uses TABLE_NAME
     * being non-null as the sign that setup ran.
     */
    private static String TABLE_NAME;
    private static String INSERT_SQL;

    private MacUrlDao() {
        LogUtil.enableTag(TAG);
        init();
    }

    private static abstract class InstanceHolder {
        public static MacUrlDao INSTANCE = new MacUrlDao();
    }

    public static MacUrlDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The names must be set before createTable, since the CREATE statement is built from
     * TABLE_NAME.
     */
    private void init() {
        LogUtil.enableTag(TAG);
        initNames();
        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        createTable(db);
    }

    private boolean isReady() {
        return TABLE_NAME != null;
    }

    private void initNames() {
        LogUtil.enableTag(TAG);
        DeviceState.getInstance().getUserId();
        TABLE_NAME = "ClingMacUrlTable";
        INSERT_SQL = "REPLACE INTO " + TABLE_NAME + " (mac, url, imgdata, imgname) VALUES(?,?,?,?);";

    }

    /**
     * CREATE TABLE IF NOT EXISTS makes repeat calls harmless, and any SQLiteException is
     * swallowed, so a failed create surfaces only as later query errors.
     */
    public void createTable(SQLiteDatabase db) {
        String creatTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                "(mac Varchar PRIMARY KEY," +
                "url Varchar," +
                "imgdata Varchar," +
                "imgname Varchar)";
        try {
            db.execSQL(creatTable);
        } catch (SQLiteException ignored) {

        }
    }

    public WechatQrInfo queryByMac(String mac) {

        WechatQrInfo result = null;

        // Colons are stripped and the case is folded before matching, the same way
        // insertOrReplace builds the stored key.
        if (mac != null)
            mac = mac.replace(":", "");

        // A null MAC or an unset table name returns null without touching the database, the same
        // result as no matching row.
        if (!isReady() || mac == null)
            return null;

        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();
        mac = mac.toUpperCase();
        // The MAC is bound as a query parameter rather than formatted into the SQL. Only the first
        // matching row is read.
        Cursor cursor = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s WHERE (mac=?);", TABLE_NAME), new String[]{mac});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new WechatQrInfo();
                result.mac = cursor.getString(cursor.getColumnIndex("mac"));
                result.url = cursor.getString(cursor.getColumnIndex("url"));
                result.extra = cursor.getString(cursor.getColumnIndex("imgdata"));
                result.file = cursor.getString(cursor.getColumnIndex("imgname"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns false when not ready, when the info or its mac is null, or when the write throws
     * SQLException. Null url, extra and file are stored as empty strings, so a later read returns
     * "" rather than null for them.
     */
    public boolean insertOrReplace(WechatQrInfo wechatQrInfo) {
        Boolean result;

        if (!isReady())
            return false;

        if (wechatQrInfo == null || wechatQrInfo.mac == null)
            return false;

        try {
            String url = wechatQrInfo.url;
            if (url == null)
                url = "";

            String strImgData = wechatQrInfo.extra;
            if (strImgData == null)
                strImgData = "";

            String strImgName = wechatQrInfo.file;
            if (strImgName == null)
                strImgName = "";

            DatabaseHelper helper = DatabaseHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();
            String strMacAddress = wechatQrInfo.mac.replace(":", "").toUpperCase();
            db.execSQL(INSERT_SQL, new Object[]{strMacAddress, url, strImgData, strImgName});
            result = true;
        } catch (SQLException ignored) {
            result = false;
        }
        return result;
    }
}
