package app.core;

import android.Manifest;
import android.content.pm.PackageManager;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import org.json.JSONObject;

import account.AccountStore;
import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.R;

/**
 * Reports to Segment. The client is built by init, with the write key from the
 * analytics_write_key string. Segment queues events on the device and sends them later, so
 * reporting goes on while offline.
 */
public class AnalyticsManager {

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
        analytics = new Analytics.Builder(app, app.getString(R.string.analytics_write_key)).build();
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
