/*
 * Screen for composing a new check mission: a Mission draft collects a title, description, a cover
 * image URL, up to three tags and a set of selected friends, then sends them through
 * networkRequester.createMission. Friend and tag lists are fetched 100 per page, page one is
 * cached and replaces the list, and later pages append to it. Each list is shown in a sliding
 * panel: the inherited at-someone view for friends, and a ClingSelectSingleTextView added on top
 * of the window for tags. Both panels share the inherited listView, which points at whichever
 * panel was set up last, and onLoadMore/onRefresh choose the request by which panel is visible.
 * The cover comes from the camera or gallery through a context menu; it is decoded, shown and
 * uploaded, and the single ResponseListener routes every reply by URL prefix, storing the returned
 * URL as the cover.
 */
package com.tortavia.cling.social.check;

import app.adapter.SelectableSimpleAdapter;

import app.model.Mission;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.VersionUtil;
import app.util.FileConstants;
import app.util.PermissionUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSelectSingleTextView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SocialAtSomeOneView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ImageUploader;
import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * creating check
 */
public class CreateCheckActivity extends ClingFinalBaseActivity {
    /**
     * Serves as the log tag and as the prefix for cache keys and the lists' last-update tags, so
     * the friend and tag caches of this screen never share a key.
     */
    private final String TAG = CreateCheckActivity.class.getSimpleName();

    /**
     * Item ids of the photo context menu; onCreateContextMenu adds them and onContextItemSelected
     * dispatches on them.
     */
    private final int MENU_CAMERA = 0;
    private final int MENU_GALLERY = 1;
    private final int MENU_PHOTO_DELETE = 2;

    private RecyclingImageView mPhotoView = null;

    /**
     * Page counters start at 1; a response for page 1 replaces the list and rewrites its cache,
     * and each later response appends. Refresh and opening the tag panel reset them to 1.
     */
    private int mFriendPage = 1;
    private int mTagPage = 1;

    /* tag and people view*/
    private ArrayList mFriends = null;
    /**
     * Holds Mission.MissionTag objects parsed from tag responses, in server order; adapter
     * positions index into this list.
     */
    private ArrayList mTags = null;

    private ClingSelectSingleTextView mTagSelectionView = null;
    /**
     * One map per tag, holding the title under "title" and the checked flag under
     * "cling_select_key"; the same list instance is refilled, so an adapter created once keeps
     * seeing the current rows.
     */
    private ArrayList mTagItems = null;
    private SelectableSimpleAdapter mTagAdapter = null;

    /**
     * The mission being composed; created in onCreate and changed in place by the listeners, the
     * upload reply and submitCheck.
     */
    private Mission mDraft;

    /**
     * Key-to-view mapping for the adapter: the "title" value of each row map goes into the tag
     * text view.
     */
    private final String[] mTagItemKeys = {"title"};
    private final int[] mTagItemIds = {R.id.tag_select_item_text};

    /**
     * Upper bound enforced by mTagCheckListener when a tag is added; removing a tag is always
     * allowed.
     */
    private final int MAX_TAGS = 3;

    /**
     * -1 until a page-1 response supplies "totalcount"; while the value is not positive,
     * pull-to-load is never switched off.
     */
    private int mFriendTotal = -1;
    private int mTagTotal = -1;

    /**
     * Page size sent with every friend and tag request.
     */
    private final int PAGE_SIZE = 100;

    /**
     * Hides the friend panel first, then copies the panel's selection into the draft and redraws
     * the avatar row from it.
     */
    private SocialAtSomeOneView.OnConfirmClickListener mFriendSelectListener = new SocialAtSomeOneView.OnConfirmClickListener() {
        @Override
        public void onConfirm() {
            setAtPanelVisible(false, true);
            mDraft.users = atSomeOneView.getSelectedFriendUpmList();

            refreshSelectionSummary();
        }
    };

    /**
     * Runs when the tag panel is dismissed; the draft's tags were already changed click by click,
     * so only the summary needs redrawing.
     */
    private ClingSelectSingleTextView.SelectionListener mTagSelectListener = new ClingSelectSingleTextView.SelectionListener() {
        @Override
        public void onDismiss() {
            setTagSelectionVisible(false, true);
            refreshSelectionSummary();
        }
    };

