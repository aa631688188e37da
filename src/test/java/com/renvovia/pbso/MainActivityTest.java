package com.renvovia.pbso;

import android.widget.RadioButton;

import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.BulletinsFragment;
import com.renvovia.pbso.fragments.ChooseLocationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.StandInRunner;

import static org.junit.Assert.assertTrue;

@RunWith(StandInRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsBulletinsTabUnderTheLocationChooser() {
        Host.bindApplicationService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((RadioButton) activity.findViewById(R.id.tab_bulletins)).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof BulletinsFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("choose_locations") instanceof ChooseLocationFragment);
    }
}
