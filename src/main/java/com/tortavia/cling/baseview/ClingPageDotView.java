/*
 * Draws a page indicator as a horizontally centered row of dot images, one per page, with one dot
 * highlighted. `setupView` clears the row and adds the requested number of dots through `addDot`,
 * which places each new dot to the right of the previous one. `setHighlight` then selects a dot by
 * index modulo the dot count. Whether the normal or the large dot drawables and sizes are used is
 * checked again through `ClingCommonUtil.isLargeDotStyle` on each call.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortavia.cling.R;

import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;

public class ClingPageDotView extends ClingBaseView {
	private static final String TAG = ClingPageDotView.class.getSimpleName();
	private RelativeLayout dotContainer;
	/**
	 * Holds the dot `ImageView`s in the order they were added. It is null before the first
	 * `addDot` and again after `setupView` clears it.
	 */
	private ArrayList dots = null;
	
	private ImageView createDot(boolean isForce) { 
		ImageView dotView = new ImageView(context);
		int resId = (isForce)? R.drawable.dot_selected : R.drawable.dot_unselected;
		dotView.setImageResource((ClingCommonUtil.isLargeDotStyle())?(((isForce)? R.drawable.large_dot_selected : R.drawable.large_dot_unselected)):resId);
		return dotView;
	}
	
	public void addDot() {
		ImageView iView = createDot(false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = DisplayUtils.dipToPixels(3.0F);
		lp.rightMargin = DisplayUtils.dipToPixels(3.0F);
		// The large style replaces the wrap-content parameters and 3 dp margins with a fixed 20 dp
		// square and 5 dp margins.
		if (ClingCommonUtil.isLargeDotStyle()) {
			lp = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(20.0F), DisplayUtils.dipToPixels(20.0F));
			lp.leftMargin = DisplayUtils.dipToPixels(5.0F);
			lp.rightMargin = DisplayUtils.dipToPixels(5.0F);
		}
		// Ids run from 1000 upward by position; the third dot gets 1002 and is placed right of
		// 1001. Ids must stay distinct inside the container for `RIGHT_OF` to find the previous
		// dot.
		int id = 0;
		if (dots != null && dots.size() > 0) {
			id = dots.size();
			lp.addRule(RelativeLayout.RIGHT_OF, ((ImageView)dots.get(dots.size() - 1)).getId());
		}

		id += 1000;
		iView.setId(id);
		dotContainer.addView(iView, lp);
		
		if (dots == null) {
			dots = new ArrayList<ImageView>();
		}
		dots.add(iView);
	}
	
	public ClingPageDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LogUtil.enableTag(TAG);
		dotContainer = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dipToPixels(20.0F));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(dotContainer, lp);
	}
	
	public void setHighlight(int index) {
		if (dots != null && dots.size() > 0) {
			// The index wraps around the dot count: with 5 dots, index 7 highlights dot 2. A
			// negative index gives a negative remainder, which matches no dot, so every dot is
			// shown unselected.
			int i1 = index%dots.size();
			for (int i=0; i<dots.size(); i++) {
				ImageView iView = (ImageView) dots.get(i);
				if (i == i1) {
					LogUtil.logInfo(TAG, "highlight dot is " + i1);
					iView.setImageResource(R.drawable.dot_selected);
					if (ClingCommonUtil.isLargeDotStyle()) {
						iView.setImageResource(R.drawable.large_dot_selected);
					}
				} else {
					iView.setImageResource(R.drawable.dot_unselected);
					if (ClingCommonUtil.isLargeDotStyle()) {
						iView.setImageResource(R.drawable.large_dot_unselected);
					}
				}
			}
		}
	}
	
	/**
	 * A size of 0 or less leaves `dots` null, so the `setHighlight(0)` call and the logged count
	 * find nothing and the log shows 0.
	 */
	public void setupView(int size) {
		if (dots != null) {
			dotContainer.removeAllViews();
			dots.clear();
			dots = null;
		}
		
		for (int i=0; i<size; i++) {
			addDot();
		}
		setHighlight(0);
		LogUtil.logInfo(TAG, "dots size is " + (dots == null ? 0 : dots.size()));
	}
}
