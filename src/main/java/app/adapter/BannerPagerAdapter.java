/*
 * Serves a list of page views as an endlessly looping pager: positions up to Integer.MAX_VALUE
 * fold onto list indexes, views stay attached once added, and a tap on a page reports that view's
 * index in the list to the registered listener.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.util.LogUtil;

import java.util.List;

/**
 * Endlessly looping pager adapter that reports clicks on its pages.
 */
public class BannerPagerAdapter extends BasePagerAdapter {
    private String logTag = BannerPagerAdapter.class.getSimpleName();
    private OnPageClickListener clickListener;

    public BannerPagerAdapter(List items) {
        super(items);
        LogUtil.enableTag(this.logTag);
    }

    /**
     * With 5 items, position 12 maps to 2; an empty list returns the position unchanged.
     */
    private int toRealPosition(int position) {
        int count = this.items.size();
        if (count > 0) {
            return position % count;
        } else {
            return position;
        }
    }

    /**
     * Skips the base removeView so shared views stay attached; negative positions are only logged.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < 0) {
            LogUtil.logInfo(this.logTag, "destroyItem() got pos: %d", position);
            this.items.size();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < 0) {
            LogUtil.logInfo(this.logTag, "instantiateItem() got pos: %d", position);
            // With 5 items, -1 becomes 4 before folding.
            position += this.items.size();
        }
        final int realPosition = toRealPosition(position);

        View view = (View) this.items.get(realPosition);
        view.setOnClickListener(this.itemClickHandler);
        // addView throws if the view already has a parent, as when it still backs another
        // position; that exception is ignored.
        try {
            container.addView(view);
        } catch (Exception e) {
        }
        return this.items.get(realPosition);
    }

    @Override
    public int getCount() {
        // Reports an effectively endless page count while there are items, otherwise none. Every
        // position is folded back onto the real items by toRealPosition.
        return this.items.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    private View.OnClickListener itemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof View) {
                LogUtil.enableTag(BannerPagerAdapter.this.logTag);
                // indexOf gives -1 for a view not in the list.
                int pos = BannerPagerAdapter.this.items.indexOf(v);
                if (BannerPagerAdapter.this.clickListener != null) {
                    BannerPagerAdapter.this.clickListener.onPageClick(pos);
                }
            }
        }
    };

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnPageClickListener {
        void onPageClick(int pos);
    }
}
