/*
 * Shows a video in a frame sized to 16:9 that stacks a VideoView, the controller, a loading
 * spinner and a play button, and keeps playback in a Parcelable State. Callers first supply the
 * URL through init(url, isFullScreen, listener). Tapping play loads the URI, and onPrepared then
 * seeks to the saved position, resumes if playing and attaches the controller. The controller's
 * callbacks feed pause toggles and progress back into State. The same State object is saved as
 * instance state, handed to the listener on full-screen toggles, and fed back in through
 * init(State, listener) to restore the player.
 */
package com.renvovia.pbso.custom;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.renvovia.pbso.R;

public class CustomVideoPlayer extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, VideoControllerView.FullScreenControl, View.OnClickListener, VideoControllerView.Listener, MediaPlayer.OnInfoListener {


	private VideoView videoView;
	
	private VideoControllerView videoController;
	
	private ProgressBar progressBar;
	
	private ImageButton playBtn;
	
	/**
	 * The one mutable snapshot shared by all methods; onSaveInstanceState and getState return this
	 * same object, and init(State, ...) replaces it.
	 */
	private State state = new State();
	
	private Listener listener;
	
	public CustomVideoPlayer(Context context) {
		super(context);
	}
	
	public CustomVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Each child is looked up by id here, so these four fields are only usable after inflation
		// has finished.
		playBtn = (ImageButton) this.findViewById(R.id.playButton);
		playBtn.setOnClickListener(this);
				
		videoView = (VideoView) this.findViewById(R.id.single_video_news_video_view);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		// VideoView.setOnInfoListener exists only from API level 17, so older devices get no info
		// callbacks.
		if(Build.VERSION.SDK_INT >= 17) {
			videoView.setOnInfoListener(this);
		}
		videoView.requestFocus();
		
		videoController = (VideoControllerView) this.findViewById(R.id.video_controller);
		videoController.setListener(this);
		videoController.setFullScreenControl(this);
		
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// The base view state is stored inside State so one Parcelable carries both.
		state.baseState = super.onSaveInstanceState();
		return state;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The saved State goes through init with the current listener, which makes it this.state,
		// and its nested base state then goes to the superclass.
		init((State) state, listener);
		super.onRestoreInstanceState(this.state.baseState);
	}
	
	public void init(State state, Listener listener) {
		this.listener = listener;
		this.state = state;
		
		// Example: a snapshot with currentProgress 12000 and isPlaying false loads the URI and
		// hides the play button, and onPrepared seeks to 12000 without starting; a fresh state (0,
		// false) shows the play button and loads nothing.
		if(this.state.currentProgress > 0 || this.state.isPlaying) {
			videoView.setVideoURI(Uri.parse(this.state.url));
			applyPlayingVisibility();
		} else {
			applyStoppedVisibility();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height defaults to 16:9 of the width, using integer division: 1080 wide gives 9720 / 16
		// = 607; an EXACTLY height spec overrides it.
		int height = 9 * width / 16;
		
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if(mode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		
		videoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// The overlays are capped at the 16:9 height even when an exact height is taller, and only
		// the controller is forced to the full width.
		playBtn.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(9 * width / 16, MeasureSpec.AT_MOST));
		videoController.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(9 * width / 16, MeasureSpec.AT_MOST));
		progressBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(9 * width / 16, MeasureSpec.AT_MOST));

		setMeasuredDimension(width, height);
	}
	
	/**
	 * Only records the settings; nothing loads until play() or a restore through init(State, ...).
	 */
	public void init(String url, boolean isFullScreen, Listener listener) {
		state.url = url;
		state.isFullScreen = isFullScreen;
		this.listener = listener;
	}
	
	public Parcelable getState() {
		// Position and playing flag are read from the VideoView before handing out the same State
		// object.
		state.currentProgress = videoView.getCurrentPosition();
		state.isPlaying = videoView.isPlaying();
		
		return state;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		progressBar.setVisibility(View.GONE);
		
		// Seeking comes before starting so a restored video resumes where the snapshot left it.
		if(state.currentProgress > 0) {
			videoView.seekTo(state.currentProgress);
		}
		if(state.isPlaying) {
			videoView.start();
		}
		// The controller is attached only once the player is prepared, then shown.
		videoView.setMediaController(videoController);
		videoController.show();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end of playback the state is reset to the start and full screen is left.
		stop();
	}

	@Override
	public boolean isFullScreen() {
		return state.isFullScreen;
	}

	@Override
	public void toggleFullScreen() {
		// Flips the flag and passes the State to the listener, so a listener must have been set
		// through one of the init methods first.
		state.isFullScreen = !state.isFullScreen;
		listener.onFullscreenToggled(state);
	}
	
	@Override
	public void onClick(View v) {
		play();
	}
	
	private void stop() {
		state.isPlaying = false;
		state.currentProgress = 0;
		videoView.stopPlayback();
		applyStoppedVisibility();
		
		// On completion in full screen, the listener receives the reset state with isFullScreen
		// now false.
		if(isFullScreen()) {
			toggleFullScreen();
		}
	}
	
	private void play() {
		state.isPlaying = true;
		// The URI is set on every play, so after stop the video prepares again from 0, and
		// onPrepared starts it because isPlaying is now true.
		videoView.setVideoURI(Uri.parse(state.url));
		progressBar.setVisibility(View.VISIBLE);
		applyPlayingVisibility();
	}

	private void applyStoppedVisibility() {
		playBtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
	private void applyPlayingVisibility() {
		playBtn.setVisibility(View.GONE);
	}
	
	@Override
	public void onPauseToggled() {
		// Flips the flag instead of reading the player, so State matches the player only while
		// every pause and resume passes through this callback.
		state.isPlaying = !state.isPlaying;
	}

	@Override
	public void onProgressChanged() {
		state.currentProgress = videoView.getCurrentPosition();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start and end are marked handled by returning true; every other info code is
		// left unhandled.
		switch(what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Position is in milliseconds as the VideoView reports it, and baseState is the superclass's
	 * saved view state.
	 */
	public static class State implements Parcelable {
		boolean isFullScreen;
		String url;
		int currentProgress;
		boolean isPlaying;
		Parcelable baseState;

		public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
			@Override
			public State[] newArray(int i) {
				return new State[i];
			}

			@Override
			public State createFromParcel(Parcel parcel) {
				State state = new State();
				// Fields are read in the order writeToParcel writes them: position, full-screen,
				// playing, URL, base state, with the booleans stored as 1 or 0.
				state.currentProgress = parcel.readInt();
				state.isFullScreen = parcel.readInt() > 0;
				state.isPlaying = parcel.readInt() > 0;
				state.url = parcel.readString();
				state.baseState = parcel.readParcelable(BaseSavedState.class.getClassLoader());
				
				return state;
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			parcel.writeInt(currentProgress);
			parcel.writeInt(isFullScreen ? 1 : 0);
			parcel.writeInt(isPlaying ? 1 : 0);
			parcel.writeString(url);
			parcel.writeParcelable(baseState, i);
		}
	}




	public interface Listener {
		void onFullscreenToggled(Parcelable state);
	}
}
