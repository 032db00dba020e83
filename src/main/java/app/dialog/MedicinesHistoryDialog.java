/*
 * Shows a bottom-anchored, full-width sheet that pages through pill entries three at a time.
 * setData2 splits the list into chunks of three and builds, for each chunk, a three-column grid
 * RecyclerView backed by a PillSelectAdapter. It then hands the grids to a ViewPager through
 * SimpleListAdapter. The item listener is copied into each adapter only while pages are built, so
 * setItemListener must come before setData2 for the pages to receive it. The close button
 * dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.homepage.medicine.PillSelectAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model2.PillInfo;
import app.adapter.SimpleListAdapter;

public class MedicinesHistoryDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private TextView closeButton;
    private ViewPager pager;
    /**
     * Replaced with a fresh list on every setData2 call; the list made in initViews only fills the
     * field until then.
     */
    private List pages;
    private SimpleListAdapter pagerAdapter;
    private ArrayList pillInfos;

    private PillSelectAdapter.OnAddMedicineListener itemListener;

    public MedicinesHistoryDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LogUtil.enableTag("MedicinesHistoryDialog");
        Window window = getWindow();
        window.requestFeature(1);
        setContentView(R.layout.dialog_medicine_history);
        window.getDecorView().setPadding(0, 0, 0, 0);
        // set window display.
        android.view.WindowManager.LayoutParams mParams = window.getAttributes();
        mParams.windowAnimations = 2131886333;
        mParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams.gravity = Gravity.BOTTOM;
        window.setAttributes(mParams);
        pages = new ArrayList();
        closeButton = (TextView) findViewById(R.id.button_close);
        closeButton.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.view_pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * A null or empty list gives zero pages, so the loop is skipped and the pager gets an adapter
     * with no pages.
     */
    public void setData2(ArrayList pillInfos) {
        LogUtil.logInfo("MedicinesHistoryDialog", "setData() ");
        this.pillInfos = pillInfos;
        int pageCount = 0;
        if (pillInfos != null && pillInfos.size() > 0) {
            // Dividing by 3.0 keeps the fraction so that ceil rounds up. For example, 7 entries
            // give ceil(2.33) = 3 pages.
            pageCount = (int) Math.ceil(this.pillInfos.size() / 3.0);
            LogUtil.logInfo("MedicinesHistoryDialog", "pages : " + pageCount);
        }

        pages = new ArrayList();
        for (int i = 0; i < pageCount; i++) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            ArrayList<PillInfo> adapterPillInfos = new ArrayList<>(3);

            int pos = i * 3;
            // Walks the three positions of page i. The bound check skips positions past the end,
            // so the last page can hold fewer than three; with seven entries, the third page gets
            // only entry 6.
            for (int j = pos; j < (pos + 3); j++) {
                if (j < pillInfos.size()) {
                    adapterPillInfos.add((PillInfo) this.pillInfos.get(j));
                }
            }

            LogUtil.logInfo("MedicinesHistoryDialog", "adapterPillInfos : " + adapterPillInfos);
            // Each page gets its own adapter over its own sublist, but the PillInfo objects in the
            // sublist are the same references held in pillInfos.
            PillSelectAdapter adapter = new PillSelectAdapter(context, adapterPillInfos);
            adapter.setListener(itemListener);
            recyclerView.setAdapter(adapter);
            pages.add(recyclerView);
        }

        pagerAdapter = new SimpleListAdapter(pages);
        pager.setAdapter(pagerAdapter);
        // Raising the offscreen limit to the page count keeps every page's grid attached instead
        // of rebuilding it while the user swipes.
        pager.setOffscreenPageLimit(pageCount);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener, in initViews.
        if (v.getId() == R.id.button_close) {
            dismiss();
        }
    }

    public void setItemListener(PillSelectAdapter.OnAddMedicineListener itemListener) {
        this.itemListener = itemListener;
    }
}
