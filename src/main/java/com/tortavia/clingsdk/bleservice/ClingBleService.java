/*
 * An abstract Android service base that finds a BLE peripheral by its advertised name, holds one
 * GATT connection to it, and exchanges fixed-size packets over four write and four notify
 * characteristics of one service. Scan results from either the LeScanner or the legacy adapter
 * scan pass through onDeviceFound, which can call connectBleDevice; connectGattNow creates the
 * GATT client, and gattCallback drives discovery, the serialized notification-descriptor queue and
 * packet write completions. Disconnects and reconnects go through messages on eventHandler, so
 * onCreate must run before scheduleDisconnect or scheduleReconnect. Most connection state is
 * static and shared by every instance, and initialize must succeed before scans or connects can do
 * anything. A background loop started in onCreate keeps connection records in the database up to
 * date until onDestroy stops it.
 */
package com.tortavia.clingsdk.bleservice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.ble.BleDevice;
import app.ble.GattUuids;
import app.ble.DisconnectReasons;
import app.cling.sdk.ClingSdk;
import cling.db.DatabaseHelper;
import app.model2.AddressRecord;
import app.model2.TimedNote;
import app.model2.UserProfile;
import app.util.BleDisconnectDao;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DebugSwitch;
import app.util.DeviceState;
import app.util.DeviceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.clingsdk.devicemodel.SEND_PACKET_STATE;
import com.tortavia.clingsdk.util.ClingBaseService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses must supply onMtuChange, getLocationName, isWriteOnlyMode and onDisconnectRequested;
 * the empty protected and package methods further down are hooks that this class calls at fixed
 * points in the connection life cycle.
 */
public abstract class ClingBleService extends ClingBaseService {
    /**
     * Called by saveConnectionRecord after a connect is recorded and by recordError after the open
     * record is closed or updated.
     */
    public interface ConnectionCallback {
        void onConnectionChanged();
    }

    /**
     * Receives the milliseconds between writeCharacteristic stamping lastWriteTime and the
     * matching onCharacteristicWrite, only while DeviceState.measureWriteDelay is set.
     */
    public interface WriteDelayCallback {
        void onWriteDelay(double writeDelay);
    }

    static final private String TAG = ClingBleService.class.getSimpleName();
    /**
     * Extra log tags; onCreate enables TAG, regDebugTag and gattDebugTag, but not
     * callbackDebugTag.
     */
    final static protected String regDebugTag = ClingBleService.class.getSimpleName() + "_REGDBG";
    final static protected String gattDebugTag = ClingBleService.class.getSimpleName() + "_GATT";
    final static protected String callbackDebugTag = ClingBleService.class.getSimpleName() + "_BCB";

    /**
     * Intent actions sent through broadcastAction; in this class ACTION_GATT_CONNECTED goes out on
     * a connect, ACTION_GATT_DISCONNECTED from onBleDisconnected and
     * ACTION_GATT_CHARACTERISTIC_READY after the notification descriptors are written.
     */
    static public final String ACTION_GATT_CONNECTED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED";
    static public final String ACTION_GATT_DISCONNECTED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED";
    static public final String ACTION_GATT_SERVICES_DISCOVERED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED";
    static public final String ACTION_RX0_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE";
    static public final String ACTION_RX1_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE";
    static public final String ACTION_RX2_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE";
    static public final String ACTION_RX3_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE";
    static public final String EXTRA_DATA = "com.tortavia.cling.bleservice.ClingBleService.EXTRA_DATA";
    static public final String ACTION_CHARACTERISTIC_CHANGE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE";
    static public final String ACTION_GATT_CHARACTERISTIC_READY = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY";


    static protected boolean debugEnabled = false;
    /**
     * Sets both this class's static debug flag and the shared DebugSwitch in one call.
     */
    static public void enableDbg(boolean enable) {
        debugEnabled = enable;
        DebugSwitch.setEnabled(enable);
    }

    protected IBinder binder;

    /**
     * Created in onCreate on the looper of the thread running it; scheduleDisconnect and
     * scheduleReconnect dereference it without a null check.
     */
    static private Handler eventHandler = null;
    /**
     * These equal BluetoothProfile STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED and
     * STATE_DISCONNECTING (0 to 3), so they are compared directly with getConnectionState().
     */
    static public final int STATE_DISCONNECTED = 0;
    static public final int STATE_CONNECTING = 1;
    static public final int STATE_CONNECTED = 2;
    static public final int STATE_DISCONNECTING = 3;
    /**
     * Message codes for eventHandler: DISCONNECT runs disconnectBleDevice and RECONNECT runs
     * retryAfterDisconnect, so both run on the handler's thread rather than on the GATT callback
     * thread.
     */
    private final static int DISCONNECT = 2000;
    private final static int RECONNECT = 2001;


    /**
     * Bluetooth handles are static, filled lazily by initialize and scanWithLeScanner, and shared
     * by every instance of the service.
     */
    static protected BluetoothManager bluetoothManager = null;
    static protected BluetoothAdapter bluetoothAdapter = null;
    /**
     * The device last chosen by connectBleDevice; connectGattNow connects to it and
     * getConnectionState asks the system about it.
     */
    static protected BluetoothDevice connectingDevice = null;
    /**
     * deviceName is the name onDeviceFound compares scan names against to reconnect without a bind
     * match; stopDeviceLeScan and stopAutoConnecting clear it to stop that.
     */
    static protected String deviceAddress = null;
    static protected String deviceName = null;

    static protected BluetoothLeScanner bluetoothLeScanner = null;

    /**
     * Cached STATE_* value kept by this class; getConnectionState can replace it with the system's
     * own GATT state.
     */
    static protected int connectionState = STATE_DISCONNECTED;
    /**
     * Set when services are discovered and cleared in retryAfterDisconnect.
     */
    static protected boolean servicesReady = false;
    static protected boolean disconnecting = false;
    static protected BluetoothGattService matchedService = null;

    /**
     * The single GATT client; while it is non-null connectBleDevice will not open another, and
     * only closeGatt sets it back to null.
     */
    static protected BluetoothGatt bluetoothGatt = null;
    /**
     * Epoch seconds of the last recorded connect; recordError acts only while it is above its
     * threshold, and a call with startNewRecord zeroes it so later errors are not added until the
     * next connect.
     */
    public static long mLastConnectedTimestamp = 0;
    /**
     * Found by UUID in onServicesDiscovered; Rx ones get notifications, Tx ones are written by
     * writeTx0 to writeTx3.
     */
    static protected BluetoothGattCharacteristic rx0Characteristic = null;
    static protected BluetoothGattCharacteristic rx1Characteristic = null;
    static protected BluetoothGattCharacteristic rx2Characteristic = null;
    static protected BluetoothGattCharacteristic rx3Characteristic = null;
    static protected BluetoothGattCharacteristic tx0Characteristic = null;
    static protected BluetoothGattCharacteristic tx1Characteristic = null;
    static protected BluetoothGattCharacteristic tx2Characteristic = null;
    static protected BluetoothGattCharacteristic tx3Characteristic = null;
    /**
     * Set when all eight Tx and Rx characteristics were seen; onDescriptorWrite needs it before
     * signalling readiness.
     */
    static protected boolean allCharacteristicsFound = false;
    /**
     * Created lazily in connectBleDevice on the main looper of the activity or the service;
     * connect checks, GATT checks and low-power requests are posted on it.
     */
    static protected Handler mainHandler = null;
    /**
     * Created in onCreate; carries the scanTimeout that ends each scan period.
     */
    static private Handler scanHandler = null;

    /**
     * Payload size per write; mtuSize and maxWriteSize equal it, so bleSendPacketData sends
     * exactly 20 bytes taken after a two-byte channel prefix, and a full packet is 22 bytes.
     */
    protected final int chunkSize = 20;
    /**
     * Parsed once so setCharacteristicNotification can decide by UUID equality which
     * characteristics get a descriptor write.
     */
    public static final UUID UUID_RX0 = UUID.fromString(GattUuids.read0Char);
    public static final UUID UUID_RX1 = UUID.fromString(GattUuids.read1Char);
    public static final UUID UUID_RX2 = UUID.fromString(GattUuids.read2Char);
    public static final UUID UUID_RX3 = UUID.fromString(GattUuids.read3Char);
    public static final UUID UUID_TX0 = UUID.fromString(GattUuids.write0Char);
    public static final UUID UUID_TX1 = UUID.fromString(GattUuids.write1Char);
    public static final UUID UUID_TX2 = UUID.fromString(GattUuids.write2Char);
    public static final UUID UUID_TX3 = UUID.fromString(GattUuids.write3Char);

    protected final int mtuSize = chunkSize;
    protected final int maxWriteSize = chunkSize;
    protected final int writeTimeout = 15000;

    /**
     * Counts successful descriptor writes since the last discovery; at four, with every
     * characteristic found, readiness is broadcast and the count restarts at zero.
     */
    static protected int notifyCount = 0;
    /**
     * Download flags; isDownloading reads the first two, which changes how writeTx2 writes and
     * blocks low-power priority requests.
     */
    static protected boolean firmwareDownloading = false;
    static protected boolean fileDownloading = false;
    static protected boolean ephemerisDownloading = false;

    static ArrayList pendingList = new ArrayList();
    /**
     * FIFO of raw packets; index 0 is the packet being written and leaves the list on a write
     * callback, on the third failed write, or when bleSendPacketData refuses it. Every connection
     * state change clears it.
     */
    static ArrayList packetQueue = new ArrayList();
    /**
     * Reusable send buffer and status for the head packet; onCharacteristicWrite sets its sent
     * flag and packetSentConfirmed consumes it.
     */
    static private SEND_PACKET_STATE currentPacketState = null;


    static protected Handler reconnectHandler = null;
    static private Boolean connectedFlag = false;
    /**
     * Millisecond stamp of the last characteristic write, taken only while write-delay measuring
     * is on.
     */
    static private long lastWriteTime = 0;
    static private WriteDelayCallback serviceCallback = null;
    static private ConnectionCallback connectionCallback = null;
    /**
     * Counts writeTx2 calls; starting at 1, during write-only downloads writes 1, 2 and 3 go
     * without response, write 4 waits for a response (4 % 4 == 0), then 5 to 7 without, 8 with,
     * and so on.
     */
    static private long writeCounter = 1;
    /**
     * Ends the background loop from onCreate; the loop checks it once per period after pausing.
     */
    static private boolean threadStopped = false;
    /**
     * Set by beginReconnect and cleared by endReconnect; the background loop uses it with
     * lastReconnectCheck to decide when to call endReconnect.
     */
    static protected boolean reconnecting = false;
    static private boolean needsInitThread = false;
    /**
     * Devices seen by scans or bonding, created in onCreate; code that walks it synchronizes on
     * the list.
     */
    static public ArrayList<BleDevice> mFoundDeviceInfo = null;
    static protected long lastDiscoveryTime = 0;
    static protected boolean writeOnlyMode = false;
    static protected int disconnectCount = 0;
    static private boolean serviceStarted = false;
    /**
     * Set true by startReconnecting; while true, each scanTimeout restarts the scan instead of
     * stopping it. Its object is also the monitor for both.
     */
    static protected Boolean scanRunning = false;

