/*
 * Shows a short or a long screenshot of a workout and lets the user save the selected one to the
 * gallery or pass it to ActivityRegistrar.shareImage. Both images are read from the DeviceState
 * singleton: avatarBitmap for the short tab and thumbnailBitmap for the long tab. The
 * isShortSelected flag decides the tab colours, which preview card is visible, which bitmap is
 * saved and which is shared. The long image is halved in size before sharing. refreshTabs shows
 * the bottom share bar only on the long tab, and once the user scrolls down it stays hidden. Both
 * DeviceState bitmaps are recycled when the activity is destroyed.
 */
package com.tortavia.cling.map;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.util.DeviceState;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import share.ActivityRegistrar;

/**
 * 运动分享：在短截图与长截图之间切换，可保存到相册或分享
 */
public class SportDetailShareActivity extends ClingFinalBaseActivity {
    private static final String TAG = SportDetailShareActivity.class.getSimpleName();
    //短截图
    private RelativeLayout shortTabLayout;
    private TextView shortTabText;
    private View shortTabIndicator;

    //长截图
    private RelativeLayout longTabLayout;
    private TextView longTabText;
    private View longTabIndicator;

    //截图显示区域
    private ImageView shortPreviewImage;
    private ImageView longPreviewImage;

    private CardView shortPreviewCard;
    private CardView longPreviewCard;

    private ScrollView scrollView;
    //保存按钮，分享朋友圈，分享好友开关
    private RelativeLayout bottomBar;
    private RelativeLayout saveButton;
    private RelativeLayout shareFriendsButton;
    private RelativeLayout shareChatButton;

    /**
     * Static, so the value is shared by all instances of this activity; initNavBar resets it
     * before reading the extra.
     */
    private static boolean fromTrailReport;

    /**
     * Half-size copy made by getShareBitmap on the long tab only, recycled by the share methods
     * after shareImage returns.
     */
    private Bitmap scaledBitmap;
    //默认显示短截图
    private boolean isShortSelected = true;

