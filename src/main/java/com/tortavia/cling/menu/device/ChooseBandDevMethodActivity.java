/*
 * Offers two ways to add a band: scanning a code with the camera, or a manual path. Bluetooth and
 * then location runtime permissions are walked one at a time. onCreate caches the permission
 * arrays and their counts, reads the device type from the intent extras, and opens the Bluetooth
 * rationale dialog and, when needed, the location-off dialog. Confirming the Bluetooth dialog
 * starts requestBluetoothPermissions. onRequestPermissionsResult then resumes that chain by
 * request code until both indices reach their counts. The camera permission is handled on its own,
 * and once it is granted both click and callback start CaptureActivity under scanRequestCode.
 */
package com.tortavia.cling.menu.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.util.VersionUtil;
import app.util.PermissionUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.zxing.client.android.CaptureActivity;

import app.util2.ClingCommonUtil;

public class ChooseBandDevMethodActivity extends ClingBleBaseActivity {

    private static final String TAG = "ChooseBandDevMethodActi";

    /**
     * Static, so the value outlives this instance. onCreate resets it to -1, and it stays -1
     * unless the intent has extras.
     */
    private static int selectedDeviceType = -1;

    @Override
    protected void initNavBar() {
        super.initNavBar();
        navBar = (NavigationBarView)findViewById(R.id.device_choose_band_method_nabar);

        navBar.setNavTitle(R.string.alert_scan_uniquq_code);
    }


    @Override
    protected void onServiceReady() {

    }

    @Override
    protected void onNetworkReady() {

    }


    /**
     * Tags permission callbacks that belong to the Bluetooth chain, so onRequestPermissionsResult
     * resumes that chain.
     */
    private final int bluetoothPermissionCode = 1006;
    /**
     * showCameraPermissionDialog requests the camera with this code.
     */
    private final int cameraPermissionCode = 0;
    /**
     * Tags callbacks for the location chain, which ends the whole walk.
     */
    private final int locationPermissionCode = 1003;
    /**
     * Holds the same value (0) as cameraPermissionCode. The two stay apart because this one comes
     * back through onActivityResult and the other through onRequestPermissionsResult.
     */
    private final int scanRequestCode = 0;
    /**
     * Taken from PermissionUtil in onCreate. When it is null or empty, requestBluetoothPermissions
     * skips straight to the location chain.
     */
    private String[] bluetoothPermissions;
    private String[] locationPermissions;

    /**
     * Set just before the Bluetooth dialog opens in onCreate. As an instance field it starts false
     * in every new instance.
     */
    private boolean dialogShown = false;
    /**
     * Array length, or 0 when the array is null or empty. The chain compares the index against
     * this to know whether any permission is left.
     */
    private int bluetoothPermissionCount = 0;
    /**
     * Next permission to examine. It advances both when a permission is already granted and when a
     * request is sent, so each one is visited once per instance, and a denied one is not asked
     * again.
     */
    private int bluetoothPermissionIndex = 0;

    /**
     * Same count and index pair as the Bluetooth fields, for the location array.
     */
    private int locationPermissionCount = 0;
    private int locationPermissionIndex = 0;

    /**
     * Checks the permission at the current index. If it is missing, asks for it and returns to
     * wait for the callback; if it is granted, advances and recurses while any remain. Example
     * with two permissions where the first is granted: index 0 becomes 1, which is below 2, so it
     * recurses; index 1 is missing, so it requests it and moves to 2. The callback then sees 2 is
     * not below 2 and moves to location.
     */
    private void requestBluetoothPermissions() {
        if (bluetoothPermissions != null && bluetoothPermissions.length != 0) {
            int granted = ContextCompat.checkSelfPermission(ChooseBandDevMethodActivity.this,
                    bluetoothPermissions[bluetoothPermissionIndex]);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                LogUtil.logInfo(TAG, "BlueToothPermissionNum ungranted is " + (bluetoothPermissionIndex));
                LogUtil.logInfo(TAG, "BlueToothPermission ungranted is " + bluetoothPermissions[bluetoothPermissionIndex]);
                // Post-increment moves the index past the requested permission before the callback
                // arrives, which is what lets the callback's comparison with the count tell
                // whether more remain.
                PermissionUtil.requestPermissionIfNeeded(this, bluetoothPermissions[bluetoothPermissionIndex++],
                        bluetoothPermissionCode);
                return;
            } else {
                LogUtil.logInfo(TAG, "BlueToothPermissionNum granted is " + (bluetoothPermissionIndex));
                bluetoothPermissionIndex++;
                if (bluetoothPermissionIndex < bluetoothPermissionCount) {
                    requestBluetoothPermissions();
                    return;
                }
            }
        }