    static private Runnable scanRunnable = null;
    /**
     * Monitor object shared by connectBleDevice, disconnectBleDevice and onConnectionStateChange
     * so connection changes do not interleave; it is never reassigned.
     */
    static private Boolean connectLock = false;
    static private Runnable discoverCancelRunnable = null;
    static private Runnable connectCheckRunnable = null;
    static private Runnable unusedRunnable = null;
    /**
     * Counts high-priority re-requests in onConnectionUpdated; capped at three and reset once the
     * interval is accepted.
     */
    static private int highPriorityRetries = 0;
    /**
     * Pending ten-second check posted by postGattCheck; null when none is pending, which keeps it
     * to one at a time.
     */
    static private Runnable gattCheckRunnable = null;
    /**
     * lowPowerRequested marks an outstanding delayed low-power request held in lowPowerRunnable;
     * requestHighPriority and connectBleDevice cancel it.
     */
    static private boolean lowPowerRequested = false;
    static private Runnable lowPowerRunnable = null;
    /**
     * Last priority that requestConnectionPriority got accepted; onConnectionUpdated only insists
     * on short intervals while it is HIGH.
     */
    static private int connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
    static private int directDisconnectCount = 0;

    static private ScanCallback scanCallback = null;
    /**
     * Counts writeTx2 calls made during downloads; it is only logged.
     */
    static protected int txCounter = 0;
    /**
     * True from scanLeDevice until stopLeScanDevice really stops the scan; while true scanLeDevice
     * will not start another.
     */
    public static boolean mScanning = false;
    /**
     * Incremented on each scan start and decremented on each stop; scanLeDevice stops a scan first
     * when it is above zero.
     */
    private static int scanCount = 0;

    /**
     * Called from onMtuChanged only when the MTU change succeeded.
     */
    protected abstract void onMtuChange(int mtu);

    /**
     * resolveLocation calls this and ignores its result, returning the abbreviated address stored
     * in preferences instead.
     */
    protected abstract String getLocationName(double latitude, double longitude);

    /**
     * Read by writeTx2 during downloads to choose write-without-response for most writes.
     */
    protected abstract boolean isWriteOnlyMode();

    /**
     * Rises with each connectGatt and falls with each closeGatt; logConnectionCount logs it as an
     * error outside 0 to 6.
     */
    private int connectCount = 0;

    /**
     * Coordinates passed to the last location lookup, seeded from preferences in onCreate;
     * resolveLocation compares new ones against them.
     */
    private double lastLatitude = 0;
    private double lastLongitude = 0;

    /**
     * When set, broadcasts go through this activity and connects run on its UI thread; onBind and
     * onUnbind clear it.
     */
    private Activity activity;//registering activity broadcast

    private BluetoothGatt previousGatt = null;
    /**
     * Incremented on each connected callback and decremented in retryAfterDisconnect; a value
     * above one is logged as an error.
     */
    private int connectTimes = 0;
    private final int writeLimit = 10000000;

    public static BluetoothDevice getmConnectDevice() {
        return connectingDevice;
    }

    /**
     * Called by disconnectBleDevice only while the system reports the link connected, before
     * disconnectGatt runs.
     */
    abstract void onDisconnectRequested();

    /**
     * Local teardown after a disconnect, called from retryAfterDisconnect: it empties both queues,
     * clears the connected fields of DeviceState, sets the state, broadcasts, cancels pending
     * checks, runs the cleanup hook and finally closes the GATT client.
     */
    private void onBleDisconnected() {
        LogUtil.logInfo(regDebugTag, "onClingBleDisconnected, mstrTriedToConnectDeviceName: " + deviceName
                + ", clingid: " + DeviceState.getInstance().hardwareVersion);
        // Drops descriptor writes meant for the old link so none is sent on the next connection.
        descriptorQueue.clear();

        if (packetQueue != null) {
            packetQueue.clear();
        }

        DeviceState.getInstance().statusText = null;
        DeviceState.getInstance().hasData = false;
        DeviceState.getInstance().connectedDeviceInfo = null;
        connectionState = STATE_DISCONNECTED;

        LogUtil.logDebug(TAG, "onClingBleDisconnected: Disconnected from GATT server.");
        broadcastAction(ACTION_GATT_DISCONNECTED);
        if (mainHandler != null) {
            if (discoverCancelRunnable != null) {
                mainHandler.removeCallbacks(discoverCancelRunnable);
                discoverCancelRunnable = null;
            }
            if (connectCheckRunnable != null) {
                mainHandler.removeCallbacks(connectCheckRunnable);
                connectCheckRunnable = null;
            }
        }
        // onDisconnectCleanup runs while bluetoothGatt is still set; closeGatt nulls it right
        // after.
        onDisconnectCleanup();
        closeGatt();
        LogUtil.logDebug(TAG, "onClingBleDisconnected: closeGatt().");
        LogUtil.logInfo(regDebugTag, "onClingBleDisconnected exit, mstrTriedToConnectDeviceName: " + deviceName
                + ", clingid: " + DeviceState.getInstance().hardwareVersion);
    }

    /**
     * Arms the 15-second descriptorTimeout before writing, so a write that never calls back ends
     * in a scheduled disconnect; onDescriptorWrite removes it. Needs descriptorHandler from
     * onCreate and a non-null bluetoothGatt, and returns false for a null descriptor.
     */
    private boolean writeDescriptorNow(BluetoothGattDescriptor desc) {
        boolean isWriting = false;

        if (desc != null) {
            LogUtil.logInfo(TAG, "perfrom writing descriptor: " + desc.getCharacteristic().getUuid());
            descriptorHandler.postDelayed(descriptorTimeout, 15000);
            isWriting = bluetoothGatt.writeDescriptor(desc);
        }

        return isWriting;
    }

    /**
     * Zero to six open clients count as normal and are logged as info; anything else, including a
     * negative count, is logged as an error.
     */
    private void logConnectionCount() {
        if (connectCount >= 0 && connectCount <= 6) {
            LogUtil.logInfo(TAG, "BTGATT connected num: " + connectCount);
        } else {
            LogUtil.logError(TAG, "BTGATT connected num: " + connectCount);
        }
    }

