/*
 * Renders a leaderboard of SleepRank rows, where each row's value is chosen by the current
 * category (steps or sleep) and period (day to year). When data arrives, the first item's value is
 * cached as maxValue, and every row's progress bar is scaled against it. The list is therefore
 * expected to arrive sorted with the top entry first. Rows are styled by position: the first gets
 * a highlight background, caption and first-place medal, and the next two get medals. Tapping an
 * avatar reports that row's user id and nickname to the registered listener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.SleepRank;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;
import java.util.Locale;

public class RankingAdapter extends BaseSectionAdapter {
	private static final String TAG = "RankingAdapter";
	
	/**
	 * Both selectors drive the nested switches in valueOf; any value outside the listed ranges
	 * makes valueOf return 0.
	 */
	private int category = 0; // 0: steps, 1: minutes
	private int period = 0; // 0: day, 1: week, 2: month, 3: year
	
	private int highlightColor;
	/**
	 * Value of the item at position 0 under the selectors in force when it was last computed; only
	 * the constructor and updateData recompute it.
	 */
	private long maxValue = 0;
	
	/**
	 * Caches a row's child views once per inflated row, so recycled rows skip findViewById.
	 */
	private class RankViewHolder {
		public ImageView medalView;
		public TextView rankText;
		public RecyclingImageView avatarView;
		public TextView nameText;
		public TextView valueText;
		public ProgressBar progressBar;
		public ImageView meIndicator;
		public TextView titleText;
		
		public View highlightView;
		public TextView captionText;
		public TextView subtitleText;
		
		public RankViewHolder (View rootView) {
			rankText = (TextView)rootView.findViewById(R.id.text_rank_item_text);
			nameText = (TextView)rootView.findViewById(R.id.text_rank_item_name);
			avatarView = (RecyclingImageView)rootView.findViewById(R.id.image_rank_item_avatar);
			valueText = (TextView)rootView.findViewById(R.id.text_rank_item_value);
			progressBar = (ProgressBar)rootView.findViewById(R.id.progress_rank_item_bar);
			meIndicator = (ImageView)rootView.findViewById(R.id.image_rank_item_me);
			medalView = (ImageView)rootView.findViewById(R.id.image_rank_item_medal);
			titleText = (TextView)rootView.findViewById(R.id.ranking_row_title);
			
			// The avatar is added to the inherited attachedViews collection, which is state owned
			// by the base adapter.
			attachedViews.add(avatarView);
			
			highlightView = rootView.findViewById(R.id.image_view_flipper);
			captionText = (TextView)rootView.findViewById(R.id.text_champion_status);
			subtitleText = (TextView)rootView.findViewById(R.id.text_champion_value);
			
			// clickListener is already set here, because field initializers run during
			// construction and holders are only created later, in getView.
			avatarView.setOnClickListener(clickListener);
		}
	}
	
	private OnRankItemClickListener listener;
	
	public RankingAdapter (Context context, List list) {
		super(context, list);
		
		LogUtil.enableTag(TAG);
		// If getItem(0) yields null, maxValue keeps its previous value, which is 0 at this point.
		updateMaxValue();
	}
	
	/**
	 * Picks one of eight SleepRank fields: category 0 uses the step totals and 1 the sleep fields,
	 * then period selects day, week, month or year. Any other combination falls through both
	 * switches and returns 0.
	 */
	private long valueOf (SleepRank rank) {
		long result = 0;
		
		switch (category) {
		case 0: // steps
			switch(period) {
			case 0:
				result = rank.dayTotal;
				break;
			case 1:
				result = rank.weekTotal;
				break;
			case 2:
				result = rank.monthTotal;
				break;
			case 3:
				result = rank.yearTotal;
				break;
			}
			break;
			
		case 1: // sleep
			switch(period) {
			case 0:
				result = rank.daySleep;
				break;
			case 1:
				result = rank.weekSleep;
				break;
			case 2:
				result = rank.monthSleep;
				break;
			case 3:
				result = rank.yearSleep;
				break;
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Truncated integer percentage: with maxValue 12000 and a row value of 3000, 3000*100/12000
	 * gives 25. The guard returns 0 instead of dividing by zero when the top row has no value.
	 */
	private int percentOf (SleepRank rank) {
		if (maxValue <= 0)
			return 0;
		return (int)(valueOf (rank) * 100 / maxValue);
	}
	
	/**
	 * Steps are cast to int before formatting and minutes go to the hour-minute formatter; an
	 * unknown category returns the literal "0".
	 */
	private String formatValue (SleepRank rank) {
		long value = valueOf(rank);
		String text = "0";

		switch (category) {
		case 0: // steps
			text = ClingCommonUtil.formatCountWithUnit((int)value);
			break;
			
		case 1: // minutes
			text = TimeFormat.formatHourMinuteShort(value);
			break;
		}
		
		return text;
	}
	
	/**
	 * An unknown category leaves highlightColor at its previous value.
	 */
	private void updateColor () {
		switch (category) {
		case 0: // steps
			highlightColor = context.getResources().getColor(R.color.cling_orange);
			break;
		case 1: // sleep
			highlightColor = context.getResources().getColor(R.color.drop_bright_blue);
			break;
		}
	}
	
	/**
	 * Reads the first item through getItem, so the category and period current at this moment
	 * decide which field becomes the scale.
	 */
	private void updateMaxValue () {
		SleepRank rank = (SleepRank)getItem(0);
		if (rank != null) {			
			maxValue = valueOf(rank);
			
			LogUtil.logInfo(TAG, "mnMaxValue is " + maxValue);
		}
	}
	
	
	public void setOnRankItemClickListener (OnRankItemClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Only stores the selectors; maxValue keeps the scale from the old selection until updateData
	 * runs, and rows change on their next getView.
	 */
	public void setCategoryAndPeriod (int category, int period) {
		this.category = category;
		this.period = period;
	}
	
	public static interface OnRankItemClickListener {
		void onRankSelected (int rankID, String nickname);
	}
	
	/**
	 * Order matters: section sizes and maxValue are rebuilt from the new list before
	 * notifyDataSetChanged triggers getView calls that read them.
	 */
	@Override
	public void updateData (List data) {
		this.data = data;		
		updateSectionSizes(data);
		updateMaxValue();
		
		notifyDataSetChanged();
	}
	
	@Override
    public View getView (int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.ranking_row, null);
			view.setTag(new RankViewHolder(view));
		}

		Object object = getItem(position);
		if (object != null) {

			SleepRank rank = (SleepRank) object;				
			RankViewHolder rankViewHolder = (RankViewHolder) view.getTag();
			if (rankViewHolder != null) {
				// The rank is stored on the avatar so clickListener can recover it when the avatar
				// is tapped.
				rankViewHolder.avatarView.setTag(rank);
				loadImage(rankViewHolder.avatarView, rank.avatar, true, true);
				updateColor();

				// A recycled row may come from position 0, which hides the value and progress bar
				// and whitens the name, so these defaults are restored before the position branch.
				rankViewHolder.highlightView.setVisibility(View.INVISIBLE);
				rankViewHolder.progressBar.setVisibility(View.VISIBLE);
				rankViewHolder.valueText.setVisibility(View.VISIBLE);
				rankViewHolder.nameText.setTextColor(Color.BLACK);
				
				// The top row shows its value in subtitleText inside the highlight view instead of
				// valueText, and its caption depends on category.
				if (position == 0) {
					rankViewHolder.medalView.setVisibility(View.VISIBLE);
					view.setBackgroundColor(highlightColor);
					rankViewHolder.medalView.setImageDrawable(context.getResources().getDrawable(R.drawable.ceo_first_prize));
					SpannableStringBuilder spannableValue = ClingCommonUtil.formatSpannableString(formatValue(rank), 9, Color.WHITE);
					rankViewHolder.subtitleText.setText(spannableValue);
					rankViewHolder.nameText.setTextColor(Color.WHITE);
					
					rankViewHolder.valueText.setVisibility(View.INVISIBLE);
					rankViewHolder.highlightView.setVisibility(View.VISIBLE);
					rankViewHolder.progressBar.setVisibility(View.INVISIBLE);

					switch (category) {
					case 0: // steps
						rankViewHolder.captionText.setText(R.string.home_feed_daily_challenge_title);
						break;
					case 1: // sleep
						rankViewHolder.captionText.setText(R.string.important_sleep_title);
						break;
					}
					
				} else if (position == 1) {
					rankViewHolder.medalView.setVisibility(View.VISIBLE);
					rankViewHolder.medalView.setImageDrawable(context.getResources().getDrawable(R.drawable.ceo_second_prize));
					view.setBackgroundColor(Color.WHITE);

				} else if (position == 2) {
					rankViewHolder.medalView.setVisibility(View.VISIBLE);
					rankViewHolder.medalView.setImageDrawable(context.getResources().getDrawable(R.drawable.ceo_third_prize));
					view.setBackgroundColor(Color.WHITE);

				} else {
					// Rows below third place hide the medal with GONE, which also frees its space.
					rankViewHolder.medalView.setVisibility(View.GONE);
					view.setBackgroundColor(Color.WHITE);
				}
				
				// The rank number is position + 1, so it follows list order; Locale.US keeps the
				// digits ASCII.
				rankViewHolder.rankText.setText(String.format(Locale.US, "%d", position + 1));
				rankViewHolder.nameText.setText(rank.nickname);
				
				SpannableStringBuilder spannableValue = ClingCommonUtil.formatSpannableString(formatValue(rank), 9, Color.WHITE);
				rankViewHolder.valueText.setText(spannableValue);
				
				// The progress drawable follows category: orange for steps, blue for sleep.
				rankViewHolder.progressBar.setProgress(percentOf (rank));
				switch (category) {
				case 0: // steps
					rankViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_orange));
					break;
				case 1: // sleep
					rankViewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_blue));
					break;
				}
				
				// The me marker shows only on the row whose userId equals the user held by
				// DeviceState.
				DeviceState deviceState = DeviceState.getInstance();
				if (deviceState.getUserId() != rank.userId) {
					rankViewHolder.meIndicator.setVisibility(View.GONE);
				} else {
					rankViewHolder.meIndicator.setVisibility(View.VISIBLE);
				}
			}
		}

		return view;
	}
	
	/**
	 * Ignores clicks from anything other than a RecyclingImageView, and from views with no tag;
	 * the listener receives the tagged rank's userId and nickname.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			if (v instanceof RecyclingImageView) {
				Object object = v.getTag();
				if (object != null) {
					SleepRank rank = (SleepRank)object;
					if (listener != null) {
						listener.onRankSelected (rank.userId, rank.nickname);
					}
				}
			}
		}
		
	};

}
