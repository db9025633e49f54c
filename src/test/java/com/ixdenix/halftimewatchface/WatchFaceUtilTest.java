/*
 * Runs WatchFaceUtil and the weather tasks against WeatherServer on a free loopback port, reached
 * through the JVM's HTTP proxy settings. AsyncTask work runs inline, so preferences can be
 * asserted right after a call. The update-interval tests move the saved call times back instead of
 * waiting.
 */
package com.ixdenix.halftimewatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import weather.WeatherServer;

/**
 * Preferences, update interval and weather refresh, against the weather API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceUtilTest {
    private static HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startWeatherServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = WeatherServer.start(0);
        // http.proxyHost and http.proxyPort send every plain-http URL through this server, so the
        // app's weather URLs reach it unchanged; https URLs would bypass it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopWeatherServer() {
        server.stop(0);
    }

    @Before
    public void runTasksAtOnce() {
        // Runs doInBackground on the calling thread, so execute() returns only after save has
        // written the preferences.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private float temperature() {
        return WatchFaceUtil.getFloatFromPref(context, R.string.prefs_current_weather_temperature, -1);
    }

    private String forecast() {
        return WatchFaceUtil.getStringFromPref(context, R.string.prefs_forecast_weather, null);
    }

    @Test
    public void updateIntervalDefaultsToOneHour() {
        // 3600000 ms is one hour and 900000 ms is fifteen minutes; setting 0 brings back the
        // one-hour default.
        assertEquals(3600000, WatchFaceUtil.getWeatherUpdateFrequency(context));
        WatchFaceUtil.setWeatherUpdateFrequency(context, 900000);
        assertEquals(900000, WatchFaceUtil.getWeatherUpdateFrequency(context));
        WatchFaceUtil.setWeatherUpdateFrequency(context, 0);
        assertEquals(3600000, WatchFaceUtil.getWeatherUpdateFrequency(context));
    }

    @Test
    public void preferencesComeBackByResourceId() {
        assertFalse(WatchFaceUtil.isUserPremium(context));
        WatchFaceUtil.saveBooleanToPref(context, R.string.prefs_is_premium, true);
        assertTrue(WatchFaceUtil.isUserPremium(context));
        // A key that was never written gives back the caller's default, here 7.
        assertEquals(7, WatchFaceUtil.getIntFromPref(context, R.string.prefs_watch_width, 7));
        WatchFaceUtil.saveIntToPref(context, R.string.prefs_watch_width, 320);
        WatchFaceUtil.saveFloatToPref(context, R.string.prefs_current_weather_temperature, 1.5f);
        assertEquals(320, WatchFaceUtil.getIntFromPref(context, R.string.prefs_watch_width, 0));
        assertEquals(1.5f, temperature(), 0f);
    }

    @Test
    public void fixSavesCoordinatesAndWeatherOfNearestPlace() {
        // The coordinates are stored as strings. The expected weather is what WeatherServer reads
        // for the place in places.csv nearest to 48.1, 11.5.
        WatchFaceUtil.updateWeatherWithLocation(context, fix(48.1, 11.5));
        assertEquals("48.1", WatchFaceUtil.getStringFromPref(context, R.string.prefs_latitude, null));
        assertEquals("11.5", WatchFaceUtil.getStringFromPref(context, R.string.prefs_longitude, null));
        assertEquals(285.6f, temperature(), 0.01f);
        assertEquals("03d", WatchFaceUtil.getStringFromPref(context, R.string.prefs_current_weather_icon, null));
        assertEquals("01d", forecast());
        assertTrue(WatchFaceUtil.getLongFromPref(context, R.string.prefs_current_weather_last_call, 0) > 0);
        assertTrue(WatchFaceUtil.getLongFromPref(context, R.string.prefs_forecast_weather_last_call, 0) > 0);
    }

    @Test
    public void refreshWaitsForIntervalThenUsesSavedCoordinates() {
        WatchFaceUtil.updateWeatherWithLocation(context, fix(48.1, 11.5));
        // A second fix inside the interval makes no call, so the first place's weather stays.
        WatchFaceUtil.updateWeatherWithLocation(context, fix(-30, 150));
        assertEquals(285.6f, temperature(), 0.01f);
        assertEquals("01d", forecast());

        // Moving both stamps back by exactly one interval makes a refresh due, so a stamp that old
        // already counts as stale.
        long pastInterval = System.currentTimeMillis() - WatchFaceUtil.getWeatherUpdateFrequency(context);
        WatchFaceUtil.saveLongToPref(context, R.string.prefs_current_weather_last_call, pastInterval);
        WatchFaceUtil.saveLongToPref(context, R.string.prefs_forecast_weather_last_call, pastInterval);
        // A null location falls back to the saved coordinates. Because the weather now differs
        // from the 48.1, 11.5 answer, the fix at -30, 150 must have been saved even though it made
        // no call.
        WatchFaceUtil.updateWeatherWithLocation(context, null);
        assertEquals(297.1f, temperature(), 0.01f);
        assertEquals("09d", forecast());
    }

    @Test
    public void noLocationSavedMeansNoCall() {
        // With no fix and no saved coordinates nothing is requested, so the last-call stamp stays
        // at its default of 0.
        WatchFaceUtil.updateWeatherWithLocation(context, null);
        assertEquals(-1f, temperature(), 0f);
        assertEquals(0, WatchFaceUtil.getLongFromPref(context, R.string.prefs_current_weather_last_call, 0));
    }

    @Test
    public void failedCallsSaveNothing() {
        // There is no lat or lon in the query, so WeatherServer answers 400, openStream throws
        // IOException and save never runs.
        new CurrentWeatherTask(context, "http://api.openweathermap.org/data/2.5/weather?appid=x").execute();
        // A current-weather URL: either an error status or a body without a list array ends before
        // save writes anything.
        new ForecastWeatherTask(context, context.getString(R.string.current_weather_url, "1", "2", "x")).execute();
        assertEquals(-1f, temperature(), 0f);
        assertEquals(null, forecast());
        assertEquals(0, WatchFaceUtil.getLongFromPref(context, R.string.prefs_forecast_weather_last_call, 0));
    }
}
