/*
 * Keeps a TreeMap's entries reachable both by key and, through the key list, by position.
 */
package app.chart.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

// 对TreeMap进行扩展，加入的键还按插入顺序保存在另外一个List中，
// 并记录最后加入的相邻两个键之间出现过的最大间距
public class SortedSeriesMap extends TreeMap {
    private final List keys = new ArrayList();

    private double maxGap = 0;

    /**
     * Compares only the two newest keys, which must be Doubles; keys 1.0 then 3.5 raise the gap to
     * 2.5.
     */
    private void updateMaxGap() {
        if (keys.size() < 2) {
            maxGap = 0;
            return;
        } else if (Math.abs((double)keys.get(keys.size() - 1) - (double)keys.get(keys.size() - 2)) > maxGap) {
            maxGap = Math.abs((double)keys.get(keys.size() - 1) - (double)keys.get(keys.size() - 2));
        }
    }

    /**
     * Binary search by natural order, valid only if keys were put in ascending order; an absent
     * key gives a negative insertion point.
     */
    public int indexOf(Object key) {
        return Collections.binarySearch(keys, key, null);
    }

    public Object keyAt(int i) {
        return keys.get(i);
    }

    public Object valueAt(int i) {
        return get(keys.get(i));
    }

    @Override
    public void clear() {
        updateMaxGap();
        super.clear();
        keys.clear();
    }

    @Override
    public Object put(Object key, Object value) {
        // A repeated key only replaces the value, so list positions stay unchanged.
        if (!containsKey(key)) {
            keys.add(key);
        }
        updateMaxGap();
        return super.put(key, value);
    }
}
