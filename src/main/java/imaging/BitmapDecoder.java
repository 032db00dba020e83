/*
 * Two passes over the resource: the first reads only the bounds, the second decodes pixels at the
 * chosen sample size.
 */
package imaging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable resource at about the size it is shown, not at full size.
 */
public abstract class BitmapDecoder {
    /**
     * The sample size is the largest power of two that keeps both sides at least the requested
     * size. options may be null.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight,
            BitmapFactory.Options options) {
        // A caller's options object is changed in place: its inJustDecodeBounds and inSampleSize
        // are overwritten.
        BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opts);
        int sample = 1;
        // Example: a 2000×1500 image requested at 400×300 doubles the sample to 4 (500×375), since
        // 8 would give only 250 wide.
        while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, opts);
    }
}
