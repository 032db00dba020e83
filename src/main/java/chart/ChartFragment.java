/*
 * A fragment whose view is a bare RelativeLayout that receives a freshly built WeightFatChartView
 * each time the view is created or shown again. onHiddenChanged fires on show and hide
 * transactions, so redrawing there picks up weights saved while the page was hidden. The records
 * are read from WeightRecordDao on the calling thread.
 */
package chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.gps.db.WeightRecordDao;
import app.util.DisplayUtils;

import com.tortavia.cling.charts.WeightFatChartView;

/**
 * The chart page of the manual weight screen: the weight curve of the latest record of each of
 * the last five days, drawn again each time the page is shown.
 */
public class ChartFragment extends Fragment {

    private RelativeLayout chartContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chartContainer = new RelativeLayout(getActivity());
        drawWeights();
        return chartContainer;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The null check skips calls that arrive before onCreateView has built the container.
        if (!hidden && chartContainer != null) {
            drawWeights();
        }
    }

    private void drawWeights() {
        // Clearing first keeps a single chart in the container; without it, every redraw would
        // stack another full-size chart.
        chartContainer.removeAllViews();
        WeightFatChartView chart = new WeightFatChartView(getActivity(), null);
        chart.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        chartContainer.addView(chart);
        chart.setChartType(0);
        chart.setXmetricType(1);
        chart.setTimeType(0);
        chart.drawChart(DisplayUtils.dpToPixels(15), DisplayUtils.dpToPixels(15),
                WeightRecordDao.getInstance().getDailyRecords(5), 0);
    }
}
