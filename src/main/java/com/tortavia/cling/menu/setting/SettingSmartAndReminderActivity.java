/*
 * Serves as a menu leading to the reminder, sleep reminder and smart-notification screens, and
 * shows or hides entries depending on device model and brand package. Before the permission entry
 * opens the smart-notification screen, the contacts permissions are requested one at a time.
 * permissionNum acts as a cursor that requestNextPermission advances and
 * onRequestPermissionsResult resumes from. The screen opens only when the walk ends with every
 * permission in the set held.
 */
package com.tortavia.cling.menu.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.PermissionUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.homepage.ReminderMainV2Activity;
import com.tortavia.cling.homepage.SleepReminderActivity;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

public class SettingSmartAndReminderActivity extends ClingNavigationActivity {

    /**
     * permissionTotal is the length of permissionsToRequest and permissionNum is the index of the
     * next permission to check. Together they carry the walk across the asynchronous permission
     * callbacks.
     */
    private int permissionTotal = 0;
    private int permissionNum = 0;

    private String[] permissionsToRequest;

    // Walks through permissionsToRequest, asking for the first one not yet granted
    private void requestNextPermission() {
        // This requires permissionNum < permissionTotal. The post-increment moves the cursor past
        // the requested permission before the result arrives, so the callback resumes at the next
        // one, and request code 0 is what the callback checks. Example with three permissions
        // where only the second is missing: index 0 is granted and the cursor becomes 1, the
        // recursion requests index 1 and sets the cursor to 2, and the callback then checks index
        // 2.
        if (ContextCompat.checkSelfPermission(this, permissionsToRequest[permissionNum]) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.logInfo(logTag, "PermissionNum ungranted is " + permissionNum);
            PermissionUtil.requestPermissionIfNeeded(this, permissionsToRequest[permissionNum++], 0);

        } else {
            LogUtil.logInfo(logTag, "PermissionNum granted is " + permissionNum);
            permissionNum++;
            // Permissions already granted are skipped by recursion, with no system dialog.
            if (permissionNum < permissionTotal) {
                requestNextPermission();
            } else if (PermissionUtil.hasPermissions(this, permissionsToRequest)) {
                openActivity(SettingSmartNotificationActivity.class);
            }
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.id_nav_smart_and_reminder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navBar.setNavTitle(R.string.SettingsSmartAndReminder);
        // Partner-brand packages replace the title just set.
        if (ClingCommonUtil.isPartnerBrandPackage()) {
            navBar.setNavTitle(2131823885);
        }

        RelativeLayout defaultSmartNotificationSection = (RelativeLayout) findViewById(R.id.id_ll_smart_notification_default);
        RelativeLayout permissionCourseContainer = (RelativeLayout) findViewById(R.id.id_ll_permission_course_main);
        RelativeLayout reminderContainer = (RelativeLayout) findViewById(R.id.id_ll_reminder_main);
        TextView sectionTitle = (TextView)findViewById(R.id.id_tv_sleep_reminder_setting_section);
        RelativeLayout sleepReminderContainer = (RelativeLayout) findViewById(R.id.id_ll_sleep_reminder_main);
        RelativeLayout smartNotification = (RelativeLayout)findViewById(2131300022);
        RelativeLayout nextPageSmartNotification = (RelativeLayout)findViewById(R.id.id_ll_next_page_smart_notification);

        // The sleep reminder heading and entry are made visible only for these models; otherwise
        // they keep their visibility from the layout.
        if (DisplayUtils.isSleepModel()
                || DisplayUtils.isSleepBandModel()
                || DisplayUtils.isSleepWatchModel()
                || DisplayUtils.isSleepTrackerModel()
                || DisplayUtils.isSleepRingModel()
                || DisplayUtils.isRestModel()
                || DisplayUtils.isRestBandModel()
                || DisplayUtils.isMoodModel()
                || DisplayUtils.isMoodBandModel()
                || DisplayUtils.isMoodWatchModel()
                || DisplayUtils.isNapModel()
                || DisplayUtils.isBedtimeModel()
                || DisplayUtils.isWakeModel()
        ) {
            sectionTitle.setVisibility(View.VISIBLE);
            sleepReminderContainer.setVisibility(View.VISIBLE);
        }

        // Exactly one of the two smart-notification entries is shown, chosen by whether this is a
        // partner-brand package.
        if (ClingCommonUtil.isPartnerBrandPackage()){
            defaultSmartNotificationSection.setVisibility(View.GONE);
            smartNotification.setVisibility(View.VISIBLE);
        } else {
            defaultSmartNotificationSection.setVisibility(View.VISIBLE);
            smartNotification.setVisibility(View.GONE);
        }

        permissionCourseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click reloads the contacts permission set. When all are held the walk is
                // skipped; otherwise the cursor is reset to 0, so a walk left unfinished earlier
                // starts over.
                permissionsToRequest = PermissionUtil.contactsPermissions;
                permissionTotal = permissionsToRequest.length;
                if (!PermissionUtil.hasPermissions(SettingSmartAndReminderActivity.this, permissionsToRequest)) {
                    permissionNum = 0;
                    requestNextPermission();
                } else {
                    openActivity(SettingSmartNotificationActivity.class);
                }
            }
        });

        reminderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ReminderMainV2Activity.class);
            }
        });

        sleepReminderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SleepReminderActivity.class);
            }
        });

        nextPageSmartNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingSmartNotificationActivity.class);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 0 is the request code used by requestNextPermission
        if (requestCode == 0) {
            LogUtil.logInfo(logTag, "onRequestPermissionsResult android R");
            // grantResults is read at the same index as permissions, so both arrays are taken to
            // have the same length.
            for(int i = 0;i < permissions.length;i++){
                LogUtil.logInfo(logTag, "onRequestPermissionsResult permissions:%s,grantResults[%d]:%d",permissions[i],i,grantResults[i]);
            }
            LogUtil.logInfo(logTag, "PermissionNum:%d, PermissionTotal:%d",permissionNum,permissionTotal);

            // The walk continues whether or not the previous request was granted. A denial shows
            // up only in the final hasPermissions check, which then leaves the user on this
            // screen.
            if (permissionNum < permissionTotal) {
                requestNextPermission();
            } else {
                if (PermissionUtil.hasPermissions(SettingSmartAndReminderActivity.this, permissionsToRequest)) {
                    openActivity(SettingSmartNotificationActivity.class);
                }
            }
        }
    }


    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.setting_smart_and_reminder);
    }
}
