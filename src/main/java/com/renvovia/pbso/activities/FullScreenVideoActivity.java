/*
 * Hosts a CustomVideoPlayer in full screen for a fragment that launches it with start. The
 * fragment passes the player's Parcelable state in and gets it back as an activity result. The
 * state extra seeds the player in onCreate. Back asks the player to leave full screen, and once
 * the player reports the toggle the activity returns its current state under STATE with RESULT_OK
 * and finishes.
 */
package com.renvovia.pbso.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.renvovia.pbso.R;
import com.renvovia.pbso.custom.CustomVideoPlayer;

/**
 * Activity for viewing the video in full screen mode
 */
public class FullScreenVideoActivity extends FragmentActivity implements CustomVideoPlayer.Listener {
  public static final String STATE = "state";

  private CustomVideoPlayer player;

  public static void start(Fragment fragment, Parcelable state, int requestCode) {
    Intent intent = new Intent(fragment.getActivity(), FullScreenVideoActivity.class);
    intent.putExtra(STATE, state);

    fragment.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Below API level 11 the window full-screen flag is set here directly; on level 11 and above
    // it is not set by this code.
    if(Build.VERSION.SDK_INT < 11)
      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_full_screen_video);
    player = (CustomVideoPlayer)findViewById(R.id.video_player);
    player.init(getIntent().getParcelableExtra(STATE), this);
  }

  @Override
  public void onBackPressed() {
    player.toggleFullScreen();
  }

  @Override
  public void onFullscreenToggled(Parcelable state) {
    Intent resultIntent = new Intent();
    resultIntent.putExtra(STATE, player.getState());
    setResult(RESULT_OK, resultIntent);
    finish();
  }
}
