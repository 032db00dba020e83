/*
 * Shows the user manual screen in one WebView that has JavaScript and DOM storage turned on. On
 * open it loads a use-guide page built from the connected device's hardware version and the UI
 * language, and tapping one of four tiles replaces it with that product's manual page. The
 * language is chosen the same way everywhere: a locale language ending in "zh" selects lang=zh-cn,
 * and any other language selects lang=en-us. onCreate uses navBar and the layout views straight
 * after super.onCreate, so the base activity must already have called setActivityContentLayout and
 * initNavBar by then.
 */
package com.tortavia.cling.menu.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

public class SettingUserManualActivity extends ClingNavigationActivity {
    private final static String TAG = SettingUserManualActivity.class.getSimpleName();

    /**
     * Assigned in onCreate and shared by the click listener and loadGuideUrl; every load replaces
     * the page currently shown.
     */
    private WebView webView = null;

    /**
     * One listener serves all four tiles and dispatches on the clicked view's id. The locale is
     * read at click time, so a language change made while the screen is open is picked up. For
     * example, language "zh" gives ...?lang=zh-cn, while "fr" gives ...?lang=en-us.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String localLanguage = getResources().getConfiguration().locale
                    .getLanguage();
            String str = "";
            switch (v.getId()) {
                case R.id.layoutCling:
                    webView.setVisibility(View.VISIBLE);

                    if (localLanguage.endsWith("zh")) {
                        str = "https://m.wearable-maker.example/manual/cling?lang=zh-cn";
                    } else {
                        str = "https://m.wearable-maker.example/manual/cling?lang=en-us";
                    }
                    webView.loadUrl(str);
                    // The client is set after loadUrl is called and replaces any client set by an
                    // earlier load. Loading the URL in the same view and returning true keeps link
                    // taps inside this WebView instead of passing them on to another app.
                    webView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            view.loadUrl(url);//在当前的webview中跳转到新的
                            return true;
                        }
                    });
                    break;
                case R.id.layoutClingBand:
                    webView.setVisibility(View.VISIBLE);

                    if (localLanguage.endsWith("zh")) {
                        str = "https://m.wearable-maker.example/manual/clingband?lang=zh-cn";
                    } else {
                        str = "https://m.wearable-maker.example/manual/clingband?lang=en-us";
                    }
                    webView.loadUrl(str);
                    webView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            view.loadUrl(url);//在当前的webview中跳转到新的
                            return true;
                        }
                    });
                    break;
                case R.id.layoutNFC:
                    webView.setVisibility(View.VISIBLE);

                    if (localLanguage.endsWith("zh")) {
                        str = "https://m.wearable-maker.example/manual/nfc?lang=zh-cn";
                    } else {
                        str = "https://m.wearable-maker.example/manual/nfc?lang=en-us";
                    }
                    webView.loadUrl(str);
                    webView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            view.loadUrl(url);//在当前的webview中跳转到新的
                            return true;
                        }
                    });
                    break;
                case R.id.layoutVoc:
                    webView.setVisibility(View.VISIBLE);

                    if (localLanguage.endsWith("zh")) {
                        str = "https://m.wearable-maker.example/manual/voc?lang=zh-cn";
                    } else {
                        str = "https://m.wearable-maker.example/manual/voc?lang=en-us";
                    }
                    webView.loadUrl(str);
                    webView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            view.loadUrl(url);//在当前的webview中跳转到新的
                            return true;
                        }
                    });
                    break;
                // Any other view id loads nothing and leaves the current page as it is.
                default:
                    break;
            }

        }

    };

    /**
     * Builds the use-guide URL from the hardware version held by DeviceState and the UI language,
     * then loads it with the same in-view link handling as the tiles. The version is joined in as
     * it is, so a null value appears as the text "null" in the query.
     */
    private void loadGuideUrl(int productProperty){
        String str = "";
        String localLanguage = getResources().getConfiguration().locale
                .getLanguage();
        String strClingID = DeviceState.getInstance().hardwareVersion;

        LogUtil.logInfo(TAG, "strClingID is " + strClingID);

        if (localLanguage.endsWith("zh")) {
            str = "https://www.wearable-maker.example/#/useGuide?clingid=" + strClingID + "&lang=zh-cn";
        } else {
            str = "https://www.wearable-maker.example/#/useGuide?clingid=" + strClingID + "&lang=en-us";
        }

        webView.loadUrl(str);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);//在当前的webview中跳转到新的
                return true;
            }
        });
    }

    @Override
    protected void initNavBar(){
        // This must be set here, because onCreate calls navBar.setNavTitle directly after
        // super.onCreate.
        navBar = (NavigationBarView)findViewById(R.id.nav_needle);

    }
    @Override
    protected void handleNavBack(){
        // Adds no behaviour of its own to the base class's back handling.
        super.handleNavBack();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        navBar.setNavTitle(R.string.tw_user_manual);

        RelativeLayout rltClingIcon = (RelativeLayout) findViewById(R.id.layoutCling);
        RelativeLayout rltClingBandIcon = (RelativeLayout) findViewById(R.id.layoutClingBand);
        RelativeLayout rltNFCIcon = (RelativeLayout) findViewById(R.id.layoutNFC);
        RelativeLayout rltVocIcon = (RelativeLayout) findViewById(R.id.layoutVoc);
        // All four tiles share one listener, which tells them apart by view id.
        rltClingIcon.setOnClickListener(buttonClickListener);
        rltClingBandIcon.setOnClickListener(buttonClickListener);
        rltNFCIcon.setOnClickListener(buttonClickListener);
        rltVocIcon.setOnClickListener(buttonClickListener);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings wSet = webView.getSettings();
        // These settings are applied before the first loadUrl, so the first page already runs with
        // them.
        wSet.setDomStorageEnabled(true);
        wSet.setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        // product type code of the device, passed on to loadGuideUrl
        int nProductType = 0;
        // The checks run in order and the first match wins, so a device that matches both type 1
        // and type 2 gets 1. A device that matches none keeps 0. Both type 8 and type 10 also
        // accept a variant check.
        if ( DisplayUtils.isProductType1() ){
            nProductType = 1;
        } else if ( DisplayUtils.isProductType2() ) {
            nProductType = 2;
        } else if ( DisplayUtils.isProductType3() ) {
            nProductType = 3;
        } else if ( DisplayUtils.isProductType4() ) {
            nProductType = 4;
        } else if ( DisplayUtils.isProductType5() ) {
            nProductType = 5;
        } else if ( DisplayUtils.isProductType6() ) {
            nProductType = 6;
        } else if ( DisplayUtils.isProductType7() ) {
            nProductType = 7;
        } else if ( DisplayUtils.isProductType8() || DisplayUtils.isProductType8Variant() ) {
            nProductType = 8;
        } else if ( DisplayUtils.isProductType9() ) {
            nProductType = 9;
        } else if ( DisplayUtils.isProductType10() || DisplayUtils.isProductType10Variant() ) {
            nProductType = 10;
        } else if ( DisplayUtils.isProductType11() ){
            nProductType = 11;
        }

        // This is the page shown when the screen opens, before any tile is tapped.
        loadGuideUrl(nProductType);
    }

    @Override
    protected void setActivityContentLayout(){
        // This layout supplies the tile, WebView and navigation bar ids that onCreate and
        // initNavBar look up.
        setContentView(R.layout.activity_user_manual);
    }
}
