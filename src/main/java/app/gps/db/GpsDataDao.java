/*
 * Persists per-second GPS and workout samples in the GPSDataInfo table and reads them back for one
 * activity, selected by the localid column. Three writers fill it: live watch upstream samples,
 * phone-recorded TrackRecord lists and swim samples. Each writer binds 30 positional values to the
 * shared REPLACE statement that buildInsertSql stores in insertSql. Reads rebuild either
 * TrackRecord or upstream-data objects from the same columns in timestamp order, and aggregate
 * queries sum distance or average heart rate. Trail summaries are built from given totals or a
 * track-info packet, get weather from DeviceState and are handed to TrailRecordDao.
 */
package app.gps.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.model2.ColumnDef;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

import java.util.ArrayList;
import java.util.Locale;

import app.util.DeviceState;

/**
 * GpsDataDao handles GPS data persistence for activity tracking.
 *
 * <p><strong>Responsibilities:</strong></p>
 * <ul>
 *   <li>Store GPS track points</li>
 *   <li>Store GoGPS upstream data from the watch</li>
 *   <li>Query GPS data by activity ID</li>
 *   <li>Calculate aggregated metrics (distance, heart rate)</li>
 *   <li>Save trail records</li>
 * </ul>
 *
 * @see BaseDao
 */
public class GpsDataDao extends BaseDao {

	private static final String logTag = "GpsDataDao";

	/**
	 * Every save method uses this one statement, so it must be built before any save; as a static
	 * field it stays null until buildInsertSql assigns it.
	 */
	private static String insertSql;

	/**
	 * 用于记录最近一次接收到的GOGPS_UPSTREAMDATA的时间戳
	 */
	public long lastTimestamp = 0;

	@Override
	protected String getTableName() {
		return "GPSDataInfo";
	}

	@Override
	protected void defineColumns(ArrayList<ColumnDef> schema) {
		// Each save method binds its values in exactly this column order, 30 in all, so adding,
		// removing or moving a column means updating every values array below to match.
		schema.add(new ColumnDef("timestamp", 1, true, false, "0"));           // 保存到数据库中的时间戳，毫秒
		schema.add(new ColumnDef("gpsid", 1, "0"));           // 保存到数据库中的GPS ID
		schema.add(new ColumnDef("localid", 1, true, false, "0")); // 同表SportRecord中的localid对应，代表一次运动
		schema.add(new ColumnDef("lng", 3, "0"));         // GPS点经度
		schema.add(new ColumnDef("lat", 3, "0"));         // GPS点纬度
		schema.add(new ColumnDef("dis", 2, "0"));
		schema.add(new ColumnDef("isTracking", 0, "1"));         // 0代表暂停，非零代表开始
		schema.add(new ColumnDef("gpstype", 0, "1"));
		schema.add(new ColumnDef("gogpsup_secondindex", 0, "1"));
		schema.add(new ColumnDef("gogpsup_speed", 0, "0"));
		schema.add(new ColumnDef("gogpsup_altitude", 3, "0"));
		schema.add(new ColumnDef("gogpsup_distance_km", 0, "0"));
		schema.add(new ColumnDef("gogpsup_distance_km_max", 0, "0"));
		schema.add(new ColumnDef("gogpsup_heartrate", 0, "0"));
		schema.add(new ColumnDef("gogpsup_stamina", 0, "0"));
		schema.add(new ColumnDef("gogpsup_stamina_aerobic", 0, "0"));
		schema.add(new ColumnDef("gogpsup_stamina_anerobic", 0, "0"));
		schema.add(new ColumnDef("gogpsup_kcal", 0, "0"));
		schema.add(new ColumnDef("gogpsup_kcal_max", 0, "0"));
		schema.add(new ColumnDef("gogpsup_cadance", 0, "0"));
		schema.add(new ColumnDef("gogpsup_steps", 0, "0"));
		schema.add(new ColumnDef("swimtimeonelap", 1, "0"));
		schema.add(new ColumnDef("swimstrokeonelap", 0, "0"));
		schema.add(new ColumnDef("swimtype", 0, "0"));
		schema.add(new ColumnDef("swimavgstrokefreqonelap", 0, "0"));
		schema.add(new ColumnDef("swimmaxstrokefreqonelap", 0, "0"));
		schema.add(new ColumnDef("swimswolfonelap", 0, "0"));
		schema.add(new ColumnDef("swimavgpaceonelap", 0, "0"));
		schema.add(new ColumnDef("swimlapindex", 0, "0"));
		schema.add(new ColumnDef("accuracy", 0, "0")); // 精度
	}

