/*
 * Lets the user pick a profession from a sliding list and then send the whole profile to the
 * server. Tapping the profession text fills up to 32 table rows from a string array. It also
 * shifts the text a quarter of the screen width to the left and slides the options in. Tapping a
 * row stores its text in the profile's industry field and slides both back. The flags and
 * expandState, shared by every click and animation listener, block taps while an animation runs.
 * The save button queues a request, and its listener refetches the profile after a successful
 * edit, then pops back to an earlier screen.
 */
package com.tortavia.cling.menu.userprofile;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public final class UserProfileProfessionPageActivity extends ClingNavigationActivity {

	private final String TAG = UserProfileProfessionPageActivity.class.getSimpleName();
	/**
	 * Taken from DeviceState when the activity is constructed; option rows write industry into it
	 * and saveUserProfile reads every sent field from it.
	 */
	private UserProfile profile = DeviceState.getInstance().getHelper();

	private TextView professionText = null;
	private ScrollView optionsScroll = null;
	private TableLayout optionsTable = null;
	private Button saveButton = null;

	private int maxRows = 32;
	/**
	 * Filled in onCreate from table children 0, 2, 4 … 62, so the layout must provide a TableRow
	 * at each even index up to 62.
	 */
	private TableRow[] optionRows = new TableRow[maxRows];
	/**
	 * Set from the string array length each time the list opens; the array must not have more
	 * entries than there are row positions, or getChildAt returns null.
	 */
	private static int itemCount;
	/**
	 * 0 while the list is hidden, 1 while it is shown; row taps are ignored unless it is 1.
	 */
	private int expandState = 0;
	/**
	 * Horizontal shift in pixels, a quarter of the screen width, e.g. 1080 px wide gives 270.
	 */
	private int distance = 0;
	private int distance_offset = 0;
	/**
	 * canClick gates taps on the profession text and clickEnabled gates row taps; both are cleared
	 * when an animation starts and set again in its onAnimationEnd.
	 */
	private boolean canClick = true;
	private boolean clickEnabled = true;

	private void saveUserProfile() {
		LogUtil.logInfo(TAG, "editUserProfile() is in");

		// All ten profile fields are sent, not only industry; the server key "birthdate" carries
		// profile.birthday.
		Map params = new HashMap();
		params.put("avatar", profile.avatar);
		params.put("nickname", profile.nickname);
		params.put("gender", profile.gender);
		params.put("birthdate", profile.birthday);
		params.put("height", profile.height);
		params.put("weight", profile.weight);
		params.put("location", profile.location);
		params.put("province", profile.province);
		params.put("industry", profile.industry);
		params.put("signature", profile.signature);

		ServerRequest req = new ServerRequest("setUserProfile", params, responseListener);
		// An exception from addRequest is printed and swallowed, and with no networkService
		// nothing is queued, so the caller gets no signal either way.
		try {
			if (networkService != null) {
				networkService.addRequest(req);
				LogUtil.logInfo(TAG, "editUserProfile() finished");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ResponseListener responseListener = new ResponseListener() {

		@Override
		public boolean onSimpleResponse(ServerRequest sr, HttpResponse hr) {
			return false;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean onResponse(ServerRequest sr, HashMap hm) {
			// Responses are told apart by URL prefix under the service base URL; the status code
			// is compared as the string "200".
			if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
				LogUtil.logInfo(TAG, "map is " + hm.get("status_code"));
				MemberProfile upm = DeviceState.getInstance().getSharedHelper();
				LogUtil.logInfo(TAG, "upm.mMemberId is " + upm.status);
				// A successful edit fetches the profile again for this listener.
				if (hm.get("status_code").equals("200")) {
					// Passes this same listener, so a later response whose URL starts with the get
					// prefix lands in the branch below.
					refetchUserProfile(responseListener);
				}
			} else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
				LogUtil.logInfo(TAG, "getprofile response ");
				// wristOn is cleared before popping so that only the first profile fetch after it
				// is set leads back to the device connection screen.
				if (DeviceState.getInstance().wristOn) {
					DeviceState.getInstance().wristOn = false;
					ClingApp.getInstance().popto("DeviceConnectViewPagerActivity");
					closeActivity();
				} else
					ClingApp.getInstance().popto("UserProfileMainActivity");

				pageAnimateToRight();
			}
			return false;
		}

		@Override
		public void onNetworkFailed(ServerRequest sr, Object data) {
		}

		@Override
		public void onResponse(ServerRequest sr, String str) {
		}

		@Override
		public void onFileDownloadResponse(ServerRequest sr, Object data) {
		}

	};

	@Override
	protected void handleBackKey() {
		// Stores the profile through savePreWriteUserProfile before the base class handles the
		// key.
		ClingSharedPreferenceUtil.getInstance().savePreWriteUserProfile();
		super.handleBackKey();
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.usersetting_status);
	}

	@Override
	protected void onNetworkReady() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needsNetwork = true;

		// Relies on navBar already being assigned by initNavBar.
		navBar.setNavTitle(R.string.profile_profession);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		LogUtil.enableTag(TAG);

		MemberProfile upm = DeviceState.getInstance().getSharedHelper();
		LogUtil.logInfo(TAG, "upm.mMemberId oncreate is " + upm.status);

		distance = width / 4;

		professionText = (TextView) findViewById(R.id.textView_profession);
		professionText.setText(profile.industry);

		optionsScroll = (ScrollView) findViewById(R.id.scrollView_Options);
		optionsTable = (TableLayout) findViewById(R.id.tableLayout_options);
		saveButton = (Button) findViewById(R.id.profession_save);
		if (saveButton == null)
			LogUtil.logInfo(TAG, "haha");

		// Offsets are absolute pixels: this one moves the text left by distance, and the one below
		// moves it right by the same amount.
		TranslateAnimation transitionLeftToRight = new TranslateAnimation(0, 0 - distance, 0, 0);
		TranslateAnimation transitionRightToLeft = new TranslateAnimation(0, distance, 0, 0);

		// Both list animations move along X relative to the parent: this one slides in from one
		// parent width to the right, the next slides out to one parent width to the right; Y stays
		// 0.
		TranslateAnimation transitionBottomToTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0);
		TranslateAnimation transitionTopToBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0);

		for (int i = 0; i < maxRows; i++) {
			optionRows[i] = (TableRow) optionsTable.getChildAt(i * 2);
			// A final copy so each listener reads its own row rather than the shared array slot.
			final TableRow tmp_row = optionRows[i];
			tmp_row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Accepted only while the list is shown and no animation is running;
					// expandState is reset to 0 only when the slide-back ends, not here.
					if (clickEnabled && expandState == 1) {
						canClick = false;
						clickEnabled = false;

						TextView selected_text = (TextView) tmp_row.getChildAt(0);
						LogUtil.logInfo(TAG, "This Textview is " + selected_text.isEnabled());
						// Only rows whose text was enabled while filling the list change the
						// selection; other taps still collapse the list.
						if (selected_text.isEnabled()) {
							String selected_string = (String) selected_text.getText();
							profile.industry = selected_string;
							professionText.setText(selected_string);
						}

						transitionRightToLeft.setDuration(500);
						transitionRightToLeft.setRepeatCount(0);
						// With a repeat count of 0 the animation plays once, so the reverse mode
						// never applies.
						transitionRightToLeft.setRepeatMode(Animation.REVERSE);

						professionText.setAnimation(transitionRightToLeft);
						transitionRightToLeft.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								// A view animation does not move the view's layout, so the shift
								// is made lasting through margins: left 300 plus distance 270
								// gives a left margin of 570, top kept, right and bottom zero.
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(professionText.getLayoutParams());
								int cur_left = professionText.getLeft();
								int cur_top = professionText.getTop();
								int cur_right = 0;
								int cur_bottom = 0;
								lp.setMargins(cur_left + distance, cur_top, cur_right, cur_bottom);
								professionText.setLayoutParams(lp);
								professionText.invalidate();
								professionText.clearAnimation();
								// clickEnabled is left false here, so rows stay inert until the
								// list is opened again.
								expandState = 0;
								canClick = true;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						professionText.startAnimation(transitionRightToLeft);

						transitionTopToBottom.setDuration(500);
						transitionTopToBottom.setRepeatCount(0);
						transitionTopToBottom.setRepeatMode(Animation.REVERSE);
						optionsScroll.setAnimation(transitionTopToBottom);
						optionsScroll.startAnimation(transitionTopToBottom);
						// Hidden right after the slide-out starts; the running animation is still
						// drawn, then the view stays invisible.
						optionsScroll.setVisibility(View.INVISIBLE);
					} else {
						LogUtil.logInfo(TAG, "tag3 return");
						return;
					}
				}
			});
		}
		professionText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any tap during an animation is dropped; both flags are cleared so rows also
				// ignore taps until the text animation ends.
				if (canClick) {
					canClick = false;
					clickEnabled = false;
				} else {
					if (expandState == 0)
						LogUtil.logInfo(TAG, "tag1 return");
					else
						LogUtil.logInfo(TAG, "tag2 return");
					return;
				}

				if (expandState == 0) {
					int i = 0;
					Resources res_values = getResources();
					// Rows are refilled and re-enabled from the resource array on every opening.
					String[] profession_items = res_values.getStringArray(R.array.profile_options_profession);
					itemCount = profession_items.length;
					LogUtil.logInfo(TAG, "ItemCount is " + itemCount);
					for (i = 0; i < itemCount; i++) {
						TableRow tmp_row = (TableRow) optionsTable.getChildAt(i * 2);
						TextView tmp_text = (TextView) tmp_row.getChildAt(0);
						tmp_text.setEnabled(true);
						tmp_text.setText(profession_items[i]);
					}

					transitionLeftToRight.setDuration(500);
					transitionLeftToRight.setRepeatCount(0);
					transitionLeftToRight.setRepeatMode(Animation.REVERSE);

					professionText.setAnimation(transitionLeftToRight);
					transitionLeftToRight.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(professionText.getLayoutParams());
							int cur_left = professionText.getLeft();
							int cur_top = professionText.getTop();
							int cur_right = 0;
							int cur_bottom = 0;
							// Mirror of the row handler: left 300 minus distance 270 gives a left
							// margin of 30.
							lp.setMargins(cur_left - distance, cur_top, cur_right, cur_bottom);
							professionText.setLayoutParams(lp);
							professionText.invalidate();
							professionText.clearAnimation();
							LogUtil.logInfo(TAG, "tag11");
							canClick = true;
							clickEnabled = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					professionText.startAnimation(transitionLeftToRight);

					// Made visible before the slide-in so the animation is drawn from its first
					// frame.
					optionsScroll.setVisibility(View.VISIBLE);

					optionsTable.getChildCount();

					transitionBottomToTop.setDuration(500);
					transitionBottomToTop.setRepeatCount(0);
					transitionBottomToTop.setRepeatMode(Animation.REVERSE);
					optionsScroll.setAnimation(transitionBottomToTop);
					optionsScroll.startAnimation(transitionBottomToTop);
					// Set at once, but row taps still wait for clickEnabled, which is restored
					// only when the text animation ends.
					expandState = 1;
				} else {
					// Closing by tapping the text: only canClick is restored at the end, so
					// clickEnabled stays false and rows stay inert.
					transitionRightToLeft.setDuration(500);
					transitionRightToLeft.setRepeatCount(0);
					transitionRightToLeft.setRepeatMode(Animation.REVERSE);

					professionText.setAnimation(transitionRightToLeft);
					transitionRightToLeft.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(professionText.getLayoutParams());
							int cur_left = professionText.getLeft();
							int cur_top = professionText.getTop();
							int cur_right = 0;
							int cur_bottom = 0;
							lp.setMargins(cur_left + distance, cur_top, cur_right, cur_bottom);
							professionText.setLayoutParams(lp);
							professionText.invalidate();
							professionText.clearAnimation();
							canClick = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					professionText.startAnimation(transitionRightToLeft);

					transitionTopToBottom.setDuration(500);
					transitionTopToBottom.setRepeatCount(0);
					transitionTopToBottom.setRepeatMode(Animation.REVERSE);
					optionsScroll.setAnimation(transitionTopToBottom);
					optionsScroll.startAnimation(transitionTopToBottom);
					optionsScroll.setVisibility(View.INVISIBLE);
					// Unlike the row handler, expandState is reset immediately rather than in
					// onAnimationEnd.
					expandState = 0;
				}
			}

		});
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends whatever the profile holds now, including an industry chosen in this
				// session.
				saveUserProfile();
			}

		});
	}

	@Override
	protected void setActivityContentLayout() {
		// This layout supplies every view id looked up in onCreate and initNavBar.
		setContentView(R.layout.activity_user_profile_profession);
	}

}
