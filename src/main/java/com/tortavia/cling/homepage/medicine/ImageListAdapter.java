/*
 * Shows healthcare entries as rows, each with a round image, a name and a second line. An entry
 * with an image url loads it through Glide with a circle crop. An entry without one clears any
 * pending load and gets a default background chosen by its type. Types 1 and 2 show the phone on
 * the second line, and every other type shows the address.
 */
package com.tortavia.cling.homepage.medicine;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util.LogUtil;

import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.ArrayList;

import app.dialog.CircleCropTransform;
import app.model2.HealthCareModel;

public class ImageListAdapter extends RecyclerView.Adapter {
  private static final String TAG = "ImageListAdapter";
  /**
   * Static, so each new adapter replaces the list that every instance reads.
   */
  private static ArrayList items;
  private Context context;

  ImageListAdapter(Context context, ArrayList list) {
    this.context = context;
    this.items = list;

    LogUtil.enableTag(TAG);
  }

  @Override
  public int getItemCount() {

    if (items != null)
      return (items.size());
    else
      return 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((ImageViewHolder) holder, position);
  }

  public void bindItem(ImageViewHolder holder, int position) {
    if (items != null) {
      HealthCareModel item = (HealthCareModel) items.get(position);
      String imagePath = item.getImgUrl();
      if (!TextUtils.isEmpty(imagePath)) {
        LogUtil.logInfo(TAG, "item imagePath : " + imagePath);
        // The url string is parsed as given, with no separate handling of local file paths.
        Uri uri = Uri.parse(imagePath);
        com.bumptech.glide.Glide.
            with(this.context)
            .load(uri)
            .transform(
                new CircleCropTransform(this.context))
            .into(holder.image);
      } else {
        // no image: pick a default by type (1 and 2 have their own)
        com.bumptech.glide.Glide.with(this.context).clear(holder.image);
        // Clearing the drawable stops a recycled row from keeping an earlier photo, because the
        // default image here is set as the background, not as the image.
        holder.image.setImageDrawable(null);
        if (item.getType() == 1) {
          holder.image.setBackground(this.context.getResources().getDrawable(2131231301));
        } else if (item.getType() == 2) {
          holder.image.setBackground(this.context.getResources().getDrawable(2131231300));
        } else {
          holder.image.setBackground(this.context.getResources().getDrawable(2131231302));
        }
      }

      holder.titleText.setText(item.getName());
      // Follows the same type split as the default image: types 1 and 2 get the phone, and all
      // others, including unknown types, get the address.
      if (item.getType() == 1 || item.getType() == 2) {
        holder.subtitleText.setText(item.getPhone());
      } else {
        holder.subtitleText.setText(item.getAddress());
      }
    }
  }

  @Override
  public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(2131493416, parent, false);
    return new ImageViewHolder(view);
  }

  class ImageViewHolder extends RecyclerView.ViewHolder {
    RecyclingImageView image;
    TextView titleText;
    TextView subtitleText;
    ImageView overlayImage;

    public ImageViewHolder(View view) {
      super(view);
      image = (RecyclingImageView) view.findViewById(R.id.rectangle_ava_img);
      titleText = (TextView) view.findViewById(2131302562);
      subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
      overlayImage = (ImageView) view.findViewById(R.id.overlay_img);
    }
  }

}
