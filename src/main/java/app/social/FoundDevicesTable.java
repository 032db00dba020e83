/*
 * Singleton data access object over the ClingFoundDevicesDbTable SQLite table, which stores
 * sightings of lost devices as LostItem rows keyed by lostid. Column definitions come from
 * fillColumns and the SQL text from buildStatements, and both must agree with the argument arrays
 * in saveDevice. Writes are upserts: saveDevice updates the row of a known lostid and inserts
 * otherwise, and saveAll wraps many saves in one transaction. Reads rebuild LostItem objects by
 * lostid through fromCursor.
 */
package app.social;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.LogUtil;

import java.util.ArrayList;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.model2.ColumnDef;
import app.model2.LostItem;

public class FoundDevicesTable extends BaseDao
{
    /**
     * The names and order of these columns must match the ones fromCursor reads and the statements
     * below write.
     */
    private static final ColumnDef[] COLUMNS;
    private static final String TAG;
    private String insertFullSql;
    private String insertSql;
    private String updateSql;

    static {
        TAG = "FoundDevicesTable";
        COLUMNS = new ColumnDef[]{new ColumnDef("id", 1, true, false, "0"), new ColumnDef("lostid", 1), new ColumnDef("clingid", 4), new ColumnDef("mac", 4), new ColumnDef("deviceName", 4), new ColumnDef("userid", 0), new ColumnDef("lat", 3), new ColumnDef("lng", 3), new ColumnDef("bluetoothRssi", 0), new ColumnDef("address", 4), new ColumnDef("losttime", 1), new ColumnDef("foundtime", 1), new ColumnDef("status", 0)};
    }

    protected FoundDevicesTable() {
        super();
        this.insertSql = null;
        this.insertFullSql = null;
        this.updateSql = null;
        LogUtil.enableTag(FoundDevicesTable.TAG);
        this.initTable();
    }

    public static FoundDevicesTable getInstance() {
        return FoundDevicesTable.SingletonHolder.instance;
    }

    @Override
    protected void buildStatements(final String columns, final String placeholders) {
        // REPLACE INTO is SQLite's INSERT OR REPLACE: a row that clashes on a unique key is
        // deleted and inserted again.
        this.insertSql = "REPLACE INTO " + this.tableName + " (" + columns + ") VALUES(" + placeholders + ");";
        // Twelve placeholders whose order, from address through lostid, is exactly the argument
        // order saveDevice passes for an insert.
        this.insertFullSql = "REPLACE INTO " + this.tableName + " (\"address\", userid, lat, bluetoothRssi,  lng, losttime, foundtime, status, \"clingid\",  \"mac\", \"deviceName\", lostid)  VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
        // Updates leave losttime, clingid, mac and deviceName as they were first stored; lostid
        // serves only as the match key.
        this.updateSql = "UPDATE " + this.tableName + " set \"address\"=?, userid=?, lat=?, bluetoothRssi=?,  lng=?, foundtime=?, status=?  where lostid=?";
    }

    @Override
    protected void fillColumns(final ArrayList list) {
        for (ColumnDef o : FoundDevicesTable.COLUMNS) list.add(o);
    }

