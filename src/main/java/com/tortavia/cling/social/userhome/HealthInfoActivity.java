/*
 * Shows today's totals for one user, whose id comes from the "userid" intent extra. onCreate binds
 * the six metric tiles and reads that id, and onNetworkReady requests page 1 of 15 statistics.
 * When the statistic-list reply arrives, callback reads data.todaytotal into a HealthRecord and
 * showTodayTotal fills the tiles on the UI thread. A value of exactly -1 switches a tile to the
 * empty background and icon. Failures are only logged.
 */
package com.tortavia.cling.social.userhome;

import app.model2.HealthRecord;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.LogUtil;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/** 
* @ClassName:HealthInfoActivity.java
* @Description: 用于显示用户的健康  body statements
*/
@Deprecated
public class HealthInfoActivity extends ClingFinalBaseActivity {
    private String tag = "HealthInfoActivity";

    /**
     * Stays -1 unless the intent carries extras; onNetworkReady sends whatever value it holds.
     */
    private int userId = -1;    // the user id  of the current page
    
    /**
     * Metric tiles whose background changes to the empty state when their value is -1.
     */
    RelativeLayout sleepLayout =null;
    RelativeLayout stepLayout = null;
    RelativeLayout calLayout = null;
    RelativeLayout tempLayout = null;
    RelativeLayout heartRateLayout = null;
    RelativeLayout distLayout = null;
  

    /**
     * Icons replaced with an empty-state image when their metric is -1.
     */
    ImageView sleepIcon= null;
    ImageView stepIcon = null ;
    ImageView calIcon = null;
    ImageView tempIcon = null;
    ImageView heartRateIcon = null;
    ImageView distIcon = null;

    
    
    /**
     * Text fields filled only when the matching metric is not -1.
     */
    TextView sleepValue= null;
    TextView stepValue = null;
    TextView calValue= null;
    TextView distValue = null;
    TextView tempValue = null;
    TextView heartRateValue = null;
    
    private boolean loadingFirst = true;
    
    
    /**
     * Looks up every tile in activity_health_info. onCreate calls it after super.onCreate, and
     * showTodayTotal uses all of these fields without null checks.
     */
    private void bindViews(){    	
    	//layout section
    	sleepLayout = (RelativeLayout)findViewById(R.id.sleepLayout);
    	stepLayout = (RelativeLayout) findViewById(R.id.stepLayout);
    	calLayout = (RelativeLayout) findViewById(R.id.calorieLayout);
    	tempLayout = (RelativeLayout)findViewById(R.id.tempLayout);
    	heartRateLayout = (RelativeLayout) findViewById(R.id.heartRateLayout);
    	distLayout = (RelativeLayout)findViewById(R.id.distanceLayout);    
    	    	    	
    	
    	//icon section
    	
    	sleepIcon=(ImageView)findViewById(R.id.sleepImage);
    	stepIcon =(ImageView) findViewById(R.id.stepImage);
    	calIcon =(ImageView)findViewById(R.id.calorieImage);
    	tempIcon = (ImageView)findViewById(R.id.tempImage);
    	heartRateIcon = (ImageView)findViewById(R.id.hearrateImage);
    	distIcon =(ImageView)findViewById(R.id.distanceImage);
  
    	
      //value section 
    	sleepValue=(TextView)findViewById(R.id.sleepValue);
    	stepValue = (TextView) findViewById(R.id.stepValue);
    	calValue=(TextView)findViewById(R.id.caloriesValue);
    	distValue =(TextView)findViewById(R.id.distanceValue);
    	heartRateValue =(TextView)findViewById(R.id.heartValue);
    	tempValue = (TextView)findViewById(R.id.tempValue);
    }
    
