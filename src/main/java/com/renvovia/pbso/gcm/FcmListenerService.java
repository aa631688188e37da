/*
 * Handles Firebase pushes and token refreshes. onMessageReceived reads "message" and an optional
 * "bulletin_id" from the data payload and posts a notification only when the user has push
 * notifications enabled. onNewToken registers the new token with the backend and records success
 * in preferences, then always sends the local REGISTRATION_COMPLETE broadcast.
 * generateNotification is static and needs only an Application. It derives both the PendingIntent
 * request code and the notification ID from the bulletin id, so each bulletin gets its own intent
 * and notification slot.
 */
package com.renvovia.pbso.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvovia.pbso.PBSOApplication;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.network.BaseResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import retrofit2.Response;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = FcmListenerService.class.getSimpleName();

    /**
     * Action of the local broadcast sent at the end of onNewToken; receivers register for this
     * exact string.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // A missing "message" key gives null, and the notification then shows no body text.
        String message = remoteMessage.getData().get("message");

        Long bulletinId = null;
        if (remoteMessage.getData().containsKey("bulletin_id")) {
            try {
                // A non-numeric id is logged and bulletinId stays null, so the notification opens
                // MainActivity without a bulletin.
                bulletinId = Long.parseLong(remoteMessage.getData().get("bulletin_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "bulletinId: " + bulletinId);

        // With push disabled, the message is dropped and nothing is kept for later.
        if (PBSOPreferences.isPushNotificationEnabled(this)) {
            generateNotification(getApplication(), message, bulletinId);
        }
    }

    @Override
    public void onNewToken(String deviceToken) {
        super.onNewToken(deviceToken);

        try {
            Response<BaseResponse> response = ((PBSOApplication) getApplication()).getApiService().registerDevice(PBSOPreferences.getPreferencesId(this),
                    deviceToken, 2).execute();

            if (response.isSuccessful()) {
                // Only a successful response sets the registered flag; a failure leaves it
                // unchanged.
                PBSOPreferences.setAppRegistered(this, true);
            } else {
                Log.e(TAG, "Failed to register :: " + response.message());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        // Sent after success, an error response and an exception alike, so listeners cannot tell
        // from it whether registration worked.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Put the message into a notification and post it.
     *
     * @param message
     */
    public static void generateNotification(final Application application, final String message, final Long bulletinId) {
        int icon = R.drawable.ic_stat_connect_protect_icon_android_notification;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(application, MainActivity.class);

        if (bulletinId != null) {
            notificationIntent.putExtra(MainActivity.BULLETIN_ID, bulletinId);
        }

        // Used as the request code: a new message for the same bulletin reuses its PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras. All messages without a bulletin share code
        // 0.
        int notificationBuildId = (bulletinId != null ? bulletinId.intValue() : 0);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(application, notificationBuildId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This channel ID must match the one created below for API 26 and up.
        Notification notification = new NotificationCompat.Builder(application, "com.shieldConnectProtectCHP")
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setContentTitle(application.getString(R.string.app_name))
                .setContentIntent(intent)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(when)
                .build();

        // Creating a channel with an ID that already exists makes no new channel, so repeating
        // this for each notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "com.shieldConnectProtectCHP";
            String channelName = application.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // The bulletin id as notification ID means a second message for the same bulletin replaces
        // the first. For example, two messages with no bulletin both use ID 0, so only the latest
        // stays shown.
        notificationManager.notify(
                (bulletinId == null ? 0 : bulletinId.intValue()),
                notification);
    }
}
