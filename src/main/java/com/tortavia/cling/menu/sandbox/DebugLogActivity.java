/*
 * Collects log records delivered by broadcast into an in-memory list and shows them in the
 * inherited list view, one row per record. Each broadcast's extras become a LogEntry, which is
 * flattened to a map keyed by columnKeys and appended to logList. The adapter reads logList
 * directly, so an append only needs notifyDataSetChanged. The receiver is registered in onResume
 * and removed in onPause, so records sent while the screen is not in front are not captured.
 * onCreate seeds the list with a start entry before binding the adapter, and sets the weather flag
 * on, which onDestroy turns off again.
 */
package com.tortavia.cling.menu.sandbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import app.util2.WeatherFlagSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugLogActivity extends ClingFinalBaseActivity {

    /**
     * One log record; logList stores it only as the map from toMap, and getView rebuilds it from
     * that map for each row drawn.
     */
    private class LogEntry {
        long timestamp;
        int level;
        String tag;
        String message;

        LogEntry() {
        }

        Map toMap() {
            Map readyMap = new HashMap();
            readyMap.put(columnKeys[0], this.timestamp);
            readyMap.put(columnKeys[1], this.level);
            readyMap.put(columnKeys[2], this.tag);
            readyMap.put(columnKeys[3], this.message);
            return readyMap;
        }

        /**
         * Reads the four fields back under the same columnKeys that toMap writes; a null map
         * leaves timestamp and level at zero and both strings null.
         */
        LogEntry(Map logMap) {
            if (logMap != null) {
                this.timestamp = DisplayUtils.getLongValue(logMap, columnKeys[0]);
                this.level = DisplayUtils.getIntValue(logMap, columnKeys[1]);
                this.tag = DisplayUtils.getStringValue(logMap, columnKeys[2]);
                this.message = DisplayUtils.getStringValue(logMap, columnKeys[3]);
            }
        }
    }

    /**
     * Lets SimpleAdapter bind each column to the view at the same position in viewIds, then
     * rewrites two of those views and colours the row.
     */
    private class LogAdapter extends SimpleAdapter {
        public LogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Map entry = DisplayUtils.castToMap(getItem(position));
            if (entry != null) {
                LogEntry logEntry = new LogEntry(entry);
                for (int i = 0; i < DebugLogActivity.this.viewIds.length; i++) {
                    TextView tv = (TextView) view.findViewById(DebugLogActivity.this.viewIds[i]);
                    if (tv != null) {
                        // This id sits at viewIds[0], paired with the timestamp column, so the raw
                        // millisecond value bound by SimpleAdapter is replaced with a formatted
                        // date and time.
                        if (DebugLogActivity.this.viewIds[i] == 2131304206) {
                            tv.setText(DateUtils.formatDateTimeSeconds(logEntry.timestamp));
                        }
                        // The view paired with the level column shows a letter instead of the
                        // number, e.g. level 4 shows "I" and level 9 or -1 shows "U".
                        if (DebugLogActivity.this.viewIds[i] == 2131304203) {
                            tv.setText(DebugLogActivity.this.levelName(logEntry.level));
                        }
                        // Every bound text view takes the colour at levelColors[level], not only
                        // the level view, so the whole row shares one colour.
                        tv.setTextColor(DebugLogActivity.this.levelColors[logEntry.level]);
                    }
                }
            }
            return view;
        }
    }

    private String[] columnKeys = new String[]{"timestamp", "level", "tag", "log"};
    private int[] viewIds = new int[]{2131304206, 2131304203, 2131304205, 2131304204};
    // Text colour per log level, indexed like levelNames
    private int[] levelColors = new int[]{-16777216, -65536, -16777216, -12303292, -16711936, -16776961, -65536, -65281};
    private String[] levelNames = new String[]{"U", "U", "V", "D", "I", "W", "E", "A"};
    private final int maxLogSize = 5000;
    LogAdapter logAdapter = null;
    private ArrayList logList;
    protected final BroadcastReceiver logReceiver;

    /**
     * Creates the list on first use. Once it holds more than 5000 maps, the first 1000 are removed
     * before the add, e.g. 5001 entries drop to 4001 and the new one makes 4002.
     */
    private void appendLog(LogEntry entry) {
        if (this.logList == null) {
            this.logList = new ArrayList();
            this.logList.ensureCapacity(5000);
        }
        if (this.logList.size() > 5000) {
            // Drop the oldest entries in place so the adapter keeps the same list
            this.logList.subList(0, 1000).clear();
        }
        this.logList.add(entry.toMap());
    }

    /**
     * Adds a level-2 entry stamped with the current time. It runs before setupAdapter so that
     * logList exists when the adapter is built around it.
     */
    private void startLogging() {
        LogEntry logEntry = new LogEntry();
        logEntry.level = 2;
        logEntry.timestamp = DateUtils.getNowMillis();
        logEntry.tag = logTag;
        logEntry.message = "Log started";
        appendLog(logEntry);
    }

    private IntentFilter buildFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DisplayUtils.ACTION_LOG_BROADCAST);
        return filter;
    }

    @Override
    protected void onRefresh() {
    }

    private String levelName(int level) {
        return (level < 0 || level >= this.levelNames.length) ? "U" : this.levelNames[level];
    }

    /**
     * Attaches only once; the adapter holds logList itself, so later appends show up without
     * building a new adapter.
     */
    private void setupAdapter() {
        if (this.listView.getAdapter() == null) {
            this.logAdapter = new LogAdapter(this, this.logList, 2131493088, this.columnKeys, this.viewIds);
            this.listView.setAdapter(this.logAdapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        WeatherFlagSetter.setWeatherFlag(true);
        this.navBar.setNavTitle("Debug Log");
        this.listView.setPullRefreshEnable(false);
        this.listView.setPullLoadEnable(false);
        this.listView.setDivider(new ColorDrawable(-7829368));
        this.listView.setDividerHeight(1);
        this.listView.setVerticalScrollBarEnabled(true);
        this.listView.setSmoothScrollbarEnabled(true);
        this.listView.setVerticalFadingEdgeEnabled(false);
        startLogging();
        setupAdapter();
    }

    public DebugLogActivity() {
        this.logReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are read under the same names as columnKeys; a missing int or long reads
                // as 0 and a missing string reads as null.
                if (DisplayUtils.ACTION_LOG_BROADCAST.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        LogEntry logEntry = new LogEntry();
                        logEntry.level = extras.getInt(DebugLogActivity.this.columnKeys[1]);
                        logEntry.timestamp = extras.getLong(DebugLogActivity.this.columnKeys[0]);
                        logEntry.tag = extras.getString(DebugLogActivity.this.columnKeys[2]);
                        logEntry.message = extras.getString(DebugLogActivity.this.columnKeys[3]);
                        DebugLogActivity.this.appendLog(logEntry);
                    }
                    // The list is redrawn even when the intent carried no extras; the adapter is
                    // null only before onCreate has bound it.
                    if (DebugLogActivity.this.logAdapter != null) {
                        DebugLogActivity.this.logAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        WeatherFlagSetter.setWeatherFlag(false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(this.logReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android 13 and later take a flags argument; older versions register with the permission
        // from VersionUtil and no handler.
        if (VersionUtil.isAndroid13OrLater()) {
            registerReceiver(this.logReceiver, buildFilter(), 4);
        } else {
            registerReceiver(this.logReceiver, buildFilter(), VersionUtil.RECEIVER_PERMISSION, null);
        }
    }
}
