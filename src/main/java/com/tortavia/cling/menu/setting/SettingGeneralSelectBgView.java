/*
 * Shows one selectable background thumbnail: the constructor inflates a layout holding an image
 * and a check icon and adds it as a child. setBg decodes a drawable resource on a background
 * thread, sized to the image's layout, and sets the result on the image on the main thread.
 * setSelectedIconVisible marks or unmarks the thumbnail with a border and the icon.
 */
package com.tortavia.cling.menu.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import android.os.AsyncTask;
import imaging.BitmapDecoder;

public class SettingGeneralSelectBgView extends ClingBaseView {

    private RecyclingImageView backgroundImage;
    private ImageView selectedIcon;

    public SettingGeneralSelectBgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.layout_select_bg, null, true);

        backgroundImage = (RecyclingImageView) view.findViewById(R.id.id_background_view);
        selectedIcon = (ImageView) view.findViewById(R.id.id_selected_icon);

        addView(view);
    }

    /**
     * resId is captured by the task, and the execute arguments are not used. A resId of zero or
     * less decodes nothing and leaves the current image in place.
     */
    public void setBg(final int resId) {
        (new AsyncTask<Integer, Void, Bitmap>() {
            protected Bitmap decodeBackground(Integer... params) {
                Bitmap bitmap = null;
                if (resId > 0) {
                    // Defaults of 42x70 dp apply unless the image's layout params give positive
                    // pixel sizes; MATCH_PARENT (-1) or WRAP_CONTENT (-2) falls back to the
                    // defaults.
                    int targetWidth = DisplayUtils.dpToPx(42.0f);
                    int targetHeight = DisplayUtils.dpToPx(70.0f);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backgroundImage
                            .getLayoutParams();
                    if (lp != null && lp.width > 0 && lp.height > 0) {
                        targetWidth = lp.width;
                        targetHeight = lp.height;
                    }

                    Bitmap decodedBitmap = BitmapDecoder
                            .decodeSampledBitmap(SettingGeneralSelectBgView.this.mContext.getResources(), resId, targetWidth, targetHeight, null);
                    bitmap = decodedBitmap;
                }
                return bitmap;
            }

            protected void showBackground(Bitmap result) {
                // A null result from a skipped decode keeps the previous image.
                if (result == null) {
                    return;
                }
                backgroundImage.setImageBitmap(result);
            }

            @Override
            protected Bitmap doInBackground(Integer... integers) {
                return decodeBackground(integers);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBackground(result);
            }

        }).execute();
    }


    public void setSelectedIconVisible(boolean visible) {
        int visibility = View.GONE;
        // The selection border is drawn as the image's background, so setting it to null removes
        // the highlight.
        if (visible) {
            visibility = View.VISIBLE;
            backgroundImage.setBackgroundResource(R.drawable.bg_dashboard_selected_border);
        } else {
            backgroundImage.setBackground(null);
        }
        selectedIcon.setVisibility(visibility);
    }
}
