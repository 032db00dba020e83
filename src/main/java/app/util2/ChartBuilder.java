/*
 * Builds chart series and renderer settings for several chart kinds, chosen by seriesType and
 * displayMode. A caller first fills a SeriesCollection with createSeries, createSeriesFromValues
 * or createRecordSeries. It then builds a renderer whose style slots 0–2 line up with the series
 * slots filled there, so both steps read the same type and mode fields. The builder keeps the last
 * collection, values and renderer in fields, and getValue, pixelToIndex and formatLabel read them
 * back for touch handling and labels. startAnimation reuses the stored collection, growing points
 * from minValue to their values through timer-driven calls to updateSeries.
 */
package app.util2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;

import app.chart.renderer.LineStyle;
import app.chart.renderer.PointShape;
import app.chart.renderer.SeriesRenderer;
import app.chart.renderer.SeriesStyle;
import chartmodel.Series;
import chartmodel.SeriesCollection;

import com.tortavia.cling.R;
import cling.db.DatabaseHelper;
import app.health.model.StatusModel;
import app.model2.DailyHealthRecord;
import app.model2.TimeLevelIndex;
import app.util.DisplayUtils;
import app.util.DateUtils;
import app.util.LogUtil;
import app.util.DeviceState;

public class ChartBuilder
{

	/**
	 * Backing array for getValue. It is replaced by createSeries, createSeriesFromValues and
	 * fillRecordSeries, and startAnimation uses it to reset the chart to its starting frame.
	 */
	private double[] values;
	private String tag = ChartBuilder.class.getSimpleName();

	
	/**
	 * Paddings are in pixels. Left and right also feed getLeftMargin and getRightMargin, which
	 * pixelToIndex uses to map touches to indices.
	 */
	public int paddingLeft = DisplayUtils.dpToPx(10.0F);
	public int paddingRight = DisplayUtils.dpToPx(10.0F);
	public int paddingBottom = 0;
	public int paddingTop = 0;
	/**
	 * Baseline for animation and line charts. scaleValue grows points up from it, and fillSeries
	 * lifts line points below it to just above it.
	 */
	public float minValue = 0;
	public float cellWidth = 40;
	/**
	 * X-axis span in chart units. It sets the axis maximum, the pan limits, label spacing, touch
	 * mapping and the time per position in display mode 0 labels.
	 */
	public float graphWidth = 96;
	public int textSize = 32;
	public int offset = 0;
	/**
	 * Chart kind. The branches below recognise values 0–9 and 14; the default 2 takes the
	 * bar-by-level path in modes 0 and 4.
	 */
	public int seriesType = 2;

	/**
	 * Period as formatLabel reads it: 0 is one day split into graphWidth positions, 1 is days from
	 * the week's Sunday, 2 is days from the month start, 3 is months of the year, and 4 is fixed
	 * steps of stepScale seconds.
	 */
	public int displayMode = 0;
	public int primaryColor = 0xFF7045B0;
	public int colorOne = ClingCommonUtil.getAppContext().getResources().getColor(R.color.WpPink);
	public int colorTwo = ClingCommonUtil.getAppContext().getResources().getColor(R.color.green_sleep_deep);
	public int colorThree = ClingCommonUtil.getAppContext().getResources().getColor(R.color.green_sleep_light);
	public int secondaryColor = 0xFFC0ABFF;
	public int highlightColor = 0xFFF8E8AA;
	public float labelOffset = 0;
	private float scale = -1f;
	public int gridColor = 0xFFDCC6F5;
	private int barColorA = ClingCommonUtil.getAppContext().getResources().getColor(R.color.lightblue);
	private int barColorB = ClingCommonUtil.getAppContext().getResources().getColor(R.color.white);
	private int barColorC = ClingCommonUtil.getAppContext().getResources().getColor(R.color.orange_fuel);

	private int labelColor = ClingCommonUtil.getAppContext().getResources().getColor(R.color.black0_30);

	/**
	 * Last filled collection. startAnimation and FrameUpdate rebuild it in place through
	 * updateSeries.
	 */
	SeriesCollection series;
	private SeriesRenderer renderer;
	public int extraMargin = 0;
	private boolean showMarkers = false;
	private boolean showLabels = true;

	/**
	 * Seconds per position for display mode 4 labels.
	 */
	public float stepScale = 1f;
	/**
	 * Frame counter shared with FrameUpdate, which increments it each tick and derives the phase
	 * as animationFrame * step.
	 */
	int animationFrame = 0;
	/**
	 * Makes the first animation wait 300 ms before its first frame; later animations wait 100 ms.
	 */
	private boolean firstRun = true;
	/**
	 * Used as the X label text size for type 14 charts in configureBarRenderer.
	 */
	private float gapSize = 0f;
	/**
	 * Used as the axis and X label colour for type 14 charts; it is fully transparent by default.
	 */
	private int backgroundColor = Color.argb(0, 0, 0, 0);

	public ChartBuilder()
	{
	}

