/*
 * Binds one StatsCellData to a list item, using the first container (containerView) when visible
 * is false and the weekly container (secondaryContainerView) when it is true. Child views are
 * looked up once in the constructor and reused on later binds, so visibility set by one bind stays
 * in place until a later path sets it again. Daily cells read one day's data through DisplayUtils,
 * WeightRecordDao or DatabaseHelper. Weekly cells use computeWeekAverage, except when cellType is
 * 1, where the weekAverage supplied by the caller is shown as it is. formatDateLabel,
 * formatWeekRange and isCurrentWeek turn timestamps in epoch seconds into labels relative to today
 * and the current week.
 */
package app.stats.cell;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import cling.db.DatabaseHelper;
import app.gps.db.WeightRecordDao;
import app.model2.DailyHealthRecord;
import app.model2.HealthRecord;
import app.model2.TimeLevelIndex;
import app.model2.UserProfile;
import app.model2.WeightData;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

public class StatsCellHolder {
    /**
     * Log tag for every LogUtil call in this class; the constructor passes it to LogUtil.enableTag
     * before any bind logs with it.
     */
    private final String TAG = StatsCellHolder.class.getSimpleName();

    /**
     * Daily-cell layout, shown when cellData.visible is false. bind hides it for weekly cells and
     * in some no-data cases.
     */
    public View containerView;
    /**
     * Weekly-cell layout, made visible only in the visible branch of bind.
     */
    public View secondaryContainerView;

    public TextView valueTextView;
    public TextView scoreTextView;
    public TextView unitTextView;
    public TextView dateTextView;
    public ImageView statusImageView; //是否达标显示对号，没达标不显示对号
    public TextView detailTextView;

    /**
     * Receives the week label built by formatWeekRange.
     */
    public TextView weekTextView;
    /**
     * Receives the weekly figure, either formatted by sport type or as a count with a label.
     */
    public TextView averageTextView;


    /**
     * Box holding the count, the BMI row and a coloured background. Every daily bind hides it
     * first, and only sport types 15 and 16 show it again.
     */
    private View emptyView;
    private TextView countTextView; //血压次数
    private TextView hintTextView;


    /**
     * Row that is reused for the BMI text of type 16 and for the heart-rate text of type 15.
     */
    private RelativeLayout bmiLayout;
    private TextView bmiTextView;
    private ImageView trendImageView;
    private ImageView arrowImageView;

    private RelativeLayout colorLayout;

    /**
     * Looks every child up by id once. detailTextView is used right away, so that id must exist in
     * itemView.
     */
    public StatsCellHolder(View itemView) {
        LogUtil.enableTag(TAG);
        containerView = itemView.findViewById(R.id.item_container_first);
        secondaryContainerView = itemView.findViewById(R.id.item_container);

        valueTextView = (TextView) itemView.findViewById(R.id.value);
        scoreTextView = (TextView) itemView.findViewById(R.id.score);
        unitTextView = (TextView) itemView.findViewById(R.id.unit);
        dateTextView = (TextView) itemView.findViewById(R.id.date);

        statusImageView = (ImageView) itemView.findViewById(R.id.status);
        detailTextView = (TextView) itemView.findViewById(R.id.detail);
        // Detail starts hidden. bind shows it only for cellType 1 and for type 20 daily cells.
        detailTextView.setVisibility(View.GONE);

        weekTextView = (TextView) itemView.findViewById(R.id.tv_week);
        averageTextView = (TextView) itemView.findViewById(R.id.tv_average);
        emptyView = itemView.findViewById(R.id.rl_left_y_container);
        countTextView = (TextView) itemView.findViewById(R.id.detail_xueya_count);
        hintTextView = (TextView) itemView.findViewById(R.id.tv_score_hint);

        bmiLayout = (RelativeLayout) itemView.findViewById(R.id.rl_xueya_bmi);
        bmiTextView = (TextView) itemView.findViewById(R.id.detail_xueya_bmi);
        trendImageView = (ImageView) itemView.findViewById(R.id.trend);
        arrowImageView = (ImageView) itemView.findViewById(R.id.img_arrow);

        colorLayout = (RelativeLayout) itemView.findViewById(R.id.rl_xueya_color_red);
    }

