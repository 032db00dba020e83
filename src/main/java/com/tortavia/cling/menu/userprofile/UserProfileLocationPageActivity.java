/*
 * Runs the location step of the user profile pages, where a country label and a city label each
 * open a shared list of up to 300 table rows. Tapping a label slides it left by a quarter of the
 * screen width, fills the rows from a string array and slides the list in from the right. Tapping
 * a row copies its text into the open label (for the city, also into the profile's location), then
 * slides the label back and the list out. Three clickable flags block taps while animations run,
 * and countryState and cityState record which list is open. TouchScrollListener and its handler
 * keep the list's scroll within a limit built from itemCount and rowHeight.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

public class UserProfileLocationPageActivity extends ClingNavigationActivity
{
    private TextView countryView = null;

    private TextView cityView = null;

    ScrollView scrollView = null;

    TableLayout tableLayout = null;

    /**
     * Number of row slots read from the table. TouchScrollListener divides the table height by the
     * same figure, 300, to get one row's height.
     */
    private static int maxRows = 300;

    /**
     * Filled in onCreate; slot i holds the table's child at index 2*i.
     */
    private TableRow[] rows = new TableRow[maxRows];

    private TextView homeButton = null;

    private TextView nextButton = null;

    /**
     * Length of the array last loaded into the list, written each time a list opens. It is static
     * and read by TouchScrollListener, which adds one row to it when computing the scroll limit.
     */
    static int itemCount;

    /**
     * Horizontal shift used by every label slide and every margin change after one.
     */
    private int slideDistance = 0;

    /**
     * Written by TouchScrollListener on each touch; it stays 0 until the list is first touched.
     */
    int rowHeight = 0;

    /**
     * Largest scroll offset the list may reach. It is static so ScrollCheckHandler can read it
     * through the class, and it is recomputed on each touch.
     */
    static int scrollScopeMax;

    /**
     * Each flag is cleared when a tap starts and set again in an animation's end callback, so a
     * tap made during a 500 ms slide only logs.
     */
    private boolean countryClickable = true;

    private boolean cityClickable = true;

    private boolean rowClickable = true;

    /**
     * 1 while the country list is open, 0 otherwise; cityState does the same for the city list. A
     * row tap writes into whichever label has state 1.
     */
    private int countryState = 0;

    private int cityState = 0;

    /**
     * Fetched once when the activity is built. Row taps in the city list change this object's
     * location field.
     */
    private UserProfile userProfile = DeviceState.getInstance().getHelper();

    @Override
    protected void setActivityContentLayout() {
        this.setContentView(R.layout.activity_user_profile_location_page);

    }

    @Override
    protected void handleBackKey()
    {
        // Stores the pending profile before the base class handles the back key.
        ClingSharedPreferenceUtil.getInstance().savePreWriteUserProfile();
        super.handleBackKey();
    }
    @Override
    protected void onIdle()
    {
        // Opens the profession page; the next button calls this method directly.
        openActivity(UserProfileProfessionPageActivity.class);
    }
    @Override
    protected void initNavBar()
    {
        this.navBar = (NavigationBarView) findViewById(R.id.user_profile_location_page_navbar);
    }

    @Override
    protected void onNetworkReady()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.needsNetwork = true;

        this.navBar.setNavTitle(R.string.nav_title_user_profile_location_page);

        homeButton = (TextView)findViewById(R.id.user_profile_home_button);
        nextButton = (TextView)findViewById(R.id.user_profile_next_button);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With wristOn false, home pops back to the profile main page by name. Otherwise
                // the flag is reset first, the main activity is opened and this page closes. Both
                // paths end with the slide-right page transition.
                if (DeviceState.getInstance().wristOn == false) {
                    ClingApp.getInstance().popto("UserProfileMainActivity");
                } else {
                    DeviceState.getInstance().wristOn = false;
                    ClingApp.getInstance().popto(ClingApp.STRING_NULL_ACTIVITY);
                    openActivity(MainCloudHealthActivity.class);
                    closeActivity();
                }
                UserProfileLocationPageActivity.this.pageAnimateToRight();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UserProfileLocationPageActivity.this.onIdle();
            }
        });

        //获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        String s1 = "ScreenWidth is " + screenWidth;
        LogUtil.logInfo("TestHeight", s1);

        // Example: a 1080 px wide screen gives 270 px.
        slideDistance = screenWidth / 4;

        countryView = (TextView)findViewById(R.id.user_profile_location_country_text);
        // The country label always starts with this fixed text; the city label starts with the
        // profile's saved location.
        countryView.setText("China");

        cityView = (TextView)findViewById(R.id.user_profile_location_city_text);
        cityView.setText(userProfile.location);

        scrollView = (ScrollView)findViewById(R.id.user_profile_location_scroll_view);

        tableLayout = (TableLayout)findViewById(R.id.user_profile_location_table_layout);

        // The two pixel animations move a label left or right by slideDistance. Of the two
        // parent-relative ones, moveCenterToIn brings the list in from one parent width to the
        // right, and moveInToCenter moves it out to one parent width to the right. Each object is
        // shared by every click handler below, so its duration and listener are set again before
        // each use.
        TranslateAnimation moveLeftToCenter = new TranslateAnimation(0.0f, -slideDistance, 0.0f, 0.0f);
        TranslateAnimation moveCenterToRight = new TranslateAnimation(0.0f, slideDistance, 0.0f, 0.0f);
        TranslateAnimation moveCenterToIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        TranslateAnimation moveInToCenter = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);

        // Rows are every other child of the table, at indices 0, 2, 4 … 598. The table needs at
        // least 599 children, because getChildAt returns null past the end and the listener call
        // would then fail.
        int rowN = 0;
        for(;rowN < maxRows; rowN++) {
            this.rows[rowN] = (TableRow)this.tableLayout.getChildAt((rowN * 2));
            final TableRow row = this.rows[rowN];
            this.rows[rowN].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // rowClickable becomes true only when a label's slide-left ends, so one of the
                    // two states is 1 whenever this branch runs.
                    if (rowClickable)
                    {
                        rowClickable = false;
                        countryClickable = false;
                        cityClickable = false;
                        String cliTag = "tag";
                        String ss;
                        TextView rowTextView = (TextView)row.getChildAt(0);

                        ss = "This Textview is " + rowTextView.isEnabled();
                        LogUtil.logInfo(cliTag, ss);

                        // Disabled rows, those past itemCount, hold empty text and change no
                        // label, but a tap on one still closes the list.
                        if (rowTextView.isEnabled()) {
                            String cityText = (String) rowTextView.getText();
                            if (countryState == 1) {
                                countryView.setText(cityText);
                            }
                            if (cityState == 1) {
                                // Only a city choice reaches the profile; a country choice changes
                                // just the label's text.
                                userProfile.location = cityText;
                                cityView.setText(cityText);
                            }
                        }
                        moveCenterToRight.setDuration(500);
                        moveCenterToRight.setRepeatCount(0);
                        moveCenterToRight.setRepeatMode(Animation.REVERSE);
                        if (countryState == 1) {
                            countryView.setAnimation(moveCenterToRight);
                        }
                        if (cityState == 1) {
                            cityView.setAnimation(moveCenterToRight);
                        }
                        // setAnimationListener replaces any listener an earlier close attached,
                        // since the same moveCenterToRight object is reused.
                        moveCenterToRight.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The translation only moves drawing, so the end callback shifts
                                // the label's left margin by slideDistance to fix it in place
                                // before clearAnimation. Example: a label at left 30 with
                                // slideDistance 270 gets margin 300, the spot it opened from.
                                if (countryState == 1) {
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(countryView.getLayoutParams());
                                    int left = countryView.getLeft();
                                    int top = countryView.getTop();
                                    layoutParams.setMargins(left + slideDistance, top, 0, 0);
                                    countryView.setLayoutParams(layoutParams);
                                    //setLayout后的刷新
                                    countryView.invalidate();
                                    countryView.clearAnimation();
                                    // Shows again the label that was hidden while this list was
                                    // open.
                                    cityView.setVisibility(View.VISIBLE);
                                    countryState = 0;
                                }
                                if (cityState == 1) {
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cityView.getLayoutParams());
                                    int left = cityView.getLeft();
                                    int top = cityView.getTop();
                                    layoutParams.setMargins(left + slideDistance, top, 0, 0);
                                    cityView.setLayoutParams(layoutParams);
                                    //setLayout后的刷新
                                    cityView.invalidate();
                                    cityView.clearAnimation();
                                    countryView.setVisibility(View.VISIBLE);
                                    cityState = 0;
                                }
                                // rowClickable stays false, so rows ignore taps until a label is
                                // opened again.
                                countryClickable = true;
                                cityClickable = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        if (countryState == 1) {
                            countryView.startAnimation(moveCenterToRight);
                        }
                        if (cityState == 1) {
                            cityView.startAnimation(moveCenterToRight);
                        }
                        moveInToCenter.setDuration(500);

                        moveInToCenter.setRepeatCount(0);
                        moveInToCenter.setRepeatMode(Animation.REVERSE);

                        scrollView.setAnimation(moveInToCenter);

                        scrollView.startAnimation(moveInToCenter);
                        // The offset is reset so the next list opens at the top.
                        scrollView.scrollTo(0, 0);
                        scrollView.setVisibility(View.INVISIBLE);

                        cliTag = "tag";
                        ss = "tag32";
                        LogUtil.logInfo(cliTag, ss);

                    }
                    else
                    {
                        String logString = "tag";
                        String s = "tag3 return";
                        LogUtil.logInfo(logString, s);
                    }
                }
            });
        }

        this.countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countryClickable)
                {
                    countryClickable = false;
                    cityClickable = false;
                    rowClickable = false;
                    if (countryState == 0) {
                        //读取数据
                        String[] countries = getResources().getStringArray(R.array.Country);
                        // The full array length is stored even when it exceeds 300, because the
                        // scroll limit uses it; only the first 300 entries get rows.
                        itemCount = countries.length;

                        String logString = "tag";
                        String s= "CountryCount is " + itemCount;
                        LogUtil.logInfo(logString, s);

                        for (int i = 0; i < maxRows; i++) {
                            TableRow row;
                            TextView textView;
                            row = (TableRow)tableLayout.getChildAt(i * 2);
                            textView = (TextView)row.getChildAt(0);
                            // Example: 34 countries fill rows 0–33 and enable them; rows 34–299
                            // are cleared and disabled.
                            if (i < itemCount) {
                                textView.setEnabled(true);
                                textView.setText(countries[i]);
                            }
                            else {
                                textView.setText("");
                                textView.setEnabled(false);
                            }
                        }

                        moveLeftToCenter.setDuration(500);
                        moveLeftToCenter.setRepeatCount(0);
                        moveLeftToCenter.setRepeatMode(Animation.REVERSE);

                        countryView.setAnimation(moveLeftToCenter);

                        moveLeftToCenter.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The city label is hidden as soon as the country slide begins,
                                // and shown again when the country list closes.
                                cityView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(countryView.getLayoutParams());
                                int left = countryView.getLeft();
                                int top = countryView.getTop();
                                // Subtracting slideDistance fixes the label at its slid position.
                                // Example: left 300 and slideDistance 270 give margin 30.
                                layoutParams.setMargins(left - slideDistance, top, 0, 0);
                                countryView.setLayoutParams(layoutParams);
                                //setLayout后的刷新
                                countryView.invalidate();
                                countryView.clearAnimation();

                                String cliTag = "tag";
                                String ss= "tag11";
                                LogUtil.logInfo(cliTag, ss);

                                // cityClickable stays false while the country list is open, so the
                                // city label cannot open a second list over it.
                                countryClickable = true;
                                rowClickable = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        countryView.startAnimation(moveLeftToCenter);

                        // The list is made visible before its slide-in, since every close path
                        // leaves it invisible.
                        scrollView.setVisibility(View.VISIBLE);

                        moveCenterToIn.setDuration(500);

                        moveCenterToIn.setRepeatCount(0);
                        moveCenterToIn.setRepeatMode(Animation.REVERSE);

                        scrollView.setAnimation(moveCenterToIn);

                        scrollView.startAnimation(moveCenterToIn);

                        // Set at once; the end callback is what re-enables the country label and
                        // the rows.
                        countryState = 1;

                        String cliTag = "tag";
                        String ss = "tag12";
                        LogUtil.logInfo(cliTag, ss);
                    }
                    else {

                        // A second tap on the open country label closes the list without a choice.
                        // It runs the same slide-back and slide-out as a row tap and likewise
                        // leaves rowClickable false.
                        moveCenterToRight.setDuration(500);
                        moveCenterToRight.setRepeatCount(0);
                        moveCenterToRight.setRepeatMode(Animation.REVERSE);

                        countryView.setAnimation(moveCenterToRight);

                        moveCenterToRight.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(countryView.getLayoutParams());
                                int left = countryView.getLeft();
                                int top = countryView.getTop();
                                layoutParams.setMargins(left + slideDistance, top, 0, 0);
                                countryView.setLayoutParams(layoutParams);
                                //setLayout后的刷新
                                countryView.invalidate();
                                countryView.clearAnimation();

                                String cliTag = "tag";
                                String ss= "tag21";
                                LogUtil.logInfo(cliTag, ss);

                                cityView.setVisibility(View.VISIBLE);
                                // Re-enables both labels; rows stay blocked.
                                countryClickable = true;
                                cityClickable = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        countryView.startAnimation(moveCenterToRight);

                        moveInToCenter.setDuration(500);
                        moveInToCenter.setRepeatCount(0);
                        moveInToCenter.setRepeatMode(Animation.REVERSE);
                        scrollView.setAnimation(moveInToCenter);
                        scrollView.startAnimation(moveInToCenter);

                        // The offset is reset so the next list opens at the top.
                        scrollView.scrollTo(0, 0);
                        scrollView.setVisibility(View.INVISIBLE);

                        countryState = 0;

                        String cliTag = "tag";
                        String ss= "tag22";
                        LogUtil.logInfo(cliTag, ss);
                    }
                }
                else
                {
                    // Taps while locked only log the state they arrived in.
                    if (countryState == 0)
                    {
                        String cliTag = "tag";
                        String ss= "tag1 return";
                        LogUtil.logInfo(cliTag, ss);
                    }
                    else
                    {
                        String cliTag = "tag";
                        String ss= "tag2 return";
                        LogUtil.logInfo(cliTag, ss);
                    }
                }
            }
        });

        // Mirrors the country label: it loads the province array instead, and hides the country
        // label while its own list is open.
        this.cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityClickable)
                {
                    countryClickable = false;
                    cityClickable = false;
                    rowClickable = false;
                    if (cityState == 0) {
                        //读取数据
                        String[] provinces = getResources().getStringArray(R.array.Provinces_of_China);
                        // The province count becomes itemCount, which drives the scroll limit the
                        // same way the country count does.
                        itemCount = provinces.length;

                        String logString = "tag";
                        String s= "CityCount is " + itemCount;
                        LogUtil.logInfo(logString, s);

                        for (int i = 0; i < maxRows; i++) {
                            TableRow row;
                            TextView textView;
                            row = (TableRow)tableLayout.getChildAt(i * 2);
                            textView = (TextView)row.getChildAt(0);
                            if (i < itemCount) {
                                textView.setEnabled(true);
                                textView.setText(provinces[i]);
                            }
                            else {
                                textView.setText("");
                                textView.setEnabled(false);
                            }
                        }

                        moveLeftToCenter.setDuration(500);
                        moveLeftToCenter.setRepeatCount(0);
                        moveLeftToCenter.setRepeatMode(Animation.REVERSE);

                        cityView.setAnimation(moveLeftToCenter);

                        moveLeftToCenter.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                countryView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cityView.getLayoutParams());
                                int left = cityView.getLeft();
                                int top = cityView.getTop();
                                // Same margin fix as the country label. Example: left 300 minus
                                // 270 gives 30.
                                layoutParams.setMargins(left - slideDistance, top, 0, 0);
                                cityView.setLayoutParams(layoutParams);
                                //setLayout后的刷新
                                cityView.invalidate();
                                cityView.clearAnimation();

                                String cliTag = "tag";
                                String ss= "tag41";
                                LogUtil.logInfo(cliTag, ss);

                                // countryClickable stays false, so the country label cannot open
                                // over the city list.
                                cityClickable = true;
                                rowClickable = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        cityView.startAnimation(moveLeftToCenter);

                        scrollView.setVisibility(View.VISIBLE);

                        moveCenterToIn.setDuration(500);
                        moveCenterToIn.setRepeatCount(0);
                        moveCenterToIn.setRepeatMode(Animation.REVERSE);
                        scrollView.setAnimation(moveCenterToIn);
                        scrollView.startAnimation(moveCenterToIn);

                        cityState = 1;

                        String cliTag = "tag";
                        String ss= "tag42";
                        LogUtil.logInfo(cliTag, ss);
                    }
                    else {

                        // A second tap on the open city label closes the list without a choice.
                        // rowClickable is left false.
                        moveCenterToRight.setDuration(500);
                        moveCenterToRight.setRepeatCount(0);
                        moveCenterToRight.setRepeatMode(Animation.REVERSE);
                        cityView.setAnimation(moveCenterToRight);

                        moveCenterToRight.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cityView.getLayoutParams());
                                int left = cityView.getLeft();
                                int top = cityView.getTop();
                                layoutParams.setMargins(left + slideDistance, top, 0, 0);
                                cityView.setLayoutParams(layoutParams);
                                //setLayout后的刷新
                                cityView.invalidate();
                                cityView.clearAnimation();

                                String cliTag = "tag";
                                String ss= "tag51";
                                LogUtil.logInfo(cliTag, ss);

                                countryView.setVisibility(View.VISIBLE);

                                countryClickable = true;
                                cityClickable = true;

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        cityView.startAnimation(moveCenterToRight);

                        moveInToCenter.setDuration(500);
                        moveInToCenter.setRepeatCount(0);
                        moveInToCenter.setRepeatMode(Animation.REVERSE);
                        scrollView.setAnimation(moveInToCenter);
                        scrollView.startAnimation(moveInToCenter);

                        // Here the list is hidden before its scroll is reset; the country close
                        // does these two steps in the other order.
                        scrollView.setVisibility(View.INVISIBLE);

                        scrollView.scrollTo(0, 0);

                        cityState = 0;

                        String cliTag = "tag";
                        String ss= "tag52";
                        LogUtil.logInfo(cliTag, ss);
                    }
                }
                else
                {
                    if (cityState == 0)
                    {
                        String cliTag = "tag";
                        String ss= "tag4 return";
                        LogUtil.logInfo(cliTag, ss);
                    }
                    else
                    {
                        String cliTag = "tag";
                        String ss= "tag5 return";
                        LogUtil.logInfo(cliTag, ss);
                    }
                }


            }
        });

        // The listener writes rowHeight and scrollScopeMax into this activity on every touch, and
        // uses them to clamp the list.
        scrollView.setOnTouchListener(new TouchScrollListener(this));


    }
}
