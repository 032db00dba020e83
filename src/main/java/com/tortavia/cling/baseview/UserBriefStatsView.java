/*
 * Profile summary strip: the constructor inflates a layout and keeps its four text views. bind
 * then fills them with the sign-up date, a figure derived from the sign-up time, and step and
 * distance totals from a UserProfile.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.DateUtils;
import app.util2.ClingCommonUtil;
import app.model2.UserProfile;
import resources.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserBriefStatsView extends ClingBaseView
{
    private TextView dateView;
    private TextView firstStatView;
    private TextView secondStatView;
    private TextView thirdStatView;


    /**
     * Must follow construction, since it writes to the views the constructor looked up; profile
     * must be non-null.
     */
    public void bind(UserProfile profile)
    {
        // signupTime goes to a seconds formatter; Locale.US keeps the year, month and day digits
        // in a fixed style whatever the device language.
        String dateStr = DateUtils.formatSeconds(profile.signupTime, new SimpleDateFormat("yyyy/MM/dd", Locale.US));
        // The formatted date is inserted into the sign-in time string as a format argument.
        String dateFormat = String.format(context.getString(R.string.social_user_head_view_profile_label_sign_in_time), dateStr);
        dateView.setText(dateFormat);

        // The hours figure is also derived from the sign-up time, not from a separate duration
        // field.
        SpannableStringBuilder hour = ClingCommonUtil.formatSpannableHours(profile.signupTime);
        firstStatView.setText(hour);

        SpannableStringBuilder steps = ClingCommonUtil.formatSpannableSteps(profile.totalSteps);
        secondStatView.setText(steps);

        SpannableStringBuilder distance = ClingCommonUtil.formatSpannableGray(profile.totalDistance);
        thirdStatView.setText(distance);

    }




    public UserBriefStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootView = layoutInflater.inflate(R.layout.layout_login_my_simple_account_stats, null, true);

        dateView = (TextView)rootView.findViewById(R.id.tv_signup_date);
        firstStatView = (TextView)rootView.findViewById(R.id.tv_signup_hours);
        secondStatView = (TextView)rootView.findViewById(R.id.tv_signup_steps);
        thirdStatView = (TextView)rootView.findViewById(R.id.tv_signup_distance);

        addView(rootView);
    }

}
