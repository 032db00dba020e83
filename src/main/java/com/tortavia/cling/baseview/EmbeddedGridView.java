/*
 * A GridView that reports its full content height instead of scrolling, so every row shows when it
 * sits inside a scrolling parent. onMeasure keeps the width spec and swaps the height spec for
 * AT_MOST with the largest size a MeasureSpec can hold.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class EmbeddedGridView extends GridView {
    public EmbeddedGridView(Context context) {
        super(context);
    }
    public EmbeddedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public EmbeddedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 536870911 is Integer.MAX_VALUE >> 2, the largest value the MeasureSpec size bits can
        // hold, so getSize returns it unchanged. Paired with AT_MOST, this lets GridView measure
        // every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(536870911), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
