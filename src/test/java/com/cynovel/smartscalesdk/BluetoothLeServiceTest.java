/*
 * Drives the scale service against virtual peripherals: it scans and connects only to the
 * peripheral whose name equals the one set, broadcasts each notified frame as lower-case hex, and
 * turns on notifications for both sending characteristics of the fat scale.
 */
package com.cynovel.smartscalesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tortavia.stub.band.VirtualPeripheral;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The scale SDK needs only a Context: it runs under a plain Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLeServiceTest {

    @Test
    public void onlyTheScaleOfTheExactNameIsConnectedAndItsFramesComeOutAsHex() {
        final List<String> frames = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action and the extra share one string, so each broadcast carries its frame
                // under the action's own name.
                frames.add(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }, new IntentFilter("com.example.bluetooth.le.EXTRA_DATA"));
        // This name begins with the wanted name "SCALE-1910", so a prefix match would accept it;
        // only an exact match leaves it unconnected.
        VirtualPeripheral other = new VirtualPeripheral("SCALE-19100", "C8:FD:19:00:00:09");
        other.add(VirtualPeripheral.uuid16(0x1910), VirtualPeripheral.uuid16(0xFFF2), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        VirtualPeripheral scale = new VirtualPeripheral("SCALE-1910", "C8:FD:19:00:00:0A");
        scale.add(VirtualPeripheral.uuid16(0x1910), VirtualPeripheral.uuid16(0xFFF2), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.initialize();
        service.setName("SCALE-1910");

        other.advertise();
        scale.advertise();
        // One second of main-looper time lets the scan, connection and service discovery finish
        // before any frame is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scale.notify(VirtualPeripheral.uuid16(0xFFF2), new byte[]{(byte) 0xCA, 0x10, 0x02, (byte) 0xD5});
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(other.isConnected());
        // Exactly one frame arrives, written two digits a byte like BytesUtils.bytesToString, so
        // the other scale sent nothing through the service.
        assertEquals(List.of("ca1002d5"), frames);
    }

    /** The fat scale sends on both FFF1 and FFF6, so both get notifications switched on at the scale. */
    @Test
    public void bothCharacteristicsOfTheFatScaleAreSubscribed() {
        VirtualPeripheral scale = new VirtualPeripheral("000FatScale01", "C8:FD:19:00:00:0B");
        BluetoothGattCharacteristic first = scale.add(VirtualPeripheral.uuid16(0xFFF0), VirtualPeripheral.uuid16(0xFFF1),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic second = scale.add(VirtualPeripheral.uuid16(0xFFF0), VirtualPeripheral.uuid16(0xFFF6),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.initialize();
        service.setName("000FatScale01");

        scale.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Notifications are switched on by writing the enable value into each characteristic's
        // CCCD descriptor, which is what is read back here.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                first.getDescriptor(VirtualPeripheral.CCCD).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                second.getDescriptor(VirtualPeripheral.CCCD).getValue());
    }
}
