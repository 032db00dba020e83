/*
 * Runs a bound Android service that scans for one Bluetooth LE device by name, connects to it,
 * subscribes to its notifications and reports progress as broadcast Intents. setName stores the
 * target name and starts a scan, and leScanCallback stops the scan and calls connect when a
 * result's name matches. gattCallback then starts service discovery, picks characteristics by
 * service UUID and device name, and enableNotifications subscribes to them, after which incoming
 * bytes are converted to text and broadcast. mConnectionState and bluetoothGatt are shared by the
 * callbacks, the scan timeout and the public methods, and setEnable or initialize must set
 * bluetoothAdapter before scanning or connecting.
 */
package com.cynovel.smartscalesdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import util.BytesUtils;
import app.util.LogUtil;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Handle created by connect and cleared only by close; the callbacks and enableNotifications
     * issue their GATT requests through it.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Set in only one branch of onServicesDiscovered; until then sendLight returns without
     * writing.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Service chosen by the latest onServicesDiscovered run.
     */
    private BluetoothGattService gattService;
    /**
     * Numeric state written by this class: 0 after a drop or failure, 17 while connecting, 34 once
     * connected, 51 while disconnecting, 136 while scan results arrive, 153 after a timed-out
     * scan.
     */
    public int mConnectionState = 0;

    /**
     * Handler created with no Looper argument, so it binds to the thread that constructs the
     * service; it runs the scan timeout and the delayed connect.
     */
    private Handler handler = new Handler();


    /**
     * Target name from setName; compared with scanned names and used to choose characteristics
     * after discovery.
     */
    private String deviceName;


    /**
     * Defaults kept until setInfo replaces them.
     */
    int gender = 1;
    int unit = 0;
    int age = 20;
    float height = 1.70f;

    /**
     * Receives the GATT events for the connection opened in connect and turns each into a
     * broadcast.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    LogUtil.debug("=======status:" + status + ",newState===" + newState);
                    // Any non-success status falls to the else branch and is treated as a drop,
                    // whatever newState says.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            LogUtil.debug("------connectedSuccess-----");
                            // Discovery finishes asynchronously in onServicesDiscovered; this
                            // CONNECTED broadcast comes before notifications are set up, and
                            // enableNotifications sends CONNECTED again afterwards.
                            LogUtil.debug("-------discover service--" + bluetoothGatt.discoverServices() + "-------");
                            broadcastExtra(
                                    "com.example.bluetooth.le.ACTION_GATT_CONNECTED",
                                    "com.example.bluetooth.le.ACTION_GATT_CONNECTED",
                                    getString(R$string.connectedSuccessful));
                            mConnectionState = 34;
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            LogUtil.debug("-----disconnected-----");
                            broadcastExtra(
                                    "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED",
                                    "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED",
                                    getString(R$string.connectedFail));
                            mConnectionState = 0;

                            // Releases the client passed in; the bluetoothGatt field keeps its
                            // reference until close() clears it.
                            gatt.disconnect();
                            gatt.close();

                        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                            LogUtil.debug("-------connecting-----");
                            broadcastExtra(
                                    "com.example.bluetooth.le.ACTION_GATT_CONNECTING",
                                    "com.example.bluetooth.le.ACTION_GATT_CONNECTING",
                                    getString(R$string.connecting));
                            mConnectionState = 17;
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                            LogUtil.debug("-------断开中-----");
                            broadcastExtra(
                                    "com.example.bluetooth.le.ACTION_GATT_DISCONNECTING",
                                    "com.example.bluetooth.le.ACTION_GATT_DISCONNECTING",
                                    getString(R$string.unConnecting));
                            mConnectionState = 51;
                        }

                    } else {
                        LogUtil.debug("-----connectedFail-----");
                        broadcastExtra(
                                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED",
                                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED",
                                getString(R$string.connectedFail));
                        mConnectionState = 0;

                        gatt.disconnect();
                        gatt.close();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    LogUtil.debug("------onServicesDiscovered----");
                    List<BluetoothGattService> gattServices = gatt.getServices();


                    BluetoothGattCharacteristic bcNotify = null;
                    BluetoothGattCharacteristic bcWrite = null;

                    // Stays 0 if neither known service is present; otherwise it is 1 or 2
                    // depending on which of the two UUIDs appears first, because the loop breaks
                    // on the first hit.
                    int model = 0;

                    for (int i = 0; i < gattServices.size(); i++) {
                        String serviceUUID = gattServices.get(i).getUuid().toString();
                        LogUtil.info("----serviceUUID----" + serviceUUID);
                        if (serviceUUID.equals("00001910-0000-1000-8000-00805f9b34fb")) {
                            LogUtil.debug("------model 1------");
                            model = 1;
                            break;
                        } else if (serviceUUID.equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                            LogUtil.debug("------model 2------");
                            model = 2;
                            break;
                        }
                    }


                    // One specific device name takes this branch even when model is 0 or 2;
                    // bcWrite stays null, so only fff2 is subscribed.
                    if (model == 1 || "FSRKB-EWQ01".equals(getDeviceName())) {
                        LogUtil.debug("-----ear-/-model 01---");
                        gattService = gatt.getService(UUID.fromString("00001910-0000-1000-8000-00805f9b34fb"));

                        bcNotify = gattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));

                    } else if (model == 2) {


                        // Within model 2 three layouts are chosen by name. For example,
                        // "000FatScale01" skips this exact-name branch, matches the next one, and
                        // gets notify fff1 plus second characteristic fff6, while an unmatched
                        // name gets only fff6 as its notify characteristic.
                        if ("Holtek_ BodyFatScal".equals(getDeviceName())) {
                            LogUtil.debug("-----Holtek_BodyFatScal------");
                            gattService = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

                            // Only this layout fills commandCharacteristic, so sendLight works
                            // only for this device name.
                            commandCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));

                            bcNotify = gattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                            bcWrite = gattService.getCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"));

                        } else if (getDeviceName() != null && (getDeviceName().equals("000FatScale01") || getDeviceName().equals("000FatScale02") ||
                                getDeviceName().contains("FatScale"))) {
                            LogUtil.debug("-----fatScale------");
                            gattService = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

                            bcNotify = gattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                            bcWrite = gattService.getCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"));

                        } else {
                            LogUtil.debug("-------genenral model------");
                            gattService = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

                            bcNotify = gattService.getCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"));
                        }
                    } else {
                        // Unknown service layout: nothing to subscribe to
                        return;
                    }

                    // Passing the discovery status lets enableNotifications do nothing when
                    // discovery failed.
                    enableNotifications(bcNotify, bcWrite, status);

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // Broadcast on every write completion; the status argument is not checked.
                    broadcastExtra("write_succeed", "write_succeed",
                            getString(R$string.writedSuccessful));
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    LogUtil.debug("--------onCharacteristicChanged---------");
                    byte[] data = characteristic.getValue();
                    if (data != null) {
                        // Bytes are turned into text for the broadcast; both a null result and the
                        // literal text "null" are dropped.
                        String codeString = BytesUtils.bytesToString(data);

                        if (codeString != null && !codeString.equals("null")) {
                            LogUtil.debug("codeString===" + codeString);
                            // The action and extra key are the same string, so receivers read the
                            // payload under the action name.
                            broadcastExtra("com.example.bluetooth.le.EXTRA_DATA", "com.example.bluetooth.le.EXTRA_DATA",
                                    codeString);
                        }
                    }
                }
            };


    /**
     * Each scan result broadcasts SEARCHING and sets state 136; only a result whose name equals
     * deviceName stops the scan and connects.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogUtil.debug("----onLeScan----" + device.getName());
            broadcastExtra(
                    "com.example.bluetooth.le.ACTION_SEARCHING",
                    "com.example.bluetooth.le.ACTION_SEARCHING",
                    getString(R$string.searchingDevice));
            mConnectionState = 136;

            if (getDeviceName().equals(device.getName())) {
                LogUtil.debug("----Scanned----" + device.getName());
                broadcastExtra("search_device", "search_device", "搜到设备" + device.getName() + "," + device.getAddress());
                // Stopping the scan and removing the pending timeout together keeps
                // ScanTimeoutTask from reporting a failure after a match.
                scanLeDevice(false);

                handler.removeCallbacks(scanTimeoutTask);
                try {
                    // Blocks the scan callback thread for 300 ms; with the 100 ms post below,
                    // connect starts about 400 ms after the match.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Connects by the MAC address taken from this scan result.
                        connect(device.getAddress());
                    }
                }, 100);
            }
        }
    };


    /**
     * Lazily fills bluetoothManager and bluetoothAdapter, keeping an adapter already set; unlike
     * initialize it reports no result.
     */
    private void initAdapter() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.debug("Unable to initialize BluetoothManager.");
                return;
            }
        }

        if (bluetoothAdapter != null) {
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.debug("Unable to obtain a BluetoothAdapter.");
            return;
        }
    }

    private String getDeviceName() {
        return deviceName;
    }

    /**
     * Sends a broadcast with one String extra; every caller in this class passes the same string
     * for action and key.
     */
    private void broadcastExtra(String action, String extra, String values) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, values);
        sendBroadcast(intent);
    }


    /**
     * Subscribes bcNotify, then bcWrite if it also notifies. CONNECTED is broadcast after the
     * first descriptor write when bcWrite is null, otherwise after the second. bcNotify must be
     * non-null.
     */
    private void enableNotifications(BluetoothGattCharacteristic bcNotify, BluetoothGattCharacteristic bcWrite, int status) {
        int charaProp = bcNotify.getProperties();
        // -1 sets every bit, but it is never tested because a null bcWrite returns before the
        // second check.
        int charaProp2 = -1;

        if (bcWrite != null) {
            charaProp2 = bcWrite.getProperties();
        }

        // When discovery failed or bcNotify cannot notify, nothing is subscribed and no CONNECTED
        // broadcast is sent from here.
        if (status == BluetoothGatt.GATT_SUCCESS && ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
            LogUtil.debug("--------具有通知属性----charaProp-" + charaProp);
            // Enables only local delivery of notifications; the peripheral starts sending once the
            // descriptor below is written.
            bluetoothGatt.setCharacteristicNotification(bcNotify, true);

            // 0x2902 is the standard Client Characteristic Configuration Descriptor; writing
            // ENABLE_NOTIFICATION_VALUE to it turns notifications on at the peripheral.
            BluetoothGattDescriptor descriptor = bcNotify.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                LogUtil.debug(bcNotify.getUuid() + "激活通知属性： " + bluetoothGatt.writeDescriptor(descriptor));

                // Without a second characteristic, setup ends here, so this is the point to report
                // the connection.
                if (bcWrite == null) {
                    broadcastExtra("com.example.bluetooth.le.ACTION_GATT_CONNECTED",
                            "com.example.bluetooth.le.ACTION_GATT_CONNECTED",
                            getString(R$string.connectedSuccessful));
                }
            }


            // Stops when there is no second characteristic to subscribe.
            if (bcWrite == null) return;

            if (((charaProp2 & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                LogUtil.debug("--------具有通知属性-------");

                bluetoothGatt.setCharacteristicNotification(bcWrite, true);
                descriptor = bcWrite.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {

                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    LogUtil.debug(bcWrite.getUuid() + "激活通知属性： " + bluetoothGatt.writeDescriptor(descriptor));
                    LogUtil.debug("----------体重称连接成功---------------");
                    broadcastExtra("com.example.bluetooth.le.ACTION_GATT_CONNECTED",
                            "com.example.bluetooth.le.ACTION_GATT_CONNECTED",
                            getString(R$string.connectedSuccessful));

                }
            }
        }

    }


    /**
     * Releases the GATT client and clears the field; later calls return early.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        // Requires initialize or setEnable to have set the adapter.
        if (bluetoothAdapter == null || address == null) {
            LogUtil.debug("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.warn("Device not found.  Unable to connect.");
            return false;
        }

        LogUtil.debug("-----开始连接蓝牙设备-----");

        broadcastExtra("com.example.bluetooth.le.ACTION_GATT_CONNECTING",
                "com.example.bluetooth.le.ACTION_GATT_CONNECTING",
                getString(R$string.connecting));

        // Sets the connecting state before connectGatt, which reports the outcome later through
        // gattCallback.
        mConnectionState = 17;

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        LogUtil.verbose("Trying to create a new connection.");
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Does nothing without a live handle; the final state arrives in onConnectionStateChange,
        // which then closes the client.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.warn("BluetoothAdapter not initialized");
            return;
        }

        LogUtil.debug("-------断开中-----");

        broadcastExtra("com.example.bluetooth.le.ACTION_GATT_DISCONNECTING",
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTING",
                getString(R$string.unConnecting));

        mConnectionState = 51;
        // Only requests the disconnect; the handle stays until the callback or close releases it.
        bluetoothGatt.disconnect();
    }

    /**
     * Returns whether the RSSI read request was started, not the RSSI itself.
     */
    public boolean getRssiVal() {
        if (bluetoothGatt == null) return false;

        return bluetoothGatt.readRemoteRssi();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null, not an empty list, when there is no connection.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.debug("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // Unlike initAdapter, this always re-reads the adapter from the manager.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.debug("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Asks the adapter to turn on and returns that request's result; bluetoothAdapter must already
     * be set.
     */
    public boolean isEnable() {
        return bluetoothAdapter.enable();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // scanLeDevice posts this task, so it must exist before the first scan.
        scanTimeoutTask = new ScanTimeoutTask();
        // Turns off LogUtil output for the service's lifetime.
        LogUtil.setEnabled(false);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        // such that resources are cleaned up properly. Here close() is
        // invoked when the UI is disconnected from the Service.
        close();
        // close() runs first, so a rebinding client has to connect again.
        return super.onUnbind(intent);
    }


    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(
            BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.warn("BluetoothAdapter not initialized");
            return;
        }
        // The read result goes to onCharacteristicRead, which gattCallback does not override.
        bluetoothGatt.readCharacteristic(characteristic);
    }


    /**
     * true posts the 90000 ms timeout and starts scanning; false only stops the scan, so callers
     * also remove scanTimeoutTask, as leScanCallback does. bluetoothAdapter must be set.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    public void scanLeDevice(final boolean enable) {
        LogUtil.debug("---scanLeDevice-name--" + deviceName);
        if (enable) {
            handler.postDelayed(scanTimeoutTask, 90000);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

    }

    /**
     * Writes raw bytes to commandCharacteristic; completion is reported by onCharacteristicWrite
     * as a write_succeed broadcast.
     */
    public void sendLight(byte[] data) {
        if (commandCharacteristic == null) return;

        if (bluetoothGatt == null) return;

        LogUtil.debug("-----设置写成功-------");

        commandCharacteristic.setValue(data);
        LogUtil.debug("####" + bluetoothGatt.writeCharacteristic(commandCharacteristic) + "       " + BytesUtils.bytesToString(data));
    }

    private ScanTimeoutTask scanTimeoutTask;


    /**
     * Runs 90 s after a scan starts unless removed first, and always stops the scan.
     */
    private class ScanTimeoutTask implements Runnable {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);

            LogUtil.debug("------timeout--stopScan---------");

            // Failure is reported only while state is still 136, after results arrived but none
            // matched. If no result arrived and state was 0, the scan stops silently.
            if (mConnectionState == 136) {
                broadcastExtra(
                        "com.example.bluetooth.le.ACTION_SEARCHFAIL",
                        "com.example.bluetooth.le.ACTION_SEARCHFAIL",
                        getString(R$string.searchFailDevice));
                mConnectionState = 153;

                LogUtil.debug("--------searchedFail---------");
            }
        }
    };

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.warn("BluetoothAdapter not initialized");
            return;
        }
        // Changes local delivery for the characteristic; the descriptor write below applies the
        // peripheral-side setting.
        bluetoothGatt.setCharacteristicNotification(
                characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        if (descriptor != null) {
            LogUtil.verbose("-----------write descriptor---------");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }


    /**
     * Initializes the adapter, then requests power-on only if it is off.
     */
    public void setEnable() {
        initAdapter();
        if (bluetoothAdapter.isEnabled()) {
            return;
        }
        bluetoothAdapter.enable();
    }

    /**
     * Stores the profile values passed by the caller.
     */
    public void setInfo(int gender, int unit, int age, float height) {
        this.gender = gender;
        this.unit = unit;
        this.age = age;
        this.height = height;
    }


    // Stores the target device name and starts scanning for it
    public void setName(String deviceName) {
        // Scanning starts at once, so the adapter must be ready before this call.
        this.deviceName = deviceName;
        LogUtil.debug("----deviceName----" + this.deviceName);
        scanLeDevice(true);
    }


    /**
     * Request to write to a given {@code BluetoothGattCharacteristic}. The write
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to write to.
     */
    public void writeCharacteristic(
            BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.warn("BluetoothAdapter not initialized");
            return;
        }
        // Writes the characteristic's current value; completion arrives as a write_succeed
        // broadcast.
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Hands bound clients this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service so bound clients call its methods directly.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Returned from onBind to every client.
     */
    private final IBinder binder = new LocalBinder();


}
