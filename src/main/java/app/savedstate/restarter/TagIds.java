package app.savedstate.restarter;

/**
 * Holds view tag keys; the restarter owner is stored under RESTARTER_TAG.
 */
public abstract class TagIds {
    // Resource id used as the view tag key for the restarter owner
    public static final int RESTARTER_TAG = 2131231307;
}