	@Override
	protected void buildInsertSql(String columnNames, String columnValues) {
		// REPLACE lets a row that conflicts on a unique key overwrite the existing row instead of
		// making the statement fail, so saving the same sample again overwrites it.
		insertSql = "REPLACE INTO " + tableName + " (" + columnNames + ") VALUES(" + columnValues + ");";
		if(insertSql != null){
			LogUtil.logInfo(logTag, "kelan SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
		}
	}

	/**
	 * The holder class is initialized only on the first getInstance call, and JVM class
	 * initialization guarantees the instance is created once even across threads.
	 */
	private abstract static class GpsDataDaoHolder {
		public static GpsDataDao instance = new GpsDataDao();
	}

	private GpsDataDao(){
		LogUtil.enableTag(logTag);
	}

	public static GpsDataDao getInstance(){
		return GpsDataDaoHolder.instance;
	}

	/**
	 * Maps the cursor's current row to a TrackRecord, converting the stored millisecond timestamp
	 * back to seconds (1005000 becomes 1005) and isTracking to a boolean; the swim columns fill
	 * the wear fields, mirroring how saveGpsInfoList writes them, and null is returned only for a
	 * null cursor.
	 */
	private TrackRecord readGpsInfo(Cursor cursor) {
		TrackRecord gpsInfo = null;
		if(cursor != null){
			gpsInfo = new TrackRecord();
			gpsInfo.timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp")) / 1000;
			gpsInfo.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
			gpsInfo.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
			gpsInfo.tracking = cursor.getInt(cursor.getColumnIndex("isTracking")) > 0;
			gpsInfo.gpsType = cursor.getInt(cursor.getColumnIndex("gpstype"));
			gpsInfo.totalDistance = cursor.getInt(cursor.getColumnIndex("gogpsup_distance_km"));
			gpsInfo.altitude = (int)cursor.getDouble(cursor.getColumnIndex("gogpsup_altitude"));
			gpsInfo.steps = cursor.getShort(cursor.getColumnIndex("gogpsup_steps"));
			gpsInfo.heartRate = cursor.getShort(cursor.getColumnIndex("gogpsup_heartrate"));
			gpsInfo.wearLocationTime = cursor.getLong(cursor.getColumnIndex("swimtimeonelap"));
			gpsInfo.wearStrength = cursor.getInt(cursor.getColumnIndex("swimstrokeonelap"));
			gpsInfo.wearStatus = cursor.getInt(cursor.getColumnIndex("swimtype"));
			gpsInfo.wearAsf = cursor.getInt(cursor.getColumnIndex("swimavgstrokefreqonelap"));
			gpsInfo.wearMsf = cursor.getInt(cursor.getColumnIndex("swimmaxstrokefreqonelap"));
			gpsInfo.wearSwo = cursor.getInt(cursor.getColumnIndex("swimswolfonelap"));
			gpsInfo.wearAp = cursor.getInt(cursor.getColumnIndex("swimavgpaceonelap"));
			gpsInfo.wearLi = cursor.getInt(cursor.getColumnIndex("swimlapindex"));
		}
		return gpsInfo;
	}

	/**
	 * Unlike readGpsInfo, this keeps the timestamp in the stored milliseconds and also reads
	 * speed, stamina, kcal, cadence and accuracy; the cursor must already be on a row.
	 */
	private PERIPHERAL_GOGPS_UPSTREAMDATA readUpstreamData(Cursor cursor)
	{
		PERIPHERAL_GOGPS_UPSTREAMDATA upstreamData = null;
		if(cursor != null){
			upstreamData = new PERIPHERAL_GOGPS_UPSTREAMDATA();
			upstreamData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			upstreamData.secondindex = cursor.getInt(cursor.getColumnIndex("gogpsup_secondindex"));
			upstreamData.speed = cursor.getInt(cursor.getColumnIndex("gogpsup_speed"));
			upstreamData.longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
			upstreamData.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
			upstreamData.altitude = cursor.getDouble(cursor.getColumnIndex("gogpsup_altitude"));
			upstreamData.distance_km = cursor.getInt(cursor.getColumnIndex("gogpsup_distance_km"));
			upstreamData.distance_km_max = cursor.getInt(cursor.getColumnIndex("gogpsup_distance_km_max"));
			upstreamData.heartrate = cursor.getShort(cursor.getColumnIndex("gogpsup_heartrate"));
			upstreamData.stamina = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina"));
			upstreamData.stamina_aerobic = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina_aerobic"));
			upstreamData.stamina_anerobic = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina_anerobic"));
			upstreamData.kcal = cursor.getInt(cursor.getColumnIndex("gogpsup_kcal"));
			upstreamData.kcal_max = cursor.getInt(cursor.getColumnIndex("gogpsup_kcal_max"));
			upstreamData.cadance = cursor.getShort(cursor.getColumnIndex("gogpsup_cadance"));
			upstreamData.steps = cursor.getShort(cursor.getColumnIndex("gogpsup_steps"));
			upstreamData.swimtimeonelap = cursor.getLong(cursor.getColumnIndex("swimtimeonelap"));
			upstreamData.swimstrokeonelap = cursor.getInt(cursor.getColumnIndex("swimstrokeonelap"));
			upstreamData.swimtype = cursor.getInt(cursor.getColumnIndex("swimtype"));
			upstreamData.swimavgstrokefreqonelap = cursor.getInt(cursor.getColumnIndex("swimavgstrokefreqonelap"));
			upstreamData.swimmaxstrokefreqonelap = cursor.getInt(cursor.getColumnIndex("swimmaxstrokefreqonelap"));
			upstreamData.swimswolfonelap = cursor.getInt(cursor.getColumnIndex("swimswolfonelap"));
			upstreamData.swimavgpaceonelap = cursor.getInt(cursor.getColumnIndex("swimavgpaceonelap"));
			upstreamData.swimlapindex = cursor.getInt(cursor.getColumnIndex("swimlapindex"));
			upstreamData.accuracy = cursor.getInt(cursor.getColumnIndex("accuracy"));
		}

		return upstreamData;
	}

	/**
	 * Returns every row of one activity, oldest first, as upstream objects; the list is never null
	 * and stays empty when localId is not positive, the table is not ready or nothing matches, and
	 * holds only the rows read so far if the query throws.
	 */
	public ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> queryUpstreamDataByLocalId(SQLiteDatabase db, long localId){
		ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> list = new ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA>();
		if(localId > 0 && isTableReady()){
			try{
				// Locale.US keeps the digits of %d in ASCII whatever the device locale is, so the
				// inlined id stays valid SQL.
				String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp ASC;", tableName, localId);
				Cursor cursor = db.rawQuery(selectQuery, null);
				if(cursor != null){
					if (cursor.moveToFirst()) {
						do {
							PERIPHERAL_GOGPS_UPSTREAMDATA upstreamData = readUpstreamData(cursor);
							if(upstreamData != null){
								list.add(upstreamData);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Same query as queryUpstreamDataByLocalId, but it builds TrackRecord objects, so timestamps
	 * come back in seconds rather than milliseconds.
	 */
	public ArrayList<TrackRecord> queryGpsInfoByLocalId(SQLiteDatabase db, long localId) {
		ArrayList<TrackRecord> list = new ArrayList<TrackRecord>();
		if(localId > 0 && isTableReady()){
			try{
				String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp ASC;", tableName, localId);
				Cursor cursor = db.rawQuery(selectQuery, null);
				if(cursor != null){
					if (cursor.moveToFirst()) {
						do {
							TrackRecord gpsInfo = readGpsInfo(cursor);
							if(gpsInfo != null){
								list.add(gpsInfo);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Sums the per-point dis column for one activity; the result stays 0 when localId is not
	 * positive, the table is not ready or the query throws.
	 */
	public float queryTotalDistance(SQLiteDatabase db, long localId){
		float distance = 0f;
		if(localId > 0 && isTableReady()){
			try{
				String selectQuery = String.format(Locale.US, "SELECT sum(dis) FROM %s WHERE localid = %d;", tableName, localId);
				Cursor cursor = db.rawQuery(selectQuery, null);
				if(cursor != null){
					if (cursor.moveToFirst()) {
						distance = cursor.getFloat(0);
					}
					cursor.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		return distance;
	}

	/**
	 * 查询指定运动中时间戳最新的一条数据
	 *
	 * @param db 数据库
	 * @param localId 运动编号
	 * @return 最新的数据，没有时为null
	 */
	public PERIPHERAL_GOGPS_UPSTREAMDATA queryLatestUpstreamData(SQLiteDatabase db, long localId){
		PERIPHERAL_GOGPS_UPSTREAMDATA upstreamData = null;
		if(localId > 0 && isTableReady()){
			try{
				// Ordering uses the stored millisecond timestamp, which for rows written by
				// saveUpstreamData already includes secondindex.
				String selectQuery = String.format(Locale.US, "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp DESC limit 1;", tableName, localId);
				Cursor cursor = db.rawQuery(selectQuery, null);
				if(cursor != null){
					if (cursor.moveToFirst()) {
						upstreamData = readUpstreamData(cursor);
					}
					cursor.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		return upstreamData;
	}



	/**
	 * 保存GoGPS运动时实时数据
	 *
	 * @param db 数据库
	 * @param upstreamData GoGPS运动中数据信息
	 */
	public void saveUpstreamData(SQLiteDatabase db, PERIPHERAL_GOGPS_UPSTREAMDATA upstreamData, float remainDistance)
	{
		// Set before the readiness check, so lastTimestamp advances even when no row is written.
		lastTimestamp = upstreamData.timestamp;
		if(isTableReady()){
			try{
				LogUtil.logInfo(this.logTag, "kelan savaGOGPSDataToDBByModelFromWatch do saving");
				// The timestamp column gets (timestamp + secondindex) * 1000, so 1000 and 5 give
				// 1005000. localid gets the raw upstream timestamp, gpsid is -1, and isTracking
				// and gpstype are fixed at 1.
				db.execSQL(insertSql, new Object[]{
						(upstreamData.timestamp + upstreamData.secondindex) * 1000,  //毫秒级时间戳
						-1,
						upstreamData.timestamp,
						upstreamData.longitude,
						upstreamData.latitude,
						upstreamData.deltadis,
						1,
						1,
						upstreamData.secondindex,
						upstreamData.speed,
						upstreamData.altitude,
						upstreamData.distance_km,
						upstreamData.distance_km_max,
						upstreamData.heartrate,
						upstreamData.stamina,
						upstreamData.stamina_aerobic,
						upstreamData.stamina_anerobic,
						upstreamData.kcal,
						upstreamData.kcal_max,
						upstreamData.cadance,
						upstreamData.steps,
						upstreamData.swimtimeonelap,
						upstreamData.swimstrokeonelap,
						upstreamData.swimtype,
						upstreamData.swimavgstrokefreqonelap,
						upstreamData.swimmaxstrokefreqonelap,
						upstreamData.swimswolfonelap,
						upstreamData.swimavgpaceonelap,
						upstreamData.swimlapindex,
						upstreamData.accuracy
				});
			}catch (SQLException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存GPS信息列表,库中的无用字段以0代表
	 * @param db 数据库
	 * @param localid 关联@SportRecord表相应条目唯一编号
	 * @param model GPS数据列表
	 */
	public void saveGpsInfoList(SQLiteDatabase db, long startTime, int gpsId, long localid, ArrayList<TrackRecord> model) {
		// Each point is written with its own statement; a SQLException on one point is logged and
		// the loop goes on with the next point.
		if(model != null && model.size() > 0) {
			for(int i = 0; i < model.size(); i++) {
				TrackRecord gpsInfo = model.get(i);
				if(isTableReady()){
					try {
						LogUtil.logInfo(this.logTag, "kelan saveGPSInfoWithList do saving");
						// gogpsup_secondindex stores the seconds since startTime (5000 - 4880 =
						// 120). gogpsup_speed is 3600 / pace in long integer math, so pace 360
						// gives 10 and pace 0 gives 0. Columns that TrackRecord has no value for
						// are written as 0.
						db.execSQL(insertSql, new Object[]{
								gpsInfo.timeStamp * 1000,
								gpsId,
								localid,
								gpsInfo.lng,
								gpsInfo.lat,
								gpsInfo.distance,
								gpsInfo.tracking ? 1 : 0,
								gpsInfo.gpsType,
								(int)(gpsInfo.timeStamp - startTime), //GoGPSup_Index
								(gpsInfo.pace > 0 ? 3600L / gpsInfo.pace : 0L),  //GoGPSup_Speed
								gpsInfo.altitude,
								gpsInfo.totalDistance,
								0,
								gpsInfo.heartRate,
								0,
								0,
								0,
								0, //GoGPSUp_kcal
								0,
								0,
								gpsInfo.steps,
								gpsInfo.wearLocationTime,
								gpsInfo.wearStrength,
								gpsInfo.wearStatus,
								gpsInfo.wearAsf,
								gpsInfo.wearMsf,
								gpsInfo.wearSwo,
								gpsInfo.wearAp,
								gpsInfo.wearLi,
								0,
						});
					}catch (SQLException e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 保存一次旅程记录
	 * @param trailType
	 * @param startTime
	 * @param endTime
	 * @param runtime
	 * @param totalDistance
	 * @param calories
	 * @param bodyState
	 * @param breathState
	 */
	public synchronized void saveTrailRecord(int trailType, long startTime, long endTime, long runtime, float totalDistance,
											 float calories, int bodyState, int breathState) {
		// Synchronized on the singleton, so this method and saveTrackInfo never build and hand off
		// records at the same time; gpsId below is startTime truncated to int.
		LogUtil.logInfo(this.logTag, "kelan saveGoGPSTrailRecordToDatabase fRunDist = " + totalDistance);
		LogUtil.logInfo(this.logTag, "kelan track record: saving cal = " + calories + ", type = " + trailType);
		SportRecord sportRecord = new SportRecord();
		sportRecord.gpsId = (int)startTime;
		sportRecord.startTime = startTime;
		sportRecord.endTime = endTime;
		sportRecord.totalCalories = calories;
		sportRecord.totalDistance = totalDistance;
		sportRecord.trailType = trailType;
		sportRecord.runDistance = (int)totalDistance;
		sportRecord.runTime = runtime;
		// The guard avoids dividing by zero; otherwise pace is runtime * 1000 / totalDistance, so
		// runtime 600 and distance 2000 give 300.
		if(totalDistance > 0){
			sportRecord.pace = (runtime * 1000) / totalDistance;
		}
		else{
			sportRecord.pace = 0;
		}

		// Only the first scan result is used, and it is cast to weather data, so that entry must
		// be a PERIPHERAL_WEATHER_DATA or the cast throws ClassCastException.
		if(DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0){
			PERIPHERAL_WEATHER_DATA weatherData = (PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0);
			sportRecord.applyWeather(weatherData);
		}
		sportRecord.gogpsBodyState = bodyState;
		sportRecord.gogpsBreathState = breathState;

		// 先暂存 再保存数据
		DatabaseHelper.getInstance().updateGpsId(0, sportRecord.startTime);
		TrailRecordDao.saveTrailRecord(sportRecord, true);
	}

	/**
	 * 保存旅程信息Track Info
	 * @param trailType
	 * @param gogpsUpTrackInfo
	 */
	public synchronized void saveTrackInfo(int trailType, PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 gogpsUpTrackInfo) {
		// Unlike saveTrailRecord, the totals come from the watch packet: endTime is timestamp plus
		// totalTime, pace reuses the swim average pace, and body and breath state are left unset.
		LogUtil.logInfo(this.logTag, "kelan track record: saving TrailType = " + trailType);
		// gogpsUpTrackInfo must be non-null, because this log line dereferences it before anything
		// else does.
		LogUtil.logInfo(this.logTag, "kelan track record: saving gogpsUpTrackInfo = " + gogpsUpTrackInfo.toString());

		SportRecord sportRecord = new SportRecord();
		sportRecord.gpsId = (int)gogpsUpTrackInfo.timestamp;
		sportRecord.startTime = gogpsUpTrackInfo.timestamp;
		sportRecord.endTime = gogpsUpTrackInfo.timestamp + gogpsUpTrackInfo.totalTime;
		sportRecord.totalCalories = gogpsUpTrackInfo.totalCal;
		sportRecord.totalDistance = gogpsUpTrackInfo.totalDistance;
		sportRecord.trailType = trailType;
		sportRecord.runDistance = (int)gogpsUpTrackInfo.totalDistance;
		sportRecord.runTime = gogpsUpTrackInfo.totalTime;
		sportRecord.pace = gogpsUpTrackInfo.swimavgpace;

		sportRecord.swimAvgPace = gogpsUpTrackInfo.swimavgpace;
		sportRecord.swimTotalLaps = gogpsUpTrackInfo.swimtotallaps;
		sportRecord.swimTotalStrokes = gogpsUpTrackInfo.swimtotalstrokes;
		sportRecord.swimType = gogpsUpTrackInfo.swimtype;
		sportRecord.swimAvgStrokeFreq = gogpsUpTrackInfo.swimavgstrokefreq;
		sportRecord.swimMaxStrokeFreq = gogpsUpTrackInfo.swimmaxstrokefreq;
		sportRecord.swimAvgSwolf = gogpsUpTrackInfo.swimavgswolf;

		if(DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0){
			PERIPHERAL_WEATHER_DATA weatherData = (PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0);
			sportRecord.applyWeather(weatherData);
		}

		// 先暂存 再保存数据
		DatabaseHelper.getInstance().updateGpsId(0, sportRecord.startTime);
		TrailRecordDao.saveTrailRecord(sportRecord, true);
	}

	/**
	 * 保存GoGPS游泳实时数据
	 *
	 * @param db
	 * @param upstreamData
	 * @param localId
	 */
	public void saveSwimData(SQLiteDatabase db, PERIPHERAL_GOGPS_UPSTREAMDATA upstreamData, long localId) {
		// Nothing is written when upstreamData is null or the table is not ready.
		if(upstreamData != null && isTableReady()){
			try{
				LogUtil.logInfo(this.logTag, "kelan saveSwimDataToDBByModel do saving");
				// Swim rows carry no position: lng, lat, dis, altitude and secondindex are 0, and
				// the timestamp is timestamp * 1000 with no second offset added, unlike
				// saveUpstreamData.
				db.execSQL(insertSql, new Object[]{
						upstreamData.timestamp * 1000, //毫秒级时间戳
						-1,
						localId,
						0,
						0,
						0,
						1,
						1,
						0,
						upstreamData.speed,
						0,
						upstreamData.distance_km,
						0,
						upstreamData.heartrate,
						0,
						0,
						0,
						upstreamData.kcal,
						0,
						0,
						0,
						upstreamData.swimtimeonelap,
						upstreamData.swimstrokeonelap,
						upstreamData.swimtype,
						upstreamData.swimavgstrokefreqonelap,
						upstreamData.swimmaxstrokefreqonelap,
						upstreamData.swimswolfonelap,
						upstreamData.swimavgpaceonelap,
						upstreamData.swimlapindex,
						0,
				});
			}catch (SQLException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Averages heart rate over rows whose timestamp lies in [startTime, endTime] read as seconds,
	 * or in the same range times 1000 read as milliseconds; 100 and 200 match 100..200 or
	 * 100000..200000. It opens its own database through BaseDao.getDatabase and returns 0 when
	 * that is null or the table is not ready.
	 */
	public int queryAverageHeartRate(long startTime, long endTime){
		int averageHeartRate = 0;
		if(isTableReady()){
			String query = String.format(Locale.US,
					"SELECT AVG(gogpsup_heartrate) FROM %s where ((timestamp BETWEEN %d AND %d) or (timestamp BETWEEN %d AND %d) and gogpsup_heartrate >= 0);", tableName,
					startTime, endTime, startTime * 1000, endTime * 1000);
			SQLiteDatabase db = BaseDao.getDatabase();
			if(db != null){
				try{
					// The read runs in a transaction that the finally block always ends; getInt
					// truncates the average, so 72.6 becomes 72.
					db.beginTransaction();
					Cursor cursor = db.rawQuery(query, null);
					if(cursor != null){
						if (cursor.moveToFirst()) {
							do {
								// AVG yields a single row, so this loop assigns only once.
								averageHeartRate = cursor.getInt(0);
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
					db.setTransactionSuccessful();
				}catch (SQLException e){
					e.printStackTrace();
				}finally {
					db.endTransaction();
				}
			}
		}

		return averageHeartRate;
	}
}
