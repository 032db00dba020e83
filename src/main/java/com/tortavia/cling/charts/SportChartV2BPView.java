/*
 * Draws a blood-pressure dot chart inside a RelativeLayout for one of four spans chosen by
 * timeType (0 a day, 1 seven days, 2 a month, 3 a year) and shows a flag with the values under the
 * user's finger. The constructor inflates the layout, adds a DotChartView to the chart container
 * and waits for the first global layout to record the view size. updateChart then loads data into
 * the shared mainList and subList, turns it into dot, grid-line and label configs, and hands them
 * to the DotChartView. Touch events map an x position to an index through xAxisMaxMetricNum and
 * axisStart, which updateChart and buildLabelAxis set, and getPointsAt looks that index up in the
 * same two lists. The margin, time-range and time-type setters only store values, so updateChart
 * has to run after them for a change to show.
 */
package com.tortavia.cling.charts;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.SportChartFlagView;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;
import app.health.model.BpDataModel;
import app.health.model.ChartLayoutConfig;
import app.health.model.ChartStyleConfig;
import app.health.model.PointConfig;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.TreeSet;

public class SportChartV2BPView extends RelativeLayout {
    private static final String TAG = SportChartV2BPView.class.getSimpleName();

    private View rootView;
    private Context context;
    private AttributeSet attrs;

    private RelativeLayout chartContainer;
    /**
     * Created in the constructor rather than taken from the layout; it draws the dot, line and
     * label sets built here.
     */
    private DotChartView dotChart;

    /**
     * Dot margins bound the grid lines, fix the height of the x-axis labels and give the flag's
     * bottom margin; they are separate from the axis margins.
     */
    private int dotMarginLeft = 0;
    private int dotMarginRight = 0;
    private int dotMarginTop = 0;
    private int dotMarginBottom = 0;

    /**
     * Axis margins bound the area where dots and labels are placed and, together with the screen
     * width, the range that touch x positions are mapped onto.
     */
    private int axisMarginLeft = 0;
    private int axisMarginRight = 0;
    private int axisMarginTop = 0;
    private int axisMarginBottom = 0;
    /**
     * Number of index slots across the x axis, set by buildLabelAxis for the current timeType
     * (minutes in the span, 7, days in the month, or 12) and read by xToIndex; it keeps its old
     * value until buildLabelAxis runs again.
     */
    private int xAxisMaxMetricNum;

    /**
     * When false, updateFlag hides the flag instead of filling it.
     */
    private boolean flagEnabled = true;

    private SportChartFlagView flagView;

    /**
     * Reference time in seconds; updateChart derives the day, week, month or year span from it.
     */
    private long startTime;
    private long endTime;
    private float lastXPos = -1;

    /**
     * Zero until the first global layout; the geometry builders read these, so anything built
     * before then works from a size of 0.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    private int timeType = 0;
    /**
     * The initial 0b1111 is also the value updateIfReady checks, so once setTimeType stores any
     * other colorType the layout-time draw is skipped.
     */
    private int colorType = 0b1111;

    /**
     * Time span in seconds that getPointsAt steps through by index; updateChart sets it for each
     * timeType and, in day mode, narrows it to the first and last main sample.
     */
    private long axisStart;
    private long axisEnd;
    /**
     * Main and sub BpDataModel series shared by updateChart, which refills them, and getPointsAt,
     * which searches them; in year mode they are replaced by monthly averages.
     */
    private ArrayList mainList = new ArrayList();
    private ArrayList subList = new ArrayList();

    /**
     * Down and move events move the flag to the touch x; returning true for every action claims
     * the gesture so its later move events keep arriving here.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    updateFlag(event.getX(), mainList, subList);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Maps each BpDataModel to a PointConfig: x is the sample's fraction of the xStart..xEnd span
     * scaled to the plot width, and y rises from the plot bottom by the value's fraction of
     * yMaxVal. Example: viewWidth 1080 with axis margins left 40 and right 80 gives a plot width
     * of 960, so a sample halfway through the span gets x = 480 + 40 = 520. viewHeight 600 with
     * top 20 and bottom 60 gives a plot height of 520, so bpValue 60 with yMaxVal 120 gives y =
     * 520 + 20 - 260 = 280.
     */
    private ArrayList buildBpPoints(int yMaxVal, ArrayList bpDataList, long xStart, long xEnd, int colorType, int timeType) {
        ArrayList dots = new ArrayList();
        int chartW = viewWidth - axisMarginLeft - axisMarginRight;
        int chartH = viewHeight - axisMarginTop - axisMarginBottom;
        DateUtils.getTodayBeginSeconds();
        for (BpDataModel model : (ArrayList<BpDataModel>) bpDataList) {
            PointConfig pcTarget = new PointConfig();

            float fXPercent = model.timestamp - xStart;
            fXPercent /= (xEnd - xStart);
            pcTarget.point.x = ((int) (fXPercent * chartW)) + axisMarginLeft;

            // The float cast avoids integer division, so values below yMaxVal still get their
            // share of the height instead of collapsing to 0.
            pcTarget.point.y = chartH + axisMarginTop - (int) (chartH * ((float) model.bpValue / yMaxVal));
            // paddingX carries the colour id picked from the model's level, and paddingY carries
            // the series flag passed in as colorType; updateChart passes 0 for the main series and
            // 1 for the sub series.
            pcTarget.paddingX = ClingCommonUtil.getColorIdByIndex(model.level);
            pcTarget.paddingY = colorType;

            dots.add(pcTarget);
        }

        return dots;
    }

