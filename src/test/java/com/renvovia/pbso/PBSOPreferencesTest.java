/*
 * Checks the preference helpers for chosen location ids, which are kept as a comma-separated
 * string, and for viewed bulletin ids.
 */
package com.renvovia.pbso;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(StandInRunner.class)
public class PBSOPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void locationAndViewedBulletinLists() {
        PBSOPreferences.addLocationId(context, 1);
        PBSOPreferences.addLocationId(context, 11);
        // Adding 1 a second time leaves one entry, so the stored string is "1,11" and the count is
        // 2.
        PBSOPreferences.addLocationId(context, 1);
        assertEquals("1,11", PBSOPreferences.getLocationIds(context));
        assertEquals(2, PBSOPreferences.getLocationsCount(context));
        // Ids 1 and 11 share a digit, so these checks show that removal and lookup match whole
        // ids: removing 1 keeps "11".
        PBSOPreferences.removeLocationId(context, 1);
        assertEquals("11", PBSOPreferences.getLocationIds(context));
        assertFalse(PBSOPreferences.hasLocationId(context, 1));
        assertTrue(PBSOPreferences.hasLocationId(context, 11));
        assertEquals(1, PBSOPreferences.getLocationsCount(context));
        // Removing the last id leaves an empty string and a count of 0.
        PBSOPreferences.removeLocationId(context, 11);
        assertEquals("", PBSOPreferences.getLocationIds(context));
        assertEquals(0, PBSOPreferences.getLocationsCount(context));

        // 101, 1010 and 10 overlap as text, yet only the two added ids read as viewed, and adding
        // 101 twice is harmless.
        PBSOPreferences.addViewedBulletinId(context, 101);
        PBSOPreferences.addViewedBulletinId(context, 1010);
        PBSOPreferences.addViewedBulletinId(context, 101);
        assertTrue(PBSOPreferences.isBulletinViewed(context, 101));
        assertTrue(PBSOPreferences.isBulletinViewed(context, 1010));
        assertFalse(PBSOPreferences.isBulletinViewed(context, 10));
    }
}
