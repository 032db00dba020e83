package app.workout;

import android.text.TextUtils;

import util.MapUtils;
import app.util4.TimeUtils;

import java.util.Map;

/**
 * Workout result read from a server response map, including the five heart rate zones.
 */
public class Workout
{

	/**
	 * Inner (non-static) class, so each zone needs an enclosing Workout. The five zones are
	 * created with the object and never reassigned here, so they are never null.
	 */
	public class HeartRateZone
	{

		public int zoneNumber;

		public long seconds;
		public int hrMin;
		public int hrMax;
		public double ptc;

		public HeartRateZone(int zoneNumber)
		{
			this.zoneNumber = zoneNumber;
		}

		/**
		 * A null map leaves the current values unchanged, which are zeros on a fresh zone; only
		 * hrMin, hrMax, seconds and ptc are read.
		 */
		public void load(Map mlmArrayOfObject)
		{
			if (mlmArrayOfObject != null) {
				seconds = MapUtils.getLong(mlmArrayOfObject, "seconds");
				hrMin = MapUtils.getInteger(mlmArrayOfObject, "hr_min");
				hrMax = MapUtils.getInteger(mlmArrayOfObject, "hr_max");
				ptc = MapUtils.getDouble(mlmArrayOfObject, "ptc");
			}
		}
	}

	public long userWorkoutId;
	public int userId;
	public String typeId;
	public double distanceKm;
	public double distanceKmMax;
	public String filePaceMile;
	public String filePaceKm;
	public float paceAvgMile;
	public float paceMaxMile;
	public int heartrateMax;
	//------------------------------------------------------------------------------------

	//----------------------- Zone 1 - 5 -----------------------------------------------
	public HeartRateZone zone1 = new HeartRateZone(1);
	public HeartRateZone zone2 = new HeartRateZone(2);
	public HeartRateZone zone3 = new HeartRateZone(3);
	public HeartRateZone zone4 = new HeartRateZone(4);
	public HeartRateZone zone5 = new HeartRateZone(5);
	//----------------------------------------------------------------------------------
	public int heartrateMin;
	public int heartrateAvg;
	public String timeCreate;
	public String timeEdit;
	public int flagCalc;

	public String timeStart;
	public long timeStartMillis;
	public String timeEnd;
	public long timeEndMillis;
	public long timeSeconds;
	public long timeSecondsRecovery;
	public double staminaLevel;
	public String fileRouteHrVerified;

	public int staminaMaxUse;
	public int staminaAerobicMaxUse;    // negative values are stored as 0
	public int staminaAnaerobicMaxUse;  // negative values are stored as 0
	public int staminaEnd;
	public int staminaAerobicEnd;
	public int staminaAnaerobicEnd;
	//----------------------------------------------------
	public int kcal;
	public int kcalMax;
	//-----------------------------------
	public float paceAvg;
	public float paceMax;

	//---------------------------------------------------------------------------------
	//---------------------- Others ---------------------------------------------------
	public float geoInclineMax;
	public float geoInclineAvg;
	public float geoElevationGain;
	public String questionBreath;
	public String questionMuscle;
	public String questionRpe;
	public String appVersion;
	public String missionName;
	public int missionStatus;

	public Workout()
	{
	}

