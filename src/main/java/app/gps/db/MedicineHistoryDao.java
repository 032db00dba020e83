/*
 * Stores one row per reminder occurrence of medicine taking, with that occurrence's pills packed
 * into a single text column. save turns a PillHistory into the seven bound values of the REPLACE
 * statement that prepareInsertStatement keeps in the shared static insertSql, so save only works
 * once that statement exists. parseCursor turns a row back into a PillHistory for the list and
 * find queries. markFinished chains findByTimestamp and save to flip the finished flag. Each query
 * and write method returns early or empty when isReady() is false, and SQL errors are printed and
 * swallowed rather than thrown.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.model2.ColumnDef;
import app.model2.PillHistory;
import app.model2.PillInfo;
import app.util.DateUtils;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class MedicineHistoryDao extends BaseDao {
	private static final String TAG = "MedicineHistoryDao";
	private MedicineHistoryDao() {
		LogUtil.enableTag(TAG);
		
	}
	
	/**
	 * Shared by every save call; it stays null until prepareInsertStatement assigns it.
	 */
	private static String insertSql;
	/**
	 * Holder idiom: the single instance is created when getInstance first touches this nested
	 * class.
	 */
	private abstract static class SingletonHolder{
		public static MedicineHistoryDao instance = new MedicineHistoryDao();
	}
	public static MedicineHistoryDao getInstance(){
		return SingletonHolder.instance;
	}
	@Override
	protected String getTableName() {
		return "MedecineHistory";
	}

	@Override
	protected void defineColumns(ArrayList<ColumnDef> cols) {
		// save binds its values in this same order (timestamp, daybegintime, remindid, isfinished,
		// pillsdetail, userid, timestampnew), so a column added or moved here needs the matching
		// change in save's argument array.
		cols.add(new ColumnDef("timestamp", 1, true, false));
		cols.add(new ColumnDef("daybegintime", 1));
		cols.add(new ColumnDef("remindid", 0, false, false));
		cols.add(new ColumnDef("isfinished", 0, "0"));
		cols.add(new ColumnDef("pillsdetail", 4, "0"));
		cols.add(new ColumnDef("userid", 0, "0"));
		cols.add(new ColumnDef("timestampnew", 1, "0"));
	}

	@Override
	protected void prepareInsertStatement(String valuesStr, String valuesTagStr) {
		
		// With REPLACE INTO, when the new row clashes with a unique constraint SQLite deletes the
		// old row first, so saving a known history again overwrites it instead of failing;
		// markFinished relies on this.
		insertSql = "REPLACE INTO " +
				tableName + 
			" (" + valuesStr + 
			") VALUES(" + valuesTagStr + ");";
					
				
		if (insertSql != null){
			LogUtil.logInfo(TAG, "ClingDbMedecineHisUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
			LogUtil.logInfo(TAG, "ClingDbMedecineHisUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
		}		
	}
	
	public void deleteByUserId(int userId){
		if(!isReady()){
			return;
		}
		// Only this user's rows are removed; Locale.US keeps %d as plain ASCII digits.
		String sql = String.format(Locale.US, "DELETE FROM %s WHERE userid = %d ;",
				tableName,userId);
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
			db.execSQL(sql);		
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<PillHistory> listByUserId(int userId){
		ArrayList<PillHistory> histories = new ArrayList<PillHistory>();
		if(!isReady()){
			return histories;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		// Rows with remindid 0 or below are skipped, and the latest pill time (timestampnew) comes
		// first; no match gives an empty list, never null.
		String sql =  String.format(Locale.US, "SELECT * FROM %s WHERE ( remindid >0 AND userid = %d ) Order by timestampnew desc",
				tableName, userId);
		try {
			Cursor pither = db.rawQuery(sql, null);
			if(pither != null){
				if (pither.moveToFirst()) {
					do {
						PillHistory pillhistory = parseCursor(pither);
						histories.add(pillhistory);
					} while (pither.moveToNext());	
				}			
				pither.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return histories;
	
	}
	
	public ArrayList<PillHistory> listBeforeTimestamp(long timestamp, int userId){
		ArrayList<PillHistory> histories = new ArrayList<PillHistory>();
		if(!isReady()){
			return histories;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		// Keeps rows strictly earlier than timestamp and drops rows with no pill time
		// (timestampnew 0 or less). Sorting is newest day first, then earliest pill within a day:
		// rows at D2 20:00, D1 08:00 and D2 09:00 come back as D2 09:00, D2 20:00, D1 08:00.
		String sql =  String.format(Locale.US, "SELECT * FROM %s WHERE ( remindid >0 AND timestampnew >0 AND timestampnew <%d AND userid = %d) Order by daybegintime desc, timestampnew asc",
				tableName, timestamp,userId);
		try {
			Cursor pither = db.rawQuery(sql, null);
			 if(pither != null){
				if (pither.moveToFirst()) {
					do {
						PillHistory pillhistory = parseCursor(pither);
						histories.add(pillhistory);
					} while (pither.moveToNext());	
				}			
				pither.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return histories;
	
	}
	
	public PillHistory findByTimestamp(long newTimestamp, int remindid, int userId){
		if(!isReady()){
			return null;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		String sql =  String.format(Locale.US, "SELECT * FROM %s WHERE ( timestampnew=%d AND remindid=%d AND userid=%d)",
				tableName,newTimestamp,remindid, userId);
		PillHistory pillHistory =null;
		try {
			Cursor pither = db.rawQuery(sql, null);
			if(pither != null){
				// If several rows match, the loop keeps the last one read; null when none match.
				if (pither.moveToFirst()) {
					do {
						pillHistory = parseCursor(pither);
					} while (pither.moveToNext());	
				}
				pither.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return pillHistory;
	}
	
	public void save(PillHistory pines, int userid){
		if(!isReady()){
			return;
		}
		if(pines == null){
			return;
		}
		// Histories without a positive reminder id are not stored, which matches the remindid > 0
		// filter of the list queries.
		if(pines.getReminderId() <= 0){
			return;
		}
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		// Pills are stored as "id,times,total,remain" groups separated by commas
		StringBuilder builder = new StringBuilder();
		// Each pill adds four fields, and only the final field of the last pill lacks a trailing
		// comma. Example: pills (3, 1.5, 20, 12) and (5, 2, 30, 4) give
		// "3,1.500000,20.000000,12.000000,5,2.000000,30.000000,4.000000". Locale.US keeps '.' as
		// the decimal mark so parseCursor's Float.valueOf can read the numbers back.
		if(pines.getPills() != null && pines.getPills().size() >0){
			for(int i=0; i< pines.getPills().size(); i++){
					PillInfo pi= (PillInfo) pines.getPills().get(i);
					if(i!=pines.getPills().size()-1){
						builder.append(String.format(Locale.US, "%d,", pi.getPillId()));
						builder.append(String.format(Locale.US, "%f,", pi.getTimes()));
						builder.append(String.format(Locale.US, "%f,", pi.getTotalNumber()));
						builder.append(String.format(Locale.US, "%f,", pi.getRemainNumber()));
					}else{
						builder.append(String.format(Locale.US, "%d,", pi.getPillId()));
						builder.append(String.format(Locale.US, "%f,", pi.getTimes()));
						builder.append(String.format(Locale.US, "%f,", pi.getTotalNumber()));
						builder.append(String.format(Locale.US, "%f", pi.getRemainNumber()));
					}
				
			}
		}
		try {
			// daybegintime is derived from the pill timestamp through
			// DateUtils.getDayBeginSeconds, and the finished flag is stored as 1 or 0.
			db.execSQL(insertSql, new Object[]{pines.getTimeStamp(),DateUtils.getDayBeginSeconds(pines.getPillTimeStamp()),pines.getReminderId(),
					pines.isFinished() ? 1 : 0, builder.toString(),userid,pines.getPillTimeStamp()});			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean markFinished(long newTimestamp, int remindid, int userId){
		boolean success = false;
		// Returns false when no matching row exists, including when the DAO is not ready, since
		// the lookup then returns null. Otherwise the whole row is written back with isfinished
		// set to 1 and every other field as read.
		PillHistory findOne = findByTimestamp(newTimestamp, remindid, userId);
		if(findOne != null){
			findOne.setFinished(true);
			save(findOne, userId);
			success = true;
		}
		return success;
	}

	/**
	 * Columns are read by name, so their position in the result set does not matter.
	 */
	private  PillHistory parseCursor(Cursor pither){
		if(pither == null){
			return null;
		}
		PillHistory pillHistory = null;
		pillHistory = new PillHistory();
		pillHistory.setTimeStamp(pither.getLong(pither.getColumnIndex("timestamp")));
		pillHistory.setPillTimeStamp(pither.getLong(pither.getColumnIndex("timestampnew")));
		pillHistory.setReminderId(pither.getInt(pither.getColumnIndex("remindid")));
		pillHistory.setFinished(pither.getInt(pither.getColumnIndex("isfinished"))>0);
		 String sevice = pither.getString(pither.getColumnIndex("pillsdetail"));
		 // pillsdetail is only unpacked when the field count is a multiple of four. For example, 8
		 // fields give two PillInfo objects, while any other count, including text saved with no
		 // pills, leaves the pill list unset.
		 String [] selfSplit = sevice.split(",");
		 if(selfSplit != null && selfSplit.length > 0 && selfSplit.length%4 == 0 ){
			 ArrayList<PillInfo> pills = new ArrayList<PillInfo>();
			 for(int i=0; i<selfSplit.length; i+=4){
				 PillInfo p = new PillInfo();
				 p.setPillId(Integer.valueOf(selfSplit[i]));
				 p.setTimes(Float.valueOf(selfSplit[i+1]));
				 p.setTotalNumber(Float.valueOf(selfSplit[i+2]));
				 p.setRemainNumber(Float.valueOf(selfSplit[i+3]));
				 pills.add(p);
			 }
			 pillHistory.setPills(pills);
		 }
		 
		return pillHistory;
	}
}
