/*
 * Stores a device's per-minute readings, daily totals, sport sessions, GPS tracks, health indexes,
 * reminders, contacts and connection logs in one SQLite database, with one set of tables per user
 * whose names end in the user id. setupTableNames builds those names and every prepared
 * REPLACE/UPDATE statement into static fields. onCreate and createTables then create the tables
 * and add any columns an older layout lacks, and nearly every public method does nothing and
 * returns an empty default while hasTableNames is false. Writers bind positional argument arrays
 * to the prepared statements, batch writers group rows into transactions, and readers run one
 * query, copy the cursor into model objects and swallow most errors. Minute and GPS code share one
 * rule: a timestamp at or below 1388505600 seconds is invalid. GPS rows store milliseconds, while
 * callers pass seconds.
 */
package cling.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

import app.cling.sdk.ClingSdk;

import app.model2.AddressModel;
import app.model2.AddressRecord;
import app.model2.ContactInfo;
import app.model2.CountRecord;
import app.model2.DailyHealthRecord;
import app.model2.HealthRecord;
import app.model2.SportSummary;
import app.model2.TimeLevelIndex;
import app.model2.TrackRecord;

/**
 * Shared helper whose constructor is private, so instances come only from InstanceHolder;
 * getInstance and resetInstance decide which user's tables are in use. Table names and SQL strings
 * are static, so building a new instance repoints them for every caller, including ones still
 * holding the old instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Logging tag; setupTableNames also passes it to LogUtil.enableTag, so this class's log lines
     * are switched on whenever the names are rebuilt.
     */
    private static final String TAG;

    /**
     * Monitor held by saveMinuteDataRaw, saveMinuteDataSafe and saveMinuteDataForced, so only one
     * of them writes minute rows at a time; the first two also notify one thread waiting on it
     * when they finish.
     */
    private static String syncLock = "mindata_lock";
    private static Object lockObject;

    private static Context appContext;

    /**
     * Per-user table names, each a fixed prefix plus the user id (1000 when initType is 2). They
     * stay null until a positive id is seen, and while any one is empty hasTableNames is false and
     * almost every public method returns its default.
     */
    private static String minuteTableName;
    private static String minuteRowTableName;
    private static String sportTableName;
    private static String dayTotalTableName;
    private static String contactTableName;
    private static String trailTableName;
    private static String gpsTableName;
    private static String healthIndexTableName;
    private static String healthIndexSummaryTableName;
    private static String reminderTableName;
    private static String connectionTableName;

    /**
     * Statements with ? placeholders, built once per user by setupTableNames. Each caller's
     * Object[] must list its values in exactly the column order of the statement; a column added
     * to a statement has to be added at the same position in every array bound to it.
     */
    private static String replaceMinuteSql;
    private static String updateMinuteSql;
    private static String replaceMinuteNoSleepSql;
    private static String updateMinuteNoSleepSql;
    private static String updateSleepSql;
    private static String replaceSleepSql;
    private static String replaceSportSql;
    private static String replaceDaySummarySql;
    private static String replaceContactSql;
    private static String replaceTrailSql;
    private static String replaceGpsSql;
    private static String replaceHealthIndexDetailSql;
    private static String replaceHealthIndexSummarySql;
    private static String replaceReminderSql;
    private static String replaceConnectionSql;

    // substitute timestamp for gps points that carry no valid time
    private long fakeGpsTimestamp;
    /**
     * Rounded minute of the row saveMinuteData handled last; a later row whose own timestamp is
     * out of range is placed 60 seconds after it. saveMinuteDataBatch resets it to 0 after every
     * chunk, so it only links rows within one transaction.
     */
    private long lastMinuteTimestamp = 0L;
    private final int limitHigh;
    private final int limitMid;
    private final int limitLow;

    static {
        TAG = "DatabaseHelper";
        lockObject = new Object();
    }

    /**
     * The schema version is 3; when a stored file carries another version, onUpgrade drops and
     * recreates this user's tables. Table names and SQL are set up here so they already exist when
     * the first getWritableDatabase call triggers onCreate.
     */
    private DatabaseHelper(Context ctx) {
        super(ctx, "cling_db.db", null, 3);
        limitHigh = 179;
        limitMid = 165;
        limitLow = 150;
        appContext = ctx;
        setupTableNames();
    }

    /**
     * Checks only the minute table name; saveMinuteData relies on this after ensureMinuteTableName
     * may have filled that one name while the others are still empty.
     */
    private boolean hasMinuteTableName() {
        return !TextUtils.isEmpty(minuteTableName);
    }

    /**
     * Guard for nearly every public method: all eleven names must be non-empty. If even one is
     * missing, callers skip the database and return 0, null or an empty collection.
     */
    private boolean hasTableNames() {
        return !TextUtils.isEmpty(minuteTableName)
                && !TextUtils.isEmpty(minuteRowTableName)
                && !TextUtils.isEmpty(sportTableName)
                && !TextUtils.isEmpty(dayTotalTableName)
                && !TextUtils.isEmpty(contactTableName)
                && !TextUtils.isEmpty(trailTableName)
                && !TextUtils.isEmpty(gpsTableName)
                && !TextUtils.isEmpty(healthIndexTableName)
                && !TextUtils.isEmpty(healthIndexSummaryTableName)
                && !TextUtils.isEmpty(reminderTableName)
                && !TextUtils.isEmpty(connectionTableName);
    }

    /**
     * The first call loads InstanceHolder, which builds the helper with the application context
     * from DisplayUtils; later calls return whatever instance resetInstance last stored there.
     */
    public static synchronized DatabaseHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Moves rows from a legacy per-user table named GPSData plus the user id into the current gps
     * table. Runs at the end of createTables, after the current table has gained all added
     * columns. Does nothing when the user id is not positive or the legacy table is absent; SQL
     * errors are swallowed.
     */
    private void transferOldGpsTable(SQLiteDatabase db) {
        LogUtil.logInfo(TAG, "checkOldGpsTable entered");
        int userId = DeviceState.getInstance().getUserId();
        if (userId > 0) {
            try {
                String oldTable = "GPSData" + userId;
                if (tableExists(db, oldTable)) {
                    LogUtil.logInfo(TAG, "%s table existing, transferring now...", oldTable);
                    // The old table's columns are copied by name into the same columns of the new
                    // gps table. The old table is dropped only when the copy succeeded.
                    String cols = getColumnList(db, oldTable);
                    // The column list is taken from the old table, so an old column the new table
                    // lacks, or a (timestamp, localid) key already present, makes the whole INSERT
                    // fail. execSql then returns false and the method stops, keeping the old table
                    // and its rows.
                    if (!execSql(db, "INSERT INTO " + gpsTableName + " (" + cols + ") SELECT " + cols + " FROM " + oldTable + ";")) {
                        return;
                    }
                    LogUtil.logInfo(TAG, "jdoe update timestamp");
                    // Converts every row of the new table still holding seconds into milliseconds,
                    // for example 1500000000 becomes 1500000000000. Rows already in milliseconds
                    // lie above the threshold and are untouched; rows that were in the table
                    // before the copy are converted too.
                    execSql(db, "UPDATE " + gpsTableName + " SET timestamp=timestamp*1000 where timestamp < 1388505600000");
                    LogUtil.logInfo(TAG, "drop old table");
                    execSql(db, "DROP TABLE IF EXISTS " + oldTable);
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Runs a statement with no bound arguments; false means the handle was null or an SQLException
     * was thrown and logged.
     */
    private boolean execSql(SQLiteDatabase db, String sql) {
        return execSqlWithArgs(db, sql, null);
    }

    /**
     * LIMIT 0 returns no rows but the cursor still reports the column names, which are joined as,
     * say, "timestamp,gpsid,localid". The cursor is closed in finally even if joining throws.
     */
    private String getColumnList(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        try {
            return TextUtils.join(",", cursor.getColumnNames());
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts rows of this session whose timestamp equals the value or the value times 1000, so a
     * point is found whether it was stored in seconds or milliseconds. hasPoint starts true, so a
     * query error or null cursor reports the point as present and sends writeGpsPoint to its
     * UPDATE path.
     */
    private boolean hasGpsPoint(SQLiteDatabase db, long timestamp, long localId) {
        boolean hasPoint = true;
        try {
            Cursor cur = db.rawQuery("select count(*) from " + gpsTableName
                    + " where localid = ? AND (timestamp = ? OR timestamp = ?)", new String[]{
                    String.valueOf(localId), String.valueOf(timestamp), String.valueOf(timestamp * 1000L)});
            if (cur != null) {
                if (cur.moveToFirst() && cur.getInt(0) <= 0) {
                    hasPoint = false;
                }
                cur.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hasPoint;
    }

    /**
     * Builds a MinuteData from the current row using the row's own stored minuteTimeStamp, whereas
     * getMinuteDataList passes a rounded value.
     */
    private MinuteData readMinuteData(Cursor cur) {
        return cur != null ? createMinuteData(cur, cur.getLong(cur.getColumnIndex("minuteTimeStamp"))) : null;
    }

    /**
     * Shared executor for every write in the class. A null params array selects the no-argument
     * execSQL. An SQLException is logged and becomes false, so callers learn of failure only
     * through the return value; exceptions of other types are not caught here.
     */
    private boolean execSqlWithArgs(SQLiteDatabase db, String sql, Object[] params) {
        boolean res = false;
        if (db != null) {
            try {
                if (params == null) {
                    db.execSQL(sql);
                } else {
                    db.execSQL(sql, params);
                }
                res = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Maps one minute row onto the MinuteData constructor's positional order, taking the timestamp
     * from the caller. Every column named here has to exist in the minute table; createTables adds
     * those an older table lacks. Returns null only for a null cursor.
     */
    private MinuteData createMinuteData(Cursor cur, long minuteTimeStamp) {
        return cur != null
                ? new MinuteData(minuteTimeStamp,
                cur.getInt(cur.getColumnIndex("wSteps")),
                cur.getInt(cur.getColumnIndex("rSteps")),
                cur.getInt(cur.getColumnIndex("distance")),
                cur.getInt(cur.getColumnIndex("sleepSecond")),
                cur.getInt(cur.getColumnIndex("sleepState")),
                cur.getInt(cur.getColumnIndex("calories")),
                cur.getDouble(cur.getColumnIndex("dcalories")),
                cur.getDouble(cur.getColumnIndex("skinTemperature")),
                cur.getInt(cur.getColumnIndex("heartRate")),
                cur.getInt(cur.getColumnIndex("isWear")),
                cur.getInt(cur.getColumnIndex("skin_touch")),
                cur.getInt(cur.getColumnIndex("acttype")),
                cur.getInt(cur.getColumnIndex("uv")),
                cur.getInt(cur.getColumnIndex("voc")),
                cur.getInt(cur.getColumnIndex("alcohol")),
                cur.getInt(cur.getColumnIndex("activitydata")),
                cur.getInt(cur.getColumnIndex("bphp")),
                cur.getInt(cur.getColumnIndex("bplp")),
                cur.getDouble(cur.getColumnIndex("bodytemp")),
                cur.getInt(cur.getColumnIndex("spo2")),
                cur.getDouble(cur.getColumnIndex("hrv")),
                cur.getDouble(cur.getColumnIndex("stress")),
                cur.getDouble(cur.getColumnIndex("atm")),
                cur.getDouble(cur.getColumnIndex("sweatsugar")),
                cur.getDouble(cur.getColumnIndex("lacticacid")),
                cur.getDouble(cur.getColumnIndex("glucose"))) : null;
    }

    /**
     * Writes one minute and returns whether a statement ran. bStored true refreshes only the sleep
     * fields of an existing row; bFromBLE true writes everything except the sleep columns;
     * otherwise every field is written and a newly inserted minute advances the last sync and data
     * times. The passed object is changed in place: its timestamp, sleep seconds and skin
     * temperature may be rewritten.
     */
    private boolean saveMinuteData(SQLiteDatabase db, MinuteData data, boolean bStored, boolean bFromBLE) {
        ClingSharedPreferenceUtil sp = ClingSharedPreferenceUtil.getInstance();
        // Fills the minute table name if setupTableNames has not, so hasMinuteTableName can pass
        // even while the other names are still empty.
        ensureMinuteTableName();
        boolean res = false;
        if (data != null && hasMinuteTableName()) {
            long lastValidMinute = DateUtils.getNowSeconds();
            // A timestamp in the future or at or below 1388505600 is replaced by the previous
            // saved minute plus 60. If that previous minute is unusable too, as it is at the start
            // of each batch chunk when it is 0, the row is skipped and true is returned, so the
            // skip does not mark the batch as failed. Example: previous minute 1600000020 and a
            // bad stamp give 1600000080.
            if (data.minuteTimestamp > lastValidMinute || data.minuteTimestamp < 1388505600L) {
                long last = lastMinuteTimestamp;
                if (last > lastValidMinute || last < 1388505600L) {
                    return true;
                }
                data.minuteTimestamp = last + 60L;
            }
            long timeStamp = data.minuteTimestamp;
            // Checked again because the substitute taken from the previous minute can still lie
            // past now.
            if (timeStamp <= lastValidMinute && timeStamp >= 1388505600L) {
                // lastMinuteTimestamp always takes the value rounded down to the minute, but the
                // row itself is moved only when the seconds part is above 30, and then to the next
                // minute. Example: 1600000005 is 45 seconds past 1599999960, so the row is saved
                // at 1600000020; 1599999990 is 30 seconds past, so lastMinuteTimestamp becomes
                // 1599999960 while the row keeps 1599999990.
                long rounded = lastMinuteTimestamp = timeStamp / 60L * 60L;
                if (timeStamp % 60L > 30L) {
                    data.minuteTimestamp = lastMinuteTimestamp = rounded + 60L;
                }
                // Sleep states 2, 3 and 4 count as a full 60 seconds and every other state as 0.
                // The sleep sum queries add sleepSecond values between 0 and 60, so their totals
                // are 60 times the number of matching minutes.
                int sleepState = data.sleepState;
                if (sleepState != 2 && sleepState != 3 && sleepState != 4) {
                    data.sleepSeconds = 0;
                } else {
                    data.sleepSeconds = 60;
                }
                // Skin temperature is clamped to 20..43 only for fresh data; the sleep-only path
                // below never writes temperature. getAverageSkinTemp uses the same two bounds, so
                // every clamped value falls inside its filter.
                if (!bStored) {
                    if (data.skinTemperature <= 20.0) {
                        data.skinTemperature = 20.0;
                    } else if (data.skinTemperature >= 43.0) {
                        data.skinTemperature = 43.0;
                    }
                }
                // Sleep-only refresh: an UPDATE of sleepSecond and sleepState on an existing row.
                // When no row exists for the minute nothing is written and false is returned,
                // which makes the whole batch report false.
                if (bStored) {
                    if (hasMinuteData(db, data.minuteTimestamp)) {
                        res = execSqlWithArgs(db, updateSleepSql,
                                new Object[]{data.sleepSeconds, data.sleepState, data.minuteTimestamp});
                    }
                } else {
                    // The existence check chooses UPDATE or REPLACE. Both statements place
                    // minuteTimeStamp last, the UPDATE in its WHERE clause and the REPLACE at the
                    // end of its column list, so one argument array serves either.
                    long minuteValue = data.minuteTimestamp;
                    // Device path: the NoSleep statements leave sleepSecond and sleepState out, so
                    // an existing row keeps its sleep data while a new row gets those columns'
                    // defaults of 0. MinuteData.count is bound to the calories column and
                    // MinuteData.calories to dcalories.
                    if (bFromBLE) {
                        res = execSqlWithArgs(db, hasMinuteData(db, minuteValue) ? updateMinuteNoSleepSql : replaceMinuteNoSleepSql,
                                new Object[]{
                                        data.walkSteps,
                                        data.runSteps,
                                        data.distance,
                                        data.count,
                                        data.calories,
                                        data.skinTemperature,
                                        data.heartRate,
                                        data.isWear,
                                        data.skinTouch,
                                        data.actType,
                                        data.uvIndex,
                                        data.voc,
                                        data.alcohol,
                                        data.activityData,
                                        data.bpHp,
                                        data.bpLp,
                                        data.bodyTemp,
                                        data.spo2,
                                        data.hrv,
                                        data.stress,
                                        data.atm,
                                        data.sweatSugar,
                                        data.lacticAcid,
                                        data.glucose,
                                        data.minuteTimestamp
                                });
                    } else {
                        // Full write. Only a minute that was not stored before updates the last
                        // sync and last data times in shared preferences, so rewriting old minutes
                        // does not move them.
                        String sql;
                        if (hasMinuteData(db, minuteValue)) {
                            sql = updateMinuteSql;
                        } else {
                            sql = replaceMinuteSql;
                            sp.setLastSyncTime(data.minuteTimestamp);
                            sp.setLastDataTime(data.minuteTimestamp);
                        }
                        // 27 values in the column order of replaceMinuteSql and updateMinuteSql,
                        // with the same binding of count to calories and calories to dcalories as
                        // the device path.
                        res = execSqlWithArgs(db, sql,
                                new Object[]{
                                        data.walkSteps,
                                        data.runSteps,
                                        data.distance,
                                        data.sleepSeconds,
                                        data.sleepState,
                                        data.count,
                                        data.calories,
                                        data.skinTemperature,
                                        data.heartRate,
                                        data.isWear,
                                        data.skinTouch,
                                        data.actType,
                                        data.uvIndex,
                                        data.voc,
                                        data.alcohol,
                                        data.activityData,
                                        data.bpHp,
                                        data.bpLp,
                                        data.bodyTemp,
                                        data.spo2,
                                        data.hrv,
                                        data.stress,
                                        data.atm,
                                        data.sweatSugar,
                                        data.lacticAcid,
                                        data.glucose,
                                        data.minuteTimestamp
                                });
                    }
                }
            }
        }
        return res;
    }

    /**
     * Builds only the minute table name with the same id rule as setupTableNames (1000 when
     * initType is 2, otherwise the device user id); unlike setupTableNames it sets the name
     * whatever the id's sign.
     */
    private void ensureMinuteTableName() {
        if (!hasMinuteTableName()) {
            minuteTableName = "MinuteData" + (ClingSdk.initType == 2 ? 1000 : DeviceState.getInstance().getUserId());
        }
    }

    /**
     * Maps a connection row: a nonzero connected value becomes true, period is the duration,
     * durationWeb the server duration, lon the longitude. Returns null only for a null cursor.
     */
    private AddressRecord readConnectionRecord(Cursor cur) {
        AddressRecord record;
        if (cur != null) {
            record = new AddressRecord();
            record.timeStamp = cur.getLong(cur.getColumnIndex("timestamp"));
            record.userId = cur.getInt(cur.getColumnIndex("userid"));
            record.connected = cur.getInt(cur.getColumnIndex("connected")) != 0;
            record.address = cur.getString(cur.getColumnIndex("address"));
            record.duration = cur.getLong(cur.getColumnIndex("period"));
            record.durationServer = cur.getLong(cur.getColumnIndex("durationWeb"));
            record.lat = cur.getDouble(cur.getColumnIndex("lat"));
            record.lng = cur.getDouble(cur.getColumnIndex("lon"));
            record.timezone = cur.getLong(cur.getColumnIndex("timezone"));
            record.clingId = cur.getString(cur.getColumnIndex("clingid"));
        } else {
            record = null;
        }
        return record;
    }

    /**
     * The integer flags repeatdaily, isoclock and isEnable become booleans by testing > 0, so any
     * positive value counts as set.
     */
    private PERIPHERAL_USER_REMINDER_CONTEXT readReminder(Cursor cur) {
        PERIPHERAL_USER_REMINDER_CONTEXT reminder = null;
        if (cur != null) {
            reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
            reminder.hour = cur.getInt(cur.getColumnIndex("hour"));
            reminder.minute = cur.getInt(cur.getColumnIndex("minute"));
            reminder.name = cur.getString(cur.getColumnIndex("name"));
            reminder.bRepeatDaily = cur.getInt(cur.getColumnIndex("repeatdaily")) > 0;
            reminder.isOclockAlarm = cur.getInt(cur.getColumnIndex("isoclock")) > 0;
            reminder.weekday = cur.getInt(cur.getColumnIndex("weekday"));
            reminder.isEnable = cur.getInt(cur.getColumnIndex("isEnable")) > 0;
        }
        return reminder;
    }

    /**
     * First reminder at this hour and minute, or null when none matches or the query fails.
     * addReminder uses it to choose between update and insert, since the reminder table has no key
     * on hour and minute.
     */
    private PERIPHERAL_USER_REMINDER_CONTEXT findReminder(int hour, int minute) {
        PERIPHERAL_USER_REMINDER_CONTEXT reminder = null;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where hour = %d AND minute = %d;", reminderTableName, hour, minute), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        reminder = readReminder(cur);
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return reminder;
    }

    /**
     * Maps a gps row to a TrackRecord, converting the stored timestamp back to seconds and
     * clamping a negative segment distance to 0. Every column read here has to exist; createTables
     * adds the band-workout and swim columns to older tables.
     */
    private TrackRecord readGpsPoint(Cursor cur) {
        TrackRecord gpsdm = null;
        if (cur != null) {
            gpsdm = new TrackRecord();
            gpsdm.lat = cur.getDouble(cur.getColumnIndex("lat"));
            gpsdm.lng = cur.getDouble(cur.getColumnIndex("lng"));
            long timestamp = cur.getLong(cur.getColumnIndex("timestamp"));
            gpsdm.timeStamp = timestamp;
            // stored in milliseconds
            if (timestamp > 1388505600000L) {
                gpsdm.timeStamp = timestamp / 1000L;
            }
            gpsdm.distance = cur.getFloat(cur.getColumnIndex("dis"));
            if (gpsdm.distance < 0.0F) {
                gpsdm.distance = 0.0F;
            }
            // totalDistance, altitude and steps come from the gogpsup columns that writeGpsPoint
            // fills; altitude is stored as a double and truncated to int here, so 12.9 reads as
            // 12.
            gpsdm.totalDistance = cur.getInt(cur.getColumnIndex("gogpsup_distance_km"));
            gpsdm.altitude = (int) cur.getDouble(cur.getColumnIndex("gogpsup_altitude"));
            gpsdm.steps = cur.getInt(cur.getColumnIndex("gogpsup_steps"));
            gpsdm.tracking = cur.getInt(cur.getColumnIndex("isTracking")) > 0;
            gpsdm.gpsType = cur.getInt(cur.getColumnIndex("gpstype"));
            gpsdm.heartRate = cur.getInt(cur.getColumnIndex("gogpsup_heartrate"));
            // The swim columns feed the wear fields; neither writeGpsPoint nor updateGpsPoint in
            // this class writes them, so they hold what the row already carried, 0 for columns
            // added later by createTables.
            gpsdm.wearLocationTime = cur.getLong(cur.getColumnIndex("swimtimeonelap"));
            gpsdm.wearStrength = cur.getInt(cur.getColumnIndex("swimstrokeonelap"));
            gpsdm.wearStatus = cur.getInt(cur.getColumnIndex("swimtype"));
            gpsdm.wearAsf = cur.getInt(cur.getColumnIndex("swimavgstrokefreqonelap"));
            gpsdm.wearMsf = cur.getInt(cur.getColumnIndex("swimmaxstrokefreqonelap"));
            gpsdm.wearSwo = cur.getInt(cur.getColumnIndex("swimswolfonelap"));
            gpsdm.wearAp = cur.getInt(cur.getColumnIndex("swimavgpaceonelap"));
            gpsdm.wearLi = cur.getInt(cur.getColumnIndex("swimlapindex"));
        }
        return gpsdm;
    }

    /**
     * Upsert by hour and minute: a reminder already stored at that time is changed through
     * updateReminder, otherwise a row is inserted. The reminder table has no unique key, so the
     * INSERT OR REPLACE always adds a row, and the findReminder check is what keeps times from
     * repeating. A null name is stored as an empty string.
     */
    public void addReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        if (reminder != null && hasTableNames()) {
            LogUtil.logInfo(TAG, "REMINDER: addReminder: " + reminder.toString());
            if (findReminder(reminder.hour, reminder.minute) != null) {
                LogUtil.logInfo(TAG, "REMINDER: updateReminder: " + reminder.toString());
                updateReminder(reminder);
            } else {
                LogUtil.logInfo(TAG, "REMINDER: addReminder(new): " + reminder.toString());
                SQLiteDatabase db = getWritableDatabase();
                execSqlWithArgs(db, replaceReminderSql,
                        new Object[]{
                                reminder.hour,
                                reminder.minute,
                                reminder.name == null ? "" : reminder.name,
                                reminder.bRepeatDaily ? 1 : 0,
                                reminder.isOclockAlarm ? 1 : 0,
                                reminder.weekday,
                                reminder.isEnable ? 1 : 0
                        });
            }
        }
    }

    /**
     * One session's points in ascending timestamp order; a non-positive localId or any error gives
     * an empty list, never null. The caller supplies the handle, so the read can share the
     * caller's transaction.
     */
    public ArrayList queryGpsPoints(SQLiteDatabase db, long localId) {
        ArrayList arrGPSDM = new ArrayList();
        if (localId > 0L && hasTableNames()) {
            try {
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp ASC;", gpsTableName, localId), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            AddressModel gpsdm = readGpsPoint(cur);
                            // With the global time filter on, points whose seconds timestamp is at
                            // or below 1388505600 or past now are dropped; continue inside a
                            // do-while jumps to moveToNext, so the loop still advances.
                            if (DisplayUtils.isGpsTimeFilterEnabled) {
                                long timestamp = gpsdm.timeStamp;
                                if (timestamp <= 1388505600L || timestamp > DateUtils.getNowSeconds()) {
                                    continue;
                                }
                            }
                            arrGPSDM.add(gpsdm);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrGPSDM;
    }

    /**
     * True only when a row with exactly this timestamp exists. A null handle, a timestamp at or
     * below 1388505600 or unset table names give false without any query. saveMinuteData uses it
     * to pick UPDATE over REPLACE.
     */
    public boolean hasMinuteData(SQLiteDatabase db, long timeStamp) {
        boolean res = false;
        if (db != null && timeStamp > 1388505600L && hasTableNames()) {
            String sql = "Select COUNT(*) from " + minuteTableName + " where minuteTimeStamp = " + timeStamp;
            try {
                Cursor cur = db.rawQuery(sql, null);
                if (cur != null) {
                    if (cur.moveToNext() && cur.getInt(0) > 0) {
                        res = true;
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Detailed health index of the day containing timeStamp, which must lie above 1388505600 and
     * not in the future. The key is DateUtils.getDayBeginSeconds, the same value
     * saveHealthIndexDetail writes, so any time of the day finds the day's row. Returns null when
     * absent or on any error.
     */
    public DailyHealthRecord getHealthIndexDetail(long timeStamp) {
        DailyHealthRecord todayRecord = null;
        if (timeStamp > 1388505600L && timeStamp <= DateUtils.getNowMillis() / 1000L && hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                long dayStart = DateUtils.getDayBeginSeconds(timeStamp);
                Cursor cur = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s where Time = %d;",
                        healthIndexTableName, dayStart), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        todayRecord = new DailyHealthRecord();
                        todayRecord.time = cur.getLong(cur.getColumnIndex("Time"));
                        todayRecord.level = cur.getInt(cur.getColumnIndex("Level"));
                        todayRecord.gender = cur.getInt(cur.getColumnIndex("Gender"));
                        todayRecord.age = cur.getInt(cur.getColumnIndex("Age"));
                        todayRecord.healthIndex = cur.getInt(cur.getColumnIndex("HealthIndex"));
                        todayRecord.heartRate = cur.getInt(cur.getColumnIndex("Heart"));
                        todayRecord.heartRateDetail.sleepPeakHr = cur.getInt(cur.getColumnIndex("SPHRI"));
                        todayRecord.heartRateDetail.restingHr = cur.getInt(cur.getColumnIndex("RHR"));
                        todayRecord.heartRateDetail.restingHrIndex = cur.getInt(cur.getColumnIndex("RHRI"));
                        todayRecord.heartRateDetail.restingHrGrade = cur.getInt(cur.getColumnIndex("RHRG"));
                        todayRecord.heartRateDetail.fatBurnHr = cur.getInt(cur.getColumnIndex("FHRM"));
                        todayRecord.heartRateDetail.fatBurnHrIndex = cur.getInt(cur.getColumnIndex("FHRI"));
                        todayRecord.heartRateDetail.fatBurnHrGrade = cur.getInt(cur.getColumnIndex("FHRG"));
                        todayRecord.heartRateDetail.cardioHr = cur.getInt(cur.getColumnIndex("BHRM"));
                        todayRecord.heartRateDetail.cardioHrIndex = cur.getInt(cur.getColumnIndex("BHRI"));
                        todayRecord.heartRateDetail.cardioHrGrade = cur.getInt(cur.getColumnIndex("BHRG"));
                        todayRecord.heartRateDetail.sportHr = cur.getInt(cur.getColumnIndex("SHRM"));
                        todayRecord.heartRateDetail.sportHrIndex = cur.getInt(cur.getColumnIndex("SHRI"));
                        todayRecord.heartRateDetail.sportHrGrade = cur.getInt(cur.getColumnIndex("SHRG"));
                        todayRecord.heartRateDetail.maxHr = cur.getInt(cur.getColumnIndex("MHRM"));
                        todayRecord.heartRateDetail.maxHrIndex = cur.getInt(cur.getColumnIndex("MHRI"));
                        todayRecord.heartRateDetail.maxHrGrade = cur.getInt(cur.getColumnIndex("MHRG"));
                        todayRecord.temperature = cur.getInt(cur.getColumnIndex("Temp2"));
                        todayRecord.temperatureDetail.avgTemp = cur.getFloat(cur.getColumnIndex("AVGT"));
                        // The eleven temperature columns fill tempBuckets indexes 0 to 10 in the
                        // same order saveHealthIndexDetail writes them.
                        todayRecord.temperatureDetail.tempBuckets[0] = cur.getFloat(cur.getColumnIndex("TLt27H"));
                        todayRecord.temperatureDetail.tempBuckets[1] = cur.getFloat(cur.getColumnIndex("T27_28H"));
                        todayRecord.temperatureDetail.tempBuckets[2] = cur.getFloat(cur.getColumnIndex("T28_29H"));
                        todayRecord.temperatureDetail.tempBuckets[3] = cur.getFloat(cur.getColumnIndex("T29_30H"));
                        todayRecord.temperatureDetail.tempBuckets[4] = cur.getFloat(cur.getColumnIndex("T30_31H"));
                        todayRecord.temperatureDetail.tempBuckets[5] = cur.getFloat(cur.getColumnIndex("T31_34H"));
                        todayRecord.temperatureDetail.tempBuckets[6] = cur.getFloat(cur.getColumnIndex("T34_35H"));
                        todayRecord.temperatureDetail.tempBuckets[7] = cur.getFloat(cur.getColumnIndex("T35_36H"));
                        todayRecord.temperatureDetail.tempBuckets[8] = cur.getFloat(cur.getColumnIndex("T36_37H"));
                        todayRecord.temperatureDetail.tempBuckets[9] = cur.getFloat(cur.getColumnIndex("T37_38H"));
                        todayRecord.temperatureDetail.tempBuckets[10] = cur.getFloat(cur.getColumnIndex("TGt38H"));
                        todayRecord.sleep = cur.getInt(cur.getColumnIndex("Sleep"));
                        todayRecord.sleepDetail.sleepTime = cur.getLong(cur.getColumnIndex("SLT"));
                        todayRecord.sleepDetail.sleepGoal = cur.getLong(cur.getColumnIndex("SLG"));
                        todayRecord.sleepDetail.lightSleep = cur.getLong(cur.getColumnIndex("LSL"));
                        todayRecord.sleepDetail.deepSleep = cur.getLong(cur.getColumnIndex("DSL"));
                        todayRecord.step = cur.getInt(cur.getColumnIndex("Step"));
                        todayRecord.sportDetail.sportValue = cur.getInt(cur.getColumnIndex("SP"));
                        todayRecord.sportDetail.sportGoal = cur.getInt(cur.getColumnIndex("SPG"));
                        todayRecord.calories = cur.getInt(cur.getColumnIndex("Cal"));
                        todayRecord.calorieDetail.calorieTotal = cur.getInt(cur.getColumnIndex("CM"));
                        todayRecord.calorieDetail.calorieConsumed = cur.getInt(cur.getColumnIndex("CS"));
                        todayRecord.calorieDetail.calorieGoal = cur.getInt(cur.getColumnIndex("CSG"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return todayRecord;
    }

    /**
     * Same day-start key and time checks as getHealthIndexDetail, read from the summary table,
     * which holds only level and index.
     */
    public TimeLevelIndex getHealthIndexSummary(long timeStamp) {
        TimeLevelIndex summary = null;
        if (timeStamp > 1388505600L && timeStamp <= DateUtils.getNowMillis() / 1000L && hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                long dayStart = DateUtils.getDayBeginSeconds(timeStamp);
                Cursor cur = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s where Time = %d;",
                        healthIndexSummaryTableName, dayStart), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        summary = new TimeLevelIndex();
                        summary.time = cur.getLong(cur.getColumnIndex("Time"));
                        summary.level = cur.getInt(cur.getColumnIndex("Level"));
                        summary.index = cur.getInt(cur.getColumnIndex("HealthIndex"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return summary;
    }

    /**
     * Rows from the start of startTime's day through endTime itself; endTime is not moved to a day
     * boundary. Returns null, not an empty list, when nothing matches.
     */
    public ArrayList getHealthIndexSummaries(long startTime, long endTime) {
        ArrayList healthList = null;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                long dayStart = DateUtils.getDayBeginSeconds(startTime);
                Cursor cur = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s WHERE Time BETWEEN %d AND %d;",
                        healthIndexSummaryTableName, dayStart, endTime), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            TimeLevelIndex summary = new TimeLevelIndex();
                            summary.time = cur.getLong(cur.getColumnIndex("Time"));
                            summary.level = cur.getInt(cur.getColumnIndex("Level"));
                            summary.index = cur.getInt(cur.getColumnIndex("HealthIndex"));
                            if (healthList == null) {
                                healthList = new ArrayList();
                            }
                            healthList.add(summary);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return healthList;
    }

    /**
     * True when a trail row with this GPS id exists; ids of 0 or below are never looked up and
     * give false.
     */
    public boolean hasTrailRecord(int gpsId) {
        boolean res = false;
        if (hasTableNames() && gpsId > 0) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT count(*) FROM %s WHERE nGpsId = %d;", trailTableName, gpsId), null);
                if (cur != null) {
                    if (cur.moveToFirst() && cur.getInt(0) > 0) {
                        res = true;
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Same LIMIT 0 read as getColumnList, since only the column names are needed. Any error,
     * including a missing table, gives false, so createTables then tries an ALTER that fails
     * quietly through execSql.
     */
    public boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean isColumnExists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                isColumnExists = true;
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "checkColumnExists1..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isColumnExists;
    }

    /**
     * Counts the rows getHealthIndexSummaries would return for the same bounds, with the same
     * day-start shift of startTime only.
     */
    public int countHealthIndexSummaries(long startTime, long endTime) {
        int recordCount = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                long dayStart = DateUtils.getDayBeginSeconds(startTime);
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE Time BETWEEN %d AND %d;",
                        healthIndexSummaryTableName, dayStart, endTime), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Empties the contact table. execSQL is called directly, so unlike clearReminders an SQL error
     * reaches the caller.
     */
    public void clearContacts() {
        if (hasTableNames()) {
            getWritableDatabase().execSQL(String.format(Locale.US, "DELETE FROM %s;", contactTableName));
        }
    }

    public void clearReminders() {
        if (hasTableNames()) {
            execSql(getWritableDatabase(), String.format(Locale.US, "DELETE FROM %s", reminderTableName));
        }
    }

    /**
     * Newest connection record strictly after timestamp, or null when there is none or the handle
     * cannot be opened.
     */
    public AddressRecord getLastConnectionRecordAfter(long timestamp) {
        AddressRecord record = null;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            if (db != null) {
                String strSql = String.format(Locale.US,
                        "SELECT * FROM %s where timestamp > %d Order By timestamp Desc Limit 1;",
                        connectionTableName, timestamp);
                try {
                    Cursor cur = db.rawQuery(strSql, null);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            record = readConnectionRecord(cur);
                        }
                        cur.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return record;
    }

    /**
     * Removes only rows flagged isoclock; every other reminder stays.
     */
    public void deleteOclockReminders() {
        if (hasTableNames()) {
            execSql(getWritableDatabase(), String.format(Locale.US, "DELETE FROM %s WHERE isoclock > 0", reminderTableName));
        }
    }

    /**
     * Sums sleepSecond over minutes with sleepState 3 in the inclusive range. Since saveMinuteData
     * stores 60 for each such minute, 45 matching minutes give 2700. Returns 0 on error or while
     * table names are unset.
     */
    public int sumDeepSleepSeconds(long startTime, long endTime) {
        SQLiteDatabase db = getReadableDatabase();
        int ttlSleepSeconds = 0;
        if (hasTableNames()) {
            try {
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(sleepSecond) FROM %s WHERE  sleepSecond <= 60  And sleepSecond >= 0 AND sleepState = 3 AND minuteTimeStamp BETWEEN ? AND ?;",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ttlSleepSeconds = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ttlSleepSeconds;
    }

    /**
     * Deletes every row at the reminder's hour and minute, whatever its other fields.
     */
    public void deleteReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        if (reminder != null && hasTableNames()) {
            execSql(getWritableDatabase(), String.format(Locale.US, "DELETE FROM %s WHERE hour = %d AND minute = %d",
                    reminderTableName, reminder.hour, reminder.minute));
        }
    }

    /**
     * Looks for a table of that name, trimmed, in sqlite_master. A null name, null cursor or query
     * error gives false. The name is placed inside the SQL string literal rather than bound.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        LogUtil.logInfo(TAG, "check table existing for (%s)", tableName);
        if (tableName == null) {
            return false;
        }
        Cursor cursor;
        boolean exists;
        try {
            cursor = db.rawQuery("select count(*) as c from sqlite_master where type ='table' and name ='"
                    + tableName.trim() + "' ", null);
            if (cursor == null) {
                return false;
            }
            exists = cursor.moveToNext() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            return false;
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * As sumDeepSleepSeconds but for sleepState 2; getAverageHeartRate uses a positive result here
     * to choose its sleep-based query.
     */
    public int sumLightSleepSeconds(long startTime, long endTime) {
        int ttlSleepSeconds = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(sleepSecond) FROM %s WHERE  sleepSecond <= 60  And sleepSecond >= 0 AND sleepState = 2 AND minuteTimeStamp BETWEEN ? AND ?;",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ttlSleepSeconds = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ttlSleepSeconds;
    }

    /**
     * Deletes every session overlapping the range, that is ending at or after startTime and
     * starting at or before endTime. With a range S..S+1000 it removes a session S-100..S+100 and
     * one S+900..S+1500. Nothing happens unless startTime is above 1388505600, endTime is not in
     * the future and endTime > startTime.
     */
    public void deleteSportRecords(long startTime, long endTime) {
        if (hasTableNames() && startTime > 1388505600L && endTime <= DateUtils.getNowSeconds() && endTime > startTime) {
            try {
                getWritableDatabase().execSQL(String.format(Locale.US,
                        "DELETE FROM %s WHERE endTime >= %d AND startTime <= %d;", sportTableName, startTime, endTime));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums sleepSecond over every minute in range whatever its state, so state-4 minutes are
     * counted here although countSleepMinutes leaves them out.
     */
    public int sumSleepSeconds(long startTime, long endTime) {
        int ttlSleepSeconds = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(sleepSecond) FROM %s WHERE sleepSecond <= 60 And sleepSecond >= 0 AND  minuteTimeStamp BETWEEN ? AND ?;",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ttlSleepSeconds = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ttlSleepSeconds;
    }

    /**
     * Same overlap rule and guards as deleteSportRecords, limited to one sporttype.
     */
    public void deleteSportRecordsByType(long startTime, long endTime, int sportType) {
        if (hasTableNames() && startTime > 1388505600L && endTime <= DateUtils.getNowSeconds() && endTime > startTime) {
            try {
                getWritableDatabase().execSQL(String.format(Locale.US,
                        "DELETE FROM %s WHERE endTime >= %d AND startTime <= %d AND sporttype = %d;",
                        sportTableName, startTime, endTime, sportType));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts minutes in range with sleepState 2 or 3 and sleepSecond 0..60; the result is a number
     * of minutes, not seconds.
     */
    public int countSleepMinutes(long startTime, long endTime) {
        int ttlMinutes = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE  sleepSecond <= 60  And sleepSecond >= 0 AND (sleepState = 2 OR sleepState = 3) AND minuteTimeStamp BETWEEN ? AND ?;",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ttlMinutes = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ttlMinutes;
    }

    /**
     * Writes the record with uploaded 0, so getUnuploadedConnectionRecords returns it later; a
     * record with the same timestamp is replaced.
     */
    public void insertConnectionRecord(SQLiteDatabase db, AddressRecord rawTcm) {
        writeConnectionRecord(db, rawTcm, false);
    }

    /**
     * Newest trail of the given type with fDistance above 500, or null. LIMIT 1 means the loop
     * body runs at most once.
     */
    public SportSummary getLastTrailRecordByType(int trailType) {
        SportSummary record = null;
        if (hasTableNames()) {
            try {
                String strSql = String.format(Locale.US,
                        "SELECT * FROM %s where nTrailType == %d and fDistance > 500 Order By lStartTime Desc Limit 1;",
                        trailTableName, trailType);
                Cursor cur = getReadableDatabase().rawQuery(strSql, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            if (record == null) {
                                record = new SportSummary();
                            }
                            record.gpsId = cur.getInt(cur.getColumnIndex("nGpsId"));
                            record.startTime = cur.getLong(cur.getColumnIndex("lStartTime"));
                            record.endTime = cur.getLong(cur.getColumnIndex("lEndTime"));
                            record.totalDistance = cur.getFloat(cur.getColumnIndex("fDistance"));
                            record.totalCalories = cur.getFloat(cur.getColumnIndex("fCalories"));
                            // The nRunDis and lRunTime columns are carried in the totalSleepTime
                            // and wakeUpTimes fields of SportSummary; lRunTime is narrowed to int.
                            record.totalSleepTime = cur.getInt(cur.getColumnIndex("nRunDis"));
                            record.wakeUpTimes = (int) cur.getLong(cur.getColumnIndex("lRunTime"));
                            record.trailType = cur.getInt(cur.getColumnIndex("nTrailType"));
                            record.weatherType = cur.getInt(cur.getColumnIndex("nWeatherType"));
                            record.highTemp = cur.getInt(cur.getColumnIndex("nHighTemp"));
                            record.lowTemp = cur.getInt(cur.getColumnIndex("nLowTemp"));
                            LogUtil.logInfo(TAG, "pace running type tam is: " + record.toString());
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return record;
    }

    /**
     * REPLACE keyed on timestamp, the table's primary key, so writing a record again overwrites
     * the whole row including its uploaded flag. A null address or id is stored as an empty
     * string. The caller owns the handle and any transaction.
     */
    public void writeConnectionRecord(SQLiteDatabase db, AddressRecord rawTcm, boolean uploadTcm) {
        if (hasTableNames() && db != null && rawTcm != null) {
            try {
                execSqlWithArgs(db, replaceConnectionSql,
                        new Object[]{
                                rawTcm.timeStamp,
                                rawTcm.userId,
                                rawTcm.connected ? 1 : 0,
                                rawTcm.address == null ? "" : rawTcm.address,
                                rawTcm.duration,
                                rawTcm.durationServer,
                                rawTcm.lat,
                                rawTcm.lng,
                                rawTcm.timezone,
                                rawTcm.clingId != null ? rawTcm.clingId : "",
                                uploadTcm ? 1 : 0
                        });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns {high, low} from the newest minute whose bphp and bplp both lie in 1..255, or {0,
     * 0}. By default the window is the lastSeconds before the newest stored minute, not before
     * now: newest minute 1600003600 and 3600 give (1600000000, 1600003600]. today switches to
     * today's start through now, but nothing is read unless some valid minute exists.
     */
    public int[] getLatestBloodPressure(int lastSeconds, boolean today) {
        int[] bloodPressure = new int[2];
        long endTime = getLatestMinuteTimestamp();
        if (endTime > 1388505600L && hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                long startTime = endTime - lastSeconds;
                if (today) {
                    startTime = DateUtils.getTodayBeginSeconds();
                    endTime = DateUtils.getNowSeconds();
                }
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d And bphp >0 And bphp <=255 And bplp >0 And bplp <=255 Order By minuteTimeStamp Desc Limit 1;",
                        minuteTableName, startTime, endTime), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        bloodPressure[0] = cur.getInt(cur.getColumnIndex("bphp"));
                        bloodPressure[1] = cur.getInt(cur.getColumnIndex("bplp"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return bloodPressure;
    }

    /**
     * Merges each incoming record with the stored one of the same timestamp, then writes the whole
     * list in one transaction. Stored records are read through getConnectionRecord before the
     * transaction starts. A single failed write is logged by execSqlWithArgs and the others still
     * commit. A null or empty list does nothing.
     */
    public void saveConnectionRecords(ArrayList arrTcm, boolean uploadTcm) {
        if (arrTcm != null && arrTcm.size() > 0) {
            ArrayList merged = new ArrayList();
            for (Object obj : arrTcm) {
                AddressRecord record = (AddressRecord) obj;
                AddressRecord stored = getConnectionRecord(record.timeStamp);
                // Merge rules: the server duration always comes from the incoming record; the
                // address only fills a null stored address; a non-positive stored user id takes
                // the incoming id or, failing that, the device user id. Duration is replaced
                // unless keepLongerPeriod is set, when the larger wins: stored 300 and incoming
                // 120 keep 300.
                if (stored != null) {
                    stored.durationServer = record.durationServer;
                    if (stored.address == null) {
                        stored.address = record.address;
                    }
                    if (stored.userId <= 0) {
                        int userId = record.userId;
                        if (userId <= 0) {
                            userId = DeviceState.getInstance().getUserId();
                        }
                        stored.userId = userId;
                    }
                    if (!record.keepLongerPeriod) {
                        stored.duration = record.duration;
                    } else if (stored.duration < record.duration) {
                        stored.duration = record.duration;
                    }
                    record = stored;
                }
                merged.add(record);
            }
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                try {
                    db.beginTransaction();
                    for (Object obj : merged) {
                        writeConnectionRecord(db, (AddressRecord) obj, uploadTcm);
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Largest voc within lastSeconds before the newest stored minute, not before now; 0 when no
     * minute exists or on error. Newest minute 1600003600 and lastSeconds 600 cover (1600003000,
     * 1600003600].
     */
    public int getMaxVocSince(int lastSeconds) {
        long nowSeconds = getLatestMinuteTimestamp();
        int recordValue = 0;
        if (nowSeconds > 1388505600L && hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT voc FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By voc Desc Limit 1;",
                        minuteTableName, nowSeconds - lastSeconds, nowSeconds), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordValue = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordValue;
    }

    /**
     * REPLACE keyed on id, so a contact with the same id overwrites the old one. The fields map to
     * differently named columns: number to phone, comment to relation, name to myname, related to
     * contact.
     */
    public void addContactModel(ContactInfo contact) {
        if (contact != null && hasTableNames()) {
            execSqlWithArgs(getReadableDatabase(), replaceContactSql,
                    new Object[]{
                            contact.id,
                            contact.avatar,
                            contact.number,
                            contact.comment,
                            contact.name,
                            contact.related,
                            contact.onOff ? 1 : 0
                    });
        }
    }

    /**
     * Newest minute timestamp above 1388505600 and not after now, or 0. getLatestBloodPressure and
     * getMaxVocSince measure their windows back from this value.
     */
    public long getLatestMinuteTimestamp() {
        long timestamp = 0L;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Desc Limit ?;",
                        minuteTableName, 1388505600L, DateUtils.getNowMillis() / 1000L), new String[]{String.valueOf(1)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        timestamp = cur.getLong(cur.getColumnIndex("minuteTimeStamp"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return timestamp;
    }

    /**
     * Writes all day records in one transaction. Failed single writes are swallowed by
     * execSqlWithArgs and the rest commit; an exception of another kind, such as a
     * ClassCastException from a wrong element type, propagates after endTransaction has rolled the
     * whole batch back.
     */
    public void saveDaySummaries(ArrayList arrHealthDataRet) {
        if (arrHealthDataRet != null && arrHealthDataRet.size() > 0 && hasTableNames()) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Object dayModel : arrHealthDataRet) {
                    writeDaySummary(db, (HealthRecord) dayModel);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the shared instance with a new helper, which reruns setupTableNames for the current
     * user id and so repoints the static names and SQL for every caller. The old helper stays open
     * unless closeDatabase was called on it.
     */
    public void resetInstance() {
        InstanceHolder.reset();
    }

    /**
     * Largest uv in (startTime, endTime]; the LIMIT value 1 is bound as a parameter.
     */
    public int getMaxUv(long startTime, long endTime) {
        int recordValue = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By uv Desc Limit ?;",
                        minuteTableName, startTime, endTime), new String[]{String.valueOf(1)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordValue = cur.getInt(cur.getColumnIndex("uv"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordValue;
    }

    /**
     * 35 values in replaceDaySummarySql order; REPLACE keyed on daybeginTime keeps one row per
     * day. beginTime and three calorie values are cast to int before binding, so 1234.9 calories
     * are stored as 1234.
     */
    public void writeDaySummary(SQLiteDatabase db, HealthRecord daymodel) {
        if (daymodel != null && hasTableNames()) {
            LogUtil.logInfo(TAG, replaceDaySummarySql);
            execSqlWithArgs(db, replaceDaySummarySql,
                    new Object[]{
                            (int) daymodel.beginTime,
                            (int) daymodel.caloriesTotal,
                            daymodel.distanceTotal,
                            daymodel.heartRate,
                            daymodel.restStepTotal,
                            daymodel.wearStepTotal,
                            daymodel.stepTotal,
                            daymodel.sleepTotal,
                            daymodel.skinTemperature,
                            daymodel.wakeupTimes,
                            daymodel.sleepEfficiency,
                            (int) daymodel.caloriesSport,
                            (int) daymodel.caloriesMetabolism,
                            daymodel.sportsTimeTotal,
                            daymodel.activityName,
                            daymodel.uv,
                            daymodel.bpLowPressure,
                            daymodel.bpHighPressure,
                            daymodel.bpHeartRate,
                            daymodel.bpTime,
                            daymodel.bpCount,
                            daymodel.weight,
                            daymodel.bodyFat,
                            daymodel.manualFlag,
                            daymodel.bsTime,
                            daymodel.bsCount,
                            daymodel.clingId,
                            daymodel.bodyTemperature,
                            daymodel.sweatSugarLast,
                            daymodel.bloodSugar,
                            daymodel.lacticAcidLast,
                            daymodel.spo2Last,
                            daymodel.hrvLast,
                            daymodel.stressLast,
                            daymodel.atmLast
                    });
        }
    }

    /**
     * Closes the helper's open database; a later get*Database call opens it again.
     */
    public void closeDatabase() {
        close();
    }

    /**
     * Largest uv within the last lastMinutes minutes counted from now: 30 gives the window (now -
     * 1800, now].
     */
    public int getRecentMaxUv(int lastMinutes) {
        int recordValue = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                long nowSeconds = DateUtils.getNowSeconds();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT uv FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By uv Desc Limit ?;",
                        minuteTableName, nowSeconds - lastMinutes * 60, nowSeconds), new String[]{String.valueOf(1)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordValue = cur.getInt(cur.getColumnIndex("uv"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordValue;
    }

    /**
     * Saves device-received minutes with bFromBLE set while holding syncLock, then wakes one
     * thread waiting on that lock. Sleep columns of existing minutes are left as stored on this
     * path.
     */
    public boolean saveMinuteDataRaw(ArrayList lstRets) {
        synchronized (syncLock) {
            boolean res = saveMinuteDataBatch(lstRets, false, true);
            syncLock.notify();
            return res;
        }
    }

    /**
     * Creates every per-user table if absent, then brings tables made by older layouts up to date
     * by adding each missing column one at a time, and finally moves any legacy GPS table. Each
     * step goes through execSql or columnExists, which swallow errors, so one failing statement
     * does not stop the rest. Does nothing while table names are unset.
     */
    public void createTables(SQLiteDatabase db) {
        if (hasTableNames()) {
            // minuteTimeStamp is the primary key, so each minute has at most one row and the
            // REPLACE statements overwrite by minute.
            String strMinuteTable = "CREATE TABLE IF NOT EXISTS " + minuteTableName
                    + "(minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0,wSteps INTEGER DEFAULT 0,rSteps integer  DEFAULT 0,distance integer  DEFAULT 0,sleepSecond integer  DEFAULT 0,sleepState integer DEFAULT 0,calories integer  DEFAULT 0,dcalories double  DEFAULT 0,skinTemperature Double,heartRate integer,isWear integer,skin_touch integer DEFAULT 0,acttype integer DEFAULT 0,uv integer DEFAULT 0,voc integer DEFAULT 0,alcohol integer DEFAULT 0,activitydata integer DEFAULT 0,bphp integer DEFAULT 0,bplp integer DEFAULT 0,bodytemp Double,spo2 integer DEFAULT 0,hrv Double DEFAULT 0,stress Double DEFAULT 0,atm Double DEFAULT 0,sweatsugar Double DEFAULT 0,lacticacid Double DEFAULT 0,glucose Double DEFAULT 0)";
            String rowTableStr = "CREATE TABLE IF NOT EXISTS " + minuteRowTableName
                    + "(minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0,wSteps INTEGER DEFAULT 0,rSteps integer  DEFAULT 0,distance integer  DEFAULT 0,sleepSecond integer  DEFAULT 0,sleepState integer DEFAULT 0,calories integer  DEFAULT 0,dcalories double  DEFAULT 0,skinTemperature Double,heartRate integer,isWear integer,skin_touch integer DEFAULT 0,acttype integer DEFAULT 0,uv integer DEFAULT 0,activitydata integer DEFAULT 0)";
            // Sport sessions are keyed on (startTime, sporttype), so two types may start at the
            // same second without replacing each other.
            String strSportTable = "CREATE TABLE IF NOT EXISTS " + sportTableName
                    + "(startTime integer  NOT NULL  DEFAULT 0,endTime integer  NOT NULL  DEFAULT 0,sporttype integer  NOT NULL  DEFAULT 0,totalWSteps integer  DEFAULT 0,totalRSteps integer DEFAULT 0,totalSteps integer  DEFAULT 0,wakeUpTimes integer DEFAULT 0,totalCalories integer  DEFAULT 0,avgSkinTemperature Float  DEFAULT 0,totalSleepTime integer  DEFAULT 0,totalDistance integer  DEFAULT 0,activityComment Varchar DEFAULT NO,uv integer DEFAULT 0,avghr integer DEFAULT 0,gpsid integer DEFAULT 0,trailtype INTEGER DEFAULT 0,Primary Key(startTime, sporttype))";
            String strDayTotalTable = "CREATE TABLE IF NOT EXISTS " + dayTotalTableName
                    + "(daybeginTime integer  NOT NULL  PRIMARY KEY DEFAULT 0,caloriesTotal integer DEFAULT 0,distanceTotal integer  DEFAULT 0,heartRate integer  DEFAULT 0,rstepTotal integer  DEFAULT 0,wstepTotal integer  DEFAULT 0,stepTotal integer DEFAULT 0,sleepTotal integer  DEFAULT 0,skinTemperature Float  DEFAULT 0,wakeupTimes integer  DEFAULT 0,sleepEfficent Float DEFAULT 0,caloriesSport integer  DEFAULT 0,caloriesMetablism integer  DEFAULT 0,acttype integer DEFAULT 0,uv integer DEFAULT 0,sportsTimeTotal integer  DEFAULT 0,bplp integer  DEFAULT 0,bphp integer  DEFAULT 0,bphr integer  DEFAULT 0,bptime integer  DEFAULT 0,bpcount integer  DEFAULT 0,bsweight double DEFAULT 0,bsbodyfat double DEFAULT 0,bsismanual integer DEFAULT 0,bstime long DEFAULT 0,bscount integer DEFAULT 0,clingid Varchar DEFAULT null,bodytemp double DEFAULT 0,sweatsugar double DEFAULT 0,bloodsugar double DEFAULT 0,lacticacid double DEFAULT 0,spo2 integer DEFAULT 0,hrv double DEFAULT 0,stress double DEFAULT 0,atm double DEFAULT 0)";
            String strContactTable = "CREATE TABLE IF NOT EXISTS " + contactTableName
                    + "(id integer NOT NULL PRIMARY KEY DEFAULT 1,avatar Varchar DEFAULT null,phone Varchar  DEFAULT null,relation Varchar  DEFAULT null,myname Varchar  DEFAULT null,contact Varchar  DEFAULT null,onoff integer  DEFAULT 0)";
            String strTrailTable = "CREATE TABLE IF NOT EXISTS " + trailTableName
                    + "(nGpsId INTEGER NOT NULL PRIMARY KEY DEFAULT 0,lStartTime INTEGER DEFAULT 0,lEndTime INTEGER  DEFAULT 0,fCalories Float  DEFAULT 0,fDistance Float  DEFAULT 0,nRunDis INTEGER  DEFAULT 0,lRunTime Long  DEFAULT 0,fPace Float  DEFAULT 0,bUploadFlag Boolean DEFAULT false,bGPSUploadFlag Boolean DEFAULT false,nTrailType INTEGER DEFAULT 0,nWeatherType INTEGER DEFAULT 0,nHighTemp INTEGER DEFAULT -99,nLowTemp INTEGER DEFAULT -99,nWorkoutId INTEGER DEFAULT 0,nGOGPSBodyState INTEGER DEFAULT 1,nGOGPSBreathState INTEGER DEFAULT 1,nPoints INTEGER DEFAULT 0,nNumInType INTEGER DEFAULT 0,swimtotallaps INTEGER DEFAULT 0,swimtotalstrokes INTEGER DEFAULT 0,swimtype INTEGER DEFAULT 0,swimavgstrokefreq INTEGER DEFAULT 0,swimmaxstrokefreq INTEGER DEFAULT 0,swimavgswolf INTEGER DEFAULT 0)";
            // GPS points are keyed on (timestamp, localid); writeGpsPoint stores the timestamp in
            // milliseconds.
            String strGPSTable = "CREATE TABLE IF NOT EXISTS " + gpsTableName
                    + "(timestamp LONG NOT NULL DEFAULT 0,gpsid LONG  DEFAULT 0,localid LONG NOT NULL DEFAULT 0,lng DOUBLE  DEFAULT 0,lat DOUBLE  DEFAULT 0,dis Float  DEFAULT 0,isTracking INTEGER DEFAULT 1,gpstype INTEGER DEFAULT 0,Primary Key(timestamp, localid))";
            String strHealthIndexTable = "CREATE TABLE IF NOT EXISTS " + healthIndexTableName
                    + " (Time integer NOT NULL  PRIMARY KEY DEFAULT 0,Level integer DEFAULT 0,Gender integer DEFAULT 0,Age integer DEFAULT 0,HealthIndex integer DEFAULT 0,Heart integer DEFAULT 0,SPHRI integer DEFAULT 0,RHR integer DEFAULT 0,RHRI integer DEFAULT 0,RHRG integer DEFAULT 0,FHRM integer DEFAULT 0,FHRI integer DEFAULT 0,FHRG integer DEFAULT 0,BHRM integer DEFAULT 0,BHRI integer DEFAULT 0,BHRG integer DEFAULT 0,SHRM integer DEFAULT 0,SHRI integer DEFAULT 0,SHRG integer DEFAULT 0,MHRM integer DEFAULT 0,MHRI integer DEFAULT 0,MHRG integer DEFAULT 0,Temp2 integer DEFAULT 0,AVGT Float DEFAULT 0,TLt27H Float DEFAULT 0,T27_28H Float DEFAULT 0,T28_29H Float DEFAULT 0,T29_30H Float DEFAULT 0,T30_31H Float DEFAULT 0,T31_34H Float DEFAULT 0,T34_35H Float DEFAULT 0,T35_36H Float DEFAULT 0,T36_37H Float DEFAULT 0,T37_38H Float DEFAULT 0,TGt38H Float DEFAULT 0,Sleep Integer DEFAULT 0,SLT Long DEFAULT 0,SLG Long DEFAULT 0,LSL Long DEFAULT 0,DSL Long DEFAULT 0,Step Integer DEFAULT 0,SP Integer DEFAULT 0,SPG Integer DEFAULT 0,Cal Integer DEFAULT 0,CM Integer DEFAULT 0,CS Integer DEFAULT 0,CSG Integer DEFAULT 0)";
            String strHealthIndexSummaryTable = "CREATE TABLE IF NOT EXISTS " + healthIndexSummaryTableName
                    + " (Time integer NOT NULL  PRIMARY KEY DEFAULT 0,Level integer DEFAULT 0,HealthIndex integer DEFAULT 0)";
            // The reminder table has no primary key; one row per hour and minute is kept only by
            // addReminder's lookup.
            String strReminderTable = "CREATE TABLE IF NOT EXISTS " + reminderTableName
                    + " (hour integer DEFAULT 0,minute integer DEFAULT 0,name Varchar,repeatdaily Integer DEFAULT 1,isoclock Integer DEFAULT 0,weekday Integer DEFAULT 0,isEnable Integer DEFAULT 1)";
            // timestamp is the connection table's key; uploaded starts at 0 for rows written
            // without the flag.
            String strConnectionTable = "CREATE TABLE IF NOT EXISTS " + connectionTableName
                    + " (timestamp long PRIMARY KEY DEFAULT 0,userid integer DEFAULT 0,connected long DEFAULT 0,address Varchar DEFAULT NULL,period Integer DEFAULT 0,durationWeb Integer DEFAULT 0,lat double DEFAULT 0,lon double DEFAULT 0,clingid Varchar DEFAULT NULL,timezone long DEFAULT 0,uploaded Integer DEFAULT 0)";
            try {
                execSql(db, strMinuteTable);
                execSql(db, rowTableStr);
                execSql(db, strSportTable);
                execSql(db, strDayTotalTable);
                execSql(db, strContactTable);
                execSql(db, strTrailTable);
                execSql(db, strGPSTable);
                execSql(db, strHealthIndexTable);
                execSql(db, strHealthIndexSummaryTable);
                execSql(db, strReminderTable);
                execSql(db, strConnectionTable);

                // add the columns that older databases lack
                if (!columnExists(db, minuteTableName, "activitydata")) {
                    addIntColumn(db, minuteTableName, "activitydata");
                }
                if (!columnExists(db, minuteTableName, "acttype")) {
                    addIntColumn(db, minuteTableName, "acttype");
                }
                if (!columnExists(db, minuteTableName, "dcalories")) {
                    addDoubleColumn(db, minuteTableName, "dcalories");
                }
                if (!columnExists(db, minuteRowTableName, "acttype")) {
                    addIntColumn(db, minuteRowTableName, "acttype");
                }
                if (!columnExists(db, minuteRowTableName, "dcalories")) {
                    addDoubleColumn(db, minuteRowTableName, "dcalories");
                }
                if (!columnExists(db, dayTotalTableName, "acttype")) {
                    addIntColumn(db, dayTotalTableName, "acttype");
                }
                if (!columnExists(db, dayTotalTableName, "bodytemp")) {
                    addDoubleColumn(db, dayTotalTableName, "bodytemp");
                }
                if (!columnExists(db, dayTotalTableName, "sweatsugar")) {
                    addDoubleColumn(db, dayTotalTableName, "sweatsugar");
                }
                if (!columnExists(db, dayTotalTableName, "bloodsugar")) {
                    addDoubleColumn(db, dayTotalTableName, "bloodsugar");
                }
                if (!columnExists(db, dayTotalTableName, "lacticacid")) {
                    addDoubleColumn(db, dayTotalTableName, "lacticacid");
                }
                if (!columnExists(db, dayTotalTableName, "spo2")) {
                    addDoubleColumn(db, dayTotalTableName, "spo2");
                }
                if (!columnExists(db, dayTotalTableName, "hrv")) {
                    addDoubleColumn(db, dayTotalTableName, "hrv");
                }
                if (!columnExists(db, dayTotalTableName, "stress")) {
                    addDoubleColumn(db, dayTotalTableName, "stress");
                }
                if (!columnExists(db, dayTotalTableName, "atm")) {
                    addDoubleColumn(db, dayTotalTableName, "atm");
                }
                if (!columnExists(db, minuteTableName, "uv")) {
                    addIntColumn(db, minuteTableName, "uv");
                }
                if (!columnExists(db, minuteRowTableName, "uv")) {
                    addIntColumn(db, minuteRowTableName, "uv");
                }
                if (!columnExists(db, dayTotalTableName, "uv")) {
                    addIntColumn(db, dayTotalTableName, "uv");
                }
                if (!columnExists(db, dayTotalTableName, "bphp")) {
                    addIntColumn(db, dayTotalTableName, "bphp");
                }
                if (!columnExists(db, dayTotalTableName, "bplp")) {
                    addIntColumn(db, dayTotalTableName, "bplp");
                }
                if (!columnExists(db, dayTotalTableName, "bphr")) {
                    addIntColumn(db, dayTotalTableName, "bphr");
                }
                if (!columnExists(db, dayTotalTableName, "bptime")) {
                    addIntColumn(db, dayTotalTableName, "bptime");
                }
                if (!columnExists(db, dayTotalTableName, "bsweight")) {
                    addDoubleColumn(db, dayTotalTableName, "bsweight");
                }
                if (!columnExists(db, dayTotalTableName, "clingid")) {
                    addVarcharColumn(db, dayTotalTableName, "clingid");
                }
                if (!columnExists(db, dayTotalTableName, "bsbodyfat")) {
                    addDoubleColumn(db, dayTotalTableName, "bsbodyfat");
                }
                if (!columnExists(db, dayTotalTableName, "bsismanual")) {
                    addIntColumn(db, dayTotalTableName, "bsismanual");
                }
                if (!columnExists(db, dayTotalTableName, "bstime")) {
                    addLongColumn(db, dayTotalTableName, "bstime");
                }
                if (!columnExists(db, dayTotalTableName, "bscount")) {
                    addIntColumn(db, dayTotalTableName, "bscount");
                }
                if (!columnExists(db, dayTotalTableName, "bpcount")) {
                    addIntColumn(db, dayTotalTableName, "bpcount");
                }
                if (!columnExists(db, sportTableName, "uv")) {
                    addIntColumn(db, sportTableName, "uv");
                }
                if (!columnExists(db, sportTableName, "avghr")) {
                    addIntColumn(db, sportTableName, "avghr");
                }
                if (!columnExists(db, sportTableName, "gpsid")) {
                    addIntColumn(db, sportTableName, "gpsid");
                }
                if (!columnExists(db, sportTableName, "trailtype")) {
                    addIntColumn(db, sportTableName, "trailtype");
                }
                if (!columnExists(db, gpsTableName, "dis")) {
                    addFloatColumn(db, gpsTableName, "dis");
                }
                if (!columnExists(db, gpsTableName, "isTracking")) {
                    // isTracking is added with default 1, matching the CREATE statement, so points
                    // from before the column existed count as tracking in getGpsPointsBetween.
                    addIntColumnWithDefault(db, gpsTableName, "isTracking", 1);
                }
                if (!columnExists(db, gpsTableName, "gpstype")) {
                    addIntColumn(db, gpsTableName, "gpstype");
                }
                // the band-workout columns that writeGpsPoint and readGpsPoint use
                if (!columnExists(db, gpsTableName, "gogpsup_heartrate")) {
                    addIntColumn(db, gpsTableName, "gogpsup_heartrate");
                }
                if (!columnExists(db, gpsTableName, "gogpsup_secondindex")) {
                    addIntColumn(db, gpsTableName, "gogpsup_secondindex");
                }
                if (!columnExists(db, gpsTableName, "gogpsup_distance_km")) {
                    addIntColumn(db, gpsTableName, "gogpsup_distance_km");
                }
                if (!columnExists(db, gpsTableName, "gogpsup_altitude")) {
                    addDoubleColumn(db, gpsTableName, "gogpsup_altitude");
                }
                if (!columnExists(db, gpsTableName, "gogpsup_steps")) {
                    addIntColumn(db, gpsTableName, "gogpsup_steps");
                }
                if (!columnExists(db, gpsTableName, "swimtimeonelap")) {
                    addLongColumn(db, gpsTableName, "swimtimeonelap");
                }
                if (!columnExists(db, gpsTableName, "swimstrokeonelap")) {
                    addIntColumn(db, gpsTableName, "swimstrokeonelap");
                }
                if (!columnExists(db, gpsTableName, "swimtype")) {
                    addIntColumn(db, gpsTableName, "swimtype");
                }
                if (!columnExists(db, gpsTableName, "swimavgstrokefreqonelap")) {
                    addIntColumn(db, gpsTableName, "swimavgstrokefreqonelap");
                }
                if (!columnExists(db, gpsTableName, "swimmaxstrokefreqonelap")) {
                    addIntColumn(db, gpsTableName, "swimmaxstrokefreqonelap");
                }
                if (!columnExists(db, gpsTableName, "swimswolfonelap")) {
                    addIntColumn(db, gpsTableName, "swimswolfonelap");
                }
                if (!columnExists(db, gpsTableName, "swimavgpaceonelap")) {
                    addIntColumn(db, gpsTableName, "swimavgpaceonelap");
                }
                if (!columnExists(db, gpsTableName, "swimlapindex")) {
                    addIntColumn(db, gpsTableName, "swimlapindex");
                }
                if (!columnExists(db, trailTableName, "bUploadFlag")) {
                    addBooleanColumn(db, trailTableName, "bUploadFlag");
                }
                if (!columnExists(db, trailTableName, "bGPSUploadFlag")) {
                    addBooleanColumn(db, trailTableName, "bGPSUploadFlag");
                }
                if (!columnExists(db, trailTableName, "nRunDis")) {
                    addIntColumn(db, trailTableName, "nRunDis");
                }
                if (!columnExists(db, trailTableName, "lRunTime")) {
                    addLongColumn(db, trailTableName, "lRunTime");
                }
                if (!columnExists(db, trailTableName, "nTrailType")) {
                    addLongColumn(db, trailTableName, "nTrailType");
                }
                if (!columnExists(db, trailTableName, "nWeatherType")) {
                    addLongColumn(db, trailTableName, "nWeatherType");
                }
                if (!columnExists(db, trailTableName, "nHighTemp")) {
                    addLongColumn(db, trailTableName, "nHighTemp");
                }
                if (!columnExists(db, trailTableName, "nLowTemp")) {
                    addLongColumn(db, trailTableName, "nLowTemp");
                }
                if (!columnExists(db, trailTableName, "nWorkoutId")) {
                    addIntColumn(db, trailTableName, "nWorkoutId");
                }
                if (!columnExists(db, trailTableName, "nGOGPSBodyState")) {
                    addIntColumn(db, trailTableName, "nGOGPSBodyState");
                }
                if (!columnExists(db, trailTableName, "nGOGPSBreathState")) {
                    addIntColumn(db, trailTableName, "nGOGPSBreathState");
                }
                if (!columnExists(db, trailTableName, "nPoints")) {
                    addIntColumn(db, trailTableName, "nPoints");
                }
                if (!columnExists(db, trailTableName, "nNumInType")) {
                    addIntColumn(db, trailTableName, "nNumInType");
                }
                if (!columnExists(db, trailTableName, "swimtotallaps")) {
                    addIntColumn(db, trailTableName, "swimtotallaps");
                }
                if (!columnExists(db, trailTableName, "swimtotalstrokes")) {
                    addIntColumn(db, trailTableName, "swimtotalstrokes");
                }
                if (!columnExists(db, trailTableName, "swimtype")) {
                    addIntColumn(db, trailTableName, "swimtype");
                }
                if (!columnExists(db, trailTableName, "swimavgstrokefreq")) {
                    addIntColumn(db, trailTableName, "swimavgstrokefreq");
                }
                if (!columnExists(db, trailTableName, "swimmaxstrokefreq")) {
                    addIntColumn(db, trailTableName, "swimmaxstrokefreq");
                }
                if (!columnExists(db, trailTableName, "swimavgswolf")) {
                    addIntColumn(db, trailTableName, "swimavgswolf");
                }
                if (!columnExists(db, minuteTableName, "voc")) {
                    addIntColumn(db, minuteTableName, "voc");
                }
                if (!columnExists(db, minuteTableName, "bphp")) {
                    addIntColumn(db, minuteTableName, "bphp");
                }
                if (!columnExists(db, minuteTableName, "bplp")) {
                    addIntColumn(db, minuteTableName, "bplp");
                }
                if (!columnExists(db, minuteTableName, "alcohol")) {
                    addIntColumn(db, minuteTableName, "alcohol");
                }
                if (!columnExists(db, minuteTableName, "bodytemp")) {
                    addDoubleColumn(db, minuteTableName, "bodytemp");
                }
                if (!columnExists(db, minuteTableName, "spo2")) {
                    addIntColumn(db, minuteTableName, "spo2");
                }
                if (!columnExists(db, minuteTableName, "hrv")) {
                    addIntColumn(db, minuteTableName, "hrv");
                }
                if (!columnExists(db, minuteTableName, "stress")) {
                    addIntColumn(db, minuteTableName, "stress");
                }
                if (!columnExists(db, minuteTableName, "atm")) {
                    addDoubleColumn(db, minuteTableName, "atm");
                }
                if (!columnExists(db, minuteTableName, "sweatsugar")) {
                    addDoubleColumn(db, minuteTableName, "sweatsugar");
                }
                if (!columnExists(db, minuteTableName, "lacticacid")) {
                    addDoubleColumn(db, minuteTableName, "lacticacid");
                }
                if (!columnExists(db, minuteTableName, "glucose")) {
                    addDoubleColumn(db, minuteTableName, "glucose");
                }
                if (!columnExists(db, reminderTableName, "weekday")) {
                    addIntColumn(db, reminderTableName, "weekday");
                }
                if (!columnExists(db, connectionTableName, "clingid")) {
                    addVarcharColumn(db, connectionTableName, "clingid");
                }
                if (!columnExists(db, connectionTableName, "uploaded")) {
                    addIntColumn(db, connectionTableName, "uploaded");
                }
                if (!columnExists(db, connectionTableName, "durationWeb")) {
                    addIntColumn(db, connectionTableName, "durationWeb");
                }
                if (!columnExists(db, reminderTableName, "isEnable")) {
                    // isEnable is added with default 1, so reminders from before the column
                    // existed stay enabled and keep appearing in getAllReminders.
                    addIntColumnWithDefault(db, reminderTableName, "isEnable", 1);
                }
                // Runs last, so the current gps table already has every column the legacy table's
                // column list could name.
                transferOldGpsTable(db);
            } catch (SQLiteException e) {
            }
        }
    }

    /**
     * First minute (bFirst) or last minute in range whose sleepState is above 1, with the end
     * clamped to now; 0 when none or on error.
     */
    public long getFirstSleepTimestamp(long timeStampStart, long timeStampEnd, boolean bFirst) {
        long retVal = 0L;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                String strStartTime = String.valueOf(timeStampStart);
                long nowSeconds = DateUtils.getNowSeconds();
                String strEndTime = String.valueOf(timeStampEnd > nowSeconds ? nowSeconds : timeStampEnd);
                String sortStr = bFirst ? "ASC" : "DESC";
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT minuteTimeStamp FROM %s WHERE ( minuteTimeStamp BETWEEN ? AND ? ) AND (sleepState > 1) Order by minuteTimeStamp %s limit 1;",
                        minuteTableName, sortStr), new String[]{strStartTime, strEndTime});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        retVal = cur.getInt(cur.getColumnIndex("minuteTimeStamp"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return retVal;
    }

    /**
     * Writes one session's points in a single transaction. Only TrackRecord elements are written;
     * other AddressModel elements only get their secondIndex set.
     */
    public void saveGpsPoints(int nGPSId, long localId, ArrayList points) {
        if (hasTableNames() && points != null && points.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            // Restarts the substitute stamp for points with no valid time, so within a batch they
            // get 1483200000, 1483200001 and so on in list order.
            fakeGpsTimestamp = 1483200000L;
            try {
                db.beginTransaction();
                for (Object obj : points) {
                    AddressModel point = (AddressModel) obj;
                    // Offset of the point from localId, stored in gogpsup_secondindex: a point at
                    // 1600000042 in session 1600000000 gets 42.
                    point.secondIndex = (int) (point.timeStamp - localId);
                    if (point instanceof TrackRecord) {
                        writeGpsPoint(db, nGPSId, localId, (TrackRecord) point);
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes the one session with this start and type, the table's key. execSQL is called
     * directly, so SQL errors reach the caller.
     */
    public void deleteSportSession(SportSummary sportSummary) {
        if (sportSummary != null && hasTableNames()) {
            SQLiteDatabase db = getWritableDatabase();
            LogUtil.logInfo(TAG, "delete bubble: %s, %s", DisplayUtils.getSportTypeName(sportSummary.sportType),
                    DateUtils.formatDateTimeSeconds(sportSummary.startTime));
            db.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE startTime = %d AND sporttype = %d;",
                    sportTableName, sportSummary.startTime, sportSummary.sportType));
        }
    }

    /**
     * Oldest valid minute timestamp, above 1388505600 and not in the future, or 0.
     */
    public long getEarliestMinuteTimestamp() {
        long timestamp = 0L;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Limit ?;",
                        minuteTableName, 1388505600L, DateUtils.getNowMillis() / 1000L), new String[]{String.valueOf(1)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        timestamp = cur.getLong(cur.getColumnIndex("minuteTimeStamp"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return timestamp;
    }

    /**
     * Writes one point outside any batch. The substitute-stamp counter is not reset here, so it
     * continues from the last saveGpsPoints batch, or from 0 before any batch has run.
     */
    public void saveGpsPoint(int nGPSId, long localId, TrackRecord gpsdm) {
        if (gpsdm != null && hasTableNames()) {
            writeGpsPoint(getWritableDatabase(), nGPSId, localId, gpsdm);
            LogUtil.logInfo(TAG, "track gps saving: gpsid=%d, localid=%d", nGPSId, localId);
        }
    }

    /**
     * With a positive gpsId both id and start time must match; otherwise every trail starting at
     * startTime is deleted.
     */
    public void deleteTrailRecord(int gpsId, long startTime) {
        if (hasTableNames()) {
            getWritableDatabase().execSQL(gpsId > 0
                    ? String.format(Locale.US, "DELETE FROM %s WHERE nGpsId = %d AND lStartTime = %d;",
                    trailTableName, gpsId, startTime)
                    : String.format(Locale.US, "DELETE FROM %s WHERE lStartTime = %d;", trailTableName, startTime));
        }
    }

    /**
     * Smallest uv in (startTime, endTime]; minutes stored with uv 0 take part, so the result is 0
     * whenever such a minute exists in the window.
     */
    public int getMinUv(long startTime, long endTime) {
        int recordValue = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By uv Limit ?;",
                        minuteTableName, startTime, endTime), new String[]{String.valueOf(1)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordValue = cur.getInt(cur.getColumnIndex("uv"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordValue;
    }

    /**
     * Stores one point: substitutes a stamp when its time is invalid and turns seconds into
     * milliseconds for the key. A point the session already has goes to updateGpsPoint instead.
     * The TrackRecord's timeStamp is changed in place when a substitute is used.
     */
    public void writeGpsPoint(SQLiteDatabase db, int nGPSId, long localId, TrackRecord gpsdm) {
        if (gpsdm != null && hasTableNames()) {
            // Each substitute advances the counter by one second, so two timeless points of a
            // session do not collide on the (timestamp, localid) key.
            if (gpsdm.timeStamp < 1388505600L) {
                gpsdm.timeStamp = fakeGpsTimestamp;
                fakeGpsTimestamp = gpsdm.timeStamp + 1L;
            }
            long timestamp = gpsdm.timeStamp;
            // hasGpsPoint checks the gps table for this localid. It matches the stamp in both
            // its seconds and milliseconds form, so a point already stored either way is updated
            // rather than duplicated.
            if (hasGpsPoint(db, timestamp, localId)) {
                updateGpsPoint(db, nGPSId, localId, gpsdm);
            } else {
                // Values below 138850560000 are treated as seconds and multiplied by 1000:
                // 1600000000 is stored as 1600000000000, while a value already in milliseconds
                // passes unchanged.
                long ts = timestamp < 138850560000L ? timestamp * 1000L : timestamp;
                // 13 values in replaceGpsSql column order; a failure is only logged and the caller
                // is not told.
                if (!execSqlWithArgs(db, replaceGpsSql,
                        new Object[]{
                                ts,
                                nGPSId,
                                localId,
                                gpsdm.lng,
                                gpsdm.lat,
                                gpsdm.distance,
                                gpsdm.tracking ? 1 : 0,
                                gpsdm.gpsType,
                                gpsdm.heartRate,
                                gpsdm.secondIndex,
                                gpsdm.totalDistance,
                                gpsdm.altitude,
                                gpsdm.steps
                        })) {
                    LogUtil.logWarning(TAG, "saveGPSInfoWithModel FAILED");
                }
            }
        }
    }

    /**
     * Stores the record under its day start, so saving twice on one day replaces the earlier row.
     * 47 values in replaceHealthIndexDetailSql order; a time at or below 1388505600 is ignored.
     */
    public void saveHealthIndexDetail(DailyHealthRecord record) {
        if (record != null && record.time > 1388505600L && hasTableNames()) {
            SQLiteDatabase db = getWritableDatabase();
            long dayStart = DateUtils.getDayBeginSeconds(record.time);
            execSqlWithArgs(db, replaceHealthIndexDetailSql,
                    new Object[]{
                            dayStart, record.level, record.gender, record.age, record.healthIndex, record.heartRate,
                            record.heartRateDetail.sleepPeakHr, record.heartRateDetail.restingHr, record.heartRateDetail.restingHrIndex,
                            record.heartRateDetail.restingHrGrade, record.heartRateDetail.fatBurnHr, record.heartRateDetail.fatBurnHrIndex,
                            record.heartRateDetail.fatBurnHrGrade, record.heartRateDetail.cardioHr, record.heartRateDetail.cardioHrIndex,
                            record.heartRateDetail.cardioHrGrade, record.heartRateDetail.sportHr, record.heartRateDetail.sportHrIndex,
                            record.heartRateDetail.sportHrGrade, record.heartRateDetail.maxHr, record.heartRateDetail.maxHrIndex,
                            record.heartRateDetail.maxHrGrade, record.temperature, record.temperatureDetail.avgTemp,
                            record.temperatureDetail.tempBuckets[0], record.temperatureDetail.tempBuckets[1],
                            record.temperatureDetail.tempBuckets[2], record.temperatureDetail.tempBuckets[3],
                            record.temperatureDetail.tempBuckets[4], record.temperatureDetail.tempBuckets[5],
                            record.temperatureDetail.tempBuckets[6], record.temperatureDetail.tempBuckets[7],
                            record.temperatureDetail.tempBuckets[8], record.temperatureDetail.tempBuckets[9],
                            record.temperatureDetail.tempBuckets[10], record.sleep, record.sleepDetail.sleepTime,
                            record.sleepDetail.sleepGoal, record.sleepDetail.lightSleep, record.sleepDetail.deepSleep, record.step,
                            record.sportDetail.sportValue, record.sportDetail.sportGoal, record.calories, record.calorieDetail.calorieTotal,
                            record.calorieDetail.calorieConsumed, record.calorieDetail.calorieGoal
                    });
        }
    }

    /**
     * Returns true for a skipped record (null or bad time) and the write result otherwise, so only
     * real write failures make saveHealthIndexSummaries report false.
     */
    public boolean saveHealthIndexSummary(SQLiteDatabase db, TimeLevelIndex summary) {
        boolean res = true;
        if (summary != null && summary.time > 1388505600L && hasTableNames()) {
            long dayStart = DateUtils.getDayBeginSeconds(summary.time);
            res = execSqlWithArgs(db, replaceHealthIndexSummarySql, new Object[]{dayStart, summary.level, summary.index});
        }
        return res;
    }

    /**
     * Adds SUM(calories) and SUM(dcalories) over minutes with more than 42 steps and truncates:
     * 120 and 35.6 give 155. Per saveMinuteData's binding those columns hold MinuteData.count and
     * MinuteData.calories.
     */
    public int sumCaloriesExercise(long startTime, long endTime) {
        int ttlCals = 0;
        double ttlDCals = 0.0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(calories), SUM(dcalories) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (rSteps + wSteps > 42);",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ttlCals = cursor.getInt(0);
                        ttlDCals = cursor.getDouble(1);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return (int) (ttlCals + ttlDCals);
    }

    /**
     * Full-field minute list with gaps filled by empty records, as built by getMinuteDataList.
     */
    public ArrayList getMinuteDataBetween(long startTime, long endTime) {
        return getMinuteDataList(startTime, endTime, false);
    }

    /**
     * Commits in transactions of 500. count is size / 500 + 1, so 1200 summaries give chunks
     * 0-499, 500-999 and 1000-1199, while exactly 1000 end with an empty third chunk. Each chunk
     * commits even when some rows fail; the result is false if any row failed.
     */
    public boolean saveHealthIndexSummaries(ArrayList summaries) {
        boolean res = true;
        if (hasTableNames() && summaries != null && summaries.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            int count = summaries.size() / 500 + 1;
            for (int i = 0; i < count; i++) {
                db.beginTransaction();
                try {
                    for (int j = 0; j < 500; j++) {
                        int index = i * 500 + j;
                        if (index >= summaries.size()) {
                            break;
                        }
                        if (!saveHealthIndexSummary(db, (TimeLevelIndex) summaries.get(index))) {
                            res = false;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return res;
    }

    /**
     * With smartEnabledOnly false, returns enabled rows that are not o'clock alarms; with true,
     * every o'clock alarm plus every enabled row. Sorted by hour then minute; null when none.
     */
    public ArrayList getAllReminders(boolean smartEnabledOnly) {
        ArrayList arrProfile = null;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(!smartEnabledOnly
                        ? String.format(Locale.US,
                        "SELECT * FROM %s where isoclock <= 0 AND isEnable > 0 Order By hour ASC, minute ASC;", reminderTableName)
                        : String.format(Locale.US,
                        "SELECT * FROM %s where isoclock > 0 OR isEnable > 0 Order By hour ASC, minute ASC;", reminderTableName),
                        null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            PERIPHERAL_USER_REMINDER_CONTEXT reminder = readReminder(cur);
                            if (reminder != null) {
                                if (arrProfile == null) {
                                    arrProfile = new ArrayList();
                                }
                                arrProfile.add(reminder);
                                LogUtil.logInfo(TAG, "REMINDER: getAllReminders: " + reminder.toString());
                            }
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return arrProfile;
    }

    /**
     * One entry per minute from startTime to min(endTime, now): stored rows become MinuteData and
     * minutes with no row between them become empty filler records. classifySleep true copies only
     * sleep, step, heart-rate and activity fields and keeps the row's raw timestamp; false copies
     * every field with the rounded minute. An error ends the scan and returns what was built so
     * far.
     */
    public ArrayList getMinuteDataList(long startTime, long endTime, boolean classifySleep) {
        ArrayList retVal = new ArrayList();
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strStartTime = String.valueOf(startTime);
            long nowSeconds = DateUtils.getNowSeconds();
            String strEndTime = String.valueOf(endTime <= nowSeconds ? endTime : nowSeconds);
            String strSql = String.format(Locale.US, "SELECT * FROM %s WHERE  minuteTimeStamp BETWEEN ? AND ?;", minuteTableName);
            Cursor cur = null;
            try {
                cur = db.rawQuery(strSql, new String[]{strStartTime, strEndTime});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        // Starting 40 seconds before startTime lets a row at startTime itself pass
                        // without filler while still differing from lastMinute.
                        long lastMinute = startTime - 40L;
                        do {
                            long minuteTimeStamp = cur.getLong(cur.getColumnIndex("minuteTimeStamp"));
                            // Rows in the future or at or below 1388505600 are skipped; continue
                            // inside the do-while still advances the cursor.
                            if (minuteTimeStamp >= DateUtils.getNowSeconds() || minuteTimeStamp <= 1388505600L) {
                                continue;
                            }
                            // Rounds down to the minute so rows stored with seconds line up; two
                            // rows in one minute give the same value, and the second is dropped by
                            // the lastMinute check below.
                            minuteTimeStamp = minuteTimeStamp / 60L * 60L;
                            // fill the gap since the last minute with empty records
                            if (minuteTimeStamp - lastMinute > 90L) {
                                int added = 0;
                                // A gap above 90 seconds adds (30 + gap) / 60 - 1 fillers, one
                                // every 60 seconds after lastMinute. Example: lastMinute 60000 and
                                // a row at 60300 give (30 + 300) / 60 - 1 = 4 fillers, at 60060,
                                // 60120, 60180 and 60240.
                                while (added < (30L + minuteTimeStamp - lastMinute) / 60L - 1L) {
                                    MinuteData fillModel = new MinuteData();
                                    added++;
                                    fillModel.minuteTimestamp = added * 60 + lastMinute;
                                    retVal.add(fillModel);
                                }
                            }
                            // Equal means the row falls in the minute already emitted, so it adds
                            // nothing.
                            if (lastMinute != minuteTimeStamp) {
                                MinuteData md;
                                if (classifySleep) {
                                    md = new MinuteData();
                                    md.sleepState = cur.getInt(cur.getColumnIndex("sleepState"));
                                    md.sleepSeconds = cur.getInt(cur.getColumnIndex("sleepSecond"));
                                    md.minuteTimestamp = cur.getLong(cur.getColumnIndex("minuteTimeStamp"));
                                    md.walkSteps = cur.getInt(cur.getColumnIndex("wSteps"));
                                    md.runSteps = cur.getInt(cur.getColumnIndex("rSteps"));
                                    md.heartRate = cur.getInt(cur.getColumnIndex("heartRate"));
                                    md.activityData = cur.getInt(cur.getColumnIndex("activitydata"));
                                    md.actType = cur.getInt(cur.getColumnIndex("acttype"));
                                } else {
                                    md = createMinuteData(cur, minuteTimeStamp);
                                }
                                if (md != null) {
                                    retVal.add(md);
                                }
                                lastMinute = minuteTimeStamp;
                            }
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
        return retVal;
    }

    /**
     * oclock true returns rows with isoclock 0 or 1; false only rows with isoclock 0 or below.
     * Sorted by time; null when none.
     */
    public ArrayList getRemindersByClock(boolean oclock) {
        ArrayList arrProfile = null;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where isoclock <= %d Order By hour ASC, minute ASC;",
                        reminderTableName, oclock ? 1 : 0), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            PERIPHERAL_USER_REMINDER_CONTEXT reminder = readReminder(cur);
                            if (reminder != null) {
                                if (arrProfile == null) {
                                    arrProfile = new ArrayList();
                                }
                                arrProfile.add(reminder);
                                LogUtil.logInfo(TAG, "REMINDER: getAllReminders: " + reminder.toString());
                            }
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return arrProfile;
    }

    /**
     * Number of stored minute rows with timestamps in the inclusive range; 0 on error.
     */
    public int countMinuteRecords(long tmBgn, long tmEnd) {
        int recordCount = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ? ;", minuteTableName),
                        new String[]{String.valueOf(tmBgn), String.valueOf(tmEnd)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Full write, neither sleep-only nor device path, under syncLock, followed by notify of one
     * waiting thread.
     */
    public boolean saveMinuteDataSafe(ArrayList lstModels) {
        synchronized (syncLock) {
            boolean res = saveMinuteDataList(lstModels, false);
            syncLock.notify();
            return res;
        }
    }

    /**
     * Average connected time per day over days that had any. Windows of 86400 seconds start at
     * tmBgn itself, not at midnight. Three windows summing 600, 0 and 1200 give 1800 / 2 = 900.
     * With no positive window the total, 0, is returned.
     */
    public long getAverageSportPeriod(long tmBgn, long tmEnd) {
        long average = 0L;
        if (hasTableNames() && tmBgn > 1388505600L && tmEnd > tmBgn) {
            SQLiteDatabase db = getReadableDatabase();
            if (db != null) {
                long totalDays = 0L;
                long totalTime = 0L;
                long dayStart = tmBgn;
                while (dayStart <= tmEnd) {
                    long nextDay = 86400L + dayStart;
                    String strSql = String.format(Locale.US,
                            "SELECT SUM(period) FROM %s WHERE connected <> 0 AND timestamp BETWEEN %d AND %d;",
                            connectionTableName, dayStart, dayStart + 86399L);
                    try {
                        Cursor cur = db.rawQuery(strSql, null);
                        if (cur != null) {
                            if (cur.moveToFirst()) {
                                // The column is read by its generated name "SUM(period)"; a window
                                // with no positive sum is neither added nor counted as a day.
                                long daySeconds = cur.getLong(cur.getColumnIndex("SUM(period)"));
                                if (daySeconds > 0L) {
                                    totalTime += daySeconds;
                                    totalDays += 1L;
                                }
                            }
                            cur.close();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    dayStart = nextDay;
                }
                average = totalDays > 0L ? totalTime / totalDays : totalTime;
            }
        }
        return average;
    }

    /**
     * Counts rows from the day's start through 86399 seconds later, at most 1440 rows since each
     * minute has one key.
     */
    public int countMinuteRecordsOfDay(long timeStamp) {
        long dayStart = DateUtils.getDayBeginSeconds(timeStamp);
        return countMinuteRecords(dayStart, 86399L + dayStart);
    }

    /**
     * isStored true selects the sleep-only refresh of existing minutes, false the full write. This
     * method does not take syncLock itself.
     */
    public boolean saveMinuteDataList(ArrayList lst, boolean isStored) {
        return saveMinuteDataBatch(lst, isStored, false);
    }

    /**
     * Average heart rate between 40 and 95 over rest minutes: if any light sleep (state 2) exists
     * in the range, the sleep minutes of state 2 or 3 are used, otherwise minutes with no steps.
     * Returned as an int, 0 when nothing matches.
     */
    public int getAverageHeartRate(long startTime, long endTime) {
        int ret = 0;
        if (hasTableNames()) {
            try {
                // sumLightSleepSeconds runs its own query first, so the table is read twice per
                // call.
                Cursor cur = getReadableDatabase().rawQuery(sumLightSleepSeconds(startTime, endTime) > 0L
                        ? String.format(Locale.US,
                        "SELECT AVG(heartRate) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?)  AND ( heartRate >= 40 AND heartRate <= 95 ) AND (sleepState = 2 OR sleepState = 3);",
                        minuteTableName)
                        : String.format(Locale.US,
                        "SELECT AVG(heartRate) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?)  AND ( heartRate >= 40 AND heartRate <= 95 ) AND (wSteps + rSteps < 1);",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ret = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Up to maxRecords stored rows from startTime onward, oldest first, with raw timestamps and no
     * gap filling.
     */
    public ArrayList getMinuteDataFrom(long startTime, int maxRecords) {
        ArrayList retVal = new ArrayList();
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s WHERE minuteTimeStamp >= ? Order By minuteTimeStamp limit ?;", minuteTableName),
                        new String[]{String.valueOf(startTime), Integer.toString(maxRecords)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            retVal.add(createMinuteData(cur, cur.getLong(cur.getColumnIndex("minuteTimeStamp"))));
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return retVal;
    }

    /**
     * Saves minutes in transactions of 2000 rows; size / 2000 + 1 chunks means 4500 rows give
     * chunks of 2000, 2000 and 500, and exactly 4000 end with an empty chunk. Each chunk commits
     * even when some rows returned false; the overall result is false if any did.
     */
    public boolean saveMinuteDataBatch(ArrayList lst, boolean isStored, boolean isFromBLE) {
        boolean res = true;
        if (lst != null && lst.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            int count = lst.size() / 2000 + 1;
            for (int i = 0; i < count; i++) {
                db.beginTransaction();
                try {
                    for (int j = 0; j < 2000; j++) {
                        int index = i * 2000 + j;
                        if (index >= lst.size()) {
                            break;
                        }
                        if (!saveMinuteData(db, (MinuteData) lst.get(index), isStored, isFromBLE)) {
                            res = false;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    // Clearing the previous minute after every chunk means an out-of-range first
                    // row of a chunk is skipped rather than placed after the previous chunk's last
                    // row.
                    lastMinuteTimestamp = 0L;
                }
            }
        }
        return res;
    }

    /**
     * Average of the session's non-negative gogpsup_heartrate values, computed only when
     * queryGpsPoints returns at least one point after its optional time filter; the AVG itself
     * then covers every row of the session.
     */
    public int getAverageGpsHeartRate(long localId) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList lst = queryGpsPoints(db, localId);
        int ret = 0;
        if (lst != null && lst.size() > 0 && hasTableNames()) {
            try {
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT AVG(gogpsup_heartrate) FROM %s WHERE localid = %d AND gogpsup_heartrate >=0;",
                        gpsTableName, localId), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ret = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Averages all day-total rows of the month containing timeStamp. monthEnd is the month's last
     * second: for a 30-day month, monthStart + 30 * 86400 - 1 = monthStart + 2591999. The blood
     * pressure time and count, body-scale manual flag, time and count, and the id are passed as
     * fixed 0 or "" since the query does not average them.
     */
    public synchronized HealthRecord getDaySummaryAverage(long timeStamp) {
        HealthRecord dayRecord = null;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            long monthStart = DateUtils.getMonthStartSeconds(timeStamp);
            long monthEnd = DateUtils.getMonthDays(timeStamp) * 86400 + monthStart - 1L;
            try {
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT AVG(caloriesTotal), AVG(distanceTotal), AVG(heartRate), AVG(rstepTotal), AVG(wstepTotal), AVG(stepTotal), AVG(sleepTotal), AVG(skinTemperature), AVG(wakeupTimes), AVG(sleepEfficent), AVG(caloriesSport), AVG(caloriesMetablism), AVG(sportsTimeTotal), AVG(acttype), AVG(uv), AVG(bplp), AVG(bphp), AVG(bphr), AVG(bsweight), AVG(bsbodyfat), AVG(bodytemp), AVG(sweatsugar), AVG(bloodsugar), AVG(lacticacid), AVG(spo2), AVG(hrv), AVG(stress), AVG(atm)FROM %s WHERE daybeginTime BETWEEN ? AND ?;",
                        dayTotalTableName), new String[]{String.valueOf(monthStart), String.valueOf(monthEnd)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        // An aggregate with no GROUP BY yields one row, so the loop runs once and
                        // a record is built even for a month with no stored days.
                        do {
                            int caloriesTotal = cur.getInt(cur.getColumnIndex("AVG(caloriesTotal)"));
                            int distanceTotal = cur.getInt(cur.getColumnIndex("AVG(distanceTotal)"));
                            int hr = cur.getInt(cur.getColumnIndex("AVG(heartRate)"));
                            int rstepTotal = cur.getInt(cur.getColumnIndex("AVG(rstepTotal)"));
                            int sleepTotal = cur.getInt(cur.getColumnIndex("AVG(sleepTotal)"));
                            int wstepTotal = cur.getInt(cur.getColumnIndex("AVG(wstepTotal)"));
                            int stepTotal = cur.getInt(cur.getColumnIndex("AVG(stepTotal)"));
                            float skinTemperature = cur.getFloat(cur.getColumnIndex("AVG(skinTemperature)"));
                            int wakeupTimes = cur.getInt(cur.getColumnIndex("AVG(wakeupTimes)"));
                            // sleepEfficient is read with getInt, so the average's fraction is
                            // gone before it becomes a float; the same happens in getDaySummary.
                            float sleepEfficient = cur.getInt(cur.getColumnIndex("AVG(sleepEfficent)"));
                            int caloriesSport = cur.getInt(cur.getColumnIndex("AVG(caloriesSport)"));
                            int caloriesMetabolism = cur.getInt(cur.getColumnIndex("AVG(caloriesMetablism)"));
                            int sportsTimeTotal = cur.getInt(cur.getColumnIndex("AVG(sportsTimeTotal)"));
                            int actType = cur.getInt(cur.getColumnIndex("AVG(acttype)"));
                            int uv = cur.getInt(cur.getColumnIndex("AVG(uv)"));
                            int bplp = cur.getInt(cur.getColumnIndex("AVG(bplp)"));
                            int bphp = cur.getInt(cur.getColumnIndex("AVG(bphp)"));
                            int bphr = cur.getInt(cur.getColumnIndex("AVG(bphr)"));
                            double bsWeight = cur.getDouble(cur.getColumnIndex("AVG(bsweight)"));
                            double bodyFat = cur.getDouble(cur.getColumnIndex("AVG(bsbodyfat)"));
                            double bodytemp = cur.getDouble(cur.getColumnIndex("AVG(bodytemp)"));
                            int sweatsugar = cur.getInt(cur.getColumnIndex("AVG(sweatsugar)"));
                            int bloodsugar = cur.getInt(cur.getColumnIndex("AVG(bloodsugar)"));
                            int lacticacid = cur.getInt(cur.getColumnIndex("AVG(lacticacid)"));
                            int spo2 = cur.getInt(cur.getColumnIndex("AVG(spo2)"));
                            double hrv = cur.getDouble(cur.getColumnIndex("AVG(hrv)"));
                            double stress = cur.getDouble(cur.getColumnIndex("AVG(stress)"));
                            int atm = cur.getInt(cur.getColumnIndex("AVG(atm)"));
                            dayRecord = new HealthRecord((long) (int) monthStart, caloriesTotal, distanceTotal, hr,
                                    rstepTotal, sleepTotal, wstepTotal, stepTotal, skinTemperature, wakeupTimes,
                                    sleepEfficient, (double) caloriesSport, caloriesMetabolism, sportsTimeTotal, actType,
                                    uv, bplp, bphp, bphr, 0L, 0, bsWeight, bodyFat, 0, 0L, 0, "", bodytemp, sweatsugar,
                                    bloodsugar, lacticacid, spo2, hrv, stress, atm);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return dayRecord;
    }

    /**
     * REPLACE keyed on (startTime, sporttype). Times, calories, sleep time and distance are cast
     * to int, dropping fractions. 16 values in replaceSportSql order.
     */
    public void addSportModel(SportSummary sportModel) {
        if (sportModel != null && hasTableNames()) {
            execSqlWithArgs(getWritableDatabase(), replaceSportSql,
                    new Object[]{
                            (int) sportModel.startTime,
                            (int) sportModel.endTime,
                            sportModel.sportType,
                            sportModel.totalWSteps,
                            sportModel.totalRSteps,
                            sportModel.totalSteps,
                            sportModel.wakeUpTimes,
                            (int) sportModel.totalCalories,
                            sportModel.avgSkinTemperature,
                            (int) sportModel.totalSleepTime,
                            (int) sportModel.totalDistance,
                            sportModel.activityComment,
                            sportModel.uv,
                            sportModel.avgHeartRate,
                            sportModel.gpsId,
                            sportModel.trailType
                    });
        }
    }

    /**
     * Over minutes with more than 42 steps: minute count, step total and average heart rate.
     * Unlike most readers here it has no try block, so a query failure reaches the caller; it
     * returns null only when names are unset or the cursor is null.
     */
    public CountRecord getHeartRateStats(long startTime, long endTime) {
        CountRecord hrhc = null;
        if (hasTableNames()) {
            String strSql = String.format(Locale.US,
                    "select count(*), sum(rSteps + wSteps), avg(heartRate) from %s where minuteTimestamp between %d and %d AND wSteps+rSteps>42",
                    minuteTableName, startTime, endTime);
            Cursor cursor = getReadableDatabase().rawQuery(strSql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hrhc = new CountRecord();
                    hrhc.avgHeartRate = cursor.getInt(cursor.getColumnIndex("avg(heartRate)"));
                    hrhc.totalSteps = cursor.getInt(cursor.getColumnIndex("sum(rSteps + wSteps)"));
                    hrhc.minutes = cursor.getLong(cursor.getColumnIndex("count(*)"));
                    LogUtil.logInfo(TAG, "avghr=%d, ttlstep=%d, min=%d", hrhc.avgHeartRate, hrhc.totalSteps, hrhc.minutes);
                }
                cursor.close();
            }
        }
        return hrhc;
    }

    /**
     * Earliest session starting after nowSeconds, skipping sport types 16, 15 and 18; null when
     * none or on error.
     */
    public SportSummary getNextSportSession(long nowSeconds) {
        SportSummary nextSportSession = null;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US,
                    "SELECT * FROM %s WHERE startTime > %d AND sporttype <> %d AND sporttype <> %d AND sporttype <> %d Order By startTime Asc Limit 1;",
                    sportTableName, nowSeconds, 16, 15, 18);
            try {
                Cursor cur = db.rawQuery(strSql, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        nextSportSession = readSportSession(cur);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return nextSportSession;
    }

    /**
     * The caller supplies 25 values in replaceTrailSql column order; REPLACE keyed on nGpsId
     * overwrites a trail with the same id.
     */
    public void saveTrailRecord(Object[] params) {
        if (params != null && hasTableNames()) {
            execSqlWithArgs(getReadableDatabase(), replaceTrailSql, params);
        }
    }

    /**
     * Same as getHeartRateStats without the step filter, so resting minutes count too; also throws
     * on query failure.
     */
    public CountRecord getHeartRateStatsAll(long startTime, long endTime) {
        CountRecord hrhc = null;
        if (hasTableNames()) {
            String strSql = String.format(Locale.US,
                    "select count(*), sum(rSteps + wSteps), avg(heartRate) from %s where minuteTimestamp between %d and %d",
                    minuteTableName, startTime, endTime);
            Cursor cursor = getReadableDatabase().rawQuery(strSql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hrhc = new CountRecord();
                    hrhc.avgHeartRate = cursor.getInt(cursor.getColumnIndex("avg(heartRate)"));
                    hrhc.totalSteps = cursor.getInt(cursor.getColumnIndex("sum(rSteps + wSteps)"));
                    hrhc.minutes = cursor.getLong(cursor.getColumnIndex("count(*)"));
                    LogUtil.logInfo(TAG, "avghr=%d, ttlstep=%d, min=%d", hrhc.avgHeartRate, hrhc.totalSteps, hrhc.minutes);
                }
                cursor.close();
            }
        }
        return hrhc;
    }

    /**
     * Day-total row keyed by the start of timeStamp's day, or null. daybeginTime is returned as
     * stored, without the timezone shift getDaySummariesBetween applies.
     */
    public synchronized HealthRecord getDaySummary(long timeStamp) {
        HealthRecord dayRecord = null;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                long dayStart = DateUtils.getDayBeginSeconds(timeStamp);
                Cursor cur = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s WHERE daybeginTime = ?;", dayTotalTableName),
                        new String[]{String.valueOf(dayStart)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            long daybeginTime = cur.getInt(cur.getColumnIndex("daybeginTime"));
                            int caloriesTotal = cur.getInt(cur.getColumnIndex("caloriesTotal"));
                            int distanceTotal = cur.getInt(cur.getColumnIndex("distanceTotal"));
                            int hr = cur.getInt(cur.getColumnIndex("heartRate"));
                            int rstepTotal = cur.getInt(cur.getColumnIndex("rstepTotal"));
                            int sleepTotal = cur.getInt(cur.getColumnIndex("sleepTotal"));
                            int wstepTotal = cur.getInt(cur.getColumnIndex("wstepTotal"));
                            int stepTotal = cur.getInt(cur.getColumnIndex("stepTotal"));
                            float skinTemperature = cur.getFloat(cur.getColumnIndex("skinTemperature"));
                            int wakeupTimes = cur.getInt(cur.getColumnIndex("wakeupTimes"));
                            float sleepEfficient = cur.getInt(cur.getColumnIndex("sleepEfficent"));
                            int caloriesSport = cur.getInt(cur.getColumnIndex("caloriesSport"));
                            int caloriesMetabolism = cur.getInt(cur.getColumnIndex("caloriesMetablism"));
                            int sportsTimeTotal = cur.getInt(cur.getColumnIndex("sportsTimeTotal"));
                            int actType = cur.getInt(cur.getColumnIndex("acttype"));
                            int uv = cur.getInt(cur.getColumnIndex("uv"));
                            int bplp = cur.getInt(cur.getColumnIndex("bplp"));
                            int bphp = cur.getInt(cur.getColumnIndex("bphp"));
                            int bphr = cur.getInt(cur.getColumnIndex("bphr"));
                            long bptime = cur.getLong(cur.getColumnIndex("bptime"));
                            int bpcount = cur.getInt(cur.getColumnIndex("bpcount"));
                            double bsweight = cur.getDouble(cur.getColumnIndex("bsweight"));
                            double bsbodyfat = cur.getDouble(cur.getColumnIndex("bsbodyfat"));
                            int bsismanual = cur.getInt(cur.getColumnIndex("bsismanual"));
                            long bstime = cur.getLong(cur.getColumnIndex("bstime"));
                            int bscount = cur.getInt(cur.getColumnIndex("bscount"));
                            String clingId = cur.getString(cur.getColumnIndex("clingid"));
                            double bodytemp = cur.getDouble(cur.getColumnIndex("bodytemp"));
                            int sweatsugar = cur.getInt(cur.getColumnIndex("sweatsugar"));
                            int bloodsugar = cur.getInt(cur.getColumnIndex("bloodsugar"));
                            int lacticacid = cur.getInt(cur.getColumnIndex("lacticacid"));
                            int spo2 = cur.getInt(cur.getColumnIndex("spo2"));
                            double hrv = cur.getDouble(cur.getColumnIndex("hrv"));
                            double stress = cur.getDouble(cur.getColumnIndex("stress"));
                            double atm = cur.getInt(cur.getColumnIndex("atm"));
                            dayRecord = new HealthRecord(daybeginTime, caloriesTotal, distanceTotal, hr, rstepTotal,
                                    sleepTotal, wstepTotal, stepTotal, skinTemperature, wakeupTimes, sleepEfficient,
                                    (double) caloriesSport, (double) caloriesMetabolism, sportsTimeTotal, actType, uv,
                                    bplp, bphp, bphr, bptime, bpcount, bsweight, bsbodyfat, bsismanual, bstime, bscount,
                                    clingId, bodytemp, sweatsugar, bloodsugar, lacticacid, spo2, hrv, stress, atm);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return dayRecord;
    }

    /**
     * Derives every table name from one user id (1000 when initType is 2, otherwise the device
     * user id) and prepares all per-table SQL. With a non-positive id nothing is assigned, so
     * names keep earlier values, or stay null on first use and hasTableNames stays false. The
     * fields are static, so this repoints every instance.
     */
    public void setupTableNames() {
        LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, "setupTableName entered");
        int userId;
        if (ClingSdk.initType == 2) {
            userId = 1000;
        } else {
            userId = DeviceState.getInstance().getUserId();
        }
        if (userId > 0) {
            minuteTableName = "MinuteData" + userId;
            minuteRowTableName = "MinuteRowData" + userId;
            sportTableName = "SportData" + userId;
            dayTotalTableName = "DayTotalData" + userId;
            contactTableName = "ContactData" + userId;
            trailTableName = "TrailRecord" + userId;
            gpsTableName = "GPSDataInfo" + userId;
            healthIndexTableName = "HealthIndex" + userId;
            healthIndexSummaryTableName = "HealthIndexList" + userId;
            reminderTableName = "ReminderList" + userId;
            connectionTableName = "ClingBleAlarmConnectionStateTable" + userId;
            // replaceMinuteSql and updateMinuteSql take 27 values; the NoSleep pair takes 25,
            // leaving out sleepSecond and sleepState.
            replaceMinuteSql = "REPLACE INTO " + minuteTableName
                    + " (wSteps,rSteps,distance,sleepSecond,sleepState,calories,dcalories,skinTemperature,heartRate,isWear,skin_touch,acttype,uv,voc,alcohol,activitydata,bphp,bplp,bodytemp,spo2,hrv,stress,atm,sweatsugar,lacticacid,glucose,minuteTimeStamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            updateMinuteSql = "UPDATE " + minuteTableName
                    + " set wSteps=?,rSteps=?,distance=?,sleepSecond=?,sleepState=?, calories=?,dcalories=?,skinTemperature=?,heartRate=?,isWear=?,skin_touch=?, acttype=?,uv=?,voc=?,alcohol=?,activitydata=?,bphp=?,bplp=?,bodytemp=?,spo2=?,hrv=?,stress=?,atm=?,sweatsugar=?,lacticacid=?,glucose=?  where minuteTimeStamp=?";
            replaceMinuteNoSleepSql = "REPLACE INTO " + minuteTableName
                    + " (wSteps,rSteps,distance,calories,dcalories,skinTemperature,heartRate,isWear,skin_touch,acttype,uv,voc,alcohol,activitydata,bphp,bplp,bodytemp,spo2,hrv,stress,atm,sweatsugar,lacticacid,glucose,minuteTimeStamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            updateMinuteNoSleepSql = "UPDATE " + minuteTableName
                    + " set wSteps=?,rSteps=?,distance=?, calories=?,dcalories=?,skinTemperature=?,heartRate=?,isWear=?,skin_touch=?, acttype=?,uv=?,voc=?,alcohol=?,activitydata=?,bphp=?,bplp=?,bodytemp=?,spo2=?,hrv=?,stress=?,atm=?,sweatsugar=?,lacticacid=?,glucose=?  where minuteTimeStamp=?";
            replaceSleepSql = "REPLACE INTO " + minuteTableName + " (sleepSecond,sleepState,minuteTimeStamp) VALUES(?,?,?);";
            updateSleepSql = "UPDATE " + minuteTableName + " set sleepSecond=?,sleepState=? where minuteTimeStamp=?";
            replaceSportSql = "REPLACE INTO " + sportTableName
                    + " (startTime,endTime,sporttype,totalWSteps,totalRSteps,totalSteps,wakeUpTimes,totalCalories,avgSkinTemperature,totalSleepTime,totalDistance,activityComment,uv,avghr,gpsid,trailtype)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            replaceDaySummarySql = "REPLACE INTO " + dayTotalTableName
                    + " (daybeginTime, caloriesTotal, distanceTotal, heartRate, rstepTotal, wstepTotal, stepTotal, sleepTotal, skinTemperature, wakeupTimes, sleepEfficent, caloriesSport, caloriesMetablism, sportsTimeTotal,acttype,uv,bplp,bphp,bphr,bptime,bpcount,bsweight,bsbodyfat,bsismanual,bstime,bscount,clingid,bodytemp,sweatsugar,bloodsugar,lacticacid,spo2,hrv,stress,atm)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            replaceContactSql = "REPLACE INTO " + contactTableName
                    + " (id, avatar, phone, relation, myname, contact, onoff)VALUES(?,?,?,?,?,?,?)";
            replaceTrailSql = "REPLACE INTO " + trailTableName
                    + " (nGpsId, lStartTime, lEndTime, fCalories, fDistance, nRunDis, lRunTime, fPace, bUploadFlag, bGPSUploadFlag, nTrailType, nWeatherType, nHighTemp, nLowTemp, nWorkoutId, nGOGPSBodyState,nGOGPSBreathState,nPoints,nNumInType,swimtotallaps,swimtotalstrokes,swimtype,swimavgstrokefreq,swimmaxstrokefreq,swimavgswolf)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            replaceGpsSql = "REPLACE INTO " + gpsTableName
                    + " (timestamp, gpsid, localid, lng, lat,dis,isTracking,gpstype,gogpsup_heartrate,gogpsup_secondindex,gogpsup_distance_km,gogpsup_altitude,gogpsup_steps)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            replaceHealthIndexDetailSql = "REPLACE INTO " + healthIndexTableName
                    + " (Time,Level,Gender,Age,HealthIndex,Heart,SPHRI,RHR,RHRI,RHRG,FHRM,FHRI,FHRG,BHRM,BHRI,BHRG,SHRM,SHRI,SHRG,MHRM,MHRI,MHRG,Temp2,AVGT,TLt27H,T27_28H,T28_29H,T29_30H,T30_31H,T31_34H,T34_35H,T35_36H,T36_37H,T37_38H,TGt38H,Sleep,SLT,SLG,LSL,DSL,Step,SP,SPG,Cal,CM,CS,CSG)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            replaceHealthIndexSummarySql = "REPLACE INTO " + healthIndexSummaryTableName + " (Time,Level,HealthIndex)VALUES(?,?,?)";
            // Written as INSERT OR REPLACE, but the reminder table has no unique column, so each
            // execution adds a row.
            replaceReminderSql = "INSERT OR REPLACE INTO " + reminderTableName
                    + " (hour,minute,\"name\",repeatdaily,isoclock,weekday,isEnable) VALUES(?,?,?,?,?,?,?)";
            replaceConnectionSql = "REPLACE INTO " + connectionTableName
                    + " (timestamp, userid, connected, \"address\", period, durationWeb, lat, lon, timezone, \"clingid\", uploaded) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        }
    }

    /**
     * Records with timestamps in the inclusive range, oldest first when bFirst is true and newest
     * first otherwise. Nothing is read unless timeStamp is above 1388505600 and the range is not
     * reversed; null when none.
     */
    public ArrayList getConnectionRecords(long timeStamp, long timeStampEnd, boolean bFirst) {
        ArrayList arrTcm = null;
        if (hasTableNames() && timeStampEnd >= timeStamp && timeStamp > 1388505600L) {
            SQLiteDatabase db = getReadableDatabase();
            String sortStr = bFirst ? "ASC" : "DESC";
            String strSql = String.format(Locale.US,
                    "SELECT * FROM %s where timestamp between %d And %d Order By timestamp %s;",
                    connectionTableName, timeStamp, timeStampEnd, sortStr);
            try {
                Cursor cur = db.rawQuery(strSql, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        arrTcm = new ArrayList();
                        do {
                            arrTcm.add(readConnectionRecord(cur));
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return arrTcm;
    }

    /**
     * Returns an open cursor the caller must close, or null. A startTime above 1388505600 selects
     * by start time; otherwise gpsId is used.
     */
    public Cursor getTrailCursor(long startTime, int gpsId) {
        Cursor cursor = null;
        if (hasTableNames()) {
            try {
                cursor = getReadableDatabase().rawQuery(startTime > 1388505600L
                        ? String.format(Locale.US, "SELECT * FROM %s WHERE lStartTime = %d;", trailTableName, startTime)
                        : String.format(Locale.US, "SELECT * FROM %s WHERE nGpsId = %d;", trailTableName, gpsId), null);
            } catch (Exception e) {
            }
        }
        return cursor;
    }

    /**
     * Record with exactly this timestamp, or null; saveConnectionRecords uses it to merge before
     * writing.
     */
    public AddressRecord getConnectionRecord(long timestamp) {
        AddressRecord trackModel = null;
        if (hasTableNames() && timestamp > 1388505600L) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US, "SELECT * FROM %s where timestamp = %d;", connectionTableName, timestamp);
            try {
                Cursor cur = db.rawQuery(strSql, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        trackModel = readConnectionRecord(cur);
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return trackModel;
    }

    /**
     * Distance per minute over the first minute of a run: reads points with millisecond stamps
     * from startTime to startTime + 60 s, sums distances between consecutive points, and scales by
     * 60 / elapsed seconds. Segments of 50 and 70 over 40 seconds give 120 * 60 / 40 = 180, in the
     * unit DisplayUtils.getDistance returns. With one point or no elapsed time the unscaled sum is
     * returned.
     */
    public float getRunningPace(long startTime) {
        float distance = 0.0F;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String[] args = {String.valueOf(startTime * 1000L), String.valueOf((startTime + 60L) * 1000L)};
            String strSql = String.format(Locale.US,
                    "SELECT * FROM %s WHERE timestamp BETWEEN ? AND ? Order by timestamp ASC;", gpsTableName);
            try {
                Cursor cur = db.rawQuery(strSql, args);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        long timeStampOld = 0L;
                        AddressModel previous = null;
                        while (true) {
                            TrackRecord gpsPoint = readGpsPoint(cur);
                            LogUtil.logInfo(TAG, "pace running GPSData is :" + gpsPoint.toString());
                            // The first point fixes the start; comparing with 1388505600 lets a
                            // later point take over when the first carries no valid time.
                            if (timeStampOld < 1388505600L) {
                                timeStampOld = gpsPoint.timeStamp;
                            }
                            if (previous != null) {
                                float curDistance = DisplayUtils.getDistance(previous.lat, previous.lng, gpsPoint.lat, gpsPoint.lng);
                                LogUtil.logInfo(TAG, "pace running two point distance is :" + curDistance);
                                distance += curDistance;
                            }
                            long timeStamp = gpsPoint.timeStamp;
                            if (!cur.moveToNext()) {
                                // Scaling waits for the last row, whose timestamp closes the
                                // elapsed interval.
                                if (timeStamp > timeStampOld) {
                                    distance = distance * 60.0F / (timeStamp - timeStampOld);
                                }
                                break;
                            }
                            previous = gpsPoint;
                        }
                    }
                    cur.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return distance;
    }

    /**
     * Sets or clears the uploaded flag of the record with this timestamp on the caller's handle,
     * so markConnectionsUploaded can batch it.
     */
    public void markConnectionUploaded(SQLiteDatabase db, long timestamp, boolean uploaded) {
        if (timestamp > 1388505600L) {
            String strSql = String.format(Locale.US, "UPDATE %s set uploaded = %d where timestamp = %d;",
                    connectionTableName, uploaded ? 1 : 0, timestamp);
            try {
                execSql(db, strSql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Minutes whose acttype equals DisplayUtils.getActivityType(7), with at least 150 run steps
     * and no walk steps; null when none.
     */
    public ArrayList getRunningMinuteData(long startTime, long endTime) {
        ArrayList runMinDataList = null;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US,
                    "SELECT * FROM %s WHERE acttype = %d AND rSteps >= %d AND wSteps = 0 AND minuteTimeStamp BETWEEN ? AND ?;",
                    minuteTableName, DisplayUtils.getActivityType(7), 150);
            try {
                Cursor cur = db.rawQuery(strSql, new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null && cur.moveToFirst()) {
                    do {
                        if (runMinDataList == null) {
                            runMinDataList = new ArrayList();
                        }
                        MinuteData minData = readMinuteData(cur);
                        LogUtil.logInfo(TAG, "pace running: minData: " + minData.toString());
                        runMinDataList.add(minData);
                    } while (cur.moveToNext());
                }
                cur.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return runMinDataList;
    }

    /**
     * Elements must be Long timestamps; all updates run in one transaction.
     */
    public void markConnectionsUploaded(ArrayList arrUploadedTcm, boolean uploaded) {
        if (arrUploadedTcm != null && arrUploadedTcm.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                for (Object timeStamp : arrUploadedTcm) {
                    markConnectionUploaded(db, (Long) timeStamp, uploaded);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns null instead of throwing when the database cannot be opened. Callers either test for
     * null or call it inside a try, where the resulting NullPointerException is caught and they
     * return their default.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized; after opening it waits in 1 ms steps for as long as isDbLockedByCurrentThread
     * reports true. On any exception it returns the handle obtained so far, which is null if
     * opening failed.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = super.getWritableDatabase();
            while (db.isDbLockedByCurrentThread()) {
                Thread.sleep(1L);
            }
            return db;
        } catch (InterruptedException | SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Minutes with more than 42 steps, times 60: 25 such minutes give 1500 seconds. The read runs
     * inside a transaction ended in finally after the cursor has been read.
     */
    public long getActiveSeconds(long startTime, long endTime) {
        long total = 0L;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US,
                    "SELECT count(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?  AND (wSteps+rSteps>42) ;", minuteTableName);
            Cursor cur = null;
            try {
                db.beginTransaction();
                cur = db.rawQuery(strSql, new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                db.setTransactionSuccessful();
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        total = cur.getInt(0) * 60;
                    }
                    cur.close();
                }
            } catch (Exception e) {
            } finally {
                db.endTransaction();
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
        return total;
    }

    /**
     * Latest session starting before nowSeconds, excluding the same sport types as
     * getNextSportSession.
     */
    public SportSummary getPreviousSportSession(long nowSeconds) {
        SportSummary preSportSession = null;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US,
                    "SELECT * FROM %s WHERE startTime < %d AND sporttype <> %d AND sporttype <> %d AND sporttype <> %d Order By startTime Desc Limit 1;",
                    sportTableName, nowSeconds, 16, 15, 18);
            try {
                Cursor cur = db.rawQuery(strSql, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        preSportSession = readSportSession(cur);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return preSportSession;
    }

    /**
     * Stamps the server GPS id onto every point of the local session.
     */
    public void updateGpsId(int nGpsId, long localId) {
        LogUtil.logInfo(TAG, "updateGPSInfoWithGPSID entered.");
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                String strSql = String.format(Locale.US, "UPDATE %s set gpsid = %d where localid = %d;",
                        gpsTableName, nGpsId, localId);
                LogUtil.logInfo(TAG, "updateGPSInfoWithGPSID strSql is " + strSql);
                execSql(db, strSql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        LogUtil.logInfo(TAG, "updateGPSInfoWithGPSID exit.");
    }

    /**
     * Column helpers for createTables: each issues one ALTER TABLE ADD COLUMN through execSql, so
     * adding a column that already exists fails quietly and returns false.
     */
    public void addBooleanColumn(SQLiteDatabase db, String tableName, String columnName) {
        execSql(db, String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Boolean DEFAULT false;", tableName, columnName));
    }

    /**
     * Like getActiveSeconds, but any minute with at least one step counts.
     */
    public long getWalkingSeconds(long startTime, long endTime) {
        long total = 0L;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US,
                    "SELECT count(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?  AND (wSteps+rSteps>0);", minuteTableName);
            Cursor cur = null;
            try {
                db.beginTransaction();
                cur = db.rawQuery(strSql, new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                db.setTransactionSuccessful();
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        total = cur.getInt(0) * 60;
                    }
                    cur.close();
                }
            } catch (Exception e) {
            } finally {
                db.endTransaction();
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
        return total;
    }

    /**
     * Updates the stored point of this session at the same stamp, after the same invalid-time
     * substitution as writeGpsPoint; called from writeGpsPoint the stamp is already valid, so no
     * second substitute is taken. Only gpsid, position, distance, tracking flag, type, heart rate
     * and second index change; gogpsup_distance_km, gogpsup_altitude and gogpsup_steps keep their
     * stored values.
     */
    public void updateGpsPoint(SQLiteDatabase db, int nGPSId, long localId, TrackRecord gpsdm) {
        if (gpsdm != null && hasTableNames()) {
            if (gpsdm.timeStamp < 1388505600L) {
                gpsdm.timeStamp = fakeGpsTimestamp;
                fakeGpsTimestamp = gpsdm.timeStamp + 1L;
            }
            long timestamp = gpsdm.timeStamp;
            // Uses the same seconds-to-milliseconds rule as writeGpsPoint, so the WHERE value
            // matches the stored key. The UPDATE matches on timestamp and localid, so rows of
            // other sessions with that stamp are left alone.
            long ts = timestamp < 138850560000L ? timestamp * 1000L : timestamp;
            if (!execSqlWithArgs(db,
                    "Update " + gpsTableName
                            + " set gpsid=?, localid=?, lng=?, lat=?,dis=?,isTracking=?,gpstype=?,gogpsup_heartrate=?,gogpsup_secondindex=? where timestamp=? AND localid=?",
                    new Object[]{
                            nGPSId,
                            localId,
                            gpsdm.lng,
                            gpsdm.lat,
                            gpsdm.distance,
                            gpsdm.tracking ? 1 : 0,
                            gpsdm.gpsType,
                            gpsdm.heartRate,
                            gpsdm.secondIndex,
                            ts,
                            localId
                    })) {
                LogUtil.logWarning(TAG, "saveGPSInfoWithModel FAILED");
            }
        }
    }

    public void addDoubleColumn(SQLiteDatabase db, String tableName, String columnName) {
        execSql(db, String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s double DEFAULT 0;", tableName, columnName));
    }

    /**
     * Calorie sum, computed as in sumCaloriesExercise, over minutes with no steps at all.
     */
    public int sumCaloriesNoSteps(long startTime, long endTime) {
        int ttlCals = 0;
        double ttlDCals = 0.0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(calories), SUM(dcalories) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (rSteps + wSteps = 0);",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ttlCals = cursor.getInt(0);
                        ttlDCals = cursor.getDouble(1);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return (int) (ttlCals + ttlDCals);
    }

    /**
     * Changes the reminder at this hour and minute. An o'clock alarm updates only repeatdaily and
     * weekday, leaving name and isEnable as stored. Any other reminder updates name, repeat,
     * weekday and enable and sets isoclock to 0. The name is bound as String.valueOf(name), so a
     * null name is stored as the text "null", unlike addReminder's empty string.
     */
    public void updateReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        if (reminder != null && hasTableNames()) {
            SQLiteDatabase db = getWritableDatabase();
            String strSql;
            Object[] args = null;
            // The o'clock branch leaves args null, so execSqlWithArgs runs the statement without
            // bound arguments.
            if (reminder.isOclockAlarm) {
                LogUtil.logInfo(TAG, "REMINDER: addReminder(update oclock): " + reminder.toString());
                strSql = String.format(Locale.US,
                        "UPDATE %s set repeatdaily = %d, weekday= %d WHERE hour = %d AND minute = %d",
                        reminderTableName, reminder.bRepeatDaily ? 1 : 0, reminder.weekday, reminder.hour, reminder.minute);
            } else {
                LogUtil.logInfo(TAG, "REMINDER: addReminder(update smart): " + reminder.toString());
                strSql = String.format(Locale.US,
                        "UPDATE %s set \"name\" = ?, repeatdaily = %d, isoclock = %d, weekday = %d, isEnable = %d WHERE hour = %d AND minute = %d",
                        reminderTableName, reminder.bRepeatDaily ? 1 : 0, 0, reminder.weekday,
                        reminder.isEnable ? 1 : 0, reminder.hour, reminder.minute);
                args = new Object[]{String.valueOf(reminder.name)};
            }
            LogUtil.logInfo(TAG, "REMINDER: addReminder(update smart): " + reminder.toString());
            execSqlWithArgs(db, strSql, args);
        }
    }

    /**
     * Calorie sum, computed as in sumCaloriesExercise, over minutes with at least one step.
     */
    public int sumCaloriesActive(long startTime, long endTime) {
        int ttlCals = 0;
        double ttlDCals = 0.0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(calories), SUM(dcalories) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (rSteps + wSteps > 0);",
                        minuteTableName), new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ttlCals = cursor.getInt(0);
                        ttlDCals = cursor.getDouble(1);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return (int) (ttlCals + ttlDCals);
    }

    /**
     * getAverageHeartRate over the whole day containing timeStamp, from its start through 86399
     * seconds later.
     */
    public float getDayAverageHeartRate(long timeStamp) {
        long dayStart = DateUtils.getDayBeginSeconds(timeStamp);
        return hasTableNames() ? getAverageHeartRate(dayStart, 86399L + dayStart) : 0.0F;
    }

    /**
     * Sleep-only refresh of existing minutes (isStored true) under syncLock; unlike the other two
     * locked savers it does not call notify.
     */
    public boolean saveMinuteDataForced(ArrayList lstModels) {
        synchronized (syncLock) {
            return saveMinuteDataList(lstModels, true);
        }
    }

    public void addFloatColumn(SQLiteDatabase db, String tableName, String columnName) {
        execSql(db, String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s float DEFAULT 0;", tableName, columnName));
    }

    public int countContacts() {
        int recordCount = 0;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US, "SELECT COUNT(*) FROM %s;", contactTableName), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Returns seconds, not rows: the day's qualifying minutes times 60.
     */
    public long countSkinTempMinutesOfDay(long timeStamp, double skinTempLow, double skinTempHigh) {
        long dayStart = DateUtils.getDayBeginSeconds(timeStamp);
        return countSkinTempMinutesBetween(dayStart, dayStart + 86399L, skinTempLow, skinTempHigh);
    }

    /**
     * Sets the GPS-upload flag of the trail starting at startTime; markTrailUploaded has effect
     * only once this flag is set.
     */
    public void markTrailGpsUploaded(long startTime) {
        if (hasTableNames()) {
            execSql(getWritableDatabase(), String.format(Locale.US,
                    "UPDATE %s set bGPSUploadFlag = %d where (lStartTime = %d);", trailTableName, 1, startTime));
        }
    }

    public void addIntColumn(SQLiteDatabase db, String tableName, String columnName) {
        addIntColumnWithDefault(db, tableName, columnName, 0);
    }

    /**
     * Only ids 1 to 4 are looked up; any other id returns null without a query.
     */
    public ContactInfo getContact(int contactId) {
        ContactInfo contactInfo = null;
        if (contactId > 0 && contactId <= 4 && hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s where id = %d;", contactTableName, contactId), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        contactInfo = new ContactInfo();
                        contactInfo.id = cur.getInt(cur.getColumnIndex("id"));
                        contactInfo.avatar = cur.getString(cur.getColumnIndex("avatar"));
                        contactInfo.number = cur.getString(cur.getColumnIndex("phone"));
                        contactInfo.comment = cur.getString(cur.getColumnIndex("relation"));
                        contactInfo.name = cur.getString(cur.getColumnIndex("myname"));
                        contactInfo.related = cur.getString(cur.getColumnIndex("contact"));
                        contactInfo.onOff = cur.getInt(cur.getColumnIndex("onoff")) != 0;
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return contactInfo;
    }

    /**
     * Counts near-still minutes, under 50 steps, with skin temperature in [skinTempMin,
     * skinTempMax), and returns seconds: 12 minutes give 720. Locale.US keeps a decimal point in
     * the %f bounds, as in 36.500000.
     */
    public long countSkinTempMinutesBetween(long tmBgn, long tmEnd, double skinTempMin, double skinTempMax) {
        long recordCount = 0L;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (skinTemperature >= %f AND skinTemperature < %f) AND (wSteps + rSteps < 50);",
                        minuteTableName, skinTempMin, skinTempMax), new String[]{String.valueOf(tmBgn), String.valueOf(tmEnd)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0) * 60;
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Sets bUploadFlag only where bGPSUploadFlag is already set, so the GPS flag must be written
     * first.
     */
    public void markTrailUploaded(long startTime) {
        if (hasTableNames()) {
            execSql(getWritableDatabase(), String.format(Locale.US,
                    "UPDATE %s set bUploadFlag = %d where (lStartTime = %d) AND (bGPSUploadFlag > 0);", trailTableName, 1, startTime));
        }
    }

    /**
     * Name of the lowest-id contact that has one, or null.
     */
    public String getFirstContactName() {
        ArrayList arrContactInfo = getContacts();
        if (arrContactInfo != null && arrContactInfo.size() > 0) {
            for (Object obj : arrContactInfo) {
                String myName = ((ContactInfo) obj).name;
                if (myName != null) {
                    return myName;
                }
            }
        }
        return null;
    }

    /**
     * Maps a sport row onto SportSummary's positional constructor; the third argument is a fixed 0
     * and two others are fixed null and "". Returns null for a null cursor.
     */
    public SportSummary readSportSession(Cursor cur) {
        return cur != null
                ? new SportSummary(cur.getLong(cur.getColumnIndex("startTime")),
                cur.getLong(cur.getColumnIndex("endTime")), 0L,
                cur.getInt(cur.getColumnIndex("sporttype")),
                cur.getInt(cur.getColumnIndex("totalWSteps")),
                cur.getInt(cur.getColumnIndex("totalRSteps")),
                cur.getInt(cur.getColumnIndex("totalSteps")),
                cur.getInt(cur.getColumnIndex("wakeUpTimes")),
                cur.getFloat(cur.getColumnIndex("totalCalories")),
                cur.getFloat(cur.getColumnIndex("avgSkinTemperature")),
                cur.getInt(cur.getColumnIndex("totalSleepTime")),
                cur.getInt(cur.getColumnIndex("totalDistance")), null,
                cur.getString(cur.getColumnIndex("activityComment")), "",
                cur.getInt(cur.getColumnIndex("uv")),
                cur.getInt(cur.getColumnIndex("avghr")),
                cur.getInt(cur.getColumnIndex("gpsid")),
                cur.getInt(cur.getColumnIndex("trailtype"))) : null;
    }

    /**
     * Sets the trail's server GPS id and its GPS-upload flag. nGpsId is the trail table's primary
     * key, so an id another trail already uses makes the UPDATE fail, and execSql returns false.
     */
    public boolean updateTrailGpsId(long startTime, int gpsId) {
        boolean res = false;
        LogUtil.logInfo(TAG, "updateTrailRecordWithGPSID entered.");
        if (hasTableNames()) {
            try {
                res = execSql(getWritableDatabase(), String.format(Locale.US,
                        "UPDATE %s set nGpsId = %d, bGPSUploadFlag = %d where lStartTime = %d;",
                        trailTableName, gpsId, 1, startTime));
            } catch (SQLException e) {
                boolean constraintViolation = e instanceof SQLiteConstraintException;
            }
        }
        return res;
    }

    /**
     * All contacts ordered by id; null when none.
     */
    public ArrayList getContacts() {
        ArrayList arrContactInfo = null;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US, "SELECT * FROM %s Order by id;", contactTableName), null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.id = cur.getInt(cur.getColumnIndex("id"));
                            contactInfo.avatar = cur.getString(cur.getColumnIndex("avatar"));
                            contactInfo.number = cur.getString(cur.getColumnIndex("phone"));
                            contactInfo.comment = cur.getString(cur.getColumnIndex("relation"));
                            contactInfo.name = cur.getString(cur.getColumnIndex("myname"));
                            contactInfo.related = cur.getString(cur.getColumnIndex("contact"));
                            contactInfo.onOff = cur.getInt(cur.getColumnIndex("onoff")) != 0;
                            if (arrContactInfo == null) {
                                arrContactInfo = new ArrayList();
                            }
                            arrContactInfo.add(contactInfo);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return arrContactInfo;
    }

    /**
     * Sessions whose endTime lies in the inclusive range, collected in a TreeSet, so order and
     * merging of equal entries follow SportSummary's ordering. Returns an empty set, not null,
     * when none.
     */
    public TreeSet getSportSessionsBetween(long startTime, long endTime) {
        TreeSet sportSessions = new TreeSet();
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US, "SELECT * FROM %s WHERE endTime BETWEEN ? AND ?;", sportTableName);
            Cursor cur = null;
            try {
                db.beginTransaction();
                cur = db.rawQuery(strSql, new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                db.setTransactionSuccessful();
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            sportSessions.add(readSportSession(cur));
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            } finally {
                db.endTransaction();
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
        return sportSessions;
    }

    /**
     * Runs on first creation of the database file. Table names are rebuilt first because the user
     * id may have changed since the constructor ran.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        setupTableNames();
        createTables(db);
    }

    /**
     * On any version change, drops all eleven tables of the current user, losing their data, and
     * recreates them through onCreate; tables named for other user ids are not touched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (hasTableNames()) {
            try {
                execSql(db, "DROP TABLE IF EXISTS " + minuteTableName);
                execSql(db, "DROP TABLE IF EXISTS " + minuteRowTableName);
                execSql(db, "DROP TABLE IF EXISTS " + sportTableName);
                execSql(db, "DROP TABLE IF EXISTS " + dayTotalTableName);
                execSql(db, "DROP TABLE IF EXISTS " + trailTableName);
                execSql(db, "DROP TABLE IF EXISTS " + gpsTableName);
                execSql(db, "DROP TABLE IF EXISTS " + contactTableName);
                execSql(db, "DROP TABLE IF EXISTS " + healthIndexTableName);
                execSql(db, "DROP TABLE IF EXISTS " + healthIndexSummaryTableName);
                execSql(db, "DROP TABLE IF EXISTS " + reminderTableName);
                execSql(db, "DROP TABLE IF EXISTS " + connectionTableName);
            } catch (SQLiteException e) {
                return;
            }
            onCreate(db);
        }
    }

    /**
     * Used directly where existing rows need a nonzero default, as for isTracking and isEnable;
     * addIntColumn passes 0.
     */
    public void addIntColumnWithDefault(SQLiteDatabase db, String tableName, String columnName, int defaultValue) {
        execSql(db, String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s integer DEFAULT %d;", tableName, columnName, defaultValue));
    }

    /**
     * Counts day rows whose daybeginTime lies in the inclusive range; the bounds are used as
     * given, with no day-start shift.
     */
    public int countDaySummaries(long startTime, long endTime) {
        int recordCount = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE daybeginTime BETWEEN ? AND ? ;", dayTotalTableName),
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Session with this exact start and type, or null on no match or any error.
     */
    public SportSummary getSportSession(long timeStamp, int sportType) {
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            String strSql = String.format(Locale.US, "SELECT * FROM %s WHERE startTime = ? AND sporttype = ?;", sportTableName);
            Cursor cur;
            SportSummary sportSummary;
            try {
                cur = db.rawQuery(strSql, new String[]{String.valueOf(timeStamp), String.valueOf(sportType)});
                if (cur == null) {
                    return null;
                }
                sportSummary = cur.moveToFirst() ? readSportSession(cur) : null;
            } catch (Exception e) {
                return null;
            }
            try {
                cur.close();
            } catch (Exception e) {
            }
            return sportSummary;
        }
        return null;
    }

    /**
     * Minutes with more than 60 steps, returned as seconds.
     */
    public int countBriskWalkingSeconds(long startTime, long endTime) {
        int total = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ? AND (wSteps + rSteps > 60);", minuteTableName),
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        total = cur.getInt(0) * 60;
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return total;
    }

    /**
     * Counts minute rows, not seconds, with skin temperature in the inclusive integer range; the
     * bounds are bound as text arguments.
     */
    public int countSkinTempRecords(long startTime, long endTime, int skinTempMin, int skinTempMax) {
        int recordCount = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                String[] args = {String.valueOf(startTime), String.valueOf(endTime),
                        String.format("%d", skinTempMin), String.format("%d", skinTempMax)};
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ? AND skinTemperature >= ? AND skinTemperature <= ?;",
                        minuteTableName), args);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Average skin temperature between 20 and 43 inclusive over the range; 43 is passed first and
     * 20 second to match the order of the two placeholders.
     */
    public double getAverageSkinTemp(long timeStampBgn, long timeStampEnd) {
        double ret = 0.0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                String[] args = {String.valueOf(43), String.valueOf(20), String.valueOf(timeStampBgn), String.valueOf(timeStampEnd)};
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT AVG(skinTemperature) FROM %s WHERE skinTemperature <= ? And skinTemperature >= ? AND minuteTimeStamp BETWEEN ? AND ?;",
                        minuteTableName), args);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ret = cur.getDouble(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Newest positive spo2 reading since today's start, or 0.
     */
    public int getLatestSpo2() {
        long startTime = DateUtils.getTodayBeginSeconds();
        long endTime = DateUtils.getNowSeconds();
        int spo2 = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d And spo2 > 0 Order By minuteTimeStamp Desc Limit ?;",
                        minuteTableName, startTime, endTime), new String[]{String.valueOf(1)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        spo2 = cur.getInt(cur.getColumnIndex("spo2"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return spo2;
    }

    public void addLongColumn(SQLiteDatabase db, String tableName, String columnName) {
        execSql(db, String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Long DEFAULT 0;", tableName, columnName));
    }

    /**
     * SUM(calories) + SUM(dcalories) over every minute in range, truncated to int.
     */
    public int sumCalories(long startTime, long endTime) {
        int ttlCals = 0;
        double ttlDCals = 0.0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(calories), SUM(dcalories) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?;", minuteTableName),
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ttlCals = cursor.getInt(0);
                        ttlDCals = cursor.getDouble(1);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return (int) (ttlCals + ttlDCals);
    }

    /**
     * Total period of records in the range with connected nonzero when connected is true, or zero
     * when it is false.
     */
    public long sumConnectedPeriod(long timestampStart, long timestampEnd, boolean connected) {
        long totalPeriod = 0L;
        if (hasTableNames()) {
            String strLogic = connected ? "<>" : "=";
            String strSql = String.format(Locale.US,
                    "SELECT SUM(period) FROM %s WHERE connected %s 0 AND timestamp BETWEEN %d AND %d;",
                    connectionTableName, strLogic, timestampStart, timestampEnd);
            SQLiteDatabase db = getReadableDatabase();
            if (db != null) {
                try {
                    Cursor cursor = db.rawQuery(strSql, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            totalPeriod = cursor.getLong(cursor.getColumnIndex("SUM(period)"));
                        }
                        cursor.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return totalPeriod;
    }

    /**
     * Sum of the distance column over the inclusive range; 0 when none or on error.
     */
    public int getDistanceSum(long startTime, long endTime) {
        int ttlDistance = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(distance) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?;", minuteTableName),
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        ttlDistance = cur.getInt(cur.getColumnIndex("SUM(distance)"));
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ttlDistance;
    }

    /**
     * Open cursor over trails starting in the range, newest first; the caller closes it. null on
     * error.
     */
    public Cursor getTrailCursors(long startTime, long endTime) {
        Cursor cursor = null;
        if (hasTableNames()) {
            try {
                cursor = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT DISTINCT * FROM %s where lStartTime between %d and %d ORDER BY lStartTime Desc;",
                        trailTableName, startTime, endTime), null);
            } catch (Exception e) {
            }
        }
        return cursor;
    }

    /**
     * Counts minutes whose combined steps lie between minSteps and maxSteps inclusive.
     */
    public int countStepRangeRecords(long startTime, long endTime, int minSteps, int maxSteps) {
        int recordCount = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                String[] args = {String.valueOf(startTime), String.valueOf(endTime),
                        String.format("%d", minSteps), String.format("%d", maxSteps)};
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ? AND (wSteps + rSteps) >= ? AND (wSteps + rSteps) <= ?;",
                        minuteTableName), args);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Points across all sessions, oldest first. trackingOnly true keeps points with isTracking of
     * 1 or more; false keeps every point, since writeGpsPoint stores the flag as 0 or 1. Always
     * returns a list, empty on error.
     */
    public ArrayList getGpsPointsBetween(long startTime, long endTime, boolean trackingOnly) {
        ArrayList arrGPSDM = new ArrayList();
        LogUtil.logInfo(TAG, "getGPSInfoSetBetweenTimes entered.");
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            // Stored stamps are milliseconds, so the second bounds are scaled: 1600000000 becomes
            // 1600000000000.
            String strStartTime = String.valueOf(startTime * 1000L);
            String strEndTime = String.valueOf(endTime * 1000L);
            String strSql = String.format(Locale.US,
                    "SELECT * FROM %s WHERE isTracking >= %d AND timestamp BETWEEN ? AND ? ORDER BY timestamp ASC;",
                    gpsTableName, trackingOnly ? 1 : 0);
            Cursor cur = null;
            try {
                db.beginTransaction();
                cur = db.rawQuery(strSql, new String[]{strStartTime, strEndTime});
                db.setTransactionSuccessful();
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            arrGPSDM.add(readGpsPoint(cur));
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            } finally {
                db.endTransaction();
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
        LogUtil.logInfo(TAG, "arrGPSDM.size() is " + arrGPSDM.size());
        LogUtil.logInfo(TAG, "getGPSInfoSetBetweenTimes exit.");
        return arrGPSDM;
    }

    /**
     * Walk plus run steps over the range; the aggregate yields one row, so the loop body runs
     * once.
     */
    public int getTotalSteps(long startTime, long endTime) {
        int ttlSteps = 0;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT SUM(wSteps),SUM(rSteps) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?;", minuteTableName),
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            ttlSteps += cur.getInt(cur.getColumnIndex("SUM(wSteps)"))
                                    + cur.getInt(cur.getColumnIndex("SUM(rSteps)"));
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return ttlSteps;
    }

    /**
     * Open cursor over every trail, newest first; the caller closes it.
     */
    public Cursor getAllTrailCursors() {
        Cursor cursor = null;
        if (hasTableNames()) {
            try {
                cursor = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT DISTINCT * FROM %s ORDER BY lStartTime Desc;", trailTableName), null);
            } catch (Exception e) {
            }
        }
        return cursor;
    }

    /**
     * Day rows in the inclusive range, as a TreeSet ordered by HealthRecord's ordering, or null
     * when none. Each record's begin time has DateUtils.getTimezoneOffsetSeconds subtracted, which
     * getDaySummary does not do.
     */
    public synchronized TreeSet getDaySummariesBetween(long startTime, long endTime) {
        LogUtil.logInfo(TAG, dayTotalTableName);
        TreeSet daySummaries = null;
        if (hasTableNames()) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cur = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s WHERE daybeginTime BETWEEN ? AND ?;", dayTotalTableName),
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            // daybeginTime is read with getInt before the offset is subtracted.
                            HealthRecord dayRecord = new HealthRecord(
                                    cur.getInt(cur.getColumnIndex("daybeginTime")) - DateUtils.getTimezoneOffsetSeconds(),
                                    cur.getInt(cur.getColumnIndex("caloriesTotal")),
                                    cur.getInt(cur.getColumnIndex("distanceTotal")),
                                    cur.getInt(cur.getColumnIndex("heartRate")),
                                    cur.getInt(cur.getColumnIndex("rstepTotal")),
                                    cur.getInt(cur.getColumnIndex("sleepTotal")),
                                    cur.getInt(cur.getColumnIndex("wstepTotal")),
                                    cur.getInt(cur.getColumnIndex("stepTotal")),
                                    cur.getFloat(cur.getColumnIndex("skinTemperature")),
                                    cur.getInt(cur.getColumnIndex("wakeupTimes")),
                                    cur.getInt(cur.getColumnIndex("sleepEfficent")),
                                    cur.getInt(cur.getColumnIndex("caloriesSport")),
                                    cur.getInt(cur.getColumnIndex("caloriesMetablism")),
                                    cur.getInt(cur.getColumnIndex("sportsTimeTotal")),
                                    cur.getInt(cur.getColumnIndex("acttype")),
                                    cur.getInt(cur.getColumnIndex("uv")),
                                    cur.getInt(cur.getColumnIndex("bplp")),
                                    cur.getInt(cur.getColumnIndex("bphp")),
                                    cur.getInt(cur.getColumnIndex("bphr")),
                                    cur.getLong(cur.getColumnIndex("bptime")),
                                    cur.getInt(cur.getColumnIndex("bpcount")),
                                    cur.getDouble(cur.getColumnIndex("bsweight")),
                                    cur.getDouble(cur.getColumnIndex("bsbodyfat")),
                                    cur.getInt(cur.getColumnIndex("bsismanual")),
                                    cur.getLong(cur.getColumnIndex("bstime")),
                                    cur.getInt(cur.getColumnIndex("bscount")),
                                    cur.getString(cur.getColumnIndex("clingid")),
                                    cur.getDouble(cur.getColumnIndex("bodytemp")),
                                    cur.getInt(cur.getColumnIndex("sweatsugar")),
                                    cur.getInt(cur.getColumnIndex("bloodsugar")),
                                    cur.getInt(cur.getColumnIndex("lacticacid")),
                                    cur.getInt(cur.getColumnIndex("spo2")),
                                    cur.getDouble(cur.getColumnIndex("hrv")),
                                    cur.getDouble(cur.getColumnIndex("stress")),
                                    cur.getInt(cur.getColumnIndex("atm")));
                            if (daySummaries == null) {
                                daySummaries = new TreeSet();
                            }
                            daySummaries.add(dayRecord);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return daySummaries;
    }

    /**
     * Seconds spent with heart rate in [heartRateMin, heartRateMax) over the day, via
     * countHeartRateMinutesBetween.
     */
    public long countHeartRateMinutesOfDay(long timeStamp, int heartRateMin, int heartRateMax) {
        long dayStart = DateUtils.getDayBeginSeconds(timeStamp);
        return countHeartRateMinutesBetween(dayStart, dayStart + 86399L, heartRateMin, heartRateMax);
    }

    /**
     * Text column with no default, so existing rows get NULL.
     */
    public void addVarcharColumn(SQLiteDatabase db, String tableName, String columnName) {
        execSql(db, String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Varchar;", tableName, columnName));
    }

    /**
     * Minutes with heart rate in [min, max), times 60: 15 minutes give 900 seconds. The double
     * bounds are written with %f under Locale.US.
     */
    public long countHeartRateMinutesBetween(long tmBgn, long tmEnd, double heartRateMin, double heartRateMax) {
        long recordCount = 0L;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (heartRate >= %f AND heartRate < %f);",
                        minuteTableName, heartRateMin, heartRateMax), new String[]{String.valueOf(tmBgn), String.valueOf(tmEnd)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        recordCount = cur.getInt(0) * 60;
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * getGpsPointsBetween with every point kept, tracking or not.
     */
    public ArrayList getGpsPointsInRange(long startTime, long endTime) {
        return getGpsPointsBetween(startTime, endTime, false);
    }

    /**
     * Oldest records still flagged uploaded = 0, at most maxRecords; null when none.
     */
    public ArrayList getUnuploadedConnectionRecords(int maxRecords) {
        ArrayList arrTcm = null;
        if (hasTableNames()) {
            SQLiteDatabase db = getReadableDatabase();
            if (db != null) {
                String strSql = String.format(Locale.US,
                        "SELECT * FROM %s where uploaded = 0 Order By timestamp Limit %d;", connectionTableName, maxRecords);
                try {
                    Cursor cur = db.rawQuery(strSql, null);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            arrTcm = new ArrayList();
                            do {
                                arrTcm.add(readConnectionRecord(cur));
                            } while (cur.moveToNext());
                        }
                        cur.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return arrTcm;
    }

    /**
     * Today's health index, 0 when none is stored.
     */
    public int getHealthIndexValue() {
        TimeLevelIndex summary = getHealthIndexSummary(DateUtils.getNowSeconds());
        return summary != null ? summary.index : 0;
    }

    /**
     * The largest and the smallest calories value of the minutes between the bounds, 0 when none.
     */
    public float getMaxCalories(long startTime, long endTime) {
        return getCaloriesBound("max", startTime, endTime);
    }

    public float getMinCalories(long startTime, long endTime) {
        return getCaloriesBound("min", startTime, endTime);
    }

    /**
     * function is spliced into the SQL as the aggregate name, so only the fixed "max" and "min"
     * from the two callers run here. Only the calories column is read, not dcalories.
     */
    private float getCaloriesBound(String function, long startTime, long endTime) {
        float value = 0.0F;
        if (hasTableNames()) {
            try {
                Cursor cur = getReadableDatabase().rawQuery("SELECT " + function + "(calories) FROM " + minuteTableName
                        + " WHERE minuteTimeStamp BETWEEN ? AND ?;",
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        value = cur.getFloat(0);
                    }
                    cur.close();
                }
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * queryGpsPoints on a fresh readable handle; if that handle is null, the query fails inside
     * queryGpsPoints' try and an empty list comes back.
     */
    public ArrayList getGpsPoints(long localId) {
        return queryGpsPoints(getReadableDatabase(), localId);
    }

    /**
     * Holds the shared instance; the JVM creates it when getInstance first touches this class.
     * reset swaps in a new helper built for the current user.
     */
    private abstract static class InstanceHolder {
        public static DatabaseHelper instance = new DatabaseHelper(DisplayUtils.getAppContext());

        public static void reset() {
            instance = new DatabaseHelper(DisplayUtils.getAppContext());
        }
    }
}
