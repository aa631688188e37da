/*
 * Tests ApplicationService on bulletins served by StandInRunner.BACKEND. It covers background
 * notifications for bulletins the device is inside, the Stop and Start buttons, refetching after
 * connectivity and preference changes, and an answer arriving after onDestroy. setUp enables
 * chooseLocation, follows locations 1 and 2 and grants fine location. moveTo feeds one GPS fix,
 * ids turns the current bulletins into a sorted id string, and refetchAfterFiveMinutes moves the
 * clock five minutes and waits for a new array.
 */
package com.renvovia.pbso.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvovia.pbso.Host;
import com.renvovia.pbso.PBSOApplication;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.models.BulletinModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
public class ApplicationServiceTest {
    private final PBSOApplication app = (PBSOApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void setUp() {
        PBSOPreferences.setBoolean(app, "chooseLocation", true);
        PBSOPreferences.addLocationId(app, 1);
        PBSOPreferences.addLocationId(app, 2);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void notifiesNewInsideBulletinsOnceInTheBackgroundAndShutsDown() {
        // Thirty minutes, checked at the end by looking at 29 and then 30 minutes in the
        // background.
        PBSOPreferences.setAutoshutdownMinutes(app, 30);
        ApplicationService service = Host.bindApplicationService();
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        moveTo();
        Host.waitUntil(() -> ids(service).equals("101,102,103,104"));
        // While the activity is in front, no notifications are posted, even for bulletins the
        // device is inside.
        assertTrue(notifications.getAllNotifications().isEmpty());

        // With the UI paused and stopped, the foreground notification's button reads Stop.
        ui.pause().stop();
        assertEquals("Stop", button(shadowOf(service).getLastForegroundNotification()).getText().toString());
        // In the background only 101 and 103, the bulletins the device is inside, are notified.
        // The title is the fixed PBSO, and the text joins the bulletin title and its distance
        // text.
        refetchAfterFiveMinutes(service);
        Notification notification = notifications.getNotification(101);
        assertEquals("PBSO", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Road closure on Main Street, Less than a mile away", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotification(103));
        assertNull(notifications.getNotification(102));
        assertNull(notifications.getNotification(104));
        // The user clears them; the next fetch does not bring them back.
        manager.cancel(101);
        manager.cancel(103);
        // Cancelled notifications stay gone after the next fetch; already notified ids are not
        // notified again.
        refetchAfterFiveMinutes(service);
        assertNull(notifications.getNotification(101));
        assertNull(notifications.getNotification(103));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19)); // 29 minutes in the background
        assertFalse(shadowOf(service).isStoppedBySelf());
        // One more minute reaches 30: the service stops itself and leaves the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stopAndStartFromTheNotification() {
        ApplicationService service = Host.bindApplicationService();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // tap returns the service intent the button's PendingIntent started, so it is handed
        // straight to onStartCommand.
        service.onStartCommand(tap(shadowOf(service).getLastForegroundNotification(), "Stop"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // the host ends the stopped service
        // Once stopped, notification 123456 offers Start. Its intent builds a new service instance
        // that comes back to the foreground showing Stop.
        Intent start = tap(notifications.getNotification(123456), "Start");
        ApplicationService restarted = Robolectric.buildService(ApplicationService.class, start).create().startCommand(0, 3).get();
        assertEquals("Stop", button(shadowOf(restarted).getLastForegroundNotification()).getText().toString());
    }

    @Test
    public void fetchesAgainOnRegainedConnectivityAndChanges() {
        PBSOPreferences.setPushNotificationEnabled(app, false);
        ApplicationService service = Robolectric.setupService(ApplicationService.class);
        // An array lets the anonymous listener set the flag from inside.
        boolean[] failed = {false};
        service.addListener(new ApplicationService.Listener() {
            @Override
            public void onBulletinsObtained(BulletinModel[] bulletinModels) {
            }

            @Override
            public void onNetworkError() {
                failed[0] = true;
            }
        });
        // The host's network is down: every request goes to a proxy that is not there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("http.nonProxyHosts", "");
        try {
            moveTo();
            Host.waitUntil(() -> failed[0]);
        } finally {
            // Without http.proxyHost, Java connects directly again, so clearing that one property
            // is enough.
            System.clearProperty("http.proxyHost");
        }
        // The connectivity broadcast makes the service fetch again, now without the proxy, and get
        // all four bulletins.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(() -> ids(service).equals("101,102,103,104"));
        assertTrue(notifications.getAllNotifications().isEmpty()); // 101 and 103 are inside, but push is off

        // Radius 1 leaves only 101. Turning tracking off switches to the followed locations (101,
        // 102). Dropping location 2 leaves 101.
        PBSOPreferences.setBulletinsRadius(app, 1);
        Host.waitUntil(() -> ids(service).equals("101"));
        PBSOPreferences.setLocationTrackingEnabled(app, false);
        Host.waitUntil(() -> ids(service).equals("101,102"));
        PBSOPreferences.removeLocationId(app, 2);
        Host.waitUntil(() -> ids(service).equals("101"));
    }

    @Test
    public void aDestroyedServiceDropsTheAnswerOfAnEarlierRequest() throws Exception {
        ApplicationService service = Robolectric.setupService(ApplicationService.class);
        service.requestBulletinsUpdate();
        // Two requests are sent; onDestroy must drop the answers to both, so the bulletins stay
        // null.
        service.requestBulletinsUpdate(); // the last request, which onDestroy cancels
        service.onDestroy();
        // Fifty rounds of 20 ms give about a second of real time. Each round idles the main
        // looper, so any answer posted back would be applied.
        for (int i = 0; i < 50; i++) { // a second: the stand-in answers within it
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(service.getBulletins());
    }

    private Intent tap(Notification notification, String label) {
        TextView button = button(notification);
        assertEquals(label, button.getText().toString());
        // Clearing first makes the next started service the one this click started.
        shadowOf(app).clearStartedServices();
        button.performClick();
        return shadowOf(app).getNextStartedService();
    }

    private void moveTo() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40);
        fix.setLongitude(-75);
        // Timed now, so the fix is current when the service reads it.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static void refetchAfterFiveMinutes(ApplicationService service) {
        BulletinModel[] before = service.getBulletins();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Compares identity, so a refetch counts even if it brings back the same bulletins.
        Host.waitUntil(() -> service.getBulletins() != before);
    }

    private static String ids(ApplicationService service) {
        // No bulletins give an empty string. Ids are sorted as strings, which for these
        // three-digit ids matches numeric order.
        return service.getBulletins() == null ? "" : Arrays.stream(service.getBulletins())
                .map(b -> String.valueOf(b.getId())).sorted().collect(Collectors.joining(","));
    }

    private TextView button(Notification notification) {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout to reach and
        // click the button.
        return notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_btn);
    }
}