	/**
	 * Enables logging for this class's tag. The no-argument constructor leaves seriesType at 2 and
	 * does not enable it.
	 */
	public ChartBuilder(int wType)
	{
		LogUtil.enableTag(tag);
		seriesType = wType;
	}	

	
	/**
	 * Returns one TimeLevelIndex per day starting at startSeconds, or an empty list when the range
	 * starts in the future. Past days come from the database summary, and days from today onward
	 * all take the current day's record. A day without data gets index 0 and the last level read
	 * from the database, so gaps repeat the previous level.
	 */
	private ArrayList loadRecords(long startSeconds, long endSeconds)
	{
		final int DAYS = 86400;
		ArrayList listvalues = new ArrayList();

		long now = DateUtils.getNowMillis() / 1000;
		// The cast applies to the difference before the integer division. For example, end = start
		// + 86399 gives 86400 / 86400 + 1 = 2 days, and end = start + 6 * 86400 gives 518401 /
		// 86400 + 1 = 7.
		int days = (int)(endSeconds - startSeconds + 1) / DAYS + 1;

		if(startSeconds > now) return listvalues;

		TimeLevelIndex item;
		int lastIndexValue = 0;
		long dayTimeStamp;

		for(int i = 0; i < days; ++i)
		{
			dayTimeStamp = i * DAYS + startSeconds;
			// Today and any later day use the live record for the current moment, so days after
			// today repeat today's values.
			if(dayTimeStamp >= DateUtils.getTodayBeginSeconds())
			{
				DailyHealthRecord dailyHealthRecord = DisplayUtils.getDailyRecord(DateUtils.getNowSeconds());
				item = new TimeLevelIndex();
				if(dailyHealthRecord != null)
				{
					item.index = dailyHealthRecord.healthIndex;
					item.level = dailyHealthRecord.level;

				} else
				{
					item.index = 0;
					item.level = lastIndexValue;
				}
			} else
			{
				// A null result means no summary is stored for that day, which takes the
				// carry-forward branch below.
				item = DatabaseHelper.getInstance().getHealthIndexSummary(dayTimeStamp);
				if(item != null)
					lastIndexValue = item.level;
				else
				{
					item = new TimeLevelIndex();
					item.level = lastIndexValue;
					item.index = 0;
				}
			}

			listvalues.add(item);
		}

		return listvalues;
	}

	public void setShowMarkers(boolean wBool)
	{
		showMarkers = wBool;
	}

	/**
	 * Interpolates from minValue towards the value and clamps anything below minValue to the
	 * baseline. For example, with minValue 20, value 80 and phase 0.5: (80 - 20) * 0.5 + 20 = 50.
	 * A value of 10 gives 20 at any phase.
	 */
	private double scaleValue(double wD, double wPhase)
	{
		double res = wD - this.minValue;
		if (res < 0F)
		{
			res = 0F;
		}

		res *= wPhase;
		res += this.minValue;
		return res;
	}

	/**
	 * The first array is plotted as the data and kept for getValue; the second array becomes the
	 * goal series in slot 2, except for type 2 in modes 0 and 4, which add no goal series.
	 */
	public SeriesCollection createSeries(double[] wGoalArray, double[] wValueArray)
	{
		// fillSeries receives this first array both as the heights and as the level source that
		// type 2 in modes 0 and 4 uses to choose a slot.
		values = wGoalArray;
		series = new SeriesCollection();
		fillSeries(series, wGoalArray, wValueArray, wGoalArray, seriesType, displayMode);
		return series;
	}

