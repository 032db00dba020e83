package app.dialog;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Glide's circle crop (the largest centred square, cut to a circle with transparent corners), for
 * the round pill and contact photos, under the name and constructor the app calls it by.
 */
public class CircleCropTransform extends CircleCrop {

    /** The context is not needed; Glide hands the bitmap pool to transform. */
    public CircleCropTransform(Context context) {
    }
}
