/*
 * Fetches the current Firebase instance-ID token on the IntentService worker thread and saves it
 * in default shared preferences under "FCMToken". It then sets the "sentTokenToServer" flag: true
 * after success, or false if any step throws.
 */
package gov.pp.fio.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "FIO";

    public RegistrationIntentService() {
        // The name given to IntentService labels its worker thread.
        super(TAG);

    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);


        try {

            String token = firebaseInstanceId.getToken();

            // apply() writes asynchronously, so saving does not block this thread.
            pref.edit().putString("FCMToken", token).apply();

            sendRegistrationToServer(token);

        } catch (Exception e) {
            pref.edit().putBoolean("sentTokenToServer", false).apply();

        }
    }

    private void sendRegistrationToServer(String token) {


        //saving in shared preferences
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The flag is set only when no exception occurred before this call.
        pref.putBoolean("sentTokenToServer", true).apply();
    }
}
