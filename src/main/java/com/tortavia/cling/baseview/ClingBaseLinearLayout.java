/*
 * LinearLayout base that turns on logging for its class tag and offers subclasses a ready response
 * listener for network requests. The listener acts only on file downloads, passing the data and
 * request URL, together with the activity, to the presenter. Every other callback does nothing or
 * returns false. Neither presenter nor activity is assigned here, so subclasses must set both
 * before downloads arrive.
 */
package com.tortavia.cling.baseview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.net.ResponseListener;
import app.net.ServerRequest;

import app.util.LogUtil;

import app.util2.ImageLoader;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class ClingBaseLinearLayout extends LinearLayout {

    /**
     * Must be non-null whenever activity is set and a download response arrives, since the
     * download callback dereferences it without a check.
     */
    protected ImageLoader presenter;

    protected Activity activity;


    private String tag = ClingBaseLinearLayout.class.getSimpleName();

    public ClingBaseLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LogUtil.enableTag(tag);
    }

    protected ResponseListener responseListener = new ResponseListener() {

        // Returns false and performs no other work.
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
            // A download is ignored when its data is null or no activity has been set.
            if (byteHashMap != null) {
                if (activity != null) {
                    presenter.updateImageViewFromWeb2(activity, request.url, byteHashMap);
                }
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {

        }
    };


}