    /**
     * Returns null, not an empty list, when the table is not ready, the database is missing or no
     * row has this lostid; the id is concatenated into the SQL.
     */
    public ArrayList findByLostId(final long lng) {
        ArrayList arrayList = null;
        if (this.isReady()) {
            try {
                String s = "SELECT * FROM " + this.tableName + " WHERE lostid = " + lng;
                SQLiteDatabase s1 = DatabaseHelper.getInstance().getReadableDatabase();
                if (s1 != null) {
                    Cursor cursor2 = s1.rawQuery(s, null);
                    if (cursor2 != null) {
                        boolean b = cursor2.moveToFirst();
                        while ((b)) {
                            LostItem dh = this.fromCursor(cursor2);
                            if (arrayList == null) arrayList = new ArrayList();
                            arrayList.add(dh);
                            b = cursor2.moveToNext();
                        }
                        cursor2.close();
                    }
                }
            } catch (SQLException sqLiteException) {
                sqLiteException.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * The mapping is not by name: bluetoothRssi goes to extra, clingid to label, deviceName to
     * code, mac to text, status to count and losttime to lastTime. A null cursor gives null, and a
     * SQLException leaves a partly filled item.
     */
    public LostItem fromCursor(final Cursor cursor) {
        LostItem dh = null;
        if (cursor != null) {
            try {
                dh = new LostItem();
                dh.id = cursor.getInt(cursor.getColumnIndex("id"));
                dh.lostId = cursor.getInt(cursor.getColumnIndex("lostid"));
                final int columnIndex = cursor.getColumnIndex("losttime");
                dh.lastTime = cursor.getLong(columnIndex);
                final int columnIndex2 = cursor.getColumnIndex("lat");
                dh.lat = cursor.getDouble(columnIndex2);
                final int columnIndex3 = cursor.getColumnIndex("lng");
                dh.lng = cursor.getDouble(columnIndex3);
                final int columnIndex4 = cursor.getColumnIndex("bluetoothRssi");
                dh.extra = cursor.getInt(columnIndex4);
                final int columnIndex5 = cursor.getColumnIndex("clingid");
                dh.label = cursor.getString(columnIndex5);
                final int columnIndex6 = cursor.getColumnIndex("deviceName");
                dh.code = cursor.getString(columnIndex6);
                final int columnIndex7 = cursor.getColumnIndex("mac");
                dh.text = cursor.getString(columnIndex7);
                final int columnIndex8 = cursor.getColumnIndex("userid");
                dh.userId = cursor.getInt(columnIndex8);
                final int columnIndex9 = cursor.getColumnIndex("address");
                dh.address = cursor.getString(columnIndex9);
                final int columnIndex10 = cursor.getColumnIndex("status");
                dh.count = cursor.getInt(columnIndex10);
                final int columnIndex11 = cursor.getColumnIndex("foundtime");
                dh.foundTime = cursor.getLong(columnIndex11);
            } catch (SQLException sqLiteException) {
                sqLiteException.printStackTrace();
            }
        }
        return dh;
    }

    /**
     * Counts the rows with this lostid on the readable database; true only when that count is
     * above zero.
     */
    public boolean hasLostId(final long lng) {
        boolean b = false;
        if (this.isReady()) {
            String s = "SELECT COUNT(*) FROM " + this.tableName + " WHERE lostid = " + lng;
            SQLiteDatabase s1 = DatabaseHelper.getInstance().getReadableDatabase();
            if (s1 != null && s != null) {
                try {
                    Cursor cursor = s1.rawQuery(s, null);
                    if (cursor != null && cursor.moveToNext() && cursor.getInt(0) > 0) {
                        b = true;
                    }
                    cursor.close();
                } catch (SQLException sqLiteException) {
                    sqLiteException.printStackTrace();
                }
            }
        }
        return b;
    }

    @Override
    protected String getTableName() {
        return "ClingFoundDevicesDbTable";
    }

    public void saveAll(final ArrayList o) {
        if (o != null) {
            // Null or empty lists return before the database is opened.
            final int size = o.size();
            if (size > 0) {
                final SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().getWritableDatabase();
                try {
                    // All saves share one transaction, and endTransaction in finally commits only
                    // when setTransactionSuccessful was reached. Because saveDevice catches its
                    // own SQLException, one failed row does not roll back the others.
                    writableDatabase.beginTransaction();
                    final java.util.Iterator<LostItem> iterator = ((ArrayList<LostItem>)o).iterator();
                    while (iterator.hasNext()) {
                        this.saveDevice(writableDatabase, iterator.next());
                    }
                    writableDatabase.setTransactionSuccessful();
                }
                catch (SQLException sqLiteException) {
                    sqLiteException.printStackTrace();
                }
                finally {
                    writableDatabase.endTransaction();
                }
            }
        }
    }

    // Updates the row of an already stored lost id, inserts a new one otherwise.
    public void saveDevice(final SQLiteDatabase sqLiteDatabase, final LostItem item) {
        // Items with a lostid of 0 or below, a table that is not ready or a null database are
        // skipped without error.
        if (item != null && item.lostId > 0L && this.isReady() && sqLiteDatabase != null) {
            try {
                if (this.hasLostId(item.lostId)) {
                    // Arguments follow updateSql: extra fills bluetoothRssi, count fills status,
                    // and lostid is the WHERE key.
                    sqLiteDatabase.execSQL(this.updateSql,new Object[] { item.address, item.userId, item.lat, item.extra, item.lng, item.foundTime, item.count, item.lostId });
                }
                else {
                    // Arguments follow the column list of insertFullSql, with label, text and code
                    // filling clingid, mac and deviceName.
                    sqLiteDatabase.execSQL(this.insertFullSql, new Object[] { item.address, item.userId, item.lat, item.extra, item.lng, item.lastTime, item.foundTime, item.count, item.label, item.text, item.code, item.lostId });
                }
            }
            catch (SQLException sqLiteException) {
                sqLiteException.printStackTrace();
            }
        }
    }

    /**
     * Holder class whose static initializer builds the single instance on the first getInstance
     * call.
     */
    private static abstract class SingletonHolder
    {
        public static FoundDevicesTable instance;

        static {
            SingletonHolder.instance = new FoundDevicesTable();
        }
    }
}
