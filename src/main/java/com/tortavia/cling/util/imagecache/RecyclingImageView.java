package com.tortavia.cling.util.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import i5.CachedImage;

/**
 * Subclass of {@link ImageView} that recycles drawables when they are transitioning out of use.
 *
 */
public class RecyclingImageView extends ImageView {
    
    /**
     * Source of resources when setImageBitmap wraps a bitmap.
     */
    private Context context;

    public RecyclingImageView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Tells a drawable (or each layer of one) whether it is displayed.
     */
    private static void setDrawableDisplayed(Drawable d, boolean displayed) {
        if (d instanceof CachedImage) {
            ((CachedImage) d).setDisplayed(displayed);
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0, z = ld.getNumberOfLayers(); i < z; i++) {
                setDrawableDisplayed(ld.getDrawable(i), displayed);
            }
        }
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * @see android.widget.ImageView#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);

        // Clearing first lets the outgoing drawable receive its recycling flag before the detach
        // completes.
        super.onDetachedFromWindow();
    }

    /**
     * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Bitmaps are wrapped in CachedImage so they take part in the recycling flags.
        setImageDrawable(new CachedImage(context.getResources(), bitmap));
    }

    /**
     * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed
        setDrawableDisplayed(drawable, true);
        
        // Notify the previous drawable that the displayed state has changed.
        setDrawableDisplayed(previousDrawable, false);
    }
}
