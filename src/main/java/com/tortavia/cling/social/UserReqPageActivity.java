/*
 * Shows one person, passed in through the launching intent as a FriendModel, and offers actions
 * that depend on a numeric state. onCreate reads the extra into personInfo and requestState, binds
 * the views, then calls refreshUi. refreshUi sets the title and profile fields, picks which
 * layouts are visible for the state, and attaches click and switch listeners. Clicks and switch
 * changes send friend requests through networkRequester. Their replies come back through
 * requestCallback, which closes the screen after pass, add and del calls. editMode is shared by
 * the click handler and the back key, so a second press of the primary button sends an add request
 * instead of opening the edit layout again.
 */
package com.tortavia.cling.social;

import app.model.FriendModel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.homepage.medicine.MedecineHistoryActivity;
import com.tortavia.cling.social.userhome.FriendHealthInfoActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;
import resources.ResourceIds;

public class UserReqPageActivity extends ClingFinalBaseActivity {
    private static final String TAG = "UserReqPageActivity";
    private RelativeLayout mainLayout;
    private RelativeLayout editLayout;

    private RecyclingImageView avatarView;
    private ImageView genderIcon;
    private TextView nameText;
    private TextView countText;
    private TextView levelText;
    private RelativeLayout levelLayout;
    private TextView descText;
    private TextView dateText;
    private RelativeLayout buttonLayout;
    private TextView remarkText;
    private RelativeLayout switchLayout;
    private LinearLayout acceptLayout;

    private TextView healthInfoText;
    private TextView actionButton;
    private TextView primaryButton;
    private EditText messageInput;

    private ClingSwitchButton healthShareSwitch;
    private ClingSwitchButton medicineShareSwitch;
    private RelativeLayout healthInfoLayout;
    private RelativeLayout medicineHistoryLayout;

    /**
     * Set once in loadPersonInfo. The values 2, -1 and 3 share one layout and 1 has its own; every
     * other value, including the default 0, gets the layout with the two request buttons.
     */
    private int requestState = 0;
    /**
     * Filled from the intent extra. The switch listener writes openHealth and openPill back into
     * it, so each open call sends both current flags.
     */
    private FriendModel personInfo = null;
    /**
     * Turned on by the primary button in states 2, -1 and 3, and turned off only by the back key.
     */
    private boolean editMode = false;

    /**
     * Example: status 3 with requestStatus 0 gives 3. Status 2 with requestStatus 0 gives 0,
     * because 2 is not one of the overriding statuses, so requestStatus is used.
     */
    private void loadPersonInfo() {
        // The extras bundle is read without a null check; if the extra is not a FriendModel,
        // personInfo stays null and requestState stays 0.
        if (getIntent().getExtras().get("personinfo") instanceof FriendModel) {
            personInfo = (FriendModel) getIntent().getExtras().get("personinfo");
            LogUtil.logInfo(TAG, "getUserInfo is " + personInfo.toString());
            requestState = personInfo.status;
            // Status 1, -1 and 3 take precedence over the request status
            if (requestState != 1 && requestState != -1 && requestState != 3) {
                requestState = personInfo.requestStatus;
            }
        }
    }

