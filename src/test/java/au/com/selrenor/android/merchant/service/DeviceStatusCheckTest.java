/*
 * Drives the app's device status checks under Robolectric against the merchant backend: the boot
 * broadcast, the foreground guard service, the version check, the alarm-driven check service, a
 * refused session and power changes. Tests that need an account sign in through Staff, trigger the
 * app and then check two things: the Otto bus events this instance records in events, and what the
 * backend stored. setUp registers with the bus after Host starts the backend and providers.
 * tearDown undoes that and resets the shared DeviceStatus instance so one test's state does not
 * reach the next.
 */
package au.com.selrenor.android.merchant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import account.AccountStore;
import app.core.MainThreadBus;
import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.Host;
import au.com.selrenor.android.merchant.R;
import backend.MerchantBackend;
import event.ChargingChangedEvent;
import event.NetworkChangedEvent;
import event.RequestFailedEvent;
import event.UpdateEvent;
import state.DeviceStatus;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusCheckTest {

    /**
     * The Robolectric application is cast to App because the tests call its checkVersion and
     * startSyncService directly.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * One entry per bus event in arrival order; assertions compare whole lists, so an unexpected
     * extra event fails a test.
     */
    private final List<String> events = new ArrayList<>();
    private MerchantBackend backend;

    /**
     * Otto finds these through the Subscribe annotation once setUp registers this instance, and
     * each one turns its event into a short string.
     */
    @Subscribe public void on(UpdateEvent event) { events.add("update " + event.updateRequired); }
    @Subscribe public void on(NetworkChangedEvent event) { events.add("network"); }
    @Subscribe public void on(RequestFailedEvent event) { events.add("failed"); }
    @Subscribe public void on(ChargingChangedEvent event) { events.add("charging " + event.charging); }

    @Before
    public void setUp() {
        backend = Host.startBackend();
        Host.startProviders();
        MainThreadBus.instance.register(this);
    }

    @After
    public void tearDown() {
        // The bus instance is shared, so an instance left registered would keep receiving events
        // from later tests.
        MainThreadBus.instance.unregister(this);
        backend.stop();
        // DeviceStatus is one shared instance, so its minimum version is set back to 0 so that a
        // minimum raised in one test does not carry into the next.
        DeviceStatus.getInstance().setMinimumVersion(0);
    }

    private void idle(long seconds) {
        // Robolectric's main looper is paused, so posted and delayed main-thread work runs only
        // when the test advances the clock this way; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The CheckConnectWorker runs WorkManager holds, as it stores them (with their initial delays). */
    private List<WorkSpec> checks() {
        // The DAO calls run on another thread through supplyAsync because Room by default rejects
        // queries on the main thread, which is the test's thread here; join waits for the list.
        WorkDatabase db = WorkManagerImpl.getInstance(app).getWorkDatabase();
        return CompletableFuture.supplyAsync(() -> db.workTagDao().getWorkSpecIdsWithTag(CheckConnectWorker.class.getName())
                .stream().map(db.workSpecDao()::getWorkSpec).collect(Collectors.toList())).join();
    }

    @Test
    public void atBootTheWorkerReportsTheDeviceStatusAndTheGuardRunsInTheForeground() throws Exception {
        String email = Staff.signIn(backend);
        // Ids of checks that existed before the boot broadcast, so the wait below accepts only a
        // check enqueued in response to it.
        List<String> before = checks().stream().map(spec -> spec.id).collect(Collectors.toList());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.waitFor(() -> events.contains("update false"));
        JSONObject status = backend.deviceStatus(email);
        assertEquals("0.9.26", status.getString("version"));
        // Staff.signIn's sticky battery broadcast has level 45 on a scale of 50, which is 90
        // percent, and status CHARGING, reported as "True".
        assertEquals("90", status.getString("battery"));
        assertEquals("True", status.getString("charging"));
        // Thirty seconds of looper time lets the network event arrive, and the exact list proves
        // that no second update and no failure came in that time.
        idle(30);
        assertEquals(List.of("update false", "network"), events);
        // The next check waits DeviceStatus's interval.
        Host.waitFor(() -> checks().stream().anyMatch(spec -> !before.contains(spec.id)
                && spec.state == WorkInfo.State.ENQUEUED && spec.initialDelay == DeviceStatus.getInstance().getIntervalMillis()));

        // Robolectric only records service starts, so the guard's recorded intent is taken here
        // and the service is created and started by hand.
        Intent guard = shadowOf(app).getNextStartedService();
        assertEquals(StatusGuardService.class.getName(), guard.getComponent().getClassName());
        StatusGuardService service = Robolectric.buildService(StatusGuardService.class, guard).create().startCommand(0, 1).get();
        assertEquals(1121, shadowOf(service).getLastForegroundNotificationId());
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        // A foreground notification on Android O and later needs a registered channel, so the
        // channel it names must exist.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
    }

    @Test
    public void whileActiveTheGuardSchedulesACheckEveryIntervalAndATenth() throws Exception {
        Staff.signIn(backend);
        Robolectric.buildService(StatusGuardService.class).create().startCommand(0, 1);
        // The bus must stay quiet for 329 s and one more second must bring the check, which pins
        // the first check's delay to that one-second window.
        idle(329);
        assertTrue(events.isEmpty());
        idle(1);
        Host.waitFor(() -> events.contains("update false"));
    }

    @Test
    public void checkVersionToastsAndAMinimumAboveTheVersionCodeStopsTheChecks() throws Exception {
        Staff.signIn(backend);
        // Raising the backend's minimum to 27, above the app's version code, makes the next check
        // answer that an update is required.
        Host.call(backend, "POST", "test/minimum", "minimum=27", null);
        app.checkVersion();
        assertEquals(app.getString(R.string.screensaver_version_checking), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> events.contains("update true"));
        // A required update leaves DeviceStatus inactive, and that is what stops further checks.
        assertFalse(DeviceStatus.getInstance().isActive());
        // A version-only check leaves the connection alone.
        idle(30);
        assertEquals(List.of("update true"), events);
        // Offline there is nothing to check.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, checkVersion shows no toast, so the count stays at the one toast
        // from the first call.
        app.checkVersion();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aCheckTheServerRefusesPostsRequestFailed() throws Exception {
        Staff.signIn(backend);
        // A session the server no longer knows.
        assertTrue(AccountStore.getInstance().saveUser(new JSONObject().put("token", "expired").put("email", "a@shop.example")));
        ServiceScheduler.scheduleWorker(new Constraints.Builder().build(), 0);
        Host.waitFor(() -> events.contains("failed"));
    }

    @Test
    public void startSyncServiceRunsTheAlarmCheckForASignedInAccountOnly() throws Exception {
        app.startSyncService();
        assertNull(shadowOf(app).getNextStartedService());
        String email = Staff.signIn(backend);
        app.startSyncService();
        // The start is only recorded, so the service is built from the recorded intent and run by
        // hand.
        Robolectric.buildService(CheckConnectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Host.waitFor(() -> events.contains("update false"));
        assertEquals("90", backend.deviceStatus(email).getString("battery"));
        // The service's own thread sets the alarm after sending the check.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Host.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The trigger is elapsedRealtime plus DeviceStatus's interval; exact equality holds only
        // while Robolectric's clock has not moved since the alarm was set.
        assertEquals(SystemClock.elapsedRealtime() + DeviceStatus.getInstance().getIntervalMillis(), next.getTriggerAtMs());
        assertEquals(CheckConnectionService.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void powerChangesPostWhetherTheBatteryCharges() {
        // Each power broadcast follows a sticky battery status, and the charging flag tracks that
        // status: DISCHARGING gives false and FULL gives true.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Runs the main-thread work posted for the broadcast, so the two events arrive in the
        // order the broadcasts were sent.
        idle(0);
        battery(BatteryManager.BATTERY_STATUS_FULL);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(0);
        assertEquals(List.of("charging false", "charging true"), events);
    }

    private void battery(int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }
}
