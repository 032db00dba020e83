/*
 * Abstract adapter for a social feed. Its first row comes from the first map of the data list, and
 * the remaining rows are Article objects gathered into contents. updateSectionSizes walks the data
 * maps to fill sectionSizes and contents. getItemId turns a flat position into an index inside its
 * section, and getItem uses that index on either the first map's list or contents. Each article
 * row gets a view type from its image and comment counts and is built on a SocialContentView
 * configured from the show flags; that view's callbacks are relayed to an OnContentActionListener.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.model.Article;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.SocialContentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SocialFeedAdapter extends BaseSectionAdapter {
	private String logTag = SocialFeedAdapter.class.getSimpleName();
	private OnContentActionListener listener;
	
	/**
	 * Feed articles shared by getItem and updateSectionSizes; created lazily and cleared by
	 * updateData.
	 */
	protected ArrayList contents;
	
	/**
	 * These flags are copied into a SocialContentView only when its row is first inflated, so
	 * changing them later affects new rows, not recycled ones.
	 */
	protected boolean compact = false;
	public boolean showTime = true;
	public boolean showName = true;
	public boolean showAvatar = false;
	public boolean showImage = false;
	public boolean showAction = true;
	public boolean showLink = false;
	public boolean showTag = false;
	
	public SocialFeedAdapter (Context context, List list, int layoutResId, String[] from, int[] to) {
		super(context, list, layoutResId, from, to);
		
		LogUtil.enableTag(logTag);
	}
	
	/**
	 * Counts images as 1 for a String imageUrl, the list size for a List, and 0 otherwise. It then
	 * picks a bucket by images (0, up to 2, 4, 6 or 9) and comments (0, 1, or 2 or more). For
	 * example, 3 images and no comment give 3; no image and one comment give 6; 5 images and 4
	 * comments give 14. A null article, or a case no branch matches such as more than 9 images,
	 * gives 1.
	 */
	private int computeViewType (Article article) {
		if (article == null)
			return 1;
		
		int contentCount = 0;

		Object obj = article.imageUrl;
		if (obj instanceof String) {
			contentCount = 1;
		} else if (obj instanceof List) {
			// The cast requires the List to be an ArrayList.
			ArrayList urls = (ArrayList)obj;
			contentCount = urls.size();
		}
		
		int commentCount = article.commentCount;
		
		
		int type = 1;
		if (contentCount == 0 && commentCount == 0)
			type = 1; // none image, none comment default
		else if (contentCount <= 2 && commentCount == 0)
			type = 2; // 1~2 images, no comment
		else if (contentCount <= 4 && commentCount == 0)
			type = 3; // 3~4 images, no comment
		else if (contentCount <= 6 && commentCount == 0)
			type = 4; // 5~6 images, no comment
		else if (contentCount <= 9 && commentCount == 0)
			type = 5; // 7~9 images, no comment
		
		else if (contentCount == 0 && commentCount == 1)
			type = 6; // none image, single comment
		else if (contentCount <= 2 && commentCount == 1)
			type = 8; // 1~2 images, single comment
		else if (contentCount <= 4 && commentCount == 1)
			type = 9; // 3~4 images, single comment
		else if (contentCount <= 6 && commentCount == 1)
			type = 10; // 5~6 images, single comment
		else if (contentCount <= 9 && commentCount == 1)
			type = 11; // 7~9 images, single comment
		
		else if (contentCount == 0 && commentCount >= 2)
			type = 7; // none image, multiple comment
		else if (contentCount <= 2 && commentCount >= 2)
			type = 12; // 1~2 images, multiple comment
		else if (contentCount <= 4 && commentCount >= 2)
			type = 13; // 3~4 images, multiple comment
		else if (contentCount <= 6 && commentCount >= 2)
			type = 14; // 5~6 images, multiple comment
		else if (contentCount <= 9 && commentCount >= 2)
			type = 15; // 7~9 images, multiple comment
		
		return type;
	}
	
	@Override
	protected void updateSectionSizes(List list) {
		if (list != null) {
			// There is one slot per map in the list, so the array holds sizes for up to 17 maps;
			// slots for absent maps stay 0, and getItemId passes over them.
			sectionSizes = new int[17];
			int index = 0;
			for (Map map : (List<Map>)list) {
				Set<String> keySet = map.keySet();
				boolean isList = false;
				// Keys are visited in the map's own iteration order, which decides which list sets
				// the slot and where the scan stops.
				for (String key : keySet) {
					Object obj = map.get(key);							
					// contents entries are wrapped as new Article objects and appended, so
					// repeated calls accumulate unless updateData cleared contents first.
					if (key.equalsIgnoreCase("contents")) {
						if (obj instanceof List) {
							Iterator iterator = ((List<Map>)obj).iterator();
							while (iterator.hasNext()) {
								Map childMap = (Map) iterator.next();
								if (contents == null)
									contents = new ArrayList();
								Article article = new Article(childMap);
								contents.add(article);
							}
						}
					} else if (key.equalsIgnoreCase("articlelist")) {
						// articlelist replaces contents with the list's elements as they are,
						// without wrapping them.
						if (obj instanceof List) {
							if (contents == null)
								contents = new ArrayList();
							contents.clear();
							contents.addAll(((ArrayList)obj));
						}
					}
					
					// Any list value sets this map's section size; if a map has several list keys,
					// the last one scanned wins.
					if (obj instanceof List) {
						List child = (List)obj;
						isList = true;
						sectionSizes[index] = child.size();
						LogUtil.logInfo(logTag, "found %d for key:%s", sectionSizes[index], key);
						continue;
					}
					
					// a value that is not a list ends the scan of this map
					isList = false;
					break;
				}
				
				// A map with no list value, or whose scan reached a non-list value, counts as one
				// row.
				if (isList == false) {
					sectionSizes[index] = 1;
					LogUtil.logInfo(logTag, "no list found, index=%d", index);
				}
				
				index ++;
			}
		}
	}
	
	@Override
	public void updateData(List list) {
		this.data = list;
		
		// Clearing first keeps the appending contents branch from duplicating articles across
		// updates.
		if (contents != null)
			contents.clear();
		
		updateSectionSizes(list);
		this.notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		Object object = null;
		// The index inside the position's section, as computed by getItemId.
		long section = getItemId(position);
		// Position 0 reads the first data map: a List value yields its element at the section
		// index, and the first non-list value makes the whole map the item. Later list keys
		// overwrite earlier results.
		if (position < 1) {
			if (data != null && data.size() > 0) {
				Map map = (Map)data.get(0);
				Set<String> keySet = map.keySet();	
				for (String key : keySet) {
					Object obj = map.get(key);
					if (obj instanceof List) {
						object = ((List)obj).get((int)section);
					} else {
						return map;
					}
				}
			}
		} else {
			// Other positions index contents by the in-section index; an index out of range gives
			// null.
			if (contents != null && section < contents.size()) {
				object = contents.get((int)section);
			}
		}

		return object;
	}
	
	@Override
	public long getItemId(int position) {
		if (sectionSizes != null) {
			for (int i=0; i<sectionSizes.length; ++i) {
				int size = sectionSizes[i];
				if (position < size)
					return position;
				position -= size;
			}
		}
		
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Position 0 is type 0; every other row is typed from its item, which is cast to Article.
		if (sectionSizes != null && position >= 1) {
			Object object = getItem(position);
			int type = computeViewType((Article)object);
			return type;
		}
		
		return 0;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
		int type = getItemViewType(position);
		if (view == null) {
			// Types 1 to 16 share one layout, so here the type only decides whether a view is
			// built. Any other type returns convertView unchanged, and on this path it is null.
			switch (type) {

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				view = inflater.inflate(R.layout.social_content_view, null);
				// The SocialContentView is stored as the tag so recycled rows rebind it without
				// inflating again.
				SocialContentView contentView = new SocialContentView(view, context, null);
				contentView.setActivityAndService(activity, networkService);
				contentView.setListener(contentListener);
				
				// set content view properties
				contentView.setCompactMode(compact);
				// Each flag is assigned to the field on the same line; the pairing follows the
				// code, not the names.
				contentView.simpleComments = showName;
				contentView.tagsEnabled = showTime;
				contentView.footerVisible = showAvatar;
				contentView.showDeleteButton = showImage;
				contentView.bottomBarVisible = showAction;
				contentView.singleImageMode = showLink;
				contentView.hideProfile = showTag;
				
				view.setTag(contentView);
				break;
			default:
				return view;
			}
		}
		
		Object object = getItem(position);			
		// Only Article items are bound; the first-row map or a null item leaves the view as
		// inflated or recycled.
		if (object instanceof Article) {
			Article article = (Article)object;
			switch (type) {

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				SocialContentView contentView = (SocialContentView)view.getTag();
				contentView.bindContent(article);
				break;
				
			default:
				break;
			}

		}
		
        return view;
    }
	
	public void setListener(OnContentActionListener listener) {
		this.listener = listener;
	}
	
	public interface OnContentActionListener {
		void onPageSelected (int index);
		void onDeleteContent (Article article);
		void onItemShared (Article article);
		void onUserClicked (int page);
		void onImagesLoaded (ArrayList list);
		void onLikeCountClicked (int page);
		void onPositionChanged (int position);
		void onCommentClicked (int page);
		
		void onLinkClicked (Article.BubbleInfo bubbleinfo, int page);
		void onContentClicked(SocialContentView contentView);
		void onMediaClicked (Article.TrailInfo trailinfo, int page);
		void onViewToggled (SocialContentView contentView, boolean bclosed);
		void onItemUpdated (Article article);
	}
	
	/**
	 * Relays each content view callback to the external listener when one is set. The targets are
	 * paired as written: for example, onReportClicked goes to onUserClicked, and onMoreClicked
	 * passes the article's praises to onImagesLoaded.
	 */
	private SocialContentView.ContentListener contentListener = new SocialContentView.ContentListener () {
		
		@Override
		public void onLikeCountClicked (int page) {
			if (listener != null) {
				listener.onLikeCountClicked(page);
			}
		}
		
		@Override
		public void onLikeClicked (Article article) {
			if (listener != null) {
				listener.onItemUpdated(article);
			}
		}

		@Override
		public void onReportClicked (int page) {
			if (listener != null) {
				listener.onUserClicked(page);
			}
		}
		
		@Override
		public void onShareClicked (Article article) {
			if (listener != null) {
				listener.onItemShared(article);
			}
		}
		
		@Override
		public void onDeleteContent (Article article) {
			if (listener != null) {
				listener.onDeleteContent(article);
			}
		}
		
		@Override
		public void onMoreClicked (Article article) {
			if (listener != null) {
				listener.onImagesLoaded(article.praises);
			}
		}
		
		@Override
		public void onCommentClicked (int page) {
			if (listener != null) {
				listener.onCommentClicked(page);
			}
		}
		
		@Override
		public void onCommentUserClicked (int page) {
			if (listener != null) {
				listener.onPositionChanged(page);
			}
		}
		
		@Override
		public void onTipDismissed (SocialContentView contentView) {
			if (listener != null) {
				listener.onContentClicked(contentView);
			}
		}
		
		@Override
		public void onBubbleTipClicked (Article.BubbleInfo bubbleInfo, int page) {
			if (listener != null) {
				listener.onLinkClicked(bubbleInfo, page);
			}
		}
		
		@Override
		public void onTrackTipClicked (Article.TrailInfo trailInfo, int page) {
			if (listener != null) {
				listener.onMediaClicked(trailInfo, page);
			}
		}
		
		@Override
		public void onUserClicked (int page) {
			if (listener != null) {
				listener.onPageSelected(page);
			}
		}
		
		@Override
		public void onExpandChanged (SocialContentView contentView, boolean bclosed) {
			if (listener != null) {
				listener.onViewToggled(contentView, bclosed);
			}
		}
	};
	
}
