/*
 * Plots weight, BMI or fat-chart readings for a day, week, month or year as child views of an
 * inflated RelativeLayout. Callers set the chart type, time type, x-label format and timestamp
 * through the setters, then call drawChart. drawChart waits for the first layout pass so the
 * container has a size. It then converts units, sorts the readings by time and draws grid lines, x
 * labels and y labels. Finally it maps the readings to pixel points and adds a curve, dots and
 * value labels. The y labels must be built before the points, because computeScaleLabels sets the
 * maxValue/minValue range that computeBezierPoints reads.
 */
package com.tortavia.cling.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.ClingDotView;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.model2.WeightData;
import view.curve.GradientCurveView;

public class WeightFatChartView extends ClingBaseView {
	private static final String TAG = WeightFatChartView.class.getSimpleName();
	private AttributeSet attributeSet;
	/**
	 * 0 draws three grid lines with the top and bottom value labels at the left; 1 draws lines at
	 * every second step with three value labels at the right and smaller text.
	 */
	private int layoutStyle = 0;
	private View rootView = null;
	/**
	 * Container inside rootView that receives every line, label, curve and dot this class adds.
	 */
	private RelativeLayout chartLayout = null;
	/**
	 * Set in drawChart to (container height - bottom margin) / 6; for example, 460 px with a 40 px
	 * margin gives 70 px.
	 */
	private int stepHeight; //step height of ruler of leftside label
	/**
	 * Written by computeScaleLabels; minValue maps to row 5 * stepHeight and maxValue to row
	 * stepHeight.
	 */
	private double maxValue, minValue;
	/**
	 * Seconds, not milliseconds (multiplied by 1000 before building a Date); gives the year for
	 * the labels and the month whose day count sizes the month view.
	 */
	private long timestamp = DateUtils.getTodayBeginSeconds();

