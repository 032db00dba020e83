/*
 * Renders a user's profile card from the UserProfile stored under "UserProfile" in each row's map.
 * The profile_user_info layout is inflated once per row view with a holder kept as its tag. Each
 * bind fills the avatar, gender icon, name, join date, signature, age, location and occupation.
 * When an optional field is null its view is left as it was, except age, which falls back to age2.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.LogUtil;

public class UserProfileAdapter extends BaseSectionAdapter {
    private static final String TAG = "UserProfileAdapter";

    public UserProfileAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = inflater.inflate(R.layout.profile_user_info, null);
            UserProfileHolder holder = new UserProfileHolder(view);
            view.setTag(holder);
        }

        // Every item is cast to Map, so rows must hold maps; a null item, or a map without a
        // profile, leaves the view unbound.
        Map map_ = (Map)getItem(position);
        if (map_ != null) {
            UserProfile upm = (UserProfile)map_.get("UserProfile");
            if(upm != null) {
                UserProfileHolder holder = (UserProfileHolder) view.getTag();

                if (upm.signature != null) {
                    loadImage(holder.avatar, upm.signature, true, true);
                }

                // Gender 0 selects the male icon; any other value selects the female one.
                holder.genderIcon.setImageResource((upm.gender == 0) ? R.drawable.info_male : R.drawable.info_female);
                if (upm.nickname != null) {
                    holder.nameText.setText(upm.nickname);
                }

                if (upm.stepSummary != null) {
                    // signupTime is formatted as year/month/day and inserted into the
                    // profile_social_joined_date string through String.format.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                    String dateString = DateUtils.formatSeconds(upm.stepSummary.signupTime, sdf);
                    String replacedString = String.format(context.getString(R.string.profile_social_joined_date), dateString);
                    holder.joinDateText.setText(replacedString);
                }

                if (upm.signature != null) {
                    holder.signatureText.setText(upm.signature);
                }

                // Age comes from the birthday when one is present, otherwise from the stored age2
                // number.
                if (upm.birthday != null) {
                    LogUtil.logInfo(TAG, "birthday=%s", upm.birthday);
                    holder.ageText.setText(String.valueOf(DateUtils.getAge(upm.birthday)));
                } else {
                    holder.ageText.setText(String.format(Locale.US, "%d", upm.age2));
                }

                // Location and career are set without null checks, unlike the fields above.
                holder.locationText.setText(upm.location);

                holder.occupationText.setText(upm.career);
                // The tag is enabled here, during binding, rather than in the constructor.
                LogUtil.enableTag(TAG);
                LogUtil.logInfo(TAG, "upm.mnRelationship=%d", upm.relationship);

            }
        }

        return view;
    }

    /**
     * Holds the eight child views looked up once from profile_user_info.
     */
    private class UserProfileHolder {
        public RecyclingImageView avatar;
        public ImageView genderIcon;
        public TextView nameText;
        public TextView joinDateText;
        public TextView signatureText;
        public TextView ageText;
        public TextView locationText;
        public TextView occupationText;


        public UserProfileHolder(View parent) {
            avatar = parent.findViewById(R.id.profile_avatar);
            genderIcon = parent.findViewById(R.id.profile_gender_icon);
            nameText = parent.findViewById(R.id.social_user_name);
            joinDateText = parent.findViewById(R.id.social_join_date);
            signatureText = parent.findViewById(R.id.social_signature);
            ageText = parent.findViewById(R.id.social_age);
            locationText = parent.findViewById(R.id.social_location);
            occupationText = parent.findViewById(R.id.social_occupation);
        }
    }
}
