/*
 * Shows a month of activity as a calendar grid (viewMode 0) or a single day as a daily report
 * (viewMode 1), and switches between them, with or without a vertical slide. Every navigation
 * (arrows, grid taps, the month picker, the report header) first updates selectedTime, a value in
 * seconds, then calls switchViewMode to rebuild the visible view for it. When a view flags missing
 * data, the month's totals are requested through the inherited networkService. The totals reply
 * starts a bubble request for the same range, and the bubble reply refreshes the view, clears the
 * flags and records the range in timeStampsSet so later checks can skip it. The starting mode
 * comes from the intent extra "showpageindex", and onNetworkReady runs a download on its first
 * call only.
 */
package com.tortavia.cling.menu.timeline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.model2.SportSummary;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ImageLoader;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.TimeLineCalendarView;
import com.tortavia.cling.baseview.TimeLineDailyReportView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Relies on fields and helpers it does not declare (networkService, navBar, screenDensity,
 * screenHeight, showDefaultProgress, createImageView), so these come from ClingFinalBaseActivity.
 */
public class NewTimeLineMainActivity extends ClingFinalBaseActivity {

    private static final String TAG = NewTimeLineMainActivity.class.getSimpleName();

    private TimeLineCalendarView calendarView = null;

    private TimeLineDailyReportView dailyReportView = null;

    private TextView dateTextView = null;

    private GridView gridView = null;

    private TextView reportHeaderView = null;

    private ImageView prevDayButton = null;

    private ImageView nextDayButton = null;

    private HorizontalScrollView weekScrollView = null;

    private View datePickerView = null;

    private DatePicker datePicker = null;

    private Button confirmButton = null;

    private Button cancelButton = null;

    private PopupWindow datePopupWindow = null;

    /**
     * 0 means calendar and 1 means daily report; any other value makes switchViewMode and
     * animateViewSwitch do nothing.
     */
    private int viewMode = 0;

    /**
     * Seconds, not milliseconds, and set to the current moment when the activity is constructed;
     * the views are built from its month start or day start.
     */
    private long selectedTime = DateUtils.getNowSeconds();

    /**
     * Read by animateViewSwitch on the next mode switch; every caller sets it right before calling
     * switchViewMode.
     */
    private boolean animationShow = false;

    /**
     * Holds strings of the form "start-end" in seconds, one for each range whose download chain
     * finished; isRangeDownloaded parses them back.
     */
    private Set timeStampsSet = null;

    /**
     * Lets onNetworkReady start at most one automatic download.
     */
    private boolean firstLoad = true;

