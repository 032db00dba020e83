/*
 * Builds a two-row panel of health tiles from today's record, the database and the device feature
 * mask. The constructor inflates the two row containers and waits for the first global layout to
 * learn the panel width, then calls rebuildTiles. rebuildTiles first settles the tile order, then
 * counts how many tiles will show, then picks the row split and tile size from that count. It then
 * walks the order and creates one UnitView per eligible id. Each UnitView picks one of two inner
 * layouts through setExpanded and is then filled by bind, which also decodes packed values such as
 * blood pressure into text.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util2.ClingCommonUtil;
import app.gps.db.WeightRecordDao;
import cling.db.DatabaseHelper;
import app.model2.HealthRecord;
import app.model2.UserProfile;
import app.model2.WeightData;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Panel whose rows are filled by rebuildTiles. The sizing fields below are recomputed on every
 * rebuild and read by createUnitParams.
 */
public class ClingMain2HealthPanelView extends ClingBaseView {

    private static final String TAG = "ClingMain2HealthPanelView";

    private View contentView = null;
    /**
     * First row (llay_healthinfo1). It receives the first layoutUnitCounts[0] tiles that are
     * added.
     */
    private LinearLayout leftContainer = null;
    /**
     * Second row (llay_healthinfo2). It is hidden when three or fewer tiles match.
     */
    private LinearLayout rightContainer = null;

    /**
     * One field per tile kind. Each rebuild overwrites the reference with a newly created tile,
     * and the row container holds the view.
     */
    private UnitView sleepDurationUnit = null;
    private UnitView stepsUnit = null;
    private UnitView percentUnit = null;
    private UnitView scoreUnit = null;
    private UnitView heartRateUnit = null;
    private UnitView temperatureUnit = null;
    private UnitView sedentaryUnit = null;
    private UnitView bloodPressureUnit = null;
    private UnitView weightUnit = null;
    private UnitView spo2Unit = null;
    private UnitView stressUnit = null;

    /**
     * Index 0 is the first row's tile count and index 1 is the second row's, both set by
     * getTwoLayoutUnitNum; five matches give {2, 3}.
     */
    private int[] layoutUnitCounts = {0, 0}; // 记录布局中unit个数
    /**
     * Also passed to every UnitView.setExpanded, so compact panels use each tile's expanded inner
     * layout with the smaller digit size.
     */
    private boolean isCompactLayout = false; // 1、2或4个unit时为true
    /**
     * Zero until the first global layout measures this view, so tile widths computed before then
     * come out as zero.
     */
    private int containerWidth = 0; // 主容器宽度
    private int unitWidth = 0; // 每个unit宽度
    /**
     * 60 dp in compact mode and 85 dp otherwise. The separators between tiles also use it as their
     * height.
     */
    private int baseHeight = 0; // 基础高度
    private int unitHeight = 0; // 计算后的最终高度

    /**
     * Gives every tile in a row an equal share of the full panel width: with containerWidth 1080
     * and counts {2, 3}, first-row tiles get 540 px and second-row tiles 360 px. It writes
     * unitWidth and unitHeight as side effects, so it must run after getTwoLayoutUnitNum and after
     * baseHeight is set for the current rebuild.
     */
    private LinearLayout.LayoutParams createUnitParams(LinearLayout container) {
        unitHeight = baseHeight;

        // 根据容器计算每个unit的宽度
        if (container.getId() == R.id.llay_healthinfo1) {
            unitWidth = containerWidth / layoutUnitCounts[0];
        } else if (container.getId() == R.id.llay_healthinfo2) {
            unitWidth = containerWidth / layoutUnitCounts[1];
        }
        return new LinearLayout.LayoutParams(unitWidth, unitHeight);
    }

