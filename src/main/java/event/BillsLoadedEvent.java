package event;

/**
 * Posted when the bills list has loaded.
 */
public class BillsLoadedEvent {
}
