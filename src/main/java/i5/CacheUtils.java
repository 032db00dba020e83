/*
 * Works directly on the shared ImageCache instance's two public caches: the thumbnail cache is
 * emptied whole, while the memory cache is only cut back.
 */
package i5;

import app.util2.ImageCache;

/**
 * Memory upkeep for the image caches of app.util2.ImageCache.
 */
public class CacheUtils {
    /**
     * Drops the thumbnails and trims the memory cache to its budget.
     */
    public static void trim() {
        ImageCache cache = ImageCache.getInstance();
        // Either cache may be absent, and is then skipped.
        if (cache.thumbnailCache != null) {
            cache.thumbnailCache.evictAll();
        }
        if (cache.memoryCache != null) {
            cache.memoryCache.trimToSize(cache.memoryCache.maxSize());
        }
    }
}
