/*
 * Static helpers for the phone-side code: constants naming the message paths and DataMap keys
 * exchanged with the watch, typed read and write wrappers over the default SharedPreferences, and
 * the weather refresh logic. updateWeatherWithLocation picks coordinates, either fresh or
 * previously saved, and passes them to the current and forecast updaters. Each updater starts its
 * task only once the stored update interval has passed since its own recorded last call.
 */
package com.ixdenix.halftimewatchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

public class WatchFaceUtil {
    private static final String TAG = "WatchFaceUtil";

    /**
     * Path of the message sent back to the watch with battery and weather info.
     */
    public static final String PATH_WITH_FEATURE = "/halftime/watch_face_config/Digital";

    /**
     * Keys for elements in the config DataItem.
     */
    public static final String KEY_PHONE_BATTERY = "PHONE_BATTERY";
    public static final String KEY_AMBIENT_BRIGHTNESS = "AMBIENT_BRIGHTNESS";
    public static final String KEY_LEADING_ZERO = "LEADING_ZERO";
    public static final String KEY_BIG_INDICATORS = "BIG_INDICATORS";
    public static final String KEY_AMBIENT_DATE = "AMBIENT_DATE";
    public static final String KEY_BIG_AMBIENT_DATE = "BIG_AMBIENT_DATE";
    public static final String KEY_PANEL_COLOR = "PANEL_COLOR";
    public static final String KEY_TEXT_COLOR = "TEXT_COLOR";
    public static final String KEY_BOTTOM_PANEL = "BOTTOM_PANEL";
    public static final String KEY_WEATHER_TEMPERATURE = "WEATHER_TEMPERATURE";
    public static final String KEY_WEATHER_CONDITIONS = "WEATHER_CONDITIONS";
    public static final String KEY_WEATHER_FORECAST = "WEATHER_FORECAST";
    public static final String KEY_TEMPERATURE_UNIT_CELSIUS = "WEATHER_UNIT";
    public static final String KEY_DATE = "DATE";
    public static final String KEY_ACTIVE_TIME = "ACTIVE_TIME";
    public static final String KEY_PANEL_OPACITY = "PANEL_OPACITY";
    public static final String KEY_DATE_FORMAT = "DATE_FORMAT";
    public static final String KEY_US_DATE_FORMAT = "US_DATE_FORMAT";

    public static final String KEY_WATCH_IMG_TIME = "time";
    public static final String KEY_WATCH_IMG = "profileImage";

    public static final String KEY_WATCH_HEIGHT = "WATCH_HEIGHT";
    public static final String KEY_WATCH_WIDTH = "WATCH_WIDTH";

    public static final String KEY_SHOW_FIT = "SHOW_FIT";
    public static final String KEY_SHOW_SECONDS = "SHOW_SECONDS";

    public static final String PATH_IMG = "/halftime/image";

    /**
     * Path of the watch's request for battery and weather; the reply goes out on
     * PATH_WITH_FEATURE.
     */
    public static final String PATH_BATTERY_AND_WEATHER = "/halftime/battery_weather";

    /**
     * Path on which the watch reports its screen height and width, read under KEY_WATCH_HEIGHT and
     * KEY_WATCH_WIDTH.
     */
    public static final String PATH_WATCH_SIZE = "/halftime/watchsize";

    /**
     * Passed as the last format argument when building both the current and the forecast weather
     * URLs.
     */
    public static String WEATHER_API_KEY = "YOUR_WEATHER_API_KEY";

    /**
     * Returned by getWeatherUpdateFrequency when the stored interval is missing or is not
     * positive.
     */
    public static long WEATHER_UPDATE_DEFAULT_FREQUENCY = 3600000;
    // The default update interval is one hour. Used when no interval has been saved.


    private static long mFrequency = 0;

    /**
     * Values are in milliseconds, e.g. 900000 = 15 × 60 × 1000.
     */
    public static long[] WEATHER_UPDATE_FREQUENCIES = {900000, 1800000, 3600000, 7200000};// 15, 30, 60 and 120 minutes
    // The weather update interval choice

    public static long getWeatherUpdateFrequency(Context context) {
        mFrequency = getLongFromPref(context, R.string.prefs_current_weather_frequency, 0);
        if (mFrequency > 0) {
            return mFrequency;
        } else {
            return WEATHER_UPDATE_DEFAULT_FREQUENCY;
        }
    }

    /**
     * Only the saved preference matters for later reads, because getWeatherUpdateFrequency reloads
     * the field from it; the value is not checked against WEATHER_UPDATE_FREQUENCIES, and 0 or
     * less reads back as the default.
     */
    public static void setWeatherUpdateFrequency(Context context, long frequency) {
        mFrequency = WEATHER_UPDATE_DEFAULT_FREQUENCY;
        saveLongToPref(context, R.string.prefs_current_weather_frequency, frequency);
    }

