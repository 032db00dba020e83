/*
 * Manages up to six Bluetooth LE sensor channels (heart-rate and cadence slots), covering
 * scanning, connecting, service discovery, notification setup and automatic reconnection.
 * updateChannel fills the static channels slots from a device model. startScan runs an unfiltered
 * LE scan whose callback keeps devices whose advertised name starts with a DisplayUtils name,
 * records them in scanResults, and connects any device whose address belongs to a configured slot.
 * Each slot has its own GATT callback bound to its index, and events flow connected →
 * discoverServices → characteristic lookup → queued descriptor writes → onReady. A disconnect
 * closes the GATT and starts a reconnect thread that rescans until the slot connects again.
 * initialize must run first because it sets bluetoothAdapter, and setActivity is needed for
 * broadcasts and for connect, which posts connectGatt through the activity.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import util.TagLog;
import app.util.DisplayUtils;
import app.util4.SharedPrefsUtil;
import app.util4.UserSession;

import com.tortavia.runmoresdk.model.GymDeviceModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses supply the data and lifecycle hooks (onCharacteristicData, onDeviceFound,
 * onConnected, onReady, onChannelClosed). Channel state, callbacks, adapter and scan results are
 * static, so they are shared by every instance.
 */
public abstract class BleChannelManager {
    /**
     * Read in handleDescriptorWrite: while false, emptying a channel's descriptor queue fires
     * neither the ready broadcast nor onReady.
     */
    protected static boolean ready;
    private static final String tag = "BleChannelManager";
    protected final int maxHrmDevices = 20;
    protected final int maxCadDevices = 20;
    protected final int maxOtherDevices = 20;
    protected final int scanTimeoutMs = 5000;
    private boolean pending;
    private Runnable pendingTask;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    protected static BluetoothManager bluetoothManager;
    protected static BluetoothAdapter bluetoothAdapter;
    /**
     * Per-slot state: the configured identity copied by load, the live GATT objects, a connection
     * state, the queue of pending descriptor writes, and the characteristics cached by
     * handleServicesDiscovered. It is a non-static inner class, so each instance is created
     * through a manager (see updateChannel).
     */
    public class ChannelInfo {
        public int deviceType;
        public String deviceKey;
        public String deviceName;
        public String address;
        public BluetoothGatt gatt;
        public BluetoothDevice device;
        public Handler handler;
        /**
         * Set by a reconnect thread while its loop runs. A second thread that finds it true
         * returns at once instead of starting another loop.
         */
        public boolean reconnecting;
        /**
         * 0 = not connected, 1 = connect requested, 2 = link up (set on connection and again after
         * successful discovery). connect starts nothing while it is 1 or 2.
         */
        public int connectionState;
        /**
         * Holds BluetoothGattDescriptor objects. The head is the write in flight, and
         * handleDescriptorWrite removes it on success before starting the next.
         */
        public Queue writeQueue;
        public BluetoothGattService service;
        public DeviceEventListener listener;
        public BluetoothGattCharacteristic measureChar;
        public BluetoothGattCharacteristic manufacturerChar;
        public BluetoothGattCharacteristic modelChar;
        public BluetoothGattCharacteristic firmwareChar;
        public BluetoothGattCharacteristic appearanceChar;
        public BluetoothGattCharacteristic bodySensorChar;
        public BluetoothGattCharacteristic batteryChar;
        public BluetoothGattCharacteristic cadMeasureChar;
        public BluetoothGattCharacteristic cadFeatureChar;
        public boolean enabled;
        /**
         * Stays -1 until load or connect assigns it. Listeners, setNotification and
         * handleDisconnected are called with this value, so it has to equal the slot index.
         */
        public int channel;

        ChannelInfo() {
            this.deviceKey = null;
            this.deviceName = null;
            this.address = null;
            this.gatt = null;
            this.device = null;
            this.handler = null;
            this.reconnecting = false;
            this.connectionState = 0;
            this.writeQueue = new LinkedList();
            this.listener = null;
            this.enabled = false;
            this.channel = -1;
        }

        /**
         * A null model leaves every field unchanged. The Handler is created only once, so timeouts
         * already posted to it survive a reload. new Handler() binds to the calling thread's
         * Looper, so the first load must run on a thread that has one.
         */
        void load(GymDeviceModel bleinfo) {
            if (bleinfo != null) {
                if (this.handler == null) {
                    this.handler = new Handler();
                }
                this.channel = bleinfo.channel;
                this.deviceName = bleinfo.name;
                this.deviceKey = bleinfo.deviceKey;
                this.address = bleinfo.address;
                this.deviceType = bleinfo.deviceType;
            }
        }

        @Override
        public String toString() {
            // A fresh instance prints "channel: -1, Mac: null, Name: null".
            String ret = "channel: " + channel;
            ret += ", " + "Mac: " + address;
            ret += ", " + "Name: " + deviceName;
            return ret;
        }
    }
    public final static UUID serviceUuid1= UUID.fromString(GattUuids.read0Char);
    public final static UUID serviceUuid2= UUID.fromString(GattUuids.read1Char);
    public final static UUID serviceUuid3= UUID.fromString(GattUuids.read2Char);
    public final static UUID serviceUuid4= UUID.fromString(GattUuids.read3Char);

