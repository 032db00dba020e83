/*
 * Drives a share screen for an indoor sport record. It shows a live camera preview, takes a photo
 * or accepts a picked and cropped picture, and fills a card with the record's type, duration,
 * calories and one extra stat, which can then be saved or shared as an image. onCreate reads the
 * record from the intent extras and the trail database, opens the default camera if permission is
 * held and registers the activity as the preview surface's callback. onPause releases the camera,
 * and onResume reopens it and reattaches it. Taking a photo, or receiving a cropped picture in
 * onResultOk1001, hides the pick layout, shows the camera layout and fills the card through
 * refreshTrailInfo. Save and share draw shareLayout into a bitmap, so whatever the card shows at
 * that moment is what gets saved or shared.
 */
package com.tortavia.cling.map;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import app.gps.db.TrailRecordDao;

import cling.db.DatabaseHelper;

import app.util2.CameraUtils;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.TimeFormat;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.model2.SportRecord;

import share.ActivityRegistrar;

import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

/**
 * Acts as its own SurfaceHolder.Callback, so the preview surface's lifecycle calls come straight
 * into surfaceCreated, surfaceChanged and surfaceDestroyed below.
 */
public class SportDetailShareClingNewIndoorActivity extends ClingFinalBaseActivity
        implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "SportDetailShareClingNewIndoorActivity";

    /**
     * Read by updateNavTitle: 0 picks the create-trail tip string, 1 picks the sports story image
     * title, and any other value leaves the title unchanged.
     */
    private int titleMode = 0;

    /**
     * refreshTrailInfo shows the difference between these two as the duration. When no average
     * heart rate came in, it also queries the database over this span.
     */
    private long startTime;
    private long endTime;
    private int gpsId;
    private int trailType;
    private int calories;
    private int avgHeartRate;

    /**
     * Capped at 2400 in readIntentExtras and shown only for group-range trail types.
     */
    private int pace;
    /**
     * Filled from the record's swimAvgSwolf field and shown for the types 9016, 10016 and 11016.
     */
    private int stepCount;

    private ConstraintLayout pickLayout;


    private SurfaceView previewSurface;
    private ImageView switchCameraButton;
    private ImageView cameraButton;
    private ImageView saveButton;

    private ConstraintLayout shareLayout;
    private ImageView shareToChatButton;
    private ImageView shareToFriendsButton;

    private ImageView trailIcon;
    private TextView trailNameText;
    private TextView durationText;
    private TextView caloriesText;
    private ImageView photoImage;

    /**
     * Half-size copy of the captured card, recycled right after it is handed to shareBitmap.
     */
    private Bitmap scaledBitmap;

    private ConstraintLayout cameraLayout;
    private boolean isDataReady = false;
    private boolean surfaceReady = false;
    private boolean isSharing = false;

    private ImageView statIcon;
    private TextView statValueText;
    private String imagePath;

    /**
     * Picked by openDefaultCamera. surfaceChanged, and configureCamera for any index other than 1,
     * apply it without a null check.
     */
    Camera.Size previewSize;
    Camera camera;
    private SurfaceHolder surfaceHolder;

    int cameraCount;
    /**
     * Raw list of the current camera's preview sizes, refreshed by setCamera whenever it gets a
     * non-null camera.
     */
    List supportedPreviewSizes;

    /**
     * Index used when switching cameras and passed to takePhoto. openDefaultCamera and onResume
     * reset it to backCameraId.
     */
    int cameraId;

    /**
     * Index of the last back-facing camera found by the loop in onCreate. It stays 0 until that
     * loop runs, and also stays 0 if no back-facing camera exists.
     */
    int backCameraId;

    /**
     * Fills the share card from the fields set by readIntentExtras. When isClingPackage holds, the
     * type name gets a prefix for each of the three ranges; for example, trailType 10005 shows
     * "TRNB " followed by its name. The stat slot shows pace for group-range types, step count for
     * 9016, 10016 and 11016, and heart rate for every other type.
     */
    private void refreshTrailInfo() {
        trailIcon.setImageResource(ClingCommonUtil.getIconForDeviceCode(trailType));
        String logFlag = getResources().getString(ClingCommonUtil.getTrailTypeNameId(trailType));

        if (ClingCommonUtil.isClingPackage()) {
            if (trailType >= 9001 && trailType <= 9017) {
                logFlag = "TRON " + logFlag;
            }

            if (trailType >= 10001 && trailType <= 10017) {
                logFlag = "TRNB " + logFlag;
            }

            if (trailType >= 11001 && trailType <= 11017) {
                logFlag = "GE " + logFlag;
            }
        }

        trailNameText.setText(logFlag);

        // Raw difference before formatting; for example, startTime 1000 and endTime 4600 give
        // 3600.
        long timeDiff = endTime - startTime;
        String timeDiffString = TimeFormat.formatDuration(timeDiff);

        durationText.setText(timeDiffString);

        caloriesText.setText(String.valueOf(calories));

        if (ClingCommonUtil.isGroupRange(trailType)) {
            statIcon.setImageResource(R.drawable.img_pace);
            statValueText.setText(TimeFormat.formatSignedHmsQuote(pace));
        } else {
            if (trailType == 9016
                    || trailType == 10016
                    || trailType == 11016) {
                statIcon.setImageResource(R.drawable.emotion_item_icon_m_s);
                statValueText.setText(String.valueOf(stepCount));
            } else {
                statIcon.setImageResource(R.drawable.img_heart_rate);

                // A non-positive value from the intent is replaced by the database average over
                // the record's time span. The result is stored in the field, so later calls reuse
                // it unless it is also 0 or less.
                if (avgHeartRate <= 0) {
                    avgHeartRate = DatabaseHelper.getInstance().getAverageHeartRate(this.startTime, this.endTime);
                }

                statValueText.setText(String.valueOf(avgHeartRate));
            }
        }
    }

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(R.id.id_nav_bar);
    }

    private void updateNavTitle() {
        switch (this.titleMode) {
            case 0:
                this.navBar.setNavTitle(R.string.str_create_trail_dialog_title_tip);
                break;
            case 1:
                this.navBar.setNavTitle(R.string.str_trail_detail_sports_story_image_title);
                break;
        }
    }



    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_trail_share_new_indoor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(LOG_TAG);

        // Views must be bound before updateNavTitle sets the title and before previewSurface is
        // asked for its holder.
        bindViews();
        updateNavTitle();

        // The values stored here are only read later, when refreshTrailInfo fills the card.
        readIntentExtras();

        // get Camera parameters
        previewSize = openDefaultCamera();
        // The activity becomes the holder's callback. The push-buffers type set next is ignored by
        // newer platforms but needed by old ones for a camera preview.
        surfaceHolder = previewSurface.getHolder();
        surfaceHolder.addCallback(this);
        //noinspection deprecation
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Each match overwrites backCameraId, so with several back-facing cameras the last index
        // wins. openDefaultCamera ran before this loop, so the cameraId it set came from the value
        // before the loop; onResume sets it again later.
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }
        }
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera device and sets camera to null, which is the signal
        // onResume uses to open it again.
        super.onPause();

        // Release our Camera first.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Looks up every view the activity uses and routes all five buttons to the single
     * onClickListener, which dispatches on view id.
     */
    private void bindViews() {
        this.pickLayout = (ConstraintLayout) findViewById(R.id.layout_trail_pick_photo);

        this.previewSurface = (SurfaceView) findViewById(R.id.sv_camera_preview);
        this.switchCameraButton = (ImageView) findViewById(R.id.btn_switch_camera);
        this.switchCameraButton.setOnClickListener(onClickListener);
        this.cameraButton = (ImageView) findViewById(R.id.btn_camera_button);
        this.cameraButton.setOnClickListener(onClickListener);

        this.saveButton = (ImageView) findViewById(R.id.btn_save_photo);
        this.saveButton.setOnClickListener(onClickListener);
        this.cameraLayout = (ConstraintLayout) findViewById(R.id.layout_trail_take_photo);
        this.photoImage = (ImageView) findViewById(R.id.camera_preview_photo);

        this.shareLayout = (ConstraintLayout) findViewById(R.id.layout_trail_share);
        this.shareToChatButton = (ImageView) findViewById(R.id.btn_share_chat_img);
        this.shareToChatButton.setOnClickListener(this.onClickListener);
        this.shareToFriendsButton = (ImageView) findViewById(R.id.btn_share_friends_img);
        this.shareToFriendsButton.setOnClickListener(this.onClickListener);

        this.trailIcon = (ImageView) findViewById(R.id.share_trail_icon);
        this.trailNameText = (TextView) findViewById(R.id.share_trail_name);
        this.durationText = (TextView) findViewById(R.id.share_trail_duration_content);
        this.caloriesText = (TextView) findViewById(R.id.share_trail_cal_content);

        this.statIcon = (ImageView) findViewById(R.id.share_trail_stat_icon);
        this.statValueText = (TextView) findViewById(R.id.share_trail_stat_content);
    }

    /**
     * As a field initializer this listener is assigned at construction, so it already exists when
     * onCreate runs bindViews.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_switch_camera:
                    // Without camera permission no camera can be opened.
                    if (!PermissionUtil.hasPermission(SportDetailShareClingNewIndoorActivity.this, Manifest.permission.CAMERA)) {
                        break;
                    }
                    // Only one camera object is kept, so the current one is stopped and freed
                    // before the next index is opened.
                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }

                    // Cycles through the indices: with 2 cameras and cameraId 0 it opens 1, and
                    // with cameraId 1 it wraps to 0. cameraId is updated before configureCamera,
                    // which reads it to choose the preview size.
                    camera = Camera.open((cameraId + 1) % cameraCount);
                    cameraId = (cameraId + 1) % cameraCount;
                    LogUtil.logInfo(LOG_TAG, "====current camera====" + cameraId);
                    configureCamera(camera);
                    camera.setDisplayOrientation(CameraUtils.getPreviewDegree(SportDetailShareClingNewIndoorActivity.this));
                    camera.startPreview();
                    break;
                case R.id.btn_camera_button:
                    // Photos are taken only on Nougat and later; on older versions the tap does
                    // nothing. Without camera permission it asks with request code 0, and
                    // onRequestPermissionsResult takes the photo once the permission is granted.
                    if (VersionUtil.isAtLeastNougat()) {
                        if (!PermissionUtil.hasPermission(SportDetailShareClingNewIndoorActivity.this, Manifest.permission.CAMERA)) {
                            PermissionUtil.requestPermissionIfNeeded(SportDetailShareClingNewIndoorActivity.this, Manifest.permission.CAMERA, 0);
                            return;
                        }

                        // takePhoto gets photoImage as its target. The layouts switch right after,
                        // and refreshTrailInfo fills the card.
                        CameraUtils.takePhoto(SportDetailShareClingNewIndoorActivity.this, photoImage, camera, cameraId);
                        pickLayout.setVisibility(View.GONE);
                        cameraLayout.setVisibility(View.VISIBLE);
                        refreshTrailInfo();
                    }
                    break;
                case R.id.btn_save_photo:
                    requestSaveImage();
                    break;
                case R.id.btn_share_chat_img:
                    shareImgToChat();
                    break;
                case R.id.btn_share_friends_img:
                    shareImgToFriends();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Android 13 and later check READ_MEDIA_IMAGES instead of WRITE_EXTERNAL_STORAGE. A missing
     * permission is requested with code 1002, and the result handler calls doSaveImage if it is
     * then granted; otherwise the image is saved at once.
     */
    private void requestSaveImage() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (VersionUtil.isAtLeastTiramisu()) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }

        if (!PermissionUtil.hasPermission(this, permission)) {
            LogUtil.logInfo(LOG_TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(this, permission, 1002);
        } else {
            LogUtil.logInfo(LOG_TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            doSaveImage();
        }
    }

    private void doSaveImage() {
        // Saves the full-size card bitmap. The toast appears only when saveImage returns a
        // non-null result.
        if (ActivityRegistrar.saveImage(this, captureShareView()) != null) {
            showToast(R.string.sport_detail_share_save_image);
        }
    }

    /**
     * Shares a half-size copy of the card through ActivityRegistrar with target 0, frees that
     * copy, waits 2000 ms via sleepMillis and then closes the activity. The two byte-count logs
     * show the effect of halving: an RGB_565 card of 1080x1920 takes 4,147,200 bytes, and its
     * 540x960 copy takes 1,036,800.
     */
    private void shareImgToChat() {

        LogUtil.logInfo(LOG_TAG, "shareImgToChat is in");
        Bitmap chatBitmap = captureShareView();
        int iCount = chatBitmap.getAllocationByteCount();
        LogUtil.logInfo(LOG_TAG, "orgin bitmap byte count is " + iCount);
        this.scaledBitmap = scaleBitmap(chatBitmap);
        iCount = this.scaledBitmap.getAllocationByteCount();
        LogUtil.logInfo(LOG_TAG, "scaled bitmap byte count is " + iCount);


        if (this.scaledBitmap != null) {
            ActivityRegistrar.shareBitmap(this.scaledBitmap, 0);
            this.scaledBitmap.recycle();
        }

        sleepMillis(2000);

        this.closeActivity();
    }

    /**
     * Same steps as shareImgToChat, but with share target 1.
     */
    private void shareImgToFriends() {
        LogUtil.logInfo(LOG_TAG, "shareImgToFriends is in");
        Bitmap chatBitmap = captureShareView();
        int iCount = chatBitmap.getAllocationByteCount();
        LogUtil.logInfo(LOG_TAG, "orgin bitmap byte count is " + iCount);
        scaledBitmap = scaleBitmap(chatBitmap);
        iCount = scaledBitmap.getAllocationByteCount();
        LogUtil.logInfo(LOG_TAG, "scaled bitmap byte count is " + iCount);
        ActivityRegistrar.shareBitmap(scaledBitmap, 1);
        scaledBitmap.recycle();

        sleepMillis(2000);

        this.closeActivity();

    }

    /**
     * Renders shareLayout as it currently looks into a new bitmap of the same size. RGB_565 uses 2
     * bytes per pixel and drops alpha. The layout must already have a non-zero width and height,
     * because Bitmap.createBitmap rejects zero sizes.
     */
    private Bitmap captureShareView() {
        Bitmap shareBitmap = Bitmap.createBitmap(shareLayout.getWidth(), shareLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(shareBitmap);
        shareLayout.draw(canvas);
        return shareBitmap;
    }

    /**
     * Without an intent or extras, every field keeps its default of 0. The gps id and start time
     * come from the extras and select the stored record, which supplies end time, type, pace and
     * step count. Calories and average heart rate come straight from the extras.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return;
        }

        this.gpsId = bundle.getInt("gpsid");
        this.startTime = bundle.getLong("starttime");
        SportRecord record = TrailRecordDao.loadTrailRecord(this.startTime, this.gpsId);
        LogUtil.logInfo(LOG_TAG, "SportDetailShareClingActivity tsim " + record.toString());
        this.endTime = record.endTime;
        this.trailType = record.trailType;
        this.calories = bundle.getInt("cal");
        this.avgHeartRate = bundle.getInt("avghr");
        // Pace is converted to int and capped; for example, a stored 3000 becomes 2400, while
        // values up to 2400 pass unchanged.
        this.pace = (int) record.pace;
        if (this.pace > 2400)
            this.pace = 2400;

        this.stepCount = record.swimAvgSwolf;

        LogUtil.logInfo(LOG_TAG,
                "SportDetailShareClingActivity gpsid:%d, starttime:%d, endtime:%d, trailtype:%d, cal:%d, pace:%d",
                this.gpsId, this.startTime, this.endTime, this.trailType, this.calories, this.pace);
    }

    /**
     * Opens the default camera only when camera permission is held; otherwise it leaves camera
     * null and returns null. The size request passes the first listed size's height and then its
     * width; for example, a first entry of 1920x1080 passes 1080, then 1920.
     */
    @SuppressWarnings("deprecation")
    private Camera.Size openDefaultCamera() {
        camera = PermissionUtil.hasPermission(this, Manifest.permission.CAMERA) ? Camera.open() : null;
        cameraId = backCameraId;
        setCamera(camera);

        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();

            List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

            for (Camera.Size size : mSupportedPreviewSizes) {
                LogUtil.logInfo(LOG_TAG, "size=====" + size.width + "X" + size.height);
            }

            Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(mSupportedPreviewSizes, mSupportedPreviewSizes.get(0).height, mSupportedPreviewSizes.get(0).width);

            return previewSize;
        }

        return null;
    }

    /**
     * Also caches the preview-size list. A null camera is accepted and leaves the previous list in
     * place.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null)
            supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
    }

    /**
     * Halves both sides with integer division and bilinear filtering; for example, 1081x1921 gives
     * 540x960. A side of 1 pixel would become 0, which createScaledBitmap rejects.
     */
    private Bitmap scaleBitmap(Bitmap src) {
        Bitmap b = null;

        int sWidth = src.getWidth();
        int sHeight = src.getHeight();

        int newHeight = sHeight / 2;
        int newWidth = sWidth / 2;

        b = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);

        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (camera == null) {
            // openDefaultCamera opens the first back-facing camera, and leaves none without camera
            // permission or a back-facing camera. setCamera accepts null.
            previewSize = openDefaultCamera();
        }
        // Runs on every resume, so a camera chosen with the switch button before pausing is not
        // restored; the camera reopened above is the default one.
        cameraId = backCameraId;
        setCamera(camera);

        // When the surface survived the pause, the holder does not call surfaceCreated again. Both
        // callbacks are therefore run here by hand, to attach the newly opened camera and restart
        // its preview. surfaceChanged ignores the zero sizes.
        if (surfaceHolder.getSurface().isValid()) {
            surfaceCreated(surfaceHolder);
            surfaceChanged(surfaceHolder, 0, 0, 0);
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no open camera this does nothing. Otherwise previewSize is set; both come from
        // openDefaultCamera or onResume.
        if (camera == null) {
            return;
        }
        // The surface's own width and height are not used; previewSize from openDefaultCamera is
        // applied instead.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(parameters);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; the code below still runs with it.
        if (holder == null) {
            LogUtil.logInfo(LOG_TAG, "surfaceCreated() gave us a null surface!");
        }

        try {
            // Tell the camera to display the preview.

            if (camera != null) {
                // The display is attached here, and surfaceChanged starts the preview afterwards.
                camera.setPreviewDisplay(holder);

                camera.setDisplayOrientation(CameraUtils.getPreviewDegree(this));

                // surfaceDestroyed clears this flag again.
                if (surfaceReady == false) {
                    surfaceReady = true;
                }
            }
        } catch (IOException e) {
            LogUtil.logInfo(LOG_TAG, "IOException caused by setPreviewDisplay()", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        if (camera != null) {
            camera.stopPreview();
        }

        surfaceReady = false;
    }


    /**
     * Attaches the given camera to the existing surface holder and sets its preview size. cameraId
     * is compared with CAMERA_FACING_FRONT, whose value is 1, so index 1 gets the size that
     * getOptimalPreviewSize picks for 1744 by 1744, and every other index reuses previewSize. An
     * exception from setPreviewDisplay is only logged.
     */
    private void configureCamera(Camera camera) {
        setCamera(camera);

        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            LogUtil.logInfo(LOG_TAG, "IOException caused by setPreviewDisplay()", e);
        }

        Camera.Parameters exactParameters = camera.getParameters();
        Camera.Size exactPreviewSize = CameraUtils.getOptimalPreviewSize(exactParameters.getSupportedPreviewSizes(), 1744, 1744);

        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            exactParameters.setPreviewSize(exactPreviewSize.width, exactPreviewSize.height);
        } else {
            exactParameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        camera.setParameters(exactParameters);
    }

    /**
     * Only the first permission of each request is inspected, matched by a substring of its name.
     * On versions before Android 13, a granted request 0 (camera) chains to a storage request with
     * code 1001. Request 1002 saves the card once the permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo(LOG_TAG, "permission is " + permissions[0]);


        if (requestCode == 0
                && permissions[0].contains("CAMERA")) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
                LogUtil.logInfo(LOG_TAG, "onRequestPermissionsResult CAMERA donothing");
                return;
            }

            // The empty branch is the pass-through case: on Android 13 and later, or with storage
            // already granted, the code goes on to take the photo.
            if (VersionUtil.isAtLeastTiramisu() || PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            } else {
                PermissionUtil.requestPermissionIfNeeded(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1001);
                return;
            }
        } else if (requestCode == 1001
                && permissions[0].contains("WRITE_EXTERNAL_STORAGE")) {

            if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }

        } else if (requestCode == 1002
                && (permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES"))
                ) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (VersionUtil.isAtLeastTiramisu()) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            }

            boolean isPermit = PermissionUtil.hasPermission(this, permission);

            if (isPermit) {
                doSaveImage();
            }

            return;
        } else {
            return;
        }



        // Only a granted request 0 or 1001 gets here. Every other branch returns before this
        // point. A camera not yet opened is opened by onResume, and the next tap takes the photo.
        if (camera == null) {
            return;
        }
        CameraUtils.takePhoto(SportDetailShareClingNewIndoorActivity.this, photoImage, camera, cameraId);
        pickLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.VISIBLE);

        refreshTrailInfo();
    }


    /**
     * Turns the picked image into a crop request. On Android 7 and later, both the source file and
     * the output file are wrapped as FileProvider content URIs, since file URIs may not be passed
     * to other apps there; older versions use the raw URIs. imagePath is set to the crop output so
     * that onResultOk1001 can read it.
     */
    @Override
    protected void onResultOk1002(Intent data) {
        Uri uri = getImageUri(data);

        String path = ImageLoader.getImagePathFromUri(this, uri);
        Uri photoUri;

        if (VersionUtil.isAtLeastNougat()) {
            photoUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName
                    + ".fileprovider", new File(path).getAbsoluteFile());
        } else {
            photoUri = uri;
        }

        imagePath = FileConstants.tempFacePath;
        Uri corppedUri;

        if (VersionUtil.isAtLeastNougat()) {
            corppedUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName
                    + ".fileprovider", new File(imagePath).getAbsoluteFile());
        } else {
            corppedUri = FileConstants.tempFaceUri;
        }

        // Asks for a 1000 by 1000 crop written to the temp face file.
        cropImage(photoUri, corppedUri, 1000, 1000);
    }

    /**
     * Decodes the crop output, shows it in photoImage inside the camera layout, and fills the
     * card. A null or empty imagePath skips all of this.
     */
    @Override
    protected void onResultOk1001(Intent data) {
        if (imagePath != null && imagePath.length() > 0) {
            final File file = new File(imagePath);
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            // refresh new image
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pickLayout.setVisibility(View.GONE);
                    cameraLayout.setVisibility(View.VISIBLE);
                    photoImage.setImageBitmap(bitmap);
                    refreshTrailInfo();
                }
            });
            // The file is deleted right after decoding. The bitmap is already in memory, so the
            // posted runnable does not need the file.
            file.delete();
        }
    }
}
