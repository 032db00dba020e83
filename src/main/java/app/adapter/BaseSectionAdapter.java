package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.LogUtil;
import app.util2.ImageLoader;

/**
 * Flattens a list of section maps into rows. A map holding a list adds one row per list element,
 * and a map with no list adds one row. The section index doubles as the view type.
 */
public abstract class BaseSectionAdapter extends BaseAdapter {
	private static final String tag = "BaseSectionAdapter";
	/**
	 * Guards data and the section sizes. getItem and updateData notify waiters on it after each
	 * access.
	 */
	protected Object lock = new Object();
	protected List<?> data = null;
	protected Context context;
	protected Activity activity = null;
	protected ClingNetWorkService networkService;
	protected int[] sectionSizes = null;
	protected LayoutInflater inflater = null;
	protected int viewType = 0;
	// The view type count last handed out; a list reads it only when the adapter is set
	private int viewTypeCount = 0;
	// For recycling purposes of reused views
	protected Set<RecyclingImageView> attachedViews = null;
	// Image loader and its callback
	protected ImageLoader imageLoader = null;
	/**
	 * Only file downloads are handled. The downloaded image is passed to the loader together with
	 * the current activity.
	 */
	protected ResponseListener imageCallback = new ResponseListener() {
		@Override
		public boolean onResponse(ServerRequest request, HashMap resultMap) {
			return false;
		}

		@Override
		public void onFileDownloadResponse(ServerRequest request, Object updatedContainer) {
			if (null != imageLoader)
				imageLoader.updateImageViewFromWeb2(activity, request.url, updatedContainer);
		}

		@Override
		public void onResponse(ServerRequest request, String message) {
		}

		@Override
		public void onNetworkFailed(ServerRequest request, Object updatedContainer) {
		}

		@Override
		public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
			return false;
		}
	};

	public BaseSectionAdapter(Context context, List<?> data) {
		init(context, data);
	}

	/**
	 * Load image using the image cache
	 */
	protected void loadAvatar(RecyclingImageView avatar, String url) {
		if (null == imageLoader)
			return;
		imageLoader.loadImage(avatar, url, imageCallback);
	}

	/**
	 * Load image
	 */
	protected void loadImage(RecyclingImageView v, String url, boolean decodeBitmap, boolean shouldRound) {
		if (null == imageLoader)
			return;

		imageLoader.loadImageWithFlags(v, url, imageCallback, decodeBitmap, shouldRound);
	}

	/**
	 * This is used to recycle reused bitmaps
	 */
	public void recycleViews() {
		for (Object v : attachedViews) {
			// Every entry must be a RecyclingImageView; null entries are skipped.
			RecyclingImageView view = (RecyclingImageView) v;
			if (null != view) {
				view.onDetachedFromWindow();
			}
		}
	}

	/**
	 * Attach an Activity context
	 */
	public void attachActivity(Activity activity, ClingNetWorkService service) {
		this.activity = activity;
		this.networkService = service;
		// init has usually created the loader already. In that case the new service is stored but
		// the loader is not rebuilt.
		if (null == imageLoader) 
			imageLoader = new ImageLoader(networkService);
	}

	/**
	 * Sections {a:[x,y,z]} and {name:n} give sizes [3, 1], so getCount() is 4. An empty map counts
	 * as 1. A map mixing list and non-list values gets a size that depends on key iteration order.
	 */
	protected void updateSectionSizes(List<?> data) {
		if (null == data) {
			sectionSizes = null;
			return;
		}

		sectionSizes = new int[data.size()];
		Map<?, ?> mm = null;
		int index = 0;
		for (Object o : data) {
			// Each element must be a Map, or the cast throws ClassCastException.
			mm = (Map<?, ?>) o;
			boolean found = false;
			Iterator<?> it = mm.keySet().iterator();
			while (true) {
				if (it.hasNext()) {
					Object oo = mm.get(it.next());
					if (oo instanceof List<?>) {
						List<?> ll = (List<?>) oo;
						sectionSizes[index] = ll.size();
						found = true;
						continue;
					}
				} else if (found) {
					break;
				}

				// A value that is not a list, or no list at all, makes the map a single item
				sectionSizes[index] = 1;
				LogUtil.logInfo(tag, "no list found, index=%d", index);
				break;
			}

			index++;
		}
	}

	protected void init(Context context, List<?> data) {
		synchronized (lock) {
			LogUtil.enableTag(tag);
			this.context = context;
			this.data = data;
			inflater = LayoutInflater.from(this.context);
			attachedViews = new HashSet<RecyclingImageView>();
			// The context must be a ClingBaseActivity, or the cast throws.
			ClingBaseActivity cba = (ClingBaseActivity) context;
			activity = cba;
			this.networkService = cba.getNetworkService();
			if (null == imageLoader) 
				imageLoader = new ImageLoader(networkService);
			// Runs under the lock, so getCount() is valid as soon as construction ends.
			updateSectionSizes(data);
		}
	}

	public void updateData(List<?> data) {
		synchronized (lock) {
			// Null data is stored, and the section sizes are cleared with it.
			this.data = data;
			updateSectionSizes(data);
			notifyDataSetChanged();
			lock.notifyAll();
		}
	}

	/**
	 * Constructor that also stores a view type
	 */
	public BaseSectionAdapter(Context context, List<?> data, int viewType, String[] from, int[] to) {
		// from and to are not used; only viewType is kept.
		this.viewType = viewType;
		init(context, data);
	}

	@Override
	public int getCount() {
		int size = 0;
		if (null != sectionSizes) {
			for (int i = 0; i < sectionSizes.length; ++i) {
				size += sectionSizes[i];
			}
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the list element at the row's index, or the section map itself when it holds no
		// list. Returns null if the section is past data or the index is past the list. Positions
		// past the end resolve to section 0, index 0.
		Object item = null;
		synchronized (lock) {
			long viewIndex = getItemId(position);
			int section = sectionOf(position);

			if (section < data.size()) {
				Map<?, ?> mm = (Map<?, ?>) data.get(section);
				Iterator<?> it = mm.keySet().iterator();
				while (it.hasNext()) {
					Object oo = mm.get(it.next());
					if (oo instanceof List<?>) {
						List<?> ll = (List<?>) oo;
						if (viewIndex < ll.size())
							item = ll.get((int) viewIndex);
						continue;
					}

					item = mm;
					break;
				}
			}

			lock.notifyAll();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Index within the section. With sizes [3, 1], position 2 gives 2 and position 3 gives 0.
		// Positions past the end give 0.
		long viewId = 0;
		if (null != sectionSizes) {
			for (int i = 0; i < sectionSizes.length; ++i) {
				if (position < sectionSizes[i]) {
					// Index inside section i
					return position;
				}
				position -= sectionSizes[i];
			}
		}
		return viewId;
	}

	@Override
	public int getItemViewType(int position) {
		// With sizes [3, 1], positions 0 to 2 give 0 and position 3 gives 1. Positions past the
		// end give 0. A section that updateData added past the count the list read is not
		// recycled (with one type the list keeps one scrap heap and reads no type).
		int section = sectionOf(position);
		// Section index is used as view type
		return (viewTypeCount <= 1 || section < viewTypeCount) ? section : IGNORE_ITEM_VIEW_TYPE;
	}

	// The section that holds the position. Positions past the end give 0.
	private int sectionOf(int position) {
		int viewType = 0;
		if (null != sectionSizes) {
			for (int i = 0; i < sectionSizes.length; ++i) {
				if (position < sectionSizes[i]) {
					return i;
				}
				position -= sectionSizes[i];
			}
		}
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per section, matching getItemViewType, and never fewer than one. The
		// count is kept, as the list keeps the one it read until the adapter is set again.
		int count = 1;
		if (null != sectionSizes) {
			count = Math.max(1, sectionSizes.length);
		}
		viewTypeCount = count;
		return count;
	}
}
