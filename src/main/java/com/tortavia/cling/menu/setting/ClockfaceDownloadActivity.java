/*
 * Lists the clock faces offered by the server and shows which four of them sit in the band's
 * slots, then lets the user pick a face and a slot and pushes that face's file to the band. The
 * list arrives in pages of 50 through downloadCallback.onResponse, which appends to clockfaceList
 * until serverTotalCount is reached. The face ids in the band's slots arrive either from
 * commCallback.onDeviceInfo or from DeviceState when a response lands while connected. loadPreview
 * matches each slot id to a face and flags it for the grid. A grid tap sets selectedFaceId, a slot
 * tap sets selectedSlot, and confirmSelection starts downloadAndApply. That method fetches the
 * file on a worker thread and hands the bytes to communicatorService.updateClockFace, whose
 * ActivityRecord callbacks drive the progress UI.
 */
package com.tortavia.cling.menu.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.BaseSectionAdapter;
import app.health.model.ClockFaceModel;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

import callback.ActivityRecord;

/**
 * Screen state is kept in fields shared by the UI listeners, the network callback, the BLE
 * callback and the download thread, so most view updates go through runOnUiThread helpers.
 */
public class ClockfaceDownloadActivity extends ClingBleBaseActivity {

    /**
     * Grid adapter built from the one-section list made by buildClockfaceData; every non-null item
     * it returns is cast to ClockFaceModel.
     */
    private class ClockfaceAdapter extends BaseSectionAdapter {
        public ClockfaceAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A ViewHolder is created only when a new row is inflated and is stored in the view's
            // tag, so recycled rows reuse the same child lookups.
            if (view == null) {
                view = inflater.inflate(2131493385, null);
                view.setTag(new ViewHolder(view));
            }
            Object obj = getItem(i);
            // When the item is null, a recycled row keeps whatever label and image it showed
            // before.
            if (obj != null) {
                ClockFaceModel clockfacemodel = (ClockFaceModel) obj;
                ViewHolder viewholder = (ViewHolder) view.getTag();
                // downloadState is set to 1 only by loadPreview, for a face whose id matches one
                // of the band's four slots, and is set back to 0 by clearSelectedFlags, so the
                // label tells faces on the band apart from the rest.
                if (clockfacemodel.downloadState > 0) {
                    viewholder.label.setText(getResources().getString(2131822470));
                } else {
                    viewholder.label.setText(getResources().getString(2131822469));
                }
                // A face with a null or empty url leaves the recycled icon untouched rather than
                // clearing it.
                if (clockfacemodel.url != null && clockfacemodel.url.length() > 0) {
                    loadAvatar(viewholder.icon, clockfacemodel.url);
                }
            }
            return view;
        }

        /**
         * Holds the icon and label of one grid cell so getView does not look them up on every
         * bind.
         */
        private class ViewHolder {

            RecyclingImageView icon;
            TextView label;

