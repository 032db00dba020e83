/*
 * Shows a user header row for view type 0 and leaves rows of type 1 and above to
 * SocialFeedAdapter. The header's SocialUserHeaderView is created once per inflated view, given
 * the adapter's activity and network service, and kept as the view's tag. Each bind then sets the
 * UserProfile taken from the row's map.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.SocialUserHeaderView;

import java.util.List;
import java.util.Map;

import app.model2.UserProfile;
import app.util.LogUtil;

public class SocialUserAdapter extends SocialFeedAdapter {
    private String TAG = SocialUserAdapter.class.getSimpleName();

    public SocialUserAdapter(Context context, List data, int userId, String[] menu, int[] iconResources) {
        super(context, data, userId, menu, iconResources);
        LogUtil.enableTag(TAG);

        showName = true;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final int viewType = getItemViewType(position);
        if(viewType >= 1){
            View superView = super.getView(position,view,viewGroup);
            if(superView != null){
                return superView;
            }
        }

        if(view == null){
	    if (viewType != 0) {
		return view;
	    }
            view = inflater.inflate(R.layout.social_comment_header, null);
            SocialUserHeaderView header = new SocialUserHeaderView(view,context,null);
            view.setTag(header);
            // The cached avatar is loaded only when the view is first inflated, not on each
            // rebind.
            header.loadCachedAvatar();
            header.setActivityAndService(activity,this.networkService);
        }

        Object obj = getItem(position);
        if (viewType == 0) {
            SocialUserHeaderView header = (SocialUserHeaderView) view.getTag();
            // Type 0 items are expected to be maps holding a UserProfile under the key
            // "UserProfile"; a null item leaves the header unchanged.
            Map map_ = (Map) obj;
            if(map_ != null){
                header.setUser((UserProfile) map_.get("UserProfile"));
            }
        }
        return view;
    }
}
