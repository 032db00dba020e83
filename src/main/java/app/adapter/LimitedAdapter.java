package app.adapter;

import java.util.List;

public class LimitedAdapter extends BasePagerAdapter {
    /**
     * Starts at zero, so pages report the parent's value until notifyDataSetChanged() is called.
     */
    private int skipCount;

    public LimitedAdapter(List pages) {
        super(pages);
        this.skipCount = 0;
    }

    /**
     * While pages are left to skip, reports -2 so each of them is rebuilt.
     */
    @Override
    public int getItemPosition(Object page) {
        // Each call uses up one skip. Once the count reaches zero, the parent's answer applies
        // again.
        if (this.skipCount > 0) {
            --this.skipCount;
            return -2;
        } else {
            return super.getItemPosition(page);
        }
    }

    /**
     * Marks all current pages to be rebuilt before notifying the change.
     */
    @Override
    public void notifyDataSetChanged() {
        this.skipCount = getCount();
        super.notifyDataSetChanged();
    }
}
