/*
 * Adds nothing to ScrollView; the canScrollVertically(-1) check that XRefreshView makes is
 * answered by ScrollView itself.
 */
package com.tortavia.cling.baseview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that XRefreshView wraps; XRefreshView reads from it whether it is at its top.
 */
public class XScrollView extends ScrollView {

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
