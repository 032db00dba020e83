/*
 * Displays workout statistics in a layout it inflates and adds to itself, with setters that turn
 * duration, calories, distance and pace into text. For the sport type codes listed in updatePace,
 * updateMaxPace and updateMinPace, the three pace views show 3600 divided by the value instead of
 * minutes and seconds, while other codes fall through to setPace, setMaxPace and setMinPace.
 * Several values pass through DisplayUtils conversions when ClingCommonUtil.isMetricUnit() returns
 * true. A toggle button flips a flag and reports it to the MarkLocateListener set through
 * setMarkLoacteListener.
 */
package com.tortavia.cling.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;

import java.text.DecimalFormat;
import java.util.Locale;

public class MapStatisticsView extends ClingBaseView {

    private RelativeLayout bottomLayout;
    TextView totalDistanceView;
    TextView durationView;
    TextView distanceView;
    TextView caloriesView;
    TextView paceView;
    TextView maxPaceView;
    TextView minPaceView;
    ImageView toggleButton;
    private ImageView upDownImageView;
    private MarkLocateListener markListener;
    /**
     * Starts false and flips on every tap of toggleButton, whether or not a listener is set.
     */
    private boolean toggled = false;
    /**
     * The inflated layout; updatePace and setPace look up the pace icon and title inside it.
     */
    private View expandedView;


