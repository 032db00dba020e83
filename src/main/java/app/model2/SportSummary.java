/*
 * Holds one activity summary and converts it to and from string-keyed maps. populate reads a
 * server map, and toMap writes the same keys back as strings, adding extra run keys for one app
 * package. Summaries order by start time and then end time, so a sorted list runs chronologically.
 * describe and toString format the span for logs in the US locale. Some fields do double duty:
 * wakeUpTimes and totalSleepTime also carry run time and run distance, as toMap shows.
 */
package app.model2;

import app.util.DateUtils;
import app.util.DisplayUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SportSummary implements Comparable
{
    public long startTime;
    public long endTime;
    public float hours;
    public int sportType; //类型
    public int totalWSteps; //步行步数
    public int totalRSteps; //跑步步数
    public int totalSteps;  //总步数
    public int wakeUpTimes; //唤醒次数\跑步时长
    public float totalCalories; //总卡路里
    public float avgSkinTemperature;
    public float totalSleepTime;//睡眠时长\跑步距离
    public float totalDistance; //总距离
    /**
     * Package-private raw map, set by the long constructor but not by populate, and not read by
     * toMap.
     */
    Map attributes;
    public String activityComment;
    public String imageUrl;
    public int uv;
    public int avgHeartRate; //平均心率
    public int maxHeartRate;
    public int gpsId;
    public int trailType;
    
    public int weatherType;
    public int highTemp;
    public int lowTemp;
    
    /**
     * Copies each argument as given; hours arrives as a long and is widened into the float field,
     * while maxHeartRate and the weather fields stay 0.
     */
    public SportSummary(
            long startTime,
            long endTime,
            long hours,
            int sportType,
            int totalWSteps,
            int totalRSteps,
            int totalSteps,
            int wakeUpTimes,
            float totalCalories,
            float avgSkinTemperature,
            float totalSleepTime,
            float totalDistance,
            Map attributes,
            String activityComment,
            String imageUrl,
            int uv,
            int avgHeartRate,
            int gpsId,
            int trailType)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.hours = hours;
        this.sportType = sportType;
        this.totalWSteps = totalWSteps;
        this.totalRSteps = totalRSteps;
        this.totalSteps = totalSteps;
        this.wakeUpTimes = wakeUpTimes;
        this.totalCalories = totalCalories;
        this.avgSkinTemperature = avgSkinTemperature;
        this.totalSleepTime = totalSleepTime;
        this.totalDistance = totalDistance;
        this.attributes = attributes;
        this.activityComment = activityComment;
        this.imageUrl = imageUrl;
        this.uv = uv;
        this.avgHeartRate = avgHeartRate;
        this.gpsId = gpsId;
        this.trailType = trailType;
    }
    
    public SportSummary(Map attributes)
    {
        this.populate(attributes);
    }
    
    public SportSummary()
    {
    
    }
    
    public void populate(Map attributes)
    {
        if(attributes != null)
        {
            this.startTime = DisplayUtils.getLong(attributes, "starttime");
            this.endTime = DisplayUtils.getLong(attributes, "endtime");
            this.sportType = DisplayUtils.getInteger(attributes, "acttype");
    
            // sports of a non-zero type end at the latest on the last second of their start day
            if ((this.sportType != 0)
                    && (this.endTime > (DateUtils.getDayBeginSeconds(this.startTime) + 24 * 3600 - 1)))
            {
                // The cap is the start day's begin value plus 86399 seconds, so with a day begin B
                // an endTime of B + 90000 becomes B + 86399. Type 0, whose SportsTypes key is
                // sportsType_sleep, keeps its end and may cross midnight.
                this.endTime = (DateUtils.getDayBeginSeconds(this.startTime) + 24 * 3600 - 1);
            }
    
            this.totalWSteps = (int) (DisplayUtils.getInteger(attributes, "totalwsteps"));
            this.totalRSteps = (int) (DisplayUtils.getInteger(attributes, "totalrsteps"));
            this.totalSteps = (int) (DisplayUtils.getInteger(attributes, "totalsteps"));
            // Calories, distance and sleep time are read as integers, so any fraction in the map
            // is lost before being stored in the float fields.
            this.totalCalories = (int) DisplayUtils.getInteger(attributes, "totalcalories");
            this.avgSkinTemperature = DisplayUtils.getFloat(attributes, "avgskintemperature");
            this.totalDistance = DisplayUtils.getInteger(attributes, "totaldistance");
            this.wakeUpTimes = DisplayUtils.getInteger(attributes, "wakeuptimes");
            this.totalSleepTime = DisplayUtils.getInteger(attributes, "totalsleeptime");
            this.activityComment = DisplayUtils.getString(attributes, "activitycomment");
            
            // hours, imageUrl and maxHeartRate are not read by populate and keep their previous
            // values.
            this.uv = DisplayUtils.getInteger(attributes, "uv");
            this.avgHeartRate = (int) DisplayUtils.getInteger(attributes, "avgheartrate");
            this.gpsId = (int) DisplayUtils.getInteger(attributes, "gpsid");
            this.trailType = (int) DisplayUtils.getInteger(attributes, "trailtype");
            this.weatherType = (int) DisplayUtils.getInteger(attributes, "weather");
            this.highTemp = (int) DisplayUtils.getInteger(attributes, "hightemp");
            this.lowTemp = (int) DisplayUtils.getInteger(attributes, "lowtemp");
        }
    }
    
    /**
     * Compact log line in the US locale: the start to the minute, the end as hour and minute only,
     * then the duration computed from endTime - startTime.
     */
    public String describe()
    {
        return String.format(Locale.US,
                "TAM: miSporttype=%d(%s), (%s-%s), (%s), mfStartTime=%d, mfEndTime=%d, hr=%d",
                this.sportType,
                SportsTypes.sportsTypeName(this.sportType),
                DateUtils.formatDateTimeMinutes(this.startTime),
                DateUtils.formatHourMinute(this.endTime),
                DateUtils.formatDuration(this.endTime-this.startTime),
                this.startTime,
                this.endTime,
                this.avgHeartRate);
    }
    
    /**
     * Writes every value as a string formatted with Locale.US, so digits do not depend on the
     * device locale. activityComment is put as it is and may be null, which HashMap accepts.
     */
    public Map toMap()
    {
        Map attrs = new HashMap();
        attrs.put("starttime", String.valueOf(this.startTime));
        attrs.put("endtime", String.valueOf(this.endTime));
        attrs.put("acttype", String.format(Locale.US, "%d", this.sportType));
        attrs.put("totalwsteps",
                String.format(Locale.US, "%d", this.totalWSteps));
        attrs.put("totalrsteps",
                String.format(Locale.US, "%d", this.totalRSteps));
        attrs.put("totalsteps", String.format(Locale.US, "%d", this.totalSteps));
        // Float fields are rounded to whole numbers by %.0f with half-up rounding, so a skin
        // temperature of 33.5 goes out as "34" and a later populate of this map sees no decimals.
        attrs.put("totalcalories",
                String.format(Locale.US, "%.0f", this.totalCalories));
        attrs.put("avgskintemperature",
                String.format(Locale.US, "%.0f", this.avgSkinTemperature));
        attrs.put("avgheartrate",
                String.format(Locale.US, "%d", this.avgHeartRate));
        attrs.put("totaldistance",
                String.format(Locale.US, "%.0f", this.totalDistance));
        attrs.put("wakeuptimes", String.format(Locale.US, "%d", this.wakeUpTimes));
        attrs.put("totalsleeptime",
                String.format(Locale.US, "%.0f", this.totalSleepTime));
        attrs.put("activitycomment", this.activityComment);
        
        attrs.put("gpsid", String.format(Locale.US, "%d", this.gpsId));
        attrs.put("trailtype",
                String.format(Locale.US, "%d", this.trailType));
        // extra fields sent only by one app flavor
        if (DisplayUtils.getContext().getPackageName().equals("com.example.flavor"))
        {
            // Run time and run distance reuse wakeUpTimes and totalSleepTime, the latter truncated
            // to int, and voc and alcohol are fixed at 11. uv is written only in this branch.
            attrs.put("runtime", String.format(Locale.US, "%d", this.wakeUpTimes));
            attrs.put("rundistance", String.format(Locale.US, "%d", (int)this.totalSleepTime));
            attrs.put("voc", String.format(Locale.US, "%d", 11));

            attrs.put("avghr", String.format(Locale.US, "%d", this.avgHeartRate));
            attrs.put("uv", String.format(Locale.US, "%d", this.uv));
            attrs.put("alcohol", String.format(Locale.US, "%d", 11));
        }
        
        attrs.put("weather",
                String.format(Locale.US, "%d", this.weatherType));
        attrs.put("hightemp",
                String.format(Locale.US, "%d", this.highTemp));
        attrs.put("lowtemp",
                String.format(Locale.US, "%d", this.lowTemp));
        
        return attrs;
    }
    
    /**
     * Orders by startTime, then by endTime, so (100, 200) sorts before (100, 300), and equal pairs
     * compare as 0 whatever the other fields hold. Any argument that is not a SportSummary makes
     * the cast throw ClassCastException.
     */
    @Override
    public int compareTo(Object another)
    {
        SportSummary that = (SportSummary) another;
        if(this.startTime > that.startTime)
        {
            return 1;
        }
        else if(this.startTime < that.startTime)
        {
            return -1;
        }
        else
        {
            //need to check endTime here
            if(this.endTime > that.endTime)
            {
                return 1;
            }
            else if(this.endTime < that.endTime)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }
    
    @Override
    public String toString()
    {
        // Full log line in the US locale, with the start shown to the minute and the span as a
        // duration; imageUrl and activityComment print as "null" when unset.
        return String.format(Locale.US,
                "TAM: miSporttype=%d(%s), (%s), (%s), " +
                        "mfStartTime=%d, mfEndTime=%d, mfHours=%.3f, " +
                        "miTotalWSteps=%d, miTotalRSteps=%d, miTotalSteps=%d, " +
                        "miWakeUpTimes=%d, mfTotalCalories=%.1f, mfAvgSkinTemperature=%.1f, " +
                        "mfTotalSleepTime=%.1f, mfTotalDistance=%.1f, mstrActivityComment=%s, " +
                        "mstrImageURL=%s, miUV=%d, miAvgHr=%d," +
                        "miGPSID=%d, mnTrailType=%d, mnWeatherType=%d, mnHighTemp=%d, mnLowTemp=%d",
                this.sportType, SportsTypes.sportsTypeName(this.sportType),
                DateUtils.formatDateTimeMinutes(this.startTime),
                DateUtils.formatDuration(this.endTime -this.startTime),
                this.startTime, this.endTime, this.hours,
                this.totalWSteps, this.totalRSteps, this.totalSteps,
                this.wakeUpTimes, this.totalCalories, this.avgSkinTemperature,
                this.totalSleepTime, this.totalDistance, this.activityComment,
                this.imageUrl, this.uv,this.avgHeartRate,
                this.gpsId, this.trailType, this.weatherType, this.highTemp, this.lowTemp);
    }
    
}
