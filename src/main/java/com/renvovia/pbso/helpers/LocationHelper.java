/*
 * Tracks the device's best known location by listening to both the network and GPS providers and
 * sending accepted fixes to one Listener. start() seeds each provider's listener with the last
 * known fix and then registers it for updates, and stop() unregisters whichever listeners were
 * registered. Both UpdatesListener instances share currentLocation, so a fix from either provider
 * is judged against the best fix from both by isBetterLocation. The application's
 * providers-working count is raised for each provider that start() reaches without a
 * SecurityException and on each enable callback, lowered on each disable callback, and reset to 0
 * by stop().
 */
package com.renvovia.pbso.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.renvovia.pbso.PBSOApplication;

public class LocationHelper {

    private static final String TAG = LocationHelper.class.getSimpleName();

    /**
     * Passed to requestLocationUpdates: 0 ms means no minimum gap between updates, and 100 is the
     * minimum movement in metres before a new fix is delivered.
     */
    private static final long MIN_MILLIS = 0;
    private static final float MIN_DISTANCE = 100f;

    /**
     * 1000 * 60 * 2 = 120000 ms; fixes more than this far apart in time are treated as newer or
     * older regardless of accuracy.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final PBSOApplication application;
    private final Listener listener;

    private final LocationManager locationManager;

    /**
     * Each listener stays null if start() has not run or if its provider threw SecurityException,
     * and stop() tests for null before unregistering.
     */
    private UpdatesListener networkUpdatesListener;
    private UpdatesListener gpsUpdatesListener;

    /**
     * Best fix accepted so far from either provider; it is null until the first accepted fix, and
     * isBetterLocation then accepts anything.
     */
    private Location currentLocation;

    public LocationHelper(PBSOApplication application, Listener listener) {
        this.application = application;
        this.listener = listener;
        locationManager = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        networkUpdatesListener = new UpdatesListener();
        try {
            // getLastKnownLocation can return null when the provider has no cached fix;
            // UpdatesListener.onLocationChanged ignores null, so nothing is sent to the listener
            // in that case.
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            networkUpdatesListener.onLocationChanged(networkLocation);
            // The count is raised before the enabled check, so a provider that is currently
            // disabled is still counted here.
            application.setLocationProvidersWorkingCount(application.getLocationProvidersWorkingCount() + 1);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.d(TAG, "Requested updates by network provider ");
            } else {
                Log.d(TAG, "Network provider disabled");
            }
            // Without an explicit Looper, callbacks are delivered on the Looper of the thread that
            // calls start(), so that thread must have one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_MILLIS, MIN_DISTANCE, networkUpdatesListener);
        } catch (SecurityException se) {
            Log.e(TAG, "SecurityException", se);
            // Clearing the reference stops stop() from trying to remove a listener that was never
            // registered.
            networkUpdatesListener = null;
        }

        gpsUpdatesListener = new UpdatesListener();
        try {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            gpsUpdatesListener.onLocationChanged(gpsLocation);
            application.setLocationProvidersWorkingCount(application.getLocationProvidersWorkingCount() + 1);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d(TAG, "Requested updates by gps provider ");
            } else {
                Log.d(TAG, "GPS provider disabled");
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_MILLIS, MIN_DISTANCE, gpsUpdatesListener);
        } catch (SecurityException se) {
            Log.e(TAG, "SecurityException", se);
            gpsUpdatesListener = null;
        }
    }

    public void stop() {
        if (networkUpdatesListener != null) {
            try {
                locationManager.removeUpdates(networkUpdatesListener);
            } catch (SecurityException se) {
                Log.e(TAG, "Failed to remove network updates listener", se);
            }
        }
        if (gpsUpdatesListener != null) {
            try {
                locationManager.removeUpdates(gpsUpdatesListener);
            } catch (SecurityException se) {
                Log.e(TAG, "Failed to remove gps updates listener", se);
            }
        }
        // Sets the count to 0 instead of subtracting, so any enable and disable callbacks received
        // since start() are discarded as well.
        application.setLocationProvidersWorkingCount(0);
    }

    /** Determines whether one Location reading is better than the current Location fix
     *
     * @param location The new Location that you want to evaluate
     * @return true if the new Location is better than the current one, based on recency and accuracy
     */
    private boolean isBetterLocation(Location location) {
        if (currentLocation == null) {
            return true;
        }

        // check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentLocation.getTime();
        // Example: a new fix 3 minutes after the current one gives timeDelta 180000 > 120000 and
        // is accepted at once; a fix 30 s newer falls through to the accuracy checks.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // if it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // if the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
        // Accuracy is a radius, so a larger value is worse; the int cast truncates, so a delta of
        // 0.5 m becomes 0 and counts as neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example with a 30 s newer fix at 50 m against a current 20 m fix: delta 30 is less
        // accurate but not above 200, so it is accepted only when both fixes come from the same
        // provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentLocation.getProvider());

        // determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate ||
                isNewer && !isLessAccurate ||
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider; null against a non-null name does
        // not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Receives only the fixes that passed isBetterLocation, and each one becomes the new
     * currentLocation first.
     */
    public interface Listener {
        void onLocationChanged(Location location);
    }

    /**
     * One instance is created per provider; both read and write the enclosing helper's
     * currentLocation and the application's counter.
     */
    private class UpdatesListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Null is possible here because start() passes the result of getLastKnownLocation
            // directly.
            if (location != null) {
                Log.d(TAG, "onLocationChanged " + location.getLatitude() + "; " + location.getLongitude());
                if (isBetterLocation(location)) {
                    Log.d(TAG, "Location is better");
                    currentLocation = location;
                    listener.onLocationChanged(location);
                } else {
                    Log.d(TAG, "Location is worse");
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged provider: " + provider + "; status: " + status + "; extras: " + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled provider: " + provider);
            // Each enable or disable callback changes the shared count by one and does not check
            // which provider it was for.
            application.setLocationProvidersWorkingCount(application.getLocationProvidersWorkingCount() + 1);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled provider: " + provider);
            application.setLocationProvidersWorkingCount(application.getLocationProvidersWorkingCount() - 1);
        }
    }
}
