/*
 * Shows one activity from a sport summary as a small bubble: an icon chosen by the summary's sport
 * type, and its start time as hours and minutes. The constructor inflates the layout and inserts
 * it as the first child. setViews fills both views and needs a non-null summary.
 */
package com.tortavia.cling.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.SportSummary;
import app.util.DateUtils;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ClingMain2MyLifeBubbleView extends ClingBaseView {

    private View rootView = null;

	private ImageView iconView = null;
	private TextView timeView = null;

    @SuppressLint("InflateParams")
	public ClingMain2MyLifeBubbleView(Context context, AttributeSet attrs){
        super(context, attrs);    
		
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main_2myliferbubble_view, null);
		
		iconView = (ImageView)rootView.findViewById(R.id.mylDetailIcon);
		timeView = (TextView)rootView.findViewById(R.id.mylDetailDescription);
		
		// Index 0 places the inflated tree before any children the view already holds.
		this.addView(rootView,0);
    }
	
	public void setViews(SportSummary SSummary) {
		
		iconView.setImageResource(ClingCommonUtil.getIconByIndexI(SSummary.sportType));

		// The pattern is a 24-hour HH:mm in the US locale, so the digits and the format stay the
		// same whatever the device language is.
		String timeStr = DateUtils.formatSeconds(SSummary.startTime, new SimpleDateFormat("HH:mm", Locale.US));
		timeView.setText(timeStr);
	}
}
