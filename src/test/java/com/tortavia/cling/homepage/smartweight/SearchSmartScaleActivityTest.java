package com.tortavia.cling.homepage.smartweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cynovel.smartscalesdk.BluetoothLeService;
import com.tortavia.cling.R;
import com.tortavia.stub.band.VirtualPeripheral;

import app.util.DeviceState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchSmartScaleActivityTest {

    @Test
    public void theWeightOfTheScalesFrameIsShown() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
        VirtualPeripheral scale = VirtualPeripheral.scale("000FatScale01");
        ActivityController<SearchSmartScaleActivity> controller = Robolectric.buildActivity(SearchSmartScaleActivity.class).setup();
        SearchSmartScaleActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        scale.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the low six bits of 0xC2 and 0x88: 0x0288 = 648 tenths, 64.8 (not a float, which would show 64.80000305175781)
        scale.notify(VirtualPeripheral.uuid16(0xFFF1), new byte[]{(byte) 0xCA, 0x10, (byte) 0xC2, (byte) 0x88, 0, 0, 0, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("64.8", ((TextView) activity.findViewById(R.id.tv_weight_value)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_measuring).getVisibility());
        // the frame that ends the measurement stops the measuring caption; the impedance 0x1F4 = 500 follows its prefix
        scale.notify(VirtualPeripheral.uuid16(0xFFF1), new byte[]{0x02, 0x0F, 0x0F, 0x0F, 0x0F, 0, 0, 0x01, (byte) 0xF4, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_measuring).getVisibility());
        assertEquals(64.8, (double) ReflectionHelpers.getField(activity, "weight"), 0); // kept for the body fat, not the prefix's 385.5
        assertEquals(500, (int) ReflectionHelpers.getField(activity, "impedance"));
        // the link drops (broadcast as the service does; a GATT disconnect recurses in the shadow):
        // a man of 175 cm and 30 at 64.8 kg and 500 ohm has 13.6 % body fat
        DeviceState.getInstance().getSharedHelper().height = 175;
        DeviceState.getInstance().getSharedHelper().age2 = 30;
        service.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13.6", ((TextView) activity.findViewById(R.id.body_fat_rate_value)).getText().toString());
        // leaving the screen unbinds the service that onResume binds again
        controller.pause();
        ServiceConnection connection = ReflectionHelpers.getField(activity, "serviceConnection");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
    }
}