    private ArrayList buildGridLines(int lines) {
        ArrayList lineList = new ArrayList();

        int viewW = viewWidth - dotMarginLeft - dotMarginRight;
        int viewH = viewHeight - dotMarginTop - dotMarginBottom;
        int interval = viewH / (lines - 1);

        ChartLayoutConfig chartLayout0 = new ChartLayoutConfig();
        chartLayout0.origin.x = dotMarginLeft;
        chartLayout0.origin.y = dotMarginTop;
        chartLayout0.size.x = viewW + dotMarginLeft;
        chartLayout0.size.y = dotMarginTop;
        chartLayout0.color = R.color.cling_grey_line;
        lineList.add(chartLayout0);

        for (int i = 0; i < lines - 2; i++) {
            ChartLayoutConfig chartLayout = new ChartLayoutConfig();
            chartLayout.origin.x = dotMarginLeft;
            chartLayout.origin.y = interval * (i + 1) + dotMarginTop;
            chartLayout.size.x = viewW + dotMarginLeft;
            chartLayout.size.y = interval * (i + 1) + dotMarginTop;
            chartLayout.color = R.color.cling_grey_line;
            lineList.add(chartLayout);
        }

        // The bottom line uses the full height rather than a multiple of interval, so it sits on
        // the bottom edge even when the integer division leaves a remainder.
        ChartLayoutConfig chartLayoutLast = new ChartLayoutConfig();
        chartLayoutLast.origin.x = dotMarginLeft;
        chartLayoutLast.origin.y = viewH + dotMarginTop;
        chartLayoutLast.size.x = viewW + dotMarginLeft;
        chartLayoutLast.size.y = viewH + dotMarginTop;
        chartLayoutLast.color = R.color.cling_grey_line;
        lineList.add(chartLayoutLast);

        return lineList;
    }

