/*
 * Lets the user pick a weight on a vertical scale, where one kilogram is a tenth of the scale
 * layout's height. init measures that layout, derives unitHeight and scrolls to the stored weight.
 * ScrollTouchListener reads and overwrites unitHeight and writes the chosen weight back into
 * profile. Tapping the weight label toggles between two states. In one, the label is moved to the
 * horizontal screen center while the scale and its two icons slide out to the right and are
 * hidden. In the other, both moves are reversed. animating and labelAnimState keep each tap's
 * animation and its position fix-up in order.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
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
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

public class UserProfileWeightPageActivity extends ClingNavigationActivity {

	ScrollView weightScroll = null;
	TextView weightText = null;
	private ImageView weightIconBottom = null;
	private ImageView weightIconTop = null;
	RelativeLayout contentLayout = null;
	private TextView confirmButton = null;
	private TextView backButton = null;
	/**
	 * 0 means the scale is shown and the label sits at its own spot; 1 means the scale is hidden
	 * and the label is shifted by moveDistance.
	 */
	private int labelAnimState = 0;
	/**
	 * Set when a toggle starts and cleared in onAnimationEnd, so taps made during the label
	 * animation are ignored.
	 */
	private boolean animating = false;

	/**
	 * Kept from the forward toggle so the reverse toggle moves the label back by exactly the same
	 * amount.
	 */
	private int moveDistance = 0;
	/**
	 * Pixels per kilogram; this is shared with ScrollTouchListener.
	 */
	float unitHeight = 0;
	private int scrollDistance = 0;
	/**
	 * Read once when the activity object is built; the scale starts from its weight and the touch
	 * listener writes back into it.
	 */
	UserProfile profile = DeviceState.getInstance().getHelper();

	@Override
	protected void handleBackKey() {
		// Saves the pending profile before the parent handles the key.
		ClingSharedPreferenceUtil.getInstance().savePreWriteUserProfile();
		super.handleBackKey();
	}

	@Override
	protected void onIdle() {
		// The back button also calls this, so both paths open the location page.
		openActivity(UserProfileLocationPageActivity.class);
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.nav);
	}

	@Override
	protected void onNetworkReady() {
	}

	public void init(final float weight) {
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		LogUtil.logInfo("MinMetric", "Measure is " + measureSpec);

		// An UNSPECIFIED spec with size 0 lets the layout report its natural height even before
		// the first layout pass.
		contentLayout.measure(measureSpec, measureSpec);
		// one kilogram spans a tenth of the scale layout's height
		unitHeight = contentLayout.getMeasuredHeight() / 10.0f;
		LogUtil.logInfo("MinMetric", "MinMetric is " + unitHeight);
		LogUtil.logInfo("MinMetric", "Weight is " + weight);

		// For example, a measured height of 1000 gives a unitHeight of 100, so a weight of 65.5
		// scrolls to 6550 and the label reads 65kg.
		scrollDistance = (int) (unitHeight * weight);

		LogUtil.logInfo("MinMetric", "ScrollDistance is " + scrollDistance);
		// The scroll and label update are posted to run on a later UI-thread pass, after onCreate
		// has returned, instead of inside it.
		weightScroll.post(new Runnable() {
			@Override
			public void run() {
				weightScroll.scrollTo(0, scrollDistance);
				weightText.setText((int) weight + "kg");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needsNetwork = true;
		navBar.setNavTitle(R.string.menu_userprofile_title);
		weightText = (TextView) findViewById(R.id.Weight_Text);
		weightScroll = (ScrollView) findViewById(R.id.Weight_Scroll);
		weightIconTop = (ImageView) findViewById(R.id.Weight_Button_Decr);
		weightIconBottom = (ImageView) findViewById(R.id.Weight_Button_Incr);
		contentLayout = (RelativeLayout) findViewById(R.id.Weight_Relative);
		// init uses the scale, label and layout found just above, so it must stay after those
		// lookups.
		init(profile.weight);
		confirmButton = (TextView) findViewById(R.id.Weight_Confirm_Button);
		backButton = (TextView) findViewById(R.id.Weight_Back_Button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When wristOn is set, the flag is cleared, the stack is popped, the main activity
				// is opened and this page closes; otherwise the stack is popped back to the
				// profile menu.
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
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onIdle();
			}
		});

		weightScroll.setOnTouchListener(new ScrollTouchListener(this));
		// toggles between the centered weight label and the scrollable scale
		weightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The guard stops a second toggle from starting while the label is still moving.
				if (animating == false) {
					LogUtil.logInfo("TestWeight", "clickflag is " + animating);
					animating = true;
					LogUtil.logInfo("TestWeight", "clickflag_d is " + animating);

					if (labelAnimState == 0) {
						LogUtil.logInfo("TestWeight", "clickable is " + weightText.isClickable());
						LogUtil.logInfo("TestWeight", "LabelAnimation is " + labelAnimState);
						DisplayMetrics dm = new DisplayMetrics();
						UserProfileWeightPageActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
						int screenwidth = dm.widthPixels;
						LogUtil.logInfo("TestWeight", "ScreenWidth is " + screenwidth);

						LogUtil.logInfo("TestWeight", "TextviewLeft is " + weightText.getLeft());
						int textRight = weightText.getRight();
						LogUtil.logInfo("TestWeight", "TextviewRight is " + textRight);
						int textWidth = weightText.getWidth();
						LogUtil.logInfo("TestWeight", "TextviewWidth is " + textWidth);
						// Puts the label's center at the screen's center; for example, a screen
						// 1080 wide with a label whose right edge is 400 and width 200 gives 540 −
						// 400 + 100 = 240.
						moveDistance = screenwidth / 2 - textRight + textWidth / 2;
						LogUtil.logInfo("TestWeight", "MoveDistance is " + moveDistance);

						TranslateAnimation labelAnim = new TranslateAnimation(
								Animation.ABSOLUTE,
								0.0f,
								Animation.ABSOLUTE,
								moveDistance,
								Animation.ABSOLUTE,
								0.0f,
								Animation.ABSOLUTE,
								0.0f
						);
						// Slides by one full parent width to the right, carrying the scale off
						// screen.
						TranslateAnimation slideAnim = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT,
								0.0f,
								Animation.RELATIVE_TO_PARENT,
								1.0f,
								Animation.RELATIVE_TO_PARENT,
								0.0f,
								Animation.RELATIVE_TO_PARENT,
								0.0f
						);

						labelAnim.setDuration(600);
						// With a repeat count of 0 the animation plays once.
						labelAnim.setRepeatMode(Animation.REVERSE);
						labelAnim.setRepeatCount(0);
						weightText.setAnimation(labelAnim);
						labelAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The translation only moves the drawing, so the end handler pins
								// the label at its moved spot with margins. It builds new params
								// from the old width and height, adds moveDistance to the left
								// margin and clears the animation so the offset isn't applied
								// twice.
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(weightText.getLayoutParams());
								int weightTextTop = weightText.getTop();
								int weightTextLeft = weightText.getLeft();
								LogUtil.logInfo("TestWeight", "Left first is " + weightTextLeft);
								params.setMargins(weightTextLeft + moveDistance, weightTextTop, 0, 0);
								weightText.setLayoutParams(params);
								weightText.invalidate();
								weightText.clearAnimation();
								animating = false;
								LogUtil.logInfo("TestWeight", "Left Last is " + weightText.getLeft());
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						weightText.startAnimation(labelAnim);

						slideAnim.setDuration(1000);
						slideAnim.setRepeatCount(0);
						slideAnim.setRepeatMode(Animation.REVERSE);
						weightScroll.setAnimation(slideAnim);
						weightScroll.startAnimation(slideAnim);
						// Visibility is set straight after starting, so once the slide ends the
						// scale stays hidden.
						weightScroll.setVisibility(View.INVISIBLE);

						// One animation instance drives the scale and both icons, so they move in
						// step.
						weightIconTop.setAnimation(slideAnim);
						weightIconTop.startAnimation(slideAnim);
						weightIconTop.setVisibility(View.INVISIBLE);

						weightIconBottom.setAnimation(slideAnim);
						weightIconBottom.startAnimation(slideAnim);
						weightIconBottom.setVisibility(View.INVISIBLE);

						labelAnimState = 1;
					} else {
						LogUtil.logInfo("TesWeight", "clickable is " + weightText.isClickable());
						LogUtil.logInfo("TesWeight", "LabelAnimation is " + labelAnimState);

						// The reverse toggle moves the label back by the stored moveDistance.
						TranslateAnimation labelAnim = new TranslateAnimation(
								Animation.ABSOLUTE,
								0.0f,
								Animation.ABSOLUTE,
								0 - moveDistance,
								Animation.ABSOLUTE,
								0.0f,
								Animation.ABSOLUTE,
								0.0f
						);
						// The scale starts one parent width to the right and slides back to its
						// place.
						TranslateAnimation slideAnim = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT,
								1.0f,
								Animation.RELATIVE_TO_PARENT,
								0.0f,
								Animation.RELATIVE_TO_PARENT,
								0.0f,
								Animation.RELATIVE_TO_PARENT,
								0.0f
						);

						labelAnim.setDuration(600);
						labelAnim.setRepeatMode(Animation.REVERSE);
						labelAnim.setRepeatCount(0);
						weightText.setAnimation(labelAnim);
						labelAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(weightText.getLayoutParams());
								int weightTextTop = weightText.getTop();
								int weightTextLeft = weightText.getLeft();
								LogUtil.logInfo("TesWeight", "Left first is " + weightTextLeft);
								// Subtracting moveDistance from the shifted left edge returns the
								// label to where it was before the forward toggle.
								params.setMargins(weightTextLeft - moveDistance, weightTextTop, 0, 0);
								weightText.setLayoutParams(params);
								weightText.invalidate();
								weightText.clearAnimation();
								animating = false;
								LogUtil.logInfo("TesWeight", "Left Last is " + weightText.getLeft());
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						weightText.startAnimation(labelAnim);

						// The return slide runs for 800 ms, while the slide-out runs for 1000 ms.
						slideAnim.setDuration(800);
						slideAnim.setRepeatCount(0);
						slideAnim.setRepeatMode(Animation.REVERSE);
						weightScroll.setAnimation(slideAnim);
						weightScroll.startAnimation(slideAnim);
						weightScroll.setVisibility(View.VISIBLE);

						weightIconTop.setAnimation(slideAnim);
						weightIconTop.startAnimation(slideAnim);
						weightIconTop.setVisibility(View.VISIBLE);

						weightIconBottom.setAnimation(slideAnim);
						weightIconBottom.startAnimation(slideAnim);
						weightIconBottom.setVisibility(View.VISIBLE);

						// Resetting to 0 lets the next tap run the forward branch again.
						labelAnimState = 0;
					}
				} else {
					LogUtil.logInfo("TestWeight", "clickflag is " + animating);
				}
			}
		});
	}

	@Override
	protected void setActivityContentLayout() {
		// Supplies the layout whose view ids onCreate looks up.
		setContentView(R.layout.activity_user_weight_profile);
	}
}
