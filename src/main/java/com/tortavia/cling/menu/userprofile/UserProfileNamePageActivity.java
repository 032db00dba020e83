/*
 * Takes a new avatar from the camera or the gallery and edits the nickname. Tapping the avatar
 * slides the camera and gallery buttons in or out. Either button starts an activity whose image
 * then goes to a square crop, and the cropped file is decoded, prepared and uploaded, or kept
 * pending until onNetworkReady when networkService is missing. Acting as its own ResponseListener,
 * the page stores the returned avatar location in the DeviceState helper and shows it through
 * loadImageCached. While wristOn is set, the back key is ignored and confirm opens
 * MainCloudHealthActivity.
 */
package com.tortavia.cling.menu.userprofile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.FileConstants;
import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.ImageLoader;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.MemberProfile;
import app.model2.UserProfile;

import app.net.ImageUploader;
import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * 编辑名称界面
 */

public class UserProfileNamePageActivity extends ClingNavigationActivity
        implements ResponseListener {

    private String TAG = "UserProfileNamePageActivity";
    /**
     * Holds the avatar location to load. It starts as the helper's avatarPath from onCreate and is
     * replaced by upload replies; onNetworkReady loads it only when it is non-null.
     */
    private String imagePath;

    //图像相关
    private RecyclingImageView avatarView = null;

    private ImageView cameraButton = null;
    private ImageView galleryButton = null;
    private TextView confirmButton = null;
    private TextView nextButton = null;
    /**
     * The camera capture and both crop intents use this one output URI, so each new photo or crop
     * overwrites the previous temporary image.
     */
    private final Uri tempImageUri = FileConstants.tempFaceUri;
    /**
     * Set when a cropped image has been prepared and cleared as soon as its upload starts, so a
     * later onNetworkReady does not upload the same bitmap again.
     */
    private boolean needUpload = false;
    /**
     * Holds the prepared avatar between the crop result and an upload that may have to wait for
     * the network service.
     */
    Bitmap pendingBitmap = null;

    //  application manager
    private DeviceState appManager = DeviceState.getInstance();


    private EditText nameEdit = null;

    /**
     * Removes both the background and the bitmap so that an old avatar is not shown while a new
     * one is being chosen or after the page pauses.
     */
    private void clearAvatar() {
        if (null != avatarView) {
            avatarView.setBackground(null);
            avatarView.setImageBitmap(null);
        }
    }

    /**
     * While DeviceState.wristOn is true the back key does nothing; the confirm button is what
     * clears the flag and leaves.
     */
    @Override
    protected void handleBackKey() {
        if (! DeviceState.getInstance().wristOn)
            super.handleBackKey();
    }

    @Override
    protected void onIdle() {
        openActivity(UserProfileGenderPageActivity.class);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.pagemainedit_navbar);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.pageuserprofilenameedit);
    }

    /**
     * Uploads only when three things hold: the pending flag is set, networkService exists and the
     * bitmap is non-null. If any one fails, nothing happens and needUpload keeps its value, so
     * onNetworkReady can retry with pendingBitmap. uploadBitmap reports back to this activity, and
     * the map onResponse dismisses the progress shown here.
     */
    protected void uploadPendingImage(Bitmap imageBitmap) {
        if (needUpload && null != networkService && null != imageBitmap) {
            showDefaultProgress();
            uploadBitmap(imageBitmap, 0, this);
            needUpload = false;
        }
    }

    @Override
    public void onFileDownloadResponse(ServerRequest request, Object h) {
        // Only cacheable avatar URLs are turned into the image view; any other download is
        // ignored.
        if (ImageLoader.isCacheableAvatar(request.url)) {
            LogUtil.logInfo(TAG, "onFileDownloadResponse request.mRequestUrl is " + request.url);
            createImageView(request.url, h);
        }
    }

    @Override
    public void onNetworkFailed(ServerRequest arg0, Object arg1) {

    }

    /**
     * Expects status_code "200" and data as a JSON string that is parsed a second time. The url of
     * the first entry in data.crops becomes the helper's avatar and imagePath. Any other status
     * does nothing, and JSONExceptions are swallowed. The log also reads data.url; if that key is
     * absent, the exception skips the imagePath update after avatar was already set.
     */
    @Override
    public void onResponse(ServerRequest arg0, String result) {
        LogUtil.logInfo(TAG, "onResponse  entered");

        try {
            JSONObject ob = new JSONObject(result);  //root
            LogUtil.logInfo(TAG, ob.getString("status_code"));
            if (ob.getString("status_code").equals("200")) {
                LogUtil.logInfo(TAG, "onResponse result is " + result);
                String dataStr = ob.getString("data");

                JSONObject ob2 = new JSONObject(dataStr);

                JSONArray obArray = ob2.getJSONArray("crops");

                // Each crops entry is read as a string and parsed again as an object, and only
                // index 0 is used. An empty array makes getString throw a JSONException, which
                // skips the update.
                String Str2 = obArray.getString(0);

                JSONObject ob3 = new JSONObject(Str2);

                String avatarUrl = ob3.getString("url");

                MemberProfile memberProfile = appManager.getHelper();
                memberProfile.avatar = avatarUrl;
                LogUtil.logInfo(TAG, "url:" + ob2.getString("url") + ", avatar:" + memberProfile.avatar);

                imagePath = memberProfile.avatar;
            }

        } catch (JSONException ex) {
        }
    }

    @Override
    public boolean onSimpleResponse(ServerRequest arg0, HttpResponse arg1) {
        return false;
    }

    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(TAG, "NeedtoUploadImageflag in onNetworkServiceConnected= " + needUpload);
        uploadPendingImage(pendingBitmap);

        if (null != avatarView && null != imagePath) {
            LogUtil.logInfo(TAG, "imagePath in onNetworkServiceConnected is " + imagePath);

            loadImageCached(avatarView, imagePath, this, true, true);
        }
    }

    @Override
    protected void onNetworkDisconnected() {

    }

    @Override
    public boolean onResponse(ServerRequest sr, HashMap<String, Object> jo) {
        // Dismisses the progress for every reply, then acts only on replies whose URL starts with
        // the image upload server URL. For those, getDataText supplies the avatar location. A null
        // result also clears imagePath, which leaves avatarPath and the view unchanged and makes
        // onNetworkReady skip the load.
        dismissProgressAsync();

        if (sr.url.startsWith(ImageUploader.getServerUrl())) {
            imagePath = getDataText(jo);

            if (null != imagePath) {
                appManager.getHelper().avatarPath = imagePath;
                loadImageCached(avatarView, imagePath, this, true, true);
            }
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.logInfo(TAG, "imagepath05 is " + imagePath);

        LogUtil.logInfo(TAG, "resultCode is " + resultCode);
        LogUtil.logInfo(TAG, "requestCode is " + requestCode);

        // A cancelled or failed camera, gallery or crop activity ends here, so the avatar view
        // stays as clearAvatar left it until something loads it again.
        if (resultCode != RESULT_OK) {
            LogUtil.logInfo(TAG, "activity result failed, requestCode=%d", requestCode);
            return;
        }

        // Request codes: 0 is the camera capture, 1 the gallery pick and 2 the crop. Both 0 and 1
        // start a crop that reports back as 2.
        switch (requestCode) {

        case 0: {
            try {

                // Crops the photo that the camera wrote to tempImageUri into a 500 by 500 PNG
                // written back to the same URI. With return-data false the bitmap is not placed in
                // the result intent, so case 2 reads it from storage.
                Intent cropintent = new Intent("com.android.camera.action.CROP"); // cropping
                // image
                cropintent.setDataAndType(tempImageUri, "image/*");
                cropintent.putExtra("crop", "true"); // enable crop method
                cropintent.putExtra("aspectX", 1); // X-y ratio
                cropintent.putExtra("aspectY", 1);

                cropintent.putExtra("outputX", 500);
                cropintent.putExtra("outputY", 500);
                cropintent.putExtra("scale", true);
                cropintent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                cropintent.putExtra("return-data", false);
                cropintent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                cropintent.putExtra("noFaceDetection", true); // no face detection

                LogUtil.logInfo(TAG, "imagepath06 is  " + imagePath);

                startActivityForResult(cropintent, 2);

            } catch (ActivityNotFoundException e) {
                // On a device with no crop activity the user gets a toast and the avatar stays as
                // it is.
                Toast.makeText(UserProfileNamePageActivity.this, "your device didn't support Crop", Toast.LENGTH_SHORT).show();
            }
        }
        break;

        case 1: {
            Intent cropintent = new Intent("com.android.camera.action.CROP"); // cropping
            // Crops the picked image from the URI in the result intent instead of tempImageUri,
            // with the same settings and output.
            cropintent.setDataAndType(data.getData(), "image/*");
            cropintent.putExtra("crop", "true"); // enable crop method
            cropintent.putExtra("aspectX", 1); // X-y ratio
            cropintent.putExtra("aspectY", 1);

            cropintent.putExtra("outputX", 500);
            cropintent.putExtra("outputY", 500);
            cropintent.putExtra("scale", true);
            cropintent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
            cropintent.putExtra("return-data", false);
            cropintent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            cropintent.putExtra("noFaceDetection", true); // no face detection

            startActivityForResult(cropintent, 2);
        }
        break;

        case 2: {

            LogUtil.logInfo(TAG, "imagepath07 is  " + imagePath);
            // The cropped image has been saved in the external storage in
            // temporary state
            LogUtil.logDebug(TAG,
                    "dir is " + UserProfileNamePageActivity.this.baseContext.getExternalFilesDir(null).getAbsolutePath());

            // Reads the crop output from the path constant rather than from the intent. decodeFile
            // returns null for a missing or unreadable file, and that case is only logged.
            String path = FileConstants.tempFacePath;
            File f2 = new File(path);

            Bitmap cropedbit = BitmapFactory.decodeFile(f2.getAbsolutePath());
            if (cropedbit == null) {
                LogUtil.logInfo(TAG, "sorry failed ");
            } else {
                LogUtil.logInfo(TAG, "heigh is " + cropedbit.getHeight());
            }

            // The prepared bitmap is kept so that an upload delayed by a missing service can run
            // later from onNetworkReady. needUpload is set before the call, which is what lets
            // uploadPendingImage proceed.
            pendingBitmap = DisplayUtils.prepareAvatarBitmap(cropedbit);
            needUpload = true;
            uploadPendingImage(pendingBitmap);

            // Clean up
            f2.delete();
        }

        break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, "onCreate entered.");

        super.onCreate(savedInstanceState);

        needsNetwork = true;
        navBar.setNavTitle(R.string.uploadavataraction);

        // upm is read only for a log line; the nickname and the avatar come from the helper uph.
        MemberProfile upm = DeviceState.getInstance().getSharedHelper();

        LogUtil.logInfo(TAG, "upm.mMemberId is " + upm.status);

        UserProfile uph = appManager.getHelper();

        avatarView = (RecyclingImageView) findViewById(R.id.pagemainedit_avatar);
        cameraButton = (ImageView) findViewById(R.id.avatar_camera);
        galleryButton = (ImageView) findViewById(R.id.avatar_photo);

        // When the helper is missing, imagePath stays null, so no avatar is loaded when the
        // network becomes ready.
        if (uph == null) {
            LogUtil.logInfo(TAG, "PriwriteModel is null");
        } else
            imagePath = uph.avatarPath;

        confirmButton = (TextView) findViewById(R.id.NameNext);
        nextButton = (TextView) findViewById(R.id.pagemainedit_next);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With wristOn set, the flag is cleared, popto is called with
                // STRING_NULL_ACTIVITY, MainCloudHealthActivity is opened and this page is closed.
                // Otherwise popto is given UserProfileMainActivity by name. Both paths end with
                // the slide-to-right animation.
                if (DeviceState.getInstance().wristOn) {
                    DeviceState.getInstance().wristOn = false;
                    ClingApp.getInstance().popto(ClingApp.STRING_NULL_ACTIVITY);
                    openActivity(MainCloudHealthActivity.class);
                    closeActivity();
                } else {
                    ClingApp.getInstance().popto("UserProfileMainActivity");
                }
                pageAnimateToRight();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIdle();
            }
        });

        LogUtil.logInfo(TAG, "imagepath01 is  " + imagePath);


        // RELATIVE_TO_SELF 2f starts the camera button two of its own widths to the right and
        // moves it back to its place, so it slides in. The out animation runs from 0 to 2f, and
        // the left pair uses -2f for the gallery button.
        final TranslateAnimation circle_anim_in = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 2f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);

        TranslateAnimation circle_anim_out = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 2f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);

        TranslateAnimation circle_anim_in_left = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -2f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);

        TranslateAnimation circle_anim_out_left = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, -2f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);

        avatarView.setOnClickListener(
                new View.OnClickListener() {

                    // Each listener keeps its own toggle, false at first, so the first tap shows
                    // both buttons and the next tap hides them.
                    boolean isShow = false;

                    @Override
                    public void onClick(View v) {
                        if (isShow == false) {
                            circle_anim_in.setDuration(500);
                            circle_anim_in.setRepeatCount(0);
                            circle_anim_in.setRepeatMode(Animation.REVERSE);
                            cameraButton.setAnimation(circle_anim_in);
                            cameraButton.startAnimation(circle_anim_in);
                            // Visibility is set right after the animation starts. Slide-out ends
                            // in INVISIBLE rather than GONE, so the buttons keep their layout
                            // space.
                            cameraButton.setVisibility(View.VISIBLE);

                            circle_anim_in_left.setDuration(500);
                            circle_anim_in_left.setRepeatCount(0);
                            circle_anim_in_left.setRepeatMode(Animation.REVERSE);
                            galleryButton.setAnimation(circle_anim_in_left);
                            galleryButton.startAnimation(circle_anim_in_left);
                            galleryButton.setVisibility(View.VISIBLE);
                            isShow = true;
                        } else {
                            circle_anim_out.setDuration(500);
                            circle_anim_out.setRepeatCount(0);
                            circle_anim_out.setRepeatMode(Animation.REVERSE);
                            cameraButton.setAnimation(circle_anim_out);
                            cameraButton.startAnimation(circle_anim_out);
                            cameraButton.setVisibility(View.INVISIBLE);

                            circle_anim_out_left.setDuration(500);
                            circle_anim_out_left.setRepeatCount(0);
                            circle_anim_out_left.setRepeatMode(Animation.REVERSE);
                            galleryButton.setAnimation(circle_anim_out_left);
                            galleryButton.startAnimation(circle_anim_out_left);
                            galleryButton.setVisibility(View.INVISIBLE);
                            isShow = false;
                        }
                    }
                }
        );

        cameraButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the avatar before the camera opens; imagePath itself is kept.
                        clearAvatar();
                        try {
                            LogUtil.logInfo(TAG, "imagepath04 is  " + imagePath);

                            // open camera
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full photo to tempImageUri, which case 0 of
                            // onActivityResult then crops.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                            startActivityForResult(cameraIntent, 0);
                        } catch (ActivityNotFoundException e) {
                            showToast("your  device didn't support Capturing");
                        }
                    }
                });

        galleryButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearAvatar();
                        LogUtil.logInfo(TAG, "default image uri: %s", tempImageUri);
                        Intent intent = new Intent();
                        intent.setType("image/*"); // image
                        intent.setAction(Intent.ACTION_PICK);
                        // ACTION_PICK returns the chosen item's URI in the result intent, which
                        // case 1 reads.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                        startActivityForResult(intent, 1);
                    }
                });

        nameEdit = (EditText) findViewById(R.id.edit_nickname);
        String memberName = uph.nickname;

        if (memberName != null && memberName.length() > 0) {
            nameEdit.setText(uph.nickname);
        }

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Each editor action copies the current text into the helper's nickname; nothing
                // is sent to the server from this page.
                uph.nickname = nameEdit.getText().toString();
                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        LogUtil.logInfo(TAG, "Enter onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogUtil.logInfo(TAG, "onPause() entered.");

        // Empties the avatar view each time the page leaves the foreground.
        clearAvatar();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.logInfo(TAG, "onResume() entered.");
    }

    @Override
    protected void onStart() {

        super.onStart();

        LogUtil.logInfo(TAG, "onStart()  entered.");

        // Loads the stored pre-write profile each time the page becomes visible. onStop saves it
        // back, and the profile main page removes it in onCreate and onResume.
        ClingSharedPreferenceUtil.getInstance().loadPreWriteUserProfile();
    }

    @Override
    protected void onStop() {

        ClingSharedPreferenceUtil sp = ClingSharedPreferenceUtil.getInstance();

        super.onStop();
        LogUtil.logInfo(TAG, "onStop entered.");

        sp.savePreWriteUserProfile();

    }
}
