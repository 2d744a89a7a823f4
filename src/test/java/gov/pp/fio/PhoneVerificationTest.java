/*
 * Follows phone registration from start to finish. An empty number is rejected with an error, and
 * a fresh number opens the OTP screen. The code is read from the SMS the backend recorded. A wrong
 * code shows a message and registers nothing, while the right code registers the number with the
 * FCM token stored first and opens home.
 */
package gov.pp.fio;

import android.content.Intent;
import android.widget.EditText;

import gov.pp.fio.activities.HomeActivity;
import gov.pp.fio.activities.OTPActivity;
import gov.pp.fio.activities.PhoneNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static gov.pp.fio.Screens.assertOpened;
import static gov.pp.fio.Screens.assertShows;
import static gov.pp.fio.Screens.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    @Test
    public void theCodeSentBySmsRegistersThePhone() throws Exception {
        preferences().edit().putString("FCMToken", "token-of-this-device").apply();
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        EditText number = phone.findViewById(R.id.phoneNumber);

        phone.findViewById(R.id.nextButton).performClick();
        assertEquals(phone.getString(R.string.enter_mobile), number.getError());

        // Gives each run a new nine-digit number. The remainder keeps the sign of nanoTime, so the
        // sum stays between 400000002 and 599999998; a remainder of 1234567 yields 501234567, sent
        // as +1501234567.
        String local = String.valueOf(500000000 + System.nanoTime() % 99999999);
        number.setText(local);
        phone.findViewById(R.id.nextButton).performClick();
        Intent otpScreen = assertOpened(phone, OTPActivity.class);

        // The user reads the code in the SMS that went out through the gateway.
        Matcher sms = Pattern.compile("1" + local + "\t(\\d{4}) is your OTP").matcher(Backend.outbox());
        assertTrue("no SMS for " + local, sms.find());
        String code = sms.group(1);
        assertEquals("+1" + local, otpScreen.getStringExtra("number"));

        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, otpScreen).setup().get();
        EditText typed = otp.findViewById(R.id.otpCode);
        otp.findViewById(R.id.verifyButton).performClick();
        assertEquals(otp.getString(R.string.otp_title), typed.getError());
        // Chooses a code that cannot be the right one: if the SMS said 1111 the test types 2222,
        // otherwise it types 1111.
        typed.setText(code.equals("1111") ? "2222" : "1111");
        otp.findViewById(R.id.verifyButton).performClick();
        assertShows(otp, otp.getString(R.string.wrong_otp));
        // The wrong code must leave no register request for this number.
        assertNull(Backend.find("register_mobile", "phone_number", "+1" + local));

        typed.setText(code);
        otp.findViewById(R.id.verifyButton).performClick();
        Backend registered = Backend.received("register_mobile", "phone_number", "+1" + local);
        assertEquals("token-of-this-device", registered.fields.getProperty("device_token"));
        assertOpened(otp, HomeActivity.class);
        // The number is kept under the same key that later lets TermsActivity skip straight to
        // HomeActivity.
        assertEquals("+1" + local, preferences().getString("0000000000", ""));
    }
}