    /**
     * Only statistic-list replies with a non-null body are handled; every other reply and every
     * failure only logs.
     */
    private ResponseListener	callback	= new ResponseListener() {

		@Override
		public void onFileDownloadResponse(ServerRequest req, Object response) {
		}

		@Override
		public void onNetworkFailed(ServerRequest req, Object response) {
			LogUtil.logInfo(tag, "onNetworkFailed is in ");
		}

		@Override
		public boolean onResponse(ServerRequest req, HashMap response) {
			LogUtil.logInfo(tag, "onResponse is in ");
			if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/statistic/list?access_token")
					&& response != null) {
				Map _map = response;
				if (_map!=null){
					// Walks response, then "data", then "todaytotal"; a missing "data" stops here
					// without updating the screen.
					_map = (Map)_map.get("data");
					if (_map!=null){
						_map = (Map) _map.get("todaytotal");
						HealthRecord summary = new HealthRecord(_map);
						showTodayTotal(summary);
			  
					}
				}
				
			}
			return false;
		}

		@Override
		public boolean onSimpleResponse(ServerRequest req, HttpResponse response) {
			return false;
		}

		@Override
		public void onResponse(ServerRequest req, String imgFile) {

		}

	};

    
    
    /**
     * Posts the update to the UI thread because the reply may arrive on another thread. Each
     * metric is handled on its own: -1 means no data, and any other value, including other
     * negatives, is shown as is.
     */
    private void showTodayTotal(final HealthRecord summary){
    	
		runOnUiThread(new Runnable() {
						
			@Override
			public void run() {
				//SLEEP Data
				if (summary.sleepTotal == -1){
					sleepLayout.setBackgroundResource(R.drawable.activity_background_empty);
					sleepIcon.setImageResource(R.drawable.cling_icon12);					
				}else {
					int hours = (summary.sleepTotal/60);
					int minute = (hours%60);
					hours = hours/60;
					sleepValue.setText(String.format(Locale.US, "%d:%d", hours,minute));
				}
				
				//Step Data
				if (summary.stepTotal == -1){
					stepLayout.setBackgroundResource(R.drawable.activity_background_empty);
					stepIcon.setImageResource(R.drawable.cling_icon16);					
				}else {
					stepValue.setText(String.valueOf(summary.stepTotal));
				}
				
				//Cal data 
				if (summary.caloriesTotal== -1){
					calLayout.setBackgroundResource(R.drawable.activity_background_empty);
					calIcon.setImageResource(R.drawable.cling_icon7);					
				}else {
					calValue.setText(String.valueOf(summary.caloriesTotal));
				}
				
				//Distance Data
				
				if (summary.distanceTotal== -1){
					distLayout.setBackgroundResource(R.drawable.activity_background_empty);
					distIcon.setImageResource(R.drawable.cling_icon2);					
				}else {
					distValue.setText(String.valueOf(summary.distanceTotal));
				}
				
		
				//Temp Data
				
				if (summary.skinTemperature== -1){
					tempLayout.setBackgroundResource(R.drawable.activity_background_empty);
					tempIcon.setImageResource(R.drawable.cling_icon20);					
				}else {
					// Locale.US keeps a dot as the decimal separator, so 36.55 or so shows as one
					// decimal place, for example "36.6".
					tempValue.setText(String.format(Locale.US, "%.1f", summary.skinTemperature));
				}									
				
				//Heart Rate
				if (summary.heartRate== -1){
					heartRateLayout.setBackgroundResource(R.drawable.activity_background_empty);
					heartRateIcon.setImageResource(R.drawable.cling_icon5);					
				}else {
					heartRateValue.setText(String.valueOf(summary.heartRate));
				}	
				
				
			}
		});  	
    
    }
	

    
 
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nav_bar);
    }

    /**
     * Pull-to-refresh does nothing on this screen.
     */
    @Override
    protected void onRefresh() {

    }

  
 
    @Override
    protected void onNetworkReady() {
        // Always asks for page 1 with 15 items; only the todaytotal part of the reply is used.
        networkRequester.requestStatistics(userId, 1, 15, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);
        navBar.setNavTitle(R.string.cling_health_info_activity_title);
        bindViews();
        
        // Get the intent
        Intent _intent = getIntent();
        if (_intent != null) {
            Bundle _bd = _intent.getExtras();
            if (_bd != null) {
            	// Bundle.getInt returns 0 when the key is absent, so extras without "userid" give
            	// id 0 rather than -1.
            	userId = _bd.getInt("userid");
                LogUtil.logInfo(tag,"mnUserId is "+userId);
            }
        }
          

        

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_health_info);
    }
    
}
