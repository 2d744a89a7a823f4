/*
 * Shows contact details. When the saved language preference is "ar", it aligns the phone and email
 * text to the end edge. The back control closes the screen.
 */
package gov.pp.fio.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import gov.pp.fio.R;

public class ContactsActivity extends AppCompatActivity {

    TextView phoneNumber, email;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContactsActivity.this);
        String lang = preferences.getString("language", "");

        phoneNumber = findViewById(R.id.phoneNumber);
        email = findViewById(R.id.email);

        // The preference defaults to an empty string, so with no saved language the layout's own
        // gravity is kept. The comparison ignores case, so "AR" also matches.
        if(lang.equalsIgnoreCase("ar")) {
            phoneNumber.setGravity(Gravity.END);
            email.setGravity(Gravity.END);
        }
        findViewById(R.id.backPassport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
