/*
 * Prepares and sends a lost-device report. onCreate creates a LostDeviceInfo and fills it from
 * device state and stored preferences (time, contact, name, address, coordinates). It then binds
 * the form, where a watcher keeps reportInfo.extra in step with the contact field. The submit
 * button sends location, address and contact through the network requester. When the server
 * answers with a positive lost id, the LostDeviceTable entry keyed by reportTime gets that id and
 * MyLostedDeviceDetailsActivity opens for it.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LostDeviceTable;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.model2.LostDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class ReportMyLostedDeviceActivity extends ClingFinalBaseActivity {

    private LostDeviceInfo reportInfo;
    /**
     * Seconds at the time the form was filled; this is the key passed to
     * LostDeviceTable.updateLostId once the server returns a lost id.
     */
    private long reportTime;
    private long lostId;

    private static final String TAG = ReportMyLostedDeviceActivity.class.getSimpleName();

    /**
     * Copies every edit of the contact field into reportInfo.extra, so submitReport sends whatever
     * the field holds. setText in bindViews also passes through here.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            reportInfo.extra = s.toString();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    };

    private View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only a null contact is refused; an empty string still submits.
            if (reportInfo.extra != null) {
                submitReport();
            } else {
                showToast("Please input your phone number");
            }

        }

    };

    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onNetworkFailed(ServerRequest failedRequest, Object exObj) {
            showErrorMessage(exObj);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest successRequest, Object dataObj) {

        }

        @Override
        public void onResponse(ServerRequest successRequest, String response) {

        }

        @Override
        public boolean onResponse(ServerRequest successRequest, HashMap resultMap) {
            String url = successRequest.url;
            // Only the report endpoint's response is handled; other responses are ignored and
            // still return true.
            if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/report?access_token")) {
                LogUtil.logInfo(TAG, "map is " + resultMap.toString());

                Map subMap = DisplayUtils.getMapValue(resultMap, "data");
                if (subMap != null) {
                    lostId = DisplayUtils.getLongValue(subMap, "lostid");
                    // A missing or non-positive lost id leaves the table unchanged and keeps this
                    // screen open.
                    if (lostId > 0) {
                        LostDeviceTable.getInstance().updateLostId(reportTime, lostId);
                        LogUtil.logInfo(TAG, "lostId is : " + lostId);
                        Bundle bundle = new Bundle();
                        bundle.putLong(MyLostedDeviceDetailsActivity.BUNDLE_KEY_SEARCHING_DEVICE_DETAIL_LOST_ID, lostId);
                        openActivityWithBundle(MyLostedDeviceDetailsActivity.class, bundle);
                    }

                }

            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest successRequest, HttpResponse response) {
            return false;
        }

    };

    private void applyStoredValueB() {
        // Check whether library provided a valid user longitude
        double lng = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
        // A stored longitude of zero leaves reportInfo.lng unchanged.
        if (lng != 0) {
            reportInfo.lng = lng;
        }
    }

    /**
     * Order matters: applyPhoneNumber sets extra before applyDisplayLabel prefixes it with the
     * country code, and bindViews later replaces extra with the bound phone or account.
     */
    private void fillReportFields() {
        applyReportTime();
        applyPhoneNumber();
        applyDisplayLabel();
        applyUserName();
        applyStoredIdentifier();
        applyStoredValueC();

        applyStoredValueB();
    }

    private void bindViews() {
        TextView areaView = (TextView)findViewById(R.id.userName);
        String userName = reportInfo.userName;
        if (userName != null) {
            areaView.setText(userName);
        }

        areaView = (TextView)findViewById(R.id.userPhone);
        // Shows extra as filled so far, including the country-code prefix, before the lines below
        // replace it.
        String userPhone = reportInfo.extra;
        if (userPhone != null) {
            areaView.setText(userPhone);
        }

        EditText editView = (EditText)findViewById(R.id.contact);
        editView.addTextChangedListener(phoneWatcher);
        String extraPhone = reportInfo.extra;

        // use binding phone first.
        reportInfo.extra = DeviceState.getInstance().getSharedHelper().phone;
        extraPhone = reportInfo.extra;
        if (extraPhone == null || extraPhone.length() <= 0) {
            // use email address
            reportInfo.extra = DeviceState.getInstance().getSharedHelper().memberAccount;
        }

        extraPhone = reportInfo.extra;
        if (extraPhone != null) {
            editView.setText(extraPhone);
        }

        areaView = (TextView)findViewById(R.id.locateSubmit);
        areaView.setOnClickListener(submitListener);
    }

    private void submitReport() {
        // request server
        if (networkRequester != null && reportInfo != null) {
            // Only lng, lat, address and extra are sent; userName and lastTime stay local.
            networkRequester.reportLostDevice(reportInfo.lng, reportInfo.lat, reportInfo.address, reportInfo.extra,
                                              responseListener);
        }

    }

    /**
     * The last stored address, when present, becomes reportInfo.address; otherwise the field keeps
     * its default.
     */
    private void applyStoredIdentifier() {
        String identifier = ClingSharedPreferenceUtil.getInstance().getLastAddress();

        if (identifier != null) {
            reportInfo.address = identifier;
        }

    }

    /**
     * Falls back to the stored bind name when DeviceState has no phone; if both are null, extra is
     * left unchanged.
     */
    private void applyPhoneNumber() {
        String phone = DeviceState.getInstance().userPhone;
        if (phone == null) {
            phone = ClingSharedPreferenceUtil.getInstance().getBindName();
        }

        if (phone != null) {
            reportInfo.extra = phone;
        }
    }

    private void applyUserName() {
        String userName = DeviceState.getInstance().userName;
        if (userName != null) {
            reportInfo.userName = userName;
        }
    }

    private void applyDisplayLabel() {
        // wrap phone number with country code
        String phoneNumber = null;

        if (reportInfo.extra != null) {
            // For example, a stored 5550100 becomes the country code, a space, then 5550100; a
            // null extra stays null.
            phoneNumber = DisplayUtils.getCountryCode() + " " + reportInfo.extra;
        }

        if (phoneNumber != null) {
            reportInfo.extra = phoneNumber;
        }

    }

    private void applyStoredValueC() {
        // Check whether library provided a valid user latitude
        double lat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
        // Same rule as longitude: zero keeps the previous latitude.
        if (lat != 0) {
            reportInfo.lat = lat;
        }

    }

    private void applyReportTime() {
        // reportTime is always set. lastTime is set only when the clock reads past the fixed
        // cutoff 1388505600 seconds; otherwise it keeps its default.
        long reportSeconds = DateUtils.getNowSeconds();
        reportTime = reportSeconds;
        if (reportSeconds > 1388505600L) {
            reportInfo.lastTime = reportSeconds;
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.report_lost_navigation_bar);

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.report_my_losted_device_activity);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        // A fresh object on each creation. fillReportFields must run before bindViews, which reads
        // and overwrites its fields.
        reportInfo = new LostDeviceInfo();

        fillReportFields();

        bindViews();

        // Only logs how many lost devices are stored locally.
        ArrayList arrCldm = LostDeviceTable.getInstance().getAllLostDevices();
        if (arrCldm != null) {
            LogUtil.logInfo(TAG, "arrCldm is " + arrCldm.size());
        }

    }

}
