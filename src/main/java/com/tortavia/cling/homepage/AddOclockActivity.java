/*
 * Lets the user pick a begin hour and an end hour, then stores one on-the-hour reminder for each
 * hour in that range, end included, wrapping past midnight when begin is later than end. When the
 * screen opens, loadReminders reads the stored o'clock reminders and rebuilds the range from their
 * hours to preset the two pickers. On save, onNavText2Clicked replaces every o'clock reminder,
 * records the range in shared preferences and, if the BLE service is bound, pushes the reminder
 * list to the device. The service is bound in onResume and unbound in onPause, so
 * communicatorService can be null during a save.
 */
package com.tortavia.cling.homepage;

import android.os.Bundle;
import android.widget.TimePicker;

import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.util.ArrayList;
import java.util.Collections;

import cling.db.DatabaseHelper;

@Deprecated
public class AddOclockActivity extends ClingBleBaseActivity {

	private String TAG = AddOclockActivity.class.getSimpleName();
	private TimePicker mBeginPicker = null;
	private TimePicker mEndPicker = null;
	private int mOclockBegin = 0;
	private int mOclockEnd = 0;
	/**
	 * Raw list returned by getRemindersByClock(true); entries are cast to
	 * PERIPHERAL_USER_REMINDER_CONTEXT and null entries are skipped.
	 */
	private ArrayList mArlyReminder = null;
	/**
	 * Hours of the stored o'clock alarms, gathered and sorted in loadReminders to work out the
	 * saved range.
	 */
	private ArrayList<Integer> mArrlyOclock = new ArrayList<>();
	