    public final static UUID serviceUuid5= UUID.fromString(GattUuids.write0Char);
    public final static UUID serviceUuid6= UUID.fromString(GattUuids.write1Char);
    public final static UUID serviceUuid7= UUID.fromString(GattUuids.write2Char);
    public final static UUID serviceUuid8= UUID.fromString(GattUuids.write3Char);
    /**
     * One callback per slot. Every constructor rebuilds them, so a later instance replaces those
     * of an earlier one.
     */
    protected static BluetoothGattCallback[] gattCallbacks;
    /**
     * Set before the scan thread starts and cleared by stopScanInternal. startScanInternal refuses
     * to start while it is true.
     */
    public static boolean scanning;
    /**
     * Holds BleDevice entries deduplicated by isSameDevice. It is also the monitor for
     * logFoundDevices and addScanResult, and each constructor replaces it with a new empty list.
     */
    public static ArrayList scanResults;
    /**
     * Six slots indexed by channel number. A null slot is an unconfigured channel, and
     * isChannelAvailable rejects it.
     */
    protected static BleChannelManager.ChannelInfo[] channels = new ChannelInfo[6];
    private static long lastTimestamp = 0L;
    /**
     * Created by the constructor on the constructing thread's Looper. The scan timeouts run on it.
     */
    private static Handler handler;
    ArrayList pendingDevices;
    ArrayList pendingConnections;
    /**
     * Set by shutdown. Every reconnect loop checks it at the top of each pass.
     */
    boolean stopped;
    /**
     * Shared by all channels' reconnect threads. Each loop resets it to 0 at start, and it is only
     * logged.
     */
    int reconnectAttempts;
    private final String connectionStateLock;
    /**
     * Counts connections minus disconnections across all channels, not per slot, and is only
     * logged.
     */
    private int connectCount;
    private Context context;
    /**
     * Target of sendBroadcast and runOnUiThread. Broadcasts are skipped while it is null, and
     * connect throws inside its own try and returns false.
     */
    Activity activity;
    /**
     * One timeout runnable per channel, created lazily and then reused. handleDescriptorWrite can
     * therefore cancel exactly the runnable that writeDescriptor posted.
     */
    private final Runnable[] descriptorTimeouts = new Runnable[6];
    private int retryCount;
    private final int maxRetries;

