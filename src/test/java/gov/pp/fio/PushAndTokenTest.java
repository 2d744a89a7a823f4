/*
 * Checks two Firebase paths. A push message handled by FCMMessageHandler must post a notification
 * whose tap opens the splash screen. A token refresh must start RegistrationIntentService, which
 * stores the current token and marks it as sent. Robolectric controllers drive the services
 * directly, so every step runs on the test thread.
 */
package gov.pp.fio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import gov.pp.fio.activities.SplashScreenActivity;
import gov.pp.fio.fcm.FCMMessageHandler;
import gov.pp.fio.fcm.MyInstanceIDListenerService;
import gov.pp.fio.fcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import static gov.pp.fio.Screens.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndTokenTest {

    /**
     * Builds the intent Firebase would deliver, with the title and body as gcm.notification
     * extras. handleIntent then runs the handler's onHandleIntent synchronously.
     */
    private static void push(String body) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Report received")
                .putExtra("gcm.notification.body", body);
        Robolectric.buildIntentService(FCMMessageHandler.class, message).create().handleIntent();
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheSplash() {
        push("We are looking into it.");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Report received", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We are looking into it.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent; its shadow reports whether it starts an activity
        // and which intent it saved.
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(SplashScreenActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());

        push("An officer will call you.");
        // The second push must add a notification rather than replace the first, so the two pushes
        // must leave two.
        assertEquals("the first message stays", 2, shadowOf(manager).size());
    }

    @Test
    public void aNewTokenIsRegisteredAndStored() {
        // startCommand(0, 1) passes no flags and start id 1 after create.
        MyInstanceIDListenerService listener = Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1).get();
        Intent registration = shadowOf(listener).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        // Robolectric only records started services and does not run them, so the test runs the
        // registration service here.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // The stored token must equal whatever FirebaseInstanceId reports in the test environment.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), preferences().getString("FCMToken", ""));
        assertTrue(preferences().getBoolean("sentTokenToServer", false));
    }
}
