/*
 * Abstract RelativeLayout base that connects an ImageLoader to a network service obtained from the
 * hosting activity. Outside edit mode, the inflation constructor calls setupNetworkUtil(null),
 * which adopts the context as the activity when it is a ClingBaseActivity. It then takes that
 * activity's service and builds presenter and a responseListener that forwards downloaded data to
 * presenter. setActivityAndService can supply an activity later and repeat the lookup. presenter,
 * networkService and responseListener stay null until a service is found.
 */
package com.tortavia.cling.baseview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.net.ResponseListener;
import app.net.ServerRequest;

import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;

public abstract class ClingBaseView extends RelativeLayout {

    protected ImageLoader presenter;

    protected Activity activity;

    protected Context context;
    protected AttributeSet attributes;

    private Set requestSet;

    protected ClingNetWorkService networkService;

    private String tag = ClingBaseView.class.getSimpleName();

    public ClingBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(tag);
        this.context = context;
        this.attributes = attrs;

        requestSet = new HashSet();

        // Edit mode means a layout editor is rendering the view, and the service lookup is skipped
        // there.
        if (!isInEditMode()) {
            setupNetworkUtil(null);
        }

    }

    /**
     * A null activity keeps the current one. setupNetworkUtil(null) then looks the service up from
     * the activity. A non-null networkService argument is not stored; it only builds a new
     * presenter, replacing the one setupNetworkUtil made.
     */
    public void setActivityAndService(Activity activity, ClingNetWorkService networkService) {
        if (activity != null) {
            this.activity = activity;
        }

        setupNetworkUtil(null);
        if (networkService != null) {
            presenter = new ImageLoader(networkService);
        }
    }


    /**
     * Draws a star rating for the given value into layout at the left and top offsets through
     * ClingCommonUtil.
     */
    public void addSubView(int rating, RelativeLayout layout, int left, int top) {
        ClingCommonUtil.drawStarRating(context, rating, layout, left, top);
    }


    /**
     * This constructor does no network setup, so presenter, networkService and responseListener
     * stay null until setActivityAndService is called.
     */
    public ClingBaseView(View view, Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(tag);
        this.context = context;
        this.attributes = attrs;

        requestSet = new HashSet();

    }


    /**
     * With a null argument, the context becomes the activity only if no activity is set yet and
     * the context is a ClingBaseActivity. The service then comes from that activity. A non-null
     * argument is used directly.
     */
    protected void setupNetworkUtil(ClingNetWorkService networkService) {
        if (networkService == null) {
            if (activity == null && context instanceof ClingBaseActivity) {
                activity = (ClingBaseActivity) context;
            }

            if (activity != null && activity instanceof ClingBaseActivity) {
                this.networkService = ((ClingBaseActivity) activity).getNetworkService();
            }
        } else {
            this.networkService = networkService;
        }

        // When no service was found, presenter and responseListener are left as they were.
        if (this.networkService != null) {
            presenter = new ImageLoader(this.networkService);

            responseListener = new ResponseListener() {

                @Override
                public boolean onSimpleResponse(ServerRequest request, HttpResponse httpResponse) {
                    return false;
                }


                @Override
                public void onResponse(ServerRequest request, String jsonString) {

                }

                @Override
                public boolean onResponse(ServerRequest request, HashMap responseMap) {

                    return false;
                }

                @Override
                public void onFileDownloadResponse(ServerRequest request, Object byteHashMap) {

                    // Download data is forwarded only when presenter exists.
                    if (presenter != null) {
                        presenter.updateImageViewFromWeb2(activity, request.url, byteHashMap);
                    }
                }

                @Override
                public void onNetworkFailed(ServerRequest request, Object response) {

                }
            };

        }

    }

    /**
     * Assigned only inside setupNetworkUtil, once a network service is available.
     */
    protected ResponseListener responseListener;

}
