/*
 * Keeps one row per user id linking it to a device id and a MAC address, through a single shared
 * instance built on BaseDao. BaseDao supplies the table name, the columns and the readiness check,
 * and initStatements builds the REPLACE that saveBinding runs. Every public method does nothing,
 * or returns null, unless the table is ready and the user id is positive.
 */
package app.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.model2.ColumnDef;

import java.util.ArrayList;
import java.util.Locale;

public class ClingBindCache extends BaseDao {
    private final String tag = ClingBindCache.class.getSimpleName();

    private static final ColumnDef[] COLUMNS = {
            new ColumnDef("userid", 0, true, false, "0"),
            new ColumnDef("clingid", 4),
            new ColumnDef("mac", 4)
    };

    private ClingBindCache() {
        super();
        LogUtil.enableTag(this.tag);
    }

    /**
     * The instance is created once, when getInstance first loads this holder class.
     */
    private static abstract class CacheHolder {
        public static ClingBindCache instance = new ClingBindCache();
    }

    public static ClingBindCache getInstance() {
        return CacheHolder.instance;
    }

    @Override
    protected String getTableName() {
        return "ClingBindClingidAndMacTable";
    }

    @Override
    protected void initColumns(ArrayList aDest) {
        for (ColumnDef column : COLUMNS) {
            aDest.add(column);
        }
    }

    /**
     * Static and set only by initStatements, so saveBinding depends on that having run first.
     */
    private static String insertSql;

    @Override
    protected void initStatements(String aNames, String aQuestionMarks) {
        // Ignores the names and placeholders passed in and lists the three columns itself, in the
        // order saveBinding binds them.
        insertSql = "REPLACE INTO " + tableName + " (userid, clingid, mac) VALUES(?,?,?);";
    }

    /**
     * Returns the stored id for the user, or null when there is no row, the table is not ready,
     * the id is not positive or the query fails.
     */
    public String getClingId(int aUserId) {
        String row = null;

        if(isTableReady() && aUserId > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            String query = String.format(Locale.US, "SELECT clingid FROM %s WHERE userid = %d", tableName, aUserId);
            try {
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        row = cursor.getString(cursor.getColumnIndex("clingid"));
                    }
                    cursor.close();
                }
            } catch(SQLException sql) {
                sql.printStackTrace();
            }
        }
        return row;
    }

    /**
     * Works like getClingId but reads the mac column.
     */
    public String getMac(int aUserId) {
        String row = null;

        if(isTableReady() && aUserId > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            String query = String.format(Locale.US, "SELECT mac FROM %s WHERE userid = %d", tableName, aUserId);
            try {
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        row = cursor.getString(cursor.getColumnIndex("mac"));
                    }
                    cursor.close();
                }
            } catch(SQLException sql) {
                sql.printStackTrace();
            }
        }
        return row;
    }

    public void deleteByUserId(int aUserId) {
        if (isTableReady() && aUserId > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            String sql = String.format(Locale.US, "DELETE FROM %s where userid = %d;", tableName, aUserId);
            try {
                db.execSQL(sql);
            } catch (SQLException e) {}
        }
    }

    /**
     * SQL errors are swallowed, so a failed save leaves the earlier binding in place with no
     * notice.
     */
    public void saveBinding(int aUserId, String aClingId, String aMAC) {
        if(isTableReady() && aUserId > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            try {
                db.execSQL(insertSql, new Object[] {aUserId, aClingId, aMAC});
            } catch (SQLException e) {}
        }
    }
}
