/*
 * Shows the running-records grid inside a personal-best row, with one cell per
 * TypeBestRunItemDetail. TrailReportPersonalAdapter builds the list with the 5, 10, 21 and 42
 * entries in that order. Each cell's label comes from its position, not from the data. Cells with
 * a zero count show placeholders instead of pace, distance and last run time.
 */
package com.tortavia.cling.map.heatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util2.TimeFormat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TrailReportRunRecordAdapter extends RecyclerView.Adapter<TrailReportRunRecordAdapter.RunRecordViewHolder> {
    private Context mContext;
    private ArrayList<TrailReportBean.TypeBestRunItemDetail> arrayListRecords;

    public TrailReportRunRecordAdapter(ArrayList<TrailReportBean.TypeBestRunItemDetail> list){
        arrayListRecords = list;
    }
    @Override
    public TrailReportRunRecordAdapter.RunRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for resource lookups in onBindViewHolder, so it must be set here before any bind.
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_data_report_runrecord, parent,false);
        TrailReportRunRecordAdapter.RunRecordViewHolder trailReportRunRecordAdapter = new TrailReportRunRecordAdapter.RunRecordViewHolder(view);
        return trailReportRunRecordAdapter;
    }

    @Override
    public void onBindViewHolder(RunRecordViewHolder holder, int position) {
        final TrailReportBean.TypeBestRunItemDetail item = arrayListRecords.get(position);
        // Both formatters are created on every bind. The date pattern gives year.month.day
        // hour:minute:second.
        DecimalFormat df = new DecimalFormat("#0.00");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // Labels follow list position: 0 five km, 1 ten km, 2 half marathon, 3 marathon. Positions
        // past 3 get no label text.
        switch (position){
            case 3:
                holder.tvRecord.setText(mContext.getResources().getText(R.string.trail_run_recents_marathon));
                break;
            case 2:
                holder.tvRecord.setText(mContext.getResources().getText(R.string.trail_run_recents_half_marathon));
                break;
            case 1:
                holder.tvRecord.setText(mContext.getResources().getText(R.string.trail_run_recents_ten_km));
                break;
            case 0:
                holder.tvRecord.setText(mContext.getResources().getText(R.string.trail_run_recents_five_km));
                break;
        }
        holder.tvTimes.setText(String.valueOf(item.getCount()));

        // All four views are made VISIBLE again here because a recycled holder may have been
        // hidden by a zero-count record.
        if (item.getCount() > 0) {
            holder.tvPaceUnit.setVisibility(View.VISIBLE);
            holder.tvDistance.setVisibility(View.VISIBLE);
            holder.tvDistanceUnit.setVisibility(View.VISIBLE);
            holder.tvDuration.setVisibility(View.VISIBLE);

            holder.tvPace.setText(TimeFormat.formatMinutesSeconds(item.getPace()));
            // Distance is divided by 1000 and shown with two decimals, so 10250 shows as 10.25.
            holder.tvDistance.setText(df.format((double) item.getDistance() / 1000));
            // The time value is multiplied by 1000L, so the product is computed as a long before
            // it is formatted as a date.
            holder.tvDuration.setText(mContext.getResources().getText(R.string.item_trail_running_best_record_last_run_time)+formatter.format(item.getTime()*1000L));
        } else {
            // With no records, pace shows dashes while the unit, distance and last-run views turn
            // INVISIBLE, which keeps the cell the same size as filled ones.
            holder.tvPace.setText("--:--");
            holder.tvPaceUnit.setVisibility(View.INVISIBLE);
            holder.tvDistance.setVisibility(View.INVISIBLE);
            holder.tvDistanceUnit.setVisibility(View.INVISIBLE);
            holder.tvDuration.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return arrayListRecords == null ? 0 : arrayListRecords.size();
    }

    public class RunRecordViewHolder extends RecyclerView.ViewHolder{
        TextView tvRecord,tvTimes,tvPace,tvDistance,tvDuration,tvPaceUnit,tvDistanceUnit;
        public RunRecordViewHolder(View itemView) {
            super(itemView);
            tvRecord = itemView.findViewById(R.id.id_tv_item_data_report_sport_runrecord);
            tvTimes = itemView.findViewById(R.id.id_tv_item_data_report_sport_runrecord_times);
            tvPace = itemView.findViewById(R.id.id_tv_item_data_report_sport_runrecord_pace);
            tvDistance = itemView.findViewById(R.id.id_tv_item_data_report_sport_runrecord_distance);
            tvDuration = itemView.findViewById(R.id.id_tv_item_data_report_sport_runrecord_duration);
            tvPaceUnit = itemView.findViewById(R.id.id_tv_item_data_report_sport_runrecord_pace_unit);
            tvDistanceUnit = itemView.findViewById(R.id.id_tv_item_data_report_sport_runrecord_distance_unit);
        }
    }
}
