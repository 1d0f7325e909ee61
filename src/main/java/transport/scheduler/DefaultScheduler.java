/*
 * Schedules transport events off the caller's thread. schedule() hands the work to the executor,
 * which looks up the backend named by the event's context, lets that backend decorate the event,
 * then, inside the guard's critical section, persists it and asks the work scheduler to run for
 * that context. The callback receives null on success, or the exception on failure, including an
 * IllegalArgumentException for an unregistered backend.
 */
package transport.scheduler;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class DefaultScheduler implements Scheduler {
    /**
     * Log entries appear under the TransportRuntime name, not this class.
     */
    private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final WorkScheduler workInitiator;
    private final EventStore eventStore;
    private final SynchronizationGuard guard;

    public DefaultScheduler(Executor executor, BackendRegistry backendRegistry, WorkScheduler workInitiator, EventStore eventStore, SynchronizationGuard guard) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.workInitiator = workInitiator;
        this.eventStore = eventStore;
        this.guard = guard;
    }
    /**
     * Persisting and scheduling run together inside the guard; the null return only satisfies the
     * critical-section callback's result type. The attempt number passed to the work scheduler is
     * 1.
     */
    private Object storeAndSchedule(TransportContext context, EventInternal event) {
        this.eventStore.persist(context, event);
        this.workInitiator.schedule(context, 1);
        return null;
    }

    private void scheduleEvent(TransportContext context, TransportScheduleCallback callback, EventInternal event) {
        try {
            TransportBackend transportBackend = this.backendRegistry.get(context.getBackendName());
            // An unknown backend name is reported to the callback as IllegalArgumentException, and
            // the event is neither stored nor scheduled.
            if (transportBackend == null) {
                String errorMsg = String.format("Transport backend '%s' is not registered", context.getBackendName());
                logger.warning(errorMsg);
                callback.onSchedule(new IllegalArgumentException(errorMsg));
                return;
            }
            // Decoration happens before the critical section, so the backend's work is not done
            // while the guard is held.
            final EventInternal decorated = transportBackend.decorate(event);
            this.guard.runCriticalSection(() -> storeAndSchedule(context, decorated));
            callback.onSchedule(null);
        } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            callback.onSchedule(e);
        }
    }

    @Override
    public void schedule(TransportContext context, EventInternal event, TransportScheduleCallback callback) {
        // Returns at once; the lookup, storing and callback all run on an executor thread.
        this.executor.execute(() -> scheduleEvent(context, callback, event));
    }
}
