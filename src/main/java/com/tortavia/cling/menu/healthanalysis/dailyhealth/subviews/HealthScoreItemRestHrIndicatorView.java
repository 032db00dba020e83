/*
 * Shows a single resting heart-rate value. The constructor inflates the layout and binds its text
 * view, and setRestHr turns the number into styled text through a shared helper.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;

import app.util2.ClingCommonUtil;

public class HealthScoreItemRestHrIndicatorView extends ClingBaseView {
	protected void initViews(View v,Context context,AttributeSet attrs){
		this.context = context;
		this.attributes = attrs;
		restHrText = (TextView)v.findViewById(R.id.rest_hr_text);
	}
	public HealthScoreItemRestHrIndicatorView(Context context,AttributeSet attrs){
		super(context,attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.health_score_item_rest_hr_indicator, null,true);
		initViews(v,context,attrs);
		addView(v,0);
	}


	/**
	 * All formatting is delegated to ClingCommonUtil, so the look of the number is decided there.
	 * restHrText must already be bound by the constructor.
	 */
	public void setRestHr(int restHr){
		SpannableStringBuilder ssb = ClingCommonUtil.formatSpannableText(restHr, -1);
		restHrText.setText(ssb);
	}
	private TextView restHrText;
}
