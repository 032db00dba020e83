/*
 * Shows the latest blood-oxygen or stress reading from a list of minute records as a number, and
 * draws the records in a chart placed inside the tile. The display mode lives in the `type` field
 * and is shared by both public methods. `setType` sets the title and icon for a mode. `setView`
 * reads that same field to pick the value source, the chart settings and the entry conversion. The
 * mode defaults to 0, so `setType(1)` must come before `setView` for the stress display.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.charts.SPO2ChartView;
import com.tortavia.clingsdk.model.MinuteData;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;

public class ClingMainSPO2TileView extends ClingBaseView {
	private String tag = ClingMainSPO2TileView.class.getSimpleName();
	private View rootView = null;
	private TextView valueText = null;
	private TextView statusText = null;
	private TextView hintText = null;
	private ImageView iconView = null;
	private RelativeLayout chartContainer = null;
	private SPO2ChartView chartView = null;//SPO2 chartview or stress chartview

	public ClingMainSPO2TileView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LogUtil.enableTag(tag);
		this.context = context;
		this.attributes = attrs;
		// Inflating with a null parent returns the layout's own root view, which `addView`
		// attaches below; `getViews` has to run after this line because it looks up children of
		// `rootView`.
		rootView = LayoutInflater.from(context).inflate(R.layout.clingmain_tile_spo2, null, true);
		getViews();
		addView(rootView);
	}

	//显示类型 0: SPO2   1: Stress
	private int type = 0;
	
	private void getViews(){
		valueText = (TextView) rootView.findViewById(R.id.valueText);
		statusText = (TextView) rootView.findViewById(R.id.statusText);
		hintText = (TextView) rootView.findViewById(R.id.hintText);
		iconView = (ImageView) rootView.findViewById(R.id.icon);
		chartContainer = (RelativeLayout) rootView.findViewById(R.id.spo2ChartContainer);
		// The chart is built in code with this view's context and attributes, and is stretched to
		// fill the chart container from the layout.
		chartView = new SPO2ChartView(context, attributes);
		RelativeLayout.LayoutParams lpChart = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		chartView.setLayoutParams(lpChart);
		chartContainer.addView(chartView);
		
	}
	
	//显示类型 0: SPO2   1: Stress
	public void setType(int type) {
		// Type 1 sets the stress title and icon and hides the hint; type 0 sets the SpO2 title and
		// icon. Any other value is stored without changing any view, and it makes `setView` return
		// early.
		this.type = type;
		if (type == 1) { //显示stress
			statusText.setText(getResources().getString(R.string.text_stress_title));
			iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_warning));
			hintText.setVisibility(View.GONE);
		}
		
		if (this.type == 0) {
			statusText.setText(getResources().getString(R.string.text_spo2_title));
			iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_spo2));
		}
	}
	
	public void setView(ArrayList<MinuteData> datas) {
		LogUtil.logInfo(tag, "ClingMainSPO2TileView setChartView is in");
		int leftPadding = DisplayUtils.dpToPx(5);
		int rightPadding = DisplayUtils.dpToPx(5);
        double dblValue = 0.0;
		// A null list leaves the value text and the chart as they were.
		if (datas != null) {
			chartView.setTimeType(0);
			
			ArrayList chartEntryList;
			
			switch (type) {
			case 0: {
				String strText = "";
				//for spo2
				if (datas.size() > 0) {
					LogUtil.logInfo(tag, "Last SPO2 is "+ datas.get(datas.size()-1).spo2/10);
					// The last record's `spo2` field is divided by 10 and rounded down, so 975
					// shows as "97"; an empty list shows "0".
					strText = String.valueOf((int)Math.floor(datas.get(datas.size()-1).spo2/10));
				}
				else {
					strText = String.valueOf(0);
				}
				valueText.setText(strText);
		    	// SpO2 mode draws two lines with connect mode 1, while stress mode below draws one
		    	// stress-colored line with connect mode 0; both use x metric type 2.
		    	chartView.setConnectMode(1);
		    	chartView.setXmetricType(2);
		    	chartView.setLineNum(2);
		    	chartView.setLeftMetricUnit("m");
		    	chartView.setRightMetricUnit("%");
		    	chartEntryList = ClingCommonUtil.toChartEntries(datas);
				break;
			}
			case 1: {
				//for stress
                dblValue = 0.0;
				// Scans from the newest record backwards and stops at the first positive stress.
				// With stresses [3.2, 0, 0] it shows 3.2; if none are positive it shows 0.0.
				// `String.format` here uses the default locale, so the decimal separator can vary.
				for (int i=datas.size()-1; i>=0; i--) {
                    if (datas.get(i).stress > 0) {
                        dblValue = datas.get(i).stress;
                        break;
                    }

				}
              	valueText.setText(getResources().getString(R.string.text_stress_today)+
	   				":"+String.format("%.1f", dblValue));
              	chartView.setConnectMode(0);
		    	chartView.setXmetricType(2);
		    	chartView.setLineNum(1);
		    	chartView.setLine01Color(getResources().getColor(R.color.stress));
		    	chartView.setLine01FillColor(getResources().getColor(R.color.stress));
		    	chartEntryList = ClingCommonUtil.toChartEntriesB(datas);
				LogUtil.logInfo(tag, "stress data size is "+ chartEntryList.size());
				break;
			}
			// Only modes 0 and 1 reach `chart.setData`; any other stored type returns before the
			// chart gets data.
			default:
				return;
			}
			
			// Both modes pass 5 dp of padding on each side together with the entry list built for
			// that mode.
			chartView.setData(leftPadding, rightPadding, chartEntryList, 1);
		    
		}
	}

}
