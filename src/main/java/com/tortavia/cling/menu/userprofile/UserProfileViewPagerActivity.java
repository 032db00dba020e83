/*
 * Runs a seven-page wizard over editingProfile, which is cloned from the shared user profile:
 * nickname and avatar, gender and birthday, height and weight, step and run length, location,
 * profession, then completion. All pages are inflated once into pageViews behind a pager with
 * scrolling turned off. The currentPage field is the cursor, and showPage loads that page's view
 * IDs through setupViewIds before its init method finds and binds widgets. Listeners write
 * straight into editingProfile. The avatar goes from camera or gallery through a crop and an
 * upload, submitUserProfile posts the profile, and responseListener moves the pager on.
 */
package com.tortavia.cling.menu.userprofile;

import app.adapter.LimitedAdapter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.menu.device.DeviceConnectViewPagerV2Activity;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.ItemSourceImpl;
import app.util2.WheelListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ImageUploader;
import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * Fields and methods such as navBar, networkService, networkRequester, openActivity, cropImage and
 * showToast are not declared here, so they come from the ClingFinalBaseActivity superclass.
 */
public class UserProfileViewPagerActivity extends ClingFinalBaseActivity {

    private static final String TAG = "UserProfileViewPagerActivity";
    /**
     * Each page constant is also the index of its layout in ViewsProfilePageResID and of its view
     * in pageViews. Step length (3) comes before location (4), so Next from the step-length page
     * lands on location.
     */
    public static final int ViewPageNickandAvatar = 0x00;
    public static final int ViewPageGenderandBirth = 0x01;
    public static final int ViewPageHeightandWeight = 0x02;
    public static final int ViewPageStepLength = 0x03;
    public static final int ViewPageLocation = 0x04;
    public static final int ViewPageProfession = 0x05;
    public static final int ViewPageSuccess = 0x06;

    /**
     * The seven layouts are inflated in this order, so the array order must stay in step with the
     * page constants above.
     */
    public static final int[] ViewsProfilePageResID = {R.layout.layout_setnickavatar_page,
            R.layout.layout_setbirthday_page,
            R.layout.layout_setheightandweight_page,
            R.layout.layout_setsteplength_page,
            R.layout.layout_setlocation_page,
            R.layout.layout_setprofession_page,
            R.layout.layout_success_page,};

    /**
     * These are the values stored in editingProfile.gender. updateGenderIcons draws only these
     * two, and any other value leaves both icons as they were.
     */
    public static final int GenderMale = 0x00;
    public static final int GenderFemale = 0x01;
    /**
     * initLocationPage defaults to defaultIndexZero, and initProfessionPage adds defaultIndexTwo
     * to itself, which selects index 4 of the industry array.
     */
    private final int defaultIndexZero = 0;//默认值的下标
    private final int defaultIndexOne = 1;
    private final int defaultIndexTwo = 2;
    private Bitmap avatarBitmap = null;
    private boolean pendingFlag = false;
    private String uploadedAvatarUrl = null;
    /**
     * Only the Next and nav-back handlers and the profile-get response change this cursor.
     * showPage reads the field itself rather than its argument.
     */
    private int currentPage;
    private UserProfile originalProfile;
    /**
     * Every wheel, picker and icon listener writes into this object. If the clone in the
     * constructor throws, it stays null. originalProfile is only read here, as the source of that
     * clone.
     */
    private UserProfile editingProfile;
    private List pageViews = null;
    private ClingViewPager viewPager;
    private LimitedAdapter pagerAdapter = null;
    /**
     * Each *ResId field pairs with the widget field below it. setupViewIds fills in the IDs for
     * one page, and that page's init method resolves them against pageViews.get(currentPage). IDs
     * belonging to other pages keep whatever value they last had.
     */
    private int nextButtonResId = 0;
    private Button nextButton = null;
    private int backButtonResId = 0;
    private Button backButton = null;
    private int nicknameEditResId = 0;
    private EditText nicknameEdit = null;
    private int avatarResId = 0;
    private RecyclingImageView avatarImage = null;
    private int cameraIconResId = 0;
    private ImageView cameraIcon = null;
    private int albumIconResId = 0;
    private ImageView albumIcon = null;
    private int maleIconResId = 0;
    private ImageView maleIcon = null;
    private int femaleIconResId = 0;

    private ImageView femaleIcon = null;
    private int birthdayPickerResId = 0;

    private DatePicker birthdayPicker = null;
    private int heightWheelResId = 0;
    private WheelView heightWheel = null;
    private int weightWheelResId = 0;
    private WheelView weightWheel = null;
    private int industryWheelResId = 0;
    private WheelView industryWheel = null;
    private boolean pendingAvatarUpload = false;
    /**
     * This stays 1 only when the intent carries no extras. If extras exist without the
     * "devicetype" key, Bundle.getInt returns 0.
     */
    private int deviceType = 1;

    private WheelView locationWheel = null;
    private WheelView provinceWheel = null;
    private int locationWheelResId = 0;

    private int provinceWheelResId = 0;
    private Button finishButton = null;
    private int finishButtonResId;

    private WheelView stepLengthWheel = null;
    private WheelView runLengthWheel = null;

    private int stepLengthWheelResId = 0;
    private int runLengthWheelResId = 0;
    private boolean initialFlag = true;

    /////////////////////////////////////权限申请相关变量////////////////
    private int permissionNum = 0;  //申请权限序号
    /**
     * permissionNum is the index of the next entry of permissionArr to check. permissionLine is
     * that array's length, fixed in onCreate.
     */
    private int permissionLine = 0; //申请权限需要的数量
    private String[] permissionArr; //所有需要的权限列表

