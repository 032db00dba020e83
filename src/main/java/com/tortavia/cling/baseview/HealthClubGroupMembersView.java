/*
 * Hosts a searchable, pull-to-refresh list of users for three uses in a health club group:
 * choosing friends to invite, listing joined members, and picking members to remove. Each list
 * setter turns UserProfile or Comment objects into key/value maps and hands them to a
 * UserListAdapter. The first call in a mode creates and attaches that mode's adapter, and later
 * calls only refresh its rows. Typing in the search box stores the text as the nickname filter and
 * notifies the search listener; setSearchMemberList then filters whatever list it is given by that
 * text.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.UserListAdapter;

import app.model.Comment;

import app.model2.UserProfile;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.xview.XListView;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HealthClubGroupMembersView extends ClingBaseView {
    private static final String TAG=HealthClubGroupMembersView.class.getSimpleName();

    private View rootView=null;
    private TextView confirmView=null;
    private XListView listView;
    private TextView titleView;
    private TextView rightTitleView;

    private RelativeLayout bottomBar =null;
    private EditText searchInput =null;
    private ImageView clearIcon=null;

    /**
     * Untyped lists of Map<String,Object> rows, cast to ArrayList<Map<String,?>> when handed to
     * adapters.
     */
    private ArrayList inviteList =new ArrayList();
    private ArrayList memberList=new ArrayList();
    private ArrayList searchResults=new ArrayList();

    /**
     * Each adapter is created on first use in its mode; listView shows whichever one was attached
     * last.
     */
    private UserListAdapter inviteAdapter =null;
    private UserListAdapter joinAdapter=null;
    private UserListAdapter delAdapter = null;
	
	/**
	 * Map keys for member rows, in the order the member builders fill them; the "nUserid" slot
	 * receives the profile's status field.
	 */
	private String[] memberKeys={
			"nUserid",
			"strAvatar",
			"strNickname",
			"nGender",
            "nItemEnableFollow",
            "nItemIsFollowed",
			"lLstSyncTime",
			"nRelationship"};

    private String searchNickName=null;
	private Handler handler=null;

	/**
	 * Callbacks let the hosting screen react to search text changes, confirm button clicks and
	 * follow taps in the list.
	 */
	public interface SearchListener{
        void onSearch();
    }
    public interface ConfirmListener{
        void onConfirm();
    }
    public interface FollowListener{
        void onFollow(int position);
    }
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(confirmCallback!=null){
                confirmCallback.onConfirm();
            }
        }
    };
    private ConfirmListener confirmCallback;
    private SearchListener searchListener;
    private FollowListener followListener;
	  private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs after every edit: an emptied box sets the filter to null and hides the keyboard,
        // and any other text becomes the filter as typed; in both cases the search listener, if
        // set, is called.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() <= 0) {
                searchNickName = null;
                clearIcon.setVisibility(View.VISIBLE);
                ClingCommonUtil.hideKeyboard(context, searchInput);
            } else {
                clearIcon.setVisibility(View.GONE);
                searchNickName = s.toString();

            }
            if(searchListener!=null) {
            	searchListener.onSearch();
            }
        }
    };
    /**
     * Forwards follow taps to followListener by row position; it is attached only to the
     * join-members adapter.
     */
    private UserListAdapter.FollowClickListener itemCheckListener=new UserListAdapter.FollowClickListener() {
        @Override
        public void onFollowClick(int position) {
            if(followListener!=null){
                followListener.onFollow(position);
            }
        }
    };
  
    
    /**
     * Returns null, not an empty list, for null or empty input; otherwise one map per UserProfile,
     * skipping other element types, so a non-empty input can still give an empty result.
     */
    private ArrayList buildMemberItems(ArrayList arr){
    	ArrayList items=null;
    	if(arr==null || arr.size()<=0) return null;

    	    items=new ArrayList();
    		for(Object obj:arr){
                if(obj instanceof UserProfile) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    UserProfile excer = (UserProfile) obj;
                    map.put(memberKeys[0], excer.status);
                    map.put(memberKeys[1], excer.avatar);
                    map.put(memberKeys[2], excer.nickname);
                    map.put(memberKeys[3], excer.gender);
                    map.put(memberKeys[4], excer.enableFollow);
                    map.put(memberKeys[5], excer.follow);
                    map.put(memberKeys[6], excer.syncTime);
                    map.put(memberKeys[7], excer.relationship);
                    items.add(map);
                }
    		}
    	
    	return items;
    }
    /**
     * Case-insensitive substring match on nickname: filter "an" keeps "Anna" and "Dan" but drops
     * "Bob", and profiles without a nickname are dropped. It is only called from
     * setSearchMemberList, with a non-null, non-empty filter.
     */
    private ArrayList filterMemberItems(ArrayList arr, String strNick){
    	ArrayList items=null;
    	String nick;
    	if(arr==null || arr.size()<=0) return null;

    		items=new ArrayList();
            if(strNick!=null){
                strNick=strNick.toLowerCase();
            }
    		for(Object obj:arr){
                if(obj instanceof UserProfile) {
                    Map<String, Object> map = new HashMap<String, Object>();

                    UserProfile excer = (UserProfile) obj;
                    if(excer==null) continue;
                    nick=excer.nickname;
                    if(nick==null || !nick.toLowerCase().contains(strNick)) continue;
                    map.put(memberKeys[0], excer.status);
                    map.put(memberKeys[1], excer.avatar);
                    map.put(memberKeys[2], excer.nickname);
                    map.put(memberKeys[3], excer.gender);
                    map.put(memberKeys[4], excer.enableFollow);
                    map.put(memberKeys[5], excer.follow);
                    map.put(memberKeys[6], excer.syncTime);
                    map.put(memberKeys[7], excer.relationship);
                    items.add(map);

                }
    		}

    	return items;
    }
    /**
     * Unlike the member builders, returns an empty list for null or empty input. Comment rows
     * carry id, avatar, nickname, gender and province; UserProfile rows add the group flag, sync
     * time and relationship, with nUserid taken from status.
     */
    private ArrayList buildInviteItems(ArrayList arr){
    	Map<String,Object> map=new HashMap<String, Object>();
    	ArrayList items=new ArrayList();
    	
    	if(arr==null || arr.size()<=0) return items;
    	
    		for(Object obj:arr){
                if(obj instanceof  Comment) {
                    map = new HashMap<String, Object>();
                    Comment excer = (Comment) obj;
                    map.put("nUserid", excer.userId);
                    map.put("strAvatar", excer.avatar);
                    map.put("strNickname", excer.nickname);
                    map.put("nGender", excer.gender);
                    map.put("strProvince", excer.province);
                }else if(obj instanceof UserProfile){
                    map=new HashMap<String, Object>();
                    UserProfile upm=(UserProfile)obj;
                    map.put("nUserid", upm.status);
                    map.put("strAvatar", upm.avatar);
                    map.put("strNickname", upm.nickname);
                    map.put("nGender", upm.gender);
                    map.put("strProvince", upm.province);
                    map.put("nIsGroup",upm.isGroup);
                    map.put("lLstSyncTime", upm.syncTime);
                    map.put("nRelationship", upm.relationship);
                }
                items.add(map);
    		}
    	return items;
    }
    /**
     * Hides the bottom bar first; an empty result hides the list and leaves an existing invite
     * adapter holding its previous rows.
     */
    public void setInviteFriendsList(ArrayList<?> itemList){

		setBottomBarVisible(false);


    	ArrayList items=buildInviteItems(itemList);
    	inviteList =items;
    	
    	if(inviteList ==null || inviteList.size()<=0) {
    		listView.setVisibility(View.INVISIBLE);
    		return;
    	}
    	if(inviteAdapter ==null) {
            inviteAdapter = new UserListAdapter(context, (ArrayList<Map<String, ?>>) inviteList,false,true);
            listView.setAdapter(inviteAdapter);
            listView.setDividerHeight(0);

        }else{
        inviteAdapter.updateData((ArrayList<Map<String, ?>>)inviteList);
        }

    }
    /**
     * A null or empty member list returns early, leaving the list's visibility and the adapter
     * unchanged.
     */
    public void setJoinMembersList(ArrayList<?> itemList){
    	ArrayList items=buildMemberItems(itemList);
    	memberList =items;
    	
    	if(memberList ==null || memberList.size()<=0) return;

		listView.setVisibility(View.VISIBLE);

		setJoinMembersAdapter((ArrayList<Map<String, ?>>)memberList);

    }
    /**
     * Rebuilds results from itemList using the current search text: filtered when text is present,
     * all members otherwise. No matches hide the list and show a toast. Results go to the join
     * adapter if it exists, else to the delete adapter; with neither, the list is only made
     * visible.
     */
    public void setSearchMemberList(ArrayList<?> itemList){
        if(searchResults!=null) {
            searchResults.clear();
        }
        if(searchNickName!=null && searchNickName.length()>0) {
            searchResults = filterMemberItems(itemList, searchNickName);
        }else{
        	searchResults=buildMemberItems(itemList);;
        }
        
        if(searchResults ==null || searchResults.size()<=0) {
        	listView.setVisibility(View.GONE);
        	Toast.makeText(context, context.getString(R.string.friend_cant_find), Toast.LENGTH_LONG).show();
        	return;
        }

        listView.setVisibility(View.VISIBLE);
        if(joinAdapter!=null) {
        		setJoinMembersAdapter((ArrayList<Map<String, ?>>) searchResults);
        }else if(delAdapter!=null){
        		setDelMembersAdapter((ArrayList<Map<String, ?>>) searchResults);
        }
    }

	public void hideKeyboard(){
		ClingCommonUtil.hideKeyboard(context, searchInput);
	}

	/**
	 * Same flow as setJoinMembersList, but the rows go to the delete-mode adapter.
	 */
	public void setDelMembersList(ArrayList<?> itemList){
		ArrayList items=buildMemberItems(itemList);
		memberList=items;

		if(memberList==null || memberList.size()<=0) return;

		listView.setVisibility(View.VISIBLE);

		setDelMembersAdapter((ArrayList<Map<String,?>>)memberList);

	}

    public HealthClubGroupMembersView(Context c, AttributeSet attrs) {
        super(c, attrs);

        LogUtil.enableTag(TAG);
        LayoutInflater inflater= LayoutInflater.from(context);

        rootView=inflater.inflate(R.layout.health_clingfriendsview_layout, null, true);

        listView=(XListView) rootView.findViewById(R.id.listView);
		confirmView=(TextView) rootView.findViewById(R.id.confirm);
		searchInput =(EditText) rootView.findViewById(R.id.searchInput);
		clearIcon=(ImageView)rootView.findViewById(R.id.clearIcon);
		bottomBar=(RelativeLayout)rootView.findViewById(R.id.seperateLine);
        titleView        =(TextView) rootView.findViewById(R.id.title);
        rightTitleView   =(TextView) rootView.findViewById(R.id.rightTitle);
		
		
		// Pulling to load more and pulling to refresh start disabled; the public setters below
		// turn them on.
		setPullLoadEnabled(false);
        setPullRefreshEnabled(false);

        addView(rootView);
		
		searchInput.addTextChangedListener(searchTextWatcher);
		confirmView.setOnClickListener(confirmClickListener);


    }

	public void setConfirmVisible(boolean bVis){
		confirmView.setVisibility(bVis?View.VISIBLE:View.GONE);
	}

    public void setPullLoadEnabled(boolean enable){
		listView.setPullLoadEnable(enable);
    }
    public void setPullRefreshEnabled(boolean enable){
		listView.setPullRefreshEnable(enable);
    }
	public void setBottomBarVisible(boolean vis){
		bottomBar.setVisibility(vis?View.VISIBLE:View.GONE);
	}
	/**
	 * Creates the delete-mode adapter once and attaches it with no dividers; later calls only swap
	 * in the new rows.
	 */
	private void setDelMembersAdapter(ArrayList<Map<String,?>> list){
		if(delAdapter ==null) {
			delAdapter = new UserListAdapter(context, list,true,false,true);
			listView.setAdapter(delAdapter);
			listView.setDividerHeight(0);
		}else{
			delAdapter.updateData(list);
		}
	}
	/**
	 * On a refresh this path also calls notifyDataSetChanged, which the other two adapter paths do
	 * not. The follow listener is set again on every call.
	 */
	private void setJoinMembersAdapter(ArrayList<Map<String,?>> list){
        if(joinAdapter==null){
            joinAdapter=new UserListAdapter(context,list,true,false,false);
            listView.setAdapter(joinAdapter);
            listView.setDividerHeight(0);
        }else {
            joinAdapter.updateData(list);
            joinAdapter.notifyDataSetChanged();
        }
        if(itemCheckListener!=null){
            joinAdapter.setFollowListener(itemCheckListener);
        }
	}
	public void setConfirmText(int resId) {
        confirmView.setText(resId);
    }
    public void setTitle(int resId){
        titleView.setText(resId);
    }
    public void setRightTitle(int resId){
        rightTitleView.setText(resId);
    }

	public XListView getRefreshView(){
			return listView;
	}

	/**
	 * Null when the search box is empty, otherwise its text as typed, not lowercased.
	 */
	public String getSearchNickName(){
		return searchNickName;
	}

    /**
     * Uses the invite adapter if present, else the delete adapter; when only the join adapter
     * exists it returns null.
     */
    public ArrayList<UserProfile> getSelectedFriendUpmList(){

        UserListAdapter adapter = inviteAdapter!=null?inviteAdapter:
                delAdapter!=null?delAdapter:null;
        if(adapter==null) return null;
        return adapter.getSelectedUserProfiles();
    }

    /**
     * Returns an empty list, never null, when there is no invite adapter or nothing is selected.
     */
    public ArrayList<Comment> getSelectedFriendsList(){
        if(inviteAdapter==null || inviteAdapter.getSelectedFriends()==null ||
                inviteAdapter.getSelectedFriends().size()==0){
            return new ArrayList<>();
        }
        return inviteAdapter.getSelectedFriends();
    }

    /**
     * Preselects the given profiles in the invite adapter, or else the delete adapter; does
     * nothing when neither exists.
     */
    public void setSelectedUserList(ArrayList<UserProfile> selList){
        UserListAdapter adapter = inviteAdapter!=null?inviteAdapter:
                delAdapter!=null?delAdapter:null;
        if(adapter==null) return;
        adapter.selectUsers(selList);
    }
    /**
     * Clears the selection in the invite adapter, or else the delete adapter; it does not call
     * confirmCallback, which only a click on the confirm button fires.
     */
    public void performConfirm(){
        UserListAdapter adapter = inviteAdapter!=null?inviteAdapter:
                delAdapter!=null?delAdapter:null;
        if(adapter==null) return;
        adapter.clearSelection();

    }
    public void setOnConfirmClickListener(ConfirmListener listener){
        confirmCallback=listener;
    }

    public void setOnSearchListener(SearchListener listener){
        searchListener=listener;
    }
    public void setFollowViewListener(FollowListener listener){
        followListener=listener;
    }

};
