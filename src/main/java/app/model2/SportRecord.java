/*
 * Models one sport trail for display and upload. It is filled either from a server attribute map
 * via populate or from a SportSummary via copyFromSummary, and applyWeather can then update it
 * with device weather data. Both fill paths derive pace the same way, as a time times 1000 over a
 * distance. When that result is not positive, they fall back to the whole start-to-end span over
 * totalDistance. Fields neither path sets, such as the heart-rate and step fields, keep their
 * initial values until assigned from outside.
 */
package app.model2;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

import java.util.ArrayList;
import java.util.Map;

public class SportRecord
{
    /**
     * Simple class name, passed to LogUtil.enableTag at the start of populate.
     */
    private String className = SportRecord.class.getSimpleName();
    
    /**Goods from Server*/
    public int    gpsId;
    public long   startTime;
    public long   endTime;
    public float  totalCalories;
    public float  totalDistance;
    public int    trailType;
    public int    number;
    public float  pace;
    
    public boolean isHeader = false;
    // 0 while a month's trails are folded in the list
    public int foldState = 0;

    public int sportType = 0;                 //类型
    public float runDistance = 0F;            //跑步距离
    public long  runTime = 0;            //跑步时间
    public int   weatherType = 0;               //天气
    public int   lowTemp = 0;
    public int   highTemp = 0;
    public int   avgHeartRate = 0;             //平均心率
    public int   maxHeartRate = 0;
    public int   minHeartRate = 0;
    public int   intPace = 0;
    public int   distancePerLap = 0;
    public int   totalSteps;            //总步数
    public long  activeMinutes;
    public int   count;
    public int   workoutId;
    /**
     * The two gogps state fields start at 1 and are set by neither populate nor copyFromSummary.
     */
    public int   gogpsBodyState = 1;
    public int   gogpsBreathState = 1;

    // ps: set item visible or not
    public boolean isVisible = true;

    // ps: 总积分
    public int points = 0;
    
    public int swimTotalLaps = 0;

    public int swimTotalStrokes = 0;

    //ps: 泳姿
    public int swimType = 0;

    //ps: 平均swolf值
    public int swimAvgSwolf = 0;

    //ps: 最大划频
    public int swimMaxStrokeFreq = 0;

    //ps: 平均划频
    public int swimAvgStrokeFreq = 0;

    //ps: 平均配速
    public int swimAvgPace = 0;

    //ps: 泳池长度
    public int swimPoolLength = 0;

    // the GPS points of the trail, for its upload
    public ArrayList gpsPath;

    public SportRecord()
    {
        
    }
    
    public SportRecord(Map attributes)
    {
        this.populate(attributes);
    }
    
    public SportRecord(SportSummary aSummary)
    {
        this.copyFromSummary(aSummary);
    }
    
    /**
     * Reads each key through DisplayUtils; a null map changes nothing, not even the log tag.
     */
    public void populate(Map attributes)
    {
        if(attributes != null)
        {
            LogUtil.enableTag(className);
            
            this.gpsId = (int) DisplayUtils.getInteger(attributes, "gpsid");
            this.startTime = DisplayUtils.getLong(attributes, "starttime");
            this.endTime = DisplayUtils.getLong(attributes, "endtime");
            this.totalCalories = DisplayUtils.getFloat(attributes, "totalcalories");
            this.totalDistance = DisplayUtils.getFloat(attributes, "totaldistance");
            this.trailType = (int)DisplayUtils.getInteger(attributes, "trailtype");
            this.number = (int)DisplayUtils.getInteger(attributes, "number");

            this.sportType = (int)DisplayUtils.getInteger(attributes, "acttype");

            this.runDistance = DisplayUtils.getFloat(attributes, "rundistance");
            this.runTime = DisplayUtils.getLong(attributes, "runtime");

            // Pace is run time per 1000 distance units: runTime 1800 over runDistance 5000 gives
            // 1800 * 1000 / 5000 = 360. With no positive run distance the field keeps its previous
            // value, which is 0 on a fresh record.
            if (this.runDistance > 0)
            {
                this.pace = this.runTime * 1000F / this.runDistance;
            }

            // Fallback for a non-positive pace: the start-to-end span, in long arithmetic, times
            // 1000, divided by the float total distance and truncated by the long cast. For
            // example, start 0, end 1500 and distance 4000 give 1500000 / 4000 = 375.
            if ((pace <= 0.0F) && (this.totalDistance > 0.0F))
            {
                this.pace = (long) ((this.endTime - this.startTime) * 1000L / this.totalDistance);
            }

            this.weatherType = (int)DisplayUtils.getInteger(attributes, "weather");
            this.lowTemp = (int)DisplayUtils.getInteger(attributes, "lowtemp");
            this.highTemp = (int)DisplayUtils.getInteger(attributes, "hightemp");
            this.workoutId = (int)DisplayUtils.getInteger(attributes, "workoutid");
            this.points = (int)DisplayUtils.getInteger(attributes, "points");

            this.swimTotalLaps = (int) DisplayUtils.getInteger(attributes, "totallaps");
            this.swimTotalStrokes = (int) DisplayUtils.getInteger(attributes, "totalstrokes");
            this.swimType = (int) DisplayUtils.getInteger(attributes, "swimtype");
            this.swimAvgStrokeFreq = (int) DisplayUtils.getInteger(attributes, "avg_stoke_freq");
            this.swimMaxStrokeFreq = (int) DisplayUtils.getInteger(attributes, "max_stoke_freq");
            this.swimAvgSwolf = (int) DisplayUtils.getInteger(attributes, "avg_swolf");
            this.swimAvgPace = (int) DisplayUtils.getInteger(attributes, "avg_pace");
            this.swimPoolLength = (int) DisplayUtils.getInteger(attributes, "poollength");
        }
    }

