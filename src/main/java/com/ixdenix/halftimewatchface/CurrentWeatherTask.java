/*
 * Downloads a weather JSON document on AsyncTask's background thread and hands the parsed object
 * to save, the one step ForecastWeatherTask overrides. save leaves its results only in preferences
 * written through WatchFaceUtil under string resource keys.
 */
package com.ixdenix.halftimewatchface;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Fetches the current weather off the main thread and saves temperature, icon and the time of
 * the call. A failed call saves nothing, so the next request tries again.
 */
public class CurrentWeatherTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "CurrentWeatherTask";

    protected final Context mContext;
    private final String mUrl;

    public CurrentWeatherTask(Context context, String url) {
        // The application context outlives any caller, so a task that is still running holds no
        // caller's Context.
        mContext = context.getApplicationContext();
        mUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // An HTTP error status makes openStream throw.
        try (InputStream in = new URL(mUrl).openStream()) {
            // Malformed JSON, or a field that save can't find, throws JSONException and lands in
            // the same catch as a network error.
            save(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "weather call failed: " + e);
        }
        return null;
    }

    /**
     * Reads every field before writing any, so a partial answer saves nothing.
     */
    protected void save(JSONObject json) throws JSONException {
        float temperature = (float) json.getJSONObject("main").getDouble("temp");
        String icon = json.getJSONArray("weather").getJSONObject(0).getString("icon");
        WatchFaceUtil.saveFloatToPref(mContext, R.string.prefs_current_weather_temperature, temperature);
        WatchFaceUtil.saveStringToPref(mContext, R.string.prefs_current_weather_icon, icon);
        // Stamped last, only after every read above succeeded. WatchFaceUtilTest shows that a
        // later refresh waits until this stamp is one update interval old.
        WatchFaceUtil.saveLongToPref(mContext, R.string.prefs_current_weather_last_call, new Date().getTime());
    }
}
