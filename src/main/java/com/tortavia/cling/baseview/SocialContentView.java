/*
 * Renders one social feed post, an Article, into an inflated layout. The layout holds an author
 * header, a text body, and either an image grid, a track tip or a bubble tip chosen by socialType.
 * Below that come action buttons, a row of praise avatars, a mission info line and a comment list
 * in full or simple form. Callers set the public flags, attach a ContentListener and an image
 * presenter, then call bindContent per post, which dispatches to the setters below. Because an
 * instance can be rebound, most setters overwrite or hide whatever a previous bind left. Clicks
 * are routed through shared listeners that read the bound Article and forward to ContentListener.
 */
package com.tortavia.cling.baseview;

import app.model.Article;
import app.model.Comment;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.TimeFormat;
import app.util2.ViewAnimations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.social.tip.bubblesubview.ClingBubbleTipView;
import com.tortavia.cling.social.tip.mapsubview.ClingTrackTipView;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@SuppressLint({"InflateParams"})
public class SocialContentView extends ClingBaseView {

  // Receiver of every user action; when it is null, clicks still dismiss the tip but are otherwise
  // dropped.
  private ContentListener listener;
  // Post currently bound by bindContent; the click listener ignores taps while it is null, and
  // hasImageTags dereferences it.
  private Article content = null;
  // When false, hasImageTags returns false, so the praise footer is hidden and the simple-comment
  // divider is shown.
  public boolean tagsEnabled = true;
  // Selects which comment renderer bindContent uses: setSimpleComments when true, setComments
  // otherwise.
  public boolean simpleComments = false;
  // Extra gate on footerView only; menuButton and footerBar follow the argument of
  // setFooterVisible regardless of this flag.
  public boolean footerVisible = true;
  // When true, the remove button appears only for posts whose relationship is 0x02 or 0x04.
  public boolean showDeleteButton = false;
  public boolean bottomBarVisible = true;
  // Switches setImages from the grid to one full-width square image with a count label.
  public boolean singleImageMode = false;
  // When true, bindContent shows the title and nickname in the name and location slots and hides
  // gender, time, sports area and follow button.
  public boolean hideProfile = false;


  private View moreTagsView;

  private RecyclingImageView avatarView;
  private ImageView genderIcon;
  private TextView nicknameView;
  private TextView postDateView;
  private TextView locationView;
  private TextView deleteButton;

  private View sportsContainer;
  private ImageView sportsLogoView;
  private TextView sportsTitleView;

  private View hintView;

  private View imageRow;
  private TextView contentDetailView;
  private RelativeLayout imageContainer;
  private TextView imageCountView;

  private View likeButton,commentButton,shareButton,followButton;
  private ImageView likeIcon,commentIcon,shareIcon,followIcon;
  private TextView likeCountView,commentCountView,followText;
  private RelativeLayout commentsContainer;
  private RelativeLayout tagContainer;

  private View menuButton;
  private View footerView;
  private View footerBar;

  private View simpleCommentsView;
  private View simpleCommentsDivider;
  private View simpleCommentsFooter;

  private TextView tagCountView;
  private TextView viewCountView;
  private View commentsSection;
  private View bottomBar;

  private View tipView;
  private View expandToggle;

  private View infoRow;
  private TextView infoText;
  private TextView groupCountView;

  // Tracks whether the tip is open; the expand toggle flips it, and dismissTip and bindContent
  // reset it to false.
  private boolean expanded = false;

  // Raw set of the image views created by setImages, kept in step as views are added and removed;
  // it stays null until the first image view is created.
  private Set imageViewSet;

  private ClingTrackTipView trackTipView;
  private ClingBubbleTipView bubbleTipView;

  // Used both as the log tag enabled in the constructors and as the tag for log calls in
  // bindContent.
  private String simpleName = SocialContentView.class.getSimpleName();

  // Set by setCompactMode; when true, bindContent shows the date in the nickname slot and the
  // clock time in the time slot.
  private boolean compactMode = false;

  // Shared by every full comment row so that tapping a commenter's avatar is forwarded as
  // onUserClicked; with no listener the tap is ignored.
  private SocialCommentView.OnAvatarClickListener commentListener = new SocialCommentView.OnAvatarClickListener() {
    @Override
    public void onAvatarClick(int userId) {
      if (listener != null)
        listener.onUserClicked(userId);
    }
  };


  // Inflates its own post layout, wires it, and inserts it as the first child of this view.
  public SocialContentView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LogUtil.enableTag(simpleName);

    View view = LayoutInflater.from(context).inflate(R.layout.social_content_new, null, true);
    initViews(view, context, attrs);
    setClickListeners();

