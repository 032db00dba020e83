/*
 * Sleep summary header that fills a set of text views, a water-rise gauge and a row of stars from
 * one night's sleep data. A constructor inflates or receives the root view, and initViews looks up
 * every child, so it must run before refreshData, which reads the health record, stats and
 * analyzer results for the given time and pushes each value into its view. The hours area and the
 * star area forward taps to an optional HighLightListener with a flag telling the two apart.
 * setWaterRiseView and setSleepIndexStar are helpers that refreshData calls once per refresh.
 */
package com.tortavia.cling.basictiles;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.SleepAnalyzer;
import app.util2.ClingCommonUtil;
import app.util2.SleepStatistics;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.ClingWaterRiseView;

import java.util.ArrayList;
import java.util.Locale;

public class SportsStatusSleepHeaderView extends ClingBaseView {
    private final static String TAG = SportsStatusSleepHeaderView.class.getSimpleName();
    private TextView sleepHoursText;
    private TextView durationText;
    private TextView percentText;

    private ClingWaterRiseView waterRiseView;
    private RelativeLayout starLayout;
    private TextView sleepIndexText;
    private ImageView blogButton;


    private RelativeLayout firstClickableLayout;
    private TextView deepSleepText;   // 深睡眠时间
    private TextView lightSleepText;   // 浅睡眠时间

    private RelativeLayout secondClickableLayout;


