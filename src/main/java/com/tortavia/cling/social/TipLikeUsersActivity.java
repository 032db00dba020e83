/*
 * Lists the users who liked an item, using a list that is shared through ImageCache's items field,
 * and opens a user's profile when their row is tapped. The list is wrapped in a single map and
 * handed to a ContactAdapter in mode 1. The adapter is built when the network is ready, which
 * happens after onCreate has read the shared list. If that list is null, the screen closes.
 */
package com.tortavia.cling.social;

import app.adapter.ContactAdapter;
import app.util2.ImageCache;
import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.LogUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.userhome.UserSocialProfileActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TipLikeUsersActivity extends ClingFinalBaseActivity {

    private final String logTag = TipLikeUsersActivity.class.getSimpleName();
    /**
     * The list read from ImageCache in onCreate. The adapter gets a wrapper map, but click
     * handling reads this list directly.
     */
    private ArrayList likeUsers;
    private ContactAdapter adapter;

    private void setupAdapter(ArrayList list) {
        adapter = new ContactAdapter(this, list);
        adapter.setMode(1);
        // The list view has a header row, so position 1 is the first user; the size check keeps
        // position - 1 in range.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                LogUtil.logInfo(logTag, "position = %d", position);
                if (position > 0) {
                    if (likeUsers != null && likeUsers.size() >= position) {
                        UserProfile item = (UserProfile)likeUsers.get(position - 1); // skip header
                        // The profile's status value is the id passed as "userid", and tapping
                        // your own entry does nothing.
                        int userId = item.status;
                        if (userId != DeviceState.getInstance().getUserId()) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("userid", userId);
                            openActivityWithBundle(UserSocialProfileActivity.class, bundle);
                        }
                    }
                }

            }});

    }

    /**
     * Wraps the whole list in one map under "likeusers"; returns null when there is no list, so
     * refreshAdapter then does nothing.
     */
    private ArrayList buildLikeUserList() {
        ArrayList ret = null;
        if (likeUsers != null) {
            ret = new ArrayList();
            Map map = new HashMap();
            map.put("likeusers", likeUsers);
            ret.add(map);
        }

        return ret;
    }

    /**
     * Builds the adapter on the first call and attaches it; after that it only passes in new data.
     */
    private void refreshAdapter() {
        ArrayList lst = buildLikeUserList();
        if (lst != null) {
            if (null == this.adapter) {
                setupAdapter(lst);
                listView.setAdapter(this.adapter);
            } else {
                this.adapter.updateData(lst);
            }

        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.tip_like_users_navigation_bar);
    }

    @Override
    protected void initListView() {
        this.listView = (XListView)this.findViewById(R.id.xlst_activity);
    }

    @Override
    protected void onRefresh() {
        // Pull refresh is turned off in onCreate; this only stops the refresh indicator.
        stopRefresh();
    }

    @Override
    protected void onNetworkReady() {
        refreshAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(logTag);
        this.navBar.setNavTitle(R.string.tip_like_users_title);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);

        // A null shared list closes the screen, because there is nothing to show.
        likeUsers = ImageCache.getInstance().items;
        if (likeUsers == null) {
            closeActivity();
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_tip_like_users);
    }

}
