/*
 * Binds a RecyclerView list of best-record entries for one sport, which the caller picks with
 * setDetailType, and each row's position decides which record that row shows. onCreateViewHolder
 * inflates the row layout and keeps the parent's Context, which onBindViewHolder then uses for
 * colors, strings and units. onBindViewHolder switches on detailType (10 running, 11 swimming, 12
 * cycling, 13 fitness), checks or casts the entry to that sport's detail class, and fills the
 * title, the date, a main value with its unit, and two secondary fields. The same TextViews carry
 * different quantities per position, so tvDistance may hold a distance, a pace, a duration, a
 * stroke count or calories.
 */
package com.tortavia.cling.map.heatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util.DisplayUtils;

import app.util2.ClingCommonUtil;

import app.util2.TimeFormat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TrailReportBestDetailAdapter extends RecyclerView.Adapter<TrailReportBestDetailAdapter.BestDetailViewHolder>  {
    private static final String TAG = "TrailBestDetailAdapter";
    /**
     * The list given to the constructor is kept by reference, not copied, and getItemCount reports
     * 0 while it is null.
     */
    private ArrayList<TrailReportBean.TypeBestItemDetail> arrayListDetail;
    /**
     * The default of 100 matches no case in onBindViewHolder, so rows bind nothing until
     * setDetailType stores 10, 11, 12 or 13.
     */
    private int detailType = 100;
    /**
     * This is assigned in onCreateViewHolder and read in onBindViewHolder, which works because
     * RecyclerView always creates a holder before it binds one.
     */
    private Context mContext;

    /**
     * Looks up the six row views once per inflated row, so binding never has to search the layout
     * again.
     */
    public class BestDetailViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvTime;
        TextView tvDistance;
        TextView tvDistanceUnit;
        TextView tvPace;
        TextView tvDuration;

        public BestDetailViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvBestTitle);
            tvTime = (TextView) itemView.findViewById(R.id.tvBestTime);
            tvDistance = (TextView) itemView.findViewById(R.id.tvBestDistance);
            tvDistanceUnit = (TextView) itemView.findViewById(R.id.tvBestDistanceUnit);
            tvPace = (TextView) itemView.findViewById(R.id.tvBestPace);
            tvDuration = (TextView) itemView.findViewById(R.id.tvBestDuration);
        }
    }

    @NonNull
    @Override
    public BestDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // RecyclerView attaches rows itself, so this must stay false; the parent is still passed
        // so the layout's params resolve against it.
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(R.layout.trail_best_detail_item_layout, parent, shouldAttachToParentImmediately);
        BestDetailViewHolder viewHolder = new BestDetailViewHolder(view);

        return viewHolder;
    }

    public TrailReportBestDetailAdapter(ArrayList<TrailReportBean.TypeBestItemDetail> varData) {
        arrayListDetail = varData;
    }

    /**
     * Rounds half-up to two places on the exact binary value of the double, e.g. 1.2345 becomes
     * 1.23. The result is a double again, so printing it drops trailing zeros (1.5, not 1.50).
     */
    private double get2fNumber(double var) {
        BigDecimal bd = new BigDecimal(var);
        BigDecimal bd2 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

        return bd2.doubleValue();
    }

    @Override
    public void onBindViewHolder(@NonNull BestDetailViewHolder holder, int position) {
        // Entries are read directly by position. Each sport branch fills titles only for positions
        // 0 to 2, and any later position gets just the color and the date.
        TrailReportBean.TypeBestItemDetail bestRunItemDetail = arrayListDetail.get(position);
        // df always prints two decimals, e.g. 5 becomes "5.00", while get2fNumber output does not.
        DecimalFormat df = new DecimalFormat("#0.00");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        switch (detailType) {
            case 10: // running
                // An entry of another class skips the whole branch, so the recycled row keeps
                // whatever it showed before.
                if (bestRunItemDetail instanceof TrailReportBean.TypeBestRunItemDetail) {
                    TrailReportBean.TypeBestRunItemDetail runItemDetail = (TrailReportBean.TypeBestRunItemDetail) bestRunItemDetail;
                    holder.tvDistance.setTextColor(mContext.getResources().getColor(R.color.trail_run_color));
                    // getTime() is multiplied by 1000, so it is treated as seconds and passed to
                    // the formatter as milliseconds.
                    String sTime = sdf.format(runItemDetail.getTime() * 1000);
                    holder.tvTime.setText(sTime);
                    holder.tvDuration.setVisibility(View.VISIBLE);
                    // Position 0 is the distance record: distance and unit go in the main text,
                    // pace goes in tvPace, and duration goes in tvDuration.
                    if (position == 0) {
                        holder.tvTitle.setText(mContext.getResources().getText(R.string.Run_Distance));
                        holder.tvDistanceUnit.setVisibility(View.VISIBLE);
                        // When isMetricUnit() is true, metres / 1000 goes through toMiles and is
                        // labeled with the mile unit. Otherwise metres / 1000 is shown in
                        // kilometres, e.g. 5230 gives "5.23".
                        if(ClingCommonUtil.isMetricUnit()) {
                            holder.tvDistance.setText(df.format(DisplayUtils.toMiles(runItemDetail.getDistance() / 1000.0)));
                            holder.tvDistanceUnit.setText(mContext.getResources().getString(R.string.Unit_Mile));
                        }
                        else {
                            holder.tvDistance.setText(df.format( (double)runItemDetail.getDistance() / 1000.0));
                            holder.tvDistanceUnit.setText(mContext.getResources().getString(R.string.Unit_KM));
                        }

                        // Pace is converted with toMilePace under the same flag and then printed
                        // as minutes and seconds.
                        long pace = ClingCommonUtil.isMetricUnit() ? DisplayUtils.toMilePace(runItemDetail.getPace()) : runItemDetail.getPace();
                        holder.tvPace.setText(TimeFormat.formatMinutesSeconds(pace));

                        holder.tvDuration.setText(TimeFormat.formatSignedCountdown(runItemDetail.getDuration()));
                    }

                    // Position 1 is the pace record: pace moves into the main text and distance,
                    // with its unit appended, moves into tvPace, so the separate unit view is
                    // hidden.
                    if (position == 1) {
                        holder.tvTitle.setText(mContext.getResources().getText(R.string.Run_Best_Pace));

                        if(ClingCommonUtil.isMetricUnit()) {
                            long pace = DisplayUtils.toMilePace(runItemDetail.getPace());
                            holder.tvDistance.setText(TimeFormat.formatMinutesSeconds(pace));
                            holder.tvPace.setText(df.format(DisplayUtils.toMiles(runItemDetail.getDistance() / 1000.0)) + mContext.getResources().getString(R.string.Unit_Mile));
                        }
                        else {
                            holder.tvDistance.setText(TimeFormat.formatMinutesSeconds(runItemDetail.getPace()));

                            holder.tvPace.setText(df.format( (double)runItemDetail.getDistance() / 1000.0) + mContext.getResources().getString(R.string.Unit_KM));
                        }
                        holder.tvDistanceUnit.setVisibility(View.GONE);
                        holder.tvDuration.setText(TimeFormat.formatSignedCountdown(runItemDetail.getDuration()));
                    }

                    // Position 2 is the time record: duration is the main value, distance goes in
                    // tvPace, and pace goes in tvDuration.
                    if (position == 2) {
                        holder.tvTitle.setText(mContext.getResources().getText(R.string.Run_Longest_Time));
                        holder.tvDistance.setText(TimeFormat.formatSignedCountdown(runItemDetail.getDuration()));
                        holder.tvDistanceUnit.setVisibility(View.GONE);
                        if(ClingCommonUtil.isMetricUnit()) {
                            holder.tvPace.setText(df.format(DisplayUtils.toMiles(runItemDetail.getDistance() / 1000.0)) + mContext.getResources().getString(R.string.Unit_Mile));
                            holder.tvDuration.setText(TimeFormat.formatMinutesSeconds(DisplayUtils.toMilePace(runItemDetail.getPace())));
                        }
                        else {
                            holder.tvPace.setText(df.format( (double)runItemDetail.getDistance() / 1000.0) + mContext.getResources().getString(R.string.Unit_KM));
                            holder.tvDuration.setText(TimeFormat.formatMinutesSeconds(runItemDetail.getPace()));
                        }
                    }
                }
                break;
            case 11: // swimming
                // This branch casts directly instead of checking the class. A null entry casts to
                // null and returns before any view is touched.
                TrailReportBean.TypeBestSwimDetail swimItemDetail = (TrailReportBean.TypeBestSwimDetail) bestRunItemDetail;
                if (swimItemDetail == null) return;

                holder.tvDistance.setTextColor(mContext.getResources().getColor(R.color.trail_swim_color));
                String sTime = sdf.format(swimItemDetail.getTime() * 1000);
                holder.tvTime.setText(sTime);
                holder.tvDuration.setVisibility(View.VISIBLE);
                // Position 0 shows the stroke count with its unit as the main value, and swolf
                // with the second unit in tvPace.
                if (position == 0) {
                    holder.tvTitle.setText(mContext.getResources().getText(R.string.Swim_Most_Times));

                    holder.tvDistance.setText(String.valueOf(swimItemDetail.getStroke()));
                    holder.tvDistanceUnit.setVisibility(View.VISIBLE);
                    holder.tvDistanceUnit.setText(mContext.getResources().getString(R.string.Unit_Second_Pie));

                    holder.tvPace.setText((String.valueOf(swimItemDetail.getSwolf())) + mContext.getResources().getString(R.string.Unit_Second));

                    holder.tvDuration.setText(TimeFormat.formatSignedCountdown(swimItemDetail.getDuration()));
                }

                // Position 1 swaps these two, with swolf as the main value and the stroke count in
                // tvPace.
                if (position == 1) {
                    holder.tvTitle.setText(mContext.getResources().getText(R.string.Swim_High_Efficiency));

                    holder.tvDistance.setText(String.valueOf(swimItemDetail.getSwolf()));
                    holder.tvDistanceUnit.setVisibility(View.VISIBLE);
                    holder.tvDistanceUnit.setText(mContext.getResources().getString(R.string.Unit_Second));

                    holder.tvPace.setText((String.valueOf(swimItemDetail.getStroke())) + mContext.getResources().getString(R.string.Unit_Second_Pie));

                    holder.tvDuration.setText(TimeFormat.formatSignedCountdown(swimItemDetail.getDuration()));
                }

                // Position 2 puts duration in front and moves both the stroke count and swolf into
                // the secondary fields.
                if (position == 2) {
                    holder.tvTitle.setText(mContext.getResources().getText(R.string.Run_Longest_Time));
                    holder.tvDistance.setText(TimeFormat.formatSignedCountdown(swimItemDetail.getDuration()));
                    holder.tvDistanceUnit.setVisibility(View.GONE);
                    holder.tvPace.setText((String.valueOf(swimItemDetail.getStroke())) + mContext.getResources().getString(R.string.Unit_Second_Pie));
                    String s = String.valueOf(swimItemDetail.getSwolf()) + mContext.getResources().getString(R.string.Unit_Second);
                    holder.tvDuration.setText(s);
                }
                break;
            case 12: // cycling
                if (bestRunItemDetail instanceof TrailReportBean.TypeBestCyclingItemDetail) {
                    TrailReportBean.TypeBestCyclingItemDetail cycleItemDetail = (TrailReportBean.TypeBestCyclingItemDetail) bestRunItemDetail;
                    holder.tvDistance.setTextColor(mContext.getResources().getColor(R.color.trail_cycle_color));
                    sTime = sdf.format(cycleItemDetail.getTime() * 1000);
                    holder.tvTime.setText(sTime);
                    // INVISIBLE keeps tvDuration's space in the layout; the cycling and fitness
                    // rows fill only positions 0 and 1.
                    holder.tvDuration.setVisibility(View.INVISIBLE);

                    if (position == 0) {
                        holder.tvTitle.setText(mContext.getResources().getText(R.string.Run_Distance));
                        holder.tvDistanceUnit.setVisibility(View.VISIBLE);
                        if(ClingCommonUtil.isMetricUnit()) {
                            holder.tvDistance.setText(df.format(DisplayUtils.toMiles(cycleItemDetail.getDistance() / 1000.0)));
                            holder.tvDistanceUnit.setText(mContext.getResources().getString(R.string.Unit_Mile));
                        }
                        else {
                            holder.tvDistance.setText(df.format((double)cycleItemDetail.getDistance() / 1000.0));
                            holder.tvDistanceUnit.setText(mContext.getResources().getString(R.string.Unit_KM));
                        }

                        // For cycling, tvPace carries the duration, not a pace.
                        holder.tvPace.setText(TimeFormat.formatSignedCountdown(cycleItemDetail.getDuration()));
                    }

                    if (position == 1) {
                        holder.tvTitle.setText(mContext.getResources().getText(R.string.Run_Longest_Time));
                        holder.tvDistance.setText(TimeFormat.formatSignedCountdown(cycleItemDetail.getDuration()));
                        holder.tvDistanceUnit.setVisibility(View.GONE);
                        if(ClingCommonUtil.isMetricUnit()) {
                            holder.tvPace.setText(df.format(DisplayUtils.toMiles(cycleItemDetail.getDistance() / 1000.0)) + mContext.getResources().getString(R.string.Unit_Mile));
                        }
                        else {
                            holder.tvPace.setText(df.format((double)cycleItemDetail.getDistance() / 1000.0) + mContext.getResources().getString(R.string.Unit_KM));
                        }
                    }
                }
                break;
            case 13: // fitness
                if (bestRunItemDetail instanceof TrailReportBean.TypeBestFitnessDetail) {
                    TrailReportBean.TypeBestFitnessDetail fitnessItemDetail = (TrailReportBean.TypeBestFitnessDetail) bestRunItemDetail;
                    holder.tvDistance.setTextColor(mContext.getResources().getColor(R.color.trail_fitness_color));
                    sTime = sdf.format(fitnessItemDetail.getTime() * 1000);
                    holder.tvTime.setText(sTime);
                    holder.tvDuration.setVisibility(View.INVISIBLE);
                    if (position == 0) {
                        holder.tvTitle.setText(mContext.getResources().getText(R.string.Fitness_Most_Kcal));
                        int nCal = fitnessItemDetail.getCalories();

                        // Calories above 10000 are divided by 10000, rounded by get2fNumber and
                        // given a "w" suffix: 12345 becomes 1.2345, then "1.23w". Exactly 10000
                        // stays "10000".
                        if(nCal > 10000) {
                            holder.tvDistance.setText(String.valueOf(get2fNumber((double)nCal/10000)) + "w");
                        }
                        else {
                            holder.tvDistance.setText(String.valueOf(nCal));
                        }

                        holder.tvDistanceUnit.setText(mContext.getResources().getString(R.string.Unit_Kcal));

                        holder.tvPace.setText(TimeFormat.formatSignedCountdown(fitnessItemDetail.getDuration()));
                    }

                    if (position == 1) {
                        holder.tvTitle.setText(mContext.getResources().getText(R.string.Run_Longest_Time));
                        holder.tvDistance.setText(TimeFormat.formatSignedCountdown(fitnessItemDetail.getDuration()));
                        holder.tvDistanceUnit.setVisibility(View.GONE);

                        // Uses the same calorie formatting as position 0, followed by the kcal
                        // unit, and shows the result in the secondary field.
                        String fitnessString;
                        int nCal = fitnessItemDetail.getCalories();
                        if(nCal > 10000) {
                            fitnessString = get2fNumber((double)nCal/10000) + "w";
                        }
                        else {
                            fitnessString = String.valueOf(nCal);
                        }
                        fitnessString += mContext.getResources().getString(R.string.Unit_Kcal);
                        holder.tvPace.setText(fitnessString);
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return arrayListDetail == null ? 0 : arrayListDetail.size();
    }

    /**
     * Writes this adapter's type but does not notify. Rows that are already bound keep their
     * old content until they are rebound.
     */
    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }
}
