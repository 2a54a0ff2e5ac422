package com.caltatec.location;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.caltatec.AppHost;
import com.eltevan.baidu.LbsManager;

/** The device's part in the location tests: permission, providers, and the fixes it reports. */
public final class DeviceHost {

    private DeviceHost() {
    }

    /**
     * Location allowed and switched on, and no fix remembered from an earlier test (the app's
     * location service is a process-wide singleton).
     */
    public static void locationOn() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(manager()).setLocationEnabled(true);
        shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Field f = LbsManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        freshTaps();
    }

    /**
     * A tap is not taken for the second half of a double tap on the last test's (the app keeps
     * the last tap's time in a process-wide static; each test is a fresh start of the app).
     */
    public static void freshTaps() throws Exception {
        Field f = com.util.ClickHelper.class.getDeclaredField("lastTime");
        f.setAccessible(true);
        f.set(null, -1L);
    }

    /** The GPS reports a fix (WGS-84), as a device does; listeners hear it on the next idle. */
    public static void report(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager()).simulateLocation(l);
        AppHost.idle(300);
    }

    private static LocationManager manager() {
        return (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
    }
}