    /**
     * Recreates every tile from current data. It is synchronized so that concurrent calls cannot
     * interleave clearing and refilling the rows. The order of steps matters: the tile order is
     * settled before counting, and the count decides row visibility, compact mode and the row
     * split. Only after that are sizes and tiles built.
     */
    public void rebuildTiles() {
        synchronized (this) {
            getTileNewOrder();

            LogUtil.logInfo(TAG, "arrNewTileOrder.size() is " + arrNewTileOrder.size());

            // 清空所有内容
            leftContainer.removeAllViews();
            rightContainer.removeAllViews();

            // Start of today in seconds. Every per-day database query and the day record below use
            // this same value.
            long tsNow = DateUtils.getTodayBeginSeconds();
            UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
            DatabaseHelper dbh = DatabaseHelper.getInstance();
            // Snapshot of today's totals, read by most tiles.
            HealthRecord liveRecord = DisplayUtils.getDayRecord(tsNow);

            // getNumofMatch applies the same per-id conditions as the switch below, so this is the
            // number of tiles that will be added. It is capped at six because the two rows hold at
            // most three tiles each.
            if ((NumofMatch = getNumofMatch()) > 6) {
                NumofMatch = 6;
            }

            LogUtil.logInfo(TAG, "NumofMatch is " + NumofMatch);
            // Three or fewer tiles fit in the first row alone.
            if (NumofMatch <=3)  //至多6个unit，第二排不一定出现
                rightContainer.setVisibility(GONE);
            else
                rightContainer.setVisibility(VISIBLE);

            // 获取布局模式
            isCompactLayout = getOrientation();
            getTwoLayoutUnitNum();

            // 根据模式设置尺寸
            baseHeight = isCompactLayout ? DisplayUtils.dpToPx(60.0F) : DisplayUtils.dpToPx(85.0F);
            // Separator between tiles, 1 px wide and as tall as a tile.
            LinearLayout.LayoutParams stubparams = new LinearLayout.LayoutParams(1, baseHeight);

            // ---- 首次添加unit
            long featureMask = StatCalculator.getCurrentFeatureMask();

            boolean addedThis = false;
            int count = 0;
            // Stops once count reaches NumofMatch, so when more than six ids are eligible, the
            // later ones in the order are left out.
            for (int idx = 0; idx < arrNewTileOrder.size() && count < NumofMatch; idx++) {
                // Reset for each id, so that only a tile actually added gets a separator after it.
                addedThis = false;
                LinearLayout curContainer;

                // Tiles fill the first row until it holds layoutUnitCounts[0], then continue in
                // the second row. With counts {2, 3}, the third tile added is the first one in row
                // two.
                if (count < layoutUnitCounts[0]) {
                    curContainer = leftContainer;
                    LogUtil.logInfo(TAG, "LlayUnitContainer = LlayUnitContainer1");
                } else {
                    curContainer = rightContainer;
                    LogUtil.logInfo(TAG, "LlayUnitContainer = LlayUnitContainer2");
                }

                // Computed for the current row before the id is checked. If the tile is not added,
                // these params go unused.
                LinearLayout.LayoutParams params = createUnitParams(curContainer);
                params.gravity = Gravity.CENTER;

                // The raw list stores Integer ids, hence the cast.
                int uid = (Integer) arrNewTileOrder.get(idx);
                switch (uid) {
                    case 0 : {
                        // Added only when the mask allows it and either this panel is enabled or
                        // no account is bound. getNumofMatch and setOriginalOrder use the same
                        // panel test.
                        if (StatCalculator.hasHeartRateFlag(featureMask) && (DisplayUtils.isPanelOneEnabled()
                                || !ClingSharedPreferenceUtil.getInstance().isAccountBound())) {
                            scoreUnit = new UnitView(context, attributes);
                            scoreUnit.setExpanded(isCompactLayout);
                            scoreUnit.setLayoutParams(params);
                            // Breakpoints by age and gender. Entries 0 to 4 bound four consecutive
                            // heart-rate bands.
                            int[] ranges = DisplayUtils.getBreakpoints(userProfile.age, userProfile.gender);

                            // Minutes spent in each band are converted to hours; for example, 90
                            // minutes in the first band gives 1.5.
                            float dSpan1 = dbh.countHeartRateMinutesOfDay(tsNow, ranges[0], ranges[1]) / 60.0F;
                            float dSpan2 = dbh.countHeartRateMinutesOfDay(tsNow, ranges[1], ranges[2]) / 60.0F;
                            float dSpan3 = dbh.countHeartRateMinutesOfDay(tsNow, ranges[2], ranges[3]) / 60.0F;
                            float dSpan4 = dbh.countHeartRateMinutesOfDay(tsNow, ranges[3], ranges[4]) / 60.0F;

                            // Day average heart rate, truncated to an int before scoring.
                            int score = (int) dbh.getDayAverageHeartRate(tsNow);
                            float dtierSum = StatCalculator.weightedScoreFromState(userProfile, score, dSpan1,
                                    dSpan2, dSpan3, dSpan4);

                            // Progress is the weighted score. The shown value is today's
                            // heartRate, which bind prefixes with a resource string and formats
                            // through formatValue case 0.
                            scoreUnit.bind(dtierSum, liveRecord.heartRate, 0);
                            curContainer.addView(scoreUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 1 : { // SKin temperature
                        if (StatCalculator.hasTemperatureFlag(featureMask)
                                && (DisplayUtils.isPanelTwoEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound())) {
                            percentUnit = new UnitView(context, attributes);
                            percentUnit.setExpanded(isCompactLayout);
                            percentUnit.setLayoutParams(params);
                            // The target is overridden to 100 in display modes A, B and C.
                            float target = DisplayUtils.getTargetValue(tsNow);
                            if (DisplayUtils.isDisplayModeA() || DisplayUtils.isDisplayModeB() || DisplayUtils.isDisplayModeC()) {
                                target = 100.0F;
                            }

                            // In modes B and C, two temperatures are packed into one number, and
                            // bind splits them apart again.
                            if (DisplayUtils.isDisplayModeB() || DisplayUtils.isDisplayModeC()) {
                                // 周记录中有值时优先使用
                                HealthRecord weekRecord = DeviceState.getInstance().getWeeklyStats();
                                // Scaled to tenths and truncated, so 33.56 becomes 335.
                                int nSkinTemperature = (int) (10 * liveRecord.skinTemperature);
                                int nBodyTemperature = (int) (10 * liveRecord.bodyTemperature);
                                int nSkinTemperatureOld = (int) (10 * weekRecord.skinTemperature);
                                int nBodyTemperatureOld = (int) (10 * weekRecord.bodyTemperature);

                                // A positive weekly value replaces today's value; a zero or
                                // negative weekly value keeps today's.
                                if (nSkinTemperatureOld > 0) {
                                    nSkinTemperature = nSkinTemperatureOld;
                                }

                                if (nBodyTemperatureOld > 0) {
                                    nBodyTemperature = nBodyTemperatureOld;
                                }

                                // Skin tenths times 1000 plus body tenths: skin 33.5 and body 36.8
                                // give 335 * 1000 + 368 = 335368, which bind decodes with / 1000
                                // and % 1000.
                                double weekTemperature = (1000 * nSkinTemperature + nBodyTemperature);
                                percentUnit.bind(target, weekTemperature, 1);
                            } else {
                                // Other modes pass the raw skin temperature, which formatValue
                                // shows with one decimal.
                                percentUnit.bind(target, liveRecord.skinTemperature, 1);
                            }

                            curContainer.addView(percentUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 2 : { // Sleep duration
                        if (StatCalculator.hasSleepFlag(featureMask)) {
                            sleepDurationUnit = new UnitView(context, attributes);
                            sleepDurationUnit.setExpanded(isCompactLayout);
                            sleepDurationUnit.setLayoutParams(params);

                            // formatValue treats sleepTotal as seconds, so dividing by 60 passes
                            // minutes to the rate score.
                            float rate = StatCalculator.calcRateScoreFromState(userProfile, liveRecord.sleepTotal / 60.0F);

                            sleepDurationUnit.bind(rate, liveRecord.sleepTotal, 2);
                            curContainer.addView(sleepDurationUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 3 : { // Steps
                        if (StatCalculator.hasStepsFlag(featureMask)) {
                            stepsUnit = new UnitView(context, attributes);
                            stepsUnit.setExpanded(isCompactLayout);
                            stepsUnit.setLayoutParams(params);

                            // The tier score from today's step total drives the progress ring.
                            float fTier = StatCalculator.calcTierScoreFromState(userProfile, liveRecord.stepTotal);

                            stepsUnit.bind(fTier, liveRecord.stepTotal, 3);
                            curContainer.addView(stepsUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 4 : { //Consumed calories unit
                        if (StatCalculator.hasCaloriesFlag(featureMask)) {
                            heartRateUnit = new UnitView(context, attributes);
                            heartRateUnit.setExpanded(isCompactLayout);
                            heartRateUnit.setLayoutParams(params);
                            // Progress comes from sport calories, while the text shows total
                            // calories.
                            float progress = StatCalculator.percentFromState(userProfile, (float) liveRecord.caloriesSport);
                            heartRateUnit.bind(progress, liveRecord.caloriesTotal, 4);
                            curContainer.addView(heartRateUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 6: {// uv
                        if (StatCalculator.hasUvFlag(featureMask)) {
                            temperatureUnit = new UnitView(context, attributes);
                            temperatureUnit.setExpanded(isCompactLayout);
                            temperatureUnit.setLayoutParams(params);
                            // Progress stays 0 because bind hides the ring, icon and value for ids
                            // 6 and 9 and shows only the arrow.
                            temperatureUnit.bind(0.0F, liveRecord.uv, 6);
                            curContainer.addView(temperatureUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 9 : { // sedentary
                        if (StatCalculator.hasVocFlag(featureMask)) {
                            sedentaryUnit = new UnitView(context, attributes);
                            sedentaryUnit.setExpanded(isCompactLayout);
                            sedentaryUnit.setLayoutParams(params);
                            int lastSitTime = dbh.getMaxVocSince(900);
                            // bind formats this value with no decimals through formatValue case 9.
                            sedentaryUnit.bind(0.0F, lastSitTime, 9);
                            curContainer.addView(sedentaryUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 15 : { // BP unit
                        if (StatCalculator.hasBloodPressureFlag(featureMask)) {
                            LogUtil.logInfo(TAG, "BPUnit is added");
                            bloodPressureUnit = new UnitView(context, attributes);
                            bloodPressureUnit.setExpanded(isCompactLayout);
                            bloodPressureUnit.setLayoutParams(params);
                            // Packed as systolic * 1000 + diastolic: 120 and 80 give 120080, which
                            // bind splits with / 1000 and % 1000.
                            float curBpValue = liveRecord.bpHighPressure * 1000 + liveRecord.bpLowPressure;
                            // The fixed progress of 100 does not start the spinning icon, because
                            // bind sends ids 15, 16, 20 and 22 to an earlier branch that shows the
                            // arrow and ring.
                            bloodPressureUnit.bind(100.0F, curBpValue, 15);
                            curContainer.addView(bloodPressureUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 16 : {
                        if (StatCalculator.hasWeightFlag(featureMask)) {
                            LogUtil.logInfo(TAG, "WeightUnit is added");
                            weightUnit = new UnitView(context, attributes);
                            weightUnit.setExpanded(isCompactLayout);
                            weightUnit.setLayoutParams(params);
                            float nTotalTodayWeightValue;
                            // Only the most recent weight record is read. A null or empty result
                            // shows as 0.
                            ArrayList<WeightData> arrWeightTotal = WeightRecordDao.getInstance().getRecentRecords(1);
                            if (arrWeightTotal != null) {
                                if (arrWeightTotal.size() > 0) {
                                    nTotalTodayWeightValue = (float) arrWeightTotal.get(0).getWeightKg();
                                } else {
                                    nTotalTodayWeightValue = 0.0F;
                                }
                            } else {
                                nTotalTodayWeightValue = 0.0F;
                            }

                            weightUnit.bind(100.0F, nTotalTodayWeightValue, 16);
                            curContainer.addView(weightUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 20: {
                        if (StatCalculator.hasSpo2Flag(featureMask)) {
                            LogUtil.logInfo(TAG, "SPO2Unit is added");
                            spo2Unit = new UnitView(context, attributes);
                            spo2Unit.setExpanded(isCompactLayout);
                            spo2Unit.setLayoutParams(params);
                            int nSpo2Value = liveRecord.spo2Last;
                            spo2Unit.bind(100.0F, nSpo2Value, 20);
                            curContainer.addView(spo2Unit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    case 22: {
                        if (StatCalculator.hasStressFlag(featureMask)) {
                            LogUtil.logInfo(TAG, "StressUnit is added");
                            stressUnit = new UnitView(context, attributes);
                            stressUnit.setExpanded(isCompactLayout);
                            stressUnit.setLayoutParams(params);
                            double nStressValue = liveRecord.stressLast;
                            stressUnit.bind(100.0F, nStressValue, 22);
                            curContainer.addView(stressUnit);
                            count++;
                            addedThis = true;
                        }
                    }
                    break;
                    default : {
                    }
                    break;
                }

                // Separators go only between tiles. With counts {2, 3}, row one gets one after its
                // first tile (1 < 2) but none after its second. Row two gets one after counts 3
                // and 4 (3 - 2 and 4 - 2 are below 3) but none after count 5.
                if (addedThis) {
                    // 在该容器里添加分隔符
                    if (curContainer.getId() == R.id.llay_healthinfo1 && count < layoutUnitCounts[0]) {
                        View stubView = new View(context);
                        stubView.setLayoutParams(stubparams);
                        stubView.setBackgroundColor(getResources().getColor(R.color.text_bg_color_dark_gray));
                        curContainer.addView(stubView);
                    } else if (curContainer.getId() == R.id.llay_healthinfo2) {
                        if (count - layoutUnitCounts[0] < layoutUnitCounts[1]) {
                            View stubView = new View(context);
                            stubView.setLayoutParams(stubparams);
                            stubView.setBackgroundColor(getResources().getColor(R.color.text_bg_color_dark_gray));
                            curContainer.addView(stubView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates the two-row layout and defers the first rebuild until this view has a measured
     * width, since tile widths are fractions of it.
     */
    public ClingMain2HealthPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(TAG);

        // Kept because every UnitView is created with this same context and these attributes.
        this.context = context;
        this.attributes = attrs;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the result is attached to this panel explicitly at the end
        // of the constructor.
        contentView = inflater.inflate(R.layout.activity_line_twinsunit_info, null, true);
        leftContainer = (LinearLayout) contentView.findViewById(R.id.llay_healthinfo1);
        rightContainer = (LinearLayout) contentView.findViewById(R.id.llay_healthinfo2);
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Acts once: the listener removes itself and records the width, and rebuildTiles
                // then sizes tiles from that width.
                if (containerWidth == 0) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    containerWidth = getMeasuredWidth();
                    LogUtil.logInfo(TAG, "ContainerWidth is" + containerWidth);
                    // 重新设置各unit宽度
                    rebuildTiles();
                }
            }
        });

        this.addView(contentView);
    }

    /**
     * Mirrors the feature mask into arrOpenFlag by tile id. Ids with no matching flag stay false,
     * so getTileNewOrder never collects them as open.
     */
    private void getInitOpenFlag() {
        long flags = StatCalculator.getCurrentFeatureMask();
        arrOpenFlag[2] = StatCalculator.hasSleepFlag(flags);
        arrOpenFlag[4] = StatCalculator.hasCaloriesFlag(flags);
        arrOpenFlag[1] = StatCalculator.hasTemperatureFlag(flags);
        arrOpenFlag[0] = StatCalculator.hasHeartRateFlag(flags);
        arrOpenFlag[3] = StatCalculator.hasStepsFlag(flags);
        arrOpenFlag[6] = StatCalculator.hasUvFlag(flags);
        arrOpenFlag[9] = StatCalculator.hasVocFlag(flags);
        arrOpenFlag[15] = StatCalculator.hasBloodPressureFlag(flags);
        arrOpenFlag[16] = StatCalculator.hasWeightFlag(flags);
        arrOpenFlag[20] = StatCalculator.hasSpo2Flag(flags);
        arrOpenFlag[22] = StatCalculator.hasStressFlag(flags);
    }

    /**
     * Counts the ids in arrNewTileOrder that rebuildTiles would actually add, using the same
     * condition for each id. A change to one switch needs the same change in the other, or the
     * rows will be sized for the wrong count. Duplicate ids are counted each time, and unknown ids
     * add nothing.
     */
    private int getNumofMatch() {
        long featureMask = StatCalculator.getCurrentFeatureMask();
        int NumOfMatch = 0;

        for (int i = 0; i < arrNewTileOrder.size(); i++) {
            int id = (Integer) arrNewTileOrder.get(i);
            switch (id) {
                case 0 : {
                    if (StatCalculator.hasHeartRateFlag(featureMask)
                            && (DisplayUtils.isPanelOneEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound())) {
                        NumOfMatch++;
                    }
                }
                break;
                case 1: {
                    if (StatCalculator.hasTemperatureFlag(featureMask)
                            && (DisplayUtils.isPanelTwoEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound())) {
                        NumOfMatch++;
                    }
                }
                break;
                case 2 : {//Sleep duration
                    if (StatCalculator.hasSleepFlag(featureMask)) {
                        NumOfMatch++;
                    }
                }
                break;
                case 3 : { // Steps
                    if (StatCalculator.hasStepsFlag(featureMask)) {
                        NumOfMatch++;
                    }
                }
                break;
                case 4 : { //Consumed calories unit
                    if (StatCalculator.hasCaloriesFlag(featureMask)) {
                        NumOfMatch++;
                    }
                }
                break;
                case 6: {
                    if (StatCalculator.hasUvFlag(featureMask)) {
                        NumOfMatch++;
                    }
                }
                break;

                case 9: {
                    if (StatCalculator.hasVocFlag(featureMask)) {
                        NumOfMatch++;
                    }
                }
                break;

                case 15: {
                    if (StatCalculator.hasBloodPressureFlag(featureMask)) { // BP
                        NumOfMatch++;
                    }
                }
                break;

                case 16:
                    if (StatCalculator.hasWeightFlag(featureMask)) { // WeightUnit
                        NumOfMatch++;
                    }
                    break;

                case 20:
                    if (StatCalculator.hasSpo2Flag(featureMask)) { // Spo2Unit
                        NumOfMatch++;
                    }
                    break;

                case 22:
                    if (StatCalculator.hasStressFlag(featureMask)) { // StressUnit
                        NumOfMatch++;
                    }
                    break;

                default:
                    break;
            }
        }

        return NumOfMatch;
    }

    /**
     * True for 1, 2 or 4 tiles, the counts for which getTwoLayoutUnitNum puts at most two tiles in
     * each row. It reads NumofMatch, so it must run after the count is set.
     */
    private boolean getOrientation() {
        boolean orientation = false;
        switch (NumofMatch) {
            case 1:
            case 2:
            case 4:
                orientation = true;
                break;
            default:
                break;
        }
        return orientation;
    }

    /**
     * Indexed by tile id, so a length of 23 covers ids 0 through 22.
     */
    private boolean[] arrOpenFlag = new boolean[23]; // 记录各tile开关
    private int NumofMatch = 0; // 记录当前为开状态的数量
    private ArrayList arrTileList = new ArrayList();
    /**
     * Raw list of Integer ids. It is null until the first getTileNewOrder, and it is kept between
     * rebuilds when the stored order is not reloaded.
     */
    private ArrayList arrNewTileOrder = null; // 当前开启的tile的显示顺序

    /**
     * Settles the tile order. When order reset is enabled it reloads the stored order; otherwise
     * it keeps the previous list. An empty list is seeded with the open ids in ascending order. A
     * non-empty list is copied, cleared and re-added through setOriginalOrder, which keeps its
     * order but drops ids whose panel checks fail. Feature flags are not applied to a stored order
     * here; rebuildTiles and getNumofMatch check them later.
     */
    private void getTileNewOrder() {
        if (DisplayUtils.isOrderResetEnabled()) {
            arrNewTileOrder = ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder();
            LogUtil.logInfo(TAG, "arrNewTileOrder is " + arrNewTileOrder.toString());
        }

        // Covers a missing stored order and the first call when reset is disabled.
        if (arrNewTileOrder == null) {
            arrNewTileOrder = new ArrayList();
        }

        getInitOpenFlag();

        List<Integer> arrOpenIndex = new ArrayList<>();
        List<Integer> arrNoopenIndex = new ArrayList<>();

        for (int index = 0; index < arrOpenFlag.length; index++) {
            if (arrOpenFlag[index]) {
                arrOpenIndex.add(index);
            } else {
                arrNoopenIndex.add(index);
            }
        }

        if (arrNewTileOrder.size() <= 0) {
            for (int i = 0; i < arrOpenIndex.size(); i++) {
                setOriginalOrder(arrOpenIndex.get(i));
            }
            return;
        }

        // The copy is taken first because the same list is cleared and refilled below.
        List<Integer> arrOldTileOrder = new ArrayList<>(arrNewTileOrder);

        arrNewTileOrder.clear();

        for (int i = 0; i < arrOldTileOrder.size(); i++) {
            setOriginalOrder(arrOldTileOrder.get(i));
        }

    }

    /**
     * Splits NumofMatch into row counts, giving the second row the larger share when the count is
     * five: 4 gives {2, 2}, 5 gives {2, 3} and 6 gives {3, 3}. Counts outside 1 to 6 leave the
     * previous values in place.
     */
    private void getTwoLayoutUnitNum() {
        switch (NumofMatch) {
            case 1: {
                layoutUnitCounts[0] = 1;
                layoutUnitCounts[1] = 0;
            }
            break;
            case 2: {
                layoutUnitCounts[0] = 2;
                layoutUnitCounts[1] = 0;
            }
            break;
            case 3: {
                layoutUnitCounts[0] = 3;
                layoutUnitCounts[1] = 0;
            }
            break;
            case 4: {
                layoutUnitCounts[0] = 2;
                layoutUnitCounts[1] = 2;
            }
            break;
            case 5: {
                layoutUnitCounts[0] = 2;
                layoutUnitCounts[1] = 3;
            }
            break;
            case 6: {
                layoutUnitCounts[0] = 3;
                layoutUnitCounts[1] = 3;
            }
            break;
        }
    }

    /**
     * Appends idx to the order if its panel setting allows it. Id 16 is always appended, and ids
     * not listed here are dropped. Ids 0 and 1 also pass when no account is bound, and ids 2 to 4
     * pass when order reset is enabled or no account is bound.
     */
    private void setOriginalOrder(int idx) {
          switch(idx) {
            case 0:
                if (DisplayUtils.isPanelOneEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                    arrNewTileOrder.add(idx);
                }
                break;
            case 1:
                if (DisplayUtils.isPanelTwoEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                    arrNewTileOrder.add(idx);
                }
                break;

            case 2:
            case 3:
            case 4:
                if (DisplayUtils.isOrderResetEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                    arrNewTileOrder.add(idx);
                }
                break;
            case 6:
                if (DisplayUtils.isPanelSixEnabled()) {
                    arrNewTileOrder.add(idx);
                }
                break;
            case 9:
                if (DisplayUtils.isPanelNineEnabled()) {
                    arrNewTileOrder.add(idx);
                }
                break;
            case 15:
                if (DisplayUtils.isPanelFifteenEnabled()) {
                    arrNewTileOrder.add(idx);
                }
                break;
            case 16:
                arrNewTileOrder.add(idx);
                break;
            case 20:
                if (DisplayUtils.isPanelTwentyEnabled()) {
                    arrNewTileOrder.add(idx);
                }
                break;
            case 22:
                if (DisplayUtils.isPanelTwentyTwoEnabled()) {
                    arrNewTileOrder.add(idx);
                }
                break;
        }
    }

    // 单个健康数据tile
    private class UnitView extends RelativeLayout {
        /**
         * Inflated tile content holding both inner layouts.
         */
        View rootView = null;

        private RelativeLayout normalLayout = null; // isExpanded为false时显示
        private RelativeLayout expandedLayout = null; // isExpanded为true时显示
        private TextView valueText = null;
        private ImageView iconImage = null;
        private RoundProgressBar progressBar = null;
        private ImageView arrowImage = null;
        private TextView titleText = null;
        /**
         * Copy of the mode passed to setExpanded. bind reads it to pick the digit text size.
         */
        private boolean isExpanded = false;

        // 按tile类型格式化数值
        private String formatValue(int uid, double value) {
            // Returns null for ids not handled here, such as 15 and 16, which bind formats itself.
            String result = null;
            switch (uid) {
                case 0:
                    String strmin = getContext().getResources().getString(R.string.millisecond_abbr);
                    result = String.format(Locale.US, "%d%s", (int)value, " " + strmin);
                    break;
                case 1:
                    String strc = getResources().getString(R.string.temper_unit);
                    result = String.format(Locale.US, "%.1f%s", value, " " + strc);
                    break;
                case 2:
                    // The value is in seconds: 27000 gives 7 hours and 30 minutes.
                    long nHoURS = (long)(value / 3600.);
                    long nMiNS = (long)(value % 3600. / 60.);
                    String strHr = getResources().getString(R.string.daystr_hour);
                    String strMi = getResources().getString(R.string.daystr_minute);
                    result = String.format(Locale.US, "%d%s%d%s", nHoURS, strHr, nMiNS, strMi);
                    break;
                case 3:
                    String stp_min = getResources().getString(R.string.steps);
                    result = String.format(Locale.US, "%d%s", (int)value, " " + stp_min);
                    break;
                case 4:
                    String strK = getContext().getResources().getString(R.string.kilocalorie);
                    // Cast to long, so fractions of a kilocalorie are dropped.
                    result = String.format(Locale.US, "%d%s", (long) value, " " + strK);
                    break;
                case 5:
                    String strHR2 = getContext().getResources().getString(R.string.bpm_unit);
                    result = String.format(Locale.US, "%.2f%s", value, " " + strHR2);
                    break;
                case 6:
                    result = String.format(Locale.US, "%.1f", value);
                    break;
                case 9:
                    result = String.format(Locale.US, "%.0f", value);
                    break;
                case 20:
                    result = String.format(Locale.US, "%d", (int)value);
                    break;
                case 22:
                    String str = getResources().getString(R.string.unit_stress);
                    result = String.format(Locale.US, "%.1f%s", value, str);
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Both layouts live in the same inflated view. This shows one, hides the other and points
         * the field set at the shown layout's children, so later calls only touch the visible
         * copy.
         */
        private void initViews(boolean isExpanded) {
            expandedLayout = (RelativeLayout) rootView.findViewById(R.id.llay_defaultunit2);
            normalLayout = (RelativeLayout) rootView.findViewById(R.id.llay_defaultunit3);

            if (isExpanded) {
                expandedLayout.setVisibility(VISIBLE);
                normalLayout.setVisibility(GONE);
                iconImage = (ImageView) rootView.findViewById(R.id.imgv_icon2);
                valueText = (TextView) rootView.findViewById(R.id.txt_value2);
                progressBar = (RoundProgressBar) rootView.findViewById(R.id.determinate_roundbar2);
                arrowImage = (ImageView) rootView.findViewById(R.id.imgv_arrow2);
                titleText = (TextView) rootView.findViewById(R.id.txt_title2);
            } else {
                expandedLayout.setVisibility(GONE);
                normalLayout.setVisibility(VISIBLE);
                iconImage = (ImageView) rootView.findViewById(R.id.imgv_icon3);
                valueText = (TextView) rootView.findViewById(R.id.txt_value3);
                progressBar = (RoundProgressBar) rootView.findViewById(R.id.determinate_roundbar3);
                arrowImage = (ImageView) rootView.findViewById(R.id.imgv_arrow3);
                titleText = (TextView) rootView.findViewById(R.id.txt_title3);
            }
        }

        /**
         * Ids 6 and 9 keep their layout's default value color, icon and ring color, while every id
         * gets its arrow image.
         */
        private void applyColors(int uid) {
            if (uid != 6 && uid != 9) {
                this.valueText.setTextColor(getResources().getColor(ClingCommonUtil.getColorForId(uid)));
                this.iconImage.setImageResource(ClingCommonUtil.getIconForType(uid));
                this.progressBar.setCricleProgressColor(getResources().getColor(ClingCommonUtil.getColorForId(uid)));
            }
            this.arrowImage.setImageResource(ClingCommonUtil.getLayoutIdByIndex(uid));
        }

        /**
         * Must run before bind, since the child view fields stay null until initViews assigns
         * them.
         */
        public void setExpanded(boolean isExpanded) {
            this.isExpanded = isExpanded;
            initViews(isExpanded);
        }

        /**
         * Sets visibility, progress and text for one tile. Ids 6 and 9 show only the arrow. Ids
         * 15, 16, 20 and 22, and id 1 in modes A to C, show the arrow and ring. For other ids, a
         * progress of 100 or more swaps the arrow for a spinning icon and value.
         */
        public void bind(float progress, double value, int uid) {
            applyColors(uid);
            // Stops any spin left by an earlier bind before the branches decide whether to start a
            // new one.
            iconImage.clearAnimation();

            // 进度达到100时图标旋转动画
            if (uid == 6 || uid == 9) {
                iconImage.setVisibility(GONE);
                valueText.setVisibility(GONE);
                arrowImage.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);

            } else if (uid == 15 || uid == 20 || uid == 22 || uid == 16 ||
                                             uid == 1 && (DisplayUtils.isDisplayModeA() ||
                                             DisplayUtils.isDisplayModeB() || DisplayUtils.isDisplayModeC())) {
                // Java's && binds tighter than ||, so the display-mode test in this condition
                // applies only to id 1.
                iconImage.setVisibility(GONE);
                valueText.setVisibility(GONE);
                arrowImage.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);

            } else if (progress >= 100.0) {
                // One full turn every 5000 ms about the icon's center, repeated until the
                // animation is cleared.
                RotateAnimation anim = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
                anim.setDuration(5000);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(RotateAnimation.INFINITE);
                iconImage.startAnimation(anim);

                iconImage.setVisibility(VISIBLE);
                valueText.setVisibility(VISIBLE);
                arrowImage.setVisibility(GONE);

            } else {
                iconImage.setVisibility(GONE);
                valueText.setVisibility(GONE);
                arrowImage.setVisibility(VISIBLE);
            }
            if (uid != 6 && uid != 9) {
                // Truncated to int, so a progress of 99.9 shows as 99 and does not trigger the
                // spin branch.
                progressBar.setProgress((int) progress);
            }


            SpannableString ss;
            String strValue;
            if (uid == 0) { // 刷新得分
                String strWeek = getResources().getString(R.string.stress_current);
                strValue = strWeek + " " + formatValue(uid, value);

            } else if (uid == 15 ) {// 刷新BP
                int bpValue = (int) value;
                // Reverses the packing from rebuildTiles: 120080 gives 120 and 80.
                int bpSystole = bpValue / 1000;
                int bpDiastole = bpValue % 1000;
                // A zero in either half shows a zero reading instead.
                if (bpSystole == 0 || bpDiastole == 0) {
                    strValue = " 0  /  0   " + getResources().getString(R.string.mmHg_unit);
                } else {
                    strValue = String.valueOf(bpSystole) + "/" +
                                        String.valueOf(bpDiastole) + " " + getResources().getString(R.string.mmHg_unit);
                }

            } else if (uid == 20){
                strValue = formatValue(uid, value) + "%";

            } else if (uid == 22) {
                strValue = formatValue(uid, value);

            } else if (uid == 16) {
                // At least one integer digit and exactly one decimal, so 72.46 shows as 72.5.
                NumberFormat format = new DecimalFormat("##0.0");
                String strWeightInKgValue = format.format(value) + getResources().getString(R.string.kilogram);
                // isMetricUnit() is true for units bit 0, which the settings screen shows as imperial.
                if (ClingCommonUtil.isMetricUnit()) {
                    strWeightInKgValue = format.format(DisplayUtils.convertWeight((float) value)) + getResources().getString(R.string.lb);
                }
                strValue = strWeightInKgValue;

            } else if (uid == 3) {
                strValue = ClingCommonUtil.formatIntegerWithComma((int)value) + getResources().getString(R.string.steps);

            } else if (uid == 4) {
                strValue = ClingCommonUtil.formatIntegerWithComma((int)value) + getResources().getString(R.string.kilocalorie);

            } else if (uid == 1 && (DisplayUtils.isDisplayModeB() || DisplayUtils.isDisplayModeC())) {
                // Reverses the packing from rebuildTiles: 335368 / 1000 is 335, and dividing by
                // 10.0 gives 33.5; 335368 % 1000 is 368, giving 36.8.
                int skinBodyTemperature = (int) value;
                double weekSkinTemperature = skinBodyTemperature / 1000 / 10.0;
                double weekBodyTemperature = skinBodyTemperature % 1000 / 10.0;
                strValue = formatValue(uid, weekSkinTemperature) + "/" + formatValue(uid, weekBodyTemperature);

            } else if (uid == 2) {
                String strSleepTime = getResources().getString(R.string.total_sleep);
                strValue = strSleepTime + " " + formatValue(uid, value);

            } else {
                strValue = formatValue(uid, value);
            }

            // These ids build their text without formatSpannableDigits, so the digit sizes are
            // applied here one character at a time.
            if (uid == 15 || uid ==3 || uid == 4 || (uid ==1 && (DisplayUtils.isDisplayModeB() || DisplayUtils.isDisplayModeC()))) {// 特定文字大小
                ss = new SpannableString(strValue);
                for (int index = 0; index < strValue.length(); index++) {
                    char sign = strValue.charAt(index);
                    // Codes 47 to 57 are '/' and '0' to '9', so in "120/80 mmHg" the numbers and
                    // the slash are enlarged while the unit text keeps its size.
                    if ((sign >= 47 && sign <= 57) || (sign == ',') ) {
                        // 15 px in expanded mode and 20 px otherwise, matching the sizes passed to
                        // formatSpannableDigits below.
                        ss.setSpan(isExpanded? new TextAppearanceSpan(null, Typeface.NORMAL, DisplayUtils.getTextSizePx(15.0F), null, null) :
                                               new TextAppearanceSpan(null, Typeface.NORMAL, DisplayUtils.getTextSizePx(20.0F), null, null), index, index + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);// 改变数字字体大小
                    }
                }
            } else if (this.isExpanded == true) {
                ss = ClingCommonUtil.formatSpannableDigits(strValue, 15);
            } else {
                ss = ClingCommonUtil.formatSpannableDigits(strValue, 20);
            }

            titleText.setText(ss);
        }

        /**
         * Only inflates and attaches the content. setExpanded and then bind must follow before the
         * tile shows anything.
         */
        public UnitView(Context context, AttributeSet attrs) {
            super(context, attrs);

            rootView = LayoutInflater.from(context).inflate(R.layout.activity_line_fourlineinfo_unit, null, true);
            this.addView(rootView);
        }
    }
}
