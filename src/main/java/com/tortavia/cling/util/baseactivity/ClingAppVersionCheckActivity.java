/*
 * Checks for a newer app version once the network is ready, offers the update in a dialog, and
 * hands the downloaded APK to the system installer. `onNetworkReady` starts an `AppUpdater` whose
 * callbacks go to `updateListener`. When a download completes, `showDownloadNotification` builds a
 * notification and `installApk` then either posts it with an install intent or starts the
 * installer directly. The two methods share `installIntent`, `contentPendingIntent` and
 * `notification`, so the notification must be built before `installApk` for the notification path
 * to be taken. `downloadReceiver` is registered in `onResume` and unregistered in `onPause`, and
 * it builds the same notification when a download broadcast arrives.
 */
package com.tortavia.cling.util.baseactivity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.UserInfoDao;
import app.util.VersionUtil;

import app.util2.AppUpdater;
import app.util2.ImageCache;

import com.tortavia.cling.R;
import com.tortavia.cling.login.StartupActivity;
import com.tortavia.cling.util.ClingSignInActivity;

import java.io.File;

public abstract class ClingAppVersionCheckActivity extends ClingSignInActivity {
    private final static String TAG = "ClingAppVersionCheckActivity";
    private File                apkFile                     = null;
    private String              apkFileName;
    private NotificationManager notificationManager         = null;
    private android.app.Notification         notification;
    private PendingIntent       contentPendingIntent        = null;
    private Intent              installIntent               = null;

