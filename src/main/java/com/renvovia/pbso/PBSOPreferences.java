/*
 * Reads and writes the app's settings in the default SharedPreferences, with a typed getter and
 * setter per setting built on shared private helpers. Lists of ids, for chosen locations and
 * viewed bulletins, are stored as single comma-separated strings. Each read splits the string on
 * commas, and each change rewrites it whole. Writes use apply, so they are saved in the background
 * while later reads in the process already see them. The public key constants let other code read
 * the same entries through getBoolean or the preferences object.
 */
package com.renvovia.pbso;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.UUID;

public class PBSOPreferences {

    private static final String PREFERENCES_ID = "preferencesId";
    private static final String AUTOSHUTDOWN_MINUTES = "autoshutdownMinutes";
    private static final String APP_REGISTERED = "appRegistered";
    private static final String PUSH_NOTIFICATION_ENABLED = "pushNotificationEnabled";

    /**
     * Changing this key name would lose the ids already stored under it.
     */
    private static final String PLAYED_BULLETINS_IDS = "playedBulletInIds";

    public static final String LOCATION_IDS = "locationIds";
    public static final String BULLETINS_RADIUS = "bulletinsRadius";
    public static final String IS_LOCATION_CHOSEN = "chooseLocation";
    public static final String LOCATION_TRACKING_ENABLED = "locationEnabled";

    /**
     * Returns 0 when never set.
     */
    public static int getAutoshutdownMinutes(Context context) {
        return getInt(context, AUTOSHUTDOWN_MINUTES, 0);
    }

    public static void setAutoshutdownMinutes(Context context, int minutes) {
        setInt(context, AUTOSHUTDOWN_MINUTES, minutes);
    }

    /**
     * Creates the id on first call as "pref_id_" plus a random UUID and stores it, so later calls
     * return the same value; an empty stored value is replaced the same way.
     */
    public static String getPreferencesId(Context context) {
        String preferencesId = getString(context, PREFERENCES_ID, null);

        if(TextUtils.isEmpty(preferencesId)) {
            preferencesId = "pref_id_" + UUID.randomUUID().toString();
            setString(context, PREFERENCES_ID, preferencesId);
        }

        return preferencesId;
    }

    public static String getLocationIds(Context context) {
        return getString(context, LOCATION_IDS, "");
    }

    /**
     * Rebuilds the list without every copy of the id, then drops the trailing comma: removing 17
     * from "3,17,42" gives "3,42", and removing the only id leaves an empty string.
     */
    public static void removeLocationId(Context context, long locationId) {
        String locationIdString = String.valueOf(locationId);
        String currentLocationIdsString = getLocationIds(context);
        String[] currentLocationArray = currentLocationIdsString.split(",");
        StringBuilder newLocationIds = new StringBuilder();
        for(String id : currentLocationArray) {
            if(!id.equals(locationIdString)) {
                newLocationIds.append(id);
                newLocationIds.append(",");
            }
        }

        if(newLocationIds.length() > 0) {
            newLocationIds.delete(newLocationIds.length() - 1, newLocationIds.length());
        }

        setString(context, LOCATION_IDS, newLocationIds.toString());
    }

    /**
     * Appends only when the id isn't already listed, and adds a comma only after existing content:
     * adding 5 to "" gives "5", then adding 9 gives "5,9".
     */
    public static void addLocationId(Context context, long locationId) {
        String locationIdString = String.valueOf(locationId);
        String currentLocationIds = getLocationIds(context);


        if(!hasLocationId(context, locationId)) {
            StringBuilder newLocationIds = new StringBuilder(currentLocationIds);
            if(newLocationIds.length() > 0) {
                newLocationIds.append(",");
            }
            newLocationIds.append(locationIdString);

            setString(context, LOCATION_IDS, newLocationIds.toString());
        }
    }

    /**
     * Compares whole entries, so 4 does not match in "42,14".
     */
    public static boolean hasLocationId(Context context, long locationId) {
        String locationIdString = String.valueOf(locationId);
        String currentLocationIdsString = getLocationIds(context);
        String[] currentLocationArray = currentLocationIdsString.split(",");
        boolean hasIdInPrefs = false;
        for(String id : currentLocationArray) {
            if(id.equals(locationIdString)) {
                hasIdInPrefs = true;
                break;
            }
        }
        return hasIdInPrefs;
    }

