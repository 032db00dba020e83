/*
 * Drives ClingCommunicatorService directly through its jres callbacks, with no band involved. The
 * first test checks that a firmware progress value reaches the registered CommCallback unchanged.
 * The second feeds a GPS trail of one header and one body. It checks that the first stored sample
 * is the header position moved by its deltas.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;

import app.gps.db.GpsDataDao;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import cling.db.DatabaseHelper;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClingCommunicatorServiceTest {

    @Test
    public void firmwareProgressFromTheBandReachesTheScreenCallback() {
        ClingCommunicatorService service = Robolectric.buildService(ClingCommunicatorService.class).create().get();
        // A one-element array lets the anonymous callback store the value. The starting value of
        // -1 differs from the 0.25 that is expected.
        final double[] shown = {-1};
        service.SetCommCallback(new ClingCommunicatorService.CommCallback() {
            @Override
            public void onFirmwareUpgradeProgress(double progress) {
                shown[0] = progress;
            }
        });

        service.jresFirmwareUpdateProgress(0.25);

        // A delta of 0.0 requires the exact value that was passed in.
        assertEquals(0.25, shown[0], 0.0);
    }

    @Test
    public void aBandTrailStartsAtItsHeaderPosition() {
        // The context, the user id 301, and a reset database are set before the service is built,
        // so that the trail is stored in a fresh database under that user.
        DisplayUtils.setContext(RuntimeEnvironment.getApplication());
        ClingSharedPreferenceUtil.getInstance().setCurrentUserId(301);
        DatabaseHelper.getInstance().resetInstance();
        ClingCommunicatorService service = Robolectric.buildService(ClingCommunicatorService.class).create().get();
        // The service is given an empty device info record before the trail is fed to it.
        service.setmRegDeviceInfo(new PERIPHERAL_DEVICE_INFO_CONTEXT());
        PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header = new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2();
        header.timestamp = 1700000000L;
        header.latitude = 31230000;
        header.longitude = 121470000;
        PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 body = new PERIPHERAL_GOGPS_UP_STREAM_BODY_V2();
        body.timestamp = header.timestamp;
        body.gpsdata = new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[]{
                new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(), new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2()};
        body.gpsdata[0].secIndex = 5;
        body.gpsdata[0].latDelta = 150;
        // The second entry gets secIndex 0xffff, and the assertion below expects only one stored
        // sample from the two entries.
        body.gpsdata[1].secIndex = 0xffff;

        // The arguments are the header, an array of one body, a count of 1, and true.
        service.jresUpdateGoGPSUpBodyListWithHeader(header, new PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[]{body}, 1, true);

        // the first sample is the header position moved by its deltas
        List<PERIPHERAL_GOGPS_UPSTREAMDATA> saved = GpsDataDao.getInstance()
                .queryUpstreamDataByLocalId(DatabaseHelper.getInstance().getReadableDatabase(), header.timestamp);
        assertEquals(1, saved.size());
        // 31.23015 is (31230000 + 150) / 1,000,000: the header latitude plus the first entry's
        // latDelta, scaled.
        assertEquals(31.23015, saved.get(0).latitude, 1e-6);
        // No longitude delta is set, so the longitude stays 121470000 / 1,000,000 = 121.47.
        assertEquals(121.47, saved.get(0).longitude, 1e-6);
    }
}
