/*
 * Maps image URLs to flat file names inside an imgcache folder under DisplayUtils' base directory,
 * writes raw bytes and PNG thumbnails there, and decodes them back into bitmaps. Every path getter
 * goes through ensureCacheDir, which creates the folder if it is missing. Decoding first reads
 * only the image bounds. It then picks a power-of-two sample size with calcSampleSize and finishes
 * with an exact scale, so a large image is decoded at reduced resolution before the final resize.
 * saveThumbnails combines these steps: it decodes at defaultSize, then writes a plain thumbnail
 * and a round one under the two prefixes.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * <p />
 * Cache for downloaded images and their thumbnails.
 */
public abstract class ImageCache {
	private static String TAG = "ImageCache";
	
	public static String thumbnailPrefix = "cling_image_thumbnail_";
	/**
	 * The round prefix begins with the plain thumbnail prefix, so any name that starts with
	 * roundThumbnailPrefix also starts with thumbnailPrefix; when telling the two kinds apart,
	 * test the round prefix first.
	 */
	public static String roundThumbnailPrefix = "cling_image_thumbnail_round_";
	/**
	 * Converted from 200 dp to pixels once, when the class loads; it is the longest side of the
	 * thumbnails made by decodeThumbnail.
	 */
	public static final int defaultSize = DisplayUtils.dpToPx(200);
	protected static int fallbackSize = 200;
	
	/**
	 * clear the image cache
	 */
	public static void clearCache(boolean keepDir) {
		LogUtil.enableTag(TAG);
		
		// getCacheDir creates the directory if it is absent, so curDir normally exists by the time
		// it is tested; keepDir is passed unchanged to deleteRecursive.
		String strPath = getCacheDir();	
		if (strPath != null)
			LogUtil.logInfo(TAG, "cleanImageCache strPath is "+strPath);
		
		File curDir = new File(strPath);
		if (curDir.exists()) 
			DisplayUtils.deleteRecursive(curDir, keepDir);
	}
	
    /**
     * calculate the corresponding cache file name for a url
     */
    public static String toCacheFileName(String url) {
    	// A null URL gives null. Any other URL gives a single name with no path separators, so the
    	// file lands directly in the cache folder.
    	if (url != null) {
        	url = new String(url);
        	
	    	if (url.contains("http://"))
	    		url=url.replace("http://", "");
	    	if (url.contains("cdn-a.example"))
	    		url=url.replace("cdn-a.example", "");
	    	if (url.contains("cdn-b.example"))
	    		url=url.replace("cdn-b.example", "");
	    	
			// The mapping is not one-to-one: URLs that differ only in replaced characters, such as
			// "a/b" and "a_b", share one cache file.
			url=url.replace("/", "_");
			url=url.replace(" ", "_");    	        
			url=url.replace(":", "_");
			url=url.replace("@", "_");
			url=url.replace("?", "_");
			url=url.replace("\\", "_");
			
			url=url.replace("(", "_");
			url=url.replace(")", "_");
			url=url.replace("{", "_");
			url=url.replace("}", "_");
			url=url.replace("[", "_");
			url=url.replace("]", "_");	
			url=url.replace("%", "_");	
			  	
			return url;
    	}
    	
    	return null;
    }
    
	
	/*
	 * this is a thin wrap for call decodeScaled with default params
	 */
	public static Bitmap decodeThumbnail(byte[] bytes) {
		return decodeScaled(bytes, defaultSize);
	}
	