    /**
     * Splitting an empty string yields one empty element, so the empty case is checked first to
     * return 0 instead of 1.
     */
    public static int getLocationsCount(Context context) {
        String currentLocationIdsString = getLocationIds(context);
        String[] currentLocationArray = currentLocationIdsString.split(",");
        return TextUtils.isEmpty(currentLocationIdsString) ? 0 : currentLocationArray.length;
    }

    /**
     * True only when the user hasn't turned tracking off (it defaults to on) and coarse or fine
     * location permission is granted; revoking permission makes this false without changing the
     * stored flag.
     */
    public static boolean isLocationTrackingEnabled(Context context) {
        boolean locationPermissionsSet =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        boolean trackingEnabled = getBoolean(context, LOCATION_TRACKING_ENABLED, true);

        return locationPermissionsSet && trackingEnabled;
    }

    public static void setLocationTrackingEnabled(Context context, boolean enabled) {
        setBoolean(context, LOCATION_TRACKING_ENABLED, enabled);
    }

    /**
     * Defaults to 10 when never set.
     */
    public static int getBulletinsRadius(Context context) {
        return getInt(context,
                BULLETINS_RADIUS,
                10);
    }

    public static void setBulletinsRadius(Context context, int radius) {
        setInt(context, BULLETINS_RADIUS, radius);
    }

    /**
     * False until setAppRegistered(true) is called.
     */
    public static boolean isAppRegistered(Context context) {
        return getBoolean(context, APP_REGISTERED, false);
    }

    public static void setAppRegistered(Context context, boolean registered) {
        setBoolean(context, APP_REGISTERED, registered);
    }

    /**
     * Push notifications count as enabled until turned off.
     */
    public static boolean isPushNotificationEnabled(Context context) {
        return getBoolean(context, PUSH_NOTIFICATION_ENABLED, true);
    }

    public static void setPushNotificationEnabled(Context context, boolean pushEnabled) {
        setBoolean(context, PUSH_NOTIFICATION_ENABLED, pushEnabled);
    }

    /**
     * Uses the same comma-separated scheme as the location list, checked by exact entry: adding 7
     * to "3,5" gives "3,5,7", and adding it again changes nothing.
     */
    public static void addViewedBulletinId(Context context, long bulletinId) {
        String bullletinIdString = String.valueOf(bulletinId);
        String playedBulletInIds = getString(context, PLAYED_BULLETINS_IDS, "");
        if(!Arrays.asList(playedBulletInIds.split(",")).contains(bullletinIdString)) {
            StringBuilder newPlayedBulletingsIds = new StringBuilder(playedBulletInIds);
            if (newPlayedBulletingsIds.length() > 0) {
                newPlayedBulletingsIds.append(",");
            }
            newPlayedBulletingsIds.append(bullletinIdString);
            setString(context, PLAYED_BULLETINS_IDS, newPlayedBulletingsIds.toString());
        }
    }

    public static boolean isBulletinViewed(Context context, long bulletinId) {
        String bullletinIdString = String.valueOf(bulletinId);
        String playedBulletInIds = getString(context, PLAYED_BULLETINS_IDS, "");
        return Arrays.asList(playedBulletInIds.split(",")).contains(bullletinIdString);
    }

    private static int getInt(Context context, String preferenceName, int defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(preferenceName, defaultValue);
    }

    private static void setInt(Context context, String preferenceName, int value) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(preferenceName, value);
        editor.apply();
    }

    /**
     * Returns the default when the key is absent; the null default lets getPreferencesId spot a
     * missing id.
     */
    private static String getString(Context context, String preferenceName, String defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString(preferenceName, defaultValue);
    }

    private static void setString(Context context, String preferenceName, String value) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferenceName, value);
        editor.apply();
    }

    /**
     * Public so callers can read entries by the public key constants, such as IS_LOCATION_CHOSEN,
     * with their own default.
     */
    public static boolean getBoolean(Context context, String preferenceName, boolean defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean(preferenceName, defaultValue);
    }

    public static void setBoolean(Context context, String preferenceName, boolean value) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(preferenceName, value);
        editor.apply();
    }

    /**
     * Every helper goes through this one default file, so all keys here share a single namespace.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
