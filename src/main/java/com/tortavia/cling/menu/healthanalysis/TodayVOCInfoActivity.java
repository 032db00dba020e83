/*
 * Shows a VOC reading over a full-screen background bitmap, with a one-day chart and a detail
 * panel. The panel slides down when the VOC tile is tapped and slides back up on the back key.
 * detailExpanded is state shared by the click listener, toggleDetailPanel and handleBackKey.
 * toggleDetailPanel chooses the slide direction from this flag, so each caller starts the
 * animation before changing it.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingChartView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import cling.db.DatabaseHelper;

public class TodayVOCInfoActivity extends ClingFinalBaseActivity {
	ClingChartView chartView;
	private static final String TAG = TodayVOCInfoActivity.class.getSimpleName();
	private RelativeLayout vocLayout = null;
	private ScrollView detailScroll = null;
	private View detailPanel = null;
	/**
	 * Passed as the first argument to setChartType; onCreate assigns the same 9 again just before
	 * that call.
	 */
	private int chartDays = 9;
	/**
	 * Today's midnight in seconds, taken when the instance is created; the chart spans from it to
	 * 86400 seconds later.
	 */
	private long dayTime = DateUtils.getTodayBeginSeconds();

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.today_voc_info);
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.basic_navbar_today_voc_nav_bar_view);
	}

	@Override
	protected void onRefresh() {
	}

	private void bindViews() {
		vocLayout = (RelativeLayout) findViewById(R.id.tile_200_right_button3);
		detailScroll = (ScrollView) findViewById(R.id.basic_fitness_weather_info_level2_scroll_layout);
		detailPanel = findViewById(R.id.basic_fitness_weather_info_level_base_layout);
	}

	private void setClickListeners() {
		vocLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scroll view is made visible before the slide starts so it is drawn.
				// detailExpanded is set only after toggleDetailPanel has read it as false, which
				// selects the downward slide.
				detailScroll.setVisibility(View.VISIBLE);
				toggleDetailPanel();
				detailPanel.setVisibility(View.VISIBLE);
				detailExpanded = true;
			}
		});
	}

	private boolean detailExpanded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.enableTag(TAG);
		navBar.setNavTitle(R.string.Today_voc);
		navBar.setNavBgAlpha(0);
		ImageView fullImageView = (ImageView) findViewById(R.id.basic_main_cling_main_full_imageView);
		// Reuses a bitmap held by ImageCache; when none is cached, the image view keeps what the
		// layout gives it.
		Bitmap bitMap = ImageCache.getInstance().bitmap;
		if (bitMap != null) {
			fullImageView.setImageBitmap(bitMap);
		}
		bindViews();
		setClickListeners();
		chartDays = 9;
		chartView = (ClingChartView) findViewById(R.id.basic_voc_chart_view);
		chartView.setChartType(chartDays, 0);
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
		loadVocData();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				chartView.refreshFlagPosition();
			}
		}, 300);
	}

	/**
	 * toggle detail panel with animation
	 */
	private void toggleDetailPanel() {
		// Collapsed state slides from -panelHeight down to 0; expanded state slides from 0 up to
		// -panelHeight. Example: a 1920 px screen at density 3 gives 1920 - 132 = 1788 px of
		// travel over 500 ms.
		int panelHeight = screenHeight - DisplayUtils.dpToPx(44.0F);
		Animation animation;
		if (!detailExpanded) {
			animation = new TranslateAnimation(0, 0, -panelHeight, 0);
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
		} else {
			animation = new TranslateAnimation(0, 0, 0, -panelHeight);
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
		}
		// No fillAfter is set, so after the animation the view is drawn at its layout position;
		// the visibility calls made by the callers decide whether it stays on screen.
		detailScroll.startAnimation(animation);
	}

	/**
	 * show voc values
	 */
	private void showVocValues() {
		// The starting value is only the argument to getMaxVocSince; the number shown, its label
		// and its color all come from what that call returns.
		int currentPressure = 900;
		TextView vocText = (TextView) findViewById(R.id.basic_voc_state_refresh_text);
		currentPressure = DatabaseHelper.getInstance().getMaxVocSince(currentPressure);
		vocText.setText(String.valueOf(currentPressure));
		TextView stateText = (TextView) findViewById(R.id.basic_voc_state_refresh_state);
		stateText.setText(ClingCommonUtil.getPressureLabel(currentPressure));
		stateText.setTextColor(ClingCommonUtil.getColorByLevel(currentPressure));
	}

	/**
	 * load voc data
	 */
	private void loadVocData() {
		showVocValues();
		chartView.refresh();
	}

	@Override
	protected void onNetworkReady() {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int touchX = (int) e1.getX();
		int touchY = (int) e1.getY();
		// A fling starting inside the chart returns false without reaching the base class's fling
		// handling; others go to super.
		if (isTouchInView(touchX, touchY, chartView)) {
			return false;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	protected void handleBackKey() {
		LogUtil.logInfo(TAG, "onNavLeftBtnClicked is in");
		// toggleDetailPanel still sees detailExpanded as true here and picks the upward slide. The
		// views are set GONE right after it starts, and the flag is cleared last. When the panel
		// is collapsed, back falls through to the base class.
		if (detailExpanded) {
			toggleDetailPanel();
			detailPanel.setVisibility(View.GONE);
			detailScroll.setVisibility(View.GONE);
			detailExpanded = false;
			navBar.setNavLeftClickable(true);
		} else {
			super.handleBackKey();
		}
	}

}
