/*
 * Turns a nested weather-query map (query → results → channel → item and its parts) into a tree of
 * inner classes, each filled by a load method that its constructor calls. From Channel down,
 * sub-objects are built even when their map is missing; their load then returns at once and leaves
 * default fields. Each Forecast parses its date string. toPeripheralData combines that parsed date
 * with two static helpers, fahrenheitToCelsius and classifyCondetion, to build a
 * PERIPHERAL_WEATHER_DATA.
 */
package app.health.model;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.util.DateUtils;
import app.util.DisplayUtils;

public class WeatherForecast {

	public String created;
	public String lang;
	public Results results;


	private final String tag = WeatherForecast.class.getSimpleName();
	/**
	 * Stays 0 when load gets no map or no "query" entry.
	 */
	public int count = 0;

	public WeatherForecast(Map map) {
		load(map);
	}



	/**
	 * For example, 212 gives (212 − 32) × 5 / 9 = 100, and 50 gives 18 × 5 / 9 = 10.
	 */
	public static float fahrenheitToCelsius(float f) {
		return (f - 32.0f) * 5 / 9;
	}

	// Maps a condition code to the peripheral weather type.
	public static int classifyCondetion(int code) {
		// The default of 2 covers codes above 44. Traced through the branches: every code ≤ 12
		// (negatives too) → 2, 13–18 → 3, 19–30 → 1, 31–34 → 0, 35–40 → 2, 41–43 → 3, 44 → 1; for
		// example, 32 gives 0.
		int ret = 2;
		// All three inner branches give 2, so the split inside this range does not change the
		// result.
		if (code <= 12) {
			if (code <=4) {
				ret = 2;
			}
			else if (code <=10) {
				ret = 2;
			}
			else if (code <= 12) {
				ret = 2;
			}
		}
		else if (code <= 18) {
				ret = 3;
		}
		else if (code <= 30) {
			ret = 1;

		}
		else if (code <= 34) {
			ret = 0;
		}
		else if (code <= 40) {
			ret = 2;
		}
		else if (code <= 43) {
			ret = 3;
		}
		else if (code <= 44) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * results is built only when the "results" value is a Map; otherwise it stays null.
	 */
	public void load(Map map) {
		if (map == null)
			return;
		// The cast throws ClassCastException if "query" holds something other than a Map.
		Map rootmap = (Map) DisplayUtils.getValue(map, "query");
		if (rootmap == null)
			return;
		count = DisplayUtils.getInt(rootmap, "count");
		created = DisplayUtils.getString(rootmap, "created");
		lang = DisplayUtils.getString(rootmap, "lang");
		Object resultmap = DisplayUtils.getValue(rootmap, "results");
		if (resultmap instanceof Map) {
			Map md = (Map)DisplayUtils.cast(resultmap);
			results = new Results(md);
		}
		else if (resultmap instanceof JSONObject) {
			JSONObject obj2 = (JSONObject) resultmap;
		}
	}


	public class Results {
		public Channel channel;
		public Results(Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			Map channelmap = (Map)DisplayUtils.getValue(map, "channel");
			// The Channel is built even when "channel" is missing; its load then returns at once,
			// so channel is non-null with default fields.
			channel = new Channel(channelmap);
		}
	}

	public class Channel {
		public String title, description, language, lastBuildDate;
		public Item item;
		public Location2 location;
		public Units units;
		public int ttl;
		public Wind wind;
		public Image image;
		public Atmosphere atmosphere;
		public Astronomy astronomy;

		public Channel(Map map) {
			load(map);
		}

		/**
		 * Each sub-object is constructed whether or not its map exists, so after this runs none of
		 * units, location, wind, atmosphere, astronomy, image or item is null.
		 */
		public void load(Map map) {
			if (map == null)
				return;
			Map unitsmap = (Map)map.get("units");
			units = new Units(unitsmap);
			title = DisplayUtils.getString(map, "title");
			description = DisplayUtils.getString(map, "description");
			language = DisplayUtils.getString(map, "language");
			lastBuildDate = DisplayUtils.getString(map, "lastBuildDate");
			ttl = DisplayUtils.getInt(map, "ttl");
			Map locationMap = (Map)map.get("location");
			location = new Location2(locationMap);
			Map windmap = (Map)map.get("wind");
			wind = new Wind(windmap);
			Map atmospheremap = (Map)map.get("atmosphere");
			atmosphere = new Atmosphere(atmospheremap);
			Map astornmap = (Map)map.get("astronomy");
			astronomy = new Astronomy(astornmap);
			Map imagemap = (Map)map.get("image");
			image = new Image(imagemap);
			Map itemap = (Map)map.get("item");
			item = new Item(itemap);
		}
	}

	public class Astronomy {
		public String sunrise;
		public String sunset;

		public Astronomy(Map map){
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			sunrise = DisplayUtils.getString(map, "sunrise");
			sunset = DisplayUtils.getString(map, "sunset");
		}
	}

	public class Atmosphere {
		public float humidity, pressure, rising, visibility;

		public Atmosphere(Map map) {
			load(map);
		}

		public void load(Map map1) {
			if (map1 == null)
				return;
			humidity = DisplayUtils.getFloat(map1, "humidity");
			pressure = DisplayUtils.getFloat(map1, "pressure");
			rising = DisplayUtils.getFloat(map1, "rising");
			visibility = DisplayUtils.getFloat(map1, "visibility");
		}
	}

	public class Image {
		public String title, link, url;
		public int width, height;

		public Image(Map map) {
			load(map);
		}

		public void load(Map map1) {
			if (map1 == null)
				return;
			title = DisplayUtils.getString(map1, "title");
			width = DisplayUtils.getInt(map1, "width");
			height = DisplayUtils.getInt(map1, "height");
			link = DisplayUtils.getString(map1, "link");
			url = DisplayUtils.getString(map1, "url");
		}
	}

	public class Units {
		public String distance;
		public String pressure;
		public String speed;
		public String temperature;

		public Units(Map map) {
			load(map);
		}

		public void load(Map map1) {
			if (map1 == null)
				return;
			distance = DisplayUtils.getString(map1, "distance");
			pressure = DisplayUtils.getString(map1, "pressure");
			speed = DisplayUtils.getString(map1, "speed");
			temperature = DisplayUtils.getString(map1, "temperature");
		}
	}

	public class Location2 {
		public String city;
		public String country;
		public String region;

		public Location2 (Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			city = DisplayUtils.getString(map, "city");
			country = DisplayUtils.getString(map, "country");
			region = DisplayUtils.getString(map, "region");
		}
	}

	public class Wind {
		public float chill, direction, speed;

		public Wind (Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			chill = DisplayUtils.getFloat(map, "chill");
			direction = DisplayUtils.getFloat(map, "direction");
			speed = DisplayUtils.getFloat(map, "speed");
		}
	}

	public class Item {
		public String title, pubDate, description, link;
		public float lat, lon;
		public Condition condition;
		public ArrayList forecasts = null;
		public Guid guid;

		public Item(Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			title = DisplayUtils.getString(map, "title");
			lat = DisplayUtils.getFloat(map, "lat");
			// The source key is "long", stored as lon.
			lon = DisplayUtils.getFloat(map, "long");
			link = DisplayUtils.getString(map, "link");
			pubDate = DisplayUtils.getString(map, "pubDate");
			description = DisplayUtils.getString(map, "description");
			Map condMap = (Map)map.get("condition");
			condition = new Condition(condMap);
			// The list is created only when the first element arrives, so forecasts stays null
			// when "forecast" is missing or empty. The value must be an ArrayList of Maps, or the
			// casts throw ClassCastException.
			ArrayList forecastArr = (ArrayList)map.get("forecast");
			if (forecastArr != null) {
				for (Map mapp : (ArrayList<Map>)forecastArr) {
					Forecast forecast = new Forecast(mapp);
					if (forecasts == null)
						forecasts = new ArrayList<>();
					forecasts.add(forecast);
				}
			}
			Map guidMap = (Map)map.get("guid");
			guid = new Guid(guidMap);
		}
	}

	public class Guid {
		public boolean permaLink;

		public Guid(Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			// The source key is "isPermaLink".
			permaLink = DisplayUtils.getBoolean(map, "isPermaLink");
		}
	}

	public class Forecast {
		public String day, date, text;
		public float high, low;
		public int code;
		public Date parsedDate;

		public Forecast(Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			code = DisplayUtils.getInt(map, "code");
			date = DisplayUtils.getString(map, "date");
			day = DisplayUtils.getString(map, "day");
			high = DisplayUtils.getFloat(map, "high");
			low = DisplayUtils.getFloat(map, "low");
			text = DisplayUtils.getString(map, "text");
			// The date string is parsed as day of month, abbreviated English month name and
			// four-digit year, using the US locale whatever the device locale is.
			parsedDate = DateUtils.parseDate(date, new SimpleDateFormat("d MMM yyyy", Locale.US));
		}

		/**
		 * Requires parsedDate to be non-null: Calendar.setTime reads the date, so a null there
		 * throws NullPointerException.
		 */
		public PERIPHERAL_WEATHER_DATA toPeripheralData() {
			PERIPHERAL_WEATHER_DATA item = null;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(parsedDate);


			float highe = fahrenheitToCelsius(high);
			float lowe = fahrenheitToCelsius(low);

			item = new PERIPHERAL_WEATHER_DATA();
			// The cast truncates toward zero after a small bias is added. 75°F gives 23.89 + 0.3 =
			// 24.19 → 24, and 50°F gives 10.0 + 0.1 → 10. A negative value such as −5.5 + 0.1 =
			// −5.4 gives −5.
			item.temperature_high = (int)(highe + 0.3);
			item.temperature_low =  (int)(lowe + 0.1);
			item.type = classifyCondetion(code);
			item.day = calendar.get(Calendar.DATE);
			// Calendar.MONTH is zero-based, so adding 1 gives 1–12.
			item.month = calendar.get(Calendar.MONTH) + 1;
			return item;
		}
	}

	public class Condition {
		public String text, date;
		public int code;
		public float temp;

		public Condition(Map map) {
			load(map);
		}

		public void load(Map map) {
			if (map == null)
				return;
			code = DisplayUtils.getInt(map, "code");
			date = DisplayUtils.getString(map, "date");
			temp = DisplayUtils.getFloat(map, "temp");
			text = DisplayUtils.getString(map, "text");
		}
	}
}
