/*
 * Asks the user to confirm a direct call request, then sends the typed statement and the app's
 * version name to the server through ServerRequests. It reacts to the reply in responseListener,
 * and a progress dialog blocks the screen from the send until the reply arrives. Replies marked as
 * failures show a banner and leave the user here to try again. Any other reply shows a thank-you
 * banner, freezes touch input, and after five seconds returns to the home screen.
 */
package gov.pp.fio.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import gov.pp.fio.R;
import gov.pp.fio.server_utils.ResponseListener;
import gov.pp.fio.server_utils.ServerRequests;

import org.aviran.cookiebar2.CookieBar;

public class DirectCallActivity extends AppCompatActivity implements ResponseListener {

    Button confirmDirectCall, cancelDirectCall;
    EditText confirmStatement;
    ProgressDialog dialog;
    String appVersion;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_call);

        confirmDirectCall = findViewById(R.id.confirm_direct_call);
        cancelDirectCall = findViewById(R.id.cancel_direct_call);
        confirmStatement = findViewById(R.id.confirm_direct_call_text);

        // Created once and reused for every confirm tap; responseListener dismisses it when a
        // reply comes in.
        dialog =  new ProgressDialog(this);

        // The version name is sent with each request; when the package lookup fails, a fixed
        // fallback string is used instead.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "1.2";
        }


        confirmDirectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //send request to server; the result arrives in responseListener
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.please_wait));
                dialog.show();
                // The statement is sent exactly as typed, which is an empty string when the field
                // is blank.
                ServerRequests.directCallAPI(DirectCallActivity.this, confirmStatement.getText().toString(), appVersion, DirectCallActivity.this);
            }
        });

        cancelDirectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(DirectCallActivity.this, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
            }
        });
    }


    /**
     * Dispatches on the reply object alone, and requestName is not consulted. The exact strings
     * "ERROR", "wrong" and "failed" each show a failure banner and return, leaving the screen
     * usable for another attempt; anything else counts as success.
     */
    @Override
    public void responseListener(String requestName, Object o) {
        if(dialog!=null){
            dialog.dismiss();
        }

        // "ERROR" gets its own server-request-failed message, while "wrong" and "failed" both show
        // the generic wrong message.
        if(o.equals("ERROR")){
            CookieBar.build(this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.server_request_failed))
                    .setDuration(3000) // 3 seconds
                    .show();
            return;
        }
        if(o.equals("wrong")){
            CookieBar.build(this)
            .setTitle(getString(R.string.failed))
            .setIcon(R.mipmap.ic_launcher)
            .setIconAnimation(R.animator.icon_spin)
            .setBackgroundColor(R.color.colorPrimary)
            .setMessage(getString(R.string.wrong))
            .setDuration(3000) // 3 seconds
            .show();
            return;
        }
        if(o.equals("failed")){
            CookieBar.build(this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.wrong))
                    .setDuration(3000) // 3 seconds
                    .show();
            return;
        }

        navigateHome();
    }

    /**
     * Shows the thank-you banner for 5000 ms and blocks touches on this window for the same span,
     * so no second request can be sent before the screen leaves.
     */
    void navigateHome(){

        CookieBar.build(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.upload_message))
                .setMessage(getString(R.string.thank_you_app))
                .setBackgroundColor(R.color.colorPrimary)
                .setIconAnimation(R.animator.icon_spin)
                .setDuration(5000)
                .show();

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Let the message show before returning to the home screen
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep matches the banner's 5000 ms duration; if it is interrupted, the
                    // stack trace is printed and navigation happens early.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent homeIntent = new Intent(DirectCallActivity.this, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP returns to the existing home screen in the task, and finish() removes
                // this screen together with its untouchable window.
                startActivity(homeIntent);
                finish();
            }
        }).start();
    }
}
