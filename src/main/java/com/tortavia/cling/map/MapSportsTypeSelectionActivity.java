/*
 * Shows the sport types in a sectioned three-column grid and stores the one the user taps.
 * onCreate reads the stored type into selectedType. setupList then builds one Section per row of
 * typeGroups, flags the matching SportsType and scrolls toward it. SportsTypeAdapter binds headers
 * and items from sections, and each item view carries an ItemTag with its section and index, which
 * itemClickListener5 reads back to find the tapped SportsType. A tap clears every flag, marks the
 * new type, saves its code through userSettings and closes the activity; sections is null until
 * setupList runs, so clearSelection and the adapter depend on it having run first.
 */
package com.tortavia.cling.map;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class MapSportsTypeSelectionActivity extends ClingFinalBaseActivity {
    private final String tag = MapSportsTypeSelectionActivity.class.getSimpleName();

    RecyclerView recyclerView = null;
    SportsTypeAdapter adapter = null;

    /**
     * Fallback type code used only until onCreate replaces it with the stored value; setupList
     * reads it to flag an item and to decide whether to scroll.
     */
    private int selectedType = 3;

    private final int spanCount = 3;

    /**
     * Each inner array becomes one section, in the same order as sectionTitles, and each number is
     * a sport type code handed to ClingCommonUtil for its icon and label. These SportsType objects
     * are built once per activity, and setupList and the click listener change their selected
     * flags in place.
     */
    final SportsType typeGroups[][] = {
            {
                    new SportsType(1),
                    new SportsType(2)
            },
            {
                    new SportsType(3),
                    new SportsType(4),
                    new SportsType(5),
                    new SportsType(6),
                    new SportsType(7),
                    new SportsType(8),
                    new SportsType(9)},
            {
                    new SportsType(10),
                    new SportsType(11),
                    new SportsType(12)},
            {
                    new SportsType(13),
                    new SportsType(14)},
            {
                    new SportsType(15),
                    new SportsType(16)},
            {
                    new SportsType(0)
            }
    };

    /**
     * One header string per group, matched to typeGroups by index.
     */
    private final int sectionTitles[] = {
            R.string.msg_section_basic,
            R.string.msg_section_common,
            R.string.msg_section_water,
            R.string.msg_section_winter,
            R.string.msg_section_fitness,
            R.string.msg_section_other
    };

    private Section sections[] = null;

    private void setupList () {

        // Building one Section per group keeps getSectionCount and getItemCountForSection in
        // agreement.
        sections = new Section[typeGroups.length];
        boolean found = false;
        // position counts section headers and items up to the selected type
        int position = 0;
        for (int i = 0; i < sections.length; i ++) {
            Section section = new Section();
            sections[i] = section;
            // A group without a matching title keeps titleRes at 0 instead of reading past the
            // array; with six groups and six titles every section gets one.
            if (i < sectionTitles.length)
                section.titleRes = sectionTitles[i];
            // Counting stops once found is set, so only the headers and items up to and including
            // the selected one are counted. For the default code 3, header 0, types 1 and 2,
            // header 1 and type 3 give a position of 5.
            if (!found) position ++;
            SportsType types[] = typeGroups[i];
            section.types = types;
            for (SportsType innerType : types) {
                if (!found) position ++;
                // Every type with a matching code is flagged, but the codes in typeGroups are
                // distinct, so at most one is.
                if (innerType.type == selectedType) {
                    found = true;
                    innerType.selected = true;
                }
            }
        }
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        adapter = new SportsTypeAdapter();
        manager.setSpanSizeLookup(new sectionedrecyclerview.SectionedSpanSizeLookup(adapter, manager));

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(bounce.BounceTouchListener.create(recyclerView, null));

        // found stays false when the stored code matches no type in typeGroups, and then no scroll
        // is requested.
        if (selectedType >= 0 && found) {
            recyclerView.scrollToPosition(position);
        }
    }


    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_map_sports_type_selection);
    }

    @Override
    protected void initNavBar () {
        navBar = (NavigationBarView)findViewById(R.id.navigation_bar);
    }

    @Override
    protected void onRefresh () {

    }

    class SportsType {
        int type;
        int iconRes;
        int labelRes;
        boolean selected = false;

        SportsType (int t) {
            type = t;
            iconRes = ClingCommonUtil.getIconForDeviceCode(t);
            labelRes = ClingCommonUtil.getTrailTypeNameId(t);
        }
    }

    class Section {
        int titleRes;
        SportsType types[];
    }

    /**
     * Resets the flag on every type in every section, which requires sections to have been built
     * by setupList.
     */
    void clearSelection() {
        for (Section section : sections) {
            for (SportsType type : section.types) {
                type.selected = false;
            }
        }
    }

    class ItemTag {
        int sectionIndex = 0;
        int itemIndex = 0;
    }

    /**
     * One listener instance is shared by every item holder, which tells items apart only by the
     * ItemTag on the clicked view.
     */
    View.OnClickListener itemClickListener5 = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            Object obj = v.getTag();
            if (obj instanceof ItemTag) {
                // get the type
                ItemTag tag = (ItemTag) DisplayUtils.cast(obj);
                // The indices come from the tag written in bindItem through setPosition, so they
                // point into sections as it was when the item was bound.
                SportsType targetType = sections[tag.sectionIndex].types[tag.itemIndex];

                // clear selection
                clearSelection();
                // set selection
                targetType.selected = true;
                // Rebinds the visible items so the check mark moves to the tapped type.
                adapter.notifyDataSetChanged();

                // select the new type
                userSettings.setMapLastSportType(targetType.type);

                closeActivity();
            }
        }
    };

    class SportsTypeHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        View checkView;
        View itemView;

        /**
         * Holders are reused for different positions, so this runs on every bind to keep the tag
         * matching the shown type.
         */
        void setPosition ( int section, int index ) {
            ItemTag tag = new ItemTag();
            tag.itemIndex = index;
            tag.sectionIndex = section;
            itemView.setTag(tag);
        }

        SportsTypeHolder(View v) {
            super(v);
            icon = (ImageView)v.findViewById(R.id.imageview_icon);
            label = (TextView)v.findViewById(R.id.textview_label);
            // This field is the inner item layout found by id and hides ViewHolder's own itemView
            // field; both the click listener and the tag are attached to this inner view.
            itemView = v.findViewById(R.id.relativelayout_item);
            checkView = v.findViewById(R.id.imageview_check);

            itemView.setOnClickListener(itemClickListener5);
        }
    }

    class SectionHolder extends RecyclerView.ViewHolder {
        TextView title;

        public SectionHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.textview);
        }
    }


    class SportsTypeAdapter extends sectionedrecyclerview.SectionedRecyclerViewAdapter {

        /**
         * Uses the icon and label ids resolved once in the SportsType constructor, and shows the
         * check view only for the flagged type.
         */
        protected void bindItem ( SportsTypeHolder holder, int section, int index ) {
            Section s = sections[section];
            SportsType type = s.types[index];
            holder.icon.setImageResource(type.iconRes);
            holder.label.setText(type.labelRes);
            holder.setPosition(section, index);

            boolean selected = type.selected;
            holder.checkView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        protected void bindSection ( SectionHolder holder, int section ) {
            holder.title.setText(sections[section].titleRes);
        }

        /**
         * No section has a footer, so the footer create and bind methods have nothing to build or
         * bind.
         */
        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        protected int getSectionCount() {
            // Counts come from sections here and from typeGroups in getItemCountForSection. They stay equal because
            // setupList builds one section per group.
            return sections.length;
        }

        @Override
        protected int getItemCountForSection(int section) {
            return typeGroups[section].length;
        }

        @Override
        protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
            // This cast holds only for holders built by onCreateSectionHeaderViewHolder.
            bindSection((SectionHolder)holder, section);
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int index) {
            // This cast holds only for holders built by onCreateItemViewHolder.
            bindItem((SportsTypeHolder)holder, section, index);
        }

        @Override
        protected SectionHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View sectionView = getLayoutInflater().inflate(R.layout.sports_type_of_aty_map_section, null);
            return new SectionHolder(sectionView);
        }

        @Override
        protected SportsTypeHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent for its layout params but not attached, since RecyclerView
            // attaches item views itself.
            View itemView = getLayoutInflater().inflate(R.layout.item_map_sports_type, parent, false);
            return new SportsTypeHolder(itemView);
        }
    };


    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        LogUtil.enableTag(tag);

        // setupList uses recyclerView, so it has to be found before setupList runs.
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        if(navBar != null) {
            navBar.setNavTitle(R.string.mapviewcontroller_select_sports_type);
        }

        // Read before setupList so that the stored code decides which item is flagged and where
        // the list scrolls.
        selectedType = userSettings.getMapSportType();

        recyclerView.setVisibility(View.VISIBLE);
        setupList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