	@Override
	protected void onNavText2Clicked() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		mOclockBegin = mBeginPicker.getCurrentHour();
		mOclockEnd = mEndPicker.getCurrentHour();
		LogUtil.debug(TAG, "mOclockBegin: %d, mOclockEnd: %d", mOclockBegin,mOclockEnd);
		int i,j;
		// Stored o'clock reminders are cleared first, so hours outside the new range do not
		// remain; afterwards only the hours added below exist.
		db.deleteOclockReminders();
		// the range wraps past midnight
		if (mOclockBegin > mOclockEnd) {
			LogUtil.debug(TAG, "00 is in");
			// Example: begin 22, end 2 adds 22 and 23 in this loop and 0, 1 and 2 in the next,
			// five reminders in all.
			for (i= mOclockBegin; i<= 23; i++)
			{
				PERIPHERAL_USER_REMINDER_CONTEXT that = new PERIPHERAL_USER_REMINDER_CONTEXT();
				that.hour = i;
				that.minute = 0;
				that.name = "o'clock alarm";
				that.isOclockAlarm = true;
				db.addReminder(that);
			}
			for (j= 0; j<= mOclockEnd; j++)
			{
				PERIPHERAL_USER_REMINDER_CONTEXT that = new PERIPHERAL_USER_REMINDER_CONTEXT();
				that.hour = j;
				that.minute = 0;
				that.name = "o'clock alarm";
				that.isOclockAlarm = true;
				db.addReminder(that);
			}
		} 
		else { 
			LogUtil.debug(TAG, "01 is in");
			// Inclusive range: begin 8, end 10 adds 8, 9 and 10, and equal begin and end adds a
			// single reminder.
			for (i= mOclockBegin; i<= mOclockEnd; i++)
			{
				PERIPHERAL_USER_REMINDER_CONTEXT that = new PERIPHERAL_USER_REMINDER_CONTEXT();
				that.hour = i;
				that.minute = 0;
				that.name = "o'clock alarm";
				that.isOclockAlarm = true;
				db.addReminder(that);
			}

		}
		ClingSharedPreferenceUtil mSharedPrefUtil = ClingSharedPreferenceUtil.getInstance();
		// The begin and end hours are saved as chosen, so a wrapped range keeps begin greater than
		// end.
		mSharedPrefUtil.setOclockTimeRange(mOclockBegin, mOclockEnd);
		if(communicatorService != null){
			LogUtil.debug(TAG, "update user reminder info is in");
			// The reminder info is refreshed before it is sent, so the device receives the list as
			// just written.
			communicatorService.setPeripheralUserReminderInfo();
		    communicatorService.sendUserReminder();
		}else{
			LogUtil.debug(TAG, "mClingCommService == null");
		}
		closeActivity();
	}

	@Override
	protected void onNetworkReady() {
	}

	@Override
	protected void onServiceReady() {
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.AddOclockNavBar);
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.add_oclock_view);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		LogUtil.enableTag(TAG);

		initViews();

		loadReminders();

		// The listener is attached after loadReminders, so setting the preset hours does not run
		// it.
		mBeginPicker.setOnTimeChangedListener(mTimeChangedListener);
		mEndPicker.setOnTimeChangedListener(mTimeChangedListener);

	}

	private TimePicker.OnTimeChangedListener mTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hour, int minute) {
			// Minutes are pinned to 0 because each alarm sits on the hour. If the callback reports
			// minute 59, the hour is moved up by one.
			view.setCurrentMinute(0);
			if (minute == 59) {
				view.setCurrentHour(hour + 1);
			}
		}
	};

	@Override
	protected void onPause() {
		unbindBleService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindBleService();
	}

	protected void initViews() {
		navBar.setNavTitle(getString(R.string.oclock_setting));
		navBar.setNavRightText(R.string.save);
		navBar.setNavRightTextColor(getResources().getColor(R.color.cling_black_deep));
		mBeginPicker = (TimePicker) findViewById(R.id.oclock_begin);
		mBeginPicker.setIs24HourView(false);
		mBeginPicker.setDescendantFocusability(android.widget.DatePicker.FOCUS_BLOCK_DESCENDANTS);
		mEndPicker = (TimePicker) findViewById(R.id.oclock_end);
		mEndPicker.setIs24HourView(false);
		mEndPicker.setDescendantFocusability(android.widget.DatePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	protected void loadReminders() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		mArlyReminder = db.getRemindersByClock(true);
		// The pickers start at 0:00, which they keep when no o'clock reminder is stored.
		mBeginPicker.setCurrentHour(0);
		mBeginPicker.setCurrentMinute(0);
		mEndPicker.setCurrentHour(0);
		mEndPicker.setCurrentMinute(0);
		if (mArlyReminder == null) {
			LogUtil.debug(TAG, "mHashsetReminder  is null");
			return;
		}
		LogUtil.debug(TAG, "mHashsetReminder.size() is " + mArlyReminder.size());
		for (Object it : mArlyReminder) {
			PERIPHERAL_USER_REMINDER_CONTEXT dbit = (PERIPHERAL_USER_REMINDER_CONTEXT) it;
			if (dbit == null) {
				continue;
			}
			if (dbit.isOclockAlarm) {
				mArrlyOclock.add(dbit.hour);
				LogUtil.debug(TAG, "the oclock is " + dbit.hour);
			}
		}
		
		int i = 0 ;

		if(mArrlyOclock.size() > 0){
			Collections.sort(mArrlyOclock);  
			mOclockBegin = mArrlyOclock.get(0);
			mOclockEnd = mArrlyOclock.get(0);
			// derive the begin and end hour from the run of consecutive o'clock alarms
			while(i < mArrlyOclock.size()-1){
				// Example: sorted hours 0,1,2,22,23 break at i=2 because 2 and 22 are not
				// adjacent, giving begin 22 and end 2, the wrapped range. Hours 8,9,10 never break
				// and end with begin 8 and end 10. A single hour leaves begin and end equal.
				if(mArrlyOclock.get(i) != mArrlyOclock.get(i+1)-1){
					mOclockBegin = mArrlyOclock.get(i+1);
					mOclockEnd = mArrlyOclock.get(i);  
					break;
				}else{
					mOclockBegin = mArrlyOclock.get(0);
					mOclockEnd = mArrlyOclock.get(i+1);    
				}
				i++;
			}

			mBeginPicker.setCurrentHour(mOclockBegin);
			mBeginPicker.setCurrentMinute(0);

			mEndPicker.setCurrentHour(mOclockEnd);
			mEndPicker.setCurrentMinute(0);
		}
	}
}
