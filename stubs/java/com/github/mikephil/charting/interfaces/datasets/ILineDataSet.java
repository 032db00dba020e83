/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: a series drawn
 * as a line.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
}
