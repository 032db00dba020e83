/*
 * Builds a shareable card for an outdoor workout: the record is read from the intent extras and
 * the trail database, then the cached map screenshot, the drawn trail and the stats fill the
 * layout. Buttons save the card to the gallery after a storage permission check, share a half-size
 * capture with code 0 or 1, or start a photo capture after a camera permission check. The 1000 and
 * 1002 results crop into the temporary face file, and the 1001 result loads that file as the new
 * map background and freezes the trail view into an image.
 */
package com.tortavia.cling.map;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import app.gps.db.TrailRecordDao;
import app.model2.SportRecord;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingTransparentTrailView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import share.ActivityRegistrar;

import java.io.File;
import java.util.ArrayList;

public class SportDetailShareClingNewOutdoorActivity extends ClingFinalBaseActivity {

    private static final String TAG = SportDetailShareClingNewIndoorActivity.class.getSimpleName();
    private int trailType;
    private long startTime;
    private long endTime;
    private int state = 0;

    private int gpsId;
    private int calories;
    private int avgHeartRate;
    private int pace;
    private float distance;
    private String location = "";

    private ImageView mapImage;

    private ConstraintLayout shareLayout;
    private ConstraintLayout loadingLayout;
    private ConstraintLayout resultLayout;
    private RelativeLayout mapContainer;

    private ClingTransparentTrailView trailView;
    private ImageView trailSnapshot;
    private LinearLayout legendLayout;

    private ImageView trailTypeIcon;
    private TextView trailNameText;
    private TextView durationText;
    private TextView caloriesText;
    private ImageView paceIcon;
    private TextView paceText;
    private TextView distanceText;
    private TextView locationText;
    private TextView dateText;

    private ImageView saveButton;
    private ImageView cameraButton;
    private ImageView shareFriendsButton;
    private ImageView shareChatButton;

    private Bitmap shareBitmap;

    private String photoPath;

