/*
 * A small stand-in for a sectioned RecyclerView adapter library (not served), written from the
 * app's calls: each section is a header row, its items, and an optional footer row, laid out as
 * one flat list.
 */
package sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SectionedRecyclerViewAdapter extends RecyclerView.Adapter {
    public static final int TYPE_SECTION_HEADER = -1;
    public static final int TYPE_SECTION_FOOTER = -2;
    public static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section);

    protected abstract void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section);

    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position);

    /** Returns {section, index in section}; index is -1 for a header and -2 for a footer. */
    private int[] locate(int position) {
        for (int s = 0, n = getSectionCount(); s < n; s++) {
            if (position == 0) return new int[]{s, -1};
            position--;
            int count = getItemCountForSection(s);
            if (position < count) return new int[]{s, position};
            position -= count;
            if (hasFooterInSection(s)) {
                if (position == 0) return new int[]{s, -2};
                position--;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public boolean isSectionHeaderPosition(int position) {
        return locate(position)[1] == -1;
    }

    public boolean isSectionFooterPosition(int position) {
        return locate(position)[1] == -2;
    }

    @Override
    public int getItemCount() {
        int total = 0;
        for (int s = 0, n = getSectionCount(); s < n; s++) {
            total += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int index = locate(position)[1];
        // The view types are always these three constants; the library also lets a subclass give
        // each section its own header, footer and item types.
        return index == -1 ? TYPE_SECTION_HEADER : index == -2 ? TYPE_SECTION_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) return onCreateSectionHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_SECTION_FOOTER) return onCreateSectionFooterViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] == -1) onBindSectionHeaderViewHolder(holder, at[0]);
        else if (at[1] == -2) onBindSectionFooterViewHolder(holder, at[0]);
        else onBindItemViewHolder(holder, at[0], at[1]);
    }
}
