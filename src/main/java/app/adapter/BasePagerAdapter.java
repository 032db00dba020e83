/*
 * Adapts a list of item views to a ViewPager. Each position selects a view by position modulo the
 * list size, instantiateItem attaches and returns that view, and destroyItem detaches it.
 * isViewFromObject matches by identity because the returned object is the view itself.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.util.LogUtil;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class BasePagerAdapter extends PagerAdapter {
    private static final String logTag = BannerPagerAdapter.class.getSimpleName();
    protected List items;

    public void setItems(List items) {
        this.items = items;
    }

    public BasePagerAdapter(List items) {
        LogUtil.enableTag(this.logTag);
        this.setItems(items);
    }

    /**
     * An empty list makes this modulo throw ArithmeticException.
     */
    private int toRealPosition(int position) {
        return position % this.items.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final int realPosition = toRealPosition(position);
        container.removeView((View) this.items.get(realPosition));
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int realPosition = toRealPosition(position);
        View view = (View) this.items.get(realPosition);
        // Any addView failure, such as a view that already has a parent, is ignored.
        try {
            container.addView(view);
        } catch (Exception e) {
        }
        return this.items.get(realPosition);
    }

    /**
     * Uses the raw index without folding; returns null for a null list or an index at or past the
     * end.
     */
    public View getItemView(int position) {
        if (this.items != null && position < this.items.size()) {
            return (View) this.items.get(position);
        }
        return null;
    }
}
