/*
 * Singleton BLE channel manager that reacts to per-channel link events and forwards them to each
 * channel's DeviceEventListener, to app broadcasts and to an intent carrying heart rate values.
 * Internal events become integer codes queued on eventHandler, which maps them to broadcast
 * actions, so receivers see them later on that handler's thread. The shared static handlers exist
 * only once the private constructor's initialize() call succeeds, and getInstance creates the
 * single instance on first use.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import util.TagLog;
import app.util.DisplayUtils;
import app.util4.UserSession;

public final class ClingCommunicator extends BleChannelManager
{
    private static final String TAG;
    /**
     * Static and shared by the single instance; all four stay null unless initialize() returned
     * true in the constructor, and postMessage relies on eventHandler being set.
     */
    private static Handler eventHandler;
    private static Handler mainHandler;
    private static Handler retryHandler;
    private static Handler timeoutHandler;
    /**
     * Turns true only at the end of a successful constructor.
     */
    public static boolean initialized;
    private int currentSlot;
    private int mode;
    private final int maxRetries2 = 5;
    private boolean paused;
    private final int retryAttemptLimit = 10;
    private final int retryInterval = 1;
    final int stateConnected = 2;
    final int stateIdle = 0;
    final int stateScanning = 1;

    static {
        ClingCommunicator.initialized = false;
        TAG = "ClingCommunicator";
        ClingCommunicator.mainHandler = null;
        ClingCommunicator.eventHandler = null;
        ClingCommunicator.retryHandler = null;
        ClingCommunicator.timeoutHandler = null;
    }

    private ClingCommunicator() {
        super();
        this.mode = 1;
        this.paused = false;
        this.currentSlot = 0;
        TagLog.enableTag(ClingCommunicator.TAG);
        // Each no-argument Handler binds to the Looper of the thread running this constructor,
        // which is the thread that first calls getInstance.
        if (this.initialize()) {
            ClingCommunicator.mainHandler = new Handler();
            // Turns internal message codes into broadcasts.
            ClingCommunicator.eventHandler = new Handler() {
                @Override
                public void handleMessage(final Message message) {

                    super.handleMessage(message);
                    final Context context = DisplayUtils.getContext();
                    // Codes without a case here, such as 1006 or 1009, are dropped without any
                    // output.
                    switch (message.what) {
                        case 1000: {
                            broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE");
                            break;
                        }
                        case 1001: {
                            broadcastAction2("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND");
                            break;
                        }

                        case 1002: {
                            broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_DEREGISTER");
                            break;
                        }
                        case 1003: {
                            broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT");
                            break;
                        }

                        case 1004: {
                            broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_STREAMING_PROGRESS");
                            break;
                        }

                        case 1005: {
                            broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE");
                            break;
                        }

                        case 1007: {
                            // Only this code checks for a context; when DisplayUtils.getContext()
                            // is null the failure broadcast is skipped.
                            if (context != null) {
                                broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED");
                                break;
                            }
                            break;
                        }

                        case 1008: {
                            broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
                            break;
                        }

                        case 1012: {
                            TagLog.info(ClingCommunicator.TAG, "msg_CLING_NETWORK_SEND_BINDING_INFO");
                            break;
                        }

                        case 1013: {
                            TagLog.info(ClingCommunicator.TAG, "msg_CLING_SOS_MESSAGE_RECEIVED");
                            broadcastAction2("com.tortavia.runmoreapp.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED");
                            break;
                        }

                        case 1014: {
                            // Restarts a 60-second scan half a second later, posted through a new
                            // Handler on this handler's thread instead of running inside the
                            // current dispatch.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startScan(60000L);
                                }
                            }, 500L);
                            break;
                        }
                    }
                    return;
                }
            };
            ClingCommunicator.retryHandler = new Handler();
            ClingCommunicator.timeoutHandler = new Handler();
            ClingCommunicator.initialized = true;
            TagLog.info(ClingCommunicator.TAG, "ClingCommunicator() exited");
        }
    }

    /**
     * The holder class is initialised on the first call, so construction runs once and lazily
     * under the class initialisation lock.
     */
    public static ClingCommunicator getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Queues the code instead of handling it here, so handling always happens later on
     * eventHandler's thread.
     */
    private void postMessage(final int n) {
        ClingCommunicator.eventHandler.sendMessage(ClingCommunicator.eventHandler.obtainMessage(n));
    }

    private void broadcastAction2(final String action) {
        this.broadcast(new Intent(action));
    }

    @Override
    void onChannelClosed(final int n) {
        TagLog.info(ClingCommunicator.TAG, "onBleDisconnected: entered");
        if (this.isChannelAvailable(n)) {
            final BleChannelManager.ChannelInfo channelInfo = this.channels[n];
            channelInfo.enabled = false;
            UserSession.getInstance().gender = 0;
            TagLog.info(ClingCommunicator.TAG, "onBleDisconnected: stop jni.");
            if (channelInfo.listener != null) {
                TagLog.info(ClingCommunicator.TAG, "onBleDisconnected: callback SDK onDeviceDisconnected enter.");
                channelInfo.listener.onDeviceDisconnected();
                TagLog.info(ClingCommunicator.TAG, "onBleDisconnected: callback SDK onDeviceDisconnected exit.");
            }
        }
        TagLog.info(ClingCommunicator.TAG, "onBleDisconnected: exit");
    }

    @Override
    void onConnected(final int n) {
        if (this.isChannelAvailable(n)) {
            final DeviceEventListener listener = this.channels[n].listener;
            if (listener != null) {
                listener.onDeviceConnected();
            }
        }
    }

    @Override
    protected void onCharacteristicData(final int n, final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int n2) {
        final String address = bluetoothGatt.getDevice().getAddress();
        if (this.isChannelAvailable(n)) {
            final BleChannelManager.ChannelInfo channelInfo = this.channels[n];
            if (n != channelInfo.channel) {
                TagLog.error(ClingCommunicator.TAG,"responseForCharacteristicRead(): require ch:%d, dev:%s, got bleinfo: %s", new Object[] { n, address, channelInfo.toString() });
            }
            if (DisplayUtils.isHeartRateChannel(n)) {
                // Bit 0 of the flags selects a 16-bit or an 8-bit heart rate value.
                int n3;
                // 17 and 18 are BluetoothGattCharacteristic.FORMAT_UINT8 and FORMAT_UINT16; the
                // choice here is taken from the characteristic's property bits.
                if ((0x1 & bluetoothGattCharacteristic.getProperties()) != 0x0) {
                    n3 = 18;
                }
                else {
                    n3 = 17;
                }
                // Offset 1 skips the leading flags byte: value bytes 00 48 read with FORMAT_UINT8
                // give 72.
                final int intValue = bluetoothGattCharacteristic.getIntValue(n3, 1);
                TagLog.info(ClingCommunicator.TAG, "sending heartrate: %d to Gomore", intValue);
                final Intent intent = new Intent();
                intent.putExtra("com.tortavia.clingrummoresdk.util.ClingConst.KEY_ACTION_STRING_HR_INFO", intValue);
                intent.setAction("com.tortavia.clingrummoresdk.util.ClingConst.ACTION_STRING_HR_UPDATE");
                // Sent through DisplayUtils.sendIntent with the rate as an int extra, not through
                // this class's broadcast helper.
                DisplayUtils.sendIntent(intent);
            }
            else if (DisplayUtils.isCadenceChannel(n)) {
                final byte b = bluetoothGattCharacteristic.getValue()[0];
            }
        }
    }

    @Override
    protected void onDeviceFound() {
        this.postMessage(1001);
    }

    @Override
    void onReady(final int n, final BluetoothGatt bluetoothGatt) {
        if (this.isChannelAvailable(n)) {
            TagLog.info(ClingCommunicator.TAG, "start cling sdk now.");
            final BleChannelManager.ChannelInfo channelInfo = this.channels[n];
            if (channelInfo != null) {
                DisplayUtils.isHeartRateChannel(channelInfo.channel);
            }
        }
    }

    @Override
    void shutdown() {
        TagLog.info(ClingCommunicator.TAG, "deInit() entered.");
        super.shutdown();
        for (int i = 0; i < 6; ++i) {
            this.clearChannel(i);
        }
        this.stopScanInternal(true);
        for (int n = 0; n < 6; ++n) {
            this.disconnect(n);
        }
    }

    abstract static class InstanceHolder {
        static ClingCommunicator instance = new ClingCommunicator();
    }
}
