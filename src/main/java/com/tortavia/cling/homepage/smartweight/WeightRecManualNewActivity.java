/*
 * Hosts a two-page weight screen that shows an entry fragment or a chart fragment in one
 * container, and keeps the server and the local weight store in step with what the user picks.
 * onCreate takes the shared network and API services, adds or reuses the fragments, then asks for
 * member info. The member/info reply stores the signup time and requests recent daily weights,
 * which are saved locally before the entry fragment refreshes. Picked values go out as a weight
 * upload and a profile update. All replies come back through one listener that routes them by URL
 * prefix, and the locale is forced on every resource lookup.
 */
package com.tortavia.cling.homepage.smartweight;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.gps.db.WeightRecordDao;
import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.model2.WeightData;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;
import app.util2.ClingApi;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.LocaleContextWrapper;
import app.util2.LocaleUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import chart.ChartFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class WeightRecManualNewActivity extends AppCompatActivity {

    private static final String TAG = WeightRecManualNewActivity.class.getSimpleName();

    private SmartWeightFragment mainFragment = null;
    private ChartFragment chartFragment = null;
    private NavigationBarView navigationBar;
    /**
     * Page index used by switchPage: 0 is the entry fragment, 1 is the chart, and 2 finishes the
     * activity.
     */
    private int currentPage = 0;
    private FragmentManager fragmentManager;
    protected boolean requestPending = false;

    protected ClingNetWorkService networkService = null;
    protected ClingApi apiService = null;
    /**
     * Signup time taken from the member/info reply. It is written back into the shared member
     * profile when a profile/get reply arrives while the entry fragment is visible.
     */
    private long signupTime = 0;

    /**
     * Language preference index captured in onCreate; onResume compares it with the stored
     * preference to decide whether to recreate.
     */
    public int mnCurrentLanguageIdex = 0;


    /**
     * The left button is a back step: from the chart (1) it goes to entry (0), and from entry it
     * goes to 2, which switchPage turns into finish. Any other page is left as it is and shown
     * again.
     */
    private NavigationBarView.NavigationBarListener navigationListener = new NavigationBarView.NavigationBarListener() {
        @Override
        public void onNavLeftClick() {
            // page 2 closes the activity
            if (currentPage == 0) {
                currentPage = 2;
            }else if (currentPage == 1) {
                currentPage = 0;
            }
            navigationBar.setNavLeftClickable(true);
            switchPage(currentPage);
        }

        @Override
        public void onText1Click() {

        }

        @Override
        public void onText2Click() {

        }

        @Override
        public void onNavRightClick() {

        }
    };

    /**
     * Sends a setUserProfile request with either a weight or a height field. A weight arrives in
     * tenths, so 705 becomes 70.5, and it goes through DisplayUtils.convertWeight when the unit
     * setting is metric; a height is sent as given. Nothing is sent when networkService is null.
     */
    private void updateProfileValue(int value, boolean isWeight) {
        Map postParams = new HashMap();
        if (isWeight) {
            boolean isMetric = ClingCommonUtil.isMetricUnit();
            float weight = ((float)value)/10.0f;
            postParams.put("weight", isMetric? DisplayUtils.convertWeight(weight) : weight);
        } else {
            postParams.put("height", (float)value);
        }
        ServerRequest request = new ServerRequest("setUserProfile", postParams, this.responseListener);
        try {
            if (networkService != null) {
                networkService.addRequest(request);
            }
        } catch (Exception e) {
            // Any exception from queueing is only printed, so the caller never learns whether the
            // request went out.
            e.printStackTrace();
        }
    }

    /**
     * Looks for fragments the fragment manager already holds, as after recreation, so existing
     * instances are reused instead of a second copy being added to the container. New ones are
     * created only when none is found, and the listeners are attached on every call, to reused and
     * new instances alike.
     */
    private void initFragments() {
        this.fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mainFragment = null;
        chartFragment = null;
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof SmartWeightFragment) {
                mainFragment = (SmartWeightFragment) fragment;
            } else if (fragment instanceof ChartFragment) {
                chartFragment = (ChartFragment) fragment;
            }
        }
        if (mainFragment == null) {
            mainFragment = new SmartWeightFragment();
        }
        if (chartFragment == null) {
            chartFragment = new ChartFragment();
        }
        mainFragment.setCloseListener(new SmartWeightFragment.CloseListener() {
            @Override
            public void onClose() {
                // Closing the entry fragment moves to the chart page.
                currentPage = 1;
                switchPage(currentPage);
            }
        });
        mainFragment.setHeightListener(new SmartWeightFragment.HeightSelectListener() {
            @Override
            public void onHeightSelected(int cm) {
                // The value from the height callback is handled as a weight in tenths: it is
                // uploaded as a weight record and also sent as the profile weight.
                saveWeightRecord(cm);
                updateProfileValue(cm, true);
            }
        });
        mainFragment.setWeightListener(new SmartWeightFragment.WeightSelectListener() {
            @Override
            public void onWeightSelected(int kg) {
                // The value from the weight callback is sent to the profile as a height.
                updateProfileValue(kg, false);
            }
        });

        // Chart gets hide and main gets show, the same calls as switchPage case 0, so the screen opens
        // on page 0.
        if (!chartFragment.isAdded()) {
            transaction.add(R.id.id_relativelayout_container, chartFragment);
        }
        transaction.hide(chartFragment);
        if (!mainFragment.isAdded()) {
            transaction.add(R.id.id_relativelayout_container, mainFragment);
        }
        transaction.show(mainFragment);
        transaction.commit();
    }

    private void loadMemberInfo() {
        // Requests social user home data for the shared profile's status; the request is skipped
        // when there is no API session.
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        if (this.apiService != null) {
            this.apiService.requestSocialUserHome(profile.status, this.responseListener);
        }
    }

    private void requestUserProfile(ResponseListener responseListener) {
        ClingApi api = this.apiService;
        if (api != null) {
            api.requestUserProfile(responseListener);
        }

    }

    private void loadWeightHistory() {

        ClingApi clingApi = this.apiService;
        if (clingApi != null) {
            // Asks for page 1 of daily weights, 30 entries, newest first; the reply arrives in
            // responseListener.
            clingApi.requestDailyWeight(1, 30, "desc", this.responseListener);
        }
    }


    /**
     * One listener serves every request started here. onResponse picks a branch by matching the
     * request URL against the server base URL plus a path prefix, and it always returns false.
     * Fragment refreshes are posted with runOnUiThread, so view work happens on the main thread
     * whatever thread delivers the reply.
     */
    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onFileDownloadResponse(final ServerRequest request, final Object response) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object reason) {
            // A failure shows a short toast on the UI thread; no retry is made.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WeightRecManualNewActivity.this, getString(R.string.network_not_available_update_later), Toast.LENGTH_SHORT).show();

                }
            });

        }



        @Override
        public boolean onSimpleResponse(ServerRequest request, final HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(final ServerRequest request, final String response) {

        }


        @Override
        public boolean onResponse(final ServerRequest request, final HashMap map) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addweight")){
                LogUtil.logInfo(TAG, "jdoe onResponse data/addweight map is " + map.toString());
                // Stores currentWeight, the record built by the last saveWeightRecord call, in the
                // local store, so this branch depends on that field having been set before the
                // upload.
                WeightRecordDao.getInstance().saveRecord(currentWeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh is skipped while the chart page is showing.
                        if (mainFragment.isVisible()) {
                            mainFragment.refreshViews();
                        }
                    }
                });

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getweight")) {
                LogUtil.logInfo(TAG, "jdoe onResponse data/getweight map is " + map.toString());
                String strUrl = "data";
                HashMap data = DisplayUtils.getMap(map,strUrl);
                ArrayList arrMapWeights = DisplayUtils.getList(data, "weight");
                LogUtil.logInfo(TAG, "jdoe arrMapWeights.size is " + arrMapWeights.size());
                // Each entry in data.weight becomes a WeightData and is saved locally. An empty
                // list saves nothing, but the refresh below still runs.
                if (arrMapWeights.size() > 0) {
                    Iterator iterator = arrMapWeights.iterator();

                    while(iterator.hasNext()) {
                        WeightData wpm = new WeightData((Map) iterator.next(),1);
                        LogUtil.logInfo(TAG, "jdoe wpm.timestamp is " + DateUtils.formatDateTimeSeconds(wpm.getTimestamp()));
                        WeightRecordDao.getInstance().saveRecord(wpm);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mainFragment.isVisible()) {
                            mainFragment.refreshViews();
                        }
                    }
                });

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/pagerweight")) {
                // Handled the same way as getweight, plus a log line when the entry fragment is
                // hidden.
                LogUtil.logInfo(TAG, "jdoe onResponse data/pagerweight map is " + map.toString());
                String strUrl = "data";
                HashMap data = DisplayUtils.getMap(map,strUrl);
                ArrayList arrMapWeights = DisplayUtils.getList(data, "weight");
                LogUtil.logInfo(TAG, "jdoe arrMapWeights.size is " + arrMapWeights.size());
                if (arrMapWeights.size() > 0) {
                    Iterator iterator = arrMapWeights.iterator();

                    while(iterator.hasNext()) {
                        WeightData wpm = new WeightData((Map) iterator.next(),1);
                        LogUtil.logInfo(TAG, "jdoe wpm.timestamp is " + DateUtils.formatDateTimeSeconds(wpm.getTimestamp()));
                        WeightRecordDao.getInstance().saveRecord(wpm);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mainFragment.isVisible()) {
                            mainFragment.refreshViews();
                        } else {
                            LogUtil.logInfo(TAG, "onResponse of data/pagerweight FragmentMain is invisible");
                        }
                    }
                });

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG, "jdoe onResponse user/profile/edit map is " + map.toString());
                // After an edit is accepted the profile is fetched again, and that reply is
                // handled by the profile/get branch.
                requestUserProfile(responseListener);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                LogUtil.logInfo(TAG, "jdoe onResponse user/profile/get map is " + map.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mainFragment.isVisible()) {
                            // The signup time kept from member/info is copied into the shared
                            // profile just before the refresh; when the fragment is hidden,
                            // neither step happens.
                            DeviceState.getInstance().getSharedHelper().signupTime = signupTime;
                            mainFragment.refreshViews();
                        }
                    }
                });
            } else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "member/info?")) {
                LogUtil.logInfo(TAG, "onResponse of member/info Map is " + map.toString());
                // The data object is read straight from the map and passed to UserProfile. Its
                // signup time goes into the field and the shared profile, and the weight history
                // request that follows makes history loading come after member info.
                HashMap data = (HashMap) map.get("data");
                UserProfile userProfile = new UserProfile(data);
                signupTime = userProfile.signupTime;
                DeviceState.getInstance().getSharedHelper().signupTime = signupTime;

                loadWeightHistory();
            }


            return false;
        }
    };


    /**
     * The last record built by saveWeightRecord, kept so the addweight reply can save the same
     * object locally.
     */
    private WeightData currentWeight;


    /**
     * Builds a manual WeightData from a value in tenths and the cached profile height, then
     * uploads it; nothing happens without an API session. Example without metric conversion: 705
     * gives 70.5, and with a height of 170 cm the BMI is 70.5 / (1.7 * 1.7) = 70.5 / 2.89, about
     * 24.4.
     */
    private void saveWeightRecord(int cm) {

        if (this.apiService != null) {
            MemberProfile memberProfile = DeviceState.getInstance()
                    .getSharedHelper();
            currentWeight = new WeightData();
            currentWeight.setTimestamp(DateUtils.getNowSeconds());
            float mCachedHeight = memberProfile.height;
            float mCachedWeight;
            currentWeight.setHeightCm(mCachedHeight);
            currentWeight.setIsManual(1);
            // Rounds to one decimal. Locale.US keeps '.' as the separator, so Float.valueOf can
            // parse the text even when the device locale uses a comma.
            DecimalFormat df = new DecimalFormat("###.#", new DecimalFormatSymbols(Locale.US));
            mCachedWeight = Float.valueOf(df.format(((float)cm)/10.0f));
            if (ClingCommonUtil.isMetricUnit()) {
                mCachedWeight =  DisplayUtils.convertWeight(mCachedWeight);
            }

            currentWeight.setWeightKg(mCachedWeight);


            // BMI from the weight and the height in centimetres
            float mCachedBmi = mCachedWeight / (mCachedHeight / 100.0f * mCachedHeight / 100.0f);
            // A cached height of 0 makes this a float division by zero, which yields Infinity or
            // NaN rather than throwing.
            currentWeight.setBmi(mCachedBmi);

            this.apiService.uploadWeightData(currentWeight, responseListener);
        }


    }



    /**
     * Pages 0 and 1 swap the visible fragment by hiding one and showing the other, but only when
     * both are added; the title changes either way. Page 2 finishes with the bottom slide
     * animation, and any other value does nothing.
     */
    private void switchPage(int page) {
        switch (page) {
            case 0:
                if (mainFragment.isAdded() && chartFragment.isAdded()) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(chartFragment);
                    transaction.show(mainFragment);
                    transaction.commit();
                }
                navigationBar.setNavTitle(getString(R.string.smart_weight_nav_title));
                break;
            case 1:
                if (mainFragment.isAdded() && chartFragment.isAdded()) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(mainFragment);
                    transaction.show(chartFragment);
                    transaction.commit();

                }
                navigationBar.setNavTitle(getString(R.string.title_cling_cloud));
                break;
            case 2:
                finish();
                overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_out);
                break;
            default:

                break;
        }
    }



    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app's chosen locale before the activity uses it, so
        // resources resolve in that language from the start.
        Locale locale = LocaleUtil.getAppLocale(this);
        LogUtil.logInfo(TAG, "ClingBaseActivity attachBaseContext languageType is " + locale);
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase, locale));
        ClingApp.getInstance().printLocale();
    }


    @Override
    public Resources getResources() {
        // Each lookup builds a fresh Configuration reset to defaults, sets the locale from the
        // stored language preference and applies it to the returned resources. A preference change
        // therefore takes effect on the next call.
        Resources resources = super.getResources();
        if (null != resources) {
            Configuration config = new Configuration();
            config.setToDefaults();
            int nLocaleType = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
            Locale languageLocale = LocaleUtil.getLocaleByType(nLocaleType);
            config.setLocale(languageLocale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        setContentView(R.layout.smart_weight_activity_main_new);
        navigationBar = findViewById(R.id.id_navigationbar_weight);
        navigationBar.setNavigationBarListener(navigationListener);
        navigationBar.setNavTitle(getString(R.string.smart_weight_nav_title));
        this.networkService = DeviceState.getInstance().networkService;
        this.apiService = ImageCache.getInstance().session;
        this.mnCurrentLanguageIdex = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.logInfo(TAG, "jdoe WeightRecManualNewActivity OnCreate current language is " + LocaleUtil.getLocaleByType(mnCurrentLanguageIdex));
        // Without services the activity still builds its fragments, and the request helpers check
        // for null, so no member or weight requests are sent.
        if (this.networkService == null || this.apiService == null) {
            Toast.makeText(this, getString(R.string.network_not_available_update_later), Toast.LENGTH_SHORT).show();
        } else {
            LogUtil.logInfo(TAG, "network not null");
        }

        // Fragments are set up before member info is requested, so replies that touch mainFragment
        // find it assigned.
        initFragments();
        loadMemberInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a language change made while this activity was in the background; recreate
        // rebuilds it so attachBaseContext and getResources apply the new locale.
        if(this.mnCurrentLanguageIdex != ClingSharedPreferenceUtil.getInstance().getAppLanguage()) {
            LogUtil.logInfo(this.TAG, "onResume change language now");
            Locale languageLocale = LocaleUtil.getLocaleByType(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
            this.mnCurrentLanguageIdex = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
            this.recreate();
        }

    }



}
