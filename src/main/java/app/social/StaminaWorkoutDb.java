/*
 * Stores and reads whole workout summaries in the SQLite table stamina_workout, with one row per
 * workout. A row holds times, heart-rate figures, five heart-rate zones, stamina, calories,
 * distance, pace, incline, questionnaire answers and mission data. Each query and saveRecord first
 * calls the inherited initTable and goes on only when it returns true. Each then takes a readable
 * or writable database from BaseDao and works inside a transaction. Reads build a Workout through
 * cursorToRecord. saveRecord writes through insertRecord, which binds the fields into the REPLACE
 * statement that buildInsertSql stored.
 */
package app.social;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import util.TagLog;

import app.model2.ColumnDef;

import app.workout.Workout;

import cling.db.BaseDao;

/**
 * Callers share the one instance made by the holder below, together with its static insertSql.
 */
public class StaminaWorkoutDb extends BaseDao {

    /**
     * Private, so only the holder can create the object; it enables logging under TAG and writes
     * an init message.
     */
    private StaminaWorkoutDb() {
        TagLog.enableTag(TAG);
        TagLog.info(TAG, "init");
    }

    public static StaminaWorkoutDb getInstance() {
        return StaminaWorkoutHolder.instance;
    }

    /**
     * JVM class initialisation runs this holder once, on the first getInstance call, so every
     * caller receives the same object.
     */
    private static abstract class StaminaWorkoutHolder {
        static StaminaWorkoutDb instance = new StaminaWorkoutDb();
    }

    private static final String TAG = "ClingDbUtilStaminaWorkout";

