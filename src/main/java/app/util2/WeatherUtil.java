/*
 * Fetches weather and air-quality data through a network service and pushes it to a connected
 * peripheral. A fetch runs either on a new worker thread or through the loader's refresh call. On
 * a matching reply, the shared listener broadcasts an intent and hands the stored weather list
 * from the device-state singleton to the communicator. That communicator sits in a static field
 * that each entry point overwrites.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.util.ClingApp;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public abstract class WeatherUtil {
	
	/**
	 * Written by each entry point and read by the listener when a reply arrives; it may be null,
	 * which the listener checks.
	 */
	private static ClingCommunicatorService commService = null;
	
	public static String TAG = "weather";
	public static void forceGetWeatherInfo(final double lat,
										   final double lng,
										   ClingNetWorkService netservice,
										   ClingCommunicatorService comService) {
		// Stored before the null check, so the communicator is replaced even when no request is
		// sent.
		commService = comService;
		if (netservice == null) {
			LogUtil.logInfo(TAG, "netservice is null");
			return;
		}
		
		LogUtil.logInfo(TAG, "forceGetWeatherInfo now");
		final WeatherLoader loader = new WeatherLoader(netservice,
				responseListener);

		LogUtil.logInfo(TAG, "forceGetWeatherInfo sending request");
		// The request runs on its own thread, so this method returns before any reply; the
		// listener handles the result.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				loader.requestWeatherAt(lat, lng);
			}
		});
		worker.start();
	}
	
	public static void getAqiInfo(ClingNetWorkService netservice,
			ClingCommunicatorService comService) {

		LogUtil.logInfo(TAG, "getAqiInfo entered.");
		commService = comService;
		
		WeatherLoader loader = new WeatherLoader(netservice, responseListener);
		loader.refreshIfStale();
	}
	
	public static void getWeatherInfo(double lat, double lng, boolean force,
			ClingNetWorkService netservice,
			ClingCommunicatorService comService) {
		// Does nothing while weather is disabled in the device state.
		if (DeviceState.getInstance().weatherDisabled) {
			return;
		}
		
		// Without force, weather already stored for today is resent to the peripheral instead of
		// being fetched; a fetch happens when force is set or the first entry is not for today.
		if (!force && isWeatherInfoAvailable()) {
			if (comService != null)
			{
				LogUtil.logInfo(TAG, "ClingWeatherUtil getWeatherInfo isWeatherInfoAvailable setPeripheralWeatherInfo");	
				comService.setPeripheralWeatherInfo(DeviceState.getInstance().scanResults);
				comService.sendWeatherDirectly();	
			}
			return;
		}

		forceGetWeatherInfo(lat, lng, netservice, comService);
	}
	
	private static ResponseListener responseListener = new ResponseListener() {

		@Override
		public void onResponse(ServerRequest request, String response) {
		}

		@Override
		public boolean onResponse(ServerRequest request, HashMap s) {
			// Only replies whose URL matches one of three weather or air-quality request patterns
			// trigger the broadcast and the push; this method returns false in every case.
			if ((request.url
					.startsWith("http://query.yahooapis.com/v1/public/yql?q=")
					&& request.url
							.endsWith("&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=") && request.url
						.contains("SELECT%20*%20FROM%20weather.forecast%20WHERE%20woeid="))
					|| request.url
							.startsWith("http://apis.baidu.com/apistore/aqiservice/aqi?city=")
					|| request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "weather/aqi?") ) 
			{
				Intent intent = new Intent(
						"com.tortavia.cling.util.ClingWeatherUtil.ACTION_WEATHER_IS_DOWNLOADED_FROM_SERVER");
				Context cntx = ClingApp.getInstance().getApplicationContext();
				cntx.sendBroadcast(intent);
				
				if (commService != null)
				{
					LogUtil.logInfo(TAG, "ClingWeatherUtil onResponse setPeripheralWeatherInfo");
					commService.setPeripheralWeatherInfo(DeviceState.getInstance().scanResults);
					commService.sendWeatherDirectly();
				}
				else
				{
					LogUtil.logInfo(TAG, "ClingWeatherUtil onResponse setPeripheralWeatherInfo mClingCommService == null");
					
				}
			}
			return false;
		}

		@Override
		public void onFileDownloadResponse(ServerRequest request,
				Object requestTag) {

		}

		@Override
		public void onNetworkFailed(ServerRequest request,
				Object requestTag) {
			
		}

		@Override
		public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
			return false;
		}
	};

	/**
	 * @return true if the first stored weather entry is for today
	 */
	public static boolean isWeatherInfoAvailable() {
		// Checks only the first entry and compares day of month and month, with +1 because
		// Calendar months start at 0, but not the year.
		if ((DeviceState.getInstance().scanResults != null)
				&& (DeviceState.getInstance().scanResults.size() > 0)) {
			PERIPHERAL_WEATHER_DATA weatherData = (PERIPHERAL_WEATHER_DATA) DeviceState
					.getInstance().scanResults.get(0);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(DateUtils.getNowMillis());

			if (weatherData.day == c.get(Calendar.DAY_OF_MONTH)
					&& weatherData.month == c.get(Calendar.MONTH) + 1) {
				return true;
			}
		}

		return false;
	}
}
