/*
 * Deprecated base that adds a user header above the cached-content screen and forwards its avatar
 * and follow taps to two empty hooks, while refresh and load-more do nothing.
 */
package com.tortavia.cling.util.baseactivity;

import android.os.Bundle;

import app.model2.UserProfile;

import com.tortavia.cling.baseview.SocialUserHeaderView;

@Deprecated
public abstract class ClingSocialTopActivity extends ClingContentCacheActivity {

  private String TAG = ClingSocialTopActivity.class.getSimpleName();

  protected SocialUserHeaderView socialHeader;

  protected void initSocialTop() {

  }

  protected void onHeaderFollowClicked() {

  }

  protected void onHeaderAvatarClicked() {

  }


  @Override
  protected void onLoadMore(boolean loadLocalFile) {

  }

  @Override
  protected void onRefresh() {

  }

  SocialUserHeaderView.SocialUserHeaderListener socialHeaderListener = new SocialUserHeaderView.SocialUserHeaderListener() {

    @Override
    public void onAvatarClicked(UserProfile profile) {
      onHeaderAvatarClicked();
    }

    @Override
    public void onActionClicked(UserProfile profile) {
      onHeaderFollowClicked();
    }

  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initSocialTop();
    // initSocialTop must assign socialHeader before this line, since the field starts out null and
    // the listener is attached without a null check.
    socialHeader.setSocialUserHeaderListener(socialHeaderListener);
  }


}