    /**
     * Copies every column of the cursor's current row into a new Workout and returns null only for
     * a null cursor. It writes into zone1 to zone5 without creating them, so a newly built Workout
     * must already hold those five zone objects. Only rows from a SELECT * on this table carry
     * every column read here.
     */
    private Workout cursorToRecord(Cursor cursor) {
        Workout snapshot = null;
        if (null != cursor) {
            snapshot = new Workout();
            // Each name passed to getColumnIndex must match the columns array exactly, including
            // spellings such as stamina_anerobic_end, or the lookup finds no column.
            snapshot.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
            snapshot.userWorkoutId = cursor.getLong(cursor.getColumnIndex("user_workout_id"));
            snapshot.typeId = cursor.getString(cursor.getColumnIndex("type_id"));
            snapshot.flagCalc = cursor.getInt(cursor.getColumnIndex("flag_calc"));
            snapshot.timeStartMillis = cursor.getLong(cursor.getColumnIndex("time_start"));
            snapshot.timeEndMillis = cursor.getLong(cursor.getColumnIndex("time_end"));
            snapshot.timeSeconds = cursor.getLong(cursor.getColumnIndex("time_seconds"));
            snapshot.timeSecondsRecovery = cursor.getLong(cursor.getColumnIndex("time_seconds_recovery"));
            snapshot.staminaLevel = cursor.getDouble(cursor.getColumnIndex("stamina_level"));
            snapshot.heartrateMax = cursor.getInt(cursor.getColumnIndex("heartrate_max"));
            snapshot.heartrateMin = cursor.getInt(cursor.getColumnIndex("heartrate_min"));
            snapshot.heartrateAvg = cursor.getInt(cursor.getColumnIndex("heartrate_avg"));
            snapshot.fileRouteHrVerified = cursor.getString(cursor.getColumnIndex("file_Route_HR_verified"));
            snapshot.staminaMaxUse = cursor.getInt(cursor.getColumnIndex("stamina_max_use"));
            snapshot.staminaAerobicMaxUse = cursor.getInt(cursor.getColumnIndex("stamina_aerobic_max_use"));
            snapshot.staminaAnaerobicMaxUse = cursor.getInt(cursor.getColumnIndex("stamina_anaerobic_max_use"));
            snapshot.staminaEnd = cursor.getInt(cursor.getColumnIndex("stamina_end"));
            snapshot.staminaAerobicEnd = cursor.getInt(cursor.getColumnIndex("stamina_aerobic_end"));
            snapshot.staminaAnaerobicEnd = cursor.getInt(cursor.getColumnIndex("stamina_anerobic_end"));
            snapshot.kcal = cursor.getInt(cursor.getColumnIndex("kcal"));
            snapshot.kcalMax = cursor.getInt(cursor.getColumnIndex("kcal_max"));
            snapshot.distanceKm = cursor.getDouble(cursor.getColumnIndex("distance_km"));
            snapshot.distanceKmMax = cursor.getDouble(cursor.getColumnIndex("distance_km_max"));
            snapshot.filePaceMile = cursor.getString(cursor.getColumnIndex("file_pace_mile"));
            // Each zone uses five columns with its hrZoneN prefix: the zone number, seconds,
            // minimum heart rate, ptc and maximum heart rate.
            snapshot.zone1.zoneNumber = cursor.getInt(cursor.getColumnIndex("hrZone1"));
            snapshot.zone1.seconds = cursor.getLong(cursor.getColumnIndex("hrZone1_seconds"));
            snapshot.zone1.hrMin = cursor.getInt(cursor.getColumnIndex("hrZone1_hr_min"));
            snapshot.zone1.ptc = cursor.getDouble(cursor.getColumnIndex("hrZone1_ptc"));
            snapshot.zone1.hrMax = cursor.getInt(cursor.getColumnIndex("hrZone1_hr_max"));

            snapshot.zone2.zoneNumber = cursor.getInt(cursor.getColumnIndex("hrZone2"));
            snapshot.zone2.seconds = cursor.getLong(cursor.getColumnIndex("hrZone2_seconds"));
            snapshot.zone2.hrMin = cursor.getInt(cursor.getColumnIndex("hrZone2_hr_min"));
            snapshot.zone2.ptc = cursor.getDouble(cursor.getColumnIndex("hrZone2_ptc"));
            snapshot.zone2.hrMax = cursor.getInt(cursor.getColumnIndex("hrZone2_hr_max"));
            snapshot.zone3.zoneNumber = cursor.getInt(cursor.getColumnIndex("hrZone3"));
            snapshot.zone3.seconds = cursor.getLong(cursor.getColumnIndex("hrZone3_seconds"));
            snapshot.zone3.hrMin = cursor.getInt(cursor.getColumnIndex("hrZone3_hr_min"));
            snapshot.zone3.ptc = cursor.getDouble(cursor.getColumnIndex("hrZone3_ptc"));
            snapshot.zone3.hrMax = cursor.getInt(cursor.getColumnIndex("hrZone3_hr_max"));
            snapshot.zone4.zoneNumber = cursor.getInt(cursor.getColumnIndex("hrZone4"));
            snapshot.zone4.seconds = cursor.getLong(cursor.getColumnIndex("hrZone4_seconds"));
            snapshot.zone4.hrMin = cursor.getInt(cursor.getColumnIndex("hrZone4_hr_min"));
            snapshot.zone4.ptc = cursor.getDouble(cursor.getColumnIndex("hrZone4_ptc"));
            snapshot.zone4.hrMax = cursor.getInt(cursor.getColumnIndex("hrZone4_hr_max"));
            snapshot.zone5.zoneNumber = cursor.getInt(cursor.getColumnIndex("hrZone5"));
            snapshot.zone5.seconds = cursor.getLong(cursor.getColumnIndex("hrZone5_seconds"));
            snapshot.zone5.hrMin = cursor.getInt(cursor.getColumnIndex("hrZone5_hr_min"));
            snapshot.zone5.ptc = cursor.getDouble(cursor.getColumnIndex("hrZone5_ptc"));
            snapshot.zone5.hrMax = cursor.getInt(cursor.getColumnIndex("hrZone5_hr_max"));
            snapshot.questionBreath = cursor.getString(cursor.getColumnIndex("question_breath"));
            snapshot.questionMuscle = cursor.getString(cursor.getColumnIndex("question_muscle"));
            snapshot.questionRpe = cursor.getString(cursor.getColumnIndex("question_rpe"));
            snapshot.appVersion = cursor.getString(cursor.getColumnIndex("app_version"));
            snapshot.paceAvg = cursor.getFloat(cursor.getColumnIndex("pace_avg"));
            snapshot.paceMax = cursor.getFloat(cursor.getColumnIndex("pace_max"));
            snapshot.paceAvgMile = cursor.getFloat(cursor.getColumnIndex("pace_avg_mile"));
            snapshot.paceMaxMile = cursor.getFloat(cursor.getColumnIndex("pace_max_mile"));
            snapshot.geoInclineMax = cursor.getFloat(cursor.getColumnIndex("geo_incline_max"));
            snapshot.geoElevationGain = cursor.getFloat(cursor.getColumnIndex("geo_elevation_gain"));
            snapshot.geoInclineAvg = cursor.getFloat(cursor.getColumnIndex("geo_incline_avg"));

            snapshot.missionStatus = cursor.getInt(cursor.getColumnIndex("mission_status"));
            snapshot.timeCreate = cursor.getString(cursor.getColumnIndex("time_create"));
            snapshot.timeEdit = cursor.getString(cursor.getColumnIndex("time_edit"));
            snapshot.missionName = cursor.getString(cursor.getColumnIndex("mission_name"));
            snapshot.score = cursor.getInt(cursor.getColumnIndex("score"));
            snapshot.height = cursor.getInt(cursor.getColumnIndex("height"));
            snapshot.weight = cursor.getInt(cursor.getColumnIndex("weight"));
        }
        return snapshot;
    }

