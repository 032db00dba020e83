/*
 * Shows the step (type 3) or calorie (type 4) detail card: a header view plus one or two progress
 * combos. setScoreType must run first, because it stores the type that bindData branches on and
 * sets which combos are visible and how they are laid out. bindData then fills the combo numbers
 * and bars from a record, or zeros them when the record is null.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.DailyHealthRecord;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.menu.healthanalysis.DailyStatsStepsView;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews.HealthScoreItemProgressCombo2View;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews.HealthScoreItemTopView;

public class HealthScoreStepCalView extends ClingBaseView {
	private HealthScoreItemTopView topView;
	private DailyStatsStepsView stepsView;
	private TextView shareDataView;
	private HealthScoreItemProgressCombo2View  stepProgress;
	private HealthScoreItemProgressCombo2View  calProgress;
	private View stepsContainer;
	private RelativeLayout shareLayout;
	private View bottomView;

 	/**
 	 * Read by bindData. Any value other than 3 or 4 makes bindData update only the header.
 	 */
 	private int scoreType;

	protected void initViews(View layout, Context context, AttributeSet attrs) {
		super.context = context;
		super.attributes = attrs;

		topView =(HealthScoreItemTopView) layout.findViewById(R.id.top_view_step_cal);
		shareDataView = (TextView) layout.findViewById(R.id.share_data);
		stepProgress=(HealthScoreItemProgressCombo2View)layout.findViewById(R.id.progress_combo1);
		calProgress=(HealthScoreItemProgressCombo2View)layout.findViewById(R.id.progress_combo2);
		stepsView=(DailyStatsStepsView)layout.findViewById(R.id.rlay_step_chart);
		stepsContainer = layout.findViewById(R.id.steps_container);
		shareLayout=(RelativeLayout)layout.findViewById(R.id.lily_share);
		bottomView=layout.findViewById(R.id.view_divider);



	}
	/**
	 * Unlike the sleep card, the daytime is passed to the header without being normalized to the
	 * start of the day.
	 */
	public void setScoreType(int type,long daytime) {
		scoreType=type;
		topView.updateView(type, daytime);


		// The second combo is used only for calories, and the steps container is hidden for every
		// type.
		if (type == 4){

			calProgress.setVisibility( View.VISIBLE);
		} else {
			calProgress.setVisibility( View.GONE);
		}
		stepsContainer.setVisibility( View.GONE);
		// Steps get setup mode 1 on the first combo; calories get mode 2 on the first combo and
		// mode 4 on the second.
		if (type==3){ stepProgress.setupView(1); }
		else if(type==4){
			stepProgress.setupView(2);calProgress.setupView(4);}

	}


	public void bindData(DailyHealthRecord dailyhealthrecord, long daytime) {

		topView.setData(dailyhealthrecord, daytime);
		if (dailyhealthrecord != null) {
			if (scoreType==3){

				stepProgress.setNumber0(ClingCommonUtil.formatSpannableByInt(dailyhealthrecord.sportDetail.sportValue, -1));
				stepProgress.setNumber1(ClingCommonUtil.formatSpannableSteps(dailyhealthrecord.sportDetail.sportGoal));
				stepProgress.updateProgress(dailyhealthrecord.sportDetail.sportValue, dailyhealthrecord.sportDetail.sportGoal);
				// The steps chart is pointed at the same day and redrawn.
				stepsView.setDaytime(daytime);
				stepsView.invalidate();
			} else if (scoreType==4){
				stepProgress.setNumber0(ClingCommonUtil.formatDistanceSpannable(dailyhealthrecord.calorieDetail.calorieConsumed, -1));
				stepProgress.setNumber1(ClingCommonUtil.formatSpannableDefault2(dailyhealthrecord.calorieDetail.calorieGoal));
				stepProgress.updateProgress(dailyhealthrecord.calorieDetail.calorieConsumed, dailyhealthrecord.calorieDetail.calorieGoal);
				// The second combo compares calorieTotal against calorieTotal plus
				// calorieConsumed. For example, a total of 1500 and 300 consumed give a goal of
				// 1800 and a bar at 1500 of 1800.
				calProgress.setNumber0(ClingCommonUtil.formatDistanceSpannable(dailyhealthrecord.calorieDetail.calorieTotal, -1));
				calProgress.setNumber1(ClingCommonUtil.formatSpannableDefault2(dailyhealthrecord.calorieDetail.calorieTotal + dailyhealthrecord.calorieDetail.calorieConsumed));
				calProgress.updateProgress(dailyhealthrecord.calorieDetail.calorieTotal, dailyhealthrecord.calorieDetail.calorieTotal + dailyhealthrecord.calorieDetail.calorieConsumed);

			}

		} else {

			if (scoreType==3){
				// With no record, both numbers and the bar are zeroed using the formatters for the
				// current type.
				stepProgress.setNumber0(ClingCommonUtil.formatSpannableByInt(0, -1));
				stepProgress.setNumber1(ClingCommonUtil.formatSpannableByInt(0, -1));
				stepProgress.updateProgress(0, 0);
			} else if (scoreType==4){

				stepProgress.setNumber0(ClingCommonUtil.formatDistanceSpannable(0, -1));
				stepProgress.setNumber1(ClingCommonUtil.formatSpannableDefault2(0));
				stepProgress.updateProgress(0, 0);
				calProgress.setNumber0(ClingCommonUtil.formatDistanceSpannable(0, -1));
				calProgress.setNumber1(ClingCommonUtil.formatSpannableDefault2(0));
				calProgress.updateProgress(0, 0);

			}

		}


	}




	public HealthScoreStepCalView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater mInflater = LayoutInflater.from(context);

		View layout = mInflater.inflate(
				R.layout.item_health_step_cal_layout, null, true);

		initViews(layout, context, attributeSet);
		addView(layout, 0);
	}
	/**
	 * Writes into the share-data text, and a null title is ignored.
	 */
	public void setRangeTitle(String _title){
		if (_title != null) {
			shareDataView.setText(_title);
		}
	}
	/**
	 * Shows or hides the header analysis part, the share text, the share layout and the bottom
	 * divider together.
	 */
	public void setShareDataVisiblity(boolean _value){
		topView.setAnalysisVisiblity(_value);

		shareDataView.setVisibility( _value?View.VISIBLE:View.GONE);
		shareLayout.setVisibility(_value?View.VISIBLE:View.GONE);
		bottomView.setVisibility(_value?View.VISIBLE:View.GONE);

	}
}
