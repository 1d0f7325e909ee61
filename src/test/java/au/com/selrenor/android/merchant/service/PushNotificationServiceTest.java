/*
 * Feeds FCM data messages to the app under Robolectric through Firebase's manifest receiver and
 * checks what the app's messaging service does with them. Bill and cancel pushes post
 * notifications and PushEvents on the Otto bus. A report push and a new token enqueue
 * JobIntentServices, and an update push notifies only when its minimum is above the app's version.
 * push() is the common path: it broadcasts, waits for the recorded service start, runs the service
 * and waits until the service stops itself.
 */
package au.com.selrenor.android.merchant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import app.core.MainThreadBus;
import au.com.selrenor.android.merchant.Host;
import au.com.selrenor.android.merchant.activity.BillActivity;
import backend.MerchantBackend;
import event.PushEvent;
import state.DeviceStatus;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Types of the PushEvents received, in order, filled by onPush once setUp registers this
     * instance.
     */
    private final List<Integer> pushEvents = new ArrayList<>();
    private MerchantBackend backend;

    @Subscribe
    public void onPush(PushEvent event) {
        pushEvents.add(event.type);
    }

    @Before
    public void setUp() {
        backend = Host.startBackend();
        MainThreadBus.instance.register(this);
        // The singleton's timer may come from an earlier test's clock.
        DeviceStatus.getInstance().resetTimer();
    }

    @After
    public void tearDown() {
        MainThreadBus.instance.unregister(this);
        backend.stop();
        // FirebaseApp instances live for the whole process and the first test's provider
        // initialises the default one, so deleting them lets a later test initialise it again.
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) {
            firebase.delete();
        }
    }

    /**
     * A high-priority FCM data message, as Play services hands it to the manifest's Firebase receiver;
     * returns when the app's messaging service has handled it.
     */
    private void push(String... data) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // data alternates keys and values, so it must have an even length, or data[i + 1] runs
        // past the end.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        app.sendBroadcast(message);
        // Firebase starts the app's messaging service with it (and Play services' own, missing here).
        Host.waitFor(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(this::isMessaging));
        Intent started = shadowOf(app).getAllStartedServices().stream().filter(this::isMessaging).findFirst().get();
        // Clearing the recorded starts keeps the next push() from matching this intent instead of
        // its own.
        shadowOf(app).clearStartedServices();
        // Robolectric only records the start, so the service is built from that intent and started
        // here; it is done once it calls stopSelf.
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class, started).create().startCommand(0, 1).get();
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private boolean isMessaging(Intent intent) {
        return intent.getComponent().getClassName().equals(PushNotificationService.class.getName());
    }

    @Test
    public void billAndCancelNotifyAReportPostsThePushStatusAndANewTokenAsksFirebase() throws Exception {
        String email = Staff.signIn(backend);
        // Creating FirebaseInitProvider initialises the default FirebaseApp, as on app start,
        // before any push arrives.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");

        push("type", "bill", "id", "7", "result", "1", "nonce", "n-1", "user", "ref-9", "tab", "T4");
        Host.waitFor(() -> notifications.getActiveNotifications().length == 1);
        // The notification is posted under the push's id field, 7.
        Notification shown = shadowOf(notifications).getNotification(7);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BillActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("n-1", opens.getStringExtra("nonce"));
        // The push's user field reaches the activity as referralCode, and its nonce arrives
        // unchanged.
        assertEquals("ref-9", opens.getStringExtra("referralCode"));
        push("type", "cancel", "id", "7", "result", "4", "nonce", "", "user", "ref-9", "tab", "T4");
        Host.waitFor(() -> pushEvents.size() == 2);
        // One PushEvent for each of the bill and cancel pushes, in the order they were sent.
        assertEquals(List.of(1, 2), pushEvents);

        push("type", "report");
        // Firebase hands a new token to the service the same way.
        Robolectric.buildService(PushNotificationService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
        // ServiceScheduler enqueues both JobIntentServices (jobs 2 and 3) after a real 10 s timer.
        Thread.sleep(10_000);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        Host.waitFor(() -> jobs.getPendingJob(2) != null && jobs.getPendingJob(3) != null);
        // Robolectric's JobScheduler only holds the pending jobs, so the report work is run
        // directly once both are enqueued.
        Robolectric.buildService(ReportConnectionService.class).create().get().onHandleWork(new Intent());
        Host.waitFor(() -> backend.pushStatus(email) != null);
        JSONObject status = backend.pushStatus(email);
        assertEquals("90", status.getString("battery"));
        assertEquals("True", status.getString("charging"));
        // The duration is only required to be a non-negative number, since its value depends on
        // timing.
        assertTrue(Long.parseLong(status.getString("duration")) >= 0);
        // Asks Firebase, started from the app's own settings, for the token. Only Firebase's servers
        // issue one (see the README): here the request fails, and the service posts nothing.
        Robolectric.buildService(RegisterInstanceIDService.class).create().get().onHandleWork(new Intent());
        // The test passes once the service logs under its tag after the failed token request.
        Host.waitFor(() -> !ShadowLog.getLogsForTag("InstanceIDService").isEmpty());
    }

    @Test
    public void anUpdatePushAboveTheVersionCodeNotifiesWithTheStorePage() throws Exception {
        // 26 must not notify and 27 must, so this relies on the app's version code being 26.
        push("type", "update", "minimum", "26");
        // Idling the main looper runs pending work first, so a notification about to be posted
        // would already count against the zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
        push("type", "update", "minimum", "27");
        Host.waitFor(() -> notifications.getActiveNotifications().length > 0);
        Notification shown = shadowOf(notifications).getNotification(19890618);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), opens.getDataString());
    }
}
