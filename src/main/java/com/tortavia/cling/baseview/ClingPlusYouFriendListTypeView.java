/*
 * A row view that lays out up to five users side by side from a list of UserBrief. It takes the
 * ranking values and avatar URLs from lists set beforehand and matches them by index. The setters
 * only store references, so nothing appears until refreshUsers builds the cells, and the setters
 * must be called first. Avatars load through the presenter and responseListener inherited from
 * ClingBaseView, and loading is skipped while there is no presenter.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.UserBrief;
import app.net.ResponseListener;

import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;

/**
 * One row of users of a plus-you list (hottest, most active, same city): each user's avatar,
 * nickname and, for the first two lists, the value that ranks them. Tapping the row asks for the
 * whole list of its type.
 */
public class ClingPlusYouFriendListTypeView extends ClingBaseView {

    public interface OnNavClickListener {
        void onNavClick(int friendListType);
    }

    private static final int MAX_USERS = 5;

    private final LinearLayout usersRow;
    /**
     * Reported unchanged on a click; it stays 0 until setFriendListType is called.
     */
    private int friendListType;
    /**
     * Shared by setHottestValue and setMostActiveLevel, so whichever is called last decides what
     * is shown.
     */
    private List values;
    private List avatars;
    private ResponseListener networkResponse;
    private OnNavClickListener navClickListener;

    public ClingPlusYouFriendListTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        usersRow = new LinearLayout(context);
        addView(usersRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The whole row is one click target; single users are not.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navClickListener != null) navClickListener.onNavClick(friendListType);
            }
        });
    }

    public void setFriendListType(int type) {
        friendListType = type;
    }

    /** The users whose "param" is shown as their popularity. */
    public void setHottestValue(List users) {
        values = users;
    }

    /** The users whose "param" is shown as their activity level. */
    public void setMostActiveLevel(List users) {
        values = users;
    }

    /** Answers the avatar downloads when this view has no network service of its own. */
    public void setNetworkResponse(ResponseListener listener) {
        networkResponse = listener;
    }

    public void setAvatars(List users) {
        avatars = users;
    }

    public void setOnClickNavListener(OnNavClickListener listener) {
        navClickListener = listener;
    }

    /** Shows the first users of the list, with the values and avatars set before. */
    public void refreshUsers(List users) {
        // Old cells are removed on every call, so calling again replaces the row, and a null list
        // leaves it empty.
        usersRow.removeAllViews();
        if (users == null) return;
        float density = getResources().getDisplayMetrics().density;
        // Stops at MAX_USERS: a list of eight shows its first five, and a list of three shows
        // three wider cells.
        for (int i = 0; i < users.size() && i < MAX_USERS; i++) {
            UserBrief user = (UserBrief) users.get(i);
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            RecyclingImageView avatar = new RecyclingImageView(getContext());
            cell.addView(avatar, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
            TextView name = new TextView(getContext());
            name.setText(user.nickname);
            name.setSingleLine(true);
            cell.addView(name);
            // A value shows only when the values list holds a UserBrief at the same index; a
            // shorter or missing values list leaves those cells with a name only.
            if (values != null && i < values.size() && values.get(i) instanceof UserBrief) {
                TextView value = new TextView(getContext());
                value.setText(((UserBrief) values.get(i)).param);
                cell.addView(value);
            }
            // Width 0 with weight 1 gives every cell an equal share of the row.
            usersRow.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            if (avatars != null && i < avatars.size() && presenter != null) {
                String url = ((UserBrief) avatars.get(i)).avatar;
                // The inherited responseListener takes precedence; networkResponse is used only
                // when that one is null.
                ResponseListener listener = responseListener != null ? responseListener : networkResponse;
                // A null or empty URL leaves the avatar view blank.
                if (url != null && !url.isEmpty()) presenter.loadImage(avatar, url, listener);
            }
        }
    }
}
