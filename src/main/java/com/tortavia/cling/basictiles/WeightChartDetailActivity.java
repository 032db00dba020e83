/*
 * Shows weight, or weight and fat when the launching intent's "weightfattype" extra is 1, as a
 * chart for a day, week, month or year around a chosen date. Each refresh first draws from records
 * stored through WeightRecordDao. Tab clicks and date picks then also ask the server for the same
 * range, and a successful reply is saved to the DAO, reloaded and redrawn on the UI thread. The
 * fields timeType and selectedTime are the shared state: the tab and date listeners change them,
 * and refreshTabs, loadRecords and drawChart read them. onCreate must run initViews before
 * onResume, since every refresh step uses the views it looks up.
 */
package com.tortavia.cling.basictiles;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.DatePickerFragment;
import com.tortavia.cling.charts.WeightFatChartView;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.gps.db.WeightRecordDao;

import app.model2.WeightData;

import app.net.ServerRequest;
import app.net.ResponseListener;

@SuppressWarnings("rawtypes")
public class WeightChartDetailActivity extends ClingBaseActivity {
	/**
	 * A value of 1 selects the weight-and-fat title and hint; any other value selects the
	 * weight-only ones.
	 */
	private int chartType = 0;
	/**
	 * 0 is day, 1 week, 2 month and 3 year. loadRecords treats unknown values as day, while
	 * refreshTabs then highlights no tab.
	 */
	private int timeType = 0;
	/**
	 * Unix seconds. The date picker always stores a day start, and every range is derived from
	 * this value.
	 */
	private long selectedTime = DateUtils.getTodayBeginSeconds();

	private TextView titleView = null;
	private TextView switchTypeButton = null;
	private TextView hintView = null;
	private TextView dayTab = null;
	private TextView weekTab = null;
	private TextView monthTab = null;
	private TextView yearTab = null;
	private TextView dateLabel = null;
	private RelativeLayout chartContainer = null;

