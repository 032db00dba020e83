/*
 * Runs the screen that edits one medicine record and sends it to the server. It reads pharmacies
 * and doctors from local tables, lists the user's saved pills in a horizontal strip, and fills the
 * form when a pill id arrives in the intent or the user taps a pill. Each picker dialog, the photo
 * upload and savePill write into the shared pillInfo object, and savePill sends it with editPills.
 * All server results come back through networkCallback, which either refills the form, stores the
 * uploaded image URL, or saves the pill locally and closes the screen. onCreate must call
 * bindViews, then loadInitialData, then setupViews, because each step uses fields the one before
 * it sets.
 */
package com.tortavia.cling.homepage.medicine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CircleCropTransform;
import app.dialog.MedInfoPickerDialog;
import app.dialog.TakeOrChoosePhotoDialog;
import app.gps.db.MedicineDoctorTable;
import app.gps.db.MedicineInfoDao;
import app.gps.db.MedicinePharmacyTable;
import app.model2.HealthCareModel;
import app.model2.PharmacistInfo;
import app.model2.PillInfo;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.DisplayUtils;
import app.util.VersionUtil;
import app.util2.ImageLoader;

import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This one listener handles the form's buttons and also the photo dialog's own buttons, because
 * setupViews passes it to the dialog. The strip adapter calls back into addMedicine.
 */
public class EditMedicineActivity extends ClingBleBaseActivity implements PillSelectAdapter.OnAddMedicineListener, View.OnClickListener {

    private RecyclerView pillRecyclerView;

    private ImageView leftArrowView;

    private ImageView rightArrowView;

    private EditText nameEdit;

    private EditText totalCountEdit;

    private EditText timesEdit;

    private EditText noteEdit;

    private TextView emptyHintView;

    private ImageView pillImageView;

    /**
     * Pharmacy rows from MedicinePharmacyTable, used as HealthCareModel. A position chosen in the
     * pharmacy picker indexes into this list.
     */
    private List medicineList;

    /**
     * Display names for the pharmacy picker, in the same order as medicineList so a picker
     * position maps straight back to a row.
     */
    private List medicineNames;

    private PillSelectAdapter pillAdapter;

    /**
     * The user's PillInfo records from MedicineInfoDao. The same list backs pillAdapter and is
     * indexed by the position passed to addMedicine.
     */
    private ArrayList pillList;

    private TakeOrChoosePhotoDialog photoPickerDialog;
    private MedInfoPickerDialog pharmacistPickerDialog;
    private MedInfoPickerDialog doctorPickerDialog;
    private MedInfoPickerDialog namePickerDialog;
    private MedInfoPickerDialog datePickerDialog;

    /**
     * Doctor rows and their names form two lists in the same order, so a doctor picker position
     * indexes doctorList directly.
     */
    private List doctorList;
    private List doctorNames;
    /**
     * updatePharmacistList rebuilds these for the chosen pharmacy. pharmacistNames is cleared and
     * refilled in place, while pharmacistList is replaced by a freshly parsed list.
     */
    private List pharmacistNames;
    private List pharmacistList;

    /**
     * The value -1 means a new pill. Being static, this id is shared by every instance of the
     * activity rather than held per screen.
     */
    private static int currentPillId; // 传入的药品id，用来获取药品的具体信息

    /**
     * The record being edited. Pickers, image uploads and savePill all write into it, and the
     * editpill response saves it locally.
     */
    private PillInfo pillInfo;

    // 药房选择的下标
    private static int selectedNameIndex;
    // 店员选择的下标
    private static int selectedPharmacistIndex;
    // 医生选择的下标
    private static int selectedDoctorIndex;
    // 药品编号
    private EditText medNumberEdit;
    // 品牌
    private EditText brandEdit;
    // 单次服用个数
    private EditText takeDaysEdit;
    // 可再配药次数
    private EditText refillCountEdit;
    // 配药开始时间
    private Button refillDateButton;
    // 配药间隔时间
    private EditText approveCountEdit;
    // 医生建议
    private EditText adviceEdit;
    // 药房
    private Button nameButton;
    // 店员
    private Button pharmacistButton;
    // 医生
    private Button doctorButton;
    // 保存按钮
    private Button saveButton;
    // 服用量阈值
    private EditText intakeDaysEdit;