    /**
     * Toggles the tapped tag in mDraft.tags before the adapter handles the click. Example: with
     * three tags chosen, tapping a chosen one removes it and returns false; tapping a fourth shows
     * the limit toast, leaves the draft unchanged and returns true.
     */
    private SelectableSimpleAdapter.SelectInterceptor mTagCheckListener = new SelectableSimpleAdapter.SelectInterceptor() {
        @Override
        public boolean onInterceptClick(int pos) {
            boolean isInterecepted = false;

            // A position past the end of mTags leaves the draft unchanged and returns false.
            if (mTags != null && pos < mTags.size()) {
                Mission.MissionTag tag = (Mission.MissionTag) mTags.get(pos);
                if (mDraft.tags == null) {
                    mDraft.tags = new ArrayList<>();
                }
                // Matching by id, not by object, keeps a tag chosen before a reload recognisable
                // after the list is rebuilt with new instances.
                Mission.MissionTag checkedTag = findTagById(tag.id);
                if (checkedTag != null) {
                    mDraft.tags.remove(checkedTag);
                } else if (mDraft.tags.size() >= MAX_TAGS) {
                    String message = String.format(getString(R.string.toast_max_tag), MAX_TAGS);
                    showToast(message);
                    isInterecepted = true;
                } else {
                    mDraft.tags.add(tag);
                }
            }

            return isInterecepted;
        }
    };

    /**
     * Linear search of the draft's tags by id; an id of zero or less, or an empty or null tag
     * list, yields null.
     */
    private Mission.MissionTag findTagById(int id) {
        Mission.MissionTag checkedTag = null;

        if (id > 0 && mDraft.tags != null && mDraft.tags.size() > 0) {
            for (Object obj : mDraft.tags) {
                Mission.MissionTag tag = (Mission.MissionTag) obj;
                if (tag.id == id) {
                    checkedTag = tag;
                    break;
                }
            }
        }
        return checkedTag;
    }

    /**
     * Records the intended state, which can differ from the view's actual visibility while a
     * slide-out is still running.
     */
    protected boolean mTagSelectionVisible = false;