    //create scan callback
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results from the legacy adapter scan go through the same filter as LeScanner
            // results.
            onDeviceFound(device, rssi, scanRecord);
        }
    };

    /**
     * DisconnectReasons.describe turns the GATT status into readable text for the log only.
     */
    private void logDisconnectReason(int errorCode) {
        String reason = DisconnectReasons.describe(errorCode);
        LogUtil.logInfo(TAG, "disconnect reason: " + reason);
    }

    /**
     * Decides whether a scan result is a wanted device and whether to connect to it; the name
     * comes from the system, or from the advertised local name when the system has none.
     */
    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String devName = device.getName();
        if (devName == null) {
            AdvDataParser.ParsedAdvData advdata = AdvDataParser.parseAdvData(scanRecord);
            if (advdata != null) {
                devName = advdata.getLocalName();
            }
        }

        // On phone model ids up to 26 a result without a name, or with one shorter than five
        // characters, is ignored, which also keeps the name non-null for the keyword loop below.
        if (DisplayUtils.getPhoneModelId() <= 26) {
            if (devName == null || devName.length() < 5) {
                return;
            }
        }
        onDeviceNameFound(devName);
        String deviceNamePrefix = DisplayUtils.getDeviceNamePrefix();

        boolean isABC = false;
        // On model id 26 the name matches if it contains any of keywords 1 to 25 followed by a
        // space, except that keyword 1 counts only when keyword 10 plus a space is absent; for
        // example keyword 3 plus a space is enough on its own.
        if (DisplayUtils.getPhoneModelId() == 26) {
            for (int i = 1; i < 26; i++) {
                String key = DisplayUtils.getDeviceNameKeyword(i);
                if (devName.contains(key + " ")) {
                    if (i == 1) {
                        if (!devName.contains(DisplayUtils.getDeviceNameKeyword(10) + " ")) {
                            isABC = true;
                            break;
                        }
                    } else {
                        isABC = true;
                        break;
                    }
                }
            }
        }

        boolean isClingB = false;
        // Otherwise the name must contain the configured prefix; on model id 1 a name that also
        // contains keyword 10 plus a space is rejected.
        if (!TextUtils.isEmpty(deviceNamePrefix)) {
            if (devName != null && devName.contains(deviceNamePrefix)) {
                LogUtil.logInfo(TAG, "found device: " + devName);

                if (DisplayUtils.getPhoneModelId() == 1) {
                    if (!devName.contains(DisplayUtils.getDeviceNameKeyword(10) + " ")) {
                        isClingB = true;
                    }
                } else {
                    isClingB = true;
                }
            }
        }

        // Model id 27 accepts every scan result without any name check.
        if (DisplayUtils.getPhoneModelId() == 27) {
            isABC = true;
        }

        // A match is added to the found list or has its rssi updated; it is then connected when it
        // carries the bound id, or when its name equals the remembered deviceName.
        // connectBleDevice returns early while connecting or connected, so repeated results do not
        // start a second connect.
        if (isABC || isClingB) {
            addFoundDevice(device, rssi, scanRecord);

            onDeviceAdded();

            if (isBoundFound(device, scanRecord)) {
                // pendingId takes the advertised local name when the scan record parses, which can
                // differ from the system name.
                DeviceState.getInstance().pendingId = resolveDeviceName(device, scanRecord);
                connectBleDevice(device.getAddress());
            } else {
                if (!TextUtils.isEmpty(deviceName)) {
                    if (deviceName.equals(devName)) {
                        startReconnectThread();
                        DeviceState.getInstance().pendingId = resolveDeviceName(device, scanRecord);
                        connectBleDevice(device.getAddress());
                    }
                }

            }
        }


    }

    /**
     * Starts a balanced-mode scan with one empty filter, so every advertiser is reported and all
     * filtering is left to onDeviceFound; exceptions are only printed.
     */
    private void scanWithLeScanner() {
        try {
            if (VersionUtil.isBleScanSupported()) {
                // The manager is fetched only when neither handle exists yet; the adapter is
                // refreshed from it each time.
                if (bluetoothAdapter == null && bluetoothManager == null) {
                    bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                }
                if (bluetoothManager != null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
                if (bluetoothAdapter != null) {
                    // stopLeScanDevice sets the scanner to null, so each new scan fetches it again
                    // from the adapter.
                    if (bluetoothLeScanner == null) {
                        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (bluetoothLeScanner != null) {

                        List<ScanFilter> filters = new ArrayList<>();
                        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                        LogUtil.logInfo(TAG, "scan for cling service " + GattUuids.watchService);
                        ScanFilter scanFilter = new ScanFilter.Builder().build();
                        filters.add(scanFilter);
                        // stopLeScanDevice stops with the current scanCallback, so the same
                        // instance has to be the one passed to startScan.
                        if (scanCallback == null) {
                            createScanCallback();
                        }
                        bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
                        scanCount++;
                        LogUtil.logInfo(TAG, "BluetoothLeScanner scan times: " + scanCount);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same answer as VersionUtil.isBleScanSupported; it picks the LeScanner path over the legacy
     * adapter scan.
     */
    private boolean isLeScannerSupported() {
        if (VersionUtil.isBleScanSupported()) {
            return true;
        }
        return false;
    }

    /**
     * Replaces scanCallback on every call where the LeScanner API is supported; initialize calls
     * it directly, scanWithLeScanner only when none exists.
     */
    private void createScanCallback() {
        if (isLeScannerSupported()) {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    LogUtil.logInfo(TAG, "onBatchScanResults: " + results);
                    if (VersionUtil.isBleScanSupported()) {
                        if (results != null && results.size() > 0) {
                            for (ScanResult result : results) {
                                onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    LogUtil.logInfo(TAG, "scan error code " + errorCode);
                    // When the system reports a scan already running, restartScan stops it, pauses
                    // a second and starts a new 120-second scan.
                    if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                        restartScan();
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (VersionUtil.isBleScanSupported()) {
                        if (result != null && result.getScanRecord() != null) {
                            LogUtil.logInfo(TAG, "sacnner result " + result.getScanRecord().getDeviceName());
                        }
                        // Each single result is passed to onDeviceFound with its raw scan record
                        // bytes.
                        onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }
            };
        }
    }

    /**
     * Sends the action through the registered activity when there is one, otherwise through the
     * service context; send failures are only printed.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        try {
            if (this.activity != null) {
                this.activity.sendBroadcast(intent);
            } else {
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The one open connection record, reused across connects: start is set on connect, end and
     * comma-joined error codes on errors and disconnects.
     */
    private TimedNote timestampRecord = null;
    /**
     * Seconds at service creation; used as the key for the connection record in the database.
     */
    private static long startTimestamp = 0;

    /**
     * Opens the record for a new connection, titled by pendingId, else deviceName, else the name
     * built from the bind id, with end 0 and no error text, then saves it and notifies the
     * connection callback.
     */
    private void saveConnectionRecord() {
        DeviceState state = DeviceState.getInstance();
        mLastConnectedTimestamp = DateUtils.getNowSeconds();

        if (timestampRecord == null) {
            timestampRecord = new TimedNote();
        }

        if (state.pendingId != null && state.pendingId.length() > 0) {
            timestampRecord.title = state.pendingId;
        } else {
            if (deviceName != null && deviceName.length() > 0) {
                timestampRecord.title = deviceName;
            } else {
                timestampRecord.title = buildDeviceName();
            }
        }

        timestampRecord.start = mLastConnectedTimestamp;
        timestampRecord.end = 0;
        timestampRecord.text = null;
        BleDisconnectDao.saveRecord(timestampRecord);
        if (connectionCallback != null) {
            connectionCallback.onConnectionChanged();
        }
    }

    /**
     * Returns null until a GATT client exists.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * FIFO of notification descriptors; the head is the write in flight, and the next one is only
     * written from onDescriptorWrite, because GATT accepts one outstanding descriptor write at a
     * time.
     */
    private Queue descriptorQueue = new LinkedList<BluetoothGattDescriptor>();
    private int pendingCount = 0;

    /**
     * Posts one ten-second check while a client exists; if the system then reports the device
     * disconnected the client is closed so that it cannot keep blocking new connects.
     * onConnectionStateChange cancels a pending check.
     */
    private void postGattCheck() {
        if (bluetoothGatt != null) {
            if (gattCheckRunnable == null) {
                gattCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logInfo(TAG, "mBluetoothGatt existing check timeout.");
                        mainHandler.removeCallbacks(gattCheckRunnable);
                        gattCheckRunnable = null;
                        if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                            LogUtil.logInfo(TAG, "Gatt is disconnected, close it first.");
                            closeGatt();
                        }
                    }
                };
                mainHandler.postDelayed(gattCheckRunnable, 10000);
                LogUtil.logInfo(TAG, "mBluetoothGatt is existing, posting timeout check.");
            }
        }
    }

    /**
     * Handles every GATT event for the client; each handler logs its entry and exit under
     * callbackDebugTag.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Consecutive failed characteristic writes: failures one and two resend the head packet,
        // and on the third the counter resets and the head is dropped as if it had been sent.
        private int writeErrorCount = 0;
        private final int packetLength = 20;


        // Clears queued packets and disconnect counters first, then under connectLock cancels
        // pending checks and handles the new state.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onConnectionStateChange");
            String intentAction;
            LogUtil.logInfo(TAG, String.format("onConnectionStateChange() Entered 0, status = %d, newstate= %d", status, newState));

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
            } else {
                intentAction = ACTION_GATT_DISCONNECTED;
                logDisconnectReason(status);
            }

            if (packetQueue != null) {
                packetQueue.clear();
            }

            disconnectCount = 0;
            directDisconnectCount = 0;

            synchronized (connectLock) {
                try {
                    currentPacketState = null;
                    DeviceState devstate = DeviceState.getInstance();
                    if (mainHandler != null) {
                        if (connectCheckRunnable != null) {
                            mainHandler.removeCallbacks(connectCheckRunnable);
                            connectCheckRunnable = null;
                        }
                        if (gattCheckRunnable != null) {
                            mainHandler.removeCallbacks(gattCheckRunnable);
                            gattCheckRunnable = null;
                        }
                    }

                    // A disconnect is handled before status is looked at, so a disconnect with any
                    // status goes the RECONNECT way. The callback's gatt is adopted when none is
                    // held, so closeGatt can close it.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (bluetoothGatt == null) {
                            bluetoothGatt = gatt;
                        }
                        LogUtil.logInfo(gattDebugTag, "10. mBluetoothGatt(STATE_DISCONNECTED):" + bluetoothGatt);

                        scheduleReconnect();

                        // A GATT_FAILURE status or status 22 on disconnect also calls the
                        // onConnectionError hook.
                        if (status == BluetoothGatt.GATT_FAILURE || status == 22) {
                            onConnectionError(status);
                        }
                    }
                    else if (status != BluetoothGatt.GATT_SUCCESS) {
                        // A failed status without a disconnect adds the code to the open record
                        // and sends DISCONNECT to eventHandler.
                        LogUtil.logInfo(TAG, "status not success, gatt disconnecting");
                        recordError(status, false);
                        scheduleDisconnect();
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // On a successful connect the callback's client is adopted when none is
                        // held, the reconnect record update starts on its own thread, and the
                        // state is set before the broadcast so listeners see STATE_CONNECTED.
                        if (bluetoothGatt == null) {
                            bluetoothGatt = gatt;
                        }
                        LogUtil.logInfo(gattDebugTag, "20. mBluetoothGatt(STATE_CONNECTED):" + bluetoothGatt);

                        startReconnectThread();

                        connectTimes++;
                        LogUtil.logInfo(TAG, "connect times = " + connectTimes);

                        if (connectTimes > 1) {
                            LogUtil.logError(TAG, "connect times larger than 1, = " + connectTimes);
                        }

                        connectionState = STATE_CONNECTED;
                        broadcastAction(intentAction);
                        // Discovery results arrive in onServicesDiscovered, which finds the
                        // characteristics and queues the notification writes.
                        boolean ret = bluetoothGatt.discoverServices();
                        LogUtil.logDebug(TAG, "Attempting to start service discovery:" + ret);

                        // The status text falls back to the remembered deviceName when the system
                        // reports no name.
                        String devName = gatt.getDevice().getName();
                        devstate.statusText = devName;
                        if (devName == null || devName.length() <= 0) {
                            devstate.statusText = deviceName;
                        }
                        devstate.hasData = true;

                        // The connection record is saved before the onGattReady hook, so the hook
                        // can rely on it.
                        saveConnectionRecord();
                        onGattReady();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onConnectionStateChange");
        }

        @Override
        public void onConnectionUpdated(final BluetoothGatt gatt, int interval, int latency, int timeout,
                                        int status) {
            // While HIGH priority is wanted, an interval above 60 triggers another high-priority
            // request, up to three times; for example four updates at 80 give three re-requests
            // and then the hook on the fourth.
            LogUtil.logInfo(TAG, "onConnectionUpdated: interval=%d, lantency=%d, timeout=%d, status=%d," +
                    " user priority: %d, retry: %d", interval, latency, timeout, status, connectionPriority, highPriorityRetries);
            if (connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                if (interval > 60 && highPriorityRetries < 3) {
                    highPriorityRetries++;
                    LogUtil.logInfo(TAG, "onConnectionUpdated try high priority: " +
                            "interval=%d, lantency=%d, retry: %d", interval, latency, timeout, status);
                    requestHighPriority();
                    return;
                }
            }
            highPriorityRetries = 0;
            onConnectionPriorityChanged();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onServicesDiscovered");
            LogUtil.logInfo(TAG, "ClingBleService onServicesDiscovered");
            if (discoverCancelRunnable != null) {
                LogUtil.logInfo(TAG, "onServicesDiscovered: remove cancel discover callback");
                mainHandler.removeCallbacks(discoverCancelRunnable);
                discoverCancelRunnable = null;
            }
            LogUtil.logInfo(TAG, "onServicesDiscovered: status=" + status);
            // Discovery that arrives after a disconnect started is ignored.
            if (connectionState == STATE_DISCONNECTING || connectionState == STATE_DISCONNECTED) {
                LogUtil.logInfo(gattDebugTag, "onServicesDiscovered: status=" + status + ", already disconnecting or disconnected");
                return;
            }

            // Scanning is no longer needed once services are reported.
            stopLeScanDevice();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.logInfo(TAG, "onServicesDiscovered: check gatt now");
                connectedFlag = false;
                if (gatt != null) {
                    if (bluetoothGatt == null) {
                        bluetoothGatt = gatt;
                    }
                    LogUtil.logInfo(gattDebugTag, "30. mBluetoothGatt(onServicesDiscovered):" + bluetoothGatt);
                    // The device's MAC address is also kept upper-cased in DeviceState.
                    deviceAddress = gatt.getDevice().getAddress();
                    DeviceState.getInstance().macAddress = deviceAddress.toUpperCase();
                }

                servicesReady = true;
                connectionState = STATE_CONNECTED;
                lastDiscoveryTime = DateUtils.getNowSeconds();

                notifyCount = 0;

                LogUtil.logInfo(TAG, "onServicesDiscovered: check services now");
        /* Loops through available GATT Services */
                List<BluetoothGattService> gattServices = gatt.getServices();
                if (gattServices != null) {
                    LogUtil.logInfo(TAG, "onServicesDiscovered: got services: " + gattServices.size());
                    // A device reporting no services is disconnected at once.
                    if (gattServices.size() <= 0) {
                        LogUtil.logInfo(TAG, "onServicesDiscovered got NONE service, disconnect now");
                        scheduleDisconnect();
                        return;
                    }
                }
                for (BluetoothGattService gattService : gattServices) {
                    LogUtil.logInfo(TAG, String.format("service UUID: %s", gattService.getUuid().toString()));

                    // Only the service whose UUID string equals GattUuids.watchService, ignoring
                    // case, is examined.
                    if (gattService.getUuid().toString().compareToIgnoreCase(GattUuids.watchService) == 0) {
                        LogUtil.logInfo(TAG, String.format("MATCHING service UUID."));

                        matchedService = gattService;

                        // Bits 0 to 3 mark Tx0 to Tx3 and bits 4 to 7 mark Rx0 to Rx3; all eight
                        // give 0xff, and, for example, a missing Rx3 leaves 0x7f and readiness is
                        // never signalled.
                        int foundMask = 0x0000;
                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            boolean isNotify = false;


                            LogUtil.logInfo(TAG, String.format("Found characteristic %s, property=0x%x, permission=0x%x",
                                    gattCharacteristic.getUuid().toString(),
                                    gattCharacteristic.getProperties(),
                                    gattCharacteristic.getPermissions()));
                            if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write0Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Tx0 characteristic."));
                                tx0Characteristic = gattCharacteristic;
                                foundMask |= 0x0001;
                                // Tx characteristics start with the acknowledged write type;
                                // writeTx2 may switch its own later.
                                tx0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write1Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Tx1 characteristic."));
                                tx1Characteristic = gattCharacteristic;
                                foundMask |= 0x0002;
                                tx1Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write2Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Tx2 characteristic."));
                                tx2Characteristic = gattCharacteristic;
                                foundMask |= 0x0004;
                                tx2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write3Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Tx3 characteristic."));
                                tx3Characteristic = gattCharacteristic;
                                foundMask |= 0x0008;
                                tx3Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.read0Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Rx0 characteristic."));
                                rx0Characteristic = gattCharacteristic;
                                foundMask |= 0x0010;
                                isNotify = true;
                            } else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.read1Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Rx1 characteristic."));
                                rx1Characteristic = gattCharacteristic;
                                foundMask |= 0x0020;
                                isNotify = true;
                            } else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.read2Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Rx2 characteristic."));
                                rx2Characteristic = gattCharacteristic;
                                foundMask |= 0x0040;
                                isNotify = true;
                            } else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.read3Char) == 0) {
                                LogUtil.logInfo(TAG, String.format("Found Rx3 characteristic."));
                                rx3Characteristic = gattCharacteristic;
                                foundMask |= 0x0080;
                                isNotify = true;
                            } else {
                                isNotify = true;
                            }
                            int charaProp = gattCharacteristic.getProperties();
                            LogUtil.logInfo(TAG, String.format("char[%s] prop:0x%x",
                                    gattCharacteristic.getUuid().toString(), charaProp));

                            // Called for every characteristic of the service; Tx ones get only the
                            // local flag set to false, and only Rx ones have a descriptor write
                            // queued.
                            setCharacteristicNotification(gattCharacteristic, isNotify);

                            // The comparison with the PROPERTY_NOTIFY bit only chooses the log
                            // message and changes nothing.
                            if (isNotify == ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                                LogUtil.logInfo(TAG, "Notification flag matching");
                            } else {
                                LogUtil.logVerbose(TAG, String.format("Notification flag NOT matching, char: %s, charaProp=0x%x",
                                        gattCharacteristic.getUuid().toString(),
                                        charaProp));
                            }

                        }

                        if ((foundMask & 0xff) == 0xff) {
                            LogUtil.logInfo(TAG, "Characteristic all discovered!");
                            allCharacteristicsFound = true;
                        }
                    }
                }
                // Any packet state left from before discovery is dropped.
                currentPacketState = null;
            } else {
                // A failed discovery adds the status to the open record and disconnects.
                LogUtil.logWarning(TAG, "onServicesDiscovered() restart adapter now. +++++++Received status++++++" + status);
                recordError(status, false);
                scheduleDisconnect();
            }
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onServicesDiscovered");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onDescriptorRead");
            LogUtil.logInfo(TAG, String.format("onDescriptorRead() descriptor[%s] status = %d", descriptor.getUuid().toString(), status));
            super.onDescriptorRead(gatt, descriptor, status);
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onDescriptorWrite");
            LogUtil.logInfo(TAG, String.format("onDescriptorWrite() descriptor[%s] status = %d", descriptor.getCharacteristic().getUuid().toString(), status));
            super.onDescriptorWrite(gatt, descriptor, status);

            // The timeout armed in writeDescriptorNow is cancelled whatever the status.
            descriptorHandler.removeCallbacks(descriptorTimeout);
            Queue queue = descriptorQueue;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On success the finished head leaves the queue and the next waiting descriptor is
                // written.
                queue.remove();

                if (descriptorQueue.size() > 0) {
                    writeDescriptorNow((BluetoothGattDescriptor) descriptorQueue.element());
                }

                notifyCount++;
                // For example Rx0 to Rx3 succeeding gives four callbacks; the fourth, with every
                // characteristic found, broadcasts readiness, calls onCharacteristicReady and
                // resets the count.
                if (allCharacteristicsFound && notifyCount >= 4) {
                    notifyCount = 0;
                    broadcastAction(ACTION_GATT_CHARACTERISTIC_READY);
                    onCharacteristicReady();
                }
            } else {
                if (queue.size() > 0) {
                    // On failure the head is dropped and notification is re-enabled for its
                    // characteristic. That appends a fresh descriptor write at the tail; if other
                    // entries were waiting, the new head is written here.
                    BluetoothGattDescriptor desc = (BluetoothGattDescriptor) descriptorQueue.poll();
                    boolean othersQueued = descriptorQueue.size() > 0;
                    BluetoothGattCharacteristic charUUID = desc.getCharacteristic();
                    // When nothing else was waiting, the re-added descriptor is the queue's only
                    // entry, so writeGattDescriptor writes it at once.
                    setCharacteristicNotification(charUUID, true);
                    if (othersQueued) {
                        writeDescriptorNow((BluetoothGattDescriptor) descriptorQueue.element());
                    }
                }
            }

            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onDescriptorWrite");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful reads reach onCharacteristicData.
                onCharacteristicData(gatt, characteristic, status);
            }
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onCharacteristicWrite");
            try {
                LogUtil.logInfo(TAG, "onCharacteristicWrite(): " + status);

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    //if pkt write failed, try to write some times.
                    writeErrorCount++;
                    recordError(status, false);
                    if (writeErrorCount < 3) {
                        bleSendNextPacket();
                        return;
                    }
                }
                writeErrorCount = 0;
                // The written head leaves the queue; the next queued packet is not written here
                // but on the next bleSendNextPacket call.
                if (packetQueue != null && packetQueue.size() > 0) {
                    packetQueue.remove(0);
                }

                if ((DeviceState.getInstance()).measureWriteDelay && serviceCallback != null) {
                    double writeDelay = DateUtils.getNowMillis() - lastWriteTime;
                    serviceCallback.onWriteDelay(writeDelay);
                }

                if (currentPacketState != null) {
                    // packetSentConfirmed reads this flag to learn that the write finished.
                    currentPacketState.sent = true;
                }
            } catch (AssertionError e) {
                // An AssertionError while handling the write schedules a disconnect.
                LogUtil.logError(TAG, "onCharacteristicWrite() error:%d", status);
                scheduleDisconnect();
            }

            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onCharacteristicWrite");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onCharacteristicChanged");
            LogUtil.logInfo(TAG, "onCharacteristicChanged() entered.");
            // Notifications go through the read path with a success status, so reads and
            // notifications reach the same onCharacteristicData hook.
            onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onCharacteristicChanged");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onReadRemoteRssi");
            LogUtil.logInfo(TAG, String.format("onReadRemoteRssi() status = %d", status));
            super.onReadRemoteRssi(gatt, rssi, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Updates the rssi of the found-list entry for the connecting device, if it is in
                // the list.
                if (isDeviceFound(connectingDevice)) {
                    findFoundInfo(connectingDevice).setRssi(rssi);
                }
            }
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onReadRemoteRssi");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onDescriptorRead");
            LogUtil.logInfo(TAG, String.format("onReliableWriteCompleted() status = %d", status));
            super.onReliableWriteCompleted(gatt, status);
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onDescriptorRead");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogUtil.logInfo(callbackDebugTag, "BTCB: entered onMtuChanged");
            LogUtil.logInfo(TAG, "onMtuChanged: mtu=%d, status=%d", mtu, status);
            super.onMtuChanged(gatt, mtu, status);
            LogUtil.logInfo(callbackDebugTag, "BTCB: exit onMtuChanged");
            // Subclasses are told about the new MTU only when the change succeeded.
            if (status == BluetoothGatt.GATT_SUCCESS){
                onMtuChange(mtu);
            }
        }

    };

    /**
     * Lets connectGattNow run on the activity's UI thread through runOnUiThread.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connectGattNow();
        }
    };

    /**
     * Opens the GATT client to connectingDevice, using the activity as context when one is
     * registered; it does nothing without a device.
     */
    private void connectGattNow() {
        LogUtil.logInfo(TAG, "connect device handler");

        if (connectingDevice == null) {
            return;
        }

        Context context = this;
        if (activity != null) {
            context = activity;
        }

        if (bluetoothAdapter != null) {
            // Classic device discovery is cancelled before connecting.
            bluetoothAdapter.cancelDiscovery();
        }

        // Only one gatt object is kept. If one exists it is disconnected and nothing is created; a
        // new connect must follow closeGatt.
        if (bluetoothGatt != null) {
            disconnectGatt();
            return;
        } else {
            if (VersionUtil.isTransportLeSupported()) {
                // autoConnect is false, so a direct connect is attempted; the LE transport is
                // requested where the platform supports it.
                bluetoothGatt = connectingDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = connectingDevice.connectGatt(context, false, gattCallback);
            }
            connectionState = STATE_CONNECTING;
            LogUtil.logInfo(gattDebugTag, "40. mBluetoothGatt(directConnectDevice):" + bluetoothGatt);
        }

        // Reached only when a new client was created, so the count and the ten-second check follow
        // each real connectGatt.
        connectCount++;
        logConnectionCount();
        postGattCheck();
    }

    /**
     * Disconnects and closes the client under its own lock, clears the reference and lowers the
     * open-client count; exceptions are only printed.
     */
    protected void closeGatt() {
        try {
            LogUtil.logInfo(TAG, "closeGatt() now");
            if (bluetoothGatt == null) {
                return;
            }
            LogUtil.logInfo(gattDebugTag, "60. mBluetoothGatt(closeGatt):" + bluetoothGatt);
            synchronized (bluetoothGatt) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
                connectCount--;
                logConnectionCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook called once onConnectionUpdated stops retrying, and by the low-power runnable when it
     * sends no request.
     */
    protected void onConnectionPriorityChanged() {

    }

    /**
     * Hook called from a disconnect callback whose status is GATT_FAILURE or 22.
     */
    void onConnectionError(int errorcode) {

    }

    /**
     * Hook called after four successful descriptor writes once every characteristic was found.
     */
    void onCharacteristicReady(){

    }

    /**
     * Hook called after a successful connect, once discovery was started and the record saved.
     */
    void onGattReady() {

    }

    /**
     * Hook called during onBleDisconnected while bluetoothGatt is still set.
     */
    void onDisconnectCleanup() {

    }

    /**
     * Hook called after each matching scan result is added to or updated in the found list.
     */
    protected void onDeviceAdded() {

    }

    /**
     * Hook that receives every successful read and every notification.
     */
    protected void onCharacteristicData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    /**
     * Seconds compared with the configured tto in the background loop; moving it into the future
     * postpones endReconnect.
     */
    private static long lastReconnectCheck = 0;

    /**
     * Splits the record keyed by startTimestamp at today's start: if it began earlier, its
     * duration up to midnight is inserted, then it is inserted again starting at midnight with
     * zero duration and the current location. For example a start at midnight minus 3600 gives a
     * 3600-second part.
     */
    private void updateRecordInDb() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        AddressRecord rec = db.getConnectionRecord(startTimestamp);
        if (rec != null) {
            ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
            long duration = DateUtils.getTodayBeginSeconds();
            if (rec.timeStamp < duration) {
                rec.duration = duration - rec.timeStamp;
                db.insertConnectionRecord(db.getWritableDatabase(), rec);

                rec.lat = prefs.getLastUserLatitude();
                rec.lng = prefs.getLastUserLongitude();
                rec.address = resolveLocation(rec.lat, rec.lng, true);
                rec.timeStamp = duration;
                rec.duration = 0;
                db.insertConnectionRecord(db.getWritableDatabase(), rec);
            }
        }
    }

    /**
     * Runs once per reconnecting period: it closes the duration of the record if that is marked
     * disconnected and publishes a new connected record built from the current location.
     */
    private void beginReconnect() {
        if (!reconnecting) {
            reconnecting = true;
            updateRecord(false, true);
            lastReconnectCheck = DateUtils.getNowSeconds();

            onRecordUpdated(buildRecord(true));
        }
    }

    /**
     * Runs beginReconnect off the calling thread, since it works with the database and the
     * location lookup.
     */
    private void startReconnectThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                beginReconnect();
            }
        }).start();
    }

    /**
     * The reverse of beginReconnect: it closes the duration of a connected record and publishes a
     * disconnected one.
     */
    private void endReconnect() {
        if (reconnecting) {
            reconnecting = false;
            updateRecord(true, true);

            onRecordUpdated(buildRecord(false));
        }
    }

    /**
     * New record stamped now with the last user location; when no pendingId is known a fixed
     * fallback id is used.
     */
    private AddressRecord buildRecord(boolean connected) {
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        AddressRecord rec = new AddressRecord();
        rec.timeStamp = DateUtils.getNowSeconds();
        rec.connected = connected;
        rec.lat = prefs.getLastUserLatitude();
        rec.lng = prefs.getLastUserLongitude();
        rec.address = resolveLocation(rec.lat, rec.lng, true);
        rec.clingId = DeviceState.getInstance().pendingId;
        if (rec.clingId == null) {
            rec.clingId = "Cling Device";
        }
        return rec;
    }

    /**
     * Updates the record keyed by startTimestamp only if its connected flag equals the argument;
     * the duration is now minus its start, for example 1600 minus 1000 gives 600. It fills a
     * missing address and publishes the record only when newTimestamp is set.
     */
    private void updateRecord(boolean connected, boolean newTimestamp) {
        DatabaseHelper db = DatabaseHelper.getInstance();
        AddressRecord rec = db.getConnectionRecord(startTimestamp);
        if (rec != null) {
            if (connected != rec.connected) {
                return;
            }

            if (TextUtils.isEmpty(rec.address)) {
                rec.address = resolveLocation(rec.lat, rec.lng, true);
            }
            long interval = DateUtils.getNowSeconds() - rec.timeStamp;

            rec.duration = interval;
            db.writeConnectionRecord(db.getWritableDatabase(), rec, false);
            DeviceState.getInstance().recordCreationTime = rec.timeStamp;
            if (newTimestamp) {
                onRecordUpdated(rec);
            }
        }
    }

    /**
     * Does nothing until the sensor is ready; otherwise it stops the scan, pauses a second and
     * starts an unforced 120-second scan.
     */
    protected void restartScan() {
        if (!DeviceState.getInstance().sensorReady) {
            return;
        }
        LogUtil.logInfo(TAG, "restartBluetoothScan() entered");
        stopLeScanDevice();
        pause(1000);
        scanLeDevice(120000);
        LogUtil.logInfo(TAG, "restartBluetoothScan() exited");
    }

    /**
     * Without the Bluetooth permission a toast is shown and nothing else happens; otherwise bonded
     * devices are examined only when a name prefix is configured.
     */
    protected void loadBondedDevices() {
        LogUtil.logInfo(TAG, "updateBondedDeviceList is in");
        if (VersionUtil.needsBluetoothPermission() && !PermissionUtil.hasBluetoothPermissions(this)) {
            Toast.makeText(this, R.string.permission_BlueTooth_ungranted, Toast.LENGTH_SHORT).show();
            return;
        }
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices != null && pairedDevices.size() > 0) {
                String nameBase = DisplayUtils.getDeviceNamePrefix();
                if (nameBase == null || nameBase.length() <= 0) {
                    return;
                }

                LogUtil.logInfo(TAG, "found bonded device");

                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    LogUtil.logInfo(TAG, "bonded device: " + device.getName());
                    String devName = device.getName();
                    LogUtil.logInfo(TAG, "got paired device: " + devName);
                    String pairedDeviceName = devName;
                    // A bonded device carrying the bound id is connected at once, so initialize
                    // and every scanLeDevice can start a connection from here.
                    if (isBoundDevice(pairedDeviceName) && bluetoothManager != null) {
                        LogUtil.logInfo(TAG, "connecting paired device: " + pairedDeviceName);
                        String addr = device.getAddress();
                        if (!TextUtils.isEmpty(addr)) {
                            connectBleDevice(addr);
                        }
                    }
                    // Each named bonded device has its address saved under its name; those
                    // starting with the prefix also join the found list with rssi 0.
                    if (devName != null && devName.length() > 0) {
                        ClingSharedPreferenceUtil.getInstance().saveBleDeviceAddress(devName, device.getAddress());
                        if (devName.startsWith(nameBase)) {
                            addFoundDevice(device, 0, null);
                        }
                    }
                }
            }
            else if (pairedDevices == null){
                LogUtil.logInfo(TAG, "setBleDev == null");
            }
            else if (pairedDevices.size() == 0){
                LogUtil.logInfo(TAG, "setBleDev.size() == 0");
            }
        }
    }

    // Fires when a scan period ends: restarts the scan while reconnecting, else stops it
    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            if (scanHandler != null && scanTimeout != null) {
                scanHandler.removeCallbacks(scanTimeout);
            }
            // While scanRunning is true, scanning continues in 120-second cycles until
            // stopLeScanDevice runs from another path.
            synchronized (scanRunning) {
                LogUtil.logInfo(TAG, "restart bt scan: " + scanRunning);
                if (scanRunning) {
                    restartScan();
                } else {
                    stopLeScanDevice();
                }
            }
        }
    };

    private Runnable rescanRunnable = new Runnable() {
        @Override
        public void run() {
            startLeScanNow();
        }
    };

    /**
     * Starts a scan through the LeScanner API when supported, otherwise through the legacy adapter
     * scan; without an adapter nothing happens.
     */
    void startLeScanNow() {
        if (bluetoothAdapter != null) {
            if (isLeScannerSupported()) {
                scanWithLeScanner();
            } else {
                bluetoothAdapter.startLeScan(leScanCallback);
                scanCount++;
                LogUtil.logInfo(TAG, "mBluetoothAdapter scan times: " + scanCount);
            }
        }
    }

    /*
     *add the found device to the list, or update its rssi if it is already there
     *@param:new scanned device
     */
    private synchronized void addFoundDevice(BluetoothDevice add, int rssi, byte[] scanRecord) {
        // A device already listed, judged by isSameDevice, only gets its rssi updated; a new one
        // takes its advertised name when the system has none. Does nothing while the list is null,
        // and exceptions are only printed.
        try {
            if (mFoundDeviceInfo != null) {
                boolean found = false;
                synchronized (mFoundDeviceInfo) {
                    for (BleDevice info : mFoundDeviceInfo) {
                        if (info.isSameDevice(add)) {
                            found = true;
                            info.setRssi(rssi);
                        }
                    }

                    if (!found) {
                        BleDevice deviceInfo = new BleDevice();

                        String devname = add.getName();
                        if (scanRecord != null && devname == null) {
                            AdvDataParser.ParsedAdvData advdata = AdvDataParser.parseAdvData(scanRecord);
                            if (advdata != null) {
                                devname = advdata.getLocalName();
                            }
                        }
                        deviceInfo.setDeviceName(devname);
                        deviceInfo.setDevice(add);
                        deviceInfo.setRssi(rssi);
                        deviceInfo.setScanRecord(scanRecord);
                        mFoundDeviceInfo.add(deviceInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     *Record a connection error code and save the record to database
     *@param:error code number
     */
    private void recordError(int error, boolean startNewRecord) {
        DeviceState.getInstance();

        // Acts only while an open record exists and a connect time above the threshold is
        // recorded.
        if (timestampRecord != null && mLastConnectedTimestamp > 1388505600) {
            if (startNewRecord) {
                mLastConnectedTimestamp = 0;
            }

            // A non-zero code is put in front of earlier ones, so existing text 8 and error 133
            // give 133,8; a zero code only sets the end time.
            if (error != 0) {
                String err = String.valueOf(error);
                if (timestampRecord.text != null) {
                    err = err + "," + timestampRecord.text;
                }

                timestampRecord.text = err;
            }

            timestampRecord.end = DateUtils.getNowSeconds();
            BleDisconnectDao.saveRecord(timestampRecord);
            if (connectionCallback != null) {
                connectionCallback.onConnectionChanged();
            }
        }
    }

    /**
     * Returns the device of the first found-list entry whose name matches exactly, or null.
     */
    private BluetoothDevice findFoundDevice(String devName) {
        if (mFoundDeviceInfo != null && devName != null) {
            for (BleDevice info : mFoundDeviceInfo) {
                if (info.getDeviceName() != null && info.getDeviceName().equals(devName)) {
                    return info.getDevice();
                }
            }
        }
        return null;
    }

    protected String getFoundDeviceAddress(String devName) {
        BluetoothDevice device = findFoundDevice(devName);
        return device != null ? device.getAddress() : null;
    }

    protected boolean isDownloading() {
        return firmwareDownloading || fileDownloading;
    }

    protected boolean isFirmwareDownloading() {
        return firmwareDownloading;
    }

    /**
     * True when the name contains the configured prefix and the last four characters of the bind
     * name; for example bind name ABCD1234 gives 1234, which must appear in the device name.
     * Expects a bind name of at least four characters for substring.
     */
    protected boolean isBoundDevice(String devName) {
        if (devName == null || devName.length() <= 0) {
            return false;
        }
        ClingSharedPreferenceUtil clingSP = ClingSharedPreferenceUtil.getInstance();
        String regId = clingSP.getBindName();
        LogUtil.logInfo(TAG, "bindname id: " + regId);

        if (regId == null) {
            return false;
        }
        regId = regId.substring(regId.length() - 4);
        // Side effect: the four-character id is stored as the connected device's id.
        DeviceState.getInstance().getDeviceInfo().clingId = new String(regId);

        String nameBase = DisplayUtils.getDeviceNamePrefix();
        if (nameBase == null || nameBase.length() <= 0) {
            return false;
        }

        if (!devName.contains(nameBase)) {
            LogUtil.logDebug(TAG, String.format("isDeviceBound() not cling., devname=" + devName));
            return false;
        }

        if (devName.contains(regId)) {
            LogUtil.logInfo(TAG, "found binded device: " + devName + ", binded: " + regId);
            return true;
        }
        return false;
    }

    /**
     * Judges the name from resolveDeviceName, so the advertised local name takes precedence.
     */
    protected boolean isBoundFound(BluetoothDevice device, byte[] scanRecord) {
        String name = resolveDeviceName(device, scanRecord);
        return isBoundDevice(name);
    }

    protected synchronized boolean isDeviceFound(BluetoothDevice device) {
        return findFoundInfo(device) == null ? false : true;
    }

    /**
     * Walks the whole list and returns the last matching entry, or null.
     */
    protected BleDevice findFoundInfo(BluetoothDevice device) {
        BleDevice found = null;

        synchronized (mFoundDeviceInfo) {
            if (mFoundDeviceInfo != null) {
                for (BleDevice info : mFoundDeviceInfo) {
                    if (info.isSameDevice(device)) {
                        found = info;
                    }
                }
            }
        }

        return found;
    }

    /**
     * When the scan record parses, whatever getLocalName returns replaces the system name.
     */
    protected String resolveDeviceName(BluetoothDevice device, byte[] scanRecord) {
        String name = device.getName();
        if (scanRecord != null) {
            AdvDataParser.ParsedAdvData advdata = AdvDataParser.parseAdvData(scanRecord);
            if (advdata != null) {
                name = advdata.getLocalName();
            }
        }
        return name;
    }

    /**
     * Builds prefix, space and bind name; returns null when no bind name is stored.
     */
    protected String buildDeviceName() {
        ClingSharedPreferenceUtil clingSP = ClingSharedPreferenceUtil.getInstance();
        String regId = clingSP.getBindName();

        String devName = null;
        if (!TextUtils.isEmpty(regId)) {
            devName = String.format("%s %s", DisplayUtils.getDeviceNamePrefix(), regId);
        }
        return devName;
    }

    /**
     * DISCONNECT is handled later on eventHandler's thread, so this is safe to call from GATT
     * callbacks and runnables.
     */
    protected void scheduleDisconnect() {
        eventHandler.sendEmptyMessage(DISCONNECT);
    }

    protected void scheduleReconnect() {
        eventHandler.sendEmptyMessage(RECONNECT);
    }

    /**
     * Calls getLocationName when verify is set and the stored address is not dirty, or when either
     * coordinate moved more than 0.01 degrees (for example 10.00 to 10.02); it always returns the
     * stored abbreviated address.
     */
    private String resolveLocation(double latitude, double longitude, boolean verify) {
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        if ((verify && !prefs.isAddressDirty())
                || (Math.abs(latitude - lastLatitude) > 0.01)
                || (Math.abs(longitude - lastLongitude) > 0.01)) {
            lastLatitude = latitude;
            lastLongitude = longitude;
            try {
                getLocationName(latitude, longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ClingSharedPreferenceUtil.getInstance().getLastAbbrAddress();
    }

    /**
     * Name lookups used only for write logging; both return null unless overridden.
     */
    protected String getPidName(int recordPid) {
        return null;
    }

    protected String getSyscmdName(int syscmd) {
        return null;
    }

    protected void onRecordUpdated(AddressRecord record) {
    }

    /**
     * True only on platforms with LeScanner support while HIGH is the accepted priority.
     */
    protected boolean isHighPriority() {
        if (VersionUtil.isBleScanSupported()) {
            if (connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                return true;
            }
        }
        return false;
    }

    /**
     * RECONNECT handler: the open record is closed first, then onBleDisconnected tears down and
     * closes the client, and only after that does checkReconnect look for the device again, since
     * it needs bluetoothGatt to be null.
     */
    private void retryAfterDisconnect() {
        connectedFlag = false;
        disconnecting = false;

        ClingSharedPreferenceUtil.getInstance().incrementDisconnectCount();
        connectTimes--;
        LogUtil.logInfo(TAG, "(dis)connect times = " + connectTimes);

        recordError(0, true);

        connectionState = STATE_DISCONNECTED;
        servicesReady = false;
        onBleDisconnected();
        checkReconnect();
    }


    /**
     * Activity for callback scaning cling device
     *
     * @param activity
     */
    public void setActivityContext(Activity activity) {
        if (this.activity == null) {
            this.activity = activity;
        }
    }

    /**
     * Hooks called in order on each iteration of the background loop.
     */
    protected void onPeriodicUpdate() {
    }

    protected void onReconnectCheck() {
    }

    /**
     * True only when an adapter exists and is enabled.
     */
    public boolean isBleStateOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceStarted = false;

        return super.onStartCommand(intent, flags, startId);
    }

    protected void onLoopStart() {
    }

    protected void onLoopWait() {
    }

    protected void onDeviceNameFound(String name) {
    }

    protected void onPeriodicCheck() {
    }

    /**
     * Sets up handlers, counters and the found list, and starts the record loop unless
     * ClingSdk.initType is 2.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.enableTag(TAG);
        LogUtil.enableTag(regDebugTag);
        LogUtil.enableTag(gattDebugTag);

        startTimestamp = DateUtils.getNowSeconds();
        mFoundDeviceInfo = new ArrayList<BleDevice>();

        lastLatitude = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
        lastLongitude = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();

        scanHandler = new Handler();
        descriptorHandler = new Handler();

        threadStopped = false;
        lastReconnectCheck = DateUtils.getNowSeconds();

        needsInitThread = false;

        if (ClingSdk.initType != 2) {
            needsInitThread = true;
        }

        // Both message codes are handled on the thread that created this handler.
        eventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                int what = msg.what;
                switch (what) {
                    case DISCONNECT: {
                        disconnectBleDevice();
                        break;
                    }

                    case RECONNECT: {
                        retryAfterDisconnect();
                        break;
                    }
                }
            }
        };

        LogUtil.logInfo(TAG, "on init: isInitHandler: " + needsInitThread);

        if (needsInitThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop runs every 11 seconds, or every second when fast init is on,
                        // until threadStopped is set.
                        long waitPeriod = 11000;
                        if (DisplayUtils.isFastInit()) {
                            waitPeriod = 1000;
                        }

                        int counter = 0;
                        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
                        while (!threadStopped) {
                            pause(waitPeriod);

                            onLoopStart();
                            onLoopWait();


                            onPeriodicUpdate();

                            onPeriodicCheck();

                            // Without a login or a bound account, lastReconnectCheck is pushed
                            // defaultSyncSeconds ahead.
                            if (!prefs.loadLoginFlag() || !prefs.isAccountBound()) {
                                lastReconnectCheck = DateUtils.getNowSeconds() + (UserProfile.defaultSyncSeconds);
                            }

                            if (prefs.isAccountBound()) {
                                boolean connected = connectionState == STATE_CONNECTED;

                                // The counter passes 30 on the 31st iteration, so with 11-second
                                // periods records are refreshed about every 341 seconds.
                                counter++;
                                if (counter > 30) {
                                    updateRecord(connected, false);
                                    updateRecordInDb();
                                    counter = 0;
                                }

                                if (!connected) {
                                    UserProfile prof = DeviceState.getInstance().getSharedHelper();
                                    // After tto seconds disconnected in a reconnecting period, the
                                    // hook runs and endReconnect closes the period.
                                    if (reconnecting
                                            && (DateUtils.getNowSeconds() - lastReconnectCheck) > prof.appConfig.tto) {
                                        onReconnectCheck();
                                        endReconnect();
                                    }

                                    // Outside a reconnecting period the check is kept 600 seconds
                                    // ahead.
                                    if (!reconnecting) {
                                        lastReconnectCheck = DateUtils.getNowSeconds() + 600;
                                    }
                                } else {
                                    // While connected, the check time follows the clock, so tto
                                    // counts from the last connected iteration.
                                    if (reconnecting) {
                                        lastReconnectCheck = DateUtils.getNowSeconds();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDestroy() {
        // The loop sees the flag only after its current pause ends.
        threadStopped = true;
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logInfo(TAG, "onBind() entered.");
        // Binding clears the registered activity, so later broadcasts and connects use the service
        // itself.
        this.activity = null;
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.activity = null;
        return super.onUnbind(intent);
    }

    /**
     * Starts a connection to the given address under connectLock; true means a connect was started
     * or one is already under way, false means no adapter, no address, no device, or an existing
     * client that is still waiting for its callback.
     */
    public boolean connectBleDevice(String addr) {
        synchronized (connectLock) {
            LogUtil.logDebug(TAG, String.format("Ble try to connect %s", addr));
            if (DeviceState.getInstance().baseTime < 1388505600) {
                DeviceState.getInstance().baseTime = DateUtils.getNowSeconds();
            }

            // A pending low-power request is cancelled so it does not fire on the new link.
            if (lowPowerRunnable != null && mainHandler != null) {
                mainHandler.removeCallbacks(lowPowerRunnable);
            }

            if (bluetoothAdapter == null || addr == null) {
                LogUtil.logWarning(TAG, "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            if (getConnectionState() == BluetoothProfile.STATE_CONNECTING || getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.logWarning(TAG, "BluetoothAdapter is connecting or connected.");
                return true;
            }

            // Descriptor writes from an earlier link are dropped before connecting.
            descriptorQueue.clear();

            if (bluetoothGatt == null) {
                // Connect, if no existing bluetooth obj, generate one first
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(addr);
                connectingDevice = device;
                if (device == null) {
                    LogUtil.logWarning(TAG, "Device not found.  Unable to connect.");
                    return false;
                }

                deviceName = device.getName();
                // Names missing or shorter than four characters are replaced by the one built from
                // the bind id.
                if (deviceName == null || deviceName.length() < 4) {
                    deviceName = buildDeviceName();
                }

                connectionState = STATE_CONNECTING;
                LogUtil.logDebug(TAG, "connectBleDevice 111");
                if (mainHandler == null) {
                    mainHandler = (activity != null) ? new Handler(activity.getMainLooper()) : new Handler(this.getMainLooper());
                }
                LogUtil.logDebug(TAG, "connectBleDevice 222");
                // Pauses half a second before the connect is started.
                pause(500);

                // With an activity the connect runs on its UI thread; otherwise it runs on the
                // calling thread.
                if (activity != null) {
                    activity.runOnUiThread(connectRunnable);
                } else {
                    connectGattNow();
                }

                LogUtil.logInfo(TAG, "Trying to create a new connection, devname " + deviceName + " , addr " + addr);
                deviceAddress = addr;
                // The address is saved under the device name and, when one exists, also under the
                // bind name.
                ClingSharedPreferenceUtil.getInstance().saveBleDeviceAddress(deviceName, deviceAddress);

                String bindName = ClingSharedPreferenceUtil.getInstance().getBindName();

                if (bindName != null) {
                    ClingSharedPreferenceUtil.getInstance().saveBleDeviceAddress(bindName, deviceAddress);
                }

                return true;
            } else {
                LogUtil.logInfo(TAG, "mBluetoothGatt is existing, waiting connection callback.");
                // An existing client blocks a new one; the ten-second check can close it if it is
                // dead.
                postGattCheck();
            }
        }
        return false;
    }

    public void disconnectBleDevice() {
        synchronized (connectLock) {
            LogUtil.logInfo(TAG, "disconnectBleDevice() entered.");

            // Acts only when the system reports connected. onDisconnectRequested runs before the
            // link is dropped.
            if (BluetoothProfile.STATE_CONNECTED == getConnectionState()) {
                onDisconnectRequested();
            } else {
                return;
            }

            // Without an adapter or client there is nothing to disconnect.
            if (bluetoothAdapter == null) {
                LogUtil.logWarning(TAG, "BluetoothAdapter not initialized, adapter " + bluetoothAdapter);
                return;
            }

            if (bluetoothGatt == null) {
                LogUtil.logWarning(TAG, "gatt is null: " + bluetoothGatt);
                return;
            }

            disconnectGatt();
        }
    }

    /**
     * Only requests a disconnect; the client is closed later, when the disconnect callback leads
     * to retryAfterDisconnect and closeGatt.
     */
    protected void disconnectGatt() {
        LogUtil.logInfo(TAG, "Disconnect Gatt: connection state: %d", connectionState);
        if (bluetoothGatt != null) {
            connectionState = STATE_DISCONNECTING;
            bluetoothGatt.disconnect();
            directDisconnectCount++;
            LogUtil.logInfo(gattDebugTag, "50. mBluetoothGatt(directly disconnectGatt):" + bluetoothGatt);
        }
    }

    /**
     * A connect in progress is cancelled; the cached state becomes disconnected in every case.
     */
    public void resetConnectionState() {
        if (getConnectionState() == STATE_CONNECTING) {
            disconnectGatt();
        }
        connectionState = STATE_DISCONNECTED;
    }

    //This function sends a byte stream out to the BLE communication channel
    public boolean sendPackets(byte[] packet, int mtu) {
        // Only rejects an mtu below 2; packet sizes come from mtuSize, and true is returned even
        // when sending threw.
        if (mtu < 2)
            return false;

        try {
            if (packetQueue == null) {
                packetQueue = new ArrayList();
            }

            packetQueue.add(packet);

            bleSendNextPacket();
        } catch (Exception e) {
            e.printStackTrace();

            // A failed send is marked sent so packetSentConfirmed does not wait on it.
            if (currentPacketState != null) {
                currentPacketState.sent = true;
            }
        }

        return true;
    }

    /**
     * Writes the head packet from a reused buffer of 2 + mtuSize bytes; a head longer than 22
     * bytes does not fit it, and bytes past a shorter head keep what the buffer held before.
     */
    public void bleSendNextPacket() {
        if (packetQueue == null || packetQueue.size() <= 0)
            return;

        boolean isExit = false;

        if (currentPacketState == null) {
            currentPacketState = new SEND_PACKET_STATE();
        }

        if (currentPacketState.data == null) {
            currentPacketState.data = new byte[2 + mtuSize];
        }

        System.arraycopy(packetQueue.get(0), 0, currentPacketState.data, 0, ((byte[]) packetQueue.get(0)).length);
        currentPacketState.sendTime = DateUtils.getNowMillis();
        currentPacketState.sent = false;
        // When bleSendPacketData refuses, for example while disconnected, the head is dropped and
        // the next one is tried at once, so three packets queued while disconnected are all
        // dropped by this recursion.
        isExit = !bleSendPacketData(currentPacketState.data);
        if (isExit) {
            packetQueue.remove(0);
            if (packetQueue.size() > 0) {
                LogUtil.logInfo(TAG, String.format("** Send next packet: %d", packetQueue.size()));
                bleSendNextPacket();
            }
        }
    }

    /**
     * True when the last packet's write completed, which also clears the state, or when no packet
     * is pending; false while a write is still outstanding.
     */
    public boolean packetSentConfirmed() {
        if (currentPacketState != null) {
            if (currentPacketState.sent) {
                currentPacketState = null;
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Needs STATE_CONNECTED; sends the 20 bytes after the two-byte prefix on the channel named by
     * the prefix. It returns true once a write method is called, even if that method returns early
     * for a missing characteristic.
     */
    public boolean bleSendPacketData(byte[] packet) {
        boolean result = false;

        if (connectionState != STATE_CONNECTED) {
            return result;
        }

        if (packet == null) {
            // Mirrors the write path for a null packet: it is marked sent and the queue moves on.
            currentPacketState.sent = true;
            this.bleSendNextPacket();
            return result;
        }

        byte[] data = new byte[mtuSize];
        System.arraycopy(packet, 2, data, 0, data.length);

        int channel = getPacketChannel(packet);
        LogUtil.logInfo(TAG, "send packet on char: " + channel);

        LogUtil.logBytes(TAG, packet);

        if (channel == 0) {
            writeTx0(data);
        } else if (channel == 1) {
            writeTx1(data);
        } else if (channel == 2) {
            writeTx2(data);
        } else if (channel == 3) {
            writeTx3(data);
        } else {
            return result;
        }

        return true;
    }

    /**
     * Formats the first two bytes as four upper-case hex digits, with negative bytes shown
     * unsigned, so 0x12 and 0x3C give 123C, and compares that with the four channel prefixes
     * ignoring case; -1 for short or unknown packets.
     */
    private int getPacketChannel(byte[] packet) {
        int retval = 1;
        String uuidStr;

        if (packet.length < 2) {
            LogUtil.logError(TAG, String.format("invalid Packet, length=%d", packet.length));
            return -1;
        }

        uuidStr = String.format("%02X%02X", packet[0], packet[1]);

        if (uuidStr.compareToIgnoreCase(GattUuids.CHANNEL0_PREFIX) == 0) {
            retval = 0;
        } else if (uuidStr.compareToIgnoreCase(GattUuids.CHANNEL1_PREFIX) == 0) {
            retval = 1;
        } else if (uuidStr.compareToIgnoreCase(GattUuids.CHANNEL2_PREFIX) == 0) {
            retval = 2;
        } else if (uuidStr.compareToIgnoreCase(GattUuids.CHANNEL3_PREFIX) == 0) {
            retval = 3;
        } else {
            LogUtil.logError(TAG, String.format("invalid UUID: %02X%02X", packet[0], packet[1]));
            retval = -1;
        }

        return retval;
    }

    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.logError(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, even with an existing manager.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        if (bluetoothAdapter.isEnabled()) {
            // Records whether the adapter was on at this point. scanLeDevice and
            // getConnectionState depend on it.
            DeviceState.getInstance().initialized = true;
        } else {
            DeviceState.getInstance().initialized = false;
        }

        // The scanner is fetched only where the LeScanner API is supported.
        if (isLeScannerSupported()) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        //create scan callback;
        createScanCallback();

        // Loading bonded devices can already connect a bound paired device.
        loadBondedDevices();
        LogUtil.logInfo(TAG, "ble service initialized");
        return true;
    }

    /**
     * Clearing deviceName stops name-based reconnects from scan results; bound devices are still
     * connected.
     */
    public void stopDeviceLeScan() {
        LogUtil.logInfo(TAG, "stopDeviceLeScan entered.");
        deviceName = null;
        stopLeScanDevice();
    }

    /**
     * Forgets the target name and address so later scans do not reconnect by name.
     */
    public void stopAutoConnecting() {
        LogUtil.logInfo(TAG, "stopAutoConnecting entered.");
        deviceName = null;
        deviceAddress = null;
    }

    public void setBleServiceCallback(WriteDelayCallback callback) {
        serviceCallback = callback;
    }

    public void setBleConnectionCallback(ConnectionCallback callback) {
        connectionCallback = callback;
    }

    /**
     * Only stored here; isEphemerisDownloadingNow reports it.
     */
    public void setUpdatingAlmanacState(boolean state) {
        ephemerisDownloading = state;
    }

    /**
     * Queues a descriptor write; it returns true when the write waits behind others, otherwise the
     * result of starting it now.
     */
    public boolean writeGattDescriptor(BluetoothGattDescriptor desc) {
        LogUtil.logInfo(TAG, "add write descriptor queue: " + desc.getCharacteristic().getUuid());

        descriptorQueue.add(desc);

        // If there is only one item in the queue, then send notification now, otherwise, it is sent
        // after the previous notification returns.
        if (descriptorQueue.size() == 1) {
            return writeDescriptorNow(desc);
        }

        return true;
    }

    /**
     * Runs 15 seconds after a descriptor write that got no callback and disconnects while a client
     * exists.
     */
    Runnable descriptorTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.logInfo(TAG, "Descriptor write timeout!");
            if (bluetoothGatt != null) {
                scheduleDisconnect();
            }
        }
    };

    /**
     * Created in onCreate; writeDescriptorNow and onDescriptorWrite use it for the timeout.
     */
    static protected Handler descriptorHandler = null;

    /**
     * Sets the value and writes; a missing characteristic is logged and skipped.
     */
    public void writeTx0(byte[] bytes) {
        if (tx0Characteristic == null) {
            LogUtil.logInfo(TAG, "Tx0 characteristic not initialized");
            return;
        }
        tx0Characteristic.setValue(bytes);
        writeCharacteristic(tx0Characteristic);
    }

    public void writeTx1(byte[] bytes) {
        if (tx1Characteristic == null) {
            LogUtil.logInfo(TAG, "Tx1 characteristic not initialized");
            return;
        }

        tx1Characteristic.setValue(bytes);
        writeCharacteristic(tx1Characteristic);
    }

    public void writeTx2(byte[] bytes) {

        if (tx2Characteristic == null) {
            LogUtil.logInfo(TAG, "Tx2 characteristic not initialized");
            return;
        }

        tx2Characteristic.setValue(bytes);

        // Write without response is used only during downloads, when the characteristic supports
        // it, in write-only mode, and when writeCounter is not a multiple of four.
        if (isDownloading()) {
            txCounter++;
            if ((tx2Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                if (isWriteOnlyMode() && (writeCounter % 4 != 0)) {
                    LogUtil.logInfo(TAG, "using WO mode on " + tx2Characteristic.getUuid() + ", no " + txCounter);
                    tx2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    writeCounter++;
                    writeCharacteristic(tx2Characteristic);
                    return;
                }
            }
        }
        LogUtil.logInfo(TAG, "using WR mode on " + tx2Characteristic.getUuid() + ", no " + txCounter);

        // All other writes, including every fourth one in write-only mode, wait for a response.
        tx2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        writeCounter++;
        writeCharacteristic(tx2Characteristic);
    }

    public void writeTx3(byte[] bytes) {
        if (tx3Characteristic == null) {
            LogUtil.logInfo(TAG, "Tx3 characteristic not initialized");
            return;
        }

        tx3Characteristic.setValue(bytes);
        writeCharacteristic(tx3Characteristic);
    }

    /**
     * Writes only while connected with a client and a non-null characteristic; the outcome arrives
     * in onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (connectionState != STATE_CONNECTED) {
            LogUtil.logWarning(TAG, "writeCharacteristic: ble not connected");
            return;
        }

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.logWarning(TAG, "writeCharacteristic: BluetoothAdapter not initialized");
            return;
        }

        if (characteristic == null) {
            LogUtil.logWarning(TAG, "characteristic is null");
            return;
        }

        // Every characteristic except Tx2 is forced back to acknowledged writes, so writeTx2 keeps
        // the type it chose.
        if (!characteristic.equals(tx2Characteristic)) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        byte[] value = characteristic.getValue();
        if (!DisplayUtils.hideHexLog) {
            try {
                if (characteristic.equals(tx1Characteristic)) {
                    // For Tx1 the log reads bytes 1 to 3 as a big-endian length, for example 0x00,
                    // 0x01, 0x02 give 258, and byte 4 as the pid.
                    LogUtil.logInfo(TAG, "msg num: %x, pid(%d):%s, length:%d",
                            value[0],
                            value[4], getPidName(value[4]),
                            value[1] * 256 * 256 + value[2] * 256 + value[3]);
                } else if (characteristic.equals(tx0Characteristic)) {
                    LogUtil.logInfo(TAG, "msg num: ---, pid(%d):%s, syscmd(0x%02x): %s",
                            value[0],
                            getPidName(value[0]),
                            value[1], getSyscmdName(value[1] & 0xff));
                } else {
                    LogUtil.logInfo(TAG, "msg num: %x",
                            value[0]);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bluetoothGatt != null) {
            // The stamp is taken just before the write so onCharacteristicWrite can measure the
            // delay.
            if (DeviceState.getInstance().measureWriteDelay) {
                lastWriteTime = DateUtils.getNowMillis();
            }
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * The value arrives through onCharacteristicRead and the onCharacteristicData hook; a refused
     * read is only logged.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.logWarning(TAG, "readCharacteristic: BluetoothAdapter not initialized");
            return;
        }
        if (!(bluetoothGatt.readCharacteristic(characteristic))) {
            LogUtil.logWarning(TAG, String.format("readCharacteristic()[%s] failed, prop=0x%x.",
                    characteristic.getUuid().toString(),
                    characteristic.getProperties()));
        }
    }

    /**
     * The result updates the found list in onReadRemoteRssi.
     */
    public void readRemoteRssi() {
        if (bluetoothGatt != null) {
            bluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Reads are skipped quietly while Rx0 or Rx1 is unknown; Rx2 and Rx3 log the miss.
     */
    public void readRx0() {
        if (rx0Characteristic == null) {
            return;
        }

        readCharacteristic(rx0Characteristic);
    }

    public void readRx1() {
        if (rx1Characteristic == null) {
            return;
        }

        readCharacteristic(rx1Characteristic);
    }

    public void readRx2() {
        if (rx2Characteristic == null) {
            LogUtil.logInfo(TAG, "Rx2 characteristic not initialized");
            return;
        }

        readCharacteristic(rx2Characteristic);
    }

    public void readRx3() {
        if (rx3Characteristic == null) {
            LogUtil.logInfo(TAG, "Rx3 characteristic not initialized");
            return;
        }

        readCharacteristic(rx3Characteristic);
    }

    /**
     * Sets the local notification flag for any characteristic; Tx ones stop there, others get the
     * enable value in their descriptor, and only Rx0 to Rx3 have it written through the descriptor
     * queue.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.logWarning(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
            return;
        }
        UUID uuid = characteristic.getUuid();

        LogUtil.logInfo(TAG, String.format("setCharacteristicNotification() char: %s", characteristic.getUuid().toString()));

        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write0Char) == 0) {
            return;
        } else if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write1Char) == 0) {
            return;
        } else if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write2Char) == 0) {
            return;
        } else if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write3Char) == 0) {
            return;
        } else {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.descriptorUuid));
            if (descriptor != null) {
                LogUtil.logInfo(TAG, "descriptor permissions: " + descriptor.getPermissions());
                if (descriptor.getValue() != null) {
                    LogUtil.logBytes(TAG, descriptor.getValue());
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                if (UUID_RX0.equals(uuid) ||
                        UUID_RX1.equals(uuid) ||
                        UUID_RX2.equals(uuid) ||
                        UUID_RX3.equals(uuid)) {
                    boolean ret = writeGattDescriptor(descriptor);
                    if (ret) {
                        return;
                    }

                }
                // Reached for non-Rx characteristics and for queued writes that failed to start;
                // only a log line results.
                LogUtil.logInfo(TAG, String.format("Write char[%s] desc[%s] failed.",
                        characteristic.getUuid().toString(),
                        descriptor.getUuid().toString()));
            } else {
                LogUtil.logWarning(TAG, "descriptor not found:" + GattUuids.descriptorUuid);
            }
        }
    }

    /**
     * Uses getConnectionState, so it can reflect the system's view rather than the cached state.
     */
    public boolean isBleConnected() {
        return getConnectionState() == STATE_CONNECTED;
    }

    public boolean isEphemerisDownloadingNow() {
        return ephemerisDownloading;
    }

    /**
     * Returns the cached state unless the adapter was on at initialize and is still enabled, the
     * vendor check in DeviceUtil is false, and a device and manager exist; then the system's GATT
     * state for connectingDevice is returned.
     */
    protected int getConnectionState() {
        int connectionState2 = ClingBleService.connectionState;
        if (DeviceState.getInstance().initialized) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (!DeviceUtil.isHuawei()) {
                    if (connectingDevice != null) {
                        LogUtil.logInfo(TAG, "getConnectionState for device: " + connectingDevice.getName());
                    }
                    if (connectingDevice != null && bluetoothManager != null) {
                        connectionState2 = bluetoothManager.getConnectionState(connectingDevice, BluetoothProfile.GATT);
                    }
                }
                LogUtil.logInfo(TAG, "getConnectionState(): " + connectionState2);
            }
        }
        return connectionState2;
    }

    /**
     * Posts one delayed low-power request; a second call while one is outstanding does nothing,
     * and without mainHandler nothing is posted.
     */
    protected void requestLowPowerConnection(long delay) {
        if (mainHandler != null && !lowPowerRequested) {
            lowPowerRequested = true;
            LogUtil.logInfo(TAG, "try to request requestConnectionPriority low power");

            if (lowPowerRunnable != null) {
                mainHandler.removeCallbacks(lowPowerRunnable);
            }

            lowPowerRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtil.logInfo(TAG, "postConnectionRequest runnable entered");
                    if (isBleConnected()) {
                        if (lowPowerRequested && VersionUtil.isBleScanSupported()) {
                            // The flag is still true during this call, which
                            // requestConnectionPriority needs to accept a low-power request; it is
                            // cleared right after.
                            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                            lowPowerRequested = false;
                        } else {
                            onConnectionPriorityChanged();
                        }
                    } else {
                        LogUtil.logInfo(TAG, "mbRequestLowPowerSubmitted = false");
                    }
                }
            };

            mainHandler.postDelayed(lowPowerRunnable, delay);
        }
    }

    /**
     * Cancels any pending low-power request before asking for high priority.
     */
    protected void requestHighPriority() {
        LogUtil.logInfo(TAG, "requestHighConnectionPriority entered");

        if (lowPowerRequested && mainHandler != null && lowPowerRunnable != null) {
            mainHandler.removeCallbacks(lowPowerRunnable);
        }
        lowPowerRequested = false;
        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    public void requestConnectionPriority(int priority) {
        // Values outside BALANCED to LOW_POWER (0 to 2 in BluetoothGatt) are ignored.
        if ((priority < BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                || (priority > BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)) {
            return;
        }

        // Only the phone models listed by DisplayUtils get priority requests; for others this
        // returns here.
        if ((DisplayUtils.isModelA() || DisplayUtils.isModelB() || DisplayUtils.isModelC()
                || DisplayUtils.isModelD()
                || DisplayUtils.isModelE()
                || DisplayUtils.isModelF()
                || DisplayUtils.isModelG()
                || DisplayUtils.isModelH()
                || DisplayUtils.isModelI()
                || DisplayUtils.isModelJ()
                || DisplayUtils.isModelK())) {
            LogUtil.logInfo(TAG, "got phone model: " + DeviceUtil.getModel());
        } else {
            return;
        }

        if (VersionUtil.isBleScanSupported()) {
            if (DeviceUtil.isCompatDevice()) {
                if (bluetoothGatt != null) {
                    // A request is repeated only when the priority changes, except that HIGH is
                    // always sent again.
                    if (connectionPriority != priority || priority ==  BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                        LogUtil.logInfo(TAG, "requestConnectionPriority: " + lowPowerRequested + ", request priority: " + priority);
                        // Low power is refused unless it came through the delayed request, and
                        // also while a firmware or file download is running.
                        if (!lowPowerRequested && priority ==  BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER) {
                            LogUtil.logInfo(TAG, "cancel requestConnectionPriority for low power");
                            return;
                        }

                        if (isDownloading() && priority ==  BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER) {
                            LogUtil.logInfo(TAG, "cancel requestConnectionPriority for low power in file download mode: file: " + fileDownloading + ", firm: " + firmwareDownloading);
                            return;
                        }

                        LogUtil.logInfo(TAG, "try to requestConnectionPriority: %d", priority);

                        boolean rv = bluetoothGatt.requestConnectionPriority(priority);
                        if (rv) {
                            // The priority is stored only when the platform accepted the request.
                            connectionPriority = priority;
                            LogUtil.logInfo(TAG, "requestConnectionPriority submitted: %d", priority);
                        } else {
                            LogUtil.logInfo(TAG, "requestConnectionPriority failed for priority =" + priority);
                        }
                    }
                }
            }
        }
    }

    protected void checkReconnect() {
        LogUtil.logInfo(gattDebugTag, "postDistonnectDevice: try to startReconnectingThread " + bluetoothGatt);

        // While the system still reports connected, only the cached state changes and no scan
        // starts.
        if (STATE_CONNECTED != getConnectionState()) {
            if (connectionState != STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTING;
            }

            // A reconnect scan starts only once closeGatt has dropped the old gatt. While one is
            // held, connectGattNow would only disconnect it.
            if (bluetoothGatt == null) {
                LogUtil.logInfo(TAG, "startReconnectingThread 1");
                startReconnecting();
            }
        } else {
            connectionState = STATE_DISCONNECTING;
        }
    }

    /**
     * Starts a reconnect scan a second later, replacing any scan posted before, once the sensor is
     * ready or forced scanning is on and a target is known.
     */
    protected void startReconnecting() {
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = buildDeviceName();
        }
        LogUtil.logInfo(TAG, "startReconnectingThread() entered. " + deviceName);

        // Start new scan to connect.
        if (!DeviceState.getInstance().sensorReady && !DisplayUtils.forceScanEnabled) {
            return;
        }
        // Without an address, a bound account or a name there is nothing to look for.
        if (deviceAddress == null && !ClingSharedPreferenceUtil.getInstance().isAccountBound() &&
                (deviceName == null || deviceName.length() <= 0)) {
            return;
        }
        BluetoothAdapter adapter = bluetoothAdapter;

        if (adapter != null && adapter.isEnabled()) {
            synchronized (scanRunning) {
                // Makes each scanTimeout restart the scan, so the search continues until a connect
                // stops it.
                scanRunning = true;
            }

            LogUtil.logInfo(TAG, "start scaning " + deviceName);
            if (reconnectHandler == null) {
                reconnectHandler = (activity != null)
                        ? new Handler(activity.getMainLooper())
                        : new Handler(this.getMainLooper());
            }

            if (scanRunnable != null) {
                reconnectHandler.removeCallbacks(scanRunnable);
            }

            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    stopLeScanDevice();
                    pause(1000);
                    // Forced, so the scan runs even if the system still reports a connection.
                    scanLeDevice(120000, true);
                }
            };

            reconnectHandler.postDelayed(scanRunnable, 1000);
        }
    }

    public void clearFoundList() {
        if (mFoundDeviceInfo != null) {
            mFoundDeviceInfo.clear();
        }
    }

    /**
     * Unforced scan, skipped while connected.
     */
    public void scanLeDevice(long scanPeriod) {
        scanLeDevice(scanPeriod, false);
    }

    /**
     * Adds the connected device with rssi 0, named by pendingId when the system has no name,
     * without checking for an existing entry.
     */
    public void addConnectedDeviceInFoundList() {
        if (bluetoothGatt != null) {
            if (mFoundDeviceInfo == null) {
                mFoundDeviceInfo = new ArrayList<BleDevice>();
            }
            if (isBleConnected() && bluetoothGatt != null) {
                BleDevice deviceInfo = new BleDevice();
                String devname = connectingDevice.getName();
                if (devname == null || devname.length() <= 0) {
                    devname = DeviceState.getInstance().pendingId;
                }
                deviceInfo.setDeviceName(devname);
                deviceInfo.setDevice(connectingDevice);
                deviceInfo.setRssi(0);
                mFoundDeviceInfo.add(deviceInfo);
            }
        }
    }

    /**
     * Starts one scan of scanPeriod milliseconds, 120 seconds when zero or negative; it needs the
     * adapter on at initialize and, unless forced, no connection.
     */
    public synchronized void scanLeDevice(long scanPeriod, boolean forceScan) {
        if (!DeviceState.getInstance().initialized) {
            LogUtil.logInfo(TAG, "scanLeDevice: ble not power on");
            return;
        }

        if (!forceScan && getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            LogUtil.logInfo(TAG, "scanLeDevice: device is connected");
            return;
        }

        // Bonded devices are loaded first and may already start a connection.
        loadBondedDevices();
        if (mScanning) {
            LogUtil.logInfo(TAG, "scanLeDevice: still scanning");
            return;
        }
        // A scan counted as running is stopped and a second passes before the new one starts.
        if (scanCount > 0) {
            try {
                stopLeScanDevice();
                pause(1000);
            } catch (Exception e) {
            }
        }
        if (scanPeriod <= 0) {
            scanPeriod = 120000;
        }

        LogUtil.logInfo(TAG, "Start scan for " + scanPeriod / 1000 + " seconds");
        // The timeout is posted before the scan starts and ends or restarts it after the period.
        scanHandler.postDelayed(scanTimeout, scanPeriod);
        mScanning = true;
        startLeScanNow();
    }

    /**
     * Acts only while mScanning is set; on the LeScanner path with the adapter off, mScanning and
     * scanCount stay unchanged, but the timeout is still removed.
     */
    public void stopLeScanDevice() {
        if (mScanning) {
            LogUtil.logInfo(TAG, "stop scan now");
            if (bluetoothAdapter != null && leScanCallback != null) {
                if (isLeScannerSupported()) {

                    if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
                        bluetoothLeScanner.stopScan(scanCallback);
                        // The scanner is dropped so the next scan gets a fresh one from the
                        // adapter.
                        bluetoothLeScanner = null;
                        mScanning = false;
                        scanCount--;
                    }
                } else {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    mScanning = false;
                    scanCount--;
                }
            }
            LogUtil.logInfo(TAG, "stopLeScanDevice: scan times: " + scanCount);
            if (scanHandler != null && scanTimeout != null) {
                try {
                    scanHandler.removeCallbacks(scanTimeout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