    /**
     * Copies ids, times, totals and weather from a summary; a null summary changes nothing.
     * sportType, the run fields and the swim fields are left as they were.
     */
    public void copyFromSummary(SportSummary summary)
    {
        if (summary != null)
        {
            this.gpsId = summary.gpsId;
            this.startTime = summary.startTime;
            this.endTime = summary.endTime;
            this.totalCalories = summary.totalCalories;
            this.totalDistance = summary.totalDistance;
            this.trailType = summary.trailType;

            // The summary's wakeUpTimes and totalSleepTime serve as run time and run distance
            // here, the same pairing toMap sends as runtime and rundistance. Pace is therefore
            // computed as in populate: 1800 and 5000 give 360.
            if (summary.totalSleepTime > 0.0F)
            {
                this.pace = summary.wakeUpTimes * 1000F / summary.totalSleepTime;
            }

            // Same span-over-distance fallback as populate; this.totalDistance was just copied
            // from the summary, so the guard and the divisor test the same value.
            if ((this.pace <= 0.0F) && (summary.totalDistance > 0.0F))
            {
                this.pace = ((long)((this.endTime - this.startTime) * 1000L / this.totalDistance));
            }

            this.weatherType = summary.weatherType;
            this.highTemp = summary.highTemp;
            this.lowTemp = summary.lowTemp;
        }
    }
    
    /**
     * Overwrites both temperatures and the weather type from device weather data; null data is
     * ignored and all other fields are untouched.
     */
    public void applyWeather(PERIPHERAL_WEATHER_DATA data)
    {
        if(data != null)
        {
            this.lowTemp = data.temperature_low;
            this.highTemp = data.temperature_high;
            this.weatherType = data.type;
        }
    }
    
    @Override
    public String toString()
    {
        // Start time appears twice under the same label, first as the raw number and then
        // formatted to seconds. Floats print with no decimals in the default locale, and the
        // min/max heart rates, intPace, distancePerLap and gpsPath are left out.
        String strDeviceElements =
                  String.format("mnGpsId:%d, ", this.gpsId)
                + String.format("mlStartTime:%d, ", this.startTime)
                + String.format("mlStartTime:%s, ", DateUtils.formatDateTimeSeconds(this.startTime))
                + String.format("mlEndTime:%d, ", this.endTime)
                + String.format("mfCalories:%.0f, ", this.totalCalories)
                + String.format("mfDistance:%.0f, ", this.totalDistance)
                + String.format("mfPace:%.0f, ", this.pace)
                + String.format("mnTrailType:%d, ", this.trailType)
                + "mbIsHeader:" + this.isHeader
                + ", mbIsVisible:" + this.isVisible
                + String.format(", miSporttype:%d, ", this.sportType)
                + String.format("mfRunDistance:%.0f, ", this.runDistance)
                + String.format("mlRunTime:%d, ", this.runTime)
                + String.format("mnWeatherType:%d, ", this.weatherType)
                + String.format("mnLowTemp:%d, ", this.lowTemp)
                + String.format("mnHighTemp:%d, ", this.highTemp)
                + String.format("miAvgHr:%d, ", this.avgHeartRate)
                + String.format("miTotalSteps:%d, ", this.totalSteps)
                + String.format("mlActiveMinutes:%d, ", this.activeMinutes)
                + String.format("mnCount:%d, ", this.count)
                + String.format("mnWorkoutId:%d, ", this.workoutId)
                + String.format("mnGOGPSBodyState:%d, ", this.gogpsBodyState)
                + String.format("mnGOGPSBreathState:%d, ", this.gogpsBreathState)
                + String.format("mnPoints:%d, ", this.points)
                + String.format("mnSwimTotalLaps:%d, ", this.swimTotalLaps)
                + String.format("mnSwimTotalStrokes:%d, ", this.swimTotalStrokes)
                + String.format("mnSwimType:%d, ", this.swimType)
                + String.format("mnSwimAvgStrokeFreq:%d, ", this.swimAvgStrokeFreq)
                + String.format("mnSwimMaxStrokeFreq:%d, ", this.swimMaxStrokeFreq)
                + String.format("mnSwimAvgSwolf:%d, ", this.swimAvgSwolf)
                + String.format("mnSwimAvgPace:%d, ", this.swimAvgPace)
                + String.format("mnSwimPoolLength:%d, ", this.swimPoolLength)
                ;

        return " {" + strDeviceElements + "} ";
    }
}
