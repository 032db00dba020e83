/*
 * Shows and edits one of three lists of medicine contacts: pharmacies, guardians or doctors,
 * picked by healthCareType (0, 1 or 2) from the launching intent. Rows are always read from a
 * local table into itemList. onCreate shows what that table already holds, and onResume asks the
 * server for a fresh list. The shared responseCallback handles every reply. A list reply rewrites
 * the matching table and rebuilds itemList. A delete reply, sent after the user swipes a row and
 * confirms, starts a new list fetch. isRefreshing blocks touches on the list while itemList is
 * being cleared and refilled.
 */
package com.tortavia.cling.homepage.medicine;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.gps.db.MedicineDoctorTable;
import app.gps.db.MedicineGuardianTable;
import app.gps.db.MedicinePharmacyTable;
import app.model2.HealthCareModel;
import app.net.ResponseListener;
import app.net.ServerRequest;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.WrapContentLinearLayoutManager;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Each list type follows the same path: fetchFromWeb sends the request, responseCallback matches
 * the reply by URL, a parse method rewrites the table, and then loadItems and refreshAdapter
 * update the screen.
 */
public class MedecineHealthCareActivity extends ClingFinalBaseActivity {
    private SwipeRecyclerView recyclerView;
    private ImageListAdapter adapter;
    /**
     * Selects the list: 0 is pharmacies, 1 is guardians/contacts and 2 is doctors. Every switch in
     * the class relies on this mapping, and readTypeFromIntent leaves it at 0 when the intent has
     * no extras.
     */
    private int healthCareType = 0;
    private TextView addButton;
    private int selectedPosition = -1;
    /**
     * The row and server id of the pending delete. Both are set in deleteItem and reset to -1 by
     * each refreshAdapter run.
     */
    private int deletePosition = -1;
    private int deleteId;
    /**
     * Raw list of HealthCareModel rows that the adapter is built from. loadItems clears and
     * refills this same object and never replaces it.
     */
    private ArrayList itemList = new ArrayList();
    /**
     * Read once, when the activity object is constructed; every fetch and delete request uses this
     * value.
     */
    private int userId = DeviceState.getInstance().getProfile().userid;
    /**
     * Set by loadItems before it clears the list, and cleared only in the branch of refreshAdapter
     * that finds an existing adapter.
     */
    private boolean isRefreshing = false;
    private static final String TAG = MedecineHealthCareActivity.class.getSimpleName();

