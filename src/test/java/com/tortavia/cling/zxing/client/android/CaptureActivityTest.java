/*
 * Builds CaptureActivity in Robolectric and feeds its camera's preview callback synthetic NV21
 * frames. A blank frame must leave the activity running. A frame that draws a QR code must finish
 * the activity with RESULT_OK and the decoded text.
 */
package com.tortavia.cling.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner: camera preview frames decoded with zxing, the code handed back as "result". */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A preview frame (NV21: luminance plane, then grey chroma) showing the code, or blank. */
    private static byte[] frame(Camera camera, String code) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 takes one byte per pixel for luminance plus half that again for chroma; a 4x4
        // preview, for example, needs 16 + 8 = 24 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // Filling every byte with 128 makes the chroma grey, and the loop below then overwrites
        // the luminance plane.
        Arrays.fill(data, (byte) 128);
        BitMatrix matrix = code == null ? null
                : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and everything else becomes 255. With no code, the matrix
                // is null and the whole plane is white.
                data[y * size.width + x] = (byte) (matrix != null && matrix.get(x, y) ? 0 : 255);
            }
        }
        return data;
    }

    @Test
    public void aFrameWithACodeGoesBackAsTheResult() throws Exception {
        Activity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The activity's private field named camera is read so that frames can be pushed into its
        // preview callback.
        Camera camera = ReflectionHelpers.getField(activity, "camera");

        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // A blank frame has nothing to decode, so the activity must stay open.
        assertFalse(activity.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame(camera, "CLING-7A-0042"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("CLING-7A-0042", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
