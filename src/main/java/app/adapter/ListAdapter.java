/*
 * Passes the list straight to BasePagerAdapter and turns on logging for its tag.
 */
package app.adapter;

import app.util.LogUtil;

import java.util.List;

public class ListAdapter extends BasePagerAdapter {
	private static final String tag = "ListAdapter";

	public ListAdapter(List<?> list) {
		super(list);
		LogUtil.enableTag(tag);
	}

}
