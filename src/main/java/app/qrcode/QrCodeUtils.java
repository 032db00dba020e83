/*
 * Renders text as a QR code bitmap through zxing's QRCodeWriter.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws QR codes with zxing.
 */
public class QrCodeUtils {
    private static final int SIZE = 400;

    /** A black-on-white QR code of the text, SIZE pixels square. */
    public static Bitmap createQrCode(String text) throws WriterException {
        // encode throws WriterException for text it cannot encode, and the caller must handle it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order: pixel (x, y) goes to index y*width + x, so in a 400-wide matrix
                // (10, 2) is index 810.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 keeps the exact black and white values.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
