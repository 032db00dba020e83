/*
 * Stores HealthCareModel records in the MedicinePharmacy SQLite table, one row per nHealthCareId,
 * including the pharmacist JSON, fax, second email and email switch. getInstance hands out one
 * lazily built object that overrides BaseDao's getTableName and defineColumns to describe 15
 * columns, and prepareInsertSql keeps the REPLACE statement that save later binds against. Reads
 * run through fromCursor and return null when isTableReady is false or nothing matches; writes are
 * skipped in that case. The column lists in defineColumns, fromCursor and save must change
 * together.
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

/**
 * 药商表
 */
public class MedicinePharmacyTable extends BaseDao {

    private static final String TAG = "MedicinePharmacyTable";


    private static MedicinePharmacyTable instance = null;
    /**
     * Set by prepareInsertSql; save has no statement to run until then.
     */
    private static String insertSql = null;

    /**
     * Lazily creates the one instance and enables logging for TAG on that first call only.
     */
    public static MedicinePharmacyTable getInstance() {

        if (instance == null) {
            LogUtil.enableTag(TAG);
            instance = new MedicinePharmacyTable();
        }

        return instance;
    }


    private MedicinePharmacyTable() {
    }

    /**
     * Reads each field by column name, so it copes with SELECT * whatever the column order; a
     * column absent from the result yields index -1 and the read fails. SQL NULL gives null
     * strings and 0 for integers.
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
            model.setPharmacistJson(cursor.getString(cursor.getColumnIndex("strPharmacistJson")));
            model.setFax(cursor.getString(cursor.getColumnIndex("strFax")));
            model.setSecondEmail(cursor.getString(cursor.getColumnIndex("strSecondEmail")));
            model.setEmailSwitch(cursor.getInt(cursor.getColumnIndex("nEmailSwitch")));
        }
        return model;
    }
    @Override
    protected String getTableName() {
        return "MedicinePharmacy";
    }

    /**
     * Entry order sets the bind order in save, 15 values from nHealthCareId to nEmailSwitch; there
     * is no bOwner column, so queries here never filter by owner.
     */
    @Override
    protected void defineColumns(ArrayList columns) {
        columns.add(new ColumnDef("nHealthCareId",0,true,false));
        columns.add(new ColumnDef("nType",0));
        columns.add(new ColumnDef("strName",4));
        columns.add(new ColumnDef("strImgUrl",4));
        columns.add(new ColumnDef("strPhoneNum",4));
        columns.add(new ColumnDef("strEmail",4));
        columns.add(new ColumnDef("strPostNum",4));
        columns.add(new ColumnDef("strCountry",4));
        columns.add(new ColumnDef("strState",4));
        columns.add(new ColumnDef("strCity",4));
        columns.add(new ColumnDef("strDetailAddr",4));
        columns.add(new ColumnDef("strPharmacistJson",4)); //药商下的药剂师列表
        columns.add(new ColumnDef("strFax",4)); //传真
        columns.add(new ColumnDef("strSecondEmail",4)); //副邮箱
        columns.add(new ColumnDef("nEmailSwitch",0)); //邮箱设置

    }

    /**
     * Produces, for tableName MedicinePharmacy with columns "a, b" and placeholders "?, ?",
     * REPLACE INTO MedicinePharmacy (a, b) VALUES(?, ?);. The placeholder count must equal the 15
     * values save binds, and REPLACE overwrites a row clashing on a uniqueness constraint.
     */
    @Override
    protected void prepareInsertSql(String column, String placeholder) {
        insertSql = "REPLACE INTO " + tableName +
                " (" + column +
                ") "+"VALUES(" + placeholder + ");";
        if (null != insertSql){
            LogUtil.logInfo(TAG,"ClingDbMedicinePharmacyUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            LogUtil.logInfo(TAG,"ClingDbMedicinePharmacyUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    /**
     * 删除表所有数据
     */
    public void deleteAll(){
        // Skips the delete when the table is not ready; a failing statement is printed and
        // otherwise ignored, so the caller cannot tell.
        boolean r = isTableReady();
        if (r) {
            try {
                SQLiteDatabase sd = DatabaseHelper.getInstance().getWritableDatabase();
                String sql = String.format(Locale.US, "DELETE FROM %s  ;",tableName);
                sd.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 查询所有数据
     */
    public ArrayList queryAll() {

        // Stays null until the first row is read, so no rows or an unready table return null
        // rather than an empty list.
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

                        } while (cursor.moveToNext());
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
     * 根据id查询
     */
    public HealthCareModel getById(int id) {

        // Stays null when the table is not ready or no row has this id; if several rows match,
        // each pass overwrites it and the last row read is returned.
        HealthCareModel healthCareModel = null;

        boolean r = isTableReady();
        if (r) {

            SQLiteDatabase dbconn = DatabaseHelper.getInstance().getReadableDatabase();

            // Locale.US keeps %d in ASCII digits, e.g. id 7 gives WHERE nHealthCareId=7.
            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE nHealthCareId=%d", tableName, id);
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
     * 更新或者添加
     */
    public void save(HealthCareModel healthCareModel) {
        // Binds values in insertSql's column order, e.g. getPharmacistJson 12th to reach
        // strPharmacistJson, using bound arguments so text needs no quoting. Null models and an
        // unready table are ignored; SQL errors are only printed.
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
                        healthCareModel.getPharmacistJson(),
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
