package com.tortavia.cling.baseview.roundedimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

/**
 * A RecyclingImageView drawn with round corners, or as an oval. The layout can set them with the
 * riv_corner_radius and riv_oval attributes of the rounded image view library.
 */
public class RoundedImageView extends RecyclingImageView {
    private float cornerRadius;
    private boolean oval;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
        oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        a.recycle();
    }

    /** The radius in pixels. */
    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0 || oval) {
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            if (oval) clip.addOval(bounds, Path.Direction.CW);
            else clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(saved);
        } else {
            super.onDraw(canvas);
        }
    }
}
