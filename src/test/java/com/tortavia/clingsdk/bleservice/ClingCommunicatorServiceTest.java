package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClingCommunicatorServiceTest {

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