    /**
     * Builds text labels: x-axis labels chosen by timeType, then a yMax label at the top and a
     * yMiddle label at half height, both 10dp to the right of the plot. Each x label is shifted
     * left by a few dp from its tick and placed 9 or 10dp below the dot-margin bottom. The radius
     * field carries a text size in pixels from spToPx. It also sets xAxisMaxMetricNum, which touch
     * handling depends on.
     */
    private ArrayList buildLabelAxis(int yMax, int yMiddle, ArrayList bpDataList, long xStart, long xEnd, int timeType) {

        int chartW = viewWidth - axisMarginLeft - axisMarginRight;
        int chartH = viewHeight - axisMarginTop - axisMarginBottom;

        ArrayList labels = new ArrayList();

        if (timeType == 0) {

            // Minutes across the axis span, matching the 60-second steps getPointsAt takes in day
            // mode.
            xAxisMaxMetricNum = (int) (axisEnd - axisStart) / 60;

            // With at least two samples, only the first and last samples in bpDataList get a
            // clock-time label; the samples in between get none.
            if (bpDataList.size() >= 2) {
                for (int i = 0; i < bpDataList.size(); i++) {
                    //add label start
                    if (i == 0 || i == bpDataList.size() - 1) {

                        BpDataModel bpDataModelTmp = (BpDataModel) bpDataList.get(i);

                        ChartStyleConfig scTarget = new ChartStyleConfig();

                        float fXPercent = bpDataModelTmp.timestamp - xStart;
                        fXPercent /= (xEnd - xStart);
                        scTarget.point.x = ((int) (fXPercent * chartW)) + axisMarginLeft;
                        // Moves the time text 12dp left of the sample's x position.
                        scTarget.point.x = scTarget.point.x - DisplayUtils.dpToPx(12);

                        scTarget.point.y = viewHeight - dotMarginBottom + DisplayUtils.dpToPx(10);

                        scTarget.color = R.color.cling_text_color;
                        scTarget.text = DateUtils.formatHourMinute(bpDataModelTmp.timestamp);
                        scTarget.radius = DisplayUtils.spToPx(12);
                        labels.add(scTarget);
                    }
                    //add label end
                }

                long middlePointTimestamp = xStart + (xEnd - xStart) / 2;
                // The middle label is added only when its formatted time differs from both the
                // start and end texts, so a short span does not print the same time twice.
                if (!TextUtils.equals(DateUtils.formatHourMinute(middlePointTimestamp), DateUtils.formatHourMinute(xStart)) && !TextUtils.equals(DateUtils.formatHourMinute(middlePointTimestamp), DateUtils.formatHourMinute(xEnd))) {
                    ChartStyleConfig scTarget = new ChartStyleConfig();

                    float fXPercent = middlePointTimestamp - xStart;
                    fXPercent /= (xEnd - xStart);
                    scTarget.point.x = ((int) (fXPercent * chartW)) + axisMarginLeft;
                    scTarget.point.x = scTarget.point.x - DisplayUtils.dpToPx(12);

                    scTarget.point.y = viewHeight - dotMarginBottom + DisplayUtils.dpToPx(10);

                    scTarget.color = R.color.cling_text_color;
                    scTarget.text = DateUtils.formatHourMinute(middlePointTimestamp);
                    scTarget.radius = DisplayUtils.spToPx(12);
                    labels.add(scTarget);
                }
            } else {
                // With fewer than two samples the axis falls back to hour ticks 0, 6, 12, 18 and
                // 24 at fractions 0, 0.25, 0.5, 0.75 and 1 of the plot width.
                for (int i = 0; i < 5; i++) {
                    ChartStyleConfig scTarget = new ChartStyleConfig();

                    float fXPercent = (i * 6) / (float) 24;
                    scTarget.point.x = ((int) (fXPercent * chartW)) + axisMarginLeft;
                    scTarget.point.x = scTarget.point.x - DisplayUtils.dpToPx(4);

                    scTarget.point.y = viewHeight - dotMarginBottom + DisplayUtils.dpToPx(10);

                    scTarget.color = R.color.cling_text_color;
                    scTarget.text = String.valueOf(i * 6);
                    scTarget.radius = DisplayUtils.spToPx(12);
                    labels.add(scTarget);
                }
            }
        } else if (timeType == 1) {
            //add label start
            xAxisMaxMetricNum = 7;
            // Seven weekday labels at i/7 of the width; the last one starts at 6/7, so no label
            // sits on the right edge.
            for (int i = 0; i < 7; i++) {
                ChartStyleConfig scTarget = new ChartStyleConfig();

                float fXPercent = (i * 1) / (float) 7;
                scTarget.point.x = ((int) (fXPercent * chartW)) + axisMarginLeft;
                scTarget.point.x = scTarget.point.x - DisplayUtils.dpToPx(7);

                scTarget.point.y = viewHeight - dotMarginBottom + DisplayUtils.dpToPx(10);

                scTarget.color = R.color.cling_text_color;
                scTarget.text = TimeFormat.getWeekdayName(i + 1);
                scTarget.radius = DisplayUtils.spToPx(9);
                labels.add(scTarget);
            }
            //add label end
        } else if (timeType == 2) {
            //add label start
            xAxisMaxMetricNum = DateUtils.getMonthDays(xStart);
            // One label per day of the month containing xStart, numbered from 1.
            for (int i = 0; i < DateUtils.getMonthDays(xStart); i++) {
                ChartStyleConfig scTarget = new ChartStyleConfig();

                float fXPercent = (i * 1) / (float) DateUtils.getMonthDays(xStart);
                scTarget.point.x = ((int) (fXPercent * chartW)) + axisMarginLeft;
                scTarget.point.x = scTarget.point.x - DisplayUtils.dpToPx(3);

                scTarget.point.y = viewHeight - dotMarginBottom + DisplayUtils.dpToPx(9);

                scTarget.color = R.color.cling_text_color;
                scTarget.text = String.valueOf(i + 1);
                scTarget.radius = DisplayUtils.spToPx(10);
                labels.add(scTarget);
            }
            //add label end
        } else {
            //add label start
            xAxisMaxMetricNum = 12;
            // Any timeType other than 0, 1 or 2 gets twelve month labels at i/12 of the width.
            for (int i = 0; i < 12; i++) {
                ChartStyleConfig scTarget = new ChartStyleConfig();

                float fXPercent = (i * 1) / (float) 12;
                scTarget.point.x = ((int) (fXPercent * chartW)) + axisMarginLeft;
                scTarget.point.x = scTarget.point.x - DisplayUtils.dpToPx(4);

                scTarget.point.y = viewHeight - dotMarginBottom + DisplayUtils.dpToPx(9);

                scTarget.color = R.color.cling_text_color;
                scTarget.text = TimeFormat.getMonthNameByIndex(i);
                scTarget.radius = DisplayUtils.spToPx(10);
                labels.add(scTarget);
            }
            //add label end
        }

        //add label start
        ChartStyleConfig scHigh = new ChartStyleConfig();

        // Y-axis labels go to the right of the plot, so the right axis margin has to leave room
        // for them.
        scHigh.point.x = axisMarginLeft + chartW + DisplayUtils.dpToPx(10);
        scHigh.point.y = axisMarginTop + DisplayUtils.dpToPx(10);;

        scHigh.color = R.color.cling_text_color;;
        scHigh.text = String.valueOf(yMax);
        scHigh.radius = DisplayUtils.spToPx(12);
        labels.add(scHigh);
        //add label end

        //add label start
        ChartStyleConfig scMiddle = new ChartStyleConfig();

        scMiddle.point.x = axisMarginLeft + chartW + DisplayUtils.dpToPx(10);
        // Half the plot height, which matches the middle line from buildGridLines(3) when the axis
        // and dot margins are equal.
        scMiddle.point.y = axisMarginTop + chartH / 2+ DisplayUtils.dpToPx(10);;

        scMiddle.color = R.color.cling_text_color;;
        scMiddle.text = String.valueOf(yMiddle);
        scMiddle.radius = DisplayUtils.spToPx(12);
        labels.add(scMiddle);
        //add label end

        return labels;
    }

