/*
 * Screen for finding a user by keyword and opening their request page. A search key on the
 * keyboard calls performSearch, which stores the keyword and asks networkRequester to search with
 * searchResponseListener. Responses to the "friend/search" URL build a FriendModel from the "data"
 * map. A userId of 0 or less shows a not-found toast. Otherwise the list is replaced, on the UI
 * thread, by that single result. Tapping the result opens UserReqPageActivity with the model.
 * onResume repeats the last search, so the result is refreshed on return.
 */
package com.tortavia.cling.social;

import app.adapter.HeaderRecyclerAdapter;
import app.adapter.NetworkRecyclerAdapter;

import app.model.FriendModel;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class AddFriendNewActivity extends ClingFinalBaseActivity {

    private static final String TAG = "AddFriendNewActivity";
    private ImageView clearIcon;
    private TextView searchHint;
    private EditText searchInput;
    private RecyclerView resultList;

    private NetworkRecyclerAdapter resultAdapter = null;
    /**
     * Backing list for the adapter; setSearchResult clears it, so it holds at most one model.
     */
    private ArrayList<FriendModel> friendData = new ArrayList<>();

    /**
     * Last non-empty query, or null after an empty one; onResume uses it to re-run the search.
     */
    private String searchKeyword;


    private HeaderRecyclerAdapter.OnItemClickListener resultClickListener = new HeaderRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, Object tag) {

            // The row's tag must be a FriendModel, or this cast throws ClassCastException.
            FriendModel friend = (FriendModel) tag;
            LogUtil.logInfo(TAG, "click item is " + friend.toString());

            Intent intent = new Intent(AddFriendNewActivity.this, UserReqPageActivity.class);
            // The model travels to the request page under the extra key "personinfo".
            intent.putExtra("personinfo", friend);
            startActivity(intent);

        }
    };



    private ResponseListener searchResponseListener = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest s, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public boolean onResponse(final ServerRequest serverRequest, HashMap hashMap) {
            // Only responses whose URL starts with the base URL plus "friend/search" are handled;
            // all others fall through and return false.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/search")) {
                if (hashMap != null) {
                    Object a = hashMap.get("data");
                    if (a != null) {
                        // The "data" value must be a Map. It is turned into a model here only to
                        // check userId, and is built again in setSearchResult.
                        final Map userInfo = (Map)a;
                        FriendModel friend= new FriendModel(userInfo);
                        LogUtil.logInfo(TAG,"search result is " + friend.toString());
                        if (friend.userId <= 0) {
                            // A userId of 0 or less shows the not-found toast and leaves the list
                            // as it was.
                            AddFriendNewActivity.this.showToast(getResources().getString(R.string.FRIEND_NOT_FOUND_USER));
                            return false;
                        }
                        // Adapter changes are posted to the UI thread, since this callback is not
                        // assumed to run there.
                        AddFriendNewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setSearchResult(userInfo);
                                // friendData is rebuilt first, then the adapter is emptied and
                                // refilled from it, so it shows only the new result.
                                resultAdapter.clearItems();
                                resultAdapter.addItems(friendData);

                            }
                        });
                    }
                }
            }
            return false;
        }

        @Override
        public void onResponse(ServerRequest s, String str) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest s, Object obj) {

        }

        @Override
        public void onNetworkFailed(ServerRequest s, Object obj) {

        }
    };

    private void setSearchResult(Map result) {

        friendData.clear();
        if (result != null) {
            FriendModel nModel = new FriendModel(result);
            // The copy shown in the list has request status turned off; the model passed on tap is
            // this same object.
            nModel.setReqStatusEnabled(false);
            friendData.add(nModel);

        }

        LogUtil.logInfo(TAG, "mArrFriendData.size is " + friendData.size());

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void initNavBar() {

        navBar = (NavigationBarView) findViewById(R.id.navigation_bar);

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_add_friend_new);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        // initListeners uses the views that bindViews looks up, so bindViews must run first.
        bindViews();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // No request is made on the first resume, or after an empty query, because searchKeyword
        // is null then.
        if (searchKeyword != null && searchKeyword.length() > 0) {
            LogUtil.logInfo(TAG, "onResume Search content is " + searchKeyword);
            // If the inherited networkRequester is null, no request is sent and the list keeps its
            // old contents.
            if (networkRequester != null) {
                networkRequester.findClingFriend(searchKeyword, searchResponseListener);
            }

        }

    }

    private void initResultList() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        resultList.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        resultList.setItemAnimator(itemAnimator);

        // The adapter is created only once and reused if this list setup runs again.
        if (resultAdapter == null) {
            resultAdapter = new NetworkRecyclerAdapter(this);
        }
        resultList.setAdapter(resultAdapter);
        resultAdapter.setItemClickListener(resultClickListener);
    }

    private void bindViews() {
        clearIcon = (ImageView) findViewById(R.id.iv_search_icon);
        searchHint = (TextView) findViewById(R.id.iv_search_hint);
        searchInput = (EditText) findViewById(R.id.et_search_people);

        resultList = (RecyclerView) findViewById(R.id.rv_result_list);

    }

    private void initListeners() {
        navBar.setNavTitle(R.string.SNS_ADD_FRIEND);
        initResultList();

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touching the field hides the icon and hint. Returning false lets the EditText
                // still handle the touch for focus and cursor.
                clearIcon.setVisibility(View.GONE);
                searchHint.setVisibility(View.GONE);
                return false;

            }
        } );

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                LogUtil.logInfo(TAG, "actionid=%d, event=%s", actionId, event);
                // Done, Search and Go all start a search with the field's text and consume the
                // event; other actions are passed on.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_GO:
                        performSearch(v.getText().toString());
                        return true;
                    default:
                        return false;
                }
            }
        });

    }

    private void performSearch(String query) {
        // An empty query clears searchKeyword, so onResume will not repeat it; no request is sent
        // and the current results stay.
        if (query.length() <= 0) {
            searchKeyword = null;
            return;
        }
        // The keyboard is hidden only when a search is actually sent.
        ClingCommonUtil.hideKeyboard(this, searchInput);
        searchKeyword = query;
        LogUtil.logInfo(TAG, "Search content is " + searchKeyword);
        if (networkRequester != null) {
            networkRequester.findClingFriend(searchKeyword, searchResponseListener);
        }
    }

}
