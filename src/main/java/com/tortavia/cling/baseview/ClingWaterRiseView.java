/*
 * Draws a circular gauge: a filled oval in the background colour, then a filled segment in the
 * foreground colour whose height grows with a percent value. The setters only store values. onDraw
 * turns the percent into a start angle through calculateAngle, then picks a sweep centred on the
 * bottom of the circle.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tortavia.cling.R;

import app.util.LogUtil;

public class ClingWaterRiseView extends View {
	private static final String TAG = ClingWaterRiseView.class.getSimpleName();
	private int backgroundColor = getResources().getColor(R.color.tortavia_color_white);
	private int foregroundColor;
	/**
	 * -1 means no level is set, so onDraw skips the angle step and keeps whatever startAngle and
	 * sweepAngle already hold (0 at first).
	 */
	private int percent = -1;
	Paint paint;
	private int startAngle = 0;
	private int sweepAngle = 0;

	public ClingWaterRiseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClingWaterRiseView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Returns the Canvas start angle, measured clockwise from the right, of the water line for a
	 * level of 0 to 100; e.g. percent 25 gives acos(0.5)=60°, so 90-60=30, and percent 75 gives
	 * 270+60=330.
	 */
	private int calculateAngle(int percent) {
		int angle = 0;
		if (percent <= 50) {
			float fpercent = (50 - percent) * 1.0f / 50;
			LogUtil.logInfo(TAG, "fpercent is " + fpercent);
			LogUtil.logInfo(TAG,
					"Math.acos(fpercent) is " + Math.acos(fpercent));
			angle = 90 - (int) (Math.acos(fpercent) * 180.0 / Math.PI);
			LogUtil.logInfo(TAG, "angle is " + angle);
		} else {
			float fpercent = (percent - 50) * 1.0f / 50;
			LogUtil.logInfo(TAG, "fpercent is " + fpercent);
			LogUtil.logInfo(TAG,
					"Math.acos(fpercent) is " + Math.acos(fpercent));
			angle = 270 + (int) (Math.acos(fpercent) * 180.0 / Math.PI);
			LogUtil.logInfo(TAG, "angle is " + angle);
		}
		return angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		final RectF oval = new RectF(0, 0, width, height);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		canvas.drawOval(oval, paint);

		paint.setColor(foregroundColor);
		paint.setStrokeJoin(Paint.Join.ROUND); // set the join to round
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3);
		if (paint == null) {
			LogUtil.logInfo(TAG, "paint == null");
		}

		if (percent != -1) {
			startAngle = calculateAngle(percent);
			if (percent <= 50) {
				// The sweep mirrors the start about 90°, the bottom: start 30 gives 120, an arc
				// from 30° to 150°; percent 0 gives start 90 and sweep 0.
				sweepAngle = (90 - startAngle) * 2;
			} else {
				// The arc wraps past 360: start 330 gives 240, spanning 330° to 570°, again
				// centred on 90°; percent 100 gives a full 360.
				sweepAngle = 180 + (360 - startAngle) * 2;
			}

		}

	
		// The 2% inset keeps the segment inside the background oval; a new Paint fills by default,
		// so this draws a filled chord segment rather than a line.
		canvas.drawArc(new RectF(width * 0.02f, height * 0.02f, width - width
				* 0.02f, height - height * 0.02f), startAngle, sweepAngle,
				false, paint);
	}

	/**
	 * Only stores the colour for onDraw and does not call super, so the View's own background
	 * drawable is left unchanged.
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setForegroundColor(int color) {
		foregroundColor = color;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
