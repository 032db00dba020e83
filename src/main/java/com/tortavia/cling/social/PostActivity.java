/*
 * Runs the screen for composing a social post: text, up to nine attached pictures from the gallery
 * or camera, an optional topic choice, or a shared GPS trail or bubble-sport summary. onCreate
 * reads the origin type from the intent extras and shows the matching panels. onNetworkReady then
 * requests the category list, and its response fills sportsList and the topic grids. Pressing send
 * clears the URL lists and starts ImageUploadTask. Each upload response stores the returned path,
 * advances uploadIndex and starts a new task, until the index passes the end and submitPost sends
 * the post. The single uploadCallback listener routes every response by URL prefix, and the submit
 * response broadcasts a refresh and finishes the activity.
 */
package com.tortavia.cling.social;

import app.adapter.SelectableImageAdapter;

import app.model.EventInfo;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.social.tip.bubblesubview.ClingBubbleTipView;
import com.tortavia.cling.social.tip.mapsubview.ClingTrackTipView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import app.gps.db.TrailRecordDao;

import app.model2.SportSummary;

import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class PostActivity extends ClingNavigationActivity {
    /**
     * Log tag, also switched on through LogUtil.enableTag in onCreate.
     */
    private static final String TAG = "PostActivity";
    /**
     * Values of originType. The code also compares originType with literals: 3 is trail or bubble
     * sharing, 4 is tested by isSportsOrigin and 5 by isSubTopicOrigin.
     */
    private final int originTypeNone = 0;
    private final int originTypeTopic = 1;
    private final int originTypeSuper = 2;
    /**
     * Compared with defaultSuperType. The sub-level value 1 shows topicGrid with the left list,
     * and the top-level value 0 shows subTopicGrid with the right list.
     */
    private final int supertypeTopLevel = 0;
    private final int supertypeSubLevel = 1;
    private final int supertypeDefault = 0;
    private final int supertypeSubEnabled = 1;
    /**
     * Thumbnails per row in refreshImageListView. For example, the seventh image (index 6) lands
     * in column 0 of row 1.
     */
    private final int gridColumnCount = 6;
    private RelativeLayout optionsLayout;
    private View switchDependentPanel;
    private ClingSwitchButton anonymousSwitch;
    private EditText contentEditText;
    /**
     * Index of the image now being uploaded. onNavText2Clicked sets it to 0, each upload response
     * increments it, and the task resets it to 0 once it passes the end of the list.
     */
    private int uploadIndex = 0;
    /**
     * Attached thumbnail views in display order. Each view's tag holds its Bitmap, which the
     * upload task reads back, and the context menu allows adding only while there are fewer than
     * nine.
     */
    private ArrayList imageViews;
    /**
     * Every bitmap ever attached. removeImageView does not touch this list, so onDestroy recycles
     * removed images as well.
     */
    private ArrayList bitmapList;
    private View imageListContainer;
    private RelativeLayout imageListLayout;
    private GridView topicGrid;
    private GridView subTopicGrid;
    private SelectableImageAdapter topicAdapter = null;
    private SelectableImageAdapter subTopicAdapter = null;
    /**
     * EventInfo entries from the category list response, keeping only those with status below 2.
     */
    private ArrayList sportsList;
    private ArrayList topicList = null;
    private ArrayList subTopicList = null;
    private ArrayList cachedList = null;
    /**
     * Filled by buildSubTopicList for origins 1 and 3: leftSubList holds events with superType 1
     * and rightSubList all others. The two grid click listeners index into these lists by grid
     * position.
     */
    private ArrayList leftSubList = null;
    private ArrayList rightSubList = null;
    /**
     * Server paths returned by the image uploads. Ordinary posts add to imageUrlList and track
     * posts add the snapshot path to uploadedUrlList. Both lists are cleared at each send.
     */
    private ArrayList imageUrlList;
    private ArrayList uploadedUrlList;
    private boolean hasLoadedSuper = false;
    /**
     * Read from the "PostOriginType" extra. If the extra is missing, Bundle.getInt gives 0, which
     * is originTypeNone.
     */
    private int originType = originTypeNone;
    /**
     * Category id sent with the post, where -1 means none chosen. submitPost may replace it with
     * defaultSuperId, or with 0 when the anonymous switch is on.
     */
    private int superId = -1;
    private int pendingTagId = 0;
    private int pendingSportId = 0;
    /**
     * Id of the first entry in sportsList. Used at submit time for origins 1 and 3 when no grid
     * cell was tapped.
     */
    private int defaultSuperId = -1;
    /**
     * For origin 2 this starts from the "supertype" extra, and buildSubTopicList then overwrites
     * it from the matching event.
     */
    private int defaultSuperType = supertypeSubLevel;
    /**
     * Passed unchanged as the subtype argument of sendCommentWithTrail.
     */
    private int postSubType = -1;
    /**
     * Positive only when a trail gps id arrives with origin 3. It makes isTrackPost true, which
     * switches the upload to the trail snapshot.
     */
    private int trailGpsId = 0;
    private String screenshotPath = null;
    /**
     * Both bubble fields start at -1, so isBubbleSport stays false unless the extras set them.
     */
    private int bubbleSportType = -1;
    private long bubbleStartTime = -1;
    private TextView countLabel;
    private TextView sportsLabel;
    private View sportsPanel;
    private View superIdPanel;
    private ImageView addImageButton;
    /**
     * The add button's context menu is registered in onResume, and onCreateContextMenu fills it
     * with the album and camera items of group 2.
     */
    private View.OnClickListener addImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.post_activity_add_image_button) {
                openContextMenu(PostActivity.this.addImageButton);
            }
        }
    };
    /**
     * Temp file path set before a crop. addCameraImage decodes this file and then deletes it.
     */
    String pendingImagePath = null;
    /**
     * One listener serves every request made here and tells the replies apart by URL prefix. The
     * map overload returns true for each request.
     */
    protected ResponseListener uploadCallback = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public boolean onResponse(ServerRequest request, final HashMap map) {
            // Category list arrived: parse it into sportsList, then rebuild the grids on the UI
            // thread.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "act/super/get")) {
                LogUtil.logInfo(TAG, "url: %s, map:%s", request.url, map.toString());
                dismissProgressAsync();
                hasLoadedSuper = true;
                parseSuperList(map);
                refreshGridViews();

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/submit")) {
                dismissProgressAsync();

                // broadcast a message to refresh for the new post
                Intent intent = new Intent("com.tortavia.cling.util.baseactivity.ClingRefreshActivity.ACTION_TIP_POSTED");
                sendBroadcast(intent);

                // Runs after the broadcast, so listeners hear about the new post before this
                // screen closes.
                finishWithOk();

            } else if (request.url.startsWith(ImageUploader.getServerUrl())) {
                // Each finished image upload stores its server path in the list that matches the
                // post kind. It then advances the index and restarts the task, which uploads the
                // next image or submits. A null path still advances the index, so that image is
                // simply left out of the post.
                String path = getDataText(map);
                if (path != null) {
                    if (isTrackPost()) {
                        uploadedUrlList.add(path);
                    } else {
                        imageUrlList.add(path);
                    }
                }
                uploadIndex++;
                startImageUpload();

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/in")) {
                // Like the submit branch, this reply closes the screen with an OK result.
                dismissProgressAsync();
                finishWithOk();
            }

            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object o) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, final Object o) {
            // For submit, upload and mission requests the send button is enabled again so the user
            // can retry. A failed category request only shows the error. A failed upload does not
            // call startImageUpload, so the upload chain stops there.
            showErrorMessage(o);

            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/submit")
                    || request.url.startsWith(ImageUploader.getServerUrl())
                    || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/in")) {
                PostActivity.this.runOnUiThread(enableSubmitRunnable);
            }
        }
    };
    /**
     * Used through runOnUiThread from the failure callback, because it changes navigation bar
     * views.
     */
    private Runnable enableSubmitRunnable = new Runnable() {
        @Override
        public void run() {
            setNavRightEnabled(true);
        }
    };
    private View contextImageView = null;

    /**
     * Returns null for null data. The callers here pass only lists already checked as non-null.
     */
    private SelectableImageAdapter createGridAdapter(ArrayList data) {
        SelectableImageAdapter adapter = null;
        if (data != null) {
            adapter = new SelectableImageAdapter(this, data);
        }
        return adapter;
    }

    /**
     * Places thumbnails as 50dp squares on a 55dp grid, six per row. For example, index 8 gives
     * column 2 and row 1, so left 110dp and top 55dp. Each view is registered for a context menu,
     * which offers remove. With no images it only clears the layout and leaves the container's
     * visibility as it was.
     */
    private void refreshImageListView() {
        if (imageViews != null && imageViews.size() > 0) {
            LogUtil.logInfo(TAG, "updateImageListView(): total images: %d", imageViews.size());
            // The views are already children of this layout, and adding a view that still has a
            // parent throws, so everything is removed first.
            imageListLayout.removeAllViews();

            int counter = 0;
            for (Object obj: imageViews) {
                ImageView view = (ImageView) obj;

                int left = counter % gridColumnCount;
                int top = counter / gridColumnCount;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dpToPx(50), dpToPx(50));
                lp.leftMargin = left * dpToPx(55);
                lp.topMargin = top * dpToPx(55);
                view.setLayoutParams(lp);
                imageListLayout.addView(view);
                registerForContextMenu(view);
                counter ++;
            }

            imageListLayout.setVisibility(View.VISIBLE);
            imageListContainer.setVisibility(View.VISIBLE);
        } else {
            imageListLayout.removeAllViews();
        }
        imageListLayout.invalidate();
        imageListContainer.invalidate();
    }

    /**
     * Asks for READ_MEDIA_IMAGES on Android 13 and later, otherwise WRITE_EXTERNAL_STORAGE. The
     * request code 1002 sends the result back to the gallery branch of onRequestPermissionsResult,
     * and if the permission is already held the gallery opens at once.
     */
    private void requestStoragePermission() {
        String permission;
        if (VersionUtil.isAndroid13OrLater()) {
            permission = "android.permission.READ_MEDIA_IMAGES";
        } else {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        }

        if (!PermissionUtil.hasPermission(this, permission)) {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(this, permission, 1002);
        } else {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            pickImageFromGallery();
        }
    }

    /**
     * Request code 0 routes the result to the camera branch of onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
            PermissionUtil.requestPermissionIfNeeded(this, "android.permission.CAMERA", 0);
        } else {
            captureImageToFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission name is examined. Each branch checks the state again with
        // hasPermission instead of reading grantResults.
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo(TAG, "permission is " + permissions[0]);

        // After camera permission is granted, Android 13 and later go straight to capture. Older
        // versions also need WRITE_EXTERNAL_STORAGE, requested with code 1001, whose branch below
        // then captures.
        if (requestCode == 0
                && permissions[0].contains("CAMERA")) {
            if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
                LogUtil.logInfo(TAG, "onRequestPermissionsResult CAMERA donothing");
            } else {
                if (VersionUtil.isAndroid13OrLater() ||
                        PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    captureImageToFile();
                } else {
                    PermissionUtil.requestPermissionIfNeeded(this, "android.permission.WRITE_EXTERNAL_STORAGE", 1001);
                }
            }

        } else if (requestCode == 1001
                && permissions[0].contains("WRITE_EXTERNAL_STORAGE")) {
            if (PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                captureImageToFile();
            }
        } else if (requestCode == 1002 &&
                (permissions[0].contains("WRITE_EXTERNAL_STORAGE") ||
                        permissions[0].contains("READ_MEDIA_IMAGES"))) {
            String check;
            if (VersionUtil.isAndroid13OrLater()) {
                check = "android.permission.READ_MEDIA_IMAGES";
            } else {
                check = "android.permission.WRITE_EXTERNAL_STORAGE";
            }
            if (PermissionUtil.hasPermission(this, check)) {
                pickImageFromGallery();
            }
        }
    }

    @Override
    protected void onNavText2Clicked() {

        // Send is disabled at once so a second tap cannot start another upload chain. It comes
        // back through a network failure or a text change.
        setNavRightEnabled(false);

        Editable str = contentEditText.getText();
        // Empty text is accepted only for the sports origin (4). Every other origin shows the
        // invalid-content toast here.
        if (!(str != null && str.toString().length() > 0) && !isSportsOrigin()) {
            showToast(R.string.t_message_invalid_content);
        } else {
            ClingCommonUtil.hideKeyboard(this, contentEditText);

            if (imageUrlList == null) {
                LogUtil.logInfo(TAG, "mArrayListImgUrls == null");
                imageUrlList = new ArrayList();
            }
            // Paths left over from an earlier attempt are cleared so a retry does not post the
            // same images twice.
            imageUrlList.clear();

            if (uploadedUrlList == null) {
                uploadedUrlList = new ArrayList();
            }
            uploadedUrlList.clear();

            uploadIndex = 0;
            startImageUpload();
        }
    }

    /**
     * Replaces the text with a weekday message. Day values 2 through 7 pick the Monday to Saturday
     * strings, and any other value picks Sunday.
     */
    private void setSportTypeHint() {
        final long now = DateUtils.getNowSeconds();
        int dayOfWeek = DateUtils.getDayOfWeek(now);

        if (contentEditText != null) {
            final String message;
            if (dayOfWeek == 2) {
                message = getString(R.string.t_social_sport_on_monday);
            } else if (dayOfWeek == 3) {
                message = getString(R.string.t_social_sport_on_tuesday);
            } else if (dayOfWeek == 4) {
                message = getString(R.string.t_social_sport_on_wednesday);
            } else if (dayOfWeek == 5) {
                message = getString(R.string.t_social_sport_on_thursday);
            } else if (dayOfWeek == 6) {
                message = getString(R.string.t_social_sport_on_friday);
            } else if (dayOfWeek == 7) {
                message = getString(R.string.t_social_sport_on_saturday);
            } else {
                message = getString(R.string.t_social_sport_on_sunday);
            }

            contentEditText.setText(message);
        }

    }

    /**
     * Rebuilds the topic grids from sportsList on the UI thread, because it is called from the
     * network callback. Origin 2 fills just one grid, chosen by defaultSuperType. Origins 1 and 3
     * fill both grids, with the left list in topicGrid and the right list in subTopicGrid. Any
     * other origin leaves the grids untouched. Adapters are created on first use and updated with
     * the new data after that.
     */
    private void refreshGridViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (originType == originTypeSuper) {
                    LogUtil.logInfo(TAG, "setGridView mnCase == 2 is in");

                    if (defaultSuperType == supertypeSubLevel) {
                        subTopicGrid.setVisibility(View.GONE);
                        // For origin 2 this returns one entry for each event whose id equals
                        // superId, and it also resets defaultSuperType from that event.
                        topicList = buildSubTopicList(1);

                        if (topicList != null) {
                            LogUtil.logInfo(TAG, "mnSuperId after creatlistData() is "
                                    + superId);

                            if (topicAdapter == null) {
                                topicAdapter = createGridAdapter(topicList);
                                topicAdapter.hideImages = false;
                                topicGrid.setAdapter(topicAdapter);
                                topicGrid.setOnItemClickListener(topicItemClickListener);
                            } else {
                                topicAdapter.hideImages = false;
                                topicAdapter.updateData(topicList);
                            }
                        }
                    } else if (defaultSuperType == supertypeTopLevel) {
                        topicGrid.setVisibility(View.GONE);
                        subTopicList = buildSubTopicList(0);

                        if (subTopicList != null) {
                            LogUtil.logInfo(TAG, "mnSuperId after creatlistData() is "
                                    + superId);

                            if (subTopicAdapter == null) {
                                subTopicAdapter = createGridAdapter(subTopicList);
                                subTopicAdapter.hideImages = false;
                                subTopicGrid.setAdapter(subTopicAdapter);
                                subTopicGrid.setOnItemClickListener(subTopicItemClickListener);
                            } else {
                                subTopicAdapter.hideImages = false;
                                subTopicAdapter.updateData(subTopicList);
                            }
                        }
                    }
                } else if (originType == originTypeTopic || originType == 3) {
                    LogUtil.logInfo(TAG, "setGridView mnCase == 1 || mnCase == 3 is in");
                    topicList = buildSubTopicList(1);

                    if (topicList != null) {
                        LogUtil.logInfo(TAG, "mnSuperId after creatlistData() is "
                                + superId);

                        for (int i = 0; i < topicList.size(); i++) {
                            Map map = (Map) topicList.get(i);
                            LogUtil.logInfo(TAG, "mTopicArrlist after creatlistData() is "
                                    + map.toString());
                        }

                        if (topicAdapter == null) {
                            topicAdapter = createGridAdapter(topicList);
                            topicAdapter.hideImages = false;
                            topicGrid.setAdapter(topicAdapter);
                            topicGrid.setOnItemClickListener(topicItemClickListener);
                        } else {
                            topicAdapter.hideImages = false;
                            topicAdapter.updateData(topicList);
                        }
                    }

                    // This second call builds the left and right lists again. The click listeners
                    // then index the lists from this call.
                    subTopicList = buildSubTopicList(0);

                    if (subTopicList != null) {
                        LogUtil.logInfo(TAG, "mnSuperId after creatlistData() is "
                                + superId);

                        if (subTopicAdapter == null) {
                            subTopicAdapter = createGridAdapter(subTopicList);
                            subTopicAdapter.hideImages = false;
                            subTopicGrid.setAdapter(subTopicAdapter);
                            subTopicGrid.setOnItemClickListener(subTopicItemClickListener);
                        } else {
                            subTopicAdapter.hideImages = false;
                            subTopicAdapter.updateData(subTopicList);
                        }
                    }
                }

                // Highlights the first cell of the grid that matches defaultSuperType. superId is
                // not changed here, so an untouched grid falls back to defaultSuperId at submit.
                if (defaultSuperType == supertypeSubLevel && topicAdapter != null) {
                    topicAdapter.selectedPosition = 0;
                } else if (defaultSuperType == supertypeTopLevel && subTopicAdapter != null) {
                    subTopicAdapter.selectedPosition = 0;
                }
            }
        });
    }

    private boolean isSubTopicOrigin() {
        return originType == 5;
    }

    private boolean isSportsOrigin() {
        return originType == 4;
    }

    /**
     * The enabled state and the text colour change together: mid blue when enabled, the bar
     * background colour when disabled.
     */
    private void setNavRightEnabled(boolean isEnabled) {
        navBar.setNavRightTextColor(getResources().getColor(isEnabled ? R.color.color_mid_blue : R.color.navigation_bg_color));
        navBar.setNavRightTextEnable(isEnabled);
    }

    /**
     * Looks up the summary by start time and sport type. The tip view is bound only when a summary
     * exists.
     */
    private void showBubbleTip() {
        if (isBubbleSport()) {
            SportSummary summary = DisplayUtils.getBubbleSummary(bubbleStartTime, bubbleSportType);
            if (summary != null) {
                ClingBubbleTipView tipView = findViewById(R.id.post_activity_send_bubble_tipview);
                tipView.bind(summary);
            }
        }
    }

    private boolean isBubbleSport() {
        // Needs a non-negative sport type and a start time above the fixed threshold. The defaults
        // of -1 fail both tests.
        return bubbleSportType >= 0 && bubbleStartTime > 1388505600L;
    }

    /**
     * Decodes the saved screenshot and loads the trail record for this gps id into the tip view.
     * Any exception is printed and leaves the tip unbound.
     */
    private void showTrackTip() {
        if (trailGpsId > 0) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(screenshotPath);

                ClingTrackTipView tipView = findViewById(R.id.post_activity_share_trail_tipview);
                tipView.bindSnapshot(TrailRecordDao.loadTrailRecord(0L, trailGpsId), bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isTrackPost() {
        return trailGpsId > 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.logInfo(TAG, "dispatchKeyEvent() event = " + event);

        // Recolours the send text on every key event with the same test as updateRightButtonState.
        // This changes only the colour, not whether the button is enabled.
        navBar.setNavRightTextColor(getResources().getColor((isSportsOrigin() || (contentEditText != null && contentEditText.getText().toString().length() > 0)) ? R.color.color_mid_blue : R.color.navigation_bg_color));
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads the "data" list of maps and keeps events with status below 2. sportsList is cleared
     * first, so a repeated response does not create duplicates.
     */
    private void parseSuperList(Map map) {
        if (map != null) {
            ArrayList list = (ArrayList) map.get("data");
            if (sportsList == null) {
                sportsList = new ArrayList();
            }
            sportsList.clear();
            for (Object obj: list) {
                Map sMap = (Map) obj;
                EventInfo sport = new EventInfo(sMap);
                if (sport.status < 2) {
                    sportsList.add(sport);
                }
            }

        }
    }

    /**
     * Returns null when sportsList is null or empty, and the grids then stay as they are.
     * Otherwise it returns a list of maps, each holding its events under "socialsports". For
     * origin 2 there is one map per event whose id equals superId. For origins 1 and 3 there is
     * one map, holding the left list when pos is 1 and the right list otherwise. Other origins get
     * an empty list. Example: events A (superType 1), B (0) and C (1) give left [A, C], right [B]
     * and defaultSuperId equal to A's id.
     */
    private ArrayList buildSubTopicList(int pos) {

        if (sportsList != null && sportsList.size() > 0) {
            ArrayList mTopicArrlist = new ArrayList();

            Map mapTopicSub;
            if (originType == originTypeSuper) {
                for (int i = 0; i < sportsList.size(); i++) {
                    EventInfo event = (EventInfo) sportsList.get(i);
                    if (event.id == superId) {
                        defaultSuperType = event.superType;
                        mapTopicSub = new HashMap();
                        ArrayList arrayListSub = new ArrayList();
                        arrayListSub.add(event);
                        mapTopicSub.put("socialsports", arrayListSub);
                        mTopicArrlist.add(mapTopicSub);
                    }
                }

            } else if (originType == originTypeTopic || originType == 3) {
                mapTopicSub = new HashMap();
                leftSubList = new ArrayList();
                rightSubList = new ArrayList();
                defaultSuperId = ((EventInfo)sportsList.get(0)).id;
                defaultSuperType = ((EventInfo)sportsList.get(0)).superType;

                for (int i = 0; i < sportsList.size(); i++) {
                    EventInfo event = (EventInfo) sportsList.get(i);
                    if (event.superType == 1) {
                        leftSubList.add(event);
                    } else {
                        rightSubList.add(event);
                    }
                }

                mapTopicSub.put("socialsports", pos == 1 ? leftSubList : rightSubList);
                mTopicArrlist.add(mapTopicSub);
            }

            return mTopicArrlist;
        }

        return null;
    }

    /**
     * Group 1 holds remove and cancel for a thumbnail, and group 2 holds album and camera. The add
     * button is also an ImageView, so the first branch runs for it too: it stores the button in
     * contextImageView and then the second branch clears the menu and replaces the items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof ImageView) {
            contextImageView = v;

            menu.clear();
            menu.add(1, 0, 0, getString(R.string.t_post_remove));
            menu.add(1, 1, 0, getString(R.string.t_cancel));
        }
        if (v.getId() == R.id.post_activity_add_image_button) {
            menu.clear();
            menu.add(2, 0, 0, getString(R.string.t_album));
            menu.add(2, 1, 0, getString(R.string.t_camera));
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Drops the view from the thumbnail list and lays the rest out again. Its bitmap stays in
     * bitmapList until onDestroy.
     */
    private void removeImageView(View v) {
        if (imageViews.contains(v)) {
            LogUtil.logInfo(TAG, "found in list.");
            imageViews.remove(v);

        }
        refreshImageListView();
    }

    /**
     * The bitmap is stored as the view's tag because the upload task reads it back from the view.
     */
    private void addBitmapImage(Bitmap bitmap, Uri uri) {
        ImageView imgView = new ImageView(this);
        imgView.setImageBitmap(bitmap);
        imgView.setTag(bitmap);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViews.add(imgView);
        refreshImageListView();

        bitmapList.add(bitmap);
        LogUtil.logInfo(TAG, "added post image");
    }

    /**
     * Decodes the cropped file at pendingImagePath and attaches it. The temp file is deleted even
     * if decoding failed.
     */
    private void addCameraImage(Intent data, boolean isUploadByGallery) {
        if  (pendingImagePath != null && pendingImagePath.length() > 0) {
            File file = new File(pendingImagePath);
            String file_tag = file.getAbsolutePath();
            Bitmap bitmap = BitmapFactory.decodeFile(file_tag);

            if (bitmap != null) {
                addBitmapImage(bitmap, imageUri);
            }

            file.delete();
        }
    }

    /**
     * Decodes the picked image as RGB_565, two bytes per pixel, and closes the stream. It then
     * prepares the bitmap and rotates it by the orientation ImageLoader reports for the URI. If
     * the URI cannot be opened, the exception is printed and nothing is added.
     */
    private void addGalleryImage(Intent data) {
        Uri uri = data.getData();
        ContentResolver resolver = getContentResolver();
        try {
            InputStream inputStream = resolver.openInputStream(uri);
            if (inputStream != null) {
                Bitmap bitmap;
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {
                    bitmap = ImageLoader.rotateBitmap(DisplayUtils.prepareBitmap(bitmap), ImageLoader.getImageOrientation
                            (uri, resolver));
                    addBitmapImage(bitmap, imageUri);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResultOk1002(final Intent data) {
        pendingImagePath = FileConstants.tempFacePath;
        LogUtil.logInfo(TAG, "crop image path: %s", pendingImagePath);
        Uri uri = FileConstants.tempFaceUri;
        cropImage(data.getData(), uri, 1000, 1700);
    }

    @Override
    protected void onResultOk1003(final Intent data) {
        addGalleryImage(data);
    }

    @Override
    protected void onResultOk1000Data(final Intent data) {
        pendingImagePath = FileConstants.tempFacePath;
        LogUtil.logInfo(TAG, "crop image path: %s", pendingImagePath);
        Uri uri = FileConstants.tempFaceUri;

        // From Android 7 on, a file URI cannot be handed to another app, so the temp file is
        // wrapped in a FileProvider content URI under the "<package>.fileprovider" authority.
        if (VersionUtil.isAndroid7OrLater()) {
            uri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileprovider", new File(pendingImagePath).getAbsoluteFile());
        }

        // The same URI is both crop source and output, so the cropped picture replaces the
        // captured one in the temp file.
        cropImage(uri, uri, 1000, 1700);
    }

    @Override
    protected void onResultOk1001(final Intent data) {
        addCameraImage(data, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 0 treats the item id as an index into sportsList, and an id past the end clears
        // superId to -1. Focus then moves back to the text field.
        if (item.getGroupId() == 0) {
            if (superIdPanel != null) {
                int index = item.getItemId();

                // get super id selection
                if (index < sportsList.size()) {
                    EventInfo info = (EventInfo) sportsList.get(index);
                    superId = info.id;
                    item.setChecked(true);

                } else {
                    superId = -1;
                }
            }

            LogUtil.logInfo(TAG, "super id=%d", superId);
            showContextMenuAt(contentEditText);

        } else if (item.getGroupId() == 1) {
            if (item.getItemId() == 0) {
                removeImageView(contextImageView);
            }

        } else if (item.getGroupId() == 2) {

            // at most 9 images
            if (imageViews == null || imageViews.size() < 9) {
                if (item.getItemId() == 0) {
                    requestStoragePermission();

                } else if (item.getItemId() == 1) {
                    requestCameraPermission();
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    // bind click event listener of category GridView
    private AdapterView.OnItemClickListener topicItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (originType == originTypeTopic || originType == 3) {
                if (position < leftSubList.size()) {
                    EventInfo info = (EventInfo) leftSubList.get(position);
                    superId = info.id;
                    topicAdapter.selectedPosition = position;
                    LogUtil.logInfo(TAG, "selectedposition is "+ position);
                    topicAdapter.hideImages = true;
                    topicAdapter.notifyDataSetChanged();

                    subTopicAdapter.selectedPosition = -1;
                    subTopicAdapter.notifyDataSetChanged();
                } else {
                    superId = -1;
                }
            }
        }
    };

    /**
     * Mirror of the topic listener, using the right list and clearing the topic grid's selection.
     */
    private AdapterView.OnItemClickListener subTopicItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (originType == originTypeTopic || originType == 3) {
                if (position < rightSubList.size()) {
                    EventInfo info = (EventInfo) rightSubList.get(position);
                    superId = info.id;
                    subTopicAdapter.selectedPosition = position;
                    LogUtil.logInfo(TAG, "selectedposition is "+ position);
                    subTopicAdapter.hideImages = true;
                    subTopicAdapter.notifyDataSetChanged();

                    topicAdapter.selectedPosition = -1;
                    topicAdapter.notifyDataSetChanged();
                } else {
                    superId = -1;
                }
            }
        }
    };

    /**
     * A track post uploads only the snapshot view from the trail tip, while other posts upload
     * every attached thumbnail. A fresh task is created on each call, since an AsyncTask instance
     * can run only once.
     */
    private void startImageUpload() {
        Object param;
        if (isTrackPost()) {
            ArrayList list = new ArrayList();
            ClingTrackTipView tipView = findViewById(R.id.post_activity_share_trail_tipview);
            list.add(tipView.getSnapShotImgv());
            param = list;
        } else {
            param = imageViews;
        }

        ImageUploadTask task = new ImageUploadTask();
        task.execute(param);
    }

    /**
     * Each run performs one step of the chain. If uploadIndex is inside the list, it posts that
     * image's upload to the UI thread and returns, and the response callback starts the next run.
     * Once the index reaches the end, or the list is empty, it calls submitPost from the
     * background thread. Example with three images: runs at indices 0, 1 and 2 upload, then the
     * fourth sees 3 >= 3, resets the index and submits.
     */
    public class ImageUploadTask extends AsyncTask {

        @Override
        protected Void doInBackground(Object... params) {
            if (networkRequester != null) {
                ArrayList viewList = DisplayUtils.toList(params[0]);
                if (viewList != null && viewList.size() > 0) {
                    if (uploadIndex >= viewList.size()) {
                        uploadIndex = 0;
                    } else {
                        final ImageView imageView = (ImageView) viewList.get(uploadIndex);
                        if (imageView != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = (Bitmap) imageView.getTag();
                                    if (bitmap != null) {
                                        String message = PostActivity.this.getString(R.string.t_social_upload_image);
                                        // The progress text shows the 1-based image number, with a
                                        // 120000 ms (two minute) timeout.
                                        showProgressWithTimeout(String.format(message, uploadIndex + 1), 120000);
                                        networkRequester.uploadImage(bitmap, 2, uploadCallback);
                                    }
                                }
                            });
                        }

                        return null;
                    }
                }
                submitPost();
            }
            return null;
        }
    }

    private void showContextMenuAt(View focusView) {
        ClingCommonUtil.focusAndTouch(this, focusView);
    }

    /**
     * Send is enabled for the sports origin, or when the text field is non-empty, and stays
     * disabled otherwise.
     */
    private void updateRightButtonState() {
        if (isSportsOrigin() || (contentEditText != null && contentEditText.getText().toString().length() > 0)) {
            navBar.setNavRightTextEnable(true);
            navBar.setNavRightTextColor(getResources().getColor(R.color.color_mid_blue));

        } else {
            navBar.setNavRightTextEnable(false);
            navBar.setNavRightTextColor(getResources().getColor(R.color.navigation_bg_color));
        }
    }

    /**
     * Called from the upload task's background thread after all uploads are done. A track post
     * loads its trail summary and a bubble post loads its bubble summary. Empty text is sent only
     * for the sports origin with at least one uploaded image, and origin 5 needs a positive
     * superId and uses sendCommentRequest. Origins 1 and 3 fall back to the default category, and
     * the anonymous switch forces category 0.
     */
    private void submitPost() {

        if (networkRequester != null) {
            Editable data = contentEditText.getText();
            boolean isTrackPost= isTrackPost();
            boolean isBubblePost = isBubbleSport();
            SportSummary trackSummary = null;

            if (isTrackPost) {
                trackSummary = TrailRecordDao.loadTrailSummary(0L, trailGpsId);

            } else if (isBubblePost) {
                trackSummary = DisplayUtils.getBubbleSummary(bubbleStartTime, bubbleSportType);
            }

            int message = 0;
            if (data== null || data.toString().length() <= 0) {
                if (isSportsOrigin() && imageUrlList != null && imageUrlList.size() > 0) {
                    // post the uploaded images without any text
                    showDefaultProgress();
                    // The text argument is null here because the post carries only images.
                    networkRequester.sendCommentWithTrail(true, isTrackPost, isBubblePost, trailGpsId, superId, -1, postSubType, 3, null, 0, 0, imageUrlList, null, trackSummary, uploadedUrlList, uploadCallback);
                    return;

                } else {
                    message = R.string.t_message_invalid_content;
                }

            } else {

                // check category for a post
               if (isSubTopicOrigin() == true) {
                    // Origin 5 hides every grid, so its category must come from the "superid"
                    // extra, and a value of zero or less is refused.
                    if (superId <= 0) {
                        showToast(R.string.t_social_invalid_supercategory);
                        return;
                    } else {
                        showDefaultProgress();
                        networkRequester.sendCommentRequest(true, false, isTrackPost, isBubblePost, trailGpsId, superId, -1, -1, 3, data.toString(), 0, 0, imageUrlList, null, trackSummary, uploadedUrlList, uploadCallback);
                        return;
                    }
               }

               // Example: if no grid cell was tapped, superId is still -1 and becomes the first
               // event's id.
               if (originType == originTypeTopic || originType == 3) {
                   if (superId < 0) {
                       superId = defaultSuperId;
                   }
               }

               // The anonymous switch overrides any category chosen above.
               if (anonymousSwitch.getSwitchState() == true) {
                    superId = 0;
               }

               LogUtil.logInfo(TAG, "mnCase is " + originType);
               LogUtil.logInfo(TAG, "mnDefaultSupterId is " + defaultSuperId);
               LogUtil.logInfo(TAG, "mnSuperId is " + superId);
            }

            if (message != 0) {
                showToast(message);
            } else {
                // Reached only with non-empty text, so data.toString() is the post body.
                networkRequester.sendCommentWithTrail(isSportsOrigin(), isTrackPost, isBubblePost, trailGpsId, superId, -1, postSubType, 3, data.toString(), 0, 0, imageUrlList, null, trackSummary, uploadedUrlList, uploadCallback);
            }
        }
    }

    /**
     * The reply goes to the act/super/get branch of uploadCallback, which fills sportsList and the
     * grids.
     */
    private void requestSocialContent() {
        if (networkRequester != null) {
            networkRequester.requestSuperSportsByType("new", 0, uploadCallback);
        }
    }

    @Override
    protected void onNetworkReady() {
        // The category list is fetched only once the base activity reports the network ready.
        requestSocialContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // navBar is used right after this call, so it must already be set by then.
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        needsNetwork = true;
        navBar.setNavTitle(R.string.t_social_post_share);
        navBar.setNavRightViewVisible(false);
        navBar.setNavRightText(R.string.t_send);

        switchDependentPanel = findViewById(R.id.post_activity_switch_layout);
        anonymousSwitch = findViewById(R.id.post_activity_anon_switch);
        // The switch starts off, and its listener shows or hides switchDependentPanel to follow
        // its state.
        anonymousSwitch.setSwitchState(false);
        anonymousSwitch.setEnabled(true);
        anonymousSwitch.setClickable(true);

        optionsLayout = findViewById(R.id.post_activity_options_layout);
        optionsLayout.setVisibility(View.VISIBLE);

        addImageButton = findViewById(R.id.post_activity_add_image_button);
        addImageButton.setOnClickListener(addImageClickListener);

        topicGrid = findViewById(R.id.post_actvity_grid_category);
        subTopicGrid = findViewById(R.id.post_actvity_grid_sub_category);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                originType = bundle.getInt("PostOriginType");

                // Origin 2 fixes the category from the extras and hides whichever grid and "more"
                // layout do not match its supertype.
                if (originType == originTypeSuper) {
                    superId = bundle.getInt("superid");
                    defaultSuperType = bundle.getInt("supertype");
                    if (defaultSuperType == supertypeSubLevel) {
                        RelativeLayout moreTopicLayout = findViewById(R.id.post_actvity_more_category_layout);
                        moreTopicLayout.setVisibility(View.GONE);
                        subTopicGrid.setVisibility(View.GONE);
                    } else {
                        RelativeLayout moreSubTopicLayout = findViewById(R.id.post_actvity_more_sub_category_layout);
                        moreSubTopicLayout.setVisibility(View.GONE);
                        topicGrid.setVisibility(View.GONE);
                    }
                } else if (originType == 3) {
                    // map trail or bubble sport sharing
                    superId = -1;
                    // The gps id arrives as a long and is cast to int. A missing extra gives 0,
                    // which keeps isTrackPost false.
                    trailGpsId = (int) bundle.getLong("maptrail_gpsid");
                    screenshotPath = bundle.getString("maptrail_screenshot_savepath");
                    bubbleSportType = bundle.getInt("post_bubble_sport_type");
                    bubbleStartTime = bundle.getLong("post_bubble_sport_start_time");
                    LogUtil.logInfo(TAG, "superid=%d, gpsid=%d, bubbletype=%d, starttime=%d", superId, trailGpsId, bubbleSportType, bubbleStartTime);

                } else if (originType == originTypeTopic) {

                } else if (originType == 4) {
                    // The sports origin hides the options area and keeps the category passed in.
                    superId = bundle.getInt("superid");
                    optionsLayout.setVisibility(View.GONE);

                } else if (originType == 5) {
                    superId = bundle.getInt("superid");
                    optionsLayout.setVisibility(View.GONE);
                    RelativeLayout moreTopicLayout = findViewById(R.id.post_actvity_more_category_layout);
                    moreTopicLayout.setVisibility(View.GONE);
                    subTopicGrid.setVisibility(View.GONE);
                    RelativeLayout moreSubTopicLayout = findViewById(R.id.post_actvity_more_sub_category_layout);
                    moreSubTopicLayout.setVisibility(View.GONE);
                    topicGrid.setVisibility(View.GONE);
                }

                LogUtil.logInfo(TAG, "mnCase is " + originType);
                LogUtil.logInfo(TAG, "mnSuperId is " + superId);
                LogUtil.logInfo(TAG, "mnDefaultSupterId_Type is " + defaultSuperType);
            }

            // The switch was enabled a few lines above, so this listener is attached whenever the
            // intent is non-null.
            if (anonymousSwitch.isEnabled() == true) {
                anonymousSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                    @Override
                    public void onSwitchChanged(ClingSwitchButton switchButton, boolean is_on) {
                        switchDependentPanel.setVisibility(is_on ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }

        LogUtil.logInfo(TAG, "mnCase is " + originType);
        LogUtil.logInfo(TAG, "got sports id: %d", superId);

        // Created here because onPause, refreshImageListView and onDestroy all walk these lists.
        imageViews = new ArrayList();
        bitmapList = new ArrayList();

        contentEditText = (EditText) findViewById(R.id.post_activity_body_input);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluates the send button after every edit, which also re-enables it after an
                // empty-content toast once text is typed.
                PostActivity.this.updateRightButtonState();
            }
        });

        countLabel = (TextView) findViewById(R.id.post_activity_image_label);

        imageListContainer = findViewById(R.id.post_activity_bottom_image_reflist_container);
        imageListLayout = (RelativeLayout) findViewById(R.id.post_activity_bottom_image_reflist);

        sportsLabel = (TextView) findViewById(R.id.post_activity_sports_title);
        sportsPanel = findViewById(R.id.post_activity_sports_info);

        // The sports origin shows its title and enables send at once, since it may post without
        // text.
        if (isSportsOrigin()) {
            sportsLabel.setVisibility(View.VISIBLE);
            sportsPanel.setVisibility(View.GONE);
            updateRightButtonState();
        }

        View bubbleTipView = findViewById(R.id.post_activity_send_bubble_tipview);
        View trailPostView = findViewById(R.id.post_activity_share_trail_tipview);

        // The three modes exclude one another, and a trail is checked first, so it wins when
        // bubble extras are also present.
        if (isTrackPost()) {
            // GPS track sharing
            trailPostView.setVisibility(View.VISIBLE);
            imageListContainer.setVisibility(View.GONE);
            bubbleTipView.setVisibility(View.GONE);

            showTrackTip();
            // Track mode prefills the body with the weekday message.
            setSportTypeHint();

        } else if (isBubbleSport()) {
            trailPostView.setVisibility(View.GONE);
            imageListContainer.setVisibility(View.GONE);
            bubbleTipView.setVisibility(View.VISIBLE);

            showBubbleTip();
        } else {
            bubbleTipView.setVisibility(View.GONE);
            trailPostView.setVisibility(View.GONE);
            imageListContainer.setVisibility(View.VISIBLE);

            refreshImageListView();
        }
    }

    @Override
    public void onDestroy() {
        // Recycles every attached bitmap, removed ones included, and skips any already recycled.
        if (bitmapList != null) {
            for (Object obj: bitmapList) {
                Bitmap bitmap = (Bitmap) obj;
                if (bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        LogUtil.logInfo(TAG, "mnSuperId in onPause() is " + superId);

        // Unregisters the add button and the thumbnails here. onResume registers only the add
        // button again, and thumbnails are registered again on the next refreshImageListView.
        unregisterForContextMenu(addImageButton);
        for (ImageView view: (ArrayList<ImageView>) imageViews) {
            unregisterForContextMenu(view);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerForContextMenu(addImageButton);
        LogUtil.logInfo(TAG, "mnSuperId in onResume() is " + superId);
    }

    @Override
    protected void initNavBar() {
        // Binds navBar, which onCreate and the send-button helpers use.
        navBar = (NavigationBarView) findViewById(R.id.post_actvity_nav_bar);
    }

    @Override
    protected void setActivityContentLayout() {
        // Inflates the layout that holds every view id looked up in onCreate.
        setContentView(R.layout.activity_post);
    }
}
