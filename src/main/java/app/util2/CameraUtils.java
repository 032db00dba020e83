/*
 * Camera helpers that pick a preview size matching a requested aspect ratio, map the display
 * rotation to a preview rotation in degrees, and take a JPEG photo. The photo is mirrored for the
 * front camera, rotated by that same degree value and shown in an ImageView. getPreviewDegree is
 * shared by the photo callback, so preview and captured image use one rotation rule.
 */
package app.util2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.List;

import app.util.LogUtil;

public abstract class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * 获取最佳预览尺寸
     *
     * @param sizes        尺寸列表
     * @param desiredWidth 期望宽度
     * @return 最佳尺寸
     */
    public static Camera.Size getOptimalPreviewSize(List sizes, int desiredWidth, int desiredHeight) {
        LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, "getOptimalPreviewSize param Size is %d X %d ", desiredWidth, desiredHeight);
        // Ratios within 0.05 of the target count as the same aspect.
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) desiredWidth / desiredHeight;

        // A null list gives null.
        if (sizes == null)
            return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // First pass: among sizes with a matching aspect, keep the one with the closest height.
        // For example, with a desired 1280x720 (ratio 1.78), 640x480 (1.33) is skipped, 1920x1080
        // differs by 360, and 1280x720 wins with a difference of 0.
        for (Iterator it = sizes.iterator(); it.hasNext(); ) {
            Camera.Size size = (Camera.Size) it.next();
            LogUtil.logInfo(TAG, "getOptimalPreviewSize Size is %d X %d ", size.width, size.height);
            double ratio = (double) size.width / size.height;
            LogUtil.logInfo(TAG, "getOptimalPreviewSize Size ratio is " + ratio);
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict less-than keeps the earliest size when height differences tie.
            if (Math.abs(size.height - desiredHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - desiredHeight);
            }
            if (optimalSize != null) {
                LogUtil.logInfo(TAG, "getOptimalPreviewSize optimalSize is %d X %d ", optimalSize.width, optimalSize.height);
            }
            LogUtil.logInfo(TAG, "getOptimalPreviewSize minDiff is " + minDiff);
        }

        // Fallback when no aspect matched: ignore the ratio and take the nearest height.
        if (optimalSize == null) {
            double min2diff = Double.MAX_VALUE;
            for (Iterator it = sizes.iterator(); it.hasNext(); ) {
                Camera.Size size = (Camera.Size) it.next();
                if (Math.abs(size.height - desiredHeight) < min2diff) {
                    optimalSize = size;
                    min2diff = Math.abs(size.height - desiredHeight);
                }
            }
        }
        LogUtil.logInfo(TAG, "getOptimalPreviewSize return optimalSize is %d X %d ", optimalSize.width, optimalSize.height);
        return optimalSize;
    }

    public static int getPreviewDegree(Activity activity) {
        LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, "getPreviewDegree is in");
        // A rotation value not matched below leaves 0.
        int degree = 0;
        // 获取屏幕旋转方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        LogUtil.logInfo(TAG, "getPreviewDegree rotation is " + rotation);
        // Display rotation to degrees: 0 gives 90, 90 gives 0, 180 gives 270 and 270 gives 180, so
        // each step of display rotation subtracts 90 modulo 360.
        switch (rotation) {
            case Surface.ROTATION_0: {
                degree = 90;
                LogUtil.logInfo(TAG, "getPreviewDegree Surface.ROTATION_0");
            }
            break;
            case Surface.ROTATION_90: {
                degree = 0;
                LogUtil.logInfo(TAG, "getPreviewDegree Surface.ROTATION_90");
            }
            break;
            case Surface.ROTATION_180: {
                degree = 270;
                LogUtil.logInfo(TAG, "getPreviewDegree Surface.ROTATION_180");
            }
            break;
            case Surface.ROTATION_270: {
                degree = 180;
                LogUtil.logInfo(TAG, "getPreviewDegree Surface.ROTATION_270");
            }
            break;
        }

        return degree;
    }


    public static void takePhoto(final Activity activity, final ImageView imageView,
                                 final Camera camera, final int facing) {
        Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                LogUtil.logInfo(TAG, "onShutter: ");
            }
        };
        // With a null raw callback no uncompressed data is delivered; only the JPEG callback
        // receives bytes.
        Camera.PictureCallback rawCallback = null;
        Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                // Android stops the preview after takePicture, so it is restarted first to keep
                // the live view running.
                camera.startPreview();
                LogUtil.logInfo(TAG, "onPictureTaken: ");
                Display display = activity.getWindowManager().getDefaultDisplay();
                Matrix matrix = new Matrix();
                // The mirror is added before the rotation because Matrix post operations apply in
                // call order.
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    matrix.postScale(-1, 1);
                }
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                int rotation = getPreviewDegree(activity);
                matrix.postRotate(rotation);
                LogUtil.logInfo(TAG, "onPictureTaken: bmp width:%d, height:%d, rotation:%d ",
                        bmp.getWidth(), bmp.getHeight(), rotation);
                // Replaces bmp with a transformed, filtered copy whose width and height swap for
                // 90 and 270 degrees.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                imageView.setImageBitmap(bmp);
            }
        };
        // The callbacks run later, after capture, not within this call.
        camera.takePicture(shutterCallback, rawCallback, jpegCallback);
    }
}
