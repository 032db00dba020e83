/*
 * Shows one day's health scores in a swipeable pager, plus an expandable panel that lists week
 * summary cells. Choosing a day sets selectedDate and calls requestDayIndex. responseListener then
 * routes each server reply by its URL prefix: the minute-count reply leads to refreshDayModel, and
 * the index-detail reply loads a DailyHealthRecord and pushes it into every score page. Opening
 * the panel calls loadNextWeek, which either advances weekOffset from local data or requests a
 * week page; that page's reply rebuilds the list and advances weekOffset. weekOffset and
 * weekRequestPending are shared with the list adapter, which asks for the next week when its last
 * row is drawn. The date buttons are disabled during a date refresh and enabled again once scores
 * are bound or a request fails.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.BasePagerAdapter;
import app.adapter.BaseSectionAdapter;
import cling.db.DatabaseHelper;
import app.model2.DailyHealthRecord;
import app.model2.TimeLevelIndex;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.stats.cell.StatsCellData;
import app.stats.cell.StatsCellHolder;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;
import app.util2.TimeFormat;
import app.util2.ViewAnimations;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingPageDotView;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.HealthIndexListTopView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.menu.healthanalysis.FiveDayStatsActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class DailyHealthMainActivity extends ClingFinalBaseActivity {
	private final String TAG = DailyHealthMainActivity.class.getSimpleName();

	/**
	 * Start-of-day seconds of the day whose scores are shown. onItemClicked replaces it and
	 * updateDateArrows may clamp it.
	 */
	private long selectedDate = DateUtils.getTodayBeginSeconds();
	/**
	 * Only its timestamp is used here; set to "now" in onCreate, it anchors weekStartTime, so week
	 * 0 is the week that contains the screen's creation time.
	 */
	private StatsCellData statsTopModel;

	private ClingViewPager scorePager = null;
	private final int zeroSlotA = 0;
	private final int zeroSlotB = 0;
	/**
	 * Pages in the order they were added. Index 0 is always the average HealthScoreView, which
	 * updateScoreViews reads back with getItemView(0).
	 */
	List scoreViews;

	/**
	 * Each per-metric page stays null when setupScorePages skips it, so every use in
	 * updateScoreViews is null-checked.
	 */
	private HealthScoreHrTempView hrScoreView;
	private HealthScoreHrTempView tempScoreView;
	private HealthScoreSleepView sleepScoreView;
	private HealthScoreStepCalView stepScoreView;
	private HealthScoreStepCalView calScoreView;

	/**
	 * With zeroSlotB at 0 these start as 1, 2, 3, 4, 5, 6. initScoreTypes renumbers idx2 to idx5
	 * as 1, 2, 3, 4 when the extended layout is on.
	 */
	private int scoreTypeIdx0 = 1;
	private int scoreTypeIdx1 = scoreTypeIdx0 + zeroSlotB + 1;
	private int scoreTypeIdx2 = scoreTypeIdx1 + zeroSlotB + 1;
	private int scoreTypeIdx3 = scoreTypeIdx1 + zeroSlotB + 2;
	private int scoreTypeIdx4 = scoreTypeIdx1 + zeroSlotB + 3;
	private int scoreTypeIdx5 = scoreTypeIdx1 + zeroSlotB + 4;

	/**
	 * Number of weeks older than the current one that have been loaded. buildListItems covers
	 * weeks 0 through weekOffset, and the value grows by one after each completed or failed week
	 * load.
	 */
	private int weekOffset = 0;
	/**
	 * Set just before a week page request and cleared in both reply paths. While it is true the
	 * adapter does not start another week load.
	 */
	private boolean weekRequestPending = false;

	private ImageView prevDateButton;
	private ImageView nextDateButton;

	// ListView
	private ArrayList listItems = null;
	/**
	 * Created lazily by the first refreshListView and reused after that through updateData.
	 */
	private DailyHealthListAdapter cellAdapter = null;
	/**
	 * Collects header and day cells across rebuilds. hasWeekCell stops a week from being appended
	 * twice.
	 */
	private ArrayList dayCells = null;

	/**
	 * Public with a single View parameter, the signature a layout onClick attribute needs; it just
	 * opens the five-day statistics screen.
	 */
	public void onBtn5DayStatsClicked(View view) {
		openActivity(FiveDayStatsActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(TAG);

		initScoreTypes();
		statsTopModel = new StatsCellData();
		// Fixes the reference time for all week arithmetic while this screen lives.
		statsTopModel.timestamp = DateUtils.getNowSeconds();

		navBar.setNavTitle(R.string.IDS_STR_DAILY_HEALTH_INDEX);
		navBar.setNavRightImage(R.drawable.btn_calendar);
		navBar.offsetNavRightView(dpToPx(10));

		scorePager = (ClingViewPager) findViewById(R.id.vp_scores);
		prevDateButton = (ImageView) findViewById(R.id.btn_prev_date);
		nextDateButton = (ImageView) findViewById(R.id.btn_next_date);

		// Pull-to-refresh and pull-to-load are turned off. Older weeks are paged in by the
		// adapter's last-row check and by the panel button instead.
		if (listView != null) {
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(false);
			listView.setVerticalScrollBarEnabled(false);
			listView.setHorizontalScrollBarEnabled(false);
		}
		// Keeps the page-dot indicator in step with the visible score page.
		scorePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// highlights the dot of the given page
			@Override
			public void onPageSelected(int position) {
				((ClingPageDotView) findViewById(R.id.pdv_pagedot))
						.setHighlight(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Must run after scorePager is looked up, because it installs the pager adapter.
		setupScorePages();
		updateDateButton();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling that starts inside the score pager returns false without reaching the base
		// handler, so horizontal swipes stay with the pager.
		if (scorePager != null && isTouchInView((int) e1.getX(), (int) e1.getY(), scorePager)) {
			return false;
		} else {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private boolean isExpanded = false;

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.view_navagationbar);
	}

	@Override
	protected void onNavText2Clicked() {
		// Loading happens only on the opening toggle. Each opening therefore asks for one more
		// week, while closing just hides the panel.
		isExpanded = !isExpanded;
		if (isExpanded) {
			loadNextWeek();
		}
		setPanelVisible(isExpanded);
	}

	@Override
	protected void initListView() {
		listView = (XListView) findViewById(R.id.lv_list);
	}

	@Override
	protected void onItemClicked(int position) {
		// Adapter indices are one less than list positions here, so position 0 maps to no cell.
		if (position > 0) {
			Object obj = cellAdapter.getItem(position - 1);
			if (obj != null) {
				if (obj instanceof StatsCellData) {
					StatsCellData cell = (StatsCellData) obj;
					setPanelVisible(false);
					// The cell timestamp is cut back to the start of its day, so selectedDate
					// always stays a day boundary.
					selectedDate = DateUtils.getDayBeginSeconds(cell.timestamp);
					// Clamp first so that the label and the request below use the final date.
					updateDateArrows();
					refreshDate();
				}
			}
		}
	}

	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onNetworkReady() {
		requestDayIndex();
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.activity_daily_health_main);
	}

	/**
	 * In the extended score layout the idx2 to idx5 sequence restarts at 1, giving 1, 2, 3, 4.
	 */
	private void initScoreTypes() {
		if (DisplayUtils.isExtendedScoreLayout()) {
			scoreTypeIdx2 = 1;
			scoreTypeIdx3 = scoreTypeIdx2 + 1;
			scoreTypeIdx4 = scoreTypeIdx3 + 1;
			scoreTypeIdx5 = scoreTypeIdx3 + 2;
		}
	}

	/**
	 * First step of the day chain; the progress shown here is dismissed in the index-detail or
	 * calendar reply branches, or on failure. Nothing happens when networkRequester is null.
	 */
	private void requestDayIndex() {
		if (networkRequester != null) {
			showDefaultProgress();
			networkRequester.requestMinuteDataForDay(selectedDate,
					responseListener);
		}
	}

	/**
	 * Null data leaves cellAdapter null, and refreshListView then skips setAdapter.
	 */
	private void createCellAdapter(ArrayList data) {
		if (data != null) {
			cellAdapter = new DailyHealthListAdapter(this, data);
		}
	}

	/**
	 * Positions 0 to 4 map to heart rate, temperature, sleep, steps and calories, the same numbers
	 * setupScorePages passes to setScoreType. Any other position yields an empty string.
	 */
	private String getRangeTitle(int pos) {
		int rid = 0;
		switch (pos) {
		case 0:
			rid = R.string.IDS_STR_DETAIL_HEART_RATE;
			break;
		case 1:
			rid = R.string.IDS_STR_DETAIL_TEMPERATURE;
			break;
		case 2:
			rid = R.string.IDS_STR_DETAIL_SLEEP;
			break;
		case 3:
			rid = R.string.IDS_STR_STEPS;
			break;
		case 4:
			rid = R.string.IDS_STR_CALORIES;
			break;
		}
		if (rid > 0) {
			return this.getResources().getString(rid);
		}
		return "";
	}

	/**
	 * The list always holds exactly two items: a map under "statstop" and a map under "statscell"
	 * holding all of dayCells. For example, with weekOffset 1 weeks 0 and 1 are checked, and only
	 * missing weeks are appended.
	 */
	private void buildListItems() {
		if (listItems == null) {
			listItems = new ArrayList();
		}
		listItems.clear();

		Map m0 = new HashMap();
		m0.put("statstop", statsTopModel);
		listItems.add(m0);

		if (dayCells == null) {
			dayCells = new ArrayList<StatsCellData>();
		}
		int weeks = weekOffset + 1;
		for (int i = 0; i < weeks; i++) {
			if (!hasWeekCell(i)) {
				ArrayList week = buildWeekCells(i);

				if (week != null) {
					dayCells.addAll(week);
				}
			}
		}

		Map m = new HashMap();
		m.put("statscell", dayCells);
		listItems.add(m);
	}

	/**
	 * A week counts as present if any cell's timestamp equals its start. Both the week header and
	 * that week's last-built day cell carry that timestamp.
	 */
	private boolean hasWeekCell(int week) {
		boolean res = false;

		long weekstart = weekStartTime(week);

		if (dayCells != null) {
			for (Object obj : dayCells) {
				StatsCellData cell = (StatsCellData) obj;
				if (cell.timestamp == weekstart) {
					return true;
				}
			}
		}

		return res;
	}

	/**
	 * Produces one visible header cell holding the week's average, then `days` hidden day cells in
	 * descending order. For example, days=3 gives weekstart+2d, weekstart+1d, weekstart. When days
	 * is 0 only the header is returned.
	 */
	private ArrayList buildWeekCells(int week) {
		ArrayList res = new ArrayList();

		int days = daysInWeek(week);
		long weekstart = weekStartTime(week);

		StatsCellData weekObj = new StatsCellData();
		weekObj.visible = true;
		weekObj.timestamp = weekstart;
		weekObj.cellType = 1;
		weekObj.weekAverage = averageScore(weekstart);

		res.add(weekObj);

		if (days > 0) {
			for (int day = 0; day < days; day++) {
				StatsCellData dayObj = new StatsCellData();
				dayObj.visible = false;
				dayObj.timestamp = weekstart + (days - 1 - day) * 24 * 60 * 60;
				dayObj.cellType = 1;

				res.add(dayObj);
			}
		}

		return res;
	}

	/**
	 * Week n is n*604800 seconds before the Sunday that starts the reference week, so week 2 lies
	 * 1,209,600 seconds earlier. The product is computed in int, which stays exact only up to week
	 * 3550.
	 */
	private long weekStartTime(int week) {
		return DateUtils.getSundayStartSeconds(statsTopModel.timestamp)
				- week * 7 * 24 * 60 * 60;
	}

	/**
	 * The result depends only on weekOffset, not on the week argument: it is the day-of-week count
	 * for now while weekOffset is 0, and 7 afterwards.
	 */
	private int daysInWeek(int week) {
		if (weekOffset == 0) {
			// while only the current week is loaded, count the days up to today
			return DateUtils.getDayOfWeek(DateUtils.getNowMillis() / 1000);
		}

		return 7;
	}

	/**
	 * Averages the stored daily index over the window weekstart to weekstart+604799, which is
	 * seven days less one second. A record dated today or later is replaced by a freshly loaded
	 * record's healthIndex. Only positive scores count: 80, 0 and 70 give len 2 and an average of
	 * 75. With no positive scores, or no records at all, the result is 0.
	 */
	private double averageScore(long weekstart) {
		double sum = 0;
		double avg = 0;
		int len = 0;

		long recentSeconds = DateUtils.getNowMillis() / 1000;
		if (weekstart >= DateUtils.getSundayStartSeconds(recentSeconds)) {
			DateUtils.getDayOfWeek(recentSeconds);
		}

		ArrayList records = DatabaseHelper.getInstance().getHealthIndexSummaries(
				weekstart, weekstart + 604799L);
		if (records != null) {
			for (Object obj : records) {
				TimeLevelIndex rec = (TimeLevelIndex) obj;
				double score = rec.index;
				long day = rec.time;
				if (day >= DateUtils.getTodayBeginSeconds()) {
					// if the day is today, need recalculated the score according to current data
					DailyHealthRecord dayRecord = DisplayUtils
							.loadDailyRecord(DateUtils.getNowSeconds());
					score = dayRecord.healthIndex;
				}
				if (score > 0) {
					len++;
					sum += score;
				}
			}

			if (len > 0) {
				avg = sum / len;
			} else {
				avg = sum;
			}
		}

		return avg;
	}

	/**
	 * Computes the window for the week at weekOffset. For weekOffset 2, start is the current week
	 * start minus 1,209,600, end is start+604799, and days is 604799/86400+1 = 7. For the current
	 * week, days is the number of whole days elapsed plus one.
	 */
	private void loadNextWeek() {
		long startTime = 0;
		long endTime = 0;

		if (weekOffset == 0) {
			// if current week, need load the current week data, so the end time is now
			startTime = DateUtils.getWeekStartSeconds();
			endTime = DateUtils.getNowSeconds();
		} else {
			startTime = DateUtils.getWeekStartSeconds() - weekOffset
					* 24 * 60 * 60 * 7;
			endTime = startTime + 24 * 60 * 60 * 7 - 1;
		}
		// for current week, days will be number of today from start of the week
		int days = ((int) ((endTime - startTime) / (24 * 60 * 60))) + 1;
		// count number of records of the week in local database
		int count = DatabaseHelper.getInstance().countHealthIndexSummaries(startTime,
				endTime);
		// Rebuilds the list from the weeks 0 through weekOffset already known, before the outcome
		// of this load is decided.
		refreshListView();

		// Only weeks older than last week can be completed from the database. weekOffset 1 gives
		// start equal to the bound, so it always goes to the server; weekOffset 2 with seven
		// stored days advances locally without a request.
		if (count >= days && startTime < DateUtils.getWeekStartSeconds() - 7 * 24 * 60 * 60) {
			// the local database has all the data of an older week, just increase the offset
			weekOffset++;
		} else {
			// otherwise request the week data from server
			requestWeekData(endTime, 1, days);
		}
	}

	/**
	 * Asks for a single page whose size is the day count, ending at weekEnd. The pending flag is
	 * set only if the request is actually sent.
	 */
	private void requestWeekData(long weekEnd, int pageNum, int pageSize) {
		if (networkRequester != null) {
			weekRequestPending = true;
			networkRequester.requestHealthIndexList(weekEnd, pageNum,
					pageSize, responseListener);
		}
	}

	/**
	 * Disables the date controls until updateScoreViews or a failure reply enables them again.
	 */
	private void refreshDate() {
		setNavButtonsEnabled(false);
		updateDateButton();
		requestDayIndex();
	}

	/**
	 * Starts the last request of the day chain. Its detail reply reloads the record for
	 * selectedDate and updates the pages.
	 */
	private void refreshDayModel() {
		LogUtil.logInfo(TAG, "getDayHealthIndexModel: %d(%s)", selectedDate,
				DateUtils.formatDateTimeMinutes(selectedDate));
		DisplayUtils.loadDailyRecord(selectedDate);

		if (networkRequester != null) {
			networkRequester.requestHealthIndex(selectedDate, responseListener);
		}
	}

	/**
	 * The first call creates and attaches the adapter, which needs listView to exist; later calls
	 * hand the rebuilt listItems to the existing adapter.
	 */
	private void refreshListView() {
		buildListItems();
		if (cellAdapter == null) {
			createCellAdapter(listItems);
			if (cellAdapter != null) {
				listView.setAdapter(cellAdapter);
			}
		} else {
			cellAdapter.updateData(listItems);
		}
	}

	/**
	 * Row type 0 uses a HealthIndexListTopView bound to the record loaded for the current time,
	 * not to the "statstop" model. Other rows use the inflated cell layout, with a StatsCellHolder
	 * kept as the view tag so recycled views can be rebound.
	 */
	public class DailyHealthListAdapter extends BaseSectionAdapter {
		public DailyHealthListAdapter(Context context, List data) {
			super(context, data);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Object item = null;
			int type = getItemViewType(position);

			if (view == null) {
				if (type == 0) {
					view = new HealthIndexListTopView(context, null);
				} else {
					view = inflater.inflate(R.layout.list_it_stats_cell, null);
					view.setTag(new StatsCellHolder(view));
				}
			}

			item = this.getItem(position);
			if (item != null) {
				if (type == 0) {
					Map d = (Map) item;
					StatsCellData it = (StatsCellData) d.get("statstop");
					DailyHealthRecord record = DisplayUtils.loadDailyRecord(DateUtils.getNowSeconds());
					((HealthIndexListTopView) view).bindData(record);
				} else {
					StatsCellData it = (StatsCellData) item;
					StatsCellHolder holder = (StatsCellHolder) view.getTag();
					holder.bind(it);
				}
			}
			
			// Scrolling to the last row loads another week only after at least one older week
			// exists and nothing is pending. While weekOffset is 0, only the panel button starts
			// loading.
			if(weekOffset > 0 && !weekRequestPending && position >= (getCount() - 1)) {
				loadNextWeek();
			}

			return view;
		}
	}

	/**
	 * Routes each reply by URL prefix under the server base URL. Both return statements in
	 * onResponse return true.
	 */
	private ResponseListener responseListener = new ResponseListener() {

		@Override
		public boolean onResponse(ServerRequest req, HashMap responseObj) {
			if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "health/index/detail?")) {
				dismissProgressAsync();

				LogUtil.logInfo(TAG, "getDayHealthIndexModel: %d(%s)",
						selectedDate, DateUtils.formatDateTimeMinutes(selectedDate));
				DailyHealthRecord data = DisplayUtils
						.loadDailyRecord(selectedDate);

				updateScoreViews(data);
			} else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "health/index/calendar?")) {
				dismissProgressAsync();
			} else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "data/activity/minute/itemcount")) {
				// checkMinuteData gets this listener back. When it returns false the chain stops
				// here and the day model is not refreshed.
				if (!networkRequester.checkMinuteData(selectedDate, responseObj, this)) {
					return true;
				}
				refreshDayModel();
			} else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "data/activityStats2?") || 
					req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "data/activitystats2?")) {
				refreshDayModel();
			} else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "health/index/pager?")) {
				// the request to get a week index list is completed successfully
				dismissProgressAsync();
				// The list is rebuilt before weekOffset is incremented, so the rebuild covers
				// weeks 0 through the week just fetched. Both steps run on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						refreshListView();
						weekOffset++;
						weekRequestPending = false;
					}
				});
			}

			return true;
		}

		@Override
		public boolean onSimpleResponse(ServerRequest arg0, HttpResponse arg1) {
			return false;
		}

		@Override
		public void onNetworkFailed(ServerRequest req, Object retObj) {
			// Every failure dismisses progress and shows the error; the date buttons are enabled
			// again at the end.
			dismissProgressAsync();
			showErrorMessage(retObj);
			if (req.url
					.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/detail?")) {
				// A failed detail request still shows whatever record can be loaded for
				// selectedDate.
				DailyHealthRecord data = DisplayUtils
						.loadDailyRecord(selectedDate);
				updateScoreViews(data);
			} else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/calendar?")) {

			} else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "data/activity/minute/itemcount")
					|| req.url.startsWith(ClingNetWorkService.mServerBaseUrl
							+ "data/activityStats2?") || 
							req.url.startsWith(ClingNetWorkService.mServerBaseUrl
									+ "data/activitystats2?")) {
				// A failed minute or stats request still moves on to request the day's index.
				refreshDayModel();
			} else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
					+ "health/index/pager?")) {
				// the request to get a week index list is failed
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// This mirrors the success path, so a failed week still advances
						// weekOffset and clears the pending flag, and the scroll trigger is not
						// blocked.
						refreshListView();
						weekOffset++;
						weekRequestPending = false;
					}
				});
			}

			setNavButtonsEnabled(true);
		}

		@Override
		public void onResponse(ServerRequest req, String respStr) {

		}

		@Override
		public void onFileDownloadResponse(ServerRequest req, Object retObj) {

		}
	};

	private class DailyHealthPagerAdapter extends BasePagerAdapter {

		public DailyHealthPagerAdapter(List views) {
			super(views);
		}
	}

	/* ============ Score views ===================== */

	private void setupScorePages() {
		// Pages are added in a fixed order. The average page always comes first; heart rate and
		// temperature need both a display setting and a capability bit, while sleep, steps and
		// calories need only their bit. For example, a mask with only the sleep and steps bits
		// gives three pages.
		scoreViews = new ArrayList();
		HealthScoreView scoreViewAvg = new HealthScoreView(this, null);
		scoreViews.add(scoreViewAvg);

		long caps = StatCalculator.getCurrentFeatureMask();
		
		if(DisplayUtils.isHrEnabled() && StatCalculator.hasHeartRateFlag(caps))
		{
			hrScoreView = new HealthScoreHrTempView(this, null);
			hrScoreView.setScoreType(0, selectedDate);
			String title = getRangeTitle(0);
			hrScoreView.setRangeTitle(title);
			scoreViews.add(hrScoreView);
		}

		if(DisplayUtils.isTempEnabled() && StatCalculator.hasTemperatureFlag(caps))
		{
			tempScoreView = new HealthScoreHrTempView(this, null);
			tempScoreView.setScoreType(1, selectedDate);
			String title = getRangeTitle(1);
			tempScoreView.setRangeTitle(title);
			scoreViews.add(tempScoreView);
		}

		if(StatCalculator.hasSleepFlag(caps))
		{
			sleepScoreView = new HealthScoreSleepView(this, null);
			sleepScoreView.setScoreType(2, selectedDate);
			String title = getRangeTitle(2);
			sleepScoreView.setRangeTitle(title);
			scoreViews.add(sleepScoreView);
		}

		if(StatCalculator.hasStepsFlag(caps))
		{
			stepScoreView = new HealthScoreStepCalView(this, null);
			stepScoreView.setScoreType(3, selectedDate);
			String title = getRangeTitle(3);
			stepScoreView.setRangeTitle(title);
			scoreViews.add(stepScoreView);
		}

		if(StatCalculator.hasCaloriesFlag(caps))
		{
			calScoreView = new HealthScoreStepCalView(this, null);
			calScoreView.setScoreType(4, selectedDate);
			String title = getRangeTitle(4);
			calScoreView.setRangeTitle(title);
			scoreViews.add(calScoreView);
		}

		// The dot count always equals the page count, which is at least one because the average
		// page is always added.
		if (scoreViews != null && scoreViews.size() > 0) {
			((ClingPageDotView) findViewById(R.id.pdv_pagedot))
					.setupView(scoreViews.size());
		}
		DailyHealthPagerAdapter pageAdapter = new DailyHealthPagerAdapter(
				scoreViews);
		scorePager.setAdapter(pageAdapter);
		scorePager.setScrollable(true);
	}

	private void updateScoreViews(final DailyHealthRecord data) {
		// Runs on the UI thread because it is called from network callbacks. The date controls are
		// enabled again even if the pager has no adapter.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				DailyHealthPagerAdapter adapter = (DailyHealthPagerAdapter) scorePager
						.getAdapter();
				if (adapter != null) {
					HealthScoreView scoreViewAvg = (HealthScoreView) adapter
							.getItemView(0);
					scoreViewAvg.bindData(data);
					
					if (hrScoreView != null) {
						hrScoreView.updateScore(data, selectedDate);
					}
					if (tempScoreView != null) {
						tempScoreView.updateScore(data, selectedDate);
					}
					if (sleepScoreView != null) {
						sleepScoreView.bindSleepData(data, selectedDate);
					}
					if (stepScoreView != null) {
						stepScoreView.bindData(data, selectedDate);
					}
					if (calScoreView != null) {
						calScoreView.bindData(data, selectedDate);
					}
				}
				
				setNavButtonsEnabled(true);
			}
		});
	}
	
	private void setNavButtonsEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				((ImageView) findViewById(R.id.btn_prev_date)).setClickable(enabled);
				((ImageView) findViewById(R.id.btn_next_date)).setClickable(enabled);
				((Button) findViewById(R.id.btn_date)).setClickable(enabled);
			}
		});
	}

	/**
	 * Dates before the fixed lower bound are moved to the start of that bound's day. The next
	 * arrow is hidden from today onward, and the previous arrow is hidden at or before the bound.
	 */
	private void updateDateArrows() {
		if (selectedDate < 1388505600) {
			// clamp selectedDate to the earliest supported day
			selectedDate = DateUtils.getDayBeginSeconds(1388505600L);
		}
		if (selectedDate >= DateUtils.getTodayBeginSeconds()) {
			nextDateButton.setVisibility(View.GONE);
		} else {
			nextDateButton.setVisibility(View.VISIBLE);
		}
		if (selectedDate <= 1388505600) {
			prevDateButton.setVisibility(View.GONE);
		} else {
			prevDateButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateDateButton() {
		String text = TimeFormat.formatMonthDay(selectedDate);
		((Button) findViewById(R.id.btn_date)).setText(text);
	}
	
	/**
	 * Also keeps isExpanded in sync when called from onItemClicked. The show animation plays only
	 * on a hidden-to-visible change; when hiding, the hide animation is started and the panel is
	 * set to GONE at once.
	 */
	private void setPanelVisible(boolean visible) {
		DisplayUtils.setStatusHeight(44.0F);
		isExpanded = visible;
		
		View panelView = findViewById(R.id.rl_range_stats);
		if(visible) {
			if(panelView.getVisibility() != View.VISIBLE) {
				panelView.setVisibility(View.VISIBLE);
				ViewAnimations.playShowAnimation(this, panelView);
			}
		}
		else {
			if(panelView.getVisibility() == View.VISIBLE) {
				ViewAnimations.playHideAnimation(this, panelView);
			}
			panelView.setVisibility(View.GONE);
		}
	}
}
