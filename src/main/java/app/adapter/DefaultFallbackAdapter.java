/*
 * Lets SocialFeedAdapter draw rows of view type 1 and above, and otherwise returns the recycled
 * view or a new empty View, so getView never returns null.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.util.LogUtil;

public class DefaultFallbackAdapter extends SocialFeedAdapter {
    private static final String TAG = "DefaultFallbackAdapter";

    public DefaultFallbackAdapter(Context context, List data,int userId,String[] menu,int[] iconResources) {
        super(context, data,userId,menu,iconResources);
        LogUtil.enableTag(TAG);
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

        // An empty View is made only when no recycled view was passed in.
        if(view == null){
            view = new View(this.context);
        }
        return view;
    }
}
