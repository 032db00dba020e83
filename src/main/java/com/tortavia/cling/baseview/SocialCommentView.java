/*
 * Displays one comment: avatar, gender icon, nickname, relative post time and text, all filled
 * from a Comment by setComments. It either inflates its own layout or binds to a root view the
 * caller supplies. In both cases it finds the child views before wiring the avatar click. Avatar
 * clicks report the user id stored by the last setComments to the registered listener.
 */
package com.tortavia.cling.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.TimeFormat;
import app.model.Comment;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

public class SocialCommentView extends ClingBaseView {
	private RecyclingImageView avatarView;
	private ImageView genderIcon;
	private TextView nicknameView;
	private TextView postDateView;
	private TextView detailsView;

	private String logTag = SocialCommentView.class.getSimpleName();
	private OnAvatarClickListener listener;
	/**
	 * Zero until setComments runs, so an earlier avatar click reports 0.
	 */
	private int userId;
	
	public interface OnAvatarClickListener {
		public void onAvatarClick(int uid);
	}

	@SuppressLint("InflateParams")
	public SocialCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LogUtil.enableTag(logTag);
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.widget_social_comment_layout, null, true);
		initViews(rootView, context, attrs);
		setListeners();
		addView(rootView, 0);
	}

	/**
	 * The given root view is not added here; it stays in whatever hierarchy the caller placed it.
	 */
	public SocialCommentView(View rootView, Context context, AttributeSet attrs) {
		super(rootView, context, attrs);
		LogUtil.enableTag(logTag);
		initViews(rootView, context, attrs);
		setListeners();
	}

	public void setListeners() {
		this.avatarView.setOnClickListener(avatarClickListener);
	}

	public ImageView getAvatarView() {
		return this.avatarView;
	}

		
	private View.OnClickListener avatarClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// Reacts only to the avatar and only while a listener is set.
				if (v.equals(avatarView)) {
					listener.onAvatarClick(userId);
				}
			}
		}
	};

	public void setGender(int gender) {
		int resId;

		// 0 selects the boy icon; every other value selects the girl icon.
		if (gender == 0) {
			resId = R.drawable.personal_age_boy;
		} else {
			resId = R.drawable.personal_age_girl;
		}

		this.genderIcon.setImageResource(resId);
	}

	public void setNickname(String nickname) {
		// A null nickname leaves the previous text in place, as a null in setDetails does; this
		// matters when the view is filled again.
		if (nickname != null) {
			this.nicknameView.setText(nickname);
		}
	}

	public void setPostDate(long timestamp) {
		String sDate = TimeFormat.formatTimeAgo(timestamp);
		this.postDateView.setText(sDate);
	}

	public void setDetails(String details) {
		if (details != null) {
			this.detailsView.setText(details);
		}
	}
	
	public void setListener(OnAvatarClickListener listener) {
		this.listener = listener;
	}


	public void initViews(View rootView, Context context, AttributeSet attrs) {
		this.avatarView = (RecyclingImageView) rootView
				.findViewById(R.id.comment_avatar);
		this.genderIcon = (ImageView) rootView
				.findViewById(R.id.comment_gender_icon);
		this.nicknameView = (TextView) rootView
				.findViewById(R.id.comment_profile_nickname);
		this.postDateView = (TextView) rootView
				.findViewById(R.id.comment_dateview);
		this.detailsView = (TextView) rootView.findViewById(R.id.comment_post);
	}

	public void setComments(Comment comments) {
		if (comments != null) {
			// The avatar image is requested only when the inherited presenter is set; otherwise
			// the previous image stays.
			if (presenter != null) {
				presenter.loadImageWithFlags(this.avatarView, comments.avatar,
						responseListener, true, true);
			}
			setGender(comments.gender);
			setNickname(comments.nickname);
			setPostDate(comments.time);
			setDetails(comments.content);
			userId = comments.userId;
		}
	}
	


}
