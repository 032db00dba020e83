/*
 * Only onLayoutChildren differs from LinearLayoutManager; measuring, scrolling and recycling are
 * inherited unchanged.
 */
package com.tortavia.cling.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives the list being changed under a layout pass: RecyclerView's
 * "inconsistency detected" error is caught and the pass is dropped, and the next one lays out the
 * list as it now is.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
