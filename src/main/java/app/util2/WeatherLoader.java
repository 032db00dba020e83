/*
 * Fetches weather forecasts and air-quality values and writes them into the shared
 * DeviceState.scanResults list as PERIPHERAL_WEATHER_DATA entries. One ResponseListener,
 * responseHandler, receives every reply and dispatches on the request URL. On the server path a
 * coordinate request returns a forecast that applyWeatherMap turns into list entries, then
 * requestForecast asks for the AQI, which is written onto the first entry before the caller's
 * listener hears of it. A YQL path resolves a place to a woeid, fetches its forecast and looks the
 * place up again by name while the returned city differs, bounded by requestCount. Raw forecast
 * and AQI JSON are cached in ClingSharedPreferenceUtil.
 */
package app.util2;

import android.net.Uri;

import app.health.model.AirQualityResponse;
import app.health.model.PlaceQuery;
import app.health.model.WeatherForecast;
import app.json.JsonUtil;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherLoader {

	private static String TAG = "WeatherLoader";

	private final String WOEID_KEY = "woeid";

	private final String CITY_KEY = "city";
	private final String COUNTY_KEY = "county";
	private final String STATE_KEY = "state";
	private final String COUNTRY_KEY = "country";

	private String city;
	private String county;
	private String state;
	private String country;

	private ClingNetWorkService networkService = null;

	private ResponseListener listener = null;

	/**
	 * Handles every reply sent by this loader; the city, county, state and country fields it sets
	 * are read back by buildCityQuery and isSameCity.
	 */
	private ResponseListener responseHandler = new ResponseListener() {
		@Override
		public void onFileDownloadResponse(ServerRequest request, Object result) {
		}

		@Override
		public void onNetworkFailed(ServerRequest request, Object errorObject) {
			// A failed request clears the shared weatherRequesting flag, which the list-filling
			// code also clears once it adds a day.
			DeviceState.getInstance().weatherRequesting = false;
		}

		@Override
		public void onResponse(ServerRequest request, String yqlResultStr) {

			if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "weather/aqi?")) {
			}

		}

		@Override
		public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {

			try {

				// Reads the whole body as a string; read or JSON failures land in the catch blocks
				// below, each of which still returns true.
				String yqlResultStr = EntityUtils.toString(response.getEntity());

				if (yqlResultStr != null) {
					LogUtil.logInfo(TAG, "got result: " + yqlResultStr);

					JSONObject reader = new JSONObject(yqlResultStr);
					Map map = new HashMap();
					JsonUtil.toMap(reader, map);

					if (request.url.startsWith("http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.places(1)%20where%20text=%22")) {
						// geocode by city
						PlaceQuery q = new PlaceQuery(map);
						if (q.count > 0 && q.place != null) {
							String cityId = null;

							// found place
							waitingForWoeid = false;

							// The city name comes from the first present source in the order
							// admin3, locality1, a name that is not all digits, then admin1; the
							// woeid comes from admin3 or locality1, else from the place itself.
							if (q.place.admin3 != null && q.place.admin3.content != null) {
								city = q.place.admin3.content;
								cityId = q.place.admin3.woeid;
							} else if (q.place.locality1 != null && q.place.locality1.content != null) {
								city = q.place.locality1.content;
								cityId = q.place.locality1.woeid;
							} else if (q.place.name != null && !ServerConfig.isDigitsOnly(q.place.name)) {
								city = q.place.name;
							} else if (q.place.admin1 != null) {
								city = q.place.admin1.content;
							}

							if (cityId == null) {
								cityId = q.place.woeid;
							}

							if (q.place.admin2 != null) {
								county = q.place.admin2.content;
							}
							if (q.place.admin1 != null) {
								state = q.place.admin1.content;
							}
							if (q.place.country != null) {
								country = q.place.country.content;
							}

							LogUtil.logInfo(TAG, "got place: city: " + city + ", state: " + state + ", country: " + country);

							// A null or empty woeid makes requestForecastByWoeid send nothing, so
							// the chain stops here.
							requestForecastByWoeid(cityId);
						}
					} else if (request.url.startsWith("http://query.yahooapis.com/v1/public/yql?q=")
							&& request.url.endsWith("&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=")
							&& request.url.contains("SELECT%20*%20FROM%20weather.forecast%20WHERE%20woeid=")) {
						LogUtil.logInfo(TAG, "got weather forcast: %s", yqlResultStr);

						WeatherForecast forecast = WeatherLoader.parseForecast(yqlResultStr);
						// A forecast for another city starts a new place lookup by the combined
						// name; this loop ends when the cities match or requestWoeidByCity2 has
						// spent its MAX_REQUESTS budget.
						if (!isSameCity(forecast, city)) {
							String queryCity = buildCityQuery();
							requestWoeidByCity2(queryCity);
						} else {
							saveForecast(yqlResultStr);

							// apply forecast
							WeatherLoader.applyForecastJson(yqlResultStr);
                            requestForecast();

							if (listener == null) {
								return true;
							}
							listener.onResponse(request, yqlResultStr);
						}
					} else if (request.url.startsWith("http://apis.baidu.com/apistore/aqiservice/aqi?city=")) {
						// The AQI JSON is cached even when the list is empty; it is applied to the
						// first entry only for errorCode 0 with info present.
						saveAqi(yqlResultStr);

						// apply airquality
						if (DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0) {
							AirQualityResponse airQualityResponse = new AirQualityResponse(map);
							if (airQualityResponse.errorCode == 0 && airQualityResponse.info != null) {
								((PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0)).aqi = airQualityResponse.info.value;
								LogUtil.logInfo(TAG, "Got forecast aqi: " + DeviceState.getInstance().scanResults.get(0).toString());

								if (listener == null) {
									return true;
								}
								listener.onResponse(request, yqlResultStr);
							}
						}
					}
				}

				return true;
			} catch (ParseException e) {
				e.printStackTrace();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return true;
			}
		}

		@Override
		public boolean onResponse(ServerRequest request, HashMap map) {

			if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"weather/aqi?")){
				LogUtil.logInfo(TAG, "YqlRequest onResponse weather/aqi map is" + map.toString());

				Map mapData = DisplayUtils.getMap(map, "data");

				if (mapData != null) {
					int aqi = DisplayUtils.getInt(mapData, "aqi");
					// A missing or non-positive AQI becomes a random value from 51 to 100:
					// Math.random() * 50 truncates to 0 through 49, plus 51.
					if (aqi <= 0) {
						aqi = (int)(Math.random() * 50) + 51;
					}

					if (DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0) {
						((PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0)).aqi = aqi;
						LogUtil.logInfo(TAG, "Got forecast aqi 0: " + DeviceState.getInstance().scanResults.get(0).toString());
					}
					LogUtil.logInfo(TAG, "Got forecast aqi 1: " + aqi);
				}

				if (listener != null) {
					listener.onResponse(request, map);
				}
			}
			else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"weather/Forecast")
               || request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"weather/forecast")) {
				// Either spelling of the forecast path rebuilds the list from data, then the AQI
				// request follows so its reply can be laid over the first entry.
				LogUtil.logInfo(TAG, "YqlRequest onResponse weather/Forecast map is" + map.toString());

				Map mapData = DisplayUtils.getMap(map, "data");

				if (mapData != null) {
					applyWeatherMap(mapData);
					requestForecast();
				}
			}


			return false;
		}
	};

	/**
	 * networkService carries the YQL requests and requestForecast; listener may be null, in which
	 * case replies are still applied.
	 */
	public WeatherLoader(ClingNetWorkService networkService, ResponseListener listener) {
		LogUtil.enableTag(TAG);

		this.networkService = networkService;
		this.listener = listener;
	}

	private void saveAqi(String result) {

		ClingSharedPreferenceUtil.getInstance().setWeatherAqi(result);
	}

	private void saveForecast(String result) {

		ClingSharedPreferenceUtil.getInstance().setWeatherForecast(result);
	}

	private void requestForecastByWoeid(String woeid) {
		if (woeid != null && woeid.length() > 0) {
			String query = "SELECT%20*%20FROM%20weather.forecast%20WHERE%20woeid=" + woeid;

			sendYqlQuery(query);
		}
	}

	/**
	 * Counts place lookups over the loader's life; once it reaches MAX_REQUESTS (5),
	 * requestWoeidByCity2 does nothing.
	 */
	private int requestCount = 0;
	private final int MAX_REQUESTS = 5;

	/**
	 * City, county, state and country are each URI-encoded, then joined by
	 * commas.
	 */
	private String buildCityQuery() {
		String cityQuery = Uri.encode(city);
		if (county != null && county.length() > 0) {
			cityQuery = cityQuery + "," + Uri.encode(county);
		}
		if (state != null && state.length() > 0) {
			cityQuery = cityQuery + "," + Uri.encode(state);
		}

		if (country != null && country.length() > 0) {
			cityQuery = cityQuery + "," + Uri.encode(country);
		}

		LogUtil.logInfo(TAG, "switch to city weather forecast: " + cityQuery);

		return cityQuery;
	}

	/**
	 * Returns null for null, empty or malformed JSON, or an object with no keys; otherwise wraps
	 * the converted map in a WeatherForecast.
	 */
	public static WeatherForecast parseForecast(String yqlResultStr) {
		WeatherForecast forecast = null;

		// weather forecast
		if (yqlResultStr != null && yqlResultStr.length() > 0) {
			try {
				JSONObject reader = new JSONObject(yqlResultStr);
				Map map = new HashMap();
				JsonUtil.toMap(reader, map);

				if (map.size() > 0) {
					forecast = new WeatherForecast(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return forecast;
	}

	/**
	 * Compares the forecast's location city with the loader's city field, ignoring case; a missing
	 * link anywhere in results.channel.location.city, or a null field, gives false and sends the
	 * caller back to a place lookup.
	 */
	private boolean isSameCity(WeatherForecast forecast, String city) {
		boolean sameCity = false;

		if (forecast != null && forecast.results != null && forecast.results.channel != null
			 && forecast.results.channel.location != null && forecast.results.channel.location.city != null) {
			LogUtil.logInfo(TAG, "request city: " + this.city + ", got city: " + forecast.results.channel.location.city);

			sameCity = (this.city != null && forecast.results.channel.location.city.equalsIgnoreCase(this.city));
		}

		return sameCity;
	}

	private static String loadSavedAqi() {
		String result = ClingSharedPreferenceUtil.getInstance().getWeatherAqi();
		return result;
	}

	/**
	 * Stores the localised city and region plus the country in preferences, then replaces the
	 * shared list with one entry per element of weather.forecast. The list is cleared only when
	 * that array is non-empty, so an empty or absent array leaves earlier entries in place. Any
	 * exception, such as a non-map element, is printed and skips the rest.
	 */
	private void applyWeatherMap(Map mapData) {
		try{
			Map mapLocation = DisplayUtils.getMap(mapData, "location");

			String city= "";
			String region="";
			String country = "";

			// languageId 1 and 2 pick the _cn and _tw keys; every other value uses the plain keys.
			int nCurLang = DeviceState.getInstance().getSharedHelper().deviceCfg.languageId;
			if(nCurLang == 1)
			{	//中文
				city = DisplayUtils.getString(mapLocation, "name_cn");
				region = DisplayUtils.getString(mapLocation, "province_cn");
			}else if(nCurLang == 2)
			{	//台湾
				city = DisplayUtils.getString(mapLocation, "name_tw");
				region = DisplayUtils.getString(mapLocation, "province_tw");
			}else
			{	//英文
				city = DisplayUtils.getString(mapLocation, "name");
				region = DisplayUtils.getString(mapLocation, "province");

			}

			country = DisplayUtils.getString(mapLocation, "country");

			ClingSharedPreferenceUtil.getInstance().setYqlCity(city);
			ClingSharedPreferenceUtil.getInstance().setYqlRegion(region);
			ClingSharedPreferenceUtil.getInstance().setYqlCountry(country);

			Map mapWeather = DisplayUtils.getMap(mapData, "weather");

			if(mapWeather != null){
				LogUtil.logInfo(TAG, "mapWeather is "+mapWeather.toString());

				int aqi = DisplayUtils.getInt(mapWeather, "aqi");

				ArrayList forecastList = DisplayUtils.getArrayList(mapWeather, "forecast");
				if(forecastList != null && forecastList.size() > 0){

					if (DeviceState.getInstance().scanResults != null) {
						DeviceState.getInstance().scanResults.clear();
					}

					Iterator it = forecastList.iterator();
					while(it.hasNext()){
						Map mapForcastDayWeather = (Map)it.next();
						LogUtil.logInfo(TAG, "mapForcastDayWeather is "+mapForcastDayWeather.toString());
						PERIPHERAL_WEATHER_DATA weatherData = new PERIPHERAL_WEATHER_DATA();

						// A non-positive AQI leaves the entry's default aqi; otherwise the same
						// top-level value goes onto every day.
						if(aqi > 0){
							weatherData.aqi = aqi;
						}
						weatherData.temperature_low = DisplayUtils.getInt(mapForcastDayWeather,"temperature_low");
						weatherData.temperature_high = DisplayUtils.getInt(mapForcastDayWeather,"temperature_high");
						weatherData.type = DisplayUtils.getInt(mapForcastDayWeather, "type");
						weatherData.day = DisplayUtils.getInt(mapForcastDayWeather, "day");
						weatherData.month = DisplayUtils.getInt(mapForcastDayWeather, "month");

						if (DeviceState.getInstance().scanResults == null) {
							DeviceState.getInstance().scanResults = new ArrayList<PERIPHERAL_WEATHER_DATA>();
						}
						DeviceState.getInstance().scanResults.add(weatherData);

						DeviceState.getInstance().weatherRequesting = false;

						LogUtil.logInfo(TAG, "weatherData is "+weatherData.toString());
					}


				}
			}



		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void applyForecastJson(String yqlResultStr) {
		WeatherForecast forecast = parseForecast(yqlResultStr);
		applyForecast(forecast);
	}

	/**
	 * Rebuilds the shared list from the forecast items. Since the list is cleared first, the first
	 * entry finds no earlier one and gets aqi -1, and each later entry copies -1 from it. When AQI
	 * display is enabled, the cached AQI JSON is then laid over the first entry alone.
	 */
	public static void applyForecast(WeatherForecast forecast) {
		if (forecast != null && forecast.results != null && forecast.results.channel != null
				 && forecast.results.channel.item != null && forecast.results.channel.item.forecasts != null) {

			if (DeviceState.getInstance().scanResults != null) {
				DeviceState.getInstance().scanResults.clear();
			}

			Iterator it = forecast.results.channel.item.forecasts.iterator();
			while (it.hasNext()) {
				WeatherForecast.Forecast item = (WeatherForecast.Forecast)it.next();
				PERIPHERAL_WEATHER_DATA weatherData = item.toPeripheralData();

				int aqi = -1;
				if (DeviceState.getInstance().scanResults == null) {
					DeviceState.getInstance().scanResults = new ArrayList<PERIPHERAL_WEATHER_DATA>();
				}
				else if (DeviceState.getInstance().scanResults.size() > 0) {
					aqi = ((PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0)).aqi;
				}

				LogUtil.logInfo(TAG, "Got forecast2: " + weatherData.toString());

				weatherData.aqi = aqi;

				DeviceState.getInstance().scanResults.add(weatherData);

				DeviceState.getInstance().weatherRequesting = false;
			}

			if (DisplayUtils.isAqiEnabled()) {
				String result = loadSavedAqi();
				// Needs both a non-empty list and a non-empty cached AQI string; the value is
				// applied only for errorCode 0 with info present, though both log lines run either
				// way.
				if (DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0 && result != null && result.length() > 0) {

					// airquality
					try {
						JSONObject reader = new JSONObject(result);
						Map map = new HashMap();
						JsonUtil.toMap(reader, map);

						AirQualityResponse airQualityResponse = new AirQualityResponse(map);
						if (airQualityResponse.errorCode == 0 && airQualityResponse.info != null) {
							((PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0)).aqi = airQualityResponse.info.value;
						}

						LogUtil.logInfo(TAG, "Got forecast BAM: " + airQualityResponse.toString());

						LogUtil.logInfo(TAG, "Got forecast AQI: " + DeviceState.getInstance().scanResults.get(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Goes through the session held by ImageCache; with no session the call does nothing and no
	 * reply arrives.
	 */
	private void requestLocationWeather(double latitude, double longitude) {

        ClingApi api = ImageCache.getInstance().session;
        if(api != null){
            api.requestWeather(latitude,longitude,responseHandler);
        }


	}

	public void requestWeatherAt(double latitude, double longitude) {

		requestLocationWeather(latitude, longitude);
	}

	private boolean waitingForWoeid = false;

	/**
	 * cityString is placed between encoded quotes unchanged, so it must already be URI-encoded, as
	 * buildCityQuery does. waitingForWoeid stays set until a place reply finds a place.
	 */
	public void requestWoeidByCity2(String cityString) {

		if (requestCount < MAX_REQUESTS) {

			waitingForWoeid = true;

			String url = String.format(Locale.US, "%s%s%s%s", "http://query.yahooapis.com/v1/public/yql?q=",
					"select%20*%20from%20geo.places(1)%20where%20text=%22", cityString, "%22%20&format=json&callback=");

			LogUtil.logInfo(TAG, "requestWoeidByCity(): %s", url);

			ServerRequest request = new ServerRequest(url, responseHandler);
			networkService.addSimpleRequest(request);

			requestCount++;
		}
	}

	private String lastUrl = null;

	/**
	 * requestForecast runs when no AQI is cached, or the cached reply has a nonzero errorCode, a
	 * timestamp below the fixed lower bound, or an age past the limit; malformed cached JSON is
	 * only printed and sends nothing.
	 */
	public void refreshIfStale() {

		String result = loadSavedAqi();
		if (result != null && result.length() > 0) {

			// airquality
			try {
				JSONObject reader = new JSONObject(result);
				Map map = new HashMap();
				JsonUtil.toMap(reader, map);

				AirQualityResponse airQualityResponse = new AirQualityResponse(map);

				LogUtil.logInfo(TAG, "Got forecast BAM time: " + airQualityResponse.getTimestamp());

				long airQualityTime = airQualityResponse.getTimestamp();
				if (airQualityResponse.errorCode != 0 || airQualityTime < 1388505600 || (DateUtils.getNowSeconds() - airQualityTime) > 3 * 60 * 60) {
					// expire in 3 hours
					requestForecast();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			requestForecast();
		}
	}

	/**
	 * Asks for the AQI of the last stored city and province through a new ClingApi built per call,
	 * with the reply going to responseHandler.
	 */
	public void requestForecast(){

		ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
		new ClingApi(networkService).requestCityAqi(prefs.getLastCityName(), prefs.getLastProvinceName(), responseHandler);

	}

	/**
	 * Adds the prefix and the format, environment and callback suffix that the forecast branch of
	 * onSimpleResponse matches on.
	 */
	public void sendYqlQuery(String query) {
		String url = String.format(Locale.US, "%s%s%s", "http://query.yahooapis.com/v1/public/yql?q=", query,
				"&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=");
		ServerRequest request = new ServerRequest(url, responseHandler);
		networkService.addSimpleRequest(request);
	}

}
