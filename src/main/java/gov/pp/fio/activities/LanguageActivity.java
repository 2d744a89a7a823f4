/*
 * Stores the chosen language and switches the app's locale to it, then moves on to phone number
 * entry; both buttons go through setLanguage, with "en" or "ar".
 */
package gov.pp.fio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import gov.pp.fio.R;

import java.util.Locale;

/**
 * Lets the user choose English or Arabic: the choice is stored as "language" ("en"/"ar"), the
 * locale switches as TermsActivity switches it, then the phone number screen opens.
 */
public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        findViewById(R.id.english).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage("en");
            }
        });
        findViewById(R.id.arabic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage("ar");
            }
        });
    }

    /**
     * The preference is saved and the configuration updated before the next screen starts, so
     * PhoneNumberActivity loads its text in the new language.
     */
    void setLanguage(String lang) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LanguageActivity.this).edit();
        // apply writes to disk in the background, but the new value can be read at once.
        editor.putString("language", lang).apply();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        // Updating the base context's resources makes later getString calls return the chosen
        // language's strings.
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        startActivity(new Intent(LanguageActivity.this, PhoneNumberActivity.class));
        // finish removes this screen, so Back from phone entry doesn't return here.
        finish();
    }
}