    /**
     * Set by the scroll listener and never cleared, so refreshTabs keeps the bar hidden for the
     * rest of this activity's life.
     */
    private boolean isBottomBarHidden = false;

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131493057);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.cling_navigationbar);
        // Reset first because the field is static and would otherwise keep the previous instance's
        // value when this intent has no extras.
        fromTrailReport = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromTrailReport = extras.getBoolean("fromTrailReport", false);
        }
        // Opened from a trail report the title comes from a string resource; otherwise a fixed
        // Chinese title is used.
        if(fromTrailReport){
            navBar.setNavTitle(getResources().getString(2131825674));
        }else {
            navBar.setNavTitle("运动分享");
        }

    }

    @Override
    protected void onRefresh() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        // Views must be found before bindListeners attaches click and scroll listeners to them.
        bindViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The DeviceState fields are only recycled here, not cleared, so they still reference the
        // recycled bitmaps afterwards.
        Bitmap avatar = DeviceState.getInstance().avatarBitmap;
        if (avatar != null) {
            avatar.recycle();
        }

        Bitmap thumbnail = DeviceState.getInstance().thumbnailBitmap;
        if (thumbnail != null) {
            thumbnail.recycle();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void bindViews() {
        shortTabLayout = (RelativeLayout) findViewById(R.id.share_rl_tab_short);
        shortTabText = (TextView) findViewById(R.id.share_tv_tab_short);
        shortTabIndicator = findViewById(R.id.share_view_underline_short);

        longTabLayout = (RelativeLayout) findViewById(R.id.share_rl_tab_long);
        longTabText = (TextView) findViewById(R.id.share_tv_tab_long);
        longTabIndicator = findViewById(R.id.share_view_underline_long);

        shortPreviewImage = (ImageView) findViewById(R.id.share_iv_preview_short);
        longPreviewImage = (ImageView) findViewById(R.id.share_iv_preview_long);

        shortPreviewCard = (CardView) findViewById(R.id.card_preview_short);
        longPreviewCard = (CardView) findViewById(R.id.card_preview_long);


        scrollView = (ScrollView) findViewById(R.id.share_scroll_view);
        bottomBar = (RelativeLayout) findViewById(R.id.share_rl_share_bar);

        saveButton = (RelativeLayout) findViewById(R.id.share_btn_save);
        shareFriendsButton = (RelativeLayout) findViewById(R.id.share_btn_friends);
        shareChatButton = (RelativeLayout) findViewById(R.id.share_btn_chat);

    }

    private void bindListeners() {
        // Both tabs share one listener that does not check which tab was tapped.
        shortTabLayout.setOnClickListener(this.tabClickListener);
        longTabLayout.setOnClickListener(this.tabClickListener);

        saveButton.setOnClickListener(this.buttonClickListener);
        shareFriendsButton.setOnClickListener(this.buttonClickListener);
        shareChatButton.setOnClickListener(this.buttonClickListener);

        //监听scrollview 滑动事件
        scrollView.setOnScrollChangeListener(this.scrollChangeListener);

        // Matches the default isShortSelected value of true; the initial card and bar visibility
        // come from the layout.
        showShortPreview();
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.share_btn_save:
                    saveImage();
                    break;
                case R.id.share_btn_friends:
                    shareToFriends();
                    break;
                case R.id.share_btn_chat:
                    shareToChat();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any tap on either tab flips the flag, so tapping the tab already shown also switches
            // to the other one; both calls below then read the new value.
            isShortSelected = !isShortSelected;
            updateTabColors();
            refreshTabs();
        }
    };

    /**
     * The selected tab uses one colour for both text and underline; the other tab uses separate
     * colours for its text and its underline.
     */
    private void updateTabColors() {
        if (isShortSelected) {

            shortTabText.setTextColor(getResources().getColor(2131100235));
            shortTabIndicator.setBackgroundColor(getResources().getColor(2131100235));

            longTabText.setTextColor(getResources().getColor(2131099752));
            longTabIndicator.setBackgroundColor(getResources().getColor(2131100224));
        } else {

            shortTabText.setTextColor(getResources().getColor(2131099752));
            shortTabIndicator.setBackgroundColor(getResources().getColor(2131100224));

            longTabText.setTextColor(getResources().getColor(2131100235));
            longTabIndicator.setBackgroundColor(getResources().getColor(2131100235));
        }
    }

    private void refreshTabs() {

        if (isShortSelected) {

            shortPreviewCard.setVisibility(View.VISIBLE);
            longPreviewCard.setVisibility(View.GONE);

            showShortPreview();

            // The share bar is always hidden on the short tab, whatever isBottomBarHidden holds.
            bottomBar.setVisibility(View.GONE);

        } else {

            shortPreviewCard.setVisibility(View.GONE);
            longPreviewCard.setVisibility(View.VISIBLE);

            showLongPreview();

            // On the long tab the bar returns only if the user has not yet scrolled down.
            if (!isBottomBarHidden) {
                bottomBar.setVisibility(View.VISIBLE);

            }

        }
    }

    private void showShortPreview() {
        // When the bitmap is missing only a log line is written and the ImageView keeps whatever
        // it showed before.
        if (DeviceState.getInstance().avatarBitmap != null) {
            shortPreviewImage.setImageBitmap(DeviceState.getInstance().avatarBitmap);
        } else {
            LogUtil.logInfo(TAG, "ClingData.getInstance().CloudShortScreenBMP==null");
        }
    }

    private void showLongPreview() {

        if (DeviceState.getInstance().thumbnailBitmap != null) {
            longPreviewImage.setImageBitmap(DeviceState.getInstance().thumbnailBitmap);
        } else {
            
            LogUtil.logInfo(TAG, "ClingData.getInstance().CloudLongScreenBMP==null");
        }
    }

    private View.OnScrollChangeListener scrollChangeListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View view, int scrollX, int y, int oldScrollX, int oldScrollY) {

            // A positive difference means the content moved down, e.g. oldScrollY 100 and y 140
            // gives 40 and hides the bar; scrolling back up never shows it again.
            if(y-oldScrollY>0){
                //hide bar
                bottomBar.setVisibility(View.GONE);
                isBottomBarHidden=true;
            }

        }
    };


    // 分享给朋友
    private void shareToFriends() {

        LogUtil.logInfo(TAG, "shareImgToFriends is in");
        // Null when the selected DeviceState bitmap is missing, in which case nothing is shared.
        Bitmap bitmap = getShareBitmap();
        if (null == bitmap) {
            return;
        }

        // The second argument is 1 here and 0 in shareToChat.
        ActivityRegistrar.shareImage(bitmap, 1);
        // Only the long tab made a scaled copy; on the short tab the bitmap is the DeviceState one
        // and must not be recycled here.
        if (!isShortSelected) {
            if(scaledBitmap!=null) {
                scaledBitmap.recycle();
            }
        }
    }

    // 分享到聊天
    private void shareToChat() {

        LogUtil.logInfo(TAG, "shareImgToChat is in");
        Bitmap shareBitmap = getShareBitmap();
        if (null == shareBitmap) {
            return;
        }

        ActivityRegistrar.shareImage(shareBitmap, 0);
        if (!isShortSelected) {
            if(scaledBitmap!=null) {
                scaledBitmap.recycle();
            }
        }
    }

    /**
     * Saves the full-size bitmap of the selected tab, not the halved share copy, as a PNG under
     * DCIM/Screenshots.
     */
    private void saveImage() {
        LogUtil.logInfo(TAG, "saveImage is in");

        Bitmap bitmap;
        if (isShortSelected) {
            bitmap = DeviceState.getInstance().avatarBitmap;
        } else {
            bitmap = DeviceState.getInstance().thumbnailBitmap;
        }

        if (bitmap != null) {
            OutputStream fos = null;
            try {
                // With null the name is just the current time in milliseconds as digits.
                String name = buildFileName(null);

                // On Android Q and later, MediaStore.insert returns a content Uri to write to; if
                // it returns null, fos stays null and nothing is written.
                if (VersionUtil.isAndroidQOrAbove()) {
                    LogUtil.logInfo(TAG,"saveImage using content resolver");
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    // The display name has no extension here; the file type is given by the
                    // image/png MIME type.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Screenshots");
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (imageUri != null) {
                        fos = resolver.openOutputStream(imageUri);
                    }
                } else {

                    // On older versions the file is written directly; File.mkdir creates only the
                    // last folder, so the DCIM folder must already exist.
                    String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Screenshots";
                    LogUtil.logInfo(TAG, "saveImage to " + dirPath);

                    File dir = new File(dirPath);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // This branch appends ".png" itself, unlike the MediaStore branch.
                    File file = new File(dirPath, name + ".png");
                    fos = new FileOutputStream(file);

                    LogUtil.logInfo(TAG, "saveImage to file: " + file);
                }
                LogUtil.logInfo(TAG, "saveImage to fos: " + fos);
                // A null stream skips the write and the toast without any message to the user.
                if (fos != null) {
                    //设置截屏的格式
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    // An IOException from opening, writing, flushing or closing goes to the catch
                    // block, which only prints the stack trace, so no toast is shown.
                    fos.flush();
                    fos.close();

                    LogUtil.logInfo(TAG, "saveImage finished");

                    showToast(2131822527);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LogUtil.logInfo(TAG, "saveImage exits");
    }

    /**
     * Without a prefix it returns the current millisecond time as text; otherwise it appends that
     * time to the prefix with no separator, e.g. "run" becomes "run" followed by the digits.
     */
    static String buildFileName(String name) {
        if (name == null) {
            name = String.valueOf(System.currentTimeMillis());
        } else {
            name += System.currentTimeMillis();
        }
        return name;
    }

    /**
     * The short tab returns the DeviceState bitmap itself; it may be null.
     */
    Bitmap getShareBitmap() {
        Bitmap bitmap = null;
        if (isShortSelected) {
            bitmap = DeviceState.getInstance().avatarBitmap;
        } else {
            bitmap = DeviceState.getInstance().thumbnailBitmap;
            if (bitmap == null) {
                return null;
            }

            int h = bitmap.getHeight();
            int w = bitmap.getWidth();

            // Integer division halves each side, e.g. 1081x4001 becomes 540x2000; the new filtered
            // bitmap is kept in scaledBitmap so the caller can recycle it.
            h = h / 2;
            w = w / 2;

            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            scaledBitmap = bitmap;
        }
        return bitmap;
    }

}
