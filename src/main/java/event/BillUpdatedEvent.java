package event;

/**
 * Posted when a bill changed, so the payment history reloads.
 */
public class BillUpdatedEvent {
}
