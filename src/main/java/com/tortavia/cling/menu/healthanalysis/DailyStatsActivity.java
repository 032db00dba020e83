/*
 * Shows four swipeable cards that summarise the current day for the user: heart rate, skin
 * temperature, a table comparing today with the previous day, and a step chart. onCreate loads the
 * shared profile and database helper and fills the profile header. It then builds each card and
 * fills it with today's data as soon as it is constructed, so the cards show a snapshot taken when
 * the screen opens. The cards are held in a list that backs the pager, and the pager's page index
 * drives the four bottom indicator images. The avatar is requested once the network is ready and
 * comes back through downloadCallback.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.SimpleListAdapter;
import app.model2.HealthRecord;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.basictiles.SportChartsActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

import cling.db.DatabaseHelper;

@Deprecated
@SuppressLint("InflateParams")
public class DailyStatsActivity extends ClingFinalBaseActivity {

    /**
     * Log tag; onCreate enables logging for it, and the header and skin temperature code log under
     * it.
     */
    private String tag = DailyStatsActivity.class.getSimpleName();
    private RecyclingImageView avatarView = null;
    private ImageView genderIcon = null;
    private TextView nameText = null;
    private TextView ageText = null;

    /**
     * Pager holding the four cards; setupPager creates it, and onFling uses its bounds to decide
     * which flings the base activity may handle.
     */
    private ClingViewPager pager;

    /**
     * Shared profile from DeviceState, set in onCreate; bindProfileViews, getAgeText and
     * onNetworkReady all dereference it.
     */
    private UserProfile userProfile = null;
    /**
     * Singleton helper; each card's update method runs its queries on it and then calls close on
     * it.
     */
    private DatabaseHelper statsDatabase = null;
    /**
     * Card views in page order, handed as they are to the pager adapter.
     */
    private List cardList = null;
    /**
     * Read only once, to highlight the first indicator at startup.
     */
    private int selectedPage = 0;

    /**
     * Page indexes of the cards, matching the order in which addCards adds them to cardList.
     */
    public static final int ViewPageHeartRate = 0;
    public static final int ViewPageSKinTemp = 1;
    public static final int ViewPageHealthTrend = 2;
    public static final int ViewPageStep = 3;
    /**
     * Indicator image ids indexed by page; updatePageIndicators expects one entry per card, in the
     * same order as the ViewPage constants.
     */
    public static final int[] BottomPageIndexResourceID = {R.id.activity_daily_stats_heartview_next_arrow,
            R.id.activity_daily_stats_skintempview_next_arrow, R.id.activity_daily_stats_trendview_per_arrow,
            R.id.activity_daily_stats_stepview_per_arrow};


    /**
     * Looks up the header views and fills them from userProfile; gender 0 picks the male icon and
     * any other value the female one.
     */
    private void bindProfileViews() {
        avatarView = (RecyclingImageView) findViewById(R.id.activity_daily_stats_userimage);
        genderIcon = (ImageView) findViewById(R.id.activity_daily_stats_gender);
        nameText = (TextView) findViewById(R.id.activity_daily_stats_username);
        ageText = (TextView) findViewById(R.id.activity_daily_stats_userage);

        genderIcon.setImageResource(
                userProfile.gender == 0 ? R.drawable.icon_male : R.drawable.icon_female);
        nameText.setText(userProfile.nickname);

        LogUtil.logInfo(tag, "mUserProfileModel.mnAge is " + userProfile.age2);

        ageText.setText(getAgeText());
    }

    /**
     * Skin temperature card: the current value, a status label, and the minutes spent in three
     * temperature bands, drawn as bars.
     */
    private class SkinTempCard extends ClingBaseView {
        public TextView temperatureText = null;
        public TextView statusText = null;

        public TextView firstValueText = null;
        public TextView secondValueText = null;
        public TextView thirdValueText = null;

        public ProgressBar firstProgress = null;
        public ProgressBar secondProgress = null;
        public ProgressBar thirdProgress = null;

        public View clickArea = null;

        /**
         * Fills the card from today's day record and three band counts; addCards calls it once,
         * right after construction.
         */
        public void updateSkinTempContent() {

            LogUtil.logInfo(tag, "setSkinTempContent is in");

            // Start of today in seconds, used both for the day record and for the band queries.
            long todayTime = DateUtils.getTodayBeginSeconds();

            HealthRecord healthRecord = DisplayUtils.getDayTotalRecord(todayTime);

            // type 1: skin temperature
            double skinTemp = ClingCommonUtil.getStatValueFromRecord(1, healthRecord, false);

            // The cast truncates, so 36.9 is labelled as 36 by getTemperatureLabel and falls in
            // its second level, not its first.
            String statusLabel = getTemperatureLabel((int) skinTemp);
            statusText.setText(statusLabel);

            // Minutes of today in each band: 30 to 35 first, 20 to 29.99 second, 35.01 to 45
            // third.
            long t1 = statsDatabase.countSkinTempMinutesOfDay(todayTime, 30, 35);
            long t2 = statsDatabase.countSkinTempMinutesOfDay(todayTime, 20, 29.99);
            long t3 = statsDatabase.countSkinTempMinutesOfDay(todayTime, 35.01, 45);

            // Largest of the three counts, so that the longest band fills its bar completely.
            long longestBand = 0;
            longestBand = t1;
            if (t2 > t1) {
                longestBand = t2;
            }
            if (t3 > longestBand) {
                longestBand = t3;
            }

            // Closed after the band queries; the counts are already held in locals.
            statsDatabase.close();


            temperatureText.setText(ClingCommonUtil.formatOneDecimalUnit(skinTemp));

            SpannableStringBuilder sb;

            sb = ClingCommonUtil.formatSpannableString(TimeFormat.formatHourMinuteShort(t1), 12, Color.GRAY);
            firstValueText.setText(sb);

            sb = ClingCommonUtil.formatSpannableString(TimeFormat.formatHourMinuteShort(t2), 12, Color.GRAY);
            secondValueText.setText(sb);

            sb = ClingCommonUtil.formatSpannableString(TimeFormat.formatHourMinuteShort(t3), 12, Color.GRAY);
            thirdValueText.setText(sb);

            // Bars are scaled against the longest band: counts of 30, 60 and 15 give 50, 100 and
            // 25. When all counts are zero the division is skipped and every bar is set to empty.
            if (longestBand > 0) {
                firstProgress.setProgress((int) ((t1 * 1.0f / longestBand) * 100));
                secondProgress.setProgress((int) ((t2 * 1.0f / longestBand) * 100));
                thirdProgress.setProgress((int) ((t3 * 1.0f / longestBand) * 100));
            }
            else {
                firstProgress.setProgress(0);
                secondProgress.setProgress(0);
                thirdProgress.setProgress(0);
            }
        }

        /**
         * Inflates the card layout, binds its views, and makes the click area open the chart
         * screen for chart type 1 at the current time.
         */
        public SkinTempCard(Context context, AttributeSet attrs) {
            super(context, attrs);

            View contentView = LayoutInflater.from(context).inflate(R.layout.basicview_skintemp, null);

            temperatureText = (TextView) contentView.findViewById(R.id.basicview_skintemp_temprature);
            statusText = (TextView) contentView.findViewById(R.id.basicview_skintemp_status);

            firstValueText = (TextView) contentView.findViewById(R.id.basicview_skintemp_first_value);
            secondValueText = (TextView) contentView.findViewById(R.id.basicview_skintemp_second_value);
            thirdValueText = (TextView) contentView.findViewById(R.id.basicview_skintemp_third_value);

            firstProgress = (ProgressBar) contentView.findViewById(R.id.basicview_first_progressbar);
            secondProgress = (ProgressBar) contentView.findViewById(R.id.basicview_second_progressbar);
            thirdProgress = (ProgressBar) contentView.findViewById(R.id.basicview_third_progressbar);

            clickArea = contentView.findViewById(R.id.basicview_skintemp_clickarea);
            clickArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Millis are divided by 1000 because openSportCharts stores the time in
                    // seconds under daytime.
                    openSportCharts(DateUtils.getNowMillis() / 1000, 1);
                }
            });

            // Adds the inflated layout as the first child of this card.
            addView(contentView, 0);
        }

        ;
    }

    /**
     * Starts SportChartsActivity with the chart type under sportType and a time in seconds under
     * daytime.
     */
    private void openSportCharts(long currentTime, int chartType) {
        Bundle bundle = new Bundle();
        bundle.putInt("sportType", chartType);
        bundle.putLong("daytime", currentTime);
        openActivityWithBundle(SportChartsActivity.class, bundle);
    }


    /**
     * Maps a heart rate to one of seven status strings, from 49–56 for level 1 up to 83 and above
     * for level 7. Below 49, including 0 when there is no data, it returns null.
     */
    private String getHeartRateLabel(int nRate) {
        int nRes = 0;
        if (49 <= nRate && nRate <= 56) {
            nRes = R.string.basicview_heartrate_status_level1;
        }
        else if (57 <= nRate && nRate <= 62) {
            nRes = R.string.basicview_heartrate_status_level2;
        }
        else if (63 <= nRate && nRate <= 66) {
            nRes = R.string.basicview_heartrate_status_level3;
        }
        else if (67 <= nRate && nRate <= 70) {
            nRes = R.string.basicview_heartrate_status_level4;
        }
        else if (71 <= nRate && nRate <= 75) {
            nRes = R.string.basicview_heartrate_status_level5;
        }
        else if (76 <= nRate && nRate <= 82) {
            nRes = R.string.basicview_heartrate_status_level6;
        }
        else if (83 <= nRate) {
            nRes = R.string.basicview_heartrate_status_level7;
        }

        // nRes is still 0 only when no range matched.
        if (nRes != 0) {
            return getString(nRes);
        }
        return null;
    }


    /**
     * Heart rate card: today's rate with a status label, and the minutes spent in three heart rate
     * ranges shown as bars.
     */
    private class HeartRateCard extends ClingBaseView {
        public TextView scoreText = null;
        public TextView statusText = null;
        public ImageView iconView = null;

        public TextView lowValueText = null;
        public TextView midValueText = null;
        public TextView highValueText = null;

        public ProgressBar lowProgress = null;
        public ProgressBar midProgress = null;
        public ProgressBar highProgress = null;

        public RelativeLayout clickArea = null;

        /**
         * Follows the same flow as the skin temperature card, but uses stat type 0 and heart rate
         * ranges.
         */
        public void updateHeartRateContent() {

            long todayTime = DateUtils.getTodayBeginSeconds();

            HealthRecord healthRecord = DisplayUtils.getDayTotalRecord(todayTime);

            // type 0: heart rate
            int heartRate = (int) ClingCommonUtil.getStatValueFromRecord(0, healthRecord, false);
            // The rate was truncated to int above, before it is formatted and looked up for a
            // label.
            String heartRateLabel = ClingCommonUtil.formatCountLabel(heartRate);
            SpannableStringBuilder sb = ClingCommonUtil.formatSpannableString(heartRateLabel, 12, Color.GRAY);

            String statusLabel = getHeartRateLabel(heartRate);

            statusText.setText(statusLabel);
            scoreText.setText(sb);

            // Minutes today in the 75–100, 90–125 and 110–150 ranges; the ranges overlap one
            // another.
            long t1 = statsDatabase.countHeartRateMinutesOfDay(todayTime, 75, 100);
            long t2 = statsDatabase.countHeartRateMinutesOfDay(todayTime, 90, 125);
            long t3 = statsDatabase.countHeartRateMinutesOfDay(todayTime, 110, 150);

            long longestBand = 0;
            longestBand = t1;
            if (t2 > t1) {
                longestBand = t2;
            }
            if (t3 > longestBand) {
                longestBand = t3;
            }

            // Closed once the three counts have been read.
            statsDatabase.close();


            sb = ClingCommonUtil.formatSpannableString(TimeFormat.formatHourMinuteShort(t1), 12, Color.GRAY);
            lowValueText.setText(sb);

            sb = ClingCommonUtil.formatSpannableString(TimeFormat.formatHourMinuteShort(t2), 12, Color.GRAY);
            midValueText.setText(sb);

            sb = ClingCommonUtil.formatSpannableString(TimeFormat.formatHourMinuteShort(t3), 12, Color.GRAY);
            highValueText.setText(sb);


            // Bars are scaled to the largest band, as in the skin temperature card; for example
            // 40, 20 and 0 minutes give 100, 50 and 0.
            if (longestBand > 0) {
                lowProgress.setProgress((int) ((t1 * 1.0f / longestBand) * 100));
                midProgress.setProgress((int) ((t2 * 1.0f / longestBand) * 100));
                highProgress.setProgress((int) ((t3 * 1.0f / longestBand) * 100));
            }
            else {
                lowProgress.setProgress(0);
                midProgress.setProgress(0);
                highProgress.setProgress(0);
            }
        }

        /**
         * Inflates the heart rate layout, binds its views, and opens chart type 0 on click.
         */
        public HeartRateCard(Context context, AttributeSet attrs) {
            super(context, attrs);

            View contentView = LayoutInflater.from(context).inflate(R.layout.basicview_heartrate, null);

            scoreText = (TextView) contentView.findViewById(R.id.basicview_heartrate_score);
            statusText = (TextView) contentView.findViewById(R.id.basicview_heartrate_status);

            lowValueText = (TextView) contentView.findViewById(R.id.basicview_heartrate_low_value);
            midValueText = (TextView) contentView.findViewById(R.id.basicview_heartrate_mid_value);
            highValueText = (TextView) contentView.findViewById(R.id.basicview_heartrate_hight_value);

            lowProgress = (ProgressBar) contentView.findViewById(R.id.basicview_low_progressbar);
            midProgress = (ProgressBar) contentView.findViewById(R.id.basicview_mid_progressbar);
            highProgress = (ProgressBar) contentView.findViewById(R.id.basicview_high_progressbar);

            clickArea = (RelativeLayout) contentView.findViewById(R.id.basicview_heartrate_clickarea);
            clickArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSportCharts(DateUtils.getNowMillis() / 1000, 0);
                }
            });

            addView(contentView, 0);
        }

        ;
    }


    /**
     * Trend card comparing five of today's daily totals with the previous day's; each row shows
     * today's value, the size of the change and a direction icon.
     */
    private class HealthTrendCard extends ClingBaseView {
        public TextView firstValueText = null;
        public TextView firstDeltaText = null;
        public ImageView firstIcon = null;

        public TextView secondValueText = null;
        public TextView secondDeltaText = null;
        public ImageView secondIcon = null;

        public TextView thirdValueText = null;
        public TextView thirdDeltaText = null;
        public ImageView thirdIcon = null;

        public TextView fourthValueText = null;
        public TextView fourthDeltaText = null;
        public ImageView fourthIcon = null;

        public TextView fifthValueText = null;
        public TextView fifthDeltaText = null;
        public ImageView fifthIcon = null;

        /**
         * Third row, formatted with value type 4. Here a tie counts as a rise, because the test is
         * >= while the other rows use >.
         */
        private void updateThirdMetric(int lastValue, int todayValue) {

            SpannableStringBuilder sb = ClingCommonUtil
                    .formatSpannableString(ClingCommonUtil.formatValueString(4, todayValue),
                            12, Color.GRAY);
            thirdValueText.setText(sb);
            // Only the size of the change is shown, and the direction comes from the background
            // and icon; last 1200 and today 900 shows 300 with the down icon.
            String diff = ClingCommonUtil.formatValueString(4, Math.abs(todayValue - lastValue));
            sb = ClingCommonUtil.formatSpannableString(diff, 12, Color.WHITE);
            thirdDeltaText.setText(sb);

            // A rise gets the red background, gray text and up icon; otherwise the row gets the
            // plain background, white text and down icon.
            if (todayValue >= lastValue) {
                thirdDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded_red);
                thirdDeltaText.setTextColor(Color.GRAY);
                thirdIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_up);
            }
            else {
                thirdDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded);
                thirdDeltaText.setTextColor(Color.WHITE);
                thirdIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_down);
            }
        }

        /**
         * Fifth row, formatted with value type 5; equal values show as a fall.
         */
        private void updateFifthMetric(int lastValue, int todayValue) {

            SpannableStringBuilder sb = ClingCommonUtil
                    .formatSpannableString(ClingCommonUtil.formatValueString(5, todayValue),
                            12, Color.GRAY);

            fifthValueText.setText(sb);

            String diff = ClingCommonUtil.formatValueString(5, Math.abs(todayValue - lastValue));
            sb = ClingCommonUtil.formatSpannableString(diff, 12, Color.WHITE);
            fifthDeltaText.setText(sb);

            if (todayValue > lastValue) {
                fifthDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded_red);
                fifthDeltaText.setTextColor(Color.GRAY);
                fifthIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_up);
            }
            else {
                fifthDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded);
                fifthDeltaText.setTextColor(Color.WHITE);
                fifthIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_down);
            }
        }

        /**
         * First row, formatted as hours and minutes; equal values show as a fall.
         */
        private void updateFirstMetric(int lastValue, int todayValue) {
            SpannableStringBuilder sb = ClingCommonUtil
                    .formatSpannableString(TimeFormat.formatHourMinuteShort(todayValue),
                            12, Color.GRAY);
            firstValueText.setText(sb);

            String diff = TimeFormat.formatHourMinuteShort(Math.abs(todayValue - lastValue));
            sb = ClingCommonUtil.formatSpannableString(diff, 12, Color.WHITE);
            firstDeltaText.setText(sb);

            if (todayValue > lastValue) {
                firstDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded_red);
                firstDeltaText.setTextColor(Color.GRAY);
                firstIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_up);
            }
            else {
                firstDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded);
                firstDeltaText.setTextColor(Color.WHITE);
                firstIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_down);
            }
        }


        /**
         * Fourth row, also formatted as hours and minutes; equal values show as a fall.
         */
        private void updateFourthMetric(int lastValue, int todayValue) {
            SpannableStringBuilder sb = ClingCommonUtil
                    .formatSpannableString(TimeFormat.formatHourMinuteShort(todayValue),
                            12, Color.GRAY);
            fourthValueText.setText(sb);

            String diff = TimeFormat.formatHourMinuteShort(Math.abs(todayValue - lastValue));
            sb = ClingCommonUtil.formatSpannableString(diff, 12, Color.WHITE);
            fourthDeltaText.setText(sb);

            if (todayValue > lastValue) {
                fourthDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded_red);
                fourthDeltaText.setTextColor(Color.GRAY);
                fourthIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_up);
            }
            else {
                fourthDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded);
                fourthDeltaText.setTextColor(Color.WHITE);
                fourthIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_down);
            }
        }


        /**
         * Second row, formatted with value type 3; equal values show as a fall.
         */
        private void updateSecondMetric(int lastValue, int todayValue) {
            SpannableStringBuilder sb = ClingCommonUtil
                    .formatSpannableString(ClingCommonUtil.formatValueString(3, todayValue),
                            12, Color.GRAY);
            secondValueText.setText(sb);

            String diff = ClingCommonUtil.formatValueString(3, Math.abs(todayValue - lastValue));
            sb = ClingCommonUtil.formatSpannableString(diff, 12, Color.WHITE);
            secondDeltaText.setText(sb);

            if (todayValue > lastValue) {
                secondDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded_red);
                secondDeltaText.setTextColor(Color.GRAY);
                secondIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_up);
            }
            else {
                secondDeltaText.setBackgroundResource(R.drawable.bg_healthanalysis_ecig_rounded);
                secondDeltaText.setTextColor(Color.WHITE);
                secondIcon.setBackgroundResource(R.drawable.icon_healthanalysis_ecig_down);
            }
        }

        /**
         * Loads today's and the previous day's totals and fills all five rows; the row methods
         * share no state, so their call order does not matter.
         */
        public void updateAllMetrics() {
            long todayTime = DateUtils.getTodayBeginSeconds();
            // The previous day starts 86400 seconds before today's start.
            long lastTime = todayTime - 24 * 3600;

            HealthRecord todayRecord = DisplayUtils.getDayTotalRecord(todayTime);
            HealthRecord lastRecord = DisplayUtils.getDayTotalRecord(lastTime);


            // Sleep, steps, calories, sports time and distance go to the first, second, third,
            // fourth and fifth rows.
            updateFirstMetric(lastRecord.sleepTotal, todayRecord.sleepTotal);
            updateSecondMetric(lastRecord.stepTotal, todayRecord.stepTotal);
            // Calories are truncated to int for both display and comparison.
            updateThirdMetric((int) lastRecord.caloriesTotal, (int) todayRecord.caloriesTotal);
            updateFifthMetric(lastRecord.distanceTotal, todayRecord.distanceTotal);
            updateFourthMetric(lastRecord.sportsTimeTotal, todayRecord.sportsTimeTotal);

            statsDatabase.close();
        }

        /**
         * Inflates the trend layout and binds the value, delta and icon views of each of the five
         * rows.
         */
        public HealthTrendCard(Context context, AttributeSet attrs) {
            super(context, attrs);
            View contentView = LayoutInflater.from(context).inflate(R.layout.basicview_health_trend, null);

            firstValueText = (TextView) contentView.findViewById(R.id.basicview_trend_first_value);
            firstDeltaText = (TextView) contentView.findViewById(R.id.basicview_trend_first_delta);
            firstIcon = (ImageView) contentView.findViewById(R.id.basicview_trend_first_img);

            secondValueText = (TextView) contentView.findViewById(R.id.basicview_trend_seconde_value);
            secondDeltaText = (TextView) contentView.findViewById(R.id.basicview_trend_second_delta);
            secondIcon = (ImageView) contentView.findViewById(R.id.basicview_trend_second_img);

            thirdValueText = (TextView) contentView.findViewById(R.id.basicview_trend_third_value);
            thirdDeltaText = (TextView) contentView.findViewById(R.id.basicview_trend_third_delta);
            thirdIcon = (ImageView) contentView.findViewById(R.id.basicview_trend_third_img);

            fourthValueText = (TextView) contentView.findViewById(R.id.basicview_trend_fourth_value);
            fourthDeltaText = (TextView) contentView.findViewById(R.id.basicview_trend_fourth_delta);
            fourthIcon = (ImageView) contentView.findViewById(R.id.basicview_trend_fourth_img);

            fifthValueText = (TextView) contentView.findViewById(R.id.basicview_trend_fifth_value);
            fifthDeltaText = (TextView) contentView.findViewById(R.id.basicview_trend_fifth_delta);
            fifthIcon = (ImageView) contentView.findViewById(R.id.basicview_trend_fifth_img);

            addView(contentView, 0);
        }

        ;
    }

    /**
     * Step card that hosts the step chart view; the chart loads its own data.
     */
    private class StepCard extends ClingBaseView {

        DailyStatsStepsView stepsView;

        /**
         * Requests a redraw of the chart, which queries its step data again in onDraw.
         */
        public void redraw() {
            stepsView.invalidate();
        }

        public StepCard(Context context, AttributeSet attrs) {
            super(context, attrs);

            View contentView = LayoutInflater.from(context).inflate(R.layout.basicview_daystepchart, null);

            stepsView = (DailyStatsStepsView) contentView.findViewById(R.id.basicview_dailysteps_chart);
            addView(contentView, 0);

        }
    }


    /**
     * Maps a whole-degree temperature to five status strings: above 36 is level 1, 34–36 level 2,
     * 32–33 level 3, 30–31 level 4, and anything lower, including 0, level 5.
     */
    private String getTemperatureLabel(int temperature) {
        int nRes = 0;
        if (temperature > 36) {
            nRes = R.string.basicview_skintemprature_status_level1;
        }
        else if (34 <= temperature && temperature <= 36) {
            nRes = R.string.basicview_skintemprature_status_level2;
        }
        else if (32 <= temperature && temperature < 34) {
            nRes = R.string.basicview_skintemprature_status_level3;
        }
        else if (30 <= temperature && temperature < 32) {
            nRes = R.string.basicview_skintemprature_status_level4;
        }
        else {
            nRes = R.string.basicview_skintemprature_status_level5;
        }

        return getString(nRes);
    }

    /**
     * Binds the pager to the card list and keeps the indicators in step with the selected page;
     * cardList must be filled before this runs.
     */
    private void setupPager() {

        pager = (ClingViewPager) findViewById(R.id.activity_sportcharts_viewpager);
        pager.setScrollable(true);

        SimpleListAdapter cardAdapter = new SimpleListAdapter(cardList);
        pager.setAdapter(cardAdapter);

        pager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        updatePageIndicators(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                }
        );
    }

    /**
     * Shows the white image on the indicator at index i and the plain one on the rest; an index
     * outside the array leaves every indicator plain.
     */
    private void updatePageIndicators(int i) {

        for (int x = 0; x < BottomPageIndexResourceID.length; ++x) {
            ImageView v = (ImageView) findViewById(BottomPageIndexResourceID[x]);
            if (x == i) {
                v.setImageResource(R.drawable.icon_challengeview_page_slip_white);
            }
            else {
                v.setImageResource(R.drawable.icon_challengeview_page_slip);
            }
        }
    }

    @Override
    protected void initNavBar() {
        // Assigns the navigation bar that onCreate later gives a title.
        this.navBar = (NavigationBarView) this.findViewById(R.id.activity_daily_stats_navbarview);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onNetworkReady() {
        // Starts loading the avatar image; the downloaded result arrives in downloadCallback.
        LogUtil.logInfo(tag, "mUserProfileModel.mAvatar is " + userProfile.avatar);
        loadImageCached(avatarView, userProfile.avatar, downloadCallback, true, true);
    }

    /**
     * Age text for the header, taken from age2.
     */
    protected String getAgeText() {
        return String.valueOf(userProfile.age2);
    }

    /**
     * Order matters here: the profile and database must be set before bindProfileViews and the
     * card updates, and the cards must exist before setupPager builds the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(tag);
        userProfile = DeviceState.getInstance().getSharedHelper();
        statsDatabase = DatabaseHelper.getInstance();

        // Uses navBar, which is assigned only in initNavBar.
        this.navBar.setNavTitle(R.string.activity_bracelet_dailystats_title);

        bindProfileViews();

        cardList = new ArrayList();

        addCards(cardList);

        setupPager();
        updatePageIndicators(selectedPage);
    }

    /**
     * Builds the four cards in page order and fills each one with data before adding it.
     */
    private void addCards(List cardList) {
        HeartRateCard heartRateCard = new HeartRateCard(this, null);
        heartRateCard.updateHeartRateContent();
        cardList.add(heartRateCard);

        SkinTempCard skinTempCard = new SkinTempCard(this, null);
        skinTempCard.updateSkinTempContent();
        cardList.add(skinTempCard);

        HealthTrendCard healthTrendCard = new HealthTrendCard(this, null);
        healthTrendCard.updateAllMetrics();
        cardList.add(healthTrendCard);

        StepCard stepCard = new StepCard(this, null);
        stepCard.redraw();
        cardList.add(stepCard);
    }

    /**
     * Only file downloads are handled: the downloaded object and its URL are passed to
     * createImageView; the other callbacks do nothing or return false.
     */
    private ResponseListener downloadCallback = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest request, String response) {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {

            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {
            LogUtil.logInfo(tag, "request.mRequestUrl is " + request.url);

            createImageView(request.url, obj);
        }


        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {

        }
    };

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_daily_stats_layout);
    }

    /**
     * Flings that start inside the pager return false, so the pager keeps its swipe; all other
     * flings go to the base handler.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        if (isTouchInView((int) e1.getX(), (int) e1.getY(), pager)) {
            return false;
        }

        return super.onFling( e1,  e2,  velocityX,
                 velocityY);
    }
}
