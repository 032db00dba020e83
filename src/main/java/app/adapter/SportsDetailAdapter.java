/*
 * Displays a sports award detail as one large row of view type 0, with rows of type 1 and above
 * drawn by SocialFeedAdapter. The row's image and action button share one click listener that
 * routes taps to the registered DetailClickListener. Binding reads a SportsAwardsData from the row
 * map to show the award image, the count and, below level 2, the action button.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model.SportsAwardsData;
import app.util.LogUtil;

/**
 * view adapter (item list) for sports awards detail
 */
public class SportsDetailAdapter extends SocialFeedAdapter {
    private String TAG = SportsDetailAdapter.class.getSimpleName();

    /**
     * Routes by view id: the award image triggers onSecondaryAction and the action button triggers
     * onPrimaryAction; with no listener set, taps are only logged.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtil.logInfo(TAG, "sports detail adapter clicked., id=%d", view.getId());
            if (clickListener != null) {
                if (view.getId() == R.id.sp_award_image ) {
                    clickListener.onSecondaryAction();
                } else if ( view.getId() == R.id.sp_award_action) {
                    clickListener.onPrimaryAction();
                }
            }
        }
    };

    private DetailClickListener clickListener;

    public SportsDetailAdapter(Context context, List data) {
        // Passes user id 0 and no menu or icon arrays to the parent.
        super(context, data, 0, null, null);
        LogUtil.enableTag(TAG);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final int viewType = getItemViewType(position);

        if (viewType >= 1) {
            View social = super.getView(position, view, viewGroup);
            if (social != null) {
                return social;
            }
        }

        LogUtil.logInfo(TAG, "getView(): pos=%d, viewtype=%d", position, viewType);

        if (view == null) {
            if (viewType != 0) {
                return view;
            }
            view = inflater.inflate(R.layout.profile_medal_large_display, null);
            InnerHolder holder = new InnerHolder(view);
            view.setTag(holder);
            // Both click targets are wired once at inflation; the shared listener tells them apart
            // by id.
            holder.action.setOnClickListener(onButtonClickListener);
            holder.image.setOnClickListener(onButtonClickListener);
        }

        Object item = getItem(position);
        if (viewType == 0 && item != null) {
            Map itemsMap = (Map) item;
            // The award data is read from the row map under the key "supertop".
            SportsAwardsData saData = (SportsAwardsData) itemsMap.get("supertop");


            InnerHolder holder = (InnerHolder) view.getTag();
            SportsAwardsData.AwardItem award = saData.award;
            if (award != null) {
                if (award.imageUrl != null) {
                    loadImage(holder.image, award.imageUrl, false, false);
                }

                // Levels of 2 and above hide the action button: level 2 hides it, while level 1
                // keeps it as inflated.
                if (saData.award.level >= 2) {
                    holder.action.setVisibility(View.GONE);
                }
            }
            // The title shows the count as a plain integer formatted with Locale.US.
            holder.title.setText(String.format(Locale.US, "%d", saData.count));
        }
        return view;
    }

    public void setClickListener(DetailClickListener listener) {
        clickListener = listener;
    }

    public interface DetailClickListener {
        public void onPrimaryAction();
        public void onSecondaryAction();
    }

    private class InnerHolder {
        RecyclingImageView image;
        TextView title;
        View action;

        public InnerHolder(View parent) {
            image = parent.findViewById(R.id.sp_award_image);
            title = parent.findViewById(R.id.sp_award_title);
            action = parent.findViewById(R.id.sp_award_action);
        }
    }

}
