/*
 * Mutable record of one counted span: timestamp, start and end, heart rates, steps and minutes.
 */
package app.model2;

public class CountRecord
{
    public long timestamp;
    public int start;
    public int end;
    public int avgHeartRate;
    public int maxHeartRate;
    public int minHeartRate;
    public int totalSteps;
    public long minutes;
    
}
