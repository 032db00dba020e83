/*
 * Reads and writes rows of a SQLite table of weighing results, each row mapped to one WeightData.
 * getDailyRecords, getRecentRecords and getRecordsBetween each build a query, walk its cursor
 * through readRecord and return the collected list, or an empty list when isAvailable is false.
 * saveRecord writes with the REPLACE statement held in insertSql, which createReplaceSql must have
 * built first. It binds its values in the same order as the columns listed in defineColumns. One
 * shared instance is reached through getInstance.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

import app.model2.ColumnDef;
import app.model2.WeightData;
import cling.db.BaseDao;
import cling.db.DatabaseHelper;

/**
 * 此类用于数据库中的WeightRecord表的操作，该表中记录着每次称重的测量数据
 */
public class WeightRecordDao extends BaseDao {
    private static final String TAG = "WeightRecordDao";
    /**
     * Stays null until createReplaceSql assigns it; being static, it belongs to the class rather
     * than to the instance.
     */
    private static String insertSql;
    /**
     * Private so the holder's instance is the only one; it also switches on logging for this tag.
     */
    private WeightRecordDao() {
        LogUtil.enableTag(TAG);
    }
    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily, and the JVM's class-initialization rule makes that happen once.
     */
    private static abstract class InstanceHolder{
        public static WeightRecordDao instance = new WeightRecordDao();
    }
    public static WeightRecordDao getInstance(){
        return InstanceHolder.instance;
    }
    /**
     * 根据游标对象读取对应的一行数据
     *
     * @param cursor 游标对象，指向要读取的行
     * @return 如果cursor不为null，则返回读取到的一个WeightData对象，否则返回null
     */
    private WeightData readRecord(Cursor cursor) {
        WeightData record = null;
        // The query methods call this only with a non-null cursor, so the null result is never
        // added to their lists.
        if (cursor != null) {
            record = new WeightData();
            record.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            record.setWeightKg(cursor.getDouble(cursor.getColumnIndex("weightkg")));
            record.setAge(cursor.getInt(cursor.getColumnIndex("age")));
            record.setHeightCm(cursor.getDouble(cursor.getColumnIndex("heightcm")));
            record.setHasUploaded(cursor.getInt(cursor.getColumnIndex("hasUploaded")));
            record.setIsManual(cursor.getInt(cursor.getColumnIndex("ismanual")));
            record.setVersion(cursor.getString(cursor.getColumnIndex("version")));
            record.setImpedance(cursor.getInt(cursor.getColumnIndex("impedance")));
            record.setBmi(cursor.getDouble(cursor.getColumnIndex("bmi")));
            record.setBmiType(cursor.getInt(cursor.getColumnIndex("bmi_type")));
            record.setBodyfat(cursor.getDouble(cursor.getColumnIndex("bodyfat")));
            record.setBodyfatType(cursor.getInt(cursor.getColumnIndex("bodyfat_type")));
            record.setBodyAge(cursor.getDouble(cursor.getColumnIndex("body_age")));
            record.setBodyType(cursor.getInt(cursor.getColumnIndex("body_type")));
            record.setBone(cursor.getDouble(cursor.getColumnIndex("bone")));
            record.setBoneType(cursor.getInt(cursor.getColumnIndex("bone_type")));
            record.setCalorie(cursor.getDouble(cursor.getColumnIndex("calorie")));
            record.setCalorieType(cursor.getInt(cursor.getColumnIndex("calorie_type")));
            record.setHeart(cursor.getDouble(cursor.getColumnIndex("heart")));
            record.setHeartType(cursor.getInt(cursor.getColumnIndex("heart_type")));
            record.setHealth(cursor.getDouble(cursor.getColumnIndex("health")));
            record.setMuscle(cursor.getDouble(cursor.getColumnIndex("muscle")));
            record.setMuscleType(cursor.getInt(cursor.getColumnIndex("muscle_type")));
            record.setSkinfat(cursor.getDouble(cursor.getColumnIndex("skinfat")));
            record.setSkinfatType(cursor.getInt(cursor.getColumnIndex("skinfat_type")));
            record.setNofatWeight(cursor.getDouble(cursor.getColumnIndex("nofat_weight")));
            record.setProtein(cursor.getDouble(cursor.getColumnIndex("protein")));
            record.setProteinType(cursor.getInt(cursor.getColumnIndex("protein_type")));
            record.setSkeletalMuscle(cursor.getDouble(cursor.getColumnIndex("skeletal_muscle")));
            record.setSkeletalMuscleType(cursor.getInt(cursor.getColumnIndex("skeletal_muscle_type")));
            record.setVisceralfat(cursor.getDouble(cursor.getColumnIndex("visceralfat")));
            record.setVisceralfatType(cursor.getInt(cursor.getColumnIndex("visceralfat_type")));
            record.setWater(cursor.getDouble(cursor.getColumnIndex("water")));
            record.setWaterType(cursor.getInt(cursor.getColumnIndex("water_type")));
        }
        return record;
    }

    @Override
    protected String getTableName() {
        return "WeightRecord";
    }

