package event;

/**
 * Posted when the device's connection to the server should be checked again.
 */
public class NetworkChangedEvent {
}
