/*
 * Lets the user create or edit one health-care contact: a pharmacy (type 0, with a list of
 * pharmacists), a guardian (type 1) or a doctor (type 2), and sends it to the server. onCreate
 * reads the intent extras, binds the views, sets the title, then shapes the form for the type and,
 * when editing, fills it from the local table row. The photo runs through camera or gallery, then
 * crop, then upload, and the returned URL is kept for the next save. Saving and leaving both
 * rebuild a fresh model from the form and compare it with the loaded one. Every server reply
 * arrives in one shared callback that routes on the request URL.
 */
package com.tortavia.cling.homepage.medicine;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import app.gps.db.MedicineDoctorTable;
import app.gps.db.MedicineGuardianTable;
import app.gps.db.MedicinePharmacyTable;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util2.ImageLoader;

import app.model2.HealthCareModel;
import app.model2.PharmacistInfo;

import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;

import org.apache.http.HttpResponse;

import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

import app.dialog.CircleCropTransform;
import app.dialog.TakeOrChoosePhotoDialog;

/**
 * Screen holding the form. healthCareItem is the record as loaded, and editedHealthCareItem is
 * rebuilt from the form on each save or back press; the two are compared to find unsaved edits.
 */
public class MedecineHealthCareAddActivity extends ClingFinalBaseActivity implements View.OnClickListener {

    private static final String TAG = MedecineHealthCareAddActivity.class.getSimpleName();
    /**
     * Selects the table, save call, hints and visible fields: 0 pharmacy, 1 guardian, any other
     * value takes the doctor layout, though only 2 saves as a doctor.
     */
    private int healthCareType = 0;
    private EditText titleEdit;
    private EditText subtitleEdit;
    private EditText noteEdit;
    private EditText secondaryDetailEdit;
    private EditText primaryDetailEdit;
    private ClingSwitchButton secondarySwitch;
    private ClingSwitchButton primarySwitch;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private TextView thirdLabel;
    private TextView footerText;
    private TextView titleLabel;
    private TextView typeLabel;
    private EditText phoneEdit;
    private EditText addressEdit;
    private EditText emailEdit;
    private EditText faxEdit;
    private EditText remarkEdit;
    /**
     * Rebuilt from scratch by collectFormData, so it never holds stale values from an earlier
     * press.
     */
    private HealthCareModel editedHealthCareItem;
    private RecyclingImageView photoView;
    private TakeOrChoosePhotoDialog imagePickerDialog;
    private TextView saveButton;
    /**
     * Row id read from the extras; used only when isDetailMode is false, to load the existing row.
     */
    private int healthCareId;
    /**
     * When true, nothing is loaded, healthCareItem stays null and the record is sent with id 0;
     * when false, an existing row is loaded and edited.
     */
    private boolean isDetailMode = false;
    private boolean hasUnsavedChanges = false;
    /**
     * The row as loaded from the local table; null whenever isDetailMode is true, which is why
     * collectFormData and hasChanges read it only in the other mode.
     */
    private HealthCareModel healthCareItem;
    /**
     * URL returned by the photo upload; once set, it takes the place of the stored image URL in
     * the next collected model.
     */
    private String uploadedImageUrl = null;
    private SwipeRecyclerView pharmacistListView;
    private TextListAdapter pharmacistAdapter;
    private TextView addPharmacistButton;
    /**
     * Menu position of the last swipe delete, recorded in onSwipeDeleteItem.
     */
    private int swipeMenuPosition = -1;
    /**
     * Adapter position and server id of the pharmacist waiting on a server delete;
     * refreshPharmacistList resets both to -1.
     */
    private int pendingDeletePosition = -1;
    private int pendingDeleteId = -1;
    /**
     * Holds PharmacistInfo items and is the same list the adapter shows, so any change must be
     * followed by refreshPharmacistList to redraw.
     */
    private ArrayList pharmacistList = new ArrayList<>();
    /**
     * Read once, when the activity object is created; every save and delete request sends this id.
     */
    private int userId = DeviceState.getInstance().getProfile().userid;
    /**
     * Temp file the crop writes into; onResultOk1001 decodes and then deletes it, and a null or
     * empty value skips the upload.
     */
    String cameraImagePath = null;