	/**
	 * Holds the four time tabs in day, week, month, year order so refreshTabs can reset them
	 * together; the switch-type button is not in it.
	 */
	private ArrayList tabViews = new ArrayList();



	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		// These are listener fields, so the range persists between clicks; the switch-type branch
		// leaves them as the previous click set them.
		long beginTime;
		long endTime;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.action_switch_wfchart_detail_type:
					closeActivity();
					break;
				case R.id.tv_wfchart_timetype_day:
					timeType = 0;
					beginTime = DateUtils.getDayBeginSeconds(selectedTime);
					// One day minus a second keeps the end inclusive: a day starting at 0 ends at
					// 86399.
					endTime = beginTime + 24 * 60 * 60 - 1;
					break;
				case R.id.tv_wfchart_timetype_week:
					timeType = 1;
					beginTime = DateUtils.getSundayStartSeconds(selectedTime);
					// The week ends 604799 seconds after its start.
					endTime = beginTime + 7 * 24 * 60 * 60 - 1;
					break;
				case R.id.tv_wfchart_timetype_month:
					timeType = 2;
					beginTime = DateUtils.getMonthStartSeconds(selectedTime);
					// Uses the selected date's month length, so a 30-day month ends 2591999
					// seconds after its start.
					endTime = beginTime + DateUtils.getMonthDays(selectedTime)
							* 24 * 60 * 60 - 1;
					break;
				case R.id.tv_wfchart_timetype_year:
					timeType = 3;
					beginTime = DateUtils.getYearStartSeconds(selectedTime);
					endTime = DateUtils.getYearEndSeconds(selectedTime);
					break;
				default:
					break;
			}
			// Local records are drawn first so the chart updates at once; the server reply later
			// stores new data and redraws.
			refreshTabs();
			ArrayList arr = loadRecords();
			drawChart(arr);
			requestWeightData(beginTime, endTime);

		}

	};
	private View.OnClickListener datePickerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DatePickerFragment newFragment = new DatePickerFragment();
			// The fragment receives the current date and the listener through its fields before it
			// is shown.
			newFragment.selectedTime = selectedTime;
			newFragment.dateSetListener = dateSetListener;
			newFragment.show(getFragmentManager(), "sport charts datepicker");
		}
	};

	private ResponseListener weightCallback = new ResponseListener() {

		@Override
		public void onFileDownloadResponse(ServerRequest request, Object response) {

		}

		@Override
		public void onNetworkFailed(ServerRequest request, Object response) {
			// Progress is dismissed for any failed request, but the toast appears only for weight
			// requests.
			dismissProgressAsync();
			if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getweight")) {
				showToast(R.string.SUC_general_internetfail);
			}
		}

		@Override
		public void onResponse(ServerRequest request, String response) {

		}

		@Override
		public boolean onSimpleResponse(ServerRequest request,
										HttpResponse httpResponse) {
			return false;
		}

		@Override
		public boolean onResponse(ServerRequest request, HashMap map) {
			dismissProgressAsync();
			// Only replies to the weight endpoint are parsed and stored; for others this just
			// dismisses progress.
			if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getweight")) {
				LogUtil.logInfo(logTag, "onResponse data/getweight map is "
						+ map.toString());
				Map data = DisplayUtils.R0(map, "data");


				ArrayList<Map> arrMapWeights = DisplayUtils.K0(data, "weight");

				LogUtil.logInfo(logTag, "arrMapWeights.size is "
						+ arrMapWeights.size());
				// Each entry in the "weight" list becomes a WeightData saved to the DAO. An empty
				// list skips saving but still reloads and redraws.
				if (arrMapWeights.size() > 0) {
					Iterator itr = arrMapWeights.iterator();
					while (itr.hasNext()) {
						Map w = (Map) itr.next();
						WeightData wpm = new WeightData(w, 1);
						LogUtil.logInfo(logTag, "wpm is " + wpm.toString());
						WeightRecordDao.getInstance().saveRecord(wpm);
					}

				}
				ArrayList arr = loadRecords();
				final ArrayList records = arr;
				// drawChart changes views, so it is posted to the UI thread, while loadRecords
				// runs on the callback's own thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						drawChart(records);
					}
				});

			}
			return false;
		}
	};
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year,
							  int monthOfYear, int dayOfMonth) {
			LogUtil.logInfo(logTag, "select year:" + year + ";month:"
					+ (monthOfYear + 1) + ";day:" + dayOfMonth);
			Calendar calendar = Calendar.getInstance();
			// set leaves the current hour, minute and second in place, so the value is cut back to
			// the day start below.
			calendar.set(year, monthOfYear, dayOfMonth);
			long t = calendar.getTimeInMillis() / 1000;
			selectedTime = DateUtils.getDayBeginSeconds(t);
			updateDateLabel();
			// Picking a date always switches back to the day view and fetches only that day.
			timeType = 0;
			refreshTabs();
			ArrayList arr = loadRecords();
			final ArrayList records = arr;
			drawChart(records);
			long beginTime = DateUtils.getDayBeginSeconds(selectedTime);
			long endTime = beginTime + 24 * 60 * 60 - 1;
			requestWeightData(beginTime, endTime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt gives 0 when the key is missing, which selects the weight-only chart.
		chartType = bundle.getInt("weightfattype");
		setContentView(R.layout.weightchart_detail_layout);
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume and redraws from local data only; no server request is made here.
		refreshAll();
	}

	private void initViews() {
		// get views
		titleView = (TextView) findViewById(R.id.tv_action_bar_title);
		switchTypeButton = (TextView) findViewById(R.id.action_switch_wfchart_detail_type);
		hintView = (TextView) findViewById(R.id.tv_detailwfchart_hint);
		dayTab = (TextView) findViewById(R.id.tv_wfchart_timetype_day);
		weekTab = (TextView) findViewById(R.id.tv_wfchart_timetype_week);
		monthTab = (TextView) findViewById(R.id.tv_wfchart_timetype_month);
		yearTab = (TextView) findViewById(R.id.tv_wfchart_timetype_year);
		dateLabel = (TextView) findViewById(R.id.tv_wfchart_date);
		// add tabs to tab array
		tabViews.add(dayTab);
		tabViews.add(weekTab);
		tabViews.add(monthTab);
		tabViews.add(yearTab);

		chartContainer = (RelativeLayout) findViewById(R.id.chartlayout_weightchart_detail);
	}

	/**
	 * Setting a listener again replaces the earlier one, so repeated calls from onResume don't
	 * stack handlers.
	 */
	private void refreshAll() {
		refreshTitle();
		bindTypeListener();
		refreshTabs();
		bindTabListeners();
		updateDateLabel();
		bindDateLabelListener();
		ArrayList arr = loadRecords();
		drawChart(arr);
	}

	private void updateDateLabel() {
		String dateStr = String.format(Locale.US, "%s",
				DateUtils.formatDate(selectedTime));
		dateLabel.setText(dateStr);
	}

	private void bindDateLabelListener() {
		dateLabel.setOnClickListener(datePickerClickListener);
	}

	private void refreshTitle() {
		if (chartType == 1) {
			titleView.setText(R.string.FW_general_weight_fat);
			hintView.setText(R.string.FW_finess_cling2_bmi);
		}
		else {
			titleView.setText(R.string.FW_general_weight);
			if (ClingCommonUtil.isMetricUnit()) {
				hintView.setText(R.string.FW_finess_cling2_wm);
			} else {
				hintView.setText(R.string.FW_finess_cling2_ibs);
			}
		}
	}

	/**
	 * Every tab is first painted unselected, then the tab matching timeType gets the blue
	 * background with the disabled colour as its text.
	 */
	private void refreshTabs() {
		Iterator itr = tabViews.iterator();
		TextView tab = null;
		while (itr.hasNext()) {
			tab = (TextView) itr.next();
			tab.setBackgroundColor(getResources().getColor(
					R.color.color_clingblue_disabled));
			tab.setTextColor(getResources().getColor(com.tortavia.cling.R.color.ColorFont2));
		}

		switch (timeType) {
			case 0:
				dayTab.setBackgroundColor(getResources().getColor(
						R.color.color_clingblue));
				dayTab.setTextColor(getResources().getColor(
						R.color.color_clingblue_disabled));
				break;
			case 1:
				weekTab.setBackgroundColor(getResources().getColor(
						R.color.color_clingblue));
				weekTab.setTextColor(getResources().getColor(
						R.color.color_clingblue_disabled));
				break;
			case 2:
				monthTab.setBackgroundColor(getResources().getColor(
						R.color.color_clingblue));
				monthTab.setTextColor(getResources().getColor(
						R.color.color_clingblue_disabled));
				break;
			case 3:
				yearTab.setBackgroundColor(getResources().getColor(
						R.color.color_clingblue));
				yearTab.setTextColor(getResources().getColor(
						R.color.color_clingblue_disabled));
				break;
			default:
				break;
		}
	}

	private void bindTypeListener() {
		// Shares tabClickListener with the tabs; that listener's branch for this id closes the
		// activity.
		switchTypeButton.setOnClickListener(tabClickListener);
	}

	private void bindTabListeners() {
		dayTab.setOnClickListener(tabClickListener);
		weekTab.setOnClickListener(tabClickListener);
		monthTab.setOnClickListener(tabClickListener);
		yearTab.setOnClickListener(tabClickListener);
	}

	@SuppressWarnings("unchecked")
	private ArrayList loadRecords() {
		long beginTime = 0;
		long endTime = 0;

		switch (timeType) {
			case 0:
			default:
				beginTime = DateUtils.getDayBeginSeconds(selectedTime);
				endTime = beginTime + 24 * 60 * 60 - 1;
				ArrayList arr = WeightRecordDao.getInstance().getRecordsBetween(beginTime, endTime);
				return arr;
			case 1:
				beginTime = DateUtils.getSundayStartSeconds(selectedTime);
				ArrayList<WeightData> records = new ArrayList<WeightData>();
				for (int i = 0; i < 7; i++) {
					// Day i spans beginTime + i*86400 up to one second before the next day; for i
					// = 2 that is 172800 to 259199 past the week start.
					ArrayList<WeightData> arrHealthData = WeightRecordDao.getInstance().getRecordsBetween(beginTime + i * 24 * 60 * 60, beginTime + i * 24 * 60 * 60 + 24 * 60 * 60 - 1);
					if (arrHealthData != null && arrHealthData.size() > 0) {
						records.add(arrHealthData.get(arrHealthData.size() - 1));
					}
				}
				return records;
			case 2:
				ArrayList<WeightData> records2 = new ArrayList<WeightData>();

				int monthDayCount = DateUtils.getMonthDays(selectedTime);
				beginTime = DateUtils.getMonthStartSeconds(selectedTime);
				endTime = beginTime + 24 * 60 * 60 - 1;
				for (int i = 0; i < monthDayCount; i++) {
					ArrayList<WeightData> arrHealthData = WeightRecordDao.getInstance().getRecordsBetween(beginTime + i * 24 * 60 * 60, endTime + i * 24 * 60 * 60);
					if (arrHealthData != null && arrHealthData.size() > 0)
						records2.add(arrHealthData.get(arrHealthData.size() - 1));
				}
				return records2;


			case 3:
				ArrayList<WeightData> records3 = new ArrayList<WeightData>();
				beginTime = DateUtils.getYearStartSeconds(selectedTime);
				// The first window is a fixed 31 days; later windows use each month's own length.
				endTime = beginTime + 31 * 24 * 3600 - 1;

				for (int i = 0; i < 12; i++) {
					ArrayList<WeightData> arrHealthData = WeightRecordDao.getInstance().getRecordsBetween(beginTime, endTime);
					if (arrHealthData != null && arrHealthData.size() > 0) {
						records3.add(arrHealthData.get(arrHealthData.size() - 1));
					}
					// Adding the month's length to its start steps past that month, and
					// getMonthStartSeconds aligns the result. The end is that start plus the new
					// month's length minus 1, so a 30-day month ends 2591999 seconds after it
					// begins.
					beginTime = DateUtils.getMonthStartSeconds(beginTime + DateUtils.getMonthDays(beginTime) * 24 * 3600);
					endTime = DateUtils.getMonthDays(beginTime) * 24 * 3600 + beginTime - 1;
				}
				return records3;
		}

	}

	private void drawChart(final ArrayList records) {
		// Clears the old chart at once; the new one is built only on the next layout pass.
		chartContainer.removeAllViews();


		ViewTreeObserver vto = this.chartContainer.getViewTreeObserver();
		// The chart is created inside a global layout callback after the container has been laid
		// out. The listener removes itself, so it runs once and adds one chart view per drawChart
		// call.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				WeightFatChartView chartView = new WeightFatChartView(
						WeightChartDetailActivity.this, null);
				chartView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				chartContainer.addView(chartView);
				int chartH = DisplayUtils.H(15);
				int chartV = DisplayUtils.H(15);
				chartView.setChartType(chartType);
				// chartType and timeType are read when the callback runs, not when drawChart was
				// called.
				chartView.setTimeType(timeType);
				chartView.drawChart(chartH, chartV, records, 0);
				chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

		});
	}

	private void requestWeightData(long beginTime, long endTime) {
		// weightCallback dismisses this progress on either a reply or a network failure.
		showDefaultProgress();
		if (networkRequester != null)
			networkRequester.requestWeightData(beginTime, endTime, weightCallback);
	}

}
