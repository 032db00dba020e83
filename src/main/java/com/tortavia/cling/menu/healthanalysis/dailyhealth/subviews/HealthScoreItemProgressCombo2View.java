/*
 * Renders a card with two title/number pairs above one progress bar and a 0-to-peak scale of five
 * labels. setupView pairs types 0/1, 2/3 and 4/5, and sets both titles, the colour of the first
 * pair and the bar drawable. Callers then fill the numbers through setNumber0 and setNumber1 and
 * the bar through updateProgress. The constructor must have bound the widgets through initViews
 * before any of these run.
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

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;

import app.util2.ClingCommonUtil;

public class HealthScoreItemProgressCombo2View extends ClingBaseView {

  private ProgressBar progressBar;

  private TextView maxLabel;

  /**
   * Each type from 0 to 5 maps to its own title string. Any other type yields an empty string
   * rather than null, so setText shows nothing.
   */
  private String getTitleString(int analysisType) {
    String out = "";
    switch (analysisType) {
      case 0:
        out = getResources().getString(R.string.REST_HR_TITLE);
        break;
      case 1:
        out = getResources().getString(R.string.RESTING_HEART_RATE_SUMMARY_LABEL_1);
        break;
      case 2:
        out = getResources().getString(R.string.STEP_TITLE);
        break;
      case 3:
        out = getResources().getString(R.string.STEP_COUNT);
        break;
      case 4:
        out = getResources().getString(R.string.SLEEP_TITLE);
        break;
      case 5:
        out = getResources().getString(R.string.HAR_SLEEP);
        break;
    }
    return out;
  }

  /**
   * Types 0 and 1 get the green bar and types 2 to 5 the yellow one. Any other type returns null,
   * and setupView passes that straight to the bar.
   */
  private Drawable getProgressDrawable(int analysisType) {
    Drawable drawable = null;
    switch (analysisType) {
      case 0:
      case 1:
        drawable = getResources().getDrawable(R.drawable.progressbar_green);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        drawable = getResources().getDrawable(R.drawable.progressbar_yellow);
        break;
    }
    return drawable;
  }

  // Shows current as a percentage of peak (capped at 100) and labels the scale in quarters of peak.
  public void updateProgress(int current, int peak) {
    // Progress stays 0 when peak is zero or negative, which avoids dividing by zero. Example:
    // current 45 and peak 60 give 4500/60 = 75, while current 90 and peak 60 give 150, which the
    // next line caps at 100.
    int progress = 0;
    if (peak > 0) {
      progress = (current * 100) / peak;
    }
    progressBar.setProgress(progress > 100 ? 100 : progress);
    zeroLabel.setText(String.valueOf(0));

    // The labels use integer division, so a peak of 10 shows 2, 5 and 7. With no positive peak the
    // inner labels are blanked, while the max label still shows the raw peak, such as 0.
    if (peak > 0) {
      quarterLabel.setText(String.valueOf(peak / 4));
      halfLabel.setText(String.valueOf(peak / 2));
      threeQuarterLabel.setText(String.valueOf(peak * 3 / 4));
    } else {
      quarterLabel.setText("");
      halfLabel.setText("");
      threeQuarterLabel.setText("");
    }

    maxLabel.setText(String.valueOf(peak));
  }

  private TextView title0;
  private TextView number0;
  private TextView zeroLabel;
  private TextView quarterLabel;
  private TextView halfLabel;
  private TextView threeQuarterLabel;


  private TextView title1;
  private TextView number1;


  /**
   * All public setters dereference these fields, so the constructor must call this before anything
   * else.
   */
  protected void initViews(View v, Context context, AttributeSet attrs) {
    this.context = context;
    this.attributes = attrs;
    title0 = (TextView) v.findViewById(R.id.combo2_title0);
    number0 = (TextView) v.findViewById(R.id.combo2_number0);
    title1 = (TextView) v.findViewById(R.id.combo2_title1);
    number1 = (TextView) v.findViewById(R.id.combo2_number1);
    progressBar = (ProgressBar) v.findViewById(R.id.combo2_progress);
    zeroLabel = (TextView) v.findViewById(R.id.combo2_zero_label);
    quarterLabel = (TextView) v.findViewById(R.id.combo2_quarter_label);
    halfLabel = (TextView) v.findViewById(R.id.combo2_half_label);
    threeQuarterLabel = (TextView) v.findViewById(R.id.combo2_three_quarter_label);
    maxLabel = (TextView) v.findViewById(R.id.combo2_max_label);
  }

  public HealthScoreItemProgressCombo2View(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = LayoutInflater.from(context);
    // The layout is inflated without a parent and then added as this view's first child.
    View v = inflater.inflate(R.layout.health_score_item_progress_combo2, null, true);
    initViews(v, context, attrs);
    addView(v, 0);
  }

  public void setupView(int analysisType) {
    String title;
    int color = 0;

    // Both types of a pair get the same setup, so type 3 shows the titles of types 2 and 3. The
    // colour level is 3 for the first pair and 4 for the others.
    switch (analysisType) {
      case 0:
      case 1:
        title = getTitleString(0);
        setTitle0(title);
        color = ClingCommonUtil.getColorForLevel(3);

        title = getTitleString(1);
        setTitle1(title);

        break;

      case 2:
      case 3:
        title = getTitleString(2);
        setTitle0(title);
        color = ClingCommonUtil.getColorForLevel(4);

        title = getTitleString(3);
        setTitle1(title);

        break;

      case 4:
      case 5:
        title = getTitleString(4);
        setTitle0(title);
        color = ClingCommonUtil.getColorForLevel(4);

        title = getTitleString(5);
        setTitle1(title);

        break;
    }

    // For a type outside 0 to 5, color stays 0 and the first title and number keep their current
    // colours. The drawable is still replaced, with null in that case.
    if (color != 0) {
      title0.setTextColor(color);
      number0.setTextColor(color);
    }

    Drawable drawable = getProgressDrawable(analysisType);
    progressBar.setProgressDrawable(drawable);
  }


  public void setNumber0(SpannableStringBuilder ssb) {
    number0.setText(ssb);
  }


  public void setNumber1(SpannableStringBuilder ssb) {
    number1.setText(ssb);
  }

  public void setProgressDrawable(Drawable d) {
    progressBar.setProgressDrawable(d);
  }

  public void setTitle0(String s) {
    title0.setText(s);
  }

  public void setTitle1(String s) {
    title1.setText(s);
  }

}
