/*
 * Shows a health prediction header whose icon, title, value colour and optional detail lines
 * depend on a state from 0 to 4. The constructor inflates the layout, looks up each child once and
 * keeps it in a field. setupViewsByType then dispatches to one applyState method, and each of
 * these rewrites the shared child views. Only state 0 sets the label text, so after another state
 * runs the label still shows whatever an earlier call left there.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;

public class HealthReportHeaderView extends RelativeLayout
{
    private String TAG = HealthReportHeaderView.class.getSimpleName();
    protected Context context;
    protected AttributeSet attributes;

    private View rootView = null;
    private ImageView iconView = null;
    private TextView titleText = null;
    private TextView valueText = null;
    private TextView labelText = null;
    private TextView unitText = null;
    private TextView detailText = null;
    private TextView extraText = null;


    /**
     * State 0 is the only state that shows the detail and extra lines; it also fills the detail
     * line with the good-state text.
     */
    private void applyStateZero()
    {
        iconView.setBackgroundResource(R.drawable.health_good_icon);
        titleText.setText(R.string.health_prediction_state_0);
        valueText.setTextColor(getResources().getColor(R.color.health_valuetextcolor_good));
        // Every state writes the literal "0" as the value text; only its colour changes between
        // states.
        valueText.setText("0");
        labelText.setText(R.string.health_prediction_result);
        detailText.setVisibility(VISIBLE);
        detailText.setText(R.string.health_state_exec_text_good);
        extraText.setVisibility(VISIBLE);
    }

    /**
     * States 1 to 4 share one shape: icon, title and value colour change, and the detail and extra
     * lines are set to GONE so they take no layout space.
     */
    private void applyStateOne()
    {
        iconView.setBackgroundResource(R.drawable.health_normal_icon);
        titleText.setText(R.string.health_prediction_state_1);
        valueText.setTextColor(getResources().getColor(R.color.health_valuetextcolor_normal));
        valueText.setText("0");
        detailText.setVisibility(GONE);
        extraText.setVisibility(GONE);
    }

    private void applyStateTwo()
    {
        iconView.setBackgroundResource(R.drawable.health_bad_icon);
        titleText.setText(R.string.health_prediction_state_2);
        valueText.setTextColor(getResources().getColor(R.color.health_valuetextcolor_bad));
        valueText.setText("0");
        detailText.setVisibility(GONE);
        extraText.setVisibility(GONE);
    }

    private void applyStateThree()
    {
        iconView.setBackgroundResource(R.drawable.health_warnning_icon);
        titleText.setText(R.string.health_prediction_state_3);
        valueText.setTextColor(getResources().getColor(R.color.health_valuetextcolor_warnning));
        valueText.setText("0");
        detailText.setVisibility(GONE);
        extraText.setVisibility(GONE);
    }

    private void applyStateFour()
    {
        iconView.setBackgroundResource(R.drawable.health_novalue_icon);
        titleText.setText(R.string.health_prediction_state_4);
        valueText.setTextColor(getResources().getColor(R.color.health_valuetextcolor_nofix));
        valueText.setText("0");
        detailText.setVisibility(GONE);
        extraText.setVisibility(GONE);
    }

    public HealthReportHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LogUtil.enableTag(TAG);

        this.context = context;
        this.attributes = attrs;
        // With a null root the layout is returned unattached; it becomes this view's child at the
        // end of the constructor, after all lookups.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.health_msg_top_view, null, true);
        this.iconView = (ImageView) this.rootView.findViewById(R.id.health_header_icon_view);
        this.titleText = (TextView) this.rootView.findViewById(R.id.health_header_title_text);
        this.valueText = (TextView) this.rootView.findViewById(R.id.health_header_value_text);
        this.labelText = (TextView) this.rootView.findViewById(R.id.health_header_value_unit_text);
        this.unitText = (TextView) this.rootView.findViewById(R.id.health_header_value_text2);
        this.detailText = (TextView) this.rootView.findViewById(R.id.health_header_detail_text);
        this.extraText = (TextView) this.rootView.findViewById(R.id.health_header_extra_text);
        this.addView(this.rootView);
    }

    /**
     * 根据种类配置效果
     * @param type 类型 0-4
     */
    public void setupViewsByType(int type)
    {
        // Values outside 0 to 4 fall to the default branch and leave every child view as the
        // previous call set it.
        switch (type)
        {
            case 0:
                applyStateZero();
                break;
            case 1:
                applyStateOne();
                break;
            case 2:
                applyStateTwo();
                break;
            case 3:
                applyStateThree();
                break;
            case 4:
                applyStateFour();
                break;
            default:
                break;
        }
    }
}