    /**
     * Returns new models, one for each month found in the input, in the order each month first
     * appears, with the timestamp set to that month's start. level is left at a new BpDataModel's
     * default, so the caller has to recompute it. The input models themselves are not modified.
     * Example: samples of 120 and 130 in one month give a single model with bpValue 125.
     */
    private ArrayList averageByDay(ArrayList bpDataModelArrayList) {

        // sums the values per month start, then divides by the number of samples
        ArrayList mnnDayMainList = new ArrayList();
        ArrayList retMainList = new ArrayList();
        // Counts line up by index with mnnDayMainList, so both lists must grow together.
        ArrayList mnnLengthArrayList = new ArrayList();

        for (BpDataModel model: (ArrayList<BpDataModel>)bpDataModelArrayList) {

            long afterFormat = 0;
            afterFormat = DateUtils.getMonthStartSeconds(model.timestamp);

            BpDataModel bpDataModelTmp;
            if (mnnDayMainList.size() > 0) {

                boolean bFind = false;
                // Linear search over the months found so far; on a match the sample is added to
                // that month and its count bumped, and the continue below skips creating a new
                // group.
                for (int i = 0; i < mnnDayMainList.size(); i++) {
                    if (((BpDataModel) mnnDayMainList.get(i)).timestamp == afterFormat) {
                        bFind = true;
                        ((BpDataModel) mnnDayMainList.get(i)).bpValue += model.bpValue;
                        ((BpDataModel) mnnDayMainList.get(i)).bpSubValue += model.bpSubValue;

                        // Replacing by remove and then add at index i keeps the count at the same
                        // index as its month.
                        int mnnLength = (int) mnnLengthArrayList.get(i);
                        mnnLengthArrayList.remove(i);
                        mnnLengthArrayList.add(i, mnnLength + 1);
                        break;
                    }
                }

                if (!bFind) {
                    bpDataModelTmp = new BpDataModel();
                } else {
                    continue;
                }

            } else {
                bpDataModelTmp = new BpDataModel();
            }

            bpDataModelTmp.timestamp = afterFormat;
            bpDataModelTmp.bpValue = model.bpValue;
            bpDataModelTmp.bpSubValue = model.bpSubValue;
            mnnDayMainList.add(bpDataModelTmp);
            mnnLengthArrayList.add(1);
        }

        // Every count is at least 1, because a group is only created together with its first
        // sample, so the division never divides by zero.
        if (mnnDayMainList.size() > 0 && mnnLengthArrayList.size() > 0) {
            for (int i = 0; i < mnnDayMainList.size(); i++) {
                BpDataModel bpDataModelTmp = (BpDataModel) mnnDayMainList.get(i);
                int length = (int) mnnLengthArrayList.get(i);

                bpDataModelTmp.bpValue /= length;
                bpDataModelTmp.bpSubValue /= length;
                retMainList.add(bpDataModelTmp);
            }
        }

        return retMainList;
    }

    /**
     * Returns the samples whose timestamp equals the time the index stands for, main series first
     * and then sub series. Matching is exact equality, so a sample that is off the step grid is
     * never found. The search runs only when both lists are non-empty. With no match it returns
     * one zero-valued placeholder at that time, which updateFlag shows as no data. A timeType
     * outside 0 to 3 returns an empty list.
     */
    private ArrayList getPointsAt(int index) {
        ArrayList tpList = new ArrayList();

        if (timeType == 0) {

            // Day mode steps one minute per index from axisStart; for example, index 90 stands for
            // axisStart + 5400 seconds.
            long timestamp = axisStart + 60 * index;
            LogUtil.logInfo(TAG, "getChartValueByIndex index: %d, timstamp: %d, axisstarttime: %d", index, timestamp, axisStart);

            if (mainList != null && mainList.size() > 0 && subList != null && subList.size() > 0) {
                for (BpDataModel model: (ArrayList<BpDataModel>) mainList) {
                    if (timestamp == model.timestamp) {
                        tpList.add(model);
                    }
                }

                for (BpDataModel model: (ArrayList<BpDataModel>) subList) {
                    if (timestamp == model.timestamp) {
                        tpList.add(model);
                    }
                }
            }

            if (tpList.size() == 0) {
                BpDataModel model = new BpDataModel();
                model.timestamp = timestamp;
                model.bpValue = 0;
                model.bpSubValue = 0;
                model.level = 0;
                tpList.add(model);
            }

            LogUtil.logInfo(TAG, "RetArrBPDM.size is " + tpList.size());

        } else if (timeType == 1) {

            // One day per index; a time past axisEnd is pulled back to one second before it.
            long timestamp0 = axisStart + (index * 24 * 60 * 60);
            long timestampMax = axisEnd;

            if (timestamp0 > timestampMax) {
                timestamp0 = timestampMax - 1;
            }

            if (mainList != null && mainList.size() > 0 && subList != null && subList.size() > 0) {
                for (BpDataModel model: (ArrayList<BpDataModel>) mainList) {
                    if (timestamp0 == model.timestamp) {
                        tpList.add(model);
                    }
                }
                for (BpDataModel model: (ArrayList<BpDataModel>) subList) {
                    if (timestamp0 == model.timestamp) {
                        tpList.add(model);
                    }
                }
            }

            if (tpList.size() == 0) {

                BpDataModel model = new BpDataModel();
                model.timestamp = timestamp0;
                model.bpValue = 0;
                model.bpSubValue = 0;
                model.level = 0;
                tpList.add(model);
            }

        } else if (timeType == 2) {
            long timestamp0 = axisStart + (index) * 24 * 60 * 60;
            long timestampMax = axisEnd;

            // Unlike the week branch, this clamp also applies when the time equals axisEnd
            // exactly.
            if (timestamp0 >= timestampMax) {
                timestamp0 = timestampMax - 1;
            }

            if (mainList != null && mainList.size() > 0 && subList != null && subList.size() > 0) {
                for (BpDataModel model: (ArrayList<BpDataModel>) mainList) {
                    if (timestamp0 == model.timestamp) {
                        tpList.add(model);
                    }
                }

                for (BpDataModel model: (ArrayList<BpDataModel>) subList) {
                    if (timestamp0 == model.timestamp) {
                        tpList.add(model);
                    }
                }
            }

            if (tpList.size() == 0) {
                //此处需要将对应时间的0值插入list

                BpDataModel model = new BpDataModel();
                model.timestamp = timestamp0;
                model.bpValue = 0;
                model.bpSubValue = 0;
                model.level = 0;
                tpList.add(model);
            }

        } else if (timeType == 3) {
            long timestamp0 = axisStart;
            LogUtil.logInfo(TAG, "index year is " + index);

            // Year mode adds index + 1 periods of 28 days to axisStart, passes that time to
            // TimeFormat.getDayDiff, and adds the result to axisStart as a whole number of days.
            timestamp0 += (24 * 60 * 60) * TimeFormat.getDayDiff(axisStart + (index + 1) * (4 * 7 * 24 * 60 * 60));

            long timestampMax = axisEnd;

            if (timestamp0 >= timestampMax) {
                timestamp0 = timestampMax - 1;
            }

            if (mainList != null && mainList.size() > 0 && subList != null && subList.size() > 0) {
                for (BpDataModel model: (ArrayList<BpDataModel>) mainList) {
                    if (timestamp0 == model.timestamp) {
                        tpList.add(model);
                    }
                }

                for (BpDataModel model: (ArrayList<BpDataModel>) subList) {
                    if (timestamp0 == model.timestamp) {
                        tpList.add(model);
                    }
                }
            }

            if (tpList.size() == 0) {

                BpDataModel model = new BpDataModel();
                model.timestamp = timestamp0;
                model.bpValue = 0;
                model.bpSubValue = 0;
                model.level = 0;
                tpList.add(model);
            }
        }

        return tpList;
    }

