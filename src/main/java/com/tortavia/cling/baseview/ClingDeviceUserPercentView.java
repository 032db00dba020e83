/*
 * Shows one classified body or sleep reading as an optional icon, a status line, a detail line and
 * a progress bar. The constructor inflates the layout and finds the child views once, so
 * setStatusData can be called any time after construction. setStatusData stores the level, maximum
 * and value, then picks one of three renderers by mode. Mode 0 shows an icon and a localized label
 * for the level, while modes 1 and 2 hide the icon and show a numeric band. All three renderers
 * then write the same formatted detail line and fill the bar by the same percentage, differing
 * only in the progress drawable.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LogUtil;

import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;

public class ClingDeviceUserPercentView extends RelativeLayout {

    /**
     * Enabled in LogUtil by the constructor so that logging under this tag is switched on.
     */
    private String logTag = ClingDeviceUserPercentView.class.getSimpleName();
    private View rootView = null;
    private ImageView iconView = null;
    private TextView statusText = null;
    private TextView detailText = null;
    private ProgressBar progressBar = null;
    private int mode = 0;
    /**
     * Shared state written by setStatusData and read by the three renderers: level picks the
     * label, and value and maxValue drive the detail text and the bar.
     */
    private int level = 0;
    private int maxValue = 0;
    private int value = 0;

    protected Context context;
    protected AttributeSet attrs;

    /**
     * Renderer for mode 1: hides the icon and shows the level as a numeric band. Levels 0 to 4 map
     * to "< 20" through "> 50". Any other level leaves the status text as it was.
     */
    private void updateRangeView(){
        iconView.setVisibility(View.GONE);
        switch (this.level){
            case 0:
                statusText.setText("< 20");
                break;
            case 1:
                statusText.setText("20 - 30");
                break;
            case 2:
                statusText.setText("30 - 40");
                break;
            case 3:
                statusText.setText("40 - 50");
                break;
            case 4:
                statusText.setText("> 50");
                break;
        }
        // The stored value is formatted into the resource string and passed through
        // ClingCommonUtil.formatSpannableString, so the detail line carries its spans.
        SpannableStringBuilder sb = ClingCommonUtil.formatSpannableString(String.format(getResources().getString(R.string.Kg_individual_index), this.value), 9, -1);
        detailText.setText(sb);
        // The value as a whole percent of maxValue, truncated by the int cast; for example 35 of
        // 50 gives 0.7 × 100 = 70. A maxValue of 0 makes the float division infinite or NaN, which
        // the cast turns into an int extreme or 0.
        int percent = (int)(((float)(this.value)/this.maxValue)*100);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_color_type0));
        progressBar.setProgress(percent);
    }

    /**
     * Renderer for mode 0: each level from 0 to 18 sets a matching icon and label resource, and
     * levels 11 and 12 share one pair. A level outside 0 to 18 keeps the previous icon and text
     * but still refreshes the detail line and the bar.
     */
    private void updateStatusView(){
        switch (level){
            case 0:
                iconView.setImageResource(R.drawable.discription_little_fit);
                statusText.setText(R.string.health_fitness_rank_little_fit);
                break;
            case 1:
                iconView.setImageResource(R.drawable.description_plump);
                statusText.setText(R.string.health_fitness_rank_plump);
                break;
            case 2:
                iconView.setImageResource(R.drawable.description_fit);
                statusText.setText(R.string.health_fitness_rank_normalweight);
                break;
            case 3:
                iconView.setImageResource(R.drawable.discription_overweight);
                statusText.setText(R.string.health_fitness_rank_overweight);
                break;
            case 4:
                iconView.setImageResource(R.drawable.discription_fatness);
                statusText.setText(R.string.health_fitness_rank_fatness);
                break;
            case 5:
                iconView.setImageResource(R.drawable.description_step_over);
                statusText.setText(R.string.health_fitness_rank_step_over);
                break;
            case 6:
                iconView.setImageResource(R.drawable.description_step_up);
                statusText.setText(R.string.health_fitness_rank_step_up);
                break;
            case 7:
                iconView.setImageResource(R.drawable.discription_normal_short_distance);
                statusText.setText(R.string.health_fitness_rank_short_distance);
                break;
            case 8:
                iconView.setImageResource(R.drawable.discription_long_distance);
                statusText.setText(R.string.cling_sleep_text_longsleep);
                break;
            case 9:
                iconView.setImageResource(R.drawable.description_normal_distance);
                statusText.setText(R.string.health_fitness_rank_normal_distance);
                break;
            case 10:
                iconView.setImageResource(R.drawable.discription_height_less);
                statusText.setText(R.string.health_fitness_rank_short);
                break;
            case 11:
            case 12:
                iconView.setImageResource(R.drawable.discription_height_less);
                statusText.setText(R.string.health_fitness_rank_little_fit_lighter);
                break;
            case 13:
                iconView.setImageResource(R.drawable.description_height_more);
                statusText.setText(R.string.health_fitness_rank_tall);
                break;
            case 14:
                iconView.setImageResource(R.drawable.discription_short_sleep);
                statusText.setText(R.string.cling_sleep_text_shortsleep);
                break;
            case 15:
                iconView.setImageResource(R.drawable.discription_short_sleep);
                statusText.setText(R.string.cling_sleep_text_littlesleep);
                break;
            case 16:
                iconView.setImageResource(R.drawable.discription_short_sleep);
                statusText.setText(R.string.shortage_sleep);
                break;
            case 17:
                iconView.setImageResource(R.drawable.description_normal_sleep);
                statusText.setText(R.string.sufficient_sleep);
                break;
            case 18:
                iconView.setImageResource(R.drawable.description_fat_icon);
                statusText.setText(R.string.health_fitness_rank_fat);
                break;
        }
        SpannableStringBuilder sb = ClingCommonUtil.formatSpannableString(String.format(getResources().getString(R.string.Kg_individual_index), this.value), 9, -1);
        detailText.setText(sb);
        int percent = (int)(((float)(this.value)/this.maxValue)*100);
        // Only the drawable differs from the two range renderers; the progress value is computed
        // the same way.
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_color_type1));
        progressBar.setProgress(percent);
    }

    /**
     * Renderer for mode 2: identical to the mode 1 renderer except for the progress drawable it
     * installs.
     */
    private void updateRangeViewAlt(){
        iconView.setVisibility(View.GONE);
        switch (this.level){
            case 0:
                statusText.setText("< 20");
                break;
            case 1:
                statusText.setText("20 - 30");
                break;
            case 2:
                statusText.setText("30 - 40");
                break;
            case 3:
                statusText.setText("40 - 50");
                break;
            case 4:
                statusText.setText("> 50");
                break;
        }
        SpannableStringBuilder sb = ClingCommonUtil.formatSpannableString(String.format(getResources().getString(R.string.Kg_individual_index), this.value), 9, -1);
        detailText.setText(sb);
        int percent = (int)(((float)(this.value)/this.maxValue)*100);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_color_type2));
        progressBar.setProgress(percent);
    }

    /**
     * Stores all four inputs before dispatching, because the renderers read them from the fields
     * rather than from parameters. A mode other than 0, 1 or 2 stores the values but redraws
     * nothing.
     */
    public void setStatusData(int mode, int status, int maxValue, int value){
        this.mode = mode;
        this.level = status;
        this.maxValue = maxValue;
        this.value = value;
        switch (mode){
            case 0:
                updateStatusView();
                break;
            case 1:
                updateRangeView();
                break;
            case 2:
                updateRangeViewAlt();
                break;
        }
    }

    public ClingDeviceUserPercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(logTag);

        // With a null parent, the attach flag has no effect and the inflated root is returned
        // unattached, so addView below is what puts it into this layout.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_user_device_percent_view, null, true);
        iconView = (ImageView)rootView.findViewById(R.id.user_icon);
        statusText = (TextView) rootView.findViewById(R.id.user_status_data);
        detailText = (TextView) rootView.findViewById(R.id.user_current_data);
        progressBar = (ProgressBar) rootView.findViewById(R.id.activity_progressbar);
        addView(rootView);
    }
}
