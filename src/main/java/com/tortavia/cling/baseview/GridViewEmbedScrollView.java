/*
 * A GridView meant to sit inside a ScrollView, sized to show all its rows. Its onMeasure keeps the
 * width spec and replaces the height spec with an AT_MOST bound at the largest size a MeasureSpec
 * allows.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewEmbedScrollView extends GridView {

    public GridViewEmbedScrollView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public GridViewEmbedScrollView(Context pContext, AttributeSet pAttrs,
                                   int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {

        // 536870911 equals Integer.MAX_VALUE >> 2, which fits the MeasureSpec size field exactly.
        // AT_MOST then makes GridView measure the height of every row instead of limiting itself
        // to a scrolling viewport.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(536870911), MeasureSpec.AT_MOST);
        super.onMeasure(pWidthMeasureSpec, expandSpec);
    }

}
