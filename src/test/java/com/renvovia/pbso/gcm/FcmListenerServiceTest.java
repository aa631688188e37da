/*
 * Drives FcmListenerService directly, without Firebase. One test feeds data messages into
 * onMessageReceived, checks the notification that is posted, and follows its tap intent into
 * MainActivity. The other feeds tokens into onNewToken and checks three things: the registered
 * flag, the local REGISTRATION_COMPLETE broadcasts, and the device entry kept by
 * StandInRunner.BACKEND. JUnit makes a new instance for each test, so each test gets its own
 * context fields and a service from Robolectric.setupService.
 */
package com.renvovia.pbso.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renvovia.pbso.Host;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.BulletinDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
public class FcmListenerServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final FcmListenerService service = Robolectric.setupService(FcmListenerService.class);

    @Test
    public void messageOpensItsBulletin() {
        PBSOPreferences.setBoolean(app, "chooseLocation", true);
        Map<String, String> data = new HashMap<>();
        data.put("message", "Road closure on Main Street");
        data.put("bulletin_id", "101");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under 101, the value sent as bulletin_id, so the test
        // expects the bulletin id to serve as the notification id.
        Notification notification = shadowOf(manager).getNotification(101);
        // The title is the app name, not anything from the message; the text is the message field
        // unchanged.
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Road closure on Main Street", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent unwraps the PendingIntent, so the activity below is launched with exactly
        // what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Host.bindApplicationService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The details fragment is waited for rather than asserted at once; its title must read the
        // same text that was sent as the message.
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof BulletinDetailsFragment);
        assertEquals("Road closure on Main Street", ((TextView) activity.findViewById(R.id.bulletin_title)).getText().toString());

        // With push turned off, a second message for bulletin 102 must leave nothing under id 102.
        // The same map is reused with only bulletin_id changed.
        PBSOPreferences.setPushNotificationEnabled(app, false);
        data.put("bulletin_id", "102");
        service.onMessageReceived(new RemoteMessage(data));
        assertNull(shadowOf(manager).getNotification(102));
    }

    @Test
    public void newTokenRegistersTheDevice() {
        List<Intent> completions = new ArrayList<>();
        // Collects every REGISTRATION_COMPLETE intent sent through LocalBroadcastManager, counting
        // success and failure alike.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions.add(intent);
            }
        }, new IntentFilter(FcmListenerService.REGISTRATION_COMPLETE));
        // An empty token still ends in one completion broadcast but must leave the app
        // unregistered.
        service.onNewToken("");
        // LocalBroadcastManager delivers through a main-looper handler, so the looper is idled
        // before the broadcasts are counted.
        ShadowLooper.idleMainLooper();
        assertFalse(PBSOPreferences.isAppRegistered(app));
        assertEquals(1, completions.size());
        service.onNewToken("token-1");
        ShadowLooper.idleMainLooper();
        assertTrue(PBSOPreferences.isAppRegistered(app));
        assertEquals(2, completions.size());
        // The newest device entry is taken. Its device_id must be the app's preferences id, and
        // its platform field is sent as "2".
        Map<String, String> device = StandInRunner.BACKEND.getDevices().get(StandInRunner.BACKEND.getDevices().size() - 1);
        assertEquals(PBSOPreferences.getPreferencesId(app), device.get("device_id"));
        assertEquals("token-1", device.get("device_token"));
        assertEquals("2", device.get("platform"));
    }
}