    protected final BroadcastReceiver downloadReceiver      = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.logInfo(TAG, "Got msg: " + action);
            if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_APK_DOWNLOADED".equals(action)) {
                showDownloadNotification();
            }
        }
    };

    private AppUpdater.UpdateListener updateListener = new AppUpdater.UpdateListener() {
        @Override
        public void onFailed(boolean isRMSRunning) {
            LogUtil.logInfo(TAG, "OnAppVerCheckFailed");
            showMainPage = true;
        }

        @Override
        public void onDownloadComplete(boolean flag) {
            LogUtil.logInfo(TAG, "OnAppDownloadSuccessful");
            // The notification is built first, so `installApk` finds `contentPendingIntent` set
            // and takes the notification branch instead of starting the installer itself.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDownloadNotification();
                    LogUtil.logInfo(TAG, "OnAppDownloadSuccessful installapk");
                    installApk();
                }
            });
        }

        @Override
        public void onUpdateAvailable(boolean isUpdateAvailable) {
            LogUtil.logInfo(TAG, "NO POST DELAY");
        }

        @Override
        public void onReadyToInstall() {
            LogUtil.logInfo(TAG, "OnAppExist");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog appears only when a new version is flagged and the no-prompt
                    // preference is false. Choosing the neutral button sets that preference to
                    // true, which blocks the dialog on later calls until OK or Cancel sets it back
                    // to false.
                    boolean enableUpdate  = ClingSharedPreferenceUtil.getInstance().isNewVersionAvailable();
                    boolean noPrompt      = ClingSharedPreferenceUtil.getInstance().isDialogNoPrompt();

                    if ((enableUpdate) && (!noPrompt)) {
                        showUpdateDialog();
                    }
                }
            });
        }
    };

    /**
     * Holds the single download action that `downloadReceiver` reacts to; a new filter is built on
     * each `onResume`.
     */
    protected static IntentFilter createDownloadIntentFilter() {
        IntentFilter downloadIntentFilter = new IntentFilter();
        downloadIntentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_APK_DOWNLOADED");
        return downloadIntentFilter;
    }

    /**
     * Builds the notification but does not post it. It is shown only when `installApk` calls
     * `notify` after pointing the content intent at the installer.
     */
    private void showDownloadNotification() {
        installIntent = new Intent(this, StartupActivity.class);
        contentPendingIntent = PendingIntent.getActivity(this, 0, installIntent, 0);

        notification = new android.app.Notification.Builder(this)
                .setContentTitle("Cling")
                .setSmallIcon(R.drawable.notify_icon)
                .setContentIntent(contentPendingIntent)
                .setWhen(System.currentTimeMillis())
                .build();

        // The custom `RemoteViews` layout replaces the builder's default content. Its progress bar
        // is set to 100 of 100 and not indeterminate, so it shows a finished download.
        notification.contentView = new RemoteViews(getPackageName(), R.layout.web_app_notify_layout);
        // `FLAG_AUTO_CANCEL` removes the notification once it is tapped.
        notification.flags = android.app.Notification.FLAG_SHOW_LIGHTS | android.app.Notification.FLAG_AUTO_CANCEL;
        notification.contentView.setTextViewText(R.id.content_view_text1, getString(R.string.app_ver_update_download));
        notification.contentView.setProgressBar(R.id.content_view_progress, 100, 100, false);
    }

    private void installApk() {
        // The APK is looked up under external storage in an `apk` folder. For example, a storage
        // path `/s` and a name `a.apk` give the file `/s/apk/a.apk`. A null name or a missing file
        // returns without notifying or installing.
        apkFileName = ImageCache.getInstance().url;
        String sdpath = DisplayUtils.getExternalStoragePath();
        LogUtil.logInfo(TAG, "sdpath is "+sdpath);
        String mSavePath = sdpath + File.separator + "apk" + File.separator;
        LogUtil.logInfo(TAG, "mSavePath is "+mSavePath);
        LogUtil.logInfo(TAG, "appName is "+apkFileName);
        if (apkFileName != null) {
            File downFile = new File(mSavePath, apkFileName);
            if (!downFile.exists()) {
                return;
            }

            Uri apkUri;
            int sdkVersion = Build.VERSION.SDK_INT;
            if(sdkVersion >= 24){
                apkUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileprovider", downFile);
            }else{
                apkUri = Uri.fromFile(downFile);
            }

            if (contentPendingIntent != null) {
                // Clearing the component drops the `StartupActivity` target set in
                // `showDownloadNotification`, so the intent resolves by its `ACTION_VIEW` action
                // and APK data to the installer.
                installIntent.setComponent(null);
                installIntent.setAction(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if(sdkVersion >= 24) {
                    // The read grant lets the installer open the content URI. The MIME type on the
                    // next line is taken from the resolver for that URI.
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(apkUri, getContentResolver().getType(apkUri));
                }else{
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                }

                // Tapping the notification now opens the installer. The notification is posted
                // under id 1, so reposting it replaces the earlier one.
                contentPendingIntent = PendingIntent.getActivity(this, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentPendingIntent;
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, notification);
            } else {
                // This branch runs when no download notification was built in this activity
                // instance, for example when the update dialog's OK button is pressed before any
                // download callback. The installer is then started immediately.
                installIntent = new Intent(Intent.ACTION_VIEW);

                if(sdkVersion >= 24) {
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(apkUri, getContentResolver().getType(apkUri));
                }else{
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                }

                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // `onActivityResult` only forwards to the superclass, so request code 1005 gets no
                // special handling here.
                startActivityForResult(installIntent, 1005);
                onInstallerStarted();
            }
        }
    }

    /** Called once the APK is handed to the system installer; nothing to do by default. */
    protected void onInstallerStarted() {
    }

    /**
     * Asks the server for the app's latest version (file/app); updateListener then prompts, or
     * downloads the APK and hands it to the installer.
     */
    @Override
    protected void onNetworkReady() {
        AppUpdater updater = new AppUpdater(this, networkService);
        updater.setListener(updateListener);
        updater.checkForUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        UserInfoDao.syncUserInfo();
        UserInfoDao.getAllUsernames();

        UserInfoDao.getDefaultUser();
    }
    @Override
    protected void onDestroy() {
        // The dialog is dismissed before destruction so its window does not outlive the activity.
        if(updateDialog != null && updateDialog.isShowing()){
            updateDialog.dismiss();
            updateDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in `onResume`, so the receiver is active only while the
        // activity is in the foreground.
        unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the inherited network failure counter each time the activity returns to the
        // foreground.
        netFailedCount = 0;
        // `RECEIVER_NOT_EXPORTED` keeps the receiver to broadcasts from inside this app. On older
        // versions, senders are limited by the broadcast permission instead.
        if(VersionUtil.isAndroid13OrLater()){
            registerReceiver(downloadReceiver, createDownloadIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(downloadReceiver, createDownloadIntentFilter(), VersionUtil.RECEIVER_PERMISSION, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Null when no dialog is shown. The Cancel and neutral buttons clear it, and so does
     * `onDestroy`.
     */
    AlertDialog updateDialog = null;
    private void showUpdateDialog(){
        // The message is the prefix string followed by the `timeText` value from `ImageCache`.
        String timestr = ImageCache.getInstance().timeText;
        String msg = this.getString(R.string.ver_update_prefix)+timestr;

        updateDialog = createAlertDialog(this, 3, getString(R.string.app_ver_update), msg);
        updateDialog.setIcon(R.drawable.ic_launcher);
        // The dialog cannot be dismissed with Back, so the user must choose one of the three
        // buttons.
        updateDialog.setCancelable(false);
        updateDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // OK clears the no-prompt preference and installs. Whether a notification
                        // or the installer appears depends on whether `contentPendingIntent` was
                        // already set.
                        ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(false);
                        LogUtil.logInfo(TAG, "showUpdateNoticeDialog installapk");
                        installApk();
                        break;
                }
            }
        });
        updateDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case AlertDialog.BUTTON_NEGATIVE:
                        ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(false);
                        updateDialog = null;
                        break;
                }
            }
        });
        updateDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.action_remindme), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case AlertDialog.BUTTON_NEUTRAL:
                        updateDialog = null;
                        ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(true);
                        break;
                }
            }
        });
        updateDialog.show();
    }
}
