/*
 * Mutable holder for one scan result: the platform device, a display name, its signal strength and
 * the raw advertisement bytes, filled through setters and formatted by toString.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

public class BleDevice
{
    private BluetoothDevice device;
    private String deviceName;
    private int rssi;
    private byte[] scanRecord;

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public byte[] getScanRecord() {
        return this.scanRecord;
    }

    public int getRssi() {
        return this.rssi;
    }

    /**
     * Compares through BluetoothDevice.equals, so the device must be set first or this throws
     * NullPointerException.
     */
    public boolean isSameDevice(final BluetoothDevice bluetoothDevice) {
        return this.device.equals(bluetoothDevice);
    }

    public void setDevice(final BluetoothDevice device) {
        this.device = device;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public void setScanRecord(final byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    @Override
    public String toString() {
        return "" + String.format("Device: %s, rssi: %d", this.deviceName, this.rssi);
    }
}
