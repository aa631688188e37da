package com.renvovia.pbso;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvovia.pbso.activities.FullScreenImageActivity;
import com.renvovia.pbso.activities.FullScreenVideoActivity;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.custom.CustomAudioPlayer;
import com.renvovia.pbso.fragments.BulletinDetailsFragment;
import com.renvovia.pbso.fragments.BulletinsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
public class BulletinDetailsTest {
    private static final String MEDIA = "http://127.0.0.1:" + StandInRunner.BACKEND.getPort() + "/media/";

    /** Launches with one location id, waits for the list and taps its last row. */
    static MainActivity open(String id, int rows) {
        MainActivity activity = BulletinsTest.launch(id, true, 40.05, -75.03);
        Host.waitUntil(() -> BulletinsTest.rows(activity).size() == rows);
        ((RecyclerView) activity.findViewById(R.id.bulletins)).getChildAt(rows - 1).performClick();
        Host.waitUntil(() -> activity.findViewById(R.id.bulletin_description) != null);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The system hands intents between activities as parcels. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(BulletinDetailsTest.class.getClassLoader());
        return copy;
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowStacksTheDetails() {
        MainActivity activity = open("1", 1);
        assertEquals("Road closure on Main Street", text(activity, R.id.bulletin_title));
        assertEquals("4 miles away, 15 minutes ago", text(activity, R.id.bulletin_distance_time));
        assertEquals("District 1, District 2", text(activity, R.id.bulletin_location));
        TextView description = activity.findViewById(R.id.bulletin_description);
        assertEquals("Main Street is closed between 1st and 3rd Avenue. See traffic updates.", description.getText().toString());
        assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
        ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class)[0].onClick(description);
        assertEquals("http://traffic.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(PBSOPreferences.isBulletinViewed(activity, 101));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.RIGHT));
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof BulletinsFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
    }

    @Test
    public void imageLoadsAndOpensFullScreen() {
        MainActivity activity = open("2", 2);
        ImageView image = activity.findViewById(R.id.bulletin_image);
        // Picasso hands its results over in batches, on the host's clock.
        Host.waitUntil(() -> {
            idle(100);
            return image.getDrawable() != null;
        });
        image.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MEDIA + "placeholder.png", started.getStringExtra("imageUrl"));
        FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, started).setup().get();
        Host.waitUntil(() -> {
            idle(100);
            return ((ImageView) full.findViewById(R.id.bulletin_image)).getDrawable() != null;
        });
    }

    @Test
    public void audioPlaysAndPausesWithTheController() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "tone.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 200));
        MainActivity activity = open("3", 1);
        CustomAudioPlayer player = activity.findViewById(R.id.bulletin_audio_player);
        ViewGroup bar = (ViewGroup) player.getChildAt(0);
        assertTrue(player.isShown());
        assertEquals(View.GONE, bar.getChildAt(4).getVisibility());
        bar.getChildAt(0).performClick(); // before the 200 ms preparation ends
        assertTrue(player.isPlaying());
        idle(1700);
        assertEquals("0:01", ((TextView) bar.getChildAt(1)).getText().toString());
        assertEquals("0:03", ((TextView) bar.getChildAt(3)).getText().toString());
        int progress = ((SeekBar) bar.getChildAt(2)).getProgress();
        assertTrue(progress >= 333 && progress < 500);
        bar.getChildAt(0).performClick();
        assertFalse(player.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(((ImageView) bar.getChildAt(0)).getDrawable()).getCreatedFromResId());
        bar.getChildAt(0).performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void videoGoesFullScreenAndBackKeepingThePosition() {
        MainActivity activity = open("5", 1);
        VideoView video = activity.findViewById(R.id.single_video_news_video_view);
        ShadowVideoView decoder = shadowOf(video);
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(MEDIA + "clip.mp4", decoder.getVideoURIString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playButton).getVisibility());
        decoder.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(video.isPlaying());
        ViewGroup controller = activity.findViewById(R.id.video_controller);
        assertTrue(controller.isShown());
        video.seekTo(4000);

        ((ViewGroup) controller.getChildAt(0)).getChildAt(4).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FullScreenVideoActivity.class.getName(), forResult.intent.getComponent().getClassName());
        FullScreenVideoActivity full = Robolectric.buildActivity(FullScreenVideoActivity.class, parcelled(forResult.intent)).setup().get();
        VideoView fullVideo = full.findViewById(R.id.single_video_news_video_view);
        assertEquals(MEDIA + "clip.mp4", shadowOf(fullVideo).getVideoURIString());
        shadowOf(fullVideo).getOnPreparedListener().onPrepared(null);
        assertEquals(4000, fullVideo.getCurrentPosition());
        assertTrue(fullVideo.isPlaying());
        fullVideo.seekTo(7000);

        full.onBackPressed();
        assertTrue(full.isFinishing());
        shadowOf(activity).receiveResult(forResult.intent, shadowOf(full).getResultCode(), parcelled(shadowOf(full).getResultIntent()));
        decoder.getOnPreparedListener().onPrepared(null);
        assertEquals(7000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void notificationOpensTheBulletinById() {
        PBSOPreferences.setBoolean(RuntimeEnvironment.getApplication(), PBSOPreferences.IS_LOCATION_CHOSEN, true);
        Host.bindApplicationService();
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.BULLETIN_ID, 999L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, unknown).setup().get();
        long end = System.currentTimeMillis() + 1000; // the stand-in answers within it
        Host.waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof BulletinsFragment);

        Intent known = new Intent(activity, MainActivity.class).putExtra(MainActivity.BULLETIN_ID, 102L);
        MainActivity second = Robolectric.buildActivity(MainActivity.class, known).setup().get();
        Host.waitUntil(() -> second.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof BulletinDetailsFragment);
        assertEquals("Missing dog", text(second, R.id.bulletin_title));
        assertEquals(View.GONE, second.findViewById(R.id.tip_panel).getVisibility());
    }
}
