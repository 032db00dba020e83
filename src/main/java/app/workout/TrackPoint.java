/*
 * Holds one route point of a workout as plain public fields with no checks, and prints them as a
 * brace-wrapped key:value string.
 */
package app.workout;

/**
 * A single route point of a workout.
 */
public class TrackPoint {

  public long second;
	public double lat;
	public double lng;
	//----------------------------------------------------------------------------------
	public double altitude;
  public double distance;
  public float speed;
	public double distanceMax;
	public double incline;

  /**
   * Altitude, distances, speed and both coordinates print with two decimals, so a latitude of
   * 59.91273 shows as 59.91, while incline uses the default six decimals of %f.
   */
  @Override
  public String toString() {
		return "{"
				+ String.format("mlSecond:%d,", second)
				// --------------------------------------------------------

				+ String.format("mdAltitude:%.2f,", altitude)
				+ String.format("mdDistance:%.2f,", distance)
				+ String.format("mdDistanceMax:%.2f,", distanceMax)
				+ String.format("mfSpeed:%.2f,", speed)
				+ String.format("mdLng:%.2f,", lng)
				+ String.format("mdLat:%.2f,", lat)
				+ String.format("mdIncline:%f", incline)
				+ "}";
  }
}
