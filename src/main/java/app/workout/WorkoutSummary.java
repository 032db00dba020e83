/*
 * Reads a workout summary from a map and turns the "summary_pace" list into PaceSegment objects
 * kept in paceSegments. The map constructor calls load once. Each list element is loaded by its
 * own PaceSegment, which floors negative pace and time at 0. toString prints the summary fields
 * and, when the list exists, the segments.
 */
package app.workout;

import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Workout summary read from a server response map, with its pace segments.
 */
public class WorkoutSummary
{

	// -----------------------------------------------------------------------------

	public String typeId;
	public double distanceKm;
	public int heartrateMax;
	public int timeSeconds;
	public String fileStaminaLevel;
	public String filePace;
	public double staminaLevel;
	//---
	public ArrayList paceSegments;

	//--------------------------------------------------------------------------------------
	public class PaceSegment
	{

		public int timeSecond;
		public String distance;
		public double pace;

		public PaceSegment(Map jsonObject)
		{
			load(jsonObject);
		}

		private void load(Map jsonObject)
		{
			if (jsonObject != null) {
				distance = DisplayUtils.getString(jsonObject, "distance");
				timeSecond = DisplayUtils.getInteger(jsonObject, "timesecond");
				pace = DisplayUtils.getDouble(jsonObject, "pace");
				// Both values are floored after reading, so a pace of -1.5 becomes 0 and a
				// timeSecond of -10 becomes 0. distance is kept as text.
				if (pace < 0)
					pace = 0;
				if (timeSecond < 0)
					timeSecond = 0;
			}
		}

		public String toString()
		{
			return "{"
					+ String.format("mstrDistance:%s,", distance)
					+ String.format("mnTimeSecond:%d,", timeSecond)
					+ String.format("mdPace:%.2f,", pace)
					+ "}";
		}
	}

	private void load(Map jsonObject)
	{
		if (jsonObject != null) {
			typeId = DisplayUtils.getString(jsonObject, "type_id");
			distanceKm = DisplayUtils.getDouble(jsonObject, "summary_distance_km");
			heartrateMax = DisplayUtils.getInteger(jsonObject, "summary_heartrate_max");
			timeSeconds = DisplayUtils.getInteger(jsonObject, "summary_time_seconds");
			fileStaminaLevel = DisplayUtils.getString(jsonObject, "summary_file_stamina_level");
			filePace = DisplayUtils.getString(jsonObject, "summary_file_pace");
			staminaLevel = DisplayUtils.getDouble(jsonObject, "summary_stamina_level");

			//------------------------------------- Add summary Pace ---------------------------------------------------------------------------------------------

			ArrayList arrPaceSum = DisplayUtils.getArrayList(jsonObject, "summary_pace");
			// An empty list does not create paceSegments, so an empty list and a missing one both
			// leave it null.
			if (arrPaceSum != null && arrPaceSum.size() > 0) {
				if (paceSegments == null)
					paceSegments = new ArrayList();

				Iterator iter = arrPaceSum.iterator();

				while (iter.hasNext()) {
					// Each element is cast to Map. A non-map element throws ClassCastException and
					// stops load, while a null element yields a segment with default values.
					Map obj               = (Map) iter.next();
					PaceSegment paceSegment  = new PaceSegment(obj);
					paceSegments.add(paceSegment);
				}
			}
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(String.format("mstrGMType:%s,", typeId));

		sb.append(String.format("mdSumDistanceKm:%.2f,", distanceKm));
		sb.append(String.format("mnSumHrMax:%d,", heartrateMax));
		sb.append(String.format("mnSumTimeSec:%d,", timeSeconds));
		sb.append(String.format("mdStaminaLevel:%.2f,", staminaLevel));
		// ArrayList.toString calls each PaceSegment.toString, giving output like "mArrStm is:
		// [{...}, {...}]" directly after the previous field's comma.
		if (paceSegments != null)
			sb.append("mArrStm is: " + paceSegments.toString());
		sb.append("}");
		return sb.toString();
	}

	public WorkoutSummary(Map jsonObject)
	{
		load(jsonObject);
	}
}
