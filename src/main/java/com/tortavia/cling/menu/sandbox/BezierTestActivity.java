/*
 * Shows one day's sleep data as a Bezier chart and lets the user change the day by flinging
 * sideways or by picking a date, and tap to get a guide overlay. currentDayMillis holds the shown
 * time in seconds. Each path that changes it then calls updateDateHeader and reloadSleepChart. The
 * reload first draws what ClingCommonUtil.queryDbList returns for the 24 h window around that
 * day's start, then asks the server for the same window. When the server answers an activityStats2
 * request, netListener redraws from the database on the UI thread without sending another request.
 */
package com.tortavia.cling.menu.sandbox;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import guide.GuideBuilder;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.DatePickerFragment;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.charts.SleepBezierView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

public class BezierTestActivity extends ClingFinalBaseActivity {

	private final int maxDays = 20;

	private SleepBezierView sleepChart;

	private View nextDayView;
	private ImageView dateHeaderImage;

	/**
	 * Holds seconds, not milliseconds: it starts at the current time, not at a day start, and
	 * moves by 86400 per day step. buildSleepList and the server request both normalise it with
	 * getDayBeginSeconds.
	 */
	private long currentDayMillis = 	DateUtils.getNowSeconds();

	/**
	 * Accepts a picked date only if its day start is above the fixed cutoff and no later than now.
	 * It reloads only when that day start differs from the stored value, so picking the day
	 * already shown does not send a second request.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			LogUtil.logInfo(logTag, "select year:" + year + ";month:" + (month + 1) + ";day:" + dayOfMonth);
			Calendar c = Calendar.getInstance();

			// set keeps the current time of day in the calendar. Dividing by 1000 turns
			// milliseconds into seconds, and getDayBeginSeconds then drops the time of day.
			c.set(year, month, dayOfMonth);

			long timeSeconds = DateUtils.getDayBeginSeconds(c.getTimeInMillis() /1000);

			if(timeSeconds > 1388505600 && timeSeconds <= DateUtils.getNowSeconds())
			{
				if(	currentDayMillis != timeSeconds)
				{
					currentDayMillis = timeSeconds;

					updateDateHeader();
					reloadSleepChart(true);
				}
			}
		}
	};



	/**
	 * Steps forward only while the shown time is before today's start, so the chart never passes
	 * today. For example, at yesterday's start it moves to today's start, and the next fling to
	 * the left does nothing.
	 */
	private void moveToNextDay()
	{
		if(currentDayMillis < DateUtils.getTodayBeginSeconds()) {

			// The screenshot is taken before the day changes, so the overlay image shows the old
			// day while it slides out to the left. When that animation ends, the overlay is hidden
			// and the bitmap is detached from the ImageView before it is recycled, so the view
			// never draws a recycled bitmap.
			Bitmap snapshot = ClingCommonUtil.captureWindowBitmap(this);

			dateHeaderImage.setImageBitmap(snapshot);
			dateHeaderImage.setVisibility(View.VISIBLE);
			currentDayMillis += 86400L;

			updateDateHeader();
			reloadSleepChart(true);

			slideOutToLeftListener(dateHeaderImage, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					dateHeaderImage.clearAnimation();
					dateHeaderImage.setVisibility(View.GONE);
					dateHeaderImage.setImageBitmap(null);
					if (snapshot != null) {
						snapshot.recycle();
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
			});

			// The day container slides in from the right at the same time. It is handed to
			// onSlideAnimationDone once it lands.
			slideInFromRightListener(nextDayView, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					nextDayView.clearAnimation();
					onSlideAnimationDone(nextDayView);

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
			});
		}
	}

	/**
	 * Mirrors moveToNextDay with the directions swapped, but it has no lower bound: it always
	 * steps back 86400 s. For days before the fixed cutoff, buildSleepList returns null and the
	 * chart gets no rows.
	 */
	private void moveToPreviousDay()
	{
		Bitmap snapshot = ClingCommonUtil.captureWindowBitmap(this);
		dateHeaderImage.setImageBitmap(snapshot);
		dateHeaderImage.setVisibility(View.VISIBLE);

		currentDayMillis -= 86400L;

		updateDateHeader();
		reloadSleepChart(true);

		slideOutToRightListener(dateHeaderImage, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				dateHeaderImage.clearAnimation();
				dateHeaderImage.setVisibility(View.GONE);
				dateHeaderImage.setImageBitmap(null);
				if( snapshot != null)
				{
					snapshot.recycle();
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});

		slideInFromLeftListener(nextDayView, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				nextDayView.clearAnimation();
				onSlideAnimationDone(nextDayView);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});
	}

	/**
	 * The chart is built in code with a 200 dp height and a 200 px top margin, then added to the
	 * layout's container before its colours, stroke and profile are set. This first load draws
	 * local data only and sends no server request, unlike reloadSleepChart(true).
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(logTag);

		//prepare layout
		navBar.setNavTitle("Bezier Test");

		nextDayView = findViewById(R.id.nfcTepmerature_next_day_container);

		RelativeLayout containerView = (RelativeLayout)findViewById(R.id.nfcTepmerature_chart_container);

		dateHeaderImage = (ImageView)findViewById(R.id.sleepChartView_header_Image);

		updateDateHeader();

		sleepChart = new SleepBezierView(this);
		int chartHeight = DisplayUtils.dpToPx(200);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, chartHeight);
		layoutParams.topMargin = 200;
		sleepChart.setLayoutParams(layoutParams);

		sleepChart.chartAxisColors = new int[]{Color.argb(25, 160, 100, 250), Color.argb(100, 104, 41, 196), Color.argb(255, 82, 18, 138), Color.argb(255, 40, 18, 53)};

		sleepChart.gradientColors = new int[]{ Color.argb(25, 255, 255, 255), Color.argb(25, 255, 255, 255)};

		sleepChart.setContentInsets(DisplayUtils.dpToPx(40) , DisplayUtils.dpToPx(60), DisplayUtils.dpToPx(20), DisplayUtils.dpToPx(40));

		containerView.addView(sleepChart);

		sleepChart.highlightColor = 0x80ECE0FE;

		sleepChart.strokeWidth = DisplayUtils.dpToPx(1.0f);

		sleepChart.setEnableCycleLine(true);

		sleepChart.setUserProfile(DeviceState.getInstance().getSharedHelper());

		ArrayList sleepList = buildSleepList(currentDayMillis);

		sleepChart.setData(sleepList);
		sleepChart.updateView(true);
	}

	/**
	 * Always redraws from the database at once. With refresh true it also shows progress and
	 * requests the same window from the server. The response handler calls back here with false,
	 * so the reload does not repeat itself.
	 */
	private void reloadSleepChart(boolean refresh)
	{
		ArrayList sleepList = buildSleepList(currentDayMillis);
		sleepChart.setData(sleepList);
		sleepChart.updateView(true);

		if(refresh) {
			showDefaultProgress();
			// The request spans 12 h either side of the day start, the same window
			// buildSleepList reads; e.g. day start at 00:00 gives 12:00 the
			// day before to 12:00 that day.
			long dayBegin = DateUtils.getDayBeginSeconds(currentDayMillis);
			networkRequester.requestMinuteDataRange(dayBegin - 43200L, dayBegin + 43200L, netListener);
		}
	}

	/**
	 * Returns the stored rows for the window from 12 h before to 12 h after the start of
	 * sleepDate's day. It returns null when either clamped bound is not above the fixed cutoff, so
	 * setData must accept null. clampToRange is called twice on the same window: with true for the
	 * start bound and with false for the end bound.
	 */
	private ArrayList buildSleepList(long sleepDate)
	{
		long dayBegin = DateUtils.getDayBeginSeconds(sleepDate);

		long requestSleepBegin = dayBegin - 43200L;
		long requestSleepEnd = dayBegin + 43200L;

		long minDateSleepBegin = ClingCommonUtil.clampToRange(requestSleepBegin, requestSleepEnd, true, 0);
		long maxDateSleepEnd = ClingCommonUtil.clampToRange(requestSleepBegin, requestSleepEnd, false, 0);

		ArrayList resultList = null;
		if(minDateSleepBegin > 1388505600 && maxDateSleepEnd > 1388505600)
		{
			resultList = ClingCommonUtil.queryDbList(
					minDateSleepBegin,
					maxDateSleepEnd);
		}

		LogUtil.logInfo(logTag, "sleep time:(%s, %s), size: %d",
				DateUtils.formatDateTimeSeconds(minDateSleepBegin),
				DateUtils.formatDateTimeSeconds(maxDateSleepEnd),
				resultList != null ? resultList.size() : 0);

		return resultList;
	}

	@Override
	protected void onRefresh()
	{

	}

	/**
	 * Registers a new click listener on every call, replacing the previous one. The picker opens
	 * at currentDayMillis and reports back through dateSetListener. The text is the month and day
	 * over the weekday, with Locale.US used for the format pattern.
	 */
	private void updateDateHeader()
	{
		TextView tvDate = (TextView) findViewById(R.id.sleepChartView_header_date);
		tvDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment datePicker = new DatePickerFragment();
				datePicker.selectedTime = currentDayMillis;
				datePicker.dateSetListener = dateSetListener;
				datePicker.show(getFragmentManager(), "Sleep Chart datepicker");
			}
		});
		tvDate.setText(String.format(Locale.US, "%s\n%s",
				TimeFormat.formatMonthDay(currentDayMillis),
				TimeFormat.getWeekdayText(currentDayMillis)));
	}

	@Override
	protected void setActivityContentLayout()
	{
		setContentView(R.layout.activity_sleep_chart_view);

	}
	@Override
	protected void initNavBar()
	{
		navBar = (NavigationBarView)findViewById(R.id.activity_sleep_chart_view_nav_bar);
	}

	/**
	 * A fling counts only when the horizontal travel exceeds both the vertical travel and a third
	 * of the screen width. distanceX is start minus end, so a right-to-left swipe is positive and
	 * moves to the next day. For example, on a 1080 px screen the threshold is 360, so a swipe
	 * from x=800 to x=300 (500) with 100 px vertical drift goes forward.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean slideHandled = false;
		int screenWidthDiv3 = screenWidth / 3;

		float distanceX = (e1.getX() - e2.getX());
		float distanceY = Math.abs(e1.getY() - e2.getY());

		// Set to 300 and 0 on every fling, before either move starts its slide animations.
		animDuration = 300;
		animStartOffset = 0;

		if (distanceY < Math.abs(distanceX) &&  Math.abs(distanceX) > screenWidthDiv3) {

			if (distanceX > screenWidthDiv3) {
				slideHandled = true;
				moveToNextDay();
			}	else	if (distanceX < -screenWidthDiv3) {
				slideHandled = true;
				moveToPreviousDay();
			}
		}

		return slideHandled;
	}

	/**
	 * Shows a two-step guide: first at the chart's best-awake region, then at the clicked view.
	 * Nothing happens if the chart or that region is null. The first position callback uses the
	 * region's screen location captured before the guide is built, and the second uses the
	 * rectangle it is given.
	 */
	public void onHighLightClicked(View view) {
		LogUtil.logInfo(logTag, "onHighLightClicked entered.");
		if (sleepChart != null) {
			View bestAwgeView = sleepChart.getBestAwakeRegion();
			if (bestAwgeView != null) {
				final int[] location = new int[2];
				bestAwgeView.getLocationOnScreen(location);
				GuideBuilder builder = new GuideBuilder(this);

				builder.addTarget(bestAwgeView, R.layout.cling_cicadian_awake_view, new GuideBuilder.PositionCallback() {
					@Override
					public void onPosition(float targetX, float targetY, RectF rectF, GuideBuilder.Margins margins) {

						margins.topMargin = location[0] -  rectF.width() - DisplayUtils.dpToPx(30);
						margins.leftMargin = location[1] - DisplayUtils.dpToPx(125);
					}
				}, null).addTarget(view, R.layout.cling_view_nap_recommemdation, new GuideBuilder.PositionCallback() {
					@Override
					public void onPosition(float targetX, float targetY, RectF rectF, GuideBuilder.Margins margins) {

						margins.topMargin = rectF.right - rectF.width() / 2;
						margins.leftMargin = rectF.bottom + DisplayUtils.dpToPx(10);
					}
				}, null).show();
			}
		}
	}

	/**
	 * Only the map-form onResponse and onNetworkFailed do any work, and both dismiss the progress
	 * shown by reloadSleepChart(true). A map response whose URL matches either spelling of
	 * activityStats2 redraws from the database through runOnUiThread.
	 */
	protected ResponseListener netListener = new ResponseListener() {

		@Override
		public void onResponse(ServerRequest request, String response) {
		}

		@Override
		public boolean onResponse(ServerRequest request, HashMap response) {

			boolean bContinue = false;
			dismissProgressAsync();

			if (request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "data/activityStats2?")
					|| request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "data/activitystats2?")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadSleepChart(false);
					}
				});
			}

			return bContinue;
		}

		@Override
		public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
			return false;
		}

		@Override
		public void onFileDownloadResponse(ServerRequest request, Object params) {
		}

		@Override
		public void onNetworkFailed(ServerRequest request,	Object resultCode) {

			dismissProgressAsync();
			showErrorMessage(resultCode);

		}

	};
}
