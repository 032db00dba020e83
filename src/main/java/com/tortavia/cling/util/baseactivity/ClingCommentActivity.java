/*
 * Adds @-mention support to an article comment dialog. When the dialog opens for an article, a
 * deduplicated list of people who commented on or praised it (minus the current user) is built,
 * and a full-window picker view is created on first use. Typing a single '@' hides the dialog and
 * shows the picker. Confirming restores the dialog, merges the chosen people into selectedFriends
 * and inserts their nicknames at the cursor. atPanelShown records the requested picker state,
 * which the back key and slide-animation callbacks consult.
 */
package com.tortavia.cling.util.baseactivity;

import app.model.Article;
import app.model.Comment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.baseview.SocialAtSomeOneView;
import com.tortavia.cling.social.tip.TipActivity;

import java.util.ArrayList;

import app.model2.MemberProfile;
import app.model2.UserProfile;

/**
 * 评论Activity，
 * 
 */
public abstract class ClingCommentActivity extends ClingContentCacheActivity {
	/** 评论at功能的视图 */
	protected SocialAtSomeOneView	atSomeOneView		= null;
	/** 好友候选列表 */
	protected ArrayList<Comment>	friendCandidates	= null;

	/**
	 * Article last passed to showCommentDialog; null when no loaded article has the given id.
	 */
	protected Article				currentTip			= null;

	/** at评论功能选择的好友列表 */
	protected ArrayList<Comment>	selectedFriends		= new ArrayList<Comment>();

	/**
	 * 评论编辑框文本变化监听
	 */
	protected TextWatcher			atTextWatcher		= new TextWatcher() {
															@Override
															public void beforeTextChanged(
																CharSequence s,
																int start,
																int count,
																int after) {
															}

															@Override
															public void onTextChanged(
																CharSequence s,
																int start,
																int before,
																int count) {
																// Only a one-character insertion triggers the
																// picker: typing '@' gives count 1, while pasting
																// "@bob" gives count 4 and is ignored.
																if (count == 1
																	&& s
																		.charAt(start) == '@') {
																	showAtPanel();
																}
															}

															@Override
															public void afterTextChanged(
																Editable s) {

															}
														};

	/**
	 * Picker state last requested through setAtPanelVisible, which may differ from the view's
	 * actual visibility until onSlideAnimationDone runs.
	 */
	protected boolean				atPanelShown		= false;

	/**
	 * With no view or no candidates the '@' stays plain text and the dialog stays open.
	 */
	protected void showAtPanel() {
		if (atSomeOneView != null && friendCandidates != null
			&& friendCandidates.size() > 0) {
			setAtPanelVisible(true, true);
			/** 隐藏评论对话框 */
			setDialogVisible(false);
		}
	}

