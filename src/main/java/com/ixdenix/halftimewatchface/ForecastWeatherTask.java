/*
 * Reuses CurrentWeatherTask's download and error handling and overrides only save, which reads the
 * forecast's first entry instead of the current conditions.
 */
package com.ixdenix.halftimewatchface;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Fetches the forecast like CurrentWeatherTask and saves the icon of its first entry and the
 * time of the call.
 */
public class ForecastWeatherTask extends CurrentWeatherTask {

    public ForecastWeatherTask(Context context, String url) {
        super(context, url);
    }

    @Override
    protected void save(JSONObject json) throws JSONException {
        // A body with no list array, such as a current-weather answer, throws here, and the
        // parent's catch then saves nothing.
        String icon = json.getJSONArray("list").getJSONObject(0).getJSONArray("weather")
                .getJSONObject(0).getString("icon");
        WatchFaceUtil.saveStringToPref(mContext, R.string.prefs_forecast_weather, icon);
        WatchFaceUtil.saveLongToPref(mContext, R.string.prefs_forecast_weather_last_call, new Date().getTime());
    }
}
