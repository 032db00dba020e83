/*
 * Birthday screen with three horizontal pickers for year, month and day, each a scroll view over a
 * row of items that onCreate sets to half the screen width. onCreate calls init with a default
 * date to set the leap-year flag, hide missing days and position each picker, then attaches one
 * touch listener per picker. Those listeners and their handlers write back the selected date,
 * leapYear and the three scrolling flags held here. Row index maps to value as year = 1899 +
 * index, month = index and day = index. Leaving by back key or next button turns the three fields
 * into a yyyy-MM-dd string in the user profile.
 */
package com.tortavia.cling.menu.userprofile;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.model2.UserProfile;

public class UserProfileBirthdayPageActivity extends ClingNavigationActivity {
    String TAG = "UserProfileBirthdayPageActivity";
    HorizontalScrollView yearScroll = null;
    HorizontalScrollView monthScroll = null;
    HorizontalScrollView dayScroll = null;
    private TextView backButton = null;
    private TextView nextButton = null;
    /**
     * Width in pixels of every picker row; every offset and index calculation in the pickers
     * multiplies or divides by it.
     */
    int itemWidth;
    LinearLayout yearItems = null;
    LinearLayout monthItems = null;
    LinearLayout dayItems = null;
    /**
     * Set by a picker's listener when it is touched and cleared by its handler after the snap; the
     * other two listeners refuse touches while it is true.
     */
    boolean yearScrolling = false;
    boolean monthScrolling = false;
    boolean dayScrolling = false;
    /**
     * Recomputed on each touch by the matching listener, which is also the only reader.
     */
    boolean yearTouchEnabled = true;
    boolean monthTouchEnabled = true;
    boolean dayTouchEnabled = true;
    private Calendar calendar = null;
    /**
     * Selected date: birthdayMonth runs 1 to 12, and birthdayDay is kept within the month's length
     * by the pickers.
     */
    int birthdayYear = 0;
    int birthdayMonth = 0;
    int birthdayDay = 0;
    /**
     * True when birthdayYear is a leap year; set by init and YearScrollHandler and read by the
     * month and day handlers.
     */
    boolean leapYear = false;
    /**
     * Profile whose birthday field is written on back key and next.
     */
    private UserProfile userProfile = DeviceState.getInstance().getHelper();

    /**
     * Writes the chosen date before navigating back, then saves the profile. calendar is null
     * until init runs, which onCreate does.
     */
    @Override
    protected void handleBackKey() {

        // birthdayMonth is 1-based, Calendar months are 0-based
        calendar.set(birthdayYear, birthdayMonth - 1, birthdayDay);

        // Calendar is lenient by default, so a day past the month's end would roll into the next
        // month; the pickers clamp birthdayDay to keep the date as shown.
        Date date = calendar.getTime();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        LogUtil.logInfo("tag1", "time is " + df.format(date));
        userProfile.birthday = df.format(date);
        ClingSharedPreferenceUtil.getInstance().savePreWriteUserProfile();

        super.handleBackKey();
    }