    /////////////////////////////////////权限申请相关方法////////////////
    private void requestNextPermission() {
        // This walks permissionArr starting at permissionNum and requires permissionNum <
        // permissionLine on entry. A missing permission is requested under code 1003 and the
        // cursor moves past it. A granted one is skipped by recursion. Once the cursor reaches
        // permissionLine, the device-connect screen opens. Example with three permissions where
        // only the second is missing: index 0 is skipped, index 1 is requested and the cursor is
        // left at 2. The 1003 result then calls back here, and index 2, if granted, brings the
        // cursor to 3, which opens the screen.
        if (ContextCompat.checkSelfPermission(
                this, permissionArr[permissionNum])
                != PackageManager.PERMISSION_GRANTED) //判断是否已经有该权限
        {
            LogUtil.logInfo(TAG, "PermissionNum ungranted is " + permissionNum);
            LogUtil.logInfo(TAG, "Permission ungranted is " + permissionArr[permissionNum]);
            // The post-increment passes the current permission and advances the cursor in one
            // step. The 1003 result handler relies on the cursor already pointing past the
            // permission it just asked for.
            PermissionUtil.requestPermissionIfNeeded(this,
                    permissionArr[permissionNum++],
                    1003);
        }
        else
        {
            LogUtil.logInfo(TAG, "PermissionNum granted is " + permissionNum);
            permissionNum++;
            if (permissionNum < permissionLine) {
                requestNextPermission();
            }
            else {
                if(ClingCommonUtil.isAlternatePackage()){
                    openActivity(DeviceConnectViewPagerV2Activity.class);
                }else{
                    openActivity(DeviceConnectViewPagerV2Activity.class); //直接进入设备页面
                }
            }
        }
    }

