/*
 * Shows the emergency contacts stored in the local database as a list, or an empty placeholder
 * when there are none, and turns row taps into server requests. onNetworkReady fills the list from
 * the database and asks the server for contact info. The reply to that "get" request calls
 * updateEmptyState, which recounts the stored contacts and switches between the placeholder and
 * the list; the list path rebuilds the adapter data through refreshList. Replies to "set" and
 * "remove" requests issue another "get", so each change ends with the screen being checked again.
 * Each row's switch and buttons carry their ContactInfo as a view tag, which the click handlers
 * read back.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.adapter.BaseSectionAdapter;
import app.model2.ContactInfo;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HealthContactActivity extends ClingFinalBaseActivity {
    private String tag = HealthContactActivity.class.getSimpleName();
    private RelativeLayout emptyContainer;
    /**
     * Written only on the UI thread inside updateEmptyState, from the stored contact count.
     */
    private boolean hasContacts = false;

    /**
     * Called on resume and after each "get" reply; it is posted to the UI thread because replies
     * may arrive off it, and it decides which view to show.
     */
    private void updateEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                if (databaseHelper.countContacts() > 0) {
                    hasContacts = true;
                } else {
                    hasContacts = false;
                }
                setEmptyViewVisible(!hasContacts);
            }
        });
    }

    /**
     * Wraps all stored contacts in one map under "contacts", inside a one-element list, so the
     * adapter gets a single section holding every contact. It returns null rather than an empty
     * list when there are none.
     */
    private ArrayList buildContactList() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        ArrayList contacts = databaseHelper.getContacts();
        ArrayList list = null;
        if ((contacts != null) && (contacts.size() > 0)) {
             list = new ArrayList();
            Map map = new HashMap();
            map.put("contacts",contacts);
            list.add(map);
         }
        return list;
    }

    /**
     * Created on the first non-empty refresh and reused afterwards, so the list view's adapter is
     * set only once.
     */
    private ContactListAdapter contactAdapter = null;
    private void refreshList() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList list = buildContactList();
                // With no stored contacts the adapter keeps its previous data; the placeholder
                // hides the list in that case.
                if ((list != null) && (list.size() > 0)) {
                    if (contactAdapter == null) {
                        contactAdapter = new ContactListAdapter(HealthContactActivity.this, list);
                        listView.setAdapter(contactAdapter);
                    } else {
                        contactAdapter.updateData(list);
                    }
                }
            }
        });

    }

    /**
     * Turns each ContactInfo from the section data into one row with avatar, text fields, an
     * on/off switch and edit/delete icons.
     */
    private class ContactListAdapter extends BaseSectionAdapter {

        public ContactListAdapter(Context context, List<Map<String,Object>> data) {
            super(context, data);
        }

        @Override
        public View getView(int groupPosition, View convertView, ViewGroup parent) {
            // A holder is created only for a newly inflated row and kept in its tag, so recycled
            // rows reuse their looked-up child views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_emergency_info_contact, null);
                ContactListAdapter.ContactViewHolder contactViewHolder = new ContactListAdapter.ContactViewHolder(convertView);
                convertView.setTag(contactViewHolder);
            }
            Object object = getItem(groupPosition);
            if (object != null) {
                // The item from getItem is cast straight to ContactInfo, so the section data must
                // hold ContactInfo objects.
                ContactInfo contactInfo = (ContactInfo)object;
                ContactListAdapter.ContactViewHolder contactViewHolder = (ContactListAdapter.ContactViewHolder) convertView.getTag();
                if (contactViewHolder != null) {
                    contactViewHolder.bind(contactInfo);
                }
            }
            return convertView;
        }
        private class ContactViewHolder {
            public RecyclingImageView avatarView;
            public TextView nameText;
            public TextView phoneText;
            public TextView relationText;
            public Switch enableSwitch;
            public ImageView editButton;
            public ImageView deleteButton;
            public ContactViewHolder(View v) {
                avatarView = (RecyclingImageView) v.findViewById(R.id.avatarIcon);
                nameText = (TextView) v.findViewById(R.id.nameText);
                phoneText = (TextView) v.findViewById(R.id.phoneText);
                relationText = (TextView) v.findViewById(R.id.relationText);
                enableSwitch = (Switch) v.findViewById(R.id.enableSwitch);
                editButton = (ImageView) v.findViewById(R.id.editButton);
                deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
            }
            /**
             * Tags the switch and both icons with the contact, so onEditContactClick,
             * onDeleteContactClick and onSwitchEnableClicked know which contact a tap belongs to.
             */
            public void bind(ContactInfo contactInfo) {
                //request and display the bitmap
                loadAvatar(avatarView, contactInfo.avatar);

                nameText.setText(contactInfo.name);
                phoneText.setText(contactInfo.number);
                relationText.setText(contactInfo.comment);
                enableSwitch.setChecked(contactInfo.onOff);

                editButton.setTag(contactInfo);
                deleteButton.setTag(contactInfo);
                enableSwitch.setTag(contactInfo);
            }
        }
    }
    /**
     * True shows the placeholder, makes the navigation bar transparent and hides its add button.
     * False restores them and reloads the list from the database.
     */
    private void setEmptyViewVisible(boolean v) {
        if (v) {
            View emptyView = LayoutInflater.from(this).inflate(R.layout.view_emergency_info_contact_empty, null);
            emptyContainer.addView(emptyView);
            navBar.setNavBgAlpha(0);
            listView.setVisibility(View.GONE);
            navBar.setNavRightViewVisible(false);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            navBar.setNavBgAlpha(1);
            navBar.setNavRightViewVisible(true);
            listView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            refreshList();
        }
    }
    /**
     * One listener for all of this screen's requests; replies are told apart by the prefix of the
     * request URL.
     */
    private ResponseListener requestCallback = new ResponseListener(){
        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest serverRequest, String s) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {
            LogUtil.logInfo(tag, "request.mRequestUrl is " + request.url);
            createImageView(request.url,result);
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {

            // A "get" reply means the server contact data has been handled, so the progress
            // indicator is closed and the view choice is made again.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/get")) {
                dismissProgressAsync();
                updateEmptyState();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/set")) {
                //update finished, refresh the data
                if (networkRequester == null) {
                    return true;
                }
                // A successful "set" is followed by a fresh "get", whose reply then updates the
                // screen.
                networkRequester.requestContactInfo(HealthContactActivity.this.requestCallback);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/remove")) {
                //update finished, refresh the data
                if (networkRequester == null) {
                    return true;
                }
                networkRequester.requestContactInfo(HealthContactActivity.this.requestCallback);
            }
            return true;
        }
        @Override
        public void onNetworkFailed(ServerRequest request, Object result) {
            dismissProgressAsync();
            showErrorMessage(result);
        }
    };
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.emergencyContactNavBar);
    }
    /**
     * Add button: at most four contacts are allowed. With 3 stored the editor opens for a new
     * contact; with 4 a toast is shown instead.
     */
    @Override
    protected void onNavText2Clicked() {
        //open HealthContactEditActivity
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        if (databaseHelper.countContacts() < 4) {
            openActivity(HealthContactEditActivity.class);
        } else {
            showToast(R.string.ID_ALREADY_4_PEOPLE_LEFT);
        }
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.emergencyContactList);
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * Shows the locally stored contacts first, then asks the server for fresh data behind a
     * progress indicator.
     */
    @Override
    protected void onNetworkReady() {
        refreshList();
        if (networkRequester != null) {
            showDefaultProgress();
            networkRequester.requestContactInfo(HealthContactActivity.this.requestCallback);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_health_contact);
    }

    public void onBtnCreateClicked(View view) {
        openActivity(HealthContactEditActivity.class);
    }

    /**
     * Relies on navBar and listView having been set by initNavBar and initListView before this
     * point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navBar.setNavTitle(R.string.ID_EMERGENCY_CONTACTS);
        navBar.setNavRightImage(R.drawable.btn_bluecircle_add);
        navBar.setNavRightImageSize(DisplayUtils.dpToPx(25.0F),DisplayUtils.dpToPx(25.0F));
        navBar.offsetNavRightView(DisplayUtils.dpToPx(15.0F));

        emptyContainer = (RelativeLayout)findViewById(R.id.emptyContainer);
        // Pull-to-load and pull-to-refresh are both turned off, so onRefresh is never needed here.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
    }

    /**
     * Only contacts whose id passes isIdValid can be removed, and only after the user confirms in
     * the dialog.
     */
    public void onDeleteContactClick(View view) {
        Object v = view.getTag();
        if (v != null) {
            final ContactInfo contactInfo = (ContactInfo)v;
            if (contactInfo.isIdValid() == true) {
                if (networkRequester != null) {
                    //show a dialog
                    AlertDialog mDialog = createAlertDialog(this,2, getString(R.string.REMOVE_CONTACT_TITLE),getString(R.string.REMOVE_CONTACT_INFO));
                    mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The progress indicator is shown only when removeContactInfo
                                    // reports true; the "remove" reply later starts a new "get".
                                    if (networkRequester.removeContactInfo(contactInfo.id, HealthContactActivity.this.requestCallback) == true) {
                                        showDefaultProgress();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    mDialog.show();
                }
            }
        }
    }

    /**
     * Passes the contact id as "contactid", which the editor reads to load that contact instead of
     * creating a new one.
     */
    public void onEditContactClick(View view) {
        Object v = view.getTag();
        if (v != null) {
            ContactInfo contactInfo = (ContactInfo)v;
            if (contactInfo.isIdValid() == true) {
                Bundle bundle = new Bundle();
                bundle.putInt("contactid", contactInfo.id);
                openActivityWithBundle(HealthContactEditActivity.class, bundle);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after the editor closes, so added or
        // removed contacts change the view.
        updateEmptyState();
    }
    public void onSwitchEnableClicked(View view) {
        Object v = view.getTag();
        if (v != null) {
            ContactInfo contactInfo = (ContactInfo)v;
            if (contactInfo.isIdValid() == true) {
                Switch sw = (Switch)view;
                // The new switch state is written into the tagged ContactInfo before it is sent
                // with updateSosContact.
                contactInfo.onOff = sw.isChecked();
                if (networkRequester != null) {
                    if (networkRequester.updateSosContact(contactInfo, HealthContactActivity.this.requestCallback) == true) {
                        showDefaultProgress();
                    }
                }
            }
        }
    }
}
