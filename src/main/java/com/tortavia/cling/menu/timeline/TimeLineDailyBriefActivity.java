/*
 * Shows one day's sport summaries as a striped table of rows, with arrows that move the shown
 * window a day back or forward. Start and end times are held in seconds. The constructor defaults
 * them to today so far, and intent extras may replace them in onCreate. Each change goes through
 * loadBriefs, which relabels the date, clears the table and adds one row per summary through
 * addBriefRow. When the network becomes ready, a sport download is requested for the same window.
 */
package com.tortavia.cling.menu.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import app.util2.ClingCommonUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;

import app.model2.SportSummary;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class TimeLineDailyBriefActivity extends ClingFinalBaseActivity{
	//---------------------------UI
	private TextView 		dateText;
	private ImageView		prevDayButton;
	private ImageView		nextDayButton;
	private ImageView 		calendarButton;
	
	private TableLayout     briefContainer;
	
	private String 			logTag = "TimeLineDailyBriefActivity";
	
	/**
	 * Both bounds are Unix seconds, not milliseconds: every DateUtils call here is given seconds,
	 * and a day is shifted as 86400.
	 */
	private long			endTime;
	private long			startTime;
	
	Set 					briefs;
	
	public TimeLineDailyBriefActivity() {
		super();
		dateText 				= null;
		prevDayButton 			= null;
		nextDayButton 			= null;
		calendarButton 			= null;
		
		briefContainer 	= null;
		// The default window runs from the start of today up to now; onCreate replaces both when
		// the intent carries extras.
		endTime    		= DateUtils.getNowMillis()/1000;
		startTime  		= DateUtils.getDayBeginSeconds(DateUtils.getNowMillis()/1000);
		
		briefs			= null;
	}

	@Override
	protected void initNavBar() 
	{
		// onCreate calls setNavTitle on navBar right after super.onCreate, so navBar must already
		// be set at that point.
		navBar = (NavigationBarView) findViewById(R.id.nav_bar_view);
	}
	
	
	protected void initViews(){
		
		dateText = (TextView)findViewById(R.id.daily_brief_date_text);
		prevDayButton = (ImageView)findViewById(R.id.left_arrow_icon);
		nextDayButton = (ImageView)findViewById(R.id.right_arrow_icon);
		calendarButton = (ImageView)findViewById(R.id.daily_brief_calendar_icon);
		
		briefContainer = (TableLayout)findViewById(R.id.list_brief_container);
	}
	
	/**
	 * Both bounds move by the same 86400 seconds, so the window keeps its length: today 00:00 to
	 * 14:30 becomes yesterday 00:00 to 14:30 after one left tap. Any other view id, the calendar
	 * icon included, falls through the switch.
	 */
	private  View.OnClickListener dayChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_arrow_icon:
				startTime -= 60*60*24;
				endTime -= 60*60*24;
				loadBriefs(startTime,endTime);
				break;
			case R.id.right_arrow_icon:
				startTime += 60*60*24;
				endTime += 60*60*24;
				loadBriefs(startTime,endTime);
				break;
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		LogUtil.enableTag(logTag);
		//generate title
		this.navBar.setNavTitle(R.string.daily_brief_nav_title);

		this.navBar.setNavRightImageSize(DisplayUtils.dpToPx(40.0f), DisplayUtils.dpToPx(40.0f));
		this.navBar.offsetNavRightView(DisplayUtils.dpToPx(20.0f));
		this.navBar.setNavRightImage(R.drawable.fresh_icon);

		
		initViews();
		
		//load Intent param
		Intent intent = this.getIntent();
		Bundle bunde = null;
		
		// With a bundle present, a missing key reads as 0, so both bounds are replaced whenever
		// any extras exist.
		if (intent != null) {
			bunde = intent.getExtras();
			if (bunde != null) {
				endTime = bunde.getLong("endtime");
				startTime = bunde.getLong("starttime");
			}

			LogUtil.logInfo(logTag,"Starttime is %d, Endtime is %d",startTime,endTime);
		}
		
		String starttimeinfo;
		
		// Only a start before the start of today shows a MM/dd date; a start of exactly 00:00
		// today or later shows the today string.
		if(startTime<DateUtils.getDayBeginSeconds(DateUtils.getNowMillis()/1000)){
			starttimeinfo = DateUtils.formatSeconds(startTime, new SimpleDateFormat("MM/dd",Locale.US));
		} else {
			starttimeinfo = this.getString(R.string.usrprofile_info_date_today);
		}
		dateText.setText(starttimeinfo);
		//load data
		loadBriefs(startTime,endTime);
		
		prevDayButton.setOnClickListener(dayChangeListener);
		nextDayButton.setOnClickListener(dayChangeListener);
		calendarButton.setOnClickListener(dayChangeListener);
	}

	
	//Launch network service and download sport data
	@Override
	protected void onNetworkReady() {
		// Nothing is requested until networkService exists. The rows come from getSportSummaries
		// in loadBriefs, not from dataCallback, whose handlers return false or do nothing.
		if(this.networkService == null) return;
		this.networkService.doSportsDatasBubbleDownload(startTime, endTime, dataCallback);
		
	}
	
	
	private ResponseListener dataCallback = new ResponseListener() {

		@Override
		public boolean onSimpleResponse(ServerRequest arequest, HttpResponse response) {
			return false;
		}

		@Override
		public boolean onResponse(ServerRequest arequest, HashMap ecgResult) {
			return false;
		}

		@Override
		public void onResponse(ServerRequest arequest, String imgUri) {

		}

		@Override
		public void onNetworkFailed(ServerRequest arequest, Object e) {

		}

		@Override
		public void onFileDownloadResponse(ServerRequest arequest, Object fileInfo) {

		}
		

	};
	
	private void loadBriefs(long starttime,long endtime)
	{
		boolean iswhite = true;
		// This uses the same label rule as onCreate, so the date follows the window after each
		// arrow tap.
		dateText.setText(starttime<DateUtils.getDayBeginSeconds(DateUtils.getNowMillis()/1000) ? DateUtils.formatSeconds(starttime, new SimpleDateFormat("MM/dd",Locale.US)) : this.getString(R.string.usrprofile_info_date_today));
		// Clearing first stops the previous day's rows from staying above the new ones.
		briefContainer.removeAllViews();
		// An empty or null result returns early, so the container is left empty.
		briefs = DisplayUtils.getSportSummaries(starttime, endtime,true);
		
		if(briefs == null||briefs.size() == 0)
		{
			return;
		}
		
		// The stripe flips for every entry, null ones included, so entries A, null, B all come out
		// white. Rows are appended in the set's iteration order.
		for (SportSummary brief : (Set<SportSummary>)briefs) {
			if(brief!=null)
				addBriefRow(brief,iswhite);
			iswhite=!iswhite;
		}
	}
	
	
	/**
	 * Inflates one row and colours it by the stripe flag. It writes the start time as HH:mm and
	 * sets the icon from the sport type. It then fills the description or summary by type before
	 * appending the row.
	 */
	protected void addBriefRow(SportSummary tam,boolean iswhite){
		final SportSummary mytam = tam;
		final boolean white = iswhite;
		LayoutInflater inflater = LayoutInflater.from(this);
		final View convertView = inflater.inflate(R.layout.time_line_brief_row, null);
		
		if(white){
			convertView.setBackgroundColor(this.getResources().getColor(R.color.white));
		}
		else{
			convertView.setBackgroundColor(this.getResources().getColor(R.color.timeline_background_gray));
		}
		
		String startinfo = DateUtils.formatSeconds(mytam.startTime, new SimpleDateFormat("HH:mm",Locale.US));
		
		//set text
		((TextView)(convertView.findViewById(R.id.activity_starttime))).setText(startinfo);
		//set icon
		ImageView icon = (ImageView)(convertView.findViewById(R.id.activity_icon));
		TextView description =(TextView)(convertView.findViewById(R.id.activity_describle));
		TextView summary = (TextView)(convertView.findViewById(R.id.activity_summary));
		
		icon.setBackgroundResource(ClingCommonUtil.getIconByIndex(mytam.sportType));
		
		switch(mytam.sportType){
			case 0:
			case 1:
			case 4:
			case 5:
				// type 0 shows its stored duration, the others the span from start to end
	        	long seconds = (mytam.sportType == 0) ? (long)mytam.totalSleepTime : (mytam.endTime-mytam.startTime);
	        	// Seconds split into whole hours and remaining minutes. 5400 s gives 1 and 30 and
	        	// the two-part span, while 2700 s gives 0 hours and only a 45-minute span.
	        	// Leftover seconds are dropped.
	        	long hours = seconds/3600;
	        	String hour = String.valueOf(hours);
	        	String minute = String.valueOf((seconds/60)%60);

	        	CharSequence mycharSequence;
	        	if(hours>0){
	        		mycharSequence = ClingCommonUtil.buildTwoSizeSpan(hour, this.getString(R.string.activity_tt_hr), 20, minute, this.getString(R.string.activity_tt_min), 20);
	        	} else {
	        		mycharSequence = ClingCommonUtil.buildSizedSpan(minute, this.getString(R.string.activity_tt_min), 20);
	        	}
	    		description.setText(mycharSequence);

				break;
			// Type 2 writes its comment into the summary view and type 3 into the description;
			// other types keep only the time and icon.
			case 2:
				LogUtil.logInfo(logTag, "tam.mstrActivityComment is "+mytam.activityComment);
				summary.setText(mytam.activityComment);
	    		break;
			case 3:
				description.setText(mytam.activityComment);
				break;
			default:
				break;
		}
		
		briefContainer.addView(convertView);
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.activity_time_line_brief);
	}
	
	
	@Override
	protected void onRefresh(){
		
	}
	
	 
}
