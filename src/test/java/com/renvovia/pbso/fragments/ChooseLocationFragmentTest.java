/*
 * Drives the location chooser that MainActivity shows on first launch. The first test checks that
 * the grid shows six locations in two columns. It checks how ticking a box or select-all rewrites
 * the stored comma-separated id list and shows or hides Continue, and that Continue stores the
 * chooseLocation flag so a new activity skips the chooser. The second test sends HTTP through an
 * unreachable proxy so the load fails. It checks that select-all does nothing with no locations
 * loaded, and that Try again then loads the grid.
 */
package com.renvovia.pbso.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.renvovia.pbso.Host;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(StandInRunner.class)
public class ChooseLocationFragmentTest {

    @Test
    public void firstLaunchChoosesLocations() {
        Host.bindApplicationService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ChooseLocationFragment chooser = (ChooseLocationFragment) activity.getSupportFragmentManager().findFragmentByTag("choose_locations");
        // The chooser must not be cancelable on first launch.
        assertFalse(chooser.isCancelable());
        View view = chooser.getView();
        RecyclerView grid = view.findViewById(R.id.choose_location_dialog_locations);
        // Locations load asynchronously, so waiting for all six children keeps the checks below
        // from racing the load.
        Host.waitUntil(() -> grid.getChildCount() == 6);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        CheckBox first = (CheckBox) grid.getChildAt(0);
        assertEquals("District 1", first.getText().toString());
        View continueButton = view.findViewById(R.id.choose_location_dialog_continue_button);
        // Continue stays hidden until at least one location is ticked.
        assertEquals(View.INVISIBLE, continueButton.getVisibility());

        first.performClick();
        assertEquals("1", PBSOPreferences.getLocationIds(activity));
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        first.performClick();
        // Unticking the only location leaves an empty string, not null, and hides Continue again.
        assertEquals("", PBSOPreferences.getLocationIds(activity));
        assertEquals(View.INVISIBLE, continueButton.getVisibility());

        CheckBox all = view.findViewById(R.id.cbLocationsSelectAll);
        all.performClick();
        Host.waitUntil(() -> ((CheckBox) grid.getChildAt(5)).isChecked());
        // Select all ticks every box and stores the ids in grid order.
        assertEquals("1,2,3,4,5,6", PBSOPreferences.getLocationIds(activity));
        all.performClick();
        Host.waitUntil(() -> !((CheckBox) grid.getChildAt(5)).isChecked());
        // Turning select-all off falls back to the first location, still ticked, rather than to an
        // empty list.
        assertEquals("1", PBSOPreferences.getLocationIds(activity));
        assertTrue(((CheckBox) grid.getChildAt(0)).isChecked());

        continueButton.performClick();
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("choose_locations") == null);
        assertTrue(PBSOPreferences.getBoolean(activity, "chooseLocation", false));
        // A fresh activity reads the stored flag and must not show the chooser again.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertNull(next.getSupportFragmentManager().findFragmentByTag("choose_locations"));
    }

    @Test
    public void failedLoadOffersTryAgain() {
        // The host's network is down: every request goes to a proxy that is not there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        // Emptying nonProxyHosts stops local hosts from bypassing the proxy, so every request
        // fails.
        System.setProperty("http.nonProxyHosts", "");
        MainActivity activity;
        try {
            Host.bindApplicationService();
            activity = Robolectric.setupActivity(MainActivity.class);
            // The failed load shows an AlertDialog, and waiting for it proves the request failed
            // before the checks below run.
            Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            // With proxyHost cleared, proxying is off again. This must happen before Try again, or
            // the reload would fail too.
            System.clearProperty("http.proxyHost");
        }
        View view = activity.getSupportFragmentManager().findFragmentByTag("choose_locations").getView();
        // Select all, on and off again, with no location loaded.
        CheckBox all = view.findViewById(R.id.cbLocationsSelectAll);
        all.performClick();
        all.performClick();
        // With no location loaded, turning select-all on and then off stores nothing.
        assertEquals("", PBSOPreferences.getLocationIds(activity));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Try again
        RecyclerView grid = view.findViewById(R.id.choose_location_dialog_locations);
        Host.waitUntil(() -> grid.getChildCount() == 6);
    }
}
