/*
 * Plays one audio URL through a MediaPlayer and drives the inherited controller widget's controls,
 * with the view acting as its own MediaPlayerControl. init registers the callbacks and starts
 * asynchronous preparation. Until onPrepared runs, the queries return 0 and start or pause only
 * set or clear a pending-start flag. onPrepared applies that flag and shows the controls, and
 * completion rewinds to the beginning. Detaching from the window stops, resets and releases the
 * player.
 */
package com.renvovia.pbso.custom;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

public class CustomAudioPlayer extends VideoControllerView
		implements MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * The one player this view controls for its whole life; onDetachedFromWindow releases it.
	 */
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	
	/**
	 * Becomes true only in onPrepared for this player, and is cleared on detach; every player call
	 * below checks it so nothing reaches the MediaPlayer before preparation has finished.
	 */
	private boolean prepared = false;
	
	private int currentBufferPercentage = 0;
	
	/**
	 * Holds a start request made before preparation: onPrepared uses it up, pause before
	 * preparation cancels it, and isPlaying reports true while it is set.
	 */
	private boolean startWhenPrepared = false;
	
	public CustomAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		timeout = 0;
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		// Audio has no full-screen mode here, so that button is hidden, and the view registers
		// itself as the control the inherited controls operate.
		mFullscreenButton.setVisibility(View.GONE);
		this.setMediaPlayer(this);
	}

	public void init(String url) {
		// Listeners are set before prepareAsync so the prepared callback can't be missed; if
		// setDataSource throws, the error is only printed and prepared stays false, so every
		// control stays inert.
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void start() {
		if(prepared) {
			mediaPlayer.start();
		} else {
			startWhenPrepared = true;
		}
	}

	@Override
	public void pause() {
		if(prepared) {
			mediaPlayer.pause();
		} else {
			startWhenPrepared = false;
		}
	}

	@Override
	public int getDuration() {
		// Before preparation, duration and position read as 0.
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if(prepared) {
			mediaPlayer.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		// Example: start() called while still preparing sets the flag, so this returns true before
		// any sound plays.
		return (prepared && mediaPlayer.isPlaying()) || startWhenPrepared;
	}

	@Override
	public int getBufferPercentage() {
		return currentBufferPercentage;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		// Both seek directions report false, although seekTo still moves the player once prepared.
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return prepared ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from any other player are ignored.
		if(mp == mediaPlayer) {
			prepared = true;
			
			if(startWhenPrepared) {
				// The flag is cleared before starting so isPlaying then follows the player alone.
				startWhenPrepared = false;
				mediaPlayer.start();
			}

			show();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mp == mediaPlayer) {
			startWhenPrepared = false;
			// Rewinding to 0 lets the next start play from the beginning, and clearing the flag
			// makes isPlaying false.
			mp.seekTo(0);
			
			show();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Flags are cleared first so any later call short-circuits instead of reaching the
		// released player.
		startWhenPrepared = false;
		prepared = false;
		mediaPlayer.stop();
		mediaPlayer.reset();
		mediaPlayer.release();
		hide();
		super.onDetachedFromWindow();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if(mp == mediaPlayer) {
			currentBufferPercentage = percent;
		}
	}
	
}
