/*
 * A reminder card showing the time, repeat days and medicine list of one PillReminder, with delete
 * and detail or edit buttons. bindRemind stores its flags, reloads the reminder by id from
 * MedicineRemindDao into currentRemind, then fills the time and repeat texts and adds one
 * MedecineRemindItemView per pill id. clickListener reads the fields bindRemind left: the detail
 * button opens the edit screen in edit mode or the record detail screen otherwise, and the delete
 * button reports the reminder id to the listener set with setOnRemindDelListener. Clicks therefore
 * rely on bindRemind having found a reminder first.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.db.MedicineInfoDao;
import app.gps.db.MedicineRemindDao;
import app.model2.PillInfo;
import app.model2.PillReminder;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.homepage.medicine.AddMedicineRemindNewActivity;
import com.tortavia.cling.homepage.medicine.MedecineRecordDetailActivity;

import java.util.ArrayList;
import java.util.Locale;

public class MedecineRemindView extends ClingBaseView
{
    private final static String TAG = MedecineRemindView.class.getSimpleName();
    View rootView = null;
    TextView meridiemText = null;
    TextView timeText = null;
    TextView repeatText = null;
    ImageView iconView = null;
    LinearLayout itemListContainer = null;
    ImageView deleteButton = null;
    RelativeLayout container = null;
    ImageView detailButton = null;
    /**
     * Decides which screen the detail button opens; it is set by setEditState or bindRemind.
     */
    private boolean editMode = false;
    /**
     * When false in non-edit mode, a detail click builds the bundle but starts no screen.
     */
    private boolean showDetail = true;
    private PillReminder currentRemind = null;
    private long remindTimestamp;
    private boolean remindState = false;
    /**
     * Built by bindRemind as id and times pairs joined by commas, and sent as "pillinfo" to the
     * record detail screen.
     */
    private String pillInfo = null;

    public void setEditState(boolean edit)
    {
        this.editMode = edit;
    }

    private OnRemindDeleteListener deleteListener;


    public MedecineRemindView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LogUtil.enableTag(TAG);
        rootView = LayoutInflater.from(context).inflate(R.layout.medicine_remind_view, null, true);
        addView(rootView);
        meridiemText = (TextView) rootView.findViewById(R.id.medicine_list_ampm_textview);
        // The AM/PM text is hidden here and never made visible again in this class, though
        // bindRemind still fills it.
        meridiemText.setVisibility(GONE);
        timeText = (TextView) rootView.findViewById(R.id.medicine_list_time_textview);
        repeatText = (TextView) rootView.findViewById(R.id.medicine_list_repeat_textview);

        itemListContainer = (LinearLayout) rootView.findViewById(R.id.medicine_item_container_linearlayout);

        container = (RelativeLayout) rootView.findViewById(R.id.medicine_remind_container_relativelayout);

        deleteButton = (ImageView) rootView.findViewById(R.id.del_button);
        detailButton = (ImageView) rootView.findViewById(R.id.detail_button);
        // Both buttons share one listener, which tells them apart by view id.
        detailButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }

    public static interface OnRemindDeleteListener
    {
        public void onRemindDelete(int id);
    }

    public OnClickListener clickListener = new OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if(view.getId() == R.id.detail_button)
            {
                Bundle bundle;
                if(editMode)
                {
                    bundle = new Bundle();
                    // Edit mode passes both the reminder id and the local id so the edit screen
                    // can load the existing reminder.
                    bundle.putInt("remindid", currentRemind.getReminderId());
                    bundle.putInt("localid", currentRemind.getLocalId());
                    ClingCommonUtil.startActivityWithExtras(context, AddMedicineRemindNewActivity.class, bundle);
                }
                else
                {
                    bundle = new Bundle();
                    LogUtil.logInfo(TAG, "bumdle id is " + currentRemind.getReminderId());
                    bundle.putInt("remindid", currentRemind.getReminderId());
                    LogUtil.logInfo(TAG, "bumdle mlRemindtimestamp is " + remindTimestamp);
                    bundle.putLong("timestamp", remindTimestamp);
                    bundle.putBoolean("remindstate", remindState);
                    bundle.putString("pillinfo", pillInfo);
                    if(showDetail)
                        ClingCommonUtil.startActivityWithExtras(context, MedecineRecordDetailActivity.class, bundle);
                }
            }
            else if(view.getId() == R.id.del_button)
            {
                // deleteListener must be set through setOnRemindDelListener before the delete
                // button can be pressed.
                deleteListener.onRemindDelete(currentRemind.getReminderId());
            }
        }
    };

    public void setOnRemindDelListener(OnRemindDeleteListener listener)
    {
        deleteListener = listener;
    }

    /**
     * Bit i of the stored weekday mask selects days[i], low bit first. For mask 5 (binary 101) the
     * result is days[0] and days[2], with the first entry prefixed by the "every" string.
     */
    private ArrayList getRepeatDays(int remindId)
    {
        ArrayList repeat = new ArrayList();
        int repeatId = MedicineRemindDao.getInstance().getWeekdayById(remindId);
        String[] days = getResources().getStringArray(R.array.weekdays);
        for (int i = 0; i < 7; i++)
        {
            if ((repeatId >> i & 0x1) > 0)
            {
                repeat.add(days[i]);
            }
        }

        repeat.set(0, getResources().getString(R.string.every_get) + (String) repeat.get(0));

        // When all seven bits are set, the list collapses to the single daily string and the
        // prefixed names are dropped.
        if (repeat.size() >= 7)
        {
            repeat.clear();
            repeat.add(getResources().getString(R.string.daily_get));
        }

        return repeat;
    }

    public void bindRemind(PillReminder remind, long timestamp, boolean edit, boolean state, boolean showDetail)
    {
        editMode = edit;
        this.showDetail = showDetail;
        remindTimestamp = timestamp;
        this.remindState = state;
        if(showDetail)
        {
            this.container.setBackgroundColor(getResources().getColor(R.color.clingwhite_text_color));
            this.repeatText.setTextColor(getResources().getColor(R.color.clingselect_text_color));
        }
        else
        {
            this.container.setBackgroundColor(getResources().getColor(R.color.midclingsubmain_bg_color));
            this.repeatText.setTextColor(getResources().getColor(R.color.clingwhite_text_color));
        }
        LogUtil.logInfo(TAG, "mlRemindtimestamp is " + timestamp);
        // The reminder is reloaded from storage by id rather than taken from the argument. If none
        // is found, the texts keep their previous values, but the flags above are already updated.
        currentRemind = MedicineRemindDao.getInstance().findByRemindId(remind.getReminderId());

        if (null == currentRemind) {
            return;
        }

        //显示时间
        meridiemText.setText(currentRemind.getHour() < 12 ? getResources().getText(R.string.meridiem_ampm) : getResources().getText(R.string.meridiem_pmpm));
        StringBuilder sBuilder = new StringBuilder();
        // "%02d" pads both parts, so hour 7 and minute 5 show as "07:05", with the hour in 24-hour
        // form.
        sBuilder.append(String.format("%02d:%02d", currentRemind.getHour(), currentRemind.getMinute()));
        timeText.setText(sBuilder);

        this.deleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);

        // The detail button shows only in edit mode; showDetail picks its icon (the edit icon when
        // true, the detail icon when false) and the text colours.
        if(showDetail)
        {
            if(editMode)
            {
                this.detailButton.setVisibility(View.VISIBLE);
                this.detailButton.setImageResource(R.drawable.medicine_edit_icon);
            }
            else
            {
                this.detailButton.setVisibility(View.GONE);
            }
            this.timeText.setTextColor(getResources().getColor(R.color.clingselect_text_color));
        }
        else
        {
            this.timeText.setTextColor(getResources().getColor(R.color.clingwhite_text_color));
            if(editMode)
            {
                this.detailButton.setVisibility(View.VISIBLE);
                this.detailButton.setImageResource(R.drawable.medicine_detail_icon);
            }
            else
            {
                this.detailButton.setVisibility(View.GONE);
            }
        }

        //显示重复
        ArrayList repeat = getRepeatDays(currentRemind.getReminderId());
        StringBuilder repeatBuilder = new StringBuilder();
        // Puts the separator string between entries but not after the last, so two days give the
        // first name, the separator, then the second name.
        for (int repeatWeekDays = 0; repeatWeekDays < repeat.size(); repeatWeekDays += 1)
        {

            repeatBuilder.append((String) repeat.get(repeatWeekDays));
            if (repeatWeekDays != repeat.size() - 1)
            {
                repeatBuilder.append(getResources().getString(R.string.mutiltext_symbol));
            }
        }
        repeatText.setText(repeatBuilder.toString());

        //显示药品列表
        if ((null != currentRemind.getPillIds()) && currentRemind.getPillIds().length() > 0)
        {
            // Each comma-separated entry must be an integer id; Integer.valueOf throws on anything
            // else, which ends the loop, and pillInfo then keeps its earlier value.
            String[] pills = currentRemind.getPillIds().split(",");
            StringBuilder pillstr = new StringBuilder();
            try
            {
                for (int i = 0; i < pills.length; i++)
                {
                    int pillId = Integer.valueOf(pills[i]);
                    int userId = DeviceState.getInstance().getUserId();
                    PillInfo pillInfo = MedicineInfoDao.getInstance().findByIdAndUserId(pillId, userId);

                    if (null != pillInfo) {
                        if (i != pills.length - 1) {
                            // Locale.US keeps the decimal mark a dot, so commas stay the only
                            // separators. %f prints six decimals, so id 12 with times 1.5 gives
                            // "12,1.500000,".
                            pillstr.append(String.format(Locale.US, "%d,%f,", pillInfo.getPillId(), pillInfo.getTimes()));
                        } else {
                            pillstr.append(String.format(Locale.US, "%d,%f", pillInfo.getPillId(), pillInfo.getTimes()));
                        }
                        MedecineRemindItemView itemView = new MedecineRemindItemView(context, null);
                        LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Each item receives showDetail as its selected flag, so item colours
                        // follow the card's look.
                        itemView.bindItem(pillId, showDetail);
                        itemListContainer.addView(itemView, btnlp);
                    }
                }
                pillInfo = pillstr.toString();
            }
            catch (NumberFormatException e)
            {
            }
        }
    }

}
