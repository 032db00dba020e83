/*
 * Sleep tile that combines a Bezier sleep chart, a round progress bar and per-stage percentages.
 * The constructor inflates the layout, empties the chart container and puts a newly created
 * SleepBezierView into it with a fixed height, insets and stage colours. drawData adds a title
 * label over the chart, feeds the chart the sleep records for a timestamp, rebuilds the four ratio
 * labels from the chart's computed stats, recolours the fixed views and finishes in
 * updateScoreViews. updateScoreViews can also be called on its own to refresh the progress and the
 * score text.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.SleepStatistics;

import com.tortavia.cling.R;
import com.tortavia.cling.charts.SleepBezierView;

public class ClingMain2SleepBezierTileView extends ClingBaseView {

    private String logTag = this.getClass().getSimpleName();
    private View rootView = null;

    private View progressLayout = null;
    private ImageView iconView = null;
    private TextView titleView = null;
    private RoundProgressBar progressBar = null;
    private TextView hintView = null;
    private RelativeLayout progressContainer = null;
    private TextView scoreView = null;
    private TextView deepSleepView = null;
    private TextView labelView = null;
    private RelativeLayout chartContainer = null;
    private LinearLayout ratioContainer = null;
    private ImageView ratioIcon = null;
    private TextView ratioLabel = null;
    private SleepBezierView sleepChart = null;
    private TextView hintText = null;
    private ImageView arrowIcon = null;

    /**
     * Counts drawData calls; it is only logged.
     */
    private int drawCount = 0;

    private final int maxLevel = 20;
    private long drawTimestamp = 0;

    /**
     * Zero width with weight 1 gives each ratio label an equal share of ratioContainer's row; all
     * four labels share this one params object.
     */
    private LinearLayout.LayoutParams chartLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

    /**
     * Builds a centred white label "title N%" with the number at 22dp and the rest at 10sp. For
     * the title "Deep" and 35 the text is "Deep 35%", and the size span covers indexes 5 to 7, the
     * "35".
     */
    private TextView createRatioText(int data, String title) {
        TextView tv = new TextView(context);
        String s = title + " " + data + "%";
        int firstIndex = s.indexOf(String.valueOf(data));
        int lastIndex = firstIndex + String.valueOf(data).length();

        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        builder.setSpan(new AbsoluteSizeSpan(22, true), firstIndex, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(10.0f);
        tv.setTextColor(Color.WHITE);
        tv.setText(builder);
        return tv;
    }

    /**
     * Each call adds another title label to chartContainer without removing earlier ones, so the
     * container's child count, logged above, grows with every draw.
     */
    public void drawData(long timestamp, int progress, int score, int deepPct) {
        drawCount++;
        LogUtil.logInfo(logTag, "count is " + drawCount);
        LogUtil.logInfo(logTag, "mRlayChartContainer childcount is "+ chartContainer.getChildCount());
        TextView titleTextView = new TextView(context);
        // A generated id lets RelativeLayout rules refer to this label, as the time label's params
        // do below.
        titleTextView.setId(View.generateViewId());
        titleTextView.setTextColor(getResources().getColor(R.color.HRC_text_color));
        titleTextView.setText(getResources().getString(R.string.mypagesleeptitle));
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setTextSize(14.0f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                DisplayUtils.dp2px(20.0f));


        // Aligned with the chart's top-left corner and moved 30dp right, the same value given as
        // the first content inset to the chart in the constructor.
        params.addRule(RelativeLayout.ALIGN_TOP, sleepChart.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, sleepChart.getId());
        params.leftMargin = DisplayUtils.dp2px(30.0f);
        titleTextView.setLayoutParams(params);
        chartContainer.addView(titleTextView);

        sleepChart.setEnableCycleLine(true);
        sleepChart.setEnableSleepEntry(true);
        sleepChart.setEnableBestAwakeRegion(false);

        sleepChart.setUserProfile(DeviceState.getInstance().getSharedHelper());

        // The chart is configured, given the records for timestamp and refreshed before its in-bed
        // time and sleepStats are read below.
        sleepChart.setData(SleepStatistics.getSleepRecords(timestamp));
        sleepChart.refresh();

        TextView timeTextView = new TextView(context);
        timeTextView.setTextColor(getResources().getColor(R.color.HRC_text_color));
        long inbedTimeSleep;
        inbedTimeSleep = sleepChart.getInBedTimeNum();
        // A negative in-bed time is clamped to 0 before formatting.
        if(inbedTimeSleep<0){
            inbedTimeSleep=0;
        }
        timeTextView.setText(ClingCommonUtil.formatSpannableDuration(inbedTimeSleep,-1));
        timeTextView.setGravity(Gravity.CENTER_VERTICAL);
        timeTextView.setTextSize(14.0f);
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                DisplayUtils.dp2px(20.0f));
        params.addRule(RelativeLayout.ALIGN_TOP, titleTextView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, titleTextView.getId());
        params.leftMargin = DisplayUtils.dp2px(5.0f);
        timeTextView.setLayoutParams(params);

        // The ratio labels are rebuilt only when the chart produced stats; otherwise the labels
        // from the previous draw stay in place.
        if(sleepChart.sleepStats != null) {
            ratioContainer.removeAllViews();
            float deep = sleepChart.sleepStats.deep;
            float light = sleepChart.sleepStats.light;
            float rem = sleepChart.sleepStats.mid;
            // Fractions are cut down to whole percents, not rounded, so 0.456 gives 45.
            int lightPct = (int) (light * 100);
            int remPct = (int) (rem * 100);

            // For deep 0.2, light 0.5 and mid 0.25 this gives 20, 50 and 25, leaving 5 for awake;
            // anything lost by truncating the three also ends up in that remainder.
            int deepSleepPct = (int) (deep * 100);
            // whatever is left of 100% is shown as awake
            int awakePct = 100 - lightPct - remPct - deepSleepPct;
            // Labels are added in the order deep, light, mid, awake, matching the order of the
            // colour array set in the constructor.
            TextView tv = createRatioText(deepSleepPct, getResources().getString(R.string.sleepa));
            ratioContainer.addView(tv, chartLayoutParams);

            tv = createRatioText(lightPct, getResources().getString(R.string.sleepb));
            ratioContainer.addView(tv, chartLayoutParams);

            tv = createRatioText(remPct, getResources().getString(R.string.sleepc));
            ratioContainer.addView(tv, chartLayoutParams);

            tv = createRatioText(awakePct, getResources().getString(R.string.sleepd));
            ratioContainer.addView(tv, chartLayoutParams);
        } else {
            LogUtil.logInfo(logTag, "Bezier viewSleep.mSP == null");
        }



        // Recolours the fixed tile views, shows the score container and sets the hint and label
        // text, then passes the numbers on to updateScoreViews.
        progressBar.setCricleProgressColor(getResources().getColor(R.color.HRC_text_color));
        progressBar.setTextColor(getResources().getColor(R.color.HRC_text_color));
        titleView.setTextColor(getResources().getColor(R.color.HRC_text_color));
        hintView.setTextColor(getResources().getColor(R.color.HRC_text_color));
        hintView.setText(getResources().getString(R.string.sleepbestreminder));
        progressContainer.setVisibility(View.VISIBLE);
        deepSleepView.setTextColor(getResources().getColor(R.color.HRC_text_color));
        labelView.setTextColor(getResources().getColor(R.color.HRC_text_color));
        labelView.setText( String.format("%s: ", getResources().getString(R.string.mypagesleepratio)));
        ratioLabel.setTextColor(getResources().getColor(R.color.HRC_text_color));
        scoreView.setTextColor(getResources().getColor(R.color.HRC_text_color));
        // The int deepPct widens to the float parameter of updateScoreViews.
        updateScoreViews(progress, score, deepPct);

    }

    /**
     * At 100 or more, the title and a success icon spinning without end are shown, progressLayout
     * is shown and the arrow is hidden. Below 100, the icon's animation is stopped, the title and
     * icon are hidden, progressLayout turns invisible but keeps its space, and the arrow is shown.
     * The progress bar is made visible and set in both cases.
     */
    public void updateScoreViews(int progress, int score, float deepPct) {
        if (progress >= 100) {
            titleView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.icon_successful);
            // Clearing first drops any animation left from an earlier call before a new one
            // starts.
            iconView.clearAnimation();
            // One full turn about the icon's own centre (pivots of 0.5 relative to itself) every 5
            // seconds, at linear speed; a repeat count of -1 equals Animation.INFINITE.
            Animation animation = new RotateAnimation(0.0f, 359.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(5000);
            LinearInterpolator interpolator = new LinearInterpolator();
            animation.setInterpolator(interpolator);
            animation.setRepeatCount(-1);
            iconView.startAnimation(animation);
            progressLayout.setVisibility(View.VISIBLE);
            arrowIcon.setVisibility(GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        } else {
            iconView.clearAnimation();
            titleView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            progressLayout.setVisibility(INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
            arrowIcon.setVisibility(VISIBLE);
        }

        // Score and deep-sleep percent go through formatNumberText with 2, then applyTextStyle
        // with sizes 9 and 12 and white colour.
        SpannableStringBuilder s = ClingCommonUtil.applyTextStyle(ClingCommonUtil.formatNumberText(2,score), 9, Color.WHITE);
        scoreView.setText(s);
        SpannableStringBuilder jj = ClingCommonUtil.applyTextStyle(ClingCommonUtil.formatNumberText(2,deepPct), 12, Color.WHITE);
        deepSleepView.setText(jj);
    }

    public ClingMain2SleepBezierTileView(Context context, AttributeSet attrs) {

        super(context, attrs);
        LogUtil.enableTag(logTag);
        this.context = context;
        this.attributes = attrs;
        // Inflated without a parent and attached by addView; all lookups below search rootView
        // itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main_2sleepbeziertileview, null, true);
        progressLayout = rootView.findViewById(R.id.rly_SleepPgBar);
        iconView = (ImageView) rootView.findViewById(R.id.mv1_titleIcon);
        titleView = (TextView) rootView.findViewById(R.id.mv2_tileTitle);
        progressBar = (RoundProgressBar) rootView.findViewById(R.id.mybeziersleepProcessBar);
        hintView = (TextView) rootView.findViewById(R.id.mv2_tileHint);
        progressContainer = (RelativeLayout) rootView.findViewById(R.id.rlay_sleepScore);
        scoreView = (TextView) rootView.findViewById(R.id.mv3_mark);
        deepSleepView = (TextView)rootView.findViewById(R.id.deepsleepper100);
        labelView = (TextView) rootView.findViewById(R.id.mv2_tileLabel);
        chartContainer = (RelativeLayout) rootView.findViewById(R.id.rlay_SleepChart);
        ratioContainer = (LinearLayout) rootView.findViewById(R.id.mylayoutSleepBar);
        ratioIcon = (ImageView) rootView.findViewById(R.id.mybeziersleepDurationTimeIcon);
        ratioLabel = (TextView) rootView.findViewById(R.id.mv3_title);
        arrowIcon = (ImageView) rootView.findViewById(R.id.mv1_icon);
        addView(rootView);
        // Removes whatever the layout put in the chart container, so the chart created below is
        // its only child until drawData adds labels next to it.
        chartContainer.removeAllViews();
        sleepChart =new SleepBezierView(context);
        // The generated id lets drawData's labels align to the chart through RelativeLayout rules.
        sleepChart.setId(View.generateViewId());
        // Fixed height of 135dp converted to pixels; the width fills the container.
        int cx = DisplayUtils.dp2px(135.0f);
        sleepChart.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        cx
                )
        );
        // Stage colours in the order deep, light, rem, awake, the same order as the ratio labels
        // in drawData.
        int[] colors = new int[4];
        colors[0] =  getResources().getColor( R.color.deep_sleep_color );
        colors[1] = getResources().getColor( R.color.light_sleep_color );
        colors[2] = getResources().getColor( R.color.rem_sleep_color );
        colors[3] = getResources().getColor( R.color.awake_color );
        sleepChart.chartAxisColors = colors;
        // Both gradient colours have alpha 0, so the gradient adds no visible fill under the
        // curve.
        sleepChart.gradientColors = new int[] { Color.argb( 0, 255, 255, 255 ), Color.argb( 0, 255, 255, 255 ) };
        sleepChart.setContentInsets(DisplayUtils.dp2px(30.0f), DisplayUtils.dp2px(20.0f),
                DisplayUtils.dp2px(10.0f), DisplayUtils.dp2px(20.0f));
        sleepChart.strokeWidth = DisplayUtils.dp2px(1.0f);
        sleepChart.setEnableCycleLine(true);
        chartContainer.addView(sleepChart);
    }
}
