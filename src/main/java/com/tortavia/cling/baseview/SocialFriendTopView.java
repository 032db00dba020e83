/*
 * Runs a search header with a text field, two tabs and four filter options, reporting each action
 * to one OnFriendTopClickListener. A single click handler serves all seven clickable views: it
 * restyles the chosen tab or option, then calls the matching callback. Both the send icon and the
 * keyboard's search action go through submitSearch. Each selection clears the field's focus and
 * hides the keyboard. initViews finds the views, applies the initial selection of tab 0 and option
 * 0, and only then binds the listeners.
 */
package com.tortavia.cling.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.ClingCommonUtil;
import app.util.LogUtil;

import com.tortavia.cling.R;

public class SocialFriendTopView extends ClingBaseView {
	public ImageView sendIcon;
	public EditText inputEdit;
	public TextView titleView;
	public TextView firstTabLabel;
	public TextView secondTabLabel;
	public TextView optionOne;
	public TextView optionTwo;
	public TextView optionThree;
	public TextView optionFour;
	public View firstTab;
	public View secondTab;

	private int tabIndex;
	private int optionIndex;
	private OnFriendTopClickListener listener;
	private static final String TAG = SocialFriendTopView.class.getSimpleName();
	
	public interface OnFriendTopClickListener {
		public void onSearch(String text);
		public void onFirstTab();
		public void onSecondTab();
		public void onFirstOption();
		public void onSecondOption();
		public void onThirdOption();
		public void onFourthOption();
	}
	
