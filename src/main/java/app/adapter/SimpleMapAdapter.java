/*
 * Hands the data, row layout and key-to-view mapping unchanged to SimpleAdapter, which binds each
 * map's values to views, and turns on logging for its tag.
 */
package app.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;

import app.util.LogUtil;

public class SimpleMapAdapter extends SimpleAdapter {
    private static final String tag = "SimpleMapAdapter";

    public SimpleMapAdapter(Context context, List data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        LogUtil.enableTag(tag);
    }

}
