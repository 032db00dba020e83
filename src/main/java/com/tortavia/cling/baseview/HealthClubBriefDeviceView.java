/*
 * Shows one synced-device entry for a group member: avatar, nickname and a line naming the device
 * with how long ago it last synced. setView is the single entry point and fills all three parts
 * from a SyncDeviceUser item.
 */
package com.tortavia.cling.baseview;

import app.model.GroupInfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.TimeFormat;

import java.util.Locale;

public class HealthClubBriefDeviceView extends ClingBaseView {
    private static final String TAG=HealthClubBriefDeviceView.class.getSimpleName();

    private View rootView=null;
    private RecyclingImageView avatarView=null;
    private TextView nickView=null;
    private TextView scoreView=null;

    /**
     * Builds "<device> : <relative time> <sync label>" with Locale.US formatting; syncstr ends in
     * a space so the label stays separated. With no device name the line is set blank, though the
     * relative time is still formatted.
     */
    private void bindScore(String bind, long sync){
        String syncstr= TimeFormat.formatTimeAgo(sync)+" ";
        if(bind!=null){
            bind = String.format(Locale.US, "%s : %s%s", bind, syncstr, getResources().getString(R.string.sync));
        }else{
            bind="";
        }
        scoreView.setText(bind);
    }
    public void setView(GroupInfo.SyncDeviceUser item){
        setUserAvatar(item.avatar);
        setUserNick(item.nickname);
        bindScore(item.device,item.syncTime);
    }
    public HealthClubBriefDeviceView(Context c, AttributeSet attrs) {
        super(c, attrs);

        LogUtil.enableTag(TAG);
        context = c;
        LayoutInflater inflater= LayoutInflater.from(context);
        rootView=inflater.inflate(R.layout.healthclub_itemview_device_layout, null, true);

        avatarView=(RecyclingImageView)rootView.findViewById(R.id.useravatar);
        nickView=(TextView)rootView.findViewById(R.id.username);
        scoreView=(TextView)rootView.findViewById(R.id.hotcount);

        addView(rootView);
    }

    private void setUserAvatar(String strAvatar) {
        // Loading is skipped when no presenter is attached or there is no avatar URL, which leaves
        // the image view as it was.
        if (presenter==null || strAvatar == null) return;
        presenter.loadImageWithFlags(avatarView,
                strAvatar,
                responseListener, true, true);
    }
    private void setUserNick(String name) {
        if(name!=null){
            nickView.setText(name);
        }
    }
};