    private static String tableName = "stamina_workout";
    /**
     * Assigned in buildInsertSql and used by insertRecord, so it must be set before any write.
     */
    private static String insertSql;
    // column type codes: 0 int, 1 long, 2 float, 3 double, 4 text
    private static final ColumnDef[] columns = new ColumnDef[]{
            new ColumnDef("user_id", 0),
            new ColumnDef("user_workout_id", 1),
            new ColumnDef("type_id", 4),
            new ColumnDef("flag_calc", 0),
            new ColumnDef("time_start", 1, true, false),
            new ColumnDef("time_end", 1),
            new ColumnDef("time_seconds", 1),
            new ColumnDef("time_seconds_recovery", 1),
            new ColumnDef("stamina_level", 3),
            new ColumnDef("heartrate_max", 0),
            new ColumnDef("heartrate_min", 0),
            new ColumnDef("heartrate_avg", 0),
            new ColumnDef("file_Route_HR_verified", 3),
            new ColumnDef("stamina_max_use", 0),
            new ColumnDef("stamina_aerobic_max_use", 0),
            new ColumnDef("stamina_anaerobic_max_use", 0),
            new ColumnDef("stamina_end", 0),
            new ColumnDef("stamina_aerobic_end", 0),
            new ColumnDef("stamina_anerobic_end", 0),
            new ColumnDef("kcal", 0),
            new ColumnDef("kcal_max", 0),
            new ColumnDef("distance_km", 3),
            new ColumnDef("distance_km_max", 3),
            new ColumnDef("file_pace_mile", 4),
            new ColumnDef("hrZone1", 0),
            new ColumnDef("hrZone1_seconds", 1),
            new ColumnDef("hrZone1_hr_min", 0),
            new ColumnDef("hrZone1_ptc", 3),
            new ColumnDef("hrZone1_hr_max", 0),
            new ColumnDef("hrZone2", 0),
            new ColumnDef("hrZone2_seconds", 1),
            new ColumnDef("hrZone2_hr_min", 0),
            new ColumnDef("hrZone2_ptc", 3),
            new ColumnDef("hrZone2_hr_max", 0),
            new ColumnDef("hrZone3", 0),
            new ColumnDef("hrZone3_seconds", 1),
            new ColumnDef("hrZone3_hr_min", 0),
            new ColumnDef("hrZone3_ptc", 3),
            new ColumnDef("hrZone3_hr_max", 0),
            new ColumnDef("hrZone4", 0),
            new ColumnDef("hrZone4_seconds", 1),
            new ColumnDef("hrZone4_hr_min", 0),
            new ColumnDef("hrZone4_ptc", 3),
            new ColumnDef("hrZone4_hr_max", 0),
            new ColumnDef("hrZone5", 0),
            new ColumnDef("hrZone5_seconds", 1),
            new ColumnDef("hrZone5_hr_min", 0),
            new ColumnDef("hrZone5_ptc", 3),
            new ColumnDef("hrZone5_hr_max", 0),
            new ColumnDef("question_breath", 4),
            new ColumnDef("question_muscle", 4),
            new ColumnDef("question_rpe", 4),
            new ColumnDef("app_version", 4),

            new ColumnDef("pace_avg", 2),
            new ColumnDef("pace_max", 2),
            new ColumnDef("pace_avg_mile", 2),
            new ColumnDef("pace_max_mile", 2),

            new ColumnDef("geo_incline_max", 2),
            new ColumnDef("geo_elevation_gain", 2),
            new ColumnDef("geo_incline_avg", 2),

            new ColumnDef("mission_status", 0),
            new ColumnDef("time_create", 4),
            new ColumnDef("time_edit", 4),
            new ColumnDef("mission_name", 4),
            new ColumnDef("score", 0),
            new ColumnDef("height", 0),
            new ColumnDef("weight", 0)
    };