    /**
     * 初始化数据
     */
    private void loadInitialData() {
        // The intent may be null or carry no "pillId" extra. In both cases currentPillId stays at
        // or becomes -1 and no detail request is made.
        Intent intent = getIntent();
        if (intent != null) {
            currentPillId = intent.getIntExtra("pillId", -1);
            // An id of 0 still triggers the server request here, but setupViews looks up the local
            // record only for ids above 0.
            if (currentPillId >= 0) {
                loadPillDetail(currentPillId);
            }
        }
        // Both tables are read on every start, so the pickers always reflect what is stored
        // locally when the screen opens.
        medicineList = MedicinePharmacyTable.getInstance().queryAll();
        doctorList = MedicineDoctorTable.getInstance().queryAll();
        medicineNames = new ArrayList();
        doctorNames = new ArrayList();
        pharmacistNames = new ArrayList();
        pharmacistList = new ArrayList();
        if (medicineList != null && medicineList.size() > 0) {
            int count = medicineList.size();
            for (int i = 0; i < count; i++) {
                String name = ((HealthCareModel) medicineList.get(i)).getName();
                // Long pharmacy names are cut for the picker only. A 35-character name becomes its
                // first 30 characters plus "...", which is 33 characters. pillInfo still gets the
                // full name from the model.
                if (name.length() > 30) {
                    name = name.substring(0, 30) + "...";
                }
                medicineNames.add(name);
            }
            // Seeds the pharmacist names from the first pharmacy, so the pharmacist picker has
            // entries before any pharmacy is chosen.
            updatePharmacistList(((HealthCareModel) medicineList.get(0)).getPharmacistJson());
        }
        if (doctorList != null && doctorList.size() > 0) {
            int count = doctorList.size();
            for (int i = 0; i < count; i++) {
                // Unlike pharmacy names, doctor names are added without shortening.
                doctorNames.add(((HealthCareModel) doctorList.get(i)).getName());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call runs first, because bindViews uses navBar, which is the field initNavBar
        // assigns.
        super.onCreate(savedInstanceState);
        LogUtil.enableTag("EditMedicineActivity");
        bindViews();
        // The lists built here must exist before setupViews hands them to the picker dialogs.
        loadInitialData();
        setupViews(currentPillId);
    }

    @Override
    protected void setActivityContentLayout() {
        super.setActivityContentLayout();
        // Swaps in this screen's layout, so every findViewById in bindViews resolves against it.
        setContentView(R.layout.logic_edit_medicine_activity);
    }

    @Override
    protected void initNavBar() {
        super.initNavBar();
        // Stores the navigation bar view so bindViews can set its title.
        navBar = findViewById(R.id.id_navigationbar);
    }

    @Override
    public void addMedicine(int position) {
        // Tapping a pill whose name matches the name field acts as a toggle off: the form is
        // cleared and a fresh record with id -1 takes over. Any other pill becomes the current one
        // and its detail is fetched from the server. Its URL is copied at once, because the detail
        // response fills the form but does not copy the URL into pillInfo.
        PillInfo item = (PillInfo) pillList.get(position);
        if (item != null) {
            if (item.getName().equals(nameEdit.getText().toString())) {
                clearForm();
                currentPillId = -1;
                pillInfo = new PillInfo();
                pillAdapter.setSelectionEnabled(false);
            } else {
                currentPillId = item.getPillId();
                loadPillDetail(currentPillId);
                pillInfo.setUrl(item.getUrl());
                pillAdapter.setSelectionEnabled(true);
            }
        }
    }

    /**
     * 初始化view
     */
    private void bindViews() {
        // Only looks up views and sets the title. Listeners and data are attached later in
        // setupViews.
        navBar.setNavTitle(R.string.edit_medicine);
        pillRecyclerView = findViewById(R.id.pill_recycler_view);
        nameEdit = findViewById(R.id.name_edit);
        totalCountEdit = findViewById(R.id.total_count_edit);
        timesEdit = findViewById(R.id.count_edit);
        noteEdit = findViewById(R.id.note_edit);
        emptyHintView = findViewById(R.id.empty_hint_view);
        pillImageView = findViewById(R.id.pill_image_view);
        leftArrowView = findViewById(R.id.left_arrow_view);
        rightArrowView = findViewById(R.id.right_arrow_view);
        medNumberEdit = findViewById(R.id.medNumber_edit);
        brandEdit = findViewById(R.id.brand_edit);
        takeDaysEdit = findViewById(R.id.takeDays_edit);
        refillCountEdit = findViewById(R.id.refillCount_edit);
        refillDateButton = findViewById(R.id.refillDate_edit);
        approveCountEdit = findViewById(R.id.approveCount_edit);
        adviceEdit = findViewById(R.id.advice_edit);
        nameButton = findViewById(R.id.name_button);
        pharmacistButton = findViewById(R.id.pharmacist_button);
        doctorButton = findViewById(R.id.doctor_button);
        saveButton = findViewById(R.id.save_button);
        intakeDaysEdit = findViewById(R.id.intakeDays_edit);
    }

    /**
     * 初始化界面
     *
     * @param pillId
     */
    private void setupViews(int pillId) {

        // The dialog's take, choose and cancel buttons report to onClick through this activity.
        photoPickerDialog = new TakeOrChoosePhotoDialog(this);
        photoPickerDialog.setButtonsClickListener(this);

        int userId = DeviceState.getInstance().getUserId();
        // A positive id loads the stored record for the current user. Otherwise editing starts
        // from an empty PillInfo.
        if (pillId > 0) {
            pillInfo = MedicineInfoDao.getInstance().findByIdAndUserId(pillId, userId);
        } else {
            pillInfo = new PillInfo();
        }
        pillList = MedicineInfoDao.getInstance().listByUserId(userId);
        // An empty or missing list hides the strip and shows the empty hint instead.
        if (pillList != null && pillList.size() > 0) {
            pillRecyclerView.setVisibility(View.VISIBLE);
            emptyHintView.setVisibility(View.GONE);
        } else {
            pillRecyclerView.setVisibility(View.GONE);
            emptyHintView.setVisibility(View.VISIBLE);
        }
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pillRecyclerView.setLayoutManager(layoutManager);
        pillAdapter = new PillSelectAdapter(this, pillList);
        pillRecyclerView.setAdapter(pillAdapter);
        pillAdapter.setListener(this);
        // The arrows turn gray when the strip reaches an end and white otherwise. With five pills,
        // a last visible position of 4 turns the right arrow gray.
        pillRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                        leftArrowView.setImageDrawable(getResources().getDrawable(R.drawable.pill_arrow_left_gray));
                    } else {
                        leftArrowView.setImageDrawable(getResources().getDrawable(R.drawable.pill_arrow_left_white));
                    }
                    if (linearLayoutManager.findLastVisibleItemPosition() == pillList.size() - 1) {
                        rightArrowView.setImageDrawable(getResources().getDrawable(R.drawable.pill_arrow_right_gray));
                    } else {
                        rightArrowView.setImageDrawable(getResources().getDrawable(R.drawable.pill_arrow_right_white));
                    }
                }
            }
        });
        pillImageView.setOnClickListener(this);
        nameButton.setOnClickListener(this);
        pharmacistButton.setOnClickListener(this);
        doctorButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        refillDateButton.setOnClickListener(this);


        datePickerDialog = new MedInfoPickerDialog(this);
        // Each of the four picker dialogs is switched into its mode right after it is built, here
        // date mode and below wheel mode.
        datePickerDialog.showDatePicker();
        datePickerDialog.setDateSelectedListener(new WheelDatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(WheelDatePicker aPicker, Date aDate) {
                // The chosen date is stored as a year-month-day string in both pillInfo and the
                // button text. savePill later copies the button text back.
                String date = DateUtils.formatDateWith(aDate,new SimpleDateFormat("yyyy-MM-dd"));
                pillInfo.setRefillDate(date);
                refillDateButton.setText(date);
            }
        });


        namePickerDialog = new MedInfoPickerDialog(this);
        namePickerDialog.showWheelPicker();
        namePickerDialog.setItems(medicineNames);
        namePickerDialog.setItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker aPicker, Object aName, int aPosition) {
                // 选择药房
                selectedNameIndex = aPosition;

                HealthCareModel model = (HealthCareModel) medicineList.get(aPosition);

                nameButton.setText(model.getName());
                pillInfo.setPharmacyName(model.getName());
                pillInfo.setPhid(model.getId());

                // A new pharmacy replaces the pharmacist choices. updatePharmacistList clears the
                // pharmacist button if its name is not among the new names. pharmacistPickerDialog
                // is assigned further down, but this listener only fires after setup has finished.
                updatePharmacistList(((HealthCareModel) medicineList.get(selectedNameIndex)).getPharmacistJson());
                pharmacistPickerDialog.setItems(pharmacistNames);
            }
        });

        pharmacistPickerDialog = new MedInfoPickerDialog(this);
        pharmacistPickerDialog.showWheelPicker();
        pharmacistPickerDialog.setItems(pharmacistNames);
        pharmacistPickerDialog.setItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker aPicker, Object aName, int aPosition) {
                selectedPharmacistIndex = aPosition;

                // The position indexes the list built by the latest updatePharmacistList, which is
                // the same list whose names the dialog shows.
                PharmacistInfo pharmacistInfo = (PharmacistInfo) pharmacistList.get(aPosition);
                pharmacistButton.setText(pharmacistInfo.getName());
                pillInfo.setPharmacistName(pharmacistInfo.getName());
                pillInfo.setPhsid(pharmacistInfo.getPharmacistId());
            }
        });

        doctorPickerDialog = new MedInfoPickerDialog(this);
        doctorPickerDialog.showWheelPicker();
        doctorPickerDialog.setItems(doctorNames);
        doctorPickerDialog.setItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker aPicker, Object aName, int aPosition) {

                // savePill reads this index to fill in the doctor id when the button has text.
                selectedDoctorIndex = aPosition;

                HealthCareModel model = (HealthCareModel) doctorList.get(aPosition);

                doctorButton.setText(model.getName());
                pillInfo.setDoctorName(model.getName());
                pillInfo.setDoctorId(model.getId());
            }
        });
    }

    /**
     * 获取药品信息
     *
     * @param pillId
     */
    private void loadPillDetail(int pillId) {
        // The detail request runs only when networkRequester exists, and the result arrives in
        // networkCallback.
        if (networkRequester != null) {
            showDefaultProgress();
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestPillDetail(userId, pillId, networkCallback);
        }
    }

    private void setPillInfo(PillInfo pillInfo) {
        // The parameter shadows the field. Form text comes from the loaded record, while only the
        // ids are copied onto this.pillInfo.
        LogUtil.logInfo("EditMedicineActivity", "setPillInfo: pillInfo :" + pillInfo);

        noteEdit.setText(pillInfo.getPrescription());
        medNumberEdit.setText(pillInfo.getMedNo());
        nameEdit.setText(pillInfo.getName());
        brandEdit.setText(pillInfo.getMedBrand());
        timesEdit.setText(String.valueOf(pillInfo.getTimes()));
        totalCountEdit.setText(String.valueOf(pillInfo.getRemainNumber()));
        takeDaysEdit.setText(String.valueOf(pillInfo.getTakeDays()));
        refillCountEdit.setText(String.valueOf(pillInfo.getRefillCount()));
        refillDateButton.setText(pillInfo.getRefillDate());
        approveCountEdit.setText(String.valueOf(pillInfo.getApproveCount()));
        adviceEdit.setText(pillInfo.getAdvice());
        nameButton.setText(pillInfo.getPharmacyName());
        pharmacistButton.setText(pillInfo.getPharmacistName());
        doctorButton.setText(pillInfo.getDoctorName());
        intakeDaysEdit.setText(String.valueOf(pillInfo.getThreshold()));
        // The loaded ids are kept until a picker choice replaces them.
        this.pillInfo.setPhid(pillInfo.getPhid());
        this.pillInfo.setPhsid(pillInfo.getPhsid());
        this.pillInfo.setDoctorId(pillInfo.getDoctorId());
        // Setting -1 tells savePill not to look up ids by picker position, so the ids copied above
        // survive unless the user picks again.
        selectedNameIndex = -1;
        selectedPharmacistIndex = -1;
        selectedDoctorIndex = -1;

        if (!TextUtils.isEmpty(pillInfo.getUrl())) {
            // URLs starting with "http" are loaded as remote images. Any other value is treated as
            // a local file path.
            if (pillInfo.getUrl().startsWith("http")) {
                Uri uri = Uri.parse(pillInfo.getUrl());
                Glide.with(baseContext).load(uri).placeholder(R.drawable.my_pill_box).transform(new CircleCropTransform(baseContext))
                        .into(pillImageView);
            } else {
                Uri uri = Uri.fromFile(new File(pillInfo.getUrl()));
                Glide.with(baseContext).load(uri).placeholder(R.drawable.my_pill_box).transform(new CircleCropTransform(baseContext))
                        .into(pillImageView);
            }
        }
    }

    private void showErrorDialog(int resId) {
        // The OK button only closes the dialog. The back key can cancel it, but touching outside
        // cannot.
        AlertDialog ad = createAlertDialog(this, 0, getString(R.string.pill_info), getString(resId));
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        ad.setCancelable(true);
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Reports every fling as handled and does nothing else with it.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Returning here keeps the permissions[0] reads below from indexing an empty array.
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo("EditMedicineActivity", "permission is " + permissions[0]);
        // Code 0 comes from requestCameraPermission. A denied camera ends the flow with nothing
        // but a log line.
        if (requestCode == 0 && permissions[0].contains("CAMERA")) { //camera

            if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
                LogUtil.logInfo("EditMedicineActivity", "onRequestPermissionsResult CAMERA donothing");
                return;
            }

            //for camera, need get write permission.
            if (!VersionUtil.isAndroid13Plus() &&
                    !PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Below Android 13, a camera capture also needs storage write access. That access
                // is asked for with code 1001, and the capture resumes in the next branch.
                PermissionUtil.requestPermissionIfNeeded(this, "android.permission.WRITE_EXTERNAL_STORAGE", 1001);
                return;
            }

            captureImageToFile();
        } else if (requestCode == 1001 &&
                permissions[0].contains("WRITE_EXTERNAL_STORAGE")) { //WRITE_EXTERNAL_STORAGE
            // This branch is the second step of the camera flow. The capture starts only if
            // storage write access was granted.
            if (!PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                return;
            }
            captureImageToFile();

        } else if (requestCode == 1002) {
            // Code 1002 comes from requestStoragePermission. The permission checked again here is
            // the same one it asked for on this Android version.
            if (permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES")) {
                //RESPONSE TO ALBUM
                if (PermissionUtil.hasPermission(this, VersionUtil.isAndroid13Plus() ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    pickImageFromGallery();
                }
            }
        }
    }

    private void requestCameraPermission() {
        // When the permission is missing, only the request is made. The capture then starts from
        // onRequestPermissionsResult.
        if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
            PermissionUtil.requestPermissionIfNeeded(this, "android.permission.CAMERA", 0);
            return;
        }
        LogUtil.logInfo("EditMedicineActivity", "camera clicked");
        captureImageToFile();
    }


    private void requestStoragePermission() {
        // Android 13 and later use READ_MEDIA_IMAGES for the gallery, and older versions use
        // WRITE_EXTERNAL_STORAGE. The same choice is made again when the result arrives.
        String permission = VersionUtil.isAndroid13Plus() ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.WRITE_EXTERNAL_STORAGE";
        //RESPONSE TO ALBUM
        if (!PermissionUtil.hasPermission(this, permission)) {
            LogUtil.logInfo("EditMedicineActivity", "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(this, permission, 1002);
            return;
        }
        LogUtil.logInfo("EditMedicineActivity", "WRITE_EXTERNAL_STORAGE is also granted");
        pickImageFromGallery();
    }

    @Override
    public void onClick(View v) {
        // Besides the form's views, the cancel, take and choose ids belong to the photo dialog's
        // buttons.
        switch (v.getId()) {
            case R.id.pill_image_view: {
                photoPickerDialog.show();
            }
            break;
            case R.id.cancel_button: {
                photoPickerDialog.dismiss();
                break;
            }
            case R.id.take_photo_button: { //TAKE
                //to take photo
                requestCameraPermission();
                // The dialog is dismissed right after the permission request or capture starts,
                // whichever path requestCameraPermission took.
                photoPickerDialog.dismiss();
                break;
            }
            case R.id.choose_photo_button: { //CHOOSE
                requestStoragePermission();
                photoPickerDialog.dismiss();
                break;
            }
            case R.id.refillDate_edit: {
                datePickerDialog.show();
            }
            break;
            case R.id.name_button: {
                // Opening the picker already selects the first pharmacy on the button and sets
                // index 0, so saving without scrolling uses that pharmacy's id. The pharmacist
                // choices are rebuilt for it too.
                if (medicineList != null && medicineList.size() > 0) {
                    namePickerDialog.show();
                    nameButton.setText(((HealthCareModel) medicineList.get(0)).getName());
                    selectedNameIndex = 0;
                    updatePharmacistList(((HealthCareModel) medicineList.get(0)).getPharmacistJson());
                    pharmacistPickerDialog.setItems(pharmacistNames);
                } else {
                    showErrorDialog(R.string.name_empty);
                }
            }
            break;
            case R.id.pharmacist_button: {
                // This checks pharmacistNames, which reflects the last pharmacy whose list was
                // loaded, not whether a pharmacy was chosen.
                if (pharmacistNames != null && pharmacistNames.size() > 0) {
                    pharmacistPickerDialog.show();
                    pharmacistButton.setText((String) pharmacistNames.get(0));
                    selectedPharmacistIndex = 0;
                } else {
                    showErrorDialog(R.string.pharmacist_empty);
                }
            }
            break;
            case R.id.doctor_button: {
                // As with pharmacies, the first doctor is shown and index 0 is set as soon as the
                // picker opens.
                if (doctorList != null && doctorList.size() > 0) {
                    doctorPickerDialog.show();
                    doctorButton.setText(((HealthCareModel) doctorList.get(0)).getName());
                    selectedDoctorIndex = 0;
                } else {
                    showErrorDialog(R.string.doctor_empty);
                }
            }
            break;
            case R.id.save_button: {
                // Validation, filling pillInfo and the network send all happen inside savePill.
                savePill();
            }
            break;
            default:
                break;
        }
    }

    /**
     * All server results for this screen arrive here, and the request URL prefix decides which
     * branch handles them.
     */
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object data) {
            // The progress indicator is hidden before the data is checked, so a failure with no
            // usable data leaves no spinner running.
            dismissProgressAsync();
            LogUtil.logInfo("EditMedicineActivity", "obj : " + data);

            Map<String, Object> map = new HashMap<String, Object>(1);

            // Only Map failure data is examined, and only for editpill requests. Other failures
            // are logged and produce no dialog.
            if (data != null && data instanceof Map) {
                map = (Map<String, Object>) DisplayUtils.toMap(data);

                if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editpill")) {
                    long async_time = DisplayUtils.getLong(map, "async_time").longValue();
                    Integer status_code = DisplayUtils.getInteger(map, "status_code");
                    // Status 4019 gets its own message, and every other status gets the general
                    // save error. The dialog is posted with runOnUiThread.
                    if (status_code.intValue() == 4019) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(R.string.set_name_dialog_error_4019);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(R.string.set_name_dialog_error);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
            dismissProgressAsync();
            LogUtil.logInfo("EditMedicineActivity", "success response : " + response);
            // The response must hold "data.id" and "status_code". A missing key throws
            // JSONException, which is only printed.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editpill")) {
                JSONObject dataObject;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    dataObject = jsonObject.getJSONObject("data");
                    int pillId;
                    // The server id is written into pillInfo before the status check, so it
                    // changes even when the status is not "200".
                    pillId = dataObject.getInt("id");
                    pillInfo.setPillId(pillId);
                    String statusCode = jsonObject.getString("status_code");
                    // Only "200" saves the record locally for the current user, returns RESULT_OK
                    // with the new "pillId" to the caller and closes the screen.
                    if (statusCode.equals("200")) {
                        int userId = DeviceState.getInstance().getUserId();
                        MedicineInfoDao.getInstance().save(pillInfo, userId);
                        Intent data = new Intent();
                        data.putExtra("pillId", pillId);
                        EditMedicineActivity.this.setResult(Activity.RESULT_OK, data);
                        EditMedicineActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // The upload reply only stores the image URL in pillInfo. The image view was already
            // set when the bitmap was cropped.
            if (request.url.startsWith(ImageUploader.getServerUrl())) {
                dismissProgressAsync();
                LogUtil.logInfo("EditMedicineActivity", "image return map : " + map);

                String imageUrl = getDataText(map);

                LogUtil.logInfo("EditMedicineActivity", "imageUrl = " + imageUrl);
                pillInfo.setUrl(imageUrl);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/detailpill")) {


                LogUtil.logInfo("EditMedicineActivity", "onResponse pill/detailpill map is " + map.toString());

                // The detail reply is read from "data" and then "pill". Each field is copied into
                // a new PillInfo using the server's key names as they are.
                Map<String, Object> data = (Map<String, Object>) DisplayUtils.getMap(map, "data");
                Map<String, Object> pillMap = (Map<String, Object>) DisplayUtils.getMap(data, "pill");
                final PillInfo pillInfo = new PillInfo();
                pillInfo.setPillId(DisplayUtils.getInteger(pillMap, "id"));
                pillInfo.setTimes(DisplayUtils.getFloat(pillMap, "times"));
                pillInfo.setTotalNumber(DisplayUtils.getFloat(pillMap, "totalnumber"));
                pillInfo.setRemainNumber(DisplayUtils.getFloat(pillMap, "remaincount"));
                pillInfo.setUrl(DisplayUtils.getString(pillMap, "url"));
                pillInfo.setName(DisplayUtils.getString(pillMap, "name"));

                pillInfo.setPrescription(DisplayUtils.getString(pillMap, "rx_no"));
                pillInfo.setMedNo(DisplayUtils.getString(pillMap, "med_no"));
                pillInfo.setMedBrand(DisplayUtils.getString(pillMap, "med_brand"));
                pillInfo.setTakeDays(DisplayUtils.getFloat(pillMap, "take_days"));
                pillInfo.setRefillCount(DisplayUtils.getInteger(pillMap, "refill_count"));
                pillInfo.setApproveCount(DisplayUtils.getFloat(pillMap, "approve_count"));
                pillInfo.setRefillDate(DisplayUtils.getString(pillMap, "refill_date"));
                pillInfo.setAdvice(DisplayUtils.getString(pillMap, "advice"));
                pillInfo.setPhid(DisplayUtils.getInteger(pillMap, "phid"));
                pillInfo.setPharmacyName(DisplayUtils.getString(pillMap, "pharmacy"));
                pillInfo.setPhsid(DisplayUtils.getInteger(pillMap, "phsid"));
                pillInfo.setPharmacistName(DisplayUtils.getString(pillMap, "pharinacis"));
                pillInfo.setDoctorId(DisplayUtils.getInteger(pillMap, "doctorid"));
                pillInfo.setDoctorName(DisplayUtils.getString(pillMap, "doctor"));
                pillInfo.setThreshold(DisplayUtils.getInteger(pillMap, "threshold"));

                // The form is filled on the UI thread from this separate object. setPillInfo takes
                // only the ids from it into the shared pillInfo.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPillInfo(pillInfo);
                    }
                });

                dismissProgressAsync();
            }

            // Every path, including the ones that ignore the request, returns false.
            return false;
        }
    };

    private void clearForm() {
        // Resets the photo to the add-photo image and empties the text fields and picker buttons.
        // It does not touch pillInfo, so addMedicine replaces that separately.
        pillImageView.setImageDrawable(getResources().getDrawable(R.drawable.pill_add_photo));
        noteEdit.setText("");
        medNumberEdit.setText("");
        nameEdit.setText("");
        brandEdit.setText("");
        timesEdit.setText("");
        totalCountEdit.setText("");
        takeDaysEdit.setText("");
        refillCountEdit.setText("");
        refillDateButton.setText("");
        approveCountEdit.setText("");
        adviceEdit.setText("");
        nameButton.setText("");
        pharmacistButton.setText("");
        doctorButton.setText("");
    }

    /**
     * 保存药品信息
     */
    private void savePill() {
        // Name, times and total count are required. Any of them empty shows a toast and nothing is
        // sent.
        if (TextUtils.isEmpty(nameEdit.getText()) ||
                TextUtils.isEmpty(timesEdit.getText()) ||
                TextUtils.isEmpty(totalCountEdit.getText())
        ) {
            showToast(R.string.need_emilement_fiull, 0);
            return;
        }
        float perTimes = Float.parseFloat(timesEdit.getText().toString());
        float totalCount = Float.parseFloat(totalCountEdit.getText().toString());
        // A dose larger than the total is refused. Times 3 with total 2 shows the toast, while
        // equal values pass.
        if (perTimes > totalCount) {
            showToast(R.string.times_not_lagger_count, 0);
            return;
        }
        showDefaultProgress();
        // currentPillId is -1 for a new pill, or the id of the record being edited.
        pillInfo.setPillId(currentPillId);
        pillInfo.setName(nameEdit.getText().toString());
        pillInfo.setTimes(Float.parseFloat(timesEdit.getText().toString()));
        pillInfo.setRemainNumber(Float.parseFloat(totalCountEdit.getText().toString()));
        // The entered count sets both the remaining and the total number, so saving resets the
        // remaining count to the full amount.
        pillInfo.setTotalNumber(Float.parseFloat(totalCountEdit.getText().toString()));

        // Optional fields overwrite pillInfo only when filled in. An emptied optional field leaves
        // the record's earlier value as it was.
        if (!TextUtils.isEmpty(noteEdit.getText())) {
            pillInfo.setPrescription(noteEdit.getText().toString());
        }
        if (!TextUtils.isEmpty(medNumberEdit.getText())) {
            pillInfo.setMedNo(medNumberEdit.getText().toString());
        }
        if (!TextUtils.isEmpty(brandEdit.getText())) {
            pillInfo.setMedBrand(brandEdit.getText().toString());
        }
        if (!TextUtils.isEmpty(takeDaysEdit.getText())) {
            pillInfo.setTakeDays(Float.parseFloat(takeDaysEdit.getText().toString()));
        }
        if (!TextUtils.isEmpty(refillCountEdit.getText())) {
            pillInfo.setRefillCount(Integer.parseInt(refillCountEdit.getText().toString()));
        }
        if (!TextUtils.isEmpty(refillDateButton.getText())) {
            pillInfo.setRefillDate(refillDateButton.getText().toString());
        }
        if (!TextUtils.isEmpty(approveCountEdit.getText())) {
            pillInfo.setApproveCount(Float.parseFloat(approveCountEdit.getText().toString()));
        }
        if (!TextUtils.isEmpty(adviceEdit.getText())) {
            pillInfo.setAdvice(adviceEdit.getText().toString());
        }
        // A non-empty picker button means a choice was made, so the stored index is used to find
        // the id, or the loaded id is kept when the index is -1. An empty button stores "" and the
        // id -1.
        if (!TextUtils.isEmpty(nameButton.getText().toString())) {
            pillInfo.setPharmacyName(nameButton.getText().toString());
            if (selectedNameIndex >= 0) {
                pillInfo.setPhid(((HealthCareModel) medicineList.get(selectedNameIndex)).getId());
            }
        } else {
            pillInfo.setPharmacyName("");
            pillInfo.setPhid(-1);
        }
        if (!TextUtils.isEmpty(pharmacistButton.getText().toString())) {
            pillInfo.setPharmacistName(pharmacistButton.getText().toString());
            if (selectedPharmacistIndex >= 0) {
                pillInfo.setPhsid(((PharmacistInfo) pharmacistList.get(selectedPharmacistIndex)).getPharmacistId());
            }
        } else {
            pillInfo.setPharmacistName("");
            pillInfo.setPhsid(-1);
        }
        if (!TextUtils.isEmpty(doctorButton.getText().toString())) {
            pillInfo.setDoctorName(doctorButton.getText().toString());
            if (selectedDoctorIndex >= 0) {
                pillInfo.setDoctorId(((HealthCareModel) doctorList.get(selectedDoctorIndex)).getId());
            }
        } else {
            pillInfo.setDoctorName("");
            pillInfo.setDoctorId(-1);
        }
        if (!TextUtils.isEmpty(intakeDaysEdit.getText().toString())) {
            pillInfo.setThreshold(Integer.parseInt(intakeDaysEdit.getText().toString()));
        } else {
            // An empty threshold field stores the default of 7.
            pillInfo.setThreshold(7);
        }

        LogUtil.logInfo("EditMedicineActivity", "upLoadPill()  pill : " + pillInfo);
        // The current time in seconds goes along with the edit request, and the reply returns
        // through networkCallback's editpill branch.
        long asyncTime = DateUtils.getNowSeconds();
        showDefaultProgress();
        networkRequester.editPills(asyncTime,
                DeviceState.getInstance().getUserId(), pillInfo, networkCallback);

    }

    /**
     * 更新店员列表
     *
     * @param pharmacistJson
     */
    private void updatePharmacistList(String pharmacistJson) {
        // Both lists are cleared first, so empty or missing JSON leaves the pharmacist picker with
        // no entries.
        pharmacistNames.clear();
        pharmacistList.clear();
        if (!TextUtils.isEmpty(pharmacistJson)) {
            // The parsed result replaces the list object, while the names stay in the existing
            // pharmacistNames list.
            pharmacistList = HealthCareModel.parsePharmacists(pharmacistJson);
            int count = pharmacistList.size();
            for (int i = 0; i < count; i++) {
                pharmacistNames.add(((PharmacistInfo) pharmacistList.get(i)).getName());
            }
        }
        // A pharmacist name that does not belong to the new pharmacy is cleared from the button,
        // so savePill then stores an empty name and id -1.
        if (!pharmacistNames.contains(pharmacistButton.getText().toString())) {
            pharmacistButton.setText("");
        }
    }

    /**
     * Path of the temporary image file. Both image result handlers set it to
     * FileConstants.tempFacePath, and onResultOk1001 reads the file back from it.
     */
    String photoPath = null;

    private void uploadImage(final Bitmap bitmap) {
        showDefaultProgress();
        // The progress indicator is already showing when this early return skips a null bitmap or
        // a missing requester.
        if (bitmap == null || networkRequester == null) {
            return;
        }
        // A fixed version of 0 is passed to every upload.
        final int version = 0;
        // The upload runs on its own thread, and its result comes back through networkCallback.
        new Thread(new Runnable() {
            public void run() {
                LogUtil.logInfo("EditMedicineActivity", "uploadImage()");
                // The upload runs off the UI thread, and its reply reaches networkCallback through
                // the ImageUploader URL branch.
                networkRequester.uploadImage(bitmap, version,
                        networkCallback);
            }
        }).start();
    }

    @Override
    protected void onResultOk1001(Intent aResult) {
        super.onResultOk1001(aResult);
        // Reads back the image file at photoPath, which the two handlers below make the crop
        // destination. If no path is set or the file cannot be decoded, nothing happens.
        if (photoPath != null && photoPath.length() > 0) {
            File file = new File(photoPath);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                showDefaultProgress();
                // The processed bitmap is both uploaded and shown, so the view matches what the
                // server receives.
                Bitmap tempFaceBitmap = DisplayUtils.processBitmap(bitmap);
                uploadImage(tempFaceBitmap);
                pillImageView.setImageBitmap(tempFaceBitmap);
                // The temporary file is deleted once it has been decoded, so the next capture or
                // pick starts from a fresh file.
                file.delete();
            }
        }
    }

    @Override
    protected void onResultOk1000Data(Intent aResult) {
        super.onResultOk1000Data(aResult);
        // After a capture, the temporary file is cropped onto itself, because source and
        // destination below are the same Uri.
        photoPath = FileConstants.tempFacePath;
        Uri dstUri = FileConstants.tempFaceUri;

        // On Android Q and later, the file is passed as a content Uri from this app's
        // ".fileprovider" authority instead of the fixed temp Uri.
        if (VersionUtil.isAndroidQPlus()) {
            dstUri = FileProvider.getUriForFile(this,
                    getApplicationInfo().packageName + ".fileprovider",
                    new File(photoPath).getAbsoluteFile());
        }

        // The crop asks for 1000 by 1000, and its output lands at photoPath for onResultOk1001 to
        // read.
        cropImage(dstUri, dstUri, 1000, 1000);
    }

    @Override
    protected void onResultOk1002(Intent aResult) {
        // Turns the gallery result into a file path, so it can be wrapped in a FileProvider Uri on
        // Android Q and later.
        Uri imageSrcUri = getImageUri(aResult);
        String strSrcPath = ImageLoader.getImagePathFromUri(
                this, imageSrcUri);
        LogUtil.logInfo("EditMedicineActivity", "strSrcPath is " + strSrcPath);
        Uri srcUri = imageSrcUri;
        if (VersionUtil.isAndroidQPlus()) {
            File file = new File(strSrcPath);
            srcUri = FileProvider.getUriForFile(this,
                    getApplicationInfo().packageName + ".fileprovider",
                    file.getAbsoluteFile());
        }

        // The crop destination is the same temporary file the camera path uses, so onResultOk1001
        // handles both sources alike.
        photoPath = FileConstants.tempFacePath;
        Uri dstUri = FileConstants.tempFaceUri;

        if (VersionUtil.isAndroidQPlus()) {
            File file = new File(photoPath);
            dstUri = FileProvider.getUriForFile(this,
                    getApplicationInfo().packageName + ".fileprovider",
                    file.getAbsoluteFile());
        }
        LogUtil.logInfo("EditMedicineActivity", "on album result srcuri is " + srcUri.toString());
        LogUtil.logInfo("EditMedicineActivity", "on album result dsturi is " + dstUri.toString());

        // The crop goes from the picked image to the temporary file, so the original gallery image
        // is left unchanged.
        cropImage(srcUri, dstUri, 1000, 1000);
    }

}