        // Reached when the array is null or empty, or when the last Bluetooth permission was
        // already granted.
        requestLocationPermissions();
    }

    /**
     * Same one-at-a-time walk as the Bluetooth chain but with no follow-on step; it stops once the
     * index reaches locationPermissionCount.
     */
    private void requestLocationPermissions() {
        if (locationPermissions != null && locationPermissions.length != 0) {
            int granted = ContextCompat.checkSelfPermission(ChooseBandDevMethodActivity.this,
                    locationPermissions[locationPermissionIndex]);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                LogUtil.logInfo(TAG, "LocationPermissionNum ungranted is " + (locationPermissionIndex));
                LogUtil.logInfo(TAG, "LocationPermission ungranted is " + locationPermissions[locationPermissionIndex]);
                // Post-increment, as in the Bluetooth chain, so the location callback resumes at
                // the next entry.
                PermissionUtil.requestPermissionIfNeeded(this, locationPermissions[locationPermissionIndex++],
                        locationPermissionCode);
            } else {
                LogUtil.logInfo(TAG, "LocationPermissionNum granted is " + (locationPermissionIndex));
                locationPermissionIndex++;
                if (locationPermissionIndex < locationPermissionCount) {
                    requestLocationPermissions();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (requestCode == scanRequestCode) {
            // On RESULT_OK the intent's extras are read directly, so the scanner must return data
            // carrying extras; the "result" string is only logged.
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("result");
                LogUtil.logInfo(TAG, "scan result = " + result);
            }

        }
    }

    /**
     * Opens a non-cancelable dialog only when VersionUtil.needsLocationCheck() holds and location
     * is off. Its confirm button just dismisses it.
     */
    private void showLocationOffDialog() {


        LogUtil.logInfo(TAG, "ClingCommonUtil.checkLocationIsOpen() is " + ClingCommonUtil.isLocationEnabled());

        if (VersionUtil.needsLocationCheck() && !ClingCommonUtil.isLocationEnabled()) {

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);


            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.cling_band_mian_dialog, null);
            final AlertDialog dialog = builder.create();
            dialog.setView(layout, 0, 0, 0, 0);
            dialog.setCancelable(false);
            dialog.show();

            TextView tvTitle = (TextView) layout.findViewById(R.id.main_dialog_title);
            String strTitle = getString(R.string.turn_on_location);
            tvTitle.setText(strTitle);

            String strContent = getString(R.string.open_location_setting_tips);
            TextView tvContent = (TextView) layout.findViewById(R.id.main_dialog_content);
            tvContent.setText(strContent);

            TextView tvCancelBtn = (TextView) layout.findViewById(R.id.main_dialog_del_or_cancel_btn);
            TextView tvConfirmBtn = (TextView) layout.findViewById(R.id.main_dialog_save_or_confirm_btn);
            String strConfirmBtn = getString(R.string.ok);
            tvConfirmBtn.setText(strConfirmBtn);
            String strCancelBtn = getString(R.string.cancel);
            tvCancelBtn.setText(strCancelBtn);

            LinearLayout tvWeightLayout = (LinearLayout) layout.findViewById(R.id.main_dialog_del_save_layout);
            View viewSeparator = layout.findViewById(R.id.main_dialog_line_separator);
            // Hiding the cancel button and the separator, with a weight sum of 1, leaves confirm
            // as the row's only button.
            tvCancelBtn.setVisibility(View.GONE);
            float weight = 1;
            tvWeightLayout.setWeightSum(weight);
            viewSeparator.setVisibility(View.GONE);
            tvConfirmBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void setActivityContentLayout() {
        super.setActivityContentLayout();
        setContentView(R.layout.activity_choose_band_dev_method);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);


        // The arrays and counts must be set before the Bluetooth dialog's confirm can run the
        // chain that reads them.
        bluetoothPermissions = PermissionUtil.getBluetoothPermissions();
        if (bluetoothPermissions != null && bluetoothPermissions.length > 0) {
            bluetoothPermissionCount = bluetoothPermissions.length;
        }
        locationPermissions = PermissionUtil.getLocationPermissions();
        if (locationPermissions != null && locationPermissions.length > 0) {
            locationPermissionCount = locationPermissions.length;
        }

        // The field is static, so it is reset here to keep an old value from leaking in. If extras
        // exist but lack the key, getInt yields 0, which the manual click handler treats the same
        // as -1.
        selectedDeviceType = -1;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                selectedDeviceType = extras.getInt("choosed_device_type");
            }
        }

        RelativeLayout input_uniquq_code_layout = (RelativeLayout) findViewById(R.id.input_uniquq_code_layout);
        TextView scan_uniquq_code_tips_txt = (TextView) findViewById(R.id.scan_uniquq_code_tips_txt);
        ImageView phone_drawable = (ImageView) findViewById(R.id.phone_drawable);
        ImageView bracelet_drawable = (ImageView) findViewById(R.id.bracelet_drawable);
        // The Bluetooth dialog and the location-off dialog below can both be open at once, since
        // neither waits for the other.
        if (!dialogShown) {
            dialogShown = true;
            showBluetoothPermissionDialog();
        }
        showLocationOffDialog();
        if (ClingCommonUtil.isGeheatPackage()) {
            scan_uniquq_code_tips_txt.setVisibility(View.GONE);
            phone_drawable.setImageDrawable(getResources().getDrawable(R.drawable.pairing_phone_drawable));
            bracelet_drawable.setImageDrawable(getResources().getDrawable(R.drawable.pairing_bracelet_drawable));
        }
        input_uniquq_code_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent;


                // Without camera permission this shows a rationale dialog whose confirm asks for
                // it. The scan then starts from onRequestPermissionsResult instead of here.
                if (!PermissionUtil.hasPermission(ChooseBandDevMethodActivity.this,
                        Manifest.permission.CAMERA)) {
                    showCameraPermissionDialog();
                } else {
                    // transfer to scan activity
                    mIntent = new Intent(ChooseBandDevMethodActivity.this, CaptureActivity.class);

                    // FLAG_ACTIVITY_CLEAR_TOP:如果该Activity在同一个进程的任务栈中，那么在该Activity之上的所有Activity都会被关闭，
                    // 并且把此Intent传递给已经运行的它的新实例。没有其他行为。(自身Activity不会调用onNewItent)
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The scanned value comes back to onActivityResult under this code.
                    startActivityForResult(mIntent, scanRequestCode); // requestCode
                }
            }
        });

        RelativeLayout manual_add_scan_band_layout = (RelativeLayout) findViewById(R.id.manual_add_scan_band_layout);
        manual_add_scan_band_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive type hands control back to the caller with RESULT_OK and an empty
                // intent, then closes. A value of -1 or 0 opens DeviceConnectViewPagerV2Activity
                // with an empty bundle instead.
                if (selectedDeviceType > 0) {
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Bundle mBundle = new Bundle();
                    openActivityWithBundle(DeviceConnectViewPagerV2Activity.class, mBundle);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes by request code: camera, Bluetooth chain, or location chain.
        if (requestCode == cameraPermissionCode) {
            // Re-checks the live permission state instead of reading grantResults. A denial shows
            // a long toast; a grant starts the scanner just as the click handler does.
            if (!PermissionUtil
                    .hasPermission(ChooseBandDevMethodActivity.this, Manifest.permission.CAMERA)) {
                showToast(R.string.alert_reopen_camera_permission, Toast.LENGTH_LONG);
            } else {
                Intent mIntent;

                mIntent = new Intent(ChooseBandDevMethodActivity.this, CaptureActivity.class);

                // FLAG_ACTIVITY_CLEAR_TOP:
                // 如果该Activity在同一个进程的任务栈中，那么在该Activity之上的所有Activity都会被关闭，
                // 并且把此Intent传递给已经运行的它的新实例。没有其他行为。(自身Activity不会调用onNewItent)
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(mIntent, scanRequestCode); // requestCode
            }
        }else if(requestCode == bluetoothPermissionCode){
            // The index is already past the permission just answered. While it is below the count
            // the Bluetooth walk continues; otherwise it moves on to location.
            if (bluetoothPermissionIndex < bluetoothPermissionCount) {
                requestBluetoothPermissions();
            } else {
                requestLocationPermissions();
            }
        }else if(requestCode == locationPermissionCode){
            // Once the index reaches the count, nothing more is requested and the chain ends.
            if (locationPermissionIndex < locationPermissionCount) {
                requestLocationPermissions();
            }
        }
    }

    /**
     * Non-cancelable rationale dialog, 300 dp high after conversion to pixels. Confirm starts the
     * Bluetooth chain at the current index; cancel dismisses it and calls cancelAndExit.
     */
    private void showBluetoothPermissionDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.cling_camera_dialog, null);
        final AlertDialog dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        int height = DisplayUtils.dpToPx(300.0F);
        params.height = height;
        dialog.getWindow().setAttributes(params);

        TextView tvConfirmBtn = (TextView) layout.findViewById(R.id.camera_dialog_save_btn);
        TextView tvCancelBtn = (TextView) layout.findViewById(R.id.scan_dialog_del_or_cancel_btn);
        String strMsg = getString(R.string.alert_Bluetooth_permission_lack);
        TextView tvContent = (TextView) layout.findViewById(R.id.scan_dialog_content);
        tvContent.setText(strMsg);

        tvConfirmBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestBluetoothPermissions();
            }
        });

        tvCancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelAndExit();
            }
        });
    }

    /**
     * Reuses the camera dialog layout with a confirm label. Confirm asks for CAMERA under
     * cameraPermissionCode, so the answer arrives in onRequestPermissionsResult. Cancel only
     * dismisses, so the screen stays open.
     */
    private void showCameraPermissionDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.cling_camera_dialog, null);
        final AlertDialog dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        int height = DisplayUtils.dpToPx(300.0F);
        params.height = height;
        dialog.getWindow().setAttributes(params);

        TextView tvConfirmBtn = (TextView) layout.findViewById(R.id.camera_dialog_save_btn);
        TextView tvCancelBtn = (TextView) layout.findViewById(R.id.scan_dialog_del_or_cancel_btn);
        TextView tvContent = (TextView) layout.findViewById(R.id.scan_dialog_content);
        tvConfirmBtn.setText(R.string.confirm);
        String strMsg = getString(R.string.alert_camera_permission_lack);
        tvContent.setText(strMsg);

        tvConfirmBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PermissionUtil
                        .requestPermissionIfNeeded(ChooseBandDevMethodActivity.this, Manifest.permission.CAMERA, cameraPermissionCode);
            }
        });

        tvCancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
