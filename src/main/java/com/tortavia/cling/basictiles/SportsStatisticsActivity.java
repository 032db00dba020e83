/*
 * Lists weekly statistics for one sport type, newest week first, under a header for the chosen
 * day. onCreate validates the extras, builds statsData, adds a header, shows week 0 from local
 * data and starts a SportsDataLoader; its callback rebuilds the list on the UI thread. Older weeks
 * are paged in by StatsAdapter.getView: when the last row is drawn it increments weekOffset,
 * appends that week's cells and loads that week's data 500 ms later. weekList accumulates cells
 * across weeks, and a week counts as added when a cell's timestamp equals that week's start.
 */
package com.tortavia.cling.basictiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.BaseSectionAdapter;
import app.util2.ClingCommonUtil;
import app.util2.SportsDataLoader;
import app.model2.HealthRecord;
import app.net.ServerRequest;
import app.stats.cell.StatsCellData;
import app.stats.cell.StatsCellHolder;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.gps.db.WeightRecordDao;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.SportsStatsHeaderView;
import com.tortavia.cling.map.MapDetailListActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SportsStatisticsActivity extends ClingFinalBaseActivity {
	
	private String 						tag = SportsStatisticsActivity.class.getSimpleName();
	
	private int sportType; 		
	private long dayTime;
	/**
	 * Reused by buildCellList, which clears it on each call, so callers always get this same list
	 * object.
	 */
	ArrayList resultList = new ArrayList();
	private SportsStatusSleepHeaderView sleepHeader;
	private SportsStatsHeaderView statsHeader;
	
	
	/**
	 * Type 2 inflates the sleep header layout with its icons hidden. Other types get a stats
	 * header whose timestamp is the day start plus getOffsetFromEast8(). When isVariantBuild() is
	 * true, the header uses the unshifted day start instead.
	 */
	private void addStatsHeader() {
		if(statsData.sportType == 2) { // sleep type
			View headerLayout = LayoutInflater.from(this).inflate(R.layout.view_sportstats_sleep_header, null);
			sleepHeader = new SportsStatusSleepHeaderView(headerLayout, this, null);
			

			sleepHeader.setIconsVisible(headerLayout, false);
			
			listView.addHeaderView(sleepHeader);
			
		} else {
			statsHeader = new SportsStatsHeaderView(this, null);
			
			LogUtil.logInfo(tag, "getTimezoneOffsetWithDstFromChinaTz() is " + DateUtils.getOffsetFromEast8());
			
			statsHeader.timestamp = statsData.timestamp + DateUtils.getOffsetFromEast8();
			if(ClingCommonUtil.isVariantBuild()) {
				statsHeader.timestamp = statsData.timestamp;
			}
			LogUtil.logInfo(tag, "vssh.mlDayBeginTime is " + statsHeader.timestamp);
			
			statsHeader.sportType = statsData.sportType;

			listView.addHeaderView(statsHeader);
		}
	}
	
	/**
	 * A null list leaves adapter null, so updateList attaches nothing.
	 */
	private void createAdapter(ArrayList list) {
		if (null != list) {
			adapter = new StatsAdapter(this, list);
		}
	}

	private int weekOffset = 0;
	private ArrayList weekList;
	/**
	 * Returns a single section map whose "statscell" entry is the whole weekList, so weeks shown
	 * earlier stay listed. A week's cells are appended only if hasWeekCached finds none for it,
	 * which keeps repeated calls for the same week from duplicating rows.
	 */
	private ArrayList buildCellList(int week) {
		resultList.clear();
		
		if(!hasWeekCached(week))
		{
			if(weekList == null)
			{
				weekList = new ArrayList();
			}
			weekList.addAll(createWeekList( week));
		}
		
		Map map = new HashMap();
		if(null != weekList)
		{
			map.put("statscell", weekList);
		}
		resultList.add(map);
		return resultList;
	}
	
	/**
	 * Builds one visible summary cell stamped with the week start and holding the week average,
	 * followed by hidden day cells, newest first. Example: with a count of 3, i = 0, 1, 2 give the
	 * week start plus 2, 1 and 0 days.
	 */
	private ArrayList createWeekList(int week) {
		LogUtil.logInfo(tag, "createWeekList(): week %d", week);
		ArrayList newCells = new ArrayList();
		
		
		// The current week holds only the days up to today; older weeks hold 7.
		int weekCount = weekCount(week);
		long weekStartTime = weekStartTime(week);
		StatsCellData _cell;

		// first
		_cell = new StatsCellData();
		_cell.visible = true;
		_cell.sportType = statsData.sportType;
		_cell.timestamp = weekStartTime;
		_cell.weekAverage = computeAverage(weekStartTime, statsData.sportType);
		
		LogUtil.logInfo(tag, "ssc.mdWeekAverage is  %f", _cell.weekAverage);
		
		newCells.add(_cell);
		
		// add one cell per day of the week, latest day first
		for(int i=0; i<weekCount; i++) {
			_cell = new StatsCellData();
			_cell.visible = false;
			_cell.sportType = statsData.sportType;
			_cell.timestamp = weekStartTime + 24 * 60 * 60 * (weekCount - 1 - i);
	        
			newCells.add(_cell);
		}
		
		return newCells;
	}

	private long weekStartTime(int week) {
		// Week 0 starts on the Sunday containing statsData.timestamp, and each later index goes
		// back 604800 seconds; week 2 starts 1209600 seconds earlier.
		return DateUtils.getSundayStartSeconds(statsData.timestamp) - week * (7 * 24 * 60 * 60);
	}

	/**
	 * Clamps the window 12 hours either side of the day start. The database is queried only when
	 * both clamped ends exceed a fixed lower bound; otherwise the result is null.
	 */
	private ArrayList querySleepList(long daytime) {
		long sleepBegin = daytime - 12 * 60 * 60;
		long sleepEnd = daytime + 12 * 60 * 60;
		
		long rangeBegin = ClingCommonUtil.clampToRange(sleepBegin, sleepEnd, true, 0);
		long rangeEnd = ClingCommonUtil.clampToRange(sleepBegin, sleepEnd, false, 0);
		ArrayList list = null;
		
		if(rangeBegin > 1388505600L && rangeEnd > 1388505600L) {
			list = ClingCommonUtil.queryDbList(rangeBegin, rangeEnd);
		}
		
		LogUtil.logInfo(tag, "sleep time:(%s, %s), size: %d", DateUtils.formatDateTimeSeconds(rangeBegin), DateUtils.formatDateTimeSeconds(rangeEnd), 
				(null != list?list.size(): 0));
		
		return list;
	}

	/**
	 * Covers the days so far in the current week, or all 7 days for earlier weeks. Type 13 sums
	 * over that span and, unlike the other types, keeps the end without subtracting 1. Type 15
	 * sums bpCount over the records, type 16 returns the number of weight records, and other types
	 * average only positive values. Example: values 0, 5 and 7 give a count of 2 and a total of
	 * 12, so the average is 6. With no positive values the result is 0.
	 */
	private double computeAverage(long weekStartDate, int sportType)
	{
		long now = DateUtils.getNowMillis() / 1000;
		int nowWeekDayIndex = 7;

		if(weekStartDate >= DateUtils.getSundayStartSeconds(now) )
			nowWeekDayIndex = DateUtils.getDayOfWeek(now);
		else
			nowWeekDayIndex = 7;

		
		// Keeps the span at least one day, so the query range is never empty.
		if(nowWeekDayIndex < 1)
			nowWeekDayIndex = 1;

		if(13 == sportType)
		{
			return DisplayUtils.sumValueBetween(weekStartDate, weekStartDate + nowWeekDayIndex * 24 * 60 * 60 );
		}
		
		if(15 == sportType)
		{
			double total = 0.0;
			TreeSet<HealthRecord> setDtdm = DisplayUtils.queryDailyRecords(weekStartDate, weekStartDate + nowWeekDayIndex * 24 * 60 * 60 - 1);
			if(null != setDtdm)
			{
				LogUtil.logInfo(tag, "setDtdm.size is " + setDtdm.size());
				
				for(HealthRecord dtdm:setDtdm)
				{
					total += (double) dtdm.bpCount;
				}
			}
			else
			{
				LogUtil.logInfo(tag, "setDtdm==null");
			}
			return total;
		}
		
		if(16 == sportType)
		{
			ArrayList setDtdm = WeightRecordDao.getInstance().getRecordsBetween(weekStartDate, weekStartDate + nowWeekDayIndex * 24 * 60 * 60 - 1);

			double tts = 0.0;
			
			if(null != setDtdm && setDtdm.size() > 0)
			{
				tts = setDtdm.size();
			}
			
			LogUtil.logInfo(tag, "weight total is " + tts);
			
			return tts;
		}
		
		{
			double total = 0.0;  
			int count = 0;  
			TreeSet<HealthRecord> dtdmList = DisplayUtils.queryDailyRecords(
					weekStartDate, 
					weekStartDate + nowWeekDayIndex * 24 * 60 * 60 - 1);
			if(null != dtdmList)
			{
				for(HealthRecord dtdm:dtdmList)  
				{  
					double valueTemp = ClingCommonUtil.getStatValueFromRecord(sportType, dtdm, false);
					if(valueTemp > 0.0)  
					{  
						count ++;  
						total += valueTemp;
					}  
				}  
				if(count > 0) {
					total = total / count;
				}
			}
			return total;  
		}
	}
	
	/**
	 * Scans weekList for a cell stamped with the week's start, which each week's summary cell
	 * always carries.
	 */
	private boolean hasWeekCached(int week)
	{
		long weekStartTime = weekStartTime(week);
		if(weekList != null)
		{
			for(StatsCellData cell : (List<StatsCellData>)weekList)
			{
				if(cell.timestamp == weekStartTime)
					return true;
			}
		}
		return false;
		
	}
	/**
	 * Uses the same current-week test as computeAverage: the current week counts getDayOfWeek(now)
	 * days, and earlier weeks count 7.
	 */
	private int weekCount(int week)
	{
		int weekCount = weekStartTime(week) >= DateUtils.getSundayStartSeconds(DateUtils.getNowMillis() / 1000) ?
				DateUtils.getDayOfWeek(DateUtils.getNowMillis() / 1000) :
				7;
		return weekCount;
	}

	private void reloadCells() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateList(weekOffset);
			}
		});
	}
	
    /**
     * A successful load hides progress and rebuilds the cells; a failure only shows the error.
     */
    SportsDataLoader.SportsDataListener loadCallback = new SportsDataLoader.SportsDataListener() {

		@Override
		public void onRequestFailed(ServerRequest sr, Object data) {
			showErrorMessage(data);
		}

		@Override
		public void onDataReady() {
			dismissProgressAsync();
			reloadCells();
		}

    };
	
    /**
     * The parameter shadows the field. The first call creates the adapter and sets it on the list,
     * and later calls pass the rebuilt list to updateData.
     */
    private synchronized void updateList(final int weekOffset) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList alWeek = buildCellList(weekOffset);
				
				// update adapter
				if(adapter == null) {
					createAdapter(alWeek);
					
					if(adapter != null)
						listView.setAdapter(adapter);
				} else {
					adapter.updateData(alWeek);
				}
			}
		});
    }
    
	/**
	 * Runs on every resume. For sleep, it passes the sleep list for dayTime, which may be null, to
	 * the sleep header.
	 */
	private void refreshHeader() {
		if(statsData.sportType == 2) {
			ArrayList list = querySleepList(dayTime);
			sleepHeader.refreshData(dayTime, list);
		} else {
			statsHeader.updateView();
		}
	}
	
	private StatsCellData statsData;
	private Handler loadHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.enableTag(tag);
		
		loadHandler = new Handler();

		
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setHorizontalScrollBarEnabled(false);
		
		// handle the arguments
		Intent i = getIntent();
		Bundle b = i.getExtras();

		sportType = b.getInt("sportType");
		dayTime = b.getLong("daytime");
		
		dayTime = DateUtils.getDayBeginSeconds(dayTime);
		
		// Uses the same bounds as the chart screen: types 0 to 23 and a minimum day.
		if(sportType < 0 || sportType >23 || dayTime < 1388505600L)
			closeActivity(); // early exit in case invalid request

		statsData = new StatsCellData();
		statsData.timestamp = dayTime;
		statsData.sportType = sportType;

		// customize action bar
		navBar.setNavTitle(ClingCommonUtil.getTextByIndex(statsData.sportType));

		LogUtil.logInfo(tag, "mSsh.mlDayBeginTime: %d, mSsh.mnSportType: %d", statsData.timestamp, statsData.sportType);
		
		addStatsHeader();
		// Shows week 0 from local data while the loader below fetches from the server.
		reloadCells();
		
		{
			weekOffset = 0;
			
			SportsDataLoader loader = new SportsDataLoader();
			loader.setStartTime(statsData.timestamp);
			loader.setWeekOffset(weekOffset);
			loader.setApi(networkRequester);
			loader.setCallback(loadCallback);
			loader.setDataType(statsData.sportType);
			
			showDefaultProgress();
			loader.loadData();
		}
	}


	@Override
	protected void onRefresh() {
		
	}

	@Override
	protected void onItemClicked(int position) {
		// Only positions strictly between 1 and getCount() - 2 are handled, and the item is read
		// at position - 2.
		if (position < adapter.getCount() - 2 && position > 1) {

			Object o = adapter.getItem(position - 2);

			if(o != null && o instanceof StatsCellData) {
				StatsCellData ssc = (StatsCellData) o;
			  // Type 13 opens the map detail list for the tapped day, type 16 does nothing, and
			  // other types open SportChartsV2Activity with the cell's type and day.
			  if(13 == statsData.sportType)
			  {
			  		showDefaultProgress();
			  		
        		Bundle b = new Bundle();
        		b.putInt("maptype", 0);
        		b.putLong("daytime", ssc.timestamp);
        		openActivityWithBundle(MapDetailListActivity.class, b);
			  }
			  else if (16 != statsData.sportType)
			  {
				  Bundle b = new Bundle();
				  b.putInt("sportType", ssc.sportType);
				  b.putLong("daytime", ssc.timestamp);

				  LogUtil.logInfo(tag, "pressed ssh.mlDayBeginTime %d, ssh.mnSportType %s",
						ssc.timestamp, ssc.sportType);

				  openActivityWithBundle(SportChartsV2Activity.class, b);
			  }
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		refreshHeader();
		dismissProgressAsync();
	}

	/**
	 * Inflates view_stats_cell once per recycled row and keeps its StatsCellHolder in the view tag
	 * for rebinding.
	 */
	public class StatsAdapter extends BaseSectionAdapter {

		public StatsAdapter(Context c, List list) {
			super(c, list);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if(convertView == null) {
					convertView = inflater.inflate(R.layout.view_stats_cell, null);
					
					StatsCellHolder holder = new StatsCellHolder(convertView);
					
					convertView.setTag(holder);

				}

				Object o = getItem(position);
				if(o != null) {
					StatsCellData ssc = (StatsCellData) o;
					
					StatsCellHolder holder = (StatsCellHolder) convertView.getTag();
					holder.bind(ssc);
				}
				
				// Drawing the last row is the trigger for loading the next older week.
				if (position >= getCount() - 1) {
					// For types 15, 16 and 20, paging stops once the current week starts at or
					// before a bound. The bound is a fixed default, replaced by the device
					// syncTime when that is later. Example: for type 16 with a later syncTime,
					// paging stops when weekStartTime(weekOffset) <= syncTime. Other types keep
					// paging.
					long lastLogTime = 1609430400L;
		        	if(sportType == 15 
		        			&& DeviceState.getInstance().getSharedHelper().syncTime > 1609430400L){
		        		lastLogTime = DeviceState.getInstance().getSharedHelper().syncTime;
		        	}	
					LogUtil.logInfo(tag, "bloodMinTime is " + lastLogTime);
					
		        	long weightTime = 1609430400L;
		        	if(sportType == 16 
		        			&& DeviceState.getInstance().getSharedHelper().syncTime > 1609430400L){
		        		weightTime = DeviceState.getInstance().getSharedHelper().syncTime;
		        	}
		        	
					LogUtil.logInfo(tag, "weightMinTime is " + weightTime);

					long oxygenTime = 1654358400L;
					if(sportType == 20
							&& DeviceState.getInstance().getSharedHelper().syncTime > 1654358400L){
						oxygenTime = DeviceState.getInstance().getSharedHelper().syncTime;
					}
					// no older weeks to page in once the week starts at or before the earliest record
		        	if((sportType == 15 
		        			|| sportType == 16
							|| sportType == 20)
							&& ((sportType != 15 || weekStartTime(weekOffset) <= lastLogTime) 
									&& (sportType != 16 || weekStartTime(weekOffset) <= weightTime)
									&& (sportType != 20 || weekStartTime(weekOffset) <= oxygenTime))) {
		        		return convertView;
		        	}

					LogUtil.logInfo(tag, "scroll to bottom");
					weekOffset++;
					
					updateList(weekOffset);
					
					// load more data
					if(weekOffset >= 0) {
						SportsDataLoader loader = new SportsDataLoader();
						
						loader.setStartTime(statsData.timestamp);
						loader.setWeekOffset(weekOffset);
						loader.setApi(networkRequester);
						loader.setCallback(loadCallback);
						loader.setDataType(statsData.sportType);
						
						showDefaultProgress();
						// The loader captured here is started 500 ms later on loadHandler.
						loadHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								loader.loadData();
							}
						}, 500L);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return convertView;
		}

	}
	
	private StatsAdapter adapter;
	private int retryCount = 0;
	private int loadedWeeks = 0;
	private int loadingWeeks = 0;
}