	protected void setAtPanelVisible(boolean visible, boolean animate) {
		// Does nothing if the view was never created or the state already matches, so repeated
		// calls are harmless.
		if (atSomeOneView != null && atPanelShown != visible) {
			atPanelShown = visible;
			if (!animate) {
				atSomeOneView.setVisibility(visible ? View.VISIBLE : View.GONE);
			} else {
				atSomeOneView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

		}
	}

	/**
	 * 在输入文本框中找到被@的好友
	 */
	protected ArrayList<Comment> findMentionedFriends(
		final String strDisplayText,
		final ArrayList<Comment> al) {
		// Never returns null. A friend matches if "@nickname" occurs anywhere in the text:
		// "@Annabel" matches both Ann and Annabel, while "@Ann" matches only Ann.
		ArrayList<Comment> result = new ArrayList<Comment>();
		if (al != null && al.size() > 0 && strDisplayText != null
			&& strDisplayText.length() > 0) {
			for (Comment cmt : al) {
				if (cmt.nickname != null
					&& strDisplayText.contains("@" + cmt.nickname)) {
					result.add(cmt);
				}
			}
		}
		return result;
	}

	protected void ensureAtView() {
		// Built once and added over the window content, filling it and starting hidden; later
		// calls reuse it, and its data and listener are replaced each time.
		if (ClingCommentActivity.this.atSomeOneView == null) {
			ClingCommentActivity.this.atSomeOneView = new SocialAtSomeOneView(
				this,
				null);
			RelativeLayout.LayoutParams rwp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
			ClingCommentActivity.this.atSomeOneView.setVisibility(View.GONE);
			ClingCommentActivity.this.atSomeOneView.setTitle(2131823955);
			ClingCommentActivity.this.getWindow().addContentView(
				ClingCommentActivity.this.atSomeOneView,
				rwp);
		}
	}

	protected ArrayList<Comment> collectFriendCandidates(
		final Article ai) {
		// Stays null when the article is null or has no comments and no praises.
		ArrayList<Comment> al = null;
		if (ai != null) {
			/** 填充数据 */
			MemberProfile sharedHelper = DeviceState.getInstance()
				.getSharedHelper();
			/**
			 * 发了新评论的人，自动加入到好友列表的头部，以便再次倒@
			 */
			if (ai.comments != null && ai.comments.size() > 0) {
				al = new ArrayList<Comment>();
				/** 遍历所有评论过的人 */
				for (int i = 0; i < ai.comments.size(); i++) {
					/** 如果不是自己的评论 */
					if (((Comment) ai.comments.get(i)).userId != sharedHelper.status) {
						boolean distinct = true;
						if (al.size() > 0) {
							for (int j = 0; j < al.size(); j++) {
								if (((Comment) ai.comments.get(i)).userId == al.get(j).userId) {
									distinct = false;
									break;
								}
							}
						}
						/** 不重复则添加到好友列表中 */
						if (distinct) {
							al.add((Comment) ai.comments.get(i));
						}
					}
				}
			}
			/** 有人赞过的，并且不是自己 */
			if (ai.praises != null && ai.praises.size() > 0) {
				if (al == null) {
					al = new ArrayList<Comment>();
				}
				// Praisers are appended after commenters and deduplicated against them. With
				// comments by 5, 7, 5, praises by 7 and 9, and self 3, the result is [5, 7, 9].
				for (int i = 0; i < ai.praises.size(); i++) {
					if (((UserProfile) ai.praises.get(i)).status != sharedHelper.status) {
						boolean distinct = true;
						if (al.size() > 0) {
							for (int j = 0; j < al.size(); j++) {
								if (((UserProfile) ai.praises.get(i)).status == al.get(j).userId) {
									distinct = false;
									break;
								}
							}
						}
						if (distinct) {
							// Each praiser is wrapped in a new Comment that copies its identity
							// fields, so the picker receives a single type.
							Comment cmt = new Comment();
							cmt.userId = ((UserProfile) ai.praises.get(i)).status;
							cmt.nickname = ((UserProfile) ai.praises.get(i)).nickname;
							cmt.avatar = ((UserProfile) ai.praises.get(i)).avatar;
							cmt.province = ((UserProfile) ai.praises.get(i)).province;
							cmt.gender = ((UserProfile) ai.praises.get(i)).gender;
							al.add(cmt);
						}
					}
				}
			}
		}
		return al;
	}

	private void showFriendPicker(final Article ai) {
		if (ai != null) {
			// Rebuilt each time the dialog opens. If it is empty, the view and listener are left
			// untouched.
			friendCandidates = collectFriendCandidates(ai);
			if (friendCandidates != null && friendCandidates.size() > 0) {
				ensureAtView();
				ClingCommentActivity.this.atSomeOneView.setFriendData(
					friendCandidates,
					getResources().getString(2131825310));
				ClingCommentActivity.this.atSomeOneView
					.setOnConfirmClickListener(new SocialAtSomeOneView.OnConfirmClickListener() {
						@Override
						public void onConfirm() {
							/** 隐藏at面板 */
							setAtPanelVisible(false, true);
							/** 显示评论对话框 */
							setDialogVisible(true);
							/** 获取选中的Friends */
							/** 显示到edittext中 */
							ArrayList<Comment> marrCmtMFriendsList = ClingCommentActivity.this.atSomeOneView
								.getSelectedFriendsList();
							if (marrCmtMFriendsList != null
								&& marrCmtMFriendsList.size() > 0) {
								ClingCommentActivity.this.atSomeOneView
									.notifyAdapterChanged();
								/** 查找新好友 */
								if (marrCmtMFriendsList.size() > 0) {
									/** 合并list */
									for (int i = 0; i < marrCmtMFriendsList
										.size(); i++) {
										// Duplicates are matched by userId, so selecting the same
										// person again does not grow selectedFriends.
										if (!containsFriend(
											selectedFriends,
											marrCmtMFriendsList.get(i))) {
											selectedFriends.add(marrCmtMFriendsList
												.get(i));
										}
									}
									LogUtil
										.logInfo(
											logTag,
											"marrCmtMFriendsList after is "
												+ selectedFriends.toString());
									String strFriends = "";
									/** 加入到EditText */
									for (int i = 0; i < marrCmtMFriendsList
										.size(); i++) {
										// The first nickname gets no '@' because the user has
										// already typed one. Ann and Bo become "Ann @Bo ".
										strFriends = (i == 0 ? strFriends
											: (strFriends + " @"))
											+ marrCmtMFriendsList.get(i).nickname;
									}
									strFriends += " ";

									LogUtil.logInfo(logTag, "strFriends is "
										+ strFriends);
									/** 获取edittext的当前光标 */
									int nInsertPosition = mEditInputServer
										.getSelectionStart();
									LogUtil.logInfo(logTag,
										"nInsertPosition is "
											+ nInsertPosition);
									/** 插入 */
									Editable edt = mEditInputServer
										.getEditableText();
									// A negative cursor, or one at or past the end, appends; any
									// other position inserts at the cursor.
									if (nInsertPosition < 0
										|| nInsertPosition >= edt.length()) {
										edt.append(strFriends);
									} else {
										edt.insert(nInsertPosition,
											strFriends);
									}
								}
							}
						}
					});
			}
		}
	}

	@Override
	protected void showCommentDialog(int nPosition) {
		if (contentList != null && contentList.size() > 0) {
			/** 找到被评论的帖子 */
			Article ai = findTipById(nPosition);
			currentTip = ai;
			// Candidates are prepared before the dialog is shown, so an '@' typed right away can
			// open the picker.
			showFriendPicker(ai);
			super.showCommentDialog(nPosition);
			/** 添加@输入监听 */
			mEditInputServer.addTextChangedListener(atTextWatcher);
		}
	}

	/** 在当前页直接评论，否则打开帖子详情页评论 */
	@Override
	protected void onContentCommentClick(int nTipId) {
		if (isContentMode) {
			showCommentDialog(nTipId);
		} else {
			Bundle bd = new Bundle();
			// The article id and a comment flag are passed to the detail screen under these keys.
			bd.putInt("tipid", nTipId);
			bd.putBoolean("CommentClicked", true);
			openActivityWithBundle(TipActivity.class, bd);
		}
	}

	/**
	 * Linear search of contentList by article id; returns null on no match.
	 */
	private Article findTipById(int i) {
		if (contentList != null && contentList.size() > 0) {
			for (Object obj : contentList) {
				Article ai = (Article) obj;
				if (ai.id == i) {
					return ai;
				}
			}
		}
		return null;
	}

	protected boolean containsFriend(
		ArrayList<Comment> list,
		Comment article) {
		if (list != null && list.size() > 0) {
			for (Comment cm : list) {
				// Membership is by userId only; other fields are ignored.
				if (cm.userId == article.userId) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void handleBackKey() {
		/** at面板可见的时候按返回就关闭，否则走默认处理 */
		if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
			// While the picker is visible, back closes it and returns to the dialog instead of
			// leaving.
			setAtPanelVisible(false, true);
			setDialogVisible(true);
		} else {
			// Otherwise both the picker and the dialog are hidden before the default back
			// handling.
			setAtPanelVisible(false, false);
			setDialogVisible(false);
			super.handleBackKey();
		}
	}

	private void setDialogVisible(boolean b) {
		if (mAdlgAlert != null) {
			if (b) {
				// hide keeps the dialog instance, so show can bring back the same input field; the
				// keyboard is raised for it.
				mAdlgAlert.show();
				/** 显示键盘 */
				showSoftKeyboard(mEditInputServer);
			} else {
				mAdlgAlert.hide();
			}
		}
	}

	@Override
	protected void onSlideAnimationDone(
		View observed) {
		super.onSlideAnimationDone(observed);
		// Once the slide animation finishes, the picker is removed from view unless it was last
		// requested visible.
		if (!atPanelShown && atSomeOneView != null) {
			atSomeOneView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the logInfo output written under this class's tag.
		LogUtil.enableTag(logTag);
	}

}