    /**
     * After a slide finishes, a panel meant to be hidden is set to GONE, so it no longer covers
     * the form.
     */
    @Override
    protected void onSlideAnimationDone(View target) {
        super.onSlideAnimationDone(target);
        if (!mTagSelectionVisible && mTagSelectionView != null) {
            mTagSelectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the panel was never created or the state is unchanged. An animated show
     * first sets the view to GONE so it slides in from off screen; an animated hide slides only a
     * view that is currently visible.
     */
    protected void setTagSelectionVisible(boolean visible, boolean animated) {
        LogUtil.debug(TAG, "enableTagSelectionView: " + visible + ", animated: " + animated);
        if (mTagSelectionView != null) {
            if (mTagSelectionVisible != visible) {
                mTagSelectionVisible = visible;

                //visibility changed;
                if (!animated) {
                    if (visible) {
                        mTagSelectionView.setVisibility(View.VISIBLE);
                    } else {
                        mTagSelectionView.setVisibility(View.GONE);
                    }
                } else {
                    if (visible) {
                        mTagSelectionView.setVisibility(View.GONE);
                        slideInFromRight(mTagSelectionView, true);
                    } else {
                        if (mTagSelectionView.getVisibility() == View.VISIBLE) {
                            slideOutToRight(mTagSelectionView, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void handleBackKey() {
        if (mTagSelectionView != null && mTagSelectionView.getVisibility() == View.VISIBLE) {
            setTagSelectionVisible(false, true);
        } else {
            super.handleBackKey();
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nb_check_create);
    }

    @Override
    protected void setAtPanelVisible(boolean visible, boolean animated) {
        if (atSomeOneView != null) {
            if (atPanelShown != visible) {
                atPanelShown = visible;

                //visibility changed;
                if (!animated) {
                    atSomeOneView.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else {
                    if (visible) {
                        slideInFromRight(atSomeOneView, true);
                    } else {
                        if (atSomeOneView.getVisibility() == View.VISIBLE) {
                            slideOutToRight(atSomeOneView, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void ensureAtView() {
        super.ensureAtView();
        atSomeOneView.setOnConfirmClickListener(mFriendSelectListener);
        atSomeOneView.setTitle(R.string.activity_social_at_friend_select);

        listView = atSomeOneView.getRefreshView();
        listView.setXListViewListener(listViewListener);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setLastUpdateTag(TAG + "_friendList");
    }

    /**
     * Creates the tag panel once, hidden and filling the window, and adds it as extra window
     * content. Every call points listView at the panel's list again, because ensureAtView may have
     * pointed it elsewhere.
     */
    private void setupTagListView() {
        if (mTagSelectionView == null) {
            mTagSelectionView = new ClingSelectSingleTextView(this, null);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mTagSelectionView.setVisibility(View.GONE);
            mTagSelectionView.setSelectionListener(mTagSelectListener);
            Window window = getWindow();
            window.addContentView(mTagSelectionView, rlp);
        }

        listView = mTagSelectionView.getRefreshView();
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(listViewListener);
        listView.setLastUpdateTag(TAG + "_TagList");
    }


    /**
     * When mTags is null or empty the previous rows are kept as they are; entries that are not
     * MissionTag objects are skipped.
     */
    private void buildTagItems() {
        if (mTags != null && mTags.size() > 0) {
            if (mTagItems == null) {
                mTagItems = new ArrayList();
            }
            mTagItems.clear();

            for (Object obj : mTags) {

                if (obj instanceof Mission.MissionTag) {
                    Mission.MissionTag tag = (Mission.MissionTag) obj;

                    Map user = new HashMap();

                    user.put(mTagItemKeys[0], tag.tag);
                    user.put("cling_select_key", isTagChecked(tag));

                    mTagItems.add(user);
                }
            }
        }
    }

    /**
     * Checks object equality first, then falls back to an id match; a null draft tag list or an
     * empty one means unchecked.
     */
    private boolean isTagChecked(Mission.MissionTag tag) {
        boolean isChecked = false;

        if (mDraft.tags != null && mDraft.tags.size() > 0) {
            isChecked = mDraft.tags.contains(tag);
            if (!isChecked) {
                if (tag != null && tag.id > 0) {
                    Mission.MissionTag chkedTag = findTagById(tag.id);
                    isChecked = chkedTag != null;
                }
            }
        }
        return isChecked;
    }

    /**
     * Copies the draft into the form. Title and description are written only when set, so text the
     * user typed is not cleared while they are still null. Tags are joined with commas, e.g. "run"
     * and "swim" give "run,swim".
     */
    private void refreshSelectionSummary() {
        if (mDraft != null) {
            if (mDraft.title != null) {
                EditText textView = (EditText) findViewById(R.id.et_check_name);
                textView.setText(mDraft.title);
            }

            TextView tagView = (TextView) findViewById(R.id.tv_check_tag);
            StringBuilder tagBuilder = new StringBuilder();
            if (mDraft.tags != null && mDraft.tags.size() > 0) {
                for (int i = 0; i < mDraft.tags.size(); ++i) {
                    String tagTitle = ((Mission.MissionTag) mDraft.tags.get(i)).tag;
                    if (tagTitle != null) {
                        tagBuilder.append(tagTitle);
                        if (i < mDraft.tags.size() - 1) {
                            tagBuilder.append(",");
                        }
                    }
                }
            }
            tagView.setText(tagBuilder.toString());

            if (mDraft.intro != null) {
                EditText textView = (EditText) findViewById(R.id.et_check_description);
                textView.setText(mDraft.intro);
            }

            RelativeLayout atImageLayout = (RelativeLayout) findViewById(R.id.fl_sel_im);
            View atDivider = findViewById(R.id.tv_sel_im_divider);
            if (mDraft.users != null && mDraft.users.size() > 0) {
                // Number of 40dp avatars that fit across the screen less 100dp, using integer
                // division. Example: 720px wide at density 2 gives (720 - 200) / 80 = 6.
                int avatarSize = DisplayUtils.dipToPx(40);
                int maxCount = (DisplayUtils.getDisplayMetrics().widthPixels - DisplayUtils.dipToPx(100)) / avatarSize;
                ImageLoader.displayImageListWithView(atImageLayout,
                        mDraft.users,
                        imageRequester,
                        this,
                        mNetworkResponse,
                        maxCount,
                        mDraft.users.size(),
                        atDivider);
            } else {
                // With no friends selected, the avatar row is emptied and its divider hidden.
                atImageLayout.removeAllViews();
                atDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the tag panel only when tags exist. Pull-to-load is switched off once the loaded count
     * reaches the total; e.g. with a total of 120, loading stays on after page 1 (100) and stops
     * after page 2 (120).
     */
    private void refreshTagList() {
        if (mTags != null && mTags.size() > 0) {
            setupTagListView();
            if (mTagTotal > 0 && (mTags == null || mTags.size() >= mTagTotal)) {
                listView.setPullLoadEnable(false);
            }
            updateTagAdapter();
            setTagSelectionVisible(true, true);
        }
    }

    /**
     * Shares the draft's user list as friendCandidates and preselects it in the panel.
     * Pull-to-load is switched off once all friends reported by totalcount are loaded.
     */
    private void showFriendList() {
        if (mFriends != null && mFriends.size() > 0) {
            ensureAtView();
            friendCandidates = mDraft.users;

            if (mFriendTotal > 0 && (mFriends == null || mFriends.size() >= mFriendTotal)) {
                listView.setPullLoadEnable(false);
            }

            String buttonTitle = getResources().getString(R.string.fragment_check_create_select_friend);
            atSomeOneView.setFriendData(
                    mFriends,
                    buttonTitle);

            atSomeOneView.setSelectedUserList(mDraft.users);

            setAtPanelVisible(true, true);
        } else {
            showToast(R.string.error_no_friends);
        }
    }

    @Override
    protected void onResultOk1002(Intent data) {
        Uri mSelectImageUri = data.getData();

        mImagePath = FileConstants.tempFacePath;
        cropImage(mSelectImageUri, FileConstants.tempFaceUri, 1000, 1000);

    }

    @Override
    protected void onResultOk1003(Intent data) {
        handleGalleryResult(data);
    }

    @Override
    protected void onResultOk1000Data(Intent data) {

        mImagePath = FileConstants.tempFacePath;
        Uri inputUri = FileConstants.tempFaceUri;
        if(VersionUtil.needsFileProvider()) {
            inputUri = FileProvider.getUriForFile(
                    CreateCheckActivity.this,
                    getApplicationInfo().packageName + ".fileprovider"
                    , new File(mImagePath).getAbsoluteFile());
        }
        cropImage(inputUri, inputUri, 1000, 1000);

    }

    @Override
    protected void onResultOk1001(Intent data) {
        handleCameraResult(data, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.equals(findViewById(R.id.iv_check_pic))) {
            menu.add(Menu.NONE, MENU_CAMERA, Menu.NONE, getString(R.string.image_upload_take_photo));
            menu.add(Menu.NONE, MENU_GALLERY, Menu.NONE, getString(R.string.image_upload_select_photo));
            menu.add(Menu.NONE, MENU_PHOTO_DELETE, Menu.NONE, getString(R.string.delete_photo));
        }

        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CAMERA) {
            checkCameraPermission();
        } else if (item.getItemId() == MENU_GALLERY) {
            checkStoragePermission();

        } else if (item.getItemId() == MENU_PHOTO_DELETE) {
            mPhotoView.setImageBitmap(null);
            mDraft.cover = null;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Routes every reply by URL prefix. An upload reply stores a non-empty returned data field as
     * the cover. Friend and tag replies stop the list spinners and are parsed on the delivering
     * thread; the UI update and the page increment then run on the UI thread. The friend page
     * advances only if the friend panel is visible when the reply arrives. A mission-add reply
     * closes the screen with an OK result.
     */
    public ResponseListener mNetworkResponse = new ResponseListener() {


        @Override
        public boolean onResponse(ServerRequest request, final HashMap map) {
            if (request.url.startsWith(ImageUploader.getServerUrl())) {
                dismissProgressAsync();
                String data = extractDataField(map, false);
                if (data != null && data.length() > 0) {
                    LogUtil.debug(TAG, "url is " + data);
                    mDraft.cover = data;
                }

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/both?")) {
                dismissProgressAsync();
                stopLoadMore();
                stopRefresh();
                handleFriendResponse(map);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
                            showFriendList();
                            mFriendPage++;
                        }
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/tags?")) {
                dismissProgressAsync();
                stopLoadMore();
                stopRefresh();
                handleTagResponse(map);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTagList();
                        mTagPage++;
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/add?")) {
                dismissProgressAsync();
                showToast(R.string.toast_mission_added_successfully);
                finishWithOk();
            }
            // Every reply is reported as handled, whichever URL it came from.
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, final Object data) {
            final String path = request.url;
            createImageView(path, data);
        }

        @Override
        public void onResponse(ServerRequest request, String data) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse resp) {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object data) {
            showErrorMessage(data);
        }

    };


    /**
     * Builds the rows, then creates the adapter only once; later calls just notify it, which works
     * because buildTagItems refills the same mTagItems list.
     */
    private void updateTagAdapter() {
        if (listView != null) {
            buildTagItems();
            if (mTagItems != null && mTagItems.size() > 0) {
                if (mTagAdapter == null) {
                    mTagAdapter = new SelectableSimpleAdapter(this,
                            mTagItems, R.layout.activity_social_tag_select_item, mTagItemKeys, mTagItemIds);

                    mTagAdapter.setSelectInterceptor(mTagCheckListener);
                    mTagAdapter.SetSelectedIndex(R.id.iv_sel_submit);

                    listView.setAdapter(mTagAdapter);
                } else {
                    mTagAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Requests the current mFriendPage; without a networkRequester nothing is sent.
     */
    private void loadFriendPage() {
        if (networkRequester != null) {
            networkRequester.requestFriendListNoGroup(mFriendPage, PAGE_SIZE, mNetworkResponse);

        }
    }

    /**
     * Requests the current mTagPage; without a networkRequester nothing is sent.
     */
    private void loadTagPage() {
        if (networkRequester != null) {
            networkRequester.requestMyCheckTagList(mTagPage, PAGE_SIZE, mNetworkResponse);
        }
    }

    /**
     * The raw page-1 response is cached under a TAG-based key so the next onCreate can show tags
     * before the network answers.
     */
    private void saveTagCache(Map urlsMap) {
        saveCache(TAG + "_CheckTagList", urlsMap);
    }

    private Map loadTagCache() {
        return getCachedMap(TAG + "_CheckTagList");
    }

    /**
     * Stored separately from the tag cache under its own TAG-based key.
     */
    private void saveFriendCache(Map urlsMap) {
        saveCache(TAG + "_FriendList", urlsMap);
    }

    private Map loadFriendCache() {
        return getCachedMap(TAG + "_FriendList");
    }

    /**
     * A null response is ignored. On page 1 the whole response is cached, the total is read and
     * existing friends are cleared; the "follows" entries of every page are then appended as
     * UserProfile objects.
     */
    private void handleFriendResponse(Map response) {
        if (response != null) {
            Map data = (Map) response.get("data");

            if (mFriendPage <= 1) {
                saveFriendCache(response);
                if (data != null) {
                    mFriendTotal = DisplayUtils.getInt(data, "totalcount");
                }

                if (mFriends != null) {
                    mFriends.clear();
                }
            }

            if (data != null) {
                ArrayList<Map> friends = DisplayUtils.getArrayList(data, "follows");
                for (Map user : friends) {
                    UserProfile item = new UserProfile(user);
                    if (mFriends == null) {
                        mFriends = new ArrayList<>();
                    }
                    mFriends.add(item);
                }
            }
        }
    }

    /**
     * Mirrors handleFriendResponse for tags: on page 1 it caches the response, reads the total and
     * clears the list, then it appends each "tags" entry as a MissionTag.
     */
    private void handleTagResponse(Map response) {
        if (response != null) {
            Map data = (Map) response.get("data");

            if (mTagPage <= 1) {
                saveTagCache(response);
                if (data != null) {
                    mTagTotal = DisplayUtils.getInt(data, "totalcount");
                }

                if (mTags != null) {
                    mTags.clear();
                }
            }

            if (data != null) {
                ArrayList<Map> tags = DisplayUtils.getArrayList(data, "tags");


                for (Map obj : tags) {
                    Mission.MissionTag tag = new Mission.MissionTag(obj);
                    if (mTags == null) {
                        mTags = new ArrayList<>();
                    }

                    mTags.add(tag);
                }
            }
        }
    }
    /**
     * Path of the temp image that a crop writes to; handleCameraResult decodes the file there and
     * then deletes it.
     */
    String mImagePath = null;

    /**
     * Request code 0 makes onRequestPermissionsResult resume the capture once the user grants the
     * camera permission.
     */
    private void checkCameraPermission() {
        String permission = Manifest.permission.CAMERA;
        if (!PermissionUtil.hasPermission(this, permission)) {
            PermissionUtil.requestPermission(this, permission, 0);
        } else {
            LogUtil.debug(TAG, "camera clicked");
            captureImageToFile();
        }
    }

    /**
     * Asks for READ_MEDIA_IMAGES where VersionUtil.needsMediaPermission() holds, otherwise for
     * WRITE_EXTERNAL_STORAGE, under request code 1002.
     */
    private void checkStoragePermission() {

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (VersionUtil.needsMediaPermission())
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        if (!PermissionUtil.hasPermission(this, permission)) {
            LogUtil.debug(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermission(this, permission, 1002);
        } else {
            LogUtil.debug(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            pickImageFromGallery();
        }
    }

    /**
     * Only the first requested permission is inspected. Code 0 (camera) captures once storage is
     * available, or asks for storage under 1001 and captures when that is granted. Code 1002 opens
     * the gallery once the version-specific permission is held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        LogUtil.debug(TAG, "permission is " + permissions[0]);
        String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if(VersionUtil.needsMediaPermission())  WRITE_EXTERNAL_STORAGE =  Manifest.permission.READ_MEDIA_IMAGES;
        if (requestCode == 0 && permissions[0].contains("CAMERA")) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
                LogUtil.debug(TAG, "onRequestPermissionsResult CAMERA donothing");
            } else {
                if(VersionUtil.needsMediaPermission() || PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    captureImageToFile();
                } else {
                    PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1001);
                }
            }
        } else if (requestCode == 1001 && permissions[0].contains("WRITE_EXTERNAL_STORAGE")) {
            if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                captureImageToFile();
            }
        }else if (requestCode == 1002 &&
                (permissions[0].contains("WRITE_EXTERNAL_STORAGE")
                        || permissions[0].contains("READ_MEDIA_IMAGES"))) {
            if (PermissionUtil.hasPermission(this, WRITE_EXTERNAL_STORAGE)) {
                pickImageFromGallery();
            }
        }
    }

    /**
     * Decodes the full file, shows it and uploads it only if decoding succeeded. The temp file is
     * deleted in every case, so a later camera result must write a new one.
     */
    private void handleCameraResult(Intent data, boolean isFullSize) {

        if (mImagePath != null && mImagePath.length() > 0) {
            File file = new File(mImagePath);
            Bitmap upLoadImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            showPhoto(upLoadImage);

            if (upLoadImage != null && networkRequester != null) {
                showDefaultProgress();
                networkRequester.uploadImage(upLoadImage, 2, mNetworkResponse);
            }
            //delete image from internal filesystem
            file.delete();
        }
    }

    /**
     * A null stream returns with nothing changed, and a missing file is only logged. The stream is
     * closed right after decoding; the bitmap is then scaled, rotated to its recorded orientation,
     * shown and uploaded.
     */
    private void handleGalleryResult(Intent data) {
        Uri originalUri = data.getData();
        final ContentResolver cr = this.getContentResolver();
        InputStream inputstream = null;
        try
        {
            inputstream = cr.openInputStream(originalUri);
            if (inputstream == null) {
                return;
            }

            Bitmap bitmap = null;


            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, halving memory for large gallery
            // images.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            bitmap = BitmapFactory.decodeStream(inputstream, null, opts);

            try
            {
                inputstream.close();
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
            }

            if (bitmap != null)
            {
                Bitmap newBitmap = DisplayUtils.scaleBitmap(bitmap);
                int angle = ImageLoader.getImageOrientation(originalUri, cr);
                Bitmap rotatedBitmap = ImageLoader.rotateBitmap(newBitmap, angle);

                showPhoto(rotatedBitmap);

                if (networkRequester != null) {
                    showDefaultProgress();
                    networkRequester.uploadImage(rotatedBitmap, 2, mNetworkResponse);
                }

                // Intermediates are recycled only when they are not the bitmap now being shown and
                // uploaded, since scaling or rotating may return the same instance.
                if (bitmap != rotatedBitmap) {
                    bitmap.recycle();
                }

                if (newBitmap != rotatedBitmap) {
                    newBitmap.recycle();
                }
            }
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Center crop fills the photo frame whatever the image's aspect ratio.
     */
    private void showPhoto(Bitmap bmp) {
        mPhotoView.setScaleType(ScaleType.CENTER_CROP);
        mPhotoView.setImageBitmap(bmp);
    }

    /**
     * Validates in order title, cover, description and tags, and only the first failure is
     * toasted. The cover is set only after an upload reply arrives. The tag check fails only for a
     * list emptied by deselection; a null list, meaning no tag was ever toggled, passes.
     */
    private void submitCheck() {
        if (networkRequester != null) {
            boolean shouldReturn = false;
            int promt = -1;
            EditText textView = (EditText) findViewById(R.id.et_check_name);
            mDraft.title = textView.getText().toString();


            if (mDraft.title == null || mDraft.title.length() <= 0) {
                //throw Toast prompt and return;
                promt = R.string.activity_social_check_create_need_special;
                shouldReturn = true;
            } else if (mDraft.cover == null) {
                //throw Toast prompt and return;
                promt = R.string.activity_social_check_create_need_photo;
                shouldReturn = true;
            } else {
                textView = (EditText) findViewById(R.id.et_check_description);
                mDraft.intro = textView.getText().toString();

                if (mDraft.intro != null && mDraft.intro.length() <= 0) {
                    //throw Toast prompt and return;
                    promt = R.string.activity_social_check_create_need_description;
                    shouldReturn = true;
                } else {
                    if (mDraft.tags != null && mDraft.tags.size() <= 0) {
                        //throw Toast prompt and return;
                        promt = R.string.activity_social_check_create_need_tag;
                        shouldReturn = true;
                    }
                }
            }

            if (shouldReturn) {
                showToast(promt);
                return;
            }

            showDefaultProgress();
            networkRequester.createMission(mDraft, mNetworkResponse);
        }
    }

    /**
     * navBar is used right after super.onCreate, so it must already be assigned by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.trace(TAG);

        needsNetwork = true;

        navBar.setNavTitle(R.string.share_record_social_tools_check_title);

        mDraft = new Mission();

        mPhotoView = (RecyclingImageView) findViewById(R.id.iv_check_pic);

        registerForContextMenu(mPhotoView);
        mPhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        findViewById(R.id.fl_check_create_select_friend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The friend panel opens only when friends were already loaded from cache or by
                // onResume.
                if (mFriends != null && mFriends.size() > 0) {
                    showFriendList();
                } else {
                    showToast(R.string.error_no_friends);
                }
            }
        });


        findViewById(R.id.rl_check_tag).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows already-loaded tags at once, then reloads page 1; that reply calls
                // refreshTagList again with fresh data.
                if (mTags != null && mTags.size() > 0) {
                    refreshTagList();
                }
                mTagPage = 1;
                loadTagPage();
            }
        });


        View btn = findViewById(R.id.btn_check_add);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCheck();
            }
        });

        // The page counters are still 1, so the cached maps are handled as page-1 replies: they
        // set the totals and are written back to the cache.
        handleFriendResponse(loadFriendCache());
        handleTagResponse(loadTagCache());
        refreshSelectionSummary();
    }

    @Override
    public void onDestroy() {

        // Pairs with registerForContextMenu in onCreate.
        unregisterForContextMenu(mPhotoView);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFriends == null || mFriends.size() <= 0 || DisplayUtils.needsReload()) {
            loadFriendPage();
        }
    }

    @Override
    protected void onLoadMore(boolean isDown) {
        if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
            loadFriendPage();
        } else if (mTagSelectionView != null && mTagSelectionView.getVisibility() == View.VISIBLE) {
            loadTagPage();
        }
    }

    @Override
    protected void onRefresh() {
        if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
            mFriendPage = 1;
            loadFriendPage();
        } else if (mTagSelectionView != null && mTagSelectionView.getVisibility() == View.VISIBLE) {
            mTagPage = 1;
            loadTagPage();
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_social_check_create);
    }
}
