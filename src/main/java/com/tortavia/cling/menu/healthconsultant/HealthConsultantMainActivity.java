/*
 * Lists the health consultant entries in an XListView and opens a screen for the tapped row.
 * buildAdapter makes one map per row, and the keys in dataKeys bind to the views in viewIds. The
 * check-in row is always added; the challenge row is added only when that feature is supported.
 * onCreate sets the title and turns off pull refresh, load more and both scroll bars before
 * attaching the adapter.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthConsultantMainActivity extends ClingFinalBaseActivity {
	private String tag = HealthConsultantMainActivity.class.getSimpleName();

	private SimpleAdapter adapter;
	
	/**
	 * Paired by index with dataKeys: imgres fills the icon and title fills the title text.
	 */
	int[] viewIds = new int[] { R.id.appbox_categories_icon,
			R.id.appbox_categories_item_title };
	String[] dataKeys = new String[] { "imgres", "title" };

	private SimpleAdapter buildAdapter() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

		HashMap map = new HashMap<String, Object>();
		map.put(dataKeys[(0)], Integer.valueOf(R.drawable.app_category_healthcheckin));
		// If any of the three timer checks is true, the check-in icon is replaced by its timer
		// version.
		if (DisplayUtils.showsTimerCheckin() || DisplayUtils.hasTimerCheckin()
				|| DisplayUtils.supportsTimerCheckin()) {
			map.put(dataKeys[(0)],
					Integer.valueOf(R.drawable.app_category_healthcheckin_timer));
		}
		map.put(dataKeys[(1)],
				this.getString(R.string.healthconsultant_str_healthcheckin));

		listItems.add(map);


        // second entry only when the health challenge is available
        if (DisplayUtils.isHealthChallengeSupported()){
            map = new HashMap<String, Object>();
            map.put(dataKeys[(0)],
                    Integer.valueOf(R.drawable.app_category_healthchallenge));
            map.put(dataKeys[(1)],
                    this.getString(R.string.healthconsultant_str_healthchallenge));

            listItems.add(map);
        }

		SimpleAdapter adapter = new SimpleAdapter(this, listItems,
				R.layout.app_view_appbox_categories_item, dataKeys, viewIds);

		return adapter;
	}

	@Override
	protected void onItemClicked(int position) {
		// Any other position falls through with no action.
		switch (position) {
		case 1:
			this.openActivity(NewHealthChallengeV2Activity.class);
			break;
		case 2:
			this.openActivity(HealthContactActivity.class);
			break;
		}
		
	}

	@Override
	protected void onNetworkReady() {

	}

	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// navBar and listView are both checked for null, so the screen still opens with a layout
		// that lacks either of them.
		if (null != this.navBar) {
			this.navBar.setNavTitle(R.string.healthconsultant_str_title);
		}
		this.adapter = this.buildAdapter();
		if (null != listView) {
			listView.setLastUpdateTag(tag);
			listView.setPullRefreshEnable(false);
			listView.setPullLoadEnable(false);
			listView.setVerticalScrollBarEnabled(false);
			listView.setHorizontalScrollBarEnabled(false);
			listView.setAdapter(this.adapter);
		}
	}
	
}
