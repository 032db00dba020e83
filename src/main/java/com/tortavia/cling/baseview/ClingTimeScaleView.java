/*
 * Wraps an inflated layout that holds a dot and a time label, and passes color, text, size and
 * layout-parameter setters on to those two children.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ClingTimeScaleView extends RelativeLayout {

	private View dotView;
	private TextView timeTextView;

	public ClingTimeScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With no parent, the layout root's layout_ attributes are ignored, and addView below
		// gives it the default parameters.
		View v = LayoutInflater.from(context).inflate(2131493241, null);
		dotView = v.findViewById(2131305351);
		timeTextView = (TextView) v.findViewById(2131305352);
		this.addView(v);
	}

	public void setDotColor(int color) {
		dotView.setBackgroundColor(color);
	}

	public void setTimeText(String text) {
		timeTextView.setText(text);
	}
	
	public void setTimeTextColor(int color) {
		timeTextView.setTextColor(color);
	}
	
	public void setTimeTextSize(float textSize) {
		timeTextView.setTextSize(textSize);
	}

	public void setDotLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		dotView.setLayoutParams(layoutParams);
	}


}
