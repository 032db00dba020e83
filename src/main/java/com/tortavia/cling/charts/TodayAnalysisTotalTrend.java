/*
 * Builds a panel comparing yesterday with today by adding child views to a RelativeLayout in the
 * hosting Activity; the view draws nothing itself. The constructor stores the context as that
 * Activity and then calls buildTrendViews. That method reads five daily totals for both days from
 * the DatabaseHelper singleton: active time, calories, steps, sleep and distance. Each total
 * becomes one row holding an icon, a label, today's value, and a green or red bar with a triangle
 * and the absolute difference. Every position is an absolute margin, worked out with dpToPx and
 * measured from the full display width rather than from the container's own width.
 */
package com.tortavia.cling.charts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.DateUtils;
import app.util.DisplayUtils;

import cling.db.DatabaseHelper;

public class TodayAnalysisTotalTrend extends View {
	
	/**
	 * Set in the constructor before buildTrendViews runs, because that method looks up its target
	 * container through this Activity and would otherwise dereference null.
	 */
	Activity activity;
	
	/**
	 * Converts density-independent pixels to device pixels by multiplying by the display density
	 * and rounding half up through truncation. For example, with density 2.75, 30dp gives 82.5 +
	 * 0.5 = 83.0, which truncates to 83px. With density 1.5, 44dp gives 66 + 0.5 = 66.5, which
	 * truncates to 66px.
	 */
	public int dpToPx(Context context, float dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    // Adds one row per metric to the layout, comparing today's total with yesterday's
	public void buildTrendViews()
    {
    	// The right-hand columns are placed by subtracting fixed dp offsets from this full screen
    	// width. For that reason the columns line up with the container's right edge only when the
    	// container is as wide as the display.
    	DisplayMetrics dm = DisplayUtils.getDisplayMetrics();
    	int m_tregledgerWidth = dm.widthPixels;
    	
    	// Current time in whole epoch seconds, the unit the day-boundary helper and the database
    	// range queries work in.
    	long cur_time = System.currentTimeMillis()/1000;
    	
    	DatabaseHelper db = DatabaseHelper.getInstance();
    	long todayZeroTime = DateUtils.getDayBeginSeconds(cur_time);
    	// Both day windows use fixed 86400-second offsets from today's start. Yesterday runs from
    	// here to todayZeroTime, and today runs from todayZeroTime to tomorrowZeroTime, so each
    	// window is exactly 24 hours long.
    	long yesterdayZeroTime = todayZeroTime - 86400L;
    	
    	// The active minutes come as seconds (times 60), the unit the h:mm formatting below
    	// divides by. The sleep values are formatted the same way.
    	int yesterday_duration = (int) db.getActiveSeconds(yesterdayZeroTime, todayZeroTime);
    	long tomorrowZeroTime = 86400L + todayZeroTime;
    	// The long result is narrowed to int so that it matches the int arithmetic of the h:mm
    	// formatting further down.
    	int today_duration = (int) db.getActiveSeconds(todayZeroTime, tomorrowZeroTime);
    	
    	// Each metric is queried twice with the same two windows, so every pair below compares
    	// equal-length spans.
    	int yesterday_steps = db.getTotalSteps(yesterdayZeroTime, todayZeroTime);
    	int today_steps = db.getTotalSteps(todayZeroTime, tomorrowZeroTime);
    	
    	int yesterday_cals = db.sumCalories(yesterdayZeroTime, todayZeroTime);
    	int today_cals = db.sumCalories(todayZeroTime, tomorrowZeroTime);
    	
    	int yesterday_distance = db.getDistanceSum(yesterdayZeroTime, todayZeroTime);
    	int today_distance = db.getDistanceSum(todayZeroTime, tomorrowZeroTime);
    	
    	int yesterday_sleep = db.sumSleepSeconds(yesterdayZeroTime, todayZeroTime);
    	int today_sleep = db.sumSleepSeconds(todayZeroTime, tomorrowZeroTime);
    	
    	// The container must already be in the Activity's view hierarchy when this view is
    	// constructed. If findViewById finds nothing, the first addView call throws a
    	// NullPointerException. Each call adds a full new set of children and never removes the
    	// ones added before.
    	RelativeLayout mylayout = (RelativeLayout)activity.findViewById(R.id.today_total_trend);
    	
    	RelativeLayout.LayoutParams cur_params;
    	
    	// Header row: full-width centred title, 44dp tall. Text sizes passed to setTextSize here
    	// are in scaled pixels, the Android default unit.
    	RelativeLayout.LayoutParams tregledgerlp = new RelativeLayout.LayoutParams(m_tregledgerWidth, dpToPx(getContext(), 44));
    	TextView tv = new TextView(getContext());
    	tv.setText(getContext().getString(R.string.string_trend));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER);
    	mylayout.addView(tv, tregledgerlp);
    	
    	// A 1dp grey divider sits directly under the 44dp header. It is inset 10dp on the left,
    	// and because its width is the screen width minus 20dp it is also inset 10dp on the right.
    	RelativeLayout.LayoutParams tregledgerlpline = new RelativeLayout.LayoutParams(m_tregledgerWidth - dpToPx(getContext(), 20), dpToPx(getContext(), 1));
    	tregledgerlpline.leftMargin = dpToPx(getContext(), 10);
    	tregledgerlpline.topMargin = dpToPx(getContext(), 44);
    	ImageView iv = new ImageView(getContext());
    	iv.setBackgroundColor(Color.argb(255, 204, 204, 204));
    	mylayout.addView(iv, tregledgerlpline);
    	
    	//duration trend
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 30), dpToPx(getContext(), 30));
    	// Each row's icon is 30x30dp at 20dp from the left, and its label column starts at 60dp,
    	// leaving 10dp between them.
    	cur_params.leftMargin = dpToPx(getContext(), 20);
    	cur_params.topMargin = dpToPx(getContext(), 60);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(R.drawable.totaltime);
    	mylayout.addView(iv, cur_params);
    	
    	// Row tops are kept in dp and converted at each use. The rows sit at 60, 110, 160, 210 and
    	// 260dp, so each 30dp row is followed by a 20dp gap.
    	int cur_item_top = 60;
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 60);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	tv.setText(getContext().getString(R.string.string_duration));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	// Today's value takes a 100dp column ending 120dp from the screen's right edge. Its text
    	// is right-aligned so the figure sits just left of the 80dp trend bar that starts at width
    	// minus 100dp.
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 220);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// Splits seconds into whole hours and leftover whole minutes, dropping any remaining
    	// seconds. For example, 5430 seconds gives floor(1.508) = 1 hour, then (5430 - 3600) / 60
    	// = 30 minutes, which displays as 1:30.
    	int duration_hour = (int)(Math.floor(today_duration/3600.0));
    	int duration_min = (today_duration - duration_hour*3600)/60;
    	// The h:mm figure is followed by a parenthesised suffix made of the today and any_day
    	// string resources joined by a colon.
    	tv.setText(String.format("%d:%02d (", duration_hour, duration_min) + getContext().getString(R.string.today) + ":" + getContext().getString(R.string.any_day) + ")");
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 30));
    	// The trend bar runs from 100dp to 20dp before the right screen edge. It is green when
    	// today is at least yesterday and red otherwise, so equal totals show green with a
    	// difference of zero.
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 100);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	// The same comparison chooses the triangle drawable below. Both must stay in step so the
    	// bar colour and the arrow direction agree.
    	if(today_duration >= yesterday_duration)
    		iv.setBackgroundColor(Color.argb(255, 158, 211, 66));
    	else
    		iv.setBackgroundColor(Color.argb(255, 226, 67, 55));
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 10), dpToPx(getContext(), 10));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 90);
    	// The 10dp triangle sits 10dp below the row top, centring it vertically in the 30dp row
    	// (10 + 10 + 10). Its left edge is 10dp inside the bar.
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top+10);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(today_duration >= yesterday_duration ? R.drawable.tri_up_green : R.drawable.tri_down_red);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 55), dpToPx(getContext(), 30));
    	// The white difference text spans from 85dp to 30dp before the right edge and is
    	// right-aligned over the coloured bar. It starts 5dp before the triangle's right edge, so
    	// the two can meet only when the text fills its column.
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 85);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// The difference is the absolute gap, so the direction comes only from the colour and the
    	// triangle. For example, today 3000s against yesterday 4500s gives 1500s, which displays
    	// as 0:25 on a red bar with a down triangle.
    	duration_hour = (int)(Math.floor(Math.abs(today_duration-yesterday_duration)/3600.0));
    	duration_min = (Math.abs(today_duration-yesterday_duration) - duration_hour*3600)/60;
    	tv.setText(String.format("%d:%02d ", duration_hour, duration_min));
    	tv.setTextColor(Color.WHITE);
    	tv.setTextSize(13);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	//calories trend
    	cur_item_top = 110;
    	// The calories row repeats the duration row's layout, moved down to 110dp.
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 30), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 20);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(R.drawable.trend_calories);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 60);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	tv.setText(getContext().getString(R.string.calorie_burned));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 220);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// Calories, steps and their differences are shown as plain integers with no unit.
    	tv.setText(String.format("%d", today_cals));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 100);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	// Same at-least-yesterday rule as the other rows: a tie counts as green and upward.
    	if(today_cals >= yesterday_cals)
    		iv.setBackgroundColor(Color.argb(255, 158, 211, 66));
    	else
    		iv.setBackgroundColor(Color.argb(255, 226, 67, 55));
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 10), dpToPx(getContext(), 10));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 90);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top + 10);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(today_cals >= yesterday_cals ? R.drawable.tri_up_green : R.drawable.tri_down_red);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 55), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 85);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// Math.abs of the int difference gives the magnitude alone; the bar and the triangle carry
    	// the sign.
    	tv.setText(String.format("%d", Math.abs(today_cals - yesterday_cals)));
    	tv.setTextColor(Color.WHITE);
    	tv.setTextSize(13);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	
    	
    	//steps trend
    	cur_item_top = 160;
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 30), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 20);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(R.drawable.trend_steps);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 60);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	tv.setText(getContext().getString(R.string.steps));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 220);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// Steps row at 160dp, formatted the same way as the calories row.
    	tv.setText(String.format("%d", today_steps));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 100);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	if(today_steps >= yesterday_steps)
    		iv.setBackgroundColor(Color.argb(255, 158, 211, 66));
    	else
    		iv.setBackgroundColor(Color.argb(255, 226, 67, 55));
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 10), dpToPx(getContext(), 10));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 90);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top + 10);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(today_steps >= yesterday_steps ? R.drawable.tri_up_green : R.drawable.tri_down_red);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 55), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 85);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// Absolute step gap. For example, 8200 today against 9000 yesterday shows 800 on a red
    	// bar.
    	tv.setText(String.format("%d", Math.abs(today_steps - yesterday_steps)));
    	tv.setTextColor(Color.WHITE);
    	tv.setTextSize(13);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	
    	//sleep trend
    	cur_item_top = 210;
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 30), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 20);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(R.drawable.trend_sleep);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 60);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	tv.setText(getContext().getString(R.string.slept));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 220);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// Sleep seconds use the same hour and minute split and the same today/any_day suffix as
    	// the duration row, so any seconds left over after the minutes are dropped.
    	duration_hour = (int)(Math.floor(today_sleep/3600.0));
    	duration_min = (today_sleep - duration_hour*3600)/60;
    	tv.setText(String.format("%d:%02d (", duration_hour, duration_min) + getContext().getString(R.string.today) + ":" + getContext().getString(R.string.any_day) + ")");
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 100);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	if(today_sleep >= yesterday_sleep)
    		iv.setBackgroundColor(Color.argb(255, 158, 211, 66));
    	else
    		iv.setBackgroundColor(Color.argb(255, 226, 67, 55));
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 10), dpToPx(getContext(), 10));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 90);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top + 10);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(today_sleep >= yesterday_sleep ? R.drawable.tri_up_green : R.drawable.tri_down_red);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 55), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 85);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// Absolute sleep gap in h:mm. For example, 27000s today against 25200s yesterday gives
    	// 1800s, shown as 0:30 on a green bar with an up triangle.
    	duration_hour = (int)(Math.floor(Math.abs(today_sleep-yesterday_sleep)/3600.0));
    	duration_min = (Math.abs(today_sleep-yesterday_sleep) - duration_hour*3600)/60;
    	tv.setText(String.format("%d:%02d ", duration_hour, duration_min));
    	tv.setTextColor(Color.WHITE);
    	tv.setTextSize(13);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	
    	//distance trend
    	cur_item_top = 260;
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 30), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 20);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(R.drawable.trend_distance);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = dpToPx(getContext(), 60);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	tv.setText(getContext().getString(R.string.string_distance));
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 220);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// The distance sum is divided by 1000 as a float and shown to one decimal place, followed
    	// by the units_km string. For example, 2360 gives 2.36, which displays as 2.4.
    	// String.format uses the default locale, so the decimal separator follows the device's
    	// locale.
    	tv.setText(String.format("%.1f (", today_distance*1.0f/1000) + getContext().getString(R.string.units_km) + ")");
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(15);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 100);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	iv = new ImageView(getContext());
    	if(today_distance >= yesterday_distance)
    		iv.setBackgroundColor(Color.argb(255, 158, 211, 66));
    	else
    		iv.setBackgroundColor(Color.argb(255, 226, 67, 55));
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 10), dpToPx(getContext(), 10));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 90);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top+10);
    	iv = new ImageView(getContext());
    	iv.setBackgroundResource(today_distance >= yesterday_distance ? R.drawable.tri_up_green : R.drawable.tri_down_red);
    	mylayout.addView(iv, cur_params);
    	
    	cur_params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 55), dpToPx(getContext(), 30));
    	cur_params.leftMargin = m_tregledgerWidth - dpToPx(getContext(), 85);
    	cur_params.topMargin = dpToPx(getContext(), cur_item_top);
    	tv = new TextView(getContext());
    	// The absolute distance gap is scaled by the same factor of 1000 and shown to one decimal
    	// place without the unit. For example, a gap of 450 shows as 0.5.
    	tv.setText(String.format("%.1f", Math.abs(today_distance - yesterday_distance)*1.0f/1000));
    	tv.setTextColor(Color.WHITE);
    	tv.setTextSize(13);
    	tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    	mylayout.addView(tv, cur_params);
    } 
    
    /**
     * Standard inflation constructor. The whole panel is built here once, at construction, and is
     * not refreshed when the data later changes.
     */
    public TodayAnalysisTotalTrend(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    	// The context must be an Activity, or this cast throws a ClassCastException. The cast has
    	// to happen before buildTrendViews, which needs the Activity to find its container.
    	activity = (Activity)context;
	
    	// Called from the constructor, so the views are added while the surrounding layout is
    	// still being inflated. The container must therefore already be attached to the Activity
    	// by this point.
    	buildTrendViews();
    }
}
