/*
 * Checks that the DisplayUtils device predicates follow the stored device type, both after a state
 * reset that forces a read back from preferences and straight after the setter is called again.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device model predicates answer from the device type the pairing screen stored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceModelTest {

    @Test
    public void modelPredicatesAnswerForTheStoredDeviceType() {
        DisplayUtils.setContext(RuntimeEnvironment.getApplication());
        DisplayUtils.setClingDeviceType(10);            // the GoGPS watch
        // Without this reset the values could come from the in-memory state alone, and the test
        // would not show that the type was persisted.
        DeviceState.getInstance().resetState();         // as after a restart: read back from the preferences
        assertEquals(10, DisplayUtils.getClingDeviceType());
        assertTrue(DisplayUtils.isGoGpsDevice());
        assertTrue(DisplayUtils.isEphemerisSupported());
        assertFalse(DisplayUtils.isVocDevice());
        assertTrue(DisplayUtils.isAqiEnabled());        // capability table row 10
        assertFalse(DisplayUtils.isTempEnabled());
        // The name prefix is also chosen from the device type.
        assertEquals("CLING WATCH", DisplayUtils.getDeviceNamePrefix());

        DisplayUtils.setClingDeviceType(4);             // the VOC band
        // No reset is needed here: changing the type changes the predicates' answers at once.
        assertTrue(DisplayUtils.isVocEnabled());
        assertFalse(DisplayUtils.isGoGpsDevice());

        DisplayUtils.setClingDeviceType(16);            // a heart-rate strap has no capability row
        // A type with no capability row answers false rather than failing.
        assertFalse(DisplayUtils.isHeartEnabled());
    }
}
