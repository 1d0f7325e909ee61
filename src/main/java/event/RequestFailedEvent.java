package event;

/**
 * Posted when a request to the server failed.
 */
public class RequestFailedEvent {
}
