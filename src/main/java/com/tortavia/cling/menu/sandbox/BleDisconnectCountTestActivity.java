/*
 * Builds a BLE disconnect report from the records in BleDisconnectDao, shows it as a list, and can
 * email it as a text file. refreshReport rebuilds reportRows on the UI thread while holding lock.
 * It adds, in order, history rows for every stored device, summary rows for the pending device
 * since DeviceState.launchTime, and one detail row per record, then gives the list to a
 * ReportAdapter that colours the header rows. The rebuild runs when the BLE service becomes ready,
 * on each connection change, on swipe refresh and before a send. Sending asks for addresses in an
 * input dialog, writes the report text to a file under the storage path and passes that file to
 * sendEmail.
 */
package com.tortavia.cling.menu.sandbox;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import app.util.BleDisconnectDao;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.TimeFormat;
import app.model2.TimedNote;

import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingBleService;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleDisconnectCountTestActivity extends ClingBleBaseActivity {

	private final String tag = BleDisconnectCountTestActivity.class.getSimpleName();
	private ReportAdapter adapter = null;

	/**
	 * One map per displayed row, each keyed by all six rowKeys; the adapter keeps a reference to
	 * this same list, so it is cleared and refilled rather than replaced.
	 */
	private ArrayList reportRows = null;
	private String lock = "lock";

	/**
	 * rowKeys and rowViewIds pair by index: the value under key i is bound to view id i in the row
	 * layout, so both arrays must keep the same length and order.
	 */
	private String[] rowKeys;
	private int[] rowViewIds;

	private String dataDirName = "bledisconnectdata";

	public BleDisconnectCountTestActivity() {
		super();
		this.rowKeys = new String[] { "starttime", "endtime", "status", "reconnect", "duration", "index" };
		this.rowViewIds = new int[] { 2131300718, 2131300716, 2131300717, 2131300715, 2131300719, 2131300714 };
	}

	private File createReportFile() {

		// Colons, slashes and spaces become underscores so the formatted time can sit inside a
		// file name.
		final String date_str = DateUtils.formatDateTimeMinutes(DateUtils.getNowMillis() / 1000)
				.replace(":", "_").replace("/", "_").replace(" ", "_").replace(" ", "_");
		String content = buildReportText();
		String id = DeviceState.getInstance().pendingId;

		// Used in the file name when no device id is pending.
		String dev_id = "cling";
		if (id != null)
			dev_id = id.replace(" ", "_");

		// The name has minute resolution, so two sends for the same device within one minute share
		// one file.
		String fn = "bledisconnect_" + dev_id + "_" + date_str + ".txt";
		File file = null;
		try {
			final String dn = DisplayUtils.getStoragePath() + dataDirName;
			ClingBaseActivity.makeDirectory(dn);

			file = new File(dn + File.separator + fn);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			// Opening in "rwd" mode and seeking to the current length appends, so a second report
			// in the same minute is added after the first one instead of overwriting it.
			final RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
			final long file_len = file.length();
			randomFile.seek(file_len);
			randomFile.write(content.getBytes());
			randomFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return file;
	}

	private String buildReportText() {
		String report_content = buildListText(reportRows, rowKeys);
		return report_content;
	}

	private void promptForEmail() {
		final ClingSharedPreferenceUtil pref = ClingSharedPreferenceUtil.getInstance();
		final String email = pref.getSandboxEmail();
		// Pre-fills the dialog with the last saved addresses; the confirmed text comes back
		// through onInputConfirmed.
		showInputDialog(email, "Email(Seperate by space)", "Send", 2131231966);
	}

	private void sendReport(String email) {
		final File fn = createReportFile();
		final ClingSharedPreferenceUtil pref = ClingSharedPreferenceUtil.getInstance();
		// Saves the addresses first so the next prompt offers them again, then splits them on
		// single spaces, e.g. "a@x b@y" gives two recipients.
		pref.setSandboxEmail(email);
		final String[] toaddr = email.split(" ");
		final String title_sender = "Android: ";
		final String date_str = DateUtils.formatDateTimeMinutes(DateUtils.getNowMillis() / 1000);
		final String userid = DisplayUtils.getUserId();
		final String devid = DeviceState.getInstance().pendingId;
		final String subject = title_sender + "BLE DISCONNECT TEST " + devid + " " + date_str;
		this.sendEmail(toaddr, subject, userid, fn);
	}

	private void refreshReport() {
		final BleDisconnectCountTestActivity self = this;
		self.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears and refills the shared list in place, so the adapter created on the first
				// pass sees later rebuilds through notifyDataSetChanged alone.
				synchronized (self.lock) {
					if (self.reportRows == null)
						self.reportRows = new ArrayList();

					self.reportRows.clear();
					self.addHistoryRows();

					final DeviceState uinfo = DeviceState.getInstance();
					long startdate = uinfo.launchTime;
					String devid = uinfo.pendingId;
					// The summary and detail sections use the same device id and the same launch
					// time, so both describe one test window.
					self.addSummaryRows(devid, startdate);
					self.addDetailRows(devid, startdate);

					if (self.adapter == null) {
						self.adapter = new ReportAdapter(self,
								self.reportRows, 2131493504, self.rowKeys,
								self.rowViewIds);
						self.listView.setAdapter(self.adapter);
					} else {
						self.adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Adds two header rows, then one row per distinct device id, skipping null ids. The start and
	 * end come from queryFirstConnectTime with true and false, the duration is end minus start,
	 * and the lost count starts from startdate2014.
	 */
	private void addHistoryRows() {
		long startdate2014 = 1388505600;
		Map histrow = new HashMap();
		histrow.put(this.rowKeys[0], "************");
		histrow.put(this.rowKeys[1], "History");
		histrow.put(this.rowKeys[2], "************");
		histrow.put(this.rowKeys[3], "Summary");
		histrow.put(this.rowKeys[4], "******");
		histrow.put(this.rowKeys[5], "******");
		this.reportRows.add(histrow);

		histrow = new HashMap();
		histrow.put(this.rowKeys[0], "Dev Name");
		histrow.put(this.rowKeys[1], "Start From");
		histrow.put(this.rowKeys[2], "End Time");
		histrow.put(this.rowKeys[3], "Duration");
		histrow.put(this.rowKeys[4], "");
		histrow.put(this.rowKeys[5], "Total Times");
		this.reportRows.add(histrow);

		ArrayList<String> idlist = BleDisconnectDao.queryDistinctDevices();
		if (idlist != null) {
			for (String s : idlist) {
				if (s != null) {
					final int lost_times2 = BleDisconnectDao.countLostSince(s,
							startdate2014);
					long starttime = BleDisconnectDao
							.queryFirstConnectTime(s, true);
					long endtime = BleDisconnectDao.queryFirstConnectTime(s,
							false);
					histrow = new HashMap();
					histrow.put(this.rowKeys[0], s);
					histrow.put(this.rowKeys[1],
							DateUtils.formatDateTimeSeconds(starttime));
					histrow.put(this.rowKeys[2],
							DateUtils.formatDateTimeSeconds(endtime));
					histrow.put(
							this.rowKeys[3],
							TimeFormat.formatDuration(endtime
									- starttime));
					histrow.put(this.rowKeys[4], "");
					histrow.put(this.rowKeys[5],
							String.valueOf(lost_times2));
					this.reportRows.add(histrow);
				}
			}
		}
	}

	/**
	 * Adds nothing unless a device id is given and at least one record exists since startdate.
	 * Then it adds two header rows and one row per record, numbered from 1.
	 */
	private void addDetailRows(String devid, long startdate) {
		if (devid != null) {
			final ArrayList detail_list = BleDisconnectDao.queryRecords(
					devid, startdate);
			if (detail_list != null && detail_list.size() > 0) {
				Map detailhead = new HashMap();
				detailhead.put(this.rowKeys[0], "************");
				detailhead.put(this.rowKeys[1], "Current");
				detailhead.put(this.rowKeys[2], "************");
				detailhead.put(this.rowKeys[3], "Details");
				detailhead.put(this.rowKeys[4], "******");
				detailhead.put(this.rowKeys[5], "******");
				this.reportRows.add(detailhead);

				detailhead = new HashMap();
				detailhead.put(this.rowKeys[0], "Connected Timestamp");
				detailhead.put(this.rowKeys[1], "Lost Timestamp");
				detailhead.put(this.rowKeys[2], "Status");
				detailhead.put(this.rowKeys[3], "Reconnect cost");
				detailhead.put(this.rowKeys[4], "Duration");
				detailhead.put(this.rowKeys[5], "Index");
				this.reportRows.add(detailhead);

				for (int ii = 0; ii < detail_list.size(); ++ii) {
					TimedNote tempdata = (TimedNote) detail_list.get(ii);
					Map row = new HashMap();
					row.put(this.rowKeys[0],
							DateUtils.formatDateTimeSeconds(tempdata.start));
					String endtime;
					// A record whose end is not above this threshold is treated as still open and
					// shown as "Connected"; otherwise only the time of day of the loss is shown.
					if (tempdata.end > 1388505600) {
						endtime = DateUtils.formatTimeOfDay(tempdata.end);
					} else {
						endtime = "Connected";
					}
					row.put(this.rowKeys[1], endtime);
					String statustxt = tempdata.text;
					if (statustxt == null)
						statustxt = "";
					row.put(this.rowKeys[2], statustxt);
					long timegap = 0;
					// Reconnect cost: for the first record it is the time from launchTime to its
					// start, otherwise from the previous record's end to this start, e.g. previous
					// end 1000 and this start 1030 give 30.
					if (ii <= 0) {
						timegap = (tempdata.start - DeviceState.getInstance().launchTime);
					} else {
						TimedNote prev_tempdata = (TimedNote) detail_list
								.get(ii - 1);
						timegap = (tempdata.start - prev_tempdata.end);
					}
					row.put(this.rowKeys[3], TimeFormat.formatDuration(timegap));

					// A closed record uses end minus start. An open record that is not the last
					// gets -1. The last open record counts up to now, e.g. start 500 at now 560
					// gives 60.
					long dur = (tempdata.end > tempdata.start) ? (tempdata.end - tempdata.start)
							: ((ii < detail_list.size() - 1) ? -1
									: (DateUtils.getNowSeconds() - tempdata.start));
					row.put(this.rowKeys[4], TimeFormat.formatDuration(dur));
					row.put(this.rowKeys[5], String.valueOf(1 + ii));
					this.reportRows.add(row);
				}
			}
		}
	}

	/**
	 * The two header rows are always added; the data row with lost count, last end time and the
	 * two averages follows only when a device id is known.
	 */
	private void addSummaryRows(String devid, long startdate) {
		Map row = new HashMap();
		row.put(this.rowKeys[0], "************");
		row.put(this.rowKeys[1], "Current");
		row.put(this.rowKeys[2], "************");
		row.put(this.rowKeys[3], "Summary");
		row.put(this.rowKeys[4], "******");
		row.put(this.rowKeys[5], "******");
		this.reportRows.add(row);

		row = new HashMap();
		row.put(this.rowKeys[0], "Dev Name");
		row.put(this.rowKeys[1], "Current Test From");
		row.put(this.rowKeys[2], "End Time");
		row.put(this.rowKeys[3], "Average Reconnect");
		row.put(this.rowKeys[4], "Average Duration");
		row.put(this.rowKeys[5], "Lost Times");
		this.reportRows.add(row);

		if (devid != null) {
			final int lost_times = BleDisconnectDao.countLostSince(devid,
					startdate);
			long endtime = BleDisconnectDao.queryFirstConnectTime(devid,
					false);
			long avgtime = BleDisconnectDao.queryAverageGap(devid,
					startdate);
			long avglosttime = BleDisconnectDao.queryAverageLostTime(devid,
					startdate);

			row = new HashMap();
			row.put(this.rowKeys[0], devid);
			row.put(this.rowKeys[1], DateUtils.formatDateTimeSeconds(startdate));
			row.put(this.rowKeys[2], DateUtils.formatDateTimeSeconds(endtime));
			row.put(this.rowKeys[3], TimeFormat.formatDuration(avgtime));
			row.put(this.rowKeys[4], TimeFormat.formatDuration(avglosttime));
			row.put(this.rowKeys[5], String.valueOf(lost_times));
			this.reportRows.add(row);
		}
	}

	/**
	 * Rebuilds the whole report on every connection change the BLE service reports.
	 */
	private ClingBleService.ConnectionCallback connectionCallback = new ClingBleService.ConnectionCallback() {
		@Override
		public void onConnectionChanged() {
			refreshReport();
		}
	};

	@Override
	protected void onServiceReady() {
		// The callback is registered only when the service exists, but the report is rebuilt
		// either way.
		if (this.communicatorService != null)
			this.communicatorService
					.setBleConnectionCallback(connectionCallback);

		refreshReport();
	}

	@Override
	protected void onNavText2Clicked() {
		promptForEmail();
	}

	// this is the sending report
	@Override
	protected void onInputConfirmed(String inputtext) {
		// When called on the UI thread, runOnUiThread runs the rebuild at once, so the rows are
		// current before sendReport writes them; from another thread it is only posted.
		this.refreshReport();
		sendReport(inputtext);
	}

	// this is the swipe refresh
	@Override
	protected void onRefresh() {
		this.refreshReport();
		// Ends the pull-to-refresh state right after the rebuild is started.
		stopRefresh();
		this.dismissProgressAsync();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(tag);
		if (this.navBar != null) {
			this.navBar.setNavTitle("BLE Disconnect Report");
			// The right navigation image opens the email prompt through onNavText2Clicked.
			this.navBar.setNavRightImage(2131231939);
		}

		if (this.listView != null) {
			this.listView.setPullLoadEnable(false);
			this.listView.setPullRefreshEnable(true);
		}

		this.bindRequested = true;

	}

	/**
	 * Colours each row by its first column. Section headers contain "******"; column headers
	 * contain "Dev Name", or "Connected Time", which matches "Connected Timestamp". All other rows
	 * keep the default background.
	 */
	private class ReportAdapter extends SimpleAdapter {

		public ReportAdapter(Context context, List<? extends Map<String,?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				final Object item = this.getItem(position);
				if (item != null && item instanceof Map) {
					final String content = DisplayUtils.getMapString((Map)item,
							rowKeys[0]);
					int bgcolor = 2131099843;
					if (content.contains("******"))
						bgcolor = 2131099773;
					else if (content.contains("Dev Name")
							|| content.contains("Connected Time"))
						bgcolor = 2131099842;

					view.setBackgroundResource(bgcolor);
				}
			}

			return view;
		}
	};

}
