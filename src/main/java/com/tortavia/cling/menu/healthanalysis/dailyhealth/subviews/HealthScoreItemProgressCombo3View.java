/*
 * Renders a card with four title/number pairs and two overlaid progress bars that compare two
 * durations against a scale in hours. setupView shows the titled pairs only for type 0 and hides
 * their container otherwise. It then always resets the bars through updateProgress(0, 0, 8).
 * updateProgress chooses which value goes on the background bar, gives the two bars contrasting
 * drawables and fills the scale labels. Callers set the numbers through the four setNumber
 * methods.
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

public class HealthScoreItemProgressCombo3View extends ClingBaseView{

  private ProgressBar progressBg;
  private ProgressBar progressFg;

  private TextView maxLabel;
  private View container;
  /**
   * updateProgress and every setter rely on these fields, so the constructor calls this before
   * anything else.
   */
  protected void initViews(View v, Context context, AttributeSet attrs) {
    this.context = context;
    this.attributes = attrs;
        title0 = (TextView) v.findViewById(R.id.combo3_title0);
        number0 = (TextView) v.findViewById(R.id.combo3_number0);
        title1 = (TextView) v.findViewById(R.id.combo3_title1);
        number1 = (TextView) v.findViewById(R.id.combo3_number1);
        title2 = (TextView) v.findViewById(R.id.combo3_title2);
        number2 = (TextView) v.findViewById(R.id.combo3_number2);
        title3 = (TextView) v.findViewById(R.id.combo3_title3);
        number3 = (TextView) v.findViewById(R.id.combo3_number3);
        progressBg = (ProgressBar) v.findViewById(R.id.combo3_progress_bg);
    progressFg = (ProgressBar) v.findViewById(R.id.combo3_progress_fg);
    container = v.findViewById(R.id.combo_3_container);
    zeroLabel = (TextView) v.findViewById(R.id.combo3_zero_label);
    quarterLabel = (TextView) v.findViewById(R.id.combo3_quarter_label);
    halfLabel = (TextView) v.findViewById(R.id.combo3_half_label);
    threeQuarterLabel = (TextView) v.findViewById(R.id.combo3_three_quarter_label);
    maxLabel = (TextView) v.findViewById(R.id.combo3_max_label);
  }


  public HealthScoreItemProgressCombo3View(Context context, AttributeSet attrs){
    super(context,attrs);
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.health_score_item_progress_combo3,null,true);
    initViews(v,context,attrs);
    addView(v,0);
  }


  public void setupView(int analysisType) {
    if (analysisType == 0) {
        container.setVisibility(VISIBLE);
        title0.setText(R.string.MESSAGE_CENTER_TOP_ALARM_TAB);
        title1.setText(R.string.MESSAGE_CENTER_TOP_SYSTEM_TAB);
        title2.setText(R.string.MESSAGE_CENTER_TOP_BUZZ_TAB);
        title3.setText(R.string.MESSAGE_CENTER_TOP_REMIND_TAB);
    } else {
      container.setVisibility(GONE);
    }
    // Setup always starts both bars empty on an 8-unit scale, so the labels read 0, 2, 4, 6 and 8
    // until real values arrive.
    long a = 0;
    long b = 0;
    long max = 8;


    updateProgress(a,b,max);
  }

  // a and b are minutes, max is hours; the larger value is drawn behind the smaller one.
  public void updateProgress(long a, long b, long max) {

    int progressBgId;
    int progressFgId;
    // When a equals b the else branch runs, so b is treated as the larger value and takes the
    // background drawables.
    if (a > b){
      progressBgId = R.drawable.progressbar_orange_bg;
      progressFgId = R.drawable.progress_yellow_fg;
    }
    else {
      progressBgId = R.drawable.progress_yellow_bg;
      progressFgId = R.drawable.progressbar_orange_fg;
    }
    setProgressBgDrawable(progressBgId);
    setProgressFgDrawable(progressFgId);
    int progressA;
    int progressB;

    // Max is converted to minutes before dividing. Example: a = 240 and max = 8 give 24000/480 =
    // 50. The results are not capped here, and a non-positive max leaves both bars at 0.
    if (max > 0){
      long minutesInPeak = 60 * max;
      progressA = (int)((a * 100) / minutesInPeak);
      progressB = (int)((b * 100) / minutesInPeak);
    } else {
      progressA = 0;
      progressB = 0;
    }

    // The larger (or equal) percentage goes to the background bar, so the smaller foreground bar
    // stays visible over it.
    if (a > b) {
      setProgressBg(progressA);
      setProgressFg(progressB);
    } else {
      setProgressBg(progressB);
      setProgressFg(progressA);
    }


    // The labels use long integer division, so a max of 10 shows 2, 5 and 7. Unlike the
    // percentages above, these labels are filled even when max is 0 or negative.
    zeroLabel.setText(String.valueOf(0));
    quarterLabel.setText(String.valueOf(max / 4));
    halfLabel.setText(String.valueOf(max / 2));
    threeQuarterLabel.setText(String.valueOf(max * 3 / 4));

    maxLabel.setText(String.valueOf(max));
  }


  private TextView title0;
  private TextView number0;
  private TextView zeroLabel;
  private TextView quarterLabel;
  private TextView halfLabel;
  private TextView threeQuarterLabel;


  private TextView title1;
  private TextView number1;


  private TextView title2;
  private TextView number2;

  private TextView title3;
  private TextView number3;
  public void setNumber0(SpannableStringBuilder ssb) {
    number0.setText(ssb);
  }


  public void setNumber1(SpannableStringBuilder ssb) {
    number1.setText(ssb);
  }


  public void setNumber2(SpannableStringBuilder ssb) {
    number2.setText(ssb);
  }


  public void setNumber3(SpannableStringBuilder ssb) {
    number3.setText(ssb);
  }


  public void setProgressBg(int progress){
    this.progressBg.setProgress(progress);
  }
  /**
   * Ids of 0 or less are ignored, which leaves the current drawable in place.
   */
  public  void setProgressBgDrawable(int id){
    if (id > 0) {
      this.progressBg.setProgressDrawable(getResources().getDrawable(id));
    }
  }

  /**
   * This takes a Drawable rather than a resource id. The next updateProgress call replaces it,
   * because updateProgress always sets both drawables.
   */
  public void setProgressDrawableBg(Drawable d){
    progressBg.setProgressDrawable(d);
  }
  public void setProgressDrawableFg(Drawable d){
    progressFg.setProgressDrawable(d);
  }

  public void setProgressFg(int progress){
    this.progressFg.setProgress(progress);
  }
  public  void setProgressFgDrawable(int id){
    if (id > 0){
      this.progressFg.setProgressDrawable(getResources().getDrawable(id));
    }
  }

}
