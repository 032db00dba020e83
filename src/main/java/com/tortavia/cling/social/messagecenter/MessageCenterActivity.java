/*
 * Shows a pull-to-refresh list that combines three fixed favorite entries, pending friend
 * requests, contacts with new messages and stored chat sessions, plus a pop-up options menu.
 * requestNewMessages sends two server requests to the shared responseCallback. The callback caches
 * each result map, parses it into friendRequests or newMessages, and calls refreshAdapter.
 * refreshAdapter rebuilds the sectioned list with buildMessageList and hands it to the adapter on
 * the UI thread. onCreate must run first, because it creates the lists and the DAO that onResume,
 * the callback and the click handlers all use.
 */
package com.tortavia.cling.social.messagecenter;

import app.adapter.MessageAdapter;

import app.model.ChatSession;
import app.model.Contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.ChatActivity;
import com.tortavia.cling.social.FriendRequestActivity;
import com.tortavia.cling.social.tip.BlogListActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.MsgHistoryDao;
import app.util2.ViewAnimations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

// the message center activity
public class MessageCenterActivity extends ClingFinalBaseActivity {

    /**
     * Also used as the prefix of both cache keys, as the list's last-update tag and as the owner
     * tag under which recent avatars are saved.
     */
    static final String TAG = MessageCenterActivity.class.getSimpleName();
    // item indexes of the favorites
    public static final int MESSAGE_TYPE_INDEX_MY_LIKE = 0;
    public static final int MESSAGE_TYPE_INDEX_MY_COMMENT = 1;
    public static final int MESSAGE_TYPE_INDEX_MY_FAVORITE = 2;
    /**
     * These reuse the values 0 to 2 from the favorite indexes above, but they describe the options
     * menu rows built in initOptionsMenu, not fixedEntries.
     */
    public static final int MESSAGE_TYPE_INDEX_TORTAVIA_FAQ = 0;
    public static final int MESSAGE_TYPE_INDEX_TORTAVIA_NEWS = 1;
    public static final int MESSAGE_TYPE_INDEX_TORTAVIA_BLOG = 2;

    // the caching keys
    private final String needPassKey;
    /**
     * Both keys are final and set in the constructor, e.g. TAG plus "_newmsg" gives
     * "MessageCenterActivity_newmsg".
     */
    private final String newMsgKey;

    // the adapter and it's data
    private MessageAdapter adapter;
    /**
     * Holds the three FavoriteEntry rows in the order like, comment, favorite, so an entry's
     * indexOf matches the MESSAGE_TYPE_INDEX_MY_* constants.
     */
    private ArrayList fixedEntries;
    /**
     * Holds at most three distinct, non-default avatar names gathered from friend requests, new
     * messages and chat sessions; it is cleared only when friend requests are reloaded.
     */
    private Set recentAvatars;
    /**
     * Both lists are created in onCreate and emptied on every onResume, and the callback refills
     * them; buildMessageList still adds each section only when its list is non-null.
     */
    private ArrayList friendRequests;
    private ArrayList newMessages;

    // the database to keep all chat history
    private MsgHistoryDao msgHistoryDao;

