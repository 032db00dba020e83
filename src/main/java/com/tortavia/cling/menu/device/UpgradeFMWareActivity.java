/*
 * Runs a firmware upgrade of a BLE wearable from a settings screen. The upgrade button is gated on
 * device presence, battery level and ephemeris download, and the firmware image comes either from
 * a bundled raw resource or from a download URL. A worker thread reads the image and checks its
 * CRC, then sendFirmware hands it to the ClingCommunicatorService on the UI thread. Progress,
 * disconnects and completion return through the DeviceEventListener set in onServiceReady, which
 * shares the progress, upgrading, firmwareData and disconnectCount fields with the rest of the
 * class. No upgrade can start until onServiceReady has set communicator, and hideProgressView is
 * the only place that releases the wake lock.
 */
package com.tortavia.cling.menu.device;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.ViewAnimations;

import app.model2.UpdateInfo;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class UpgradeFMWareActivity extends ClingBleBaseActivity {
    private static final String TAG = UpgradeFMWareActivity.class.getSimpleName();
    /**
     * Static, so one wake lock is shared by every instance of this activity; acquireWakeLock
     * creates it lazily and hideProgressView releases it and sets it back to null.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * newVersion and firmwareUrl come from the DeviceState cache in onCreate or from the version
     * response in networkCallback; firmwareUrl is read only by the download branch of
     * startUpgrade.
     */
    private String newVersion = null;
    private String firmwareUrl = null;
    /**
     * Number of rebind events tolerated mid-transfer; once disconnectCount reaches this with
     * progress below 0.9999, onBindingChanged fails the upgrade instead of resending.
     */
    private final int retryLimit = 3;
    /**
     * Incremented on every onBindingChanged and reset to 0 just before startUpgrade in the
     * countdown and low-battery paths.
     */
    private int disconnectCount = 0;

    private TextView deviceVersionText;
    private RelativeLayout progressContainer;
    private TextView countdownText;
    private RelativeLayout progressPanel;
    private ProgressBar progressBar;
    private ImageView dialogIcon;
    private TextView progressText;
    private TextView newVersionText;
    private TextView updateDescText;
    private TextView confirmButton;
    /**
     * Whole image including its two trailing CRC bytes, so every length passed to the communicator
     * is length - 2; null means no image is loaded, which makes onBindingChanged ignore rebinds.
     */
    private byte[] firmwareData = null;
    /**
     * Set only after updatePeripheralFirmware accepts the image. It decides whether back is
     * refused, whether completion reports success and whether the post-100% check forces a
     * failure.
     */
    private boolean upgrading = false;
    private AlertDialog upgradingDialog;
    /**
     * lastProgress only throttles logging in onDistanceUpdate; progress holds the latest reported
     * fraction, from 0.0 to 1.0.
     */
    private double lastProgress = 0.0f;
    private double progress = 0.0f;
    /**
     * Created in onCreate on the main thread, so the delayed check posted in onDistanceUpdate runs
     * on the main looper.
     */
    private Handler progressCheckHandler = null;

    /**
     * Wait after progress reaches 1.0 before an upgrade that is still marked as running is treated
     * as failed.
     */
    private long checkDelayMs = 15 * 1000;

    /**
     * Keeps a single delayed check pending even when progress is reported at or above 1.0 many
     * times.
     */
    private boolean checkingProgress = false;
    /**
     * Assigned only in onServiceReady; while it is null, startUpgrade returns without doing
     * anything.
     */
    private ClingCommunicatorService communicator = null;
    private boolean formatRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        progressCheckHandler = new Handler();

        // Uses update info cached by an earlier version check; when it is absent, onResume
        // requests it and networkCallback fills these fields.
        if (DeviceState.getInstance().updateInfo != null) {
            newVersion = DeviceState.getInstance().updateInfo.version;
            firmwareUrl = DeviceState.getInstance().updateInfo.url;
        }

        // The BLE service is started here only when DeviceState reports wristOn; binding still
        // happens in onResume.
        if (DeviceState.getInstance().wristOn) {
            StartBleService();
        }

        // bindViews must come first because setupViews writes into the views it binds.
        bindViews();
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps onFinish from starting an upgrade after the screen has gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Created by showUpgradingDialog; its onFinish is what starts the normal upgrade path.
     */
    private CountDownTimer countDownTimer = null;

    private void acquireWakeLock() {
        try {
            // Created only once; later calls reuse the static instance.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // SCREEN_DIM_WAKE_LOCK keeps the screen dimly on and the CPU running while the
                // image is downloaded and transferred.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GE-HEAT:FirmwareUpgradeWakelockTag");
            }

            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so a wake lock problem never stops the upgrade
            // from starting.
            e.printStackTrace();
        }
    }

    private void bindViews() {
        deviceVersionText = (TextView) findViewById(R.id.set_device_version);
        newVersionText = (TextView) findViewById(R.id.new_version_title);
        updateDescText = (TextView) findViewById(R.id.new_version_content);
        confirmButton = (TextView) findViewById(R.id.upgrade_confirm_btn);
        progressContainer = (RelativeLayout) findViewById(R.id.ble_progress_view_parent);
        progressPanel = (RelativeLayout) findViewById(R.id.ble_progress_view_container);
        progressText = (TextView) findViewById(R.id.upgrade_progress_text);
        progressBar = (ProgressBar) findViewById(R.id.ble_progress_bar);
    }

    /**
     * Posted from the post-100% check. It disconnects only while the gattConnected flag is set and
     * then clears that flag, so a second run does nothing.
     */
    private Runnable disconnectRunnable = new Runnable() {

        @Override
        public void run() {
            if (gattConnected && communicator != null) {
                communicator.disconnectBleDevice();
                gattConnected = false;
            }
        }
    };

    /**
     * Callers include the download thread and communicator callbacks, hence runOnUiThread. It
     * clears the loaded image, both progress values and upgrading, so back works again and rebinds
     * stop resending; it then hides the overlay and releases the wake lock.
     */
    private void hideProgressView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.logInfo(TAG, "hideProgressView() entered.");

                    firmwareData = null;
                    progress = 0.0f;
                    lastProgress = 0.0f;
                    upgrading = false;

                    progressContainer.setVisibility(View.GONE);
                    progressPanel.setVisibility(View.GONE);

                    if (null != wakeLock) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the static part of the screen once at creation, so the version and description shown
     * reflect what was known in onCreate.
     */
    private void setupViews() {
        navBar.setNavTitle(R.string.set_upgrade);

        String deviceName = ClingSharedPreferenceUtil.getInstance().getBindName();

        String appName = DisplayUtils.getAppName();
        // Shows the app name followed by the device name bound in preferences.
        deviceVersionText.setText(appName + " " + deviceName);

        // The version title is set only when a version is known; the fixed suffix goes after " -
        // ".
        if (newVersion != null) {
            newVersionText.setText(newVersion + " - \u65b0\u7248\u672c\u529f\u80fd\uff1a");
        }

        // Without cached update info the description is blanked rather than left showing the
        // layout's text.
        if (DeviceState.getInstance().updateInfo != null) {
            updateDescText.setText(DeviceState.getInstance().updateInfo.desc);
        } else {
            updateDescText.setText("");
        }

        confirmButton.setOnClickListener(upgradeClickListener);

        // swallow clicks so the views below the progress overlay stay untouched
        progressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Checks run in this order. An ephemeris download in progress blocks the upgrade with a toast.
     * Missing registered device info shows a one-button not-found dialog. A battery level at or
     * below 15 shows a warning whose OK starts the upgrade at once, skipping the countdown.
     * Otherwise the 90 s countdown dialog starts it. For example, batteryLevel 15 takes the
     * warning path and 16 goes to the countdown.
     */
    private View.OnClickListener upgradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (communicatorService.isEphemerisDownloadingNow()) {
                showToast(R.string.ephemeris_downloading_try_later);
                return;
            }

            PERIPHERAL_DEVICE_INFO_CONTEXT di = communicator.getmRegDeviceInfo();

            if (di == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeFMWareActivity.this,
                        AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = layoutinflater.inflate(R.layout.view_dual_button_dialog, null);
                final AlertDialog dialog = builder.create();
                dialog.setView(dialogView, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();

                ((TextView) dialogView.findViewById(R.id.dialog_msg_title)).setText(getString(R.string.not_found));
                ((TextView) dialogView.findViewById(R.id.dialog_msg_body)).setText(getString(R.string.upgrade_notfound_desc));
                final TextView confirmButton = ((TextView) dialogView.findViewById(R.id.right_btn));
                final TextView cancelButton = ((TextView) dialogView.findViewById(R.id.left_btn));
                confirmButton.setText(getString(R.string.OK));
                cancelButton.setText(getString(R.string.alert_close));
                LinearLayout mlnButtons = (LinearLayout) dialogView.findViewById(R.id.btnContainers);
                View mVal = dialogView.findViewById(R.id.sep_h);

                // Hiding the left button and the separator and setting the weight sum to 1 lets
                // the OK button fill the two-button layout's row.
                cancelButton.setVisibility(View.GONE);
                mlnButtons.setWeightSum(1.0f);

                mVal.setVisibility(View.GONE);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                return;
            }

            if (di.batteryLevel <= 15) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeFMWareActivity.this,
                        AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = layoutinflater.inflate(R.layout.view_dual_button_dialog, null);
                final AlertDialog dialog = builder.create();
                dialog.setView(dialogView, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();

                ((TextView) dialogView.findViewById(R.id.dialog_msg_title)).setText(getString(R.string.low_power_title));
                ((TextView) dialogView.findViewById(R.id.dialog_msg_body)).setText(getString(R.string.low_power_msg_content));
                final TextView confirmButton = ((TextView) dialogView.findViewById(R.id.right_btn));
                final TextView cancelButton = ((TextView) dialogView.findViewById(R.id.left_btn));
                confirmButton.setText(getString(R.string.OK));
                cancelButton.setText(getString(R.string.alert_cancel));

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                        // Resets the retry budget that onBindingChanged counts against, for this
                        // attempt.
                        disconnectCount = 0;
                        LogUtil.logInfo(TAG, "startUpgradeFirmware(), mnFirmwareUpgradeDisconnectCnt=" + disconnectCount);

                        // Both flags false select the branch of startUpgrade that downloads from
                        // firmwareUrl.
                        startUpgrade(false, false);

                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                return;
            }

            showUpgradingDialog();
        }
    };

    /**
     * Shown from onServiceReady when legacy upgrade mode is on and the device's softwareVersion
     * parses below airDensity. Its single button starts the bundled cling_01_204 path through
     * startUpgrade(true, false).
     */
    private void showOldFirmwareDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeFMWareActivity.this,
                AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutinflater.inflate(R.layout.view_dual_button_dialog, null);
        final AlertDialog dialog = builder.create();
        dialog.setView(v, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();

        ((TextView) v.findViewById(R.id.dialog_msg_title)).setText("\u63d0\u9192");
        ((TextView) v.findViewById(R.id.dialog_msg_body))
                .setText("\u60a8\u7684\u624b\u8868\u56fa\u4ef6\u4f4e\u4e8e1.204\uff0c\u8bf7\u5148\u5347\u7ea7\u52301.204\uff0c\n\u5347\u7ea7\u6210\u529f\u540e\u9000\u51faAPP\uff0c\u518d\u505a\u8fdb\u4e00\u6b65\u5347\u7ea7");
        final TextView confirmButton = ((TextView) v.findViewById(R.id.right_btn));
        final TextView cancelButton = ((TextView) v.findViewById(R.id.left_btn));
        LinearLayout mlnButtons = (LinearLayout) v.findViewById(R.id.btnContainers);
        View mVal = v.findViewById(R.id.sep_h);

        cancelButton.setVisibility(View.GONE);
        mlnButtons.setWeightSum(1.0f);

        mVal.setVisibility(View.GONE);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Checked again at click time because a download may have begun while the dialog
                // was open; in that case the screen is left instead.
                if (communicatorService.isEphemerisDownloadingNow()) {
                    showToast(R.string.now_updating_ephemeris);
                    cancelAndExit();
                } else {
                    startUpgrade(true, false);
                }
            }
        });

    }

    /**
     * Shown from onServiceReady when the device version compares below "3.117". Confirming starts
     * startUpgrade(false, true), which selects the cling_3_117 resource branch, unless an
     * ephemeris download is running.
     */
    private void showCompatibilityDialog() {
        String dialogTitle = getResources().getString(R.string.dialog_nitice_title);
        String dialogContent = getResources().getString(R.string.firmware_needs_compatible);
        final AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeFMWareActivity.this,
                AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutinflater.inflate(R.layout.view_dual_button_dialog, null);
        final AlertDialog dialog = builder.create();
        dialog.setView(v, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();

        ((TextView) v.findViewById(R.id.dialog_msg_title)).setText(dialogTitle);
        ((TextView) v.findViewById(R.id.dialog_msg_body)).setText(dialogContent);
        final TextView confirmButton = ((TextView) v.findViewById(R.id.right_btn));
        final TextView cancelButton = ((TextView) v.findViewById(R.id.left_btn));
        LinearLayout mlnButtons = (LinearLayout) v.findViewById(R.id.btnContainers);
        View mVal = v.findViewById(R.id.sep_h);

        cancelButton.setVisibility(View.GONE);
        mlnButtons.setWeightSum(1.0f);

        mVal.setVisibility(View.GONE);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (communicatorService.isEphemerisDownloadingNow()) {
                    showToast(R.string.now_updating_ephemeris);
                    cancelAndExit();
                } else {
                    startUpgrade(false, true);
                }

            }
        });

    }

    /**
     * Non-cancelable dialog with a rotating icon and a countdown. When the countdown ends, the
     * dialog is dismissed, disconnectCount is reset and the download upgrade is started.
     */
    private void showUpgradingDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeFMWareActivity.this,
                AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutinflater.inflate(R.layout.view_upgrading_dialog, null);
        upgradingDialog = builder.create();
        upgradingDialog.setView(v, 0, 0, 0, 0);
        upgradingDialog.setCancelable(false);
        countdownText = (TextView) v.findViewById(R.id.dialog_msg_countdown);
        dialogIcon = (ImageView) v.findViewById(R.id.dialog_animation_icon);
        upgradingDialog.show();

        ViewAnimations.playAnimationWithInterpolator(this, dialogIcon, R.anim.logo_rotate);

        // 90,000 ms in total, ticking every 1,000 ms.
        countDownTimer = new CountDownTimer(1000 * 90, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining seconds are truncated, so millisUntilFinished of 89,600 shows 89.
                countdownText.setText(String.format("\u6b63\u5728\u51c6\u5907\u66f4\u65b0\uff0c%d\u79d2...", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {

                upgradingDialog.dismiss();

                disconnectCount = 0;
                LogUtil.logInfo(TAG, "startUpgradeFirmware(), mnFirmwareUpgradeDisconnectCnt=" + disconnectCount);

                startUpgrade(false, false);
            }
        }.start();
    }

    /**
     * Downloading and reading the stream block, so they run on a new thread. below1204 and is3117
     * pick a bundled resource, and any other combination downloads from firmwareUrl.
     */
    private void startUpgrade(final boolean below1204, final boolean is3117) {
        // Nothing could receive the image without a communicator, so no wake lock or spinner is
        // started.
        if (this.communicator == null) {
            return;
        }

        acquireWakeLock();
        // This spinner covers the download; dismissProgressAsync removes it once the image is read
        // or an exception is caught.
        showDefaultProgress();

        new Thread() {
            @Override
            public void run() {
                try {
                    FileDownloader downloader = new FileDownloader();
                    InputStream in = null;

                    // A resource branch applies only when its mode flag and its caller flag are
                    // both true. It also needs airDensity to equal the expected float exactly;
                    // otherwise in stays null and the attempt ends at the null check below.
                    if (DisplayUtils.isLegacyFirmwareUpgrade() && below1204) {
                        LogUtil.logInfo(TAG, "\u5c0f\u4e8e1.204 upgrade filestream");

                        if (DeviceState.getInstance().airDensity == 1.204f) {
                            in = getResources().openRawResource(R.raw.cling_01_204);
                        }
                    } else if (DisplayUtils.needs3117Upgrade() && is3117) {
                        if (DeviceState.getInstance().airDensity == 3.117f) {
                            in = getResources().openRawResource(R.raw.cling_3_117);
                        }

                    } else {
                        LogUtil.logInfo(TAG, "204\u53ca\u4ee5\u4e0a upgrade filestream mstrFirmwareUrl is " + firmwareUrl);

                        in = downloader.open(firmwareUrl);
                    }

                    // No source was opened, so hideProgressView clears the state and releases the
                    // wake lock.
                    if (null == in) {
                        hideProgressView();
                        return;
                    }

                    // The whole stream is read into memory; a null result aborts the same way as a
                    // missing stream.
                    firmwareData = downloader.readByteByByte(in);
                    in.close();

                    if (firmwareData == null) {
                        hideProgressView();
                        return;
                    }

                    // The spinner goes before verification; the progress overlay appears only once
                    // sendFirmware's transfer is accepted.
                    dismissProgressAsync();

                    LogUtil.logInfo(TAG, String.format("downlaod firmware: %d, crc: %x %x", firmwareData.length,
                            firmwareData[firmwareData.length - 1], firmwareData[firmwareData.length - 2]));

                    // the last two bytes hold the file's CRC, little-endian
                    int filecrc = ((firmwareData[firmwareData.length - 1] & 0xFF) << 8)
                            | (firmwareData[firmwareData.length - 2] & 0xFF);
                    // For example, 0x12 at length-1 and 0x34 at length-2 give 0x1234; the mask
                    // keeps the result within 16 bits.
                    filecrc &= 0xFFFF;

                    // CRC-16 seeded with 0xFFFF over every byte except the trailing two. A
                    // mismatch rejects the image before anything reaches the device.
                    int crc = DisplayUtils.computeCrc16(firmwareData, firmwareData.length - 2, 0xFFFF);

                    LogUtil.logInfo(TAG, String.format("gotcrc: 0x%x, file crc: 0x%x", crc, filecrc));
                    if (crc != filecrc) {
                        LogUtil.logWarning(TAG,
                                String.format("Check crc ERROR: gotcrc: 0x%x, file crc: 0x%x", crc, filecrc));
                        showToast(R.string.upgrade_dowload_firmware_failed);
                        hideProgressView();
                        return;
                    }

                    // The length excludes the two CRC bytes.
                    sendFirmware(firmwareData, firmwareData.length - 2);
                } catch (MalformedURLException e) {
                    dismissProgressAsync();
                    showErrorMessage(e);
                    e.printStackTrace();
                } catch (SocketException e) {
                    dismissProgressAsync();
                    showErrorMessage(e);
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    dismissProgressAsync();
                    showErrorMessage(e);
                    e.printStackTrace();
                } catch (IOException e) {
                    dismissProgressAsync();
                    showToast(R.string.upgrade_dowload_firmware_failed);
                    hideProgressView();
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Wrapped in runOnUiThread so any thread may call it. For example, 0.5 becomes 50.0 and the
     * bar is set to 50. Values at or above 0.9992 show a fixed "100%" instead of the formatted
     * percentage.
     */
    private void updateProgress(final double progressValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float percent = (float) (progressValue * 100.0);

                if (progressBar != null) {
                    progressBar.setProgress((int) percent);
                }

                if (progressText != null) {
                    if (progressValue < 0.9992) {
                        String format = getString(R.string.upgrade_firmware_progress_text);
                        progressText.setText(String.format(format, percent));
                    } else {
                        progressText.setText("100%");
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread. It resets the display to 0 and stops LE scanning, then hands the
     * image over only while BLE is connected. A return of 0 means accepted and turns on the
     * overlay and upgrading. A return of 3 opens a dialog offering to format the device's storage,
     * and any other result leaves the screen unchanged. onBindingChanged also calls this to resend
     * after a reconnect.
     */
    private void sendFirmware(final byte[] firmware, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress = 0.0f;
                lastProgress = 0.0f;
                progressBar.setProgress(0);
                String format = getString(R.string.upgrade_firmware_progress_text);
                progressText.setText(String.format(format, 0.0));

                if (null != communicator) {

                    communicator.stopLeScanDevice();

                    if (communicator.isBleConnected()) {
                        int hr = communicator.updatePeripheralFirmware(firmware, length);
                        if (hr == 0) {
                            progressContainer.setVisibility(View.VISIBLE);
                            // Builds for the Cling package also get the framed loading background
                            // on the overlay.
                            if (ClingCommonUtil.isClingPackage()) {
                                progressContainer.setBackground(getResources().getDrawable(R.drawable.loading_frame));
                            }
                            progressPanel.setVisibility(View.VISIBLE);
                            upgrading = true;
                        } else {
                            if (3 == hr) {
                                // Already on the UI thread; this nested post runs afterwards, and
                                // the isFinishing check avoids showing a dialog on a closing
                                // activity.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (!isFinishing()) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    UpgradeFMWareActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                                            LayoutInflater layoutinflater = (LayoutInflater) getSystemService(
                                                    Context.LAYOUT_INFLATER_SERVICE);
                                            View v = layoutinflater.inflate(R.layout.view_dual_button_dialog, null);
                                            final AlertDialog dialog = builder.create();
                                            dialog.setView(v, 0, 0, 0, 0);
                                            dialog.setCancelable(false);
                                            dialog.show();

                                            ((TextView) v.findViewById(R.id.dialog_msg_title))
                                                    .setText(getString(R.string.flash_overflow));
                                            ((TextView) v.findViewById(R.id.dialog_msg_body))
                                                    .setText(getString(R.string.flash_overflow_format));
                                            final TextView confirmButton = ((TextView) v.findViewById(R.id.right_btn));
                                            final TextView cancelButton = ((TextView) v.findViewById(R.id.left_btn));
                                            confirmButton.setText(getString(R.string.OK));
                                            cancelButton.setText(getString(R.string.alert_cancel));

                                            confirmButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    dialog.dismiss();
                                                    // Confirming formats the device's disk and reloads
                                                    // its device info while the default spinner is
                                                    // shown.
                                                    if (communicator != null) {
                                                        formatRequested = true;
                                                        showDefaultProgress();
                                                        communicator.formatDisk();
                                                        communicator.loadDeviceInfo();
                                                    }

                                                }
                                            });

                                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    dialog.dismiss();
                                                }
                                            });

                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void handleBackKey() {
        // A running transfer below 0.9999 refuses to leave and re-enables the nav button. At
        // 0.9999 or above, or when not upgrading, the screen exits; an upgrading session first
        // stops auto-connect and disconnects.
        if (this.upgrading && this.progress < 0.9999) {
            showToast(R.string.upgrade_firmware_cannot_escape);
            navBar.setNavLeftClickable(true);
        } else {
            if (this.upgrading) {
                if (null != communicator) {
                    communicator.stopAutoConnecting();
                    communicator.disconnectBleDevice();
                }
            }
            cancelAndExit();
        }
    }

    @Override
    protected void initNavBar() {
        // Assigns the navBar field that setupViews and handleBackKey use.
        navBar = (NavigationBarView) findViewById(R.id.navigationBar);
    }

    @Override
    protected void onServiceReady() {
        LogUtil.logInfo(TAG, "onBleServiceConnected is in");
        if (null != communicatorService) {
            communicator = communicatorService;
            if (communicator.getmRegDeviceInfo() != null && communicator.getmRegDeviceInfo().softwareVersion != null) {
                if (DisplayUtils.isLegacyFirmwareUpgrade()) {
                    // softwareVersion is parsed as a float and compared with airDensity; a smaller
                    // value shows the old-firmware dialog.
                    if (Float.parseFloat(communicator.getmRegDeviceInfo().softwareVersion) < DeviceState.getInstance().airDensity) {
                        showOldFirmwareDialog();
                    }
                }
                if (DisplayUtils.needs3117Upgrade()) {
                    // A negative compareVersions result against "3.117" shows the compatibility
                    // dialog; both version checks can fire, giving two dialogs.
                    if (DisplayUtils.compareVersions(communicator.getmRegDeviceInfo().softwareVersion, "3.117") < 0) {
                        showCompatibilityDialog();
                    }
                }
            }

            this.communicator.SetCommCallback(new ClingCommunicatorService.DeviceEventListener() {
                @Override
                public void onRegistered() {
                }

                @Override
                public void onSyncStarted() {
                }

                @Override
                public void onSyncFinished() {
                    LogUtil.logInfo(TAG, "onDeviceDisconnected entered.");

                    if (progressBar != null) {
                        LogUtil.logInfo(TAG, "onDeviceDisconnected progress bar exists.");

                        // Only a transfer that has started but not finished, with progress
                        // strictly between 0.0005 and 1.0, is routed to the failure handler. For
                        // example, 0.4 fails, while 0.0003 and 1.0 are ignored.
                        if (progress > 0.0005 && progress < 1.0) {
                            onProgress(8);
                        }
                    }
                }

                @Override
                public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceinfo) {
                    LogUtil.logInfo(TAG, "onDeviceInfoAvailable is in");
                    LogUtil.logInfo(TAG, "onDeviceInfoAvailable deviceinfo.softwareVersion is " + deviceinfo.softwareVersion);
                }

                @Override
                public void onStatusChanged(boolean status, boolean forced) {
                }

                @Override
                public void onBindSucceeded() {
                    LogUtil.logInfo(TAG, "onFirmwareUpgradeComplete() is in");
                    // Treated as completion only while upgrading is set; it then reports success,
                    // clears the state and leaves the screen.
                    if (upgrading) {
                        showToast(R.string.upgrade_firmware_success);
                        hideProgressView();
                        cancelAndExit();
                    }
                }

                @Override
                public void onBindingChanged() {
                    // Counted before the image check, so rebinds while no image is loaded still
                    // use up the budget until the next reset.
                    disconnectCount++;

                    LogUtil.logInfo(TAG, "onPerformRegistrationEnd(), mnFirmwareUpgradeDisconnectCnt=" + disconnectCount);

                    // Ignored when no image is loaded or the image has no bytes beyond its CRC.
                    if (firmwareData == null || firmwareData.length <= 2) {
                        LogUtil.logInfo(TAG, "onPerformRegistrationEnd(), firmware not ready");
                        return;
                    }

                    LogUtil.logInfo(TAG, "onPerformRegistrationEnd(), firmware ready");

                    if (progressBar != null) {
                        LogUtil.logInfo(TAG, "onPerformRegistrationEnd(), progress bar ready");

                        // At 0.9999 or more the transfer counts as complete: firmware params are
                        // set again and state 6 is requested; a non-zero result stops silently.
                        if (progress >= 0.9999) {
                            LogUtil.logInfo(TAG, "onPerformRegistrationEnd(), progress is 100");
                            int hr = communicator.setFirmwareParams(firmwareData, firmwareData.length - 2);

                            if (hr != 0) {
                                return;
                            }
                            communicator.setFirmwareUpgradeState(6);
                        } else {
                            LogUtil.logInfo(TAG, "onPerformRegistrationEnd(), progress < 100");

                            // With retryLimit 3 and the counter reset to 0 before the start, the
                            // first and second rebinds below 0.9999 resend and the third fails
                            // through onProgress(8).
                            if (disconnectCount >= retryLimit) {
                                onProgress(8);
                            } else {
                                // When skipping is not allowed, the whole image is sent again.
                                // When it is allowed, params are set and state 1 is requested
                                // instead.
                                if (!DisplayUtils.isFirmwareSkipAllowed()) {
                                    sendFirmware(firmwareData, firmwareData.length - 2);
                                } else {
                                    int hr = communicator.setFirmwareParams(firmwareData, firmwareData.length - 2);

                                    if (hr != 0) {
                                        return;
                                    }
                                    communicator.setFirmwareUpgradeState(1);
                                }
                            }
                        }
                    } else {
                        LogUtil.logInfo(TAG, "onPerformRegistrationEnd(), progress bar not ready");
                    }
                }

                @Override
                public void onDeregisterFinished(boolean status, boolean forced) {
                }

                @Override
                public void onDailyActivityUpdated() {
                }

                @Override
                public void onMinuteData(MinuteData minuteData) {
                }

                @Override
                public void onAlarmUpdated() {
                }

                @Override
                public void onHeartRateStart() {
                }

                @Override
                public void onDistanceUpdate(double v) {
                    // The transfer fraction, from 0 to 1, arrives through this callback.
                    progress = v;

                    // Logs only after a rise of more than 0.001 since the last logged value; for
                    // example, 0.1005 after 0.1000 is skipped, while 0.1015 is logged.
                    if (progress - lastProgress > 0.001) {
                        LogUtil.logInfo(TAG, "progress: " + progress);
                        lastProgress = progress;
                    }

                    updateProgress(progress);

                    // On reaching 1.0, one check is scheduled for checkDelayMs later. If upgrading
                    // is still true then, meaning the completion callback has not cleared it
                    // through hideProgressView, the link is dropped and the upgrade is reported as
                    // failed.
                    if (progress >= 1.0 && !checkingProgress) {
                        checkingProgress = true;
                        progressCheckHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.logInfo(TAG, "Firmware check: start checking upgrading...");

                                if (upgrading && progressBar != null) {
                                    LogUtil.logInfo(TAG, "Firmware check: start checking ble connection...");

                                    if (communicator != null) {
                                        LogUtil.logInfo(TAG, "Firmware check: disconnect ble connection...");
                                        runOnUiThread(disconnectRunnable);
                                        onProgress(3000);
                                    }
                                }

                                // Cleared after the check runs so that a later report at 1.0 can
                                // schedule another.
                                checkingProgress = false;
                            }
                        }, checkDelayMs);
                    }
                }

                @Override
                public void onProgress(final int percentage) {
                    // Failure handler for every path in this class; the percentage argument is
                    // only logged.
                    LogUtil.logInfo(TAG, "onFirmwareUpgradeFailed(%d) entered.", percentage);
                    hideProgressView();
                    showToast(R.string.upgrade_firmware_failed);
                }

                @Override
                public void onConnectionReady() {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The BLE service is bound only while the screen is in the foreground; onResume binds it
        // again.
        unbindBleService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Falls back to the shared service reference kept in DeviceState.
        if (null == communicatorService) {
            communicatorService = DeviceState.getInstance().communicatorService;
        }

        bindBleService();
        // Version info is requested only when nothing is cached and a network requester exists,
        // using the language ID from preferences.
        if (null != networkRequester && DeviceState.getInstance().updateInfo == null) {
            LogUtil.logInfo(TAG, "UpgradeFMWareActivity ClingData.getInstance().mCfim == null is in");
            int lID = ClingSharedPreferenceUtil.getInstance().getAppLanguage();

            networkRequester.requestLatestVersion(lID, networkCallback);
        }
    }

    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest url, HashMap map) {
            // Responses are matched by URL prefix on the server base URL. A non-null "data" map
            // from the update request becomes UpdateInfo: newVersion and firmwareUrl feed the next
            // download, and DeviceState caches it for the next onCreate. The getface response is
            // only logged.
            if (url.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling?")) {
                LogUtil.logInfo(TAG, "file/updatecling map is " + map.toString());

                Map mData = (Map) map.get("data");

                if (mData != null) {
                    UpdateInfo info = new UpdateInfo(mData);

                    newVersion = info.version;
                    firmwareUrl = info.url;
                    LogUtil.logInfo(TAG, String.format("got update info: " + info.toString()));
                    DeviceState.getInstance().updateInfo = info;
                }
            } else if (url.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/getface?")) {

                LogUtil.logInfo(TAG, "file/getface map is " + map.toString());

            }
            return true;
        }

        @Override
        public void onResponse(ServerRequest url, String orignalData) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest url, HttpResponse response) {

            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest url, Object obj) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
        }
    };

    @Override
    protected void setActivityContentLayout() {
        // The hook through which this activity's layout is supplied.
        setContentView(R.layout.activity_update_firmware);
    }
}
