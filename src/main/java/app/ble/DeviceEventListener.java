/*
 * Callbacks one channel's listener gets when its device connects, delivers data or disconnects.
 */
package app.ble;

public interface DeviceEventListener
{
    void onDeviceConnected();

    void onDataReceived(final int p0, final BleChannelManager.ChannelInfo p1);

    void onDeviceDisconnected();
}
