/*
 * A small stand-in for MPAndroidChart (not served), written from the app's calls: a series drawn
 * as bars.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
