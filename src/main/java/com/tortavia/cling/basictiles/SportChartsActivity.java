/*
 * Shows a one-day chart for one sport type, with a stats header above it. onCreate reads the sport
 * type and day from the intent extras, snaps the day to its start, configures the nav bar, header
 * and chart, and draws once from local state. When the network is ready, reloadData requests the
 * day's minute data, and responseListener routes each reply by URL. loadData uses the cached daily
 * goal or fetches it, and loadLocalData then either fetches day totals or shows the chart.
 * showChart posts its view updates to the UI thread and skips them once the activity is destroyed.
 */
package com.tortavia.cling.basictiles;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingChartView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SportsStatsHeaderView;
import com.tortavia.cling.charts.ChartsActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ClingApi;
import app.util2.TimeFormat;
import cling.db.DatabaseHelper;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DailyGoalCache;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

public class SportChartsActivity extends ClingFinalBaseActivity {
	
	private String 						tag = SportChartsActivity.class.getSimpleName();
	private long				timestamp;
	private int					sportType;
	private SportsStatsHeaderView	headerView;
	private ClingChartView		chartView;
	
	private int					retryCount = 0;
	/**
	 * Requests totals for every second of the day: for a day starting at T the range is T to T +
	 * 86399. The reply comes back through responseListener.
	 */
	private void requestDayData() {
		ClingApi sApi = new ClingApi(networkService);
		sApi.requestDayTotalData(timestamp, timestamp + 24 * 60 * 60 - 1, 0, responseListener);
	}

	/**
	 * Does nothing until chartView is bound. Most types show the calendar day from T to T + 86400
	 * with a goal value of 0. Type 2 instead takes the window 12 hours either side of T, passes it
	 * through clampToRange once for the begin and once for the end, and uses a goal value of 4.
	 */
	private void updateChart() {
		if(chartView != null) {
			long _dayBegin = timestamp;
			long _dayEnd 	= timestamp + 24 * 60 * 60;
			int _goalValue = 0;
			if(sportType == 2)
			{
				// sleep time-range handling.
				_dayBegin = ClingCommonUtil.clampToRange(timestamp - 12 * 60 * 60, timestamp + 12 * 60 * 60, true, 10);
				_dayEnd = ClingCommonUtil.clampToRange(timestamp - 12 * 60 * 60, timestamp + 12 * 60 * 60, false, 10);
				_goalValue = 4;
			}
			chartView.setChartType(sportType, _goalValue);
			chartView.setTimeRange(_dayBegin, _dayEnd);
		}
	}
	
