/*
 * Binds a RecyclerView of per-activity-type totals, one row per entry, showing the count, minutes,
 * a percent bar, calories, distance, and a type-specific icon, title and bar drawable. The list is
 * held in a static field, so every instance reads the list given to the most recently constructed
 * adapter. refreshData refills that list in place and then requests a full rebind.
 * onCreateViewHolder stores the parent Context, which onBindViewHolder uses for every string and
 * drawable.
 */
package com.tortavia.cling.map.heatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util.DisplayUtils;

import app.util2.ClingCommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TrailReportClassifiedAdapter extends RecyclerView.Adapter<TrailReportClassifiedAdapter.ClassifiedItemViewHolder>  {
    private static final String TAG = "TrailClassifiedAdapter";
    /**
     * Because this field is static, all instances share it and each constructor call replaces it.
     */
    private static ArrayList<TrailReportBean.TypeTotalItem> classifiedDatas;
    private Context mContext;

    public class ClassifiedItemViewHolder extends RecyclerView.ViewHolder{
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvTimes;
        TextView tvDuration;
        ProgressBar pbCalPercent;
        TextView tvPercentValue;
        TextView tvCalories;
        TextView tvDistance;

        public ClassifiedItemViewHolder(View itemView) {
            super(itemView);

            ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
            tvTitle = (TextView) itemView.findViewById(R.id.tvClassifiedTitle);
            tvTimes = (TextView) itemView.findViewById(R.id.tvClassifiedTimes);
            tvDuration = (TextView) itemView.findViewById(R.id.tvClassifiedDuration);
            pbCalPercent = (ProgressBar) itemView.findViewById(R.id.pbCalPercent);
            tvPercentValue = (TextView) itemView.findViewById(R.id.tvClassifiedPercentValue);
            tvCalories = (TextView) itemView.findViewById(R.id.tvClassifiedCalories);
            tvDistance = (TextView) itemView.findViewById(R.id.tvClassifiedDistance);
        }
    }

    @NonNull
    @Override
    public ClassifiedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(R.layout.trail_classified_item_layout, parent, shouldAttachToParentImmediately);
        ClassifiedItemViewHolder viewHolder = new ClassifiedItemViewHolder(view);

        return viewHolder;
    }

    public TrailReportClassifiedAdapter(ArrayList<TrailReportBean.TypeTotalItem> varData) {
        classifiedDatas = varData;
    }

    /**
     * Rounds half-up to two decimals, e.g. 1.2345 becomes 1.23. Returning a double drops trailing
     * zeros when printed, so 15000 calories shows as "1.5w".
     */
    private double get2fNumber(double var) {
        BigDecimal bd = new BigDecimal(var);
        BigDecimal bd2 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

        return bd2.doubleValue();
    }

    @Override
    public void onBindViewHolder(@NonNull final ClassifiedItemViewHolder holder, final int position) {
        TrailReportBean.TypeTotalItem totalItem = classifiedDatas.get(position);

        // Shows the count followed by the unit string and a comma.
        String sHeader = totalItem.getCount() + mContext.getResources().getString(R.string.Unit_Second_Pie) + ",";
        holder.tvTimes.setText(sHeader);

        // The duration is divided by 60 and placed between the duration label and the minute unit.
        String sTime = mContext.getResources().getString(R.string.Music_Duration) +
                totalItem.getDuration() / 60 +
                mContext.getResources().getText(R.string.Unit_Min);
        holder.tvDuration.setText(sTime);
        double percent = totalItem.getPercent();
        // Values below 3 get 1 added for the bar only: 2 becomes 3 on the bar while the label
        // still prints 2. The cast to int truncates any fraction.
        if (percent < 3)
            percent = percent + 1;
        holder.pbCalPercent.setProgress((int) percent);
        holder.tvPercentValue.setText(totalItem.getPercent() + "%");

        // Above 10000 the calories are scaled by 10000 and given a "w" suffix, e.g. 25000 gives
        // "2.5w" followed by kcal.
        if (totalItem.getCalories() > 10000)
            holder.tvCalories.setText(get2fNumber((double)totalItem.getCalories()/10000) + "w" + mContext.getResources().getString(R.string.Unit_Kcal));
        else
            holder.tvCalories.setText(totalItem.getCalories() + mContext.getResources().getString(R.string.Unit_Kcal));
        // Distance is shown only when it is positive, as metres / 1000 rounded to two places. Zero
        // or less hides the view with INVISIBLE, so its space remains.
        if (totalItem.getDistance() > 0) {
            holder.tvDistance.setVisibility(View.VISIBLE);
            if (ClingCommonUtil.isMetricUnit()) {
                holder.tvDistance.setText(get2fNumber(DisplayUtils.toMiles(totalItem.getDistance() / 1000.0f)) + mContext.getResources().getString(R.string.Unit_Mile));
            }
            else {
                holder.tvDistance.setText(get2fNumber((double)totalItem.getDistance() / 1000.0) + mContext.getResources().getString(R.string.Unit_KM));
            }
        }
        else
            holder.tvDistance.setVisibility(View.INVISIBLE);
        // The type code selects the icon, the title string and the bar's progress drawable through
        // ClingCommonUtil.
        holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(ClingCommonUtil.getIconByCode(totalItem.getType())));
        holder.tvTitle.setText(mContext.getResources().getText(ClingCommonUtil.getStringByCode(totalItem.getType())));
        holder.pbCalPercent.setProgressDrawable(mContext.getResources().getDrawable(ClingCommonUtil.getIconByDeviceType(totalItem.getType())));
    }

    @Override
    public int getItemCount() {
        return classifiedDatas == null ? 0 : classifiedDatas.size();
    }

    /**
     * Clears the shared list and copies datas into it, so the list object given to the constructor
     * is emptied and refilled. notifyDataSetChanged then rebinds every row.
     */
    public void refreshData(ArrayList<TrailReportBean.TypeTotalItem> datas) {
        classifiedDatas.clear();
        classifiedDatas.addAll(datas);
        notifyDataSetChanged();
    }
}
