/*
 * Clips the normal image drawing to a rounded rectangle the size of the view, but only while the
 * radius is above zero.
 */
package com.tortavia.cling.baseview.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.tortavia.cling.util.imagecache.RecyclingImageView;

/**
 * A RecyclingImageView drawn with round corners once a corner radius is set.
 */
public class RoundedImageView extends RecyclingImageView {
    private float cornerRadius;
    /**
     * Reused on every draw so that no Path or RectF is allocated per frame.
     */
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The radius in pixels. */
    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0) {
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            // Saving and restoring to this count limits the clip to the image, so later drawing on
            // the same canvas is not cut.
            int saved = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(saved);
        } else {
            super.onDraw(canvas);
        }
    }
}
