/*
 * A ListView that measures its height against a very large AT_MOST limit, so it reports its full
 * content height instead of being cut to its parent's offered height.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 简述: 以AT_MOST测量高度, 使列表展开全部内容
 */
public class ListViewEmbedScrollView extends ListView
{
    public ListViewEmbedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListViewEmbedScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The size is shifted right by two because a MeasureSpec keeps its mode in the top two
        // bits, so the size must fit in the remaining bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
