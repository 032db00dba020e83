/*
 * Stores lost-device records in one SQLite table through the shared DatabaseHelper, as a singleton
 * DAO built on BaseDao. The overridden hooks supply the table name, the column definitions and the
 * SQL strings kept in static fields. saveLostDevice writes nothing while those strings are still
 * null. cursorToDevice maps rows to LostDeviceInfo, and several columns land in fields with
 * different names. The query and write methods return early when isOpen is false, and an
 * SQLException is printed and swallowed rather than thrown.
 */
package app.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.model2.ColumnDef;
import app.model2.LostDeviceInfo;
import cling.db.BaseDao;
import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Locale;

public class LostDeviceTable extends BaseDao {
	/**
	 * Set by buildSql and shared by every instance; tableName is inherited.
	 */
	private static String insertSql;
	private static String replaceSql;
	private static String updateStatusSql;

	private final String tag = LostDeviceTable.class.getSimpleName();
	
	
	@Override
	protected String getTableName() {
		return "ClingLostedDevicesDbTable";
	}

	
	/**
	 * Column names here must stay in step with the literals in replaceSql, updateStatusSql,
	 * hasLostDevice and cursorToDevice.
	 */
	private final static ColumnDef[] COLUMNS = new ColumnDef[] {		
			new ColumnDef("lostid", 1, true, false, "0"),
			new ColumnDef("clingid", 4),
			new ColumnDef("mac", 4),
			new ColumnDef("deviceName", 4),
			new ColumnDef("userid", 0),
			new ColumnDef("phone", 4),
			new ColumnDef("lat", 3),
			new ColumnDef("lng", 3),
			new ColumnDef("address", 4),
			new ColumnDef("losttime", 1),
			new ColumnDef("status", 0, "0"),
	};
	
	private LostDeviceTable() {
		LogUtil.enableTag(tag);
	}
	
	/**
	 * The holder class is initialized on the first getInstance call, so the single instance is
	 * created lazily, and the JVM's class initialization makes that creation thread-safe.
	 */
	private static abstract class SingletonHolder {
		public static LostDeviceTable instance = new LostDeviceTable();
	}
	
	public static LostDeviceTable getInstance() {
		return SingletonHolder.instance;
	}
	
	@Override
	protected void addColumns(ArrayList columns) {
		for (ColumnDef col: COLUMNS) 
			columns.add(col);
	}
	
	@Override
	protected void buildSql(String insertColNames, String valueCount) {
		// Also uses REPLACE; the column list and placeholder text come from the caller.
		insertSql = "REPLACE INTO "+tableName+" ("+insertColNames+") VALUES("+valueCount+");";
		
		// The eleven placeholders are bound positionally. Status comes first and lostid last,
		// matching the Object[] in saveLostDevice, so both must change together. On a uniqueness
		// conflict, SQLite's REPLACE deletes the old row and inserts the new one.
		replaceSql = "REPLACE INTO "+tableName+"" +
				"" +
		" (  "+"status, "+"losttime, "+" \"phone\", \"address\", "+"userid, "+" lat, "+"lng, "+" \"clingid\", \"mac\", \"deviceName\", "+"lostid) "
		+" VALUES(?,?,?,?,?,?,?,?,?,?,?)";
		updateStatusSql = "Update "+tableName + " set status=?  where lostid=?";
	}
	
