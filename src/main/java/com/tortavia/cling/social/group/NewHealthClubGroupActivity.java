/*
 * Builds the screen that creates a group: the user fills in a name, intro and tag, chooses an
 * avatar, optionally a category, invitees and a step goal, and submits it all as one
 * FriendListData. The avatar path runs from a context menu through permission checks, then capture
 * or gallery pick, a crop and a decode into an upload whose returned URL is stored on the model.
 * The friend list is paged from the server, cached, and shown in an inherited picker panel whose
 * confirmed selection becomes the model's members. A single ResponseListener routes every server
 * reply by URL prefix to avatar, friend-list or create handling. groupModel, friends and pageIndex
 * are shared by these paths; onCreate must build groupModel before any view callback uses it.
 */
package com.tortavia.cling.social.group;

import app.model.FriendListData;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.VersionUtil;
import app.util.FileConstants;
import app.util.DeviceState;
import app.util.PermissionUtil;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SocialAtSomeOneView;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ItemSourceImpl;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.MemberProfile;
import app.model2.UserProfile;

import app.net.ImageUploader;
import app.net.ServerRequest;
import app.net.ResponseListener;

public class NewHealthClubGroupActivity extends ClingFinalBaseActivity {
    private final static String TAG = NewHealthClubGroupActivity.class.getSimpleName();

    private EditText nameEdit;
    private EditText introEdit;
    private EditText tagEdit;
    private TextView countText;
    private TextView subtitleText;
    private RelativeLayout categoryLayout;
    private RelativeLayout inviteLayout;
    private TextView submitView;
    private TextView categoryText;

    private RecyclingImageView avatarImage = null;
    private String[] categoryNames;
    private View popupView = null;
    private PopupWindow popupWindow = null;
    private WheelView wheelView = null;

    private FriendListData groupModel;
    /**
     * Total number of friends reported by the server; -1 until the first page arrives, which keeps
     * the picker's load-more enabled.
     */
    private int totalCount = -1;

    /**
     * 1-based page of the friend list to request next; page 1 also resets the list and rewrites
     * the cache.
     */
    private int pageIndex = 1;
    private final int pageSize = 100;
    private int clubId = 0;
    /**
     * Accumulated UserProfile objects across all loaded pages; null until the first non-empty page
     * or cache is parsed.
     */
    private ArrayList friends = null;

