package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ClingCommunicatorServiceTest {

    @Test
    public void bindingHandsBackTheRunningService() {
        ServiceController<ClingCommunicatorService> controller =
                Robolectric.buildService(ClingCommunicatorService.class).create();
        ClingCommunicatorService service = controller.get();

        IBinder binder = service.onBind(new Intent(RuntimeEnvironment.getApplication(), ClingCommunicatorService.class));

        assertSame(service, ((ClingCommunicatorService.LocalBinder) binder).getService());
        controller.destroy();
    }

    @Test
    public void firmwareProgressFromTheBandReachesTheScreenCallback() {
        ClingCommunicatorService service = Robolectric.buildService(ClingCommunicatorService.class).create().get();
        final double[] shown = {-1};
        service.SetCommCallback(new ClingCommunicatorService.CommCallback() {
            @Override
            public void onFirmwareUpgradeProgress(double progress) {
                shown[0] = progress;
            }
        });

        service.jresFirmwareUpdateProgress(0.25);

        assertEquals(0.25, shown[0], 0.0);
    }
}
