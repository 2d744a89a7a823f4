/*
 * Shows the terms screen and routes users who already accepted them. Opened with a "manual" extra,
 * it is a read-only view with a back arrow and no accept or decline buttons. Otherwise, a stored
 * acceptance sends the user on at once: to HomeActivity with the saved language applied if a
 * number is stored, or to LanguageActivity if not. Accepting stores the flag and opens
 * LanguageActivity; declining closes the screen.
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
import android.widget.Button;
import android.widget.ImageView;

import gov.pp.fio.R;

import java.util.Locale;

public class TermsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        Button accept = findViewById(R.id.accept_terms_button);
        Button decline = findViewById(R.id.decline_terms_button);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TermsActivity.this);

        // The manual view skips the acceptance check, so it never redirects, even after the terms
        // were accepted.
        if (getIntent().hasExtra("manual")){
            ImageView backPassport = findViewById(R.id.backPassport);
            backPassport.setVisibility(View.VISIBLE);
            backPassport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            accept.setVisibility(View.GONE);
            decline.setVisibility(View.GONE);
        }else{
            boolean terms = preferences.getBoolean("terms",false);
            if(terms){
                // Both redirects below finish this activity, so pressing back on the next screen
                // does not return here.
                String mobileNumber = preferences.getString("0000000000","");
                if(!mobileNumber.equals("")){
                    String lang = preferences.getString("language", "");
                    SharedPreferences.Editor editor = preferences.edit();
                    // The saved language code becomes the default locale and is pushed into the
                    // base context's resources before HomeActivity starts, so that screen loads
                    // its strings in that language.
                    Locale locale = new Locale(lang);
                    editor.putString("language", lang).apply();
                    Locale.setDefault(locale);
                    Configuration configuration = new Configuration();
                    configuration.locale = locale;
                    getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
                    startActivity(new Intent(TermsActivity.this, HomeActivity.class));
                    finish();
                }else{
                    startActivity(new Intent(TermsActivity.this, LanguageActivity.class));
                    finish();
                }
            }
        }

        // Listeners are attached in every case; in the manual view the buttons are hidden, so they
        // cannot fire.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("terms", true).apply();
                openActivity();
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    /**
     * Finishes after starting LanguageActivity, which takes the terms screen off the back stack.
     */
    void openActivity(){
        Intent intent = new Intent(TermsActivity.this, LanguageActivity.class);
        startActivity(intent);
        finish();
    }
}
