/*
 * Displays one row of a health club's sports ranking: a crown for the rank, the user's avatar and
 * nickname, and the score with digit grouping. setView fills the row from a RankUser; the list
 * title is set separately by setBestType, which setView does not call.
 */
package com.tortavia.cling.baseview;

import app.model.GroupInfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.DecimalFormat;

public class HealthClubBriefSportBestView extends ClingBaseView {
    private static final String TAG=HealthClubBriefSportBestView.class.getSimpleName();

    private View rootView=null;
    private TextView typeView=null;
    private RecyclingImageView avatarView=null;
    private TextView nickView=null;
    private TextView scoreView=null;
    private ImageView championIcon=null;

    /**
     * Type 1 gives the pedometer title, 2 the calorie title, and any other value, 0 included, the
     * distance title.
     */
    private void setBestType(int type){
        String res="";
        switch(type){
            case(1):
                res=getResources().getString(R.string.title_pedometer);
                break;
            case(2):
                res=getResources().getString(R.string.title_calorie);
                break;
            default:
                res=getResources().getString(R.string.title_distance);
                break;
        }
        typeView.setText(res);
    }
    /**
     * Rank 2 shows crown3, rank 3 shows crown2, and every other rank, rank 1 included, shows
     * crown1.
     */
    private void setChampion(int rank){
        Drawable dra;
        switch(rank){
            case(2):
                dra=getResources().getDrawable(R.drawable.crown3);
                break;
            case(3):
                dra=getResources().getDrawable(R.drawable.crown2);
                break;
            default:
                dra=getResources().getDrawable(R.drawable.crown1);
                break;
        }
        championIcon.setImageDrawable(dra);
    }
    public void setView(GroupInfo.RankUser item){
        setChampion(item.rank);
        setUserAvatar(item.avatar);
        setUserNick(item.nickname);
        setUserScore(item.param);
    }
    public HealthClubBriefSportBestView(Context c, AttributeSet attrs) {
        super(c, attrs);

        LogUtil.enableTag(TAG);
        context = c;

        LayoutInflater inflater= LayoutInflater.from(context);
        rootView=inflater.inflate(R.layout.healthclub_itemview_sportsrank_layout, null, true);

        typeView=(TextView)rootView.findViewById(R.id.listTitle);
        avatarView=(RecyclingImageView)rootView.findViewById(R.id.useravatar);
        nickView=(TextView)rootView.findViewById(R.id.username);
        scoreView=(TextView)rootView.findViewById(R.id.hotcount);
        championIcon=(ImageView)rootView.findViewById(R.id.championIcon);

        addView(rootView);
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

    private void setUserScore(int score) {
        // The "#,###" pattern groups digits with the default locale's separator, so 1234567
        // becomes "1,234,567" in an English locale.
        DecimalFormat df= new DecimalFormat("#,###");
        String str=df.format(score);
        scoreView.setText(str);
    }
};