    /**
     * ARGB_4444 keeps transparency so the frozen trail can lie over the map photo. The view must
     * already be laid out, since Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap createTrailBitmap(){
        Bitmap bitmap = Bitmap.createBitmap(trailView.getWidth(),trailView.getHeight(), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        trailView.draw(canvas);

        return bitmap;
    }

    /**
     * Renders the whole card as currently shown. RGB_565 drops alpha and uses two bytes per pixel,
     * and the share paths then halve each side by scaling.
     */
    private Bitmap createLayoutBitmap(){
        Bitmap bitmap = Bitmap.createBitmap(shareLayout.getWidth(),shareLayout.getHeight(), Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        shareLayout.draw(canvas);

        return bitmap;
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // startTime and gpsId together key the stored record. End time, type, distance and
                // pace come from that record, while location, calories and average heart rate come
                // straight from the extras.
                gpsId = extras.getInt("gpsid");
                startTime = extras.getLong("starttime");
                SportRecord tsim = TrailRecordDao.loadTrailRecord(startTime, gpsId);
                LogUtil.logInfo(TAG, "SportDetailShareClingActivity tsim " + tsim.toString());
                endTime = tsim.endTime;
                trailType = tsim.trailType;
                distance = tsim.totalDistance;
                location = extras.getString("Loc");
                calories = extras.getInt("cal");
                avgHeartRate = extras.getInt("avghr");
                pace = (int) tsim.pace;
                // Pace above 2400 is clamped, so a stored 3000 becomes 2400.
                if (pace > 2400) pace = 2400;
                LogUtil.logInfo(TAG, "SportDetailShareClingActivity gpsid:%d, starttime:%d, endtime:%d, trailtype:%d, cal:%d, pace:%d",
                        gpsId, startTime, endTime, trailType, calories, pace);
            }
        }
    }

    private Bitmap scaleHalf(Bitmap origin){
        // Integer halving rounds down, so 1081 x 1921 becomes 540 x 960, about a quarter of the
        // pixels; the true flag asks for filtered scaling.
        int height = origin.getHeight() / 2;
        int width = origin.getWidth() / 2;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(origin, width, height, true);
        return scaledBitmap;
    }

    private void bindViews(){
        mapImage = findViewById(R.id.share_map_img);

        // The cached map screenshot must exist and be at least width * 85 / 70 tall: a
        // 700-pixel-wide image is cut to its top 850 rows.
        String bitmapPath = ImageLoader.getCachePath("Cling_Map_Shoot.png");
        Bitmap origin = BitmapFactory.decodeFile(bitmapPath);
        Bitmap result = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getWidth() * 85 / 70);
        mapImage.setImageBitmap(result);

        shareLayout = findViewById(R.id.share_clingout_layout);
        loadingLayout = findViewById(R.id.share_clingout_loading_layout);
        resultLayout = findViewById(R.id.share_clingout_result_layout);
        mapContainer = findViewById(R.id.sportdetail_share_clingout_map_layout);
        trailView = findViewById(R.id.share_clingout_trail_view);

        trailSnapshot = findViewById(R.id.share_clingout_trail_snapshot_view);
        legendLayout = findViewById(R.id.share_clingout_legend_layout);

        trailTypeIcon = findViewById(R.id.share_clingout_trail_type_icon);
        trailNameText = findViewById(R.id.share_clingout_trail_name_text);
        durationText = findViewById(R.id.share_clingout_duration_text);
        caloriesText = findViewById(R.id.share_clingout_calories_text);
        paceIcon = findViewById(R.id.share_clingout_pace_icon);
        paceText = findViewById(R.id.share_clingout_pace_text);
        distanceText = findViewById(R.id.share_clingout_distance_text);
        locationText = findViewById(R.id.share_clingout_location_text);
        dateText = findViewById(R.id.share_clingout_date_text);

        trailTypeIcon.setImageResource(ClingCommonUtil.getIconForDeviceCode(trailType));
        String trailName = getResources().getString(ClingCommonUtil.getTrailTypeNameId(trailType));
        // Only when isClingPackage holds do the three type ranges get a prefix, so type 10005
        // becomes "TRNB " plus its name; other types keep the plain name.
        if (ClingCommonUtil.isClingPackage()) {
            if (trailType >= 9001 && trailType <= 9017)
                trailName = "TRON " + trailName;
            if (trailType >= 10001 && trailType <= 10017)
                trailName = "TRNB " + trailName;
            if (trailType >= 11001 && trailType <= 11017)
                trailName = "GE " + trailName;
        }
        trailNameText.setText(trailName);
        String duration = TimeFormat.formatDuration(endTime - startTime);
        durationText.setText(duration);
        caloriesText.setText(String.valueOf(calories));
        // The speed icon and pace text are set only for isGroupRange types; other types keep what
        // the layout defines.
        if (ClingCommonUtil.isGroupRange(trailType)){
            paceIcon.setImageResource(R.drawable.ic_sport_speed);
            paceText.setText(TimeFormat.formatSignedHmsQuote(pace));
        }

        // Draws from the shared device list rather than from this record, and needs the trail view
        // bound above.
        loadTrailPoints();

        String distanceStr = "";
        if(ClingCommonUtil.isMetricUnit()){
            distanceStr = String.format("%.2f", distance/1609f) + getResources().getString(R.string.share_clingout_distance_unit_metric);
        } else {
            distanceStr = String.format("%.2f", distance/1000f) + getResources().getString(R.string.share_clingout_distance_unit_imperial);
        }
        distanceText.setText(distanceStr);

        String date = TimeFormat.getWeekdayText(startTime) + ", " + TimeFormat.formatMonthDay(startTime);
        dateText.setText(date);
        // A missing Loc extra leaves location null, which shows as empty text.
        if (location != null) {
            locationText.setText(location);
        } else {
            locationText.setText("");
        }

        saveButton = findViewById(R.id.share_clingout_save_btn);
        cameraButton = findViewById(R.id.share_clingout_camera_btn);
        shareFriendsButton = findViewById(R.id.share_clingout_share_to_friends_btn);
        shareChatButton = findViewById(R.id.share_clingout_share_to_chat_btn);

        saveButton.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        shareFriendsButton.setOnClickListener(clickListener);
        shareChatButton.setOnClickListener(clickListener);
    }

    private void setupNavBar()
    {
        navBar.setNavTitle(R.string.share_clingoutdoor_title);
        navBar.setNavRightImageSize(DisplayUtils.dpToPx(20.0F), DisplayUtils.dpToPx(20.0F));
        navBar.offsetNavRightView((DisplayUtils.dpToPx(10.0F)));
        navBar.setNavRightImage(R.drawable.ic_share_trail_gray);
        navBar.setNavRightClickable(true);
        navBar.setNavRightViewVisible(true);
    }

    private void loadTrailPoints(){
        // Takes whatever list DeviceState currently holds; invalidate makes the trail view redraw
        // with it.
        ArrayList points = DeviceState.getInstance().getDeviceList();
        trailView.setPoints(points);
        trailView.invalidate();
    }

    private void shareImageToChat(){
        LogUtil.logInfo(TAG, "shareImgToChat is in");

        Bitmap bitmap1 = createLayoutBitmap();
        LogUtil.logInfo(TAG, "orgin bitmap byte count is " + bitmap1.getAllocationByteCount());

        shareBitmap = scaleHalf(bitmap1);
        // Both byte counts are logged, and the scaled one is about a quarter of the original.
        LogUtil.logInfo(TAG, "scaled bitmap byte count is " + shareBitmap.getAllocationByteCount());

        if(shareBitmap != null) {
            // Passed with code 0, where shareImageToFriends passes 1; the bitmap is recycled as
            // soon as shareBitmap returns.
            ActivityRegistrar.shareBitmap(shareBitmap, 0);
            shareBitmap.recycle();
        }

        // Pauses 2000 ms via sleepMillis before closing the activity, as the friends path also
        // does.
        sleepMillis(2000);

        closeActivity();
    }

    /** Saves the full-size card into the gallery. */
    private void openGallery() {
        // The full-size capture is saved, and the toast appears only when saveImage returns
        // non-null.
        if (ActivityRegistrar.saveImage(this, createLayoutBitmap()) != null) {
            showToast(R.string.sport_detail_share_save_image);
        }
    }

    private void shareImageToFriends(){
        LogUtil.logInfo(TAG, "shareImgToFriends is in");

        Bitmap bitmap1 = createLayoutBitmap();
        LogUtil.logInfo(TAG, "orgin bitmap byte count is " + bitmap1.getAllocationByteCount());

        shareBitmap = scaleHalf(bitmap1);
        LogUtil.logInfo(TAG, "scaled bitmap byte count is " + shareBitmap.getAllocationByteCount());

        // Mirrors shareImageToChat but passes code 1.
        ActivityRegistrar.shareBitmap(shareBitmap, 1);

        shareBitmap.recycle();

        sleepMillis(2000);

        closeActivity();
    }

    @Override
    protected void setActivityContentLayout() {
        this.setContentView(R.layout.activity_sport_detail_share_cling_out_door);
    }

    @Override
    protected void initNavBar() {
        navBar = findViewById(R.id.navbar);
    }

    @Override
    protected void onNavText2Clicked() {
        // Makes the same switch from the loading view to the result view, with the right nav view
        // hidden, that the crop result performs.
        loadingLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        navBar.setNavRightViewVisible(false);
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onResultOk1002(Intent data) {
        // The returned image Uri becomes a file path. From Nougat on it is rewrapped as a
        // FileProvider content Uri, since file Uris cannot be handed to another app there. The
        // authority, package name plus .fileprovider, must match a declared provider.
        Uri uri = getImageUri(data);

        String path = ImageLoader.getImagePathFromUri(this,uri);
        if(VersionUtil.isNougatOrLater()){
            File file = new File(path).getAbsoluteFile();
            uri = FileProvider.getUriForFile(this, this.getApplicationInfo().packageName + ".fileprovider", file);
        }

        // The crop always writes to the fixed temporary face path, which onResultOk1001 later
        // reads, and asks for 1000 by 1000 output.
        photoPath = FileConstants.tempFacePath;
        Uri encodeUri = FileConstants.tempFaceUri;

        if(VersionUtil.isNougatOrLater()){
            File file = new File(photoPath).getAbsoluteFile();
            encodeUri = FileProvider.getUriForFile(this, this.getApplicationInfo().packageName + ".fileprovider", file);
        }
        cropImage(uri, encodeUri, 1000,1000);
    }

    @Override
    protected void onResultOk1000Data(Intent data){
        // Here the source is the temporary face file itself, so the crop reads and overwrites the
        // same file.
        super.onResultOk1000Data(data);

        photoPath = FileConstants.tempFacePath;
        Uri encodeUri = FileConstants.tempFaceUri;
        if(VersionUtil.isNougatOrLater()){
            File file = new File(photoPath).getAbsoluteFile();
            encodeUri = FileProvider.getUriForFile(this, this.getApplicationInfo().packageName + ".fileprovider", file);
        }
        cropImage(encodeUri, encodeUri, 1000,1000);
    }

    @Override
    protected void onResultOk1001(Intent data) {
        // Without a crop path there is nothing to load, so the result is ignored.
        if (photoPath == null || photoPath.length() <= 0) return;

        File tempFile = new File(photoPath);
        // The photo is decoded before the runnable is queued, so deleting the file at the end does
        // not affect the image shown.
        Bitmap photo = BitmapFactory.decodeFile(tempFile.getAbsolutePath());

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                loadingLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                navBar.setNavRightViewVisible(false);

                mapImage.setImageBitmap(photo);

                mapContainer.setVisibility(View.VISIBLE);

                // The trail is frozen into trailSnapshot and the live view is hidden, so the shown
                // trail no longer redraws.
                Bitmap trailBitmap = createTrailBitmap();
                trailSnapshot.setImageBitmap(trailBitmap);
                trailView.setVisibility(View.GONE);
                trailSnapshot.setVisibility(View.VISIBLE);

                int dis = trailView.getXRightMargin();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)distanceText.getLayoutParams();
                // Places the distance text just past the trail's right edge plus 10 dp: with width
                // 600, getXRightMargin 100 and 10 dp as 30 px, the margin is 530.
                params.leftMargin =  trailView.getWidth() - dis + DisplayUtils.dpToPx(10.0F);
                distanceText.setLayoutParams(params);

                // INVISIBLE rather than GONE keeps the legend's space in the layout.
                legendLayout.setVisibility(View.INVISIBLE);

            }
        });

        tempFile.delete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        // bindViews reads the trailType, times, pace, distance and location that readIntentExtras
        // sets, so the extras must be read first.
        setupNavBar();

        readIntentExtras();

        bindViews();
    }

    /**
     * Camera and save go through permission checks first, while both share buttons capture, share
     * and close straight away.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.share_clingout_camera_btn:
                    requestCameraPermission();
                    break;
                case R.id.share_clingout_save_btn:
                    requestStoragePermission();
                    break;
                case R.id.share_clingout_share_to_friends_btn:
                    shareImageToFriends();
                    break;
                case R.id.share_clingout_share_to_chat_btn:
                    shareImageToChat();
                    break;
                default:
                    break;
            }
        }
    };

    private void requestCameraPermission(){

        if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            // Request code 0 is matched in onRequestPermissionsResult, which goes on to
            // captureImageToFile once the permission is granted.
            PermissionUtil.requestPermissionIfNeeded(this, Manifest.permission.CAMERA, 0);
        } else {
            LogUtil.logInfo(TAG, "camera clicked");
            captureImageToFile();
        }
    }

    private void requestStoragePermission(){

        // From Android 13 on, READ_MEDIA_IMAGES is checked instead of WRITE_EXTERNAL_STORAGE, and
        // a missing grant is requested under code 1002.
        String permission = VersionUtil.isAndroid13OrLater() ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (!PermissionUtil.hasPermission(this, permission)) {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(this, permission, 1002);
        } else {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, as when the request is interrupted, is ignored, and only the
        // first permission is examined.
        if (permissions.length == 0) return;
        LogUtil.logInfo(TAG,"permission is "+permissions[0]);
        if(requestCode == 0 && permissions[0].contains("CAMERA")) {
            if (PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
                // Before Android 13 a capture also needs WRITE_EXTERNAL_STORAGE, which is
                // requested under code 1001; its grant finishes the capture in the next branch.
                if (VersionUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    captureImageToFile();
                } else {
                    PermissionUtil.requestPermissionIfNeeded(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1001);
                }
            } else {
                // A denial does nothing, so the user has to tap the button again.
                LogUtil.logInfo(TAG,"onRequestPermissionsResult CAMERA donothing");
            }
        } else if(requestCode == 1001 &&
                permissions[0].contains("WRITE_EXTERNAL_STORAGE")) {
            if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                captureImageToFile();
            }
        } else if(requestCode == 1002 &&
                (permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES"))) {
            // Rechecks the same permission that requestStoragePermission chose, and saves the card
            // only if it is now granted.
            String permission = VersionUtil.isAndroid13OrLater() ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (PermissionUtil.hasPermission(this, permission)) {
                openGallery();
            }
        }
    }

}
