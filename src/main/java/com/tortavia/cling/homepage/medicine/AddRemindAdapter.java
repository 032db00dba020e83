/*
 * Binds an editable list of pills for a medicine reminder, where each row has a name field, a dose
 * count, a total count, a pill photo and a delete button. Name edits go to the name listener by
 * adapter position. A tap on the row hides the keyboard and calls the image listener. A tap on the
 * counts opens one shared number dialog whose answers go to the context. Deleting a row tells the
 * activity the pill id and then drops the pill from the shared list. A bitmap handed in through
 * setPendingImage is drawn once, on the next bind of its row.
 */
package com.tortavia.cling.homepage.medicine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

import app.dialog.CircleCropTransform;
import app.dialog.MedicineNumberDialog;
import app.model2.PillInfo;

public class AddRemindAdapter extends RecyclerView.Adapter {
  /**
   * Held by reference, so addPill, setPill and deletions change the caller's list too; when null
   * the adapter shows no rows.
   */
  private ArrayList pills;
  private Context context;
  private OnImageClickListener imageClickListener;
  /**
   * The value -1 means no pending image. setPendingImage sets this together with pendingBitmap,
   * and both are reset once the bitmap has been drawn.
   */
  private int selectedPosition = -1;
  private Bitmap pendingBitmap = null;
  private OnNameChangeListener nameListener;
  /**
   * All rows share this dialog, and each click sets the row position and range before showing it.
   */
  private MedicineNumberDialog dosageDialog;

  interface OnImageClickListener {
    void clickImagePosition(int position);
  }

  interface OnNameChangeListener {
    void setNameAtPosition(int position, Editable editable);
  }

  static class EditPillViewHolder extends RecyclerView.ViewHolder {
    ImageView pillImage;
    TextView placeholderHint, doseCount, intervalCount;
    EditText nameEdit;
    ImageView deleteButton;
    RelativeLayout root;
    LinearLayout contentLayout;

    public EditPillViewHolder(View view) {
      super(view);

      root = (RelativeLayout) view.findViewById(R.id.root_layout);
      pillImage = (ImageView) view.findViewById(2131304556);
      placeholderHint = (TextView) view.findViewById(R.id.placeholder_hint_text);

      nameEdit = (EditText) view.findViewById(R.id.name_edit);
      deleteButton = (ImageView) view.findViewById(R.id.delete_btn);

      contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
      doseCount = (TextView) view.findViewById(R.id.dose_count);
      intervalCount = (TextView) view.findViewById(R.id.interval_count);
    }
  }

  public AddRemindAdapter(Context context, ArrayList pillList) {
    this.context = context;
    this.pills = pillList;

    dosageDialog = new MedicineNumberDialog(this.context, 2131886335);
    // The cast requires the context to implement MedicineNumberDialog.NumberUpdateListener, or
    // construction fails with a ClassCastException.
    dosageDialog.setListener((MedicineNumberDialog.NumberUpdateListener) context);

    LogUtil.enableTag("MedicineAddRemindAdapte");
  }

  @Override
  public int getItemCount() {
    if (pills != null) {
      return (pills.size());
    } else {
      return 0;
    }
  }

  @Override
  public long getItemId(int position) {
    // Ids follow position, so a pill's id changes when a row above it is deleted.
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(position);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    bindPill((EditPillViewHolder) holder, position);
  }

