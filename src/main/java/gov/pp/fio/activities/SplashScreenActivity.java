package gov.pp.fio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import gov.pp.fio.R;
import gov.pp.fio.fcm.RegistrationIntentService;

/**
 * The launcher screen: starts the device token registration, shows the logo for a moment, then
 * hands on to TermsActivity, which skips ahead when the terms were accepted before.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final int SPLASH_TIME = 2000;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startService(new Intent(this, RegistrationIntentService.class));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreenActivity.this, TermsActivity.class));
                finish();
            }
        }, SPLASH_TIME);
    }
}
