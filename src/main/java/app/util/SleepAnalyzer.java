/*
 * Turns per-minute wearable readings into sleep segments, sleep cycles, stage ratios and a sleep
 * score. getClassifiedSleepState groups minutes into runs of equal sleep state and cleans them: it
 * trims long wake blocks, absorbs short runs, merges equal neighbours and pads both ends.
 * classifySleepPeriods then cuts cycles at shallow dips at least 5400 s apart and, as a side
 * effect, rewrites state 3 segments inside those cycles to 4. fillPeriodStats attaches heart-rate
 * and temperature averages to each cycle, and getSleepStateRatio and getSleepScore summarise the
 * results. TimeSpan and SleepCycle objects are edited in place, so lists passed between these
 * calls share state.
 */
package app.util;

import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

import app.model2.SleepCycle;
import app.model2.TimeSpan;
import app.model2.SleepStages;
import app.model2.UserProfile;

/**
 * Only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class SleepAnalyzer {
    /**
     * Log tag for every message here; getClassifiedSleepState enables it before its first log
     * call.
     */
    private static final String tag = "SleepAnalyzer";

    /**
     * Adds a 20-minute state -1 span before the first span and after the last, each separated from
     * it by 60 s, unless that end already has state -1 or below. Lists of two or fewer spans are
     * left alone. Example: a first span starting at 10000 gets a pad from 8800 to 9940.
     */
    private static void padWithBoundaries(ArrayList<TimeSpan> smClassified) {
        if(smClassified == null || smClassified.size() <= 2) {
            return;
        }

        TimeSpan smFirst = smClassified.get(0);
        if(smFirst != null && smFirst.state > -1) {
            TimeSpan smStart = new TimeSpan();
            smStart.start = smFirst.start - 1200;
            smStart.end = smFirst.start - 60;
            smStart.state = -1;

            smClassified.add(0, smStart);
        }

        // Read after the insert above, so the last element is still the original last span.
        TimeSpan smLast = smClassified.get(smClassified.size() - 1);
        if(smLast != null && smLast.state > -1) {
            TimeSpan smEnd = new TimeSpan();
            smEnd.start = smLast.end + 60;
            smEnd.end = smLast.end + 1200;
            smEnd.state = -1;

            smClassified.add(smEnd);
        }

    }

    /**
     * For each cycle, scans every minute whose timestamp lies in [start, end) and averages
     * readings separately for sleepState 2 and 3 minutes. Heart rates of 40 or less and skin
     * temperatures of 20.0 or less are skipped, and body temperature is averaged over the same
     * minutes as skin temperature. Cost is cycles times minutes; null or empty input does nothing.
     */
    public static void fillPeriodStats(ArrayList<SleepCycle> scArrlst,
                                 ArrayList<MinuteData> mdArrlst) {
        if(scArrlst == null || scArrlst.size() <= 0
                || mdArrlst == null || mdArrlst.size() <= 0) {
            return;
        }

        int heartRateDeep, tmpCountDeep = 0, heartRateCountDeep = 0;
        float bodyTmpDeep;
        float skinTmpDeep;
        int heartRateShallow, tmpCountShallow = 0, heartRateCountShallow = 0;
        float bodyTmpShallow;
        float skinTmpShallow;
        for(int i = 0; i < scArrlst.size(); i++) {
            SleepCycle sc = scArrlst.get(i);

            // Accumulators and counts are reset per cycle so readings never carry over from the
            // previous cycle.
            heartRateDeep = 0;
            bodyTmpDeep = 0.0f;
            skinTmpDeep = 0.0f;
            heartRateShallow = 0;
            bodyTmpShallow = 0.0f;
            skinTmpShallow = 0.0f;

            heartRateCountDeep = 0;
            heartRateCountShallow = 0;
            tmpCountDeep = 0;
            tmpCountShallow = 0;
            for(int j = 0; j < mdArrlst.size(); j++) {
                MinuteData md = mdArrlst.get(j);
                if(md.minuteTimestamp >= sc.start && md.minuteTimestamp < sc.end) {
                    if(md.sleepState == 2) {
                        if(md.heartRate > 40) {
                            heartRateDeep += md.heartRate;
                            heartRateCountDeep++;
                        }

                        if(md.skinTemperature > 20.0) {
                            skinTmpDeep += md.skinTemperature;
                            bodyTmpDeep += md.bodyTemp;
                            tmpCountDeep++;
                        }
                    }
                    else if(md.sleepState == 3) {
                        if(md.heartRate > 40) {
                            heartRateShallow += md.heartRate;
                            heartRateCountShallow++;
                        }

                        if(md.skinTemperature > 20.0) {
                            skinTmpShallow += md.skinTemperature;
                            bodyTmpShallow += md.bodyTemp;
                            tmpCountShallow++;
                        }
                    }
                }
            }

            // Heart rate uses integer division, so averages truncate: 61 and 62 give 61. With no
            // qualifying minute the value stays 0.
            if(heartRateCountDeep > 0) {
                heartRateDeep /= heartRateCountDeep;
            }
            if(tmpCountDeep > 0) {
                skinTmpDeep /= tmpCountDeep;
                bodyTmpDeep /= tmpCountDeep;
            }
            if(heartRateCountShallow > 0) {
                heartRateShallow /= heartRateCountShallow;
            }
            if(tmpCountShallow > 0) {
                skinTmpShallow /= tmpCountShallow;
                bodyTmpShallow /= tmpCountShallow;
            }

            // The larger heart-rate average goes to sc.light and the smaller to sc.sound,
            // whichever state produced it. A state with no samples contributes 0, and a tie puts
            // the state 3 value in sc.light.
            if(heartRateDeep > heartRateShallow) {
                sc.light = heartRateDeep;
                sc.sound = heartRateShallow;
            }
            else {
                sc.light = heartRateShallow;
                sc.sound = heartRateDeep;
            }

            // Likewise, the state with the higher average skin temperature supplies heartRate and
            // bodyTemp, and the other supplies maxHeartRate and maxBodyTemp. Ties go to the state
            // 3 values.
            if(skinTmpDeep > skinTmpShallow) {
                sc.heartRate = skinTmpDeep;
                sc.bodyTemp = bodyTmpDeep;
                sc.maxHeartRate = skinTmpShallow;
                sc.maxBodyTemp = bodyTmpShallow;
            }
            else {
                sc.heartRate = skinTmpShallow;
                sc.bodyTemp = bodyTmpShallow;
                sc.maxHeartRate = skinTmpDeep;
                sc.maxBodyTemp = bodyTmpDeep;
            }

            LogUtil.logInfo(tag, "Bezier: (add sport) " + sc.toString());


        }

    }

    /**
     * Within each cycle, every state 3 span lying strictly inside the cycle bounds becomes 4. For
     * cycles whose round (index + 1) fails isValidCycle for the age, the longest of those spans is
     * then set back to 3. Example: age 25 needs round 5, so cycles 1 to 4 each keep one state 3
     * span and later cycles keep none.
     */
    private static void adjustSegmentStates(ArrayList<TimeSpan> spArrlst,
                                              ArrayList<SleepCycle> scArrlst, int iAge) {
        if(scArrlst == null || scArrlst.size() <= 0
                || spArrlst == null || spArrlst.size() <= 0) {
            return;
        }

        for(int i = 0; i < scArrlst.size(); i++) {
            SleepCycle scCurrent = scArrlst.get(i);

            TimeSpan smEligible = null;
            // Starts at 0 and is compared with <, so a zero-length span is never picked and ties
            // keep the earlier span.
            long lMaxLength = 0;
            for (int j = 0; j < spArrlst.size(); j++) {
                TimeSpan smCurrent = spArrlst.get(j);
                if(smCurrent.start > scCurrent.start && smCurrent.end < scCurrent.end) {
                    if(smCurrent.state == 3) {
                        smCurrent.state = 4;

                        if(!isValidCycle(i + 1, iAge)) {
                            long lMeasuredLength = smCurrent.getDuration();
                            //find the longest one
                            if (lMaxLength < lMeasuredLength) {
                                smEligible = smCurrent;
                                lMaxLength = lMeasuredLength;
                            }
                        }
                    }
                }

            }

            if(smEligible != null) {
                smEligible.state = 3;
            }

        }
    }

    /**
     * Each step returns null for null or empty input, and padWithBoundaries ignores null, so
     * missing data flows through as null. Absorbing short spans runs before same-state merging, so
     * spans that become equal neighbours get joined. Padding runs last so the earlier steps never
     * see the synthetic -1 spans.
     */
    private static ArrayList<TimeSpan> buildCleanedSegments(ArrayList<TimeSpan> smClassified) {
        ArrayList<TimeSpan> arrlstFiltered = trimLongWakeSegments(smClassified);
        ArrayList<TimeSpan> arrlstResult = mergeShortSegments(arrlstFiltered);

        //merge adjoining cycles
        ArrayList<TimeSpan> arrlstMerged = mergeCycleBySleepState(arrlstResult);

        //20 minutes window ahead and after
        padWithBoundaries(arrlstMerged);

        return arrlstMerged;
    }

    /**
     * Keeps spans in order but treats a wake span (state below 2) longer than 7200 s as a
     * separator. If the block kept so far covers less than 14400 s it is discarded and collection
     * restarts after the gap; if it covers 14400 s or more, or is empty, scanning stops and that
     * block is returned. Example: 1 h sleep, a 3 h wake, then 6 h sleep returns only the 6 h part.
     */
    private static ArrayList<TimeSpan> trimLongWakeSegments(ArrayList<TimeSpan> sm_list) {
        ArrayList<TimeSpan> arrlstFiltered = null;
        if(sm_list == null || sm_list.size() <= 0) {
            return arrlstFiltered;
        }

        for(int i = 0; i < sm_list.size(); i++) {
            TimeSpan smCurrent = sm_list.get(i);
            LogUtil.logInfo(tag, "smCurrent is " + smCurrent.toString());
            if(smCurrent.state < 2 && smCurrent.getDuration() > 7200) {
                if(arrlstFiltered != null) {
                    int iArrlstSize = arrlstFiltered.size();
                    // getTotalSpan returns 0 for a single span, so a one-span block always counts
                    // as short and is cleared.
                    long lPrevDuration = getTotalSpan(arrlstFiltered);
                    if(iArrlstSize > 0 && lPrevDuration < 14400) {
                        arrlstFiltered.clear();
                        LogUtil.logInfo(tag, "clear is entered ");
                    }
                    else
                        break;
                }
            }
            else {
                if(arrlstFiltered == null)
                    arrlstFiltered = new ArrayList<>();

                arrlstFiltered.add(smCurrent);
            }

            if(arrlstFiltered != null) {
                LogUtil.logInfo(tag, "arrlstFiltered.size is " + arrlstFiltered.size());
            }

        }

        return arrlstFiltered;

    }

    /**
     * Absorbs any span of 300 s or less into the span kept before it by moving that span's end
     * forward. The kept span keeps its own state, and the absorbed span is dropped. The first span
     * is always kept, even if short, since nothing precedes it. Input span objects are modified.
     */
    private static ArrayList<TimeSpan> mergeShortSegments(ArrayList<TimeSpan> sm_list) {
        ArrayList<TimeSpan> arrlstResult = null;
        if(sm_list == null || sm_list.size() <= 0) {
            return arrlstResult;
        }

        TimeSpan smPrevious = null;
        for(int i = 0; i < sm_list.size(); i++) {
            TimeSpan smCurrent = sm_list.get(i);
            if(smCurrent.getDuration() <= 5 * 60 && smPrevious != null) {
                smPrevious.end = smCurrent.end;
            }
            else {
                if (arrlstResult == null)
                    arrlstResult = new ArrayList<>();

                arrlstResult.add(smCurrent);
                smPrevious = smCurrent;
            }
        }

        return arrlstResult;
    }

    /**
     * Joins consecutive spans of equal state by extending the first one's end; states 2, 2, 3
     * become one state 2 span and one state 3 span.
     */
    private static ArrayList<TimeSpan> mergeCycleBySleepState(ArrayList<TimeSpan> smArrlst) {
        ArrayList<TimeSpan> arrlstResult = null;
        if(smArrlst == null || smArrlst.size() <= 0) {
            return arrlstResult;
        }

        TimeSpan smPrevious = null;
        for(int i = 0; i < smArrlst.size(); i++) {
            TimeSpan smCurrent = smArrlst.get(i);

            if(smPrevious != null && smPrevious.state == smCurrent.state) {

                    smPrevious.end = smCurrent.end;
                    smCurrent.state = smPrevious.state;

            }
            else {
                if (arrlstResult == null)
                    arrlstResult = new ArrayList<>();

                LogUtil.logInfo(tag, "Bezier: mergeCycleBySleepState: " + smCurrent.toString());
                arrlstResult.add(smCurrent);

                smPrevious = smCurrent;
            }

        }

        return arrlstResult;

    }

    /**
     * A cycle counts as covered when some span lying wholly inside it has state above 2. Uncovered
     * cycles are folded into the last kept cycle by stretching its end; an uncovered cycle is kept
     * on its own only when nothing was kept before it. Example: covered A then uncovered B gives A
     * with B's end, and B is dropped. Kept cycles retain their index values.
     */
    private static ArrayList<SleepCycle> selectUncoveredPeriods(ArrayList<SleepCycle> sc_list,
                                                              ArrayList<TimeSpan> smArrlst) {
        ArrayList<SleepCycle> sc_result = null;
        if(sc_list == null || sc_list.size() <= 0
                || smArrlst == null || smArrlst.size() <= 0)
            return null;

        SleepCycle lastCycle = null;
        for(SleepCycle sc : sc_list) {
            LogUtil.logInfo(tag, "Bezier: check cycle: " + sc.toString());

            boolean bCovered = false;
            for(TimeSpan ts : smArrlst) {
                if(ts.start >= sc.start && ts.end <= sc.end) {	//In current cycle
                    if(ts.state > 2) {    //is sleep period
                        bCovered = true;
                        break;
                    }
                }
            }

            if(!bCovered) {
                if(lastCycle != null) {
                    lastCycle.end = sc.end;
                }
                else {
                    if(sc_result == null)
                        sc_result = new ArrayList<>();

                    sc_result.add(sc);
                    lastCycle = sc;
                }
            }
            else {  //covered
                if(sc_result == null)
                    sc_result = new ArrayList<>();

                sc_result.add(sc);
                lastCycle = sc;
            }

        }

        return sc_result;

    }

    /**
     * Each span with state 2 or less opens a cycle at its midpoint. The inner scan first skips
     * further such spans until a deeper one appears. It then ends the cycle at the midpoint of the
     * first later shallow span that lies at least 5400 s past the opening midpoint and has a
     * higher state on both sides. Example: an opening midpoint of 1000 and a state 2 span between
     * two state 3 spans with midpoint 6600 end the cycle at 6600.
     */
    public static ArrayList<SleepCycle> classifySleepPeriods(ArrayList<TimeSpan> smArrlst, int iAge) {
        LogUtil.logInfo(tag, "Bezier: classfySleepState entered, user age: " + iAge);

        if(smArrlst == null || smArrlst.size() <= 0)
            return null;

        ArrayList<SleepCycle> scArrlst = null;
        int sc_index = 0;

        SleepCycle scCurrent = null;
        for(int i = 0; i < smArrlst.size(); i++) {
            TimeSpan smCurrent = smArrlst.get(i);
            if(smCurrent.state <= 2) {
                scCurrent = new SleepCycle();
                scCurrent.index = sc_index;
                scCurrent.start = smCurrent.getMiddle();

                boolean bStart = false;
                for(int j = i + 1; j < smArrlst.size(); j++) {
                    TimeSpan smIterate = smArrlst.get(j);

                    if(!bStart && smIterate.state <= 2) {
                        continue;  	//ignore
                    }
                    else
                        bStart = true;

                    if(bStart && smIterate.state <= 2) {   //shallow
                        long lGap = smIterate.getMiddle() - smCurrent.getMiddle();
                        if (lGap >= 5400) {
                            // This bound keeps j + 1 in range and leaves the last two spans to the
                            // tail rule below.
                            if (j < smArrlst.size() - 2) {
                                TimeSpan smNext2 = smArrlst.get(j + 1);
                                TimeSpan smPrevious = smArrlst.get(j - 1);
                                if (smNext2.state > smIterate.state && smPrevious.state > smIterate.state) {
                                    scCurrent.end = smIterate.getMiddle();  //process the end time
                                    break;
                                }
                            }
                        }
                    }

                    // i advances here but not on the break, so it stops just before the ending
                    // span. The outer i++ then reopens the next cycle at that same span, and
                    // consecutive cycles share a boundary.
                    i = j;
                }

                // When i has reached the last two positions, the cycle closes at the start of the
                // last span, which for padded lists is the trailing pad.
                if(i >= smArrlst.size() - 2) {
                    TimeSpan smLast = smArrlst.get(smArrlst.size() - 1);
                    scCurrent.end = smLast.start;
                }

                // A cycle is kept only if its end exceeds the fixed 1388505600 threshold and its
                // start. sc_index grows only for kept cycles, so indexes run consecutively from 0.
                if(scCurrent.end > 1388505600L && scCurrent.end > scCurrent.start) {
                    if(scArrlst == null)
                        scArrlst = new ArrayList<>();

                    scArrlst.add(scCurrent);
                    sc_index++;

                    LogUtil.logInfo(tag, "Bezier: " + scCurrent.toString());
                }

            }

        }

        // Uncovered cycles are merged first, then state 3 spans are relabelled, which changes the
        // caller's span list too.
        ArrayList<SleepCycle> scResults = selectUncoveredPeriods(scArrlst, smArrlst);
        adjustSegmentStates(smArrlst, scResults, iAge);
        return scResults;

    }

    /**
     * Runs classification, then fills per-cycle averages from the same minute data; a null cycle
     * list passes through unchanged.
     */
    public static ArrayList<SleepCycle> classifyWithStats(ArrayList<TimeSpan> smArrlst, int iAge, ArrayList<MinuteData> mdArrlst) {
        ArrayList<SleepCycle> sc_lst = classifySleepPeriods(smArrlst, iAge);
        fillPeriodStats(sc_lst, mdArrlst);
        return sc_lst;
    }

    /**
     * Entry point for segmentation: minute runs from getSleepPeriods go through the cleaning
     * chain.
     */
    public static ArrayList<TimeSpan> getClassifiedSleepState(ArrayList<MinuteData> mdArrlst) {
        LogUtil.enableTag(tag);
        LogUtil.logInfo(tag, "Bezier: getClassfiedSleepState entered.");
        ArrayList<TimeSpan> sm_list = getSleepPeriods(mdArrlst);
        return buildCleanedSegments(sm_list);
    }

    /**
     * Measures from the first span's start to the last span's end; lists with fewer than two spans
     * give 0.
     */
    private static long getTotalSpan(ArrayList<TimeSpan> sm_list) {
        long lSpan = 0;
        if(sm_list != null && sm_list.size() > 1) {
            TimeSpan smFirst = sm_list.get(0);
            TimeSpan smLast = sm_list.get(sm_list.size() - 1);
            lSpan = smLast.end - smFirst.start;
        }

        return lSpan;

    }

    /**
     * Sums span durations by state (above 3 as mid, 3 deep, 2 light, lower awake) and divides by
     * the total, so the four fractions add to 1. Wake spans at either end, including state -1
     * pads, are left out. Example: 3600 light, 1800 deep and 600 awake give 0.6, 0.3 and 0.1.
     * Returns null for null, empty or zero-total input.
     */
    public static SleepStages getSleepStateRatio(ArrayList<TimeSpan> sm_list) {
        SleepStages sStageRatio = null;
        if(sm_list != null && sm_list.size() > 0) {
            float awake = 0.0f, light = 0.0f, deep = 0.0f, mid = 0.0f, total = 0.0f;
            for(int i = 0; i < sm_list.size(); i++) {
                TimeSpan smCurrent = sm_list.get(i);
                if((i == 0 || i == sm_list.size() - 1) && smCurrent.state < 2) {
                    continue;   //ignore awake segments at beginning or end
                }

                long lCurrent = smCurrent.getDuration();
                if(smCurrent.state > 3)
                    mid += lCurrent;
                else if(smCurrent.state == 3)
                    deep += lCurrent;
                else if(smCurrent.state == 2)
                    light += lCurrent;
                else            //wake, and before-sleep
                    awake += lCurrent;

                total += lCurrent;

            }

            if(total > 0.0f) {
                sStageRatio = new SleepStages();

                sStageRatio.awake = awake / total;
                sStageRatio.light = light / total;
                sStageRatio.mid = mid / total;
                sStageRatio.deep = deep / total;

            }

        }

        return sStageRatio;

    }

    /**
     * Groups consecutive minutes by sleepState, treating states 0 and 1 as one group, in the list
     * order as given. Each span takes its first minute's state and ends at its last minute's
     * timestamp, not a minute later. Example: states 1, 0, 2, 2, 3 give spans of state 1, 2 and 3.
     */
    private static ArrayList<TimeSpan> getSleepPeriods(ArrayList<MinuteData> mdArrlst) {
        LogUtil.logInfo(tag, "Bezier: getSleepPeriodByMinData entered.");

        ArrayList<TimeSpan> sm_lst = null;
        if(mdArrlst == null || mdArrlst.size() <= 0)
            return sm_lst;

        int index = 0;
        while(index < mdArrlst.size()) {
            MinuteData mdStart = mdArrlst.get(index);
            int ss_start = mdStart.sleepState;
            long ts_start = mdStart.minuteTimestamp, ts_end = mdStart.minuteTimestamp;

            int j = index + 1;
            for(; j < mdArrlst.size(); j++) {
                MinuteData mdMiddle = mdArrlst.get(j);
                if(mdMiddle.sleepState == ss_start || (ss_start <= 1 && ss_start >= 0
                        && mdMiddle.sleepState<= 1 && mdMiddle.sleepState>= 0 )) {
                    ts_end = mdMiddle.minuteTimestamp;
                }
                else {
                    break;
                }
            }

            if(sm_lst == null)
                sm_lst = new ArrayList<>();

            TimeSpan smParse = new TimeSpan(ts_start, ts_end, ss_start);
            sm_lst.add(smParse);

            LogUtil.logInfo(tag, "Bezier: " + smParse.toString());

            // j is the first minute outside the run, so each minute lands in exactly one span and
            // the loop always advances.
            index = j;

        }


        return sm_lst;

    }

    /**
     * Age thresholds: 30 or under needs round 5, 31 to 60 needs 4, older needs 3.
     */
    public static boolean isValidCycle(int iRound, int iAge) {
        if(iAge <= 30)
            return iRound >= 5;
        else if(iAge <= 60)
            return iRound >= 4;
        else
            return iRound >= 3;

    }

    /**
     * Adds three parts: half the health points from StatCalculator (0 without a user), up to 50
     * cycle points, and up to 10 points for the sleep-to-total ratio. The sum is capped at 100
     * when totalTime is positive. Example: 80 health points give 40; three cycles with a 2700 s
     * last cycle add 20 + 5; a 90% ratio adds 10, for a total of 75.
     */
    public static int getSleepScore(ArrayList<MinuteData> mdArrlst,
                                    ArrayList<SleepCycle> scArrlst, UserProfile user) {
        LogUtil.logInfo(tag, "Bezier: getSleepScore entered.");

        int iSleepScore = 0;

        long totalTime = DisplayUtils.getTotalTime(mdArrlst);
        long sleepTime = DisplayUtils.getSleepTime(mdArrlst);

        int iHealthPoints = 0;
        if(user != null) {
             iHealthPoints = (int)StatCalculator.calcRateScoreFromState(user, totalTime / 60);
            LogUtil.logInfo(tag, "Bezier: sleep health pts: " + iHealthPoints);

        }

        //sleep health point basic
        iSleepScore = iHealthPoints / 2;
        LogUtil.logInfo(tag, "Bezier: target sleep score: " + iSleepScore);

        //add cycle points
        if(scArrlst != null && scArrlst.size() > 0) {
            // More than five cycles earns the full 50. Otherwise each earlier cycle is worth 10,
            // and the last is worth up to 10 in proportion to 5400 s, so five cycles can still
            // reach 50.
            if(scArrlst.size() > 5) {  //full cycle score
                iSleepScore += 50;
            }
            else {
                SleepCycle scLast = scArrlst.get(scArrlst.size() - 1);
                long lLastCycleMinu = (scLast.end - scLast.start);
                int iLastCycleScore = 0;
                if(lLastCycleMinu >= 5400)
                    iLastCycleScore = 10;
                else
                    iLastCycleScore = (int)(lLastCycleMinu * 10 / 5400);

                if(scArrlst.size() > 1)
                    iSleepScore += (scArrlst.size() - 1) * 10 + iLastCycleScore;
                else
                    iSleepScore += iLastCycleScore;

            }

        }

        LogUtil.logInfo(tag, "Bezier: add sleep cycle score: " + iSleepScore);

        if(totalTime > 0l) {
            // Integer percent; below 30 it scales linearly, so 15% gives 5 points.
            int iRatio = (int)(sleepTime * 100 / totalTime); //if ratio >= 30%, this part is full point
            if(iRatio < 30)
                iSleepScore += iRatio * 10 / 30;
            else
                iSleepScore += 10;

            if(iSleepScore > 100)
                iSleepScore = 100;

        }

        LogUtil.logInfo(tag, "Bezier: total sleep score: " + iSleepScore);

        return iSleepScore;

    }

}
