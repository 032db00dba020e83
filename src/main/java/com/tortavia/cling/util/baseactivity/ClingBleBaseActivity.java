/*
 * Base activity that links screens to `ClingCommunicatorService`: it starts and stops the service,
 * binds to it, and turns its BLE broadcasts into overridable hooks. Starting and stopping are
 * guarded by `DeviceState.notifyEnabled`. Binding reuses the service instance cached in
 * `DeviceState` when one exists, and otherwise binds and caches the result. `onResume` registers
 * `bleReceiver` and binds when `bindRequested` is set, and `onPause` reverses both. Registration
 * by code searches the devices found by scanning and matches the tail of each device's name.
 */
package com.tortavia.cling.util.baseactivity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import app.util.DeviceState;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.clingsdk.bleservice.ClingBleService;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;

import app.ble.BleDevice;

public abstract class ClingBleBaseActivity extends ClingContentCacheActivity {
    /**
     * Set and cleared only by `bleReceiver` on the GATT connected and disconnected broadcasts.
     */
    protected boolean gattConnected = false;
    /**
     * Lets `unregisterBleReceiver` run more than once safely. `onResume` sets it just before
     * registering.
     */
    protected boolean bleReceiverRegistered     = false;

    /**
     * Lists every action that `bleReceiver` dispatches on, eleven in all.
     */
    protected static IntentFilter createBleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE");
        intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE");
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND");
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER");
        return intentFilter;
    }

    @Override
    protected void onDataReset() {
        StopBleService();
    }

    @Override
    protected void onBleReset() {
        unbindBleService();
    }

    protected void bindBleService(){
        // If another binding already cached the service in `DeviceState`, the service is reused
        // and `onServiceReady` runs at once. `serviceBound` then stays false, so
        // `unbindBleService` will not unbind.
        if(DeviceState.getInstance().communicatorService == null) {
            LogUtil.logInfo(logTag, "bindClingCommService() entered.  ClingData.getInstance().mBleCommService == null");
            final Intent communicatorIntent = new Intent(this, ClingCommunicatorService.class);
            // Binding is asynchronous: `onServiceReady` runs later from `bleServiceConnection`.
            // `serviceBound` is set immediately so a later unbind matches this bind.
            bindService(communicatorIntent, bleServiceConnection, Context.BIND_NOT_FOREGROUND);
            serviceBound = true;
        }else{
            LogUtil.logInfo(logTag, "bindClingCommService() entered.  ClingData.getInstance().mBleCommService != null");
            communicatorService = DeviceState.getInstance().communicatorService;
            onServiceReady();
        }
    }

    protected void onServiceReady() {
        // stub, to be overloaded
    }

    protected void onBleServiceDisconnected() {
        // stub, to be overloaded
    }

    protected void onDeregister(){}
    protected void onGattDisconnected(){}
    protected void onPeripheralConnected(){
        LogUtil.logInfo(logTag, String.format("peripheralConnected() Entered."));
    }
    protected void onDeviceFound(){
        // stub, to be overloaded
    }

    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logInfo(logTag, "onServiceConnected mBleServiceConnection entered.");
            // The binder is cast to `LocalBinder`, which requires the service to run in this
            // process. The instance is stored in `DeviceState` for later `bindBleService` calls.
            communicatorService = ((ClingCommunicatorService.LocalBinder) service).getService();
            DeviceState.getInstance().communicatorService = communicatorService;
            onServiceReady();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.logInfo(logTag, "onServiceDisconnected().");
            onBleServiceDisconnected();
        }
    };


    protected void unregisterBleReceiver(){
        if(bleReceiverRegistered){
            unregisterReceiver(bleReceiver);
            bleReceiverRegistered = false;
        }
    }

    protected final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A GATT connection only sets the flag. `onPeripheralConnected` fires later, when the
            // characteristics-ready broadcast arrives. The RX data actions are received but
            // ignored here.
            if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED".equals(action)) {
                LogUtil.logInfo(logTag, "Gatt connected");
                gattConnected = true;
            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED".equals(action)) {
                LogUtil.logInfo(logTag, "Gatt disconnected");
                gattConnected = false;
                onGattDisconnected();
            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                LogUtil.logInfo(logTag, "Gatt service discovered");
            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE".equals(action)) {
                LogUtil.logInfo(logTag, "Gatt characteristic changed");
            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY".equals(action)) {
                LogUtil.logInfo(logTag, "Gatt characteristic all found");
                onPeripheralConnected();
            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE".equals(action)) {

            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE".equals(action)) {

            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE".equals(action)) {

            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE".equals(action)) {

            } else if("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND".equals(action)){
                onDeviceFound();
            } else if("com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER".equals(action)){
                onDeregister();
            }
        }
    };

    @Override
    void onSessionReset() {
        if(communicatorService != null) {
            communicatorService.disconnectBleDevice();
            communicatorService.stopAutoConnecting();
            communicatorService.stopDeviceLeScan();
            communicatorService.stopClingSDK();
        }
        StopBleService();
    }

    private boolean serviceBound = false;

    protected void unbindBleService(){
        if(serviceBound) {
            unbindService(bleServiceConnection);
            // This clears only the field. `DeviceState` still holds the service, so the next
            // `bindBleService` reuses it without binding.
            this.communicatorService = null;
            serviceBound = false;
        }
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * Clears the registered device ID by setting it to the string `"null"` and asks the service to
     * connect. Returns false only when no service is present.
     */
    public boolean startRegistration(BluetoothDevice device) {
        if (this.communicatorService != null) {
            this.communicatorService.setRegisteredDeviceID("null");
            this.communicatorService.connectToPeripheral();

            LogUtil.logInfo(this.logTag, String.format("startRegistration() exit"));
            return true;
        } else {
            return false;
        }
    }

    public String mDeviceAddress;
    public String mDevName;

    protected String bleCode;

    /**
     * Returns false for a null code, when no service is present, or when no found device matches
     * the code.
     */
    public boolean startRegistration(String blecode){
        if( blecode == null){
            return false;
        }

        LogUtil.logInfo(logTag, "startRegistration() entered, blecode=" + blecode);
        bleCode = blecode;
        LogUtil.logInfo(logTag, "try to search ble device");

        if(communicatorService != null) {
            // Locks the shared found-device list so it is not changed while being iterated.
            synchronized(ClingBleService.mFoundDeviceInfo) {
                LogUtil.logInfo(logTag, "search ble device now, total found="+ClingBleService.mFoundDeviceInfo.size());
                for(final BleDevice bleobj:ClingBleService.mFoundDeviceInfo) {
                    final String nm = bleobj.getDevice().getName();
                    LogUtil.logInfo(logTag, String.format("peripheral: %s, %s", nm, blecode));
                    // A device's code is its name from index 6 on, and names shorter than 10
                    // characters are skipped. For example, `ABCDEF12AB` gives `12AB`, which
                    // matches a blecode of `12ab` because the comparison ignores case.
                    if (nm.length() >= 10) {
                        final String str = nm.substring(6);
                        LogUtil.logInfo(logTag, String.format("devcode: %s, %s", str, blecode));
                        if (str.compareToIgnoreCase(blecode) == 0) {
                            LogUtil.logInfo(logTag, String.format("register %s now", blecode));

                            this.communicatorService.setRegisteredDeviceID("null");
                            this.communicatorService.connectToPeripheral();

                            LogUtil.logInfo(this.logTag, String.format("startRegistration() exit"));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void StartBleService(){
        // `notifyEnabled` records in `DeviceState` whether the service was started, so repeated
        // calls start it only once. `StopBleService` stops it only when the flag is set.
        if(DeviceState.getInstance().notifyEnabled == false) {
            LogUtil.logInfo(logTag, "StartBleService() entered.");
            DeviceState.getInstance().notifyEnabled = true;
            startService(new Intent(this, ClingCommunicatorService.class));
        }
    }

    public void StopBleService(){
        if(DeviceState.getInstance().notifyEnabled){
            DeviceState.getInstance().notifyEnabled = false;
            stopService(new Intent(this, ClingCommunicatorService.class));
        }
    }

    /**
     * Applies the same naming rule as `startRegistration(String)` and returns null for names under
     * 10 characters.
     */
    public String getDeviceCode(BluetoothDevice device){
        final String nm = device.getName();
        if ( nm.length() < 10 ) {
            return null;
        }else{
            return nm.substring(6);
        }
    }

    /**
     * Subclasses set this to bind in `onResume` and unbind in `onPause`. When it is false, the
     * activity only listens for broadcasts.
     */
    protected boolean bindRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        unregisterBleReceiver();
        if(bindRequested){
            unbindBleService();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bleReceiverRegistered = true;

        if(VersionUtil.isAndroid13OrLater()) {
            registerReceiver(bleReceiver, createBleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(bleReceiver, createBleIntentFilter(), VersionUtil.RECEIVER_PERMISSION, null);
        }
        if(bindRequested){
            bindBleService();
        }
    }
}