    /**
     * Converts a screen x into an index: the distance from the left axis margin is scaled by
     * xAxisMaxMetricNum over the screen width minus both axis margins, then truncated. It uses the
     * display width rather than viewWidth, so indices match the plot when the view is as wide as
     * the screen. Example: width 1080, margins 40 and 80, 7 slots and x 520 give 480 * 7 / 960 =
     * 3.5, truncated to 3.
     */
    private int xToIndex(float xPos) {
        float fRet = 0;

        LogUtil.logInfo(TAG, "xpos - nAxisMarginXLEFT is " + (xPos - axisMarginLeft));
        LogUtil.logInfo(TAG, "mnXAxisMaxMetricNum is " + xAxisMaxMetricNum);
        LogUtil.logInfo(TAG, "ClingData.getInstance().mDisplayMetrics.widthPixels is " + DeviceState.getInstance().displayMetrics.widthPixels);
        LogUtil.logInfo(TAG, "nAxisMarginXLEFT is " + axisMarginLeft);
        LogUtil.logInfo(TAG, "nAxisMarginXRIGHT is " + axisMarginRight);
        fRet = (xPos - axisMarginLeft) * xAxisMaxMetricNum / (DeviceState.getInstance().displayMetrics.widthPixels - axisMarginLeft - axisMarginRight);

        return (int) fRet;
    }

    /**
     * Returns the horizontal middle of the plotted span on screen, or half the screen width if
     * dotChart is null; both use integer division before the result becomes a float.
     */
    private float getFlagCenterXPos() {
        float fPos = DeviceState.getInstance().displayMetrics.widthPixels / 2;

        if (dotChart != null) {
            fPos = (DeviceState.getInstance().displayMetrics.widthPixels - axisMarginLeft - axisMarginRight) / 2 + axisMarginLeft;
        }

        return fPos;
    }