	private boolean hasLostDevice(long lostId){
		boolean hasLostDevice = false;
		if (!isOpen()) return hasLostDevice;
		
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
			if (db != null) {
				String sql = "Select COUNT(*) from "+tableName+" where lostid= "+lostId;
				if (sql != null) {
					Cursor cur = db.rawQuery(sql, null);
					if (cur != null) {
						// COUNT(*) always returns exactly one row, so the result is true when at
						// least one row has this lostid.
						if (cur.moveToFirst()) {
							int nos = cur.getInt(0);
							if (nos>0)
								hasLostDevice = true;
						}
						cur.close();
					}
				}
			}			
		} catch (SQLException e) {
				e.printStackTrace();
		}
		return hasLostDevice;
	}
	
	public ArrayList getAllLostDevices(){
		boolean isopen = isOpen();
		if (!isopen) 
			return null;
		
		ArrayList lostDeviceList = null;
		try {
		 	// Rows come newest first by losttime; DISTINCT removes only rows that are identical in
		 	// every column.
		 	String sql = "SELECT DISTINCT * FROM " + tableName +  " ORDER BY losttime DESC";	
		 	SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();					
			if (db != null) {
					Cursor cur = db.rawQuery(sql, null);
					if (cur != null) {
						if (cur.moveToFirst()) { 
							LogUtil.logInfo(tag, "getAllLostDevice: found lost device entry");
						    do {	  
						    	LostDeviceInfo lostDevice = cursorToDevice(cur);
								// The list is created only once a row is found, so an empty table,
								// like a closed database, gives null rather than an empty list.
								if(lostDeviceList == null)
									lostDeviceList =new ArrayList<>();	
								lostDeviceList.add(lostDevice);
						    } while (cur.moveToNext());
						}
						cur.close();
					}
			}			
	 	} catch (SQLException e) {
	 		e.printStackTrace();
	 	}
		return lostDeviceList;
	}

	public LostDeviceInfo cursorToDevice(Cursor cursor) {
		LostDeviceInfo lostDevice = null;
		if (cursor != null) {
			try {
				lostDevice = new LostDeviceInfo();  
				// The mapping is clingid to label, mac to text, deviceName to code, phone to
				// extra, losttime to lastTime and status to count; saveLostDevice reads the fields
				// back in the same pairing.
				lostDevice.lostId= cursor.getLong(cursor.getColumnIndex("lostid"));   
				lostDevice.label = cursor.getString(cursor.getColumnIndex("clingid"));
				lostDevice.text = cursor.getString(cursor.getColumnIndex("mac"));
				lostDevice.code=cursor.getString(cursor.getColumnIndex("deviceName"));
				lostDevice.userId=cursor.getInt(cursor.getColumnIndex("userid"));
				lostDevice.extra=cursor.getString(cursor.getColumnIndex("phone"));
				lostDevice.lat= cursor.getDouble(cursor.getColumnIndex("lat"));
				lostDevice.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
				lostDevice.address = cursor.getString(cursor.getColumnIndex("address"));
				lostDevice.lastTime= cursor.getLong(cursor.getColumnIndex("losttime"));
				lostDevice.count= cursor.getInt(cursor.getColumnIndex("status"));
		   
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return lostDevice;
	}
	
	/**
	 * Remove all lost devices
	 */
	public void removeAllLostDevices() {
		if (isOpen()) {
			final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase(); 
			try {
				// Removes every row but keeps the table.
				db.execSQL(String.format(Locale.US, "DELETE FROM %s;", tableName));
				LogUtil.logInfo(tag, " removeAllLostDevicesList is done "+tableName);
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Remove the lost device with the given lost id
	 */
	public void removeLostDeviceById(long lostId) {
		// Ids that are zero or negative are ignored.
		if (isOpen() && lostId >0) {
			final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase(); 
			try {
				db.execSQL(String.format(Locale.US, "DELETE FROM %s where lostid = %d;", tableName, lostId));
				LogUtil.logInfo(tag, " removeLostDeviceByLostId is done "+tableName);
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void saveAllLostDevices(ArrayList allLostDevices){
   	 	LogUtil.enableTag(tag);
	   	 // A null or empty list does nothing. All rows share one transaction, but saveLostDevice
	   	 // catches its own SQLException, so one failing row neither stops the loop nor rolls back
	   	 // the others.
	   	 if(allLostDevices != null&& allLostDevices.size()>0){	
			LogUtil.logInfo(tag,"arrlistCldm is "+allLostDevices.toString());
			final SQLiteDatabase db=DatabaseHelper.getInstance().getWritableDatabase(); 
			try {
				db.beginTransaction(); 
					
				for(int i=0;i<allLostDevices.size();i++){
					// Elements must be LostDeviceInfo. Any other type throws ClassCastException,
					// which is not caught here, so the finally block ends the transaction without
					// marking it successful and the earlier rows are rolled back.
					LostDeviceInfo cldm=(LostDeviceInfo) allLostDevices.get(i);													
					saveLostDevice(db, cldm);
					LogUtil.logInfo(tag,"cldm is "+cldm.toString());
				}
				db.setTransactionSuccessful();    
			} catch (SQLException e) {
					e.printStackTrace();
			} finally {
				db.endTransaction();                         	
			}  
	     } 
   }
	
	public void saveLostDevice(SQLiteDatabase db, LostDeviceInfo cldm){
		
		if(cldm == null)
			return ;
		LogUtil.logInfo(tag, "saveLostedClingDevice: table name "+ tableName);
		if (!isOpen() || db == null)
			return;
						
		 try{	
				// An id that already exists only has its status column set from count, and every
				// other column keeps its stored value. A new id is written as a full row.
				if(hasLostDevice(cldm.lostId)){
					if(updateStatusSql != null) {
						db.execSQL(updateStatusSql, new Object[] {cldm.count,cldm.lostId});
						LogUtil.logInfo(tag, "saveLostedClingDevice: update done");
					}
				}else{
					if(replaceSql != null) {
						db.execSQL(replaceSql, new Object[] {cldm.count,cldm.lastTime,cldm.extra,cldm.address,
								cldm.userId,cldm.lat,cldm.lng,cldm.label,cldm.text,cldm.code, cldm.lostId});
						LogUtil.logInfo(tag, "saveLostedClingDevice: replace done");
					}
				}
		 }catch (SQLException e) {
				e.printStackTrace();
		 }	
	}
	

	/**
	 * set the lost id of the entries with the given lost time to the target lost id
	 */
	public void updateLostId(long lostTime, long targetlostid) {
		// Sets lostid on every row whose losttime matches. For example, lostTime 5000 and target
		// 42 run "UPDATE <table> set lostid = 42 where losttime = 5000;". A non-positive target
		// does nothing.
		if (targetlostid <= 0 || !isOpen())
			return;
		
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		final String sql = String.format(Locale.US, 
				"UPDATE %s set lostid = %d where losttime = %d;",
				tableName, targetlostid, lostTime);
		
		db.beginTransaction();
		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
}
