/*
 * Robolectric tests of reporting a web link and of the call-back question that follows a report.
 * The first test serves a page from a local HttpServer. It checks that the page's meta description
 * and keywords are shown and then folded into the uploaded description. reported() sends a link
 * report straight from ReportActivity and waits for the call-back dialog. The remaining tests
 * answer it yes or no.
 */
package gov.pp.fio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gov.pp.fio.activities.HomeActivity;
import gov.pp.fio.activities.ReportActivity;
import gov.pp.fio.activities.WebUploadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static gov.pp.fio.Screens.assertOpened;
import static gov.pp.fio.Screens.assertShows;
import static gov.pp.fio.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WebLinkAndCallbackTest {

    @Before
    public void registered() {
        Device.registered();
    }

    @Test
    public void aLinkIsDescribedFromItsPageAndReported() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/story", exchange -> {
            // Expected text: the description, a newline, then the keywords, giving "A fake
            // story\nfraud, news".
            byte[] page = ("<html><head><title>Story</title><meta name=\"description\" content=\"A fake story\">"
                    + "<meta name=\"keywords\" content=\"fraud, news\"></head><body></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        site.start();
        String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/story";
        try {
            WebUploadActivity web = Robolectric.buildActivity(WebUploadActivity.class).setup().get();
            // With no URL typed, Next must only prompt with please_enter.
            web.findViewById(R.id.nextButton).performClick();
            assertShows(web, web.getString(R.string.please_enter));

            ((EditText) web.findViewById(R.id.textUrl)).setText(url);
            web.findViewById(R.id.nextButton).performClick();
            TextView described = web.findViewById(R.id.descText);
            // The page is fetched off the main thread, so the test waits until the description
            // view becomes visible.
            waitUntil("the page's description", () -> described.getVisibility() == View.VISIBLE);
            assertEquals("A fake story\nfraud, news", described.getText().toString());

            web.findViewById(R.id.reportButton).performClick();
            ReportActivity report = Robolectric.buildActivity(ReportActivity.class, assertOpened(web, ReportActivity.class)).setup().get();
            String description = Device.description();
            EditText typed = report.findViewById(R.id.descriptionView);
            // Masking with TYPE_MASK_CLASS keeps only the input class, so flags such as multi-line
            // do not affect the check.
            assertEquals("plain text entry", InputType.TYPE_CLASS_TEXT, typed.getInputType() & InputType.TYPE_MASK_CLASS);
            typed.setText(description);
            report.findViewById(R.id.reportIncident).performClick();

            Backend received = Backend.received("web_url", "url", url);
            // The uploaded description joins the URL, the page's text and the typed description
            // with single spaces.
            assertEquals(url + " A fake story\nfraud, news " + description, received.fields.getProperty("description"));
            assertEquals("token-of-this-device", received.fields.getProperty("device_token"));
        } finally {
            // Runs even when an assertion fails, so the port is always released.
            site.stop(0);
        }
    }

    /** A web link report that reached the backend: the call-back question follows. */
    private ReportActivity reported(String link) {
        // An empty "web" extra plus "url" puts ReportActivity on the web-link path without
        // WebUploadActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("web", "").putExtra("url", link);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        report.findViewById(R.id.reportIncident).performClick();
        // ProgressDialog is itself an AlertDialog, so the second check keeps the upload's progress
        // dialog from passing for the question.
        waitUntil("the call-back question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return report;
    }

    @Test
    public void yesSendsTheCallBackNumberThenReturnsHome() {
        ReportActivity report = reported("http://example.org/yes");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The number dialog is recognised only as a dialog newer than the question.
        waitUntil("the call-back number dialog", () -> ShadowDialog.getLatestDialog() != question);
        AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 500000000 plus nanoTime modulo 99999999 gives a nine-digit number from 500000000 to
        // 599999998. It changes from run to run, so the match picks this run's request.
        String number = String.valueOf(500000000 + System.nanoTime() % 99999999);
        ((EditText) numberDialog.findViewById(R.id.phone)).setText(number);
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // "+1" is the calling code the picker chose for the default locale's country in this run.
        Backend received = Backend.received("callback", "callback_phone_number", "+1" + number);
        assertEquals(Device.PHONE, received.fields.getProperty("phone_number"));
        // The call-back request carries the token as fcm_token, where the uploads use
        // device_token.
        assertEquals("token-of-this-device", received.fields.getProperty("fcm_token"));
        assertOpened(report, HomeActivity.class);
    }

    @Test
    public void noThanksAndReturnsHome() {
        ReportActivity report = reported("http://example.org/no");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Declining still thanks the user, and the screen then goes home.
        assertShows(report, report.getString(R.string.thank_you_app));
        assertOpened(report, HomeActivity.class);
    }
}