  public void bindPill(final EditPillViewHolder holder, final int position) {
    if (pills == null) {
      return;
    }

    final PillInfo pill = (PillInfo) pills.get(position);
    String imagePath = pill.getUrl();
    // the only remaining pill cannot be deleted
    if (position == 0 && pills.size() == 1) {
      // The delete handler below also refuses removal at one pill, so both checks keep the list
      // from becoming empty.
      holder.deleteButton.setClickable(false);
      holder.deleteButton.setImageDrawable(context.getResources().getDrawable(2131231586));
      holder.pillImage.setImageDrawable(context.getResources().getDrawable(2131231584));
    } else {
      holder.deleteButton.setClickable(true);
      holder.deleteButton.setImageDrawable(context.getResources().getDrawable(2131231582));
      holder.pillImage.setImageDrawable(context.getResources().getDrawable(2131231583));
    }
    holder.nameEdit.setText(pill.getName());
    // whole numbers are shown without the trailing ".0"
    if (pill.getTimes() > 0) {
      String temp = String.valueOf(pill.getTimes());
      // For example, a dose that prints as "2.0" has ".0" after its last dot and shows as "2",
      // while "1.5" is shown unchanged; zero or negative shows "0".
      if (temp.substring(temp.lastIndexOf('.')).equals(".0")) {
        holder.doseCount.setText(temp.substring(0, temp.lastIndexOf('.')));
      } else {
        holder.doseCount.setText(String.valueOf(pill.getTimes()));
      }
    } else {
      holder.doseCount.setText("0");
    }

    // Same trimming for the total, so a total that prints as "30.0" shows as "30".
    if (pill.getTotalNumber() > 0) {
      String temp = String.valueOf(pill.getTotalNumber());
      if (temp.substring(temp.lastIndexOf('.')).equals(".0")) {
        holder.intervalCount.setText(temp.substring(0, temp.lastIndexOf('.')));
      } else {
        holder.intervalCount.setText(String.valueOf(pill.getTotalNumber()));
      }
    } else {
      holder.intervalCount.setText("0");
    }
    com.bumptech.glide.RequestBuilder request;
    if (!TextUtils.isEmpty(imagePath)) {
      LogUtil.logInfo("MedicineAddRemindAdapte", "item imagePath : " + imagePath);

      // remote url or local file path
      if (imagePath.startsWith("http")) {
        Uri uri = Uri.parse(imagePath);
        request = com.bumptech.glide.Glide
            .with(this.context)
            .load(uri)
            .placeholder(2131231578)
            .transform(new CircleCropTransform(context));
      } else {
        // Any path not starting with "http" is taken as a local file and wrapped in a file Uri.
        Uri uri = Uri.fromFile(new File(imagePath));
        request = com.bumptech.glide.Glide
            .with(this.context)
            .load(uri)
            .placeholder(2131231578)
            .transform(new CircleCropTransform(context));
      }
      request.into(holder.pillImage);
      holder.placeholderHint.setVisibility(TextView.GONE);
    } else {
      // a bitmap set through setPendingImage is shown once for its row
      if (position == selectedPosition && pendingBitmap != null) {
        LogUtil.logInfo("MedicineAddRemindAdapte", "imagePosition : " + selectedPosition);
        Bitmap result = DisplayUtils.scaleBitmap(pendingBitmap);
        holder.pillImage.setImageBitmap(result);
        // The reset makes the next bind of this row, once it is recycled or refreshed, show the
        // hint again unless the pill has gained a url.
        selectedPosition = -1;
        pendingBitmap = null;
        holder.placeholderHint.setVisibility(TextView.GONE);

      } else {
        // With no url and no pending bitmap, the hint appears over the drawable set at the top of
        // this method.
        holder.placeholderHint.setVisibility(TextView.VISIBLE);
      }
    }

    // Listeners are created on every bind and use the position captured here. The full refresh
    // after a deletion rebinds rows, which renews that position.
    holder.root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Called without a null check, so setImageClickListener must be called before any row can
        // be tapped.
        imageClickListener.clickImagePosition(position);
      }
    });
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The activity is told the pill id before the pill object is removed. notifyDataSetChanged
        // then rebinds every row, so the delete icon and the captured positions match the new
        // list.
        if (pills != null && pills.size() > 1) {
          ((AddMedicineRemindActivity) context).removeDeletedPills(pill.getPillId());
          pills.remove(pill);
          notifyDataSetChanged();

          // A static counter on the activity, lowered with each deletion but never below zero.
          if (AddMedicineRemindActivity.scrollNumber > 0) {
            AddMedicineRemindActivity.scrollNumber--;
          }
        }

      }
    });
  }

  /**
   * Each holder gets its text watcher and count click listener once, here, and reads the current
   * adapter position when it fires rather than one fixed at bind time.
   */
  @Override
  public EditPillViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(2131493140, parent, false);

    final EditPillViewHolder holder = new EditPillViewHolder(view);

    holder.nameEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        final int pos = holder.getAdapterPosition();
        // setText in bindPill also fires this watcher, so binding reports each pill's own name
        // back. That means nameListener must be set before the first bind.
        nameListener.setNameAtPosition(pos, s);
      }
    });
    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int position = holder.getAdapterPosition();
        PillInfo pill = getPill(position);
        // The dialog gets the row position as its id and the pill's times and total number as its
        // range.
        dosageDialog.setMedicineId(position);
        dosageDialog.setRange(pill.getTimes(), pill.getTotalNumber());
        dosageDialog.show();
      }
    });

    return holder;
  }

  public void setImageClickListener(OnImageClickListener listener) {
    this.imageClickListener = listener;
  }

  /**
   * Does not refresh the list, so the caller must rebind that row. The bitmap is drawn only if
   * that pill has no url.
   */
  public void setPendingImage(int position, Bitmap bitmap) {
    this.selectedPosition = position;
    this.pendingBitmap = bitmap;
  }

  public void setNameListener(OnNameChangeListener listener) {
    this.nameListener = listener;
  }

  /**
   * No notify call; the caller must refresh the list for the new row to appear.
   */
  public void addPill(PillInfo pill) {
    if (pills != null) {
      pills.add(pill);
    }
  }

  /**
   * Replaces in place without notifying; pillPos must be within the list, or ArrayList.set throws.
   */
  public void setPill(PillInfo pill, int pillPos) {
    if (pills != null) {
      pills.set(pillPos, pill);
    }
  }

  public ArrayList getPills() {
    return pills;
  }

  /**
   * Returns null only for a null list; an index outside the list still throws from ArrayList.get.
   */
  public PillInfo getPill(int position) {
    if (pills != null) {
      return (PillInfo) pills.get(position);
    } else {
      return null;
    }
  }
}
