package plobalapps.android.baselib.model;

/**
 * Runs the JavaScript action when the checkout page raises the event named by on.
 */
public class ObserverModel {
    public String on;
    public String action;
}
