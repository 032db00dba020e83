/*
 * Draws a sleep chart for a list of minute records as a RelativeLayout that fills an inflated
 * container with grid lines, dashed time markers, labels, an optional best-awake region and a
 * GradientCurveView. The first global layout records the measured size and calls updateView, which
 * clears and rebuilds everything from the fields set through the setters and public color fields.
 * Data flows from setData through SleepAnalyzer into time spans and cycles, then into score, stage
 * stats, optional in-bed markers and curve points. addGridLines fills horizonLinePositions, and
 * later steps read it, so it must run before the other adders.
 */
package com.tortavia.cling.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.SleepAnalyzer;

import app.util2.ClingCommonUtil;
import app.util2.ViewAnimations;

import app.model2.SleepCycle;
import app.model2.SleepStages;
import app.model2.TimeSpan;
import app.model2.UserProfile;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.DashLineView;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

import view.curve.GradientCurveView;

/**
 * The outer layout holds only rootView and the two axis lines; every other chart child goes into
 * container, which lives inside rootView.
 */
public class SleepBezierView extends RelativeLayout {
    /**
     * Both points are in chart-area coordinates, without the padding offset, and are set to (-1,
     * -1) when the curve has too few points.
     */
    private Point enterSleepPoint;
    private Point leaveSleepPoint;
    /**
     * Set to 2dp in init and passed to the curve view on each rebuild.
     */
    public float strokeWidth;
    public int highlightColor;
    final String TAG = getClass().getSimpleName();
    /**
     * These public colors are read only when updateView runs; a non-empty gradientColors replaces
     * the start/end pair for the background.
     */
    public int gradientStartColor;
    public int gradientEndColor;
    /**
     * chartLineColor becomes the curve's startColor, chartDotColor its endColor and
     * chartAxisColors its gradientStops.
     */
    public int chartLineColor;
    public int chartDotColor;
    public int[] chartAxisColors;
    public int[] gradientColors;
    private Context context;
    /**
     * The layout with id relsleep inside the inflated rootView; it is emptied at the start of
     * every updateView.
     */
    private RelativeLayout container;
    private GradientCurveView chartView;
    /**
     * Insets in pixels between the view edge and the plotted area; init sets left and top to 40dp
     * and right and bottom to 20dp.
     */
    private Rect padding;
    private boolean animate;
    /**
     * Number of horizontal bands; there are SECTION_COUNT + 1 grid lines bounding them.
     */
    private final int SECTION_COUNT = 5;
    private View rootView;
    /**
     * Classified spans from the last build with non-empty minute data.
     */
    private ArrayList sleepSegments;
    /**
     * Result of SleepAnalyzer.classifyWithStats; computeInBedTime reads its entries as SleepCycle
     * objects.
     */
    private ArrayList awakeSegments;
    public int textColor = R.color.color_text;
    /**
     * sleepStats and sleepScore change only when createBezierPoints sees non-empty minute data;
     * otherwise they keep their earlier values.
     */
    public SleepStages sleepStats = null;
    public int sleepScore = 0;
    /**
     * Measured size in pixels, zero until the first global layout; while either is zero,
     * updateView sets only the background.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private RelativeLayout bestAwakeLayout;
    private ArrayList minuteDataList = null;
    /**
     * Timestamps in seconds, written by computeInBedTime and subtracted in its final check.
     */
    private long bestAwakeStartTime = 0;
    private long bestAwakeEndTime = 0;
    /**
     * Computed only when enableCycleLine is true; otherwise it keeps its earlier value.
     */
    private long inBedTime = 0;
    private UserProfile userProfile = null;
    private boolean enableCycleLine = false;
    private boolean enableSleepEntry = true;
    private boolean enableTitle = false;
    private boolean bestAwakeClickIconShow = false;
    private boolean enableBestAwakeRegion = false;
    /**
     * Passed to TextView.setTextSize, so the unit is sp.
     */
    private int bestAwakeZoneTitleFontSize = 9;
    private View bestAwakeRegionView = null;
    private OnAwakeClickListener awakeClickListener;
    /**
     * Y offsets of the six grid lines in container coordinates, filled by addGridLines; index 0 is
     * the top line and index SECTION_COUNT the bottom line.
     */
    public int[] horizonLinePositions = new int[SECTION_COUNT + 1];
    private String[] sectionLabels = new String[]{getResources().getString(R.string.sleep_section1), getResources().getString(R.string.sleep_section2),
                                                  getResources().getString(R.string.sleep_section3), getResources().getString(R.string.sleep_section4)
    };
    /**
     * Nine cycle titles picked by cycle index in addSectionTitle, which superscripts characters 1
     * and 2, so each string needs at least three characters.
     */
    private String[] titleLabels = new String[]{getResources().getString(R.string.sleep_legend_title_wakeup), getResources().getString(R.string.sleep_legend_title_nremstage1),
                                                getResources().getString(R.string.sleep_legend_title_nremstage2), getResources().getString(R.string.sleep_legend_title_nremstage3),
                                                getResources().getString(R.string.sleep_legend_title_remstage), getResources().getString(R.string.sleep_legend_title_allrecord),
                                                getResources().getString(R.string.sleep_legend_title_lightrecord), getResources().getString(R.string.sleep_legend_title_deeprecord),
                                                getResources().getString(R.string.sleep_legend_title_remrecord)
    };
    /**
     * Section titles get ids titleIdBase + cycle index, which updateView looks up to raise them
     * above the curve.
     */
    private int titleIdBase = 3000;
    /**
     * Passed to ViewAnimations.expandVertically when a rebuild is animated.
     */
    private final long animationDuration = 500;

