/*
 * Runs the device screen as a ViewPager whose set of pages is swapped at run time. The sets are a
 * three-page chooser, an eight-page pairing flow for each device family, and a five-page info and
 * firmware section for a bound device. onCreate picks the starting set from the intent extras.
 * Each click sets viewListType and pageIndex; then fillViewList inflates the layouts,
 * resolveViewIds fills the id fields, and showPage binds views and starts BLE scans, connections
 * and the registration poll. The communicator, taken in onServiceReady, reports connection,
 * registration and firmware events through a listener that moves pageIndex. Firmware is downloaded
 * on a worker thread, checked against its CRC and flashed, with progress and reconnects tracked in
 * shared fields.
 */
package com.tortavia.cling.menu.device;

import app.adapter.LimitedAdapter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.VersionUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.UserInfoDao;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.DeviceDetailDeviceListUnitView;
import com.tortavia.cling.baseview.DeviceInfoDetailView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.login.LogInActivity;
import com.tortavia.cling.menu.MainMenuActivity;
import com.tortavia.cling.menu.setting.DeviceSettingViewPagerActivity;
import com.tortavia.cling.menu.setting.SettingAdvanceActivity;
import com.tortavia.cling.menu.setting.SettingSmartAndReminderActivity;
import com.tortavia.cling.menu.setting.SettingUserManualActivity;
import com.tortavia.cling.menu.userprofile.UserProfileViewPagerActivity;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.blur.TopCenterImageView;
import com.tortavia.clingsdk.bleservice.ClingBleService;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;

import app.util2.ClingCommonUtil;

import app.model2.UpdateInfo;
import app.model2.UserProfile;
import app.model2.DeviceConfig;

import app.net.ServerRequest;
import app.net.ResponseListener;

import app.ble.BleDevice;

import callback.DownloadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Builds on ClingBleBaseActivity, whose navBar, communicatorService, networkRequester,
 * mDeviceAddress, dialog helpers and toast helpers are used throughout. This class overrides the
 * base hooks handleBackKey, onServiceReady, onDeviceFound, onNetworkReady, onDeregister and
 * onNavText2Clicked to react to navigation, BLE and network events.
 */
