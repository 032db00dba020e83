/*
 * Builds or edits one medicine reminder: the user picks weekdays and a 24-hour time and collects a
 * list of pills, and the reminder is then sent to pill/editreminder. When the server answers with
 * status "200", the reminder is written to the local reminder table and the screen closes.
 * onCreate runs initViews before loadEditReminder, because loading fills the adapter, weekday
 * selector and time picker that initViews creates. Any extras in the launching intent put the
 * screen into edit mode. The pills rows and their pillIds are changed together by the add, edit
 * and delete paths, and both save paths refuse to upload while either list is empty. A
 * pill/allreminder map response replaces every stored reminder and pushes the set to the device.
 */
package com.tortavia.cling.homepage.medicine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.blur.RenderScriptBlur;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;


import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.gps.db.MedicineInfoDao;
import app.gps.db.MedicineRemindDao;
import app.model2.PillInfo;
import app.model2.PillReminder;
import app.net.ResponseListener;
import app.net.ServerRequest;

/**
 * The adapter calls editMed through OnEditClickListener when a row's edit control is used.
 */
public class AddMedicineRemindNewActivity extends ClingBleBaseActivity implements MedicineListAdapter.OnEditClickListener {
  /*Main View Variables*/
  private ReminderSelectWeekdayView mWeekdaySelector;
  private Button mAddPillBtn;
  private Button mSavePillBtn;
  private SwipeRecyclerView mPillsList;
  private MedicineListAdapter mPillsAdapter;