    /**
     * Labels a day given in epoch seconds. Today or later gets the localized today string, a day
     * since the start of the previous week gets a weekday name, and older days get a two-digit
     * month/day in US locale.
     */
    private String formatDateLabel(long time) {
        long end = DateUtils.getTodayBeginSeconds();
        if (time >= end) {
            return ClingCommonUtil.getAppContext().getResources().getString(R.string.app2_today);
        } else if (time >= DateUtils.getWeekStartSeconds() - 3600 * 24 * 7) {
            return TimeFormat.getWeekdayText(time);
        } else {
            return DateUtils.formatDateWith(new Date(time * 1000), new SimpleDateFormat("MM/dd", Locale.US));
        }
    }

    /**
     * Returns the weekly figure for one sport type, counted from beginSec. Type 13 gets the value
     * from getStepsBetween, type 15 a sum of bpCount, type 16 a number of weight records, and any
     * other type the mean of its positive values per record.
     */
    private double computeWeekAverage(long beginSec, int sportType) {
        double average = 0;
        //此处的体重平均值表示的是周内记录次数
        int days = 7;
        LogUtil.logInfo(TAG, "SportsStatsCellHolder sportType: %d,weekstart:%d ", sportType, beginSec);
        long nowSec = DateUtils.getNowMillis() / 1000;
        long sundaySec = DateUtils.getSundayStartSeconds(nowSec);
        // A week that began on or after this week's Sunday is still running, so only the days that
        // DateUtils.getDayOfWeek reports for now are covered. Days is floored at 1, so the range
        // is never empty.
        if (beginSec >= sundaySec) {
            days = DateUtils.getDayOfWeek(nowSec);
        }
        if (days < 1)
            days = 1;
        // Example: days = 3 gives endSec = beginSec + 259200. The record queries below stop one
        // second earlier, so the next day's start is left out.
        long endSec = beginSec + 3600 * 24L * days;
        if (13 == sportType) {
            // The step value is used as returned and is not divided by days.
            average = DisplayUtils.getStepsBetween(beginSec, endSec);
        } else if (15 == sportType) {
            endSec--;
            TreeSet<HealthRecord> dtdms = DisplayUtils.getRecordsBetween(beginSec, endSec);

            if (dtdms != null) {
                LogUtil.logInfo(TAG, "setDtdm.size is " + dtdms.size());
                for (HealthRecord dtdm : dtdms) {
                    // Adds up bpCount, so the result is a count, not a mean. A null set leaves 0.
                    average += dtdm.bpCount;
                }
            } else {
                LogUtil.logInfo(TAG, "setDtdm==null");
            }
        } else if (16 == sportType) { //体重的周内记录次数
            ArrayList<WeightData> setWeight = WeightRecordDao.getInstance().getRecordsBetween(beginSec, endSec - 1);
            // A null or empty list leaves 0, and bind then hides the week for types 15 and 16.
            if (setWeight != null && setWeight.size() > 0)
                average = setWeight.size();
        } else {
            TreeSet<HealthRecord> dtdms = DisplayUtils.getRecordsBetween(beginSec, endSec - 1);
            if (dtdms != null) {
                int count = 0;
                for (HealthRecord dtdm : dtdms) {
                    double value = ClingCommonUtil.getStatValueFromRecord(sportType, dtdm, false);
                    // Only positive values enter the mean, so empty days don't pull it down.
                    // Values 0, 8 and 6 give count 2 and average 7. If no value is positive, the
                    // result stays 0.
                    if (value > 0) {
                        count++;
                        average += value;
                    }
                }
                if (count > 0)
                    average = average / count;
            }
        }
        return average;

    }

