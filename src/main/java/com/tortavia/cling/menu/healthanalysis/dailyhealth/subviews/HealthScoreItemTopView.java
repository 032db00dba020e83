/*
 * Builds the header of a health score item: title, subtitle, icon, score and a description chosen
 * from the score. updateView must run first, because it records the analysis type and the start of
 * the day. It also sets the titles, icon and score colour, shows the hint only for type 0, and
 * fills the description as if the score were 0. setData later writes the record's score and
 * recomputes the description through updateDescription, which dispatches on the stored type.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;

import app.util2.ClingCommonUtil;

import app.model2.DailyHealthRecord;

import cling.db.DatabaseHelper;

public class HealthScoreItemTopView extends ClingBaseView {

    private ImageView icon;
    private TextView subtitleText;
    private TextView scoreText;
    private TextView titleText;
    private TextView descText;
    private TextView hintText;
    private TextView adviceText;
    private View hintContainer;
    private RelativeLayout analysisLayout;
    /**
     * updateView sets this, and updateDescription and setData read it, so calling setData before
     * updateView uses the default type 0.
     */
    private int analysisType;
    /**
     * Start of the day in seconds; getTrendText overwrites it on every call.
     */
    private long timestamp;



    public void updateView(int analysisType,long timestamp){
        this.analysisType = analysisType;
        this.timestamp = DateUtils.getDayBeginSeconds(timestamp);

        if (analysisType == 0){
            hintContainer.setVisibility(VISIBLE);
            hintText.setText(getResources().getString(R.string.REST_HR_SCORE_HINT_TEXT));
        } else {
            hintContainer.setVisibility(GONE);
        }
        String text = getTitleText(analysisType);

        if (text != null){
            titleText.setText(text);
        }

        text = getDescriptionText(analysisType);


        if (text != null){
            subtitleText.setText(text);
        }

        // The analysis type itself is passed as the level for both the icon and the colour
        // lookups.
        icon.setImageResource(ClingCommonUtil.getImageIdByLevel(analysisType));
        scoreText.setTextColor(ClingCommonUtil.getColorForLevel(analysisType));
        // The zeros show the lowest-band texts until setData supplies real values. For type 1 the
        // text comes from the database instead.
        updateDescription(0, 0, timestamp);
    }

    /**
     * Types 0, 2, 3 and 4 take their text from score bands, and type 1 from that day's minute
     * counts. Any other type leaves text null, so the description keeps its previous content. Only
     * type 0 uses peakHr, to set the advice.
     */
    private void updateDescription(int score, int peakHr, long timestamp){
        String text = null;
        if (analysisType == 0){
            text = getLevelStatus(score);
            String adviceText = getLevelAdvice(peakHr);

            if (adviceText != null){
                this.adviceText.setText(adviceText);
            }
        } else if( analysisType == 1){
            text = getTrendText(timestamp);
        } else if( analysisType == 2){
            text = getSecondLevelText(score);
        } else if( analysisType == 3){
            text = getLevelSummary(score);
        } else if( analysisType == 4){
            text = getLevelDescription(score);
        }
        if (text != null)
            descText.setText(text);
    }


    /**
     * Type 0 gets its own title and every other type the daily summary title; every branch sets an
     * id.
     */
    public String getTitleText(int analysisType){
        int id = 0;
        switch(analysisType){
            case 0:
                id = R.string.HEALTH_SCORE_REST_HR_TITLE;
                break;
            default:
                id = R.string.HEALTH_SCORE_DAILY_SUMMARY;
                break;
        }
        return id == 0 ? null : getResources().getString(id);
    }


    /**
     * Bands are 90 and above, 60 to 89, and below 60. For example, a score of 75 gives the second
     * description.
     */
    public String getLevelDescription(int score){
        int id = 0;
        if (score >= 90) {
            id = R.string.DAILY_SUMMARY_DESC_1;
        } else if (score >= 60) {
            id = R.string.DAILY_SUMMARY_DESC_2;
        } else {
            id = R.string.DAILY_SUMMARY_DESC_3;
        }
        return id == 0 ? "" : getResources().getString(id);
    }

    /**
     * These are the same 60/90 cut-offs checked from the bottom: 59 is abnormal, 60 to 89 normal,
     * and 90 and up good.
     */
    public String getLevelStatus(int score) {
        int id = 0;
        if (score < 60) {
            id = R.string.REST_HR_STATUS_ABNORMAL;
        } else if (score < 90) {
            id = R.string.REST_HR_STATUS_NORMAL;
        } else {
            id = R.string.REST_HR_STATUS_GOOD;
        }
        return id == 0 ? null : getResources().getString(id);
    }

    public String getSecondLevelText(int score) {
        int id = 0;
        if (score >= 90) {
            id = R.string.SLEEP_SUMMARY_DETAIL_2;
        } else if (score >= 60) {
            id = R.string.SLEEP_SUMMARY_DETAIL_3;
        } else {
            id = R.string.SLEEP_SUMMARY_DETAIL_1;
        }
        return id == 0 ? "" : getResources().getString(id);
    }

    /**
     * peakHr comes from the record's sleep peak heart rate, with the same cut-offs. For example,
     * 95 gives the good advice.
     */
    public String getLevelAdvice(int peakHr) {
        int id = 0;
        if (peakHr < 60) {
            id = R.string.REST_HR_ADVICE_ABNORMAL;
        } else if (peakHr < 90) {
            id = R.string.REST_HR_ADVICE_NORMAL;
        } else {
            id = R.string.REST_HR_ADVICE_GOOD;
        }
        return id == 0 ? null : getResources().getString(id);
    }

    public String getLevelSummary(int score) {
        int id = 0;
        if (score >= 90) {
            id = R.string.STEP_SUMMARY_DETAIL_2;
        } else if (score >= 60) {
            id = R.string.STEP_SUMMARY_DETAIL_3;
        } else {
            id = R.string.STEP_SUMMARY_DETAIL_1;
        }
        return id == 0 ? "" : getResources().getString(id);
    }


    // Picks the description by the share of the day's largest range that falls into each range.
    public String getTrendText(long timeStamp) {
      timestamp = DateUtils.getDayBeginSeconds(timeStamp);
      DatabaseHelper helper = DatabaseHelper.getInstance();
      float active = helper.countSkinTempMinutesOfDay(timestamp, 10.0, 30.0);
      float moderate = helper.countSkinTempMinutesOfDay(timestamp, 30.0, 35.0);
      float vigorous = helper.countSkinTempMinutesOfDay(timestamp, 35.0, 50.0);
        float maxVal = active > moderate ? active : moderate;
        if (maxVal < vigorous) maxVal = vigorous;
        // Flooring the divisor at 1 avoids dividing by zero on a day with no data. Such a day then
        // falls through to the rest text.
        if (maxVal < 1) maxVal = 1;
        int trendId = 0;
        // Example: active 100, moderate 40 and vigorous 20 give a max of 100 and a ratio of 0.2 >
        // 0.15, so the running text. With vigorous 10 the ratio is 0.1, and active/max = 1 selects
        // the walking text.
        float ratio = vigorous / maxVal;
        if (ratio > 0.15) {
            trendId = R.string.STEP_SUMMARY_RUNNING_SECOND_DESC;
        } else if (active / maxVal > 0.15) {
            trendId = R.string.STEP_SUMMARY_WALKING_DESC;
        } else {
            trendId = R.string.STEP_SUMMARY_REST_DESC;
        }

        return trendId == 0 ? null : getResources().getString(trendId);
    }




    /**
     * The default case is listed first but applies only to types other than 1 to 4, including 0.
     */
    public String getDescriptionText(int analysisType){
        int id = 0;
        switch(analysisType){
            default:
                id = R.string.HEALTH_SCORE_DESCRIPTION;
                break;
            case 1:
                id = R.string.HEALTH_SCORE_REST_HR;
                break;
            case 2:
                id = R.string.HEALTH_SCORE_STEPS;
                break;
            case 3:
                id = R.string.HEALTH_SCORE_ACTIVITY_LEVEL;
                break;
            case 4:
                id = R.string.HEALTH_SCORE_SLEEP;
                break;
        }
        return id == 0 ? null : getResources().getString(id);
    }
    protected void initViews(View v,Context context,AttributeSet attrs){
        this.context = context;
        this.attributes = attrs;
        icon = (ImageView)v.findViewById(R.id.icon);
        subtitleText = (TextView)v.findViewById(R.id.subtitle_text);
        scoreText = (TextView)v.findViewById(R.id.score_text);
        titleText = (TextView)v.findViewById(R.id.title_text);
        descText = (TextView)v.findViewById(R.id.desc_text);
        hintText = (TextView)v.findViewById(R.id.hint_text);
        adviceText = (TextView)v.findViewById(R.id.advice_text);
        hintContainer = v.findViewById(R.id.hint_container);
        analysisLayout = (RelativeLayout)v.findViewById(R.id.analysis_layout);
    }


    /**
     * DisplayUtils computes the score for each type. Type 0 instead feeds the record's resting HR
     * index and sleep peak HR into the description. A null record leaves the score text unchanged
     * and resets the description to the zero case.
     */
    public void setData(DailyHealthRecord record,long timestamp){
        if (record != null) {
            scoreText.setText(String.valueOf(DisplayUtils.getItemScore(analysisType,record)));
            if ( analysisType == 0){
                updateDescription(record.heartRateDetail.restingHrIndex,record.heartRateDetail.sleepPeakHr,timestamp);
            } else {
                updateDescription(DisplayUtils.getItemScore(analysisType,record), 0, timestamp);
            }


        } else {
            updateDescription(0,0,timestamp);
        }
    }


    public HealthScoreItemTopView(Context context,AttributeSet attrs){
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.health_score_item_top, null, true);
        initViews(v, context, attrs);
        addView(v, 0);
    }

    public void setAnalysisVisiblity(boolean show){
        analysisLayout.setVisibility(show ? VISIBLE : GONE);
    }
}
