/*
 * Phone-side service that answers the watch over the Wearable message API. For each message it
 * first makes sure a GoogleApiClient with the Wearable and location APIs is connected, building it
 * on the first message and waiting up to 30 seconds. It then either replies to a battery and
 * weather request with a DataMap sent to the requesting node, or saves the screen size the watch
 * reported. The client and the last known location persist across messages until onDestroy
 * disconnects.
 */
package com.ixdenix.halftimewatchface;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class WatchListenerService
        extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ListenerService";
    private GoogleApiClient mGoogleApiClient;
    /**
     * Refreshed only in onConnected when coarse location permission is granted; otherwise it keeps
     * its earlier value, which starts as null.
     */
    private Location mLastLocation;


    /**
     * Also called directly with null from onMessageReceived to refresh the location on an already
     * connected client.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + bundle);
        }

        // Now we can use the Location Services API
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + connectionResult);
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + i);
        }
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Receives messages from the watch. Answers battery and weather requests and stores
     * the size of the watch screen.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onMessageReceived: " + messageEvent);
        }
        // Built once on the first message and reused afterwards.
        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .addApi(LocationServices.API)
                    .build();
        // blockingConnect waits on the current thread for up to 30 seconds; on failure the message
        // is dropped and the watch gets no reply.
        if (!mGoogleApiClient.isConnected()) {
            ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(30,
                    TimeUnit.SECONDS);

            if (!connectionResult.isSuccess()) {
                Log.e(TAG, "Failed to connect to GoogleApiClient.");
                return;
            }
        }



        if (messageEvent.getPath().equals(WatchFaceUtil.PATH_BATTERY_AND_WEATHER)) {

            // The sender's node id, so the reply goes back only to the watch that asked.
            String peerId = messageEvent.getSourceNodeId();
            DataMap configToSend = new DataMap();


            // get phone battery percent to show on watch face
            Intent batteryIntent = this.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Without the battery broadcast, 0/1 gives 0%; otherwise, e.g., level 45 with scale
            // 100 rounds to 45.
            int battery = 0;
            int scale = 1;
            if (batteryIntent != null) {
                battery = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            }
            configToSend.putInt(WatchFaceUtil.KEY_PHONE_BATTERY, Math.round(battery / (float) scale * 100));

            // Get weather info for user
            float temperature = -1;

            // get weather info
            boolean premium = WatchFaceUtil.isUserPremium(this);
            // Left at -1 for non-premium users or when no temperature is saved, in which case the
            // reply carries only the battery level.
            if (premium) {
                // The client may have connected long ago, so the location is read again.
                onConnected(null);
                WatchFaceUtil.updateWeatherWithLocation(this, mLastLocation);
                // The reply uses whatever values are stored in preferences at this moment.
                temperature = WatchFaceUtil.getFloatFromPref(this,
                        R.string.prefs_current_weather_temperature,
                        -1);
            }
            if (temperature == -1) {
                Log.w(TAG, "temperature not saved, don't send weather info");
            } else {
                // A missing icon or forecast string is sent as an empty string.
                String iconName = WatchFaceUtil.getStringFromPref(this,
                        R.string.prefs_current_weather_icon,
                        "");
                String forecastCondition = WatchFaceUtil.getStringFromPref(this,
                        R.string.prefs_forecast_weather,
                        "");
                configToSend.putFloat(WatchFaceUtil.KEY_WEATHER_TEMPERATURE, temperature);
                configToSend.putString(WatchFaceUtil.KEY_WEATHER_CONDITIONS, iconName);
                configToSend.putString(WatchFaceUtil.KEY_WEATHER_FORECAST, forecastCondition);
            }

            // send data to send back
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Send message to peer " + peerId + " message: " + configToSend.toString());
            }
            byte[] rawData = configToSend.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, peerId, WatchFaceUtil.PATH_WITH_FEATURE, rawData);
        }

        // The two paths differ, so at most one branch runs per message; any other path only goes
        // through the connection step.
        if (messageEvent.getPath().equals(WatchFaceUtil.PATH_WATCH_SIZE)) {

            // process message from watch
            byte[] rawData = messageEvent.getData();
            // converting byte array to DataMap
            DataMap dataMap = DataMap.fromByteArray(rawData);
            // A missing key defaults to 200; both values are stored under prefs_watch_height and
            // prefs_watch_width.
            int height = dataMap.getInt(WatchFaceUtil.KEY_WATCH_HEIGHT, 200);
            int width = dataMap.getInt(WatchFaceUtil.KEY_WATCH_WIDTH, 200);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Phone has received : height=" + height + ", width=" + width);
            }
            WatchFaceUtil.saveIntToPref(getApplicationContext(), R.string.prefs_watch_height, height);
            WatchFaceUtil.saveIntToPref(getApplicationContext(), R.string.prefs_watch_width, width);

        } // end of if
    }
}