    addView(view, 0);
  }

  // Wires an already inflated view supplied by the caller; unlike the other constructor, it does
  // not add that view as a child.
  public SocialContentView(View view, Context context, AttributeSet attrs) {
    super(view, context, attrs);

    LogUtil.enableTag(simpleName);

    initViews(view, context, attrs);
    setClickListeners();
  }

  public ImageView getAvatarView() {
    return avatarView;
  }

  // Exposes the live set, not a copy; it is null if setImages has never created an image view.
  public Set<RecyclingImageView> getImageViewSet() {
    return this.imageViewSet;
  }

  // Zero or negative counts show the plain "comment" label instead of a number; Locale.US keeps
  // the digits ASCII.
  public void setCommentCount(int count) {
    if (count <= 0) {
      commentCountView.setText(getResources().getString(R.string.string_content_feed_comment_text));
    } else {
      commentCountView.setText(String.format(Locale.US, "%d", count));
    }
  }

  // The count argument does not affect the result; the icon is set to the same drawable every
  // time.
  public void setCommentImage(int count) {
    commentIcon.setImageResource(R.drawable.social_ic_comment);
  }

  // Renders full comment rows stacked vertically inside a RelativeLayout. Each new row is given id
  // 2000+i and a BELOW rule pointing at the previous new row. The first row gets no rule because
  // lcyResId starts at -1. The container is emptied first, so every comment receives a freshly
  // inflated SocialCommentView. A null or empty list hides the whole comments section.
  public void setComments(ArrayList<Comment> commentArray) {
    commentsContainer.removeAllViews();

    if (commentArray != null && commentArray.size() > 0) {
      commentsSection.setVisibility(View.VISIBLE);

      int lcyResId = -1;

      for (int i = 0; i < commentArray.size(); i++) {

        SocialCommentView scv = null;
        View cv = null;

        // Reuse path: an existing child carries its SocialCommentView in its tag.
        if (i < commentsContainer.getChildCount()) {
          cv = (View) commentsContainer.getChildAt(i).getTag();
          if (cv instanceof SocialCommentView) {
            scv = (SocialCommentView) cv;
          }
        }

        if (scv == null) {


          View view = LayoutInflater.from(context).inflate(R.layout.social_comment_new, null);
          scv = new SocialCommentView(view, context, attributes);


          // Example: row 0 gets id 2000 and no rule; row 1 gets id 2001 and is placed below 2000;
          // row 2 is placed below 2001.
          if (lcyResId >= 0) {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (layout == null) {
              layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layout.addRule(RelativeLayout.BELOW, lcyResId);
            view.setLayoutParams(layout);
          }

          // The tag stores the wrapper so the reuse lookup above can recover it from the child
          // view.
          view.setTag(scv);
          view.setId(i + 2000);

          lcyResId = view.getId();

          // Each row needs the activity, network service and avatar callback before it can render
          // and react to taps.
          scv.setActivityAndService(activity, networkService);
          scv.setListener(this.commentListener);
          commentsContainer.addView(view);
        }

        scv.setComments(commentArray.get(i));
      }

      // Trims children beyond the list length, walking backwards so indices stay valid while
      // removing.
      for (int i = commentsContainer.getChildCount() - 1; i >= commentArray.size(); i--) {
        commentsContainer.removeViewAt(i);
      }


    } else {
      commentsSection.setVisibility(View.GONE);
    }
  }

  // A null or empty detail hides the text view rather than leaving stale text from a previous
  // post.
  public void setContentDetail(String detail) {

    if (detail != null && detail.length() > 0) {
      contentDetailView.setVisibility(View.VISIBLE);
      contentDetailView.setText(detail);
    } else {
      contentDetailView.setVisibility(View.GONE);
    }

  }

  // A value of 0 selects the male icon; any other value, including unknown ones, selects the
  // female icon.
  public void setGender(int sex) {
    int gender = R.drawable.friends_ic_female;
    if (sex == 0) {
      gender = R.drawable.friends_ic_male;
    }

    genderIcon.setImageResource(gender);
  }

  // Accepts either one URL string or an ArrayList of URLs; other types, and lists with no usable
  // entries, hide the image area. In grid mode it reuses existing children and resizes them, then
  // appends new views laid out three per row. Each view loads through the presenter and opens a
  // preview at its index. In singleImageMode it rebuilds a single full-width square and shows the
  // image count.
  public void setImages(Object data) {
    imageCountView.setVisibility(View.GONE);

    // Null clears the views and the tracked set, but it leaves the container's visibility
    // untouched.
    if (data == null) {
      imageContainer.removeAllViews();

      if (this.imageViewSet != null) {
        this.imageViewSet.clear();
      }

      return;
    }


    final ArrayList<String> imageDatas = new ArrayList<String>();
    if (data instanceof String) {
      imageDatas.add((String) data);
    } else if (data instanceof ArrayList) {

      // Null and empty strings are dropped, so preview positions refer to indices in the filtered
      // list.
      ArrayList<String> imageDatas_ = (ArrayList<String>) data;
      for (int i = 0; i < imageDatas_.size(); i++) {
        if (imageDatas_.get(i) != null && imageDatas_.get(i).length() > 0) {
          imageDatas.add(imageDatas_.get(i));
        }
      }
    }

    if (imageDatas.size() > 0) {
      imageContainer.setVisibility(View.VISIBLE);

      int margin = DisplayUtils.dpToPx(5);
      // Available width is the screen width minus 20dp. Example at 3x density on a 1080px screen:
      // srcWidth = 1080-60 = 1020 and margin = 15.
      int srcWidth = DisplayUtils.getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(20);

      if (!singleImageMode) {
        // A single image takes half the width, 510px in the example. Several images take a third
        // after two margins: (1020-30)/3 = 330px.
        int width = srcWidth / 2;

        if (imageDatas.size() != 1) {
          width = (srcWidth - margin * 2) / 3;
        }


        imageCountView.setVisibility(View.GONE);
        for (int i = 0; i < imageDatas.size(); i++) {

          RecyclingImageView iv = null;

          if (i < imageContainer.getChildCount()) {

            // Reused children get a new size, but their margins stay as they were set when the
            // view was created.
            iv = (RecyclingImageView) imageContainer.getChildAt(i);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            rl.width = width;
            rl.height = width;
            iv.setLayoutParams(rl);
          } else {

            iv = new RecyclingImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            final int position = i;

            // Grid placement, three per row. Example: position 4 gives xIndex 1 and yIndex 1, so
            // with width 330 and margin 15 both leftMargin and topMargin are 15 + 345 = 360.
            int xIndex = position % 3;
            int yIndex = position / 3;
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, width);
            rl.leftMargin = margin + xIndex * (width + margin);
            rl.topMargin = margin + yIndex * (width + margin);

            rl.rightMargin = margin;
            rl.bottomMargin = margin;

            iv.setLayoutParams(rl);
            imageContainer.addView(iv);

            if (this.imageViewSet == null) {
              this.imageViewSet = new HashSet();
            }

            this.imageViewSet.add(iv);

          }



          // The listener is reattached on every bind so it captures this bind's URL list and
          // position, not a previous post's.
          final int position = i;
          iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              ClingCommonUtil.openImagePreviewAt(context, imageDatas, position);
            }
          });

          // Without a presenter the views are laid out but no image is loaded.
          if (this.presenter != null) {
            if (imageDatas.get(i) != null) {
              this.presenter.loadImage(iv, imageDatas.get(i), this.responseListener);
            }
          }
        }
        // Removes surplus views from both the container and the tracked set, walking backwards so
        // indices stay valid.
        for (int i = imageContainer.getChildCount() - 1; i >= imageDatas.size(); i--) {

          this.imageViewSet.remove(imageContainer.getChildAt(i));
          imageContainer.removeViewAt(i);
        }
      } else {


        imageCountView.setVisibility(View.VISIBLE);
        int width = srcWidth;

        String text = context.getResources().getString(R.string.image_num_description);
        // The format string receives the number of usable URLs. Tapping the single view previews
        // the full list from index 0.
        imageCountView.setText(String.format(text, imageDatas.size()));

        this.imageContainer.removeAllViews();
        if (this.imageViewSet != null) {
          this.imageViewSet.clear();
        }

        RecyclingImageView iv = new RecyclingImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        this.imageContainer.addView(iv);

        if (this.imageViewSet == null) {
          this.imageViewSet = new HashSet();
        }

        this.imageViewSet.add(iv);

        if (this.presenter != null) {
          // Loads the full URL and then the same URL with stripSizeSuffix applied, both into the
          // same view.
          if (imageDatas.get(0) != null) {
            this.presenter.loadImage(iv, imageDatas.get(0), this.responseListener);
            String thumbImg = ClingCommonUtil.stripSizeSuffix(imageDatas.get(0));
            this.presenter.loadImage(iv, thumbImg, this.responseListener);
          }
        }

        iv.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            ClingCommonUtil.openImagePreviewAt(context, imageDatas, 0);
          }
        });
      }
    } else {

      this.imageContainer.setVisibility(View.GONE);
      imageCountView.setVisibility(View.GONE);
    }
  }

  // Zero or negative counts show the plain "like" label instead of a number.
  public void setLikeCount(int count) {
    if (count <= 0) {
      likeCountView.setText(getResources().getString(R.string.string_content_feed_like_text));
    } else {
      likeCountView.setText(String.format(Locale.US, "%d", count));
    }
  }

  // The argument does not affect the result; the icon is set to the selected drawable every time.
  public void setLikeImage(int isLiked) {
    likeIcon.setImageResource(R.drawable.social_ic_like_selected);
  }

  public void setListener(ContentListener listener) {
    this.listener = listener;
  }

  // A null argument leaves the previous text in place, which can carry over on a rebound view.
  public void setLocation(String location) {
    if (location != null) {
      locationView.setText(location);
    }
  }

  public void setNickname(String name) {
    if (name != null) {
      nicknameView.setText(name);
    }
  }

  // The value is passed to TimeFormat.formatTimeAgo as seconds, and the relative text it returns
  // is shown.
  public void setPostDate(long seconds) {
    String timeAgo = TimeFormat.formatTimeAgo(seconds);
    postDateView.setText(timeAgo);
  }

  // The argument does not affect the result; the icon is set to the selected drawable every time.
  public void setShareState(boolean status) {
    shareIcon.setImageResource(R.drawable.social_ic_share_selected);
  }

  @SuppressLint("InflateParams")
  public void setSimpleComments(ArrayList<Comment> commentArray) {
    commentsContainer.removeAllViews();

    if (commentArray != null && commentArray.size() > 0) {
      commentsSection.setVisibility(View.VISIBLE);
      simpleCommentsFooter.setVisibility(View.VISIBLE);

      if (hasImageTags(this.content)) {
        simpleCommentsDivider.setVisibility(View.GONE);
      } else {
        simpleCommentsDivider.setVisibility(View.VISIBLE);
      }

      int lcyResId = -1;

      for (int i = 0; i < commentArray.size(); i++) {

        TextView contentTv = null;
        View cv = null;

        if (i < commentsContainer.getChildCount()) {
          cv = (View) commentsContainer.getChildAt(i).getTag();
          if (cv instanceof View) {
            cv = (View) cv;
          }
        }

        if (cv == null) {
          View view = LayoutInflater.from(context).inflate(R.layout.social_comment_simple_new, null);


          if (lcyResId >= 0) {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (layout == null) {
              layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layout.addRule(RelativeLayout.BELOW, lcyResId);
            view.setLayoutParams(layout);
          }

          view.setTag(view);
          view.setId(i + 2000);

          lcyResId = view.getId();

          // The text view is looked up only for newly inflated rows; when contentTv stays null,
          // the text and click binding below are skipped.
          contentTv = (TextView) view.findViewById(R.id.tv_simple_comment);

          commentsContainer.addView(view);
        }

        if (contentTv != null) {
          int[] textColors = new int[2];
          final Comment comment = commentArray.get(i);
          String userNameColon = comment.nickname + ": ";
          String content = userNameColon + comment.content;
          int[] colors = new int[2];
          colors[0] = context.getResources().getColor(R.color.dim_gray);
          colors[1] = context.getResources().getColor(R.color.dim_gray);

          // The two values are character offsets passed to buildRangeSpans. For nickname "Ann" and
          // text "hi", the prefix "Ann: " ends at 5 and the whole string "Ann: hi" ends at 7. Both
          // ranges are given dim_gray.
          textColors[0] = userNameColon.length();
          textColors[1] = content.length();

          contentTv.setText(ClingCommonUtil.buildRangeSpans(content, textColors, null, colors));

          // Tapping the line reports the comment author's id, not the post author's.
          contentTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              if (listener != null)
                listener.onCommentUserClicked(comment.userId);
            }
          });
        }
      }

      for (int i = commentsContainer.getChildCount() - 1; i >= commentArray.size(); i--) {
        commentsContainer.removeViewAt(i);
      }
    } else {
      commentsSection.setVisibility(View.GONE);
    }
  }

  public void setSportsLogoImg(int resId) {
    sportsLogoView.setImageResource(resId);
  }

  public void setSportsTitle(String title) {
    if (title != null) {
      sportsTitleView.setText(title);
    }
  }

  // menuButton and footerBar follow the argument directly. footerView is shown only when both the
  // argument and the footerVisible field are true.
  public void setFooterVisible(boolean visible) {
    int v = visible ? View.VISIBLE : View.GONE;
    menuButton.setVisibility(v);
    footerBar.setVisibility(v);
    if(footerVisible)
      footerView.setVisibility(v);
    else{
      footerView.setVisibility(View.GONE);
    }
  }

  // Hides avatar, gender and location when compact, and shows them otherwise. Text sizes shrink
  // only when turning compact on, so turning it off does not restore them. Both the nickname's and
  // the date's left margins are zeroed in either case.
  public void setCompactMode(boolean compact) {
    compactMode = compact;
    int vis = compact ? View.GONE : View.VISIBLE;

    if (compact) {
      nicknameView.setTextSize(15);
      postDateView.setTextSize(13);
    }

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nicknameView.getLayoutParams();
    params.leftMargin = 0;
    nicknameView.setLayoutParams(params);

    avatarView.setVisibility(vis);
    genderIcon.setVisibility(vis);
    locationView.setVisibility(vis);

    params = (RelativeLayout.LayoutParams) postDateView.getLayoutParams();
    params.leftMargin = 0;
    postDateView.setLayoutParams(params);
  }

  public void setSportsVisible(boolean visible) {
    int v = visible ? View.VISIBLE : View.GONE;
    this.sportsContainer.setVisibility(v);
  }

  // Requires a non-null content. Returns true only when tags are enabled and the post has at least
  // one praise entry.
  public boolean hasImageTags(Article content) {
    return tagsEnabled && content.praises != null && content.praises.size() > 0;
  }

  // With animation, the hide runs only when the tip is visible; without it, the tip is hidden
  // directly. Both paths reset expanded and notify onTipDismissed. During construction the
  // listener is still null, so the initial call reports nothing.
  public void dismissTip(boolean animate) {
    if (animate) {
      if (tipView.getVisibility() == View.VISIBLE) {
        ViewAnimations.playHideAnimation(context, tipView);
        tipView.setVisibility(View.GONE);
      }
    } else {
      tipView.setVisibility(View.GONE);
    }
    expanded = false;

    if (this.listener != null) {
      this.listener.onTipDismissed(this);
    }
  }

  // The tip is made visible before the show animation runs, so the animation plays on a visible
  // view.
  public void showTipView(boolean animate) {
    expanded = true;
    if (!animate) {
      tipView.setVisibility(View.VISIBLE);
    } else {
      tipView.setVisibility(View.VISIBLE);
      ViewAnimations.playShowAnimation(context, tipView);
    }
  }

  // All of these share clickListener, which tells the source apart by view identity.
  protected void setClickListeners() {
    avatarView.setOnClickListener(clickListener);
    likeButton.setOnClickListener(clickListener);
    commentButton.setOnClickListener(clickListener);
    shareButton.setOnClickListener(clickListener);
    followButton.setOnClickListener(clickListener);
    menuButton.setOnClickListener(clickListener);
    deleteButton.setOnClickListener(clickListener);
  }

  // The record is bound to the tip before setData stores the user id. The info object is kept as
  // the tag so bubbleTipClickListener can read it back.
  public void bindBubbleTip(Article.BubbleInfo bubbleInfo, int uid) {
    this.bubbleTipView.bindRecord(bubbleInfo);
    bubbleInfo.setData(uid);
    this.bubbleTipView.setTag(bubbleInfo);
    bubbleTipView.setOnClickListener(this.bubbleTipClickListener);
  }

  // For the signed-in user's own post, the follow slot shows the delete label with no icon.
  // Otherwise it shows the follow label and a selected or unselected icon.
  public void setFollowState(int userid, boolean followed) {
    if (userid == DeviceState.getInstance().getUserId()) {
      followIcon.setVisibility(View.GONE);
      followText.setText(R.string.string_delete);
    } else {
      followIcon.setVisibility(View.VISIBLE);
      followText.setText(R.string.string_follow);
      int img = R.drawable.social_ic_follow_selected;
      if (!followed) {
        img = R.drawable.social_ic_follow;
      }
      followIcon.setImageResource(img);
    }
  }

  // Unlike setImages, this dereferences presenter without a null check, so a presenter must be set
  // before binding a track post.
  public void bindTrackTip(Article.TrailInfo trailInfo, int uid) {
    trailInfo.setData(uid);
    trackTipView.bindRecord(trailInfo);

    this.presenter.loadImage(trackTipView.getSnapShotImgv(), trailInfo.image, responseListener);
    trackTipView.setTag(trailInfo);
    trackTipView.setOnClickListener(this.trackTipClickListener);
  }


  // Fills every section for one post, in order: tip reset and avatar, header, delete button and
  // text body. Next comes the socialType body, then follow state, praise footer, bottom bar,
  // comments and mission info. The sports area is written twice. The header branch sets it from
  // superId, and the mission, group or super chain at the end overrides it. As a result,
  // hideProfile's hidden sports area can be shown again by a mission or by the final default
  // branch.
  public void bindContent(Article contentItem) {
    this.content = contentItem;
    this.expanded = false;

    // Called before content-specific binding so a tip left open by a previous post is closed; this
    // also fires onTipDismissed.
    dismissTip(false);

    ImageLoader pre = this.presenter;
    boolean isFromHttp = true;
    boolean isFromDisk = true;

    if (pre != null) {
      pre.loadImageWithFlags(avatarView, contentItem.avatar, responseListener, isFromHttp, isFromDisk);
    }

    if(this.hideProfile){
      setNickname(contentItem.title);
      setLocation(contentItem.nickname);
      genderIcon.setVisibility(View.GONE);
      postDateView.setVisibility(View.GONE);
      genderIcon.setVisibility(View.GONE);
      setSportsVisible(false);
      followButton.setVisibility(View.GONE);
    } else{
      if(compactMode) {
        String timeAgo = DateUtils.formatSeconds((long) contentItem.time, new SimpleDateFormat("MM/dd", Locale.US));
        String time = DateUtils.formatSeconds((long) contentItem.time, new SimpleDateFormat("HH:mm", Locale.US));
        setNickname(timeAgo);
        postDateView.setText(time);
      }else {
        setNickname(contentItem.nickname);
        setPostDate((long) contentItem.time);

        // Province takes precedence; city is shown only when province is null or empty. When
        // neither is set, the previous location text remains.
        if (contentItem.province != null && contentItem.province.length() > 0) {
          String location = contentItem.province;
          int divider = contentItem.city == null ? 0 : contentItem.city.length();
          setLocation(location);
        }else{
          if (contentItem.city != null && contentItem.city.length() > 0) {
            String location = contentItem.city;
            setLocation(location);
          }
        }


        setGender(contentItem.gender);
      }

      if (contentItem.superId > 0) {
        this.setSportsVisible(true);
        setSportsTitle(contentItem.superTitle);
      }else{
        this.setSportsVisible(false);
      }

      if(contentItem.superType == 1){
        this.setSportsLogoImg(R.drawable.social_ic_frd_selected);
      }else{
        this.setSportsLogoImg(R.drawable.social_ic_trd_selected);
      }

    }

    // With the flag on, only relationship values 0x02 and 0x04 reveal the remove button.
    if(this.showDeleteButton){
      if(contentItem.relationship == 0x02 || contentItem.relationship == 0x04)
        this.deleteButton.setVisibility(View.VISIBLE);
      else
        this.deleteButton.setVisibility(View.GONE);
    }else{
      this.deleteButton.setVisibility(View.GONE);
    }




    setContentDetail(contentItem.content);

    // A socialType other than 0, 1 or 2 changes none of these views, so the image row and tips
    // keep the visibility of the previous bind.
    switch (contentItem.socialType) {
      /*插图模式*/
      case 0:
        imageRow.setVisibility(View.VISIBLE);
        this.trackTipView.setVisibility(View.GONE);
        this.bubbleTipView.setVisibility(View.GONE);

        setImages(contentItem.imageUrl);
        break;

      /*路径模式*/
      case 1:
        imageRow.setVisibility(View.GONE);
        this.trackTipView.setVisibility(View.VISIBLE);
        this.bubbleTipView.setVisibility(View.GONE);
        bindTrackTip(contentItem.trail, contentItem.userId);
        break;
      /*信息模式*/
      case 2:
        imageRow.setVisibility(View.GONE);
        this.trackTipView.setVisibility(View.GONE);
        this.bubbleTipView.setVisibility(View.VISIBLE);
        bindBubbleTip(contentItem.bubble, contentItem.userId);
        break;


    }



    // A positive collection value is treated as already followed.
    setFollowState(contentItem.userId, contentItem.collection > 0);

    if (hasImageTags(this.content)) {
      setFooterVisible(true);
      final int count = this.content.praises.size();
      tagCountView.setText(String.valueOf(count));


      // The number of praise avatars that fit is computed as the width left after 70dp, divided by
      // 40dp. Example at 3x on 1080px: (1080-210)/120 = 7, so 9 praises show the "more" button.
      int containerWidth = DisplayUtils.getDisplayMetrics().widthPixels - DisplayUtils.dpToPixels(70.0f);
      int size = DisplayUtils.dpToPixels(40.0f);
      int range = containerWidth / size;

      if (count > range) {
        moreTagsView.setVisibility(View.VISIBLE);
      } else {
        moreTagsView.setVisibility(View.GONE);
      }

      ImageLoader.displayImageList(this.tagContainer, this.content.praises, this.presenter, this.context, this.responseListener, range, range);
    } else {
      setFooterVisible(false);
    }

    if(this.bottomBarVisible)
      bottomBar.setVisibility(View.VISIBLE);
    else
      bottomBar.setVisibility(View.GONE);

    // The counter labelled as views is filled from commentCount.
    viewCountView.setText(String.valueOf(contentItem.commentCount));


    // Only the chosen renderer runs; the other mode's views are hidden so a rebound view does not
    // mix both.
    if (simpleComments) {
      simpleCommentsView.setVisibility(View.VISIBLE);
      this.setSimpleComments(contentItem.comments);
    } else {
      simpleCommentsView.setVisibility(View.GONE);
      simpleCommentsDivider.setVisibility(View.GONE);
      simpleCommentsFooter.setVisibility(View.GONE);
      this.setComments(contentItem.comments);
    }

    //set the mission info
    if (contentItem.missionOfficial > 0) {
      infoRow.setVisibility(View.VISIBLE);
      String text = buildInfoText(contentItem);
      if (text != null) {
        infoText.setText(text);
      }

    } else {
      infoRow.setVisibility(View.GONE);
    }

    //set the mission
    if (contentItem.missionId > 0) {
      this.setSportsVisible(true);
      if (contentItem.content == null || contentItem.content.length() <= 0) {
        contentDetailView.setVisibility(View.GONE);
      }

      setSportsLogoImg(R.drawable.badge_ic_pk);

      setSportsTitle(contentItem.missionTitle);
      sportsTitleView.setTextColor(context.getResources().getColor(R.color.color_mission_title));

      String string = context.getString(R.string.social_mission);
      groupCountView.setVisibility(View.VISIBLE);

      groupCountView.setText(String.format(string, contentItem.missionCheckDays));
    } else if (contentItem.groupId > 0) {
      LogUtil.logInfo(simpleName, "content.groupid > 0 is in");
      this.setSportsVisible(true);
      this.setSportsLogoImg(R.drawable.group_ic_group);

      sportsTitleView.setTextColor(context.getResources().getColor(R.color.color_group_title));
      sportsTitleView.setText(contentItem.groupTitle);
      groupCountView.setVisibility(View.GONE);
    } else if (contentItem.superId > 0 || contentItem.missionId >0 || contentItem.superId > 0) {
      if (contentItem.superId > 0) {
        this.groupCountView.setVisibility(View.GONE);
        if(contentItem.superType == 1){
          this.setSportsLogoImg(R.drawable.social_ic_frd_selected);
          sportsTitleView.setTextColor(context.getResources().getColor(R.color.foment_red));

        }else{
          this.setSportsLogoImg(R.drawable.social_ic_trd_selected);
          sportsTitleView.setTextColor(context.getResources().getColor(R.color.golden_rod));

        }
      }
    } else {
      this.setSportsVisible(true);
      this.setSportsTitle(this.getResources().getString(R.string.string_param_show_title));
      this.setSportsLogoImg(R.drawable.badge_ic_train);
      sportsTitleView.setTextColor(context.getResources().getColor(R.color.color_group_title));
      groupCountView.setVisibility(View.GONE);


    }
  }

  // Looks up every child by id and must run before setClickListeners, which attaches to these
  // views. The tip is dismissed here so each instance starts collapsed. tipView is assigned before
  // that call because dismissTip uses it.
  protected void initViews(View view, Context context, AttributeSet attrs) {

    avatarView = (RecyclingImageView) view.findViewById(R.id.img_avatar);
    genderIcon = (ImageView) view.findViewById(R.id.img_gender);
    nicknameView = (TextView) view.findViewById(R.id.tv_nickname);

    postDateView = (TextView) view.findViewById(R.id.tv_time);
    locationView = (TextView) view.findViewById(R.id.tv_location);
    deleteButton = (TextView) view.findViewById(R.id.tv_remove);

    sportsContainer = view.findViewById(R.id.container_group);
    sportsLogoView = (ImageView) view.findViewById(R.id.img_group_logo);
    sportsTitleView = (TextView) view.findViewById(R.id.tv_group_title);

    hintView = view.findViewById(R.id.view_hint);

    //content and images
    imageRow = view.findViewById(R.id.row_content);
    contentDetailView = (TextView) view.findViewById(R.id.tv_content);
    imageContainer = (RelativeLayout) view.findViewById(R.id.container_image);
    imageCountView = (TextView) view.findViewById(R.id.tv_num_images);

    //social information and buttons
    likeButton = view.findViewById(R.id.btn_like);
    commentButton = view.findViewById(R.id.btn_comment);
    shareButton = view.findViewById(R.id.btn_share);
    followButton = view.findViewById(R.id.container_follow);

    likeIcon = (ImageView) view.findViewById(R.id.img_like);
    likeCountView = (TextView) view.findViewById(R.id.tv_like);
    commentIcon = (ImageView) view.findViewById(R.id.img_comment);
    commentCountView = (TextView) view.findViewById(R.id.tv_comment);
    shareIcon = (ImageView) view.findViewById(R.id.img_share);
    followIcon = (ImageView) view.findViewById(R.id.img_follow);
    this.followText = (TextView) view.findViewById(R.id.tv_follow);


    commentsContainer = (RelativeLayout) view.findViewById(R.id.container_comments);
    menuButton = view.findViewById(R.id.btn_more);
    tagContainer = (RelativeLayout) view.findViewById(R.id.container_tags);
    footerView = view.findViewById(R.id.view_footer);
    footerBar = view.findViewById(R.id.container_footer);

    simpleCommentsView = view.findViewById(R.id.container_simple);
    simpleCommentsDivider = view.findViewById(R.id.view_divider);
    simpleCommentsFooter = view.findViewById(R.id.container_comment_achor);

    tagCountView = (TextView) view.findViewById(R.id.tv_tag_count);
    viewCountView = (TextView) view.findViewById(R.id.tv_view_count);
    moreTagsView = view.findViewById(R.id.btn_more_tags);
    commentsSection = view.findViewById(R.id.section_comments);
    bottomBar = view.findViewById(R.id.container_bottom);

    tipView = view.findViewById(R.id.dialog_tip);
    expandToggle = view.findViewById(R.id.btn_expand);
    dismissTip(false);
    // Flips expanded, then opens or closes the tip with animation. Closing also triggers
    // onTipDismissed before onExpandChanged reports the new state.
    expandToggle.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        expanded = !expanded;
        if (expanded) {
          showTipView(true);
        } else {
          dismissTip(true);
        }

        if (listener != null) {
          listener.onExpandChanged(SocialContentView.this, expanded);
        }
      }
    });

    infoRow = view.findViewById(R.id.row_info);
    infoText = (TextView) view.findViewById(R.id.tv_info);

    groupCountView = (TextView) view.findViewById(R.id.tv_group_count);

    this.trackTipView = (ClingTrackTipView) view.findViewById(R.id.clingtracktipview);
    this.bubbleTipView = (ClingBubbleTipView) view.findViewById(R.id.clingbubbletipview);


  }

  // Builds the mission summary only for missionType 1, 2 or 3; any other type, or a null post,
  // yields null. Each type picks a "today" or "_old" template depending on whether the post time
  // is after the start of the current day. It then formats missionParam with a matching helper:
  // count with unit, distance, or kilograms. When a device is present, its text is appended.
  private String buildInfoText(Article content) {
    String result = null;
    if (content != null) {
      String stringInfo = null;
      String stringParam = null;
      switch (content.missionType) {
        case 1:
          if (content.time > DateUtils.getTodayBeginSeconds())
            stringInfo = context.getString(R.string.goal_info_text_1);
          else
            stringInfo = context.getString(R.string.goal_info_text_1_old);

          stringParam = ClingCommonUtil.formatCountWithUnit(content.missionParam);
          break;
        case 2:
          if (content.time > DateUtils.getTodayBeginSeconds())
            stringInfo = context.getString(R.string.goal_info_text_2);
          else
            stringInfo = context.getString(R.string.goal_info_text_2_old);

          stringParam = ClingCommonUtil.formatDistance(content.missionParam);
          break;
        case 3:
          if (content.time > DateUtils.getTodayBeginSeconds())
            stringInfo = context.getString(R.string.goal_info_text_3);
          else
            stringInfo = context.getString(R.string.goal_info_text_3_old);
          stringParam = ClingCommonUtil.formatCountKg(content.missionParam);
          break;
      }

      // Reached with both values set only for the three handled types; the device suffix is
      // formatted from a separate template.
      if (stringInfo != null && stringParam != null) {
        result = String.format(stringInfo, stringParam);
        if (content.device != null) {
          result += String.format(context.getString(R.string.goal_info_text_4), content.device);
        }
      }
    }
    return result;
  }

  // Every tap first closes the tip, even when no listener or post is set. The source is matched by
  // identity against the stored button fields.
  private View.OnClickListener clickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      dismissTip(true);
      if (listener != null && content != null) {
        if (v.equals(avatarView)) {
          listener.onUserClicked(content.userId);
        } else if (v.equals(likeButton)) {
          listener.onLikeCountClicked(content.id);
        } else if (v.equals(commentButton)) {
          listener.onCommentClicked(content.id);
        } else if (v.equals(shareButton)) {
          listener.onShareClicked(content);
        } else if (v.equals(followButton)) {
          // On the user's own post, the follow slot acts as delete, matching the delete label set
          // by setFollowState; on other posts it calls onLikeClicked.
          if(content.userId == DeviceState.getInstance().getUserId())
            listener.onDeleteContent(content);
          else
            listener.onLikeClicked(content);
        } else if(v.equals(menuButton)) {

          listener.onMoreClicked(content);
        }else if (v.equals(deleteButton)) {

          listener.onReportClicked(content.userId);
        }
      }
    }
  };

  // Reads back the TrailInfo stored as the tag in bindTrackTip and derives the index from the data
  // set there with setData.
  private View.OnClickListener trackTipClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (listener != null) {
        Article.TrailInfo trailInfo = (Article.TrailInfo) v.getTag();
        int index = (Integer) DisplayUtils.getIndexFromData(trailInfo.getData());
        listener.onTrackTipClicked(trailInfo, index);
      }
    }
  };


  // Reads back the BubbleInfo stored as the tag in bindBubbleTip and derives the index from the
  // data set there with setData.
  private View.OnClickListener bubbleTipClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (listener != null) {
        Article.BubbleInfo bubbleInfo = (Article.BubbleInfo) v.getTag();
        int index = (Integer) DisplayUtils.getIndexFromData(bubbleInfo.getData());
        listener.onBubbleTipClicked(bubbleInfo, index);
      }
    }
  };

  // Callbacks through which the view reports user actions. Post-level actions receive the bound
  // Article or its id. Avatar, report and comment-author actions receive a user id. Tip events
  // also pass this view.
  public interface ContentListener {
    void onExpandChanged(SocialContentView scv, boolean expanded);

    void onTrackTipClicked(Article.TrailInfo trailInfo, int position);

    void onTipDismissed(SocialContentView scv);

    void onBubbleTipClicked(Article.BubbleInfo bubbleInfo, int position);

    void onUserClicked(int userId);
    void onReportClicked(int userId);

    void onShareClicked(Article content);
    void onDeleteContent(Article content);
    void onCommentUserClicked(int userId);
    void onMoreClicked(Article content);
    void onLikeCountClicked(int contentId);

    void onLikeClicked(Article content);
    void onCommentClicked(int contentId);
  }


}
