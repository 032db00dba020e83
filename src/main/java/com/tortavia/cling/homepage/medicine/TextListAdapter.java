/*
 * Shows pharmacist names as rows of a single text label. Only the name is bound, and the list is
 * read from a static field shared by every instance.
 */
package com.tortavia.cling.homepage.medicine;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;

import app.util.LogUtil;

import java.util.ArrayList;

import app.model2.PharmacistInfo;

public class TextListAdapter extends RecyclerView.Adapter {
  private static final String TAG = "TextListAdapter";
  /**
   * Static, so the adapter constructed last sets the list all instances show.
   */
  private static ArrayList items;
  private Context context;

  TextListAdapter(Context context, ArrayList list) {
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
    bindItem((TextViewHolder) holder, position);
  }

  public void bindItem(TextViewHolder holder, int position) {
    // No null check is needed here, because getItemCount returns 0 for a null list and binding is
    // never reached.
    PharmacistInfo pharmacistInfo = (PharmacistInfo) items.get(position);
    String name = pharmacistInfo.getName();
    // An empty or null name leaves the label untouched, so a recycled row keeps the name it showed
    // before.
    if (!TextUtils.isEmpty(name)) {
      holder.labelText.setText(name);
    }
  }

  @Override
  public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(2131493417, parent, false);
    return new TextViewHolder(view);
  }

  class TextViewHolder extends RecyclerView.ViewHolder {
    TextView labelText;
    ImageView icon;

    public TextViewHolder(View view) {
      super(view);
      labelText = (TextView) view.findViewById(R.id.label_text);
      icon = (ImageView) view.findViewById(R.id.check_icon);
    }
  }
}
