/*
 * Turns its data into a single row that is a three-column grid of friend profiles. getView builds
 * the grid on first use and gives it a new ImageGridAdapter fed from extractFriendList; updateData
 * then refreshes both this adapter and that grid adapter. A tapped grid item plays a press
 * animation. 350 ms later, through the handler, the UserProfile's status goes to the registered
 * callback.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.EmbeddedGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model2.UserProfile;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ViewAnimations;

public class FriendGridAdapter extends BaseSectionAdapter {
	private static final String logTag = "FriendGridAdapter";
	/**
	 * Created in the constructor on the calling thread's looper; it delays the click callback.
	 */
	private Handler handler;
	/**
	 * Null until getView first creates a grid, so earlier updateData calls update only the base
	 * data.
	 */
	ImageGridAdapter gridAdapter;
	private ItemClickCallback itemClickCallback;
	public static interface ItemClickCallback {
		void onItemSelected(int itemId);
	}
	public FriendGridAdapter(Context context, List objs) {
		super(context, objs);
		LogUtil.enableTag(logTag);
		handler = new Handler();
	}

	private void initAdapter(List objs) {
		gridAdapter = new ImageGridAdapter(context, objs, R.layout.cling_imagegrid, null, null);
		// share the activity and network service
		gridAdapter.attachActivity(activity, networkService);
	}

	private EmbeddedGridView createGridView() {
		EmbeddedGridView grid = new EmbeddedGridView(context);
		int numcolumns = 3;
		grid.setNumColumns(numcolumns);
		grid.setHorizontalSpacing(DisplayUtils.dipToPx(10));
		grid.setVerticalSpacing(DisplayUtils.dipToPx(10));
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position,
					long id) {
				LogUtil.logInfo(logTag, "gridview item clicked: %d", position);
				// With no callback or a negative position, there is no animation and no delayed
				// lookup.
				if(itemClickCallback != null && position >= 0) {
					ViewAnimations.playPressAnimation(context, view);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The item is looked up when the delay ends, not at click time, so
							// data changed in between decides the result.
							Object itemObj = gridAdapter.getItem(position);
							LogUtil.logInfo(logTag, "gridview item object: %s", itemObj);
							if(itemObj != null && itemObj instanceof UserProfile) {
								UserProfile user = (UserProfile)itemObj;
								itemClickCallback.onItemSelected(user.status);
							}
						}
					}, 350L);
				}
			}
		});
		return grid;
	}

	/**
	 * A null first element or a missing friendlist key also returns null.
	 */
	@SuppressWarnings("unchecked")
	private List extractFriendList(List data) {
		if (data != null) {
			// Expects a list whose first element is a Map. Null data returns null, and an empty
			// list returns an empty list.
			if (data.isEmpty()) {
				return new ArrayList();
			}
			Object obj = data.get(0);
			if (obj != null) {
				obj = ((Map)obj).get("friendlist");
				if (obj != null) {
					Map friendmap = (Map)obj;
					List friendList = new ArrayList();
					// Here the result has exactly one element: the friendlist map itself.
					friendList.add(friendmap);
					return friendList;
				}
			}
		}
		return null;
	}

	@Override
	public void updateData(List aData) {
		super.updateData(aData);
		if (gridAdapter != null) {
			List friendList = extractFriendList(aData);
			// A null result leaves the grid adapter's data as it was.
			if (friendList != null) {
				gridAdapter.updateData(friendList);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View topview = convertView;
		if (topview == null) {
			EmbeddedGridView topGrid = createGridView();
			topview = topGrid;
			// push data to the image grid adapter
			List friendList = extractFriendList(data);
			// Each newly created grid gets its own new grid adapter, which replaces the one held
			// in gridAdapter.
			initAdapter(friendList);
			if (gridAdapter != null) {
				topGrid.setAdapter(gridAdapter);
			}
		}
		return topview;
	}

	public void setItemClickCallback(ItemClickCallback callback) {
		itemClickCallback = callback;
	}
}
