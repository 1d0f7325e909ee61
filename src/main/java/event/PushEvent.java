package event;

/**
 * Posted when a payment push arrives; type 1 is a new bill, 2 a cancelled one.
 */
public class PushEvent {

    public final int type;

    public PushEvent(int type) {
        this.type = type;
    }
}
