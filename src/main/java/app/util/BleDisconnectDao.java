/*
 * Stores and queries device disconnect records in one SQLite table. Each row holds a connect time
 * (the primary key), a lost time, a device name and an optional status code. Writes come through
 * saveRecord or saveDisconnect, and the skipSave flag turns both off. Reads return TimedNote
 * lists, distinct names, counts, averages, and first or last connect times. initDatabase must run
 * before use so the table exists and has the statuscode column. Every SQL error is swallowed, so a
 * failure shows only as a null list or 0.
 */
package app.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cling.db.DatabaseHelper;
import app.model2.TimedNote;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BleDisconnectDao {
    private static final String TAG = "BleDisconnectDao";

    /**
     * Writes one row with the first time in connecttime and the second in losttime; readRecord
     * maps them back as start and end. A null device is stored as "N/A". REPLACE on the
     * connecttime key means a second save with the same first time overwrites the earlier row
     * rather than adding one.
     */
    public static void saveDisconnect(String aDevice, long lost1970, long reconnect1970, String strStatus) {
        // When skipSave is set, nothing is logged or written.
        if( DisplayUtils.skipSave ) {
            return;
        }

        if(aDevice == null) {
            aDevice = "N/A";
        }
        LogUtil.logInfo(TAG, "Disconnect: save: " + aDevice + ", start:" + lost1970 + ", lost: " + reconnect1970);
        if (strStatus != null) {
            LogUtil.logInfo(TAG, "strStatus is " + strStatus);
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            // Without a status the statuscode column is not set, so readRecord may read back null
            // text for such a row.
            if (strStatus != null) {
                db.execSQL("REPLACE INTO ClingBleDisconnectTable (connecttime, losttime, devname, statuscode) VALUES(?,?,?,?);",
                        new Object[]{lost1970, reconnect1970, aDevice, strStatus});
            } else {
                db.execSQL("REPLACE INTO ClingBleDisconnectTable (connecttime, losttime, devname) VALUES(?,?,?);",
                        new Object[]{lost1970, reconnect1970, aDevice});
            }
        } catch(SQLException sql) {
        }
    }

    /**
     * Maps a TimedNote onto a row: title to devname, start to connecttime, end to losttime and
     * text to statuscode. Null records and records starting on or before the 2014 cutoff are
     * dropped.
     */
    public static void saveRecord(TimedNote aRecord) {
        if ( DisplayUtils.skipSave ) {
            return;
        }

        if(aRecord == null) {
            return;
        }

        // 01/01/2014
        if(aRecord.start <= 1388505600) {
            return;
        }
        // A null title becomes an empty string here, so such records are stored under "" rather
        // than the "N/A" that saveDisconnect uses for null.
        if ( aRecord.title == null ) {
            aRecord.title = "";
        }

        saveDisconnect(aRecord.title, aRecord.start, aRecord.end, aRecord.text);
    }

    /**
     * IF NOT EXISTS leaves an existing table and its rows untouched; any SQLiteException is
     * ignored.
     */
    private static void createTable(SQLiteDatabase aDb) {
        try {
            String sqlNew = "CREATE TABLE IF NOT EXISTS ClingBleDisconnectTable("
                            + "connecttime Long PRIMARY KEY,"
                            + "losttime Long default 0,"
                            + "devname Varcharstatuscode Varchar"
                            + ")";
            aDb.execSQL(sqlNew);
        } catch (SQLiteException sql) {
            // ignore
        }
    }

    /**
     * Returns each distinct non-null device name as a String, or null rather than an empty list
     * when there are no names or the query fails.
     */
    public static ArrayList queryDistinctDevices() {
        ArrayList deviceList = null;
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String query = String.format("Select distinct devname from %s", "ClingBleDisconnectTable");
        try {
            Cursor cursor = db.rawQuery(query, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        String row = cursor.getString(cursor.getColumnIndex("devname"));
                        if(row != null) {
                            if(deviceList == null) {
                                deviceList = new ArrayList();
                            }
                            deviceList.add(row);
                        }
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        } catch(SQLException sql) {
        }
        return deviceList;
    }

    /**
     * Averages losttime minus connecttime over the device's rows whose losttime is at or after
     * sinceOn1970, skipping rows where losttime is before connecttime. For rows (100,130) and
     * (200,250) the result is 40. With no matching rows, Avg yields NULL, and a failed query
     * returns 0. A null device is bound as the string "null", so it matches only rows stored under
     * that name.
     */
    public static long queryAverageLostTime(String aDevice, long sinceOn1970) {
        long row = 0;

        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String query = String.format(Locale.US, "Select Avg(losttime-connecttime) from %s where devname = ? AND losttime >= %d AND losttime >= connecttime ", "ClingBleDisconnectTable", sinceOn1970 );
        try {
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(aDevice)});
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    row = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch(SQLException sql) {
        }

        return row;
    }

    /**
     * Average idle time before each record. The first gap runs from DeviceState launchTime, later
     * ones from the previous end to the next start. With launchTime 100 and records [120,150] and
     * [200,260], the gaps are 20 and 50, giving 35. Integer division truncates. The result is 0
     * for a null device or no records.
     */
    public static long queryAverageGap(String aDevice, long sinceOn1970) {
        long gap = 0;
        if(aDevice != null) {
            // queryRecords sorts by connecttime, which keeps each prev entry the record just
            // before curr.
            ArrayList list = queryRecords(aDevice, sinceOn1970);
            if(list != null && list.size() > 0) {
                for(int i = 0; i < list.size(); i++) {
                    TimedNote curr = (TimedNote) list.get(i);

                    if(i == 0) {
                        // This gap is negative when the first record starts before launchTime,
                        // which lowers the average.
                        gap += (curr.start - DeviceState.getInstance().launchTime);
                    } else {
                        TimedNote prev = (TimedNote) list.get(i - 1);
                        gap += (curr.start - prev.end);
                    }
                }
                gap /= list.size();
            }
        }
        return gap;
    }

    /**
     * Reads the cursor's current row by column name, so it needs a Select * result that includes
     * statuscode.
     */
    private static TimedNote readRecord(Cursor aCursor) {
        TimedNote disc = null;
        if(aCursor != null) {
            disc = new TimedNote();
            disc.title = aCursor.getString(aCursor.getColumnIndex("devname"));
            disc.start = aCursor.getLong(aCursor.getColumnIndex("connecttime"));
            disc.end = aCursor.getLong(aCursor.getColumnIndex("losttime"));
            disc.text = aCursor.getString(aCursor.getColumnIndex("statuscode"));
        }
        return disc;
    }

    /**
     * Returns the matching rows as TimedNotes in ascending connecttime order, or null when none
     * match or the query fails.
     */
    public static ArrayList queryRecords(String aDevice, long sinceOn1970) {
        ArrayList lResList = null;
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String rawQuery = null;
        String[] args = null;
        if (aDevice == null) {
            // The time filter applies only when sinceOn1970 is after the 2014 cutoff and not later
            // than now; for example, 0 or a future time returns every row.
            if (sinceOn1970 > 1388505600 && sinceOn1970 <= DateUtils.getNowSeconds()) {
                rawQuery = String.format(Locale.US, "Select * from %s where connecttime >= %d", "ClingBleDisconnectTable", sinceOn1970);
            } else {
                rawQuery = String.format(Locale.US, "Select * from %s", "ClingBleDisconnectTable");
            }
        } else {
            // The device name is bound as a parameter, while the time is formatted into the SQL
            // with Locale.US so its digits stay ASCII.
            args = new String[]{aDevice};
            if (sinceOn1970 > 1388505600 && sinceOn1970 <= DateUtils.getNowSeconds()) {
                rawQuery = String.format(Locale.US, "Select * from %s where devname = ? and connecttime >= %d", "ClingBleDisconnectTable", sinceOn1970);
            } else {
                rawQuery = String.format(Locale.US, "Select * from %s where devname = ?", "ClingBleDisconnectTable");
            }
        }

        rawQuery += " Order By connecttime";

        try {
            Cursor cursor = db.rawQuery(rawQuery, args);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        TimedNote aRecord = readRecord(cursor);
                        if(aRecord != null) {
                            if(lResList == null) {
                                lResList = new ArrayList();
                            }
                            lResList.add(aRecord);
                        }
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        } catch(SQLException sql) {
        }
        return lResList;
    }

    // since the beginning of aTime
    public static int countLostSince(String aDevice, long aTime) {
        // Counts the device's rows with losttime at or after aTime; a null device or a failed
        // query gives 0.
        int row = 0;

        if(aDevice != null) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            String rawQuery = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE devname = ? and losttime >= %d;", "ClingBleDisconnectTable", aTime);
            try {
                Cursor cursor = db.rawQuery(rawQuery, new String[]{aDevice});
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        row = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch(SQLException sql) {
            }
        }

        return row;
    }

    /**
     * When asc is true it returns the device's earliest connect time, and when false its latest;
     * it returns 0 when the device has no rows.
     */
    public static long queryFirstConnectTime(String aDevice, boolean asc) {
        long res = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String rawQuery = String.format("Select connecttime from %s where devname = ? Order by connecttime %s limit 1", "ClingBleDisconnectTable", asc ? "ASC" : "DESC");

        try {
            Cursor cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(aDevice)});
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    res = cursor.getLong(cursor.getColumnIndex("connecttime"));
                }
                cursor.close();
            }
        } catch(SQLException sql) {
        }

        return res;
    }

    /**
     * Must run before the other methods use the table. It creates the table first, since the
     * column check below needs the table to exist.
     */
    public static void initDatabase() {
        LogUtil.enableTag(TAG);
        DatabaseHelper db = DatabaseHelper.getInstance();
        SQLiteDatabase sqliteDb = db.getWritableDatabase();
        createTable(sqliteDb);

        // add the statuscode column if the table lacks it
        if ( !db.columnExists( sqliteDb, "ClingBleDisconnectTable", "statuscode" ) ) {
            db.addIntColumn( sqliteDb, "ClingBleDisconnectTable", "statuscode" );
        }
    }
}
