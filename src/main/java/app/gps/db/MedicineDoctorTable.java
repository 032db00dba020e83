/*
 * Stores HealthCareModel records in the MedicineDoctor SQLite table, one row per nHealthCareId,
 * and uses the bOwner column to set one owner row apart from the rest. A lazily created instance
 * overrides BaseDao's getTableName and defineColumns to describe the table. prepareInsertSql turns
 * the column and placeholder strings it is given into the static REPLACE statement that save runs.
 * Every public method first checks isTableReady and does nothing, or returns null, when it is
 * false. Rows come back through fromCursor, so its column names, defineColumns and the bind order
 * in save must change together.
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

public class MedicineDoctorTable extends BaseDao {

    private static final String TAG = "ClingDbMedicineDoctorUt";

    private static MedicineDoctorTable instance = null;
    /**
     * Stays null until prepareInsertSql runs, so save relies on that call having happened first;
     * being static, one statement serves the single instance.
     */
    private static String insertSql = null;

    private MedicineDoctorTable() {

    }

    /**
     * Creates the instance on the first call only, enabling logging for TAG at that point; every
     * later call returns the same object.
     */
    public static MedicineDoctorTable getInstance() {

        if (instance == null) {
            LogUtil.enableTag(TAG);
            instance = new MedicineDoctorTable();
        }

        return instance;
    }

    @Override
    protected String getTableName() {

        return "MedicineDoctor";
    }

    /**
     * Column order here is the order in which save binds its 15 values, from nHealthCareId first
     * to strFax last; adding, removing or moving a column means editing save and fromCursor to
     * match.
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
        columns.add(new ColumnDef("strPharmacistJson", 4));
        // Owner flag: getOwner reads rows where it is 1, while queryAll and deleteNonOwned act on
        // rows where it is 0, so any other value falls outside all three.
        columns.add(new ColumnDef("bOwner", 0));
        columns.add(new ColumnDef("strBirthDate", 4));
        columns.add(new ColumnDef("strFax", 4));

    }

    /**
     * Given tableName MedicineDoctor, columns "a, b" and placeholders "?, ?", this yields REPLACE
     * INTO MedicineDoctor (a, b) VALUES(?, ?);. SQLite's REPLACE deletes a row that clashes on a
     * uniqueness constraint before inserting, so save overwrites an existing record instead of
     * failing. The placeholder count must equal the 15 values save binds.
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
     * Drops every row whose bOwner is 0, keeping rows with any other value. SQL errors are printed
     * and swallowed, so a caller cannot tell a failed delete from a successful one.
     */
    public void deleteNonOwned() {

        boolean r = isTableReady();
        if (r) {
            try {
                SQLiteDatabase sd = DatabaseHelper.getInstance().getWritableDatabase();
                String sql = String.format(Locale.US, "DELETE FROM %s WHERE (bOwner = 0);", tableName);

                sd.execSQL(sql);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns non-owner rows with a non-negative id, or null rather than an empty list when the
     * table is not ready or nothing matches, so callers must test for null.
     */
    public ArrayList queryAll() {

        ArrayList HealthCareModelList = null;

        boolean r = isTableReady();
        if (r) {

            SQLiteDatabase dbconn = DatabaseHelper.getInstance().getReadableDatabase();

            String sql = String.format("SELECT * FROM %s WHERE nHealthCareId >= 0 and bOwner == 0", tableName);

            Cursor cursor = null;
            try {
                cursor = dbconn.rawQuery(sql, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        do {

                            HealthCareModel model = fromCursor(cursor);
                            // Created lazily on the first row, which is why an empty result stays
                            // null.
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
     * Returns the row flagged as owner, or null if there is none; each loop pass overwrites the
     * result, so if several rows carry bOwner 1 the last one the cursor yields is returned.
     */
    public HealthCareModel getOwner() {

        HealthCareModel healthCareModel = null;

        boolean r = isTableReady();
        if (r) {

            SQLiteDatabase dbconn = DatabaseHelper.getInstance().getReadableDatabase();

            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE (bOwner = %d)", tableName, 1);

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
     * Returns the row with the given id, or null when none matches or the table is not ready; with
     * several matches the last one read wins.
     */
    public HealthCareModel getById(int id) {

        HealthCareModel healthCareModel = null;

        boolean r = isTableReady();
        if (r) {

            SQLiteDatabase dbconn = DatabaseHelper.getInstance().getReadableDatabase();

            // Locale.US keeps the formatted id in ASCII digits whatever the device locale, e.g. id
            // 42 gives WHERE nHealthCareId=42.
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
     * Copies the current row into a new model by column name, so it works with SELECT * regardless
     * of physical column order. SQL NULL comes back as null for text and 0 for integers; a name
     * missing from the result gives index -1 and the read fails.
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
            model.setOwnerFlag(cursor.getInt(cursor.getColumnIndex("bOwner")));
            model.setBirthDate(cursor.getString(cursor.getColumnIndex("strBirthDate")));
            model.setFax(cursor.getString(cursor.getColumnIndex("strFax")));
        }

        return model;
    }

    /**
     * Writes the model through bound arguments, so text needs no quoting. The array order must
     * match insertSql's columns: getOwnerFlag reaches bOwner only because it is the 13th entry in
     * both. A null model or an unready table makes this a no-op, and SQL errors are only printed.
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
                        healthCareModel.getPharmacistJson(),
                        healthCareModel.getOwnerFlag(),
                        healthCareModel.getBirthDate(),
                        healthCareModel.getFax()
                });

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