    /**
     * Moves the flag to xPos and fills it with the values at the matching index. It clamps x into
     * the axis span, sets the flag's left margin and side, maps x to an index, looks up the
     * samples with getPointsAt, and formats a title that depends on timeType.
     */
    private void updateFlag(float xPos, ArrayList mainList, ArrayList subList) {

        //adjust the flag position.
        RelativeLayout.LayoutParams flagViewParams = (RelativeLayout.LayoutParams) flagView.getLayoutParams();
        // Keeps the flag's bottom margin equal to dotMarginBottom, the distance of the lowest grid
        // line from the bottom.
        flagViewParams.bottomMargin = dotMarginBottom;
        flagView.setLayoutParams(flagViewParams);

        if (flagEnabled && (dotChart != null) && flagView != null) {
            flagView.setVisibility(View.VISIBLE);

            // Clamps x to the span from axisMarginLeft to the screen width minus axisMarginRight,
            // the same span xToIndex maps, so the index stays within 0 to xAxisMaxMetricNum.
            if (xPos > DeviceState.getInstance().displayMetrics.widthPixels - axisMarginRight) {
                xPos = (DeviceState.getInstance().displayMetrics.widthPixels - axisMarginRight);
            }

            if (xPos < axisMarginLeft) {
                xPos = axisMarginLeft;
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flagView.getLayoutParams();
            // getFlagSpaceLeft offsets the margin so that this point of the flag, rather than its
            // left edge, sits on xPos.
            layoutParams.leftMargin = (int) xPos - flagView.getFlagSpaceLeft();
            flagView.setLayoutParams(layoutParams);

            // At or right of the centre setPos gets false, and left of it true, selecting between
            // the flag's two placements.
            if (xPos >= getFlagCenterXPos()) {
                flagView.setPos(false);
            } else {
                flagView.setPos(true);
            }

            lastXPos = xPos;
            LogUtil.logInfo(TAG, "xpos is " + xPos);
            int index = xToIndex(xPos);
            LogUtil.logInfo(TAG, "index is " + index);
            String text = "";

            ArrayList retArrayList = getPointsAt(index);

            if (timeType == 0) {
                // Day mode titles the flag with the sample's offset in seconds from the start of
                // startTime's day, formatted as a clock time.
                text = TimeFormat.formatClock(((BpDataModel) retArrayList.get(0)).timestamp - DateUtils.getDayBeginSeconds(startTime));
            } else if (timeType == 1) {
                text = TimeFormat.getWeekdayText(((BpDataModel) retArrayList.get(0)).timestamp);
            } else if (timeType == 2) {
                text = TimeFormat.formatMonthDay(((BpDataModel) retArrayList.get(0)).timestamp);
            } else if (timeType == 3) {
                text = TimeFormat.getMonthName(((BpDataModel) retArrayList.get(0)).timestamp);
            }

            flagView.setTextSize(10);
            // Values are shown only when exactly two models come back and both have bpValue from 1
            // to 255; the zero placeholder or a single match falls through to the no-data text.
            if (retArrayList != null && retArrayList.size() == 2) {

                if (((BpDataModel) retArrayList.get(0)).bpValue > 0 && ((BpDataModel) retArrayList.get(0)).bpValue <= 255 &&
                    ((BpDataModel) retArrayList.get(1)).bpValue > 0 && ((BpDataModel) retArrayList.get(1)).bpValue <= 255) {

                    BpDataModel model = (BpDataModel) retArrayList.get(0);
                    // The pressure line joins the second model's bpValue, a slash and the first
                    // model's bpValue; the heart-rate line takes the first model's bpSubValue.
                    String bpText = String.valueOf(((BpDataModel) retArrayList.get(1)).bpValue) + "/"
                            + String.valueOf(model.bpValue) + " "
                            + getResources().getString(R.string.cling_hpmmhg);
                    String heartRateText = String.valueOf(model.bpSubValue) + " "
                            + getResources().getString(R.string.cling_bpm);

                    flagView.setTextThreeLines(text, bpText, heartRateText);
                } else {
                    flagView.setTextTwoLines(text, getResources().getString(R.string.cling_chart_null));
                }
            } else {
                flagView.setTextTwoLines(text, getResources().getString(R.string.cling_chart_null));
            }
        } else if (flagView != null) {
            flagView.setVisibility(View.GONE);
        }
    }

    /**
     * Plot-area margins in pixels for dots, labels and touch mapping; they are only stored, so
     * call updateChart afterwards.
     */
    public void setAxisMargins(int left, int right, int top, int bottom) {
        axisMarginLeft = left;
        axisMarginRight = right;
        axisMarginTop = top;
        axisMarginBottom = bottom;
    }

    /**
     * updateChart derives every span from startTime alone.
     */
    public void setTimeRange(long start, long end) {
        startTime = start;
        endTime = end;
    }

    /**
     * The argument order is colorType, then timeType; colorType also picks the two background
     * gradient colours in updateChart.
     */
    public void setTimeType(int colorType, int timeType) {
        this.timeType = timeType;
        this.colorType = colorType;
    }

    /**
     * Only stored; the new values affect the grid lines, the x-label height and the flag's bottom
     * margin on the next updateChart or updateFlag.
     */
    public void setDotMargins(int left, int right, int top, int bottom) {
        dotMarginLeft = left;
        dotMarginRight = right;
        dotMarginTop = top;
        dotMarginBottom = bottom;
    }

    /**
     * Rebuilds the whole chart: it paints the gradient background, refills mainList and subList
     * for the span set by timeType and startTime, and computes yMax from both series. It then
     * builds the dots, three grid lines and the labels, hands them to dotChart, and moves the flag
     * to the centre.
     */
    public void updateChart() {
        LogUtil.logInfo(TAG, "updateBPView is in");
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        ClingCommonUtil.getColorByIndexF(colorType),
                        ClingCommonUtil.getColorByType(colorType)
                });

        chartContainer.setBackground(gradientDrawable);

        ArrayList dotSet = new ArrayList();
        ArrayList lineSet = new ArrayList();
        ArrayList labelSet = new ArrayList();

        // Clearing first keeps the shared lists from mixing in data from an earlier span.
        mainList.clear();
        subList.clear();

