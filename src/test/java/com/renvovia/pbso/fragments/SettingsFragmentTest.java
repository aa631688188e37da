/*
 * Walks the settings screen on MainActivity from end to end. It reaches SettingsFragment in two
 * ways: from the drawer menu item, and from the Yes answer to the See it tab's tracking prompt. It
 * then checks that the location switch follows the permission answer and that the push switch
 * turns notifications off. It checks that the radius and auto-shutdown seek bars show and store
 * their values, and that the location grid never lets the last ticked location go. Two helpers
 * deliver a permission answer as an activity result and send touch events at a fraction of a seek
 * bar's track.
 */
package com.renvovia.pbso.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvovia.pbso.Host;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
public class SettingsFragmentTest {
    /**
     * Preferences are set and read through the application context, so they match what the
     * fragment stores.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsFromTheDrawerAndTheLocationDialog() {
        // Marks the location chooser as done so it does not cover the screen. Location 1 gives the
        // settings grid one ticked box.
        PBSOPreferences.setBoolean(app, "chooseLocation", true);
        PBSOPreferences.addLocationId(app, 1);
        Host.bindApplicationService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.settings_menu_item).performClick();
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof SettingsFragment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Once the dialog shown with settings has been dismissed, back leaves settings so the See
        // it tab's prompt can open it again.
        activity.findViewById(R.id.back).performClick();
        // Tracking is off (no permission): the See it tab asks to turn it on, Yes opens Settings.
        activity.findViewById(R.id.tab_see_it).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof SettingsFragment);
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content).getView();

        CompoundButton location = view.findViewById(R.id.settings_location_switch);
        // Turning the switch on starts a permission request, which is answered on the next line.
        location.performClick();
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        // The default of true in the read makes a missing key fail the check, so the denial must
        // have stored false.
        assertFalse(PBSOPreferences.getBoolean(app, "locationEnabled", true));
        location.performClick();
        // Permissions are granted on the application before the answer arrives, so a permission
        // check made while handling the answer agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(location.isChecked());
        assertTrue(PBSOPreferences.isLocationTrackingEnabled(app));

        view.findViewById(R.id.settings_push_switch).performClick();
        assertFalse(PBSOPreferences.isPushNotificationEnabled(app));

        SeekBar radius = view.findViewById(R.id.settings_radius_seek_bar);
        TextView miles = view.findViewById(R.id.current_report_radius);
        // 10 miles is the starting value. The label is the bar's progress plus 5, as checked
        // below.
        assertEquals("10 miles", miles.getText().toString());
        touch(radius, MotionEvent.ACTION_DOWN, 0.1f);
        touch(radius, MotionEvent.ACTION_MOVE, 0.5f);
        int progress = radius.getProgress();
        // While the finger moves, the label follows the bar, but the stored radius stays at 10
        // until the touch lifts.
        assertEquals((progress + 5) + " miles", miles.getText().toString());
        assertEquals(10, PBSOPreferences.getBulletinsRadius(app));
        touch(radius, MotionEvent.ACTION_UP, 0.5f);
        // Lifting the finger saves the radius with the same plus-5 offset the label uses.
        assertEquals(progress + 5, PBSOPreferences.getBulletinsRadius(app));

        SeekBar shutdown = view.findViewById(R.id.shutdown_seek_bar);
        TextView minutes = view.findViewById(R.id.autoshutdown_counter);
        touch(shutdown, MotionEvent.ACTION_DOWN, 0.25f);
        touch(shutdown, MotionEvent.ACTION_UP, 0.25f);
        // Auto-shutdown shows and stores the raw progress, with no offset.
        assertEquals(shutdown.getProgress() + " min", minutes.getText().toString());
        assertEquals(shutdown.getProgress(), PBSOPreferences.getAutoshutdownMinutes(app));
        touch(shutdown, MotionEvent.ACTION_DOWN, 0);
        touch(shutdown, MotionEvent.ACTION_UP, 0);
        // Progress 0 is shown as Never and stored as 0 minutes.
        assertEquals("Never", minutes.getText().toString());
        assertEquals(0, PBSOPreferences.getAutoshutdownMinutes(app));

        RecyclerView grid = view.findViewById(R.id.settings_locations);
        // The grid loads asynchronously, and six children means every location is bound.
        Host.waitUntil(() -> grid.getChildCount() == 6);
        CheckBox first = (CheckBox) grid.getChildAt(0);
        assertTrue(first.isChecked());
        assertFalse(((CheckBox) grid.getChildAt(1)).isChecked());
        first.performClick(); // the last one stays
        assertTrue(first.isChecked());
        assertEquals("1", PBSOPreferences.getLocationIds(app));
        // Ticking location 2 first lets location 1 be unticked, which leaves only 2 stored.
        grid.getChildAt(1).performClick();
        first.performClick();
        assertFalse(first.isChecked());
        assertEquals("2", PBSOPreferences.getLocationIds(app));
    }

    /** The host answers the permission request the fragment made, as the framework delivers it. */
    private static void answerPermissions(MainActivity activity, int result) {
        // The fragment's request arrives as a started-for-result intent. Its permission names are
        // echoed back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        // Both results carry the same value, one for each of two permission names.
        Intent answer = new Intent().putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** The user's finger on a seek bar, at a fraction of its track. */
    private static void touch(View bar, int action, float fraction) {
        // Maps the fraction onto the track between the paddings. With paddings of 10 and 10 on a
        // 220-pixel bar, 0.5 gives x = 10 + 0.5 * 200 = 110.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and y is the bar's vertical middle so the touch
        // lands on the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
    }
}