    /**
     * Shared by both tappable areas. The view is compared by identity, so only taps on those two
     * layouts reach the listener; with no listener set, taps are ignored.
     */
    private View.OnClickListener layoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (highLightListener == null) {
                return;
            }
            if (view == firstClickableLayout) {
                highLightListener.onHighLightClicked(view, true);
            } else if (view == secondClickableLayout) {
                highLightListener.onHighLightClicked(view, false);
            }
        }
    };


    /**
     * The boolean is true for the sleep-hours area and false for the star or score area.
     */
    public interface HighLightListener {
        void onHighLightClicked(View view, boolean sleepbySleep);
    }

    private HighLightListener highLightListener;


    public SportsStatusSleepHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No parent is passed, so the attach flag has no effect and the inflated tree is returned
        // unattached; it is added below at index 0 so that it sits beneath any other children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.sports_status_sleep_header_view, null, true);
        this.initViews(rootView, context, attrs);

        this.addView(rootView, 0);
    }


    /**
     * For callers that already hold an inflated root; it is wired up and added the same way as in
     * the inflating constructor.
     */
    public SportsStatusSleepHeaderView(View rootView, Context context, AttributeSet attrs) {
        super(rootView, context, attrs);

        this.initViews(rootView, context, attrs);

        this.addView(rootView, 0);
    }


    protected void initViews(View rootView, Context context, AttributeSet attrs) {
        this.context = context;
        this.attributes = attrs;

        LogUtil.enableTag(TAG);

        // Every lookup must find its view in the layout, because the fields are used without null
        // checks in refreshData and the helpers.
        waterRiseView = (ClingWaterRiseView) rootView.findViewById(R.id.sports_sleep_waterrise_view);
        percentText = (TextView) rootView.findViewById(R.id.weeksportpage_sleep_percent_text);

        sleepHoursText = (TextView) rootView.findViewById(R.id.sports_sleephours_text);
        durationText = (TextView) rootView.findViewById(R.id.sports_sleepnew_alarm_text);
        deepSleepText = (TextView) rootView.findViewById(R.id.sports_deepsleephours_text);
        lightSleepText = (TextView) rootView.findViewById(R.id.sports_lightsleephours_text);


        sleepIndexText = (TextView) rootView.findViewById(R.id.sports_sleep_score_text);
        starLayout = (RelativeLayout) rootView.findViewById(R.id.sports_sleep_level_layout);

        firstClickableLayout = (RelativeLayout) rootView.findViewById(R.id.sports_sleep_sleephours_layout);
        firstClickableLayout.setOnClickListener(this.layoutClickListener);
        // This is the same id as starLayout, so the star row is also the second tap target, and
        // the stars rebuilt inside it do not remove its click listener.
        secondClickableLayout = (RelativeLayout) rootView.findViewById(R.id.sports_sleep_level_layout);
        secondClickableLayout.setOnClickListener(this.layoutClickListener);

        blogButton = (ImageView) rootView.findViewById(R.id.sports_sleep_blog_btn);
        // The button is only hidden for these packages; its listener is still attached below.
        if (ClingCommonUtil.isEyetoeyePackage() || ClingCommonUtil.isClingPackage()) {
            blogButton.setVisibility(View.GONE);
        }
        blogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any language code ending in "zh" opens the Chinese page, and every other
                // language opens the English one.
                String local = getResources().getConfiguration().locale.getLanguage();
                String url = "";
                if (local.endsWith("zh")) {
                    url = "http://m.blog.sleepvendor.example/home/sleepblog?lang=zh-cn";
                } else {
                    url = "http://m.blog.sleepvendor.example/home/sleepblog?lang=en-us";
                }

                Intent intent = new Intent("android.intent.action.VIEW");
                Uri contentUrl = Uri.parse(url);
                intent.setData(contentUrl);
                SportsStatusSleepHeaderView.this.context.startActivity(intent);
            }
        });
    }


    /**
     * Each section reads its own source for theTime, so a missing record only zeroes that section;
     * data is the raw sleep list passed to the analyzer for classification and scoring.
     */
    public void refreshData(long theTime, ArrayList data) {
        // 睡眠时长*****************begin*********************
        HealthRecord record = DisplayUtils.getHealthRecord(theTime);
        // With no record for the day, the total shows as a zero duration instead of failing.
        double sleepTotalData = (null == record) ? 0 : record.sleepTotal;

        SpannableStringBuilder totalString = ClingCommonUtil.formatDurationGray((long)sleepTotalData);
        sleepHoursText.setText(totalString);
        // 睡眠时长*****************end*********************



        // 总时长*****************begin*********************
        double durationData = ClingCommonUtil.getStatValue(2, theTime);
        SpannableStringBuilder sleepDuration = ClingCommonUtil.formatSpannableString(TimeFormat.formatHourMinuteShort((long) durationData), 9, ClingCommonUtil.getColorByIndexF(2));
        durationText.setText(sleepDuration);
        // 总时长*****************end*********************


        DeviceState devState = DeviceState.getInstance();
        UserProfile profile = devState.getSharedHelper();
        // Age stays 0 when no user profile is stored, and the analyzer receives that value
        // unchanged.
        int age = 0;
        if (null != profile) {
            age = profile.age2;
        }

        // 睡眠分布统计信息  *******begin************
        ArrayList sleepSectorsStatItems = SleepAnalyzer.classifyWithStats(SleepAnalyzer.getClassifiedSleepState(data), age, data);
        // 睡眠分布统计信息 ********end*************

        // Deep and light sleep are summed over the same night, read once.
        long sleepStart = SleepStatistics.getSleepStart(theTime);
        long sleepEnd = SleepStatistics.getSleepEnd(theTime);

        // 深睡眠时间*************** begin ****************
        long deepSleepData = DisplayUtils.getDeepSleepSeconds(sleepStart, sleepEnd);
        SpannableStringBuilder deepSleepString = ClingCommonUtil.formatDurationGray(deepSleepData);
        deepSleepText.setText(deepSleepString);
        // 深睡眠时间*************** end ****************

        // 浅睡眠时间*************** begin *****************
        long lightSleepData = DisplayUtils.getLightSleepSeconds(sleepStart, sleepEnd);
        SpannableStringBuilder lightSleepString = ClingCommonUtil.formatDurationGray(lightSleepData);
        lightSleepText.setText(lightSleepString);
        // 浅睡眠时间*************** end ********************

        // 质量百分比***************** begin *****************
        float fSleepPercent = DisplayUtils.getSleepPercent(theTime);
        // The percentage text is shown only when a total duration exists. It is truncated, so 87.9
        // shows "87%", and clamped, so 123.4 shows "100%"; otherwise "0%" is shown.
        if (durationData > 0) {
            int sleepPercent = (int) fSleepPercent;
            if (sleepPercent > 100) {
                sleepPercent = 100;
            }
            percentText.setText(String.format(Locale.US, "%d%%", sleepPercent));
        } else {
            percentText.setText(String.format(Locale.US, "0%%"));
        }
        // The gauge gets the unclamped float and the unchecked duration, so it rounds on its own:
        // 87.9 fills 88 while the text says 87%.
        setWaterRiseView(fSleepPercent);
        // 质量百分比***************** end  *****************

        // 睡眠指数字符************* begin  ***************
        int index = SleepAnalyzer.getSleepScore(data, sleepSectorsStatItems, profile);
        setSleepIndexStar(index);
        sleepIndexText.setText(getSleepIndexLabel(index));
        // 睡眠指数字符************* end  ***************
    }


    // 按睡眠指数区间取对应的文字
    private String getSleepIndexLabel(int index) {
        String lv = getResources().getString(R.string.cling_sleep_nodata);
        if (index <= 0) {
            lv = getResources().getString(R.string.cling_sleep_nodata);
        } else if (index <= 40 && index > 0) {
            lv = getResources().getString(R.string.cling_sleep_lv1);
        } else if (index <= 60 && index > 40) {
            lv = getResources().getString(R.string.cling_sleep_lv2);
        } else if (index <= 80 && index > 60) {
            lv = getResources().getString(R.string.cling_sleep_lv3);
        } else {
            lv = getResources().getString(R.string.cling_sleep_lv4);
        }
        return lv;
    }


    // 每20分点亮一颗星，最多5颗
    private void setSleepIndexStar(int fSleepIndex) {
        // Integer division: a score of 75 lights 3 stars and leaves 2 empty, 100 or more lights
        // all 5, and anything below 20, including negatives, lights none.
        int iSleepIndex = fSleepIndex / 20;
        if (iSleepIndex > 5) {
            iSleepIndex = 5;
        }

        // Five new star views are built on every refresh, so the old ones must be removed first or
        // they would pile up.
        starLayout.removeAllViews();
        for (int i = 0; i < 5; i++) {
            int len = DisplayUtils.dpToPx(15);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(len, len);
            // Each star is a 15dp square placed at i×15dp plus 1dp, so the five stars touch edge
            // to edge.
            layoutParams.leftMargin = i * len + DisplayUtils.dpToPx(1);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            ImageView star = new ImageView(context);
            star.setLayoutParams(layoutParams);
            int bgId = R.drawable.sleep_index_star_empty;
            if (i < iSleepIndex) {
                bgId = R.drawable.sleep_index_star_full;
            }

            star.setImageResource(bgId);

            starLayout.addView(star);

        }

    }

    private void setWaterRiseView(float fPercent) {
        int color = getResources().getColor(R.color.normalcolor);
        waterRiseView.setForegroundColor(color);
        if (fPercent > 100) {
            fPercent = 100;
        }
        // Clamped before rounding so the gauge never goes past 100.
        int percent = Math.round(fPercent);
        waterRiseView.setPercent(percent);
        waterRiseView.invalidate();
    }

    public void setOnHighLightListener(HighLightListener listener) {
        this.highLightListener = listener;
    }

    /**
     * The icons are looked up in the root view passed in, not a stored one, so the caller must
     * pass the tree that holds both images.
     */
    public void setIconsVisible(View rootView, boolean showing) {
        ImageView rightImage = (ImageView) rootView.findViewById(R.id.sports_sleep_sleepdeprivation_image_right);
        ImageView leftImage = (ImageView) rootView.findViewById(R.id.sports_sleep_sleepdeprivation_image_left);
        rightImage.setVisibility(showing ? View.VISIBLE : View.GONE);
        leftImage.setVisibility(showing ? View.VISIBLE : View.GONE);
    }
}