        if (timeType == 0) {
            long time0 = startTime;

            // 24 * 60 * 60 - 60 = 86340 seconds, so the range ends at the start of the day's last
            // minute.
            long time1 = time0 + (24 * 60 * 60 - 60);
            LogUtil.logInfo(TAG, "Starttime is " + time0);

            ArrayList arrMin = ClingCommonUtil.queryDbList(time0, time1);
            LogUtil.logInfo(TAG, "arrMin.size is " + arrMin.size());

            ClingCommonUtil.collectMinutePoints(arrMin, mainList, subList);

            int yMax = ClingCommonUtil.maxValueOf(mainList, subList);
            int yMiddle = yMax / 2;

            long xStart = time0;
            long xEnd = time1;

            axisStart = time0;
            axisEnd = time1;

            if (mainList != null && mainList.size() > 0) {
                LogUtil.logInfo(TAG, "marrBPHPModel!=null is in");

                // With two or more main samples the x span shrinks to the first and last main
                // sample, and axisStart and axisEnd follow so that touch indices line up with the
                // dots; this relies on mainList being in time order.
                if (mainList.size() >= 2) {
                    xStart = ((BpDataModel) mainList.get(0)).timestamp;
                    xEnd = ((BpDataModel) mainList.get(mainList.size() - 1)).timestamp;

                    axisStart = xStart;
                    axisEnd = xEnd;
                }

            } else {
                LogUtil.logInfo(TAG, "arrBPHPModel==null is in");
            }

            ArrayList listMainDots = new ArrayList();
            ArrayList listSubDots = new ArrayList();

            if (mainList != null && mainList.size() > 0) {
                listMainDots = buildBpPoints(yMax, mainList, xStart, xEnd, 0, 0);
            }

            // The sub dots use the same xStart, xEnd and yMax as the main series, so the two
            // series share one scale.
            if (subList != null && subList.size() > 0) {
                listSubDots = buildBpPoints(yMax, subList, xStart, xEnd, 1, 0);
            }
            dotSet.addAll(listMainDots);
            dotSet.addAll(listSubDots);

            lineSet = buildGridLines(3);

            labelSet = buildLabelAxis(yMax, yMiddle, mainList, xStart, xEnd, 0);

        } else if (timeType == 1) {
            LogUtil.logInfo(TAG, "mnTimeType == ClingConst.CLING_CHART_TIME_TYPE_WEEK is in");

            long time0 = DateUtils.getSundayStartSeconds(startTime);
            // The data range stops one minute short of the week's end, while axisEnd below covers
            // the full 604800 seconds.
            long time1 = time0 + 7 * 24 * 60 * 60 - 60;
            LogUtil.logInfo(TAG, "Starttime is " + time0);
            LogUtil.logInfo(TAG, "Endtime is " + time1);

            TreeSet setDTDM = DisplayUtils.getDaySet(time0, time1);
            LogUtil.logInfo(TAG, "setDTDM.size is " + setDTDM.size());

            axisStart = time0;
            axisEnd = time0 + 7 * 24 * 60 * 60;

            ClingCommonUtil.collectChartPoints(setDTDM, mainList, subList);
            int yMax = ClingCommonUtil.maxValueOf(mainList, subList);
            int yMiddle = yMax / 2;

            long xStart = time0;
            long xEnd = time1;

            ArrayList listMainDots = new ArrayList();
            ArrayList listSubDots = new ArrayList();

            if (mainList != null && mainList.size() > 0) {
                listMainDots = buildBpPoints(yMax, mainList, xStart, xEnd, 0, 1);
            }

            if (subList != null && subList.size() > 0) {
                listSubDots = buildBpPoints(yMax, subList, xStart, xEnd, 1, 1);
            }

            dotSet.addAll(listMainDots);
            dotSet.addAll(listSubDots);
            lineSet = buildGridLines(3);
            labelSet = buildLabelAxis(yMax, yMiddle, mainList, xStart, xEnd, 1);

        } else if (timeType == 2) {
            LogUtil.logInfo(TAG, "mnTimeType == ClingConst.CLING_CHART_TIME_TYPE_MONTH is in");

            long time0 = DateUtils.getMonthStartSeconds(startTime);
            // The month start plus the month's day count in seconds, less one minute, bounds the
            // data; axisEnd again covers the whole month.
            long time1 = time0 + DateUtils.getMonthDays(startTime) * 24 * 60 * 60 - 60;

            LogUtil.logInfo(TAG, "Starttime is " + time0);
            LogUtil.logInfo(TAG, "Endtime is " + time1);

            TreeSet setDTDM = DisplayUtils.getDaySet(time0, time1);
            LogUtil.logInfo(TAG, "setDTDM.size is " + setDTDM.size());

            axisStart = time0;
            axisEnd = time0 + DateUtils.getMonthDays(startTime) * 24 * 60 * 60;

            ClingCommonUtil.collectChartPoints(setDTDM, mainList, subList);

            int yMax = ClingCommonUtil.maxValueOf(mainList, subList);
            int yMiddle = yMax / 2;

            ArrayList listMainDots = new ArrayList();
            ArrayList listSubDots = new ArrayList();

            if (mainList != null && mainList.size() > 0) {
                listMainDots = buildBpPoints(yMax, mainList, time0, time1, 0, 2);
            }

            if (subList != null && subList.size() > 0) {
                listSubDots = buildBpPoints(yMax, subList, time0, time1, 1, 2);
            }

            dotSet.addAll(listMainDots);
            dotSet.addAll(listSubDots);
            lineSet = buildGridLines(3);
            labelSet = buildLabelAxis(yMax, yMiddle, mainList, time0, time1, 2);
        } else if (timeType == 3) {
            LogUtil.logInfo(TAG, "mnTimeType == ClingConst.CLING_CHART_TIME_TYPE_YEAR is in");

            long time0 = DateUtils.getYearStartSeconds(startTime);
            long time1 = DateUtils.getYearEndSeconds(startTime);

            LogUtil.logInfo(TAG, "Starttime is " + time0);
            LogUtil.logInfo(TAG, "Endtime is " + time1);

            TreeSet setDTDM = DisplayUtils.getDaySet(time0, time1);

            axisStart = time0;
            axisEnd = time1;

            LogUtil.logInfo(TAG, "setDTDM.size is " + setDTDM.size());

            ArrayList listMainDots = new ArrayList();
            ArrayList listSubDots = new ArrayList();

            ArrayList mainListTmp = new ArrayList();
            ArrayList subListTmp = new ArrayList();

            ClingCommonUtil.collectChartPoints(setDTDM, mainListTmp, subListTmp);

            // yMax comes from the raw samples, taken before the monthly averaging.
            int yMax = ClingCommonUtil.maxValueOf(mainListTmp, subListTmp);
            int yMiddle = yMax / 2;

            mainList = averageByDay(mainListTmp);
            subList = averageByDay(subListTmp);

            // compute level again from the averaged values
            if (mainList.size() > 0 && subList.size() > 0) {
                // Pairs element i of mainList with element i of subList, so both averaged lists
                // must hold the same months in the same order; the same level is written to both.
                for (int i = 0; i < mainList.size(); i++) {
                    int iLevel = ClingCommonUtil.computeLevel(((BpDataModel) mainList.get(i)).bpValue, ((BpDataModel) subList.get(i)).bpValue);
                    ((BpDataModel) mainList.get(i)).level = iLevel;
                    ((BpDataModel) subList.get(i)).level = iLevel;
                }
            }

            if (mainList != null && mainList.size() > 0) {
                listMainDots = buildBpPoints(yMax, mainList, time0, time1, 0, 3);
            }

            if (subList != null && subList.size() > 0) {
                listSubDots = buildBpPoints(yMax, subList, time0, time1, 1, 3);
            }

            dotSet.addAll(listMainDots);
            dotSet.addAll(listSubDots);
            lineSet = buildGridLines(3);
            // Labels receive the raw list, but in this mode buildLabelAxis ignores it and draws
            // twelve month labels.
            labelSet = buildLabelAxis(yMax, yMiddle, mainListTmp, time0, time1, 3);
        } else {

            // An unknown timeType leaves dotChart as it was and only refreshes the flag.
            updateFlag(getFlagCenterXPos(), mainList, subList);
            return;
        }

