package app.core;

import android.Manifest;
import android.content.pm.PackageManager;

import com.segment.analytics.Analytics;
import com.segment.analytics.ConnectionFactory;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import account.AccountStore;
import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.R;

/**
 * Reports to Segment. The client is built by init, with the write key from the
 * analytics_write_key string. Segment queues events on the device and sends them later, so
 * reporting goes on while offline.
 */
public class AnalyticsManager {

    /**
     * Java system property naming the host Segment's requests go to instead of Segment's own
     * (e.g. "http://127.0.0.1:8080"); runs and tests point it at the stand-in backend so that
     * nothing leaves the machine.
     */
    public static final String HOST_PROPERTY = "merchant.analyticsHost";

    private static final AnalyticsManager instance = new AnalyticsManager();

    private Analytics analytics;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    /**
     * Builds the Segment client for the running app. A client built for an earlier App instance
     * is shut down first, since Segment allows one client per write key.
     */
    public synchronized void init() {
        if (analytics != null) {
            analytics.shutdown();
            analytics = null;
        }
        App app = App.getAppInstance();
        // Segment refuses to start without the INTERNET permission. The manifest declares it, so
        // a device always has it; where it is not granted (Robolectric grants none by itself) no
        // client is built and nothing is reported.
        if (app.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        analytics = new Analytics.Builder(app, app.getString(R.string.analytics_write_key))
                .connectionFactory(new ConnectionFactory() {
                    @Override
                    protected HttpURLConnection openConnection(String url) throws IOException {
                        String host = System.getProperty(HOST_PROPERTY);
                        if (host == null) {
                            return super.openConnection(url);
                        }
                        // Keeps Segment's path (settings or upload) on the configured host.
                        return super.openConnection(host + new URL(url).getFile());
                    }
                })
                .build();
    }

    /**
     * Starts a session for the user who just logged in: identifies them by email, then records
     * the start of the session.
     */
    public synchronized void trackSession() {
        if (analytics == null) {
            return;
        }
        JSONObject user = AccountStore.getInstance().getCurrentUser();
        Traits traits = new Traits()
                .putEmail(user.optString("email"))
                .putFirstName(user.optString("firstName"))
                .putLastName(user.optString("lastName"));
        traits.putValue("merchantName", user.optString("merchantName"));
        traits.putValue("branchName", user.optString("branchName"));
        analytics.identify(user.optString("email"), traits, null);
        analytics.track(App.getAppInstance().getString(R.string.seg_event_session_started));
    }

    /**
     * Records the named event, with its properties, for the identified user.
     */
    public synchronized void identify(String event, Properties properties) {
        if (analytics == null) {
            return;
        }
        analytics.track(event, properties);
    }
}
