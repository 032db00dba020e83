/*
 * A touch-driven chart view for activity data. Callers set the sport type, range type, day, time
 * range or milestones, and colors through the setters, then call refresh(), which clears
 * chartContainer and rebuilds the chart. drawChart gathers the values: pace milestones for
 * sportType 14, otherwise bucketed lists from ClingCommonUtil. It then works out the bucket size,
 * labels, an optional goal series and the axis limits, and places a new GraphicalView built by a
 * ChartBuilder. That builder stays in chartRenderer and is shared with moveFlag, setupXLabels and
 * getFlagCenterXPos, which read its margins and map screen x positions to data indices. Touches
 * move the flag over the chart to show the time and value at that point, but only after a chart
 * has been drawn.
 */
package com.tortavia.cling.baseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.AddressModel;
import app.model2.SportRecord;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ChartBuilder;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import chartmodel.SeriesCollection;
import app.chart.BarGraph;
import app.chart.renderer.SeriesRenderer;

import com.tortavia.cling.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import java.util.ArrayList;

public class ClingChartView extends RelativeLayout {

    private final String logTag = ClingChartView.class.getSimpleName();
    View rootView;

    RelativeLayout chartContainer;
    RelativeLayout xLabelContainer;
    RelativeLayout chartLayout;
    TextView upperLabel1;
    TextView upperLabel2;
    TextView lowerLabel1;
    TextView lowerLabel2;
    TextView xStartLabel1;
    TextView xStartLabel2;

    TextView valueText;
    TextView valueSubText;

    /**
     * Positioned by moveFlag through its leftMargin and shown or hidden there.
     */
    SportChartFlagView flagView;

    // 0 day, 1 week, 2 month, 3 year, 4 custom time range
    private int rangeType = 0;
    // 14 is the pace chart
    private int sportType = 2;
    Context context;

    /**
     * Built anew by each drawChart and null until the first draw; moveFlag and getFlagCenterXPos
     * check it before reading margins.
     */
    ChartBuilder chartRenderer = null;
    /**
     * Last x position the flag was placed at, in pixels; -1 means never, so drawChart restores the
     * flag only after it has been placed once.
     */
    private float touchX = -1;
    /**
     * Start of the selected day in seconds, as normalized by setDayTime.
     */
    private long dayTime;
    /**
     * True charts the pace of each milestone, false converts it to speed; set from the pace type
     * in setMilestones.
     */
    private boolean paceOrSpeed = true;
    private int paceType = 0;
    private int labelColor = Color.WHITE;
    private boolean labelsEnabled = true;
    private boolean showLowerLabels = false;
    private boolean showUpperLabels = true;

    private boolean tempBody = false;

    /**
     * Custom range bounds in seconds, used when rangeType is 4; drawChart rounds and widens them
     * in place.
     */
    private long startTime;
    private long endTime;

    /**
     * List of AddressModel entries; getPaceData skips the first entry and charts the pace of each
     * later one.
     */
    private ArrayList milestones;

    public ClingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(logTag);
        this.context = context;

        // Inflated without a parent, then attached with addView at the end of the constructor.
        LayoutInflater li = LayoutInflater.from(context);
        rootView = li.inflate(R.layout.bar_chart_view, null);
        chartContainer = (RelativeLayout) rootView.findViewById(R.id.chartContainer);
        xLabelContainer = (RelativeLayout) rootView.findViewById(R.id.xLabelContainer);
        chartLayout = (RelativeLayout) rootView.findViewById(R.id.chartLayout);
        upperLabel1 = (TextView) rootView.findViewById(R.id.text_upperXLabel1);
        upperLabel2 = (TextView) rootView.findViewById(R.id.text_upperXLabel2);
        lowerLabel1 = (TextView) rootView.findViewById(R.id.text_lowerXLabel1);
        lowerLabel2 = (TextView) rootView.findViewById(R.id.text_lowerXLabel2);
        // Lower labels stay hidden until setLowerLabelsVisible or updateUpperLabels shows them;
        // x-start labels are shown only through their own setters.
        lowerLabel1.setVisibility(GONE);
        lowerLabel2.setVisibility(GONE);

        xStartLabel1 = (TextView) rootView.findViewById(R.id.text_xStartLabel1);
        xStartLabel2 = (TextView) rootView.findViewById(R.id.text_xStartLabel2);
        xStartLabel1.setVisibility(GONE);
        xStartLabel2.setVisibility(GONE);

