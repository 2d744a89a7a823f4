/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging of this
 * era is not served). A message is delivered the way FCM delivers it, as an intent with the
 * action com.google.firebase.MESSAGING_EVENT started on the service; the service hands it to
 * onMessageReceived on a worker thread and stops once no message is left.
 */
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