    /**
     * In edit mode init is skipped, so container, padding and the layout listener stay unset and
     * the view draws nothing.
     */
    public SleepBezierView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SleepBezierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * This is null until a region has been added, and updateView resets it on each rebuild.
     */
    public View getBestAwakeRegion() {
        return bestAwakeRegionView;
    }

    /**
     * Returns the first child of the best-awake zone, which is the text label that
     * addBestAwakeZone adds first, or null before any zone exists. The field is replaced only when
     * addBestAwakeZone runs again.
     */
    public View getBestAwakeRlayout() {
        if (null != bestAwakeLayout) {
            bestAwakeLayout.getId();
            View view = bestAwakeLayout.getChildAt(0);
            return view;
        }
        return null;
    }

    public Point getEnterSleepPt() {
        return enterSleepPoint;
    }

    public long getInBedTimeNum() {
        return inBedTime;
    }

    public Point getLeaveSleepPt() {
        return leaveSleepPoint;
    }

    /**
     * Returns the live array, so a caller sees the values from the latest addGridLines call.
     */
    public int[] getarrHorizonLinePosition() {
        return horizonLinePositions;
    }

    public void setBestAwakeClickIconShow(boolean isShow) {
        bestAwakeClickIconShow = isShow;
    }

    public void setBestAwakeZoneTitleFontSize(int fontSize) {
        bestAwakeZoneTitleFontSize = fontSize;
    }

    /**
     * The list is kept by reference and is read on the next updateView.
     */
    public void setData(ArrayList<MinuteData> minuteDataList) {
        this.minuteDataList = minuteDataList;
    }

    /**
     * Has effect only when enableCycleLine is also true, because the region is built inside
     * computeInBedTime.
     */
    public void setEnableBestAwakeRegion(boolean enable) {
        enableBestAwakeRegion = enable;
    }

    public void setEnableCycleLine(boolean enable) {
        enableCycleLine = enable;
    }

    /**
     * Controls both the bed icons with their dashed lines and the small markers drawn at the enter
     * and leave points.
     */
    public void setEnableSleepEntry(boolean enable) {
        enableSleepEntry = enable;
    }

    public void setEnableTitle(boolean enable) {
        enableTitle = enable;
    }

    public void setOnAwakeClickListener(OnAwakeClickListener listener) {
        awakeClickListener = listener;
    }

    /**
     * Both lines go on this layout, after rootView, so they are drawn over the container;
     * updateView's removeAllViews clears them before each rebuild.
     */
    private void addAxisLines() {
        // Add left axis
        RelativeLayout.LayoutParams leftAxisLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(1), viewHeight);
        leftAxisLayoutParams.leftMargin = padding.left;
        leftAxisLayoutParams.topMargin = padding.top;
        leftAxisLayoutParams.bottomMargin = padding.bottom;
        View leftAxis = new View(context);
        leftAxis.setLayoutParams(leftAxisLayoutParams);
        leftAxis.setBackgroundColor(getResources().getColor(R.color.color_background_seperator_horizontal));
        addView(leftAxis);