        valueText = (TextView) rootView.findViewById(R.id.text_value);
        valueSubText = (TextView) rootView.findViewById(R.id.text_valuesubtext);

        flagView = (SportChartFlagView) rootView.findViewById(R.id.flagview);

        // The listener sits on the inflated root, so a touch anywhere over the chart area moves
        // the flag.
        rootView.setOnTouchListener(touchListener);

        this.addView(rootView);
    }

    /**
     * When false, moveFlag hides the flag instead of moving it.
     */
    private boolean touchEnabled = true;

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * Controls whether week and month charts use goal values and whether the renderer shows
     * markers.
     */
    private boolean goalEnabled = true;

    public void setGoalEnabled(boolean enabled) {
        goalEnabled = enabled;
    }

    /**
     * Returning true consumes every event, which keeps the following MOVE events arriving; DOWN
     * and MOVE reposition the flag, while UP and other actions leave it where it is.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                moveFlag(event.getX());
            }
            return true;
        }
    };

    /**
     * Returns the horizontal middle of the plot area between the renderer's margins; for example,
     * width 1080 with margins 60 and 40 gives (1080-60-40)/2+60 = 550. Before the first draw it
     * falls back to half the screen width.
     */
    private float getFlagCenterXPos() {
        float flagcenter = DeviceState.getInstance().displayMetrics.widthPixels / 2;

        if (chartRenderer != null) {
            flagcenter = (DeviceState.getInstance().displayMetrics.widthPixels - chartRenderer.getLeftMargin() - chartRenderer.getRightMargin()) / 2.0F + chartRenderer.getLeftMargin();
        }

        return flagcenter;
    }

    /**
     * Builds one goal value per day of the current week or month so far, plus an entry at index 0
     * for the day before the period starts, stepping 86400 seconds per day. For example,
     * goalLength 3 gives 4 entries. Only rangeType 1 and 2 allocate the array, and drawChart calls
     * this only for those.
     */
    private double[] getGoalDataset() {
        int goalLength = 0;
        double goalValueBase;
        long initLabelDate = 0;

        double[] dailygoals = null;

        if (rangeType == 1) {
            goalLength = DateUtils.getWeekdayOrToday(dayTime);
            dailygoals = new double[goalLength + 1];
            initLabelDate = DateUtils.getSundayStartSeconds(dayTime);

        } else if (rangeType == 2) {
            goalLength = DateUtils.getCurrentDayOfMonth(dayTime);
            dailygoals = new double[goalLength + 1];
            initLabelDate = DateUtils.getMonthStartSeconds(dayTime);
        }

        goalValueBase = ClingCommonUtil.getStatValue(sportType, (initLabelDate - 86400));
        dailygoals[0] = goalValueBase;
        for (int idx = 0; idx < goalLength; ++idx) {
            goalValueBase = ClingCommonUtil.getStatValue(sportType, (idx * 86400 + initLabelDate));
            dailygoals[idx + 1] = goalValueBase;
        }

        return dailygoals;
    }

    /**
     * Returns early when there is no data; because chartContainer is cleared first, the view is
     * then left without a chart.
     */
    private void drawChart() {
        double[] chartDatas;
        double[] goaldatas = null;
        String[] chartLabels;
        ArrayList listSpeed = null;
        int minuteVal = 15;

        rootView.setBackgroundResource(ClingCommonUtil.getChartBackgroundRes(sportType));

        chartContainer.removeAllViews();

        // Pace chart: one value per milestone after the first, with at least 21 numbered label
        // slots so short runs keep a fixed width.
        if (sportType == 14) {
            chartDatas = getPaceData();
            if (chartDatas == null || chartDatas.length <= 0) {
                return;
            }

            int dataSize = chartDatas.length;
            LogUtil.logInfo(logTag, "dataSize is " + dataSize);

            int labelsize = dataSize;
            for (int idx = 0; idx < dataSize; ++idx) {
                LogUtil.logInfo(logTag, "mDatas[%d] is %f", idx, chartDatas[idx]);
            }

            if (labelsize < 21) {
                labelsize = 21;
            }
            chartLabels = new String[labelsize];
            for (int idx = 0; idx < labelsize; ++idx) {
                chartLabels[idx] = String.valueOf(idx + 1);
            }

            minuteVal = 15;
        } else {
            // Bucket size in minutes. Custom ranges under 8 hours use 1 minute and longer ones use
            // span*5/86400, so a 48-hour span gives 172800*5/86400 = 10.
            if (rangeType == 4) {
                if ((endTime - startTime) < 28800) {
                    minuteVal = 1;
                } else {
                    minuteVal = (int) ((endTime - startTime) * 5 / 86400);
                }
            } else {
                if (sportType == 2 || sportType == 1 || sportType == 0
                        || sportType == 6
                        || sportType == 9 || sportType == 15) {
                    minuteVal = 5;
                } else {
                    minuteVal = 15;
                }
            }

            // Portrait screens double the bucket size, which halves the number of buckets.
            if (DisplayUtils.getScreenWidth() < DisplayUtils.getScreenHeight()) {
                minuteVal = minuteVal * 2;
            }

            // Rounds endTime up so the span is a whole number of buckets; for example, start 0,
            // end 1000 and 300 s buckets give 1000 % 300 = 100, so end becomes 1200.
            if ((endTime - startTime) % (minuteVal * 60) != 0) {
                endTime = (endTime - (endTime - startTime) % (minuteVal * 60) + minuteVal * 60);
            }

            // An odd bucket count leaves half the span off a bucket boundary, so both ends move
            // out by half a bucket. The count becomes even and the middle lands on a boundary; for
            // example, a span of 900 with 300 s buckets becomes 1200.
            if ((((startTime + endTime) / 2 - startTime) % (minuteVal * 60)) > 0) {
                startTime = startTime - minuteVal * 30;
                endTime = endTime + minuteVal * 30;
            }

            ArrayList dbList;
            if (rangeType == 4) {
                // Falls back to a 24-hour window centered on the day start.
                if (startTime < 1388505600 || endTime < 1388505600) { // 2014-01-01
                    // 00:00 UTC+8
                    startTime = dayTime - 12 * 60 * 60;
                    endTime = dayTime + 12 * 60 * 60;
                }

                dbList = ClingCommonUtil.queryDbList(startTime, endTime);
                int intrvl = minuteVal;
                boolean roundAvail = sportType == 2;
                boolean aggreg = sportType == 2 ||
                        sportType == 1 || sportType == 6 || sportType == 9 || sportType == 15;
                boolean addTempBaseVal = true;
                listSpeed = ClingCommonUtil.buildChartList(sportType, dayTime, intrvl, roundAvail, aggreg, addTempBaseVal, dbList, tempBody);
            } else {
                listSpeed = ClingCommonUtil.buildChartByType(sportType, DateUtils.getDayBeginSeconds(dayTime), rangeType, minuteVal, tempBody);
            }
            if (listSpeed != null && listSpeed.size() > 0) {
                // Caps the data at one day of buckets, for example 1440/5 = 288, even if the list
                // is longer.
                int dataSize = Math.min(listSpeed.size(), 1440 / minuteVal);
                chartDatas = new double[dataSize];
                for (int idx = 0; idx < dataSize; ++idx) {
                    // Each element goes through its string form, so it must print as a number that
                    // Double.parseDouble accepts.
                    String number = listSpeed.get(idx).toString();

                    chartDatas[idx] = Double.parseDouble(number);
                }

                // Custom ranges get 5 labels at the quarter points of the span, day ranges get 25
                // hour labels from 0 to 24, and other ranges get one label per data point.
                int datalabelsize = dataSize;
                if (rangeType == 4) {
                    datalabelsize = 5;
                } else if (rangeType == 0) {
                    datalabelsize = 25;
                }

                chartLabels = new String[datalabelsize];

                for (int idx = 0; idx < datalabelsize; ++idx) {
                    if (rangeType == 1) {
                        chartLabels[idx] = TimeFormat.getWeekdayName(idx + 1);
                    } else if (rangeType == 3) {
                        chartLabels[idx] = TimeFormat.getMonthNameByIndex(idx);
                    }

                    if (rangeType == 2) {
                        chartLabels[idx] = String.format("%d", idx + 1);
                    } else if (rangeType == 0) {
                        if (sportType == 2) {
                            // sportType 2 day charts start at noon: index 0 shows 12 and index 12
                            // shows 0; moveFlag shifts its base time back half a day to match.
                            chartLabels[idx] = String.format("%d", (idx + 12) % 24);
                        } else {
                            chartLabels[idx] = String.format("%d", idx);
                        }

                    } else if (rangeType == 4) {
                        // Indexes 0 to 4 map to start, start+span/4 and so on, up to end.
                        chartLabels[idx] = DateUtils.formatHourMinute(startTime + (long) (idx * ((endTime - startTime) * 1.0 / 4.0)));
                    }
                }

            } else {
                return;
            }

        }

        // The largest data value sets the headline text and also the axis maximum, unless a goal
        // value is higher.
        double max_value = ClingCommonUtil.maxOfArray(chartDatas);
        updateValueText(sportType, max_value);
        // Goal values count toward the maximum, so goals above all the data still fit on the axis.
        if (goalEnabled && (rangeType == 1 || rangeType == 2)) {
            if (sportType == 4 || sportType == 3 ||
                    sportType == 5 || sportType == 2 || sportType == 14) {
                goaldatas = getGoalDataset();
                double maxcalgoal = ClingCommonUtil.maxOfArray(goaldatas);

                if (maxcalgoal > max_value) {
                    max_value = maxcalgoal;
                }

            }
        }

        chartRenderer = new ChartBuilder(sportType);

        // The stored x-label font size is passed in as the gap size.
        chartRenderer.setGapSize(xLabelFontSize);
        chartRenderer.setBackgroundColor(labelColor);

        // graphWidth is the number of intervals on the x axis. It is labels minus one for pace,
        // week, month and year, buckets in the span for custom, and 1440/minuteVal for day, for
        // example 288 at 5 minutes.
        if (sportType == 14) {
            if (chartLabels.length <= 21) {
                chartRenderer.graphWidth = 20;
            } else {
                chartRenderer.graphWidth = chartLabels.length - 1;
            }
        } else if (rangeType == 4) {
            chartRenderer.stepScale = minuteVal * 60;
            chartRenderer.graphWidth = (int) (((endTime - startTime) / 60.0) / minuteVal);
        } else if (rangeType == 0 && sportType != 14) {
            chartRenderer.graphWidth = 1440 / minuteVal;
        } else {
            chartRenderer.graphWidth = chartLabels.length - 1;
        }

        // Only positive values from setYRange are applied, as paddings; zero keeps the renderer's
        // default.
        if (yMin > 0) {
            chartRenderer.paddingLeft = (int) yMin;
        }
        if (yMax > 0) {
            chartRenderer.paddingRight = (int) yMax;
        }

        chartRenderer.displayMode = rangeType;
        chartRenderer.primaryColor = ClingCommonUtil.getColorByType(sportType);
        chartRenderer.secondaryColor = ClingCommonUtil.getSecondaryColorByType(sportType);

        double normalizedMax = ClingCommonUtil.computeAxisMax(chartRenderer.seriesType, chartRenderer.displayMode, max_value, paceType);
        double base = ClingCommonUtil.getDefaultBase(chartRenderer.seriesType, chartRenderer.displayMode, 0.0);

        // Keeps the axis range positive; for example, base 0 and a computed max of 0 give 5.
        if (normalizedMax <= base) {
            normalizedMax = base + 5;
        }

        // cellWidth holds the axis maximum, and updateUpperLabels reads both fields, so it must
        // run after these assignments.
        chartRenderer.minValue = (float) base;
        chartRenderer.cellWidth = (float) normalizedMax;

        updateUpperLabels(sportType, rangeType);

        // Pace charts skip the custom x-label row.
        if (sportType != 14) {
            setupXLabels(chartLabels);
        }

        chartRenderer.setShowMarkers(goalEnabled);
        SeriesRenderer mRenderer = chartRenderer.buildSimpleRenderer(chartLabels, base, normalizedMax);

        GraphicalView chartView = null;

        // These types draw as a line chart. Week and month charts with goals for types 4, 3, 5 and
        // 2 combine bars with a line, and all others, including pace, are stacked bars.
        if (sportType == 0 || sportType == 1
                || sportType == 9
                || sportType == 6
                || sportType == 15) {
            SeriesCollection chartSeries = chartRenderer.createSeriesFromValues(chartDatas);
            chartView = ChartFactory.getLineChartView(context, chartSeries, mRenderer);

        } else {
            if (goalEnabled && (rangeType == 1 || rangeType == 2)
                    && (sportType == 4 || sportType == 3 ||
                    sportType == 5 || sportType == 2)) {
                // There is one renderer type per series in order, so createSeries must yield three
                // series, with the last drawn as a line.
                String[] chartTypes = new String[]{"Bar", "Bar", "Line"};
                SeriesCollection chartSeries = chartRenderer.createSeries(chartDatas, goaldatas);
                chartView = ChartFactory.getCombinedXYChartView(context, chartSeries, mRenderer, chartTypes);
            } else {
                SeriesCollection chartSeries = chartRenderer.createSeriesFromValues(chartDatas);
                chartView = ChartFactory.getBarChartView(context, chartSeries, mRenderer, BarGraph.Type.STACKED);

            }
        }

        chartContainer.addView(chartView);
        // The cast requires this view to be created with an Activity context.
        chartRenderer.startAnimation((Activity) context, chartView, chartDatas, goaldatas, 500L);

        // Restores the flag at the last touched position, now read against the new renderer's
        // data.
        if (touchX >= 0) {
            moveFlag(touchX);
        }
    }

    /**
     * Returns one value per milestone after the first, or null when there are fewer than two. In
     * speed mode the value is 3600/pace, for example pace 1200 gives 3.0; a pace of 0 or of 2400
     * or more gives 0.
     */
    private double[] getPaceData() {
        double[] mDatas = null;
        if (milestones != null && milestones.size() > 1) {
            mDatas = new double[milestones.size() - 1];

            for (int idx = 0; idx < milestones.size() - 1; ++idx) {
                AddressModel camt = (AddressModel) milestones.get(idx + 1);
                if (paceOrSpeed) {
                    mDatas[idx] = camt.pace;
                    if (ClingCommonUtil.isMetricUnit()) {
                        mDatas[idx] = DisplayUtils.convertPaceToImperial(camt.pace);
                    }
                } else {
                    double speed = 0;
                    if (camt.pace > 0) {
                        speed = 3600.0 / camt.pace;
                    } else {
                        speed = 0;
                    }

                    if (camt.pace < 2400) {
                        mDatas[idx] = speed;
                        if (ClingCommonUtil.isMetricUnit()) {
                            mDatas[idx] = DisplayUtils.convertSpeedToImperial(mDatas[idx]);
                        }
                    } else {
                        mDatas[idx] = 0;
                        if (ClingCommonUtil.isMetricUnit()) {
                            mDatas[idx] = DisplayUtils.convertSpeedToImperial(mDatas[idx]);
                        }
                    }
                }
            }
        }

        return mDatas;
    }

    /**
     * Clamps pos into the plot area, moves the flag there and shows the time and value of the
     * bucket under it; if touch is disabled or nothing has been drawn, it hides the flag instead.
     */
    private void moveFlag(float pos) {
        if (touchEnabled && chartRenderer != null && flagView != null) {
            flagView.setVisibility(VISIBLE);
            if (pos > DeviceState.getInstance().displayMetrics.widthPixels - chartRenderer.getRightMargin()) {
                pos = DeviceState.getInstance().displayMetrics.widthPixels - chartRenderer.getRightMargin();
            }

            if (pos < chartRenderer.getLeftMargin()) {
                pos = chartRenderer.getLeftMargin();
            }

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) flagView.getLayoutParams();
            // Offsets by the flag's own left space so that its marker, not its left edge, lands at
            // pos.
            rlp.leftMargin = (int) pos - flagView.getFlagSpaceLeft();
            flagView.setLayoutParams(rlp);

            // The flag switches orientation at the middle of the plot area.
            if (pos >= getFlagCenterXPos()) {
                flagView.setPos(false);
            } else {
                flagView.setPos(true);
            }

            touchX = pos;
            int dataidx = chartRenderer.pixelToIndex(pos);
            double val = chartRenderer.getValue(dataidx);
            int unitnames;
            String desc;
            // sportType 2 day and custom values are levels: an integer part of 3 or more is high,
            // 2 is medium, 1 is low, and anything else gives empty text.
            if ((rangeType == 0 || rangeType == 4) && sportType == 2) {
                if ((int) val >= 3) {
                    unitnames = R.string.bodycondition_high;

                } else if ((int) val == 2) {
                    unitnames = R.string.bodycondition_medium;

                } else if ((int) val == 1) {
                    unitnames = R.string.bodycondition_low;
                } else {
                    unitnames = -1;
                }
                if (unitnames == -1) {
                    desc = "";
                } else {
                    desc = getResources().getString(unitnames);
                }
            } else {
                desc = ClingCommonUtil.formatValueString(sportType, val);
            }

            // Time of index 0 is the day start by default, startTime for custom ranges, and noon
            // of the previous day for sportType 2 day charts, matching their noon-first labels.
            long baseTimeInSeconds = DateUtils.getDayBeginSeconds(dayTime);
            if (rangeType == 4) {
                baseTimeInSeconds = startTime;
            } else if ((rangeType == 0) && (sportType == 2)) {
                baseTimeInSeconds = baseTimeInSeconds - 86400 / 2;
            }

            String lab = chartRenderer.formatLabel(dataidx, baseTimeInSeconds, rangeType);
            flagView.setStyledText(lab, desc);

        } else {
            if (flagView != null) {
                flagView.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets the title and, when values are shown, the formatted maximum. sportType 2 day charts
     * never show the number, and INVISIBLE rather than GONE keeps the subtext's space.
     */
    private void updateValueText(int sporttype, double val) {
        valueText.setText(ClingCommonUtil.getValueTitle(sporttype, rangeType));
        if (showValues && (sporttype != 2 || rangeType != 0)) {
            SpannableStringBuilder ssb = ClingCommonUtil.formatSpannableString(
                    ClingCommonUtil.formatValueString(sporttype, val), 9, Color.WHITE);
            valueSubText.setText(ssb);
            valueSubText.setVisibility(VISIBLE);
        } else {
            valueSubText.setVisibility(INVISIBLE);
        }

    }

    /**
     * The first label shows the axis maximum and the second the midpoint between base and maximum;
     * for example, base 0 and max 100 give 100 and 50. sportType 2 day and custom charts skip this
     * and hide all four labels.
     */
    private void updateUpperLabels(int sporttype, int daytype) {
        if (labelsEnabled && (showLowerLabels || showUpperLabels)
                && !(sporttype == 2 && (daytype == 0 || daytype == 4))) {
            SpannableStringBuilder ssb = ClingCommonUtil.formatSpannableString(
                    ClingCommonUtil.formatValueByType(sporttype, chartRenderer.cellWidth, paceType), 9, Color.WHITE);

            SpannableStringBuilder ssb2 = ClingCommonUtil.formatSpannableString(
                    ClingCommonUtil.formatValueByType(sporttype, (chartRenderer.cellWidth + chartRenderer.minValue) / 2F, paceType), 9, Color.WHITE);
            if (showLowerLabels) {
                lowerLabel1.setText(ssb);
                lowerLabel2.setText(ssb2);

                lowerLabel1.setVisibility(VISIBLE);
                lowerLabel2.setVisibility(VISIBLE);
            }

            if (showUpperLabels) {
                upperLabel1.setText(ssb);
                upperLabel2.setText(ssb2);

                upperLabel1.setVisibility(VISIBLE);
                upperLabel2.setVisibility(VISIBLE);
            }
        } else {
            upperLabel1.setVisibility(GONE);
            upperLabel2.setVisibility(GONE);
            lowerLabel1.setVisibility(GONE);
            lowerLabel2.setVisibility(GONE);
        }
    }

    /**
     * Places the flag at the center of the plot area.
     */
    public void refreshFlagPosition() {
        moveFlag(getFlagCenterXPos());
    }

    /**
     * Values are read at the next draw; non-positive ones leave the renderer paddings unchanged.
     */
    public void setYRange(float min, float max) {
        yMin = min;
        yMax = max;
    }

    private float yMin = 0;
    private float yMax = 0;

    /**
     * Clamps the end to the current time and keeps the start as given.
     */
    public void setTimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        long nowSeconds = DateUtils.getNowSeconds();
        if (this.endTime > nowSeconds) {
            this.endTime = nowSeconds;
        }
    }

    /**
     * Switches the view to the pace chart (sportType 14) even when it returns early. With no
     * milestones, it builds a two-entry list from the sport's average pace when distance and pace
     * are positive; otherwise it keeps the previous milestones.
     */
    public void setMilestones(ArrayList mlt, int pacety, SportRecord sport) {
        sportType = 14;
        this.paceType = pacety;

        paceOrSpeed = ClingCommonUtil.isNotInSpecialCodes(pacety);

        LogUtil.logInfo(logTag, "mbPaceOrSpeed is " + paceOrSpeed);
        ArrayList tmpMilestone = mlt;

        if (tmpMilestone != null && tmpMilestone.size() > 0) {
            LogUtil.logInfo(logTag, "paceview marrlistMilestone size is " + tmpMilestone.size());

            for (Object object : tmpMilestone) {
                AddressModel camt = (AddressModel) object;
                LogUtil.logInfo(logTag, "paceview marrlistMilestone cam is " + camt.toString());
            }
        } else {
            if (sport == null || !(sport.totalDistance > 0) || !(sport.pace > 0)) {
                return;
            }

            tmpMilestone = new ArrayList();
            AddressModel pnt = new AddressModel();
            // getPaceData skips this first entry, so only the average pace is charted.
            pnt.pace = 40 * 60;
            tmpMilestone.add(pnt);
            pnt = new AddressModel();
            pnt.pace = (long) sport.pace;
            tmpMilestone.add(pnt);
        }

        milestones = tmpMilestone;
    }

    /**
     * Calling this after setMilestones replaces sportType 14 with the given type.
     */
    public void setChartType(int type, int intervalType) {
        sportType = type;
        rangeType = intervalType;
    }

    public void refresh() {
        drawChart();
    }

    /**
     * Adds one label view per visible tick. Each slot is as wide as the tick spacing and shifted
     * left by half a slot, so the text is centered on its tick.
     */
    private void setupXLabels(String[] chartLabels) {
        RelativeLayout xlabelcontainer = xLabelContainer;

        if (!showXLabelLayout || chartLabels == null || chartLabels.length <= 1) {
            xlabelcontainer.setVisibility(GONE);
            return;
        }

        xlabelcontainer.removeAllViews();
        xlabelcontainer.setVisibility(VISIBLE);

        // Tick spacing is the plot width divided by the number of gaps, for example 1000 px over
        // 25 labels gives 24 gaps.
        float btnwith = (DeviceState.getInstance().displayMetrics.widthPixels - chartRenderer.getLeftMargin() - chartRenderer.getRightMargin()) / (chartLabels.length - 1);
        float btnstpos = chartRenderer.getLeftMargin() - btnwith / 2;

        for (int idx = 0; idx < chartLabels.length; ++idx) {
            if (sportType == 14) {
                // Pace shows the first slot and every fifth one, indexes 0, 4, 9 and 14, so labels
                // 1, 5, 10 and 15.
                if (!(idx == 0 || (idx + 1) % 5 == 0)) {
                    continue;
                }
            } else {
                if ((rangeType == 0)) {
                    // Day shows every sixth hour label: 0, 6, 12, 18 and 24.
                    if (idx % 6 != 0) {
                        continue;
                    }
                } else if (rangeType == 4) {
                    // every label of a custom range is shown
                } else if (rangeType == 2) {
                    // Month shows indexes 0, 9 and 19 (days 1, 10 and 20) and always the last
                    // label; week, year and custom show every label.
                    if ((!(idx == 0 || idx % 10 == 9) || idx > 20) && idx != chartLabels.length - 1) {
                        continue;
                    }

                }
            }

            RelativeLayout.LayoutParams scaleParams = new RelativeLayout.LayoutParams((int) btnwith, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int leftmargin = (int) ((btnwith) * idx + btnstpos);
            scaleParams.leftMargin = leftmargin;
            // A label that would pass the right screen edge gets the overflow as a negative right
            // margin.
            if (scaleParams.leftMargin + btnwith > DeviceState.getInstance().displayMetrics.widthPixels) {
                scaleParams.rightMargin = (int) (DeviceState.getInstance().displayMetrics.widthPixels - (leftmargin + btnwith));
            }

            ClingTimeScaleView timescold = new ClingTimeScaleView(context, null);
            timescold.setDotColor(labelColor);
            timescold.setLayoutParams(scaleParams);
            timescold.setTimeText(chartLabels[idx]);
            timescold.setTimeTextColor(labelColor);
            xlabelcontainer.addView(timescold);
        }
    }

    private boolean showValues = false;
    private boolean showXLabelLayout = true;
    private float xLabelFontSize;

    /**
     * Also sets the flag read by updateValueText, so the next draw follows this choice.
     */
    public void setValuesVisible(boolean show) {
        showValues = show;
        int visibility = show ? VISIBLE : GONE;
        valueText.setVisibility(visibility);
        valueSubText.setVisibility(visibility);
    }

    public void setXLabelLayoutVisible(boolean show) {
        // Also stored, because setupXLabels hides the container again on each draw while this is
        // false.
        showXLabelLayout = show;
        int visibility = show ? VISIBLE : GONE;
        xLabelContainer.setVisibility(visibility);
    }

    /**
     * Applies at once to the text labels; the stored color reaches the x-label views and the
     * renderer only at the next draw.
     */
    public void setLableColor(int color) {
        valueText.setTextColor(color);
        valueSubText.setTextColor(color);
        upperLabel1.setTextColor(color);
        upperLabel2.setTextColor(color);
        lowerLabel1.setTextColor(color);
        lowerLabel2.setTextColor(color);

        xStartLabel1.setTextColor(color);
        xStartLabel2.setTextColor(color);

        labelColor = color;
    }

    public void setLineColor(int color) {
        View linest = rootView.findViewById(R.id.linet1);
        View linempt = rootView.findViewById(R.id.linemt);
        View linesb = rootView.findViewById(R.id.lineb);
        linest.setBackgroundColor(color);
        linempt.setBackgroundColor(color);
        linesb.setBackgroundColor(color);
    }

    public void setXLabelLayoutVisibility(int visibility) {
        xLabelContainer.setVisibility(visibility);
    }

    public void setFlagViewTopMargin(int px) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) flagView.getLayoutParams();
        rlp.topMargin = px;
        flagView.setLayoutParams(rlp);
    }

    public void setChartLayoutTopMargin(int px) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) chartLayout.getLayoutParams();
        rlp.topMargin = px;
        chartLayout.setLayoutParams(rlp);
    }

    /**
     * Toggles only the upper labels here, while the stored flag also gates both label pairs in
     * updateUpperLabels.
     */
    public void setLabelsEnabled(boolean enabled) {
        labelsEnabled = enabled;
        int visi = enabled ? VISIBLE : GONE;
        upperLabel1.setVisibility(visi);
        upperLabel2.setVisibility(visi);
    }

    public void setChartXLabelFontSize(float fsize) {
        xLabelFontSize = fsize;
    }

    public void setXStartLabels(int strid) {
        xStartLabel1.setText(strid);
        xStartLabel2.setText(strid);
    }

    public void setUpperLabelsVisible(boolean show) {
        showUpperLabels = show;
        int visibility = show ? VISIBLE : GONE;
        upperLabel1.setVisibility(visibility);
        upperLabel2.setVisibility(visibility);
    }

    public void setLowerLabelsVisible(boolean show) {
        showLowerLabels = show;
        int visibility = show ? VISIBLE : GONE;
        lowerLabel1.setVisibility(visibility);
        lowerLabel2.setVisibility(visibility);
    }

    /**
     * Stored as the start of that day, so any time within the day selects the same charts.
     */
    public void setDayTime(long time) {
        dayTime = DateUtils.getDayBeginSeconds(time);
    }

    /**
     * Passed to the list builders at the next draw.
     */
    public void setTempBody(boolean temp) {
        tempBody = temp;
    }

    public void setXStartLabelTopMargin(int px) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) xStartLabel1.getLayoutParams();
        rlp.topMargin = px;
        xStartLabel1.setLayoutParams(rlp);

        rlp = (RelativeLayout.LayoutParams) xStartLabel2.getLayoutParams();
        rlp.topMargin = px;
        xStartLabel2.setLayoutParams(rlp);
    }

    public void setChartTopMargin(int px) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) chartContainer.getLayoutParams();
        rlp.topMargin = px;
        chartContainer.setLayoutParams(rlp);
    }

    public void setChartBottomMargin(int px) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) chartContainer.getLayoutParams();
        rlp.bottomMargin = px;
        chartContainer.setLayoutParams(rlp);
    }

    public void setXStartLabelTextSize(float size) {
        xStartLabel1.setTextSize(size);
        xStartLabel2.setTextSize(size);
    }

    public void setXStartLabel1Visible(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        xStartLabel1.setVisibility(visibility);
    }

    public void setXStartLabel2Visible(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        xStartLabel2.setVisibility(visibility);
    }

    public void setYLabelTextSize(float size) {
        lowerLabel1.setTextSize(size);
        lowerLabel2.setTextSize(size);

        upperLabel1.setTextSize(size);
        upperLabel2.setTextSize(size);
    }

    /**
     * Applies the same bottom margin to the bottom line and to the inner line.
     */
    public void setBottomLineBottomMargin(int px) {
        View v = rootView.findViewById(R.id.lineb);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        rlp.bottomMargin = px;
        v.setLayoutParams(rlp);

        v = rootView.findViewById(R.id.lineinner);

        rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        rlp.bottomMargin = px;
        v.setLayoutParams(rlp);
    }
}