	/**
	 * Replies can arrive off the UI thread, so the view work is posted with runOnUiThread.
	 * updateChart must run before refresh so the redraw uses the current type and range.
	 */
	private void showChart() {
		if(!isDestroyed()) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					SportChartsActivity.this.dismissProgressAsync();

					headerView.updateView();
					
					updateChart();
					
					chartView.refresh();
					
				}
			});
		}
	}

	
	/**
	 * The getgoal branch of responseListener continues this path by calling loadLocalData.
	 */
	private void requestServerData() {
		ClingApi sApi = new ClingApi(networkService);
		sApi.requestGoal(timestamp, 0, responseListener);
	}
	
	/**
	 * Every request this activity makes reports here. Only the HashMap overload routes replies, by
	 * matching the request URL against prefixes built on the server base URL.
	 */
	protected ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onNetworkFailed(ServerRequest sr, Object data) {

        	dismissProgressAsync();
        	showErrorMessage(data);
        	
        }

		@Override
		public void onResponse(ServerRequest sr, String data) {
		}

		@Override
		public void onFileDownloadResponse(ServerRequest sr, Object data) {
			
		}

		@Override
		public boolean onSimpleResponse(ServerRequest sr, HttpResponse hpr) {
			return false;
		}
		
        @SuppressWarnings("rawtypes")
		@Override
        public boolean onResponse(ServerRequest sr, HashMap map) {
			// Both spellings of the stats path are accepted and lead to the same loadData step.
			if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2") ||
					sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2")) {
				loadData();
				return true;
			}
			else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal")) {
				loadLocalData();
				return true;
			}else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
				showChart();
				return true;
			}
			else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount")) {
				// checkMinuteData receives this listener, and loading continues only when it
				// returns true.
				if (networkRequester.checkMinuteData(timestamp, map, this)) {
					loadData();
				}
				return true;
			}
			// Replies with an unmatched URL are still reported as handled.
			return true;
		}
	};

	/**
	 * If a goal is cached for this day, the network goal request is skipped.
	 */
	private void loadData() {
        if(DailyGoalCache.getInstance().existsForDay(timestamp)) {
            loadLocalData();
        } else {
            requestServerData();
        }
	}
	
	/**
	 * Counts stored minute records for the day (T to T + 86399). A count of zero fetches day
	 * totals instead of drawing an empty chart.
	 */
	private void loadLocalData() {
		int count = DatabaseHelper.getInstance()
				.countMinuteRecords(timestamp, timestamp + (24 * 60 * 60 - 1));
		if (count < 1) {
			requestDayData();
		} else {
			showChart();
		}
	}
	
	/**
	 * Shows progress and resets the retry counter before the minute-data request starts.
	 */
	private void reloadData() {
		showDefaultProgress();
		retryCount = 0;
		
		networkRequester.requestMinuteDataForDay(timestamp, responseListener);
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.custom_navigatior);
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.activity_sports_chart);
	}
	
	@Override
	protected void onNavText2Clicked() {
		
		Bundle args = new Bundle();
		args.putInt("sportType", sportType);
		args.putLong("daytime", timestamp);
		// Passes the same sport type and day under the keys this activity reads itself.
		openActivityWithBundle(ChartsActivity.class, args);
	}

	@Override
	protected void onRefresh() {
		// do nothing
	}

	@Override
	protected void onNetworkReady() {
		// With no networkRequester, nothing is reloaded and the chart keeps its local data.
		if (networkRequester != null) {
			reloadData();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.enableTag(tag);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		
		sportType = b.getInt("sportType");
		timestamp = b.getLong("daytime");

		// Snaps to the day start so every later range begins at the same second.
		timestamp = DateUtils.getDayBeginSeconds(timestamp);

		// Accepts sport types 0 to 23 and days at or after a fixed lower bound; anything else asks
		// to close the activity.
		if(sportType < 0 || sportType > 23 || timestamp < 1388505600L)
			closeActivity(); // early exit in case invalid request

        // customize action bar
		String navTitle = String.format(Locale.US, "%s %s", ClingCommonUtil.getTextByIndex(sportType), TimeFormat.formatMonthDay(timestamp));
		navBar.setNavTitle(navTitle);
		navBar.setNavRightTextEnable(true);
		navBar.setNavRightTextColor(Color.WHITE);
		navBar.setNavRightText(R.string.dailydetail);
		
		headerView = (SportsStatsHeaderView) findViewById(R.id.view_sports_stats_header);
		// The header keeps these values and reads them when showChart calls updateView.
		headerView.timestamp = timestamp;
		headerView.sportType = sportType;

		chartView = (ClingChartView) findViewById(R.id.view_chart);
		// The day must be set on the chart before updateChart sets the type and range.
		chartView.setDayTime(timestamp);
		
		updateChart();
		
		chartView.setTouchEnabled(true);
		
		// Point values are hidden for type 2 and shown for every other type.
		if(sportType == 2) {
			chartView.setValuesVisible(false);
		} else {
			chartView.setValuesVisible(true);
		}
		
		chartView.setXLabelLayoutVisible(true);
		chartView.setLabelsEnabled(true);
    	chartView.setGoalEnabled(false);
    	chartView.setChartLayoutTopMargin(DisplayUtils.dpToPx(60f));
    	chartView.setFlagViewTopMargin(DisplayUtils.dpToPx(25f));
		
		// Draws immediately from local data, before any network reply.
		showChart();
		
		// Repositions the chart flag once, 300 ms after setup, through a Handler on the current
		// thread's looper.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				chartView.refreshFlagPosition();
				
			}
		}, 300L);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		// A fling that starts inside the chart returns false so the base-class fling is skipped;
		// all other flings go to the base class.
		if (isTouchInView((int) e1.getX(), (int) e1.getY(), chartView)) {
			return false;
		} else {

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