	/**
	 * Style slots mirror fillSeries. Type 2 in modes 0 and 4 gets three colours for level slots
	 * 0–2. The other bar types get the secondary colour for low bars in slot 0 and the primary
	 * colour for high bars in slot 1. Line types 0, 1, 6 and 9 get one LineStyle in slot 0.
	 * Colours are reloaded for the type first, overwriting the public colour fields, and
	 * configureRenderer then sets up axes and labels.
	 */
	public SeriesRenderer buildRenderer(String[] wLabelList, double wGoal, double wMax)
	{
		this.highlightColor = ClingCommonUtil.getHighlightColor(seriesType);
		this.primaryColor = ClingCommonUtil.getColorByType(seriesType);
		this.secondaryColor = ClingCommonUtil.getSecondaryColor(seriesType);
		this.renderer = new SeriesRenderer();
		if (seriesType == 2)
		{
			if (this.displayMode == 0 || this.displayMode == 4)
			{
				SeriesStyle localSeriesStyle1a = new SeriesStyle();

				localSeriesStyle1a.setColor(this.highlightColor);
				this.renderer.addSeriesRenderer(0, localSeriesStyle1a);
				SeriesStyle localSeriesStyle1b = new SeriesStyle();

				localSeriesStyle1b.setColor(this.secondaryColor);
				this.renderer.addSeriesRenderer(1, localSeriesStyle1b);
				SeriesStyle localSeriesStyle1c = new SeriesStyle();

				localSeriesStyle1c.setColor(this.primaryColor);
				this.renderer.addSeriesRenderer(2, localSeriesStyle1c);

			} else
			{
				SeriesStyle localSeriesStyle1 = new SeriesStyle();

				localSeriesStyle1.setColor(this.secondaryColor);
				this.renderer.addSeriesRenderer(0, localSeriesStyle1);
				// second style
				SeriesStyle localSeriesStyle2 = new SeriesStyle();

				localSeriesStyle2.setColor(this.primaryColor);
				this.renderer.addSeriesRenderer(1, localSeriesStyle2);
			}

		} else if ((seriesType == 4) ||
				(seriesType == 3) ||
				(seriesType == 5) ||
				(seriesType == 8) ||
				(seriesType == 7)||
				(seriesType == 14))
		{
			SeriesStyle localSeriesStyle1 = new SeriesStyle();

			localSeriesStyle1.setColor(this.secondaryColor);
			this.renderer.addSeriesRenderer(0, localSeriesStyle1);

			// second style
			SeriesStyle localSeriesStyle2 = new SeriesStyle();

			localSeriesStyle2.setColor(this.primaryColor);
			this.renderer.addSeriesRenderer(1, localSeriesStyle2);

		} else if ((seriesType == 0) ||
				(seriesType == 1) ||
				(seriesType == 6) ||
				(seriesType == 9))
		{
			LineStyle pointStyle = new LineStyle();
			// Types 0 and 1 draw width-5 lines in their own resource colours. Types 6 and 9 draw
			// width 3, with type 9 in colorThree and type 6 in the primary colour.
			int markerColor = primaryColor;
			if(seriesType == 0){
				pointStyle.setLineWidth(5*1f);
				markerColor = colorOne;
			} else if (seriesType == 1){
				pointStyle.setLineWidth(5*1f);
				markerColor = colorTwo;
			} else{
				pointStyle.setLineWidth(3*1f);
				if(seriesType == 9){
					markerColor =colorThree;
				} else{
					markerColor = primaryColor;}
			}
			pointStyle.setColor(markerColor);
			
			PointShape localPointShape2;
			// Daily mode draws bare points; every other mode draws filled circles of size 8.
			if (this.displayMode == 0)
			{
				localPointShape2 = PointShape.POINT;
			} else {
				this.renderer.setPointSize(8f);
				localPointShape2 = PointShape.CIRCLE;
			}
			pointStyle.setPointStyle(localPointShape2);
			pointStyle.setFillPoints(true);
			this.renderer.addSeriesRenderer(0, pointStyle);
			// Only daily mode adds a BOUNDS_ABOVE fill, tinted with alpha 50 of 255 for each line
			// type.
			if (this.displayMode == 0) {
				LineStyle.Fill boundsFill = new LineStyle.Fill(LineStyle.Fill.Type.BOUNDS_ABOVE);

				int color = 0;

				if (seriesType == 0) {
					color = Color.argb(50, 244, 55, 55);
				}
				else if (seriesType == 1) {
					color = Color.argb(50, 62, 202, 221);
				}
				else
				{
					color = Color.argb(50, 255, 255, 255);
				}
				boundsFill.setColor(color);
				pointStyle.addFillOutsideLine(boundsFill);
			}

		}

		// Slot 2 holds the goal series from fillSeries. With markers on in modes 1 and 2 for the
		// bar types, it is drawn as filled circles in colour -1, which is opaque white, with size
		// 8 in mode 1 and 5 in mode 2.
		if ( showMarkers && (this.displayMode == 2 || this.displayMode == 1) && (seriesType == 4 || seriesType == 3
				|| seriesType == 5 || seriesType == 2 || seriesType == 14)){
			LineStyle pointStyle4 = new LineStyle();
			pointStyle4.setColor(-1);
			pointStyle4.setLineWidth(3f);
			pointStyle4.setPointStyle(PointShape.CIRCLE);
			pointStyle4.setFillPoints(true);
			if (this.displayMode == 1) {
				this.renderer.setPointSize(8f);
			}
			else {
				this.renderer.setPointSize(5f);
			}

			this.renderer.addSeriesRenderer(2, pointStyle4);
		}


		configureRenderer(this.renderer, wLabelList, wGoal, wMax);
		return this.renderer;
	}

	/**
	 * No goal series is added, and the values also serve as the level source for type 2 in modes 0
	 * and 4.
	 */
	public SeriesCollection createSeriesFromValues(double[] values){
		this.values = values;
		series = new SeriesCollection();
		fillSeries(series, values, null, values, seriesType, displayMode);
		return series;
	}


