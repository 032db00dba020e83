/*
 * Keeps one shared ImageCache per process. It combines a string-keyed LRU memory cache of
 * CachedImage values, sized in kilobytes, with many public fields that callers use as shared
 * state, and a reference counter. clearCache evicts both caches of the current instance and
 * replaces it with a fresh one, so values set on the old instance's public fields are gone for
 * later getInstance callers. Callers still holding the old reference keep using it. acquire and
 * release adjust the counter under refLock, and isInUse reports whether it is above zero.
 */
package app.util2;

import android.graphics.Bitmap;

import com.tortavia.cling.map.ClingLocationService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.model.SportsAwardsData;
import app.model2.SportRecord;
import app.model2.UserProfile;
import app.util.DisplayUtils;
import app.util.LogUtil;
import i5.CacheUtils;
import i5.CachedImage;
import androidx.collection.LruCache;

//cache all the image resources
//供图片管理使用
public class ImageCache {
    /**
     * Capacity and entry sizes are both in kilobytes, as computed by the sizeOf override below.
     */
    public LruCache memoryCache;//memory cache
    /**
     * Never created in the constructor, so it stays null unless a caller assigns it. resetInstance
     * checks for null before evicting it.
     */
    public LruCache thumbnailCache;//thumbnail cache
    public Bitmap bitmap;
    public SportsAwardsData userInfo;
    public SportRecord sportRecord;
    public long createdAt;
    public long updatedAt;
    public float radius;
    public float lastX;
    public float lastY;
    public long lastTime;
    public Set pendingKeys;
    public boolean loaded;
    public ArrayList items;
    public ArrayList entries;
    public UserProfile meta;
    public ImageLoader filter;
    public ClingApi session;
    public String name;
    public String url;
    public String timeText;
    public ClingLocationService locationService;
    public int count;
    public int index;
    // state of the trail being recorded
    public float trackDistance;
    public float totalDistance;
    public float calories;
    public long paceMax;
    public long paceMin;
    public long runTimeInterval;
    private static String TAG = "ImageCache";

    // reference count based on multi-thread
    private Integer refCount;
    /**
     * refCount is boxed, so refLock is the monitor used for every read and update; the Integer
     * itself is replaced on each change.
     */
    private final Object refLock = new Object();

    private ImageCache() {
        LogUtil.enableTag(TAG);
        // init some key values
        createdAt = 0;
        updatedAt = 0;
        bitmap = null;
        sportRecord = null;
        loaded = false;
        entries = null;
        meta = null;
        filter = null;
        session = null;
        name = null;
        url = null;
        timeText = null;
        locationService = null;
        count = index = 0;
        refCount = 0;
        // a quarter of the max memory, in KB, is used for the cache
        int cacheMemSize = (int) (Runtime.getRuntime().maxMemory() >> 10) / 4;
        memoryCache = new LruCache(cacheMemSize) {
            @Override
            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                handleEntryRemoved(evicted, (String) key, (CachedImage) oldValue, (CachedImage) newValue);
            }

            @Override
            protected int sizeOf(Object key, Object value) {
                return sizeOf((String) key, (CachedImage) value);
            }

            protected void handleEntryRemoved(boolean evicted, String key, CachedImage oldValue, CachedImage newValue) {
                // A replacement by a different CachedImage under the same key recycles the old
                // one. On eviction or removal newValue is null, isInstance fails, and nothing is
                // recycled. The else branch runs only when oldValue is not a CachedImage.
                if (CachedImage.class.isInstance(oldValue)) {
                    LogUtil.logInfo(CachedImage.TAG, "update LRU entry: old(" + oldValue + "), new(" + newValue + ")");
                    if (CachedImage.class.isInstance(newValue) && !newValue.equals(oldValue)) {
                        oldValue.recycle(false);
                    }
                } else {
                    CacheUtils.trim();
                }
            }

            protected int sizeOf(String key, CachedImage value) {
                // Integer division would give 0 for an image under 1024 bytes, so such an entry is
                // counted as 1 KB.
                int memSize = DisplayUtils.sizeOf(value)/1024;
                return memSize != 0 ? memSize : 1;
            }

        };

        pendingKeys = new HashSet();

    }

    private static abstract class InstanceHolder {
        public static ImageCache INSTANCE = new ImageCache();

        /**
         * evictAll fires entryRemoved for each memory entry before the new instance is built. The
         * old cache fields are then set to null so the old object no longer points at them.
         */
        public static void resetInstance() {
            if (INSTANCE != null) {
                if (INSTANCE.memoryCache != null) {
                    INSTANCE.memoryCache.evictAll();
                    INSTANCE.memoryCache = null;
                }
                if (INSTANCE.thumbnailCache != null) {
                    INSTANCE.thumbnailCache.evictAll();
                    INSTANCE.thumbnailCache = null;
                }
            }
            INSTANCE = new ImageCache();
        }
    }

    public static ImageCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void clearCache() {
        InstanceHolder.resetInstance();
    }

    /**
     * The count is floored at zero, so an unmatched release cannot leave it negative and make a
     * later acquire start below one.
     */
    public void release() {
        synchronized(refLock) {
            refCount -= 1;
            if (refCount < 0)
                refCount = 0;
        }
    }

    /**
     * Each acquire should be paired with one release. isInUse turns false only when every acquire
     * has been released.
     */
    public void acquire() {

        synchronized(refLock) {
            if (refCount < 0) {
                refCount = 0;
            }
            refCount += 1;
        }
    }

    public boolean isInUse() {
        synchronized(refLock) {
            if (refCount > 0)
                return true;
            return false;
        }
    }
}
