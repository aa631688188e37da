/*
 * Launches MainActivity without preparing preferences and checks that the bulletins tab and
 * fragment sit under the chooser fragment tagged choose_locations, and that recreating the
 * activity restores exactly one chooser.
 */
package com.renvovia.pbso;

import android.widget.RadioButton;

import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.BulletinsFragment;
import com.renvovia.pbso.fragments.ChooseLocationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(StandInRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsBulletinsTabUnderTheLocationChooser() {
        // Unlike Host.startMainActivity, no location preference is set first.
        Host.bindApplicationService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(((RadioButton) activity.findViewById(R.id.tab_bulletins)).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof BulletinsFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("choose_locations") instanceof ChooseLocationFragment);
        // Turned while the chooser is open: the restored chooser is the only one.
        controller.recreate();
        // The count runs over all fragments, so a restored chooser plus a newly added one would
        // give 2.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChooseLocationFragment).count());
    }
}
