/*
 * Static helpers only: writeBitmap stores a bitmap as a PNG file. The size getters read the
 * current display metrics, so they follow the screen's present orientation.
 */
package com.tortavia.cling.util.blur;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the blurred background (BlurImageUtil) and gives the size it is shown at: the screen.
 */
public abstract class BitmapFileWriter {

    public static void writeBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect; an existing file is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed whenever it was opened; an error on close is dropped.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static int getScaledWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScaledHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The width the blurred background is scaled to. */
    public static int getBlurredWidth(Context context) {
        // No scaling is applied: the blurred width is the full screen width in pixels.
        return getScaledWidth(context);
    }
}
