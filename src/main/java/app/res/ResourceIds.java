package app.res;

/**
 * Abstract holder for one compiled resource id constant, never instantiated.
 */
public abstract class ResourceIds {

    // Compiled resource id
    public static final int resId = 2131755516;

}
