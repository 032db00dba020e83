/*
 * Carries a bitmap image upload through the ServerRequest constructors, adding only an image index
 * that starts at 0.
 */
package app.net;

import android.graphics.Bitmap;

/**
 * An image upload queued on the network service (stage 1); the service hands it to ImageUploader.
 */
public class UploadRequest extends ServerRequest {
    public int imageIndex = 0;

    public UploadRequest(Bitmap uploadBitmap, int reqType, ResponseListener listener) {
        super(uploadBitmap, reqType, listener);
    }

    public UploadRequest(String name, Bitmap uploadBitmap, int reqType, ResponseListener listener) {
        super(name, uploadBitmap, reqType, listener);
    }
}