        // Add right axis
        RelativeLayout.LayoutParams rightAxisLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(1), viewHeight);
        rightAxisLayoutParams.topMargin = padding.top;
        rightAxisLayoutParams.bottomMargin = padding.bottom;
        rightAxisLayoutParams.rightMargin = padding.right;
        rightAxisLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        View rightAxis = new View(context);
        rightAxis.setLayoutParams(rightAxisLayoutParams);
        rightAxis.setBackgroundColor(getResources().getColor(R.color.color_background_seperator_horizontal));
        addView(rightAxis);
    }

    /**
     * The zone sits in the bottom band at half the band's height, centered in it. With lines at 40
     * and 100, gridHeight is 60, the height is 30 and the top margin is 40 + 30 - 15 = 55, so it
     * spans 55 to 85 around the band middle 70. The text gets a generated id so the arrow image
     * can align right of it. When isClick is false the image is hidden and no click listener is
     * set. When it is true the listener receives the zone layout as v.
     */
    private void addBestAwakeZone(String text, boolean isClick) {
        bestAwakeLayout = new RelativeLayout(context);

        int gridHeight = horizonLinePositions[SECTION_COUNT] - horizonLinePositions[SECTION_COUNT - 1];
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, gridHeight / 2);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = horizonLinePositions[SECTION_COUNT - 1] + (gridHeight / 2) - gridHeight / 4;
        layoutParams.rightMargin = DisplayUtils.dpToPx(40);
        bestAwakeLayout.setLayoutParams(layoutParams);
        container.addView(bestAwakeLayout);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(bestAwakeZoneTitleFontSize);
        RelativeLayout.LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(textViewLayoutParams);
        int textId = View.generateViewId();
        textView.setId(textId);
        bestAwakeLayout.addView(textView);

        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(gridHeight / 2, gridHeight / 2);
        imageViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, textId);
        imageViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, textId);
        imageView.setLayoutParams(imageViewLayoutParams);
        imageView.setImageResource(R.drawable.btn_sleep_bestarr);
        bestAwakeLayout.addView(imageView);
        if (!isClick) {
            imageView.setVisibility(GONE);
        } else {
            bestAwakeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (awakeClickListener != null) {
                        awakeClickListener.onAwakeClick(v);
                    }
                }
            });
        }
    }

    /**
     * Points with x or y at most zero are skipped, which covers the (-1, -1) sentinel. Adding
     * padding converts chart-area coordinates to container coordinates, and subtracting half the
     * 2dp size centers the marker on the point.
     */
    private void addPointMarker(Point point) {
        if (point != null && point.x > 0 && point.y > 0) {
            View marker = new View(context);
            marker.setBackgroundResource(R.drawable.btn_mini_sleep);
            int markerSize = DisplayUtils.dpToPx(2);
            LayoutParams layoutParams = new LayoutParams(markerSize, markerSize);
            layoutParams.leftMargin = point.x + padding.left - markerSize / 2;
            layoutParams.topMargin = point.y + padding.top - markerSize / 2;
            marker.setLayoutParams(layoutParams);
            container.addView(marker);
        }
    }

    /**
     * The line color depends on the brand; other brands use white at alpha 100 of 255.
     */
    private void addTimeLine(int lineOffset, long timestamp, ArrayList sleepList) {
        int lineColor = ClingCommonUtil.isAlternateBrand() ? getResources().getColor(R.color.color_background_separator) : Color.argb(100, 255, 255, 255);
        addDashLine(lineOffset, lineColor, timestamp, sleepList);
    }

    /**
     * Draws a vertical dashed line from the top grid line to the bottom grid line at x = offset
     * and puts an HH:mm label under the bottom line. The line's length is viewHeight minus both
     * margins, so the two fallbacks to half the padding also change its length. It is inserted at
     * index 0, behind the other container children.
     */
    private void addDashLine(int offset, int color, long timestamp, ArrayList sleepList) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = offset;
        layoutParams.topMargin = horizonLinePositions[0];
        layoutParams.bottomMargin = viewHeight - horizonLinePositions[horizonLinePositions.length - 1];
        if (layoutParams.topMargin <= 0) {
            layoutParams.topMargin = padding.top / 2;
        }
        if (layoutParams.bottomMargin == 0) {
            layoutParams.bottomMargin = padding.bottom / 2;
        }
        DashLineView dashLineView = new DashLineView(context);
        dashLineView.setLineColor(color);
        ArrayList<Point> pts = new ArrayList<>();
        Point pt1 = new Point();
        pt1.set(0, 0);
        pts.add(pt1);
        Point pt2 = new Point();
        pt2.set(0, viewHeight - layoutParams.topMargin - layoutParams.bottomMargin);
        pts.add(pt2);
        dashLineView.setPoints(pts);
        dashLineView.setStrokeWidth(DisplayUtils.dpToPx(1));
        dashLineView.setLayoutParams(layoutParams);
        container.addView(dashLineView, 0);

        RelativeLayout.LayoutParams timeViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(20));
        timeViewLayoutParams.topMargin = horizonLinePositions[horizonLinePositions.length - 1];
        // Shifting the label 12dp to the left places it roughly under the line.
        timeViewLayoutParams.leftMargin = offset - DisplayUtils.dpToPx(12);
        TextView timeTextView = new TextView(context);
        timeTextView.setTextColor(getResources().getColor(textColor));
        timeTextView.setTextSize(12);
        timeTextView.setLayoutParams(timeViewLayoutParams);
        timeTextView.setText(DateUtils.formatHourMinute(timestamp));
        container.addView(timeTextView);
    }

    private void addSleepEntry(int offset, int color, long timestamp, ArrayList sleepList, int resId) {
        if (enableSleepEntry) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = offset;
            layoutParams.topMargin = 6 * padding.top / 7;
            layoutParams.bottomMargin = viewHeight - (padding.top + mapStateToRow(1) * (viewHeight - padding.top - padding.bottom) / SECTION_COUNT);
            if (layoutParams.topMargin <= 0) {
                layoutParams.topMargin = padding.top / 2;
            }
            if (layoutParams.bottomMargin == 0) {
                layoutParams.bottomMargin = padding.bottom / 2;
            }

            ImageView sleepImageView = new ImageView(context);
            int imageSize = DisplayUtils.dpToPx(10);
            LayoutParams imageViewLayoutParams = new LayoutParams(imageSize, imageSize);
            imageViewLayoutParams.topMargin = layoutParams.topMargin + imageSize / 2;
            imageViewLayoutParams.leftMargin = offset - imageSize / 2;

            sleepImageView.setLayoutParams(imageViewLayoutParams);
            sleepImageView.setImageResource(resId);
            sleepImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            sleepImageView.setId(View.generateViewId());
            container.addView(sleepImageView);

            DashLineView dashLine = new DashLineView(context);
            dashLine.setLineColor(color);
            ArrayList<Point> pts = new ArrayList<>();
            Point pt1 = new Point();
            pt1.set(0, 0);
            pts.add(pt1);
            Point pt2 = new Point();
            pt2.set(0, viewHeight - layoutParams.topMargin - layoutParams.bottomMargin - 3 * imageSize / 2);
            pts.add(pt2);
            dashLine.setPoints(pts);
            dashLine.setStrokeWidth(DisplayUtils.dpToPx(1));

            RelativeLayout.LayoutParams dashLineLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            dashLineLayoutParams.leftMargin = layoutParams.leftMargin;
            // BELOW anchors the line's top to the icon's bottom, which is why its length subtracts
            // one and a half icon sizes.
            dashLineLayoutParams.addRule(RelativeLayout.BELOW, sleepImageView.getId());
            dashLine.setLayoutParams(dashLineLayoutParams);
            container.addView(dashLine);

            RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(20));
            lineLayoutParams.topMargin = horizonLinePositions[horizonLinePositions.length - 1];
            lineLayoutParams.leftMargin = offset - DisplayUtils.dpToPx(12);
            TextView timeText = new TextView(context);
            timeText.setTextColor(getResources().getColor(textColor));
            timeText.setTextSize(12);
            timeText.setLayoutParams(lineLayoutParams);
            timeText.setText(DateUtils.formatHourMinute(timestamp));
            container.addView(timeText);
        }
    }

    private void addSleepEntryMarker(int offset, long timestamp, ArrayList sleepList, int resId) {
        int lineColor = ClingCommonUtil.isAlternateBrand() ? getResources().getColor(R.color.color_background_seperator_weight) : Color.argb(100, 255, 255, 255);
        addSleepEntry(offset, lineColor, timestamp, sleepList, resId);
    }

    /**
     * The region covers the plotted height from x = offset to the right inset. It is inserted at
     * index 0 after the grid lines, so it is drawn behind them. It is also kept for
     * getBestAwakeRegion.
     */
    private void addBestAwakeRegion(int offset) {
        View bestAwakeRegion = new View(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = padding.top;
        layoutParams.leftMargin = offset;
        layoutParams.bottomMargin = padding.bottom;
        layoutParams.rightMargin = padding.right;
        bestAwakeRegion.setLayoutParams(layoutParams);
        bestAwakeRegion.setBackgroundColor(Color.argb(102, 161, 179, 255));
        container.addView(bestAwakeRegion, 0);
        bestAwakeRegionView = bestAwakeRegion;
    }

    /**
     * Lines are placed at padding.top + index * axisHeight / SECTION_COUNT using integer division;
     * an axis height of 440 gives 40, 128, 216, 304, 392 and 480 with a 40 top inset. Each
     * position is stored before the labels and later adders use it.
     */
    private void addGridLines() {
        // Add axis lines
        int axisHeight = viewHeight - padding.top - padding.bottom;
        for (int index = 0; index < SECTION_COUNT + 1; ++index) {
            RelativeLayout.LayoutParams horizonLineLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(1));
            horizonLineLayoutParams.leftMargin = padding.left;
            if (horizonLineLayoutParams.leftMargin < 0) {
                horizonLineLayoutParams.leftMargin = 0;
            }
            horizonLineLayoutParams.topMargin = padding.top + index * axisHeight / SECTION_COUNT;
            horizonLinePositions[index] = horizonLineLayoutParams.topMargin;
            horizonLineLayoutParams.rightMargin = padding.right;
            View horizonLine = new View(context);
            horizonLine.setBackgroundColor(getResources().getColor(R.color.color_background_seperator_horizontal));
            if (ClingCommonUtil.isAlternateBrand()) {
                horizonLine.setBackgroundColor(getResources().getColor(R.color.color_background_separator));
            }
            horizonLine.setLayoutParams(horizonLineLayoutParams);
            container.addView(horizonLine, 0);

            if (index > 0 && index < horizonLinePositions.length && index <= sectionLabels.length) {
                RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(30), DisplayUtils.dpToPx(16));
                textViewLayoutParams.rightMargin = padding.left;
                textViewLayoutParams.topMargin = horizonLinePositions[index] - DisplayUtils.dpToPx(16) / 2;
                TextView textView = new TextView(context);
                textView.setLayoutParams(textViewLayoutParams);
                textView.setText(sectionLabels[index - 1]);
                textView.setTextSize(10);
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                textView.setTextColor(getResources().getColor(textColor));
                container.addView(textView, 0);
            }
        }
    }

    /**
     * Cycle indexes past the last title are ignored. The 30dp box is centered on offset and placed
     * in the top band, a third of its height above the band's middle. Characters 1 and 2 of the
     * title are raised and shrunk to 9sp.
     */
    private void addSectionTitle(int offset, int index) {
        if (index >= titleLabels.length) {
            return;
        }
        int height = DisplayUtils.dpToPx(20);
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(30), height);
        textViewLayoutParams.leftMargin = offset - DisplayUtils.dpToPx(15);
        textViewLayoutParams.topMargin = padding.top + (viewHeight - padding.top - padding.bottom) / SECTION_COUNT / 2 - height / 3;
        TextView textView = new TextView(context);
        textView.setLayoutParams(textViewLayoutParams);
        SpannableStringBuilder sp = new SpannableStringBuilder(titleLabels[index]);
        sp.setSpan(new SuperscriptSpan(), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(9), null, null), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(sp);
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(textColor));
        // These ids are looked up again in updateView to bring the titles in front of the curve.
        textView.setId(titleIdBase + index);
        container.addView(textView);
    }

    private void addTitle() {
        TextView title = new TextView(context);
        title.setText(context.getString(R.string.history_title_sleeptrends));
        title.setTextColor(Color.WHITE);
        title.setTextSize(14);
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleLayoutParams.topMargin = DisplayUtils.dpToPx(5);
        titleLayoutParams.leftMargin = DisplayUtils.dpToPx(30);
        title.setLayoutParams(titleLayoutParams);
        container.addView(title);
    }

    /**
     * Maps time to x as padding.left + totalWidth * (t - first start) / totalDuration, multiplying
     * before dividing in long arithmetic. With width 600, inset 40 and an 8-hour span of 28800
     * seconds, t = 3600 gives 40 + 75 = 115. The first span with state above 1 gets a bed icon and
     * sets bestAwakeStartTime. The last span with state at most 1, if its index is above 1, gets
     * the second icon and sets bestAwakeEndTime. Then each cycle adds time lines, titles and, if
     * enabled, the best-awake region.
     */
    private long computeInBedTime(ArrayList sleepList, ArrayList arrayList1) {
        if (sleepList != null && sleepList.size() > 0) {
            long startTimestamp = ((TimeSpan)sleepList.get(0)).start;
            long lastTimestamp = ((TimeSpan)sleepList.get(sleepList.size() - 1)).end;
            long totalDuration = lastTimestamp - startTimestamp;
            int totalWidth = viewWidth - padding.left - padding.right;

            if (totalDuration > 0) {

                boolean isEntered = false;

                int lastIndex = -1;
                for (int index = 0; index < sleepList.size(); index++) {
                    TimeSpan timeSpan = (TimeSpan)sleepList.get(index);
                    long offset = 0;
                    // isEntered makes this branch fire only for the first qualifying span.
                    if (timeSpan.state > 1 && !isEntered) {
                        offset = padding.left + totalWidth * (timeSpan.start - startTimestamp) / totalDuration;
                        bestAwakeStartTime = timeSpan.start;
                        int resId = R.drawable.btn_mini_bed;
                        if (ClingCommonUtil.isAlternateBrand()) {
                            resId = R.drawable.btn_mini_bed_weight;
                        }
                        addSleepEntryMarker((int)offset, timeSpan.start, sleepList, resId);
                        isEntered = true;
                    } else {
                        offset = padding.left + totalWidth * (timeSpan.getMiddle() - startTimestamp) / totalDuration; //startX
                    }

                    if (timeSpan.state <= 2 && timeSpan.state <= 1) {
                        lastIndex = index;
                    }
                }

                if (lastIndex > 1 && lastIndex < sleepList.size()) {
                    TimeSpan timeSpan = (TimeSpan)sleepList.get(lastIndex);
                    int offset = (int)(padding.left + totalWidth * (timeSpan.start - startTimestamp) / totalDuration);
                    int resId = R.drawable.btn_mini_bed_1;
                    if (ClingCommonUtil.isAlternateBrand()) {
                        resId = R.drawable.btn_mini_bed_weight_1;
                    }
                    addSleepEntryMarker(offset, timeSpan.start, sleepList, resId);
                    LogUtil.logInfo(TAG, "mlEnterSleepTime is %d, mlLeaveSleepTime1 is %d, mlLeaveSleepTime2 is %d", bestAwakeStartTime, timeSpan.start, timeSpan.end);
                    bestAwakeEndTime = timeSpan.start;
                }

                // Add segment lines
                if (arrayList1 != null && arrayList1.size() > 0) {
                    // Starts at Long.MAX_VALUE so the minimum over valid cycle starts can be
                    // taken. If no cycle is valid, it stays above the current time and the no-data
                    // title is shown.
                    long lastTimestamp1 = Long.MAX_VALUE;
                    for (int index = 0; index < arrayList1.size(); ++index) {
                        SleepCycle sleepCycle = (SleepCycle)arrayList1.get(index);
                        // The final cycle gets no time line, so n cycles produce n - 1 boundary
                        // lines.
                        if (index < arrayList1.size() - 1) {
                            int findexOffset = (int)(padding.left + totalWidth * (sleepCycle.end - startTimestamp) / totalDuration);
                            addTimeLine(findexOffset, sleepCycle.end, sleepList);
                        }

                        if (index < 10) {
                            int offset = (int)(padding.left + totalWidth * (sleepCycle.getMiddle() - startTimestamp) / totalDuration);
                            addSectionTitle(offset, index);
                        }
                        if (enableBestAwakeRegion) {
                            // Defaults to age 45 here when no profile is set; createBezierPoints
                            // defaults to 30.
                            int age = 45;
                            if (userProfile != null)
                                age = userProfile.age2;
                            if (SleepAnalyzer.isValidCycle(index + 1, age)) {
                                lastTimestamp1 = (lastTimestamp1 > sleepCycle.start) ? sleepCycle.start : lastTimestamp1;
                            }
                        }

                    }

                    if (enableBestAwakeRegion) {
                        String bestAwakeTitle;
                        // Timestamps are compared with DateUtils.getNowSeconds, so a valid cycle
                        // start in the future also gives the no-data title.
                        if (lastTimestamp1 < DateUtils.getNowSeconds()) {
                            int offset = (int)(padding.left + totalWidth * (lastTimestamp1 - startTimestamp) / totalDuration);
                            addBestAwakeRegion(offset);
                            bestAwakeTitle = context.getString(R.string.sleep_bestrest_zone);
                        } else {
                            bestAwakeTitle = context.getString(R.string.sleep_bestrest_zone_nodata);
                        }
                        addBestAwakeZone(bestAwakeTitle, bestAwakeClickIconShow);
                    }
                }
            }
        }

        // Returns the entry-to-exit gap in seconds only when both ends are set and the gap is
        // positive and below 86400 (24 * 3600); otherwise it returns 0.
        if (bestAwakeStartTime > 0 && bestAwakeEndTime > 0) {
            if (bestAwakeEndTime - bestAwakeStartTime > 0 && bestAwakeEndTime - bestAwakeStartTime < 24 * 3600) {
                return (bestAwakeEndTime - bestAwakeStartTime);
            }
        }
        return 0;
    }

    // Maps a sleep state to its row on the chart
    private int mapStateToRow(int state) {
        int sectionIndex = 1;
        switch (state) {
            case -1:
                sectionIndex = 0;
                break;
            case 2:
                sectionIndex = 2;
                break;
            case 3:
                sectionIndex = 4;
                break;
            case 4:
                sectionIndex = 3;
                break;
        }
        return sectionIndex;
    }

    /**
     * Returns null when there is no minute data, leaving the score and stats from an earlier
     * build. Otherwise it classifies the minutes into spans and derives cycles from them. It then
     * optionally adds in-bed markers, which read horizonLinePositions, so it must run after
     * addGridLines. Last it computes the score and stage ratios and builds the curve points.
     */
    private ArrayList createBezierPoints() {
        LogUtil.logInfo(TAG, "Bezier: createBezierPts entered. minutedata: %d",
                        (minuteDataList == null) ? 0 : minuteDataList.size());
        ArrayList pts = null;

        if (minuteDataList != null && minuteDataList.size() > 0) {
            ArrayList arrlstSleep = SleepAnalyzer.getClassifiedSleepState(minuteDataList);
            if (arrlstSleep != null && arrlstSleep.size() > 0) {
                LogUtil.logInfo(TAG, "arrlstSleep size is " + arrlstSleep.size());
                for (Object o : arrlstSleep) {
                    TimeSpan timeSpan = (TimeSpan)o;
                    LogUtil.logInfo(TAG, "SleepModel is " + timeSpan.toString());
                }
            }

            sleepSegments = arrlstSleep;
            // Age defaults to 30 when no profile is set.
            int age = 30;
            if (userProfile != null)
                age = userProfile.age2;
            awakeSegments = SleepAnalyzer.classifyWithStats(arrlstSleep, age, minuteDataList);
            if(enableCycleLine){
                inBedTime = computeInBedTime(arrlstSleep, awakeSegments);
            }
            sleepScore = SleepAnalyzer.getSleepScore(minuteDataList, awakeSegments, userProfile);
            LogUtil.logInfo(TAG, "Bezier: sleep score: " + sleepScore);
            sleepStats = createSleepStats(arrlstSleep);
            pts = createBezierPointsBySleep(arrlstSleep);
        }
        return pts;
    }

    /**
     * Each span becomes a point at its time midpoint, x = (mid - start) * valueWidth /
     * totalDuration, with y = row * valueHeight / SECTION_COUNT in chart-area coordinates. The
     * first point is pinned to x = 0. Before the second span's point, a row-1 point is added at
     * that span's start. For three or more spans, the last span adds a row-1 point at its start
     * and is itself pinned to x = valueWidth. Four spans give six points; indexes 1 and 4 are the
     * extra row-1 points that updateView takes as enter and leave.
     */
    private ArrayList createBezierPointsBySleep(ArrayList sleepList) {
        LogUtil.logInfo(TAG, "Bezier: createBezierPtsBySleep entered. sleep: %d",
                        (sleepList == null) ? 0 : sleepList.size());
        ArrayList pts = null;
        if (sleepList != null && sleepList.size() > 0) {
            int valueWidth = viewWidth - padding.left - padding.right;
            int valueHeight = viewHeight - padding.top - padding.bottom;
            long startTimestamp = ((TimeSpan)sleepList.get(0)).start;
            long lastTimestamp = ((TimeSpan)sleepList.get(sleepList.size() - 1)).end;
            long totalDuration = lastTimestamp - startTimestamp;
            if (totalDuration > 0) {
                for (int index = 0; index < sleepList.size(); index++) {
                    TimeSpan timeSpan = (TimeSpan)sleepList.get(index);
                    int midInSleep = (int)((timeSpan.getMiddle() - startTimestamp) * valueWidth / totalDuration);
                    int rowIndex = mapStateToRow(timeSpan.state);
                    int y = rowIndex * valueHeight / SECTION_COUNT;
                    int x = midInSleep;
                    if (index == 0) {
                        x = 0;
                    } else if (index == 1) {
                        int stateX = (int)((timeSpan.start - startTimestamp) * valueWidth / totalDuration);
                        int stateIndex = mapStateToRow(1);
                        int stateY = stateIndex * valueHeight / SECTION_COUNT;
                        if (pts == null) {
                            pts = new ArrayList();
                        }
                        Point point = new Point(stateX, stateY);
                        pts.add(point);
                    } else if (index == sleepList.size() - 1) {
                        int stateX = (int)((timeSpan.start - startTimestamp) * valueWidth / totalDuration);
                        int stateIndex = mapStateToRow(1);
                        int stateY = stateIndex * valueHeight / SECTION_COUNT;
                        if (pts == null) {
                            pts = new ArrayList();
                        }
                        Point point = new Point(stateX, stateY);
                        pts.add(point);
                        x = valueWidth;
                    }
                    if (pts == null) {
                        pts = new ArrayList();
                    }
                    Point point = new Point(x, y);
                    pts.add(point);
                }
            }
        }
        return pts;
    }

    public static SleepStages createSleepStats(ArrayList sleepList) {
        return SleepAnalyzer.getSleepStateRatio(sleepList);
    }

    private void init(Context context) {
        LogUtil.enableTag(TAG);
        this.context = context;
        LogUtil.logInfo(TAG, "Bezier initview is in");
        // The layout is inflated without a parent, so its root layout params from the XML are not
        // applied when it is added here.
        rootView = LayoutInflater.from(context).inflate(R.layout.interact_sleep, null);
        container = (RelativeLayout)rootView.findViewById(R.id.relsleep);

        // The alternate brand switches label text to the dark color and rebuilds the title array.
        if (ClingCommonUtil.isAlternateBrand()) {
            textColor = R.color.color_text_black;
            titleLabels = new String[]{getResources().getString(R.string.sleep_legend_title_wakeup), getResources().getString(R.string.sleep_legend_title_nremstage1), getResources().getString(R.string.sleep_legend_title_nremstage2), getResources().getString(R.string.sleep_legend_title_nremstage3), getResources().getString(R.string.sleep_legend_title_remstage), getResources().getString(R.string.sleep_legend_title_allrecord), getResources().getString(R.string.sleep_legend_title_lightrecord), getResources().getString(R.string.sleep_legend_title_deeprecord), getResources().getString(R.string.sleep_legend_title_remrecord)
            };
        }

        padding = new Rect(DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(20), DisplayUtils.dpToPx(20));

        ViewTreeObserver vto = getViewTreeObserver();
        // Runs once. On the first layout the listener removes itself, stores the measured size and
        // rebuilds. If the measured size is still zero, that rebuild only sets the background and
        // no later layout retries.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewHeight == 0 || viewWidth == 0) {
                    ViewTreeObserver obs = getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    viewWidth = getMeasuredWidth();
                    viewHeight = getMeasuredHeight();
                    LogUtil.logInfo(TAG, "Bezier: view(%d, %d)", viewWidth, viewHeight);
                    // This uses the animate field, which is false unless an earlier updateView
                    // call set it.
                    updateView(animate);
                }
            }
        });
        addView(rootView);
        strokeWidth = DisplayUtils.dpToPx(2);
        highlightColor = 0x80ECE0FE;
    }

    /**
     * Rebuilds with the stored data and no animation.
     */
    public void refresh() {
        updateView(false);
    }

    /**
     * The new insets are used on the next updateView or refresh.
     */
    public void setContentInsets(int left, int top, int right, int bottom) {
        padding.left = left;
        padding.top = top;
        padding.right = right;
        padding.bottom = bottom;
    }

    public void setUserProfile(UserProfile profile) {
        userProfile = profile;
    }

    /**
     * Clears both layouts and re-adds rootView, so views from any earlier build, including the
     * axis lines on this layout, are discarded before rebuilding. The background uses the
     * gradientColors field when it is non-empty, else the start/end pair. With a known size it
     * adds grid lines first, then axes, then the data-driven views and the curve.
     */
    public void updateView(boolean animate) {
        LogUtil.logInfo(TAG, "Bezier: updateView entered");
        container.removeAllViews();
        removeAllViews();
        addView(rootView);
        bestAwakeRegionView = null;
        this.animate = animate;
        int[] gradientColors = {gradientStartColor, gradientEndColor};
        if (this.gradientColors != null && this.gradientColors.length > 0) {
            gradientColors = this.gradientColors;
        }
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        setBackground(gd);
        if (viewWidth > 0 && viewHeight > 0) {
            LogUtil.logInfo(TAG, "Bezier: updateView(%d, %d)", viewWidth, viewHeight);
            addGridLines();
            addAxisLines();
            ArrayList pts = createBezierPoints();

            if (enterSleepPoint == null) {
                enterSleepPoint = new Point();
            }
            if (leaveSleepPoint == null) {
                leaveSleepPoint = new Point();
            }
            // The sentinel is kept when the curve has too few points, and addPointMarker then
            // skips it.
            enterSleepPoint.set(-1, -1);
            leaveSleepPoint.set(-1, -1);
            if (pts != null) {
                if (pts.size() > 1) {
                    enterSleepPoint = (Point)pts.get(1);
                }
                if (pts.size() > 2) {
                    leaveSleepPoint = (Point)pts.get(pts.size() - 2);
                }
            }
            chartView = new GradientCurveView(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = padding.left;
            layoutParams.topMargin = padding.top;
            layoutParams.rightMargin = padding.right;
            layoutParams.bottomMargin = padding.bottom;
            chartView.setLayoutParams(layoutParams);
            chartView.endColor = chartDotColor;
            chartView.startColor = chartLineColor;
            chartView.gradientStops = chartAxisColors;
            chartView.points = pts;
            chartView.strokeColor = highlightColor;
            chartView.strokeWidth = strokeWidth;
            container.addView(chartView);
            chartView.invalidate();

            if (animate) {
                ViewAnimations.expandVertically(chartView, animationDuration);
            }
            int index = 0;
            // Section titles were added before the curve view, so they are raised by their ids,
            // 3000 to 3009, to sit in front of it.
            for (int i = 0; i < 10; ++i) {
                View view = container.findViewById(titleIdBase + index);
                index++;
                if (view != null && view instanceof TextView) {
                    view.bringToFront();
                }
            }
            // Markers are added after the curve, so they draw on top of it.
            if (enableSleepEntry) {
                addPointMarker(enterSleepPoint);
                addPointMarker(leaveSleepPoint);
            }

            if (enableTitle) {
                addTitle();
            }
        }
    }

    /**
     * Called with the best-awake zone layout when it is tapped; a tap listener is attached only
     * when the click icon is enabled.
     */
    public interface OnAwakeClickListener {
        void onAwakeClick(View v);
    }
}
