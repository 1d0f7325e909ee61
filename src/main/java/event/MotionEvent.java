package event;

/**
 * Posted when the device was moved.
 */
public class MotionEvent {
}
