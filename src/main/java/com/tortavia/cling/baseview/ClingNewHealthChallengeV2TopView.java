/*
 * Builds the health challenge top panel by inflating its layout and keeping references to the
 * title, score, steps, calories, distance, time and progress views. The constructor sets no text
 * or progress on those views. The class also holds a public `HealthReport` that is created with
 * the view and can be read or replaced by callers.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

import app.health.model.HealthReport;

public class ClingNewHealthChallengeV2TopView extends ClingBaseView {
	private final static String TAG = ClingNewHealthChallengeV2TopView.class.getSimpleName();
	private View rootView = null;
	private TextView titleText = null;
	private TextView scoreText = null;
	
	private TextView stepsText = null;
	private TextView caloriesText = null;
	private TextView distanceText = null;
	private TextView timeText = null;
	private ProgressBar progressBar = null;
	
	/**
	 * Each view instance starts with its own new report object. The field is public and not final,
	 * so callers can swap it.
	 */
	public HealthReport challengeData = new HealthReport();
	
	
	public ClingNewHealthChallengeV2TopView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		this.attributes = attrs;
		LogUtil.enableTag(TAG);
		
		// Inflating with a null parent means the layout's root `layout_` attributes are not
		// applied; `addView` below attaches the root with the container's default parameters
		// instead.
		rootView = LayoutInflater.from(context).inflate(R.layout.cloudmain_healthchallenge_topview, null, true);
		titleText = (TextView) rootView.findViewById(R.id.titleText);
		scoreText = (TextView) rootView.findViewById(R.id.scoreText);
		stepsText = (TextView) rootView.findViewById(R.id.stepsText);
		caloriesText = (TextView) rootView.findViewById(R.id.caloriesText);
		distanceText = (TextView) rootView.findViewById(R.id.distanceText);
		timeText = (TextView) rootView.findViewById(R.id.timeText);
		progressBar =  (ProgressBar) rootView.findViewById(R.id.progressBar);
		this.addView(rootView);
	}
}
