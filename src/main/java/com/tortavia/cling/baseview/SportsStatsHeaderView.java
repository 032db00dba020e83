/*
 * Renders a statistics header whose layout and numbers are driven by the public sportType and
 * timestamp fields. The constructor inflates the layout, and initViews binds the child views, sets
 * sportType to 2 and computes rangeBounds; callers then set the two fields and call updateView.
 * updateView picks titles, row spacing and visibility per type, sets the ring image, and then
 * fills either a water-rise gauge with a percent label or a styled main value with a unit
 * subtitle, followed by up to four row values. Per-type helpers are switch tables over sportType
 * that read the day's HealthRecord, database minute counts or the latest weight record. A click on
 * the left label toggles tempType between 0 and 1, swaps the label texts and notifies the
 * registered listener.
 */
package com.tortavia.cling.baseview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.basictiles.SportChartsV2Activity;
import com.tortavia.cling.basictiles.SportsStatisticsActivity;
import com.tortavia.cling.basictiles.WeightChartActivity;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import app.gps.db.WeightRecordDao;

import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Locale;

import app.model2.HealthRecord;
import app.model2.UserProfile;
import app.model2.WeightData;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

/**
 * Extends ClingBaseView; the context and attributes fields assigned in initViews come from that
 * base class.
 */
public class SportsStatsHeaderView extends ClingBaseView {

  private View extraView;
  private View row0Layout;
  private View row1Layout;
  private View row2Layout;
  private View row3Layout;

  private TextView title0View;
  private TextView title1View;
  private TextView title2View;
  private TextView title3View;

  /**
   * Day whose data every lookup reads (day total, minute counts, stat values), so set it before
   * calling updateView.
   */
  public long timestamp;
  /**
   * Every switch in the class is keyed on this value. A type that a switch does not list falls to
   * its default: an empty title, a "0" value or a zero number.
   */
  public int sportType;

  private Button actionButton;

  private UserProfile userProfile;
  private String tag = SportsStatsHeaderView.class.getSimpleName();

  private TextView value0View;
  private TextView value1View;
  private TextView value2View;
  private TextView value3View;

  private ImageView ringImage;
  /**
   * Gauge that is filled only in the branch of updateView that has a color, which covers types 2
   * to 5.
   */
  private ClingWaterRiseView waterRiseView;
  private View waterRiseContainer;
  private TextView valueText;
  private TextView unitText;
  private TextView subtitleText;

  /**
   * Holds five boundaries, and each adjacent pair bounds one of the four type-0 rows, both in the
   * title text and in countHeartRateMinutesOfDay. Example: row 1 uses [1] and [2]. The array is
   * replaced in initViews by computeRangeBounds.
   */
  private int[] rangeBounds = new int[5];

  // toggled by a click on the left label and reported to the listener
  private int tempType = 0;
  /**
   * Clicking this label toggles tempType. It is made visible only for type 1 with a temperature
   * sensor, inside SportChartsV2Activity.
   */
  private TextView leftLabel;
  private TextView leftSubLabel;
  private TextView mainValue;
  private TextView rightLabel;
  private TextView rightValue;

  /**
   * Receives the new tempType, 0 or 1, after each click on the left label.
   */
  public interface OnTempTypeExchangeListener {
    void onTempTypeChanged(int tempType);
  }

  /**
   * The click handler calls this without a null check, so it must be set through
   * setOnTempTypeExchangeListener before the left label can be clicked.
   */
  private OnTempTypeExchangeListener tempTypeListener;

  // single day data
  private HealthRecord getCurrentDayTotal() {
    // Every per-type helper reads the record through this call, keyed by the timestamp field.
    // getValue0, getValue1 and getValue3 return 0 on a null record; getPercentage, getValue2 and
    // the click handler dereference it directly.
    return DisplayUtils.getDayTotal(this.timestamp);
  }

  /**
   * Text for subtitleText in the non-gauge branch of updateView. Only types 0, 1, 15, 16 and 20
   * get a string; every other type gets an empty one.
   */
  private String getUnitText(int nType) {
    String value = "";
    switch (nType) {
      case 0:
        value = context.getResources().getString(2131823820);
        break;
      case 1:
        value = context.getResources().getString(2131822768);
        break;
      case 15:
        value = context.getResources().getString(2131823025);
        break;
      case 16:
        value = context.getResources().getString(2131826086);
        break;
      case 20:
        value = context.getResources().getString(2131822616);
        break;
      default:
        break;
    }
    return value;
  }

  /**
   * Single-color title used by the default branch of updateView. It passes one color and no sizes
   * to buildNewlineSpans.
   */
  private SpannableStringBuilder buildTitleSpan(String sTitleString) {
    int[] colors = {
        context.getResources().getColor(2131099856)};

    return ClingCommonUtil.buildNewlineSpans(sTitleString, null, colors);
  }

  /**
   * Used for types 13, 15 and 16. The text is split at the newline, and the parallel arrays give
   * each part its settings: the first part gets size 14 and the first color, the second part gets
   * size 36, flag true, extra value 14 and the second color.
   */
  private SpannableStringBuilder buildMultiLineTitle(String sTitleString) {
    String sDivider = "\n";
    int[] textSizes = {14, 36};
    int[] colors = {
        context.getResources().getColor(2131099856),
        context.getResources().getColor(2131099687)};

    return ClingCommonUtil.buildHighlightSpans(sDivider, sTitleString, textSizes, colors,
        new boolean[] {false, true}, new int[] {-1, 14});
  }

