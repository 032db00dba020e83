/*
 * Reads and writes workout trail rows in a per-user SQLite table through the shared DatabaseHelper
 * singleton, and maps each row to SportRecord, SportSummary or the aggregate TrailSportTotalInfo.
 * updateTableName must run once a user id above zero is known; until then tableName is null, and
 * the list and total queries that check isTableReady return empty, null or zero results. Loaders
 * read columns by name from a cursor and filter rows by trail type, calories, run distance and
 * start time. Writers pass positional arrays and start times to DatabaseHelper, which owns the
 * actual SQL for deletes, saves and upload flags.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.DatabaseHelper;
import app.model2.CountRecord;
import app.model2.SportRecord;
import app.model2.SportSummary;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public abstract class TrailRecordDao {
    private static final String TAG = "TrailRecordDao";
    /**
     * Built together with tableName in updateTableName as a REPLACE statement over 18 columns; it
     * stays null until a valid user id is seen.
     */
    private static String insertSql;
    /**
     * Per-user table name such as "TrailRecord42"; isTableReady reads null here as "no user yet".
     */
    private static String tableName;

    /**
     * Deletion is keyed on the start time, with -1 passed as the gps id argument to
     * DatabaseHelper.deleteTrailRecord.
     */
    public static void deleteWorkout(long time) {
        DatabaseHelper.getInstance().deleteTrailRecord(-1, time);
    }

    /**
     * Stores the server's gps id on the trail that started at startTime and flags its points as
     * uploaded.
     */
    public static void updateGpsId(int gpsId, long startTime) {
        DatabaseHelper.getInstance().updateTrailGpsId(startTime, gpsId);
    }

    /**
     * A trail without points gets the gps id -1000, so it is uploaded without its points.
     */
    public static void markNoGpsData(long startTime) {
        updateGpsId(-1000, startTime);
    }


    /**
     * Returns the workout id of the most recently started trail whose nTrailType is at least 18,
     * or 0 when the table is not ready, the database is null, no row matches, or the query throws.
     */
    public static int queryLastWorkoutId() {
        int trailId = 0;

        if (isTableReady()) {
            SQLiteDatabase db = (DatabaseHelper.getInstance()).getReadableDatabase();
            if (db != null) {
                try {
                    // The read is wrapped in a transaction whose end sits in finally, so an
                    // SQLException from rawQuery still ends it; trailId then stays 0.
                    db.beginTransaction();
                    // Ordering by lStartTime descending with limit 1 picks the latest start;
                    // Locale.US keeps the %d formatting free of locale-specific digits.
                    String sql = String.format(Locale.US,
                            "SELECT nWorkoutId FROM %s where nTrailType >= %d ORDER BY lStartTime desc limit 1;",
                            tableName, 18);
                    Cursor cr = db.rawQuery(sql, null);
                    if (cr != null && cr.moveToFirst()) {
                        trailId = cr.getInt(0);
                        cr.close();
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return trailId;
    }

    /**
     * Loads the single trail row that DatabaseHelper.getTrailCursor finds for these keys and
     * copies every summary and swim column into a new SportRecord. Returns null when no row is
     * found or an SQLException is thrown. It does not check isTableReady, because the cursor comes
     * from DatabaseHelper directly.
     */
    public static SportRecord loadTrailRecord(long localid, int nWorkoutId) {
        SportRecord record = null;
        try {
            Cursor cursor = DatabaseHelper.getInstance().getTrailCursor(localid, nWorkoutId);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.getInt(cursor
                        .getColumnIndex("bUploadFlag"));
                record = new SportRecord();
                record.gpsId = cursor.getInt(cursor.getColumnIndex("nGpsId"));
                record.startTime = cursor.getLong(cursor.getColumnIndex("lStartTime"));
                record.endTime = cursor.getLong(cursor.getColumnIndex("lEndTime"));
                record.totalDistance = cursor.getFloat(cursor.getColumnIndex("fDistance"));
                record.totalCalories = cursor.getFloat(cursor.getColumnIndex("fCalories"));

                record.runDistance = cursor.getInt(cursor.getColumnIndex("nRunDis"));
                record.runTime = (int) cursor
                        .getLong(cursor.getColumnIndex("lRunTime"));
                record.trailType = cursor.getInt(cursor.getColumnIndex("nTrailType"));
                record.pace = cursor.getFloat(cursor.getColumnIndex("fPace"));

                record.weatherType = cursor.getInt(cursor
                        .getColumnIndex("nWeatherType"));
                record.highTemp = cursor
                        .getInt(cursor.getColumnIndex("nHighTemp"));
                record.lowTemp = cursor
                        .getInt(cursor.getColumnIndex("nLowTemp"));
                record.workoutId = cursor
                        .getInt(cursor.getColumnIndex("nWorkoutId"));
                record.gogpsBodyState = cursor
                        .getInt(cursor.getColumnIndex("nGOGPSBodyState"));
                record.gogpsBreathState = cursor
                        .getInt(cursor.getColumnIndex("nGOGPSBreathState"));
                record.points = cursor.getInt(cursor.getColumnIndex("nPoints"));
                record.number = cursor.getInt(cursor
                        .getColumnIndex("nNumInType"));

                record.swimTotalLaps = cursor
                        .getInt(cursor.getColumnIndex("swimtotallaps"));
                record.swimTotalStrokes = cursor
                        .getInt(cursor.getColumnIndex("swimtotalstrokes"));
                record.swimType = cursor
                        .getInt(cursor.getColumnIndex("swimtype"));
                record.swimAvgStrokeFreq = cursor.getInt(cursor
                        .getColumnIndex("swimavgstrokefreq"));
                record.swimMaxStrokeFreq = cursor.getInt(cursor
                        .getColumnIndex("swimmaxstrokefreq"));
                record.swimAvgSwolf = cursor.getInt(cursor
                        .getColumnIndex("swimavgswolf"));
                // Derived fields are computed after the reads. intPace truncates pace, so 5.8
                // becomes 5. distancePerLap divides the float distance by the lap count and
                // truncates, so 1000 over 40 laps gives 25.
                record.intPace = ((int) record.pace);
                record.distancePerLap = ((int) (record.totalDistance/record.swimTotalLaps));

                cursor.close();

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Reads the same trail row as loadTrailRecord, with sportType passed in the workout id
     * position, but fills a SportSummary. The run columns are reused for sleep fields. Returns
     * null when no row exists.
     */
    public static SportSummary loadTrailSummary(long localid, int sportType) {
        SportSummary summary = null;
        try {
            Cursor cursor = DatabaseHelper.getInstance().getTrailCursor(localid, sportType);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.getInt(cursor
                        .getColumnIndex("bUploadFlag"));
                summary = new SportSummary();
                summary.gpsId = cursor.getInt(cursor.getColumnIndex("nGpsId"));
                summary.startTime = cursor.getLong(cursor.getColumnIndex("lStartTime"));
                summary.endTime = cursor.getLong(cursor.getColumnIndex("lEndTime"));
                summary.totalDistance = cursor.getFloat(cursor.getColumnIndex("fDistance"));
                summary.totalCalories = cursor.getFloat(cursor.getColumnIndex("fCalories"));

                // nRunDis is read as totalSleepTime and lRunTime as wakeUpTimes, so a summary
                // carries those values under sleep names.
                summary.totalSleepTime = cursor
                        .getInt(cursor.getColumnIndex("nRunDis"));
                summary.wakeUpTimes = (int) cursor
                        .getLong(cursor.getColumnIndex("lRunTime"));
                summary.trailType = cursor.getInt(cursor
                        .getColumnIndex("nTrailType"));

                // The heart rate fields are set to 0 here rather than read from the row.
                summary.avgHeartRate = 0;
                summary.maxHeartRate = 0;

                summary.weatherType = cursor
                        .getInt(cursor.getColumnIndex("nWeatherType"));
                summary.highTemp = cursor
                        .getInt(cursor.getColumnIndex("nHighTemp"));
                summary.lowTemp = cursor
                        .getInt(cursor.getColumnIndex("nLowTemp"));


                cursor.close();
            }

        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        return summary;
    }

    /**
     * tableName is set only by updateTableName when the user id is positive, so this is false
     * until that call succeeds.
     */
    static boolean isTableReady() {
        return tableName != null;
    }

    /**
     * Returns every displayable trail row, mapped to SportRecord objects. When needupload is
     * non-null, it also appends a long[]{gpsFlag, startTime} for each row not yet uploaded.
     * Returns an empty list, never null, when the table is not ready, the cursor is empty, or the
     * query throws.
     */
    public static ArrayList loadAllTrailRecords(ArrayList needupload) {
        LogUtil.enableTag(TAG);
        ArrayList records = new ArrayList();

        if (!isTableReady())
            return records;

        try {

            Cursor cursor = (DatabaseHelper.getInstance()).getAllTrailCursors();

            if (cursor != null && cursor.moveToFirst()) {
                do {

                    int nUpload = cursor.getInt(cursor
                            .getColumnIndex("bUploadFlag"));
                    // A stored flag above 0 counts as uploaded. bUpload covers the record and
                    // sUpload the GPS points; writeTrailRecord stores both as the inverse of its
                    // needUpload argument.
                    boolean bUpload = nUpload > 0 ? true : false;

                    int gUpload = cursor.getInt(cursor
                            .getColumnIndex("bGPSUploadFlag"));
                    boolean sUpload = gUpload > 0 ? true : false;

                    SportRecord record = new SportRecord();


                    record.gpsId = cursor.getInt(cursor.getColumnIndex("nGpsId"));
                    record.startTime = cursor.getLong(cursor.getColumnIndex("lStartTime"));


                    record.endTime = cursor.getLong(cursor.getColumnIndex("lEndTime"));


                    record.totalCalories = cursor.getFloat(cursor.getColumnIndex("fCalories"));
                    record.totalDistance = cursor.getFloat(cursor.getColumnIndex("fDistance"));


                    record.runDistance = cursor.getFloat(cursor.getColumnIndex("nRunDis"));
                    record.runTime = cursor.getLong(cursor.getColumnIndex("lRunTime"));


                    record.pace = cursor.getFloat(cursor.getColumnIndex("fPace"));
                    int trainType = cursor.getInt(cursor.getColumnIndex("nTrailType"));

                    record.trailType = trainType;
                    record.sportType = trainType;
                    // Records of these trail types are skipped when they have no calories
                    if (trainType >= 4003 && trainType <= 4007 ||
                            trainType >= 5003 && trainType <= 5007 ||
                            trainType >= 6004 && trainType <= 6007 ||
                            trainType >= 7004 && trainType <= 7007 ||
                            trainType >= 8004 && trainType <= 8007 ||
                            trainType == 9014 || trainType == 9015 || trainType == 9017 ||
                            trainType == 11014 || trainType == 11015 || trainType == 11017 ||
                            trainType == 10014 || trainType == 10015 || trainType == 10017) {
                        // In a do-while, continue jumps to the moveToNext() condition. A row below
                        // 1 calorie in the listed ranges therefore reaches neither records nor
                        // needupload, and loading moves on to the next row.
                        if (record.totalCalories < 1) {
                            continue;
                        }
                    }


                    record.weatherType = cursor.getInt(cursor
                            .getColumnIndex("nWeatherType"));

                    record.highTemp = cursor.getInt(cursor
                            .getColumnIndex("nHighTemp"));
                    record.lowTemp = cursor.getInt(cursor
                            .getColumnIndex("nLowTemp"));
                    record.workoutId = cursor
                            .getInt(cursor.getColumnIndex("nWorkoutId"));

                    record.gogpsBodyState = cursor
                            .getInt(cursor.getColumnIndex("nGOGPSBodyState"));

                    record.gogpsBreathState = cursor
                            .getInt(cursor.getColumnIndex("nGOGPSBreathState"));

                    record.points = cursor.getInt(cursor.getColumnIndex("nPoints"));


                    record.number = cursor.getInt(cursor
                            .getColumnIndex("nNumInType"));


                    // Upload candidates are gathered before the hide and future-time filters
                    // below, so a row kept out of records can still be queued. The first element
                    // is 1 when the GPS flag is already set, else 0.
                    if (needupload != null) {

                        if (bUpload == false) {
                            long time = record.startTime;
                            // Only rows whose startTime is at or above this threshold are queued
                            // for upload; older unuploaded rows are left out of needupload.
                            if (time >= 1420041600) {
                                long[] tmp = {sUpload ? 1 : 0, time};
                                needupload.add(tmp);
                            }
                        }
                    }

                    // A row is listed when hiding old records is off or its start is at or above
                    // the threshold, and in both cases only when it does not start after
                    // DateUtils.getNowSeconds().
                    if (!DisplayUtils.hideOldRecords || record.startTime >= 1388505600) {
                        if (record.startTime <= DateUtils.getNowSeconds())
                            records.add(record);
                    }


                } while (cursor.moveToNext());
                cursor.close();
            }

            if (needupload != null) {
                // Reversing after the loop flips the queue to the opposite of the cursor's row
                // order. Any entries the caller put in needupload beforehand are reversed too.
                Collections.reverse(needupload);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return records;
    }

    /**
     * Like loadAllTrailRecords, but it reads only the rows DatabaseHelper.getTrailCursors returns
     * for the window, collects no upload queue, and also drops other types with a short run
     * distance. Unlike the other list loader, it returns null rather than an empty list when the
     * table is not ready, no row survives the filters, or the query throws.
     */
    public static ArrayList loadTrailRecordsBetween(
            long time_start, long time_end) {

        LogUtil.enableTag(TAG);
        ArrayList records = null;

        if (!isTableReady())
            return records;

        try {

            Cursor cursor = (DatabaseHelper.getInstance()).getTrailCursors(time_start, time_end);

            if (cursor != null && cursor.moveToFirst()) {
                do {

                    int nUpload = cursor.getInt(cursor
                            .getColumnIndex("bUploadFlag"));
                    boolean bUpload = nUpload > 0 ? true : false;

                    int gUpload = cursor.getInt(cursor
                            .getColumnIndex("bGPSUploadFlag"));
                    boolean sUpload = gUpload > 0 ? true : false;

                    SportRecord record = new SportRecord();


                    record.gpsId = cursor.getInt(cursor.getColumnIndex("nGpsId"));
                    record.startTime = cursor.getLong(cursor.getColumnIndex("lStartTime"));


                    record.endTime = cursor.getLong(cursor.getColumnIndex("lEndTime"));


                    record.totalCalories = cursor.getFloat(cursor.getColumnIndex("fCalories"));

                    record.totalDistance = cursor.getFloat(cursor.getColumnIndex("fDistance"));


                    record.runDistance = cursor.getFloat(cursor.getColumnIndex("nRunDis"));
                    record.runTime = cursor.getLong(cursor.getColumnIndex("lRunTime"));


                    record.pace = cursor.getFloat(cursor.getColumnIndex("fPace"));

                    int trainType = cursor.getInt(cursor.getColumnIndex("nTrailType"));


                    record.trailType = trainType;
                    record.sportType = trainType;


                    // These trail types need calories, all others need a run distance
                    if (trainType >= 4003 && trainType <= 4007 ||
                            trainType >= 5003 && trainType <= 5007 ||
                            trainType >= 6003 && trainType <= 6007 ||
                            trainType >= 7003 && trainType <= 7007 ||
                            trainType >= 8003 && trainType <= 8007 ||
                            trainType == 9014 || trainType == 9015 || trainType == 9017 ||
                            trainType == 11014 || trainType == 11015 || trainType == 11017 ||
                            trainType == 10014 || trainType == 10015 || trainType == 10017) {
                        if (record.totalCalories < 1) {
                            continue;
                        }
                    } else {
                        // Trail types outside the calorie-based list need a run distance of at
                        // least 10. A row with runDistance 9.5 is therefore skipped, while 10.0 is
                        // kept.
                        if (record.runDistance < 10) {
                            continue;
                        }
                    }


                    record.weatherType = cursor.getInt(cursor
                            .getColumnIndex("nWeatherType"));

                    record.highTemp = cursor.getInt(cursor
                            .getColumnIndex("nHighTemp"));
                    record.lowTemp = cursor.getInt(cursor
                            .getColumnIndex("nLowTemp"));
                    record.workoutId = cursor
                            .getInt(cursor.getColumnIndex("nWorkoutId"));

                    record.gogpsBodyState = cursor
                            .getInt(cursor.getColumnIndex("nGOGPSBodyState"));

                    record.gogpsBreathState = cursor
                            .getInt(cursor.getColumnIndex("nGOGPSBreathState"));

                    record.points = cursor.getInt(cursor.getColumnIndex("nPoints"));


                    record.number = cursor.getInt(cursor
                            .getColumnIndex("nNumInType"));


                    // The list is created only when a row passes the type filters, so a window
                    // with no qualifying rows leaves records null for the caller.
                    if (records == null)
                        records = new ArrayList<>();

                    if (!DisplayUtils.hideOldRecords || record.startTime >= 1388505600) {
                        if (record.startTime <= DateUtils.getNowSeconds()) {
                            records.add(record);
                        }
                    }

                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return records;

    }

    /**
     * Must be called before any isTableReady-guarded query. A user id of 0 or less leaves
     * tableName and insertSql unchanged, so they keep their earlier values, or null on first use.
     */
    public static void updateTableName() {
        int nUserId = DeviceState.getInstance().getUserId();
        if (nUserId > 0) {
            tableName = "TrailRecord" + nUserId;
            insertSql = "REPLACE INTO "
                    + tableName
                    //			     0        1           2         3           4          5   6      7       8            9            10         11             12           13            14          15         16              17
                    + " (nGpsId, lStartTime, lEndTime, fCalories, fDistance, nRunDis,lRunTime,fPace, bUploadFlag, bGPSUploadFlag, nTrailType, nWeatherType, nHighTemp, nLowTemp, nWorkoutId, nGOGPSBodyState,nGOGPSBreathState,nPoints)"
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
    }


    /**
     * Aggregate totals for a set of trail rows. avgPace and totalPoints stay 0 unless a query
     * fills them.
     */
    public static class TrailSportTotalInfo {
        public int totalCount;
        public long totalTime;
        public float totalCalories;
        public float totalDistance;
        public long avgPace = 0;
        public int totalPoints = 0;
        @Override
        public String toString() {
            // Only count, time and distance appear in the text; calories, pace and points are left
            // out.
            return "TrailSportTotalInfoModel{" +
                    "mnTotalCount=" + totalCount +
                    ", mlTotalTime=" + totalTime +
                    ", mfTotalDistance=" + totalDistance +
                    '}';
        }
    }

    /**
     * Sums count, duration, run distance and calories over the whole user table and derives
     * avgPace. Returns null only when the table is not ready, the cursor cannot be moved, or the
     * query throws.
     */
    public static TrailSportTotalInfo queryTotalInfo() {
        TrailSportTotalInfo totalInfo = null;
        if (isTableReady()) {
            try {

                DatabaseHelper dm = DatabaseHelper.getInstance();

                // An aggregate query with no GROUP BY returns exactly one row, even for an empty
                // table, so the moveToFirst below succeeds and COUNT(*) is then 0.
                String sql = "SELECT COUNT(*), SUM(lEndTime - lStartTime), SUM(nRunDis), SUM(fCalories) FROM " + tableName;

                SQLiteDatabase db = dm.getReadableDatabase();
                Cursor cr = db.rawQuery(sql, null);
                if (cr != null && cr.moveToFirst()) {
                    totalInfo = new TrailSportTotalInfo();
                    totalInfo.totalDistance = cr.getFloat(
                            cr.getColumnIndex("SUM(nRunDis)"));
                    totalInfo.totalCount = cr.getInt(
                            cr.getColumnIndex("COUNT(*)"));
                    totalInfo.totalCalories = cr.getFloat(
                            cr.getColumnIndex("SUM(fCalories)"));
                    totalInfo.totalTime = cr.getLong(
                            cr.getColumnIndex("SUM(lEndTime - lStartTime)"));
                    if (totalInfo.totalDistance > 0) {
                        // avgPace is the total duration times 1000 divided by the total run
                        // distance, truncated. For 3600 over 10000, 3600*1000/10000 gives 360. The
                        // guard skips the division when the distance is 0.
                        totalInfo.avgPace = (long) (totalInfo.totalTime * 1000 / totalInfo.totalDistance);

                    }
                    cr.close();

                }


            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return totalInfo;
    }


    /**
     * Totals for trails that lie entirely inside [startes, endes], with both start and end
     * checked. The first query counts rows and sums time, calories and points. The second sums run
     * distance only for types outside the calorie-based list, and avgPace comes from the two
     * together.
     */
    public static TrailSportTotalInfo queryTotalInfoBetween(long startes, long endes) {
        TrailSportTotalInfo totalInfo = null;
        if (isTableReady()) {
            try {

                DatabaseHelper dm = DatabaseHelper.getInstance();

                // Restricting nTrailType to 11017 or below limits the count, time, calories and
                // points to trail types up to that value.
                String sql = String.format(Locale.US,
                        "SELECT COUNT(*), SUM(lEndTime - lStartTime), SUM(nRunDis), SUM(fCalories), SUM(nPoints) FROM %s " +
                                "where lStartTime >= %d And lEndTime <= %d " +
                                "And nTrailType <= 11017 ;",
                        tableName,
                        startes,
                        endes
                );

                // This list matches the calorie-based types in loadTrailRecordsBetween, so
                // distance comes only from trails that filter would judge by run distance.
                String sql2 = String.format(Locale.US,
                        "SELECT COUNT(*), SUM(nRunDis) FROM %s " +
                                "where lStartTime >= %d And lEndTime <= %d " +
                                " And nTrailType NOT IN (4003,4004,4005,4006,4007,5003,5004,5005,5006,5007,6003,6004,6005,6006,6007,7003,7004,7005,7006,7007,8003,8004,8005,8006,8007,9014,9015,9017,10014,10015,10017,11014,11015,11017);",
                        tableName,
                        startes,
                        endes
                );

                SQLiteDatabase db = dm.getReadableDatabase();
                Cursor cr = db.rawQuery(sql, null);

                if (cr != null && cr.moveToFirst()) {
                    totalInfo = new TrailSportTotalInfo();
                    totalInfo.totalCount = cr.getInt(
                            cr.getColumnIndex("COUNT(*)"));
                    totalInfo.totalCalories = cr.getFloat(
                            cr.getColumnIndex("SUM(fCalories)"));
                    totalInfo.totalPoints = cr.getInt(
                            cr.getColumnIndex("SUM(nPoints)"));
                    totalInfo.totalTime = cr.getLong(
                            cr.getColumnIndex("SUM(lEndTime - lStartTime)"));
                    cr.close();
                } else {
                    totalInfo = null;
                }

                Cursor cr2 = db.rawQuery(sql2, null);
                if (cr2 != null && cr2.moveToFirst()) {
                    totalInfo.totalDistance = cr2.getFloat(
                            cr2.getColumnIndex("SUM(nRunDis)"));
                    if (totalInfo.totalDistance > 0) {
                        // avgPace divides the time of all counted trails from the first query by
                        // the distance of the non-listed types only. For 3600 over 12000,
                        // 3600*1000/12000 gives 300.
                        totalInfo.avgPace = (long) (totalInfo.totalTime * 1000 / totalInfo.totalDistance);
                    }
                    cr2.close();
                }


            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return totalInfo;
    }

    /**
     * Loads the trail through loadTrailRecord, then adds average, max and min heart rate. The
     * average prefers the GPS heart rate stored for localid; when that is 0 or less, it falls back
     * to the stats over the trail window. Returns null when no trail row exists.
     */
    public static SportRecord loadTrailRecordWithStats(long localid, int nWorkoutId) {
        SportRecord record = loadTrailRecord(localid, nWorkoutId);
        if (record != null) {
            int avgHr = DatabaseHelper.getInstance().getAverageGpsHeartRate(localid);
            LogUtil.logInfo(TAG, "GPSSetAvgHr is " + avgHr);

            // The stats window runs from 59 before localid to 59 after endTime. For localid 1000
            // and endTime 4600, that is 941 to 4659.
            CountRecord s = DatabaseHelper.getInstance()
                    .getHeartRateStats(localid - 59, record.endTime + 59);
            // For one specific application package, the stats are replaced with those from
            // getHeartRateStatsAll over the same window.
            if (DisplayUtils.getContext().
                    getPackageName().equals("com.yunjktech.geheat")) {
                s = DatabaseHelper.getInstance()
                        .getHeartRateStatsAll(localid - 59, record.endTime + 59);
            }
            // A positive GPS average wins; otherwise the stats average is used when stats exist.
            // Max and min come only from the stats, so without them they keep their SportRecord
            // defaults.
            if (avgHr > 0) {
                record.avgHeartRate = avgHr;
            } else if (s != null) {
                record.avgHeartRate = s.avgHeartRate;
            }


            if (s != null) {

                record.maxHeartRate = s.maxHeartRate;
                record.minHeartRate = s.minHeartRate;
            }
        }
        return record;
    }
    /**
     * Truncates runDistance to int before writing, so 1234.7 is stored as 1234. A null record is
     * ignored.
     */
    public static void saveTrailRecord(SportRecord record, boolean needUpload) {
        if (record != null) {
            writeTrailRecord(record, (int) record.runDistance,
                    record.runTime, needUpload);
        }
    }

    /**
     * The lookup is done by workout id alone through DatabaseHelper.hasTrailRecord.
     */
    public static boolean hasTrailRecord(int nworkoutid, long startes) {
        return DatabaseHelper.getInstance()
                .hasTrailRecord(nworkoutid);
    }

    /**
     * Replaces any stored trail with the same gps id and start time by this record. The upload
     * flags are stored as the inverse of bNeedUpload, so a record that needs upload is later
     * reported by loadAllTrailRecords in its needupload list.
     */
    public static void writeTrailRecord(
            SportRecord record, int nDistance, long nRunTime,
            boolean bNeedUpload) {
        DatabaseHelper dm = DatabaseHelper.getInstance();
        // The array is positional: DatabaseHelper.saveTrailRecord binds each element by index. Any
        // change to the order or count here must match that method. Both upload flags take
        // !bNeedUpload.
        Object[] data = {
                record.gpsId,
                record.startTime,
                record.endTime,
                record.totalCalories,
                record.totalDistance,
                nDistance,
                nRunTime,
                record.pace,
                !bNeedUpload,
                !bNeedUpload,
                record.trailType,
                record.weatherType,
                record.highTemp,
                record.lowTemp,
                record.workoutId,
                record.gogpsBodyState,
                record.gogpsBreathState,
                record.points,
                record.number,
                record.swimTotalLaps,
                record.swimTotalStrokes,
                record.swimType,
                record.swimAvgStrokeFreq,
                record.swimMaxStrokeFreq,
                record.swimAvgSwolf
        };

        // Deleting first, by gps id and start time, keeps a rewritten trail from being stored
        // twice.
        dm.deleteTrailRecord(record.gpsId, record.startTime);
        dm.saveTrailRecord(data);
    }

    /**
     * Marks the GPS data of the trail starting at startes as uploaded through
     * DatabaseHelper.markTrailGpsUploaded, instead of deleting a row.
     */
    public static void removeTrailGpsRecord(long startes) {

        DatabaseHelper.getInstance()
                .markTrailGpsUploaded(startes);
    }

    /**
     * Marks the trail starting at startes as uploaded through DatabaseHelper.markTrailUploaded;
     * the row itself is not deleted here.
     */
    public static void removeTrailRecord(long startes) {

        DatabaseHelper.getInstance()
                .markTrailUploaded(startes);
    }

}
