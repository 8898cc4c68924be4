/*
 * Turns each incoming Firebase data message into a system notification. The message data is
 * wrapped in a PushNotificationPayload, which supplies the title, body, id, action and URL. A tap
 * opens the URL in a viewer when the action is view_in_browser and a URL is present; otherwise it
 * opens SplashScreen carrying the payload. The notification id is taken from the payload id, and
 * on Android 8 and later the channel is created before posting.
 */
package com.utilities.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorbedex.dorbedex.SplashScreen;

import io.id123.responderid.R;

import java.util.Random;

import app.common.AppUtils;

import payload.PushNotificationPayload;

/**
 * Custom FCM Listener Service to listen Downstream Push notifications from google.
 *
 */

public class PushListenerService extends FirebaseMessagingService {


    /**
     * Shared source of PendingIntent request codes, so notifications rarely share one.
     */
    private static final Random random = new Random();
    /**
     * Set in onMessageReceived before createChannel runs; createChannel skips its work while this
     * is null.
     */
    private NotificationManager notificationManager;

    /**
     * Create {@link NotificationChannel} for API >= 26.
     */
    private void createChannel() {
        // The id must match the one passed to the NotificationCompat.Builder below; re-creating an
        // existing channel keeps the settings the user changed.
        NotificationChannel notificationChannel = new NotificationChannel("admin_channel", "exampleapp", NotificationManager.IMPORTANCE_DEFAULT);

        // Configure the notification channel.
        notificationChannel.setDescription("exampleapp");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);

        if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent notificationIntent = new Intent(this, SplashScreen.class);
        Bundle bundle = new Bundle();
        PushNotificationPayload pushNotificationPayload = new PushNotificationPayload(remoteMessage.getData());
        // The payload sits inside a Bundle stored under the same key, so the receiving screen must
        // read the Bundle extra first and then the parcelable.
        bundle.putParcelable("PUSH_NOTIFICATION_PAYLOAD", pushNotificationPayload);
        notificationIntent.putExtra("PUSH_NOTIFICATION_PAYLOAD", bundle);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        // The action match ignores case; an empty or null URL sends the tap to SplashScreen even
        // for view_in_browser.
        if (!AppUtils.isEmptyOrNull(pushNotificationPayload.getUrl()) && pushNotificationPayload.getAction().equalsIgnoreCase("view_in_browser")) {
            // A random request code keeps this PendingIntent apart from earlier ones, so
            // FLAG_UPDATE_CURRENT does not rewrite another notification's intent.
            int requestID = random.nextInt();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushNotificationPayload.getUrl()));
            // FLAG_IMMUTABLE exists only from API 23, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else {
            int requestID = random.nextInt();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        try {
            String notificationIdString = pushNotificationPayload.getId();
            // The first four digits of the id become the notification id
            String strFrist4Only = notificationIdString.replaceAll("[^\\d]", "").substring(0, 4);
            int notificationID = Integer.parseInt(strFrist4Only);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "admin_channel")
                    .setSmallIcon(R.drawable.ic_white_logo)
                    .setColor(Color.parseColor("#BB0000"))
                    .setContentTitle(pushNotificationPayload.getTitle())
                    .setContentText(pushNotificationPayload.getBody())
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(notificationID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