	/** 
	 * decode the src bytes into a bitmap, and scale it into dst dimension, the width and height
	 * of the bitmap does not exceeds dstSize, while the aspect ratio keeps.
	 */
	public static Bitmap decodeScaled(byte[] bytes, int dstSize) {
		// A non-positive target size gives null before any decoding takes place.
		if (dstSize <= 0) {
			return null;
		}
		
		BitmapFactory.Options optBounds = decodeBounds(bytes);
		// Bytes that are not a decodable image leave outWidth and outHeight non-positive, so null
		// is returned early. bytes must be non-null, because decodeBounds reads bytes.length
		// outside any try block.
		if (optBounds == null || optBounds.outWidth <= 0 || optBounds.outHeight <= 0) {
			return null;
		}
		
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			int dstWidth, dstHeight;
			
			// The image already fits inside dstSize in both dimensions, so it is decoded at full
			// size with no sampling or scaling.
			if (optBounds.outWidth <= dstSize && optBounds.outHeight <= dstSize) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} else if (optBounds.outWidth >= optBounds.outHeight) {	// width is larger
				dstWidth = dstSize;
				dstHeight = optBounds.outHeight * dstSize / optBounds.outWidth;
				opt.inSampleSize = calcSampleSize(optBounds.outWidth, dstWidth);
			} else {
				dstHeight = dstSize;
				dstWidth = optBounds.outWidth * dstSize / optBounds.outHeight;
				opt.inSampleSize = calcSampleSize(optBounds.outHeight, dstHeight);
			}
			LogUtil.logInfo(TAG, "sample=%d, dst dim[%d, %d]", opt.inSampleSize, dstWidth, dstHeight);
			Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
			// The sampled bitmap is only approximately the right size, so an exact resize without
			// filtering follows.
			Bitmap dstBmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, false);
			// createScaledBitmap can hand back the same object when the size already matches.
			// Recycling only a different object keeps the returned bitmap usable.
			if (!bmp.equals(dstBmp))
				bmp.recycle();
			
			return dstBmp;
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * decode bitmap bounds from byte
	 */
	public static BitmapFactory.Options decodeBounds(byte[] bytes) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, BitmapFactory reads only the header, fills outWidth and
		// outHeight, and allocates no pixels.
		opt.inJustDecodeBounds = true;
		
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
		LogUtil.logInfo(TAG, "get bmp[%d, %d]", opt.outWidth, opt.outHeight);
		return opt;
	}

	/**
	 * return the directory where the image cache saves its contents
	 */
	public static String getCacheDir() {
		// The trailing separator lets getCachePath and the thumbnail path helpers append a bare
		// file name.
		return ensureCacheDir() + File.separator;
	}
	
	public static String getCachePath(String fileName) {
		return getCacheDir() + fileName;
	} 
	
	public static String ensureCacheDir() {
		String baseDir = DisplayUtils.getBaseDir();
		// The folder name is appended to the base directory string with no separator added.
		String imgDirName = baseDir+"imgcache";
		
		File file = new File(imgDirName);
		if (!file.exists()) 
			file.mkdirs();
		
		return imgDirName;
	}

	public static String getRoundThumbPath(String fileName) {
		return getCacheDir() + roundThumbnailPrefix + fileName;
	}
	
	/**
	 * return the sample size that we should use for a given image dimension, we use it to down sample
	 * our image to save memory
	 */
	public static int calcSampleSize(int dim, int maxSize) {	
		// The result is always a power of two and at least 1; dim is divided by the growing
		// scaling each round, and the last doubling is undone. Example: dim 1000, maxSize 200
		// gives 2 (dim 500), then 4 (dim 125), then it halves back to 2. Example: dim 300 gives 2
		// (dim 150), then halves back to 1.
		int scaling = 1;
		while (dim > maxSize) {
			scaling <<= 1;
			dim /= scaling;
		}
		
		if (scaling >= 2)
			scaling >>= 1;
		
		LogUtil.logInfo(TAG, "got downsample scaling=%d", scaling);
		return scaling;
	}

	public static String getThumbPath(String fileName) {
		return getCacheDir() + thumbnailPrefix + fileName;
	}
	
	/**
	 * Judging whether it is a picture file
	 */
	public static boolean isImageFile(String fileName) {
		if(fileName == null)
			return false;
		
		// Only the text after the last dot is tested, and it is tested with endsWith. "photo.JPEG"
		// matches, and so does a name with no dot that ends in "png", since the whole name is then
		// the suffix.
		String str[] = fileName.split("\\.");
		if(str.length > 0) {
			String suffix = str[str.length - 1].toLowerCase(Locale.US);
			if(suffix.endsWith("bmp") || suffix.endsWith("png") || 
				suffix.endsWith("jpg") || suffix.endsWith("jpeg") || 
				suffix.endsWith("gif")) {
				return true;
			}
		}
		// If the extension test fails, the answer depends only on the running app's package name,
		// so for one package every name counts as an image.
		String packageName = DisplayUtils.getAppContext().getPackageName();
		if("org.example.brandapp".equals(packageName)) {
			return true;
		}
		return false;
	}
	
	public static boolean isAvatarUrl(String url) {
		// url must be non-null; the test is a plain substring match anywhere in the URL.
		if(url.contains("user_avatar")) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 加载一个缓存的位图数据
	 */
	public static Bitmap loadCachedBitmap(String fileName) {
        // fileName is a full path here. The result is null when the bytes cannot be read or cannot
        // be decoded, including when memory runs out.
        byte[] bytes = DisplayUtils.readBytes(fileName);
		if (bytes != null) {
			try {
	             return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}	
		}
		
		return null;		
	}
	
	public static void saveBitmap(Bitmap bmp, String fileName) {
		LogUtil.logInfo(TAG, "saveBmpToFile(): path=%s", fileName);
		if (bmp != null) {
			File file = new File(fileName);
			if (file.exists()) file.delete();
			
			FileOutputStream out = null;  
			
			try {  
				out = new FileOutputStream(file);  
				// PNG is lossless, so Android ignores the quality value 90 for this format.
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);  
				
				out.flush();  
				out.close();  
				
				LogUtil.logInfo(TAG, "save bmp to path %s", fileName);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				
				LogUtil.logInfo(TAG, "file not found");
			} catch (IOException e) {
			    e.printStackTrace();  
			}  
		}
	}
	
	/**
	 * save the bytes to the cache file for the url
	 */
	public static void saveImageCache2(String url, byte[] bytes) {	
		if (url != null) {
			// url is non-null here, so toCacheFileName returns a name and the raw bytes go under
			// the plain mapped name, with no prefix.
			String path = getCachePath(toCacheFileName(url));
			LogUtil.enableTag(TAG);
			LogUtil.logInfo(TAG, "saveImageCache(): %s", path);
	
			DisplayUtils.writeBytes(path, bytes);
		}
	}
	
	/**
	 * save the thumbnail and the round thumbnail of the image bytes to cache directory
	 */
	public static void saveThumbnails(String url, byte[] bytes) {
		// The round thumbnail is made from this same bitmap, so it is recycled only at the end,
		// after both files are written.
		Bitmap bitmap = ImageCache.decodeThumbnail(bytes);
		
		String fileName = ImageCache.toCacheFileName(url);
		if (bitmap != null && fileName != null) {		
			ImageCache.saveBitmap(bitmap, getThumbPath(fileName));
		}
		
		Bitmap rouondThumb = DisplayUtils.toRoundBitmap(bitmap);
		if (rouondThumb != null) {
			ImageCache.saveBitmap(rouondThumb, getRoundThumbPath(fileName));
			rouondThumb.recycle();
		}
				
		// Recycled last because toRoundBitmap above still reads from it.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	
}
