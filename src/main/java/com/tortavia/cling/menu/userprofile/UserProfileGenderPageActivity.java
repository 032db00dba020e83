/*
 * Lets the user pick a gender during profile setup by tapping a male or female icon. Each tap
 * updates both icons, the two radio buttons and the gender field of the profile object taken from
 * DeviceState. Next and Back both call savePreWriteUserProfile before moving on: Next goes to the
 * birthday page, and Back goes through the base class. Done leaves by one of two routes depending
 * on the wristOn flag.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

import app.model2.UserProfile;

public class UserProfileGenderPageActivity extends ClingNavigationActivity{

	private ImageView		femaleIcon;
	private ImageView		maleIcon;
	private RadioButton		femaleRadio;
	private RadioButton		maleRadio;
	private TextView		doneButton;
	private TextView 		nextButton;
	
	private String          logTag = "UserProfileGenderPageActivity";
	
	/**
	 * This object is fetched once in the constructor and edited in place by the icon taps below.
	 */
	private        UserProfile        userProfile;
	
	public UserProfileGenderPageActivity(){
		super();
		femaleIcon = null;
		maleIcon = null;
		femaleRadio = null;
		maleRadio = null;
		doneButton = null;
		nextButton = null;
		
		userProfile = DeviceState.getInstance().getHelper();
	}
	
	
	@Override
	protected void initNavBar() {
		
		this.navBar   = (NavigationBarView) findViewById(R.id.profile_gender_nav_bar_view);
		
	}

	
	@Override
	protected void handleBackKey(){
		
		// This is the same save call that Next makes, run before the back handling is passed to
		// the base class.
		ClingSharedPreferenceUtil.getInstance().savePreWriteUserProfile();
		
		LogUtil.logInfo(logTag, "genderpage showleft gender is "+userProfile.gender);
		
		super.handleBackKey();
	}
	
	
	@Override
	protected void onNetworkReady() {
		
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		needsNetwork = true;
		
		this.navBar.setNavTitle(R.string.profile_gender_title);
		
		LogUtil.logInfo(logTag, "gender Oncreate entered");
		
		//get UI
		femaleIcon = (ImageView)this.findViewById(R.id.female_icon);
		maleIcon = (ImageView)this.findViewById(R.id.male_icon);
		femaleRadio = (RadioButton)this.findViewById(R.id.radiobuttonFemale);
		maleRadio = (RadioButton)this.findViewById(R.id.radiobuttonMale);
		
		LogUtil.logInfo(logTag, "genderpage gender is "+userProfile.gender);
		
		doneButton = (TextView)this.findViewById(R.id.button_done);
		nextButton = (TextView)this.findViewById(R.id.button_next);
		doneButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// When wristOn is set, it is cleared, the stack is popped to STRING_NULL_ACTIVITY,
				// the main screen is opened and this page closed. Otherwise the stack is popped
				// back to UserProfileMainActivity. The right-slide animation runs on both routes.
				if(DeviceState.getInstance().wristOn){
					DeviceState.getInstance().wristOn = false;
					ClingApp.getInstance().popto(ClingApp.STRING_NULL_ACTIVITY);
					openActivity(MainCloudHealthActivity.class);
					closeActivity();
				}
				else
				{
					ClingApp.getInstance().popto("UserProfileMainActivity");
				}
				
				pageAnimateToRight();
			}
		});
		nextButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onIdle();
			}
		});
		
		//set gender icon/radio
		if(userProfile.gender == 1){ //1male,0,female
			maleIcon.setBackgroundResource(R.drawable.male_icon);
			femaleIcon.setBackgroundResource(R.drawable.female_icon_gray);
			femaleRadio.setChecked(false);
			maleRadio.setChecked(true);
		}
		else
		{
			maleIcon.setBackgroundResource(R.drawable.male_icon_gray);
			femaleIcon.setBackgroundResource(R.drawable.female_icon);
			femaleRadio.setChecked(true);
			maleRadio.setChecked(false);
		}
		
		//register funcs
		femaleIcon.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Each icon acts only when the other gender is selected, so tapping the already
				// chosen one changes nothing.
				if(userProfile.gender==1){

					maleIcon.setBackgroundResource(R.drawable.male_icon_gray);
					femaleIcon.setBackgroundResource(R.drawable.female_icon);
					//set current value
					userProfile.gender = 0;
					femaleRadio.setChecked(true);
					maleRadio.setChecked(false);
				}
			}
		});
		
		maleIcon.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if(userProfile.gender==0){
					maleIcon.setBackgroundResource(R.drawable.male_icon);
					femaleIcon.setBackgroundResource(R.drawable.female_icon_gray);
					//set current value
					userProfile.gender = 1;
					femaleRadio.setChecked(false);
					maleRadio.setChecked(true);
				}
			}
		});
	}
	
	@Override
	protected void onIdle() {
		//save profile data
		ClingSharedPreferenceUtil.getInstance().savePreWriteUserProfile();
		// Next routes here, and the save runs before the birthday page is opened.
		openActivity(UserProfileBirthdayPageActivity.class);

	}
	
	
	@Override
	protected void setActivityContentLayout() {
		// just set layout.
		setContentView(R.layout.activity_user_profile_gender);
	}
}
