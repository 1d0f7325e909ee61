/*
 * Runs one full launch for a person to read. It starts the MerchantBackend, runs the startup
 * providers and opens SplashActivity from the launcher intent. It then opens whichever activity
 * the splash started and prints the visible text of both screens by walking each decor view depth
 * first. The backend is stopped in a finally block, so a failed launch does not leave it running.
 */
package au.com.selrenor.android.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import au.com.selrenor.android.merchant.activity.SplashActivity;
import backend.MerchantBackend;

/**
 * Starts the app from its launcher as its users do, against the stand-in backend, and prints what
 * each screen shows. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MerchantBackend backend = Host.startBackend();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Host.startProviders();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            print(splash);

            // One simulated second lets the splash do its start work and request its next
            // activity; the test reads that intent from the shadow, because Robolectric does not
            // launch it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The next screen is not fixed; its class is read from the intent, so whichever
            // activity the splash chose is built with that same intent and its extras.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(screen, next).setup().get();
            // Lets the screen's first requests reach the backend and come back.
            for (int i = 0; i < 20; i++) {
                // About two seconds of real time in 100 ms steps, idling the main looper each time
                // so that answers delivered from other threads are handled.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(opened);
        } finally {
            backend.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view is skipped together with all of its children, so hidden panels print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            // Buttons print in brackets to set them apart from plain text; TextViews with empty
            // text print nothing.
            System.out.println("   " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            // Children print in index order, after their parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
