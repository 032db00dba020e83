/*
 * Creates or edits one reminder made of a time, a name and a seven-bit weekday mask, stores it in
 * the local database and, if the BLE service is bound, pushes the reminder list to the device.
 * onCreate builds the views first. readIntent then loads an existing reminder from the intent
 * extras and, in edit mode, deletes its stored copy so that saving can add the changed one. The
 * original values are kept so onTipsNegative can re-add the unchanged reminder when the user
 * declines to save. onTipsPositive, the save button and the nav-bar text all go through
 * saveReminder.
 */
package com.tortavia.cling.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import cling.db.DatabaseHelper;

public class AddReminderActivity extends ClingBleBaseActivity {

	private String TAG = AddReminderActivity.class.getSimpleName();
	private EditText nameEditText = null;
	private Button saveButton = null;
	private ReminderSelectWeekdayView weekdaySelector = null;
	private TimePicker timePicker = null;
	private boolean isEdit = false;

	/**
	 * Values as received from the intent. They stay 0 or null for a new reminder, and
	 * onTipsNegative and selectExistingWeekdays rely on them.
	 */
	private String originalName = null;
	private int originalHour = 0;
	private int originalMinute = 0;
	private int originalWeekday = 0;

	private String name = null;
	private int hour = 0;
	private int minute = 0;
	/**
	 * One bit per weekday from 0x01 to 0x40. The default 0x7F selects all seven days, and 0 means
	 * no day is chosen.
	 */
	private int weekdays = (0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40);
	private boolean isEnabled = true;

