package plobalapps.android.baselib.utils;

/**
 * The session of the person using the app.
 */
public class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    public static UserSession getInstance() {
        return INSTANCE;
    }
}
