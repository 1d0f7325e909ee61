package app.core;

/**
 * Posted on the bus when the network connection changes.
 */
public class InternetStatusEvent {

    public final boolean connected;
    public final boolean wifi;

    public InternetStatusEvent(boolean connected, boolean wifi) {
        this.connected = connected;
        this.wifi = wifi;
    }
}
