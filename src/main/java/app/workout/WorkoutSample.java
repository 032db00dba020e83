/*
 * Holds one live workout sample as public fields with no logic of its own. It pairs heart rate,
 * stamina, calorie and recovery values with a TrackPoint kept in point.
 */
package app.workout;

/**
 * One sample of a live workout together with its route point.
 */
public class WorkoutSample
{

	public String status;

	public String source;
	public long second;
	//----------------------------------------------------------------------------------
	public int heartRate;
	public double stamina;
	public double aerobic;
	public double anaerobic;
	public double kcal;
	public double kcalMax;
	//-------------------------------
	public long secondsRecovery;
	public long recoveryStartTime;
	//----------------------------------------------------------------------------------
	public int flags;

	public long timestamp;
	public String tag;

	// -------------------------------------------------------------------------------

	public TrackPoint point = new TrackPoint();

	@Override
	public String toString()
	{
		// status, source, flags and tag are not printed. The route point is nested as its own
		// brace-wrapped string.
		return "{"
				+ String.format("mlSecond:%d,", second)
				// --------------------------------------------------------
				+ String.format("mnHeartRate:%d,", heartRate)
				+ String.format("mdStamina:%.2f,", stamina)
				+ String.format("mdAerobic:%.2f,", aerobic)
				+ String.format("mdAnaerobic:%.2f,", anaerobic)
				+ String.format("mdKcal:%.2f,", kcal)
				+ String.format("mdKcalMax:%.2f,", kcalMax)
				+ String.format("mlSecondsRecovery:%d,", secondsRecovery)

				+ String.format("mlRecoveryStartTime:%d,", recoveryStartTime)

				+ String.format("mlTimestamp:%d,", timestamp)
				//-----------------------------------------
				+ String.format("mClm:%s, ", point.toString())
		 + "}";
	}
}
