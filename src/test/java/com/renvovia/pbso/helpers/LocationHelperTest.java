package com.renvovia.pbso.helpers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.renvovia.pbso.PBSOApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
public class LocationHelperTest {
    private final PBSOApplication app = (PBSOApplication) RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void passesOnBetterFixesAndCountsWorkingProviders() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<Long> taken = new ArrayList<>();
        LocationHelper helper = new LocationHelper(app, location -> taken.add(location.getTime()));
        helper.start();
        ShadowLooper.idleMainLooper();
        assertEquals(2, app.getLocationProvidersWorkingCount());
        long[][] fixes = { // provider (0 gps, 1 network), time in s, accuracy in m
                {0, 0, 50}, // the first fix: taken
                {0, -150, 5}, // over two minutes older: dropped though more accurate
                {0, -60, 20}, // more accurate: taken though older
                {0, 0, 200}, // newer, 180 m less accurate, same provider: taken
                {1, 30, 300}, // newer, less accurate, other provider: dropped
                {0, 60, 450}, // newer, over 200 m less accurate: dropped
                {1, 10, 200}, // newer, as accurate, other provider: taken
                {0, 5, 300}, // older and less accurate: dropped
                {0, 160, 1000}}; // newer by over two minutes: taken
        for (int i = 0; i < fixes.length; i++) {
            Location fix = new Location(fixes[i][0] == 0 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(40 + i * 0.01); // over the helper's 100 m update distance
            fix.setTime(fixes[i][1] * 1000);
            fix.setAccuracy(fixes[i][2]);
            locationManager.simulateLocation(fix);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList(0L, -60000L, 0L, 10000L, 160000L), taken);

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.getLocationProvidersWorkingCount());
        helper.stop();
        assertEquals(0, app.getLocationProvidersWorkingCount());
    }
}