public class DeviceConnectViewPagerActivity extends ClingBleBaseActivity {
    /**
     * Action sent through sendActionBroadcast when the user taps Next on the success page; its
     * value is the fully qualified class name.
     */
    public static final String ACTION_REGISTERATION_SUCCESSFULLY = "com.tortavia.cling.menu.device.DeviceConnectViewPagerActivity";
    /**
     * Values for caseFrom, set by readIntentExtras. onCreate sends any value outside 1 to 3,
     * including the default 0, to the login screen. CaseFromMenuBind opens the info pages; the
     * other two values open the chooser.
     */
    public static final int CaseFromLogUp = 1;
    public static final int CaseFromMenuBind = 3;
    public static final int CaseFromMenuUnBind = 2;
    /**
     * Static, so it is shared by all instances of this activity. acquireWakeLock creates it once;
     * hideUpgradeProgress and onDestroy release it and set it back to null, so the next upgrade
     * creates a new one.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Page indexes used while viewListType names a device family. Each one indexes both viewList
     * and the eight-entry resource arrays below, so page i is the layout at position i of the
     * chosen array.
     */
    public static final int ViewPage01 = 0;
    public static final int ViewPage02 = 1;
    public static final int ViewPage03 = 2;
    public static final int ViewPage04 = 3;
    public static final int ViewPage05 = 4;
    /**
     * The success, final and failed pages are at 5, 6 and 7, so the failed page comes last even
     * though its name sorts beside the success page. showPage, nextClickListener and handleBackKey
     * test these three by exact value, not by order.
     */
    public static final int ViewPage06_failed = 7;
    public static final int ViewPage06_success = 5;
    public static final int ViewPage07 = 6;
    /**
     * These names share numbers across two page sets. ViewPageMain, BandSelection and GoSelection
     * index the three chooser pages; DeviceInfo through HrmInfo index the five info pages. The
     * same number means a different page depending on viewListType.
     */
    public static final int ViewPageBandSelection = 1;
    public static final int ViewPageDeviceInfo = 0;
    public static final int ViewPageDeviceInfov2 = 1;
    public static final int ViewPageGoSelection = 2;
    public static final int ViewPageHrmInfo = 4;
    public static final int ViewPageMain = 0;
    public static final int ViewPageNewFWInfo = 3;
    /**
     * Values for viewListType. Each picks the resource array that fillViewList inflates and the id
     * branch that resolveViewIds takes. Info is also the fallback in fillViewList for any value
     * not listed.
     */
    public static final int ViewPageResType_Band = 2;
    public static final int ViewPageResType_Cling = 1;
    public static final int ViewPageResType_GoGPS = 8;
    public static final int ViewPageResType_GoPay = 9;
    public static final int ViewPageResType_Info = 10;
    public static final int ViewPageResType_Lemon2 = 7;
    public static final int ViewPageResType_Main = 0;
    public static final int ViewPageResType_Pace = 6;
    public static final int ViewPageResType_RainFlower = 4;
    public static final int ViewPageResType_Trink = 5;
    public static final int ViewPageResType_VOC = 3;
    public static final int ViewPageUpgradeFW = 2;
    /**
     * Layout resource ids inflated in array order, so position i becomes page i. The first array
     * holds the three chooser pages and the second the five info pages.
     */
    public static final int[] ViewsMainResourceID = {2131493271, 2131493267, 2131493298};
    public static final int[] ViewsInfoResourceID = {2131493269, 2131493270, 2131493105, 2131493104, 2131493384};
    /**
     * Each device family has eight layouts ordered like the ViewPage constants, so position 5 is
     * the success page, 6 the final page and 7 the failed page.
     */
    public static final int[] ViewsClingResourceID = {2131493272, 2131493273, 2131493274, 2131493275, 2131493278,
            2131493280, 2131493281, 2131493279};
    public static final int[] ViewsBandResourceID = {2131493259, 2131493260, 2131493261, 2131493262, 2131493263,
            2131493265, 2131493266, 2131493264};
    public static final int[] ViewsVOCResourceID = {2131493331, 2131493332, 2131493333, 2131493334, 2131493335,
            2131493337, 2131493338, 2131493336};
    public static final int[] ViewsRainFlowerResourceID = {2131493315, 2131493316, 2131493317, 2131493318, 2131493319,
            2131493321, 2131493322, 2131493320};
    public static final int[] ViewsTrinkResourceID = {2131493323, 2131493324, 2131493325, 2131493326, 2131493327,
            2131493329, 2131493330, 2131493328};
    public static final int[] ViewsPaceResourceID = {2131493307, 2131493308, 2131493309, 2131493310, 2131493311,
            2131493313, 2131493314, 2131493312};
    public static final int[] ViewsLemon2ResourceID = {2131493299, 2131493300, 2131493301, 2131493302, 2131493303,
            2131493305, 2131493306, 2131493304};
    public static final int[] ViewsGoGPSResourceID = {2131493282, 2131493283, 2131493284, 2131493285, 2131493286,
            2131493288, 2131493289, 2131493287};
    public static final int[] ViewsGoPayResourceID = {2131493290, 2131493291, 2131493292, 2131493293, 2131493294,
            2131493296, 2131493297, 2131493295};
    /**
     * Last percent logged by updateRegistrationProgress. It starts at -1, so the first reported
     * value is always logged. Being static, it keeps its value across instances.
     */
    static int lastProgressValue = -1;
    private TextView upgradeTitleText;
    private TextView upgradeActionText;
    private TextView upgradeVersionText;
    /**
     * Wall-clock seconds at which registration reached 80 percent. Next on the success page uses
     * it to keep the user for the rest of a ten-second window.
     */
    private long lastRegistrationTime;
    private ClingViewPager viewPager;
    private boolean bleConnected = false;
    private LimitedAdapter viewPagerAdapter = null;
    private ClingCommunicatorService communicator = null;
    /**
     * Names the page set currently loaded. Together with pageIndex it picks the branch taken in
     * showPage, resolveViewIds and handleBackKey.
     */
    private int viewListType = ViewPageResType_Main;
    int boundDeviceCount = 0;
    int boundAffiliateCount = 0;
    ArrayList deviceUnitViews = new ArrayList<>();
    /**
     * Holds the same device type number that is passed to DisplayUtils.saveDeviceType on each
     * family choice; it starts at 1.
     */
    private int pendingViewType = 1;
    /**
     * One list instance, created in onCreate. fillViewList clears and refills it in place, and
     * each LimitedAdapter built by setupViewPager is given this same list.
     */
    private List<View> viewList = null;
    /**
     * Each view field below has an id field beside it. The ids stay 0 until resolveViewIds or
     * selectViewPageLayout sets them for the current set and page, so any findViewById that uses
     * them must come after that call.
     */
    private int profileLayoutId = 0;
    private RelativeLayout profileLayout = null;
    private int webLayoutId = 0;
    private RelativeLayout webLayout = null;
    private int connectLayoutId = 0;
    private RelativeLayout connectLayout = null;
    private int bandLayoutId = 0;
    private RelativeLayout bandLayout = null;
    private int vocLayoutId = 0;
    private RelativeLayout vocLayout = null;
    private int rainFlowerLayoutId = 0;
    private RelativeLayout rainFlowerLayout = null;
    private int paceLayoutId = 0;
    private RelativeLayout paceLayout = null;
    private int gpsLayoutId = 0;
    private RelativeLayout gpsLayout = null;
    private int profileTextId = 0;
    private TextView profileText = null;
    private int websiteTextId = 0;
    private TextView websiteText = null;
    private int entry1Id = 0;
    private RelativeLayout entry1 = null;
    private int entry2Id = 0;
    private RelativeLayout entry2 = null;
    private int entry3Id = 0;
    private RelativeLayout entry3 = null;
    private int entry4Id = 0;
    private RelativeLayout entry4 = null;
    private int entry5Id = 0;
    private RelativeLayout entry5 = null;
    private int closeIconId = 0;
    private ImageView closeIcon = null;
    private int flashButtonId = 0;
    private Button flashButton = null;
    private int changeAccountTextId = 0;
    private TextView changeAccountText = null;
    private int nextButtonId = 0;
    private Button nextButton = null;
    private int deviceListId = 0;
    private ListView deviceListView = null;
    private int registrationPercentId = 0;
    private TextView registrationPercentText = null;
    private int registrationProgressId = 0;
    private ProgressBar registrationProgressBar = null;
    private int noticeOverlayId = 0;
    private RelativeLayout noticeOverlay = null;
    private int iconImageId = 0;
    private ImageView iconImage = null;
    private TextView headerText = null;
    private int saveSettingsId = 0;
    private TextView saveSettingsText = null;
    private int closeBannerId = 0;
    private ImageView closeBanner = null;
    private int upgradeProgressId = 0;
    private ProgressBar upgradeProgressBar = null;
    private int upgradeLayoutId = 0;
    private RelativeLayout upgradeLayout = null;
    private int upgradePercentId = 0;
    private TextView upgradePercentText = null;
    private int softwareVersionId = 0;
    private TextView softwareVersionText = null;
    private int upgradeButtonId = 0;
    private LinearLayout upgradeButton = null;
    private int latestVersionId = 0;
    private TextView latestVersionText = null;
    private int upgradeButtonTextId = 0;
    private TextView upgradeButtonText = null;
    private int settingsEntryId = 0;
    private RelativeLayout settingsEntry = null;
    private int smartEntryId = 0;
    private RelativeLayout smartEntry = null;
    private int advanceEntryId = 0;
    private RelativeLayout advanceEntry = null;
    private int manualEntryId = 0;
    private RelativeLayout manualEntry = null;
    private int deviceInfoEntryId = 0;
    private RelativeLayout deviceInfoEntry = null;
    private int infoIconId = 0;
    private ImageView infoIcon = null;
    private int infoNameId = 0;
    private TextView infoName = null;
    private int infoUserId = 0;
    private TextView infoUser = null;
    private int newFirmwareIconId = 0;
    private int newFirmwareTextId = 0;
    private ImageView newFirmwareIcon = null;
    private TextView newFirmwareText = null;
    private int deviceInfoViewId = 0;
    private DeviceInfoDetailView deviceInfoView = null;
    private int unbindTextId = 0;
    private int userGuideTextId = 0;
    private TextView unbindText = null;
    private TextView userGuideText = null;
    private String latestVersion = null;
    private String firmwareUrl = null;
    private final int maxUpgradeRetries = 3;
    /**
     * Counts onPerformRegistrationEnd callbacks since startFirmwareUpgrade reset it to 0. Once it
     * reaches 3 while the transfer is unfinished, the upgrade is reported as failed.
     */
    private int disconnectCount = 0;
    /**
     * The downloaded image, including its two trailing CRC bytes. downloadFirmware's thread sets
     * it and hideUpgradeProgress clears it. onPerformRegistrationEnd reuses it to resume or
     * restart flashing after a reconnect.
     */
    private byte[] firmwareData = null;
    private boolean firmwareUpgrading = false;
    /**
     * Version limit for skipping the CRC check. When DisplayUtils.skipsFirmwareCrc() holds and the
     * latest version compares at or below this value, downloadFirmware flashes the whole file
     * without checking.
     */
    private String minFirmwareVersion = "1.319";
    /**
     * Loop flag for RegistrationProgressTask. showPage clears it before starting the thread on
     * page 4. onEndRegistration and onRegistrationDeregFinished set it to end the polling.
     */
    private boolean stopRegistration = false;
    private Thread registrationThread = null;
    private boolean scanning = false;
    private SimpleAdapter deviceListAdapter = null;
    /**
     * Parallel arrays passed to SimpleAdapter: each row map's TextID and TextSignal values go to
     * the two row views, in that order. The map's DeviceAddress entry is not displayed;
     * deviceItemClickListener reads it.
     */
    private String[] deviceListKeys = {"TextID", "TextSignal"};
    private int[] deviceListIds = {2131301628, 2131301630};
    private List deviceListData = new ArrayList<>();
    private String logTag = "DeviceConnectViewPagerActivity";
    /**
     * Stays 0 when the intent carries none of the recognized extras, which sends onCreate to the
     * login screen.
     */
    private int caseFrom = 0;
    private boolean fromMainActivityFlag = false;
    /**
     * Current page within viewList. Each navigation path updates it and then calls showPage or
     * selectViewPageLayout to display that page.
     */
    private int pageIndex = ViewPage01;
    private boolean formatRequested = false;
    private final long registrationTimeoutMs = 5000L;
    private final long retryDelayMs = 10L;
    /**
     * Firmware fraction last written to the log. A new value is logged only when it is more than
     * 0.001 above this one: after 0.5000, a report of 0.5008 is not logged and 0.5011 is.
     */
    private double lastLoggedProgress = 0.0;
    /**
     * Latest transfer fraction reported by the device, from 0.0 to 1.0. Back navigation,
     * disconnect handling and reconnect recovery all branch on it, and hideUpgradeProgress resets
     * it.
     */
    private double firmwareProgress = 0.0;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the main thread.
     */
    private Handler uiHandler = null;
    /**
     * Delay in milliseconds, 15 seconds, between a reported complete transfer and the check that
     * disconnects if the upgrade page is still shown.
     */
    private long progressCheckDelay = 15000L;
    /**
     * True from the moment a complete transfer schedules the delayed check until that check ends
     * or disconnectRunnable runs. disconnectRunnable acts only while this is true, which also
     * gates the run posted after registration and the one from onDeregister.
     */
    private boolean progressCheckPending = false;
    /**
     * Handles the nine views of chooser page 0. Five tiles each load a device family's eight pages
     * and open its first page. Two tiles move to the band or Go selection pages. Two text links
     * leave for the profile screen or the website.
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The found list is cleared first, so devices found during an earlier scan do not
            // appear in the new family's device list.
            if (view.equals(profileLayout)) {
                if (communicatorService != null) {
                    communicatorService.clearFoundList();
                }
                // onClick already runs on the main thread, so runOnUiThread runs this at once. The
                // Cling pages are therefore loaded before pageIndex is reset and showPage, at the
                // end of onClick, binds page 0.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewListType = ViewPageResType_Cling;
                        pendingViewType = 1;
                        fillViewList(viewList, viewListType);
                        setupViewPager();
                    }
                });
                pageIndex = ViewPage01;
                DisplayUtils.saveDeviceType(1);
            } else if (view.equals(profileText)) {
                closeActivity();
                openActivity(UserProfileViewPagerActivity.class);
                return;
            } else if (view.equals(websiteText)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
                startActivity(intent);
                return;
            } else if (view.equals(webLayout)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageIndex = ViewPage02;
                        selectViewPageLayout(pageIndex);
                    }
                });
                return;
            } else if (view.equals(connectLayout)) {
                pageIndex = ViewPage03;
                selectViewPageLayout(pageIndex);
                return;
            } else if (view.equals(vocLayout)) {
                if (communicatorService != null) {
                    communicatorService.clearFoundList();
                }
                viewListType = ViewPageResType_VOC;
                pendingViewType = 4;
                fillViewList(viewList, viewListType);
                setupViewPager();
                pageIndex = ViewPage01;
                DisplayUtils.saveDeviceType(4);
            } else if (view.equals(rainFlowerLayout)) {
                if (communicatorService != null) {
                    communicatorService.clearFoundList();
                }
                viewListType = ViewPageResType_RainFlower;
                pendingViewType = 5;
                fillViewList(viewList, viewListType);
                setupViewPager();
                pageIndex = ViewPage01;
                DisplayUtils.saveDeviceType(5);
                showPage(pageIndex);
                return;
            } else if (view.equals(paceLayout)) {
                if (communicatorService != null) {
                    communicatorService.clearFoundList();
                }
                viewListType = ViewPageResType_Trink;
                pendingViewType = 6;
                fillViewList(viewList, viewListType);
                setupViewPager();
                pageIndex = ViewPage01;
                DisplayUtils.saveDeviceType(6);
            } else if (view.equals(gpsLayout)) {
                if (communicatorService != null) {
                    communicatorService.clearFoundList();
                }
                viewListType = ViewPageResType_Pace;
                pendingViewType = 7;
                fillViewList(viewList, viewListType);
                setupViewPager();
                pageIndex = ViewPage01;
                DisplayUtils.saveDeviceType(7);
                showPage(pageIndex);
                return;
            } else {
                return;
            }
            showPage(pageIndex);
        }
    };
    /**
     * Shared by the five selection tiles wired in selectViewPageLayout. entry1 and entry2 both
     * load the Band pages but save device types 2 and 3. entry3, entry4 and entry5 load Lemon2,
     * GoGPS and GoPay with types 8, 10 and 11.
     */
    private View.OnClickListener entryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The found list is cleared before the match, so it is emptied even when the clicked
            // view matches no tile.
            if (communicatorService != null) {
                communicatorService.clearFoundList();
            }
            int deviceType;
            if (view.equals(entry1)) {
                viewListType = ViewPageResType_Band;
                pendingViewType = 2;
                deviceType = 2;
            } else if (view.equals(entry2)) {
                pendingViewType = 3;
                viewListType = ViewPageResType_Band;
                deviceType = 3;
            } else if (view.equals(entry3)) {
                pendingViewType = 8;
                viewListType = ViewPageResType_Lemon2;
                deviceType = 8;
            } else if (view.equals(entry4)) {
                pendingViewType = 10;
                viewListType = ViewPageResType_GoGPS;
                deviceType = 10;
            } else if (view.equals(entry5)) {
                pendingViewType = 11;
                viewListType = ViewPageResType_GoPay;
                deviceType = 11;
            } else {
                return;
            }
            fillViewList(viewList, viewListType);
            setupViewPager();
            pageIndex = ViewPage01;
            DisplayUtils.saveDeviceType(deviceType);
            showPage(pageIndex);
        }
    };
    /**
     * Bound to the change-account text on page 1 of a device flow. Opens a browser on the profile
     * URL built with the language code, the numeric user id and DeviceState.userName as the
     * access_token parameter.
     */
    private View.OnClickListener webClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String lang = Locale.getDefault().getLanguage();
            LogUtil.logInfo(logTag, "sysLanguage is " + lang);
            String userprofileUrl = "http://m.my.vendor.example/global/init";
            // Only a language of exactly zh maps to zh-cn. Every other language, including an
            // empty one, becomes en-us.
            if (lang != null && lang.length() > 0) {
                lang = lang.equals("zh") ? "zh-cn" : "en-us";
            } else {
                lang = "en-us";
            }
            String urlPattern = "%s?lang=%s&userid=%d&access_token=%s";
            String urlStr = String.format(Locale.US, urlPattern, userprofileUrl, lang, DeviceState.getInstance().getUserId(), DeviceState.getInstance().userName);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            startActivity(intent);
        }
    };
    /**
     * Moves the pairing flow forward. Pages 0 to 2 step ahead, the success page moves to the final
     * page, the failed page returns to page 2 so the user can retry, and the final page leaves for
     * the main health screen. Pages 3 and 4 have no Next action here; the device list click and
     * the registration thread advance them.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pages 0, 1 and 2 become 1, 2 and 3. Reaching 3 makes showPage start the BLE scan and
            // list.
            if (pageIndex < ViewPage04) {
                pageIndex += 1;
            } else if (pageIndex == ViewPage06_success) {
                long now = DateUtils.getNowSeconds();
                // Keeps the user at least ten seconds after registration reached 80 percent.
                // Registered at 100 s and tapped at 104 s gives 6, so a progress dialog shows for
                // 6000 ms; tapped at 112 s the result is negative and no dialog shows. The int
                // cast applies to waitSeconds before the multiply.
                long waitSeconds = 10L - (now - lastRegistrationTime);
                if (waitSeconds > 0L) {
                    showProgressWithTimeout(getString(2131824353), (int) waitSeconds * 1000);
                }
                pageIndex += 1;
                LogUtil.logInfo(logTag, "ContinueBindingDevice 04");
                sendActionBroadcast(ACTION_REGISTERATION_SUCCESSFULLY);
            } else if (pageIndex == ViewPage06_failed) {
                // Going back to page 2, the page just before the device list, means the next Next
                // tap rescans.
                pageIndex = ViewPage03;
                LogUtil.logInfo(logTag, "ContinueBindingDevice 05");
            } else if (pageIndex == ViewPage07) {
                openActivity(MainCloudHealthActivity.class);
                closeActivity();
                return;
            } else {
                return;
            }
            showPage(pageIndex);
        }
    };
    /**
     * Copies the tapped row's DeviceAddress into the base class's mDeviceAddress and starts a
     * 300000 ms (five-minute) LE scan. It then moves from page 3 to page 4, where showPage
     * connects to that address. A position past the end of the data is ignored.
     */
    private AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (position < deviceListData.size()) {
                DeviceConnectViewPagerActivity.this.mDeviceAddress = ((Map) deviceListData.get(position)).get("DeviceAddress").toString();
                LogUtil.logInfo(logTag, "the Device is " + ((Map) deviceListData.get(position)).get("TextID"));
                LogUtil.logInfo(logTag, "mDeviceAddress is " + ((Map) deviceListData.get(position)).get("DeviceAddress").toString());
                if (communicator != null) {
                    LogUtil.logInfo(logTag, "Start LE scan now");
                    communicator.scanLeDevice(300000L);
                } else {
                    LogUtil.logInfo(logTag, "mPrivClingComm == null");
                }
                pageIndex += 1;
                LogUtil.logInfo(logTag, "ContinueBindingDevice 06");
                showPage(pageIndex);
            }
        }
    };
    /**
     * Disconnects only while a completion check is pending, then clears the flag so a second run
     * does nothing. Three places use it: the registration thread posts it 5 s after success,
     * onDeregister runs it, and the delayed completion check runs it.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressCheckPending && communicator != null) {
                communicator.disconnectBleDevice();
                progressCheckPending = false;
            }
        }
    };
    /**
     * Receives network results for the update query, profile edits and profile fetches started
     * from this screen. The file-download and string-response hooks do nothing.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object object) {
            LogUtil.logInfo(logTag, "onNetworkFailed is in");
            dismissProgressAsync();
            int messageId;
            // Chooses the failure text by request name: the getLatestVersion query has its own
            // message, and every other request shares one.
            if (request.requestName.equals("getLatestVersion")) {
                messageId = 2131824242;
            } else {
                messageId = 2131824376;
            }
            showToast(messageId);
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // Responses are told apart by URL prefix on the server base URL. A URL that matches
            // none of the three prefixes falls through unchanged.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling?")) {
                LogUtil.logInfo(logTag, "file/updatecling map is " + map.toString());
                // The update record is under the data key; without it, nothing changes.
                Map uinfomap = (Map) map.get("data");
                if (uinfomap != null) {
                    UpdateInfo info = new UpdateInfo(uinfomap);
                    latestVersion = info.version;
                    firmwareUrl = info.url;
                    // The version text and flash entry are refreshed only when OTA is enabled in
                    // this build and the URL is valid. The record is stored in DeviceState in
                    // either case, so other pages can still read it.
                    if (!ClingCommonUtil.isOtaDisabledBuild() && DisplayUtils.isValidUrl(firmwareUrl)) {
                        updateFirmwareVersionText();
                        LogUtil.logInfo(logTag, String.format("got update info: " + info.toString()));
                    }
                    DeviceState.getInstance().updateInfo = info;
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit?")) {
                // A successful profile edit is followed by a fresh profile fetch. The response to
                // that fetch is what pushes the profile and device settings to the device.
                if (networkRequester != null) {
                    networkRequester.requestUserProfile(this);
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get?")) {
                dismissProgressAsync();
                LogUtil.logInfo(logTag, "onResponse user/profile/get map is " + map.toString());
                // Uses communicatorService from the base class rather than communicator, so it
                // does not depend on onServiceReady having copied the service. Without the
                // service, only a toast shows.
                if (communicatorService != null) {
                    LogUtil.logInfo(logTag, "ss");
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                    communicatorService.setDeviceCfgCtx(false);
                    communicatorService.setupDeviceDirectly();
                } else {
                    showToast(2131824248);
                }
            }
            // Returns true for every URL, whether or not it matched.
            return true;
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, using the filter from
     * makeBleCommunicatorInterFilter. On an unbind failure it closes the progress dialog opened by
     * the unbind confirmation and shows an error toast.
     */
    protected final BroadcastReceiver unbindFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED".equals(intent.getAction())) {
                dismissProgressAsync();
                showToast(2131824228);
            }
        }
    };
    /**
     * Time in milliseconds of the last device-list rebuild; refreshDevicesThrottled reads and
     * updates it.
     */
    private long lastRefreshTime = 0L;
    /**
     * Shared configurations and the copies that confirmSaveSettings edits before sending them;
     * cloneDeviceConfig and cloneProfileConfig fill them.
     */
    private DeviceConfig deviceConfigSource = null;
    private DeviceConfig deviceConfig = null;
    private UserProfile profileConfigSource = null;
    private UserProfile profileConfig = null;

    /**
     * Shows the overlay on info page 0 with the update description, icon, nickname and stored OTA
     * name, and wires its close and update buttons. Its id matches noticeOverlayId and its close
     * icon id matches closeBannerId, so this replaces the plain close listener set in
     * setupDeviceInfoPage. Returns at once without a cached update record.
     */
    private void showUpgradeBanner() {
        if (DeviceState.getInstance().updateInfo == null) {
            return;
        }
        View topView = viewList.get(ViewPageDeviceInfo);
        View banner = topView.findViewById(2131299589);
        banner.setVisibility(View.VISIBLE);
        // Swallow clicks so they do not reach the page below the banner
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (DeviceState.getInstance().updateInfo.desc != null) {
            TextView tdesc = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(2131301914);
            tdesc.setText(DeviceState.getInstance().updateInfo.desc);
        }
        ImageView imageView = (ImageView) viewList.get(ViewPageDeviceInfo).findViewById(2131298065);
        int res = ClingCommonUtil.getProfileIconId();
        if (res > 0) {
            imageView.setImageResource(res);
        }

        TextView nickname = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(2131301908);
        // Only the nickname and version views are null-checked. The banner, description, icon,
        // close and update views are used directly.
        if (nickname != null && DisplayUtils.getNickname() != null) {
            nickname.setText(DisplayUtils.getNickname());
        }
        TextView version = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(2131301907);
        if (version != null) {
            String strOTAName = ClingSharedPreferenceUtil.getInstance().getOtaName();
            // Falls back to N/A when no OTA name is stored.
            if (strOTAName != null) {
                version.setText(strOTAName);
            } else {
                version.setText("N/A");
            }

        }

        ImageView close = (ImageView) topView.findViewById(2131298057);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.setVisibility(View.GONE);
                stopFirmwareProgress(true);
            }
        });
        TextView update = (TextView) topView.findViewById(2131301912);
        // Update hides the banner first; startFirmwareUpgrade then uses the battery level to
        // decide whether to ask for confirmation before downloading.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.setVisibility(View.GONE);
                startFirmwareUpgrade();
            }
        });
    }

    /**
     * Builds a non-cancelable dialog with two states for downloading GPS assistance data. The
     * start view has Start and Cancel buttons; the progress view replaces it once Start is tapped.
     * onNavText2Clicked opens it after checking the BLE connection.
     */
    private void showUpgradeProgressDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectViewPagerActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = layoutInflater.inflate(2131493502, null);

        final AlertDialog dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The window height is set after show(), through the dialog window's own attributes, to
        // 160 dp converted to pixels.
        layoutParams.height = DisplayUtils.dpToPx(160.0F);
        dialog.getWindow().setAttributes(layoutParams);

        final ConstraintLayout layoutStart = (ConstraintLayout) layout.findViewById(2131296500);
        final ConstraintLayout layoutProgress = (ConstraintLayout) layout.findViewById(2131296499);
        layoutStart.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);

        final TextView mTvFWStart = (TextView) layout.findViewById(2131303106);
        final TextView mTvFWCancel = (TextView) layout.findViewById(2131303104);
        final ProgressBar progressBar = (ProgressBar) layout.findViewById(2131299513);
        final TextView percentText = (TextView) layout.findViewById(2131303102);

        mTvFWStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutStart.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                downloadEphemerisData(new DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        showToast(2131824439);
                        // After a successful download the time is stored in seconds, so later code
                        // can tell when the data was last refreshed.
                        ClingSharedPreferenceUtil.getInstance().setStaticEphemerisUpdateTime(DateUtils.getNowSeconds());
                    }

                    @Override
                    public void onProgress(Object progress) {
                        // Progress arrives as a Double fraction, so 0.42 becomes 42 for both the
                        // bar and the label. The UI changes go through runOnUiThread, so the
                        // thread that calls back does not matter.
                        final int percent = (int) ((Double) progress * 100.0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(percent);
                                percentText.setText(percent + "%");

                            }
                        });

                    }

                    @Override
                    public void onError(int e, String err) {
                        // On error the dialog is dismissed directly and a failure toast shows.
                        dialog.dismiss();
                        showToast(2131824437);
                    }
                });
            }
        });

        mTvFWCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Limits device-list rebuilds caused by repeated found-device events.
     */
    private void refreshDevicesThrottled() {
        long nowMs = DateUtils.getNowMillis();
        // Refresh the found-device list at most once per second
        if (nowMs - lastRefreshTime > 1000L) {
            // The comparison is strict. With lastRefreshTime at 5000, a call at 6000 is skipped
            // and one at 6001 rebuilds. The first call always rebuilds because lastRefreshTime
            // starts at 0.
            scanAndRefreshDeviceList();
            lastRefreshTime = nowMs;
        }
    }

    /**
     * Reads the registered device info from communicator, which must be non-null. With no info, an
     * alert says the device is unavailable. A battery above 15 starts at once; 15 or below shows a
     * warning whose positive button starts anyway. Starting resets disconnectCount before calling
     * downloadFirmware.
     */
    private void startFirmwareUpgrade() {
        PERIPHERAL_DEVICE_INFO_CONTEXT info = communicator.getmRegDeviceInfo();
        AlertDialog dlg;
        String buttonText;
        DialogInterface.OnClickListener listener;
        int whichButton;
        if (info == null) {
            // The button is attached as BUTTON_NEGATIVE here, so this dialog's only action
            // dismisses it.
            dlg = createAlertDialog(this, 1, getString(2131825276), getString(2131824545));
            buttonText = getString(2131822396);
            final AlertDialog finalDlg = dlg;
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finalDlg.dismiss();
                }
            };
            whichButton = DialogInterface.BUTTON_NEGATIVE;
        } else if (info.batteryLevel > 15) {
            stopFirmwareProgress(false);
            disconnectCount = 0;
            LogUtil.logInfo(logTag, "startUpgradeFirmware(), mnFirmwareUpgradeDisconnectCnt=" + disconnectCount);
            downloadFirmware();
            return;
        } else {
            dlg = createAlertDialog(this, 2, getString(2131822902), getString(2131822901));
            buttonText = getString(2131822396);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same listener could receive any button, so it checks that the positive
                    // one was pressed before starting.
                    if (which != DialogInterface.BUTTON_POSITIVE) {
                        return;
                    }
                    stopFirmwareProgress(false);
                    disconnectCount = 0;
                    LogUtil.logInfo(logTag, "startUpgradeFirmware(), mnFirmwareUpgradeDisconnectCnt=" + disconnectCount);
                    downloadFirmware();
                }
            };
            whichButton = DialogInterface.BUTTON_POSITIVE;
        }

        dlg.setButton(whichButton, buttonText, listener);
        dlg.show();
    }

    /**
     * Closes the screen after deregistration finishes. The work is posted through runOnUiThread so
     * it runs on the main thread whatever thread calls this.
     */
    private void onDeviceRemovedRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(logTag, "removeDeviceFinished is in");
                LogUtil.logInfo(logTag, "ClingUserInfoUtil.getDefaultUser() is " + UserInfoDao.getDefaultUser()
                        .toString());
                closeActivity();
            }
        });
    }

    /**
     * Makes the flash entry on info page 0 blink when isFirmwareUpdateAvailable finds a newer
     * server version. It stops the blink otherwise, including when either version is unknown.
     */
    private void updateFlashEntry() {
        View flashView = viewList.get(ViewPageDeviceInfo).findViewById(2131301603);
        if (isFirmwareUpdateAvailable(false)) {
            LogUtil.logInfo(logTag, "go to addFlashview");
            startBlink(flashView);
        } else {
            stopBlink(flashView);
        }
    }

    /**
     * Binds info page 1: icon, nickname, OTA name, new-firmware marker, detail view, and the
     * unbind and user-guide actions. It needs the id fields that resolveViewIds sets for index 1
     * in the Info set, so showPage calls that first. For an unbound account it hides the unbind
     * text and returns before wiring anything else.
     */
    private void bindDeviceInfoV2Page() {
        TopCenterImageView topcropimg = (TopCenterImageView) findViewById(2131296259);
        // Posting through the view runs showCachedBitmap from the view's message queue instead of
        // during this call.
        topcropimg.post(new Runnable() {
            @Override
            public void run() {
                showCachedBitmap(topcropimg);
            }
        });
        infoIcon = (ImageView) viewList.get(ViewPageDeviceInfov2).findViewById(infoIconId);
        infoName = (TextView) viewList.get(ViewPageDeviceInfov2).findViewById(infoNameId);
        infoUser = (TextView) viewList.get(ViewPageDeviceInfov2).findViewById(infoUserId);
        newFirmwareIcon = (ImageView) viewList.get(ViewPageDeviceInfov2).findViewById(newFirmwareIconId);
        newFirmwareText = (TextView) viewList.get(ViewPageDeviceInfov2).findViewById(newFirmwareTextId);
        deviceInfoView = (DeviceInfoDetailView) viewList.get(ViewPageDeviceInfov2).findViewById(deviceInfoViewId);
        unbindText = (TextView) viewList.get(ViewPageDeviceInfov2).findViewById(unbindTextId);
        userGuideText = (TextView) viewList.get(ViewPageDeviceInfov2).findViewById(userGuideTextId);
        if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            unbindText.setVisibility(View.GONE);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int res = ClingCommonUtil.getProfileIconId();
                if (res > 0) {
                    infoIcon.setImageResource(res);
                }
                if (infoName != null && DisplayUtils.getNickname() != null) {
                    infoName.setText(DisplayUtils.getNickname());
                }
                String otaKeyname = ClingSharedPreferenceUtil.getInstance().getOtaName();
                if (infoUser != null && otaKeyname != null) {
                    infoUser.setText(otaKeyname);
                } else {
                    infoUser.setText("N/A");
                }
                UpdateInfo info = DeviceState.getInstance().updateInfo;
                if (info == null) {
                    LogUtil.logInfo(logTag, "ClingData.getInstance().mCfim == null");
                }
                // The marker shows only when OTA is enabled, the update URL is valid, both
                // versions are known and the server version compares higher, for example 1.320
                // against 1.319. If any of these fails, it is hidden.
                if (DeviceState.getInstance().updateInfo != null
                        && !ClingCommonUtil.isOtaDisabledBuild()
                        && DisplayUtils.isValidUrl(DeviceState.getInstance().updateInfo.url)
                        && DeviceState.getInstance().updateInfo.version != null
                        && DeviceState.getInstance().getDeviceInfo() != null
                        && DeviceState.getInstance().getDeviceInfo().softwareVersion != null
                        && DisplayUtils.compareVersion(DeviceState.getInstance().updateInfo.version, DeviceState.getInstance().getDeviceInfo().softwareVersion) > 0) {
                    newFirmwareText.setVisibility(View.VISIBLE);
                } else {
                    newFirmwareText.setVisibility(View.GONE);
                }
                newFirmwareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtil.logInfo(logTag, "mImgvDeviceInfoV2NewFM clicked");
                        pageIndex = ViewPageNewFWInfo;
                        showPage(pageIndex);
                    }
                });
                // Without a communicator, an empty device info object is passed, so the detail
                // view still gets a non-null value.
                PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = null;
                if (communicator != null) {
                    deviceInfo = communicator.getmRegDeviceInfo();
                } else {
                    deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
                }
                deviceInfoView.setDetailVisible(DisplayUtils.isDetailInfoVisible());
                deviceInfoView.setViewContent(deviceInfo);
                unbindText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final AlertDialog dlg = createAlertDialog(DeviceConnectViewPagerActivity.this, 2, getString(2131822899),
                                getString(2131822900));
                        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131822396), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Clears the local binding before asking the device to
                                        // unbind. The progress opened here closes 10 seconds after
                                        // onDeregisterDone, or through unbindFailedReceiver.
                                        ClingSharedPreferenceUtil.getInstance().clearBinding();
                                        if (communicator != null) {
                                            communicator.unbindDevice();
                                            showDefaultProgress();
                                            DeviceState.getInstance().updateInfo = null;
                                        } else {
                                            LogUtil.logInfo(logTag, "cling communicator is not existing now");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        dlg.show();
                    }
                });
                userGuideText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Locale locale = getResources().getConfiguration().locale;
                        String language = locale.getLanguage();
                        String strClingID = DeviceState.getInstance().hardwareVersion;
                        LogUtil.logInfo(logTag, "strClingID is " + strClingID);
                        String urlStr = null;
                        // Uses endsWith rather than equals, so a language of zh picks the Chinese
                        // guide. The hardware version goes in as the clingid parameter.
                        if (language.endsWith("zh")) {
                            urlStr = "http://www.vendor.example/#/useGuide?clingid=" + strClingID + "&lang=zh-cn";
                        } else {
                            urlStr = "http://www.vendor.example/#/useGuide?clingid=" + strClingID + "&lang=en-us";
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                        startActivity(intent);
                    }
                });

            }
        });
    }

    /**
     * Loads the three chooser pages, shows page 0 and wires its nine clickable views to
     * mainClickListener. handleBackKey also calls it to return to the chooser from a device flow's
     * first page and from the chooser's own selection pages.
     */
    private void initMainViewPage() {
        viewListType = ViewPageResType_Main;
        fillViewList(viewList, viewListType);
        LogUtil.logInfo(logTag, "mViewList.size is " + viewList.size());
        setupViewPager();
        pageIndex = ViewPage01;
        viewPager.setCurrentItem(ViewPage01);
        // Must come before the lookups below, because the id fields stay 0 until it sets them for
        // page 0 of the chooser set.
        resolveViewIds(pageIndex);
        profileLayout = (RelativeLayout) viewList.get(pageIndex).findViewById(profileLayoutId);
        profileText = (TextView) viewList.get(pageIndex).findViewById(profileTextId);
        websiteText = (TextView) viewList.get(pageIndex).findViewById(websiteTextId);
        webLayout = (RelativeLayout) viewList.get(pageIndex).findViewById(webLayoutId);
        connectLayout = (RelativeLayout) viewList.get(pageIndex).findViewById(connectLayoutId);
        vocLayout = (RelativeLayout) viewList.get(pageIndex).findViewById(vocLayoutId);
        rainFlowerLayout = (RelativeLayout) viewList.get(pageIndex).findViewById(rainFlowerLayoutId);
        paceLayout = (RelativeLayout) viewList.get(pageIndex).findViewById(paceLayoutId);
        gpsLayout = (RelativeLayout) viewList.get(pageIndex).findViewById(gpsLayoutId);
        profileLayout.setOnClickListener(mainClickListener);
        profileText.setOnClickListener(mainClickListener);
        websiteText.setOnClickListener(mainClickListener);
        webLayout.setOnClickListener(mainClickListener);
        connectLayout.setOnClickListener(mainClickListener);
        vocLayout.setOnClickListener(mainClickListener);
        rainFlowerLayout.setOnClickListener(mainClickListener);
        paceLayout.setOnClickListener(mainClickListener);
        gpsLayout.setOnClickListener(mainClickListener);
    }

    /**
     * Rebuilds the bound-device rows on info page 0 from the counts set in setupDeviceInfoPage. It
     * adds one row for the main device when boundDeviceCount is positive and one for the affiliate
     * when boundAffiliateCount is positive.
     */
    private void refreshBoundDeviceList() {
        LinearLayout layout = (LinearLayout) viewList.get(ViewPageDeviceInfo).findViewById(2131299183);
        layout.removeAllViews();
        LogUtil.logInfo(logTag, "mnBoundDeviceNumber: %d, mnBoundAffiliateNum: %d", boundDeviceCount, boundAffiliateCount);
        if (boundDeviceCount > 0) {
            DeviceDetailDeviceListUnitView unitView = new DeviceDetailDeviceListUnitView(this, null);
            String strClingID = DeviceState.getInstance().hardwareVersion;
            unitView.setTag(strClingID);
            int deviceCode = 0;
            String lastFourID = null;
            if (!TextUtils.isEmpty(strClingID)) {
                // Match the ID against every known product prefix
                for (int i = 1; i < 26; ++i) {
                    // The loop does not stop at the first match, so the highest matching index
                    // wins. If prefixes 3 and 12 both match, deviceCode ends as 12. Empty prefixes
                    // are skipped.
                    String pidName = DisplayUtils.getDeviceIdPrefix(i);
                    if (!TextUtils.isEmpty(pidName) && strClingID.startsWith(pidName)) {
                        deviceCode = i;
                    }
                }
                // Only IDs of five or more characters get a suffix: ABCD12345 gives 2345. A
                // four-character ID gets none, and its row keeps its default look.
                if (strClingID.length() >= 5) {
                    lastFourID = strClingID.substring(strClingID.length() - 4);
                }
            }
            // A row gets a status only for codes 1 to 11 and 18 to 20 with a suffix present. Any
            // other code, including 0 when nothing matched, leaves the row as it was created.
            if ((deviceCode >= 1 && deviceCode <= 11 || deviceCode == 18 || deviceCode == 19 || deviceCode == 20) && lastFourID != null) {
                unitView.updateStatus(deviceCode, lastFourID, true);
            }
            deviceUnitViews.add(unitView);
            layout.addView(unitView);
        }

        if (boundAffiliateCount > 0) {
            DeviceDetailDeviceListUnitView unitView = new DeviceDetailDeviceListUnitView(this, null);
            final String strID = DeviceState.getInstance().serialNumber;
            if (strID != null) {
                unitView.setTag(strID);
                // The affiliate row uses the fixed code 16 with the serial number as its label.
                // Tapping it opens the HRM info page.
                unitView.updateStatus(16, strID, true);
            }
            unitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pageIndex = ViewPageHrmInfo;
                    showPage(pageIndex);
                }
            });
            deviceUnitViews.add(unitView);
            layout.addView(unitView);
        }
    }

    /**
     * Copies the service's found-device list into deviceListData, one map per device holding the
     * name, an RSSI text such as "-67 dB" and the address. It creates the SimpleAdapter the first
     * time a ListView is bound and only notifies it after that. Because the adapter holds
     * deviceListData itself, the list is cleared and refilled in place rather than replaced.
     */
    private void scanAndRefreshDeviceList() {
        if (communicator == null) {
            return;
        }
        // Locks the service's static list for the whole copy. The inner synchronized block locks
        // the same object again, which Java allows because monitors are reentrant.
        synchronized (ClingBleService.mFoundDeviceInfo) {
            ArrayList<BleDevice> devices = ClingBleService.mFoundDeviceInfo;
            if (devices == null)
                return;
            synchronized (devices) {
                deviceListData.clear();
                for (BleDevice device : devices) {
                    Map map = new HashMap<>();
                    map.put("TextID", String.format(Locale.US, "%s", device.getDevice().getName()));
                    map.put("TextSignal", String.format(Locale.US, "%d dB", device.getRssi()));
                    map.put("DeviceAddress", device.getDevice().getAddress());
                    deviceListData.add(map);
                }
                LogUtil.logInfo(logTag, "DeviceList.size() is " + deviceListData.size());
                // When no ListView is bound yet, the data is refreshed but no adapter is made; a
                // later call creates it.
                if (deviceListView == null) {
                    return;
                }
                if (deviceListAdapter == null) {
                    LogUtil.logInfo(logTag, "mSimpleadapter == null");
                    deviceListAdapter = new SimpleAdapter(DeviceConnectViewPagerActivity.this, deviceListData, 2131493276,
                            deviceListKeys, deviceListIds);
                    deviceListView.setAdapter(deviceListAdapter);
                } else {
                    deviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows a progress dialog and downloads firmwareUrl on a new thread, keeping network I/O off
     * the main thread. A null stream or buffer, or any I/O exception, closes the progress dialog,
     * and exceptions also show a message. A good image goes to flashFirmware, which posts its own
     * work to the main thread.
     */
    private void downloadFirmware() {
        if (communicator == null) {
            return;
        }
        showDefaultProgress();
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    FileDownloader fd = new FileDownloader();
                    InputStream io = fd.open(firmwareUrl);
                    if (io == null) {
                        dismissProgressAsync();
                        return;
                    }
                    firmwareData = fd.readBuffered(io);
                    io.close();
                    if (firmwareData == null) {
                        dismissProgressAsync();
                        return;
                    }
                    dismissProgressAsync();
                    LogUtil.logInfo(logTag, String.format("downlaod firmware: %d, crc: %x %x",
                            firmwareData.length,
                            firmwareData[firmwareData.length - 1],
                            firmwareData[firmwareData.length - 2]));

                    // For builds where DisplayUtils.skipsFirmwareCrc() holds and the latest
                    // version is at or below 1.319, for example 1.300, the whole file is flashed
                    // including its last two bytes. Version 1.320 goes through the CRC check
                    // instead.
                    if (DisplayUtils.skipsFirmwareCrc() && DisplayUtils.compareVersion(latestVersion, minFirmwareVersion) <= 0) {
                        flashFirmware(firmwareData, firmwareData.length);
                        return;
                    }

                    // The last two bytes of the image hold its CRC16, little endian
                    int ufc = ((int) firmwareData[firmwareData.length - 1] & 0xff) << 8;
                    ufc |= (int) firmwareData[firmwareData.length - 2] & 0xff;
                    ufc = ufc & 0xffff;
                    // The CRC is computed over every byte except the last two, with 0xffff as the
                    // third argument. For example, trailing bytes 0x34 then 0x12 give ufc 0x1234;
                    // the image, minus those two bytes, is flashed only if the computed value is
                    // also 0x1234.
                    int cruelCrc = DisplayUtils.calcCrc16(firmwareData, firmwareData.length - 2, 0xffff);
                    LogUtil.logInfo(logTag, String.format("gotcrc: 0x%x, file crc: 0x%x", cruelCrc, ufc));
                    if (cruelCrc == ufc) {
                        flashFirmware(firmwareData, firmwareData.length - 2);
                    } else {
                        LogUtil.logWarning(logTag, String.format("Check crc ERROR: gotcrc: 0x%x, file crc: 0x%x", cruelCrc, ufc));
                        // On a mismatch a toast shows and nothing is sent to the device.
                        showToast(2131824349);
                        stopFirmwareProgress(true);
                    }
                } catch (MalformedURLException e) {
                    // Each network exception is handled the same way: close the progress dialog,
                    // show the error and print the stack trace.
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
                    showErrorMessage(e);
                    e.printStackTrace();
                }

            }
        };
        t.start();
    }

    /**
     * Starts the service's download of GPS assistance data for GPS-capable models, after marking
     * the almanac update as in progress. The two URLs differ only in the period parameter: 3 for
     * the plain GPS model, 4 for the watch, band and tracker models. With no communicator, or for
     * other models, it returns without calling the callback.
     */
    private void downloadEphemerisData(final DownloadCallback cb) {
        if (communicator == null) {
            return;
        }
        ClingCommunicatorService service;
        String ephemerisUrl;
        if (DisplayUtils.isGpsModel()) {
            communicator.setUpdatingAlmanacState(true);
            service = communicator;
            ephemerisUrl = "http://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_UBLOX_TOKEN;gnss=gps,glo;alm=gps,glo;period=3;resolution=1";
        } else if (DisplayUtils.isGpsWatchModel() || DisplayUtils.isGpsBandModel() || DisplayUtils.isGpsTrackerModel()) {
            communicator.setUpdatingAlmanacState(true);
            service = communicator;
            ephemerisUrl = "http://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_UBLOX_TOKEN;gnss=gps,glo;alm=gps,glo;period=4;resolution=1";
        } else {
            return;
        }

        service.downloadStaticEphemerisFromWeb(ephemerisUrl, cb);
    }

    /**
     * Shows latestVersion, or N/A padded with spaces, on page 0 of the current set and refreshes
     * the flash entry. It runs through runOnUiThread, so responseListener can call it from its
     * network callback.
     */
    private void updateFirmwareVersionText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView view = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(2131301591);
                // findViewById returns null when page 0 of the loaded set has no such view, as on
                // the chooser page; the method then returns without touching the flash entry.
                if (view == null) {
                    return;
                }
                if (latestVersion != null) {
                    view.setText(latestVersion);
                } else {
                    view.setText("       N/A");
                }
                updateFlashEntry();
            }
        });
    }

    /**
     * For a bound account, refreshes the latest-version text and flash entry on the main thread.
     * For an unbound account it does nothing.
     */
    private void refreshDeviceDetails() {
        LogUtil.logInfo(logTag, "updateDeviceDetails is in");
        if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFirmwareVersionText();
                PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = null;
                if (communicator != null) {
                    deviceInfo = communicator.getmRegDeviceInfo();
                } else {
                    deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
                }

            }
        });
    }

    /**
     * For a bound account, shows the device software version and sets the upgrade button's state
     * from isFirmwareUpdateAvailable. It uses softwareVersionText, upgradeButton,
     * latestVersionText and upgradeButtonText, which setupDeviceInfoPage binds, so that must have
     * run first. If the communicator returns null device info, only the version text changes.
     */
    private void refreshDeviceInfoViews() {
        if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = null;
                if (communicator != null) {
                    deviceInfo = communicator.getmRegDeviceInfo();
                } else {
                    deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
                }

                // The empty info object used when there is no communicator has no version, so N/A
                // shows.
                if (deviceInfo == null || deviceInfo.softwareVersion == null) {
                    softwareVersionText.setText("N/A");
                } else {
                    softwareVersionText.setText(deviceInfo.softwareVersion);
                }
                if (deviceInfo != null) {
                    boolean succeeded = isFirmwareUpdateAvailable(false);
                    // When an update is available, the button gets a highlighted background and
                    // shows the latest version. Tapping it opens the upgrade banner, unless there
                    // is no communicator or an assistance-data download is running. When no update
                    // is available, the button loses its background, is disabled and the version
                    // text is hidden.
                    if (succeeded) {
                        upgradeButton.setBackgroundResource(2131231043);
                        upgradeButton.setEnabled(true);
                        upgradeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (communicator == null) {
                                    showToast(2131824545);
                                    return;
                                }
                                if (communicator.isEphemerisDownloadingNow()) {
                                    showToast(2131824761);
                                    return;
                                }
                                showUpgradeBanner();
                            }
                        });
                        upgradeButtonText.setTextColor(getResources().getColor(2131100235));
                        upgradeButtonText.setText(2131822894);
                        latestVersionText.setVisibility(View.VISIBLE);
                        latestVersionText.setText(latestVersion);
                    } else {
                        upgradeButton.setBackground(null);
                        upgradeButton.setEnabled(false);
                        upgradeButtonText.setTextColor(getResources().getColor(2131099856));
                        upgradeButtonText.setText(2131824662);
                        latestVersionText.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Maps a transfer fraction to the upgrade bar and label on the main thread. A fraction of 0.5
     * sets the bar to 50 and formats 50.0 into the template. From 0.9992 up, the label reads 100%
     * instead. The views are null before showPage binds them and after hideUpgradeProgress drops
     * them, and are then skipped.
     */
    private void updateDownloadProgress(final double progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float percent = (float) (progress * 100.0);
                if (upgradeProgressBar != null) {
                    upgradeProgressBar.setProgress((int) percent);
                }
                if (upgradePercentText != null) {
                    // For example, 0.9991 still uses the template with 99.91, while 0.9993 shows
                    // the fixed text 100%.
                    if (progress < 0.9992) {
                        String templateString = getString(2131824352);
                        upgradePercentText.setText(String.format(templateString, percent));
                    } else {
                        upgradePercentText.setText("100%");
                    }
                }
            }
        });
    }

    /**
     * Picks one language for both the device and the server. Traditional Chinese gives index 2 and
     * zh-tw, simplified Chinese gives 1 and zh-cn, and anything else gives 0 and en-us. The
     * registration thread calls it once registration reaches 80 percent.
     */
    private void updateLanguage() {
        String lang;
        int locale;
        if (DisplayUtils.isTraditionalChineseLocale()) {
            lang = "zh-tw";
            locale = 2;
        } else if (DisplayUtils.isSimplifiedChineseLocale()) {
            lang = "zh-cn";
            locale = 1;
        } else {
            locale = 0;
            lang = "en-us";
        }
        if (communicator != null) {
            communicator.updateLanguageType(locale);
            communicator.setLanguageTypeDirectly();
        }
        if (networkRequester != null) {
            networkRequester.setDeviceLanguage(lang, responseListener);
        }
    }

    /**
     * Called from the polling thread; it posts the percent to the bar and label. It logs only when
     * the value differs from the static last value, so three reports of 40 in a row log once.
     */
    private void updateRegistrationProgress(final int nProgress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (registrationProgressBar != null) {
                    if (lastProgressValue != nProgress) {
                        LogUtil.logInfo(logTag, "nProgress in update is " + nProgress);
                        lastProgressValue = nProgress;
                    }
                    registrationProgressBar.setProgress(nProgress);
                    registrationPercentText.setText(String.valueOf(nProgress) + "%");
                }
            }
        });
    }

    /**
     * Stops scanning and, if the BLE link is up, hands the image to the device. The size passed in
     * excludes the two CRC bytes except on the unchecked path in downloadFirmware. Result 0 opens
     * the upgrade page and marks firmwareUpgrading. Result 3 offers a disk format, followed by a
     * device info reload. Any other result, or a link that is down, leaves the page as it is.
     */
    private void flashFirmware(byte[] data, int size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (communicator == null) {
                    return;
                }
                communicator.stopLeScanDevice();
                if (communicator.isBleConnected()) {
                    final int ret = communicator.updatePeripheralFirmware(data, size);
                    // Only on result 0 does firmwareUpgrading become true, which
                    // onFirmwareUpgradeComplete and handleBackKey rely on.
                    if (0 == ret) {

                        pageIndex = ViewPageUpgradeFW;
                        showPage(pageIndex);
                        navBar.setNavTitle(2131822957);
                        firmwareUpgrading = true;
                    } else if (3 == ret) {
                        // The device reported a disk error; offer to format it
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // No dialog is built when the activity is finishing.
                                if (isFinishing()) {
                                    return;
                                }
                                final AlertDialog dlg = createAlertDialog(DeviceConnectViewPagerActivity.this, 2, getString(2131822668),
                                        getString(2131822903));
                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131822396), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                if (communicator != null) {
                                                    // formatRequested is set before the format and
                                                    // device info reload are requested.
                                                    formatRequested = true;
                                                    showDefaultProgress();
                                                    communicator.formatDisk();
                                                    communicator.loadDeviceInfo();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                dlg.show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows a chooser page and wires its tiles to entryClickListener. Page 1 binds entry1 to
     * entry3, page 2 binds entry4 and entry5, and any other index only moves the pager. The ids
     * are set here rather than in resolveViewIds, and the parameter hides the field of the same
     * name.
     */
    private void selectViewPageLayout(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
        switch (pageIndex) {
            case 1:
                entry1Id = 2131299571;
                entry2Id = 2131299570;
                entry3Id = 2131299569;
                entry1 = (RelativeLayout) viewList.get(pageIndex).findViewById(entry1Id);
                entry2 = (RelativeLayout) viewList.get(pageIndex).findViewById(entry2Id);
                entry3 = (RelativeLayout) viewList.get(pageIndex).findViewById(entry3Id);
                entry1.setOnClickListener(entryClickListener);
                entry2.setOnClickListener(entryClickListener);
                entry3.setOnClickListener(entryClickListener);
                break;
            case 2:
                entry4Id = 2131299605;
                entry5Id = 2131299606;
                entry4 = (RelativeLayout) viewList.get(pageIndex).findViewById(entry4Id);
                entry5 = (RelativeLayout) viewList.get(pageIndex).findViewById(entry5Id);
                entry4.setOnClickListener(entryClickListener);
                entry5.setOnClickListener(entryClickListener);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the server version, the communicator, its device info and the device
     * software version all exist and compareVersion ranks the server version higher, for example
     * 1.320 over 1.319. With manual true, an unknown device version or an up-to-date device shows
     * a toast. All three callers here pass false.
     */
    private boolean isFirmwareUpdateAvailable(boolean manual) {
        boolean succeeded = false;
        if (latestVersion == null) {
            return succeeded;
        }
        if (communicator == null) {
            LogUtil.logInfo(logTag, "mPrivClingComm == null");
            return succeeded;
        }
        PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = communicator.getmRegDeviceInfo();
        if (deviceInfo == null) {
            LogUtil.logInfo(logTag, "device info is not available");
            return succeeded;
        }
        String deviceVersion = deviceInfo.softwareVersion;
        if (deviceVersion == null) {
            LogUtil.logInfo(logTag, "device version is not available");
            if (manual) {
                showToast(2131824244);
            }
            return succeeded;
        }
        if (DisplayUtils.compareVersion(latestVersion, deviceVersion) > 0) {
            succeeded = true;
        } else if (manual) {
            showToast(2131824243);
        }
        LogUtil.logInfo(logTag, "firmware update flash is " + succeeded);
        return succeeded;
    }

    /**
     * The central page switcher; callers set pageIndex and pass it in. In the Info set it binds
     * the requested info page. In the chooser and device sets it controls the back arrow and binds
     * each page's behavior. Most branches call resolveViewIds before looking up views; the
     * new-firmware and HRM pages use fixed ids or none.
     */
    private void showPage(int pageIndex) {
        LogUtil.logInfo(logTag, "PageIndex is " + pageIndex);
        navBar.setNavRightViewVisible(false);
        // viewListType decides how the number is read: 0 is the device summary in the Info set but
        // the first pairing page in a device set.
        if (viewListType == ViewPageResType_Info) {
            if (pageIndex == ViewPageDeviceInfo) {
                LogUtil.logInfo(logTag, "ViewPageDeviceInfo is in");
                navBar.setNavTitle(2131824273);
                navBar.setNavLeftVisible(true);
                viewPager.setCurrentItem(pageIndex);
                resolveViewIds(pageIndex);
                setupDeviceInfoPage();
            } else if (pageIndex == ViewPageDeviceInfov2) {
                LogUtil.logInfo(logTag, "ViewPageDeviceInfov2 is in");
                viewPager.setCurrentItem(pageIndex);
                resolveViewIds(pageIndex);
                navBar.setNavTitle(2131824657);
                bindDeviceInfoV2Page();
            } else if (pageIndex == ViewPageUpgradeFW) {
                // The upgrade page hides the back arrow and takes the wake lock while the transfer
                // runs. Progress resets to 0 and the label is formatted with 0.0.
                navBar.setNavLeftVisible(false);
                acquireWakeLock();
                viewPager.setCurrentItem(pageIndex);
                resolveViewIds(pageIndex);
                firmwareProgress = 0.0;
                lastLoggedProgress = 0.0;

                upgradeProgressBar = (ProgressBar) viewList.get(pageIndex).findViewById(upgradeProgressId);
                upgradeProgressBar.setProgress(0);
                upgradePercentText = (TextView) viewList.get(pageIndex).findViewById(upgradePercentId);
                if (upgradePercentText != null) {
                    String templateString = getString(2131824352);
                    upgradePercentText.setText(String.format(templateString, 0.0));
                }
            } else if (pageIndex == ViewPageNewFWInfo) {
                LogUtil.logInfo(logTag, "ViewPageNewFWInfo is in");
                viewPager.setCurrentItem(ViewPageNewFWInfo);
                navBar.setNavTitle(2131824663);
                // Reads the version from DeviceState rather than from the communicator.
                PERIPHERAL_DEVICE_INFO_CONTEXT context = DeviceState.getInstance().getDeviceInfo();
                if (context != null && context.softwareVersion != null) {
                    TextView textView = (TextView) viewList.get(ViewPageNewFWInfo).findViewById(2131302052);
                    textView.setText(getResources().getString(2131822979) + ": " + context.softwareVersion);
                }
                TextView textOwner = (TextView) viewList.get(ViewPageNewFWInfo).findViewById(2131302048);
                ImageView iv = (ImageView) viewList.get(ViewPageNewFWInfo).findViewById(2131298186);
                int res = ClingCommonUtil.getProfileIconId();
                if (res > 0) {
                    iv.setImageResource(res);
                }
                if (DeviceState.getInstance().updateInfo != null && DeviceState.getInstance().updateInfo.desc != null) {
                    textOwner.setText(DeviceState.getInstance().updateInfo.desc);
                }
                setupUpgradePage();
            } else if (pageIndex == ViewPageHrmInfo) {
                viewPager.setCurrentItem(pageIndex);
                navBar.setNavTitle(2131824663);
            }
        } else {
            // Back is hidden on the success and final pages, where registration has already taken
            // place.
            if (pageIndex != ViewPage06_success && pageIndex != ViewPage07) {
                navBar.setNavLeftVisible(true);
            } else {
                navBar.setNavLeftVisible(false);
            }
            // Only pages 3 and 4 pass this test: they are above 2 and are none of 5, 6 or 7.
            if (pageIndex > ViewPage03 && pageIndex != ViewPage06_success && pageIndex != ViewPage07 && pageIndex != ViewPage06_failed) {
                if (pageIndex == ViewPage04) {
                    viewPager.setCurrentItem(pageIndex);
                    resolveViewIds(pageIndex);
                    if (viewList.size() > pageIndex) {
                        deviceListView = (ListView) viewList.get(pageIndex).findViewById(deviceListId);
                        // Old rows are cleared before the new scan. The adapter is kept unless
                        // handleBackKey set it to null when leaving page 3.
                        if (deviceListAdapter != null) {
                            deviceListData.clear();
                            deviceListAdapter.notifyDataSetChanged();
                        }
                        if (communicator != null) {
                            LogUtil.logInfo(logTag, "Start LE scan now");
                            // Clears the registered ID and stops any running scan, then starts a
                            // five-minute scan. The list is then filled from whatever the service
                            // has already found.
                            communicator.setRegisteredDeviceID(null);
                            communicator.stopDeviceLeScan();
                            communicator.scanLeDevice(300000L);
                        } else {
                            LogUtil.logInfo(logTag, "mPrivClingComm == null");
                        }
                        scanning = true;
                        scanAndRefreshDeviceList();
                    }
                    deviceListView.setOnItemClickListener(deviceItemClickListener);
                } else if (pageIndex == ViewPage05) {
                    viewPager.setCurrentItem(pageIndex);
                    resolveViewIds(pageIndex);
                    registrationPercentText = (TextView) viewList.get(pageIndex).findViewById(registrationPercentId);
                    registrationProgressBar = (ProgressBar) viewList.get(pageIndex).findViewById(registrationProgressId);
                    if (communicator != null) {
                        LogUtil.logInfo(logTag, "page05 mPrivClingComm != null");
                        LogUtil.logInfo(logTag, "page05 mDeviceAddress is " + mDeviceAddress);
                        // Resets the connection state and connects to the address chosen on page
                        // 3. A new RegistrationProgressTask thread then starts with
                        // stopRegistration cleared; it moves to the success page at 80 percent.
                        communicator.resetConnectionState();
                        communicator.connectBleDevice(mDeviceAddress);
                    }
                    stopRegistration = false;
                    registrationThread = new Thread(new RegistrationProgressTask());
                    registrationThread.start();
                }
            } else {
                // Pages 0, 1, 2, 5, 6 and 7 each have a Next button. Showing one of them clears
                // scanning, which handleBackKey checks in the info set.
                LogUtil.logInfo(logTag, "PageIndex is " + pageIndex);
                scanning = false;
                viewPager.setCurrentItem(pageIndex);
                resolveViewIds(pageIndex);
                LogUtil.logInfo(logTag, "mViewList.size" + viewList.size());
                nextButton = (Button) viewList.get(pageIndex).findViewById(nextButtonId);
                nextButton.setOnClickListener(nextClickListener);
                // Page 1 also has the change-account link, which opens the web profile.
                if (pageIndex == ViewPage02) {
                    changeAccountText = (TextView) viewList.get(pageIndex).findViewById(changeAccountTextId);
                    changeAccountText.setOnClickListener(webClickListener);
                }
            }
        }
    }

    /**
     * Fills the new-firmware page's title, version and action from isFirmwareUpdateAvailable. With
     * no update, the action only repeats a toast. With an update, the action starts the upgrade.
     * It reads DeviceState.updateInfo.version, which is present whenever an update was found.
     */
    private void setupUpgradePage() {
        upgradeTitleText = (TextView) viewList.get(ViewPageNewFWInfo).findViewById(2131302051);
        upgradeActionText = (TextView) viewList.get(ViewPageNewFWInfo).findViewById(2131302050);
        upgradeVersionText = (TextView) viewList.get(ViewPageNewFWInfo).findViewById(2131302049);
        // Passing false means no toast appears when building the page.
        final boolean succeeded = isFirmwareUpdateAvailable(false);
        if (!succeeded) {
            upgradeTitleText.setText(getResources().getString(2131822981));
            upgradeActionText.setText(getResources().getString(2131822978));
            upgradeActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showToast(getResources().getString(2131822981));
                }
            });
        } else {
            upgradeTitleText.setText(getResources().getString(2131822980));
            if (DeviceState.getInstance().updateInfo.version != null) {
                upgradeVersionText.setText(DeviceState.getInstance().updateInfo.version);
            }
            upgradeActionText.setText(getResources().getString(2131822983));
            upgradeActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String devicename = DeviceState.getInstance().getDeviceInfo().softwareVersion;
                    // A GPS watch on a version below 3.117, for example 3.100, sets
                    // DeviceState.airDensity to 3.117 and opens UpgradeFMWareActivity. All other
                    // devices use the upgrade on this screen.
                    if (DisplayUtils.isGpsWatchModel() && DisplayUtils.compareVersion(devicename, "3.117") < 0) {
                        DeviceState.getInstance().airDensity = 3.117F;
                        showToast(getResources().getString(2131824936));
                        openActivity(UpgradeFMWareActivity.class);
                    } else {
                        startFirmwareUpgrade();
                    }
                }
            });
        }
    }

    /**
     * Shows progress and sends the edited device config through setUserProfile; the response goes
     * to responseListener. It needs deviceConfig from cloneDeviceConfig.
     */
    private void pushDeviceConfigEdit() {
        showDefaultProgress();
        if (networkRequester != null) {
            Map settingCfg = deviceConfig.toMap();
            LogUtil.logInfo(logTag, "edit user profile: " + settingCfg.toString());
            networkRequester.setUserProfile(settingCfg, responseListener);
        }
    }

    /**
     * Asks for confirmation, then resets copies of the device config and user profile to fixed
     * defaults chosen by model and sends both to the server. Both sends use setUserProfile with
     * responseListener. A successful edit response starts a profile fetch, and the fetch's
     * response pushes the settings to the device.
     */
    private void confirmSaveSettings() {
        if (isFinishing())
            return;
        final AlertDialog dlg = createAlertDialog(DeviceConnectViewPagerActivity.this, 2, getString(2131824877),
                getString(2131824876));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131824875), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        cloneDeviceConfig();
                        cloneProfileConfig();
                        // unitType becomes 0 for the imperial tracker and band, thermometer and
                        // both health models, and 1 for every other model.
                        if (!DisplayUtils.isImperialTrackerModel() && !DisplayUtils.isImperialBandModel() && !DisplayUtils.isThermometerModel()
                                && !DisplayUtils.isHealthModel() && !DisplayUtils.isHealthModelPlus()) {
                            deviceConfig.unitType = 1;
                        } else {
                            deviceConfig.unitType = 0;
                        }

                        deviceConfig.actFlip = 1;
                        deviceConfig.actTap = 1;
                        deviceConfig.dndEnabled = 0;
                        deviceConfig.idleAlertEnabled = 1;
                        deviceConfig.idleAlertInterval = 5;
                        deviceConfig.idleAlertStepThreshold = 25;
                        deviceConfig.idleAlertStart = 0;
                        deviceConfig.idleAlertEnd = 0;
                        deviceConfig.vibrationEnabled = 1;
                        deviceConfig.vibrationLevel = 0;
                        deviceConfig.offNormal = 5;
                        deviceConfig.dndStartMinute = 30;
                        deviceConfig.dndEndMinute = 15;
                        deviceConfig.sleepStartMinute = 30;
                        deviceConfig.sleepEndMinute = 0;
                        deviceConfig.brightnessLevel = 30;
                        deviceConfig.wakeHour = 8;
                        deviceConfig.sleepHour = 20;
                        deviceConfig.healthStreaming = 1;
                        deviceConfig.heartRateInterval = 0;
                        deviceConfig.temperatureUnit = 0;
                        deviceConfig.deviceLanguage = "zh-cn";
                        deviceConfig.timeFormat = 1;
                        // Models with a compact or small display also get dateFormat 0 and
                        // watchFace 2; other models keep their copied values.
                        if (DisplayUtils.hasCompactDisplay() || DisplayUtils.hasSmallDisplay()) {
                            deviceConfig.dateFormat = 0;
                            deviceConfig.watchFace = 2;
                        }

                        profileConfig.gender = 0;
                        // Feature mask depends on the device model
                        if (DisplayUtils.isBandModelFull()) {
                            // A model that matches none of the four checks keeps its copied
                            // featureMask.
                            profileConfig.featureMask = 3103;
                        } else if (DisplayUtils.isBandModelHr()) {
                            profileConfig.featureMask = 1055;
                        } else if (DisplayUtils.isSportsModel()) {
                            profileConfig.featureMask = 273;
                        } else if (DisplayUtils.isBandModelBasic()) {
                            profileConfig.featureMask = 17;
                        }
                        profileConfig.goalType = 0;
                        // The default nickname is picked by model family; a model that matches
                        // none keeps its copied nickname.
                        if (DisplayUtils.isBandModelBasic() || DisplayUtils.isBandModelFull() || DisplayUtils.isBandModelHr()
                                || DisplayUtils.isTrackerModel() || DisplayUtils.isImperialTrackerModel() || DisplayUtils.isImperialBandModel()
                                || DisplayUtils.isLiteModel()) {
                            profileConfig.nickname = "Acme Fitness";
                        } else if (DisplayUtils.isThermometerModel()) {
                            profileConfig.nickname = "Contoso";
                        } else if (DisplayUtils.isHealthModel() || DisplayUtils.isHealthModelPlus()) {
                            profileConfig.nickname = "Initech Health";
                        } else if (DisplayUtils.isSportsModel()) {
                            profileConfig.nickname = "Stark Fitness";
                        } else if (DisplayUtils.isGpsModel()) {
                            profileConfig.nickname = "Wayne Fitness";
                        } else if (DisplayUtils.isGpsWatchModel()) {
                            profileConfig.nickname = "Tyrell Fitness";
                        } else if (DisplayUtils.isGpsBandModel()) {
                            profileConfig.nickname = "Wonka Fitness";
                        } else if (DisplayUtils.isGpsTrackerModel()) {
                            profileConfig.nickname = "Globex Fitness";
                        }
                        profileConfig.weight = 119;
                        profileConfig.sleepHour = 23;
                        profileConfig.sleepMinute = 0;
                        profileConfig.wakeHour = 6;
                        profileConfig.wakeMinute = 0;
                        // Masking with 0x7f keeps the low seven bits, so 30 stays 30 while 200
                        // becomes 72.
                        profileConfig.age = profileConfig.age & 0x7f;
                        // showDefaultProgress is called here and again inside each push method.
                        showDefaultProgress();
                        pushDeviceConfigEdit();
                        pushUserProfileEdit();
                        break;
                    default:
                        break;
                }
            }
        });
        dlg.show();
    }

    private void pushUserProfileEdit() {
        showDefaultProgress();
        if (networkRequester != null) {
            Map userProfileCfg = profileConfig.toMap();
            LogUtil.logInfo(logTag, "edit user profile: " + userProfileCfg.toString());
            networkRequester.setUserProfile(userProfileCfg, responseListener);
        }

    }

    /**
     * Binds info page 0 and needs resolveViewIds(0) in the Info set first. It sets up the notice
     * and bound-device list, icon, nickname, OTA name, the upgrade row through
     * refreshDeviceInfoViews, and entries to the settings screens. If the version text view is
     * absent it returns early, leaving the upgrade row and entries unbound.
     */
    private void setupDeviceInfoPage() {
        showCachedBitmap((TopCenterImageView) findViewById(2131296259));
        noticeOverlay = (RelativeLayout) viewList.get(ViewPageDeviceInfo).findViewById(noticeOverlayId);
        TextView notice = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(2131301928);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(DeviceConnectViewPagerV2Activity.class);
            }
        });
        RelativeLayout noticeLayout = (RelativeLayout) viewList.get(ViewPageDeviceInfo).findViewById(2131299591);
        ScrollView affiliateLayout = (ScrollView) viewList.get(ViewPageDeviceInfo).findViewById(2131300629);
        boundDeviceCount = 0;
        boundAffiliateCount = 0;
        // The counts come from stored flags: a bound account counts as one device and a logged-in
        // user as one affiliate.
        if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            boundDeviceCount += 1;
        }
        if (ClingSharedPreferenceUtil.getInstance().isLoggedIn()) {
            boundAffiliateCount += 1;
        }
        // Bound only: the notice shows and the list is hidden. Bound and logged in: the list shows
        // and is rebuilt. With no bound device neither branch runs, and both views keep their
        // current visibility.
        if (boundDeviceCount + boundAffiliateCount == 1 && boundDeviceCount == 1) {
            noticeLayout.setVisibility(View.VISIBLE);
            affiliateLayout.setVisibility(View.GONE);
        } else if (boundDeviceCount + boundAffiliateCount > 1 && boundDeviceCount >= 1) {
            noticeLayout.setVisibility(View.GONE);
            affiliateLayout.setVisibility(View.VISIBLE);
            refreshBoundDeviceList();
        }
        iconImage = (ImageView) viewList.get(ViewPageDeviceInfo).findViewById(iconImageId);
        int res = ClingCommonUtil.getProfileIconId();
        if (res > 0) {
            iconImage.setImageResource(res);
        }

        TextView nickname = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(2131301899);
        if (nickname != null && DisplayUtils.getNickname() != null) {
            nickname.setText(DisplayUtils.getNickname());
        }
        TextView version = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(2131301898);
        if (version == null) {
            return;
        } else {
            String strOTAKeyName = ClingSharedPreferenceUtil.getInstance().getOtaName();
            if (strOTAKeyName != null) {
                version.setText(strOTAKeyName);
            } else {
                version.setText("N/A");
            }
        }
        softwareVersionText = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(softwareVersionId);
        upgradeButton = (LinearLayout) viewList.get(ViewPageDeviceInfo).findViewById(upgradeButtonId);
        latestVersionText = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(latestVersionId);
        upgradeButtonText = (TextView) viewList.get(ViewPageDeviceInfo).findViewById(upgradeButtonTextId);
        refreshDeviceInfoViews();
        deviceInfoEntry = (RelativeLayout) viewList.get(ViewPageDeviceInfo).findViewById(deviceInfoEntryId);
        deviceInfoEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageIndex = ViewPageDeviceInfov2;
                showPage(pageIndex);
            }
        });
        settingsEntry = viewList.get(ViewPageDeviceInfo).findViewById(settingsEntryId);
        // Settings, smart, manual and save are hidden by either DisplayUtils check; advanced is
        // hidden only by hidesAllSettings. Listeners are attached even to hidden entries.
        if (DisplayUtils.hidesDeviceSettings() || DisplayUtils.hidesAllSettings()) {
            settingsEntry.setVisibility(View.GONE);
        }
        settingsEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(DeviceSettingViewPagerActivity.class);
            }
        });
        smartEntry = viewList.get(ViewPageDeviceInfo).findViewById(smartEntryId);
        if (DisplayUtils.hidesDeviceSettings() || DisplayUtils.hidesAllSettings()) {
            smartEntry.setVisibility(View.GONE);
        }
        smartEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingSmartAndReminderActivity.class);
            }
        });
        advanceEntry = viewList.get(ViewPageDeviceInfo).findViewById(advanceEntryId);
        if (DisplayUtils.hidesAllSettings()) {
            advanceEntry.setVisibility(View.GONE);
        }
        advanceEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingAdvanceActivity.class);
            }
        });
        manualEntry = viewList.get(ViewPageDeviceInfo).findViewById(manualEntryId);
        if (DisplayUtils.hidesDeviceSettings() || DisplayUtils.hidesAllSettings()) {
            manualEntry.setVisibility(View.GONE);
        }
        manualEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingUserManualActivity.class);
            }
        });
        saveSettingsText = viewList.get(ViewPageDeviceInfo).findViewById(saveSettingsId);
        if (DisplayUtils.hidesDeviceSettings() || DisplayUtils.hidesAllSettings()) {
            saveSettingsText.setVisibility(View.GONE);
        }
        saveSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSaveSettings();
            }
        });
        closeBanner = (ImageView) viewList.get(ViewPageDeviceInfo).findViewById(closeBannerId);
        closeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeOverlay.setVisibility(View.GONE);
            }
        });
        refreshDeviceDetails();
    }

    private void stopFirmwareProgress(boolean bUpgradeFlag) {
    }

    /**
     * Creates the static wake lock on first use and acquires it. It is not reference counted, so
     * one release frees it no matter how many times acquire ran, for example after revisiting the
     * upgrade page. Exceptions are printed and ignored.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FirmwareUpgradeWakelockTag");
                wakeLock.setReferenceCounted(false);
            }

            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts downloadFirmware to the main thread; the download then runs on its own thread.
     * onForceUpgradeBeforeReg calls this when the device requires an upgrade before registering.
     */
    private void retryForceUpgrade() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadFirmware();
            }
        });
    }

    /**
     * Replaces the list's contents with newly inflated views for the chosen set, inflated without
     * a parent so the pager can attach them. Any value not matched, including Info, loads the five
     * info layouts. An exception or OutOfMemoryError partway through is printed, and the list
     * keeps only the views inflated so far.
     */
    private void fillViewList(List<View> list, int layoutType) {
        try {
            if (layoutType == ViewPageResType_Main) {
                LogUtil.logInfo(logTag, "mViewList is changed to main");
                list.clear();
                for (int i = 0; i < ViewsMainResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsMainResourceID[i], null);
                    list.add(addview);
                }
            } else if (layoutType == ViewPageResType_Cling) {
                LogUtil.logInfo(logTag, "mViewList is changed to cling");
                list.clear();
                for (int i = 0; i < ViewsClingResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsClingResourceID[i], null);
                    list.add(addview);
                }
            } else if (layoutType == ViewPageResType_Band) {
                LogUtil.logInfo(logTag, "mViewList is changed to band");
                list.clear();
                for (int i = 0; i < ViewsBandResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsBandResourceID[i], null);
                    list.add(addview);
                }
            } else if (layoutType == ViewPageResType_VOC) {
                LogUtil.logInfo(logTag, "mViewList is changed to voc");
                list.clear();
                for (int i = 0; i < ViewsVOCResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsVOCResourceID[i], null);
                    list.add(addview);
                }
                LogUtil.logInfo(logTag, "ViewList.size is " + list.size());
            } else if (layoutType == ViewPageResType_RainFlower) {
                LogUtil.logInfo(logTag, "mViewList is changed to rainflower");
                list.clear();
                for (int i = 0; i < ViewsRainFlowerResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsRainFlowerResourceID[i], null);
                    list.add(addview);
                }
                LogUtil.logInfo(logTag, "ViewList.size is " + list.size());
            } else if (layoutType == ViewPageResType_Trink) {
                LogUtil.logInfo(logTag, "mViewList is changed to Trink");
                list.clear();
                for (int i = 0; i < ViewsTrinkResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsTrinkResourceID[i], null);
                    list.add(addview);
                }
            } else if (layoutType == ViewPageResType_Pace) {
                LogUtil.logInfo(logTag, "mViewList is changed to Pace");
                list.clear();
                for (int i = 0; i < ViewsPaceResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsPaceResourceID[i], null);
                    list.add(addview);
                }
            } else if (layoutType == ViewPageResType_Lemon2) {
                LogUtil.logInfo(logTag, "mViewList is changed to Lemon2");
                list.clear();
                for (int i = 0; i < ViewsLemon2ResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsLemon2ResourceID[i], null);
                    list.add(addview);
                }
            } else if (layoutType == ViewPageResType_GoGPS) {
                LogUtil.logInfo(logTag, "mViewList is changed to GoGPS");
                list.clear();
                for (int i = 0; i < ViewsGoGPSResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsGoGPSResourceID[i], null);
                    list.add(addview);
                }
            } else if (layoutType == ViewPageResType_GoPay) {
                LogUtil.logInfo(logTag, "mViewList is changed to GoPay");
                list.clear();
                for (int i = 0; i < ViewsGoPayResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsGoPayResourceID[i], null);
                    list.add(addview);
                }
            } else {
                LogUtil.logInfo(logTag, "mViewList is changed to info");
                list.clear();
                for (int i = 0; i < ViewsInfoResourceID.length; i++) {
                    View addview = LayoutInflater.from(this).inflate(ViewsInfoResourceID[i], null);
                    list.add(addview);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the pager, removes its child views and gives it a new LimitedAdapter over viewList.
     * It must run after each fillViewList so the pager shows the new pages. Pages are then changed
     * through setCurrentItem calls in showPage, selectViewPageLayout and initMainViewPage.
     */
    private void setupViewPager() {
        viewPager = (ClingViewPager) findViewById(2131304025);
        viewPager.removeAllViews();
        viewPager.setScrollable(false);
        viewPagerAdapter = new LimitedAdapter(viewList);
        viewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Sets the id fields used by the next findViewById calls for the current viewListType and
     * page. The chooser set has ids only for page 0, each device family has ids for all eight
     * pages, and the Info set has ids for pages 0, 1 and 2. Any other combination leaves the
     * fields as they were.
     */
    private void resolveViewIds(int index) {
        if (viewListType == ViewPageResType_Main && index == ViewPage01) {
            profileLayoutId = 2131299082;
            webLayoutId = 2131299083;
            connectLayoutId = 2131300303;
            vocLayoutId = 2131299085;
            rainFlowerLayoutId = 2131299092;
            paceLayoutId = 2131299094;
            gpsLayoutId = 2131299090;
            profileTextId = 2131301614;
            websiteTextId = 2131301607;
        } else if (viewListType == ViewPageResType_Cling
                || viewListType == ViewPageResType_Band
                || viewListType == ViewPageResType_VOC
                || viewListType == ViewPageResType_RainFlower
                || viewListType == ViewPageResType_Trink
                || viewListType == ViewPageResType_Pace
                || viewListType == ViewPageResType_Lemon2
                || viewListType == ViewPageResType_GoGPS
                || viewListType == ViewPageResType_GoPay) {
            int deviceResId;
            int secondResId;
            switch (index) {
                // Pages 0, 2, 5, 6 and 7 need only a Next button id. In each chain, the final else
                // covers GoPay.
                case ViewPage01:
                    if (viewListType == ViewPageResType_Cling) {
                        deviceResId = 2131296383;
                    } else if (viewListType == ViewPageResType_Band) {
                        deviceResId = 2131296273;
                    } else if (viewListType == ViewPageResType_VOC) {
                        deviceResId = 2131296267;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        deviceResId = 2131296305;
                    } else if (viewListType == ViewPageResType_Trink) {
                        deviceResId = 2131296311;
                    } else if (viewListType == ViewPageResType_Pace) {
                        deviceResId = 2131296299;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        deviceResId = 2131296293;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        deviceResId = 2131296281;
                    } else {
                        deviceResId = 2131296287;
                    }
                    nextButtonId = deviceResId;
                    break;
                // Page 1 also needs the change-account link id, stored through secondResId.
                case ViewPage02:
                    if (viewListType == ViewPageResType_Cling) {
                        nextButtonId = 2131296384;
                        secondResId = 2131301624;
                    } else if (viewListType == ViewPageResType_Band) {
                        nextButtonId = 2131296274;
                        secondResId = 2131301863;
                    } else if (viewListType == ViewPageResType_VOC) {
                        nextButtonId = 2131296268;
                        secondResId = 2131301849;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        nextButtonId = 2131296306;
                        secondResId = 2131301990;
                    } else if (viewListType == ViewPageResType_Trink) {
                        nextButtonId = 2131296312;
                        secondResId = 2131302004;
                    } else if (viewListType == ViewPageResType_Pace) {
                        nextButtonId = 2131296300;
                        secondResId = 2131301978;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        nextButtonId = 2131296294;
                        secondResId = 2131301964;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        nextButtonId = 2131296282;
                        secondResId = 2131301934;
                    } else {
                        nextButtonId = 2131296288;
                        secondResId = 2131301948;
                    }
                    changeAccountTextId = secondResId;
                    break;
                case ViewPage03:
                    if (viewListType == ViewPageResType_Cling) {
                        deviceResId = 2131296385;
                    } else if (viewListType == ViewPageResType_Band) {
                        deviceResId = 2131296275;
                    } else if (viewListType == ViewPageResType_VOC) {
                        deviceResId = 2131296269;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        deviceResId = 2131296307;
                    } else if (viewListType == ViewPageResType_Trink) {
                        deviceResId = 2131296313;
                    } else if (viewListType == ViewPageResType_Pace) {
                        deviceResId = 2131296301;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        deviceResId = 2131296295;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        deviceResId = 2131296283;
                    } else {
                        deviceResId = 2131296289;
                    }
                    nextButtonId = deviceResId;
                    break;
                // Page 3 needs the device ListView id, and page 4 needs the registration percent
                // label and progress bar ids.
                case ViewPage04:
                    if (viewListType == ViewPageResType_Cling) {
                        deviceResId = 2131304517;
                    } else if (viewListType == ViewPageResType_Band) {
                        deviceResId = 2131299260;
                    } else if (viewListType == ViewPageResType_VOC) {
                        deviceResId = 2131299259;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        deviceResId = 2131299265;
                    } else if (viewListType == ViewPageResType_Trink) {
                        deviceResId = 2131299266;
                    } else if (viewListType == ViewPageResType_Pace) {
                        deviceResId = 2131299264;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        deviceResId = 2131299263;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        deviceResId = 2131299261;
                    } else {
                        deviceResId = 2131299262;
                    }
                    deviceListId = deviceResId;
                    break;
                case ViewPage05:
                    if (viewListType == ViewPageResType_Cling) {
                        registrationPercentId = 2131301634;
                        secondResId = 2131299517;
                    } else if (viewListType == ViewPageResType_Band) {
                        registrationPercentId = 2131301870;
                        secondResId = 2131299460;
                    } else if (viewListType == ViewPageResType_VOC) {
                        registrationPercentId = 2131301856;
                        secondResId = 2131299459;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        registrationPercentId = 2131301997;
                        secondResId = 2131299465;
                    } else if (viewListType == ViewPageResType_Trink) {
                        registrationPercentId = 2131302011;
                        secondResId = 2131299466;
                    } else if (viewListType == ViewPageResType_Pace) {
                        registrationPercentId = 2131301985;
                        secondResId = 2131299464;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        registrationPercentId = 2131301971;
                        secondResId = 2131299463;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        registrationPercentId = 2131301941;
                        secondResId = 2131299461;
                    } else {
                        registrationPercentId = 2131301955;
                        secondResId = 2131299462;
                    }
                    registrationProgressId = secondResId;
                    break;
                case ViewPage06_success:
                    if (viewListType == ViewPageResType_Cling) {
                        deviceResId = 2131296387;
                    } else if (viewListType == ViewPageResType_Band) {
                        deviceResId = 2131296277;
                    } else if (viewListType == ViewPageResType_VOC) {
                        deviceResId = 2131296271;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        deviceResId = 2131296309;
                    } else if (viewListType == ViewPageResType_Trink) {
                        deviceResId = 2131296315;
                    } else if (viewListType == ViewPageResType_Pace) {
                        deviceResId = 2131296303;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        deviceResId = 2131296297;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        deviceResId = 2131296285;
                    } else {
                        deviceResId = 2131296291;
                    }
                    nextButtonId = deviceResId;
                    break;
                case ViewPage07:
                    if (viewListType == ViewPageResType_Cling) {
                        deviceResId = 2131296388;
                    } else if (viewListType == ViewPageResType_Band) {
                        deviceResId = 2131296278;
                    } else if (viewListType == ViewPageResType_VOC) {
                        deviceResId = 2131296272;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        deviceResId = 2131296310;
                    } else if (viewListType == ViewPageResType_Trink) {
                        deviceResId = 2131296316;
                    } else if (viewListType == ViewPageResType_Pace) {
                        deviceResId = 2131296304;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        deviceResId = 2131296298;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        deviceResId = 2131296286;
                    } else {
                        deviceResId = 2131296292;
                    }
                    nextButtonId = deviceResId;
                    break;
                case ViewPage06_failed:
                    if (viewListType == ViewPageResType_Cling) {
                        deviceResId = 2131296386;
                    } else if (viewListType == ViewPageResType_Band) {
                        deviceResId = 2131296276;
                    } else if (viewListType == ViewPageResType_VOC) {
                        deviceResId = 2131296270;
                    } else if (viewListType == ViewPageResType_RainFlower) {
                        deviceResId = 2131296308;
                    } else if (viewListType == ViewPageResType_Trink) {
                        deviceResId = 2131296314;
                    } else if (viewListType == ViewPageResType_Pace) {
                        deviceResId = 2131296302;
                    } else if (viewListType == ViewPageResType_Lemon2) {
                        deviceResId = 2131296296;
                    } else if (viewListType == ViewPageResType_GoGPS) {
                        deviceResId = 2131296284;
                    } else {
                        deviceResId = 2131296290;
                    }
                    nextButtonId = deviceResId;
                    break;
                default:
                    break;
            }
        } else if (viewListType == ViewPageResType_Info) {
            if (index == ViewPageDeviceInfo) {
                noticeOverlayId = 2131299589;
                iconImageId = 2131298064;
                saveSettingsId = 2131301886;
                closeBannerId = 2131298057;
                softwareVersionId = 2131301893;
                upgradeButtonId = 2131299182;
                latestVersionId = 2131301889;
                upgradeButtonTextId = 2131301895;
                deviceInfoEntryId = 2131299577;
                settingsEntryId = 2131299576;
                smartEntryId = 2131299578;
                advanceEntryId = 2131299579;
                manualEntryId = 2131299580;
            } else if (index == ViewPageDeviceInfov2) {
                infoIconId = 2131298068;
                infoNameId = 2131301927;
                infoUserId = 2131301926;
                newFirmwareIconId = 2131298066;
                newFirmwareTextId = 2131301925;
                deviceInfoViewId = 2131298731;
                unbindTextId = 2131301929;
                userGuideTextId = 2131301923;
            } else if (index == ViewPageUpgradeFW) {
                upgradeProgressId = 2131299521;
                upgradePercentId = 2131300784;
            }
        }
        LogUtil.logInfo(logTag, "getViewsID finished");
    }

    /**
     * Maps the launch extras to caseFrom. IsFromeLogup gives CaseFromLogUp. IsFromeMainMenu or
     * IsFromeMainActivity give CaseFromMenuBind when an account is bound and CaseFromMenuUnBind
     * otherwise; with these, MainActivity_FMUpgrade makes onCreate open the new-firmware page.
     * With no recognized extra, caseFrom stays 0.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bd = intent.getExtras();
            if (bd != null) {
                if (bd.getBoolean("IsFromeLogup")) {
                    caseFrom = CaseFromLogUp;
                } else if (bd.getBoolean("IsFromeMainMenu") || bd.getBoolean("IsFromeMainActivity")) {
                    caseFrom = (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) ? CaseFromMenuUnBind : CaseFromMenuBind;
                    if (bd.getBoolean("MainActivity_FMUpgrade")) {
                        fromMainActivityFlag = true;
                    }
                }
            }
        }

    }

    /**
     * Ends an upgrade on the main thread. It clears the image, progress and upgrading flag and
     * releases the wake lock. If the upgrade page had been shown, a bound account leaves the
     * screen and an unbound one returns to the new-firmware page. The bar and label references are
     * then dropped, so later progress and disconnect callbacks ignore the finished upgrade.
     */
    private void hideUpgradeProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.logInfo(logTag, "hideProgressView() entered.");
                    firmwareData = null;
                    firmwareProgress = 0.0;
                    lastLoggedProgress = 0.0;
                    firmwareUpgrading = false;
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // upgradeProgressBar is set only on the upgrade page, so this test means that
                    // page was shown since the last reset.
                    if (upgradeProgressBar != null) {
                        if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                            cancelAndExit();
                        } else {
                            pageIndex = ViewPageNewFWInfo;
                            showPage(pageIndex);
                            navBar.setNavTitle(2131824294);
                        }
                        upgradeProgressBar = null;
                        upgradePercentText = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Takes the shared device config from DeviceState and stores its clone() result in
     * deviceConfig. If clone throws, the exception is printed and deviceConfig keeps its previous
     * value.
     */
    private void cloneDeviceConfig() {
        deviceConfigSource = DeviceState.getInstance().getSharedHelper().deviceCfg;
        try {
            deviceConfig = deviceConfigSource.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here getSharedHelper() is used as the UserProfile itself, while cloneDeviceConfig reads its
     * deviceCfg field. A failed clone leaves profileConfig unchanged.
     */
    private void cloneProfileConfig() {
        profileConfigSource = DeviceState.getInstance().getSharedHelper();
        LogUtil.logInfo(logTag, "mUpmUPCfg.mstrNickNm is " + profileConfigSource.nickname);
        try {
            profileConfig = profileConfigSource.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles back for all three page sets. The chooser's page 0 exits. Info pages step toward
     * info page 0. Device-flow pages step back while stopping scans or connections. The remaining
     * cases return to the chooser through initMainViewPage at the end.
     */
    @Override
    protected void handleBackKey() {
        if (viewListType == ViewPageResType_Main) {
            if (pageIndex == ViewPage01) {
                if (caseFrom == CaseFromLogUp) {
                    LogUtil.logInfo(logTag, "CaseFromLogUp");
                }
                cancelAndExit();
                return;
            }
        } else if (viewListType == ViewPageResType_Info) {
            // Info pages 0 and 1 are the top of this section and leave the screen; the
            // new-firmware page returns to page 1.
            if (pageIndex == ViewPageDeviceInfo || pageIndex == ViewPageDeviceInfov2) {
                cancelAndExit();
                return;
            } else if (pageIndex == ViewPageNewFWInfo) {
                pageIndex = ViewPageDeviceInfov2;
                showPage(pageIndex);
                return;
            } else if (pageIndex != ViewPageHrmInfo) {
                // While flashing below 0.9999, back is refused with a toast. Otherwise, any scan
                // or upgrade connection is stopped and disconnected before returning to page 0.
                // The HRM page skips this check.
                if (firmwareUpgrading && firmwareProgress < 0.9999) {
                    showToast(2131824351);
                    return;
                }
                if (scanning || firmwareUpgrading) {
                    if (communicator != null) {
                        communicator.stopAutoConnecting();
                        communicator.disconnectBleDevice();
                    }
                }
            }
            // Both the upgrade page and the HRM page return to info page 0.
            pageIndex = ViewPage01;
            showPage(pageIndex);
            return;
        } else if (pageIndex != ViewPage01) {
            if (pageIndex > ViewPage01 && pageIndex <= ViewPage03) {
                pageIndex -= 1;
            } else if (pageIndex == ViewPage04) {
                if (communicator != null) {
                    communicator.stopDeviceLeScan();
                }
                deviceListAdapter = null;
                pageIndex -= 1;
            } else if (pageIndex == ViewPage05) {
                if (communicator != null) {
                    LogUtil.logInfo(logTag, "Disconnect is in");
                    communicator.stopAutoConnecting();
                    communicator.stopDeviceLeScan();
                    communicator.disconnectBleDevice();
                }
                pageIndex -= 1;
                LogUtil.logInfo(logTag, "ContinueBindingDevice 08");
            } else {
                // Back does nothing on the success and final pages. On the failed page it clears
                // the chosen address and closes the screen, opening the main menu when the screen
                // was launched from sign-up.
                if (pageIndex == ViewPage06_failed) {
                    mDeviceAddress = null;
                    closeActivity();
                    if (caseFrom == CaseFromLogUp) {
                        openActivity(MainMenuActivity.class);
                    }
                }
                return;
            }
            showPage(pageIndex);
            return;
        } else {
            LogUtil.logInfo(logTag, "onnav viewpage01");
        }
        // Reached from a device flow's page 0 or any chooser page other than 0; both rebuild the
        // chooser.
        initMainViewPage();
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131304024);
    }

    /**
     * Re-enables the nav bar's left button, then treats the tap as the back key.
     */
    @Override
    protected void handleNavBack() {
        navBar.setNavLeftClickable(true);
        handleBackKey();
    }

    /**
     * Runs once the base class has the BLE service. It copies communicatorService into
     * communicator, refreshes whichever info page matches pageIndex, and registers the device
     * event listener that drives the pairing and firmware flows.
     */
    @Override
    protected void onServiceReady() {
        LogUtil.logInfo(logTag, "onBleServiceConnected is in");
        bleConnected = true;
        if (communicatorService != null) {
            LogUtil.logInfo(logTag, "onBleServiceConnected mPrivClingComm = mClingCommService");
            // Before this assignment communicator is null, so scans, connects, firmware steps and
            // info lookups elsewhere are skipped or fall back to empty values.
            communicator = communicatorService;

            if (pageIndex == 0) {
                refreshDeviceDetails();
                refreshDeviceInfoViews();
            } else if (pageIndex == ViewPageDeviceInfov2) {
                bindDeviceInfoV2Page();
            } else if (pageIndex == ViewPageNewFWInfo) {
                setupUpgradePage();
            }

            communicator.SetCommCallback(new ClingCommunicatorService.DeviceEventListener() {
                @Override
                public void onDeviceConnected() {
                    bleConnected = true;
                    LogUtil.logInfo(logTag, "onDeviceConnected is in");
                }

                @Override
                public void onDeviceDisconnected() {
                    bleConnected = false;
                    LogUtil.logInfo(logTag, "onDeviceDisconnected entered.");
                    if (upgradeProgressBar != null) {
                        LogUtil.logInfo(logTag, "onDeviceDisconnected progress bar exists.");
                        // A disconnect counts as a failure only while a transfer is under way,
                        // between 0.0005 and 1.0, and while the upgrade bar is still shown. A
                        // disconnect before data flows or after completion is ignored here.
                        if (firmwareProgress > 0.0005 && firmwareProgress < 1.0) {
                            onFirmwareUpgradeFailed(8);
                        }
                    }
                }

                @Override
                public void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT peripheral_device_info_context) {
                    bleConnected = true;
                    LogUtil.logInfo(logTag, "onDeviceInfoAvailable() is in");
                    // Device info refreshes only pages 0 and 1; other pages read it when they are
                    // shown.
                    if (pageIndex == ViewPage01) {
                        refreshDeviceDetails();
                        refreshDeviceInfoViews();
                    } else if (pageIndex == ViewPageDeviceInfov2) {
                        bindDeviceInfoV2Page();
                    }
                }

                @Override
                public void onFirmwareUpgradeComplete() {
                    LogUtil.logInfo(logTag, "onFirmwareUpgradeComplete() is in");
                    // Completion acts only while firmwareUpgrading is true, which flashFirmware
                    // sets on result 0.
                    if (firmwareUpgrading) {
                        showToast(2131824246);
                        hideUpgradeProgress();
                    }
                }

                @Override
                public void onEndRegistration(boolean bNetSuccess, boolean bBleSuccess) {
                    LogUtil.logInfo(logTag, "onEndRegistration() is in");
                    LogUtil.logInfo(logTag, "bBleSuccess is " + bBleSuccess);
                    // Setting stopRegistration ends the polling loop. The thread then moves ahead
                    // only if its last reading had reached 80 percent. A BLE failure also stops
                    // connecting and shows the failed page.
                    stopRegistration = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bBleSuccess) {
                                return;
                            }
                            if (communicator != null) {
                                communicator.stopAutoConnecting();
                                communicator.stopDeviceLeScan();
                                communicator.disconnectBleDevice();
                            }
                            pageIndex = ViewPage06_failed;
                            LogUtil.logInfo(logTag, "ContinueBindingDevice 01");
                            showPage(pageIndex);
                        }
                    });
                }

                @Override
                public void onFirmwareUpgradeFailed(int errCode) {
                    LogUtil.logInfo(logTag, "onFirmwareUpgradeFailed(%d) entered.", errCode);
                    // A failure ends the upgrade through hideUpgradeProgress, then shows an error
                    // toast.
                    hideUpgradeProgress();
                    showToast(2131824350);
                }

                @Override
                public void onRegistrationDeregFinished() {
                    LogUtil.logInfo(logTag, "onRegistrationDeregFinished() entered.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Deregistration during pairing stops the polling and returns to the
                            // device list on page 3, which rescans.
                            stopRegistration = true;
                            showToast(2131824245);
                            if (communicator != null) {
                                communicator.stopAutoConnecting();
                                communicator.stopDeviceLeScan();
                            }
                            pageIndex = ViewPage04;
                            LogUtil.logInfo(logTag, "ContinueBindingDevice 02");
                            showPage(pageIndex);
                        }
                    });
                }

                @Override
                public void onMinuteData(MinuteData minuteData) {
                }

                @Override
                public void onDeregisterDone(boolean bNetSuccess, boolean bBleSuccess) {
                    LogUtil.logInfo(logTag, "onDeregisterDone is in");
                    // The unbind progress closes 10 seconds after this callback, while the screen
                    // closes right away when pageIndex is 0 or 1.
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgressAsync();
                            }
                        }, 10000L);
                    }
                    if (pageIndex == ViewPage01 || pageIndex == ViewPageDeviceInfov2) {
                        onDeviceRemovedRefresh();
                    }
                    if (!bNetSuccess) {
                        LogUtil.logInfo(logTag, "onDeregisterDone bNetSuccess == false");
                    }
                    if (!bBleSuccess) {
                        LogUtil.logInfo(logTag, "onDeregisterDone bBleSuccess == false");
                        LogUtil.logInfo(logTag, "ble unbind failed");
                    }
                }

                @Override
                public void onStreamingProgressUpdate() {
                    LogUtil.logInfo(logTag, "onStreamingProgressUpdate() is in");
                }

                @Override
                public void onForceUpgradeBeforeReg() {
                    LogUtil.logInfo(logTag, "onForceUpgradeBeforeReg() entered.");
                    showToast(2131822956);
                    retryForceUpgrade();
                }

                @Override
                public void onSyncStarted() {
                }

                @Override
                public void onFirmwareUpgradeProgress(double maxValue) {
                    // Each report stores the fraction, logs it when it has moved enough, and
                    // updates the bar and label.
                    firmwareProgress = maxValue;
                    if (maxValue - lastLoggedProgress > 0.001) {
                        LogUtil.logInfo(logTag, "progress: " + maxValue);
                        lastLoggedProgress = maxValue;
                    }
                    updateDownloadProgress(maxValue);
                    // At most one check is scheduled per completion, because progressCheckPending
                    // blocks repeated 1.0 reports until the check ends. The check runs on the main
                    // thread, where runOnUiThread runs disconnectRunnable at once, before
                    // progressCheckPending is cleared, so the disconnect takes place.
                    if (maxValue >= 1.0 && !progressCheckPending) {
                        progressCheckPending = true;
                        // After the transfer completes, check later whether the device still needs a disconnect
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.logInfo(logTag, "Firmware check: start checking upgrading...");
                                if (firmwareUpgrading && upgradeProgressBar != null) {
                                    LogUtil.logInfo(logTag, "Firmware check: start checking ble connection...");
                                    if (communicator != null) {
                                        LogUtil.logInfo(logTag, "Firmware check: disconnect ble connection...");
                                        runOnUiThread(disconnectRunnable);
                                    }
                                }
                                progressCheckPending = false;
                            }
                        }, progressCheckDelay);
                    }
                }

                @Override
                public void onSyncFinished() {
                }

                @Override
                public void onPerformRegistrationEnd() {
                    // Called on each reconnect registration; during an upgrade it resumes or
                    // finishes the transfer. At 0.9999 or more, the image minus its CRC bytes is
                    // set and state 6 is requested. Below that, the third reconnect fails the
                    // upgrade. Devices without resume support restart the flash; others set the
                    // image and request state 1. A nonzero result from setFirmwareParams returns
                    // without further action.
                    ++disconnectCount;
                    LogUtil.logInfo(logTag, "onPerformRegistrationEnd(), mnFirmwareUpgradeDisconnectCnt=" + disconnectCount);
                    // A length above 2 is needed because the two CRC bytes are removed below.
                    if (firmwareData == null || firmwareData.length <= 2) {
                        LogUtil.logInfo(logTag, "onPerformRegistrationEnd(), firmware not ready");
                        return;
                    }
                    LogUtil.logInfo(logTag, "onPerformRegistrationEnd(), firmware ready");
                    if (upgradeProgressBar == null) {
                        LogUtil.logInfo(logTag, "onPerformRegistrationEnd(), progress bar not ready");
                        return;
                    }
                    LogUtil.logInfo(logTag, "onPerformRegistrationEnd(), progress bar ready");
                    if (firmwareProgress >= 0.9999) {
                        LogUtil.logInfo(logTag, "onPerformRegistrationEnd(), progress is 100");
                        int ret = communicator.setFirmwareParams(firmwareData, firmwareData.length - 2);
                        if (0 != ret) {
                            return;
                        }
                        communicator.setFirmwareUpgradeState(6);
                    } else {
                        LogUtil.logInfo(logTag, "onPerformRegistrationEnd(), progress < 100");
                        // For example, the first two disconnects during an unfinished transfer
                        // resume it, and the third reports failure code 8.
                        if (disconnectCount >= 3) {
                            onFirmwareUpgradeFailed(8);
                            return;
                        }
                        if (!DisplayUtils.supportsResumeUpgrade()) {
                            flashFirmware(firmwareData, firmwareData.length - 2);
                            return;
                        }
                        int ret = communicator.setFirmwareParams(firmwareData, firmwareData.length - 2);
                        if (0 != ret) {
                            return;
                        }
                        communicator.setFirmwareUpgradeState(1);
                    }
                }
            });
        }
    }

    /**
     * Opens the assistance-data dialog only while the BLE link is marked connected and no such
     * download is already running; each refusal shows its own toast.
     */
    @Override
    protected void onNavText2Clicked() {
        if (!bleConnected) {
            showToast(2131824545);
            return;
        } else if (communicator.isEphemerisDownloadingNow()) {
            showToast(2131824438);
            return;
        }
        showUpgradeProgressDialog();
    }

    /**
     * Runs disconnectRunnable, which disconnects only while a completion check is pending.
     */
    @Override
    protected void onDeregister() {
        LogUtil.logInfo(logTag, "onClingDeregistered entered");
        runOnUiThread(disconnectRunnable);
    }

    /**
     * Each found-device event queues a list refresh on the main thread, where
     * refreshDevicesThrottled limits rebuilds to one per second.
     */
    @Override
    protected void onDeviceFound() {
        LogUtil.logInfo(logTag, String.format("Entered."));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDevicesThrottled();
            }
        });
    }

    /**
     * Queries the latest firmware only when no update record is cached in DeviceState. Health
     * models on builds that use the model query ask with the b8 type; all others ask by product
     * type alone. The reply arrives in responseListener's updatecling branch.
     */
    @Override
    protected void onNetworkReady() {
        if (networkRequester != null && DeviceState.getInstance().updateInfo == null) {
            int productType = ClingSharedPreferenceUtil.getInstance().getProductType();
            if (ClingCommonUtil.usesModelVersionQuery() && DisplayUtils.isHealthModel()) {
                networkRequester.requestLatestVersionByType("b8", productType, responseListener);
            } else {
                networkRequester.requestLatestVersion(productType, responseListener);
            }
        }
    }

    /**
     * Filter holding the single unbind-failure action, the only action unbindFailedReceiver
     * checks.
     */
    protected static IntentFilter makeBleCommunicatorInterFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED");
        return filter;
    }

    /**
     * Sets up the handler and cached update info, then reads the intent before testing caseFrom. A
     * launch without a recognized extra opens login and closes this screen. A menu launch with a
     * bound account shows info page 1, or the new-firmware page for a firmware request from the
     * main activity; all other launches show the chooser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        stopRegistration = false;
        mDeviceAddress = null;
        navBar.setNavTitle(2131824294);
        navBar.setNavBgAlpha(0.0F);
        needsNetwork = true;
        uiHandler = new Handler();
        if (DeviceState.getInstance().updateInfo != null) {
            latestVersion = DeviceState.getInstance().updateInfo.version;
            firmwareUrl = DeviceState.getInstance().updateInfo.url;
        }
        viewList = new ArrayList<>();
        readIntentExtras();
        // Values 1 to 3 are accepted; 0 and anything else go to login.
        if (caseFrom < CaseFromLogUp || caseFrom > CaseFromMenuBind) {
            openActivityDirect(LogInActivity.class, false);
            closeActivity();
        }
        // The BLE service is started only when DeviceState.wristOn is set; onResume binds to it
        // either way.
        if (DeviceState.getInstance().wristOn) {
            StartBleService();
        }
        LogUtil.logInfo(logTag, "mnCase is " + caseFrom);
        if (caseFrom == CaseFromMenuBind) {
            viewListType = ViewPageResType_Info;
            fillViewList(viewList, ViewPageResType_Info);
            setupViewPager();
            // setItems and notifyDataSetChanged refresh the adapter that setupViewPager just built
            // over the same list.
            viewPagerAdapter.setItems(viewList);
            viewPager.getAdapter().notifyDataSetChanged();
            viewPager.invalidate();
            LogUtil.logInfo(logTag, "mViewList.size is " + viewList.size());
            // fromMainActivityFlag comes from the MainActivity_FMUpgrade extra and opens the
            // new-firmware page directly.
            if (fromMainActivityFlag) {
                pageIndex = ViewPageNewFWInfo;
            } else {
                pageIndex = ViewPageDeviceInfov2;
            }
            showPage(pageIndex);
            navBar.setNavTitle(2131824273);
        } else {
            initMainViewPage();
        }
    }

    /**
     * Releases the static wake lock if it is still held and clears it, so a later instance creates
     * a new one. Then unregisters the base class's BLE receiver.
     */
    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        unregisterBleReceiver();
        super.onDestroy();
    }

    /**
     * Unbinds the service and unregisters the receiver that onResume registered, keeping the two
     * calls paired across pause and resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindBleService();
        unregisterReceiver(unbindFailedReceiver);
    }

    /**
     * Takes communicatorService from DeviceState when the base class has none, then binds the
     * service and registers the unbind-failure receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logInfo(logTag, "onResume is in");
        if (communicatorService == null) {
            communicatorService = DeviceState.getInstance().communicatorService;
        }
        bindBleService();
        // On Android 13 and later the receiver is registered as not exported; earlier versions
        // limit senders with a permission instead.
        if (VersionUtil.isAtLeastTiramisu()) {
            registerReceiver(unbindFailedReceiver, makeBleCommunicatorInterFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(unbindFailedReceiver, makeBleCommunicatorInterFilter(), VersionUtil.RECEIVER_PERMISSION, null);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492907);
    }

    /**
     * Runs on its own thread while page 4 is shown. It polls the registration percent, pushing
     * each value to the UI and pausing with sleepMillis(100), until the percent reaches 80 or
     * stopRegistration is set. At 80 or above it records the time, sends the language, moves to
     * the success page and posts disconnectRunnable 5 s later. It exits at once if the progress
     * bar is not bound or the communicator is gone.
     */
    private class RegistrationProgressTask implements Runnable {
        @Override
        public void run() {
            if (registrationProgressBar == null) {
                return;
            }
            LogUtil.logInfo(logTag, "reg thread entered. mStopThreadRegistration is " + stopRegistration);
            int progress = 0;
            // Poll the registration progress until it reaches 80% or registration is stopped
            while (!stopRegistration) {
                if (communicator == null) {
                    return;
                }
                progress = communicator.getRegistrationPercent();
                LogUtil.logInfo(logTag, "nProgress is " + progress);
                updateRegistrationProgress(progress);
                if (progress >= 80) {
                    break;
                }
                sleepMillis(100);
            }
            // Checked after the loop, so a stop at 60 percent exits without moving ahead, while a
            // reading of 85 before the stop still moves ahead.
            if (progress >= 80) {
                lastRegistrationTime = DateUtils.getNowSeconds();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLanguage();
                        pageIndex += 1;
                        LogUtil.logInfo(logTag, "ContinueBindingDevice 09");
                        showPage(pageIndex);
                        // The delayed disconnectRunnable acts only if a firmware completion check
                        // is pending at that moment.
                        uiHandler.postDelayed(disconnectRunnable, 5000L);
                    }
                });
            }
            LogUtil.logInfo(logTag, "reg thread exiting. mStopThreadRegistration is " + stopRegistration);
        }
    }
}
