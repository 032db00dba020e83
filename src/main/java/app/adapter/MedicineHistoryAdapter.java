/*
 * Feeds a RecyclerView with a medicine history in which each entry is a HistoryCellModel, either a
 * day header or a dose record. One layout holds both forms, and binding toggles which half is
 * visible. Dose rows look up the pill name through MedicineInfoDao, and tapping one opens
 * MedecineRecordDetailActivity with the record packed into a Bundle. Binding the last position of
 * a list with more than one entry calls the OnHistoryActionListener, so a listener must be set
 * before such a list is bound.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;
import com.tortavia.cling.homepage.medicine.MedecineRecordDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.gps.db.MedicineInfoDao;
import app.model2.PillHistory;
import app.model2.PillInfo;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

public class MedicineHistoryAdapter extends RecyclerView.Adapter {

    private static final String TAG = "MedicineHistoryAdapter";

    /**
     * Holds HistoryCellModel objects; bindItem casts each entry, so any other type fails at bind
     * time.
     */
    private List                items = null;
    private Context             context = null;
    private OnHistoryActionListener historyListener = null;
    /**
     * Starts as the device's user but is always replaced by the constructor argument; this is the
     * id sent to the detail screen.
     */
    private int                 userId = DeviceState.getInstance().getUserId();
    /**
     * False when the list belongs to a user other than the device's own.
     */
    private boolean ownRecords = true;

    public MedicineHistoryAdapter(Context context, ArrayList data, int userId) {
        LogUtil.enableTag(TAG);
        this.context = context;
        this.items = data;
        this.userId = userId;

        if (userId != DeviceState.getInstance().getUserId()) {
            ownRecords = false;
        }
    }

    /**
     * One list entry: isHeader picks the day-header form, history supplies the timestamp and dose
     * data, and userId is the owner used for the pill-name lookup.
     */
    public static class HistoryCellModel {
        public boolean isHeader;
        public PillHistory history;
        public int userId;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("MedecineHistoryCellModel").append("{");
            builder.append("isHeader=").append(isHeader);
            builder.append(", PHSM=").append(history.toString());
            builder.append("}");
            return builder.toString();
        }
    }

    public interface OnHistoryActionListener {
        public void onLastItemReached();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerLayout = null;
        RelativeLayout contentLayout = null;
        TextView       headerTitle = null;
        TextView       headerDate = null;
        ImageView      icon = null;
        TextView       timeText = null;
        TextView       nameText = null;
        ImageView      arrowIcon = null;

        public HistoryViewHolder(View view) {
            super(view);

            headerLayout = (RelativeLayout)view.findViewById(R.id.medecine_history_header_rl);
            contentLayout = (RelativeLayout)view.findViewById(R.id.medecine_history_content_rl);
            headerTitle = (TextView)view.findViewById(R.id.medecine_history_headertitle_tv);
            headerDate = (TextView)view.findViewById(R.id.medecine_history_headerdate_tv);
            icon = (ImageView)view.findViewById(R.id.medecine_history_icon_iv);
            timeText = (TextView)view.findViewById(R.id.medecine_histroy_time_tv);
            nameText = (TextView)view.findViewById(R.id.medecine_history_pillname_tv);
            arrowIcon = (ImageView)view.findViewById(R.id.medecine_history_arrow_iv);
        }
    }

    /**
     * Fills one row: header cells show the day label and date, and dose cells show the state icon,
     * pill name and time of day.
     */
    public void bindItem(final HistoryViewHolder holder, int pos) {
        final HistoryCellModel cell = (HistoryCellModel)items.get(pos);
        // With three entries only pos 2 triggers the callback; a list of one entry never does,
        // because pos must be above 0.
        if((pos > 0) && (pos == (getItemCount()-1))) {
            historyListener.onLastItemReached();
        }

        long itemstamp = cell.history.getPillTimeStamp();
        // itemtoday is the start of the entry's day; it serves as the header date and as the base
        // for the dose time below.
        long itemtoday = DateUtils.getDayBeginSeconds(itemstamp);
        String time_text;
        if (cell.isHeader) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);
            // profile_medecine_history_tomorrow reads "Today"; it labels the current day.
            if (itemtoday == DateUtils.getDayBeginSeconds(DateUtils.getTodayBeginSeconds())) {
                holder.headerTitle.setText(this.context.getResources().getText(R.string.profile_medecine_history_tomorrow));
            } else {
                holder.headerTitle.setText(TimeFormat.getWeekdayText(itemtoday));
            }
            time_text = DateUtils.formatDate(itemtoday);
            holder.headerDate.setText(time_text);
        } else {
            holder.headerLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            LogUtil.logInfo(TAG,"mhcm.PHSM is " + cell.history.toString());
            // Finished doses get one icon and unfinished doses another.
            if(cell.history.isFinished()){
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.medecine_icon_3));
            }
            else{
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.medecine_icon_2));
            }
            ArrayList<PillInfo> pills = cell.history.getPills();
            StringBuilder pillinfo = new StringBuilder();
            if((pills != null)&&(pills.size() > 0)) {
                // The name shown is that of the first pill; if the database has no such pill for
                // the cell's owner, binding stops here and the time text is not set.
                int pillid = pills.get(0).getPillId();
                PillInfo info = MedicineInfoDao.getInstance().findByIdAndUserId(pillid, cell.userId);
                if (info == null) {
                    return;
                }
                String pillname = info.getName();
                holder.nameText.setText(pillname);

                // Builds id,times pairs joined by commas: pills (3, 1.5) and (7, 2.0) give
                // 3,1.500000,7,2.000000, since %f prints six decimals.
                for (int k = 0; k < pills.size(); ++k) {
                    PillInfo pinfo = pills.get(k);
                    if (k != (pills.size() - 1)) {
                        pillinfo.append(String.format(Locale.US, "%d,%f,", pinfo.getPillId(), pinfo.getTimes()));
                    } else {
                        pillinfo.append(String.format(Locale.US, "%d,%f", pinfo.getPillId(), pinfo.getTimes()));
                    }
                }

                // The Bundle carries the adapter's userId rather than the cell's, along with the
                // timestamp, finished state, reminder id and the pill string built above.
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle  bundle = new Bundle();
                        bundle.putInt("userid",userId);
                        bundle.putLong("timestamp",cell.history.getPillTimeStamp());
                        bundle.putBoolean("remindstate",cell.history.isFinished());
                        bundle.putInt("remindid",cell.history.getReminderId());
                        bundle.putString("pillinfo",pillinfo.toString());
                        ClingCommonUtil.startActivityWithExtras(context, MedecineRecordDetailActivity.class,bundle);
                    }
                });
            }
            else{
                // With no pills the row is made non-clickable and the name is cleared.
                holder.contentLayout.setClickable(false);
                holder.nameText.setText("");
            }
            // Subtracting the day start leaves only the time within the day for formatClock to
            // print.
            time_text = TimeFormat.formatClock(cell.history.getPillTimeStamp() - itemtoday);
            holder.timeText.setText(time_text);
        }

    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that the RecyclerView adds the view itself, while the parent
        // still supplies layout parameters.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medecine_history_list, parent, false);
        return new HistoryViewHolder(rootView);
    }

    /**
     * Register a callback to be executed when last item is shown.
     * @param listener handler for last item seen callback.
     */
    public void setHistoryListener(OnHistoryActionListener listener) {
        historyListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        bindItem((HistoryViewHolder)viewHolder, pos);
    }
}