    /**
     * Names the week that starts at beginSec. It gives this week, last week, or, for anything
     * earlier, a "start - end" pair of month-day labels six days apart.
     */
    private String formatWeekRange(long beginSec) {
        long ms = DateUtils.getWeekStartSeconds();
        if (beginSec >= ms) {
            return ClingCommonUtil.getAppContext().getResources().getString(R.string.app2_this_week);
        } else if (beginSec < ms - 7 * 24 * 3600) {
            String dateBegin = TimeFormat.formatMonthDay(beginSec);
            String dateEnd = TimeFormat.formatMonthDay(beginSec + 6 * 24 * 3600);
            return String.format("%s - %s", dateBegin, dateEnd);
        }
        return ClingCommonUtil.getAppContext().getResources().getString(R.string.app2_last_week);
    }

    /**
     * Fills the item for one cell. The method returns early on many paths, so the later steps run
     * only for the cases that reach them.
     */
    public void bind(final StatsCellData cellData) {
        // Daily layout. Extras specific to one type are hidden first, then the date label is set,
        // drawn black for today and gray for earlier days.
        if (!cellData.visible) {
            emptyView.setVisibility(View.GONE); //血压默认隐藏
            countTextView.setVisibility(View.GONE);
            secondaryContainerView.setVisibility(View.GONE);
            containerView.setVisibility(View.VISIBLE);
            valueTextView.setText(formatDateLabel(cellData.timestamp));
            //当前日期为今天，则字体颜色稍深
            int textColor;
            if (cellData.timestamp >= DateUtils.getTodayBeginSeconds()) {
                textColor = Color.BLACK;
            } else {
                textColor = Color.GRAY;
            }
            valueTextView.setTextColor(textColor);
            // Any cellType other than 1 shows a value for the day that depends on the sport type.
            // cellType 1 skips this block and shows the health index further down.
            if (cellData.cellType != 1) {
                detailTextView.setVisibility(View.GONE);
                if (13 == cellData.sportType) {
                    long timestamp = cellData.timestamp;
                    // The day range is inclusive, running from timestamp through timestamp + 86399
                    // seconds.
                    long end = timestamp + 3600 * 24 - 1;
                    long value = DisplayUtils.getStepCount(timestamp, end, true);
                    String result = ClingCommonUtil.formatValueString(cellData.sportType, value);
                    scoreTextView.setText(ClingCommonUtil.formatSpannableString(result,
                            9,
                            Color.GRAY));
                } else if (16 == cellData.sportType) {
                    // Moves to the start of the day, so the query covers one whole day even if the
                    // timestamp is not aligned.
                    long startSec = DateUtils.getDayBeginSeconds(cellData.timestamp);
                    ArrayList<WeightData> weightData = WeightRecordDao.getInstance().getRecordsBetween(startSec, startSec + 3600 * 24 - 1);
                    // With no weight recorded on this day, the whole daily layout is hidden and
                    // nothing else is set.
                    if (weightData == null || weightData.size() <= 0) {
                        this.containerView.setVisibility(View.GONE);
                        return;
                    }
                    double weight = weightData.get(weightData.size() - 1).getWeightKg();//取列表中最后一条体重记录
                    if (ClingCommonUtil.isMetricUnit())
                        weight = DisplayUtils.convertWeight(weight);
                    statusImageView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    countTextView.setVisibility(View.GONE);
                    bmiLayout.setVisibility(View.VISIBLE);
                    trendImageView.setVisibility(View.GONE);
                    arrowImageView.setVisibility(View.INVISIBLE);

                    // A 25-pixel size span that shrinks the unit suffix. The same span object is
                    // also set on the BMI text below.
                    AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(25); //单位文字的字号
                    // Rounds to one decimal, so 72.46 becomes 72.5 and 0.04 becomes 0.0.
                    DecimalFormat decimalFormat = new DecimalFormat("##0.0"); //保留小数后一位
                    SpannableStringBuilder builder;
                    if (!ClingCommonUtil.isMetricUnit()) {
                        //单位为公斤
                        String weightString = decimalFormat.format(weight) + DisplayUtils.getContext()
                                .getResources().getString(R.string.units_weight_metric);
                        builder = new SpannableStringBuilder(weightString);
                        // The span covers exactly the appended unit, counted back from the end of
                        // the string by the unit's length.
                        int unitlen = DisplayUtils.getContext().getResources().getString(R.string.units_weight_metric).length();
                        builder.setSpan(sizeSpan, builder.length() - unitlen, builder.length(),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    } else {
                        //英制单位
                        String weightString = decimalFormat.format(weight) + DisplayUtils.getContext()
                                .getResources().getString(R.string.units_weight_british);
                        builder = new SpannableStringBuilder(weightString);
                        int unitlen = DisplayUtils.getContext().getResources().getString(R.string.units_weight_british).length();
                        builder.setSpan(sizeSpan, builder.length() - unitlen, builder.length(),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    scoreTextView.setText(builder);

                    float height = DeviceState.getInstance().getSharedHelper().height;
                    float cm = height / 100.0f;
                    // BMI uses the stored getWeightKg value, not the displayed weight, divided by
                    // (height/100) squared. For example, 70 with height 175 gives 70 / 3.0625 ≈
                    // 22.857, shown as 22.9BMI.
                    float bmi = (float) (weightData.get(weightData.size() - 1).getWeightKg() / (cm * cm));
                    String bmiString = decimalFormat.format(bmi) + "BMI";
                    SpannableStringBuilder bmiBuilder = new SpannableStringBuilder(bmiString);
                    // The last three characters are the literal "BMI" suffix, and only those get
                    // the smaller size.
                    bmiBuilder.setSpan(sizeSpan, bmiBuilder.length() - 3, bmiBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    bmiTextView.setText(bmiBuilder);

                    // Returns before the checkmark test at the end, so statusImageView stays
                    // hidden as set above.
                    return;

                } else {
                    // The target for the day, compared with the day's value at the end to decide
                    // the checkmark.
                    double targetValue = ClingCommonUtil.getStatValue(cellData.sportType, cellData.timestamp);
                    double currentData = 0;
                    HealthRecord dtdm = DisplayUtils.getRecordOfDay(cellData.timestamp);
                    if (dtdm != null) {
                        LogUtil.logInfo(TAG, "cell day: %d, dtdm day: %d", cellData.timestamp, dtdm.beginTime);
                        // Values are written only when the record's beginTime equals the cell
                        // timestamp exactly. Otherwise nothing is set here and currentData stays
                        // 0.
                        if (cellData.timestamp == dtdm.beginTime) {
                            LogUtil.logInfo(TAG, "dtdm.mnBPcount: %d", dtdm.bpCount);
                            // Type 15 shows a count, a heart rate and a low/high reading.
                            // currentData is never assigned on this path, so the checkmark test at
                            // the end cannot pass for this type.
                            if (cellData.sportType == 15) {
                                emptyView.setVisibility(View.VISIBLE);
                                countTextView.setVisibility(View.VISIBLE);
                                bmiLayout.setVisibility(View.VISIBLE);
                                SpannableStringBuilder ssb = ClingCommonUtil.formatSpannableString(ClingCommonUtil.formatValueString(0, dtdm.bpHeartRate), 9, Color.GRAY);
                                bmiTextView.setText(ssb);
                                countTextView.setText(String.valueOf(dtdm.bpCount) + " " + ClingCommonUtil.getAppContext().getResources().getString(R.string.app2_bp_count));
                                String stateText = "";
                                int mnHighPressure = dtdm.bpHighPressure; //最高血压
                                int mnLowPressure = dtdm.bpLowPressure;//最低血压
                                //如果血压数据都为0，则不显示最高和最低血压值
                                if (mnHighPressure != 0 && mnLowPressure != 0) {
                                    // The background drawable is chosen by
                                    // ClingCommonUtil.getIconByLevel from both pressures.
                                    emptyView.setBackground(ClingCommonUtil.getAppContext().getResources().getDrawable(ClingCommonUtil.getIconByLevel(mnHighPressure, mnLowPressure)));//更改背景颜色
                                    // Example: low 80 and high 120 give "80/120" plus two spaces
                                    // and the unit string.
                                    stateText = String.valueOf(mnLowPressure) + "/" + String.valueOf(mnHighPressure) + "  " + ClingCommonUtil.getAppContext().getResources().getString(R.string.app2_imformation_unit_bp);
                                } else {
                                    // Hiding the container here leaves stateText empty, so the
                                    // score is set to an empty string.
                                    containerView.setVisibility(View.GONE);
                                }
                                SpannableStringBuilder ssb2 = new SpannableStringBuilder(stateText);
                                // Every character outside codes 47–57 ('/' and the digits) gets
                                // gray 9sp styling, so only the numbers and the slash keep the
                                // default look.
                                for (int i = 0; i < stateText.length(); i++) {
                                    char ch = stateText.charAt(i);
                                    if (ch < 47 || ch > 57) {
                                        ColorStateList colors = ColorStateList.valueOf(Color.GRAY);
                                        int textSize = DisplayUtils.spToPx(9);
                                        ssb2.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, textSize, colors, null), i, i + 1,
                                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                    }
                                }
                                scoreTextView.setText(ssb2);
                            } else {
                                // Other types read their value from the record, and that value
                                // also feeds the checkmark test.
                                currentData = ClingCommonUtil.getStatValueFromRecord(cellData.sportType, dtdm, false);

                                String result = ClingCommonUtil.formatValueString(cellData.sportType, currentData);
                                scoreTextView.setText(ClingCommonUtil.formatSpannableString(result,
                                        9,
                                        Color.GRAY));

                                // Type 20 adds spo2Last as a second value in the detail view, with
                                // its own colour and size and a right margin of 100dp.
                                if (cellData.sportType == 20) {
                                    detailTextView.setVisibility(View.VISIBLE);
                                    detailTextView.setTextColor(ClingCommonUtil.getAppContext().getResources().getColor(2131099856));
                                    detailTextView.setTextSize(20.0F);
                                    ((RelativeLayout.LayoutParams) detailTextView.getLayoutParams()).rightMargin = DisplayUtils.dpToPx(100.0F);
                                    detailTextView.setText(ClingCommonUtil.formatColoredValue(dtdm.spo2Last, Color.GRAY, 9));
                                } else if ((DisplayUtils.isTemperatureDevice() || DisplayUtils.isTemperatureBand()) && cellData.sportType == 1) {
                                    //满足设备条件时额外显示第二个数值
                                    unitTextView.setVisibility(View.VISIBLE);
                                    dateTextView.setVisibility(View.VISIBLE);
                                    String secondResult = ClingCommonUtil.formatValueString(cellData.sportType, dtdm.bodyTemperature);
                                    dateTextView.setText(ClingCommonUtil.formatSpannableString(secondResult,
                                            9,
                                            Color.GRAY));
                                }
                            }
                        }
                    }

                    // The checkmark shows only for a positive target that was met. A target of
                    // 8000 with a value of 8500 shows it, and a target of 0 never does.
                    if (targetValue > 0 && currentData >= targetValue) {
                        statusImageView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                // Reached by every per-sport path that did not show the checkmark, including types
                // 13 and 15.
                statusImageView.setVisibility(View.GONE);
                return;
            }

            // cellType 1 shows a health-index score, with a level text in the detail view.
            statusImageView.setVisibility(View.GONE);
            detailTextView.setVisibility(View.VISIBLE);

            // Past days read a stored summary, and a missing summary clears both texts. Today
            // falls through to the live daily record.
            if (cellData.timestamp < DateUtils.getTodayBeginSeconds()) {
                TimeLevelIndex timeLevelIndex = DatabaseHelper.getInstance().getHealthIndexSummary(cellData.timestamp);
                if (timeLevelIndex != null) {
                    detailTextView.setText(ClingCommonUtil.getStringByIndex(timeLevelIndex.level));
                    scoreTextView.setText(String.valueOf(timeLevelIndex.index));
                    // The score colour follows the index through getHeartRateColor.
                    int colorId = ClingCommonUtil.getHeartRateColor(timeLevelIndex.index, true);
                    int titleColor = ClingCommonUtil.getAppContext().getResources().getColor(colorId);
                    scoreTextView.setTextColor(titleColor);
                    return;
                }
                detailTextView.setText("");
                scoreTextView.setText("");
                return;
            }

            // Today's index comes from the summary for the current time. A null summary shows 0
            // and is coloured as 0.
            DailyHealthRecord dailyHealthRecord = DisplayUtils.getDailySummary(DateUtils.getNowSeconds());
            int rate;
            if (dailyHealthRecord == null) {
                rate = 0;
                scoreTextView.setText(String.valueOf(0));
            } else {
                rate = dailyHealthRecord.healthIndex;
                scoreTextView.setText(String.valueOf(dailyHealthRecord.healthIndex));
            }

            int colorId = ClingCommonUtil.getHeartRateColor(rate, true);
            int titleColor = ClingCommonUtil.getAppContext().getResources().getColor(colorId);
            scoreTextView.setTextColor(titleColor);

            // Today's level text comes from the shared user profile, not from the daily record.
            UserProfile userInfo = DeviceState.getInstance().getSharedHelper();
            int index = userInfo.level;
            detailTextView.setText(ClingCommonUtil.getStringByIndex(index));
        } else {
            //周统计显示的单元格布局
            if (cellData.cellType != 1) {
                // Only cell types other than 1 recompute here, and the result is written back into
                // cellData. cellType 1 keeps the value the caller set.
                cellData.weekAverage = computeWeekAverage(cellData.timestamp, cellData.sportType);
                LogUtil.logInfo(TAG, "ssh.mdWeekAverage is " + cellData.weekAverage);
            }
            int sporttype = cellData.sportType;
            // For types 15 and 16, a week with nothing recorded hides both layouts and sets
            // nothing else.
            if ((15 == sporttype || 16 == sporttype)) {
                if (cellData.weekAverage <= 0) {
                    secondaryContainerView.setVisibility(View.GONE);
                    containerView.setVisibility(View.GONE);
                    return;
                }
            }
            secondaryContainerView.setVisibility(View.VISIBLE);
            containerView.setVisibility(View.GONE);
            weekTextView.setText(formatWeekRange(cellData.timestamp));
            int compareResult = isCurrentWeek(cellData.timestamp);
            int color = 0;
            if (compareResult < 0) {
                color = Color.BLACK;
            } else if (compareResult > 0) {
                color = Color.BLACK;
            } else {
                color = Color.BLACK;
            }
            weekTextView.setTextColor(color);
            //进行平均值的设置
            if (cellData.cellType == 1) {
                // cellType 1 shows the caller's average with one decimal, so 72.36 gives 72.4.
                averageTextView.setText(String.format("%.1f", cellData.weekAverage));
            } else {
                int sporttype2 = cellData.sportType;
                if ((15 == sporttype2 || 16 == sporttype2)) {
                    // The count is cut to an int and followed by the count label, so 5.0 gives "5
                    // " plus the label. Every character outside '0'–'9' then gets gray 12sp
                    // styling.
                    String result = String.valueOf((int) cellData.weekAverage) + " " + ClingCommonUtil.getAppContext().getResources().getString(R.string.app2_bp_count);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(result);
                    for (int i = 0; i < result.length(); i++) {
                        char ch = result.charAt(i);
                        if (ch < 48 || ch > 57) {
                            ColorStateList colors = ColorStateList.valueOf(Color.GRAY);
                            int textSize = DisplayUtils.spToPx(12);
                            ssb.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, textSize, colors, null), i, i + 1,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                    // The score hint is hidden only on this count path.
                    hintTextView.setVisibility(View.GONE);
                    averageTextView.setTextSize(18); //将字号设置为18sp
                    averageTextView.setText(ssb);
                    return;
                } else {
                    // Other types format the weekly mean with the same sport-type formatter and
                    // gray 9sp styling used for daily values.
                    String result = ClingCommonUtil.formatValueString(cellData.sportType, cellData.weekAverage);
                    averageTextView.setText(ClingCommonUtil.formatSpannableString(result,
                            9,
                            Color.GRAY));
                }
            }
        }
    }


    /**
     * Returns -1, 0 or 1 as beginTime is before, equal to or after the current week start. Only an
     * exact match in seconds gives 0.
     */
    private int isCurrentWeek(long beginTime) {
        int result = 0;
        long ms = DateUtils.getWeekStartSeconds();

        if (beginTime < ms) {
            result = -1;
        } else if (beginTime == ms) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }


}
