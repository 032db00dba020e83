/*
 * Builds list rows for a feed adapter in which rows of view type 0 are a fixed pair of tappable
 * action areas, while rows of type 1 and above are drawn by SocialFeedAdapter. Taps on the two
 * areas go to whichever top or bottom listener is registered when the tap happens. Because of
 * this, the setters may be called before or after rows exist.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tortavia.cling.R;

import java.util.List;

import app.util.LogUtil;

public class ActionListAdapter extends SocialFeedAdapter {

    /**
     * Read at click time; while it is null, taps on the top area do nothing.
     */
    private OnTopClickListener topListener;
    private OnBottomClickListener bottomListener;
    private ItemEventListener itemListener;
    private String TAG = ActionListAdapter.class.getSimpleName();

    public interface OnTopClickListener {
        public void onTopClick();
    }

    public interface OnBottomClickListener {
        public void onBottomClick();
    }

    public interface ItemEventListener {
    }

    /**
     * Passes every argument to the parent, enables logging for this class's tag and turns on the
     * inherited showName flag.
     */
    public ActionListAdapter(Context context, List data, int userId, String[] menu, int[] iconResources) {
        super(context, data, userId, menu, iconResources);

        LogUtil.enableTag(TAG);

        showName = true;
    }

    /**
     * Rows of view type 0 show the top and bottom action entries; other rows come from the parent adapter.
     * @param position position of item in listview
     * @param view the view itself to work on
     * @param viewGroup the view's group
     * @return modified view that shows up
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final int viewType = getItemViewType(position);
        // Rows of type 1 and above use the parent's view; if the parent returns null, control
        // falls through to the local handling below.
        if(viewType >= 1){
            View superView = super.getView(position,view,viewGroup);
            if(superView != null){
                return superView;
            }
        }

        // A recycled view is returned unchanged, since type 0 rows carry no per-position data to
        // bind.
        if(view == null){
	    if (viewType != 0) {
		return view;
	    }
            view = inflater.inflate(R.layout.item_list_action, null);
            
            RelativeLayout topAction = view.findViewById(R.id.item_action_top_view);
            // Attached once per inflated view; the field is checked on each tap, so a later
            // setTopListener needs no rebinding.
            topAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(topListener != null)
                        topListener.onTopClick();
                }
            });

            RelativeLayout bottomAction = view.findViewById(R.id.unknow_movie_absent_view);
            bottomAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(bottomListener != null)
                        bottomListener.onBottomClick();
                }
            });
        }

        return view;
    }

    public void setTopListener(OnTopClickListener listener) {
        topListener = listener;
    }

    public void setBottomListener(OnBottomClickListener listener) {
        bottomListener = listener;
    }

    public void setItemListener(ItemEventListener listener) {
        itemListener = listener;
    }
}