    /**
     * Gives every row one right-side swipe item that is as tall as the row, 80dp wide, with white
     * text on the warning colour.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            int width = getResources().getDimensionPixelSize(R.dimen.dimen_80dp);
            rightMenu.addMenuItem(new SwipeMenuItem(MedecineHealthCareActivity.this)
                    .setBackgroundColorResource(R.color.clcolor_red_warn)
                    .setImage(R.drawable.rect_bk_bottom_cling)
                    .setTextColor(Color.WHITE)
                    .setText(2131822374)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT));
        }
    };

    /**
     * Tapping the swipe item does not delete at once; it first asks for confirmation through
     * showDeleteDialog.
     */
    private OnItemMenuClickListener menuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(com.yanzhenjie.recyclerview.SwipeMenuBridge follow, int position) {
            showDeleteDialog(follow, position);
        }
    };

    /**
     * Picks the delete call from type with the same 0/1/2 mapping as fetchFromWeb. For any other
     * type no request is sent. The reply arrives in responseCallback, which then reloads the list.
     */
    private void deleteHealthCare(int type, int id){

        // With no networkRequester, nothing is sent and the delete state stays as deleteItem left
        // it.
        if(networkRequester != null){
            showDefaultProgress();
            switch (type){
                case 0:
                {
                    networkRequester.deletePharmacy(userId, id, responseCallback);

                }
                break;
                case 1:
                {
                    networkRequester.deleteContact(userId, id, responseCallback);
                }
                break;
                case 2:
                {
                    networkRequester.deleteDoctor(userId, id, responseCallback);
                }
                break;

            }
        }

    }

    /**
     * Opens the add/detail screen in detail mode (add_or_detail false) with the tapped row's
     * server id. The add button sends the same type but with add_or_detail true and no id.
     */
    private OnItemClickListener healthCareItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The position indexes itemList directly, so this relies on the adapter showing
            // itemList in the same order.
            HealthCareModel item = (HealthCareModel)itemList.get(position);
            Bundle bundle = new Bundle();
            bundle.putInt("med_healthcare_type", healthCareType);
            bundle.putBoolean("med_healthcare_add_or_detail", false);
            bundle.putInt("med_healthcare_id", item.getId());
            openActivityWithBundle(MedecineHealthCareAddActivity.class, bundle);
        }
    };

    // Swallows touches while the list is being reloaded
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the event, so a tap or swipe cannot reach a row while
            // itemList may be empty or half filled.
            if(isRefreshing)
                return true;
            else
                return false;
        }
    };

    /**
     * A single listener serves all six endpoints. Each callback tells them apart by testing
     * whether the request URL starts with the server base URL plus an endpoint path.
     */
    private ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest req, Object requester) {
            // The progress indicator is dismissed for every failure, including URLs that match
            // none of the branches below.
            dismissProgressAsync();
            if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/allpharmacy")) {
                LogUtil.d(TAG, " pill/allpharmacy onNetworkFailed");
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/allcontact")) {
                LogUtil.d(TAG, " pill/allcontact onNetworkFailed");
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/alldoctor")) {
                LogUtil.d(TAG, " pill/alldoctor onNetworkFailed");
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/deletepharmacy")) {
                LogUtil.d(TAG, " pill/deletepharmacy onNetworkFailed");
                // After a failed pharmacy delete, -1 marks that no delete is pending.
                deleteId = -1;
                deletePosition = -1;
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/deletecontact")) {
                LogUtil.d(TAG, " pill/deletecontact onNetworkFailed");
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/deletedoctor")) {
                LogUtil.d(TAG, " pill/deletedoctor onNetworkFailed");
            }
        }

        @Override
        public void onResponse(ServerRequest req, String responseMessage) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse response) {

            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object responseObj) {

            return;
        }

        @Override
        public boolean onResponse(ServerRequest req, HashMap respond) {
            // As in onNetworkFailed, the progress indicator is dismissed before any branch is
            // chosen.
            dismissProgressAsync();
            // None of the six paths is a prefix of another, so the order of these checks does not
            // change which branch matches.
            if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/allpharmacy")) {
                LogUtil.d(TAG, "onResponse pill/allpharmacy map is " + respond.toString());
                parsePharmacies(respond);
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/allcontact")) {
                LogUtil.d(TAG, "onResponse pill/allcontact map is " + respond.toString());
                parseContacts(respond);
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/alldoctor")) {
                LogUtil.d(TAG, "onResponse pill/alldoctor map is " + respond.toString());
                parseDoctors(respond);
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/deletepharmacy")) {
                LogUtil.d(TAG, "onResponse pill/deletepharmacy map is " + respond.toString());
                // A delete does not edit itemList locally. The list is fetched again, so the row
                // disappears only when the next list reply has rewritten the table.
                fetchFromWeb(healthCareType);
                return false;
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/deletecontact")) {
                LogUtil.d(TAG, "onResponse pill/deletecontact map is " + respond.toString());
                fetchFromWeb(healthCareType);
                return false;
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/deletedoctor")) {
                LogUtil.d(TAG, "onResponse pill/deletedoctor map is " + respond.toString());
                fetchFromWeb(healthCareType);
                return false;
            }
            else {
                // Replies from any other endpoint only dismiss the progress indicator.
                return false;
            }

            // Reached only for the three list responses: the parse step has just rewritten the
            // local table, and the list is then rebuilt from that table on the UI thread.
            MedecineHealthCareActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadItems(healthCareType);
                    refreshAdapter();
                }
            });

            return false;
        }

    };

    /**
     * Rebuilds itemList from the table for the given type. The list is cleared and the adapter
     * notified before the table is queried. An empty or null query result leaves the list empty.
     * An unknown type changes nothing.
     */
    private void loadItems(int type){
        switch (type){
            case 0: {
                if (itemList != null) {
                    isRefreshing = true;
                    itemList.clear();
                    // When the adapter already exists and this call runs on the UI thread,
                    // runOnUiThread executes immediately, so the cleared list is shown at once and
                    // isRefreshing is reset in the same call.
                    refreshAdapter();
                    // The three cases differ only in the table they query. The doctor case also
                    // logs the resulting size.
                    ArrayList DataTable = MedicinePharmacyTable.getInstance().queryAll();
                    if ((DataTable != null) && (DataTable.size() > 0)) {
                        // The raw list is cast to HealthCareModel entries. A row of another type
                        // would throw ClassCastException here.
                        for (HealthCareModel itemModel : (ArrayList<HealthCareModel>) DataTable) {
                            itemList.add(itemModel);
                        }

                    }
                }

            }
            break;
            case 1:{
                if (itemList != null) {
                    isRefreshing = true;
                    itemList.clear();
                    refreshAdapter();
                    ArrayList DataTable = MedicineGuardianTable.getInstance().queryAll();
                    if ((DataTable != null) && (DataTable.size() > 0)) {
                        for (HealthCareModel itemModel : (ArrayList<HealthCareModel>) DataTable) {
                            itemList.add(itemModel);
                        }

                    }
                }

            }
            break;
            case 2:{
                if (itemList != null) {
                    isRefreshing = true;
                    itemList.clear();
                    refreshAdapter();
                    ArrayList DataTable = MedicineDoctorTable.getInstance().queryAll();
                    if ((DataTable != null) && (DataTable.size() > 0)) {
                        for (HealthCareModel itemModel : (ArrayList<HealthCareModel>) DataTable) {
                            itemList.add(itemModel);
                        }

                    }
                }
                if((itemList != null) && (itemList.size()>0)){
                    LogUtil.d(TAG, "arrHealthCareItemInfo.size is " + itemList.size());
                }
                else if(itemList==null){
                    LogUtil.d(TAG, "arrHealthCareItemInfo==null ");
                }
                else{
                    LogUtil.d(TAG, "arrHealthCareItemInfo.size ==0 ");

                }

            }
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(MedecineHealthCareActivity.class.getSimpleName());
        // Must run before initViews and setTitleText, because both switch on healthCareType.
        readTypeFromIntent();
        initViews();
        setTitleText();
        // On the UI thread, the refreshAdapter inside loadItems creates and sets the adapter while
        // the list is still empty. The refreshAdapter call that follows then finds that adapter,
        // notifies it of the refilled list and clears isRefreshing.
        loadItems(healthCareType);
        refreshAdapter();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent event, float velocityX, float velocityY) {
        // A fling that starts inside the list returns false, so swipe-menu gestures are not passed
        // on. Only flings that start elsewhere reach the base class's onFling.
        if(isTouchInView((int)e1.getX(),(int)e1.getY(),recyclerView)){
            return false;
        }
        return super.onFling(e1,event,velocityX,velocityY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first. Cached rows from onCreate stay on screen
        // until the server reply rewrites the table. Without a login nothing is fetched.
        if(DisplayUtils.isLoggedIn()) {
            showDefaultProgress();
            fetchFromWeb(healthCareType);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_healthcare_relatives_home);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.healthcare_relatives_nav_bar);
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * getInt returns 0 when the key is missing, so a bundle without the type shows the pharmacy
     * list.
     */
    private void readTypeFromIntent() {
        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                healthCareType = bundle.getInt("med_healthcare_type");
            }
        }
    }

    private void initViews() {
        addButton = (TextView) findViewById(R.id.healthcare_relatives_list_add_button);
        // Only types 0 to 2 set a label; any other value leaves the layout's own text.
        switch (healthCareType) {
            case 2:
                addButton.setText(getString(R.string.med_healthcare_add_doctor));
                break;
            case 1:
                addButton.setText(getString(R.string.med_healthcare_add_guardian));
                break;
            case 0:
                addButton.setText(getString(R.string.med_healthcare_add_pharmacy));
                break;
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add mode sends only the type and the add flag; detail mode also sends the row
                // id.
                Bundle bundle = new Bundle();
                bundle.putInt("med_healthcare_type", healthCareType);
                bundle.putBoolean("med_healthcare_add_or_detail", true);
                openActivityWithBundle(MedecineHealthCareAddActivity.class, bundle);
            }
        });
        recyclerView = (SwipeRecyclerView)findViewById(R.id.healthcare_relatives_recycler_view);
        // The layout manager is already vertical from its constructor, and the orientation is set
        // again on the next line.
        LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // 添加分割线
        DividerItemDecoration divider = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.recycler_item_divider));
        recyclerView.addItemDecoration(divider);
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        // 设置菜单监听器
        recyclerView.setOnItemMenuClickListener(menuClickListener);
        recyclerView.setOnItemClickListener(healthCareItemClickListener);
        // Installs the touch blocker that reads isRefreshing.
        recyclerView.setOnTouchListener(touchListener);
    }

    /**
     * Sends the list request for the given type. The reply comes back to responseCallback on the
     * allpharmacy, allcontact or alldoctor path. Nothing happens if networkRequester is null or
     * the type is not 0 to 2.
     */
    private void fetchFromWeb(int type){
        if(networkRequester != null){
            switch (type){
                case 0:
                {
                    networkRequester.requestPharmacy(userId, responseCallback);
                }
                break;
                case 1:
                {
                    networkRequester.requestContact(userId, responseCallback);
                }
                break;
                case 2:
                {
                    LogUtil.d(TAG,"getDoctorInfoFromWeb");
                    networkRequester.requestDoctor(userId, responseCallback);
                }
                break;
            }
        }
    }

    /**
     * Reads data.doctors from the reply and saves each entry into the doctor table as a
     * HealthCareModel of type 2.
     */
    private void parseDoctors(HashMap map) {
        Map dataMap = DisplayUtils.getMap(map, "data");
        ArrayList doctors = DisplayUtils.getList(dataMap, "doctors");
        // The doctor table is cleared with deleteNonOwned, where the other two parsers use
        // deleteAll. It runs before the list is checked, so a reply with no doctors still clears
        // those rows.
        MedicineDoctorTable.getInstance().deleteNonOwned();
        if(doctors!=null && doctors.size()>0) {
            for (Map doctor : (ArrayList<Map>) doctors) {
                HealthCareModel healthCareModel = new HealthCareModel(doctor, 2);
                MedicineDoctorTable.getInstance().save(healthCareModel);
            }
        }
    }

    /**
     * Example: a reply whose data.contacts holds 3 maps clears the guardian table, saves 3 models
     * of type 1, and the following loadItems(1) fills itemList with those 3 rows.
     */
    private void parseContacts(HashMap map){
        Map dataMap = DisplayUtils.getMap(map, "data");
        ArrayList contacts = DisplayUtils.getList(dataMap, "contacts");
        // Clearing happens before the null or empty check, so a reply without a contacts list
        // leaves the guardian table empty.
        MedicineGuardianTable.getInstance().deleteAll();
        if(contacts!=null  && contacts.size()>0) {
            for (Map contact : (ArrayList<Map>) contacts) {
                HealthCareModel healthCareModel = new HealthCareModel(contact, 1);
                MedicineGuardianTable.getInstance().save(healthCareModel);
            }
        }

    }

    private void parsePharmacies(HashMap map){
        Map dataMap = DisplayUtils.getMap(map, "data");
        // The reply key is spelled "pharmacys", and it must match the server field exactly.
        ArrayList pharmacies = DisplayUtils.getList(dataMap, "pharmacys");
        // As with contacts, the table is emptied whatever the reply holds, and only the listed
        // pharmacies are saved back.
        MedicinePharmacyTable.getInstance().deleteAll();
        if(pharmacies!=null  && pharmacies.size()>0) {
            for (Map pharmacy : (ArrayList<Map>) pharmacies) {
                HealthCareModel healthCareModel = new HealthCareModel(pharmacy, 0);
                LogUtil.d(TAG,"StringJson is " + healthCareModel.getPharmacistJson());
                MedicinePharmacyTable.getInstance().save(healthCareModel);
            }
        }

    }

    /**
     * Sets the navigation bar title from healthCareType. It relies on navBar, which initNavBar
     * assigns.
     */
    private void setTitleText() {
        int title;
        switch (healthCareType) {
            case 2:
                title = R.string.med_healthcare_doctor;
                break;
            case 1:
                title = R.string.med_healthcare_guardian;
                break;
            case 0:
            // Unlike the other switches, unknown types fall back to the pharmacy title here.
            default:
                title = R.string.med_healthcare_pharmacy;
                break;
        }
        navBar.setNavTitle(title);
    }

    /**
     * Always posts to the UI thread, so it can be called from network callbacks. Each run also
     * clears the pending delete state.
     */
    private void refreshAdapter(){
        MedecineHealthCareActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first run creates the adapter over itemList and sets it on the list. It does
                // not reset isRefreshing, so a later run that finds the adapter must do that.
                if(adapter == null){
                    adapter = new ImageListAdapter(MedecineHealthCareActivity.this, itemList);
                    recyclerView.setAdapter(adapter);
                }
                else {
                    adapter.notifyDataSetChanged();
                    isRefreshing = false;
                }
                // Reset after every refresh, so a finished reload never leaves an old delete
                // target behind.
                deleteId = -1;
                deletePosition = -1;

            }
        });
    }

    /**
     * Closes the swipe menu, then takes the row's id from itemList at the given position. Only an
     * id of 0 or more sends the delete; a negative id stops there.
     */
    private void deleteItem(com.yanzhenjie.recyclerview.SwipeMenuBridge follow, int position){
        // 关闭左侧菜单或者右侧菜单，
        follow.closeMenu();
        selectedPosition = follow.getPosition();
        deletePosition = position;
        LogUtil.d(TAG, "del Item: position = " + deletePosition);
        // Uses the adapter position passed in by the menu listener to index itemList.
        deleteId = ((HealthCareModel)itemList.get(deletePosition)).getId();
        if(deleteId>=0){
            showDefaultProgress();
            deleteHealthCare(healthCareType,deleteId);
        }

    }

    /**
     * Builds a confirmation dialog from layout_alert_dialog, with a message that depends on
     * healthCareType. Only OK goes on to deleteItem; Cancel just closes the dialog.
     */
    private void showDeleteDialog(final com.yanzhenjie.recyclerview.SwipeMenuBridge follow, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        View dialog_layout = getLayoutInflater().inflate(R.layout.layout_alert_dialog,null);
        final AlertDialog dialog = builder.create();
        dialog.setView(dialog_layout,0,0,0,0);
        // Not cancelable, so back or an outside tap cannot close it; only one of the two buttons
        // can.
        dialog.setCancelable(false);
        dialog.show();
        // The window is resized after show() so the dialog spans the full width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView alertTV = (TextView) dialog_layout.findViewById(R.id.layout_alert_text);
        TextView cancel_btn = (TextView) dialog_layout.findViewById(R.id.layout_alert_cancel);
        TextView ok_btn = (TextView) dialog_layout.findViewById(R.id.layout_alert_ok);
        switch (healthCareType) {
            case 2:
                alertTV.setText(getString(R.string.delete_healthcare_doctor_alert_msg));
                break;
            case 1:
                alertTV.setText(getString(R.string.delete_healthcare_contact_alert_msg));
                break;
            case 0:
                alertTV.setText(getString(R.string.delete_healthcare_pharmacy_alert_msg));
                break;
        }
        // deleteItem runs before the dialog is dismissed, using the menu bridge and position
        // captured when the swipe item was tapped.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(follow, position);
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