    @Override
    protected void defineColumns(ArrayList columnList) {
        columnList.add(new ColumnDef("hasUploaded", 0));
        columnList.add(new ColumnDef("timestamp", 1, true, false));
        columnList.add(new ColumnDef("heightcm", 3));
        columnList.add(new ColumnDef("age", 0));
        columnList.add(new ColumnDef("ismanual", 0));
        columnList.add(new ColumnDef("impedance", 0));
        columnList.add(new ColumnDef("version", 4));
        columnList.add(new ColumnDef("weightkg", 3));
        columnList.add(new ColumnDef("bmi", 3));
        columnList.add(new ColumnDef("bmi_type", 0));
        columnList.add(new ColumnDef("bodyfat", 3));
        columnList.add(new ColumnDef("bodyfat_type", 0));
        columnList.add(new ColumnDef("visceralfat", 3));
        columnList.add(new ColumnDef("visceralfat_type", 0));
        columnList.add(new ColumnDef("skinfat", 3));
        columnList.add(new ColumnDef("skinfat_type", 0));
        columnList.add(new ColumnDef("calorie", 3));
        columnList.add(new ColumnDef("calorie_type", 0));
        columnList.add(new ColumnDef("water", 3));
        columnList.add(new ColumnDef("water_type", 0));
        columnList.add(new ColumnDef("skeletal_muscle", 3));
        columnList.add(new ColumnDef("skeletal_muscle_type", 0));
        columnList.add(new ColumnDef("bone", 3));
        columnList.add(new ColumnDef("bone_type", 0));
        columnList.add(new ColumnDef("protein", 3));
        columnList.add(new ColumnDef("protein_type", 0));
        columnList.add(new ColumnDef("body_age", 3));
        columnList.add(new ColumnDef("muscle", 3));
        columnList.add(new ColumnDef("muscle_type", 0));
        columnList.add(new ColumnDef("nofat_weight", 3));
        columnList.add(new ColumnDef("body_type", 0));
        columnList.add(new ColumnDef("heart", 3));
        columnList.add(new ColumnDef("heart_type", 0));
        columnList.add(new ColumnDef("health", 3));
    }

    @Override
    protected void createReplaceSql(String tableName, String allColumnName) {
        insertSql = "REPLACE INTO " + table + " (" + tableName + ") VALUES(" + allColumnName + ");";
        if (insertSql != null) {
            LogUtil.logInfo(TAG, "ClingWeightUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            LogUtil.logInfo(TAG, "ClingWeightUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    /**
     * 获得每天最新的day条记录
     * @param day 天数，比如day=7，则选取最近7天的每天的最新一条记录返回
     * @return 一个ArrayList对象，内含多个WeightData，每个对象应该包含某一天最新的一条记录，所以列表中的对象数目最多与天数相等
     */
    public ArrayList getDailyRecords(int day) {
        ArrayList result = new ArrayList();
        if (isAvailable()) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            // 首先对表按时间戳降序排序，然后再按日期分组，取每个分组中的第一条记录，即最新的记录组成的最终的集合
            String sql = String.format(Locale.US, "select * From ( select *,strftime('%%Y-%%m-%%d',datetime(timestamp,'unixepoch','localtime')) as tdate from %s order by timestamp desc) group by tdate order by tdate desc limit %d", table, day);
            try {
                // On an SQLException the trace is printed and result is returned with whatever
                // rows were added before it.
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    // 将游标对象指向第一行数据
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(readRecord(cursor));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 查询最近的实测记录
     * @param limit 查询的记录数
     * @return 包含查询到的实测记录的一个列表
     */
    public ArrayList getRecentRecords(int limit) {
        ArrayList result = new ArrayList();
        if (isAvailable()) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            // Newest first; a negative limit means no upper bound in SQLite, so every row would be
            // returned.
            String sql = String.format(Locale.US, "SELECT * FROM %s order by timestamp DESC limit %d ", table, limit);
            try {
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(readRecord(cursor));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获得指定时间段内的所有记录
     * @param startDate 起始时间戳
     * @param endDate 结束时间戳
     * @return 一个ArrayList对象，内含多个WeightData，正好是指定时间段内的WeightData
     */
    public ArrayList getRecordsBetween(long startDate, long endDate) {
        ArrayList result = new ArrayList();
        if (isAvailable()) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            // Both ends are inclusive and rows come oldest first; the bounds must use the same
            // unit as the stored timestamp column.
            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE ( timestamp >=%d AND timestamp <= %d) Order by  timestamp asc", table, startDate, endDate);
            try {
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(readRecord(cursor));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 保存或更新WeightData的实测记录，通过 REPLACE INTO 语句实现
     * @param record 要更新的实测记录对象，里面保存着此次实测的结果
     */
    public void saveRecord(WeightData record) {
        // Returns silently, writing nothing, when the database is unavailable or record is null.
        if(!isAvailable() || record == null) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // insertSql is passed as it stands, so createReplaceSql must already have run. REPLACE
        // deletes any existing row that conflicts on a unique or primary key and inserts this one,
        // so saving a record whose key already exists overwrites it instead of failing.
        try {
            // 参数顺序与defineColumns中定义的列顺序一致
            db.execSQL(insertSql, new Object[]{record.getHasUploaded(), record.getTimestamp(), record.getHeightCm(), record.getAge(), record.getIsManual(), record.getImpedance(), record.getVersion(), record.getWeightKg(), record.getBmi(),
                    record.getBmiType(), record.getBodyfat(), record.getBodyfatType(), record.getVisceralfat(), record.getVisceralfatType(), record.getSkinfat(), record.getSkinfatType(),
                    record.getCalorie(), record.getCalorieType(), record.getWater(), record.getWaterType(), record.getSkeletalMuscle(), record.getSkeletalMuscleType(), record.getBone(),
                    record.getBoneType(), record.getProtein(), record.getProteinType(), record.getBodyAge(), record.getMuscle(), record.getMuscleType(), record.getNofatWeight(), record.getBodyType(),
                    record.getHeart(), record.getHeartType(), record.getHealth()});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
