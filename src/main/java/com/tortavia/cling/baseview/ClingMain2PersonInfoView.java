/*
 * Person card whose constructor only inflates and attaches its layout. Everything else happens
 * through network callbacks. When a response map arrives for the health challenge endpoint, the
 * listener moves to the UI thread, and showChallengeScore uses the device's stored level to pick
 * one of four index values from a snapshot and writes it, rounded, into a text view. File
 * downloads go to the inherited presenter so it can update an image view.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.health.model.HealthSnapshot;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class ClingMain2PersonInfoView extends ClingBaseView {
    private final String logTag = ClingMain2PersonInfoView.class.getSimpleName();
    private View rootView = null;

    public interface PersonInfoListener {
    }

    private RecyclingImageView avatarView = null;
    private RelativeLayout challengeLayout = null;
    private TextView titleView = null;
    private TextView valueView = null;
    private ImageView iconView = null;
    private TextView unitView = null;
    private RelativeLayout detailLayout = null;
    private UserProfile userProfile = null;

    private int selectedIndex = 0;
    public void setListener(PersonInfoListener listener) {}

    /**
     * Reads the "data" entry of the response map; if the map or that entry is null, nothing
     * changes. Levels 0 to 3 select the entry, basic, active or expert index, rounded with
     * Math.round, so 72.5 shows 73. Any other level leaves score at 0, and that 0 is still written
     * to the view.
     */
    private void showChallengeScore (Map map) {
        HealthSnapshot snapshot;
        // The level is read from the shared helper on every call, so a changed level applies from
        // the next response on.
        int level = DeviceState.getInstance().getSharedHelper().level;
        int score = 0;
        if (map != null) {
            // map is reassigned to the inner data map, and the snapshot is built from that inner
            // map.
            if ((map = DisplayUtils.getMapValue(map, "data")) != null) {
                snapshot = new HealthSnapshot(map);
                switch (level) {
                    case 0: {
                        int f = Math.round(snapshot.entry.index);
                        score = f;
                        break;
                    }
                    case 1: {
                        int f = Math.round(snapshot.basic.index);
                        score = f;
                        break;
                    }
                    case 2: {
                        int f = Math.round(snapshot.active.index);
                        score = f;
                        break;
                    }
                    case 3: {
                        int f = Math.round(snapshot.expert.index);
                        score = f;
                        break;
                    }
                }
                // The score view is looked up in rootView on every call instead of being cached in
                // a field.
                TextView textView = (TextView) rootView.findViewById(R.id.ytd);
                textView.setText(String.valueOf(score));
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    protected ResponseListener fileDownloadListener = new ResponseListener() {

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            String url = request.url;
            // Any URL that starts with the server base plus this path matches, whatever follows
            // it; all other URLs are ignored.
            if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/challenge/get")) {
                LogUtil.logInfo(logTag, "health/challenge/get map is " + map.toString());
                // The view change is posted to the UI thread through the inherited activity, which
                // must already be set when a matching response arrives.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChallengeScore(map);
                    }
                });
            }
            // Returns false for every URL, matched or not.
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
            LogUtil.logInfo(logTag, " request.mRequestUrl is " + request.url);
            if (presenter != null) {
                 presenter.updateImageViewFromWeb2(activity, request.url, object);
            }

        }
    };

    protected AttributeSet attributeSet;

    public ClingMain2PersonInfoView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.attributeSet = attrs;
        LogUtil.enableTag(logTag);
        // Inflated without a parent and then attached; no child views are looked up here.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main_2persondeviceinfov2view, null, true);
        addView(rootView);

    }
}