    /**
     * Context menu item ids for the avatar menu, matched again in onContextItemSelected; modeBack
     * triggers nothing beyond the base handler.
     */
    private final int modeBack = 0;
    private final int modeGallery = 1;
    private final int modeCamera = 2;


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each choice goes through its own permission check before opening the camera or gallery,
        // so the actual capture may start later from onRequestPermissionsResult.
        int itemId = item.getItemId();
        if (itemId == modeCamera) {
            checkCameraPermission();
        } else if (itemId == modeGallery) {
            requestStoragePermission();
        }
        return super.onContextItemSelected(item);
    }

    // request codes: 0 camera, 1001 storage before taking a photo, 1002 album
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, such as after a cancelled request, is ignored; only the first
        // permission in the arrays decides the branch.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        LogUtil.logInfo(TAG, "permission is " + permissions[0]);
        if (requestCode == 0 && (permissions[0].contains("CAMERA"))) {
            if (!PermissionUtil.hasPermission(NewHealthClubGroupActivity.this, "android.permission.CAMERA")) {
                LogUtil.logInfo(TAG, "onRequestPermissionsResult CAMERA donothing");
            } else {
                // After the camera grant, older platforms that still use WRITE_EXTERNAL_STORAGE
                // chain a second request under 1001, and capture starts only once that grant
                // returns; newer platforms capture at once.
                if (!VersionUtil.usesMediaImagesPermission() && !PermissionUtil.hasPermission(NewHealthClubGroupActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    PermissionUtil.requestPermissionIfNeeded(NewHealthClubGroupActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 1001);
                } else {
                    captureImageToFile();
                }
            }
        } else if (requestCode == 1001 && (permissions[0].contains("WRITE_EXTERNAL_STORAGE"))) {
            if (PermissionUtil.hasPermission(NewHealthClubGroupActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                captureImageToFile();
            }
        } else if (requestCode == 1002 && (permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES"))) {
            // The permission checked here is picked by the same version test as in
            // requestStoragePermission, so the grant being checked matches the one that was
            // requested.
            if (PermissionUtil.hasPermission(NewHealthClubGroupActivity.this, VersionUtil.usesMediaImagesPermission() ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.WRITE_EXTERNAL_STORAGE")) {
                pickImageFromGallery();
            }
        }

    }

    /**
     * Either starts capture right away or requests CAMERA under code 0, after which
     * onRequestPermissionsResult continues the flow.
     */
    private void checkCameraPermission() {
        if (!PermissionUtil.hasPermission(NewHealthClubGroupActivity.this, "android.permission.CAMERA")) {
            PermissionUtil.requestPermissionIfNeeded(NewHealthClubGroupActivity.this, "android.permission.CAMERA", 0);
        } else {
            LogUtil.logInfo(TAG, "camera clicked");
            captureImageToFile();
        }
    }

    /**
     * Path of the temporary face image set by the crop-result handlers and read, then deleted, by
     * handleCameraResult.
     */
    String photoPath = null;

    private void showAvatar(Bitmap bitmap) {
        // CENTER_CROP fills the square avatar view from bitmaps of any aspect ratio; a null bitmap
        // simply clears the image.
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setImageBitmap(bitmap);
    }

    /**
     * One listener serves every request from this screen, so each handler below has to tell
     * requests apart by their URL.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        public void onResponse(ServerRequest request, String strContent) {
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap result) {
            // An upload reply carries the avatar URL; groupAvatar is set only on a non-empty URL,
            // and submitGroup refuses to submit while it is still null.
            if (request.url.startsWith(ImageUploader.getServerUrl())) {
                dismissProgressAsync();
                String url = extractDataField(result, false);
                if (url != null && url.length() > 0) {
                    LogUtil.logInfo(TAG, "url is " + url);
                    groupModel.groupAvatar = url;
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/both?")) {
                dismissProgressAsync();
                // Both pull states on the picker list are stopped because this reply may answer
                // either a load-more or a refresh.
                stopLoadMore();
                stopRefresh();
                parseFriendList(result);
                // The picker is rebuilt on the UI thread and only while its panel is already
                // visible, so a background reload from onResume does not pop it open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (atSomeOneView != null) {
                            if (atSomeOneView.getVisibility() == View.VISIBLE) {
                                showFriendPicker();
                            }
                        }
                    }
                });

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/add?")) {
                // A successful create ends the screen with an OK result after the toast.
                dismissProgressAsync();
                showToast(R.string.prompt_create_group_ok);
                finishWithOk();
            }
            // Every map response returns true, including ones whose URL matches none of the
            // branches above.
            return true;
        }

        public void onFileDownloadResponse(ServerRequest oriRequest, Object result) {

                // Downloaded files are handed to createImageView together with the URL they were
                // requested from.
                createImageView(oriRequest.url, result);

        }

        public void onNetworkFailed(ServerRequest request, Object result) {
            showErrorMessage(result);
        }
    };

    private WheelView findWheelView(View popupView, int wheelViewId) {
        return (WheelView) popupView.findViewById(wheelViewId);
    }

    /**
     * Inflates a fresh picker layout each time, so popupView and the wheel found in it belong to
     * the latest popup only.
     */
    private void showCategoryPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.layout_pickview, null);
        // Passing true makes the popup focusable, so it takes input while open; together with
        // setOutsideTouchable(false) it is closed only through the confirm or cancel button.
        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Size is 300 dp converted by hand; at density 2.0 the popup is 600 by 600 pixels.
        popupWindow.setHeight((int) (metrics.density * 300));
        popupWindow.setWidth((int) (metrics.density * 300));
        ((Button) this.popupView.findViewById(R.id.pickview_confirm)).setOnClickListener(this.confirmPickListener);
        ((Button) this.popupView.findViewById(R.id.pickview_cancel)).setOnClickListener(this.cancelPickListener);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(this.categoryText, Gravity.CENTER, 0, 0);
    }

    private View.OnClickListener confirmPickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stores the wheel's position as the category index, then shows the name at that
            // index; this relies on categoryNames and wheelView having been set by the category
            // row's click handler.
            NewHealthClubGroupActivity.this.groupModel.categoryIndex = wheelView.getCurrentItem();
            NewHealthClubGroupActivity.this.categoryText.setText(categoryNames[NewHealthClubGroupActivity.this.groupModel.categoryIndex]);
            NewHealthClubGroupActivity.this.popupWindow.dismiss();
        }
    };


    private View.OnClickListener cancelPickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewHealthClubGroupActivity.this.popupWindow.dismiss();
        }
    };

    private void saveFriendList(Map result) {
        // The cache key is derived from TAG, so loadFriendCache reads back exactly what was
        // written here.
        saveCache(TAG + "_FriendList", result);
    }

    private void initViews() {
        this.nameEdit = (EditText) findViewById(R.id.edit_group_name);
        this.avatarImage = (RecyclingImageView) findViewById(R.id.img_head);
        // Registering lets openContextMenu on a tap show the menu built in onCreateContextMenu,
        // not only on a long press.
        registerForContextMenu(this.avatarImage);
        this.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields lose the keyboard first so it does not cover the menu, popup or
                // panel that opens next; the same pattern repeats in the other row handlers.
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, nameEdit);
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, introEdit);
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, tagEdit);
                NewHealthClubGroupActivity.this.openContextMenu(v);
            }
        });
        this.categoryLayout = (RelativeLayout) findViewById(R.id.layout_category);
        // When categories are disabled the row is hidden and categoryText stays null, which
        // refreshViews checks before use.
        if (DisplayUtils.isCategoryEnabled()) {
            this.categoryLayout.setVisibility(View.VISIBLE);
            this.categoryText = (TextView) findViewById(R.id.txt_category);
            this.categoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, nameEdit);
                    ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, introEdit);
                    ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, tagEdit);
                    // The popup must be shown first because it inflates popupView, which the wheel
                    // lookups below read from.
                    NewHealthClubGroupActivity.this.showCategoryPopup();
                    int centerlastsetValue = NewHealthClubGroupActivity.this.groupModel.categoryIndex;
                    NewHealthClubGroupActivity.this.categoryNames = getResources().getStringArray(R.array.group_category);
                    WheelView wheelView_rightside = findWheelView(NewHealthClubGroupActivity.this.popupView, R.id.wheelview_time_rightside_group_list);
                    WheelView wheelView_central_main = findWheelView(NewHealthClubGroupActivity.this.popupView, R.id.wheelview_time_central_group_list);
                    // Only the left wheel is used, and it is stored in the field so
                    // confirmPickListener can read its position; the other two wheels in the
                    // shared layout are hidden.
                    NewHealthClubGroupActivity.this.wheelView = findWheelView(NewHealthClubGroupActivity.this.popupView, R.id.wheelview_time_leftside_group_list);
                    wheelView_rightside.setVisibility(View.GONE);
                    NewHealthClubGroupActivity.this.wheelView.setVisibility(View.VISIBLE);
                    wheelView_central_main.setVisibility(View.GONE);
                    LogUtil.logInfo(TAG, "centerlastsetValue is " + centerlastsetValue);
                    // Preselects the previously chosen category; at the start categoryIndex is the
                    // model's default, so the wheel opens at that entry.
                    setupWheel(NewHealthClubGroupActivity.this.categoryNames, categoryNames[centerlastsetValue]);
                }
            });
        } else {
            this.categoryLayout.setVisibility(View.GONE);
        }
        this.introEdit = (EditText) findViewById(R.id.edit_group_intro);
        this.tagEdit = (EditText) findViewById(R.id.edit_tag);
        this.inviteLayout = (RelativeLayout) findViewById(R.id.layout_invite);
        this.inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, nameEdit);
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, introEdit);
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, tagEdit);
                // The invite row opens the picker only when at least one friend has been loaded,
                // either from the cache or from the server.
                if (NewHealthClubGroupActivity.this.friends == null || NewHealthClubGroupActivity.this.friends.size() <= 0) {
                    showToast(R.string.prompt_no_friend_found);
                } else {
                    NewHealthClubGroupActivity.this.showFriendPicker();
                }
            }
        });
        this.submitView = (TextView) findViewById(R.id.txt_submit);
        this.submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, nameEdit);
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, introEdit);
                ClingCommonUtil.hideKeyboard(NewHealthClubGroupActivity.this, tagEdit);
                NewHealthClubGroupActivity.this.submitGroup();
            }
        });

        this.countText = (TextView) findViewById(R.id.txt_count);
        this.subtitleText = (TextView) findViewById(R.id.txt_subtitle);
        RelativeLayout goalLayout = (RelativeLayout) findViewById(R.id.layout_goal);
        goalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The goal is edited on a separate screen; onResume reads the result back through
                // refreshGroupStats.
                openActivity(HealthClubGroupGoalActivity.class);
            }
        });

    }

    private void requestStoragePermission() {

        // Newer platforms ask for READ_MEDIA_IMAGES to read images, older ones for
        // WRITE_EXTERNAL_STORAGE; both go through request code 1002.
        String permission = VersionUtil.usesMediaImagesPermission() ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.WRITE_EXTERNAL_STORAGE";

        if (!PermissionUtil.hasPermission(NewHealthClubGroupActivity.this, permission)) {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(NewHealthClubGroupActivity.this,
                    permission, 1002);
        } else {
            // PERMISSION has been granted
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            pickImageFromGallery();
        }
    }

    /**
     * Validates fields in a fixed order, showing a toast and stopping at the first failure: name,
     * tag, avatar URL, intro, members, goal texts, then category.
     */
    private void submitGroup() {
        if (this.networkRequester == null) {
            return;
        }

        this.groupModel.groupName = this.nameEdit.getText().toString();
        if (this.groupModel.groupName == null || this.groupModel.groupName.length() <= 0) {
            showToast(R.string.prompt_name_cannot_be_empty);
            return;
        }
        this.groupModel.tag = this.tagEdit.getText().toString();
        if (this.groupModel.tag == null || this.groupModel.tag.length() <= 0) {
            showToast(R.string.prompt_tag_empty);
            return;
        }
        // groupAvatar is only set by the upload reply, so a group cannot be submitted while its
        // avatar upload has not come back.
        if (this.groupModel.groupAvatar == null) {
            showToast(R.string.prompt_head_cannot_be_empty);
            return;
        }
        this.groupModel.notice = this.introEdit.getText().toString();
        if (this.groupModel.notice != null && this.groupModel.notice.length() <= 0) {
            showToast(R.string.prompt_group_intro_empty);
            return;
        }
        if (this.groupModel.members == null || this.groupModel.members.size() <= 0) {
            showToast(R.string.prompt_invite_empty);
            return;
        }
        // The goal check reads the labels that refreshGroupStats fills, so it passes only after a
        // goal count and time have been shown there.
        String goalCount = this.countText.getText().toString();
        String goalTime = this.subtitleText.getText().toString();
        if (goalCount == null || goalCount.length() <= 0 || goalTime == null || goalTime.length() <= 0) {
            showToast(R.string.prompt_goal_empty);
            return;
        }
        if (TextUtils.isEmpty(categoryText.getText()) == false) {
            String category = categoryText.getText().toString();
            if (DisplayUtils.isCategoryEnabled()) {
                if (category == null || category.length() <= 0) {
                    showToast(R.string.prompt_category_empty);
                    return;
                } else {
                    categoryNames[groupModel.categoryIndex] = category;
                }
            }
        } else {
            showToast(R.string.prompt_category_empty);
            return;
        }

        // The progress indicator is cleared in responseListener when the group/add reply arrives.
        showDefaultProgress();
        this.networkRequester.createGroup(this.groupModel, this.responseListener);
    }

    private Map loadFriendCache() {
        return this.getCachedMap(TAG + "_FriendList");
    }

    /**
     * Page 1 saves the raw result to the cache, records totalcount and empties the list; every
     * page then appends its follows as UserProfile objects, so page 2 adds to page 1 and a null
     * result changes nothing.
     */
    private void parseFriendList(Map result) {
        if (result != null) {
            Map data = (Map) result.get("data");
            if (this.pageIndex <= 1) {
                saveFriendList(result);
                if (data != null) {
                    this.totalCount = DisplayUtils.getInt(data, "totalcount");
                }
                if (this.friends != null) {
                    this.friends.clear();
                }
            }
            if (data != null) {
                ArrayList follows = DisplayUtils.getArrayList(data, "follows");
                for (Iterator iterator = follows.iterator(); iterator.hasNext(); ) {
                    Map user = (Map) iterator.next();
                    UserProfile profile = new UserProfile(user);
                    if (this.friends == null) {
                        this.friends = new ArrayList();
                    }

                    this.friends.add(profile);
                }
            }
        }

    }

    protected void requestFriendList() {
        if (this.networkRequester != null) {
            // The second argument is fixed at 0 and the page size at 100, so with 250 friends
            // pages 1, 2 and 3 are needed.
            this.networkRequester.requestFriendList(this.clubId, 0, this.pageIndex, this.pageSize, this.responseListener);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_pickgroup);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nav_bar);
    }

    private void showFriendPicker() {
        // The picker needs at least one loaded friend; otherwise a toast is shown and nothing
        // opens.
        if (this.friends == null || this.friends.size() <= 0) {
            showToast(R.string.prompt_no_friend_found);
            return;
        }
        this.ensureAtView();
        // The current members are handed over as the selected list, so reopening the picker keeps
        // earlier choices ticked.
        this.friendCandidates = (ArrayList) this.groupModel.members;
        // Load-more is turned off once every friend is loaded; with totalCount 150, after page 1
        // holds 100 it stays on, and after page 2 brings 150 it goes off.
        if (this.totalCount > 0 && (this.friends == null || this.friends.size() >= this.totalCount)) {
            this.listView.setPullLoadEnable(false);
        }
        this.atSomeOneView.setFriendData(this.friends, this.getResources().getString(R.string.social_follow_text));
        this.atSomeOneView.setSelectedUserList(this.groupModel.members);
        this.setAtPanelVisible(true, true);
    }

    @Override
    protected void handleNavBack() {
        super.handleNavBack();
    }

    @Override
    protected void ensureAtView() {
        super.ensureAtView();
        this.atSomeOneView.setOnConfirmClickListener(this.friendSelectListener);
        this.atSomeOneView.setTitle(R.string.new_group_create_title);
        this.listView = this.atSomeOneView.getRefreshView();
        this.listView.setXListViewListener(this.listViewListener);
        this.listView.setPullLoadEnable(true);
        this.listView.setPullRefreshEnable(true);
        this.listView.setLastUpdateTag(TAG + "_groupList");
    }

    @Override
    protected void setAtPanelVisible(boolean visible, boolean animate) {

        // atPanelShown guards against repeating the same transition; hiding with animation slides
        // out only a view that is still visible.
        if (this.atSomeOneView != null && this.atPanelShown != visible) {
            this.atPanelShown = visible;
            if (animate == false) {
                this.atSomeOneView.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                if (visible) {
                    slideInFromRight(this.atSomeOneView, true);
                } else if (this.atSomeOneView.getVisibility() == View.VISIBLE) {
                    slideOutToRight(this.atSomeOneView, true);
                }
            }
        }
    }

    private SocialAtSomeOneView.OnConfirmClickListener friendSelectListener = new SocialAtSomeOneView.OnConfirmClickListener() {
        @Override
        public void onConfirm() {
            NewHealthClubGroupActivity.this.setAtPanelVisible(false, true);
            // The confirmed selection replaces the whole member list, and refreshViews then
            // redraws the avatar row from it.
            NewHealthClubGroupActivity.this.groupModel.members = NewHealthClubGroupActivity.this.atSomeOneView.getSelectedFriendUpmList();
            NewHealthClubGroupActivity.this.refreshViews();
        }
    };


    @Override
    protected void onResultOk1002(Intent data) {
        Uri imageUri = data.getData();
        this.photoPath = FileConstants.tempFacePath;
        this.cropImage(imageUri, FileConstants.tempFaceUri, 1000, 1000);
    }

    @Override
    protected void onResultOk1003(Intent data) {
        this.handleGalleryResult(data);
    }

    @Override
    protected void onResultOk1000Data(Intent data) {

        this.photoPath = FileConstants.tempFacePath;
        Uri fileUri = FileConstants.tempFaceUri;

        // Where file Uris can't be shared, the temp file is wrapped in a content Uri from this
        // package's FileProvider; the same Uri is both source and target, so the crop overwrites
        // the file in place.
        if (VersionUtil.usesFileProvider()){
            String pkgname = this.getApplicationInfo().packageName;
            LogUtil.logInfo(TAG, "pkgName : " + pkgname);
            fileUri = FileProvider.getUriForFile(this, pkgname + ".fileprovider",
                            new File(photoPath).getAbsoluteFile());
        }

        this.cropImage(fileUri, fileUri, 1000, 1000);
    }

    @Override
    protected void onResultOk1001(Intent data) {
        // Reads the cropped temp file written by the crop started in one of the handlers above.
        this.handleCameraResult(data, true);
    }

    @Override
    protected void onLoadMore(boolean isScrollToEnd) {
        // Load-more fetches the next page only while the picker is visible; otherwise the pull
        // state is stopped and disabled.
        if (isScrollToEnd) {
            if (this.atSomeOneView != null && this.atSomeOneView.getVisibility() == View.VISIBLE) {
                // pageIndex is raised before the request, and parseFriendList then appends that
                // page to the existing list.
                this.pageIndex++;
                this.requestFriendList();
            } else {
                stopLoadMore();
                this.listView.setPullLoadEnable(false);
            }
        }
    }

    @Override
    protected void onRefresh() {
        if (this.atSomeOneView != null && this.atSomeOneView.getVisibility() == View.VISIBLE) {
            // Refresh goes back to page 1, which clears the list and rewrites the cache when the
            // reply comes in.
            this.pageIndex = 1;
            this.requestFriendList();
        }
        // The progress indicator is shown on every refresh, also when no request was sent.
        showDefaultProgress();
    }


    private void handleCameraResult(Intent data, boolean cropped) {
        // Decodes the cropped file, shows it and uploads it when decoding succeeded and a
        // requester exists; the temp file is deleted afterwards, also when decoding failed.
        if (this.photoPath != null && photoPath.length() > 0) {
            File file = new File(this.photoPath);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            this.showAvatar(bitmap);
            if (bitmap != null && this.networkRequester != null) {
                this.showDefaultProgress();
                networkRequester.uploadImage(bitmap, 2, this.responseListener);
            }
            file.delete();
        }

    }

    private void handleGalleryResult(Intent data) {
        Uri uri = data.getData();
        ContentResolver cr = this.getContentResolver();
        try {
            InputStream stream = cr.openInputStream(uri);
            if (stream == null) {
                return;
            }
            Bitmap bmp = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
            // memory for a large gallery image.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bmp = BitmapFactory.decodeStream(stream, null, options);
            // The stream is closed right after decoding because the later steps work only on the
            // bitmap.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bmp != null) {
                Bitmap newBitmap = DisplayUtils.scaleBitmap(bmp);
                // The decoded image is scaled, then rotated to match the orientation read for its
                // Uri before it is shown and uploaded.
                Bitmap degreesbmp = ImageLoader.rotateBitmap(newBitmap, ImageLoader.getImageOrientation(uri, cr));
                this.showAvatar(degreesbmp);
                if (this.networkRequester != null) {
                    this.showDefaultProgress();
                    networkRequester.uploadImage(degreesbmp, 2, this.responseListener);
                }
                // Intermediate bitmaps are recycled only when they are not the final bitmap,
                // because scaling or rotating may return the same instance that is still
                // displayed.
                if (bmp != degreesbmp)
                    bmp.recycle();
                if (newBitmap != degreesbmp)
                    newBitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first element equal to targetStr, or -1 for a null target or when
     * no element matches.
     */
    private int indexOfString(String[] strArr, String targetStr) {
        if (targetStr != null) {
            for (int i = 0; i < strArr.length; i++) {
                if (strArr[i].equals(targetStr)) {
                    LogUtil.logInfo(TAG, "strArr member matched");
                    return i;
                }
            }
        }
        return -1;
    }

    private void setupWheel(String[] iStringArrayId, String s) {
        LogUtil.logInfo(TAG, "centerlastsetValue is " + s);
        if (this.wheelView == null) {
            return;
        }

        // The wheel is set to the category names with larger text for the chosen value, four
        // visible rows and no wrap-around at the ends.
        this.wheelView.setAdapter(new ItemSourceImpl(iStringArrayId));
        this.wheelView.setTextsize(DisplayUtils.scaleTextSize(22.0f));
        this.wheelView.setvalueTextsize(DisplayUtils.scaleTextSize(26.0f));
        this.wheelView.setVisibleItems(4);
        int l = indexOfString(iStringArrayId, s);
        this.wheelView.setCurrentItem(l);
        this.wheelView.setCyclic(false);
    }

    private void refreshGroupStats() {
        // A stored value of 3 leaves stepGoalOn as it was; any other value is copied onto the
        // model.
        int open = ClingSharedPreferenceUtil.getInstance().getGroupStepGoalOpen(this.clubId);
        if (open != 3) {
            groupModel.stepGoalOn = open;
        }
        groupModel.goalAlarmTime = ClingSharedPreferenceUtil.getInstance().getGroupStepGoalTime(this.clubId);
        if (groupModel.goalAlarmTime != null && groupModel.goalAlarmTime.length() > 0) {
            // The goal time label is filled only when a time is stored, which is what lets
            // submitGroup's goal check pass.
            this.subtitleText.setText(getString(R.string.group_statistics_goal) + groupModel.goalAlarmTime);
        }
        groupModel.stepGoal = ClingSharedPreferenceUtil.getInstance().getGroupStepGoal(this.clubId);

        if (groupModel.stepGoal > 0) {
            // The step number is styled by formatSpannableString, but concatenating it with a
            // String keeps only its plain text.
            SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(String.valueOf(groupModel.stepGoal), 12, Color.GRAY);
            this.countText.setText(getString(R.string.community_step) + builder);
        }
    }

    private void refreshViews() {
        if (groupModel != null) {
            // Fields are written back only when the model holds a value, so text the user typed is
            // not wiped by empty model values.
            if (groupModel.groupName != null && groupModel.groupName.length() > 0) {
                this.nameEdit.setText(groupModel.groupName);
            }
            if (groupModel.notice != null && groupModel.notice.length() > 0) {
                this.introEdit.setText(groupModel.notice);
            }
            if (groupModel.tag != null && groupModel.tag.length() > 0) {
                this.tagEdit.setText(groupModel.tag);
            }
            if (this.categoryText != null) {
                // Only indexes above 0 are written into the category label here.
                if (groupModel.categoryIndex > 0) {
                    this.categoryText.setText(categoryNames[groupModel.categoryIndex]);
                }
            }

            RelativeLayout layoutLayoutContainer = (RelativeLayout) this.findViewById(R.id.layout_avatar_container);
            View imgMore = this.findViewById(R.id.img_more);
            ArrayList list = groupModel.members;
            if (list != null && list.size() > 0) {
                DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
                // Number of 40 dp avatar slots that fit in the width minus 100 dp; if those
                // convert to 120 and 300 pixels on a 1080-pixel-wide screen, (1080 - 300) / 120
                // gives 6.
                int size = (metrics.widthPixels - DisplayUtils.dipToPx(100f)) / DisplayUtils.dipToPx(40f);
                ArrayList avatarsList = groupModel.members;
                ImageLoader.displayImageListWithView(layoutLayoutContainer, avatarsList, imageRequester, this, responseListener,
                        size, avatarsList.size(), imgMore);

            } else {
                // With no members the avatar row is emptied and its more indicator hidden, so an
                // empty selection clears earlier avatars.
                layoutLayoutContainer.removeAllViews();
                imgMore.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        this.navBar.setNavTitle(R.string.new_heathclub_btn_label);
        this.navBar.setNavRightClickable(false);
        // groupModel must exist before initViews, since the view handlers and refreshViews read
        // it.
        this.groupModel = new FriendListData();
        this.initViews();
        MemberProfile user = DeviceState.getInstance().getSharedHelper();
        if (user != null) {
            // The tag field starts with the current user's nickname when a profile is available.
            this.tagEdit.setText(user.nickname);
        }
        // The cached first page fills the friend list at once, so the invite row works before the
        // network reply arrives.
        Map result = this.loadFriendCache();
        this.parseFriendList(result);
        this.refreshViews();
        // Goal settings stored under clubId are cleared and the goal switched on, so a new group
        // starts without an earlier goal; onResume then reads back whatever is stored under the
        // same clubId.
        ClingSharedPreferenceUtil.getInstance().removeGroupStepGoal(clubId);
        ClingSharedPreferenceUtil.getInstance().enableGroupStepGoalOpen(clubId);
        ClingSharedPreferenceUtil.getInstance().removeGroupStepGoalTime(clubId);
        ClingCommonUtil.hideKeyboard(this, nameEdit);
        ClingCommonUtil.hideKeyboard(this, tagEdit);
        ClingCommonUtil.hideKeyboard(this, introEdit);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built only for the avatar view; item ids are the mode constants handled in
        // onContextItemSelected.
        if (v.equals(this.avatarImage)) {
            menu.add(0, modeBack, 0, this.getString(R.string.common_back));
            menu.add(0, modeGallery, 0, this.getString(R.string.common_photo_ablum));
            menu.add(0, modeCamera, 0, this.getString(R.string.common_take_a_photo));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onDestroy() {
        // Undoes the registerForContextMenu call made in initViews.
        this.unregisterForContextMenu(this.avatarImage);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The friend list is fetched again from page 1 when nothing is loaded or when DisplayUtils
        // reports the list as changed.
        if (this.friends == null || this.friends.size() <= 0 || DisplayUtils.isFriendListChanged()) {
            this.pageIndex = 1;
            this.requestFriendList();
        }
        // Views and goal labels are refreshed on every resume, which picks up values set on the
        // goal screen.
        refreshViews();
        refreshGroupStats();
    }
}
