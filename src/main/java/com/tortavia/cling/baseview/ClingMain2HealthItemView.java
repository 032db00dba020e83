/*
 * Shows one home-screen health tile made of a background image, a number and a progress bar.
 * setType resets the number and bar to 0 and applies the background, bar drawable and text colour
 * for types 0 to 4. setValue then writes the same integer to both the text and the bar. The child
 * views are looked up on each call rather than kept in fields.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;

public class ClingMain2HealthItemView extends RelativeLayout {

    private String logTag = ClingMain2HealthItemView.class.getSimpleName();
    private View rootView = null;

    protected Context context;
    protected AttributeSet attrs;

    /**
     * The same number sets the bar's progress, which ProgressBar clamps to its own range, so
     * values above the bar's maximum still show in full in the text.
     */
    public void setValue(int value){
        TextView valueText = (TextView) rootView.findViewById(R.id.value_text);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        valueText.setText(String.valueOf(value));
        progress.setProgress(value);
    }

    public ClingMain2HealthItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(logTag);

        // With a null parent, the inflated layout comes back unattached, and addView puts it into
        // this tile.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main2_health_item_view, null, true);
        addView(rootView);
    }

    /**
     * Call setType before setValue, because it resets both the text and the bar to 0. A type
     * outside 0 to 4 still resets them but keeps the previous background and colours.
     */
    public void setType(int type){
        ImageView background = (ImageView) rootView.findViewById(R.id.background_img);
        TextView valueText = (TextView) rootView.findViewById(R.id.value_text);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        valueText.setText(String.valueOf(0));
        progress.setProgress(0);
        switch (type){
            case 0:
                background.setBackgroundResource(R.drawable.ic_main2_steps_background);
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_orange));
                valueText.setTextColor(getResources().getColor(R.color.cling_color_orange));
                break;
            case 1:
                LogUtil.logInfo(logTag, "Skin type is in");
                background.setBackgroundResource(R.drawable.ic_main2_weight_background);
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_blue));
                valueText.setTextColor(getResources().getColor(R.color.cling_color_blue));
                break;
            case 2:
                background.setBackgroundResource(R.drawable.ic_main2_sleep_background);
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_purple));
                valueText.setTextColor(getResources().getColor(R.color.cling_color_purple));
                break;
            case 3:
                background.setBackgroundResource(R.drawable.ic_main2_hr_background);
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_pink));
                valueText.setTextColor(getResources().getColor(R.color.cling_color_pink));
                break;
            case 4:
                background.setBackgroundResource(R.drawable.ic_main2_bp_background);
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_red));
                valueText.setTextColor(getResources().getColor(R.color.cling_color_red));
                break;
        }
    }
}
