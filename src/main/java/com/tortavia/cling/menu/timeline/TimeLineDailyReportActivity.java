/*
 * Shows one day of health data: a summary of daily totals with goal percentages, and a table of
 * the day's activity records in either a compact or a detailed layout, with previous and next
 * buttons that move one day at a time. Data is read locally through DisplayUtils for the window
 * held in startTime and endTime, which every loader shares. When a day has no local data, and for
 * today in any case, the day buttons start downloads through networkService. Their results reach
 * requestListener and are passed as Messages to messageHandler, which redraws the changed part and
 * re-enables the buttons once both downloads have finished. A comment popup sends text, and when
 * the table has rows it first uploads a screenshot of the timeline.
 */
package com.tortavia.cling.menu.timeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.HealthRecord;
import app.model2.SportSummary;
import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class TimeLineDailyReportActivity extends ClingNavigationActivity {
    
    /**
     * Set from the detail download result and carried to messageHandler as arg1, where 1 means the
     * table must be rebuilt; the handler resets it to false once handled.
     */
    private boolean detailDataChanged = false;
    private long startTime;
    private long endTime;
    /**
     * Both this field and lastSaveSeconds receive the same epoch-second value each time
     * shareScreenshot runs.
     */
    private long lastTapSeconds;
    private long lastSaveSeconds;
    /**
     * Message codes for messageHandler. 19999 and 19998 report that detail data or day totals have
     * arrived, while 19997 and 19996 report that the matching download failed. The handler
     * compares against the literal 19998, so changing MSG_TOTAL_LOADED means changing that
     * comparison as well.
     */
    private final int MSG_DETAIL_LOADED = 19999;
    private boolean totalDataChanged = false;
    private final int MSG_TOTAL_LOADED = 19998;
    private final int MSG_SPORTS_FAILED = 19997;
    private final int MSG_TOTAL_FAILED = 19996;
    /**
     * Raised by onResponse when a download returns status 200, and lowered again right after the
     * matching message is posted. This keeps a later, unrelated response from posting the same
     * message a second time.
     */
    private boolean totalReceived = false;
    private boolean detailReceived = false;
    /**
     * Completion latches for one round of day navigation. Each latch is set by a loaded message or
     * by a failed message, and the day buttons are re-enabled only when both are set.
     */
    private boolean totalFinished = false;
    private boolean detailFinished = false;
    private long loadedStart = 0;
    private long loadedEnd = 0;
    /**
     * Software guards that match the enabled state of the day buttons. A day change clears both
     * guards, and messageHandler restores them, so a second tap cannot start another day change
     * while downloads are still pending.
     */
    private boolean prevClickable = true;
    private  boolean nextClickable = true;
    private View emptyView = null;
    /**
     * commentRowView, heartRowView, sleepRowView and stepRowView each hold only the most recent
     * row of their kind that addRecordRow built. Every new row of that kind replaces the
     * reference, while the table keeps all the rows.
     */
    private View commentRowView = null;
    private View unusedView = null;
    private View heartRowView = null;
    private View sleepRowView = null;
    private View stepRowView = null;
    private View placeholderView = null;
 
    String TAG = "TimeLineDailyReportActivity";

    private ImageView prevDayButton = null;
    private ImageView nextDayButton = null;
    private ImageView toggleButton = null;
    private TextView dateText = null;
    private TextView heartRateText = null;
    private TextView temperatureText = null;
    private TextView sleepText = null;
    private TextView stepsText = null;
    private TextView caloriesText = null;
    private TextView distanceText = null;
    private TextView sleepPercentText = null;
    private TextView stepsPercentText = null;
    private TextView caloriesPercentText = null;
    private RelativeLayout timelineContainer = null;
    private TableLayout detailTable = null;
    private HorizontalScrollView chartScrollView = null;
    private RelativeLayout chartLayout = null;
    /**
     * Chooses the table layout. When true, addRecordRow builds the detailed rows and the chart is
     * shown; when false, addDetailRow builds the compact rows. The toggle button flips it, and the
     * day buttons and messageHandler read it to decide which loader to call.
     */
    private boolean showDetailed = false;
    
    /**
     * A new popup is created each time showCommentPopup runs; popupClickListener reads the text
     * field from whichever popup was created last.
     */
    private PopupWindow commentPopup = null;
    private String commentText = null; // 评论文本
    /**
     * Set to true by shareScreenshot when the table has no rows; the addbubble branch of
     * onResponse reads it to choose between an empty image URL and uploadedImageUrl.
     */
    private boolean commentOnly = false; // 是否只含文本评论
    /**
     * Filled from the upload response and passed to sendComment; the submit response clears it.
     */
    private String uploadedImageUrl = null; // 上传的图片URL
    
    /**
     * Evaluated once, when the activity object is constructed, and passed to every StatCalculator
     * call in updateSummary.
     */
    private UserProfile userGoals = DeviceState.getInstance().getSharedHelper();

    /**
     * Single callback for every request this screen makes. onResponse routes on the URL prefix,
     * and only the day-total and detail downloads end in a message to messageHandler.
     */
    ResponseListener requestListener = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest request, Object context) {
            if (request != null) {
                String requestName = request.requestName;
                int msgType = 0;
                if (requestName != null) {
                    if (request.requestName.equals("downloadDayTotal")) {
                        showToast(R.string.ntwk_error_network_getDailyTotaldata_fail);
                        msgType = MSG_TOTAL_FAILED;
                    }
                    else if (request.requestName.equals("getSportsBubbleData")) {
                        showToast(R.string.ntwk_error_network_getDailyDetaildata_fail);
                        msgType = MSG_SPORTS_FAILED;
                    }
                    else {
                        return;
                    }
                    // The failure is posted as a message, which marks that download as finished in
                    // messageHandler; without it the day buttons would stay disabled after an
                    // error.
                    Message msg = messageHandler.obtainMessage();
                    msg.what = msgType;
                    messageHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object context) {
            // Passes the downloaded file's URL and the request context on to createImageView.
            TimeLineDailyReportActivity.this.createImageView(request.url, context);
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap nativeData) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String jsondata) {
            // Screenshot upload finished. The image URL is read from data.crops[0].url, where data
            // is itself a JSON string, and the comment is then sent with that image. A status_code
            // other than "200", or any parse error, stops here and no comment is sent.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/picture/upload")) {
                try {
                    JSONObject rjo = new JSONObject(jsondata);
                    if (!rjo.getString("status_code").equals("200")) return;
                    String datajson = rjo.getString("data");
                    JSONObject dataJo = new JSONObject(datajson);
                    String crops = dataJo.getJSONArray("crops").getString(0);
                    JSONObject cropsJo = new JSONObject(crops);
                    uploadedImageUrl = cropsJo.getString("url");
                    sendComment(uploadedImageUrl, commentText);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addbubble")) {
                if (commentOnly) {
                    sendComment("", commentText);
                }
                else {
                    sendComment(uploadedImageUrl, commentText);
                }
                return;
            }
            else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/submit")) {
                commentText = null;
                uploadedImageUrl = null;
                return;
            }
            else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getbubble")) {
                try {
                    LogUtil.logInfo(TAG, "result is " + jsondata);
                    JSONObject rjo = new JSONObject(jsondata);
                    if (rjo.getString("status_code").equals("200")) {
                        detailReceived = true;
                        if (networkService.DailyDetaildatalengthflag == false) {
                            detailDataChanged = false;
                        }
                        else {
                            detailDataChanged = true;
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
                try {
                    JSONObject rjo = new JSONObject(jsondata);
                    if (rjo.getString("status_code").equals("200")) {
                        totalReceived = true;
                        if (networkService.DailyTotaldatelengthflag == false) {
                            totalDataChanged = false;
                        }
                        else {
                            totalDataChanged = true;
                        }
                    }
                }
                catch (JSONException e) {

                }
            }
            // Reached only from the getbubble and chart/get branches, because every other branch
            // returns earlier. A flag raised by either branch becomes a loaded message, with arg1
            // set to 1 when the data changed.
            if (detailReceived) 
            {
                Message msg = messageHandler.obtainMessage();
                msg.what = MSG_DETAIL_LOADED;
                if (detailDataChanged) {
                    msg.arg1 = 1;
                }
                else {
                    msg.arg1 = 0;
                }
                messageHandler.sendMessage(msg);
                detailReceived = false;
            }
            if (totalReceived) 
            {
                Message msg = messageHandler.obtainMessage();
                msg.what = MSG_TOTAL_LOADED;
                if (totalDataChanged) {
                    msg.arg1 = 1;
                }
                else {
                    msg.arg1 = 0;
                }
                messageHandler.sendMessage(msg);
                totalReceived = false;
            }
        }
    };
    
    /**
     * The send case has no break, so after it captures the text and calls shareScreenshot it falls
     * through to the cancel case and the popup closes. Cancel only dismisses.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send_comment_view: {
                    // The text is read again from the popup's field at the moment send is tapped,
                    // so the send does not depend on the keyboard's Done action having run.
                    commentText = ((EditText) commentPopup.getContentView().findViewById(R.id.text)).getText().toString();
                    shareScreenshot();
                }
                // sending also closes the popup
                case R.id.cancel_comment_view: {
                    commentPopup.dismiss();
                    break;
                }
            }
        }
    };

    /**
     * Builds the compact table rows for the window. It returns false when the query yields null or
     * an empty set, and the day buttons then start a detail download.
     */
    private boolean loadDetailRows(long start, long end) {
        Set<SportSummary> modelSet = DisplayUtils.querySportSummaries(start, end, true);
        if (modelSet == null || modelSet.size() == 0) {
            return false;
        }

        boolean alternate = true;
        for (SportSummary summary : modelSet) {
            if (summary != null) {
                addDetailRow(summary, alternate);
            }
            // The flag flips even for a null entry, so the row colours keep alternating by
            // position in the set rather than by the number of rows actually added.
            alternate = !alternate;
        }
        return true;
    }

    /**
     * Maps the workout types 6 to 14 to fixed numeric string resource ids and returns 0 for every
     * other type; addRecordRow skips setting a title when it gets 0.
     */
    private int getRowTitleRes(int sportType) {
        int titleRes;
        switch (sportType) {
            case 6:
                titleRes = 2131823977;
                break;
            case 7:
                titleRes = 2131823975;
                break;
            case 8:
                titleRes = 2131823969;
                break;
            case 9:
                titleRes = 2131823970;
                break;
            case 10:
                titleRes = 2131823976;
                break;
            case 11:
                titleRes = 2131823968;
                break;
            case 12:
                titleRes = 2131823974;
                break;
            case 13:
                titleRes = 2131823972;
                break;
            case 14:
                titleRes = 2131823971;
                break;
            default:
                titleRes = 0;
                break;
        }
        return titleRes;
    }

    /**
     * Switches the layout and rebuilds the table from local data only, without starting a
     * download.
     */
    private void applyDetailMode(boolean detailed) {
        if (detailed) {
            toggleButton.setBackgroundResource(R.drawable.graph_view_left_icon);
            chartScrollView.setVisibility(View.VISIBLE);
            chartLayout.setVisibility(View.VISIBLE);
            // The detailed mode clears and reloads the summary as well as the rows, so a goal
            // marked done earlier does not remain on screen.
            resetSummaryViews();
            clearDetailRows();
            updateSummary(startTime, endTime);
            loadRecordRows(startTime, endTime);
            return;
        }

        // The compact mode leaves the summary as it is and only replaces the rows.
        toggleButton.setBackgroundResource(R.drawable.graph_view_right_icon);
        chartScrollView.setVisibility(View.GONE);
        chartLayout.setVisibility(View.GONE);
        clearDetailRows();
        loadDetailRows(startTime, endTime);
    }

    @Override
    protected void initNavBar() {
        // navBar has to be assigned before onCreate reaches its first navBar call; this override
        // is what assigns it.
        navBar = (NavigationBarView) findViewById(R.id.navBar);
    }
    
    @Override
    protected void onNavText2Clicked() {
        // The second text item of the navigation bar opens the comment popup.
        showCommentPopup();
    }

    /**
     * Builds one compact row: start time as HH:mm, the type icon when ClingCommonUtil returns a
     * positive id, and a text that depends on the sport type.
     */
    protected void addDetailRow(SportSummary summary, boolean alternate) {
        View rowView = LayoutInflater.from(this).inflate(R.layout.sports_detail_row, null);

        // alternate selects color_e1 and its opposite selects color_ee, which gives the table its
        // striped look.
        rowView.setBackgroundColor(this.getResources().getColor(
            alternate != false ? R.color.color_e1 : R.color.color_ee
        ));

        TextView timeView = rowView.findViewById(R.id.SportsTime);
        timeView.setText(
            DateUtils.formatSeconds(summary.startTime, new SimpleDateFormat("HH:mm", Locale.US))
        );

        ImageView iconView = (ImageView) rowView.findViewById(R.id.sportsIcon);
        TextView detailView = (TextView) rowView.findViewById(R.id.sportsDetails);
        TextView contentView = (TextView) rowView.findViewById(R.id.sportsDetailsNew);

        // A non-positive id means the type has no icon, and the default background is kept.
        int iconRes = ClingCommonUtil.getIconByIndexI(summary.sportType);
        if (iconRes > 0) {
            iconView.setBackgroundResource(iconRes);
        }

        // For these types the row shows the duration. Hours come from seconds / 3600 and minutes
        // from seconds / 60 % 60, with the hour part left out when it is zero.
        switch (summary.sportType) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Example: 5400 seconds gives hours 1 and minutes 30, shown as "1" hour "30"
                // minute through the two-size span; 1500 seconds gives hours 0, so only "25"
                // minute is shown.
                long diffSeconds = summary.endTime - summary.startTime;
                long hours = diffSeconds / 3600;
                String hourStr = String.valueOf(hours);
                String minuteStr = String.valueOf(diffSeconds / 60 % 60);
                CharSequence builder;
                if (hours > 0) {
                    builder = ClingCommonUtil.buildTwoSizeSpan(
                                hourStr, getString(R.string.str_sports_timeunit_hour), 20,
                                minuteStr, getString(R.string.str_sports_timeunit_minute), 20);
                } else {
                    builder = ClingCommonUtil.buildSizedSpan(minuteStr, getString(R.string.str_sports_timeunit_minute), 20);
                }
                detailView.setText(builder);
                break;
            // Type 2 writes to the second text view, not detailView. It shows the text that
            // follows the literal delimiter, or nothing when the delimiter is absent.
            case 2:
                LogUtil.logInfo(TAG,
                    "tam.mstrActivityComment is " + summary.activityComment);
                String delimiter = "{C1L2N3}";
                String activityComment = summary.activityComment;
                // the text after the delimiter is shown
                if (activityComment.contains(delimiter)) {
                    // The delimiter is escaped because split takes a regular expression. A limit
                    // of -1 keeps trailing empty strings, so "a{C1L2N3}" gives parts ["a", ""],
                    // and parts[1] is an empty text. When the delimiter appears twice, parts[1] is
                    // only the text between the two.
                    String[] parts = activityComment.split("\\{C1L2N3\\}", -1);
                    contentView.setText(parts[1]);
                } else {
                    contentView.setText("");
                }
                break;
            // Type 3 shows the whole comment text. Types outside 0 to 14 get only their time and
            // icon.
            case 3:
                detailView.setText(summary.activityComment);
                break;
            default:
                break;
        }

        detailTable.addView(rowView);
    }

    /**
     * Empties the table and hides the same view id that loadRecordRows makes visible, so an empty
     * day does not keep that view shown from the previous one.
     */
    protected void clearDetailRows() {
        int rowCount = detailTable.getChildCount();
        LogUtil.logInfo(TAG, "clearlabel is in action");
        // Hides the view that loadRecordRows shows when it adds rows.
        this.findViewById(2131303718).setVisibility(View.INVISIBLE);
        // The child count is read before the view is hidden; it only decides whether
        // removeAllViews is needed.
        if (rowCount > 0) {
            detailTable.removeAllViews();
        }
    }

    /**
     * Blanks every summary value and takes the three goals back to their not-done look. Call it
     * before updateSummary when the day changes, because updateSummary only switches a goal to
     * done and never switches it back.
     */
    protected void resetSummaryViews() {
        heartRateText.setText("");
        temperatureText.setText("");
        sleepText.setText("");
        stepsText.setText("");
        caloriesText.setText("");
        distanceText.setText("");
        sleepPercentText.setText("");
        stepsPercentText.setText("");
        caloriesPercentText.setText("");
        // Hides the three done icons and restores the plain background for each goal label.
        View firstIconLayout = this.findViewById(R.id.dayTotal_first_icon);
        firstIconLayout.setVisibility(View.INVISIBLE);
        View firstLabel = this.findViewById(R.id.dayTotal_first_label);
        firstLabel.setBackground(this.getResources().getDrawable(R.drawable.plan_banana_bg));
        View secondIconLayout = this.findViewById(R.id.dayTotal_second_icon);
        secondIconLayout.setVisibility(View.INVISIBLE);
        View secondLabel = this.findViewById(R.id.dayTotal_second_label);
        secondLabel.setBackground(this.getResources().getDrawable(R.drawable.plan_banana_bg));
        View thirdIconLayout = this.findViewById(R.id.dayTotal_third_icon);
        thirdIconLayout.setVisibility(View.INVISIBLE);
        View thirdLabel = this.findViewById(R.id.dayTotal_third_label);
        thirdLabel.setBackground(this.getResources().getDrawable(R.drawable.plan_banana_bg));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads local summaries. It builds the detailed record rows and returns
     * whether any exist, which the day buttons use to decide on a download.
     */
    protected boolean loadRecordRows(long start, long end) {
        LogUtil.logInfo(TAG, "starttime is " + start + ",endtime is " + end);
        boolean hasData = false;
        Set<SportSummary> modelSet = DisplayUtils.querySportSummaries(start, end, true);
        LogUtil.logInfo(TAG, "timelineModel is " + modelSet.toString());
        if (modelSet.size() != 0) {
            hasData = true;
            this.findViewById(2131303718).setVisibility(View.VISIBLE);
            for (SportSummary summary : modelSet) {
                addRecordRow(summary);
            }
        }
        return hasData;
    }
    
    /**
     * Fills the summary from the first HealthRecord of the window. It returns false when there is
     * none, and the day buttons use that result to decide whether to download the day totals.
     */
    protected boolean updateSummary(long start, long end) {
        
        String dateLabel;
        // Days that start before today's midnight get a MM/dd label, and any later start is
        // labelled with the today string.
        if (start < DateUtils.getDayBeginSeconds(DateUtils.getNowMillis() / 1000))
            dateLabel = DateUtils.formatSeconds(start, new SimpleDateFormat("MM/dd", Locale.US));
        else
            dateLabel = this.getString(R.string.str_time_today);
        dateText.setText(dateLabel);
        TreeSet<HealthRecord> hrSet = DisplayUtils.queryHealthRecords(start, end);
        // With no record every value reads 0 with its unit and every percentage reads 0%. The goal
        // icons are not touched here, so callers reset them first.
        if (hrSet == null || hrSet.size() < 1) {
            
            heartRateText.setText("0" + this.getString(R.string.str_units_beats_permin));
            temperatureText.setText("0" + this.getString(R.string.str_sports_units_kilocalories));
            sleepText.setText("0" + this.getString(R.string.str_sports_timeunit_minute));
            stepsText.setText("0" + this.getString(R.string.str_sports_unit_countwalks));
            caloriesText.setText("0" + this.getString(R.string.str_sports_units_kilograms));
            distanceText.setText("0" + this.getString(R.string.str_sports_unit_kilometers));
            sleepPercentText.setText("0%");
            stepsPercentText.setText("0%");
            caloriesPercentText.setText("0%");
            return false;
        }
        // Only the first element in the TreeSet's order is used; any further records in the window
        // are ignored.
        HealthRecord hr = hrSet.first();
        
        int heartRateVal = hr.heartRate;
        String heartRateStr = String.valueOf(heartRateVal);
        int rateLen = heartRateStr.length();
        heartRateStr = heartRateStr + this.getString(R.string.str_units_beats_permin);
        SpannableStringBuilder heartSpan = new SpannableStringBuilder(heartRateStr);
        // The 15dip size covers only the number, not the unit.
        heartSpan.setSpan(new AbsoluteSizeSpan(15, true), 0, rateLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        heartRateText.setText(heartSpan);


        // Formatted with Locale.US so the decimal separator is always a point, for example 36.54
        // becomes "36.5".
        String tempStr = String.format(Locale.US, "%.1f", hr.skinTemperature);
        int tempLen = tempStr.length();
        tempStr = tempStr + this.getString(R.string.str_sports_units_kilocalories);
        SpannableStringBuilder tempSpan = new SpannableStringBuilder(tempStr);
        // The flag 0x21 is the numeric value of Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        tempSpan.setSpan(
            new AbsoluteSizeSpan(15, true), 0,
            tempLen + 1, 0x21);
        temperatureText.setText(tempSpan);

        
        // sleepTotal is divided by 60 twice, first to a total and then into hours and minutes.
        // Example: 27000 gives a total of 450, which is 7 hours and 30 minutes.
        int sleepTotal = hr.sleepTotal / 60;
        int sleepHours = sleepTotal / 60;
        int sleepMinutes = sleepTotal % 60;
        String sleepHourStr = String.valueOf(sleepHours);
        String sleepMinStr = String.valueOf(sleepMinutes);
        int sleepHourLen = sleepHourStr.length();
        int sleepMinLen = sleepMinStr.length();
        SpannableStringBuilder sleepSpan;
        sleepSpan = (new SpannableStringBuilder(sleepHourStr + this.getString(R.string.str_sports_timeunit_hour) + sleepMinStr + this.getString(R.string.str_sports_timeunit_minute)));
        sleepSpan.setSpan(
            new AbsoluteSizeSpan(15, true), 0,
            sleepHourLen, 0x21);
        sleepSpan.setSpan(
            new AbsoluteSizeSpan(15, true), this.getString(R.string.str_sports_timeunit_hour).length() + sleepHourLen,
            sleepHourLen + 2 + sleepMinLen, 0x21);
        sleepText.setText(sleepSpan);

        
        int stepTotal = hr.stepTotal;
        String stepStr = String.valueOf(stepTotal);
        int stepLen = stepStr.length();
        stepStr = stepStr + this.getString(R.string.str_sports_unit_countwalks);
        SpannableStringBuilder stepSpan = new SpannableStringBuilder(stepStr);
        stepSpan.setSpan(new AbsoluteSizeSpan(15, true), 0, stepLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepsText.setText(stepSpan);

        int calorieTotal = (int) hr.caloriesTotal;
        String calorieStr = String.valueOf(calorieTotal);
        int calorieLen = calorieStr.length();
        calorieStr = calorieStr + this.getString(R.string.str_sports_units_kilograms);
        SpannableStringBuilder calorieSpan = new SpannableStringBuilder(calorieStr);
        calorieSpan.setSpan(new AbsoluteSizeSpan(15, true), 0, calorieLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        caloriesText.setText(calorieSpan);

        int distanceTotal = hr.distanceTotal;
        String distanceStr = String.valueOf(distanceTotal);
        int distanceLen = distanceStr.length();
        distanceStr = distanceStr + this.getString(R.string.str_sports_unit_kilometers);
        SpannableStringBuilder distanceSpan = new SpannableStringBuilder(distanceStr);
        distanceSpan.setSpan(new AbsoluteSizeSpan(15, true), 0, distanceLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        distanceText.setText(distanceSpan);


        // Percentages need a current goal in DeviceState; without one all three read 0% and the
        // done markers stay as resetSummaryViews left them.
        if (DeviceState.getInstance().currentGoal == null) {
            sleepPercentText.setText("0%");
            stepsPercentText.setText("0%");
            caloriesPercentText.setText("0%");
        }
        else {
            // Each percentage is truncated to int. A value of 100 or more shows the goal's done
            // icon and swaps its label to the done background.
            int sleepPercent = (int)StatCalculator.calcRateScoreFromState(userGoals, hr.sleepTotal / 60.0F);
            if (sleepPercent >= 100) {
                this.findViewById(R.id.dayTotal_first_icon).setVisibility(View.VISIBLE);
                this.findViewById(R.id.dayTotal_first_label).setBackground(this.getResources().getDrawable(R.drawable.plan_banana_bg_done));
            }

            sleepPercentText.setText(String.valueOf(sleepPercent) + "%");
            // The step percentage comes from calcTierScoreFromState applied to the day's step
            // total.
            int stepPercent = (int)StatCalculator.calcTierScoreFromState(userGoals, hr.stepTotal);
            if (stepPercent >= 100) {
                this.findViewById(R.id.dayTotal_second_icon).setVisibility(View.VISIBLE);
                this.findViewById(R.id.dayTotal_second_label).setBackground(this.getResources().getDrawable(R.drawable.plan_banana_bg_done));
            }

            stepsPercentText.setText(String.valueOf(stepPercent) + "%");
            // The calorie percentage is based on caloriesSport, while the calorie value shown
            // above uses caloriesTotal.
            int caloriePercent = (int)StatCalculator.percentFromState(userGoals, (float)hr.caloriesSport);
            if (caloriePercent >= 100) {
                this.findViewById(R.id.dayTotal_third_icon).setVisibility(View.VISIBLE);
                this.findViewById(R.id.dayTotal_third_label).setBackground(this.getResources().getDrawable(R.drawable.plan_banana_bg_done));
            }

            caloriesPercentText.setText(String.valueOf(caloriePercent) + "%");
        }

        return true;
    }

    @Override
    protected void onNetworkReady() {
        if (networkService != null) {
            networkService.doSportsDatasBubbleDownload(startTime, endTime, requestListener);
            networkService.doDayTotalDataDownload(startTime, ClingNetWorkService.mDayTotalType_DAY, requestListener);
        }
    }

    /**
     * Created with the activity, so it runs on the thread that constructed it. Posting through it
     * lets listener callbacks change views on that thread, whatever thread they arrive on.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 19998 is the value of MSG_TOTAL_LOADED. The summary is redrawn only when arg1 is 1;
            // a message with arg1 0, posted for local data, just marks the totals as finished.
            if (msg.what == 19998) 
            {
                if (msg.arg1 == 1) {
                    updateSummary(startTime, endTime);
                }
                totalFinished = true;
                totalDataChanged = false;
            }
            // With arg1 1, the table is rebuilt in the current layout from the data that has just
            // been stored locally. The detail side is marked finished either way.
            if (msg.what == MSG_DETAIL_LOADED) 
            {
                if (msg.arg1 == 1) {
                    clearDetailRows();
                    if (showDetailed) {
                        loadRecordRows(startTime, endTime);
                    }
                    else {
                        loadDetailRows(startTime, endTime);
                    }
                }
                detailFinished = true;
                detailDataChanged = false;
            }
            // A failed download still counts as finished, so one error does not leave the day
            // buttons disabled.
            if (msg.what == MSG_SPORTS_FAILED) {
                detailFinished = true;
            }
            if (msg.what == MSG_TOTAL_FAILED) {
                totalFinished = true;
            }
            // both downloads are done: the day buttons can be used again
            if (totalFinished && detailFinished) 
            {
                // Both latches are then lowered again and the received flags cleared, so the next
                // day change waits for two fresh completions.
                prevDayButton.setEnabled(true);
                prevClickable = true;
                nextDayButton.setEnabled(true);
                nextClickable = true;
                totalReceived = false;
                detailReceived = false;
                totalFinished = false;
                detailFinished = false;
            }
        }
    };

    /**
     * Sends a comment request named "sendComment". The image fields are added only when imageUrl
     * is non-empty, with a fixed height of 120.
     */
    protected void sendComment(String imageUrl, String content) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("replytoid", "-1");
        params.put("type", "3");
        params.put("content", content);
        // Callers pass an empty string, not null, when there is no image.
        if (imageUrl.length() > 0) {
            params.put("imgurl", imageUrl);
            params.put("imgheight", "120");
        }
        // The time field is the current epoch seconds as a float, formatted with no decimals.
        params.put("time", String.format("%.0f", System.currentTimeMillis() / 1000.f));
        params.put("userid", String.format("%d", DeviceState.getInstance().getUserId()));
        params.put("replycommentid", "0");
        params.put("replyuserid", "0");
        params.put("security", "0");

        // A failure of this request name reaches onNetworkFailed and returns there without any
        // message.
        ServerRequest request = new ServerRequest("sendComment", params, requestListener);
        try {
            networkService.addRequest(request);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the comment popup in the centre of the screen, anchored to navBar's window. Send and
     * cancel both go to popupClickListener.
     */
    protected void showCommentPopup() {
        View popView;
        popView = getLayoutInflater().inflate(R.layout.comment_popup_view, null);
        int widthRequest = ViewGroup.LayoutParams.WRAP_CONTENT;
        int heightRequest = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The last argument makes the popup focusable, which the EditText needs in order to take
        // keyboard input.
        commentPopup = new PopupWindow(popView, widthRequest, heightRequest, true);
        final EditText editText = popView.findViewById(R.id.text);
        TextView shareTextView = popView.findViewById(R.id.send_comment_view);
        TextView cancelTextView = popView.findViewById(R.id.cancel_comment_view);
        // Touches outside the popup do not dismiss it, so it closes only through send or cancel.
        commentPopup.setOutsideTouchable(false);
        commentPopup.showAtLocation(navBar, Gravity.CENTER, 0, 0);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The text is captured on the keyboard's Done action and again when send is
                    // tapped.
                    commentText = editText.getText().toString();
                }
                // Returning false leaves the Done action to the editor's default handling.
                return false;
            }
        });
        shareTextView.setOnClickListener(popupClickListener);
        cancelTextView.setOnClickListener(popupClickListener);
    }
    
    @Override
    protected void setActivityContentLayout() {
        // The activity content is baseframe_layout, and every findViewById in onCreate looks
        // inside it.
        setContentView(R.layout.baseframe_layout);
    }

    /**
     * Appends the row to the table; sportType and percent are accepted but do not affect the
     * result.
     */
    protected void addRowView(View rowView, int sportType, int percent) {
        detailTable.addView(rowView);
    }


    /**
     * Builds one detailed row per summary and picks the layout by sport type. Types 2 and any type
     * outside 0 to 14 add no row, so the table can have fewer rows than the query returned.
     */
    protected void addRecordRow(SportSummary summary) {
        if (summary == null) {
            return;
        }
        int summaryState = summary.sportType;
        switch (summaryState) {
            // Sleep row: start time, total duration, and deep and light sleep durations, each
            // shown in the same hour-and-minute form as the compact rows.
            case 0: {
                sleepRowView = this.getLayoutInflater().inflate(R.layout.sport_sleep_new, null);
                String timeText = DateUtils.formatSeconds(summary.startTime, new SimpleDateFormat("HH:mm", Locale.US));
                TextView showView = (TextView) this.sleepRowView.findViewById(R.id.sleepTime);
                showView.setText(timeText);
                showView = (TextView) this.sleepRowView.findViewById(R.id.sleepDuration);
                showView.setText(((summary.endTime - summary.startTime)/3600 > 0 ? (((summary.endTime - summary.startTime)/3600) + this.getString(R.string.str_sports_timeunit_hour) + ((summary.endTime - summary.startTime)/60%60 ) + this.getString(R.string.str_sports_timeunit_minute)): (((summary.endTime - summary.startTime)/60%60 ) + this.getString(R.string.str_sports_timeunit_minute))));
                // Deep and light sleep seconds are queried again over the summary's own start and
                // end, not taken from the summary.
                int deepSleepTime = DisplayUtils.getDeepSleepSeconds(summary.startTime, summary.endTime);
                int lightSleepTime = DisplayUtils.getLightSleepSeconds(summary.startTime, summary.endTime);
                // A negative light sleep value is shown as 0.
                lightSleepTime = lightSleepTime < 0 ? 0 : lightSleepTime;
                int dH = deepSleepTime /3600;
                int dm = deepSleepTime/60%60;
                showView = (TextView) this.sleepRowView.findViewById(R.id.asleepTime);
                showView.setText((dH>0?(dH+this.getString(R.string.str_sports_timeunit_hour)+dm+this.getString(R.string.str_sports_timeunit_minute)):(dm+this.getString(R.string.str_sports_timeunit_minute))));
                int lH = lightSleepTime /3600;
                int lm = lightSleepTime/60%60;
                showView = (TextView) this.sleepRowView.findViewById(R.id.stillTime);
                showView.setText((lH>0?(lH+this.getString(R.string.str_sports_timeunit_hour)+lm+this.getString(R.string.str_sports_timeunit_minute)):(lm+this.getString(R.string.str_sports_timeunit_minute))));
                this.sleepRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                this.addRowView(sleepRowView, summary.sportType, 0);
                
                break;
            }
            // Step row: time, step count, duration and distance, plus a bar for steps per minute.
            case 1: {
                stepRowView = this.getLayoutInflater().inflate(R.layout.sport_step_new, null);
                String timeText = DateUtils.formatSeconds(summary.startTime, new SimpleDateFormat("HH:mm", Locale.US));
                TextView showView = (TextView) this.stepRowView.findViewById(R.id.sportstime);
                showView.setText(timeText);
                
                showView = (TextView) this.stepRowView.findViewById(R.id.steps);
                showView.setText(String.valueOf(summary.totalWSteps) + this.getString(R.string.str_sports_unit_countwalks));
                showView = (TextView) this.stepRowView.findViewById(R.id.sportsduration);
                showView.setText(((summary.endTime - summary.startTime)/3600 > 0 ? (((summary.endTime - summary.startTime)/3600) + this.getString(R.string.str_sports_timeunit_hour) + ((summary.endTime - summary.startTime)/60%60 ) + this.getString(R.string.str_sports_timeunit_minute)): (((summary.endTime - summary.startTime)/60%60 ) + this.getString(R.string.str_sports_timeunit_minute))));
                showView = (TextView) this.stepRowView.findViewById(R.id.sportsdistance);
                showView.setText(String.valueOf(summary.totalDistance) + this.getString(R.string.str_sports_unit_kilometers));
                // steps per minute, shown against a maximum of 220
                int stepRate = (int) ((float) summary.totalWSteps / ((summary.endTime - summary.startTime) / 60L));
                ProgressBar bar = (ProgressBar) this.stepRowView.findViewById(R.id.sport_stepascension_progress);
                bar.setMax(100);
                // Example: 3000 steps over 1800 seconds is 30 minutes and a rate of 100, so the
                // bar shows 100 / 220 * 100, which truncates to 45.
                bar.setProgress((int) (stepRate / 220.0f * 100.0f));
                this.stepRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                this.addRowView(stepRowView, summary.sportType, stepRate);
                break;
            }
            // Text comment row: the same HH:mm string goes into both date views, and the comment
            // text into the content view.
            case 3: {
                commentRowView = this.getLayoutInflater().inflate(R.layout.sports_comment_no_pic_new, null);
                String timeText = DateUtils.formatSeconds(summary.startTime, new SimpleDateFormat("HH:mm", Locale.US));
                TextView showView = (TextView) this.commentRowView.findViewById(R.id.sportscommentdate);
                showView.setText(timeText);
                String summaryText = summary.activityComment;
                showView = (TextView) this.commentRowView.findViewById(R.id.sportscommentcontentnew);
                showView.setText(summaryText);
                showView = (TextView) this.commentRowView.findViewById(R.id.sportscommentdateold);
                showView.setText(timeText);
                this.commentRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                this.addRowView(commentRowView, summary.sportType, 0);
                break;
            }
            // Picture row: activityComment holds the image URL, which is loaded through the cache
            // with this screen's listener.
            case 4: {
                View pictureView = this.getLayoutInflater().inflate(R.layout.sport_picture_view_new, null);
                ArrayList<String> imageUrls = new ArrayList<String>();
                String timeText = DateUtils.formatSeconds(summary.startTime, new SimpleDateFormat("HH:mm", Locale.US));
                TextView showView = (TextView) pictureView.findViewById(R.id.picturetime);
                showView.setText(timeText);
                RecyclingImageView showImageView = (RecyclingImageView) pictureView.findViewById(R.id.showpicturenew);
                String url = summary.activityComment;
                // When the URL is null, the list stays empty and no image is loaded.
                if (url != null) {
                    loadImageCached(showImageView, url, requestListener, false, false);
                    imageUrls.add(summary.activityComment);
                }
                // Tapping the image opens a preview of the list, starting at index 0.
                showImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClingCommonUtil.openImagePreviewAt(TimeLineDailyReportActivity.this, imageUrls, 0);
                    }
                });

                this.addRowView(pictureView, summary.sportType, 0);
                break;
            }
            // This row uses totalRSteps in place of totalWSteps and is otherwise built like the
            // step row, in the ascension layout.
            case 5: {
                heartRowView = this.getLayoutInflater().inflate(R.layout.sport_ascension_new, null);
                String timeText = DateUtils.formatSeconds(summary.startTime, new SimpleDateFormat("HH:mm", Locale.US));
                TextView showView = (TextView) this.heartRowView.findViewById(R.id.ascensiontime);
                showView.setText(timeText);
                
                showView = (TextView) this.heartRowView.findViewById(R.id.beats);
                showView.setText(String.valueOf(summary.totalRSteps) + this.getString(R.string.str_sports_unit_countwalks));
                showView = (TextView) this.heartRowView.findViewById(R.id.ascensionduration);
                showView.setText(((summary.endTime - summary.startTime)/3600 > 0 ? (((summary.endTime - summary.startTime)/3600) + this.getString(R.string.str_sports_timeunit_hour) + ((summary.endTime - summary.startTime)/60%60 ) + this.getString(R.string.str_sports_timeunit_minute)): (((summary.endTime - summary.startTime)/60%60 ) + this.getString(R.string.str_sports_timeunit_minute))));
                showView = (TextView) this.heartRowView.findViewById(R.id.ascensionratio);
                showView.setText(String.valueOf(summary.totalDistance) + this.getString(R.string.str_sports_unit_kilometers));
                // steps per minute, shown against a maximum of 220
                int stepRate = (int) ((float) summary.totalRSteps / ((summary.endTime - summary.startTime) / 60L));
                ProgressBar bar = (ProgressBar) this.heartRowView.findViewById(R.id.sport_ascension_progress);
                bar.setMax(100);
                // The bar is computed the same way as in the step row: a rate of 110 per minute
                // gives 50.
                bar.setProgress((int) (stepRate / 220.0f * 100.0f));
                this.heartRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                this.addRowView(heartRowView, summary.sportType, stepRate);
                break;
            }
            // Workout types 6 to 14 share the ascension layout but hide its bar and show calories,
            // duration and average heart rate.
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                View sportRowView = this.getLayoutInflater().inflate(R.layout.sport_ascension_new, null);
                TextView sportTitle = (TextView) sportRowView.findViewById(R.id.sportstype);
                TextView sportTime = (TextView) sportRowView.findViewById(R.id.ascensiontime);
                ImageView sportIcon = (ImageView) sportRowView.findViewById(R.id.ascensionicon);
                TextView sportKcalLabel = (TextView) sportRowView.findViewById(R.id.beatstiplabel);
                TextView sportKcalValue = (TextView) sportRowView.findViewById(R.id.beats);
                TextView sportDuration = (TextView) sportRowView.findViewById(R.id.ascensionduration);
                TextView sportHeartRateLabel = (TextView) sportRowView.findViewById(R.id.ascensionratiolabel);
                TextView sportHeartRateValue = (TextView) sportRowView.findViewById(R.id.ascensionratio);
                ProgressBar bar = (ProgressBar) sportRowView.findViewById(R.id.sport_ascension_progress);
                bar.setVisibility(View.GONE);
                
                // The title is set, at size 10, only when getRowTitleRes returns a positive id;
                // otherwise the layout's own title text remains.
                int titleResId = this.getRowTitleRes(summary.sportType);
                if (titleResId > 0) {
                    sportTitle.setTextSize(10.0f);
                    sportTitle.setText(titleResId);
                }
                sportTime.setText(DateUtils.formatSeconds(summary.startTime, new SimpleDateFormat("HH:mm", Locale.US)));
                int iconRes = ClingCommonUtil.getIconByIndexI(summary.sportType);
                if (iconRes > 0) {
                    sportIcon.setImageResource(iconRes);
                }
                // The two labels are set from fixed numeric string resource ids.
                sportKcalLabel.setText(2131822737);
                sportKcalValue.setText(ClingCommonUtil.formatCountKg(summary.totalCalories));
                // Duration is passed as raw seconds to ClingCommonUtil.formatDuration.
                sportDuration.setText(ClingCommonUtil.formatDuration((summary.endTime - summary.startTime)));
                sportHeartRateLabel.setText(2131822739);
                sportHeartRateValue.setText(String.valueOf(summary.avgHeartRate) + this.getString(R.string.str_units_beats_permin));
                sportRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                this.addRowView(sportRowView, summary.sportType, 0);
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling that starts inside the chart's scroll view returns false and is not passed on,
        // so swiping the chart does not trigger the superclass's fling handling.
        HorizontalScrollView scrollView = this.findViewById(R.id.mScrollView);
        if (this.isTouchInView((int)e1.getX(), (int)e1.getY(), (View) scrollView)) {
            return false;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // navBar is already assigned at this point; the right-hand item of the bar is made
        // unclickable.
        navBar.setNavTitle(R.string.timeline_title);
        navBar.setNavRightClickable(false);
        needsNetwork = true;
        emptyView = this.getLayoutInflater().inflate(R.layout.baseframe_layout, null);
        LogUtil.enableTag(TAG);
        prevDayButton = findViewById(R.id.prevdaybutton);
        nextDayButton = findViewById(R.id.nextdaybutton);
        toggleButton = findViewById(R.id.changeButton);
        dateText = (TextView) this.findViewById(R.id.cur_dateTextView);
        heartRateText = (TextView) this.findViewById(R.id.total_valueTextView);
        temperatureText = (TextView) this.findViewById(R.id.distance_valueTextView);
        sleepText = (TextView) this.findViewById(R.id.duration_valueTextView);
        stepsText = (TextView) this.findViewById(R.id.calories_valueTextView);
        caloriesText = (TextView) findViewById(R.id.steps_valueTextView);
        distanceText = (TextView) findViewById(R.id.sleep_valueTextView);
        sleepPercentText = (TextView) this.findViewById(R.id.distance_percentTextView);
        stepsPercentText = (TextView) this.findViewById(R.id.steps_percenteTextView);
        caloriesPercentText = (TextView) this.findViewById(R.id.calorie_percentTextView);
        detailTable = findViewById(R.id.SportsRecordTable);
        chartLayout = findViewById(R.id.chartlayout);
        timelineContainer = findViewById(R.id.timeline_container);
        chartScrollView = this.findViewById(R.id.mScrollView);
        // 66 is View.FOCUS_RIGHT, so the chart is paged toward its right end.
        chartScrollView.pageScroll(66);


        // An extra named timeIndex selects a day. Without extras the window runs from today's
        // midnight to now.
        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null)) {
            int[] tempArray = this.getIntent().getExtras().getIntArray("timeIndex");
            LogUtil.logInfo(TAG, "timeIndex is %d-%d-%d", tempArray[0], tempArray[1], tempArray[2]);
            // The array holds year, a zero-based month and day; the month is incremented, so index
            // 0 is formatted as "01". The date is parsed in US format and converted to seconds.
            this.startTime = DateUtils.parseDate(String.format(Locale.US, "%d-%02d-%02d", tempArray[0], tempArray[1] + 1, tempArray[2]), new SimpleDateFormat("yyyy-MM-dd", Locale.US)).getTime() / 1000;
            this.startTime = DateUtils.getDayBeginSeconds(this.startTime);
            // The window ends at the last second of the day: 86400 - 1 seconds after its start.
            this.endTime = this.startTime + 86400L - 1;
        }
        else {
            this.endTime = DateUtils.getNowMillis() / 1000;
            this.startTime = DateUtils.getDayBeginSeconds(this.endTime);
        }

        // The first display uses local data only; downloads for this window start later in
        // onNetworkReady.
        updateSummary(startTime, endTime);
        applyDetailMode(showDetailed);

        // Previous day: both buttons are locked and the view is cleared, the window moves back
        // 86400 seconds, and each half is loaded locally or downloaded.
        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.logInfo(TAG, "isclickableYesterday first is " + prevClickable);
                if (prevClickable == true) {
                    prevClickable = false;
                    LogUtil.logInfo(TAG, "isclickableYesterday first2 is " + prevClickable);
                    prevDayButton.setEnabled(false);
                    nextClickable = false;
                    nextDayButton.setEnabled(false);
                    resetSummaryViews();
                    clearDetailRows();
                    // endTime is recomputed from the new start, so an earlier window that ended at
                    // "now" becomes a full day.
                    startTime = startTime - 86400;
                    endTime = startTime + 86399;
                    boolean hasDailyTotal = updateSummary(startTime, endTime);
                    // A download only starts when there is no local total. Otherwise a loaded
                    // message with arg1 0 is posted at once, so the totals count as finished
                    // without a redraw.
                    if (networkService != null && hasDailyTotal == false) {
                        LogUtil.logInfo(TAG, "isHaveDailyTotalLocal is " + hasDailyTotal);
                        networkService.doDayTotalDataDownload(startTime, ClingNetWorkService.mDayTotalType_DAY, requestListener);
                    }
                    else {
                        Message msgDailyTotal = messageHandler.obtainMessage();
                        msgDailyTotal.what = MSG_TOTAL_LOADED;
                        msgDailyTotal.arg1 = 0;
                        messageHandler.sendMessage(msgDailyTotal);
                    }
                    boolean hasDetailLocal;
                    // Detail follows the same rule, using whichever loader matches the current
                    // layout.
                    if (showDetailed) {
                        hasDetailLocal = loadRecordRows(startTime, endTime);
                    }
                    else {
                        hasDetailLocal = loadDetailRows(startTime, endTime);
                    }
                    // If networkService is null, both halves post their loaded messages, which
                    // re-enables the buttons.
                    if (networkService != null && hasDetailLocal == false) {
                        networkService.doSportsDatasBubbleDownload(startTime, endTime, requestListener);
                    }
                    else {
                        Message msgDailyDetail = messageHandler.obtainMessage();
                        msgDailyDetail.what = MSG_DETAIL_LOADED;
                        msgDailyDetail.arg1 = 0;
                        messageHandler.sendMessage(msgDailyDetail);
                    }
                }
            }
        });
        // Next day: the same lock and reset as the previous-day button, but the new window is
        // clamped so it never goes past now.
        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nextClickable == true) {
                    nextClickable = false;
                    nextDayButton.setEnabled(false);
                    prevClickable = false;
                    prevDayButton.setEnabled(false);
                    resetSummaryViews();
                    clearDetailRows();
                    // Only endTime is advanced here; the start is derived from it below.
                    endTime = endTime + 86400;
                    long nowTimeSec = DateUtils.getNowMillis() / 1000;
                    long todayStartTime = DateUtils.getDayBeginSeconds(nowTimeSec);
                    boolean hasDailyTotal;
                    // Example: when yesterday ends at todayStart - 1, adding 86400 gives
                    // todayStart + 86399, which is not before todayStart, so the window becomes
                    // today from midnight up to now.
                    if (endTime >= todayStartTime) {
                        startTime = todayStartTime;
                        endTime = nowTimeSec;
                        updateSummary(startTime, endTime);
                        if (showDetailed) {
                            loadRecordRows(startTime, endTime);
                        }
                        else {
                            loadDetailRows(startTime, endTime);
                        }
                        // For today both downloads start even when local data exists. The buttons
                        // then wait for both results or failures; with a null networkService no
                        // message is posted on this path.
                        if (networkService != null) {
                            networkService.doSportsDatasBubbleDownload(startTime, endTime, requestListener);
                            networkService.doDayTotalDataDownload(startTime, ClingNetWorkService.mDayTotalType_DAY, requestListener);
                        }
                    }
                    else {
                        // For an earlier day the start is the midnight of the advanced end and the
                        // end is recomputed as a full day; loading then follows the same rules as
                        // the previous-day button.
                        startTime = DateUtils.getDayBeginSeconds(endTime);
                        endTime = startTime + 86399;
                        hasDailyTotal = updateSummary(startTime, endTime);
                        if (networkService != null && hasDailyTotal == false) {
                            networkService.doDayTotalDataDownload(startTime, ClingNetWorkService.mDayTotalType_DAY, requestListener);
                        }
                        else {
                            Message msgDailyTotal = messageHandler.obtainMessage();
                            msgDailyTotal.what = MSG_TOTAL_LOADED;
                            msgDailyTotal.arg1 = 0;
                            messageHandler.sendMessage(msgDailyTotal);
                        }
                        boolean hasDetailLocal;
                        if (showDetailed) {
                            hasDetailLocal = loadRecordRows(startTime, endTime);
                        }
                        else {
                            hasDetailLocal = loadDetailRows(startTime, endTime);
                        }
                        if (networkService != null && hasDetailLocal == false) 
                        {
                            networkService.doSportsDatasBubbleDownload(startTime, endTime, requestListener);
                        }
                        else {
                            Message msgDailyDetail = messageHandler.obtainMessage();
                            msgDailyDetail.what = MSG_DETAIL_LOADED;
                            msgDailyDetail.arg1 = 0;
                            messageHandler.sendMessage(msgDailyDetail);
                        }
                    }
                }
            }
        });
        // Flips the layout and rebuilds from local data at once, without locking the day buttons.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetailed = !showDetailed;
                applyDetailMode(showDetailed);
            }
        });
    }
    
    /**
     * Uploads a screenshot of the timeline, or sends the text comment alone when there are no rows.
     */
    private void shareScreenshot() {
        lastTapSeconds = System.currentTimeMillis() / 1000;
        lastSaveSeconds = lastTapSeconds;
        // The table's child count decides between uploading a screenshot and sending text alone.
        int rowCount = detailTable.getChildCount();
        // 不包含任何运动记录，也没有文本评论
        if (rowCount <= 0 && commentText == null) {
            return;
        }
        // With rows, the timeline container is captured and saved as a PNG under a fixed cache
        // name, which overwrites the previous capture, and then decoded back from that file for
        // upload.
        if (rowCount > 0) {
            Bitmap capture = DisplayUtils.captureView(timelineContainer);
            ClingCommonUtil.saveBitmap(capture, Bitmap.CompressFormat.PNG, 90,
                    ImageLoader.getCachePath("Cling_TimeLineDailyReportActivity_Shoot.png"));
            String cachePath = ImageLoader.getCachePath("Cling_TimeLineDailyReportActivity_Shoot.png");
            File imageFile = new File(cachePath);
            Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            // If the saved file cannot be decoded, a toast is shown and nothing is sent.
            if (imageBitmap == null) {
                showToast(R.string.parse_error_image);
                return;
            }
            // The upload response comes back to onResponse's upload branch, which then sends the
            // comment with the returned image URL.
            ServerRequest uploadRequest = new ServerRequest(imageBitmap, 2, requestListener);
            try {
                networkService.addRequest(uploadRequest);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Without rows, the comment goes out with an empty image URL, and commentOnly records
            // that for the addbubble branch.
            commentOnly = true;
            sendComment("", commentText);
        }
    }

}
