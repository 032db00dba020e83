/*
 * Renders one labelled progress bar for an analysis type. setupView sets the title and bar
 * drawable for types 0 to 6, and shows an extra container only for type 7. For types 0 to 3 the
 * title includes a range read from level bounds computed from the current user profile's age and
 * gender. Callers then set the bar value and the number text directly.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth.subviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;

import app.model2.UserProfile;

public class HealthScoreItemProgressComboView extends ClingBaseView{

  private ProgressBar progressBar;
  private TextView number;


  private TextView title;

  // Types 0-3 show a range taken from the bounds computed for the current user profile.
  private String getLabelString(int analysisType) {
    // Bounds are computed on every call, even for types 4 to 6, which don't use them. Indices 0 to
    // 4 are read, and type n from 0 to 3 shows bounds[n] to bounds[n+1].
    UserProfile profile = DeviceState.getInstance().getSharedHelper();
    int[] bounds = DisplayUtils.getLevelBounds(profile.age, profile.gender);
    // Any type outside 0 to 6, including 7, returns this empty string as the title.
    String out = "";
    switch (analysisType) {
      case 0:
        // Example: with bounds[0] = 0 and bounds[1] = 5, the text is the wake label, then " (0 ~
        // 5", the unit string and ")".
        out = getResources().getString(R.string.sleep_stage_wake) + " (" + bounds[0]
            + " ~ " + bounds[1] + getResources()
            .getString(R.string.HRV_RMSSD_PERCENTAGE_UNIT) + ")";
        break;
      case 1:
        out = getResources().getString(R.string.sleep_stage_light) + " (" + bounds[1]
            + " ~ " + bounds[2] + getResources()
            .getString(R.string.HRV_RMSSD_PERCENTAGE_UNIT) + ")";
        break;
      case 2:
        out = getResources().getString(R.string.sleep_stage_deep) + " (" + bounds[2]
            + " ~ " + bounds[3] + getResources()
            .getString(R.string.HRV_RMSSD_PERCENTAGE_UNIT) + ")";
        break;
      case 3:
        out = getResources().getString(R.string.sleep_stage_rem) + " (" + bounds[3]
            + " ~ " + bounds[4] + getResources()
            .getString(R.string.HRV_RMSSD_PERCENTAGE_UNIT) + ")";
        break;
      case 4:
        out = getResources().getString(R.string.HEART_RATE_VARIABILITY_NAME);
        break;
      case 5:
        out = getResources().getString(R.string.LOW_FREQUENCY_LEVEL);
        break;
      case 6:
        out = getResources().getString(R.string.HIGH_FREQUENCY_LEVEL);
        break;
    }
    return out;
  }

  /**
   * Types 2 and 3 share a drawable. Any type outside 0 to 6 returns null, which setupView applies
   * to the bar as is.
   */
  private Drawable getProgressDrawable(int analysisType) {
    Drawable drawable = null;
    switch (analysisType) {
      case 0:
        drawable = getResources().getDrawable(R.drawable.progressbar_apricot_pink);
        break;
      case 1:
        drawable = getResources().getDrawable(R.drawable.progressbar_pastel_yellow);
        break;
      case 2:
      case 3:
        drawable = getResources().getDrawable(R.drawable.progressbar_bright_lime);
        break;
      case 4:
        drawable = getResources().getDrawable(R.drawable.progressbar_mint_green);
        break;
      case 5:
        drawable = getResources().getDrawable(R.drawable.progressbar_sky_blue);
        break;
      case 6:
        drawable = getResources().getDrawable(R.drawable.progressbar_light_blue);
        break;
    }
    return drawable;
  }

  protected void initViews(View v, Context context, AttributeSet attrs) {
    this.context = context;
    this.attributes = attrs;
        title = (TextView) v.findViewById(R.id.combo_title);
        number = (TextView) v.findViewById(R.id.combo_number);
        progressBar = (ProgressBar) v.findViewById(R.id.combo_progress);
    container = v.findViewById(R.id.combo_container);
  }
  private View container;

  public HealthScoreItemProgressComboView(Context context, AttributeSet attrs){
    super(context,attrs);
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.health_score_item_progress_combo,null,true);
    initViews(v,context,attrs);
    addView(v,0);
  }

  public void setupView(int analysisType) {
    // Type 7 is the only type that shows the container, and it also gets an empty title and a null
    // drawable.
    if (analysisType == 7){
      container.setVisibility(VISIBLE);
    } else {
      container.setVisibility(GONE);
    }
    String label = getLabelString(analysisType);
    title.setText(label);
    Drawable drawable = getProgressDrawable(analysisType);
    progressBar.setProgressDrawable(drawable);
  }


  /**
   * ProgressBar clamps the value to its own range, so no check is done here.
   */
  public void setProgress(int progress){
    this.progressBar.setProgress(progress);

  }
  /**
   * The two overloads let callers pass either plain or styled text to the same number field.
   */
  public  void setNumber(String text){
    this.number.setText(text);
  }
  public void setNumber(SpannableStringBuilder ssb){
    number.setText(ssb);
  }

  public void setProgressDrawable(Drawable d){
    progressBar.setProgressDrawable(d);
  }

  public void setTitle(String text){
    title.setText(text);
  }
}
