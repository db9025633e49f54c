/*
 * Drives WatchListenerService.onMessageReceived directly with MessageEvents and reads its answers
 * from the stubbed MessageApi's sent list. setPhoneState gives every test the same battery level,
 * saved weather and fresh call stamps, and the tests then vary the premium flag and the location
 * permission. askBatteryAndWeather must see exactly one reply, so the shared sent list is cleared
 * before each request.
 */
package com.ixdenix.halftimewatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch's messages as the host hands them to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchListenerServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setPhoneState() {
        // sent lives in a static singleton that outlasts each test, so replies left from earlier
        // tests would break the count of one.
        Wearable.MessageApi.sent.clear();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WatchFaceUtil.saveFloatToPref(context, R.string.prefs_current_weather_temperature, 281.5f);
        WatchFaceUtil.saveStringToPref(context, R.string.prefs_current_weather_icon, "10d");
        WatchFaceUtil.saveStringToPref(context, R.string.prefs_forecast_weather, "04d");
        long now = System.currentTimeMillis();
        // Stamps of now mean the weather is not due for a refresh, so the service works from these
        // saved values and no HTTP call is needed.
        WatchFaceUtil.saveLongToPref(context, R.string.prefs_current_weather_last_call, now);
        WatchFaceUtil.saveLongToPref(context, R.string.prefs_forecast_weather_last_call, now);
    }

    private DataMap askBatteryAndWeather() {
        // A new service is set up for each call, and the request carries an empty payload.
        Robolectric.setupService(WatchListenerService.class).onMessageReceived(
                new MessageEvent("watch-node", WatchFaceUtil.PATH_BATTERY_AND_WEATHER, new byte[0]));
        assertEquals(1, Wearable.MessageApi.sent.size());
        Wearable.Message reply = Wearable.MessageApi.sent.get(0);
        assertEquals("watch-node", reply.nodeId());
        // The answer goes back to the asking node, on PATH_WITH_FEATURE rather than on the
        // request's path.
        assertEquals(WatchFaceUtil.PATH_WITH_FEATURE, reply.path());
        return DataMap.fromByteArray(reply.data());
    }

    private int savedInt(int key) {
        // -1 marks a key that was never written.
        return WatchFaceUtil.getIntFromPref(context, key, -1);
    }

    @Test
    public void watchSizeIsStoredWith200ForMissingKeys() {
        WatchListenerService service = Robolectric.setupService(WatchListenerService.class);
        DataMap size = new DataMap();
        size.putInt(WatchFaceUtil.KEY_WATCH_HEIGHT, 320);
        size.putInt(WatchFaceUtil.KEY_WATCH_WIDTH, 290);
        service.onMessageReceived(new MessageEvent("n", WatchFaceUtil.PATH_WATCH_SIZE, size.toByteArray()));
        assertEquals(320, savedInt(R.string.prefs_watch_height));
        assertEquals(290, savedInt(R.string.prefs_watch_width));

        // An empty DataMap stores 200 for both sides, and size messages never produce a reply.
        service.onMessageReceived(new MessageEvent("n", WatchFaceUtil.PATH_WATCH_SIZE, new DataMap().toByteArray()));
        assertEquals(200, savedInt(R.string.prefs_watch_height));
        assertEquals(200, savedInt(R.string.prefs_watch_width));
        assertEquals(0, Wearable.MessageApi.sent.size());
    }

    @Test
    public void notPremiumGetsBatteryOnly() {
        DataMap reply = askBatteryAndWeather();
        // EXTRA_LEVEL 45 of EXTRA_SCALE 100 comes back as 45.
        assertEquals(45, reply.getInt(WatchFaceUtil.KEY_PHONE_BATTERY, -1));
        // Without the premium flag the weather keys are left out entirely, not sent empty.
        assertFalse(reply.containsKey(WatchFaceUtil.KEY_WEATHER_TEMPERATURE));
        assertFalse(reply.containsKey(WatchFaceUtil.KEY_WEATHER_FORECAST));
    }

    @Test
    public void premiumGetsSavedWeather() {
        WatchFaceUtil.saveBooleanToPref(context, R.string.prefs_is_premium, true);
        DataMap reply = askBatteryAndWeather();
        assertEquals(45, reply.getInt(WatchFaceUtil.KEY_PHONE_BATTERY, -1));
        assertEquals(281.5f, reply.getFloat(WatchFaceUtil.KEY_WEATHER_TEMPERATURE), 0f);
        assertEquals("10d", reply.getString(WatchFaceUtil.KEY_WEATHER_CONDITIONS));
        assertEquals("04d", reply.getString(WatchFaceUtil.KEY_WEATHER_FORECAST));
    }

    @Test
    public void locationIsTakenOnlyWithCoarsePermission() {
        WatchFaceUtil.saveBooleanToPref(context, R.string.prefs_is_premium, true);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The fix is there but the permission isn't yet, so no coordinates are saved.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                WatchFaceUtilTest.fix(35.7, 139.7));
        askBatteryAndWeather();
        assertNull(WatchFaceUtil.getStringFromPref(context, R.string.prefs_latitude, null));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Cleared again because askBatteryAndWeather expects exactly one reply.
        Wearable.MessageApi.sent.clear();
        askBatteryAndWeather();
        // With the permission granted the same fix is saved, with the latitude stored as the
        // string "35.7".
        assertEquals("35.7", WatchFaceUtil.getStringFromPref(context, R.string.prefs_latitude, null));
    }
}
