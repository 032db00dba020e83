/*
 * Sets SocialFeedAdapter's display flags for this list and lets the parent draw rows of view type
 * 1 and above. Any other row becomes the recycled view or a new empty View, so getView never
 * returns null.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PlaceholderAdapter extends SocialFeedAdapter {
    public PlaceholderAdapter(Context context, List data,int userId,String[] menu,int[] iconResources) {
        super(context, data,userId,menu,iconResources);
        setDefaultFlags();
    }

    /**
     * Shows time, avatar, image and link, and hides name and action.
     */
    private void setDefaultFlags() {
        this.showTime = true;
        this.showName = false;
        this.showAvatar = true;
        this.showImage = true;
        this.showAction = false;
        this.showLink = true;
    }

    @Override
    public View getView(int position,View view,ViewGroup viewGroup) {
        int viewType = getItemViewType(position);
        if(viewType >= 1){
            View superView = super.getView(position,view,viewGroup);
            if(superView != null){
                return superView;
            }
        }
        if(view == null){
            view = new View(this.context);
        }
        return view;
    }
}
