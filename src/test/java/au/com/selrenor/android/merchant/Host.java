package au.com.selrenor.android.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    /**
     * A request to the backend from another side (another device, the point of sale, the customer),
     * on the AU market; form and cookie may be null.
     */
    public static JSONObject call(MerchantBackend backend, String method, String path, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "au/" + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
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