	/**
	 * Uses the same slot layout as buildRenderer with these differences: types 7 and 8 get no
	 * style, and all line types use width 3, with type 9 in colorThree and the rest in the primary
	 * colour. It finishes with configureBarRenderer, which hides axes and labels except for type
	 * 14.
	 */
	public SeriesRenderer buildSimpleRenderer(String[] wLabelList, double wGoal, double wMax)
	{
		this.highlightColor = ClingCommonUtil.getHighlightColor(seriesType);
		this.primaryColor = ClingCommonUtil.getColorByType(seriesType);
		this.secondaryColor = ClingCommonUtil.getSecondaryColor(seriesType);
		this.renderer = new SeriesRenderer();
		if (seriesType == 2)
		{
			if (this.displayMode == 0 || this.displayMode == 4)
			{
				SeriesStyle localSeriesStyle1a = new SeriesStyle();

				localSeriesStyle1a.setColor(this.highlightColor);
				this.renderer.addSeriesRenderer(0, localSeriesStyle1a);
				SeriesStyle localSeriesStyle1b = new SeriesStyle();

				localSeriesStyle1b.setColor(this.secondaryColor);
				this.renderer.addSeriesRenderer(1, localSeriesStyle1b);
				SeriesStyle localSeriesStyle1c = new SeriesStyle();

				localSeriesStyle1c.setColor(this.primaryColor);
				this.renderer.addSeriesRenderer(2, localSeriesStyle1c);

			} else
			{
				SeriesStyle localSeriesStyle1 = new SeriesStyle();

				localSeriesStyle1.setColor(this.secondaryColor);
				this.renderer.addSeriesRenderer(0, localSeriesStyle1);
				// second style
				SeriesStyle localSeriesStyle2 = new SeriesStyle();

				localSeriesStyle2.setColor(this.primaryColor);
				this.renderer.addSeriesRenderer(1, localSeriesStyle2);
			}

	} else if ((seriesType == 4) ||
			(seriesType == 3) ||
			(seriesType == 5) ||
				(seriesType == 14))
		{
			SeriesStyle localSeriesStyle1 = new SeriesStyle();

			localSeriesStyle1.setColor(this.secondaryColor);
			this.renderer.addSeriesRenderer(0, localSeriesStyle1);

			// second style
			SeriesStyle localSeriesStyle2 = new SeriesStyle();

			localSeriesStyle2.setColor(this.primaryColor);
			this.renderer.addSeriesRenderer(1, localSeriesStyle2);

		} else if ((seriesType == 0) ||
				(seriesType == 1) ||
				(seriesType == 6) ||
				(seriesType == 9))
		{
			LineStyle pointStyle = new LineStyle();
			int markerColor = (seriesType == 9)? colorThree :primaryColor;
			pointStyle.setColor(markerColor);
			pointStyle.setLineWidth(1f * 3);
			PointShape localPointShape;

			if (this.displayMode == 0)
			{
				localPointShape = PointShape.POINT;
			} else {
				this.renderer.setPointSize(8f);
				localPointShape = PointShape.CIRCLE;
			}
			pointStyle.setPointStyle(localPointShape);
			pointStyle.setFillPoints(true);
			this.renderer.addSeriesRenderer(0, pointStyle);
			if (this.displayMode == 0) {
				LineStyle.Fill boundsFill = new LineStyle.Fill(LineStyle.Fill.Type.BOUNDS_ABOVE);

				int color ;
				if(seriesType == 9) color= Color.argb(50, 160, 216,231);
				else color= Color.argb(50, 255, 255, 255);
				boundsFill.setColor(color);
				pointStyle.addFillOutsideLine(boundsFill);
			}

		}

		if ( showMarkers && (this.displayMode == 2 || this.displayMode == 1) && (seriesType == 4 || seriesType == 3
				|| seriesType == 5 || seriesType == 2 || seriesType == 14)){
			LineStyle pointStyle4 = new LineStyle();
			pointStyle4.setColor(-1);
			pointStyle4.setLineWidth(3f);
			pointStyle4.setPointStyle(PointShape.CIRCLE);
			pointStyle4.setFillPoints(true);
			if (this.displayMode == 1) {
				this.renderer.setPointSize(8f);
			}
			else {
				this.renderer.setPointSize(5f);
			}

			this.renderer.addSeriesRenderer(2, pointStyle4);
		}
		configureBarRenderer(this.renderer, wLabelList, wGoal, wMax);
		return this.renderer;
	}
	
	/**
	 * Returns 0.0 for a negative or too-large index, or when no values have been stored yet.
	 */
	public double getValue(int wI)
	{
		if ((wI >= 0) && (this.values != null) && (wI < this.values.length))
		{
			return values[wI];
		}
		return 0.0;
	}

	/**
	 * Maps a touch x in pixels to a data index by scaling the screen width minus both margins onto
	 * graphWidth. For example, a width of 1080, margins of 40 each and graphWidth 96 at x = 540
	 * give 500 * 96 / 1000 = 48, rounded to 48.
	 */
	public int pixelToIndex(float wF)
	{
		float left = getLeftMargin();
		float right = getRightMargin();
		float metric1 = DeviceState.getInstance().displayMetrics.widthPixels;
		float f3 = (wF - left) * this.graphWidth / (metric1 - left - right);
		// Adding 0.5 before truncating rounds to the nearest index for positive results. Touches
		// inside the left margin give a negative f3, which truncates towards zero, so anything
		// above -1.5 becomes 0 or -1.
		int index = (int) (f3 + 0.5);
		return index;
	}

	/**
	 * The dimension resource is already converted to pixels and added to the pixel padding.
	 */
	public float getLeftMargin()
	{
		float factor = ClingCommonUtil.getAppContext().getResources().getDimension(R.dimen.chart_padding_lefrt);
		return paddingLeft + factor;
	}

	public float getRightMargin()
	{
		float factor = ClingCommonUtil.getAppContext().getResources().getDimension(R.dimen.chart_padding_right);
		return paddingRight + factor;
	}

	/**
	 * Negative positions are clamped to 0. In mode 0 with graphWidth 96, position 48 gives start +
	 * 48 * 86400 / 96 + 1 = start + 43201 seconds. In mode 3 each position steps 31 days from the
	 * year start, so position 1 lands on 1 February.
	 */
	public String formatLabel(int wPosition, long startTimeSeconds, int displayMode)
	{
		long l1=0;
		if (wPosition < 0) wPosition = 0;
		String str1 = "";
		switch (displayMode)
		{
			case 0:
				l1 = (long)(startTimeSeconds + (double) wPosition * 24 * 3600 / graphWidth + 1);
				str1 = DateUtils.formatHourMinute(l1);
				break;
			case 1:
				l1 = (long)(DateUtils.getSundayStartSeconds(startTimeSeconds)  + (double) wPosition * 24 * 3600 + 1);
				str1 = TimeFormat.formatMonthDay(l1);
				break;
		case 2:
			l1 = (long)(DateUtils.getMonthStartSeconds(startTimeSeconds) + (double) wPosition * 24 * 3600 + 1);
			str1 = TimeFormat.formatMonthDay(l1);

			break;
		case 3:
			str1 = TimeFormat.getMonthName((long)(DateUtils.getYearStartSeconds(startTimeSeconds) + (double) wPosition * 24 * 3600 * 31 + 1));
			break;
		case 4:
			// Mode 4 adds no extra second, and stepScale is truncated to whole seconds. For
			// example, stepScale 300 at position 3 gives start + 900.
			str1 = DateUtils.formatHourMinute(startTimeSeconds + (long) wPosition * (long) stepScale);
			break;
		default:
				str1 = "";

			break;
		}
		return str1;
	}

