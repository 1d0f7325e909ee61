package event;

/**
 * Posted when the charger is connected or disconnected.
 */
public class ChargingChangedEvent {

    public final boolean charging;

    public ChargingChangedEvent(boolean charging) {
        this.charging = charging;
    }
}
