/*
 * Collects the static helpers of a fitness and health app: number, distance, duration and pace
 * formatting into plain strings or styled spans, lookups from type, level and trail codes to
 * resource ids, sign-up input checks, and chart series built from stored minute and daily records.
 * Most formatters end in formatSpannableString, which passes through formatSpannableWithBuilder to
 * applySpanHighlights, where every label from stringIds found in the text is resized and
 * optionally coloured. Chart builders read the database through queryDailyData or queryDbList and
 * reduce each bucket of samples through getMinuteValue. Shared state lives elsewhere: the app
 * context and database in DisplayUtils, goals and profile in DeviceState, and a hold count in
 * ImageCache that requestGpsLocation and requestLocationUpdate must keep balanced.
 * DisplayUtils.appContext has to be set before any method that resolves a resource is called.
 */
package app.util2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.GsonBuilder;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.GroupStatisticsHistogramView;
import com.tortavia.cling.map.ClingLocationService;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.imagepreview.ImagePreview;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import cling.db.DatabaseHelper;
import app.gps.db.TrailRecordDao;
import app.health.model.BpDataModel;
import app.health.model.SpO2Point;
import app.json.JsonUtil;
import app.model.Article;
import app.model2.DayGoals;
import app.model2.HealthRecord;
import app.model2.MemberProfile;
import app.model2.SportRecord;
import app.model2.SportSummary;
import app.util.DisplayUtils;
import app.util.DateUtils;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.LogUtil;

/**
 * Abstract and never instantiated here; every member is static. Extending DisplayUtils gives the
 * bodies unqualified access to that class's static members, though most calls here still name
 * DisplayUtils explicitly.
 */
public abstract class ClingCommonUtil extends DisplayUtils {
	
	/**
	 * Passed to LogUtil on every log line in this class; the static block enables output for it
	 * when the class first loads.
	 */
	private static String TAG = "ClingCommonUtil";
	/**
	 * Label ids scanned by applySpanHighlights: each one found in a text receives the size and
	 * colour span. The suffixes appended by formatDistanceWithUnit, formatCaloriesInfo,
	 * formatCountKg, formatCountLabel, formatCountWithUnit, formatHours, formatBmiValue and
	 * formatValueByType type 22 all come from this table, which is why those outputs get styled.
	 */
	private static final int[] stringIds;
	/**
	 * Its single id is the suffix formatOneDecimalUnit appends, so that suffix is styled even when
	 * applySpanHighlights is given a range.
	 */
	private static final int[] extraStringIds;
	/**
	 * Read by getTrailTypeNameId for codes 0–21, and its length bounds the 0–21 branch of
	 * getCodeCircleIconId and getCodeTitleId.
	 */
	private static int[] errorStringIds;
	/**
	 * Read only by the final branch of getIconForDeviceCode, after every explicit code has been
	 * tested.
	 */
	private static int[] iconIds;
	/**
	 * Read only through getErrorIconByIndex.
	 */
	private static int[] errorIconIds;

	static {
		// Runs once per process, when the class is first touched, before any lookup table is used.
		LogUtil.enableTag(TAG);
		// iconIds, errorIconIds and errorStringIds each hold 22 entries and are indexed by codes
		// 0–21. The lookups check against their lengths, so a new code in that range needs a
		// matching table entry.
		stringIds = new int[]{2131824141, 2131824144, 2131824155, 2131824166, 2131824167, 2131824150, 2131824161, 2131824165,
				2131824162, 2131824181, 2131824179, 2131824180, 2131824159, 2131824160, 2131824173, 2131824182,
				2131824184, 2131824154, 2131824155, 2131824147, 2131823907, 2131826007, 2131824196, 2131824140,
				2131824185};
		// Keep this id equal to the suffix in formatOneDecimalUnit; applySpanHighlights styles it
		// without a range check.
		extraStringIds = new int[]{2131824143};
		// Entries 0–17 equal getStringByCode's cases 0–17, so the two lookups agree for those
		// codes; 18–21 exist only here.
		errorStringIds = new int[]{2131822283, 2131822296, 2131822295, 2131822297, 2131822273, 2131822321, 2131822285, 2131822284,
				2131822282, 2131822325, 2131822323, 2131822294, 2131822322, 2131822324, 2131822271, 2131822260,
				2131822272, 2131822334, 2131822336, 2131822338, 2131822335, 2131822337};
		// Entries 0–17 equal getIconByCode's cases 0–17; indexes 18–21 are reachable only through
		// getIconForDeviceCode.
		iconIds = new int[]{2131231465, 2131231513, 2131231549, 2131231512, 2131231456, 2131231516, 2131231484, 2131231466,
				2131231444, 2131231443, 2131231518, 2131231493, 2131231517, 2131231523, 2131231455, 2131231494,
				2131231550, 2131231515, 2131231520, 2131231522, 2131231519, 2131231521};
		// Entry 3 is also the fallback getErrorIconByIndex returns, so an out-of-range index looks
		// the same as index 3.
		errorIconIds = new int[]{2131231428, 2131231434, 2131231554, 2131231433, 2131231426, 2131231435, 2131231429, 2131231431,
				2131231427, 2131231551, 2131231437, 2131231432, 2131231436, 2131231442, 2131231424, 2131231420,
				2131231425, 2131231428, 2131231438, 2131231441, 2131231439, 2131231440};
	}

	/**
	 * True for 11000, 11006–11012 and 11014–11017. 11001–11005 and 11013 are excluded.
	 */
	public static boolean isCode11000Set(int code) {
        boolean bRet = false;
         
        // Same shape as isCode10000Set and isCode9000Group2 in their families; isCode11000Group
        // accepts only the four codes 11000, 11014, 11015 and 11017.
        switch(code) {
        case 11000:
        	bRet = true;
   		    break;
        case 11006:
        	bRet = true;
   		    break;
        case 11007:
        	bRet = true;
   		    break; 
        case 11008:
        	bRet = true;
   		    break;
        case 11009:
        	bRet = true;
   		    break;     
        case 11010:
        	bRet = true;
   		    break;
        case 11011:
        	bRet = true;
   		    break;
        case 11012:
        	bRet = true;
   		    break;     
        case 11014:
        	bRet = true;
   		    break;
        case 11015:
        	bRet = true;
   		    break;
        case 11016:
        	bRet = true;
   		    break;      
        case 11017:
        	bRet = true;
   		    break;
        default:
   		break;
        }
         
        return bRet;
	}

	/**
	 * Reads the unit bit from the profile on every call, so a changed setting shows on the next
	 * format. No extra unit text is inserted between the number and the label.
	 */
	public static String formatDistance(double distance) {
		String str = "";
		boolean isMetricUnit = isMetricUnit();
		// Goes through the same precision rules as formatDistanceWithUnit: two, one or zero
		// decimals depending on the size of the value after any conversion.
		str = formatDistanceWithUnit(distance, null, isMetricUnit);
		return str;
	}

	/**
	 * formatCountKg truncates and groups the value and appends a stringIds label;
	 * formatSpannableString then gives that label a size of 9 and the caller's colour.
	 */
	public static SpannableStringBuilder formatSpannableCalories(double calories, int floatColor) {
		return formatSpannableString(formatCountKg(calories), 9, floatColor);
	}

	/**
	 * Levels 1–3 have their own string; every other level, 0 and negatives included, gets the
	 * fourth. getDistanceLevelShortStringId splits the same way with a different set of ids.
	 */
	public static int getDistanceLevelStringId(int level) {
		switch (level) {
			case 1:
				return 2131825384;
			case 2:
				return 2131825386;
			case 3:
				return 2131825389;
			default: {
				return 2131825391;
			}
		}
	}

	/**
	 * Inclusive on both ends, so 11013 and 11016 are outside; isCode11001to11016 adds both, and
	 * isRecognizedCode uses this narrower set.
	 */
	public static boolean isCode11001to11012(int code) {

        // Plain range test; no lookup table is consulted.
        return code >= 11001 && code <= 11012;
	}

	/**
	 * Formats distance / 1000 followed by unit and the metric or imperial label. A null unit is
	 * treated as empty.
	 */
	public static String formatDistanceWithUnit(double distance, String unit, boolean isMetricUnit){
		// Without this, String.format would print the literal text null in place of the unit.
		if (unit == null) unit = "";		
		// The flag returned by isMetricUnit is set for imperial, so this branch is the converting
		// one; conversion happens before both the precision choice and the division.
		if (isMetricUnit) {
			distance = DisplayUtils.convertDistanceUnit(distance);
		}
		// Default of two decimals for values up to 10,000 after conversion.
		String strfmt = "%.2f%s%s";
		// Precision comes from the value after any metric conversion: none above 10,000,000, one
		// decimal above 10,000, two otherwise. Examples: 25,000 gives "25.0", and 5,000 gives
		// "5.00".
		if (distance > 10000000) {
			// Very large values lose their decimals entirely; 12,345,678 prints as 12346 plus the
			// labels.
			strfmt = "%.0f%s%s";
		} else if (distance > 10000) {
			strfmt = "%.1f%s%s";
		}
		
		// Both branches format the same way and differ only in the trailing stringIds label.
		if (isMetricUnit) {
			// The value is divided by 1000 here, after the precision was chosen. Example with the
			// flag clear: 5000 and no unit gives 5.00 followed by the label, which
			// applySpanHighlights later resizes.
			return String.format(Locale.US, strfmt, distance/1000.0, unit, getAppContext().getResources().getString(2131824165));
		} else {
			return String.format(Locale.US, strfmt, distance/1000.0, unit, getAppContext().getResources().getString(2131824161));
		}
	}

	/**
	 * formatHours prints whole hours from DateUtils.getHours and appends a stringIds label, which
	 * is then sized 9 and coloured.
	 */
	public static SpannableStringBuilder formatSpannableHoursColored(long secTotal, int floatColor) {
		return formatSpannableString(formatHours(secTotal), 9, floatColor);
	}

	/**
	 * Returns an unresolved colour resource id. Pairs with getLevelNameId and getLevelHintId: the
	 * same levels 1–6 pick a colour, a name and a hint, and any other level gets each one's
	 * default.
	 */
	public static int getLevelColorId(int level) {
		// Default for level 0, negatives and anything above 6.
		int colorId = 2131100106;
		switch (level) {
			case 1:
				colorId = 2131100105;
				break;
			case 2:
				colorId = 2131100104;
				break;
			case 3:
				colorId = 2131100108;
				break;
			case 4:
				colorId = 2131100107;
				break;
			case 5:
				colorId = 2131100103;
				break;
			case 6:
				colorId = 2131100109;
				break;
			default:
				break;
		}
		return colorId;
	}

