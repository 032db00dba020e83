/*
 * A debug screen that sends single BLE command codes to the device, either typed as a number or
 * picked from a fixed list of named commands. Both paths end in sendCommandCode, which does
 * nothing while communicatorService is null and drops codes below 1. A list item's code is its
 * position plus one, so the order of entries in buildCommandList is the only link between a name
 * and the code it sends. Touching the list hides the keyboard opened for the text field.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BleCommandDbgActivity extends  ClingBleBaseActivity {

	private final String activityTag = BleCommandDbgActivity.class.getSimpleName();

	private EditText commandInput;

	/**
	 * commandKeys and commandLayoutIds are parallel arrays for SimpleAdapter. The value stored
	 * under "command" in each row map is shown in the item's text view.
	 */
	private final String[] commandKeys = {"command"};
	private final int[] commandLayoutIds = {R.id.ble_debug_command_item_tv};

	/**
	 * Sends the code with a one-byte zero payload and 0 as the last argument. A zero or negative
	 * code, or a missing service, is dropped without logging.
	 */
	private void sendCommandCode(int commandCode)
	{
		if(communicatorService != null)
		{
			if(commandCode > 0) {
				byte[] nCnt = new byte[1];
				nCnt[0] = 0;
				LogUtil.logInfo(activityTag, "sending cmd " + commandCode);
				communicatorService.sendCommand(commandCode, nCnt, 0);
			}
		}
	}

	/**
	 * Builds one single-key map per command name. Position decides the code: LOAD FILE LIST,
	 * first, sends 1, and FINANCE DATA, the 28th, sends 28. Inserting or reordering entries
	 * changes the code that each name sends.
	 */
	private ArrayList buildCommandList()
	{
		ArrayList result = new ArrayList();
		Map<String, String> commandInfo = new HashMap<String, String>();
		commandInfo.put(commandKeys[0], "LOAD FILE LIST");
		result.add( commandInfo);

		// A fresh map is needed for each row. Reusing one map would make every row show the last
		// name put into it.
		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "FILE READ");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "FILE WRITE");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "FILE DELETE");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "LOAD DEVICE INFO");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "TIME");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "AUTH PHASE0");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "AUTH PHASE1");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "AUTH PHASE2");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "FORCE AUTH");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "STREAMING MODE");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "DISK FORMAT");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "RESETUSER");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "REBOOT");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "START OTA");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "DISCONNECT");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "WEATHER FORCAST");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "USER REMINDER");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "SIMULATION MODE");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "LOAD DAILY ACTIVITY TOTAL");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "SET ANCS");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "DEVICE SETUP");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "SET SMART NOTIFICATION");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "SET OTA DEBUG");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "SET DEVICE LANGUAGE");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "SET USER PROFILE");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "NEW USER REMINDER");
		result.add( commandInfo);

		commandInfo = new HashMap<>();
		commandInfo.put(commandKeys[0], "FINANCE DATA");
		result.add( commandInfo);

		return result;
	}

	@Override
	protected void initNavBar()
	{
		navBar = (NavigationBarView)findViewById(R.id.activity_ble_command_dbg_nav_bar);
	}

	@Override
	protected void onRefresh()
	{

	}

	/**
	 * Both the send button and the list need communicatorService, which comes from the base class.
	 * Taps before it is set do nothing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(activityTag);
		needsNetwork = false;
		bindRequested = true;

		if (navBar != null) {
			navBar.setNavTitle("Dbg Ble Command");
		}

		commandInput = (EditText)findViewById(R.id.bleDebug_edittext_command_code);
		// Pre-filled with 1, the same code the first list entry sends.
		commandInput.setText("1");

		((Button)findViewById(R.id.bleDebug_btn_send)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int commandCode;
						if( communicatorService != null)
						{
							// A non-numeric or out-of-range entry makes Integer.valueOf throw, and
							// the tap is dropped. For example, "12" sends 12, the code of DISK
							// FORMAT in the list, while "-3" parses but is dropped by
							// sendCommandCode.
							String command = commandInput.getText().toString();
							if(command != null && command.length() > 0) {
								try {
									commandCode = Integer.valueOf(command);
								} catch (NumberFormatException e) {
									return;
								}
								sendCommandCode(commandCode);
							}
						}
					}
				}
		);

		ListView lvCommandList = (ListView)findViewById(R.id.bleDebug_listView_command_list);

		ArrayList commandArray = buildCommandList();
		lvCommandList.setAdapter(
				new SimpleAdapter (
						this,
						commandArray,
						R.layout.ble_command_item,
						commandKeys,
						commandLayoutIds
					)
		);

		AdapterView.OnItemClickListener itemListener= new  AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v , int position, long id)
			{
				// Position 0 maps to code 1, matching the order built in buildCommandList.
				int commandCode = position + 1;
				sendCommandCode(commandCode);
			}
		};
		lvCommandList.setOnItemClickListener(itemListener);

		lvCommandList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the list still scroll and deliver item clicks after the
				// keyboard is hidden.
				ClingCommonUtil.hideKeyboard(BleCommandDbgActivity.this, commandInput);
				return false;
			}
		});
	}

	@Override
    public void onDestroy()
	{
		super.onDestroy();
	}


    @Override
    protected void setActivityContentLayout()
    {
		setContentView(R.layout.activity_ble_command_dbg);
    }

}
