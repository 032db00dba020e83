/*
 * Shows today's UV value with advice, a recommended exposure time and an intensity level, plus the
 * stored maximum and minimum and a one-day chart. onCreate binds the views and sets up the chart
 * for the 24 hours from today's midnight. It then calls loadUvData, which reads the stored day
 * summary and feeds its uv value to three threshold methods. These share cut points at 3, 7 and
 * 10, and exposure time also splits at 5.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingChartView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.UVProgressView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class TodayUVInfoActivity extends ClingFinalBaseActivity {
	TextView uvText = null;
	TextView maxUvText = null;
	TextView minUvText = null;
	UVProgressView uvProgress = null;
	TextView adviceText = null;
	TextView exposureTimeText = null;
	TextView levelLabel = null;
	TextView levelText = null;

	ClingChartView chartView;
	private long dayTime;
	private int chartMaxValue;

	/**
	 * Maps uv to seconds: below 3 gives 3600, 3 to 4 gives 2700, 5 to 6 gives 1800, 7 to 9 gives
	 * 1200, and 10 or above gives 600. For uv 6 that is 30 * 60 = 1800; negative values fall in
	 * the first bucket.
	 */
	private void showExposureTime(int uvValue) {
		int time;
		if (uvValue < 3) {
			time = 60 * 60;
		} else if (uvValue >= 3 && uvValue < 5) {
			time = 45 * 60;
		} else if (uvValue >= 5 && uvValue < 7) {
			time = 30 * 60;
		} else if (uvValue >= 7 && uvValue < 10) {
			time = 20 * 60;
		} else {
			time = 10 * 60;
		}

		SpannableStringBuilder valueString = ClingCommonUtil.formatSpannableString(
				ClingCommonUtil.formatDuration(time), 9,
				-1);

		exposureTimeText.setText(valueString);
	}

	/**
	 * Below 3 both level views are INVISIBLE, keeping their space. Otherwise they are shown with
	 * Low for 3 to 6, Medium for 7 to 9, and High for 10 and up.
	 */
	private void showUvLevel(int uvValue) {
		if (uvValue < 3) {
			levelLabel.setVisibility(View.INVISIBLE);
			levelText.setVisibility(View.INVISIBLE);
		} else if (uvValue >= 3 && uvValue < 7) {
			levelLabel.setVisibility(View.VISIBLE);
			levelText.setVisibility(View.VISIBLE);
			levelText.setText(getResources().getString(R.string.Low_UV_intensity));
		} else if (uvValue >= 7 && uvValue < 10) {
			levelLabel.setVisibility(View.VISIBLE);
			levelText.setVisibility(View.VISIBLE);
			levelText.setText(getResources().getString(R.string.Medium_UV_intensity));
		} else {
			levelLabel.setVisibility(View.VISIBLE);
			levelText.setVisibility(View.VISIBLE);
			levelText.setText(getResources().getString(R.string.High_UV_intensity));
		}
	}

	private void showAdvice(int uvValue) {
		if (uvValue < 3) {
			adviceText.setText(getResources().getString(R.string.UV_advice_weak));
		} else if (uvValue >= 3 && uvValue < 7) {
			adviceText.setText(getResources().getString(R.string.UV_advice_medium_low));
		} else if (uvValue >= 7 && uvValue < 10) {
			adviceText.setText(getResources().getString(R.string.UV_advice_medium_high));
		} else {
			// At 10 and above, the medium-high advice is reused and the strong advice is appended
			// after a comma.
			adviceText.setText(getResources().getString(R.string.UV_advice_medium_high) + ","
					+ getResources().getString(R.string.UV_advice_strong));
		}
	}

	/**
	 * load uv data
	 */
	private void loadUvData() {
		long dayBeginTime = DateUtils.getTodayBeginSeconds();
		HealthRecord dayRecord = DisplayUtils.getDaySummary(dayBeginTime);
		// With no stored summary, a fresh HealthRecord supplies the uv shown, so the method never
		// dereferences null.
		if (dayRecord == null) {
			dayRecord = new HealthRecord();
		}
		uvText.setText(String.valueOf(dayRecord.uv));
		uvProgress.setIntensity(dayRecord.uv);
		// Maximum and minimum come from DisplayUtils, independent of the day record, so they are
		// filled even when the record is missing.
		int maxUV = DisplayUtils.getMaxUv();
		int minUV = DisplayUtils.getMinUv();
		maxUvText.setText(String.valueOf(maxUV));
		minUvText.setText(String.valueOf(minUV));
		showAdvice(dayRecord.uv);
		showExposureTime(dayRecord.uv);
		showUvLevel(dayRecord.uv);
		chartView.refresh();
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.today_uv_info);
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.basic_navbar_today_uv_nav_bar_view);
		navBar.setNavTitle(R.string.Today_UV);
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected void onNetworkReady() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Today's midnight in seconds; the chart window below runs from it for 24 * 3600 = 86400
		// seconds.
		dayTime = DateUtils.getTodayBeginSeconds();
		chartMaxValue = 6;

		// Every view must be bound before loadUvData runs, since it writes to all of them and
		// refreshes chartView.
		uvText = (TextView) findViewById(R.id.basic_fitness_today_uv_info_note_text);
		maxUvText = (TextView) findViewById(R.id.basic_fitness_today_uv_info_max_value_text);
		minUvText = (TextView) findViewById(R.id.basic_fitness_today_uv_info_min_value_text);
		uvProgress = (UVProgressView) findViewById(R.id.basic_fitness_today_uv_info_progress_view);
		adviceText = (TextView) findViewById(R.id.basic_fitness_today_uv_info_advice_text);
		exposureTimeText = (TextView) findViewById(R.id.basic_fitness_today_uv_info_exposure_time_text);
		levelLabel = (TextView) findViewById(R.id.basic_fitness_today_uv_info_uv_level_label_text);
		levelText = (TextView) findViewById(R.id.basic_fitness_today_uv_info_uv_level_text);

		chartView = (ClingChartView) findViewById(R.id.basic_fitness_today_uv_chart_view);
		chartView.setChartType(chartMaxValue, 0);
		chartView.setDayTime(dayTime);
		chartView.setTimeRange(dayTime, dayTime + 24 * 3600);
		chartView.setTouchEnabled(true);
		chartView.setValuesVisible(true);
		chartView.setXLabelLayoutVisible(true);
		chartView.setLabelsEnabled(true);
		chartView.setGoalEnabled(false);
		int flagTopMargin = DisplayUtils.dpToPx(40.0F);
		chartView.setChartLayoutTopMargin(flagTopMargin);
		int labelTopMargin = DisplayUtils.dpToPx(5.0F);
		chartView.setFlagViewTopMargin(labelTopMargin);
		loadUvData();
		// The handler is created on the main thread, so the runnable runs there 300 ms later,
		// after onCreate has returned.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				chartView.refreshFlagPosition();
			}
		}, 300);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only the start point e1 is tested. A fling that begins inside the chart returns false
		// without reaching the base class's fling handling; any other fling goes to super.
		int touchX = (int) e1.getX();
		int touchY = (int) e1.getY();
		if (isTouchInView(touchX, touchY, chartView)) {
			return false;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

}