            public ViewHolder(View view) {
                icon = (RecyclingImageView) view.findViewById(2131298001);
                label = (TextView) view.findViewById(2131301822);
            }
        }

    }


    /**
     * Read from data.myface.active_face in the getface response.
     */
    private int activeFaceId;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView hintText;
    private RelativeLayout bottomPanel;
    private LinearLayout infoLayout;
    private RelativeLayout confirmPanel;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView tipText;
    private ImageView selectionMark0;
    private ImageView selectionMark1;
    private ImageView selectionMark2;
    private ImageView selectionMark3;
    private RecyclingImageView previewImage0;
    private RecyclingImageView previewImage1;
    private RecyclingImageView previewImage2;
    private RecyclingImageView previewImage3;
    private RecyclingImageView selectedPreview;
    private RecyclingImageView slotImage0;
    private RecyclingImageView slotImage1;
    private RecyclingImageView slotImage2;
    private RecyclingImageView slotImage3;
    private GridView clockfaceGrid;
    private TextView clockfaceLabel;
    private TextView statusText;
    private static final String TAG = "ClockfaceDownloadActivity";
    /**
     * Set to communicatorService in onCreate when the callback is registered.
     */
    private ClingCommunicatorService commService;
    private String unusedName;
    private String fileUrl;
    /**
     * Kept in a field rather than a local so onFileDownloadBleConnected can resend the same bytes
     * after a reconnect.
     */
    private byte fileData[];
    /**
     * Number of reconnect callbacks seen during the current transfer; reset to 0 before each
     * transfer so only the first reconnect restarts it.
     */
    private int bleConnectCount;
    private boolean downloading;
    /**
     * Face ids currently held in the band's slots 0 to 3, -1 until device info has been read.
     */
    private int deviceIndex0;
    private int deviceIndex1;
    private int deviceIndex2;
    private int deviceIndex3;
    /**
     * Index i of previewImages and slotImages belongs to slot i, so the order set in
     * setupListeners must match the slot numbering used by loadPreview.
     */
    private ArrayList previewImages;
    private ArrayList slotImages;
    private ClockfaceAdapter adapter;
    private int unusedCount;
    /**
     * Total face count reported by the server, compared with clockfaceList.size() to decide
     * whether another page is needed.
     */
    private int serverTotalCount;
    /**
     * Face picked in the grid, -1 after cancel; on success it is written into DeviceState for the
     * chosen slot.
     */
    private int selectedFaceId;
    /**
     * Slot 0 to 3 picked by the user, -1 meaning none; confirmSelection refuses to start while it
     * is negative.
     */
    private int selectedSlot;
    /**
     * One-based page of the list request; a response for page 1 or lower replaces the list instead
     * of appending to it.
     */
    private int pageNumber;
    /**
     * Model list shared by the grid, loadPreview, downloadAndApply and the click listener;
     * Collections.sort on it relies on ClockFaceModel's natural ordering.
     */
    private ArrayList clockfaceList;
    /**
     * Grid taps open the download panel only while the band is connected and no ephemeris download
     * is running; otherwise a toast is shown and nothing changes.
     */
    private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (communicatorService == null || !communicatorService.isBleConnected()) {
                showToast(2131822950);
                return;
            }
            if (communicatorService.isEphemerisDownloadingNow()) {
                showToast(2131824761);
                return;
            }
            // position is used directly as an index into clockfaceList, which relies on the grid
            // showing the list in the same order with no extra rows.
            ClockFaceModel clockfacemodel = (ClockFaceModel) clockfaceList.get(position);
            selectedFaceId = clockfacemodel.faceId;
            if (clockfacemodel.url != null) {
                // The big preview is loaded with the same callback as the slot images, so its
                // bytes also reach imageRequester through onFileDownloadResponse.
                loadImage(selectedPreview, clockfacemodel.url, downloadCallback);
            }
            setDownloadPanelVisible(true);
        }
    };
    /**
     * The four slot cases use the ids bound to slotImage0-3 in bindViews; bottomPanel is
     * registered too but no case matches its id, so its clicks do nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case 2131301823:
                    cancelSelection();
                    return;

                case 2131301825:
                    confirmSelection();
                    return;

                case 2131298002:
                    // Each slot case records the slot index, then hides all marks before showing
                    // its own, so only one mark is visible at a time.
                    selectedSlot = 0;
                    resetSelectionMarks();
                    selectionMark0.setVisibility(View.VISIBLE);
                    return;

                case 2131298003:
                    selectedSlot = 1;
                    resetSelectionMarks();
                    selectionMark1.setVisibility(View.VISIBLE);
                    return;

                case 2131298004:
                    selectedSlot = 2;
                    resetSelectionMarks();
                    selectionMark2.setVisibility(View.VISIBLE);
                    return;

                case 2131298005:
                    selectedSlot = 3;
                    resetSelectionMarks();
                    selectionMark3.setVisibility(View.VISIBLE);
                    return;

            }
        }
    };
    /**
     * Only onDeviceInfo acts; every other band event is ignored on this screen.
     */
    private ClingCommunicatorService.DeviceEventListener commCallback = new ClingCommunicatorService.DeviceEventListener() {
        @Override
        public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT peripheral_device_info_context) {
            LogUtil.logInfo(TAG, (new StringBuilder()).append("onDeviceInfoAvailable deviceinfo is ").append(peripheral_device_info_context.toString()).toString());
            hideClockfaceLabel();
            // The slot ids are stored even when no faces are loaded yet, so the later getface
            // response can still map them.
            deviceIndex0 = peripheral_device_info_context.clkfaceIndex0;
            deviceIndex1 = peripheral_device_info_context.clkfaceIndex1;
            deviceIndex2 = peripheral_device_info_context.clkfaceIndex2;
            deviceIndex3 = peripheral_device_info_context.clkfaceIndex3;
            LogUtil.logInfo(TAG, (new StringBuilder()).append("onDeviceInfoAvailable arrClkfaceServer.size is ").append(clockfaceList.size()).toString());
            // With an empty list there is nothing to match, and the mapping is done later in the
            // getface branch of onResponse.
            if (clockfaceList != null && clockfaceList.size() > 0) {
                // Flags are cleared first, so a face that was moved out of every slot no longer
                // shows as present on the band.
                clearSelectedFlags();
                loadPreview(deviceIndex0, (RecyclingImageView) previewImages.get(0), (RecyclingImageView) slotImages.get(0));
                loadPreview(deviceIndex1, (RecyclingImageView) previewImages.get(1), (RecyclingImageView) slotImages.get(1));
                loadPreview(deviceIndex2, (RecyclingImageView) previewImages.get(2), (RecyclingImageView) slotImages.get(2));
                loadPreview(deviceIndex3, (RecyclingImageView) previewImages.get(3), (RecyclingImageView) slotImages.get(3));
                refreshClockfaceGrid();
            }
        }

        @Override
        public void onStateChanged(boolean flag, boolean flag1) {
        }

        @Override
        public void onConnectionReady() {
        }

        @Override
        public void onMinuteData(MinuteData minutedata) {
        }

        @Override
        public void onRegistered() {
        }

        @Override
        public void onBindingChanged() {
        }

        @Override
        public void onStatusChanged(boolean flag, boolean flag1) {
        }

        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onBindSucceeded() {
        }

        @Override
        public void onDailyActivityUpdated() {
        }

        @Override
        public void onHeartRateStart() {
        }

        @Override
        public void onDistanceUpdate(double d) {
        }

        @Override
        public void onAlarmUpdated() {
        }

        @Override
        public void onProgress(int i) {
        }

    };
    /**
     * Serves both the image loads for the grid and previews and the paged face-list request.
     */
    private ResponseListener downloadCallback = new ResponseListener() {


        @Override
        public void onFileDownloadResponse(ServerRequest serverrequest, Object obj) {
            // Responses without a request or url are dropped, because the url is the key
            // imageRequester uses to find the views waiting for that image.
            if (serverrequest == null || serverrequest.url == null) {
                return;
            } else {
                LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", new Object[]{
                    serverrequest.url
                });
                imageRequester.updateImageViewFromWeb2(ClockfaceDownloadActivity.this, serverrequest.url, obj);
                return;
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest serverrequest, Object obj) {
        }

        @Override
        public void onResponse(ServerRequest serverrequest, String s) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest serverrequest, HttpResponse httpresponse) {
            return false;
        }

        // Responses are told apart by url prefix on mServerBaseUrl; only file/getface changes
        // state, the myface and setface branches only log.
        @Override
        public boolean onResponse(ServerRequest serverrequest, HashMap hashmap) {
            if (serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("file/myface").toString())) {
                LogUtil.logInfo(TAG, (new StringBuilder()).append("onResponse file/myface map is").append(hashmap.toString()).toString());
            } else
                if (serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("file/getface").toString())) {
                    LogUtil.logInfo(TAG, (new StringBuilder()).append("onResponse file/getface map is").append(hashmap.toString()).toString());
                    // Expected shape: data.totalcount, data.myface with active_face and faces, and
                    // data.datas holding the page of faces.
                    Map map = (Map) hashmap.get("data");
                    if (map != null) {
                        serverTotalCount = DisplayUtils.getInt(map, "totalcount");
                        LogUtil.logInfo(TAG, (new StringBuilder()).append("nServerTotalFaceCount is ").append(serverTotalCount).toString());
                        Map map2 = (Map) map.get("myface");
                        activeFaceId = DisplayUtils.getInt(map2, "active_face");
                        LogUtil.logInfo(TAG, (new StringBuilder()).append("nActiveFaceId is ").append(activeFaceId).toString());
                        if (map2 != null) {
                            ArrayList arraylist = DisplayUtils.getList(map2, "faces");
                            if (arraylist != null && arraylist.size() > 0) {
                                for (int i = 0; i < arraylist.size(); i++) {
                                    Map map3 = (Map) arraylist.get(i);
                                    new ClockFaceModel(map3);
                                }

                            }
                        }
                        ArrayList arraylist1 = DisplayUtils.getList(map, "datas");
                        if (arraylist1 != null && arraylist1.size() > 0) {
                            // Example with pages of 50 and totalcount 120: page 1 clears and adds
                            // 50, so 50 < 120 and page 2 is requested; page 2 brings the size to
                            // 100 and asks for page 3; page 3 adds 20, reaches 120, and the paging
                            // stops.
                            if (pageNumber <= 1) {
                                clockfaceList.clear();
                            }
                            for (int j = 0; j < arraylist1.size(); j++) {
                                Map map5 = (Map) arraylist1.get(j);
                                ClockFaceModel clockfacemodel = new ClockFaceModel(map5);
                                clockfaceList.add(clockfacemodel);
                            }

                            LogUtil.logInfo(TAG, (new StringBuilder()).append("onResponse arrClkfaceServer.size is ").append(clockfaceList.size()).toString());
                            // keep requesting pages until all faces on the server are loaded
                            if (clockfaceList.size() < serverTotalCount) {
                                pageNumber = 1 + pageNumber;
                                requestClockfaceList();
                            }
                            // The sort runs after every page, so the whole list is re-sorted as
                            // each page arrives, including pages that trigger another request.
                            if (clockfaceList.size() > 1) {
                                Collections.sort(clockfaceList);
                            }
                            // When already connected, the slot ids are read from DeviceState
                            // instead of waiting for onDeviceInfo, so the slots are filled as soon
                            // as faces arrive.
                            if (communicatorService != null && communicatorService.isBleConnected()) {
                                hideClockfaceLabel();
                                PERIPHERAL_DEVICE_INFO_CONTEXT peripheral_device_info_context = DeviceState.getInstance().getDeviceInfo();
                                LogUtil.logInfo(TAG, (new StringBuilder()).append("networkresponse deviceinfo is ").append(peripheral_device_info_context.toString()).toString());
                                deviceIndex0 = peripheral_device_info_context.clkfaceIndex0;
                                deviceIndex1 = peripheral_device_info_context.clkfaceIndex1;
                                deviceIndex2 = peripheral_device_info_context.clkfaceIndex2;
                                deviceIndex3 = peripheral_device_info_context.clkfaceIndex3;
                                if (clockfaceList != null && clockfaceList.size() > 0) {
                                    clearSelectedFlags();
                                    loadPreview(deviceIndex0, (RecyclingImageView) previewImages.get(0), (RecyclingImageView) slotImages.get(0));
                                    loadPreview(deviceIndex1, (RecyclingImageView) previewImages.get(1), (RecyclingImageView) slotImages.get(1));
                                    loadPreview(deviceIndex2, (RecyclingImageView) previewImages.get(2), (RecyclingImageView) slotImages.get(2));
                                    loadPreview(deviceIndex3, (RecyclingImageView) previewImages.get(3), (RecyclingImageView) slotImages.get(3));
                                    refreshClockfaceGrid();
                                }
                            }
                        }
                    }
                } else
                    if (serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("file/setface").toString()))
                        LogUtil.logInfo(TAG, (new StringBuilder()).append("onResponse file/setface map is").append(hashmap.toString()).toString());
            // The HashMap variant always reports the response as handled, whatever url it came
            // from.
            return true;
        }

    };

    /**
     * -1 in the slot ids, selectedFaceId and selectedSlot means nothing known or chosen; paging
     * starts at page 1.
     */
    public ClockfaceDownloadActivity() {
        commService = null;
        unusedName = null;
        fileUrl = null;
        fileData = null;
        bleConnectCount = 0;
        downloading = false;
        deviceIndex0 = -1;
        deviceIndex1 = -1;
        deviceIndex2 = -1;
        deviceIndex3 = -1;
        previewImages = new ArrayList();
        slotImages = new ArrayList();
        adapter = null;
        unusedCount = 0;
        serverTotalCount = 0;
        selectedFaceId = -1;
        selectedSlot = -1;
        pageNumber = 1;
        clockfaceList = new ArrayList();
    }

    /**
     * Hides all four slot marks; callers then show the single mark they want.
     */
    private void resetSelectionMarks() {
        selectionMark0.setVisibility(View.GONE);
        selectionMark1.setVisibility(View.GONE);
        selectionMark2.setVisibility(View.GONE);
        selectionMark3.setVisibility(View.GONE);
    }

    /**
     * setImageResource(0) blanks every preview and slot image so no stale layout image shows
     * before loadPreview fills them.
     */
    private void clearPreviews() {
        Iterator iterator = previewImages.iterator();
        do {
            if (!iterator.hasNext())
                break;
            ((RecyclingImageView) iterator.next()).setImageResource(0);
        } while (true);
        iterator = slotImages.iterator();
        do {
            if (!iterator.hasNext())
                break;
            ((RecyclingImageView) iterator.next()).setImageResource(0);
        } while (true);
    }

    /**
     * The for-update clause runs after each next(), so every model gets downloadState 0, including
     * the last.
     */
    private void clearSelectedFlags() {
        if (clockfaceList != null && clockfaceList.size() > 0) {
            ClockFaceModel clockfacemodel;
            for (Iterator iterator = clockfaceList.iterator(); iterator.hasNext(); clockfacemodel.downloadState = 0)
                clockfacemodel = (ClockFaceModel) iterator.next();

        }
    }

    // the adapter takes a single section holding the whole clock face list
    private ArrayList buildClockfaceData() {
        ArrayList arraylist;
        // Returns null for an empty list, which makes refreshClockfaceGrid leave the grid and
        // adapter unchanged.
        if (clockfaceList == null || clockfaceList.size() <= 0) {
            arraylist = null;
        } else {
            arraylist = new ArrayList();
            HashMap hashmap = new HashMap();
            hashmap.put("clockfacelist", clockfaceList);
            arraylist.add(hashmap);
        }
        return arraylist;
    }

    /**
     * Requests page pageNumber with 50 faces per page for the user id in DeviceState; the request
     * is skipped when networkRequester is null.
     */
    private void requestClockfaceList() {
        if (networkRequester != null) {
            int i = DeviceState.getInstance().getUserId();
            networkRequester.requestCloudClockfaceList(i, pageNumber, 50, downloadCallback);
        }
    }

    /**
     * Must run before setupListeners, which puts these fields into the lists and attaches
     * listeners to them.
     */
    private void bindViews() {
        clockfaceGrid = (GridView) findViewById(2131296616);
        previewImage0 = (RecyclingImageView) findViewById(2131298010);
        previewImage1 = (RecyclingImageView) findViewById(2131298011);
        previewImage2 = (RecyclingImageView) findViewById(2131298012);
        previewImage3 = (RecyclingImageView) findViewById(2131298013);
        tipText = (TextView) findViewById(2131301827);
        selectedPreview = (RecyclingImageView) findViewById(2131298016);
        slotImage0 = (RecyclingImageView) findViewById(2131298002);
        slotImage1 = (RecyclingImageView) findViewById(2131298003);
        slotImage2 = (RecyclingImageView) findViewById(2131298004);
        slotImage3 = (RecyclingImageView) findViewById(2131298005);
        selectionMark0 = (ImageView) findViewById(2131298006);
        selectionMark1 = (ImageView) findViewById(2131298007);
        selectionMark2 = (ImageView) findViewById(2131298008);
        selectionMark3 = (ImageView) findViewById(2131298009);
        clockfaceLabel = (TextView) findViewById(2131301828);
        hintText = (TextView) findViewById(2131301829);
        progressBar = (ProgressBar) findViewById(2131299450);
        progressText = (TextView) findViewById(2131301826);
        bottomPanel = (RelativeLayout) findViewById(2131299561);
        infoLayout = (LinearLayout) findViewById(2131299176);
        confirmPanel = (RelativeLayout) findViewById(2131299562);
        cancelButton = (TextView) findViewById(2131301823);
        confirmButton = (TextView) findViewById(2131301825);
        statusText = (TextView) findViewById(2131301824);
    }

    /**
     * previewImage0-3 and slotImage0-3 are added in slot order, which the get(0) to get(3) calls
     * in the slot-mapping code rely on.
     */
    private void setupListeners() {
        previewImages.add(previewImage0);
        previewImages.add(previewImage1);
        previewImages.add(previewImage2);
        previewImages.add(previewImage3);
        slotImages.add(slotImage0);
        slotImages.add(slotImage1);
        slotImages.add(slotImage2);
        slotImages.add(slotImage3);
        clearPreviews();
        clockfaceGrid.setOnItemClickListener(itemClickListener);
        bottomPanel.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        confirmButton.setOnClickListener(buttonClickListener);
        slotImage0.setOnClickListener(buttonClickListener);
        slotImage1.setOnClickListener(buttonClickListener);
        slotImage2.setOnClickListener(buttonClickListener);
        slotImage3.setOnClickListener(buttonClickListener);
    }

    /**
     * Finds the first face with the given id, flags it as on the band and loads its image into
     * both the preview and the slot view; if no face matches, for example for -1, both views keep
     * what they showed before.
     */
    private void loadPreview(int faceId, RecyclingImageView previewImage, RecyclingImageView slotImage) {
        LogUtil.logInfo(TAG, "match Curdevclkindex:%d", new Object[]{
            Integer.valueOf(faceId)
        });
        ClockFaceModel clockfacemodel;
        for (Iterator iterator = clockfaceList.iterator(); iterator.hasNext(); ) {
            clockfacemodel = (ClockFaceModel) iterator.next();
            if (clockfacemodel.faceId == faceId) {
                clockfacemodel.downloadState = 1;
                if (clockfacemodel.url != null && clockfacemodel.url.length() > 0) {
                    LogUtil.logInfo(TAG, (new StringBuilder()).append("strUrl is ").append(clockfacemodel.url).toString());
                    loadImage(previewImage, clockfacemodel.url, downloadCallback);
                    loadImage(slotImage, clockfacemodel.url, downloadCallback);
                }
                break;
            }
        }

    }

    /**
     * Closes the panel and drops both choices, so the next confirm needs a new slot pick.
     */
    private void cancelSelection() {
        setDownloadPanelVisible(false);
        selectedFaceId = -1;
        selectedSlot = -1;
    }

    /**
     * With no slot picked only a toast is shown; otherwise the confirm panel is raised 200 dp and
     * recoloured, which setDownloadPanelVisible(false) later undoes, and the transfer starts.
     */
    private void confirmSelection() {
        if (selectedSlot < 0) {
            showToast(2131822941);
            return;
        }
        android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams) confirmPanel.getLayoutParams();
        layoutparams.bottomMargin = DisplayUtils.dp2px(200F);
        confirmPanel.setLayoutParams(layoutparams);
        confirmPanel.setBackgroundColor(getColor(2131100224));
        setProgressVisible(true);
        downloadAndApply(selectedFaceId, selectedSlot);
    }

    /**
     * Takes the model's code field as the download address for the face; the loop has no break, so
     * with duplicate ids the last match wins.
     */
    private void downloadAndApply(int faceId, final int slotIndex) {
        LogUtil.logInfo(TAG, "\u7528 %d \u66F4\u65B0 \u8868\u76D8 %d", new Object[]{
            Integer.valueOf(faceId), Integer.valueOf(slotIndex)
        });
        ClockFaceModel clockfacemodel;
        for (Iterator iterator = clockfaceList.iterator(); iterator.hasNext(); ) {
            clockfacemodel = (ClockFaceModel) iterator.next();
            if (clockfacemodel.faceId == faceId) {
                fileUrl = clockfacemodel.code;
            }
        }

        if (fileUrl == null) {
            return;
        }
        LogUtil.logInfo(TAG, (new StringBuilder()).append("strClockFaceFileUrl is ").append(fileUrl).toString());
        (new Thread(new Runnable() {

            @Override
            public void run() {
                // The HTTP read runs on this worker thread; the view changes inside it go through
                // runOnUiThread in setDownloadPanelVisible and the other helpers.
                try {
                    showDefaultProgress();
                    FileDownloader filedownloader = new FileDownloader();
                    InputStream inputstream = filedownloader.open(fileUrl);
                    // When open() returns null the progress is dismissed and the panel closed
                    // before any bytes are read.
                    if (inputstream == null) {
                        ClockfaceDownloadActivity.this.dismissProgressAsync();
                        setDownloadPanelVisible(false);
                        return;
                    }
                    // The whole file is held in memory, because updateClockFace takes the byte
                    // array and its length.
                    fileData = filedownloader.readByteByByte(inputstream);
                    inputstream.close();
                    ClockfaceDownloadActivity.this.dismissProgressAsync();
                    // An empty or null file aborts with a toast; progress was already dismissed
                    // just above.
                    if (fileData == null || fileData.length <= 0) {
                        showToast(2131824376);
                        return;
                    }
                    LogUtil.logInfo(TAG, (new StringBuilder()).append("ClockFace file size: ").append(fileData.length).append(", index: ").append(slotIndex).toString());
                    // Reset here so the one-time restart in onFileDownloadBleConnected applies
                    // once per transfer.
                    bleConnectCount = 0;
                    LogUtil.enableTag(TAG);
                    // updateClockFace returns whether the transfer started; its outcome and
                    // progress then arrive through this ActivityRecord.
                    if (communicatorService.updateClockFace(fileData, fileData.length, slotIndex, new ActivityRecord() {

                        @Override
                        public void onFileDownloadSucceeded() {
                            LogUtil.logInfo(TAG, "onFileDownloadSucceeded!");
                            ClockfaceDownloadActivity.this.dismissProgressAsync();
                            showToast(2131822664);
                            selectedSlot = -1;
                            setDownloadPanelVisible(false);
                            // The slot index picks which of the four DeviceState fields gets the
                            // new face, for example slot 2 with face 17 sets clkfaceIndex2 to 17,
                            // so the screen updates without reading the band again.
                            if (slotIndex == 0) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex0 = selectedFaceId;
                            } else if (slotIndex == 1) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex1 = selectedFaceId;
                            } else if (slotIndex == 2) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex2 = selectedFaceId;
                            } else if (slotIndex == 3) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex3 = selectedFaceId;
                            }
                            LogUtil.logInfo(TAG, "ClingData.getInstance().getDeviceInfo().clkfaceIndex 0:%d  1:%d  2:%d  3:%d", new Object[]{
                                Integer.valueOf(DeviceState.getInstance().getDeviceInfo().clkfaceIndex0), Integer.valueOf(DeviceState.getInstance().getDeviceInfo().clkfaceIndex1), Integer.valueOf(DeviceState.getInstance().getDeviceInfo().clkfaceIndex2), Integer.valueOf(DeviceState.getInstance().getDeviceInfo().clkfaceIndex3)
                            });
                            // The previews are rebuilt on the UI thread from DeviceState's updated
                            // ids, not from deviceIndex0-3, which still hold the old values.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (clockfaceList != null && clockfaceList.size() > 0) {
                                        clearSelectedFlags();
                                        loadPreview(DeviceState.getInstance().getDeviceInfo().clkfaceIndex0, (RecyclingImageView) previewImages.get(0), (RecyclingImageView) slotImages.get(0));
                                        loadPreview(DeviceState.getInstance().getDeviceInfo().clkfaceIndex1, (RecyclingImageView) previewImages.get(1), (RecyclingImageView) slotImages.get(1));
                                        loadPreview(DeviceState.getInstance().getDeviceInfo().clkfaceIndex2, (RecyclingImageView) previewImages.get(2), (RecyclingImageView) slotImages.get(2));
                                        loadPreview(DeviceState.getInstance().getDeviceInfo().clkfaceIndex3, (RecyclingImageView) previewImages.get(3), (RecyclingImageView) slotImages.get(3));
                                        refreshClockfaceGrid();
                                    }
                                }

                            });
                        }

                        @Override
                        public void onFileDownloadFailed(int i, String s) {
                            LogUtil.logInfo(TAG, (new StringBuilder()).append("onFileDownloadFailed: ").append(i).toString());
                            ClockfaceDownloadActivity.this.dismissProgressAsync();
                            showToast(2131822663);
                            setDownloadPanelVisible(false);
                        }

                        @Override
                        public void onFileDownloading(Object obj) {
                            LogUtil.logInfo(TAG, (new StringBuilder()).append("file downloading: ").append(obj).toString());
                            // The payload is cast to Double and read as a fraction of the
                            // transfer, which updateDownloadProgress turns into a percentage.
                            double d = ((Double) obj).doubleValue();
                            updateDownloadProgress(d);
                        }

                        @Override
                        public void onFileDownloadBleDisconnected() {
                            LogUtil.logInfo(TAG, "onFileDownloadBleDisconnected()");
                            ClockfaceDownloadActivity.this.dismissProgressAsync();
                            showToast(2131822663);
                            setDownloadPanelVisible(false);
                        }

                        @Override
                        public void onFileDownloadBleConnected() {
                            LogUtil.logInfo(TAG, "onFileDownloadBleConnected()");
                            // restart the transfer once after the band reconnects
                            if (bleConnectCount < 1) {
                                // Passing this same listener means the restarted transfer reports
                                // back here, including any further reconnect.
                                if (communicatorService.updateClockFace(fileData, fileData.length, slotIndex, this)) {
                                    setDownloadPanelVisible(true);
                                    setProgressVisible(true);
                                    downloading = true;
                                }
                            }
                            // Counted on every reconnect, so from the second one on the transfer
                            // is not restarted.
                            bleConnectCount = 1 + bleConnectCount;
                        }

                    }
                        ) == true) {
                        // A started transfer keeps the panel open for progress; a refused one
                        // closes it and shows a toast.
                        setDownloadPanelVisible(true);
                        downloading = true;
                    } else {
                        setDownloadPanelVisible(false);
                        downloading = false;
                        showToast(2131822667);
                    }
                } catch (Exception exception) {
                    // Any error in the download or hand-off closes the progress and the panel
                    // before the message is shown.
                    ClockfaceDownloadActivity.this.dismissProgressAsync();
                    setDownloadPanelVisible(false);
                    showErrorMessage(exception);
                    exception.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Wrapped in runOnUiThread because the network and BLE callbacks call it.
     */
    private void hideClockfaceLabel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clockfaceLabel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hiding also resets the confirm panel's margin and background set in confirmSelection and
     * restores the selection view through setProgressVisible(false).
     */
    private void setDownloadPanelVisible(final boolean isVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    bottomPanel.setVisibility(View.VISIBLE);
                    confirmPanel.setVisibility(View.VISIBLE);
                } else {
                    bottomPanel.setVisibility(View.GONE);
                    android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams) confirmPanel.getLayoutParams();
                    layoutparams.bottomMargin = 0;
                    confirmPanel.setLayoutParams(layoutparams);
                    confirmPanel.setBackgroundColor(getColor(2131100235));
                    confirmPanel.setVisibility(View.GONE);
                    setProgressVisible(false);
                }
            }
        });
    }

    /**
     * Switches the panel between the transfer view (bar, percentage, status text) and the
     * selection view (preview, tip, info, buttons); going back also clears the marks and resets
     * the bar to 0%.
     */
    private void setProgressVisible(final boolean isVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    hintText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    selectedPreview.setVisibility(View.GONE);
                    tipText.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.GONE);
                    statusText.setText(2131822943);
                    statusText.setTextColor(getColor(2131099744));
                    confirmButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                } else {
                    hintText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                    selectedPreview.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    statusText.setText(2131822939);
                    statusText.setTextColor(getColor(2131099733));
                    confirmButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    resetSelectionMarks();
                    progressBar.setProgress(0);
                    progressText.setText("0%");
                }
            }
        });
    }

    /**
     * Creates the adapter on the first non-empty list and afterwards only passes it the new data,
     * so the grid keeps one adapter.
     */
    private void refreshClockfaceGrid() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList arraylist = buildClockfaceData();
                if (arraylist != null && arraylist.size() > 0) {
                    if (adapter == null) {
                        adapter = new ClockfaceAdapter(ClockfaceDownloadActivity.this, arraylist);
                        clockfaceGrid.setAdapter(adapter);
                    } else {
                        adapter.updateData(arraylist);
                    }
                }
            }

        });
    }

    /**
     * The fraction is scaled and truncated to an int, for example 0.375 becomes 37, shown on the
     * bar and as "37%".
     */
    private void updateDownloadProgress(final double progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int i = (int) (100D * progress);
                progressBar.setProgress(i);
                progressText.setText((new StringBuilder()).append("").append(i).append("%").toString());
            }
        });
    }

    /**
     * While the bottom panel is shown the back key is swallowed, so the user can only leave
     * through cancel or after the transfer ends.
     */
    @Override
    protected void handleBackKey() {
        if (bottomPanel.getVisibility() != View.VISIBLE) {
            super.handleBackKey();
            return;
        } else {
            return;
        }
    }

    /**
     * Binds the navigation bar and sets its title from a fixed string.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131299400);
        navBar.setNavTitle("\u8868\u76D8\u4E0B\u8F7D");
    }

    /**
     * Views are bound and the slot lists filled before anything can trigger loadPreview, and the
     * callback is registered before the first page is requested.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.enableTag(TAG);
        bindViews();
        setupListeners();
        if (communicatorService != null) {
            LogUtil.logInfo(TAG, "onCreate mClingCommService != null");
            commService = communicatorService;
            // Registering commCallback is what lets onDeviceInfo fill the slots once the band
            // reports its faces.
            commService.SetCommCallback(commCallback);
            if (communicatorService.isBleConnected()) {
                hideClockfaceLabel();
            }
        } else {
            LogUtil.logInfo(TAG, "onCreate mClingCommService == null");
        }
        // Requests page 1; later pages are chained from onResponse until the server total is
        // reached.
        requestClockfaceList();
    }

    /**
     * Adds nothing to the base class's resume handling.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the screen layout that bindViews and initNavBar look their views up in.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492902);
    }



}
