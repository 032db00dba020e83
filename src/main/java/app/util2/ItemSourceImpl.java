/*
 * Serves a fixed string array through ItemProvider and returns null for out-of-range indices.
 */
package app.util2;

import app.util.LogUtil;

public class ItemSourceImpl implements ItemProvider {
    private String[] items;
    public ItemSourceImpl(String[] items) {
        this.items = items;
        LogUtil.logInfo("tag", "I am here " + items.length);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        return (index >= 0 && index < getCount()) ? items[index] : null;
    }

    @Override
    public int getDefaultIndex() {
        // Fixed at 5 whatever the array length.
        return 5;
    }

    public String[] getItems() {
        // Returns the stored array itself, not a copy.
        return items;
    }
}
