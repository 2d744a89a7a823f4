/*
 * Offers three ways forward from an assistance screen: a direct call request, a sign-language
 * video upload, or cancelling back to the home screen. Each button starts another activity, and
 * cancel also finishes this one. No state is kept beyond the view references bound in onCreate.
 */
package gov.pp.fio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import gov.pp.fio.R;

public class AssistActivity extends AppCompatActivity {

    ImageView backPassport;
    Button request_call, sign_lang, cancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assist);
        backPassport = findViewById(R.id.backPassport);
        backPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        request_call = findViewById(R.id.request_call);
        sign_lang = findViewById(R.id.sign_lang);
        cancel = findViewById(R.id.cancel);

        request_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(AssistActivity.this,DirectCallActivity.class);
                startActivity(callIntent);
            }
        });

        sign_lang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(AssistActivity.this,VideoUploadActivity.class);
                // The flag travels as the string "true" rather than as a boolean extra, so the
                // receiving screen has to fetch it as a string to see it.
                callIntent.putExtra("sign_lang","true");
                startActivity(callIntent);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(AssistActivity.this, HomeActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing HomeActivity in the task and removes
                // the screens above it. finish() also drops this screen, so pressing back does not
                // return here.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
            }
        });
    }
}
