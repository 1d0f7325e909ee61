package au.com.selrenor.android.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.MerchantBackend;

/**
 * What the device and the network would do for the app under Robolectric: start the manifest's
 * androidx.startup provider, run the stand-in backend, and let answers come back.
 */
public final class Host {

    private Host() {
    }

    /** Robolectric installs no manifest providers: starts androidx.startup's as the system would. */
    public static void startProviders() {
        // A device names the app's default process after the package, where Robolectric leaves
        // null; WorkManager schedules work only in the default process.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
    }

    /** Starts the stand-in backend on a free port and points the app's base URL at it. */
    public static MerchantBackend startBackend() {
        MerchantBackend backend = MerchantBackend.start(0);
        System.setProperty("merchant.baseUrl", backend.baseUrl());
        return backend;
    }

    /** Runs the main looper until the condition holds (requests answer on other threads), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
