/*
 * Reacts to Firebase instance-ID token refreshes by starting RegistrationIntentService, which
 * fetches and stores the new token off the main thread.
 */
package gov.pp.fio.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this,RegistrationIntentService.class);
        startService(intent);
    }
}
