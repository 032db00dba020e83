/*
 * Renders one day's activity report as an Android compound view: a date header with day arrows,
 * daily totals with goal percentages, and a table of per-activity entries built from the day's
 * SportSummary set. setViews(date) is the entry point; it stores selectedDate, refreshes the
 * header and calls setLayouts, which picks one of two paths from isZoomedIn. Zoomed in,
 * setDayTotal fills the detailed totals and setTableLayout adds one card per activity; zoomed out,
 * setDayTotalNew fills the compact totals and setTableLayout adds alternating shaded rows.
 * toggleDetailPanel shows or hides the detail panel and timeline, animated only when the change
 * comes from zoomToggleListener. Tappable rows and cards hand their SportSummary to the listener
 * given to setOnItemClickListener.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;
import app.model2.HealthRecord;
import app.model2.SportSummary;
import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * A single layout is inflated in the constructor and every later update looks up or rebuilds child
 * views inside it; the header views, timeline scroller and the two state flags are public so a
 * host can reach them directly.
 */
public class TimeLineDailyReportView extends ClingBaseView {

    private static final String TAG = "TimeLineDailyReportView";
    /**
     * Kept for LayoutInflater calls when rows and cards are built after construction.
     */
    protected Context context;
    protected AttributeSet attrs;
    /**
     * Root of the inflated layout; setDayTotalNew finds its views through this rather than through
     * the view itself.
     */
    private View contentView = null;
    public TextView dateLabel = null;
    public ImageView previousDayButton = null;
    public ImageView nextDayButton = null;
    private ImageView zoomToggleIcon = null;
    public HorizontalScrollView timelineScroll = null;
    private TextView summaryTimeText = null;
    private TextView summaryValueText = null;
    private TextView sleepTotalText = null;
    private TextView stepTotalText = null;
    private TextView calorieTotalText = null;
    private TextView distanceTotalText = null;
    private TextView sleepGoalPercentText = null;
    private TextView stepGoalPercentText = null;
    private TextView calorieGoalPercentText = null;
    private RelativeLayout detailPanel = null;
    private TableLayout timelineTable = null;
    /**
     * Set to true when the day has no single totals record or no activity summaries; nothing in
     * this class sets it back to false, so once raised it stays raised across later setViews
     * calls.
     */
    public boolean hasDataError = false;
    /**
     * Chooses between the detailed path (setDayTotal plus one card per activity) and the compact
     * path (setDayTotalNew plus shaded rows); it starts false, so the first setViews shows the
     * compact form.
     */
    public boolean isZoomedIn = false;
    /**
     * Start of the shown day in seconds; updateDateLabel compares it exactly against today's day
     * start, and the totals and table queries cover this value through 86399 seconds later.
     */
    private long selectedDate = 0;
    /**
     * Called directly from row and card click handlers with no null check, so it has to be set
     * before the user can tap an entry.
     */
    private OnItemClickListener listener;
    /**
     * Flips the zoom mode and rebuilds the whole report with animation enabled.
     */
    private View.OnClickListener zoomToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flip must happen before setLayouts, which reads isZoomedIn to choose the path
            // and the icon.
            isZoomedIn = !isZoomedIn;
            setLayouts(true);
        }
    };

    /**
     * Clears the summary views.
     */
    private void resetSummaryViews() {
        // Writes zero values into every detailed-total view so a day whose record lookup fails
        // does not keep the previous day's figures; setDayTotal calls this first for that reason.
        SpannableStringBuilder sb1 = ClingCommonUtil.buildSummaryTimeSpan(0);
        summaryTimeText.setText(String.valueOf(sb1));

        SpannableStringBuilder sb2 = ClingCommonUtil.buildSummaryValueSpan(0);
        summaryValueText.setText(String.valueOf(sb2));

        SpannableStringBuilder sb3 = ClingCommonUtil.buildDurationSpan(0);
        sleepTotalText.setText(String.valueOf(sb3));

        SpannableStringBuilder sb4 = ClingCommonUtil.buildStepSpan(0);
        stepTotalText.setText(String.valueOf(sb4));

        SpannableStringBuilder sb5 = ClingCommonUtil.buildCalorieSpan(0);
        calorieTotalText.setText(String.valueOf(sb5));

        SpannableStringBuilder sb6 = ClingCommonUtil.buildDistanceSpan(0);
        distanceTotalText.setText(String.valueOf(sb6));

        // Each goal percentage starts at 0 and is only replaced when a record is found.
        sleepGoalPercentText.setText("0" + "%");
        stepGoalPercentText.setText("0" + "%");
        calorieGoalPercentText.setText("0" + "%");

        // Each achievement marker is hidden and its background set back to the not-reached
        // drawable; setDayTotal reverses this per metric when its percentage reaches 100.
        findViewById(2131298413).setVisibility(View.INVISIBLE);
        findViewById(2131299923).setBackground(
                getResources().getDrawable(2131231783));

        findViewById(2131298417).setVisibility(View.INVISIBLE);
        findViewById(2131299924).setBackground(
                getResources().getDrawable(2131231783));

        findViewById(2131298409).setVisibility(View.INVISIBLE);
        findViewById(2131299922).setBackground(
                getResources().getDrawable(2131231783));
    }

    /**
     * Adds one compact row for a summary: the start time, a type icon and name, and a value whose
     * kind depends on the type, with the background colour chosen by isTwoColumn.
     */
    private void addCompactRow(final SportSummary sportSummary, boolean isTwoColumn) {
        // A null summary or one of type 4 produces no row, and the caller still flips the shading
        // flag for it.
        if (null == sportSummary) {
            return;
        }

        if(sportSummary.sportType == 4) {
            return;
        }
        View row = LayoutInflater.from(context).inflate(2131493505, null, true);
        // The caller flips isTwoColumn after every call, so consecutive rows alternate between the
        // two colours.
        if (isTwoColumn) {
            row.setBackgroundColor(getResources().getColor(2131099831));
        } else {
            row.setBackgroundColor(getResources().getColor(2131100235));
        }
        TextView timeText = (TextView) row.findViewById(2131301738);
        // Locale.US with the HH:mm pattern gives a 24-hour time with ASCII digits whatever the
        // device locale is.
        timeText.setText(DateUtils.formatTime(sportSummary.startTime, new SimpleDateFormat("HH:mm", Locale.US)));
        ImageView icon = (ImageView) row.findViewById(2131297959);
        TextView typetext = (TextView) row.findViewById(2131303535);
        View displayStepIcon = (TextView) row.findViewById(2131303534);
        TextView valueText = (TextView) row.findViewById(2131301737);
        TextView payloadText=(TextView)row.findViewById(2131301736);

        // A resource id of 0 or less means there is no icon, and the layout's default background
        // stays.
        int thumbRId = ClingCommonUtil.getTypeIconRes(sportSummary.sportType);
        if (thumbRId > 0)
            icon.setBackgroundResource(thumbRId);
        // The step indicator is visible only for types 5, 1 and 0 and is removed from layout for
        // every other type.
        if (sportSummary.sportType == 5
                || sportSummary.sportType == 1
                || sportSummary.sportType == 0) {
            displayStepIcon.setVisibility(View.VISIBLE);
        } else {
            displayStepIcon.setVisibility(View.GONE);
        }
        int textRId = ClingCommonUtil.getTypeNameRes(sportSummary.sportType);
        if (textRId > 0)
            typetext.setText(textRId);
        //tam type and value
        switch(sportSummary.sportType) {
            case 0:
            {
                // Adding 60 seconds means a summary whose start and end are equal still shows one
                // minute; for example start 3600 and end 7140 give 3600 seconds, one hour.
                CharSequence sb = ClingCommonUtil.buildDurationSpan(sportSummary.endTime - sportSummary.startTime + 60);
                valueText.setText(sb);
                break;
            }
            case 1:
            {
                CharSequence sb = ClingCommonUtil.buildStepSpan(sportSummary.totalSteps);
                valueText.setText(sb);
                break;
            }
            case 3:
            {
                // setTextSize with a bare float uses scaled pixels, so the free-form comment text
                // is drawn at 15 sp.
                valueText.setTextSize(15);
                CharSequence sb=sportSummary.activityComment;
                valueText.setText(sb);
                break;
            }
            case 5:
            {
                // The int cast drops the fractional part of the distance before it is formatted.
                CharSequence sb = ClingCommonUtil.buildDistanceSpan((int) sportSummary.totalDistance);
                valueText.setText(sb);
                break;
            }
            case 6: case 7: case 17: case 19: case 20:
            case 28: case 29: case 30: case 31: case 32: case 33: case 34:
            case 35: case 36: case 37: case 38: case 39: case 40: case 41:
            case 46: case 47: case 48: case 49: case 50: case 51: case 52:
            case 53: case 54: case 55: case 56: case 57: case 58:
            case 63: case 64: case 65: case 66: case 67: case 68: case 69:
            case 70: case 71: case 72: case 73: case 74: case 75:
            {
                LogUtil.logInfo(TAG,"tam.mfTotalDistance is "+sportSummary.totalDistance);
                CharSequence sb = ClingCommonUtil.buildDistanceSpan((int) sportSummary.totalDistance);
                valueText.setText(sb);
                break;
            }
            case 8: case 9: case 10: case 11: case 12: case 13: case 14:
            case 21: case 22: case 23: case 24: case 25: case 26: case 27:
            case 42: case 43: case 44: case 45:
            case 59: case 60: case 61: case 62:
            case 76: case 77: case 78: case 79: {
                // Calories are likewise truncated to an int before formatting.
                CharSequence sb = ClingCommonUtil.buildCalorieSpan((int) sportSummary.totalCalories);
                valueText.setText(sb);
                break;
            }
            case 15:
            case 16:
            case 18:
            {
                CharSequence sb = ClingCommonUtil.buildDurationSpan(sportSummary.endTime - sportSummary.startTime + 60);
                valueText.setText(sb);
                break;
            }
            default:
                break;
        }

        // Taps are ignored for types 3, 15, 16 and 18 and for any type ClingCommonUtil reports as
        // non-clickable; every other row forwards its summary to the listener.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sportSummary.sportType == 3 || sportSummary.sportType == 16 || sportSummary.sportType == 15 || sportSummary.sportType == 18) {
                    return;
                }
                if(ClingCommonUtil.isNonClickableType(sportSummary.sportType)) {
                    return;
                }
                listener.onItemClick(sportSummary);
            }
        });

        // Rows are appended in the iteration order of the set passed in by setTableLayout.
        timelineTable.addView(row);
    }

    /**
     * Shows the selected day as month and day and removes the next-day arrow on today, so the
     * arrow cannot lead past the current day.
     */
    private void updateDateLabel() {
        String DateString = TimeFormat.formatMonthDay(selectedDate);
        dateLabel.setText(DateString);
        long nowDate = DateUtils.getDayBeginSeconds(DateUtils.getNowSeconds());
        // The check is an exact equality against today's day start, so selectedDate must itself be
        // a day-start value for the arrow to be hidden.
        if (selectedDate == nowDate) {
            nextDayButton.setVisibility(View.INVISIBLE);
            nextDayButton.setEnabled(false);
        } else {
            nextDayButton.setVisibility(View.VISIBLE);
            nextDayButton.setEnabled(true);
        }
    }

    /**
     * Without animation the panel and timeline visibility is set at once; with animation a
     * vertical ScaleAnimation plays and the listener changes visibility when it starts.
     */
    private void toggleDetailPanel(boolean needAnimate) {
        if (false == needAnimate) {
            if (isZoomedIn) {
                // The timeline is only ever made visible when DisplayUtils does not report it as
                // disabled, matching the constructor, which hides it in that case.
                if(!DisplayUtils.isTimelineDisabled()){
                    timelineScroll.setVisibility(View.VISIBLE);
                }
                detailPanel.setVisibility(View.VISIBLE);
            } else {
                timelineScroll.setVisibility(View.GONE);
                detailPanel.setVisibility(View.GONE);
            }
            return;
        }

        final Animation animate;
        if (isZoomedIn) {
            // grow vertically from half height, pivot at the top right
            animate = new ScaleAnimation(1, 1, 0.5f, 1, 1, 1, 1, 0);
            // The expand lasts 200 ms and decelerates; visibility is switched on in
            // onAnimationStart so the views appear as the scaling begins.
            animate.setDuration(200);
            animate.setInterpolator(new DecelerateInterpolator());
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(!DisplayUtils.isTimelineDisabled()){
                        timelineScroll.setVisibility(View.VISIBLE);
                    }
                    detailPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if(!DisplayUtils.isTimelineDisabled()){
                timelineScroll.startAnimation(animate);
            }
            detailPanel.startAnimation(animate);
            // On expand the table is scaled with the same animation object as the panel, so all
            // three move together.
            timelineTable.startAnimation(animate);
        } else {
            // The collapse scales height from full to 10% over 200 ms, accelerating, with the
            // pivot at the right edge and the top; -0.0f is equal to 0.
            animate = new ScaleAnimation(1, 1, 1, 0.1f, 1, 1, 1, -0.0f);
            animate.setDuration(200);
            animate.setInterpolator(new AccelerateInterpolator());
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // On collapse the timeline is set GONE regardless of the disabled flag, since
                    // hiding it is correct in both cases.
                    timelineScroll.setVisibility(View.GONE);
                    detailPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if(!DisplayUtils.isTimelineDisabled()){
                timelineScroll.startAnimation(animate);
            }
            detailPanel.startAnimation(animate);
        }
    }

    /**
     * set zoom in label by the SportSummary.
     * @param sportSummary the given SportSummary instance.
     */
    private void setTimelineZoomInLabel(SportSummary sportSummary) {
        // Dispatches one summary to the card builder for its type; null and type 4 return early,
        // and any type absent from the switch, such as 19 or 21, adds no card to the zoomed table.
        if( sportSummary == null )
            return;
        if( sportSummary.sportType == 4 )
            return;
        switch(sportSummary.sportType) {
            case 0:
            {
                setTimelineZoomInSleepLable(sportSummary);
                break;
            }
            case 1:{
                setTimelineZoomInWalkLable(sportSummary);
                break;
            }
            case 3:
            {
                setTimelineZoomInReminderLable(sportSummary);
                break;
            }
            case 4:
            {
                setTimelineZoomInMapLable(sportSummary);
                break;
            }
            case 5:{
                setTimelineZoomInRunLable(sportSummary);
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            {
                setTimelineZoomInManualLable(sportSummary);
                break;
            }
            case 15:
            case 16:
            case 18: {
                setTimelineZoomInQuietLabel(sportSummary);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * set manual sport data display on zoom in
     * @param sportSummary the given tam
     */
    private void setTimelineZoomInManualLable(final SportSummary sportSummary) {
        // Builds a card for manually entered sports from the layout the run card also uses:
        // calories go in the step slot, duration in the duration slot, and the value
        // formatHeartRate produces from uv goes in the distance slot, with both slot titles
        // replaced by string resources.
        View manualSportLabelView = LayoutInflater.from(context).inflate(2131493221, null, true);
        TextView TypeText=(TextView) manualSportLabelView.findViewById(2131301566);
        TextView TimetextText=(TextView) manualSportLabelView.findViewById(2131301565);
        ImageView typethumnail=(ImageView) manualSportLabelView.findViewById(2131297858);
        TextView steptitle=(TextView) manualSportLabelView.findViewById(2131301568);
        TextView steptext=(TextView) manualSportLabelView.findViewById(2131301567);
        TextView durationtext=(TextView) manualSportLabelView.findViewById(2131301569);
        TextView distancetitle=(TextView) manualSportLabelView.findViewById(2131301564);
        TextView distancetext=(TextView) manualSportLabelView.findViewById(2131301563);
        ProgressBar circularProgressBar=(ProgressBar)manualSportLabelView.findViewById(2131299528);
        // The run card fills this progress ring from its step rate; manual cards remove it from
        // layout.
        circularProgressBar.setVisibility(View.GONE);
        int actTextID = ClingCommonUtil.getTypeNameRes(sportSummary.sportType);
        if(actTextID>0){
            // The type name is only set, and shrunk to 9 sp, when a name resource exists;
            // otherwise the layout text stays.
            TypeText.setTextSize(9);
            TypeText.setText(actTextID);
        }
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.US);
        String timeString=DateUtils.formatTime(sportSummary.startTime, formatter);
        TimetextText.setText(timeString);

        //set svg type
        int imgresID=ClingCommonUtil.getTypeIconRes(sportSummary.sportType);
        if(imgresID>0){
            typethumnail.setImageResource(imgresID);
        }
        steptitle.setText(2131822737);
        steptext.setText(ClingCommonUtil.formatCalories(sportSummary.totalCalories));
        // Same inclusive one-minute padding as the compact rows, so equal start and end show one
        // minute.
        long duration=sportSummary.endTime-sportSummary.startTime+60;
        durationtext.setText(ClingCommonUtil.formatDuration(duration));
        distancetitle.setText(2131822739);
        distancetext.setText(ClingCommonUtil.formatHeartRate(sportSummary.uv));
        // Unlike compact rows, a manual card forwards every tap to the listener with no type
        // filter.
        manualSportLabelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(sportSummary);
            }
        });


        timelineTable.addView(manualSportLabelView);
    }

    /**
     * Builds a card for type 4 with the start time, the type icon and one formatted value; it gets
     * no click listener, so the card is not tappable.
     */
    private void setTimelineZoomInMapLable(final SportSummary sportSummary) {
        View MapLabelView = LayoutInflater.from(context).inflate(2131493218, null, true);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.US);
        String timeString=DateUtils.formatTime(sportSummary.startTime, formatter);
        TextView TimetextText=(TextView) MapLabelView.findViewById(2131301552);
        TimetextText.setText(timeString);

        ImageView typethumnail=(ImageView) MapLabelView.findViewById(2131297855);
        typethumnail.setImageResource(ClingCommonUtil.getTypeIconRes(sportSummary.sportType));
        TextView textView=(TextView)MapLabelView.findViewById(2131303145);
        textView.setText(ClingCommonUtil.formatDistance(sportSummary.totalSleepTime));
        timelineTable.addView(MapLabelView);
    }

    /**
     * Builds a non-clickable card for types 15, 16 and 18 with the start time, the type icon, a
     * quiet-type name and a short hours-and-minutes duration.
     */
    private void setTimelineZoomInQuietLabel(final SportSummary sportSummary) {
        if(sportSummary==null){
            return;
        }
        View quietLabelView = LayoutInflater.from(context).inflate(2131493219, null, true);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.US);
        String timeString=DateUtils.formatTime(sportSummary.startTime, formatter);
        TextView TimetextText=(TextView) quietLabelView.findViewById(2131301557);
        TimetextText.setText(timeString);
        TextView quietTypeText=(TextView) quietLabelView.findViewById(2131301558);
        ImageView typethumnail=(ImageView) quietLabelView.findViewById(2131297856);
        TextView dureationttext=(TextView)quietLabelView.findViewById(2131301559);
        int imgresID=ClingCommonUtil.getTypeIconRes(sportSummary.sportType);
        if(imgresID>0){
            typethumnail.setBackgroundResource(imgresID);
        }
        // This id is used without the > 0 check applied to icons; Resources.getString throws
        // Resources.NotFoundException for an id that does not resolve.
        int typetextID=ClingCommonUtil.getQuietTypeNameRes(sportSummary.sportType);
        quietTypeText.setText(this.getResources().getString(typetextID));
        // Duration is padded by 60 seconds here too; start 0 and end 1740 gives 1800 seconds,
        // shown as 30 minutes.
        long duration=sportSummary.endTime-sportSummary.startTime+60;
        dureationttext.setText(TimeFormat.formatHourMinuteShort(duration));

        timelineTable.addView(quietLabelView);
    }

    /**
     * Builds a non-clickable reminder card; the start time fills both the header time and the
     * reminder time field, and the title is the summary's activity comment.
     */
    private void setTimelineZoomInReminderLable(final SportSummary sportSummary) {
        View reminderLabelView = LayoutInflater.from(context).inflate(2131493220, null, true);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.US);
        String timeString=DateUtils.formatTime(sportSummary.startTime, formatter);
        TextView TimetextText=(TextView) reminderLabelView.findViewById(2131301561);
        TimetextText.setText(timeString);
        ImageView typethumnail=(ImageView) reminderLabelView.findViewById(2131297857);
        typethumnail.setImageResource(ClingCommonUtil.getTypeIconRes(sportSummary.sportType));
        String reminderTitleText=sportSummary.activityComment;
        TextView titleTextView=(TextView)reminderLabelView.findViewById(2131301534);
        titleTextView.setText(reminderTitleText);

        TextView reminderTimetextText=(TextView) reminderLabelView.findViewById(2131301533);
        reminderTimetextText.setText(timeString);
        timelineTable.addView(reminderLabelView);
    }

    /**
     * Builds a run card with running steps, padded duration, distance and a progress ring showing
     * step cadence against 220 steps per minute.
     */
    private void setTimelineZoomInRunLable(final SportSummary sportSummary) {
        View manualSportLabelView = LayoutInflater.from(context).inflate(2131493221, null, true);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.US);
        String timeString=DateUtils.formatTime(sportSummary.startTime, formatter);
        TextView TimetextText=(TextView) manualSportLabelView.findViewById(2131301565);
        TimetextText.setText(timeString);
        ImageView typethumnail=(ImageView) manualSportLabelView.findViewById(2131297858);
        typethumnail.setImageResource(ClingCommonUtil.getTypeIconRes(sportSummary.sportType));
        TextView steptext=(TextView) manualSportLabelView.findViewById(2131301567);
        String stepString=ClingCommonUtil.formatSteps(sportSummary.totalRSteps);

        steptext.setText(stepString);
        TextView durationtext=(TextView) manualSportLabelView.findViewById(2131301569);
        String durationString=TimeFormat.formatHourMinuteShort(sportSummary.endTime-sportSummary.startTime+60);

        durationtext.setText(durationString);
        TextView distancetext=(TextView) manualSportLabelView.findViewById(2131301563);
        String distanceString=ClingCommonUtil.formatDistance(sportSummary.totalDistance);
        distancetext.setText(distanceString);
        ProgressBar circularProgressBar=(ProgressBar)manualSportLabelView.findViewById(2131299528);
        circularProgressBar.setMax(100);
        // The ring is steps per minute divided by 220, as a percentage: 3300 steps over 1800
        // seconds is 110 per minute, giving 50. Unlike the duration text, no minute is added here.
        // With equal start and end the float division gives Infinity, which the int cast turns
        // into Integer.MAX_VALUE, or NaN and then 0 when there are no steps.
        int tempPercent=(int) ((sportSummary.totalRSteps/((sportSummary.endTime-sportSummary.startTime)/60f))/220f*100f);
        // ProgressBar clamps the value into 0 to 100, so any cadence at or above 220 per minute
        // shows a full ring.
        circularProgressBar.setProgress(tempPercent);

        manualSportLabelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(sportSummary);
            }
        });
        timelineTable.addView(manualSportLabelView);
    }

    /**
     * set the sleep summary on zoom in
     */
    private void setTimelineZoomInSleepLable(final SportSummary sportSummary) {

        // Builds a sleep card with the start time, padded duration, and the fall-asleep and
        // restless minutes that DisplayUtils derives for the same interval.
        View sleepLabelView = LayoutInflater.from(context).inflate(2131493222, null, true);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.US);
        String timeString=DateUtils.formatTime(sportSummary.startTime, formatter);
        TextView timetextText=(TextView) sleepLabelView.findViewById(2131301571);
        timetextText.setText(timeString);
        ImageView typethumnail=(ImageView) sleepLabelView.findViewById(2131297859);
        typethumnail.setImageResource(ClingCommonUtil.getTypeIconRes(sportSummary.sportType));
        String durationString=TimeFormat.formatHourMinuteShort(sportSummary.endTime-sportSummary.startTime+60);
        TextView sleepDuration=(TextView) sleepLabelView.findViewById(2131301573);
        sleepDuration.setText(durationString);
        int fallasleepmins= DisplayUtils.getFallAsleepMinutes(sportSummary.startTime, sportSummary.endTime);
        TextView fallasleepminsView=(TextView)sleepLabelView.findViewById(2131301550);
        // The helper returns minutes while formatHourMinuteShort is given seconds elsewhere, hence
        // the multiply by 60: 25 minutes becomes 1500.
        fallasleepminsView.setText(TimeFormat.formatHourMinuteShort(fallasleepmins * 60));
        int restlessmins=DisplayUtils.getRestlessMinutes(sportSummary.startTime, sportSummary.endTime);
        TextView restlessminsView=(TextView)sleepLabelView.findViewById(2131301544);
        restlessminsView.setText(TimeFormat.formatHourMinuteShort(restlessmins * 60));
        // Sleep cards forward every tap to the listener.
        sleepLabelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(sportSummary);
            }
        });
        timelineTable.addView(sleepLabelView);
    }

    /**
     * set the walk summary when zoom in.
     * @param sportSummary the walk SportSummary
     */
    private void setTimelineZoomInWalkLable(final SportSummary sportSummary) {
        // Builds a walk card with walking steps, padded duration, distance and a cadence ring on
        // the same 220-steps-per-minute scale as the run card.
        View walkLabelView = LayoutInflater.from(context).inflate(2131493223, null, true);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.US);
        String timeString=DateUtils.formatTime(sportSummary.startTime, formatter);
        TextView timetextText=(TextView) walkLabelView.findViewById(2131301577);
        timetextText.setText(timeString);
        ImageView typethumnail=(ImageView) walkLabelView.findViewById(2131297860);
        typethumnail.setImageResource(ClingCommonUtil.getTypeIconRes(sportSummary.sportType));
        TextView steptextText=(TextView) walkLabelView.findViewById(2131301579);

        String stepString=ClingCommonUtil.formatSteps(sportSummary.totalWSteps);

        steptextText.setText(stepString);
        TextView durationtext=(TextView) walkLabelView.findViewById(2131301581);

        String durationString=TimeFormat.formatHourMinuteShort(sportSummary.endTime-sportSummary.startTime+60);

        durationtext.setText(durationString);
        TextView distancetext=(TextView) walkLabelView.findViewById(2131301575);
        String distanceString=ClingCommonUtil.formatDistance(sportSummary.totalDistance);
        distancetext.setText(distanceString);
        ProgressBar circularProgressBar=(ProgressBar)walkLabelView.findViewById(2131299529);
        circularProgressBar.setMax(100);
        // Example: 1100 walking steps over 600 seconds is 110 per minute, 0.5 of 220, so the ring
        // shows 50; the unpadded interval is used as in the run card.
        int tempPercent=(int) ((sportSummary.totalWSteps/((sportSummary.endTime-sportSummary.startTime)/60f))/220f*100f);
        circularProgressBar.setProgress(tempPercent);

        walkLabelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(sportSummary);
            }
        });

        timelineTable.addView(walkLabelView);
    }

    /**
     * Inflates the root layout, caches the views later code updates, and hides optional sections
     * according to DisplayUtils flags; no data is loaded until setViews is called.
     */
    public TimeLineDailyReportView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        // Turns on LogUtil output for this view's tag, which the data-error paths log to.
        LogUtil.enableTag(TAG);

        contentView = LayoutInflater.from(context).inflate(2131493509, null, true);
        dateLabel = (TextView) contentView.findViewById(2131302694);
        previousDayButton = (ImageView) contentView.findViewById(2131298406);
        nextDayButton = (ImageView) contentView.findViewById(2131298407);

        zoomToggleIcon = (ImageView) contentView.findViewById(2131298423);
        // The zoom icon is kept out of layout, although setLayouts still swaps its image on every
        // rebuild.
        zoomToggleIcon.setVisibility(View.GONE);
        timelineScroll = (HorizontalScrollView) contentView.findViewById(2131296659);

        if(DisplayUtils.isTimelineDisabled()) {
            timelineScroll.setVisibility(GONE);
        }

        RelativeLayout layout =  (RelativeLayout) contentView.findViewById(2131299917);
        // The calorie and distance detail blocks are removed from layout when their DisplayUtils
        // flags are off; that choice is made once, at construction.
        if(!DisplayUtils.isCalorieDetailEnabled()) {
            layout.setVisibility(View.GONE);
        }

        layout =  (RelativeLayout) contentView.findViewById(2131299916);
        if(!DisplayUtils.isDistanceDetailEnabled()) {
            layout.setVisibility(View.GONE);
        }

        summaryTimeText = (TextView) contentView.findViewById(2131302690);
        summaryValueText = (TextView) contentView.findViewById(2131302691);
        sleepTotalText = (TextView) contentView.findViewById(2131302692);
        stepTotalText = (TextView) contentView.findViewById(2131302693);
        calorieTotalText = (TextView) contentView.findViewById(2131302688);
        distanceTotalText = (TextView) contentView.findViewById(2131302689);
        sleepGoalPercentText = (TextView) contentView.findViewById(2131302697);
        stepGoalPercentText = (TextView) contentView.findViewById(2131302698);
        calorieGoalPercentText = (TextView) contentView.findViewById(2131302695);
        detailPanel = (RelativeLayout) contentView.findViewById(2131299921);
        timelineTable = (TableLayout) contentView.findViewById(2131301775);
        // The inflated tree is attached only after every lookup, so the cached fields refer to the
        // views actually shown.
        addView(contentView);
    }

    /**
     * Fills the detailed totals used in zoomed mode from the single daily record: heart rate and
     * truncated skin temperature in the summary slots, then sleep, steps, calories and distance,
     * then three goal percentages with achievement markers.
     */
    private void setDayTotal(long date) {
        resetSummaryViews();
        // The end is inclusive, one second before the next day: a date of 0 queries 0 through
        // 86399.
        long endtime = date + 86400 - 1;

        TreeSet<HealthRecord> dtdmSet = DisplayUtils.getDailyTotals(date, endtime);
        // Exactly one record is expected; zero records and several records are both treated as a
        // data error, and the zeroed views from resetSummaryViews stay.
        if (null == dtdmSet || dtdmSet.size() != 1) {
            LogUtil.logInfo(TAG, "dtdmset is null or size!=1");
            hasDataError = true;
            return;
        }

        {
            HealthRecord record = dtdmSet.first();
            SpannableStringBuilder sb1 = ClingCommonUtil.buildSummaryTimeSpan(record.heartRate);
            summaryTimeText.setText(String.valueOf(sb1));

            SpannableStringBuilder sb2 = ClingCommonUtil.buildSummaryValueSpan((int) record.skinTemperature);
            summaryValueText.setText(String.valueOf(sb2));

            SpannableStringBuilder sb3 = ClingCommonUtil.buildDurationSpan(record.sleepTotal);
            sleepTotalText.setText(String.valueOf(sb3));

            SpannableStringBuilder sb4 = ClingCommonUtil.buildStepSpan(record.stepTotal);
            stepTotalText.setText(String.valueOf(sb4));

            SpannableStringBuilder sb5 = ClingCommonUtil.buildCalorieSpan((int) record.caloriesTotal);
            calorieTotalText.setText(String.valueOf(sb5));

            SpannableStringBuilder sb6 = ClingCommonUtil.buildDistanceSpan(record.distanceTotal);
            distanceTotalText.setText(String.valueOf(sb6));


            UserProfile sharedHelper = DeviceState.getInstance().getSharedHelper();
            // Sleep is passed in minutes: 27000 seconds becomes 450. The int cast truncates, so
            // 99.9 shows as 99 and the marker only appears from a full 100.
            int percentage = (int) StatCalculator.calcRateScoreFromState(sharedHelper, record.sleepTotal / 60.0f);
            sleepGoalPercentText.setText(String.valueOf(percentage) + "%");
            if (percentage >= 100) {
                //Achieved
                findViewById(2131298413).setVisibility(View.VISIBLE);
                findViewById(2131299923).setBackground(
                        getResources().getDrawable(2131231784));
            }

            // The step percentage comes from the tier calculation on the raw step total, with the
            // same 100 threshold for the marker.
            percentage = (int) StatCalculator.calcTierScoreFromState(sharedHelper, record.stepTotal);
            stepGoalPercentText.setText(String.valueOf(percentage) + "%");
            if (percentage >= 100) {
                //Achieved
                findViewById(2131298417).setVisibility(View.VISIBLE);
                findViewById(2131299924).setBackground(
                        getResources().getDrawable(2131231784));
            }

            // The calorie goal uses caloriesSport, while the calorie text above shows
            // caloriesTotal.
            percentage = (int) StatCalculator.percentFromState(sharedHelper, (float) record.caloriesSport);
            calorieGoalPercentText.setText(String.valueOf(percentage) + "%");
            if (percentage >= 100) {
                //Achieved
                findViewById(2131298409).setVisibility(View.VISIBLE);
                findViewById(2131299922).setBackground(
                        getResources().getDrawable(2131231784));
            }
        }

    }

    /**
     * Fills the compact totals used when zoomed out; unlike setDayTotal it does not reset first,
     * because every view it owns is written on each call, with zeros when the record lookup fails.
     */
    private void setDayTotalNew(long date) {
        long startDateSecond = date;
        long endDateSecond = date + 24 * 3600L - 1;
        long sleepTotal = 0L;
        int stepTotal = 0;
        double calTotal = 0;

        int sleepPercentage = 0;
        int stepPercentage = 0;
        int calPercentage = 0;

        TreeSet<HealthRecord> dtdmSet = DisplayUtils.getDailyTotals(startDateSecond, endDateSecond);

        // The same single-record rule applies: zero or several records set hasDataError and leave
        // all totals and percentages at 0.
        if (dtdmSet == null || dtdmSet.size() != 1) {
            LogUtil.logInfo(TAG, "dtdmset is null or size!=1");
            hasDataError = true;
        } else {
            HealthRecord record = dtdmSet.first();
            sleepTotal = record.sleepTotal;
            stepTotal = record.stepTotal;
            calTotal = record.caloriesTotal;

            LogUtil.logInfo(TAG, "sleeptotal %d, steptotal %d, caltotal %f", sleepTotal, stepTotal, calTotal);
            // 刷新进度条
            UserProfile sharedHelper = DeviceState.getInstance().getSharedHelper();
            // The three percentages use the same calculations as setDayTotal: sleep in minutes,
            // raw steps, and sport calories.
            sleepPercentage = (int) StatCalculator.calcRateScoreFromState(sharedHelper, record.sleepTotal / 60.0f);
            stepPercentage = (int) StatCalculator.calcTierScoreFromState(sharedHelper, record.stepTotal);
            calPercentage = (int) StatCalculator.percentFromState(sharedHelper, (float) record.caloriesSport);
        }

        TextView sleepCompleteSetText = (TextView) contentView.findViewById(2131302701);
        // The sleep total goes through formatSleepTotal with -1 as its second argument.
        sleepCompleteSetText.setText(ClingCommonUtil.formatSleepTotal(sleepTotal, -1));

        TextView stepCompleteSetText = (TextView) contentView.findViewById(2131302703);
        // This pattern groups by thousands and shows no decimals: 12345 steps becomes 12,345, and
        // 512.6 calories rounds to 513 under DecimalFormat's default half-even rounding.
        DecimalFormat df = new DecimalFormat("###,###");
        stepCompleteSetText.setText(String.format(Locale.US, "%s", df.format(stepTotal)));

        TextView calorieCompleteSetText = (TextView) contentView.findViewById(2131302699);
        calorieCompleteSetText.setText(String.format(Locale.US, "%s", df.format(calTotal)));

        TextView sleepGoalProgressPercentText = (TextView) contentView.findViewById(2131302702);
        sleepGoalProgressPercentText.setText(String.valueOf(sleepPercentage) + "%");
        ImageView completeSleepSet = (ImageView) contentView.findViewById(2131298421);
        // Each metric shows its own reached image at 100% or more and a shared not-reached image
        // below that.
        if (sleepPercentage >= 100) {
            completeSleepSet.setImageResource(2131232031);
        } else {
            completeSleepSet.setImageResource(2131232029);
        }


        TextView stepGoalProgressPercentText = (TextView) contentView.findViewById(2131302704);
        stepGoalProgressPercentText.setText(String.valueOf(stepPercentage) + "%");
        ImageView completeStepSet = (ImageView) contentView.findViewById(2131298422);
        if (stepPercentage >= 100) {
            completeStepSet.setImageResource(2131232032);
        } else {
            completeStepSet.setImageResource(2131232029);
        }

        TextView calorieGoalProgressPercentText = (TextView) contentView.findViewById(2131302700);
        calorieGoalProgressPercentText.setText(String.valueOf(calPercentage) + "%");
        ImageView completeCalorieSet = (ImageView) contentView.findViewById(2131298420);
        if (calPercentage >= 100) {
            completeCalorieSet.setImageResource(2131232030);
        } else {
            completeCalorieSet.setImageResource(2131232029);
        }

    }

    /**
     * Zooming in fills the detailed data before the panel is revealed; zooming out starts the
     * collapse first and then refills the compact data. isUserSetting is true only from the zoom
     * toggle, so only that path animates.
     */
    private void setLayouts(boolean isUserSetting) {
        if (isZoomedIn) {
            zoomToggleIcon.setImageResource(2131232381);
            setZoomIn(selectedDate);
            toggleDetailPanel(isUserSetting);
        } else {
            zoomToggleIcon.setImageResource(2131232380);
            toggleDetailPanel(isUserSetting);
            setZoomOut(selectedDate);
        }
    }

    /**
     * Rebuilds the activity table for the day; all existing rows are removed first so repeated
     * calls do not stack duplicates.
     */
    private void setTableLayout(long date) {
        timelineTable.removeAllViews();
        long endtime = date + 86400 - 1;
        Set<SportSummary> setTAM = DisplayUtils.getActivitySummaries(date, endtime, true);

        // With no summaries the table stays empty, a data error is flagged and the view shown
        // beside the table is made invisible; it is made visible again on the next day that has
        // data.
        if (null == setTAM || setTAM.size() <= 0) {
            LogUtil.logInfo(TAG, "(setTAM==null)&&(setTAM.size()=0)");
            hasDataError = true;
            findViewById(2131303687).setVisibility(View.INVISIBLE);
            return;
        }
        findViewById(2131303687).setVisibility(View.VISIBLE);

        // alternate row shading starts unshaded
        boolean isTwoColumn = false;
        Iterator<SportSummary> iterator = setTAM.iterator();
        // Zoomed mode builds type-specific cards, which do not use the alternating shading.
        if (isZoomedIn) {
            while (iterator.hasNext()) {
                SportSummary tam = iterator.next();
                setTimelineZoomInLabel(tam);
            }
        } else {
            while (iterator.hasNext()) {
                SportSummary sportSummary = iterator.next();
                addCompactRow(sportSummary, isTwoColumn);
                isTwoColumn = !isTwoColumn;
            }
        }
    }

    /**
     * Detailed totals, then cards; both read the same day range.
     */
    private void setZoomIn(long date) {
        setDayTotal(date);
        setTableLayout(date);
    }

    /**
     * Compact totals, then shaded rows.
     */
    private void setZoomOut(long date) {
        setDayTotalNew(date);
        setTableLayout(date);
    }

    /**
     * Must be set before rows or cards can be tapped, because their click handlers call it without
     * a null check.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Public entry point for showing a day; date should be a day-start value in seconds, since the
     * next-day arrow check and both query ranges depend on it. The rebuild runs without animation.
     */
    public void setViews(long date) {
        selectedDate = date;
        updateDateLabel();
        setLayouts(false);
    }

    /**
     * Receives the SportSummary of a tapped row or card; compact rows skip it for some types, as
     * addCompactRow describes.
     */
    public interface OnItemClickListener {
        void onItemClick(SportSummary tam);
    }
}
