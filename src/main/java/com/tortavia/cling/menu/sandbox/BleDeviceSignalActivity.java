/*
 * A debug screen that scans for BLE devices and lists each found device's number, name and signal
 * strength, with a spinner that picks which device types the scan looks for. Results arrive
 * through onDeviceFound, which posts a message to uiHandler so the list is rebuilt on the main
 * thread. While a device is connected, a timer also requests its RSSI every second and refreshes
 * the list. refreshDeviceList refills the one deviceRows object in place, so the single
 * SimpleAdapter created on the first refresh stays bound to current data.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.AdvDataParser;
import com.tortavia.clingsdk.bleservice.ClingBleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.ble.BleDevice;

public class BleDeviceSignalActivity extends ClingBleBaseActivity {

	private final String activityTag = BleDeviceSignalActivity.class.getSimpleName();

	/**
	 * These are the spinner entries in order. The filter number passed to setScanFilter is an
	 * entry's position plus one, computed by indexOfFilter.
	 */
	final String[] deviceFilterNames = {"Cling Watch", "Cling UV Band", "Cling NFC Band", "Cing VOC Band", "All Cling", "All Devices"};

	/**
	 * Starts at 1, the number of the first entry, and is the filter onServiceReady scans with.
	 */
	private int selectedFilter = 1;

	private SimpleAdapter deviceAdapter = null;
	private ArrayList deviceRows = null;
	//device ID, then device name, then signal strength
	private final String[] rowKeys = {"id", "Device", "Rssi"};
	private final int[] rowViewIds = {R.id.ble_info_item_id, R.id.ble_info_item_name, R.id.ble_info_item_signal};

	/**
	 * Created in onCreate. onDeviceFound sends scanMessageWhat through it so the list rebuild runs
	 * on the thread that created the handler.
	 */
	private Handler uiHandler = null;
	private final int scanMessageWhat = 100;

	/**
	 * Returns the 1-based position of filterName, so "All Cling" gives 5. A null or unknown name
	 * keeps the current selectedFilter. The loop does not stop at a match, so the last matching
	 * entry wins.
	 */
	private int indexOfFilter(String filterName)
	{
		int filterIndex = selectedFilter;
		if (filterName != null) {
			for (int i = 0; i < deviceFilterNames.length; i++) {
				if (filterName.equals(deviceFilterNames[i])) {
					filterIndex = i + 1;
				}
			}
		}
		return filterIndex;
	}

	/**
	 * Scanning starts here because startSignalScan skips all scanning work while
	 * communicatorService is null.
	 */
	@Override
	protected void onServiceReady()
	{
		LogUtil.logInfo(activityTag, "ble service connected");
		startSignalScan(selectedFilter);
	}

	@Override
	protected void initNavBar()
	{
		navBar = (NavigationBarView)findViewById(R.id.activity_ble_device_signal_nav_bar);
	}


	@Override
	protected void initListView()
	{
		listView = (XListView)findViewById(R.id.activity_ble_device_signal_listView);
	}

	@Override
	protected void onDeviceFound()
	{
		LogUtil.logInfo(activityTag, "scanFoundCling Entered.");
		sendUiMessage(scanMessageWhat);
	}

	@Override
	protected void onRefresh()
	{

	}

	@Override
	protected void onNetworkReady()
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(activityTag);

		bindRequested = true;

		if (navBar != null) {
			navBar.setNavTitle("Ble Signal");
		}

		// Pull-to-refresh and load-more are turned off. This first refresh already shows the
		// header row before any device is found.
		if (listView != null) {
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(false);
			refreshDeviceList();
		}

		Spinner filterSpinner = (Spinner)findViewById(R.id.ble_device_signal_spinner);
		ArrayAdapter arrayAdapter = new ArrayAdapter(
				this, android.R.layout.simple_spinner_dropdown_item,
				deviceFilterNames);
		filterSpinner.setAdapter(arrayAdapter);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				LogUtil.logInfo(activityTag, "Clicked item: %s", deviceFilterNames[pos]);
				// The chosen name maps back to pos + 1. The scan restarts with that filter and the
				// list is rebuilt at once, before new results arrive.
				selectedFilter = indexOfFilter( deviceFilterNames[pos]);
				startSignalScan(selectedFilter);
				refreshDeviceList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == scanMessageWhat) {
					refreshDeviceList();
				}
			}
		};
	}

	/**
	 * Polls RSSI while a device is connected. It is replaced on each connected scan start and
	 * cancelled only in onDestroy.
	 */
	private Timer rssiTimer = null;

	@Override
	public void onDestroy()
	{
		if( rssiTimer != null) {
			rssiTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets the scan filter from the hardware version and stops the one-day scan before
	 * super.onPause, so scanning does not go on after the screen is left. The RSSI timer keeps
	 * running until onDestroy.
	 */
	@Override
	protected void onPause()
	{
		DisplayUtils.setScanFilterByHardware( DeviceState.getInstance().hardwareVersion);

		if( communicatorService != null) {
			communicatorService.stopDeviceLeScan();
		}
		super.onPause();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}


	private void sendUiMessage(int uiMessage) {

		Message message = uiHandler.obtainMessage(uiMessage);
		uiHandler.sendMessage(message);
	}

	/**
	 * After collectFoundDevices, deviceRows holds at least the header row. So the adapter is
	 * created on the first call, and later calls only notify it, since it already points at the
	 * same list object.
	 */
	private void refreshDeviceList() {

		collectFoundDevices();

		if (deviceRows != null && deviceRows.size() > 0) {
			if (deviceAdapter ==  null) {

				deviceAdapter = new SimpleAdapter(
						this,
						deviceRows,
						R.layout.ble_info_item,
						rowKeys,
						rowViewIds
					);

				listView.setAdapter(deviceAdapter);
			}
			else	{
				deviceAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The filter is set even without a service. With a service, any scan is stopped, the found
	 * list is emptied and refilled with the connected device, and a new scan of 24*60*60*1000 ms
	 * (one day) starts. If a device is connected, any earlier timer is cancelled before a new one
	 * starts with a 1 s delay and a 1 s period.
	 */
	private void startSignalScan(int filterSelection) {

		DisplayUtils.setScanFilter( filterSelection);
		if( communicatorService != null) {
			communicatorService.stopDeviceLeScan();

			communicatorService.clearFoundList();
			communicatorService.addConnectedDeviceInFoundList();
			communicatorService.scanLeDevice(24*60*60*1000, true);

			if(communicatorService.isBleConnected())
			{
				if(rssiTimer != null)
				{
					rssiTimer.cancel();
				}
				rssiTimer = new Timer();
				rssiTimer.scheduleAtFixedRate(
						new TimerTask() {
							@Override
							public void run() {
								if (communicatorService != null) {
									communicatorService.readRemoteRssi();

									// TimerTask runs on the Timer's own thread, so the list
									// refresh is posted to the UI thread.
									runOnUiThread(
											new Runnable() {
												@Override
												public void run() {
													refreshDeviceList();
												}
											}
									);
								}
							}
						},
						1000, 1000
				);
			}

		}
	}

	private void collectFoundDevices() {

		//让rows 做为一个全局对象
		if (deviceRows ==  null) {
			deviceRows  = new ArrayList();
		}

		deviceRows.clear();

		//add row title
		Map<String, String> row = new HashMap<String, String>();
		// The header row's cells hold the key names themselves, so the list's first row reads id,
		// Device, Rssi.
		row.put(rowKeys[0], rowKeys[0]);
		row.put(rowKeys[1], rowKeys[1]);
		row.put(rowKeys[2], rowKeys[2]);
		deviceRows.add(row);

		//再添加新搜索出来的设备
		if (communicatorService !=  null) {

			if (ClingBleService.mFoundDeviceInfo != null
					&& ClingBleService.mFoundDeviceInfo.size() > 0) {

				for (int i = 0; i < ClingBleService.mFoundDeviceInfo.size(); i++) {

					BleDevice deviceInfo =
							ClingBleService.mFoundDeviceInfo.get(i);
					// Name fallback order: the stored device name, then the Bluetooth device's
					// name, then the local name parsed from the scan record, then the device
					// address. A step counts as failed when its result is null or empty.
					String deviceName = deviceInfo.getDeviceName();
					if ((deviceName ==  null || deviceName.length() <= 0)
							&& deviceInfo.getDevice() !=  null) {
						deviceName = deviceInfo.getDevice().getName();
					}
					if (deviceName ==  null || deviceName.length() <= 0) {
						deviceName = AdvDataParser.parseAdvData(deviceInfo.getScanRecord()).getLocalName();
					}

					if ((deviceName ==  null || deviceName.length() <= 0)
							&& deviceInfo.getDevice() !=  null) {
						deviceName = deviceInfo.getDevice().getAddress();
					}

					row =  new HashMap<String, String>();

					// Device rows are numbered from 1 in found-list order. The signal is the raw
					// RSSI followed by "db", so -67 shows as "-67db".
					row.put(rowKeys[0], String.valueOf(i + 1));
					row.put(rowKeys[1], deviceName);
					row.put(rowKeys[2], deviceInfo.getRssi() + "db");
					deviceRows.add(row);
				}
			}
		}
	}


    @Override
    public void setActivityContentLayout() {
		setContentView(R.layout.activity_ble_device_signal);
    }

}
