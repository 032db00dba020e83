/*
 * Runs a multi-page advanced-settings screen in one activity: eight RelativeLayouts are stacked,
 * and the INT_SETTINGADV_PAGE_ constants index them, so only the page being shown or animated is
 * visible. Opening a sub-page copies the stored settings into working fields, such as temporary
 * config clones, unitFlags or the bubble times. Wheel dialogs and icon taps edit only those
 * working copies. Confirming either saves locally (bubble times, language) or sends a profile
 * edit, then a profile get; the get's callback pushes the data to communicatorService and slides
 * back to returnPage. Leaving with unsaved edits goes through a confirm dialog.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.blur.RenderScriptBlur;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ItemSourceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model2.DeviceConfig;
import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

import org.apache.http.HttpResponse;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

/**
 * 高级设置界面；
 */
public class SettingAdvanceActivity extends ClingBleBaseActivity {
    /**
     * Passed to LogUtil.enableTag in onCreate so that this class's logInfo calls are emitted.
     */
    private static final String TAG = "SettingAdvanceActivity";
    /**
     * Page indices double as positions in pageLayouts, so they must match the add order in
     * initPageLayouts. The same numbers 0 to 6 are reused as wheel item codes by
     * wheelItemClickListener, where they name a value rather than a page.
     */
    public static final int INT_SETTINGADV_PAGE_MAIN = 0;
    public static final int INT_SETTINGADV_PAGE_STEP = 1;
    public static final int INT_SETTINGADV_PAGE_STRIDE = 2;
    public static final int INT_SETTINGADV_PAGE_APPLANGUAGE = 3;
    public static final int INT_SETTINGADV_PAGE_BUBBLESET = 4;
    public static final int INT_SETTINGADV_PAGE_DEVICEUNIT = 5;
    public static final int INT_SETTINGADV_PAGE_TEMPUNIT = 6;
    public static final int INT_SETTINGADV_PAGE_TIMEUNIT = 7;
    /**
     * Four language choice icons. A choice's position in this list is the language index stored in
     * selectedMainPage and saved by applyChanges.
     */
    private List<ImageView> mainIconViews = new ArrayList<>();
    /**
     * Index of the ticked language icon on the language page. It is compared with languageType to
     * detect a change, and it must stay in 0..3 because it indexes mainIconViews.
     */
    private int selectedMainPage = 0;
    private List<ImageView> unitSystemViews = new ArrayList<>();
    private List<ImageView> temperatureUnitViews = new ArrayList<>();
    private List<ImageView> timeFormatViews = new ArrayList<>();
    /**
     * Working copy of the units bit set used by the three unit pages: bit 0 is distance, bit 1 is
     * read by the temperature page and bit 2 is time format. Each unit page reloads it from the
     * shared helper on entry, and sendUnitsUpdate sends it whole.
     */
    private int unitFlags = 0;
    /**
     * Page currently in front. It drives hasPendingChange, applyChanges and the profile callback's
     * choice of what to push to the device.
     */
    private int currentPage = 0;
    /**
     * Page to slide back to after confirm, cancel or back. Every setup method shown sets it to the
     * main page.
     */
    private int returnPage = 0;
    private List<RelativeLayout> pageLayouts = new ArrayList<RelativeLayout>();
    /**
     * Reference to the shared config, not a copy. Edits go only to devConfigTemp, and the two are
     * compared field by field to detect a change.
     */
    private DeviceConfig originalDevConfig = null;
    private DeviceConfig devConfigTemp = null;
    private UserProfile.PaceConfig originalPaceConfig = null;
    private UserProfile.PaceConfig paceConfigTemp = null;
    private UserProfile originalUserProfile = null;
    private UserProfile userProfileTemp = null;
    /**
     * Wheel item code of the text view that opened the wheel dialog. getWheelCurrentValue reads it
     * to preselect the wheel, so it must be set before showWheelDialog runs.
     */
    private int selectedWheelItem = 0;
    /**
     * Built once in onCreate and reused. Each showWheelDialog call creates a fresh dialog from it.
     */
    private AlertDialog.Builder wheelDialogBuilder = null;
    /**
     * Working bubble walk value. savedBubbleWalkTime holds the value loaded when the page opened, and
     * the two are compared to detect a change.
     */
    private int bubbleWalkTime;
    /**
     * Working bubble run value, compared with savedBubbleRunTime.
     */
    private int bubbleRunTime;
    /**
     * Stored walk value captured when the bubble page opened. It is the baseline for
     * isStrideChanged.
     */
    private int savedBubbleWalkTime;
    private int savedBubbleRunTime;
    /**
     * Heart-rate alarm value shown as "<value>%" in the wheel. It starts at 90 and is changed and
     * sent right away when that wheel is confirmed.
     */
    private int hrAlarmValue = 90;

    /**
     * 初始化导航栏；
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.setting_nav);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_setting_advance);
    }

    /**
     * 左侧导航栏事件；
     */
    @Override
    protected void handleBackKey() {
        // Sub-pages need special handling; the main page falls through to the base class
        // behaviour.
        if (currentPage != INT_SETTINGADV_PAGE_MAIN) {
            // Under the alternate theme, backing out of a sub-page leaves the whole activity
            // instead of returning to the main page.
            if (ClingCommonUtil.isAlternateThemePackage()) {
                if (hasPendingChange() == false) {
                    cancelAndExit();
                } else {
                    showExitConfirmDialog();
                }
            } else {
                if (hasPendingChange() == false) {
                    // No edits, so the page slides back to returnPage. The working copies are
                    // dropped so the next visit clones fresh values.
                    int previousPage = currentPage;
                    currentPage = returnPage;
                    switchPage(previousPage, currentPage);
                    showPage(currentPage);
                    originalDevConfig = null;
                    devConfigTemp = null;

                    originalUserProfile = null;
                    userProfileTemp = null;

                } else {
                    // Edits exist, so the user chooses in the dialog between applying them and
                    // discarding them.
                    showExitConfirmDialog();
                    navBar.setNavLeftClickable(true);
                }

            }
        } else {
            super.handleBackKey();
        }
    }

    /**
     * The age field is compared alongside the two lengths because the stride page edits it through
     * the indoor length view. The pace toggle is the fourth field checked. Both temporary objects
     * must already be set by copyUserProfile and copyPaceConfig.
     */
    private boolean isUserProfileChanged() {
        if (originalUserProfile.stepLength != userProfileTemp.stepLength
                || originalUserProfile.runLength != userProfileTemp.runLength
                || originalUserProfile.age != userProfileTemp.age
                || originalPaceConfig.autoOutdoorRstride != paceConfigTemp.autoOutdoorRstride) {
            return true;
        }
        return false;
    }

    /**
     * Only step sensitivity is compared, since that is the only device config field the step page
     * edits.
     */
    private boolean isDevConfigChanged() {
        if (originalDevConfig.stepSense != devConfigTemp.stepSense) {
            return true;
        }
        return false;
    }

    /**
     * Compares the whole working bit set with the stored units. A change on any of the three unit
     * pages counts as pending on all of them.
     */
    private boolean isUnitsChanged() {
        if (unitFlags != DeviceState.getInstance().getSharedHelper().units) {
            return true;
        }
        return false;
    }

    /**
     * True when either bubble wheel moved away from the value loaded by setupRunLengthPage.
     */
    private boolean isStrideChanged() {
        if (bubbleWalkTime != savedBubbleWalkTime
                || bubbleRunTime != savedBubbleRunTime) {
            return true;
        }
        return false;
    }

    /**
     * languageType is the language in effect and selectedMainPage is the icon index picked on the
     * language page.
     */
    private boolean isLanguageChanged() {
        if (languageType != selectedMainPage) {
            return true;
        }
        return false;
    }

