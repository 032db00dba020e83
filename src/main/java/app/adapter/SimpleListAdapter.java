/*
 * Passes its page list to BasePagerAdapter and adds no behaviour of its own.
 */
package app.adapter;

import java.util.List;

public class SimpleListAdapter extends BasePagerAdapter {
    public SimpleListAdapter(List pages) {
        super(pages);
    }
}
