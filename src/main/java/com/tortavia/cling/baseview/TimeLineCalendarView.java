/*
 * Builds a month calendar grid in which each day shows up to six sport icons, up to three stars
 * and highlight markers. setGridViewContent is the entry point. It resets the day cells through
 * fillDayData and loads each day's summaries and health record. It then marks the best,
 * longest-sleep or most-steps day, turns every day into a row map for IndexedListAdapter and sets
 * that adapter on the grid. The loops treat the timestamp as the start of day 1 in seconds and
 * step forward 86400 seconds per day; for the current month, data is loaded only up to today.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.model2.SportSummary;
import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;
import app.util2.ClingCommonUtil;
import app.util2.IndexedListAdapter;
import app.util2.TimeFormat;

import com.tortavia.cling.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class TimeLineCalendarView extends RelativeLayout {

    private static String logTag = "TimeLineCalendarView";

    protected Context context;
    protected AttributeSet attributeSet;
    /**
     * Profile read once at construction; the star scoring in loadDtdmRecords measures each day
     * against it.
     */
    private UserProfile user = DeviceState.getInstance().getSharedHelper();

    private View rootView = null;
    public TextView titleText = null;
    public GridView calendarGrid = null;
    /**
     * Set to true whenever a loaded day lacks sport summaries or lacks exactly one health record.
     */
    public boolean hasMissingData = false;
    /**
     * Holds the number of loaded days: today's day of month for the current month, otherwise the
     * month's length.
     */
    private int lastDayIndex = -1;
    private int bestDayIndex = -1;
    private int maxDurationDayIndex = -1;
    private int maxCountDayIndex = -1;

    /**
     * Display data for one day: icon and star drawable ids, weekday, 1-based date and highlight
     * drawables, where 0 means none set.
     */
    private class CalendarDayData {
        public ArrayList tamIcons = new ArrayList();
        public ArrayList starIcons = new ArrayList();
        public int dayOfWeek = 0;
        public int dayNumber = 0;
        public int backgroundRes = 0;
        public int recordIconRes = 0;
    }

    /**
     * Sized 31, the longest month, so any month's day index fits; cells are created lazily and
     * reused between months.
     */
    private CalendarDayData[] dayCells = new CalendarDayData[31];

    /**
     * When both maxima fall on the same day, including the case where both are -1, only the
     * best-day mark is used. Otherwise each existing maximum is marked on its own. Example:
     * longest sleep on index 4 and most steps on 9 mark two days; both on 4 sets bestDayIndex to
     * 4.
     */
    private void updateDayHighlights() {
        if (maxDurationDayIndex != maxCountDayIndex) {
            if (maxDurationDayIndex != -1) {
                markSleepBestDay(maxDurationDayIndex);
            }

            if (maxCountDayIndex != -1) {
                markMaxDay(maxCountDayIndex);
            }
        } else {
            if (maxDurationDayIndex != -1) {
                bestDayIndex = maxDurationDayIndex;
                markBestDay(maxDurationDayIndex);
            }
        }
    }

    /**
     * Clears cells for every day in the month, but only the first todayIndex days get records.
     * Highlights must follow the record loads because they depend on the maxima those loads set.
     */
    private void fillDayData(long timeStamp, int lastday, int todayIndex) {
        LogUtil.logInfo(logTag, "TimeStamp is " + timeStamp);

        for (int i = 0; i < lastday; i++) {
            if (dayCells[i] == null) {
                dayCells[i] = new CalendarDayData();
            } else {
                dayCells[i].starIcons.clear();
                dayCells[i].tamIcons.clear();
                dayCells[i].dayOfWeek = 0;
                dayCells[i].dayNumber = 0;
                dayCells[i].backgroundRes = 0;
                dayCells[i].recordIconRes = 0;
            }
        }

        // records are only loaded up to the current day
        loadTamRecords(timeStamp, todayIndex);
        loadDtdmRecords(timeStamp, todayIndex);
        updateDayHighlights();
        setDayTimestamps(timeStamp, lastday);

    }

    /**
     * Day i covers timeStamp + i*86400 through one second before the next day. Days with summaries
     * get icons, and empty days set hasMissingData.
     */
    private void loadTamRecords(long timeStamp, int lastday) {
        for (int i = 0; i < lastday; i++) {
            long nextDayStart = timeStamp + 86400;
            Set setTAM = DisplayUtils.getSportSummaries(timeStamp, timeStamp + 86400 - 1, true);
            if ((setTAM != null) && (setTAM.size() > 0)) {
                addTamIcons(i, setTAM);
            } else {
                LogUtil.logInfo(logTag, "(setTAM==null)&&(setTAM.size()=0)");
                hasMissingData = true;
            }
            timeStamp = nextDayStart;
        }
    }

    /**
     * A day counts only when exactly one health record is found. Maxima use a strict less-than, so
     * ties keep the earlier day and a zero total never becomes a maximum.
     */
    private void loadDtdmRecords(long timeStamp, int lastday) {
        int i;
        int sleepMaxDuration = 0;
        int stepMaxCount = 0;

        for (i = 0; i < lastday; i++) {
            long nextDayStart = timeStamp + 86400;
            TreeSet dtdmSet = DisplayUtils.getHealthRecords(timeStamp, timeStamp + 86400 - 1);

            if ((dtdmSet != null) && (dtdmSet.size() == 1)) {
                HealthRecord dtdm = (HealthRecord) dtdmSet.first();
                LogUtil.logInfo(logTag, "DTDM  is " + dtdm.toString());
                int sleepDuration = dtdm.sleepTotal;
                int stepCount = dtdm.stepTotal;
                if (sleepMaxDuration < sleepDuration) {
                    maxDurationDayIndex = i;
                    sleepMaxDuration = sleepDuration;
                }
                if (stepMaxCount < stepCount) {
                    maxCountDayIndex = i;
                    stepMaxCount = stepCount;
                }
                int nStarCount = 0;
                // Sleep, steps and sport calories each add one star when their score is 100 or
                // more, giving 0 to 3 stars, which matches the three star slots.
                if ((int) (StatCalculator.calcRateScoreFromState(user, (float) sleepDuration / 60)) < 100) {
                    nStarCount += 0;
                } else {
                    nStarCount += 1;
                }
                if ((int) (StatCalculator.calcTierScoreFromState(user, dtdm.stepTotal)) < 100) {
                    nStarCount += 0;
                } else {
                    nStarCount += 1;
                }
                if ((int) (StatCalculator.percentFromState(user, (float) dtdm.caloriesSport)) < 100) {
                    nStarCount += 0;
                } else {
                    nStarCount += 1;
                }
                LogUtil.logInfo(logTag, "nStarCount is " + nStarCount);
                for (int j = 0; j < nStarCount; j++) {
                    dayCells[i].starIcons.add(R.drawable.ic_timeline_star);
                }
            } else {
                LogUtil.logInfo(logTag, "dtdmset is null or size!=1");
                hasMissingData = true;
            }
            timeStamp = nextDayStart;
        }
    }

    /**
     * Runs over the whole month, including days with no records, so every cell gets a weekday and
     * a 1-based date.
     */
    private void setDayTimestamps(long timeStamp, int lastDayIndex) {
        for (int i = 0; i < lastDayIndex; i++) {
            // getWeekdayName turns the day of week into a name. 86400 * 30 = 2,592,000 fits in an int.
            dayCells[i].dayOfWeek = DateUtils.getDayOfWeek(timeStamp + 86400 * i);
            dayCells[i].dayNumber = i + 1;
        }
    }

    /**
     * Skips null entries and sportType 4. Each sport icon id is added once per day, and no more
     * than six are kept, one per icon slot in the grid row.
     */
    private void addTamIcons(int index, Set setTIM) {
        Iterator iterator = setTIM.iterator();

        while (iterator.hasNext()) {
            SportSummary tam = (SportSummary) iterator.next();
            if (tam == null || tam.sportType == 4) {
                continue;
            }
            LogUtil.logInfo(logTag, "tam is " + tam.toString());
            if (dayCells[index].tamIcons.size() != 0) {
                boolean ifSame = false;
                for (int i = 0; i < dayCells[index].tamIcons.size(); i++) {
                    Integer dayTamSourceData = (Integer) dayCells[index].tamIcons.get(i);
                    int iconID = ClingCommonUtil.getIconByIndexI(tam.sportType);
                    // Compares an int icon id with a boxed Integer, so the comparison is done on
                    // values after unboxing.
                    if (iconID == dayTamSourceData) {
                        ifSame = true;
                    } else {
                        ifSame = false;
                    }
                    if (ifSame == true) {
                        break;
                    }
                }
                if (ifSame == false && dayCells[index].tamIcons.size() < 6) {
                    dayCells[index].tamIcons.add(ClingCommonUtil.getIconByIndexI(tam.sportType));
                }
            } else {
                dayCells[index].tamIcons.add(ClingCommonUtil.getIconByIndexI(tam.sportType));
            }
        }
    }

    /**
     * Despite its name, this is true whenever timeStamp falls in the current month: both sides go
     * through getMonthStartSeconds, and now is converted from milliseconds to seconds.
     */
    private boolean isToday(long timeStamp) {
        return DateUtils.getMonthStartSeconds(DateUtils.getNowMillis() / 1000) == DateUtils.getMonthStartSeconds(timeStamp);
    }

    /**
     * Only inflates and attaches the layout; the grid has no adapter until setGridViewContent is
     * called.
     */
    public TimeLineCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(logTag);
        this.context = context;
        this.attributeSet = attrs;
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.layout_timeline_calender, null, true);
        titleText = (TextView) rootView.findViewById(R.id.tv_month);
        calendarGrid = (GridView) rootView.findViewById(R.id.gv_calendar);
        addView(rootView);
    }

    /**
     * Marking replaces that day's sport icons with the highlight background and check icon; the
     * other mark methods work the same way.
     */
    protected void markSleepBestDay(int index) {
        LogUtil.logInfo(logTag, "getSleepBestday %d is in", index);
        dayCells[index].tamIcons.clear();
        dayCells[index].backgroundRes = R.drawable.day_longest;
        dayCells[index].recordIconRes = R.drawable.calendar_check;
    }

    protected void markMaxDay(int index) {
        dayCells[index].tamIcons.clear();
        dayCells[index].backgroundRes = R.drawable.day_moststeps;
        dayCells[index].recordIconRes = R.drawable.calendar_check;
    }

    protected void markBestDay(int index) {
        dayCells[index].tamIcons.clear();
        dayCells[index].backgroundRes = R.drawable.day_best;
        dayCells[index].recordIconRes = R.drawable.calendar_check;
    }

    /**
     * The month length goes into the local lastdayIndex, and the loaded-day count goes into the
     * field lastDayIndex. Example: on the 12th of a 30-day current month, 30 rows are built but
     * records load only for days 1–12. The highlight indices are reset first so a previous month's
     * marks don't carry over.
     */
    public void setGridViewContent(long timeStamp) {
        int lastdayIndex = DateUtils.getMonthDays(timeStamp);
        lastDayIndex = lastdayIndex;
        bestDayIndex = -1;
        maxDurationDayIndex = -1;
        maxCountDayIndex = -1;
        if (isToday(timeStamp)) {

            lastDayIndex = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }
        LogUtil.logInfo(logTag, "mnLastdayIndex is " + lastDayIndex);
        fillDayData(timeStamp, lastdayIndex, lastDayIndex);
        ArrayList list = new ArrayList();
        // fromID keys and toID view ids are matched by position: 0–5 are icon slots, 6–8 are
        // stars, 9 is the weekday, 10 is the date, and 11–12 are the highlight drawables.
        String[] fromID = new String[]{"Image_Timeline_IconPosition01", "Image_Timeline_IconPosition02", "Image_Timeline_IconPosition03", "Image_Timeline_IconPosition04", "Image_Timeline_IconPosition05", "Image_Timeline_IconPosition06",
                "Image_Timeline_DayUnitStar01", "Image_Timeline_DayUnitStar02", "Image_Timeline_DayUnitStar03", "Text_Timeline_DayUnitWhatDayToday", "Text_Timeline_DayUnitWhatDate",
                "Image_Timeline_DayUnitRecordIcon", "Image_Timeline_DayUnitRecordBackground"};
        int[] toID = new int[]{R.id.imgv_icon_position01, R.id.imgv_icon_position02, R.id.imgv_icon_position03, R.id.imgv_icon_position04, R.id.imgv_icon_position05, R.id.imgv_icon_position06,
                R.id.imgv_day_unit_star01, R.id.imgv_day_unit_star02, R.id.imgv_day_unit_star03, R.id.tv_day_unit_daytoday, R.id.tv_day_unit_date, R.id.imgv_day_unit_recordicon, R.id.imgv_day_unit_recordbackground};
        HashMap row;

        for (int day = 0; day < lastdayIndex; day++) {
            row = new HashMap();
            for (int slot = 0; slot < 6; slot++) {
                if (slot < dayCells[day].tamIcons.size()) {
                    row.put(fromID[slot], dayCells[day].tamIcons.get(slot));
                } else {
                    row.put(fromID[slot], 0);
                }
            }
            for (int starSlot = 0; starSlot < 3; starSlot++) {
                if (starSlot < dayCells[day].starIcons.size()) {
                    row.put(fromID[starSlot + 6], dayCells[day].starIcons.get(starSlot));
                } else {
                    row.put(fromID[starSlot + 6], 0);
                }
            }
            row.put(fromID[9], TimeFormat.getWeekdayName(dayCells[day].dayOfWeek));
            row.put(fromID[10], dayCells[day].dayNumber);
            // A best day equals both maxima, so this single check covers all three kinds of
            // highlight; all other days get 0.
            if ((day == bestDayIndex) || (day == maxCountDayIndex) || (day == maxDurationDayIndex)) {
                row.put(fromID[11], dayCells[day].backgroundRes);
                row.put(fromID[12], dayCells[day].recordIconRes);
            } else {
                row.put(fromID[11], 0);
                row.put(fromID[12], 0);
            }

            LogUtil.logInfo(logTag, "map is " + row.toString());
            list.add(row);
        }
        IndexedListAdapter IGAdapter = new IndexedListAdapter(context, list, R.layout.layout_timeline_calendar_day_unit, fromID, toID);
        // For the current month the adapter gets today's 0-based index, for example 11 on the
        // 12th; otherwise it gets the month length.
        if (lastDayIndex != lastdayIndex) {
            IGAdapter.lastDayIndex = lastDayIndex - 1;
        } else {
            IGAdapter.lastDayIndex = lastdayIndex;
        }
        IGAdapter.secondMarkedIndex = maxDurationDayIndex;
        IGAdapter.thirdMarkedIndex = maxCountDayIndex;
        IGAdapter.firstMarkedIndex = bestDayIndex;
        calendarGrid.setAdapter(IGAdapter);

    }
}
