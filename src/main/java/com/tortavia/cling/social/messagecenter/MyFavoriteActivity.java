/*
 * Shows a paged list of like, comment or favorite messages, chosen by the "type" intent extra,
 * with swipe-to-reveal delete on each row and a delete-all action for types 0 and 1. Server
 * answers come back through the shared callback, which sorts them by URL prefix: list pages go
 * through parseResponse into contentList, and refreshList then rebuilds items on the UI thread;
 * delete confirmations go to deleteSelected. The first page of each type is cached under TAG plus
 * messageType and replayed by loadCachedData in onCreate, so rows can appear before the network
 * answers. pageIndex, bLoading, selectedPosition and the swipe coordinates mfStartX and mfEndX are
 * shared by the row listeners, the callback and the lifecycle methods.
 */
package com.tortavia.cling.social.messagecenter;

import app.model.Article;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.social.tip.TipActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class MyFavoriteActivity extends ClingFinalBaseActivity
{
    /**
     * Serves as the log tag and, joined with messageType, as the cache key and the list's
     * last-update tag; for example, type 1 gives "MyFavoriteActivity1".
     */
    private static final String TAG = "MyFavoriteActivity";

    /**
     * Binds each row from a map built by buildItems, then attaches touch, click and delete
     * listeners that read and change the activity's items and selectedPosition.
     */
    public class FavoriteAdapter extends SimpleAdapter
    {
        public FavoriteAdapter(Context context, List<?> data,
                           int resource, String[] from, int[] to) {
            // The raw List cast is unchecked; it lets a list of maps built without generics reach
            // SimpleAdapter's Map-typed constructor.
            super(context, (List) data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // SimpleAdapter fills the views in itemViewIds from the matching itemKeys; the code
            // below then loads the two images through the cache and decides which content view is
            // visible.
            View view = super.getView(position, convertView, parent);

            RecyclingImageView recyclingImageView = (RecyclingImageView) view.findViewById(R.id.imgUserAvatar);
            RecyclingImageView imgView = (RecyclingImageView) view.findViewById(R.id.imgTpsMsg);
            TextView textContentView = (TextView) view.findViewById(R.id.strTpsMsg);
            final TextView delView = (TextView) view.findViewById(R.id.tv_delbtn);

            // getItem returns the map stored at this position in items.
            Map<String,Object> map = (Map<String,Object>)getItem(position);
            if (map != null && map.size() > 0)
            {
                if (DisplayUtils.getString(map, itemKeys[0])!= null) {
                    loadImageCached(recyclingImageView,
                            DisplayUtils.getString(map,itemKeys[0]),
                            callback, true, true);
                }

                // Key 5 holds the first image URL chosen in buildItems. When it is present and not
                // empty, the image replaces the text content; otherwise the text shows and the
                // image is hidden.
                if (DisplayUtils.getString(map,itemKeys[5]) != null
                        && DisplayUtils.getString(map,itemKeys[5]).length() > 0) {
                    LogUtil.logInfo(TAG, "Imgurl str is " + DisplayUtils.getString(map,itemKeys[5]));
                    loadImageCached(imgView,
                            DisplayUtils.getString(map,itemKeys[5])
                                    ,
                            callback, true, false);
                    textContentView.setVisibility(View.GONE);
                    imgView.setVisibility(View.VISIBLE);
                }
                else {
                    textContentView.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.GONE);
                }

                // delflag marks the row whose delete button is revealed; buildItems and the touch
                // handler keep it in step with selectedPosition, so at most one row shows the
                // button.
                if (DisplayUtils.getBoolean(map, "delflag")) {
                    delView.setVisibility(View.VISIBLE);
                }
                else {
                    delView.setVisibility(View.GONE);
                }

            }

            // Detects a horizontal swipe: ACTION_DOWN records x, and ACTION_UP or ACTION_CANCEL
            // compares it with the release x. Pull refresh and load are switched off at the start
            // of every event and switched back on only when the handler reaches its final return
            // false, so they stay off while a move or a swipe is being consumed.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    LogUtil.logInfo(TAG, "Touch position is " + position);
                    listView.setPullRefreshEnable(false);
                    listView.setPullLoadEnable(false);
                    // Favorites (type 2) have no delete, so every branch is skipped and the event
                    // falls through to the final return false.
                    if (messageType != 2 && event.getAction() == MotionEvent.ACTION_DOWN) {
                        LogUtil.logInfo(TAG, "ACTION_DOWN is in");
                        mfStartX = event.getX();
                        LogUtil.logInfo(TAG, "mfStartX is " + mfStartX);
                        //未处于删除状态
                        if (delView != null) {

                            // Pressing the row that already shows its delete button hides it
                            // again. The body runs only when i, position and selectedPosition are
                            // all equal, and it resets selectedPosition to -1.
                            for (int i = 0; i < items.size(); i++) {
                                if (position == selectedPosition && position == i) {
                                    Map<String,Object> map = (Map) items.get(i);
                                    map.remove("delflag");
                                    map.put("delflag",false);
                                    FavoriteAdapter.this.notifyDataSetChanged();
                                    selectedPosition = -1;
                                }
                            }
                        }
                    } else if (messageType != 2 && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        LogUtil.logInfo(TAG, "ACTION_UP is in");
                        mfEndX = event.getX();
                        LogUtil.logInfo(TAG, "mfStartX is " + mfStartX);
                        // A swipe counts only when both x values were recorded (neither is -1) and
                        // they differ by more than 50 pixels in either direction. For example, a
                        // press at 300 and a release at 220 give 80 and reveal the button, while a
                        // release at 270 gives 30 and does not.
                        LogUtil.logInfo(TAG, "mfEndX is " + mfEndX);
                        //未处于删除状态
                        if (delView != null && mfStartX >= 0 && mfEndX >= 0
                                && Math.abs(mfEndX - mfStartX) > 50) {
                            LogUtil.logInfo(TAG, "getdel is in");
                            // Clears the flag on the previously selected row and sets it on this
                            // one. If both are the same row, the later set leaves it true.
                            for (int i = 0; i < items.size(); i++) {

                                if (i == selectedPosition) {
                                    Map<String,Object> map = (Map) items.get(i);
                                    map.remove("delflag");
                                    map.put("delflag",false);
                                }
                                if (i == position) {
                                    Map<String,Object> map = (Map) items.get(i);
                                    map.remove("delflag");
                                    map.put("delflag",true);
                                }

                            }

                            // Returning true consumes the release, so the row's click listener
                            // does not also fire for a swipe.
                            selectedPosition = position;
                            FavoriteAdapter.this.notifyDataSetChanged();
                            return true;
                        } else //继续不可删除的状态
                        {
                            // Resetting both to -1 makes a later release without a recorded press
                            // fail the >= 0 check.
                            mfEndX = -1;
                            mfStartX = -1;
                        }

                    } else if (messageType != 2 && event.getAction() == MotionEvent.ACTION_MOVE) {
                        LogUtil.logInfo(TAG, "ACTION_MOVE is in");

                        // Consuming moves keeps the row from handing the gesture on while a swipe
                        // may be in progress.
                        return true;
                    }

                    LogUtil.logInfo(TAG, "ACTION done");
                    listView.setPullRefreshEnable(true);
                    listView.setPullLoadEnable(true);
                    // Returning false lets the view's normal handling run, so a plain tap still
                    // reaches the click listener below.
                    return false;
                }

            });
            // A tap opens TipActivity with the row's tipid. buildItems fills that key with the
            // article id for favorites and with authorId for the other types.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.setPullRefreshEnable(false);
                    listView.setPullLoadEnable(false);

                    LogUtil.logInfo(TAG, "click position is " + position);
                    if (position >= 0) {
                        // 获取被点击的条目
                        Object obj = adapter.getItem(position);
                        if (obj != null) {
                            Map<String,Object> map = (Map) obj;

                            int tipid = DisplayUtils.getInt(map,"tipid");
                            Bundle bundle = new Bundle();
                            bundle.putInt("tipid",tipid);
                            openActivityWithBundle(TipActivity.class, bundle);

                        }
                    }
                    listView.setPullRefreshEnable(true);
                    listView.setPullLoadEnable(true);
                }
            });
            // The delete button sends a single-message delete for this row's messageid. When the
            // server confirms, deleteSelected removes the row at selectedPosition, which is the
            // row whose button is visible.
            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.setPullRefreshEnable(false);
                    listView.setPullLoadEnable(false);
                    // Type 2 rows never send a delete request, even though the listener is
                    // attached to them.
                    if (messageType == 0 || messageType == 1)
                    {
                        if (position >= 0) {
                            // 获取被点击的条目
                            Object obj = adapter.getItem(position);
                            if (obj != null) {
                                Map<String,Object> map = (Map) obj;

                                int msgid = DisplayUtils.getInt(map,"messageid");
                                showDefaultProgress();
                                deleteMessage(msgid);
                            }
                        }
                    }
                    listView.setPullRefreshEnable(true);
                    listView.setPullLoadEnable(true);
                }
            });


            return view;
        }
    }

    /**
     * 0 means likes, 1 comments and 2 favorites, going by the titles set in onCreate. The value
     * comes from the "type" extra, and 3 or more closes the activity.
     */
    private int messageType = 0;
    /**
     * The next page to request. The callback sets it to 2 after a first-page response and adds one
     * after each later page.
     */
    private int pageIndex=1;
    private FavoriteAdapter adapter = null;
    /**
     * Row maps built from contentList. The same instance backs the adapter, so buildItems clears
     * and refills it rather than replacing it.
     */
    ArrayList items = null;

    private List placeholderList = new ArrayList();

    /**
     * Map keys shared by buildItems and the adapter. They line up index by index with itemViewIds,
     * so the key at index n fills the view at index n.
     */
    private String[] itemKeys = new String[]{
            "strItemAvatar", "strItemNickname","nItemType",
            "strItemTime", "strItemTxtContent", "strItemImgContent"
    };

    private int[] itemViewIds = new int[]{
            R.id.imgUserAvatar, R.id.strNickName, R.id.imgMsgType,
            R.id.strTime, R.id.strTpsMsg, R.id.imgTpsMsg
    };


    /**
     * -1 means no x position has been recorded for the current gesture.
     */
    private float mfStartX=-1;
    private float mfEndX=-1;
    /**
     * Index of the row showing its delete button, or -1 for none.
     */
    private int selectedPosition=-1;
    /**
     * Set by deleteAll so that the next delete confirmation clears the whole list instead of one
     * row.
     */
    private boolean bDelAll = false;

    private void createAdapter(ArrayList itemList) {
        adapter = new FavoriteAdapter(this,itemList,
                R.layout.mychilditem_tips, itemKeys, itemViewIds);
    }

    /**
     * Maps a message type to its icon resource. Any type other than 0, 1 or 2 yields -1.
     */
    protected int getTypeIcon(int type)
    {
        int icon = -1;

        switch(type) {
            case 0:
                icon = R.drawable.ico_msgcenter_liked;
                break;
            case 1:
                icon = R.drawable.ico_msgcenter_comment;
                break;
            case 2:
                icon = R.drawable.ico_msgcenter_favor;
                break;

        }

        return icon;
    }
    /**
     * Converts each Article in contentList into a row map holding avatar, nickname, type icon,
     * time, text, first image, ids and delflag.
     */
    private void buildItems()
    {
        //进行数据整理
        if (contentList == null || contentList.size() <= 0) {
            // An empty source clears items in place, so the adapter's reference stays valid.
            if (items != null)
                items.clear();
            return;
        }

        if (items == null)
        {
            items = new ArrayList();
        }
        items.clear();

        // 将内容模型转号为UI的字典
        for (int i = 0; i < contentList.size(); i++) {
            // Null entries are skipped and add no row.
            Article cm = (Article) contentList.get(i);
            if (cm == null)
                continue;

            final Map<String,Object> map = new HashMap<String,Object>();
            map.put(itemKeys[0],
                    cm.avatar);
            map.put(itemKeys[1], cm.nickname);
            // Every row gets the same icon, because the icon depends only on messageType.
            int iconSource = getTypeIcon(messageType);
            map.put(itemKeys[2], iconSource);
            // cm.time is in seconds and is scaled to milliseconds before formatting as "MM-dd
            // HH:mm"; for example, 12.5 becomes 12500 ms.
            String timeSpot = String.format(Locale.US,
                    "%s",
                    DateUtils.formatDateWith(new Date((long)(cm.time*1000.0)),
                            new SimpleDateFormat("MM-dd HH:mm",Locale.US))
            );
            LogUtil.logInfo(TAG, "cm.time is %f, sTimeSpot is %s", cm.time, timeSpot);
            map.put(itemKeys[3], timeSpot);
            // 处理ItemContent
            // 获取字符串内容
            String content = cm.content;

            if (content != null) {
                map.put(itemKeys[4], content);
            }

            // 处理ItemImage
            ArrayList<String> arrImgurl = null;

            // Favorites take their picture from imageUrl and other types from articleImage. Either
            // field may be a single String or an ArrayList, and only the first URL is stored under
            // key 5.
            if (messageType == 2) {
                if (cm.imageUrl == null) {
                    LogUtil.logInfo(TAG, "get imgurl null and txt content is "
                            + cm.content);
                } else {
                    LogUtil.logInfo(TAG, "cm.arrImgurl!=null " +
                            "and cm.arrImgurl is " + cm.imageUrl);
                    if (cm.imageUrl instanceof String) {
                        arrImgurl = new ArrayList<String>();
                        arrImgurl.add((String)cm.imageUrl);
                    }
                    else if (cm.imageUrl instanceof ArrayList) {
                        arrImgurl = (ArrayList<String>) cm.imageUrl;
                    }
                    if (arrImgurl.size() > 0) {
                        // 将默认图片显示在界面中
                        map.put(itemKeys[5], arrImgurl.get(0));
                    }
                }

            }
            else {
                if (cm.articleImage== null) {
                    LogUtil.logInfo(TAG, "get Articleimgurl null and txt content is "
                            + cm.content);
                } else {
                    LogUtil.logInfo(TAG, "cm.arrArticleImgurl!=null " +
                            "and cm.arrImgurl is " + cm.articleImage);
                    if (cm.articleImage instanceof String) {
                        arrImgurl = new ArrayList<String>();
                        arrImgurl.add((String) cm.articleImage);
                    }
                    else if (cm.articleImage instanceof ArrayList) {
                        arrImgurl = (ArrayList<String>) cm.articleImage;
                    }
                    if (arrImgurl.size() > 0) {
                        // 将默认图片显示在界面中
                        map.put(itemKeys[5], arrImgurl.get(0));
                    }
                }
            }

            // For favorites, tipid is the article id. For likes and comments, tipid is authorId
            // and messageid is the id used by the delete button. Only positive ids are stored.
            if (messageType==2)
            {
                if (cm.id > 0)
                    map.put("tipid", cm.id);
            }
            else {
                if (cm.authorId > 0)
                    map.put("tipid", cm.authorId);
                if (cm.id > 0)
                    map.put("messageid", cm.id);
            }

            // Restores delflag from selectedPosition so that a rebuild keeps the revealed delete
            // button on the same row.
            if (selectedPosition==i)
            {
                map.put("delflag",true);
            }
            else {
                map.put("delflag",false);
            }

            items.add(map);

        }
    }

    /**
     * Server-reported total from "totalcount". It drops by one for each single delete and is set
     * to 0 after a delete-all.
     */
    private int totalCount =0;

    /**
     * Runs on the UI thread after the server confirms a delete, and removes either every row or
     * the selected one.
     */
    private void deleteSelected()
    {
        if (bDelAll) {
            LogUtil.logInfo(TAG, "del all");
            items.clear();
            if (contentList != null)
                contentList.clear();
            totalCount = 0;
            // Drops the cached first page so that reopening this type does not replay deleted
            // rows.
            clearCachedValue(TAG+messageType);
            adapter.notifyDataSetChanged();
            // After a delete-all, the list is hidden and the nav delete button is hidden and
            // disabled.
            listView.setVisibility(View.GONE);
            navBar.setNavRightViewVisible(false);
            navBar.setNavRightClickable(false);
        }
        else
        {
            LogUtil.logInfo(TAG, "del single");
            // Removes the same index from both items and contentList, which depends on the two
            // lists being in the same order.
            items.remove(selectedPosition);
            if (contentList != null && selectedPosition < contentList.size())
                contentList.remove(selectedPosition);
            totalCount --;
            clearCachedValue(TAG+messageType);
            adapter.notifyDataSetChanged();
        }

        // Both flags are reset so the next delete starts from a clean selection.
        bDelAll=false;
        selectedPosition = -1;
        LogUtil.logInfo(TAG, "del is finished");
    }

    private boolean bLoading = false;

    /**
     * Requests the page at pageIndex for the current messageType, 15 rows per page, with the
     * answer going to callback.
     */
    private void requestPage() {
        // bLoading blocks overlapping page requests. It is cleared when a list response arrives
        // or a request fails.
        if (networkRequester==null || bLoading)
            return;

        bLoading=true;

        networkRequester.requestMyLikeOrComments(
                messageType,
                pageIndex,
                15, // 每页条数
                callback
        );
    }

    /**
     * Reads data.totalcount and data.contents and turns each content map into an Article. Because
     * the callback has already moved pageIndex to 2 before calling this for a first page, a
     * pageIndex of 2 or less means a first page or cached data, which replaces contentList. For
     * example, refresh sets pageIndex to 1, the response moves it to 2 and the list is replaced;
     * the next page's response moves it to 3 and the rows are appended.
     */
    private void parseResponse(Map response)
    {
        if (response != null) {

            LogUtil.logInfo(TAG, "map is " + response.toString());
            Map data = (Map) DisplayUtils.getValue(response,"data");
            if (data != null) {

                totalCount = DisplayUtils.getInt(data, "totalcount");

                if(pageIndex<=2 &&contentList!=null){
                    contentList.clear();
                }
                ArrayList<Map> contents = (ArrayList<Map>) DisplayUtils.getValue(data,
                        "contents");
                if (contents != null) {
                    for (Map map : contents) {
                        Article cm = new Article(map);

                        if (contentList == null)
                            contentList = new ArrayList<Object>();
                        contentList.add(cm);
                    }
                }

            }

        }

    }

    /**
     * Parses the cached first page for this type into contentList. It is not displayed until
     * refreshList runs, which happens in onResume.
     */
    private void loadCachedData()
    {
        Map response = getCachedMap(TAG+messageType);
        if (response!=null)
        {
            parseResponse(response);
        }
    }

    /**
     * Sends a delete with message id 0 and sets bDelAll, so the confirmation clears every row.
     */
    private void deleteAll()
    {
        bDelAll = true;
        deleteMessage(0);
    }

    private void deleteMessage(int msgId)
    {
        // The delete request carries the current user id from DeviceState together with the
        // message type and id.
        int user_id = DeviceState.getInstance().getUserId();
        if (networkRequester!=null)
            networkRequester.deleteMyLikeOrComments(messageType,msgId,user_id,callback);
    }


    /**
     * The single listener for page requests, deletes and image downloads; it sorts responses by
     * their URL.
     */
    private ResponseListener callback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result)
        {
            // Downloaded images are handed to createImageView together with their request URL.
            createImageView(request.url, result);
        }
        @Override
        public void onResponse(ServerRequest serverRequest, String result)
        {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object error)
        {
            // Clearing bLoading after a failure lets the next refresh or load-more send a request.
            bLoading = false;
            showErrorMessage(error);
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap result)
        {
            // Pull indicators are stopped for every response, whatever its endpoint.
            stopRefresh();
            stopLoadMore();
            // The three list endpoints (likes, comments and the favorites collection) share one
            // path: cache the first page, advance pageIndex, parse and redraw.
            if (request.url.startsWith(
                    ClingNetWorkService.mServerBaseUrl +
                            "social/praise/message")
                    ||
                    request.url.startsWith(
                            ClingNetWorkService.mServerBaseUrl +
                                    "social/comment/message")
                    ||
                    request.url.startsWith(
                            ClingNetWorkService.mServerBaseUrl +
                                    "social/content/collection/list")
            )
            {
                finishListLoading();

                // The raw first-page response is saved before parsing so loadCachedData can replay
                // it later.
                if (pageIndex<=1) { // 第一页，要缓冲
                    saveCache(TAG + messageType, result);
                    pageIndex = 2;
                }
                else
                    pageIndex++;

                parseResponse(result);
                refreshList();

                bLoading=false;

                return true;
            }
            else if (request.url.startsWith
                    (ClingNetWorkService.mServerBaseUrl +
                            "social/delete/praise/message") ||
                    request.url.startsWith
                            (ClingNetWorkService.mServerBaseUrl+
                                    "social/delete/comment/message")
            )
            {
                // The delete is applied on the UI thread because it changes the adapter's data and
                // the views, and the progress shown by the delete button is dismissed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleteSelected();
                        dismissProgressAsync();
                    }
                });

                return true;
            }
            else {
                // Responses from any other endpoint are consumed without action.
                return true;
            }
        }
    };


    /**
     * Rebuilds items and updates the list on the UI thread, so it can be called from the callback
     * or from lifecycle methods.
     */
    private void refreshList()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                buildItems();

                if (items != null && items.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    navBar.setNavRightViewVisible(true);
                    navBar.setNavRightClickable(true);
                    // The adapter is created once, on the first non-empty list, and bound to
                    // items; later rebuilds only notify it.
                    if (adapter==null) {
                        createAdapter(items);
                        listView.setAdapter(adapter);
                    }
                    else
                        adapter.notifyDataSetChanged();
                }
                else {
                    // When no rows remain, the nav delete button is hidden and disabled.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    navBar.setNavRightViewVisible(false);
                    navBar.setNavRightClickable(false);
                }
            }
        });


    }


    @Override
    protected void onContentLoaded(Map response) {

        LogUtil.logInfo(TAG, "map is " + response.toString());
        addContentFromResponse(response,contentList);
        refreshList();
    }

    @Override
    protected void onNavText2Clicked()
    {
        LogUtil.logInfo(TAG, "onNavRightBtnClicked");
        super.onNavText2Clicked();

        AlertDialog dialog = createAlertDialog(this,2,getString(R.string.txt_message_delete),
                getString(R.string.message_recover_delete_alert));

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        if (items != null) {
                            deleteAll();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // 取消
            }
        });
        dialog.show();

    }


    @Override
    protected void onItemClicked(int position)
    {

    }

    @Override
    protected void onLoadMore(boolean scrollMoreItem)
    {
        LogUtil.logInfo(TAG, "onLoadMoreItems is in");
        requestPage();
    }

    @Override
    protected void onRefresh()
    {
        LogUtil.logInfo(TAG, "onRefreshingView is in");
        pageIndex=1;
        requestPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the type extra, sets the title and the nav delete button for that type, then loads
        // the cached first page.
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        final Intent intent = this.getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                messageType = extras.getInt("type");
            }
        }

        // A type of 3 or more closes the activity.
        if (messageType >= 3)
            closeActivity();

        int titleID = 0;

        // Only likes and comments get the red delete text in the nav bar; favorites have it
        // disabled.
        switch (messageType) {
            case 0:
                titleID = R.string.txt_message_liked;
                navBar.setNavRightText(R.string.txt_message_delete);
                navBar.setNavRightTextEnable(true);
                navBar.setNavRightTextColor(getResources().
                        getColor(R.color.red));
                break;
            case 1:
                titleID = R.string.txt_message_comment;
                navBar.setNavRightText(R.string.txt_message_delete);
                navBar.setNavRightTextEnable(true);
                navBar.setNavRightTextColor(getResources().
                        getColor(R.color.red));
                break;
            case 2:
                titleID = R.string.txt_message_favor;
                navBar.setNavRightTextEnable(false);
                break;
        }
        navBar.setNavTitle(titleID);
        // The last-update tag is kept per type, so each list tracks its own refresh time.
        listView.setLastUpdateTag(TAG+messageType);
        // The drag listener returns false, so the list takes no part in drag-and-drop.
        listView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });
        loadCachedData();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Returns false, so flings are not consumed here.
        return false;
    }

    @Override
    protected void onResume() {
        // Redraws from whatever is already in contentList, cached or loaded, before possibly
        // requesting a fresh page.
        super.onResume();
        refreshList();
        // A page is requested when nothing is loaded, when the loaded count has not passed
        // totalCount, or when DisplayUtils.needsRefresh() says so.
        if (contentList==null || contentList.size()<=totalCount || DisplayUtils.needsRefresh())
            requestPage();

    }

}
