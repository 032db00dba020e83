/*
 * Stores HealthCareModel records in the MedicineGuardian SQLite table, one row per nHealthCareId,
 * with second-email and email-switch columns and no owner flag. A lazily created instance
 * overrides BaseDao's getTableName and defineColumns to describe 14 columns, and prepareInsertSql
 * builds, from the strings it receives, the static REPLACE statement used by save. Each public
 * method checks isTableReady first and does nothing, or returns null, when it is false.
 * fromCursor, defineColumns and save's bind array list the same columns and must be kept in the
 * same order.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.model2.ColumnDef;
import app.model2.HealthCareModel;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;

public class MedicineGuardianTable extends BaseDao {

    private static final String TAG = "ClingDbMedicineGuardian";


    private static MedicineGuardianTable instance = null;
    /**
     * Null until prepareInsertSql sets it; save passes it straight to execSQL, so that setup has
     * to come first.
     */
    private static String insertSql = null;

    private MedicineGuardianTable() {

    }

    /**
     * Builds the instance on first use, enabling logging for TAG once; later calls get the same
     * object.
     */
    public static MedicineGuardianTable getInstance() {

        if (instance == null) {
            LogUtil.enableTag(TAG);
            instance = new MedicineGuardianTable();
        }

        return instance;
    }

    @Override
    protected String getTableName() {

        return "MedicineGuardian";
    }

    /**
     * Order here fixes the bind order in save: 14 values from nHealthCareId to nEmailSwitch.
     * Unlike the doctor table there is no bOwner column, so nothing here separates an owner row.
     */
    @Override
    protected void defineColumns(ArrayList columns) {
        // 定义表字段
        columns.add(new ColumnDef("nHealthCareId", 0, true, false));
        columns.add(new ColumnDef("nType", 0));
        columns.add(new ColumnDef("strName", 4));
        columns.add(new ColumnDef("strImgUrl", 4));
        columns.add(new ColumnDef("strPhoneNum", 4));
        columns.add(new ColumnDef("strEmail", 4));
        columns.add(new ColumnDef("strPostNum", 4));
        columns.add(new ColumnDef("strCountry", 4));
        columns.add(new ColumnDef("strState", 4));
        columns.add(new ColumnDef("strCity", 4));
        columns.add(new ColumnDef("strDetailAddr", 4));
        columns.add(new ColumnDef("strFax", 4));
        columns.add(new ColumnDef("strSecondEmail", 4));
        columns.add(new ColumnDef("nEmailSwitch", 0));
    }

    /**
     * With tableName MedicineGuardian, columns "a, b" and placeholders "?, ?", this concatenates
     * to REPLACE INTO MedicineGuardian (a, b) VALUES(?, ?);. REPLACE removes any row clashing on a
     * uniqueness constraint before inserting, making save an insert-or-update.
     */
    @Override
    protected void prepareInsertSql(String column, String placeholder) {
        insertSql = "REPLACE INTO " + tableName + " (" + column + ") " + "VALUES(" + placeholder + ");";
        if (null != insertSql) {
            LogUtil.logInfo(TAG, "ClingDbMedicineGuardianUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            LogUtil.logInfo(TAG, "ClingDbMedicineGuardianUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    /**
     * Empties the table in one statement; a SQL failure is printed and otherwise ignored, leaving
     * the rows in place.
     */
    public void deleteAll() {

        boolean r = isTableReady();
        if (r) {
            try {
                SQLiteDatabase sd = DatabaseHelper.getInstance().getWritableDatabase();
                String sql = String.format(Locale.US, "DELETE FROM %s  ;", tableName);

                sd.execSQL(sql);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns every row with a non-negative id, or null when the table is not ready or no row
     * matches, since the list is only created when the first row is read.
     */
    public ArrayList queryAll() {

        ArrayList HealthCareModelList = null;

        boolean r = isTableReady();
        if (r) {

            SQLiteDatabase dbconn = DatabaseHelper.getInstance().getReadableDatabase();

            String sql = String.format("SELECT * FROM %s WHERE nHealthCareId >= 0", tableName);

            Cursor cursor = null;
            try {
                cursor = dbconn.rawQuery(sql, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        do {

                            HealthCareModel model = fromCursor(cursor);
                            if (null == HealthCareModelList) {
                                HealthCareModelList = new ArrayList();
                            }

                            HealthCareModelList.add(model);
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return HealthCareModelList;
    }

    /**
     * Returns the model for the id or null; the id goes into the SQL as ASCII digits under
     * Locale.US, and if several rows match the last one read is kept.
     */
    public HealthCareModel getById(int id) {

        HealthCareModel healthCareModel = null;

        boolean r = isTableReady();
        if (r) {

            SQLiteDatabase dbconn = DatabaseHelper.getInstance().getReadableDatabase();

            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE nHealthCareId=%d ", tableName, id);
            Cursor cursor = null;
            try {
                cursor = dbconn.rawQuery(sql, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        do {

                            healthCareModel = fromCursor(cursor);
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return healthCareModel;
    }

    /**
     * Maps the current row by column name, so physical column order does not matter. NULL reads as
     * null for strings and as 0 for nEmailSwitch and the other integers.
     */
    private HealthCareModel fromCursor(Cursor cursor) {
        HealthCareModel model = null;

        if (null != cursor) {
            model = new HealthCareModel();
            model.setId(cursor.getInt(cursor.getColumnIndex("nHealthCareId")));
            model.setType(cursor.getInt(cursor.getColumnIndex("nType")));
            model.setName(cursor.getString(cursor.getColumnIndex("strName")));
            model.setImgUrl(cursor.getString(cursor.getColumnIndex("strImgUrl")));
            model.setPhone(cursor.getString(cursor.getColumnIndex("strPhoneNum")));
            model.setEmail(cursor.getString(cursor.getColumnIndex("strEmail")));
            model.setPostCode(cursor.getString(cursor.getColumnIndex("strPostNum")));
            model.setCountry(cursor.getString(cursor.getColumnIndex("strCountry")));
            model.setState(cursor.getString(cursor.getColumnIndex("strState")));
            model.setCity(cursor.getString(cursor.getColumnIndex("strCity")));
            model.setAddress(cursor.getString(cursor.getColumnIndex("strDetailAddr")));
            model.setFax(cursor.getString(cursor.getColumnIndex("strFax")));
            model.setSecondEmail(cursor.getString(cursor.getColumnIndex("strSecondEmail")));
            model.setEmailSwitch(cursor.getInt(cursor.getColumnIndex("nEmailSwitch")));
        }

        return model;
    }

    /**
     * Binds 14 values in the column order of insertSql, e.g. getEmailSwitch last to fill
     * nEmailSwitch. Does nothing for a null model or an unready table; SQL errors are printed
     * only.
     */
    public void save(HealthCareModel healthCareModel) {
        SQLiteDatabase dbconn = null;

        boolean r = isTableReady();
        if (r && null != healthCareModel) {
            dbconn = DatabaseHelper.getInstance().getWritableDatabase();
            try {
                dbconn.execSQL(insertSql, new Object[]{
                        healthCareModel.getId(),
                        healthCareModel.getType(),
                        healthCareModel.getName(),
                        healthCareModel.getImgUrl(),
                        healthCareModel.getPhone(),
                        healthCareModel.getEmail(),
                        healthCareModel.getPostCode(),
                        healthCareModel.getCountry(),
                        healthCareModel.getState(),
                        healthCareModel.getCity(),
                        healthCareModel.getAddress(),
                        healthCareModel.getFax(),
                        healthCareModel.getSecondEmail(),
                        healthCareModel.getEmailSwitch()
                });

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