  /**
   * Turns a number into display text using the rules of the current sportType, not the kind of
   * value passed in. The same method formats the gauge text, the main value, the type-13 titles
   * and both temperatures in the click handler.
   */
  private String formatValue(double value) {

    String strResult = "";
    switch (sportType) {
      case 0:
        strResult = String.format(Locale.US, "%.0f%s", value, context.getResources().getString(
            2131824154));
        break;
      case 1:
        strResult = String.format(Locale.US, "%.1f%s", value, context.getResources().getString(
            2131824143));
        break;
      case 2:
      case 13:
        // Types 2 and 13 cast the value to long, dropping any fraction, and format it as hours and
        // minutes.
        strResult = TimeFormat.formatHourMinuteShort((long) value);
        break;
      case 3:
        strResult = String.format(Locale.US, "%.0f%s", value, context.getResources().getString(
            2131824182));
        break;
      case 4:
        strResult = String.format(Locale.US, "%.0f%s", value, context.getResources().getString(
            2131824141));
        break;
      case 5:
        // Divides by 1000 before printing two decimals, so 12000 becomes "12.00" followed by the
        // unit.
        strResult = String.format(Locale.US, "%.2f%s", value / 1000.0,
            context.getResources().getString(2131824161));
        break;
      case 15:
        // value holds two numbers packed as value / 1000 and value % 1000
        int hslp[] = new int[2];
        // The cast applies before the division, so the value is truncated first. Example: 80120
        // gives [0]=80 and [1]=120, which prints as "120/80", a newline and the unit.
        hslp[0] = (int) value / 1000;
        hslp[1] = (int) value % 1000;
        // If either half is zero, a spaced " 0  /  0 " placeholder is shown instead of the
        // numbers.
        if (hslp[0] == 0 || hslp[1] == 0) {
          strResult = " 0  /  0 " + "\n" + getResources().getString(2131824140);
        } else {
          strResult = String.valueOf(hslp[1]) + "/" + String.valueOf(hslp[0]) + "\n"
              + getResources().getString(2131824140);
        }
        break;
      case 16:
        strResult = String.format(Locale.US, "%.1f%s", value,
            context.getResources().getString(2131825703));
        // When isMetricUnit() is true, the first string is rebuilt with a different unit resource;
        // both versions keep one decimal.
        if (ClingCommonUtil.isMetricUnit()) {
          strResult = String.format(Locale.US, "%.1f%s", value, context.getResources().getString(
              2131824173));
        }
        break;
      case 20:
        // "%%" emits a literal percent sign, so 97.4 becomes "97%".
        strResult = String.format(Locale.US, "%.0f%%", value);
        break;
      case 22:
        strResult = String.format(Locale.US, "%.0f" + getResources().getString(
            2131824185), value);
        break;
      default:
        strResult = "0";
        break;
    }
    return strResult;
  }

  private void updateWaterRise(int colorid, float v) {
    // Math.round rounds half up, so 42.5 sets 43. The cap tests v rather than the rounded value,
    // so 137.6 sets 100.
    int avalue = Math.round(v);
    waterRiseView.setForegroundColor(getResources().getColor(colorid));
    if (v > 100) {
      avalue = 100;
    }
    waterRiseView.setPercent(avalue);
    waterRiseView.invalidate();
  }

