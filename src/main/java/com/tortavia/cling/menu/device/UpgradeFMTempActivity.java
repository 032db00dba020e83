/*
 * Runs a firmware upgrade for a connected BLE peripheral from a screen that shows its progress.
 * onCreate reads the raw-resource id and version from the intent; each time the BLE service is
 * ready, registerCommCallback installs the device listener and calls checkBatteryAndStart, which
 * in turn starts startUpgradeFirmware. That method loads the image on a worker thread, checks its
 * trailing CRC and hands the payload to sendFirmware, which starts the transfer on the UI thread.
 * Listener callbacks then update progress, the static wake lock and the upgradeStarted, progress
 * and finishChecked fields, and endUpgrade resets them when the upgrade finishes or fails.
 */
package com.tortavia.cling.menu.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.FileDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UpgradeFMTempActivity extends ClingBleBaseActivity {

  private static final String TAG = UpgradeFMTempActivity.class.getSimpleName();
  /**
   * Static, so the one lock is shared by every instance of this activity; the field is null while
   * no lock is held.
   */
  private static PowerManager.WakeLock wakeLock = null;
  private Handler progressCheckHandler = null;
  /**
   * Raw resource holding the firmware image; -1 means the intent did not supply one, and
   * startUpgradeFirmware then stops with a "file not found" toast.
   */
  private int mnRawRecouresId = -1;
  private float mnFirmwareVersion = -1;
  private CountDownTimer countDownTimer = null;
  private ProgressBar progressBar = null;
  private TextView percentText = null;
  private TextView versionText = null;
  /**
   * Releases the lock once and clears the field, so a later acquireWakeLock builds a fresh one.
   */
  private void releaseWakeLock() {
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }

  /**
   * A screen-dim lock keeps the screen on, dimmed, during the transfer; any failure in getting or
   * acquiring it is only printed and the upgrade goes on without it.
   */
  private void acquireWakeLock() {
    try {
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                                  "GE-HEAT:FirmwareUpgradeWakelockTag");
      }
      if (wakeLock != null) {
        wakeLock.acquire();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Missing extras leave both fields at -1.
   */
  private void readIntentExtras() {
    Intent intent = getIntent();
    if (null != intent) {
      Bundle bundle = intent.getExtras();

      if (null != bundle) {
        mnRawRecouresId = bundle.getInt("raw_resource", -1);
        mnFirmwareVersion = bundle.getFloat("fmware_version", -1);
      }
    }
  }

  private void bindViews() {
    percentText = (TextView) this.findViewById(R.id.firmware_percent);
    versionText = (TextView) this.findViewById(R.id.firmware_version);
    progressBar = (ProgressBar) this.findViewById(R.id.firmware_progress);
  }

  @Override
  protected void setActivityContentLayout() {
    setContentView(R.layout.new_upgrade_firmware_layout);
  }

  @Override
  protected void initNavBar() {
    navBar = (NavigationBarView) findViewById(R.id.new_upgrade_navbar);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(TAG);
    progressCheckHandler = new Handler();
    StartBleService();
    readIntentExtras();
    bindViews();
    showVersion();
  }

  @Override
  protected void onServiceReady() {
    LogUtil.logInfo(TAG, "onBleServiceConnected is in");
    registerCommCallback();

  }

  @Override
  protected void onPause() {
    super.onPause();
    unbindBleService();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (null == communicatorService) {
      communicatorService = DeviceState.getInstance().communicatorService;
    }
    bindBleService();

  }

  /**
   * Needs communicator to be set, which registerCommCallback does just before calling this. With
   * battery at 15 or below the user must confirm in a dialog; otherwise the upgrade starts on its
   * own after a 3-second timer. With no device info, only a toast is shown.
   */
  private void checkBatteryAndStart() {
    PERIPHERAL_DEVICE_INFO_CONTEXT mDeviceInfo = communicator.getmRegDeviceInfo();

    if (null != mDeviceInfo) {
      // For example, a level of 15 opens the dialog, while 16 takes the timer path.
      if (mDeviceInfo.batteryLevel <= 15) {

        AlertDialog.Builder builder =
            new AlertDialog.Builder(UpgradeFMTempActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater =
            (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View upgradeChoiceView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog dialog1 = builder.create();
        dialog1.setView(upgradeChoiceView, 0, 0, 0, 0);
        dialog1.setCancelable(false);
        dialog1.show();

        TextView title = upgradeChoiceView.findViewById(R.id.common_dialog_title);
        title.setText(getString(R.string.upgrade_low_battery_title));
        TextView content = (TextView) upgradeChoiceView.findViewById(R.id.common_dialog_content);
        content.setText(getString(R.string.upgrade_low_battery_1));
        TextView mConfirm_tv =
            (TextView) upgradeChoiceView.findViewById(R.id.dialog_rightbtn_1);
        TextView mCancel_tv =
            (TextView) upgradeChoiceView.findViewById(R.id.dialog_leftbtn_1);
        mConfirm_tv.setText(getString(R.string.dialog_confirm));
        mCancel_tv.setText(getString(R.string.dialog_cancel));

        mConfirm_tv.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            dialog1.dismiss();
            // Resets the disconnect counter before each new attempt.
            mnFirmwareUpgradeDisconnectCnt = 0;
            LogUtil.logInfo(TAG, "startUpgradeFirmware(), mnFirmwareUpgradeDisconnectCnt=" +
                            mnFirmwareUpgradeDisconnectCnt);
            startUpgradeFirmware();
          }
        });
        mCancel_tv.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            dialog1.dismiss();
          }
        });
      } else {
        // 3000 ms total with 1000 ms ticks; onTick does nothing, so this only delays the start.
        countDownTimer = new CountDownTimer(3000, 1000) {
          @Override
          public void onTick(long l) {

          }

          @Override
          public void onFinish() {
            mnFirmwareUpgradeDisconnectCnt = 0;
            startUpgradeFirmware();
          }
        };
        countDownTimer.start();
      }
    } else {
      showToast(R.string.firmware_version_filed);
    }
  }

  private final int mnMaxFirmwareUpgradeDisconnectCnt = 3;

  private int mnFirmwareUpgradeDisconnectCnt = 0;

  private ClingCommunicatorService communicator = null;
  /**
   * Returns at once if no service is bound. Because checkBatteryAndStart runs at the end, every
   * service-ready callback installs a new listener and runs the battery check again.
   */
  private void registerCommCallback() {
    if (null == communicatorService) {
      return;
    }

    communicator = communicatorService;
    communicator.SetCommCallback(new ClingCommunicatorService.DeviceEventListener() {
      @Override
      public void onStatusChanged(boolean enforcePull, boolean success) {

      }

      @Override
      public void onBindingChanged() {

      }

      @Override
      public void onDeregisterFinished(boolean enforcePull, boolean success) {

      }

      @Override
      public void onProgress(int progress) {
        UpgradeFMTempActivity.this.showToast(R.string.firmware_upgrade_failed);
        endUpgrade();
      }

      @Override
      public void onHeartRateStart() {

      }

      @Override
      public void onSyncStarted() {

      }

      @Override
      public void onSyncFinished() {
        LogUtil.logInfo(TAG, "onDeviceDisconnected entered.");
        if (null != progressBar) {
          LogUtil.logInfo(TAG, "onDeviceDisconnected progress bar exists.");
          if ((progress > 0.0005) && (progress < 1.0)) {
            int mProgress = 8;
            onProgress(mProgress);
          }
        }
      }

      @Override
      public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT d) {

      }

      @Override
      public void onDailyActivityUpdated() {

      }

      @Override
      public void onBindSucceeded() {
        UpgradeFMTempActivity.this.showToast(R.string.firmware_upgrade_success);
        endUpgrade();
      }

      @Override
      public void onDistanceUpdate(double distance) {
        progress = distance;
        if ((distance - lastProgress) > 0.001) {
          LogUtil.logInfo(TAG, "progress: " + distance);
          lastProgress = distance;
        }

        updateProgress(distance);

        if (distance >= 1.0) {
          // finishChecked makes repeated 1.0 reports schedule only one check until that check has
          // run.
          if (!finishChecked) {
            finishChecked = true;
            progressCheckHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                LogUtil.logInfo(TAG, "Firmware check: start checking upgrading...");
                // If upgradeStarted is still true checkDelayMs after reaching 100%, no success
                // callback arrived; the link is dropped and the attempt is reported as failed.
                if (upgradeStarted && (null != progressBar)) {
                  LogUtil.logInfo(TAG, "Firmware check: start checking ble connection...");
                  if (null != communicator) {
                    LogUtil.logInfo(TAG, "Firmware check: disconnect ble connection...");
                    UpgradeFMTempActivity.this.runOnUiThread(disconnectRunnable);
                    onProgress(3000);
                  }
                }
                finishChecked = false;
              }
            },
  checkDelayMs);
          }
        }
      }

      @Override
      public void onMinuteData(MinuteData mMd1) {

      }

      @Override
      public void onAlarmUpdated() {

      }

      @Override
      public void onConnectionReady() {

      }

      @Override
      public void onRegistered() {

      }
    });

    checkBatteryAndStart();
  }

  private byte firmwareData[] = null;

  private boolean upgradeStarted = false;
  private double lastProgress = 0;
  /**
   * Converts the fraction to a percentage on the UI thread; for example, 0.456 sets the bar to 45
   * and formats 45.6 into the prompt. From 0.9992 upward the label shows "100%".
   */
  private void updateProgress(final double distance) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        float progress = (float) (distance * 100.0);
        if (progressBar != null) {
          progressBar.setProgress((int) progress);
        }

        if (percentText != null) {
          if (distance < 0.9992) {
            String mStr_sync_progress = getString(R.string.synchronizing_prompt);
            percentText.setText(String.format(mStr_sync_progress, progress));
          } else {
            percentText.setText("100%");
          }
        }
      }
    });
  }

  /**
   * Called from both the worker thread and the listener callbacks. It clears the image, progress
   * and started flag and releases the wake lock, but leaves the progress views as they are.
   */
  private void endUpgrade() {
    LogUtil.logInfo(TAG, "upgradeEnding() entered.");
    firmwareData = null;
    progress = 0;
    lastProgress = 0;
    upgradeStarted = false;
    releaseWakeLock();

  }

  /**
   * Wait, in milliseconds, between the first 100% report and the completion check in
   * onDistanceUpdate.
   */
  private long checkDelayMs = 15000;
  /**
   * The second argument is the payload length: the caller passes the image length minus the two
   * CRC bytes. The work runs on the UI thread because it first resets progressBar and percentText,
   * so bindViews must have run.
   */
  private void sendFirmware(final byte[] buffer, final int crc) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progress = 0;
        lastProgress = 0;
        progressBar.setProgress(0);
        String mStr_sync_progress = getString(R.string.synchronizing_prompt);
        percentText.setText(String.format(mStr_sync_progress, 0.0));

        if (null != communicator) {
          // Scanning is stopped before the transfer; if the link is not connected, nothing is sent
          // and no message is shown.
          communicator.stopLeScanDevice();
          if (communicator.isBleConnected()) {

            LogUtil.logInfo(TAG, "UpgradeFMTempAct length is " + crc);
            int result = communicator.updatePeripheralFirmware(buffer, crc);
            LogUtil.logInfo(TAG, "UpgradeFMTempAct result is " + result);

            // 0 marks the transfer as started and 3 opens the corrupted-firmware dialog; any other
            // result leaves upgradeStarted false and shows nothing.
            if (0 == result) {
              upgradeStarted = true;
            } else if (3 == result) {
              UpgradeFMTempActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Skips the dialog if the activity is already closing.
                  if (isFinishing()) {
                    return;
                  }
                  AlertDialog.Builder builder =
                      new AlertDialog.Builder(UpgradeFMTempActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                  LayoutInflater inflater =
                      (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                  final AlertDialog dialog1 = builder.create();
                  @SuppressLint("InflateParams") View upgradeChoiceView = inflater.inflate(
                      R.layout.dialog_common, null);

                  dialog1.setView(upgradeChoiceView, 0, 0, 0, 0);
                  dialog1.setCancelable(false);
                  dialog1.show();

                  TextView title = (TextView) upgradeChoiceView.findViewById(R.id.common_dialog_title);
                  title.setText(getString(R.string.warning));
                  TextView content =
                      (TextView) upgradeChoiceView.findViewById(R.id.common_dialog_content);
                  content.setText(getString(R.string.corrupted_firmware_content));
                  TextView mConfirm_tv =
                      (TextView) upgradeChoiceView.findViewById(R.id.dialog_rightbtn_1);
                  TextView mCancel_tv =
                      (TextView) upgradeChoiceView.findViewById(R.id.dialog_leftbtn_1);
                  mConfirm_tv.setText(getString(R.string.dialog_confirm));
                  mCancel_tv.setText(getString(R.string.dialog_cancel));
                  mConfirm_tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                      dialog1.dismiss();

                      if (null != communicator) {
                        // Confirming formats the device's storage and reloads its info, with the
                        // progress indicator shown in the meantime.
                        mnFormatRequested = true;
                        showDefaultProgress();
                        communicator.formatDisk();
                        communicator.loadDeviceInfo();
                      }

                    }
                  });
                  mCancel_tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                      dialog1.dismiss();
                    }
                  });
                }
              });
            }
          }
        }
      }
    });
  }

  /**
   * Latest transfer fraction from onDistanceUpdate; onSyncFinished reads it to tell whether a
   * transfer was underway.
   */
  private double progress = 0;

  private boolean finishChecked = false;

  private boolean mnFormatRequested = false;
  /**
   * Formats the version float from the intent, which is -1 when none was given.
   */
  private void showVersion() {
    String version = String.format(getResources().getString(R.string.firmware_version),
                                   mnFirmwareVersion);
    versionText.setText(version);
  }

  /**
   * Does nothing but log if no communicator is set. Otherwise it takes the wake lock and shows a
   * progress indicator before reading the resource off the UI thread.
   */
  private void startUpgradeFirmware() {
    if (null == communicator) {
      LogUtil.logInfo(TAG, "mPrivClingComm == null");
    } else {
      acquireWakeLock();
      showDefaultProgress();

      new Thread() {
        @Override
        public void run() {
          byte[] buffer = null;
          try {
            FileDownloader d = new FileDownloader();
            if (mnRawRecouresId < 0) {
              showToast(R.string.fileNoFound);
              endUpgrade();
              return;
            }
            @SuppressLint("ResourceType") InputStream fileStream = getResources().openRawResource(
                mnRawRecouresId);
            if (null == fileStream) {
              LogUtil.logInfo(TAG, "fileStream == null");
              endUpgrade();
              return;
            }
            // The image is held in firmwareData as well as buffer; endUpgrade clears that field.
            buffer = d.readByteByByte(fileStream);
            fileStream.close();
            firmwareData = buffer;
            if (null == buffer) {
              endUpgrade();
              return;
            }
            dismissProgressAsync();
            LogUtil.logInfo(TAG, String.format("downlaod firmware: %d, crc: %x %x",
                                               firmwareData.length, firmwareData[firmwareData.length - 1],
                                               firmwareData[firmwareData.length - 2]));

            // The last two bytes are the stored CRC, low byte first: if the file ends with 0x34
            // then 0x12, crc is 0x12 << 8 | 0x34 = 0x1234. The & 0xFF masks keep negative Java
            // bytes from sign-extending.
            int crc = 0x0000;
            crc = firmwareData[firmwareData.length - 1] & 0xFF;
            crc = crc << 8;

            crc = crc | (firmwareData[firmwareData.length - 2] & 0xFF);
            crc = crc & 0xFFFF;

            // The CRC is computed over all bytes except the trailing two, seeded with 0xFFFF, and
            // must equal the stored value before anything is sent.
            int gotcrc = DisplayUtils.calculateCrc(firmwareData, firmwareData.length - 2, 0xFFFF);
            LogUtil.logInfo(TAG, String.format("gotcrc: 0x%x, file crc: 0x%x", gotcrc, crc));
            if (gotcrc == crc) {
              sendFirmware(firmwareData, firmwareData.length - 2);
            } else {
              LogUtil.logWarning(TAG, String.format("Check crc ERROR: gotcrc: 0x%x, file crc: 0x%x",
                                                    gotcrc, crc));
              showToast(2131824349);
              endUpgrade();
            }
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
            e.printStackTrace();
          }
        }
      }.start();
    }
  }

  /**
   * Disconnects only while gattConnected is true and a communicator exists, then clears the flag
   * so repeated runs do nothing.
   */
  private Runnable disconnectRunnable = new Runnable() {
    public void run() {
      if (gattConnected) {
        if (null != communicator) {
          communicator.disconnectBleDevice();
          gattConnected = false;
        }
      }
    }
  };
}