    //请求存储权限
    private void requestStoragePermission(){
        ///要获取WRITE_EXTERNAL_STORAGE权限
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // On Android 13 and later the gallery needs READ_MEDIA_IMAGES instead of the storage-write
        // permission. Both cases share request code 1002, and the 1002 branch of
        // onRequestPermissionsResult makes the same choice again.
        if(VersionUtil.isAndroid13OrLater()){
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        if(!PermissionUtil.hasPermission(this,permission))
        {
            LogUtil.logInfo(TAG,"WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(this,permission, 1002);
        }
        else{
            LogUtil.logInfo(TAG,"WRITE_EXTERNAL_STORAGE is also granted");
            // When the permission is already held, the gallery opens at once. Otherwise
            // pickImageFromGallery runs only from the 1002 permission result.
            pickImageFromGallery();
        }
    }

    /**
     * This sends every editable field in one request. Some server keys differ from the field
     * names: birthday goes as "birthdate", stepLength as "stridelength" and runLength as
     * "runlength". The reply comes back through responseListener. If networkService is null,
     * nothing is sent and the user sees no message. Exceptions are only printed.
     */
    private void submitUserProfile() {
        LogUtil.logInfo(TAG, "editUserProfile() is in");
        String urlMethod = "setUserProfile";
        Map requestRec = new HashMap();

        requestRec.put("avatar", editingProfile.avatar);
        requestRec.put("nickname", editingProfile.nickname);
        requestRec.put("gender", editingProfile.gender);
        requestRec.put("birthdate", editingProfile.birthday);
        requestRec.put("height", editingProfile.height);
        requestRec.put("weight", editingProfile.weight);
        requestRec.put("location", editingProfile.location);
        requestRec.put("province", editingProfile.province);
        requestRec.put("industry", editingProfile.industry);
        requestRec.put("stridelength", editingProfile.stepLength);
        requestRec.put("runlength", editingProfile.runLength);
        LogUtil.logInfo(TAG,
                "editUserProfile mUPMTEMP.mLocation is " + editingProfile.location);

        ServerRequest request = new ServerRequest(urlMethod,
                requestRec,
                responseListener);

        try {
            if (networkService != null) {
                networkService.addRequest(request);
                LogUtil.logInfo(TAG, "editUserProfile() finished");
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    private WheelListener wheelListener = new WheelListener() {

        @Override
        public void onWheelScrollEnd(WheelView view) {
        }

        // Each branch reads the wheel's displayed text back into the matching profile field. The
        // wheels are told apart by equals against the widget fields, so those fields must already
        // hold the current page's views.
        @Override
        public void onWheelChanged(WheelView view) {

            if (view.equals(heightWheel)) {
                String strHeight = heightWheel.getCurrentItemValue();
                // Items are a number followed by the WHEEL_VALUE_CM string, as the init methods
                // build them. For example, 170 plus that suffix splits to "170" and parses to 170.
                // The item must begin with digits or parseInt throws. split treats the unit string
                // as a regular expression.
                String[] strArr = strHeight.split(getString(R.string.WHEEL_VALUE_CM));
                editingProfile.height = Integer.parseInt(strArr[0]);
            }
            else if (view.equals(weightWheel)) {
                String strHeight = weightWheel.getCurrentItemValue();
                String[] strArr = strHeight.split(getString(R.string.WHEEL_VALUE_KG));
                editingProfile.weight = Integer.parseInt(strArr[0]);
            }
            else if (view.equals(stepLengthWheel)) {
                String strHeight = stepLengthWheel.getCurrentItemValue();
                String[] strArr = strHeight.split(getString(R.string.WHEEL_VALUE_CM));
                editingProfile.stepLength = Integer.parseInt(strArr[0]);
            }
            else if (view.equals(runLengthWheel)) {
                String strHeight = runLengthWheel.getCurrentItemValue();
                String[] strArr = strHeight.split(getString(R.string.WHEEL_VALUE_CM));
                editingProfile.runLength = Integer.parseInt(strArr[0]);
            }
            else if (view.equals(industryWheel)) {
                String strIndustry = industryWheel.getCurrentItemValue();
                editingProfile.industry = strIndustry;
            }
            else if (view.equals(locationWheel)) {
                // A new location swaps in that country's province list for six known countries.
                // For those, the entry at index 3 becomes both the selected province and
                // editingProfile.province. For any other location the province wheel is hidden and
                // province is set to the location text itself. initLocationPage shows the province
                // wheel on entry for only two of these countries.
                String[] provinceArr = null;
                String strLocation = locationWheel.getCurrentItemValue();
                editingProfile.location = strLocation;

                if (strLocation.equals(getString(R.string.MF_CHINA))) {
                    provinceArr = getResources().getStringArray(R.array.PROVINCE_ARR_CHINA);
                }
                else if (strLocation.equals(getString(R.string.MF_USA))) {
                    provinceArr = getResources().getStringArray(R.array.PROVINCE_ARR_USA);
                }
                else if (strLocation.equals(getString(R.string.MF_JAPAN))) {
                    provinceArr = getResources().getStringArray(R.array.PROVINCE_ARR_JAPAN);
                }
                else if (strLocation.equals(getString(R.string.MF_HONGKONG))) {
                    provinceArr = getResources().getStringArray(R.array.PROVINCE_ARR_HONGKONG);
                }
                else if (strLocation.equals(getString(R.string.MF_SINGAPORE))) {
                    provinceArr = getResources().getStringArray(R.array.PROVINCE_ARR_SINGAPORE);
                }
                else if (strLocation.equals(getString(R.string.MF_AUSTRALIA))) {
                    provinceArr = getResources().getStringArray(R.array.PROVINCE_ARR_AUSTRALIA);
                }

                String idxProvice = "";
                if (provinceArr != null) {
                    // Each province array must have at least four entries for this fixed index.
                    // setupWheel does not re-attach a listener here; provinceWheel's listener is
                    // set once in initLocationPage.
                    idxProvice = provinceArr[3];
                    setupWheel(provinceWheel, provinceArr, idxProvice);
                    provinceWheel.setVisibility(View.VISIBLE);
                }
                else {
                    provinceWheel.setVisibility(View.GONE);
                    idxProvice = editingProfile.location;
                }

                editingProfile.province = idxProvice;
            }
            else if (view.equals(provinceWheel)) {
                String strProvince = provinceWheel.getCurrentItemValue();
                editingProfile.province = strProvince;
            }

        }
    };

    /**
     * All pages are built up front with no parent, so each page's widgets survive switching pages.
     * The init methods look their views up again every time a page is shown.
     */
    private void inflatePages(List viewlist) {
        viewlist.clear();

        for (int i = 0; i < ViewsProfilePageResID.length; i++) {
            viewlist.add(LayoutInflater.from(this)
                    .inflate(ViewsProfilePageResID[i], null));
        }
    }

    /**
     * The caller must set currentPage before calling, because the pager moves to pageIdx but IDs,
     * title and widget binding all follow currentPage. Every caller here passes currentPage
     * itself. The order matters: setupViewIds must run before the init method that calls
     * findViewById with those IDs.
     */
    private void showPage(int pageIdx) {
        viewPager.setCurrentItem(pageIdx);
        setupViewIds(currentPage);
        switch (currentPage) {

            case ViewPageNickandAvatar:
                navBar.setNavTitle(R.string.TITLE_NICKANDAVATAR_PAGE);
                initNicknameAvatarPage();
                break;
            case ViewPageGenderandBirth:
                navBar.setNavTitle(R.string.TITLE_GENDERANDBIRTH_PAGE);
                initBirthdayPage();
                break;
            case ViewPageHeightandWeight:
                navBar.setNavTitle(R.string.TITLE_HEIGHTANDWEIGHT_PAGE);
                initHeightWeightPage();
                break;
            case ViewPageLocation:
                navBar.setNavTitle(R.string.TITLE_LOCATION_PAGE);
                initLocationPage();
                break;
            case ViewPageProfession:
                navBar.setNavTitle(R.string.TITLE_PROFESSION_PAGE);
                initProfessionPage();
                break;
            case ViewPageStepLength:
                navBar.setNavTitle(R.string.TITLE_STEPLENGTH_PAGE);
                initStepLengthPage();
                break;
            case ViewPageSuccess:
                navBar.setNavTitle(R.string.TITLE_SUCCESS_PAGE);
                initSuccessPage();
                break;
        }

        // The success page has a finish button instead of Next, and setupViewIds does not refresh
        // nextButtonResId for it. The size check keeps the lookup off an index past the last
        // inflated page.
        if (currentPage != ViewPageSuccess && currentPage < pageViews.size()) {
            nextButton = (Button) ((View) pageViews.get(currentPage)).findViewById(nextButtonResId);
            nextButton.setOnClickListener(nextClickListener);
        }

        // The back button is bound on every page, including success, where backButtonResId is that
        // page's prev button. It leaves the wizard through backClickListener rather than stepping
        // one page back.
        if (pageViews != null && currentPage < pageViews.size()) {
            //success页面
            backButton = (Button) ((View) pageViews.get(currentPage)).findViewById(backButtonResId);
            backButton.setOnClickListener(backClickListener);
        }

    }

    /**
     * DatePicker months are 0-based, the same as Calendar, so they pass straight through. For
     * example, (2000, 0, 5) is stored as "2000-01-05". initBirthdayPage passes null as the
     * picker's listener, and the Next handler reads the picker itself.
     */
    private OnDateChangedListener dateChangedListener = new OnDateChangedListener() {

        @Override
        public void onDateChanged(
                DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            Date strDate = cal.getTime();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = sdf.format(strDate);
            editingProfile.birthday = dateString;

        }
    };

    /**
     * This must run after inflatePages, since the adapter takes the pageViews list. With scrolling
     * disabled, only the Next, back and nav-back handlers change pages.
     */
    private void initViewPager() {
        viewPager = (ClingViewPager) findViewById(R.id.id_viewPager);
        viewPager.removeAllViews();
        viewPager.setScrollable(false);
        pagerAdapter = new LimitedAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * Back and Next IDs are collected in locals and copied into the fields only at the end. The
     * success branch therefore sets its own back and finish IDs directly and returns early. An
     * unknown index changes nothing.
     */
    private void setupViewIds(int pageIdx) {
        int backResId = 0;
        int nexResId = 0;
        switch (pageIdx) {
            case ViewPageNickandAvatar:
                //头像
                backResId = R.id.traversalLogin_setRegionPage_backButton;
                nexResId = R.id.traversalLogin_setRegionPage_nextButton;
                avatarResId = R.id.layout_setAvatarPage_avatarImage;
                cameraIconResId = R.id.layout_setAvatarPage_cameraIcon;
                albumIconResId = R.id.layout_setAvatarPage_albumIcon;
                //昵称
                nicknameEditResId = R.id.layout_setnickPage_EditText;
                break;
            case ViewPageGenderandBirth:
                //性别
                maleIconResId = R.id.layout_setBirthdayPage_maleIcon;
                femaleIconResId = R.id.layout_setBirthdayPage_femaleIcon;
                //生日
                birthdayPickerResId = R.id.layout_setBirthdayPage_DatePicker;
                nexResId = R.id.traversalLogin_setBirthday_nextButton;
                backResId = R.id.traversalLogin_setBirthday_backButton;
                break;
            case ViewPageHeightandWeight:
                heightWheelResId = R.id.layout_setheightnweight_height_wheelView;
                weightWheelResId = R.id.layout_setheightnweight_weight_wheelView;
                nexResId = R.id.traversalLogin_setheightnweight_nextButton;
                backResId = R.id.traversalLogin_setheightnweight_backButton;
                break;

            case ViewPageStepLength:
                stepLengthWheelResId = R.id.layout_setsteplength_steplength_wheelView;
                runLengthWheelResId = R.id.layout_setrunlength_steplength_wheelView;
                nexResId = R.id.traversalLogin_setsteplength_nextButton;
                backResId = R.id.traversalLogin_setsteplength_backButton;
                break;

            case ViewPageLocation:
                nexResId = R.id.traversalLogin_setLocation_nextButton;
                backResId = R.id.traversalLogin_setLocation_backButton;
                locationWheelResId = R.id.layout_setlocation_location_wheelView;
                provinceWheelResId = R.id.layout_setlocation_province_wheelView;
                break;
            case ViewPageProfession:
                industryWheelResId = R.id.layout_setprofession_profession_wheelView;
                nexResId = R.id.traversalLogin_setprofession_nextButton;
                backResId = R.id.traversalLogin_setprofession_backButton;
                break;
            case ViewPageSuccess:
                //完成页面没有下一步按钮，保留原来的下一步按钮资源
                backButtonResId = R.id.traversalLogin_completeLogin_prevButton;

                finishButtonResId = R.id.traversalLogin_completeLogin_finishButton;

                return;
            default:
                return;
        }

        nextButtonResId = nexResId;
        backButtonResId = backResId;

    }

    /**
     * The per-wheel settings compare by identity, so the wheel fields must be assigned before this
     * is called. The adapter is set before the current item. indexOfValue gives -1 when strCurrent
     * is not among the items, and that value is passed to setCurrentItem unchanged.
     */
    private void setupWheel(WheelView wheel, String[] content, String strCurrent) {
        wheel.setBackgroud(R.drawable.shape_bg_user_profile_wheel);
        wheel.setLabelColor(getResources().getColor(R.color.LABEL_UNSELECTED_TEXT_COLOR));
        // This opaque white selection colour applies to every wheel. The step-length and
        // run-length wheels then override it.
        wheel.setLabelSelectColor(0xffffffff);
        if (wheel == heightWheel) {
            wheel.setVisibleItems(7);
        }

        if (wheel == weightWheel) {
            wheel.setVisibleItems(7);
        }

        if (wheel == locationWheel || wheel == provinceWheel) {
            wheel.setVisibleItems(5);
        }

        if (wheel == stepLengthWheel) {
            wheel.setVisibleItems(5);
            wheel.setLabelSelectColor(getResources().getColor(R.color.BRIGHT_BLUE));
        }
        if (wheel == runLengthWheel) {
            wheel.setVisibleItems(5);
            wheel.setLabelSelectColor(getResources().getColor(R.color.RUN_COLOR));
        }
        if (wheel == industryWheel) {
            wheel.setVisibleItems(7);
        }
        wheel.setAdapter(new ItemSourceImpl(content));
        wheel.setCurrentItem(indexOfValue(content, strCurrent));
        wheel.setCyclic(false);
    }

    /**
     * Gallery result. The picked image's file path is resolved, and on Android N and later both
     * the source and the destination are wrapped as FileProvider URIs under the package name plus
     * ".fileprovider". Setting cropDstPath here is what lets handleCroppedImage find the cropped
     * file later. The crop is asked for at 1000 by 1000.
     */
    @Override
    protected void onResultOk1002(Intent data) {
        Uri uri = getImageUri(data);
        String strSrcPath = ImageLoader.getImagePathFromUri(this, uri);
        LogUtil.logInfo(TAG, "strSrcPath is " + strSrcPath);
        Uri dstUri = null;
        String strDstPath = FileConstants.tempFacePath;
        if (VersionUtil.isAndroidNOrLater()) {
            File file = new File(strSrcPath).getAbsoluteFile();////把srcPath的地址传给File，对流文件进行操作
            String authority = this.getApplicationInfo().packageName + ".fileprovider";////我们用File临时文件的绝对路径来生成Uri地址
            uri = FileProvider.getUriForFile(this, authority, file);
        }
        strDstPath = cropDstPath = FileConstants.tempFacePath;
        dstUri = FileConstants.tempFaceUri;
        if (VersionUtil.isAndroidNOrLater()) {
            File file = new File(strDstPath).getAbsoluteFile();////把dstPath的地址传给File，对流文件进行操作
            String authority = this.getApplicationInfo().packageName + ".fileprovider";////我们用File临时文件的绝对路径来生成Uri地址
            dstUri = FileProvider.getUriForFile(this, authority, file);
        }
        LogUtil.logInfo(TAG, "on album result srcuri is " + uri.toString());
        LogUtil.logInfo(TAG, "on album result dsturi is " + dstUri.toString());
        cropImage(uri, dstUri, 1000, 1000);
    }

    @Override
    protected void onResultOk1000Data(Intent data) {
        Uri dstUri = null;
        String strDstPath = FileConstants.tempFacePath;
        strDstPath = cropDstPath = FileConstants.tempFacePath;
        dstUri = FileConstants.tempFaceUri;
        if (VersionUtil.isAndroidNOrLater()) {
            File file = new File(strDstPath).getAbsoluteFile();////把dstPath的地址传给File，对流文件进行操作
            String authority = this.getApplicationInfo().packageName + ".fileprovider";////我们用File临时文件的绝对路径来生成Uri地址
            dstUri = FileProvider.getUriForFile(this, authority, file);
        }

        LogUtil.logInfo(TAG, "on camera result dsturi is " + dstUri.toString());
        cropImage(dstUri, dstUri, 1000, 1000);

    }

    @Override
    protected void onResultOk1001(Intent data) {
        handleCroppedImage(data, true);
    }

    /**
     * This is a linear search that returns the index of the first equal element. It returns -1
     * when nothing matches, the array is empty, or str is null. A null element throws. Example:
     * searching {"a","b","b"} for "b" returns 1.
     */
    protected int indexOfValue(String[] stringArray, String str) {
        int index = -1;
        for (int i = 0; i < stringArray.length; i++) {
            String strTemp = stringArray[i];
            if (strTemp.equals(str)) {
                LogUtil.logInfo(TAG, "strArr member matched");
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * The camera permission uses request code 0. Its result handler may also ask for storage
     * before capturing.
     */
    private void checkCameraPermission(){
        if (PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            LogUtil.logInfo(TAG, "camera clicked");
            captureImageToFile();
        } else {
            PermissionUtil.requestPermissionIfNeeded(this, Manifest.permission.CAMERA, 0);
        }
    }

    ///---------------------------------------以下是各页面初始化函数-----------------------------------
    private void updateGenderIcons(int nGender) {
        // Both icons must already be found on the birthday page, because each branch sets both
        // drawables so that exactly one shows as selected.
        switch (nGender) {
            case GenderFemale:

                femaleIcon.setImageResource(R.drawable.setheight_selectedfemale_icon);
                maleIcon.setImageResource(R.drawable.setbirthday_malebtn_icon);
                break;
            case GenderMale:

                femaleIcon.setImageResource(R.drawable.setheight_femalebtn_icon);
                maleIcon.setImageResource(R.drawable.setheight_selectedmale_icon);
                break;
        }
    }

    private OnClickListener genderClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int gender = 0;
            if (v.equals(maleIcon)) {
                gender = GenderMale;
            }
            else if (v.equals(femaleIcon)) {
                gender = GenderFemale;
            }
            else {
                return;
            }

            editingProfile.gender = gender;
            updateGenderIcons(editingProfile.gender);
        }

    };

    /**
     * The picker's maximum is the current time. A missing birthday, or one for which getAge gives
     * 0 or less, is replaced with a fixed default. parseBirthday returns year, month and day with
     * a 1-based month, so one is subtracted for the picker. For example, "1990-06-15" becomes
     * init(1990, 5, 15).
     */
    private void initBirthdayPage() {
        maleIcon = (ImageView) ((View) pageViews.get(currentPage)).findViewById(maleIconResId);
        femaleIcon = (ImageView) ((View) pageViews.get(currentPage)).findViewById(femaleIconResId);
        updateGenderIcons(editingProfile.gender);

        maleIcon.setOnClickListener(genderClickListener);
        femaleIcon.setOnClickListener(genderClickListener);

        birthdayPicker = (DatePicker) ((View) pageViews.get(currentPage)).findViewById(birthdayPickerResId);
        long instance = DateUtils.getNowMillis();
        birthdayPicker.setMaxDate(instance);

        int nAge = DateUtils.getAge(editingProfile.birthday);

        if (editingProfile.birthday == null || nAge <= 0) {
            editingProfile.birthday = "1990-06-15";
        }

        int[] timeParam = DateUtils.parseBirthday(editingProfile.birthday);
        int nYear = timeParam[0];
        int nMonth = timeParam[1] - 1;
        int nDay = timeParam[2];

        birthdayPicker.init(nYear, nMonth, nDay, null);
    }

    /**
     * The avatar is loaded only when it is set and differs from the fixed default-avatar URL that
     * the Next check also rejects. The help dialog opens every time this page is shown, including
     * after navigating back to it.
     */
    private void initNicknameAvatarPage() {
        nicknameEdit = (EditText) ((View) pageViews.get(currentPage)).findViewById(nicknameEditResId);
        nicknameEdit.setText(editingProfile.nickname);
        nicknameEdit.setOnEditorActionListener(editorActionListener);

        avatarImage = (RecyclingImageView) ((View) pageViews.get(currentPage)).findViewById(avatarResId);
        cameraIcon = (ImageView) ((View) pageViews.get(currentPage)).findViewById(cameraIconResId);
        albumIcon = (ImageView) ((View) pageViews.get(currentPage)).findViewById(albumIconResId);

        if (editingProfile.avatar != null && !editingProfile.avatar.equals(
                "http://file.example/pictures/sys/avatar/default/u_default_c_150x150.png")) {
            loadImageCached(avatarImage, editingProfile.avatar, responseListener, true, true);
        }

        showInfoDialog(); //显示消息正文

        avatarImage.setOnClickListener(avatarClickListener);
        cameraIcon.setOnClickListener(avatarClickListener);
        albumIcon.setOnClickListener(avatarClickListener);

    }

    /**
     * The dialog cannot be cancelled, so only tapping tv_guide_finish closes it. The window
     * height, 300 dp converted to pixels, is applied after show().
     */
    private void showInfoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialogview_chart_help, null);
        //这里就是重点了，我们将自定义得View传入其中。
        final AlertDialog dialog = builder.create();
        dialog.setView(v, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.height = DisplayUtils.dpToPx(300.0F);
        window.setAttributes(param);
        TextView bt_weight = (TextView) v.findViewById(R.id.tv_guide_finish);
        bt_weight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A height of 10 or less defaults to 170, and a weight of 0 or less defaults to 62. The value
     * is cast to int before the unit is appended, so 170.6 selects the "170" item. That text must
     * match an entry of HEIGHT_ARR or WEIGHT_ARR for the wheel to preselect it.
     */
    private void initHeightWeightPage() {
        heightWheel = (WheelView) ((View) pageViews.get(currentPage)).findViewById(heightWheelResId);
        weightWheel = (WheelView) ((View) pageViews.get(currentPage)).findViewById(weightWheelResId);

        String[] heightArray = getResources().getStringArray(R.array.HEIGHT_ARR);
        if ((int) editingProfile.height <= 10) {
            editingProfile.height = (float) 170.0;
        }

        String strHeight = String.valueOf((int) editingProfile.height) + getString(R.string.WHEEL_VALUE_CM);
        setupWheel(heightWheel, heightArray, strHeight);
        heightWheel.setWheelListener(wheelListener);

        String[] weightArray = getResources().getStringArray(R.array.WEIGHT_ARR);

        if ((int) editingProfile.weight <= 0) {
            editingProfile.weight = (float) 62.0;
        }

        String strWeight = String.valueOf((int) editingProfile.weight) + getString(R.string.WHEEL_VALUE_KG);
        setupWheel(weightWheel, weightArray, strWeight);
        weightWheel.setWheelListener(wheelListener);
    }

    /**
     * An empty location defaults to the first entry of LOCATION_ARR. The province wheel is then
     * set from the wheel's current item rather than from editingProfile.location. Only the China
     * and USA lists are shown at entry, each defaulting to index 3. The province listener is
     * attached even while that wheel is hidden.
     */
    private void initLocationPage() {
        locationWheel = (WheelView) ((View) pageViews.get(currentPage)).findViewById(locationWheelResId);
        provinceWheel = (WheelView) ((View) pageViews.get(currentPage)).findViewById(provinceWheelResId);

        String[] locationArray = getResources().getStringArray(R.array.LOCATION_ARR);

        if (editingProfile.location == null || editingProfile.location.length() <= 0) {
            editingProfile.location = locationArray[defaultIndexZero];
        }

        LogUtil.logInfo(TAG, "setLocation mUPMTEMP.mLocation is " + editingProfile.location);
        setupWheel(locationWheel, locationArray, editingProfile.location);
        locationWheel.setWheelListener(wheelListener);

        String strLocation = locationWheel.getCurrentItemValue();
        if (strLocation.equals(getString(R.string.MF_CHINA))) {
            String[] provinceArray = getResources().getStringArray(R.array.PROVINCE_ARR_CHINA);
            if (editingProfile.province == null || editingProfile.province.length() <= 0) {
                editingProfile.province = provinceArray[3];
            }
            provinceWheel.setVisibility(View.VISIBLE);
            setupWheel(provinceWheel, provinceArray, editingProfile.province);

        }
        else if (strLocation.equals(getString(R.string.MF_USA))) {
            String[] provinceArray = getResources().getStringArray(R.array.PROVINCE_ARR_USA);
            if (editingProfile.province == null || editingProfile.province.length() <= 0) {
                editingProfile.province = provinceArray[3];
            }
            provinceWheel.setVisibility(View.VISIBLE);
            setupWheel(provinceWheel, provinceArray, editingProfile.province);
        }
        else {
            provinceWheel.setVisibility(View.GONE);
        }

        provinceWheel.setWheelListener(wheelListener);

    }

    /**
     * An empty industry defaults to index 4 of INDUSTRY_ARR, which the array must therefore
     * contain.
     */
    private void initProfessionPage() {
        industryWheel = (WheelView) ((View) pageViews.get(currentPage)).findViewById(industryWheelResId);
        String[] industryArray = getResources().getStringArray(R.array.INDUSTRY_ARR);
        if (editingProfile.industry == null || editingProfile.industry.length() <= 0) {
            editingProfile.industry = industryArray[defaultIndexTwo + defaultIndexTwo];
        }

        setupWheel(industryWheel, industryArray, editingProfile.industry);
        industryWheel.setWheelListener(wheelListener);
    }

    /**
     * A step length of 10 or less defaults to 75, and a run length of 20 or less defaults to 100.
     * Both are shown with the centimetre suffix so that they match the wheel items.
     */
    private void initStepLengthPage() {
        stepLengthWheel = (WheelView) ((View) pageViews.get(currentPage)).findViewById(stepLengthWheelResId);
        runLengthWheel = (WheelView) ((View) pageViews.get(currentPage)).findViewById(runLengthWheelResId);
        String[] stepLengthArray = getResources().getStringArray(R.array.STEPLENGTH_ARR);
        if ((int) editingProfile.stepLength <= 10) {
            editingProfile.stepLength = (float) 75.0;
        }

        String strStepLength =
                String.valueOf((int) editingProfile.stepLength) + getString(R.string.WHEEL_VALUE_CM);
        setupWheel(stepLengthWheel, stepLengthArray, strStepLength);
        stepLengthWheel.setWheelListener(wheelListener);

        String[] runLengthArray = getResources().getStringArray(R.array.RUN_LENGTH_ARR);
        if (editingProfile.runLength <= 20) {
            editingProfile.runLength = 100;
        }

        String strRunLength =
                String.valueOf(editingProfile.runLength) + getString(R.string.WHEEL_VALUE_CM);
        setupWheel(runLengthWheel, runLengthArray, strRunLength);
        runLengthWheel.setWheelListener(wheelListener);
    }

    /**
     * For the alternate package, the page background changes and the success image is hidden. The
     * finish button opens the device-connect screen and leaves this activity open.
     */
    private void initSuccessPage() {

        //特定包：更换背景并隐藏成功图标
        if(ClingCommonUtil.isAlternatePackage()){
            ((View) pageViews.get(currentPage)).setBackground(getResources().getDrawable(R.drawable.bg_common));
            ImageView ivSuc = ((View) pageViews.get(currentPage)).findViewById(R.id.id_btn_successimg);
            ivSuc.setVisibility(View.GONE);
        }
        finishButton = (Button) ((View) pageViews.get(currentPage)).findViewById(finishButtonResId);
        finishButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //打开页面

                if(ClingCommonUtil.isAlternatePackage()){
                    UserProfileViewPagerActivity.this.openActivity(DeviceConnectViewPagerV2Activity.class);

                } else{
                    UserProfileViewPagerActivity.this.openActivity(DeviceConnectViewPagerV2Activity.class);

                }
            }
        });
    }

    @Override
    protected void handleBackKey() {
        if (currentPage > 0) {
            super.handleBackKey();
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.id_navBar);
        if (currentPage == 0) {
            navBar.setNavLeftClickable(false);
            navBar.setNavLeftVisible(false);
        }
    }

    @Override
    protected void handleNavBack() {
        if (currentPage > 0) {
            navBar.setNavLeftClickable(true);

            //------特定包 back 的时候跳到第一页：输入姓名
            if(ClingCommonUtil.isAlternatePackage()){
                currentPage = 0;
            }else {
                currentPage--;
            }

            showPage(currentPage);
        }
        if (currentPage == 0) {
            navBar.setNavLeftClickable(false);
            navBar.setNavLeftVisible(false);
        }
    }

    //输入昵称
    private OnEditorActionListener editorActionListener = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The nickname is copied on any editor action. Returning false keeps the keyboard's
            // default handling. Next copies it again, so it is kept even when no editor action
            // fires.
            editingProfile.nickname = nicknameEdit.getText().toString();
            return false;
        }
    };

    private OnClickListener nextClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Page 0 advances only with an uploaded avatar (not null and not the default URL) and
            // a non-empty nickname. Otherwise a toast is shown and the page stays. The alternate
            // package jumps straight to the success page and submits at once.
            if (currentPage < ViewPageSuccess) {
                if (currentPage == ViewPageNickandAvatar) {
                    if (editingProfile.avatar == null || editingProfile.avatar.equals(
                            "http://file.example/pictures/sys/avatar/default/u_default_c_150x150.png")) {
                        showToast(getString(R.string.TRAVERSAL_REGIST_TEMP_INVALID_AVATAR));
                        return;

                    }
                    else if (nicknameEdit.getText() == null || nicknameEdit.getText().length() <= 0) {
                        showToast(getString(R.string.TRAVERSAL_REGIST_TEMP_INVALID_NICK));
                        return;
                    }
                    else {
                        editingProfile.nickname = nicknameEdit.getText().toString();
                    }

                    navBar.setNavLeftClickable(true);
                    navBar.setNavLeftVisible(true);

                    if(ClingCommonUtil.isAlternatePackage()){

                        currentPage = ViewPageSuccess; //直接进入完成页面
                        submitUserProfile();

                    }else {
                        currentPage++; //正常进入下一页面
                    }

                }
                else if (currentPage == ViewPageGenderandBirth) {
                    // The birthday is read from the picker here because no date-change listener is
                    // attached to it.
                    Calendar instance = Calendar.getInstance();
                    instance.set(birthdayPicker.getYear(),
                            birthdayPicker.getMonth(),
                            birthdayPicker.getDayOfMonth());
                    Date strDate = instance.getTime();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String dateString = sdf.format(strDate);
                    editingProfile.birthday = dateString;

                    navBar.setNavLeftClickable(true);
                    navBar.setNavLeftVisible(true);

                    currentPage++;
                }
                else if (currentPage == ViewPageProfession) {
                    // The profession page only submits and does not advance. The page changes when
                    // responseListener receives the profile-get reply.
                    navBar.setNavLeftClickable(true);
                    navBar.setNavLeftVisible(true);
                    submitUserProfile();
                    return;
                }
                else {
                    navBar.setNavLeftClickable(true);
                    navBar.setNavLeftVisible(true);

                    currentPage++;
                }
                showPage(currentPage);
            }
        }
    };
    private OnClickListener backClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            //判断是否绑定设备
            if (!ClingSharedPreferenceUtil.getInstance()
                    .isAccountBound()) {
                //没有绑定设备，清除首页引导状态
                DisplayUtils.setLaunchStep(0);
            }
            UserProfileViewPagerActivity.this.openActivity(MainCloudHealthActivity.class);
            UserProfileViewPagerActivity.this.closeActivity();
        }
    };

    private OnClickListener avatarClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping the avatar itself does nothing. The camera icon leads to camera capture, and
            // the album icon leads to gallery selection, each after its permission check.
            if (v.equals(avatarImage)) {

            }
            else if (v.equals(cameraIcon)) {
                //检测相机权限
                checkCameraPermission();
            }
            else if (v.equals(albumIcon)) {

                requestStoragePermission();//存储权限


            }

        }

    };



    /**
     * This is set by the gallery and camera result handlers before the crop starts, and read by
     * handleCroppedImage after it finishes.
     */
    String cropDstPath = null;

    /**
     * Nothing happens when cropDstPath is empty. Otherwise the cropped file is decoded, compressed
     * and uploaded with responseListener, and the upload reply sets the avatar. The file is
     * deleted in either case, even when decoding fails. The loading message is shown before
     * networkRequester is checked.
     */
    private void handleCroppedImage(Intent data, boolean bSourceAlbum) {
        LogUtil.logInfo(TAG, "onImageSelected mstrImageCropDstPath is " + cropDstPath);
        File file = null;
        if (cropDstPath != null && cropDstPath.length() > 0) {
            file = new File(cropDstPath);

            Bitmap avatar = BitmapFactory.decodeFile(file.getAbsolutePath());
            //最终上传的图
            if (avatar != null) {
                showProgressMessage(getString(R.string.COMMON_LOADING));
                Bitmap mErrorBitmap = avatar;

                mErrorBitmap = DisplayUtils.compressBitmap(mErrorBitmap);

                if (networkRequester != null) {
                    showDefaultProgress();
                    LogUtil.logInfo(TAG, "uploadImage");

                    networkRequester.uploadImage(mErrorBitmap, 0, responseListener);
                }
            }
            file.delete();
        }
    }

    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onNetworkFailed(ServerRequest request, Object errorCode) {
            showErrorMessage(errorCode);
        }

        @Override
        public void onResponse(ServerRequest request, String result) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap hashResponse) {
            // The progress indicator is dismissed for every structured response, before the URL is
            // checked.
            dismissProgressAsync();

            // Responses are routed by URL prefix: image upload, profile edit, and profile get.
            // Replies matching none of them are still reported as handled.
            if (request.url.startsWith(ImageUploader.getServerUrl())) {
                String strImageID = getDataText(hashResponse);
                // getDataText extracts the uploaded image's address from the reply. It becomes the
                // new avatar, which satisfies the Next check on page 0.
                uploadedAvatarUrl = strImageID;
                if (uploadedAvatarUrl != null) {
                    editingProfile.avatar = uploadedAvatarUrl; //上传的头像地址
                    LogUtil.logInfo(TAG, "mUPMTEMP.mAvatar is " + editingProfile.avatar);
                    loadImage(avatarImage, uploadedAvatarUrl, responseListener);
                }
            }

            else if (request.url.startsWith(networkService.mServerBaseUrl + "user/profile/edit")) {
                Object statusCode = hashResponse.get("status_code");
                // status_code is compared as the string "200". On success, the profile is fetched
                // again for this listener.
                if (statusCode.equals("200")) {
                    refetchUserProfile(responseListener);
                }
            }
            else if (request.url.startsWith(networkService.mServerBaseUrl + "user/profile/get")) {
                // The profile-get reply is what advances past the page that submitted, whether
                // that is profession or, for the alternate package, the nickname page.
                LogUtil.logInfo(TAG, "user/profile/get response is " + hashResponse.toString());
                // Changing the pager and views must happen on the main thread, so the page change
                // is posted there.
                runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        currentPage++;
                        showPage(currentPage);
                    }
                });
            }
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {
            // Only downloads that ImageLoader treats as cacheable avatars are turned into image
            // views.
            if (ImageLoader.isCacheableAvatar(request.url)) {
                LogUtil.logInfo(TAG, "onFileDownloadResponse request.mRequestUrl is " + request.url);
                createImageView(request.url, result);
            }
        }
    };

    /**
     * The X offsets are multiples of the view's own width, and Y stays 0. This one starts two
     * widths to the right and ends in place. The three below slide out to the right, out to the
     * left, and in from the left.
     */
    private final TranslateAnimation slideInFromRightAnim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            2.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f);

    private final TranslateAnimation slideOutToRightAnim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            2.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f);

    private final TranslateAnimation slideOutToLeftAnim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            -2.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f);

    private final TranslateAnimation slideInFromLeftAnim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            -2.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, such as after an interrupted request, is ignored. Only
        // permissions[0] is inspected afterwards.
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo(TAG,"permission is " + permissions[0]);
        // The location chain continues whether or not the permission was granted. The cursor
        // already points past the one just asked for, so a denied permission is not asked again.
        if(requestCode == 1003) //默认的所有权限申请
        {
            if(permissionNum < permissionLine){
                requestNextPermission(); //请求下一个权限
            }else{
                if(ClingCommonUtil.isAlternatePackage()){
                    openActivity(DeviceConnectViewPagerV2Activity.class); //直接进入设备页面
                }else {
                    openActivity(DeviceConnectViewPagerV2Activity.class); //直接进入设备页面
                }

            }
        }
        else
        {
            switch (requestCode)
            {
                // Once the camera is granted, capture starts immediately on Android 13 and later.
                // Earlier versions first need storage write, requested under 1001. A camera denial
                // is only logged.
                case 0:
                    //判断权限中是否有相机权限
                    if(permissions[0].contains("CAMERA")){
                        if(PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)){

                            if(VersionUtil.isAndroid13OrLater()){
                                //打开相机
                                captureImageToFile();
                            }else {
                                //向手机请求存储权限
                                if(!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                    //申请存储权限
                                    PermissionUtil.requestPermissionIfNeeded(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1001);
                                }else {
                                    captureImageToFile();
                                }
                            }

                        }else
                        {
                            LogUtil.logInfo(TAG,"onRequestPermissionsResult CAMERA donothing");
                        }
                    }
                    break;
                case 1001:
                    //判断权限中是否有WRITE_EXTERNAL_STORAGE权限
                    if(permissions[0].contains("WRITE_EXTERNAL_STORAGE")){
                        // A storage grant here opens the camera, because 1001 is requested only
                        // from the camera path.
                        if(PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            //打开相机
                            captureImageToFile();
                        }
                    }
                    break;
                case 1002:
                    //判断权限中是否有WRITE_EXTERNAL_STORAGE权限
                    if(permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES") ){
                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        if(VersionUtil.isAndroid13OrLater()){
                            permission = Manifest.permission.READ_MEDIA_IMAGES;
                        }
                        // The same version check as in requestStoragePermission decides which
                        // permission must now be held before the gallery opens.
                        if(PermissionUtil.hasPermission(this, permission)){
                            //打开相册
                            pickImageFromGallery();
                        }
                    }
                    break;
            }

        }

    }


    @Override
    protected void setActivityContentLayout() {
        // This layout must contain id_viewPager, used by initViewPager, and id_navBar, used by
        // initNavBar.
        setContentView(R.layout.activity_viewpager_userprofile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the pages are inflated before the pager adapter receives them, and
        // currentPage is set before showPage, which reads that field.
        super.onCreate(savedInstanceState);

        //初始化权限数组
        permissionArr = PermissionUtil.getLocationPermissions();

        permissionLine = permissionArr.length;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceType = bundle.getInt("devicetype"); //接收传来的deviceType
            }
        }

        pageViews = new ArrayList();

        inflatePages(pageViews);
        LogUtil.logInfo(TAG, "mViewList.size is " + pageViews.size());

        initViewPager();

        currentPage = ViewPageNickandAvatar;
        showPage(ViewPageNickandAvatar);
    }

    /**
     * This runs before onCreate and reads the shared profile from DeviceState. If clone throws,
     * the exception is only printed and editingProfile remains null.
     */
    public UserProfileViewPagerActivity() {
        LogUtil.enableTag(TAG);

        originalProfile = DeviceState.getInstance().getSharedHelper();

        editingProfile = null;
        try {
            editingProfile = originalProfile.clone();
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }
}
