/*
 * Shows the overall daily health index, its level label and description, and a grid of per-metric
 * score tiles. initViews reads the current feature mask and device support to choose which of the
 * five tiles join scoreViews. It tags each chosen tile with its metric index and sets it up.
 * bindData then colors and labels the index. For each collected tile, it turns the tag back into
 * the metric index and sets the score that getScore reads from the record.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import app.model2.DailyHealthRecord;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.SportScoreView;

import java.util.ArrayList;

public class HealthScoreView extends ClingBaseView {


	private final String logTag = HealthScoreView.class.getSimpleName();
	TextView scoreText;
	TextView levelText;
	TextView descText;
	GridLayout itemGrid;

	/**
	 * Holds only the tiles enabled in initViews, in the order heart, temperature, sleep, step,
	 * calorie. Each tile's tag is its metric index as a string.
	 */
	ArrayList scoreViews;

	private SportScoreView  scoreView0;  //心率
	private SportScoreView  scoreView1;	//温度
	private SportScoreView  scoreView2;  //睡眠
	private SportScoreView  scoreView3;	//运动
	private SportScoreView  scoreView4;  //卡路里



	Button detailButton;

	
	/**
	 * Returns 0 to 4 unchanged and maps any other value to 0.
	 */
	private int mapIndex(int i){
		int k = 0;
		switch (i){
			case 0:
				k=0;
				break;
			case 1:
				k=1;
				break;
			case 2:
				k=2;
				break;
			case 3:
				k=3;
				break;
			case 4:
				k=4;
				break;
			default:
				break;
		}
		return k;
	}
	
	/**
	 * Tiles that were not enabled stay null and are skipped. Each enabled tile is set up with its
	 * own metric index.
	 */
	private void setupScoreViews() {
		if (scoreView0 != null) {
			scoreView0.setupView(0);
		}
		if (scoreView1 != null) {
			scoreView1.setupView(1);
		}
		if (scoreView2 != null) {
			scoreView2.setupView(2);
		}
		if (scoreView3 != null) {
			scoreView3.setupView(3);
		}
		if (scoreView4 != null) {
			scoreView4.setupView(4);
		}
	}

	//heart rate = 0, temperature= 1, sleep = 2, sports step = 3, calorie = 4


	public int getScore(final DailyHealthRecord dailyhealthrecord,final int scoreType) {
		// The record must be non-null, and bindData always passes one. Through mapIndex, an
		// out-of-range type becomes index 0 and so yields the heart-rate score.
		int score=0;
		int i=mapIndex(scoreType);
		switch (i){
			case 0:
				score=dailyhealthrecord.heartRate;
				break;
			case 1:
				score=dailyhealthrecord.temperature;
				break;
			case 2:    			
				score=dailyhealthrecord.sleep;

				break;
			case 3:
				score = dailyhealthrecord.step;
				break;

			case 4:
				score=dailyhealthrecord.calories;
				break;

			default:
				break;
		}

		LogUtil.logInfo(logTag, "index is %d score is %d ",scoreType,score);
		return score;
	}

	protected void initViews(View layout, Context context, AttributeSet attrs) {
		super.context = context;
		super.attributes = attrs;

		scoreText = (TextView) layout.findViewById(R.id.health_score);
		descText = (TextView) layout.findViewById(R.id.health_desc);
		itemGrid = (GridLayout) layout.findViewById(R.id.health_score_item_layout);
		levelText = (TextView) layout.findViewById(R.id.health_level);
		detailButton = (Button) layout.findViewById(R.id.button_detail);

		scoreViews=new ArrayList();
		// featureMask is read once at construction. Tiles excluded here are never added later, even if
		// the checks would pass afterwards.
		long featureMask=StatCalculator.getCurrentFeatureMask();
		if(DisplayUtils.isHeartRateSupported() && StatCalculator.hasHeartRateFlag(featureMask)){
			scoreView0 = (SportScoreView) layout.findViewById(R.id.score_view_heart);
				// bindData parses this tag back into the score type.
				scoreView0.setTag(String.valueOf(0));
				scoreViews.add(scoreView0);
				scoreView0.setVisibility(View.VISIBLE);
		}

		if(DisplayUtils.isTemperatureSupported() &&StatCalculator.hasTemperatureFlag(featureMask)){
			scoreView1 = (SportScoreView) layout.findViewById(R.id.score_view_temperature);
				scoreView1.setTag(String.valueOf(1));
				scoreViews.add(scoreView1);
				scoreView1.setVisibility(View.VISIBLE);
		}


					// Sleep, step and calorie tiles are gated only by the featureMask bits, with no
					// support check.
					if(StatCalculator.hasSleepFlag(featureMask)){
						scoreView2 = (SportScoreView) layout.findViewById(R.id.score_view_sleep);
						scoreView2.setTag(String.valueOf(2));
						scoreViews.add(scoreView2);
						scoreView2.setVisibility(View.VISIBLE);
					}

						if(StatCalculator.hasStepsFlag(featureMask)){
							scoreView3 =  (SportScoreView) layout.findViewById(R.id.score_view_step);
							scoreView3.setTag(String.valueOf(3));
							scoreViews.add(scoreView3);
							scoreView3.setVisibility(View.VISIBLE);
						}
						if(StatCalculator.hasCaloriesFlag(featureMask)){
							scoreView4 =  (SportScoreView) layout.findViewById(R.id.score_view_calorie);
							scoreView4.setTag(String.valueOf(4));
							scoreViews.add(scoreView4);
							scoreView4.setVisibility(View.VISIBLE);
						}


		setupScoreViews();
	}

	public void updateLevel(int healthIndex) {
		// Scores of 80 and above are excellent, 60 to 79 good, and anything lower bad. For
		// example, 79 gives good and 59 gives bad. The text color uses the same score color lookup
		// as the index itself.
		int levelTextId = R.string.health_level_bad;
		if (healthIndex>=80) {
			levelTextId = R.string.health_level_excellent;
		} else if (healthIndex>=60) {
			levelTextId = R.string.health_level_good;
		}
		levelText.setText(levelTextId);
		levelText.setTextColor(getResources().getColor(ClingCommonUtil.getScoreColorRes(healthIndex, true)));
	}

	public void bindData(DailyHealthRecord dr) {
		DailyHealthRecord record;
		if (dr!=null) {
			LogUtil.logInfo(logTag, dr.toString());
		}
		// A null record, or one whose time is below this fixed cutoff, is replaced by a default
		// DailyHealthRecord, so the reads below always have a record.
		if (dr==null || dr.time< 1388505600L) {
			record = new DailyHealthRecord();
		} else {
			record = dr;
		}
		final int healthIndex=record.healthIndex;
		scoreText.setText(String.valueOf(healthIndex));
		scoreText.setTextColor(getResources().getColor(ClingCommonUtil.getScoreColorRes(healthIndex, true)));
		descText.setText( ClingCommonUtil.getLevelText(record.level));

		updateLevel(record.healthIndex);
		
		if(dr!=null) {
			LogUtil.logInfo(logTag, dr.toString());
		}
		
		// With no enabled tile the loop is skipped, and only the index, description and level are
		// shown.
		if (scoreViews != null && scoreViews.size() > 0) {
			LogUtil.logInfo(logTag, "ssvArray.size is " + scoreViews.size());
		     for(int j=0;j<scoreViews.size();j++){
		    	 	SportScoreView mSportScoreView =(SportScoreView) scoreViews.get(j);
		    	 	String tagText=(String)mSportScoreView.getTag();
		    	 	LogUtil.logInfo(logTag, "String is " + tagText);
		    	 	// Integer.valueOf works here because every tag was set from String.valueOf in
		    	 	// initViews.
		    	 	int  scoreType=Integer.valueOf(tagText);
					mSportScoreView.setScore(getScore(record,scoreType));
		     }
		} else {
	    	LogUtil.logInfo(logTag, "ssvArray == null && ssvArray.size() < 5");
	    }
	}

	public HealthScoreView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater mInflater = LayoutInflater.from(context);

		// Inflated without a parent and added as the first child. initViews must complete before
		// bindData, which reads the fields it sets.
		View layout = mInflater.inflate(R.layout.item_health_score_layout, null, true);
		LogUtil.enableTag(logTag);

		initViews(layout, context, attributeSet);
		addView(layout, 0);
	}
}
