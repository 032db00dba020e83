/*
 * Renders one metric tile whose look and contents depend on an integer type code passed to
 * setType. setType stores the code and runs the matching setup method for colors, titles and
 * icons. It then builds one detail row per label that the constructor stored for that type and
 * adds a chart view, which the chart container's tag then points to. updateProgress and
 * updateDetailValues then push values into the progress ring and its spinning overlay, the goal
 * text, the detail rows and the chart. setType has to run first, because the detail rows and the
 * chart reference only exist after it.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.charts.MainPageChartView;

import app.util2.ClingCommonUtil;

import app.model2.HealthRecord;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClingMain2TileView extends ClingBaseView {
    private String tag = ClingMain2TileView.class.getSimpleName();
    private View rootView = null;
    private View coverView = null;
    private ImageView loadingIcon = null;
    private TextView valueHint = null;
    private RoundProgressBar progressBar = null;
    private TextView titleView = null;
    private TextView statusView = null;
    private RelativeLayout leftLayout = null;
    private RelativeLayout midLayout = null;
    private RelativeLayout bottomLayout = null;
    private TextView goalView = null;
    private TextView valueView = null;
    private TextView subtitleView = null;
    private RelativeLayout chartContainer = null;
    private LinearLayout detailContainer = null;
    private ImageView iconView = null;
    private TextView unitView = null;
    private ArrayList detailViews = null;
    private ImageView typeIcon = null;
    /**
     * Holds 0 or 1: 0 selects the skin title and skin reading, 1 the body ones. It is seeded from
     * DeviceState here, re-read in the temperature setup and its click handler, and overwritten by
     * updateProgress from tempBody.
     */
    private int unitMode = DeviceState.getInstance().getConnectionState();
    /**
     * Besides the listed codes, 22 selects the stress tile and updateProgress handles 15
     * separately. Any other code gets no setup, labels or chart color.
     */
    private int type = 0; // 0 = heartrate, 1 = temp, 2 = sleep, 3 = step, 4 = cal
    /**
     * Last non-null chart data given to updateProgress. Tapping the temperature tile redraws it
     * with the other temperature flag.
     */
    private ArrayList dataList;
    /**
     * One shared params object with weight 1, so every detail row gets an equal share of the
     * container's spare space.
     */
    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    /**
     * Maps the typeKey string to that type's ordered detail labels. The label order fixes which
     * detailValue index fills which row.
     */
    private Map detailMap;
    protected AttributeSet attrs;
    /**
     * Returns null for unmapped codes, so detailMap lookups for them find nothing and no detail
     * rows are built.
     */
    private String typeKey( int type )
    {
        String result = null;
        switch (type)
        {
            case 0: result = "heartrate"; break;
            case 1: result = "temp"; break;
            case 2: result = "sleep"; break;
            case 3: result = "step"; break;
            case 4: result = "cal"; break;
            case 22: result = "stress"; break;
            default:
                return null;
        }
        return result;
    }


    /**
     * Each call adds a new chart to the container and points the container's tag at it, so
     * updateChart reaches only the most recent chart. Sleep and unknown types set no color, which
     * leaves the chart's own default.
     */
    private void setupChart()
    {
        RelativeLayout chartContainer = (RelativeLayout)rootView.findViewById( R.id.rl_chart_container );

        MainPageChartView chartView = new MainPageChartView( context );
        chartView.chartType = type;
        chartContainer.addView( chartView );

        chartView.invalidate();
        switch( type )
        {
            case 0: // heartrate
                chartView.chartColor = getResources().getColor( R.color.cling_main_tile_heart );
                break;
            case 1: // temp
                chartView.chartColor = getResources().getColor( R.color.cling_main_tile_skin );
                break;
            case 2: // sleep
                break;
            case 3: // step
                chartView.chartColor = getResources().getColor(R.color.cling_main_tile_step );
                break;
            case 4: // cal
                chartView.chartColor = getResources().getColor( R.color.cling_main_tile_cal );
                break;
            default:
                break;
        }
        chartContainer.setTag( chartView );
    }

    /**
     * Reads the chart back from the container tag set in setupChart; before setType there is no
     * tag and the call does nothing. The current time, temperature flag and data are all pushed
     * before invalidate, so the redraw uses all three.
     */
    private void updateChart( ArrayList chartData, boolean tempBody )
    {
        RelativeLayout chartContainer = (RelativeLayout)rootView.findViewById( R.id.rl_chart_container );
        MainPageChartView view = (MainPageChartView)chartContainer.getTag();
        if( view != null )
        {
            view.setDayTime(DateUtils.getNowSeconds());
            view.setTempBody(tempBody);
            view.setChartData(chartData);

            view.invalidate();
        }
    }

    /**
     * The headline value is formatted by type through formatValueString. Rows are filled by index
     * up to the shorter of the two lists, so with two step rows and three values only the first
     * two show. Every value must be an Integer. For steps, index 0 gets unit code 6 and index 1
     * gets code 5. Other types pass their own type as the code, and DetailItemView.setValue picks
     * the formatter from it. detailViews exists only after setupDetailView, so a type with labels
     * must be set first.
     */
    public void updateDetailValues(float unitValue, ArrayList detailValue )
    {
        String formatValueString = ClingCommonUtil.formatValueString(type, unitValue);
        SpannableStringBuilder spanablebuilder = ClingCommonUtil.formatSpannableString(formatValueString, 12, -1);
        valueView.setText(spanablebuilder);
        if( detailValue != null && detailValue.size() > 0 )
        {
            for( int c = 0; c < detailValue.size() && c < detailViews.size(); c++ )
            {
                DetailItemView view = (DetailItemView)detailViews.get( c );
                int detailValueUnit = 0;
                double refinedValue = 0.0;
                switch( type )
                {
                    case 3: // step
                        refinedValue = (double)((Integer)detailValue.get( c )).intValue();
                        if( c == 0 ){
                            detailValueUnit = 6;
                        }else{
                            detailValueUnit = 5;
                        }

                        break;
                    default:
                        detailValueUnit = type;
                        refinedValue = (double)((Integer)detailValue.get( c )).intValue();
                        break;
                }
                view.setValue(refinedValue, detailValueUnit);
            }
        }
    }

    /**
     * tempBody sets unitMode to 1 when true and 0 otherwise. Type 15 only shows and sets the
     * progress ring and skips the goal, overlay and detail updates. For other types, progress at
     * or above 100 switches to the loading overlay: 100 shows the spinner, 99 the normal ring with
     * its type icon. A null chartData keeps the previous chart and dataList, and this chart step
     * runs for every type.
     */
    public void updateProgress( int progress, int goal, float unitValue, ArrayList detailValue, ArrayList chartData, boolean tempBody )
    {
        unitMode = tempBody ? 1 : 0;
        if(type == 15)
        {
            progressBar.setVisibility(VISIBLE);
            progressBar.setProgress(progress);
        }
        else
        {
            if(progress >= 100)
            {
                loadingIcon.setVisibility(VISIBLE);
                // Any running rotation is cleared before a new one starts. The new one turns about
                // the icon's center once every 5000 ms at constant speed, and the repeat count of
                // -1 repeats it indefinitely.
                loadingIcon.clearAnimation();
                Animation rotateAnimation = new RotateAnimation(0, 359,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                rotateAnimation.setDuration(5000);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(-1);

                loadingIcon.startAnimation(rotateAnimation);

                coverView.setVisibility(VISIBLE);
                valueHint.setVisibility(VISIBLE);
                typeIcon.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);

            }
            else
            {
                loadingIcon.clearAnimation();
                // INVISIBLE keeps the cover's space in the layout, while GONE removes the hint
                // from it.
                coverView.setVisibility(INVISIBLE);
                valueHint.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                typeIcon.setVisibility(VISIBLE);
            }

            progressBar.setProgress(progress);
            SpannableStringBuilder spanableString = ClingCommonUtil.formatSpannableString(String.valueOf(goal), 12, -1);
            goalView.setText(spanableString);
            // A null or empty detail list leaves the rows and the headline value as they were.
            if (detailValue != null && detailValue.size() > 0)
                updateDetailValues(unitValue, detailValue);
        }
        if( chartData != null )
        {
            dataList = chartData;
            updateChart(chartData, tempBody);
        }

    }

    public void setListener( TileListener listener )
    {

    }

    public ClingMain2TileView( Context context, AttributeSet attrset )
    {
        super(context, attrset);
        LogUtil.enableTag( tag );
        attrs = attrset;
        // With a null parent the attach flag is ignored, so the tree is added explicitly at the
        // end. The lookups fill the fields that the setup and update methods dereference.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main_2_tile, null, true );
        coverView = rootView.findViewById( R.id.v_coverview );
        loadingIcon = (ImageView)rootView.findViewById( R.id.iv_loading );
        valueHint = (TextView)rootView.findViewById( R.id.tv_tile_value_hint );
        progressBar = (RoundProgressBar)rootView.findViewById( R.id.rpb_progress );
        titleView = (TextView)rootView.findViewById( R.id.tv_tile_title );
        statusView = (TextView)rootView.findViewById( R.id.tv_tile_status );
        leftLayout = (RelativeLayout)rootView.findViewById( R.id.rl_left );
        midLayout = (RelativeLayout)rootView.findViewById( R.id.rl_mid );
        bottomLayout = (RelativeLayout)rootView.findViewById( R.id.rl_bottom );
        goalView = (TextView)rootView.findViewById( R.id.tv_tile_goal );
        valueView = (TextView)rootView.findViewById( R.id.tv_tile_value);
        subtitleView = (TextView)rootView.findViewById( R.id.tv_tile_subtitle);
        chartContainer = (RelativeLayout)rootView.findViewById( R.id.rl_chart_container );
        detailContainer = (LinearLayout)rootView.findViewById( R.id.ll_detail_values );
        iconView = (ImageView)rootView.findViewById( R.id.iv_type_icon );
        unitView = (TextView)rootView.findViewById( R.id.tv_tile_unit );
        typeIcon = (ImageView)rootView.findViewById( R.id.iv_down );
        detailMap = new HashMap();
        Resources resources = context.getResources();
        ArrayList infoArray = new ArrayList();

        // Label order here becomes the row order, and so the index order expected in detailValue.
        infoArray.add( resources.getString( R.string.cling_heartrate_tile_detail_highest ));
        infoArray.add( resources.getString( R.string.cling_heartrate_tile_detail_lowest ));
        infoArray.add( resources.getString( R.string.cling_heartrate_tile_detail_resting ));
        infoArray.add( resources.getString( R.string.cling_heartrate_tile_detail_average ));
        detailMap.put(typeKey(0), infoArray);

        infoArray = new ArrayList();
        infoArray.add( resources.getString( R.string.cling_step_tile_detail_step_value ));
        // The km or mi label is chosen once at construction, so a later unit change shows only in
        // a newly built tile.
        boolean metricFlag = ClingCommonUtil.isMetricUnit();
        if( metricFlag == true )
            infoArray.add( resources.getString( R.string.cling_session_common_detail_distance_km ));
        else
            infoArray.add( resources.getString( R.string.cling_session_common_detail_distance_mi ));

        detailMap.put( typeKey( 3 ), infoArray );

        infoArray = new ArrayList();
        infoArray.add( resources.getString( R.string.cling_session_cal_detail_passive));
        infoArray.add( resources.getString( R.string.cling_session_cal_detail_active));
        detailMap.put( typeKey( 4 ), infoArray );

        infoArray = new ArrayList();
        infoArray.add( resources.getString( R.string.cling_sleep_tile_detail_deep_sleep));
        infoArray.add( resources.getString( R.string.cling_sleep_tile_detail_light_sleep));
        detailMap.put( typeKey( 2 ), infoArray );

        infoArray = new ArrayList();
        infoArray.add( resources.getString( R.string.cling_temp_tile_detail_lowest ));
        infoArray.add( resources.getString( R.string.cling_temp_tile_detail_average ));
        infoArray.add( resources.getString( R.string.cling_temp_tile_detail_highest ));
        detailMap.put(typeKey(1), infoArray);

        addView( rootView );
    }

    /**
     * Heart rate hides the bottom area, centers the left area vertically and shows a goal subtitle
     * ending in a colon. The type icon and spinner image switch to heart-rate drawables.
     */
    private void setupHeartRateView( int flag )
    {
        progressBar.setCricleProgressColor(getResources().getColor(R.color.cling_main_tile_heart));
        progressBar.setTextColor(getResources().getColor(R.color.cling_main_tile_heart));
        valueHint.setTextColor(getResources().getColor(R.color.cling_main_tile_heart));
        titleView.setTextColor(getResources().getColor(R.color.cling_main_tile_heart));
        titleView.setText(getResources().getString(R.string.cling_heartrate_tile_title));
        valueView.setTextColor(getResources().getColor(R.color.cling_main_tile_heart));
        bottomLayout.setVisibility(View.GONE);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setTextColor(getResources().getColor(R.color.cling_main_tile_heart));
        subtitleView.setText(String.format("%s:", getResources().getString(R.string.cling_heartrate_tile_goal_subtitle)));

        typeIcon.setImageResource(R.drawable.ic_cling_icon_main_up);
        loadingIcon.setImageResource(R.drawable.cling_ic_heartrate_loading);
    }

    /**
     * Steps show the bottom area, color its unit and goal texts, and hide the subtitle.
     */
    private void setupStepView( int flag )
    {
        progressBar.setCricleProgressColor(getResources().getColor(R.color.cling_main_tile_step));
        progressBar.setTextColor(getResources().getColor(R.color.cling_main_tile_step));
        valueHint.setTextColor(getResources().getColor(R.color.cling_main_tile_step));
        titleView.setTextColor(getResources().getColor(R.color.cling_main_tile_step));
        titleView.setText(getResources().getString(R.string.cling_step_tile_title));
        valueView.setTextColor(getResources().getColor(R.color.cling_main_tile_step));
        bottomLayout.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.GONE);
        unitView.setTextColor(getResources().getColor(R.color.cling_main_tile_step));
        goalView.setTextColor(getResources().getColor(R.color.cling_main_tile_step));

        typeIcon.setImageResource(R.drawable.ic_cling_icon_main_step);
        loadingIcon.setImageResource(R.drawable.cling_ic_step_loading);
    }

    /**
     * Calories show both the bottom area and a subtitle. This is the only setup that writes the
     * unit text, a label followed by a colon.
     */
    private void setupCalView( int flag )
    {
        progressBar.setCricleProgressColor(getResources().getColor(R.color.cling_main_tile_cal));
        progressBar.setTextColor(getResources().getColor(R.color.cling_main_tile_cal));
        valueHint.setTextColor(getResources().getColor(R.color.cling_main_tile_cal));
        titleView.setTextColor(getResources().getColor(R.color.cling_main_tile_cal));
        titleView.setText(getResources().getString(R.string.cling_cal_tile_title));
        valueView.setTextColor(getResources().getColor(R.color.cling_main_tile_cal));
        bottomLayout.setVisibility(View.VISIBLE);
        unitView.setTextColor(getResources().getColor(R.color.cling_main_tile_cal));
        unitView.setText( getResources().getString( R.string.cling_cal_tile_unit )+ ":" );
        goalView.setTextColor(getResources().getColor(R.color.cling_main_tile_cal));
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setTextColor(getResources().getColor(R.color.cling_main_tile_cal));
        subtitleView.setText(String.format("%s: ", getResources().getString(R.string.cling_cal_tile_passive_active)));

        typeIcon.setImageResource(R.drawable.ic_cling_icon_main_cal);
        loadingIcon.setImageResource(R.drawable.cling_ic_cal_loading);
    }

    /**
     * Sleep follows the step layout in the sleep color; its type icon uses a loading drawable.
     */
    private void setupSleepView( int flag )
    {
        progressBar.setCricleProgressColor(getResources().getColor(R.color.cling_main_tile_sleep));
        progressBar.setTextColor(getResources().getColor(R.color.cling_main_tile_sleep));
        valueHint.setTextColor(getResources().getColor(R.color.cling_main_tile_sleep));
        titleView.setTextColor(getResources().getColor(R.color.cling_main_tile_sleep));
        titleView.setText(getResources().getString(R.string.cling_sleep_tile_title));
        bottomLayout.setVisibility(View.VISIBLE);
        valueView.setTextColor(getResources().getColor(R.color.cling_main_tile_sleep));
        subtitleView.setVisibility(View.GONE);
        unitView.setTextColor(getResources().getColor(R.color.cling_main_tile_sleep));
        goalView.setTextColor(getResources().getColor(R.color.cling_main_tile_sleep));

        typeIcon.setImageResource(R.drawable.cling_ic_sleep_tile_loading);
        loadingIcon.setImageResource(R.drawable.cling_ic_sleep_loading);
    }

    /**
     * The status text is made visible and clickable only on dual or body temperature devices;
     * elsewhere it keeps its layout default and gets no listener. The status text always names the
     * other mode, the one a tap switches to.
     */
    private void setupSkinTempView( int flag )
    {
        progressBar.setCricleProgressColor(getResources().getColor(R.color.cling_main_tile_skin));
        progressBar.setTextColor(getResources().getColor(R.color.cling_main_tile_skin));
        valueHint.setTextColor(getResources().getColor(R.color.cling_main_tile_skin));
        titleView.setTextColor(getResources().getColor(R.color.cling_main_tile_skin));
        titleView.setText(getResources().getString(R.string.cling_skin_temp_tile_title));

        if( DisplayUtils.isDualTempDevice() || DisplayUtils.isBodyTempDevice() )
        {
            statusView.setVisibility(View.VISIBLE);
            unitMode = DeviceState.getInstance().getConnectionState();
            if( unitMode == 0 )
            {
                titleView.setText(getResources().getString(R.string.cling_skin_temp_tile_skin_title));
                statusView.setText(getResources().getString(R.string.cling_body_temp_tile_title));
            }
            else
            {
                titleView.setText(getResources().getString(R.string.cling_body_temp_tile_title));
                statusView.setText(getResources().getString(R.string.cling_skin_temp_tile_skin_title));
            }

            // Tapping the status text switches between skin and body temperature
            statusView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The record is read before the mode flips. The handler then swaps the mode,
                    // stores it in DeviceState, swaps the two titles and redraws any saved chart
                    // with the matching temperature flag. For example, mode 0 becomes 1, so the
                    // title shows body temperature and the value takes bodyTemperature. With no
                    // record for today the value text keeps its old reading.
                    HealthRecord r = DisplayUtils.getHealthRecord( DateUtils.getTodayBeginSeconds() );

                    unitMode = DeviceState.getInstance().getConnectionState();

                    if( unitMode == 0 )
                    {
                        unitMode = 1;
                        DeviceState.getInstance().setConnectionState(unitMode);
                        titleView.setText(getResources().getString(R.string.cling_body_temp_tile_title));
                        statusView.setText(getResources().getString(R.string.cling_skin_temp_tile_skin_title));
                        if( dataList != null && dataList.size() > 0 )
                            updateChart( dataList, true );
                    }
                    else
                    {
                        unitMode = 0;
                        DeviceState.getInstance().setConnectionState(unitMode);
                        titleView.setText(getResources().getString(R.string.cling_skin_temp_tile_skin_title));
                        statusView.setText(getResources().getString(R.string.cling_body_temp_tile_title));
                        if( dataList != null && dataList.size() > 0 )
                            updateChart( dataList, false );
                    }

                    if( r != null )
                    {
                        double temp = ( unitMode == 0 ) ? r.skinTemperature : r.bodyTemperature;

                        String formatUnitValueString = ClingCommonUtil.formatValueString(type, temp);
                        SpannableStringBuilder spanableunitBuilder = ClingCommonUtil.formatSpannableString(formatUnitValueString, 12, -1);
                        valueView.setText(spanableunitBuilder);
                    }
                }
            } );
        }

        valueView.setTextColor(getResources().getColor(R.color.cling_main_tile_skin));
        bottomLayout.setVisibility(View.GONE);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setTextColor(getResources().getColor(R.color.cling_main_tile_skin));
        subtitleView.setText(String.format("%s:", getResources().getString(R.string.cling_temp_tile_subtitle)));

        typeIcon.setImageResource(R.drawable.ic_cling_icon_main_thermometer);
        loadingIcon.setImageResource(R.drawable.cling_ic_temp_loading);
    }

    /**
     * Stress uses pink, hides the bottom area and the subtitle, and reuses the heart-rate loading
     * image. It has no detailMap entry, so it gets no detail rows.
     */
    private void setupStressView( int flag )
    {
        progressBar.setCricleProgressColor(getResources().getColor(R.color.cling_pink2));
        progressBar.setTextColor(getResources().getColor(R.color.cling_pink2));
        valueHint.setTextColor(getResources().getColor(R.color.cling_pink2));
        titleView.setTextColor(getResources().getColor(R.color.cling_pink2));
        titleView.setText(getResources().getString(R.string.cling_emotion_pressure_main_tile_title));
        valueView.setTextColor(getResources().getColor(R.color.cling_pink2));
        bottomLayout.setVisibility(View.GONE);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);
        subtitleView.setVisibility(View.GONE);

        typeIcon.setImageResource(R.drawable.ic_tile_stress);
        loadingIcon.setImageResource(R.drawable.cling_ic_heartrate_loading);
    }

    /**
     * Appends one row per label, creating detailViews on first use. Rows from an earlier setType
     * stay in place, and updateDetailValues fills rows from the front of the list.
     */
    private void setupDetailView( ArrayList<String> infoArray )
    {
        for( int c = 0; c < infoArray.size(); c++ )
        {
            DetailItemView view = new DetailItemView( context, null );
            view.setTitle( infoArray.get( c ) );
            if( detailViews == null )
                detailViews = new ArrayList();
            detailViews.add( view );
            detailContainer.addView( view, detailParams );
        }
    }

    /**
     * A row in the detail area showing a title and its value.
     */
    private class DetailItemView extends RelativeLayout
    {
        View root = null;
        TextView titleView = null;
        TextView valueView = null;

        public void setTitle( String title )
        {
            if( titleView != null )
                titleView.setText( title );
        }

        public void setValue( double value, int unit )
        {
            SpannableStringBuilder spanablebuilder = null;
            switch (unit){
                case 4:  // cal
                    spanablebuilder = ClingCommonUtil.formatDistanceSpannable(value, -1);
                    break;
                case 5:
                    spanablebuilder = ClingCommonUtil.formatSpannableDistance(value, -1);
                    break;
                case 6:
                case 0:
                case 1:
                case 2: //sleep
                    spanablebuilder = ClingCommonUtil.formatSpannableDuration((long)value, -1);
                    break;
                case 3:
                    spanablebuilder = ClingCommonUtil.formatSpannableByInt((int)value, -1);
                    break;
                default:
                    spanablebuilder = new SpannableStringBuilder("0");
                    break;
            }
            valueView.setText(spanablebuilder);
        }

        public DetailItemView( Context context, AttributeSet attrs )
        {
            super( context, attrs );
            // Inflated without a parent and added as this row's only child; the value reads 0
            // until setValue runs.
            root = LayoutInflater.from( context ).inflate(R.layout.cling_main_2_tile_detail_2, null );
            titleView = (TextView)root.findViewById( R.id.tv_tile_detail_title );
            valueView = (TextView)root.findViewById( R.id.tv_tile_detail_count );
            valueView.setText( "0" );
            this.addView( root );
        }
    }

    /**
     * The type is stored before the setup call so that later formatting uses it. Unknown codes
     * such as 15 get no styling or rows but still receive a chart.
     */
    public void setType( int type )
    {
        this.type = type;
        switch( type )
        {
            case 0: // heartrate
                setupHeartRateView( type );
                break;
            case 1: // temp
                setupSkinTempView( type );
                break;
            case 2: // sleep
                setupSleepView( type );
                break;
            case 3: // step
                setupStepView( type );
                break;
            case 4: // cal
                setupCalView( type );
                break;
            case 22: // stress
                setupStressView( type );
                break;
            default:
                break;
        }

        ArrayList infoArray = (ArrayList)detailMap.get( typeKey( type ) );

        if(( infoArray != null )&&(infoArray.size() > 0)) {
            setupDetailView(infoArray);
        }
        setupChart();
    }

    /**
     * Writes the goal with the same formatting that updateProgress uses for it.
     */
    public void setGoal( int max )
    {
        SpannableStringBuilder formatGoalString = ClingCommonUtil.formatSpannableString(String.valueOf(max), 12, -1);
        goalView.setText(formatGoalString);
    }

    public interface TileListener
    {

    }

}