    /**
     * Defaults to false when never saved; the listener service fetches and sends weather only when
     * this is true.
     */
    public static boolean isUserPremium(Context context) {
        return WatchFaceUtil.getBooleanFromPref(context, R.string.prefs_is_premium, false);
    }

    /**
     * The int key is a string resource id resolved to the preference name, so every helper shares
     * the default SharedPreferences; apply() updates the in-memory values at once and writes to
     * disk in the background.
     */
    public static void saveBooleanToPref(Context context, int key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(key), value);
        editor.apply();
    }

    public static void saveLongToPref(Context context, int key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(context.getString(key), value);
        editor.apply();
    }

    public static void saveStringToPref(Context context, int key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(key), value);
        editor.apply();
    }

    public static void saveFloatToPref(Context context, int key, float value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat(context.getString(key), value);
        editor.apply();
    }

    public static void saveIntToPref(Context context, int key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(context.getString(key), value);
        editor.apply();
    }

    /**
     * Getters resolve the same resource ids and return the default when the key is absent;
     * SharedPreferences throws ClassCastException if the key holds another type.
     */
    public static boolean getBooleanFromPref(Context context, int key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key), defaultValue);
    }

    public static String getStringFromPref(Context context, int key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), defaultValue);
    }

    public static long getLongFromPref(Context context, int key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(key), defaultValue);
    }

    public static float getFloatFromPref(Context context, int key, float defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(context.getString(key), defaultValue);
    }

    public static int getIntFromPref(Context context, int key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(key), defaultValue);
    }

    /**
     * A non-null location is saved as decimal strings and used; a null one falls back to the
     * coordinates saved by an earlier call, so weather can still refresh without a fix. Only
     * latitude is null-checked, since both values are written in the same edit here.
     */
    public static void updateWeatherWithLocation(final Context context, Location location) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String latitude;
        String longitude;
        if (location != null) {
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putString(context.getString(R.string.prefs_latitude),
                    latitude);
            sharedPreferencesEditor.putString(context.getString(R.string.prefs_longitude),
                    longitude);
            sharedPreferencesEditor.apply();
        } else {
            latitude = sharedPref.getString(context.getString(R.string.prefs_latitude), null);
            longitude = sharedPref.getString(context.getString(R.string.prefs_longitude), null);
        }
        if (latitude != null) {
            updateCurrentWeather(context, latitude, longitude);
            updateForecastWeather(context, latitude, longitude);
        } else {
            Log.w(TAG, "can't update weather because no location " +
                    "found");
        }
    }

    /**
     * Throttles by its own timestamp under prefs_current_weather_last_call, which this method only
     * reads; with the default of 0 the first call always fetches.
     */
    private static void updateCurrentWeather(Context context, String latitude, String longitude) {
        String url = context.getString(R.string.current_weather_url, latitude, longitude,
                WEATHER_API_KEY);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "calling weather API");
        }
        long lastCurrentWeatherUpdate =
                getLongFromPref(context, R.string.prefs_current_weather_last_call, 0);
        long now = new Date().getTime();
        long updateFrequency = getWeatherUpdateFrequency(context);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "now " + now);
            Log.d(TAG, "updateFrequency " + updateFrequency);
            Log.d(TAG, "lastUpdate " + lastCurrentWeatherUpdate);
        }
        // Example: a last call at 1,000,000 ms with a 3,600,000 ms interval allows the next fetch
        // once now reaches 4,600,000; earlier calls only log the next possible time.
        if (now >= lastCurrentWeatherUpdate + updateFrequency) {
            new CurrentWeatherTask(context, url).execute();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "last update was " + new Date(lastCurrentWeatherUpdate) + " next " +
                        "possible update at " + new Date((lastCurrentWeatherUpdate + updateFrequency)));
            }
        }
    }

    /**
     * Same throttle as updateCurrentWeather, but it uses the separate
     * prefs_forecast_weather_last_call timestamp, so the current and forecast fetches can fall due
     * at different times.
     */
    private static void updateForecastWeather(Context context, String latitude, String longitude) {
        String url = context.getString(R.string.forecast_weather_url, latitude, longitude,
                WEATHER_API_KEY);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "calling weather API");
        }
        long lastForecastWeatherUpdate =
                getLongFromPref(context, R.string.prefs_forecast_weather_last_call, 0);
        long now = new Date().getTime();
        long updateFrequency = getWeatherUpdateFrequency(context);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "now " + now);
            Log.d(TAG, "updateFrequency " + updateFrequency);
            Log.d(TAG, "lastUpdate " + lastForecastWeatherUpdate);
        }
        if (now >= lastForecastWeatherUpdate + updateFrequency) {
            new ForecastWeatherTask(context, url).execute();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "last update was " + new Date(lastForecastWeatherUpdate) + " next " +
                        "possible update at " + new Date((lastForecastWeatherUpdate + updateFrequency)));
            }
        }
    }

}
