/*
 * Builds one score page that serves either heart rate (type 0) or temperature (any other type),
 * using labelled duration bars. setScoreType must be called first: it decides which bars and
 * indicator are visible, how the bars are labelled, and which branch updateScore takes later.
 * updateScore fills each bar with a formatted duration and a percentage scaled against the largest
 * value.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cling.db.DatabaseHelper;
import app.model2.DailyHealthRecord;
import app.util.DateUtils;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews.HealthScoreItemProgressComboView;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews.HealthScoreItemRestHrIndicatorView;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews.HealthScoreItemTopView;

public class HealthScoreHrTempView extends ClingBaseView {
	private HealthScoreItemTopView topView;
	private HealthScoreItemRestHrIndicatorView restHrIndicator;
	private HealthScoreItemProgressComboView progressCombo1;
	private HealthScoreItemProgressComboView progressCombo2;
	private HealthScoreItemProgressComboView progressCombo3;
	private HealthScoreItemProgressComboView progressCombo4;
	private TextView rangeTitleView;
	private RelativeLayout dataPartLayout;
	
	/**
	 * Only 0 and 1 lead to data in updateScore; any other value gets the temperature layout but no
	 * numbers.
	 */
	private int scoreType;

	/**
	 * Inflates the page layout, binds its children, then inserts the root as the first child of
	 * this view.
	 */
	public HealthScoreHrTempView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.view_never_score_hr_temp,
				null, true);
		this.initViews(rootView, context, attrs);

		this.addView(rootView, 0);
	}

	protected void initViews(View rootView, Context context, AttributeSet attrs) {
		this.context = context;
		this.attributes = attrs;

		topView = (HealthScoreItemTopView) rootView
				.findViewById(R.id.view_score_item_top_view);
		restHrIndicator = (HealthScoreItemRestHrIndicatorView) rootView
				.findViewById(R.id.view_score_item_hr_indicator);
		rangeTitleView = (TextView) rootView
				.findViewById(R.id.tv_hr_temp_range_title);
		progressCombo1 = (HealthScoreItemProgressComboView) rootView
				.findViewById(R.id.view_score_progress_combo_r2_c1);
		progressCombo2 = (HealthScoreItemProgressComboView) rootView
				.findViewById(R.id.view_score_progress_combo_r2_c2);
		progressCombo3 = (HealthScoreItemProgressComboView) rootView
				.findViewById(R.id.view_score_progress_combo_r2_c3);
		progressCombo4 = (HealthScoreItemProgressComboView) rootView
				.findViewById(R.id.view_score_progress_combo_r2_c4);
		
		dataPartLayout = (RelativeLayout) rootView.findViewById(R.id.rl_data_part);
	}

	/**
	 * Type 0 shows all four bars, labelled with setupView 0 to 3, and the resting-rate indicator.
	 * Other types hide the fourth bar and the indicator and label the remaining three with 4 to 6.
	 * The date is normalised to the start of its day for the top view.
	 */
	public void setScoreType(int scoreType, long daySeconds) {
		this.scoreType = scoreType;
		long date = DateUtils.getDayBeginSeconds(daySeconds);

		if (scoreType == 0) {
			progressCombo4.setVisibility(View.VISIBLE);
			restHrIndicator.setVisibility(View.VISIBLE);

			progressCombo1.setupView(0);
			progressCombo2.setupView(1);
			progressCombo3.setupView(2);
			progressCombo4.setupView(3);
		} else {
			progressCombo4.setVisibility(View.GONE);
			restHrIndicator.setVisibility(View.GONE);

			progressCombo1.setupView(4);
			progressCombo2.setupView(5);
			progressCombo3.setupView(6);
		}

		topView.updateView(scoreType, date);
	}
	
	public void updateScore(DailyHealthRecord indexModel, long daySeconds) {
		long date = DateUtils.getDayBeginSeconds(daySeconds);
		// The top view receives the record even when it is null.
		topView.setData(indexModel, date);

		if (indexModel != null) {
			if (scoreType == 0) {
				DailyHealthRecord.HeartRateDetail hr = indexModel.heartRateDetail;
				restHrIndicator.setRestHr(hr.restingHr);

				// maxZone ends up as the largest of the four zone values, with a floor of 1 so the
				// divisions below cannot divide by zero.
				int maxZone = hr.fatBurnHr;
				int range3 = hr.cardioHr;
				if (maxZone < range3) {
					maxZone = range3;
				}
				int range4 = hr.sportHr;
				if (maxZone < range4) {
					maxZone = range4;
				}
				int range5 = hr.maxHr;
				if (maxZone < range5) {
					maxZone = range5;
				}
				if (maxZone < 1) {
					maxZone = 1;
				}

				// Heart-rate zone values are multiplied by 60 before formatting, while the
				// temperature counts below are formatted unchanged.
				progressCombo1.setNumber(
						ClingCommonUtil.formatDurationGray(hr.fatBurnHr * 60));
				progressCombo2.setNumber(ClingCommonUtil.formatDurationGray(
						hr.cardioHr * 60));
				progressCombo3.setNumber(ClingCommonUtil.formatDurationGray(
						hr.sportHr * 60));
				progressCombo4.setNumber(ClingCommonUtil.formatDurationGray(
						hr.maxHr * 60));

				// Integer percentages relative to the largest zone. Zones 30, 15, 0 and 0 give
				// maxZone 30 and bars of 100, 50, 0 and 0.
				progressCombo1.setProgress((100 * hr.fatBurnHr) / maxZone);
				progressCombo2.setProgress((100 * hr.cardioHr) / maxZone);
				progressCombo3.setProgress((100 * hr.sportHr) / maxZone);
				progressCombo4.setProgress((100 * hr.maxHr) / maxZone);
			} else if (scoreType == 1) {
				DatabaseHelper db = DatabaseHelper.getInstance();
				// Minute counts from the database for the bands 10 to 30, 30 to 35 and 35 to 50
				// degrees on the record's day.
				float range1 = db.countSkinTempMinutesOfDay(date, 10.0, 30.0);
				float range2 = db.countSkinTempMinutesOfDay(date, 30.0, 35.0);
				float range3 = db.countSkinTempMinutesOfDay(date, 35.0, 50.0);

				float maxRange = range1;

				if (maxRange < range2) {
					maxRange = range2;
				}
				if (maxRange < range3) {
					maxRange = range3;
				}

				// The floor of 1 keeps the float division finite when every band is 0.
				if (maxRange < 1.f) {
					maxRange = 1.f;
				}

				progressCombo1.setNumber(ClingCommonUtil.formatDurationGray((long) range1));
				progressCombo2.setNumber(ClingCommonUtil.formatDurationGray((long) range2));
				progressCombo3.setNumber(ClingCommonUtil.formatDurationGray((long) range3));

				// Float percentages are truncated to int: counts 120, 60 and 0 give 100, 50 and 0.
				progressCombo1.setProgress((int) (100.f * range1 / maxRange));
				progressCombo2.setProgress((int) (100.f * range2 / maxRange));
				progressCombo3.setProgress((int) (100.f * range3 / maxRange));
			}
		}
		else {
			// A null record resets the resting rate and all four bars to 0, but leaves the
			// previously shown duration texts in place.
			restHrIndicator.setRestHr(0);
			progressCombo1.setProgress(0);
			progressCombo2.setProgress(0);
			progressCombo3.setProgress(0);
			progressCombo4.setProgress(0);
		}
	}

	public void setRangeTitle(String strTitle) {
		if(strTitle != null) {
			rangeTitleView.setText(strTitle);
		}
	}
	
	/**
	 * Hides or shows the data area and the top view's analysis part together.
	 */
	public void setRlDataPartVisiblity(boolean bVisible)
	{
		topView.setAnalysisVisiblity(bVisible);
		dataPartLayout.setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}

}
