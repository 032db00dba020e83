/*
 * Binds the personal-best section of a trail report, with one row per sport category taken from a
 * list of TypeBestItem beans. onBindViewHolder casts each bean by its item type and fills a nested
 * detail list with that sport's best values. For the running type it also fills a second nested
 * list of four distance records. setSportType then fills the row header from a totals map keyed by
 * sport type, set through setClassifiedMapData, and decides whether the running-records list is
 * shown. The bean list and the totals map are static, so every instance reads and replaces the
 * same data.
 */
package com.tortavia.cling.map.heatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util.DisplayUtils;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class TrailReportPersonalAdapter extends RecyclerView.Adapter<TrailReportPersonalAdapter.BestItemViewHolder> {

    private static final String TAG = "TrailPersonalAdapter";
    private Context mContext;
    /**
     * Static, so it is shared by all instances. The constructor stores the caller's list object
     * itself, and updateData clears and refills that same object.
     */
    private static ArrayList<TrailReportBean.TypeBestItem> personalDatas;
    /**
     * Holds totals per sport type, keyed by the code the beans return from getType. It starts
     * empty, so lookups return null until setClassifiedMapData supplies a map.
     */
    private static HashMap<Integer, TrailReportBean.TypeTotalItem> classifiedMapData = new HashMap<>();

    @Override
    public TrailReportPersonalAdapter.BestItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Captured here because onBindViewHolder, setSportType and the holder's layout managers
        // all read mContext. It must be set before the holder is built two lines below.
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_data_report_personal, parent, false);
        return new BestItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrailReportPersonalAdapter.BestItemViewHolder holder, int position) {
        final TrailReportBean.TypeBestItem bean = personalDatas.get(position);
        // The item type picks the bean subclass for the cast and the best values for the detail
        // list: 10 gives distance, pace and duration; 12 gives distance and duration; 11 gives
        // stroke, swolf and duration; 13 gives calories and duration. Any other type matches no
        // case and binds nothing.
        switch (bean.getItemType()) {
            case 10:
                TrailReportBean.TypeBestRunItem pRun = (TrailReportBean.TypeBestRunItem) bean;
                holder.tvLeftLine.setBackgroundColor(mContext.getResources().getColor(R.color.report_personal_run));
                setSportType(holder, pRun.getType());
                ArrayList<TrailReportBean.TypeBestItemDetail> run_datas = new ArrayList<>();
                run_datas.add(pRun.getBest_distance());
                run_datas.add(pRun.getBest_pace());
                run_datas.add(pRun.getBest_duration());
                // A new detail adapter is built on every bind and replaces the one the recycled
                // holder had. setDetailType passes the same item type on to it.
                TrailReportBestDetailAdapter runAdapter = new TrailReportBestDetailAdapter(run_datas);
                runAdapter.setDetailType(10);
                holder.recyclerSportDetail.setAdapter(runAdapter);
                runAdapter.notifyDataSetChanged();

                // The order matters: TrailReportRunRecordAdapter labels positions 0 to 3 by index,
                // so the 5, 10, 21 and 42 entries must be added in this sequence.
                ArrayList<TrailReportBean.TypeBestRunItemDetail> run_record_datas = new ArrayList<>(4);
                run_record_datas.add(pRun.getKm_5());
                run_record_datas.add(pRun.getKm_10());
                run_record_datas.add(pRun.getKm_21());
                run_record_datas.add(pRun.getKm_42());
                TrailReportRunRecordAdapter trailReportRunRecordAdapter = new TrailReportRunRecordAdapter(run_record_datas);
                // Only this case attaches a run-record adapter. Whether that list is visible is
                // decided separately in setSportType, by sport type code.
                holder.recyclerRunningRecords.setAdapter(trailReportRunRecordAdapter);
                trailReportRunRecordAdapter.notifyDataSetChanged();

                break;
            case 12: {
                TrailReportBean.TypeBestCyclingItem pCycling = (TrailReportBean.TypeBestCyclingItem) bean;
                holder.tvLeftLine.setBackgroundColor(mContext.getResources().getColor(R.color.report_personal_cycle));
                setSportType(holder, pCycling.getType());
                ArrayList<TrailReportBean.TypeBestItemDetail> cycling_datas = new ArrayList<>();
                cycling_datas.add(pCycling.getBest_distance());
                cycling_datas.add(pCycling.getBest_duration());
                TrailReportBestDetailAdapter cyclingAdapter = new TrailReportBestDetailAdapter(cycling_datas);
                cyclingAdapter.setDetailType(12);
                holder.recyclerSportDetail.setAdapter(cyclingAdapter);
                cyclingAdapter.notifyDataSetChanged();
                break;
            }
            case 11: {
                TrailReportBean.TypeBestSwim pSwim = (TrailReportBean.TypeBestSwim) bean;
                holder.tvLeftLine.setBackgroundColor(mContext.getResources().getColor(R.color.report_personal_swim));
                setSportType(holder, pSwim.getType());
                ArrayList<TrailReportBean.TypeBestItemDetail> swim_datas = new ArrayList<>();
                swim_datas.add(pSwim.getBest_stroke());
                swim_datas.add(pSwim.getBest_swolf());
                swim_datas.add(pSwim.getBest_duration());
                TrailReportBestDetailAdapter swimAdapter = new TrailReportBestDetailAdapter(swim_datas);
                swimAdapter.setDetailType(11);
                holder.recyclerSportDetail.setAdapter(swimAdapter);
                swimAdapter.notifyDataSetChanged();
                break;
            }
            case 13: {
                TrailReportBean.TypeBestFitnessItem pFit = (TrailReportBean.TypeBestFitnessItem) bean;
                holder.tvLeftLine.setBackgroundColor(mContext.getResources().getColor(R.color.report_personal_fit));
                setSportType(holder, pFit.getType());
                ArrayList<TrailReportBean.TypeBestItemDetail> fit_datas = new ArrayList<>();
                fit_datas.add(pFit.getBest_calories());
                fit_datas.add(pFit.getBest_duration());
                TrailReportBestDetailAdapter fitAdapter = new TrailReportBestDetailAdapter(fit_datas);
                fitAdapter.setDetailType(13);
                holder.recyclerSportDetail.setAdapter(fitAdapter);
                fitAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public TrailReportPersonalAdapter(ArrayList<TrailReportBean.TypeBestItem> datas) {
        personalDatas = datas;
    }

    /**
     * Rounds the exact binary value of the double to two decimals with half-up rounding and
     * returns a double. So 2.534 gives 2.53, and 2.5 prints as 2.5, not 2.50.
     */
    private double get2fNumber(double bn) {
        BigDecimal b = new BigDecimal(bn);
        double f = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f;
    }

    /**
     * Fills the header of one row. Count, duration, calories and distance come from the totals
     * entry for this type. Title, icon and running-records visibility come from the type code
     * alone and are set even when no entry exists.
     */
    private void setSportType(TrailReportPersonalAdapter.BestItemViewHolder holder, int type) {
        DecimalFormat df = new DecimalFormat("#0.00");
        if (classifiedMapData != null) {
            TrailReportBean.TypeTotalItem typeItem = classifiedMapData.get(type);
            if (typeItem != null) {
                holder.tvSportTimes.setText(typeItem.getCount() + mContext.getResources().getString(R.string.frag_heat_book_trail_unit_times));
                holder.tvSportDur.setText(TimeFormat.formatSignedCountdown(typeItem.getDuration()));

                // Values above 10000 are divided by 10000 and suffixed with w: 25340 becomes
                // 2.534, rounds to 2.53 and shows as 2.53w. Exactly 10000 takes the plain branch.
                if (typeItem.getCalories() > 10000) {
                    holder.tvSportCalories.setText(get2fNumber(((double) typeItem.getCalories() / 10000)) + "w" + mContext.getResources().getString(R.string.common_unit_cal));
                } else {
                    holder.tvSportCalories.setText(typeItem.getCalories() + mContext.getResources().getString(R.string.common_unit_cal));
                }

                // A distance of zero or below hides the view with INVISIBLE, which keeps its space
                // in the layout. Otherwise the value is divided by 1000 and formatted with two
                // decimals, so 5234 shows as 5.23.
                if (typeItem.getDistance() > 0) {
                    holder.tvSportDistance.setVisibility(View.VISIBLE);
                    if (ClingCommonUtil.isMetricUnit()) {
                        holder.tvSportDistance.setText(df.format(DisplayUtils.kmToMile((double) typeItem.getDistance() / 1000)) + mContext.getResources().getString(R.string.common_unit_mi));
                    } else {
                        holder.tvSportDistance.setText(df.format((double) typeItem.getDistance() / 1000) + mContext.getResources().getString(R.string.common_unit_km));
                    }
                } else {
                    holder.tvSportDistance.setVisibility(View.INVISIBLE);
                }

            }
        }



        holder.tvSportType.setText(mContext.getResources().getText(ClingCommonUtil.getStringByCode(type)));
        holder.ivSportIcon.setImageDrawable(mContext.getResources().getDrawable(ClingCommonUtil.getIconByCode(type)));

        // Only these sport types show the running records section.
        if (type == 3 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 9 || type == 4000 ||
                type == 4002 || type == 5000 || type == 5002 || type == 7000 || type == 7002 || type == 9001 ||
                type == 9004 || type == 9005 || type == 9013 || type == 10001 || type == 10004 || type == 10005 ||
                type == 10013 || type == 11001 || type == 11004 || type == 11005 || type == 11013) {
            // Both views are set VISIBLE explicitly because a recycled holder may have had them
            // set to GONE by an earlier row.
            holder.recyclerRunningRecords.setVisibility(View.VISIBLE);
            holder.tvDividerSecond.setVisibility(View.VISIBLE);
        } else {
            holder.recyclerRunningRecords.setVisibility(View.GONE);
            holder.tvDividerSecond.setVisibility(View.GONE);
        }
    }

    /**
     * This is an inner class rather than a static one, so its constructor can read mContext, which
     * onCreateViewHolder sets before creating it.
     */
    public class BestItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvLeftLine, tvSportDistance, tvSportDur, tvSportCalories, tvSportTimes;
        TextView tvSportType;
        TextView tvDividerSecond;
        ImageView ivSportIcon;
        RecyclerView recyclerSportDetail;
        RecyclerView recyclerRunningRecords;

        public BestItemViewHolder(View itemView) {
            super(itemView);
            tvLeftLine = itemView.findViewById(R.id.id_tv_item_line_personal);
            ivSportIcon = itemView.findViewById(R.id.id_iv_item_sportbook_icon);
            tvSportType = itemView.findViewById(R.id.id_tv_item_data_report_title);
            tvSportTimes = itemView.findViewById(R.id.id_tv_item_data_report_sport_times);
            tvSportDur = itemView.findViewById(R.id.id_tv_item_data_report_sport_dur);
            tvSportCalories = itemView.findViewById(R.id.id_tv_item_data_report_sport_calories);
            tvSportDistance = itemView.findViewById(R.id.id_tv_item_data_report_sport_distance);
            recyclerSportDetail = itemView.findViewById(R.id.recycler_item_recyclerview_personaldetail);
            recyclerRunningRecords = itemView.findViewById(R.id.recycler_item_recyclerview_runningrecord);
            tvDividerSecond = itemView.findViewById(R.id.id_tv_item_data_report_sport_divider);

            // Vertical scrolling is turned off so the nested list lays out all its rows and the
            // outer list does the scrolling.
            recyclerSportDetail.setLayoutManager(new LinearLayoutManager(mContext){
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            // Turning off nested scrolling and focus keeps the inner list from taking scroll or
            // focus from the outer list. Fixed size tells RecyclerView that its size does not
            // depend on adapter contents.
            recyclerSportDetail.setNestedScrollingEnabled(false);
            recyclerSportDetail.setHasFixedSize(true);
            recyclerSportDetail.setFocusable(false);

            // Two columns, so the four distance records lay out as a two-by-two grid. Both scroll
            // directions are disabled.
            recyclerRunningRecords.setLayoutManager(new GridLayoutManager(mContext, 2) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }

                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }
            });
            recyclerRunningRecords.setNestedScrollingEnabled(false);
            recyclerRunningRecords.setHasFixedSize(true);
            recyclerRunningRecords.setFocusable(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return personalDatas == null ? 0 : personalDatas.size();
    }

    /**
     * Replaces the static map for all instances. Rows already bound keep their text until they
     * bind again.
     */
    public void setClassifiedMapData(HashMap<Integer, TrailReportBean.TypeTotalItem> classifiedMapData) {
        TrailReportPersonalAdapter.classifiedMapData = classifiedMapData;
    }

    /**
     * Copies mData into the existing list in place rather than swapping references, then redraws
     * every row.
     */
    public void updateData(ArrayList<TrailReportBean.TypeBestItem> mData) {
        personalDatas.clear();
        personalDatas.addAll(mData);
        notifyDataSetChanged();
    }


}
