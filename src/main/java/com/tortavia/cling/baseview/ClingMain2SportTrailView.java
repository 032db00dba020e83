/*
 * Shows a sport summary card from one inflated layout whose child views are looked up once in the
 * constructor and then restyled by three alternative apply methods. applyLargeLayout sizes and
 * positions the icon, aligns the subtitle to it and fills the value and status texts with today's
 * sport durations. applyPlainLayout and applyCenteredLayout mostly swap backgrounds, drawables,
 * strings and text sizes, and the centered one also re-centers the icon. setLevel and setScore
 * write a number into the value text and map it to a status label; setScore also maps it to a
 * color. Each apply call overwrites only what it sets, so everything else stays as the previous
 * call left it.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

public class ClingMain2SportTrailView extends ClingBaseView {
    private String tag = ClingMain2SportTrailView.class.getSimpleName();
    private View rootView = null;
    private ImageView iconView = null;
    private TextView titleView = null;
    private TextView subtitleView = null;
    private TextView valueView = null;
    private TextView labelView = null;
    private TextView statusView = null;
    private ImageView badgeView = null;
    private ImageView hintImageView = null;
    private TextView footerView = null;
    protected AttributeSet attrs;

    /**
     * Both texts come from DisplayUtils.getSportDuration over the span from today's start to now.
     * The call with flag true feeds the value text and the call with false feeds the status text.
     * Each result is formatted as hours and minutes and wrapped by formatSpannableString, with 16
     * or 14 as its size argument. Being private, it runs only from applyLargeLayout.
     */
    private void updateValueTexts()
    {
        String formatTimeString = TimeFormat.formatHourMinuteShort(DisplayUtils.getSportDuration( DateUtils.getTodayBeginSeconds(), DateUtils.getNowSeconds(), true));
        valueView.setTextSize( 30 );
        SpannableStringBuilder spanablebuilder = ClingCommonUtil.formatSpannableString(formatTimeString, 16, -1);
        valueView.setText(spanablebuilder);

        String formatTimeUnitString = TimeFormat.formatHourMinuteShort(DisplayUtils.getSportDuration( DateUtils.getTodayBeginSeconds(), DateUtils.getNowSeconds(), false));
        spanablebuilder = ClingCommonUtil.formatSpannableString(formatTimeUnitString, 14, -1);
        statusView.setText(spanablebuilder);
    }

    public void applyLargeLayout() {
        rootView.setBackground(getResources().getDrawable(R.drawable.bg_cling_bg_sport_large));

        // A fresh 42dp square params object replaces whatever rules the layout file gave the icon,
        // so only the 15dp left and top margins position it.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams( DisplayUtils.dpToPx(42), DisplayUtils.dpToPx(42));
        iconParams.leftMargin = DisplayUtils.dpToPx(15);
        iconParams.topMargin = DisplayUtils.dpToPx(15);

        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundResource(R.drawable.ic_cling_icon_main_sport_time);

        titleView.setText(R.string.cling_sport_title);
        titleView.setTextSize(16);

        subtitleView.setText(R.string.cling_sport_subtitle);
        // The cast assumes the subtitle's parent is a RelativeLayout. ALIGN_BOTTOM with the icon's
        // id lines the subtitle's bottom edge up with the icon's, and Gravity.BOTTOM places the
        // text at that edge.
        RelativeLayout.LayoutParams subtitleLayoutParams = (RelativeLayout.LayoutParams)subtitleView.getLayoutParams();
        subtitleLayoutParams.addRule( RelativeLayout.ALIGN_BOTTOM, iconView.getId());

        subtitleView.setLayoutParams(subtitleLayoutParams);
        subtitleView.setGravity(Gravity.BOTTOM);
        subtitleView.setTextSize(14);

        labelView.setText(R.string.cling_sport_label);
        labelView.setTextSize(14);
        statusView.setTextSize(14);

        hintImageView.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
        footerView.setTextSize(16);

        updateValueTexts();
    }

    /**
     * Icon layout params, the title size and the footer size are left as an earlier apply call set
     * them. The status text starts at the low-level label until setLevel replaces it.
     */
    public void applyPlainLayout() {
        rootView.setBackground(getResources().getDrawable(R.drawable.bg_cling_bg_sport_plain));

        iconView.setBackgroundResource(R.drawable.ic_cling_icon_main_sport_time_plain);

        titleView.setText(R.string.cling_sport_plain_title);
        subtitleView.setText( R.string.cling_sport_plain_subtitle );
        labelView.setText( R.string.cling_sport_plain_label );
        labelView.setTextSize( 12 );
        statusView.setTextSize( 18 );
        statusView.setText(R.string.cling_plain_level_low);
        hintImageView.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
    }

    public void applyCenteredLayout() {
        rootView.setBackground(getResources().getDrawable(R.drawable.bg_cling_bg_sport_centered));

        iconView.setBackgroundResource(R.drawable.ic_cling_icon_main_sport_time_centered);
        // New 30dp params carrying only CENTER_IN_PARENT drop any margins or rules set earlier,
        // such as the 15dp margins from applyLargeLayout.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams( DisplayUtils.dpToPx(30), DisplayUtils.dpToPx(30));
        iconParams.addRule( RelativeLayout.CENTER_IN_PARENT);

        iconView.setLayoutParams(iconParams);

        titleView.setText(R.string.cling_sport_centered_title);
        titleView.setTextSize(16);
        valueView.setTextSize(22);
        subtitleView.setText(R.string.cling_sport_centered_subtitle);
        labelView.setText(R.string.cling_sport_centered_label);
        labelView.setTextSize(16);
        statusView.setTextSize(16);
        hintImageView.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
        footerView.setTextSize(16);
    }

    /**
     * Buckets: up to 3 is low, which includes zero and negatives; 4 to 6 is sober, 7 to 8 high,
     * and anything above 8 extreme. For example, 5 shows the sober label and 9 the extreme one.
     * The status color is not touched, so it keeps whatever setScore last set.
     */
    public void setLevel(int level){
        valueView.setText(String.valueOf(level));
        if (level<=3){
            statusView.setText(R.string.cling_plain_level_low);
        }
        else if (level>3&&level<=6){
            statusView.setText(R.string.cling_plain_level_sober);
        }
        else if (level>6&&level<=8)
        {
            statusView.setText(R.string.cling_plain_level_high);
        }
        else
        {
            statusView.setText(R.string.cling_plain_level_extreme);
        }


    }
    /**
     * Bands are inclusive at the top: up to 100 is red, 101 to 250 common blue, 251 to 450 middle
     * blue, 451 to 700 purple and above 700 orange, each with its own label. For example, 250
     * lands in the second band and 251 in the third.
     */
    public void setScore(int score){
        valueView.setText(String.valueOf(score));
        if (score<=100){
            statusView.setText(R.string.cling_sport_score_level_descent);
            statusView.setTextColor(getResources().getColor(R.color.cling_red));
        }
        else if (score<=250&&score > 100){
            statusView.setText(R.string.cling_sport_score_level_normal);
            statusView.setTextColor(getResources().getColor(R.color.cling_common_blue));
        }
        else if (score<=450&&score > 250)
        {
            statusView.setText(R.string.cling_sport_score_level_good);
            statusView.setTextColor(getResources().getColor(R.color.cling_middle_blue));
        }
        else if (score<=700 && score > 450)
        {
            statusView.setText(R.string.cling_sport_score_level_passable);
            statusView.setTextColor(getResources().getColor(R.color.cling_purple));
        }
        else
        {
            statusView.setText(R.string.cling_sport_score_level_excellent);
            statusView.setTextColor(getResources().getColor(R.color.cling_orange));
        }


    }


    public void setListener( TrailListener listener)
    {
    }

    public ClingMain2SportTrailView( Context context, AttributeSet attrset )
    {
        super(context, attrset);
        attrs = attrset;
        LogUtil.enableTag( tag );
        // With a null parent the attach flag has no effect, so the inflated tree comes back
        // unattached and is added to this view at the end. The lookups below fill the fields that
        // every other method dereferences.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main_2_sport_trail, null, true );
        iconView = (ImageView)rootView.findViewById( R.id.iv_icon );
        titleView = (TextView)rootView.findViewById( R.id.tv_sport_trail_title );
        subtitleView = (TextView)rootView.findViewById( R.id.tv_sport_trail_subtitle);
        valueView = (TextView)rootView.findViewById( R.id.tv_sport_trail_value );
        labelView = (TextView)rootView.findViewById( R.id.tv_sport_trail_label );
        statusView = (TextView)rootView.findViewById( R.id.tv_sport_trail_status );
        badgeView = (ImageView)rootView.findViewById( R.id.iv_badge );
        hintImageView = (ImageView)rootView.findViewById( R.id.iv_hint );
        footerView = (TextView)rootView.findViewById( R.id.tv_sport_trail_footer );
        addView(rootView);
    }

    public interface TrailListener
    {
    }
}
