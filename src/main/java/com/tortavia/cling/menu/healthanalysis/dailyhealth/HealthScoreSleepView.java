/*
 * Shows the sleep detail card of the daily health screen: a header view, the day's total sleep and
 * sleep goal, and a combo with four numbers and a deep/light sleep progress bar. setScoreType runs
 * first. It stores the score type that bindSleepData later branches on, and fills the header and
 * duration texts. It then calls bindSleepData with a null record, so the combo shows zeros until a
 * record is bound by a later bindSleepData call.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.DailyHealthRecord;
import app.model2.HealthRecord;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.charts.MainPageChartView;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews.HealthScoreItemProgressCombo3View;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews.HealthScoreItemTopView;

public class HealthScoreSleepView extends ClingBaseView {
	private static final String TAG = HealthScoreSleepView.class.getSimpleName();
	private HealthScoreItemTopView topView;


	private TextView rangeTitleView;
	private TextView sleepTotalText;
	private TextView goalText;
	private HealthScoreItemProgressCombo3View  progressCombo;
	private View dividerView;
	private MainPageChartView chartView = null;
	private RelativeLayout hintLayout = null;
	private RelativeLayout sleepLayout=null;
 	/**
 	 * Set by setScoreType and read by bindSleepData. Only the value 2 lets a record fill the
 	 * progress combo.
 	 */
 	private int scoreType;

	/**
	 * Runs once from the constructor, before any other method touches these fields.
	 */
	protected void initViews(View layout, Context context, AttributeSet attrs) {
		super.context = context;
		super.attributes = attrs;

		topView =(HealthScoreItemTopView) layout.findViewById(R.id.top_view);
		rangeTitleView = (TextView) layout.findViewById(R.id.range_title);
		sleepLayout=(RelativeLayout)layout.findViewById(R.id.rlay_sleep_duration);
		sleepTotalText=(TextView)layout.findViewById(R.id.sleep_total);
		goalText=(TextView)layout.findViewById(R.id.goal_text);
		progressCombo=(HealthScoreItemProgressCombo3View)layout.findViewById(R.id.progress_combo0);
        hintLayout = (RelativeLayout) layout.findViewById(R.id.hint_layout);
		this.chartView = (MainPageChartView) layout.findViewById(R.id.main_chart);
		dividerView=layout.findViewById(R.id.divider);



        this.chartView.chartType = 2;
        this.chartView.setRetainingData(true);
        this.chartView.setTextColor(Color.BLACK);

		this.chartView.setUsingLastNightData(false);



	}

	public void setScoreType(int type,long daytime) {
		// Normalized to the start of the day so the header and the bindSleepData call below use
		// the same day boundary, whatever time of day was passed.
		long todayStart=DateUtils.getDayBeginSeconds(daytime);
		scoreType=type;
		topView.updateView(type, todayStart);
		if (type == 2){
			sleepLayout.setVisibility(View.VISIBLE);
			HealthRecord dtodmLast = DisplayUtils.getDayTotalRecord(daytime);
			// The goal comes from the device's pending goal rather than from a daily record, so it
			// appears before any record is bound.
			String goalStr = ClingCommonUtil.formatValueString(2, DeviceState.getInstance().pendingGoal.sleepGoal);
			SpannableStringBuilder ssb0 = ClingCommonUtil.formatSpannableString(goalStr, 9, Color.WHITE);
			goalText.setText(ssb0);
			String durationStr = ClingCommonUtil.formatValueString(2, dtodmLast.sleepTotal);
			LogUtil.logInfo(TAG,"Date is %s, dtdm.mSleepTotal is %d", TimeFormat.formatMonthDay(dtodmLast.beginTime),dtodmLast.sleepTotal);
			SpannableStringBuilder span = ClingCommonUtil.formatSpannableString(durationStr, 9, Color.WHITE);		
			sleepTotalText.setText(span);
			rangeTitleView.setVisibility(View.GONE);
			progressCombo.setupView(0);

		}

		// Runs for every type and leaves the combo numbers at zero; real values need a later
		// bindSleepData call with a record.
		bindSleepData(null,todayStart);

	}
	
	public void bindSleepData(
			DailyHealthRecord dailyhealthrecord,
			long daytime) {

		long todayStart=DateUtils.getDayBeginSeconds(daytime);
		topView.setData(dailyhealthrecord, todayStart);


		// The total-sleep text is refreshed from DisplayUtils' day total on every call, whether or
		// not a record was passed.
		HealthRecord dtodmLast = DisplayUtils.getDayTotalRecord(daytime);

		String durationStr = ClingCommonUtil.formatValueString(2, dtodmLast.sleepTotal);
		LogUtil.logInfo(TAG, "Date is %s, dtdm.mSleepTotal is %d", TimeFormat.formatMonthDay(dtodmLast.beginTime), dtodmLast.sleepTotal);
		SpannableStringBuilder span = ClingCommonUtil.formatSpannableString(durationStr, 9, Color.WHITE);
		sleepTotalText.setText(span);

		if (dailyhealthrecord != null) {
			if (scoreType == 2) {
				LogUtil.logInfo(TAG, "aa");
				// The detail fields are multiplied by 60 before formatting, whereas updateProgress
				// below receives them unscaled together with an axis maximum in hours.
				progressCombo.setNumber0(ClingCommonUtil.formatDurationGray(dailyhealthrecord.sleepDetail.sleepTime * 60));
				progressCombo.setNumber1(ClingCommonUtil.formatDurationGray(dailyhealthrecord.sleepDetail.sleepGoal * 60));
				progressCombo.setNumber2(ClingCommonUtil.formatDurationGray(dailyhealthrecord.sleepDetail.deepSleep * 60));
				progressCombo.setNumber3(ClingCommonUtil.formatDurationGray(dailyhealthrecord.sleepDetail.lightSleep * 60));
				DailyHealthRecord.SleepDetail sleep = dailyhealthrecord.sleepDetail;
				// The axis covers the larger of actual sleep and goal. For example, sleepTime 500
				// and sleepGoal 480 give maxMinutes 500 and axisMax 8, and because 500 % 60 is 20
				// the axis becomes 12. A maximum of 480 stays at 8, 300 becomes 8, and 0 stays 0.
				long maxMinutes = sleep.sleepTime > sleep.sleepGoal ? sleep.sleepTime : sleep.sleepGoal;
				long axisMax = maxMinutes / 60;
				// round the axis up to the next multiple of four hours
				if (axisMax % 4 != 0 || maxMinutes % 60 != 0) {
					axisMax = ((axisMax / 4) + 1) * 4;
				}
				progressCombo.updateProgress(sleep.deepSleep, sleep.lightSleep, axisMax);
			} else {
				LogUtil.logInfo(TAG, "bb");
				// With a record but a score type other than 2, the method returns here, so the
				// hint and combo visibility below are left unchanged.
				return;
			}

		} else {
			LogUtil.logInfo(TAG, "cc");
			progressCombo.setNumber0(ClingCommonUtil.formatDurationGray(0));
			progressCombo.setNumber1(ClingCommonUtil.formatDurationGray(0));
			progressCombo.setNumber2(ClingCommonUtil.formatDurationGray(0));
			progressCombo.setNumber3(ClingCommonUtil.formatDurationGray(0));
		}

		hintLayout.setVisibility(View.GONE);
		progressCombo.setVisibility(View.VISIBLE);

	}

	public HealthScoreSleepView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater mInflater = LayoutInflater.from(context);

		// With a null parent, attachToRoot has no effect, and inflate returns the layout root,
		// which is added as this view's first child.
		View layout = mInflater.inflate(
				R.layout.item_health_sleep_layout, null, true);
		LogUtil.enableTag(TAG);

		initViews(layout, context, attributeSet);
		addView(layout, 0);
	}
	public void setRangeTitle(String _title){
		if (_title != null) {
			rangeTitleView.setText(_title);
		}
	}

	/**
	 * Shows or hides the header's analysis part, the sleep duration block and the divider
	 * together.
	 */
	public void setRlaySleepVisiblity(boolean _value){
		topView.setAnalysisVisiblity(_value);

		sleepLayout.setVisibility(_value?View.VISIBLE:View.GONE);
		dividerView.setVisibility(_value?View.VISIBLE:View.GONE);

	}


}
