/*
 * Reads heart-rate workout samples from the SQLite table stamina_hr and returns them as
 * WorkoutSample objects. Callers get one shared instance through getInstance. The class gives its
 * BaseDao parent the table name, the column list and the text of the REPLACE statement. Table
 * setup comes from the inherited initTable, and the database handle from getReadableDb.
 * queryByTimeRange selects an inclusive timestamp range in ascending order and turns each row into
 * a sample through cursorToRecord.
 */
package app.social;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

import util.TagLog;

import app.model2.ColumnDef;

import app.workout.WorkoutSample;

import cling.db.BaseDao;

/**
 * Created only through the private constructor by the holder class, so all callers share one
 * object and the static insertSql.
 */
public class StaminaHrDb extends BaseDao {
    private StaminaHrDb() {
        TagLog.enableTag(TAG);
        TagLog.info(TAG, "init");
    }

    public static StaminaHrDb getInstance() {
        return StaminaHrHolder.instance;
    }

    /**
     * The JVM initialises this holder once, on the first getInstance call, so the constructor runs
     * a single time and every later call returns that same object.
     */
    private static abstract class StaminaHrHolder {
        static StaminaHrDb instance = new StaminaHrDb();
    }

    private static final String TAG = "ClingDbUtilStaminaHr";

    /**
     * Copies the cursor's current row into a new WorkoutSample and returns null only for a null
     * cursor. Some columns fill fields with other names: userid goes to flags, deviceMac to tag,
     * deviceName to source and type_id to status. Every column named here must be in the row,
     * which the SELECT * in queryByTimeRange supplies.
     */
    private WorkoutSample cursorToRecord(Cursor cursor) {
        WorkoutSample sample = null;
        if (null != cursor) {
            sample = new WorkoutSample();
            sample.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            sample.flags = cursor.getInt(cursor.getColumnIndex("userid"));
            sample.second = cursor.getLong(cursor.getColumnIndex("second"));
            sample.heartRate = cursor.getInt(cursor.getColumnIndex("hr"));
            sample.tag = cursor.getString(cursor.getColumnIndex("deviceMac"));
            sample.source = cursor.getString(cursor.getColumnIndex("deviceName"));
            sample.status = cursor.getString(cursor.getColumnIndex("type_id"));
            sample.kcal = cursor.getDouble(cursor.getColumnIndex("kcal"));
            sample.stamina = cursor.getDouble(cursor.getColumnIndex("stamina"));
            sample.anaerobic = cursor.getDouble(cursor.getColumnIndex("stamina_anerobic"));
            sample.aerobic = cursor.getDouble(cursor.getColumnIndex("stamina_aerobic"));
            sample.kcalMax = cursor.getDouble(cursor.getColumnIndex("kcal_max"));
            sample.secondsRecovery = cursor.getLong(cursor.getColumnIndex("secondsRecovery"));
            // The point's second is copied from the sample instead of being read again, so the two
            // always hold the same value.
            sample.point.second = sample.second;
            sample.point.altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
            sample.point.distance = cursor.getDouble(cursor.getColumnIndex("distance_km"));
            sample.point.distanceMax = cursor.getDouble(cursor.getColumnIndex("distance_km_max"));
            sample.point.speed = cursor.getFloat(cursor.getColumnIndex("speed"));
            sample.point.lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
            sample.point.lat = cursor.getDouble(cursor.getColumnIndex("latitude"));

            sample.point.incline = cursor.getDouble(cursor.getColumnIndex("geo_incline"));
        }
        return sample;
    }

    private static String tableName = "stamina_hr";
    /**
     * Static and assigned only in buildInsertSql, so it is shared by every instance of this class.
     */
    private static String insertSql;
    // column type codes: 0 int, 1 long, 2 float, 3 double, 4 text
    private static final ColumnDef[] columns = new ColumnDef[]{
            new ColumnDef("timestamp", 1, true, false),
            new ColumnDef("userid", 0),
            new ColumnDef("second", 1),
            new ColumnDef("hr", 0),
            new ColumnDef("deviceMac", 4),
            new ColumnDef("deviceName", 4),
            new ColumnDef("type_id", 4),
            new ColumnDef("kcal", 3),
            new ColumnDef("stamina", 3),
            new ColumnDef("stamina_anerobic", 3),
            new ColumnDef("stamina_aerobic", 3),
            new ColumnDef("kcal_max", 3),
            new ColumnDef("secondsRecovery", 1),
            new ColumnDef("altitude", 3),
            new ColumnDef("distance_km", 3),
            new ColumnDef("distance_km_max", 3),
            new ColumnDef("speed", 2),
            new ColumnDef("longitude", 3),
            new ColumnDef("latitude", 3),
            new ColumnDef("geo_incline", 3)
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

    /**
     * Joins the column names and placeholders it receives into one REPLACE statement. Under
     * SQLite, a new row that collides with an existing row on a unique constraint replaces that
     * row instead of raising an error.
     */
    @Override
    protected void buildInsertSql(String columnNames, String valuePlaceholders) {
        insertSql = "Replace into " + this.table + " (" + columnNames + ")  Values (" + valuePlaceholders + ");";
    }

    /**
     * Returns the rows whose timestamp lies in the closed range from timeStartMillis to
     * timeEndMillis, oldest first, because BETWEEN includes both ends. For example, start 1000 and
     * end 2000 match rows at 1000, 1500 and 2000. The result is null, not an empty list, when no
     * row matches, initTable returns false, no database is available or the query throws.
     */
    public ArrayList queryByTimeRange(long timeStartMillis, long timeEndMillis) {

        ArrayList samples = null;

        boolean init = this.initTable();

        if (init) {
            // Locale.US makes %d print plain ASCII digits with no grouping, so the SQL text does
            // not depend on the device locale.
            String sqlCheck = String.format(Locale.US, "SELECT * FROM %s where timestamp BETWEEN %d AND %d Order by timestamp ASC;", this.table, timeStartMillis, timeEndMillis);
            SQLiteDatabase db = this.getReadableDb();
            if (null != db) {
                try {
                    db.beginTransaction();
                    Cursor cursor = db.rawQuery(sqlCheck, null);

                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            do {
                                WorkoutSample sample = cursorToRecord(cursor);
                                // The list is created on the first row only, which is why an empty
                                // range returns null.
                                if (null == samples) {
                                    samples = new ArrayList();
                                }
                                samples.add(sample);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the transaction opened above is ended after success and
                    // after an SQLException alike.
                    db.endTransaction();
                }
            }
        }
        return samples;
    }
}