    /**
     * findViewById searches the current content layout, so this must run after the layout is set.
     * Field names do not match the ids. The click handler switches on the ids, so healthInfoText
     * acts on the accept id and actionButton on the ignore id.
     */
    private void bindViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.id_friend_title_layout);
        editLayout = (RelativeLayout) findViewById(R.id.id_firend_top_be_add_layout);

        avatarView = (RecyclingImageView) findViewById(R.id.id_mine_portrait);
        genderIcon = (ImageView)findViewById(R.id.id_mine_sex_icon);
        nameText = (TextView) findViewById(R.id.id_person_info_name);
        countText = (TextView) findViewById(R.id.id_person_info_count);
        levelText = (TextView) findViewById(R.id.id_person_info_level_text);
        levelLayout = (RelativeLayout) findViewById(R.id.id_person_info_level_layout);
        descText = (TextView) findViewById(R.id.id_person_info_desc);
        dateText = (TextView) findViewById(R.id.id_person_info_date);
        buttonLayout = (RelativeLayout)findViewById(R.id.id_firend_top_tobe_add_center_space);
        remarkText = (TextView)findViewById(R.id.id_firend_top_tobe_add_text);
        switchLayout = (RelativeLayout)findViewById(R.id.id_mine_portrait_swich_layout);
        acceptLayout = (LinearLayout) findViewById(R.id.id_firend_top_tobe_add_accept_layout);


        healthInfoText = (TextView) findViewById(R.id.id_firend_top_tobe_add_accept_text);
        actionButton = (TextView) findViewById(R.id.id_firend_top_tobe_add_ignore_text);
        primaryButton = (TextView) findViewById(R.id.id_firend_top_tobe_add_butt_text);
        messageInput = (EditText) findViewById(R.id.id_firend_top_be_add_input);

        healthShareSwitch= (ClingSwitchButton) findViewById(R.id.detail_setting_user_section_def_swich);
        medicineShareSwitch= (ClingSwitchButton) findViewById(R.id.medicine_setting_user_section_alarm_swich);
        healthInfoLayout = (RelativeLayout) findViewById(R.id.id_firend_top_tobe_add_add_layout);
        medicineHistoryLayout = (RelativeLayout) findViewById(R.id.id_firend_top_tobe_add_cancel_layout);
    }

    /**
     * Runs from onCreate and again when the back key leaves edit mode. Rerunning it restores the
     * nickname title that showEditMode replaced. It also shows mainLayout again and replaces the
     * earlier listeners, because setOnClickListener keeps only the last one.
     */
    private void refreshUi() {
        navBar.setNavTitle(personInfo.nickname);
        bindProfile();
        updateVisibility();
        bindActions();
    }

    private void bindProfile() {
        // The avatar load uses requestCallback, whose onFileDownloadResponse hands the downloaded
        // result to createImageView.
        loadImageCached(avatarView, personInfo.avatar, requestCallback, true, true);
        // A gender above 0 gets the male icon; 0 or any negative value gets the other one.
        genderIcon.setImageDrawable(personInfo.gender > 0 ? getResources().getDrawable(R.drawable.male_icon) : getResources().getDrawable(R.drawable.femail_icon));

        // The location goes into nameText while the nickname goes to the title. A null location
        // leaves the text from the layout in place.
        if (personInfo.location != null){
            nameText.setText(personInfo.location);
        }

        // The age is computed from birthDate and shown in countText.
        int age = DateUtils.getAge(personInfo.birthDate);
        countText.setText(String.valueOf(age));

        levelText.setText("Lv." + personInfo.level);
        // Draws the star row into levelLayout from level; the arguments 0 and 8 are passed
        // unchanged.
        ClingCommonUtil.drawStarRating(this, personInfo.level, levelLayout, 0, 8);
        descText.setText(personInfo.signature);
    }

    /**
     * The state groups here must match those in bindActions and clickListener. States 2, -1 and 3
     * and state 1 both show the primary button and the date and differ only in switchLayout. Every
     * other state shows acceptLayout and buttonLayout instead.
     */
    private void updateVisibility() {
        mainLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
        if (requestState == 2 || requestState == -1 || requestState == 3) {
            acceptLayout.setVisibility(View.GONE);
            primaryButton.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            switchLayout.setVisibility(View.GONE);
        } else if (requestState == 1) {
            acceptLayout.setVisibility(View.GONE);
            primaryButton.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            switchLayout.setVisibility(View.VISIBLE);
        } else {
            acceptLayout.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            switchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills in text and attaches listeners only for the views made visible for the current state.
     */
    private void bindActions() {
        String dateStr;
        if (requestState == 2 || requestState == -1 || requestState == 3) {
            // Locale.US keeps the yyyy/MM/dd digits and separators independent of the device
            // locale. The result is then inserted into the sign-in time format string.
            dateStr = DateUtils.formatSeconds(personInfo.signupTime, new SimpleDateFormat("yyyy/MM/dd", Locale.US));
            dateStr = String.format(baseContext.getString(R.string.social_user_head_view_profile_label_sign_in_time), dateStr);

            dateText.setText("" + dateStr);
            // In these states a press is handled in clickListener by opening the edit layout, not
            // by sending a request.
            primaryButton.setText(R.string.setting_delete_address);
            primaryButton.setBackgroundColor(getResources().getColor(R.color.color_red));
            primaryButton.setOnClickListener(clickListener);
        } else if (requestState != 1) {
            // For the request states, the verify text is shown in remarkText. The two TextViews
            // send a pass call with 1 for the accept id and 2 for the ignore id.
            remarkText.setText(personInfo.verify);
            healthInfoText.setOnClickListener(clickListener);
            actionButton.setOnClickListener(clickListener);
        } else {
            dateStr = DateUtils.formatSeconds(personInfo.signupTime, new SimpleDateFormat("yyyy/MM/dd", Locale.US));
            dateStr = String.format(baseContext.getString(R.string.social_user_head_view_profile_label_sign_in_time), dateStr);

            dateText.setText("" + dateStr);

            // The switches start from the model's current openHealth and openPill flags.
            healthShareSwitch.setSwitchState(personInfo.openHealth);
            medicineShareSwitch.setSwitchState(personInfo.openPill);
            healthShareSwitch.setOnChangeListener(switchListener);
            medicineShareSwitch.setOnChangeListener(switchListener);

            // The health and pill flags only control visibility. Listeners are attached to both
            // layouts anyway, but a view that is GONE receives no clicks.
            if (personInfo.health){
                healthInfoLayout.setVisibility(View.VISIBLE);
            } else {
                healthInfoLayout.setVisibility(View.GONE);
            }

            if (personInfo.pill){
                medicineHistoryLayout.setVisibility(View.VISIBLE);
            } else {
                medicineHistoryLayout.setVisibility(View.GONE);
            }

            healthInfoLayout.setOnClickListener(clickListener);
            medicineHistoryLayout.setOnClickListener(clickListener);

            primaryButton.setText(R.string.social_detail_delete_friend);
            primaryButton.setBackgroundColor(getResources().getColor(R.color.color_blue));
            primaryButton.setOnClickListener(clickListener);
        }
    }

    /**
     * One listener serves every clickable view and dispatches on the view id. Any network call is
     * skipped silently when networkRequester is null.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_firend_top_tobe_add_accept_text:
                    if (networkRequester != null) {
                        networkRequester.passClingFriend(personInfo.userId, 1, requestCallback);
                    }
                    break;
                case R.id.id_firend_top_tobe_add_ignore_text:
                    if (networkRequester != null) {
                        networkRequester.passClingFriend(personInfo.userId, 2, requestCallback);
                    }
                    break;
                // Both detail screens get the same "userid" extra; only the target activity
                // differs.
                case R.id.id_firend_top_tobe_add_add_layout:
                    Bundle bundle = new Bundle();
                    bundle.putInt("userid", personInfo.userId);
                    openActivityWithBundle(FriendHealthInfoActivity.class, bundle);
                    break;
                case R.id.id_firend_top_tobe_add_cancel_layout:
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("userid", personInfo.userId);
                    openActivityWithBundle(MedecineHistoryActivity.class, bundle1);
                    break;
                case R.id.id_firend_top_tobe_add_butt_text:
                    // editMode is checked before requestState. In states 2, -1 and 3, the first
                    // press opens the edit layout and the second sends addClingFriend with the
                    // typed message and an empty third argument. In state 1 a press sends
                    // delClingFriend, and in any other state the button is hidden.
                    if (editMode) {
                        String message = messageInput.getText().toString();
                        if (networkRequester != null) {
                            networkRequester.addClingFriend(personInfo.userId, message, "", requestCallback);
                        }
                    } else if (requestState == 2 || requestState == -1 || requestState == 3) {
                        editMode = true;
                        showEditMode();
                    } else if (requestState == 1) {
                        if (networkRequester != null) {
                            networkRequester.delClingFriend(personInfo.userId, requestCallback);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Updates the flag matching the switch id, then sends both flags as 1 or 0. Example: with
     * health on and pill off, turning pill on sends 1 and 1.
     */
    private ClingSwitchButton.SwitchChangeListener switchListener = new ClingSwitchButton.SwitchChangeListener() {
        @Override
        public void onSwitchChanged(ClingSwitchButton switchButton, boolean isOpen) {

            switch (switchButton.getId()) {
                case R.id.detail_setting_user_section_def_swich:
                    personInfo.openHealth = isOpen;
                    break;
                case R.id.medicine_setting_user_section_alarm_swich:
                    personInfo.openPill = isOpen;
                    break;
                default:
                    break;
            }
            if (networkRequester != null) {
                networkRequester.openClingFriend(personInfo.userId, personInfo.openHealth?1:0,personInfo.openPill?1:0,requestCallback);
            }
        }
    };

    /**
     * Shared by the avatar download and every friend request; onResponse tells replies apart by
     * URL prefix.
     */
    private ResponseListener requestCallback = new ResponseListener() {

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object objectTag) {
            createImageView(request.url, objectTag);
        }

        @Override
        public void onResponse(ServerRequest request, String response) {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // Each branch tests the reply URL against the server base URL plus a path. The four
            // paths differ, so the order of the tests does not matter.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/pass")) {
                LogUtil.logInfo(TAG, "ClingResonse friend/pass map is " + map.toString());
                // The close is posted with runOnUiThread so that it runs on the UI thread,
                // whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelAndExit();
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/add")) {
                LogUtil.logInfo(TAG, "ClingResonse friend/add map is " + map.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelAndExit();
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/del")) {
                LogUtil.logInfo(TAG, "ClingResonse friend/del map is " + map.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelAndExit();
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/open")) {
                LogUtil.logInfo(TAG, "ClingResonse friend/open map is " + map.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else {
                return false;
            }
            // Every path through this method returns false, whether or not the URL matched.
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
            // Only failures of the pass call are handled. Of those, only a map response whose
            // status_code is "6032" shows error_msg and closes the screen; everything else falls
            // through with no action here.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/pass")) {
                if (response != null && response instanceof Map) {
                    Map map = (Map) response;
                    String code = DisplayUtils.getStringValue(map, "status_code");
                    if ("6032".equals(code)) {
                        final String msg = DisplayUtils.getStringValue(map, "error_msg");
                        showToast(msg);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelAndExit();
                            }
                        });
                    }
                }
            }
        }

    };

    /**
     * Hides the profile layout and shows editLayout, which holds messageInput. It also relabels
     * the primary button and the title. refreshUi undoes this when the back key is pressed.
     */
    private void showEditMode() {
        mainLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);
        primaryButton.setText(getString(R.string.done_tag));
        navBar.setNavTitle(getString(R.string.social_detail_send_friend_request));
    }

    @Override
    protected void handleBackKey() {
        // In edit mode, back returns to the profile view instead of closing. It clears editMode so
        // the next primary press opens the edit layout again rather than sending.
        if (editMode) {
            editMode = false;
            refreshUi();
            navBar.setNavLeftClickable(true);
        } else {
            cancelAndExit();
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.id_person_info_main_view);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_userreq_page);
    }

    /**
     * The order matters: loadPersonInfo and bindViews must fill personInfo, requestState and the
     * view fields before refreshUi reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        loadPersonInfo();
        bindViews();
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
