/*
 * Checks that a player's saved State, written into a Parcel and read back, keeps its progress,
 * full-screen flag, URL and wrapped base state, and that isPlaying, left unset here, comes back
 * false.
 */
package com.renvovia.pbso.custom;

import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(StandInRunner.class)
public class CustomVideoPlayerStateTest {

    @Test
    public void stateSurvivesTheParcel() {
        CustomVideoPlayer.State state = new CustomVideoPlayer.State();
        state.currentProgress = 4000;
        state.isFullScreen = true;
        state.url = "http://media.example/clip.mp4";
        state.baseState = new View.BaseSavedState(AbsSavedState.EMPTY_STATE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state, 0);
        // Rewinds the parcel to its start so the read sees the bytes just written; without it, the
        // read would begin past the end of the data.
        parcel.setDataPosition(0);
        CustomVideoPlayer.State read = parcel.readParcelable(CustomVideoPlayer.State.class.getClassLoader());
        assertEquals(4000, read.currentProgress);
        assertTrue(read.isFullScreen);
        assertFalse(read.isPlaying);
        assertEquals("http://media.example/clip.mp4", read.url);
        assertTrue(read.baseState instanceof View.BaseSavedState);
    }
}
