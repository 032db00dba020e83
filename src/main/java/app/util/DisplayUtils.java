/*
 * Static helpers shared across the app, nearly all of them reading one application Context that
 * setContext or initStorage must store before any helper touches resources, packages, preferences
 * or broadcasts. Sensor channels live in UserSession slots, request headers and signed parameters
 * are built from the device id and the package version, and the bound device type is cached in
 * DeviceState and kept in the preferences. That type drives the capability checks through
 * CharClassTable and the many family checks by type number. Other helpers read decoded JSON maps
 * leniently, convert units and screen sizes, handle bitmaps and files, and read totals from the
 * local database. Mutable static state (forceRefresh, lastInteractionTime, displayMode, the alarm
 * ringtone) is shared across the whole process without locking.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.belbemex.gomoresdk.GMSDKStamina;

import app.util4.TimeUtils;
import app.util4.UserSession;
import app.util2.ClingCommonUtil;
import util.TagLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.gson.Gson;
import com.tortavia.clingsdk.model.MinuteData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.TreeSet;

import app.model2.AddressModel;
import app.model2.DailyHealthRecord;
import app.model2.DayGoals;
import app.model2.HealthRecord;
import app.model2.SportSummary;
import app.model2.UserProfile;
import app.model2.WeightedValue;
import cling.db.DatabaseHelper;

/**
 * Declared abstract so it cannot be instantiated directly; every member here is static and is
 * reached through the class name.
 */
public abstract class DisplayUtils {
	private static final String TAG = "DisplayUtils";

	static {
		// The static block runs once, when the class is loaded, so these log tags are enabled
		// before any helper logs through TagLog.
		TagLog.enableTag("CLING_PROFILING"); //show profiling info
		TagLog.enableTag(TAG);
	}

	/**
	 * Null until setContext or initStorage runs. Most helpers dereference it directly and fail
	 * with NullPointerException before then; isNetworkAvailable catches that and answers false.
	 */
	protected static Context appContext;