    /**
     * One listener serves both day arrows and tells them apart by comparing the clicked view.
     */
    private View.OnClickListener dayButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.equals(prevDayButton)) {
                // Steps back one day and snaps to midnight, so 15:00 on day D becomes the start of
                // day D-1.
                selectedTime = DateUtils.getDayBeginSeconds(selectedTime - 86400);
                viewMode = 1;
                animationShow = false;
                // The view is rebuilt for the new day before hasDataError is read, so the flag
                // checked below belongs to the new day's view.
                switchViewMode(viewMode);
                LogUtil.logInfo(TAG, "yesterday mViewDailyReport.mbDownDailyFlag is " + dailyReportView.hasDataError);
                if (!dailyReportView.hasDataError) {
                    return;
                }
                // Only the day's own span is checked against recorded ranges, but a download
                // fetches the whole month from getTimeRange.
                if (isRangeDownloaded(selectedTime, selectedTime + 86399)) {
                    return;
                }
                long[] timeRange = getTimeRange();
                LogUtil.logInfo(TAG, "Starttime:%d, Endtime:%d", timeRange[0], timeRange[1]);
                showDefaultProgress();
                networkService.doDayTotalDataDownload(timeRange[0], timeRange[1],
                        ClingNetWorkService.mDayTotalType_DAY, downloadCallback);
            } else if (view.equals(nextDayButton)) {
                // Same flow as the previous-day branch, one day forward.
                selectedTime = DateUtils.getDayBeginSeconds(selectedTime + 86400);
                viewMode = 1;
                animationShow = false;
                switchViewMode(viewMode);
                LogUtil.logInfo(TAG, "tomorrow mViewDailyReport.mbDownDailyFlag is " + dailyReportView.hasDataError);
                if (!dailyReportView.hasDataError) {
                    return;
                }
                if (isRangeDownloaded(selectedTime, selectedTime + 86399)) {
                    return;
                }
                long[] timeRange = getTimeRange();
                LogUtil.logInfo(TAG, "Starttime:%d, Endtime:%d", timeRange[0], timeRange[1]);
                showDefaultProgress();
                networkService.doDayTotalDataDownload(timeRange[0], timeRange[1],
                        ClingNetWorkService.mDayTotalType_DAY, downloadCallback);
            }
        }
    };

    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            LogUtil.logInfo(TAG, "position is " + position);
            // Grid positions count days from the month start, so position 4 gives month start +
            // 345600, the fifth day.
            selectedTime = DateUtils.getMonthStartSeconds(selectedTime) + position * 86400;
            // Cells after today are ignored, so the report never opens on a future day.
            if (selectedTime <= DateUtils.getDayBeginSeconds(DateUtils.getNowSeconds())) {
                viewMode = 1;
                dailyReportView.isZoomedIn = false;
                animationShow = true;
                switchViewMode(viewMode);
            }
        }
    };

    /**
     * Handles a two-step chain: the month totals reply leads to a bubble request, and only the
     * bubble reply ends the progress indicator.
     */
    protected ResponseListener downloadCallback = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest request, String str) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // The range is rebuilt from selectedTime when the reply arrives, not taken from the
            // request that was sent.
            long[] timeRange = getTimeRange();
            // The request URL prefix tells which step of the chain answered.
            if (request.url.startsWith(networkService.mServerBaseUrl + "data/chart/get")) {
                LogUtil.logInfo(TAG, "gettotal map is " + map.toString());
                networkService.doSportsDatasBubbleDownload(timeRange[0], timeRange[1], downloadCallback);
            } else if (request.url.startsWith(networkService.mServerBaseUrl + "data/getbubble")) {
                LogUtil.logInfo(TAG, "getsport map is " + map.toString());
                // View changes go through runOnUiThread; the flags are cleared after
                // switchViewMode has rebuilt the current view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animationShow = false;
                        switchViewMode(viewMode);
                        dailyReportView.hasDataError = false;
                        calendarView.hasMissingData = false;
                    }
                });
                // These two calls run on the callback's own thread, not inside the posted
                // runnable.
                recordTimeStamp(timeRange[0], timeRange[1]);
                dismissProgressAsync();
            }
            // Every branch returns false.
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object error) {
            dismissProgressAsync();
            showToast(R.string.network_connection_problem);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {
            // Only image URLs are handed to createImageView; other file downloads are only logged.
            LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", request.url);
            if (ImageLoader.isImageFile(request.url)) {
                createImageView(request.url, result);
            }
        }
    };

    /**
     * Records a finished range as "start-end". For the current month, any entry with the same
     * start is replaced, because its end was "now" and keeps moving: "S-1000" gives way to
     * "S-5000". For other months an identical entry is left alone.
     */
    private void recordTimeStamp(long startTime, long endTime) {
        if (timeStampsSet == null) {
            timeStampsSet = new HashSet();
        }
        boolean flag = false;
        String currentTimeString = String.valueOf(startTime) + '-' + String.valueOf(endTime);
        // Only the current month's start can appear with more than one end value.
        if (startTime == DateUtils.getMonthStartSeconds(DateUtils.getNowSeconds())) {
            Iterator iterator = timeStampsSet.iterator();
            String mayDeletedString = null;
            while (iterator.hasNext()) {
                String str = (String) iterator.next();
                // Keys are built without separators inside numbers, so splitting on "-" and taking
                // part 0 gives the start.
                long start = Long.valueOf(str.split("-")[0]);
                if (start == startTime) {
                    flag = true;
                    mayDeletedString = str;
                    break;
                }
            }
            if (flag) {
                timeStampsSet.remove(mayDeletedString);
            }
        } else {
            if (timeStampsSet.contains(currentTimeString)) {
                return;
            }
        }
        timeStampsSet.add(currentTimeString);
    }

    /**
     * Returns the selected month as [first second, last second]. For a 30-day month, end = start +
     * 30 * 86400 - 1 = start + 2591999. For the current month, the end is cut off at now.
     */
    private long[] getTimeRange() {
        long[] timeRange = new long[2];
        timeRange[0] = DateUtils.getMonthStartSeconds(selectedTime);
        timeRange[1] = timeRange[0] + DateUtils.getMonthDays(selectedTime) * 86400 - 1;
        if (timeRange[0] == DateUtils.getMonthStartSeconds(DateUtils.getNowSeconds())) {
            timeRange[1] = DateUtils.getNowSeconds();
        }
        return timeRange;
    }

    private void initViews() {
        // The title, grid, arrows, header and scroll view are public fields of the two composite
        // views, not separate layout ids.
        calendarView = findViewById(R.id.calendar_root);

        dateTextView = calendarView.titleText;

        gridView = calendarView.calendarGrid;

        dailyReportView = findViewById(R.id.daily_report_view);

        reportHeaderView = dailyReportView.dateLabel;

        prevDayButton = dailyReportView.previousDayButton;

        nextDayButton = dailyReportView.nextDayButton;

        weekScrollView = dailyReportView.timelineScroll;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The picker layout is inflated once here and later used as the popup's content.
        datePickerView = inflater.inflate(R.layout.date_picker, null);
        datePicker = datePickerView.findViewById(R.id.dataPicker);

        // Keeps the picker's child fields from taking focus.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        Calendar calendar = Calendar.getInstance();
        // Today's year, month and day are captured so the change listener below can reset the
        // picker to them.
        final int Year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker.init(Year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // do not allow picking a month later than the current one
                if (year * 12 + monthOfYear >= Year * 12 + month) {
                    // Months are compared as year * 12 + month: picking the current month or any
                    // later one resets the picker to today's date. The same listener is passed
                    // again as `this`.
                    datePicker.init(Year, month, day, this);
                }
            }
        });
        confirmButton = datePickerView.findViewById(R.id.submit);
        cancelButton = datePickerView.findViewById(R.id.cancel);

        gridView.setOnItemClickListener(gridItemClickListener);
    }

    /**
     * Returns true if any recorded range fully contains [startTime, endTime], and false on an
     * empty set. The first loop only logs the entries.
     */
    private boolean isRangeDownloaded(long startTime, long endTime) {
        for (Iterator iterator = timeStampsSet.iterator(); iterator.hasNext();) {
            String aTimeStamp = (String) iterator.next();
            LogUtil.logInfo(TAG, "string in mTimeStampsSet is " + aTimeStamp);
        }
        boolean flag = false;
        for (Iterator iterator1 = timeStampsSet.iterator(); iterator1.hasNext();) {

            String timeStamp = (String) iterator1.next();
            String[] splitStrings = timeStamp.split("-");
            long recordedStartTime = Long.valueOf(splitStrings[0]);
            long recordedEndTime = Long.valueOf(splitStrings[1]);

            // Only containment counts: a day inside a recorded month matches, but a range that
            // merely overlaps one does not.
            if (startTime >= recordedStartTime && endTime <= recordedEndTime) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Runs on every switch to calendar mode, replacing the title's click listener and filling the
     * grid for the month that starts at startSeconds.
     */
    private void setupCalendarMode(final long startSeconds) {
        String mCurrentMonth = TimeFormat.formatMonthYear(startSeconds);

        dateTextView.setText(mCurrentMonth);
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is created once, focusable, and reused on every later opening.
                if (datePopupWindow == null) {
                    datePopupWindow = new PopupWindow(datePickerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                }
                // The size is given in dp and scaled by density: 300 by 350 dp.
                datePopupWindow.setHeight((int) (350 * screenDensity));
                datePopupWindow.setWidth((int) (300 * screenDensity));
                datePopupWindow.setOutsideTouchable(false);
                datePopupWindow.showAtLocation(dateTextView, Gravity.CENTER, 0, 0);
                Calendar instance1 = Calendar.getInstance();
                final Date date = new Date();
                // selectedTime is in seconds and Date takes milliseconds.
                date.setTime(selectedTime * 1000);
                instance1.setTime(date);
                int year1 = instance1.get(Calendar.YEAR);
                int month1 = instance1.get(Calendar.MONTH);
                int day1 = instance1.get(Calendar.DAY_OF_MONTH);
                datePicker.updateDate(year1, month1, day1);

                Locale currentLocale = Locale.getDefault();

                View daySpinnerId;

                // hide the day spinner, whose position depends on the locale
                if (currentLocale.getLanguage().endsWith("zh")) {
                    LogUtil.logInfo(TAG, "language.endsWith zh  is in");
                    // The child path reaches the picker's spinner row. The day spinner is assumed
                    // to be third for Chinese, first for British English and second otherwise.
                    daySpinnerId = ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2);
                } else {
                    LogUtil.logInfo(TAG, "language.endsWith en  is in");
                    if (currentLocale.getCountry().endsWith("GB")) {
                        daySpinnerId = ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(0);
                    } else {
                        daySpinnerId = ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(1);
                    }
                }

                daySpinnerId.setVisibility(View.GONE);
                // The confirm and cancel listeners are set again on each opening, replacing the
                // previous ones.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selectedYear = datePicker.getYear();
                        int selectedMonth = datePicker.getMonth();

                        Calendar calendar;
                        calendar = Calendar.getInstance();
                        // Sets the 1st of the chosen month at 00:00:00. set() leaves the
                        // millisecond field from getInstance unchanged, and the division by 1000
                        // drops it.
                        calendar.set(selectedYear, selectedMonth, 1, 0, 0, 0);

                        long selectedStartTime = calendar.getTimeInMillis() / 1000;
                        selectedTime = selectedStartTime;
                        // Confirming always returns to calendar mode without animation, even if
                        // the popup was opened from there.
                        viewMode = 0;
                        animationShow = false;
                        switchViewMode(viewMode);
                        long[] timeRange = getTimeRange();
                        // A download starts only if the calendar reports missing data and the
                        // month is not already recorded.
                        if (calendarView.hasMissingData && !isRangeDownloaded(timeRange[0], timeRange[1])) {
                            LogUtil.logInfo(TAG, "Starttime:%d, Endtime:%d", timeRange[0], timeRange[1]);
                            showDefaultProgress();
                            networkService.doDayTotalDataDownload(timeRange[0], timeRange[1],
                                    ClingNetWorkService.mDayTotalType_DAY, downloadCallback);
                        }
                        datePopupWindow.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        datePopupWindow.dismiss();
                    }
                });
            }
        });

        calendarView.setGridViewContent(startSeconds);
    }

    /**
     * Runs on every switch to daily mode, rebuilding the report for the day that starts at
     * dayStartSeconds and setting its listeners again.
     */
    private void setupDailyReportMode(long dayStartSeconds) {
        dailyReportView.setViews(dayStartSeconds);
        prevDayButton.setOnClickListener(dayButtonClickListener);
        nextDayButton.setOnClickListener(dayButtonClickListener);
        // Tapping the date header slides back to the calendar for the same month and downloads it
        // under the same conditions as the picker's confirm button.
        reportHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInfo(TAG, "click is in");
                LogUtil.logInfo(TAG, "mbAnimationShow is " + animationShow);
                viewMode = 0;
                animationShow = true;
                switchViewMode(viewMode);
                long[] timeRange = getTimeRange();
                if (calendarView.hasMissingData && !isRangeDownloaded(timeRange[0], timeRange[1])) {
                    LogUtil.logInfo(TAG, "Starttime:%d, Endtime:%d", timeRange[0], timeRange[1]);
                    showDefaultProgress();
                    networkService.doDayTotalDataDownload(timeRange[0], timeRange[1],
                            ClingNetWorkService.mDayTotalType_DAY, downloadCallback);
                }
            }
        });

        // Each report item opens the detail screen, passing its time range and sport type under
        // the keys "starttime", "endtime" and "sporttype".
        dailyReportView.setOnItemClickListener(new TimeLineDailyReportView.OnItemClickListener() {
            @Override
            public void onItemClick(SportSummary sportSummary) {
                LogUtil.logInfo(TAG, "onSleepItemClick is in");
                Bundle bundle = new Bundle();
                LogUtil.logInfo(TAG, "Starttime: %d,Endtime: %d, Sporttype: %d", sportSummary.startTime,
                        sportSummary.endTime, sportSummary.sportType);
                bundle.putLong("starttime", sportSummary.startTime);
                bundle.putLong("endtime", sportSummary.endTime);
                bundle.putInt("sporttype", sportSummary.sportType);
                openActivityWithBundle(TimeLineBubbleDetailActivity.class, bundle);
            }
        });
    }

    /**
     * The parameter has the same name as the field, but animateViewSwitch reads the field; every
     * caller passes the field, so the two stay equal.
     */
    private void switchViewMode(int viewMode) {
        switch (viewMode) {
            case 0:
                animateViewSwitch(animationShow);
                navBar.setNavTitle(R.string.time_line_calendar);
                setupCalendarMode(DateUtils.getMonthStartSeconds(selectedTime));
                break;

            case 1:
                animateViewSwitch(animationShow);
                navBar.setNavTitle(R.string.time_line_daily_report);
                setupDailyReportMode(DateUtils.getDayBeginSeconds(selectedTime));
                break;
        }
    }

    /**
     * With animation, the two views swap by sliding the calendar over 500 ms, and the outgoing
     * view is hidden when the slide ends. Without animation, visibility is toggled at once.
     */
    private void animateViewSwitch(boolean animationShow) {
        if (animationShow) {
            switch (viewMode) {
                case 0:
                    calendarView.setVisibility(View.VISIBLE);
                    // The slide distance is the screen height less 44 dp. For example, 1920 px
                    // minus 132 px (44 dp at density 3) gives -1788.
                    int distance = -(screenHeight - DisplayUtils.dpToPx(44.0F));
                    // The calendar starts one distance above its place and moves down into view.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, distance, 0);
                    animation.setDuration(500);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dailyReportView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    calendarView.startAnimation(animation);
                    return;

                case 1:
                    // The report is made visible first, so it is uncovered as the calendar slides
                    // up and out.
                    dailyReportView.setVisibility(View.VISIBLE);
                    TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, -(screenHeight - DisplayUtils.dpToPx(44.0F)));
                    animation1.setDuration(500);
                    animation1.setInterpolator(new LinearInterpolator());
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            calendarView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    calendarView.startAnimation(animation1);
                    return;
            }
        } else {
            // Non-animated path: exactly one of the two views stays visible.
            if (viewMode == 0) {
                calendarView.setVisibility(View.VISIBLE);
                dailyReportView.setVisibility(View.GONE);
            } else if (viewMode == 1) {
                calendarView.setVisibility(View.GONE);
                dailyReportView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void initNavBar() {
        // The navigation bar is looked up in the layout and stored in the inherited navBar field.
        navBar = findViewById(R.id.activity_daily_report_page_nav);
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * Only the first call can download. firstLoad is cleared even when neither view flags missing
     * data.
     */
    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected is in");
        if (!firstLoad) {
            return;
        }
        // Checks the views' flags only; timeStampsSet is not consulted here.
        if (calendarView.hasMissingData || dailyReportView.hasDataError) {
            long[] timeRange = getTimeRange();
            LogUtil.logInfo(TAG, "Starttime:%d, Endtime:%d", timeRange[0], timeRange[1]);
            showDefaultProgress();
            networkService.doDayTotalDataDownload(timeRange[0], timeRange[1],
                    ClingNetWorkService.mDayTotalType_DAY, downloadCallback);
        }
        firstLoad = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        // Views must be bound before switchViewMode, which uses them.
        initViews();
        // The set is created before any handler can call isRangeDownloaded, which iterates it
        // without a null check.
        timeStampsSet = new HashSet();

        Intent intent = this.getIntent();

        // Without an intent or extras, no mode is set up here and the views stay as the layout
        // defines them.
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return;
        }

        // getInt returns 0 when the key is missing, so the screen opens in calendar mode.
        int pageIndex = bundle.getInt("showpageindex");

        viewMode = pageIndex;
        animationShow = false;
        switchViewMode(viewMode);
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    protected void onResume() {
        LogUtil.logInfo(TAG, "onResume is in");
        super.onResume();
    }

    @Override
    protected void setActivityContentLayout() {
        // Called by the base class to set this screen's layout.
        setContentView(R.layout.activity_new_timeline_main);
    }
}
