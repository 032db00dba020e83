/*
 * Fills the round header of a health challenge. It shows today's score in a circular progress bar,
 * the level name, a day count and two metric values from a `HealthReport`, and forwards taps on
 * its clickable area to a `LevelChangeListener`. `bindData` reads the score for the current time
 * from `DisplayUtils`, picks the report metric that matches the level and fills the texts. It then
 * calls `applyLevelStyle`, which colors the background and ring by level and switches between the
 * finished look and the in-progress look by score.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ViewAnimations;

import app.health.model.HealthReport;

public class ClingNewHealthChallengeV2TopRoundView extends ClingBaseView {
	private final static String TAG = ClingNewHealthChallengeV2TopRoundView.class.getSimpleName();
	private View rootView = null;
	private RelativeLayout topLayout = null;
	private ImageView iconView = null;
	private RoundProgressBar progressBar = null;
	private TextView scoreText = null;
	private TextView titleText = null;
	private TextView levelText = null;
	private RelativeLayout clickableLayout = null;
	private ImageView statusIcon = null;
	private TextView statusText = null;
	private TextView dayText = null;
	private TextView valueText1 = null;
	private TextView valueText2 = null;
	

	/**
	 * May stay null; the click handler checks it on every tap.
	 */
	private LevelChangeListener levelChangeListener;

	
	public ClingNewHealthChallengeV2TopRoundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		this.attributes = attrs;
		LogUtil.enableTag(TAG);
		
		rootView = LayoutInflater.from(context).inflate(R.layout.cloudmain_healthchallenge_topview_round, null, true);
		topLayout = (RelativeLayout) rootView.findViewById(R.id.topLayout);
		iconView = (ImageView) rootView.findViewById(R.id.iconView);
		progressBar = (RoundProgressBar) rootView.findViewById(R.id.roundProgressBar);
		scoreText = (TextView) rootView.findViewById(R.id.roundScoreText);
		
		titleText = (TextView) rootView.findViewById(R.id.roundTitleText);
		levelText = (TextView) rootView.findViewById(R.id.levelText);
		clickableLayout = (RelativeLayout) rootView.findViewById(R.id.clickableLayout);
		statusIcon = (ImageView) rootView.findViewById(R.id.statusIcon);
		statusText = (TextView) rootView.findViewById(R.id.challengeStatusText);
		
		dayText = (TextView) rootView.findViewById(R.id.dayText);
		valueText1 = (TextView) rootView.findViewById(R.id.value1);
		valueText2 = (TextView) rootView.findViewById(R.id.value2);
		
		// `clickListener` is already set here even though it is declared below: instance field
		// initializers run right after `super()` and before the rest of the constructor body,
		// whatever their position in the source.
		clickableLayout.setOnClickListener(clickListener);
		this.addView(rootView);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener is read at click time, so one set after construction takes effect
			// without re-binding.
			if (levelChangeListener != null) {
				levelChangeListener.onLevelChange();
			}
		}
	};
	
	
	/**
	 * Below 60 gives the low color, 60 up to but not including 90 gives medium, and 90 or more
	 * gives high. For example, 75 is medium and 90 is high.
	 */
	private int getScoreColor(float score) {
		if (score < 60) {
			return getResources().getColor(R.color.health_score_low); 
		} else if (score >= 60 && score < 90) {
			return getResources().getColor(R.color.health_score_medium);
		} else {
			return getResources().getColor(R.color.health_score_high);
		} 
	}
	
	private void applyLevelStyle(int level, int score) {
		//background main color
		switch(level) {
			case 1:
				topLayout.setBackgroundColor(getResources().getColor(R.color.health_difficulty_level_floor));
				progressBar.setCricleProgressColor(getResources().getColor(R.color.health_difficulty_level_floor));
				break;
			case 2:
				topLayout.setBackgroundColor(getResources().getColor(R.color.health_difficulty_level_entry));
				progressBar.setCricleProgressColor(getResources().getColor(R.color.health_difficulty_level_entry));
				break;
			case 3:
				topLayout.setBackgroundColor(getResources().getColor(R.color.health_difficulty_level_active));
				progressBar.setCricleProgressColor(getResources().getColor(R.color.health_difficulty_level_active));
				break;
			// Any level outside 1 to 3, including 0 or a negative value, uses the expert color,
			// which matches the expert metric chosen in `bindData`.
			default:
				topLayout.setBackgroundColor(getResources().getColor(R.color.health_difficulty_level_expert));
				progressBar.setCricleProgressColor(getResources().getColor(R.color.health_difficulty_level_expert));
				break;
		}
		
		// A score of 100 or more shows the top layout, plays the bounce animation on the icon and
		// hides the ring with INVISIBLE, which keeps its space. It also sets the texts to white
		// and shows the second medal. Below 100, the ring shows the score and the texts take the
		// regular colors.
		if (score >= 100) {
			topLayout.setVisibility(View.VISIBLE);
			ViewAnimations.playAnimationWithInterpolator(context, iconView, R.anim.bounce_interpolator);
			progressBar.setVisibility(View.INVISIBLE);
			titleText.setTextColor(getResources().getColor(R.color.text_white));
			levelText.setTextColor(getResources().getColor(R.color.text_white));
			statusIcon.setImageResource(R.drawable.icon_medal_2);
			statusText.setTextColor(getResources().getColor(R.color.text_white));
		} else {
			topLayout.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(score);
			titleText.setTextColor(getResources().getColor(R.color.text_main_color));
			levelText.setTextColor(getResources().getColor(R.color.circle_health_text_color));
			statusIcon.setImageResource(R.drawable.icon_medal_1);
			statusText.setTextColor(getResources().getColor(R.color.health_metric_text));
		}
	}
	
	public void bindData(HealthReport report, int level) {
		// The score comes from the current time, not from the report. The cast truncates it, so
		// 89.7 becomes 89 and is shown in the medium color.
		int score = (int) DisplayUtils.getScoreAt(DateUtils.getNowSeconds());
		int index = 0;
		int history = 0;
		int days = 0;
		int value1 = 0;
		int value2 = 0;
		String levelString = "";
		HealthReport.HealthMetric metric = null;
		
		scoreText.setTextColor(getScoreColor(score));
		scoreText.setText(String.valueOf(score));
		
		// Levels 1–3 select the report's metrics in order (floor the entry metric, entry the basic
		// one, active the active one); any other value falls back to the expert metric. The report
		// and the chosen metric must not be null.
		switch(level) {
			case 1:
				levelString = getResources().getString(R.string.health_challenge_level_floor);
				metric = report.entry;
				break;
			case 2:
				levelString = getResources().getString(R.string.health_challenge_level_entry);
				metric = report.basic;
				break;
			case 3:
				levelString = getResources().getString(R.string.health_challenge_level_active);
				metric = report.active;
				break;
			default:
				levelString = getResources().getString(R.string.health_challenge_level_expert);
				metric = report.expert;
				break;
		}
		
		// `index` and `history` are truncated by the int casts and shown as the two values; a null
		// metric throws here.
		days = metric.days;
		index = (int)metric.index;
		history = (int)metric.history;
		value1 = index;
		value2 = history;
		
		valueText1.setText(String.valueOf(value1));
		valueText2.setText(String.valueOf(value2));
	
		// Styling runs after the values are set because it only changes colors, visibility and
		// icons, never the texts written above.
		applyLevelStyle(level, score);
		levelText.setText(levelString);
		dayText.setText(String.valueOf(days));
	}
	
	public void setOnChangeLevelListener(LevelChangeListener listener) {
		levelChangeListener = listener;
	}
	
    public interface LevelChangeListener {
		public void onLevelChange();
	}
}
