/*
 * Stores medicine reminders, each holding a reminder id, a local id, an hour and minute, a weekday
 * value and a pill-id text. insert writes a whole row through the REPLACE statement that
 * prepareInsertStatement keeps in the static insertSql, while update rewrites only the time,
 * weekday and pill ids inside a transaction. The read methods share parseCursor. The two list
 * methods skip rows whose ids or weekday are not positive, while the lookups by id do not.
 * getMaxLocalId builds on listAll, and the table has no user column, so every query spans all
 * reminders.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.model2.ColumnDef;
import app.model2.PillReminder;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class MedicineRemindDao extends BaseDao {
	
	private static final String TAG = "MedicineRemindDao";
	/**
	 * Set by prepareInsertStatement; insert cannot run before it is assigned.
	 */
	private static String insertSql;
	
	/**
	 * Holder idiom: the instance is created on the first getInstance call.
	 */
	private abstract static class SingletonHolder{
		public static MedicineRemindDao instance = new MedicineRemindDao();
	}
	public static MedicineRemindDao getInstance(){
		return SingletonHolder.instance;
	}
	
	@Override
	protected String getTableName() {
		return "MedecineRemind";
	}
	private MedicineRemindDao(){
		LogUtil.enableTag(TAG);
	}
	@Override
	protected void defineColumns(ArrayList<ColumnDef> cols) {
		
		// insert binds values in this exact order (reminder id, local id, hour, minute, weekday,
		// pill ids), so column changes here must be mirrored there.
		cols.add(new ColumnDef("medecineremindid", 0, true, false));
		cols.add(new ColumnDef("medecinelocalid", 0));
		cols.add(new ColumnDef("hour", 0, "0"));
		cols.add(new ColumnDef("minute", 0, "0"));
		cols.add(new ColumnDef("weekday", 0, "0"));
		cols.add(new ColumnDef("pillids", 4, "0"));
		
	}

	@Override
	protected void prepareInsertStatement(String valuesStr, String valuesTagStr) {
		// With REPLACE INTO, a row clashing with a unique constraint is deleted first, so
		// inserting a known reminder again overwrites it.
		insertSql = "REPLACE INTO " +
				tableName + 
			" (" + valuesStr + 
			") VALUES(" + valuesTagStr + ");";
		if (insertSql != null){
			LogUtil.logInfo(TAG, "ClingDbMedecineRemindUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
			LogUtil.logInfo(TAG, "ClingDbMedecineRemindUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
		}		
		
	}
	
	public void deleteAll(){
		if(!isReady()){
			return;
		}
		// No user filter applies, so this empties the whole table.
		String sql = String.format(Locale.US, "DELETE FROM %s  ;", tableName);
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
			db.execSQL(sql);		
		} catch (SQLException e) {
			e.printStackTrace();
		}
		 
	}
	
	

	public ArrayList<PillReminder> listAll(){
		ArrayList<PillReminder> reminders = null;
		if(!isReady()){
			return reminders;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		// Rows need positive reminder and local ids and a positive weekday. With no such rows the
		// method returns null, not an empty list.
		String sql =  String.format("SELECT * FROM %s WHERE (medecineremindid >0 AND medecinelocalid>0 AND weekday >0)",
				tableName);
		try {
			Cursor pither = db.rawQuery(sql, null);
			if(pither == null){
				return reminders;
			}
			if (pither.moveToFirst()) {
				do {
					PillReminder pinfo = parseCursor(pither);
					if(reminders == null){
						reminders = new ArrayList<PillReminder>();
					}
					reminders.add(pinfo);
				} while (pither.moveToNext());	
			}
			pither.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return reminders;
	}
	
	public ArrayList<PillReminder> listSortedByTime(){
		ArrayList<PillReminder> reminders = null;
		if(!isReady()){
			return reminders;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		// Uses the same filter as listAll, ordered by hour and then minute, so 8:30 comes before
		// 8:45 and both come before 13:00.
		String sql =  String.format("SELECT * FROM %s WHERE (medecineremindid >0 AND medecinelocalid>0 AND weekday >0) Order by hour, minute ASC",
				tableName);
		try {
			Cursor pither = db.rawQuery(sql, null);
			if(pither == null){
				return reminders;
			}
			if (pither.moveToFirst()) {
				do {
					PillReminder pinfo = parseCursor(pither);
					if(reminders == null){
						reminders = new ArrayList<PillReminder>();
					}
					reminders.add(pinfo);
				} while (pither.moveToNext());	
			}
			pither.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return reminders;
	}
	
	/**
	 * Takes the largest local id among the rows listAll returns, or 0 when there are none; for
	 * example, local ids 3, 7 and 5 give 7. Rows that listAll filters out, such as those with
	 * weekday 0, are not considered.
	 */
	public int getMaxLocalId(){
		int result = 0;
		ArrayList<PillReminder> lists = listAll();
		if(lists != null && lists.size() > 0){
			for(PillReminder remind : lists ){
				if(remind.getLocalId() > result){
					result = remind.getLocalId();
				}
			}
		}
		return result;
	}

	
	public PillReminder findByLocalId(int localId){
		if(!isReady()){
			return null;
		}
		// Non-positive ids are rejected before querying, matching the > 0 filters of the list
		// methods.
		if (localId <= 0) {
			return null;
		}
		PillReminder reminder = null;
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		try {
			Cursor pither = db.rawQuery(String.format(Locale.US,"SELECT * FROM %s WHERE medecinelocalid = %d ;",
					tableName, localId), null);
			if(pither != null){
				// Only the first matching row is read; later duplicates are ignored.
				if (pither.moveToFirst()) {
					reminder = parseCursor(pither);
				}
				pither.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return reminder;
	}
	
	public PillReminder findByRemindId(int id){
		if(!isReady()){
			return null;
		}
		if (id <= 0) {
			return null;
		}
		PillReminder reminder = null;
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		try {
			Cursor pither = db.rawQuery(String.format(Locale.US,"SELECT * FROM %s WHERE medecineremindid = %d ;",
					tableName, id), null);
			if(pither != null){
				if (pither.moveToFirst()) {
					reminder = parseCursor(pither);
				}
				pither.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return reminder;
	}
	
	/**
	 * Returns 0 both when the row is missing and when the stored weekday is 0, so callers cannot
	 * tell the two apart.
	 */
	public int getWeekdayById(int id){
		if(!isReady()){
			return 0;
		}
		if (id <= 0) {
			return 0;
		}
		PillReminder reminder = null;
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		try {
			Cursor pither = db.rawQuery(String.format(Locale.US,"SELECT * FROM %s WHERE medecineremindid = %d ;",
					tableName, id), null);
			if(pither != null){
				if (pither.moveToFirst()) {
						reminder = parseCursor(pither);
				}
				pither.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return reminder != null ? reminder.getWeekday() : 0;
	}
	
	
	
	
	public void insert(PillReminder pines){
		if(!isReady()){
			return;
		}
		if(pines == null){
			return;
		}
		// Reminders without a positive reminder id are never written.
		if(pines.getReminderId() <= 0){
			return;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		try {
			db.execSQL(insertSql, new Object[]{pines.getReminderId(), pines.getLocalId(), pines.getHour(), 
					pines.getMinute(),pines.getWeekday(),pines.getPillIds()});				
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	public void update(PillReminder pines){
		if(!isReady()){
			return;
		}
		if(pines == null){
			return;
		}
		if(pines.getReminderId() <= 0){
			return;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		if(db != null){
			try {
				// The change runs in a transaction, and endTransaction in finally commits only if
				// setTransactionSuccessful was reached; otherwise it rolls back.
				db.beginTransaction();
				// pill ids are bound as an argument, not formatted into the statement
				String updateSql = String.format(Locale.US, "UPDATE %s " +
						"    set    hour = %d, "+
						"      minute = %d, "+
						"      weekday = %d, "+
						"     pillids = ? where (medecineremindid = %d);",
						tableName,pines.getHour(), pines.getMinute(),
							pines.getWeekday(), pines.getReminderId(),pines.getLocalId()
						);
				db.execSQL(updateSql, new Object[]{pines.getPillIds()});				
				db.setTransactionSuccessful();;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			
		}
		
	}
	
	/**
	 * Each column is read by name into a new PillReminder, with no value checked.
	 */
	private PillReminder parseCursor(Cursor pither){
		
		if(pither == null){
			return null;
		}
		
		 PillReminder reminder = new PillReminder();
		 reminder.setReminderId(pither.getInt(pither.getColumnIndex("medecineremindid")));
		 reminder.setLocalId(pither.getInt(pither.getColumnIndex("medecinelocalid")));
		 reminder.setHour(pither.getInt(pither.getColumnIndex("hour")));
		 reminder.setMinute(pither.getInt(pither.getColumnIndex("minute")));
		 reminder.setWeekday(pither.getInt(pither.getColumnIndex("weekday")));
		 reminder.setPillIds(pither.getString(pither.getColumnIndex("pillids")));		 		 
		return reminder;
	}
		

}
