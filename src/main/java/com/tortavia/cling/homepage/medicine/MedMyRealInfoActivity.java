/*
 * Edits the owner's own contact record. initData loads the stored owner model into the form, or
 * creates a new model with id 0 when none is stored, and saveInfo copies the fields back and sends
 * the model to pill/editcontact. Only a "200" status saves the model to the local table and closes
 * the screen. myInfo is shared by the date picker callback, saveInfo and the response handler, so
 * the picked birthday and the edited text reach both the request and the stored row. onCreate
 * binds the views before initData writes into them.
 */
package com.tortavia.cling.homepage.medicine;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.MedInfoPickerDialog;
import app.gps.db.MedicineDoctorTable;
import app.model2.HealthCareModel;
import app.net.ResponseListener;
import app.net.ServerRequest;

/**
 * onClick routes the birthday and save buttons by view id.
 */
public class MedMyRealInfoActivity extends ClingBleBaseActivity implements View.OnClickListener {

  /**
   * Main Components Views
   */
  private EditText nameEdit;
  private EditText nickNameEdit;
  private Button birthdayButton;
  private EditText idNumberEdit;
  private EditText phoneEdit;
  private EditText weightEdit;
  private EditText heightEdit;
  private EditText addressEdit;
  private Button saveButton;

  /**
   * Other Dialog management module
   */
  private MedInfoPickerDialog birthdayPicker;

  /**
   * Important Data Instances
   */
  private HealthCareModel myInfo = null;
  /**
   * Only the String form of onResponse does any work, and the map form returns false.
   */
  private ResponseListener requestCallback = new ResponseListener() {
    @Override
    public void onFileDownloadResponse(ServerRequest sReq, Object obj) {

    }

    @Override
    public boolean onResponse(ServerRequest sReq, HashMap map) {
      return false;
    }

    @Override
    public void onResponse(ServerRequest sReq, String result) {
      // Progress is dismissed for every URL, but only the editcontact response is parsed.
      dismissProgressAsync();
      if (sReq.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editcontact")) {
        try {
          JSONObject jsonObject = new JSONObject(result);
          String status = jsonObject.getString("status_code");
          // Any other status leaves the screen open without a message.
          if (status.equals("200")) {
            // save success, update db and then finish activity
            showToast(R.string.save_info_success);
            // The local table is written only after the server has accepted the data.
            MedicineDoctorTable.getInstance().save(myInfo);
            finish(); // Finish Activity
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public boolean onSimpleResponse(ServerRequest sReq, HttpResponse response) {
      return false;
    }


    @Override
    public void onNetworkFailed(ServerRequest sReq, Object obj) {
      // The base class reports the failure, so the screen stays open for another save.
      showErrorMessage(obj);
      LogUtil.logInfo(TAG, "obj : " + obj);
      HashMap responseMap = new HashMap(1);
      if (null != obj && obj instanceof Map) {
        Map map = DisplayUtils.asMap(obj);
        if (sReq.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editcontact")) {
          int value = DisplayUtils.getIntValue(map, "status_code");
        }
      }
    }
  };

  /**
   * Must run before initData, which writes into these views.
   */
  private void bindViews() {
    navBar.setNavTitle(R.string.med_doctor_info_title);
    nameEdit = (EditText) findViewById(R.id.med_real_info_name);
    nickNameEdit = (EditText) findViewById(R.id.med_real_info_nick);
    birthdayButton = (Button) findViewById(R.id.med_real_info_birthday);
    idNumberEdit = (EditText) findViewById(R.id.med_real_info_id_num);
    phoneEdit = (EditText) findViewById(R.id.med_real_info_phone);
    weightEdit = (EditText) findViewById(R.id.med_real_info_weight);
    heightEdit = (EditText) findViewById(R.id.med_real_info_height);
    addressEdit = (EditText) findViewById(R.id.med_real_info_address);
    saveButton = (Button) findViewById(R.id.med_real_info_save);
  }

  @Override
  protected void initNavBar() {
    super.initNavBar();
    navBar = (NavigationBarView) findViewById(R.id.med_real_info_title_bar);
  }

  private void initData() {
    myInfo = MedicineDoctorTable.getInstance().getOwner();
    Log.d(TAG, "initView: myInfo :" + myInfo);
    if (null != myInfo) {
      // Each box is filled from the same getter whose setter saveInfo later uses for that box, so
      // any change to this pairing must be made in both places.
      nameEdit.setText(myInfo.getName());
      nickNameEdit.setText(myInfo.getPhone());
      birthdayButton.setText(myInfo.getBirthDate());
      idNumberEdit.setText(myInfo.getCountry());
      phoneEdit.setText(myInfo.getState());
      weightEdit.setText(myInfo.getCity());
      heightEdit.setText(myInfo.getAddress());
      addressEdit.setText(myInfo.getPostCode());
    }
    // Creating a model here means the picker callback and saveInfo always have an object to write
    // to.
    if (myInfo == null) {
      myInfo = new HealthCareModel(); // add model
      myInfo.setId(0);
    }
    birthdayPicker = new MedInfoPickerDialog(MedMyRealInfoActivity.this);
    birthdayPicker.showDatePicker();
    birthdayPicker.setDateSelectedListener(new WheelDatePicker.OnDateSelectedListener() {
      @Override
      public void onDateSelected(WheelDatePicker picker, Date date) {
        // The pattern gives a four-digit year, a two-digit month and a two-digit day joined by
        // dashes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String selectedDate = DateUtils.formatDateWith(date, simpleDateFormat);
        birthdayButton.setText(selectedDate);
        // The date goes straight into the model, because saveInfo never reads the button text
        // back.
        myInfo.setBirthDate(selectedDate);
      }
    });

    birthdayButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
  }

  private void saveInfo() {
    // An empty name shows a toast, and no request is sent.
    if (TextUtils.isEmpty(nameEdit.getText())) {
      showToast(R.string.marks_medicine_remind_edit_name_empty);
      return;
    }
    myInfo.setName(nameEdit.getText().toString());
    myInfo.setPhone(nickNameEdit.getText().toString());
    myInfo.setCountry(idNumberEdit.getText().toString());
    myInfo.setState(phoneEdit.getText().toString());
    myInfo.setCity(weightEdit.getText().toString());
    myInfo.setAddress(heightEdit.getText().toString());
    myInfo.setPostCode(addressEdit.getText().toString());
    // The owner flag is set to 1 on every save.
    myInfo.setOwnerFlag(1);

    showDefaultProgress();
    int userId = DeviceState.getInstance().getUserId();
    // The progress shown above is dismissed in onResponse.
    networkRequester.addEditContact(userId, myInfo, requestCallback);
  }

  /**
   * Override Activity Life Cycle
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(TAG);
    // The order matters: bindViews assigns the views that initData fills and attaches listeners
    // to.
    bindViews();
    initData();
  }

  /**
   * Override BaseActivity functions
   */

  @Override
  protected void setActivityContentLayout() {
    super.setActivityContentLayout();
    setContentView(R.layout.activity_med_real_info);
  }

  /**
   * Override UI Click
   */
  @Override
  public void onClick(View v) {
    // The birthday button opens the date dialog, and the save button validates and uploads.
    switch (v.getId()) {
      case R.id.med_real_info_birthday:
        birthdayPicker.show();
        break;
      case R.id.med_real_info_save:
        saveInfo();
        break;
      default:
        break;

    }
  }

  /**
   * Final Modifier
   */
  private static final String TAG = "MedMyRealInfoActivity";
}
