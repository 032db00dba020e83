/*
 * Runs a one-to-one chat screen: it loads the message dialog with one user page by page, shows it
 * in a timeline list, and sends text or picture messages. Dialog requests, sends and picture
 * uploads all report to one shared response listener, which routes on the request URL. A picture
 * message runs in order: capture or pick, crop, preview on the attach button, upload, then send
 * the text together with the returned picture URL. After any send, the first page is reloaded. The
 * first page is cached per chat user and shown on start before the network is ready.
 */
package com.tortavia.cling.social;

import app.adapter.TimelineAdapter;

import app.model.ChatSession;
import app.model.Conversation;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.VersionUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.FileConstants;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.MsgHistoryDao;

import app.session.SessionRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ImageUploader;
import app.net.ServerRequest;
import app.net.ResponseListener;

public class ChatActivity extends ClingFinalBaseActivity {

    /**
     * Prefixed to the chat user id, this also forms the cache key for the first page and the
     * list's last-update tag, so each user has separate entries.
     */
    private final static String TAG = SocialCenterActivity.class.getSimpleName();
    private EditText inputEditText;
    private RecyclingImageView attachImageView;
    private TimelineAdapter chatAdapter;
    private int chatUserId;// 和该用户聊天
    /**
     * The conversation being shown. Each page loaded is reversed and inserted at the front of the
     * dialog, so later pages sit above earlier ones.
     */
    private Conversation messageBody;
    private String chatUserName;
    private MsgHistoryDao messageHistory;
    private String pictureUrl;
    /**
     * The next page to request; 1 means the first page. The dialog response handler advances it
     * and parseMessageBody reads it.
     */
    private int pageIndex = 1;
    private String photoPath = null;
    /**
     * The cropped photo waiting to be sent. While it is non-null, the send action uploads it
     * before sending the message.
     */
    private Bitmap pendingBitmap = null;
    private boolean isCustomerService = false;
    private boolean forceRefresh = false;
    /**
     * How many rows were inserted at the top by the last parse; refreshListView uses it to restore
     * the scroll position.
     */
    private int newMsgCount = 0;
    /**
     * Handles every request made by this screen. The URL prefix decides whether a response is a
     * dialog page, a finished send, or a finished picture upload.
     */
    private ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest args, Object data) {
            LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", args);

        }

        @Override
        public boolean onResponse(ServerRequest args, HashMap resHashMap) {
            stopRefresh();
            stopLoadMore();
            // Trace of a first load: pageIndex 1 caches the raw response and becomes 2, so
            // parseMessageBody clears the old dialog. A second request for page 2 makes it 3, and
            // its messages are inserted without clearing.
            if (args.url.startsWith(ClingNetWorkService.mServerBaseUrl + "msg/dialog")) {
                finishListLoading();
                if (pageIndex <= 1) {
                    // 对于第一页进行缓存
                    saveCache(TAG + chatUserId, resHashMap);
                    pageIndex = 2;
                } else {
                    pageIndex++;
                }
                parseMessageBody(resHashMap);
                refreshListView();
            } else if (args.url.startsWith(ClingNetWorkService.mServerBaseUrl + "msg/send")) {
                // Reloading the first page after a send brings the sent message into the list.
                onLoadMore(false);
            } else {
                // Both upload endpoints only set pictureUrl and then send the pending input. A
                // response from any other URL is ignored.
                if (args.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/picture/upload")) {
                    parseUploadedPictureUrl(resHashMap);
                } else if (args.url.startsWith(ImageUploader.getServerUrl())) {
                    pictureUrl = getDataText(resHashMap);
                } else {
                    return true;
                }

                sendInput();
            }

            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest args, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest args, String responseString) {

        }

        @Override
        public void onNetworkFailed(ServerRequest args, Object obj) {
            stopRefresh();
            stopLoadMore();
            showErrorMessage(obj);
        }
    };

    /**
     * The storage permission checked depends on the OS version: READ_MEDIA_IMAGES on Android 13
     * and later, WRITE_EXTERNAL_STORAGE before that.
     */
    private void onPickPhoto() {

        String storagePermission;
        if (VersionUtil.isAndroid13OrLater()) {
            storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        if (!PermissionUtil.hasPermission(this, storagePermission)) {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            // Request code 1002 is handled in onRequestPermissionsResult, which calls
            // pickImageFromGallery once the permission is granted.
            PermissionUtil.requestPermissionIfNeeded(this, storagePermission,
                    1002);
        } else {
            // Permission has already been granted
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            pickImageFromGallery();
        }
    }

    private void createAdapter(ArrayList dataList) {
        chatAdapter = new TimelineAdapter(this, dataList);
    }

    /**
     * Wraps the whole dialog as one map under "msgdlg", so the adapter gets a one-element list.
     * Returns null when nothing is loaded, and callers then leave the list untouched.
     */
    private ArrayList buildDialogList() {
        ArrayList dataList = null;
        if (messageBody != null && messageBody.dialog != null) {

            HashMap hashMap = new HashMap();
            hashMap.put("msgdlg", messageBody.dialog);
            dataList = new ArrayList();
            dataList.add(hashMap);
        }
        return dataList;
    }

    /**
     * Requests 15 messages of page pageIndex. Nothing happens until networkRequester is set.
     */
    private void loadMessages() {
        if (networkRequester != null) {
            networkRequester.requestMsgDialog(this.chatUserId, pageIndex, 15,
                    responseCallback);
        }
    }

    private void parseUploadedPictureUrl(Map resMap) {
        Map mDataMap = (Map)resMap.get("data");
        pictureUrl = DisplayUtils.getMapString(mDataMap, "url");
    }

    /**
     * newMsgCount is reset first, so a parse that only replaces a null dialog, or that finds no
     * data, causes no scroll restore.
     */
    private void parseMessageBody(Map resMap) {
        newMsgCount = 0;
        if (resMap != null) {
            Map mDataMap = (Map)resMap.get("data");
            if (mDataMap != null) {
                LogUtil.logInfo(TAG, "page index=%d", pageIndex);
                // A value of 2 or less means the first page, either because the response handler
                // just moved 1 to 2 or because a cache load runs at 1. The first page replaces the
                // list instead of extending it.
                if (pageIndex <= 2) {
                    // clear existing dialog message list
                    if (messageBody != null) {
                        if (messageBody.dialog != null) {
                            messageBody.dialog.clear();
                        }
                    }

                }

                Conversation mbm = new Conversation(mDataMap);
                LogUtil.logInfo(TAG, "mbm=%s", mbm);
                mbm.reverseDialog();
                if (messageBody == null) {
                    LogUtil.logInfo(TAG, "mMsgBody is null");
                    // The first parse adopts the new conversation whole, including its nickname,
                    // which becomes the title.
                    messageBody = mbm;
                    if (messageBody.friendNickname != null) {
                        setNavTitleOnUi(messageBody.friendNickname);
                    }
                } else {
                    if (messageBody.dialog != null) {
                        LogUtil.logInfo(TAG, "marrMsgDlg not null");
                        // Older pages go in at index 0. For example, 15 rows inserted above 15
                        // existing ones give newMsgCount 15.
                        messageBody.dialog.addAll(0, mbm.dialog);
                        newMsgCount = mbm.dialog.size();
                    } else {
                        LogUtil.logInfo(TAG, "marrMsgDlg is null");
                        messageBody.dialog = mbm.dialog;
                    }
                }

                // add intervals
                messageBody.computeIntervals();

                // The chat history store is updated on every parse, including cache loads, so the
                // session entry follows the latest data.
                ChatSession usr = new ChatSession(messageBody);
                messageHistory.addUser(usr);
                LogUtil.logInfo(TAG, "added msg history %s", usr.toString());
                messageHistory.onUpgradeTables();
            }
        }
    }

    /**
     * The cache holds only the raw first-page response stored by the dialog handler. Parsing it at
     * pageIndex 1 keeps the clear-and-replace path.
     */
    private void loadCachedMessages() {
        Map mapData = getCachedMap(TAG + chatUserId);
        if (mapData != null) {
            parseMessageBody(mapData);
        }
    }

    private void showPickedPhoto(Intent data, boolean isCamera) {
        // show the photo on the attach button
        if (photoPath != null && photoPath.length() > 0) {
            File photoFile = new File(photoPath);
            pendingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            if (pendingBitmap != null) {
                attachImageView.setImageBitmap(pendingBitmap);
            }

            photoFile.delete();
        }
    }

    private void resetInput() {
        // Posted to the UI thread because it is reached from network callbacks. It also clears
        // pictureUrl so the next text send carries no stale picture.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputEditText.setText("");
                attachImageView.setImageResource(R.drawable.cling_timedate_weekend);
                pictureUrl = null;
                // The bitmap is recycled only after the attach view has been switched to the
                // placeholder drawable, so the view no longer draws it.
                if (pendingBitmap != null) {
                    if (!pendingBitmap.isRecycled()) {
                        pendingBitmap.recycle();
                    }
                    pendingBitmap = null;
                }
            }
        });
    }

    private void setNavTitleOnUi(final String nickname) {
        if (nickname != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navBar.setNavTitle(nickname);
                }
            });
        }
    }

    private void refreshListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList dataList = buildDialogList();
                if (dataList != null) {
                    // The adapter is created on the first non-empty dialog. Later refreshes only
                    // swap its data.
                    if (chatAdapter == null) {
                        createAdapter(dataList);
                        listView.setAdapter(chatAdapter);
                    } else {

                        chatAdapter.updateData(dataList);
                        if (newMsgCount != 0) {
                            // keep the position after older messages were prepended
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    // Posting delays the selection until the list has taken the
                                    // new data. The offset counts the rows inserted above.
                                    listView.setSelection(newMsgCount + 1);
                                }

                            });
                        }
                    }
                }
            }
        });
    }

    private void sendInput() {
        String sContent = inputEditText.getText().toString();
        // A message goes out when there is non-empty text or an uploaded picture URL; an empty
        // input with no picture sends nothing.
        if (networkRequester != null && (sContent != null && sContent.length() > 0 || pictureUrl != null)) {
            // send msg
            showDefaultProgress();
            networkRequester.sendMessage(chatUserId, inputEditText.getText().toString(), pictureUrl,
                    responseCallback);
            resetInput();
        }
    }

    /**
     * Request code 0 is used for the camera permission; its grant is continued in
     * onRequestPermissionsResult.
     */
    private void onTakePhoto() {

        // 检查拍照权限
        if (!PermissionUtil.hasPermission(this,
                Manifest.permission.CAMERA)) {
            PermissionUtil.requestPermissionIfNeeded(this,
                    Manifest.permission.CAMERA, 0);
        }
        else
        {
            // Take Photos
            LogUtil.logInfo(TAG, "camera clicked");
            captureImageToFile();

        }
    }

    private void uploadPicture() {
        if (networkRequester != null) {
            showProgressMessage(String.format(getString(R.string.cling_uploading_count), 1));
            // Uploads the pending bitmap. Its response arrives in responseCallback, which stores
            // the URL and then calls sendInput.
            networkRequester.uploadImage(pendingBitmap, 2, responseCallback);
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.cling_navbar);
    }

    @Override
    protected void onNavText2Clicked() {
        // The right-hand nav text is enabled only for customer service, and tapping it opens the
        // dialer with a fixed number.
        if (isCustomerService) {
            try {
                ClingCommonUtil.hideKeyboard(this, inputEditText);

                Intent dialIntent = new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:+15555550100"));
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResultOk1002(Intent data) {
        // The gallery pick result is cropped to 1000 by 1000 into the temporary face file, and
        // photoPath points there for the preview step.
        photoPath = FileConstants.tempFacePath;
        Uri photoUri = FileConstants.tempFaceUri;

        cropImage(data.getData(), photoUri, 1000, 1000);
    }

    @Override
    protected void onResultOk1000Data(Intent data) {
        // get the temporary photo file path
        photoPath = FileConstants.tempFacePath;
        Uri photoUri = FileConstants.tempFaceUri;
        // On versions that need it, the temporary file is exposed through this app's FileProvider
        // authority, and the crop both reads and writes that one URI.
        if (VersionUtil.requiresFileProvider()) {
            photoUri = FileProvider.getUriForFile(
                    this,
                    this.getApplicationInfo().packageName + ".fileprovider",
                    new File(photoPath).getAbsoluteFile());
        }
        cropImage(photoUri, photoUri, 1000, 1000);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.cling_chat_activity_layout);
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.cling_chat_listview);
    }

    /**
     * The crop result is read from photoPath, which the capture and gallery handlers set before
     * they started the crop.
     */
    @Override
    protected void onResultOk1001(Intent data) {
        showPickedPhoto(data, false);
    }

    @Override
    protected void onLoadMore(boolean isHeader) {

        // Loading more restarts from the first page, so the dialog is rebuilt, not extended.
        pageIndex = 1;   // reset page index
        loadMessages();
    }

    @Override
    protected void onRefresh() {
        // Refresh asks for the next older page, starting from 2 when only the first page was
        // loaded.
        if (pageIndex <= 1) {
            pageIndex = 2;
        }
        loadMessages();
    }

    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected entered");

        // Runs only while no adapter exists. Cached messages are shown at once, and the network is
        // asked only when forceRefresh is set or DisplayUtils asks for a refresh. forceRefresh is
        // cleared after one use.
        if (chatAdapter == null) {
            if (messageBody != null && messageBody.dialog != null && messageBody.dialog.size() > 0) {
                // load from cache
                refreshListView();

                if (forceRefresh || DisplayUtils.needsRefresh()) {
                    forceRefresh = false;
                } else {
                    return;
                }
            }

            onLoadMore(false);
        }
    }

    @Override
    protected void onPushMessage() {
        SessionRegistry.getInstance();
        LogUtil.logInfo(TAG, "Got push msg. current chat id=%d", chatUserId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        {
            Intent data = getIntent();
            if (data != null) {
                Bundle infoBundle = data.getExtras();
                if (infoBundle != null) {
                    // Extras give the chat partner, the title name, the customer-service mode and
                    // the forced-refresh flag. Missing keys give 0, null and false.
                    chatUserId = infoBundle.getInt("chatuser");

                    chatUserName = infoBundle.getString("chatusername");
                    isCustomerService = infoBundle.getBoolean("customersvc");
                    forceRefresh = infoBundle.getBoolean("chatforcerefresh");
                }
            }
        }
        // A missing id, or the signed-in user's own id, closes the screen.
        if (chatUserId <= 0 || chatUserId == DeviceState.getInstance()
                .getUserId()) {
            // invalid chat user id
            closeActivity();
        }

        // This one user id always turns on customer-service mode, whatever the extra said.
        if (this.chatUserId == 5001668) // 5001668 is customer service userid
        {
            isCustomerService = true;
        }

        // adjust ui elements
        if (chatUserName != null) {
            navBar.setNavTitle(chatUserName);
        }
        if (isCustomerService) {
            navBar.setNavRightText(R.string.cling_customer_service_call);
            navBar.setNavRightTextEnable(true);
            navBar.setNavRightTextColor(Color.WHITE);
        }

        // set timeline listview
        listView.setLastUpdateTag(TAG + chatUserId);
        listView.setHintResid(true);
        listView.setLoadEnabled(true);
        // The list is cleared before the cache is loaded, so only the cache or the network fill
        // it.
        clearListView();

        // set edit text
        inputEditText = (EditText) findViewById(R.id.cling_chat_input_editview);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Send uploads first when a photo is pending, and the upload response then sends
                // the text. Returning false lets the default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (pendingBitmap == null) {
                        sendInput();
                    } else {
                        uploadPicture();
                    }
                }
                return false;
            }
        });

        // set image button
        attachImageView = (RecyclingImageView) findViewById(R.id.cling_chat_input_attach);
        registerForContextMenu(attachImageView);
        // A plain tap on the attach button opens the same camera-or-photo menu as a long press.
        attachImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        messageHistory = MsgHistoryDao.getInstance();
        loadCachedMessages();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 0 is camera and 1 is photo; onContextItemSelected relies on these ids.
        menu.add(0, 0, 0, getString(R.string.cling_camera));
        menu.add(0, 1, 0, getString(R.string.cling_photo));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            onTakePhoto();
        } else if (item.getItemId() == 1) {
            onPickPhoto();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty permissions array ends handling here, so permissions[0] is never read out of
        // range.
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo(TAG, "permission is " + permissions[0]);
        String storagePermission;
        if (VersionUtil.isAndroid13OrLater()) {
            storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        if (requestCode == 0) {
            if (permissions[0].contains("CAMERA")) {
                if (PermissionUtil.hasPermission(this,
                        Manifest.permission.CAMERA)) {

                    // From Android 13 the camera path needs no storage permission, so capture
                    // starts right away.
                    if (VersionUtil.isAndroid13OrLater()) {
                        // Perform your desired action or task.
                       captureImageToFile();
                        return;
                    }

                    if (PermissionUtil.hasPermission(this,
                            storagePermission)) {
                        // Perform your desired action or task.
                        captureImageToFile();
                    } else {
                        // Before Android 13 the camera grant is followed by a storage request
                        // under code 1001, and capture waits for that result.
                        PermissionUtil.requestPermissionIfNeeded(
                                this,
                                storagePermission,
                                1001);
                    }
                } else {
                    // Permission request was denied.
                    LogUtil.logInfo(TAG, "onRequestPermissionsResult CAMERA donothing");
                }
            }
        } else if (requestCode == 1001) {
            // Only WRITE_EXTERNAL_STORAGE is checked here, since code 1001 is requested only on
            // versions before Android 13.
            if (permissions[0].contains("WRITE_EXTERNAL_STORAGE")) {
                if (!PermissionUtil.hasPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
                // Perform your desired action or task.
               captureImageToFile();
            }
        } else if (requestCode == 1002) {
            // Code 1002 comes from onPickPhoto; either storage permission name is accepted, and
            // the gallery opens only once the permission for this version is held.
            if (permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES")) {
                if (PermissionUtil.hasPermission(this,
                        storagePermission)) {
                    // Perform your desired action or task.
                    pickImageFromGallery();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden each time the screen returns to the foreground.
        ClingCommonUtil.hideKeyboard(this, inputEditText);
    }
}
