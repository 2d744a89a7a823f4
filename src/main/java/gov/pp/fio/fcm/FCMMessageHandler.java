/*
 * Receives Firebase Cloud Messaging messages and turns the title and body of each notification
 * payload into a system notification that opens the splash screen when tapped. onMessageReceived
 * pulls the two strings and passes them to createNotification, which picks a path by API level. On
 * Android 8.0 and later it registers a high-importance channel and posts through it; otherwise it
 * builds a channel-less notification with the default notification sound. Both paths share the
 * static MESSAGE_NOTIFICATION_ID counter, so each message gets its own notification id.
 */
package gov.pp.fio.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gov.pp.fio.R;
import gov.pp.fio.activities.SplashScreenActivity;

public class FCMMessageHandler extends FirebaseMessagingService {
    /**
     * Incremented before each post, so the first notification uses 435346 and the next 435347;
     * being static, it outlives service instances but starts again from 435345 in a new process.
     */
    public static int MESSAGE_NOTIFICATION_ID = 435345;


    public FCMMessageHandler() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // A data-only message has no notification payload, so getNotification returns null and
            // the resulting exception lands in the catch below, posting nothing.
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            Log.d("notification",message);
            createNotification(remoteMessage, title, message);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void createNotification(final RemoteMessage msg, final String title, final String message) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The app name doubles as the channel id, so every notification shares one channel.
            final String channelId = getString(R.string.app_name);//same channel
            int importance = NotificationManager.IMPORTANCE_HIGH;

            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(channelId, "Product", importance);

            notificationChannel.setDescription("Notifications regarding our products");

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Registering a channel id that already exists does not add a second channel, so this
            // can run on every message.
            notificationManager.createNotificationChannel(notificationChannel);

            Intent notificationIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);

            // The fixed request code 123 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
            // every notification, updating its extras rather than creating a new one.
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 123, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The channel id passed here is replaced by setChannelId below.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "id_product");
            // The vibration pattern reads as wait 1000 ms, vibrate 1000 ms, pause 1000 ms, vibrate
            // 1000 ms, pause 1000 ms; setAutoCancel(false) keeps the notification after it is
            // tapped.
            Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher_round).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setChannelId(channelId)
                    .setContentTitle(title).setAutoCancel(false)
                    .setContentIntent(intent).setNumber(1)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})

                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .build();
            notificationManager.notify(++MESSAGE_NOTIFICATION_ID, notification);

        } else {

            Context con = getBaseContext();
            // Without channels, sound is set per notification, and this resolves the device's
            // default notification tone.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notyBuilder = new NotificationCompat.Builder(con)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(title) //This is the title in the notification view.
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setTicker(getString(R.string.app_name)).setSound(alarmSound)

                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentText(
                            message);

            notyBuilder.setAutoCancel(false);
            Intent notificationIntent = new Intent(con, SplashScreenActivity.class);
            // With request code 0 and no flags, an existing matching PendingIntent is reused as it
            // is.
            PendingIntent pendingIntent = PendingIntent.getActivity(con, 0, notificationIntent, 0);
            notyBuilder.setContentIntent(pendingIntent);
            NotificationManager myNotificationManager = (NotificationManager) con.getSystemService(NOTIFICATION_SERVICE);
            myNotificationManager.notify(++MESSAGE_NOTIFICATION_ID,
                    notyBuilder.build());
        }


    }

}
