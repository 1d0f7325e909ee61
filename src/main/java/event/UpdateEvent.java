package event;

/**
 * Posted after a status check: whether the server asks for a newer app version.
 */
public class UpdateEvent {

    public final boolean updateRequired;

    public UpdateEvent(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }
}
