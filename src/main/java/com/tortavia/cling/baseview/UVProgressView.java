/*
 * Maps an integer UV level onto a label and four bars that fill in sequence. setIntensity is the
 * entry point: it rejects negatives, then updates the label and the bars from the same level.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

/* Shows the UV intensity as a level text and four progress bars. */
public class UVProgressView extends RelativeLayout
{
    private static String TAG = "UVProgressView";
    private View rootView = null;
    private TextView levelText = null;
    private ProgressBar firstBar = null;
    private ProgressBar secondBar = null;
    private ProgressBar thirdBar = null;
    private ProgressBar fourthBar = null;
    protected Context context;
    protected AttributeSet attrs;
    /**
     * Levels 0–3 and 4–6 each fill a bar over three steps, and 7–8 and 9–10 each fill one over two
     * steps; earlier bars are full and later ones empty. Level 5 gives 100, 66, 0, 0. Anything
     * above 10, or below 0 when this is called directly, fills all four.
     */
    public void updateBars(final int level)
    {
        if((level >= 0) && (level <=3)){
            // The cast truncates, so level 1 yields 33 rather than 33.3.
            float prog = 100f * level / 3f;
            firstBar.setProgress((int)prog);
            
            secondBar.setProgress(0);
            thirdBar.setProgress(0);
            fourthBar.setProgress(0);
        }else if((level > 3) && (level <= 6)){
            float prog = 100f * (level - 3) / 3f;
            
            firstBar.setProgress(100);
            secondBar.setProgress((int)prog);
            thirdBar.setProgress(0);
            fourthBar.setProgress(0);
        }else if((level > 6) && (level <= 8)){
            // Level 7 gives (7 - 6) / 2, so the third bar is half filled.
            float prog = 100f * (level - 6) / 2f;
            
            firstBar.setProgress(100);
            secondBar.setProgress(100);
            thirdBar.setProgress((int)prog);
            fourthBar.setProgress(0);
        }else if((level > 8) && (level <= 10)){
            float prog = 100f * (level - 8) / 2f;
            
            firstBar.setProgress(100);
            secondBar.setProgress(100);
            thirdBar.setProgress(100);
            fourthBar.setProgress((int)prog);
        }else
        {
            firstBar.setProgress(100);
            secondBar.setProgress(100);
            thirdBar.setProgress(100);
            fourthBar.setProgress(100);
        }
    }
    
    /**
     * Uses the same band edges as updateBars; a negative level matches no branch and leaves the
     * previous text.
     */
    public void updateLevelText(final int level)
    {
        if ((level >= 0) && (level <= 3))
        {
            levelText.setText(R.string.string_low);
        }
        else if ((level > 3) && (level <= 6))
        {
            levelText.setText(R.string.string_medium);
        }
        else if ((level > 6) && (level <= 8))
        {
            levelText.setText(R.string.string_high);
        }
        else if (level > 8)
        {
            levelText.setText(R.string.string_necessary);
        }
    }
    
    /**
     * Negative values throw before any view changes, so the label and bars keep their last state.
     */
    public void setIntensity(final int uvValue)
    {
        if(uvValue < 0)
        {
            throw new IllegalArgumentException("intensity not less than 0");
        }

        updateLevelText(uvValue);
        updateBars(uvValue);
    }
    
    public UVProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LogUtil.enableTag(TAG);
        this.context = context;
        this.attrs = attrs;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then added as a child; the five views are looked up in
        // that tree.
        rootView = inflater.inflate(R.layout.view_div_uv_info_strip, null, true);
        levelText = (TextView)rootView.findViewById(R.id.tv_uv_level_indicator);
        firstBar = (ProgressBar)rootView.findViewById(R.id.pb_uv_level_bar1);
        secondBar = (ProgressBar)rootView.findViewById(R.id.pb_uv_level_bar2);
        thirdBar = (ProgressBar)rootView.findViewById(R.id.pb_uv_level_bar3);
        fourthBar = (ProgressBar)rootView.findViewById(R.id.pb_uv_level_bar4);
        addView(rootView);
    }
}