    @Override
    protected String getTableName() {
        return tableName;
    }

    @Override
    protected void addColumns(ArrayList columnList) {
        for (ColumnDef colDef : columns) {
            columnList.add(colDef);
        }
    }

    @Override
    protected void buildInsertSql(String columnNames, String valuePlaceholders) {
        // Stores the REPLACE statement built from the names and placeholders it receives. Saving a
        // workout that clashes with an existing row on a unique or primary key overwrites that row
        // instead of failing. For example, names a, b and placeholders ?, ? would give Replace
        // into the table (a, b)  Values (?, ?);
        insertSql = "Replace into " + this.table + " (" + columnNames + ")  Values (" + valuePlaceholders + ");";
    }


    // writes one workout row with the prepared replace statement
    private void insertRecord(SQLiteDatabase dbWrite, Workout snapshot) {
        // Values are bound by position into insertSql's placeholders. This array must therefore
        // list its fields in exactly the same order as the columns array: 68 entries, user_id
        // first and weight last. Any new column has to be added in both places and read in
        // cursorToRecord. SQLException is caught and logged here, so a failed write never reaches
        // the caller's catch block.
        boolean recordOk = null != dbWrite && null != snapshot;
        // A null database or a null workout makes the call do nothing.
        if (recordOk) {
            try {
                // execSQL binds each boxed value by its Java type: int and long as SQLite
                // integers, float and double as reals, String as text and a null reference as
                // NULL.
                dbWrite.execSQL(insertSql, new Object[]{
                        snapshot.userId,
                        snapshot.userWorkoutId,
                        snapshot.typeId,
                        snapshot.flagCalc,
                        snapshot.timeStartMillis,
                        snapshot.timeEndMillis,
                        snapshot.timeSeconds,
                        snapshot.timeSecondsRecovery,
                        snapshot.staminaLevel,
                        snapshot.heartrateMax,
                        snapshot.heartrateMin,
                        snapshot.heartrateAvg,
                        snapshot.fileRouteHrVerified,
                        snapshot.staminaMaxUse,
                        snapshot.staminaAerobicMaxUse,
                        snapshot.staminaAnaerobicMaxUse,
                        snapshot.staminaEnd,
                        snapshot.staminaAerobicEnd,
                        snapshot.staminaAnaerobicEnd,
                        snapshot.kcal,
                        snapshot.kcalMax,
                        snapshot.distanceKm,
                        snapshot.distanceKmMax,
                        snapshot.filePaceMile,
                        snapshot.zone1.zoneNumber,
                        snapshot.zone1.seconds,
                        snapshot.zone1.hrMin,
                        snapshot.zone1.ptc,
                        snapshot.zone1.hrMax,
                        snapshot.zone2.zoneNumber,
                        snapshot.zone2.seconds,
                        snapshot.zone2.hrMin,
                        snapshot.zone2.ptc,
                        snapshot.zone2.hrMax,
                        snapshot.zone3.zoneNumber,
                        snapshot.zone3.seconds,
                        snapshot.zone3.hrMin,
                        snapshot.zone3.ptc,
                        snapshot.zone3.hrMax,
                        snapshot.zone4.zoneNumber,
                        snapshot.zone4.seconds,
                        snapshot.zone4.hrMin,
                        snapshot.zone4.ptc,
                        snapshot.zone4.hrMax,
                        snapshot.zone5.zoneNumber,
                        snapshot.zone5.seconds,
                        snapshot.zone5.hrMin,
                        snapshot.zone5.ptc,
                        snapshot.zone5.hrMax,
                        snapshot.questionBreath,
                        snapshot.questionMuscle,
                        snapshot.questionRpe,
                        snapshot.appVersion,

                        snapshot.paceAvg,
                        snapshot.paceMax,
                        snapshot.paceAvgMile,
                        snapshot.paceMaxMile,

                        snapshot.geoInclineMax,
                        snapshot.geoElevationGain,
                        snapshot.geoInclineAvg,

                        snapshot.missionStatus,
                        snapshot.timeCreate,
                        snapshot.timeEdit,
                        snapshot.missionName,
                        snapshot.score,
                        snapshot.height,
                        snapshot.weight
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the row with the largest time_start. It returns null when the table is empty,
     * initTable returns false, no database is available or the query throws. LIMIT 1 reads at most
     * one row; if two rows share the top time_start, the query does not fix which one comes back.
     */
    public Workout queryLatest() {
        Workout snapshot = null;
        boolean init = this.initTable();
        if (init) {
            String sqlCheck = String.format(Locale.US, "SELECT * FROM %s ORDER BY time_start DESC limit 1;", this.table);
            SQLiteDatabase db = this.getReadableDb();
            if (null != db) {
                try {
                    // Running the read in a transaction lets the finally block close it in every
                    // case, including after an SQLException from rawQuery.
                    db.beginTransaction();
                    Cursor cursor = db.rawQuery(sqlCheck, null);
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            snapshot = cursorToRecord(cursor);
                        }
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return snapshot;
    }

    /**
     * Looks up one workout by user_workout_id and returns its breath, muscle and rpe answers in
     * that order, leaving out empty ones. The list is never null: it is empty when nothing matches
     * or any step fails. For example, breath 3, muscle null and rpe 7 give [3, 7], so position
     * alone does not show which answer was skipped.
     */
    public ArrayList queryQuestions(int workoutId) {
        ArrayList questions = new ArrayList();

        String Q1 = null;
        String Q2 = null;
        String Q3 = null;

        boolean init = this.initTable();
        if (init) {
            // Only the three answer columns are selected, so the values are read here by name and
            // cursorToRecord is not used.
            String sqlCheck = String.format(Locale.US, "SELECT question_breath, question_muscle, question_rpe FROM %s where user_workout_id = %d;", this.table, workoutId);
            SQLiteDatabase db = this.getReadableDb();
            if (null != db) {
                try {
                    db.beginTransaction();
                    Cursor cursor = db.rawQuery(sqlCheck, null);
                    if (null != cursor) {
                        // Only the first matching row is read; with no ORDER BY, the query does
                        // not fix which row that is when a workout id appears more than once.
                        if (cursor.moveToFirst()) {
                            Q1 = cursor.getString(cursor.getColumnIndex("question_breath"));
                            Q2 = cursor.getString(cursor.getColumnIndex("question_muscle"));
                            Q3 = cursor.getString(cursor.getColumnIndex("question_rpe"));
                        }
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }

        // TextUtils.isEmpty is true for both null and the empty string, so either one leaves that
        // answer out of the list.
        if (!TextUtils.isEmpty(Q1)) {
            questions.add(Q1);
        }
        if (!TextUtils.isEmpty(Q2)) {
            questions.add(Q2);
        }
        if (!TextUtils.isEmpty(Q3)) {
            questions.add(Q3);
        }

        return questions;
    }

    /**
     * Returns the row whose user_workout_id equals workoutId, built by cursorToRecord. It returns
     * null when none matches, initTable returns false, no database is available or the query
     * throws.
     */
    public Workout queryByWorkoutId(int workoutId) {

        Workout snapshot = null;

        boolean init = this.initTable();

        if (init) {
            // The id is formatted with %d under Locale.US, so the SQL always holds plain ASCII
            // digits whatever the device locale.
            String sqlCheck = String.format(Locale.US, "SELECT * FROM %s where user_workout_id = %d;", this.table, workoutId);
            SQLiteDatabase db = this.getReadableDb();
            if (null != db) {
                try {
                    db.beginTransaction();
                    Cursor cursor = db.rawQuery(sqlCheck, null);
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            // Only the first row is mapped; any further rows with the same
                            // user_workout_id are ignored.
                            snapshot = cursorToRecord(cursor);
                        }
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return snapshot;
    }

    /**
     * Writes one workout inside a write transaction and returns nothing, so the caller cannot tell
     * whether the row was stored. A null snapshot still opens and commits an empty transaction.
     */
    public void saveRecord(Workout snapshot) {
        boolean init = this.initTable();

        if (init) {
            SQLiteDatabase db = this.getWritableDb();
            if (null != db) {
                try {
                    db.beginTransaction();
                    // insertRecord rejects null on its own as well, so this check only skips the
                    // call.
                    if (null != snapshot) {
                        insertRecord(db, snapshot);
                    }
                    // Reached even after a failed insert, because insertRecord handles its own
                    // SQLException, so the transaction is marked successful either way.
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
