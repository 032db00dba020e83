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

/**
 * Static helpers only. setContext must run before any helper that reads appContext, or those calls
 * throw NullPointerException.
 */
public abstract class DisplayUtils {
	private static final String TAG = "e";

	static {
		TagLog.enableTag("CLING_PROFILING"); //show profiling info
		TagLog.enableTag(TAG);
	}

	protected static Context appContext;

	/**
	 * Reads one byte per call until end of stream. Both streams are closed on success, so the
	 * caller must not reuse inStream.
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
	 * Valid slots are 0 to 5. The check rejects a missing slot array or an empty slot.
	 */
	public static boolean hasChannel(int index) {
		return index >= 0 && index < 6 && UserSession.getInstance().slots != null
				&& UserSession.getInstance().slots[index] != null; 
	}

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
		// Heart-rate types are 12 to 16. Type 17 is cadence.
		return (isPolarChannel(index) || isBtHrmChannel(index) || isGm101Channel(index) || isHrmSensorChannel(index) || isBtHrmDashChannel(index));
	}
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm;
		try {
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

			// The network must be both connected and available. A missing service or any exception
			// gives false.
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
		// A null intent is ignored.
		if (intent != null) {
			appContext.sendBroadcast(intent);
		}
	}

	public static void setChannelType(int index, int type) {
		if (hasChannel(index)) {
			UserSession.getInstance().slots[index].type = type;
			TagLog.info(TAG, "set channel %d type to %d", index, type); 
		}
	}

	public static void detectChannelType(final int index, final String name) {
		try {
			if (!TextUtils.isEmpty(name)) {
				// Tries every type from 1 to 17 and sets the type on each prefix match, so the
				// highest matching type wins. Types with no short name are skipped. Type 17 has no
				// short name, so it is never detected from a name. A name with no match leaves the
				// type unchanged.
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
		
		// The caller must pass an index within the slot array. An empty slot is filled first so
		// the later writes have an object.
		if (UserSession.getInstance().slots[index] == null) {
			UserSession.getInstance().resetSlot(index);
		}
		
		if (UserSession.getInstance().slots != null && UserSession.getInstance().slots[index] != null) {
			UserSession.getInstance().slots[index].index = index;
			
			detectChannelType(index, name);
			
			UserSession.getInstance().slots[index].address = address;
		}
		
	}

	public static String md5(String str) {
		String ret = "";
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
		    final byte [] lb = md.digest();
		    StringBuffer buf = new StringBuffer("");
		    for (int offset = 0; offset < lb.length; offset++) {
		      // Bytes are signed. For example, -1 becomes 255, giving "ff", and 10 is padded to
		      // "0a". The result is 32 hex characters, or empty if MD5 is unavailable.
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
		// Despite the variable name, Cling-MId carries the udid, not the app version.
		final String version = getUdid();
		final PackageManager packageManager = appContext.getPackageManager();
		
		try {
			// All headers are set inside this try. If the package lookup fails, none are set.
			PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			final String avTag = packageInfo.versionName;
			long time = TimeUtils.currentTimeSeconds();
			// Cling-Time and Cling-Pass are built from the same second, so the password can be
			// checked against the sent time.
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

		if (version == null) {
			return null;
		}

		// The server must rebuild the same string: Base64(udid) + "-PASSWORD_SALT_PLACEHOLDER-" +
		// Base64(seconds). Both the MD5 hex and the final Base64 are uppercased, so byte-exact
		// order and case matter.
		String baseStr = Base64.encodeToString(version.getBytes(), Base64.NO_WRAP) 
				+ "-PASSWORD_SALT_PLACEHOLDER-"
				+ Base64.encodeToString(String.valueOf(ts).getBytes(), Base64.NO_WRAP);
		// The 32-character hex digest encodes to 43 Base64 characters once padding is dropped.
		String pass = Base64.encodeToString(md5(baseStr).getBytes(), Base64.NO_PADDING);
			
		return pass.toUpperCase(Locale.US);
	}

	public static Map buildRequestParams(String reqBody) {
		Map params = null;
		
		String locale = getLocaleTag();
		// Only zh-CN and zh-TW pass through. Every other locale, including "en-US", becomes
		// lowercase "en-us".
		if (! (locale.equals("zh-CN") || locale.equals("zh-TW")) ) {
			locale = "en-us";
		}

		// One timestamp feeds both the field and the signature, so the two always agree.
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
		// Fields are joined with "|" in a fixed order that the receiver must repeat exactly. A
		// failed HMAC yields an empty signature.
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
				// For example, versionName "1.2" and versionCode 7 give "1.2(7)". Returns null if
				// the lookup fails.
				avTag = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return avTag;
	}

	public static String getDeviceName(int type) {
		String name = null;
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
	
	/**
	 * Any value other than 0 maps to female.
	 */
	public static GMSDKStamina.Gender toGmGender(int gender) {
		return gender == 0 ? GMSDKStamina.Gender.GMMale : GMSDKStamina.Gender.GMFemale; // Females = 1
	}
	
	/**
	 * Unknown sport types return null. A null sportType throws.
	 */
	public static GMSDKStamina.ActivityType toGmSportType(String sportType) {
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
    	
		// getCountry returns an empty string, not null, so a locale with no country yields, for
		// example, "en-". The locale zh_TW gives "zh-TW".
		if ( country != null ) {
    		language += "-" + country;
    	} 
		
		return language;
    }
	
	public static ArrayList getArrayList(final Map map, final String field) {
		if (map != null) {
			Object value=map.get(field);
			if(value != JSONObject.NULL) {
			    if(value instanceof ArrayList) {
			    	return  (ArrayList)value;
			    }
			}		
		}
		return null;
	}
	
	
	/**
	 * Missing or JSON-null values give 0. Integer, Long and Float are widened. Text is parsed. Any
	 * other type is cast as Double.
	 */
	public static double getDouble(final Map map, final String field) {
		if (map != null) {
			Object value=map.get(field);
			if(value != null && value != JSONObject.NULL) {
				if(value instanceof String) {
					return Double.valueOf((String)value).doubleValue();
				} else if(value instanceof Integer){
					return ((Integer)value).doubleValue();
				} else if(value instanceof Long) {
					return ((Long)value).doubleValue();
				} else if(value instanceof Float) {
					return ((Float)value).doubleValue();
				} else {
					return ((Double)value).doubleValue();
				}
			}
		}
		return Double.valueOf(0).doubleValue();
	}
	
	/**
	 * The map must be non-null. Accepts String, Integer, Float or Double. Missing or JSON-null
	 * gives 0.
	 */
	public static Float getFloat(final Map map, final String field) {
		Float result = 0.0f;
		Object value=map.get(field);
		if(value != null && value != JSONObject.NULL) {
			if(value instanceof String) {
				result =  Float.valueOf((String)value);
			} else if(value instanceof Integer){
				result =  Float.valueOf((float)((Integer)value).intValue());
			} else if(value instanceof Float){
				result =  Float.valueOf(((Float)value).floatValue());
			} else {
				result =  Float.valueOf((float) ((Double)value).doubleValue());
			}
		}
		
		return result;
	}
	
	/**
	 * Empty text gives 0. Double and Float are truncated toward zero, so 3.9 becomes 3 and -3.9
	 * becomes -3.
	 */
	public static Integer getInteger(final Map map, final String field) {
		Integer result = 0;
		Object value=map.get(field);
		if(value != null && value != JSONObject.NULL) {
			if(value instanceof String) {
				String str = (String)value;
				if (str.length() > 0) {
					result =  Integer.valueOf(str);
				}
			} else if(value instanceof Double) {
				result =  new Integer((int) ((Double)value).doubleValue());
			} else if(value instanceof Float) {
				result =  new Integer((int) ((Float)value).floatValue());
			}  else {
				result =  (Integer) value;
			}
		}
		return result;
	}

	/**
	 * Empty text gives 0. Accepts String, Integer or Long values.
	 */
	public static Long getLong(final Map map, final String field) {
		Long result = Long.valueOf(0);
		Object value=map.get(field);
		if(value != null && value != JSONObject.NULL) {
			if(value instanceof String) {
				String str = (String)value;
				if (str.length() > 0) {
					result =  Long.valueOf(str);
				}
			} else if (value instanceof Integer) {
				result = Long.valueOf((Integer)value);
			} else {
				result =  (Long) value;
			}
		}
		return result;
	}
	
	public static Map getMap(final Map map, final String field) {
		if (map !=null) {
			Object value=map.get(field);
			if(value != JSONObject.NULL) {
			    if(value instanceof Map){				    	
				    return  (Map)value;
			    }
			}		
		}
		
		return null;
	}
	
	/**
	 * Missing or JSON-null gives null. Any other value must be a String.
	 */
	public static String getString(final Map map, final String field) {
		Object value=map.get(field);
		if(value != JSONObject.NULL) {
			return (String)value;
		}
		return null;
	}
	
	public static String getAndroidId(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Returns "" when wlan0 has no hardware address, and null when there is no wlan0 or an error
	 * occurs.
	 */
	public static String getWlanMacAddress() {
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface intf : interfaces) {
				if (intf.getName().equalsIgnoreCase("wlan0")) {
				    final byte[] mac = intf.getHardwareAddress();
				    if (mac==null) return "";
				    StringBuilder buf = new StringBuilder();
				    for (byte aMac : mac) {
				        // Byte values print unsigned, so -1 gives "FF". The bytes 10 and 27 give
				        // "0A:1B".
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
		// Prefers ANDROID_ID and falls back to the MAC address with the colons removed.
		return getAndroidId(context) != null ? getAndroidId(context)
				: (getWlanMacAddress() != null ? getWlanMacAddress()
						.replace(":", "") : null);
	}
	
	public static String getUdid() {
		String ret = getDeviceId(appContext);
		// A null, empty or literal "null" id becomes "unknown", so headers and signatures always
		// carry a value.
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
			PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				// For example, release "9", versionName "1.2" and versionCode 7 give "A9_1.2_7".
				avTag = "A" + Build.VERSION.RELEASE
						+ "_" + (packageInfo.versionName != null ? packageInfo.versionName : "0")
						+ "_" + packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Falls back to "Android" when the package lookup fails.
		if (avTag == null || avTag.length() <= 0) {
			return "Android";
		} else {
			return avTag;
		}
	}
	
	private static String hmacSha1Base64(String key, String data) {
		String result = "";
		try {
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
		appContext = context;
	}
}
