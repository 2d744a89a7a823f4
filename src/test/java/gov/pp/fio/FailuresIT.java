/*
 * Points the app at an HTTP server that this test runs on the backend's host and port. The server
 * answers each request with the status and body the test chose and counts the requests. The counts
 * show which failures are retried: with no network nothing is sent, and a well-formed answer, even
 * a failed status or an HTTP 500, is sent once. An answer that can't be parsed is sent again until
 * the retries run out. Once the server stops, connections fail and the screens report that the
 * server request failed.
 */
package gov.pp.fio;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import gov.pp.fio.activities.DirectCallActivity;
import gov.pp.fio.activities.OTPActivity;
import gov.pp.fio.activities.PhoneNumberActivity;
import gov.pp.fio.activities.ReportActivity;
import gov.pp.fio.activities.WebUploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static gov.pp.fio.Screens.assertShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Run with the backend (fio.base.url) and the SMS gateway (fio.otp.url) pointed at a faulty one
 * that this test runs on loopback: it answers every request with the status and body the test
 * sets, and counts the requests.
 */
@RunWith(RobolectricTestRunner.class)
public class FailuresIT {

    private HttpServer faulty;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile, because the server's handler thread reads what the test thread sets.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void faultyBackend() throws Exception {
        Device.registered();
        URI backend = URI.create(System.getProperty("fio.base.url"));
        faulty = HttpServer.create(new InetSocketAddress(backend.getHost(), backend.getPort()), 0);
        faulty.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request body is read in full before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        faulty.start();
    }

    @After
    public void stop() {
        faulty.stop(0);
    }

    /**
     * Opens the report screen for a link directly, skipping WebUploadActivity, and clicks report
     * at once.
     */
    private ReportActivity reportALink() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("web", "").putExtra("url", "http://example.org/");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        report.findViewById(R.id.reportIncident).performClick();
        return report;
    }

    private DirectCallActivity callDirectly() {
        DirectCallActivity call = Robolectric.buildActivity(DirectCallActivity.class).setup().get();
        call.findViewById(R.id.confirm_direct_call).performClick();
        return call;
    }

    @Test
    public void withoutANetworkEachScreenSaysToCheckTheInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtil.isNetworkAvailable returns false on every screen
        // below.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Screens.preferences().edit().remove("0000000000").apply();
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText("501234567");
        phone.findViewById(R.id.nextButton).performClick();
        assertShows(phone, phone.getString(R.string.check_internet));
        WebUploadActivity web = Robolectric.buildActivity(WebUploadActivity.class).setup().get();
        ((EditText) web.findViewById(R.id.textUrl)).setText("http://example.org/");
        web.findViewById(R.id.nextButton).performClick();
        assertShows(web, web.getString(R.string.check_internet));
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, new Intent(phone, OTPActivity.class)
                .putExtra("number", "+1501234567").putExtra("otp", "1234")).setup().get();
        ((EditText) otp.findViewById(R.id.otpCode)).setText("1234");
        otp.findViewById(R.id.verifyButton).performClick();
        assertShows(otp, otp.getString(R.string.check_internet));

        // Restores the stored phone that was removed above before the report screen is used.
        Device.registered();
        ReportActivity report = reportALink();
        assertShows(report, report.getString(R.string.check_internet));
        // Zero requests: every screen stopped at its network check.
        assertEquals(0, requests.get());
    }

    @Test
    public void aFailedStatusOrABadAnswerSaysSomethingWentWrong() {
        status = 200;
        body = "{\"status\":\"failed\"}";
        ReportActivity failed = reportALink();
        assertShows(failed, failed.getString(R.string.wrong));
        DirectCallActivity call = callDirectly();
        assertShows(call, call.getString(R.string.wrong));

        status = 500;
        body = "Internal Server Error";
        ReportActivity broken = reportALink();
        assertShows(broken, broken.getString(R.string.wrong));
        // Three sends, three requests: the failed status and the 500 reached the client as
        // responses, so nothing was retried.
        assertEquals(3, requests.get());
    }

    @Test
    public void aRequestThatFailsIsRetriedAsCountedThenReported() {
        status = 200;
        // A body that isn't JSON fails to parse, which counts as a failure and is retried.
        body = "<html>not the backend</html>";
        DirectCallActivity call = callDirectly();
        assertShows(call, call.getString(R.string.wrong));
        assertEquals("the request and its 3 retries", 4, requests.get());

        // With the server stopped, nothing answers, and each attempt fails until the retries are
        // used up.
        faulty.stop(0);
        ReportActivity unreachable = reportALink();
        assertShows(unreachable, unreachable.getString(R.string.server_request_failed));
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText("501234567");
        phone.findViewById(R.id.nextButton).performClick();
        assertShows(phone, phone.getString(R.string.server_request_failed)); // the SMS gateway too
    }
}
