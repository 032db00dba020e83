/*
 * Stores one totals row per track in GoGPSTrackTotalInfo, found by the track's timestamp, and
 * reads it back as a track-info packet. Each save and query comes in two variants: one takes a
 * caller's database, and the other fetches BaseDao's default database and delegates to it.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.BaseDao;
import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;

import java.util.ArrayList;
import java.util.Locale;

import app.model2.ColumnDef;

/**
 * TrackTotalDao handles TrackTotalInfo table operations.
 *
 * <p>Stores total statistics per track:</p>
 * <ul>
 *   <li>Duration of the track</li>
 *   <li>Total distance traveled</li>
 *   <li>Total calories burned</li>
 * </ul>
 *
 * @see BaseDao
 */
public class TrackTotalDao extends BaseDao {

	private static final String logTag = "TrackTotalDao";

	/**
	 * Shared REPLACE statement assigned by buildInsertSql; saveTrackInfoToDatabase binds
	 * timestamp, period, distance and calories in that order, matching defineColumns.
	 */
	private static String insertSql;


	@Override
	protected String getTableName() {
		return "GoGPSTrackTotalInfo";
	}

	@Override
	protected void defineColumns(ArrayList<ColumnDef> schema) {
		schema.add(new ColumnDef("timestamp", 1, true, false, "0"));
		schema.add(new ColumnDef("period", 1, "0"));
		schema.add(new ColumnDef("distance", 1, "0"));
		schema.add(new ColumnDef("calories", 1, "0"));
	}

	@Override
	protected void buildInsertSql(String columnNames, String columnValues) {
		insertSql = "REPLACE INTO " + tableName + " (" + columnNames + ") VALUES(" + columnValues + ");";
	}

	private abstract static class TrackTotalDaoHolder {
		public static TrackTotalDao instance = new TrackTotalDao();
	}

	private TrackTotalDao(){
		LogUtil.enableTag(logTag);
	}

	public static TrackTotalDao getInstance(){
		return TrackTotalDaoHolder.instance;
	}

	/**
	 * Sets only the four stored totals, with period mapped to totalTime; the packet's swim fields
	 * are not set here.
	 */
	private PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 readTrackInfo(Cursor cursor) {
		PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo = null;
		if(cursor != null){
			trackInfo = new PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2();
			trackInfo.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			trackInfo.totalTime = cursor.getLong(cursor.getColumnIndex("period"));
			trackInfo.totalDistance = cursor.getLong(cursor.getColumnIndex("distance"));
			trackInfo.totalCal = cursor.getLong(cursor.getColumnIndex("calories"));
		}
		return trackInfo;
	}

	public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 queryTrackInfo(long timestamp){
		final SQLiteDatabase db = BaseDao.getDefaultDatabase();
		return queryTrackInfoInDatabase(db, timestamp);
	}

	/**
	 * Matches the timestamp exactly and returns the first row, or null when timestamp is not
	 * positive, the table is not ready, nothing matches or the query throws.
	 */
	public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 queryTrackInfoInDatabase(SQLiteDatabase db, long timestamp){
		PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo = null;
		if(timestamp > 0 && isTableReady()){
			try{
				String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE timestamp = %d ORDER BY timestamp ASC;", tableName, timestamp);
				Cursor cursor = db.rawQuery(selectQuery, null);
				if(cursor != null){
					if (cursor.moveToFirst()) {
						trackInfo = readTrackInfo(cursor);
					}
					cursor.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		return trackInfo;
	}

	public void saveTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 model) {
		final SQLiteDatabase db = BaseDao.getDefaultDatabase();
		saveTrackInfoToDatabase(db, model);
	}

	/**
	 * A null model or an unready table writes nothing; because the statement is REPLACE, a
	 * conflicting row is overwritten rather than making the save fail.
	 */
	public void saveTrackInfoToDatabase(SQLiteDatabase db, PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 model) {
		if(model != null && isTableReady()){
			try{
				db.execSQL(insertSql, new Object[]{
						model.timestamp,
						model.totalTime,
						model.totalDistance,
						model.totalCal,
				});
			}catch (SQLException e){
				e.printStackTrace();
			}
		}
	}
}
