/*
 * Fills a weight tile: it draws a chart from the given weight records and shows the newest stored
 * weight, the BMI and the BMI level. `setView` first configures and draws the chart. It then reads
 * the latest record from `WeightRecordDao` and the height from the profile returned by
 * `DeviceState`. It formats the weight and computes the BMI from those two values, not from the
 * list passed in.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.charts.WeightFatChartView;

import app.util2.ClingCommonUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.gps.db.WeightRecordDao;

import app.model2.MemberProfile;
import app.model2.WeightData;

public class ClingMainWeightTileView extends ClingBaseView {
	private String tag = ClingMainWeightTileView.class.getSimpleName();
	private View rootView = null;
	private TextView weightText = null;
	private TextView bmiText = null;
	private TextView levelText = null;
	private TextView statusText = null;
	private RelativeLayout chartContainer = null;
	private WeightFatChartView chartView = null;
	 
	public ClingMainWeightTileView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LogUtil.enableTag(tag);
		this.context = context;
		this.attributes = attrs;
		rootView = LayoutInflater.from(context).inflate(R.layout.clingmain_tile_weight, null, true);
		getViews();
		addView(rootView);
	}
	
	private void getViews(){
		weightText = (TextView) rootView.findViewById(R.id.weightText);
		bmiText = (TextView) rootView.findViewById(R.id.bmiText);
		levelText = (TextView) rootView.findViewById(R.id.bmiLevelText);
		statusText = (TextView) rootView.findViewById(R.id.weightStatusText);
		chartContainer = (RelativeLayout) rootView.findViewById(R.id.weightChartContainer);
		chartView = new WeightFatChartView(context, attributes);
		RelativeLayout.LayoutParams lpChart = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		chartView.setLayoutParams(lpChart);
		chartContainer.addView(chartView);
		
	}
	
	public void setView(ArrayList<WeightData> datas) {
		LogUtil.logInfo(tag, "setChartView is in");
		int leftPadding = DisplayUtils.dpToPx(5);
		int rightPadding = DisplayUtils.dpToPx(5);
		// Chart type, time type and x metric type are set before `drawChart`, so they apply to
		// this draw.
		chartView.setChartType(0);
		chartView.setTimeType(0);
		chartView.setXmetricType(1);
        chartView.drawChart(leftPadding, rightPadding, datas, 1);
        
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
		// Only the newest stored record is used. With no record, the weight stays 0 and both the
		// weight and the BMI show "0.0".
		ArrayList<WeightData> records = WeightRecordDao.getInstance().getRecentRecords(1);

		float d1 = 0.0F;
		if(records != null && records.size()>0){
			WeightData data = records.get(0);
			d1 = (float)data.getWeightKg();
		}
		// `profile` must not be null. The BMI formula below treats `height` as centimeters.
		float height = profile.height;
		
		// The pattern always shows at least one integer digit and one decimal. `DecimalFormat`
		// rounds half-even, so 22.857 becomes "22.9".
		NumberFormat formatDecimal = new DecimalFormat("##0.0");
		String strKG = formatDecimal.format(d1)+getResources().getString(R.string.text_kg);
		
		// The text switches to the pound form whenever `isMetricUnit` returns true; the BMI below
		// still uses the kilogram value in `d1`.
		if (ClingCommonUtil.isMetricUnit())
			strKG = formatDecimal.format(DisplayUtils.convertWeight(d1))+
				getResources().getString(R.string.text_lb);
		
		// With 70 kg and 175 cm, the divisor is 175/100*175/100 = 3.0625, which gives a BMI of
		// 22.857, shown as "22.9". A height of 0 makes float division give Infinity, or NaN when
		// the weight is also 0, rather than throwing.
		d1 = d1/(height/100*height/100);
		String strBMI = formatDecimal.format(d1);
		
        // The weight string is styled by `formatSpannableString` with the arguments 9 and white
        // before it is set.
        weightText.setText(ClingCommonUtil.formatSpannableString(strKG, 9, Color.WHITE));
		bmiText.setText(strBMI);
		levelText.setText(ClingCommonUtil.getBmiStatusLabel(d1));
	}
}