	private View.OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no listener set, clicks change nothing, not even the highlighted tab or option.
			if (listener != null) {
				if (v.equals(sendIcon))
					submitSearch();
				else if (v.equals(firstTab)) {
					// Styling runs before each callback, so the new selection is already shown
					// when the listener is called.
					selectTab(0); 
					listener.onFirstTab();
				} else if (v.equals(secondTab)) {
					selectTab(1);
					listener.onSecondTab();
				} else if (v.equals(optionOne)) {
					selectOption(0);
					listener.onFirstOption();
				} else if (v.equals(optionTwo)) {
					selectOption(1);
					listener.onSecondOption();
				} else if (v.equals(optionThree)) {
					selectOption(2);
					listener.onThirdOption();
				} else if (v.equals(optionFour)) {
					selectOption(3);
					listener.onFourthOption();
				}
			}
		}
	};
	
	/**
	 * Only 0 and 1 change colours; other indices still record the value, clear focus and hide the
	 * keyboard.
	 */
	private void selectTab(int index) {
		tabIndex = index;
		
		this.inputEdit.clearFocus();
		ClingCommonUtil.hideKeyboard(this.context, this.inputEdit);
		// Each branch colours one tab background and one label from resources and sets the other
		// tab background and the other label to opaque white.
		if (index == 0) {
			this.firstTab.setBackgroundColor(getResources().getColor(R.color.color53));
			this.secondTabLabel.setTextColor(0xFFFFFFFF);
			this.secondTab.setBackgroundColor(0xFFFFFFFF);
			this.firstTabLabel.setTextColor(getResources().getColor(R.color.color49));
		} else if (index == 1) {
			this.secondTab.setBackgroundColor(getResources().getColor(R.color.color39));
			this.firstTabLabel.setTextColor(0xFFFFFFFF);
			this.firstTab.setBackgroundColor(0xFFFFFFFF);
			this.secondTabLabel.setTextColor(getResources().getColor(R.color.color49));
		}
	}

	private void selectOption(int index) {
		optionIndex = index;
		
		this.inputEdit.clearFocus();
		ClingCommonUtil.hideKeyboard(this.context, this.inputEdit);
		// Indices 0 to 2 style the first three options and reach the deselect of the fourth below;
		// index 3 styles all four and returns early; any other index changes no styles.
		if (index == 0) {
			styleOption(this.optionOne, true);
			styleOption(this.optionTwo, false);
			styleOption(this.optionThree, false);
		} else if (index == 1) {
			styleOption(this.optionOne, false);
			styleOption(this.optionTwo, true);
			styleOption(this.optionThree, false);
		}  else if (index == 2) {
			styleOption(this.optionOne, false);
			styleOption(this.optionTwo, false);
			styleOption(this.optionThree, true);
		} else if (index == 3) {
			styleOption(this.optionOne, false);
			styleOption(this.optionTwo, false);
			styleOption(this.optionThree, false);
			styleOption(this.optionFour, true);
			return;
		} else {
			return;
		}
		styleOption(this.optionFour, false);
	}
	
	private void bindClickListeners() {
		this.sendIcon.setOnClickListener(clickListener);
		this.firstTab.setOnClickListener(clickListener);
		this.secondTab.setOnClickListener(clickListener);
		this.optionOne.setOnClickListener(clickListener);
		this.optionTwo.setOnClickListener(clickListener);
		this.optionThree.setOnClickListener(clickListener);
		this.optionFour.setOnClickListener(clickListener);
		
	}
	
	/**
	 * Selected means a resource-coloured background with white text; unselected is the inverse.
	 */
	private void styleOption(TextView option, boolean isSelected) {
		if (isSelected) {
			option.setBackgroundColor(getResources().getColor(R.color.color49));
			option.setTextColor(0xFFFFFFFF);
		} else {
			option.setTextColor(getResources().getColor(R.color.color49));
			option.setBackgroundColor(0xFFFFFFFF);
		}
	}
	
	
	/**
	 * Needs a listener: the click handler checks for one, while the editor action calls this
	 * directly. The raw text is reported as typed, even when empty.
	 */
	private void submitSearch() {
		this.inputEdit.clearFocus();
		ClingCommonUtil.hideKeyboard(this.context, this.inputEdit);
		listener.onSearch(inputEdit.getText().toString());
	}
	
	protected void initViews(View rootView, Context context, AttributeSet attrs) {
		// context feeds the keyboard-hiding calls in selectTab, selectOption and submitSearch, so
		// it must be set before selectTab(0) below.
		this.context = context;
		this.attributes = attrs;
		this.sendIcon = (ImageView) rootView.findViewById(R.id.search_send);
		this.inputEdit = (EditText) rootView.findViewById(R.id.search_input);
		this.titleView = (TextView) rootView.findViewById(R.id.add_friend_title);
		this.firstTab = rootView.findViewById(R.id.tab_illustrate);
		this.secondTabLabel = (TextView) rootView.findViewById(R.id.tab_illustrate_label);
		this.secondTab = rootView.findViewById(R.id.tab_friends);
		this.firstTabLabel = (TextView) rootView.findViewById(R.id.tab_friends_label);
		this.optionOne = (TextView) rootView.findViewById(R.id.option_all);
		this.optionTwo = (TextView) rootView.findViewById(R.id.option_friends);
		this.optionThree = (TextView) rootView.findViewById(R.id.option_account);
		this.optionFour = (TextView) rootView.findViewById(R.id.option_nearby);
		// The initial selection is applied before the listeners are bound and while listener is
		// still null, so no callback fires during setup.
		selectTab(0);
		selectOption(0);
		// initialize listeners
		bindClickListeners();
		this.inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				LogUtil.logInfo(TAG, "actionid=%d, event=%s", actionId, event);
				// Returning true consumes the search action; other actions return false so the
				// editor's default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submitSearch();
					return true;
				}
				return false;
			}
		});
		
	}

	@SuppressLint("InflateParams")
	public SocialFriendTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LogUtil.enableTag(TAG);
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.social_friend_top_view, null, true);
		initViews(rootView, context, attrs);

		addView(rootView, 0);
	}


	/**
	 * Overloads View.setOnClickListener with a different parameter type, so it leaves the ordinary
	 * click listener untouched; this one receives the header's callbacks.
	 */
	public void setOnClickListener(OnFriendTopClickListener listener) {
		this.listener = listener;
	}
	
	
	
	

}
