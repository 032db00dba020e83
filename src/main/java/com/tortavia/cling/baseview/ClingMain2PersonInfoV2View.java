/*
 * Shows one of two summary cards in the same inflated layout. One is a person card built from a
 * user profile, the other a trail card built from totals of recorded trails. setViews picks the
 * card by index, and both fill methods toggle the same shared child views, so each one sets the
 * visibility of every view it relies on instead of trusting the state the other card left. The
 * constructor inflates and attaches the layout before getViews looks up the children, so the view
 * fields hold values only after construction. Avatar downloads come back through
 * fileDownloadListener, which passes them to the inherited presenter.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.db.TrailRecordDao;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class ClingMain2PersonInfoV2View extends ClingBaseView {
    private static final String TAG = ClingMain2PersonInfoV2View.class.getSimpleName();
    private View rootView;

    private TextView titleView;
    private ImageView genderIcon;
    private RecyclingImageView avatarView;
    private TextView nicknameView;
    private TextView actionTextView;
    private TextView countView;
    private RelativeLayout countLayout;
    private TextView distanceView;
    private TextView timeView;
    private TextView unitView;
    private TextView sleepCountView;
    private RelativeLayout trailLayout;
    private TextView durationView;
    private RelativeLayout challengeLayout;

    /**
     * Only onFileDownloadResponse does any work; the other callbacks return false or do nothing.
     */
    protected ResponseListener fileDownloadListener = new ResponseListener() {

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String responseString) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object e) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object object) {
            LogUtil.logInfo(TAG, " request.mRequestUrl is " + request.url);
            if (presenter != null) {
                presenter.updateImageViewFromWeb2(activity, request.url, object);
            }

        }
    };

    /**
     * Fills the person card. The avatar is shown and loaded through the presenter, using the
     * profile's signature field as the URL. The nickname, a count and a level line are set, the
     * trail layout is hidden, and the challenge layout is shown and handed to addSubView together
     * with the level.
     */
    private void setPersonInfoViews(UserProfile profile){
        LogUtil.logInfo(TAG, "setPersonInfoViews is in");
        titleView.setText(R.string.mypage_lpersoninfotitle);
        genderIcon.setImageResource(R.drawable.icon_logo_small);
        avatarView.setVisibility(View.VISIBLE);
        if(presenter != null) {
            String url = profile.signature;
            LogUtil.logInfo(TAG, "upm.mAvatar is " + url);
            // fileDownloadListener is passed along so a finished download reaches
            // presenter.updateImageViewFromWeb2 through onFileDownloadResponse.
            presenter.loadImageWithFlags(avatarView, url, fileDownloadListener, true, true);


        } else {
            // Without a presenter the avatar stays visible but gets no new image; the text fields
            // below are still filled.
            LogUtil.logInfo(TAG, "mImgCacheUtil == null ");
        }

        nicknameView.setText(profile.nickname);
        actionTextView.setTextColor( getResources().getColor( R.color.light_blue ));
        actionTextView.setText(R.string.mypage_lpersoncount);
        countView.setVisibility(VISIBLE);
        countView.setText(String.valueOf(profile.count));
        // The person card shows the number in countView and hides countLayout, which is the
        // reverse of what the trail card does.
        countLayout.setVisibility(GONE);

        sleepCountView.setVisibility(VISIBLE);
        // The level is inserted into the localized format string, so that resource must hold a
        // placeholder that matches the type of the level.
        String levelStr = String.format(getResources().getString(R.string.mypage_ldevicelevel),profile.level);
        sleepCountView.setText(levelStr);

        trailLayout.setVisibility(GONE);
        challengeLayout.setVisibility(VISIBLE);
        addSubView(profile.level, challengeLayout, 1, View.GONE);

    }

    /**
     * Fills the trail card. The name line holds the number of trails, the big number holds the
     * total distance in kilometres or miles, and the duration line holds the total time as a clock
     * string. The avatar, the count and the level line are hidden.
     */
    private void setTrailInfoViews(TrailRecordDao.TrailSportTotalInfo info){
        LogUtil.logInfo(TAG, "setTrailInfoViews is in");
        DisplayUtils.checkUnitSetting();

        titleView.setText(R.string.mypage_ltrailinfotitle);
        genderIcon.setImageResource(R.drawable.icon_route_new);
        avatarView.setVisibility(View.GONE);
        countView.setVisibility(GONE);

        String nickStr = String.format(getResources().getString(R.string.mypage_ltrailcountstring),info.totalCount);
        nicknameView.setText(nickStr);
        actionTextView.setTextColor( getResources().getColor( R.color.light_blue ));
        actionTextView.setText(R.string.mypage_ltrailaction);
        countLayout.setVisibility(VISIBLE);
        sleepCountView.setVisibility(GONE);

        // totalDistance is divided by 1000 for the kilometre figure, so 2500 gives 2.5.
        float dFloat = info.totalDistance/1000.0f;
        String distString = ClingCommonUtil.formatDecimal(dFloat);
        // For values under 1, ".00" is appended when totalDistance % 1000 is at most 5. Below 1000
        // the remainder equals totalDistance, so 3 appends ".00" while 400 keeps formatDecimal's
        // text as it is.
        if(dFloat < 1.0f){
            if(info.totalDistance%1000.0f > 5.0f){

            }else {
                distString = distString+".00";

            }

        }else {

        }
        // Kilometres is the default label; the branch below overwrites both the number and the
        // label.
        unitView.setText(R.string.push_textkilometre);

        // isMetricUnit() is true for units bit 0, which the settings screen shows as imperial.
        if(ClingCommonUtil.isMetricUnit()){
            // The mile figure is computed again from totalDistance, so the kilometre string built
            // above is thrown away.
            dFloat = DisplayUtils.kmToMiles(info.totalDistance / 1000.0f);
            distString = ClingCommonUtil.formatDecimal(dFloat);
            if(dFloat < 1.0f){
                // Here the test multiplies the mile value by 1000, so ".00" is appended only when
                // the value is at most 0.005 miles.
                if(dFloat * 1000.0f > 5.0f){

                }else {
                    distString = distString+".00";


                }

            }else {

            }
            unitView.setText(R.string.push_textmile);



        }
        distanceView.setText(distString);

        trailLayout.setVisibility(VISIBLE);
        challengeLayout.setVisibility(GONE);


        long duration_seconds = info.totalTime;
        String timeString = TimeFormat.formatSignedClock(duration_seconds);
        durationView.setText(timeString);

    }

    /**
     * idx 0 shows the person card and idx 1 the trail card. Any other index, or a null argument
     * for the chosen card, returns without touching any view, so the card already on screen stays
     * as it was.
     */
    public void setViews(int idx ,UserProfile profile, TrailRecordDao.TrailSportTotalInfo info){
        LogUtil.logInfo(TAG, "setViews is in");
        if (idx>=2 || idx < 0) return;
        switch (idx){
            case 0:
                if(profile == null) return;
                setPersonInfoViews(profile);
                break;
            case 1:
                if(info == null) return;
                setTrailInfoViews(info);
                break;
            default:
        }
    }

    protected AttributeSet attributeSet;

    public ClingMain2PersonInfoV2View(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.attributeSet = attrs;
        LogUtil.enableTag(TAG);
        // Inflated without a parent and attached here, before getViews searches rootView for its
        // children.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main_2persondeviceinfo_v2view, null, true);
        addView(rootView);
        getViews();
    }

    private void getViews(){
        titleView = (TextView) rootView.findViewById(R.id.mv2_titlestring);
        genderIcon = (ImageView) rootView.findViewById(R.id.mv2_male);
        avatarView = (RecyclingImageView) rootView.findViewById(R.id.mv2_avatar);
        nicknameView = (TextView) rootView.findViewById(R.id.mv2_name);
        actionTextView = (TextView) rootView.findViewById(R.id.mv2_actionstring);
        countView = (TextView) rootView.findViewById(R.id.mv2_numofsleep);
        countLayout = (RelativeLayout) rootView.findViewById(R.id.mv2_hisleepNumLayout);
        timeView = (TextView) rootView.findViewById(R.id.mv2_timeHI);
        unitView = (TextView) rootView.findViewById(R.id.mv2_unitstring);
        distanceView = (TextView) rootView.findViewById(R.id.mv2_numBigString);
        sleepCountView = (TextView) rootView.findViewById(R.id.mv2_process);
        trailLayout = (RelativeLayout) rootView.findViewById(R.id.mv2_trailDistanceLayout);
        durationView = (TextView) rootView.findViewById(R.id.mv2_totalTrailTimeS);
        challengeLayout = (RelativeLayout) rootView.findViewById(R.id.mv2_challenge);

    }

}
