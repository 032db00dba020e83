/*
 * Shows a paged list of the users one user follows, or of that user's followers, chosen by intent
 * extras, with a follow button on each row and a search string that only follows requests send.
 * launchNetworkRequest sends the request, and responseCallback parses the reply into followList as
 * UserProfile objects. refreshList flattens followList into displayMaps for FollowListAdapter. An
 * unfiltered first page is cached under cacheKey, and onCreate shows that cache before onResume
 * asks the server again. pageIndex, totalCount, searchString and selectedUserId are shared by the
 * listeners, the callback and the list events.
 */
package com.tortavia.cling.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class UserFollowAndFollowerListActivity extends ClingFinalBaseActivity
{
    private static final String TAG = "UserFollowAndFollowerListActivity";
    /**
     * Built in onCreate from userId and showType; stays null when the intent has no extras or
     * showType is neither 0 nor 1.
     */
    private String                 cacheKey               = null;
    private EditText               searchEditText         = null;

    // 0: follows, 1: followers
    private int                    showType               = -1;
    private int                    userId                 = -1;
    /**
     * Null means no filter. Only the follows request sends it, and only while it is null are
     * page-1 responses cached.
     */
    private String                 searchString           = null;
    /**
     * Page number of the last request. Starts at 0, is reset to 1 by onResume, onRefresh and a
     * search, is advanced by loadNextPage and is stepped back when a later page fails.
     */
    private int                    pageIndex;
    /**
     * Taken from the last response's totalcount and compared with followList's size in onLoadMore
     * to decide whether more pages exist.
     */
    private int                    totalCount;

    /**
     * SimpleAdapter binds each key of a display map to the view id at the same index in
     * itemViewIds. nGender holds a drawable id, which SimpleAdapter applies to an ImageView as an
     * image resource.
     */
    private String[]               itemKeys               = new String[]{ "strAvatar", "strNickname", "nGender", "strProvince", "strRelationship" };
    private int[]                  itemViewIds            = new int[]{ R.id.ImageView_homepage_popup_avatar, R.id.textView_comment_nickname,
            R.id.ImageView_comment_gender, R.id.textView_comment_nickdate, R.id.TextView_Homepage_userhint };
    /**
     * Holds UserProfile entries across pages; loadContentFromMap clears it only for page 1 or
     * lower and appends otherwise.
     */
    private ArrayList              followList             = new ArrayList();
    private FollowListAdapter      listAdapter            = null;
    /**
     * The adapter is built over this same list, so buildDisplayMaps clears and refills it in place
     * instead of replacing it; notifyDataSetChanged then shows the new rows.
     */
    private List                   displayMaps            = new ArrayList();
    /**
     * Set by a row's follow button so the follow/add response can find which profile to update.
     */
    private int                    selectedUserId;

    /**
     * Handles list, fans and follow replies, image downloads and failures for every request this
     * screen sends.
     */
    protected ResponseListener     responseCallback       = new ResponseListener()
                                                          {
                                                              @Override
                                                              public boolean onSimpleResponse(final ServerRequest request, final HttpResponse rsp)
                                                              {
                                                                  return false;
                                                              }

                                                              @Override
                                                              public void onResponse(final ServerRequest request, final String strJson)
                                                              {
                                                              }

                                                              @Override
                                                              public boolean onResponse(final ServerRequest request, final HashMap map)
                                                              {
                                                                  // Every map response first ends the progress
                                                                  // indicator and any pull-to-load or pull-to-refresh
                                                                  // state, whatever its URL.
                                                                  dismissProgressAsync();
                                                                  stopLoadMore();
                                                                  stopRefresh();
                                                                  if (request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "follow/list" ) ||
                                                                          request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "follow/fans" ))
                                                                  {

                                                                      LogUtil.logInfo( TAG, "onResponse map is " + map.toString() );

                                                                      // Only an unfiltered first page is cached and turns
                                                                      // pull-to-load back on; a search result or a later
                                                                      // page is shown but not stored.
                                                                      if(pageIndex <= 1 && searchString == null)
                                                                      {
                                                                          LogUtil.logInfo( TAG, "mnPageIndex <= 1 && mstrSearch==null is in" );
                                                                          finishListLoading();
                                                                          saveCache(cacheKey, map);
                                                                          
                                                                          runOnUiThread(new Runnable()
                                                                          {
                                                                              @Override
                                                                              public void run()
                                                                              {
                                                                                  listView.setPullLoadEnable( true );
                                                                              }
                                                                          });
                                                                      }
                                                                      // Mutates followList on the callback's thread; only
                                                                      // the view update below is posted with
                                                                      // runOnUiThread, because refreshList touches the
                                                                      // adapter and list view.
                                                                      loadContentFromMap( map );
                                                                      
                                                                      runOnUiThread(new Runnable()
                                                                      {
                                                                          @Override
                                                                          public void run()
                                                                          {
                                                                              refreshList( followList );
                                                                          }
                                                                      });
                                                                      return true;
                                                                  }
                                                                  else if(request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "follow/add" ))
                                                                  {
                                                                      LogUtil.logInfo( TAG, "follow/add map is " + map.toString() );
                                                                      dismissProgressAsync();
                                                                      stopLoadMore();
                                                                      stopRefresh();
                                                                      
                                                                      // The reply's data map carries the new relationship
                                                                      // code for the user just followed.
                                                                      Map dataMap = DisplayUtils.getMap( map, "data" );
                                                                      int Relationship = DisplayUtils.getInteger( dataMap, "relationship" );
                                                                      
                                                                      // Rows are matched on the profile's status field,
                                                                      // the same value buildDisplayMaps stores as nUserid
                                                                      // and the follow button sends. Only the first match
                                                                      // is updated before the list is redrawn.
                                                                      if(followList != null && followList.size() > 0)
                                                                      {
                                                                      for(int i = 0; i < followList.size(); i++)
                                                                      {
                                                                          UserProfile theProfile = (UserProfile)followList.get( i );
                                                                          if(theProfile.status == selectedUserId)
                                                                          {
                                                                              theProfile.relationship = Relationship;
                                                                              break;
                                                                          }
                                                                      }
                                                                      }
                                                                      
                                                                      runOnUiThread(new Runnable()
                                                                      {
                                                                          @Override
                                                                          public void run()
                                                                          {
                                                                              refreshList( followList );
                                                                          }
                                                                      });
                                                                      
                                                                      
                                                                      return true;
                                                                  }
                                                                  // Replies to any other URL are still reported as
                                                                  // handled, after the progress and list states above
                                                                  // were ended.
                                                                  return true;
                                                              }

                                                              @Override
                                                              public void onFileDownloadResponse(final ServerRequest request, final Object data)
                                                              {
                                                                  // Image downloads requested with this callback by
                                                                  // loadImageCached in getView arrive here.
                                                                  createImageView( request.url, data );
                                                                  return;
                                                              }

                                                              @Override
                                                              public void onNetworkFailed(final ServerRequest request, final Object data)
                                                              {
                                                                  // A failed later page steps pageIndex back so the
                                                                  // next load more asks for the same page again: if
                                                                  // page 3 fails, pageIndex returns to 2, and
                                                                  // loadNextPage then requests 3. A failed first page
                                                                  // keeps pageIndex at 1.
                                                                  if (pageIndex > 1 && (request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "follow/list" ) ||
                                                                          request.url.startsWith( ClingNetWorkService.mServerBaseUrl + "follow/fans" )))
                                                                  {
                                                                      --pageIndex;
                                                                  }
                                                                  showErrorMessage( data );
                                                                  return;
                                                              }

                                                          };                                                      
                                                          
                                                          
    /**
     * Flattens UserProfile objects into the key/value rows the adapter binds. A null or empty list
     * leaves displayMaps empty.
     */
    private void buildDisplayMaps(ArrayList inList)
    {
        displayMaps.clear();
        
        if(inList != null && inList.size() > 0)
        {
            for(int i =0; i < inList.size(); i++)
            {
                Map displayMap = new HashMap();
                UserProfile userProfile = (UserProfile)inList.get( i );
                // The status field is stored as nUserid; getUserIdAt reads it back for row clicks
                // and the follow button.
                displayMap.put( "nUserid", userProfile.status );
                displayMap.put( "strAvatar", userProfile.signature );
                displayMap.put( "strNickname", userProfile.nickname );
                // Gender 1 selects one drawable and any other value the other.
                if(userProfile.gender == 1)
                    displayMap.put( "nGender", 2131231182 );
                else
                    displayMap.put( "nGender", 2131231183 );
                displayMap.put( "strProvince", userProfile.province );
                displayMap.put( "nRelationship", userProfile.relationship );
                displayMap.put( "friendprivacy", userProfile.friendPrivacy );
                
                displayMaps.add( displayMap );
            }
        }
        
    }

    /**
     * Requests 15 followers of userId per page; the search string is not sent. Nothing is sent
     * when networkRequester is null.
     */
    private void requestFollowerList()
    {
        if (networkRequester != null)
        {
            LogUtil.logInfo( TAG, "mnUserId: %d, mnPageIndex: %d", this.userId, this.pageIndex );
            
            networkRequester.requestFollowerList( this.userId, this.pageIndex, 15, responseCallback );
        }
    }
    
    

    /**
     * Requests 15 followed users per page, filtered by searchString when it is not null.
     */
    private void requestFriendList()
    {
        if (networkRequester != null)
        {
            LogUtil.logInfo( TAG, "mnUserId: %d, mnPageIndex: %d, mstrSearch: %s", this.userId, this.pageIndex, this.searchString );
            networkRequester.requestFollowList( this.userId, this.pageIndex, 15, this.searchString, responseCallback );
        }
    }
    
    

    private void loadNextPage()
    {
        // A pageIndex of 0 or 1 moves to page 2, so 0 becomes 2, 1 becomes 2 and 2 becomes 3.
        this.pageIndex = this.pageIndex <= 1 ? 2 : this.pageIndex + 1;
        this.launchNetworkRequest( this.showType );
    }

    private void loadContentFromMap(Map regMap)
    {     
        LogUtil.logInfo( TAG, "loadContentFromMap map is " + regMap.toString() );
        
        ArrayList arrMap =  null;    

        // The response must have a "data" map. When totalcount is not positive on page 1 (or 0),
        // followList is emptied.
        final Map dataMap = (Map) regMap.get( "data" );

        // Read before any check, so even an empty reply updates the count that onLoadMore compares
        // against.
        totalCount = DisplayUtils.getInteger( dataMap, "totalcount" );

        if (totalCount <= 0 && this.pageIndex <= 1)
        {
            this.followList.clear();
        }

        if (totalCount > 0)
        {

            if (this.pageIndex <= 1)
            {
                this.followList.clear();
            }

            // showType selects the array key, follows for 0 and fans for 1. Any other value leaves
            // arrMap null, so nothing is added.
            if (this.showType == 0)
            {
                arrMap = DisplayUtils.getArrayList( dataMap, "follows" );
            }
            else if (this.showType == 1)
            {
                arrMap = DisplayUtils.getArrayList( dataMap, "fans" );
            }

            if (arrMap != null && arrMap.size() > 0)
            {
                LogUtil.logInfo( TAG, "arrMap size is " + arrMap.size() );
                for (int i = 0; i < arrMap.size(); i++)
                {
                    Map followMap = (Map) arrMap.get( i );
                    // Each entry is parsed into a UserProfile before the hidden check, so hidden
                    // followers are parsed and then dropped.
                    UserProfile theUser = new UserProfile( followMap );
                    
                    // hidden users are left out of the follower list
                    if(this.showType == 1 && theUser.hidden == 1)
                    {
                        continue;
                    }
                    this.followList.add( theUser );
                }

                LogUtil.logInfo( TAG, "marrFollowOrFollowerList size is " + this.followList.size() );

                
            }
            
            
        }
    }

    /**
     * Rebuilds displayMaps from the given list, then either creates the adapter or notifies it. It
     * touches views and must run on the UI thread.
     */
    private void refreshList(ArrayList followList)
    {
        buildDisplayMaps( followList );
        LogUtil.logInfo( TAG, "mFriendsList size is " + this.displayMaps.size() );

        if ( this.displayMaps != null && this.displayMaps.size() > 0 )
        {
                
            // The adapter is created once, on the first non-empty result, and later calls only
            // notify it. When there are no rows it is not created, but an existing one is notified.
            if(this.listAdapter == null)
            {
                // The adapter is given displayMaps itself, a row layout resource, and the key and
                // view id arrays.
                this.listAdapter = new FollowListAdapter( this, this.displayMaps, 2131493469, this.itemKeys, this.itemViewIds );
                this.listView.setAdapter( this.listAdapter );                
            }
            else
            {
                this.listAdapter.notifyDataSetChanged();
            }
        }
        else if (this.listAdapter != null)
        {
            this.listAdapter.notifyDataSetChanged();
        }
    }

   
    /**
     * Uses the parameter rather than the field: 0 requests follows and 1 requests followers. Any
     * other value sends nothing.
     */
    private void launchNetworkRequest(final int showType)
    {
        LogUtil.logInfo( TAG, "LauchNetWorkRequest is in" );

        if (showType == 0)
        {
            LogUtil.logInfo( TAG, "LauchNetWorkRequest getFriendList is in" );
            this.requestFriendList();
        }
        else if (showType == 1)
        {
            LogUtil.logInfo( TAG, "LauchNetWorkRequest getFollowerList is in" );
            this.requestFollowerList();
        }
    }

    /**
     * Shows the cached unfiltered first page, if any. It runs from onCreate while pageIndex is
     * still 0, so loadContentFromMap treats it as page 1 and clears followList first.
     */
    private void loadLocalContent()
    {
        LogUtil.logInfo( TAG, "LoadLocalContent is in" );

        final Map cachedMap = this.getCachedMap( this.cacheKey );
        if (cachedMap != null)
        {
            this.loadContentFromMap( cachedMap );
        }
    }

    /**
     * Starts a new search from page 1 when the keyboard's done, search, go or previous action is
     * chosen, or when Enter is pressed.
     */
    private TextView.OnEditorActionListener editorActionListner = new TextView.OnEditorActionListener()
                                                                {

        @Override
        public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
        {
            LogUtil.logInfo( TAG, "actionId is " + actionId );

            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_PREVIOUS
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                searchString = searchEditText.getText().toString();
                
                // Empty input becomes null, so clearing the box lists everyone again, and page-1
                // results are cached again.
                if(searchString.length() == 0)
                {
                    searchString = null;
                }
                
                LogUtil.logInfo( TAG, "search string is " + searchString );
                pageIndex = 1;
                launchNetworkRequest(showType);
            }

            // Returning false leaves the default handling of the action to the framework.
            return false;
        }

                                                                };

    /**
     * Hides a layout while the search box has focus and shows it again when focus leaves.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
                                                           {
        @Override
        public void onFocusChange( View v, boolean hasFocus )
        {
            if (v.equals( searchEditText ))
            {
                RelativeLayout buttonLayout = (RelativeLayout) findViewById( 2131300076 );
                buttonLayout.setVisibility( hasFocus ? View.GONE : View.VISIBLE );
            }
        }
                                                           };


    /**
     * Adds the avatar image, the relationship-dependent follow button and the privacy marker to
     * each SimpleAdapter row.
     */
    private class FollowListAdapter extends SimpleAdapter
    {
        public FollowListAdapter( final Context context, final List data, final int resource, final String[] from, final int[] to )
        {
            super( context, data, resource, from, to );

        }

        /**
         * Reads from the activity's displayMaps, which is the same list the adapter was built
         * over, so an index matches a row position.
         */
        public int getUserIdAt(int index)
        {
            return DisplayUtils.getInteger( (Map)displayMaps.get( index ), "nUserid" );
        }
        
        @Override
        public View getView( final int position, final View convertView, final ViewGroup parent )
        {
            // SimpleAdapter binds the mapped keys first; the views below are then adjusted for
            // this row.
            final View baseView = super.getView( position, convertView, parent );
            final Object thisObj = this.getItem( position );
            final RecyclingImageView avatarImageView = (RecyclingImageView) baseView.findViewById( R.id.ImageView_homepage_popup_avatar );
            loadImageCached( avatarImageView, DisplayUtils.getString( (Map) thisObj, "strAvatar" ), responseCallback, true, true );
            final RelativeLayout followLayout = (RelativeLayout) baseView.findViewById( R.id.layout_followbtn );
            final ImageView addImage = (ImageView) baseView.findViewById( R.id.followBtnIcon );
            final TextView addText = (TextView) baseView.findViewById( R.id.TextView_Homepage_userhint );
            final ImageView privacyImage = (ImageView) baseView.findViewById( R.id.ImageView_private_hint );
            // Each view state is reset before the branches because rows are recycled and may still
            // show the previous row's state.
            privacyImage.setVisibility( View.GONE );
            // recycled rows may have been hidden for relationship 0
            addText.setVisibility( View.VISIBLE );
            followLayout.setVisibility( View.VISIBLE );
            final int relationship = DisplayUtils.getInteger( (Map)thisObj, "nRelationship" );
            // Relationship 1 and 3 each get their own label, color and icon. 0 hides the button,
            // and any other value gets the remaining label, color and icon.
            if(relationship == 1)
            {
                // The privacy marker appears only for relationship 1 with a positive friendprivacy
                // value.
                if(DisplayUtils.getInteger( (Map)thisObj, "friendprivacy" ).intValue() > 0)
                {
                    privacyImage.setVisibility( View.VISIBLE );
                }
                addText.setText( getString( 2131825288 ) );
                addText.setTextColor(getResources().getColor( 2131099849 ));
                addImage.setImageResource( 2131231782 );
            }
            else if(relationship == 3)
            {
                addText.setText( getString( 2131825289 ) );
                addText.setTextColor(getResources().getColor( 2131099849 ));
                addImage.setImageResource( 2131231781 );
                                
            }
            else if(relationship == 0)
            {
                addText.setVisibility( View.GONE );
                followLayout.setVisibility( View.GONE );
            }
            else
            {
                addText.setText( getString( 2131825290 ) );
                addText.setTextColor(getResources().getColor( 2131099844 ));
                addImage.setImageResource( 2131231780 );
            }
            // Rows with relationship 1 or 3 have their button disabled; all others, including
            // hidden ones, stay enabled.
            if(relationship == 1 || relationship == 3)
            {
                followLayout.setEnabled( false );
            }
            else
            {
                followLayout.setEnabled( true );
            }
                
            
            // A new listener is set on each bind so that it captures this row's position. The
            // click stores selectedUserId before the request, and the follow/add reply uses it to
            // update the right profile.
            followLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(networkRequester != null)
                    {
                        selectedUserId = getUserIdAt(position);
                        networkRequester.followUser( selectedUserId, responseCallback );
                    }
                
                }
            });

            

            return baseView;

        }
    }

    @Override
    protected void setActivityContentLayout()
    {
        // Sets the screen layout from a resource id.
        this.setContentView( 2131493022 );
    }

    @Override
    protected void initNavBar()
    {
        // Takes the navigation bar from the layout; onCreate sets its title after the base class
        // has run.
        navBar = (NavigationBarView)findViewById( 2131299431 );
    }

    @Override
    protected void initListView()
    {
        // The list view used for pull-to-refresh, load more and the adapter.
        listView = (XListView)findViewById( R.id.XList_ListView_personal_homepage_morestep );
    }

    @Override
    protected void onItemClicked( final int position )
    {        
        LogUtil.logInfo( TAG, "onListViewItemClicked is in and position is " + position );
        // Position 0 is ignored, and position n opens the user at displayMaps index n - 1, so
        // position 3 opens row 2.
        if(position > 0)
        {
            int nFriendId = listAdapter.getUserIdAt( position - 1 );
            LogUtil.logInfo( TAG, "nFriendId is " + nFriendId );
            Bundle bd = new Bundle();
            bd.putInt( "userid", nFriendId );
            openActivityWithBundle( UserHomepageNewV2Activity.class, bd );
        }
    }

    @Override
    protected void onLoadMore( boolean mloadMoreCalledFromScroll )
    {
        LogUtil.logInfo( TAG, "OnLoadMore is in" );
        // More pages are asked for only while fewer profiles are held than totalcount reported.
        // Otherwise loading stops and pull-to-load is turned off until an unfiltered first page
        // re-enables it.
        if(this.followList.size() < totalCount)
        {
            this.loadNextPage();
        }
        else
        {
            this.stopLoadMore();
            listView.setPullLoadEnable( false );
        }
    }

    @Override
    protected void onRefresh()
    {
        // A refresh restarts from page 1, so loadContentFromMap clears followList when the reply
        // arrives.
        if(networkRequester != null)
        {
            pageIndex = 1;
            this.launchNetworkRequest( this.showType );
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The lookups below need the content view, navBar and listView to be set up by the time
        // super.onCreate returns.
        super.onCreate( savedInstanceState );
        LogUtil.enableTag( TAG );
        
        RelativeLayout followLayout = (RelativeLayout)findViewById( 2131300075 );
        this.searchEditText = (EditText)this.findViewById( R.id.editText_searchfriend );
        searchEditText.setOnEditorActionListener( this.editorActionListner );
        searchEditText.setOnFocusChangeListener( this.focusChangeListener );
        final Intent intent = this.getIntent();
        if(null != intent)
        {
            final Bundle extras = intent.getExtras();
            if(null != extras)
            {
                // Bundle.getInt gives 0 for a missing key, so an intent without these keys shows
                // follows for user 0.
                this.showType = extras.getInt( "ShowFollowOrFollower" );
                userId = extras.getInt( "ShowUserId" );

                LogUtil.logInfo( TAG, "mnUserId is " + userId );
                if(showType == 0)
                {
                    // For user 42 the key is "UserFollowAndFollowerListActivity_42_FOLLOW".
                    // Follows and followers are cached apart for each user.
                    this.cacheKey = TAG + "_" + this.userId + "_FOLLOW";
                    followLayout.setVisibility( View.VISIBLE );

                    navBar.setNavTitle( 2131823930 );
                }
                else if(showType == 1)
                {
                    this.cacheKey = TAG + "_" + this.userId + "_FOLLOWER";
                    followLayout.setVisibility( View.GONE );
                    navBar.setNavTitle( 2131823932 );
                }
            }
        }
        // Pull-to-load starts enabled; onLoadMore turns it off once every page is held.
        listView.setPullLoadEnable( true );
        listView.setPullRefreshEnable( true );
        listView.setLastUpdateTag( TAG );
        // Keeps the keyboard hidden when the screen opens even though the search box is present.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        // Cached content is loaded and drawn first, so the list shows while onResume's request is
        // pending.
        loadLocalContent();
        refreshList( followList );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each time the screen resumes, it reloads from page 1 with the current search string.
        if(networkRequester != null)
        {
            pageIndex = 1;
            this.launchNetworkRequest( this.showType );
        }
    }
}
