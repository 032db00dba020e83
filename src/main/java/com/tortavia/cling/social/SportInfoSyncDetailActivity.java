/*
 * Shows the detail page for a sync target: it adds one layout to a container, then shows a QR code
 * for the device's MAC address with a button that opens a web page. onCreate reads the target
 * index from "sync2what" and calls showDetail. showDetail inflates the layout, binds its views and
 * then fills them, in that order, because setupDetailContent uses the views bound just before. The
 * QR bitmap comes from the record that MacUrlDao stores for the MAC.
 */
package com.tortavia.cling.social;

import com.google.zxing.WriterException;
import app.util2.ClingCommonUtil;
import app.util2.MacUrlDao;
import app.health.model.WechatQrInfo;
import app.qrcode.QrCodeUtils;
import app.util.DeviceState;
import app.util.ImageCache;
import app.util.LogUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.ArrayList;

public class SportInfoSyncDetailActivity extends ClingFinalBaseActivity {

    private static final String logTag = SportInfoSyncDetailActivity.class.getSimpleName();
    /**
     * Indexed by sync target; only index 0 has an entry, so any other target would be out of range
     * in showDetail.
     */
    private static final int layoutIds[] = {
            R.layout.cling_list_item_bind_wechat
    };

    private LayoutInflater inflater = null;
    private View detailView = null;
    private String[] titles = null;
    /**
     * Sync target from the "sync2what" extra; 0 when the extra is missing.
     */
    private int mnSyncTarget = 0;
    private RelativeLayout detailContainer = null;
    private TextView linkButton = null;
    private TextView hintView = null;

    /**
     * bind views inside a detail view
     */
    private void bindDetailViews(int index) {
        // Caches the child views of the inflated layout that setupDetailContent uses later; it
        // must run after detailView is inflated.
        switch (index) {
            case 0:
                linkButton = (TextView)detailView.findViewById(R.id.link_button);
                hintView = (TextView)detailView.findViewById(R.id.guide_context);
                break;
        }
    }

    /**
     * show detail for the chosen item
     */
    private void showDetail(int index) {
        LogUtil.logInfo(logTag, "setDetailbyIndex is in");
        // The title comes from the same title array as the list screen, so index 0 here matches
        // the first row there.
        navBar.setNavTitle(this.titles[index]);
        // Inflated with no parent; its layout params take effect only once it is added to
        // detailContainer below.
        detailView = inflater.inflate(layoutIds[index], null);
        detailContainer = (RelativeLayout)this.findViewById(R.id.detail_container);
        detailContainer.addView(detailView);
        // Binding comes after addView and before setup, so that linkButton and hintView are not
        // null when setupDetailContent uses them.
        bindDetailViews(index);
        switch (index) {
            case 0:
                setupDetailContent();
                break;
        }
    }

    private void setupDetailContent() {
        if (ClingCommonUtil.isGeheatPackage() == true) {
            hintView.setText(R.string.tip_sport_info_sync_guide_geheat);
        }

        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://m.maker.example/wechat/android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                SportInfoSyncDetailActivity.this.startActivity(intent);
            }
        });
        // Found through the activity, which works only because the inflated layout has already
        // been added to the container.
        final RecyclingImageView qrCodeImage = (RecyclingImageView)this.findViewById(R.id.qr_code_image);
        String macAddr = DeviceState.getInstance().macAddress;
        Bitmap bp = null;
        if (macAddr != null) {
            WechatQrInfo qr = MacUrlDao.getInstance().queryByMac(macAddr);
            if (qr != null) {
                LogUtil.logInfo(logTag, "global data mac: %s, db: %s", macAddr, qr.toString());

                // A cached image file is used first. Only when there is no file path is the QR
                // generated from the URL. If generation throws a WriterException, bp stays null.
                if (qr.file != null && qr.file.length() > 0) {
                    bp = ImageCache.loadCachedBitmap(qr.file);
                } else if (qr.url != null) {
                    dbgToast("url: " + qr.url);
                    try {
                        bp = QrCodeUtils.createQrCode(qr.url);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // When there is no bitmap, the image view's visibility is left as the layout sets it.
        if (bp != null) {
            final Bitmap qrBitmap = bp;
            qrCodeImage.setImageBitmap(bp);
            qrCodeImage.setVisibility(View.VISIBLE);
            qrCodeImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The image preview takes a list, so the single QR bitmap is wrapped in a
                    // one-item list.
                    ArrayList<Bitmap> lst = new ArrayList<Bitmap>();
                    lst.add(qrBitmap);
                    ClingCommonUtil.openImagePreview(SportInfoSyncDetailActivity.this, lst);
                }
            });
        }
    }

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView)findViewById(R.id.sportinfosync_detail_navigation_bar);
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

        LogUtil.enableTag(logTag);

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        titles = getResources().getStringArray(R.array.arr_cling_sportsync_top_title);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Without extras nothing is shown, because showDetail is never called.
            if (bundle != null) {
                mnSyncTarget = bundle.getInt("sync2what");
                LogUtil.logInfo(logTag, "mnSyncTarget is " + mnSyncTarget);
                showDetail(mnSyncTarget);
            }
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_cling_sportinfosync_detail_main);
    }

}