	/**
	 * Sets axis ranges, colours and text sizes for the visible chart, then places each label
	 * string at an explicit x position instead of using automatic labels.
	 */
	public void configureRenderer(SeriesRenderer wRenderer, String[] wLabels, double wGoal, double wMax)
	{
		int xCount = wLabels.length;

		float xOffset = 0.5f;

		// With 25 labels and graphWidth 96, the spacing is 96 / 24 = 4, so label k (counting from
		// 1) sits at (k - 1) * 4 and the last one at 96. With a single label the divisor is zero.
		double labelSpacing = graphWidth / (xCount - 1);

	int tmpXLabels = 1;
		// Type 2 and the line types in modes 0 and 4 get offset 0; everything else gets 0.5. The
		// value is stored in labelOffset and applied as bar spacing.
		if (this.displayMode == 0|| this.displayMode == 4) {
			if ((seriesType == 2) ||
					(seriesType == 0) ||
					(seriesType == 1) ||
					(seriesType == 6) ||
					(seriesType == 9)) {
				xOffset = 0;
			} else {
				xOffset = 0.5f;
			}


		}
		this.labelOffset = xOffset;
		wRenderer.setMargins(new int[]{this.paddingTop, this.paddingLeft, this.paddingBottom, this.paddingRight});
		wRenderer.setBackgroundColor(0);
		wRenderer.setMarginsColor(Color.argb(0, 255, 255, 255) );
		wRenderer.setApplyBackgroundColor(true);
		wRenderer.setAxisTitleTextSize(32.0f);

		float legendTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, ClingCommonUtil.getAppContext().getResources().getDisplayMetrics());
		wRenderer.setLabelsTextSize(legendTextSize);

		wRenderer.setAxesColor(-1);
		wRenderer.setXLabelsColor(0xFF000000);
		wRenderer.setLabelsColor(-1);
		wRenderer.setYLabelsColor(0,0xFFFFFFFF);
		float titleTextSize =32;

		wRenderer.setChartTitleTextSize(titleTextSize);

		wRenderer.setXAxisMin(0.0);
		wRenderer.setXAxisMax(graphWidth);


		wRenderer.setYAxisMin(wGoal);

		// For type 2 an odd maximum is raised by one, so 5 becomes 6 while 4 stays 4. A fractional
		// 5.5 gives a remainder of 1.5 and becomes 6.5.
		if((wMax % 2 != 0.0)  && seriesType == 2 ) {
			wMax += 1;
		}
		wRenderer.setYAxisMax(wMax);

		if(seriesType == 2){
			// Type 2 shows no Y labels; the other types show three.
			wRenderer.setYLabels(0);
		}
		else{
			wRenderer.setYLabels(3);
		}

		wRenderer.setGridColor(-1);
		wRenderer.setAxesColor(-1);

		wRenderer.setShowAxes(true);
		wRenderer.setShowGrid(true);
		wRenderer.setShowLegend(false);
		wRenderer.setLabelsColor(-1);
		wRenderer.setXLabelsAlign(Paint.Align.CENTER);
		wRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		wRenderer.setZoomButtonsVisible(false);
		wRenderer.setBarSpacing(labelOffset);

		wRenderer.setPanEnabled(false, false);

		wRenderer.setPanLimits(new double[] { 0, this.graphWidth,  wGoal,  wMax });
		wRenderer.setZoomEnabled(false, false);

		// This later call is the one that remains in effect, so the grid ends up off.
		wRenderer.setShowGrid(false);
		// Automatic X labels are turned off, so only the text labels added below appear.
		wRenderer.setXLabels(0);

