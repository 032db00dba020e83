/*
 * Shows the current user's featureme friends list as table rows and lets the user send a featureme
 * request. onCreate draws the cached list at once, and onNetworkReady requests the list ordered
 * "newest". The shared featuremeCallback caches and redraws on list responses, and after a
 * featureme response it requests the list again. The button opens a confirm dialog whose confirm
 * action sends the request, and the dialog field keeps only one dialog open.
 */
package com.tortavia.cling.social.plusyou;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

public class FeaturemeActivity extends ClingFinalBaseActivity {
    private static final String TAG = FeaturemeActivity.class.getSimpleName();
    private TableLayout friendsTable = null;
    private RelativeLayout featuremeButton = null;
    /**
     * Read once when the activity is constructed; its status field is the id sent with both the
     * featureme and the list requests.
     */
    private final UserProfile currentUser = DeviceState.getInstance().getSharedHelper();
    /**
     * Dismisses and forgets the dialog before sending, so the button can open a new dialog later.
     */
    private OnClickListener confirmListener = new OnClickListener() {
        public void onClick(View v) {
            if (FeaturemeActivity.this.dialog != null) {
                FeaturemeActivity.this.dialog.dismiss();
                FeaturemeActivity.this.dialog = null;
            }
            FeaturemeActivity.this.networkRequester.requestFeatureMe(FeaturemeActivity.this.currentUser.status, FeaturemeActivity.this.featuremeCallback);
        }
    };
    private OnClickListener cancelListener = new OnClickListener() {
        public void onClick(View v) {
            if (FeaturemeActivity.this.dialog != null) {
                FeaturemeActivity.this.dialog.dismiss();
                FeaturemeActivity.this.dialog = null;
            }
        }
    };
    /**
     * Non-null only while a dialog is shown; showDialogListener checks it so repeated taps do not
     * stack dialogs.
     */
    private AlertDialog dialog = null;
    private OnClickListener showDialogListener = new OnClickListener() {
        public void onClick(View v) {
            if (FeaturemeActivity.this.dialog == null) {
                FeaturemeActivity.this.dialog = FeaturemeActivity.this.showTipsDialog(0, 2131824433, 2131823949, 2131822519, 2131822438, null, FeaturemeActivity.this.confirmListener, FeaturemeActivity.this.cancelListener);
            }
        }
    };
    /**
     * Handles avatar downloads, list responses and featureme responses, routed by URL prefix.
     */
    protected ResponseListener featuremeCallback = new ResponseListener() {
        public void onFileDownloadResponse(ServerRequest request, Object imgInst) {
            FeaturemeActivity.this.createImageView(request.url, imgInst);
        }

        public void onResponse(ServerRequest request, String response) {
        }

        public boolean onResponse(ServerRequest request, HashMap map) {
            // "user/featureme/get" also starts with "user/featureme", so the longer prefix must be
            // tested first; otherwise every list response would trigger another list request.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/featureme/get")) {
                LogUtil.logInfo(FeaturemeActivity.TAG, "featureme friends map is " + map.toString());
                FeaturemeActivity.this.finishListLoading();
                FeaturemeActivity.this.cacheFeaturemeList(map);
                FeaturemeActivity.this.showFeaturemeList(map);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/featureme")) {
                LogUtil.logInfo(FeaturemeActivity.TAG, "featureme is " + map.toString());
                // Reloads the list so the result of the featureme request shows up.
                FeaturemeActivity.this.networkRequester.requestFeatureMeFriendsList(FeaturemeActivity.this.currentUser.status, "newest", FeaturemeActivity.this.featuremeCallback);
            }
            return false;
        }

        // Failures only show the error; the list already on screen stays.
        public void onNetworkFailed(ServerRequest request, Object errormsg) {
            FeaturemeActivity.this.showErrorMessage(errormsg);
        }

        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }
    };

    private void cacheFeaturemeList(Map featurelist) {
        if (featurelist != null) {
            saveCache(TAG + "_FeaturemeList", featurelist);
        }
    }

    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(2131304099);
    }

    /**
     * On the UI thread, a null response does nothing and an empty "data" list leaves the table as
     * it is. Each entry becomes an inflated row with avatar, gender icon (gender 1 gets one
     * drawable), nickname, optional signature and a star rating from "level2".
     */
    private void showFeaturemeList(final Map response) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (response != null) {
                    ArrayList arrlistPerson = DisplayUtils.getList(response, "data");
                    LogUtil.logInfo(FeaturemeActivity.TAG, "arrlistPerson.toString() is " + arrlistPerson.size());
                    if (arrlistPerson.size() > 0) {
                        FeaturemeActivity.this.friendsTable.removeAllViews();
                        Iterator it = arrlistPerson.iterator();
                        while (it.hasNext()) {
                            Map friend = (Map) it.next();
                            View view = LayoutInflater.from(FeaturemeActivity.this).inflate(2131493468, null);
                            RecyclingImageView ivFriendAvatar = (RecyclingImageView) view.findViewById(2131297934);
                            ImageView ivFriendGender = (ImageView) view.findViewById(2131297935);
                            TextView tvFriendNickname = (TextView) view.findViewById(2131301694);
                            TextView tvFriendSignature = (TextView) view.findViewById(2131301695);
                            RelativeLayout stars = (RelativeLayout) view.findViewById(2131299126);
                            String avatar = (String) friend.get("avatar");
                            FeaturemeActivity.this.loadImageCached(ivFriendAvatar, avatar, FeaturemeActivity.this.featuremeCallback, true, true);
                            ivFriendGender.setBackgroundResource(DisplayUtils.getInt(friend, "gender").intValue() == 1 ? 2131231754 : 2131231752);
                            tvFriendNickname.setText((String) friend.get("nickname"));
                            String signature = (String) friend.get("signature");
                            // Null and empty signatures leave the row's signature text as
                            // inflated.
                            if (signature != null && !signature.equals("")) {
                                tvFriendSignature.setText(signature);
                            }
                            int climberLevel = DisplayUtils.getInt(friend, "level2").intValue();
                            ClingCommonUtil.drawStarRating(FeaturemeActivity.this, climberLevel, stars, 12, 8);
                            // Captured per row so each row's click opens its own user's homepage.
                            final int userId = DisplayUtils.getInt(friend, "userid").intValue();
                            view.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    Bundle extras = new Bundle();
                                    extras.putInt("userid", userId);
                                    FeaturemeActivity.this.openActivityWithBundle(UserHomepageNewV2Activity.class, extras);
                                }
                            });
                            FeaturemeActivity.this.friendsTable.addView(view);
                        }
                    }
                }
            }
        });
    }

    protected void onRefresh() {
    }

    /**
     * Loads the list once the network is ready; nothing is sent while networkRequester is null.
     */
    protected void onNetworkReady() {
        if (this.networkRequester != null) {
            this.networkRequester.requestFeatureMeFriendsList(this.currentUser.status, "newest", this.featuremeCallback);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        this.navBar.setNavTitle(2131824388);
        this.friendsTable = (TableLayout) findViewById(2131299125);
        this.featuremeButton = (RelativeLayout) findViewById(2131299124);
        this.featuremeButton.setOnClickListener(this.showDialogListener);
        // Draws the cached list before any network reply, so the table is not empty while the
        // request runs.
        showFeaturemeList(getCachedMap(TAG + "_FeaturemeList"));
    }

    protected void setActivityContentLayout() {
        setContentView(2131493021);
    }
}
