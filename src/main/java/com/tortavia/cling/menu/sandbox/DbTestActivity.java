/*
 * Turns two groups of five text fields into epoch-second timestamps and shows them.
 * onDbTestClicked reads the start group and then the end group through parseDateFields, which
 * joins the field texts in year, month, day, hour, minute order into a "%s/%s/%s %s:%s:0" string
 * and parses it with DateUtils.parseDateToSeconds.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.LogUtil;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.util.Locale;

public class DbTestActivity extends ClingFinalBaseActivity {

	/**
	 * Field order must follow the date pattern: year, month, day, hour, minute.
	 */
	int[] startFieldIds = { 2131304042, 2131304037, 2131304029,
			2131304033, 2131304035 };

	int[] endFieldIds = { 2131304041, 2131304036, 2131304028, 2131304032,
			2131304034 };

	@Override
	protected void initNavBar() {
		this.navBar = (NavigationBarView) this
				.findViewById(2131304038);
	}

	/**
	 * Returns 0 when the id array is null or empty, or when any failure occurs: a missing field,
	 * fewer than five ids, or a failed parse.
	 */
	long parseDateFields(int[] fieldIds) {
		EditText edittext = null;
		long timestamp = 0;

		try {

			if (fieldIds != null && fieldIds.length > 0) {
				int id = 0;
				String[] dateparts = new String[fieldIds.length];

				for (int i = 0; i < fieldIds.length; ++i) {
					id = fieldIds[i];
					edittext = (EditText) this.findViewById(id);
					dateparts[i] = edittext.getText().toString();
					LogUtil.logInfo(this.logTag, "got text value: %d: %s",
							i, dateparts[i]);
				}

				// {yyyy}/MM/dd HH:mm:ss
				String datestr = String.format(Locale.US,
						"%s/%s/%s %s:%s:0", dateparts[0], dateparts[1],
						dateparts[2], dateparts[3], dateparts[4]);

				timestamp = DateUtils.parseDateToSeconds(datestr);
				LogUtil.logInfo(this.logTag, "date: " + datestr
						+ ", timestamp:" + timestamp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return timestamp;
	}

	void showTimestamps(long startts, long endts) {
		TextView tv = null;
		tv = (TextView) this.findViewById(2131304040);
		tv.setText(String.valueOf(startts));

		tv = (TextView) this.findViewById(2131304031);
		tv.setText(String.valueOf(endts));
	}

	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(this.logTag);
		this.navBar.setNavTitle("DB Test");
	}

	public void onDbTestClicked(View button) {
		long startts = 0;
		long endts = 0;

		// Each group is parsed on its own, so a bad start group still lets the end group show its
		// value.
		startts = this.parseDateFields(startFieldIds);
		endts = this.parseDateFields(endFieldIds);
		this.showTimestamps(startts, endts);
	}

	@Override
	protected void setActivityContentLayout() {
		this.setContentView(2131492986);
	}

}
