/*
 * Derives nightly sleep figures for the day containing a timestamp in seconds. getSleepRecords
 * loads minute data from noon of the previous day to noon of that day. getSleepStart and
 * getSleepEnd classify it into spans through SleepAnalyzer and pick sleep boundaries, and the
 * duration, restless and actual-sleep values are computed from those boundaries. Each helper
 * reloads and reclassifies the records itself, so getActualSleepTime runs several database queries
 * per call. Every result is in seconds and falls back to 0 when data is missing or implausible.
 */
package app.util2;

import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

import app.model2.TimeSpan;
import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.SleepAnalyzer;

public abstract class SleepStatistics extends SleepAnalyzer {
    private static String TAG = "SleepStatistics";

    /**
     * Actual sleep is duration minus restless time, floored at 0. For example, 28800 s of duration
     * with 3600 s restless gives 25200 s.
     */
    public static long getActualSleepTime(long timeInSec) {
        long totalSleep = getSleepDuration(timeInSec);
        long restless = getRestlessTime(timeInSec);


        long actualSleep = 0;
        if (totalSleep > 0 && restless >= 0) {
            actualSleep = totalSleep - restless;
            if (actualSleep <= 0) {
                actualSleep = 0;
            }
        }

        return actualSleep;
    }

    /**
     * Returns 0 when either boundary is missing (0), when the end is not after the start, or when
     * the span reaches a full day (86400 s).
     */
    public static long getSleepDuration(long timeInSec) {
        long startTime = getSleepStart(timeInSec);
        long endTime = getSleepEnd(timeInSec);
        long sleepTime = 0;

        if (endTime > 0 && startTime > 0) {
            sleepTime = endTime - startTime;
            if (sleepTime <= 0 || sleepTime >= 24 * 60 * 60) {
                sleepTime = 0;
            }
        }


        return sleepTime;
    }

    /**
     * Counts one minute (60 s) for every minute record between sleep start and end whose sleep
     * state is 2 or more. For example, 45 such minutes give 2700 s.
     */
    public static long getRestlessTime(long timeInSec) {
        long startTime = getSleepStart(timeInSec);
        long endTime = getSleepEnd(timeInSec);

        getSleepDuration(timeInSec);

        long restless = 0;

        ArrayList minData = ClingCommonUtil.queryDbList(startTime, endTime);
        if (minData != null && minData.size() > 0) {
            for (MinuteData md : (ArrayList<MinuteData>)minData ) {
                if (md.getSleepState() >= 2)
                {
                    restless += 60L;
                }
            }
        }


        return restless;
    }

    /**
     * Returns the start of the first span with state above 1. It returns 0 when there are no
     * spans, when the spans cover no positive time, or when none has such a state. The flag keeps
     * the first match even though the loop runs to the end.
     */
    public static long getSleepStart(long timeInSec) {
        ArrayList records = getSleepRecords(timeInSec);

        ArrayList srl = SleepAnalyzer.getClassifiedSleepState(records);

        long startSec = 0;
        long endSec = 0;
        boolean flag = false;

        if (srl != null && srl.size() > 0) {
            startSec = ((TimeSpan)srl.get(0)).start;
            endSec = ((TimeSpan)srl.get(srl.size() - 1)).end;
            if((endSec - startSec) > 0) {
                startSec = 0;
                for (int i = 0; i < srl.size(); i++) {
                    TimeSpan tspan = (TimeSpan)srl.get(i);
                    if (tspan.state > 1) {
                        if (!flag) {
                            startSec = tspan.start;
                            flag = true;
                        }
                    }
                }
            } else {
                startSec = 0;
            }
        }


        return startSec;
    }

    /**
     * Takes the last span with state 1 or below and returns its start. For example, states [2, 3,
     * 1, 2, 1] give the start of span 4. An index of 0 or 1, or no such span (-1), gives 0.
     */
    public static long getSleepEnd(long timeInSec) {
        ArrayList records = getSleepRecords(timeInSec);

        ArrayList srl = SleepAnalyzer.getClassifiedSleepState(records);
        long startSec = 0;
        long endSec = 0;
        int endIdx = -1;

        if (srl != null && srl.size() > 0) {
            startSec = ((TimeSpan) srl.get(0)).start;
            endSec = ((TimeSpan) srl.get(srl.size() - 1)).end;
            if ((endSec - startSec) > 0) {
                for (int i = 0; i < srl.size(); i++) {
                    TimeSpan tspan = (TimeSpan) srl.get(i);
                    if (tspan.state <= 1) {
                        endIdx = i;
                    }
                }

                if (endIdx <= 1 || endIdx >= srl.size()) {
                    endSec = 0;
                } else {
                    endSec = ((TimeSpan) srl.get(endIdx)).start;
                }
            } else {
                endSec = 0;
            }
        }

        return endSec;
    }

    /**
     * Nap time minus restless time, kept only when it falls strictly between 0 and one day.
     * Otherwise the result is 0.
     */
    public static long getNextSleepGap(long timeInSec) {
        long restless = getRestlessTime(timeInSec);

        long napTime = DisplayUtils.getNapTime(timeInSec);
        long gap = 0;
        if (napTime > 0 && restless > 0) {
            gap = napTime - restless;
            if (gap <= 0 || gap >= 24 * 60 * 60) {
                gap = 0;
            }
        }


        return gap;
    }

    /**
     * Age comes from the shared profile and is 0 without one. The count is the number of groups
     * returned by classifyWithStats, or 0 if it returns null.
     */
    public static int getSegmentCount(long timeInSec) {

        UserProfile user = DeviceState.getInstance().getSharedHelper();
        int age = 0;
        if (user != null) {
            age = user.age2;
        }
        ArrayList rawData = getSleepRecords(timeInSec);
        ArrayList srl = SleepAnalyzer.getClassifiedSleepState(rawData);
        ArrayList tsgs = SleepAnalyzer.classifyWithStats(srl, age, rawData);
        int segCount = 0;
        if (tsgs != null) {
            segCount = tsgs.size();
            if (segCount <= 0) {
                segCount = 0;
            }
        }

        return segCount;
    }

    public static ArrayList getSleepRecords(long timeInSec) {
        long timeSec = DateUtils.getDayBeginSeconds(timeInSec);

        timeSec -= 43200;
        //query range: from 12 hours before to 12 hours after the day begin
        long startTime = ClingCommonUtil.clampToRange(timeSec, timeSec + 86400, true, 0);
        long endTime = ClingCommonUtil.clampToRange(timeSec, timeSec + 86400, false, 0);

        ArrayList layerSummary = null;
        // Both bounds must lie after this fixed cutoff, otherwise no query runs and null is
        // returned. Callers treat null as having no data.
        if (startTime > 1388505600L && endTime > 1388505600L)
        {
            layerSummary = ClingCommonUtil.queryDbList(startTime, endTime);
        }
        LogUtil.logInfo(TAG, "sleep time:(%s, %s), size: %d", DateUtils.formatDateTimeSeconds(startTime), DateUtils.formatDateTimeSeconds(endTime), layerSummary != null ? layerSummary.size() : 0);

        return layerSummary;
    }
}