  /*Main View Data Variables*/
  private int remindId = 0;
  /**
   * 127 has the low seven bits set. The value is overwritten on every selector change, on load for
   * edit, and again just before upload.
   */
  private int weekdays = 127;
  private TimePicker timePicker = null;
  /**
   * uploadReminder builds this object fresh, and the success callback later stamps it with the
   * server id and stores it.
   */
  private static PillReminder reminderModel;
  /**
   * The adapter is constructed on this same list, so changes made here appear after a notify call.
   */
  private ArrayList pills;
  /**
   * These are Integer pill ids. uploadReminder joins them with commas, and loadEditReminder
   * rebuilds them from that string.
   */
  private ArrayList pillIds;
  /**
   * editMed sets this row index, and the request-code-2 result reads it, because that result
   * carries only a pill id.
   */
  private static int editPosition;
  /**
   * Decides between updating and inserting on success, and between reusing localId and allocating
   * a new one.
   */
  private boolean isEditing = false;
  private int localId;//对于编辑提醒获得的ID
  /*Callback for the reminder requests.*/
  private ResponseListener requestCallback = new ResponseListener() {
    @Override
    public void onFileDownloadResponse(ServerRequest sReq, Object o) {

    }

    // After dismissing progress, it reacts only to a Map payload for the editreminder URL, and
    // then offers a dialog that can retry the upload.
    @Override
    public void onNetworkFailed(ServerRequest sReq, Object obj) {
      dismissProgressAsync();
      LogUtil.logInfo(TAG, "obj : " + obj);
      final Map responseMap = new HashMap(1);
      if (null != obj && obj instanceof Map) {
        if (sReq.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editreminder")) {
          // runOnUiThread posts the dialog to the main thread, where Android views must be
          // touched.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              String errorMsg = DisplayUtils.getStringValue(responseMap, "error_msg");
              // Falls back to the generic failure text when no error message is found.
              if (TextUtils.isEmpty(errorMsg)) {
                showErrorDialog(getString(R.string.edit_remind_failed));
              } else {
                showErrorDialog(errorMsg);
              }
            }
          });
        }
      }
    }

    // Handles only the editreminder URL. For example, {"status_code":"200","data":{"id":42}}
    // stamps id 42 on reminderModel. Any other status only dismisses progress and leaves the
    // screen open.
    @Override
    public void onResponse(ServerRequest sReq, String result) {
      dismissProgressAsync();
      if (sReq.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editreminder")) {
        LogUtil.logInfo(TAG, "response of pill/editreminder : " + result);
        try {
          JSONObject jsonObject = new JSONObject(result);
          String status = jsonObject.getString("status_code");
          if (status.equals("200")) {
            // The server id replaces the one that was sent (0 for a new reminder), so the stored
            // row carries the server's id.
            int reminderId = jsonObject.getJSONObject("data").getInt("id");
            reminderModel.setReminderId(reminderId);

            /*Save result to DB*/
            if(isEditing){
              // update db reminder
              MedicineRemindDao.getInstance().update(reminderModel);
            }else{
              // Saved to db
              MedicineRemindDao.getInstance().insert(reminderModel);
            }
            // Pop Toast so that user know he has succeeded.
            showToast(R.string.save_success);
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
    public boolean onResponse(ServerRequest sReq, HashMap map) {
      // Handles only the allreminder URL.
      if (sReq.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/allreminder")) {
        LogUtil.logInfo(TAG, "onResponse pill/allreminder map is " + map.toString());
        Map data = DisplayUtils.getMapValue(map, "data");
        ArrayList reminders = DisplayUtils.getListValue(data, "reminders");

        // The table is cleared before the list is checked, so a missing or empty reminders list
        // leaves no reminders stored.
        MedicineRemindDao.getInstance().deleteAll();

        if (null != reminders && reminders.size() > 0) {
          int numReminders = reminders.size();
          for (int i = 0; i < numReminders; ++i) {
            Map reminderInfo = (Map) reminders.get(i);
            PillReminder model = new PillReminder();
            model.setReminderId(DisplayUtils.getIntValue(reminderInfo, "id"));
            model.setLocalId(DisplayUtils.getIntValue(reminderInfo,"localid"));
            model.setHour(DisplayUtils.getIntValue(reminderInfo, "hour"));
            model.setMinute(DisplayUtils.getIntValue(reminderInfo, "minute"));
            model.setWeekday(DisplayUtils.getIntValue(reminderInfo, "weekday"));
            model.setPillIds(DisplayUtils.getStringValue(reminderInfo, "pillids"));

            /*save to db*/
            MedicineRemindDao.getInstance().insert(model);

            // The device is updated once, after the last insert, so it receives the complete set.
            // Nothing is sent when communicatorService is null.
            if (i == (numReminders - 1) && communicatorService != null) {
              LogUtil.logInfo(TAG, "add to device");
              LogUtil.logInfo(TAG, "db remind size is " + MedicineRemindDao.getInstance().listSortedByTime().size());

              /*Set to device and upload to device.*/
              communicatorService.setPillReminderInfo();
              communicatorService.sendPillReminderInfo();
            }
          }
        }
      }
      return false;
    }
  };

  /**
   * Creates the views and both lists. loadEditReminder and every click path depend on these, so
   * this must run first.
   */
  private void initViews() {
    navBar.setNavTitle(R.string.nav_remind);
    pillIds = new ArrayList(5);
    //Setup Weekday Listener
    mWeekdaySelector = (ReminderSelectWeekdayView) findViewById(R.id.add_remind_weekday_select_ctrl);
    mWeekdaySelector.setWeekdayCtrlOnClickListener(new ReminderSelectWeekdayView.WeekdayListener() {
      @Override
      public void onWeekdaysChanged() {
        setContentChanged(true);
        // Each change re-reads the whole bit set from the selector.
        weekdays = mWeekdaySelector.getWeekdayBits();
      }
    });

    // Setup Timer Selector
    timePicker = (TimePicker) findViewById(R.id.add_remind_time_picker);
    // Blocks the picker's inner fields from taking focus.
    timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    timePicker.setIs24HourView(Boolean.TRUE);
    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
      @Override
      public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Any time change marks the content as changed, which makes handleBackKey show the blurred
        // mask.
        setContentChanged(true);
      }
    });

    // Control View Setup
    mAddPillBtn = (Button) findViewById(R.id.add_remind_add_pills_btn);
    mSavePillBtn = (Button) findViewById(R.id.add_remind_upload_btn);
    mPillsList = (SwipeRecyclerView) findViewById(R.id.add_remind_pills_list);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mPillsList.setLayoutManager(layoutManager);
    //Setup Item Divider
    DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
    Drawable mDivider = getResources().getDrawable(R.drawable.category_divider);
    itemDecoration.setDrawable(mDivider);
    mPillsList.addItemDecoration(itemDecoration);

    //Setup Item Swiper
    mPillsList.setSwipeMenuCreator(swipeMenuCreator);
    mPillsList.setOnItemMenuClickListener(menuClickListener);
    pills = new ArrayList(5);
    // The adapter gets the same list object that the result and delete handlers mutate.
    mPillsAdapter = new MedicineListAdapter(AddMedicineRemindNewActivity.this, pills);
    mPillsAdapter.setEditListener(this);
    mPillsList.setAdapter(mPillsAdapter);

    //Set Button Listener
    mAddPillBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A null bundle means adding a new pill, under request code 1.
        openEditMedicine(null);
      }
    });

    mSavePillBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Nothing is uploaded until at least one pill is listed.
        if(pills.size() <= 0 || pillIds.size() <= 0){
          return ;
        }
        uploadReminder();
      }
    });
  }

  /**
   * isEditing and localId are set before the lookup, so they stay set even when no stored reminder
   * matches remindid.
   */
  private void loadEditReminder(Bundle b) {
    isEditing = true;
    int remindId = b.getInt("remindid");
    localId = b.getInt("localid");
    PillReminder model = MedicineRemindDao.getInstance().findByRemindId(remindId);
    LogUtil.logInfo(TAG, "from edit reminderInforModel : " + remindId);
    if (null == model) {
      return;
    }

    String pillInfosId = model.getPillIds();
    // A stored string such as "3,7" splits into "3" and "7", which are parsed to ids 3 and 7 and
    // looked up for the current user.
    ArrayList pillInfosIdList = new ArrayList(Arrays.asList(pillInfosId.split(",")));
    LogUtil.logInfo(TAG, "pillInfosId : " + pillInfosIdList);
    int idNum = pillInfosIdList.size();
    for (int i = 0; i < idNum; ++i) {
      int id = Integer.parseInt(String.valueOf(pillInfosIdList.get(i)));
      int userId = DeviceState.getInstance().getUserId();
      PillInfo pillInfo = MedicineInfoDao.getInstance().findByIdAndUserId(id, userId);
      LogUtil.logInfo(TAG, "from edit init, pill : " + pillInfo);
      pills.add(pillInfo);
      // Each id is added together with its row, so index i in pills matches index i in pillIds.
      pillIds.add(Integer.valueOf(id));
    }
    mPillsAdapter.notifyDataSetChanged();

    weekdays = model.getWeekday();
    // The selector is synced to the stored bits, so the UI and the field agree.
    mWeekdaySelector.setWeekdayBits(weekdays);
    timePicker.setCurrentHour(model.getHour());
    timePicker.setCurrentMinute(model.getMinute());
    // Keeping the server id means uploadReminder sends it back, and the request edits that
    // reminder.
    this.remindId = model.getReminderId();
  }

  /**
   * Cancel finishes the activity and drops the unsaved reminder, while OK retries uploadReminder
   * using the current screen state.
   */
  private void showErrorDialog(String msg) {
    AlertDialog alertDialog = createAlertDialog(AddMedicineRemindNewActivity.this, 2, getString(R.string.add_pill_reminder_title_failed), msg);
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case AlertDialog.BUTTON_NEGATIVE:
            finish();
            break;
          default:
            break;
        }
      }
    });

    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.social_login_bind_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
          uploadReminder();
        }
      }
    });

    // The back key can dismiss the dialog, but a touch outside cannot.
    alertDialog.setCancelable(true);
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.show();
  }

  /**
   * Editing passes the tapped row's pillId under request code 2, and adding passes nothing under
   * code 1. onActivityResult tells the two apart by these codes.
   */
  private void openEditMedicine(Bundle data) {
    if (data != null) {
      Intent intent = new Intent(baseContext, EditMedicineActivity.class);
      int pos = data.getInt("itemPosition");
      PillInfo pillInfo = (PillInfo) pills.get(pos);
      intent.putExtra("pillId", pillInfo.getPillId());
      startActivityForResult(intent, 2);
    } else {
      Intent intent = new Intent(AddMedicineRemindNewActivity.this, EditMedicineActivity.class);
      startActivityForResult(intent, 1);
    }
  }

  /**
   * A new model is built from the UI on every call, so a retry from the error dialog sends the
   * current selections.
   */
  private void uploadReminder() {
    // Create New Model
    reminderModel = new PillReminder();
    // Get UI Selected Information
    if (null != mWeekdaySelector) {
      weekdays = mWeekdaySelector.getWeekdayBits();
    }
    // A new reminder takes one above the largest stored local id, so a maximum of 4 gives 5.
    // Editing reuses the id from the extras.
    reminderModel.setLocalId(isEditing?localId:(MedicineRemindDao.getInstance().getMaxLocalId() + 1));
    reminderModel.setHour(timePicker.getCurrentHour());
    reminderModel.setMinute(timePicker.getCurrentMinute());
    reminderModel.setWeekday(weekdays);
    reminderModel.setReminderId(remindId);
    // For example, [3, 7] becomes "3,7", the same format loadEditReminder splits.
    String pillIds_s = TextUtils.join(",", pillIds);
    LogUtil.logInfo(TAG, "upLoadReminder() successedPillIds : " + pillIds + " ,pillIds : " + pillIds_s);
    reminderModel.setPillIds(pillIds_s);
    LogUtil.logInfo(TAG, "new reminder : " + reminderModel);

    // Both the success and failure callbacks dismiss this progress indicator.
    showDefaultProgress();
    // Send New Reminder Request
    networkRequester.editPillRemind(DateUtils.getNowSeconds(), DeviceState.getInstance().getUserId(), reminderModel, requestCallback);
  }

  @Override
  protected void handleBackKey() {
    // With unsaved changes, it captures the window, blurs it with radius 25 and shows it on the
    // mask view before the base back handling runs.
    if (isContentChanged()) {
      ImageView maskView = (ImageView) findViewById(R.id.comm_common_mask);
      Bitmap bitmap = ClingCommonUtil.captureWindowBitmap(AddMedicineRemindNewActivity.this);
      Bitmap blurredBitmap = RenderScriptBlur.blurBitmap(AddMedicineRemindNewActivity.this, bitmap, 25);
      maskView.setVisibility(View.VISIBLE);
      maskView.setImageBitmap(blurredBitmap);
    }
    super.handleBackKey();
  }

  @Override
  protected void onTipsPositive() {
    // Applies the same empty-list guard as the save button before uploading.
    if(pills.size() <= 0 || pillIds.size() <= 0){
      return ;
    }
    uploadReminder();
  }

  @Override
  protected void initNavBar() {
    super.initNavBar();
    navBar = (NavigationBarView) findViewById(R.id.add_remind_title_bar);
  }

  /*MedicineListAdapter OnEdit Click Callback*/
  @Override
  public void editMed(int pos) {
    // The position is remembered here because the edit screen's result returns only a pill id.
    editPosition = pos;
    Bundle bundle = new Bundle();
    bundle.putInt("itemPosition", pos);
    openEditMedicine(bundle);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results and results without data change nothing.
    if (resultCode == RESULT_OK) {
      if (data != null) {
        // A missing extra yields 0, which is then looked up like any other id.
        int pillID = data.getIntExtra("pillId", 0);
        int userId = DeviceState.getInstance().getUserId();
        // This is marked before the switch, so any OK result with data counts as a change.
        setContentChanged(true);
        PillInfo pill = MedicineInfoDao.getInstance().findByIdAndUserId(pillID, userId);
        switch (requestCode) {
          // The row and its id are appended together, and only if the id is not already present.
          case 1:// added a pill
            // pillID is boxed to an Integer, so contains compares by value against the stored
            // Integers.
            if (!pillIds.contains(pillID)) {
              pills.add(pill);
              pillIds.add(Integer.valueOf(pillID));
            }
            mPillsAdapter.notifyDataSetChanged();
            break;
          case 2:// edited a pill
            // Both lists are replaced at the same index, and only that row is redrawn.
            pills.remove(editPosition);
            pills.add(editPosition, pill);
            pillIds.remove(editPosition);
            pillIds.add(editPosition, Integer.valueOf(pill.getPillId()));
            mPillsAdapter.notifyItemChanged(editPosition);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Override activity life cycle functions
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(TAG);
    // initViews must run before loadEditReminder, which fills the views created here.
    initViews();
    Intent intent = getIntent();
    // Any extras at all switch the screen into edit mode.
    if (intent != null && intent.getExtras() != null) {
      loadEditReminder(intent.getExtras());
    }
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  protected void setActivityContentLayout() {
    super.setActivityContentLayout();
    setContentView(R.layout.activity_add_remind_new);
  }

  /**
   * Static Final Variables
   */
  private static final String TAG = "AddMedicineRemindNewAct";
  private OnItemMenuClickListener menuClickListener = new OnItemMenuClickListener() {
    @Override
    public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
      // The menu is closed before the row can be removed.
      menuBridge.closeMenu();
      int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
      int menuPosition = adapterPosition;
      Log.d(TAG, "onItemClick: position = " + menuPosition);
      // -1 is the library's right-side direction, where swipeMenuCreator places its only item,
      // delete. The row and its id are then dropped, and all rows are redrawn.
      if (direction == -1) {
        /*Delete selected pills*/
        pills.remove(pills.get(menuPosition));
        pillIds.remove(menuPosition);
        mPillsAdapter.notifyDataSetChanged();
      }
    }
  };
  /**
   * 添加右侧的菜单。
   */
  private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
    @Override
    public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
      int width = getResources().getDimensionPixelSize(R.dimen.dp_65);
      SwipeMenuItem deleteItem = new SwipeMenuItem(AddMedicineRemindNewActivity.this).setBackground(R.color.color_money).setImage(R.drawable.ic_trash_can_white_24_px) // 菜单背景。// 菜单图标。
          .setTextColor(Color.WHITE).setText(R.string.comm_menu_delete) // 菜单标题。
          .setWidth(width); // 菜单宽。
      swipeRightMenu.addMenuItem(deleteItem); // 在Item右侧添加一个菜单。
    }
  };
}
