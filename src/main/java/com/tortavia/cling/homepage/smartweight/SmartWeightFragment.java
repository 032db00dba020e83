/*
 * Shows a smart-scale weight summary and lets the user edit values through two dialogs. On every
 * start the views are looked up and refreshViews fills them from the shared user profile and the
 * newest records in WeightRecordDao: the displayed weight, BMI with a positioned marker, the trend
 * between the last two records, height with its marker, and a healthy weight range. The edit
 * buttons open either a wheel dialog or a ruler dialog. Scroll listeners write the pending choice
 * into the height and weight fields, and each dialog's OK button passes that field to the
 * registered listener.
 */
package com.tortavia.cling.homepage.smartweight;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingRulerView;
import com.tortavia.cling.util.WheelView;

import app.util2.ClingCommonUtil;
import app.util2.ItemSourceImpl;
import app.util2.TimeFormat;
import app.util2.WheelListener;
import app.gps.db.WeightRecordDao;
import app.model2.UserProfile;
import app.model2.WeightData;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SmartWeightFragment extends Fragment {
  private static final String TAG = "SmartWeightFragment";

  private View rootView;
  private LinearLayout trendLayout;
  private ConstraintLayout bmiProgressContainer;
  private ConstraintLayout heightProgressContainer;
  private TextView weightText;
  private TextView bmiLabel;
  private TextView dateText;
  private TextView bmiValue;
  private TextView trendLabelText;
  private TextView trendDiffText;
  private TextView diffUnitText;
  private ProgressBar bmiProgress;
  private TextView trendHintText;
  private ProgressBar heightProgress;
  private TextView heightValueText;
  private TextView heightEditButton;
  private TextView heightUnitText;
  private ImageView closeButton;
  /**
   * Called from the close button; setCloseListener must run before that button is tapped, or the
   * call goes through a null reference.
   */
  private CloseListener closeListener;
  private WeightSelectListener weightListener;
  private HeightSelectListener heightListener;
  /**
   * Cached in onActivityCreated and used as the dialogs' context and for resources in
   * showHeightDialog.
   */
  private Activity activity;
  private TextView bmiLevelText;
  private TextView idealWeightText;
  private TextView bmiDisplayText;
  private TextView heightLabelText;
  private TextView bmiRangeText;
  private TextView weightEditButton;

  /**
   * Pending ruler value in tenths, written by showHeightDialog and rulerScrollListener and read by
   * the height dialog's OK button.
   */
  private int height;
  /**
   * Pending wheel value, seeded by showWeightDialog, updated by wheelScrollListener, read by the
   * weight dialog's OK button.
   */
  private int weight;
  /**
   * Assigned only when the ruler dialog opens; rulerScrollListener writes into it, so it must not
   * fire before that.
   */
  private TextView heightPreviewText;

  private ClingRulerView rulerView;

  // Positions the indicator along the bar, clamped to the bar's range and width.
  private void moveIndicator(ConstraintLayout clLayout, int resId, float min, float max, int lineWidth,
      float value) {

    // First clamps the value into [min, max], so out-of-range readings pin the indicator to an end
    // of the bar.
    float tempValuePercentage;
    if (value <= min){
      tempValuePercentage = min;
    }else {tempValuePercentage = value;}

    if(tempValuePercentage >= max) {
      tempValuePercentage = max;
    }

    final float valuePercentage = tempValuePercentage;
    ConstraintSet set = new ConstraintSet();
    set.clone(clLayout);
    // The margin is the value's fraction of the bar width minus 25dp. Example: BMI 22 on 15..40
    // with a 1000px bar, where 25dp is 50px: 7/25*1000 - 50 = 230.
    int startMargin = (int) ((valuePercentage - min) / (max - min) * lineWidth) - DisplayUtils
    .dpToPx(25);
    if (startMargin <= 0) {
      startMargin = 0;
    }

    // Upper clamp to the bar width minus 50dp. With a 1000px bar where 50dp is 100px, the margin
    // stops at 900.
    if (startMargin >= lineWidth - DisplayUtils.dpToPx(50)) {
      startMargin = lineWidth - DisplayUtils.dpToPx(50);
    }

    set.setMargin(resId, 6, startMargin);
    // Applying a clone of the layout's current constraints changes only this one margin and keeps
    // the others.
    set.applyTo(clLayout);
  }

  private void showWeightDialog(){
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, 3);
    View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog, null);
    final AlertDialog dialog = alertDialog.create();
    dialog.setView(dialogLayout, 0, 0, 0, 0);
    dialog.setCancelable(false);
    dialog.show();
    dialog.getWindow().setLayout(-1, -2);
    WheelView wheelView = dialogLayout.findViewById(R.id.layout_dialog_weight);
    // The starting value is taken from the profile's height field and cut to an int before it is
    // matched against the wheel's entries.
    int weight = (int) DeviceState.getInstance().getSharedHelper().height;
    // Start from the current value so confirming without scrolling keeps it.
    this.weight = weight;
    String[] weightList = getResources().getStringArray(R.array.leftWeight);
    // The selection is built as number plus unit string, so it must equal an entry of the array
    // exactly; if none matches, findIndex returns -1 and that is passed to setCurrentItem.
    setupWheel(wheelView, weightList, weight + getString(R.string.weigth_height_unit));
    wheelView.addWheelListener(wheelScrollListener);

    TextView okButton = dialogLayout.findViewById(R.id.layout_dialog_unit_ok);
    TextView cancleButton = dialogLayout.findViewById(R.id.layout_dialog_unit_cancel);

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

         // Reads the field instead of the local, so it sends the last value the wheel listener
         // stored.
         weightListener.onWeightSelected(SmartWeightFragment.this.weight);
         dialog.dismiss();
      }
    });
    cancleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         dialog.dismiss();
      }
    });

  }

  private void showHeightDialog(){
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, 3);
    View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_height, null);
    final AlertDialog dialog = alertDialog.create();
    dialog.setView(dialogLayout, 0, 0, 0, 0);
    dialog.setCancelable(false);
    dialog.show();

    TextView okButton = dialogLayout.findViewById(R.id.layout_dialog_ok);
    TextView cancleButton = dialogLayout.findViewById(R.id.layout_dialog_cancel);

    rulerView = dialogLayout.findViewById(R.id.layout_ruler_view);
    DeviceState.getInstance().getSharedHelper();
    // Seeds the ruler from the single newest weight record; without a record the start is 0.
    ArrayList<WeightData>array = WeightRecordDao.getInstance().getRecentRecords(1);
    float weightKg = 0;

    if(array != null && array.size() >0) {
      weightKg =(float)array.get(0).getWeightKg();
      if (ClingCommonUtil.isMetricUnit()){
        weightKg = DisplayUtils.convertWeightForUnit(weightKg);
      }
    }

    // The ruler works in tenths: 72.5 becomes 725. The same int is passed to onHeightSelected
    // unchanged.
    height = (int) (weightKg * 10);
    rulerView.setCurrentValue(height);
    // The listener must be attached after setCurrentValue and before heightPreviewText is
    // assigned. Any callback fired in between would write into a stale or null preview view.
    rulerView.setScrollingListener(rulerScrollListener);
    heightPreviewText = dialogLayout.findViewById(R.id.height_preview_text);
    heightUnitText = dialogLayout.findViewById(R.id.height_preview_value_text);
    // Uses the default locale, so the decimal separator can differ from the ruler's text.
    heightPreviewText.setText(String.format("%.1f",weightKg));
    if(ClingCommonUtil.isMetricUnit()){
      heightUnitText.setText(activity.getResources().getString(R.string.metric_weight_unit));
    }else {
      heightUnitText.setText(activity.getResources().getString(R.string.weightKgUnit));
    }

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        heightListener.onHeightSelected(height);
        dialog.dismiss();
      }
    });
    cancleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        dialog.dismiss();
      }
    });

  }

  /**
   * Looks up every view in the inflated layout. It runs on each onStart before refreshViews, which
   * needs these references.
   */
  private void bindViews() {

    trendLayout = (LinearLayout) rootView.findViewById(R.id.layout_own_smart_weight_trend_view);
    bmiProgressContainer =  (ConstraintLayout)rootView.findViewById(R.id.flying_animation_container);
    heightProgressContainer = (ConstraintLayout)rootView.findViewById(R.id.flying_animation_container_height);

    weightText = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_value_text_view);
    bmiLabel = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_bmi_text_view);
    dateText = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_date_text_view);
    bmiValue = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_bmi_value_text_view);
    trendDiffText = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_trend_dff_text_view);
    trendLabelText = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_trend_label_text_view);
    diffUnitText = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_diff_unit_text_view);

    trendHintText = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_trend_hint);
    bmiProgress = (ProgressBar) rootView.findViewById(R.id.bmi_progress);
    heightProgress = (ProgressBar)rootView.findViewById(R.id.height_progress);
    heightValueText = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_height_currrent_value);
    heightEditButton = (TextView) rootView.findViewById(R.id.layout_own_smart_weight_height_edit_btn);
    closeButton = (ImageView) rootView.findViewById(R.id.layout_own_smart_weight_close_btn);

    bmiLevelText = (TextView)rootView.findViewById(R.id.layout_own_smart_bmi_level_text_view);
    bmiDisplayText = (TextView)rootView.findViewById(R.id.layout_own_smart_weight_bmi_language_text_view);
    heightLabelText = (TextView)rootView.findViewById(R.id.layout_own_smart_weight_high_label_text_view);
    bmiRangeText = (TextView)rootView.findViewById(R.id.layout_own_smart_weight_range_text_view);
    weightEditButton = (TextView)rootView.findViewById(R.id.layout_own_smart_weigth_edit_btn);
    idealWeightText = rootView.findViewById(R.id.weight_ideal_weight_view);

    // One shared listener serves all three buttons and dispatches on the view id.
    heightEditButton.setOnClickListener(onClickListener);
    closeButton.setOnClickListener(onClickListener);
    weightEditButton.setOnClickListener(onClickListener);

  }

  private void setupWheel(WheelView wheel, String[] date, String selected) {
    wheel.setTextsize(DisplayUtils.spToPx(18.0F));
    wheel.setvalueTextsize(DisplayUtils.spToPx(20.0F));
    wheel.setVisibleItems(5);
    wheel.setLabelColor(getResources().getColor(R.color.white_50));
    wheel.setLabelSelectColor(getResources().getColor(R.color.app_text_color));
    wheel.setItemPading(DisplayUtils.spToPx(10.0F));
    wheel.setAdapter(new ItemSourceImpl(date));
    wheel.setCurrentItem(findIndex(date, selected));
    wheel.setCyclic(false);
  }

  /**
   * Linear search for the first exact match. Returns its index, or -1 for an empty array or no
   * match.
   */
  protected int findIndex(String[] arr, String targetValue) {
    int i = 0;
    while (true) {
      if (i >= arr.length) {
        return -1;
      }
      if (arr[i].equals(targetValue)) {
        LogUtil.logInfo(TAG, "strArr member matched");
        break;
      }
      i++;
    }
    return i;
  }

  /**
   * Public, so the host can call it again after new data. Each call adds one more single-use
   * layout listener to each bar.
   */
  public void refreshViews() {
    UserProfile profile = DeviceState.getInstance().getSharedHelper();
    float h = profile.height;
    // The newest record's weight, when present, overrides the profile weight. Height always comes
    // from the profile, in centimetres.
    ArrayList<WeightData>array = WeightRecordDao.getInstance().getRecentRecords(1);
    float w = profile.weight;
    float hMetre = h / 100;

    if(array != null  && array.size() >0) {
      w  =(float)array.get(0).getWeightKg();
    }

    // One decimal with at least one integer digit, e.g. 22.857 becomes "22.9".
    DecimalFormat decimalFormat = new DecimalFormat("##0.0");

    String weightStr = decimalFormat.format(w) + getResources().getString(R.string.weightKgUnit);
    // The value stays in kilograms for the BMI below and is converted only for display.
    if(ClingCommonUtil.isMetricUnit()){
       weightStr = decimalFormat.format(DisplayUtils.convertWeightForUnit(w)) +
          getResources().getString(R.string.metric_weight_unit);

    }
    weightText.setText(ClingCommonUtil.formatSpannableString(weightStr, 11, -1));

    // bmi cauculation

    final float bmi = w / (hMetre * hMetre);
    String bmiString = decimalFormat.format(bmi);
    bmiLabel.setText("BMI  " + bmiString);

    long lastWeightTime = profile.lastWeighTime;
    LogUtil.logInfo(TAG, "Userprofile mlLastWeightTime is " + lastWeightTime);
    LogUtil.logInfo(TAG, "mlsignuptime is " + profile.signupTime);
    String formatDate = TimeFormat
        .formatDateDots(lastWeightTime == 0L ? profile.signupTime : lastWeightTime);
    dateText.setText(formatDate);
    // Fetches up to two records for the trend. This is a separate query from the single-record one
    // above.
    array =  WeightRecordDao.getInstance().getRecentRecords(2);

    if ( array != null && array.size() > 0) {
      LogUtil.logInfo(TAG, "jdoe arrWPMList.size is " + array.size());
      if(array.size() == 2) {
        LogUtil.logInfo(TAG, "jdoe last timestamp is %s, lastweight is %f last-1 timestamp is %s, last-1 weight is %f",
            DateUtils.formatDateTimeSeconds(array.get(array.size() - 2).getTimestamp()),array.get(array.size() -2).getWeightKg()
            ,DateUtils.formatDateTimeSeconds(array.get(array.size() - 1).getTimestamp()),array.get(array.size() -1).getWeightKg());

        // The element at size-2 is treated as the newer record and size-1 as the older one, so a
        // positive diff means a gain.
        WeightData lastdata = array.get(array.size() - 2);
        WeightData moreOldData = array.get(array.size() - 1);
        float diff = (float) (lastdata.getWeightKg() - moreOldData.getWeightKg());
        if(ClingCommonUtil.isMetricUnit()){
          diff = DisplayUtils.convertWeightForUnit(diff);
        }
        trendLayout.setVisibility(View.VISIBLE);
        trendHintText.setVisibility(View.GONE);
        if (diff > 0) {
          trendLabelText.setText(getString(R.string.weightShowupUp));
          trendDiffText.setText(String.format(getString(R.string.weightShowupDiff), diff));
          trendDiffText.setTextColor(getResources().getColor(R.color.bg_f8c8a2));
        } else {
          trendLabelText.setText(getString(R.string.weightShowupDown));
          // The down branch shows the size of the change as a positive number.
          trendDiffText.setText(String.format(getString(R.string.weightShowupDiffNega), -diff));
          if (diff == 0) {
            // When diff is 0, -diff is -0.0f, which String.format prints as "-0.0", so an explicit
            // 0 is formatted instead.
            trendDiffText.setText(String.format(getString(R.string.weightShowupDiffNega), 0.0F));
          }
          trendDiffText.setTextColor(getResources().getColor(R.color.bg_04d4f3));
        }

        String unit =getString(R.string.weightKgUnit) + getString(R.string.weightShowupStr);
        if (ClingCommonUtil.isMetricUnit()) {
          unit = getString(R.string.metric_weight_unit) + getString(R.string.weightShowupStr);
        }
        diffUnitText.setText(unit);
      }else if ( array.size() == 1 ){
        trendHintText.setVisibility(View.VISIBLE);
        trendLayout.setVisibility(View.GONE);
        String weight = String.format(getString(R.string.weightShowupNoData),array.get(0).getWeightKg()) +
            getString(R.string.weightKgUnit);
        if(ClingCommonUtil.isMetricUnit()){
          weight = String.format(getString(R.string.weightShowupNoData),
              DisplayUtils.convertWeightForUnitDouble( array.get(0).getWeightKg()))
              + getString(R.string.metric_weight_unit);
        }

        trendHintText.setText(weight);
      }
    } else {
      LogUtil.logInfo(TAG, "arrWPMList.size is 0");
      trendHintText.setVisibility(View.VISIBLE);
      trendLayout.setVisibility(View.GONE);
      trendHintText.setText(getString(R.string.weightShowupNotEnough));
    }

    // use BMI to calculate the data
    bmiLevelText.setText( ClingCommonUtil.getBmiStatusLabel(bmi));
    idealWeightText.setText(getResources().getString(R.string.lb_ideal_weight) + "/" +
                                ClingCommonUtil.getBmiStatusLabel(bmi));
    bmiDisplayText.setText(decimalFormat.format(bmi));
    // Measured widths are 0 until layout, so the marker moves on the first global layout pass. The
    // listener then removes itself so it runs once.
    bmiProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        moveIndicator(bmiProgressContainer, R.id.layout_own_smart_weight_bmi_value_text_view, 15.0F, 40.0F,
            bmiProgress.getMeasuredWidth(), bmi);
        bmiProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });

    // Maps BMI 15..40 onto 0..100. Example: 22.857 gives 31. Values outside the range go below 0
    // or above 100 before the bar handles them.
    bmiProgress.setProgress((int) ((bmi - 15.0F) / 25.0F * 100.0F));
    bmiValue.setText(decimalFormat.format(bmi));

    heightLabelText.setText(ClingCommonUtil.formatSpannableString((int)h + getString(R.string.weigth_height_unit),
        11, getResources().getColor(R.color.white_50)));

    // Same deferred placement for the height marker. The 75..225 cm range here matches the
    // progress mapping below.
    heightProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        moveIndicator(heightProgressContainer,R.id.layout_own_smart_weight_height_currrent_value, 75.0f,
            225.0f,heightProgress.getMeasuredWidth(),h);
        heightProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
    // Example: 175 cm gives (100 / 150) * 100 ≈ 66.
    heightProgress.setProgress((int) ((h - 75.0F) / 150.0F * 100.0F));
    heightValueText.setText(String.valueOf((int)h));

    // The healthy range is BMI 18.5 to 25 times height squared in metres. At 175 cm: 18.5 * 3.0625
    // ≈ 56.7 and 25 * 3.0625 ≈ 76.6.
    float minWeight = 18.5f * h / 100 * h / 100;
    float maxWeight = 25f * h / 100 * h / 100;
    String rangeStr = decimalFormat.format(minWeight) + " ~ " +
        decimalFormat.format(maxWeight) + getString(R.string.weightKgUnit);

    // The bounds are computed in kilograms and converted only when the other unit is active, as
    // with the displayed weight.
    if (ClingCommonUtil.isMetricUnit()) {
      rangeStr = decimalFormat.format(DisplayUtils.convertWeightForUnit(minWeight)) + " ~ " +
          decimalFormat.format(DisplayUtils.convertWeightForUnit(maxWeight)) +
          getString(R.string.metric_weight_unit);
    }
      bmiRangeText.setText(ClingCommonUtil.formatSpannableString(rangeStr, 11, getResources().getColor(R.color.white_50)));

  }

  public void setCloseListener(CloseListener listener) {
    this.closeListener = listener;
  }

  public void setWeightListener(WeightSelectListener listener){
    this.weightListener = listener;
  }

  public void setHeightListener(HeightSelectListener listener){
    this.heightListener = listener;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Only stores the host activity for the dialogs; no view work happens here.
    activity = getActivity();

    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    LogUtil.enableTag(TAG);
    // Inflates without attaching, because the fragment manager adds the returned view to the
    // container.
    rootView = inflater
        .inflate(R.layout.layout_own_smart_weight, container, false);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Binding and refreshing here rather than in onCreateView repeats them every time the fragment
    // becomes visible again, so the display matches the current profile and records.
    bindViews();
    refreshViews();
  }

  private  View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.layout_own_smart_weight_height_edit_btn:
          showHeightDialog();
          break;
        case R.id.layout_own_smart_weight_close_btn:
          // Throws if setCloseListener was never called.
          closeListener.onClose();
          break;
        case R.id.layout_own_smart_weigth_edit_btn:
          showWeightDialog();
         break;
      }
    }
  };

  private ClingRulerView.ScrollingListener rulerScrollListener = new ClingRulerView.ScrollingListener() {
    @Override
    public void onScrollStart(ClingRulerView clingRulerView) {

    }

    @Override
    public void onScrollStop(ClingRulerView clingRulerView) {

    }

    @Override
    public void onValueChanged(ClingRulerView clingRulerView, Object oldValue, Object newValue) {
      // Both values are cast to String, so the ruler must deliver its values as strings. Only the
      // new value is used.
      String value = (String)oldValue;
      applyValue(clingRulerView,value,(String)newValue);
    }

    public void applyValue(ClingRulerView clingRulerView, String oldValue, String newValue) {
      // Parses the ruler's integer tenths. Example: "725" is stored as 725 and previewed as
      // "72.5". Non-numeric text throws NumberFormatException.
      height =(int) Integer.valueOf(newValue);
      float fvalue =(float) height / 10;
      heightPreviewText.setText(String.format("%.1f",fvalue));
    }
  };

  private WheelListener wheelScrollListener = new WheelListener() {
    @Override
    public void onWheelScrollEnd(WheelView view) {

    }

    @Override
    public void onWheelChanged(WheelView view) {

      // Splits the item text on the unit string, which split treats as a regex, and parses the
      // leading number. Example: "70" plus the unit gives 70.
      String[] weight = view.getCurrentItemValue().split(getString(R.string.weigth_height_unit));
      weight(Integer.parseInt(weight[0]));
    }

    public void weight(int aWeight) {

      weight = aWeight;
    }

  };

  /**
   * Implemented by the host to dismiss this screen when the close button is tapped.
   */
  public interface CloseListener {

    void onClose();
  }

  public  interface WeightSelectListener{
    /**
     * Receives the whole-number value chosen on the wheel, on OK only; cancel reports nothing.
     */
    void onWeightSelected(int weight);
  }

  public interface HeightSelectListener{
    /**
     * Receives the ruler value in tenths, as set in showHeightDialog and applyValue.
     */
    void onHeightSelected(int height);
  }

}