	/**
	 * Sorts readings by ascending timestamp; it casts both arguments to WeightData, so it only
	 * works on lists of that type.
	 */
	private class ChartPointComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			WeightData lpts = (WeightData) lhs;
			WeightData rpts = (WeightData) rhs;
			if (lpts.getTimestamp() > rpts.getTimestamp())
				return 1;  //  exchange
			return -1;
		}
	}

	/**
	 * Picks the per-reading x-label format in drawDataLabels: 0 is clock time, 2 is
	 * month-day-time, and anything else is month-day-year; 1 also lets drawText wrap to two lines.
	 */
	private int xMetricType = 0;
	private int chartType = 0; // 0、Weight; 1、BMI 2、fat
	private int timeType = 0; //0: day; 1: week; 2: month; 3: year

	/**
	 * Splits the plot width into 13 slots and puts month names with the year below them at slots 1
	 * to 12, the same /13 spacing that computeBezierPoints uses in year mode; the 13 dp shift
	 * moves each label left so it sits roughly centered on its slot.
	 */
	private void drawMonthLabels(int offsetLeft, int rightOffset, int bottomOffset) {
		String strAll = String.format(Locale.US, "%s", DateUtils.formatDateWith(
				new Date(timestamp * 1000), new SimpleDateFormat("yyyy", Locale.US)));
		int xPos = (chartLayout.getWidth() - offsetLeft - rightOffset) / (1 + 12);
		for (int mn = 0; mn < 12; mn++) {
			String strTime = TimeFormat.getMonthNameByIndex(mn) + "\n" + strAll;
			drawText(offsetLeft + (mn + 1) * xPos - DisplayUtils.dpToPx(13.0f), bottomOffset, strTime, -1, 0);
		}
	}

	/**
	 * Style 0 draws only scale[4] (maxValue) on the stepHeight line and scale[0] (minValue) on the
	 * 5 * stepHeight line, raised 7 dp to center the text on each line.
	 */
	private void drawValueLabels(int offsetLeft, ArrayList<WeightData> weightList) {
		if (weightList == null || weightList.size() <= 0) {
			return;
		}

		ArrayList<String> markrChartStr = getScaleLabels(chartType, weightList);

		if (layoutStyle == 0) {
			drawText(offsetLeft, stepHeight - DisplayUtils.dpToPx(7.0f), markrChartStr.get(4), -1, 0);
			drawText(offsetLeft, stepHeight * 5 - DisplayUtils.dpToPx(7.0f), markrChartStr.get(0), -1, 0);
		} else {
			// Style 1 labels the lines at rows 0, 2 and 4 with scale[5], [3] and [1]; the fat
			// chart leaves out the top label.
			if (chartType != 2) {
				drawText(offsetLeft, 0, markrChartStr.get(5), 8, getResources().getColor(
						R.color.chart_tsWidgetTextFill));
			}
			drawText(offsetLeft, stepHeight * 2, markrChartStr.get(3), 8, getResources().getColor(
					R.color.chart_tsWidgetTextFill));
			drawText(offsetLeft, stepHeight * 4, markrChartStr.get(1), 8, getResources().getColor(
					R.color.chart_tsWidgetTextFill));
		}
	}

	/**
	 * Returns one pixel point per reading, in list order, so pointList indices line up with
	 * weightList indices.
	 */
	private ArrayList<Point> computeBezierPoints(int offsetLeft, int rightOffset,
			ArrayList<WeightData> weightList) {
		ArrayList<Point> marrPoint = new ArrayList<Point>();
		LogUtil.logInfo(TAG, " getBezierPts is in and info.size is: %d", weightList == null ? 0 : weightList.size());
		if (weightList == null || weightList.size() <= 0) {
			return marrPoint;
		}

		// Zero when maxValue equals minValue; computeScaleLabels keeps the two apart by widening
		// single-reading ranges.
		double distance = maxValue - minValue;
		double xPixDis = 0;
		// Plot band of four rows, from stepHeight (maxValue) down to 5 * stepHeight (minValue).
		int yPixDis = stepHeight * 5 - stepHeight;
		int xPos = 0;
		int x = 0;
		int y = 0;

		double metric = 0;
		int daysInM = weightList.size();
		xPixDis = chartLayout.getWidth() - offsetLeft - rightOffset;
		// Slot width: day mode divides the width by readings + 1, week by 8, month by days in
		// month + 1, and year by 13; for example, 600 px in week mode gives 75 px per slot.
		if (timeType == 0) {
			xPixDis /= 1 + weightList.size();
		} else if (timeType == 1) {
			xPixDis /= 8;
		} else if (timeType == 2) {
			daysInM = DateUtils.getMonthDays(timestamp);
			xPixDis /= daysInM + 1;
		} else if (timeType == 3) {
			xPixDis /= 13;
		}

		for (int nCnt = 0; nCnt < weightList.size(); nCnt++) {
			WeightData data = weightList.get(nCnt);
			Point point = new Point();
			metric = 0;

			if (this.chartType == 0 || this.chartType == 2) {
				metric = data.getWeightKg();
			} else if (this.chartType == 1) {
				metric = data.getBmi();
			}

			// Inverts the value into screen y; with stepHeight 70, range 66 to 74 and a weight of
			// 70: 280 - (int)(280 * 0.5) = 140, plus 70 gives y = 210.
			y = yPixDis - (int) (yPixDis * ((metric - minValue) / distance));
			y += stepHeight;

			// Day mode spaces points by list position starting at slot 1; the other modes place
			// each point by its calendar index from the timestamp, and the slot width is truncated
			// to int before multiplying.
			if (timeType == 0) {
				x = offsetLeft + (nCnt + 1) * (int) xPixDis;
			} else if (timeType == 1) {
				xPos = DateUtils.getDayOfWeek(weightList.get(nCnt).getTimestamp());
				x = offsetLeft + xPos * (int) xPixDis;
			} else if (timeType == 2) {
				xPos = DateUtils.getDayOfMonth(weightList.get(nCnt).getTimestamp());
				x = offsetLeft + xPos * (int) xPixDis;
			} else if (timeType == 3) {
				xPos = DateUtils.getMonth(weightList.get(nCnt).getTimestamp());
				x = offsetLeft + xPos * (int) xPixDis;
			}

			point.x = x;
			point.y = y;
			marrPoint.add(point);
		}
		return marrPoint;
	}

	/**
	 * Chart types other than 0, 1 and 2 get an empty list.
	 */
	private ArrayList<String> getScaleLabels(int type, ArrayList<WeightData> weightList) {

		ArrayList<String> markrChartStr = new ArrayList<String>();
		if (type == 0 || type == 1 || type == 2) {
			return computeScaleLabels(weightList, type);
		}
		return markrChartStr;
	}

	/**
	 * Builds six scale values centered on the data range and stores scaleValues[4] and scaleValues[0] as
	 * maxValue and minValue. Example: weights 68.1 to 72.4 give ceil/floor 73 and 68, factor
	 * ceil(5/4) = 2, average floor(70.5) = 70. The labels are 66, 68, 70, 72, 74, 76, with
	 * minValue 66 and maxValue 74.
	 */
	private ArrayList<String> computeScaleLabels(ArrayList<WeightData> weightList, int type) {
		ArrayList<String> markrChartStr = new ArrayList<String>();
		double scaleValues[] = { 0, 0, 0, 0, 0, 0 };
		double average = 0;
		// For type 2 only the minimum is scanned, so max keeps this 100 and the top of the fat
		// scale comes from it.
		double nMin = 100;
		double max = 100;
		double factor = 0;

		if (type == 0) {
			max = weightList.get(0).getWeightKg();
			nMin = weightList.get(0).getWeightKg();
			for (WeightData data : weightList) {
				if (data.getWeightKg() >= max) {
					max = data.getWeightKg();
				}
				if (data.getWeightKg() <= nMin) {
					nMin = data.getWeightKg();
				}
			}

			// A single weight widens the range to 0..weight+100 so the factor is non-zero; 70 kg
			// gives factor ceil(170/4) = 43 and average 85, so minValue is 0 (clamped from -1) and
			// maxValue is 171.
			if (weightList.size() == 1) {
				max = weightList.get(0).getWeightKg() + 100;
				nMin = 0;
			}
		} else if (type == 2) {
			nMin = weightList.get(0).getWeightKg();
			for (WeightData data : weightList) {
				if (data.getWeightKg() <= nMin) {
					nMin = data.getWeightKg();
				}
			}
			// A single fat reading leaves min 0 and max 100, giving factor 25 and labels 0, 25,
			// 50, 75, 100, 125.
			if (weightList.size() == 1) {
				nMin = 0;
			}
		} else {
			max = weightList.get(0).getBmi();
			nMin = weightList.get(0).getBmi();
			for (WeightData data : weightList) {
				LogUtil.logInfo(TAG, "BMI is " + data.getBmi());
				if (data.getBmi() >= max) {
					max = data.getBmi();
				}
				if (data.getBmi() <= nMin) {
					nMin = data.getBmi();
				}
			}

			if (weightList.size() == 1) {
				max = 100;
				nMin = 0;
			}
		}

		// Rounded up so that four factor steps always reach the rounded span.
		factor = (Math.ceil(max) - Math.floor(nMin)) / 4;
		factor = Math.ceil(factor);
		LogUtil.logInfo(TAG, "factor is " + factor);

		average = Math.floor((Math.ceil(max) + Math.floor(nMin)) / 2);
		scaleValues[2] = average;
		LogUtil.logInfo(TAG, "middleMetric is " + scaleValues[2]);
		scaleValues[5] = average + 3 * factor;
		scaleValues[4] = average + 2 * factor;
		scaleValues[3] = average + factor;
		scaleValues[1] = average - factor;
		scaleValues[0] = average - 2 * factor;
		// Only the lowest label is clamped at zero.
		if (scaleValues[0] < 0) {
			scaleValues[0] = 0;
		}

		maxValue = scaleValues[4];
		minValue = scaleValues[0];
		int dotIndex = 0;

		// The values are whole numbers, so cutting at the '.' drops the decimal part, for example
		// "70.0" becomes "70".
		for (int mn = 0; mn < 6; mn++) {
			String str = String.valueOf(scaleValues[mn]);
			dotIndex = str.indexOf(".");
			str = str.substring(0, dotIndex);
			markrChartStr.add(str);
		}
		return markrChartStr;
	}

	/**
	 * Adds a one-decimal value label near each point, reading weightList by the same index as
	 * pointList; the fat chart and the default case show the weight.
	 */
	private void drawPointLabels(ArrayList<WeightData> weightList) {
		TextView txv = null;

		if (pointList != null && pointList.size() > 0) {
			double data = 0;
			for (int mn = 0; mn < pointList.size(); mn++) {
				txv = new TextView(context);
				Point point = pointList.get(mn);
				data = weightList.get(mn).getWeightKg();

				if (chartType == 0)
					data = weightList.get(mn).getWeightKg();
				else if (chartType == 1)
					data = weightList.get(mn).getBmi();

				// Uses the default locale, so the decimal separator can be a comma.
				String str = String.format("%.1f", data);

				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Default offsets put the label above and left of the dot; the month-view and
				// style-1 blocks below replace them, and style 1 wins when both apply.
				layout.leftMargin = point.x - DisplayUtils.dpToPx(20.0f) / 2;
				layout.topMargin = point.y - DisplayUtils.dpToPx(50.0f) / 2;

				if (timeType == 2) {
					layout.leftMargin = point.x - DisplayUtils.dpToPx(14.0f) / 2;
					layout.topMargin = point.y - DisplayUtils.dpToPx(36.0f) / 2;
				}

				if (layoutStyle == 1) {
					layout.leftMargin = point.x - DisplayUtils.dpToPx(16.0f) / 2;
					layout.topMargin = point.y - DisplayUtils.dpToPx(32.0f) / 2;
				}
				txv.setLayoutParams(layout);
				txv.setText(str);
				txv.setTextSize(12.0f);
				if (timeType == 2) {
					txv.setTextSize(8.0f);
				}
				if (layoutStyle == 1) {
					txv.setTextSize(8.0f);
				}

				if (this.chartType == 0) {
					txv.setTextColor(getResources().getColor(R.color.chart_weightLineAnchor));
				} else if (this.chartType == 1) {
					txv.setTextColor(getResources().getColor(R.color.chart_bmiLineAnchor));
				}
				chartLayout.addView(txv);
			}
		}
	}

	/**
	 * Adds a bar that is height px tall between the left and right margins at offsetTop; color
	 * here is a resource id and is resolved by getColor.
	 */
	private void drawHorizontalLine(int offsetLeft, int rightOffset, int offsetTop, int height, int color) {
		View view = new View(context);
		view.setBackgroundColor(getResources().getColor(color));
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				height);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.leftMargin = offsetLeft;
		param.rightMargin = rightOffset;
		param.topMargin = offsetTop;
		chartLayout.addView(view, param);
	}

	/**
	 * fontSize <= 0 means the default of 11 sp; color 0 means the default text color resource, and
	 * any other value is used as an ARGB color.
	 */
	private void drawText(int offSetLeft, int offSetTop, String txt, int fontSize, int color) {
		TextView txv = new TextView(context);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.leftMargin = offSetLeft;
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.topMargin = offSetTop;

		txv.setText(txt);
		if (xMetricType == 1) {
			txv.setMaxLines(2);
		}
		if (fontSize <= 0)
			fontSize = 11;
		txv.setTextSize(fontSize);
		if (color == 0) {
			txv.setTextColor(getResources().getColor(R.color.chart_graphTextColor));
		} else {
			txv.setTextColor(color);
		}
		txv.setGravity(Gravity.CENTER_HORIZONTAL);
		chartLayout.addView(txv, param);
	}

	/**
	 * Written by computeBezierPoints during each drawChart pass and then read by drawCurve and
	 * drawPointLabels.
	 */
	private ArrayList<Point> pointList;

	/**
	 * Adds a full-size GradientCurveView over the points, with a bottom margin that stops the fill
	 * at the baseline, then a 10 dp dot centered on each point.
	 */
	private void drawCurve(int offsetBottom) {
		if (pointList != null && pointList.size() > 0) {
			LogUtil.logInfo(TAG, "marrPoint.size is " + pointList.size());
			GradientCurveView curveView = new GradientCurveView(context);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			param.bottomMargin = offsetBottom;
			curveView.setLayoutParams(param);

			curveView.points = pointList;
			// Stroke and gradient colors are set only for chart types 0 and 1.
			if (chartType == 0) {
				curveView.strokeColor = getResources().getColor(R.color.chart_weightLineAnchor);
			} else if (chartType == 1) {
				curveView.strokeColor = getResources().getColor(R.color.chart_bmiLineAnchor);
			}
			curveView.strokeWidth = DisplayUtils.dpToPx(2.0f);
			curveView.fillMode = 1;
			curveView.sampleDistance = 0.5f;

			if (chartType == 0) {
				if (layoutStyle == 1) {
					curveView.gradientStops = new int[] { getResources().getColor(R.color.chart_weightLineGradient),
							getResources().getColor(R.color.chart_weightLineGradient) };
				} else
					curveView.gradientStops = new int[] { getResources().getColor(R.color.chart_weightLineGradient_1),
							getResources().getColor(R.color.chart_weightLineGradient_1) };
			} else if (chartType == 1) {
				curveView.gradientStops = new int[] { getResources().getColor(R.color.chart_bmiLineGradient),
						getResources().getColor(R.color.chart_bmiLineGradient) };
			}
			// The curve is added before the dots, and later children draw on top, so the dots stay
			// visible over the line.
			chartLayout.addView(curveView);
			curveView.invalidate();

			for (Point p : pointList) {
				ClingDotView dotView = new ClingDotView(context, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(10.0f),
						DisplayUtils.dpToPx(10.0f));
				params.leftMargin = p.x - DisplayUtils.dpToPx(10.0f) / 2;
				params.topMargin = p.y - DisplayUtils.dpToPx(10.0f) / 2;
				dotView.setLayoutParams(params);
				dotView.setFillColor(Color.WHITE);

				if (this.chartType == 0) {
					dotView.setRingColor(getResources().getColor(R.color.chart_weightLineAnchor));
				} else if (this.chartType == 1) {
					dotView.setRingColor(getResources().getColor(R.color.chart_bmiLineAnchor));
				}
				chartLayout.addView(dotView);
				dotView.invalidate();
			}
		}
	}

	/**
	 * Only the per-reading default labels need data; the week, day-of-month and month labels are
	 * fixed grids.
	 */
	private void drawXLabels(int offsetLeft,
			int rightOffset, int offsetTop, ArrayList<WeightData> weightList) {
		switch (timeType) {
		case 1:
			drawWeekLabels(offsetLeft, rightOffset, offsetTop);
			break;
		case 2:
			drawYearTicks(offsetLeft, rightOffset, offsetTop);
			break;
		case 3:
			drawMonthLabels(offsetLeft, rightOffset, offsetTop);
			break;
		default:
			if (weightList == null || weightList.size() <= 0) {
				return;
			}
			drawDataLabels(offsetLeft, rightOffset, offsetTop, weightList);
			break;
		}
	}

	/**
	 * Uses the same width / (count + 1) spacing as day-mode points; mn is incremented before use,
	 * so the labels sit at slots 1..count under their points.
	 */
	private void drawDataLabels(int offsetLeft, int rightOffset,
			int offsetTop, ArrayList<WeightData> weightList) {
		if (weightList == null || weightList.size() <= 0) {
			return;
		}

		int countOfData = weightList.size();
		int xPos = (chartLayout.getWidth() - offsetLeft - rightOffset) / (1 + countOfData);
		int mn = 0;
		for (WeightData data : weightList) {
			mn++;
			String str = "";
			int fontSize = -1;
			int color = 0;
			if (xMetricType == 0) {
				long interval = data.getTimestamp() - DateUtils.getDayBeginSeconds(data.getTimestamp());
				str = TimeFormat.formatClock(interval);
				drawText(offsetLeft + mn * xPos - DisplayUtils.dpToPx(13.0f), offsetTop, str, fontSize, color);
			} else if (xMetricType == 2) {
				fontSize = 9;
				color = getResources().getColor(R.color.chart_tsWidgetTextFill);
				str = TimeFormat.formatMonthDayTime(data.getTimestamp());
				drawText(offsetLeft + mn * xPos - DisplayUtils.dpToPx(12.0f), offsetTop, str, fontSize, color);
			} else {
				fontSize = 9;
				color = getResources().getColor(R.color.chart_tsWidgetTextFill);
				str = TimeFormat.formatMonthDayYear(data.getTimestamp());
				drawText(offsetLeft + mn * xPos - DisplayUtils.dpToPx(12.0f), offsetTop, str, fontSize, color);

				// Style 0 draws the same text a second time at the same spot, with the default
				// size and color.
				if (layoutStyle == 0) {
					fontSize = -1;
					color = getResources().getColor(R.color.chart_graphTextColor);

					drawText(offsetLeft + mn * xPos - DisplayUtils.dpToPx(12.0f), offsetTop, str, fontSize, color);
				}
			}
		}
	}

	/**
	 * Draws the day numbers 1 to N for the month of timestamp, where N is the days in that month,
	 * spaced over N + 1 slots to match month-mode points.
	 */
	private void drawYearTicks(int offsetLeft, int rightOffset, int bottomOffset) {
		int xPos = 0, xValid = 0;
		String localTime = "";

		long timeStash = timestamp;
		xValid = DateUtils.getMonthDays(timeStash);

		String strAll = String.format(Locale.US, "%s", DateUtils.formatDateWith(
				new Date(timestamp * 1000), new SimpleDateFormat("yyyy", Locale.US)));
		xPos = (chartLayout.getWidth() - offsetLeft - rightOffset) / (1 + xValid);
		DateUtils.getMonthStartSeconds(timeStash);

		for (int mn = 0; mn < xValid; mn++) {
			localTime = String.valueOf(1 + mn);
			drawText(offsetLeft + (mn + 1) * xPos - DisplayUtils.dpToPx(3.0f), bottomOffset, localTime, 9, 0);
		}
	}

	/**
	 * Eight slots with weekday names 1 to 7 at slots 1 to 7, matching week-mode points at
	 * dayOfWeek × width / 8.
	 */
	private void drawWeekLabels(int offsetLeft, int rightOffset, int bottomOffset) {
		String strAll = String.format(Locale.US, "%s", DateUtils.formatDateWith(
				new Date(timestamp * 1000), new SimpleDateFormat("yyyy", Locale.US)));
		int xPos = (chartLayout.getWidth() - offsetLeft - rightOffset) / (1 + 7);

		for (int mn = 0; mn < 7; mn++) {
			String strTime = TimeFormat.getWeekdayName(mn + 1);
			drawText(offsetLeft + (mn + 1) * xPos - DisplayUtils.dpToPx(13.0f), bottomOffset, strTime, -1, 0);
		}

	}

	/**
	 * Registers a one-shot layout listener, because chartLayout has no width or height until it
	 * has been laid out.
	 */
	public void drawChart(final int offsetLeft, final int rightOffset, final ArrayList<WeightData> weightList,
			int layoutStyle) {
		this.layoutStyle = layoutStyle;
		chartLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				LogUtil.logInfo(TAG, "baseview width: %d, height: %d", chartLayout.getWidth(), chartLayout.getHeight());
				if (weightList != null && weightList.size() > 0) {
					// Changes the caller's WeightData objects in place, so values converted here
					// stay converted after the call.
					if (ClingCommonUtil.isMetricUnit()) {
						for (WeightData data : weightList) {
							data.setWeightKg(DisplayUtils.convertWeight(data.getWeightKg()));
							data.setNofatWeight(DisplayUtils.convertWeight(data.getNofatWeight()));
						}
					}
				}

				// Ascending time order keeps the curve and labels left to right and keeps the
				// point indices aligned with the readings.
				if (weightList != null && weightList.size() >= 2)
					Collections.sort(weightList, new ChartPointComparator());

				int offsetBottom = 0;
				int offsetTop = 0;
				int standdardHeight = chartLayout.getHeight();

				// Style 0 reserves 40 dp at the bottom and draws lines at rows 1, 5 and 6 (top of
				// the band, bottom of the band, baseline); offsetTop is used here as a 25 dp extra
				// left inset.
				if (WeightFatChartView.this.layoutStyle == 0) {
					offsetBottom = DisplayUtils.dpToPx(40.0f);
					stepHeight = (standdardHeight - offsetBottom) / 6;

					offsetTop = DisplayUtils.dpToPx(25.0f);
					drawHorizontalLine(offsetLeft + offsetTop, rightOffset, stepHeight, 1, R.color.Gray500);
					drawHorizontalLine(offsetLeft + offsetTop, rightOffset, stepHeight * 5, 1, R.color.Gray500);
					drawHorizontalLine(offsetLeft + offsetTop, rightOffset, stepHeight * 6, 1, R.color.Gray500);
				} else {
					offsetBottom = DisplayUtils.dpToPx(20.0f);
					stepHeight = (standdardHeight - offsetBottom) / 6;
					offsetTop = 0;
					// Style 1 draws lines at rows 0, 2, 4 and 6.
					for (int mn = 0; mn <= 6; mn++) {
						if (mn % 2 == 0) {
							drawHorizontalLine(offsetLeft + offsetTop, rightOffset, stepHeight * mn, 1, R.color.Gray500);
						}
					}
				}

				//xAxis
				int offsetXAxis = stepHeight * 6
						+ DisplayUtils.dpToPx(WeightFatChartView.this.layoutStyle == 0 ? 8 : 0);
				// X labels sit under the row-6 baseline, 8 dp lower in style 0. The y labels are
				// drawn next, and this order matters because computeScaleLabels sets the range the
				// points use.
				drawXLabels(offsetLeft + offsetTop, rightOffset, offsetXAxis, weightList);

				//Y 轴
				drawValueLabels(
						WeightFatChartView.this.layoutStyle == 0 ? offsetLeft
								: (chartLayout.getWidth() - rightOffset - DisplayUtils.dpToPx(10.0f)),
						weightList);

				// The fat chart adds only ringed dots in the BMI color, with no curve or value
				// labels.
				if (chartType == 2) { // draw fat point only
					{
						if (weightList != null && weightList.size() > 0) {
							pointList = computeBezierPoints(offsetLeft + offsetTop, rightOffset, weightList);
							for (Point p : pointList) {
								ClingDotView dotView = new ClingDotView(context, null);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										DisplayUtils.dpToPx(10.0f), DisplayUtils.dpToPx(10.0f));
								params.leftMargin = p.x - DisplayUtils.dpToPx(10.0f) / 2;
								params.topMargin = p.y - DisplayUtils.dpToPx(10.0f) / 2;
								dotView.setLayoutParams(params);
								dotView.setFillColor(Color.WHITE);
								dotView.setRingColor(getResources().getColor(R.color.chart_bmiLineAnchor));
								chartLayout.addView(dotView);
								dotView.invalidate();
							}
						}
					}
					//end of draw fat
				} else {
					if (weightList != null && weightList.size() > 0) {
						pointList = computeBezierPoints(offsetLeft + offsetTop, rightOffset, weightList);
						drawCurve(offsetBottom);
						drawPointLabels(weightList);
					}
				}

				// Removing the listener keeps later layout passes from adding another copy of the
				// chart.
				chartLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	public WeightFatChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attributeSet = attrs;

		LogUtil.enableTag(TAG);
		// A ViewGroup skips onDraw unless this flag is cleared.
		this.setWillNotDraw(false);
		// With a null parent the attach flag has no effect, so the inflated view is added
		// explicitly.
		rootView = LayoutInflater.from(context).inflate(R.layout.chart_detail_slideout_regular, null, true);
		addView(rootView);
		chartLayout = (RelativeLayout) rootView.findViewById(R.id.chart_slideout_detail_container);
	}

	public int getChartType() {
		return chartType;
	}

	public int getTimeType() {
		return timeType;
	}

	public int getXmetricType() {
		return xMetricType;
	}

	/**
	 * The setters only store values; they take effect at the next drawChart layout pass.
	 */
	public void setChartType(int chartType) {
		this.chartType = chartType;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}

	/**
	 * Expects seconds, like the default value from getTodayBeginSeconds.
	 */
	public void setTimestamp(long timeStamp) {
		this.timestamp = timeStamp;

	}

	public void setXmetricType(int xmetricType) {
		this.xMetricType = xmetricType;
	}
}