    /**
     * Runs from the next button. It writes the same yyyy-MM-dd birthday as handleBackKey but
     * without calling savePreWriteUserProfile, then opens the height page.
     */
    @Override
    protected void onIdle() {
        LogUtil.logInfo("tag1", "UserBirthdayYear is " + birthdayYear);
        LogUtil.logInfo("tag1", "UserBirthdayMonth is " + birthdayMonth);
        LogUtil.logInfo("tag1", "UserBirthdayDay is " + birthdayDay);

        // birthdayMonth is 1-based, Calendar months are 0-based
        calendar.set(birthdayYear, birthdayMonth - 1, birthdayDay);

        Date date = calendar.getTime();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        LogUtil.logInfo("tag1", "time is " + df.format(date));
        userProfile.birthday = df.format(date);
        openActivity(UserProfileHeightPageActivity.class);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.userbirthdaypage_navbar);
    }

    @Override
    protected void onNetworkReady() {
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_userbirthdaypage);
    }

    /**
     * Parses strDate as yyyy-MM-dd into a new calendar; a null or unparsable string leaves the
     * current date. It then derives the date fields and leap flag, hides day rows the month lacks,
     * and schedules each picker's initial position.
     */
    public void init(String strDate) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        calendar = Calendar.getInstance();

        try {
            LogUtil.logInfo(TAG, "Birthday is " + strDate);
            if (strDate != null) {
                // Parsing ignores digit counts here, so "1970-1-1" reads as 1 January 1970.
                calendar.setTime(df.parse(strDate));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        birthdayYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to match the month picker's rows 1 to 12.
        birthdayMonth = calendar.get(Calendar.MONTH) + 1;
        birthdayDay = calendar.get(Calendar.DAY_OF_MONTH);

        LogUtil.logInfo(TAG, "UserBirthdayYear is " + birthdayYear);
        LogUtil.logInfo(TAG, "UserBirthdayMonth is " + birthdayMonth);
        LogUtil.logInfo(TAG, "UserBirthdayDay is " + birthdayDay);

        // March 1st is day 61 only in a leap year
        Calendar firstOfMarch = Calendar.getInstance();
        firstOfMarch.set(birthdayYear, 2, 1);
        int daycount = firstOfMarch.get(Calendar.DAY_OF_YEAR);

        // A common year gives 60, that is 31 + 28 + 1.
        if (daycount == 61) {
            leapYear = true;
        } else {
            leapYear = false;
        }

        if (birthdayMonth == 4 || birthdayMonth == 6 || birthdayMonth == 9 || birthdayMonth == 11) {
            ((RelativeLayout) findViewById(R.id.RelativeLayout31texelement)).setVisibility(View.INVISIBLE);
            LogUtil.logInfo(TAG, "daycount30");
        } else if (birthdayMonth == 2 && leapYear) {
            ((RelativeLayout) findViewById(R.id.RelativeLayout31texelement)).setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.RelativeLayout30texelement)).setVisibility(View.INVISIBLE);
            LogUtil.logInfo(TAG, "daycount29");
        } else if (birthdayMonth == 2 && !leapYear) {
            ((RelativeLayout) findViewById(R.id.RelativeLayout31texelement)).setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.RelativeLayout30texelement)).setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.RelativeLayout29texelement)).setVisibility(View.INVISIBLE);
            LogUtil.logInfo(TAG, "daycount28");
        }

        // Posted to run later on the UI thread instead of inside onCreate; scrollTo is limited to
        // the content width the view has laid out.
        yearScroll.post(new Runnable() {
            @Override
            public void run() {
                // The year row index is year - 1899. For 1970 the index is 71, and 71 * itemWidth
                // - itemWidth / 2 maps back to row 71 on the next line.
                int scrollX = (birthdayYear - 1899) * itemWidth - itemWidth / 2;
                yearScroll.scrollTo(scrollX, 0);

                int unitNum = (scrollX + itemWidth / 2) / itemWidth;
                TextView unitText = (TextView) ((RelativeLayout) yearItems.getChildAt(unitNum)).getChildAt(0);
                unitText.setTextColor(UserProfileBirthdayPageActivity.this.getResources().getColor(R.color.light_red));
                unitText.setTextSize(20.0f);
            }
        });

        monthScroll.post(new Runnable() {
            @Override
            public void run() {
                // Month m sits in row m, so January is at itemWidth / 2.
                int scrollX = birthdayMonth * itemWidth - itemWidth / 2;
                monthScroll.scrollTo(scrollX, 0);

                int unitNum = (scrollX + itemWidth / 2) / itemWidth;
                TextView unitText = (TextView) ((RelativeLayout) monthItems.getChildAt(unitNum)).getChildAt(0);
                unitText.setTextColor(UserProfileBirthdayPageActivity.this.getResources().getColor(R.color.light_red));
                unitText.setTextSize(20.0f);
            }
        });

        dayScroll.post(new Runnable() {
            @Override
            public void run() {
                // Day d sits in row d, the same mapping DayScrollHandler uses to set birthdayDay.
                int scrollX = birthdayDay * itemWidth - itemWidth / 2;
                dayScroll.scrollTo(scrollX, 0);

                int unitNum = (scrollX + itemWidth / 2) / itemWidth;
                TextView unitText = (TextView) ((RelativeLayout) dayItems.getChildAt(unitNum)).getChildAt(0);
                unitText.setTextColor(UserProfileBirthdayPageActivity.this.getResources().getColor(R.color.light_red));
                unitText.setTextSize(20.0f);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        needsNetwork = true;
        navBar.setNavTitle(R.string.user_birthday);

        backButton = (TextView) findViewById(R.id.label_backbtn);
        nextButton = (TextView) findViewById(R.id.label_nextbtn);

        // With the wristOn flag set, the flag is cleared, MainCloudHealthActivity is opened and
        // this screen closed; otherwise the stack pops to UserProfileMainActivity. Unlike the back
        // key, this path does not write the birthday.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceState.getInstance().wristOn) {
                    DeviceState.getInstance().wristOn = false;
                    ClingApp.getInstance().popto(ClingApp.STRING_NULL_ACTIVITY);
                    openActivity(MainCloudHealthActivity.class);
                    closeActivity();
                } else {
                    ClingApp.getInstance().popto("UserProfileMainActivity");
                }

                pageAnimateToRight();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIdle();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Row width is half the screen width; the offset and index formulas used by every picker
        // build on it.
        itemWidth = dm.widthPixels / 2;

        yearScroll = (HorizontalScrollView) findViewById(R.id.scrollView1);
        monthScroll = (HorizontalScrollView) findViewById(R.id.scrollView2);
        dayScroll = (HorizontalScrollView) findViewById(R.id.scrollView3);

        yearItems = (LinearLayout) findViewById(R.id.yearinnerlayout);
        monthItems = (LinearLayout) findViewById(R.id.monthinnerlayout);
        dayItems = (LinearLayout) findViewById(R.id.daysinnerlayout);

        int descendantCount1 = yearItems.getChildCount();
        int descendantCount2 = monthItems.getChildCount();
        int descendantCount3 = dayItems.getChildCount();

        LinearLayout.LayoutParams params;

        // Every row of the three pickers gets this width, with one params object per picker.
        params = new LinearLayout.LayoutParams(itemWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = descendantCount1; i > 0; --i) {
            RelativeLayout layout = (RelativeLayout) yearItems.getChildAt(i - 1);
            layout.setLayoutParams(params);
        }

        params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = descendantCount2; i > 0; --i) {
            RelativeLayout layout = (RelativeLayout) monthItems.getChildAt(i - 1);
            layout.setLayoutParams(params);
        }

        params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = descendantCount3; i > 0; --i) {
            RelativeLayout layout = (RelativeLayout) dayItems.getChildAt(i - 1);
            layout.setLayoutParams(params);
        }

        // Starts the pickers on 1 January 1970. This must follow the assignments above, since init
        // uses itemWidth, the scroll views and the item layouts.
        init("1970-1-1");

        // Each listener creates its own scroll handler; all three read and write this activity's
        // fields.
        yearScroll.setOnTouchListener(new YearTouchListener(this));
        monthScroll.setOnTouchListener(new MonthTouchListener(this));
        dayScroll.setOnTouchListener(new DayTouchListener(this));
    }

    /**
     * When the start or end point of a fling lies vertically within a picker's top and bottom,
     * false is returned and super.onFling is skipped; other flings go to the superclass.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is used as the status bar height and subtracted from each
        // event's raw Y before comparing with getTop and getBottom.
        int statusBarHeight = rect.top;

        float topX = 0.0f;
        float bottomY = 0.0f;

        // Flings that start or end on one of the pickers belong to the picker
        topX = yearScroll.getTop();
        bottomY = yearScroll.getBottom();
        if ((e1.getRawY() - statusBarHeight >= topX && e1.getRawY() - statusBarHeight <= bottomY) || (e2.getRawY() - statusBarHeight >= topX && e2.getRawY() - statusBarHeight <= bottomY)) {
            return false;
        }

        topX = monthScroll.getTop();
        bottomY = monthScroll.getBottom();
        if ((e1.getRawY() - statusBarHeight >= topX && e1.getRawY() - statusBarHeight <= bottomY) || (e2.getRawY() - statusBarHeight >= topX && e2.getRawY() - statusBarHeight <= bottomY)) {
            return false;
        }

        topX = dayScroll.getTop();
        bottomY = dayScroll.getBottom();
        if ((e1.getRawY() - statusBarHeight >= topX && e1.getRawY() - statusBarHeight <= bottomY) || (e2.getRawY() - statusBarHeight >= topX && e2.getRawY() - statusBarHeight <= bottomY)) {
            return false;
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
