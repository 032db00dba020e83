/*
 * Two counters and a flag, guarded by the object's lock, track who holds the image. Every change
 * is followed by checkState, which recycles the Bitmap once both counts are at or below zero and
 * the image has been shown. recycled is set at that moment, so holders can see the Bitmap is gone.
 */
package i5;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable held in the memory cache of app.util2.ImageCache and shown by
 * RecyclingImageView. It counts how often it is cached and shown, and recycles its Bitmap once it
 * is neither cached nor shown any more, after having been shown.
 */
public class CachedImage extends BitmapDrawable {
    public static final String TAG = "CachedImage";

    public String cacheKey;
    public boolean recycled = false;

    private int cacheRefCount = 0;
    private int displayRefCount = 0;
    /**
     * Never reset. An image that is cached but never shown is therefore not recycled when the
     * cache drops it.
     */
    private boolean hasBeenDisplayed = false;

    public CachedImage(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Called with true when a view starts showing this drawable, false when it stops.
     */
    public void setDisplayed(boolean displayed) {
        synchronized (this) {
            if (displayed) {
                displayRefCount++;
                hasBeenDisplayed = true;
            } else {
                displayRefCount--;
            }
        }
        checkState();
    }

    /**
     * Called with true when the memory cache takes this drawable, false when it drops it.
     */
    public void setCached(boolean cached) {
        synchronized (this) {
            if (cached) {
                cacheRefCount++;
            } else {
                cacheRefCount--;
            }
        }
        checkState();
    }

    /**
     * Counts exactly like setCached: true adds a cache reference, false removes one.
     */
    public void recycle(boolean cached) {
        setCached(cached);
    }

    private synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        // Example: cached (1,0), then shown (1,1), then dropped from the cache (0,1) keeps the
        // Bitmap; the view letting go (0,0) recycles it. Counts below zero are treated like zero.
        if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed
                && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            recycled = true;
        }
    }

    @Override
    public String toString() {
        return TAG + "{" + cacheKey + ", cached=" + cacheRefCount + ", shown=" + displayRefCount + "}";
    }
}
