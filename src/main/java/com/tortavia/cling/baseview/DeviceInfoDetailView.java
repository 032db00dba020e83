/*
 * Displays a device's details and diagnostics. The constructor inflates device_info_detail_view
 * and caches every field view. setViewContent fills each field from a
 * PERIPHERAL_DEVICE_INFO_CONTEXT, using "N/A" for missing values. It also compares the update
 * version held in the DeviceState singleton with the device's software version, and shows an
 * update indicator when an update is available. The diagnostics block appears only while
 * ClingCommonUtil reports the service ready.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;

import app.util2.ClingCommonUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceInfoDetailView extends ClingBaseView {
    private static final String TAG = DeviceInfoDetailView.class.getSimpleName();

    private View contentView = null;
    private TextView softwareVersionText = null;
    private TextView firmwareVersionText = null;
    private TextView modelText = null;
    private TextView clingIdText = null;
    private TextView touchVersionText = null;
    private TextView bondTimeText = null;
    private TextView flashTypeText = null;
    private View updateIndicator = null;
    private View detailView = null;


    private View deviceStatsView = null;    //device diagnostic statis info
    private TextView batteryText = null;
    private TextView resetCountText = null;
    private TextView memoryText = null;
    private TextView fileText = null;
    private TextView otherText = null;

    private View optionalView = null;

    public interface Listener {
    }


    /**
     * This is independent of setViewContent, which never changes the optional section.
     */
    public void setDetailVisible(boolean visible) {
        optionalView.setVisibility(visible ? VISIBLE : GONE);
    }

    public DeviceInfoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(TAG);
        contentView = LayoutInflater.from(context).inflate(R.layout.device_info_detail_view, null, true);
        addView(contentView);

        softwareVersionText = (TextView)contentView.findViewById(R.id.software_version_text);
        firmwareVersionText = (TextView)contentView.findViewById(R.id.firmware_version_text);
        modelText = (TextView)contentView.findViewById(R.id.model_info);
        clingIdText = (TextView)contentView.findViewById(R.id.cling_id_info);
        touchVersionText = (TextView)contentView.findViewById(R.id.touch_versioninfo_text);
        bondTimeText = (TextView)contentView.findViewById(R.id.bonding_date_info);
        flashTypeText = (TextView) contentView.findViewById(R.id.flash_version_info);
        optionalView = contentView.findViewById(R.id.optional_view);
        detailView = contentView.findViewById(R.id.detail_info_view);
        updateIndicator = contentView.findViewById(R.id.update_indicator);

        deviceStatsView = contentView.findViewById(R.id.Device_Debug_View2);
        batteryText = (TextView)contentView.findViewById(R.id.diagnostic_battery_info);
        resetCountText = (TextView)contentView.findViewById(R.id.diagnostic_reset_count_info);
        memoryText = (TextView)contentView.findViewById(R.id.diagnostic_memory_count_info);
        fileText = (TextView)contentView.findViewById(R.id.diagnostic_file_count_info);
        otherText = (TextView)contentView.findViewById(R.id.diagnostic_other_info);

        // Setting a listener makes the view clickable, so taps on it are consumed there and do not
        // reach the parent.
        detailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //do nothing
            }
        });

    }

    public void setListener(Listener listener) {

    }


    public void setViewContent(PERIPHERAL_DEVICE_INFO_CONTEXT info) {
        // A null info leaves all views showing their previous content.
        if (null == info) {
            return;
        }
        if (null != info.modelNumber) {
            modelText.setText(info.modelNumber);
        } else {
            modelText.setText("N/A");
        }

        // Both the detail row and the indicator start hidden, and only a newer update version
        // turns them on below.
        detailView.setVisibility(GONE);
        if (null != info.softwareVersion) {
            softwareVersionText.setText(info.softwareVersion);
            updateIndicator.setVisibility(GONE);
            // Without update info, or without an update version, the firmware field shows "N/A"
            // and no update is flagged.
            if(DeviceState.getInstance().updateInfo == null){
                firmwareVersionText.setText("N/A");
            }else if(DeviceState.getInstance().updateInfo.version == null){
                firmwareVersionText.setText("N/A");
            }
            else{
                firmwareVersionText.setText(DeviceState.getInstance().updateInfo.version);
                if(info.softwareVersion != null){
                    // The comparison uses the software version of DeviceState's current device,
                    // not info.softwareVersion. Only a positive result reveals the detail row and
                    // the indicator.
                    if(DisplayUtils.compareVersions(DeviceState.getInstance().updateInfo.version,DeviceState.getInstance().getDeviceInfo().softwareVersion) > 0){
                        detailView.setVisibility(VISIBLE);
                        updateIndicator.setVisibility(VISIBLE);
                    }
                }
            }
        } else {
            softwareVersionText.setText("N/A");
        }


        if (null != info.clingId) {
            String tempString = info.clingId;
            // Ids longer than 20 characters are cut to their first 19, so a 25-character id shows
            // 19 characters. An id of exactly 20 characters is shown whole.
            if (info.clingId.length() > 20) {
                tempString = info.clingId.substring(0, 19);
            }
            clingIdText.setText(tempString);
        } else {
            clingIdText.setText("N/A");
        }

        if (null != info.touchVersion) {
            touchVersionText.setText(info.touchVersion);
        } else {
            touchVersionText.setText("N/A");
        }

        if (info.bondEpoch > 0) {
            // bondEpoch is formatted as a time in seconds with a fixed US-locale pattern. A value
            // of zero or less shows "N/A".
            bondTimeText.setText(DateUtils.formatSeconds(info.bondEpoch, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)));
        } else {
            bondTimeText.setText("N/A");
        }

        // flashType is shown as a raw number, even when it is 0.
        flashTypeText.setText(String.valueOf(info.flashType));

        if(ClingCommonUtil.isServiceReady()){
            deviceStatsView.setVisibility(View.VISIBLE);

            // The doubled percent sign prints a literal "%", so a battery level of 85 shows as
            // "85%".
            batteryText.setText(String.format("%d%%",info.batteryLevel));
            resetCountText.setText(String.format("%d",info.resetCount));
            memoryText.setText(String.format("%d",info.memoryAvailable));
            fileText.setText(String.format("%d",info.fileAvailable));
            otherText.setText("N/A");
        }
        else{
            deviceStatsView.setVisibility(View.GONE);
        }
    }
}
