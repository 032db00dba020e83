/*
 * Draws one column of a four-level health challenge chart: an inner drawing view filled to this
 * level's share of the largest score, a white outline, a full white progress layer, the score as
 * text and the level's label. The level's score becomes a percentage of the largest of the four
 * scores, so the top level fills 100 and the others are scaled against it. The view whose type
 * equals the profile's current level is drawn with a gradient from the config's color pairs, and
 * the rest are drawn faint. The two-argument constructor shows only a fixed gradient ring.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

import app.model2.UserProfile;

import app.health.model.ChartConfig;

public class HealthChallengeHistogramView extends ClingBaseView {
    private final static String TAG = HealthChallengeHistogramView.class.getSimpleName();


    protected AttributeSet attrs;
    private View rootView=null;
    private HealthChallengeDrawView innerRingView=null;
    private HealthChallengeDrawView outlineView=null;
    private HealthChallengeDrawView progressView=null;
    private TextView valueText=null;
    private TextView labelView=null;
    /**
     * Per level, a pair of color resource ids used as the gradient's two colors; the full
     * constructor replaces this default with the config's array.
     */
    private int[][] colorPairs=new int[4][2];

    private int[] levels=new int[4];
    private ChartConfig config;
    private int type;
    private int maxValue=0;
    private int percent;
    private int value;
    /**
     * True only when the profile's current level equals this view's type; it picks gradient versus
     * faint white fill and full versus 0.2 label alpha.
     */
    private boolean isHighlighted=false;
    /**
     * constructor
     */
    public HealthChallengeHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.enableTag(TAG);

        this.attrs=attrs;

        LayoutInflater inflater= LayoutInflater.from(context);
        // With a null parent the inflated root's own XML layout params are not applied; the root
        // is attached by addView at the end of the constructor.
        rootView=inflater.inflate(R.layout.healthclingchallengechartview_layout, null, true);

        innerRingView=(HealthChallengeDrawView)rootView.findViewById(R.id.arcview);
        outlineView=(HealthChallengeDrawView)rootView.findViewById(R.id.outlineView);
        progressView=(HealthChallengeDrawView)rootView.findViewById(R.id.progressView);
        progressView.setVisibility(View.GONE);
        // In the layout editor preview the default ring setup is skipped, so the views show as
        // declared in XML.
        if(!isInEditMode()) {
           setupDefaultRing();
        }
        addView(rootView);
    }
    /**
     * Returns the largest of the four level scores, starting from 0, so all-zero or all-negative
     * scores give 0; for scores 40, 80, 20, 10 it returns 80.
     */
    private int maxValueOf(UserProfile prof){
        int max=0;
        int[] values=new int[4];
        values[0]=prof.healthScores.begScore;
        values[1]=prof.healthScores.norScore;
        values[2]=prof.healthScores.actScore;
        values[3]=prof.healthScores.hdScore;

        for(int i=0;i<values.length;i++){
            if(values[i]>=max){
                max=values[i];
            }
        }
        return max;
    }
    private void setupProgressView(){
        progressView.setValue(100, config.ratio);
        progressView.setStyle(0);
        progressView.setColor(Color.WHITE);
        progressView.invalidate();
    }
    private void applyProgressLayout(){
        // The cast requires these drawing views to sit directly in a RelativeLayout in the
        // inflated layout; otherwise it throws ClassCastException.
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)progressView.getLayoutParams();
        params.width=config.barWidth;
        params.height=config.chartHeight;
        progressView.setLayoutParams(params);

        LogUtil.logInfo(TAG, "HCDViewBase height is " + params.height);
        LogUtil.logInfo(TAG, "HCDViewBase width is " + params.width);

    }
    private void setupOutlineView(){
        outlineView.setValue(100, config.ratio);
        outlineView.setStyle(1);
        outlineView.setColor(Color.WHITE);
        outlineView.setStrokeWidth(1);
        outlineView.invalidate();
    }
    private void applyOutlineLayout(){
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)outlineView.getLayoutParams();
        params.width=config.innerWidth;
        params.height=config.innerHeight;
        outlineView.setLayoutParams(params);
    }
    /**
     * The type passed here is the profile's current level, but the gradient branch runs only when
     * isHighlighted, that is when that level equals this view's own type, so colorPairs is indexed
     * by this view's level and an out-of-range level never reaches the array.
     */
    private void setupRingView(int percent ,int type){


        innerRingView.setValue(percent, config.ratio);
        innerRingView.setStyle(0);
        innerRingView.setGradientEnabled(true);

        if(isHighlighted){
            innerRingView.setGradientColors(getResources().getColor(colorPairs[type][0]), getResources().getColor(colorPairs[type][1]));
        }else{
            innerRingView.setGradientEnabled(false);
            innerRingView.setColor(Color.WHITE);
            // Non-highlighted levels use a plain white fill at 0.1 alpha so only the current level
            // stands out.
            innerRingView.setAlpha(0.1f);
        }
        innerRingView.invalidate();
    }
    private void applyRingLayout(){
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)innerRingView.getLayoutParams();
        // The config's lineStart and lineEnd values are used as the ring's width and height.
        params.width=config.lineStart;
        params.height=config.lineEnd;
        innerRingView.setLayoutParams(params);
    }
    /**
     * Stretches the ring to fill its parent, turns it 180 degrees and fills it to 100 at ratio 0.4
     * with a fixed two-color gradient.
     */
    private void setupDefaultRing(){
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        innerRingView.setLayoutParams(params);
        innerRingView.setRotation(180.0f);
        innerRingView.setValue(100, 0.4f);
        innerRingView.setStyle(0);
        innerRingView.setGradientEnabled(true);
        innerRingView.setGradientColors(getResources().getColor(R.color.color_22f09502), getResources().getColor(R.color.color_f0ff732b));
        innerRingView.invalidate();
    }

    /**
     * constructor
     */
    public HealthChallengeHistogramView(Context context, AttributeSet attrs, ChartConfig conf, UserProfile prof, int type) {
        super(context, attrs);

        LogUtil.enableTag(TAG);

        this.attrs=attrs;
        this.config = conf;
        this.type = type;

        isHighlighted=(prof.healthScores.cLevel==type);
        // Computed before the switch because every percent below divides by it.
        maxValue=maxValueOf(prof);

        LayoutInflater inflater= LayoutInflater.from(context);
        rootView=inflater.inflate(R.layout.healthclingchallengechartview_layout, null, true);

        innerRingView=(HealthChallengeDrawView)rootView.findViewById(R.id.arcview);
        outlineView=(HealthChallengeDrawView)rootView.findViewById(R.id.outlineView);
        progressView=(HealthChallengeDrawView)rootView.findViewById(R.id.progressView);
        valueText=(TextView)rootView.findViewById(R.id.textview);
        labelView=(TextView)rootView.findViewById(R.id.labelText);

        colorPairs=conf.colorPairs;
        levels=conf.levels;
        // Picks this level's score and label; percent is score / max * 100 in float, truncated by
        // the cast, so 30 of a max of 80 gives 37.5, stored as 37. If max is 0, 0f/0f is NaN and
        // the int cast yields 0. A type outside 0..3 leaves percent and value at 0 and the label
        // as in the layout.
        switch(type){
            case (0):
                percent=(int)(((float)prof.healthScores.begScore/(float)maxValue)*100);
                value=prof.healthScores.begScore;
                labelView.setText(getResources().getString(R.string.title_beginner_level));
                break;
            case (1):
                percent=(int)(((float)prof.healthScores.norScore/(float)maxValue)*100);
                value=prof.healthScores.norScore;
                labelView.setText(getResources().getString(R.string.normal));
                break;
            case (2):
                percent=(int)(((float)prof.healthScores.actScore/(float)maxValue)*100);
                value=prof.healthScores.actScore;
                labelView.setText(getResources().getString(R.string.active));
                break;
            case (3):
                percent=(int)(((float)prof.healthScores.hdScore/(float)maxValue)*100);
                value=prof.healthScores.hdScore;
                labelView.setText(getResources().getString(R.string.highly_active));
                break;
            default:
                break;
        }
        if(!isHighlighted){
            labelView.setAlpha(0.2f);
        }
        // Each view gets its layout params before its drawing values, and each setup call ends
        // with invalidate so the view redraws with both.
        applyRingLayout();
        setupRingView(percent, prof.healthScores.cLevel);

        applyOutlineLayout();
        setupOutlineView();

        applyProgressLayout();
        setupProgressView();

        valueText.setText(String.valueOf(value));
        addView(rootView);

    }
};
