/*
 * Robolectric tests for the assist screen. Each test starts from a registered device, clicks a
 * button and checks which screen opens through Screens.assertOpened, whose returned intent builds
 * the next activity. The call test also waits for the backend's stored record of the callback
 * request and checks its fields.
 */
package gov.pp.fio;

import android.content.Intent;
import android.widget.EditText;

import gov.pp.fio.activities.AssistActivity;
import gov.pp.fio.activities.DirectCallActivity;
import gov.pp.fio.activities.HomeActivity;
import gov.pp.fio.activities.VideoUploadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static gov.pp.fio.Screens.assertOpened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssistTest {

    @Before
    public void registered() {
        Device.registered();
    }

    @Test
    public void requestingACallSendsTheStatement() {
        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class).setup().get();
        assist.findViewById(R.id.request_call).performClick();
        // The intent the assist screen started is replayed to build DirectCallActivity, as a real
        // launch would.
        DirectCallActivity call = Robolectric.buildActivity(DirectCallActivity.class, assertOpened(assist, DirectCallActivity.class)).setup().get();

        // A fresh random statement lets Backend.received pick this test's record out of any others
        // stored under "callback".
        String statement = Device.description();
        ((EditText) call.findViewById(R.id.confirm_direct_call_text)).setText(statement);
        call.findViewById(R.id.confirm_direct_call).performClick();

        Backend received = Backend.received("callback", "description", statement);
        assertEquals(Device.PHONE, received.fields.getProperty("phone_number"));
        assertEquals(Device.PHONE, received.fields.getProperty("callback_phone_number"));
        // The app version the request must carry.
        assertEquals("1.2", received.fields.getProperty("app_version_text"));
        assertOpened(call, HomeActivity.class);
    }

    @Test
    public void signLanguageOpensAVideoReportAndCancelReturnsHome() {
        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class).setup().get();
        assist.findViewById(R.id.sign_lang).performClick();
        assertTrue(assertOpened(assist, VideoUploadActivity.class).hasExtra("sign_lang"));

        assist.findViewById(R.id.cancel).performClick();
        Intent home = assertOpened(assist, HomeActivity.class);
        // Masking keeps just the CLEAR_TOP bit, so other flags on the intent don't fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Cancel both opens home and finishes the assist screen.
        assertTrue(assist.isFinishing());
    }
}
