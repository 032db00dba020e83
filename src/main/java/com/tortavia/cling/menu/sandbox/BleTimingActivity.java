/*
 * Measures the BLE write delays reported by the service and shows them as a rolling log, with
 * minimum, maximum, average, total time and rate. The test button sends a chosen number of
 * commands. Each reply comes back through responseCallback, which updates the statistics, appends
 * a LogEntry to logEntries (at most 1000 kept) and calls sendRefresh. sendRefresh sends the
 * handler at most one message per 100 ms. The handler redraws the list and the statistics, then
 * schedules refreshRunnable 200 ms later so replies skipped by that limit still appear. onResume
 * and onPause switch the shared DeviceState.measureWriteDelay flag on and off. Other buttons
 * change the simulation mode, clear the log or disconnect the device.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingBleService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BleTimingActivity extends ClingBleBaseActivity implements View.OnTouchListener {

	/**
	 * One log line; valueMs is the measured delay in milliseconds, or -1 for the seeded "Log
	 * start" line, so it never gets a min or max marker.
	 */
	private class LogEntry {
		public double valueMs;
		public String text;
	};
	/**
	 * Static, so the refresh limit is shared by all instances of this activity.
	 */
	static long lastRefreshTime = 0;

	private String tag = BleTimingActivity.class.getSimpleName();
	private SimpleAdapter adapter = null;

	private String[] rowKeys = { "index", "content", "imgsrc" };
	private int[] rowViewIds = { 2131305402, 2131305401,
			2131305400 };

	private ArrayList rows = null;
	private ArrayList logEntries = null;

	/**
	 * firstResponseTime at -1 means no reply yet. The minimum starts at Double.MAX_VALUE and the
	 * maximum at Double.MIN_VALUE as sentinels that any recorded positive delay replaces; the show
	 * methods print the sentinels as 0.
	 */
	private long firstResponseTime = -1;
	private double minResponseTime = Double.MAX_VALUE;
	private double maxResponseTime = Double.MIN_VALUE;
	private double totalTime = 0;
	private double sumResponseTime = 0;
	private double avgResponseTime = 0;
	private int responseCount = 0;
	private int logCount = 0;

	private final int fastMode = 1;
	private final int slowMode = 2;

	// update UI
	private final int refreshWhat = 100;
	private Handler refreshHandler = null;

	private void resetStats() {
		minResponseTime = Double.MAX_VALUE;
		maxResponseTime = Double.MIN_VALUE;
		totalTime = 0;
		sumResponseTime = 0;
		avgResponseTime = 0;
		responseCount = 0;
		firstResponseTime = -1;
	}

	/**
	 * Drops messages that come within 100 ms of the last one sent, e.g. replies at 0, 50 and 120
	 * ms post only two messages. The 200 ms delayed refresh scheduled by the handler then picks up
	 * the one that was skipped.
	 */
	private void sendRefresh(int refreshwhat) {
		long currenttime = DateUtils.getNowMillis();
		if (currenttime - lastRefreshTime > 100) {
			this.refreshHandler.sendMessage(this.refreshHandler
					.obtainMessage(refreshwhat));
			lastRefreshTime = currenttime;
		}
	}

	private void showAvgRate(double rate) {
		TextView textview = (TextView) this
				.findViewById(2131304069);
		textview.setText(String.format(Locale.US, "Avg: %.1f times/s", rate));
	}

	private void showAvgTime(double avgi) {
		TextView transview = (TextView) this
				.findViewById(2131304068);
		// Delays are kept in milliseconds and shown in seconds, e.g. 1234 ms gives "avg: 1.234s".
		transview.setText(String.format(Locale.US, "avg: %.3fs", avgi / 1000));
	}

	private void showMaxTime(double maxi) {
		TextView textview = (TextView) this
				.findViewById(2131304070);
		if (maxi <= Double.MIN_VALUE)
			maxi = 0;
		textview.setText(String.format(Locale.US, "max: %.3fs", maxi / 1000));
	}

	private void showMinTime(double mini) {
		TextView textview = (TextView) this
				.findViewById(2131304071);
		if (mini >= Double.MAX_VALUE)
			mini = 0;
		textview.setText(String.format(Locale.US, "min: %.3fs", mini / 1000));
	}

	private void showTotalTime(double totalvalue) {
		TextView textview = (TextView) this
				.findViewById(2131304073);
		textview.setText(String.format(Locale.US, "Total: %.3fs",
				totalvalue / 1000));
	}

	private void refreshList() {
		this.buildRows();

		if (this.adapter == null) {
			this.adapter = new SimpleAdapter(this, this.rows,
					2131493443, this.rowKeys, this.rowViewIds);
			this.listView.setAdapter(this.adapter);
		} else {
			this.adapter.notifyDataSetChanged();
		}

		CheckBox checkbox = (CheckBox) this
				.findViewById(2131304060);
		// The "follow" checkbox scrolls to the newest row after each redraw.
		if (checkbox.isChecked())
			listView.smoothScrollToPosition(rows.size() - 1);
	}

	private void buildRows() {
		if (this.rows == null)
			this.rows = new ArrayList();

		this.rows.clear();

		// An empty log gets a "Log start" line, so the list never starts blank and the increment
		// of logCount is kept.
		if (this.logEntries == null) {
			LogEntry entry = new LogEntry();
			entry.text = "Log start";
			entry.valueMs = -1;
			this.addSandboxLog(entry);
		}

		int bgimgid = 0;

		for (int i = 0; i < this.logEntries.size(); ++i) {
			Map item = new HashMap();
			// The shown index is the position in the whole run, not in the kept window, e.g. 1005
			// entries logged and 1000 kept give 5 for the first row.
			item.put(this.rowKeys[0],
					String.valueOf(this.logCount - this.logEntries.size() + i));
			LogEntry entry = (LogEntry) this.logEntries.get(i);
			item.put(this.rowKeys[1], entry.text);
			double valuems = entry.valueMs;

			bgimgid = 0;
			// Only positive delays get a marker: one image when a delay equals or is below the
			// current minimum, another when it equals or is above the current maximum, so only
			// rows that tie the extremes are marked.
			if (valuems > 0) {
				if (valuems <= this.minResponseTime) {
					bgimgid = 2131231722;
				} else if (valuems >= this.maxResponseTime) {
					bgimgid = 2131231724;
				}
			}

			item.put(this.rowKeys[2], bgimgid);
			this.rows.add(item);
		}
	}

	private void updateStats() {
		// show the stat info
		this.showMaxTime(this.maxResponseTime);
		this.showMinTime(this.minResponseTime);
		this.showAvgTime(this.avgResponseTime);
		this.showTotalTime(this.totalTime);
		double avgrate = 0;
		if (this.totalTime > 0) {
			// Replies per second over the time since the first reply, e.g. 50 replies in 10000 ms
			// give 5.0.
			avgrate = (double) (this.responseCount) * 1000 / this.totalTime;
		}

		this.showAvgRate(avgrate);
	}

	// override this to init nav view
	@Override
	protected void initNavBar() {
		this.navBar = (NavigationBarView) this
				.findViewById(2131304067);
	}

	@Override
	protected void onServiceReady() {
		LogUtil.logInfo(tag, "ble service connected");
		// Replies to the commands sent by the test button arrive through this callback.
		this.communicatorService.setBleServiceCallback(responseCallback);
	}

	// override this to init list view
	@Override
	protected void initListView() {
		this.listView = (XListView) this
				.findViewById(2131304074);
	}

	// override this to refresh when swipe
	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onNetworkReady() {

	}

	/**
	 * Drops the oldest entry when 1000 are held; logCount still counts every entry ever added and
	 * is used for row numbering.
	 */
	public void addSandboxLog(LogEntry log) {
		if (this.logEntries == null)
			this.logEntries = new ArrayList();

		if (this.logEntries.size() >= 1000)
			this.logEntries.remove(0);

		++this.logCount;
		this.logEntries.add(log);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(tag);
		this.bindRequested = true;
		if (this.navBar != null) {
			this.navBar.setNavTitle("Ble Timing");
		}

		if (this.listView != null) {
			this.listView.setPullLoadEnable(false);
			this.listView.setPullRefreshEnable(false);
			// The first redraw seeds the "Log start" line and creates the adapter.
			this.refreshList();
		}

		this.refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Each handled message redraws at once and moves the single pending delayed redraw
				// 200 ms past this one.
				if (msg.what == refreshWhat) {
					refreshList();
					updateStats();
					if (delayHandler != null) {
						delayHandler.removeCallbacks(refreshRunnable);
					} else {
						delayHandler = new Handler();
					}

					delayHandler.postDelayed(refreshRunnable, 200);

				}
			}
		};

		final EditText input = (EditText) this
				.findViewById(2131304066);
		input.clearFocus();

		// the test button click
		Button btn = (Button) this.findViewById(2131304064);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClingCommonUtil.hideKeyboard(BleTimingActivity.this, input);
				// The statistics are reset even when no service is bound or the count turns out
				// invalid.
				resetStats();
				BleTimingActivity.this.updateStats();
				if (communicatorService == null)
					return;

				String cntstr = input.getText().toString();
				int cnt = 1;
				// An empty field means one command; text that is not a number cancels the test.
				if (cntstr != null && cntstr.length() > 0) {
					try {
						cnt = Integer.valueOf(cntstr);
					} catch (NumberFormatException e) {
						return;
					}
				}

				dbgToast("Test " + cnt + " times");

				for (int i = 0; i < cnt; ++i) {
					communicatorService.sendClingCommand(0, true);
				}
			}
		});

		btn = (Button) this.findViewById(2131304062);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClingCommonUtil.hideKeyboard(BleTimingActivity.this, input);
				if (communicatorService == null)
					return;

				LogUtil.logInfo(tag, "faster clicked");
				communicatorService.sendSimulation(fastMode);
				dbgToast("Switch to fast mode");
			}
		});

		btn = (Button) this.findViewById(2131304063);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClingCommonUtil.hideKeyboard(BleTimingActivity.this, input);
				if (communicatorService == null)
					return;
				LogUtil.logInfo(tag, "slower clicked");
				communicatorService.sendSimulation(slowMode);
				dbgToast("Switch to slow mode");
			}
		});

		this.responseCallback = new ClingBleService.WriteDelayCallback() {
			@Override
			public void onWriteDelay(double delayms) {
				String delaystr = "";
				String logstr = "";
				// The first reply of a run starts the clock used for the total time and the rate.
				if (firstResponseTime <= 0) {
					firstResponseTime = DateUtils.getNowMillis();
				}

				// Only delays above 0 and below 1000000 ms go into the statistics, but every reply
				// is still logged and triggers a refresh.
				if (delayms > 0 && delayms < 1000000) {
					++responseCount;
					if (minResponseTime > delayms)
						minResponseTime = delayms;

					if (maxResponseTime < delayms)
						maxResponseTime = delayms;

					sumResponseTime += delayms;
					avgResponseTime = sumResponseTime / responseCount;

				}

				// Total time is the wall time since the first reply, not the sum of the delays.
				totalTime = DateUtils.getNowMillis() - firstResponseTime;
				delaystr = String.format("w/res: %.3fs", delayms / 1000);

				logstr = DateUtils.formatTimeMillis(DateUtils.getNowMillis())
						+ ": " + delaystr;
				LogEntry entry = new LogEntry();
				entry.valueMs = delayms;
				entry.text = logstr;
				addSandboxLog(entry);

				sendRefresh(refreshWhat);

				LogUtil.logInfo(tag, "total entries: %d", responseCount);
			}
		};

		btn = (Button) this.findViewById(2131304058);
		btn.setOnClickListener(new View.OnClickListener() {

			// clear log
			@Override
			public void onClick(View arg0) {
				// Resets the row numbering with the log; the statistics are kept.
				if (logEntries != null) {
					logCount = 0;
					logEntries.clear();
					refreshList();
				}

			}
		});

		// ble disconnect
		btn = (Button) this.findViewById(2131304059);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (communicatorService != null) {
					communicatorService.disconnectBleDevice();
					// Statistics restart after a disconnect so the next run is not mixed with the
					// old one.
					resetStats();
					updateStats();
					dbgToast("disconnect Cling device");
				}

			}
		});

		final View scrollview = this.findViewById(2131304065);
		scrollview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ClingCommonUtil.hideKeyboard(BleTimingActivity.this, input);
				// Returning false lets the touch go on to the view after the keyboard is hidden.
				return false;
			}
		});

		final View mainpanel = this.findViewById(2131304061);
		mainpanel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ClingCommonUtil.hideKeyboard(BleTimingActivity.this, input);
				return false;
			}
		});

		this.resetStats();
		this.updateStats();
	}

	@Override
	protected void onPause() {
		final DeviceState uinfo = DeviceState.getInstance();
		uinfo.measureWriteDelay = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final DeviceState uinfo = DeviceState.getInstance();
		uinfo.measureWriteDelay = true;
	}

	private ClingBleService.WriteDelayCallback responseCallback = null;
	private final long timeoutMs = 100;

	// handle refresh more intelligently
	private Handler delayHandler = null;
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			BleTimingActivity.this.refreshList();
			BleTimingActivity.this.updateStats();
			// Runs 200 ms after the last handled refresh message and redraws the same way the
			// handler does, then asks the VM to collect garbage.
			System.gc();
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		EditText input = (EditText) findViewById(2131304066);
		// Touches on the input field itself keep the keyboard open.
		if (!v.equals(input)) {
			ClingCommonUtil.hideKeyboard(BleTimingActivity.this, input);
		}

		return false;
	}

	@Override
	public void setActivityContentLayout() {
		setContentView(2131492985);
	}

}
