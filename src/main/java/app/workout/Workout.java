/*
 * Fills a workout result from a key-to-value map, one field per key, through the DisplayUtils
 * getters. The map constructor runs the private load once, and the no-argument constructor leaves
 * every field at its default. Along the way, non-empty start and end time strings are converted
 * through TimeUtils, a few stamina values are floored at 0, and the nested "file_HRZone" map is
 * split across five HeartRateZone objects that already exist, with their numbers, before load
 * runs.
 */
package app.workout;

import android.text.TextUtils;

import app.util.DisplayUtils;
import app.util4.TimeUtils;

import java.util.Map;

/**
 * Workout result read from a server response map, including the five heart rate zones.
 */
public class Workout
{

	/**
	 * Non-static inner class, so a zone can only be created inside a Workout. It keeps the zone
	 * number given at construction and takes its other values from one sub-map.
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
		 * A null map changes nothing, so a zone without data keeps seconds, hrMin, hrMax and ptc
		 * at 0, or at earlier values if load is called again.
		 */
		public void load(Map mlmArrayOfObject)
		{
			if (mlmArrayOfObject != null) {
				seconds = DisplayUtils.getLong(mlmArrayOfObject, "seconds");
				hrMin = DisplayUtils.getInteger(mlmArrayOfObject, "hr_min");
				hrMax = DisplayUtils.getInteger(mlmArrayOfObject, "hr_max");
				ptc = DisplayUtils.getDouble(mlmArrayOfObject, "ptc");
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
	public int score;
	public int height;
	public int weight;

	public Workout()
	{
	}

	/**
	 * Each key is read on its own, and what a missing key yields depends on the DisplayUtils
	 * getter. A null map leaves the whole object at its defaults.
	 */
	private void load(Map jsonObject)
	{
		if (jsonObject != null) {
			userId = DisplayUtils.getInteger(jsonObject, "user_id");
			typeId = DisplayUtils.getString(jsonObject, "type_id");

			userWorkoutId = DisplayUtils.getLong(jsonObject, "user_workout_id");
			heartrateMax = DisplayUtils.getInteger(jsonObject, "heartrate_max");

			heartrateMin = DisplayUtils.getInteger(jsonObject, "heartrate_min");
			heartrateAvg = DisplayUtils.getInteger(jsonObject, "heartrate_avg");
			timeCreate = DisplayUtils.getString(jsonObject, "time_create");

			timeEdit = DisplayUtils.getString(jsonObject, "time_edit");

			flagCalc = DisplayUtils.getInteger(jsonObject, "flag_calc");

			timeStart = DisplayUtils.getString(jsonObject, "time_start");		// only parsed if not empty
			// TextUtils.isEmpty is true for both null and "", so on a new object timeStartMillis
			// stays 0 rather than being parsed from nothing. Otherwise it holds whatever
			// TimeUtils.parseToSeconds returns.
			if (!TextUtils.isEmpty(timeStart))
				timeStartMillis = TimeUtils.parseToSeconds(timeStart);

			timeEnd = DisplayUtils.getString(jsonObject, "time_end");
			// Same guard as for timeStart: a null or empty end time leaves timeEndMillis
			// untouched.
			if (!TextUtils.isEmpty(timeEnd))
				timeEndMillis = TimeUtils.parseToSeconds(timeEnd);

			timeSeconds = DisplayUtils.getLong(jsonObject, "time_seconds");
			timeSecondsRecovery = DisplayUtils.getLong(jsonObject, "time_seconds_recovery");
			staminaLevel = DisplayUtils.getDouble(jsonObject, "stamina_level");		// negative values are clamped to 0
			// For example, a stored -3.5 becomes 0, while 0.2 is kept.
			if (staminaLevel < 0)
				staminaLevel = 0;

			fileRouteHrVerified = DisplayUtils.getString(jsonObject, "file_Route_HR_verified");

			staminaMaxUse = DisplayUtils.getInteger(jsonObject, "stamina_max_use");
			// Each value is clamped right after it is read, so -12 becomes 0 before
			// staminaAerobicMaxUse is read. Only these two max-use values and staminaLevel are
			// floored; staminaMaxUse and the three end values keep any negative number.
			staminaAnaerobicMaxUse = DisplayUtils.getInteger(jsonObject, "stamina_anaerobic_max_use");
			if (staminaAnaerobicMaxUse < 0)
				staminaAnaerobicMaxUse = 0;

			staminaAerobicMaxUse = DisplayUtils.getInteger(jsonObject, "stamina_aerobic_max_use");
			if (staminaAerobicMaxUse < 0)
				staminaAerobicMaxUse = 0;

			staminaEnd = DisplayUtils.getInteger(jsonObject, "stamina_end");
			staminaAerobicEnd = DisplayUtils.getInteger(jsonObject, "stamina_aerobic_end");
			staminaAnaerobicEnd = DisplayUtils.getInteger(jsonObject, "stamina_anaerobic_end");

			kcal = DisplayUtils.getInteger(jsonObject, "kcal");

			kcalMax = DisplayUtils.getInteger(jsonObject, "kcal_max");

			distanceKm = DisplayUtils.getDouble(jsonObject, "distance_km");

			distanceKmMax = DisplayUtils.getDouble(jsonObject, "distance_km_max");

			filePaceMile = DisplayUtils.getString(jsonObject, "file_pace_mile");

			filePaceKm = DisplayUtils.getString(jsonObject, "file_pace_km");

			{
				Map arrHcZone = DisplayUtils.getMap(jsonObject, "file_HRZone");		// holds "zone1" .. "zone5"
				// When "file_HRZone" is absent, all five zones keep zero values. Otherwise each
				// zone loads from its own sub-map, so one missing zone does not affect the others.
				if (arrHcZone != null) {
					{
						Map arrObj = DisplayUtils.getMap(arrHcZone, "zone1");
						zone1.load(arrObj);
					}
					{
						Map arrObj = DisplayUtils.getMap(arrHcZone, "zone2");
						zone2.load(arrObj);
					}
					{
						Map arrObj = DisplayUtils.getMap(arrHcZone, "zone3");
						zone3.load(arrObj);
					}
					{
						Map arrObj = DisplayUtils.getMap(arrHcZone, "zone4");
						zone4.load(arrObj);
					}
					{
						Map arrObj = DisplayUtils.getMap(arrHcZone, "zone5");
						zone5.load(arrObj);
					}
				}
			}

			//----------------------------------------------------------------------------------
			questionBreath = DisplayUtils.getString(jsonObject, "question_breath");
			questionMuscle = DisplayUtils.getString(jsonObject, "question_muscle");
			questionRpe = DisplayUtils.getString(jsonObject, "question_rpe");


			//------------------------ Various info -----------------------------------------------------------------
			appVersion = DisplayUtils.getString(jsonObject, "app_version");

			// Pace is read in two units from separate keys: paceAvg and paceMax, and the mile
			// variants. Nothing here converts one into the other.
			paceAvg = DisplayUtils.getFloat(jsonObject, "pace_avg");
			paceMax = DisplayUtils.getFloat(jsonObject, "pace_max");

			paceAvgMile = DisplayUtils.getFloat(jsonObject, "pace_avg_mile");
			paceMaxMile = DisplayUtils.getFloat(jsonObject, "pace_max_mile");

			//---------------------------------------------------------------------------------
			geoInclineMax = DisplayUtils.getFloat(jsonObject, "geo_incline_max");
			geoInclineAvg = DisplayUtils.getFloat(jsonObject, "geo_incline_avg");
			geoElevationGain = DisplayUtils.getFloat(jsonObject, "geo_elevation_gain");
			//-------------------------Fields for Mission -----------------------------------------------------------
			missionName = DisplayUtils.getString(jsonObject, "mission_name");
			missionStatus = DisplayUtils.getInteger(jsonObject, "mission_status");
			score = DisplayUtils.getInteger(jsonObject, "score");
			height = DisplayUtils.getInteger(jsonObject, "height");
			weight = DisplayUtils.getInteger(jsonObject, "weight");
			//---------------------------------------------------------------------------------------------------------
		}
	}


	public String toString()
	{
		return "{"

				+ "}";

	}

	/**
	 * Builds the object in one step by delegating to load. The map is only read and no field keeps
	 * a reference to it.
	 */
	public Workout(Map jsonObject)
	{
		load(jsonObject);
	}
}