		// with many labels only every sixth one is shown; the first label is skipped outside display mode 0
		for (String wIndex : wLabels)
		{
			// Example with 25 labels in mode 0: labels 1, 7, 13, 19 and 25 are shown. Label 25
			// always shows because tmpXLabels < length fails for the last one, while labels 22–24
			// are within the final three and hidden. Outside mode 0, label 1 is skipped and label
			// 2 is shown in addition. With fewer than 15 labels, every label is placed.
			boolean xAdj = (wLabels.length >= 15);
			boolean doZeroOffset = (this.displayMode != 0);
			if (doZeroOffset)
			{
				if (tmpXLabels == 1)
				{
					++tmpXLabels;
					continue;
				}
			}
			if (xAdj)
			{
				if ((((tmpXLabels - 1) % 6) != 0 || tmpXLabels >= wLabels.length - 3) && tmpXLabels < wLabels.length)
				{
					if (doZeroOffset && tmpXLabels == 2)
					{
						double xVal = (tmpXLabels - 1) * labelSpacing ;
						wRenderer.addXTextLabel(xVal, wIndex);
					}
				} else
				{
					double xVal = (tmpXLabels - 1) * labelSpacing ;
					wRenderer.addXTextLabel(xVal, wIndex);
				}
			} else
			{

				double xVal = (tmpXLabels - 1) * labelSpacing ;
				wRenderer.addXTextLabel(xVal, wIndex);
			}
			tmpXLabels++;
		}
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * Configures a bare chart with no Y labels, grid or titles. Type 14 pans horizontally over a
	 * 20-unit window with sparse labels; every other type hides labels and axes with transparent
	 * colours and text size 0.
	 */
	public void configureBarRenderer(SeriesRenderer wRenderer, String[] wLabels, double wGoal, double wMax)
	{
		float xOffset = 0.5f;

		// Type 14 keeps offset 0.5. Mode 1 uses 2, and type 2 or the line types in modes 0 and 4
		// use 0.
		if (seriesType != 14) {
			if ((this.displayMode == 0 || this.displayMode == 4) &&
					((seriesType == 2) ||
					(seriesType == 0) ||
					(seriesType == 1) ||
					(seriesType == 6) ||
					(seriesType == 9))) {
				xOffset = 0;
			}
			else if (this.displayMode == 1){
				xOffset = 2f;
			}
			else{
				xOffset = 0.5f;
			}
		}
		this.labelOffset = xOffset;
		// Top and bottom margins are 0 here regardless of paddingTop and paddingBottom.
		wRenderer.setMargins(new int[]{0, this.paddingLeft, 0, this.paddingRight});

		wRenderer.setBackgroundColor(0);
		wRenderer.setMarginsColor(Color.argb(0, 255, 255, 255) );
		wRenderer.setApplyBackgroundColor(true);
		wRenderer.setAxisTitleTextSize(0);


		wRenderer.setYLabelsColor(0,Color.argb(0, 0, 0, 0));
		float titleTextSize =0;
		wRenderer.setChartTitleTextSize(titleTextSize);

		if((wMax % 2 != 0.0)  && seriesType == 2 ) {
			wMax += 1;
		}
		wRenderer.setYAxisMax(wMax);

		wRenderer.setYLabels(0);

		wRenderer.setGridColor(Color.argb(0, 0, 0, 0));

		wRenderer.setShowAxes(false);
		wRenderer.setShowGrid(false);
		wRenderer.setShowLegend(false);
		wRenderer.setLabelsColor(-1);
		wRenderer.setXLabelsAlign(Paint.Align.CENTER);
		wRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		wRenderer.setZoomButtonsVisible(false);
		wRenderer.setBarSpacing(labelOffset);
		if(seriesType == 14) {
			wRenderer.setPanEnabled(true, false);
			wRenderer.setXAxisMin(0.0);
			wRenderer.setXAxisMax(20);
			wRenderer.setXLabels(0);
			wRenderer.setAxesColor(backgroundColor);
			wRenderer.setXLabelsColor(backgroundColor);
			wRenderer.setLabelsTextSize(gapSize);
			// label the first entry and every fifth one after it
			int tmpXLabels1 = 0;
			for (String wIndex : wLabels) {
				// Labels go at indices 0, 4, 9, 14, 19 and so on, because (i + 1) % 5 == 0 picks
				// every fifth entry counted from 1. Each label sits at x equal to its index, so a
				// 0–20 window shows up to five of them.
				boolean zeroOffset = (tmpXLabels1 == 0 || ((tmpXLabels1 + 1) % 5 == 0));
				if (zeroOffset) {
					double xVal = (tmpXLabels1) * 1.0 ;
					wRenderer.addXTextLabel(xVal, wIndex);
					tmpXLabels1++;
				} else {
					tmpXLabels1++;
				}
			}

		} else{
			wRenderer.setPanEnabled(false, false);
			wRenderer.setXAxisMin(0.0);
			wRenderer.setXAxisMax(graphWidth);
			wRenderer.setLabelsTextSize(0);
			wRenderer.setXLabelsColor(Color.argb(0, 0, 0, 0));
			wRenderer.setAxesColor(Color.argb(0, 0, 0, 0));
			wRenderer.setXLabels(0);
		}
		wRenderer.setYAxisMin(wGoal);

		// Pan limits use graphWidth even for type 14, whose visible window is 0–20.
		wRenderer.setPanLimits(new double[]{0, this.graphWidth, wGoal, wMax});
		wRenderer.setZoomEnabled(false, false);
	}

	public void setGapSize(float wEx){
		this.gapSize = wEx;
	}

	/**
	 * Uses a fixed X window of 76–90 with horizontal panning. A label is added at index i only
	 * where that entry's success flag is set, and a non-null array must not contain null entries
	 * because success is read directly.
	 */
	public void configureLabelRenderer(SeriesRenderer wRenderer, StatusModel[] wLabels, double wGoal, double wMax)
	{
		this.labelOffset = 1;

		float legendTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, ClingCommonUtil.getAppContext().getResources().getDisplayMetrics());

		wRenderer.setMargins(new int[]{this.paddingTop,this.paddingLeft,  this.paddingBottom, this.paddingRight});

		wRenderer.setBackgroundColor(0);
		wRenderer.setMarginsColor(Color.argb(0, 255, 255, 255) );
		wRenderer.setApplyBackgroundColor(true);
		wRenderer.setAxisTitleTextSize(32.0f);
		wRenderer.setLabelsTextSize(legendTextSize);
		float titleTextSize =32;


		wRenderer.setChartTitleTextSize(titleTextSize);

		wRenderer.setXAxisMin(76.0);
		wRenderer.setXAxisMax(90.0);

		wRenderer.setYAxisMin(wGoal);
		wRenderer.setShowCustomTextGrid(true);
		wRenderer.setYAxisMax(wMax);
		wRenderer.setYLabels(2);
		wRenderer.setGridColor(Color.GRAY);

		wRenderer.setShowAxes(true);
		wRenderer.setShowGrid(true);
		wRenderer.setShowLegend(false);

		wRenderer.setLabelsColor(0xFF00FF00);
		wRenderer.setXLabelsAlign(Paint.Align.CENTER);
		wRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		wRenderer.setZoomButtonsVisible(false);
		wRenderer.setBarSpacing(labelOffset);
		wRenderer.setPanEnabled(true, false);

