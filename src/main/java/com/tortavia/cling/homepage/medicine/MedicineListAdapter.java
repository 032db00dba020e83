/*
 * Lists saved medicines as cards showing photo, name, prescription, pharmacy name, dose per intake
 * and remaining count. Photos load through Glide with a circle crop, either from an http url or
 * from a local file path. If a pill has no pharmacy name but a positive pharmacy id,
 * MedicinePharmacyTable supplies the name while binding. A tap on a card sends its current adapter
 * position to the edit listener, if one is set.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util.LogUtil;

import app.util2.ClingCommonUtil;

import java.io.File;
import java.util.ArrayList;

import app.gps.db.MedicinePharmacyTable;

import app.dialog.CircleCropTransform;
import app.model2.HealthCareModel;
import app.model2.PillInfo;

public class MedicineListAdapter extends RecyclerView.Adapter {
  /**
   * Static, so each constructor call replaces the list seen by every instance.
   */
  private static ArrayList pills;
  private Context context;
  private OnEditClickListener editListener;

  public interface OnEditClickListener {
    void editMed(int position);
  }

  class PillViewHolder extends RecyclerView.ViewHolder {
    ImageView pillImage;
    TextView nameText, detailText, noteText, quantityText, totalText;
    ConstraintLayout card;

    public PillViewHolder(View view) {
      super(view);
      card = (ConstraintLayout) view.findViewById(R.id.med_card);
      pillImage = (ImageView) view.findViewById(2131304555);

      nameText = (TextView) view.findViewById(R.id.name_txt);
      detailText = (TextView) view.findViewById(R.id.dose_txt);
      noteText = (TextView) view.findViewById(R.id.note_txt);

      quantityText = (TextView) view.findViewById(R.id.qty_txt);
      totalText = (TextView) view.findViewById(R.id.total_txt);
    }
  }

  MedicineListAdapter(Context context, ArrayList pills) {
    this.context = context;
    this.pills = pills;
  }

  @Override
  public int getItemCount() {
    if (pills != null)
      return (pills.size());
    else
      return 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindPill((PillViewHolder) holder, position);
  }

  public void bindPill(PillViewHolder holder, int position) {
    if (pills == null) {
      return;
    }

    PillInfo pill = (PillInfo) pills.get(position);
    com.bumptech.glide.RequestBuilder request;
    String imagePath = pill.getUrl();
    if (!TextUtils.isEmpty(imagePath)) {
      LogUtil.logInfo("MedicineRecyclerAdaper", "item imagePath : " + imagePath);

      // remote url or local file path
      if (imagePath.startsWith("http")) {
        Uri uri = Uri.parse(imagePath);
        request = com.bumptech.glide.Glide
            .with(this.context)
            .load(uri)
            .placeholder(2131231578)
            .transform(new CircleCropTransform(context));
      } else {
        Uri uri = Uri.fromFile(new File(imagePath));
        request = com.bumptech.glide.Glide
            .with(this.context)
            .load(uri)
            .placeholder(2131231578)
            .transform(new CircleCropTransform(context));
      }
      request.into(holder.pillImage);
    } else {
      // Clearing the request and the drawable stops a recycled card from showing an older photo or
      // receiving a late load.
      com.bumptech.glide.Glide.with(this.context).clear(holder.pillImage);
      holder.pillImage.setImageDrawable(null);
    }
    holder.nameText.setText(pill.getName());
    holder.detailText.setText(pill.getPrescription());

    // without a stored pharmacy name, look the pharmacy up by its id
    if (TextUtils.isEmpty(pill.getPharmacyName()) && pill.getPhid() > 0) {
      // If the lookup finds nothing, the note text is left as it was. When the name is empty and
      // the id is not positive, the else branch shows the empty name.
      HealthCareModel model = MedicinePharmacyTable.getInstance().getById(pill.getPhid());
      if (model != null) {
        holder.noteText.setText(model.getName());
      }
    } else {
      holder.noteText.setText(pill.getPharmacyName());
    }

    holder.quantityText.setText("x " + ClingCommonUtil.formatFloatTrim(pill.getTimes()));
    holder.totalText.setText(ClingCommonUtil.formatFloatTrim(pill.getRemainNumber()));

    // highlight when at most two doses are left
    if (pill.getRemainNumber() <= pill.getTimes() * 2.0F) {
      // Example: with 1.5 per dose the limit is 3.0, so 3 remaining takes the first color and 3.5
      // takes the second.
      holder.totalText.setTextColor(context.getResources().getColor(2131100127));
    } else {
      holder.totalText.setTextColor(context.getResources().getColor(2131100032));
    }
  }

  @Override
  public PillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(2131493139, parent, false);
    final PillViewHolder holder = new PillViewHolder(view);

    holder.card.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (editListener != null) {
          // The position is read at tap time, so it still matches after rows have moved.
          editListener.editMed(holder.getAdapterPosition());
        }
      }
    });

    return holder;
  }

  public void setEditListener(OnEditClickListener listener) {
    this.editListener = listener;
  }
}
