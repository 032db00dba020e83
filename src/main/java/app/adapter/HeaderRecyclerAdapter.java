/*
 * Puts an optional header row at position 0 in front of a list of items for a RecyclerView, and
 * leaves building and binding item holders to subclasses. View type 0 marks the header and type 1
 * every item. That type decides the shift from adapter position to item index, whether a row spans
 * the full width in grid and staggered grid layouts, and whether a row is bound and gets a click
 * handler.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public abstract class HeaderRecyclerAdapter extends RecyclerView.Adapter {
	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View headerView) {
			super(headerView);
		}
	}

	private View headerView;

	/**
	 * Item i sits at adapter position i + 1 while a header is set, and at position i otherwise.
	 */
	private ArrayList<Object> items = new ArrayList<>();

	private OnItemClickListener itemClickListener;

	public interface OnItemClickListener {
		void onItemClick(int position, Object data);
	}

	public void addItems(ArrayList<?> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void clearItems() {
		// Only the backing list is emptied; the rows refresh at the next notify call, such as the
		// one in addItems.
		items.clear();
	}

	public View getHeaderView() {
		return headerView;
	}

	public int getDataPosition(RecyclerView.ViewHolder viewHolder) {
		int position = viewHolder.getLayoutPosition();
		// With a header, layout position 3 maps to item 2 because position 0 is the header;
		// without one it maps to item 3.
		return headerView != null ? position - 1 : position;
	}

	@Override
	public int getItemCount() {
		return headerView == null ? items.size() : items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Without a header every position is type 1, so position 0 is bound as an ordinary item.
		if (headerView == null)
			return 1;
		if (position == 0)
			return 0;
		return 1;
	}

	public void setHeaderView(View view) {
		View oldHeader = headerView;
		headerView = view;
		// Position 0 gains, loses or swaps the header.
		if (oldHeader == null && view != null)
			notifyItemInserted(0);
		else if (oldHeader != null && view == null)
			notifyItemRemoved(0);
		else if (view != null)
			notifyItemChanged(0);
	}

	public void setItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
		if (manager instanceof GridLayoutManager) {
			final GridLayoutManager gridManager = (GridLayoutManager) manager;
			gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// The header takes the whole row: with a span count of 3 it spans 3 columns
					// and each item spans 1. This lookup is set only when the layout manager is
					// already a grid at attach time.
					return getItemViewType(position) == 0 ? gridManager.getSpanCount() : 1;
				}
			});
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == 0)
			return;

		// The position and item are captured at bind time, so a click reports the position the row
		// had when it was last bound.
		final int dataPosition = getDataPosition(holder);
		final Object item = items.get(dataPosition);
		bindItem(holder, dataPosition, item);

		if (itemClickListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(dataPosition, item);
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (headerView != null && viewType == 0) {
			// Every header request wraps the same header view instance.
			return new HeaderViewHolder(headerView);
		}
		return createItemViewHolder(parent, viewType);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// Staggered grids read spans from each view's layout params, so on every attach the header
		// is set to full span and an item view reused from it is set back to a single span.
		if (params != null && params instanceof StaggeredGridLayoutManager.LayoutParams) {
			((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(getItemViewType(holder.getLayoutPosition()) == 0);
		}
	}

	public abstract void bindItem(RecyclerView.ViewHolder holder, int position, Object data);

	public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);
}
