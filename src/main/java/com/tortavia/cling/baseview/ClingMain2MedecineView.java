/*
 * Shows a home-page tile for medicine reminders. The constructor inflates one layout, caches its
 * child views and attaches the tree as this view's child. Callers then pick the reminder or the
 * no-reminder panel with setRemindOrNoRemind, which also makes the whole tile open the
 * medicine-reminder screen when tapped. The download listener hands finished file downloads to the
 * inherited presenter so it can put the fetched image into a view; its other callbacks do nothing
 * with their input.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.homepage.medicine.MedecineRemindMainActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class ClingMain2MedecineView extends ClingBaseView {
    private static final String TAG = ClingMain2MedecineView.class.getSimpleName();
    private View rootView;

    private TextView hintTextView;
    private TextView subtitleView;
    private TextView titleView;
    private TextView dateView;
    private TextView doseView;
    private TextView statusView;
    private RecyclingImageView pictureView;
    private ImageView leftIconView;
    private ImageView rightIconView;

    private RelativeLayout remindLayout;
    private RelativeLayout noRemindLayout;

    /**
     * Only file-download results are acted on here: the map and simple-response callbacks return
     * false, and the string and network-failure callbacks ignore what they get.
     */
    protected ResponseListener downloadListener = new ResponseListener() {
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
        public void onFileDownloadResponse(ServerRequest request, Object object)
        {
            LogUtil.logInfo(TAG, " request.mRequestUrl is " + request.url);
            // presenter is inherited from the base class and may still be null when a download
            // finishes; calling through it unchecked would throw a NullPointerException on the
            // callback.
            if (presenter!=null) {
                presenter.updateImageViewFromWeb2(activity, request.url, object);
            }
        }
    };

    public ClingMain2MedecineView(Context context, AttributeSet attrs) {

        super(context, attrs);
        LogUtil.enableTag(TAG);
        this.context = context;
        this.attributes= attrs;
        // With a null root the attach flag has no effect, so the inflated tree stays detached
        // until addView at the end of the constructor.
        rootView = LayoutInflater.from(context).inflate(R.layout.cling_main_2medicene_view, null, true);
        hintTextView = (TextView) rootView.findViewById(R.id.mv2_mark);
        // The hint starts hidden, and setRemindOrNoRemind never makes it visible again; the
        // no-reminder branch only switches it from GONE to INVISIBLE.
        hintTextView.setVisibility(GONE);
        subtitleView = (TextView) rootView.findViewById(R.id.mv2_subtitle);
        titleView = (TextView) rootView.findViewById(R.id.mv2_title);
        dateView = (TextView) rootView.findViewById(R.id.mv2_date);
        doseView = (TextView) rootView.findViewById(R.id.mv2_dose);
        statusView  =(TextView) rootView.findViewById(R.id.mv2_status);
        pictureView = (RecyclingImageView) rootView.findViewById(R.id.mv2_left_icon);
        rightIconView = (ImageView) rootView.findViewById(R.id.mv2_right_icon);
        leftIconView = (ImageView) rootView.findViewById(R.id.mv2_reminderOffDescription);

        remindLayout = (RelativeLayout) rootView.findViewById(R.id.medicine_remind_layout);
        noRemindLayout = (RelativeLayout) rootView.findViewById(R.id.no_medicine_remind_layout);
        addView(rootView);
    }

    public void setRemindOrNoRemind(boolean remind) {
        if(remind) {
            remindLayout.setVisibility(VISIBLE);
            // INVISIBLE rather than GONE means the hidden panel still takes its layout space, so
            // switching panels does not reflow the rest of the tile.
            noRemindLayout.setVisibility(INVISIBLE);
        } else {
            remindLayout.setVisibility(INVISIBLE);
            noRemindLayout.setVisibility(VISIBLE);
            hintTextView.setVisibility(INVISIBLE);
            subtitleView.setVisibility(INVISIBLE);
        }

        // Each call installs a new listener that replaces the previous one, so repeated calls do
        // not stack handlers. A tap starts MedecineRemindMainActivity, passing null for the extras
        // argument.
        rootView.setOnClickListener(
        		new OnClickListener(){

					@Override
					public void onClick(View v) {
						ClingCommonUtil.startActivityWithExtras(context, MedecineRemindMainActivity.class, null);
					}
                	
        		});
    }
}
