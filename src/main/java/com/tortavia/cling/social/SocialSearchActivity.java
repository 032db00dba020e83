/*
 * Searches for users by nickname and lists the matches. The search button, the keyboard search
 * action and pull-to-refresh all call performSearch, which sends a lowercased query. The reply
 * comes back through searchCallback, which parses up to 50 profiles into searchResults, wraps them
 * in a one-entry list and shows it on the UI thread. Tapping a result opens that user's homepage.
 */
package com.tortavia.cling.social;

import app.adapter.ContactAdapter;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class SocialSearchActivity extends ClingFinalBaseActivity
{
    private static final String TAG = SocialSearchActivity.class.getSimpleName();

    private ContactAdapter resultAdapter;
    private EditText searchInput;
    /**
     * UserProfile matches from the current search, cleared before each new request and capped at
     * 50.
     */
    private ArrayList searchResults;

    private void performSearch()
    {
        // Empty input sends nothing and only dismisses any progress indicator, for example one
        // left from a pull-to-refresh.
        if (searchInput.getText().toString().length()>0) {
            ClingCommonUtil.hideKeyboard(this, searchInput);
            if (networkRequester!=null){
                if (searchResults!=null)
                    searchResults.clear();
                showDefaultProgress();
                // The query is lowercased with Locale.US, so "Alice" is sent as "alice" whatever
                // the device locale.
                networkRequester.findNewFriendByNickname(searchInput.getText().toString().toLowerCase(Locale.US),searchCallback);
            }
        } else {
            dismissProgressAsync();
        }
    }

    private ResponseListener searchCallback = new ResponseListener()
    {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse obj)
        {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object errorObj)
        {
            // On failure both list indicators are stopped and the error is shown; earlier results
            // stay on screen.
            SocialSearchActivity.this.stopRefresh();
            SocialSearchActivity.this.stopLoadMore();
            SocialSearchActivity.this.showErrorMessage(errorObj);
        }

        @Override
        public void onResponse(ServerRequest request, String response)
        {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object filePath)
        {}

        @Override
        public boolean onResponse(ServerRequest request, HashMap map)
        {
            SocialSearchActivity.this.stopRefresh();
            SocialSearchActivity.this.stopLoadMore();

            // Only replies from the user search endpoint update the list.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/search")) {
                SocialSearchActivity.this.parseSearchResults(map);
                ArrayList<Object> list = SocialSearchActivity.this.buildSearchResultList();
                SocialSearchActivity.this.showSearchResults(list);
            }

            return true;
        }
    };

    private void parseSearchResults(Map map)
    {
        if (map != null) {
            ArrayList arrayList = (ArrayList) map.get("data");
            // A missing or empty "data" array shows a no-match toast and adds nothing.
            if (arrayList!=null && arrayList.size() > 0  ) {
                for (Object item : arrayList) {
                    UserProfile userProfile = new UserProfile((Map) item);
                    if (searchResults == null)
                        searchResults = new ArrayList();

                    searchResults.add(userProfile);
                    // Stops after the 50th profile, so a reply with 80 users keeps the first 50.
                    if (searchResults.size()>=50) break;
                }
            } else {
                this.showToast(R.string.text_did_not_match);
            }
        }
    }

    private void createAdapter(final ArrayList list)
    {
        if (list!=null) {
            resultAdapter = new ContactAdapter(this, list);
        }
    }

    /**
     * Wraps the results in one map under "searchResult" as the only list entry, and returns null
     * if no search has produced results yet.
     */
    private ArrayList buildSearchResultList()
    {
        ArrayList<Object> list = null;

        if (searchResults != null) {
            list = new ArrayList<>();

            // search result are in a map
            Map<String,Object> resultMap = new HashMap<>();
            resultMap.put("searchResult", searchResults);
            list.add(resultMap);

        }
        return list;
    }

    private void showSearchResults(final ArrayList list)
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The adapter is created and attached on the first results; later results only
                // update its data.
                if (resultAdapter==null) {
                    createAdapter(list);
                    listView.setAdapter(resultAdapter);
                } else {
                    resultAdapter.updateData(list);
                }
            }
        });
    }

    @Override
    protected void initNavBar()
    {
        navBar = ((NavigationBarView) findViewById(R.id.searchNavigationBar));
    }

    @Override
    protected void initListView()
    {
        listView = (XListView) findViewById(R.id.xlist_search_result);
    }

    @Override
    protected void onItemClicked(int position)
    {
        // Position 0 is ignored and the rest are shifted down by one before the adapter lookup.
        if (position> 0) {
            Object object = resultAdapter.getItem(position-1);
            if (object!=null) {
                UserProfile profile = (UserProfile) object;
                Bundle bundle = new Bundle();
                // The profile's status field is what gets passed under "userid" to the homepage
                // screen.
                bundle.putInt("userid", profile.status);
                openActivityWithBundle(UserHomepageNewV2Activity.class, bundle);
            }
        }
    }

    @Override
    protected void onNetworkReady()
    {

    }

    @Override
    protected void onRefresh()
    {
        performSearch();
    }

    /**
     * Intentionally empty, since onCreate disables pull-to-load.
     */
    @Override
    protected void onLoadMore(boolean moreRequested)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        navBar.setNavTitle(R.string.search_text);
        listView.setLastUpdateTag(TAG);
        listView.setPullLoadEnable(false);

        searchInput = (EditText) findViewById(R.id.edit_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Only the keyboard's search action starts a search; other actions return false so
                // that the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                performSearch();
            }
        });
    }

    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView(R.layout.clingsocial_social_search_layout);
    }
}