	private void saveReminder() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		if(weekdaySelector != null)
		{
			// When the selector exists, its current bits replace the field value before checking.
			weekdays = weekdaySelector.getWeekdayBits();	
		}
		// An empty mask stores nothing and leaves the activity open after the toast.
		if (weekdays == 0) {
			showToast(getString(R.string.month_tip));
			return;
		}
		PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
		reminder.hour = timePicker.getCurrentHour();
		reminder.minute = timePicker.getCurrentMinute();
		reminder.weekday = weekdays;
		// This local name hides the field, so the field keeps the intent value that onTipsNegative
		// restores.
		String name = null;
		if (nameEditText.getText() != null && nameEditText.getText().toString().length() > 0) {
			name = nameEditText.getText().toString();
		} else {
			name = getString(R.string.default_reminder_name);
		}
		reminder.name = name;		
		// Daily repeat is set only when all seven bits are set; for example 0x7F is daily and 0x3E
		// is not.
		if ((weekdays & (0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40)) == (0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40)) {
			reminder.bRepeatDaily = true;
		} else {
			reminder.bRepeatDaily = false;
		}
		reminder.isOclockAlarm = false;
		reminder.isEnable = isEnabled;
		db.addReminder(reminder);
		if(communicatorService != null){
			LogUtil.debug(TAG, "update user reminder info is in");
			communicatorService.setPeripheralUserReminderInfo();
		    communicatorService.sendUserReminder();
		}
		closeActivity();
	}

	private View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveReminder();
		}

	};

	@Override
	protected void handleBackKey() {
		// When no weekday is selected, back leaves through cancelAndExit instead of the base
		// handling.
		if (weekdays == 0) {
			cancelAndExit();
		} else {
			super.handleBackKey();
		}
		navBar.setNavLeftClickable(true);

	};

	@Override
	protected void onTipsNegative() {

		DatabaseHelper db = DatabaseHelper.getInstance();
		// originalWeekday is set only in readIntent, so a new reminder is never re-added here. The
		// hour, minute and name fields still hold the intent values, which rebuilds the entry
		// deleted in edit mode.
		if (originalWeekday != 0) {
			PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
			reminder.hour = hour;
			reminder.minute = minute;
			reminder.weekday = originalWeekday;
			reminder.name = name;
			if ((originalWeekday & (0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40)) == (0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40)) {
				reminder.bRepeatDaily = true;
			} else {
				reminder.bRepeatDaily = false;
			}
			reminder.isOclockAlarm = false;
			reminder.isEnable = isEnabled;
			db.addReminder(reminder);
		}

	}

	@Override
	protected void onTipsPositive() {
		 saveReminder();
	}

	@Override
	protected void onNetworkReady() {
	}

	@Override
	protected void onServiceReady() {

	}

	@Override
	protected void onNavText2Clicked() {
		saveReminder();
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.AddReminderNavBar);
	}

	protected void initViews() {
		navBar.setNavTitle(getString(R.string.add_reminder));
		navBar.setNavRightText(2131824901);
		navBar.setNavRightTextColor(getResources().getColor(R.color.cling_black_deep));
		// This package swaps in its own color for the right-hand text.
		if(ClingCommonUtil.isGeheatPackage()){
			navBar.setNavRightTextColor(getResources().getColor(R.color.geheat_new_background));
		}
		navBar.setNavRightClickable(true);
		timePicker = (TimePicker) findViewById(R.id.reminder_timePicker);
		nameEditText = (EditText) findViewById(R.id.reminder_name);
		saveButton = (Button)findViewById(R.id.set_save_button);
		weekdaySelector = (ReminderSelectWeekdayView)findViewById(R.id.select_reminder_weekday);
		
		timePicker.setDescendantFocusability(android.widget.DatePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Any time change marks the screen as edited for the base activity.
				setContentChanged(true);
			}
		});
		nameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setContentChanged(true);
			}
		});
		
		weekdaySelector.setWeekdayCtrlOnClickListener(new ReminderSelectWeekdayView.WeekdayListener() {
			
			@Override
			public void onWeekdaysChanged() {
				
					setContentChanged(true);
					// The field is kept in step with the selector so handleBackKey sees the
					// current mask.
					weekdays = weekdaySelector.getWeekdayBits();	
			}
		});
	}

	protected void readIntent(Intent intent) {
		// Each of the six extras is read by key and cast directly to its type.
		name = (String) intent.getExtras().get("name");
		originalName = name;
		hour = (int) intent.getExtras().get("hour");
		originalHour = hour;
		minute = (int) intent.getExtras().get("minute");
		originalMinute = minute;
		weekdays = (int) intent.getExtras().get("weekday");
		originalWeekday = weekdays;
		isEnabled = (boolean) intent.getExtras().get("isEnable");
		isEdit =  (boolean) intent.getExtras().get("isEdit");

		// These writes need the views that initViews has already looked up.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		nameEditText.setText(name);
		// the edited entry is removed here and stored again on save or discard
		if(isEdit)
		{
			PERIPHERAL_USER_REMINDER_CONTEXT curItem = new PERIPHERAL_USER_REMINDER_CONTEXT();
			curItem.hour = hour;
			curItem.minute = minute;
			curItem.weekday = weekdays;
			curItem.isEnable = isEnabled;
			DatabaseHelper db = DatabaseHelper.getInstance();
			// The lookup object carries hour, minute, weekday and enabled state, but no name.
			db.deleteReminder(curItem);
		}
	}

	private void selectExistingWeekdays()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Passing false asks for the reminders that are not o'clock alarms.
		ArrayList mArrayListAllReminder = db.getRemindersByClock(false);
		if(mArrayListAllReminder != null ){
			Iterator it = mArrayListAllReminder.iterator();
			PERIPHERAL_USER_REMINDER_CONTEXT dbit;
			while(it.hasNext()) {
				dbit = (PERIPHERAL_USER_REMINDER_CONTEXT) it.next();
				// The first reminder at the original hour and minute supplies the mask. With no
				// match, weekdays keeps its current value: all seven days for a new reminder, or
				// the intent's mask.
				if(dbit.hour == originalHour &&dbit.minute== originalMinute){
					weekdays = dbit.weekday;
					break;
				}
			}
		}
		
		weekdaySelector.setWeekdayBits(this.weekdays);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.enableTag(TAG);
		// initViews must run before readIntent, which fills the picker and the name field.
		initViews();
		Intent intent = getIntent();
		if (intent != null && getIntent().getExtras() != null) {
			readIntent(intent);
		}
		// Without weekday support the selector is hidden and no stored mask is looked up.
		if(!DisplayUtils.isWeekdayReminderSupported()){
			weekdaySelector.setVisibility(View.GONE);
		}else{
			weekdaySelector.setVisibility(View.VISIBLE);
			selectExistingWeekdays();
		}
		saveButton.setOnClickListener(saveClickListener);
	}

	@Override
	protected void onPause() {
		// Unbinding here leaves communicatorService possibly null until onResume binds it again.
		unbindBleService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindBleService();
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.add_reminder_view);
	}
}
