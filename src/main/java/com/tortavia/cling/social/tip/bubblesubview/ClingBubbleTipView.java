/*
 * Fills a small bubble card with an activity's icon, title, start time and a colored value text.
 * bindRecord turns an Article.BubbleInfo into a SportSummary and hands it to bind. bind looks up
 * the icon, title and color resources by sport type and formats the time and value. The
 * constructor inflates the layout once and caches its child views in fields that the setters write
 * to. The icon, title, date and value setters leave the view's current content in place when given
 * null text or a resource id of zero or less.
 */
package com.tortavia.cling.social.tip.bubblesubview;

import app.model.Article;
import app.model2.SportSummary;
import app.util.DateUtils;
import app.util2.ClingCommonUtil;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

public class ClingBubbleTipView extends RelativeLayout
{
    ImageView icon;
    TextView title;
    TextView date;
    TextView value;

    public void bind( SportSummary sportSummary )
    {
        this.setIcon( ClingCommonUtil.getIconByIndexI( sportSummary.sportType ) );
        this.setTitle( ClingCommonUtil.getSportTitleRes( sportSummary.sportType ) );
        this.setDate( DateUtils.formatDateTimeWithDash( sportSummary.startTime ) );

        int resColor = ClingCommonUtil.getSportColorRes( sportSummary.sportType );

        // With a resource of zero or less no color is set, and the value keeps its current text
        // color.
        if ( resColor > 0 )
        {
            // getColor turns the resource id into a color value, which is what setValueColor
            // passes on to setTextColor.
            this.setValueColor( getResources().getColor( resColor ) );
        }

        SpannableStringBuilder valueStr = ClingCommonUtil.formatSpannableString( ClingCommonUtil.formatReminderText( sportSummary ), 12, -1 );
        this.setValue( valueStr );
    }

    public void bindRecord( Article.BubbleInfo info )
    {

        // Only the type, the two times and one measurement are copied; other SportSummary fields
        // keep whatever a new instance holds.
        SportSummary sportSummary = new SportSummary();
        sportSummary.sportType = info.actType;
        sportSummary.startTime = info.startTime;
        sportSummary.endTime = info.endTime;

        // type 0 carries the sleep time, every other type carries the steps
        if ( info.actType == 0 )
        {
            sportSummary.totalSleepTime = info.bubbleParam;
        }
        else
        {
            sportSummary.totalSteps = info.bubbleParam;
        }

        this.bind( sportSummary );

    }

    public ClingBubbleTipView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        LayoutInflater inflater = LayoutInflater.from( context );
        // Inflated without a parent and then added as the single child, so the XML root's layout
        // attributes are not applied against this view.
        View v = inflater.inflate( R.layout.ct_habit_bubble_subview, null );
        icon = (ImageView)v.findViewById( R.id.ib_ic );
        title = (TextView)v.findViewById( R.id.tv_title );
        date = (TextView)v.findViewById( R.id.tv_date );
        value = (TextView)v.findViewById( R.id.tv_value );

        this.addView( v );
    }

    public void setDate( String text )
    {
        if ( text != null )
        {
            date.setText( text );
        }
    }

    public void setIcon( int resId )
    {
        if ( resId > 0 )
        {
            icon.setImageResource( resId );
        }
    }

    public void setTitle( int strId )
    {
        if ( strId > 0 )
        {
            title.setText( strId );
        }
    }

    public void setValue( SpannableStringBuilder builder )
    {
        if ( builder != null )
        {
            value.setText( builder );
        }
    }

    public void setValueColor( int resColor )
    {
        // Unlike the other setters this has no guard, because the argument is a color value rather
        // than a resource id.
        value.setTextColor( resColor );
    }
}
