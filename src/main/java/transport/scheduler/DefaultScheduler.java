package transport.scheduler;

import backends.BackendRegistry;
import backends.UpdateEvent;

import callbacks.ScheduleCallback;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import persistence.EventStore;

import sync.CriticalSectionGuard;

import transport.DeliveryContext;
import transport.RequestFailedEvent;
import transport.TransportCore;

import work.WorkInitiator;

/**
 * Runs scheduling on the executor and reports the outcome through the callback on that executor's
 * thread.
 */
public class DefaultScheduler implements EventScheduler {
    /**
     * Log entries appear under the TransportCore name, not this class.
     */
    private static final Logger logger = Logger.getLogger(TransportCore.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final WorkInitiator workInitiator;
    private final EventStore eventStore;
    private final CriticalSectionGuard guard;

    public DefaultScheduler(Executor executor, BackendRegistry backendRegistry, WorkInitiator workInitiator, EventStore eventStore, CriticalSectionGuard guard) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.workInitiator = workInitiator;
        this.eventStore = eventStore;
        this.guard = guard;
    }
/**
 * Persisting and scheduling run together inside the guard. The null return only satisfies the
 * guard's value-returning form.
 */
private Object storeAndSchedule(DeliveryContext context, RequestFailedEvent requestFailedEvent) {
        this.eventStore.persist(context, requestFailedEvent);
        this.workInitiator.schedule(context, 1);
        return null;
    }

    private void scheduleEvent(DeliveryContext context, ScheduleCallback callback, RequestFailedEvent requestFailedEvent) {
        try {
            UpdateEvent transportBackend = this.backendRegistry.get(context.getBackendName());
            // With no backend for the name, the callback gets an IllegalArgumentException and
            // nothing is stored.
            if (transportBackend == null) {
                String errorMsg = String.format("Transport backend '%s' is not registered", new Object[]{context.getBackendName()});
                logger.warning(errorMsg);
                callback.onSchedule(new IllegalArgumentException(errorMsg));
                return;
            }
            // Decorating happens outside the guard, so only storing and scheduling hold it.
            final RequestFailedEvent decorated = transportBackend.decorate(requestFailedEvent);
            this.guard.runCriticalSection(() -> storeAndSchedule(context, decorated));
            // A null exception tells the callback the event was scheduled.
            callback.onSchedule((Exception) null);
        } catch (Exception e) {
            // Any failure, including one from decorate or the guard, is logged and passed to the
            // callback.
            logger.warning("Error scheduling event " + e.getMessage());
            callback.onSchedule(e);
        }
    }

    @Override
    public void schedule(DeliveryContext context, RequestFailedEvent requestFailedEvent, ScheduleCallback callback) {
        // Returns at once; all the work and the callback run on the executor.
        this.executor.execute(() -> scheduleEvent(context, callback, requestFailedEvent));
    }
}
