/*
 * Tracks up to six gym devices, each bound to its own channel 0 to 5, and drives the shared
 * ClingCommunicator to register and connect them. connectDevices filters incoming models, picks
 * the lowest free channel and records the model, then hands the channel, the listener and the
 * connect request to the communicator in that order. Devices match by equality or by
 * case-insensitive address, and the list is created on the first add. The remaining methods pass
 * scan, activity and shutdown requests straight through.
 */
package app.ble;

import android.app.Activity;
import android.text.TextUtils;

import util.TagLog;

import com.tortavia.runmoresdk.model.GymDeviceModel;

import java.util.ArrayList;
import java.util.Iterator;

public class DeviceConnector
{
    /**
     * Package-visible flag that gates sync; the constructor starts it false.
     */
    boolean autoReconnect;
    ClingCommunicator communicator;
    /**
     * Null until the first addDevice, and addDevice keeps it at six models or fewer.
     */
    private ArrayList devices;
    private final int maxDevices = 6;
    private final String tag;

    private DeviceConnector() {
        this.tag = this.getClass().getSimpleName();
        this.autoReconnect = false;
        this.devices = null;
        TagLog.enableTag(this.tag);
        this.communicator = ClingCommunicator.getInstance();
    }

    /**
     * Returns the given model when the list holds an equal one, else the stored model with the
     * same address, or null when nothing matches or the list is empty.
     */
    private GymDeviceModel resolveDevice(final GymDeviceModel gymDeviceModel) {
        GymDeviceModel gymDeviceModel2 = null;
        if (!this.isDeviceListEmpty()) {
            if (this.devices.contains(gymDeviceModel)) {
                gymDeviceModel2 = gymDeviceModel;
            } else {
                gymDeviceModel2 = this.findByAddress(gymDeviceModel.address);
            }
        }
        return gymDeviceModel2;
    }

    // Lowest channel not used by a known device, or -1 when all are taken.
    private int nextFreeSlot() {
        int n = 0;
        if (!this.isDeviceListEmpty()) {
            // The labelled continue restarts the list scan with the next channel: with stored
            // channels 0, 2, 1 the search rejects 0, 1 and 2 in turn and returns 3. An empty list
            // returns 0 straight away.
            nextSlot:
            while (n < 6) {
                for (GymDeviceModel gymDeviceModel : (ArrayList<GymDeviceModel>) this.devices) {
                    if (gymDeviceModel.channel == n) {
                        ++n;// 已经分配了，查看下个channel
                        continue nextSlot;
                    }
                }
                return n;
            }
            n = -1;
        }
        return n;
    }

    /**
     * Returns true both when the model is added and when an equal or same-address model is already
     * held, and false for null or a full list. No channel is assigned here.
     */
    public boolean addDevice(final GymDeviceModel gymDeviceModel) {
        if (gymDeviceModel != null) {
            if (this.devices == null) {
                this.devices = new ArrayList();
            }
            if (this.devices.size() < 6) {
                if (this.resolveDevice(gymDeviceModel) == null) {
                    this.devices.add(gymDeviceModel);
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    public void connectDevices(final ArrayList list, final DeviceEventListener deviceEventListener) {
        if (list == null) return;
        Iterator<GymDeviceModel> it = list.iterator();
        while (true) {
            if (!it.hasNext()) return;
            GymDeviceModel gymDeviceModel = it.next();
            if (gymDeviceModel == null) continue;
            if (TextUtils.isEmpty(gymDeviceModel.address)) continue;
            // Models already known are skipped, so repeating a call does not reconnect them.
            if (this.resolveDevice(gymDeviceModel) == null) {
                gymDeviceModel.autoConnect = true;
                gymDeviceModel.channel = this.nextFreeSlot();
                // With all six channels taken nextFreeSlot gives -1, and the model is neither
                // stored nor connected.
                if (this.isValidSlot(gymDeviceModel.channel)) {
                    // Stored before the next iteration so that nextFreeSlot sees this channel as
                    // taken; the listener is set before connectDevice so connection callbacks
                    // reach it.
                    this.addDevice(gymDeviceModel);
                    this.communicator.updateChannel(gymDeviceModel);
                    this.communicator.setChannelListener(gymDeviceModel.channel, deviceEventListener);
                    TagLog.info(this.tag, "connectDeviceByCommand 0");
                    this.communicator.connectDevice(gymDeviceModel.channel);
                }
            }
        }
    }

    /**
     * Compares upper-cased addresses and keeps scanning after a hit, so the last match wins; an
     * empty key returns null.
     */
    private GymDeviceModel findByAddress(String s) {
        GymDeviceModel gymDeviceModel2 = null;
        if (!TextUtils.isEmpty(s)) {
            if (!isDeviceListEmpty()) {
                for (GymDeviceModel gymDeviceModel : (ArrayList<GymDeviceModel>) this.devices) {
                    if (!TextUtils.isEmpty(gymDeviceModel.address)
                            && s.toUpperCase().equals(gymDeviceModel.address.toUpperCase())) {
                        gymDeviceModel2 = gymDeviceModel;
                    }
                }
            }
        }
        return gymDeviceModel2;
    }

    private boolean isValidSlot(final int n) {
        return n >= 0 && n < 6;
    }

    private boolean isDeviceListEmpty() {
        return this.devices == null || this.devices.size() <= 0;
    }

    public static DeviceConnector getInstance() {
        return DeviceConnector.InstanceHolder.instance;
    }

    public void bind(final Activity activity) {
        this.communicator.setActivity(activity);
    }

    /**
     * Tears the communicator down fully, whereas shutdown below only stops the scan.
     */
    public void release() {
        this.communicator.shutdown();
    }

    public void shutdown() {
        this.communicator.stopScan();
    }

    public void startScan(final long n) {
        this.communicator.startScan(n);
    }

    public void sync(final long n) {
        if (this.autoReconnect) {
            this.communicator.startScan(n);
        }
    }

    abstract static class InstanceHolder {
        static DeviceConnector instance = new DeviceConnector();
    }
}
