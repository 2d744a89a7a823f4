/*
 * Compares the typed code with the "otp" extra and, on a match with a network, registers the
 * "number" extra with the backend through ServerRequests behind a blocking progress dialog. The
 * answer comes back through responseListener, which this activity implements. A
 * RegisterPhoneResponse saves the number under "0000000000" and opens the home screen as a new
 * task; anything else shows a failure bar. The dialog field is shared between the click and the
 * callback.
 */
package gov.pp.fio.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import gov.pp.fio.R;
import gov.pp.fio.response_models.RegisterPhoneResponse;
import gov.pp.fio.server_utils.ResponseListener;
import gov.pp.fio.server_utils.ServerRequests;
import gov.pp.fio.utils.NetworkUtil;

import org.aviran.cookiebar2.CookieBar;

/**
 * Checks the code the user types against the one sent by SMS ("otp" extra). The right code
 * registers the phone ("number" extra); once the backend accepts it, the number is stored under
 * "0000000000" and the home screen opens.
 */
public class OTPActivity extends AppCompatActivity implements ResponseListener {

    EditText otpCode;
    ProgressDialog dialog;
    /**
     * Both come from the launching intent and stay fixed for the life of the screen.
     */
    String number, otp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        number = getIntent().getStringExtra("number");
        otp = getIntent().getStringExtra("otp");
        otpCode = findViewById(R.id.otpCode);

        findViewById(R.id.verifyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a code typed with spaces around it still matches.
                String code = otpCode.getText().toString().trim();
                if (code.equals("")) {
                    otpCode.setError(getString(R.string.otp_title));
                } else if (!code.equals(otp)) {
                    showMessage(getString(R.string.wrong_otp));
                } else if (NetworkUtil.isNetworkAvailable(OTPActivity.this)) {
                    dialog = new ProgressDialog(OTPActivity.this);
                    // Not cancelable, so the user can't tap verify again while a request is in
                    // flight.
                    dialog.setCancelable(false);
                    dialog.setMessage(getString(R.string.please_wait));
                    dialog.show();
                    ServerRequests.registerPhoneAPI(OTPActivity.this, number, OTPActivity.this);
                } else {
                    showMessage(getString(R.string.check_internet));
                }
            }
        });
    }

    @Override
    public void responseListener(String key, Object response) {
        // Null when no request was sent from this screen.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Success is decided by the response type alone; its status field is not read here.
        if (response instanceof RegisterPhoneResponse) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("0000000000", number).apply();
            Intent intent = new Intent(OTPActivity.this, HomeActivity.class);
            // Clearing the task drops the language, phone and code screens, so Back from home
            // leaves the app.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // The string "ERROR" maps to server_request_failed; any other answer that is not a
            // RegisterPhoneResponse maps to wrong.
            showMessage(getString(response.equals("ERROR") ? R.string.server_request_failed : R.string.wrong));
        }
    }

    private void showMessage(String message) {
        // Every failure on this screen uses the same bar, titled failed and shown for 3000 ms.
        CookieBar.build(OTPActivity.this)
                .setTitle(getString(R.string.failed))
                .setIcon(R.mipmap.ic_launcher)
                .setBackgroundColor(R.color.colorPrimary)
                .setIconAnimation(R.animator.icon_spin)
                .setMessage(message)
                .setDuration(3000)
                .show();
    }
}
