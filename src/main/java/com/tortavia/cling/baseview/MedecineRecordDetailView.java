/*
 * Shows one medicine record row: a thumbnail, the name, a formatted price and a formatted count.
 * The constructor inflates the layout and caches the child views, and setRecordData fills them,
 * hiding the price when the record belongs to the current user. Thumbnails load through the
 * inherited presenter, and fileDownloadListener hands each downloaded file back to the presenter
 * so it can update the image.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class MedecineRecordDetailView extends ClingBaseView {
    private final static String TAG = MedecineRecordDetailView.class.getSimpleName();

    View rootView = null;
    RecyclingImageView photoView = null;
    TextView nameText = null;
    TextView priceText = null;
    TextView countText = null;



    /**
     * Only file-download responses are acted on; the boolean callbacks return false and the other
     * callbacks are empty.
     */
    private ResponseListener fileDownloadListener = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String response)
        {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {
            LogUtil.logInfo(TAG, " request.mRequestUrl is " + request.url);
            if (presenter != null) {
                presenter.updateImageViewFromWeb2(activity, request.url, response);
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest reqInfo, Object errMsg)
        {

        }

    };


    public void setRecordData(int userId, String thumbPic, String name, float price, float cnt)
    {
        // Any thumbnail string containing "null", such as "null" itself or a path ending in
        // "/null", gets the default pill image. thumbPic itself must be non-null.
        if(thumbPic.contains("null"))
        {
            photoView.setImageResource(R.drawable.pill_default_image);
        }
        else
        {
            presenter.loadImageWithFlags(photoView, thumbPic, fileDownloadListener, true, true);
        }

        // The price shows only when the record's user id differs from the current device user.
        if(userId == DeviceState.getInstance().getUserId())
        {
            priceText.setVisibility(GONE);
        }
        else
        {
            priceText.setVisibility(VISIBLE);
            // "%.02f" prints two decimals, so a price of 3.5 shows as the price label, a space and
            // "3.50".
            priceText.setText(getResources().getString(R.string.medicine_pricetext_str) + " " + String.format("%.02f", price));
        }

        nameText.setText(name);

        // A count of 2 shows as "x 2.00"; fractional counts keep two decimals.
        countText.setText("x " + String.format("%.02f",cnt));
    }


    public MedecineRecordDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(TAG);
        rootView = LayoutInflater.from(context).inflate(R.layout.medicine_record_detail_view, null, true);
        addView(rootView);
        photoView = (RecyclingImageView) rootView.findViewById(R.id.medicine_item_photo_imageview);
        nameText = (TextView) rootView.findViewById(R.id.medicine_detail_name_textview);
        priceText = (TextView) rootView.findViewById(R.id.medicine_detail_price_textview);
        countText = (TextView) rootView.findViewById(R.id.medicine_detail_count_textview);

    }

}