	/**
	 * One of the sets joined in isRecognizedCode; 7002 to 7007 are outside it.
	 */
	public static boolean isCode7000or7001(int code) {
		boolean bRet = false;
		
		if (code == 7000 || code == 7001) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Locale.US keeps the digits ASCII and the format independent of the device language; the
	 * appended suffix is in stringIds, so the spannable wrappers style it.
	 */
	public static String formatCaloriesInfo(double caloriesCount) {
		// %.0f rounds half up. Example: 1234.5 gives "1235".
		return String.format(Locale.US, "%.0f%s", caloriesCount, getAppContext().getResources().getString(2131824162));
	}

	/**
	 * Unlike most wrappers here, the caller chooses the label size sp as well as the colour.
	 */
	public static SpannableStringBuilder formatSpannableCaloriesInfo(double caloriesCount, int floatColor, int sp) {
		return formatSpannableString(formatCaloriesInfo(caloriesCount), sp, floatColor);
	}

	/**
	 * Returns a string resource id, not text; getLevelText resolves it. Levels outside 1–6 share
	 * the initial default.
	 */
	public static int getLevelNameId(int level) {
		int stringId = 2131825403;
		switch (level) {
			case 1:
				stringId = 2131825400;
				break;
			case 2:
				stringId = 2131825398;
				break;
			case 3:
				stringId = 2131825407;
				break;
			case 4:
				stringId = 2131825405;
				break;
			case 5:
				stringId = 2131825396;
				break;
			case 6:
				stringId = 2131825409;
				break;
			default:
				break;
		}
		return stringId;
	}

	/**
	 * Covers x003–x007 in the 4000, 5000, 7000 and 8000 ranges, plus x000, x014, x015 and x017 in
	 * the 9000, 10000 and 11000 families.
	 */
	public static boolean isKnownErrorCode(int value) {
		// The four x003–x007 ranges match isCode4003to4007, isCode5003to5007, isCode7003to7007 and
		// isCode8003to8007; the last three branches match isCode9000Group, isCode10000Group and
		// isCode11000Group.
		boolean bRet = false;
		 
		// Ranges are inclusive; 4002 and 4008 are outside.
		if (value >= 4003 && value <= 4007) {
			bRet = true;
		}
		else if (value >= 5003 && value <= 5007) {
			bRet = true;
		}
		else if (value >= 7003 && value <= 7007) {
			bRet = true;
		}
		else if (value >= 8003 && value <= 8007) {
			bRet = true;
		}
		else if (value == 9000 || value == 9014 || value == 9015 || value == 9017) {
			bRet = true;
		}
		else if (value == 10000 || value == 10014 || value == 10015 || value == 10017) {
			bRet = true;
		}
		else if (value == 11000 || value == 11014 || value == 11015 || value == 11017) {
			bRet = true;
		}
	 
	     return bRet;
	}

	/**
	 * Forwards to TimeFormat.formatHourMinuteShort; formatValueByType uses it for types 2 and 13
	 * after truncating the double to long seconds.
	 */
	public static String formatDuration(long secTotal) {
		return TimeFormat.formatHourMinuteShort(secTotal);
	}

	/**
	 * Uses the fixed colour -7829368 that most one-argument wrappers in this class pass; the text
	 * comes from formatDistanceWithUnit with the profile's unit bit.
	 */
	public static SpannableStringBuilder formatSpannableDistance(double distance) {
		return formatDistanceSpannable(distance, -7829368);
	}

	/**
	 * Same path with the caller's colour: formatDistanceSpannable, then
	 * formatDistanceSpannableWithSuffix with size 9 and no unit.
	 */
	public static SpannableStringBuilder formatSpannableDistance(double distance, int floatColor) {
		return formatDistanceSpannable(distance, floatColor);
	}

	/**
	 * Returns a string resource id. Uses the same keys as getLevelNameId, so a level's name and
	 * hint stay paired when either switch changes.
	 */
	public static int getLevelHintId(int level) {
		int stringId = 2131825404;
		switch (level) {
			case 1:
				stringId = 2131825401;
				break;
			case 2:
				stringId = 2131825399;
				break;
			case 3:
				stringId = 2131825408;
				break;
			case 4:
				stringId = 2131825406;
				break;
			case 5:
				stringId = 2131825397;
				break;
			case 6:
				stringId = 2131825410;
				break;
			default:
				break;
		}
		return stringId;
	}

	/**
	 * Equivalent to 63 <= code <= 79; every value is spelled out. isNonClickableType combines it
	 * with the 19–28, 29–45 and 46–62 checks.
	 */
	public static boolean isCode63to79(int code) {
		boolean bRet = false;
		if (code == 63 || code ==64 || code == 65 || code ==66 || code ==67 || code ==68 || code ==69 || code ==70 || code ==71 || code ==72 || code ==73 || code ==74 || code ==75 || code ==76 || code ==77 || code ==78 || code ==79) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * new DecimalFormat(pattern) takes its symbols from the default locale, so the grouping
	 * character follows the device; the outer Locale.US format only copies the string. Example:
	 * 1234567 gives 1,234,567 in an English locale.
	 */
	public static String formatIntegerWithComma(int value){
		NumberFormat nf = new java.text.DecimalFormat("###,###");
		return String.format(Locale.US, "%s", nf.format(value));
	}

	/**
	 * Fixed size 9 and no unit between number and label.
	 */
	public static SpannableStringBuilder formatDistanceSpannable(double distance, int floatColor){
		return formatDistanceSpannableWithSuffix(distance, floatColor, 9, null);
	}

	/**
	 * %.1f rounds half up: 2.25 gives 2.3. formatValueByType uses this for type 6, with no label
	 * appended.
	 */
	public static String formatOneDecimal(double distance) {
		return String.format(Locale.US, "%.1f", distance);
	}

	// Converts full-width characters to their half-width forms.
	public static String toHalfWidth(String text) {
		// Works on a copy in a char array, so the input string is not changed; a null text throws
		// here.
		char[] chars = text.toCharArray();
		for (int xy = 0; xy < chars.length; xy++) {
			// Each char is tested on its own, so a surrogate pair is never split or altered; only
			// BMP full-width characters are mapped.
			char c = chars[xy];
			// U+3000 becomes an ASCII space. U+FF01..U+FF5E shift down by 0xFEE0 (65248) onto
			// ASCII 0x21..0x7E; for example, U+FF21 becomes 'A'. Every other character, including
			// U+FF00 and U+FF5F, is left as is.
			if (c == '\u3000') {
				chars[xy] = ' ';
			} else if (c > '\uff00' && c < '\uff5f') {
				chars[xy] = (char) (c - 65248);
			}
		}
		// A new string is built even when nothing changed.
		return new String(chars);
	}

	/**
	 * Decimals shrink as the magnitude grows: up to two below 100, one below 10000, none above.
	 * Examples: 12.345 gives "12.34" (DecimalFormat rounds half-even), 1234.56 gives "1,234.6",
	 * 12345.6 gives "12,346". The BigDecimal is built from the decimal string, so rounding sees
	 * the printed digits rather than the binary value.
	 */
	public static String formatDecimalWithComma(double value) {
		// Thresholds use the absolute value, so a negative number gets the same precision as its
		// magnitude: -1234.56 gives -1,234.6.
		double abs = Math.abs(value);
		BigDecimal decimal = new BigDecimal(String.valueOf(value));
		Format format;
		// Values below 100 keep up to two decimals, and trailing zeros are dropped by the #
		// pattern: 12.5 gives 12.5, not 12.50.
		if (abs < 100.0) {
			format = new DecimalFormat("###,###.##");
			format.format(decimal);
		} else {
			// 9999.96 stays in the one-decimal band and rounds to 10,000, so output width can grow
			// at the band edge.
			format = abs < 10000.0 ? new DecimalFormat("###,###.#") : new DecimalFormat("###,###");
		}
		// Format accepts the BigDecimal directly, so rounding uses the decimal digits, not a
		// double conversion.
		return format.format(decimal);
	}

	/**
	 * nBigSize is the size given to the label span; unit, if any, sits between the number and the
	 * label and is not styled unless it also appears in stringIds.
	 */
	public static SpannableStringBuilder formatDistanceSpannableWithSuffix(double distance, int floatColor, int nBigSize, String unit){
		String str = "";
		boolean isMetricUnit = isMetricUnit();
		str = formatDistanceWithUnit(distance, unit, isMetricUnit);
		
		return formatSpannableString(str, nBigSize, floatColor);
	}

	/**
	 * i == 1 asks for the height; any other value asks for the width. A view not laid out yet
	 * reports 0, so it is then measured through measureViaReflection. A null view gives 0.
	 */
	public static int measureViewSize(View itemView, int i) {
		// Stays 0 when itemView is null.
		int measureSize = 0;
		if (itemView != null) {
			if (i==1) {
				measureSize = itemView.getHeight();
			} else {
				measureSize = itemView.getWidth();
			}
			// Zero or negative means no layout size yet; the reflective fallback then measures
			// against the parent's width.
			if (measureSize <= 0) {
				measureSize = measureViaReflection(itemView, i);
			}
		}
		return measureSize;
	}

	/**
	 * Passes specSize 0, and isDurationType(0) is false, so type 14 always takes the power-of-ten
	 * rounding in computeAxisMax here.
	 */
	public static double computeChartMax(int ntype, int graphType, double nmax){
		return computeAxisMax(ntype, graphType, nmax, 0);		
	}

	/**
	 * Returns the goal for chart type ntype from the pending goals: 2 sleep, 3 steps, 4 calories,
	 * and 5 distance as stepGoal × 0.7 (10,000 steps gives 7000). Returns 0.0 when no goals are
	 * pending or for any other type.
	 */
	public static double getStatValue(int ntype, long t1){
		// pendingGoal is read on every call from the DeviceState singleton; a goal set later shows
		// on the next call.
		DayGoals goals = DeviceState.getInstance().pendingGoal;
		if (goals != null) {
			switch (ntype) {
			case 2:
				return goals.sleepGoal;
			case 3:
				return goals.stepsGoal;
			case 4:
				return goals.caloriesGoal;
			case 5:
				return goals.stepsGoal * 0.7;
			default:
				return 0.0;
			}
		}
		return 0.0;
	}

	/**
	 * Fixed colour -7829368 and size 9; the text is TimeFormat.formatHourMinuteShort of the
	 * seconds.
	 */
	public static SpannableStringBuilder formatSpannableDurationDefault(long secTotal) {
		return formatSpannableDuration(secTotal, -7829368);
	}

	/**
	 * %.0f rounds half up rather than truncating: 2.5 gives 3 and 2.4 gives 2. Used for type 9 in
	 * formatValueByType.
	 */
	public static String formatIntegerString(double distance) {
		return String.format(Locale.US, "%.0f", distance);
	}

	/**
	 * Picks the top of a chart's value axis so the largest value sits below it.
	 */
	public static double computeAxisMax(int ntype, int graphType, double nmax, int specSize){
		// Default step for every ntype the chain below leaves alone, which covers 1 and 9.
		int roomSize = 2;
		double chartMax;
		
		// ntype 2 in graph types 0 and 4 gets a fixed top of 4, whatever nmax is.
		if (ntype == 2 && (graphType == 0 || graphType == 4)) {
			chartMax = 4.0;
		} else if (ntype == 14 && !isDurationType(specSize)) {
			// For type 14 when it is not a duration, nmax is rounded up to the next multiple of
			// the largest power of ten not above it. Example: 345 gives lten 100 and lmax 445, so
			// the chart max is 400. An nmax of 300 also gives 400, so the top always lies strictly
			// above the value.
			long lval = (long) Math.log10(Math.abs(nmax));
			long lten =  (long)Math.pow(10, lval);
			// An nmax of 0 makes log10 negative infinity, which casts to Long.MIN_VALUE, and pow
			// then returns 0. Values below 1 give lten 1. This guard keeps the division below from
			// dividing by zero.
			if (lten <= 0) {
				// Example: nmax 0.4 gives lval 0, lten 1, lmax 1 and a chart max of 1.
				lten = 1;
			}
			
			// The cast truncates toward zero before the division below.
			long lmax = (long)(lten + nmax);
			LogUtil.logInfo(TAG, "SRC: fmax=%.2f, lten=%d, lmax=%d", nmax, lval, lmax);
			// Integer division drops the remainder before multiplying back by lten.
			chartMax = (double)(lmax / lten ) * lten;
			LogUtil.logInfo(TAG, "DST: fmax=%.2f, lten=%d, lmax=%d", chartMax, lval, lmax);
		}
		else {
			// Floors for small maxima. For type 1, anything below 40 becomes 39 and rounds to 40.
			// For type 0, anything below 150 becomes 101 and rounds with step 50 to 150.
			if (ntype == 1) {
				// 39 with the default step 2 gives (19 + 1) × 2 = 40; a larger nmax such as 57
				// gives 58.
				if (nmax < 40) {
					nmax = 39;
				}
			} else if (ntype == 0) {
				if (nmax < 150) {
					// 101 with step 50 gives (2 + 1) × 50 = 150.
					nmax = 101;
				}
				roomSize = 50;
			} else if (ntype == 6) {
				// Example: ntype 6 with nmax 7 gives (1 + 1) × 5 = 10.
				roomSize = 5;
			} else if (ntype != 9) {
				if (ntype == 2) {
					// Example: nmax 3000 gives (5 + 1) × 600 = 3600.
					roomSize = 600;
				} else if (ntype == 14) {
					roomSize = 60;
				} else {
					roomSize = 50;
				}
			}
			// Every branch of the else path ends here, so the top is always strictly above a
			// non-negative nmax.
			chartMax = roundUpToStep(roomSize, nmax);
		}
		
		return chartMax;
	}

	/**
	 * Types 0–4 only; anything else returns 0, which Android treats as no resource.
	 */
	public static int getTypeIconId(int type) {
		switch (type) {
		case 0:
			return 2131231386;
		case 1:
			return 2131231391;
		case 2:
			return 2131231388;
		case 3:
			return 2131231378;
		case 4:
			return 2131231379;
		default:
			return 0;
		}
	}

	/**
	 * TimeFormat.formatHourMinuteShort decides the text; size 9 and floatColor apply only to
	 * stringIds labels found in it.
	 */
	public static SpannableStringBuilder formatSpannableDuration(long secTotal, int floatColor){
		String str = TimeFormat.formatHourMinuteShort(secTotal);
		return formatSpannableString(str, 9, floatColor);
	}

	/**
	 * Each call acquires a hold before switching to GPS at a 2000 ms interval. It is balanced by
	 * one requestLocationUpdate.
	 */
	public static void requestGpsLocation(ClingLocationService service, boolean bval) {
		if (service != null) {
			// The hold is taken before the switch so that requestLocationUpdate's isInUse check
			// sees it. bval is passed through as the service's third argument.
			ImageCache.getInstance().acquire();
			// GPS_PROVIDER is forced while any hold is outstanding; the release path uses 1000 ms
			// and may pick the network provider instead.
			service.requestLocationProvider(LocationManager.GPS_PROVIDER, 2000, bval);
		}  
	}

	/**
	 * Only type 1 starts its axis above 0.
	 */
	public static double getChartMin(int ntype, int graphType, double nmax){
		return ntype == 1 ? 20.0 : 0.0;
	}

	/**
	 * Indexes 0–5; anything else gives 0, which is no resource.
	 */
	public static int getListIconId(int index) {
		switch (index) {
		case 0:
			return 2131232045;
		case 1:
			return 2131232048;
		case 2:
			return 2131232046;
		case 3:
			return 2131232047;
		case 4:
			return 2131232043;
		case 5:
			return 2131232044;
		default:
			return 0;
		}
	}

	/**
	 * formatCountLabel appends a stringIds label to the count; that label is then sized 9 in the
	 * fixed colour.
	 */
	public static SpannableStringBuilder formatSpannableCount(int count){
		return formatSpannableText(count, -7829368);
	}

	/**
	 * After a login the user id changes: the helper is rebuilt so its table names carry the new
	 * id, the tables are created, and the trail DAO picks up the new table names last.
	 */
	public static void resetDatabase(Context context) {
		// resetInstance discards the cached helper so that the next getInstance builds a new one
		// for the new user id.
		DatabaseHelper.getInstance().resetInstance();
		DatabaseHelper dbhelp = DatabaseHelper.getInstance();
		// initStorage runs once before DisplayUtils.database is replaced and once more after the
		// tables are created and the helper closed; keep that order when moving these calls.
		DisplayUtils.initStorage(context);
		DisplayUtils.database = dbhelp;
		// getWritableDatabase opens or creates the file, createTables runs on it, and close then
		// releases that connection.
		dbhelp.createTables(dbhelp.getWritableDatabase());
		dbhelp.close();
		DisplayUtils.initStorage(context);
		TrailRecordDao.updateTableName();
	}

	/**
	 * An empty package name counts as the default package.
	 */
	public static boolean isDefaultPackage(){
		// Always false in this flavour, since isGeheatPackage returns true.
		return !isGeheatPackage();
	}

	/**
	 * Type 0 requires a mobile number, type 1 an email or a mobile number, and any other type only
	 * non-empty input. On failure it shows a toast and returns false.
	 */
	public static boolean validateInput(Context ctx, String valInd, int type) {
		// 0 is only a placeholder; every failing branch below assigns a real message id before the
		// toast.
		int msgId = 0;
		boolean bRet = false;
		// Empty input is checked first, so the format checks below never see null.
		if (valInd == null || valInd.length() <= 0) {
			msgId = 2131820713;
		}
		else if (type == 0 && !isMobileNumber(valInd)) {
			msgId = 2131820715;
		} else {
			// For type 0 this branch is reached only with a valid mobile number, so it succeeds.
			// For type 1 either format passes. Example: type 1 with an email passes, while type 1
			// with 12345 shows the third message.
			if (type != 1 || isEmail(valInd) || isMobileNumber(valInd)) {
				bRet = true;
			} else {
				msgId = 2131820714;
			}
		}
		
		if (bRet == false) {
			// ctx must be non-null here; the toast uses the short duration.
			Toast.makeText(ctx, ctx.getString(msgId), Toast.LENGTH_SHORT).show();
		}
		return bRet;
	}

	/**
	 * 80 and 60 are inclusive lower bounds. Below 60, the colour depends on isSharedMember.
	 */
	public static int getHeartRateColor(int heartRate, boolean isSharedMember){
		// Returns an unresolved colour resource id, unlike getLevelColor, which resolves.
		int resourceId ;
		if (heartRate >= 80) {
			resourceId = 2131099892;
		}else if(heartRate >= 60){
			resourceId = 2131099893;
		}else{
			if (isSharedMember) {
				resourceId = 2131099860;
			}else {
				resourceId = 2131099891;
			}
		}
		
		return resourceId;
	}

	/**
	 * The count is printed with %d and no grouping before the label is appended and styled.
	 */
	public static SpannableStringBuilder formatSpannableText(int count, int floatColor){
		String str = "";
		str = formatCountLabel(count);
		
		return formatSpannableString(str, 9, floatColor);
	}

	/**
	 * mRecord must be non-null; trailType is read directly.
	 */
	public static boolean isCode9006or9007(SportRecord mRecord) {
		if (mRecord.trailType == 9006 || mRecord.trailType == 9007) {
			return true;
		}
		return false;
	}

	/**
	 * An empty package name never matches.
	 */
	public static boolean isOemPackage(){
		// Always true in this flavour, because isGeheatPackage returns true.
		return isGeheatPackage();
	}

	/**
	 * Requires both the GPS and network providers, unlike hasLocationPermission, which accepts
	 * either.
	 */
	public static boolean isLocationEnabled() {
		// A null app context would throw at getSystemService; nothing here checks it, unlike
		// hasLocationPermission.
		Context c = getAppContext();
    	LocationManager lm = null;
    	
    	lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
       
    	// The providers are queried again for the result below, so the logged state and the
    	// returned state come from separate reads.
    	LogUtil.logInfo(TAG, "GPS_PROVIDER is open ? " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    	LogUtil.logInfo(TAG, "NETWORK_PROVIDER is open ? " + lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		// Both providers must be on; GPS alone returns false.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Resolves a colour through the app context. For types 0–4 the ids equal getColorIdByType's,
	 * so this is that lookup resolved; 0 and unlisted types share the default.
	 */
	public static int getTypeColor(int type) {
		int colorId;
		switch (type) {
		case 1:
			colorId = 2131099898;
			break;
		case 2:
			colorId = 2131099899;
			break;
		case 3:
			colorId = 2131099900;
			break;
		case 4:
			colorId = 2131099896;
			break;
		default:
			colorId = 2131099897;
			break;
		}
		return getAppContext().getResources().getColor(colorId);
	}

	/**
	 * Goes through formatSpannableKg and formatSpannableTime to formatWeight, so the text is a
	 * duration per distance unit in the fixed colour.
	 */
	public static SpannableStringBuilder formatSpannableDefault(double distance){
		return formatSpannableKg(distance, isMetricUnit());
	}

	/**
	 * True unless the record code is 9001, 9004, 9005, 9013, 9006, 9007 or 9016. mRecord must be
	 * non-null.
	 */
	public static boolean isOtherType(SportRecord mRecord){
		return !isRecordCode9001Group(mRecord) && !isCode9006or9007(mRecord) && !isCode9016(mRecord);
	}

	/**
	 * False if either value is null, so two nulls are unequal.
	 */
	public static boolean equalsNonNull(String val1, String val2) {
		if (val2 == null || val1 == null)
			return false;
		if (val2.equals(val1))
			return true;
		return false;
	}

	/**
	 * Returns 0, not a resolved colour, for levels outside 0–3.
	 */
	public static int getLevelColor(int level) {
		Context context = getAppContext();
		int colorId;
		if (level == 0) {
			colorId = 2131099844;
		} else if (level == 1) {
			colorId = 2131099847;
		} else if (level == 2) {
			colorId = 2131100180;
		} else if (level == 3) {
			colorId = 2131099724;
		} else {
			return 0;
		}
		return context.getResources().getColor(colorId);
	}

	/**
	 * formatWeight decides the text: a duration from the long-truncated value, a slash and a
	 * stringIds label, which is then sized 9 and coloured.
	 */
	public static SpannableStringBuilder formatSpannableTime(double distance, int floatColor, boolean isMetricUnit){
		String str = "";
		str = formatWeight(distance, isMetricUnit);
		
		return formatSpannableString(str, 9, floatColor);
	}

	/**
	 * mRecord must be non-null. isOtherType negates this together with isCode9006or9007 and
	 * isCode9016.
	 */
	public static boolean isRecordCode9001Group(SportRecord mRecord) {
		int code = mRecord.trailType;
		if ((code == 9001) || (code == 9004) || (code == 9005) || (code == 9013)) {
			return true;
		}
		return false;
	}

	/**
	 * Only ASCII letters and digits are allowed, with at least one of each. An empty string has no
	 * letter, so it fails. Length is checked by the caller.
	 */
	public static boolean isValidPassword(String str) {
		boolean bRet = true;
		// A null str throws here; validateRegistration checks null and length before calling.
		char[] ch = str.toCharArray();
		int letter = 0;
		int digit = 0;
		boolean bletter = false;
		boolean bdigit = false;
		int total = 0;
		  
		for (int i = 0; i < ch.length; i++) {
		   char c = ch[i];
		  
		   // Only ASCII ranges count, so full-width or accented letters leave total short of the
		   // length and fail.
		   if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
		    letter++;   
		    bletter = true;
		   }
		   if (c >= '0' && c <= '9') {
		    digit++;
		    bdigit = true;
		   }
		  
		}
		 total = letter + digit;
		 // A character that is neither letter nor digit leaves total below str.length(). Example:
		 // ab1! gives total 3 against length 4, so false.
		 if (total == str.length()) {
		   bRet = true;
		 } else {
		   bRet = false;
		 }
		  
		LogUtil.logInfo(TAG, "TotalNum:%d, LetterNum:%d, DigitNum:%d", total, letter, digit);
		  
		 // Runs after the total check, so even an all-letter or all-digit string that passed it is
		 // rejected here.
		 if (!bletter || !bdigit) {
		   bRet = false;
		 }
		LogUtil.logInfo(TAG, "bRet is "+bRet);
		  
		  return bRet;
		  
		}

	/**
	 * Indexes 1–3 pick their own drawable; 0 and all others get the initial one, resolved through
	 * the app context.
	 */
	public static Drawable getDrawableByIndex(int index) {
		
		int nId = 2131231382;
		
		switch(index) {
		case 1:
			nId = 2131231383;
			break;
		case 2:
			nId = 2131231384;
			break;
		case 3:
			nId = 2131231385;
			break;

		default:
			break;
		}
		
		return getAppContext().getResources().getDrawable(nId);
	}

	/**
	 * Forwards to formatSpannableTime in the fixed colour, so the text is formatWeight's duration
	 * per unit.
	 */
	public static SpannableStringBuilder formatSpannableKg(double distance, boolean isMetricUnit){
		return formatSpannableTime(distance, -7829368, isMetricUnit);
	}

	/**
	 * mRecord must be non-null.
	 */
	public static boolean isCode9016(SportRecord mRecord) {
		if (mRecord.trailType == 9016) {
			return true;
		}
		return false;
	}

	/**
	 * Checks run in order and stop at the first failure, showing one toast. The phone check shows
	 * its own toast and returns early. password2 must be 8–16 characters, without spaces, made of
	 * letters and digits only, and equal to confirm. On reset it must also differ from password1.
	 */
	public static boolean validateRegistration(Context ctx, String password1, String password2, String confirm, String phone, int type, boolean isReset) {
		int msgId = 0;
		boolean bRet = false;
		// validateInput already showed its toast on failure, so returning here keeps the user from
		// seeing two.
		if (!ClingCommonUtil.validateInput(ctx, phone, type)) {
			return bRet;
		}
		else if (password1 == null || password1.length() <= 0) {
			msgId = 2131820717;
			// isReset only swaps which message an empty password1 shows.
			if (isReset) {
				msgId = 2131820755;
			}
		}
		else if (password2 == null || password2.length() < 8 || password2.length() > 16) {
			msgId = 2131820716;
		}
		else if (password2.contains(" ")) {
			msgId = 2131820712;
		}
		else if (!ClingCommonUtil.isValidPassword(password2)) {
			msgId = 2131820751;
		}
		else if (!ClingCommonUtil.equalsNonNull(password2, confirm)) {
			msgId = 2131820718;
		}
		else if (isReset && ClingCommonUtil.equalsNonNull(password2, password1)) {
			msgId = 2131820719;
		} else {
			bRet = true;
		}
				
		if (bRet == false) {
			Toast.makeText(ctx, ctx.getString(msgId), Toast.LENGTH_SHORT).show();
		}
		
		return bRet;
	}

	/**
	 * Returns null outside 0–3.
	 */
	public static String getStringByIndex(int nIndex) {
		int stringId;
		switch (nIndex) {
			case 0:
				stringId = 2131822654;
				break;
			case 1:
				stringId = 2131822653;
				break;
			case 2:
				stringId = 2131822652;
				break;
			case 3:
				stringId = 2131822655;
				break;
			default:
				return null;
		}
		
		return getAppContext().getResources().getString(stringId);
	}

	/**
	 * -1 is the value applySpanHighlights reads as no colour, so only the label size changes to 9.
	 */
	public static SpannableStringBuilder formatSpannableMeasureWhite(double distance) {
		return formatSpannableMeasure(distance, -1);
	}

	/**
	 * A null url counts as the default avatar.
	 */
	public static boolean isDefaultAvatar(String url) {
		// contains is case-sensitive and matches anywhere in the url.
		return url == null || url.contains("u_default_c");
	}

	/**
	 * A null EditText does nothing.
	 */
	public static void hideKeyboard(Context ctx, EditText mCodeEditText){
		if (mCodeEditText != null) {
			// ctx must be non-null; the token comes from the EditText, so the keyboard is hidden
			// for the window that view is attached to.
			InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 means no extra conditions on hiding.
			imm.hideSoftInputFromWindow(mCodeEditText.getWindowToken(), 0);
		} 
	}

	/**
	 * No default branch: type 0 and unlisted types keep the initial id.
	 */
	public static int getIconForType(int type){
		int nId = 2131231255;
		switch (type) {
		case 1:		
			nId = 2131231257;
			break;
		case 2:		
			nId = 2131231256;
			break;
		case 3:
			nId = 2131231258;
			break;					
		case 4:		
			nId = 2131231254;
			break;
		}
		return nId;
	}

	/**
	 * formatSpannableWeight produces a formatDurationHms duration per distance unit using the
	 * profile's unit bit; the label is then sized 9.
	 */
	public static SpannableStringBuilder formatSpannableMeasure(double distance, int floatColor) {
		String str = "";
		str = formatSpannableWeight(distance, isMetricUnit());

		return formatSpannableString(str, 9, floatColor);
	}

	/**
	 * Despite the name, true means imperial distances: bit 0 of the profile's units is the
	 * distance unit, 0 metric ("International"), 1 imperial ("English", see
	 * PERIPHERAL_USER_PROFILE.toString), and every caller converts km to miles when true.
	 */
	public static boolean isMetricUnit() {
		// getSharedHelper must return a profile; a null one throws. Only bit 0 of units is read,
		// so other bits do not affect distances.
		return (DeviceState.getInstance().getSharedHelper().units & 1) == 1;
	}

	/**
	 * Only coordType 1 is converted, from GPS coordinates to the AMap system. If conversion
	 * throws, the input is returned unchanged.
	 */
	public static LatLng convertCoordinate(Context context, LatLng latLng, int coordType) {
		if (coordType == 1) {
			// A new converter is built per call, so nothing carries over between conversions.
			CoordinateConverter converter = new CoordinateConverter(context);
			converter.from(CoordinateConverter.CoordType.GPS);
			converter.coord(latLng);
			try {
				// latLng is reassigned only if convert returns normally; the empty catch keeps the
				// original coordinate.
				latLng = converter.convert();
			} catch (Exception e) {}
		}
		return latLng;
	}

	/**
	 * Categories 0–5, 15 and 16 each have a pair chosen by bMale; any other category returns 0,
	 * which is no resource.
	 */
	public static int getIconForCategory(int videoCategory, boolean bMale) {
		
		int nTemp = 0; 
		
		if (videoCategory == 0) {
			nTemp = bMale ? 2131231262 : 2131231264; 
		}else if (videoCategory == 1) {
			nTemp = bMale ? 2131231290 : 2131231291; 
		}else if (videoCategory == 2) {
			nTemp = bMale ? 2131231281 : 2131231283; 
		}else if (videoCategory == 3) {
			nTemp = bMale ? 2131231286 : 2131231287; 
		}else if (videoCategory == 4) {
			nTemp = bMale ? 2131231251 : 2131231253; 
		}else if (videoCategory == 5) {
			nTemp = bMale ? 2131231259 : 2131231261; 
		}else if (videoCategory == 15) {
			if (bMale) {
				nTemp = 2131231248; 
			}
			else {
				nTemp = 2131231249; 

			}
		}else if (videoCategory == 16) {
			if (bMale) {
				nTemp = 2131231294; 

			}
			else {
				nTemp = 2131231295; 
			}
		} 
		
		return nTemp;
	}

	/**
	 * Same as formatSpannableMeasure except that the caller supplies the unit flag instead of
	 * reading the profile.
	 */
	public static SpannableStringBuilder formatSpannableAmount(double distance, int floatColor, boolean isMetricUnit){
		String str = "";
		str = formatSpannableWeight(distance, isMetricUnit);
		
		return formatSpannableString(str, 9, floatColor);
	}

	/**
	 * Needs both the maps class on the classpath and Play services reporting SUCCESS. A missing
	 * class lands in the catch and gives false.
	 */
	public static boolean hasGoogleMapsApi() {
		try {			
			// Only the load matters; a missing class throws ClassNotFoundException into the catch.
			Class.forName("com.google.android.maps.MapActivity");
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			// Any exception thrown while asking Play services is also caught and gives false.
			if (api != null && (api.isGooglePlayServicesAvailable(DisplayUtils.appContext) == ConnectionResult.SUCCESS)) {
				return true;
			}

		} catch(Exception ex) {	
			return false;
		}
		return false;
	}

	/**
	 * No FLAG_ACTIVITY_NEW_TASK is added, so ctx is expected to be an Activity. A null bundle adds
	 * no extras.
	 */
	public static void startActivityWithExtras(Context ctx, Class<?> clz, Bundle bundle) {
		Intent intent  = new Intent();
    	intent.setClass(ctx, clz);
    	if (bundle != null) {
    		intent.putExtras(bundle);
    	}
    	// Fails with an exception if ctx is not an Activity and the platform requires a new-task
    	// flag.
    	ctx.startActivity(intent);
	}

	/**
	 * %d prints without grouping: 12345 gives 12345 plus the stringIds label. formatValueByType
	 * uses this for type 0 after an int cast.
	 */
	public static String formatCountLabel(int count) {
		return String.format(Locale.US, "%d%s", count, getAppContext().getResources().getString(2131824154));
	}

	/**
	 * -1 means no colour in applySpanHighlights; the text is formatBmiValue with the profile's
	 * unit bit.
	 */
	public static SpannableStringBuilder formatSpannableBmiDefault(double value) {
		return formatSpannableBmi(value, -1, isMetricUnit());
	}

	/**
	 * Re-checks only while the flag is on. Once it is stored as false, this never sets it back to
	 * true.
	 */
	public static boolean checkLocationModule() {
		DeviceState _s = DeviceState.getInstance();
		boolean enabled;
		if (_s.googleMapSelected) {
			enabled = hasGoogleMapsApi();	
		} else {
			enabled = false;
		}
		// The write-back is what isLocationSetupDone later reads.
		_s.googleMapSelected = enabled;
		return enabled;
	}

	/**
	 * Posts event 2 with flag through DisplayUtils.postEvent; receivers must listen for that same
	 * event number.
	 */
	public static void sendBroadcastFlag(int flag) {
		DisplayUtils.postEvent(2, flag);
	}

	/**
	 * Returns null for codes without a message.
	 */
	public static String getErrorMessage(int value) {
        // Only 6001–6003, 6010, 6011, 6015 and 6018 have messages; each is resolved through
        // DisplayUtils.appContext on every call.
        String infoString = null;
         
        switch(value) {
        case 6001:
         	 infoString = DisplayUtils.appContext.getResources().getString(2131823029);
        	 break;
        case 6002:
            infoString = DisplayUtils.appContext.getResources().getString(2131823030);
       	    break;
        case 6003:
            infoString = DisplayUtils.appContext.getResources().getString(2131823031);
            break; 
        case 6010:
            infoString = DisplayUtils.appContext.getResources().getString(2131823032);
   		    break;
        case 6011:
            infoString = DisplayUtils.appContext.getResources().getString(2131823033);
  		    break;
        case 6015:
       	    infoString = DisplayUtils.appContext.getResources().getString(2131823034);
    		break;
        case 6018:
       	    infoString = DisplayUtils.appContext.getResources().getString(2131823035);
    		break;
        default:        	 
   	    break;
        }
         
        return infoString;
	}

	/**
	 * Colour chosen by the caller, unit bit read from the profile.
	 */
	public static SpannableStringBuilder formatSpannableBmiColored(double value, int floatColor) {
		return formatSpannableBmi(value, floatColor, isMetricUnit());
	}

	/**
	 * True when coarse location is granted (0 is PERMISSION_GRANTED) and at least one of the GPS
	 * or network providers is on. False without an app context.
	 */
	public static boolean hasLocationPermission() {
		Context ctx = DisplayUtils.appContext;
		if (ctx == null) {
			return false;
		}
		// The permission is checked for the package name written in this call, not for ctx's own
		// package.
		if (ctx.getPackageManager().checkPermission("android.permission.ACCESS_COARSE_LOCATION", "com.tortavia.cling") == 0) {
			LocationManager lm = (LocationManager) DisplayUtils.appContext.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null) {
				return false;
			}
			// gps and network are the string values of LocationManager.GPS_PROVIDER and
			// NETWORK_PROVIDER.
			if (!lm.isProviderEnabled("gps") && !lm.isProviderEnabled("network")) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies a trail into a SportRecord. A null trail yields an empty record.
	 */
	public static SportRecord toLocationRecord(Article.TrailInfo trail) {
		SportRecord loc = new SportRecord();
		if (trail != null) {
			loc.gpsId = trail.gpsId;
			// The chained assignments copy the times into the record and keep local copies for the
			// fallback pace below.
			long startTime = loc.startTime = trail.startTime;
			long endTime = loc.endTime = trail.endTime;
			loc.totalCalories = trail.totalCalories;
			float distance = trail.totalDistance;
			loc.totalDistance = distance;
			float trackDistance = trail.runDistance;
			loc.runDistance = trackDistance;
			
			// Reset so a record with no usable distance ends with pace 0.
			loc.pace = 0.0F;
			if (trackDistance > 0.0F) {
				// Pace is duration × 1000 / trackDistance. Example: 600 and 2000 give 300.
				loc.pace = trail.runTime * 1000.0F / trackDistance;
			}
			// When the track gives no pace but distance is positive, the wall-clock span over
			// distance is used instead, truncated to a whole number.
			if (loc.pace <= 0.0F && distance > 0.0F) {
				// (endTime - startTime) × 1000 is computed in long before dividing by the float
				// distance. Example: a 1000-second span over 2000 gives 500.
				loc.pace = (long) ((endTime - startTime) * 1000L / distance); 
			}
			loc.trailType = trail.trailType;
			
		}
		return loc;
	}

	/**
	 * Several types share each icon, following the x, x + 17, x + 34 pattern. Unlisted types keep
	 * the initial default.
	 */
	public static int getSportSmallIconId(int type) {
		// Default for types 0–5, 14–16, 18, 27, 45, 62, 79 and anything unlisted.
		int resId = 2131231408;
		switch (type) {
			case 6:
			case 19:
			case 41:
			case 58:
			case 75:
				resId = 2131231418;
				break;
			case 7:
			case 20:
			case 29:
			case 32:
			case 33:
			case 46:
			case 49:
			case 50:
			case 63:
			case 66:
			case 67:
				resId = 2131231413;
				break;
			case 8:
			case 21:
				resId = 2131231404;
				break;
			case 9:
			case 22:
			case 42:
			case 59:
			case 76:
				resId = 2131231405;
				break;
			case 10:
			case 23:
				resId = 2131231416;
				break;
			case 11:
			case 24:
			case 43:
			case 60:
			case 77:
				resId = 2131231402;
				break;
			case 12:
			case 25:
				resId = 2131231412;
				break;
			case 13:
			case 26:
				resId = 2131231410;
				break;
			case 17:
			case 28:
			case 34:
			case 35:
			case 51:
			case 52:
			case 68:
			case 69:
				resId = 2131231411;
				break;
			case 30:
			case 47:
			case 64:
				resId = 2131231419;
				break;
			case 31:
			case 48:
			case 65:
				resId = 2131231409;
				break;
			case 36:
			case 53:
			case 70:
				resId = 2131231406;
				break;
			case 37:
			case 54:
			case 71:
				resId = 2131231414;
				break;
			case 38:
			case 55:
			case 72:
				resId = 2131231403;
				break;
			case 39:
			case 40:
			case 56:
			case 57:
			case 73:
			case 74:
				resId = 2131231415;
				break;
			case 44:
			case 61:
			case 78:
				resId = 2131231417;
				break;
			default:
				break;
		}
		return resId;
	}

	/**
	 * The text comes from formatBmiValue; size 9 and floatColor apply to its stringIds label.
	 */
	public static SpannableStringBuilder formatSpannableBmi(double value, int floatColor, boolean isMetricUnit) {
		return formatSpannableString(formatBmiValue(value, isMetricUnit), 9, floatColor);
	}

	/**
	 * False when the account is null, there is no profile, or the profile has no account.
	 */
	public static boolean isCurrentAccount(String account) {
		MemberProfile profile = DeviceState.getInstance().getSharedHelper();
		if (account != null && profile != null) {
			String current = profile.memberAccount;
			// equals is case-sensitive, so accounts differing only in letter case do not match.
			if (current != null && account.equals(current)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases one hold taken by requestGpsLocation. Only when isInUse() then reports false does
	 * it switch to the preferred provider at 1000 ms.
	 */
	public static void requestLocationUpdate(final ClingLocationService service) {
		
		if (service != null) {
			ImageCache c = ImageCache.getInstance();
			c.release();
			if (!c.isInUse()) {
				// Once no hold remains, DisplayUtils.isGpsPreferred chooses between GPS and
				// network at the slower interval.
				if (DisplayUtils.isGpsPreferred()) {
					service.requestLocationProvider(LocationManager.GPS_PROVIDER, 1000);	
				} else {
					service.requestLocationProvider(LocationManager.NETWORK_PROVIDER, 1000);
				}
			}
		}
	}

	/**
	 * Explicit codes are checked first. After that, codes 0–21 index iconIds, and anything else
	 * gives 0.
	 */
	public static int getIconForDeviceCode(int code) {
		
		int nTemp = 0; 
		
		// Branches run in order; the array lookup comes last, so codes 0–21 never collide with the
		// explicit ones. 9000, 10000, 11000 and the 6000s match nothing and return 0.
		if (code == 1000) {
			nTemp = 2131231514; 
		}else if (code == 2000) {
			nTemp = 2131231454; 
		}else if (code == 1001) {
			nTemp = 2131231453; 
		}else if (code == 4000) {
			nTemp = 2131231492; 
		}else if (code == 4001) {
			nTemp = 2131231491; 
		}else if (code == 4002) {
			nTemp = 2131231490; 
		}else if (code == 4003) {
			nTemp = 2131231486; 
		}else if (code == 4004) {
			nTemp = 2131231487; 
		}else if (code == 4005) {
			nTemp = 2131231489; 
		}else if (code == 4006) {
			nTemp = 2131231485; 
		}else if (code == 4007) {
			nTemp = 2131231488; 
		}else if (code == 5000) {
			nTemp = 2131231452; 
		}else if (code == 5001) {
			nTemp = 2131231451; 
		}else if (code == 5002) {
			nTemp = 2131231450; 
		}else if (code == 5003) {
			nTemp = 2131231446; 
		}else if (code == 5004) {
			nTemp = 2131231447; 
		}else if (code == 5005) {
			nTemp = 2131231449; 
		}else if (code == 5006) {
			nTemp = 2131231445; 
		}else if (code == 5007) {
			nTemp = 2131231448; 
		}else if (code == 7000) {
			nTemp = 2131231531; 
		}else if (code == 7001) {
			nTemp = 2131231530; 
		}else if (code == 7002) {
			nTemp = 2131231529; 
		}else if (code == 7003) {
			nTemp = 2131231525; 
		}else if (code == 7004) {
			nTemp = 2131231526; 
		}else if (code == 7005) {
			nTemp = 2131231528; 
		}else if (code == 7006) {
			nTemp = 2131231524; 
		}else if (code == 7007) {
			nTemp = 2131231527; 
		}else if (code == 8000) {
			nTemp = 2131231464; 
		}else if (code == 8001) {
			nTemp = 2131231463; 
		}else if (code == 8002) {
			nTemp = 2131231462; 
		}else if (code == 8003) {
			nTemp = 2131231458; 
		}else if (code == 8004) {
			nTemp = 2131231459; 
		}else if (code == 8005) {
			nTemp = 2131231461; 
		}else if (code == 8006) {
			nTemp = 2131231457; 
		}else if (code == 8007) {
			nTemp = 2131231460; 
		}else if (code == 9001) {
			nTemp = 2131231541; 
		}else if (code == 11001) {
			nTemp = 2131231476; 
		}else if (code == 9002) {
			nTemp = 2131231542; 
		}else if (code == 11002) {
			nTemp = 2131231477; 
		}else if (code == 9003) {
			nTemp = 2131231538; 
		}else if (code == 11003) {
			nTemp = 2131231473; 
		}else if (code == 9004) {
			nTemp = 2131231546; 
		}else if (code == 11004) {
			nTemp = 2131231481; 
		}else if (code == 9005) {
			nTemp = 2131231547; 
		}else if (code == 11005) {
			nTemp = 2131231482; 
		}else if (code == 9006) {
			nTemp = 2131231540; 
		}else if (code == 11006) {
			nTemp = 2131231475; 
		}else if (code == 9007) {
			nTemp = 2131231539; 
		}else if (code == 11007) {
			nTemp = 2131231474; 
		}else if (code == 9008) {
			nTemp = 2131231533; 
		}else if (code == 11008) {
			nTemp = 2131231468; 
		}else if (code == 9009) {
			nTemp = 2131231548; 
		}else if (code == 11009) {
			nTemp = 2131231483; 
		}else if (code == 9010) {
			nTemp = 2131231532; 
		}else if (code == 11010) {
			nTemp = 2131231467; 
		}else if (code == 9011) {
			nTemp = 2131231543; 
		}else if (code == 11011) {
			nTemp = 2131231478; 
		}else if (code == 9012) {
			nTemp = 2131231544; 
		}else if (code == 11012) {
			nTemp = 2131231479; 
		}else if (code == 9013) {
			nTemp = 2131231537; 
		}else if (code == 11013) {
			nTemp = 2131231472; 
		}else if (code == 9014) {
			nTemp = 2131231536; 
		}else if (code == 11014) {
			nTemp = 2131231471; 
		}else if (code == 9015) {
			nTemp = 2131231534; 
		}else if (code == 11015) {
			nTemp = 2131231469; 
		}else if (code == 9016) {
			nTemp = 2131231545; 
		}else if (code == 11016) {
			nTemp = 2131231480; 
		}else if (code == 9017) {
			nTemp = 2131231535; 
		}else if (code == 11017) {
			nTemp = 2131231470; 
		} 
		else if (code == 10001) {
			nTemp = 2131231504; 
		}else if (code == 10002) {
			nTemp = 2131231505; 
		}else if (code == 10003) {
			nTemp = 2131231501; 
		}else if (code == 10004) {
			nTemp = 2131231509; 
		}else if (code == 10005) {
			nTemp = 2131231510; 
		}else if (code == 10006) {
			nTemp = 2131231503; 
		}else if (code == 10007) {
			nTemp = 2131231502; 
		}else if (code == 10008) {
			nTemp = 2131231496; 
		}else if (code == 10009) {
			nTemp = 2131231511; 
		}else if (code == 10010) {
			nTemp = 2131231495; 
		}else if (code == 10011) {
			nTemp = 2131231506; 
		}else if (code == 10012) {
			nTemp = 2131231507; 
		}else if (code == 10013) {
			nTemp = 2131231500; 
		}
		else if (code == 10014) {
			nTemp = 2131231499; 
		}
		else if (code == 10015) {
			nTemp = 2131231497; 
		}
		else if (code == 10016) {
			nTemp = 2131231508; 
		}
		else if (code == 10017) {
			nTemp = 2131231498; 
		}
		else if (code >= 0 && code < iconIds.length) {
			nTemp = iconIds[code];
		}
		
		return nTemp;
	}

	/**
	 * formatCountWithUnit groups the digits with the default locale and appends a label, which is
	 * then sized 9 in the fixed colour.
	 */
	public static SpannableStringBuilder formatSpannableSteps(int distance){
		return formatSpannableByInt(distance, -7829368);
	}

	public static SpannableStringBuilder buildSizedSpan(String text1, String text2, int textSize){
		// text1 must be non-null. true makes textSize dip rather than pixels. Example: 12 and ab
		// sizes only [0,2), leaving text2 at the view's own size.
		int tLen = text1.length();
		String hstr = text1 + text2;
		SpannableStringBuilder spanStr = new SpannableStringBuilder(hstr);
		// 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not sized.
		spanStr.setSpan(new AbsoluteSizeSpan(textSize, true),0, tLen, 33);
		return spanStr;
	}

	/**
	 * Deletes only files whose names contain the avatar marker. The returned count is the number
	 * of entries listed, kept ones included. The folder delete succeeds only when nothing is left
	 * in it.
	 */
	public static int clearAvatarCache() {
		// Builds the cache folder path from the app's external files directory on every call, the
		// same path getAvatarCacheSize uses.
		File dir = new File(getAppContext().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator
				+ "imgcache_cloud");
		int count = 0;
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					if (file.isFile()) {
						String name = file.getName();
						if (name != null && name.contains("sample_avatar_temp")) {
							// delete's result is not read, so a file that cannot be removed stays
							// without notice.
							file.delete();
						}
					}
				}
				// Counts every listed entry, including sub-folders and files that were kept.
				count = files.length;
			}
			dir.delete();
		}
		return count;
	}

	/**
	 * The default is the first table entry. Codes 0–21 index errorStringIds. No 5000-or-higher
	 * code can fall in that range, so checking it before them does not change results. The 9000,
	 * 10000 and 11000 families share one string for the same last two digits.
	 */
	public static int getTrailTypeNameId(int code) {
	
		int nTemp = errorStringIds[0];
		
		// Codes 6000–6999, 9000, 10000 and 11000 match no branch and keep errorStringIds[0].
		// getStringByCode returns the same ids for 0–17 and the shared 4000, 5000, 7000 and
		// 9000–11000 codes, but it lacks 18–21, 1000, 1001, 2000 and the 8000s.
		if (code == 1000) {
			nTemp = 2131822298; 
		}else if (code == 2000) {
			nTemp = 2131822269; 
		}else if (code == 1001) {
			nTemp = 2131822270; 
		}else if (code == 4000) {
			nTemp = 2131822293; 
		}else if (code == 4001) {
			nTemp = 2131822292; 
		}else if (code == 4002) {
			nTemp = 2131822291; 
		}else if (code == 4003) {
			nTemp = 2131822287; 
		}else if (code == 4004) {
			nTemp = 2131822288; 
		}else if (code == 4005) {
			nTemp = 2131822290; 
		}else if (code == 4006) {
			nTemp = 2131822286; 
		}else if (code == 4007) {
			nTemp = 2131822289; 
		}else if (code >= 0 && code < errorStringIds.length) {
			nTemp = errorStringIds[code];
		}else if (code == 5000) {
			nTemp = 2131822268; 
		}else if (code == 5001) {
			nTemp = 2131822267; 
		}else if (code == 5002) {
			nTemp = 2131822266; 
		}else if (code == 5003) {
			nTemp = 2131822262; 
		}else if (code == 5004) {
			nTemp = 2131822263; 
		}else if (code == 5005) {
			nTemp = 2131822265; 
		}else if (code == 5006) {
			nTemp = 2131822261; 
		}else if (code == 5007) {
			nTemp = 2131822264; 
		}else if (code == 7000) {
			nTemp = 2131822333; 
		}else if (code == 7001) {
			nTemp = 2131822332; 
		}else if (code == 7002) {
			nTemp = 2131822331; 
		}else if (code == 7003) {
			nTemp = 2131822327; 
		}else if (code == 7004) {
			nTemp = 2131822328; 
		}else if (code == 7005) {
			nTemp = 2131822330; 
		}else if (code == 7006) {
			nTemp = 2131822326; 
		}else if (code == 7007) {
			nTemp = 2131822329; 
		}else if (code == 8000) {
			nTemp = 2131822281; 
		}else if (code == 8001) {
			nTemp = 2131822280; 
		}else if (code == 8002) {
			nTemp = 2131822279; 
		}else if (code == 8003) {
			nTemp = 2131822275; 
		}else if (code == 8004) {
			nTemp = 2131822276; 
		}else if (code == 8005) {
			nTemp = 2131822278; 
		}else if (code == 8006) {
			nTemp = 2131822274; 
		}else if (code == 8007) {
			nTemp = 2131822277; 
		}else if (code == 9001 || code == 11001 || code == 10001) {
			nTemp = 2131822311;
		}else if (code == 9002 || code == 11002 || code == 10002) {
			nTemp = 2131822307;
		}else if (code == 9003 || code == 11003 || code == 10003) {
			nTemp = 2131822309;
		}else if (code == 9004 || code == 11004 || code == 10004) {
			nTemp = 2131822314;
		}else if (code == 9005 || code == 11005 || code == 10005) {
			nTemp = 2131822315;
		}else if (code == 9006 || code == 11006 || code == 10006) {
			nTemp = 2131822306;
		}else if (code == 9007 || code == 11007 || code == 10007) {
			nTemp = 2131822310;
		}else if (code == 9008 || code == 11008 || code == 10008) {
			nTemp = 2131822308;
		}else if (code == 9009 || code == 11009 || code == 10009) {
			nTemp = 2131822316;
		}else if (code == 9010 || code == 11010 || code == 10010) {
			nTemp = 2131822305;
		}else if (code == 9011 || code == 11011 || code == 10011) {
			nTemp = 2131822312;
		}else if (code == 9012 || code == 11012 || code == 10012) {
			nTemp = 2131822313;
		}else if (code == 9013 || code == 11013 || code == 10013) {
			nTemp = 2131822303;
		}else if (code == 9014 || code == 11014 || code == 10014) {
			nTemp = 2131822301;
		}else if (code == 9015 || code == 11015 || code == 10015) {
			nTemp = 2131822299;
		}else if (code == 9016 || code == 11016 || code == 10016) {
			nTemp = 2131822302;
		}else if (code == 9017 || code == 11017 || code == 10017) {
			nTemp = 2131822300;
		}
		
		return nTemp;		
	}

	/**
	 * The int is grouped with the default locale, then a label is appended and sized 9.
	 */
	public static SpannableStringBuilder formatSpannableByInt(int distance, int floatColor){
		String str = formatCountWithUnit(distance);
		return formatSpannableString(str, 9, floatColor);
	}

	/**
	 * Eleven digits: 1, then 3, 5, 7 or 8, then nine more. matches() requires the whole string to
	 * fit.
	 */
	public static boolean isMobileNumber(String mobiles) {

		// Empty and null both return false before the regex runs.
		if (TextUtils.isEmpty(mobiles)) return false;

		else return mobiles.matches("[1][3578]\\d{9}");

	}

	/**
	 * Concatenates the four parts and sizes only str1 (nfont1) and strG (nfont2), both in dip.
	 * Example: "12", ":", "30", "min" sizes [0,2) and [3,5).
	 */
	public static SpannableStringBuilder buildTwoSizeSpan(String str1, String strMiddle, int nfont1, String strG, String strBottom, int nfont2) {
		// str1, strMiddle and strG must be non-null because their lengths are read; a null
		// strBottom is appended as the text null.
		int len1 = str1.length();
		int len2 = strG.length();
		String hstr = str1 + strMiddle + strG + strBottom;
		SpannableStringBuilder spannable = null;
		spannable = new SpannableStringBuilder(hstr);
		LogUtil.logInfo(TAG, "string is "+hstr);
		spannable.setSpan(new AbsoluteSizeSpan(nfont1, true),0, len1, 33);
		spannable.setSpan(new AbsoluteSizeSpan(nfont2, true),strMiddle.length()+len1, len1 + strMiddle.length() + len2, 33);
		
		return spannable;
	}

	/**
	 * 1 and 2 are COMPONENT_ENABLED_STATE_ENABLED and COMPONENT_ENABLED_STATE_DISABLED, and flag 1
	 * is DONT_KILL_APP. A null context does nothing.
	 */
	public static void setServicesEnabled(Context context, boolean enabled) {
		if (context != null) {
			PackageManager packageManager = context.getPackageManager();
			int state;
			if (enabled) {
				state = 1;
			} else {
				state = 2;
			}
			// Each component is switched on its own; these first three use DONT_KILL_APP in both
			// directions.
			packageManager.setComponentEnabledSetting(new ComponentName(context, ClingNetWorkService.class), state, 1);
			packageManager.setComponentEnabledSetting(new ComponentName(context, ClingCommunicatorService.class), state, 1);
			packageManager.setComponentEnabledSetting(new ComponentName(context, ClingSystemBroadcastService.class), state, 1);
			// The location service gets flag 0 when disabling, so that change may stop the app
			// process.
			packageManager.setComponentEnabledSetting(new ComponentName(context, ClingLocationService.class), state,
					enabled ? 1 : 0);
		}
	}

	/**
	 * Out-of-range indexes, negatives included, get a fixed fallback icon.
	 */
	public static int getErrorIconByIndex(int index) {
		if (index >= 0 && index < errorIconIds.length) {
			return errorIconIds[index];
		}
		return 2131231433;
	}

	public static SpannableStringBuilder formatSpannableMaxGray(double distance) {
		return formatSpannableMax(distance, -7829368);
	}

	/**
	 * Any eleven digits starting with 1.
	 */
	public static boolean isPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) return false;
		else return number.matches("[1]\\d{10}");
	}

	public static boolean isSpecialModeEnabled() {
		return DisplayUtils.isSpecialMode();
	}

	/**
	 * Rounds val up to the next multiple of roomSize, always strictly above a non-negative val.
	 * Examples: 100 with step 50 gives 150, and 99 gives 100. A step of 0 returns val unchanged.
	 */
	public static double roundUpToStep(int roomSize, double val) {
		if (roomSize == 0) {
			return val;
		}
		// The int cast truncates toward zero, so a negative value rounds toward zero first: -30
		// with step 50 gives (0 + 1) × 50 = 50.
		int additionalVal = ((int)(val / roomSize) + 1);
		
		return additionalVal * roomSize;
	}

	/**
	 * Returns the largest pressure across both lists, starting from 0. Returns 255 when both lists
	 * are null or empty.
	 */
	public static int getMaxPressure(ArrayList highList, ArrayList lowList) {
		// && binds tighter than ||, so this reads as high non-empty or low non-empty.
		if (highList != null && highList.size() != 0 || lowList != null && lowList.size() != 0) {
			int maxValue = 0;
			// Elements are cast to BpDataModel; another element type throws ClassCastException.
			for (BpDataModel model : (ArrayList<BpDataModel>) highList) {
				int pressure = model.bpValue;
				if (pressure > maxValue) {
					maxValue = pressure;
				}
			}
			for (BpDataModel model : (ArrayList<BpDataModel>) lowList) {
				int pressure = model.bpValue;
				if (pressure > maxValue) {
					maxValue = pressure;
				}
			}
			return maxValue;
		}
		return 255;
	}

	/**
	 * ASCII 0–9 only. Empty or null gives false.
	 */
	public static boolean isDigitsOnly(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		for (int xy = 0; xy < text.length(); xy++) {
			char c = text.charAt(xy);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Skips readings whose systolic or diastolic is 0. Each kept reading adds one entry to each
	 * list with the same timestamp and level, so index i in highList and index i in lowList
	 * describe the same reading. Both lists are appended to, not cleared.
	 */
	public static void splitDailyBloodPressure(TreeSet records, ArrayList highList, ArrayList lowList) {
		// Iteration follows the set's sort order, so both output lists come out in that order.
		for (HealthRecord record : (TreeSet<HealthRecord>) records) {
			int systolic = record.bpHighPressure;
			if (systolic != 0) {
				int diastolic = record.bpLowPressure;
				if (diastolic != 0) {
					// The pair is graded once and both entries carry the same level.
					int level = computeLevel(systolic, diastolic);
					BpDataModel high = new BpDataModel();
					high.timestamp = record.beginTime;
					high.bpValue = record.bpHighPressure;
					// heartRate is stored in bpSubValue on both entries.
					high.bpSubValue = record.heartRate;
					high.level = level;
					highList.add(high);
					BpDataModel low = new BpDataModel();
					low.timestamp = record.beginTime;
					low.bpValue = record.bpLowPressure;
					low.bpSubValue = record.heartRate;
					low.level = level;
					lowList.add(low);
				}
			}
		}
	}

	/**
	 * 9, 10, 18 and 22 map to 1, the same types getTypeArrayId splits by variant; 7 maps to 2; all
	 * else to 0. getQuestionType follows this scheme but places 9 among the zeros.
	 */
	public static int getTypeIndex(int sporttype) {
		if (sporttype == 9 || sporttype == 10 || sporttype == 18 || sporttype == 22) {
			return 1;
		} else if (sporttype == 7) {
			return 2;
		}
		
		return 0;
	}

	/**
	 * Elements are read through toString(), so any numeric type or numeric string works; other
	 * text throws NumberFormatException. Negative values never raise the maximum above 0. A
	 * maximum below 0.001 returns defaultValue. Example: [0.0, 0.0005] with default 10 gives 10.
	 */
	public static double getMaxValue(ArrayList values, double defaultValue) {
		double maxValue = 0.0;
		if (values != null && values.size() > 0) {
			for (Object o : values) {
				// Double.valueOf trims surrounding whitespace and accepts forms like 1e3; a null
				// element throws at toString.
				double value = Double.valueOf(o.toString());
				if (value > maxValue) {
					maxValue = value;
				}
			}
		}
		// Also catches an all-zero or all-negative list, which leaves maxValue at 0 and returns
		// the default.
		return !(maxValue < 0.001) ? maxValue : defaultValue;
	}

	/**
	 * Same as formatIntegerWithComma, including the default-locale grouping.
	 */
	public static String formatNumberWithComma(int value) {
		NumberFormat nf = new java.text.DecimalFormat("###,###");
		return String.format(Locale.US, "%s", nf.format(value));
	}

	/**
	 * True for 9001–9013, 10001–10013 and 11001–11013.
	 */
	public static boolean isCode9001to9013Set(int code) {
		// The split into ranges and equality tests gives the same result as 9001 <= code <= 9013
		// and the same span in the 10000 and 11000 families.
		return code >= 9001 && code <= 9012 || code == 9013 || code >= 10001 && code <= 10012 || code == 10013
				|| code >= 11001 && code <= 11012 || code == 11013;
	}

	/**
	 * Same pairing rule as splitDailyBloodPressure, applied to minute samples.
	 */
	public static void splitMinuteBloodPressure(ArrayList minutes, ArrayList highList, ArrayList lowList) {
		// Elements are cast to MinuteData; a sample counts only when both bpHp and bpLp are
		// non-zero, and its minuteTimestamp becomes the shared timestamp.
		for (MinuteData data : (ArrayList<MinuteData>) minutes) {
			int systolic = data.bpHp;
			if (systolic != 0) {
				int diastolic = data.bpLp;
				if (diastolic != 0) {
					int level = computeLevel(systolic, diastolic);
					BpDataModel high = new BpDataModel();
					high.timestamp = data.minuteTimestamp;
					high.bpValue = data.bpHp;
					high.bpSubValue = data.heartRate;
					high.level = level;
					highList.add(high);
					BpDataModel low = new BpDataModel();
					low.timestamp = data.minuteTimestamp;
					low.bpValue = data.bpLp;
					low.bpSubValue = data.heartRate;
					low.level = level;
					lowList.add(low);
				}
			}
		}
	}

	/**
	 * Types 9, 10, 18 and 22 choose between two arrays by variant (0 or any other value). Unlisted
	 * types get the default.
	 */
	public static int getTypeArrayId(int type, int variant) {
		// Type 0 and anything outside 1–29 keep this default.
		int resId = 2130903073;
		switch (type) {
			case 1:
				resId = 2130903086;
				break;
			case 2:
				resId = 2130903098;
				break;
			case 3:
				resId = 2130903099;
				break;
			case 4:
				resId = 2130903100;
				break;
			case 5:
				resId = 2130903101;
				break;
			case 6:
				resId = 2130903102;
				break;
			case 7:
				resId = 2130903103;
				break;
			case 8:
				resId = 2130903104;
				break;
			case 9:
				resId = variant == 0 ? 2130903105 : 2130903106;
				break;
			case 10:
				resId = variant == 0 ? 2130903074 : 2130903075;
				break;
			case 11:
				resId = 2130903076;
				break;
			case 12:
				resId = 2130903077;
				break;
			case 13:
				resId = 2130903078;
				break;
			case 14:
				resId = 2130903079;
				break;
			case 15:
				resId = 2130903080;
				break;
			case 16:
				resId = 2130903081;
				break;
			case 17:
				resId = 2130903082;
				break;
			case 18:
				resId = variant == 0 ? 2130903083 : 2130903084;
				break;
			case 19:
				resId = 2130903085;
				break;
			case 20:
				resId = 2130903087;
				break;
			case 21:
				resId = 2130903088;
				break;
			case 22:
				resId = variant == 0 ? 2130903089 : 2130903090;
				break;
			case 23:
				resId = 2130903091;
				break;
			case 24:
				resId = 2130903092;
				break;
			case 25:
				resId = 2130903093;
				break;
			case 26:
				resId = 2130903094;
				break;
			case 27:
				resId = 2130903095;
				break;
			case 28:
				resId = 2130903096;
				break;
			case 29:
				resId = 2130903097;
				break;
			default:
				break;
		}
		return resId;
	}

	/**
	 * Sorts a copy, so the caller's array keeps its order. values must be non-empty; an empty
	 * array makes the read of the last index throw.
	 */
	public static double getMaxOfArray(double[] values) {
		int length = values.length;
		double[] sorted = new double[length];
		System.arraycopy(values, 0, sorted, 0, values.length);
		// Arrays.sort places NaN after every number, so a NaN in values is returned as the
		// maximum.
		Arrays.sort(sorted);
		return sorted[length - 1];
	}

	/**
	 * The true branch converts with convertDistanceUnit before printing; the false branch prints
	 * the value as given. Both keep two decimals and append a stringIds label.
	 */
	public static String formatBmiValue(double bmivalue, boolean isMetricUnit) {
		String str_meteras = "";
		String str_inch = "";

		if (isMetricUnit) {
			str_meteras = String.format(Locale.US, "%.2f%s", DisplayUtils.convertDistanceUnit(bmivalue), getAppContext().getResources().getString(2131824180));
			return str_meteras;
		} else {
			str_inch = String.format(Locale.US, "%.2f%s", bmivalue, getAppContext().getResources().getString(2131824179));
			return str_inch;
		}
	}

	/**
	 * Always false in this flavour, since isEyetoeyePackage returns false.
	 */
	public static boolean isHealthOemPackage(){
		return isEyetoeyePackage();
	}

	/**
	 * Equivalent to 5003 <= code <= 5007.
	 */
	public static boolean isCode5003to5007(int code) {
        boolean bRet = false;
         
        switch(code) {
        case 5003:
        	bRet = true;
   		    break;
        case 5004:
        	bRet = true;
   		    break;
        case 5005:
        	bRet = true;
   		    break; 
        case 5006:
        	bRet = true;
   		    break;
        case 5007:
        	bRet = true;
   		    break;     
        default:
   		break;
        }
         
        return bRet;
    }

	/**
	 * Uses the same inclusive cut points (100, 250, 450, 700) as getColorByLevel. Change both
	 * together.
	 */
	public static String getPressureLabel(int nValue) {
		int txtId; 
		if (nValue <= 100) {
			txtId = 2131825367;
		}
		else if (nValue <= 250) {
			txtId = 2131825364;
		}
		else if (nValue <= 450) {
			txtId = 2131825366;
		}
		else if (nValue <= 700) {
			txtId = 2131825363;
		}
		else {			
			txtId = 2131825365;
		}
		
		return getAppContext().getResources().getString(txtId);
	}

	/**
	 * Drops the decimals when the two-place form contains ".00". So 3.0 gives "3", but 3.5 gives
	 * "3.50".
	 */
	public static String formatFloatTrim(float fValue) {
		StringBuilder st = new StringBuilder();
		
        // Locale.US keeps the dot as separator, which both the .00 test and lastIndexOf('.') rely
        // on.
        String strTemp = String.format(Locale.US, "%.2f", fValue);
        LogUtil.logInfo(TAG, "strTemp is "+strTemp);
        // With exactly two decimals, .00 can appear only as the fractional part, so this tests for
        // a whole-number result.
        if (strTemp.contains(".00")) {
            st.append((int)fValue);
        } else {
            st.append(strTemp.substring(0, strTemp.lastIndexOf('.') + 3));
        }
        
        return st.toString();
	}

	/**
	 * Indexes 0–6; anything else keeps 0, which is no resource.
	 */
	public static int getIconByIndexZ(int index) {
		int iconId = 0;
		switch (index) {
		case 0:
			iconId = 2131231192;
			break;
		case 1:
			iconId = 2131231198;
			break;
		case 2:
			iconId = 2131231196;
			break;
		case 3:
			iconId = 2131231195;
			break;
		case 4:
			iconId = 2131231190;
			break;
		case 5:
			iconId = 2131231191;
			break;
		case 6:
			iconId = 2131231199;
			break;
		}
		return iconId;
	}

	/**
	 * Collects x002 from the 4000–8000 families and x013 from the 9000–11000 families.
	 */
	public static boolean isCode6002Group(int code) {
		return code == 6002 || code == 8002 || code == 5002 || code == 4002 || code == 7002
				|| code == 9013 || code == 10013 || code == 11013;
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode5000or5001(int code) {		
		boolean bRet = false;
		if (code == 5000 || code == 5001) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Cut points are inclusive upper bounds: 100 is in the first band, 101 in the second. Returns
	 * a resolved colour; getPressureLevelColorId's levels 0–3 are the ids of the first four bands.
	 */
	public static int getColorByLevel(int value) {
		int txtId; 
		if (value <= 100) {
			txtId = 2131100183;
		}
		else if (value <= 250) {
			txtId = 2131100180;
		}
		else if (value <= 450) {
			txtId = 2131100182;
		}
		else if (value <= 700) {
			txtId = 2131100179;
		}
		else {			
			txtId = 2131100181;
		}
		
		return getAppContext().getResources().getColor(txtId);
	}

	/**
	 * bmin picks which end is queried, the same flag clampToRange calls first.
	 */
	public static long queryDbValue(long t1, long t2, boolean bmin) {
		return DatabaseHelper.getInstance().getFirstSleepTimestamp(t1, t2, bmin);		
	}

	/**
	 * Returns unresolved ids. Types 0–4 equal getTypeColor's ids, and 15 and 16 equal
	 * getChartColorLight's.
	 */
	public static int getColorIdByType(int type) {
		switch (type) {
		case 0:
			return 2131099897;
		case 1:
			return 2131099898;
		case 2:
			return 2131099899;
		case 3:
			return 2131099900;
		case 4:
			return 2131099896;
		case 15:
			return 2131099778;
		case 16:
			return 2131100231;
		case 20:
		case 22:
			return 2131100154;
		default:
			return 0;
		}
	}

	/**
	 * googleMapSelected is the flag checkLocationModule writes back, so call that first for a
	 * fresh answer.
	 */
	public static boolean isLocationSetupDone() {
		DeviceState _s = DeviceState.getInstance();
		if (_s.googleMapSelected && !_s.googleMapBlocked) {
			return true;
		}
		return false;
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode2000(int code) {
		boolean bRet = false;
		
		if (code == 2000) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 18.5 and 24.9 are exclusive upper bounds, so exactly 24.9 falls into the top band.
	 */
	public static String getBmiLabel(float nBMIValue) {
		int nId;
		
		if (nBMIValue < 18.5) {
			nId = 2131826064;
		} else if (nBMIValue < 24.9) {
			nId = 2131825682;
		} else {
			nId = 2131825686;
		}
		
		return getAppContext().getString(nId);
	}

	/**
	 * Returns a time inside [t1, t2] for one end of a chart, based on the boundary time the
	 * database reports for that end. A boundary at or below 1388505600 is treated as no data, and
	 * the range end is used. Otherwise the boundary is widened outward by secondDiff minutes.
	 * Example: first true, boundary t1 + 600, secondDiff 5 gives t1 + 300.
	 */
	public static long clampToRange(long t1, long t2, boolean first, int secondDiff) {
		long t = queryDbValue(t1, t2, first);
		// Any timestamp at or below the threshold takes the fallback branch, including 0.
		if (t > 1388505600) {
			int secs = secondDiff * 60;
			if (first) t = t - secs;
			else t = t + secs;
		} else {
			if (first) t = t1;
			else t = t2;
		}
		// The clamp applies on both paths. Example: first true, boundary t1 + 120, secondDiff 5
		// gives t1 − 180, which becomes t1.
		if (t < t1) t = t1;
		if (t > t2) t = t2;
		
		return t;
	}

	/**
	 * Type 16 returns the same drawable id that getIconForCategory gives category 16 with bMale
	 * true.
	 */
	public static int getTypeBadgeIconId(int type) {
		switch (type) {
		case 0:
			return 2131232130;
		case 1:
			return 2131232134;
		case 2:
			return 2131232132;
		case 3:
			return 2131232135;
		case 4:
			return 2131232129;
		case 6:
			return 2131232137;
		case 9:
			return 2131232138;
		case 20:
			return 2131232133;
		case 22:
			return 2131232136;
		case 15:
			return 2131232128;
		case 16:
			return 2131231294;
		default:
			return 0;
		}
	}

	public static String mapToJson(Map map) {
		if (map != null) {
			GsonBuilder builder = new GsonBuilder();
			builder.excludeFieldsWithoutExposeAnnotation();
			return builder.create().toJson(map);
		}
		return null;
	}

	/**
	 * Equivalent to 8003 <= code <= 8007.
	 */
	public static boolean isCode8003to8007(int code) {
        boolean bRet = false;
         
        switch(code) {
        case 8003:
        	bRet = true;
   		    break;
        case 8004:
        	bRet = true;
   		    break;
        case 8005:
        	bRet = true;
   		    break; 
        case 8006:
        	bRet = true;
   		    break;
        case 8007:
        	bRet = true;
   		    break;     
        default:
        	break;
        }
        
        return bRet;
	}

	// Blood pressure level: the higher of the systolic and diastolic grades.
	public static int computeLevel(int systolic, int diastolic) {
		// A diastolic of 110 or more keeps this initial 5. Example: 135/92 grades as 2 and 3, so
		// the result is 3.
		int diastolicLevel = 5;
		// Systolic bands: below 120 is 0, 120–129 is 1, 130–139 is 2, 140–159 is 3, 160–179 is 4,
		// 180 and up is 5.
		int systolicLevel;
		if (systolic < 120) {
			systolicLevel = 0;
		} else if (systolic >= 120 && systolic < 130) {
			systolicLevel = 1;
		} else if (systolic >= 130 && systolic < 140) {
			systolicLevel = 2;
		} else if (systolic >= 140 && systolic < 160) {
			systolicLevel = 3;
		} else if (systolic >= 160 && systolic < 180) {
			systolicLevel = 4;
		} else {
			systolicLevel = 5;
		}
		// Diastolic bands: below 80 is 0, 80–84 is 1, 85–89 is 2, 90–99 is 3, 100–109 is 4.
		if (diastolic < 80) {
			diastolicLevel = 0;
		} else if (diastolic >= 80 && diastolic < 85) {
			diastolicLevel = 1;
		} else if (diastolic >= 85 && diastolic < 90) {
			diastolicLevel = 2;
		} else if (diastolic >= 90 && diastolic < 100) {
			diastolicLevel = 3;
		} else if (diastolic >= 100 && diastolic < 110) {
			diastolicLevel = 4;
		}
		// Ties return systolicLevel, which equals diastolicLevel then. Results run 0–5 and key
		// getBpLevelColorId, getIconByLevel and getPressureColorId.
		return systolicLevel < diastolicLevel ? diastolicLevel : systolicLevel;
	}

	/**
	 * Every caller here gets false as the third argument to getMinuteDataList.
	 */
	public static ArrayList queryDbList(long t1, long t2) {
		return DatabaseHelper.getInstance().getMinuteDataList(t1, t2, false);
	}

	/**
	 * Type 0 formats sleepDuration as a duration, and types 1, 5, 6 and 7 format steps. Any other
	 * type, or a null summary, returns null.
	 */
	public static String formatReminderText(SportSummary summary){
		if (summary != null) {
			int meType = summary.sportType;
			if (meType == 0) {
				// Type 2 in formatValueString truncates to long and formats a duration; type 3
				// truncates to int and appends the count label.
				return formatValueString(2, summary.totalSleepTime);
			} else if (meType == 1 || meType == 5 || meType == 6 || meType == 7) {
				return formatValueString(3, summary.totalSteps);
			}
		}
		return null;
	}

	/**
	 * Always measures, even after layout, unlike measureViewSize. A null view gives 0.
	 */
	public static int measureHeight(View view) {
		int h = 0;
		if (view != null) {
			// UNSPECIFIED is 0, so both specs are size 0 in UNSPECIFIED mode, which lets the view
			// choose its own height.
			view.measure(
					View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
							View.MeasureSpec.UNSPECIFIED));
			h = view.getMeasuredHeight();
		}
		return h;
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode8000or8001(int code) {
		boolean bRet = false;
		
		if (code == 8000 || code == 8001) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Level 1 shares the default colour with unknown levels.
	 */
	public static int getBpLevelColorId(int level) {
		switch (level) {
		case 0:
			return 2131099693;
		case 2:
			return 2131099696;
		case 3:
			return 2131099692;
		case 4:
			return 2131099694;
		case 5:
			return 2131099691;
		default:
			return 2131099695;
		}
	}

	/**
	 * True for every type except the listed ones. Callers use it to choose duration formatting
	 * over a plain decimal.
	 */
	public static boolean isDurationType(int type) {
		// Example: isDurationType(3) is true, while 0, 14 and 9006 are false.
		return type != 10 && type != 11 && type != 12 && type != 13 && type != 14 && type != 15 && type != 16 && type != 0 && type != 4001
				&& type != 1001 && type != 5001 && type != 7001 && type != 8001 && type != 9006 && type != 10006 && type != 11006;
	}

	/**
	 * Unknown types return -1 without resolving a resource.
	 */
	public static int getChartColor(int type) {
		int colorId;
		switch (type) {
		case 2:
			colorId = 2131099946;
			break;
		case 3:
			colorId = 2131099939;
			break;
		case 4:
			colorId = 2131099926;
			break;
		case 5:
			colorId = 2131099931;
			break;
		case 7:
			colorId = 2131099708;
			break;
		case 8:
			colorId = 2131099942;
			break;
		case 14:
			colorId = 2131099847;
			break;
		case 15:
			colorId = 2131099689;
			break;
		default:
			return -1;
		}
		return getAppContext().getResources().getColor(colorId);
	}

	/**
	 * The list is handed over through the entries field rather than the Intent, so it is set
	 * before the activity starts.
	 */
	public static void openImagePreview(Context context, ArrayList images){
		// ImageCache is a shared singleton, so a second call before the preview reads entries
		// replaces the list.
		ImageCache.getInstance().entries = images;
		startActivityWithExtras(context, ImagePreview.class, null);
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode3001(int code) {		
		boolean bRet = false;
		if (code == 3001) {
		    bRet = true;
		}
		return bRet;
	}

	/**
	 * Level 1 shares the default icon with unknown levels.
	 */
	public static int getIconByLevel(int systolic, int diastolic) {
        int nIdForIcon = 2131231883;
        int nlevel = computeLevel(systolic, diastolic);
        
        switch(nlevel) {
        case 0:
        	nIdForIcon = 2131231881;
   		    break;
        case 2:
        	nIdForIcon = 2131231884;
   		    break; 
        case 3:
        	nIdForIcon = 2131231880;
   		    break;
        case 4:
        	nIdForIcon = 2131231882;
   		    break;     
        case 5:
        	nIdForIcon = 2131231879;
   		    break;           
        default:
   		break;
        }
         
        return nIdForIcon;
	}

	/**
	 * Reads the unit bit from the profile and returns formatWeight's duration-per-unit text.
	 */
	public static String formatWeightDefault(double weight) {
		return formatWeight(weight, isMetricUnit());
	}

	/**
	 * Unknown types return 0 without resolving, whereas getChartColor returns -1, so callers must
	 * test the right sentinel.
	 */
	public static int getChartColorLight(int type) {
		int colorId;
		switch (type) {
		case 0:
			colorId = 2131099936;
			break;
		case 1:
			colorId = 2131099952;
			break;
		case 2:
			colorId = 2131099947;
			break;
		case 3:
			colorId = 2131099940;
			break;
		case 4:
			colorId = 2131099927;
			break;
		case 5:
			colorId = 2131099932;
			break;
		case 15:
			colorId = 2131099778;
			break;
		case 16:
			colorId = 2131100231;
			break;
		default:
			return 0;
		}
		return getAppContext().getResources().getColor(colorId);
	}

	/**
	 * Passes the list and start index as extras under "imagelist" and "imageindex".
	 * putStringArrayList needs the elements to be Strings.
	 */
	public static void openImagePreviewAt(Context context, ArrayList images, int index){
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("imagelist", images);
		bundle.putInt("imageindex", index);
		startActivityWithExtras(context, ImagePreview.class, bundle);
	}

	/**
	 * Returns the stored context as is; nothing in this class sets it, so every resource lookup
	 * here depends on DisplayUtils.appContext being set earlier.
	 */
	public static Context getAppContext() {
		return DisplayUtils.appContext;
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode6000or6001(int code) {		
		boolean bRet = false;
		if (code == 6000 || code == 6001) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Bands end below 18.5, 24.9, 29.9 and 34.9, so a value exactly on a cut point moves up a
	 * band. The second band uses the same string as in getBmiLabel.
	 */
	public static String getBmiStatusLabel(float nBMIValue) {
		int nId;
		
		if (nBMIValue < 18.5) {
			nId = 2131825972;
		} else if (nBMIValue < 24.9) {
			nId = 2131825682;
		} else if (nBMIValue < 29.9) {
			nId = 2131825839;
		} else if (nBMIValue < 34.9) {
			nId = 2131825837;
		} else {
			nId = 2131825956;
		}
		
		return getAppContext().getString(nId);
	}

	/**
	 * The value is formatted as a duration per distance unit, converted first on the metric path.
	 */
	public static String formatWeight(double weight,boolean isMetricUnit) {
		String mass_meteras = "";
		String mass_inch = "";
		if (isMetricUnit) {
			// The long cast truncates to whole seconds before DisplayUtils.convertPaceUnit
			// converts.
			mass_meteras = TimeFormat.formatDuration(DisplayUtils.convertPaceUnit((long) weight));
			// A slash joins the duration and a stringIds label, so that label is styled by the
			// spannable wrappers.
			mass_meteras = String.format(Locale.US, "%s/%s", mass_meteras, getAppContext().getResources().getString(2131824165));
			return mass_meteras;
		} else {
			mass_inch = TimeFormat.formatDuration((long) weight);
			mass_inch = String.format(Locale.US, "%s/%s", mass_inch, getAppContext().getResources().getString(2131824161));
			return mass_inch;
		}
	}

	/**
	 * Types 3 and 8 share one colour. Unknown types get white at alpha 100.
	 */
	public static int getChartFillColor(int type) {
		Context context = getAppContext();
		int colorId;
		switch (type) {
		case 2:
			colorId = 2131099948;
			break;
		case 3:
			return context.getResources().getColor(2131099941);
		case 4:
			colorId = 2131099928;
			break;
		case 5:
			colorId = 2131099933;
			break;
		case 7:
			colorId = 2131099709;
			break;
		case 8:
			return context.getResources().getColor(2131099941);
		case 14:
			colorId = 2131100203;
			break;
		case 15:
			colorId = 2131099690;
			break;
		default:
			// Color.argb builds the value directly, so unknown types need no resource lookup.
			return Color.argb(100, 255, 255, 255);
		}
		return context.getResources().getColor(colorId);
	}

	/**
	 * Sends a synthetic down/up pair at (0, 0) 200 ms after requesting focus. new Handler() binds
	 * to the calling thread's Looper, so call this from a thread that has one, normally the main
	 * thread. Both events are recycled after dispatch.
	 */
	public static void focusAndTouch(final Context context, final View v){
		v.requestFocus();
		// The Runnable holds the view, so the view stays referenced until the delay has passed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Coordinates 0,0 are local to the view, so the tap lands at its top-left corner;
				// each event takes a fresh uptime stamp.
				MotionEvent downTouch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
				v.dispatchTouchEvent(downTouch);
				MotionEvent upTouch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
				v.dispatchTouchEvent(upTouch);
				downTouch.recycle();
				upTouch.recycle();
			}
		}, 200);
	}

	/**
	 * Equivalent to 19 <= code <= 28.
	 */
	public static boolean isCode19to28(int code) {
		boolean bRet = false;
		if (code == 19|| code == 20 || code == 21 || code == 22 || code == 23
				|| code == 24 || code == 25 || code == 26 || code == 27
				|| code == 28) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Bands are below 1200, 1200–1799, 1800–2299 and 2300 or more, matching getCalorieRangeLabel.
	 */
	public static int getHistogramColor(int steps){
		int colorS = 0;
		
		int colorLevel1 = GroupStatisticsHistogramView.statColorIds3[0];
		int colorLevel2 = GroupStatisticsHistogramView.statColorIds3[1];
		int colorLevel3 = GroupStatisticsHistogramView.statColorIds3[2];
		int colorLevel4 = GroupStatisticsHistogramView.statColorIds3[3];
		colorS = colorLevel1;
		// Example: 1199 keeps the first colour, 1799 gives the second, 1800 the third, 2300 the
		// fourth.
		if (steps >= 1200) {
			if (steps >= 1200 && steps < 1800) {
				colorS = colorLevel2;
			}
			else if (steps >= 1800 && steps < 2300) {
				colorS = colorLevel3;
			}
			else if (steps >= 2300) {
				colorS = colorLevel4;
			}
		}
		
		return colorS;
	}

	/**
	 * Same as formatWeight, but through formatDurationHms.
	 */
	public static String formatSpannableWeight(double weight,boolean isMetricUnit) {
		String mass_meteras = "";
		String mass_inch = "";
		if (isMetricUnit) {
			mass_meteras = TimeFormat.formatDurationHms(DisplayUtils.convertPaceUnit((long) weight));
			mass_meteras = String.format(Locale.US, "%s/%s", mass_meteras, getAppContext().getResources().getString(2131824165));
			return mass_meteras;
		} else {
			mass_inch = TimeFormat.formatDurationHms((long) weight);
			mass_inch = String.format(Locale.US, "%s/%s", mass_inch, getAppContext().getResources().getString(2131824161));

			return mass_inch;
		}
	}

	/**
	 * Only type 2 gets a resolved colour; other types return 0, which as a colour int is fully
	 * transparent.
	 */
	public static int getChartGridColor(int type) {
		Context context = getAppContext();
		return type != 2 ? 0 : context.getResources().getColor(2131099949);
	}

	/**
	 * A null bitmap is ignored. I/O failures are only printed as a stack trace, and nothing tells
	 * the caller.
	 */
	public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String filePath) {
		if (bitmap == null) {
			return;
		}

		try {
			FileOutputStream stream = new FileOutputStream(filePath);
			// quality is passed through; lossless formats such as PNG ignore it.
			bitmap.compress(format, quality, stream);
			stream.flush();
			stream.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Equivalent to 4003 <= code <= 4007.
	 */
	public static boolean isCode4003to4007(int code) {
		boolean bRet = false;

		switch(code) {
			case 4003:
				bRet = true;
				break;
			case 4004:
				bRet = true;
				break;
			case 4005:
				bRet = true;
				break;
			case 4006:
				bRet = true;
				break;
			case 4007:
				bRet = true;
				break;
			default:
				break;
		}

		return bRet;
	}

	/**
	 * Same cut points as getHistogramColor: 1199 gives the first label, 1200 the second, 2300 the
	 * last.
	 */
	public static String getCalorieRangeLabel(int value) {
		int txtId = 0; 
		if (value < 1200) {
			txtId = 2131822871;
		}
		else if (value >= 1200 && value < 1800) {
			txtId = 2131822866;
		}
		else if (value >= 1800 && value < 2300) {
			txtId = 2131822865;
		}
		else if (value >= 2300) {			
			txtId = 2131822872;
		}
		else {
			return null;
		}
		
		return getAppContext().getResources().getString(txtId);
	}

	/**
	 * Unlisted codes, including 18–21, the 8000s, 1000, 1001 and 2000, get the default. Unlike
	 * getIconForDeviceCode, the 9000, 10000 and 11000 families share one icon per last two digits.
	 */
	public static int getIconByCode(int code) {
		
		int nTemp; 
		
		switch(code) {
	        case 0:
	        	nTemp = 2131231465; 
	   		    break;
	        case 1:
	        	nTemp = 2131231513; 
	   		    break;
	        case 2:
	        	nTemp = 2131231549; 
	   		    break; 
	        case 3:
	        	nTemp = 2131231512; 
	   		    break;
	        case 4:
	        	nTemp = 2131231456; 
	   		    break;     
	        case 5:
	        	nTemp = 2131231516; 
	   		    break;  
	        case 6:
	        	nTemp = 2131231484; 
	        	 break;
	         case 7:
	        	 nTemp = 2131231466;
	        	 break;
	         case 8:
	        	 nTemp = 2131231444; 
	        	 break;
	         case 9:
	        	 nTemp = 2131231443; 
	        	 break;
	         case 10:
	        	 nTemp = 2131231518; 
	        	 break;
	         case 11:
	        	 nTemp = 2131231493; 
	        	 break;
	         case 12:
	        	 nTemp = 2131231517; 
	        	 break;
	         case 13:
	        	 nTemp = 2131231523; 
	        	 break;
	         case 14:
	        	 nTemp = 2131231455; 
	        	 break;
	         case 15:
	        	 nTemp = 2131231494; 
	        	 break;
	         case 16:
	        	 nTemp = 2131231550; 
	        	 break;
	         case 17:
	        	 nTemp = 2131231515; 
	        	 break;
	         case 4000:
	        	 nTemp = 2131231492;
	        	 break;
	         case 4001:
	        	 nTemp = 2131231491;
	        	 break;
	         case 4002:
	        	 nTemp = 2131231490;
	        	 break;
	         case 4003:
	        	 nTemp = 2131231486;
	        	 break;
	         case 4004:
	        	 nTemp = 2131231487;
	        	 break;
	         case 4005:
	        	 nTemp = 2131231489;
	        	 break;
	         case 4006:
	        	 nTemp = 2131231485;
	        	 break;
	         case 4007:
	        	 nTemp = 2131231488;
	        	 break;
	         case 5000:
	        	 nTemp = 2131231452;
	        	 break;
	         case 5001:
	        	 nTemp = 2131231451;
	        	 break;
	         case 5002:
	        	 nTemp = 2131231450;
	        	 break;
	         case 5003:
	        	 nTemp = 2131231446;
	        	 break;
	         case 5004:
	        	 nTemp = 2131231447;
	        	 break;
	         case 5005:
	        	 nTemp = 2131231449;
	        	 break;
	         case 5006:
	        	 nTemp = 2131231445;
	        	 break;
	         case 5007:
	        	 nTemp = 2131231448;
	        	 break;
	         case 7000:
	        	 nTemp = 2131231531;
	        	 break;
	         case 7001:
	        	 nTemp = 2131231530;
	        	 break;
	         case 7002:
	        	 nTemp = 2131231529;
	        	 break;
	         case 7003:
	        	 nTemp = 2131231525;
	        	 break;
	         case 7004:
	        	 nTemp = 2131231526;
	        	 break;
	         case 7005:
	        	 nTemp = 2131231528;
	        	 break;
	         case 7006:
	        	 nTemp = 2131231524;
	        	 break;
	         case 7007:
	        	 nTemp = 2131231527;
	        	 break;
	         case 9001:
	         case 10001:
	         case 11001:
	        	 nTemp = 2131232088;
	        	 break;
	         case 9002:
	         case 10002:
	         case 11002:
	        	 nTemp = 2131232084;
	        	 break;
	         case 9003:
	         case 10003:
	         case 11003:
	        	 nTemp = 2131232086;
	        	 break;
	         case 9004:
	         case 10004:
	         case 11004:
	        	 nTemp = 2131232091;
	        	 break;
	         case 9005:
	         case 10005:
	         case 11005:
	        	 nTemp = 2131232092;
	        	 break;
	         case 9006:
	         case 10006:
	         case 11006:
	        	 nTemp = 2131232083;
	        	 break;
	         case 9007:
	         case 10007:
	         case 11007:
	        	 nTemp = 2131232087;
	        	 break;
	         case 9008:
	         case 10008:
	         case 11008:
	        	 nTemp = 2131232085;
	        	 break;
	         case 9009:
	         case 10009:
	         case 11009:
	        	 nTemp = 2131232093;
	        	 break;
	         case 9010:
	         case 10010:
	         case 11010:
	        	 nTemp = 2131232082;
	        	 break;
	         case 9011:
	         case 10011:
	         case 11011:
	        	 nTemp = 2131232089;
	        	 break;
	         case 9012:
	         case 10012:
	         case 11012:
	        	 nTemp = 2131232090;
	        	 break;
	         case 9013:
	         case 10013:
	         case 11013:
	        	 nTemp = 2131232080;
	        	 break;
	         case 9014:
	         case 10014:
	         case 11014:
	        	 nTemp = 2131232079;
	        	 break;
	         case 9015:
	         case 10015:
	         case 11015:
	        	 nTemp = 2131232058;
	        	 break;
	         case 9016:
	         case 10016:
	         case 11016:
	        	 nTemp = 2131232059;
	        	 break;
	         case 9017:
	         case 10017:
	         case 11017:
	        	 nTemp = 2131232078;
	        	 break;
	         default:
	        	 nTemp = 2131232275;
	        	 break;
         }

		return nTemp;
	}

	/**
	 * Unknown types return 0 without resolving a resource.
	 */
	public static int getChartTextColor(int type) {
		int colorId;
		switch (type) {
		case 0:
			colorId = 2131099937;
			break;
		case 1:
			colorId = 2131099953;
			break;
		case 2:
			colorId = 2131099950;
			break;
		case 3:
			colorId = 2131099942;
			break;
		case 4:
			colorId = 2131099929;
			break;
		case 5:
			colorId = 2131099934;
			break;
		case 15:
			colorId = 2131099856;
			break;
		case 16:
			colorId = 2131099833;
			break;
		case 20:
			colorId = 2131100127;
			break;
		default:
			return 0;
		}
		return getAppContext().getResources().getColor(colorId);
	}

	/**
	 * Splits ntribe into units of 36 and 6 and draws up to five icons: nr of the first kind, then
	 * ng - nr of the second, then the rest of the third. Example: 50 gives nr 1, rest 14, ng 3 and
	 * nlimit 5. A value of zero or less draws a single icon of a fourth kind. Existing children
	 * are removed first, so repeated calls do not stack.
	 */
	public static void drawStarRating(Context ctx, int ntribe, RelativeLayout rl, int spacingLeft, int spacingTop) {
		// Integer division and remainder; negative values give negative parts and fall to the
		// single-icon branch.
		int nr = ntribe / 36;
		int rest = ntribe % 36;
		int ng = nr + rest / 6;
		int nlimit = ng + rest % 6;
		rl.removeAllViews();
		
		// Non-positive spacings fall back to 12 dp.
		if (spacingLeft <= 0) {
			spacingLeft = 12;
		}
		if (spacingTop <= 0) {
			spacingTop = 12;
		}
		
		if (nlimit > 0) {
			// At most five icons are drawn. Example: 200 gives nr 5, rest 20, ng 8 and nlimit 10,
			// so all five are of the first kind.
			for (int xy = 0; xy < nlimit && xy < 5; xy++) {
				ImageView imgView = new ImageView(ctx);
				int imgId = 2131231949;
				if (xy < nr) {
					imgId = 2131231947;
				}
				else if (xy >= nr && xy < ng) {
					imgId = 2131231948;
				}
				else if (xy >= ng) {
					imgId = 2131231949;
				}
				imgView.setImageResource(imgId);
				
				// Each icon is 12 dp square.
				int nWidth = DisplayUtils.dpToPx(12);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nWidth, nWidth);
				// Icon xy is placed spacingLeft + xy × 2 × spacingTop dp from the left.
				lp.leftMargin = DisplayUtils.dpToPx(spacingLeft + xy * spacingTop * 2);
				// Centred vertically; only the left margin spaces the icons.
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				imgView.setLayoutParams(lp);
				rl.addView(imgView);
			}
		}
		else {
			ImageView imgView = new ImageView(ctx);
			int imgId = 2131231950;
			imgView.setImageResource(imgId);
			
			int nWidth = DisplayUtils.dpToPx(12);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nWidth, nWidth);

			// The single icon has no left margin, so it sits at the layout's left edge.
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			imgView.setLayoutParams(lp);
			rl.addView(imgView);
		}
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode4000or4001(int code) {
		boolean bRet = false;
		
		if (code == 4000 || code == 4001) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Truncates toward zero before grouping. Example: 1234.9 gives "1,234" plus the label.
	 */
	public static String formatCountKg(double distance) {
		NumberFormat nf = new java.text.DecimalFormat("###,###");
		return String.format(Locale.US, "%s%s", nf.format((long)distance), getAppContext().getResources().getString(2131824141));
	}

	/**
	 * The default id is the one getCodeTitleId uses for codes 0–21 other than 2, 3 and 10.
	 */
	public static int getStringByCode(int code) {
		
		int nTemp; 
		
		switch(code) {
        case 0:
        	nTemp = 2131822283; 
   		    break;
        case 1:
        	nTemp = 2131822296; 
   		    break;
        case 2:
        	nTemp = 2131822295; 
   		    break; 
        case 3:
        	nTemp = 2131822297; 
   		    break;
        case 4:
        	nTemp = 2131822273; 
   		    break;     
        case 5:
        	nTemp = 2131822321; 
   		    break;  
        case 6:
        	nTemp = 2131822285; 
        	 break;
         case 7:
        	 nTemp = 2131822284; 
        	 break;
         case 8:
        	 nTemp = 2131822282; 
        	 break;
         case 9:
        	 nTemp = 2131822325; 
        	 break;
         case 10:
        	 nTemp = 2131822323; 
        	 break;
         case 11:
        	 nTemp = 2131822294; 
        	 break;
         case 12:
        	 nTemp = 2131822322; 
        	 break;
         case 13:
        	 nTemp = 2131822324; 
        	 break;
         case 14:
        	 nTemp = 2131822271; 
        	 break;
         case 15:
        	 nTemp = 2131822260; 
        	 break;
         case 16:
        	 nTemp = 2131822272; 
        	 break;
         case 17:
        	 nTemp = 2131822334; 
        	 break;
         case 4000:
        	 nTemp = 2131822293;
        	 break;
         case 4001:
        	 nTemp = 2131822292;
        	 break;
         case 4002:
        	 nTemp = 2131822291;
        	 break;
         case 4003:
        	 nTemp = 2131822287;
        	 break;
         case 4004:
        	 nTemp = 2131822288;
        	 break;
         case 4005:
        	 nTemp = 2131822290;
        	 break;
         case 4006:
        	 nTemp = 2131822286;
        	 break;
         case 4007:
        	 nTemp = 2131822289;
        	 break;
         case 5000:
        	 nTemp = 2131822268;
        	 break;
         case 5001:
        	 nTemp = 2131822267;
        	 break;
         case 5002:
        	 nTemp = 2131822266;
        	 break;
         case 5003:
        	 nTemp = 2131822262;
        	 break;
         case 5004:
        	 nTemp = 2131822263;
        	 break;
         case 5005:
        	 nTemp = 2131822265;
        	 break;
         case 5006:
        	 nTemp = 2131822261;
        	 break;
         case 5007:
        	 nTemp = 2131822264;
        	 break;
         case 7000:
        	 nTemp = 2131822333;
        	 break;
         case 7001:
        	 nTemp = 2131822332;
        	 break;
         case 7002:
        	 nTemp = 2131822331;
        	 break;
         case 7003:
        	 nTemp = 2131822327;
        	 break;
         case 7004:
        	 nTemp = 2131822328;
        	 break;
         case 7005:
        	 nTemp = 2131822330;
        	 break;
         case 7006:
        	 nTemp = 2131822326;
        	 break;
         case 7007:
        	 nTemp = 2131822329;
        	 break;
         case 9001:
         case 10001:
         case 11001:
        	 nTemp = 2131822311;
        	 break;
         case 9002:
         case 10002:
         case 11002:
        	 nTemp = 2131822307;
        	 break;
         case 9003:
         case 10003:
         case 11003:
        	 nTemp = 2131822309;
        	 break;
         case 9004:
         case 10004:
         case 11004:
        	 nTemp = 2131822314;
        	 break;
         case 9005:
         case 10005:
         case 11005:
        	 nTemp = 2131822315;
        	 break;
         case 9006:
         case 10006:
         case 11006:
        	 nTemp = 2131822306;
        	 break;
         case 9007:
         case 10007:
         case 11007:
        	 nTemp = 2131822310;
        	 break;
         case 9008:
         case 10008:
         case 11008:
        	 nTemp = 2131822308;
        	 break;
         case 9009:
         case 10009:
         case 11009:
        	 nTemp = 2131822316;
        	 break;
         case 9010:
         case 10010:
         case 11010:
        	 nTemp = 2131822305;
        	 break;
         case 9011:
         case 10011:
         case 11011:
        	 nTemp = 2131822312;
        	 break;
         case 9012:
         case 10012:
         case 11012:
        	 nTemp = 2131822313;
        	 break;
         case 9013:
         case 10013:
         case 11013:
        	 nTemp = 2131822303;
        	 break;
         case 9014:
         case 10014:
         case 11014:
        	 nTemp = 2131822301;
        	 break;
         case 9015:
         case 10015:
         case 11015:
        	 nTemp = 2131822299;
        	 break;
         case 9016:
         case 10016:
         case 11016:
        	 nTemp = 2131822302;
        	 break;
         case 9017:
         case 10017:
         case 11017:
        	 nTemp = 2131822300;
        	 break;
         default:
        	 nTemp = 2131822319; 
        	 break;
         }
		
		return nTemp;
	}

	/**
	 * Every type 0–79 has an icon and others give 0. Sharing differs from getSportSmallIconId:
	 * there 20 shares with 7, here 20 has its own icon.
	 */
	public static int getIconByIndexI(int nIndex) {
		int nTemp;
		switch (nIndex) {
			case 0:
				nTemp = 2131232027;
				break;
			case 1:
				nTemp = 2131232036;
				break;
			case 2:
				nTemp = 2131231602;
				break;
			case 3:
				nTemp = 2131232025;
				break;
			case 4:
				nTemp = 2131232033;
				break;
			case 5:
				nTemp = 2131232026;
				break;
			case 6:
			case 19:
			case 41:
			case 58:
			case 75:
				nTemp = 2131232034;
				break;
			case 7:
			case 29:
			case 32:
			case 33:
			case 46:
			case 49:
			case 50:
			case 63:
			case 66:
			case 67:
				nTemp = 2131230955;
				break;
			case 8:
			case 21:
			case 34:
			case 35:
			case 51:
			case 52:
			case 68:
			case 69:
				nTemp = 2131230945;
				break;
			case 9:
			case 22:
			case 42:
			case 59:
			case 76:
				nTemp = 2131230946;
				break;
			case 10:
			case 23:
				nTemp = 2131230956;
				break;
			case 11:
			case 24:
			case 43:
			case 60:
			case 77:
				nTemp = 2131230944;
				break;
			case 12:
			case 25:
				nTemp = 2131230954;
				break;
			case 13:
			case 26:
				nTemp = 2131230951;
				break;
			case 14:
			case 27:
			case 45:
			case 62:
			case 79:
				nTemp = 2131230947;
				break;
			case 15:
				nTemp = 2131230952;
				break;
			case 16:
				nTemp = 2131230943;
				break;
			case 17:
				nTemp = 2131230936;
				break;
			case 18:
				nTemp = 2131232035;
				break;
			case 20:
				nTemp = 2131230973;
				break;
			case 28:
				nTemp = 2131230972;
				break;
			case 30:
			case 47:
			case 64:
				nTemp = 2131230878;
				break;
			case 31:
			case 48:
			case 65:
				nTemp = 2131230877;
				break;
			case 36:
			case 53:
			case 70:
				nTemp = 2131230876;
				break;
			case 37:
			case 54:
			case 71:
				nTemp = 2131230879;
				break;
			case 38:
			case 55:
			case 72:
				nTemp = 2131230875;
				break;
			case 39:
			case 40:
			case 56:
			case 57:
			case 73:
			case 74:
				nTemp = 2131230880;
				break;
			case 44:
			case 61:
			case 78:
				nTemp = 2131230881;
				break;
			default:
				nTemp = 0;
				break;
		}
		return nTemp;
	}

	/**
	 * PNG is lossless, so the quality argument 90 has no effect.
	 */
	public static void saveScreenshot(Activity ctx, String filePath) {
		saveActivityBitmap(ctx, Bitmap.CompressFormat.PNG, 90, filePath);				
	}

	/**
	 * Equivalent to 46 <= code <= 62.
	 */
	public static boolean isCode46to62(int code) {
		boolean bRet = false;
		if (code == 46 || code == 47 || code == 48 || code == 49 || code == 50
				|| code == 51 || code == 52 || code == 53 || code == 54
				|| code == 55 || code == 56 || code == 57 || code == 58
				|| code == 59 || code == 60 || code == 61 || code == 62) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Reads the minute data for the day of t. With prevDay the window starts 12 hours before that
	 * day start; either way it spans 86399 seconds. If t is on or after today's start, the end is
	 * capped at the current time in seconds. Returns null when there is no app context.
	 */
	public static ArrayList queryDailyData(long t, boolean prevDay) {
		ArrayList lists = null;
		Context ctx = getAppContext();
        if (ctx == null) {
            return lists;
        }
        
		// Offsets below are in seconds, so day starts and t are seconds too.
		long t2 = DateUtils.getDayStart(t);
		if (prevDay) t2 = t2 - 43200;	
		long t3 = t2 + 86399;
		// Keeps today's window from reaching past the current time; past days get the full span.
		if (t >= DateUtils.getTodayStart()) {
			// getCurrentMillis is divided by 1000 to match the seconds used above.
			t3 = DateUtils.getCurrentMillis()/1000;
		}     
		return queryDbList(t2, t3);
	}

	/**
	 * Every unlisted code gets the same background as the first group.
	 */
	public static int getCodeBackgroundId(int code) {
		switch (code) {
			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 4000:
			case 4002:
			case 5000:
			case 5002:
			case 7000:
			case 7002:
			case 9001:
			case 9004:
			case 9005:
			case 9013:
			case 10001:
			case 10004:
			case 10005:
			case 10013:
				return 2131232069;
			case 10:
			case 11:
			case 17:
			case 4001:
			case 4003:
			case 4004:
			case 5001:
			case 5003:
			case 5004:
			case 7001:
			case 7003:
			case 7004:
			case 9006:
			case 9007:
			case 10006:
			case 10007:
			case 11006:
			case 11007:
				return 2131232072;
			case 1:
			case 2:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 4005:
			case 4006:
			case 4007:
			case 5005:
			case 5006:
			case 5007:
			case 7005:
			case 7006:
			case 7007:
			case 9002:
			case 9003:
			case 9008:
			case 9009:
			case 9010:
			case 9011:
			case 9012:
			case 9014:
			case 9015:
			case 9017:
			case 10002:
			case 10003:
			case 10008:
			case 10009:
			case 10010:
			case 10011:
			case 10012:
			case 10014:
			case 10015:
			case 10017:
			case 11002:
			case 11003:
			case 11008:
			case 11009:
			case 11010:
			case 11011:
			case 11012:
			case 11014:
			case 11015:
			case 11017:
				return 2131232070;
			case 9016:
			case 10016:
			case 11016:
				return 2131232071;
			default:
				return 2131232069;
		}
	}

	/**
	 * Unlisted types give the empty string rather than null.
	 */
	public static String getTypeName(int type) {
		int stringId;
		switch (type) {
		case 0:
			stringId = 2131822739;
			break;
		case 1:
			stringId = 2131822742;
			break;
		case 2:
			stringId = 2131822740;
			break;
		case 3:
			stringId = 2131822741;
			break;
		case 4:
			stringId = 2131822737;
			break;
		case 5:
			stringId = 2131822738;
			break;
		case 13:
			stringId = 2131825016;
			break;
		case 20:
			stringId = 2131822616;
			break;
		case 22:
			stringId = 2131822622;
			break;
		case 15:
			stringId = 2131822736;
			break;
		case 16:
			stringId = 2131826086;
			break;
		default:
			return "";
		}
		return getAppContext().getResources().getString(stringId);
	}

	/**
	 * Nothing is written when the capture returns null.
	 */
	public static void saveActivityBitmap(Activity ctx, Bitmap.CompressFormat format, int quality, String filePath) {
		Bitmap vb = captureWindowBitmap(ctx);
		if (vb != null) {
			saveBitmap(vb, format, quality, filePath);
		}		
	}

	/**
	 * Also true for 10016.
	 */
	public static boolean isCode10001to10013(int code) {
		boolean bRet = false;
		if ((code >= 10001 && code <= 10013) || (code == 10016)) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Modes 0 and 1 have fixed labels, mode 2 picks by variant (0 or other), and any other mode
	 * gets the last label.
	 */
	public static String getModeLabel(int mode, int variant) {
		int stringId;
		if (mode == 0) {
			stringId = 2131823978;
		} else if (mode == 1) {
			stringId = 2131823981;
		} else if (mode == 2) {
			stringId = variant == 0 ? 2131823983 : 2131823982;
		} else {
			stringId = 2131823979;
		}
		return getAppContext().getResources().getString(stringId);
	}

	/**
	 * Blood oxygen is divided by 10; quality is copied as is. Null or empty input gives an empty
	 * list.
	 */
	public static ArrayList toChartEntries(ArrayList entries){
		ArrayList ops = new ArrayList();
		if(entries!=null&&entries.size()>0) {
			Iterator i=entries.iterator();
			while (i.hasNext()){
				// Elements are cast to MinuteData; another type throws ClassCastException.
				MinuteData item= (MinuteData) i.next();
				SpO2Point point=new SpO2Point();
				point.timestamp=item.minuteTimestamp;
				point.data1=item.spo2/10;
				point.data2=item.hrv;
				ops.add(point);
			}

		}
		return ops;
	}

	/**
	 * Types 29–45, 46–62 and 63–79 run in parallel: x, x + 17 and x + 34 share a name. Among lower
	 * types, 6–14 pair with 19–27 and 17 pairs with 28. Unknown types return 0.
	 */
	public static int getSportNameId(int type) {
		int stringId;
		switch (type) {
			case 0:
				stringId = 2131824031;
				break;
			case 1:
				stringId = 2131824033;
				break;
			case 2:
				stringId = 2131824027;
				break;
			case 3:
				stringId = 2131824029;
				break;
			case 4:
				stringId = 2131824026;
				break;
			case 5:
				stringId = 2131824030;
				break;
			case 6:
			case 19:
				stringId = 2131824024;
				break;
			case 7:
			case 20:
				stringId = 2131824022;
				break;
			case 8:
			case 21:
				stringId = 2131824017;
				break;
			case 9:
			case 22:
				stringId = 2131824018;
				break;
			case 10:
			case 23:
				stringId = 2131824023;
				break;
			case 11:
			case 24:
				stringId = 2131824016;
				break;
			case 12:
			case 25:
				stringId = 2131824021;
				break;
			case 13:
			case 26:
				stringId = 2131824020;
				break;
			case 14:
			case 27:
				stringId = 2131824019;
				break;
			case 15:
				stringId = 2131824028;
				break;
			case 16:
				stringId = 2131824015;
				break;
			case 17:
			case 28:
				stringId = 2131824025;
				break;
			case 18:
				stringId = 2131824032;
				break;
			case 29:
			case 46:
			case 63:
				stringId = 2131820556;
				break;
			case 30:
			case 47:
			case 64:
				stringId = 2131820552;
				break;
			case 31:
			case 48:
			case 65:
				stringId = 2131820554;
				break;
			case 32:
			case 49:
			case 66:
				stringId = 2131820559;
				break;
			case 33:
			case 50:
			case 67:
				stringId = 2131820560;
				break;
			case 34:
			case 51:
			case 68:
				stringId = 2131820551;
				break;
			case 35:
			case 52:
			case 69:
				stringId = 2131820555;
				break;
			case 36:
			case 53:
			case 70:
				stringId = 2131820553;
				break;
			case 37:
			case 54:
			case 71:
				stringId = 2131820561;
				break;
			case 38:
			case 55:
			case 72:
				stringId = 2131820550;
				break;
			case 39:
			case 56:
			case 73:
				stringId = 2131820557;
				break;
			case 40:
			case 57:
			case 74:
				stringId = 2131820558;
				break;
			case 41:
			case 58:
			case 75:
				stringId = 2131820548;
				break;
			case 42:
			case 59:
			case 76:
				stringId = 2131820546;
				break;
			case 43:
			case 60:
			case 77:
				stringId = 2131820544;
				break;
			case 44:
			case 61:
			case 78:
				stringId = 2131820547;
				break;
			case 45:
			case 62:
			case 79:
				stringId = 2131820545;
				break;
			default:
				stringId = 0;
				break;
		}
		return stringId;
	}

	/**
	 * Null input or malformed JSON yields null.
	 */
	public static Map jsonToMap(String json) {
		if (json != null) {
			try {
				// Only a JSON object parses; an array or bare value throws JSONException and gives
				// null.
				JSONObject object = new JSONObject(json);
				HashMap map = new HashMap<>();
				JsonUtil.toMap(object, map, null);
				return map;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Same four codes as the 10000 branch of isKnownErrorCode.
	 */
	public static boolean isCode10000Group(int code) {
		boolean bRet = false;
         
	    switch(code) {
	    case 10000:
	        bRet = true;
	        break;
	    case 10014:
	    	bRet = true;
		    break;
	    case 10015:
	    	bRet = true;
			  break;      
	    case 10017:
	    	bRet = true;
			  break;
	    default:
		   break;
	    }
         
	    return bRet;
	}

	/**
	 * Builds one value per day of the week (graphType other than 2 and 3), per day of the month
	 * (2) or per month of the year (3). A period with no record contributes 0.0. Returns null only
	 * when there is no app context.
	 */
	public static ArrayList buildChartValues(int ntype, long t1, int graphType, boolean bUseRawValue ){
		ArrayList values = null;
		Context ctx = getAppContext();
        if (ctx == null) {
            return values;
        }
		long tempTime;
		int count;
		if (graphType == 2) {
			tempTime = DateUtils.getMonthStart(t1);
			count = DateUtils.getDaysInMonth(t1);
		} else if (graphType == 3) {
			tempTime = DateUtils.getYearStart(t1);
			count = 12;
		} else {
			// Seven entries from DateUtils.getWeekStart, one per 86400 seconds.
			tempTime = DateUtils.getWeekStart(t1);
			count = 7;
		}
		
        HealthRecord _r;
        for (int xy = 0; xy < count; xy++)
        {
        	if (graphType == 3) {
	        	// Months are stepped in fixed 31-day strides from the year start. The drift stays
	        	// under a month (the last probe is 341 days in), so the timestamp for index xy
	        	// lies inside month xy.
	        	_r = DisplayUtils.getMonthRecord(2678400 * xy + tempTime);
        	} else {
	        	// Each day is probed at a fixed 86400-second stride from the period start.
	        	_r = DisplayUtils.getDayRecord(86400 * xy + tempTime);
        	}
        	
        	// getStatValueFromRecord also returns 0 for a null record; this test only skips the
        	// call.
        	double val = _r != null ? ClingCommonUtil.getStatValueFromRecord(ntype, _r, bUseRawValue) : 0.0;
        	if (values == null) {
        		values = new ArrayList<Double>();
        	}
        	
    		// The indexed add keeps values positional: entry xy is period xy.
    		values.add(xy, val);
        }
 
		return values;
	}

	/**
	 * Same cut points as getStringByMinutes: 14400, 21600 and 28800.
	 */
	public static int getHistogramColor2(int distance) {
		int colorS;
		
		int colorLevel1 = GroupStatisticsHistogramView.statColorIds2[0];
		int colorLevel2 = GroupStatisticsHistogramView.statColorIds2[1];
		int colorLevel3 = GroupStatisticsHistogramView.statColorIds2[2];
		int colorLevel4 = GroupStatisticsHistogramView.statColorIds2[3];
		colorS = colorLevel1;
		if (distance >= 14400) {
			if (distance >= 14400 && distance < 21600) {
				colorS = colorLevel2;
			}
			else if (distance >= 21600 && distance < 28800) {
				colorS = colorLevel3;
			}
			else if (distance >= 28800) {
				colorS = colorLevel4;
			}
		}
		
		return colorS;
	}

	/**
	 * Same pairing as getSportNameId. The 29–79 range returns the same strings as there.
	 */
	public static int getSportTitleId(int type) {
		int stringId;
		switch (type) {
			case 0:
				stringId = 2131823075;
				break;
			case 1:
				stringId = 2131823077;
				break;
			case 2:
				stringId = 2131823070;
				break;
			case 3:
				stringId = 2131823072;
				break;
			case 4:
				stringId = 2131823069;
				break;
			case 5:
				stringId = 2131823073;
				break;
			case 6:
			case 19:
				stringId = 2131823067;
				break;
			case 7:
			case 20:
				stringId = 2131823065;
				break;
			case 8:
			case 21:
				stringId = 2131823060;
				break;
			case 9:
			case 22:
				stringId = 2131823061;
				break;
			case 10:
			case 23:
				stringId = 2131823066;
				break;
			case 11:
			case 24:
				stringId = 2131823059;
				break;
			case 12:
			case 25:
				stringId = 2131823064;
				break;
			case 13:
			case 26:
				stringId = 2131823063;
				break;
			case 14:
			case 27:
				stringId = 2131823062;
				break;
			case 15:
				stringId = 2131823071;
				break;
			case 16:
				stringId = 2131823058;
				break;
			case 17:
			case 28:
				stringId = 2131823068;
				break;
			case 18:
				stringId = 2131823076;
				break;
			case 29:
			case 46:
			case 63:
				stringId = 2131820556;
				break;
			case 30:
			case 47:
			case 64:
				stringId = 2131820552;
				break;
			case 31:
			case 48:
			case 65:
				stringId = 2131820554;
				break;
			case 32:
			case 49:
			case 66:
				stringId = 2131820559;
				break;
			case 33:
			case 50:
			case 67:
				stringId = 2131820560;
				break;
			case 34:
			case 51:
			case 68:
				stringId = 2131820551;
				break;
			case 35:
			case 52:
			case 69:
				stringId = 2131820555;
				break;
			case 36:
			case 53:
			case 70:
				stringId = 2131820553;
				break;
			case 37:
			case 54:
			case 71:
				stringId = 2131820561;
				break;
			case 38:
			case 55:
			case 72:
				stringId = 2131820550;
				break;
			case 39:
			case 56:
			case 73:
				stringId = 2131820557;
				break;
			case 40:
			case 57:
			case 74:
				stringId = 2131820558;
				break;
			case 41:
			case 58:
			case 75:
				stringId = 2131820548;
				break;
			case 42:
			case 59:
			case 76:
				stringId = 2131820546;
				break;
			case 43:
			case 60:
			case 77:
				stringId = 2131820544;
				break;
			case 44:
			case 61:
			case 78:
				stringId = 2131820547;
				break;
			case 45:
			case 62:
			case 79:
				stringId = 2131820545;
				break;
			default:
				stringId = 0;
				break;
		}
		return stringId;
	}

	/**
	 * Index 1 selects English, 2 simplified Chinese, 3 traditional Chinese, and any other value
	 * the default locale. Only this context's Resources are updated.
	 */
	public static void switchLanguage(Context context,final int nLanguageIndex) {
		
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		LogUtil.logInfo(TAG, "zju ClingcommonUtil switchLanguage nLanguageIndex is "+nLanguageIndex);
		if (nLanguageIndex == 2) {
			config.locale = Locale.SIMPLIFIED_CHINESE; 
		}else if (nLanguageIndex == 3) {
			config.locale = Locale.TRADITIONAL_CHINESE; 
		}else if (nLanguageIndex == 1) {
			config.locale = Locale.ENGLISH; 
		} else {
			config.locale = Locale.getDefault();
		}
		
		LogUtil.logInfo(TAG, 
				"zju ClingcommonUtil switchLanguage config.locale is "+config.locale.getLanguage()+"****"+config.locale.getDisplayLanguage());
		// Updates the Resources of the context passed in; views already inflated keep their text
		// until they load resources again.
		resources.updateConfiguration(config, dm);
	}

	/**
	 * True for 10000, 10006–10012 and 10014–10017. 10001–10005 and 10013 are excluded.
	 */
	public static boolean isCode10000Set(int code) {
        boolean bRet = false;
         
        switch(code) {
        case 10000:
        	bRet = true;
   		    break;
        case 10006:
        	bRet = true;
   		    break;
        case 10007:
        	bRet = true;
   		    break; 
        case 10008:
        	bRet = true;
   		    break;
        case 10009:
        	bRet = true;
   		    break;     
        case 10010:
        	bRet = true;
   		    break;
        case 10011:
        	bRet = true;
   		    break;
        case 10012:
        	bRet = true;
   		    break;     
        case 10014:
        	bRet = true;
   		    break;
        case 10015:
        	bRet = true;
   		    break;
        case 10016:
        	bRet = true;
   		    break;      
        case 10017:
        	bRet = true;
   		    break;
        default:
   		break;
        }
         
        return bRet;
	}

	/**
	 * graphType 0 builds a minute timeline for the day of t1, with sportType passed through as the
	 * bucket size. Other graph types build per-day or per-month values.
	 */
	public static ArrayList buildChartByType(int timeType, long t1, int graphType, int sportType, boolean bUseRawValue) {
		ArrayList arrayList = null;
		if (graphType == 0) {
			// Passes bScale true, so leading buckets are padded and sleep reads the previous-day
			// window; bAggregate false keeps additive types summed.
			arrayList = buildTimeChart(timeType, t1, sportType, true, false, bUseRawValue);
		}
		else {
			arrayList = buildChartValues(timeType, t1, graphType, bUseRawValue);
		}

		return arrayList;
	}

	/**
	 * value100 is compared in seconds: the cut points 4 × 60 × 60, 6 × 60 × 60 and 8 × 60 × 60 are
	 * 14400, 21600 and 28800.
	 */
	public static String getStringByMinutes(int value100) {
		int txtId = 0; 
		if (value100 < 4 * 60 * 60) {
			txtId = 2131823908;
		}
		else if (value100 >= 4 * 60 * 60 && value100 < 6 * 60 * 60) {
			txtId = 2131823909;
		}
		else if (value100 >= 6 * 60 * 60 && value100 < 8 * 60 * 60 ) {
			txtId = 2131823915;
		}
		else if (value100 >= 8 * 60 * 60 ) {			
			txtId = 2131823910;
		}
		else {
			return null;
		}
		
		return getAppContext().getResources().getString(txtId);
	}

	/**
	 * Types 6 and 7 share an id; others return 0.
	 */
	public static int getSummaryColorId(int type) {
		switch (type) {
		case 0:
			return 2131099924;
		case 1:
			return 2131099925;
		case 5:
			return 2131099923;
		case 6:
		case 7:
			return 2131099922;
		default:
			return 0;
		}
	}

	/**
	 * Copies the decor view's drawing cache without the status bar: the top frame.top pixels are
	 * cut off, and the width comes from the display metrics. Returns null when the cache is
	 * unavailable or any error, including OutOfMemoryError, occurs.
	 */
	public static Bitmap captureWindowBitmap(Activity context) {
        Bitmap bitmap = null;
        try {
            View view = context.getWindow().getDecorView();
            // The cache holds the last render of the whole decor view, status bar included.
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap b1 = view.getDrawingCache();
            if(b1==null){
                LogUtil.logInfo(TAG, "drawing cache is null");
                return  bitmap;
            }
            Rect frame = new Rect();
            context.getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(frame);
            // frame.top is the first visible row below the status bar, used as the crop offset.
            int statusBarHeight = frame.top;

            System.out.println(statusBarHeight);

            DisplayMetrics dm = DisplayUtils.getDisplayMetrics(context);
            int width = dm.widthPixels;
            int height = view.getHeight();

            height = height-statusBarHeight;

            // Crops from statusBarHeight down, the screen width wide and the remaining view height
            // tall. A region outside b1 throws and is caught, giving null.
            bitmap = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height);
            view.destroyDrawingCache();
        } catch (OutOfMemoryError e) {
        }catch (Exception ee){
        }

        return bitmap;
    }

	/**
	 * Inclusive range; 10013 and 10016 are added only by isCode10001to10013.
	 */
	public static boolean isCode10001to10012(int code) {
		return code >= 10001 && code <= 10012;
	}

	/**
	 * Reads the minute data for [t1, t2] and buckets it with leading zero padding (bScale true).
	 */
	public static ArrayList buildBubbleChart(int ntype, long t1, long t2, int scaleSize) {
		ArrayList lists = queryDbList(t1, t2);

		return buildBubbleValues(ntype, t1, t2, scaleSize, true, lists);
	}

	/**
	 * Levels 1–4 have colour ids; others return 0.
	 */
	public static int getLevelBarColorId(int level) {
		switch (level) {
		case 1:
			return 2131100159;
		case 2:
			return 2131100160;
		case 3:
			return 2131100162;
		case 4:
			return 2131100161;
		default:
			return 0;
		}
	}

	/**
	 * Reads one field per chart type; bUseRawValue matters only for type 1. Unknown types and a
	 * null record give 0.
	 */
	public static double getStatValueFromRecord(int ntype, HealthRecord _r, boolean bUseRawValue){
		double retVal = 0;
		if (_r != null) {
			switch (ntype) {
			case 0:
			{
				retVal = _r.heartRate;
				break;
			}
			case 1:
			{
				retVal = _r.skinTemperature;
				if (bUseRawValue) {
					retVal = _r.skinTemperature;
				}
				return retVal;
			}
			case 2:
			{
				retVal = _r.sleepTotal;
				break;
			}
			case 3:
			{
				retVal = _r.stepTotal;
				break;
			}
			case 4:
			{
				// Calories and stress return at once; the other cases break to the shared return
				// with the same effect.
				return _r.caloriesTotal;
			}
			case 5:
			{
				retVal = _r.distanceTotal;
				break;
			}
			case 15:
			{
				retVal = _r.heartRate;
				break;
			}
			case 20:
			{
				retVal = _r.spo2Last;
				break;
			}
			case 22:
			{
				return _r.stressLast;
			}
			
			default:
				break;
			}
		}
		return retVal;
	}

	// Removes the "_c_..." size suffix before the file extension.
	public static String stripSizeSuffix(String url) {
		if (url != null && url.contains("_c_")) {
			int start = url.indexOf("_c_");
			int end = url.indexOf(".", start);
			// start > 0 leaves names that begin with "_c_" untouched. replace() removes every
			// occurrence of the matched piece. Example: "a_c_200x200.jpg" becomes "a.jpg".
			if (start > 0 && end > start) {
				url = url.replace(url.substring(start, end), "");
			}
		}
		return url;
	}

	/**
	 * Union of the listed sets. Codes 17, 18 and 20 fall outside it.
	 */
	public static boolean isRecognizedCode(int code) {
		return isCode11001to11012(code) || isCode10001to10012(code) || isCode9001to9012(code) || isCode4000or4001(code)
				|| isCode5000or5001(code) || isCode6000or6001(code) || isCode7000or7001(code) || isCode8000or8001(code)
				|| isCode0to16(code) || isCode19or21(code) || isCode1000or1001(code) || isCode2000(code) || isCode3001(code);
	}

	/**
	 * Builds bubble-chart points for the samples in lists between t1 and t2, one per bucket of
	 * scaleSize minutes. Returns null only when lists is null. scaleSize must be positive for the
	 * stepping loops to advance.
	 */
	public static ArrayList buildBubbleValues(int ntype, long t1, long t2, int scaleSize, boolean bScale, ArrayList lists){
		Integer zero = 0;
		LogUtil.logInfo(TAG, "getChartValuesInBubbleByMinuteData");
		if (lists == null) {
			return null;
		}
		
		ArrayList values = new ArrayList<Double>();
		// A negative size becomes 0; the javadoc's rule that it must be positive still applies.
		if (scaleSize < 0) {
			scaleSize = 0;
		}
		if (lists.size() > 0) {
			// Minutes from t1 to the first sample. When bScale is set, one leading zero is added
			// per scaleSize minutes.
			int loopCount = (int) Math.floor((((MinuteData) lists.get(0)).minuteTimestamp - t1) / 60L);
			int offset = 0;
			// Long division before floor drops partial minutes. Example: a first sample 125
			// seconds after t1 gives loopCount 2; with scaleSize 1 that adds two zeros.
			if (bScale && loopCount > 0) {
				for (int xy = 0; xy < loopCount; xy = xy + scaleSize ,offset++) {
					values.add(offset, zero);
				}
			}
			
			// Buckets start at list indexes 0, scaleSize, 2 × scaleSize, so they group by sample
			// count, not by time.
			for (int xy = 0; xy < lists.size(); xy = xy + scaleSize) {
				long time = ((MinuteData) lists.get(xy)).minuteTimestamp;
				if (time > t2) {
					return values;
				}

				if (time >= t1) {
					double val = 0.0;
					double summationVal = 0;
					for (int syStart = 0; syStart < scaleSize; syStart++) {
						int tempInd = xy + syStart;
						if (tempInd >= lists.size()) {
							break;
						}
						MinuteData testdaba = (MinuteData)lists.get(tempInd);
						double dTemp = ClingCommonUtil.getMinuteValue(ntype, testdaba, false);
						// Types 0, 1, 2 and 6 keep the bucket maximum; all other types are summed.
						if (ntype != 1 && ntype != 0 && ntype != 2 && ntype != 6) {
							// Summed types include steps, calories and distance (3, 4 and 5).
							summationVal = summationVal + dTemp;
						} else if (dTemp > summationVal) {
							summationVal = dTemp;
						}
					}
					
					// For sleep, a bucket value outside 1..3 is plotted as 0. Other types pass
					// through unchanged.
					if (ntype != 2 || !(summationVal > 3.0) && !(summationVal < 1.0)) {
						// val stays 0 when a sleep maximum lies outside 1..3.
						val = summationVal;
					}
					// Samples add Double values while padding adds Integer zeros, so readers must
					// accept both Number types.
					values.add(offset, Double.valueOf(val));
					offset++;
				}
			}
			return values;
		}
		// With no samples the range is filled with one zero per minute, count = (t2 - t1) / 60 +
		// 1. Example: a 3600-second range gives 61 entries.
		int nsecondDur = (int)(t2 - t1);
		int count = nsecondDur / 60 + 1;
		int offset = 0;
		for (int xy = 0; xy < count ; xy = xy + scaleSize) {
			for (int syStart = 0; syStart < scaleSize && xy + syStart < count; syStart++ ,offset++) {
				values.add(offset, zero);
			}
		}
       
		return values;
	}

	/**
	 * Gives each ASCII digit its own size span; other characters keep their style.
	 */
	public static SpannableString formatSpannableDigits(String strContent, int sp){
		SpannableString clsesmsSpannableString = new SpannableString(strContent);
		for (int xy = 0; xy < strContent.length(); xy++) {
			// Each digit gets its own span, so 123 becomes three one-character spans.
			if (strContent.charAt(xy) >= '0' && strContent.charAt(xy) <= '9') {
				// 34 is SPAN_EXCLUSIVE_INCLUSIVE, so text inserted right after a digit takes its
				// size.
				clsesmsSpannableString.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(sp), null, null), xy, xy+1, 34);
				
			}
		}
		return clsesmsSpannableString;
	}

	/**
	 * Reads one field of a minute sample per chart type; null samples and unknown types give 0.
	 * buildChartList and buildBubbleValues call it for every sample.
	 */
	public static double getMinuteValue(int ntype, MinuteData _database, boolean bUseRawValue){
		double retVal = 0;
		if (_database != null) {
			switch (ntype) {
			case 0:
			{
				retVal = _database.heartRate;
				break;
			}
			case 1:
			{
				return bUseRawValue ? _database.skinTemperature : _database.skinTemperature;
			}
			case 2:
			{
				double hval = _database.sleepState;
				// Sleep states outside 1..3 are returned as 0.
				if (!(hval > 3.0) && !(hval < 1.0)) {
					// Example: states 1, 2 and 3 pass, 0 and 4 return 0.
					retVal = hval;
				} 
				return retVal;
			}
			case 3:
			{
				// Steps are walkSteps plus runSteps.
				retVal = _database.walkSteps + _database.runSteps;
				break;
			}
			case 4:
			{
				return _database.calories;
			}
			case 5:
			{
				retVal = _database.distance;
				break;
			}
			case 6:
			{
				retVal = _database.uvIndex;
				break;
			}
			case 9:
			{
				retVal = _database.voc;
				break;
			}
			case 15:
			{
				// Packs both pressures into one number, so a single max picks the highest systolic
				// and uses diastolic to break ties. Example: 120/80 becomes 120080.
				retVal = _database.bpHp * 1000 + _database.bpLp;
				break;
			}
			case 20:
			{
				retVal = _database.spo2;
				break;
			}
			case 21:
			{
				return _database.hrv;
			}
			case 22:
			{
				return _database.stress;
			}
			default:
				break;
			}
		}
		return retVal;
	}

	/**
	 * Covers 9001–9013 and 9016. 9014, 9015 and 9017 are excluded.
	 */
	public static boolean isCode9001Group(int code) {
		 boolean bRet = false;
         
         switch(code) {
 	        case 9001:
 	        	bRet = true;
 			    break;
 	        case 9002:
 	        	bRet = true;
 			    break;
 	        case 9003:
 	        	bRet = true;
 				break;
 	        case 9004:
 	        	bRet = true;
 				break; 
 	        case 9005:
 	        	bRet = true;
 				break;
 	        case 9006:
 	        	bRet = true;
 			    break;
 	        case 9007:
 	        	bRet = true;
 			    break;
 	        case 9008:
 	        	bRet = true;
 				break;
 	        case 9009:
 	        	bRet = true;
 				break; 
 	        case 9010:
 	        	bRet = true;
 				break;
 	        case 9011:
 	        	bRet = true;
 			    break;
 	        case 9012:
 	        	bRet = true;
 			    break;
 	        case 9013:
 	        	bRet = true;
 				break;
 	        case 9016:
 	        	bRet = true;
 				break; 
 	        default:
 	        	break;
         }
         
         return bRet;
	}

	/**
	 * The previous-day window is used only for sleep (ntype 2) with bScale. Heart rate (ntype 0)
	 * is never max-aggregated, so it is always averaged.
	 */
	public static ArrayList buildTimeChart(int ntype, long t1, int scaleSize, boolean bScale, boolean bAggregate, boolean bUseRawValue) {

		// The previous-day window applies only to ntype 2 with bScale set.
		ArrayList lists = queryDailyData(t1, bScale && (ntype == 2));
		
		// bPadStart is always true from here, so leading zero buckets are added.
		return buildChartList(ntype, t1, scaleSize, bScale, bAggregate && (ntype != 0), true, lists, bUseRawValue);
	}

	/**
	 * Hub of the spannable formatters: a null builder makes applySpanHighlights create one, and -1
	 * for floatColor sets size only.
	 */
	public static SpannableStringBuilder formatSpannableString(String text, int sp, int floatColor){
		return formatSpannableWithBuilder(text, null, sp, floatColor);
	}

	/**
	 * subType 0 matters only for type 14, where isDurationType(0) is false, so type 14 prints one
	 * decimal.
	 */
	public static String formatValueString(int type, double value){
		return formatValueByType(type, value, 0);
	}

	/**
	 * Same four codes as the 9000 branch of isKnownErrorCode.
	 */
	public static boolean isCode9000Group(int code) {		
		boolean bRet = false;
		if (code == 9000 || code == 9014 || code == 9015 || code == 9017) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Turns one day of minute samples into chart points, one per bucket of scaleSize minutes. The
	 * day starts at the day start of t1, or 12 hours earlier for sleep (ntype 2) when bPrevDay is
	 * set, and ends 86400 seconds later. Returns null when lists is null or empty. scaleSize must
	 * be positive, because every loop here advances by it.
	 */
	public static ArrayList buildChartList(int ntype, long t1, int scaleSize, boolean bPrevDay, boolean bAggregate, boolean bPadStart, ArrayList lists, boolean bUseRawValue){
		if (lists == null || lists.size() <= 0) return null;
		ArrayList values = new ArrayList<Double>();
		
		// dt is the day start in seconds.
		long dt = DateUtils.getDayStart(t1);
		if (bPrevDay && ntype == 2) {
			dt = dt - 43200L;
		}
		// The day end is a fixed 86400 seconds after dt.
		long t2 = 86400L + dt;
		int agCount = 0;
		if (scaleSize < 0) {
			scaleSize = 0;
		}
		if (lists.size() > 0) {
			// Minutes from the day start to the first sample. Leading zeros are padded in, one per
			// scaleSize minutes. Example: a first sample 95 minutes after dt with scaleSize 10
			// gives 10 zero entries (xy = 0, 10, … 90).
			int loopCount = (int) Math.floor((((MinuteData) lists.get(0)).minuteTimestamp - dt) / 60L);
			
			// Shared write position for padding and bucket points, so each new entry follows the
			// last.
			int offset = 0;
			if (bPadStart && loopCount > 0) {
				for (int xy = 0; xy < loopCount; xy = xy + scaleSize ,offset++) {
					values.add(offset, Integer.valueOf(0));
				}
			}
			
			// A bucket is placed by the timestamp of its first sample only. Once that sample lies
			// past the day end, the list built so far is returned. Buckets that start before dt
			// add no point.
			for (int xy = 0; xy < lists.size(); xy = xy + scaleSize) {
				// Only the bucket's first sample is compared with the day bounds.
				long time = ((MinuteData) lists.get(xy)).minuteTimestamp;
				if (time > t2) {
					return values;
				}

				if (time >= dt) {
					double summationVal = 0;
					for (int syStart = 0; syStart < scaleSize; syStart++) {
						int tempInd = xy + syStart;
						if (tempInd >= lists.size()) {
							break;
						}
						MinuteData testdaba = (MinuteData)lists.get(tempInd);
						double dTemp = ClingCommonUtil.getMinuteValue(ntype, testdaba, bUseRawValue);
						// Types other than 1, 2, 6, 9 and 15 are summed over the bucket, unless
						// bAggregate is set. Those types, and everything when aggregating, keep
						// the largest value in the bucket instead.
						if (!bAggregate && ntype != 1 && ntype != 2 && ntype != 6 && ntype != 9 && ntype != 15) {
							// heart rate only averages minutes with a reading
							if (ntype == 0) {
								// Minutes without a reading are skipped and not counted.
								if (!(dTemp > 0.0)) {
									continue;
								}
								// agCount counts only readings above 0, so empty minutes do not
								// pull the average down. Example: 60, 0 and 80 in one bucket
								// average 70.
								agCount++;
							}
							summationVal = summationVal + dTemp;
						} else if (dTemp > summationVal) {
							summationVal = dTemp;
						}
					}
					
					double val = 0.0;
					// A sleep bucket maximum outside 1..4 plots as 0, and 3 or more is drawn as 4.
					// Example: 2 stays 2, 3 becomes 4.
					if (ntype == 2) {
						// Example: a bucket maximum of 0.5 plots 0, and 5 also plots 0.
						if (!(summationVal > 4.0) && !(summationVal < 1.0)) {
							if (!(summationVal >= 3.0)) {
								val = summationVal;
							} else {
								val = 4.0;
							}
						}
					} else if (ntype != 0) {
						// Non-sleep, non-heart-rate types plot the sum or maximum as is.
						val = summationVal;
					} else if (agCount > 0) {
						// A bucket with no reading plots 0, never dividing by zero.
						val = summationVal / agCount;
					}
					
					// Bucket points are Double while padding is Integer, so readers must accept
					// both Number types.
					values.add(offset, Double.valueOf(val));
					offset++;
				}
				// Reset for every bucket, including buckets before dt that added no point.
				agCount = 0;
			}
			return values;
		}
		int offset = 0;
		for (int xy = 0; xy < 1440; xy = xy + scaleSize) {
			for (int syStart = 0; syStart < scaleSize && xy + syStart < 1440; syStart++ ,offset++) {
				values.add(offset, Integer.valueOf(0));
			}
		}
        
		return values;
	}

	/**
	 * Only the first occurrence of each part is styled. When _ss or _cs is shorter than colors,
	 * later parts reuse the last size and colour read. A part that is not found still uses up an
	 * index.
	 */
	public static SpannableStringBuilder buildColoredSpans(String origString, ArrayList colors, int[] _ss, int[] _cs){
		SpannableStringBuilder spannable = new SpannableStringBuilder(origString);
		if (colors == null || colors.size() <= 0) {
			return spannable;
		}
		int ind = 0;
		int sp = 0;
		ColorStateList csl = null;
		for (String colorString: (ArrayList<String>)colors) {
			// indexOf searches the whole text each time, so a part repeated in colors styles the
			// same first occurrence.
			int index = origString.indexOf(colorString);
			if (_ss != null && ind < _ss.length) {
				sp = _ss[ind];
			}
			if (_cs != null && ind < _cs.length) {
				csl = ColorStateList.valueOf(_cs[ind]);
			}
			if (index >= 0) {
				// spToPx converts sp to pixels; sp stays 0 when _ss is null or shorter than the
				// list.
				spannable.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(sp), csl, null), index, index + colorString.length(), 34);
			}
			++ind;
		}
		
		return spannable;
	}

	/**
	 * Unlisted types give an empty string. Type 14 uses subType to choose between a duration and
	 * one decimal.
	 */
	public static String formatValueByType(int type, double nval, int subType) {
		String str = "";
		switch (type) {
		case 0:
			str = formatCountLabel((int)nval);
			break;
		case 1:
			str = formatOneDecimalUnit(nval);
			break;
		case 2:
			str = formatDuration((long)nval);
			break;
		case 3:
			str = formatCountWithUnit((int)nval);
			break;
		case 4:
			str = formatCountKg(nval);
			break;
		case 5:
			str = formatDistance(nval);
			break;
		case 6:
			str = formatOneDecimal(nval);
			break;
		case 9:
			str = formatIntegerString(nval);
			break;
		case 13:
			str = formatDuration((long)nval);
			break;
		case 14:
			if (!isDurationType(subType)) {
				str = String.format(Locale.US, "%.1f", nval);
			} else {
				str = TimeFormat.formatDuration((long)nval);
			}
			break;
		case 15:
			// mmhg is a literal, not a resource, so applySpanHighlights does not style it.
			str = String.format(Locale.US, "%.0fmmhg", nval);
			break;
		case 16:
			// No locale is given, so the default locale's decimal separator applies, unlike the
			// Locale.US branches above.
			str = String.format("%.1f", nval);
			break;
		case 20:
			str = String.format("%.0f%%", nval);
			break;
		case 22:
			// The suffix is in stringIds, so spannable wrappers style it.
			str = String.format("%.0f" + getAppContext().getResources().getString(2131824185), nval);
			break;
		default:
			break;
		}
		return str;
	}

	/**
	 * 9000, 9006–9012 and 9014–9017, the same pattern isCode10000Set and isCode11000Set use.
	 */
	public static boolean isCode9000Group2(int code) {
		boolean bRet = false;
		
		if (code == 9000 || code == 9006 || code == 9007 || code == 9008 || code == 9009 || code == 9010 || code == 9011 || 
				code == 9012 || code == 9014 || code == 9015 || code == 9016 || code == 9017) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Several types share icons; getProfileIconId uses these same ids for the matching app types.
	 */
	public static int getAppIconIdByType(int type) {
		switch (type) {
		case 1:
			return 2131230927;
		case 2:
			return 2131230958;
		case 3:
			return 2131230950;
		case 4:
			return 2131230960;
		case 5:
			return 2131231769;
		case 6:
			return 2131230940;
		case 7:
			return 2131230933;
		case 8:
			return 2131230942;
		case 9:
		case 23:
			return 2131230825;
		case 10:
			return 2131231184;
		case 16:
			return 2131231185;
		case 18:
		case 19:
		case 20:
			return 2131232020;
		case 21:
		case 25:
			return 2131231714;
		case 22:
		case 24:
			return 2131232110;
		default:
			return 0;
		}
	}

	/**
	 * Splits str at line breaks and styles each line by its index.
	 */
	public static SpannableStringBuilder buildNewlineSpans(String str, int[] _ss, int[] _cs){
		String cstr = "\n";
		return buildSpansTwoStrings(cstr, str, _ss, _cs);
	}

	/**
	 * Bands split at 5000, 10000 and 17000, matching getRangeLabel.
	 */
	public static int getHistogramColor3(int calories) {
		int colorS;
		
		int colorLevel1 = GroupStatisticsHistogramView.statColorIds1[0];
		int colorLevel2 = GroupStatisticsHistogramView.statColorIds1[1];
		int colorLevel3 = GroupStatisticsHistogramView.statColorIds1[2];
		int colorLevel4 = GroupStatisticsHistogramView.statColorIds1[3];
		colorS = colorLevel1;
		if (calories >= 5000) {
			if (calories >= 5000 && calories < 10000) {
				colorS = colorLevel2;
			}
			else if (calories >= 10000 && calories < 17000) {
				colorS = colorLevel3;
			}
			else if (calories >= 17000) {
				colorS = colorLevel4;
			}
		}
		
		return colorS;
	}

	public static boolean isEmail(String email){

    	String str="^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";

    	if (TextUtils.isEmpty(str)) return false;

    	else return email.matches(str);

    }

	/**
	 * Inclusive range; 9013 is outside, unlike isCode9001to9013Set.
	 */
	public static boolean isCode9001to9012(int code) {
		boolean bRet = false;
		if (code >= 9001 && code <= 9012) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Types 0, 11–15, 17 and unlisted types return 0.
	 */
	public static int getAppNameIdByType(int type) {
		switch (type) {
		case 1:
			return 2131822442;
		case 2:
			return 2131822441;
		case 3:
			return 2131822440;
		case 4:
			return 2131822450;
		case 5:
			return 2131822447;
		case 6:
			return 2131822449;
		case 7:
			return 2131822446;
		case 8:
			return 2131822445;
		case 9:
		case 23:
			return 2131822439;
		case 10:
			return 2131822443;
		case 16:
			return 2131822444;
		case 18:
			return 2131822448;
		case 19:
		case 20:
			return 2131822451;
		case 21:
			return 2131822453;
		case 22:
			return 2131822454;
		case 24:
			return 2131822452;
		case 25:
			return 2131822455;
		default:
			return 0;
		}
	}

	public static SpannableStringBuilder buildSpansFromText(String mTitle, int[] _ss, int[] _cs) {
		String clsessv = mTitle;
		SpannableStringBuilder clsesbd = new SpannableStringBuilder(clsessv);
		// Styles the parts DisplayUtils.splitHighlightParts finds in mTitle, using _ss and _cs by
		// part order.
		clsesbd = buildColoredSpans(clsessv, DisplayUtils.splitHighlightParts(mTitle), _ss, _cs);
		 
		return clsesbd;
	}

	/**
	 * Same cut points as getHistogramColor3: 4999 gives the first label, 5000 the second, 17000
	 * the last.
	 */
	public static String getRangeLabel(int minutes) {
		int resId = 0;
		
		if (minutes < 5000) {
			resId = 2131823995;
		} 
		else if (minutes >= 5000 && minutes < 10000) {
			resId = 2131823990;
		} 
		else if (minutes >= 10000 && minutes < 17000) {
			resId = 2131823989;
		} 
		else if (minutes >= 17000) {
			resId = 2131823996;
		} 
		else {
			return null;
		}
		
		return getAppContext().getResources().getString(resId);
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode1000or1001(int code) {
		boolean bRet = false;
		
		if (code == 1000 || code == 1001) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Returns 0 when the folder does not exist.
	 */
	public static long getAvatarCacheSize() {
		File dir = new File(getAppContext().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator
				+ "imgcache_cloud");
		return dir.exists() && dir.isDirectory() ? DisplayUtils.getFolderSize(dir) : 0L;
	}

	/**
	 * ends holds cumulative end offsets: segment i runs from the previous end to ends[i], clamped
	 * to the text length. Example: "12kg" with ends {2, 4} styles [0,2) and [2,4). An end smaller
	 * than the previous one stops styling at that point. A -1 or missing colour means no colour; a
	 * missing size means 0.
	 */
	public static SpannableStringBuilder buildRangeSpans(String text, int[] ends, int[] sizes, int[] colors) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		if (text != null && text.length() > 0 && ends != null && ends.length > 0) {
			int nIndex = 0;
			int start = 0;
			while (nIndex < ends.length) {
				int end = ends[nIndex];
				if (start > end) {
					return spannable;
				}
				if (end > text.length()) {
					end = text.length();
				}
				int clr;
				ColorStateList csl;
				if (colors != null && nIndex < colors.length && (clr = colors[nIndex]) != -1) {
					csl = ColorStateList.valueOf(clr);
				} else {
					csl = null;
				}
				int sp = sizes != null && nIndex < sizes.length ? sizes[nIndex] : 0;
				// Each segment gets a span even when both size and colour are missing.
				spannable.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(sp), csl, null), start, end, 34);
				nIndex++;
				start = end;
			}
			return spannable;
		}
		return spannable;
	}

	/**
	 * Default-locale grouping, then a stringIds label.
	 */
	public static String formatCountWithUnit(int count) {
		NumberFormat nf = new java.text.DecimalFormat("###,###");
		return String.format(Locale.US, "%s%s", nf.format(count), getAppContext().getResources().getString(2131824182));
	}

	/**
	 * Equivalent to 29 <= code <= 45.
	 */
	public static boolean isCode29to45(int code) {
		boolean bRet = false;
		if (code == 29 || code == 30 || code == 31 || code == 32 || code == 33 
				|| code == 34 || code == 35 || code == 36 || code == 37 
				|| code == 38 || code == 39 || code == 40 || code == 41 
				|| code == 42 || code == 43 || code == 44 || code == 45) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 9000 and 9017 both keep the default icon. Codes 0–21 get one of four icons: 3, 10 and 2 each
	 * have their own, and the rest share one.
	 */
	public static int getCodeCircleIconId(int code) {
		int nTemp = 2131232196;
		if (code != 9000) {
			if (code == 9001) {
				nTemp = 2131232263;
			} else if (code == 9002) {
				nTemp = 2131232259;
			} else if (code == 9003) {
				nTemp = 2131232261;
			} else if (code == 9004) {
				nTemp = 2131232266;
			} else if (code == 9005) {
				nTemp = 2131232267;
			} else if (code == 9006) {
				nTemp = 2131232258;
			} else if (code == 9007) {
				nTemp = 2131232262;
			} else if (code == 9008) {
				nTemp = 2131232260;
			} else if (code == 9009) {
				nTemp = 2131232268;
			} else if (code == 9010) {
				nTemp = 2131232257;
			} else if (code == 9011) {
				nTemp = 2131232264;
			} else if (code == 9012) {
				nTemp = 2131232265;
			} else if (code == 9013) {
				nTemp = 2131232199;
			} else if (code == 9014) {
				nTemp = 2131232197;
			} else if (code == 9015) {
				nTemp = 2131232195;
			} else if (code == 9016) {
				nTemp = 2131232198;
			} else if (code != 9017 && code >= 0 && code < errorStringIds.length) {
				// Code 3, 10 or 2 picks its own icon; every other code in 0–21 shares the last.
				nTemp = code == 3 ? 2131232276 : code == 10 ? 2131232273 : code == 2 ? 2131232274 : 2131232275;
			}
		}
		return nTemp;
	}

	/**
	 * No highlight pass: null _nbulds and _shl make buildHighlightSpans skip applySpanHighlights.
	 */
	public static SpannableStringBuilder buildSpansTwoStrings(String str1, String str2, int[] _ss, int[] _cs){
		return buildHighlightSpans(str1, str2, _ss, _cs, null, null);
	}

	/**
	 * breathRate is copied without scaling.
	 */
	public static ArrayList toChartEntriesB(ArrayList entries){
		ArrayList ops = new ArrayList();
		if(entries!=null&&entries.size()>0) {
			Iterator i=entries.iterator();
			while (i.hasNext()){
				MinuteData item= (MinuteData) i.next();
				SpO2Point point=new SpO2Point();
				point.timestamp=item.minuteTimestamp;
				// data2 is left at its default.
				point.data1=item.stress;
				ops.add(point);
			}

		}
		return ops;
	}

	/**
	 * Inclusive 0–16; 17–21 fall outside it, though the tables index up to 21.
	 */
	public static boolean isCode0to16(int code) {
		boolean bRet = false;
		if (code >= 0 && code <= 16) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Types 0, 2, 3 and 10 only; anything else gives 0.
	 */
	public static int getStringIdByTypeV(int type){
		int nId = 0;
		switch (type) {
		case 0:		
			nId = 2131822886;
			break;
		case 10:		
			nId = 2131822883;
			break;					
		case 2:		
			nId = 2131822885;
			break;
		case 3:		
			nId = 2131822884;
			break;
		}
		return nId;
	}

	/**
	 * Splits mLabelText at each occurrence of lHighlight and styles segment n with _ss[n] and
	 * _cs[n]. A -1 or missing colour means no colour; a missing size means 0. Example: "8h",
	 * separator, "30m" styles [0,2) and [3,6). Returns the unstyled text when either string is
	 * null or empty.
	 */
	public static SpannableStringBuilder buildHighlightSpans(String lHighlight, String mLabelText, int[] _ss, int[] _cs, boolean[] _nbulds, int[] _shl) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(mLabelText);
		if (mLabelText == null || mLabelText.length() <= 0 || lHighlight == null || lHighlight.length() <= 0) {
    		return spannable;
    	}
		int endIndex = 0, nIndex = 0;
		int ntemp = 0, nLen = 0;
		do {

			ntemp = mLabelText.indexOf(lHighlight, endIndex);
			if (ntemp < 0) {
				nLen = mLabelText.length();
			} else if (ntemp == 0) {
				endIndex = ntemp + lHighlight.length();
				continue;
			} else {
				nLen = ntemp;
			}
			int clr = -1;
			if (_cs != null && nIndex < _cs.length) {
				clr = _cs[nIndex];
			}
			ColorStateList csl = null;
			if (clr != -1) {
				csl = ColorStateList.valueOf(clr);
			}

			int sp = 0;
			if (_ss != null && nIndex < _ss.length) {
				sp = _ss[nIndex];
			}
			spannable.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(sp), csl, null), endIndex, nLen, 34);

			if (_nbulds != null && _nbulds.length > nIndex && _nbulds[nIndex]) {
				int highlightSp;
				// A missing or non-positive highlight size falls back to the segment size.
				if (_shl == null || _shl.length <= nIndex || (highlightSp = _shl[nIndex]) <= 0) {
					highlightSp = sp;
				}
				// For the last segment ntemp is -1, which applySpanHighlights treats as no upper
				// bound.
				spannable = applySpanHighlights(mLabelText, endIndex, ntemp, spannable, highlightSp, clr);
			}

			// endIndex jumps past the separator; after the last segment it lies beyond the text,
			// which ends the loop.
			endIndex = nLen + lHighlight.length();
			++nIndex;

		} while (ntemp >= 0 && endIndex < mLabelText.length());

		return spannable;
	}

	/**
	 * Calls the view class's own onMeasure, limited by the parent's measured width (AT_MOST) with
	 * an unbounded height. getDeclaredMethod sees only methods declared on the concrete class. So
	 * a view that inherits onMeasure, a parent that is not a View, or any other failure gives 0.
	 */
	public static int measureViaReflection(View itemView, int i) {
		int retSize = 0;
		if (itemView != null) {
			try {
				Class view = itemView.getClass();
				// Also fails for a subclass that inherits onMeasure, because only declared methods
				// are searched.
				Method meth = view.getDeclaredMethod("onMeasure", int.class, int.class);
				meth.setAccessible(true);
				View parent = (View)itemView.getParent();
				meth.invoke(itemView, View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				if (i == 1) {
					retSize = itemView.getMeasuredHeight();
				} else {
					retSize = itemView.getMeasuredWidth();
				}
			} catch (Exception e){};
		}
		return retSize;
	}

	/**
	 * One of the sets joined in isRecognizedCode.
	 */
	public static boolean isCode19or21(int code) {
        boolean bRet = false;
        if (code == 19 || code == 21) {
           bRet = true;
        }
        return bRet;
	}

	/**
	 * Categories 1–5 have their own ids; others keep the default.
	 */
	public static int getCategoryColorId(int category) {
		int colorId = 2131099753;
		switch (category) {
		case 1:
			colorId = 2131099731;
			break;
		case 2:
			colorId = 2131099749;
			break;
		case 3:
			colorId = 2131099751;
			break;
		case 4:
			colorId = 2131099730;
			break;
		case 5:
			colorId = 2131099735;
			break;
		default:
			break;
		}
		return colorId;
	}

	/**
	 * Styles the first occurrence of each stringIds label that starts within [rangeMin, rangeMax].
	 * A negative bound leaves that side open. Labels from extraStringIds ignore the range. A
	 * floatColor of -1 sets size only. Spans are added to str2 when it is given, otherwise to a
	 * new builder. Returns null only for null text.
	 */
	public static SpannableStringBuilder applySpanHighlights(String mLabelText, int rangeMin, int rangeMax, SpannableStringBuilder str2, int sp, int floatColor){
		ColorStateList csl = null;
    	if (mLabelText == null){
    		return null;
    	}
    	SpannableStringBuilder spannable;
		if (str2 != null) {
			spannable = str2;
		}
		else spannable = new SpannableStringBuilder(mLabelText);
    	if (floatColor != -1) {
    		csl = ColorStateList.valueOf(floatColor);
    	}
    	// Labels are resolved from resources on each call, so they follow the current locale.
    	Resources res = getAppContext().getResources();
  
		for(int stringId: stringIds){
			String stringLabel = res.getString(stringId);
			// Only the first occurrence of each label is found, so a label used twice is styled
			// once.
			int index2 = mLabelText.indexOf(stringLabel);
			if ((rangeMin < 0 || index2 >= rangeMin) && (rangeMax < 0 || index2 <= rangeMax) && index2 >= 0){
				spannable.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(sp), csl, null), index2, index2 + stringLabel.length(), 34);
			}
		}
		// These run after stringIds, so a label in both tables receives two spans.
		for(int stringId: extraStringIds){
			String stringLabel = res.getString(stringId);
			int index2 = mLabelText.indexOf(stringLabel);
			if (index2 >= 0) {
				spannable.setSpan(new TextAppearanceSpan(null, 0, DisplayUtils.spToPx(sp), csl, null), index2, index2 + stringLabel.length(), 34);
			}
		}
    			
    	return spannable;
    }

	/**
	 * The suffix is the single extraStringIds entry, so applySpanHighlights styles it even when a
	 * range is given.
	 */
	public static String formatOneDecimalUnit(double distance) {
		return String.format(Locale.US, "%.1f%s", distance, getAppContext().getResources().getString(2131824143));
	}

	/**
	 * Equivalent to 7003 <= code <= 7007.
	 */
	public static boolean isCode7003to7007(int code) {
        boolean bRet = false;
         
        switch(code) {
        case 7003:
        	bRet = true;
   		    break;
        case 7004:
        	bRet = true;
   		    break;
        case 7005:
        	bRet = true;
   		    break; 
        case 7006:
        	bRet = true;
   		    break;
        case 7007:
        	bRet = true;
   		    break;     
        default:
        	break;
        }
         
        return bRet;
	}

	/**
	 * Follows getCodeCircleIconId, except that 9017 has its own title.
	 */
	public static int getCodeTitleId(int code) {
		int nTemp = 2131822304;
		if (code != 9000) {
			if (code == 9001) {
				nTemp = 2131822311;
			} else if (code == 9002) {
				nTemp = 2131822307;
			} else if (code == 9003) {
				nTemp = 2131822309;
			} else if (code == 9004) {
				nTemp = 2131822314;
			} else if (code == 9005) {
				nTemp = 2131822315;
			} else if (code == 9006) {
				nTemp = 2131822306;
			} else if (code == 9007) {
				nTemp = 2131822310;
			} else if (code == 9008) {
				nTemp = 2131822308;
			} else if (code == 9009) {
				nTemp = 2131822316;
			} else if (code == 9010) {
				nTemp = 2131822305;
			} else if (code == 9011) {
				nTemp = 2131822312;
			} else if (code == 9012) {
				nTemp = 2131822313;
			} else if (code == 9013) {
				nTemp = 2131822303;
			} else if (code == 9014) {
				nTemp = 2131822301;
			} else if (code == 9015) {
				nTemp = 2131822299;
			} else if (code == 9016) {
				nTemp = 2131822302;
			} else if (code == 9017) {
				nTemp = 2131822300;
			} else if (code >= 0 && code < errorStringIds.length) {
				nTemp = code == 3 ? 2131822320 : code == 10 ? 2131822317 : code == 2 ? 2131822318 : 2131822319;
			}
		}
		return nTemp;
	}

	/**
	 * No range limit: every unit label found in the text is styled.
	 */
	public static SpannableStringBuilder formatSpannableWithBuilder(String linecaptionString, SpannableStringBuilder inSpannableStringBuilder, int sp, int floatColor){
    	
    	return applySpanHighlights(linecaptionString, -1,-1, inSpannableStringBuilder, sp, floatColor);
    }

	/**
	 * Levels 2–5 have their own ids; 0, 1 and unknown levels share the default.
	 */
	public static int getPressureColorId(int level) {
		int colorId = 2131100213;
		switch (level) {
		case 2:
			colorId = 2131100206;
			break;
		case 3:
			colorId = 2131100205;
			break;
		case 4:
			colorId = 2131100210;
			break;
		case 5:
			colorId = 2131100209;
			break;
		default:
			break;
		}
		return colorId;
	}

	/**
	 * True for 11001–11013 and 11016 only.
	 */
	public static boolean isCode11001to11016(int code) {
		boolean bRet = false;
		if ((code >= 11001 && code <= 11013) || (code == 11016)) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * %s prints h through Integer.toString, so the digits are ASCII whatever the locale.
	 */
	public static String formatHours(long secTotal) {
		int h = 0;
		h = DateUtils.getHours(secTotal);
		return String.format("%s%s", h, getAppContext().getResources().getString(2131824147));
	}

	/**
	 * Fixed colour -7829368; the suffix is a stringIds label.
	 */
	public static SpannableStringBuilder formatSpannableHours(long secTotal) {
		return formatSpannableHoursColored(secTotal, -7829368);
	}

	/**
	 * Level 0 and unknown levels share the default, the first-band id of getColorByLevel.
	 */
	public static int getPressureLevelColorId(int level) {
		int colorId = 2131100183;
		switch (level) {
		case 1:
			colorId = 2131100180;
			break;
		case 2:
			colorId = 2131100182;
			break;
		case 3:
			colorId = 2131100179;
			break;
		default:
			break;
		}
		return colorId;
	}

	/**
	 * Same four codes as the 11000 branch of isKnownErrorCode.
	 */
	public static boolean isCode11000Group(int code) {
		boolean bRet = false;
         
        switch(code) {
        case 11000:
        	bRet = true;
        	break;
        case 11014:
        	bRet = true;
        	break;
        case 11015:
        	bRet = true;
        	break;      
        case 11017:
        	bRet = true;
        	break;
        default:
        	break;
        }
         
        return bRet;
	}

    /**
     * Checks run in order and the first match wins, so an app matching several checks gets the
     * earlier icon.
     */
    public static int getProfileIconId() {
        int profileIconId;
        if (DisplayUtils.isAppType2()) {
            profileIconId = 2131230958;
        } else if (DisplayUtils.isAppType3()) {
            profileIconId = 2131230950;
        } else if (DisplayUtils.isAppType8()) {
            profileIconId = 2131230942;
        } else if (DisplayUtils.isAppType4()) {
            profileIconId = 2131230960;
        } else if (DisplayUtils.isAppType7()) {
            profileIconId = 2131230933;
        } else if (DisplayUtils.isAppType1()) {
            profileIconId = 2131230927;
        } else if (DisplayUtils.isAppType5()) {
            profileIconId = 2131231769;
        } else if (DisplayUtils.isAppType6()) {
            profileIconId = 2131230940;
        } else if (DisplayUtils.isAppType10()) {
            profileIconId = 2131231184;
        } else if (DisplayUtils.isAppType9() || DisplayUtils.isAppType23()) {
            profileIconId = 2131230825;
        } else if (DisplayUtils.isAppType18()) {
            profileIconId = 2131232020;
        } else if (DisplayUtils.isAltLogoApp() || DisplayUtils.isAltLogoAppVariant()) {
            profileIconId = 2131231159;
        } else if (DisplayUtils.isAppType21()) {
            profileIconId = 2131231714;
        } else if (DisplayUtils.isAppType22() || DisplayUtils.isAppType24() || DisplayUtils.isAppType22Variant()) {
            profileIconId = 2131232110;
        } else if (DisplayUtils.isAppType10Variant()) {
            profileIconId = 2131231184;
        } else {
            profileIconId = 2131231141;
        }
        return profileIconId;
    }

	/**
	 * Fixed colour -7829368; formatCountKg truncates and groups.
	 */
	public static SpannableStringBuilder formatSpannableCaloriesGray(double calories) {
		return formatSpannableCalories(calories, -7829368);
	}

	/**
	 * Levels 1–3 have their own ids, all others the fourth.
	 */
	public static int getDistanceLevelShortStringId(int level) {
		switch (level) {
			case 1:
				return 2131825383;
			case 2:
				return 2131825385;
			case 3:
				return 2131825388;
			default:
				return 2131825390;
		}
	}

	/**
	 * formatOneDecimalUnit prints one decimal and the extraStringIds suffix, sized 9.
	 */
	public static SpannableStringBuilder formatSpannableMax(double distance, int floatColor){
		String str = "";
		str = formatOneDecimalUnit(distance);
		
		return formatSpannableString(str, 9, floatColor);
	}

	// ---- the build flavour ----
	// The app runs as one flavour: the cloud-health one (main screen MainCloudHealthActivity),
	// signing in by phone against a private server whose address and port are a setting.

	public static boolean isGeheatPackage() { return true; }
	/**
	 * Each of these follows isGeheatPackage, so they change together if that flag changes.
	 */
	public static boolean isCloudStyle() { return isGeheatPackage(); }
	public static boolean isOemVersion() { return isGeheatPackage(); }
	public static boolean isThemedPackage() { return isGeheatPackage(); }
	public static boolean isPrivateServerBuild() { return isGeheatPackage(); }
	public static boolean isPhoneLoginBuild() { return isGeheatPackage(); }
	public static boolean isClingPackage() { return false; }
	public static boolean isEyetoeyePackage() { return false; }
	public static boolean isAttentionEntryEnabled() { return false; }
	public static boolean isPartnerPackage() { return false; }
	public static boolean isPartnerBrandPackage() { return false; }
	public static boolean isPartnerAppPackage() { return false; }
	public static boolean isPartnerBuild() { return false; }
	public static boolean isAlternatePackage() { return false; }
	public static boolean isAlternateBrand() { return false; }
	public static boolean isAlternateEdition() { return false; }
	public static boolean isAlternateThemePackage() { return false; }
	public static boolean isCustomBrandPackage() { return false; }
	public static boolean isCustomThemePackage() { return false; }
	public static boolean isPhotoPackage() { return false; }
	public static boolean isLightThemeVariant() { return false; }
	public static boolean isLargeDotStyle() { return false; }
	public static boolean isMainAppPackage() { return false; }
	public static boolean isPrimaryApp() { return false; }
	public static boolean isSecondaryApp() { return false; }
	public static boolean isVariantBuild() { return false; }
	public static boolean isSimpleUiVariant() { return false; }
	public static boolean isSimplifiedVariant() { return false; }
	public static boolean isDirectUploadVariant() { return false; }
	public static boolean isFilteredScanBuild() { return false; }
	public static boolean isOrangeNavBuild() { return false; }
	public static boolean isWhiteNavBuild() { return false; }
	public static boolean isOtaDisabledBuild() { return false; }
	public static boolean usesGuestLayout() { return false; }
	public static boolean usesModelVersionQuery() { return false; }
	public static boolean isDeviceInfoHidden() { return false; }
	public static boolean showBodyTemperature() { return false; }
	public static boolean isShareEnabled() { return true; }
	/** The debug toasts and upload notices of the service. */
	public static boolean isServiceReady() { return false; }
	/** The cloud flavour shows AMap. */
	public static boolean useGoogleMap() { return false; }

	/** The unit flag of the profile: set means imperial units (see isMetricUnit's callers). */
	public static boolean isImperialUnit() { return isMetricUnit(); }
	/**
	 * Returns the same bit as isMetricUnit, as isImperialUnit does.
	 */
	public static boolean useImperialUnits() { return isMetricUnit(); }

	/** The main screen's checks of what it runs on: the map module and the location access. */
	public static boolean runStartupChecks() {
		// Its result is not used here, but it still writes googleMapSelected; only the permission
		// check decides the return.
		checkLocationModule();
		return hasLocationPermission();
	}

	public static void setComponentsEnabled(Context context, boolean enabled) {
		setServicesEnabled(context, enabled);
	}

	// ---- users ----

	public static boolean isSelfUser(int userId) {
		// Compares with DeviceState's current user id each call.
		return userId == DeviceState.getInstance().getUserId();
	}

	public static boolean isCurrentDevice(int userId) {
		return isSelfUser(userId);
	}

	public static boolean isCurrentUser(String account) {
		return isCurrentAccount(account);
	}

	public static boolean isDefaultName(String avatar) {
		return isDefaultAvatar(avatar);
	}

	public static boolean isBlockedText(String text) {
		// trim runs first, so a null text throws; isValidText then judges the trimmed text.
		return !isValidText(text.trim());
	}

	/** Stores the id the sign-up answered as the current user. */
	public static void saveUserInfo(Context context) {
		// DeviceState's profile must be non-null; its userid is stored through
		// ClingSharedPreferenceUtil.
		ClingSharedPreferenceUtil.getInstance().setCurrentUserId(DeviceState.getInstance().getProfile().userid);
	}

	/** jsonToMap, with an empty map for no text or bad JSON. */
	public static HashMap parseJsonToMap(String json) {
		// The cast to HashMap holds because jsonToMap always builds a HashMap.
		Map map = TextUtils.isEmpty(json) ? null : jsonToMap(json);
		return map != null ? (HashMap) map : new HashMap();
	}

	public static String toJsonString(Map map) {
		return mapToJson(map);
	}

	public static long getImageCacheSize() {
		return getAvatarCacheSize();
	}

	public static int clearImageCache() {
		return clearAvatarCache();
	}

	// ---- chart data ----

	public static void collectChartPoints(TreeSet records, ArrayList highList, ArrayList lowList) {
		// Appends to both lists; clear them first for a fresh chart.
		splitDailyBloodPressure(records, highList, lowList);
	}

	public static void collectMinutePoints(ArrayList minutes, ArrayList highList, ArrayList lowList) {
		splitMinuteBloodPressure(minutes, highList, lowList);
	}

	public static int maxValueOf(ArrayList highList, ArrayList lowList) {
		return getMaxPressure(highList, lowList);
	}

	public static double maxOfArray(double[] values) {
		return getMaxOfArray(values);
	}

	public static double maxOfStrings(ArrayList values, double defaultValue) {
		return getMaxValue(values, defaultValue);
	}

	public static double getDefaultBase(int seriesType, int displayMode, double max) {
		return getChartMin(seriesType, displayMode, max);
	}

	// ---- trail types (code = series base 4000 ... 11000 plus the workout type) ----
	// Workout types 3 to 7 of the 4000 to 8000 series and 7 to 13 of the 9000 to 11000 series are
	// indoor ones, without distance; 6 and 7 of the later series are cycling, 16 swimming.

	private static boolean isIndoorCode(int code, int base) {
		// workout is the offset from the family base. Example: 9008 with base 9000 gives 8, inside
		// 7–13, so indoor; 4005 with base 4000 gives 5, inside 3–7.
		int workout = code - base;
		return base >= 9000 ? workout >= 7 && workout <= 13 : workout >= 3 && workout <= 7;
	}

	public static boolean isNoDistanceType4000(int code) { return isIndoorCode(code, 4000); }
	public static boolean isNoDistanceType5000(int code) { return isIndoorCode(code, 5000); }
	public static boolean isNoDistanceType7000(int code) { return isIndoorCode(code, 7000); }
	public static boolean isNoDistanceType8000(int code) { return isIndoorCode(code, 8000); }
	/**
	 * Negated, so a code from another family also counts as having distance: 4005 gives an offset
	 * below 0 and returns true.
	 */
	public static boolean hasDistanceType9000(int code) { return !isIndoorCode(code, 9000); }
	public static boolean hasDistanceType10000(int code) { return !isIndoorCode(code, 10000); }
	public static boolean hasDistanceType11000(int code) { return !isIndoorCode(code, 11000); }

	private static boolean isNoSpeedCode(int code, int base) {
		// Adds base + 16. Example: 9016 is not indoor but still has no speed.
		return isIndoorCode(code, base) || code == base + 16;
	}

	public static boolean isNoSpeedType9000(int code) { return isNoSpeedCode(code, 9000); }
	public static boolean isNoSpeedType10000(int code) { return isNoSpeedCode(code, 10000); }
	public static boolean isNoSpeedType11000(int code) { return isNoSpeedCode(code, 11000); }

	/** No step cadence for cycling and swimming. */
	private static boolean isNoCadenceCode(int code, int base) {
		// Example: 10006, 10007 and 10016 return true; 10008 does not.
		return code == base + 6 || code == base + 7 || code == base + 16;
	}

	public static boolean isNoCadenceType9000(int code) { return isNoCadenceCode(code, 9000); }
	public static boolean isNoCadenceType10000(int code) { return isNoCadenceCode(code, 10000); }
	public static boolean isNoCadenceType11000(int code) { return isNoCadenceCode(code, 11000); }

	public static boolean isOutdoorTrail(int code) {
		// A code passes only if it is indoor in no family; ServerConfig.hasNoDistance is consulted
		// first.
		return !ServerConfig.hasNoDistance(code) && hasDistanceType9000(code) && hasDistanceType10000(code)
				&& hasDistanceType11000(code);
	}

	/** Trails shown with a pace; the others show a speed. */
	public static boolean isPaceTrail(int code) {
		// Inverts isSpeedSportType.
		return !isSpeedSportType(code);
	}

	public static boolean isNotInSpecialCodes(int code) {
		return isPaceTrail(code);
	}

	public static boolean isGroupRange(int code) {
		return isCode9001to9013Set(code);
	}

	public static boolean isSportType63to79(int code) {
		return isCode63to79(code);
	}

	// ---- texts ----

	public static SpannableStringBuilder buildSummaryTimeSpan(int seconds) {
		// The int widens to long seconds.
		return formatSpannableDurationDefault(seconds);
	}

	public static SpannableStringBuilder buildDurationSpan(long seconds) {
		return formatSpannableDurationDefault(seconds);
	}

	public static SpannableStringBuilder buildSummaryValueSpan(int value) {
		return formatSpannableCount(value);
	}

	public static SpannableStringBuilder buildStepSpan(int steps) {
		return formatSpannableSteps(steps);
	}

	public static SpannableStringBuilder buildCalorieSpan(int calories) {
		// The int widens to double; formatCountKg's truncation leaves it unchanged.
		return formatSpannableCalories(calories, -7829368);
	}

	/** Metres, shown in km or miles. */
	public static SpannableStringBuilder buildDistanceSpan(int metres) {
		// formatDistanceWithUnit divides by 1000 after any conversion. Example: 5000 with the unit
		// bit clear prints 5.00 and the label.
		return formatSpannableDistance(metres);
	}

	public static SpannableStringBuilder formatCaloriesSpannable(int calories, int color, int sp) {
		return formatSpannableCaloriesInfo(calories, color, sp);
	}

	public static SpannableStringBuilder formatColoredValue(int value, int color, int sp) {
		// String.valueOf prints no grouping; only stringIds labels in the text would be styled,
		// and a bare number has none.
		return formatSpannableString(String.valueOf(value), sp, color);
	}

	public static SpannableStringBuilder formatUnitSpan(String text, int sp, int color) {
		return formatSpannableString(text, sp, color);
	}

	public static SpannableStringBuilder formatUnitText(String text, int sp, int color) {
		return formatSpannableString(text, sp, color);
	}

	public static SpannableStringBuilder formatSizedText(String text, int[] sizes, int[] colors) {
		// Only sizes[0] is applied, as the size of every label found; -1 means no colour span. An
		// empty sizes array throws.
		return formatSpannableString(text, sizes[0], -1);
	}

	public static SpannableStringBuilder formatDurationGray(long seconds) {
		return formatSpannableDurationDefault(seconds);
	}

	public static SpannableStringBuilder formatSleepTotal(long seconds, int color) {
		return formatSpannableDuration(seconds, color);
	}

	public static SpannableStringBuilder formatSpannableDefault2(double value) {
		return formatSpannableDefault(value);
	}

	public static SpannableStringBuilder formatSpannableGray(double distance) {
		return formatSpannableDistance(distance);
	}

	/** Speeds (km/h or mph). */
	public static String formatSpeed(double speed) {
		// Two decimals rounded half up, with no unit text.
		return String.format(Locale.US, "%.2f", speed);
	}

	public static SpannableStringBuilder formatSpeedSpan(double speed, int color) {
		return formatSpannableString(formatSpeed(speed), 9, color);
	}

	public static SpannableStringBuilder formatSpannableWithSuffix(double speed, int color) {
		return formatSpeedSpan(speed, color);
	}

	public static SpannableStringBuilder formatSpannableKm(double speed) {
		return formatSpeedSpan(speed, -7829368);
	}

	/** Paces in seconds per km, as m'ss". */
	public static String formatPace(long secondsPerKm) {
		// Passes the long straight to TimeFormat.formatMinutesSeconds.
		return TimeFormat.formatMinutesSeconds(secondsPerKm);
	}

	public static SpannableStringBuilder formatSpannableRaw(long secondsPerKm) {
		return formatSpannableString(formatPace(secondsPerKm), 9, -7829368);
	}

	public static SpannableStringBuilder formatSpannableWithUnit(long secondsPerKm, int color, boolean imperial) {
		return formatSpannableString(formatPace(imperial ? toImperialPace(secondsPerKm) : secondsPerKm), 9, color);
	}

	/** Swimming paces are per 100 m. */
	public static SpannableStringBuilder formatSwimPace(long secondsPerKm, int color, boolean imperial) {
		// Long division drops the remainder. Example: 305 gives 30, then formatMinutesSeconds
		// formats it.
		return formatSpannableString(formatPace(secondsPerKm / 10), 9, color);
	}

	public static String formatDecimal(float value) {
		return formatFloatTrim(value);
	}

	public static String formatIntWithComma(int value) {
		return formatIntegerWithComma(value);
	}

	/** The value rounded, at least digits wide. */
	public static String formatNumberText(int digits, float value) {
		// Math.round(float) returns an int, which %d needs; the 0 flag pads with zeros. Example:
		// digits 2 and 7.6 give 08.
		return String.format(Locale.US, "%0" + digits + "d", Math.round(value));
	}

	public static String formatDisplayText(String text) {
		return text.trim();
	}

	public static String getTextByIndex(int sportType) {
		// Resolves getTrailTypeNameId's id, so unlisted codes show errorStringIds[0]'s text.
		return getAppContext().getString(getTrailTypeNameId(sportType));
	}

	public static String getValueTitle(int sportType, int rangeType) {
		return getTextByIndex(sportType);
	}

	public static String getLevelText(int level) {
		return getAppContext().getString(getLevelNameId(level));
	}

	// ---- resources by type, code or level ----

	public static int getColorByIndex(int level) { return getLevelColor(level); }
	/**
	 * These pass through. getLevelColor, getTypeColor and the getChart lookups return resolved
	 * colours; getColorIdByType, getBpLevelColorId and getLevelColorId return resource ids.
	 */
	public static int getColorForLevel(int level) { return getLevelColor(level); }
	public static int getLowLevelColor(int type) { return getLevelColor(1); }
	public static int getMidLevelColor(int type) { return getLevelColor(2); }
	public static int getHighLevelColor(int type) { return getLevelColor(3); }
	public static int getColorByCode(int sportType) { return getTypeColor(sportType); }
	public static int getColorByIndexF(int sportType) { return getTypeColor(sportType); }
	public static int getColorByIndexE(int sportType) { return getTypeColor(sportType); }
	public static int getColorByType(int seriesType) { return getChartColor(seriesType); }
	public static int getHighlightColor(int seriesType) { return getChartColorLight(seriesType); }
	public static int getSecondaryColor(int seriesType) { return getChartFillColor(seriesType); }
	public static int getSecondaryColorByType(int seriesType) { return getChartColorLight(seriesType); }
	/** Colour resource ids. */
	public static int getColorForId(int tileType) { return getColorIdByType(tileType); }
	/**
	 * Resource ids, not resolved colours.
	 */
	public static int getSportColorRes(int sportType) { return getColorIdByType(sportType); }
	public static int getChartBackgroundRes(int sportType) { return getColorIdByType(sportType); }
	public static int getColorByIndexW(int index) { return getColorIdByType(3); }
	public static int getColorIdByIndex(int level) { return getBpLevelColorId(level); }
	public static int getColorIdX(int zone) { return getLevelColorId(zone); }
	public static int getColorResByIndex(int index) { return getLevelColorId(index); }
	public static int getHeartRateColorId(int index) { return getLevelColorId(index); }

	/** The sleep stages: 1 awake, 2 light, 3 REM, 4 deep. */
	public static int getColorByIndexN(int stage) {
		// Stage 4 and every other value fall to the deep colour.
		switch (stage) {
			case 1: return R.color.awake_color;
			case 2: return R.color.light_sleep_color;
			case 3: return R.color.rem_sleep_color;
			default: return R.color.deep_sleep_color;
		}
	}

	public static int getScoreColorRes(int score, boolean text) {
		// Bands: below 60, 60–79, 80 and up. Example: 79 gives the medium colour.
		return score < 60 ? R.color.health_score_low : score < 80 ? R.color.health_score_medium : R.color.health_score_high;
	}

	/** Drawable ids. */
	public static int getIconByIndex(int sportType) { return getSportSmallIconId(sportType); }
	/**
	 * getIconForDeviceCode and getIconByCode differ for the 9000–11000 families and for unknown
	 * codes, which give 0 in the first and a default in the second.
	 */
	public static int getSportIconResId(int sportType) { return getSportSmallIconId(sportType); }
	public static int getIconByIndexE(int code) { return getIconForDeviceCode(code); }
	public static int getTrailIconRes(int code) { return getIconForDeviceCode(code); }
	public static int getSportIconRes(int code) { return getIconForDeviceCode(code); }
	public static int getIconByCodeU(int code) { return getIconByCode(code); }
	public static int getIconByIndexR(int type) { return getTypeIconId(type); }
	public static int getImageIdByLevel(int type) { return getTypeIconId(type); }
	public static int getLayoutIdByIndex(int tileType) { return getTypeBadgeIconId(tileType); }

	/** String ids: the names of trail codes and sport types. */
	public static int getTrailNameRes(int code) { return getTrailTypeNameId(code); }
	/**
	 * All five return getTrailTypeNameId, so unlisted codes share its default.
	 */
	public static int getTrailTitleRes(int code) { return getTrailTypeNameId(code); }
	public static int getSportNameRes(int code) { return getTrailTypeNameId(code); }
	public static int getSportTextResId(int code) { return getTrailTypeNameId(code); }
	public static int getSportTitleRes(int code) { return getTrailTypeNameId(code); }
	public static int getStringIdByIndex(int type) { return getStringIdByTypeV(type); }
	public static int getHeartRateStringId(int level) { return getLevelNameId(level); }
	public static int getSleepLabelStringId(int level) { return getLevelHintId(level); }
	public static int getStepsLabelStringId(int level) { return getDistanceLevelShortStringId(level); }

	/** The answer list (string array) of a question of the health evaluation. */
	public static int getAnswerArrayResId(int question, int gender) {
		// gender is getTypeArrayId's variant, so only 0 picks the first array.
		return getTypeArrayId(question, gender);
	}

	/** Question 7 takes several answers (2, check boxes); 10, 18 and 22 have answers by gender (1); the others one (0). */
	public static int getQuestionType(int question) {
		// Example: 9 gives 0 here, although getTypeArrayId splits type 9 by variant.
		return question == 7 ? 2 : question == 10 || question == 18 || question == 22 ? 1 : 0;
	}

	public static SpannableStringBuilder applyTextStyle(String text, int sp, int color) {
		return formatSpannableString(text, sp, color);
	}

	/** Seconds connected, as hours and minutes. */
	public static String formatConnectionSummary(long seconds) {
		// Passes the long straight to TimeFormat.formatHoursMinutes.
		return TimeFormat.formatHoursMinutes(seconds);
	}

	// ---- the timeline rows and the group statistics ----

	public static int getTypeIconRes(int sportType) { return getSportSmallIconId(sportType); }
	/**
	 * Uses the trail-code name table even though the argument is a sport type.
	 */
	public static int getTypeNameRes(int sportType) { return getTrailTypeNameId(sportType); }
	public static int getQuietTypeNameRes(int sportType) { return getTrailTypeNameId(sportType); }

	/** Only sport sessions (types 19 to 79) open a detail page. */
	public static boolean isNonClickableType(int sportType) {
		// The four ranges cover 19–79 with no gaps.
		return !(isCode19to28(sportType) || isCode29to45(sportType) || isCode46to62(sportType)
				|| isCode63to79(sportType));
	}

	public static String formatSteps(int steps) {
		// Default-locale grouping, with no unit appended.
		return formatIntegerWithComma(steps);
	}

	public static String formatCalories(double calories) {
		return formatCaloriesInfo(calories);
	}

	public static String formatHeartRate(int heartRate) {
		return String.valueOf(heartRate);
	}

	/**
	 * Each pair shares cut points: getRangeLabel and getHistogramColor3 at 5000, 10000 and 17000;
	 * getStringByMinutes and getHistogramColor2 at 14400, 21600 and 28800; getCalorieRangeLabel
	 * and getHistogramColor at 1200, 1800 and 2300.
	 */
	public static String getDistanceLevelText(int value) { return getRangeLabel(value); }
	public static int getDistanceLevelColor(int value) { return getHistogramColor3(value); }
	public static String getSleepLevelText(int value) { return getStringByMinutes(value); }
	public static int getSleepLevelColor(int value) { return getHistogramColor2(value); }
	public static String getCalorieLevelText(int value) { return getCalorieRangeLabel(value); }
	public static int getCalorieLevelColor(int value) { return getHistogramColor(value); }

	/** The progress bar drawable of a trail type. */
	public static int getIconByDeviceType(int code) {
		return getIconByCode(code);
	}

	public static boolean isEmptyString(String text) {
		// True for null and the empty string only; spaces count as text.
		return TextUtils.isEmpty(text);
	}
}
