/*
 * Starts the splash screen and checks that it starts token registration at once. After its delay
 * on the main looper, it must open the terms screen and finish.
 */
package gov.pp.fio;

import android.content.Intent;

import gov.pp.fio.activities.SplashScreenActivity;
import gov.pp.fio.activities.TermsActivity;
import gov.pp.fio.fcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsTokenRegistrationThenOpensTerms() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        // Registration must already have started during setup, before any time passes.
        Intent service = shadowOf(splash.get()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // The terms screen opens only once the main looper's clock moves; two seconds of simulated
        // time covers the splash delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
