/*
 * Binds UserProfile rows to the list_item_follow layout for a user list whose detail line depends
 * on the list type chosen at construction. Each bind sets the avatar, the nickname, and a follow
 * status with its icon based on the profile's relation, then a type-specific detail. It attaches
 * two listeners: the follow area forwards the row's user id to an OnFollowClickListener, and a tap
 * elsewhere on the row opens the user's homepage with that id. Because rows are recycled,
 * visibility of the status and follow views is reset on every bind before each branch hides or
 * shows them.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;

public class FollowAdapter extends BaseSectionAdapter {
    private final String logTag = FollowAdapter.class.getSimpleName();
    /**
     * Chooses the detail line in getView; values other than 0, 1, 3 and 4 leave the detail views
     * as the layout or a previous bind left them.
     */
    private int listType;
    /**
     * Receives follow taps; while null, taps on the follow area do nothing.
     */
    private OnFollowClickListener clickListener;

    public interface OnFollowClickListener {
        void onFollowClick(int userId);
    }

    /**
     * Caches the row's child views in the row tag so a recycled row needs no lookups.
     */
    private class FollowViewHolder {
        public RecyclingImageView avatar = null;
        public TextView nameText = null;
        public ImageView genderIcon = null;
        public TextView detailText = null;
        public TextView statusText = null;

        public TextView levelLabel = null;
        public RelativeLayout levelLayout = null;

        public RelativeLayout followLayout = null;
        public ImageView followIcon = null;

        public FollowViewHolder(View view) {
            this.avatar = (RecyclingImageView) view.findViewById(R.id.avatar_imageview);
            this.nameText = (TextView) view.findViewById(R.id.name_textview);
            this.genderIcon = (ImageView) view.findViewById(R.id.male_imageview);
            this.detailText = (TextView) view.findViewById(R.id.tv_user_steps);

            this.statusText = (TextView) view.findViewById(R.id.status_textview);

            this.levelLabel = (TextView) view.findViewById(R.id.level_textview);
            this.levelLayout = (RelativeLayout) view.findViewById(R.id.layout_ratingbar);

            this.followLayout = (RelativeLayout) view.findViewById(R.id.layout_titlebar_left);
            this.followIcon = (ImageView) view.findViewById(R.id.follow_imageview);
        }
    }

    public FollowAdapter(Context context, List items, int type) {
        super(context, items);
        LogUtil.enableTag(this.logTag);
        this.listType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_follow, null);
            convertView.setTag(new FollowViewHolder(convertView));
        }

        final Object item = this.getItem(position);
        if (item != null) {
            final UserProfile userProfile = (UserProfile) item;
            final FollowViewHolder holder = (FollowViewHolder) convertView.getTag();

            // The tag is set only at inflation, so a convertView with no holder is returned
            // unbound.
            if (holder != null) {
                int myUserId = DeviceState.getInstance().getUserId();
                // The id passed to both listeners and compared with the signed-in user's id is
                // read from the profile's status field.
                final int userId = userProfile.status;

                // The signature field is used as the avatar image address; null or empty shows the
                // unregistered-user icon instead.
                if (userProfile.signature != null && userProfile.signature.length() > 0) {
                    this.loadImage(holder.avatar, userProfile.signature, true, true);
                } else {
                    holder.avatar.setImageResource(R.drawable.ic_unregistered_user_small);
                }

                holder.nameText.setText(userProfile.nickname);

                holder.genderIcon
                        .setImageResource(userProfile.gender == 1 ? R.drawable.ic_male
                                : R.drawable.ic_female);
                // The gender icon is chosen but hidden here; only list type 3 shows it.
                holder.genderIcon.setVisibility(View.GONE);

                // Reset to visible first because a recycled row may have had both hidden by the
                // no-relation branch or the own-row check.
                holder.followLayout.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);

                // Branches are tested in order, so a profile for which isRelationFollowed is true
                // gets the mutual text even if a later check would also pass; a profile matching
                // none falls to the follow prompt in the accent color.
                if (userProfile.isRelationFollowed()) {
                    holder.statusText.setText(this.context
                            .getString(R.string.message_followed_each_other));
                    holder.statusText.setTextColor(this.context.getResources().getColor(
                            R.color.cling_secondary));
                    holder.followIcon.setImageResource(R.drawable.ic_followed);
                } else if (userProfile.isRelationActive()) {
                    holder.statusText.setText(this.context
                            .getString(R.string.message_following_this_user));
                    holder.statusText.setTextColor(this.context.getResources().getColor(
                            R.color.cling_secondary));
                    holder.followIcon.setImageResource(R.drawable.ic_following);
                } else if (userProfile.isRelationNone()) {
                    holder.followLayout.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.GONE);
                } else {
                    holder.statusText.setText(this.context.getString(R.string.message_follow_this_user));
                    holder.statusText.setTextColor(this.context.getResources().getColor(
                            R.color.cling_accent));
                    holder.followIcon.setImageResource(R.drawable.ic_follow);
                }

                // follow action click handler
                holder.followLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FollowAdapter.this.clickListener != null) {
                            FollowAdapter.this.clickListener.onFollowClick(userId);
                        }
                    }
                });

                // disable follow if already following
                if (userProfile.isRelationActive()) {
                    // A disabled view does not run its click listener, so onFollowClick is not
                    // sent for these rows.
                    holder.followLayout.setEnabled(false);
                } else {
                    holder.followLayout.setEnabled(true);
                }

                // hide follow action if it's me
                if (myUserId == userId) {
                    // Runs after the relation branches, so it overrides whatever they made
                    // visible.
                    holder.followLayout.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.GONE);
                }

                // 0: level, 4: distance, 1: steps, 3: signature
                switch (this.listType) {
                    // Every row of one adapter takes the same case, since listType is fixed at
                    // construction.
                    case 0:
                        holder.detailText.setVisibility(View.GONE);
                        holder.levelLabel.setVisibility(View.VISIBLE);
                        holder.levelLayout.setVisibility(View.VISIBLE);

                        // The level is shown as LV. followed by the number, for example LV.5 for
                        // level 5, with a star rating drawn into levelLayout.
                        String rating = String.valueOf(userProfile.level);
                        if (rating != null) {
                            holder.levelLabel.setText("LV." + rating);
                            ClingCommonUtil.drawStarRating(this.context, userProfile.level,
                                    holder.levelLayout, 0, 8);
                        }
                        break;
                    case 4:
                        holder.detailText.setVisibility(View.VISIBLE);
                        holder.levelLabel.setVisibility(View.GONE);
                        holder.levelLayout.setVisibility(View.GONE);

                        // Distance and steps text each use their own color, with the secondary
                        // color passed to the span formatter.
                        holder.detailText.setTextColor(this.context.getResources().getColor(
                                R.color.cling_distance));

                        CharSequence distanceString = ClingCommonUtil
                                .formatSpannableDistance(userProfile.distance,
                                        this.context.getResources().getColor(
                                                R.color.cling_secondary));

                        holder.detailText.setText(distanceString);
                        break;
                    case 1:
                        holder.detailText.setVisibility(View.VISIBLE);
                        holder.levelLabel.setVisibility(View.GONE);
                        holder.levelLayout.setVisibility(View.GONE);

                        holder.detailText.setTextColor(this.context.getResources().getColor(
                                R.color.cling_steps));

                        CharSequence stepString = ClingCommonUtil
                                .formatSpannableByInt(userProfile.steps, this.context.getResources()
                                        .getColor(R.color.cling_secondary));

                        holder.detailText.setText(stepString);
                        break;
                    case 3:
                        // Shows the signature text, the same field loaded as the avatar above, and
                        // makes the gender icon visible.
                        holder.levelLabel.setVisibility(View.GONE);
                        holder.levelLayout.setVisibility(View.GONE);
                        holder.genderIcon.setVisibility(View.VISIBLE);

                        holder.detailText.setText(userProfile.signature);
                        break;
                    default:
                        break;
                }

                // A new listener is attached on every bind so it captures this row's user id; the
                // extras key is userid.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("userid", userId);
                        ClingCommonUtil.startActivityWithExtras(FollowAdapter.this.context,
                                UserHomepageNewV2Activity.class, bundle);
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Replaces any earlier listener; pass null to stop follow callbacks.
     */
    public void setOnFollowClickListener(OnFollowClickListener listener) {
        this.clickListener = listener;
    }
}
