/*
 * Shows a grid of pills to pick from, each cell with a round photo and a name. Tapping a cell
 * records it as selected, passes its position to addMedicine and redraws every cell. The check
 * mark and highlight color appear only on the selected cell, and only while selection is enabled.
 * Cells are sized to a third of the screen width after margins.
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

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;

import app.dialog.CircleCropTransform;
import app.model2.PillInfo;

public class PillSelectAdapter extends RecyclerView.Adapter {
  private static final String TAG = "PillSelectAdapter";

  private Context context;
  private ArrayList items;
  /**
   * Starts at 0, so once selection is enabled the first cell shows as selected before any tap.
   */
  private int selectedPosition;
  private boolean selectionEnabled;
  private OnAddMedicineListener listener;

  public PillSelectAdapter(Context context, ArrayList items) {
    LogUtil.enableTag(TAG);
    this.context = context;
    this.items = items;
  }

  @Override
  public int getItemCount() {
    // Unlike the other adapters there is no null check, so the list passed in must not be null.
    return (items.size());
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindPill((SelectPillViewHolder) holder, position);
  }

  public void bindPill(SelectPillViewHolder holder, int position) {
    LogUtil.logInfo(TAG, "onBindViewHolder()");
    PillInfo pill = (PillInfo) items.get(position);

    LogUtil.logInfo(TAG, "onBindViewHolder() : pill : " + pill);
    holder.nameText.setText(pill.getName());

    com.bumptech.glide.RequestBuilder request;

    // no photo url: fall back to the built-in pill image
    if (TextUtils.isEmpty(pill.getUrl())) {
      request = com.bumptech.glide.Glide.
          with(context)
          .load(2131231578)
          .transform(
              new CircleCropTransform(context));

    } else {
      Uri uri = Uri.parse(pill.getUrl());

      request = com.bumptech.glide.Glide.
          with(context)
          .load(uri)
          .transform(
              new CircleCropTransform(context));
    }
    // Both branches apply the circle crop, so placeholder and photo cells look alike.
    request.into(holder.pillImage);

    // Both conditions are needed. With selection disabled no cell shows the mark, even after a tap
    // has set selectedPosition.
    if (position == selectedPosition && selectionEnabled) {
      holder.checkMark.setVisibility(ImageView.VISIBLE);
      holder.nameText.setTextColor(context.getResources().getColor(2131100032));
    } else {
      holder.checkMark.setVisibility(ImageView.INVISIBLE);
      holder.nameText.setTextColor(context.getResources().getColor(2131100111));
    }
  }

  @Override
  public SelectPillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LogUtil.logInfo(TAG, "onCreateViewHolder()");
    View view = LayoutInflater.from(parent.getContext())
        .inflate(2131493137, parent, false);
    final SelectPillViewHolder holder = new SelectPillViewHolder(view);
    // three cells per row, minus the horizontal margins
    ViewGroup.LayoutParams params = holder.container.getLayoutParams();
    // For example, on a 1080 px wide screen where dpToPx(50) gives 150 px, each cell is (1080 −
    // 150) / 3 = 310 px.
    params.width = (DisplayUtils.getScreenMetrics().widthPixels - DisplayUtils.dpToPx(50.0F)) / 3;
    holder.container.setLayoutParams(params);
    holder.container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedPosition = holder.getAdapterPosition();
        LogUtil.logInfo(TAG, "choosedPosition = " + selectedPosition);
        // getAdapterPosition gives -1 when the holder is no longer bound. In that case the
        // listener is skipped, and the -1 stored above leaves no cell marked.
        if (selectedPosition >= 0) {
          // No null check, so setListener must be called before cells can be tapped.
          listener.addMedicine(selectedPosition);
          // A full refresh is what moves the check mark off the previously selected cell.
          notifyDataSetChanged();
        }
      }
    });
    return holder;
  }

  public void setListener(OnAddMedicineListener listener) {
    this.listener = listener;
  }

  public void setSelectionEnabled(boolean selectionEnabled) {
    this.selectionEnabled = selectionEnabled;
  }

  public interface OnAddMedicineListener {
    void addMedicine(int position);
  }


  static class SelectPillViewHolder extends RecyclerView.ViewHolder {
    ImageView pillImage, checkMark;
    TextView nameText;
    View container;

    public SelectPillViewHolder(View view) {
      super(view);
      container = view;
      pillImage = (ImageView) view.findViewById(R.id.image_view);
      nameText = (TextView) view.findViewById(2131304476);
      checkMark = (ImageView) view.findViewById(R.id.check_mark);
    }
  }
}
