package plobalapps.android.baselib.helpers;

/**
 * The app's id and api key, set from the app config at start.
 */
public class AppKeys {
    public static String appId;
    public static String apiKey;
}
