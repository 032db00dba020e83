/*
 * Supplies an abstract Activity base that gives each extending screen shared lifecycle wiring,
 * service binding, dialogs, toasts, slide animations, blinking views and session recovery.
 * onCreate collects service references already published in the DeviceState and ImageCache
 * singletons and measures the display. onResume registers the broadcast receiver, validates the
 * session through checkSession, and only then binds the network and location services that a
 * subclass requested through needsNetwork and needsLocation. The service connections publish each
 * bound service back into those singletons, so later activities reuse it instead of binding again.
 * onPause undoes the binding, stops the blink timer and unregisters the receiver, while subclasses
 * react through empty hooks such as onNetworkReady, onLocationReady, onDataReset and the
 * onResultOk methods.
 */
package com.tortavia.cling.util.baseactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.UserInfoDao;
import app.util.VersionUtil;

import com.google.gson.Gson;
import com.tortavia.cling.R;
import com.tortavia.cling.login.LogInActivity;
import com.tortavia.cling.login.StartupActivity;
import com.tortavia.cling.map.ClingLocationService;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;

import app.util2.ClingCommonUtil;
import app.util2.ClingApi;
import app.util2.ImageLoader;
import app.util2.ImageCache;
import app.util2.LocaleContextWrapper;
import app.util2.LocaleUtil;
import app.util2.TimeFormat;

import app.session.SessionRegistry;
import app.cling.sdk.ClingSdk;
import app.health.model.ImageList;
import app.net.ResponseListener;
import share.ActivityResultHandler;
import cling.db.DatabaseHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract, so it is only instantiated through a subclass; most state here is per instance, but
 * blinkViews, blinkVisible and blinkHandler are static and shared by every instance.
 */
public abstract class ClingBaseActivity extends Activity {
    /**
     * Holds the simple name of the runtime subclass, so log lines name the concrete screen;
     * onCreate enables logging for this tag.
     */
    public final String logTag = this.getClass().getSimpleName();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, and
     * it is used only to post the auto-dismiss timer for the progress dialog.
     */
    private Handler mainHandler = new Handler();
    private ProgressDialog progressDialog;
    /**
     * Static, so a value set by one screen is seen by every other screen.
     */
    protected static boolean blinkEnabled = true;

    /**
     * Created lazily by startBlink and guarded by synchronizing on the set itself;
     * toggleBlinkViews can assume it is non-null because its timer is only scheduled after
     * startBlink has created the set.
     */
    protected static HashSet blinkViews;
    /**
     * Phase of the blink cycle: toggleBlinkViews applies the state this flag holds before flipping
     * it.
     */
    protected static boolean blinkVisible;

    /* The unified timeout (ms) for various requests */
    private final int progressTimeout = 61000;
    /**
     * Used by showProgressMessage as the auto-dismiss delay, so a progress dialog closes itself
     * after 61 seconds even if no response arrives.
     */
    private final int networkTimeout = 61000;
    /* The unified retry delay (ms) for retry requests */
    private final int retryDelay = 15 * 1000;
    /* Standard animation time */
    protected long animDuration = 200;
    /**
     * Delay before each slide animation starts; during this delay slideview keeps the view GONE.
     * animDuration above is overwritten in onCreate by the platform's short animation time.
     */
    protected long animStartOffset = 0;
    /* Layout variables */
    protected int screenWidth;
    /**
     * Pixel sizes filled in onCreate and refreshed in onResume; the slide helpers move views by
     * whole screen widths or heights, and dpToPx uses screenDensity.
     */
    protected int screenHeight;
    protected int screenDensityDpi;
    protected float screenDensity;
    /* Flags for service availability */
    protected boolean needsNetwork = false;
    protected ClingNetWorkService networkService = null;
    protected ClingApi networkRequester = null;
    protected boolean needsLocation = false;
    protected ClingLocationService locationService = null;
    protected View maskView = null;
    protected Context baseContext;
    protected Timer blinkTimer = null;
    protected int blinkDelay = 700;
    protected int blinkPeriod = 500;
    protected ClingCommunicatorService communicatorService = null;
    protected ImageLoader imageRequester = null;
    protected ClingApp app;
    /**
     * Set by launchActivity, cleared on resume and when the back key is pressed.
     */
    protected boolean launchingActivity = false;
    /**
     * Once set, no code here clears it, so onNetworkReady runs at most once per activity instance,
     * whichever of the connection callback or bindNetworkService gets there first.
     */
    private boolean networkReady = false;
    /**
     * True between onCreate or onResume and onPause; showProgressWithTimeout checks it both before
     * and inside its UI runnable so no dialog opens on a paused screen.
     */
    private boolean resumed = false;
    protected int languageType;
    /**
     * Records whether this instance itself called bindService; when a service was reused from a
     * singleton no binding exists, and the unbind methods skip it.
     */
    private boolean networkBound = false;
    private boolean locationBound = false;
    protected ClingSharedPreferenceUtil userSettings = null;
    protected SessionRegistry sessionRegistry;
    protected ActivityResultHandler activityResultHandler;

    /* Network service ServiceConnection */
    protected final ServiceConnection networkConnection = new ServiceConnection() {
        // Runs on binding. If Init fails it logs and returns without publishing, so DeviceState
        // stays null and the next bindNetworkService binds again. On success it publishes the
        // service to DeviceState, sets up the request and image helpers and fires onNetworkReady
        // once.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.logInfo(logTag, "onServiceConnected() network entered.");
            networkService = ((ClingNetWorkService.ClingBinder)service).getService();
            if (!networkService.Init()) {
                LogUtil.logError(logTag, "Unable to initialize mClingNetWorkService");
            } else {
                DeviceState.getInstance().networkService = networkService;
                if (!networkReady) {
                    /* Call the handler only once when the service is ready */
                    networkReady = true;
                    // Keeps a ClingApi that onCreate already picked up from ImageCache, creating
                    // and publishing a new one only when none exists.
                    if (networkRequester == null) {
                        networkRequester = new ClingApi(networkService);
                        ImageCache.getInstance().session = networkRequester;
                    }
                    // Unlike the requester, the ImageLoader is replaced on every first connection
                    // and republished through ImageCache.filter, so other screens reading that
                    // field get the new one.
                    imageRequester = new ImageLoader(networkService);
                    ImageCache.getInstance().filter = imageRequester;
                    onNetworkReady();
                }
            }
        }

