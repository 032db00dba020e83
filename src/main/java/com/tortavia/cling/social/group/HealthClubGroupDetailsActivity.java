/*
 * Shows and edits one social group, picked by an integer id from the launching intent. The screen
 * first draws whatever SocialGroupTable holds for that id, then asks the server for details. Each
 * reply is parsed into groupInfo, and the server values are also kept in the original* fields.
 * Text watchers, switches and pickers write changes into groupInfo. The nav bar's right button
 * then sends only the fields that differ from those originals. One ResponseListener routes every
 * reply by URL prefix, and the nested receiver turns step-goal alarms into a toast and a
 * notification.
 */
package com.tortavia.cling.social.group;

import app.model.ArticleBundle;
import app.model.FriendListData;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.model2.HealthRecord;
import app.model2.UserProfile;

import app.social.SocialGroupTable;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

import app.util2.AlarmScheduler;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.ItemSourceImpl;

import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SocialAtSomeOneView;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HealthClubGroupDetailsActivity extends ClingFinalBaseActivity {
    /**
     * Extras key under which the caller passes the int group id; onCreate reads it with
     * Bundle.getInt, so a missing key leaves groupId at 0.
     */
    public static final String BUNDLE_KEY_GROUP_DETAIL_GROUP_ID = "BUNDLE_KEY_GROUP_DETAIL_GROUP_ID";
    private static final String TAG = "HealthClubGroupDetailsActivity";
    /**
     * Extra set to true in the result Intent by finishWithClose after the group is quit, deleted
     * or reported gone by the server.
     */
    public static final String STRING_CLOSE_PRE_ACTIVITY = "Close_Pre_Activity";
    private EditText nameEdit;
    private EditText noticeEdit;
    private EditText nickNameEdit;
    private RelativeLayout inviteLayout;
    private RelativeLayout memberLayout;
    private TextView statusText;
    private TextView levelText;
    private TextView memberCountText;
    private TextView actionButton;
    private RecyclingImageView backgroundImage;
    private RelativeLayout goalLayout;
    private TextView descriptionText;
    private TextView scoreText;
    private ClingSwitchButton stepGoalSwitch;
    private ClingSwitchButton alwaysOnTopSwitch;
    /**
     * Set once a group/edit reply arrives; the group/info reply that the edit branch requests then
     * sees it and finishes the screen.
     */
    private boolean editSucceeded = false;
    /**
     * Set in handleCameraResult so the next onResume skips its server refresh once; onResume
     * clears it again at its end.
     */
    private boolean pickingImage = false;
    private String[] levelNames;
    /**
     * Context menu item ids; onCreateContextMenu adds them and onContextItemSelected compares item
     * ids against them.
     */
    private final int optionCamera = 0;
    private final int optionAlbum = 1;
    private final int optionDelete = 2;
    private RecyclingImageView avatarImage;
    private RelativeLayout memberAvatarRowOne;
    private RelativeLayout memberAvatarRowTwo;
    private int memberCount;
    private int groupId = 0;
    /**
     * Snapshot of server values taken in parseGroupInfo; submitGroupEdit compares groupInfo
     * against these to decide which fields to send, and -1 or null here means nothing has been
     * parsed yet.
     */
    private String originalGroupName = null;
    private String originalAvatar = null;
    private String originalNotice = null;
    private int originalLevel = -1;
    private String originalNickName = null;
    private int ownerId = 0;
    private boolean isAdmin = false;
    private int originalStepGoal = -1;
    private String originalDescription = null;
    /**
     * Working copy the UI reads and writes; onCreate sets a blank instance, the table may replace
     * it, and each group/info reply replaces it again.
     */
    private FriendListData groupInfo;
    /**
     * Members shown in the two avatar rows; parseGroupInfo replaces it only with a non-empty list,
     * so an empty server list keeps the previous members.
     */
    private ArrayList memberList = new ArrayList<>();
    private View popupView = null;
    private PopupWindow levelPopup = null;
    private WheelView levelWheel = null;
    /**
     * Friend total from the first page's "totalcount"; stays -1 until a page-1 reply is parsed and
     * is compared against friendList.size() to decide whether more pages exist.
     */
    private int totalCount = -1;
    /**
     * One-based page of the friend list to request next; onRefresh resets it to 1 and onLoadMore
     * advances it.
     */
    private int pageNumber = 1;
    private final int pageSize = 50;
    private ArrayList friendList = null;
    /**
     * Set when the invite row is tapped before any friends are loaded, so the follow/both reply
     * opens the picker once and then clears it.
     */
    private boolean openFriendListOnLoad = false;
    private ArrayList selectedFriendIds = new ArrayList();
    private ImageView avatarEditIcon = null;
    private ImageView inviteIcon = null;
    private ImageView addMemberIcon = null;
    private ImageView deleteMemberIcon = null;
    private ImageView moreIcon = null;
    /**
     * Makes the first onResume fetch group details even when cached members exist.
     */
    private boolean firstResume = true;
    /**
     * File path the camera branch of handleCameraResult decodes from and then deletes; set before
     * each crop is started.
     */
    String mstrImageCropDstPath = null;

    /**
     * Looks up one of the wheels inside the inflated popup; the generic findViewById return lets
     * the result be assigned to WheelView without a cast.
     */
    private WheelView findWheelView(View parent, int id) {
        LogUtil.logInfo(TAG, "getwheel is in");
        return parent.findViewById(id);
    }

    /**
     * Copies groupInfo into the views and sets up editing rights; refreshViews calls it on each
     * resume and after each group/info reply. The level label indexes the social_level_options
     * array directly with groupInfo.level, so level 2 shows the third entry.
     */
    private void bindGroupInfo() {
        if (groupInfo != null) {
            nameEdit.setText(groupInfo.groupName);
            if (groupInfo.notice != null && groupInfo.notice.length() > 0) {
                noticeEdit.setText(groupInfo.notice);
            }
            nickNameEdit.setText(groupInfo.nickName);
            levelNames = getResources().getStringArray(R.array.social_level_options);
            if (levelText != null) {
                levelText.setText(levelNames[groupInfo.level]);
            }
            memberCountText.setText(String.valueOf(groupInfo.joinCount));
            if (groupInfo.groupAvatar != null) {
                loadImageCached(avatarImage, groupInfo.groupAvatar, mdsResponseCallback, true, true);
            }
            // The background image is loaded from the nickName field as its source, the same value
            // shown in the nickname box.
            if (groupInfo.nickName != null) {
                loadImageCached(backgroundImage, groupInfo.nickName, mdsResponseCallback, true, true);
            }
            if (groupInfo.goalAlarmTime != null && groupInfo.goalAlarmTime.length() > 0) {
                descriptionText.setText(getString(R.string.social_group_goal_description) + groupInfo.goalAlarmTime);
            }
            // A step goal of 0 or more is shown after the recent_steps label; a negative value
            // leaves the label as it was.
            if (groupInfo.stepGoal >= 0) {
                SpannableStringBuilder stepGoalText = ClingCommonUtil.formatSpannableString(String.valueOf(groupInfo.stepGoal), 12, Color.GRAY);
                scoreText.setText(getString(R.string.recent_steps) + stepGoalText);
            }
            stepGoalSwitch.setSwitchState(groupInfo.isStepGoalOn);
            alwaysOnTopSwitch.setSwitchState(groupInfo.alwaysOnTop);
            // Editing rights depend on whether the current user id equals the creator id; for
            // anyone else the edit icons are hidden, the goal row is disabled, and the name and
            // notice boxes hide their cursor and get editTouchListener.
            int i = DeviceState.getInstance().getUserId();
            if (groupInfo.createrId != i) {
                statusText.setText(groupInfo.createrName);
                actionButton.setText(getResources().getString(R.string.quit_group_button));
                addMemberIcon.setVisibility(View.GONE);
                avatarEditIcon.setVisibility(View.GONE);
                deleteMemberIcon.setVisibility(View.GONE);
                inviteIcon.setVisibility(View.GONE);
                moreIcon.setVisibility(View.GONE);
                goalLayout.setEnabled(false);
                nameEdit.setCursorVisible(false);
                nameEdit.setOnTouchListener(editTouchListener);
                noticeEdit.setCursorVisible(false);
                noticeEdit.setOnTouchListener(editTouchListener);
            } else {
                statusText.setText(getResources().getString(R.string.user_level_admin));
                actionButton.setText(getResources().getString(R.string.delete_group_button));
                addMemberIcon.setVisibility(View.VISIBLE);
                avatarEditIcon.setVisibility(View.VISIBLE);
                deleteMemberIcon.setVisibility(View.VISIBLE);
                inviteIcon.setVisibility(View.VISIBLE);
                moreIcon.setVisibility(View.VISIBLE);
                goalLayout.setEnabled(true);
                nameEdit.setCursorVisible(true);
                nameEdit.setEnabled(true);
                // Each call of bindGroupInfo on the creator path adds one more watcher to this
                // box; every watcher copies the final text into groupInfo.groupName, so the submit
                // step reads the latest text.
                nameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        groupInfo.groupName = editable.toString();
                    }
                });
                noticeEdit.setCursorVisible(true);
                noticeEdit.setEnabled(true);
                // Mirrors the notice box into groupInfo.notice on each edit; an empty box stores
                // an empty string, which submitGroupEdit sends if the original notice was
                // non-empty.
                noticeEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        groupInfo.notice = editable.toString();
                    }
                });

                // Tapping the avatar hides all three keyboards before opening the context menu
                // registered here, so the menu is not covered by the soft keyboard.
                registerForContextMenu(avatarImage);
                avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nameEdit);
                        ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, noticeEdit);
                        ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nickNameEdit);
                        HealthClubGroupDetailsActivity.this.openContextMenu(v);
                    }
                });

                // When the level setting is hidden, findViews leaves levelText null, so the wheel
                // that writes to it is not wired at all and the icon is hidden.
                if(DisplayUtils.isLevelSettingHidden()){
                    inviteIcon.setVisibility(View.GONE);
                }else {
                    inviteIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nameEdit);
                            ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, noticeEdit);
                            ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nickNameEdit);
                            // showLevelPopup must run before the lookups below because it inflates
                            // a fresh popupView on each tap. The shared layout holds three wheels,
                            // and only the level wheel is made visible.
                            showLevelPopup();
                            WheelView wva_change = findWheelView(popupView, R.id.time_change);
                            WheelView wva_change_half = findWheelView(popupView, R.id.time_change_half);
                            levelWheel = findWheelView(popupView, R.id.levelWheel);
                            wva_change.setVisibility(View.GONE);
                            levelWheel.setVisibility(View.VISIBLE);
                            wva_change_half.setVisibility(View.GONE);
                            LogUtil.logInfo(TAG, "centerlastsetValue is "+groupInfo.level);
                            showLevelWheel(levelNames ,levelNames[groupInfo.level]);
                        }
                    });
                }

            }
        }
        // Opens the member list screen; when groupId is 0 or less the bundle is sent empty,
        // without the id or the admin flag.
        memberLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle extras = new Bundle();
                if (groupId > 0) {
                    extras.putInt("com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_ID", groupId);
                    extras.putBoolean("com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_IsAdmin", isAdmin);
                }
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nameEdit);
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, noticeEdit);
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nickNameEdit);
                openActivityWithBundle(HealthClubGroupMemberActivity.class, extras);
            }
        });
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nameEdit);
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, noticeEdit);
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nickNameEdit);
                // Friends already loaded open the picker at once; otherwise the flag makes the
                // follow/both branch open it when the first page arrives.
                if(friendList!=null&&friendList.size()>0)
                    showFriendList();
                else {
                    openFriendListOnLoad = true;
                    requestFriendList();
                }
            }
        });
        // One button serves both roles; showQuitDialog chooses the delete or quit wording from the
        // same creator check used above.
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nameEdit);
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, noticeEdit);
                ClingCommonUtil.hideKeyboard(HealthClubGroupDetailsActivity.this, nickNameEdit);
                showQuitDialog();
            }
        });

        // Nick name
        nickNameEdit.setCursorVisible(true);
        // Unlike the name and notice, the nickname stays editable for every user, creator or not.
        nickNameEdit.setEnabled(true);
        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                groupInfo.nickName = editable.toString();
            }
        });
    }

    /**
     * The camera item starts the camera permission chain and the album item the storage chain; the
     * delete item has no branch here and only reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == optionCamera) {
            requestCameraPermission();
        } else if (item.getItemId() == optionAlbum) {
            requestStoragePermission();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reads the last friend-list reply stored by cacheFriendList; the key has no group id, so
     * every group's detail screen shares one cached reply.
     */
    private Map loadFriendListCache() {
        return getCachedMap(TAG + "_FriendList");
    }

    /**
     * Builds UserProfile objects from data.follows. On page 1 the page replaces friendList; on
     * later pages it is appended. With totalcount 120 and pages of 50, the list holds 50, then
     * 100, then 120. A reply with no follows leaves friendList unchanged, and totalcount is read
     * only on page 1.
     */
    private void parseFriendList(Map response) {
        if (response != null) {
            ArrayList pageFriends = null;
            ArrayList follows = null;
            Iterator iterator;
            Map data = DisplayUtils.getMap(response, "data");
            if (data != null) {
                if (pageNumber == 1) {
                    totalCount = DisplayUtils.reqIntegerValue(data, "totalcount");
                }
                follows = DisplayUtils.getArrayList(data, "follows");
            }
            if (follows != null && follows.size() > 0) {
                iterator = follows.iterator();
                while (iterator.hasNext()) {
                    UserProfile itemObj = new UserProfile((Map) (iterator.next()));
                    if (pageFriends == null) pageFriends = new ArrayList();
                    pageFriends.add(itemObj);
                }
                if (pageNumber <= 1) {
                    friendList = pageFriends;
                } else {
                    if (friendList == null) friendList = new ArrayList();
                    if (friendList != null && pageFriends != null) friendList.addAll(pageFriends);
                }
            }
        }
    }

    /**
     * Replaces groupInfo with the table's stored copy when one exists; with no row, the current
     * object, blank or parsed, stays in place.
     */
    private void loadGroupFromCache() {
        ArticleBundle bundle = SocialGroupTable.getInstance().getGroupById(groupId);
        if (bundle != null)
            groupInfo = bundle.user;
    }

    /**
     * Replaces groupInfo with a new object from the reply's data map and records the originals
     * used for change detection. This must run before the table save in the group/info branch
     * because that save stores the new object.
     */
    private void parseGroupInfo(Map co) {
        if (co != null) {
            Map data = DisplayUtils.getMap(co, "data");
            if (data != null) {
                groupInfo = new FriendListData(data);

                memberCount = groupInfo.joinCount;
                originalGroupName = groupInfo.groupName;
                originalAvatar = groupInfo.groupAvatar;
                ownerId = groupInfo.createrId;
                originalLevel = groupInfo.level;
                originalNotice = groupInfo.notice;
                originalNickName = groupInfo.nickName;
                isAdmin = groupInfo.isAdmin;
                originalStepGoal = groupInfo.stepGoal;
                originalDescription = groupInfo.goalAlarmTime;

                // An empty or missing member list here keeps the old memberList rather than
                // clearing it.
                if (groupInfo.members != null && groupInfo.members.size() > 0)
                    memberList = groupInfo.members;
            }
        }
    }

    /**
     * The creator gets delete wording and others get quit wording. Both confirm through
     * requestExitGroup, which sends the group and creator ids. The reply comes back through the
     * group/quit or group/delete branch of mdsResponseCallback.
     */
    private void showQuitDialog() {
        String message;
        String title;
        int userId = DeviceState.getInstance().getUserId();
        if (groupInfo.createrId == userId) {
            title = getResources().getString(R.string.delete_group_button);
            message = getResources().getString(R.string.group_delete_question);
        } else {
            title = getResources().getString(R.string.quit_group_button);
            message = getResources().getString(R.string.group_exit_question);
        }
        AlertDialog dialog = createAlertDialog(this, 2, title, message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    requestExitGroup();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
            }
        });
        dialog.show();
    }

    /**
     * Cancels this group's alarm first, so turning the goal off or reaching it leaves none
     * pending. It then schedules again only while the goal is on and today's steps fall short.
     * With a goal of 8000, 5000 steps reschedules; 9000 leaves it cancelled.
     */
    private void updateGroupAlarm() {
        AlarmScheduler.cancelAlarm(this, GroupAlarmReceiver.class, groupId);
        HealthRecord todayRecord = DisplayUtils.getHealthRecord(DateUtils.getTodayBeginSeconds());
        if (groupInfo.isStepGoalOn && todayRecord.stepTotal < groupInfo.stepGoal)
            AlarmScheduler.scheduleAlarm(this, GroupAlarmReceiver.class, groupId);
    }

    /**
     * Request code 0 is what onRequestPermissionsResult matches for the camera; with permission
     * already held, capture starts directly.
     */
    private void requestCameraPermission() {
        if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
            PermissionUtil.requestPermissionIfNeeded(this, "android.permission.CAMERA", 0);
        } else {
            LogUtil.logInfo(TAG, "camera clicked");
            captureImageToFile();
        }
    }

    /**
     * Android hands back an empty permissions array when the request is interrupted, hence the
     * early return. Only the first permission is inspected, and grants are re-checked with
     * hasPermission rather than read from grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo(TAG, "permission is " + permissions[0]);
        // Platforms using READ_MEDIA_IMAGES need that for the gallery; older ones use
        // WRITE_EXTERNAL_STORAGE, matching requestStoragePermission.
        String permission = VersionUtil.usesMediaImagesPermission()?"android.permission.READ_MEDIA_IMAGES":"android.permission.WRITE_EXTERNAL_STORAGE";
        if ((requestCode == 0) && (permissions[0].contains("CAMERA"))) {
            if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
                LogUtil.logInfo(TAG, "onRequestPermissionsResult CAMERA donothing");
                return;
            }

            // On older platforms the camera also needs storage, so code 0 chains into a storage
            // request with code 1001, and capture starts only after both are granted.
            if (!VersionUtil.usesMediaImagesPermission() && !PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                PermissionUtil.requestPermissionIfNeeded(this, "android.permission.WRITE_EXTERNAL_STORAGE", 1001);
                return;
            }
            captureImageToFile();
        } else if ((requestCode == 1001) && (permissions[0].contains("WRITE_EXTERNAL_STORAGE"))) {
            if (!PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                return;
            }
            captureImageToFile();
        } else if ((requestCode == 1002) && ((permissions[0].contains("WRITE_EXTERNAL_STORAGE")) || (permissions[0].contains("READ_MEDIA_IMAGES")))) {
            if (!PermissionUtil.hasPermission(this, permission)) return;
            pickImageFromGallery();
        }
    }

    /**
     * Gallery path: asks for the platform's image permission with code 1002, or opens the gallery
     * at once when it is already granted.
     */
    private void requestStoragePermission() {
        String permission = VersionUtil.usesMediaImagesPermission()?"android.permission.READ_MEDIA_IMAGES":"android.permission.WRITE_EXTERNAL_STORAGE";
        if (!PermissionUtil.hasPermission(this, permission)) {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(this, permission, 1002);
        } else {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            pickImageFromGallery();
        }
    }

    /**
     * Result code 1 plus the close flag lets the previous screen close as well, since this group
     * no longer exists for the user.
     */
    private void finishWithClose() {
        Intent intent = new Intent();
        intent.putExtra(STRING_CLOSE_PRE_ACTIVITY, true);
        setResult(1, intent);
        finishWithOk();
    }

    /**
     * Decodes the picked image at 2 bytes per pixel (RGB_565), scales it, rotates it by its
     * orientation, then shows and uploads it. Scaling or rotating may return the same Bitmap
     * instance, so an intermediate is recycled only when it differs from the one shown and
     * uploaded. A missing file is logged and nothing changes.
     */
    private void handleAlbumResult(Intent data) {
        Uri uri = data.getData();
        ContentResolver resolver = getContentResolver();
        try {
            InputStream stream = resolver.openInputStream(uri);
            if (stream == null) return;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                Bitmap resized = DisplayUtils.scaleBitmap(bitmap);
                Bitmap rotated = ImageLoader.rotateBitmap(resized, ImageLoader.getImageOrientation(uri, resolver));
                // The preview appears before the upload finishes; groupInfo.groupAvatar changes
                // only when the upload reply returns a URL.
                showGroupAvatar(rotated);
                if (networkRequester != null) {
                    showDefaultProgress();
                    networkRequester.uploadImage(rotated, 2, mdsResponseCallback);
                }
                if (bitmap != rotated) bitmap.recycle();
                if (resized != rotated) resized.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two sources exist: on FileProvider platforms the temp face file is read through a content
     * URI, elsewhere the crop output at mstrImageCropDstPath is decoded and then deleted. The
     * second parameter is not read. The pickingImage flag keeps the following onResume from
     * fetching details.
     */
    private void handleCameraResult(Intent data, boolean cropped) {
        pickingImage = true;
        if (VersionUtil.needsFileProvider()) {
            String authority = getApplicationInfo().packageName + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(this, authority, new File(FileConstants.tempFacePath).getAbsoluteFile());
            ContentResolver resolver = getContentResolver();
            if (uri == null) {
                LogUtil.logInfo(TAG, "onImageSelected imguri==null");
            }
            try {
                InputStream stream = resolver.openInputStream(uri);
                if (stream == null) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    showGroupAvatar(bitmap);
                    if (networkRequester != null) {
                        showDefaultProgress();
                        networkRequester.uploadImage(bitmap, 2, mdsResponseCallback);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            if (mstrImageCropDstPath != null && mstrImageCropDstPath.length() > 0) {
                LogUtil.logInfo(TAG, "onImageSelected mstrImageCropDstPath is " + mstrImageCropDstPath);
                File file = new File(mstrImageCropDstPath);
                LogUtil.logInfo(TAG, "onImageSelected file.getAbsolutePath() is " + file.getAbsolutePath());
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) {
                    LogUtil.logInfo(TAG, "bitmap==null");
                } else {
                    LogUtil.logInfo(TAG, "bitmap.getByteCount() is "+bitmap.getByteCount());
                    LogUtil.logInfo(TAG, "bitmap.getHeight() is "+bitmap.getHeight());
                    LogUtil.logInfo(TAG, "bitmap.getWidth() is "+bitmap.getWidth());
                }
                // A null bitmap is still passed on, which clears the avatar view; only a decoded
                // bitmap is uploaded.
                showGroupAvatar(bitmap);

                if (bitmap != null) {
                    if (networkRequester != null) {
                        showDefaultProgress();
                        networkRequester.uploadImage(bitmap, 2, mdsResponseCallback);
                    }
                } else {
                    LogUtil.logInfo(TAG, "onImageSelected bitmap ==null");
                }
                // The crop file is deleted even when decoding failed; the FileProvider branch
                // above leaves its file in place.
                file.delete();
            }
        }
    }

    /**
     * Posts to the UI thread because callers may run off it; CENTER_CROP fills the square view and
     * trims the longer side.
     */
    private void showGroupAvatar(Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            public void run() {
                avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatarImage.setImageBitmap(bitmap);
                avatarImage.invalidate();
            }
        });
    }

    /**
     * Re-applies step-goal settings kept in shared preferences under this group's id, which the
     * goal row saves before opening the goal screen. A stored open value of 3 leaves the switch
     * alone; 1 turns it on and any other value off. A time is applied only if non-empty, and a
     * goal only if above 0.
     */
    private void refreshGroupSettings() {
        int switchOn = 1;
        int goalOpen = ClingSharedPreferenceUtil.getInstance().getGroupStepGoalOpen(groupId);
        if (goalOpen != 3) {
            groupInfo.stepGoalOn = goalOpen;
            ClingSwitchButton goalSwitch = stepGoalSwitch;
            if (goalOpen != 1)
                switchOn = 0;
            goalSwitch.setSwitchState(switchOn != 0);
        }

        String goalTime = ClingSharedPreferenceUtil.getInstance().getGroupStepGoalTime(groupId);
        if (goalTime != null && goalTime.length() > 0) {
            groupInfo.goalAlarmTime = goalTime;
            descriptionText.setText(getString(R.string.social_group_goal_description) + groupInfo.goalAlarmTime);
        }

        int goal = ClingSharedPreferenceUtil.getInstance().getGroupStepGoal(groupId);
        if (goal > 0) {
            groupInfo.stepGoal = goal;
            SpannableStringBuilder goalText = ClingCommonUtil.formatSpannableString(String.valueOf(goal), 12, Color.GRAY);
            scoreText.setText(getString(R.string.recent_steps) + goalText);
        }
    }

    /**
     * Asks for the page in pageNumber with 50 items per page; replies arrive in the follow/both
     * branch.
     */
    protected void requestFriendList() {
        if (networkRequester != null)
            networkRequester.requestFriendList(groupId, 0, pageNumber, pageSize, mdsResponseCallback);
    }

    /**
     * The group and creator ids go to one request; the reply's URL decides whether the quit or
     * delete branch handles it.
     */
    private void requestExitGroup() {
        if (networkRequester != null)
            networkRequester.quitOrDeleteGroup(groupId, ownerId, mdsResponseCallback);
    }

    /**
     * Shows up to ten member avatars: indexes 0 to 4 go in row one and 5 to 9 in row two, so 7
     * members fill 5 and 2, and 12 members still show 10. Each view gets id i+1 and is placed
     * right of id i. The (i + 1) >= 1 test holds for every i, so all avatars get the same margins.
     */
    private void showMemberAvatars() {
        ArrayList members;
        RelativeLayout currentLayout;
        memberAvatarRowOne.removeAllViews();
        memberAvatarRowTwo.removeAllViews();
        members = memberList;
        if (members != null && members.size() > 0) {
            for (int i = 0; i < memberList.size() && i <= 9; i++) {
                UserProfile user = (UserProfile) memberList.get(i);
                RecyclingImageView avatarItem = new RecyclingImageView(this);
                avatarItem.setId(i + 1);
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(40.0F), DisplayUtils.dpToPx(40.0F));
                if ((i + 1) >= 1) {
                    rl.addRule(RelativeLayout.RIGHT_OF, i);
                    rl.leftMargin = DisplayUtils.dpToPx(25.0F);
                    rl.topMargin = DisplayUtils.dpToPx(5.0F);
                    rl.bottomMargin = DisplayUtils.dpToPx(5.0F);
                }
                avatarItem.setLayoutParams(rl);
                // Each avatar image comes from the member's signature field.
                loadImageCached(avatarItem, user.signature, mdsResponseCallback, true, true);
                currentLayout = i < 5 ? memberAvatarRowOne : memberAvatarRowTwo;
                currentLayout.addView(avatarItem);
            }
        } else {
            LogUtil.logInfo(TAG, "dddd");
            // With no members known, details are fetched; the group/info reply calls this method
            // again.
            requestGroupInfo();
        }
    }

    private void requestGroupInfo() {
        if (networkRequester != null)
            networkRequester.requestGroupDetails(groupId, mdsResponseCallback);
    }

    /**
     * Stores the wheel's index as the new level and updates the label. The server sees it only
     * when submitGroupEdit finds it differs from originalLevel.
     */
    private View.OnClickListener wheelConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            groupInfo.level = levelWheel.getCurrentItem();
            levelText.setText(levelNames[groupInfo.level]);
            levelPopup.dismiss();
        }
    };

    /**
     * Linear search for an exact string match; a null level or no match gives -1.
     */
    private int indexOfLevel(String[] levels, String level) {
        int i;
        if (level != null) {
            for (i = 0; i < levels.length; i++) {
                if (levels[i].equals(level)) {
                    LogUtil.logInfo(TAG, "strArr member matched");
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Fills the wheel with all level names, shows four rows without wrap-around and centres it on
     * the current level's index. It does nothing until the popup has assigned levelWheel.
     */
    private void showLevelWheel(String[] levels, String level) {
        LogUtil.logInfo(TAG, "centerlastsetValue is " + level);
        if (levelWheel == null) return;
        levelWheel.setAdapter(new ItemSourceImpl(levels));
        levelWheel.setTextsize(DisplayUtils.toTextSize(22.0F));
        levelWheel.setvalueTextsize(DisplayUtils.toTextSize(26.0F));
        levelWheel.setVisibleItems(4);
        int index = indexOfLevel(levels, level);
        levelWheel.setCurrentItem(index);
        levelWheel.setCyclic(false);
    }

    private View.OnClickListener wheelCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            levelPopup.dismiss();
        }
    };


    /**
     * Inflates a new popup on each call and sizes it to 300 dp square, so density 2.0 gives 600 by
     * 600 pixels. It is focusable and ignores outside touches, so only its confirm and cancel
     * buttons close it.
     */
    private void showLevelPopup() {
        popupView = LayoutInflater.from(this)
                .inflate(R.layout.time_popup_wva_birth_half, null);
        levelPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        levelPopup.setHeight((int) (300 * (dm.density)));
        levelPopup.setWidth((int) (300 * (dm.density)));
        Button confirmButton = (Button) popupView
                .findViewById(R.id.tvConfirm);
        Button cancelButton = (Button) popupView
                .findViewById(R.id.tvCancel);
        confirmButton.setOnClickListener(wheelConfirmListener);
        cancelButton.setOnClickListener(wheelCancelListener);

        levelPopup.setOutsideTouchable(false);
        levelPopup.showAtLocation(levelText, Gravity.CENTER, 0, 0);

    }

    /**
     * Handles group goal alarms. The action string is a fixed prefix followed by the group name,
     * and the name after the prefix becomes the toast and notification title. Actions without the
     * prefix are ignored. Every alarm posts with notification id 1, so a newer alert replaces an
     * older one for any group.
     */
    public static class GroupAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String groupName = intent.getAction();

            if (groupName.startsWith("com.tortavia.cling.util.ClingGroupAlarmNotifyUtil.Cling Group Alarm_")) {
                groupName = groupName.replace("com.tortavia.cling.util.ClingGroupAlarmNotifyUtil.Cling Group Alarm_", "");
                if (groupName == null) groupName = "Cling";

                Toast.makeText(context, groupName + context.getString(R.string.cling_group_alram_message), Toast.LENGTH_LONG).show();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The intent launches the app's
                // main entry.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, context.getPackageManager().getLaunchIntentForPackage("com.tortavia.cling"), PendingIntent.FLAG_UPDATE_CURRENT);
                ClingCommonUtil.sendBroadcastFlag(5000);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(groupName).setSmallIcon(R.mipmap.cling_round_launcher).setDefaults(Notification.DEFAULT_ALL).setContentIntent(pendingIntent).setContentText(context.getString(R.string.cling_group_alram_message)).setAutoCancel(true);
                Notification notification = builder.build();
                notificationManager.notify(1, notification);

            }
        }
    }

    /**
     * Only group delete, quit, invite, info and edit requests are checked. If the error body
     * carries either of two status codes, the group id in request.tag is removed from the local
     * table and the screen closes with the close flag. A request with no tag is left alone.
     */
    private void handleNetworkError(ServerRequest request, Object data) {
        if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/delete?") || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/quit?") || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/invite?")|| request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/info?") || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/edit?")) {
            if (data != null) {
                Map map = (Map) DisplayUtils.castObject(data);
                if (map != null) {
                    int statusCode = DisplayUtils.reqIntegerValue(map, "status_code");
                    if (statusCode == 7004 || statusCode == 7024) {
                        Object tagData = request.tag;
                        if (tagData != null) {
                            // request.tag holds the group id as an Integer; unboxing it into int
                            // needs a non-null Integer.
                            int deleteGroupId = (Integer) DisplayUtils.castObject(tagData);
                            SocialGroupTable.getInstance().deleteGroup(deleteGroupId);
                            finishWithClose();
                        }
                    }
                }
            }
        }
    }

    /**
     * Single listener for every request on this screen, including image loads and uploads.
     * Failures show the error and then get the group-removal check. Map replies are routed by URL
     * prefix, and that method returns true whichever branch runs.
     */
    private ResponseListener mdsResponseCallback = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest request, Object data) {
            showErrorMessage(data);
            handleNetworkError(request, data);
        }

        @Override
        public void onResponse(ServerRequest request, String data) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap data) {
            // Upload reply: the returned URL becomes groupInfo.groupAvatar and is shown. It is
            // sent to the server only by the next submit, since it now differs from
            // originalAvatar.
            if (request.url.startsWith(ImageUploader.getServerUrl())) {
                dismissProgressAsync();
                String url = extractDataField(data, false);
                if (url != null && url.length() > 0) {
                    LogUtil.logInfo(TAG, "url is "+url);
                    groupInfo.groupAvatar = url;
                    loadImageCached(avatarImage, url, mdsResponseCallback, false, false);
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/edit?")) {
                LogUtil.logInfo(TAG, "onResponse group/edit map is " + data.toString());
                requestGroupInfo();
                showToast( R.string.edit_group_success);
                editSucceeded = true;
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/info?")) {
                LogUtil.logInfo(TAG, "onResponse group/info map is " + data.toString());
                dismissProgressAsync();
                // The reply is cached, parsed, saved to the table and read back, so groupInfo
                // becomes the table's copy. A missing groupId in the reply is filled from this
                // screen's id before saving. The view refresh then runs on the UI thread.
                cacheGroupDetails(data);
                parseGroupInfo(data);
                SocialGroupTable sourceTable = SocialGroupTable.getInstance();
                if (groupInfo != null) {
                    if (groupInfo.groupId <= 0)
                        groupInfo.groupId = groupId;
                    sourceTable.saveGroupInfo(groupInfo);
                    loadGroupFromCache();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                        showMemberAvatars();
                        refreshGroupSettings();
                        updateGroupAlarm();
                    }
                });
                // finishWithOk is called right after posting the refresh, so an edit round trip
                // ends here.
                if (editSucceeded)
                    finishWithOk();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/both?")) {
                LogUtil.logInfo(TAG, "onResponse group/delete map is " + data.toString());
                dismissProgressAsync();
                stopLoadMore();
                stopRefresh();
                cacheFriendList(data);
                parseFriendList(data);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The list is pushed while the picker panel is visible; a fetch started
                        // from the invite tap opens the panel instead.
                        if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE && friendList != null && friendList.size() > 0)
                            atSomeOneView.setFriendData(friendList, getResources().getString(R.string.health_club_group_details_add_a_member));
                        else if (openFriendListOnLoad) {
                            openFriendListOnLoad = false;
                            showFriendList();
                        }
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/invite?")) {
                LogUtil.logInfo(TAG, "onResponse group/delete map is " + data.toString());
                dismissProgressAsync();
                if (networkRequester != null) {
                    requestGroupInfo();
                    requestFriendList();
                    showToast(R.string.invite_friend_success);
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/quit?")) {
                LogUtil.logInfo(TAG, "onResponse group/delete map is " + data.toString());
                dismissProgressAsync();

                showToast(R.string.quit_group_success);
                Object tagData3 = request.tag;
                if (tagData3 != null) {
                    int deleteGroupId = (Integer) DisplayUtils.castObject(tagData3);
                    SocialGroupTable.getInstance().deleteGroup(deleteGroupId);
                }
                finishWithClose();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/delete?")) {
                LogUtil.logInfo(TAG, "onResponse group/delete map is " + data.toString());
                dismissProgressAsync();
                showToast(R.string.delete_group_success);
                Object tagData4 = request.tag;
                if (tagData4 != null) {
                    int deleteGroupId = (Integer) DisplayUtils.castObject(tagData4);
                    SocialGroupTable.getInstance().deleteGroup(deleteGroupId);
                }
                finishWithClose();
            }
            return true;
        }

        // Downloaded image data goes to createImageView along with its URL.
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object data) {
            createImageView(request.url, data);
        }
    };

    /**
     * Sets the touched box's input type on each touch: TYPE_NULL for non-creators blocks the soft
     * keyboard, plain text for the creator. Returning false lets the normal touch handling
     * continue.
     */
    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final EditText editor = (EditText) v;
            int userId = DeviceState.getInstance().getUserId();
            if (groupInfo.createrId != userId) {
                editor.setInputType(InputType.TYPE_NULL);
            } else {
                editor.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            return false;
        }
    };

    /**
     * Sends the group id, creator id and each text field only when it is non-null and differs from
     * its snapshot, otherwise null. An unchanged level goes as -1. Step-goal state, goal and alarm
     * time are sent every time. With name Runners unchanged and notice changed from null to Sat
     * 7am, only the notice goes as text.
     */
    private void submitGroupEdit() {
        if (networkRequester != null) {
            LogUtil.logInfo(TAG, "mSgm.mstrGroupName is %s,mstrGroupName is %s", groupInfo.groupName, originalGroupName);
            LogUtil.logInfo(TAG, "mSgm.mstrNickName is %s,mstrNickName is %s", groupInfo.nickName, originalNickName);
            String groupName = null;
            String nickName = null;
            if (groupInfo.groupName != null && (!groupInfo.groupName.equals(originalGroupName))) {
                LogUtil.logInfo(TAG, "reqEditGroupInfo GroupName is in");
                groupName = groupInfo.groupName;
            }

            LogUtil.logInfo(TAG, "reqEditGroupInfo GroupAvatar mSgm.mstrGroupAvatar is " + groupInfo.groupAvatar);
            LogUtil.logInfo(TAG, "reqEditGroupInfo GroupAvatar mstrGroupAvatar is " + originalAvatar);

            String avatar = null;
            if (groupInfo.groupAvatar != null && (!groupInfo.groupAvatar.equals(originalAvatar))) {
                LogUtil.logInfo(TAG, "reqEditGroupInfo GroupAvatar is in");
                avatar = groupInfo.groupAvatar;
                LogUtil.logInfo(TAG, "reqEditGroupInfo GroupAvatar strAvater is " + avatar);
            }

            String notice = null;
            if (groupInfo.notice != null && (!groupInfo.notice.equals(originalNotice))) {
                LogUtil.logInfo(TAG, "reqEditGroupInfo GroupNotice is in");
                notice = groupInfo.notice;
            }

            int level = -1;
            if (groupInfo.level != originalLevel) {
                LogUtil.logInfo(TAG, "reqEditGroupInfo GroupLevel is in");
                level = groupInfo.level;
            }

            // Nick name
            if (groupInfo.nickName != null && (!groupInfo.nickName.equals(originalNickName))) {
                LogUtil.logInfo(TAG, "reqEditGroupInfo NickName is in :" + groupInfo.nickName);
                nickName = groupInfo.nickName;
            }

            networkRequester.editGroupInfo(groupId, ownerId, groupName, avatar, notice, level, nickName, groupInfo.stepGoalOn, groupInfo.stepGoal, groupInfo.goalAlarmTime, mdsResponseCallback);
        }
    }

    /**
     * Caches the full info reply under a per-group key; for group 42 the key is
     * HealthClubGroupDetailsActivity42_groupdetails.
     */
    private void cacheGroupDetails(Map response) {
        if (response != null)
            saveCache(TAG + groupId + "_groupdetails", response);
    }

    /**
     * Stores the latest friend page under the shared key that loadFriendListCache reads,
     * overwriting the previous page.
     */
    private void cacheFriendList(Map response) {
        saveCache(TAG + "_FriendList", response);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.topNavigationView);
    }

    @Override
    protected void handleNavBack() {
        super.handleNavBack();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_health_club_group_details);
    }

    /**
     * The nav bar's right text, set in onCreate, is the save action.
     */
    @Override
    protected void onNavText2Clicked() {
        submitGroupEdit();
    }

    /**
     * Only the avatar view gets the camera, album and delete items, all in group 0 and order 0.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.equals(avatarImage)) {
            menu.add(0, optionCamera, 0, getString(R.string.camera));
            menu.add(0, optionAlbum, 0, getString(R.string.album));
            menu.add(0, optionDelete, 0, getString(R.string.option_delete));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Takes the group id from the extras and sets up the nav bar; navBar must be non-null here,
     * and this class assigns it only in initNavBar. Views are found before groupInfo is built. The
     * cached row is then loaded. The group's stored goal, open state and time are reset so the
     * first refreshGroupSettings does not apply values from an earlier visit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                groupId = bundle.getInt(HealthClubGroupDetailsActivity.BUNDLE_KEY_GROUP_DETAIL_GROUP_ID);
            }
        }
        LogUtil.logInfo(TAG, "mnGroupId is %d, mstrGroupName is %s", groupId, originalGroupName);
        navBar.setNavTitle(R.string.group_detail_title);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.in_finish);
        navBar.setNavRightTextColor(-1);

        findViews();
        groupInfo = new FriendListData();
        loadGroupFromCache();
        ClingSharedPreferenceUtil.getInstance().removeGroupStepGoal(groupId);
        ClingSharedPreferenceUtil.getInstance().enableGroupStepGoalOpen(groupId);
        ClingSharedPreferenceUtil.getInstance().removeGroupStepGoalTime(groupId);
    }

    /**
     * Redraws from groupInfo first so cached data shows at once. A server fetch follows when
     * members are missing, a refresh is forced or this is the first resume. The fetch is skipped
     * right after a camera pick so the new preview stays.
     */
    @Override
    public void onResume() {
        LogUtil.logInfo(TAG, "OnResume is in");
        super.onResume();
        refreshViews();
        showMemberAvatars();
        refreshGroupSettings();
        updateGroupAlarm();
        if (networkService != null && !pickingImage) {
            if (memberList == null || memberList.size() <= 0 || DisplayUtils.shouldForceRefresh() || firstResume) {
                requestGroupInfo();
                firstResume = false;
            }
        }
        pickingImage = false;
    }

    /**
     * Binds the views and wires the goal row and switches. levelText is bound only when the level
     * setting is shown and stays null otherwise, which is why bindGroupInfo and refreshViews check
     * it.
     */
    private void findViews() {
        nameEdit = (EditText) findViewById(R.id.string1EditText);
        noticeEdit = (EditText) findViewById(R.id.string3EditText);
        nickNameEdit = (EditText) findViewById(R.id.string2EditText);
        statusText = (TextView) findViewById(R.id.string0TextView2);
        backgroundImage = (RecyclingImageView) findViewById(R.id.backgroundImageView);
        memberCountText = (TextView) findViewById(R.id.numText);
        memberLayout = (RelativeLayout) findViewById(R.id.string4Row);
        avatarImage = (RecyclingImageView) findViewById(R.id.avatarImageView);
        memberAvatarRowOne = (RelativeLayout) findViewById(R.id.avatarRowOne);
        memberAvatarRowTwo = (RelativeLayout) findViewById(R.id.avatarRowTwo);
        memberLayout = (RelativeLayout) findViewById(R.id.string4Row);
        RelativeLayout levelLayout = (RelativeLayout) findViewById(R.id.levelLayout);

        if(!DisplayUtils.isLevelSettingHidden()) {
            levelLayout.setVisibility(View.VISIBLE);
            levelText = (TextView) findViewById(R.id.levelText);
        }else {
            levelLayout.setVisibility(View.GONE);
        }
        inviteLayout = (RelativeLayout) findViewById(R.id.inviteLayout);
        actionButton = (TextView) findViewById(R.id.quitButton);
        goalLayout = (RelativeLayout) findViewById(R.id.string5Row);
        // The goal row saves the current open state, goal and time under this group's id before
        // opening the goal screen; refreshGroupSettings reads them back on return.
        goalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClingSharedPreferenceUtil.getInstance().setGroupStepGoalOpen(groupId, groupInfo.stepGoalOn);
                ClingSharedPreferenceUtil.getInstance().setGroupStepGoal(groupId, groupInfo.stepGoal);
                ClingSharedPreferenceUtil.getInstance().setGroupStepGoalTime(groupId, groupInfo.goalAlarmTime);
                Bundle extras = new Bundle();
                extras.putInt("social_group_id", groupId);
                openActivityWithBundle(HealthClubGroupGoalActivity.class, extras);
            }
        });
        descriptionText = (TextView) findViewById(R.id.string7TextView);
        scoreText = (TextView) findViewById(R.id.string8TextView);
        stepGoalSwitch = (ClingSwitchButton) findViewById(R.id.Switch0);
        // The switch is mirrored into groupInfo.stepGoalOn as 1 or 0 and sent with the next
        // submit.
        stepGoalSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton switchButton, boolean switchOn) {
                stepGoalSwitch.setSwitchState(switchOn);
                groupInfo.stepGoalOn = (switchOn ? 1 : 0);
            }
        });
        alwaysOnTopSwitch = (ClingSwitchButton) findViewById(R.id.Switch1);
        // Unlike the other settings, always-on-top is written to the local table at once, with no
        // server request.
        alwaysOnTopSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton switchButton, boolean switchOn) {
                alwaysOnTopSwitch.setSwitchState(switchOn);
                SocialGroupTable target = SocialGroupTable.getInstance();
                target.setAlwaysOnTop(groupId, switchOn);
                groupInfo.alwaysOnTop = switchOn;
            }
        });
        avatarEditIcon = (ImageView) findViewById(R.id.rightIconImageView1);
        inviteIcon = (ImageView) findViewById(R.id.rightIconImageView2);
        addMemberIcon = (ImageView) findViewById(R.id.rightIconImageView3);
        deleteMemberIcon = (ImageView) findViewById(R.id.rightIconImageView4);
        moreIcon = (ImageView) findViewById(R.id.rightIconImageView5);
    }

    /**
     * Prepares the friend picker: the confirm callback sends invites, and the list allows both
     * pull-to-refresh and pull-to-load, which onRefresh and onLoadMore handle.
     */
    @Override
    protected void ensureAtView() {
        super.ensureAtView();
        atSomeOneView.setOnConfirmClickListener(selectionCallback);
        atSomeOneView.setTitle(R.string.title_activity_health_club_group_sub_invite);
        atSomeOneView.setRightTitleVisible(false);
        listView = atSomeOneView.getRefreshView();
        listView.setXListViewListener(listViewListener);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setLastUpdateTag(TAG + "_groupList");
    }

    /**
     * A gallery pick is cropped to 1000 by 1000 into the temp face file, and its path is recorded
     * for handleCameraResult to decode.
     */
    @Override
    protected void onResultOk1002(Intent data) {
        Uri uri = data.getData();
        mstrImageCropDstPath = FileConstants.tempFacePath;
        cropImage(uri, FileConstants.tempFaceUri, 1000, 1000);
    }

    @Override
    protected void onResultOk1003(Intent data) {
        handleAlbumResult(data);
    }

    /**
     * A camera shot is cropped in place to 1000 by 1000. On FileProvider platforms the content URI
     * is used for both input and output, and mstrImageCropDstPath becomes that URI's path.
     */
    @Override
    protected void onResultOk1000Data(Intent data) {
        String cropPath = FileConstants.tempFacePath;
        mstrImageCropDstPath = cropPath;
        Uri uri = FileConstants.tempFaceUri;
        if (VersionUtil.needsFileProvider()) {
            String authority = getApplicationInfo().packageName + ".fileprovider";
            uri = FileProvider.getUriForFile(this, authority, new File(cropPath).getAbsoluteFile());
            mstrImageCropDstPath = uri.getPath();
        }
        cropImage(uri, uri, 1000, 1000);
    }

    @Override
    protected void onResultOk1001(Intent data) {
        handleCameraResult(data, true);
    }

    /**
     * Loads the next page only when the picker is visible and fewer friends than totalCount are
     * held. A page number of 1 becomes 2 and higher ones add one. With 100 of 120 loaded the next
     * request is page 3. With all 120 loaded, pull-to-load is switched off.
     */
    @Override
    protected void onLoadMore(boolean loadingBot) {
        LogUtil.logInfo(TAG, "onLoadMoreItems is in");
        if (loadingBot && atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
            if (friendList != null && friendList.size() < totalCount) {
                pageNumber = pageNumber > 1 ? pageNumber + 1 : 2;
                requestFriendList();
            } else {
                stopLoadMore();
                listView.setPullLoadEnable(false);
            }
        } else {
            dismissProgressAsync();
            stopLoadMore();
        }
    }

    /**
     * While the picker is visible this reloads from page 1, replacing friendList. Unless a refresh
     * is forced, it does so only while fewer friends than totalCount are held; otherwise
     * pull-to-load is switched off.
     */
    @Override
    protected void onRefresh() {
        if (networkService != null) {
            if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
                if (!DisplayUtils.shouldForceRefresh()) {
                    if (friendList == null || friendList.size() >= totalCount) {
                        stopLoadMore();
                        listView.setPullLoadEnable(false);
                        return;
                    }
                }
                pageNumber = 1;
                requestFriendList();
            } else {
                stopLoadMore();
            }
        }
    }

    /**
     * Hides the picker and sends invites for the chosen users, taking each id from the profile's
     * status field. An empty selection sends nothing and leaves the earlier ids in place.
     */
    private SocialAtSomeOneView.OnConfirmClickListener selectionCallback = new SocialAtSomeOneView.OnConfirmClickListener() {
        @Override
        public void onConfirm() {
            setAtPanelVisible(false, true);
            ArrayList selectedList = atSomeOneView.getSelectedFriendUpmList();
            if (selectedList != null && selectedList.size() > 0) {
                selectedFriendIds.clear();
                Iterator i = selectedList.iterator();
                while (i.hasNext()) {
                    UserProfile userProfile = (UserProfile) (i.next());
                    selectedFriendIds.add(Integer.valueOf(userProfile.status));
                }
                inviteFriends(selectedFriendIds);
                atSomeOneView.notifyAdapterChanged();
            }
        }
    };

    /**
     * Replies come back through the group/invite branch, which refreshes members and friends.
     */
    private void inviteFriends(ArrayList idList) {
        if (networkRequester != null) {
            networkRequester.inviteGroupFriends(groupId, idList, mdsResponseCallback);
        }
    }

    /**
     * Re-parses the cached friend reply using the current pageNumber, then opens the picker only
     * if friends exist. Current group members are preselected. Pull-to-load is switched off once
     * the list already holds totalCount or more.
     */
    private void showFriendList() {
        parseFriendList(loadFriendListCache());
        if (friendList != null && friendList.size() > 0) {
            ensureAtView();
            if (totalCount <= friendList.size())
                listView.setPullLoadEnable(false);
            atSomeOneView.setFriendData(friendList, getResources().getString(R.string.health_club_group_details_add_a_member));
            friendCandidates = (ArrayList) groupInfo.members;
            atSomeOneView.setSelectedUserList((ArrayList) friendCandidates);
            setAtPanelVisible(true, true);
        }
    }

    /**
     * Runs bindGroupInfo and then re-applies fields, skipping empty text; level 0 is not
     * re-applied here. It rebuilds the top avatar row to fit the screen width. For example, if
     * dpToPx(100) is 300 and dpToPx(40) is 120 on a 1080-pixel screen, (1080 - 300) / 120 rounds
     * down to 6 avatars.
     */
    private void refreshViews() {
        bindGroupInfo();
        if (groupInfo != null) {
            if (groupInfo.groupName != null && groupInfo.groupName.length() > 0)
                nameEdit.setText(groupInfo.groupName);
            if (groupInfo.notice != null && groupInfo.notice.length() > 0)
                noticeEdit.setText(groupInfo.notice);
            if (groupInfo.nickName != null && groupInfo.nickName.length() > 0)
                nickNameEdit.setText(groupInfo.nickName);
            if (levelText != null && groupInfo.level > 0)
                levelText.setText(levelNames[groupInfo.level]);
            if (groupInfo.groupAvatar != null) {
                loadImageCached(avatarImage, groupInfo.groupAvatar, mdsResponseCallback, true, true);
            }
            if (groupInfo.nickName != null) {
                loadImageCached(backgroundImage, groupInfo.nickName, mdsResponseCallback, true, true);
            }

            int userId = DeviceState.getInstance().getUserId();
            if (groupInfo.createrId != userId) {
                statusText.setText(groupInfo.createrName);
                actionButton.setText(getResources().getString(R.string.quit_group_button));
            } else {
                statusText.setText(getResources().getString(R.string.user_level_admin));
                actionButton.setText(getResources().getString(R.string.delete_group_button));
            }
            memberCountText.setText(String.valueOf(groupInfo.joinCount));
            RelativeLayout avatarRow = (RelativeLayout) findViewById(R.id.avatarRow);
            final View placeholder = findViewById(R.id.temImageView);
            avatarRow.removeAllViews();

            if (groupInfo.members != null && groupInfo.members.size() > 0) {
                int maxAvatars = (DisplayUtils.getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(100.0F)) / DisplayUtils.dpToPx(40.0F);
                ImageLoader.displayImageListWithView(avatarRow, groupInfo.members, imageRequester,
                        this, mdsResponseCallback, maxAvatars, groupInfo.members.size(), placeholder);
            } else {
                // With no members the placeholder view is hidden, leaving the row empty.
                placeholder.setVisibility(View.GONE);
            }
        }
    }
}