    private void initViews ( View v, Context context, AttributeSet attrs ) {
        bottomLayout = (RelativeLayout) v.findViewById(R.id.layout);
        totalDistanceView = (TextView)v.findViewById(R.id.textview_total_distance);
        distanceView = (TextView)v.findViewById(R.id.textview_distance);
        caloriesView = (TextView)v.findViewById(R.id.textview_calorie);
        durationView = (TextView)v.findViewById(R.id.textview_duration);
        paceView = (TextView)v.findViewById(R.id.textview_pace);
        maxPaceView = (TextView)v.findViewById(R.id.textview_max_pace);
        minPaceView = (TextView)v.findViewById(R.id.textview_min_pace);
        toggleButton = (ImageView)v.findViewById(R.id.imageview_mark);
        upDownImageView = (ImageView)v.findViewById(R.id.imageview_up_down);
        // Attaches the inflated layout as a child, so the views found above are the ones shown
        // inside this view.
        addView(v);

        toggleButton.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                toggled = !toggled;
                // The icon is swapped only when a listener is set; the flag flips either way.
                if (markListener != null) {
                    markListener.onToggled(toggled);
                    toggleButton.setImageResource(toggled ? R.drawable.icon_left_new : R.drawable.icon_right_new);
                }
            }
        });
    }

    public void updateMaxPace(int sportsType, long max) {

        // these sports types show a rate per hour instead of a pace
        if ( (sportsType >= 10 && sportsType <= 16) ||
                sportsType == 1001 || sportsType == 4001 || sportsType == 5001 ||
                sportsType == 7001 || sportsType == 8001 || sportsType == 9006 ||
                sportsType == 10006 || sportsType == 11006) {

            // Stays 0 when max is 0 or less, or 2400 or more; otherwise it is 3600 / max, so max
            // 1200 gives 3.0.
            double caloriePerM = 0;

            if(max < 2400) {
                if(max > 0){
                    caloriePerM = 3600.0 / (double) max;
                }
            }

            String cpmStr = ClingCommonUtil.formatSpannableWithSuffix(caloriePerM, -1).toString();
            maxPaceView.setText(cpmStr);
        } else {
            // Other types show the value as minutes and seconds.
            setMaxPace(max);
        }
    }


    public void updateMinPace(int sportsType, long min) {
        // Same type codes as in updateMaxPace and updatePace; a change to one list needs the same
        // change in the other two to keep the three views consistent.
        if ( (sportsType >= 10 && sportsType <= 16) ||
                sportsType == 1001 || sportsType == 4001 || sportsType == 5001 ||
                sportsType == 7001 || sportsType == 8001 || sportsType == 9006 ||
                sportsType == 10006 || sportsType == 11006) {

            // Same rule as updateMaxPace: min 900 gives 4.0, and values outside 1 to 2399 give 0.
            double caloriePerM = 0;

            if(min < 2400) {
                if(min > 0){
                    caloriePerM = 3600.0 / (double) min;
                }
            }

            String cpmStr = ClingCommonUtil.formatSpannableWithSuffix(caloriePerM, -1).toString();
            minPaceView.setText(cpmStr);
        } else {
            setMinPace(min);
        }
    }

    public void updatePace(int sportsType, long pace) {

        if ( (sportsType >= 10 && sportsType <= 16) ||
                sportsType == 1001 || sportsType == 4001 || sportsType == 5001 ||
                sportsType == 7001 || sportsType == 8001 || sportsType == 9006 ||
                sportsType == 10006 || sportsType == 11006) {
            // For rate types, the icon and title of the pace row are replaced inside expandedView.
            ImageView iconView = (ImageView) expandedView.findViewById(R.id.imageview_pace_icon);
            iconView.setImageResource(R.drawable.icon_calories_little);

            TextView titleView = (TextView)expandedView.findViewById(R.id.textview_pace_title);

            if (ClingCommonUtil.isMetricUnit()) {
                titleView.setText(getResources().getString(R.string.common_unit_calories_spm_));
            } else {
                titleView.setText(getResources().getString(R.string.common_unit_calories_cpm_));
            }

            // Unlike the max and min views, there is no 2400 upper limit here.
            float caloriePerM = 0;
            String resultStr = "";
            String calPerMileStr = "";

            // When pace is 0 or less, paceView keeps whatever text it had before.
            if(pace > 0){
                // Float division, so pace 1800 gives 2.00 after formatting.
                caloriePerM = 3600.0F / pace;
                resultStr = String.format(Locale.US, "%.2f", caloriePerM);

                if (ClingCommonUtil.isMetricUnit()) {
                    // When isMetricUnit() is true, the value is passed through
                    // DisplayUtils.convertRate before being formatted to two decimals, and that
                    // replaces the unconverted string.
                    calPerMileStr = String.format(Locale.US, "%.2f", DisplayUtils.convertRate(caloriePerM));
                    resultStr = calPerMileStr;
                }

                paceView.setText(resultStr);
            }

        } else {
            setPace(pace);
        }
    }

    public void setCalories(float calories ) {
        // The cast drops the fraction, so 12.9 calories shows as "12".
        caloriesView.setText(String.valueOf((long)calories));
    }

    public void setUpDownImageViewResid(int id) {
        upDownImageView.setImageResource(id);
    }

    public void setDuration ( long dur ) {
        String durStr = TimeFormat.formatDuration(dur);
        durationView.setText(durStr);
    }

    public interface MarkLocateListener {
        void onToggled( boolean b);
    }

    /**
     * Measures bottomLayout through ClingCommonUtil and does not read this view's own height.
     */
    public float getBottomHeight(){
        return ClingCommonUtil.measureHeight(bottomLayout);
    }

    public void setMarkLoacteListener ( MarkLocateListener listerner ) {
        markListener = listerner;
    }

    public MapStatisticsView(Context c, AttributeSet attr) {
        super(c, attr);
        // Inflated without a parent; initViews attaches it with addView.
        expandedView = LayoutInflater.from(c).inflate(R.layout.view_map_statistics, null);
        initViews(expandedView, c, attr);
    }

    public void setMaxPace(long max) {

        // The conversion overwrites the argument before formatting.
        if (ClingCommonUtil.isMetricUnit())
            max = DisplayUtils.convertPace(max);

        String maxPaceStr = TimeFormat.formatMinutesSeconds(max);
        maxPaceView.setText(maxPaceStr);

    }



    public void setMinPace(long min) {

        if (ClingCommonUtil.isMetricUnit())
            min = DisplayUtils.convertPace(min);

        String minPaceStr = TimeFormat.formatMinutesSeconds(min);
        minPaceView.setText(minPaceStr);

    }

    public void setPace(long pace) {

        // The title is changed only when isMetricUnit() is true; otherwise it keeps what the
        // layout or an earlier updatePace set.
        TextView titleView = (TextView)expandedView.findViewById(R.id.textview_pace_title);
        if (ClingCommonUtil.isMetricUnit()) {
            pace = DisplayUtils.convertPace(pace);
            titleView.setText(getResources().getString(R.string.common_unit_speed_minute_km));
        }

        String paceStr = TimeFormat.formatMinutesSeconds(pace);
        paceView.setText(paceStr);
    }

    public void setTotalDistance(int t) {

        // totalDistanceView gets a label string; the number itself goes to distanceView.
        if (ClingCommonUtil.isMetricUnit()){
            totalDistanceView.setText(getResources().getString(R.string.common_unit_meter_));
        }else {
            totalDistanceView.setText(getResources().getString(R.string.common_text_total_distance_mile));
        }


        String resultDis;

        // "###.000" always gives three decimals but no digit before the point for values under 1,
        // so 500 gives ".500".
        DecimalFormat df = new DecimalFormat("###.000");
        resultDis = df.format((double)t / 1000.0);

        if (ClingCommonUtil.isMetricUnit()) {
            // When isMetricUnit() is true, the string is rebuilt from DisplayUtils.convertDistance
            // applied to the value in thousands.
            resultDis = df.format(DisplayUtils.convertDistance(((double)t / 1000.0)));
        }

        // Adds the missing leading zero, turning ".500" into "0.500".
        if (resultDis.substring(0, 1).equals(".")) {
            resultDis = "0"+resultDis;
        }
        // Dropping the last character leaves two decimals with no further rounding: 1234 becomes
        // "1.234" and then "1.23", and 0 becomes "0.00".
        resultDis = resultDis.substring(0, resultDis.length()-1);
        distanceView.setText(resultDis);
    }
}
