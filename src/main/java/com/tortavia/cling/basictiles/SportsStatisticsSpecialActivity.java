/*
 * Shows a stats header above six identical placeholder rows for one sport type. On every resume it
 * requests weight data from a fixed start time up to now. onCreate reads the type and day from the
 * extras, snaps the day to its start, builds statsData and the header, then binds a SimpleAdapter
 * over the placeholder maps. responseListener only logs the weight replies and returns false for
 * every reply. The pull-load and pull-refresh hooks are enabled but only log.
 */
package com.tortavia.cling.basictiles;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.SimpleAdapter;

import app.util2.ClingCommonUtil;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.stats.cell.StatsCellData;
import app.util.DateUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.SportsStatsHeaderView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

public class SportsStatisticsSpecialActivity extends ClingFinalBaseActivity {
	
	private String tag = SportsStatisticsSpecialActivity.class.getSimpleName();
	
	private int sportType; 		
	private long dayTime;
	ArrayList placeholderList = new ArrayList();
	
	private void addStatsHeader() {
		SportsStatsHeaderView statsHeader = new SportsStatsHeaderView(this, null);
		// The East-8 offset is always applied here, and the header is drawn at once with
		// updateView.
		statsHeader.timestamp = statsData.timestamp + DateUtils.getOffsetFromEast8();
		statsHeader.sportType = statsData.sportType;
		statsHeader.updateView();

		listView.addHeaderView(statsHeader);
	}
	
	/**
	 * Skips the request when networkRequester is null. The range runs from a fixed start to the
	 * current second.
	 */
	private void requestWeightData() {
		if(networkRequester != null)
		{
			long now = DateUtils.getNowSeconds();
			networkRequester.requestWeightData(1553011200L, now, responseListener);
		}
			
	}
	private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onNetworkFailed(ServerRequest sr, Object data) {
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
			// Both recognised weight paths only log the reply map.
			if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/pagerweight")) {
				
				LogUtil.logInfo(tag, "jdoe onResponse data/pagerweight map is " + map.toString());
			}
			else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getweight")) {
				LogUtil.logInfo(tag, "jdoe onResponse data/getweight map is " + map.toString());
			}

			// Returns false for every URL, including the two that are logged.
			return false;
		}
	};

	private StatsCellData statsData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.enableTag(tag);
		

		
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setVerticalScrollBarEnabled(false);
		listView.setHorizontalScrollBarEnabled(false);
		
		// handle the arguments
		Intent i = getIntent();
		Bundle b = i.getExtras();

		sportType = b.getInt("sportType");
		dayTime = b.getLong("daytime");
		
		// No range check follows, so any sportType and day are accepted.
		dayTime = DateUtils.getDayBeginSeconds(dayTime);

		statsData = new StatsCellData();
		statsData.timestamp = dayTime;
		statsData.sportType = sportType;

		// customize action bar
		navBar.setNavTitle(ClingCommonUtil.getTextByIndex(statsData.sportType));

		LogUtil.logInfo(tag, "mSsh.mlDayBeginTime: %d, mSsh.mnSportType: %d", statsData.timestamp, statsData.sportType);
		
		addStatsHeader();
		// Adds the same map six times. SimpleAdapter binds its "tv" value to weight_list_tv in
		// each row.
		List list = new ArrayList();
		HashMap map = new HashMap();
		
		map.put("tv", "tv");
		list.add(map);
		list.add(map);
		list.add(map);
		list.add(map);
		list.add(map);
		list.add(map);
		

		
		SimpleAdapter simperAdapter = new SimpleAdapter(this, list, R.layout.view_weight_list_header, new String[]{"tv"}, new int[]{R.id.weight_list_tv});
		
		listView.setAdapter(simperAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		requestWeightData();
	}

	@Override
	protected void onLoadMore(boolean refresh) {
		LogUtil.logInfo(tag, "onLoadMoreItems is in");
		
	}

	@Override
	protected void onRefresh() {
		LogUtil.logInfo(tag, "onRefreshingView is in");
		
	}
}
