/*
 * Produces a blurred background from one of a fixed list of drawable resources, caches it as a PNG
 * file and reads it back resized. generateBlur records the chosen index in preferences, maps it
 * through getResourceIdAt and passes the resource ID to saveBlurredResource. That method decodes a
 * subsampled bitmap, blurs it with RenderScriptBlur and writes it with BitmapFileWriter. Both load
 * methods decode that same file, and hasBlurredImage reads preferences to pick which cached file
 * should exist.
 */
package com.tortavia.cling.util.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.ClingSharedPreferenceUtil;

import app.util2.ImageLoader;

import java.io.File;

public abstract class BlurImageUtil {
  private static final int BG_BLUR_RADIUS = 12;
  private static final int DOWNSCALE_RATIO = 3;
  public static final String BLUR_FILE = "blur_image_file.png";
  public static final String BLUR_FILE_BLACK = "blur_black_image_file.png";
  private static int[] scaledResourceIds =
      { 2131231664, 2131231665, 2131231671, 2131231672, 2131231673, 2131231674, 2131231675,
          2131231676, 2131231677, 2131231678, 2131231666, 2131231667, 2131231668, 2131231669,
          2131231670, 2131230861, };

    public static void generateBlur(Context context, int resourceIndex) {


        ClingSharedPreferenceUtil.getInstance().setMianbgResidId(resourceIndex);
        ClingSharedPreferenceUtil.getInstance().setMianbgResidIndex(resourceIndex);
        saveBlurredResource(context, BLUR_FILE, getResourceIdAt(resourceIndex));

    }

    /**
     * The third argument is used as a drawable resource ID. Decoding, blurring and writing all run
     * on the calling thread.
     */
    public static void saveBlurredResource(Context context, String fileName, int resourceIndex) {

        File file = new File(ImageLoader.getCacheDir()+fileName);

        // remove any previously generated file
        if (file.exists()) {
            file.delete();
        }


      BitmapFactory.Options options = new BitmapFactory.Options();
      // Subsampling shrinks both dimensions while decoding, so the blur works on fewer pixels.
      options.inSampleSize = DOWNSCALE_RATIO;

      Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resourceIndex, options);
      Bitmap bmBlur = RenderScriptBlur.blurBitmap(context, bm, BG_BLUR_RADIUS);

      BitmapFileWriter.writeBitmap(bmBlur, file);

      // Recycling comes only after the write. The blurred bitmap is a separate copy, so both
      // bitmaps need it.
      bm.recycle();
      bmBlur.recycle();
    }

  public static int[] getResourceIds() {
    return scaledResourceIds;
  }

    /**
     * Errors, including OutOfMemoryError, are swallowed, and null means a missing or undecodable
     * file. Height keeps the aspect ratio and is truncated: a 360x640 file at width 1080 becomes
     * 1080x1920.
     */
    public static Bitmap loadBlurredScaledToWidth(Context context, int width) {


        Bitmap bitmap = null;
        try {
            bitmap =
                    BitmapFactory.decodeFile(ImageLoader.getCacheDir()+BLUR_FILE);
            if (bitmap != null) {
                bitmap =
                        Bitmap.createScaledBitmap(bitmap, width, (int) ((float) bitmap.getHeight()
                                * (float) width / (float) bitmap.getWidth()), false);
            }
        } catch (OutOfMemoryError | Exception e) {
        }


        return bitmap;
    }

    public static Bitmap loadBlurredScaled(Context context, int width, int height) {


        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(ImageLoader.getCacheDir()+BLUR_FILE);
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
        } catch (OutOfMemoryError | Exception e) {
        }


        return bitmap;
    }

    /**
     * Non-negative indexes wrap, so 17 over the 16 entries gives entry 1. Any negative index falls
     * back to entry 0.
     */
    public static int getResourceIdAt(int which) {
        if (which >= 0)
            which %= scaledResourceIds.length;
        else
            which = 0;
        return scaledResourceIds[which];
    }

    /**
     * Black-background mode takes priority. Otherwise BLUR_FILE counts only when isMianbgBlurMatch
     * accepts the stored ID, and if neither holds the answer is false without checking the disk.
     */
    public static boolean hasBlurredImage() {
        ClingSharedPreferenceUtil shp = ClingSharedPreferenceUtil.getInstance();
        String fileName = null;
        if (shp.isMainpageBlackBg()) {
            fileName = BLUR_FILE_BLACK;
        } else if (shp.isMianbgBlurMatch(shp.getMianbgResidId())) {
            fileName = BLUR_FILE;
        }
        return fileName != null && (new File(ImageLoader.getCacheDir()+fileName)).exists();
    }

}