    // the keys for fixed favorite entries
    public class FavoriteEntry {
        public int iconRes;
        public int titleRes;
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.message_center_main);
    }

    // setup the adapter
    private void setupAdapter(ArrayList msgObjs) {

        // create the adapter
        adapter = new MessageAdapter(this, msgObjs);
    }

    /**
     * Returns a list of single-key maps, one per section, in the fixed order fixed, message,
     * newmsg, msghistory. The fixed section always comes first. The request and new-message
     * sections appear whenever their lists exist, even when empty. A msghistory section is always
     * added, and it is empty when the DAO returns null or no sessions.
     */
    private ArrayList buildMessageList() {
        ArrayList messageList = new ArrayList();

        Map sectionMap = new HashMap();
        sectionMap.put("fixed", fixedEntries);
        messageList.add(sectionMap);

        if (friendRequests != null) {
            sectionMap = new HashMap();
            sectionMap.put("message", friendRequests);
            messageList.add(sectionMap);
        }

        if (newMessages != null) {
            sectionMap = new HashMap();
            sectionMap.put("newmsg", newMessages);
            messageList.add(sectionMap);
        }

        // merge the contact list
        ArrayList msgHistoryContactList = msgHistoryDao.getFilteredUsers(friendRequests, newMessages);
        ArrayList allMsgHistory;
        if (msgHistoryContactList != null  &&  msgHistoryContactList.size() > 0) {
            allMsgHistory = new ArrayList();

            // Each stored session is copied into the section and its avatar is offered to
            // recentAvatars, so history can fill any avatar slots that requests and messages left
            // free.
            for (ChatSession msgHistoryUser : (ArrayList<ChatSession>) msgHistoryContactList) {
                //add user
                allMsgHistory.add(msgHistoryUser);

                // add it to the avatar list
                addRecentAvatar(msgHistoryUser.avatar);
            }

            if (allMsgHistory.size() > 0) {
                sectionMap = new HashMap();
                sectionMap.put("msghistory", allMsgHistory);
                messageList.add(sectionMap);
            }
        }
        else {
            sectionMap = new HashMap();
            allMsgHistory = new ArrayList();
            sectionMap.put("msghistory", allMsgHistory);
            messageList.add(sectionMap);
        }

        return messageList;
    }

    /**
     * Sends both requests with the same callback. The answers may arrive in either order, and each
     * one triggers its own refreshAdapter; nothing is sent while the requester is unavailable.
     */
    private void requestNewMessages() {
        if (networkRequester != null) {
            networkRequester.requestFriendNewMsg(responseCallback);
            networkRequester.requestAddFriendRequest(responseCallback);
        }
    }

    /**
     * Routes responses by URL prefix under the server base URL; every success and failure stops
     * the refresh and load-more indicators first.
     */
    private ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest request, Object returnCode) {
            stopRefresh();
            stopLoadMore();
            showErrorMessage(returnCode);
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request,
                                        HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request,
                               String responseJson) {
        }

        @Override
        public boolean onResponse(ServerRequest request,
                                  HashMap result) {

            stopRefresh();
            stopLoadMore();

            // The needpass result holds pending friend requests; the raw map is cached before it
            // is parsed.
            if (request.url.startsWith(
                    ClingNetWorkService.mServerBaseUrl
                            + "user/friend/needpass")) {
                LogUtil.logInfo(
                        TAG,
                        "user/friend/needpass map is "
                                + result.toString());
                finishListLoading();

                // save the friend requests
                saveNeedPassCache((Map) result);

                // now load and refresh the adapter
                loadFriendRequests((Map) result);

            } else if (request.url.startsWith(
                    ClingNetWorkService.mServerBaseUrl
                            + "user/friend/message/newcount")) {

                // refresh
                LogUtil.logInfo(TAG,
                        "user/friend/message/newcount map is "
                                + result.toString());
                saveNewMsgCache((Map) result);

                // now load and refresh the adapter
                loadNewMessages((Map) result);
            } else {
                // Responses from any other URL are reported as handled but skip the adapter
                // refresh.
                return true;
            }

            refreshAdapter();
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request,
                                           Object response) {
        }
    };

    /**
     * Checks for duplicates by userId against contacts already accepted in this load, e.g. two
     * entries for user 42 in one response keep only the first.
     */
    private boolean containsContact(Contact newContact) {
        if (newContact == null || newMessages == null) {
            return false;
        }

        Iterator itr = newMessages.iterator();
        while (itr.hasNext()) {
            Contact contact = (Contact) itr.next();
            if (contact.userId == newContact.userId)
                return true;
        }

        return false;
    }

    // load the friend requests from the result
    @SuppressWarnings("rawtypes")
    private void loadFriendRequests(Map map) {

        // check the result
        if (map == null)
            return;

        // A missing "data" key still clears the old requests and avatars, leaving the list empty.
        ArrayList data = (ArrayList) map.get("data");
        if (friendRequests != null) {
            friendRequests.clear();
        }

        // Avatars are reset here, so avatars from new messages and history later compete with the
        // requests for the three slots.
        recentAvatars.clear();

        // check the result
        if (null != data) {
            // parse the friend request
            Iterator it = data.iterator();
            while (it.hasNext()) {

                // parse into user profile
                UserProfile friendUser = new UserProfile(
                        (Map) it.next());
                // friendRequests is created in onCreate, so this add relies on onCreate having
                // run.
                friendRequests.add(friendUser);

                // add it to the recent list
                addRecentAvatar(friendUser.avatar);
            }
        }
    }

    // load the new messages from the result
    @SuppressWarnings("rawtypes")
    private void loadNewMessages(Map map) {

        // check the result
        if (map == null)
            return;

        // Unlike loadFriendRequests, this does not clear recentAvatars, so new-message avatars
        // only fill slots that are still free.
        ArrayList data = (ArrayList) map.get("data");
        if (newMessages != null) {
            newMessages.clear();
        }

        // check the result
        if (null != data) {
            // parse the new messages
            Iterator it = data.iterator();
            while (it.hasNext()) {

                // parse into contact
                Contact friendUser = new Contact((Map) it.next());

                // skip duplicated ones
                if (containsContact(friendUser)) {
                    continue;
                }

                // add current contact
                newMessages.add(friendUser);

                // add it to the recent list
                addRecentAvatar(friendUser.avatar);
            }
        }
    }

    // cache the friend request contents
    private void saveNeedPassCache(Map map) {
        saveCache(needPassKey, map);
    }

    // cache the new messages
    private void saveNewMsgCache(Map map) {
        saveCache(newMsgKey, map);
    }

    // add one recent avatar to the existing list
    private void addRecentAvatar(String avatarName) {
        // The set caps at three names and ignores duplicates and default avatar names, e.g. adding
        // "a", "a", "b", "c", "d" keeps a, b and c.
        if (recentAvatars.size() < 3 && avatarName != null) {
            if (ClingCommonUtil.isDefaultName(avatarName) == false)
                recentAvatars.add(avatarName);
        }

        // The current set is written to shared preferences on every call, even when nothing was
        // added.
        ClingSharedPreferenceUtil.getInstance().saveRecentAvatars(TAG,
                recentAvatars);
    }

    // refresh the adapter contents
    private void refreshAdapter() {

        // check the data
        final ArrayList entries = buildMessageList();
        if (entries == null)
            return;

        // create the adapter and messages
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The list is built on the calling thread, which may be a network callback thread,
                // but the adapter is created or updated only on the UI thread. The first call also
                // attaches the adapter to the list view.
                if (adapter == null) {

                    // setup all the stuffs
                    setupAdapter(entries);
                    listView.setAdapter(adapter);
                }
                else {
                    adapter.updateData(entries);
                }
            }
        });

    }

    public MessageCenterActivity() {
        // init the keys
        needPassKey = TAG + "_needpass";
        newMsgKey = TAG + "_newmsg";

        // init the menu options
        {
            // Starts the menu closed with no view references; the real views are looked up in
            // onCreate.
            menuVisible = false;
            optionsList = null;
            menuMaskView = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Position 0 of the list is the header, so the adapter index is one less, e.g. list
        // position 3 reads adapter item 2.
        Object selectedObj = adapter.getItem(info.position - 1);
        LogUtil.logInfo(TAG, "current selected obj: %s", info.position);

        if (selectedObj instanceof ChatSession) {
            // we only do this for msg history
            ChatSession selectedObject = (ChatSession) selectedObj;
            menu.setHeaderTitle(selectedObject.nickname);
            menu.add(0, 0, 0, getString(R.string.delete_msg_history));
        } else {
            // Rows that are not chat sessions get no menu, and the base handler is not called for
            // them.
            return;
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // check the item id
        if (item.getItemId() == 0) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();

            // get the current item
            Object selectedObj = adapter.getItem(info.position - 1);
            LogUtil.logInfo(TAG, "current selected obj: %s", info.position);

            if (selectedObj instanceof ChatSession) {
                // we only do this for msg history
                ChatSession selectedObject = (ChatSession) selectedObj;
                // Deletes the session's stored history and calls onUpgradeTables; the refresh then
                // reads history from the DAO again.
                msgHistoryDao.deleteByUserId(selectedObject.userId);
                msgHistoryDao.onUpgradeTables();

                // refresh
                this.refreshAdapter();
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        // get the instance of msg history dao
        msgHistoryDao = MsgHistoryDao.getInstance();

        // init the ui
        {

            navBar.setNavTitle(R.string.navtitle_message);
            // Only non-tablet screens get the right-side navigation image, shifted by 10 dp.
            if (DisplayUtils.isTablet()  ==  false) {
                navBar.setNavRightImage(R.drawable.navbar_more_selector);
                navBar.offsetNavRightView(DisplayUtils.dpToPx(10.0F));
            }

            // find the listview
            listView.setPullLoadEnable(false);
            listView.setLastUpdateTag(TAG);

            // register the context menu
            this.registerForContextMenu(listView);
        }

        // init vars
        {
            recentAvatars = new HashSet();
            friendRequests = new ArrayList();
            newMessages = new ArrayList();
            // optionsList and menuMaskView are looked up here; initOptionsMenu and setMenuVisible
            // skip their work while these are null.
            optionsList = (ListView) findViewById(R.id.message_menu_list);
            menuMaskView = findViewById(R.id.message_menu_mask);
        }

        // initFixedEntries appends three entries each time it runs, and fixedEntries starts null
        // for each new activity instance.
        initFixedEntries();
        initOptionsMenu();
    }

    /* initialize the fixed entries */
    private void initFixedEntries() {
        if (fixedEntries == null) {
            fixedEntries = new ArrayList();
        }

        FavoriteEntry likeEntry = new FavoriteEntry();
        likeEntry.iconRes = R.drawable.ic_social_likes_selected;
        likeEntry.titleRes = R.string.navbar_btn_mylike;
        fixedEntries.add(likeEntry);

        FavoriteEntry commentEntry = new FavoriteEntry();
        commentEntry.iconRes = R.drawable.ic_social_favorite;
        commentEntry.titleRes = R.string.navbar_btn_mycomment;
        fixedEntries.add(commentEntry);

        FavoriteEntry favoriteEntry = new FavoriteEntry();
        favoriteEntry.iconRes = R.drawable.ic_social_favorites_selected;
        favoriteEntry.titleRes = R.string.navbar_btn_myfavorite;
        fixedEntries.add(favoriteEntry);
    }

    private boolean menuVisible;
    private ListView optionsList;
    private View menuMaskView;
    private void initOptionsMenu() {
        if (optionsList == null) {
            return;
        }

        // keys and ids are matched by position: "icon" fills R.id.menu_icon and "title" fills
        // R.id.menu_title in each row.
        String[] keys = {"icon", "title"};
        int[] ids = {R.id.menu_icon, R.id.menu_title};
        ArrayList dataList = new ArrayList();
        Map sectionMap = new HashMap();

        Map entryMap = new HashMap();
        entryMap.put(keys[0], R.drawable.ic_nav_help);
        entryMap.put(keys[1], getString(R.string.menu_item_help));
        dataList.add(entryMap);

        entryMap = new HashMap();
        entryMap.put(keys[0], R.drawable.ic_nav_new);
        entryMap.put(keys[1], getString(R.string.menu_item_news));
        dataList.add(entryMap);

        entryMap = new HashMap();
        entryMap.put(keys[0], R.drawable.ic_nav_chat);
        entryMap.put(keys[1], getString(R.string.menu_item_blog));
        dataList.add(entryMap);

        SimpleAdapter menuAdapter = new SimpleAdapter(this, dataList,
                R.layout.message_menu_item, keys, ids);
        optionsList.setAdapter(menuAdapter);

        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any tap closes the menu before acting on the chosen row.
                if (menuVisible) {
                    setMenuVisible(false);
                }

                if (0 == position) {
                    // social, help
                    String sysLang = Locale.getDefault().getLanguage();
                    LogUtil.logInfo(TAG, "sysLanguage is "+sysLang);
                    String targetLang;
                    // Only a system language of "zh" selects "zh-cn"; any other or empty value,
                    // e.g. "fr", falls back to "en-us".
                    if (sysLang != null && sysLang.length() > 0) {
                        if (sysLang.equals("zh")) {
                            targetLang = "zh-cn";
                        } else {
                            // enforce to use en
                            targetLang = "en-us";
                        }
                    } else {
                        // enforce to use en
                        targetLang = "en-us";
                    }
                    // Formatting with Locale.US makes the %d user id use ASCII digits whatever the
                    // device locale.
                    String url = String.format(
                            Locale.US,
                            "%s?lang=%s&userid=%d&access_token=%s",
                            "http://m.service.example/global/init",
                            targetLang,
                            DeviceState.getInstance().getUserId(),
                            DeviceState.getInstance().userName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (1 == position) {
                    // social, news
                    openActivity(TortaviaNewsActivity.class);
                } else if (2 == position) {
                    // social, blog
                    openActivity(BlogListActivity.class);
                }
            }
        });
    }

    /**
     * The flag is stored even when the mask view is missing, so later toggles still flip from the
     * right state.
     */
    private void setMenuVisible(boolean visible) {
        menuVisible = visible;
        if (menuMaskView == null) {
            return;
        }

        if (visible) {
            // show animation
            menuMaskView.setVisibility(View.VISIBLE);
            ViewAnimations.playShowAnimation(this, menuMaskView);
        } else {
            // hide animation
            ViewAnimations.playHideAnimation(this, menuMaskView);
            menuMaskView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.navbar_my_circle);
    }

    @Override
    protected void onNavText2Clicked() {
        // Flips menuVisible before calling setMenuVisible, which then stores the same value again.
        setMenuVisible(menuVisible = !menuVisible);
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.message_list);
    }

    @Override
    protected void onItemClicked(int position) {
        if (menuVisible) {
            setMenuVisible(false);
        }

        // header view is position 0 (-1)
        if (position > 0) {
            // The adapter item index is the list position minus one, because position 0 is the
            // header.
            Object chatObj = adapter.getItem(position - 1);

            Bundle bundle = null;
            Class<?> nextCls = null;

            if (chatObj instanceof FavoriteEntry) {

                // Maps the entry's index to the "type" extra, e.g. the comment entry at index 1
                // opens MyFavoriteActivity with type 1; an entry not found in fixedEntries gives
                // -1 and opens nothing.
                int typeIndex = fixedEntries.indexOf(chatObj);
                int typeNum = -1;

                if (MESSAGE_TYPE_INDEX_MY_FAVORITE == typeIndex) {
                    typeNum = 2;
                } else if (MESSAGE_TYPE_INDEX_MY_COMMENT == typeIndex) {
                    typeNum = 1;
                } else if (MESSAGE_TYPE_INDEX_MY_LIKE == typeIndex) {
                    typeNum = 0;
                }

                if (MESSAGE_TYPE_INDEX_MY_FAVORITE == typeIndex
                        || MESSAGE_TYPE_INDEX_MY_COMMENT == typeIndex
                        || MESSAGE_TYPE_INDEX_MY_LIKE == typeIndex) {
                    // open my favorite
                    bundle = new Bundle();
                    bundle.putInt("type", typeNum);
                    nextCls = MyFavoriteActivity.class;
                    openActivityWithBundle(nextCls, bundle);
                }
                return;
            }

            // Both the adapter's view type and the object's class must match: 1 is handled as a
            // friend request, 2 as a new-message contact and 3 as a stored chat session, and
            // anything else is ignored.
            int viewType = adapter.getItemViewType(position - 1);
            LogUtil.logInfo(TAG, "on user clicked: position: %d, viewtype: %d", position, viewType);

            if (viewType == 1) {
                if (!(chatObj instanceof UserProfile)) {
                    return;
                }
                UserProfile userProfile = (UserProfile) chatObj;
                // Only requests still present in the current friendRequests list are opened.
                if (!friendRequests.contains(userProfile)) {
                    return;
                }

                // open friend request
                bundle = new Bundle();
                bundle.putInt("userid", userProfile.status);
                bundle.putInt("friendrequestid", userProfile.friendRequestId);
                bundle.putString("friendrequestavatar", userProfile.avatar);
                bundle.putInt("friendrequestlevel", userProfile.level);
                bundle.putInt("friendrequestgender", userProfile.gender);
                bundle.putString("friendrequestnickname", userProfile.nickname);
                bundle.putLong("friendrequestsignuptime",
                        userProfile.signupTime);
                bundle.putString("friendrequestverifymessage",
                        userProfile.verify);

                nextCls = FriendRequestActivity.class;
            } else if (viewType == 2) {
                if (!(chatObj instanceof Contact)) {
                    return;
                }
                Contact contact = (Contact)chatObj;
                // open newmsg
                bundle = new Bundle();
                bundle.putInt("chatuser", contact.userId);
                bundle.putString("chatusername", contact.nickname);
                // New-message chats ask ChatActivity to force a refresh; history chats do not.
                bundle.putBoolean("chatforcerefresh", true);

                nextCls = ChatActivity.class;
            } else if (viewType == 3) {
                if (!(chatObj instanceof ChatSession)) {
                    return;
                }
                ChatSession chatSession = (ChatSession) chatObj;
                LogUtil.logInfo(TAG, "user id: " + chatSession.userId);

                // open msghistory
                bundle = new Bundle();
                bundle.putInt("chatuser", chatSession.userId);
                bundle.putString("chatusername", chatSession.nickname);

                nextCls = ChatActivity.class;
            } else {
                return;
            }
            openActivityWithBundle(nextCls, bundle);
        }
    }

    @Override
    protected void onRefresh() {
        // Pull-to-refresh requests both server lists again.
        requestNewMessages();
    }

    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected entered");
        if (networkRequester != null) {
            // On the first connection the list shows the fixed entries and stored history before
            // server data arrives; later connections only send the requests again.
            if (adapter == null) {
                // refresh first
                refreshAdapter();
            }
            // and send server request
            requestNewMessages();
        }
    }

    @Override
    public void onResume() {
        // clear before each resume
        friendRequests.clear();
        // Clearing both lists drops stale server data until the requests answer, and
        // onCreateTables runs before the refresh reads history.
        newMessages.clear();
        msgHistoryDao.onCreateTables();

        // and refresh the adapter
        if (networkRequester != null) {
            // The refresh waits for the network requester, so the first display on a new activity
            // comes from onNetworkReady.
            refreshAdapter();
        }
        super.onResume();
    }
}
