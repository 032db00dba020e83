/*
 * Lets the user choose one of four app languages, shown as tick icons, and applies the choice by
 * saving it, switching the locale through LocaleUtil and recreating the screen. selectedIndex
 * tracks the ticked row and is compared with the inherited languageType to tell whether anything
 * changed. The choice is applied from the right navigation text or, after confirmation, from the
 * back key; an unchanged choice just exits. A changed flag in ClingSharedPreferenceUtil is set
 * after applying and cleared in onCreate, where an instance that finds it set exits at once.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import app.util2.LocaleUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingAppLanguageActivity extends ClingNavigationActivity {
    private static final String TAG = SettingAppLanguageActivity.class.getSimpleName();


    /**
     * The four icons in the order initLanguageViews adds them; an icon's index is the value saved
     * as the app language.
     */
    private List languageViews = new ArrayList();
    private int selectedIndex = 0;

    /**
     * Clears every tick, finds the tapped view among the four and ticks it; if no icon matches,
     * selectedIndex keeps its old value and that row is ticked again.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            resetSelection();
            for (int i = 0; i < 4; ++i) {
                if (v.equals(languageViews.get(i))) {
                    selectedIndex = i;
                    break;
                }
            }

            ((ImageView) languageViews.get(selectedIndex)).setImageResource(R.drawable.icon_language_list_select);

        }
    };

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_language);
    }

    private void resetSelection() {
        for (Object item : languageViews) {
            ((ImageView) item).setImageResource(R.drawable.icon_language_list_unselect);
        }
    }

    private void initLanguageViews() {

        ImageView language1 = (ImageView) findViewById(R.id.act_sett_ln_zh_iv);
        languageViews.add(language1);

        ImageView language2 = (ImageView) findViewById(R.id.act_sett_ln_en_iv);
        languageViews.add(language2);

        ImageView language3 = (ImageView) findViewById(R.id.act_sett_ln_ja_iv);
        languageViews.add(language3);

        ImageView language4 = (ImageView) findViewById(R.id.act_sett_ln_ko_iv);
        languageViews.add(language4);
    }

    private boolean isLanguageChanged() {
        // True when the ticked index differs from the stored one, e.g. 1 ticked while languageType
        // is 0.
        return languageType != selectedIndex;
    }

    /**
     * The index is saved before applyLocale because applyLocale reads the language back from the
     * preferences and does not use selectedIndex.
     */
    private void applyLanguage() {

        // 1.检查语言是否改变
        if (isLanguageChanged()) {
            // 2.保存语言类型
            ClingSharedPreferenceUtil.getInstance().setAppLanguage(selectedIndex);

            // 3. 应用新的locale
            applyLocale();

            LogUtil.debug(TAG, "po01");

            // 4.设置语言更改的消号
            ClingSharedPreferenceUtil.getInstance().setAppLanguageChanged(true);

        } else {
            LogUtil.debug(TAG, "po02");

            // 没改变
            cancelAndExit();
        }


    }

    private void applyLocale() {

        int lang = ClingSharedPreferenceUtil.getInstance().getAppLanguage();

        LogUtil.debug(TAG, "setLanguage ClingSharedPreferenceUtil.getInstance().getAPPLanguage() is " + lang);

        // 更换语言
        Locale newloc = LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());

        LogUtil.debug(TAG, "newlocale is " + newloc);

        LocaleUtil.setLocale(this, newloc);

        this.recreate();

        this.finish();
    }

    /**
     * Ticks the given index and attaches itemClickListener to all four icons; the list must
     * already be filled by initLanguageViews, or get() throws.
     */
    private void selectLanguage(int selectedIndex) {

        resetSelection();
        ((ImageView) languageViews.get(selectedIndex)).setImageResource(R.drawable.icon_language_list_select);

        for (Object item : languageViews) {
            ((ImageView) item).setOnClickListener(itemClickListener);
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.NavigationBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //若语言类型更改了，则取消
        if (ClingSharedPreferenceUtil.getInstance().isAppLanguageChanged()) {
            // 回复语言的消号
            ClingSharedPreferenceUtil.getInstance().setAppLanguageChanged(false);

            // The flag is cleared before exiting, so the next opening of this screen is not closed
            // as well.
            cancelAndExit();
        }

        LogUtil.trace(TAG);

        LogUtil.debug(TAG, "onCreate is in");
        navBar.setNavTitle(R.string.SettingLanguage_nav_text);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(R.string.NavigationBarView_nav_text2);
        navBar.setNavRightTextColor(getResources().getColor(R.color.ColorBlue2));

        initLanguageViews();

        // Starting from the stored language means an untouched screen counts as unchanged.
        selectedIndex = languageType;
        selectLanguage(selectedIndex);

    }

    @Override
    protected void onRestart() {
        LogUtil.debug(TAG, "OnRestart is in");

        super.onRestart();
    }

    @Override
    protected void handleBackKey() {
        // With an unsaved choice, a dialog that cannot be cancelled makes the user pick: confirm
        // applies the language and cancel exits without saving. With no change, the base back
        // handling runs.
        if (isLanguageChanged()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.exit_guide_dialog_9092, null);

            final AlertDialog dialog = builder.create();
            dialog.setView(v, 0, 0, 0, 0);
            dialog.setCancelable(false);
            dialog.show();

            TextView btnConfirm = (TextView) v.findViewById(R.id.exit_dialog_sure_tv);
            TextView btnCancel = (TextView) v.findViewById(R.id.exit_dialog_cancel_tv);

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    applyLanguage();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    cancelAndExit();
                }
            });


            navBar.setNavLeftClickable(true);

        } else {
            super.handleBackKey();
        }
    }

    @Override
    protected void onNavText2Clicked() {
        // The right navigation text applies the choice at once, without the dialog; an unchanged
        // choice simply exits.
        applyLanguage();
    }


}