		wRenderer.setPanLimits(new double[] { 0, this.graphWidth,  wGoal,  wMax });
		wRenderer.setZoomEnabled(false, false);

		wRenderer.setXLabels(0);
		wRenderer.setShowLabels(showLabels);
		wRenderer.setXLabelsPadding(10.0f);
		wRenderer.setAntialiasing(true);

		if (wLabels != null)
		{
			for (int i = 0; i < wLabels.length; i++)
			{
				StatusModel label = wLabels[i];
				if (label.success)
					wRenderer.addXTextLabel(i, label.message );
			}

		}

	}

	/**
	 * Replaces the stored collection with three score bands built from daily records in the given
	 * range.
	 */
	public SeriesCollection createRecordSeries(long startTimeSeconds, long endTimeSeconds)
	{

		series = new SeriesCollection();
		fillRecordSeries(series, startTimeSeconds, endTimeSeconds);
		return series;
	}

	/**
	 * Overwrites the three bar colour fields. Slots 0, 1 and 2 match the low, middle and high
	 * score series from fillRecordSeries.
	 */
	public SeriesRenderer buildDefaultRenderer(StatusModel[] wLabelList, double wGoal, double wMax)
	{

		this.barColorA = ClingCommonUtil.getAppContext().getResources().getColor(R.color.hint_green);
		this.barColorB = ClingCommonUtil.getAppContext().getResources().getColor(R.color.red_sleep_awake);
		this.barColorC = ClingCommonUtil.getAppContext().getResources().getColor(R.color.red_sleep_awake_border);
		this.renderer = new SeriesRenderer();

		SeriesStyle localSeriesStyle1a = new SeriesStyle();
		localSeriesStyle1a.setColor(this.barColorA);
		this.renderer.addSeriesRenderer(0, localSeriesStyle1a);

		SeriesStyle localSeriesStyle1b = new SeriesStyle();
		localSeriesStyle1b.setColor(this.barColorB);
		this.renderer.addSeriesRenderer(1, localSeriesStyle1b);

		SeriesStyle localSeriesStyle1c = new SeriesStyle();
		localSeriesStyle1c.setColor(this.barColorC);
		this.renderer.addSeriesRenderer(2, localSeriesStyle1c);

		this.renderer.setXLabelsColor(Color.BLACK);
		this.renderer.setYLabelsColor(0,Color.BLACK);
		
		configureLabelRenderer(this.renderer, wLabelList, wGoal, wMax);
		return this.renderer;
	}

	/**
	 * Example: a 1000 ms duration gives 1000 / 20 = 50 frames and a step of 0.02, ticking every 20
	 * ms. The timer is handed to the task so FrameUpdate can cancel it once the phase reaches 1.
	 */
	public void startAnimation(Activity wAct, View wView, double[] wData, double[] wGoalData, long wDuration)
	{
		long timerDelay = 20;
		int numFrames = (int)(wDuration / timerDelay);

		float step = (float)((double)1.0F / (double)numFrames);
		Timer timer = new Timer();

		long delay = 100;
		// Rebuilds the stored collection at phase 0 from the stored values, so every point sits at
		// minValue before the first frame is drawn.
		this.updateSeries(this.series, this.values, wGoalData,  0f, this.seriesType, displayMode);

		if (firstRun)
		{
			firstRun = false;
			delay = 300;

		}

		// The counter restarts at 0 so the phase restarts; FrameUpdate both reads and increments
		// it.
		this.animationFrame = 0;
		timer.schedule(new AnimationTask(this, wAct, step, timer,  wView, wData, wGoalData), delay, timerDelay);

	}

	/**
	 * Clamps the phase to at most 1 and scales every data and goal value with scaleValue. The
	 * unscaled data is passed as the level source, so type 2's per-level slot choice stays fixed
	 * while the heights grow.
	 */
	public void updateSeries(SeriesCollection seriesCollection, double[] data, double[] wGoalArray, float wAnimationValue, int wSeriesType, int wDisplaymode)
	{
		double phase = 0.0f;
		if (wAnimationValue >= 1.0f)
		{
			phase = 1.0f;
		} else
		{
			phase = wAnimationValue;
		}
		double[] newData = null;
		double[] newGoal = null;
		if ((data != null) && (data.length > 0))
		{
			newData = new double[data.length];
			for (int i = 0; i < data.length; i++)
			{
				newData[i] = scaleValue(data[i], phase);
			}
		}
		if ((wGoalArray != null) && (wGoalArray.length > 0))
		{
			newGoal = new double[wGoalArray.length];
			for (int i = 0; i < wGoalArray.length; i++)
			{
				newGoal[i] = scaleValue(wGoalArray[i], phase);
			}
		}
		fillSeries(seriesCollection, newData, newGoal, data, wSeriesType, wDisplaymode);
	}

	/**
	 * wData supplies the heights, goalArray an optional goal line in slot 2, and wGoalData the
	 * level source used only for type 2 in modes 0 and 4. wData must be non-null, because its
	 * length is read without a check.
	 */
	public void fillSeries(SeriesCollection seriesCollection, double[] wData, double[] goalArray, double[] wGoalData, int wSeriesType, int wDisplayMode)
	{

		if (seriesCollection == null) return;
		if (seriesCollection.getSeriesCount() > 0)
		{
			// Removing from the highest index down keeps the remaining indices valid during the
			// loop.
			for (int i = seriesCollection.getSeriesCount() - 1; i >= 0; i--)
			{
				Series oldSeries = seriesCollection.getSeriesAt(i);
				if (oldSeries != null)
					oldSeries.clear();
				seriesCollection.removeSeries(oldSeries);
			}
		}
		int count = wData.length;

		Series graphSeries = new Series("Good series ");
		Series barSeries = new Series("Bad series ");
		double tmpMax = ClingCommonUtil.maxOfArray(wData);
		// Bars are split at half the maximum. With a maximum of 100, a value of 60 goes to slot 1
		// and 50 goes to slot 0, because the test is strictly greater.
		double impliedPercentGoal = tmpMax;

		if (wSeriesType != 2 || (wDisplayMode != 0 && wDisplayMode !=4))
		{
			if (wSeriesType == 0 || wSeriesType == 1 || seriesType == 6 || seriesType == 9)
			{
				for (int i = 0; i < count; ++i) {
					// Line points are raised by 0.002, and points below minValue are lifted to
					// minValue + 0.002. For example, with minValue 0, a value of -3 becomes 0.002.
					double thisPoint = wData[i] + 0.002;
					if (thisPoint < minValue)
						thisPoint = minValue + 0.002;
					graphSeries.add(i, thisPoint);
				}
				seriesCollection.addSeries(0, graphSeries);
			}
			else {
				for (int i = 0; i < count; ++i) {

					if (wData[i] > (impliedPercentGoal / 2.0)) {
						barSeries.add(i, 0.0);
						graphSeries.add(i, wData[i]);

					} else {
						barSeries.add(i, wData[i]);
						graphSeries.add(i, 0.0);
					}
				}
				seriesCollection.addSeries(0, barSeries);
				seriesCollection.addSeries(1, graphSeries);
			}
		}
		else
		{
			Series requiredSeries = new Series("Default series ");
			requiredSeries.clear();

			// each point goes to the series matching its level value
			for (int i = 0; i < count; ++i) {
				// Levels of 3 or more go to slot 2, [2, 3) to slot 1 and [1, 2) to slot 0; for
				// example, 2.5 goes to slot 1. Below 1, that index gets no point in any of the
				// three series.
				double yval = wGoalData[i];
				if (yval >= 3.0) {
					requiredSeries.add(i, 0.0);
					barSeries.add(i, 0.0);
					graphSeries.add(i, wData[i]);
				} else if (yval >= 2.0) {
					requiredSeries.add(i, 0.0);
					barSeries.add(i, wData[i]);
					graphSeries.add(i, 0.0);
				} else if (yval >= 1.0) {
					requiredSeries.add(i, wData[i]);
					barSeries.add(i, 0.0);
					graphSeries.add(i, 0.0);
				}
			}

			seriesCollection.addSeries(0, requiredSeries);
			seriesCollection.addSeries(1, barSeries);
			seriesCollection.addSeries(2, graphSeries);
		}

		// goal line
		if ((goalArray != null) && (goalArray.length > 0) && (wSeriesType != 2 || (wDisplayMode != 0 && wDisplayMode != 4)))
		{
			Series goalSeries = new Series("goal series");
			for (int i = 0; i < goalArray.length; ++i)
				goalSeries.add(i, goalArray[i]);

			seriesCollection.addSeries(2, goalSeries);
		}

	}

	/**
	 * Clears the collection, loads one record per day, stores each day's index in values so
	 * getValue returns it, and splits the indices into three score bands. If no records are
	 * loaded, it returns early, leaving the collection empty.
	 */
	public void fillRecordSeries(SeriesCollection sc, long startSeconds, long endSeconds)
	{
		ArrayList listvalues = null;
		if (sc == null) return;
		if (sc.getSeriesCount() > 0)
		{
			for (int i = sc.getSeriesCount() - 1; i >= 0; i--)
			{
				Series oldSeries = sc.getSeriesAt(i);
				if (oldSeries != null)
					oldSeries.clear();
				sc.removeSeries(oldSeries);
			}
		}

		Series good = new Series("Entry series ");
		Series bad = new Series("Basic series ");
		Series othergood = new Series("Active series ");


		ArrayList lst = loadRecords(startSeconds, endSeconds);

		listvalues = new ArrayList();
		if (lst != null)
		{
			for (Object item : lst)
			{
				if (item == null) continue;
				TimeLevelIndex timeLevelIndex = (TimeLevelIndex)item;

				listvalues.add(timeLevelIndex.index);
			}
		}
		if (listvalues.size() <= 0) return;
		LogUtil.logInfo(tag, "listvalues.size() is " + listvalues.size());

		values = new double[listvalues.size()];
		for (int i = 0; i < listvalues.size(); i++)
		{
			// Each index is converted to double through its string form.
			values[i] = Double.parseDouble(listvalues.get(i).toString());
		}

		// Example: 59 goes to slot 0, both 60 and 79 go to slot 1, and 80 goes to slot 2.
		final int lowThreshold = 60;
		final int highThreshold = 80;

		for (int i = 0; i < values.length; ++i)
		{
			double thisPoint = values[i];
			if (thisPoint < lowThreshold)
			{
				good.add(i, thisPoint);
				bad.add(i, 0);
				othergood.add(i, 0);
			} else if (thisPoint < highThreshold)
			{
				good.add(i, 0);
				othergood.add(i, 0);
				bad.add(i, values[i]);
			} else
			{
				othergood.add(i, thisPoint);
				good.add(i, 0);
				bad.add(i, 0);
			}
		}
		sc.addSeries(0, good);
		sc.addSeries(1, bad);
		sc.addSeries(2, othergood);

	}


}
