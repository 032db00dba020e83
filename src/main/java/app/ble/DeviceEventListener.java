package app.ble;

public interface DeviceEventListener
{
    void onConnected();

    void onDeviceUpdated(final int p0, final BleChannelManager.ChannelInfo p1);

    void onDisconnected();
}
