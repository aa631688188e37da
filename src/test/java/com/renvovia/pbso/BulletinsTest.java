/*
 * Robolectric tests of the bulletins list on MainActivity. Each test seeds the preferences, the
 * location permission, the GPS provider's state and its last known fix, binds ApplicationService
 * through Host, and then starts the activity; launch does all of this in that order. Bulletins
 * arrive on other threads, so each check waits in Host.waitUntil, which idles the main looper
 * until the condition holds. rows lays the RecyclerView out by hand to read what it shows. The
 * tests cover a failed load and its retry, the in-my-area choice with its GPS and tracking
 * dialogs, unbinding after the service is lost, and the nearest-first sort in both spinners.
 */
package com.renvovia.pbso;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.BulletinsFragment;
import com.renvovia.pbso.fragments.SettingsFragment;
import com.renvovia.pbso.services.ApplicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
public class BulletinsTest {
    /** Locations chosen (ids), GPS on or off, a fix at lat/lon, then MainActivity as launched. */
    static MainActivity launch(String ids, boolean gps, double lat, double lon) {
        // Every piece of state is set before setupActivity, so the activity finds it in place from
        // its first lifecycle call; commit writes the preferences synchronously, unlike apply.
        Application app = RuntimeEnvironment.getApplication();
        PBSOPreferences.getPreferences(app).edit().putBoolean(PBSOPreferences.IS_LOCATION_CHOSEN, true)
                .putString(PBSOPreferences.LOCATION_IDS, ids).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(gps);
        setFix(lat, lon);
        // The binder is registered before the activity exists, so any bindService call made during
        // setup is answered with it.
        Host.bindApplicationService();
        return Robolectric.setupActivity(MainActivity.class);
    }

