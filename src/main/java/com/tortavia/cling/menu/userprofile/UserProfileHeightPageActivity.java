/*
 * Lets the user pick a height in centimetres by scrolling a ruler, showing the value in a label
 * and writing it into the shared profile object. onCreate looks up the views, then init measures
 * the ruler and scrolls to the stored height, after which HeightTouchListener and ScrollHandler
 * take over using pixelsPerCm and userData. Tapping the label alternates between showing the ruler
 * and sliding it off to the right while the label moves to the screen centre. The done and next
 * buttons navigate away.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model2.UserProfile;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

public class UserProfileHeightPageActivity extends ClingNavigationActivity {
    ScrollView scrollView = null;
    TextView heightText = null;
    ImageView bottomImage = null;
    private ImageView middleImage = null;
    RelativeLayout metricLayout = null;
    private TextView doneButton = null;
    private TextView nextButton = null;
    /**
     * Holds 0 while the ruler is shown and 1 after a label tap has slid it away; it is flipped as
     * soon as each animation starts.
     */
    private int expandedState = 0;
    /**
     * Set when a label tap starts the label animation and cleared in that animation's
     * onAnimationEnd, so taps during the 600 ms slide are ignored.
     */
    private boolean animating = false;
    /**
     * Horizontal shift in pixels, worked out on expand and applied negated on collapse so the
     * label returns to its starting place.
     */
    private int slideOffset = 0;
    /**
     * Set by init, refreshed by HeightTouchListener on each touch, and used to turn scroll offsets
     * into centimetres.
     */
    float pixelsPerCm = 0.0F;
    /**
     * Kept as a field so the Runnable posted by init can read it.
     */
    private int scrollTarget = 0;
    /**
     * Its height seeds init, and HeightTouchListener.updateHeight writes the chosen height back
     * into it.
     */
    UserProfile userData = DeviceState.getInstance().getSharedHelper();

    @Override
    protected void handleBackKey() {
        ClingSharedPreferenceUtil.getInstance().savePreWriteUserProfile();
        super.handleBackKey();
    }

    @Override
    protected void onIdle() {
        // The next button calls this too, so both lead to the weight page.
        openActivity(UserProfileWeightPageActivity.class);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) this.findViewById(2131299380); //R.id.navigate_bar
    }

    public void init(float defaultHeight) {
        // No layout pass has run yet during onCreate, so getHeight would still be 0; measuring
        // with unspecified specs gives the ruler's natural height instead.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.metricLayout.measure(w, h);
        // For example, a measured height of 400 px gives 40 px per cm, and a stored height of
        // 170.5 then gives scrollTarget 6820 and the label 170cm.
        this.pixelsPerCm = metricLayout.getMeasuredHeight() / 10.0F;

        this.scrollTarget = ((int) (defaultHeight * pixelsPerCm));
        // Posted so the scroll runs after the first layout. Before that, ScrollView clamps
        // scrollTo to a child height of zero.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollTarget);
                heightText.setText(((int) defaultHeight) + "cm");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsNetwork = true;
        navBar.setNavTitle(2131823405); //R.string.user_profile_navbar_title_name
        this.heightText = ((TextView) this.findViewById(2131301025)); //R.id.userprofile_type_unit_tv
        this.scrollView = ((ScrollView) this.findViewById(2131300617)); //R.id.userprofile_metric_scrollview
        this.middleImage = ((ImageView) this.findViewById(2131296895)); //R.id.userprofile_height_middle_bar
        this.bottomImage = ((ImageView) this.findViewById(2131297286)); //R.id.userprofile_metric_leftbar
        this.metricLayout = ((RelativeLayout) this.findViewById(2131298960)); //R.id.userprofile_metric_layout
        // Must follow the lookups above, since init uses metricLayout, scrollView and heightText.
        init(this.userData.height);

        this.doneButton = ((TextView) findViewById(2131301065)); //R.id.userprofile_weight_done_tv
        this.nextButton = ((TextView) findViewById(2131301064)); //R.id.userprofile_weight_next_tv
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When wristOn is set, the flag is cleared and the app goes to a fresh
                // MainCloudHealthActivity; otherwise it pops back to UserProfileMainActivity.
                // Either way the slide-right transition follows.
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
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIdle();
            }
        });
        this.scrollView.setOnTouchListener(new HeightTouchListener(this));
        this.heightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!animating) {
                    LogUtil.logInfo("TestHeight", "clickflag is " + animating);
                    animating = true;
                    LogUtil.logInfo("TestHeight", "clickflag_d is " + animating);
                    if (expandedState == 0) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int screenWidth = displayMetrics.widthPixels;
                        int left = heightText.getLeft();
                        int right = heightText.getRight();
                        int width = heightText.getWidth();
                        // Distance from the label's centre (right - width/2) to the screen centre.
                        // For example, a 1080 px screen with right 900 and width 200 gives 540 -
                        // 900 + 100 = -260, a move of 260 px to the left.
                        slideOffset = (screenWidth / 2 - right + width / 2);
                        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, slideOffset, 0.0F, 0.0F);
                        // Moves by one parent width to the right, taking the ruler parts off
                        // screen. One animation object drives all three parts, so they move
                        // together.
                        TranslateAnimation translateAnimation1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
                        translateAnimation.setDuration(600L);
                        translateAnimation.setRepeatMode(Animation.REVERSE);
                        translateAnimation.setRepeatCount(0);
                        heightText.setAnimation(translateAnimation);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The constructor receives a plain ViewGroup.LayoutParams, so it
                                // copies only width and height; the label's place then comes
                                // solely from the margins set below.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        heightText.getLayoutParams());
                                int top = heightText.getTop();
                                // A TranslateAnimation only shifts the drawing, so the move is
                                // made real by shifting the left margin by slideOffset and keeping
                                // the current top.
                                layoutParams.setMargins(heightText.getLeft() + slideOffset, top, 0, 0);
                                heightText.setLayoutParams(layoutParams);
                                heightText.invalidate();
                                heightText.clearAnimation();
                                // Re-enables taps after the 600 ms label slide, even if the 1000
                                // ms ruler slide is still running.
                                animating = false;
                                int left = heightText.getLeft();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        heightText.startAnimation(translateAnimation);
                        translateAnimation1.setDuration(1000L);
                        translateAnimation1.setRepeatCount(0);
                        translateAnimation1.setRepeatMode(Animation.REVERSE);
                        scrollView.setAnimation(translateAnimation1);
                        scrollView.startAnimation(translateAnimation1);
                        // Hidden at once, but a parent still draws a child whose animation is
                        // running, so the parts visibly slide out before disappearing.
                        scrollView.setVisibility(View.INVISIBLE);
                        middleImage.setAnimation(translateAnimation1);
                        middleImage.startAnimation(translateAnimation1);
                        middleImage.setVisibility(View.INVISIBLE);
                        bottomImage.setAnimation(translateAnimation1);
                        bottomImage.startAnimation(translateAnimation1);
                        bottomImage.setVisibility(View.INVISIBLE);
                        expandedState = 1;
                    } else {
                        // Collapse reverses the label shift with the slideOffset saved on expand,
                        // and slides the ruler parts back in from the right over 800 ms.
                        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0 - slideOffset, 0.0F, 0.0F);
                        TranslateAnimation translateAnimation1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
                        translateAnimation.setDuration(600L);
                        translateAnimation.setRepeatMode(Animation.REVERSE);
                        translateAnimation.setRepeatCount(0);
                        heightText.setAnimation(translateAnimation);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        heightText.getLayoutParams());
                                int top = heightText.getTop();
                                layoutParams.setMargins(heightText.getLeft() - slideOffset, top, 0, 0);
                                heightText.setLayoutParams(layoutParams);
                                heightText.invalidate();
                                heightText.clearAnimation();
                                animating = false;
                                int left = heightText.getLeft();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        heightText.startAnimation(translateAnimation);
                        translateAnimation1.setDuration(800L);
                        translateAnimation1.setRepeatCount(0);
                        translateAnimation1.setRepeatMode(Animation.REVERSE);
                        scrollView.setAnimation(translateAnimation1);
                        scrollView.startAnimation(translateAnimation1);
                        // Made visible at the start so the slide-in can be seen.
                        scrollView.setVisibility(View.VISIBLE);
                        middleImage.setAnimation(translateAnimation1);
                        middleImage.startAnimation(translateAnimation1);
                        middleImage.setVisibility(View.VISIBLE);
                        bottomImage.setAnimation(translateAnimation1);
                        bottomImage.startAnimation(translateAnimation1);
                        bottomImage.setVisibility(View.VISIBLE);
                        expandedState = 0;
                    }
                } else {
                    // Taps during the label animation only log and change nothing.
                    LogUtil.logInfo("TestHeight", "clickflag is " + animating);
                }
            }
        });
    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void setActivityContentLayout() {
        // Every ID looked up in onCreate and initNavBar must exist in this layout, or findViewById
        // returns null.
        setContentView(2131492973);
    } //R.layout.activity_userprofile_mainpage
}
