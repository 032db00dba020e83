/*
 * Shows the points balance and brief stats of the profile held in ImageCache's meta, plus an entry
 * that opens the store in a browser. onCreate hides the store entry when DisplayUtils asks for it
 * and disables it outside the Cling package, then binds the profile. onResume binds again and
 * onPause clears the shared meta. A resume with no new meta therefore returns early and leaves the
 * earlier values on screen.
 */
package com.tortavia.cling.social.userhome;

import app.model2.UserProfile;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ImageCache;
import app.util2.ClingCommonUtil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.UserBriefStatsView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.util.Locale;

public class Points201605Activity extends ClingFinalBaseActivity {
    private final String tag = Points201605Activity.class.getSimpleName();

    /**
     * Chooses "zh-cn" when the system language is "zh" and "en-us" otherwise. It puts that choice,
     * the device user id and DeviceState.userName into the query string, then opens the address
     * with ACTION_VIEW.
     */
    private void openStore() {
        String _lang = "en-us";
        String sysLanguage = Locale.getDefault().getLanguage();
        LogUtil.logInfo(tag, "sysLanguage is " + sysLanguage);
        if (sysLanguage != null && sysLanguage.length() > 0) {
            if (sysLanguage.equals("zh")) {
                _lang = "zh-cn";
            }
        }
        String storeUrl =
            String.format(
                Locale.US,
                "%s?lang=%s&userid=%d&access_token=%s",
                "https://m.store.example/global/init",
                _lang,
                DeviceState.getInstance().getUserId(),
                DeviceState.getInstance().userName
            );
        Uri uri = Uri.parse(storeUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    private void showStatsAndPoints(UserProfile meta) {
        if (meta == null) {
            return;
        }
        UserBriefStatsView statsView = (UserBriefStatsView) findViewById(R.id.userPointsBriefStatView);
        statsView.bind(meta);
        TextView pointsCountTv = (TextView) findViewById(R.id.pointsCountTv);
        // The first line is the comma-formatted point count, and the second is the cost prompt
        // with points / 100 and the day unit. Example: 12345 points show "12,345 c" and "123" with
        // the day unit; the integer division drops the remainder.
        pointsCountTv.setText(
            ClingCommonUtil.buildNewlineSpans(String.format("%s c\n(%s: %d%s)",
                ClingCommonUtil.formatIntWithComma(meta.points),
                getString(R.string.cling_store_cost_prompt_title),
                meta.points / 100,
                getString(R.string.cling_unit_day)
        ), new int[]{24, 12}, null));
    }


    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.userPointsNavBar);
    }

    @Override
    protected void onRefresh() {
    }


    @Override
    protected void onNetworkReady() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navBar.setNavTitle(R.string.cling_points_title);
        View storeLayout = findViewById(R.id.storeLayout);
        if (DisplayUtils.isHideStoreEntry()) {
            // GONE removes the store entry from the layout entirely. The disabled case below keeps
            // it visible but greyed out.
            storeLayout.setVisibility(View.GONE);
        }
        if (!ClingCommonUtil.isClingPackage()) {
            storeLayout.setBackgroundColor(getResources().getColor(R.color.disabled_button));
            storeLayout.setEnabled(false);
        }
        storeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        UserProfile meta = ImageCache.getInstance().meta;
        showStatsAndPoints(meta);
    }


    @Override
    protected void onPause() {
        // Clears the shared meta before pausing, so the next resume redraws only when another
        // screen has set a new meta in the meantime.
        ImageCache.getInstance().meta = null;
        super.onPause();
    }


    @Override
    protected void onResume() {
        // Rebinds on every resume; a null meta leaves the views as they were.
        UserProfile meta = ImageCache.getInstance().meta;
        showStatsAndPoints(meta);
        super.onResume();
    }


    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_201605_user_points);
    }
}
