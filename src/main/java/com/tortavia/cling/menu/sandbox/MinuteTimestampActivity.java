/*
 * Shows the timestamps cached in DeviceState as a list, one row per timestamp, with a warning row
 * inserted wherever two neighbours are more than 60 seconds apart. The list reloads on creation,
 * on each pull-up load, and when the upload-finished broadcast arrives while the screen is
 * resumed. Tapping the navigation bar's text asks for recipients. Confirming saves them, appends
 * the list as text to a file in the export folder, and passes that file to sendEmail.
 * timestampList is cleared and refilled in place, so the adapter built around it only needs
 * notifyDataSetChanged.
 */
package com.tortavia.cling.menu.sandbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MinuteTimestampActivity extends ClingFinalBaseActivity {
    private String lockKey = "lock";
    private String activityTag = MinuteTimestampActivity.class.getSimpleName();
    /**
     * Registered in onResume and removed in onPause, so the broadcast reloads the list only while
     * this screen is in front.
     */
    protected final BroadcastReceiver uploadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL".equals(intent.getAction())) {
                MinuteTimestampActivity.this.refreshList();
            }
        }
    };
    private String folderName = "bleminutetimestamp";
    private SimpleAdapter timestampAdapter = null;
    private String[] columnKeys = new String[]{"timestamp", "date"};
    private int[] viewIds = new int[]{2131305405, 2131305404};
    ArrayList timestampList = null;

    /**
     * When the cache is null or empty, the existing rows are kept untouched rather than cleared.
     */
    private void loadTimestamps() {
        ArrayList timestampArray = DeviceState.getInstance().getListCache();
        if (timestampArray != null && timestampArray.size() > 0) {
            if (this.timestampList == null) {
                this.timestampList = new ArrayList();
            }
            this.timestampList.clear();
            for (int i = 0; i < timestampArray.size(); i++) {
                long ts = ((Long) timestampArray.get(i)).longValue();
                // Values are in seconds. For example, with 1000, 1060, 1200 the 60 s step adds no
                // row, and the 140 s step adds "Lost data!!! 140s" just before the 1200 row.
                if (i > 0) {
                    long diff = ts - ((Long) timestampArray.get(i - 1)).longValue();
                    // More than a minute between two entries means minute data went missing
                    if (diff > 60) {
                        // The gap row uses the same keys, so the adapter shows the message in the
                        // timestamp view and "ERROR found" in the date view.
                        Map gapEntry = new HashMap();
                        gapEntry.put(this.columnKeys[0], "Lost data!!! " + diff + "s");
                        gapEntry.put(this.columnKeys[1], "ERROR found");
                        this.timestampList.add(gapEntry);
                    }
                }
                Map entry = new HashMap();
                entry.put(this.columnKeys[0], String.valueOf(ts));
                entry.put(this.columnKeys[1], DateUtils.formatDateTimeMinutes(ts));
                this.timestampList.add(entry);
            }
        }
    }

    private File saveTimestampFile() {
        String timeStamp = DateUtils.formatDateTimeMinutes(DateUtils.getNowMillis() / 1000).replace(":", "_").replace("/", "_").replace(" ", "_").replace(" ", "_");
        String textToWrite = buildReportText();
        String cling_id = DeviceState.getInstance().pendingId;
        // Spaces in the pending id become underscores; with no id, the name uses "cling" instead.
        String attName = "bleminutetimestamp_" + (cling_id != null ? cling_id.replace(" ", "_") : "cling") + "_" + timeStamp + ".txt";
        File file = null;
        try {
            String exportFolder = DisplayUtils.getExportRootDir() + this.folderName;
            ClingBaseActivity.makeDirectory(exportFolder);
            file = new File(exportFolder + File.separator + attName);
            // An existing file is kept and the text is written at its end, so two sends within the
            // same minute append to one file.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
            accessFile.seek(file.length());
            accessFile.write(textToWrite.getBytes());
            accessFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private String buildReportText() {
        return buildListText(this.timestampList, this.columnKeys);
    }

    private void showEmailPrompt() {
        showInputDialog(ClingSharedPreferenceUtil.getInstance().getSandboxEmail(), "Email(Seperate by space)", "Send", 2131231966);
    }

    /**
     * The report file is written before the recipients are saved and split on single spaces. If
     * the pending id is unset, the subject shows "null".
     */
    private void sendReportByEmail(String email) {
        File reportFile = saveTimestampFile();
        ClingSharedPreferenceUtil.getInstance().setSandboxEmail(email);
        String[] emailGroups = email.split(" ");
        String date = DateUtils.formatDateTimeMinutes(DateUtils.getNowMillis() / 1000);
        sendEmail(emailGroups, "Android: Minute Timestamp " + DeviceState.getInstance().pendingId + " " + date, DisplayUtils.getMailSender(), reportFile);
    }

    private void refreshList() {
        // Loading and adapter changes run on the UI thread because the list backs a live adapter.
        // No adapter is created until a load first yields rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinuteTimestampActivity.this.loadTimestamps();
                if (MinuteTimestampActivity.this.timestampList != null && MinuteTimestampActivity.this.timestampList.size() > 0) {
                    if (MinuteTimestampActivity.this.timestampAdapter != null) {
                        MinuteTimestampActivity.this.timestampAdapter.notifyDataSetChanged();
                    } else {
                        MinuteTimestampActivity.this.timestampAdapter = new SimpleAdapter(MinuteTimestampActivity.this, MinuteTimestampActivity.this.timestampList, 2131493445, MinuteTimestampActivity.this.columnKeys, MinuteTimestampActivity.this.viewIds);
                        MinuteTimestampActivity.this.listView.setAdapter(MinuteTimestampActivity.this.timestampAdapter);
                    }
                }
            }
        });
    }

    @Override
    protected void onNavText2Clicked() {
        showEmailPrompt();
    }

    @Override
    protected void onInputConfirmed(String text) {
        sendReportByEmail(text);
    }

    /**
     * Pull-up is the only gesture that reloads; afterwards it ends the load-more state and calls
     * dismissProgressAsync.
     */
    @Override
    protected void onLoadMore(boolean isDown) {
        refreshList();
        stopLoadMore();
        dismissProgressAsync();
    }

    /**
     * Pull-down does not reload anything; it only ends the refresh state.
     */
    @Override
    protected void onRefresh() {
        stopRefresh();
        dismissProgressAsync();
    }

    protected void initView() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(this.activityTag);
        if (this.navBar != null) {
            this.navBar.setNavTitle("Debug Minute Timestamp");
            this.navBar.setNavRightImage(2131231939);
        }
        if (this.listView != null) {
            this.listView.setPullLoadEnable(true);
            this.listView.setPullRefreshEnable(true);
        }
        refreshList();
    }

    protected static IntentFilter makeBleCommunicatorInterFilter() {
        IntentFilter bleIntentFilter = new IntentFilter();
        bleIntentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL");
        return bleIntentFilter;
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(this.uploadFinishedReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android 13 and later take a flags argument; older versions register with the permission
        // from VersionUtil and no handler.
        if (VersionUtil.isAndroid13OrLater()) {
            registerReceiver(this.uploadFinishedReceiver, makeBleCommunicatorInterFilter(), 4);
        } else {
            registerReceiver(this.uploadFinishedReceiver, makeBleCommunicatorInterFilter(), VersionUtil.RECEIVER_PERMISSION, null);
        }
    }
}