    static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    static void setGps(boolean on) {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    static void setFix(double lat, double lon) {
        // Replaces the GPS provider's last known location, stamped with the wall clock at the
        // call, so a fix set mid-test is newer than the one before it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The list's rows as "title | distance and time", laid out as the screen shows them. */
    static List<String> rows(MainActivity activity) {
        // The list is measured and laid out at exactly 1080 by 4000 px so that it binds rows from
        // its current data. Only laid-out rows are children, so rows below 4000 px would not be
        // read, and each call lays out again to pick up new data.
        RecyclerView list = activity.findViewById(R.id.bulletins);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.bulletin_title)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.bulletin_distance_time)).getText());
        }
        return rows;
    }

    static AlertDialog dialog() {
        // Null until a dialog has been shown, and it stays the latest after being dismissed, so
        // callers also check isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void favouriteLocationsListRefreshesAndRetriesAfterAFailure() throws Exception {
        // Port 0 takes a free port, and closing it at once leaves a port nothing listens on, so
        // connections to it are refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Every HTTP request in the JVM goes through that dead proxy, so the first load fails; an
        // empty nonProxyHosts lets no host, local ones included, go direct.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closed));
        System.setProperty("http.nonProxyHosts", "");
        MainActivity activity;
        try {
            activity = launch("1,2", true, 40.01, -75.0);
            // Once the error dialog shows, the finally block restores direct connections before
            // the retry.
            Host.waitUntil(() -> dialog() != null && dialog().isShowing());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
        assertEquals(activity.getString(R.string.internet_connection_error_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(rows(activity).isEmpty());
        // The negative button is the one that retries here: after it, the bulletins of both
        // locations load.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitUntil(() -> rows(activity).size() == 2);
        // At 40.01, -75.0 the road closure is less than a mile away and the missing dog is 3 miles
        // away.
        assertEquals(Arrays.asList("Road closure on Main Street | Less than a mile away, 15 minutes ago",
                "Missing dog | 3 miles away, 1 hour ago"), rows(activity));

        // The user moves to the missing dog's place and pulls the list down.
        setFix(40.05, -75.03);
        // The fix has moved to 40.05, -75.03. A pull-down is sent as a DOWN at y = 10, MOVEs every
        // 50 px up to y = 1460 and an UP at y = 1500, all at x = 500 with one timestamp.
        ViewGroup swipe = activity.findViewById(R.id.swipe_to_refresh);
        long t = SystemClock.uptimeMillis();
        for (int y = 10; y <= 1500; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 1500, 0));
        // Robolectric draws no frames: the spinner's animation is ended by hand and drawn.
        swipe.getChildAt(1).getAnimation().setStartTime(-10000);
        // A 10 by 10 bitmap is enough because only the draw pass matters, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        swipe.draw(canvas);
        swipe.draw(canvas);
        // After the refresh, the missing dog, now at the user's place, shows no distance, and the
        // road closure moves to 4 miles.
        Host.waitUntil(() -> rows(activity).get(1).equals("Missing dog | 1 hour ago"));
        assertEquals("Road closure on Main Street | 4 miles away, 15 minutes ago", rows(activity).get(0));

        // No locations left: an empty list at once.
        PBSOPreferences.getPreferences(activity).edit().putString(PBSOPreferences.LOCATION_IDS, "").commit();
        // This is checked without waiting: once commit has cleared LOCATION_IDS, the list is
        // already empty.
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void inMyAreaShowsTheServiceListOrTheLocationDialogs() {
        MainActivity activity = launch("6", true, 40.0, -75.0);
        Host.waitUntil(() -> rows(activity).size() == 1);
        RadioButton inMyArea = activity.findViewById(R.id.bulletins_sort_in_my_area);
        RadioButton favourites = activity.findViewById(R.id.bulletins_sort_favorite_locations);
        // In my area lists four bulletins near 40.0, -75.0, and the road closure there shows no
        // distance.
        inMyArea.performClick();
        Host.waitUntil(() -> rows(activity).size() == 4);
        assertEquals(Arrays.asList("Road closure on Main Street | 15 minutes ago", "Missing dog | 4 miles away, 1 hour ago",
                "Severe weather warning | 9 miles away, 4 hours ago", "Suspect wanted | 9 miles away, 1 day ago"), rows(activity));

        // With GPS off, the in-my-area click is refused: favourites stays checked and a dialog
        // with the geo message shows.
        favourites.performClick();
        setGps(false);
        inMyArea.performClick();
        assertTrue(favourites.isChecked());
        assertEquals(activity.getString(R.string.connect_protect_cant_work_properly_without_geo),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that anything the click posted has run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        setGps(true);
        // GPS is on but tracking is off in the preferences: the click is refused again, and the
        // dialog's positive button leads to SettingsFragment.
        PBSOPreferences.setLocationTrackingEnabled(activity, false);
        inMyArea.performClick();
        assertTrue(favourites.isChecked() && dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof SettingsFragment);
    }

    @Test
    public void aStoppedListUnbindsTheServiceAfterLosingIt() {
        Application app = RuntimeEnvironment.getApplication();
        PBSOPreferences.setBoolean(app, PBSOPreferences.IS_LOCATION_CHOSEN, true);
        Host.bindApplicationService();
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        // Any nested or anonymous class of BulletinsFragment has a name starting with the
        // fragment's, such as BulletinsFragment$1, which is how the list's connection is picked
        // out.
        ServiceConnection list = shadowOf(app).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getName().startsWith(BulletinsFragment.class.getName())).findFirst().get();
        // Calling onServiceDisconnected directly plays the service's process dying while the
        // connection is still bound.
        list.onServiceDisconnected(new ComponentName(app, ApplicationService.class)); // its process went
        ui.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(list));
    }

    @Test
    public void nearestFirstNeedsGpsAndKeepsBothSpinnersOnOnePosition() {
        // Six chosen locations, GPS off and a fix at 40.4, -75.5 give five listed bulletins.
        MainActivity activity = launch("1,2,3,4,5,6", false, 40.4, -75.5);
        Host.waitUntil(() -> rows(activity).size() == 5);
        AdapterView<?> favouriteSpinner = activity.findViewById(R.id.sp_favorite_location);
        AdapterView<?> areaSpinner = activity.findViewById(R.id.sp_in_my_area);
        // Position 1 is nearest first. With GPS off it brings up a dialog and the spinner falls
        // back to 0, and then the negative button closes the dialog.
        favouriteSpinner.setSelection(1);
        Host.waitUntil(() -> dialog() != null && dialog().isShowing());
        Host.waitUntil(() -> favouriteSpinner.getSelectedItemPosition() == 0);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        setGps(true);
        // With GPS on, position 1 in the area spinner moves the favourites spinner to 1 too,
        // because both keep one sort position.
        areaSpinner.setSelection(1);
        Host.waitUntil(() -> favouriteSpinner.getSelectedItemPosition() == 1);
        // Nearest first: the bulletin with no distance leads, followed by 35, 38, 38 and 40 miles.
        assertEquals(Arrays.asList("Community meeting | 2 days ago", "Missing dog | 35 miles away, 1 hour ago",
                "Severe weather warning | 38 miles away, 4 hours ago", "Road closure on Main Street | 38 miles away, 15 minutes ago",
                "Suspect wanted | 40 miles away, 1 day ago"), rows(activity));
        assertEquals(1, areaSpinner.getSelectedItemPosition());
        // The selected view shows its check mark, while a freshly made view for position 0 hides
        // it.
        assertEquals(View.VISIBLE, favouriteSpinner.getSelectedView().findViewById(R.id.spinner_dropdown_item_check).getVisibility());
        View first = areaSpinner.getAdapter().getView(0, null, areaSpinner);
        assertEquals(View.GONE, first.findViewById(R.id.spinner_dropdown_item_check).getVisibility());

        // Back at position 0, the road closure, posted 15 minutes ago, leads the list again.
        areaSpinner.setSelection(0);
        Host.waitUntil(() -> favouriteSpinner.getSelectedItemPosition() == 0);
        assertEquals("Road closure on Main Street | 38 miles away, 15 minutes ago", rows(activity).get(0));
    }
}
