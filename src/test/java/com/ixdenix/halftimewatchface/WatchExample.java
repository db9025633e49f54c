/*
 * Sets up a phone state in Robolectric: coarse location granted, a network fix and a sticky
 * battery broadcast. It then sends the service a watch-size message and a battery-and-weather
 * request from one node. Replies are read back from the stubbed MessageApi's sent list and
 * decoded, and the stored size is read from preferences. No premium flag is set, so, as in
 * WatchListenerServiceTest, the reply carries the battery level and no weather keys.
 */
package com.ixdenix.halftimewatchface;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the watch and the phone's state for the service that Robolectric creates and
 * prints the reply. Inputs: -Dheight -Dwidth -Dnode -Dbattery.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {

    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
                LocationManager.NETWORK_PROVIDER, WatchFaceUtilTest.fix(48.1, 11.5));
        // Sent sticky, so the intent is still held when the service reads the battery afterwards.
        // Integer.getInteger falls back to 80 when -Dbattery is unset or not a number.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(
                BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 80)).putExtra(BatteryManager.EXTRA_SCALE, 100));
        DataMap size = new DataMap();
        size.putInt(WatchFaceUtil.KEY_WATCH_HEIGHT, Integer.getInteger("height", 390));
        size.putInt(WatchFaceUtil.KEY_WATCH_WIDTH, Integer.getInteger("width", 390));
        String node = System.getProperty("node", "watch-1");

        WatchListenerService service = Robolectric.setupService(WatchListenerService.class);
        // Sent first, so the size is stored before it is printed. Per WatchListenerServiceTest,
        // this message gets no reply.
        service.onMessageReceived(new MessageEvent(node, WatchFaceUtil.PATH_WATCH_SIZE, size.toByteArray()));
        service.onMessageReceived(new MessageEvent(node, WatchFaceUtil.PATH_BATTERY_AND_WEATHER, new byte[0]));
        for (Wearable.Message reply : Wearable.MessageApi.sent) {
            System.out.println("reply to " + reply.nodeId() + " on " + reply.path() + ": "
                    + DataMap.fromByteArray(reply.data()));
        }
        System.out.println("stored watch size: "
                + WatchFaceUtil.getIntFromPref(context, R.string.prefs_watch_height, 0) + " x "
                + WatchFaceUtil.getIntFromPref(context, R.string.prefs_watch_width, 0));
    }
}
