/*
 * Reads a small set of workout identity and heart rate fields, plus a checksum, from a map through
 * DisplayUtils, and prints them as a brace-wrapped string. The map constructor calls load once and
 * is the only way the fields are filled here.
 */
package app.workout;

import app.util.DisplayUtils;
import app.util4.UserSession;

import java.util.Map;

/**
 * Workout information read from a server response map.
 */
public class WorkoutInfo
{

	// -----------------------------------------------------------------------------

	public int heartrateMin;
	public int heartrateMax;
	public int heartrateAvg;
	//---------------------------------------------------------------------------------
	public String typeId;
	public int userId;

	public String timeCreate;
	public String timeEdit;
	public String checksum;


	//---------------------------------------------------------------------------------------------
	private void load(Map JSONObject)
	{
		// A null map leaves every field at its default: ints are 0 and strings are null.
		if (JSONObject != null) {
			userId = DisplayUtils.getInteger(JSONObject, "user_id");
			typeId = DisplayUtils.getString(JSONObject, "type_id");

			heartrateMax = DisplayUtils.getInteger(JSONObject, "heartrate_max");
			heartrateMin = DisplayUtils.getInteger(JSONObject, "heartrate_min");
			heartrateAvg = DisplayUtils.getInteger(JSONObject, "heartrate_avg");
			timeCreate = DisplayUtils.getString(JSONObject, "time_create");

			timeEdit = DisplayUtils.getString(JSONObject, "time_edit");

			checksum = DisplayUtils.getString(JSONObject, "checksum");
		}
	}

	/**
	 * Unset strings print as "null", because %s formats a null argument that way.
	 */
	public String toString()
	{
		return "{"
				+ String.format("mnUserid:%d,", userId)
				+ String.format("mstrGMType:%s,", typeId)
				+ String.format("mnHRMax:%d,", heartrateMax)
				+ String.format("mnHRMin:%d,", heartrateMin)
				+ String.format("mnHRAvg:%d,", heartrateAvg)
				+ String.format("mstrCreateTime:%s,", timeCreate)

				+ String.format("mstrEditTime:%s,", timeEdit)

				+ String.format("mstrChecksum:%s", checksum)
				+ "}";
	}

	/**
	 * This is the only constructor, so each WorkoutInfo is built from a map. A null map gives an
	 * object with all defaults.
	 */
	public WorkoutInfo(Map jsonObject)
	{
		load(jsonObject);
	}
}
