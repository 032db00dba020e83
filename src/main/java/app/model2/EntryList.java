/*
 * Wraps a list that starts empty; getItems hands out the live list, so callers add and remove
 * entries on it directly.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

public class EntryList {
    private List items = new ArrayList();

    public List getItems() {
        return items;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