        for (PointConfig pcTmp: (ArrayList<PointConfig>) dotSet) {
            LogUtil.logInfo(TAG, "point.x is %d, point.y is %d", pcTmp.point.x, pcTmp.point.y);
        }

        dotChart.setDotsType(0);
        dotChart.setDotsConnectLineEnable(true);
        dotChart.setDotsSet(dotSet);
        dotChart.setLineSet(lineSet);
        dotChart.setLabelSet(labelSet);
        // invalidate asks Android to redraw the DotChartView with the new sets.
        dotChart.invalidate();

        // After each redraw the flag is placed at the middle of the plot and shows the values for
        // that index.
        updateFlag(getFlagCenterXPos(), mainList, subList);
    }

    /**
     * Draws only while colorType still holds its initial 0b1111; the layout listener calls this
     * once the size is known.
     */
    public void updateIfReady() {
        if (colorType ==0b1111) {
            updateChart();
        }
    }

    public SportChartV2BPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(TAG);
        this.context = context;
        this.attrs = attrs;

        // With a null parent the attachToRoot flag has no effect, so the inflated view comes back
        // unattached and is added by addView at the end.
        rootView = LayoutInflater.from(context).inflate(R.layout.sport_chart_v2_bp_view, null, true);
        chartContainer = (RelativeLayout) rootView.findViewById(R.id.rl_chart);
        // Created with no attributes and then added to the chart container.
        dotChart = new DotChartView(this.context, null);

        flagView = (SportChartFlagView) rootView.findViewById(R.id.flv_flag);

        chartContainer.addView(dotChart);

        getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, while both sizes are still 0,
                    // so the size is captured once and later size changes are not picked up.
                    if (viewHeight != 0 && viewWidth != 0) {
                        return;
                    }

                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    viewWidth = getMeasuredWidth();
                    viewHeight = getMeasuredHeight();
                    LogUtil.logInfo(TAG, "View(mnViewWidth: %d, mnViewHeight: %d)", viewWidth, viewHeight);

                    updateIfReady();
                }
            }
        );

        // Touches are taken on the inflated root, so a touch anywhere on the view moves the flag.
        rootView.setOnTouchListener(touchListener);
        this.addView(rootView);
    }
}
