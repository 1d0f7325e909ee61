/*
 * Checks that starting the app sets its singleton and its remote feature flags, and that the flags
 * fetch server values only once the app comes to the foreground. The
 * firebase.remoteconfig.qr_enabled system property supplies the value a fetch brings, and it is
 * cleared after each test.
 */
package au.com.selrenor.android.merchant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.selrenor.android.merchant.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void clearRemoteValue() {
        // Cleared so that a later test in the same JVM sees the default again.
        System.clearProperty("firebase.remoteconfig.qr_enabled");
    }

    @Test
    public void startInjectsFeatureFlagsThatFetchWhenTheAppComesToTheForeground() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getAppInstance());
        assertNotNull(app.remoteFeatureFlags);

        // The defaults answer until the process lifecycle reaches STARTED and the flags fetch.
        System.setProperty("firebase.remoteconfig.qr_enabled", "false");
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Still the default true even though the property already says false, because nothing has
        // fetched yet.
        assertTrue(config.getBoolean("qr_enabled"));
        Host.startProviders();
        // Starting the providers and setting up an activity brings the process lifecycle to
        // STARTED, which triggers the fetch that turns the flag false.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(config.getBoolean("qr_enabled"));
    }
}
