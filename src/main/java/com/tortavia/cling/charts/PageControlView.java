/*
 * Shows one coloured child view per page as a page indicator. setCount fixes how many children to
 * build, and updateIndicators rebuilds them with the selected page black and every other page
 * light grey. onPageChanged forwards each page change from the scroll view to updateIndicators.
 */
package com.tortavia.cling.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PageControlView extends ViewGroup implements PageControlScrollView.OnPageChangeListener
{
    private int pageCount;
    private Context mcontext;
    
    public PageControlView(Context context, AttributeSet set) {
        super(context,set);
        setContext(context);
    }
    
    private void setContext(final Context c) {
        this.mcontext = c;
    }
    
    public void setCount(final int n) {
        pageCount = n;
    }
    
    /**
     * Removes all children and rebuilds them, so setCount must come first. An n outside
     * 0..pageCount-1 leaves every indicator grey. Example: count 3 and n 1 give grey, black, grey.
     */
    public void updateIndicators(final int n) {
        removeAllViews();
        // -2 is WRAP_CONTENT for width and height, and this one params object is shared by every
        // child.
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-2, -2);
        for (int i = 0; i < pageCount; i++) {
            final ImageView child = new ImageView(mcontext);
            int color;
            if (i != n) {
                color = Color.argb(255, 204, 204, 204);
            }
            else {
                color = Color.argb(255, 0, 0, 0);
            }
            child.setBackgroundColor(color);
            this.addView(child, layoutParams);
        }
    }
    
    @Override
    protected void onLayout(final boolean b, final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void onPageChanged(int currentPage) {
        updateIndicators(currentPage);
    }
}
