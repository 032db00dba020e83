/*
 * Shows one summary statistic of a SportRecord as a value, unit, icon and label inside an inflated
 * item layout. bindItem picks one private setter by the type codes listed at currentType. Each
 * setter computes its figure from the record and writes all four child views. Most setters show
 * "--" and hide the unit when a divisor or result is not positive. Altitude gain comes from stored
 * GPS upstream rows rather than the record, and setAvgPaceV2 takes a pace computed elsewhere.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;

import app.gps.db.GpsDataDao;
import cling.db.DatabaseHelper;
import app.util2.TimeFormat;
import app.model2.SportRecord;
import app.util.LogUtil;

import java.util.ArrayList;

public class CloudDataSumItemView extends RelativeLayout {
	private String tag = CloudDataSumItemView.class.getSimpleName();
	private Context context;
	private AttributeSet attrs;
	private View rootView = null;
	private int currentType = 0; // 0- total time, 1- avg hr, 2- cal,
									// 3- avg pace, 4- avg speed,
									// 5- altitude, 6- steps, 7- stride,
									// 8- step freq, 9- swim stroke,
									// 10- swolf
	private TextView valueView;
	private TextView unitView;
	private TextView labelView;
	private ImageView iconView;

	/**
	 * All four child views are looked up here, so every setter depends on this constructor.
	 * Inflating with a null parent drops the XML root's layout parameters, and addView then
	 * attaches it with this layout's defaults.
	 */
	public CloudDataSumItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LogUtil.enableTag(tag);
		this.context = context;
		this.attrs = attrs;
		rootView = LayoutInflater.from(context).inflate(
				R.layout.clouddata_sum_item, null, true);
		valueView = (TextView) rootView
				.findViewById(R.id.clouddata_sum_item_textview_value);
		unitView = (TextView) rootView
				.findViewById(R.id.clouddata_sum_item_textview_unit);
		labelView = (TextView) rootView
				.findViewById(R.id.clouddata_sum_item_textview_label);
		iconView = (ImageView) rootView
				.findViewById(R.id.clouddata_sum_item_imageview_icon);
		addView(rootView);

	}

	/**
	 * Type codes outside 0 to 10 match no case, so the views keep whatever they showed before.
	 */
	public void bindItem(SportRecord entry, int labelType) {
		this.currentType = labelType;
		switch (labelType) {
		case 0: {
			setTotalTime(entry);
		}
			break;
		case 1: {
			setAvgHr(entry);
		}
			break;
		case 2: {
			setCal(entry);
		}
			break;
		case 3: {
			setAvgPace(entry);
		}
			break;
		case 4: {
			setAvgSpeed(entry);
		}
			break;
		case 5: {
			setAltitude(entry);
		}
			break;
		case 6: {
			setTotalSteps(entry);
		}
			break;
		case 7: {
			setStepStride(entry);
		}
			break;
		case 8: {
			setStepFreq(entry);
		}
			break;
		case 9: {
			setSwimStrokeNum(entry);
		}
			break;
		case 10: {
			setSwimSwolf(entry);
		}
			break;
		}
	}

	/* total step */
	private void setTotalSteps(SportRecord entry) {
		int totalSteps = entry.totalSteps;
		valueView.setText(String.valueOf(totalSteps));
		unitView.setVisibility(View.GONE);
		iconView.setImageResource(R.drawable.sportdetail_totalstep);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_TOTALSTEP));

	}

	private void setStepStride(SportRecord entry) {
		int step = entry.totalSteps;
		if (step > 0) {
			// Distance times 100 over steps, e.g. distance 1500 over 2000 steps gives 75.00, shown
			// with the centimetre unit.
			float totalStride = entry.totalDistance * 100 / step;
			valueView.setText(String.format("%.2f", totalStride));
			unitView.setVisibility(View.VISIBLE);
			unitView.setText(context.getResources().getString(
					R.string.unit_global_centimeter));
		} else {
			valueView.setText("--");
			unitView.setVisibility(View.GONE);
		}

		iconView.setImageResource(R.drawable.sportdetail_stride);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_STRIDE));

	}

	private void setStepFreq(SportRecord entry) {
		long totalTime_ms = (entry.endTime - entry.startTime);
		if (totalTime_ms > 0) {
			// This is long arithmetic, so steps times 60 divided by elapsed time is truncated to a
			// whole number.
			long totalSteps = entry.totalSteps * 60 / totalTime_ms;
			valueView.setText(String.valueOf(totalSteps));
			unitView.setText(context.getResources().getString(
					R.string.unit_global_steps));
			unitView.setVisibility(View.VISIBLE);
		} else {
			valueView.setText("--");
			unitView.setVisibility(View.GONE);
		}
		iconView.setImageResource(R.drawable.sportdetail_steps);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_STEPFREQ));

	}

	private void setSwimStrokeNum(SportRecord entry) {

		valueView.setText(String.valueOf(entry.swimTotalStrokes));
		unitView.setText(context.getResources().getString(
				R.string.unit_global_strokes));
		unitView.setVisibility(View.VISIBLE);

		iconView.setImageResource(R.drawable.sportdetail_stroke);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_SWIMSTROKE));

	}

	private void setSwimSwolf(SportRecord entry) {

		valueView.setText(String.valueOf(entry.swimAvgSwolf));
		unitView.setVisibility(View.GONE);

		iconView.setImageResource(R.drawable.sportdetail_swolf);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_SWOLF));

	}

	private void setTotalTime(SportRecord entry) {
		long totalTime_ms = (entry.endTime - entry.startTime);
		// No guard here: the raw difference between end and start goes straight to the formatter.
		valueView.setText(TimeFormat
				.formatDuration(totalTime_ms));
		unitView.setVisibility(View.GONE);

		iconView.setImageResource(R.drawable.totaltime);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_TOTALTIME));

	}

	private void setAvgHr(SportRecord entry) {
		int maxHr = entry.avgHeartRate;
		// An average of 0 or below is treated as missing.
		if (maxHr > 0) {
			valueView.setText(String.valueOf(maxHr));
			unitView.setVisibility(View.VISIBLE);
			unitView.setText("bpm");
		} else {
			valueView.setText("--");
			unitView.setVisibility(View.GONE);
		}

		iconView.setImageResource(R.drawable.sportdetail_hr);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_AVGHR));

	}

	private void setAvgPace(SportRecord entry) {
		long totalTime = entry.endTime - entry.startTime;
		float totalDis = entry.totalDistance;
		if (totalDis > 0) {
			// Time per 1000 distance units, e.g. time 360 over distance 1200 gives 300, cut to a
			// long before formatting; only distance is checked, so a zero time still prints.
			float avgPace = totalTime * 1000 / totalDis;
			valueView.setText(TimeFormat
					.formatSignedHmsQuote((long) avgPace));
		} else {
			valueView.setText("--");

		}
		unitView.setVisibility(View.GONE);

		iconView.setImageResource(R.drawable.sportdetail_pace);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_AVGPACE));

	}

	private void setAvgSpeed(SportRecord entry) {
		long totalTime = entry.endTime - entry.startTime;
		if (totalTime > 0) {
			// E.g. distance 5000 and time 1800 give 18,000,000 / 1,800,000 = 10.00, shown with the
			// km/h unit.
			float avgSpeed = entry.totalDistance * 3600 / (totalTime * 1000);
			valueView.setText(String.format("%.2f", avgSpeed));
			unitView.setVisibility(View.VISIBLE);
			unitView.setText(context.getResources().getString(
					R.string.UT_UNIT_KMPH));
		} else {
			valueView.setText("--");
			unitView.setVisibility(View.GONE);
		}

		iconView.setImageResource(R.drawable.sportdetail_speed);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_AVGSPEED));

	}

	private void setCal(SportRecord entry) {
		// The cast drops any fraction of the calories.
		int cal = (int) entry.totalCalories;
		valueView.setText(String.valueOf(cal));
		unitView.setVisibility(View.GONE);

		iconView.setImageResource(R.drawable.sportdetail_cal);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_CAL));

	}

	private void setAltitude(SportRecord entry) {

		int at_max = 0;
		int at_min = 0;

		// Rows are looked up on the shared database helper, using the record's start time as the
		// local id.
		GpsDataDao mGpsDao = GpsDataDao.getInstance();
		ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> upstreams = mGpsDao
				.queryUpstreamDataByLocalId(DatabaseHelper.getInstance()
						.getWritableDatabase(), entry.startTime);
		if (upstreams != null && upstreams.size() > 0) {
			// isFirst seeds both extremes from the first positive altitude; before that seed, max
			// stays 0 and min can only move below 0.
			boolean isFirst = true;
			for (int i = 0; i < upstreams.size(); i++) {
				double curAlt = upstreams.get(i).altitude;
				// first altitude >0
				if (curAlt > 0 && isFirst) {
					at_max = (int) curAlt;
					at_min = (int) curAlt;
					isFirst = false;
				}
				if (curAlt > at_max) {
					at_max = (int) curAlt;
				}
				// Zero readings never lower the minimum; e.g. altitudes 0, 120, 95, 0, 140 give
				// max 140, min 95 and a gain of 45.
				if (curAlt != 0 && curAlt < at_min) {
					at_min = (int) curAlt;
				}
			}
		}

		LogUtil.logInfo(tag, "AltitudeMax:%d,AltitudeMin:%d", at_max, at_min);

		int delt_at = at_max - at_min;

		// No rows, all zeros or a flat track give a gain of 0 or less, shown as "--".
		if (delt_at > 0) {
			valueView.setText(String.valueOf(delt_at));
			unitView.setText(context.getResources().getText(
					R.string.unit_global_meters));
			unitView.setVisibility(View.VISIBLE);
		} else {
			valueView.setText("--");
			unitView.setVisibility(View.GONE);
		}

		iconView.setImageResource(R.drawable.sportdetail_climb);
		labelView.setText(context.getResources().getText(
				R.string.REPORT_SUM_ITEM_HEIGHT));

	}

	/**
	 * Unlike setAvgPace, this takes an already computed pace and leaves currentType unchanged, so
	 * it can be called without bindItem.
	 */
	public void setAvgPaceV2(long pace) {
		valueView.setText(TimeFormat.formatSignedHmsQuote(pace));
		unitView.setVisibility(View.GONE);
		iconView.setImageResource(R.drawable.sportdetail_pace);
		labelView.setText(getResources().getText(R.string.REPORT_SUM_ITEM_AVGPACE));
	}
}