    /**
     * Picks the change check that matches the page in front. The main page and unknown pages never
     * report a pending change, so backing out of them needs no dialog.
     */
    private boolean hasPendingChange() {
        boolean bRet = false;
        switch (currentPage) {
            case INT_SETTINGADV_PAGE_STRIDE:
                bRet = isUserProfileChanged();
                break;
            case INT_SETTINGADV_PAGE_STEP:
                bRet = isDevConfigChanged();
                break;
            case INT_SETTINGADV_PAGE_DEVICEUNIT:
            case INT_SETTINGADV_PAGE_TEMPUNIT:
            case INT_SETTINGADV_PAGE_TIMEUNIT:
                bRet = isUnitsChanged();
                break;
            case INT_SETTINGADV_PAGE_BUBBLESET:
                bRet = isStrideChanged();
                break;
            case INT_SETTINGADV_PAGE_APPLANGUAGE:
                bRet = isLanguageChanged();
                break;
            case INT_SETTINGADV_PAGE_MAIN:
            default:
                break;
        }
        return bRet;
    }

    /**
     * Commits the current page's edits. The unit, stride and step pages only start a network
     * request and return. Their slide back happens later in profileCallback once the profile has
     * been read back.
     */
    private void applyChanges() {
        switch (currentPage) {
            case INT_SETTINGADV_PAGE_TIMEUNIT:
            case INT_SETTINGADV_PAGE_TEMPUNIT:
            case INT_SETTINGADV_PAGE_DEVICEUNIT:
                // All three unit pages send the same combined unitFlags value, since each page
                // only changes its own bit.
                sendUnitsUpdate();
                return;
            case INT_SETTINGADV_PAGE_STRIDE:
                sendPaceUpdate();
                return;
            case INT_SETTINGADV_PAGE_STEP:
                // The step page's sensitivity is in devConfigTemp, which sendUserProfileEdit sends
                // as its map.
                sendUserProfileEdit();
                return;
            case INT_SETTINGADV_PAGE_BUBBLESET:
                // Bubble times are stored only in local preferences, with no network call, so the
                // page can return at once through the code after the switch.
                if (isStrideChanged() == true) {
                    ClingSharedPreferenceUtil.getInstance().setBubbleSetWalkTime(bubbleWalkTime);
                    ClingSharedPreferenceUtil.getInstance().setBubbleSetRunTime(bubbleRunTime);
                }
                break;
            case INT_SETTINGADV_PAGE_APPLANGUAGE:
                // A new language needs the activity rebuilt with the new locale, so the slide back
                // is skipped. An unchanged language just returns to the main page.
                if (isLanguageChanged() == true) {
                    ClingSharedPreferenceUtil.getInstance().setAppLanguage(selectedMainPage);
                    restartActivity();
                    return;
                }
                break;
            // Main page or unknown page: there is nothing to apply and no navigation.
            default:
                return;

        }
        // Reached only for the bubble page and an unchanged language page.
        int previousPage = currentPage;
        currentPage = returnPage;
        switchPage(previousPage, currentPage);
        showPage(currentPage);
    }

    /**
     * 顶部导航栏事件；
     */
    @Override
    protected void onNavText2Clicked() {
        // Confirm action of the navigation bar: applies whatever the page in front holds.
        applyChanges();
    }

