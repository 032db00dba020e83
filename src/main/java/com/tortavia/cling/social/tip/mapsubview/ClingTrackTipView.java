/*
 * Fills a map tip card with a snapshot image, a distance value, a device icon and a trail type
 * name. bindRecord takes an Article.TrailInfo, and bindSnapshot takes a SportRecord plus a bitmap.
 * Both divide runDistance by 1000, print it with two decimals, and look up the icon and name
 * resources by trailType. The constructor inflates the layout once and keeps its child views in
 * fields used by the setters. Those setters skip null values and resource ids of zero or less.
 */
package com.tortavia.cling.social.tip.mapsubview;

import app.model.Article;
import app.model2.SportRecord;
import app.util2.ClingCommonUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.roundedimageview.RoundedImageView;

public class ClingTrackTipView extends RelativeLayout
{
    RoundedImageView snapShotImg;
    TextView title;
    TextView txtValue;
    ImageView icon;
    TextView name;
    private final String className = this.getClass().getSimpleName();

    public void bindRecord( Article.TrailInfo info )
    {
        if ( info != null )
        {
            // The float cast makes the division fractional, so a runDistance of 5234 prints as
            // 5.23 rather than 5.00. String.format uses the default locale, so the separator can
            // be a comma.
            this.setTxtValue( String.format( "%.2f", ( (float)info.runDistance ) / 1000 ) );
            this.setIcon( ClingCommonUtil.getIconForDeviceCode( info.trailType ) );
            this.setName( ClingCommonUtil.getTrailTypeNameId( info.trailType ) );

        }
    }

    public void bindSnapshot( SportRecord record, Bitmap bmpSnapshot )
    {
        // The bitmap is applied before the null check, so it still shows when record is null.
        this.setSnapShotImg( bmpSnapshot );
        if ( record != null )
        {
            // %.2f needs a float or double argument, so this line relies on record.runDistance /
            // 1000 being floating-point.
            this.setTxtValue( String.format( "%.2f", record.runDistance / 1000 ) );
            this.setIcon( ClingCommonUtil.getIconForDeviceCode( record.trailType ) );
            this.setName( ClingCommonUtil.getTrailTypeNameId( record.trailType ) );
        }
    }

    public ClingTrackTipView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        LayoutInflater inflater = LayoutInflater.from( context );
        View v = inflater.inflate( R.layout.ct_map_bubble_subview, null );
        snapShotImg = (RoundedImageView)v.findViewById( R.id.iv_snapshot );
        title = (TextView)v.findViewById( R.id.tv_title );
        txtValue = (TextView)v.findViewById( R.id.tv_value );
        icon = (ImageView)v.findViewById( R.id.iv_icon );
        name = (TextView)v.findViewById( R.id.tv_name );
        this.addView( v );
    }

    public RoundedImageView getSnapShotImgv()
    {
        return snapShotImg;
    }

    public void setIcon( int resId )
    {
        if ( resId > 0 )
        {
            icon.setImageResource( resId );
        }
    }

    public void setName( int strId )
    {
        if ( strId > 0 )
        {
            name.setText( strId );
        }
    }

    public void setSnapShotImg( Bitmap bmp )
    {
        if ( bmp != null )
        {
            snapShotImg.setImageBitmap( bmp );
            // Keeping the bitmap as the tag lets code holding the view from getSnapShotImgv read
            // it back with getTag.
            snapShotImg.setTag( bmp );
        }
    }

    public void setTitle( int strId )
    {
        if ( strId > 0 )
        {
            title.setText( strId );
        }
    }

    public void setTxtValue( String value )
    {
        if ( value != null )
        {
            txtValue.setText( value );
        }
    }
}
