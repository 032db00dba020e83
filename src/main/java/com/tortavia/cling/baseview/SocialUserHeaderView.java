/*
 * Builds a social profile header: inflates a fixed layout, looks up its child views and shows a
 * user's nickname, level, sign-up date and avatar. setUser is the main entry point, and it needs a
 * non-null profile. It picks which parts to show from two things: whether the profile is the
 * device's own user and whether compact mode is on. Taps on the avatar or the action button are
 * sent to an optional SocialUserHeaderListener, along with the last profile passed to setUser. The
 * *Visible helpers use INVISIBLE for the action and level views, so their space is kept, and GONE
 * for the others.
 */
package com.tortavia.cling.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ImageCache;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SocialUserHeaderView extends ClingBaseView {

    /**
     * Log tag; the constructor enables logging for it.
     */
    private String tag = SocialUserHeaderView.class.getSimpleName();

    private ImageView backgroundView;
    private RecyclingImageView avatarView;
    private ImageView actionButton;
    private ImageView levelIcon;
    private RelativeLayout layoutLevel;
    private TextView textview1;
    private RelativeLayout layoutGenderNickname = null;
    private ImageView imgvGender = null;
    private TextView txtvNickname = null;
    private TextView textview2;
    private View dividerView;

    /**
     * Stored by initViews so setUser can later read the sign-in-time format string.
     */
    private Context viewContext;

    /**
     * Last profile given to setUser, forwarded to listener callbacks; it is null until setUser
     * runs.
     */
    private UserProfile user;

    private SocialUserHeaderListener listener;

    /**
     * Picks the second branch in setUser, which hides the divider and always shows the level and
     * sign-up date.
     */
    private boolean isCompactMode=false;

    public interface SocialUserHeaderListener {
        void onAvatarClicked(UserProfile user);

        void onActionClicked(UserProfile user);
    }

    @SuppressLint("InflateParams")
    public SocialUserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(tag);
        LogUtil.logInfo(tag, "SocialUserHeaderView() entered.");
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.layout_social_user_header, null, true);
        initViews(rootView, context, attrs);
        bindClickListeners();
        setActionVisible(false);
        setLevelVisible(false);
        setTextview2Visible(false);
        addView(rootView, 0); //never forget to add view to parent
    }

    /**
     * Shows the shared ImageCache bitmap in the background image when one is present; otherwise
     * the current background is left as it is.
     */
    public void loadCachedAvatar() {
        final ImageCache imageCache = ImageCache.getInstance();
        Bitmap cachedAvatar = imageCache.bitmap;
        if (cachedAvatar != null) {
            backgroundView.setImageBitmap(cachedAvatar);
        }
    }

    public void setActionVisible(boolean isVisible) {
        actionButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setGenderLayoutVisible(boolean isVisible) {
        // GONE removes the gender/nickname row from layout entirely, unlike the action and level
        // views, which only turn INVISIBLE.
        layoutGenderNickname.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setLevelVisible(boolean isVisible) {
        // The level container and its icon are toggled together so the icon never shows without
        // its container.
        layoutLevel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        levelIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

    }

    public void setTextview2Visible(boolean isVisible) {
        textview2.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * One shared listener serves both views and tells them apart by identity in onClick.
     */
    protected void bindClickListeners(){
        avatarView.setOnClickListener(clickListener);
        actionButton.setOnClickListener(clickListener);
    }

    /**
     * Must run before any setter, because every setter dereferences the fields assigned here.
     */
    protected void initViews(View rootView, Context context, AttributeSet attrs){
        this.viewContext = context;
        backgroundView = (ImageView) rootView.findViewById(R.id.imgv_profilebg);
        avatarView = (RecyclingImageView) rootView.findViewById(R.id.imgv_avatar);
        actionButton = (ImageView) rootView.findViewById(R.id.rltlayout_action);
        levelIcon = (ImageView) rootView.findViewById(R.id.imgv_level);
        layoutLevel = (RelativeLayout) rootView.findViewById(R.id.rltlayout_level);
        textview1 = (TextView) rootView.findViewById(R.id.tv_activity_name);
        layoutGenderNickname = (RelativeLayout) rootView.findViewById(R.id.rltlayout_gender_nickname);
        imgvGender = (ImageView) rootView.findViewById(R.id.imgv_gender);
        txtvNickname = (TextView) rootView.findViewById(R.id.txtv_nickname);
        textview2 = (TextView) rootView.findViewById(R.id.tv_activity_time);
        dividerView = rootView.findViewById(R.id.divider);
    }

    /**
     * Does nothing when no listener is registered; any other view that uses this listener is
     * ignored.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            } else if (v.equals(avatarView)) {
                listener.onAvatarClicked(user);
            } else if (v.equals(actionButton)) {
                listener.onActionClicked(user);
            }
        }
    };

    /**
     * The profile counts as the device's own user when user.status equals DeviceState's user id.
     * In normal mode, your own profile shows only the nickname. Anyone else also gets the level
     * view and second text, and the action button appears only when relationship == 1. Compact
     * mode always shows the level and second text and fills the second text with the sign-up date.
     */
    public void setUser(UserProfile user) {
        this.user = user;

        if (!isCompactMode) {
            if (user.status == DeviceState.getInstance().getUserId()) {
                setTextview1String(user.nickname);
                setActionVisible(false);
                setLevelVisible(false);
                setTextview2Visible(false);
            } else {
                setTextview1String(user.nickname);
                if (user.relationship == 1) {
                    setActionVisible(true);
                } else {
                    setActionVisible(false);

                }
                setLevelVisible(true);
                setTextview2Visible(true);
                // Fills the level container from user.level via the base-class helper, using the
                // sizes 12 and 9.
                addSubView(user.level, layoutLevel, 12, 9);

            }
        } else {
            if (user.status == DeviceState.getInstance().getUserId()) {
                setTextview1String(user.nickname);
                setActionVisible(false);
            } else {
                setTextview1String(user.nickname);
                if (user.relationship == 1) {
                    setActionVisible(true);
                } else {
                    setActionVisible(false);

                }
            }
            dividerView.setVisibility(View.GONE);
            setLevelVisible(true);
            setTextview2Visible(true);
            addSubView(user.level, layoutLevel, 12, 9);

            // signupTime is formatted as yyyy/MM/dd with Locale.US so the digits and separators
            // don't depend on the device locale.
            String date = DateUtils.formatSeconds(user.signupTime, new SimpleDateFormat("yyyy/MM/dd", Locale.US));
            setTextview2String(String.format(viewContext.getString(R.string.social_user_head_view_profile_label_sign_in_time), date));
        }

        // The avatar is loaded from user.signature only when the base view has a presenter, so the
        // avatar stays unchanged without one.
        if(presenter !=null) {
            presenter.loadImageWithFlags(avatarView,user.signature,responseListener,true,true);

        }

    }

    /**
     * Wraps an already-inflated rootView without adding it to this view and without resetting
     * visibility, so the caller owns attaching it.
     */
    public SocialUserHeaderView(View rootView, Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(rootView, context, attrs);
        bindClickListeners();
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public ImageView getImgvGender() {
        return imgvGender;
    }

    public RelativeLayout getLayoutGenderNickname() {
        return layoutGenderNickname;
    }

    public RelativeLayout getLayoutLevel() {
        return layoutLevel;
    }

    public TextView getTxtvNickname() {
        return txtvNickname;
    }

    public void setBackgroundRes(int backgroundRes) {
        backgroundView.setImageResource(backgroundRes);
    }

    /**
     * Passing null turns tap handling off, because onClick returns early.
     */
    public void setSocialUserHeaderListener(SocialUserHeaderListener listener) {
        this.listener = listener;
    }

    public void setTextview1String(String text) {
        textview1.setText(text);
    }

    public void setTextview2String(String text) {
        textview2.setText(text);
    }
}
