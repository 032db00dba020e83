/*
 * Screen that opens the social center only when the typed code matches a fixed literal; the check
 * runs when the confirm text view is tapped, and any other input just shows a toast.
 */
package com.tortavia.cling.menu.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.social.SocialCenterActivity;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

public class AdvancedMenuActivity extends ClingNavigationActivity {
    EditText codeInput;
    TextView openSocialButton;

    private View.OnClickListener codeCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The match is exact and case-sensitive with no trimming, so the right code with a
            // trailing space is rejected.
            if("zq".equals(codeInput.getText().toString())) {
                openActivity(SocialCenterActivity.class);
            } else {
                showToast("Sorry, The input Code is incorrect.");
            }
        }
    };

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.common_navi_bar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navBar.setNavTitle(R.string.settings_title_advanced_menu);
        openSocialButton = (TextView) findViewById(R.id.activity_advanced_menu_confirm_text);
        codeInput = (EditText) findViewById(R.id.activity_advanced_menu_code);
        // The listener reads codeInput at tap time, so both view lookups above must run before any
        // tap can arrive.
        openSocialButton.setOnClickListener(codeCheckListener);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_advanced_menu);
    }
}
