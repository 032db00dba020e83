/*
 * Builds the top panel of a health index list: a large health-index score, a date or level label,
 * and up to five per-metric SportScoreView tiles. initViews reads a feature mask from
 * StatCalculator and reveals and collects only the tiles whose metric flag is set; the first two
 * tiles also need DisplayUtils support. setupScoreViews then gives each revealed tile its fixed
 * slot index. bindData later fills the header texts and pushes each metric from a
 * DailyHealthRecord into the collected tiles through pickScore, whose slot numbering 0 to 4
 * matches the index passed to setupView.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import app.model2.DailyHealthRecord;
import app.util.DisplayUtils;
import app.util.StatCalculator;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;

import java.util.ArrayList;

public class HealthIndexListTopView extends ClingBaseView {
    TextView scoreText = null;
    TextView dateText = null;
    GridLayout scoreGrid = null;
    /**
     * Holds the revealed tiles in slot order, so its size is the count of enabled metrics, from 0
     * to 5.
     */
    ArrayList scoreViews = null;
    private SportScoreView firstSportScore;
    private SportScoreView secondSportScore;
    private SportScoreView thirdSportScore;
    private SportScoreView fourthSportScore;
    private SportScoreView fifthSportScore;

    protected void initViews(View contentView, Context context, AttributeSet attrs) {
        this.context = context;
        this.attributes = attrs;
        this.scoreText = (TextView) contentView.findViewById(R.id.score_text);
        this.dateText = (TextView) contentView.findViewById(R.id.health_date_text);
        this.scoreGrid = (GridLayout) contentView.findViewById(R.id.score_grid);

        this.scoreViews = new ArrayList();

        // Every flag check below tests this one mask value, so all checks see the same snapshot.
        long c = StatCalculator.getCurrentFeatureMask();

        if(DisplayUtils.isFirstScoreSupported() && StatCalculator.hasHeartRateFlag(c)) {
            this.firstSportScore = (SportScoreView) contentView.findViewById(R.id.first_sport_score);
            this.scoreViews.add(this.firstSportScore);
            this.firstSportScore.setVisibility(VISIBLE);
        }

        if(DisplayUtils.isSecondScoreSupported() && StatCalculator.hasTemperatureFlag(c)) {
            this.secondSportScore = (SportScoreView) contentView.findViewById(R.id.second_sport_score);
            this.scoreViews.add(this.secondSportScore);
            this.secondSportScore.setVisibility(VISIBLE);
        }

        if(StatCalculator.hasSleepFlag(c)) {
            this.thirdSportScore = (SportScoreView) contentView.findViewById(R.id.third_sport_score);
            this.scoreViews.add(this.thirdSportScore);
            this.thirdSportScore.setVisibility(VISIBLE);
        }

        if(StatCalculator.hasStepsFlag(c)) {
            this.fourthSportScore = (SportScoreView) contentView.findViewById(R.id.fourth_sport_score);
            this.scoreViews.add(this.fourthSportScore);
            this.fourthSportScore.setVisibility(VISIBLE);
        }

        if(StatCalculator.hasCaloriesFlag(c)) {
            this.fifthSportScore = (SportScoreView) contentView.findViewById(R.id.fifth_sport_score);
            this.scoreViews.add(this.fifthSportScore);
            this.fifthSportScore.setVisibility(VISIBLE);
        }

        // Runs after all lookups, so only tiles found above, whose fields are non-null, get
        // configured.
        this.setupScoreViews();
    }

    public HealthIndexListTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a null root the attach flag has no effect, so the inflated view comes back
        // unattached and is added as child 0 below.
        View contentView = LayoutInflater.from(context).inflate(R.layout.health_index_top_view, null, true);
        // In the layout editor the data and feature lookups are skipped, but the bare layout is
        // still added.
        if (!isInEditMode()) {
            this.initViews(contentView, context, attrs);
        }
        addView(contentView, 0);
    }

    /**
     * Passes 0 to 4 through and maps any other value to 0. For example, level 7 or -1 selects slot
     * 0, the heart-rate value.
     */
    private int clampLevel(int level) {
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return level;
        }

        return 0;
    }

    /**
     * Slot indices here are fixed per tile, not positions in scoreViews: the fourth tile always
     * gets 3, even when earlier tiles are hidden.
     */
    private void setupScoreViews() {
        if(this.firstSportScore != null)
            this.firstSportScore.setupView(0);

        if(this.secondSportScore != null)
            this.secondSportScore.setupView(1);

        if(this.thirdSportScore != null)
            this.thirdSportScore.setupView(2);

        if(this.fourthSportScore != null)
            this.fourthSportScore.setupView(3);

        if(this.fifthSportScore != null)
            this.fifthSportScore.setupView(4);
    }

    /**
     * Maps a slot index to a record field: 0 heart rate, 1 temperature, 2 sleep, 3 step, 4
     * calories. todayScore must be non-null.
     */
    public int pickScore(DailyHealthRecord todayScore, int level) {
        int clampLevel = this.clampLevel(level);

        switch (clampLevel) {
            case 0:
                return todayScore.heartRate;
            case 1:
                return todayScore.temperature;
            case 2:
                return todayScore.sleep;
            case 3:
                return todayScore.step;
            case 4:
                return todayScore.calories;
        }

        return 0;
    }

    public void bindData(DailyHealthRecord todayScore) {
        // A missing record, or one whose time is below the fixed threshold, is replaced by a
        // default record, so the texts below never dereference null.
        if ((todayScore == null) || (todayScore.time < 1388505600L)) {
            todayScore = new DailyHealthRecord();
        }

        this.scoreText.setText(String.valueOf(todayScore.healthIndex));
        this.scoreText.setTextColor(getResources().getColor(ClingCommonUtil.getHeartRateColor(todayScore.healthIndex, true)));
        this.dateText.setText(ClingCommonUtil.getStringByIndex(todayScore.level));

        // The list index i doubles as the slot for pickScore. Scores are written only when all
        // five tiles were collected, and in that case list position and slot agree.
        for (int i = 0; i < 5; i++) {
            if (this.scoreViews != null && this.scoreViews.size() >= 5)
                ((SportScoreView) this.scoreViews.get(i)).setScore(this.pickScore(todayScore, i));
        }
    }
}
