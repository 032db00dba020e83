/*
 * Shows one medicine reminder (morning or afternoon label, clock time, taken state and a row per
 * pill) and lets the signed-in user confirm it. Its data comes from the launching intent's extras,
 * which are parsed once in onCreate after the views are bound. onResume registers a confirmation
 * receiver and redraws, and onPause removes the receiver. Confirmation can arrive from the
 * pill/confirm server response after the button is pressed, or from a broadcast naming this
 * reminder's id and time; either one sets isConfirmed and redraws.
 */
package com.tortavia.cling.homepage.medicine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.MedecineRecordDetailView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.PillInfo;
import app.gps.db.MedicineInfoDao;
import app.net.ResponseListener;
import app.net.ServerRequest;

public class MedecineRecordDetailActivity extends ClingFinalBaseActivity {
    private static final String logTag = MedecineRecordDetailActivity.class.getSimpleName();

    /**
     * Scheduled reminder time in seconds. It is compared with DateUtils.getNowSeconds() and with
     * broadcast timestamps, and split into a time of day for display.
     */
    private long remindTime;
    private int userId = DeviceState.getInstance().getUserId();
    private int remindId;
    private String pillInfo;
    private boolean isConfirmed = false;

    private RelativeLayout rootLayout = null;
    private TextView stateLabel = null;
    private TextView timeText = null;
    private TextView statusText = null;
    private TextView confirmButton = null;
    private LinearLayout pillContainer = null;

