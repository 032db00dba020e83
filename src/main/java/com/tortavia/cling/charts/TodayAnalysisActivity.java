/*
 * Shows the shared member profile (nickname, a gender icon, age and avatar) on a fixed background
 * and adds a TodayAnalysisTemperature view to a container. onCreate uses navBar and findViewById
 * right after super.onCreate, so the layout from setActivityContentLayout and the nav bar from
 * initNavBar must be in place by then. The avatar URL is stored in onCreate and loaded only when
 * onNetworkReady fires, with downloadListener handling the downloaded file.
 */
package com.tortavia.cling.charts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.MemberProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ImageLoader;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class TodayAnalysisActivity extends ClingFinalBaseActivity {
	
	protected static final String LOG_TAG = ChartsActivity.class
			.getSimpleName();	
	
	public int mActivityType = 0;
	public long mTimeType = 0;
	/**
	 * Current time in whole seconds, taken when the activity object is constructed.
	 */
	public long mTimeSelected = System.currentTimeMillis() / 1000;
	
	private TextView nameView = null;
	private RecyclingImageView imageView = null;
	private ImageView iconView = null;
	private TextView valueView = null;
	
	private String imageUrl;

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.act_todayanalysis_title_bar);
	}

	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onNetworkReady() {
		// The avatar is requested only once the network is ready and onCreate has set imageUrl.
		// imageUrl comes from the profile's avatar field.
		if (imageView != null && imageUrl != null)
		{
			loadImageCached(imageView, imageUrl, downloadListener, true, true);
		}
	}

	@Override
	protected void onNetworkDisconnected() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.enableTag(LOG_TAG);
		needsNetwork = true;
		navBar.setNavTitle(R.string.TodayChart);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.act_infoview_content);
    	layout.setBackgroundColor(Color.argb(255, 0, 59, 83));

		MemberProfile helper = DeviceState.getInstance().getSharedHelper();

		imageView = (RecyclingImageView) findViewById(R.id.spo2_today_avatar);
		imageUrl = helper.avatar;
		
		nameView = (TextView) findViewById(R.id.spo2_today_name);
		nameView.setText(helper.nickname);
		
		iconView = (ImageView) findViewById(R.id.spo2_today_icon);
		// Gender 1 shows the female icon, and every other value shows the male icon.
		if (helper.gender == 1) {
			iconView.setBackground(getResources().getDrawable(R.drawable.ling_female_icon));
		}
		else {
			iconView.setBackground(getResources().getDrawable(R.drawable.ling_male_icon));
		}
		
		int age = DateUtils.getAge(helper.birthday);

		valueView = (TextView) findViewById(R.id.spo2_today_value);
		// Appending "" makes a String. setText(int) would treat the age as a string resource id.
		valueView.setText(age + "");

		RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.today_analysis_container);
		// Added with the container's default layout params.
		TodayAnalysisTemperature chartView = new TodayAnalysisTemperature(this);
		containerLayout.addView(chartView);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.activity_todayanalysis);
	}
	
	/**
	 * For what 123, msg.obj must be a byte array holding an encoded image. decodeByteArray returns
	 * null if the bytes cannot be decoded, and setting a null bitmap clears the avatar.
	 */
	private Handler avatarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 123 ) {
				int length = ((byte[])msg.obj).length;
				Bitmap bitmap = BitmapFactory.decodeByteArray((byte[])msg.obj, 0, length);
				imageView.setImageBitmap(bitmap);
			}
		}
	};
	
	private ResponseListener downloadListener = new ResponseListener() {
		@Override
		public void onNetworkFailed(ServerRequest request, Object object) {
		}

		@Override
		public boolean onSimpleResponse(ServerRequest request, HttpResponse rsp) {

			return false;
		}

		@Override
		public void onFileDownloadResponse(ServerRequest request, Object object) {
			// Only URLs that ImageLoader reports as cacheable avatars are passed, with the
			// downloaded object, to createImageView.
			if (ImageLoader.isCacheableAvatar(request.url)) {
				createImageView(request.url, object);
			}
		}

		@Override
		public boolean onResponse(ServerRequest request, HashMap response) {
			return false;
		}

		@Override
		public void onResponse(ServerRequest request, String response) {
		}
	};
}
