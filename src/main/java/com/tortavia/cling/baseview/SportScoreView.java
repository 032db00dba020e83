/*
 * Shows a score as a round progress bar, a number and a tier icon. setScore moves the bar and the
 * number together from one value. setupView colors the bar and picks the icon from a tier index,
 * using ClingCommonUtil lookups.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;

public class SportScoreView extends ClingBaseView{

	private final String tag = SportScoreView.class.getSimpleName();
	RoundProgressBar progressBar;
	ImageView iconView;
	TextView valueText;
	
	/**
	 * Also stores the context and attributes in the fields inherited from ClingBaseView.
	 */
	protected void initViews(View rootView,Context context,AttributeSet attrs){
		this.context = context;
		this.attributes = attrs;
		progressBar = (RoundProgressBar)rootView.findViewById(R.id.round_progress_bar);
		iconView = (ImageView)rootView.findViewById(R.id.imgv_tier);
		valueText = (TextView)rootView.findViewById(R.id.tv_sport_score);
	}

	/**
	 * The same integer drives the bar's progress and the visible text, so the two always match.
	 */
	public void setScore(int score) {
		progressBar.setProgress(score);
		valueText.setText(String.valueOf(score));
	}

	public SportScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.view_sport_score, null);
		initViews(rootView,context,attrs);
		addView(rootView,0);
	}

	/**
	 * Tier decides both the bar color and the icon through ClingCommonUtil's level and index
	 * lookups.
	 */
	public void setupView(int tier){
		int color = ClingCommonUtil.getColorForLevel(tier);
		int iconRes = ClingCommonUtil.getIconByIndex(tier);
		progressBar.setCricleProgressColor(color);
		iconView.setImageResource(iconRes);
	}



}
