/*
 * Checks DefaultScheduler against hand-written parts that log every call. The scheduler must pass
 * its work to the executor instead of running it, find the backend by name, and store the
 * backend-decorated event. It must also schedule the event's first attempt inside the
 * synchronization guard and then give the callback null on success or the exception on failure.
 * The executor is a plain list, so each test decides when queued work runs.
 */
package transport.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DefaultSchedulerTest {

    private final List<String> log = new ArrayList<>();
    /**
     * When set, persist throws it after logging, to check that a store failure still leaves the
     * guard and reaches the callback unchanged.
     */
    private RuntimeException storeFailure;

    /** The runtime's parts that the scheduler drives, each noting in log what it is asked to do. */
    private class Parts implements TransportBackend, EventStore, WorkScheduler, SynchronizationGuard {
        public EventInternal decorate(EventInternal event) {
            return event.toBuilder().addMetadata("decorated", "yes").build();
        }

        public PersistedEvent persist(TransportContext context, EventInternal event) {
            // Logging the decorated metadata shows that the stored event is the one the backend
            // decorated, not the one passed to schedule.
            log.add("persist " + context.getBackendName() + " decorated=" + event.get("decorated"));
            if (storeFailure != null) throw storeFailure;
            return PersistedEvent.create(1, context, event);
        }

        /**
         * The attempt is logged so the test can see that a newly stored event is scheduled with
         * attempt 1.
         */
        public void schedule(TransportContext context, int attempt) {
            log.add("schedule " + context.getBackendName() + " " + attempt);
        }

        public <T> T runCriticalSection(CriticalSection<T> section) {
            log.add("enter");
            // The finally block logs leave even when the section throws, which is how the failure
            // test sees the guard exited.
            try {
                return section.execute();
            } finally {
                log.add("leave");
            }
        }

        // Not used by scheduling.
        public BackendResponse send(BackendRequest request) { return null; }
        public void schedule(TransportContext c, int attempt, boolean force) { }
        public void recordFailure(Iterable<PersistedEvent> events) { }
        public void recordSuccess(Iterable<PersistedEvent> events) { }
        public long getNextCallTime(TransportContext c) { return 0; }
        public void recordNextCallTime(TransportContext c, long millis) { }
        public boolean hasPendingEventsFor(TransportContext c) { return false; }
        public Iterable<PersistedEvent> loadBatch(TransportContext c) { return null; }
        public Iterable<TransportContext> loadActiveContexts() { return null; }
        public int cleanUp() { return 0; }
        public void close() { }
    }

    private final Parts parts = new Parts();
    private final List<Runnable> executor = new ArrayList<>();
    private final List<Exception> outcomes = new ArrayList<>();
    /**
     * Only the name cct resolves to a backend; any other name gives null. The same Parts fills
     * each remaining role.
     */
    private final DefaultScheduler scheduler = new DefaultScheduler(executor::add,
            name -> name.equals("cct") ? parts : null, parts, parts, parts);

    private void schedule(String backend) {
        scheduler.schedule(TransportContext.builder().setBackendName(backend).build(),
                EventInternal.builder().setTransportName("FCM_CLIENT_EVENT_LOGGING").setEventMillis(1000).setUptimeMillis(10)
                        .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[]{1})).build(), outcomes::add);
    }

    private void runExecutor() {
        // Runs queued work in queue order, then empties the queue so a later call does not run it
        // again.
        executor.forEach(Runnable::run);
        executor.clear();
    }

    @Test
    public void schedulesOnTheExecutorStoringTheDecoratedEventInsideTheGuard() {
        schedule("cct");
        // Nothing may happen before the executor runs the queued work.
        assertTrue(log.isEmpty() && outcomes.isEmpty());
        runExecutor();
        assertEquals(Arrays.asList("enter", "persist cct decorated=yes", "schedule cct 1", "leave"), log);
        // A successful schedule calls back once, with null.
        assertEquals(Collections.singletonList(null), outcomes);
    }

    @Test
    public void failuresReachTheCallback() {
        schedule("unknown");
        runExecutor();
        // An unknown backend fails before the guard is entered, so nothing is logged and the
        // callback gets an IllegalArgumentException.
        assertTrue(log.isEmpty());
        assertEquals(IllegalArgumentException.class, outcomes.get(0).getClass());

        storeFailure = new IllegalStateException("disk full");
        schedule("cct");
        runExecutor();
        // The store failure skips the schedule call but still leaves the guard, and the callback
        // receives the same exception object that was thrown.
        assertEquals(Arrays.asList("enter", "persist cct decorated=yes", "leave"), log);
        assertEquals(Arrays.asList(outcomes.get(0), storeFailure), outcomes);
    }
}