  /**
   * Binds every child view of the inflated layout v and stores context and attributes. The
   * constructor calls it once, before the layout is added as a child.
   */
  protected void initViews(View v, Context context, AttributeSet attrs) {
    this.context = context;
    this.attributes = attrs;

    this.sportType = 2;

    LogUtil.enableTag(tag);
    this.userProfile = DeviceState.getInstance().getSharedHelper();
    // rangeBounds is computed only here, from the profile read once at construction.
    this.rangeBounds = DisplayUtils.computeRangeBounds(this.userProfile.age, this.userProfile.restingHeartRate);

    LogUtil.logInfo(tag, "setViewFromLayout entered");
    this.leftLabel = (TextView) v.findViewById(R.id.left_label);
    this.mainValue = (TextView) v.findViewById(R.id.main_value);
    this.rightLabel = (TextView) v.findViewById(R.id.right_label);
    this.leftSubLabel = (TextView) v.findViewById(R.id.leftSubLabel);
    this.rightValue = (TextView) v.findViewById(R.id.right_value);
    this.valueText = (TextView) v.findViewById(R.id.valueText);
    this.unitText = (TextView) v.findViewById(R.id.unitText);
    this.title0View = (TextView) v.findViewById(R.id.title0);
    this.value0View = (TextView) v.findViewById(R.id.value0);
    this.title1View = (TextView) v.findViewById(R.id.title1);
    this.value1View = (TextView) v.findViewById(R.id.value1);
    this.title2View = (TextView) v.findViewById(R.id.title2);
    this.value2View = (TextView) v.findViewById(R.id.value2);
    this.title3View = (TextView) v.findViewById(R.id.title3);
    this.value3View = (TextView) v.findViewById(R.id.value3);
    this.subtitleText = (TextView) v.findViewById(R.id.subtitleText);
    this.ringImage = (ImageView) v.findViewById(R.id.circle_image);
    this.waterRiseView = (ClingWaterRiseView) v.findViewById(R.id.waterriseView);
    this.waterRiseContainer = v.findViewById(R.id.waterrise_container);
    this.row0Layout = v.findViewById(R.id.row0layout);
    this.row1Layout = v.findViewById(R.id.row1layout);
    this.row2Layout = v.findViewById(R.id.row2layout);
    this.row3Layout = v.findViewById(R.id.row3layout);
    this.extraView = v.findViewById(R.id.secondary_view);
    this.actionButton = (Button) v.findViewById(R.id.action_button);
    // Toggles between two states. Going from 0 to 1 shows the skin value with the labels
    // Wrist/Body; going from 1 to 0 shows the body value with the labels Body/Wrist.
    this.leftLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // formatValue applies the current sportType's rules, so both strings follow whichever type
        // is active at click time. Both values are fetched before the branch, even though only one
        // is shown.
        double skinTemperature = getCurrentDayTotal().skinTemperature;
        SpannableStringBuilder skinValueText = ClingCommonUtil.formatSpannableString(
            formatValue(skinTemperature),
            9, Color.GRAY);
        double bodyTemperature = getCurrentDayTotal().bodyTemperature;
        SpannableStringBuilder bodyValueText = ClingCommonUtil.formatSpannableString(
            formatValue(
                bodyTemperature),
            9,
            Color.GRAY);

        if (tempType == 0) {
          tempType = 1;
          leftLabel.setText("Wrist");
          rightLabel.setText("Body");
          mainValue.setText(skinValueText);
        } else {
          tempType = 0;
          leftLabel.setText("Body");
          rightLabel.setText("Wrist");
          mainValue.setText(bodyValueText);
        }

        // Runs after the labels and main value have changed and receives the new state.
        tempTypeListener.onTempTypeChanged(tempType);
      }
    });
  }

  /**
   * Rebuilds the header in fixed stages: titles, per-type row layout, ring image, then either the
   * gauge branch or the text branch, and last the row values. Visibility is only ever changed for
   * some types and is never restored for others. A view hidden for one type therefore stays hidden
   * after sportType changes and updateView runs again.
   */
  public void updateView() {
    // Hidden on every call; only the type-16 branch below shows it again.
    this.actionButton.setVisibility(View.GONE);
    // Type 13 gets two large titles and hides the secondary view. Types 15 and 16 get two large
    // titles. Every other type gets three single-color titles.
    if (13 == this.sportType) {
      this.title0View.setText(buildMultiLineTitle(getTitle0()));
      this.title1View.setText(buildMultiLineTitle(getTitle1()));
      this.extraView.setVisibility(View.GONE);
    } else if ((15 == this.sportType)
        || (16 == this.sportType)) {
      this.title0View.setText(buildMultiLineTitle(getTitle0()));
      this.title1View.setText(buildMultiLineTitle(getTitle1()));
    } else {
      this.title0View.setText(buildTitleSpan(getTitle0()));
      this.title1View.setText(buildTitleSpan(getTitle1()));
      this.title2View.setText(buildTitleSpan(getTitle2()));
    }

    // Types 0 and 1 share this spacing. Title0 and row0 get a 0 dp top margin for type 0 and 5 dp
    // for type 1, and rows 1 to 3 get 5 dp. Type 0 also shows the fourth row with an enlarged
    // value0.
    if ((0 == this.sportType)
        || (1 == this.sportType)) {
      if (0 == this.sportType) {
        this.row3Layout.setVisibility(View.VISIBLE);
        this.title3View.setText(buildTitleSpan(getTitle3()));

        this.value0View.setTextSize(20);
      }
      int topMargin = DisplayUtils.dpToPx(0);
      if (this.sportType == 0) {
        topMargin = DisplayUtils.dpToPx(0);
      } else {
        topMargin = DisplayUtils.dpToPx(5);
      }
      // These casts require the views to sit in a RelativeLayout; any other parent layout type
      // throws ClassCastException.
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) this.title0View.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.title0View.setLayoutParams(layoutParams);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row0Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row0Layout.setLayoutParams(layoutParams);

      topMargin = DisplayUtils.dpToPx(5);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row1Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row1Layout.setLayoutParams(layoutParams);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row2Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row2Layout.setLayoutParams(layoutParams);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row3Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row3Layout.setLayoutParams(layoutParams);
    } else if ((4 == this.sportType)
        || (3 == this.sportType)
        || (20 == this.sportType)) {
      // Types 3, 4 and 20 space rows 0 to 2 by 10 dp and leave row 3 untouched.
      int topMargin = DisplayUtils.dpToPx(10);
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) this.row0Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row0Layout.setLayoutParams(layoutParams);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row1Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row1Layout.setLayoutParams(layoutParams);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row2Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row2Layout.setLayoutParams(layoutParams);
    } else if ((22 == this.sportType)) {
      // Type 22 shrinks all four value texts to 14 and shows the fourth row. Its four values are
      // fixed range labels from the getValueNString methods.
      this.value0View.setTextSize(14);
      this.value1View.setTextSize(14);
      this.value2View.setTextSize(14);
      this.value3View.setTextSize(14);
      this.row3Layout.setVisibility(View.VISIBLE);
      this.title3View.setText(buildTitleSpan(getTitle3()));
    } else if ((15 == sportType)) {
      // Type 15 keeps only rows 0 and 1, each with a 20 dp top margin.
      int topMargin = DisplayUtils.dpToPx(20);
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) this.row0Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row0Layout.setLayoutParams(layoutParams);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row1Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row1Layout.setLayoutParams(layoutParams);
      this.row2Layout.setVisibility(View.GONE);
      this.row3Layout.setVisibility(View.GONE);
    } else if (16 == this.sportType) {
      // Type 16 keeps only rows 0 and 1 at 10 dp and shows the action button.
      int topMargin = DisplayUtils.dpToPx(10);
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) this.row0Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row0Layout.setLayoutParams(layoutParams);
      layoutParams =
          (RelativeLayout.LayoutParams) this.row1Layout.getLayoutParams();
      layoutParams.topMargin = topMargin;
      this.row1Layout.setLayoutParams(layoutParams);
      this.row2Layout.setVisibility(View.GONE);
      this.row3Layout.setVisibility(View.GONE);

      actionButton.setVisibility(View.VISIBLE);
      // Each updateView call installs a new listener, replacing the previous one. The chart
      // activity is started from the view's context.
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(context, WeightChartActivity.class);
          context.startActivity(intent);
        }
      });
    }

    // A zero result, for an unlisted type, leaves whatever image was set before.
    int circleImg = this.getRingImgResId();
    if (0 < circleImg) {
      this.ringImage.setImageResource(circleImg);
    }

    // Computed for every type. Only in the gauge branch is it used as a percent; in the text
    // branch the same number is handed to formatValue as the main reading.
    double percentage = this.getPercentage();
    // A non-zero color resource, which only types 2 to 5 have, selects the gauge branch.
    int colorId = this.getWaterRiseViewForegroundColor();
    if (0 < colorId) {
      this.waterRiseContainer.setVisibility(View.VISIBLE);
      this.subtitleText.setVisibility(View.GONE);
      if ((4 == this.sportType)) {
        // Only type 4 replaces the unit text.
        this.unitText.setText(2131823987);
      }

      // The gauge's number comes from getStatValue, while the percent label and the fill come from
      // percentage.
      double value = ClingCommonUtil.getStatValue(this.sportType, timestamp);

      SpannableStringBuilder gColorString;
      gColorString = ClingCommonUtil.formatSpannableString(
          formatValue(value), 9, ClingCommonUtil.getColorByIndexF(this.sportType));
      this.valueText.setTextColor(ClingCommonUtil.getColorByCode(this.sportType));
      this.valueText.setText(gColorString);

      // The percent label shows percentage truncated and capped at 100, but only when the stat
      // value is positive. Example: 87.9 shows "87%" and 140 shows "100%".
      if (value > 0) {
        int value2 = (int) percentage;
        if (value2 > 100) {
          value2 = 100;
        }
        this.mainValue.setText(String.format(Locale.US, "%d%%", value2));
      } else {
        this.mainValue.setText(String.format(Locale.US, "0%%"));
      }
      // Passes the unclamped percentage; updateWaterRise does its own rounding and capping.
      this.updateWaterRise(colorId, (float) percentage);
    } else {
      // Type 13 has no gauge color. It hides the gauge, the main value, rows 2 and 3 and the first
      // two values, leaving its data in the two titles.
      if (13 == this.sportType) {
        this.waterRiseContainer.setVisibility(View.INVISIBLE);
        this.mainValue.setVisibility(View.GONE);
        this.row2Layout.setVisibility(View.GONE);
        this.row3Layout.setVisibility(View.GONE);
        this.value0View.setVisibility(View.GONE);
        this.value1View.setVisibility(View.GONE);
      } else {
        this.valueText.setVisibility(View.GONE);
        this.unitText.setVisibility(View.GONE);

        // percentage here holds the type's reading from getPercentage, for example the packed pair
        // for type 15 or the latest weight for type 16.
        String strValue = formatValue(percentage);
        // Stays empty unless type 1 with a temperature sensor fills it, so rightValue is cleared
        // for every other type.
        SpannableStringBuilder rightValueSS = new SpannableStringBuilder();
        SpannableStringBuilder gBldSS;
        if (15 == this.sportType) {
          SpannableStringBuilder bm = new SpannableStringBuilder(strValue);
          // Every character outside the range '/' to '9' gets a 12sp normal-weight span in the
          // same color. This covers spaces, the newline and unit letters, so only the digits and
          // the slash keep the full size.
          for (int i = 0; i < strValue.length(); i++) {
            if (strValue.charAt(i) < '/' || strValue.charAt(i) > '9') {
              ColorStateList csl =
                  ColorStateList.valueOf(getResources().getColor(2131099778));
              TextAppearanceSpan tas =
                  new TextAppearanceSpan(null, Typeface.NORMAL,
                      DisplayUtils.spToPx(12),
                      csl, null);
              bm.setSpan(tas, i, i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
          }
          gBldSS = bm;
        } else if ((16 == this.sportType)) {
          // The size span covers the last offset characters, counted from the end of the string.
          // AbsoluteSizeSpan(20) without the dip flag means 20 pixels.
          int offset;
          if (ClingCommonUtil.isMetricUnit()) {
            gBldSS = new SpannableStringBuilder(strValue);
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(20);
            offset = context.getResources().getString(2131824173).length();
            gBldSS.setSpan(absoluteSizeSpan, gBldSS.length() - offset, gBldSS.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          } else {
            gBldSS = new SpannableStringBuilder(strValue);
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(20);
            offset = context.getResources().getString(2131824160).length();
            gBldSS.setSpan(absoluteSizeSpan, gBldSS.length() - offset, gBldSS.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          }
        } else if ((20 == this.sportType)) {
          this.mainValue.setTextColor(getResources().getColor(2131100127));
          gBldSS = ClingCommonUtil.formatSpannableString(strValue, 12,
              getResources().getColor(2131100127));
        } else if ((22 == this.sportType)) {
          LogUtil.logInfo(this.tag, "stress strValue: " + strValue);
          this.mainValue.setTextColor(getResources().getColor(2131100127));
          gBldSS = ClingCommonUtil.formatSpannableString(strValue, 12,
              getResources().getColor(2131100127));
        } else if (1 == this.sportType) {
          // Both activity checks cast context to Activity first, so the context must be an
          // Activity here. The left toggle label appears only in SportChartsV2Activity; the
          // sub-label and right value appear only in SportsStatisticsActivity.
          if (DisplayUtils.hasTemperatureSensor() || DisplayUtils.hasDualTemperatureSensor()) {
            if ((Activity) context instanceof SportChartsV2Activity) {
              this.leftLabel.setVisibility(View.VISIBLE);
            }
            this.mainValue.setTextSize(20);
            this.rightLabel.setVisibility(View.VISIBLE);
            if ((Activity) context instanceof SportsStatisticsActivity) {
              this.leftSubLabel.setVisibility(View.VISIBLE);
              this.rightValue.setVisibility(View.VISIBLE);
            }
            // The right value shows the skin reading, while the main value shows the body reading
            // that getPercentage returns for type 1.
            double skinTemperature = getCurrentDayTotal().skinTemperature;
            SpannableStringBuilder ssry = ClingCommonUtil.formatSpannableString(
                formatValue(skinTemperature),
                9, Color.GRAY);
            rightValueSS = ssry;
            gBldSS = ClingCommonUtil.formatSpannableString(strValue, 12,
                Color.GRAY);
          } else {
            gBldSS = ClingCommonUtil.formatSpannableString(strValue, 12,
                Color.GRAY);
          }
        } else {
          gBldSS = ClingCommonUtil.formatSpannableString(strValue, 12,
              Color.GRAY);
        }
        // The per-type setTextColor and setTextSize calls below style any text that the spans
        // above do not cover.
        this.mainValue.setText(gBldSS);
        this.rightValue.setText(rightValueSS);

        if (0 == this.sportType) {
          this.mainValue.setTextColor(getResources().getColor(2131100127));
        }

        if (1 == this.sportType) {
          this.mainValue.setTextColor(getResources().getColor(2131099844));
        }

        if (15 == this.sportType) {
          this.mainValue.setTextSize(24);
          this.mainValue.setTextColor(getResources().getColor(2131099778));
        }

        if (16 == this.sportType) {
          this.mainValue.setTextSize(24);
          this.mainValue.setTextColor(getResources().getColor(2131100230));
        }

        // The subtitle takes over from valueText and unitText, which were hidden above, and shows
        // the unit for the type.
        this.subtitleText.setTextColor(ClingCommonUtil.getColorByCode(this.sportType));
        this.subtitleText.setText(getUnitText(this.sportType));
        this.subtitleText.setVisibility(View.VISIBLE);
      }
    }

    // Type 13 skips the row values because they were hidden above. Every other type fills all four
    // values, and unused rows get "0".
    if (13 != this.sportType) {
      this.value0View.setText(this.getValue0String());
      this.value1View.setText(this.getValue1String());
      this.value2View.setText(this.getValue2String());
      this.value3View.setText(this.getValue3String());
    }
  }

  /**
   * Nothing data-driven is drawn until a caller sets the public fields and calls updateView; until
   * then sportType is 2.
   */
  public SportsStatsHeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // With a null root, the attach flag has no effect and the root element's layout params are not
    // applied; addView then supplies default params.
    View v = layoutInflater.inflate(2131493499, null, true);
    this.initViews(v, context, attrs);
    this.addView(v, 0);
  }

  /**
   * Maps types 2 to 5 to image resources; every other type returns 0.
   */
  private int getCircleImgResId() {

    int circleimg = 0;
    switch (this.sportType) {
      case 2:
        circleimg = 2131231726;
        break;
      case 3:
        circleimg = 2131231722;
        break;
      case 4:
        circleimg = 2131231730;
        break;
      case 5:
        circleimg = 2131231724;
        break;
    }

    return circleimg;
  }

  /**
   * Returns a goal percentage only for types 2 to 5. Every other listed type returns a raw reading
   * from the day record or the weight table. Negative results are floored to 0.
   */
  private double getPercentage() {
    HealthRecord dtdm = this.getCurrentDayTotal();
    LogUtil.logInfo(tag, "getPercentage dtdm is " + dtdm.toString());
    double percentage = 0;
    switch (this.sportType) {
      case 0:
        percentage = dtdm.heartRate;
        break;
      case 1:
        percentage = dtdm.bodyTemperature;
        break;
      case 2:
        percentage = DisplayUtils.getActiveTimePercentage(this.timestamp);
        break;
      case 3: {
        percentage = DisplayUtils.getStepPercentage(this.timestamp);
        break;
      }
      case 4: {
        percentage = DisplayUtils.getCaloriePercentage(this.timestamp);
        break;
      }
      case 5: {
        // Computes distanceTotal times 100 divided by the getStatValue result; 3000 and 6000 give
        // 50. A zero divisor gives Infinity, or NaN for 0/0, under double arithmetic.
        double goal = ClingCommonUtil.getStatValue(this.sportType, this.timestamp);
        percentage = (dtdm.distanceTotal * 100.0) / goal;
        break;
      }
      case 15: {
        // Packs the two numbers as bpLowPressure*1000 + bpHighPressure, so 80 and 120 give 80120.
        // formatValue splits the number back and prints the second number first. This holds while
        // the second number stays below 1000.
        percentage = dtdm.bpLowPressure * 1000 + dtdm.bpHighPressure;
        break;
      }
      case 16: {
        // Takes only the newest weight record and falls back to 0 when there is none. When
        // isMetricUnit() is true, the kg value is passed through kgToLb.
        ArrayList<WeightData> weightDatas = WeightRecordDao.getInstance().getRecentRecords(1);
        float weight = 0;
        if (weightDatas != null && weightDatas.size() > 0) {
          weight = (float) weightDatas.get(0).getWeightKg();
        }
        percentage = weight;

        if (ClingCommonUtil.isMetricUnit()) {
          percentage = DisplayUtils.kgToLb(weight);
        }
        break;
      }
      case 20:
        percentage = dtdm.spo2Last;
        break;
      case 22: {
        percentage = dtdm.stressLast;
        break;
      }
      default:
        break;
    }
    if (percentage < 0) {
      percentage = 0;
    }
    return percentage;
  }

  /**
   * Types 20 and 22 share one image. Unlisted types return 0, which updateView treats as "keep the
   * current image".
   */
  private int getRingImgResId() {
    int resid = 0;
    switch (this.sportType) {
      case 0:
        resid = 2131231728;
        break;
      case 1:
        resid = 2131231719;
        break;
      case 2:
        resid = 2131231727;
        break;
      case 3:
        resid = 2131231723;
        break;
      case 4:
        resid = 2131231731;
        break;
      case 5:
        resid = 2131231725;
        break;
      case 13: {
        resid = 2131230983;
        break;
      }
      case 20:
      case 22: {
        resid = 2131231729;
        break;
      }
      case 15: {
        resid = 2131231721;
        break;
      }
      case 16: {
        resid = 2131232372;
        break;
      }
      default:
        break;
    }
    return resid;
  }

  /**
   * Type 0 embeds rangeBounds[0]-[1] and type 1 a fixed 30-35 range. Type 13 shows a duration
   * total instead of a label.
   */
  private String getTitle0() {
    String title = "";
    switch (this.sportType) {
      case 0:
        title =
            String.format(Locale.US, "%s\n%d-%d%s",
                context.getResources().getString(2131824449),
                this.rangeBounds[0], this.rangeBounds[1],
                context.getResources().getString(2131824154));
        break;
      case 1:
        title =
            String.format(Locale.US, "%s\n30-35%s",
                context.getResources().getString(2131824463),
                context.getResources().getString(2131824143));
        break;
      case 2:
        title = context.getResources().getString(2131823053);
        break;
      case 3:
        title = context.getResources().getString(2131823050);
        break;
      case 4:
        title = context.getResources().getString(2131823044);
        break;
      case 5:
        title = context.getResources().getString(2131823049);
        break;
      case 13: {
        // Covers the span from the start of today to now, not the day in the timestamp field, and
        // passes the flag true.
        double todayTotal = DisplayUtils.getTotalDuration(DateUtils.getTodayBeginSeconds(),
            DateUtils.getNowSeconds(), true);
        title =
            String.format(Locale.US, "%s\n%s",
                context.getResources().getString(2131824456),
                formatValue(todayTotal));
        break;
      }
      case 20: {
        title = context.getResources().getString(2131822616);
        break;
      }
      case 22: {
        title = context.getResources().getString(2131823028);
        break;
      }
      case 15: {
        title = context.getResources().getString(2131823041);
        break;
      }
      case 16: {
        title = context.getResources().getString(2131826086);
        break;
      }
      default:
        break;

    }
    return title;
  }

  /**
   * Row-1 title. Type 0 uses rangeBounds[1]-[2] and type 1 shows "< 30". Type 13 repeats the
   * duration call with the flag false.
   */
  private String getTitle1() {
    String title = "";
    switch (this.sportType) {
      case 0:
        title =
            String.format(Locale.US, "%s\n%d-%d%s",
                context.getResources().getString(2131824451),
                this.rangeBounds[1], this.rangeBounds[2],
                context.getResources().getString(2131824154));
        break;
      case 1:
        title =
            String.format(Locale.US, "%s\n< 30%s",
                context.getResources().getString(2131824461),
                context.getResources().getString(2131824143));
        break;
      case 2:
        title = context.getResources().getString(2131823054);
        break;
      case 3:
        title = context.getResources().getString(2131823051);
        break;
      case 4:
        title = context.getResources().getString(2131823045);
        break;
      case 5:
        title = context.getResources().getString(2131823051);
        break;
      case 13: {
        double todayTotal = DisplayUtils.getTotalDuration(DateUtils.getTodayBeginSeconds(),
            DateUtils.getNowSeconds(), false);
        title =
            String.format(Locale.US, "%s\n%s",
                context.getResources().getString(2131824457),
                formatValue(todayTotal));
        break;
      }
      case 20: {
        title = context.getResources().getString(2131822495);
        break;
      }
      case 22: {
        title = context.getResources().getString(2131823159);
        break;
      }
      case 15: {
        title = context.getResources().getString(2131823043);
        break;
      }
      case 16:
        title = context.getResources().getString(2131825558);
        break;
      default:
        break;
    }
    return title;
  }

  /**
   * Only the default branch of updateView reads this title. Type 0 shows rangeBounds[2]-[3] and
   * type 1 shows "> 35".
   */
  private String getTitle2() {
    String title = "";
    switch (this.sportType) {
      case 0:
        title =
            String.format(Locale.US, "%s\n%d-%d%s",
                context.getResources().getString(2131824448),
                this.rangeBounds[2], this.rangeBounds[3],
                context.getResources().getString(2131824154));
        break;
      case 1:
        title =
            String.format(Locale.US, "%s\n> 35%s",
                context.getResources().getString(2131824462),
                context.getResources().getString(2131824143));
        break;
      case 2:
        title = context.getResources().getString(2131823052);
        break;
      case 3:
        title = context.getResources().getString(2131823049);
        break;
      case 4:
        title = context.getResources().getString(2131823046);
        break;
      case 5:
        title = context.getResources().getString(2131823050);
        break;
      case 20: {
        title = context.getResources().getString(2131822423);
        break;
      }
      case 22: {
        title = context.getResources().getString(2131823020);
        break;
      }
      default:
        break;
    }
    return title;
  }

  /**
   * Only types 0 and 22 show row 3. The position of the default label inside the switch does not
   * affect matching.
   */
  private String getTitle3() {
    String title = "";
    switch (this.sportType) {
      case 0:
        title =
            String.format(Locale.US, "%s\n%d-%d%s",
                context.getResources().getString(2131824450),
                this.rangeBounds[3], this.rangeBounds[4],
                context.getResources().getString(2131824154));
        break;
      default:
        break;
      case 22: {
        title = context.getResources().getString(2131824137);
        break;
      }
    }
    return title;
  }

  /**
   * Returns 0 when there is no day record and floors negative results at 0. Type 0 counts minutes
   * between rangeBounds[0] and [1]; type 1 counts minutes between 30.0 and 35.0, matching the
   * title0 text.
   */
  private double getValue0() {
    HealthRecord dm = this.getCurrentDayTotal();
    if (dm == null) {
      return 0;
    }

    DatabaseHelper dbHelper = DatabaseHelper.getInstance();

    double value0 = 0;
    switch (this.sportType) {
      case 0:
        value0 =
            dbHelper.countHeartRateMinutesOfDay(this.timestamp, this.rangeBounds[0], this.rangeBounds[1]);
        break;
      case 1:
        value0 = dbHelper.countSkinTempMinutesOfDay(this.timestamp, 30.0, 35.0);
        break;
      case 2:
        value0 = dm.sportsTimeTotal;
        break;
      case 3:
        value0 = dm.stepTotal;
        break;
      case 4:
        value0 = dm.caloriesSport;
        break;
      case 5:
        value0 = dm.distanceTotal;
        break;
      case 15:
        // Packed the other way round from getPercentage, as high*1000 + low: 120 and 80 give
        // 120080. getValue0String then prints [0]/[1], which is "120/80".
        value0 = dm.bpHighPressure * 1000 + dm.bpLowPressure;
        break;
      case 16: {
        ArrayList<WeightData> weightDatas = WeightRecordDao.getInstance().getRecentRecords(1);
        float weight = 0;
        if (weightDatas != null && weightDatas.size() > 0) {
          weight = (float) weightDatas.get(0).getWeightKg();
        }
        value0 = weight;

        if (ClingCommonUtil.isMetricUnit()) {
          value0 = DisplayUtils.kgToLb(weight);
        }
        break;
      }
      case 20:
        value0 = dm.spo2Last;
        break;
      default:
        break;
    }
    return value0 < 0 ? 0 : value0;
  }

  /**
   * Formats getValue0 per type and defaults to "0". Types 0 to 2 render as a duration, and type 22
   * shows a fixed range label instead of data.
   */
  private SpannableStringBuilder getValue0String() {
    double value = this.getValue0();
    SpannableStringBuilder gSS = new SpannableStringBuilder("0");
    switch (this.sportType) {
      case 0:
      case 1:
      case 2:
        gSS = ClingCommonUtil.formatDurationGray((long) value);
        break;
      case 3:
        gSS = ClingCommonUtil.formatSpannableSteps((int) value);
        break;
      case 4:
        gSS = ClingCommonUtil.formatSpannableDefault2(value);
        break;
      case 5:
        gSS = ClingCommonUtil.formatSpannableGray(value);
        break;
      case 15: {
        // value holds two numbers packed as value / 1000 and value % 1000
        int hslp[] = new int[2];
        hslp[0] = (int) value / 1000;
        hslp[1] = (int) value % 1000;
        String strValue;
        // Zero in either half shows the placeholder. Otherwise the text is [0]/[1], two spaces and
        // the unit; for example, 120080 gives "120/80  " plus the unit.
        if (hslp[0] != 0 && hslp[1] != 0) {
          strValue = String.valueOf(hslp[0]) + "/" + String.valueOf(hslp[1]) + "  "
              + getResources().getString(2131824140);
        } else {
          strValue = " 0  /  0    " + getResources().getString(2131824140);
        }
        SpannableStringBuilder bm = new SpannableStringBuilder(strValue);

        // Uses the same digit-and-slash filter as the text branch of updateView, but in gray at
        // 9sp.
        for (int i = 0; i < strValue.length(); i++) {
          if (strValue.charAt(i) < '/' || strValue.charAt(i) > '9') {
            ColorStateList csl = ColorStateList.valueOf(Color.GRAY);
            TextAppearanceSpan tas =
                new TextAppearanceSpan(null, Typeface.NORMAL,
                    DisplayUtils.spToPx(9),
                    csl, null);
            bm.setSpan(tas, i, i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          }
        }
        gSS = bm;
        break;
      }
      case 16: {
        int offset;
        if (ClingCommonUtil.isMetricUnit()) {
          // The number is printed with one decimal and then the unit suffix, and the suffix alone
          // gets the 20 px span. The unit resource depends on isMetricUnit().
          gSS = new SpannableStringBuilder(
              String.format(Locale.US, "%.1f%s", value,
                  context.getResources().getString(2131824173)));
          AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(20);
          offset = context.getResources().getString(2131824173).length();
          gSS.setSpan(absoluteSizeSpan, gSS.length() - offset, gSS.length(),
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
          gSS = new SpannableStringBuilder(
              String.format(Locale.US, "%.1f%s", value,
                  context.getResources().getString(2131824160)));
          AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(20);
          offset = context.getResources().getString(2131824160).length();
          gSS.setSpan(absoluteSizeSpan, gSS.length() - offset, gSS.length(),
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        break;
      }
      case 20:
        gSS = ClingCommonUtil.formatSpannableString(String.format(Locale.US, "%.0f%%", value), 12,
            Color.GRAY);
        break;
      case 22:
        gSS = new SpannableStringBuilder("0~25");
        break;
      default:
        break;
    }
    return gSS;
  }

  /**
   * Returns 0 when there is no day record and floors negative results at 0. Type 1 counts minutes
   * between 20.0 and 29.99.
   */
  private double getValue1() {
    HealthRecord dm = this.getCurrentDayTotal();
    if (dm == null) {
      return 0;
    }

    DatabaseHelper dbHelper = DatabaseHelper.getInstance();

    double value1 = 0;
    switch (this.sportType) {
      case 0:
        value1 = dbHelper.countHeartRateMinutesOfDay(this.timestamp, this.rangeBounds[1], this.rangeBounds[2]);
        break;
      case 1: {
        value1 = dbHelper.countSkinTempMinutesOfDay(this.timestamp, 20.0, 29.99);
        break;
      }
      case 2: {
        // Scales active time that is not high intensity into sportsTimeTotal, as sportsTimeTotal ×
        // (active − high) / active. Example: active 3600, high 900, total 1800 gives 1350. A
        // negative difference is replaced by database active seconds over ±12 h around timestamp
        // before scaling. When active is 0 or less, the value is returned unscaled.
        double max = DisplayUtils.getActiveSeconds(this.timestamp);
        value1 = max - DisplayUtils.getHighIntensitySeconds(this.timestamp);

        if (value1 < 0) {
          value1 = dbHelper.getActiveSeconds(this.timestamp - 3600 * 12, this.timestamp + 3600 * 12);
        }

        if (max > 0) {
          value1 = dm.sportsTimeTotal * value1 / max;
        }
        break;
      }
      case 3:
        value1 = dm.wearStepTotal;
        break;
      case 4:
        // Computed as total calories minus sport calories; a negative difference falls back to
        // caloriesMetabolism.
        value1 = dm.caloriesTotal - dm.caloriesSport;
        if (value1 < 0) {
          value1 = dm.caloriesMetabolism;
        }
        break;
      case 5:
        value1 = dm.wearStepTotal;
        break;
      case 15:
        value1 = dm.bpHeartRate;
        break;
      case 16: {
        UserProfile up = DeviceState.getInstance().getSharedHelper();
        ArrayList<WeightData> weightDatas = WeightRecordDao.getInstance().getRecentRecords(1);
        float weight = 0;
        if (weightDatas != null && weightDatas.size() > 0) {
          weight = (float) weightDatas.get(0).getWeightKg();
        }
        // Computes weight / (height/100)². Height 175 and weight 70 give 70 / 3.0625 ≈ 22.86. The
        // raw kg weight is used whatever the unit flag says.
        float height = up.height / 100.0F;
        value1 = weight / (height * height);
        break;
      }
      case 20:
        value1 = dm.heartRate;
        break;
      default:
        break;
    }

    return value1 < 0 ? 0 : value1;
  }

  /**
   * Types 0, 1, 2, 3 and 5 all pass through the duration formatter. Type 16 prints one decimal, so
   * 22.857 shows as "22.9".
   */
  private SpannableStringBuilder getValue1String() {
    double value = this.getValue1();
    SpannableStringBuilder gSS = new SpannableStringBuilder("0");
    switch (this.sportType) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
        gSS = ClingCommonUtil.formatDurationGray((long) value);
        break;
      case 4:
        gSS = ClingCommonUtil.formatSpannableDefault2(value);
        break;
      case 15:
      case 20:
        gSS = ClingCommonUtil.formatSpannableCount((int) value);
        break;
      case 16: {
        String strValue =
            String.format(Locale.US, "%.1f", value);

        gSS = new SpannableStringBuilder(strValue);

      }
      break;
      case 22:
        gSS = new SpannableStringBuilder("26~50");
        break;
      default:
        break;
    }
    return gSS;
  }

  private double getValue2() {
    HealthRecord dm = this.getCurrentDayTotal();
    // The log line dereferences dm before anything else, so a null day record throws here instead
    // of returning 0 as the sibling getters do.
    LogUtil.logInfo(tag, "SportsStatsHeaderView getCurrentDayTotal is " + dm.toString());

    DatabaseHelper dbHelper = DatabaseHelper.getInstance();

    double value2 = 0;
    switch (this.sportType) {
      case 0:
        value2 = dbHelper.countHeartRateMinutesOfDay(this.timestamp, this.rangeBounds[2], this.rangeBounds[3]);
        break;
      case 1: {
        value2 = dbHelper.countSkinTempMinutesOfDay(this.timestamp, 35.01, 45);
        break;
      }
      case 2: {
        // Scales high-intensity seconds by sportsTimeTotal / active: high 900, active 3600 and
        // total 1800 give 450. Together with getValue1's 1350, the two rows add up to
        // sportsTimeTotal whenever that difference is not negative.
        double max = DisplayUtils.getActiveSeconds(this.timestamp);
        double min = DisplayUtils.getHighIntensitySeconds(this.timestamp);

        value2 = min;

        if (max > 0) {
          value2 = dm.sportsTimeTotal * value2 / max;
        }
        break;
      }
      case 3:
        value2 = dm.distanceTotal;
        break;
      case 4:
        value2 = dm.caloriesTotal;
        break;
      case 5: {
        value2 = dm.stepTotal;
        break;
      }
      case 20: {
        value2 = dm.spo2Low;
        break;
      }
      default:
        break;
    }
    return value2 < 0 ? 0 : value2;
  }

  /**
   * Formats getValue2 per type and defaults to "0". Type 20 uses the calorie formatter in gray at
   * 9, and type 22 shows a fixed range label.
   */
  private SpannableStringBuilder getValue2String() {
    double value = this.getValue2();
    SpannableStringBuilder gSS = new SpannableStringBuilder("0");
    switch (this.sportType) {
      case 0:
      case 1:
      case 2:
        gSS = ClingCommonUtil.formatDurationGray((long) value);
        break;
      case 3:
        gSS = ClingCommonUtil.formatSpannableSteps((int) value);
        break;
      case 4:
        gSS = ClingCommonUtil.formatSpannableDefault2(value);
        break;
      case 5:
        gSS = ClingCommonUtil.formatSpannableGray(value);
        break;
      case 20:
        gSS = ClingCommonUtil.formatCaloriesSpannable((int) value, Color.GRAY, 9);
        break;
      case 22:
        gSS = new SpannableStringBuilder("51~75");
        break;
      default:
        break;
    }
    return gSS;
  }

  /**
   * Only type 0 has data here, minutes between rangeBounds[3] and [4]. Type 22's row-3 text comes
   * from getValue3String alone.
   */
  private double getValue3() {
    HealthRecord dm = this.getCurrentDayTotal();
    if (dm == null) {
      return 0;
    }

    DatabaseHelper dbHelper = DatabaseHelper.getInstance();

    double value3 = 0;
    switch (this.sportType) {
      case 0:
        value3 = dbHelper.countHeartRateMinutesOfDay(this.timestamp, this.rangeBounds[3], this.rangeBounds[4]);
        break;
      default:
        break;
    }
    return value3 < 0 ? 0 : value3;
  }

  private SpannableStringBuilder getValue3String() {
    double value = this.getValue3();
    SpannableStringBuilder gSS = new SpannableStringBuilder("0");
    switch (this.sportType) {
      case 0:
        gSS = ClingCommonUtil.formatDurationGray((long) value);
        break;
      case 22:
        gSS = new SpannableStringBuilder("76~100");
        break;
      default:
        break;
    }
    return gSS;
  }

  /**
   * Types 2 to 5 are the only ones with a color, and a non-zero color is what sends updateView
   * into the gauge branch.
   */
  private int getWaterRiseViewForegroundColor() {
    int retValue = 0;
    switch (this.sportType) {
      case 2:
        retValue = 2131100166;
        break;
      case 3:
        retValue = 2131100167;
        break;
      case 4:
        retValue = 2131100164;
        break;
      case 5:
        retValue = 2131100165;
        break;
      default:
        break;
    }

    return retValue;
  }

  /**
   * Reads the state that the left-label click toggles.
   */
  public int getnTempType() {

    return tempType;
  }

  /**
   * Changes only the stored state. Labels and the main value are not updated, and the listener is
   * not called.
   */
  public void setnTempType(int nTempType) {

    this.tempType = nTempType;
  }

  /**
   * Replaces any earlier listener. The left-label click handler needs one to be set.
   */
  public void setOnTempTypeExchangeListener(OnTempTypeExchangeListener listener) {

    tempTypeListener = listener;
  }
}