	/**
	 * Reads one byte per call until read returns -1, so the whole stream is held in memory. The
	 * input stream is closed as well, so the caller must not use it afterwards.
	 */
	public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int b;
        while ((b = inStream.read()) != -1)
            outStream.write(b);
        byte[] byte_array = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return byte_array;
	}

	/**
	 * Slots are indexed 0 to 5. A missing slots array or an empty slot gives false, so the type
	 * checks below can read slots[index].type without their own null checks.
	 */
	public static boolean hasChannel(int index) {
		return index >= 0 && index < 6 && UserSession.getInstance().slots != null
				&& UserSession.getInstance().slots[index] != null; 
	}

	/**
	 * Type codes are the ones getDeviceName maps: 17 is the cadence sensor and 12 to 16 are
	 * heart-rate sensors that differ only by name and protocol.
	 */
	public static boolean isCadenceChannel(int index) {
		return hasChannel(index) && UserSession.getInstance().slots[index].type == 17;
	}
	
	public static boolean isPolarChannel(int index) {
		return hasChannel(index) && UserSession.getInstance().slots[index].type == 12;
	}

	public static boolean isBtHrmChannel(int index) {
		return hasChannel(index) && UserSession.getInstance().slots[index].type == 13;
	}

	public static boolean isGm101Channel(int index) {
		return hasChannel(index) && UserSession.getInstance().slots[index].type == 14;
	}

	public static boolean isHrmSensorChannel(int index) {
		return hasChannel(index) && UserSession.getInstance().slots[index].type == 15;
	}

	public static boolean isBtHrmDashChannel(int index) {
		return hasChannel(index) && UserSession.getInstance().slots[index].type == 16;
	}
	
	public static boolean isHeartRateChannel(int index) {
		// True exactly for the channel types 12 to 16; a cadence channel (17) or an empty slot
		// gives false.
		return (isPolarChannel(index) || isBtHrmChannel(index) || isGm101Channel(index) || isHrmSensorChannel(index) || isBtHrmDashChannel(index));
	}
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm;
		try {
			// Each call re-enables the class tag, so the connectivity lines below are logged even
			// if another helper turned the tag off.
			final String logTag = TAG;
			TagLog.enableTag(logTag);

			cm = (ConnectivityManager) appContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			boolean ret = false;

			if (cm == null) {
				TagLog.info(logTag, "active network: no connectivity service");

				return ret;// to cover some device with null cm object case
			}
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			TagLog.info(logTag, "active network: " + netInfo);

			// Both connected and available must hold. A null NetworkInfo, meaning there is no
			// active network, leaves ret false.
			if (netInfo != null && netInfo.isConnected()
					&& netInfo.isAvailable()) {
				TagLog.info(logTag, "connected network: " + netInfo);

				ret = true;
			}

			return ret;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void sendIntent(Intent intent) {
		// A null intent is ignored. Broadcasts go out through the stored application context,
		// which writeLog and postEvent rely on.
		if (intent != null) {
			appContext.sendBroadcast(intent);
		}
	}

	public static void setChannelType(int index, int type) {
		// An index out of range or an empty slot is skipped silently, so callers get no signal
		// that the type was not stored.
		if (hasChannel(index)) {
			UserSession.getInstance().slots[index].type = type;
			TagLog.info(TAG, "set channel %d type to %d", index, type); 
		}
	}

	public static void detectChannelType(final int index, final String name) {
		try {
			if (!TextUtils.isEmpty(name)) {
				// Tries every type 1 to 17 and applies each short name that prefixes the device
				// name, so the highest matching type wins. For example, "BT-HRM 01" matches only
				// type 16, because type 13 uses an underscore. Types without a short name,
				// including the cadence type 17, are never detected this way.
				for (int i = 1; i < 18; i++) {
					String shortName = getShortDeviceName(i);
					if (!TextUtils.isEmpty(shortName) && name.startsWith(shortName)) {
						DisplayUtils.setChannelType(index, i);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Configures a channel before start recording
	 * @param index
	 * @param name device name
	 * @param address pairing address
	 */
	public static void configureChannel(final int index, final String name, final String address) {
		
		// Precondition: slots must exist and index must lie inside it, because this line reads
		// slots[index] before any range or null check. resetSlot fills an empty slot so the
		// assignments below have an object to write to.
		if (UserSession.getInstance().slots[index] == null) {
			UserSession.getInstance().resetSlot(index);
		}
		
		if (UserSession.getInstance().slots != null && UserSession.getInstance().slots[index] != null) {
			// The slot's value is its own index, its type comes from the device name, and its
			// label holds the pairing address.
			UserSession.getInstance().slots[index].value = index;
			
			detectChannelType(index, name);
			
			UserSession.getInstance().slots[index].label = address;
		}
		
	}

	/**
	 * Returns the digest as 32 upper-case hex digits, two per byte. Negative bytes are lifted by
	 * 256 and bytes below 16 get a leading zero, so -1 gives "FF" and 10 gives "0A". The text is
	 * encoded with the platform's default charset. If MD5 were unavailable, the result would be
	 * the empty string.
	 */
	public static String md5(String str) {
		String ret = "";
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
		    final byte [] lb = md.digest();
		    StringBuffer buf = new StringBuffer("");
		    for (int offset = 0; offset < lb.length; offset++) {
		      int ib = lb[offset];
		      if (ib < 0)
		        ib += 256;
		      if (ib < 16)
		    	  buf.append("0");
		      buf.append(Integer.toHexString(ib));
		    }
		    ret = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return ret.toUpperCase(Locale.US);
	}

	public static void setRequestHeaders(URLConnection request1) {
		// The variable holds the device id from getUdid, not a version. The same id and the same
		// second-resolution time go into the MId and Time headers and into the password, so all
		// three agree.
		final String version = getUdid();
		final PackageManager packageManager = appContext.getPackageManager();
		
		// Every header is set inside the try, so a failed package lookup sends the request with no
		// custom headers at all.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			final String avTag = packageInfo.versionName;
			long time = TimeUtils.currentTimeSeconds();
			final String password = createPassword(version, time);
			
			request1.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			request1.setRequestProperty("Cling-MId", version);
			request1.setRequestProperty("Cling-Time", String.valueOf(time));
			request1.setRequestProperty("Cling-M", Build.MODEL);   
			request1.setRequestProperty("Cling-AV", avTag);
			request1.setRequestProperty("Cling-Pass", password);
			request1.setRequestProperty("User-Agent", "Cling_android");
			request1.setRequestProperty("cling-agent", "Cling-Runmore");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String createPassword(String version, long ts) {

		final String logTag = TAG;
		TagLog.enableTag(logTag);

		// A null id gives a null password, and setRequestProperty then receives null for
		// Cling-Pass.
		if (version == null) {
			return null;
		}

		// The base is Base64(id) + fixed salt + Base64(decimal time), all without line breaks; a
		// time of 100 contributes "MTAw". Its MD5 hex (32 ASCII characters) is Base64-encoded
		// again without padding, which gives 43 characters, and then upper-cased.
		String baseStr = Base64.encodeToString(version.getBytes(), Base64.NO_WRAP) 
				+ "-PASSWORD_SALT_PLACEHOLDER-"
				+ Base64.encodeToString(String.valueOf(ts).getBytes(), Base64.NO_WRAP);
		String pass = Base64.encodeToString(md5(baseStr).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
			
		return pass.toUpperCase(Locale.US);
	}

	public static Map buildRequestParams(String reqBody) {
		Map params = null;
		
		String locale = getLocaleTag();
		// Only the exact tags "zh-CN" and "zh-TW" are passed through. Every other locale,
		// including "zh-HK", is sent to the server as "en-us".
		if (! (locale.equals("zh-CN") || locale.equals("zh-TW")) ) {
			locale = "en-us";
		}

		// One timestamp string feeds both the signature and the "timestamp" parameter, so they
		// cannot drift apart across a second boundary.
		String timestamp = String.valueOf(TimeUtils.currentTimeSeconds());

		params = new HashMap();
		params.put("udid", getUdid());
		params.put("version", getVersionTag());
		params.put("timestamp", timestamp);
		params.put("signature", createSignature(reqBody, timestamp));
		params.put("request_body", reqBody);
		params.put("lang", locale);
		params.put("av", getAppVersion());
		
		return params;
	}
	
	public static String createSignature(String reqBody, String timestamp) {
		final String key = "HMAC_KEY_PLACEHOLDER";
		// HMAC-SHA1 with a fixed key over "versionTag|Base64(udid)|timestamp|fixed secret|body",
		// Base64-encoded. A null body is concatenated as the text "null". Any crypto failure
		// yields "" (see hmacSha1Base64).
		return hmacSha1Base64(key, getVersionTag() + "|" 
				+ Base64.encodeToString(getUdid().getBytes(), Base64.NO_WRAP) + "|" 
				+ timestamp + "|" 
				+ "SIGNATURE_SECRET_PLACEHOLDER" + "|" 
				+ reqBody);
	}

	public static String getAppVersion() {
		final PackageManager packageManager = appContext.getPackageManager();
		String avTag = null;
		
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			if (packageInfo != null) {
				// Gives "versionName(versionCode)", for example "2.1(35)". It stays null when the
				// package lookup fails, and buildRequestParams then puts null under "av".
				avTag = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return avTag;
	}

	public static String getDeviceName(int type) {
		String name = null;
		// Display names of the channel types 10 to 17; any other type gives null. Type 17 has a
		// name only here, and type 12's name here is longer than its short name.
		switch (type) {
		case 12:
			name = "Polar H7";
			break;
			
		case 17:
			name = "XCADEY_CAD";
			break;
			
		case 10:
			name = "LEAP";
			break;
			
		case 13:
			name = "BT_HRM";
			break;
			
		case 11:
			name = "GOPAY";
			break;
			
		case 14:
			name = "GM101";
			break;
			
		case 15:
			name = "HRM_Sensor";
			break;

		case 16:
			name = "BT-HRM";
			break;
		}
		
		return name;
	}
	
	public static String getShortDeviceName(int type) {
		String name = null;
		// These are the prefixes detectChannelType matches against advertised names. Types 13 and
		// 16 differ only by underscore versus hyphen, so the separator in a device name decides
		// between them.
		switch (type) {
		case 12:
			name = "Polar";
			break;
			
		case 10:
			name = "LEAP";
			break;
			
		case 15:
			name = "HRM_Sensor";
			break;

		case 16:
			name = "BT-HRM";
			break;
			
		case 13:
			name = "BT_HRM";
			break;
			
		case 11:
			name = "GOPAY";
			break;
			
		case 14:
			name = "GM101";
			break;
		}
		
		return name;
	}
	
	public static Context getContext() {
		return appContext;
	}
	
	public static GMSDKStamina.Gender toGmGender(int gender) {
		// Gender 0 maps to male; every other value, not only 1, maps to female.
		return gender == 0 ? GMSDKStamina.Gender.GMMale : GMSDKStamina.Gender.GMFemale; // Females = 1
	}
	
	public static GMSDKStamina.ActivityType toGmSportType(String sportType) {
		// Only the four exact lower-case strings are recognised and anything else gives null. A
		// null sportType throws NullPointerException at the first equals.
		if (sportType.equals("run")) {
			return GMSDKStamina.ActivityType.GMRunning;
		} else if (sportType.equals("indoorrun")) {
			return GMSDKStamina.ActivityType.GMRunningIndoor;
		} else if (sportType.equals("cycle")) {
			return GMSDKStamina.ActivityType.GMCycling;
		} else if (sportType.equals("indoorcycle")) {
			return GMSDKStamina.ActivityType.GMCyclingIndoor;
		} else {
			return null;
		}
	}

    public static String getLocaleTag() {
		Resources res = DisplayUtils.getContext().getResources();
		Locale loc = res.getConfiguration().locale;
		String country = loc.getCountry();
		String language = loc.getLanguage();
    	
		// Joins language and country with a hyphen, so Chinese in Taiwan gives "zh-TW", the form
		// buildRequestParams checks for.
		if ( country != null ) {
    		language += "-" + country;
    	} 
		
		return language;
    }
	
	public static ArrayList getArrayList(final Map map, final String field) {
		// An ArrayList is returned as the same instance, so changes to it show in the map. Any
		// other List is copied. A missing key, JSON null or a non-list value gives null.
		Object value = valueOf(map, field);
		if (value instanceof ArrayList) {
			return (ArrayList) value;
		}
		return value instanceof List ? new ArrayList((List) value) : null;
	}
	
	
	/**
	 * Missing or JSON-null values give 0. Numbers of any type are widened, text is parsed.
	 */
	public static Double getDouble(final Map map, final String field) {
		// Text is parsed by numberOf, trying Long first and then Double, so "2.5" gives 2.5 and
		// "abc" gives 0.0. A Boolean counts as 1 or 0.
		return numberOf(valueOf(map, field)).doubleValue();
	}
	
	/**
	 * Missing or JSON-null gives 0.
	 */
	public static Float getFloat(final Map map, final String field) {
		// Goes through the same numberOf rules as getDouble, then narrows to float, so long ids or
		// times lose precision here.
		return numberOf(valueOf(map, field)).floatValue();
	}
	
	/**
	 * Empty text gives 0. Fractions are truncated toward zero, so 3.9 becomes 3 and -3.9
	 * becomes -3.
	 */
	public static Integer getInteger(final Map map, final String field) {
		// Narrowing a Long wraps outside the int range: a text of "4294967297" parses as a Long
		// and then gives 1. Text with a fraction such as "3.9" fails Long, parses as Double 3.9
		// and gives 3.
		return numberOf(valueOf(map, field)).intValue();
	}

	/**
	 * Empty text gives 0. Ids and times may come as text or as any number type.
	 */
	public static Long getLong(final Map map, final String field) {
		// Text is trimmed before parsing, so " 42 " gives 42. A long id sent as text keeps every
		// digit because Long is tried before Double.
		return numberOf(valueOf(map, field)).longValue();
	}
	
	public static HashMap getMap(final Map map, final String field) {
		// A HashMap is returned as the same instance; any other Map is copied into a new HashMap;
		// everything else, including a missing key, gives null.
		Object value = valueOf(map, field);
		if (value instanceof HashMap) {
			return (HashMap) value;
		}
		return value instanceof Map ? new HashMap((Map) value) : null;
	}
	
	/**
	 * Missing or JSON-null gives null. A number is given as text, a whole one without ".0".
	 */
	public static String getString(final Map map, final String field) {
		Object value = valueOf(map, field);
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// Whole finite doubles drop the fraction: 12.0 gives "12", while 12.5 stays "12.5".
			// NaN fails the rint comparison and falls through to toString, giving "NaN".
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				return String.valueOf((long) d);
			}
		}
		// Integer, Long, Boolean and String values go straight through toString, so only Double
		// and Float get the whole-number handling.
		return value != null ? value.toString() : null;
	}
	
	public static String getAndroidId(final Context context) {
		// ANDROID_ID from the secure settings; the result can be null, which getDeviceId covers
		// with the Wi-Fi MAC.
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	public static String getWlanMacAddress() {
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface intf : interfaces) {
				// Only the interface named wlan0, in any letter case, is used. When there is none,
				// or enumeration fails, the result is null.
				if (intf.getName().equalsIgnoreCase("wlan0")) {
				    final byte[] mac = intf.getHardwareAddress();
				    // An interface with no hardware address gives "", not null, so getDeviceId
				    // keeps it and getUdid then maps it to "unknown".
				    if (mac==null) return "";
				    StringBuilder buf = new StringBuilder();
				    for (byte aMac : mac) {
				        // Each byte becomes two upper-case hex digits and a colon, for example
				        // "0A:1B:2C:3D:4E:5F" once the trailing colon is removed below.
				        buf.append(String.format("%02X:", aMac));
				    }
				    if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
					return buf.toString();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static String getDeviceId(final Context context) {
		// The Android id is preferred. Only when it is null is the MAC used, with its colons
		// removed, giving twelve hex digits. Each source is read twice, once for the test and once
		// for the value.
		return getAndroidId(context) != null ? getAndroidId(context)
				: (getWlanMacAddress() != null ? getWlanMacAddress()
						.replace(":", "") : null);
	}
	
	public static String getUdid() {
		return getUdid(appContext);
	}

	public static String getUdid(Context context) {
		String ret = getDeviceId(context);
		// Null, empty, or the literal text "null" in any case become "unknown", so getUdid never
		// returns null and the headers and signature always have an id.
		if (ret == null || ret.length() <= 0 || ret.compareToIgnoreCase("null") == 0) {
			ret = "unknown";			
		} 
		
		return ret;
	}

	/**
	 * Version tag looks like: A&lt;release&gt;_&lt;versionName&gt;_&lt;versionCode&gt;
	 */
	private static String getVersionTag() {
		final PackageManager packageManager = appContext.getPackageManager();
		String avTag = null;

		try {
			// Builds "A" + Android release + "_" + versionName (or "0") + "_" + versionCode; a
			// release of 13, name 2.1 and code 35 give "A13_2.1_35".
			PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				avTag = "A" + Build.VERSION.RELEASE
						+ "_" + (packageInfo.versionName != null ? packageInfo.versionName : "0")
						+ "_" + packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// When the lookup fails, the fixed text "Android" is used, so the signature input always
		// has a non-null tag.
		if (avTag == null || avTag.length() <= 0) {
			return "Android";
		} else {
			return avTag;
		}
	}
	
	private static String hmacSha1Base64(String key, String data) {
		String result = "";
		try {
			// Key and data are both encoded as UTF-8. Any failure is swallowed and leaves result
			// as "", so a signing error is indistinguishable from an empty signature.
			byte[] bytesKey = key.getBytes("UTF-8");
			SecretKeySpec sK = new SecretKeySpec(bytesKey, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(sK);
			byte[] bytes = mac.doFinal(data.getBytes("UTF-8"));
			result = Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Sets the context used by the other helpers.
	 * @param context
	 */
	public static void setContext(Context context) {
		// Stores exactly what is passed. initStorage stores the application context instead; both
		// write the same field and the last call wins.
		appContext = context;
	}

	// ---- application state ----

	/** True only when this code runs as a band SDK inside another app; this app is not that. */
	public static boolean SDK_ENABLE = false;
	/** Only an SDK build without a signed-in user binds the band to the fixed user 1000. */
	public static boolean SDK_USE_DEFAULT_USER = false;
	/** A band's own cling id is taken over when none is registered yet. */
	public static boolean bindingEnabled = true;
	/** Unbinding tells the server (no local-only mode in this app). */
	public static boolean isLocalMode = false;
	/** The start-up base URL is the API server (the one the server settings point at). */
	public static boolean USE_API_SERVER = true;
	/**
	 * writeLog broadcasts under this action, so a receiver must register for it to see log lines.
	 */
	public static final String ACTION_LOG_BROADCAST = "com.tortavia.cling.ACTION_LOG_BROADCAST";
	public static boolean appInitialized = false;
	public static boolean debugLogging = false;
	public static boolean forceScanEnabled = false;
	public static boolean hideHexLog = false;
	public static boolean hideOldRecords = false;
	public static boolean isGpsTimeFilterEnabled = false;
	public static boolean offlineMode = false;
	public static boolean skipSave = false;
	/**
	 * The record helpers below go through DatabaseHelper.getInstance(), not this field.
	 */
	public static DatabaseHelper database;

	/**
	 * Preference keys of the values this class persists through ClingSharedPreferenceUtil.
	 */
	private static final String KEY_DEVICE_TYPE = "cling_device_type";
	private static final String KEY_DEVICE_NAME = "cling_device_name";
	private static final String KEY_RETAIN_DAYS = "cling_retain_days";
	private static final String KEY_LAUNCH_STEP = "cling_launch_step";
	private static final String KEY_DAY_START = "cling_day_start";
	private static final String KEY_ALARM_ALERT_CONFIRMED = "cling_alarm_alert_confirmed";

	/**
	 * Set by sign-in changes and data updates, and cleared only by markStatsLoaded; every refresh
	 * query below reads this one flag.
	 */
	private static boolean forceRefresh = false;
	/**
	 * Stays 0 until recordUserInteraction first runs, so isCacheExpired answers true until then.
	 */
	private static long lastInteractionTime = 0;
	/**
	 * 1, 2 or 3 select display modes A to C; 0 and any other value select none of them.
	 */
	private static int displayMode = 0;
	private static int deviceMode = 0;

	public static Context getAppContext() {
		return appContext;
	}

	public static void initStorage(Context context) {
		// The application context lives as long as the process, so passing an Activity here does
		// not keep that Activity alive.
		appContext = context.getApplicationContext();
	}

	private static ClingSharedPreferenceUtil prefs() {
		// Fetches the singleton on each call rather than caching it, so every preference helper
		// uses whatever instance getInstance returns at that moment.
		return ClingSharedPreferenceUtil.getInstance();
	}

	// ---- the bound device's type ----
	// The pairing screens store a device type number (1 to 25) with setClingDeviceType. The type
	// selects the row of CharClassTable (what the device can do) and the device families below.
	// Types: 1 Cling band, 2-3 bands, 4 VOC band, 5 RainFlower, 6 Trink, 7/9 Pace bands,
	// 8 Lemon2, 10 GoGPS watch, 11 GoPay, 16 heart-rate strap, 17 sport watch, 18-19 temperature
	// watches, 21/22/25 Peak series (25 = Tron), 23 GPS band, 24 NB-IoT tracker.

	private static final String[] DEVICE_KEYWORDS = {"", "CLING", "BAND", "BAND HR", "VOC",
			"RAINFLOWER", "TRINK", "PACE", "LEMON2", "PACE HR", "CLING WATCH", "GOPAY", "", "", "",
			"", "HRM", "SPORT", "TEMP", "TEMP PLUS", "", "PEAK", "PEAK HR", "GPS BAND", "NBIOT",
			"TRON"};

	public static int getClingDeviceType() {
		DeviceState state = DeviceState.getInstance();
		// The type is cached in DeviceState.sequenceNumber. While it is 0 or less, as after a
		// process restart, every call reads the preferences again, so an unbound phone hits the
		// preferences on each check.
		if (state.sequenceNumber <= 0) {
			state.sequenceNumber = prefs().getIntPref(KEY_DEVICE_TYPE);
		}
		return state.sequenceNumber;
	}

	public static void setClingDeviceType(int type) {
		// The cache and the preferences are written together, so the next getClingDeviceType
		// returns the new type without a reload.
		DeviceState.getInstance().sequenceNumber = type;
		prefs().putInt2(KEY_DEVICE_TYPE, type);
	}

	public static void saveDeviceType(int type) {
		setClingDeviceType(type);
	}

	public static int getCurrentType() {
		return getClingDeviceType();
	}

	/** The scan filter: a device type, 26 for any of them, 27 for any device at all. */
	public static int getPhoneModelId() {
		return getClingDeviceType();
	}

	public static void setScanFilter(int type) {
		// The scan filter and the bound type share one stored value. A filter of 26 or 27 matches
		// no isDeviceType family below, yet the >= 17 generation test counts it as second
		// generation.
		setClingDeviceType(type);
	}

	/** Sets the scan filter from a cling id (its leading digits are the device type). */
	public static void setScanFilterByHardware(String clingId) {
		int type = getDeviceTypeOfId(clingId);
		// An id with no known prefix gives 0, which leaves the stored type unchanged.
		if (type > 0) {
			setClingDeviceType(type);
		}
	}

	private static int getDeviceTypeOfId(String clingId) {
		if (!TextUtils.isEmpty(clingId)) {
			// Tries the two-digit prefixes "01" to "25" in order and returns the first match. An
			// id starting "23" gives 23, while "00" or "26" give 0.
			for (int i = 1; i < DEVICE_KEYWORDS.length; i++) {
				if (clingId.startsWith(getDeviceIdPrefix(i))) {
					return i;
				}
			}
		}
		return 0;
	}

	private static boolean isDeviceType(int... types) {
		int current = getClingDeviceType();
		// Reads the type once per call and compares it with each listed number.
		for (int t : types) {
			if (t == current) {
				return true;
			}
		}
		return false;
	}

	/** What the bound device can do: a column of CharClassTable. */
	private static boolean canDo(int capability) {
		// The device type is not passed; the capability is looked up in whatever row
		// CharClassTable currently holds.
		return CharClassTable.getInstance().isFlagged(capability);
	}

	/**
	 * Column numbers in CharClassTable. Columns 7, 10, 16 and 19 to 21 have no constant here and
	 * are never asked for.
	 */
	private static final int CAP_SPORTS = 0;
	private static final int CAP_SETTINGS = 1;
	private static final int CAP_USER_PROFILE = 2;
	private static final int CAP_PHONE_INFO = 3;
	private static final int CAP_LANGUAGE = 4;
	private static final int CAP_LOW_MEMORY = 5;
	private static final int CAP_GPS = 6;
	private static final int CAP_AQI = 8;
	private static final int CAP_TOUCH = 9;
	private static final int CAP_TEMPERATURE = 11;
	private static final int CAP_HEART_RATE = 12;
	private static final int CAP_PACE_RUNNING = 13;
	private static final int CAP_UV = 14;
	private static final int CAP_VOC = 15;
	private static final int CAP_STRESS = 17;
	private static final int CAP_BLOOD_PRESSURE = 18;
	private static final int CAP_SPO2 = 22;

	/** The BLE name keyword of a device type; a band advertises "keyword bindName". */
	public static String getDeviceNameKeyword(int type) {
		// Type 0, negative types and types past 25 give "". Types 12 to 15 and 20 also have empty
		// keywords, so the name helpers give "" for them.
		return type > 0 && type < DEVICE_KEYWORDS.length ? DEVICE_KEYWORDS[type] : "";
	}

	public static String getDeviceNamePrefix() {
		return getDeviceNameKeyword(getClingDeviceType());
	}

	public static String getClingDevicePrefix() {
		return getDeviceNamePrefix();
	}

	/**
	 * Same value as getDeviceNamePrefix, the keyword of the bound type, or "" when nothing is
	 * bound.
	 */
	public static String getUserKeyPrefix() {
		return getDeviceNamePrefix();
	}

	public static String getUserName() {
		return getDeviceNamePrefix();
	}

	/** The cling ids of a device type start with its two-digit type number. */
	public static String getDeviceIdPrefix(int type) {
		// Locale.US keeps the digits ASCII on any phone. 7 gives "07", while 100 would give "100",
		// a prefix no id lookup tries.
		return String.format(Locale.US, "%02d", type);
	}

	/** The display name of the device with this cling id: "keyword last-four". */
	public static String getDeviceName(String clingId) {
		// Ids shorter than 5 characters, and null, are returned unchanged.
		if (clingId == null || clingId.length() < 5) {
			return clingId;
		}
		// Keyword plus the last four characters: "2300001234" gives "GPS BAND 1234". An id with an
		// unknown prefix gives a leading space, as in " 1234".
		return getDeviceNameKeyword(getDeviceTypeOfId(clingId)) + " " + clingId.substring(clingId.length() - 4);
	}

	public static String getDeviceName() {
		return prefs().getStringPref(KEY_DEVICE_NAME);
	}

	public static void saveDeviceName(String name) {
		prefs().putString2(KEY_DEVICE_NAME, name);
	}

	public static int getDeviceCount() {
		// Counts 1 when any device name is saved and 0 otherwise; only one bound device is
		// tracked.
		return TextUtils.isEmpty(getDeviceName()) ? 0 : 1;
	}

	public static String getNickname() {
		return DeviceState.getInstance().getSharedHelper().nickname;
	}

	public static void setClingId(String clingId) {
		// The cling id is kept in DeviceState.hardwareVersion as well as in the preferences.
		DeviceState.getInstance().hardwareVersion = clingId;
		prefs().setClingId(clingId);
	}

	public static void saveClingId(String clingId) {
		setClingId(clingId);
	}

	public static boolean isWatchConnected() {
		return isWatchDevice() && isBandConnected();
	}

	public static boolean isBandConnected() {
		// Compares the stored connection state with the platform's connected constant; connecting
		// and disconnecting states count as not connected.
		return DeviceState.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED;
	}

	// ---- what the bound device can do (CharClassTable) ----

	public static boolean isTileOrderSaved() { return canDo(CAP_SPORTS); }
	/**
	 * Many names share one column; all the sports items above and below read the same flag and
	 * cannot be switched apart without new columns.
	 */
	public static boolean isOrderResetEnabled() { return canDo(CAP_SPORTS); }
	public static boolean hasActivityItems() { return canDo(CAP_SPORTS); }
	public static boolean hasHeartRateItem() { return canDo(CAP_SPORTS); }
	public static boolean hasTemperatureItem() { return canDo(CAP_SPORTS); }
	public static boolean hasSummaryChart() { return canDo(CAP_SPORTS); }
	public static boolean isWalkingEnabled() { return canDo(CAP_SPORTS); }
	public static boolean isCalorieDetailEnabled() { return canDo(CAP_SPORTS); }
	public static boolean isDistanceDetailEnabled() { return canDo(CAP_SPORTS); }
	public static boolean isStepSettingDevice() { return canDo(CAP_SPORTS); }
	/**
	 * Full, lite and basic split on two columns: without settings a device is basic, and with
	 * settings the phone-info column picks full or lite. Exactly one of the three holds for any
	 * row.
	 */
	public static boolean isFullSettingsMode() { return canDo(CAP_SETTINGS) && canDo(CAP_PHONE_INFO); }
	public static boolean isLiteSettingsMode() { return canDo(CAP_SETTINGS) && !canDo(CAP_PHONE_INFO); }
	public static boolean isBasicSettingsMode() { return !canDo(CAP_SETTINGS); }
	public static boolean hidesDeviceSettings() { return !canDo(CAP_SETTINGS); }
	/**
	 * Reads the device type (6), not the table, unlike the other settings checks beside it.
	 */
	public static boolean hidesAllSettings() { return isBasicDevice(); }
	public static boolean hasNativeAlarm() { return canDo(CAP_SETTINGS); }
	public static boolean hasAppAlarm() { return canDo(CAP_PHONE_INFO); }
	public static boolean isMoodModel() { return canDo(CAP_SETTINGS); }
	public static boolean isMoodBandModel() { return canDo(CAP_SETTINGS); }
	public static boolean isMoodWatchModel() { return canDo(CAP_SETTINGS); }
	public static boolean isNapModel() { return canDo(CAP_SETTINGS); }
	public static boolean isSleepModel() { return canDo(CAP_SETTINGS); }
	public static boolean isSleepBandModel() { return canDo(CAP_SETTINGS); }
	public static boolean isSleepWatchModel() { return canDo(CAP_SETTINGS); }
	public static boolean isSleepTrackerModel() { return canDo(CAP_SETTINGS); }
	public static boolean isSleepRingModel() { return canDo(CAP_SETTINGS); }
	public static boolean isRestModel() { return canDo(CAP_SETTINGS); }
	public static boolean isRestBandModel() { return canDo(CAP_SETTINGS); }
	public static boolean isBedtimeModel() { return canDo(CAP_SETTINGS); }
	public static boolean isWakeModel() { return canDo(CAP_SETTINGS); }
	public static boolean isPrivacyModel() { return canDo(CAP_SETTINGS); }
	public static boolean isHealthShareModel() { return canDo(CAP_SETTINGS); }
	public static boolean isWeekdayReminderSupported() { return canDo(CAP_SETTINGS); }
	public static boolean isUserProfileSupported() { return canDo(CAP_USER_PROFILE); }
	public static boolean supportsUserProfile() { return canDo(CAP_USER_PROFILE); }
	public static boolean isSmartNoticeDetailed() { return canDo(CAP_PHONE_INFO); }
	public static boolean supportsMessagePush() { return canDo(CAP_PHONE_INFO); }
	public static boolean supportsDeviceLanguage() { return canDo(CAP_LANGUAGE); }
	public static boolean supportsLanguageSetting() { return canDo(CAP_LANGUAGE); }
	public static boolean supportsLanguageType() { return canDo(CAP_LANGUAGE); }
	public static boolean hasFeatureE2() { return canDo(CAP_LANGUAGE); }
	public static boolean isDiskFormatSupported() { return canDo(CAP_LOW_MEMORY); }
	public static boolean isGpsPreferred() { return canDo(CAP_GPS); }
	public static boolean isAqiEnabled() { return canDo(CAP_AQI); }
	public static boolean isTimeoutSupported() { return canDo(CAP_TOUCH); }
	public static boolean hasTemperatureSensor() { return canDo(CAP_TEMPERATURE); }
	public static boolean isTemperatureSupported() { return canDo(CAP_TEMPERATURE); }
	public static boolean isTempEnabled() { return canDo(CAP_TEMPERATURE); }
	public static boolean isPanelTwoEnabled() { return canDo(CAP_TEMPERATURE); }
	public static boolean hasTemperatureChart() { return canDo(CAP_TEMPERATURE); }
	public static boolean isTemperatureDevice() { return canDo(CAP_TEMPERATURE); }
	public static boolean isTemperatureBand() { return canDo(CAP_TEMPERATURE) && isBandDevice(); }
	public static boolean isTemperatureModel() { return canDo(CAP_TEMPERATURE); }
	public static boolean isTemperatureModelPlus() { return canDo(CAP_TEMPERATURE) && canDo(CAP_PACE_RUNNING); }
	public static boolean hidesSkinTemperature() { return !canDo(CAP_TEMPERATURE); }
	public static boolean hasHeartRateSensor() { return canDo(CAP_HEART_RATE); }
	public static boolean isHeartEnabled() { return canDo(CAP_HEART_RATE); }
	public static boolean isHrEnabled() { return canDo(CAP_HEART_RATE); }
	public static boolean isHeartRateSupported() { return canDo(CAP_HEART_RATE); }
	public static boolean isPanelOneEnabled() { return canDo(CAP_HEART_RATE); }
	public static boolean hasHeartRateChart() { return canDo(CAP_HEART_RATE); }
	public static boolean supportsHeartRateCycle() { return canDo(CAP_HEART_RATE); }
	public static boolean supportsDeepSleepStage() { return canDo(CAP_HEART_RATE); }
	public static boolean hasBestAwakeRegion() { return canDo(CAP_HEART_RATE); }
	/**
	 * Smart wake-up and the awake alarm need both heart-rate sensing and device settings.
	 */
	public static boolean hasSmartWakeup() { return canDo(CAP_HEART_RATE) && canDo(CAP_SETTINGS); }
	public static boolean hasSleepCycle() { return canDo(CAP_HEART_RATE); }
	public static boolean hasAwakeAlarm() { return canDo(CAP_HEART_RATE) && canDo(CAP_SETTINGS); }
	public static boolean isBestAwakeModel() { return canDo(CAP_HEART_RATE); }
	/**
	 * Pro adds GPS; Plus and Lite split heart-rate devices on the pace-running column, so at most
	 * one of the two holds.
	 */
	public static boolean isBestAwakeModelPro() { return canDo(CAP_HEART_RATE) && canDo(CAP_GPS); }
	public static boolean isBestAwakeModelPlus() { return canDo(CAP_HEART_RATE) && canDo(CAP_PACE_RUNNING); }
	public static boolean isBestAwakeModelLite() { return canDo(CAP_HEART_RATE) && !canDo(CAP_PACE_RUNNING); }
	public static boolean isFirstScoreSupported() { return canDo(CAP_HEART_RATE); }
	/**
	 * The second score follows the temperature column while the first follows heart rate.
	 */
	public static boolean isSecondScoreSupported() { return canDo(CAP_TEMPERATURE); }
	public static boolean isTrainingModeDevice() { return canDo(CAP_PACE_RUNNING); }
	public static boolean isDistanceUnitDevice() { return canDo(CAP_PACE_RUNNING); }
	public static boolean isCyclingEnabled() { return canDo(CAP_PACE_RUNNING); }
	public static boolean isUvEnabled() { return canDo(CAP_UV); }
	public static boolean isPanelSixEnabled() { return canDo(CAP_UV); }
	public static boolean hasUvItem() { return canDo(CAP_UV); }
	public static boolean isVocEnabled() { return canDo(CAP_VOC); }
	public static boolean isPanelNineEnabled() { return canDo(CAP_VOC); }
	public static boolean hasVocItem() { return canDo(CAP_VOC); }
	public static boolean isStressEnabled() { return canDo(CAP_STRESS); }
	public static boolean isPanelTwentyTwoEnabled() { return canDo(CAP_STRESS); }
	public static boolean isBpEnabled() { return canDo(CAP_BLOOD_PRESSURE); }
	public static boolean isPanelFifteenEnabled() { return canDo(CAP_BLOOD_PRESSURE); }
	public static boolean hasBloodPressureItem() { return canDo(CAP_BLOOD_PRESSURE); }
	public static boolean hasBloodPressureChart() { return canDo(CAP_BLOOD_PRESSURE); }
	public static boolean isSpo2Enabled() { return canDo(CAP_SPO2); }
	public static boolean isPanelTwentyEnabled() { return canDo(CAP_SPO2); }

	/** The SpO2 and stress tiles are offered whatever band is bound. */
	public static boolean hasSpo2Item() { return true; }
	/**
	 * Unlike isSpo2Enabled and isStressEnabled, these two tiles do not consult the table.
	 */
	public static boolean hasStressItem() { return true; }

	// ---- device families (device type numbers, see above) ----

	private static final int[] GPS_TYPES = {10, 17, 21, 22, 23, 24, 25};

	/**
	 * Type 16, the heart-rate strap, belongs to none of these families, nor does an unbound phone
	 * (type 0).
	 */
	public static boolean isBandDevice() { return isDeviceType(1, 2, 3, 4, 7, 8, 9, 11); }
	public static boolean isWatchDevice() { return isDeviceType(10, 17, 18, 19, 21, 22, 25); }
	public static boolean isBraceletDevice() { return isDeviceType(23); }
	public static boolean isTrackerDevice() { return isDeviceType(24); }
	public static boolean isLiteDevice() { return isDeviceType(5); }
	public static boolean isBasicDevice() { return isDeviceType(6); }
	/** No pairing screen offers a kids watch, pendant, ring, clip or patch. */
	public static boolean isKidsWatchDevice() { return false; }
	public static boolean isPendantDevice() { return false; }
	public static boolean isRingDevice() { return false; }
	public static boolean isClipDevice() { return false; }
	public static boolean isPatchDevice() { return false; }
	public static boolean isMonochromeDevice() { return isDeviceType(1); }
	/**
	 * Types 7, 8 and 9 have small screens; 7 and 9 are the compact ones, 8 the small one.
	 */
	public static boolean isSmallScreenDevice() { return isDeviceType(7, 8, 9); }
	public static boolean hasCompactDisplay() { return isDeviceType(7, 9); }
	public static boolean hasSmallDisplay() { return isDeviceType(8); }
	public static boolean isRoundScreenDevice() { return isDeviceType(18, 19); }

	public static boolean isClingWatchGogps() { return isDeviceType(10); }
	public static boolean isGoGpsDevice() { return isDeviceType(10); }
	public static boolean isSportWatchDevice() { return isDeviceType(10); }
	public static boolean isGpsWatchModel() { return isDeviceType(10); }
	/**
	 * Every check in this group answers only for type 10.
	 */
	public static boolean needs3117Upgrade() { return isDeviceType(10); }
	public static boolean isSportWatchV2Device() { return isDeviceType(17); }
	public static boolean isNewStyleWatch() { return isDeviceType(17); }
	public static boolean isGoGpsProDevice() { return isDeviceType(17); }
	public static boolean isGpsModel() { return isDeviceType(17); }
	/**
	 * The Peak series is 21, 22 and 25; the lite check covers 21 and 25, the plus check 22.
	 */
	public static boolean isPeakSeriesDevice() { return isDeviceType(21, 22, 25); }
	public static boolean isGoGpsLiteDevice() { return isDeviceType(21, 25); }
	public static boolean isGoGpsPlusDevice() { return isDeviceType(22); }
	public static boolean isGpsWristDevice() { return isDeviceType(22); }
	public static boolean isGoGpsHrDevice() { return isDeviceType(23); }
	public static boolean isGpsBandDevice() { return isDeviceType(23); }
	public static boolean isGpsBandModel() { return isDeviceType(23); }
	public static boolean isGoGpsBpDevice() { return isDeviceType(24); }
	public static boolean isNbIotDevice() { return isDeviceType(24); }
	public static boolean isGpsTrackerDevice() { return isDeviceType(24); }
	public static boolean isGpsTrackerModel() { return isDeviceType(24); }
	public static boolean isVocDevice() { return isDeviceType(4); }
	public static boolean hasVocAlcohol() { return isDeviceType(4); }
	public static boolean hasVocAndAlcoholSensors() { return isDeviceType(4); }

	// the pairing screen of the first generation (DeviceConnectViewPagerActivity)
	public static boolean isBandModelBasic() { return isDeviceType(1); }
	/**
	 * Each of these matches one first-generation type number.
	 */
	public static boolean isBandModelFull() { return isDeviceType(2); }
	public static boolean isBandModelHr() { return isDeviceType(3); }
	public static boolean isLiteModel() { return isDeviceType(5); }
	public static boolean isTrackerModel() { return isDeviceType(6); }
	public static boolean isSportsModel() { return isDeviceType(7, 9); }
	public static boolean isHealthModel() { return isDeviceType(8); }
	public static boolean isHealthModelPlus() { return isDeviceType(11); }
	public static boolean isThermometerModel() { return isDeviceType(18); }
	/** No paired type keeps imperial units on the band itself. */
	public static boolean isImperialTrackerModel() { return false; }
	public static boolean isImperialBandModel() { return false; }

	// firmware generations
	public static boolean isLegacyFirmwareUpgrade() { return isDeviceType(1); }
	public static boolean isFirmwareGate() { return isDeviceType(1); }
	public static boolean skipsFirmwareCrc() { return isDeviceType(1); }
	/**
	 * The negation of isFirmwareGate, so every type except 1 may skip, including an unbound phone.
	 */
	public static boolean isFirmwareSkipAllowed() { return !isDeviceType(1); }
	public static boolean isFirmwareBugged() { return isDeviceType(24); }
	public static boolean isFirstUpgradableModel() { return isDeviceType(1); }
	public static boolean isSecondUpgradableModel() { return isDeviceType(2); }
	public static boolean isThirdUpgradableModel() { return isDeviceType(3); }
	public static boolean isFirstNewStandardModel() { return isDeviceType(4); }
	public static boolean isSecondNewStandardModel() { return isDeviceType(7); }
	public static boolean isThirdNewStandardModel() { return isDeviceType(8); }
	public static boolean isFourthNewStandardModel() { return isDeviceType(9); }
	public static boolean isFifthNewStandardModel() { return isDeviceType(11); }
	public static boolean isSixthNewStandardModel() { return isDeviceType(18); }
	public static boolean isSeventhNewStandardModel() { return isDeviceType(19); }
	public static boolean isEighthNewStandardModel() { return isDeviceType(23); }
	/** Types 17 and later speak the second protocol generation. */
	private static boolean isSecondGeneration() { return getClingDeviceType() >= 17; }
	public static boolean usesNewReminderProtocol() { return isSecondGeneration(); }
	public static boolean isUseUserIdBinding() { return isSecondGeneration(); }
	public static boolean supportsResumeUpgrade() { return isSecondGeneration(); }
	public static boolean needsPriorityBoost() { return isSecondGeneration(); }
	public static boolean isFastInit() { return isSecondGeneration(); }

	// the workout series, by the workout code base they give (CCS: 5000 ... 8000)
	public static boolean isSeries5000Device() { return isDeviceType(18); }
	/**
	 * Each workout series maps to the device types shown; a type outside them belongs to no
	 * series.
	 */
	public static boolean isOtherSeries5000Device() { return isDeviceType(19); }
	public static boolean isSeries6000Device() { return isDeviceType(23); }
	public static boolean isSeries7000Device() { return isDeviceType(8); }
	public static boolean isSeries8000Device() { return isDeviceType(7); }
	public static boolean isOtherSeries8000Device() { return isDeviceType(9); }
	public static boolean isMctDisabledDevice() { return isDeviceType(18); }
	public static boolean isOtherMctDisabledDevice() { return isDeviceType(19); }
	public static boolean isTrailDevice() { return isDeviceType(21); }
	public static boolean isProTDevice() { return isDeviceType(25); }
	public static boolean isBikeDevice() { return isDeviceType(22); }
	public static boolean isProgramDevice() { return isDeviceType(17); }
	public static boolean isFitnessDevice() { return isDeviceType(23); }
	public static boolean isRunningDevice() { return isDeviceType(7, 9); }
	public static boolean isWalkingDevice() { return isDeviceType(8); }
	public static boolean isCyclingDevice() { return isDeviceType(22); }
	public static boolean isSwimmingDevice() { return isDeviceType(17); }
	public static boolean isIndoorDevice() { return isDeviceType(11); }
	public static boolean isRunType() { return isDeviceType(7, 9); }
	public static boolean isTrailRunType() { return isDeviceType(21); }
	public static boolean isHikingType() { return isDeviceType(25); }
	public static boolean isSwimType() { return isDeviceType(17); }
	public static boolean isBpWatchDevice() { return isDeviceType(17); }
	public static boolean isBpBandDevice() { return isDeviceType(23); }
	public static boolean isBpSourceA() { return isDeviceType(10); }
	public static boolean isBpSourceB() { return isDeviceType(17); }
	public static boolean isBpSourceC() { return isDeviceType(22); }
	public static boolean isBpSourceD() { return isDeviceType(23); }
	public static boolean isBpSourceE() { return isDeviceType(24); }
	public static boolean isBpSourceF() { return isDeviceType(25); }
	public static boolean isBpSourceG() { return isDeviceType(21); }
	public static boolean isBodyTempDevice() { return isDeviceType(18); }
	public static boolean isDualTempDevice() { return isDeviceType(19); }
	public static boolean hasDualTemperatureSensor() { return isDeviceType(19); }
	public static boolean isWristTempModeA() { return isDeviceType(18); }
	public static boolean isWristTempModeB() { return isDeviceType(19); }
	public static boolean isAtmScaled() { return isDeviceType(24); }
	public static boolean isSkinTouchDevice() { return isDeviceType(1); }
	public static boolean isSkinTouchWatch() { return isDeviceType(17); }
	public static boolean isSkinTouchBand() { return isDeviceType(2, 3, 4, 8); }
	/** No paired type has a sweat sensor, and none is of the Zouqi make. */
	public static boolean isSweatSensorDevice() { return false; }
	public static boolean isZouqiDevice() { return false; }
	public static boolean isZouqiX8Device() { return false; }

	// ephemeris (GPS assistance data) of the GPS devices
	public static boolean isEphemerisSupported() { return isDeviceType(GPS_TYPES); }
	/**
	 * Both names test the same GPS_TYPES list.
	 */
	public static boolean isEphemerisEnabled() { return isDeviceType(GPS_TYPES); }
	/**
	 * Short-period ephemeris goes to 10, 17, 23 and 24; the long-period checks split 21, 25 and
	 * 22.
	 */
	public static boolean isShortPeriodEphemerisDevice() { return isDeviceType(10, 17, 23, 24); }
	public static boolean shouldUseShortAlmanac() { return isShortPeriodEphemerisDevice(); }
	public static boolean isLongPeriodEphemerisModel() { return isDeviceType(21); }
	public static boolean isLongPeriodEphemerisVariant() { return isDeviceType(25); }
	public static boolean isLongPeriodEphemerisDevice() { return isDeviceType(22); }

	/** The online ephemeris is fetched for 3 days, the static almanac for 4. */
	public static boolean isEphemerisExpired() {
		// Expired once more than 259200 seconds have passed since the stored update time. A time
		// of 0, meaning never fetched, is always expired.
		return DateUtils.getNowSeconds() - prefs().getEphemerisUpdateTime() > 3 * 86400L;
	}

	public static boolean isAlmanacExpired() {
		// Same rule over 345600 seconds, using the static almanac's own update time.
		return DateUtils.getNowSeconds() - prefs().getStaticEphemerisUpdateTime() > 4 * 86400L;
	}

	public static boolean isAlmanacOutdated() {
		// The almanac counts as outdated whenever its update time is earlier than the online
		// ephemeris time.
		return prefs().getStaticEphemerisUpdateTime() < prefs().getEphemerisUpdateTime();
	}

	// the device setting pages (DeviceSettingViewPagerActivity)
	public static boolean isTypeI() { return isDeviceType(1); }
	/**
	 * Each page check matches one device type number.
	 */
	public static boolean isTypeA() { return isDeviceType(2); }
	public static boolean isTypeB() { return isDeviceType(3); }
	public static boolean isTypeC() { return isDeviceType(7); }
	public static boolean isTypeD() { return isDeviceType(8); }
	public static boolean isTypeE() { return isDeviceType(9); }
	public static boolean isTypeB1() { return isDeviceType(10); }
	public static boolean isTypeW() { return isDeviceType(11); }
	public static boolean isTypeU() { return isDeviceType(17); }
	public static boolean isTypeG() { return isDeviceType(18); }
	public static boolean isTypeH() { return isDeviceType(19); }
	public static boolean isTypeK() { return isDeviceType(21); }
	public static boolean isTypeL() { return isDeviceType(22); }
	public static boolean isTypeO() { return isDeviceType(23); }
	public static boolean isTypeR() { return isDeviceType(24); }
	public static boolean isTypeM() { return isDeviceType(25); }
	/** Clock faces: J = several face slots; F, P, B and Q name the watch lines that have them. */
	public static boolean hasFeatureJ() { return isDeviceType(10, 17, 21, 22, 24, 25); }
	public static boolean hasFeatureF() { return isDeviceType(10); }
	public static boolean hasFeatureP() { return isDeviceType(17); }
	public static boolean hasFeatureB() { return isDeviceType(21, 22, 25); }
	public static boolean hasFeatureQ() { return isDeviceType(24); }
	public static boolean isFeatureA() { return isDeviceType(2); }
	public static boolean isFeatureB() { return isDeviceType(3); }
	public static boolean isFeatureC() { return isDeviceType(7); }
	public static boolean isFeatureD() { return isDeviceType(8); }
	public static boolean isFeatureE() { return isDeviceType(9); }
	public static boolean isFeatureF() { return isDeviceType(11); }
	/** Notification titles are cut to 25 bytes on these. */
	public static boolean isNameLimitedA() { return isDeviceType(10); }
	/**
	 * These checks cover the same watch lines as the clock face checks J.
	 */
	public static boolean isNameLimitedB() { return isDeviceType(17); }
	public static boolean isNameLimitedC() { return isDeviceType(21, 22, 25); }
	public static boolean isNameLimitedD() { return isDeviceType(24); }
	// the advanced settings (SettingAdvanceActivity)
	public static boolean isPaceWatchAlpha() { return isDeviceType(10); }
	/**
	 * One advanced-settings branch per device type.
	 */
	public static boolean isPaceWatchBeta() { return isDeviceType(17); }
	public static boolean isPaceWatchGamma() { return isDeviceType(21); }
	public static boolean isPaceWatchDelta() { return isDeviceType(22); }
	public static boolean isPaceWatchEpsilon() { return isDeviceType(24); }
	public static boolean isPaceWatchZeta() { return isDeviceType(25); }
	public static boolean isPaceBandAlpha() { return isDeviceType(7); }
	public static boolean isPaceBandBeta() { return isDeviceType(8); }
	public static boolean isPaceBandGamma() { return isDeviceType(9); }
	/**
	 * Auto stride covers the pace bands 7 to 9 plus the GPS band 23.
	 */
	public static boolean isAutoStrideDeviceAlpha() { return isDeviceType(7); }
	public static boolean isAutoStrideDeviceBeta() { return isDeviceType(8); }
	public static boolean isAutoStrideDeviceGamma() { return isDeviceType(9); }
	public static boolean isAutoStrideWalkDevice() { return isDeviceType(23); }
	public static boolean isWalkOnlyDeviceAlpha() { return isDeviceType(18); }
	public static boolean isWalkOnlyDeviceBeta() { return isDeviceType(19); }
	// bands that mute the phone's ringer while they ring (RingerMode)
	public static boolean isMuteDeviceOne() { return isDeviceType(2); }
	/**
	 * Each mute check matches one device type.
	 */
	public static boolean isMuteDeviceTwo() { return isDeviceType(3); }
	public static boolean isMuteDeviceThree() { return isDeviceType(4); }
	public static boolean isMuteDeviceFour() { return isDeviceType(7); }
	public static boolean isMuteDeviceFive() { return isDeviceType(8); }
	public static boolean isMuteDeviceSix() { return isDeviceType(9); }
	public static boolean isMuteDeviceSeven() { return isDeviceType(10); }
	public static boolean isMuteDeviceEight() { return isDeviceType(11); }
	public static boolean isMuteDeviceNine() { return isDeviceType(17); }
	public static boolean isMuteDeviceTen() { return isDeviceType(21); }
	public static boolean isMuteDeviceEleven() { return isDeviceType(24); }
	// the device icon (ClingCommonUtil.getProfileIconId) and the user manual (SettingUserManualActivity)
	public static boolean isAppType1() { return isDeviceType(1); }
	/**
	 * Icon and manual selection; 16 and 25 share the variants of 10 and 22, and 17 and 19 share
	 * the alternative logo.
	 */
	public static boolean isAppType2() { return isDeviceType(2); }
	public static boolean isAppType3() { return isDeviceType(3); }
	public static boolean isAppType4() { return isDeviceType(4); }
	public static boolean isAppType5() { return isDeviceType(5); }
	public static boolean isAppType6() { return isDeviceType(6); }
	public static boolean isAppType7() { return isDeviceType(7); }
	public static boolean isAppType8() { return isDeviceType(8); }
	public static boolean isAppType9() { return isDeviceType(9); }
	public static boolean isAppType10() { return isDeviceType(10); }
	public static boolean isAppType10Variant() { return isDeviceType(16); }
	public static boolean isAppType18() { return isDeviceType(18); }
	public static boolean isAltLogoApp() { return isDeviceType(17); }
	public static boolean isAltLogoAppVariant() { return isDeviceType(19); }
	public static boolean isAppType21() { return isDeviceType(21); }
	public static boolean isAppType22() { return isDeviceType(22); }
	public static boolean isAppType22Variant() { return isDeviceType(25); }
	public static boolean isAppType23() { return isDeviceType(23); }
	public static boolean isAppType24() { return isDeviceType(24); }
	public static boolean isProductType1() { return isDeviceType(1); }
	public static boolean isProductType2() { return isDeviceType(2); }
	public static boolean isProductType3() { return isDeviceType(3); }
	public static boolean isProductType4() { return isDeviceType(4); }
	public static boolean isProductType5() { return isDeviceType(5); }
	public static boolean isProductType6() { return isDeviceType(6); }
	public static boolean isProductType7() { return isDeviceType(7); }
	public static boolean isProductType8() { return isDeviceType(8); }
	public static boolean isProductType8Variant() { return isDeviceType(9); }
	public static boolean isProductType9() { return isDeviceType(10); }
	public static boolean isProductType10() { return isDeviceType(11); }
	public static boolean isProductType10Variant() { return isDeviceType(16); }
	public static boolean isProductType11() { return isDeviceType(17); }

	// ---- the phone ----

	private static boolean isPhoneModel(String prefix) {
		String model = Build.MODEL;
		// Case-insensitive prefix test of Build.MODEL, so a model "abc-1" matches the prefix
		// "ABC-". A null model is treated as no match.
		return model != null && model.toUpperCase(Locale.US).startsWith(prefix.toUpperCase(Locale.US));
	}

	public static boolean isHuaweiHonor6() { return isPhoneModel("H60-"); }
	public static boolean isHuaweiMate7() { return isPhoneModel("HUAWEI MT7"); }
	public static boolean isLenovo530() { return isPhoneModel("Lenovo A530"); }
	public static boolean isLenovo780() { return isPhoneModel("Lenovo A780"); }
	public static boolean isLenovo830() { return isPhoneModel("Lenovo A830"); }
	// phones on which the BLE connection priority is raised (ClingBleService.requestConnectionPriority)
	public static boolean isModelA() { return isHuaweiHonor6(); }
	public static boolean isModelB() { return isHuaweiMate7(); }
	public static boolean isModelC() { return isLenovo530(); }
	public static boolean isModelD() { return isLenovo780(); }
	public static boolean isModelE() { return isLenovo830(); }
	public static boolean isModelF() { return isPhoneModel("MX5"); }
	public static boolean isModelG() { return isPhoneModel("SM-"); }
	public static boolean isModelH() { return isPhoneModel("HUAWEI"); }
	public static boolean isModelI() { return isPhoneModel("MI "); }
	public static boolean isModelJ() { return isPhoneModel("ONEPLUS"); }
	public static boolean isModelK() { return isPhoneModel("Pixel"); }

	public static boolean isLargeScreen() {
		// Masks the size bits of screenLayout, so both large and xlarge screens count.
		return (appContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isTablet() {
		return isLargeScreen();
	}

	public static boolean isSmallScreen() {
		// Compares width in raw pixels, not dp, so the answer depends on density and on the
		// current orientation; exactly 480 px counts as small.
		return getDisplayMetrics().widthPixels <= 480;
	}

	public static boolean isExtendedScoreLayout() {
		return !isSmallScreen();
	}

	// ---- flavour and app state ----

	public static boolean isSdkBuild() { return SDK_ENABLE; }
	/**
	 * Fixed answers for this flavour; none of them reads settings or the device.
	 */
	public static boolean isFactoryBuild() { return false; }
	public static boolean isUsVersion() { return false; }
	/** This flavour signs in by phone on its own server; the eye-to-eye sign-in is not offered. */
	public static boolean isEyetoeyeHidden() { return true; }
	/** The points screen has no store in this flavour. */
	public static boolean isStoreHidden() { return true; }
	public static boolean isHideStoreEntry() { return isStoreHidden(); }
	public static boolean isBannerEnabled() { return false; }
	public static boolean isLevelSettingHidden() { return false; }
	public static boolean isTimelineDisabled() { return false; }
	public static boolean isCategoryEnabled() { return true; }
	public static boolean isHealthChallengeSupported() { return true; }
	public static boolean showsTimerCheckin() { return false; }
	public static boolean hasTimerCheckin() { return false; }
	public static boolean supportsTimerCheckin() { return false; }
	public static boolean isDetailInfoVisible() { return true; }
	public static boolean isExtendedTimeLimit() { return false; }
	public static boolean isSpecialMode() { return false; }
	public static boolean isAutoLoginEnabled() { return true; }
	public static boolean isAutoPostEnabled() { return false; }
	public static boolean isAutoPostEnabledForUser() { return false; }
	/** The lost-device service and the connection log belong to the sandbox builds. */
	public static boolean isLostDeviceListEnabled() { return false; }
	public static boolean isLostDeviceCheckEnabled() { return false; }
	public static boolean isConnectionAlarmEnabled() { return false; }
	public static boolean isBleConnectionUploadEnabled() { return false; }
	/**
	 * Depends only on the Android version check in VersionUtil.
	 */
	public static boolean isNotificationSupported() { return VersionUtil.isAndroid8OrLater(); }
	/** The server the settings point at speaks the first API spelling (data/activityStats2). */
	public static boolean isNewServer() { return false; }
	/** Local server mode would force the fixed address of the code; the settings are used instead. */
	public static boolean isLocalServerMode() { return false; }

	/**
	 * The server the settings point at ("address:port/"), or null when none is set. The upload
	 * server listens on the next port (LogInActivity.setServerAddress).
	 */
	public static String getApiServerAddr(Context context) {
		ClingSharedPreferenceUtil p = prefs();
		// Needs the configured flag plus a non-empty address and port; host "h" with port "8080"
		// gives "h:8080/". Anything missing gives null, and callers must handle that.
		if (p.isEteConfigServerDone() && !TextUtils.isEmpty(p.getEteConfigServerAddr())
				&& !TextUtils.isEmpty(p.getEteConfigServerPort())) {
			return p.getEteConfigServerAddr() + ":" + p.getEteConfigServerPort() + "/";
		}
		return null;
	}

	public static String getTpiServerAddr(Context context) {
		return getApiServerAddr(context);
	}

	/** The phone's own IPv4 address, or null. */
	public static String getUserIp(Context context) {
		try {
			// Returns the first non-loopback IPv4 address in interface order, so with Wi-Fi and
			// mobile data both up, whichever interface lists first wins. IPv6 addresses are
			// skipped.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (java.net.InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isLoggedIn() {
		return prefs().isLoggedIn();
	}

	public static void setLoginState(int state) {
		// Any non-zero state means signed in, and the refresh flag is raised so the screens reload
		// after signing in or out.
		prefs().setLoginFlag(state != 0);
		forceRefresh = true;
	}

	/** Set when the account or its data changed, so the screens reload what they cached. */
	public static boolean shouldForceRefresh() { return forceRefresh; }
	/**
	 * Every one of these reads the same flag, so markStatsLoaded clears it for all of them at
	 * once.
	 */
	public static boolean shouldRefresh() { return forceRefresh; }
	public static boolean needsRefresh() { return forceRefresh; }
	public static boolean isRefreshNeeded() { return forceRefresh; }
	public static boolean isForceRefresh() { return forceRefresh; }
	public static boolean isForceReload() { return forceRefresh; }
	public static boolean isRefreshForced() { return forceRefresh; }
	public static boolean isRefreshRequired() { return forceRefresh; }
	public static boolean shouldReload() { return forceRefresh; }
	public static boolean shouldReloadData() { return forceRefresh; }
	public static boolean needsReload() { return forceRefresh; }
	public static boolean isFriendListChanged() { return forceRefresh; }
	public static boolean shouldRefreshTrails() { return forceRefresh; }

	public static void onUserProfileUpdated() {
		// These setters all raise the one flag; nothing here tells which kind of data changed.
		forceRefresh = true;
	}

	public static void refreshUserInfo() {
		forceRefresh = true;
	}

	public static void notifyTodayDataUpdated() {
		forceRefresh = true;
	}

	/** The content the screens fetched is now current. */
	public static void markStatsLoaded() {
		forceRefresh = false;
	}

	public static void recordUserInteraction() {
		// Milliseconds, unlike the second-based times used by the record helpers.
		lastInteractionTime = DateUtils.getNowMillis();
	}

	public static void refreshState() {
		recordUserInteraction();
	}

	/** Cached content is dropped after an hour without any use of the app. */
	public static boolean isCacheExpired() {
		// An hour is 3600000 ms. An interaction at time T expires at T + 3600001 or later.
		return DateUtils.getNowMillis() - lastInteractionTime > 3600 * 1000L;
	}

	public static void resetDisplayMode(int mode) {
		// Values other than 1 to 3 make all three mode checks false.
		displayMode = mode;
	}

	public static boolean isDisplayModeA() { return displayMode == 1; }
	public static boolean isDisplayModeB() { return displayMode == 2; }
	public static boolean isDisplayModeC() { return displayMode == 3; }

	/** The phone state the band is told about (3 = ringing). */
	public static void setDeviceMode(int mode) {
		deviceMode = mode;
	}

	public static void setLaunchStep(int step) {
		// Launch step, day start and alarm confirmation are written to the preferences
		// immediately.
		prefs().putInt2(KEY_LAUNCH_STEP, step);
	}

	public static void saveDayStart(long dayStart) {
		prefs().putLong(KEY_DAY_START, dayStart);
	}

	public static void setAlarmAlertConfirmed(boolean confirmed) {
		prefs().putBool(KEY_ALARM_ALERT_CONFIRMED, confirmed);
	}

	/** Asks the band again whether it keeps its own alarms (they come with the settings). */
	public static void refreshAlarmSupport() {
		// Same effect as setAlarmAlertConfirmed(false).
		prefs().putBool(KEY_ALARM_ALERT_CONFIRMED, false);
	}

	public static String readStringPref(String key) {
		// A null key gives null without calling the preferences.
		return key != null ? prefs().getStringPref(key) : null;
	}

	/** How many days of minute data are kept locally (31 unless set). */
	public static long getRetainDays() {
		long days = prefs().getLongPref(KEY_RETAIN_DAYS);
		// A stored 0 or a negative value falls back to 31, so 0 cannot mean keep nothing.
		return days > 0 ? days : 31;
	}

	public static void setRetainDays(long days) {
		prefs().putLong(KEY_RETAIN_DAYS, days);
	}

	public static String getUserId() {
		// The numeric user id from DeviceState turned into text.
		return String.valueOf(DeviceState.getInstance().getUserId());
	}

	public static String getAppName() {
		return appContext.getPackageName();
	}

	/** The request language: "zh-CN", "zh-TW", or language-country. */
	public static String getLanguage() {
		// Returns the raw locale tag; the "en-us" mapping happens only in buildRequestParams.
		return getLocaleTag();
	}

	public static String getCountryCode() {
		// Reads the JVM default locale, while appLocale reads the app's resources, so the two can
		// differ.
		return Locale.getDefault().getCountry();
	}

	public static String getMailSender() {
		return "Android " + Build.MODEL;
	}

	// ---- locale and places ----

	private static Locale appLocale() {
		return appContext.getResources().getConfiguration().locale;
	}

	public static boolean isChineseLocale() {
		// Only the language is compared, so any Chinese country or script counts.
		return "zh".equals(appLocale().getLanguage());
	}

	public static boolean isChinese() {
		return isChineseLocale();
	}

	public static boolean isTraditionalChineseLocale() {
		String country = appLocale().getCountry();
		// TW, HK and MO count as traditional; any other country, or none, counts as simplified.
		return isChineseLocale() && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country));
	}

	public static boolean isSimplifiedChineseLocale() {
		return isChineseLocale() && !isTraditionalChineseLocale();
	}

	public static boolean isUsingChinaAccount() {
		// The account region, the server choice and the overseas flag all follow the language
		// alone.
		return isChineseLocale();
	}

	public static boolean isChinaServer() {
		return isUsingChinaAccount();
	}

	public static boolean isOverseasUser() {
		return !isUsingChinaAccount();
	}

	public static boolean containsChinese(String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				// Only the basic CJK Unified Ideographs block counts. Extension blocks, CJK
				// punctuation, and characters outside the BMP (checked per char here) do not.
				Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
				if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isHongKongAddress(String address) {
		// Plain contains checks, case-sensitive for the English name; both Chinese script forms
		// are listed for Macau and Taiwan.
		return address != null && (address.contains("香港") || address.contains("Hong Kong"));
	}

	public static boolean isMacauAddress(String address) {
		return address != null && (address.contains("澳门") || address.contains("澳門") || address.contains("Macau"));
	}

	public static boolean isTaiwanAddress(String address) {
		return address != null && (address.contains("台湾") || address.contains("台灣") || address.contains("Taiwan"));
	}

	/** A rough bounding box of Taiwan. */
	public static boolean isInTaiwan(double latitude, double longitude) {
		// Inclusive bounds, so a point exactly on an edge counts as inside.
		return latitude >= 21.8 && latitude <= 25.4 && longitude >= 119.3 && longitude <= 122.1;
	}

	public static void appendAddressPart(String part, StringBuilder address) {
		// Parts are joined with no separator, so locality "A" and thoroughfare "B" give "AB". Null
		// or empty parts are skipped.
		if (!TextUtils.isEmpty(part)) {
			address.append(part);
		}
	}

	/** The address lines, or (abbreviated) the locality and the first thoroughfare. */
	public static String formatAddress(Address address, boolean abbreviated) {
		StringBuilder sb = new StringBuilder();
		if (abbreviated) {
			appendAddressPart(address.getLocality(), sb);
			appendAddressPart(address.getThoroughfare(), sb);
		} else {
			// Line indexes run from 0 to getMaxAddressLineIndex inclusive; an address with no
			// lines reports -1 and gives "".
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				appendAddressPart(address.getAddressLine(i), sb);
			}
		}
		return sb.toString();
	}

	/** The locality at this point from the platform geocoder, or null. */
	public static String getAddress(float latitude, float longitude) {
		try {
			// The platform geocoder call blocks until it answers, and at most one result is asked
			// for.
			List<Address> list = new Geocoder(appContext).getFromLocation(latitude, longitude, 1);
			if (list != null && !list.isEmpty()) {
				return formatAddress(list.get(0), true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String formatCoordinate(double degrees) {
		// Always six decimals with a dot, whatever the phone's locale: 22.5 gives "22.500000".
		return String.format(Locale.US, "%.6f", degrees);
	}

	// ---- values of decoded JSON maps ----
	// Gson gives Double for every number, org.json Integer or Long, and the server sends ids and
	// times as strings too; a missing key or JSON null gives 0, "" stays null, and a missing map
	// is treated like an empty one.

	private static Object valueOf(Map map, String field) {
		// A null map behaves like an empty one. org.json's NULL marker becomes null, so every
		// reader treats JSON null like a missing key.
		if (map == null) {
			return null;
		}
		Object value = map.get(field);
		return value == JSONObject.NULL ? null : value;
	}

	private static Number numberOf(Object value) {
		// Numbers pass through unchanged, so the concrete type depends on the decoder. Booleans
		// become 1 or 0. Text is trimmed and tried as Long, then Double: "12" gives 12L, "1.5"
		// gives 1.5, "1e3" gives 1000.0 and "x" gives 0. Lists, maps and null give 0.
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof String) {
			String str = ((String) value).trim();
			if (str.length() > 0) {
				try {
					return Long.valueOf(str);
				} catch (NumberFormatException e) {
					try {
						return Double.valueOf(str);
					} catch (NumberFormatException e2) {
						return 0;
					}
				}
			}
		}
		return 0;
	}

	public static Integer getInt(Map map, String field) {
		// Aliases that follow the getInteger rules exactly.
		return getInteger(map, field);
	}

	public static Integer getIntValue(Map map, String field) {
		return getInt(map, field);
	}

	public static Integer getIntFromMap(Map map, String field) {
		return getInt(map, field);
	}

	public static Integer getMapInt(Map map, String field) {
		return getInt(map, field);
	}

	public static Integer reqIntegerValue(Map map, String field) {
		return getInt(map, field);
	}

	public static Number getNumber(Map map, String field) {
		// The returned type varies: Double from Gson, Long or Double from text, Integer for the 0
		// fallback. Callers should use the Number methods rather than casting.
		return numberOf(valueOf(map, field));
	}

	public static Long getLongValue(Map map, String field) {
		return getLong(map, field);
	}

	public static Long getLongFromMap(Map map, String field) {
		return getLong(map, field);
	}

	public static boolean getBoolean(Map map, String field) {
		Object value = valueOf(map, field);
		if (value instanceof String) {
			// "true" in any case is true. Other text is parsed, so "1" is true while "false" and
			// "yes" are false. Numbers are truncated first, so 0.5 gives false.
			return "true".equalsIgnoreCase((String) value) || numberOf(value).intValue() != 0;
		}
		return numberOf(value).intValue() != 0;
	}

	public static boolean getMapBoolean(Map map, String field) {
		return getBoolean(map, field);
	}

	public static String getStringValue(Map map, String field) {
		return getString(map, field);
	}

	public static String getMapString(Map map, String field) {
		return getString(map, field);
	}

	public static Object getValue(Map map, String field) {
		// The raw value, with JSON null already turned into null.
		return valueOf(map, field);
	}

	public static HashMap getMapValue(Map map, String field) {
		return getMap(map, field);
	}

	public static HashMap getMapFromMap(Map map, String field) {
		return getMap(map, field);
	}

	public static HashMap getNestedMap(Map map, String field) {
		return getMap(map, field);
	}

	public static HashMap R0(Map map, String field) {
		return getMap(map, field);
	}

	public static HashMap getHashMap(Map map, String field) {
		return getMap(map, field);
	}

	public static ArrayList getList(Map map, String field) {
		return getArrayList(map, field);
	}

	public static ArrayList getListValue(Map map, String field) {
		return getArrayList(map, field);
	}

	public static ArrayList getMapList(Map map, String field) {
		return getArrayList(map, field);
	}

	public static ArrayList getArrayFromMap(Map map, String field) {
		return getArrayList(map, field);
	}

	public static ArrayList K0(Map map, String field) {
		return getArrayList(map, field);
	}

	// ---- casts of decoded values ----

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object value) {
		// Unchecked and erased, so this line never throws; a wrong type fails later at the
		// caller's assignment.
		return (T) value;
	}

	public static <T> T uncheckedCast(Object value) {
		return cast(value);
	}

	public static <T> T castObject(Object value) {
		return cast(value);
	}

	public static <T> T castValue(Object value) {
		return cast(value);
	}

	public static <T> T unwrap(Object value) {
		return cast(value);
	}

	public static <T> T unpack(Object value) {
		return cast(value);
	}

	/** The value as T. The cast is unchecked (erased), so a value of another type fails at the caller's own cast, not here. */
	public static <T> T safeCast(Object value) {
		try {
			return cast(value);
		} catch (ClassCastException e) {
			return null;
		}
	}

	public static <T> T castOrNull(Object value) {
		return safeCast(value);
	}

	public static ArrayList castList(Object value) {
		// An ArrayList comes back as the same instance; other collections, sets included, are
		// copied; anything else gives null.
		return value instanceof ArrayList ? (ArrayList) value
				: value instanceof Collection ? new ArrayList((Collection) value) : null;
	}

	public static ArrayList toArrayList(Object value) {
		return castList(value);
	}

	public static ArrayList toList(Object value) {
		return castList(value);
	}

	public static Map castToMap(Object value) {
		// Returns the same map instance without copying, unlike getMap.
		return value instanceof Map ? (Map) value : null;
	}

	public static Map asMap(Object value) {
		return castToMap(value);
	}

	public static Map toMap(Object value) {
		return castToMap(value);
	}

	/** A number or numeric string as an Integer (0 otherwise). */
	public static Integer toInteger(Object value) {
		// Same rules as numberOf, so "7" gives 7 and a Boolean true gives 1.
		return numberOf(value).intValue();
	}

	public static Object parseValue(Object value) {
		return toInteger(value);
	}

	/** The index a list row carries in its data map ("index"). */
	public static Object getIndexFromData(Object data) {
		// For a map, the "index" entry is read and a missing entry gives 0; any other value is
		// converted as it is.
		return toInteger(data instanceof Map ? valueOf((Map) data, "index") : data);
	}

	public static UserProfile toUserProfile(Object value) {
		// Only an existing UserProfile or a Map produces a profile; other values give null.
		return value instanceof UserProfile ? (UserProfile) value
				: value instanceof Map ? new UserProfile((Map) value) : null;
	}

	public static String toJson(Object value) {
		// A new Gson is created for each call.
		return new Gson().toJson(value);
	}

	// ---- screen units ----

	public static DisplayMetrics getDisplayMetrics() {
		return appContext.getResources().getDisplayMetrics();
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static DisplayMetrics getScreenMetrics() {
		return getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	/** Density-independent pixels to pixels, rounded to the nearest pixel. */
	public static int dpToPx(float dp) {
		// Math.round rounds halves up: 10 dp at density 2.75 is 27.5 and gives 28 px.
		return Math.round(dp * getDisplayMetrics().density);
	}

	public static int dp(float dp) { return dpToPx(dp); }
	public static int toPx(float dp) { return dpToPx(dp); }
	public static int toPixels(float dp) { return dpToPx(dp); }
	public static int dp2px(float dp) { return dpToPx(dp); }
	public static int dip2px(float dp) { return dpToPx(dp); }
	public static int dipToPx(float dp) { return dpToPx(dp); }
	public static int dipToPixels(float dp) { return dpToPx(dp); }
	public static int dpToPixels(float dp) { return dpToPx(dp); }
	public static int dpToPxInt(float dp) { return dpToPx(dp); }
	public static int dpToPxOffset(float dp) { return dpToPx(dp); }
	public static int H(float dp) { return dpToPx(dp); }

	public static int pxToDp(float px) {
		// The inverse of dpToPx, also rounded: 28 px at density 2.75 gives 10 dp.
		return Math.round(px / getDisplayMetrics().density);
	}

	/** Scale-independent pixels (text sizes) to pixels. */
	public static int spToPx(float sp) {
		// scaledDensity includes the user's font scale; at density 2 with font scale 1.3 it is
		// 2.6, so 14 sp gives 36 px.
		return Math.round(sp * getDisplayMetrics().scaledDensity);
	}

	public static int sp(float sp) { return spToPx(sp); }
	public static int scaleTextSize(float sp) { return spToPx(sp); }
	public static int toTextSize(float sp) { return spToPx(sp); }
	public static int getTextSizePx(float sp) { return spToPx(sp); }

	/** Logged sizes are in dp. */
	public static int toLogValue(int px) {
		return pxToDp(px);
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Uses the platform's own dimen when it exists and falls back to 24 dp otherwise.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : dpToPx(24);
	}

	private static float statusHeightDp = 0;

	public static void setStatusHeight(float dp) {
		statusHeightDp = dp;
	}

	// ---- bitmaps ----

	private static final int UPLOAD_SIZE = 640;

	/** Scales down so the longer side is at most 640 px (images sent to the server). */
	public static Bitmap scaleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// A 1280 x 960 bitmap gets scale 0.5 and becomes 640 x 480 with filtering. A bitmap
		// already within 640 is returned as the same instance, not a copy.
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= UPLOAD_SIZE) {
			return bitmap;
		}
		float scale = (float) UPLOAD_SIZE / longer;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap) { return scaleBitmap(bitmap); }
	public static Bitmap processBitmap(Bitmap bitmap) { return scaleBitmap(bitmap); }
	public static Bitmap prepareBitmap(Bitmap bitmap) { return scaleBitmap(bitmap); }
	public static Bitmap prepareUploadBitmap(Bitmap bitmap) { return scaleBitmap(bitmap); }
	public static Bitmap prepareAvatarBitmap(Bitmap bitmap) { return scaleBitmap(bitmap); }
	public static Bitmap compressBitmap(Bitmap bitmap) { return scaleBitmap(bitmap); }

	public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 applies to lossy formats; the lossless PNG format ignores it.
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** The largest centred circle of the bitmap, transparent outside. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque circle is drawn first. SRC_IN then keeps bitmap pixels only where the circle
		// is, so the corners stay transparent.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Offsets center the source: a 300 x 200 bitmap gives size 200 and an x offset of -50,
		// cutting 50 px from each side.
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	public static byte[] toRoundBytes(byte[] data) {
		Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
		// PNG keeps the transparent corners. Undecodable or null data gives null.
		return bitmap != null ? compressBitmap(toRoundBitmap(bitmap), Bitmap.CompressFormat.PNG) : null;
	}

	/** The view as laid out now, drawn into a bitmap (null before layout). */
	public static Bitmap captureView(View view) {
		// A view that has not been laid out has zero size and gives null, not an empty bitmap.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A view that is not attached (a map marker) is measured and laid out first. */
	public static Bitmap viewToBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its content size. Only a zero width
		// triggers the layout, and a null view throws here, unlike captureView.
		if (view.getWidth() <= 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		return captureView(view);
	}

	/** The memory an image of the cache takes, in bytes. */
	public static int sizeOf(BitmapDrawable image) {
		Bitmap bitmap = image.getBitmap();
		// Byte count of the bitmap's pixels: 100 x 100 in ARGB_8888 is 40000.
		return bitmap != null ? bitmap.getByteCount() : 0;
	}

	// ---- files ----

	/** The app's folder on external storage. */
	public static String getStoragePath() {
		File dir = appContext.getExternalFilesDir(null);
		// Falls back to internal files when external storage is not available, so the path is
		// never null.
		return (dir != null ? dir : appContext.getFilesDir()).getAbsolutePath();
	}

	public static String getExternalStoragePath() { return getStoragePath(); }
	/**
	 * The same path with a trailing separator, ready for appending file names.
	 */
	public static String getStorageRoot() { return getStoragePath() + File.separator; }
	public static String getBaseDir() { return getStorageRoot(); }
	public static String getExportRootDir() { return getStorageRoot(); }

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getFolderSize(File dir) {
		long size = 0;
		// listFiles gives null for a plain file or an unreadable folder, which counts as 0.
		// Subfolders are walked recursively.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	public static String formatByteSize(long bytes) {
		// 1023 gives "1023B", 1536 gives "1.5KB" and 1048576 gives "1.0MB". Nothing is shown in
		// units above MB.
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
		}
		return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
	}

	/** Deletes what the folder holds, and the folder itself unless keepDir. */
	public static void deleteRecursive(File file, boolean keepDir) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children go first because File.delete fails on a non-empty folder. Failures are
				// ignored, so leftovers stay without notice.
				deleteRecursive(f, false);
			}
		}
		if (!keepDir) {
			file.delete();
		}
	}

	public static byte[] readBytes(String path) {
		try {
			// A missing file throws FileNotFoundException, an IOException, and gives null.
			return readStream(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	public static void writeBytes(String path, byte[] data) {
		FileOutputStream out = null;
		try {
			// An existing file is overwritten. Errors are only printed, and the stream is closed
			// in every case.
			out = new FileOutputStream(path);
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void writeFile(String path, byte[] data) {
		writeBytes(path, data);
	}

	public static void copyFile(String from, String to) {
		// Reads the whole file into memory. An unreadable source leaves the target untouched.
		byte[] data = readBytes(from);
		if (data != null) {
			writeBytes(to, data);
		}
	}

	/** Hands a log line to the debug log screen (DebugLogActivity). */
	public static void writeLog(int level, long time, String tag, String message) {
		// The extras carry the time, level, tag and text under the keys the log screen reads.
		Intent intent = new Intent(ACTION_LOG_BROADCAST);
		intent.putExtra("timestamp", time);
		intent.putExtra("level", level);
		intent.putExtra("tag", tag);
		intent.putExtra("log", message);
		sendIntent(intent);
	}

	private static final String ACTION_EVENT = "com.tortavia.cling.ACTION_EVENT";

	public static void postEvent(int type, int value) {
		// Events travel as a broadcast with two int extras; receivers register for this action.
		Intent intent = new Intent(ACTION_EVENT);
		intent.putExtra("type", type);
		intent.putExtra("value", value);
		sendIntent(intent);
	}

	// ---- units (metric values from the band and the server, imperial for display) ----

	public static final double MILES_PER_KM = 0.621371192;
	public static final double LB_PER_KG = 2.20462262;

	public static double kmToMiles(double km) {
		// 10 km gives 6.21371192 miles.
		return km * MILES_PER_KM;
	}

	public static float kmToMiles(float km) {
		return (float) kmToMiles((double) km);
	}

	public static double kmToMile(double km) { return kmToMiles(km); }
	public static double toMiles(double km) { return kmToMiles(km); }
	public static float toMiles(float km) { return kmToMiles(km); }
	public static double toImperialKm(double km) { return kmToMiles(km); }
	public static double convertDistance(double km) { return kmToMiles(km); }
	public static double convertDistanceUnit(double km) { return kmToMiles(km); }
	public static float convertDistanceFloat(float km) { return kmToMiles(km); }

	public static float mileToKm(float miles) {
		// Divides by the same factor, so converting there and back returns the value up to float
		// rounding.
		return (float) (miles / MILES_PER_KM);
	}

	/** Speeds: km/h to mph. */
	public static double toImperialSpeed(double kmh) { return kmToMiles(kmh); }
	public static float toImperialSpeed(float kmh) { return kmToMiles(kmh); }
	public static double convertSpeedToImperial(double kmh) { return kmToMiles(kmh); }

	/** Paces: seconds per km to seconds per mile. */
	public static long toImperialPace(long secondsPerKm) {
		// A pace per mile is longer than per km: 300 s/km gives 482.8, rounded to 483 s/mile.
		return Math.round(secondsPerKm / MILES_PER_KM);
	}

	public static long toMilePace(long secondsPerKm) { return toImperialPace(secondsPerKm); }
	public static long convertPace(long secondsPerKm) { return toImperialPace(secondsPerKm); }
	public static long convertPaceUnit(long secondsPerKm) { return toImperialPace(secondsPerKm); }
	public static long convertPaceToImperial(long secondsPerKm) { return toImperialPace(secondsPerKm); }

	/** Per km to per mile (calories per km). */
	public static float convertRate(float perKm) {
		// Dividing by miles per km turns a per-km amount into per-mile: 60 kcal/km gives about
		// 96.6 kcal/mile.
		return (float) (perKm / MILES_PER_KM);
	}

	public static double kgToLb(double kg) {
		// 70 kg gives about 154.32 lb.
		return kg * LB_PER_KG;
	}

	public static float kgToLb(float kg) {
		return (float) kgToLb((double) kg);
	}

	public static double convertWeight(double kg) { return kgToLb(kg); }
	public static float convertWeight(float kg) { return kgToLb(kg); }
	public static float convertWeightForUnit(float kg) { return kgToLb(kg); }
	public static double convertWeightForUnitDouble(double kg) { return kgToLb(kg); }
	public static float toImperialWeight(float kg) { return kgToLb(kg); }

	public static float toMetricWeight(float lb) {
		return (float) (lb / LB_PER_KG);
	}

	/** Two decimals. */
	public static double roundValue(double value) {
		// Rounds to two decimals through a hundredfold: 1.236 gives 123.6, rounds to 124 and
		// returns 1.24.
		return Math.round(value * 100) / 100.0;
	}

	public static float toPercentFloat(int percent) {
		// The int is widened unchanged; no division by 100 happens.
		return percent;
	}

	/** Takes the unit setting from the preferences (it may have changed on another screen). */
	public static void checkUnitSetting() {
		// Copies the stored unit into DeviceState so later conversions on this screen use it.
		DeviceState.getInstance().unitType = prefs().getUnitType();
	}

	// ---- geometry ----

	/** Metres between two coordinates (haversine, mean earth radius). */
	public static float getDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine with radius 6371008.8 m; one degree of latitude gives about 111195 m. The
		// result is narrowed to float.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (float) (6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	public static float distanceBetween(double lat1, double lng1, double lat2, double lng2) { return getDistance(lat1, lng1, lat2, lng2); }
	public static float calcDistance(double lat1, double lng1, double lat2, double lng2) { return getDistance(lat1, lng1, lat2, lng2); }
	public static float calculateDistance(double lat1, double lng1, double lat2, double lng2) { return getDistance(lat1, lng1, lat2, lng2); }

	public static float distance(Point p1, Point p2) {
		// Straight-line distance in pixels between screen points.
		return (float) Math.hypot(p2.x - p1.x, p2.y - p1.y);
	}

	/** Points on the segment p1-p2, every step pixels from p1 (p1 and p2 left out). */
	public static ArrayList<Point> getIntermediatePoints(Point p1, Point p2, float step) {
		ArrayList<Point> points = new ArrayList<Point>();
		float length = distance(p1, p2);
		if (step > 0) {
			// From (0,0) to (10,0) with step 3, d takes 3, 6 and 9 and adds (3,0), (6,0) and
			// (9,0); 12 reaches the length and stops. A zero-length segment or a step of 0 or less
			// gives an empty list.
			for (float d = step; d < length; d += step) {
				points.add(new Point(Math.round(p1.x + (p2.x - p1.x) * d / length),
						Math.round(p1.y + (p2.y - p1.y) * d / length)));
			}
		}
		return points;
	}

	/** Drops each track point that repeats the position of the one before it. */
	public static ArrayList filterTrackPoints(List points) {
		ArrayList result = new ArrayList();
		AddressModel last = null;
		if (points != null) {
			for (Object o : points) {
				AddressModel p = (AddressModel) o;
				// Only consecutive repeats are dropped, compared exactly, so A, B, A keeps all
				// three. Every element must be an AddressModel or the cast throws.
				if (last == null || p.lat != last.lat || p.lng != last.lng) {
					result.add(p);
					last = p;
				}
			}
		}
		return result;
	}

	/** Moving average over a window of 3, 5 or 7 values, narrowed at the ends. */
	private static void smoothFilter(double[] in, double[] out, int count, int window) {
		// At the ends the window shrinks: with window 3, input {3,6,9} gives {4.5, 6, 7.5}. in and
		// out must be different arrays, because later windows still read in while out is written.
		int half = window / 2;
		for (int i = 0; i < count; i++) {
			int from = Math.max(0, i - half);
			int to = Math.min(count - 1, i + half);
			double sum = 0;
			for (int j = from; j <= to; j++) {
				sum += in[j];
			}
			out[i] = sum / (to - from + 1);
		}
	}

	public static void smoothFilter3(double[] in, double[] out, int count) { smoothFilter(in, out, count, 3); }
	public static void smoothFilter5(double[] in, double[] out, int count) { smoothFilter(in, out, count, 5); }
	public static void smoothFilter7(double[] in, double[] out, int count) { smoothFilter(in, out, count, 7); }

	// ---- versions, checksums, hashes ----

	/**
	 * Compares dotted versions part by part as numbers: "1.194" is newer than "1.20", "3.117" than
	 * "3.1". Returns a positive number when a is newer, 0 when equal, negative when older; a
	 * missing version is older than any other.
	 */
	public static int compareVersion(String a, String b) {
		if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
			// When one or both are empty, the result is 1 minus 1, 1 minus 0, and so on, so an
			// empty version is older and two empty versions are equal.
			return (TextUtils.isEmpty(a) ? 0 : 1) - (TextUtils.isEmpty(b) ? 0 : 1);
		}
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		// Missing parts count as 0, so "1.2" equals "1.2.0"; the result is only ever -1, 0 or 1.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long va = i < pa.length ? leadingNumber(pa[i]) : 0;
			long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (va != vb) {
				return va > vb ? 1 : -1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end))) {
			end++;
		}
		// Uses only the digits at the start: "12abc" gives 12 and "abc" gives 0. At most 18 digits
		// are parsed, which always fits in a long.
		return end > 0 ? Long.parseLong(part.substring(0, Math.min(end, 18))) : 0;
	}

	public static int compareVersions(String a, String b) {
		return compareVersion(a, b);
	}

	public static boolean isNewerFirmware(String version) {
		// Compared with the installed version in DeviceState; an empty installed version makes any
		// non-empty version newer.
		return compareVersion(version, DeviceState.getInstance().getDeviceInfo().softwareVersion) > 0;
	}

	/** CRC-16/CCITT (polynomial 0x1021, most significant bit first) of data[0..length). */
	public static int calcCrc16(byte[] data, int length, int seed) {
		// The seed is cut to 16 bits. The single byte 0x01 with seed 0 becomes 0x0100, and after
		// eight shifts gives 0x1021. length must not exceed data.length.
		int crc = seed & 0xffff;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
			}
		}
		return crc;
	}

	public static int calculateCrc(byte[] data, int length, int seed) { return calcCrc16(data, length, seed); }
	public static int computeCrc16(byte[] data, int length, int seed) { return calcCrc16(data, length, seed); }

	/** Passwords go to the server as the MD5 hex of the text, never in clear. */
	public static String encryptPassword(String password) {
		// 32 upper-case hex digits; null stays null instead of reaching md5.
		return password == null ? null : md5(password);
	}

	public static String hashPassword(String password) { return encryptPassword(password); }
	public static String hashString(String text) { return md5(text); }

	// ---- text checks ----

	public static boolean isValidEmail(String text) {
		// A null text is rejected here before ClingCommonUtil sees it.
		return text != null && ClingCommonUtil.isEmail(text);
	}

	public static boolean isEmailAddress(String text) {
		return isValidEmail(text);
	}

	/** Accounts that are not e-mail addresses are phone numbers. */
	public static boolean isValidBindPhone(String text) {
		// The whole text must match an optional plus followed by 6 to 15 digits: "+123456" passes,
		// while "123-456" and "12345" fail.
		return text != null && text.matches("\\+?[0-9]{6,15}");
	}

	public static boolean isValidUserName(String text) {
		// User names follow the phone number rule exactly.
		return isValidBindPhone(text);
	}

	public static boolean isValidUrl(String text) {
		return text != null && (text.startsWith("http://") || text.startsWith("https://"));
	}

	public static boolean isValidText(String text) {
		// Also rejects the literal text "null" in any case, which the server can send in place of
		// a missing value.
		return !TextUtils.isEmpty(text) && !"null".equalsIgnoreCase(text);
	}

	/** The longest head of the text that fits in maxBytes of UTF-8 without splitting a character. */
	public static String truncateUtf8(String text, int maxBytes) {
		if (text == null) {
			return null;
		}
		int bytes = 0;
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			// Byte counts per code point: "aé中" with maxBytes 5 adds 1 and 2 bytes, and the 3-byte
			// ideograph would make 6, so the result is "aé". Supplementary characters count 4 and
			// advance two chars. A limit of 0 gives "".
			int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
			if (bytes + len > maxBytes) {
				return text.substring(0, i);
			}
			bytes += len;
			i += Character.charCount(cp);
		}
		return text;
	}

	/** The numbers in a text, the parts that are shown highlighted. */
	public static ArrayList splitHighlightParts(String text) {
		ArrayList parts = new ArrayList();
		// Digit runs may contain . , or : between digits, so "Ran 5.2 km in 32:10" gives "5.2" and
		// "32:10", and "1,000" stays whole.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[0-9]+([.,:][0-9]+)*").matcher(text);
		while (m.find()) {
			parts.add(m.group());
		}
		return parts;
	}

	// ---- records of the local database ----

	private static DatabaseHelper db() {
		// The database singleton is fetched on each call.
		return DatabaseHelper.getInstance();
	}

	/** The day's totals, or null when none are stored for that day. */
	public static HealthRecord getDaySummary(long timestamp) {
		// No zero record is substituted here; callers must handle null.
		return db().getDaySummary(timestamp);
	}

	public static HealthRecord getDayRecord(long timestamp) { return getDaySummary(timestamp); }
	public static HealthRecord getRecordOfDay(long timestamp) { return getDaySummary(timestamp); }

	/**
	 * The day's totals, or a zeroed record of that day when none are stored. A day with minute
	 * records gets its totals summed from them and stored (the sync and the upload rely on it).
	 */
	public static HealthRecord getDayTotalRecord(long timestamp) {
		HealthRecord record = getDaySummary(timestamp);
		if (record == null) {
			record = new HealthRecord();
			// A missing day gets a fresh record starting at the day's first second.
			record.beginTime = DateUtils.getDayBeginSeconds(timestamp);
		}
		// begin + 86399 is the last second of the day, so the range covers exactly one day.
		long end = record.beginTime + 86399;
		// When minute records exist, each total is recomputed from them and overwrites what was
		// stored, and the record is saved again on every such read.
		if (db().countMinuteRecords(record.beginTime, end) > 0) {
			record.stepTotal = db().getTotalSteps(record.beginTime, end);
			record.caloriesTotal = db().sumCalories(record.beginTime, end);
			record.distanceTotal = db().getDistanceSum(record.beginTime, end);
			record.sleepTotal = db().sumSleepSeconds(record.beginTime, end);
			record.heartRate = db().getAverageHeartRate(record.beginTime, end);
			db().saveDaySummaries(new ArrayList<>(Collections.singletonList(record)));
		}
		return record;
	}

	public static HealthRecord getDayTotalData(long timestamp) { return getDayTotalRecord(timestamp); }
	public static HealthRecord getHealthRecord(long timestamp) { return getDayTotalRecord(timestamp); }
	public static HealthRecord getDayTotal(long timestamp) { return getDayTotalRecord(timestamp); }

	/** The month's daily averages. */
	public static HealthRecord getMonthRecord(long timestamp) {
		// The database computes the month's averages from the given time.
		return db().getDaySummaryAverage(timestamp);
	}

	/** The days' totals between the two times (inclusive), ordered by day. */
	public static TreeSet<HealthRecord> getDailyTotals(long start, long end) {
		// The inclusive range and the ordering come from the database query.
		return db().getDaySummariesBetween(start, end);
	}

	public static TreeSet<HealthRecord> getDayTotalRecords(long start, long end) { return getDailyTotals(start, end); }
	public static TreeSet<HealthRecord> getRecordsBetween(long start, long end) { return getDailyTotals(start, end); }
	public static TreeSet<HealthRecord> queryDailyRecords(long start, long end) { return getDailyTotals(start, end); }
	public static TreeSet<HealthRecord> queryHealthRecords(long start, long end) { return getDailyTotals(start, end); }
	public static TreeSet<HealthRecord> getHealthRecords(long start, long end) { return getDailyTotals(start, end); }
	public static TreeSet<HealthRecord> getDaySet(long start, long end) { return getDailyTotals(start, end); }

	/** The sport and sleep sessions (timeline bubbles) that end between the two times. */
	public static TreeSet<SportSummary> getSportSummaries(long start, long end, boolean sorted) {
		// Sessions are selected by their end time.
		return db().getSportSessionsBetween(start, end);
	}

	public static TreeSet<SportSummary> querySportSummaries(long start, long end, boolean sorted) { return getSportSummaries(start, end, sorted); }
	public static TreeSet<SportSummary> getActivitySummaries(long start, long end, boolean sorted) { return getSportSummaries(start, end, sorted); }
	public static TreeSet<SportSummary> getTimelineBubbles(long start, long end, boolean sorted) { return getSportSummaries(start, end, sorted); }

	public static SportSummary getBubbleSummary(long startTime, int sportType) {
		return db().getSportSession(startTime, sportType);
	}

	public static void saveBubble(SportSummary summary) {
		// Stores the session through the database's sport model table.
		db().addSportModel(summary);
	}

	/** The band sent new minutes: the day totals and bubbles shown are out of date. */
	public static void updateSportsBubble() {
		// Only raises the refresh flag; nothing is reloaded here.
		notifyTodayDataUpdated();
	}

	/** Seconds of the sessions between the two times. */
	public static long getSportDuration(long start, long end, boolean sorted) {
		long seconds = 0;
		// Whole session lengths are summed, so a session that began before start still counts in
		// full, and overlapping sessions each count.
		for (SportSummary s : getSportSummaries(start, end, sorted)) {
			seconds += s.endTime - s.startTime;
		}
		return seconds;
	}

	public static long getTotalDuration(long start, long end, boolean sorted) { return getSportDuration(start, end, sorted); }

	public static DailyHealthRecord loadDailyRecord(long timestamp) {
		return db().getHealthIndexDetail(timestamp);
	}

	public static DailyHealthRecord getDailyRecord(long timestamp) { return loadDailyRecord(timestamp); }
	public static DailyHealthRecord getDailySummary(long timestamp) { return loadDailyRecord(timestamp); }

	/** The health index of that day (0 when none is stored). */
	public static float getScoreAt(long timestamp) {
		DailyHealthRecord record = loadDailyRecord(timestamp);
		// A missing day gives 0, indistinguishable from a stored index of 0.
		return record != null ? record.healthIndex : 0;
	}

	/** The index 0..100 that the main screen shows. */
	public static int computeHealthIndex(int value) {
		// Clamps to 0..100: -5 gives 0, 130 gives 100.
		return Math.max(0, Math.min(100, value));
	}

	/** The score of one part of the daily health record (the analysis types of its tabs). */
	public static int getItemScore(int analysisType, DailyHealthRecord record) {
		// Types 0 to 4 pick one part; any other type gives the overall index. A null record throws
		// here.
		switch (analysisType) {
			case 0: return record.heartRate;
			case 1: return record.temperature;
			case 2: return record.sleep;
			case 3: return record.step;
			case 4: return record.calories;
			default: return record.healthIndex;
		}
	}

	public static long getStepsBetween(long start, long end) {
		return db().getTotalSteps(start, end);
	}

	public static long sumValueBetween(long start, long end) { return getStepsBetween(start, end); }
	public static long getStepCount(long start, long end, boolean inclusive) { return getStepsBetween(start, end); }

	private static long dayEnd(long timestamp) {
		// Last second of the day holding the timestamp.
		return DateUtils.getDayBeginSeconds(timestamp) + 86399;
	}

	public static long getActiveSeconds(long timestamp) {
		return db().getActiveSeconds(DateUtils.getDayBeginSeconds(timestamp), dayEnd(timestamp));
	}

	/** The active seconds that were not walking. */
	public static long getHighIntensitySeconds(long timestamp) {
		// Active minus walking seconds of the same day.
		return getActiveSeconds(timestamp)
				- db().getWalkingSeconds(DateUtils.getDayBeginSeconds(timestamp), dayEnd(timestamp));
	}

	private static DayGoals goals() {
		return prefs().getDailyGoals();
	}

	private static double percentOf(double value, int goal) {
		// A goal of 0 or less gives 0 rather than dividing by zero. 7500 steps of 10000 gives
		// 75.0, and the result can exceed 100.
		return goal > 0 ? value * 100.0 / goal : 0;
	}

	public static double getStepPercentage(long timestamp) {
		return percentOf(getDayTotalRecord(timestamp).stepTotal, goals().stepsGoal);
	}

	public static double getCaloriePercentage(long timestamp) {
		return percentOf(getDayTotalRecord(timestamp).caloriesTotal, goals().caloriesGoal);
	}

	public static double getActiveTimePercentage(long timestamp) {
		// Active seconds become minutes with a fraction before being compared with the minute
		// goal.
		return percentOf(getActiveSeconds(timestamp) / 60.0, goals().activeMinutes);
	}

	/** The day's step goal, the target of the main progress tile. */
	public static float getTargetValue(long timestamp) {
		// The goal is the same for every day; the int is widened to float.
		return goals().stepsGoal;
	}

	public static float getStressScore(long timestamp) {
		HealthRecord record = getDaySummary(timestamp);
		// The stress value stored last in that day's summary, or 0 when none is stored.
		return record != null ? (float) record.stressLast : 0;
	}

	public static float getSleepPercent(long timestamp) {
		HealthRecord record = getDaySummary(timestamp);
		// A missing summary gives 0.
		return record != null ? record.sleepEfficiency : 0;
	}

	/** The last minute asleep of that day (0 when none). */
	public static long getNapTime(long timestamp) {
		// The first-sleep lookup with its flag false, over the whole day.
		return db().getFirstSleepTimestamp(DateUtils.getDayBeginSeconds(timestamp), dayEnd(timestamp), false);
	}

	public static int getSleepSecondsBetween(long start, long end) {
		// Sleep, deep sleep and light sleep seconds come straight from the database sums over the
		// given range.
		return db().sumSleepSeconds(start, end);
	}

	public static int getDeepSleepSeconds(long start, long end) {
		return db().sumDeepSleepSeconds(start, end);
	}

	public static int getLightSleepSeconds(long start, long end) {
		return db().sumLightSleepSeconds(start, end);
	}

	/** Minutes from the start of the sleep session to the first minute asleep. */
	public static int getFallAsleepMinutes(long start, long end) {
		long first = db().getFirstSleepTimestamp(start, end, true);
		// A first sleep at start + 600 gives 10. A first sleep not after start gives 0, and whole
		// minutes are truncated.
		return first > start ? (int) ((first - start) / 60) : 0;
	}

	/** Minutes of the session not spent asleep. */
	public static int getRestlessMinutes(long start, long end) {
		// An 8 h session of 28800 s with 25200 s asleep gives 3600 / 60 = 60 minutes. A negative
		// result is clamped to 0.
		return (int) Math.max(0, ((end - start) - getSleepSecondsBetween(start, end)) / 60);
	}

	/** Seconds from the first to the end of the last minute of the list. */
	public static long getTotalTime(ArrayList<MinuteData> minutes) {
		if (minutes == null || minutes.isEmpty()) {
			return 0;
		}
		// The list must be ordered by time. The +60 counts the last minute itself, so a single
		// minute gives 60.
		return minutes.get(minutes.size() - 1).minuteTimestamp - minutes.get(0).minuteTimestamp + 60;
	}

	public static long getSleepTime(ArrayList<MinuteData> minutes) {
		long seconds = 0;
		if (minutes != null) {
			for (MinuteData m : minutes) {
				// Sums each minute's sleep seconds; a null list gives 0.
				seconds += m.sleepSeconds;
			}
		}
		return seconds;
	}

	public static int getMaxUv() {
		// From today's start up to now, not the whole day.
		return db().getMaxUv(DateUtils.getTodayBeginSeconds(), DateUtils.getNowSeconds());
	}

	public static int getMinUv() {
		return db().getMinUv(DateUtils.getTodayBeginSeconds(), DateUtils.getNowSeconds());
	}

	/** The band connection records (place and time) between the two times. */
	public static ArrayList queryAddressRecords(long start, long end, boolean first) {
		// The flag is passed to the database query as is.
		return db().getConnectionRecords(start, end, first);
	}

	/** Seconds the band was connected (or not) between the two times. */
	public static long getConnectionStats(long start, long end, boolean connected) {
		// The flag chooses whether connected or disconnected time is summed.
		return db().sumConnectedPeriod(start, end, connected);
	}

	public static void saveAlarmConnectionStatus(ArrayList records, boolean uploaded) {
		// Marks the given records in the database with the uploaded flag.
		db().markConnectionsUploaded(records, uploaded);
	}

	/** A last upload time from the preferences, or a week ago when none is stored (callers handle later times). */
	public static long toValidTimestamp(long timestamp) {
		// A stored time of 0 or less becomes today's start minus 604800 s, seven days.
		return timestamp <= 0 ? DateUtils.getTodayBeginSeconds() - 7 * 86400L : timestamp;
	}

	// ---- heart rate zones ----

	/** 220 (men, gender 0) or 226 (women) less the age. */
	private static int maxHeartRate(int age, int gender) {
		// Age 30 gives 190 for gender 0 and 196 for any other gender.
		return (gender == 0 ? 220 : 226) - age;
	}

	private static final int[] ZONE_PERCENTS = {50, 60, 70, 80, 90, 100};

	/** Zone bounds at 50, 60, 70, 80, 90 and 100 % of the maximum heart rate. */
	public static int[] getHrZones(int age, int gender) {
		int max = maxHeartRate(age, gender);
		int[] zones = new int[ZONE_PERCENTS.length];
		for (int i = 0; i < zones.length; i++) {
			// Integer division truncates: a maximum of 190 gives 95, 114, 133, 152, 171 and 190.
			zones[i] = max * ZONE_PERCENTS[i] / 100;
		}
		return zones;
	}

	public static int[] getHrZoneThresholds(int age, int gender) { return getHrZones(age, gender); }
	public static int[] getHeartRateRanges(int age, int gender) { return getHrZones(age, gender); }
	public static int[] getHeartZones(int age, int gender) { return getHrZones(age, gender); }
	public static int[] getBreakpoints(int age, int gender) { return getHrZones(age, gender); }
	public static int[] getLevelBounds(int age, int gender) { return getHrZones(age, gender); }

	/** The same percentages of the heart rate reserve (Karvonen), from the resting heart rate. */
	public static int[] getHeartRateZones(int age, int restingHeartRate) {
		// Always uses the male maximum, whatever the user's gender. Age 30 at rest 60 gives a
		// reserve of 130, so 50 % is 125 and 100 % is 190.
		int max = maxHeartRate(age, 0);
		int[] zones = new int[ZONE_PERCENTS.length];
		for (int i = 0; i < zones.length; i++) {
			zones[i] = restingHeartRate + (max - restingHeartRate) * ZONE_PERCENTS[i] / 100;
		}
		return zones;
	}

	public static int[] computeRangeBounds(int age, int restingHeartRate) { return getHeartRateZones(age, restingHeartRate); }

	/** A recorded maximum above the top bound raises it. */
	public static void setHeartRateZones(short maxHeartRate, int[] zones) {
		// Changes the given array in place; only the top bound can rise, for example from 190 to a
		// recorded 195.
		if (zones != null && zones.length > 0 && maxHeartRate > zones[zones.length - 1]) {
			zones[zones.length - 1] = maxHeartRate;
		}
	}

	public static int calcHrTarget(int age, int gender, int percent) {
		// Age 30, gender 0 and 80 % give 190 * 80 / 100 = 152.
		return maxHeartRate(age, gender) * percent / 100;
	}

	/** A heart rate alarm in bpm as the percent of the maximum the band stores (7 bits). */
	public static int calcHrAlarmRate(int age, int gender, Integer bpm) {
		// 160 bpm at age 30 for gender 0 gives 16000 / 190 = 84 %. Values above 127 are capped to
		// fit 7 bits.
		return Math.min(0x7f, bpm * 100 / maxHeartRate(age, gender));
	}

	// ---- health evaluation ----

	/** The first answer of a question is the healthy one; any other counts one point. */
	public static int getAnswerScore(int question, int table, int answer) {
		// An answer of 0 scores 0 and any positive answer scores 1.
		return answer > 0 ? 1 : 0;
	}

	/** 0 (poor, under 60) to 3 (good, 90 and more). */
	public static int getScoreLevel(int score) {
		// 59 gives 0, 60 to 74 give 1, 75 to 89 give 2, and 90 or more give 3.
		return score < 60 ? 0 : score < 75 ? 1 : score < 90 ? 2 : 3;
	}

	// ---- sports ----

	/** The trail types shown as a speed instead of a pace (cycling and similar). */
	public static boolean isSpeedSportType(int trailType) {
		// && binds tighter than ||, so 10 to 16 form one range and the listed codes are added one
		// by one.
		return trailType >= 10 && trailType <= 16 || trailType == 1001 || trailType == 4001
				|| trailType == 5001 || trailType == 7001 || trailType == 8001 || trailType == 9006
				|| trailType == 10006 || trailType == 11006;
	}

	public static boolean isRunningType() {
		return isRunningDevice();
	}

	public static String getSportTypeName(int sportType) {
		// The name is the bare number, as in "sport type 7".
		return "sport type " + sportType;
	}

	/** The minute records' activity type of an activity button (ChartsActivity's indexes). */
	public static int getActivityType(int activity) {
		// The button index is used as the activity type unchanged.
		return activity;
	}

	/** The uploader's category: avatars (0) are cropped square, the rest are pictures. */
	public static String getUploadCategory(int category) {
		// Category 0 gives "avatar"; every other value gives "picture".
		return category == 0 ? "avatar" : "picture";
	}

	/** The user's stride length (metres), with weight 1. */
	public static WeightedValue getPaceStride() {
		WeightedValue stride = new WeightedValue();
		// The stride length stored in the shared helper, with a count of 1.
		stride.value = DeviceState.getInstance().getSharedHelper().stepLength;
		stride.count = 1;
		return stride;
	}

	/** The band reports sweat sugar in tenths. */
	public static int convertSweatSugar(double value) {
		// 125 gives 12.5, which rounds to 13.
		return (int) Math.round(value / 10);
	}

	public static boolean isNetworkConnected() {
		return isNetworkAvailable();
	}

	public static boolean isNetworkReady() {
		return isNetworkAvailable();
	}

	/** Puts the stored device type and cling id back into DeviceState after a restart. */
	public static void restoreState(Activity activity) {
		// Reading the type refills DeviceState.sequenceNumber from the preferences when it is 0 or
		// less.
		getClingDeviceType();
	}

	public static void onTimerTick() {
		// Each tick counts as an interaction, so the cache does not expire while the timer runs.
		refreshState();
	}

	// ---- phone ----

	private static Ringtone alarmTone;

	/** Rings the phone (the band's find-phone) for the given time, or 30 seconds. */
	public static void startAlarm(long durationMs) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// A tone that is still playing is stopped first, so only one alarm sounds at a time.
		if (alarmTone != null) {
			alarmTone.stop();
		}
		alarmTone = RingtoneManager.getRingtone(appContext, uri);
		if (alarmTone != null) {
			alarmTone.play();
			// The delayed stop holds its own tone, so it never stops a tone started later. A
			// duration of 0 or less uses 30000 ms.
			final Ringtone tone = alarmTone;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					tone.stop();
				}
			}, durationMs > 0 ? durationMs : 30000);
		}
	}

	/** Logs what was shown on the band. */
	public static void showBandNotice(int type, String text) {
		// Logs the notice type and text under this class's tag.
		LogUtil.logInfo(TAG, "band notice %d: %s", type, text);
	}

	/** The contact name of a phone number, or null. */
	public static String resolveContactName(String number) {
		// Without the contacts permission, no query is made and the result is null.
		if (TextUtils.isEmpty(number)
				|| !PermissionUtil.isPermissionGranted(appContext, Manifest.permission.READ_CONTACTS)) {
			return null;
		}
		Cursor cursor = null;
		try {
			// The phone lookup URI matches the number across its formats; only the display name is
			// asked for, and the first row wins. The cursor is closed in finally, including after
			// the early return.
			cursor = appContext.getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static String resolveName(String name) {
		// Passes its argument to resolveContactName, so it must be a phone number, not a name.
		return resolveContactName(name);
	}
}
