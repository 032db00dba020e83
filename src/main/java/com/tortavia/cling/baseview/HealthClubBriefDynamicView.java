/*
 * Renders one activity-feed entry for a health club: posting time, author avatar and nickname,
 * text content and a first photo. setView copies an Article into these subviews in that order.
 * Images load through the inherited presenter and are skipped when none is set. Null text fields
 * leave the matching view's current text in place.
 */
package com.tortavia.cling.baseview;

import app.model.Article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.TimeFormat;

import java.util.ArrayList;

public class HealthClubBriefDynamicView extends ClingBaseView {
    private static final String TAG=HealthClubBriefDynamicView.class.getSimpleName();

    private View rootView=null;
    private TextView timeView=null;
    private RecyclingImageView avatarView=null;
    private TextView nickView=null;
    private TextView contentView=null;
    private RecyclingImageView photoView=null;

    private void setTime(long time) {
        String timestr;

        // Times at or after the start of the current day, in seconds, show in a relative form;
        // anything earlier shows as month and day, so a post from last night shows a date while
        // one from this morning shows a relative time.
        if(time>=DateUtils.getDayBeginSeconds(DateUtils.getNowSeconds())){
            timestr= TimeFormat.formatTimeAgo(time);
        }else{
            timestr= TimeFormat.formatMonthDay(time);
        }
        timeView.setText(timestr);
    }

    /**
     * imageUrl may hold a single URL string or a list of URL strings; for a list only the first
     * entry is loaded, and an empty list or any other type loads nothing.
     */
    private void setTipPhoto(Article cm) {
        Object obj=cm.imageUrl;

        if(obj!=null) {
            String strImgUrl=null;
            if(obj instanceof String){
                strImgUrl=(String)obj;
            }else if(obj instanceof ArrayList){
                ArrayList<String> list=(ArrayList<String>)obj;
                if(list!=null && list.size()>0){
                    strImgUrl=list.get(0);
                }
            }

            if (presenter == null || strImgUrl == null) return;
            LogUtil.logInfo(TAG, "strImgUrl is " + strImgUrl);
            presenter.loadImageWithFlags(photoView, strImgUrl, responseListener, true, false);
        }else{
            LogUtil.logInfo(TAG,"cm.arrImgurl == null");
        }
    }

    private void setUserAvatar(String strAvatar) {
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

    private void setTipContent(String name) {
        if(name!=null){
            contentView.setText(name);
        }
    }
    public void setView(Article art){
        // The article time is cast to long seconds to match the day-start comparison in setTime.
        setTime((long) art.time);
        setUserAvatar(art.avatar);
        setUserNick(art.nickname);
        setTipContent(art.content);
        setTipPhoto(art);
    }
    public HealthClubBriefDynamicView(Context c, AttributeSet attrs) {
        super(c, attrs);

        LogUtil.enableTag(TAG);
        context = c;
        LayoutInflater inflater= LayoutInflater.from(context);
        rootView=inflater.inflate(R.layout.healthclub_itemview_dynamic_layout, null, true);

        timeView=(TextView)rootView.findViewById(R.id.lastmodifytime);
        avatarView=(RecyclingImageView)rootView.findViewById(R.id.useravatar);
        nickView=(TextView)rootView.findViewById(R.id.username);
        contentView=(TextView)rootView.findViewById(R.id.viewpointtitle);
        photoView=(RecyclingImageView)rootView.findViewById(R.id.viewpointphoto);

        addView(rootView);
    }
};
