/*
 * Renders a ranking list from maps of per-user values, one row per map. getView copies the row's
 * values into instance fields and sets the common parts: avatar, rank number, nickname, and a
 * medal icon for ranks 1 to 3. It then calls one bind method per sport type, which reads those
 * fields to style the row. Rank 1 gets a highlighted title block with its own background; other
 * ranks get a grey style and, except for steps, a progress bar scaled to the maximum value.
 * Tapping a row opens that user's homepage.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;
import java.util.Map;

public class RankAdapter extends BaseSectionAdapter
{
	private static final String logTag = "RankAdapter";
	
	/**
	 * Context kept from construction; used for resources, inflation and starting the homepage
	 * activity.
	 */
	private Context context3;
	
	/**
	 * Scratch values for the row being bound, written at the top of getView and read by the bind
	 * methods; they are shared by all rows, so a bind method is only valid right after getView has
	 * filled them for its row.
	 */
	int rank;
	String avatarUrl;
	int sportParam;
	int sportType;
	int sportParamMax;
	String nickname;
	
     
	public RankAdapter(Context context, List data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		context3 = context;
		LogUtil.enableTag(RankAdapter.logTag);
	}
	 
	/**
	 * Child views of one row, cached in the row tag at inflation.
	 */
	private class RankViewHolder{
		 public RelativeLayout itemLayout = null;
		 public ImageView rankIcon = null;
		 public TextView rankText = null;
		 public RelativeLayout rankBackground = null;
		 public RecyclingImageView avatar = null;
		 public RelativeLayout valueContainer = null;
		 public TextView nicknameText = null;
		 public TextView titleText = null;
		 public TextView valueText = null;
		 public TextView unitText = null;
		 public ProgressBar progressBar = null;
		 
		 public RankViewHolder(View view){
			 itemLayout = (RelativeLayout) view.findViewById(R.id.rank_item_layout);
			 rankIcon = (ImageView) view.findViewById(R.id.rank_icon);
			 rankText = (TextView) view.findViewById(R.id.rank_num);
			 rankBackground = (RelativeLayout)view.findViewById(R.id.rank_background);
			 avatar = (RecyclingImageView) view.findViewById(R.id.rank_user_avatar);
			 valueContainer =(RelativeLayout)view.findViewById(R.id.value_container);
			 nicknameText = (TextView)view.findViewById(R.id.rank_user_nickname);
			 titleText = (TextView)view.findViewById(R.id.title_text);
			 valueText = (TextView)view.findViewById(R.id.value_text);
			 unitText = (TextView)view.findViewById(R.id.rank_value);
			 progressBar = (ProgressBar)view.findViewById(R.id.rank_progressBar);
		 }
	 }
	
	/**
	 * Distance row. Rank 1 hides the unit text and progress bar and shows the total in the title
	 * block; other ranks show the value in the unit text beside a progress bar.
	 */
	private void bindDistanceItem(RankViewHolder holder) {
		if(rank == 1){
			holder.nicknameText.setTextColor(
					(context3.getResources().getColor(R.color.cling_primary)));
			// setFakeBoldText changes the TextView's own paint, which stays with a recycled row,
			// so both branches set it explicitly.
			holder.nicknameText.getPaint().setFakeBoldText(true);
			holder.valueContainer.setVisibility(View.VISIBLE);
			holder.titleText.setTextColor(
					(context3.getResources().getColor(R.color.cling_primary)));
			holder.titleText.setText(R.string.total_distance);
			SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
					ClingCommonUtil.formatValueString(
							4, sportParam), 9, Color.WHITE);
			holder.valueText.setText(builder);
			holder.unitText.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			// The background is set per sport type here and cleared with null for other ranks, so
			// a recycled first-place row loses its highlight.
			holder.rankBackground.setBackground(
					(context3.getResources().getDrawable(R.drawable.rank_background_distance)));
		}else{
			// Progress is the value as a truncated percentage of the maximum: 2500 of 5000 gives
			// 0.5 times 100, so 50. A zero maximum yields Infinity, or NaN when the value is also
			// zero, which the cast turns into Integer.MAX_VALUE or 0.
			int index = (int)(((float)sportParam / (float)sportParamMax) * 100);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgress(index);
			holder.progressBar.setProgressDrawable(
					(context3.getResources().getDrawable(R.drawable.ic_progressbar_distance)));
			holder.nicknameText.setTextColor((context3.getResources().getColor(R.color.cling_grey_level_7)));
			holder.nicknameText.getPaint().setFakeBoldText(false);
			holder.rankBackground.setBackground(null);
			holder.unitText.setVisibility(View.VISIBLE);
			SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
					ClingCommonUtil.formatValueString(
							4, sportParam), 9, 
					context3.getResources().getColor(R.color.cling_grey_level_3));
			holder.unitText.setText(builder);
			holder.unitText.setTextColor(
					(context3.getResources().getColor(R.color.cling_grey_level_3)));
		}
	}

	/**
	 * Steps row: both branches show the raw number in the unit text and hide the progress bar;
	 * rank 1 differs only in color, bold nickname and background.
	 */
	private void bindStepsItem(RankViewHolder holder) {
		LogUtil.logInfo(logTag, "setOverAll is in");
		if(rank == 1){
			holder.nicknameText.setTextColor((context3.getResources().getColor(R.color.cling_primary)));
			holder.nicknameText.getPaint().setFakeBoldText(true);
			holder.unitText.setVisibility(View.VISIBLE);
			holder.unitText.setText(String.valueOf(sportParam));
			holder.unitText.setTextColor((context3.getResources().getColor(R.color.cling_primary)));
			holder.progressBar.setVisibility(View.GONE);
			holder.rankBackground.setBackground(
					(context3.getResources().getDrawable(R.drawable.rank_background_steps)));
		
		}else{
			holder.nicknameText.setTextColor((context3.getResources().getColor(R.color.cling_grey_level_7)));
			holder.nicknameText.getPaint().setFakeBoldText(false);
			holder.unitText.setVisibility(View.VISIBLE);
			holder.unitText.setText(String.valueOf(sportParam));
			holder.unitText.setTextColor(
					(context3.getResources().getColor(R.color.cling_grey_level_9)));
			holder.progressBar.setVisibility(View.GONE);
			holder.rankBackground.setBackground(null);
			
		}
	}

	/**
	 * Time row, laid out like the distance row but formatted by TimeFormat.formatHourMinuteShort
	 * and using the time background and progress drawable.
	 */
	private void bindTimeItem(RankViewHolder holder) {
		if(rank == 1){
			holder.nicknameText.setTextColor(
					(context3.getResources().getColor(R.color.cling_primary)));
			holder.nicknameText.getPaint().setFakeBoldText(true);
			holder.valueContainer.setVisibility(View.VISIBLE);
			holder.titleText.setTextColor(
					(context3.getResources().getColor(R.color.cling_primary)));
			holder.titleText.setText(R.string.total_duration);
			SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
					TimeFormat.formatHourMinuteShort(sportParam), 9, Color.WHITE);
			holder.valueText.setText(builder);
			holder.unitText.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.rankBackground.setBackground(
					(context3.getResources().getDrawable(R.drawable.rank_background_time)));
		}else{
			// Same truncated percentage as the distance row, with the same results for a zero
			// maximum.
			int index = (int)(((float)sportParam / (float)sportParamMax) * 100);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgress(index);
			holder.progressBar.setProgressDrawable(
					(context3.getResources().getDrawable(R.drawable.ic_progressbar_time)));
			holder.nicknameText.setTextColor((context3.getResources().getColor(R.color.cling_grey_level_7)));
			holder.nicknameText.getPaint().setFakeBoldText(false);
			holder.rankBackground.setBackground(null);
			holder.unitText.setVisibility(View.VISIBLE);
			SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
					TimeFormat.formatHourMinuteShort(sportParam), 9, 
				(context3.getResources().getColor(R.color.cling_grey_level_8)));
			holder.unitText.setText(builder);
			 holder.unitText.setTextColor(
					 (context3.getResources().getColor(R.color.cling_grey_level_8)));
			 
		}
	}
	
	 
	/**
	 * Calories row, laid out like the distance row with the calories title, background and
	 * progress drawable, and with formatValueString called with 3 instead of 4.
	 */
	private void bindCaloriesItem(RankViewHolder holder) {
		if(rank == 1){
			holder.nicknameText.setTextColor(
					(context3.getResources().getColor(R.color.cling_primary)));
			holder.nicknameText.getPaint().setFakeBoldText(true);
			holder.valueContainer.setVisibility(View.VISIBLE);
			holder.titleText.setTextColor(
					(context3.getResources().getColor(R.color.cling_primary)));
			holder.titleText.setText(R.string.total_calories);
			SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
					ClingCommonUtil.formatValueString(
							3, sportParam), 9, Color.WHITE);
			holder.valueText.setText(builder);
			holder.unitText.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.rankBackground.setBackground(
					(context3.getResources().getDrawable(R.drawable.rank_background_calories)));
		}else{
			// Same truncated percentage as the distance row.
			int index = (int)(((float)sportParam / (float)sportParamMax) * 100);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgress(index);
			holder.progressBar.setProgressDrawable(
					(context3.getResources().getDrawable(R.drawable.ic_progressbar_calories)));
			holder.nicknameText.setTextColor((context3.getResources().getColor(R.color.cling_grey_level_7)));
			holder.nicknameText.getPaint().setFakeBoldText(false);
			holder.rankBackground.setBackground(null);
			holder.unitText.setVisibility(View.VISIBLE);
			SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
					ClingCommonUtil.formatValueString(
							3, sportParam), 9, 
					(context3.getResources().getColor(R.color.cling_grey_level_9)));
			holder.unitText.setText(builder);
			 holder.unitText.setTextColor(
					 (context3.getResources().getColor(R.color.cling_grey_level_9)));
			 
		}
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates through the stored context; a recycled row already has its holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context3).inflate(
                    R.layout.list_item_rank, null);
            convertView.setTag(new RankViewHolder(convertView));
        }
        final Object item = getItem(position);
        if (item != null) {
            // Each item must be a Map keyed by the nItem and strItem names read below; any other
            // type throws ClassCastException.
            @SuppressWarnings("unchecked")
			final Map<String, ?> map = (Map<String, ?>) item;
            final RankViewHolder holder = (RankViewHolder) convertView.getTag();  
            
            // These assignments must precede the bind methods below, which read the fields rather
            // than the map.
            rank = DisplayUtils.getInt(map, "nItemRank");
            avatarUrl = DisplayUtils.getString(map, "strItemAvatar"); 
            sportParam = DisplayUtils.getInt(map, "nItemParam"); 
            sportType  = DisplayUtils.getInt(map, "nItemSportType"); 
            sportParamMax = DisplayUtils.getInt(map, "nItemParamMax"); 
            nickname = DisplayUtils.getString(map, "strItemNickname"); 

            loadImage(holder.avatar, avatarUrl, true, true);
            holder.rankText.setText(String.valueOf(rank)); 
            
            holder.nicknameText.setText(nickname);
            // Reset before the sport-type bind because a recycled row may still show the rank-1
            // title block or a hidden progress bar; the bind methods then turn these on or off for
            // this row.
            holder.valueContainer.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            switch (rank) {
				case 1:
                    holder.rankIcon.setVisibility(View.VISIBLE);
                    holder.rankIcon.setImageResource(R.drawable.bg_ranking_first);
                    break;
                case 2:
                	holder.rankIcon.setVisibility(View.VISIBLE);
                    holder.rankIcon.setImageResource(R.drawable.bg_ranking_second);
                    break;
                case 3:
                	holder.rankIcon.setVisibility(View.VISIBLE);
                    holder.rankIcon.setImageResource(R.drawable.bg_ranking_third);
                    break;
                default:
                    // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
                    holder.rankIcon.setVisibility(View.INVISIBLE);
            }
            
            // 0: steps, 1: calories, 2: time, 3: distance
            switch (sportType) {
			case 0:
				this.bindStepsItem(holder);
				break;
			case 1:
				this.bindCaloriesItem(holder);
				break;
			case 2:			
				this.bindTimeItem(holder);
			break;
			case 3:		
				this.bindDistanceItem(holder);
				break;
				
			// An unknown sport type keeps the progress bar visible without setting its progress.
			default:
				break;
			}
            
            // A new listener on each bind; it reads nItemUserId from this row's map only when
            // tapped and passes it as the userid extra.
            holder.itemLayout.setOnClickListener(
            		new View.OnClickListener(){
            			@Override
        				public void onClick(final View view) {
            				Bundle bundle = new Bundle();        					
    						final int userId = DisplayUtils.getInt(map, "nItemUserId"); 
    						LogUtil.logInfo(logTag, "userid is "+userId);
    						bundle.putInt("userid", userId);
    						ClingCommonUtil.startActivityWithExtras(context3,
    										UserHomepageNewV2Activity.class, bundle);
        				}
            			
            		});
        }

        return convertView;
    }	
}
