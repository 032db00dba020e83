/*
 * Stores one row of daily goals per day start time and reads them back as DayGoals, through a
 * lazily created single instance built on BaseDao. The constructor calls initTable. Each query and
 * write first checks isTableReady and returns null, 0 or false when the table is not ready.
 * Lookups by day snap the given time to its day start, so any time within a day finds that day's
 * row. SQL errors are printed and swallowed.
 */
package app.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.model2.ColumnDef;
import app.model2.DayGoals;

import java.util.ArrayList;
import java.util.List;

public class DailyGoalCache extends BaseDao {
    private static final String TAG = "DailyGoalCache";

    private String insertSql = null;
    private String insertAllSql = null;
    private String updateSql = null;

    private DailyGoalCache() {
        super(false);

        LogUtil.enableTag(TAG);

        initTable();
    }

    /**
     * The instance is created on the first getInstance call, which also runs the constructor's
     * initTable.
     */
    private static abstract class GoalHolder {
        static DailyGoalCache instance;    // lazy creation

        static DailyGoalCache getInstance() {
            if(instance == null) {
                instance = new DailyGoalCache();
            }
            return instance;
        }
    }

    public static DailyGoalCache getInstance() {
        return GoalHolder.getInstance();
    }

    @Override
    protected String getTableName() {
        return "cling_daily_goal_";
    }

    @Override
    protected void initColumns(ArrayList aDest) {
        aDest.add(new ColumnDef("daytime", 0, true, false, "0"));
        aDest.add(new ColumnDef("sleepgoal", 0, "0"));
        aDest.add(new ColumnDef("stepsgoal", 0));
        aDest.add(new ColumnDef("caloriesgoal", 0));
        aDest.add(new ColumnDef("restHrGoal", 0));
    }

    @Override
    protected void initStatements(String aNames, String aQuestionMarks) {
        // insertGoal binds the daytime, sleep, steps, calories and reserved values in that order,
        // so aNames must list the columns in that same order.
        insertSql = "REPLACE INTO " + tableName + " (" + aNames + ") VALUES(" + aQuestionMarks + ");";
        insertAllSql = "REPLACE INTO " + tableName + " (sleepgoal, stepsgoal, caloriesgoal, restHrGoal, daytime) "
                          + " VALUES(?,?,?,?,?)";
        updateSql = "UPDATE " + tableName + " set sleepgoal=?, stepsgoal=?, caloriesgoal=?, restHrGoal=? "
                        + " where daytime=?";
    }

    // day time doesn't have to be the actual beginning
    public DayGoals queryGoal(long dayOn1970) {
        DayGoals row = null;

        if(isTableReady()) {
            // For example, a mid-afternoon time becomes the start of that day, so it finds the row
            // saved for that day.
            dayOn1970 = DateUtils.getDayBeginSeconds(dayOn1970);   // make sure
            String query = "Select * from " + tableName + " where daytime=" + dayOn1970;

            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            try {
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        row = readGoal(cursor);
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
     * Between includes both ends, so rows stamped exactly beginOn1970 or endOn1970 are counted;
     * these times are used as given, not snapped to day starts.
     */
    public int countBetween(long beginOn1970, long endOn1970) {
        int row = 0;

        if(isTableReady()) {
            String query = "Select Count(1) from " + tableName + " where daytime Between " + beginOn1970 +
                               " And " + endOn1970;
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            try {
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        row = cursor.getInt(0);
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
     * The restHrGoal column is read into reserved, and daytime is read with getInt, so its value
     * must fit in an int.
     */
    public DayGoals readGoal(Cursor cursor) {
        DayGoals res = null;
        if(cursor != null) {
            res = new DayGoals();
            res.dayBeginTime = cursor.getInt(cursor.getColumnIndex("daytime"));
            res.sleepGoal = cursor.getInt(cursor.getColumnIndex("sleepgoal"));
            res.stepsGoal = cursor.getInt(cursor.getColumnIndex("stepsgoal"));
            res.caloriesGoal = cursor.getInt(cursor.getColumnIndex("caloriesgoal"));
            res.reserved = cursor.getInt(cursor.getColumnIndex("restHrGoal"));
        }
        return res;
    }

    // day time doesn't have to be the actual beginning
    public boolean existsForDay(long dayOn1970) {
        // True when at least one row has the day start of the given time.
        boolean row = false;

        if(isTableReady()) {
            dayOn1970 = DateUtils.getDayBeginSeconds(dayOn1970);   // make sure

            String query = "Select Count(1) from " + tableName + " where daytime=" + dayOn1970;
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            try {
                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        if(cursor.getInt(0) > 0) {
                            row = true;
                        }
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
     * All inserts run in one transaction. The finally block commits only if
     * setTransactionSuccessful was reached, so an exception such as a list element that is not a
     * DayGoals rolls back every row.
     */
    public void saveAll(List aList) {
        if(aList != null && aList.size() > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            try {
                db.beginTransaction();

                DayGoals row;
                for (Object aListObj : aList) {
                    row = (DayGoals) aListObj;

                    // insertGoal catches its own SQLException, so a failing row is skipped and the
                    // other rows still commit.
                    insertGoal(db, row);
                }

                db.setTransactionSuccessful();
            } catch(Exception sql) {
                sql.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Does nothing for a null goal or when the table is not ready; the aDb parameter lets saveAll
     * pass in the database that holds its transaction.
     */
    public void insertGoal(SQLiteDatabase aDb, DayGoals aGoal) {
        if(aGoal != null && isTableReady()) {
            try {
                aDb.execSQL(insertSql,
                        new Object[]{aGoal.dayBeginTime, aGoal.sleepGoal, aGoal.stepsGoal, aGoal.caloriesGoal, aGoal.reserved});
            } catch(SQLException sql) {
                sql.printStackTrace();
            }
        }
    }
}
