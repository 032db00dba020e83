/*
 * Displays the bottom part of a health report: a level label, a range in parentheses, a rate text,
 * a progress bar and five range labels. The constructor inflates the layout once and caches each
 * child in a field, so later updates need no lookups. setupHeartRate then rewrites only the level
 * and range texts to describe one of four heart-rate bands, leaving the other cached children as
 * the layout defined them.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;

public class HealthReportProgressView extends RelativeLayout
{
    private String TAG = HealthReportProgressView.class.getSimpleName();
    protected Context context;
    protected AttributeSet attributes;

    private View rootView = null;
    private TextView levelText = null;
    private TextView rangeText = null;
    private TextView rateText = null;
    private ProgressBar progressBar = null;

    private TextView label1Text = null;
    private TextView label2Text = null;
    private TextView label3Text = null;
    private TextView label4Text = null;
    private TextView label5Text = null;


    public HealthReportProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LogUtil.enableTag(TAG);

        this.context = context;
        this.attributes = attrs;
        // With a null root the inflated layout is returned unattached and added as this view's
        // child after the lookups.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.health_msg_bottom_view, null, true);
        this.levelText = (TextView) this.rootView.findViewById(R.id.health_bottom_level_text);
        this.rangeText = (TextView) this.rootView.findViewById(R.id.health_range_text);
        this.rateText = (TextView) this.rootView.findViewById(R.id.health_rate_text);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.health_progressbar);
        this.label1Text = (TextView) this.rootView.findViewById(R.id.health_range_text_label_a);
        this.label2Text = (TextView) this.rootView.findViewById(R.id.health_range_text_label_b);
        this.label3Text = (TextView) this.rootView.findViewById(R.id.health_range_text_label_c);
        this.label4Text = (TextView) this.rootView.findViewById(R.id.health_range_text_label_d);
        this.label5Text = (TextView) this.rootView.findViewById(R.id.health_range_text_label_e);
        this.addView(this.rootView);
    }

    /**
     * 仅用于心率
     * @param type
     * 0-3
     */
    private void setupHeartRate(int type)
    {
        // Each band pairs a level string with a range string, and the range is wrapped in
        // parentheses, so a range resource reading X shows as "(X)". Types other than 0 to 3 match
        // no case and leave both texts unchanged.
        switch (type)
        {
            case 0:
                this.levelText.setText(R.string.health_heartrate_level_low);
                this.rangeText.setText("(" + getResources().getString(R.string.health_heartrate_range_low) + ")");
                break;
            case 1:
                this.levelText.setText(R.string.health_heartrate_level_normal);
                this.rangeText.setText("(" + getResources().getString(R.string.health_heartrate_range_normal) + ")");
                break;
            case 2:
                this.levelText.setText(R.string.health_heartrate_level_bad);
                this.rangeText.setText("(" + getResources().getString(R.string.health_heartrate_range_bad) + ")");
                break;
            case 3:
                this.levelText.setText(R.string.health_heartrate_level_warnning);
                this.rangeText.setText("(" + getResources().getString(R.string.health_heartrate_range_warnning) + ")");
                break;
        }
    }
}
