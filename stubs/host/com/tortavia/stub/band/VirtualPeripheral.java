/*
 * Stand-in for a Bluetooth LE peripheral, not a device: it rides on Robolectric's Bluetooth shadows
 * (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt).
 * It advertises a name, answers connectGatt with its GATT services, lets the app subscribe to its
 * notify characteristics, hears what the app writes and sends notifications back, so the app's own
 * BLE code runs. Factories give the standard sensors that the app reads: the smart scale
 * (0xFFF0 / FFF1, FFF6 or 0x1910 / FFF2) and heart rate (0x180D / 2A37).
 */
package com.tortavia.stub.band;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

public class VirtualPeripheral {
    public static final UUID CCCD = uuid16(0x2902);

    public final String name;
    public final String address;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;
    private final Handler main = new Handler(Looper.getMainLooper());

    public VirtualPeripheral(String name, String address) {
        this.name = name;
        this.address = address;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(device()).setName(name);
        shadowOf(device()).setGattConnectionInterceptor(this::onConnect);
    }

    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** A scale of the 0xFFF0 layout (notify FFF1, FFF6) under the name the app scans for. */
    public static VirtualPeripheral scale(String name) {
        VirtualPeripheral p = new VirtualPeripheral(name, "C8:FD:19:00:00:01");
        p.add(uuid16(0xFFF0), uuid16(0xFFF1), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        p.add(uuid16(0xFFF0), uuid16(0xFFF6), BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE);
        return p;
    }

    /** A heart-rate strap: HRM 0x180D with measurement 2A37 and body location 2A38. */
    public static VirtualPeripheral heartRate(String name) {
        VirtualPeripheral p = new VirtualPeripheral(name, "F0:13:C3:00:00:02");
        p.add(uuid16(0x180D), uuid16(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        p.add(uuid16(0x180D), uuid16(0x2A38), BluetoothGattCharacteristic.PROPERTY_READ);
        return p;
    }

    /** A heart-rate measurement frame (flags 0: 8-bit value). */
    public static byte[] heartRateFrame(int bpm) {
        return new byte[]{0, (byte) bpm};
    }

    public BluetoothGattCharacteristic add(UUID service, UUID characteristic, int properties) {
        BluetoothGattService s = null;
        for (BluetoothGattService each : services) {
            if (each.getUuid().equals(service)) {
                s = each;
            }
        }
        if (s == null) {
            s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(s);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(c);
        return c;
    }

    public BluetoothAdapter adapter() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BluetoothDevice device() {
        return adapter().getRemoteDevice(address);
    }

    /** Advertises once: to the scans running now and, through the scanner shadow, to later ones. */
    public void advertise() {
        byte[] record = scanRecord();
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(record), -52,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback cb : new ArrayList<>(scanner.getScanCallbacks())) {
            cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            cb.onLeScan(device(), -52, record);
        }
    }

    /** Flags, the service UUIDs (16-bit) and the complete local name. */
    protected byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[3 + 2 + 2 * services.size() + 2 + n.length];
        int i = 0;
        r[i++] = 2;
        r[i++] = 0x01;
        r[i++] = 0x06;
        r[i++] = (byte) (1 + 2 * services.size());
        r[i++] = 0x03;
        for (BluetoothGattService s : services) {
            int id = (int) (s.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
            r[i++] = (byte) id;
            r[i++] = (byte) (id >> 8);
        }
        r[i++] = (byte) (1 + n.length);
        r[i++] = 0x09;
        System.arraycopy(n, 0, r, i, n.length);
        return r;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Sends a notification on a characteristic, as the peripheral does after the app subscribed. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(characteristic);
        if (gatt == null || c == null) {
            throw new IllegalStateException(name + " is not connected or has no " + characteristic);
        }
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    /** Runs on the main looper, as the Bluetooth stack calls the app back: tests idle the looper. */
    protected void later(Runnable r) {
        main.post(r);
    }

    protected void later(Runnable r, long delayMs) {
        main.postDelayed(r, delayMs);
    }

    /** What the phone's BluetoothManager.getConnectionState reports for this peripheral's GATT link. */
    private void linkState(boolean up) {
        List<?> links = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        links.removeIf(d -> device().equals(ReflectionHelpers.callInstanceMethod(d, "device")));
        if (up) {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device());
        }
    }

    protected BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** What the app wrote to one of the peripheral's characteristics. */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    /** A central connected; the link comes up on the main looper. */
    protected void onConnected() {
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(app));
        // Every connectGatt succeeds here, with no failure status or timeout as a real link can
        // give, and the link comes up on the next turn of the main looper.
        later(() -> {
            gatt = newGatt;
            linkState(true);
            shadow.notifyConnection(address);
            onConnected();
        });
    }

    /**
     * Hands every callback to the app's own, and lets the peripheral see the writes. Discovery and
     * descriptor writes answer after the call returns, as a phone's Bluetooth stack does.
     */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                linkState(false);
            }
            to.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            to.onCharacteristicRead(g, c, v, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            to.onCharacteristicWrite(g, c, status);
            // The peripheral is handed the written value only after the app's write callback has
            // returned, while on a real link the peripheral receives a write before the phone is
            // told it completed.
            onWrite(c, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            to.onCharacteristicChanged(g, c, v);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) {
            to.onDescriptorRead(g, d, status, v);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> to.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            to.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            to.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            to.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            to.onConnectionUpdated(g, interval, latency, timeout, status);
        }
    }
}
