/*
 * Draws a stacked-bar calorie chart of sport records for the current week, month or year inside an
 * inflated layout. setData is the entry point, and its steps run in a fixed order: loadDayStats
 * buckets the records into one DayStat per column through collectBubbles and picks the axis
 * maximum, updateAxisLabels writes four axis values, updateLayoutMetrics derives column width and
 * bar height from the screen and layout, and drawColumns rebuilds one RelativeLayout per column
 * through buildColumn. displayMode, maxValue, dayStats and the metric fields are shared between
 * these steps, so each step depends on the ones before it. Only the week view has a today column,
 * which is drawn twice as wide and carries per-bubble labels and an empty-day icon.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.health.model.ChartBounds;
import app.health.model.DayStat;
import app.model2.SportRecord;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import java.util.ArrayList;
import java.util.Locale;

public class CloudMainSportBaseView extends ClingBaseView {
    private static final String logTag = "CloudMainSportBaseView";
    private View contentView = null;
    /**
     * Shows maxValue, and its layout width and left margin are also subtracted from the screen
     * width to get drawZoneWidth.
     */
    private TextView axisTopLabel = null;
    private TextView axisLabelThreeQuarter = null;
    private TextView axisLabelHalf = null;
    private TextView axisLabelQuarter = null;
    /**
     * Holds the column views. drawColumns empties it before each redraw, and its layout height
     * becomes drawZoneHeight.
     */
    private LinearLayout chartContainer = null;
    // 0 for week, 1 for month, 2 for year
    private int displayMode = 0;
    // bottom offset (space for date labels)
    public static final int bottomOffset = DisplayUtils.dpToPx(40.0f);
    // top label height (space for total labels)
    public static final int topLabelHeight = DisplayUtils.dpToPx(20.0f);
    // minimum segment height for showing a label beside it
    public static final int barLimit = DisplayUtils.dpToPx(12.0f);
    // max value for chart axis
    private int maxValue = 200;
    // chart area width
    public int drawZoneWidth;
    // chart area height
    public int drawZoneHeight;
    // max bar height
    public int barMaxHeight;
    // column width
    public int unitWidth;
    private ArrayList columnList = new ArrayList();
    // sport records
    private ArrayList<SportRecord> bubbleRecords = new ArrayList<>();
    // column stats list (week=7, month=days in month, year=12)
    private ArrayList<DayStat> dayStats = new ArrayList<>();

    /**
     * A null list changes only displayMode and leaves the previous chart in place. Otherwise the
     * order matters: loadDayStats sets maxValue, which updateAxisLabels and buildColumn use, and
     * updateLayoutMetrics sets unitWidth and barMaxHeight before drawColumns reads them.
     */
    public void setData(final ArrayList arrayList, final int displayMode) {
        this.displayMode = displayMode;
        if (arrayList != null) {
            bubbleRecords = arrayList;
            this.loadDayStats();
            this.updateAxisLabels();
            this.updateLayoutMetrics();
            this.drawColumns();
        }
    }

    /**
     * Inflates the chart layout and caches its views before adding it, so the label and container
     * fields are set before setData can run.
     */
    public CloudMainSportBaseView(final Context context, final AttributeSet set) {
        super(context, set);
        LogUtil.enableTag(CloudMainSportBaseView.logTag);
        this.context = context;
        this.attributes = set;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.layout_detail_month_sport, null, true);
        this.getViews();
        this.addView(this.contentView);
    }

    private void getViews() {
        this.axisTopLabel = (TextView)this.contentView.findViewById(R.id.txtvMax);
        this.axisLabelThreeQuarter = (TextView)this.contentView.findViewById(R.id.txtv3Quarter);
        this.axisLabelHalf = (TextView)this.contentView.findViewById(R.id.txtvHalf);
        this.axisLabelQuarter = (TextView)this.contentView.findViewById(R.id.txtvQuarter);
        this.chartContainer = (LinearLayout)this.contentView.findViewById(R.id.col_view_chart);
    }

    /**
     * Integer division gives the tick values. With maxValue 600 the labels read 600, 450, 300 and
     * 150, and with the default 200 they read 200, 150, 100 and 50.
     */
    private void updateAxisLabels() {
        this.axisTopLabel.setText(String.valueOf(this.maxValue));
        this.axisLabelThreeQuarter.setText(String.valueOf(this.maxValue * 3 / 4));
        this.axisLabelHalf.setText(String.valueOf(this.maxValue / 2));
        this.axisLabelQuarter.setText(String.valueOf(this.maxValue / 4));
    }

    /**
     * Reads pixel sizes straight from layout params, so it depends on the layout giving txtvMax
     * and the chart container explicit sizes. Example: a 1080-pixel screen with a 60-pixel label
     * and a 30-pixel margin gives drawZoneWidth 990.
     */
    private void updateLayoutMetrics() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.axisTopLabel.getLayoutParams();
        final int width = layoutParams.width;
        final int leftMargin = layoutParams.leftMargin;
        LogUtil.logInfo(CloudMainSportBaseView.logTag, "TxtvMax width:%d, leftmargin:%d", DisplayUtils.toLogValue(width), DisplayUtils.toLogValue(leftMargin));
        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        final int widthPixels = displayMetrics.widthPixels;
        final int heightPixels = displayMetrics.heightPixels;
        this.drawZoneWidth = widthPixels - width - leftMargin;
        final int height = this.chartContainer.getLayoutParams().height;
        this.drawZoneHeight = height;
        // The bar area leaves bottomOffset below for date labels and topLabelHeight above for
        // totals. With those at 120 and 60 pixels, a 600-pixel container gives 420.
        this.barMaxHeight = height - CloudMainSportBaseView.bottomOffset - CloudMainSportBaseView.topLabelHeight;
        LogUtil.logInfo(CloudMainSportBaseView.logTag, "Screen width:%d, Screen height:%d,DrawZoneWidth:%d,DrawZoneHeight:%d", widthPixels, heightPixels, this.drawZoneWidth, this.drawZoneHeight);
        switch (this.displayMode) {
            case 0: {
                // Seven day columns share eight units because drawWeekColumns makes today's column
                // two units wide. A 990-pixel zone gives 123 pixels per unit.
                this.unitWidth = this.drawZoneWidth / 8;
                LogUtil.logInfo(CloudMainSportBaseView.logTag, "Screen width:%d, UnitWidth:%d", widthPixels, this.unitWidth);
                break;
            }
            case 1: {
                // One column per day of the current month. A 30-day month in 990 pixels gives 33
                // each; a 31-day month gives 31, and the 29-pixel remainder stays unused.
                this.unitWidth = this.drawZoneWidth / DateUtils.getMonthDays(DateUtils.getNowSeconds());
                break;
            }
            case 2: {
                this.unitWidth = this.drawZoneWidth / 12;
                break;
            }
            // Any other mode leaves unitWidth at its previous value.
            default: {
                break;
            }
        }
    }

    /**
     * Removing the old columns first stops repeated setData calls from appending a second set.
     * Modes other than 0 to 2 leave the container empty.
     */
    private void drawColumns() {
        this.chartContainer.removeAllViews();
        switch (this.displayMode) {
            case 1: {
                this.drawMonthColumns();
                break;
            }
            case 2: {
                this.drawYearColumns();
                break;
            }
            case 0: {
                this.drawWeekColumns();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Relies on loadDayStats having built seven week entries. The entry whose start equals today's
     * start is the only one marked as today and given double width; -1 is MATCH_PARENT, so each
     * column fills the container height.
     */
    private void drawWeekColumns() {
        for (int i = 0; i < 7; ++i) {
            final DayStat dayStat = this.dayStats.get(i);
            final RelativeLayout relativeLayout = new RelativeLayout(this.context);
            if (dayStat.timestamp == DateUtils.getTodayBeginSeconds()) {
                relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(this.unitWidth * 2, -1));
                this.buildColumn(relativeLayout, dayStat, true);
            }
            else {
                relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(this.unitWidth, -1));
                this.buildColumn(relativeLayout, dayStat, false);
            }
            this.chartContainer.addView(relativeLayout);
        }
    }

    /**
     * Uses the same getMonthDays call as loadDayStats, so the loop covers exactly the dayStats
     * built for month mode.
     */
    private void drawMonthColumns() {
        for (int monthDays = DateUtils.getMonthDays(DateUtils.getTodayBeginSeconds()), i = 0; i < monthDays; ++i) {
            final DayStat dayStat = this.dayStats.get(i);
            final RelativeLayout relativeLayout = new RelativeLayout(this.context);
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(this.unitWidth, -1));
            this.buildColumn(relativeLayout, dayStat, false);
            this.chartContainer.addView(relativeLayout);
        }
    }

    /**
     * Twelve month columns, each one unit wide, and none of them is marked as today.
     */
    private void drawYearColumns() {
        for (int i = 0; i < 12; ++i) {
            final DayStat dayStat = this.dayStats.get(i);
            final RelativeLayout relativeLayout = new RelativeLayout(this.context);
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(this.unitWidth, -1));
            this.buildColumn(relativeLayout, dayStat, false);
            this.chartContainer.addView(relativeLayout);
        }
    }

    /**
     * Rebuilds dayStats with one entry per column, starting at the current period's start, then
     * derives maxValue from the largest column total.
     */
    private void loadDayStats() {
        if (this.bubbleRecords == null) {
            return;
        }
        this.dayStats.clear();
        switch (this.displayMode) {
            case 0: {
                final long mondayStartSeconds = DateUtils.getMondayStartSeconds(DateUtils.getTodayBeginSeconds());
                for (int i = 0; i < 7; ++i) {
                    final DayStat dayStat = new DayStat();
                    // Day i starts 86400 * i seconds after Monday's start. Days after today get
                    // zero calories and no bubbles; today and past days have their fields reset
                    // and their records collected.
                    dayStat.timestamp = 86400 * i + mondayStartSeconds;
                    LogUtil.logInfo(CloudMainSportBaseView.logTag, "DayBegin is " + TimeFormat.formatDateDots(dayStat.timestamp));
                    if (dayStat.timestamp > DateUtils.getTodayBeginSeconds()) {
                        dayStat.calories3 = 0.0f;
                        dayStat.calories1 = 0.0f;
                        dayStat.calories2 = 0.0f;
                        dayStat.calories0 = 0.0f;
                        dayStat.total = 0.0f;
                    }
                    else {
                        final long timestamp = dayStat.timestamp;
                        dayStat.calories3 = 0.0f;
                        dayStat.calories1 = 0.0f;
                        dayStat.calories2 = 0.0f;
                        dayStat.calories0 = 0.0f;
                        dayStat.total = 0.0f;
                        dayStat.distance3 = 0.0f;
                        dayStat.distance1 = 0.0f;
                        dayStat.distance2 = 0.0f;
                        dayStat.distance0 = 0.0f;
                        dayStat.totalDistance = 0.0f;
                        // The window runs from the day's first second to its last, 86399 seconds
                        // later, and is inclusive at both ends.
                        this.collectBubbles(timestamp, 86399L + timestamp, dayStat);
                    }
                    this.dayStats.add(dayStat);
                }
                break;
            }
            case 1: {
                final long monthStartSeconds = DateUtils.getMonthStartSeconds(DateUtils.getTodayBeginSeconds());
                for (int monthDays = DateUtils.getMonthDays(DateUtils.getTodayBeginSeconds()), j = 0; j < monthDays; ++j) {
                    final DayStat dayStat2 = new DayStat();
                    dayStat2.timestamp = 86400 * j + monthStartSeconds;
                    if (dayStat2.timestamp > DateUtils.getTodayBeginSeconds()) {
                        dayStat2.calories3 = 0.0f;
                        dayStat2.calories1 = 0.0f;
                        dayStat2.calories2 = 0.0f;
                        dayStat2.calories0 = 0.0f;
                        dayStat2.total = 0.0f;
                    }
                    else {
                        // Unlike week mode, only the calorie fields are reset here. The distance
                        // fields keep whatever a new DayStat starts with before collectBubbles
                        // adds to them.
                        final long timestamp2 = dayStat2.timestamp;
                        dayStat2.calories3 = 0.0f;
                        dayStat2.calories1 = 0.0f;
                        dayStat2.calories2 = 0.0f;
                        dayStat2.calories0 = 0.0f;
                        dayStat2.total = 0.0f;
                        this.collectBubbles(timestamp2, 86399L + timestamp2, dayStat2);
                    }
                    this.dayStats.add(dayStat2);
                }
                break;
            }
            case 2: {
                final long yearStartSeconds = DateUtils.getYearStartSeconds(DateUtils.getTodayBeginSeconds());
                for (int k = 0; k < 12; ++k) {
                    final DayStat dayStat3 = new DayStat();
                    // 2678400 seconds is 31 days, so k * 31 days past the year start always falls
                    // inside month k. For k = 11 that is day 341, between December's start on day
                    // 334 or 335 and its end. getMonthStartSeconds then snaps it back to that
                    // month's first second.
                    dayStat3.timestamp = DateUtils.getMonthStartSeconds(2678400 * k + yearStartSeconds);
                    if (dayStat3.timestamp > DateUtils.getTodayBeginSeconds()) {
                        dayStat3.calories3 = 0.0f;
                        dayStat3.calories1 = 0.0f;
                        dayStat3.calories2 = 0.0f;
                        dayStat3.calories0 = 0.0f;
                        dayStat3.total = 0.0f;
                    }
                    else {
                        final long timestamp3 = dayStat3.timestamp;
                        // This is the month's last second: a 30-day month ends 30 * 86400 - 1 =
                        // 2591999 seconds after its start.
                        final long monthEnd = timestamp3 + DateUtils.getMonthDays(timestamp3) * 86400 - 1L;
                        dayStat3.calories3 = 0.0f;
                        dayStat3.calories1 = 0.0f;
                        dayStat3.calories2 = 0.0f;
                        dayStat3.calories0 = 0.0f;
                        dayStat3.total = 0.0f;
                        this.collectBubbles(dayStat3.timestamp, monthEnd, dayStat3);
                    }
                    this.dayStats.add(dayStat3);
                }
                break;
            }
            default: {
                break;
            }
        }
        float max = 0.0f;
        for (final DayStat dayStat4 : this.dayStats) {
            if (dayStat4.total > max) {
                max = dayStat4.total;
            }
        }
        // Rounds the integer part of the largest total up to a multiple of 200, never going below
        // 200. A top total of 450.5 gives 450, two blocks and remainder 50, so 600; 400.7 gives
        // exactly 400; 180 gives 200.
        if (max > 200.0f) {
            final int topTotal = (int)max;
            final int blocks = topTotal / 200;
            if (topTotal % 200 > 0) {
                this.maxValue = (blocks + 1) * 200;
            }
            else {
                this.maxValue = topTotal;
            }
        }
        else {
            this.maxValue = 200;
        }
    }

    /**
     * Fills one column with stacked coloured segments, a dot on each segment, a track image, a
     * date label and a total label. In today's double-width column every item is left-aligned with
     * a margin of width / 4 minus half the item's own width, which centres it at the quarter point
     * and leaves the right side free for bar labels. Other columns centre their items with rule
     * 14.
     */
    private void buildColumn(final RelativeLayout relativeLayout, final DayStat bsm, final boolean isToday) {
        LogUtil.logInfo(CloudMainSportBaseView.logTag, "bsm.arrBubbles.size() is " + bsm.bubbles.size());
        int stackHeight = 0;
        for (int i = 0; i < bsm.bubbles.size(); ++i) {
            // Scales calories against maxValue: 150 calories with maxValue 200 and barMaxHeight
            // 420 gives 315 pixels. The cast truncates any fraction.
            final int segmentHeight = (int)(((ChartBounds)bsm.bubbles.get(i)).minValue / this.maxValue * this.barMaxHeight);
            final View view = new View(this.context);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(2.0f), segmentHeight);
            if (isToday) {
                layoutParams.addRule(9);
                layoutParams.leftMargin = relativeLayout.getLayoutParams().width / 4 - DisplayUtils.dpToPx(1.0f);
            }
            else {
                layoutParams.addRule(14);
            }
            // Rule 12 anchors the segment to the parent bottom, so bottomMargin measures up from
            // the date-label band.
            layoutParams.addRule(12);
            // Segments stack upward: each one starts where the previous segments end, because stackHeight
            // accumulates their heights.
            layoutParams.bottomMargin = CloudMainSportBaseView.bottomOffset + stackHeight;
            view.setBackgroundColor(this.getBubbleColor(((ChartBounds)bsm.bubbles.get(i)).startIndex));
            view.setLayoutParams(layoutParams);
            relativeLayout.addView(view);
            stackHeight += segmentHeight;
        }
        // stackHeight must restart at zero so the dots follow the same stack offsets as the segments.
        stackHeight = 0;
        // Only six IDs exist. They are indexed only in today's column, which appears only in week
        // mode, where collectBubbles keeps at most six bubbles per day.
        final int[] array = { R.id.dotview_one, R.id.dotview_two, R.id.dotview_three, R.id.dotview_four, R.id.dotview_five, R.id.dotview_six };
        for (int j = 0; j < bsm.bubbles.size(); ++j) {
            final ChartBounds bubble = (ChartBounds)bsm.bubbles.get(j);
            final int segmentHeight = (int)(bubble.minValue / this.maxValue * this.barMaxHeight);
            final ClingDotView clingDotView = new ClingDotView(this.context, null);
            final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(8.0f), DisplayUtils.dpToPx(8.0f));
            if (isToday) {
                // The ID lets addBarLabel place its icon and text relative to this dot.
                clingDotView.setId(array[j]);
                layoutParams2.addRule(9);
                layoutParams2.leftMargin = relativeLayout.getLayoutParams().width / 4 - DisplayUtils.dpToPx(4.0f);
            }
            else {
                layoutParams2.addRule(14);
            }
            // Adding the height before placing the dot puts it at the top of its own segment.
            // Subtracting 4dp, half the dot's height, centres it on that edge.
            stackHeight += segmentHeight;
            layoutParams2.addRule(12);
            layoutParams2.bottomMargin = CloudMainSportBaseView.bottomOffset + stackHeight - DisplayUtils.dpToPx(4.0f);
            clingDotView.setRingColor(this.getBubbleColor(bubble.startIndex));
            clingDotView.setFillColor(this.getResources().getColor(R.color.colorWhite));
            clingDotView.setRingStrokeWidth(DisplayUtils.dpToPx(2.0f));
            clingDotView.setLayoutParams(layoutParams2);
            relativeLayout.addView(clingDotView);
            if (isToday) {
                LogUtil.logInfo(CloudMainSportBaseView.logTag, "SingleLineHeight:%d,Limit:%d", segmentHeight, CloudMainSportBaseView.barLimit);
                // Labels are added only beside segments taller than barLimit.
                if (segmentHeight > CloudMainSportBaseView.barLimit) {
                    this.addBarLabel(clingDotView, bubble.startIndex, bubble.endIndex, bubble.maxValue, bubble.minValue, relativeLayout);
                }
            }
        }
        // When today has no bubbles, an icon is placed at the column's right, vertically centred.
        if (bsm.bubbles.size() <= 0 && isToday) {
            final ImageView imageView = new ImageView(this.context);
            final RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(53.0f), DisplayUtils.dpToPx(25.0f));
            layoutParams3.addRule(15);
            layoutParams3.addRule(11);
            imageView.setImageResource(R.drawable.icon_home_pop_none_tag);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(layoutParams3);
            relativeLayout.addView(imageView);
        }
        // The 8dp track image spans the full bar height. It is added after the segments and dots,
        // so it draws over them in the RelativeLayout's child order.
        if (!isToday) {
            final ImageView imageView2 = new ImageView(this.context);
            final RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(8.0f), this.barMaxHeight);
            layoutParams4.addRule(12);
            layoutParams4.bottomMargin = CloudMainSportBaseView.bottomOffset;
            layoutParams4.addRule(14);
            imageView2.setLayoutParams(layoutParams4);
            imageView2.setImageResource(R.drawable.overlay_home_sport_daybg);
            relativeLayout.addView(imageView2);
        }
        else {
            final ImageView imageView3 = new ImageView(this.context);
            final RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(8.0f), this.barMaxHeight);
            layoutParams5.addRule(12);
            layoutParams5.bottomMargin = CloudMainSportBaseView.bottomOffset;
            layoutParams5.addRule(9);
            layoutParams5.leftMargin = relativeLayout.getLayoutParams().width / 4 - DisplayUtils.dpToPx(4.0f);
            imageView3.setLayoutParams(layoutParams5);
            imageView3.setImageResource(R.drawable.overlay_home_sport_daybg);
            relativeLayout.addView(imageView3);
        }
        // The default label is the weekday letter over the day of month, used in week mode; month
        // and year modes replace it below.
        final String s = TimeFormat.getWeekdayLetter(bsm.timestamp) + "\n" + String.valueOf(DateUtils.getDayOfMonth(bsm.timestamp));
        final TextView textView = new TextView(this.context);
        final RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(20.0f), CloudMainSportBaseView.bottomOffset);
        layoutParams6.addRule(12);
        // Outside week mode the label is raised 10dp.
        if (this.displayMode != 0) {
            layoutParams6.bottomMargin = DisplayUtils.dpToPx(10.0f);
        }
        if (isToday) {
            layoutParams6.addRule(9);
            layoutParams6.leftMargin = relativeLayout.getLayoutParams().width / 4 - DisplayUtils.dpToPx(10.0f);
        }
        else {
            layoutParams6.addRule(14);
        }
        textView.setText(s);
        textView.setTextSize(9.0f);
        if (this.displayMode == 1) {
            final int dayOfMonth = DateUtils.getDayOfMonth(bsm.timestamp);
            // Odd days show their number, and even days show the i_TimeDay string.
            textView.setText((dayOfMonth % 2 == 1) ? String.valueOf(dayOfMonth) : this.getResources().getString(R.string.i_TimeDay));
            textView.setTextSize(8.0f);
        }
        else if (this.displayMode == 2) {
            textView.setText(TimeFormat.getMonthName(bsm.timestamp));
            textView.setTextSize(9.0f);
        }
        final long timestamp = bsm.timestamp;
        final long todayBeginSeconds = DateUtils.getTodayBeginSeconds();
        final Resources resources = this.getResources();
        int colorId;
        // Days whose start is after today's start are grey; today and earlier days are black.
        if (timestamp > todayBeginSeconds) {
            colorId = R.color.fontGray2;
        }
        else {
            colorId = R.color.fontBlack;
        }
        textView.setTextColor(resources.getColor(colorId));
        // 17 is Gravity.CENTER. The 81 below is bottom plus horizontal centre.
        textView.setGravity(17);
        textView.setLayoutParams(layoutParams6);
        relativeLayout.addView(textView);
        // The total is truncated to an integer. The label is built in every mode but added only
        // outside month mode, and it uses smaller text in year mode.
        if (bsm.total > 0.0f) {
            final String value = String.valueOf((int)bsm.total);
            final TextView textView2 = new TextView(this.context);
            final RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(40.0f), CloudMainSportBaseView.topLabelHeight);
            layoutParams7.addRule(10);
            if (isToday) {
                layoutParams7.addRule(9);
                layoutParams7.leftMargin = relativeLayout.getLayoutParams().width / 4 - DisplayUtils.dpToPx(20.0f);
            }
            else {
                layoutParams7.addRule(14);
            }
            textView2.setText(value);
            textView2.setTextColor(this.getResources().getColor(R.color.fontGray2));
            textView2.setTextSize(12.0f);
            if (this.displayMode == 2) {
                textView2.setTextSize(9.0f);
            }
            textView2.setGravity(81);
            textView2.setLayoutParams(layoutParams7);
            if (this.displayMode != 1) {
                relativeLayout.addView(textView2);
            }
        }
    }

    /**
     * Adds a 12dp activity icon chosen from trailType and a calorie text in the category's colour.
     * Both are placed right of the dot (rule 1) and top-aligned with it (rule 6) through its ID.
     * The text's 16dp left margin clears the icon's 2dp margin plus its 12dp width.
     */
    private void addBarLabel(final ClingDotView clingDotView, final int category, final int trailType, final float distance, final float calories, final RelativeLayout relativeLayout) {
        final ImageView imageView = new ImageView(this.context);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(12.0f), DisplayUtils.dpToPx(12.0f));
        layoutParams.addRule(1, clingDotView.getId());
        layoutParams.leftMargin = DisplayUtils.dpToPx(2.0f);
        layoutParams.addRule(6, clingDotView.getId());
        imageView.setLayoutParams(layoutParams);
        imageView.setImageDrawable(this.getResources().getDrawable(ClingCommonUtil.getIconByCodeU(trailType)));
        relativeLayout.addView(imageView);
        final TextView textView = new TextView(this.context);
        final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, DisplayUtils.dpToPx(12.0f));
        layoutParams2.addRule(1, clingDotView.getId());
        layoutParams2.addRule(6, clingDotView.getId());
        layoutParams2.leftMargin = DisplayUtils.dpToPx(16.0f);
        textView.setLayoutParams(layoutParams2);
        textView.setTextSize(9.0f);
        textView.setText(this.formatValue(category, calories));
        textView.setTextColor(this.getBubbleColor(category));
        textView.setGravity(17);
        relativeLayout.addView(textView);
    }

    /**
     * Above 1000 calories it shows thousands with one decimal, so 1534 gives 1.5k plus the unit.
     * Otherwise the value is truncated, so 850.7 gives 850 and the unit. Locale.US keeps a dot as
     * the decimal separator.
     */
    private String formatValue(final int category, final float calories) {
        if (calories > 1000.0f) {
            return String.format(Locale.US, "%.1fk%s", calories / 1000.0f, this.getResources().getString(R.string.i_Unit_Cal));
        }
        return String.format(Locale.US, "%d %s", (int)calories, this.getResources().getString(R.string.i_Unit_Cal));
    }

    /**
     * Scans every record for this column's window. Each match with positive calories is added to a
     * category sum and, up to the cap, to the bubbles as a ChartBounds holding calories in
     * minValue, distance in maxValue, category in startIndex and trailType in endIndex. An empty
     * or null record list leaves the DayStat as the caller reset it, including total.
     */
    private void collectBubbles(final long beginTime, final long endTime, final DayStat bsm) {
        final ArrayList<SportRecord> records = this.bubbleRecords;
        if (records != null && records.size() > 0) {
            LogUtil.logInfo(CloudMainSportBaseView.logTag, "ArrTSIMBubble.size() is " + this.bubbleRecords.size());
            int bubbleCount = 0;
            for (int i = 0; i < this.bubbleRecords.size(); ++i) {
                final SportRecord tsim = this.bubbleRecords.get(i);
                final long startTime = tsim.startTime;
                if (startTime >= beginTime && startTime <= endTime && tsim.totalCalories > 0.0f) {
                    ++bubbleCount;
                    LogUtil.logInfo(CloudMainSportBaseView.logTag, "tsim cal is " + tsim.totalCalories);
                    final ChartBounds chartBounds = new ChartBounds();
                    chartBounds.minValue = tsim.totalCalories;
                    chartBounds.maxValue = tsim.totalDistance;
                    // The checks run in order, so a record matching several groups lands in the
                    // first: 3, then 1, then 2, then 0. A record matching none still becomes a
                    // bubble but adds nothing to the sums, so it is left out of total.
                    if (ClingCommonUtil.isRecordCode9001Group(tsim)) {
                        bsm.calories3 += tsim.totalCalories;
                        bsm.distance3 += tsim.totalDistance;
                        chartBounds.startIndex = 3;
                    }
                    else if (ClingCommonUtil.isCode9006or9007(tsim)) {
                        bsm.calories1 += tsim.totalCalories;
                        bsm.distance1 += tsim.totalDistance;
                        chartBounds.startIndex = 1;
                    }
                    else if (ClingCommonUtil.isCode9016(tsim)) {
                        bsm.calories2 += tsim.totalCalories;
                        bsm.distance2 += tsim.totalDistance;
                        chartBounds.startIndex = 2;
                    }
                    else if (ClingCommonUtil.isOtherType(tsim)) {
                        bsm.calories0 += tsim.totalCalories;
                        bsm.distance0 += tsim.totalDistance;
                        chartBounds.startIndex = 0;
                    }
                    chartBounds.endIndex = tsim.trailType;
                    // The category sums above are already updated at this point, so records past
                    // the sixth still count toward total even though they are not drawn.
                    if (this.displayMode != 2) {
                        // outside the year view at most six bubbles are kept per column
                        if (bubbleCount > 6) {
                            continue;
                        }
                        LogUtil.logInfo(CloudMainSportBaseView.logTag, "bubblebegintime %s", DateUtils.formatDateTimeMinutes(tsim.startTime));
                    }
                    bsm.bubbles.add(chartBounds);
                }
            }
            // reverse the bubble order
            final ArrayList list = new ArrayList();
            // Prepending each element reverses the list, so the last matching record in
            // bubbleRecords order is stacked first, at the bottom of the column.
            for (final Object bubble : bsm.bubbles) {
                list.add(0, bubble);
            }
            bsm.bubbles = list;
            // Totals are summed after all records, so the axis maximum and the labels see the
            // whole window.
            bsm.total = bsm.calories3 + bsm.calories1 + bsm.calories2 + bsm.calories0;
            bsm.totalDistance = bsm.distance3 + bsm.distance1 + bsm.distance2 + bsm.distance0;
            LogUtil.logInfo(CloudMainSportBaseView.logTag, "bsm.arrBubbles.size():" + bsm.bubbles.size());
        }
    }

    /**
     * Categories 1 to 3 get their own colours; 0 and any other value keep the default colour
     * resource.
     */
    private int getBubbleColor(final int category) {
        int color = this.getResources().getColor(2131099741);
        switch (category) {
            case 1: {
                color = this.getResources().getColor(R.color.fontBubbleGreen);
                break;
            }
            case 2: {
                color = this.getResources().getColor(R.color.fontYellow);
                break;
            }
            case 3: {
                color = this.getResources().getColor(R.color.fontGreen);
                break;
            }
        }
        return color;
    }
}