    /**
     * 滑动结束；
     *
     * @param v
     */
    @Override
    protected void onSlideAnimationDone(View v) {
        // back to bottom, hide it
        LogUtil.logInfo(TAG, "SlideAnimationDone is in ");
        // Called when a slide finishes with the layout that was moved away. Hiding it keeps the
        // stacked pages from overlapping.
        v.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        // Must run before showPage or anything else that reads pageLayouts by page index.
        initPageLayouts();
        initMainIconViews();
        initUnitSystemViews();
        initTemperatureUnitViews();
        initTimeFormatViews();
        // bindRequested is a base class flag set here before the activity finishes starting.
        bindRequested = true;
        wheelDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        // Default start page is the main page. Bundle.getInt also yields 0 when the
        // "advsettingitem" extra is absent.
        currentPage = 0;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                currentPage = bundle.getInt("advsettingitem");
            }

        }

        // The first page is made visible directly without an animation. An extra outside 0..7
        // would fail at this list lookup.
        RelativeLayout layoutToShow = pageLayouts.get(currentPage);
        layoutToShow.setVisibility(View.VISIBLE);
        showPage(currentPage);
    }

    /**
     * Sets up the main page: title only, no confirm button. It then shows or hides entries by
     * device type and binds every entry to a shared listener that opens the matching sub-page.
     */
    private void setupMainPage() {
        navBar.setNavTitle(R.string.setting_main_title);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(false);
        navBar.setNavRightTextVisible(false);
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        TextView stepTitleLabel = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(
                        R.id.text_stepsetting_title
                );
        RelativeLayout stepEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_item1);
        RelativeLayout strideEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_item2);
        RelativeLayout languageEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_item3);
        TextView stepNoteLabel = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(
                        R.id.text_stepsetting_note
                );
        RelativeLayout bubbleEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_item4);
        RelativeLayout extraSection = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_extra);
        RelativeLayout trainingEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_training);
        RelativeLayout unitSection = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_units);
        RelativeLayout distanceEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_item5);
        TextView distanceLabel = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(
                        R.id.text_uniform_length
                );
        RelativeLayout temperatureEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_item6);
        TextView temperatureLabel = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(
                        R.id.text_uniform_temperature
                );
        RelativeLayout timeformatEntry = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(R.id.setting_advlsetting_item7);
        TextView timeformatLabel = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(
                        R.id.text_uniform_timeformat
                );
        setLanguageLabel(languageType);
        // The device checks run in order and each one only changes the visibility it names. Later
        // blocks therefore override earlier ones, as when a new-style watch hides the distance and
        // step entries after they were shown.
        if (DisplayUtils.isTrainingModeDevice()) {
            extraSection.setVisibility(View.VISIBLE);
            trainingEntry.setVisibility(View.VISIBLE);
            trainingEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(SettingTrainingModeActivity.class);
                }
            });
        }
        if (DisplayUtils.isDistanceUnitDevice()) {
            extraSection.setVisibility(View.VISIBLE);
            unitSection.setVisibility(View.VISIBLE);
            distanceEntry.setVisibility(View.VISIBLE);
            setupDistanceUnitLabel(distanceLabel);
        }
        if (!DisplayUtils.isStepSettingDevice()) {
            stepTitleLabel.setVisibility(View.GONE);
            stepEntry.setVisibility(View.GONE);
            strideEntry.setVisibility(View.GONE);
            stepNoteLabel.setVisibility(View.GONE);
            bubbleEntry.setVisibility(View.GONE);
        }
        // The shown flags are ORed together; a match reveals the extra and unit sections. The
        // temperature entry's label is filled from bit 1 of units through setupHeightUnitLabel.
        if (DisplayUtils.isPaceWatchAlpha() || DisplayUtils.isPaceWatchBeta() || DisplayUtils.isPaceWatchGamma()
                || DisplayUtils.isPaceWatchDelta() || DisplayUtils.isPaceWatchEpsilon() || DisplayUtils.isPaceWatchZeta() ||
                DisplayUtils.isNewStyleWatch() || DisplayUtils.isPaceBandAlpha() || DisplayUtils.isPaceBandBeta()
                || DisplayUtils.isPaceBandGamma()) {
            extraSection.setVisibility(View.VISIBLE);
            trainingEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(SettingTrainingModeActivity.class);
                }
            });
            unitSection.setVisibility(View.VISIBLE);
            distanceEntry.setVisibility(View.VISIBLE);
            temperatureEntry.setVisibility(View.VISIBLE);
            timeformatEntry.setVisibility(View.VISIBLE);
            if (DisplayUtils.isNewStyleWatch()) {
                temperatureEntry.setVisibility(View.GONE);
                distanceEntry.setVisibility(View.GONE);
                stepEntry.setVisibility(View.GONE);
            }
            setupDistanceUnitLabel(distanceLabel);
            setupHeightUnitLabel(temperatureLabel);
            setupTimeFormatLabel(timeformatLabel);
        }
        // Shared handler for all seven entries: each view id maps to its page constant. An unknown
        // id leaves currentPage unchanged, and switchPage returns at once when from and to are
        // equal.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.setting_advlsetting_item1: {
                        currentPage = INT_SETTINGADV_PAGE_STEP;
                        break;
                    }
                    case R.id.setting_advlsetting_item2: {
                        currentPage = INT_SETTINGADV_PAGE_STRIDE;
                        break;
                    }
                    case R.id.setting_advlsetting_item3: {
                        currentPage = INT_SETTINGADV_PAGE_APPLANGUAGE;
                        break;
                    }
                    case R.id.setting_advlsetting_item4: {
                        currentPage = INT_SETTINGADV_PAGE_BUBBLESET;
                        break;
                    }
                    case R.id.setting_advlsetting_item5: {
                        currentPage = INT_SETTINGADV_PAGE_DEVICEUNIT;
                        break;
                    }
                    case R.id.setting_advlsetting_item6: {
                        currentPage = INT_SETTINGADV_PAGE_TEMPUNIT;
                        break;
                    }
                    case R.id.setting_advlsetting_item7: {
                        currentPage = INT_SETTINGADV_PAGE_TIMEUNIT;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Forward navigation always starts from the main page, so the new page slides in
                // from the right.
                switchPage(INT_SETTINGADV_PAGE_MAIN, currentPage);
                showPage(currentPage);
            }
        };
        stepEntry.setOnClickListener(l);
        strideEntry.setOnClickListener(l);
        languageEntry.setOnClickListener(l);
        bubbleEntry.setOnClickListener(l);
        distanceEntry.setOnClickListener(l);
        temperatureEntry.setOnClickListener(l);
        timeformatEntry.setOnClickListener(l);

    }

    private void setupDistanceUnitLabel(TextView distanceLabel) {
        // Bit 0 set (imperial, as the band reads it) shows the imperial text and clear the metric text.
        int distanceUnit = (DeviceState.getInstance().getSharedHelper().units) & 1;
        if (1 == distanceUnit) {
            distanceLabel.setText(R.string.setting_disunit_imperial_selecttext);
        } else {
            distanceLabel.setText(R.string.setting_disunit_mete_selecttext);
        }
    }

    /**
     * Reads bit 1 of units. For example, units 6 (binary 110) gives (6 & 2) >> 1 = 1, which
     * selects the imperial text.
     */
    private void setupHeightUnitLabel(TextView heightLabel) {
        int heightUnit = (DeviceState.getInstance().getSharedHelper().units & 2) >> 1;
        if (1 == heightUnit) {
            heightLabel.setText(R.string.setting_heightunit_imperial_selecttext);
        } else {
            heightLabel.setText(R.string.setting_heightunit_mete_selecttext);
        }
    }

    private void setupTimeFormatLabel(TextView timeLabel) {
        // Reads bit 2 of units. For example, units 4 gives (4 & 4) >> 2 = 1, which selects the
        // 12-hour text.
        int timeUnit = (DeviceState.getInstance().getSharedHelper().units & 4) >> 2;
        if (1 == timeUnit) {
            timeLabel.setText(R.string.setting_timeformat_12_selecttext);
        } else {
            timeLabel.setText(R.string.setting_timeformat_24_selecttext);
        }
    }

    /**
     * Language codes 1, 2 and 3 get their own names. Any other value, 0 included, shows the
     * automatic name.
     */
    private void setLanguageLabel(int languageType) {
        TextView languageTypetextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_MAIN)
                .findViewById(
                        R.id.text_languagetype
                );
        int languageName = 0;
        switch (languageType) {
            case 1: {
                languageName = R.string.chinese_simple;
                break;
            }
            case 2: {
                languageName = R.string.chinese_traditional;
                break;
            }
            case 3: {
                languageName = R.string.english;
                break;
            }
            default: {
                languageName = R.string.auto_name;
                break;
            }

        }
        languageTypetextView.setText(languageName);
    }

    /**
     * Preselects the icon at the current languageType, so that value must lie in 0..3.
     */
    private void setupLanguagePage() {
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        navBar.setNavTitle(R.string.settings_advlsetting_applanguage);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.common_prompt_confirm);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ThemeColor));
        selectedMainPage = languageType;
        showMainIconSelection(selectedMainPage);
    }

    /**
     * Applies the saved language, then restarts with the same intent. The restarted activity
     * therefore opens on the page named by its original "advsettingitem" extra.
     */
    private void restartActivity() {
        ClingCommonUtil.switchLanguage(this, ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Distance page: reloads unitFlags and ticks the icon at bit 0, where index 0 is metric and
     * index 1 is imperial.
     */
    private void setupUnitSystemPage() {
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        navBar.setNavTitle(R.string.settings_advlsetting_deviceunit);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.common_prompt_confirm);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ThemeColor));

        unitFlags = DeviceState.getInstance().getSharedHelper().units;
        resetUnitSystemIcons();
        // 1 & unitFlags is always 0 or 1, which matches the two icons in unitSystemViews.
        ImageView imagetoSet = unitSystemViews.get(1 & unitFlags);
        imagetoSet.setImageResource(R.drawable.setting_trueicon);

        for (ImageView imageView : unitSystemViews) {
            imageView.setOnClickListener(unitSystemClickListener);
        }
    }

    /**
     * Clears every tick, then writes the tapped icon's position into bit 0. For example, unitFlags
     * 5 (binary 101) with icon 0 tapped gives (5 & 6) | 0 = 4. A view not in the list leaves
     * unitFlags as it was.
     */
    private View.OnClickListener unitSystemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetUnitSystemIcons();
            int viewClicked = 0;
            for (int i = 0; i < unitSystemViews.size(); i++) {
                if (v.equals(unitSystemViews.get(i))) {
                    viewClicked = i;
                    // The mask 6 keeps only bits 1 and 2, so the temperature and time settings
                    // survive while bit 0 is replaced.
                    unitFlags = (unitFlags & 6) | (viewClicked);
                    break;
                }
            }

            ImageView imagetoSet = unitSystemViews.get(1 & unitFlags);
            imagetoSet.setImageResource(R.drawable.setting_trueicon);
        }
    };

    /**
     * Clears the ticks on all four language icons before one is ticked again.
     */
    private void resetMainIcons() {
        for (ImageView imageView : mainIconViews) {
            imageView.setImageResource(R.drawable.setting_falseicon);
        }
    }

    private void resetUnitSystemIcons() {
        for (ImageView imageView : unitSystemViews) {
            imageView.setImageResource(R.drawable.setting_falseicon);
        }
    }

    /**
     * The order here fixes the language index of each icon, which ends up saved as the app
     * language.
     */
    private void initMainIconViews() {
        ImageView imageView = ((ImageView) findViewById(R.id.imageicon1));
        mainIconViews.add(imageView);
        imageView = ((ImageView) findViewById(R.id.imageicon2));
        mainIconViews.add(imageView);
        imageView = ((ImageView) findViewById(R.id.imageicon3));
        mainIconViews.add(imageView);
        imageView = ((ImageView) findViewById(R.id.imageicon4));
        mainIconViews.add(imageView);
    }

    /**
     * Position 0 stands for the cleared distance bit and position 1 for the set bit.
     */
    private void initUnitSystemViews() {
        ImageView imageView = ((ImageView) findViewById(R.id.imageicon_distanceunitsystem1));
        unitSystemViews.add(imageView);
        imageView = ((ImageView) findViewById(R.id.imageicon_distanceunitsystem2));
        unitSystemViews.add(imageView);
    }

    private void initTemperatureUnitViews() {
        ImageView imageView = ((ImageView) findViewById(R.id.imageicon_tempunitsystem1));
        temperatureUnitViews.add(imageView);
        imageView = ((ImageView) findViewById(R.id.imageicon_tempunitsystem2));
        temperatureUnitViews.add(imageView);
    }

    private void initTimeFormatViews() {
        ImageView imageView = ((ImageView) findViewById(R.id.imageicon_timeformatunitsystem1));
        timeFormatViews.add(imageView);
        imageView = ((ImageView) findViewById(R.id.imageicon_timeformatunitsystem2));
        timeFormatViews.add(imageView);
    }

    /**
     * The order of these adds must match the INT_SETTINGADV_PAGE_ constants, because every page
     * lookup uses the constant as the list index.
     */
    private void initPageLayouts() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainsetting_layout);
        pageLayouts.add(layout);
        layout = (RelativeLayout) findViewById(R.id.stepsetting_layout);
        pageLayouts.add(layout);
        layout = (RelativeLayout) findViewById(R.id.stridesetting_layout);
        pageLayouts.add(layout);
        layout = (RelativeLayout) findViewById(R.id.applanguagesetting_layout);
        pageLayouts.add(layout);
        layout = (RelativeLayout) findViewById(R.id.bubblesetting_layout);
        pageLayouts.add(layout);
        layout = (RelativeLayout) findViewById(R.id.distanceunitsetting_layout);
        pageLayouts.add(layout);
        layout = (RelativeLayout) findViewById(R.id.tempunitsetting_layout);
        pageLayouts.add(layout);
        layout = (RelativeLayout) findViewById(R.id.timeformatsetting_layout);
        pageLayouts.add(layout);
    }

    /**
     * Finds the tapped icon among the four and records its position. An unmatched view keeps the
     * previous selection, and the tick is redrawn there.
     */
    private View.OnClickListener mainIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetMainIcons();
            for (int i = 0; i < 4; i++) {
                if (v.equals(mainIconViews.get(i))) {
                    selectedMainPage = i;
                    break;
                }
            }
            ImageView imagetoSet = mainIconViews.get(selectedMainPage);
            imagetoSet.setImageResource(R.drawable.setting_trueicon);
        }
    };

    /**
     * Configures the navigation bar and loads working values for the given page. It does not
     * change visibility, which is the job of switchPage and onCreate.
     */
    private void showPage(int pageIndex) {
        LogUtil.logInfo(TAG, "setpage pageindex is " + pageIndex);
        switch (pageIndex) {
            case INT_SETTINGADV_PAGE_MAIN:
                setupMainPage();
                break;
            case INT_SETTINGADV_PAGE_STEP:
                setupStepSensitivityPage();
                break;
            case INT_SETTINGADV_PAGE_STRIDE:
                setupStrideLengthPage();
                break;
            case INT_SETTINGADV_PAGE_APPLANGUAGE:
                setupLanguagePage();
                break;
            case INT_SETTINGADV_PAGE_BUBBLESET:
                setupRunLengthPage();
                break;
            case INT_SETTINGADV_PAGE_DEVICEUNIT:
                setupUnitSystemPage();
                break;
            case INT_SETTINGADV_PAGE_TEMPUNIT:
                setupTemperatureUnitPage();
                break;
            case INT_SETTINGADV_PAGE_TIMEUNIT:
                setupTimeFormatPage();
                break;
            default:
                break;
        }
    }

    /**
     * The new page is made visible before its animation starts. A lower target index counts as
     * going back and animates the outgoing layout to the right; a higher one slides the incoming
     * layout in from the right. Both paths hide the outgoing layout once the animation ends.
     */
    private void switchPage(int from, int to) {
        if (from == to) {
            return;
        }
        final RelativeLayout layoutToHide = pageLayouts.get(from);
        final RelativeLayout layoutToShow = pageLayouts.get(to);

        layoutToShow.setVisibility(View.VISIBLE);

        if (from > to) {
            slideOutToRightListener(layoutToHide, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutToShow.clearAnimation();
                    onSlideAnimationDone(layoutToHide);
                }
            });
        } else {
            slideInFromRightListener(layoutToShow, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutToShow.clearAnimation();
                    onSlideAnimationDone(layoutToHide);
                }
            });

        }
    }

    /**
     * Exit prompt that cannot be dismissed by tapping outside or back, so one of its two buttons
     * must be chosen.
     */
    private void showExitConfirmDialog() {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDlgLayout = inflater.inflate(
                R.layout.setting_advlsetting_exitcofirmdialog, null);

        final AlertDialog dialog = alertBuilder.create();

        dialog.setView(alertDlgLayout, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();

        TextView confirmExit = (TextView) alertDlgLayout.findViewById(R.id.exitconfirm_exit);
        TextView cancelExit = (TextView) alertDlgLayout.findViewById(R.id.exitconfirm_cancel);
        confirmExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // "Exit" here saves: it runs the same applyChanges as the confirm button.
                applyChanges();
            }
        });
        cancelExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Discarding matches the back key: the alternate theme leaves the activity, while
                // other themes return to returnPage and drop the working copies.
                if (ClingCommonUtil.isAlternateThemePackage()) {
                    cancelAndExit();
                } else {
                    int temPage = currentPage;
                    currentPage = returnPage;
                    switchPage(temPage, returnPage);
                    showPage(returnPage);
                    originalDevConfig = null;
                    devConfigTemp = null;
                    originalUserProfile = null;
                    userProfileTemp = null;
                }
            }
        });
    }

    /**
     * Step sensitivity page: clones the device config, then shows the sensitivity name at index
     * stepSense. Tapping the text opens the wheel with item code 0.
     */
    private void setupStepSensitivityPage() {
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        navBar.setNavTitle(R.string.setting_advsetting_stepsensitivity);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.common_prompt_confirm);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ThemeColor));

        copyDevConfig();

        TextView stepsensitiveTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_STEP)
                .findViewById(
                        R.id.text_stepsensitive
                );
        if (devConfigTemp != null) {
            // stepSense is used directly as an index into SensitivityStringArray, so it must lie
            // within that array.
            stepsensitiveTextView.setText(getResources().getStringArray(R.array.SensitivityStringArray)[devConfigTemp.stepSense]);
        }
        stepsensitiveTextView.setOnClickListener(wheelItemClickListener);
    }

    /**
     * Ticks the icon at the given index after clearing all four, then binds the selection listener
     * to each icon.
     */
    private void showMainIconSelection(int initialItemIndex) {
        resetMainIcons();
        ImageView iconToSelect = mainIconViews.get(initialItemIndex);
        iconToSelect.setImageResource(R.drawable.setting_trueicon);
        for (ImageView imageView : mainIconViews) {
            imageView.setOnClickListener(mainIconClickListener);
        }
    }

    /**
     * Turns the tapped text view into a wheel item code from 0 to 6. The code chooses the wheel's
     * title, its items, its preselected value and the field that the confirmed value is written
     * to. An unknown view id returns with no dialog.
     */
    private View.OnClickListener wheelItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_stepsensitive: {
                    selectedWheelItem = INT_SETTINGADV_PAGE_MAIN;
                    break;
                }
                case R.id.text_stridelength: {
                    selectedWheelItem = INT_SETTINGADV_PAGE_STEP;
                    break;
                }
                case R.id.text_stridelengthrun: {
                    selectedWheelItem = INT_SETTINGADV_PAGE_STRIDE;
                    break;
                }
                case R.id.text_stridelengthuserlength: {
                    selectedWheelItem = INT_SETTINGADV_PAGE_APPLANGUAGE;
                    break;
                }
                case R.id.text_bubble_walk: {
                    selectedWheelItem = INT_SETTINGADV_PAGE_BUBBLESET;
                    break;
                }
                case R.id.text_bubble_run: {
                    selectedWheelItem = INT_SETTINGADV_PAGE_DEVICEUNIT;
                    break;
                }
                case R.id.text_uniform_fahrenheit: {
                    selectedWheelItem = INT_SETTINGADV_PAGE_TEMPUNIT;
                    break;
                }
                default: {
                    return;
                }
            }
            showWheelDialog(selectedWheelItem, v);
        }
    };

    /**
     * Bubble page: loads both stored times into the saved and working fields so that
     * isStrideChanged starts false, and shows each as a DistanceMeteRangeArray entry.
     */
    private void setupRunLengthPage() {
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        navBar.setNavTitle(R.string.settings_advlsetting_bubblesetting);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.common_prompt_confirm);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ThemeColor));

        TextView stepWalkTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_BUBBLESET)
                .findViewById(
                        R.id.text_bubble_walk
                );
        TextView stepRunTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_BUBBLESET)
                .findViewById(
                        R.id.text_bubble_run
                );

        int walkTime = ClingSharedPreferenceUtil.getInstance().getBubbleSetWalkTime();
        savedBubbleWalkTime = walkTime;
        bubbleWalkTime = walkTime;
        stepWalkTextView.setText(formatDistanceValue(walkTime));
        int runTime = ClingSharedPreferenceUtil.getInstance().getBubbleSetRunTime();
        savedBubbleRunTime = runTime;
        bubbleRunTime = runTime;
        stepRunTextView.setText(formatDistanceValue(runTime));
        stepWalkTextView.setOnClickListener(wheelItemClickListener);
        stepRunTextView.setOnClickListener(wheelItemClickListener);
    }

    /**
     * Stride page: clones the user profile and pace config, adapts the hints and toggle to the
     * device type, and shows the three lengths. Walk, run and indoor lengths open wheel codes 1, 2
     * and 3.
     */
    private void setupStrideLengthPage() {
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        navBar.setNavTitle(R.string.setting_advsetting_stridelength);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.common_prompt_confirm);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ThemeColor));
        if (DisplayUtils.isNewStyleWatch()) {
            navBar.setNavRightTextColor(getResources().getColor(R.color.CR_NewColor1));
        }

        copyUserProfile();
        copyPaceConfig();
        TextView strideLengthNoteTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE)
                .findViewById(
                        R.id.text_stridelength_note
                );
        TextView strideLengthTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE)
                .findViewById(
                        R.id.text_stridelength
                );
        TextView runLengthTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE)
                .findViewById(
                        R.id.text_stridelengthrun
                );
        RelativeLayout runLengthLayout = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE)
                .findViewById(
                        R.id.rl_stride_run
                );
        TextView indoorLengthTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE)
                .findViewById(
                        R.id.text_stridelengthuserlength
                );
        RelativeLayout crRunTipsView = (RelativeLayout) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE).
                findViewById(R.id.rl_cr_run_tips_view);
        ClingSwitchButton autotrack_toggle = (ClingSwitchButton) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE).
                findViewById(R.id.autotrack_toggle);
        // Devices in this list support automatic outdoor run stride. The toggle reflects
        // autoOutdoorRstride, and when it is on, manual run length entry is disabled.
        if (DisplayUtils.isAutoStrideDeviceAlpha() || DisplayUtils.isAutoStrideWalkDevice()
                || DisplayUtils.isAutoStrideDeviceBeta() || DisplayUtils.isAutoStrideDeviceGamma()
                || DisplayUtils.isPaceWatchAlpha() || DisplayUtils.isPaceWatchBeta() || DisplayUtils.isPaceWatchGamma()
                || DisplayUtils.isPaceWatchDelta() || DisplayUtils.isPaceWatchEpsilon() || DisplayUtils.isPaceWatchZeta()
                || DisplayUtils.isNewStyleWatch() || DisplayUtils.isPaceBandAlpha() ||
                DisplayUtils.isPaceBandBeta() || DisplayUtils.isPaceBandGamma()) {
            if (!DisplayUtils.isNewStyleWatch() && !DisplayUtils.isPaceBandAlpha() && !DisplayUtils.isPaceBandBeta()
                    && !DisplayUtils.isPaceBandGamma()) {
                strideLengthNoteTextView.setText(R.string.setting_distance_tips);
            }
            if (DisplayUtils.isNewStyleWatch()) {
                strideLengthTextView.setBackgroundResource(0);
                indoorLengthTextView.setBackgroundResource(0);
                strideLengthTextView.setTextColor(getResources().getColor(R.color.title_text_color));
                indoorLengthTextView.setTextColor(getResources().getColor(R.color.title_text_color));
            }
            if (paceConfigTemp != null) {
                autotrack_toggle.setSwitchState(paceConfigTemp.autoOutdoorRstride == 1);
                setSwitchEnabledState(paceConfigTemp.autoOutdoorRstride == 1 ? false : true);
            }
        } else {
            crRunTipsView.setVisibility(View.GONE);
            setSwitchEnabledState(true);
            strideLengthNoteTextView.setText(R.string.setting_height_tips);
        }
        // Walk-only devices hide the run length row whatever the earlier blocks did.
        if (DisplayUtils.isWalkOnlyDeviceAlpha() || DisplayUtils.isAutoStrideWalkDevice()
                || DisplayUtils.isWalkOnlyDeviceBeta()) {
            runLengthLayout.setVisibility(View.GONE);
        }
        if (DisplayUtils.isPaceWatchAlpha() || DisplayUtils.isPaceWatchBeta() || DisplayUtils.isPaceWatchGamma()
                || DisplayUtils.isPaceWatchDelta() || DisplayUtils.isPaceWatchEpsilon() || DisplayUtils.isPaceWatchZeta()) {
            crRunTipsView.setVisibility(View.VISIBLE);
        }
        // Each length is shown as LengthRangeArray[value - 10]. After the range check in
        // copyUserProfile the values lie in 10..250, so stepLength 75 shows entry 65.
        if (userProfileTemp != null) {
            String[] strStrideRangeArray = getResources().getStringArray(R.array.LengthRangeArray);
            strideLengthTextView.setText(strStrideRangeArray[(int) userProfileTemp.stepLength - 10]);
            runLengthTextView.setText(strStrideRangeArray[userProfileTemp.runLength - 10]);
            indoorLengthTextView.setText(strStrideRangeArray[userProfileTemp.age - 10]);
        }
        strideLengthTextView.setOnClickListener(wheelItemClickListener);
        runLengthTextView.setOnClickListener(wheelItemClickListener);
        indoorLengthTextView.setOnClickListener(wheelItemClickListener);
        // The toggle writes straight into paceConfigTemp, which isUserProfileChanged compares and
        // sendPaceUpdate sends as auto_outdoor_rstride.
        autotrack_toggle.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton mClingSwitchButton, boolean mSwitchstate) {
                if (mSwitchstate == true) {
                    paceConfigTemp.autoOutdoorRstride = 1;
                    setSwitchEnabledState(false);
                } else {
                    paceConfigTemp.autoOutdoorRstride = 0;
                    setSwitchEnabledState(true);
                }
            }
        });
    }

    /**
     * Styles and enables or disables only the run length text view. The alternate theme then
     * removes its background in both cases.
     */
    private void setSwitchEnabledState(boolean enable) {
        TextView runLengthUnitTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE)
                .findViewById(
                        R.id.text_stridelengthrun_unit
                );
        TextView runLengthTextView = (TextView) pageLayouts.get(INT_SETTINGADV_PAGE_STRIDE)
                .findViewById(
                        R.id.text_stridelengthrun
                );
        if (enable) {
            runLengthTextView.setBackgroundResource(R.drawable.setting_rectangle);
            runLengthTextView.setTextColor(getResources().getColor(R.color.title_text_color));
            runLengthTextView.setEnabled(true);
        } else {
            runLengthTextView.setBackgroundResource(R.drawable.setting_rectangle_gray);
            runLengthTextView.setTextColor(getResources().getColor(R.color.DR_TextColor10));
            runLengthTextView.setEnabled(false);
        }
        if (ClingCommonUtil.isAlternateThemePackage()) {
            runLengthTextView.setBackgroundResource(0);
        }
    }

    /**
     * Temperature page: reloads unitFlags and ticks the icon picked by bit 1.
     */
    private void setupTemperatureUnitPage() {
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        navBar.setNavTitle(R.string.settings_advlsetting_tempunit);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.common_prompt_confirm);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ThemeColor));

        unitFlags = DeviceState.getInstance().getSharedHelper().units;
        resetTemperatureUnitIcons();
        ImageView imagetoSet = temperatureUnitViews.get((unitFlags & 2) >> 1);
        imagetoSet.setImageResource(R.drawable.setting_trueicon);

        for (ImageView imageView : temperatureUnitViews) {
            imageView.setOnClickListener(temperatureUnitClickListener);
        }
    }

    /**
     * Writes the tapped icon's position into bit 1. The mask 5 keeps bits 0 and 2, so unitFlags 1
     * with icon 1 tapped gives 1 | (1 << 1) = 3.
     */
    private View.OnClickListener temperatureUnitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetTemperatureUnitIcons();
            int viewClicked = 0;
            for (int i = 0; i < temperatureUnitViews.size(); i++) {
                if (v.equals(temperatureUnitViews.get(i))) {
                    viewClicked = i;
                    unitFlags = (unitFlags & 5) | (viewClicked << 1);
                    break;
                }
            }
            ImageView imagetoSet = temperatureUnitViews.get((unitFlags & 2) >> 1);
            imagetoSet.setImageResource(R.drawable.setting_trueicon);
        }
    };


    /**
     * Time format page: reloads unitFlags and ticks the icon picked by bit 2. The alternate theme
     * uses a different tick drawable.
     */
    private void setupTimeFormatPage() {
        returnPage = INT_SETTINGADV_PAGE_MAIN;
        navBar.setNavTitle(R.string.settings_advlsetting_timeformat);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.common_prompt_confirm);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ThemeColor));
        if (DisplayUtils.isNewStyleWatch()) {
            navBar.setNavRightTextColor(getResources().getColor(R.color.CR_NewColor1));
        }

        unitFlags = DeviceState.getInstance().getSharedHelper().units;
        resetTimeFormatIcons();
        ImageView imagetoSet = null;
        if (ClingCommonUtil.isAlternateThemePackage()) {
            imagetoSet = timeFormatViews.get((unitFlags & 4) >> 2);
            imagetoSet.setImageResource(R.drawable.on_select);
        } else {
            imagetoSet = timeFormatViews.get((unitFlags & 4) >> 2);
            imagetoSet.setImageResource(R.drawable.setting_trueicon);
        }
        for (ImageView imageView : timeFormatViews) {
            imageView.setOnClickListener(timeFormatClickListener);
        }
    }

    /**
     * Writes the tapped icon's position into bit 2. The mask 3 keeps bits 0 and 1, so unitFlags 3
     * with icon 1 tapped gives 3 | (1 << 2) = 7.
     */
    private View.OnClickListener timeFormatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetTimeFormatIcons();
            int viewClicked = 0;
            for (int i = 0; i < timeFormatViews.size(); i++) {
                if (v.equals(timeFormatViews.get(i))) {
                    viewClicked = i;
                    unitFlags = (unitFlags & 3) | (viewClicked << 2);
                    break;
                }
            }
            ImageView imagetoSet = null;
            if (ClingCommonUtil.isAlternateThemePackage()) {
                imagetoSet = timeFormatViews.get((unitFlags & 4) >> 2);
                imagetoSet.setImageResource(R.drawable.on_select);
            } else {
                imagetoSet = timeFormatViews.get((unitFlags & 4) >> 2);
                imagetoSet.setImageResource(R.drawable.setting_trueicon);
            }
        }
    };

    private void resetTemperatureUnitIcons() {
        for (ImageView imageView : temperatureUnitViews) {
            imageView.setImageResource(R.drawable.setting_falseicon);
        }
    }

    private void resetTimeFormatIcons() {
        for (ImageView imageView : timeFormatViews) {
            imageView.setImageResource(R.drawable.setting_falseicon);
        }
    }

    /**
     * Sends the step page's device config as a profile edit. Success flows through
     * profileCallback, which reads the profile back and then returns to the main page.
     */
    private void sendUserProfileEdit() {
        // Nothing is sent, and no progress shown, when networkRequester is null.
        if (networkRequester == null) {
            return;
        }
        showDefaultProgress();
        Map map = devConfigTemp.toMap();
        LogUtil.logInfo(TAG, "edit user profile: " + map.toString());

        networkRequester.setUserProfile(map, profileCallback);
    }

    /**
     * Sends only the heart-rate alarm value. It runs immediately from the wheel confirm rather
     * than from applyChanges.
     */
    private void sendHrAlarmUpdate() {
        if (networkRequester == null) {
            return;
        }
        showDefaultProgress();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("hralarm", hrAlarmValue);
        networkRequester.setUserProfile(map, profileCallback);
    }

    /**
     * With no requester, no progress is shown and the page stays open, since nothing will call
     * profileCallback.
     */
    private void sendUnitsUpdate() {
        if (networkRequester == null) {
            return;
        }
        showDefaultProgress();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("units", unitFlags);
        networkRequester.setUserProfile(map, profileCallback);
    }

    /**
     * The three stride values and the pace flag go in one request, with the flag nested under
     * "pace_cfg". The age field is sent under the key "runindoorlen".
     */
    private void sendPaceUpdate() {
        if (networkRequester == null) {
            return;
        }
        showDefaultProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("stridelength", userProfileTemp.stepLength);
        params.put("runlength", userProfileTemp.runLength);
        params.put("runindoorlen", userProfileTemp.age);
        Map<String, Object> paceParams = new HashMap<>();
        paceParams.put("auto_outdoor_rstride", paceConfigTemp.autoOutdoorRstride);
        params.put("pace_cfg", paceParams);
        networkRequester.setUserProfile(
                params,
                profileCallback
        );
    }

    /**
     * Second step of every save: after an edit succeeds, the profile is read back and the same
     * callback handles the reply.
     */
    private void reloadUserProfile() {
        if (networkRequester != null) {
            networkRequester.requestUserProfile(profileCallback);
        }
    }

    /**
     * Shared callback for edits and reads. An edit reply only triggers a profile get. A get reply
     * ends the progress, pushes settings to communicatorService when it is present, and navigates
     * back on the UI thread. Both branches return false.
     */
    private ResponseListener profileCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest sr, HashMap rspns) {
            if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG, "onResponse user/profile/edit map is " + rspns.toString());
                reloadUserProfile();
            } else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                dismissProgressAsync();
                LogUtil.logInfo(TAG, "onResponse user/profile/get map is " + rspns.toString());
                if (null != communicatorService) {
                    // Step page changes go to the device config path; the main, stride and unit
                    // pages resend the user profile. Other pages push nothing.
                    switch (currentPage) {
                        case INT_SETTINGADV_PAGE_MAIN:
                        case INT_SETTINGADV_PAGE_STRIDE:
                        case INT_SETTINGADV_PAGE_TIMEUNIT:
                        case INT_SETTINGADV_PAGE_TEMPUNIT:
                        case INT_SETTINGADV_PAGE_DEVICEUNIT:
                            communicatorService.updateUserProfile();
                            communicatorService.setUserProfileDirectly();
                            break;
                        case INT_SETTINGADV_PAGE_STEP:
                            communicatorService.setDeviceCfgCtx(false);
                            communicatorService.setupDeviceDirectly();
                            break;
                        default:
                            break;
                    }
                } else {
                    showToast(R.string.ble_not_ready);
                }
                // View and page changes are posted to the UI thread because this callback may not
                // run there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (ClingCommonUtil.isAlternateThemePackage()) {
                            cancelAndExit();
                        } else {
                            int temPage = currentPage;
                            currentPage = returnPage;
                            switchPage(temPage, currentPage);
                            showPage(currentPage);
                            originalDevConfig = null;
                            devConfigTemp = null;
                            originalUserProfile = null;
                            userProfileTemp = null;
                        }
                    }
                });
            }
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest sr, Object errorDetail) {
            // Only reports the error; the current page and working values stay as they are.
            showErrorMessage(errorDetail);
        }

        @Override
        public void onResponse(ServerRequest request, String value_in) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest command,
                                        HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest command, Object result) {
        }
    };

    /**
     * Blurs the screen behind the dialog, fills the wheel with the items for the given code and
     * preselects the current value. Confirm writes the choice back and removes the blur; cancel
     * only removes the blur.
     */
    private void showWheelDialog(final int initialItemIndex, final View v) {
        setBlurBackground(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDlgLayout = inflater.inflate(
                R.layout.setting_advlsetting_wheeldialog, null);

        final AlertDialog dialog = wheelDialogBuilder.create();

        TextView dialogTitle = (TextView) alertDlgLayout.findViewById(R.id.wheeldialog_title);
        TextView ConfirmBtn = (TextView) alertDlgLayout.findViewById(R.id.wheelalertbox_ok);
        TextView CancelBtn = (TextView) alertDlgLayout.findViewById(R.id.wheelalertbox_cancel);

        dialogTitle.setText(getWheelTitle(initialItemIndex));
        final WheelView wheel = (WheelView) alertDlgLayout.findViewById(R.id.wheel);

        setupWheel(
                wheel,
                getWheelItems(initialItemIndex),
                getWheelCurrentValue()
        );

        ConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                applyWheelSelection(initialItemIndex, (TextView) v, wheel);
                dialog.dismiss();
                setBlurBackground(false);
            }
        });
        CancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                setBlurBackground(false);
            }
        });
        dialog.setView(alertDlgLayout, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void setBlurBackground(boolean blur) {
        ImageView blurImage = (ImageView) findViewById(R.id.lay_setting_blur);
        if (blur) {
            // The current window is captured and blurred with a value of 25 into a full-screen
            // image view, which is hidden again with GONE.
            blurImage.setImageBitmap(RenderScriptBlur.blurBitmap(this, ClingCommonUtil.captureWindowBitmap(this), 25));
            blurImage.setVisibility(View.VISIBLE);
        } else {
            blurImage.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the chosen text in the tapped view, then stores it in the field for the given code.
     * Sensitivity and lengths are found by matching the text against their arrays; bubble times
     * are derived from the wheel position.
     */
    private void applyWheelSelection(int initialItemIndex, TextView v, WheelView wheel) {
        String selectedValue = wheel.getCurrentItemValue();
        v.setText(selectedValue);
        int length = selectedValue.length();
        switch (initialItemIndex) {
            case INT_SETTINGADV_PAGE_MAIN: {
                String[] stepSensitivityArray = getResources().getStringArray(R.array.SensitivityStringArray);
                int selectedIndex = 0;
                // An unmatched value leaves index 0.
                for (int i = 0; i < stepSensitivityArray.length; i++) {
                    if (selectedValue.equals(stepSensitivityArray[i])) {
                        selectedIndex = i;
                        break;
                    }
                }
                devConfigTemp.stepSense = selectedIndex;
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nStepSensitivity is " + devConfigTemp.stepSense);
                break;
            }
            case INT_SETTINGADV_PAGE_STEP: {
                String[] stridesArray = getResources().getStringArray(R.array.LengthRangeShort);
                float stepLength = 0;
                for (int i = 0; i < stridesArray.length; i++) {
                    if (selectedValue.equals(stridesArray[i])) {
                        // The number is the part of the entry before the cm unit name. An
                        // unmatched value stores 0.
                        stepLength = Float.valueOf(stridesArray[i].split(getResources().getString(R.string.settings_unit_cm_name))[0]);
                        break;
                    }
                }
                userProfileTemp.stepLength = stepLength;
                LogUtil.logInfo(TAG, "mUPMTemp.mStepLength is " + userProfileTemp.stepLength);
                break;
            }
            case INT_SETTINGADV_PAGE_STRIDE: {
                String[] strideArray = getResources().getStringArray(R.array.LengthRangeShort);
                int runlength = 0;
                for (int i = 0; i < strideArray.length; i++) {
                    if (selectedValue.equals(strideArray[i])) {
                        runlength = Integer.valueOf(strideArray[i].split(getResources().getString(R.string.settings_unit_cm_name))[0]);
                        break;
                    }
                }
                userProfileTemp.runLength = runlength;
                LogUtil.logInfo(TAG, "mUPMTemp.mnRunLength is " + userProfileTemp.runLength);
                break;
            }
            case INT_SETTINGADV_PAGE_APPLANGUAGE: {
                int roomelength = 0;
                String[] strideArray = getResources().getStringArray(R.array.LengthRangeShort);
                for (int i = 0; i < strideArray.length; i++) {
                    if (selectedValue.equals(strideArray[i])) {
                        roomelength = Integer.valueOf(strideArray[i].split(getResources().getString(R.string.settings_unit_cm_name))[0]);
                        break;
                    }
                }
                userProfileTemp.age = roomelength;

                LogUtil.logInfo(TAG, "mUPMTemp.mnRunIndoorLength is " + userProfileTemp.age);
                break;
            }
            case INT_SETTINGADV_PAGE_BUBBLESET: {
                // A wheel position converts to a multiple of 5 starting at 5, which is the reverse
                // of formatDistanceValue: position 3 gives (3 * 5) + 5 = 20.
                bubbleWalkTime = (((wheel.getCurrentItem()) % (getResources().getStringArray(R.array.DistanceMeteRangeArray).length)) * 5) + 5;
                break;
            }
            case INT_SETTINGADV_PAGE_DEVICEUNIT: {
                bubbleRunTime = (((wheel.getCurrentItem()) % (getResources().getStringArray(R.array.DistanceMeteRangeArray).length)) * 5) + 5;
                break;
            }
            case INT_SETTINGADV_PAGE_TEMPUNIT: {
                // Strips the percent sign added in getWheelCurrentValue, so "90%" becomes 90, and
                // sends the value at once.
                hrAlarmValue = Integer.valueOf(selectedValue.split("%")[0]);
                sendHrAlarmUpdate();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Produces the text the wheel should preselect, in the same form as the array entries, so that
     * setupWheel can find it by string equality.
     */
    private String getWheelCurrentValue() {
        String result = null;
        switch (selectedWheelItem) {
            case INT_SETTINGADV_PAGE_MAIN: {
                String[] strArray = getResources().getStringArray(R.array.SensitivityStringArray);
                result = strArray[devConfigTemp.stepSense];
                break;
            }
            case (INT_SETTINGADV_PAGE_STEP): {
                String[] strArray = getResources().getStringArray(R.array.LengthRangeShort);
                // The lengths use the same offset as the stride page: a value of 75 selects
                // LengthRangeShort[65].
                int itemPos = (int) userProfileTemp.stepLength - 10;
                result = strArray[itemPos];
                break;
            }
            case (INT_SETTINGADV_PAGE_STRIDE): {
                String[] strArray = getResources().getStringArray(R.array.LengthRangeShort);
                int itemPos = userProfileTemp.runLength - 10;
                result = strArray[itemPos];
                break;

            }
            case (INT_SETTINGADV_PAGE_APPLANGUAGE): {
                String[] strArray = getResources().getStringArray(R.array.LengthRangeShort);
                int itemPos = userProfileTemp.age - 10;
                result = strArray[itemPos];
                break;

            }
            case INT_SETTINGADV_PAGE_BUBBLESET: {
                result = formatDistanceValue(bubbleWalkTime);
                break;
            }
            case INT_SETTINGADV_PAGE_DEVICEUNIT: {
                result = formatDistanceValue(bubbleRunTime);
                break;
            }
            case INT_SETTINGADV_PAGE_TEMPUNIT: {
                result = hrAlarmValue + "%";
                break;
            }
            default:
        }
        return result;
    }

    /**
     * Converts a bubble time to its DistanceMeteRangeArray entry with index value / 5 - 1, so 20
     * maps to 3. Values outside 5..30 map to index 0.
     */
    private String formatDistanceValue(int stepvalue) {
        String[] userHeightArray = getResources().getStringArray(R.array.DistanceMeteRangeArray);
        int distanceVal = 0;
        if (stepvalue >= 5 && stepvalue <= 30) {
            distanceVal = (stepvalue / 5) - 1;
        }
        String distanceValue = userHeightArray[distanceVal];
        return distanceValue;
    }

    /**
     * Preselects the first item equal to the target, or item 0 when none matches or the target is
     * null. Lists of three items or fewer do not wrap around.
     */
    private void setupWheel(WheelView wheel, String[] arrayToSet, String targetToFind) {
        if (wheel == null) {
            LogUtil.logInfo(TAG, "Wheel==null");
            return;
        }
        int itemcount = arrayToSet.length;

        wheel.setAdapter(new ItemSourceImpl(arrayToSet));
        LogUtil.logInfo(TAG, "ItemCount is " + itemcount);
        int nItemCurrent = 0;
        for (int i = 0; i < arrayToSet.length; i++) {
            if (arrayToSet[i].equals(targetToFind)) {
                nItemCurrent = i;
                LogUtil.logInfo(TAG, "nItemCurrent is " + nItemCurrent);
                LogUtil.logInfo(TAG, "arrstrContent[i] is " + arrayToSet[i]);
                break;
            }
        }
        wheel.setCurrentItem(nItemCurrent);

        if (itemcount <= 3) {
            wheel.setCyclic(false);
        } else {
            wheel.setCyclic(true);
        }
        wheel.setTextsize(DisplayUtils.scaleTextSize(18F));
        wheel.setvalueTextsize(DisplayUtils.scaleTextSize(18F));
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }

    /**
     * Codes 1 to 3 share one title, as do 4 and 5. Unknown codes return null.
     */
    private String getWheelTitle(int itemIndex) {
        int title = 0;
        switch (itemIndex) {
            case INT_SETTINGADV_PAGE_MAIN: {
                title = R.string.setting_advsetting_stepsensitivity_title;
                break;
            }
            case (INT_SETTINGADV_PAGE_STEP):
            case (INT_SETTINGADV_PAGE_STRIDE):
            case (INT_SETTINGADV_PAGE_APPLANGUAGE): {
                title = R.string.setting_advsetting_stepdistance;
                break;
            }
            case INT_SETTINGADV_PAGE_BUBBLESET:
            case INT_SETTINGADV_PAGE_DEVICEUNIT: {
                title = R.string.setting_stride_len;
                break;
            }
            case INT_SETTINGADV_PAGE_TEMPUNIT: {
                title = R.string.setting_hr_limit;
                break;
            }
            default:
                return null;
        }
        return getString(title);
    }

    /**
     * Item lists follow the same code grouping as the titles. Unknown codes return null.
     */
    private String[] getWheelItems(int itemIndex) {
        String[] values = null;
        switch (itemIndex) {
            case INT_SETTINGADV_PAGE_MAIN: {
                values = getResources().getStringArray(R.array.SensitivityStringArray);
                break;
            }
            case (INT_SETTINGADV_PAGE_STEP): {
                values = getResources().getStringArray(R.array.LengthRangeShort);
                break;
            }
            case INT_SETTINGADV_PAGE_STRIDE:
            case (INT_SETTINGADV_PAGE_APPLANGUAGE): {
                values = getResources().getStringArray(R.array.LengthRangeShort);
                break;
            }
            case INT_SETTINGADV_PAGE_BUBBLESET:
            case INT_SETTINGADV_PAGE_DEVICEUNIT: {
                values = getResources().getStringArray(R.array.DistanceMeteRangeArray);
                break;
            }
            case INT_SETTINGADV_PAGE_TEMPUNIT: {
                values = getResources().getStringArray(R.array.HRlenthlimitArray);
                break;
            }
            default:
                break;
        }
        return values;
    }

    /**
     * Clones the shared device config into the editable copy. If the clone throws, the exception
     * is printed and devConfigTemp keeps its previous value, which can be null after leaving a
     * page.
     */
    private void copyDevConfig() {
        originalDevConfig = DeviceState.getInstance().getSharedHelper().deviceCfg;
        try {
            devConfigTemp = originalDevConfig.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the pace config. The toggle listener on the stride page writes to this
     * clone.
     */
    private void copyPaceConfig() {
        originalPaceConfig = DeviceState.getInstance().getSharedHelper().paceConfig;
        try {
            paceConfigTemp = originalPaceConfig.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared helper itself serves as the original profile, and only the clone is edited. For
     * example, a stored stepLength of 5 becomes 75 in the clone, which also makes
     * isUserProfileChanged report a change.
     */
    private void copyUserProfile() {
        originalUserProfile = DeviceState.getInstance().getSharedHelper();
        try {
            userProfileTemp = originalUserProfile.clone();
            LogUtil.logInfo(TAG, "mUPMTemp.mStepLength is " + userProfileTemp.stepLength);
            LogUtil.logInfo(TAG, "mUPMTemp.mnRunLength is " + userProfileTemp.runLength);
            LogUtil.logInfo(TAG, "mUPMTemp.mnRunIndoorLength is " + userProfileTemp.age);
            // out-of-range lengths fall back to defaults
            if (userProfileTemp.stepLength < 10 || userProfileTemp.stepLength > 250) {
                userProfileTemp.stepLength = 75;
            }
            if (userProfileTemp.runLength < 10 || userProfileTemp.runLength > 250) {
                userProfileTemp.runLength = 105;
            }
            if (userProfileTemp.age < 10 || userProfileTemp.age > 250) {
                userProfileTemp.age = 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