    /**
     * Must run on a thread with a Looper, because it creates the static Handler. Since it resets
     * scanResults, gattCallbacks and handler, building a second instance discards the shared state
     * of the first.
     */
    protected BleChannelManager() {
        pending = false;
        pendingTask = null;
        pendingDevices = new ArrayList();
        pendingConnections = new ArrayList();
        stopped = false;
        reconnectAttempts = 0;
        connectionStateLock = "connection_state_lock";
        connectCount = 0;
        context = null;
        activity = null;
        // The adapter delivers scan results on its own thread, and handleLeScan does all filtering
        // there.
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                handleLeScan(device, rssi, scanRecord);
            }
        };
        retryCount = 0;
        maxRetries = 20;
        TagLog.enableTag("c");
        this.stopped = false;
        scanResults = new ArrayList();
        gattCallbacks = new BluetoothGattCallback[6];
        // Slot i's callback reports events for index i. connect hands gattCallbacks[channel] to
        // connectGatt, and that is how events reach the right slot.
        for (int i = 0; i < 6; ++i) {
            BleChannelManager.gattCallbacks[i] = createGattCallback(i);
        }
        handler = new Handler();
    }

    /**
     * Prefers the name parsed from the advertisement over device.getName(), because the cached
     * device name can be null before the first connection. A device counts as found when that name
     * starts with a non-empty DisplayUtils name at any index from 12 through 17.
     */
    private void handleLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        BleAdvParser.ParsedData advData = BleAdvParser.parse(scanRecord);
        if (advData != null) {
            name = advData.getName();
        }
        TagLog.info("c", String.format("onLeScan() entered. Device: %s", name));
        // Devices with no name are dropped without being logged or added.
        if (name != null && name.length() >= 1) {
            for (int i = 12; i <= 17; ++i) {
                String validName = DisplayUtils.getDeviceName(i);
                // Example: if index 12 yields "AB" and the advertised name is "AB-7", the device
                // matches. A name that matches several prefixes is added and reported once per
                // matching prefix; addScanResult only refreshes its RSSI after the first.
                if (validName != null && validName.length() > 0 && name.startsWith(validName)) {
                    addScanResult(device, rssi, scanRecord);
                    onDeviceFound();
                    logChannels();
                    TagLog.info("c", "current device " + name + ", mac: " + device.getAddress());
                    // Only devices whose address belongs to a configured slot get connected.
                    // Repeated advertisements from a device that is already connecting or
                    // connected return early inside connect.
                    ChannelInfo channel = findChannelByAddress(device.getAddress());
                    if (channel != null) {
                        connect(channel.channel, device.getAddress());
                        break;
                    }
                }
            }
            logFoundDevices();
        }
    }

    /**
     * Arms a 5-second timeout on the channel's Handler before issuing the write. A successful
     * onDescriptorWrite cancels it; otherwise it disconnects the GATT, and the resulting state
     * change runs handleDisconnected. Returns whether the platform accepted the write. The
     * channel's handler must exist, which means load has run for the slot.
     */
    private boolean writeDescriptor(final int channel, final BluetoothGattDescriptor descriptor) {
        if (!this.isChannelAvailable(channel) || descriptor == null) {
            return false;
        }
        if (this.descriptorTimeouts[channel] == null) {
            this.descriptorTimeouts[channel] = new Runnable() {
                @Override
                public void run() {
                    TagLog.info("c", "Descriptor write timeout!");
                    // Reads the slot's GATT when the timeout fires, so it disconnects whatever
                    // connection is current at that moment.
                    BluetoothGatt gatt = channels[channel].gatt;
                    if (gatt != null) {
                        gatt.disconnect();
                    }

                }
            };
        }
        // Posted before the write so the timer covers the whole round trip, including a callback
        // that never arrives.
        channels[channel].handler.postDelayed(this.descriptorTimeouts[channel], 5000L);
        return channels[channel].gatt.writeDescriptor(descriptor);
    }

    /**
     * Holds both this instance's lock and the scanResults monitor. An empty list logs nothing.
     */
    private synchronized void logFoundDevices() {
         synchronized ( BleChannelManager.scanResults ) {
             if (BleChannelManager.scanResults == null) {
             }
             else {
                 final Iterator<BleDevice> iterator = (Iterator<BleDevice>) BleChannelManager.scanResults.iterator();
                 while (iterator.hasNext()) {
                     final BleDevice channelInfo = iterator.next();
                     TagLog.info("c", "found device: " + channelInfo.toString());
                 }
             }
         }
    }

    /**
     * Keeps one entry per device: a device seen again only has its RSSI refreshed. For example, a
     * device seen first at -70 and then at -55 ends up as a single entry with RSSI -55. The
     * BleDevice built here is discarded when a match exists.
     */
    private synchronized void addScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        synchronized (BleChannelManager.scanResults) {
            boolean deviceFound = false;
            final BleDevice channelInfo = new BleDevice();
            channelInfo.setDevice(device);
            channelInfo.setRssi(rssi);
            channelInfo.setScanRecord(scanRecord);
            if (BleChannelManager.scanResults != null) {
                for (final BleDevice active : (ArrayList<BleDevice>) BleChannelManager.scanResults) {
                    if (active.isSameDevice(device)) {
                        active.setRssi(rssi);
                        deviceFound = true;
                    }
                }
                if (!deviceFound) {
                    BleChannelManager.scanResults.add(channelInfo);
                }
            }
        }
    }

    /**
     * Sends nothing when no activity is set (see broadcast).
     */
    private void broadcastAction(final String s) {
        this.broadcast(new Intent(s));
    }

    /**
     * Every callback captures its slot index, so events are routed by slot rather than by looking
     * up the GATT object. An index outside 0–5 yields null. Write and RSSI events only call super.
     */
    private BluetoothGattCallback createGattCallback(final int channel) {
        return isValidChannel(channel) ? new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                handleCharacteristicChanged(channel, gatt, characteristic);
            }
            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                handleCharacteristicRead(channel, gatt, characteristic, status);
            }
            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                handleConnectionStateChange(channel, gatt, status, newState);
            }
            @Override
            public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                handleDescriptorRead(channel, gatt, descriptor, status);
            }
            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                handleDescriptorWrite(channel, gatt, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
                super.onReadRemoteRssi(gatt, rssi, status);

            }
            @Override
            public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
                super.onReliableWriteCompleted(gatt, status);
                handleReliableWriteCompleted(channel, gatt, status);
            }
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                super.onServicesDiscovered(gatt, status);
                handleServicesDiscovered(channel, gatt, status);
            }
        } : null;
    }

    /**
     * Compares addresses without regard to case and returns the first configured slot that
     * matches. A null address or an unmatched one returns null.
     */
    public static BleChannelManager.ChannelInfo findChannelByAddress(final String address) {
        if (BleChannelManager.channels == null || address == null) {
            return null;
        }
        for (int i = 0; i < 6; ++i) {
            if (BleChannelManager.channels[i] != null && BleChannelManager.channels[i].address != null && BleChannelManager.channels[i].address.toLowerCase().equals(address.toLowerCase())) {
                return BleChannelManager.channels[i];
            }
        }
        return null;
    }

    /**
     * The order matters. The queue is cleared so stale descriptors are not written on the next
     * link. The GATT is closed and nulled before the reconnect starts, so connect does not take
     * its "GATT still open" early return. The reconnect thread then rescans until the device is
     * found again.
     */
    private void handleDisconnected(int channel) {
        if (isChannelAvailable(channel)) {
            ChannelInfo channelinfo = channels[channel];
            channels[channel].writeQueue.clear();
            UserSession session = UserSession.getInstance();
            // Undoes the session fields that handleConnectionStateChange sets when the link comes
            // up.
            session.nickname=null;
            session.isVip=false;
            channelinfo.connectionState = 0;
            TagLog.infoFormatted(tag, "onClingBleDisconnected: Disconnected from GATT server, %s.", channelinfo.address);
            broadcastAction("com.tortavia.runmoreapp.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED");
            closeGatt(channel);
            TagLog.infoFormatted(tag, "onClingBleDisconnected: closeGatt().");
            onChannelClosed(channel);
            TagLog.infoFormatted(tag, "onClingBleDisconnected: startReconnectingThread().");
            startReconnectThread(channel);
        }
    }

    /**
     * A non-zero status ends the method at once, with no disconnect and no listener call. A
     * heart-rate slot accepts only the service whose UUID the code logs as HRM, and a cadence slot
     * only the one it logs as CAD; other services are ignored.
     */
    public void handleServicesDiscovered(final int channel, final BluetoothGatt gatt, final int status) {
        if (status != 0) {
            return;
        }
        if (isChannelAvailable(channel)) {
            ChannelInfo channelinfo = channels[channel];
            if (channelinfo != null) {
                // Also marks the slot connected, even if this callback arrives without a prior
                // connected transition.
                channelinfo.connectionState = 2;
                final Iterator<BluetoothGattService> iterator = gatt.getServices().iterator();
                while (iterator.hasNext()) {
                    final BluetoothGattService service = iterator.next();
                    final String serviceUuidString = service.getUuid().toString();
                    TagLog.info(tag, String.format("device: " + channelinfo.deviceName + ", service UUID: %s", serviceUuidString));
                    if (DisplayUtils.isHeartRateChannel(channelinfo.channel)) {
                        if (serviceUuidString.compareToIgnoreCase("0000180d-0000-1000-8000-00805f9b34fb") == 0) {
                            TagLog.info(tag, String.format("MATCHING HRM service UUID."));
                            channelinfo.service = service;
                            // The known characteristics are cached on the ChannelInfo by UUID. Any
                            // absent from the device stay null.
                            for (final BluetoothGattCharacteristic characteristic2 : service.getCharacteristics()) {
                                final String characteristicUuidString = characteristic2.getUuid().toString();
                                TagLog.info(tag, String.format("got HRM char UUID: " + characteristicUuidString));
                                if (characteristicUuidString.compareToIgnoreCase("00002a37-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got hrm measure char");
                                    channelinfo.measureChar = characteristic2;
                                } else if (characteristicUuidString.compareToIgnoreCase("00002a29-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got hrm manu char");
                                    channelinfo.manufacturerChar = characteristic2;
                                } else if (characteristicUuidString.compareToIgnoreCase("00002a24-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got hrm model char");
                                    channelinfo.modelChar = characteristic2;
                                } else if (characteristicUuidString.compareToIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got hrm firmware char");
                                    channelinfo.firmwareChar = characteristic2;
                                } else if (characteristicUuidString.compareToIgnoreCase("00002a01-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got hrm appearance char");
                                    channelinfo.appearanceChar = characteristic2;
                                } else if (characteristicUuidString.compareToIgnoreCase("00002a38-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got hrm body sensor char");
                                    channelinfo.bodySensorChar = characteristic2;
                                } else if (characteristicUuidString.compareToIgnoreCase("00002a19-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got hrm battery char");
                                    channelinfo.batteryChar = characteristic2;
                                }
                                // 0x10 is BluetoothGattCharacteristic.PROPERTY_NOTIFY. Every
                                // notifiable characteristic is registered locally, but
                                // setNotification queues a descriptor write only for the slot's
                                // measurement characteristic.
                                if ((characteristic2.getProperties() & 0x10) > 0) {
                                    TagLog.info(tag, "Got notify char: " + characteristic2.getUuid().toString());
                                    this.setNotification(channelinfo.channel, characteristic2, true);
                                }
                            }
                        }
                    } else if (DisplayUtils.isCadenceChannel(channelinfo.channel)) {
                        if (serviceUuidString.compareToIgnoreCase("00001816-0000-1000-8000-00805f9b34fb") == 0) {
                            TagLog.info(tag, String.format("MATCHING CAD service UUID."));
                            channelinfo.service = service;
                            for (final BluetoothGattCharacteristic characteristic2 : service.getCharacteristics()) {
                                final String characteristicUuidString = characteristic2.getUuid().toString();
                                TagLog.info(tag, String.format("got CAD char UUID: " + characteristicUuidString));
                                if (characteristicUuidString.compareToIgnoreCase("00002a5b-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got CAD measure char");
                                    channelinfo.cadMeasureChar = characteristic2;
                                } else if (characteristicUuidString.compareToIgnoreCase("00002a5c-0000-1000-8000-00805f9b34fb") == 0) {
                                    TagLog.info(tag, "got CAD feature char");
                                    channelinfo.cadFeatureChar = characteristic2;
                                }
                                if ((characteristic2.getProperties() & 0x10) > 0) {
                                    TagLog.info(tag, "Got notify char: " + characteristic2.getUuid().toString());
                                    this.setNotification(channelinfo.channel, characteristic2, true);
                                }
                            }
                        }
                    }
                }
            }
            // The listener is called even when no matching service was found, so it has to check
            // the cached characteristic fields for null.
            if (channelinfo != null) {
                final DeviceEventListener listener = channelinfo.listener;
                if (listener != null) {
                    listener.onDataReceived(channelinfo.channel, channelinfo);
                }
            }
        } else {
            // Reached when the slot is unavailable. The link is dropped instead of leaving an
            // unmanaged connection open.
            TagLog.warn(tag, "onServicesDiscovered() restart adapter now. +++++++Received status++++++" + status);
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    public void logChannels() {
        if (BleChannelManager.channels == null) {
            return;
        }
        for (int i = 0; i < 6; ++i) {
            if (BleChannelManager.channels[i] != null) {
                TagLog.info("c", "channel: %d, device: %s, mac: %s", i, BleChannelManager.channels[i].deviceName, BleChannelManager.channels[i].address);
            }
        }
    }

    public void startScan(final long timeoutMs) {
        this.startScanInternal(timeoutMs, false);
    }

    /**
     * Refuses to scan until UserSession.initialized is true, which initialize sets only when the
     * adapter is already enabled. It also refuses while a scan is running. A non-positive timeout
     * becomes 60 s: timeoutMs 0 logs "Start scan for 60 seconds".
     */
    public void startScanInternal(final long timeoutMs, final boolean force) {
        if (!UserSession.getInstance().initialized) {
            TagLog.info("c", "ble not power on");
            return;
        }
        if (BleChannelManager.scanning) {
            TagLog.info("c", "still scanning");
            return;
        }
        long duration = timeoutMs;
        if (duration <= 0L) {
            duration = 60000L;
        }
        TagLog.info("c", "Start scan for " + duration / 1000L + " seconds");
        // Stops the scan after the duration on the static handler's thread.
        handler.postDelayed((Runnable)new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, duration);
        // Set before the thread starts, so a second call made during startup returns "still
        // scanning".
        BleChannelManager.scanning = true;
        new Thread((Runnable)new Runnable() {
            @Override
            public void run() {
                if (BleChannelManager.bluetoothAdapter != null) {
                    // Scan without a service filter; handleLeScan matches devices by name
                    BleChannelManager.bluetoothAdapter.startLeScan(leScanCallback);
                    TagLog.info("c", "scan started");
                }
            }
        }).start();
    }

    protected void broadcast(final Intent intent) {
        if (this.activity != null) {
            this.activity.sendBroadcast(intent);
        }
    }

    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs an available slot, an adapter and an open GATT; a missing adapter or GATT falls
     * through to the warning below. Local registration happens for any characteristic. The
     * descriptor write is queued only for the measurement characteristic matching the slot's type,
     * and any other characteristic, or a rejected enqueue, reaches the "failed" log.
     */
    void setNotification(int channel, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (isChannelAvailable(channel)) {
            if (BleChannelManager.bluetoothAdapter != null) {
                BluetoothGatt gatt = channels[channel].gatt;
                if (gatt != null) {
                    gatt.setCharacteristicNotification(characteristic, enabled);
                    UUID characteristicId = characteristic.getUuid();
                    TagLog.info(tag, String.format("setCharacteristicNotification() char: %s", characteristic.getUuid().toString()));
                    // The four write characteristics get local registration only, with no
                    // descriptor write.
                    if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write0Char) == 0)  return;
                    if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write1Char) == 0)  return;
                    if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write2Char) == 0)  return;
                    if (characteristic.getUuid().toString().compareToIgnoreCase(GattUuids.write3Char) == 0)  return;
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.descriptorUuid));
                    if(descriptor != null) {
                        TagLog.info(tag, "descriptor permissions: " + descriptor.getPermissions());
                        if (descriptor.getValue() != null) {
                            TagLog.logBytes(tag, descriptor.getValue());
                        }
                        // This changes the local descriptor value even when no write is queued
                        // afterwards.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Only the measurement characteristic of the channel's device type is enabled
                        if ((DisplayUtils.isHeartRateChannel(channel)
                                ? UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb").equals(characteristicId)
                                : DisplayUtils.isCadenceChannel(channel) && UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb").equals(characteristicId))
                                && enqueueDescriptorWrite(channel, descriptor)) {
                            return;
                        }
                        TagLog.info(tag, String.format("Write char[%s] desc[%s] failed.", characteristic.getUuid().toString(), descriptor.getUuid().toString()));
                    }
                    else{
                        TagLog.warn("c", "descriptor not found:" + GattUuids.descriptorUuid);
                    }
                    return;
                }
            }
            TagLog.warn(tag, "setCharacteristicNotification: BluetoothAdapter not initialized");
        }
    }

    /**
     * Does not connect directly. It starts the rescan loop, and handleLeScan connects when the
     * device advertises.
     */
    public void connectDevice(int channel) {
        TagLog.info(tag, "startConnectingDevice");
        startReconnectThread(channel);
    }

    /**
     * Does nothing unless the slot exists, has a non-empty address and the adapter is enabled.
     */
    protected void startReconnectThread(int channel) {
        TagLog.info(tag, "startReconnectingThread() entered.");
        if (isChannelAvailable(channel)) {
            String channelAddr = channels[channel].address;
            if (channelAddr!= null && channelAddr.length() > 0) {
                if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){

                }else{
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TagLog.info("c", "reconnecting test: threadReconnecting() entered for channel %d, address=%s", channel, channels[channel].address);
                            // Lets only one loop run per slot. Starting a second thread for the
                            // same slot is a no-op.
                            if (channels[channel].reconnecting) {
                                return;
                            }
                            channels[channel].reconnecting = true;

                            TagLog.info("c", "threadReconnecting() start trying...");
                            // The loop keeps going while the slot is not connected and either a
                            // connect is pending (state 1) or it still has an address, GATT or
                            // name. It ends when the link comes up, shutdown sets stopped, or the
                            // slot's identity is cleared. For example, after clearChannel and
                            // closeGatt with state 0, the next check exits.
                            reconnectAttempts = 0;
                            // Rescan until the channel connects or its device is cleared
                            while (!stopped
                                    && channels != null
                                    && channels[channel] != null
                                    && channels[channel].connectionState != 2
                                    && (channels[channel].connectionState == 2
                                        || channels[channel].connectionState == 1
                                        || (channels[channel].address != null || channels[channel].gatt != null || channels[channel].deviceName != null))) {
                                ++reconnectAttempts;
                                TagLog.info("c", "Reconnecting ... " + reconnectAttempts);
                                // startScanInternal returns early while scanning is set, so the
                                // running scan has to be stopped before it can be restarted.
                                stopScan();
                                sleepQuietly(10);
                                // no time-out of its own (Long.MAX_VALUE overflowed the handler's clock and stopped it at once)
                                BleChannelManager.this.startScan(Integer.MAX_VALUE);
                                // The connection state is checked only between 20-second passes,
                                // so the loop can outlive a successful connect by up to 20 s.
                                sleepQuietly(20000);
                            }
                            if (channels[channel] != null) {
                                channels[channel].reconnecting = false;
                            }
                            // Stops whatever scan is running when the loop ends, including one
                            // started elsewhere.
                            BleChannelManager.this.stopScan();
                        }
                    })).start();
                }
            }
        }
    }

    /**
     * Keeps the slot and its listener but clears the identity. Together with a null GATT, this
     * lets a reconnect loop on this slot exit at its next check.
     */
    public void clearChannel(final int channel) {
        if (this.isChannelAvailable(channel)) {
            BleChannelManager.channels[channel].deviceName = null;
            BleChannelManager.channels[channel].address = null;
        }
    }

    public void stopScan() {
        this.stopScanInternal(false);
    }

    /**
     * clearNames wipes deviceName in every slot even when no scan is running. The adapter calls
     * run only if scanning was set.
     */
    public void stopScanInternal(final boolean clearNames) {
        if (clearNames) {
            for (int i = 0; i < 6; ++i) {
                if (BleChannelManager.channels[i] != null) {
                    BleChannelManager.channels[i].deviceName = null;
                }
            }
        }
        if (!BleChannelManager.scanning) {
            return;
        }
        BleChannelManager.scanning = false;
        if (bluetoothAdapter != null) {
            TagLog.info("c", "stop scanning hrm");
            // The same callback object passed to startLeScan has to be passed here for the scan to
            // stop.
            bluetoothAdapter.stopLeScan(leScanCallback);
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Offers bonded devices whose name starts with a DisplayUtils name at index 12 through 19 as
     * scan results, with RSSI 0 and no scan record. A device that matches several prefixes is
     * deduplicated by addScanResult.
     */
    protected void addBondedDevices() {
        if (bluetoothAdapter != null) {
            final Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices == null) {
                return;
            }
            for (int i = 12; i < 20; ++i) {
                final String validName = DisplayUtils.getDeviceName(i);
                if (validName != null) {
                    if (validName.length() > 0) {
                        for (final BluetoothDevice device : bondedDevices) {
                            TagLog.info(BleChannelManager.tag, "bonded device: " + device.getName());
                            if (device.getName() != null && device.getName().startsWith(validName)) {
                                addScanResult(device, 0, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a write only when the queue was empty before this add, that is, size 1 afterwards.
     * Otherwise it returns true and the write is started by handleDescriptorWrite once earlier
     * writes succeed. Example: queue A then B; A is written now, and B is written after A
     * succeeds. An unavailable slot also returns true.
     */
    boolean enqueueDescriptorWrite(final int channel, final BluetoothGattDescriptor descriptor) {
        TagLog.info(tag, "add write descriptor queue: " + descriptor.getCharacteristic().toString());
        if (this.isChannelAvailable(channel)) {
            BleChannelManager.channels[channel].writeQueue.add(descriptor);
            // Writes are serialized: only start one if the queue was empty
            if (BleChannelManager.channels[channel].writeQueue.size() == 1) {
                return writeDescriptor(channel, descriptor); }
        }
        return true;
    }

    /**
     * channel must be 0–5. A listener for a slot that does not exist yet is dropped.
     */
    public void setChannelListener(final int channel, final DeviceEventListener listener) {
        if (BleChannelManager.channels != null && BleChannelManager.channels[channel] != null) {
            BleChannelManager.channels[channel].listener = listener;
        }
    }

    /**
     * An interrupt is printed and swallowed. Because Thread.sleep clears the interrupt status when
     * it throws, callers such as the reconnect loop just keep going.
     */
    protected void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nulling the field matters: connect and setNotification test gatt for null, and the
     * descriptor timeout skips a null GATT.
     */
    protected void closeGatt(int channel) {
        if (isChannelAvailable(channel) && channels[channel].gatt != null) {
            synchronized (channels[channel].gatt) {
                try {
                    channels[channel].gatt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                channels[channel].gatt = null;
            }
        }
    }

    /**
     * Returns true when a connection was started or one is already pending or up. It returns false
     * for no adapter, a null address, a missing slot, an unknown device or an exception.
     */
    public boolean connect(final int channel, final String address) {
        try {
            TagLog.infoFormatted(tag, String.format("Ble try to connect %s, channel %d", address, channel));
            if (bluetoothAdapter == null || address == null) {
                TagLog.warn(tag, "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }
            TagLog.infoFormatted(tag, "isChannelAvailable return " + isChannelAvailable(channel));
            if (isChannelAvailable(channel)) {
                // State 1 or 2 means a connect is pending or done, so the request is treated as
                // already satisfied.
                if (channels[channel].connectionState != 1 && channels[channel].connectionState != 2) {
                    channels[channel].writeQueue.clear();
                    // The same address with a GATT still open only closes it and returns false.
                    // The next advertisement of that device, seen by handleLeScan, calls connect
                    // again, and this time it proceeds.
                    if (channels[channel].address != null && address.equals(channels[channel].address)) {
                        if (channels[channel].gatt != null) {
                            TagLog.info(tag, "mBluetoothGatt is existing, close it first for connection.");
                            closeGatt(channel);
                            return false;
                        }
                    }
                    // getRemoteDevice accepts only upper-case hex addresses, which is why the
                    // stored address is converted.
                    channels[channel].device = bluetoothAdapter.getRemoteDevice(address.toUpperCase());
                    if (channels[channel].device == null) {
                        TagLog.warn(tag, "Device not found.  Unable to connect.");
                        return false;
                    } else {
                        // Set before the UI runnable is posted, so a concurrent connect for this
                        // slot already sees a pending connection.
                        channels[channel].connectionState = 1;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // connectGatt runs on the UI thread with autoConnect false, which
                                // is a direct connection attempt. Its events arrive on this slot's
                                // callback.
                                channels[channel].channel = channel;
                                channels[channel].address = address;
                                channels[channel].deviceName = channels[channel].device.getName();
                                TagLog.info(tag, "connect device handler, channel=%d, address=%s", channel, address);
                                channels[channel].gatt = channels[channel].device.connectGatt(context, false, gattCallbacks[channel]);
                            }
                        });
                        TagLog.info(tag, "Trying to create a new connection, devname " + channels[channel].deviceName + " , addr " + address);
                        // Set here as well as in the runnable, so findChannelByAddress and the
                        // preferences save see the address before the UI thread runs.
                        channels[channel].address = address;

                        SharedPrefsUtil.getInstance().saveDeviceAddress(channels[channel].deviceName, channels[channel].address);
                        return true;
                    }
                } else {
                    TagLog.warn(tag, "BluetoothAdapter is connecting or connected.");
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Ignores null and channel numbers of 6 or more. It creates the slot on first use, reloads its
     * identity and configures DisplayUtils for the index. A slot has to pass through here before
     * any other method treats it as available.
     */
    public void updateChannel(GymDeviceModel bleinfo) {
        if (bleinfo != null && bleinfo.channel < 6) {
            if (BleChannelManager.channels == null) {
                BleChannelManager.channels = new ChannelInfo[6];
            }
            if (BleChannelManager.channels[bleinfo.channel] == null) {
                BleChannelManager.channels[bleinfo.channel] = new ChannelInfo();
            }
            BleChannelManager.channels[bleinfo.channel].load(bleinfo);
            DisplayUtils.configureChannel(bleinfo.channel, bleinfo.name, bleinfo.deviceKey);
            DisplayUtils.setChannelType(bleinfo.channel, bleinfo.channelType);
        }
    }

    /**
     * Receives successful reads and, through handleCharacteristicChanged, every notification,
     * always with status 0.
     */
    protected abstract void onCharacteristicData(final int p0, final BluetoothGatt p1, final BluetoothGattCharacteristic p2, final int p3);

    /**
     * Called once per matching prefix for each advertisement, repeats included.
     */
    protected abstract void onDeviceFound();

    /**
     * Reconnect loops exit at their next check, which can take up to 20 s. Open GATT connections
     * are not closed here.
     */
    void shutdown() {
        this.stopped = true;
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                bluetoothAdapter.cancelDiscovery();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only requests the disconnect. The state cleanup and the reconnect happen when the
     * disconnected callback reaches handleConnectionStateChange.
     */
    public void disconnect(final int channel) {
        TagLog.info(tag, "disconnect() entered.");
        if (isChannelAvailable(channel)) {
            if (bluetoothAdapter != null && channels[channel].gatt != null) {
                channels[channel].gatt.disconnect();
                return;
            }
            TagLog.warn(tag, "BluetoothAdapter not initialized, adapter " + bluetoothAdapter + ", gatt " + channels[channel].gatt);
        }
    }

    /**
     * Looks up the manager once and the adapter on every call. If the adapter is off, it marks the
     * session uninitialized and requests enabling, which returns before the radio is on. It still
     * returns true, while startScanInternal refuses scans until initialized becomes true.
     */
    protected boolean initialize() {
        if (bluetoothManager == null) {
            // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
            bluetoothManager = (BluetoothManager) DisplayUtils.getContext().getSystemService("bluetooth");
            if (bluetoothManager == null) {
                TagLog.error("c", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            TagLog.error("c", "bluetooth adpater is null.");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            UserSession.getInstance().initialized = false;
            bluetoothAdapter.enable();
        } else {
            UserSession.getInstance().initialized = true;
        }
        // Bonded devices become scan results even before any scan runs.
        addBondedDevices();
        TagLog.info("c", "ble service initialized");
        return true;
    }

    abstract void onChannelClosed(final int p0);

    abstract void onConnected(final int p0);

    abstract void onReady(final int p0, final BluetoothGatt p1);

    /**
     * Returns true only for an index from 0 to 5 whose slot has been created by updateChannel.
     */
    protected boolean isChannelAvailable(int channel) {
        if (BleChannelManager.channels == null) {
            TagLog.infoFormatted(tag, "marrBleChannelInfo == null");
        }
        if (BleChannelManager.channels[channel] == null) {
            TagLog.infoFormatted(tag, "marrBleChannelInfo [ channel ] == null");
        }
        if (channel < 0 || channel >= 6 || BleChannelManager.channels == null || BleChannelManager.channels[channel] == null) {
            return false;
        }
        return true;

    }

    /**
     * Checks the range only; the slot may still be empty.
     */
    protected boolean isValidChannel(int channel) {
        return channel >= 0 && channel < 6;
    }

    /**
     * A notification is handled exactly like a successful read.
     */
    public void handleCharacteristicChanged(final int channel, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        this.handleCharacteristicRead(channel, gatt, characteristic, 0);
    }

    public void handleCharacteristicRead(final int channel, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        if (status == 0) {
            this.onCharacteristicData(channel, gatt, characteristic, status);
        }
    }

    /**
     * A disconnect (newState 0) is handled first, whatever the status. Any other non-zero status
     * only requests a disconnect, whose own callback then does the cleanup. A successful connect
     * marks the slot, broadcasts, starts discovery and calls onConnected. A connecting state (1)
     * changes nothing.
     */
    public void handleConnectionStateChange(final int channel, final BluetoothGatt gatt, final int status, final int newState) {
        // The string literal is interned, so every instance and every channel shares this one
        // monitor, and state changes are handled one at a time.
        synchronized ("connection_state_lock") {
            TagLog.info("c", String.format("onConnectionStateChange() Entered., status = %d, newstate= %d, dev: %s", status, newState, gatt.getDevice().getAddress()));
            if (this.isChannelAvailable(channel)) {
                final ChannelInfo channelInfo = BleChannelManager.channels[channel];
                TagLog.info("c", "reconnecting test: on state change: " + gatt.getDevice().getAddress() + ", chanel "+ channel + ", status = " + status + ", newstate = " + newState);
                if (channelInfo != null) {
                    if (newState == 0) {
                        // Shared across channels: with two sensors connected it climbs to 2, and
                        // the "larger than 1" error is logged.
                        --this.connectCount;
                        TagLog.info("c", "(dis)connect times = " + this.connectCount);
                        this.handleDisconnected(channelInfo.channel);
                    }
                    else if (status != 0) {
                        TagLog.info("c", "status not success, gatt disconnecting");
                        gatt.disconnect();
                    }
                    else if (newState == 2) {
                        ++this.connectCount;
                        TagLog.info("c", "connect times = " + this.connectCount);
                        if (this.connectCount > 1) {
                            TagLog.error("c", "connect times larger than 1, = " + this.connectCount);
                        }
                        channelInfo.connectionState = 2;
                        UserSession session = UserSession.getInstance();
                        this.broadcastAction("com.tortavia.runmoreapp.bleservice.ClingBleService.ACTION_GATT_CONNECTED");
                        // discoverServices is called inside this log expression, and only its
                        // boolean result is logged. Discovery results arrive later in
                        // handleServicesDiscovered.
                        TagLog.infoFormatted("c", "Attempting to start service discovery:" + gatt.discoverServices() + " for device: " + channelInfo.deviceName + ", device: " + gatt.getDevice().getAddress());
                        // Stores the connected device's name in the session. handleDisconnected
                        // clears these fields again.
                        session.nickname = gatt.getDevice().getName();
                        session.isVip = true;
                        this.onConnected(channelInfo.channel);
                    }
                }
            }
        }
    }

    /**
     * Only logs. Descriptor reads do not affect the write queue.
     */
    public void handleDescriptorRead(final int channel, final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        TagLog.info("c", String.format("onDescriptorRead() descriptor[%s] status = %d", descriptor.getUuid().toString(), status));
    }

    /**
     * On success it cancels the timeout, pops the finished write and starts the next. On failure
     * it drops every queued write and disconnects. Example: with queue [A, B], A succeeding leaves
     * [B] and writes B; B succeeding empties the queue and, if ready is set, fires the ready
     * broadcast and onReady.
     */
    public void handleDescriptorWrite(final int channel, final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        TagLog.info("c", String.format("onDescriptorWrite() descriptor[%s] status = %d", descriptor.getUuid().toString(), status));
        if (isChannelAvailable(channel)) {
            final ChannelInfo channelInfo = channels[channel];
            if (channelInfo == null) {
                return;
            }
            if (status == 0) {
                // removeCallbacks matches the exact Runnable object posted, which is why
                // descriptorTimeouts reuses one object per channel.
                channelInfo.handler.removeCallbacks(descriptorTimeouts[channel]);
                channelInfo.writeQueue.remove();
                int writens = channelInfo.writeQueue.size();
                if (writens > 0) {
                    // channelInfo.channel is the slot index (see the field), which writeDescriptor
                    // needs.
                    writens = channelInfo.channel;
                    writeDescriptor(writens, (BluetoothGattDescriptor) channelInfo.writeQueue.element());
                }
                // With ready set, the successful write that empties the channel's queue fires the
                // ready broadcast and onReady.
                if (BleChannelManager.ready && channelInfo.writeQueue.isEmpty()) {
                    broadcastAction("com.tortavia.runmoreapp.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY");
                    onReady(channel, gatt);
                }
            }
            else {
                // The remaining writes are dropped so the next connection starts with an empty
                // queue.
                channelInfo.writeQueue.clear();
                disconnect(channelInfo.channel);
            }
        }
    }

    /**
     * Only logs. Reliable writes do not drive any state here.
     */
    public void handleReliableWriteCompleted(final int channel, final BluetoothGatt gatt, final int status) {
        TagLog.info("c", String.format("onReliableWriteCompleted() status = %d", status));
    }
}
