package plobalapps.android.baselib.utils;

import plobalapps.android.baselib.model.AppConfig;

/**
 * App-wide data: the app config loaded at start.
 */
public class AppData {
    public static AppConfig appConfig;
}
