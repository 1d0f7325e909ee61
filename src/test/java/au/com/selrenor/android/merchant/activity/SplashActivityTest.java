/*
 * Launches the app's launcher activity under Robolectric and checks where the splash sends the
 * user after one second: to the login screen when AccountStore holds no user, and to the bill
 * screen when it holds one. launch asserts that the launcher intent resolves to SplashActivity,
 * runs the activity through setup and advances the main looper by the given time.
 */
package au.com.selrenor.android.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;


import java.time.Duration;

import account.AccountStore;
import au.com.selrenor.android.merchant.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity as the home screen would, and lets the given time pass. */
    private SplashActivity launch(long millis) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return controller.get();
    }

    @Test
    public void playsTheLogosThenOpensLoginAfterOneSecondWhenNoUserIsStored() throws Exception {
        // Keeps animation frames from moving the clock on by themselves.
        ShadowChoreographer.setPaused(true);
        // 980 ms is 20 ms short of the one-second delay.
        SplashActivity splash = launch(980);
        // The fade-in has begun: the left logo stands at its first keyframe, transparent.
        assertEquals(0f, splash.findViewById(R.id.logo_left).getAlpha(), 0.01f);
        // Nothing has been started yet at 980 ms.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 40 ms more brings the clock to 1020 ms, past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself as it hands over.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensTheBillScreenWhenAUserIsStored() throws Exception {
        // saveUser must report success, or the test would run down the no-user path.
        assertTrue(AccountStore.getInstance().saveUser(new JSONObject()
                .put("token", "t-1").put("email", "owner@shop.example")
                .put("merchantName", "Corner Cafe").put("branchName", "Main St")));
        // Exactly one second is enough for the switch to the bill screen.
        SplashActivity splash = launch(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BillActivity.class.getName(), next.getComponent().getClassName());
    }
}
