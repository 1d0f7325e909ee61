package app.core;

/**
 * The markets the app serves; the login screen has one radio button for each.
 */
public enum Market {
    US,
    AU,
    SG
}