	/**
	 * Called only from the map constructor. A null map leaves every field at its default, and the
	 * zones stay non-null with zero values.
	 */
	private void load(Map jsonObject)
	{
		if (jsonObject != null) {
			userId = MapUtils.getInteger(jsonObject, "user_id");
			typeId = MapUtils.getString(jsonObject, "type_id");

			userWorkoutId = MapUtils.getLong(jsonObject, "user_workout_id");
			heartrateMax = MapUtils.getInteger(jsonObject, "heartrate_max");

			heartrateMin = MapUtils.getInteger(jsonObject, "heartrate_min");
			heartrateAvg = MapUtils.getInteger(jsonObject, "heartrate_avg");
			timeCreate = MapUtils.getString(jsonObject, "time_create");

			timeEdit = MapUtils.getString(jsonObject, "time_edit");

			flagCalc = MapUtils.getInteger(jsonObject, "flag_calc");

			timeStart = MapUtils.getString(jsonObject, "time_start");		// only parsed if not empty
			// timeStartMillis holds whatever TimeUtils.parseToSeconds returns and stays 0 when the
			// start time is null or empty.
			if (!TextUtils.isEmpty(timeStart))
				timeStartMillis = TimeUtils.parseToSeconds(timeStart);

			timeEnd = MapUtils.getString(jsonObject, "time_end");
			// Same rule for the end time: timeEndMillis stays 0 when time_end is null or empty.
			if (!TextUtils.isEmpty(timeEnd))
				timeEndMillis = TimeUtils.parseToSeconds(timeEnd);

			timeSeconds = MapUtils.getLong(jsonObject, "time_seconds");
			timeSecondsRecovery = MapUtils.getLong(jsonObject, "time_seconds_recovery");
			staminaLevel = MapUtils.getDouble(jsonObject, "stamina_level");		// negative values are clamped to 0
			if (staminaLevel < 0)
				staminaLevel = 0;

			// The mixed-case key is looked up exactly as written.
			fileRouteHrVerified = MapUtils.getString(jsonObject, "file_Route_HR_verified");

			// Only the aerobic and anaerobic parts are clamped; staminaMaxUse and the three end
			// values keep negative values as read.
			staminaMaxUse = MapUtils.getInteger(jsonObject, "stamina_max_use");
			staminaAnaerobicMaxUse = MapUtils.getInteger(jsonObject, "stamina_anaerobic_max_use");
			if (staminaAnaerobicMaxUse < 0)
				staminaAnaerobicMaxUse = 0;

			staminaAerobicMaxUse = MapUtils.getInteger(jsonObject, "stamina_aerobic_max_use");
			if (staminaAerobicMaxUse < 0)
				staminaAerobicMaxUse = 0;

			staminaEnd = MapUtils.getInteger(jsonObject, "stamina_end");
			staminaAerobicEnd = MapUtils.getInteger(jsonObject, "stamina_aerobic_end");
			staminaAnaerobicEnd = MapUtils.getInteger(jsonObject, "stamina_anaerobic_end");

			kcal = MapUtils.getInteger(jsonObject, "kcal");

			kcalMax = MapUtils.getInteger(jsonObject, "kcal_max");

			distanceKm = MapUtils.getDouble(jsonObject, "distance_km");

			distanceKmMax = MapUtils.getDouble(jsonObject, "distance_km_max");

			filePaceMile = MapUtils.getString(jsonObject, "file_pace_mile");

			filePaceKm = MapUtils.getString(jsonObject, "file_pace_km");

			{
				// When file_HRZone is missing, all five zones keep zero values. A single missing
				// zone leaves only that zone at zero.
				Map arrHcZone = MapUtils.getMap(jsonObject, "file_HRZone");		// holds "zone1" .. "zone5"
				if (arrHcZone != null) {
					{
						Map arrObj = MapUtils.getMap(arrHcZone, "zone1");
						zone1.load(arrObj);
					}
					{
						Map arrObj = MapUtils.getMap(arrHcZone, "zone2");
						zone2.load(arrObj);
					}
					{
						Map arrObj = MapUtils.getMap(arrHcZone, "zone3");
						zone3.load(arrObj);
					}
					{
						Map arrObj = MapUtils.getMap(arrHcZone, "zone4");
						zone4.load(arrObj);
					}
					{
						Map arrObj = MapUtils.getMap(arrHcZone, "zone5");
						zone5.load(arrObj);
					}
				}
			}

			//----------------------------------------------------------------------------------
			questionBreath = MapUtils.getString(jsonObject, "question_breath");
			questionMuscle = MapUtils.getString(jsonObject, "question_muscle");
			questionRpe = MapUtils.getString(jsonObject, "question_rpe");


			//------------------------ Various info -----------------------------------------------------------------
			appVersion = MapUtils.getString(jsonObject, "app_version");

			paceAvg = MapUtils.getFloat(jsonObject, "pace_avg");
			paceMax = MapUtils.getFloat(jsonObject, "pace_max");

			paceAvgMile = MapUtils.getFloat(jsonObject, "pace_avg_mile");
			paceMaxMile = MapUtils.getFloat(jsonObject, "pace_max_mile");

			//---------------------------------------------------------------------------------
			geoInclineMax = MapUtils.getFloat(jsonObject, "geo_incline_max");
			geoInclineAvg = MapUtils.getFloat(jsonObject, "geo_incline_avg");
			geoElevationGain = MapUtils.getFloat(jsonObject, "geo_elevation_gain");
			//-------------------------Fields for Mission -----------------------------------------------------------
			missionName = MapUtils.getString(jsonObject, "mission_name");
			missionStatus = MapUtils.getInteger(jsonObject, "mission_status");
			//---------------------------------------------------------------------------------------------------------
		}
	}


	public String toString()
	{
		return "{"

				+ "}";

	}

	/**
	 * The no-argument constructor leaves every field at its default. This one fills the object
	 * from the response map.
	 */
	public Workout(Map jsonObject)
	{
		load(jsonObject);
	}
}
