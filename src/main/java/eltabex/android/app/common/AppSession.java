/*
 * Holds a single app-wide session, created when the class loads.
 */
package eltabex.android.app.common;

/**
 * The running app's session.
 */
public class AppSession {
    private static final AppSession INSTANCE = new AppSession();

    public static AppSession getInstance() {
        return INSTANCE;
    }
}