        // Only notifies the subclass; networkService and the DeviceState reference keep pointing
        // at the disconnected service, unlike the location connection, which clears its field.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            onNetworkDisconnected();
        }
    };
    /* Location service ServiceConnection */
    private final ServiceConnection locationConnection = new ServiceConnection() {
        // Publishes the service to ImageCache before calling Init, so even when Init fails the
        // reference stays published and bindLocationService will reuse it without binding next
        // time; onLocationReady runs only after a successful Init.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.logInfo(logTag, "onServiceConnected() ClinglocationService entered.");
            locationService = ((ClingLocationService.LocalBinder)service).getService();

            ImageCache.getInstance().locationService = locationService;
            if (!locationService.Init()) {
                LogUtil.logError(logTag, "Unable to initialize mClingLocationService");
                return;
            }
            onLocationReady();
        }

        // The field is cleared before the hook runs, so onLocationDisconnected sees null; the
        // ImageCache reference is left as it was.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.logInfo(logTag, "onServiceDisconnected() ClinglocationService entered.");

            locationService = null;
            onLocationDisconnected();
        }
    };
    /* Receiver for logout, push and debug broadcasts */
    protected final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so it only hears broadcasts while
        // the screen is in the foreground. Which actions reach it is decided by buildActionFilter,
        // and most debug actions are only subscribed when isServiceReady is true; an action
        // outside the chain is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_POST_LOGOUT".equals(action)) {
                LogUtil.logInfo(logTag, "ACTION_NETWORK_LOGOUT");
                // Logout goes through handleLogout, which clears all cached state before
                // restarting at the login or startup screen.
                handleLogout();
            } else if ("com.tortavia.cling.push.ClingPushUtil.ACTION_PUSH_SERVICE_MSG_GOT".equals(action)) {
                LogUtil.logInfo(logTag, "ACTION_PUSH_SERVICE_MSG_GOT");
                onPushMessage();
            } else if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_MINUTEDATA_UPLOADING"
                    .equals(action)) {
                LogUtil.logInfo(logTag, action);
                // A missing extra yields 0, which is then formatted as the epoch rather than being
                // skipped.
                long timestamp = intent.getLongExtra("timestamp", 0L);
                dbgToast("Minute data uploading: " + DateUtils.formatTimestamp(timestamp));
            } else if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DAYTOTALDATA_UPLOADING"
                    .equals(action)) {
                LogUtil.logInfo(logTag, action);
                long timestamp = intent.getLongExtra("timestamp", 0L);
                dbgToast("DayTotal uploading: " + TimeFormat.formatDay(timestamp));
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG".equals(action)) {
                LogUtil.logInfo(logTag, action);
                // The size extra defaults to 0 when absent; like the other debug branches, the
                // toast only appears when dbgToast's isServiceReady check passes.
                int dataSize = intent.getIntExtra(
                        "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE", 0);
                dbgToast("Committing failed mindata %d " + dataSize);
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG_ALL".equals(action)) {
                LogUtil.logInfo(logTag, action);
                int dataSize = intent.getIntExtra(
                        "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE", 0);
                dbgToast("Committing all mindata %d " + dataSize);
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED".equals(action)) {
                LogUtil.logInfo(logTag, action);
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE"
                    .equals(action)) {
                LogUtil.logInfo(logTag, action);
                showAlertNotification();
            } else if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DOMAIN_IP_NAME"
                    .equals(action)) {
                // Either extra may be missing; string concatenation then shows the text null
                // rather than failing.
                String domain = intent.getStringExtra("domain");
                String ipAddr = intent.getStringExtra("ipaddr");
                dbgToast("Domain: " + domain + ", ip: " + ipAddr);
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED".equals(action)) {
                // A duration of 1 equals Toast.LENGTH_LONG, so this message stays up longer than
                // the other debug toasts.
                dbgToast("Gps Info Downloaded", 1);
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS".equals(action)) {
                dbgToast("Please switch on and off airplane mode");
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE"
                    .equals(action)) {
                dbgToast("Please unpair this device in system bluetooth setting page");
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_TEMP_ALARM".equals(action)) {
                /* Temperature alarms are not handled here */
            }
        }
    };
    /* Callback for blink handler */
    private static Handler blinkHandler = new Handler() {
        // Shared by all instances and running on the looper of the thread that first initialises
        // the class. Timer threads from startBlink send messages with what set to 5000, and this
        // handler turns them into visibility changes on the looper thread, since views must not be
        // touched from the timer thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5000:
                    toggleBlinkViews();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /* Uri for image file */
    protected Uri imageUri = null;
    /* Slide directions for animateViewDirection */
    private final int modeDefault = 0;
    /**
     * Direction codes read by animateViewDirection; animateView always passes 1, the modeFirst
     * code.
     */
    private final int modeFirst = 1;
    private final int modeSecond = 2;
    private final int modeThird = 3;

    /**
     * Subclasses are created by the platform; all setup happens in attachBaseContext and onCreate.
     */
    protected ClingBaseActivity() {
    }

    /**
     * Example: with blinkVisible true, the views become VISIBLE and the flag becomes false, so the
     * next tick makes them INVISIBLE. Iteration holds the set's lock so startBlink and stopBlink
     * cannot change it midway.
     */
    protected static void toggleBlinkViews() {
        int viewState = View.INVISIBLE;
        if ( blinkVisible ) {
            viewState = View.VISIBLE;
        }
        blinkVisible = !blinkVisible;
        synchronized (blinkViews) {
            Iterator<View> iter = blinkViews.iterator();
            while (iter.hasNext()) {
                View blinkView = iter.next();
                blinkView.setVisibility(viewState);
            }
        }
    }

    /**
     * File.mkdir creates only the last path segment, so a path whose parent is missing is not
     * created and nothing is reported; the boolean result is ignored and any exception is only
     * logged.
     */
    protected static void makeDirectory(String path) {
        try {
            File f = new File(path);
            if ( !f.exists() ) {
                f.mkdir();
            }
        } catch (Exception e) {
            LogUtil.logDebug("error:", "" + e);
        }
    }
    /**
     * Wraps the incoming context with the locale stored for the app before handing it to super, so
     * every resource resolved through this activity uses the app language from the start;
     * getResources applies the same locale again on each call.
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        Locale languageType = LocaleUtil.getLocale(baseContext);
        LogUtil.logInfo(logTag, "ClingBaseActivity attachBaseContext languageType is " + languageType);
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(baseContext, languageType));
        ClingApp.getInstance().printLocale();
    }


    /**
     * Caps the set at three entries: a fourth distinct name is dropped. Null or empty text, text
     * ClingCommonUtil marks as blocked and the current user's own name are also skipped, and a
     * duplicate is not added twice.
     */
    protected void addSafeText(String newText, HashSet text_list) {
        if (null != text_list && null != newText && newText.length() > 0) {
            if (text_list.size() >= 3 || ClingCommonUtil.isBlockedText(newText)
                    || ClingCommonUtil.isCurrentUser(newText)) {
                return;
            } else if (!text_list.contains(newText)) {
                text_list.add(newText);
            }
        }
    }

    /**
     * A null or empty action is ignored; otherwise the broadcast carries only the action and no
     * extras.
     */
    protected void sendActionBroadcast(String action) {
        if (null != action && action.length() > 0) {
            Intent intent = new Intent(action);
            sendBroadcast(intent);
        }
    }

    /**
     * Nothing happens when the view is null or ImageCache holds no bitmap, so the view keeps its
     * current image.
     */
    protected void showCachedBitmap(ImageView view) {
        if ((null != view) && (null != ImageCache.getInstance().bitmap)) {
            view.setImageBitmap(ImageCache.getInstance().bitmap);
        }
    }

    /**
     * setResult must come before finish so the caller receives RESULT_CANCELED; the transition
     * override after finishing makes the exit slide to the right.
     */
    protected void cancelAndExit() {
        setResult(Activity.RESULT_CANCELED);
        closeActivity();
        pageAnimateToRight();
    }

    /**
     * Does nothing until a ClingApi exists, so a request made before the network service is ready
     * is dropped and its callback is never invoked. params must be non-null because its key set is
     * logged.
     */
    protected void sendNetworkRequest(String command, Map params, ResponseListener callback) {
        if (null != networkRequester) {
            LogUtil.logInfo(logTag, "addNetworkRequest(): %s", command);
            LogUtil.logInfo(logTag, "map is " + params.keySet().toString());
            networkRequester.sendRequest(command, params, callback);
        }
    }

    /**
     * Every dialog gets a cancel button with no listener, which only dismisses it. A count of 1
     * keeps just cancel, 2 adds an OK positive button, and above 2 the positive button is set
     * again with the alert_frequency_text label. Callers often swap listeners in afterwards with
     * setButton.
     */
    protected AlertDialog createAlertDialog(Context context, int numOfButtons, String title,
                                            String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        if (null != title) {
            builder.setTitle(title);
        }
        if (null != message) {
            builder.setMessage(message);
        }
        builder.setNegativeButton(getString(R.string.btn_cancel), null);
        if (numOfButtons > 1) {
            builder.setPositiveButton(getString(R.string.btn_ok),null);
        }
        if (numOfButtons > 2) {
            builder.setPositiveButton(getString(R.string.alert_frequency_text), null);
        }
        return builder.create();
    }

    /**
     * Can be null until the network service has been connected or picked up from DeviceState.
     */
    public ClingNetWorkService getNetworkService() {
        return networkService;
    }

    /**
     * Adds the banner directly into the window's decor view, on top of the activity content. The
     * cancel button's top margin is the status bar height cached in ImageCache.count plus
     * extraOffset; for example, with count 63 and 0 extra the button sits 63 px down. The count is
     * only measured in onResume, so before the first resume it can be 0.
     */
    protected void showBannerView(int imgResourceId, final int extraOffset) {
        final ViewGroup group = (ViewGroup) this.getWindow().getDecorView();

        if (null == group) {
            return;
        }

        final View bannerView =
                this.getLayoutInflater().inflate(R.layout.simple_banner_layout, null);

        View theBannerView = bannerView;

        ImageView bannerImage =
                (ImageView) theBannerView.findViewById(R.id.simple_banner_image_view);
        // A resource id of 0 or less keeps the image defined in the banner layout.
        if (imgResourceId > 0) {
            bannerImage.setImageResource(imgResourceId);
        }

        View cancelButtonView = theBannerView.findViewById(R.id.simple_banner_cancel_button);
        RelativeLayout.LayoutParams cancelButtonLayoutParams =
                (RelativeLayout.LayoutParams) cancelButtonView.getLayoutParams();
        cancelButtonLayoutParams.topMargin = (ImageCache.getInstance().count) + extraOffset;
        cancelButtonView.setLayoutParams(cancelButtonLayoutParams);

        cancelButtonView.setOnClickListener(null);

        group.addView(bannerView);
    }

    protected void onDataReset() {
    }

    protected void onBleReset() {
    }

    /**
     * Starts from a one-button dialog and replaces its cancel button with a settings-labelled
     * button whose click calls DisplayUtils.refreshState.
     */
    protected void showAlertNotification() {
        AlertDialog dialog = createAlertDialog(this, 1, getString(R.string.uat_alert_notification_title),
                getString(R.string.uat_alert_notification_text));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.uat_alert_notification_settings_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DisplayUtils.refreshState();
            }
        });
        dialog.show();
    }

    /**
     * With a status bar, the cancel button moves down a further 44 dp converted to pixels.
     */
    protected void showBanner(int imgResourceId, boolean hasStatusBar) {
        showBannerView(imgResourceId, hasStatusBar ? DisplayUtils.dipToPx(44) : 0);
    }


    /**
     * When ImageCache already holds a location service, it is reused without binding,
     * locationBound stays false and onLocationReady fires right away; otherwise the service is
     * bound and the hook fires from the connection callback.
     */
    protected void bindLocationService() {
        if (ImageCache.getInstance().locationService == null) {
            bindService(new Intent(this, ClingLocationService.class), locationConnection,
                    BIND_AUTO_CREATE);
            locationBound = true;
        } else if(ImageCache.getInstance().locationService != null) {
            locationService = ImageCache.getInstance().locationService;
            onLocationReady();
        }
    }

    /**
     * Reuses a service that is already published in DeviceState without binding, firing
     * onNetworkReady only if this instance has not fired it yet. The requester and image loader
     * for that case were picked up in onCreate.
     */
    protected void bindNetworkService() {
        if (DeviceState.getInstance().networkService == null) {
            bindService(new Intent(this, ClingNetWorkService.class), networkConnection, BIND_AUTO_CREATE);
            networkBound = true;
        } else if (!networkReady){
            /* Call the handler only once when the service is ready */
            networkReady = true;
            onNetworkReady();
        }
    }

    protected void onIdle() {

    }

    /**
     * Consumes the back key and routes it to handleBackKey, so the default back behaviour never
     * runs unless a subclass overrides that hook. Other keys fall through to the platform.
     */
    @Override
    public boolean onKeyDown(int key_code, KeyEvent e) {
        switch (key_code) {
            case KeyEvent.KEYCODE_BACK:
                LogUtil.logInfo(logTag, "back key down");
                launchingActivity = false;
                handleBackKey();
                return true;
            default:
                break;
        }
        return super.onKeyDown(key_code, e);
    }

    /**
     * Uses the shared 61-second timeout.
     */
    protected void showProgressMessage(String msg) {
        showProgressWithTimeout(msg, networkTimeout);
    }

    public void showDefaultProgress() {
        showProgressMessage(null);
    }

    /**
     * Returns at once when the screen is not resumed. Otherwise it reuses an existing dialog or
     * builds one on ClingApp's current activity, and posts a separate dismiss timer for every
     * call. Example: a call at 0 ms and another at 30000 ms, both with 61000, mean the first timer
     * still dismisses the dialog at 61000 ms.
     */
    protected void showProgressWithTimeout(final String msg, final int waitTime) {
        if (!resumed) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing() || (!resumed)) {
                    return;
                }
                String text = getString(R.string.loading);
                if (null != msg && msg.length() > 0) {
                    text = msg;
                }
                if (progressDialog != null) {
                    // Locks on the dialog object so that dismissProgressDialog cannot dismiss it
                    // and null it out between setMessage and show.
                    synchronized (progressDialog) {
                        progressDialog.setMessage(text);
                        progressDialog.show();
                    }
                } else {
                    // When ClingApp has no current activity nothing is shown, but the dismiss
                    // timer below is still posted.
                    if (ClingApp.getInstance().mCurrentActivity == null) {
                        return;
                    }

                    progressDialog = new ProgressDialog(ClingApp.getInstance().mCurrentActivity,
                            AlertDialog.THEME_HOLO_LIGHT);
                    progressDialog.setTitle(null);
                    progressDialog.setMessage(text);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling with back dismisses through the same path as the timer,
                            // which also drops the field so the next call builds a new dialog.
                            ClingBaseActivity.this.dismissProgressAsync();
                        }
                    });
                    progressDialog.show();
                }

            }
        });

        // Posted whether or not a dialog was actually shown; dismissProgressDialog tolerates a
        // null or hidden dialog.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressAsync();
            }
        }, waitTime);
    }

    protected void onCancelled() {
    }

    /**
     * Default back behaviour: finish with RESULT_CANCELED and a right-slide transition.
     */
    protected void handleBackKey() {
        cancelAndExit();
    }

    /**
     * Dismisses the progress dialog before finishing so its window does not outlive the activity;
     * the dismissal is queued on the UI thread.
     */
    protected void closeActivity() {
        dismissProgressAsync();
        finish();
    }

    /**
     * Drops queued network requests, closes every activity ClingApp tracks, then starts
     * LogInActivity from this context.
     */
    protected void logoutAndRestart() {
        if (null != networkService) {
            networkService.clearRequest();
        }
        ClingApp.getInstance().closeAll();
        openActivity(LogInActivity.class);

    }


    protected void hideSoftInput(EditText edit) {
        ClingCommonUtil.hideKeyboard(this, edit);
    }

    /**
     * Runs on the UI thread and does nothing without a mask. The field is nulled after removal, so
     * the next showMaskView builds a new view.
     */
    protected void removeMaskView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (null != maskView) {
                    maskView.setVisibility(View.INVISIBLE);
                    wm.removeView(maskView);
                    maskView = null;
                }
            }
        });
    }

    /**
     * Adds a full-screen translucent overlay window that can take neither focus nor touches, so
     * input still reaches the screen below. The view is built on the application context and kept
     * in maskView until removeMaskView.
     */
    protected void showMaskView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                WindowManager.LayoutParams params =
                        new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.BOTTOM;
                int bottomPadding = 0;
                params.y = bottomPadding;
                if (null == maskView) {
                    maskView = new View(ClingApp.getInstance());
                    maskView.setBackgroundColor(0x99000000);
                    maskView.setEnabled(false);
                }

                wm.addView(maskView, params);
            }
        });
    }

    /**
     * Package-private hook, called by exitApp before the database is closed.
     */
    void onSessionReset() {
    }

    /**
     * The result is set right away on the calling thread; only closing the activity is moved to
     * the UI thread.
     */
    protected void finishWithOk() {
        setResult(RESULT_OK);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeActivity();
            }
        });

    }

    /**
     * Maps are tried in this order: the Chinese message when the locale is Chinese, then
     * error_msg, then status_code. Strings are parsed as JSON; a string that is not JSON, or an
     * empty error_msg, falls back to the raw string.
     */
    protected void showErrorMessage(Object errObj) {
        // Any showing progress dialog is dismissed first, whatever the error type.
        dismissProgressAsync();
        if (errObj != null) {
            // A socket timeout maps to the gateway-timeout text and an unknown host to the
            // not-found text; these checks come before the Map and String cases.
            if (errObj instanceof java.net.SocketTimeoutException) {
                showToast(R.string.httpGatewayTimeout);
            } else if (errObj instanceof java.net.UnknownHostException) {
                showToast(R.string.http_not_found);
            } else if (errObj instanceof Map) {
                Map errMap = (Map) errObj;
                String errMsg = null;
                // Example: on a Chinese locale with both error_msg_cn and error_msg present, the
                // Chinese text is shown; on any other locale the Chinese key is never read.
                if (DisplayUtils.isChinese()) {
                    errMsg = DisplayUtils.getMapString(errMap, "error_msg_cn");
                }
                if (null == errMsg) {
                    errMsg = DisplayUtils.getMapString(errMap, "error_msg");
                }
                if (null == errMsg) {
                    errMsg = DisplayUtils.getMapString(errMap, "status_code");
                }
                showToast(errMsg);
            } else if (errObj instanceof String) {
                String errString = (String) errObj;
                Gson gson = new Gson();
                Map errorMap = null;
                try {
                    // Gson parses the JSON into a HashMap; a parse failure is caught and printed,
                    // leaving errorMap null so the raw-string fallback below is used.
                    errorMap = gson.fromJson(errString, new HashMap().getClass());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String errMsg = null;
                if(errorMap != null) {
                    errMsg = DisplayUtils.getMapString(errorMap, "error_msg");
                }
                if ((errMsg != null) && (errMsg.length() > 0)) {
                    showToast(errMsg);
                } else {
                    showToast(getString(R.string.http_exception) + ": " + errString);
                }
            } else if (errObj instanceof OutOfMemoryError) {
                showToast(getString(R.string.http_exception) + ": " + errObj.toString());
            } else {
                showToast(R.string.http_exception);
            }
        } else {
            showToast(R.string.http_exception);
        }
    }

    /**
     * Blocks the calling thread for the whole duration; on the UI thread the screen stops
     * responding for timeInMs.
     */
    protected void sleepMillis(int timeInMs) {
        try {
            Thread.sleep(timeInMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * State is always cleared first; partner packages then go to the login screen, others to the
     * startup screen.
     */
    protected void handleLogout() {
        resetAppState();

        if (ClingCommonUtil.isPartnerPackage()) {
            logoutAndRestart();
        } else {
            restartToStartup();
        }
    }

    /**
     * Clears the cached user, profile, device, family and session data, the image cache, BLE
     * state, stored user data and the database. onDataReset runs 200 ms later, after everything
     * else here has finished. The BLE reset and onBleReset only run when a communicator service
     * exists.
     */
    protected void resetAppState() {
        DeviceState.getInstance().userInfo = null;
        DeviceState.getInstance().userProfile = null;
        DeviceState.getInstance().deviceInfo = null;
        DeviceState.getInstance().familyInfo = null;
        DeviceState.getInstance().sessionInfo = null;
        DeviceState.getInstance().resetSession();
        ImageCache.getInstance().clearCache();
        if (null != communicatorService) {
            communicatorService.resetBle();
            onBleReset();
        }
        DisplayUtils.setLoginState(0);
        // The no-argument Handler needs a Looper on the calling thread; when reached from
        // actionReceiver that is the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDataReset();
            }
        }, 200L);
        stopSystemBroadcastService();
        ClingSharedPreferenceUtil.getInstance().clearUserData();
        ClingSharedPreferenceUtil.getInstance().setActive(false);
        DatabaseHelper.getInstance().closeDatabase();
        removeMaskView();
    }

    /**
     * Called either from the location connection after a successful Init or directly from
     * bindLocationService when a published service is reused.
     */
    protected void onLocationReady() {

    }

    /**
     * Fires at most once per instance, see networkReady.
     */
    protected void onNetworkReady() {

    }

    /**
     * Called from the network connection's disconnect callback; the base class keeps its
     * references.
     */
    protected void onNetworkDisconnected() {

    }

    /**
     * Called for the push-message broadcast while this screen is resumed.
     */
    protected void onPushMessage() {
    }

    /**
     * Called after locationService has already been set to null.
     */
    protected void onLocationDisconnected() {

    }

    /**
     * Pending requests are cleared even when isLoggedOut returns true; only the restart itself is
     * skipped in that case. Closing the activities and opening StartupActivity happen on the UI
     * thread.
     */
    protected void restartToStartup() {
        if (null != networkService) {
            networkService.clearRequest();
        }
        if (isLoggedOut()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClingApp.getInstance().closeAll();
                openActivity(StartupActivity.class);
            }
        });


    }


    /**
     * Only logout and push actions are always subscribed; the upload, BLE and debug actions are
     * added only while isServiceReady is true. The filter is rebuilt on each onResume, so the
     * subscribed set can change between resumes.
     */
    private IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_POST_LOGOUT");
        filter.addAction("com.tortavia.cling.push.ClingPushUtil.ACTION_PUSH_SERVICE_MSG_GOT");
        if (ClingCommonUtil.isServiceReady()) {
            filter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_MINUTEDATA_UPLOADING");
            filter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DAYTOTALDATA_UPLOADING");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG_ALL");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE");
            filter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DOMAIN_IP_NAME");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE");
            filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_TEMP_ALARM");
        }
        return filter;
    }

    /**
     * Every call starts from setToDefaults, sets the app's stored language as the locale and
     * pushes that configuration into the shared Resources object before returning it, so resources
     * follow the in-app language setting rather than the system locale.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration conf = new Configuration();
            conf.setToDefaults();
            conf.setLocale(LocaleUtil.getLocaleForType(ClingSharedPreferenceUtil.getInstance().getAppLanguage()));
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * ImageLoader starts the picker from this activity, so its result comes back through
     * onActivityResult.
     */
    protected void pickImageFromGallery() {
        ImageLoader.pickImageFromGallery(this);
    }

    /**
     * No extras and no result code; the new screen slides in from the right.
     */
    protected void openActivity(Class clazz) {
        openActivityAnimated(clazz, null, true);
    }

    /**
     * Chooses a banner by the runtime class's simple name, so renaming one of these subclasses
     * silently removes its banner. SportInfoSyncActivity gets the layout's default image (id 0),
     * and unlisted classes get none. Nothing happens while DisplayUtils reports banners disabled.
     */
    protected void applyClassBanner() {
        if (DisplayUtils.isBannerEnabled()) {
            String className = this.getClass().getSimpleName();

            int resourceId = 0;
            if (className.equals("NewTimeLineMainActivity")) {
                resourceId = R.drawable.simple_banner_time_line_drawable;
            } else if (className.equals("NewTodayHealthInfoMainActivity")) {
                resourceId = R.drawable.simple_banner_data_view_drawable;
            } else if (className.equals("HealthConsultantMainActivity")) {
                resourceId = R.drawable.simple_banner_health_consultant_drawable;
            } else if (className.equals("HealthClubMainActivity")) {
                resourceId = R.drawable.family_info_sync_banner;
            } else if (className.equals("SportInfoSyncActivity")) {
                resourceId = 0;
            } else {
                return;
            }

            showBanner(resourceId, true);
        }

    }

    /**
     * Same as openActivity but copies the bundle's extras onto the intent.
     */
    protected void openActivityWithBundle(Class clazz, Bundle bundle) {
        openActivityAnimated(clazz, bundle, true);
    }

    /**
     * ImageLoader starts the capture from this activity, so its result comes back through
     * onActivityResult.
     */
    protected void captureImageToFile() {
        ImageLoader.captureImageToFile(this);
    }

    /**
     * Passing false makes the new screen use the right-slide transition instead of the left one.
     */
    protected void openActivityDirect(Class clazz, boolean pageAnimation) {
        openActivityAnimated(clazz, null, pageAnimation);
    }

    /**
     * Request code 0 makes launchActivity use a plain startActivity.
     */
    protected void openActivityAnimated(Class clazz, Bundle bundle, boolean pageAnimation) {
        launchActivity(clazz, bundle, pageAnimation, 0);
    }

    /**
     * Must be called right after startActivity or finish to replace that transition.
     */
    public void pageAnimateToLeft() {
        overridePendingTransition(R.anim.push_left_in_shorten, R.anim.push_left_out_shorten);
    }

    public void pageAnimateToRight() {
        overridePendingTransition(R.anim.push_right_in_shorten, R.anim.push_right_out_shorten);
    }

    /**
     * Truncates toward zero: at density 2.75, 10 dp gives 27 px. screenDensity is 0 until onCreate
     * has run.
     */
    protected int dpToPx(int dp) {
        return (int) (dp * screenDensity);
    }

    /**
     * ImageLoader starts the crop from this activity toward dest at the requested size; the result
     * arrives through onActivityResult.
     */
    protected void cropImage(Uri source, Uri dest, int xSize, int ySize) {
        String xiaomi_test = "xiaomi enter 05";
        LogUtil.logInfo(logTag, xiaomi_test);
        ImageLoader.startImageCrop(this, source, dest, xSize, ySize);
    }

    /**
     * Uses direction code 1, so showing slides in from the right and hiding slides out to the
     * right.
     */
    protected void animateView(View targetView, boolean animated, boolean dropDown) {
        animateViewDirection(targetView, 1, animated, dropDown);
    }


    /**
     * DeviceState.debugMode acts as the started marker: the service starts only when it is false,
     * and it is then set true so repeated calls do nothing until stopLocationService clears it.
     */
    protected void startLocationService() {
        if (!DeviceState.getInstance().debugMode) {
            startService(new Intent(this, ClingLocationService.class));
            DeviceState.getInstance().debugMode = true;
            LogUtil.logInfo(logTag, "start ClingLocationService");
        }
    }

    /**
     * Mirrors startLocationService: stops only when the flag is set, then clears it.
     */
    protected void stopLocationService() {
        if (DeviceState.getInstance().debugMode) {
            stopService(new Intent(this, ClingLocationService.class));
            DeviceState.getInstance().debugMode = false;
            LogUtil.logInfo(logTag, "stop ClingLocationService");
        }
    }

    protected void startSystemBroadcastService() {
        startService(new Intent(this, ClingSystemBroadcastService.class));
    }

    /**
     * Also called from resetAppState and exitApp.
     */
    protected void stopSystemBroadcastService() {
        stopService(new Intent(this, ClingSystemBroadcastService.class));
    }

    /**
     * Safe to call from any thread; the actual dismissal runs on the UI thread.
     */
    protected void dismissProgressAsync() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Without animation the view is just shown or hidden. To show, the view is set GONE and
     * slideview reveals it when the animation starts; an unknown direction code therefore leaves
     * it GONE. Hiding only animates a view that is currently VISIBLE. The modeSecond show case
     * moves from screenHeight below to 0, so it slides up into place.
     */
    protected void animateViewDirection(final View targetView, final int animatedDirection, final boolean animated,
                                        final boolean dropDown) {
        if (null == targetView) {
            return;
        }

        if (!animated) {
            if (dropDown) {
                targetView.setVisibility(View.VISIBLE);
            } else {
                targetView.setVisibility(View.GONE);
            }
            return;
        }

        if (dropDown) {
            targetView.setVisibility(View.GONE);
            switch (animatedDirection) {
                case modeDefault:
                    slideInFromLeft(targetView, true);
                    break;
                case modeFirst:
                    slideInFromRight(targetView, true);
                    break;
                case modeSecond:
                    slideOutToBottom(targetView, true);
                    break;
                case modeThird:
                    slideInFromBottom(targetView, true);
                    break;
                default:
                    break;
            }
        } else if (targetView.getVisibility() == View.VISIBLE) {
            switch (animatedDirection) {
                case modeDefault:
                    slideOutToLeft(targetView, true);
                    break;
                case modeFirst:
                    slideOutToRight(targetView, true);
                    break;
                case modeSecond:
                    slideOutToTop(targetView, true);
                    break;
                case modeThird:
                    slideDownOut(targetView, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The field is only nulled when the dialog was showing; a created but hidden dialog stays
     * referenced and is reused by the next progress call. Must run on the UI thread, which
     * dismissProgressAsync arranges.
     */
    protected void dismissProgressDialog() {
        if (null != progressDialog) {
            synchronized (progressDialog) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressDialog = null;
                }
            }
        }
    }

    /**
     * Only unbinds a connection this instance made; a service reused from ImageCache was never
     * bound here.
     */
    protected void unbindLocationService() {
        if (locationBound) {
            unbindService(locationConnection);
            locationBound = false;
        }
    }

    /**
     * Same rule as unbindLocationService, for the network service.
     */
    protected void unbindNetworkService() {
        if (networkBound) {
            unbindService(networkConnection);
            networkBound = false;
        }
    }

    /**
     * A positive result code starts the activity for a result with that code; 0 or less starts it
     * plainly. The transition override must follow the start call to take effect.
     */
    protected void launchActivity(Class clazz, Bundle bundle, boolean pageAnimation, int result) {
        launchingActivity = true;
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        if (result > 0) {
            startActivityForResult(intent, result);
        } else {
            startActivity(intent);
        }
        if (pageAnimation) {
            pageAnimateToLeft();
        } else {
            pageAnimateToRight();
        }
    }

    /* Joins the given keys of every map in the list, tab separated, one line per map */
    protected String buildListText(ArrayList list, String[] keys) {
        // Returns null for a null or empty list or key array. Example: keys {"a","b"} and one map
        // whose values are 1 and 2 give "1\t2\t\n", with a trailing tab before each newline. The
        // list's lock is held while reading.
        String text = null;
        if (null != list && null != keys && list.size() > 0 && keys.length > 0) {
            synchronized (list) {
                StringBuilder builder = null;
                for (Map map : (ArrayList<Map>) list) {
                    for (String key : keys) {
                        String value = DisplayUtils.getMapString(map, key);
                        if (null == builder) {
                            builder = new StringBuilder();
                        }
                        builder.append(value);
                        builder.append("\t");
                    }
                    // builder is non-null here because keys is non-empty, so the inner loop has
                    // already created it.
                    builder.append("\n");
                }
                if (null != builder) {
                    text = builder.toString();
                }
            }
        }
        return text;
    }

    /**
     * Returns the first crop URL of the first image item, or null.
     */
    protected String getDataText(Map dayChartInfoMap) {
        return extractDataField(dayChartInfoMap, true);
    }

    /**
     * Reads only the first entry of the data list. In crop mode it returns that item's first crop
     * URL, or null when it has no crops; otherwise it returns the item's own URL. A null map or
     * empty list gives null.
     */
    protected String extractDataField(Map dayChartInfoMap, boolean isCropUrl) {
        String dataValString = null;
        if (null != dayChartInfoMap) {

            ImageList imageList;

            ArrayList value_list = DisplayUtils.getMapList(dayChartInfoMap, "data");
            imageList = new ImageList(value_list);
            if (imageList.items.size() > 0) {
                if (isCropUrl) {
                    if ((((ImageList.ImageItem) imageList.items.get(0)).crops != null)
                            && (((ImageList.ImageItem) imageList.items.get(0)).crops.size() > 0)) {
                        ImageList.ImageItem.CropInfo cropper =
                                (ImageList.ImageItem.CropInfo) ((ImageList.ImageItem) imageList.items
                                        .get(0)).crops.get(0);
                        if (cropper != null) {
                            dataValString = cropper.url;
                        }
                    }
                } else {
                    dataValString = ((ImageList.ImageItem) imageList.items.get(0)).url;
                }
            }
        }
        return dataValString;
    }

    /**
     * Returns null while no ImageLoader is available.
     */
    protected ImageView createImageView(String url, Object obj) {
        ImageView imageView = null;

        if (null != imageRequester) {
            imageView = imageRequester.updateImageViewFromWeb2(this,url,obj);
        }

        return imageView;
    }

    /**
     * Short duration; posting to the UI thread makes it callable from any thread.
     */
    public void showToast(final String msg) {
        this.showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Skipped once the activity is finishing. The application context is used so the toast does
     * not depend on this window; a bad window token or other failure is only printed.
     */
    public void showToast(final String msg, final int duration) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!ClingBaseActivity.this.isFinishing()) {
                        Toast.makeText(getApplicationContext(), msg, duration).show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Example: on a 1920 px screen and a 300 px view, the view starts 2220 px below its place and
     * moves up to it.
     */
    protected void slideInFromBottom(View targetView, boolean isEndAction) {
        int targetHeight = ClingCommonUtil.measureViewSize(targetView, 1);

        slideview(targetView, 0, 0, screenHeight + targetHeight, 0, isEndAction);
    }

    /**
     * Returns true without checks when isLoggedOut() says so. A session counts as valid when
     * userId > 0 and userName is non-empty. Otherwise it reopens the database and reloads stored
     * state. If the id is still <= 0, or userName or requestToken is null, it logs out and
     * returns false, and onResume then skips binding.
     */
    boolean checkSession() {
        // isLoggedOut is false in this class, so the check below always runs unless a subclass
        // overrides it.
        if (isLoggedOut()) {
            return true;
        }

        DeviceState dev = DeviceState.getInstance();
        // The fast path reads the id from the profile, while recovery below reads it through
        // getUserId.
        int id = dev.getProfile().userid;
        String token = dev.userName;
        boolean isValid = true;
        if ((id > 0) && (token != null) && (token.length() >= 1)) {
            isValid = true;
        } else {
            LogUtil.logInfo(logTag, "Recovering activity from destroy");
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            // Opening a writable database first lets the stored state and default user be read
            // back from it.
            dbHelper.getWritableDatabase();
            DisplayUtils.restoreState(this);
            DisplayUtils.restoreState(this);
            UserInfoDao.restoreUserInfo(UserInfoDao.getDefaultUser());
            id = dev.getUserId();
            token = dev.userName;
            String clientToken = dev.requestToken;
            // Unlike the fast path, recovery also requires requestToken, but accepts an empty
            // userName.
            if ((id <= 0) || (token == null) || (clientToken == null)) {
                LogUtil.logInfo(
                        logTag,
                        "Recovered failed: access token(" + (dev.userName != null ? "set" : "null") + "). "
                                + "request token(" + (dev.requestToken != null ? "set" : "null") + "), "
                                + "userid(" + ((Integer) dev.getUserId()) + "). " + "quit now");
                handleLogout();
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Memory-cached, not an avatar, no target height.
     */
    protected void loadImage(RecyclingImageView imageView, String imageUrl, ResponseListener listener) {
        loadImageCached(imageView, imageUrl, listener, true, false);
    }

    protected void loadImageCached(RecyclingImageView imageView, String imageUrl,
                                   ResponseListener listener, boolean isMemoryCached, boolean asAvatar) {
        final int targetHeight = 0;
        loadImageAsync(imageView, imageUrl, listener, isMemoryCached, asAvatar, targetHeight);
    }

    /**
     * Does nothing when no ImageLoader exists or the URL is null, and the listener is then never
     * called. The request is queued on the UI thread.
     */
    protected void loadImageAsync(final RecyclingImageView imageView, final String url_text,
                                  final ResponseListener listener, final boolean isMemoryCached,
                                  final boolean isAvatar, final int targetHeight) {

        if ((null == imageRequester) || (null == url_text)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(logTag,"image request url: %s",url_text);
                imageRequester.addImageRequest(imageView,url_text,listener,isMemoryCached,isAvatar,targetHeight);
            }
        });

    }

    protected Uri getImageUri(Intent data) {
        Uri url = data.getData();
        Uri img_url = url;
        int imageID = 0;

        String type = data.getType();
        LogUtil.logInfo(logTag, "getImageUri uri 01 is " + url.toString());
        LogUtil.logInfo(logTag, "getImageUri uri.getScheme() is " + url.getScheme());
        LogUtil.logInfo(logTag, "getImageUri type is " + type);

        if (url.getScheme().equals("file") && type != null && type.contains("image/")) {
            String str = url.getEncodedPath();
            if (null != str) {
                LogUtil.logInfo(logTag, "getImageUri path 01 is " + str);
                String imagePath = Uri.decode(str);
                LogUtil.logInfo(logTag, "getImageUri path 02 is " + imagePath);

                ContentResolver cr = this.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=")
                        .append("?")
                        .append(")");

                Cursor cur =
                        cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                        MediaStore.Images.ImageColumns._ID}, buff.toString(),
                                new String[]{imagePath}, null);
                if (null != cur) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        imageID = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                        cur.moveToNext();
                    }
                    cur.close();
                }
                // An id of 0 means no row matched, so the original Uri is kept.
                if (imageID != 0) {
                    url =
                            Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + imageID);
                    if (null != url) {
                        img_url = url;
                    }
                }
            }
        }

        return img_url;
    }

    /**
     * Dropped without calling the listener until a ClingApi exists.
     */
    protected void uploadBitmap(Bitmap bmp, int imageSize, ResponseListener listener) {
        if (null != networkRequester) {
            networkRequester.uploadImage(bmp, imageSize, listener);
        }
    }

    /**
     * Runs on the UI thread. Partner packages get a custom non-cancelable layout whose texts are
     * set after show; the other branch reuses createAlertDialog and replaces both button listeners
     * with setButton. Exit leads to exitApp, cancel to onCancelled.
     */
    protected void showLogoutDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ClingCommonUtil.isPartnerPackage()) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(ClingBaseActivity.this,
                                    AlertDialog.THEME_HOLO_LIGHT);
                    LayoutInflater inflater =
                            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dialog_alert_common_type, null);
                    final AlertDialog dialog = builder.create();
                    dialog.setView(layout, 0, 0, 0, 0);
                    dialog.setCancelable(false);
                    dialog.show();
                    ((TextView) layout.findViewById(R.id.dialog_alert_common_layout_title_textview))
                            .setText(getString(R.string.quit_app_question_text));
                    ((TextView) layout.findViewById(R.id.dialog_alert_common_layout_tips_textview))
                            .setText(getString(R.string.quit_app_tips_text));
                    TextView closeButton = layout.findViewById(R.id.dialog_btn_exit);
                    TextView cancelButton = layout.findViewById(R.id.dialog_btn_cancel);

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            exitApp();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            onCancelled();
                        }
                    });
                } else {
                    AlertDialog dialog =
                            createAlertDialog(ClingBaseActivity.this, 2,
                                    getString(R.string.quit_app_question_text),
                                    getString(R.string.quit_app_tips_text));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case AlertDialog.BUTTON_POSITIVE:
                                            exitApp();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case AlertDialog.BUTTON_NEGATIVE:
                                            onCancelled();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                    dialog.show();
                }
            }

        });
    }

    /**
     * Commits pending minute data through the communicator service if one exists, then calls the
     * onSessionReset hook, closes the database, marks the app inactive and stops the broadcast
     * service before ClingApp exits the app.
     */
    protected void exitApp() {
        if (null != communicatorService) {
            communicatorService.commitAllMinData(10);
        }
        onSessionReset();
        DatabaseHelper helper = DatabaseHelper.getInstance();
        helper.closeDatabase();
        ClingSharedPreferenceUtil clingSp = ClingSharedPreferenceUtil.getInstance();
        clingSp.setActive(false);
        stopSystemBroadcastService();
        ClingApp.getInstance().exitApp();
    }

    /** Fetches the profile again for callback (user/profile/get), as after each profile edit. */
    protected void refetchUserProfile(ResponseListener callback) {
        // Does nothing until a ClingApi exists, so the callback is never invoked in that case.
        if (null != networkRequester) {
            networkRequester.requestUserProfile(callback);
        }
    }

    /**
     * These listener variants leave visibility alone; the caller's listener decides what happens
     * after the slide.
     */
    protected void slideOutToLeftListener(View targetView, Animation.AnimationListener listener) {
        slideview(targetView, 0, -1 * screenWidth, 0, 0, listener);
    }

    protected void slideInFromLeftListener(View targetView, Animation.AnimationListener listener) {
        slideview(targetView, -1 * screenWidth, 0, 0, 0, listener);
    }

    protected void slideOutToRightListener(View targetView, Animation.AnimationListener listener) {
        slideview(targetView, 0, screenWidth, 0, 0, listener);
    }

    protected void slideInFromRightListener(View targetView, Animation.AnimationListener listener) {
        slideview(targetView, screenWidth, 0, 0, 0, listener);
    }

    /**
     * Moves from screenHeight minus the view height down to screenHeight, so the view drops off
     * the bottom edge.
     */
    protected void slideDownOut(View targetView, boolean isEndAction) {
        int targetHeight = ClingCommonUtil.measureViewSize(targetView, 1);
        slideview(targetView, 0, 0, screenHeight - targetHeight, screenHeight, isEndAction);
    }

    /**
     * Called only when slideview was given true for its end-action flag.
     */
    protected void onSlideAnimationDone(View targetView) {
        LogUtil.logInfo(logTag, "base SlideAnimationDone()");
    }

    protected void slideInFromLeft(View targetView, boolean isEndAction) {
        slideview(targetView, -1 * screenWidth, 0, 0, 0, isEndAction);
    }

    protected void slideOutToLeft(View targetView, boolean isEndAction) {
        slideview(targetView, 0, -1 * screenWidth, 0, 0, isEndAction);
    }

    protected void slideInFromRight(View targetView, boolean isEndAction) {
        slideview(targetView, screenWidth, 0, 0, 0, isEndAction);
    }

    protected void slideOutToRight(View targetView, boolean isEndAction) {
        slideview(targetView, 0, screenWidth, 0, 0, isEndAction);
    }

    protected void slideOutToBottom(View targetView, boolean isEndAction) {
        slideview(targetView, 0, 0, screenHeight, 0, isEndAction);
    }

    /**
     * Moves up by a full screen height.
     */
    protected void slideOutToTop(View targetView, boolean isEndAction) {
        slideview(targetView, 0, 0, 0, -1 * screenHeight, isEndAction);
    }

    /**
     * Uses the shared duration and start offset; a null listener runs the animation without
     * callbacks.
     */
    public void slideview(View targetView, float fromX, float toX, float fromY, float toY,
                          Animation.AnimationListener listener) {
        LogUtil.logInfo(logTag, "slideview()");
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(animDuration);
        anim.setStartOffset(animStartOffset);
        if (null != listener) {
            anim.setAnimationListener(listener);
        }
        targetView.startAnimation(anim);
    }

    /**
     * Sets the view GONE so it stays hidden through the start offset, and makes it VISIBLE when
     * the animation starts. At the end it clears the animation and leaves the view VISIBLE, so
     * slide-out callers that want it hidden must do so in onSlideAnimationDone, which runs only
     * when isAnimationEnd is true.
     */
    public void slideview(final View targetView, float fromX, float toX, float fromY, float toY,
                          final boolean isAnimationEnd) {

        LogUtil.logInfo(logTag, "slideview(),from(%.0f, %.0f) to (%.0f, %.0f) end action: %b", fromX, fromY, toX,
                toY, isAnimationEnd);

        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(animDuration);
        anim.setStartOffset(animStartOffset);

        targetView.setVisibility(View.GONE);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                targetView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                String funcTag = "onAnimationEnd()";
                LogUtil.logInfo(logTag, funcTag + ", end action: " + isAnimationEnd);
                targetView.clearAnimation();
                if (isAnimationEnd) {
                    LogUtil.logInfo(logTag, funcTag + ", try SlideAnimationDone()");
                    onSlideAnimationDone(targetView);
                }
            }
        });
        targetView.startAnimation(anim);
    }

    /**
     * Receives the edited text from showInputDialog's positive button.
     */
    protected void onInputConfirmed(String input) {
        /* TO BE IMPLEMENTED IN WHOSE USING showInputDialog(...) */
    }

    /**
     * The hint argument becomes the positive button's label, replacing the OK button that
     * createAlertDialog adds for two buttons; the cancel button just dismisses. The keyboard is
     * requested before the dialog is shown.
     */
    protected void showInputDialog(String text, String title, String hint, int iconResourceId) {
        final EditText nameEdit = new EditText(this);

        nameEdit.setBackground(null);
        nameEdit.setFocusable(true);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);

        if (null != text) {
            nameEdit.setText(text);
        }

        showSoftKeyboard(nameEdit);

        AlertDialog dialog =
                createAlertDialog(this, 2, title, null);
        if (iconResourceId > 0) {
            dialog.setIcon(iconResourceId);
        }
        dialog.setView(nameEdit);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, hint,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString();
                        onInputConfirmed(name);
                    }
                });
        dialog.show();
    }


    /**
     * Shown only while isServiceReady is true, the same check that subscribes the debug
     * broadcasts.
     */
    public void dbgToast(String msg) {
        int duration = Toast.LENGTH_SHORT;
        this.dbgToast(msg, duration);
    }

    public void dbgToast(String msg, int duration) {
        if (ClingCommonUtil.isServiceReady()) {
            this.showToast(msg, duration);
        }
    }

    /**
     * The int overloads resolve a string resource first and then use the String versions.
     */
    public void showToast(int msgId) {
        showToast(getString(msgId));
    }

    public void showToast(int msgId, int duration) {
        showToast(getString(msgId), duration);
    }

    /**
     * Subclasses returning true skip checkSession's validation and the startup restart.
     */
    protected boolean isLoggedOut() {
        return false;
    }


    /**
     * A null view still starts the timer. Each instance owns at most one Timer, while the set of
     * views is shared. After blinkDelay ms the timer thread sends a message every blinkPeriod ms,
     * and blinkHandler toggles the views on its looper.
     */
    protected void startBlink(View blinkView) {
        if (null == blinkViews) {
            blinkViews = new HashSet();
        }

        synchronized (blinkViews) {
            if (null != blinkView) {
                blinkViews.add(blinkView);
            }
        }

        if (null == blinkTimer) {
            blinkTimer = new Timer();
            blinkTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 5000;
                    blinkHandler.sendMessage(msg);
                }
            }, blinkDelay, blinkPeriod);
        }
    }

    /**
     * A null view returns early. The timer is cancelled only when the shared set becomes empty,
     * and only this instance's timer. onPause cancels the timer but keeps the views in the set, so
     * the next startBlink resumes them.
     */
    protected void stopBlink(View stopBlinkView) {
        if (null == blinkViews) {
            return;
        }
        synchronized (blinkViews) {
            if (null == stopBlinkView) {
                return;
            }
            if (blinkViews.contains(stopBlinkView)) {
                blinkViews.remove(stopBlinkView);
            }
            if (blinkViews.size() <= 0) {
                if (null != blinkTimer) {
                    blinkTimer.cancel();
                    blinkTimer = null;
                }
            }
        }
    }

    protected void onResultOk1001(Intent data) {
    }

    protected void onResultOk1002(Intent data) {
    }

    protected void onResultOk1003(Intent data) {
    }

    /**
     * Compares the point with the view's global visible rectangle, right and bottom exclusive.
     * Example: for a rect from (0,100) to (200,300), (199,299) is inside and (200,150) is not. A
     * null or fully hidden view gives false.
     */
    protected boolean isTouchInView(int x, int y, View v) {
        Rect viewRect = null;

        if (null == v) {
            return false;
        }

        viewRect = new Rect();

        /* Try to see if we touched the view */
        if (v.getGlobalVisibleRect(viewRect)) {
            if ((x < viewRect.left) || (x >= viewRect.right) || (y < viewRect.top)
                    || (y >= viewRect.bottom)) {
                return false;
            }
            return true;
        }

        return false;
    }

    protected void showSoftKeyboard(View editTextView) {
        ClingCommonUtil.focusAndTouch(this, editTextView);
    }

    /**
     * Sends as application/octet-stream. On API 24 and above the file is shared through the
     * FileProvider authority packageName plus .fileprovider, below that as a file Uri. When
     * VersionUtil asks for it, StrictMode's file-Uri check is turned off by reflection and
     * failures are printed. Request code 1004 reaches no result hook.
     */
    protected void sendEmail(String[] targetEmail, String subject, String content, File file) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        if (null != targetEmail) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, targetEmail);
        }

        if (null != subject) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (null != content) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        }

        if (null != file) {
            if (Build.VERSION.SDK_INT >= 24) {
                Uri share_uri = FileProvider.getUriForFile(ClingBaseActivity.this, getApplicationInfo().packageName + ".fileprovider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }

        if (VersionUtil.needsFileUriExposureWorkaround()) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent chooserIntent = Intent.createChooser(emailIntent, "Please choose Email App");

        startActivityForResult(chooserIntent, 1004);
    }

    protected void onResultOk1000Data(Intent data) {
    }

    /**
     * Only RESULT_OK is dispatched: 1000 (camera) to onResultOk1000Data, 1002 (album) to onResultOk1002, 1001 and 1003 to theirs; 1004 from
     * sendEmail and any other code reach no hook.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call comes first; nothing is dispatched for a non-OK result.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    onResultOk1000Data(data);
                    break;
                case 1001:
                    onResultOk1001(data);
                    break;
                case 1002:
                    onResultOk1002(data);
                    break;
                case 1003:
                    onResultOk1003(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing until a ClingApi exists. The last stored coordinates are sent as strings, and a
     * value above 180 is replaced by 0: a stored longitude of 200 is sent as 0.0.
     */
    protected void requestAccessToken(String token, ResponseListener listener) {
        if (null != networkRequester) {
            LogUtil.logInfo(logTag, "requestAccessToken()");
            Map params = new HashMap();
            params.put("request_token", token);
            float lat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
            float lng = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
            if (lng > 180) {
                lng = 0;
            }
            if (lat > 180) {
                lat = 0;
            }
            params.put("lat", String.valueOf(lat));
            params.put("lng", String.valueOf(lng));

            sendNetworkRequest("getAccessToken", params, listener);
        }
    }
    /**
     * Sets resumed to true already here and registers the screen in ClingApp's stack. The network
     * service comes from DeviceState and may be null; then networkRequester stays null until the
     * connection creates it. Without a service a private ImageLoader(null) is used and not
     * published, so the connection later replaces it. The language read here is compared in
     * onResume to trigger a recreate.
     */
    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtil.enableTag(logTag);
            animDuration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

            userSettings = ClingSharedPreferenceUtil.getInstance();

            baseContext = this;

            resumed = true;
            ClingApp.getInstance().push(this);

            app = ClingApp.getInstance();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            screenDensityDpi = dm.densityDpi;
            screenDensity = dm.density;
            DeviceState.getInstance().displayMetrics = dm;
            sessionRegistry = SessionRegistry.getInstance();
            activityResultHandler = ActivityResultHandler.getInstance();

            /* Collect references from the global repository */
            networkService = DeviceState.getInstance().networkService;
            communicatorService = DeviceState.getInstance().communicatorService;
            networkRequester = ImageCache.getInstance().session;
            if (null == networkRequester) {
                if (null != networkService) {
                    ImageCache.getInstance().session = new ClingApi(networkService);
                    networkRequester = ImageCache.getInstance().session;
                }
            }
            if (null == ImageCache.getInstance().filter) {
                if (null == networkService) {
                    imageRequester = new ImageLoader(null);
                } else {
                    /* No image requester yet, restore one again */
                    ImageCache.getInstance().filter = new ImageLoader(networkService);
                    imageRequester = ImageCache.getInstance().filter;
                }
            } else {
                imageRequester = ImageCache.getInstance().filter;
            }

            //check language setting
            languageType = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
            LogUtil.logInfo(logTag, "alex ClingBaseActivity OnCreate current language is " + LocaleUtil.getLocaleForType(languageType));
            applyClassBanner();
        ClingSdk.setClickAreaResource(R.drawable.size_max_click_area_box);
        // Partner packages on versions that support it draw a status bar in the partner theme
        // colour.
        if( ClingCommonUtil.isPartnerPackage() && VersionUtil.supportsStatusBarColor() ) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.partner_theme_color));
            getWindow().getDecorView().setSystemUiVisibility(0x00002000);
        }

        LocaleUtil.getLocaleForType(ClingSharedPreferenceUtil.getInstance().getAppLanguage());

        }

        /**
         * The progress dialog reference is dropped without dismissing it; the screen is removed
         * from ClingApp's stack before super runs.
         */
        @Override
        protected void onDestroy() {
            progressDialog = null;
            ClingApp.getInstance().pop(this);
            super.onDestroy();
        }

        /**
         * resumed is cleared first so queued progress runnables bail out. Bound services are
         * released only when their flags are set, the blink timer stops, and unregistering is
         * wrapped in a try because the receiver may not be registered.
         */
        @Override
        protected void onPause() {
            DisplayUtils.refreshState();
            resumed = false;
            if (needsLocation) {
                unbindLocationService();
            }

            if (needsNetwork) {
                unbindNetworkService();
            }

            if (null != blinkTimer) {
                blinkTimer.cancel();
                blinkTimer = null;
            }

            if (null != actionReceiver) {
                try {
                   unregisterReceiver(actionReceiver);
                } catch(Exception e) {
                   e.printStackTrace();
                }
            }

            super.onPause();
        }


        /**
         * The receiver is registered before the session check, so it is in place even when
         * checkSession returns false; in that case binding, the status bar measurement and the
         * language check are skipped. Display metrics are only refreshed when the width read is
         * positive.
         */
        @Override
        protected void onResume() {
            super.onResume();
            DisplayUtils.refreshState();
            LogUtil.logInfo(logTag, "alex onResume current language is "
                    + LocaleUtil.getLocaleForType(ClingSharedPreferenceUtil.getInstance().getAppLanguage()));
            resumed = true;
            launchingActivity = false;

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (dm.widthPixels > 0) {
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
                screenDensityDpi = dm.densityDpi;
                screenDensity = dm.density;
                DeviceState.getInstance().displayMetrics = dm;
            }

            // Newer versions register without exporting the receiver; older ones require the
            // sender to hold VersionUtil's permission.
            if (VersionUtil.supportsReceiverExportFlags()) {
                registerReceiver(actionReceiver, buildActionFilter(), 0x0004 /* Context.RECEIVER_NOT_EXPORTED */);
            } else {
                registerReceiver(actionReceiver, buildActionFilter(), VersionUtil.RECEIVER_PERMISSION, null);
            }

            /* Make sure the session id is valid first */
            if (!checkSession()) {
                return;
            }

            bindServices();

            // The status bar height is measured once for the whole app and cached in
            // ImageCache.count; when the visible frame's top is 0, DisplayUtils supplies the
            // height.
            if (ImageCache.getInstance().count <= 0) {
                Rect rect = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);

                if (rect.top <= 0) {
                    ImageCache.getInstance().count = DisplayUtils.getStatusBarHeight(this);
                } else {
                    ImageCache.getInstance().count = rect.top;
                }
            }
            // When the stored language differs from the one read in onCreate, the field is updated
            // before recreate so the new instance starts out matching.
            if (languageType != ClingSharedPreferenceUtil.getInstance().getAppLanguage()) {
                String tag = "onResume change language now";
                LogUtil.logInfo(logTag, tag);
                LocaleUtil.getLocaleForType(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
                languageType = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
                recreate();
            }

        }
    /**
     * Network is bound before location; each runs only when its flag is set.
     */
    private void bindServices() {

        if (needsNetwork) {
            bindNetworkService();
        }

        if (needsLocation) {
            String tag = "start binding location service";
            LogUtil.logInfo(logTag, tag);
            bindLocationService();
        }
    }
    /**
     * No extra work at start or stop; binding and receivers follow onResume and onPause instead.
     */
    @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
}
