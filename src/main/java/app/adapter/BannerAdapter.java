/*
 * Shows a list whose type 0 row is a paging image banner and whose type 1 rows are statistic
 * items. Binding the banner row builds one image view per key in the item's nested sportimgs list
 * and hands them to a BannerPagerAdapter. With more than one image, it starts a Timer that
 * advances the pager on the UI thread. The pager, page count, timer and task are fields shared by
 * getView, the timer task, the page click handler and stopAutoScroll, which is the way to end the
 * timer from outside.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

import app.model.Statistic;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.LogUtil;

// list adapter whose first item type is an auto-scrolling banner pager
public class BannerAdapter extends BaseSectionAdapter {
	/**
	 * Holds a statistic row's views. The row shows either its normal fields or a detail icon and
	 * text, never both.
	 */
	private class SocialItemHolder {
		ImageView icon;
		TextView titleText;
		TextView descriptionText;
		RecyclingImageView[] tagImages;
		ImageView moreIcon;
		ImageView detailIcon;
		TextView detailText;
		/**
		 * true hides the icon, both texts, the tag images and the more icon, and shows the detail
		 * pair; false does the reverse. The tagImages null check lets a holder without tag views
		 * work.
		 */
		public void setDetailVisible(boolean bVisible) {
			int status1 = bVisible ? View.GONE : View.VISIBLE;
			int status2 = bVisible ? View.VISIBLE : View.GONE;
			icon.setVisibility(status1);
			titleText.setVisibility(status1);
			descriptionText.setVisibility(status1);
			if (tagImages != null) {
				for(int i = 0; i < tagImages.length; i++)
					tagImages[i].setVisibility(status1);
			}
			moreIcon.setVisibility(status1);
			detailIcon.setVisibility(status2);
			detailText.setVisibility(status2);
		}
	}
	/**
	 * Banner height in dp, turned into pixels when the pager's layout params are made.
	 */
	private static int headerHeight = 140;
	protected static final String logTag = "BannerAdapter";
	/**
	 * Number of banner images from the last bind. It is zero until then, and page clicks do
	 * nothing while it is zero.
	 */
	private int pageCount = 0;
	private Timer timer;
	private TimerTask task;
	/**
	 * Milliseconds before the first auto-scroll step.
	 */
	private int delay = 5000;
	/**
	 * Milliseconds between later auto-scroll steps.
	 */
	private int time = 3000;
	/**
	 * The banner pager created most recently in getView; read by the timer task and the click
	 * handler.
	 */
	private ViewPager pager;
	// app side onclick interceptor
	private PageClickListener listener;
	public interface PageClickListener {
		void onPageSelected(int pageIndex);
	}
	// image download callback for the banner pages
	private  ResponseListener fileCallback = new ResponseListener() {
		@Override
		public void onResponse(ServerRequest request, String str) {
		}

		@Override
		public boolean onResponse(ServerRequest request, HashMap map) {
			return false;
		}

		@Override
		public void onFileDownloadResponse(ServerRequest request, Object res) {
			// Passes each downloaded file, with its request URL and the activity, to
			// imageLoader.updateImageViewFromWeb2.
			imageLoader.updateImageViewFromWeb2(activity, request.url, res);
		}

		@Override
		public void onNetworkFailed(ServerRequest request, Object error) {

		}

		@Override
		public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
			return false;
		}
	};
	// banner view onclick interceptor
	private BannerPagerAdapter.OnPageClickListener pg = new BannerPagerAdapter.OnPageClickListener() {
		@Override
		public void onPageClick(int position) {
			// the passed position is not used, the pager's current page decides
			if (pager != null && pageCount > 0) {
				// The pager's item index wraps by the number of images, so item 7 with 3 images
				// reports page 1.
				int pos = pager.getCurrentItem() % pageCount;
				if (listener != null)
					listener.onPageSelected(pos);
			}
		}
	};
	public BannerAdapter(Context context, List data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}


    /**
     * Each call cancels the running Timer and TimerTask, then creates new ones in both fields;
     * stopAutoScroll cancels whichever ones the fields hold.
     */
    private void startAutoScroll() {
        stopAutoScroll();
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread. It reads the pager's state there and posts the page
                // change to the UI thread, where views must be changed.
                if (pager != null && pager.getAdapter() != null) {
                    int count = pager.getAdapter().getCount();
                    // A pager adapter with one item or none is left as it is.
                    if (count > 1) {
                        final int max = pager.getCurrentItem();

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Moves one item forward with a smooth scroll, so from item 4 the
                                // next tick goes to item 5.
                                pager.setCurrentItem(max + 1, true);
                            }
                        });
                    }
                }
            }
        };
        timer = new Timer();
        // The first step comes after delay (5000 ms), then one every time (3000 ms) at a fixed
        // rate.
        timer.scheduleAtFixedRate(task, delay, time);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Type 0 is the banner row and type 1 a statistic row, as getItemViewType reports.
		int type = getItemViewType(position);
		if (view == null) {
			if (type == 0) {
				ViewPager pager1 = new ViewPager(context);
				view = pager1;
				// The banner fills the width, and 140 dp is converted to pixels by
				// DisplayUtils.dipToPx.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPx(headerHeight));
                view.setLayoutParams(params);
				ArrayList pages = new ArrayList();
				// Only a newly created pager is saved here, so the timer and click handler follow
				// the banner view built last.
				this.pager = pager1;
				// pushing arraylist pointer to the pager      
				view.setTag("com.tortavia.cling.baseadapter.ClingSocialCenterAdapter.KEY_STRING_SOCIAL_CENTER_HEADER");
				view.setBackgroundResource(R.drawable.defaultavatar);
				// The pages list is stored on the view under a keyed tag, so a recycled banner
				// view reuses the same list on later binds.
				view.setTag(-869924864, pages);

			} else if (type == 1){
				view = LayoutInflater.from(context).inflate(R.layout.cling_socialcenter_item2, null);
				SocialItemHolder holder = new SocialItemHolder();
				holder.icon = (ImageView)view.findViewById(R.id.cling_social_item_icon);
				holder.titleText = (TextView)view.findViewById(R.id.cling_social_item_title);
				holder.descriptionText = (TextView)view.findViewById(R.id.cling_social_item_title2);
				holder.tagImages = new RecyclingImageView[3];
				holder.tagImages[0] = (RecyclingImageView)view.findViewById(R.id.cling_social_item_tag1);
				holder.tagImages[1] = (RecyclingImageView)view.findViewById(R.id.cling_social_item_tag2);
				holder.tagImages[2] = (RecyclingImageView)view.findViewById(R.id.cling_social_item_tag3);
				holder.moreIcon = (ImageView)view.findViewById(R.id.cling_social_item_icon2);
				holder.detailIcon = (ImageView)view.findViewById(R.id.cling_social_item_detail_icon);
				holder.detailText = (TextView)view.findViewById(R.id.cling_social_item_detail_title);
				view.setTag(holder);
			}
		} 
		if (view != null) {
			Object obj = getItem(position);
			if (type == 0) {
				ViewPager adjuster = (ViewPager)view;
				ArrayList pages = (ArrayList)view.getTag(-869924864);
				if (pages != null) {
					// The list is cleared and refilled on each bind. The pager adapter gets this
					// same list object, either at creation or through setItems.
					pages.clear();
					@SuppressWarnings("unchecked")
					Map<String, Object> scenapool = (Map<String, Object>)obj;
					// The item map holds a sportimgs map, which in turn holds the sportimgs list
					// of image keys.
					scenapool = (Map)scenapool.get("sportimgs");
					@SuppressWarnings("unchecked")
					List<String> scenes = (ArrayList)scenapool.get("sportimgs");
					if (scenes != null && scenes.size() > 0) {
						BannerPagerAdapter pgadapter = (BannerPagerAdapter)adjuster.getAdapter();
						for(String key : scenes) {
							RecyclingImageView image = new RecyclingImageView(context);
							image.setScaleType(ImageView.ScaleType.CENTER_CROP);
							pages.add(image);
							// Each image starts loading through imageLoader, with fileCallback
							// receiving the finished downloads.
							imageLoader.loadImageWithFlags(image, key, fileCallback, false, false);
						}
						pageCount = pages.size();
						if (pageCount > 1) {
                            startAutoScroll();
						} else {
							// The listener returns true, which consumes every touch, so a
							// single-image banner cannot be swiped.
							adjuster.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									LogUtil.logInfo(logTag, "onTouch is in");
									return true;
								}
							});
						}
						// create the pager adapter on first bind, otherwise refresh its pages
						if (pgadapter == null) {
							BannerPagerAdapter adapter = new BannerPagerAdapter(pages);
							adapter.setOnPageClickListener(this.pg);
							adjuster.setAdapter(adapter);
						}else {
							// startAutoScroll above already replaced the running timer; only a
							// single page stops it.
							if (pageCount <= 1)
								stopAutoScroll();
							pgadapter.setItems(pages);
							pgadapter.notifyDataSetChanged();
						}
					}

				}
			}else if(type == 1) {
				Statistic st = (Statistic)obj;
				SocialItemHolder holder = (SocialItemHolder)view.getTag();
				// Position 5 shows the detail layout with st.id as its icon resource and st.name
				// as its text. Every other position shows the full item.
				if (position!=5) {
					holder.setDetailVisible(false);
					holder.icon.setImageResource(st.id);
					holder.titleText.setText(st.name);
					holder.descriptionText.setText(st.description);
					Set tagSet = st.tags;
					if (tagSet != null) {
						Iterator it = tagSet.iterator();
						// Fills up to three tag slots from the set's iterator. With one tag, slot
						// 0 loads it and slots 1 and 2 are cleared. A null set leaves all three
						// slots as they were.
						for(int i = 0; i < 3; i++){
							String tag = it.hasNext() ? (String)it.next() : null;
							if (tag != null)
								loadImage(holder.tagImages[i], tag, true, true);
							else
								holder.tagImages[i].setImageDrawable(null);
						}
					}
				}else{
					holder.setDetailVisible(true);
					holder.detailIcon.setImageResource(st.id);
					holder.detailText.setText(st.name);
				}
			}
		}
		return view;
	}
	public void setPageClickListener(PageClickListener listener1) {
		listener = listener1;
	}
	/**
	 * Fields that are already null are skipped, so repeated calls have no further effect.
	 */
	public void stopAutoScroll() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
