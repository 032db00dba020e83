package com.tortavia.cling.basictiles;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.gps.db.WeightRecordDao;
import app.model2.WeightData;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Weight and fat charts (job 42): weights the server holds are fetched, stored and drawn. */
@RunWith(RobolectricTestRunner.class)
public class WeightChartActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theServersWeightsAreFetchedStoredAndDrawn() {
        app.signIn("ann@example.com", "secret1");
        WeightData weight = new WeightData();
        // An hour old, so the record lies in the past but is among the most recent.
        weight.setTimestamp(DateUtils.getNowSeconds() - 3600);
        weight.setWeightKg(68.4f);
        weight.setHeightCm(170);
        weight.setIsManual(1);
        // With no listener nothing is awaited here, so the server's record count is polled
        // instead.
        app.api.uploadWeightData(weight, null);
        AppHarness.waitFor(() -> app.server.records("weights").size() == 1);

        WeightChartActivity screen = Robolectric.buildActivity(WeightChartActivity.class).setup().get();
        AppHarness.waitFor(() -> WeightRecordDao.getInstance().getRecentRecords(5).size() == 1);

        // The 0.01 tolerance absorbs the float-to-double widening of 68.4f, which reads as about
        // 68.4000015.
        assertEquals(68.4, ((WeightData) WeightRecordDao.getInstance().getRecentRecords(1).get(0)).getWeightKg(), 0.01);
        View chart = screen.findViewById(R.id.weight_chart_detail_weightchart_chart_layout);
        // shownText gathers every text under the chart layout, so the value is found wherever the
        // chart shows it.
        AppHarness.waitFor(() -> AppHarness.shownText(chart).contains("68.4"));
    }
}
