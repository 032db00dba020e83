/*
 * Form for creating or editing one emergency contact, including choosing, cropping and uploading
 * an avatar. onCreate reads a "contactid" extra: a positive id loads that contact from the
 * database, otherwise a new contact is made with onOff set. onResume fills the form from the
 * contact. An avatar comes from the camera or gallery through the context menu and permission
 * checks; the image is cropped to a temporary file, compressed and uploaded, and the upload reply
 * stores the returned URL in contact.avatar. Saving copies the fields into the contact, requires
 * all of them, and sends it to the server; the "set" reply triggers a "get", and that reply closes
 * the screen.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.model2.ContactInfo;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import cling.db.DatabaseHelper;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public class HealthContactEditActivity extends ClingFinalBaseActivity {
    /**
     * Loaded or created in onCreate; may be null if the database has no contact for the given id,
     * which onResume checks.
     */
    private ContactInfo contact;
    private int contactId;
    private String tag = HealthContactEditActivity.class.getSimpleName();
    private final int sourceCamera = 0;
    private final int sourceAlbum = 1;
    private final int sourceCrop = 2;

    private RecyclingImageView avatarView = null;
    /**
     * True only while the save button is being handled, so the missing-information toast is not
     * shown when leaving with the back button.
     */
    private boolean showErrors = false;

    /**
     * Path of the temporary face image that the crop writes to; set before cropping so
     * handleImageResult can find the result.
     */
    String imagePath = null;

    /**
     * Contacts occupy ids 1 to 4. An id outside that range gets countContacts() + 1, for example a
     * new contact with 2 stored becomes id 3. With 4 already stored it becomes 5, fails the range
     * check, and the limit toast is shown.
     */
    private void saveContact() {
        //save to server if valid
        if ((contact.id <= 0) || (contact.id > 4)) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            contact.id = databaseHelper.countContacts() + 1;
        }
        if ((contact.id > 0) && (contact.id <= 4)) {
            if (networkRequester != null) {
                if (networkRequester.updateSosContact(contact, HealthContactEditActivity.this.uploadCallback) == true) {
                    showDefaultProgress();
                }
            }
        } else {
            showToast(R.string.ID_ALREADY_4_PEOPLE_LEFT);
        }
    }
    /**
     * Closes the activity on the UI thread; it is called from the reply to the "get" that follows
     * a successful save.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeActivity();
            }
        });
    }
    /**
     * Copies all four text fields into the contact on every call, whatever the result. The input
     * counts as valid only when avatar, relation, email, phone and name are all non-null and
     * non-empty, so a contact without an uploaded avatar cannot be saved.
     */
    private boolean validateInput() {
        EditText inputText = (EditText) findViewById(R.id.relationEditText);
        contact.comment = inputText.getText().toString();
        inputText = (EditText) findViewById(R.id.emailEditText);
        contact.related = inputText.getText().toString();
        inputText = (EditText) findViewById(R.id.phoneEditText);
        contact.number = inputText.getText().toString();
        inputText = (EditText) findViewById(R.id.nameEditText);
        contact.name = inputText.getText().toString();

        boolean ret = true;
        if ((contact.avatar == null) || (contact.avatar.length() <= 0)
                || (contact.comment == null) || (contact.comment.length() <= 0)
                || (contact.related == null) || (contact.related.length() <= 0)
                || (contact.number == null) || (contact.number.length() <= 0)
                || (contact.name == null) || (contact.name.length() <= 0)) {
            ret = false;
        }
        if ((showErrors == true) && (ret == false)) {
            showToast(R.string.ID_EMERGENCY_FORM_MISSING_INFO);
        }
        return ret;
    }
    /**
     * Decodes the cropped image at imagePath. If decoding fails nothing is uploaded. If a path is
     * set, the temporary file is deleted in both cases after decoding.
     */
    private void handleImageResult(Intent data,boolean showProgress) {
        if ((imagePath != null) && (imagePath.length() > 0)) {
            File file = new File(imagePath);
            Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
            //compress the picture and upload it
            if (image != null) {
                showProgressMessage(getString(R.string.PROCESSING));
                // The compressed bitmap is what gets uploaded; the upload reply in uploadCallback
                // sets contact.avatar.
                Bitmap cover = DisplayUtils.compressBitmap(image);
                if (networkRequester != null) {
                    showDefaultProgress();
                    networkRequester.uploadImage(cover, 0, uploadCallback);
                }
            }
            file.delete();
        }
    }
    private void fillForm() {
        if (contact.comment != null) {
            ((EditText)findViewById(R.id.relationEditText)).setText(contact.comment);
        }
        if (contact.related != null) {
            ((EditText)findViewById(R.id.emailEditText)).setText(contact.related);
        }
        if (contact.number != null) {
            ((EditText)findViewById(R.id.phoneEditText)).setText(contact.number);
        }
        // A contact without a name is filled with the first stored contact's name from the
        // database.
        if (contact.name == null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            contact.name = databaseHelper.getFirstContactName();
        }
        if (contact.name != null) {
            ((EditText)findViewById(R.id.nameEditText)).setText(contact.name);
        }
        //load the avatar if not null
        if (contact.avatar != null) {
            loadImage(avatarView, contact.avatar, uploadCallback);
        }
    }
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.emergencyContactEditNavBar);
    }

    /**
     * Going back with incomplete input leaves without asking. With complete input a dialog asks
     * whether to save or discard. The dialog cannot be cancelled, so one of its two buttons must
     * be chosen.
     */
    @Override
    protected void handleNavBack() {
        //incomplete input just goes back, complete input asks whether to save
        boolean isValid = validateInput();

        if (isValid == false) {
            super.handleNavBack();
        } else {
            //show a dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);

            View dialogView;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.view_core_alertdialog,null);

            final AlertDialog dialog = builder.create();
            dialog.setView(dialogView, 0, 0, 0, 0);
            dialog.setCancelable(false);
            dialog.show();

            final TextView saveButton = (TextView) dialogView.findViewById(R.id.saveBtn);
            final TextView dismissButton = (TextView) dialogView.findViewById(R.id.dismissBtn);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Saving does not close the screen here; it closes once the server replies to
                    // the "get" that follows the save.
                    saveContact();
                }
            });
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    closeActivity();
                }
            });
            navBar.setNavLeftClickable(true);
        }
    }
    /**
     * Save button: turns error messages on only for this check, so missing fields produce a toast
     * here but not in handleNavBack.
     */
    @Override
    protected void onNavText2Clicked() {
        showErrors = true;
        if (validateInput() == true) {
            saveContact();
        }
        showErrors = false;
    }

    @Override
    protected void onResultOk1002(Intent data) {
        Uri originalUri = data.getData();
        imagePath = FileConstants.tempFacePath;
        cropImage(originalUri, FileConstants.tempFaceUri,1000,1000);
    }
    @Override
    protected void onResultOk1000Data(Intent data) {
        imagePath = FileConstants.tempFacePath;
        Uri imageUri = FileConstants.tempFaceUri;

        if (VersionUtil.isAtLeastNougat()) {
            File file2 = new File(imagePath).getAbsoluteFile();
            imageUri = FileProvider.getUriForFile(this,
                    HealthContactEditActivity.this.getApplicationInfo().packageName + ".fileprovider",
                    file2);
        }
        cropImage(imageUri,imageUri,1000,1000);

    }
    @Override
    protected void onResultOk1001(Intent data) {
        handleImageResult(data,true);
    }
    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onNetworkReady() {

    }

    /**
     * Shared by the upload, "get", "set" and "remove" requests of this screen; replies are told
     * apart by the prefix of the request URL.
     */
    private ResponseListener uploadCallback = new ResponseListener(){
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

            if (request.url.startsWith(ImageUploader.getServerUrl())) {
                dismissProgressAsync();
                // getDataText pulls the uploaded image URL out of the reply; without one the
                // avatar stays unchanged.
                String url = getDataText(map);
                LogUtil.logInfo(tag, "map in upload image response is " + map.toString());
                if (url != null) {
                    LogUtil.logInfo(tag, "url is " + url);
                    contact.avatar = url;
                    loadImage(avatarView, url, uploadCallback);
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/get")) {
                dismissProgressAsync();
                // Despite its name, dismissProgress closes this activity, which ends the save
                // sequence.
                HealthContactEditActivity.this.dismissProgress();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/set")) {
                //update finished, refresh the data
                dismissProgressAsync();
                if (networkRequester == null) {
                    return true;
                }
                // After a successful "set" the contact data is fetched again, and that reply
                // closes the screen.
                networkRequester.requestContactInfo(uploadCallback);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/remove")) {
                dismissProgressAsync();
            }
            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object result) {
            dismissProgressAsync();
            showErrorMessage(result);
        }
    };
    public HealthContactEditActivity() {
        super();
    }
    public void onAvatarClicked(View view) {
        openContextMenu(avatarView);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if(item.getItemId() == 0){
            String writePermission = Manifest.permission.CAMERA;
            if (PermissionUtil.hasPermission(this,writePermission)) {
                LogUtil.logInfo(tag,"camera clicked");

                captureImageToFile();
            } else {
                PermissionUtil.requestPermissionIfNeeded(this,writePermission, 0);
            }

        } else if (item.getItemId() == 1) {
            // Android 13 and later use READ_MEDIA_IMAGES; earlier versions check
            // WRITE_EXTERNAL_STORAGE.
            String writePermission =
                    VersionUtil.isAtLeastTiramisu() ?
                            android.Manifest.permission.READ_MEDIA_IMAGES:
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (PermissionUtil.hasPermission(this,writePermission)) {
                LogUtil.logInfo(tag,"WRITE_EXTERNAL_STORAGE is also granted");

                pickImageFromGallery();

            } else {
                LogUtil.logInfo(tag,"WRITE_EXTERNAL_STORAGE is not granted");
                PermissionUtil.requestPermissionIfNeeded(this,writePermission, 1002);
            }
        }

        return super.onContextItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);

        contactId = 0;
        Intent myIntent = this.getIntent();
        if (myIntent != null) {
            Bundle bundle = myIntent.getExtras();
            if (bundle != null) {
                Object contact = bundle.get("contactid");
                // The extra is used only when it is an Integer; otherwise contactId stays 0 and a
                // new contact is created.
                if ((contact != null) && (contact instanceof Integer)) {
                    contactId = ((Integer) contact).intValue();
                }
            }
        }
        //edit or create?
        String title = "";
        if (contactId > 0) {
            title = getString(R.string.TITLE_EDIT_CONTACT);
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            contact = databaseHelper.getContact(contactId);
        } else {
            title = getString(R.string.TITLE_ADD_CONTACT);
            contact = new ContactInfo();
            contact.onOff = true;
        }

        navBar.setNavTitle(title);
        navBar.setNavRightText(R.string.ID_EMERGENCY_NAV_SAVE);
        navBar.setNavRightTextEnable(true);
        navBar.setNavRightTextColor(Color.WHITE);
        avatarView = (RecyclingImageView) findViewById(R.id.avatarEditIcon);
        // Registering the avatar lets onAvatarClicked open its menu with a plain tap.
        registerForContextMenu(avatarView);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.equals(avatarView)) {
            menu.add(0, 0, 0, getString(R.string.takepicture));
            menu.add(0, 1, 0, getString(R.string.selectpic));
            menu.add(0, 2, 0, getString(R.string.cancel));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    /**
     * Only the first permission in the result is examined. A granted camera permission leads to
     * capture only if storage is also usable (always on Android 13 and later); otherwise storage
     * is requested with code 1001, whose grant then captures. Code 1002 opens the gallery once the
     * version's media permission is held. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        LogUtil.logInfo(tag,"permission is " + permissions[0]);
        if((requestCode == 0) && (permissions[0].contains("CAMERA"))) {
            String checkPermission = Manifest.permission.CAMERA;
            if (PermissionUtil.hasPermission(this,checkPermission)) {
                if (VersionUtil.isAtLeastTiramisu()
                        || PermissionUtil.hasPermission(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )) {

                    captureImageToFile();
                }else {
                    String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    PermissionUtil.requestPermissionIfNeeded(this, writePermission, 1001);
                }

            } else {
                LogUtil.logInfo(tag,"onRequestPermissionsResult CAMERA donothing");
            }
        } else if ((requestCode == 1001) && (permissions[0].contains("WRITE_EXTERNAL_STORAGE"))){
            String checkPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (PermissionUtil.hasPermission(this,checkPermission)) {
                captureImageToFile();
            }
        } else if ((requestCode == 1002) 
                && (permissions[0].contains("WRITE_EXTERNAL_STORAGE") 
                || permissions[0].contains("READ_MEDIA_IMAGES"))){
            String checkPermission =
                    VersionUtil.isAtLeastTiramisu() ? Manifest.permission.READ_MEDIA_IMAGES
                            : Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (PermissionUtil.hasPermission(this,checkPermission)) {
                pickImageFromGallery();
            }
        }
    }
    /**
     * Fills the form from the contact on every resume, including after returning from the camera,
     * gallery or crop screens.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if (contact != null) {
            fillForm();
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_health_contact_edit);
    }
}
