/*
 * Takes a web address typed by the user, fetches the page's metadata through ServerRequests, and
 * shows its description and keywords. The user can then open ReportActivity with them. Next
 * refuses an empty field or a missing network; otherwise it shows a non-cancelable progress dialog
 * and starts the request, with this activity as the listener. The answer arrives in
 * responseListener, which dismisses the dialog. It then either shows an error bar for one of four
 * status strings or displays the returned UrlMetaResponse. The report button forwards the
 * displayed text and the typed address as the "web" and "url" extras.
 */
package gov.pp.fio.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.pp.fio.R;
import gov.pp.fio.response_models.UrlMetaResponse;
import gov.pp.fio.server_utils.ResponseListener;
import gov.pp.fio.server_utils.ServerRequests;
import gov.pp.fio.utils.NetworkUtil;

import org.aviran.cookiebar2.CookieBar;

public class WebUploadActivity extends AppCompatActivity implements ResponseListener {

    EditText inputUrl;
    Button report, next;
    ImageView backPassport;
    TextView descText;
    /**
     * Created on each request and null until the first one, which is why responseListener checks
     * it before dismissing.
     */
    ProgressDialog dialog;
    LinearLayout descView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_upload);

        descView = findViewById(R.id.descriptionView);
        backPassport = findViewById(R.id.backPassport);
        inputUrl = findViewById(R.id.textUrl);
        descText = findViewById(R.id.descText);

        backPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        report = findViewById(R.id.reportButton);
        next = findViewById(R.id.nextButton);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty field is refused; text made only of spaces still goes to
                // the request.
                if (inputUrl.getText().toString().equals("")) {
                    CookieBar.build(WebUploadActivity.this)
                            .setIcon(R.mipmap.ic_launcher)
                            .setIconAnimation(R.animator.icon_spin)
                            .setBackgroundColor(R.color.colorPrimary)
                            .setMessage(getString(R.string.please_enter))
                            .setDuration(3000) // 3s
                            .show();

                } else {
                    if (NetworkUtil.isNetworkAvailable(WebUploadActivity.this)) {
                        dialog = new ProgressDialog(WebUploadActivity.this);
                        // Not cancelable, so the user cannot start another request until
                        // responseListener dismisses it.
                        dialog.setCancelable(false);
                        dialog.setMessage(getString(R.string.please_wait));
                        dialog.show();
                        // The address is sent exactly as typed; the result comes back later
                        // through responseListener.
                        ServerRequests.getUrlMeta(WebUploadActivity.this, inputUrl.getText().toString(), WebUploadActivity.this);
                    } else {
                        CookieBar.build(WebUploadActivity.this)
                                .setTitle(getString(R.string.failed))
                                .setIcon(R.mipmap.ic_launcher)
                                .setBackgroundColor(R.color.colorPrimary)
                                .setIconAnimation(R.animator.icon_spin)
                                .setMessage(getString(R.string.check_internet))
                                .setDuration(3000) // 3s
                                .show();
                    }
                }
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WebUploadActivity.this, ReportActivity.class);
                // Reads the views' current text at tap time, so "web" carries whatever descText
                // holds then, including every description appended so far.
                intent.putExtra("web", descText.getText().toString());
                intent.putExtra("url", inputUrl.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void responseListener(String tag, final Object result) {

        if (dialog != null)
            dialog.dismiss();

        // Next is hidden once the page is described; after an error it stays, so the user can try again.
        descText.setVisibility(View.GONE);
        descView.setVisibility(View.VISIBLE);
        // A UrlMetaResponse fails all four string comparisons and so reaches the final branch.
        if (result.equals("ERROR")) {
            CookieBar.build(this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.server_request_failed))
                    .setDuration(3000)
                    .show();
        } else if (result.equals("wrong")) {
            CookieBar.build(this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.wrong))
                    .setDuration(3000) // 3s
                    .show();
        } else if (result.equals("failed")) {
            // "failed" shows the same R.string.wrong message as "wrong".
            CookieBar.build(this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.wrong))
                    .setDuration(3000) // 3s
                    .show();
        } else if (result.equals("empty")) {
            // "empty" gets its own message, R.string.failed_retrieve.
            CookieBar.build(this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setMessage(getString(R.string.failed_retrieve))
                    .setDuration(3000) // 3s
                    .show();
        } else {
            // Any result that is neither one of the four strings nor a UrlMetaResponse throws
            // ClassCastException here.
            UrlMetaResponse response = (UrlMetaResponse) result;
            next.setVisibility(View.GONE);
            // The keyboard is hidden so the description below the field is not covered.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputUrl.getWindowToken(), 0);
            descText.setVisibility(View.VISIBLE);
            // append adds to existing text instead of replacing it, with description and keywords
            // on separate lines, e.g. "World news\nnews, world".
            descText.append(response.getDescription() + "\n" + response.getKeywords());
        }


    }

}
