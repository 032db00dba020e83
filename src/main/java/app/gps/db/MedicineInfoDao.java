/*
 * Keeps one row per medicine and user, holding dosage counts, prescription, pharmacy and doctor
 * details. save binds 22 values (the PillInfo's fields plus the userid argument), in the order
 * defineColumns lists them, into the REPLACE statement that prepareInsertStatement stores in the
 * static insertSql. parseCursor reads the columns back by name for listByUserId and
 * findByIdAndUserId. Both queries return null, not an empty result, when nothing matches or
 * isReady() is false, and SQL errors are printed and swallowed.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.model2.ColumnDef;
import app.model2.PillInfo;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class MedicineInfoDao extends BaseDao {
	
	private static final String TAG = "MedicineInfoDao";
	/**
	 * Shared by every save call and built by prepareInsertStatement; save cannot run its statement
	 * before that.
	 */
	private static String insertSql;
	/**
	 * Holder idiom: the instance is created on the first getInstance call.
	 */
	private abstract static class SingletonHolder{
		public static MedicineInfoDao instance = new MedicineInfoDao();
	}
	public static MedicineInfoDao getInstance(){
		return SingletonHolder.instance;
	}
	
	@Override
	protected String getTableName() {
		return "MedecineInfo";
	}
	
	private MedicineInfoDao(){
		LogUtil.enableTag(TAG);
	}

	@Override
	protected void defineColumns(ArrayList<ColumnDef> cols) {
		
		// save's argument array lists values in exactly this order, so any column added, removed
		// or moved here needs the same change there.
		cols.add(new ColumnDef("pillid", 0, true, false));
		cols.add(new ColumnDef("times", 2, "0"));
		cols.add(new ColumnDef("totalnumber", 2, "0"));
		cols.add(new ColumnDef("remainnumber", 2, "0"));
		cols.add(new ColumnDef("url", 4, "0"));
		cols.add(new ColumnDef("name", 4, "0"));
		cols.add(new ColumnDef("userid", 0, "0"));
		
		cols.add(new ColumnDef("prescription", 4, "0"));
		cols.add(new ColumnDef("med_no", 4, "0"));
		cols.add(new ColumnDef("med_brand", 4, "0"));
		cols.add(new ColumnDef("take_days", 2, "0"));
		cols.add(new ColumnDef("refill_count", 0, "0"));
		cols.add(new ColumnDef("approve_count", 2, "0"));
		cols.add(new ColumnDef("refill_date", 4, "0"));
		cols.add(new ColumnDef("advice", 4, "0"));
		cols.add(new ColumnDef("phid", 0, "0"));
		cols.add(new ColumnDef("phsid", 0, "0"));
		cols.add(new ColumnDef("doctorid", 0, "0"));
		cols.add(new ColumnDef("pharmacyName", 4, "0"));
		cols.add(new ColumnDef("pharmacistName", 4, "0"));
		cols.add(new ColumnDef("doctorName", 4, "0"));
		cols.add(new ColumnDef("threshold", 0));
		
	}
	
	public ArrayList<PillInfo> listByUserId(int userid){
		ArrayList<PillInfo> pills = null;
		if(!isReady()){
			return pills;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		// Only rows with a positive id and a non-null name are returned, highest pill id first.
		String sql =  String.format(Locale.US, "SELECT * FROM %s WHERE (pillid >0 AND name IS NOT NULL AND userid = %d) order by pillid DESC",
				tableName, userid);
		try {
			Cursor pither = db.rawQuery(sql, null);
			// A null cursor returns null before any list is built.
			if(pither == null){
				return pills;
			}
			if (pither.moveToFirst()) {
				do {
					PillInfo pinfo = parseCursor(pither);

					// The list is created on the first row, so a query with no rows returns null
					// rather than an empty list, and callers must check for null.
					if(pills == null){
						pills = new ArrayList<PillInfo>();
					}
					pills.add(pinfo);

				} while (pither.moveToNext());	
			}
			pither.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return pills;
	}

	public PillInfo findByIdAndUserId(int pillId, int userId){
		if(!isReady()){
			return null;
		}
		// save never stores ids of zero or below, so the lookup is skipped for them.
		if(pillId <= 0){
			return null;
		}
		PillInfo pinfo = null;
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		String sql =  String.format(Locale.US, "SELECT * FROM %s WHERE (pillid = %d AND userid = %d)",
				tableName, pillId, userId);
		try {
			Cursor pither = db.rawQuery(sql, null);
			if(pither != null){
				if (pither.moveToFirst()) {
					// If more than one row matches, the last one read is returned.
					do {
						pinfo = parseCursor(pither);
					} while (pither.moveToNext());	
				}
				pither.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return pinfo;
	}

	@Override
	protected void prepareInsertStatement(String valuesStr, String valuesTagStr) {
		// With REPLACE INTO, when the row clashes with a unique constraint SQLite deletes the old
		// row first, so saving a known medicine again overwrites it.
		insertSql = "REPLACE INTO " +
				tableName + 
			" (" + valuesStr + 
			") VALUES(" + valuesTagStr + ");";
		if (insertSql != null){
			LogUtil.logInfo(TAG, "ClingDbMedecineInfoUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
			LogUtil.logInfo(TAG, "ClingDbMedecineInfoUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
		}		
	}

	public void save(PillInfo pines, int userid){
		if(!isReady()){
			return;
		}
		if(pines == null){
			return;
		}
		// Only medicines with a positive id are stored, which the pillid > 0 filter in
		// listByUserId and the guard in findByIdAndUserId expect.
		if(pines.getPillId() <= 0){
			return;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		try {
			// The userid argument fills the seventh slot, matching the userid column in
			// defineColumns; every other value comes from the PillInfo.
			db.execSQL(insertSql, new Object[]{pines.getPillId(), pines.getTimes(), pines.getTotalNumber(), 
										pines.getRemainNumber(),pines.getUrl(),pines.getName(),userid
										,
										pines.getPrescription(),pines.getMedNo(),
										pines.getMedBrand(), pines.getTakeDays(), pines.getRefillCount(), pines.getApproveCount()
										, pines.getRefillDate(),pines.getAdvice(), pines.getPhid(), pines.getPhsid(),
										pines.getDoctorId(), pines.getPharmacyName(), pines.getPharmacistName(), pines.getDoctorName()
										,pines.getThreshold()});				
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private  PillInfo parseCursor(Cursor pither){
		if(pither == null){
			return null;
		}
		PillInfo pinfo = null;
		pinfo = new PillInfo();
		// Each column is looked up by name and copied into a fresh PillInfo; no value is checked.
		pinfo.setPillId(pither.getInt(pither.getColumnIndex("pillid")));
		pinfo.setTimes(pither.getFloat(pither.getColumnIndex("times")));
		pinfo.setTotalNumber(pither.getFloat(pither.getColumnIndex("totalnumber")));
		pinfo.setRemainNumber(pither.getFloat(pither.getColumnIndex("remainnumber")));
		pinfo.setUrl(pither.getString(pither.getColumnIndex("url")));
		pinfo.setName(pither.getString(pither.getColumnIndex("name")));
		pinfo.setPrescription(pither.getString(pither.getColumnIndex("prescription")));
		pinfo.setMedNo(pither.getString(pither.getColumnIndex("med_no")));
		pinfo.setMedBrand(pither.getString(pither.getColumnIndex("med_brand")));
		pinfo.setTakeDays(pither.getFloat(pither.getColumnIndex("take_days")));
		pinfo.setRefillCount(pither.getInt(pither.getColumnIndex("refill_count")));
		pinfo.setApproveCount(pither.getFloat(pither.getColumnIndex("approve_count")));
		pinfo.setRefillDate(pither.getString(pither.getColumnIndex("refill_date")));
		pinfo.setAdvice(pither.getString(pither.getColumnIndex("advice")));
		pinfo.setPhid(pither.getInt(pither.getColumnIndex("phid")));
		pinfo.setPhsid(pither.getInt(pither.getColumnIndex("phsid")));
		pinfo.setDoctorId(pither.getInt(pither.getColumnIndex("doctorid")));
		pinfo.setPharmacyName(pither.getString(pither.getColumnIndex("pharmacyName")));
		pinfo.setPharmacistName(pither.getString(pither.getColumnIndex("pharmacistName")));
		pinfo.setDoctorName(pither.getString(pither.getColumnIndex("doctorName")));
		pinfo.setThreshold(pither.getInt(pither.getColumnIndex("threshold")));
		return pinfo;
	}
	
	
}
