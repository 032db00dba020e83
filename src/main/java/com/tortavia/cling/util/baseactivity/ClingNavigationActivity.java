/*
 * Base activity that wires a navigation bar into each screen built on it. onCreate sets the
 * content layout, finds the bar and attaches one listener that maps the bar's four taps to the
 * methods here. The two text taps flip the bar between two opposite sets of backgrounds and
 * colors. The left tap goes through the back-key handling, and the right tap calls an empty hook
 * for subclasses.
 */
package com.tortavia.cling.util.baseactivity;

import android.graphics.Color;
import android.os.Bundle;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;

public abstract class ClingNavigationActivity extends ClingTipsBaseActivity {
  /**
   * Stays null when the content layout has no view with this id, so each method that uses it
   * checks for null first.
   */
  protected NavigationBarView navBar = null;

  protected void initNavBar() {
    navBar = findViewById(R.id.activity_navigation_bar);
  }

  protected void handleNavBack() {
    handleBackKey();
  }

  protected void onNavText2Clicked() {

  }

  /**
   * Right taps reach onNavText2Clicked, while taps on the second text only restyle the bar.
   */
  NavigationBarView.NavigationBarListener navBarListener = new NavigationBarView.NavigationBarListener() {
    @Override
    public void onText1Click() {
      setNavStyleDefault();
    }

    @Override
    public void onText2Click() {
      setNavStyleAlternate();
    }

    @Override
    public void onNavLeftClick() {
      LogUtil.logInfo(logTag, "onNavBackClicked()");
      handleNavBack();
    }

    @Override
    public void onNavRightClick() {
      onNavText2Clicked();
    }

  };

  protected void setNavStyleDefault() {
    if (navBar == null) {
      return;
    }
    navBar.setNavText1BgDrawable(getResources().getDrawable(R.drawable.cm_navbar_selected_bg));
    navBar.setNavText1Color(getResources().getColor(R.color.cling_title_color));
    navBar.setNavText2BgDrawable(getResources().getDrawable(R.drawable.cm_navbar_selected_bg_secondary));
    navBar.setNavText2Color(Color.WHITE);
  }

  protected void setNavStyleAlternate() {
    if (navBar == null) {
      return;
    }
    navBar.setNavText1BgDrawable(getResources().getDrawable(R.drawable.cm_navbar_normal_bg));
    navBar.setNavText1Color(Color.WHITE);
    navBar.setNavText2BgDrawable(getResources().getDrawable(R.drawable.cm_navbar_normal_bg_secondary));
    navBar.setNavText2Color(getResources().getColor(R.color.cling_title_color));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(logTag);
    // Must run before initNavBar, because findViewById searches the content view set here; a
    // subclass that overrides the layout needs the bar's id in its own layout.
    setActivityContentLayout();
    initNavBar();
    if (navBar != null) {
      navBar.setNavigationBarListener(navBarListener);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  protected void setActivityContentLayout() {
    this.setContentView(R.layout.cm_activity_navigation);
  }
}