    @Override
    protected void initNavBar() {
        navBar = findViewById(2131299411);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492949);
    }

    /**
     * Handles an image picked from the gallery: it resolves the file path, builds source and
     * target URIs and starts a 1000 by 1000 crop whose result reaches onResultOk1001.
     */
    @Override
    protected void onResultOk1002(Intent data) {
        Uri srcUri;
        Uri dstUri;
        Uri imageUri = getImageUri(data);
        String strSrcPath;
        strSrcPath = ImageLoader.getImagePathFromUri(this, imageUri);

        LogUtil.logInfo(TAG, "strSrcPath is " + strSrcPath);

        // When VersionUtil says a FileProvider is needed, the picked file is shared through this
        // app's ".fileprovider" authority; otherwise the picker's own URI is passed on.
        srcUri = (VersionUtil.useFileProvider()) ? FileProvider.getUriForFile(this,
                getApplicationInfo().packageName + ".fileprovider", new File(
                        strSrcPath).getAbsoluteFile()) : imageUri;

        // The crop is written to the temp face file. cameraImagePath must be set here, because
        // onResultOk1001 decodes that path.
        cameraImagePath = FileConstants.tempFacePath;
        // On versions that need a FileProvider, the plain temp URI is swapped for a content URI to
        // the same file.
        dstUri = FileConstants.tempFaceUri;

        if (VersionUtil.useFileProvider()) {
            dstUri = FileProvider.getUriForFile(this,
                    getApplicationInfo().packageName + ".fileprovider", new File(
                            cameraImagePath).getAbsoluteFile());
        }

        LogUtil.logInfo(TAG, "on album result srcuri is " + srcUri.toString());
        LogUtil.logInfo(TAG, "on album result dsturi is " + dstUri.toString());

        cropImage(srcUri, dstUri, 1000, 1000);
    }

    /**
     * Handles a camera capture: the photo sits in the temp face file, so it is cropped in place,
     * with that URI as both source and target.
     */
    @Override
    protected void onResultOk1000Data(Intent data) {
        super.onResultOk1000Data(data);
        Uri dstUri;
        // Set here as well, so that onResultOk1001 finds the path after a camera crop.
        cameraImagePath = FileConstants.tempFacePath;
        dstUri = FileConstants.tempFaceUri;
        if (VersionUtil.useFileProvider())
            dstUri = FileProvider.getUriForFile(this,
                    this.getApplicationInfo().packageName + ".fileprovider", new File(
                            cameraImagePath).getAbsoluteFile());

        cropImage(dstUri, dstUri, 1000, 1000);
    }

    /**
     * Handles the finished crop: it decodes the temp file, shrinks it for upload, shows it at once
     * and uploads it. The temp file is deleted only when decoding succeeded.
     */
    @Override
    protected void onResultOk1001(Intent data) {
        super.onResultOk1001(data);
        if (cameraImagePath != null && cameraImagePath.length() > 0) {
            File file = new File(cameraImagePath);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                showDefaultProgress();
                // The prepared bitmap both fills the photo view and is what gets uploaded, so the
                // preview matches the sent image.
                Bitmap uploadBitmap = DisplayUtils.prepareUploadBitmap(bitmap);
                photoView.setImageBitmap(uploadBitmap);
                uploadPhoto(uploadBitmap);
                file.delete();
            }
        }
    }

    /**
     * Back handling. In load mode it validates the form, then asks whether to save when the data
     * differs from what was loaded; otherwise it leaves at once. Each early return re-enables the
     * nav bar's left button.
     */
    @Override
    protected void handleNavBack() {
        if (!isDetailMode) {
            collectFormData();
            boolean bContainsData = false;
            // Pharmacy and guardian carry two email fields with switches, so they need the email
            // checks; other types need only a name.
            if (healthCareType == 0 || healthCareType == 1) {
                if (!TextUtils.isEmpty(editedHealthCareItem.getName())) {
                    bContainsData = true;
                    // Bit 0x1 is the first switch and 0x2 the second. A stored 0xff sets both,
                    // since 0xff & 0x1 = 1 and 0xff & 0x2 = 2; a value of 2 turns on only the
                    // second.
                    int iEmailSwitch1 = editedHealthCareItem.getEmailSwitch() & 0x1;
                    boolean switchstate1 = (iEmailSwitch1 > 0) ? true : false;
                    int iEmailSwitch2 = editedHealthCareItem.getEmailSwitch() & 0x2;
                    boolean switchstate2 = (iEmailSwitch2 > 0) ? true : false;
                    // An enabled switch requires a valid address in its field; a disabled one lets
                    // any text through.
                    if (switchstate1 && DisplayUtils.isValidEmail(editedHealthCareItem.getEmail()) == false) {
                        showToast(2131823099);
                        navBar.setNavLeftClickable(true);
                        return;
                    }

                    if (switchstate2 && DisplayUtils.isValidEmail(editedHealthCareItem.getSecondEmail()) == false) {
                        showToast(2131823096);
                        navBar.setNavLeftClickable(true);
                        return;
                    }
                } else {
                    showToast(2131823092);
                    navBar.setNavLeftClickable(true);
                    return;
                }
            } else {
                if (!TextUtils.isEmpty(editedHealthCareItem.getName())) {
                    bContainsData = true;

                } else {
                    showToast(2131823092);
                    navBar.setNavLeftClickable(true);
                    return;
                }
            }

            // Always true when reached, since every empty-name path has returned already.
            if (bContainsData) {
                // Stored in the field so the result of the check is kept after this method
                // returns.
                hasUnsavedChanges = hasChanges();
                if (hasUnsavedChanges) {
                    showSaveConfirmDialog();
                } else {
                    super.handleNavBack();
                }
            }
        } else {
            super.handleNavBack();
        }
        navBar.setNavLeftClickable(true);
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * Reads the type, the mode and, in load mode only, the row id. With no intent or no extras the
     * defaults stay: type 0, load mode and id 0.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        healthCareType = extras.getInt("med_healthcare_type");
        isDetailMode = extras.getBoolean("med_healthcare_add_or_detail");
        if (!isDetailMode) {
            healthCareId = extras.getInt("med_healthcare_id");
        }
    }

    /**
     * Must run before setupTitle and setupListeners, which use these views. The pharmacist list
     * gets a vertical layout, a divider and the swipe delete menu here; clicks on items open the
     * edit dialog.
     */
    private void bindViews() {
        titleEdit = findViewById(2131296541);
        subtitleEdit = findViewById(2131296543);
        titleLabel = findViewById(2131302548);
        noteEdit = findViewById(2131296540);
        primaryDetailEdit = findViewById(2131296545);
        secondaryDetailEdit = findViewById(2131296542);
        secondarySwitch = findViewById(2131300490);
        primarySwitch = findViewById(2131300491);
        primaryLabel = findViewById(2131302551);
        secondaryLabel = findViewById(2131302550);
        thirdLabel = findViewById(2131302554);
        footerText = findViewById(2131302555);
        typeLabel = findViewById(2131302549);
        phoneEdit = findViewById(2131296539);
        addressEdit = findViewById(2131296546);
        emailEdit = findViewById(2131296538);
        faxEdit = findViewById(2131296537);
        remarkEdit = findViewById(2131296544);
        photoView = findViewById(2131298367);
        saveButton = findViewById(2131302556);
        imagePickerDialog = new TakeOrChoosePhotoDialog(this);
        // This activity is the listener for the picker dialog's buttons, so their clicks arrive in
        // onClick.
        imagePickerDialog.setButtonsClickListener(this);
        pharmacistListView = findViewById(2131299541);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        pharmacistListView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                RecyclerView.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(2131231585));
        pharmacistListView.addItemDecoration(dividerItemDecoration);
        pharmacistListView.setSwipeMenuCreator(swipeMenuCreator);
        pharmacistListView.setOnItemMenuClickListener(menuClickListener);
        pharmacistListView.setOnItemClickListener(pharmacistClickListener);
        addPharmacistButton = findViewById(2131302541);
    }

    /**
     * Sets the type's default photo and name hint, plus the common hints. It turns both email
     * switches off, which loadHealthCareData then corrects from the stored record.
     */
    private void applyHints() {
        switch (healthCareType) {
            case 0:
                photoView.setImageDrawable(
                        baseContext.getResources().getDrawable(2131231299));
                titleEdit.setHint(2131825855);
                typeLabel.setText(2131825948);
                break;
            case 1:
                photoView.setImageDrawable(
                        baseContext.getResources().getDrawable(2131231298));
                titleEdit.setHint(2131825672);
                typeLabel.setText(2131825949);
                break;
            // The default branch sets no type label; setupListeners hides that label for these
            // types anyway.
            default:
                photoView.setImageDrawable(
                        baseContext.getResources().getDrawable(2131231297));
                titleEdit.setHint(2131825648);
                break;
        }

        subtitleEdit.setHint(2131825809);
        noteEdit.setHint(2131825809);
        secondaryDetailEdit.setHint(2131825807);
        primaryDetailEdit.setHint(2131825807);
        secondarySwitch.setSwitchState(false);
        primarySwitch.setSwitchState(false);
        phoneEdit.setHint(2131825805);
        addressEdit.setHint(2131825811);
        emailEdit.setHint(2131825804);
        faxEdit.setHint(2131825806);
        remarkEdit.setHint(2131825810);
    }

    /**
     * Guardian and doctor have their own titles; 0 and any unknown type fall back to the default.
     */
    private void setupTitle() {
        int titleRes;
        switch (healthCareType) {
            case 1:
                titleRes = 2131823094;
                break;
            case 2:
                titleRes = 2131823093;
                break;
            default:
                titleRes = 2131823095;
                break;
        }
        navBar.setNavTitle(titleRes);
    }

    /**
     * Tells whether the form differs from the loaded row by comparing the two flattened strings;
     * it needs healthCareItem, so it is only called in load mode.
     */
    private boolean hasChanges() {
        String originalString = buildAddressString(healthCareItem);
        String editedString = buildAddressString(editedHealthCareItem);

        return !originalString.equals(editedString);
    }

    /**
     * Joins the non-empty fields in a fixed order and ends with the switch value. Name "A", phone
     * "1" and switch 0 give "A10". Both models must pass through this same method for the
     * comparison to mean anything.
     */
    private String buildAddressString(HealthCareModel item) {
        String result = "";
        if (!TextUtils.isEmpty(item.getName()))
            result += item.getName();
        if (!TextUtils.isEmpty(item.getPhone()))
            result += item.getPhone();
        if (!TextUtils.isEmpty(item.getEmail()))
            result += item.getEmail();
        if (!TextUtils.isEmpty(item.getSecondEmail()))
            result += item.getSecondEmail();
        if (!TextUtils.isEmpty(item.getCountry()))
            result += item.getCountry();
        if (!TextUtils.isEmpty(item.getState()))
            result += item.getState();
        if (!TextUtils.isEmpty(item.getCity()))
            result += item.getCity();
        if (!TextUtils.isEmpty(item.getAddress()))
            result += item.getAddress();
        if (!TextUtils.isEmpty(item.getImgUrl()))
            result += item.getImgUrl();
        if (!TextUtils.isEmpty(item.getPostCode()))
            result += item.getPostCode();
        if (!TextUtils.isEmpty(item.getFax()))
            result += item.getFax();
        if (!TextUtils.isEmpty(item.getPharmacistJson()))
            result += item.getPharmacistJson();
        // Appended even when 0, so a change in either email switch alone still counts as a change.
        result += item.getEmailSwitch();
        return result;
    }

    /**
     * Attaches the field listeners and shows or hides views by type. It then applies the hints and
     * only afterwards loads the record, so the loaded values and switch states replace the
     * defaults rather than being reset by them.
     */
    private void setupListeners() {
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the hint while the name field is focused and restores it from the view's
                // tag on blur.
                EditText editText = (EditText) v;
                // Keep the hint in the tag while the field is focused
                if (hasFocus) {
                    editText.setTag(editText.getHint().toString());
                }

                editText.setHint(!hasFocus ? editText.getTag().toString() : "");
            }
        });

        // Each switch enables or disables its email field. When off, the field cannot take focus
        // and uses the second colour; turning it on makes it focusable again in touch mode.
        primarySwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton view, boolean checkState) {
                if (checkState) {
                    primaryDetailEdit.setFocusableInTouchMode(true);
                    primaryDetailEdit
                            .setTextColor(getResources().getColor(2131099856));
                } else {
                    primaryDetailEdit.setFocusable(false);
                    primaryDetailEdit.setTextColor(getResources().getColor(2131099833));
                }

            }
        });

        secondarySwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton view, boolean checkState) {
                if (checkState) {
                    secondaryDetailEdit.setFocusableInTouchMode(true);
                    secondaryDetailEdit
                            .setTextColor(getResources().getColor(2131099856));
                } else {
                    secondaryDetailEdit.setFocusable(false);
                    secondaryDetailEdit.setTextColor(getResources().getColor(2131099833));
                }
            }
        });

        // Only pharmacies get the add-pharmacist button and its click listener; guardians also
        // hide the name label and the note field.
        if (healthCareType == 1) {
            titleLabel.setVisibility(View.GONE);
            noteEdit.setVisibility(View.GONE);
            addPharmacistButton.setVisibility(View.GONE);
        } else if (healthCareType == 2) {
            addPharmacistButton.setVisibility(View.GONE);
        } else {
            addPharmacistButton.setOnClickListener(addClickListener);
        }
        if (healthCareType == 0 || healthCareType == 1) {
            primarySwitch.setVisibility(View.VISIBLE);

            primaryDetailEdit.setVisibility(View.VISIBLE);
            secondarySwitch.setVisibility(View.VISIBLE);
            secondaryDetailEdit.setVisibility(View.VISIBLE);
            typeLabel.setVisibility(View.VISIBLE);
            primaryLabel.setVisibility(View.VISIBLE);
            secondaryLabel.setVisibility(View.VISIBLE);
            thirdLabel.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.VISIBLE);
        } else {
            primarySwitch.setVisibility(View.GONE);

            primaryDetailEdit.setVisibility(View.VISIBLE);
            secondarySwitch.setVisibility(View.GONE);
            secondaryDetailEdit.setVisibility(View.GONE);
            typeLabel.setVisibility(View.GONE);
            primaryLabel.setVisibility(View.GONE);
            secondaryLabel.setVisibility(View.GONE);
            thirdLabel.setVisibility(View.GONE);
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(2131825646);
        }

        applyHints();

        if (!isDetailMode) {
            loadHealthCareData();
        }

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePickerDialog.show();
            }
        });

        // Save runs the same name and email checks as back handling, then sends the record through
        // the request that matches its type. A type outside 0..2 passes the checks but sends
        // nothing.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectFormData();
                if (healthCareType == 0 || healthCareType == 1) {
                    if (TextUtils.isEmpty(editedHealthCareItem.getName())) {
                        showToast(2131823092);
                        return;
                    }
                    else {
                        // The shown toasts stop the save; nothing is sent until both enabled
                        // emails are valid.
                        boolean switchstate1 = (editedHealthCareItem.getEmailSwitch() & 0x1) > 0 ? true : false;
                        boolean switchstate2 = (editedHealthCareItem.getEmailSwitch() & 0x2) > 0 ? true : false;

                        if (switchstate1 && DisplayUtils.isValidEmail(editedHealthCareItem.getEmail()) == false) {
                            showToast(2131823099);
                            return;
                        }

                        if (switchstate2 && DisplayUtils.isValidEmail(editedHealthCareItem.getSecondEmail()) == false) {
                            showToast(2131823096);
                            return;
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(editedHealthCareItem.getName())) {
                        showToast(2131823092);
                        return;
                    }
                }

                if (healthCareType == 0) {
                    savePharmacy(editedHealthCareItem);
                } else if (healthCareType == 1) {
                    saveGuardian(editedHealthCareItem);
                } else if (healthCareType == 2) {
                    saveDoctor(editedHealthCareItem);
                }
            }
        });

    }

    /**
     * Builds a new model from the current form. The id and image come from the loaded row in load
     * mode, or are id 0 plus the uploaded URL otherwise. Each field maps to a model property, and
     * loadHealthCareData uses the same mapping in reverse, so the two must change together.
     */
    private void collectFormData() {
        editedHealthCareItem = new HealthCareModel();

        editedHealthCareItem.setType(healthCareType);
        editedHealthCareItem.setOwnerFlag(0);

        if (isDetailMode) {
            editedHealthCareItem.setId(0);
            // No record was loaded in this mode, so the image is only the one uploaded here, and
            // it may be null.
            editedHealthCareItem.setImgUrl(uploadedImageUrl);
        } else {
            editedHealthCareItem.setId(healthCareItem.getId());
            // A fresh upload wins; without one, the loaded row keeps its existing image URL.
            if (uploadedImageUrl != null && uploadedImageUrl.length() > 0) {
                LogUtil.logInfo(TAG, "new imgurl is " + uploadedImageUrl);
                editedHealthCareItem.setImgUrl(uploadedImageUrl);
            } else {
                editedHealthCareItem.setImgUrl(healthCareItem.getImgUrl());
            }

        }

        editedHealthCareItem.setName(titleEdit.getText().toString());

        editedHealthCareItem.setEmail(primaryDetailEdit.getText().toString());
        editedHealthCareItem.setSecondEmail(secondaryDetailEdit.getText().toString());

        // Packs the switches into bits: first on gives 1, second on gives 2, both on give 3.
        int i = (primarySwitch.getSwitchState()) ? (1) : (0);

        if (secondarySwitch.getSwitchState()) {
            i = i | 0x2;
        }
        // Both switches on is stored as 0xff
        if (i == 3) {
            editedHealthCareItem.setEmailSwitch(0xff);
        } else {
            editedHealthCareItem.setEmailSwitch(i);
        }

        // Fields are stored under the model's property names in this fixed pairing: subtitleEdit
        // to phone, noteEdit to fax, phoneEdit to country, addressEdit to state, emailEdit to
        // city, faxEdit to address, remarkEdit to postCode.
        editedHealthCareItem.setPhone(subtitleEdit.getText().toString());

        editedHealthCareItem.setFax(noteEdit.getText().toString());
        editedHealthCareItem.setCountry(phoneEdit.getText().toString());
        editedHealthCareItem.setState(addressEdit.getText().toString());
        editedHealthCareItem.setCity(emailEdit.getText().toString());
        editedHealthCareItem.setAddress(faxEdit.getText().toString());
        editedHealthCareItem.setPostCode(remarkEdit.getText().toString());
        // Pharmacists travel both as JSON and as a list, and only for pharmacies with at least one
        // entry; otherwise neither is set on the model.
        if (healthCareType == 0 && pharmacistList != null && pharmacistList.size() > 0) {
            editedHealthCareItem.setPharmacistJson(
                    HealthCareModel.pharmacistsToJson(pharmacistList));
            editedHealthCareItem.setPharmacists(pharmacistList);
        }
    }

    /**
     * Reads the row for healthCareId from the local table of the current type, copies its values
     * into the form using the pairing from collectFormData, loads the photo and shows the
     * pharmacists.
     */
    private void loadHealthCareData() {
        switch (healthCareType) {
            case 1:
                healthCareItem = MedicineGuardianTable.getInstance()
                        .getById(healthCareId);
                break;
            case 0:
                healthCareItem = MedicinePharmacyTable.getInstance().getById(
                        healthCareId);
                // For pharmacies, the stored pharmacist JSON replaces the list's contents. The
                // list object itself is kept, because the adapter may already hold it.
                if (healthCareItem.getPharmacistJson() != null
                        && healthCareItem.getPharmacistJson().length() > 0) {
                    ArrayList pharmacists = HealthCareModel.parsePharmacists(
                            healthCareItem.getPharmacistJson());
                    pharmacistList.clear();
                    pharmacistList.addAll(pharmacists);
                }
                break;
            case 2:
                healthCareItem = MedicineDoctorTable.getInstance()
                        .getById(healthCareId);
                break;
        }

        // Null values leave the field empty so its hint shows.
        if (healthCareItem.getName() != null) {
            titleEdit.setText(healthCareItem.getName());
        }
        if (healthCareItem.getPhone() != null) {
            subtitleEdit.setText(healthCareItem.getPhone());
        }
        if (healthCareItem.getFax() != null) {
            noteEdit.setText(healthCareItem.getFax());
        }
        if (healthCareItem.getEmail() != null) {
            primaryDetailEdit.setText(healthCareItem.getEmail());
        }
        if (healthCareItem.getSecondEmail() != null) {
            secondaryDetailEdit.setText(healthCareItem.getSecondEmail());
        }
        // Switch state is restored only for the types that have switches. The focus and colour are
        // set here directly, matching what the switch listeners do.
        if (healthCareItem.getType() == 0
                || healthCareItem.getType() == 1) {
            int iEmailSwitch1 = healthCareItem.getEmailSwitch() & 0x1;
            boolean switchstate1 = (iEmailSwitch1 > 0) ? true : false;
            int iEmailSwitch2 = healthCareItem.getEmailSwitch() & 0x2;
            boolean switchstate2 = (iEmailSwitch2 > 0) ? true : false;

            if (switchstate1) {
                primarySwitch.setSwitchState(true);
                primaryDetailEdit.setFocusableInTouchMode(true);
                primaryDetailEdit
                        .setTextColor(getResources().getColor(2131099856));
            } else {
                primarySwitch.setSwitchState(false);
                primaryDetailEdit.setFocusable(false);
                primaryDetailEdit.setTextColor(getResources().getColor(2131099833));
            }

            if (switchstate2) {
                secondarySwitch.setSwitchState(true);
                secondaryDetailEdit.setFocusableInTouchMode(true);
                secondaryDetailEdit
                        .setTextColor(getResources().getColor(2131099856));
            } else {
                secondarySwitch.setSwitchState(false);
                secondaryDetailEdit.setFocusable(false);
                secondaryDetailEdit.setTextColor(getResources().getColor(2131099833));
            }
        }
        if (healthCareItem.getCountry() != null) {
            phoneEdit.setText(healthCareItem.getCountry());
        }

        if (healthCareItem.getState() != null) {
            addressEdit.setText(healthCareItem.getState());
        }

        if (healthCareItem.getCity() != null) {
            emailEdit.setText(healthCareItem.getCity());
        }

        if (healthCareItem.getAddress() != null) {
            faxEdit.setText(healthCareItem.getAddress());
        }

        if (healthCareItem.getPostCode() != null) {
            remarkEdit.setText(healthCareItem.getPostCode());
        }

        String strImagePath = healthCareItem.getImgUrl();

        // Remote or local image URIs load through Glide with a circular crop; with no URL, the
        // default drawable from applyHints stays.
        if (!TextUtils.isEmpty(strImagePath)) {
            LogUtil.logInfo(TAG, "item imagePath : " + strImagePath);
            Uri newImageUri = Uri.parse(strImagePath);
            Glide.with(baseContext)
                    .load(newImageUri)
                    .transform(new CircleCropTransform(baseContext))
                    .into(photoView);
        }

        if (healthCareType == 0 && pharmacistList != null && pharmacistList.size() > 0) {
            refreshPharmacistList();
        }
    }

    /**
     * The order matters: the extras decide the type and mode, the views must exist before the
     * title and listeners use them, and setupListeners also loads the record.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        readIntentExtras();

        bindViews();

        setupTitle();

        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles the picker dialog's buttons. The camera and gallery buttons ask for permission
     * first, the third only closes the dialog, and any other view returns with the dialog left
     * open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131303986:
                requestCameraPermission();
                break;
            case 2131303972:
                requestGalleryPermission();
                break;
            case 2131303971:
                break;
            default:
                return;
        }
        imagePickerDialog.dismiss();
    }

    /**
     * With camera permission already granted it captures at once; otherwise the request uses code
     * 0, and onRequestPermissionsResult picks the flow up again.
     */
    private void requestCameraPermission() {
        if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            PermissionUtil.requestPermissionIfNeeded(this, Manifest.permission.CAMERA, 0);
        } else {
            LogUtil.logInfo(TAG, "camera clicked");
            captureImageToFile();
        }
    }

    /**
     * From Android 13 (Tiramisu) on, READ_MEDIA_IMAGES is needed; earlier versions ask for
     * WRITE_EXTERNAL_STORAGE. Code 1002 marks a gallery request.
     */
    private void requestGalleryPermission() {
        String requestPermission = VersionUtil.isTiramisuOrAbove() ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!PermissionUtil.hasPermission(this, requestPermission)) {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
            PermissionUtil.requestPermissionIfNeeded(this, requestPermission, 1002);
        } else {
            LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
            pickImageFromGallery();
        }
    }

    /**
     * Resumes after a permission prompt. Code 0 (camera) may chain a storage request with code
     * 1001 on older Android. Either 0 or 1001 ends in capture once the needed permissions are
     * held, and 1002 opens the gallery when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo(TAG, "permission is " + permissions[0]);
        if (requestCode == 0 && permissions[0].contains("CAMERA")) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
                LogUtil.logInfo(TAG, "onRequestPermissionsResult CAMERA donothing");
                return;
            }
            // Before Android 13 the capture also needs storage, so a second prompt with 1001
            // follows and this method runs again for it.
            if (!VersionUtil.isTiramisuOrAbove()
                    && !PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtil.requestPermissionIfNeeded(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1001);
                return;
            }
        } else {
            // Any result other than the 1001 storage follow-up ends here: only a granted 1002
            // gallery request does anything further.
            if (requestCode != 1001 || !permissions[0].contains("WRITE_EXTERNAL_STORAGE")) {
                if (requestCode == 1002
                        && (permissions[0].contains("WRITE_EXTERNAL_STORAGE")
                                || permissions[0].contains("READ_MEDIA_IMAGES"))
                        && PermissionUtil.hasPermission(this, VersionUtil.isTiramisuOrAbove()
                                ? Manifest.permission.READ_MEDIA_IMAGES
                                : Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    pickImageFromGallery();
                }
                return;
            }
            if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
        }
        captureImageToFile();
    }


    /**
     * Receives every request this screen sends and routes on URL prefix. An upload stores the
     * image URL. A pharmacist delete removes the pending row. Any of the three saves leaves the
     * screen through handleBackKey.
     */
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            dismissProgressAsync();
            // The upload server URL is checked first, since it is a different host from the
            // service base.
            if (request.url.startsWith(ImageUploader.getServerUrl())) {
                // An empty or missing data field leaves the earlier URL in place, so the save
                // falls back to the previous image.
                String url = extractDataField(map, false);
                if (url != null && url.length() > 0) {
                    LogUtil.logInfo(TAG, "url is " + url);
                    uploadedImageUrl = url;
                }
            } else if (request.url.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "pill/deletepharinacis")) {
                LogUtil.logInfo(TAG, "onResponse pill/deletepharinacis map is " + map.toString());
                // Uses the position recorded in onSwipeDeleteItem; the refresh then resets both
                // pending markers to -1.
                pharmacistList.remove(pendingDeletePosition);
                refreshPharmacistList();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editpharmacy")) {
                LogUtil.logInfo(TAG, "onResponse pill/editpharmacy map is " + map.toString());
                handleBackKey();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editcontact")) {
                LogUtil.logInfo(TAG, "onResponse pill/editcontact map is " + map.toString());
                handleBackKey();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editdoctor")) {
                LogUtil.logInfo(TAG, "onResponse pill/editdoctor map is " + map.toString());
                handleBackKey();
            }
            // Returns false for every URL.
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        // A failure dismisses the progress and shows the error. The list and the pending delete
        // markers are left unchanged.
        @Override
        public void onNetworkFailed(ServerRequest request, Object errorDetails) {
            showErrorMessage(errorDetails);
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/deletepharinacis")) {
                LogUtil.logInfo(TAG, "onNetworkFailed pill/deletepharinacis is in ");
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editpharmacy")) {
                LogUtil.logInfo(TAG, "onNetworkFailed pill/editpharmacy is in");
            }
        }

        @Override
        public void onResponse(ServerRequest request, String response) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object virtualFile) {

        }
    };

    /**
     * Posts to the UI thread because replies may come from a network thread. The adapter is built
     * on first use and only notified after that; both pending delete markers are cleared each
     * time.
     */
    private void refreshPharmacistList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pharmacistAdapter == null) {
                    pharmacistAdapter = new TextListAdapter(
                            MedecineHealthCareAddActivity.this, pharmacistList);
                    pharmacistListView.setAdapter(pharmacistAdapter);
                } else {
                    LogUtil.logInfo(TAG, "updatePharmacistList arrPharmacistInfo size is " +
                            pharmacistList.size());
                    pharmacistAdapter.notifyDataSetChanged();
                }
                pendingDeleteId = -1;
                pendingDeletePosition = -1;
            }
        });
    }

    /**
     * Shows progress and starts the upload on a new thread. Without a bitmap or networkRequester
     * nothing is sent.
     */
    private void uploadPhoto(final Bitmap bitmap) {
        showDefaultProgress();
        if (bitmap != null && networkRequester != null) {
            // The upload runs off the UI thread, and its result arrives in networkCallback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.logInfo(TAG, "uploadImage()");
                    networkRequester.uploadImage(bitmap, 0, networkCallback);
                }
            }).start();
        }
    }

    /**
     * A tap on the swipe menu's delete item asks for confirmation before anything is removed.
     */
    private OnItemMenuClickListener menuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge,
                int adapterPosition) {
            showDeleteConfirmDialog(menuBridge, adapterPosition);
        }
    };

    /**
     * Gives every row one full-height delete item in the right-hand menu, with a fixed width taken
     * from a dimension resource.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu,
                int viewType) {
            int width = getResources().getDimensionPixelSize(2131165335);

            /*
             * 1. MATCH_PARENT 自适应高度，保持和Item一样高;
             * 2. 指定具体的高，比如80;
             * 3. WRAP_CONTENT，自身高度，不推荐;
             */
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    MedecineHealthCareAddActivity.this)
                    .setBackgroundColorResource(2131100127)
                    .setImage(2131231582)
                    .setTextColor(Color.WHITE).setText(2131822374)
                    .setWidth(width).setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * Deletes after confirmation. A pharmacist with a positive id is deleted on the server first,
     * and the row goes when the reply arrives; one with id 0 was added on this screen only, so it
     * is removed at once.
     */
    private void onSwipeDeleteItem(SwipeMenuBridge menuBridge, int adapterPosition) {
        menuBridge.closeMenu(); // 关闭被点击的菜单

        int menuPosition = menuBridge.getPosition(); // 获取菜单在RecyclerView的Item中的Position。

        swipeMenuPosition = menuPosition;
        pendingDeletePosition = adapterPosition;
        LogUtil.logInfo(TAG, "del Item: position = " + pendingDeletePosition);

        // The id is read now because the list may have changed by the time the server replies.
        pendingDeleteId = ((PharmacistInfo) pharmacistList.get(pendingDeletePosition)).getPharmacistId();

        // Pharmacists already stored on the server are deleted there first
        if (pendingDeleteId > 0) {
            showDefaultProgress();
            deletePharmacist(pendingDeleteId);
        } else {
            pharmacistList.remove(pendingDeletePosition);
            refreshPharmacistList();
        }
    }

    /**
     * Sends the pharmacy with its pharmacist data. The reply leaves the screen, and without
     * networkRequester nothing is sent.
     */
    private void savePharmacy(HealthCareModel pharmacy) {
        if (networkRequester != null) {
            showDefaultProgress();
            networkRequester.addEditPharmacy(userId, pharmacy, networkCallback);
        }
    }

    /**
     * Only the server delete runs here; the local row is removed in networkCallback on success.
     */
    private void deletePharmacist(int pharmacistId) {
        if (networkRequester != null) {
            showDefaultProgress();
            networkRequester.deletePharmacist(userId, pharmacistId, networkCallback);
        }
    }

    /**
     * One dialog serves both add and edit. With a pharmacist it prefills and edits that object in
     * place; with null it adds a new entry. A name is required, and the certificate may stay
     * empty.
     */
    private void showPharmacistDialog(final PharmacistInfo thisPharmacist) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);

        View view = getLayoutInflater().inflate(2131493418, null);
        final AlertDialog dialog = builder.create(); // 获取dialog
        TextView confirm = (TextView) view.findViewById(2131302544);
        final EditText getName = (EditText) view.findViewById(2131296536);
        final EditText getCertificate = (EditText) view.findViewById(2131296535);
        if (thisPharmacist != null) {
            if (thisPharmacist.getName() != null) {
                getName.setText(thisPharmacist.getName());
            }
            if (thisPharmacist.getCertificate() != null) {
                getCertificate.setText(thisPharmacist.getCertificate());
            }
        }

        // The zero spacing and the match-parent width are applied after show, when the window
        // exists, so the custom layout fills the width.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(getName.getText().toString())) {
                    showToast(2131823098);
                    return;
                } else {
                    if (thisPharmacist != null) {
                        thisPharmacist.setName(getName.getText().toString());
                        thisPharmacist.setCertificate(getCertificate.getText().toString());
                    } else {
                        PharmacistInfo pharmacist = new PharmacistInfo();
                        // Id 0 marks a pharmacist that is not yet on the server, which
                        // onSwipeDeleteItem relies on to delete it locally.
                        pharmacist.setPharmacistId(0);
                        pharmacist.setName(getName.getText().toString());
                        pharmacist.setCertificate(getCertificate.getText().toString());
                        pharmacistList.add(pharmacist);
                    }
                    refreshPharmacistList();
                    dialog.dismiss();
                }

            }
        });
    }

    /**
     * A tap on a row opens the dialog on that same object, so edits apply to the shared list
     * directly.
     */
    private OnItemClickListener pharmacistClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int pos) {
            showPharmacistDialog((PharmacistInfo) pharmacistList.get(pos));
        }
    };

    /**
     * Moves focus onto the add button, away from any text field, before opening an empty
     * pharmacist dialog.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addPharmacistButton.setFocusable(true);
            addPharmacistButton.setFocusableInTouchMode(true);
            addPharmacistButton.requestFocus();
            showPharmacistDialog(null);
        }
    };

    /**
     * Asks whether to save unsaved edits. Confirm sends the already collected model by type and
     * leaves when the reply arrives. Cancel drops the edits and leaves at once.
     */
    private void showSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);

        View view = getLayoutInflater().inflate(2131493415, null);
        final AlertDialog dialog = builder.create();

        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = view.findViewById(2131302558);
        TextView cancelButton = view.findViewById(2131302559);
        TextView confirmButton = view.findViewById(2131302560);

        title.setText(getString(2131823104));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (healthCareType == 0) {
                    savePharmacy(editedHealthCareItem);
                } else if (healthCareType == 1) {
                    saveGuardian(editedHealthCareItem);
                } else if (healthCareType == 2) {
                    saveDoctor(editedHealthCareItem);
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handleBackKey();
            }
        });
    }

    /**
     * Not cancelable, so a delete needs an explicit confirm or cancel; confirm passes the bridge
     * and position on to onSwipeDeleteItem.
     */
    private void showDeleteConfirmDialog(final SwipeMenuBridge menuBridge, final int adapterPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);

        View view = getLayoutInflater().inflate(2131493415, null);
        final AlertDialog dialog = builder.create();

        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = view.findViewById(2131302558);
        TextView cancelButton = view.findViewById(2131302559);
        TextView confirmButton = view.findViewById(2131302560);

        title.setText(getString(2131823102));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeDeleteItem(menuBridge, adapterPosition);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Guardians are saved through the contact request, and the reply leaves the screen.
     */
    private void saveGuardian(HealthCareModel model) {
        if (networkRequester != null) {
            showDefaultProgress();
            networkRequester.addEditContact(userId, model, networkCallback);
        }
    }

    /**
     * Doctors are saved through their own request, and the reply leaves the screen as for the
     * other types.
     */
    private void saveDoctor(HealthCareModel model) {
        if (networkRequester != null) {
            showDefaultProgress();
            networkRequester.addEditDoctor(userId, model, networkCallback);
        }
    }
}
