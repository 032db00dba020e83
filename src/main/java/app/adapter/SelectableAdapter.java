/*
 * Adds a switch over the inherited compact flag, which starts true. Rows of view type 1 and above
 * come from SocialFeedAdapter, and rows of type 0 are empty placeholder Views.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.util.LogUtil;

public class SelectableAdapter extends SocialFeedAdapter {
    private String TAG = SelectableAdapter.class.getSimpleName();

    public SelectableAdapter(Context context, List data, int userId,String[] menu,int[] iconResources){
        super(context, data,userId,menu,iconResources);
        LogUtil.enableTag(TAG);
        this.compact = true;
    }

    @Override
    public View getView(int position,View view,ViewGroup viewGroup) {
        final int viewType = getItemViewType(position);
        if(viewType >= 1){
            View superView = super.getView(position,view,viewGroup);
            if(superView != null){
                return superView;
            }
        }

        // A new placeholder is made only for type 0; a recycled view is returned as given.
        if(view == null){
	    if (viewType != 0) {
		return view;
	    }
            view = new View(this.context,null);
        }
        else{
            Object obj = getItem(position);
        }
        return view;
    }

    /**
     * Only stores the flag; rows already on screen are not redrawn by this call.
     */
    public void setSelectable(boolean enable){
        this.compact = enable;
    }
}
