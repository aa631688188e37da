/*
 * Keeps a list of bulletins current for bound clients: it fetches them through the application's
 * API service, with the last location from LocationHelper or with no coordinates when tracking is
 * off, stores each successful result and passes every result or error to the registered Listener
 * objects. Fetches start from location fixes, preference changes, regained connectivity, a
 * five-minute timer restarted by each response, and client requests. When the last listener leaves
 * while location providers work, the service goes foreground with a stop button and may stop
 * itself after the configured minutes. onDestroy then posts a notification whose button starts it
 * again.
 */
package com.renvovia.pbso.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.renvovia.pbso.PBSOApplication;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.gcm.FcmListenerService;
import com.renvovia.pbso.helpers.LocationHelper;
import com.renvovia.pbso.models.BulletinModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApplicationService extends Service {
    /**
     * Actions the notification buttons send back to this service: START comes from the
     * notification posted in onDestroy, STOP from the foreground notification.
     */
    private static final String START_TRACKING_ACTION = "com.renvovia.pbso.START_TRACKING";
    private static final String STOP_TRACKING_ACTION = "com.renvovia.pbso.STOP_TRACKING";
    /**
     * The foreground notification and the restart notification from onDestroy share this id, so
     * the restart notification replaces whatever the tray shows under it.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 123456;

    private final ApplicationServiceBinder binder = new ApplicationServiceBinder();
    /**
     * Listeners are notified in registration order; addListener rejects duplicates; the list size
     * decides between foreground mode and bound mode.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private Location lastKnownLocation;
    private BulletinModel[] bulletinModels;
    private LocationHelper locationHelper;
    /**
     * Set by every fetch and cleared only by a successful response, so non-null means the latest
     * request is still pending, failed, or got an error status.
     */
    private Call<BulletinModel[]> lastBulletinsCall;
    private boolean destroyed;
    private final Handler manualBulletinsUpdateHandler = new Handler();
    /**
     * Periodic refresh, scheduled only from onResponse and cancelled in onDestroy.
     */
    private final Runnable manualBulletinsUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            requestBulletinsUpdate();
        }
    };
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            // A non-null lastBulletinsCall means no success yet, so regaining a connection retries
            // the fetch.
            if (isConnected && lastBulletinsCall != null) {
                updateBulletinsList();
            }
        }
    };
    private final Callback<BulletinModel[]> bulletinsCallback = new Callback<BulletinModel[]>() {
        @Override
        public void onResponse(Call<BulletinModel[]> call, Response<BulletinModel[]> response) {
            // An earlier request, which onDestroy does not cancel, may answer after it: dropped.
            if (destroyed) {
                return;
            }
            // Removing before posting keeps at most one refresh pending; every response, success
            // or error status, moves the next refresh 300000 ms (5*60*1000) ahead.
            manualBulletinsUpdateHandler.removeCallbacks(manualBulletinsUpdateRunnable);
            manualBulletinsUpdateHandler.postDelayed(manualBulletinsUpdateRunnable, 5 * 60 * 1000);

            if (response.isSuccessful()) {
                lastBulletinsCall = null;
                bulletinModels = response.body();

                // Push notifications are raised only while providers work, the app is in the
                // background and the list is non-empty.
                if (getPbsoApplication().getLocationProvidersWorkingCount() > 0 && isApplicationInBackground() && bulletinModels.length > 0) {
                    // Sorts in place, so both the stored array and the array passed to listeners
                    // are ordered by creation date whenever this branch runs.
                    Arrays.sort(bulletinModels, BulletinModel.COMPARATOR_BY_CREATION_DATE);

                    if (PBSOPreferences.isPushNotificationEnabled(ApplicationService.this)) {
                        for (BulletinModel bulletin : bulletinModels) {
                            // Marking the id as viewed before notifying means each bulletin raises
                            // at most one push, even across repeated responses.
                            if (bulletin.getIsInside() > 0 && bulletin.getIsDisabledPush() == 0 && !PBSOPreferences.isBulletinViewed(ApplicationService.this, bulletin.getId())) {
                                PBSOPreferences.addViewedBulletinId(getApplication(), bulletin.getId());
                                // Message text is the title, a comma, then the distance formatted
                                // with the app resources.
                                String message = bulletin.getTitle() + ", " + bulletin.getFormattedDistance(getResources());
                                FcmListenerService.generateNotification(getApplication(), message, bulletin.getId());
                            }
                        }
                    }
                }

                for (Listener listener : listeners) {
                    listener.onBulletinsObtained(response.body());
                }
            } else {
                // On an error status, the stored bulletins stay as they were and lastBulletinsCall
                // stays set, so a connectivity change can retry.
                for (Listener listener : listeners) {
                    listener.onNetworkError();
                }
            }
        }

        @Override
        public void onFailure(Call<BulletinModel[]> call, Throwable t) {
            // The only cancel is in onDestroy; a cancelled call lands here and is not reported to
            // listeners.
            if (!call.isCanceled()) {
                Log.e("ApplicationService", "Failed to get bulletins", t);
                for (Listener listener : listeners) {
                    listener.onNetworkError();
                }
            }
        }
    };
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (PBSOPreferences.LOCATION_TRACKING_ENABLED.equals(key)) {
                if (PBSOPreferences.isLocationTrackingEnabled(ApplicationService.this)) {
                    // A new helper is built each time tracking is switched on; its fixes arrive
                    // through locationListener.
                    locationHelper = new LocationHelper(getPbsoApplication(), locationListener);
                    locationHelper.start();
                } else {
                    if (locationHelper != null) {
                        locationHelper.stop();
                    }
                    // Clearing the location makes the next fetch send null coordinates.
                    locationHelper = null;
                    lastKnownLocation = null;
                    updateBulletinsList();
                }
            } else if (PBSOPreferences.LOCATION_IDS.equals(key)) {
                updateBulletinsList();
            } else if (PBSOPreferences.BULLETINS_RADIUS.equals(key)) {
                updateBulletinsList();
            }
        }
    };
    private final LocationHelper.Listener locationListener = new LocationHelper.Listener() {
        @Override
        public void onLocationChanged(Location location) {
            // In the background, each fix restarts the auto-shutdown countdown, so the service
            // stops N minutes after the latest fix; for example, 10 minutes posts the runnable
            // 600000 ms ahead. A value of 0 or less leaves no countdown.
            if (isApplicationInBackground()) {
                shutdownHandler.removeCallbacks(shutdownRunnable);
                int autoshutdownMinutes = PBSOPreferences.getAutoshutdownMinutes(ApplicationService.this);
                if (autoshutdownMinutes > 0) {
                    shutdownHandler.postDelayed(shutdownRunnable, autoshutdownMinutes * 60 * 1000);
                }
            }

            lastKnownLocation = location;
            updateBulletinsList();
        }
    };
    private final Handler shutdownHandler = new Handler();
    private final Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            // stopForeground(true) removes the stop notification before onDestroy may post the
            // restart one under the same id.
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // With tracking on, the first fetch waits for the first fix; with tracking off, it starts
        // now.
        if (PBSOPreferences.isLocationTrackingEnabled(this)) {
            locationHelper = new LocationHelper(getPbsoApplication(), locationListener);
            locationHelper.start();
        } else {
            // When location tracking is disabled, pull list without current location
            lastKnownLocation = null;
            updateBulletinsList();
        }

        // Both registrations are undone in onDestroy. The connectivity broadcast is sticky, so the
        // receiver can fire straight after registration.
        PBSOPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes bulletinsCallback ignore responses that arrive after destruction.
        destroyed = true;

        // While providers still work, the service leaves a notification with a start button that
        // sends START_TRACKING_ACTION back to it.
        if (getPbsoApplication().getLocationProvidersWorkingCount() > 0) {
            Intent startTrackingIntent = new Intent(this, ApplicationService.class);
            startTrackingIntent.setAction(START_TRACKING_ACTION);
            PendingIntent startTrackingPendingIntent = PendingIntent.getService(this, 0, startTrackingIntent, 0);

            RemoteViews remoteViews = new RemoteViews(getApplication().getPackageName(), R.layout.service_notification);
            remoteViews.setTextViewText(R.id.notification_btn, getString(R.string.start));
            remoteViews.setOnClickPendingIntent(R.id.notification_btn, startTrackingPendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(FOREGROUND_NOTIFICATION_ID, getServiceNotification(remoteViews, notificationManager));
        }

        PBSOPreferences.getPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        unregisterReceiver(connectivityReceiver);

        // Cancelling routes the call to onFailure, which skips cancelled calls, so listeners see
        // no error.
        if (lastBulletinsCall != null && !lastBulletinsCall.isCanceled()) {
            lastBulletinsCall.cancel();
        }

        manualBulletinsUpdateHandler.removeCallbacks(manualBulletinsUpdateRunnable);
        shutdownHandler.removeCallbacks(shutdownRunnable);

        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    /**
     * Any attached client cancels a pending auto-shutdown and takes the service out of foreground,
     * removing its notification.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        if (listeners.size() > 0) {
            shutdownHandler.removeCallbacks(shutdownRunnable);
            stopForeground(true);
        }
    }

    /**
     * When the last listener leaves, the service keeps running in foreground with a stop button if
     * providers work, and stops at once if none do.
     */
    public void removeListener(Listener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

        if (listeners.size() == 0) {
            if (getPbsoApplication().getLocationProvidersWorkingCount() > 0) {
                int autoshutdownMinutes = PBSOPreferences.getAutoshutdownMinutes(this);
                if (autoshutdownMinutes > 0) {
                    // For example, 5 minutes posts the shutdown 300000 ms ahead; a value of 0 or
                    // less keeps the service running until stopped.
                    shutdownHandler.postDelayed(shutdownRunnable, autoshutdownMinutes * 60 * 1000);
                }
                startForeground();
            } else {
                stopSelf();
            }
        }
    }

    @Nullable
    public BulletinModel[] getBulletins() {
        return bulletinModels;
    }

    /**
     * Entry point for clients; it fetches at once, in addition to the timed refresh.
     */
    public void requestBulletinsUpdate() {
        updateBulletinsList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (STOP_TRACKING_ACTION.equals(intent.getAction())) {
            // stopForeground(false) leaves the notification visible until onDestroy replaces it
            // with the start version under the same id.
            stopForeground(false);
            stopSelf();
        } else if (START_TRACKING_ACTION.equals(intent.getAction()) && listeners.size() == 0) {
            startForeground();
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private PBSOApplication getPbsoApplication() {
        return (PBSOApplication) getApplication();
    }

    /**
     * Builds the foreground notification whose button sends STOP_TRACKING_ACTION to this service.
     */
    private void startForeground() {
        Intent stopTrackingIntent = new Intent(this, ApplicationService.class);
        stopTrackingIntent.setAction(STOP_TRACKING_ACTION);
        PendingIntent stopTrackingPendingIntent = PendingIntent.getService(this, 0, stopTrackingIntent, 0);

        RemoteViews remoteViews = new RemoteViews(getApplication().getPackageName(), R.layout.service_notification);
        remoteViews.setTextViewText(R.id.notification_btn, getString(R.string.stop));
        remoteViews.setOnClickPendingIntent(R.id.notification_btn, stopTrackingPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        startForeground(FOREGROUND_NOTIFICATION_ID, getServiceNotification(remoteViews, notificationManager));
    }

    /**
     * Shared by the stop and start notifications: the caller supplies the button layout, and
     * tapping the notification body opens MainActivity on a cleared task.
     */
    private Notification getServiceNotification(RemoteViews content, NotificationManager notificationManager) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "com.shieldConnectProtectCHP")
                .setSmallIcon(R.drawable.ic_stat_connect_protect_icon_android_notification)
                .setOnlyAlertOnce(true)
                .setContent(content)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis());

        // From Android O a notification needs a channel, so the channel id the builder uses is
        // registered here first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.shieldConnectProtectCHP", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        return notification.build();
    }

    /**
     * Each call replaces lastBulletinsCall without cancelling the previous request, whose response
     * still reaches bulletinsCallback, unless the service is destroyed by then.
     */
    private void updateBulletinsList() {
        // Every fetch sends the preferences id, the location ids and the radius; only the
        // coordinates depend on tracking.
        String locationIds = PBSOPreferences.getLocationIds(this);
        if (lastKnownLocation != null) {
            lastBulletinsCall = getPbsoApplication().getApiService().getBulletins(
                    PBSOPreferences.getPreferencesId(this),
                    locationIds,
                    String.valueOf(lastKnownLocation.getLatitude()),
                    String.valueOf(lastKnownLocation.getLongitude()),
                    PBSOPreferences.getBulletinsRadius(this)
            );
        } else {
            lastBulletinsCall = getPbsoApplication().getApiService().getBulletins(
                    PBSOPreferences.getPreferencesId(this),
                    locationIds,
                    null,
                    null,
                    PBSOPreferences.getBulletinsRadius(this)
            );
        }

        // enqueue runs the request asynchronously; its result reaches bulletinsCallback.
        lastBulletinsCall.enqueue(bulletinsCallback);
    }

    private boolean isApplicationInBackground() {
        return getPbsoApplication().isAppInBackground();
    }

    /**
     * Bound clients call getService to reach this instance directly, then register a Listener.
     */
    public class ApplicationServiceBinder extends Binder {
        public ApplicationService getService() {
            return ApplicationService.this;
        }
    }

    /**
     * Callbacks for bound clients: onBulletinsObtained gets each successful body, and
     * onNetworkError gets error statuses and uncancelled failures.
     */
    public interface Listener {
        void onBulletinsObtained(BulletinModel[] bulletinModels);

        void onNetworkError();
    }
}
