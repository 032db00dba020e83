package app.util2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import i5.CachedImage;
import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ImageLoader extends ImageCache {
    private static String LOG_TAG = "ImageLoader";
    /**
     * 200 dp converted to pixels once, when the class is loaded, so its pixel value follows the
     * screen density.
     */
    public static final int thumbnailSize = DisplayUtils.dpToPx(200);

    private ClingNetWorkService networkService;

    /**
     * Raw Set holding ImageRequest objects; it is the singleton's pendingKeys, so every
     * ImageLoader instance sees the same requests.
     */
    private Set imageRequests;

    /**
     * Inserted between the cache directory and the cache file name to form the path of a round
     * thumbnail; see getRoundThumbPath.
     */
    public static String roundThumbnailPrefix2 = "cling_image_thumbnail_round_";
    /**
     * Length in milliseconds of the fade from transparent to the loaded image in
     * setDrawableToView.
     */
    private static int transitionDuration = 200;

    /**
     * Binds a view to a URL while a load is in flight; view is set to null when a newer request
     * for a different URL takes over the view, so the older result is not drawn.
     */
    public class ImageRequest {
        public RecyclingImageView view;
        public String url;
        public boolean useThumbnail;
        public boolean useRoundImage;
        public boolean useTransition;
        public int backgroundColor;
        public int scaleTypeIndex;

        /**
         * Transition and background colour start off; scaleTypeIndex keeps the int default until
         * LoadImageTask assigns the caller's value.
         */
        public ImageRequest(RecyclingImageView imgv, String url_, boolean thumbnail, boolean roundImg) {
            view  = imgv;
            url = url_;
            useThumbnail = thumbnail;
            useRoundImage = roundImg;
            useTransition = false;
            backgroundColor = 0;
        }
    }

    /**
     * The argument order must match the execute call in submitImageRequest: view, url, listener,
     * thumbnail flag, round flag, background colour, scale index; a different order fails on the
     * casts below.
     */
    public class LoadImageTask extends AsyncTask {
        @Override
        protected Void doInBackground(Object... params) {
            RecyclingImageView imgv = (RecyclingImageView)params[0];
            String url = (String)params[1];
            ResponseListener responseListener = (ResponseListener) params[2];
            boolean useThumbnail = (Boolean)params[3];
            boolean useRoundImg = (Boolean)params[4];
            int backColor = (Integer)params[5];
            int scaleIndex = (Integer) params[6];

            // The lookup ignores case, so a URL that differs only in letter case reuses the
            // existing request instead of adding a second one.
            ImageRequest request = findRequestByUrl(url);
            // Built before the branches so the memory hit, the disk hit and the network download
            // all report through the same request object.
            ServerRequest serverRequest = new ServerRequest(url, responseListener);

            // The lock spans the record update, the cache checks and the queueing, so another task
            // cannot change the shared set while this one decides where the image comes from.
            synchronized (imageRequests) {
                if (request == null) {
                    request = new ImageRequest(imgv, url, useThumbnail, useRoundImg);
                    request.backgroundColor = backColor;
                    request.scaleTypeIndex = scaleIndex;
                    imageRequests.add(request);
                } else {
                    // Rebinds the request to the newest view; url and useRoundImage keep the
                    // values of the request that first created it.
                    request.view = imgv;
                    request.useThumbnail = useThumbnail;
                    request.backgroundColor = backColor;
                    request.scaleTypeIndex = scaleIndex;
                }

                // A null stream passed to the listener marks a memory hit; updateImageViewFromWeb2
                // with a null param checks memory first and draws the cached bitmap.
                CachedImage bd = getCachedBitmapDrawable(url);
                if (bd != null && !bd.recycled) {
                    Bitmap bmp = bd.getBitmap();
                    if  (bmp != null && !bmp.isRecycled()) {
                        //already in cache, call responseListener directly
                        if (responseListener != null) {
                            responseListener.onFileDownloadResponse(serverRequest, null);
                        }
                        return null;
                    }
                }

                //check whether exists in cache
                InputStream istream = null;
                boolean imageExists = false;
                // A thumbnail file is preferred when asked for; if it is missing the full-size
                // cached file is tried instead, so a thumbnail request can be served a full image.
                if (useThumbnail && isThumbnailExists(url)) {
                    istream = openThumbnailStream(url);
                } else {
                    imageExists = isImageCacheExists(url);
                    if (imageExists) {
                        istream = openCachedImageStream(url);
                    }
                }

                // The opened stream goes to the listener, which then owns it and must close it;
                // updateImageViewFromWeb2 closes every stream it is given.
                if (istream != null) {
                    //call the responseListener to decode image
                    if (responseListener != null) {
                        responseListener.onFileDownloadResponse(serverRequest, istream);
                    }
                    return null;
                }

                //try to get it from server
                if (networkService != null) {
                    LogUtil.logInfo(LOG_TAG, "start image file downloading...: %s", serverRequest.url);
                    networkService.addFileDownloadRequest(serverRequest, useThumbnail);
                }

                return null;
            }
        }
    }

    public ImageLoader(ClingNetWorkService networkservice) {
        super();
        LogUtil.enableTag(LOG_TAG);

        // Sharing the singleton's set lets findRequestByUrl match requests made through any loader
        // instance.
        imageRequests = app.util2.ImageCache.getInstance().pendingKeys;
        networkService = networkservice;
    }

    /**
     * Resources used to wrap decoded bitmaps in updateImageViewFromWeb2; it stays null if the
     * application instance does not exist yet when the class loads.
     */
    private static Resources res = null;

    static {
        //init resources
        Context c = ClingApp.getInstance();
        if (c != null) {
            res = c.getResources();
        }
    }
    /**
     * Tags the drawable with its key and marks it cached before it goes into the memory cache; the
     * lock matches the one used by getCachedBitmapDrawable and removeCachedBitmap.
     */
    private void cacheBitmapDrawable(String key, CachedImage bd) {
        synchronized (app.util2.ImageCache.getInstance().memoryCache) {
            LogUtil.logInfo(LOG_TAG, "lru cache for %s", key);
            bd.cacheKey = key;
            bd.setCached(true);
            app.util2.ImageCache.getInstance().memoryCache.put(key, bd);
        }
    }

    /**
     * Reads the MediaStore orientation column of the first row, in degrees; returns 0 when the
     * query gives no cursor, no row or an empty value, and a non-numeric value throws
     * NumberFormatException from parseInt.
     */
    public static int getImageOrientation(Uri imagePath, ContentResolver contentResolver){
        int rotate = 0;

        Cursor cursor = contentResolver.query(imagePath, null, null, null, null);
        if (cursor != null) {
            String imageLocation = null;
            if (cursor.moveToFirst()) {
                imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            }
            cursor.close();
            if (imageLocation!=null&&imageLocation.length()>0){
                rotate = Integer.parseInt(imageLocation);
            }
        }
        return rotate;
    }

    /**
     * Returns only a usable entry: a null key, a miss, an entry flagged recycled, or one whose
     * bitmap is null or recycled all give null, and such stale entries stay in the cache.
     */
    public static CachedImage getCachedBitmapDrawable(String key) {
        synchronized (app.util2.ImageCache.getInstance().memoryCache) {
            if (key != null) {
                CachedImage bd = (CachedImage) app.util2.ImageCache.getInstance().memoryCache.get(key);
                if (bd != null) {
                    LogUtil.logInfo(LOG_TAG, "get cached bitmapdrawable for " + key + ", got bd: " + bd + ", recycled: "
                            + bd.recycled);
                } else {
                    LogUtil.logInfo(LOG_TAG, "get cached bitmapdrawable for " + key + ", got bd: " + bd);
                }

                if (bd != null && ! bd.recycled) {
                    Bitmap bmp = bd.getBitmap();
                    if (bmp == null) {
                        return null;
                    } else if (bmp.isRecycled()) {
                        return null;
                    }
                    return bd;
                } else {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Decodes a raw resource at full ARGB_8888 quality and wraps it in a CachedImage; an
     * IOException from closing the stream makes the method return null.
     */
    public static BitmapDrawable loadRawBitmapDrawable(Context context, int resId) {
        try {
            InputStream is = context.getResources().openRawResource(resId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return new CachedImage(context.getResources(), bm);
        } catch (IOException e) {
            return null;
        }
    }

    // 根据系统返回的uri获取图片的绝对路径
    public static String getImagePathFromUri(Context context, Uri uri) {
        String path = null;
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            path = uri.getPath();
        } else if ("content".equals(scheme)) {
            String[] proj = { MediaStore.Images.Media.DATA };
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Maps an enum ordinal back to its ScaleType; 3 gives FIT_CENTER, while a value with no
     * matching ordinal, such as 99 or -5, falls back to CENTER_CROP.
     */
    private ImageView.ScaleType getScaleTypeFromIndex(int scaleTypeIndex) {

        ImageView.ScaleType scaleType;

        //reset scale type when loading done
        //default scaletype
        scaleType = ImageView.ScaleType.CENTER_CROP;
        ImageView.ScaleType scaleTypeList [] = ImageView.ScaleType.values();
        for (ImageView.ScaleType type : scaleTypeList) {
            if (scaleTypeIndex == type.ordinal()) {
                scaleType = type;
            }
        }
        return scaleType;
    }

    /**
     * True only if the full-size file named by toCacheFileName is present; building the path goes
     * through ensureCacheDir, so the check may create the cache directory.
     */
    public static boolean isImageCacheExists(String imageurl) {
        boolean exists = false;
        if (imageurl != null) {
            String fileName = toCacheFileName(imageurl);
            String fullPath = getCachePath(fileName);
            File f = new File(fullPath);

            if (f.exists()) {
                exists = true;
            }
        }

        LogUtil.logInfo(LOG_TAG, "isImageCacheExists " + exists);
        return exists;
    }

    /**
     * Same check as isImageCacheExists but against the thumbnail path from getThumbPath; a null
     * URL gives false.
     */
    public static boolean isThumbnailExists(String imageurl) {
        boolean exists = false;
        if (imageurl != null) {
            String fileName = toCacheFileName(imageurl);
            String fullPath = getThumbPath(fileName);
            File f = new File(fullPath);

            exists = f.exists();
            LogUtil.logInfo(LOG_TAG, "isImageThumbnailExists %b for path:%s", exists, fullPath);
        }
        return exists;
    }

    /**
     * Same check against the round thumbnail path built by getRoundThumbPath.
     */
    public static boolean isRoundImageExists(String imageurl) {
        boolean exists = false;
        if (imageurl != null) {
            String fileName = toCacheFileName(imageurl);
            String fullPath = getRoundThumbPath(fileName);
            File f = new File(fullPath);

            exists = f.exists();
            LogUtil.logInfo(LOG_TAG, "isRoundImageExists %b for path:%s", exists, fullPath);
        }
        return exists;
    }

    /**
     * In the primary app a URL qualifies only if it starts with one of the listed avatar prefixes
     * and lacks "_tracking_"; in the secondary app every non-null URL qualifies; otherwise, and
     * for null, the result is false.
     */
    public static boolean isCacheableAvatar(String url) {
        boolean rtn = false;
        if (url != null) {
            if (ClingCommonUtil.isPrimaryApp()
                    && (url.startsWith("http://img-a.example/pictures/user/avatar/") || url.startsWith("http://img-b.example/pictures/user/avatar/")
                        || url.startsWith("http://img-b.example/pictures/sys/avatar/") || url.startsWith("http://img-a.example/pictures/sys/avatar/")
                        || url.startsWith("https://img-c.example/pictures/user/avatar")
                        || url.startsWith("https://img-d.example/pictures/sys/avatar")
                        || url.startsWith("http://img-e.example:8091/pictures/user/avatar"))) {
                if (!url.contains("_tracking_")) {
                    rtn = true;
                }
            } else if (ClingCommonUtil.isSecondaryApp()) {
                rtn = true;
            }
        }
        return rtn;
    }

    /**
     * Opens the full-size cached file for the URL, or returns null if it cannot be opened.
     */
    public static InputStream openCachedImageStream(String imageurl) {
        return openImageStream(imageurl, false, false);
    }
    /**
     * The round flag takes precedence over the thumbnail flag, so openRoundImageStream passing
     * both as true reads the round file; a missing file is caught as an IOException and gives
     * null, and the caller must close a returned stream.
     */
    public static InputStream openImageStream(String imageurl, boolean useThumb, boolean roundImage)  {
        if (imageurl != null) {
            String fileName = toCacheFileName(imageurl);
            InputStream instream = null;

            LogUtil.logInfo(LOG_TAG, "loadImageFromDisk: bThumb=" + useThumb + ", url: " + imageurl);

            String fullPath;
            if (roundImage) {
                fullPath = getRoundThumbPath(fileName);
            } else if (useThumb) {
                fullPath = getThumbPath(fileName);
            } else {
                fullPath = getCachePath(fileName);
            }

            try {
                instream = new FileInputStream(fullPath);
            } catch (IOException ex1) {
                ex1.printStackTrace();
                return null;
            }

            return instream;
        }
        return null;
    }
    public static InputStream openThumbnailStream(String imageurl) {
        return openImageStream(imageurl, true, false);
    }

    public static InputStream openRoundImageStream(String imageurl) {
        return openImageStream(imageurl, true, true);
    }

    /**
     * Only evicts the entry from the memory cache; the bitmap itself is not recycled here.
     */
    public static void removeCachedBitmap(String key) {
        synchronized (app.util2.ImageCache.getInstance().memoryCache) {
            if (key != null) {
                app.util2.ImageCache.getInstance().memoryCache.remove(key);
            }
        }
    }

    /**
     * Rotates by the given degrees, so 90 turns a 400x300 bitmap into 300x400; on success the
     * input is recycled and must not be used again, and on OutOfMemoryError or any exception the
     * unrotated input is returned intact.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate){
        Matrix m = new Matrix();
        m.postRotate(rotate);
        Bitmap rotbmp = null;
        try {
            rotbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError error) {
            // fall back to the original bitmap below
        } catch (Exception e) {
            // fall back to the original bitmap below
        }

        if (rotbmp == null) {
            rotbmp = bitmap;
        }

        // createBitmap may return the source itself, as it can for an unrotated full-size
        // immutable bitmap; this check keeps the returned bitmap from being recycled.
        if (bitmap != rotbmp) {
            bitmap.recycle();
        }
        return rotbmp;
    }


    /**
     * With a transition, the view gets the background colour and a TransitionDrawable that fades
     * into bd over transitionDuration; otherwise the bitmap is set directly, and both callers here
     * pass a CachedImage, which the first branch's cast relies on.
     */
    private void setDrawableToView(RecyclingImageView imgv, Drawable bd, boolean useTransition,
                                               int transitionColor) {
        if (useTransition) {
            TransitionDrawable trans = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(android.R.color.transparent), bd });
            imgv.setBackgroundColor(transitionColor);
            imgv.setImageDrawable(trans);
            trans.startTransition(transitionDuration);
        } else {
            if (imgv instanceof RecyclingImageView) {
                imgv.setImageBitmap(((CachedImage) bd).getBitmap());
            } else if (bd instanceof BitmapDrawable) {
                imgv.setImageBitmap(((BitmapDrawable) bd).getBitmap());
            }
        }
    }

    /**
     * A negative index leaves the view's scale type untouched; for MATRIX the image is scaled
     * uniformly to the view width, so a 600 px wide view and a 300 px bitmap give 2.0, while
     * height is ignored and a view not yet laid out has width 0, giving scale 0.
     */
    private void applyScaleMatrix(ImageView imgv, int scaleIndex, int bitmapWidth, int bitmapHeight) {
        if (scaleIndex >= 0) {
            ImageView.ScaleType scaleType = getScaleTypeFromIndex(scaleIndex);
            imgv.setScaleType(scaleType);
            //if matrix, adjust image
            if (scaleType.equals(ImageView.ScaleType.MATRIX)) {
                Matrix matrix = imgv.getMatrix();
                if (matrix == null) {
                    matrix = new Matrix();
                } else {
                    matrix.reset();
                }
                float scale = (float)imgv.getWidth()/bitmapWidth;
                matrix.setScale(scale, scale);
                imgv.setImageMatrix(matrix);
            }
        }
    }

    /**
     * Fills a RelativeLayout with a grid of square image views, reusing existing children before
     * creating new ones; a null input clears the container, a String is treated as a one-element
     * list, and maxImages of zero or less means no limit.
     */
    public static void displayImagesInLayout(RelativeLayout container, Object input_image_url, int textHeight, int width, int columnsPerRow,
                               ImageLoader imgLoader, Context context, ResponseListener listener, boolean roundImage, int maxImages) {
        //calculate the image size
        int padding = DisplayUtils.dpToPx(10);

        if (input_image_url == null) {
            container.removeAllViews();
            return;
        }
        ArrayList<String> images = null;
        if (input_image_url instanceof String) {
            images = new ArrayList<String>();
            images.add((String)input_image_url);
        } else if (input_image_url instanceof ArrayList) {
            images = (ArrayList<String>)input_image_url;
        }

        int imgDimension = width;
        // The explicit width applies only to a single image with a positive width; for example
        // width 300 with one image gives 300 px squares, while two images fall back to textHeight.
        if (imgDimension <= 0 || images.size() != 1) {
            imgDimension = textHeight;
        }
        int count = images.size();
        if (maxImages > 0) {
            if (count > maxImages) {
                count = maxImages;
            }
        }

        for (int i = 0; i < count; i++) {
            RecyclingImageView imageview = null;
            // Reused children keep their existing margins and only get the new size, so their grid
            // position comes from when they were created.
            if (i < container.getChildCount()) {
                imageview = (RecyclingImageView) container.getChildAt(i);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imageview.getLayoutParams();
                param.width = imgDimension;
                param.height = imgDimension;

                imageview.setLayoutParams(param);
            } else {

                imageview = new RecyclingImageView(context);
                imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Grid cell from the index: with 4 columns, index 5 is column 1, row 1; with 90 px
                // images and 30 px padding both margins become 30 + 120 = 150 px. columnsPerRow
                // must be positive here or the modulo throws.
                int x = i % columnsPerRow;
                int y = i / columnsPerRow;

                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(imgDimension, imgDimension);
                param.leftMargin = padding + (imgDimension + padding) * x;
                param.topMargin = padding + (imgDimension + padding) * y;
                imageview.setLayoutParams(param);
                container.addView(imageview);
            }

            // The round flag is passed as both the thumbnail and the round option.
            imgLoader.loadImageWithFlags(imageview, images.get(i), listener, roundImage, roundImage);
        }

        // Children at index images.size() and beyond are removed, walking backward so the
        // remaining indexes stay valid during removal.
        for (int i = container.getChildCount() - 1; i >= images.size(); i--) {
            container.removeViewAt(i);
        }
    }

    /**
     * Same as displayImageListWithView with no extra view to show or hide.
     */
    public static void displayImageList(RelativeLayout container, List users, ImageLoader imgLoader, Context context,
                                        ResponseListener listener, int columnsPerRow, int maxImgCount) {
        displayImageListWithView(container, users, imgLoader, context, listener, columnsPerRow, maxImgCount, null);

    }
    /**
     * Every element must be a MemberProfile, and its avatar field is used as the image url. A null
     * or empty list reaches displayImagesInLayout as null and clears the container. The optional
     * view is shown only when maxImgCount is at least columnsPerRow.
     */
    public static void displayImageListWithView(RelativeLayout container, List users, ImageLoader imgLoader, Context context,
                                        ResponseListener listener, int columnsPerRow, int maxImgCount, View view) {
        ArrayList<String> list = null;

        if (users != null) {
            for (Object obj : users) {
                // Each element is cast to UserProfile, so any other type throws
                // ClassCastException; a null avatar is added as a null entry.
                UserProfile user = (UserProfile) obj;
                if (list == null) {
                    list = new ArrayList<String>();
                }
                list.add(user.avatar);
            }
        }

        if (view != null) {
            view.setVisibility(maxImgCount >= columnsPerRow ? View.VISIBLE: View.GONE);
        }

        // Width is passed as 0, so every avatar is drawn as a 30 dp square whatever the list
        // length.
        int textHeight = DisplayUtils.dpToPx(30);
        displayImagesInLayout(container, list, textHeight, 0, columnsPerRow, imgLoader, context, listener, true, maxImgCount);
    }

    /**
     * Starts the gallery picker with request code 1002.
     */
    public static void pickImageFromGallery(Activity activity) {
        startImagePick(activity, true);
    }

    /**
     * From Android 13 the READ_MEDIA_IMAGES permission decides, before that READ_EXTERNAL_STORAGE;
     * without it the method returns silently and requests nothing. The result comes back with code
     * 1002 when first is true and 1003 otherwise, which lets the caller tell the two pick flows
     * apart.
     */
    public static void startImagePick(Activity activity, boolean first)
    {
        boolean hasPermission = false;
        boolean readExternalStoragePermission = PermissionUtil.isPermissionGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if(VersionUtil.isAtLeastTiramisu()){
            boolean pickImagePermission = PermissionUtil.isPermissionGranted(activity, Manifest.permission.READ_MEDIA_IMAGES);
            hasPermission= pickImagePermission;
        }else{
            hasPermission = readExternalStoragePermission;
        }

        if(hasPermission){
            LogUtil.logInfo(LOG_TAG, "READ_EXTERNAL_STORAGE passed");

            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_PICK);

            i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            if (first) {
                activity.startActivityForResult(i, 1002);
            } else {
                activity.startActivityForResult(i, 1003);
            }
        }
    }

    //image stuff
    public static String toCacheFileName(String path) {
        String fileName = null;

        if (path != null) {
            fileName = new String(path);

            if (fileName.contains("http://")) {
                fileName = fileName.replace("http://", "");
            }

            if (fileName.contains("img-a.example")) {
                fileName = fileName.replace("img-a.example", "");
            }

            if (fileName.contains("img-b.example")) {
                fileName = fileName.replace("img-b.example", "");
            }

            fileName = fileName.replace("/", "_");
            fileName = fileName.replace(" ", "_");
            fileName = fileName.replace(":", "_");
            fileName = fileName.replace("@", "_");
            fileName = fileName.replace("?", "_");
            fileName = fileName.replace("\\", "_");

            fileName = fileName.replace("(", "_");
            fileName = fileName.replace(")", "_");
            fileName = fileName.replace("{", "_");
            fileName = fileName.replace("}", "_");
            fileName = fileName.replace("[", "_");
            fileName = fileName.replace("]", "_");
            fileName = fileName.replace("%", "_");
        }
        return fileName;
    }

    /**
     * From Nougat a file URI handed to another app throws FileUriExposedException, so the
     * temporary file is shared through the FileProvider authority named after the package; earlier
     * versions use the fixed file URI.
     */
    public static void captureImageToFile(Activity activity) {
        Uri fileUri = FileConstants.tempFaceUri;
        if (VersionUtil.isAtLeastNougat()) {
            File file = new File(FileConstants.tempFacePath);
            File filecamera = file.getAbsoluteFile();
            fileUri = FileProvider.getUriForFile(activity,
                    ClingApp.getInstance().getPackageName() + ".fileprovider",
                    filecamera);

        }
        captureImage(activity, fileUri);
    }

    /**
     * Before Android 13 both storage write and camera permissions are required, from 13 only
     * camera; without them nothing starts. The capture result arrives with request code 1000, and
     * a device with no camera app is caught and only logged.
     */
    public static void captureImage(Activity activity, Uri outputUri) {
        boolean hasPermission = PermissionUtil.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PermissionUtil.isPermissionGranted(activity, Manifest.permission.CAMERA);
        if(VersionUtil.isAtLeastTiramisu()){
            boolean cameraPermission = PermissionUtil.isPermissionGranted(activity, Manifest.permission.CAMERA);
            hasPermission = cameraPermission;
        }

        if(hasPermission){
            //允许
            //launch camera
            Intent i=new Intent("android.media.action.IMAGE_CAPTURE");
            LogUtil.logInfo(LOG_TAG, "xiaomi enter 01");
            //the full-size image is written to this URI
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The camera app needs read access to the content URI produced by FileProvider on
            // Nougat and later.
            if (VersionUtil.isAtLeastNougat()) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            try {
                activity.startActivityForResult(i, 1000);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    //crop
    public static void startImageCrop(Activity activity, Uri srcUri, Uri dstUri, int w, int h) {
        LogUtil.logInfo(LOG_TAG, "startImageCropActivity srcuri is " + srcUri.toString());
        LogUtil.logInfo(LOG_TAG, "startImageCropActivity dsturi is " + dstUri.toString());
        LogUtil.logInfo(LOG_TAG, "VersionUtil is " + android.os.Build.VERSION.SDK_INT);

        LogUtil.logInfo(LOG_TAG, "getExternalFilesDir is " + activity.getExternalFilesDir(null));
        LogUtil.logInfo(LOG_TAG, "getExternalFilesDirs is " + activity.getExternalFilesDirs(null));

        Intent i = new Intent("com.android.camera.action.CROP");
        if (VersionUtil.isAtLeastNougat()) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        i.setDataAndType(srcUri, "image/*");

        //Set all crop view properties through the Intent
        //Turn on crop mode
        i.putExtra("crop", "true");
        //Set crop view size
        i.putExtra("aspectX", w);
        i.putExtra("aspectY", h);
        //Force output to specific dimensions
        i.putExtra("outputX", w);
        i.putExtra("outputY", h);
        i.putExtra("scale", true);
        i.putExtra("scaleUpIfNeeded", true);
        //Save output image in uri
        i.putExtra(MediaStore.EXTRA_OUTPUT, dstUri);
        //Return data cropView
        i.putExtra("return-data", false);
        i.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        i.putExtra("noFaceDetection", true);

        // Each activity that can handle the crop intent is granted write access to dstUri, since
        // it writes the result there.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList.size() == 0) {
            LogUtil.logInfo(LOG_TAG,"没有合适的剪裁应用程序");
        } else {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                LogUtil.logInfo(LOG_TAG,"resolveInfo packageName is " + packageName);
                activity.grantUriPermission(packageName, dstUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        //Start activity
        activity.startActivityForResult(i, 1001);
    }

    /**
     * Creates the cache directory if needed on every call and appends a separator, so callers can
     * concatenate a file name directly.
     */
    public static String getCacheDir() {
        return  ensureCacheDir()+File.separator;
    }

    public static String getCachePath(String fileName) {
        String dir = getCacheDir();
        String fullPath = dir + fileName;
        return fullPath;
    }

    /**
     * The directory is the storage root followed by "imgcache"; it is created with any missing
     * parents when absent.
     */
    public static String ensureCacheDir() {
        String dstPath = DisplayUtils.getStorageRoot() + "imgcache";
        File f = new File(dstPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dstPath;
    }

    /**
     * Round thumbnails live in the same directory as full images, distinguished only by the
     * prefix, for example cacheDir + "cling_image_thumbnail_round_" + fileName.
     */
    public static String getRoundThumbPath(String fileName) {
        String fullPath = ImageLoader.getCacheDir() + ImageLoader.roundThumbnailPrefix2;
        fullPath += fileName;
        return fullPath;
    }

    /**
     * Judges by the extension of the last "/" segment, ignoring case: "x/Photo.JPG" is true,
     * "x/a.webp" is false, and a query after the extension such as "a.png?x=1" gives false.
     */
    public static boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }
        String fileName = new String(path);

        if (fileName.contains("http://")) {
            fileName.replace("http://", "");
        }

        String[] segments = fileName.split("/");
        if (segments.length > 0) {
            String last = segments[segments.length-1];
            final String extension = last.toLowerCase(Locale.US);
            if (extension.endsWith(".bmp") || extension.endsWith(".png") || extension.endsWith(".jpg") || extension.endsWith(".jpeg") || extension.endsWith(".gif")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A scale index of -1 makes applyScaleMatrix leave the view's scale type as it is.
     */
    public void addImageRequest(RecyclingImageView imgv, String url, ResponseListener listener,
                                boolean useThumbnail, boolean roundImage, int backColor) {
        submitImageRequest(imgv, url, listener, useThumbnail, roundImage, backColor, -1);
    }

    /**
     * Null views, null URLs and URLs of five characters or fewer are ignored; spaces and square
     * brackets are percent-encoded first, so the encoded form is the key in the pending set and
     * the memory cache.
     */
    public void submitImageRequest(RecyclingImageView imgv, String url, ResponseListener listener,
                                boolean useThumbnail, boolean roundImage, int backColor, int scaleTypeIndex) {
        String log_tag = LOG_TAG;
        LogUtil.logInfo(LOG_TAG, "addImageRequest  is in");

        if (imgv != null) {
            LogUtil.logInfo(log_tag ,"imgv != null" + url);
        } else {
            LogUtil.logInfo(log_tag , "imgv == null" + url);
        }

        if (url != null && imgv != null ) {
            if (url.length() > 5) {
                if (url.contains(" ")) {
                    url = url.replace(" ", "%20");
                }

                if (url.contains("[")) {
                    url = url.replace("[", "%5b");
                }

                if (url.contains("]")) {
                    url = url.replace("]", "%5d");
                }

                LogUtil.logInfo(LOG_TAG, "add image request for: " + url);

                // A pending request for another URL on this view is detached and the view cleared,
                // so a reused list cell does not show a late result meant for its previous item.
                ImageRequest request = findRequestByView(imgv, url);
                if (null!=request) {
                    request.view = null;
                    imgv.setImageDrawable(null);
                }

                // AsyncTask.execute runs tasks one after another on a shared background thread, so
                // loads start in submission order.
                new LoadImageTask().execute(imgv, url, listener, useThumbnail, roundImage, backColor, scaleTypeIndex);
            }
        }
    }

    /**
     * Returns the last request, in the set's iteration order, bound to this view for a different
     * URL; requests for the same URL are skipped so repeating a request does not detach itself.
     */
    public ImageRequest findRequestByView(ImageView imgv, String url) {
        ImageRequest found = null;
        if (imgv != null && url != null) {
            synchronized (imageRequests) {
                for (Object obj : imageRequests) {
                    ImageRequest request = (ImageRequest)obj;
                    if (request != null) {
                        RecyclingImageView ivFrom = request.view;
                        if (ivFrom != null && ivFrom.equals(imgv)) {
                            String reqUrl = request.url;
                            if (reqUrl != null && reqUrl.equals(url)) {
                                continue;
                            }
                            // the last request bound to this view for another url wins
                            found = request;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the first request whose URL matches ignoring case, or null for a null set, a null
     * URL or no match.
     */
    public ImageRequest findRequestByUrl(String url) {
        if (imageRequests == null || url == null) {
            return null;
        }
        synchronized (imageRequests) {
            for (Object obj : imageRequests) {
                ImageRequest request = (ImageRequest)obj;
                if (request != null) {
                    String reqUrl = request.url;
                    if (reqUrl != null && reqUrl.equalsIgnoreCase(url)) {
                        return request;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Decodes the image for url and draws it on the view of the matching request; param is null,
     * an InputStream or a byte array. Returns that view, or null when no request matches; decode
     * failures return the view without drawing, and errors are caught and printed.
     */
    public ImageView updateImageViewFromWeb2(Activity act, String url_, final Object param) {
        String url = url_;
        LogUtil.logInfo(LOG_TAG, "updateImageViewFromWeb() for img: %s", url);

        ImageRequest imgReq = findRequestByUrl(url);
        RecyclingImageView view = null;
        if (imgReq != null) {
            try {
                final RecyclingImageView imgv = imgReq.view;
                // A detached request returns null without decoding anything.
                if (imgv == null) {
                    return imgv;
                }
                view = imgv;
                final ImageRequest request = imgReq;
                boolean decodedAndCached = false;

                    final CachedImage bd = getCachedBitmapDrawable(url); //whether it is cached in memory
                    Runnable runnable = null;
                    // A live memory entry wins over the given data, which is then closed because
                    // it is not needed.
                    if (bd != null && !bd.recycled) {
                        Bitmap bmp = bd.getBitmap();
                        if  (bmp != null && !bmp.isRecycled()) {
                            LogUtil.logInfo(LOG_TAG, "hit lru cache for %s", url);
                            if (param != null) {
                                if (param instanceof InputStream) {
                                    try {
                                        ((InputStream) param).close();
                                    } catch (IOException e) {
                                        LogUtil.logInfo(LOG_TAG, "close image stream failed");
                                        e.printStackTrace();
                                    }
                                }
                            }

                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // back to main thread, set bitmap to view
                                        applyScaleMatrix(imgv, request.scaleTypeIndex,
                                                bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
                                        setDrawableToView(imgv, bd, request.useTransition, request.backgroundColor);
                                        LogUtil.logInfo(LOG_TAG, "Image LRU Cached for %s", url);
                                    } catch (RuntimeException ex) {
                                        LogUtil.logInfo(LOG_TAG, "image %s error", request.url);
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            decodedAndCached = true;
                        }
                    }

                    if (decodedAndCached == false) {
                        LogUtil.logInfo(LOG_TAG, "Image decoded for %s", url);
                        final Bitmap bitmap;

                        InputStream instream = null;
                        // Existing round or thumbnail files are preferred over the given data,
                        // which is closed when they are used.
                        if (request.useRoundImage && isRoundImageExists(url)) {
                            instream = openRoundImageStream(url);
                            if (param != null) {
                                if (param instanceof InputStream) {
                                    try {
                                        ((InputStream) param).close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            LogUtil.logInfo(LOG_TAG, "IS: loadRoundImage for %s", url);
                        } else if (request.useThumbnail && isThumbnailExists(url)) {
                            instream = openThumbnailStream(url);
                            if (param != null) {
                                if (param instanceof InputStream) {
                                    try {
                                        ((InputStream) param).close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            LogUtil.logInfo(LOG_TAG, "IS: loadImageThumbnail for %s", url);
                        } else if (param == null) {
                            if (request.useThumbnail && isThumbnailExists(url)) {
                                instream = openThumbnailStream(url); //in this case, use thumbnail
                            } else {
                                instream = openCachedImageStream(url);
                            }

                            if (instream == null) {
                                return imgv; //all done, no image
                            }
                        } else {
                            if (param instanceof InputStream) {
                                instream = (InputStream) param;
                            }
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses 2 bytes per pixel and no alpha, so a 200x200 image takes
                        // 80,000 bytes instead of 160,000 at ARGB_8888.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = true;
                        options.inInputShareable = true;

                        if (instream != null) {
                            bitmap = BitmapFactory.decodeStream(instream, null, options);
                            try {
                                instream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (param != null && param instanceof byte[]) {
                            byte[] data = (byte[]) param;
                            if (request.useRoundImage) {
                                data = DisplayUtils.toRoundBytes((byte[]) param);
                                if (data == null) {
                                    LogUtil.logInfo(LOG_TAG, "RoundImage data null for %s", url);
                                    return imgv;
                                }
                            }
                            //decode byte to bitmap
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        } else {
                            bitmap = null;
                        }
                        if (bitmap == null) {
                            //Failed on decoding
                            return imgv;
                        }

                         runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Built on the UI thread with the class-level resources, then
                                // cached under url after display so later requests for the same
                                // URL hit memory.
                                CachedImage bd = new CachedImage(res, bitmap);
                                // back to main thread, set bitmap to view
                                applyScaleMatrix(imgv, request.scaleTypeIndex, bitmap.getWidth(), bitmap.getHeight());
                                setDrawableToView(imgv, bd, request.useTransition, request.backgroundColor);
                                cacheBitmapDrawable(url, bd); //url-->bitmap
                            }
                        };
                    }
                // runOnUiThread runs the action at once when already on the UI thread and posts it
                // otherwise.
                act.runOnUiThread(runnable);
                return imgv;
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return view;
    }

    /**
     * Thumbnail on, round off, no background colour, scale type left unchanged.
     */
    public void loadImage(RecyclingImageView imgv, String url, ResponseListener listener) {
        addImageRequest(imgv, url, listener, true, false, 0);
    }

    /**
     * Like loadImage but with caller-chosen thumbnail and round flags.
     */
    public void loadImageWithFlags(RecyclingImageView imgv, String url, ResponseListener listener,
                                   boolean useThumbnail, boolean roundImage) {
        addImageRequest(imgv, url, listener, useThumbnail, roundImage, 0);
    }
}