    /**
     * Each element is a Map with string values under pillid and pilltimes, built by
     * parseIntentExtras and read by refreshView.
     */
    private ArrayList pillList = new ArrayList() ;

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long timeStamp = DateUtils.getNowSeconds();
            // Confirming is refused while the scheduled time is still ahead; for example, a
            // reminder at 20:00 tapped at 19:30 only shows a toast.
            if (timeStamp < remindTime) {
                showToast(R.string.Confirms_before_now);
            } else {
                requestConfirm();
            }
        }
    };


    ResponseListener responseListener = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest sr, HashMap mapResult) {
            // Only the confirm response is handled here; onNetworkFailed does nothing, so after a
            // failure the button stays visible and can be pressed again.
            if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/confirm")) {
                LogUtil.logInfo(logTag, "onResponse pill/confirm map is " + mapResult.toString());
                isConfirmed = true;
                refreshView();
            }
            return false;
        }

        @Override
        public void onResponse(ServerRequest sr, String json) {

        }

        @Override
        public void onNetworkFailed(ServerRequest sr, Object errorData) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest sr, Object file) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest sr, HttpResponse httpResponse) {
            return false;
        }
    };


    private void parseIntentExtras() {
        Intent it = this.getIntent();
        if (it != null) {
            Bundle bd = it.getExtras();
            if (bd != null) {

                userId = bd.getInt("userid");
                // remindstate gives the initial confirmed state; getBoolean yields false when the
                // key is absent.
                isConfirmed = bd.getBoolean("remindstate");
                remindTime = bd.getLong("timestamp");
                remindId = bd.getInt("remindid");
                pillInfo = bd.getString("pillinfo");
                LogUtil.logInfo(logTag, "remindtime : %d, remindid : %d, remindstate : %b, mstrPillsInfo :%s", remindTime, remindId, isConfirmed, pillInfo);
                // Pill info is a flat list of "pillId,times" pairs
                String[] arrStr = pillInfo.split(",");
                LogUtil.logInfo(logTag, "arrstr length : %d ", arrStr.length);

                // Example: "12,1.5,7,2" gives {pillid 12, pilltimes 1.5} and {pillid 7, pilltimes
                // 2}. Fields are read two at a time, so the string needs an even number of them.
                for (int i = 0; i < arrStr.length; i += 2) {
                    Map pillInfo = new HashMap();
                    pillInfo.put("pillid", arrStr[i]);
                    pillInfo.put("pilltimes", arrStr[i + 1]);
                    pillList.add(pillInfo);
                }
            }
        }
    }

    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.medecine_record_layout);
        stateLabel = (TextView) findViewById(R.id.medecine_record_remind);
        timeText = (TextView) findViewById(R.id.medecine_record_time);
        statusText = (TextView) findViewById(R.id.medecine_record_status);
        confirmButton = (TextView) findViewById(R.id.medecine_record_confirmbtn);
        pillContainer = (LinearLayout) findViewById(R.id.medecine_record_list);

        confirmButton.setOnClickListener(confirmClickListener);
    }

    private void requestConfirm() {
        if (networkRequester != null) {
            // The request uses the signed-in user's id rather than userId; refreshView hides the
            // button for other users, so the two agree whenever it can be pressed.
            int userid = DeviceState.getInstance().getUserId();
            ArrayList reminds = new ArrayList();
            Map map = new HashMap();
            map.put("id", remindId);
            // The server receives the reminder id with its scheduled time, the same pair the
            // broadcasts use to identify a reminder.
            map.put("time", remindTime);
            reminds.add(map);
            networkRequester.confirmRemind2(userid, reminds, responseListener);
        }
    }

    private void refreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long timestamp = remindTime;
                long daystart = DateUtils.getDayBeginSeconds(timestamp);
                // Seconds since the start of the day; anything under 43200 (12 hours) counts as
                // morning. For example, 08:30 gives 30600 and the AM label, and 14:00 gives 50400
                // and the PM label.
                long daytime = timestamp - daystart;
                stateLabel.setText(daytime < 43200 ? getResources().getText(R.string.Medecine_Am) : getResources().getText(R.string.Medecine_Pm));

                LogUtil.logInfo(logTag, "daytime : %d", daytime);

                long hour = daytime / 3600;
                long min = daytime % 3600 / 60;

                String strTime = TimeFormat.formatClock(daytime);
                timeText.setText(strTime);

                if (isConfirmed) {
                    rootLayout.setBackgroundColor(getResources().getColor(R.color.bg_color_medecine_detail_3));
                    statusText.setText(getResources().getText(R.string.Pill_Finished));
                    confirmButton.setVisibility(View.GONE);
                } else {
                    rootLayout.setBackgroundColor(getResources().getColor(R.color.bg_color_medecine_detail_1));
                    statusText.setText(getResources().getText(R.string.Pill_Unfinished));
                    confirmButton.setVisibility(View.VISIBLE);
                }
                // Only the signed-in user may confirm their own reminder
                if (userId != DeviceState.getInstance().getUserId()) {
                    confirmButton.setVisibility(View.GONE);
                }
                // Rows are removed first, so each redraw, including the one on every resume,
                // rebuilds the pill list without duplicates.
                pillContainer.removeAllViews();
                Iterator iterator = pillList.iterator();
                while (iterator.hasNext()) {
                    Map<String, String> map = (Map<String, String>) iterator.next();
                    int nPillId = Integer.valueOf(DisplayUtils.getString(map, "pillid"));
                    // Pill details come from the local table for the shown user; a pill id with no
                    // saved record gets no row and is only logged.
                    PillInfo pism = MedicineInfoDao.getInstance().findByIdAndUserId(nPillId, userId);

                    LogUtil.logInfo(logTag, "pillid==%d", nPillId);
                    if (pism != null) {
                        float times = Float.valueOf(DisplayUtils.getString(map, "pilltimes"));
                        MedecineRecordDetailView mis = new MedecineRecordDetailView(MedecineRecordDetailActivity.this, null);
                        // Each pill row fills the width and is 90dp high, pairing the stored
                        // remaining count with the times given in the intent.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DisplayUtils.dpToPx(90.0F));
                        mis.setRecordData(userId, pism.getUrl(), pism.getName(), pism.getRemainNumber(), times);
                        pillContainer.addView(mis, layoutParams);
                    } else
                        LogUtil.logInfo(logTag, "pism==null");
                }
            }
        });
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.navigation_medecine_record_detail);
        navBar.setNavTitle(R.string.Medicine_Reminder_Details);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(logTag);

        bindViews();
        // Views are bound and extras parsed here, before onResume calls refreshView, which needs
        // both.
        parseIntentExtras();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(confirmReceiver);
    }

    private BroadcastReceiver confirmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED".equals(intent.getAction())) {
                LogUtil.logInfo(logTag, "get ACTION_CLING_AURA_PILLREMIND_CONFIRMED ");
                Bundle data = intent.getBundleExtra("pillremindinfo");
                ArrayList pillremindinfo = data.getStringArrayList("pillremindinfo");
                if (pillremindinfo != null && pillremindinfo.size() > 0) {
                    Iterator iterator = pillremindinfo.iterator();
                    while (iterator.hasNext()) {
                        String strInfo = (String) iterator.next();
                        String[] arrStr = strInfo.split(",");
                        int id = Integer.valueOf(arrStr[0]);
                        long timestamp = Long.valueOf(arrStr[1]);
                        // Only a broadcast entry carrying this reminder's id and scheduled time
                        // marks it confirmed.
                        if (remindId == id && remindTime == timestamp) {
                            isConfirmed = true;
                            refreshView();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED");

        if (VersionUtil.supportsReceiverFlags()) {
            // Where receiver flags are supported, the receiver is not exported; otherwise senders
            // must hold VersionUtil.RECEIVER_PERMISSION.
            registerReceiver(confirmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
            registerReceiver(confirmReceiver, intentFilter, VersionUtil.RECEIVER_PERMISSION, null);

        // The first draw happens here rather than in onCreate, and it repeats on every resume.
        refreshView();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.layout_medecine_record_detail_view);
    }


}
